package com.dorbedex.app.omnytraq.service.heartRateVariance;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One-page adapter for the heart rate variance tabs; NUM_ITEMS, titles and the getItem switch must
 * grow together.
 */
public class HrvTabService extends FragmentPagerAdapter {
  private int NUM_ITEMS = 1;
  private String[] titles = {"Day"};

  public HrvTabService(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  // Returns total number of pages
  @Override
  public int getCount() {
    return NUM_ITEMS;
  }

  // Returns the fragment to display for that page
  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return new HrvDayChartFragment();
      default:
        // Positions other than 0 return null.
        return null;
    }
  }

  // Returns the page title for the top indicator
  @Override
  public CharSequence getPageTitle(int position) {
    // Throws for any position past the titles array, so it relies on the pager asking only for
    // positions below getCount.
    return titles[position];
  }

}
