/*
 * Screen showing one OS item as swipeable tabs with a title built from its main data. onCreate
 * sets up the toolbar, drops zero-quantity lines when the OS is finished, and builds the page
 * list: details first, attachments only if any exist, then the pages added by addPages. The page
 * list is attached to the pager, whose tabs are linked to a TabLayout. mOSItem is inherited and is
 * read only after super.onCreate returns. Changing pages hides the keyboard and, when custom
 * fields exist, calls notifyMainDataChange.
 */
package br.com.lordetia.esmeralda.temp_rory.os;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.OSPagerAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.QuantityItem;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemAttachmentFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemMainFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class OSItemParentActivity extends OSPageActivity {

    public static final String EXTRA_OS_ID = "EXTRA_OS_ID";

    private ViewPager mPager;
    private OSPagerAdapter<OSItemFragment> mAdapter;
    /**
     * Filled in onCreate after the adapter is built with it and before setAdapter, so every page
     * is in place when the pager first asks for pages.
     */
    private final List<OSPageItem<OSItemFragment>> pageItems = new ArrayList<>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_team_member_parent);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays empty when there is no team phase name, so the title format gets an empty string
        // instead of empty parentheses.
        String variation = "";
        if (mOSItem.getMainData().getTeamPhaseName() != null && !mOSItem.getMainData().getTeamPhaseName().isEmpty()) {
            variation = "(" + mOSItem.getMainData().getTeamPhaseName() + ")";
        }

        getSupportActionBar().setTitle(
                getResources().getString(R.string.os_activity_title, mOSItem.getMainData().getOSId(), variation));

        getSupportActionBar().setSubtitle(mOSItem.getMainData().getStatusName());

        mPager = findViewById(R.id.viewpager);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Filtering happens before any page is built, so finished OS screens never list
        // zero-quantity lines.
        if (isOSFinished()) {
            filterItems(mOSItem.getActivityList());
            filterItems(mOSItem.getMaterialList());
            filterItems(mOSItem.getRecoveredMaterialList());
        }

        mAdapter = new OSPagerAdapter<>(getSupportFragmentManager(), pageItems);

        //add pages to adapter
        pageItems.add(new OSPageItem<>("Detalhes", new OSItemMainFragment()));

        // The attachments tab sits between details and the pages from addPages, so later tab
        // indexes shift by one when attachments exist.
        if (!mOSItem.getAttachmentList().isEmpty()) {
            pageItems.add(new OSPageItem<>("Anexos", new OSItemAttachmentFragment()));
        }

        addPages();

        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // hide keyboard
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS closes the keyboard unless it was opened explicitly by the
                    // user.
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (!mOSItem.getCustomFieldsList().isEmpty()) {
                    notifyMainDataChange();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar up arrow closes this activity.
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected ViewPager getPager() {
        return mPager;
    }

    @Override
    protected List<OSPageItem<OSItemFragment>> getPages() {
        return mAdapter.getPageList();
    }

    @Override
    public OSData getInfo() {
        // Custom fields are refreshed from this activity before the base class builds the data, so
        // edits made in the pages are included.
        mOSItem.updateCustomFieldsList(this);

        return super.getInfo();
    }

    /**
     * Removes in place, so the caller's lists held by mOSItem lose their zero-quantity entries.
     */
    private void filterItems(List<? extends QuantityItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getQuantity() == 0) {
                items.remove(i);
                // Stepping back rechecks the element that moved into index i. With quantities 0,
                // 0, 3, both zeros are removed and only 3 stays.
                i--;
            }
        }
    }

    @Override
    protected int getOSId() {
        // Falls back to 0 when the starting intent carries no EXTRA_OS_ID.
        return getIntent().getIntExtra(EXTRA_OS_ID, 0);
    }

    @Override
    public int getStatus() {
        return mOSItem.getMainData().getStatus();
    }

    @Override
    public boolean isSummary() {
        return false;
    }

    @Override
    public boolean isUnproductive() {
        return false;
    }
}
