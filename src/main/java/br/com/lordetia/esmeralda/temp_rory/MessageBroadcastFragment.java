/*
 * Shows broadcast messages in two tabs, new and read. Each tab is a MessagePageList that wraps a
 * MessageNewList or MessageOldList child fragment, and a MessagePagerAdapter serves both. The
 * TabLayout mirrors the pager's pages. The fragment registers itself on the application bus when
 * its view is created.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;
import br.com.lordetia.esmeralda.temp_rory.message.MessagePageList;
import br.com.lordetia.esmeralda.temp_rory.message.adapters.MessagePagerAdapter;
import br.com.lordetia.esmeralda.temp_rory.pages.MessageNewList;
import br.com.lordetia.esmeralda.temp_rory.pages.MessageOldList;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MessageBroadcastFragment extends Fragment {
	private static final String TAG = OSListFragment.class.getName();

	private Context context;
	private List<MessageBroadcastEntity> messageList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_message, container, false);
		// Stores the hosting activity at view creation time.
		context = getActivity();

		MyApplication.bus.register(this);

		ViewPager viewPager = v.findViewById(R.id.viewpager);

		List<MessagePageList> pages = new ArrayList<>();
		// The first page added gets index 0, so the new-messages tab is the one shown first.
		pages.add(new MessagePageList("Novos", new MessageNewList()));
		pages.add(new MessagePageList("Lidos", new MessageOldList()));

		// Uses the child fragment manager because the two lists are nested inside this fragment.
		MessagePagerAdapter adapter = new MessagePagerAdapter(getChildFragmentManager(), pages);
		viewPager.setAdapter(adapter);

		// Give the TabLayout the ViewPager
		TabLayout tabLayout = v.findViewById(R.id.sliding_tabs);
		// Creates one tab per pager page and keeps the tab and page selection in sync.
		tabLayout.setupWithViewPager(viewPager);

		return v;
	}

	private List<MessageBroadcastEntity> getMessageList() {
		return new ArrayList<>();
	}

}
