package com.dorbedex.app.omnytraq.service.charts;

/**
 * The day's charts and pies of the sensor named by the "parentFragment1" extra, in the same
 * layouts as ChartsWeeklyActivity; the chart fragments read the period from the activity's type.
 */
public class ChartsDailyActivity extends ChartsWeeklyActivity {

    public final String FREQUENCY = "day";
}
