package br.com.lordetia.esmeralda.temp_rory;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMUser;
import br.com.lordetia.esmeralda.events.ManualOSOptionChanged;
import br.com.lordetia.esmeralda.events.NewPositionAcquired;
import br.com.lordetia.esmeralda.events.OSAssociated;
import br.com.lordetia.esmeralda.events.OSInfoChanged;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.UserEntity;
import br.com.lordetia.esmeralda.rest.requests.Auth;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageItem;
import br.com.lordetia.esmeralda.temp_rory.os.ZoomOutPageTransformer;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.OSPagerAdapter;
import br.com.lordetia.esmeralda.temp_rory.pages.ClosedOSList;
import br.com.lordetia.esmeralda.temp_rory.pages.OSList;
import br.com.lordetia.esmeralda.temp_rory.pages.OpenOSList;
import br.com.lordetia.esmeralda.temp_rory.pages.ScheduledOSList;
import br.com.lordetia.esmeralda.temp_rory.pages.ShortcutList;

import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * OS lists in tabs: three lists every user gets, plus a Shortcut tab only when the logged user
 * matches at least one shortcut rule. Bus events are forwarded to the three common lists.
 */
public class OSListFragment extends Fragment {
	public static final String OS_LIST_TAB_OPEN = "Pendentes";
	public static final String OS_LIST_TAB_SCHEDULED = "Agendadas";
	public static final String OS_LIST_TAB_CLOSED = "Executadas";
	public static final String OS_LIST_TAB_SHORTCUT = "Atalhos";
	/**
	 * Must match the position of OS_LIST_TAB_OPEN, which is always added first.
	 */
	public static final int OS_LIST_TAB_OPEN_INDEX = 0;
	/**
	 * The key is prefixed with the class name, giving
	 * "br.com.lordetia.esmeralda.temp_rory.OSListFragment_OS_LIST_TAB_EXTRA".
	 */
	public static final String OS_LIST_TAB_EXTRA = OSListFragment.class.getName() + "_OS_LIST_TAB_EXTRA";
	private static final String TAG = "br.com.lordetia.esmeralda.temp_rory.OSListFragment";

