/*
 * Screen for one fuel request, loaded from TMFuel by the id in the launching intent and shown as
 * three tabs: data, route and OS list. If the item is not found, it shows a toast and finishes
 * before any layout is set. The tab fragments share state through this activity's accessors: the
 * FuelEntity and its OS and destination lists, plus auto-fill data and two flags. The activity
 * registers on MyApplication.bus after the item check and unregisters in onDestroy. On each resume
 * it refreshes requests that are waiting approval and makes sure the request's files directory
 * exists.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.rest.requests.FuelRequestAutoFillDataRequest;
import br.com.lordetia.esmeralda.rest.requests.UpdateFuelRequestInfo;
import br.com.lordetia.esmeralda.temp_rory.GPSActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.adapters.FuelPagerAdapter;
import br.com.lordetia.esmeralda.temp_rory.fuel.pagefragments.FuelRequestDestinationFragment;
import br.com.lordetia.esmeralda.temp_rory.fuel.pagefragments.FuelRequestMainFragment;
import br.com.lordetia.esmeralda.temp_rory.fuel.pagefragments.FuelRequestOSFragment;
import br.com.lordetia.esmeralda.temp_rory.os.ZoomOutPageTransformer;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FuelPageActivity extends GPSActivity {
    /**
     * Intent extra holding the local fuel request id; -1 is passed to TMFuel.getItem when it is
     * absent.
     */
    public static final String EXTRA_FUEL_ID = "EXTRA_FUEL_ID";
    /**
     * Read once in onCreate and exposed to the fragments through shouldFetchAutoFillData.
     */
    public static final String EXTRA_SHOULD_FETCH_AUTO_FILL_DATA = "EXTRA_SHOULD_FETCH_AUTO_FILL_DATA";

    private final Context context = this;
    private AppCompatActivity activity = this;
    private FuelPagerAdapter mAdapter;
    private FuelRequestMainFragment mMainFragment;
    private FuelRequestDestinationFragment mDestinationFragment;
    private FuelRequestOSFragment mOsFragment;
    private FuelEntity mFuelItem;
    private boolean mShouldFetchAutoFillData = false;
    /**
     * This field and the two flags below start empty in each activity instance and change only
     * through the public setters.
     */
    private transient FuelRequestAutoFillDataRequest.Response mAutoFillData = null;
    private boolean mAutoFillApplied = false;
    private boolean mNoVehiclesFoundDialogShown = false;

    @Override
    protected void onResume() {
        super.onResume();

        // mFuelItem is non-null here, because an activity finished inside onCreate goes straight
        // to onDestroy without resuming.
        if (mFuelItem.getStatus() == FuelEntity.WAITING_APPROVAL) {
            // Sent on every resume while the request is waiting approval, so that its info is
            // refreshed from the server each time the screen returns.
            RequestManager.getInstance(this)
                    .send(new UpdateFuelRequestInfo(this, mFuelItem.getExternalId()), null);
        }

        // Without this directory the screen cannot go on; if mkdirs fails, the user sees an error
        // and the activity closes.
        File fuelRequestDir = getFuelRequestDir();
        if (!fuelRequestDir.exists()) {
            if (!fuelRequestDir.mkdirs()) {
                Toast.makeText(activity, "Um erro inesperado aconteceu!", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MyApplication.bus.unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int fuelId = getIntent().getIntExtra(EXTRA_FUEL_ID, -1);
        mShouldFetchAutoFillData = getIntent().getBooleanExtra(EXTRA_SHOULD_FETCH_AUTO_FILL_DATA, false);
        mFuelItem = TMFuel.getItem(this, fuelId);

        if (mFuelItem == null) {
            Toast.makeText(context, "Solicitação não localizada.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The layout is set and the bus registered only after the item is known to exist.
        setContentView(R.layout.fragment_fuel_main);
        MyApplication.bus.register(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Solicitação de combustivel");
        getSupportActionBar().setSubtitle(mFuelItem.getStatusLabel());

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Kept in fields so that getDestinationFragment and getOsFragment return the same
        // instances the pager shows.
        mMainFragment = new FuelRequestMainFragment();
        mDestinationFragment = new FuelRequestDestinationFragment();
        mOsFragment = new FuelRequestOSFragment();

        // Page order sets tab order: index 0 is data, 1 is route and 2 is the OS list.
        List<FuelPageItem> pages = new ArrayList<>();
        pages.add(new FuelPageItem("Dados", mMainFragment));
        pages.add(new FuelPageItem("Rota", mDestinationFragment));
        pages.add(new FuelPageItem("Lista de OS", mOsFragment));

        mAdapter = new FuelPagerAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(mAdapter);

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        // The tabs take their titles from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the menu empty; the up arrow is handled
        // in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public File getFuelRequestDir() {
        // Only builds the path; onResume is where the directory is created.
        return new File(context.getFilesDir(), "fuel_request");
    }

    public FuelEntity getFuelEntity() {
        return mFuelItem;
    }

    public List<String> getOsList() {
        // These list accessors read and replace fields on the in-memory entity; nothing here
        // persists them.
        return mFuelItem.getOsList();
    }

    public void updateOsList(List<String> osList) {
        mFuelItem.setOsList(osList);
    }

    public List<FuelDestinationItem> getDestinationList() {
        return mFuelItem.getDestinationList();
    }

    public void updateDestinationList(List<FuelDestinationItem> destinationList) {
        mFuelItem.setDestinationList(destinationList);
    }

    public FuelRequestDestinationFragment getDestinationFragment() {
        return mDestinationFragment;
    }

    public FuelRequestOSFragment getOsFragment() {
        return mOsFragment;
    }

    public boolean shouldFetchAutoFillData() {
        return mShouldFetchAutoFillData;
    }

    public FuelRequestAutoFillDataRequest.Response getAutoFillData() {
        return mAutoFillData;
    }

    public void setAutoFillData(FuelRequestAutoFillDataRequest.Response autoFillData) {
        mAutoFillData = autoFillData;
    }

    public boolean isAutoFillApplied() {
        return mAutoFillApplied;
    }

    public void setAutoFillApplied(boolean autoFillApplied) {
        mAutoFillApplied = autoFillApplied;
    }

    public boolean isNoVehiclesFoundDialogShown() {
        return mNoVehiclesFoundDialogShown;
    }

    public void setNoVehiclesFoundDialogShown(boolean noVehiclesFoundDialogShown) {
        mNoVehiclesFoundDialogShown = noVehiclesFoundDialogShown;
    }
}
