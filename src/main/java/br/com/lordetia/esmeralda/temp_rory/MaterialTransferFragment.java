/*
 * Hosts the material transfer screens as three swipeable tabs for creating, pending and completed
 * transfers. Each tab is an OSPageItem that pairs a title with a new child fragment. The pages go
 * to an OSPagerAdapter on the child fragment manager, and the TabLayout follows that pager.
 * switchToPendingTransfersTab lets other code jump to the pending tab once the view exists.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.material_transfer.CompletedTransfersFragment;
import br.com.lordetia.esmeralda.temp_rory.material_transfer.CreateTransferFragment;
import br.com.lordetia.esmeralda.temp_rory.material_transfer.PendingTransfersFragment;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageItem;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.OSPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTransferFragment extends Fragment{
	/**
	 * Tab titles, in Portuguese. The order in which they are added in onCreateView fixes each
	 * tab's index.
	 */
	public static final String TAB_CREATE = "Criar repasse";
	public static final String TAB_PENDING = "Repasses pendentes";
	public static final String TAB_COMPLETED = "Repasses finalizados";
	private static final String TAG = "MaterialTransferFragment";

	private ViewPager viewPager;
	private List<OSPageItem<Fragment>> pages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_material_transfer_tabs, container, false);

		viewPager = v.findViewById(R.id.viewpager);

		// The order of the adds sets the pager index: 0 is create, 1 is pending and 2 is
		// completed.
		pages = new ArrayList<>();
		pages.add(new OSPageItem(TAB_CREATE, new CreateTransferFragment()));
		pages.add(new OSPageItem(TAB_PENDING, new PendingTransfersFragment()));
		pages.add(new OSPageItem(TAB_COMPLETED, new CompletedTransfersFragment()));

		// Uses the child fragment manager because the pages are nested inside this fragment.
		OSPagerAdapter adapter = new OSPagerAdapter(getChildFragmentManager(),pages);

		viewPager.setAdapter(adapter);

		// Give the TabLayout the ViewPager
		TabLayout tabLayout = v.findViewById(R.id.sliding_tabs);
		// Builds one tab per adapter page and keeps the tab and page selection in sync both ways.
		tabLayout.setupWithViewPager(viewPager);

		return v;
	}

	public void switchToPendingTransfersTab() {
		// viewPager is set only in onCreateView, so before the view exists this call does nothing.
		// Index 1 works only while pending is the second page added.
		if(viewPager != null) {
			viewPager.setCurrentItem(1);
		}

	}
}
