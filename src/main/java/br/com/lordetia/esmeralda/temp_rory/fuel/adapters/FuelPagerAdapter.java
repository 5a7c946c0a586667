/*
 * Feeds a ViewPager from a list of FuelPageItem, each giving the fragment and the tab title for
 * its position; count, pages and titles all read the same list.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.lordetia.esmeralda.temp_rory.fuel.FuelPageItem;

import java.util.List;

public class FuelPagerAdapter extends FragmentPagerAdapter
{
    private List<FuelPageItem> pageItemList;

    public FuelPagerAdapter(FragmentManager fm, List<FuelPageItem> itemList)
    {
        super(fm);
        this.pageItemList = itemList;
    }

    /**
     * Returns the backing list itself, so callers see and can change the adapter's pages.
     */
    public List<FuelPageItem> getPageList()
    {
        return this.pageItemList;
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
