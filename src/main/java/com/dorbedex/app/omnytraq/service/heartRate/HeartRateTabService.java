package com.dorbedex.app.omnytraq.service.heartRate;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The heart rate chart tabs; NUM_ITEMS, titles and the getItem switch must grow together.
 */
public class HeartRateTabService extends FragmentPagerAdapter {
  private int NUM_ITEMS = 3;
  private String[] titles = {"Day", "Week", "Month"};

  public HeartRateTabService(FragmentManager fragmentManager) {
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
        return new HeartRateChartDayFragment();
      case 1:
        return new HeartRateChartWeekFragment();
      case 2:
        return new HeartRateChartMonthFragment();
      default:
        return null;
    }
  }

  // Returns the page title for the top indicator
  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }
}
