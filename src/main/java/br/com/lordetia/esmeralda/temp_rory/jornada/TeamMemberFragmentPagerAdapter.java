/*
 * Feeds a ViewPager with tabs built from TeamMemberPageItem entries, kept in the order addItem
 * received them. Each position takes its title and its fragment from the item at that index.
 * FragmentPagerAdapter calls getItem only when it has no fragment for a position, so items should
 * be added before the adapter is attached to the pager.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TeamMemberFragmentPagerAdapter extends FragmentPagerAdapter
{
    private static final String TAG = "TeamMemberFragmentPagerAdapter";

    private Context context;
    private List<TeamMemberPageItem> itemList;

    public TeamMemberFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        itemList = new ArrayList<>();
    }

    public void addItem(TeamMemberPageItem item) {
        this.itemList.add(item);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the fragment manager holds no fragment for this position, so each call
        // here builds a new fragment.
        return this.itemList.get(position).newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return itemList.get(position).getTitle();
    }
}
