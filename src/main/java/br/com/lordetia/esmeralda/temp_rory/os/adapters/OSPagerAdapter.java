/*
 * Feeds a FragmentPagerAdapter from a list of page items: the fragment and tab title come from the
 * item at each position, and the page count comes from the list size.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.lordetia.esmeralda.temp_rory.os.OSPageItem;

import java.util.List;

public class OSPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
    /**
     * Held by reference; getPageList returns this same list, and the page count follows its size.
     */
    private List<OSPageItem<T>> pageItemList;

    public OSPagerAdapter(@NonNull FragmentManager fm, List<OSPageItem<T>> pageItemList) {
        super(fm);
        this.pageItemList = pageItemList;
    }

    public List<OSPageItem<T>> getPageList() {
        return pageItemList;
    }

    @Override
    public Fragment getItem(int position) {
        return pageItemList.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return pageItemList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageItemList.get(position).getTitle();
    }
}
