package br.com.lordetia.esmeralda.temp_rory.fuel;

import androidx.fragment.app.Fragment;

/**
 * Pairs a tab title with its fragment for FuelPagerAdapter.
 */
public class FuelPageItem {
    private String title;
    private Fragment fragment;

    public FuelPageItem(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
