/*
 * Draws a pie chart of heart rate split by period, with the period chosen by which charts activity
 * hosts the fragment. onCreateView picks day, week, month or year from the activity type, and
 * onViewCreated builds the matching slice labels and values and hands them to the chart. The slice
 * values are fixed in code, not read from the database. If the host is none of the four
 * activities, the period stays empty and both lists come back empty.
 */
package com.dorbedex.app.omnytraq.service.heartRate;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.service.charts.ChartsDailyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsMonthlyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsWeeklyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsYearlyActivity;

import java.util.ArrayList;

public class HeartRatePieFragment extends Fragment {

    public static final String TAG = "OMNYTRAQ..HeartRatePieFragment";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private static final String TABLE_HEART_RATE = "heartRate";
    private static final String COL_TIME = "insertTime";
    private static final String COL_RATE = "rate";

    /**
     * Stays empty unless onCreateView recognises the host; an empty string matches no switch case
     * below.
     */
    private String frequency = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Worked out here, before the view exists, because onViewCreated needs the period to build
        // the chart.
        if (getActivity() instanceof ChartsDailyActivity) {
            frequency = "day";
        } else if (getActivity() instanceof ChartsWeeklyActivity) {
            frequency = "week";
        } else if (getActivity() instanceof ChartsMonthlyActivity) {
            frequency = "month";
        } else if (getActivity() instanceof ChartsYearlyActivity) {
            frequency = "year";
        }
        return inflater.inflate(R.layout.pedometer_pie_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each Entry's second argument is its index into the labels list, so the two lists must
        // have the same length and order: 4 for day, 7 for week, 4 for month and 12 for year.
        PieChart chart2 = (PieChart) view.findViewById(R.id.chart2);
        ArrayList<Entry> entries = getEntries(frequency);
        PieDataSet dataset = new PieDataSet(entries, "Heart Rate");
        dataset.setColors(ColorTemplate.JOYFUL_COLORS);

        ArrayList<String> labels = getLabels(frequency);

        PieData data = new PieData(labels, dataset);
        chart2.setData(data);
        // An empty description hides the chart's default description text; the slices then animate
        // in along both axes over 3000 ms each.
        chart2.setDescription("");
        chart2.animateXY(3000, 3000);
    }

    /**
     * Returns slice names in index order for the period; the day splits into four six-hour blocks
     * and the month into four weeks.
     */
    private ArrayList<String> getLabels(String frequency) {
        ArrayList<String> labels = new ArrayList<>();
        switch (frequency) {
            case "day":
                labels.add("12 AM - 6 AM");
                labels.add("6 AM - 12 PM");
                labels.add("12 PM - 6 PM");
                labels.add("6 PM - 12 AM");
                break;
            case "week":
                labels.add("Monday");
                labels.add("Tuesday");
                labels.add("Wednesday");
                labels.add("Thursday");
                labels.add("Friday");
                labels.add("Saturday");
                labels.add("Sunday");
                break;
            case "month":
                labels.add("Week 1");
                labels.add("Week 2");
                labels.add("Week 3");
                labels.add("Week 4");
                break;
            case "year":
                labels.add("January");
                labels.add("February");
                labels.add("March");
                labels.add("April");
                labels.add("May");
                labels.add("June");
                labels.add("July");
                labels.add("August");
                labels.add("September");
                labels.add("October");
                labels.add("November");
                labels.add("December");
                break;
        }
        return labels;
    }


    /**
     * Returns one value per label, with x indexes from 0 upward matching getLabels. Example: for
     * "week", Monday at index 0 is 80 and Sunday at index 6 is 79; each slice's size is its
     * value's share of the sum of all values.
     */
    private ArrayList<Entry> getEntries(String frequency) {
        ArrayList<Entry> entries = new ArrayList<>();

        switch (frequency) {
            case "day":
                entries.add(new Entry(77, 0));
                entries.add(new Entry(80, 1));
                entries.add(new Entry(79, 2));
                entries.add(new Entry(77, 3));
                break;
            case "week":
                entries.add(new Entry(80, 0));
                entries.add(new Entry(77, 1));
                entries.add(new Entry(79, 2));
                entries.add(new Entry(83, 3));
                entries.add(new Entry(84, 4));
                entries.add(new Entry(86, 5));
                entries.add(new Entry(79, 6));
                break;
            case "month":
                entries.add(new Entry(80, 0));
                entries.add(new Entry(79, 1));
                entries.add(new Entry(79, 2));
                entries.add(new Entry(79, 3));
                break;
            case "year":
                entries.add(new Entry(77, 0));
                entries.add(new Entry(77, 1));
                entries.add(new Entry(77, 2));
                entries.add(new Entry(77, 3));
                entries.add(new Entry(79, 4));
                entries.add(new Entry(80, 5));
                entries.add(new Entry(77, 6));
                entries.add(new Entry(80, 7));
                entries.add(new Entry(79, 8));
                entries.add(new Entry(74, 9));
                entries.add(new Entry(76, 10));
                entries.add(new Entry(77, 11));
                break;
        }

        return entries;
    }

}
