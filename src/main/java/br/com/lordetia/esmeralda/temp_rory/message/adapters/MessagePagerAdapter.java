/*
 * Supplies a tab pager with fragments and titles taken from a list of MessagePageList entries. The
 * list order is both the page order and the tab order. The list is kept by reference, and
 * getPageList exposes it.
 */
package br.com.lordetia.esmeralda.temp_rory.message.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.lordetia.esmeralda.temp_rory.message.MessagePageList;

import java.util.List;

public class MessagePagerAdapter extends FragmentPagerAdapter {

        private List<MessagePageList> pageItemList;

        public MessagePagerAdapter(FragmentManager fm, List<MessagePageList> pageItemList) {
            super(fm);
            this.pageItemList = pageItemList;
        }

        public List<MessagePageList> getPageList() {
            return pageItemList;
        }

        @NonNull
        @Override
        public Fragment getItem(int index) {
            // Returns the instance already stored in the entry, not a new fragment for each call.
            return pageItemList.get(index).getFragment();
        }

        @Override
        public int getCount() {
            return pageItemList.size();
        }

        @Override
        public CharSequence getPageTitle(int index) {
            // Tab titles come from each entry's getTitle, so the tab text is the message string
            // given to MessagePageList.
            return pageItemList.get(index).getTitle();
        }
}
