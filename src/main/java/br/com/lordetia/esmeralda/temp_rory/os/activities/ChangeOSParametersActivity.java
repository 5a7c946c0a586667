/*
 * Steps the user through a pager of OS item fragments: a fixed information page first, then the
 * pages that addPages adds. On the last page it zeroes the activities of the opposite
 * productive/unproductive kind and changes the OS status using the Event passed in the intent.
 * Forward moves are gated by isValid, and the options menu is rebuilt on every page change so it
 * can toggle "previous" and relabel "next" as "finish". When the event is Event.FINISHED,
 * finishing arms a one-shot flag, so the next backToParentActivity call asks about starting the
 * return travel before leaving.
 */
package br.com.lordetia.esmeralda.temp_rory.os.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageItem;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.ZoomOutPageTransformer;
import br.com.lordetia.esmeralda.temp_rory.os.info.ActivityData;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemInformationFragment;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class ChangeOSParametersActivity extends OSPageActivity implements ViewPager.OnPageChangeListener {

	// para identificar esta classe
	private static final String TAG = ChangeOSParametersActivity.class.getName();

	public static final String OS_ID = TAG + "_OS_ID";

	public static final String EVENT = TAG + "_EVENT";

	public static final String UNPRODUCTIVE = TAG + "_UNPRODUCTIVE";

	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;

	private Event event;
	private TextView titleView;

	private boolean isDragging = false;
	private int currentPage = 0;
	private int returnTravelOSInternalId = -1;

	private final List<OSPageItem<OSItemFragment>> pageList = new ArrayList<>();

	private boolean unproductive;
	private boolean isFinished = false;
	private boolean askToStartReturnTravel;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getStatus dereferences event, so event is assigned before super.onCreate in case the
		// base setup asks for the status.
		this.event = (Event) getIntent().getSerializableExtra(EVENT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_osparameters);

		this.unproductive = getIntent().getBooleanExtra(UNPRODUCTIVE, false);

		// The information page always sits at index 0, which is why the title at the end of
		// onCreate is read from pageList.get(0).
		pageList.add(new OSPageItem<>("Informação", new OSItemInformationFragment()));

		// Inicia todos os fragmentos da aplicação
		addPages();


		// Instantiate a ViewPager and a PagerAdapter.
		mPager = findViewById(R.id.pager);

		mPager.setPageTransformer(true, new ZoomOutPageTransformer());
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.addOnPageChangeListener(this);


		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(0xffffffff);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		titleView = findViewById(R.id.title);
		titleView.setText(pageList.get(0).getTitle());

	}

	@Override
	public boolean isUnproductive() {
		return unproductive;
	}

	// Muda para a tela anterior
	@Override
	public void onBackPressed() {
		// Back only leaves the activity from the first page; on any other page it moves one page
		// back.
		if (mPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		invalidateOptionsMenu();
		// A forward drag past a page that fails isValid is ignored here: currentPage and the title
		// keep the previous page. For example, dragging from page 1 to 2 with isValid(1) false
		// leaves the title on page 1. Programmatic moves are never gated, because isDragging is
		// false for them.
		if (currentPage < position && isDragging && !isValid(position - 1)) {
			return;
		}
		currentPage = position;

		titleView.setText(pageList.get(currentPage).getTitle());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// isDragging stays true from the start of a user drag until the pager goes idle, so it
		// also covers the settling phase in which onPageSelected fires.
		switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				isDragging = true;
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				isDragging = false;
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_os_parameters, menu);
		// Previous is disabled on page 0. With 3 pages, index 2 is the last one, so the next item
		// is labelled action_finish instead of action_next.
		menu.findItem(R.id.action_previous).setEnabled(mPager.getCurrentItem() > 0);

		int finishText;
		if (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) {
			finishText = R.string.action_finish;
		} else {
			finishText = R.string.action_next;
		}
		menu.findItem(R.id.action_next).setTitle(finishText);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_previous) {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			return true;
		} else if (id == R.id.action_next) {
			// On an invalid page the tap is consumed without moving. A valid page advances, and on
			// the last page the finishing work runs only once because of isFinished.
			if (!isValid(mPager.getCurrentItem())) {
				return true;
			} else if (mPager.getCurrentItem() < mPagerAdapter.getCount() - 1) {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				return true;
			} else if (isFinished) {
				return true;
			} else {
				// zera as atividades do outro tipo (produtiva/improdutiva) e muda o status da OS
				for (ActivityData activity : TMOS.getOSItem(this, mOSItem.getMainData().getId()).getActivityList()) {
					if (activity.isUnproductive() != unproductive && activity.getQuantity() > 0) {
						updateQuantity(activity, 0);
					}
				}
				// Setting isFinished before the status change makes further taps on finish return
				// without repeating the zeroing or the status update.
				isFinished = true;
				// Arms the return-travel prompt before the status change, so any later
				// backToParentActivity call sees it.
				prepareReturnTravelDialogIfNeeded();
				Utils.changeOSStatus(this, mOSItem.getMainData().getId(), event);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected ViewPager getPager() {
		return mPager;
	}

	@Override
	protected List<OSPageItem<OSItemFragment>> getPages() {
		return pageList;
	}

	@Override
	public int getStatus() {
		return this.event.getStatus();
	}


	@Override
	protected int getOSId() {
		// Returns -1 when the intent carries no OS id.
		return getIntent().getIntExtra(OS_ID, -1);
	}

	/**
	 * Fragments come straight from pageList, so page order and count always match the titles used
	 * in onPageSelected.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return pageList.get(position).getFragment();
		}

		@Override
		public int getCount() {
			return pageList.size();
		}
	}

	@Override
	public boolean isSummary() {
		return true;
	}

	@Override
	public void backToParentActivity() {
		if (!askToStartReturnTravel) {
			super.backToParentActivity();
			return;
		}

		// The flag is cleared before checking or showing the dialog, so a second call goes
		// straight to the parent.
		askToStartReturnTravel = false;
		if (!canStartReturnTravel()) {
			continueBackToParentActivity();
			return;
		}

		showReturnTravelDialog();
	}

	private void prepareReturnTravelDialogIfNeeded() {
		// Only Event.FINISHED arms the prompt; the OS internal id is kept for the later
		// canStartReturnTravel and report calls.
		if (event.getId() != Event.FINISHED) {
			return;
		}
		int internalId = mOSItem.getMainData().getId();
		askToStartReturnTravel = true;
		returnTravelOSInternalId = internalId;
	}

	private void showReturnTravelDialog() {
		new CustomDialogBuilder(this)
				.setTitle("Deslocamento de retorno")
				.setMessage("Deseja iniciar o deslocamento de retorno desta OS?")
				.setPositiveButton("Sim", (dialogInterface, which) -> {
					// Rechecked when Yes is tapped. If the return travel can start,
					// RETURN_TRAVEL_STARTED is reported and navigation continues through the
					// callback; otherwise it continues back directly.
					if (!canStartReturnTravel()) {
						continueBackToParentActivity();
						return;
					}
					Utils.reportReturnTravelEvent(this, returnTravelOSInternalId, Event.RETURN_TRAVEL_STARTED, this::continueBackToParentActivity);
				})
				.setNegativeButton("Nao", (dialogInterface, which) -> continueBackToParentActivity())
				.setCancelable(false)
				.create()
				.show();
	}

	private void continueBackToParentActivity() {
		// Calls the base implementation directly, bypassing the override above so the prompt is
		// not evaluated again.
		super.backToParentActivity();
	}

	private boolean canStartReturnTravel() {
		return TMOS.canStartReturnTravel(this, TMOS.getMainData(this, returnTravelOSInternalId));
	}

}