	private List<OSPageItem<OSList>> listPages;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_os, container, false);

		// Look up the ViewPager from the layout
		ViewPager viewPager = v.findViewById(R.id.viewpager);
		// Passing true makes the pager draw pages in reverse order while the transformer animates
		// them.
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

		listPages = new ArrayList<>();

		//Lists that are common to any user. Creating one reference for each list to avoid duplicating
		OpenOSList openOsList = new OpenOSList();
		ScheduledOSList scheduledOSList = new ScheduledOSList();
		ClosedOSList closedOSList = new ClosedOSList();

		//Adding lists that are common to any user
		listPages.add(new OSPageItem(OS_LIST_TAB_OPEN, openOsList));
		listPages.add(new OSPageItem(OS_LIST_TAB_SCHEDULED, scheduledOSList));
		listPages.add(new OSPageItem(OS_LIST_TAB_CLOSED, closedOSList));

		//All lists that will be available for this user. This list is just for loading. We keep the references to the lists using listPages field.
		List<OSPageItem<OSList>> loadPageList = new ArrayList<>();

		//Storing common lists in list that will be loaded, because these were already instantiated
		for (OSPageItem<OSList> lp : listPages) {
			loadPageList.add(lp);
		}

		//Adding Shortcut page which is dependent on user permissions
		List<ShortcutList.Shortcut> shortcutList = getShortcutList();
		// The tab count is 3 without shortcuts and 4 with them.
		if(shortcutList.size() > 0) {
			loadPageList.add(new OSPageItem(OS_LIST_TAB_SHORTCUT, new ShortcutList(shortcutList)));
		}

		OSPagerAdapter adapter = new OSPagerAdapter(getChildFragmentManager(),loadPageList);
		viewPager.setAdapter(adapter);

		// Give the TabLayout the ViewPager
		TabLayout tabLayout = v.findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);

		//Se alguma tab foi definida no intent, abre ela
		int tab = requireActivity().getIntent().getIntExtra(OS_LIST_TAB_EXTRA,-1);
		// A missing extra (-1) or an out-of-range index leaves the first tab selected. Index 3 is
		// valid only when the Shortcut tab exists.
		if(tab >= 0 && tab < loadPageList.size()) {
			viewPager.setCurrentItem(tab);

			//Removendo do intent para nao reabrir sempre que a view eh recriada
			requireActivity().getIntent().removeExtra(OS_LIST_TAB_EXTRA);
		}

		// Registered after listPages is filled, so handlers never iterate a null list.
		MyApplication.bus.register(this);

		return v;
    }

	@Override
	public void onStart() {
		super.onStart();

		// Auth is enqueued again on every start, not only the first.
		RequestManager.getInstance(getActivity()).enqueue(new Auth(getActivity()));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		MyApplication.bus.unregister(this);
	}

	private List<ShortcutList.Shortcut> getShortcutList () {

		List<ShortcutList.Shortcut> shortcutList = new ArrayList<>();

		List<UserEntity> userEntityList = TMUser.get(getActivity());

		//Example of a ruleset, will only be added to shortcut list if logged user has true on field "canWaitForClient"
		//Columns are rule (field in user entity), endpoint, description and icon
		Object[][] oList = {
				{"canWaitForClient","/gestao/ordem-servico/aguardando-cliente","Aguardando Cliente",R.drawable.ic_baseline_account_circle_24}
		};

		//Loops through shortcut configuration array
		for(Object[] o: oList) {
			// Each row must be String, String, String, int, in that order, or the casts below
			// throw ClassCastException.
			UserEntity userEntity = getUser(userEntityList,(String)o[0]);

			if(userEntity != null) {
				// The shortcut carries the id of the first user whose rule field is true.
				shortcutList.add(new ShortcutList.Shortcut((String)o[1],(String)o[2],(int)o[3],userEntity.getId()));
			}
		}

		return shortcutList;
	}

	private UserEntity getUser(List<UserEntity> userEntityList,String rule) {

		try {
			// The rule must name a primitive boolean field declared on UserEntity. A missing name
			// is caught and drops the shortcut silently. A non-boolean field makes getBoolean
			// throw IllegalArgumentException, which is not caught.
			Field field = UserEntity.class.getDeclaredField(rule);

			// Needed so the field can be read when it is private.
			field.setAccessible(true);

			// The first matching user wins. An empty list or no match returns null.
			for(UserEntity userEntity : userEntityList) {
				if(field.getBoolean(userEntity)) {
					return userEntity;
				}
			}

		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	private interface Callback {
		void callback(OSList fragment);
	}

	/**
	 * Only the three common lists are visited, so the Shortcut page never gets these events. Pages
	 * not currently added are skipped.
	 */
	private void callFragmentMethod(Callback callback) {
		for(OSPageItem<OSList> p : listPages) {
			OSList fragment = p.getFragment();

			if(fragment.isAdded()) {
				callback.callback(fragment);
			}
		}
	}

	@Subscribe
	public void onOSAssocitated(OSAssociated event) {
		callFragmentMethod((fragment) -> {
			fragment.onOSAssociated(event.getId());
		});
	}

	@Subscribe
	public void onOSInfoChanged(OSInfoChanged event) {
		callFragmentMethod((fragment) -> {
			fragment.onOSInfoChanged(event);
		});
	}

	@Subscribe
	public void onNewPosition(NewPositionAcquired event) {
		callFragmentMethod((fragment) -> {
			fragment.onNewPosition(event);
		});
	}

	@Subscribe
	public void onManualOSOptionChanged(ManualOSOptionChanged event) {
		callFragmentMethod((fragment) -> {
			fragment.onManualOSOptionChanged(event);
		});
	}

}
