package com.dorbedex.app.omnytraq.service.spo2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The SpO2 chart tabs; NUM_ITEMS, titles and the getItem switch must grow together.
 */
public class SPO2TabService extends FragmentPagerAdapter {
  private int NUM_ITEMS = 2;
  private String[] titles = {"Day", "Week"};

  public SPO2TabService(FragmentManager fragmentManager) {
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
        return new SPO2ChartDayFragment();
      case 1:
        return new SPO2ChartWeekFragment();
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
