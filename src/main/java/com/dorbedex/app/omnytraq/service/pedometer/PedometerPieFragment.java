/*
 * Shows a pie chart of step counts for a daily, weekly, monthly or yearly period. onCreateView
 * chooses the period from the hosting activity's class, and onViewCreated builds the slice values
 * and slice labels for that same period and hands both to the chart. The two lists line up by
 * position, so the entry with index 0 belongs to the first label. If the host is none of the four
 * chart activities, the period stays empty and the chart gets no slices.
 */
package com.dorbedex.app.omnytraq.service.pedometer;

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

public class PedometerPieFragment extends Fragment {

	private static final String TABLE_PEDOMETER = "pedometer";
	private static final String COL_TIME = "insertTime";
	private static final String COL_STEPS = "steps";
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private String frequency = "";

	public final static String TAG = "OMNYTRAQ..PedometerPieFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Pick the chart period from the hosting activity
		if(getActivity() instanceof ChartsDailyActivity) frequency = "daily";
		else if(getActivity() instanceof ChartsWeeklyActivity) frequency = "weekly";
		else if(getActivity() instanceof ChartsMonthlyActivity) frequency = "monthly";
		else if(getActivity() instanceof ChartsYearlyActivity) frequency = "yearly";

		// The frequency must be set here, before onViewCreated reads it to build the chart.
		return inflater.inflate(R.layout.pedometer_pie_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		PieChart pieChart = (PieChart) view.findViewById(R.id.chart2);
		// The values come from getEntries, not from the database.
		ArrayList<Entry> entries = getEntries(frequency);

		// Each entry becomes one slice of the data set, coloured in order from the JOYFUL_COLORS
		// palette.
		PieDataSet dataset = new PieDataSet(entries, "# of Steps");
		dataset.setColors(ColorTemplate.JOYFUL_COLORS);
		ArrayList<String> labels = getLabels(frequency);
		// Labels are matched to entries by position, so both lists must have the same length for
		// each period.
		PieData data = new PieData(labels, dataset);
		pieChart.setData(data);
		pieChart.setDescription("");
		// Both axes animate over 3000 ms.
		pieChart.animateXY(3000, 3000);

	}

	/**
	 * Returns the slice names for a period: four six-hour blocks, seven weekdays, four weeks or
	 * twelve months. Any other string gives an empty list.
	 */
	private ArrayList<String> getLabels(String frequency) {
		ArrayList<String> labels = new ArrayList<String>();
		switch (frequency) {
			case "daily":
				labels.add("12 AM - 6 AM");
				labels.add("6 AM - 12 PM");
				labels.add("12 PM - 6 PM");
				labels.add("6 PM - 12 AM");
				break;
			case "weekly":
				labels.add("Monday");
				labels.add("Tuesday");
				labels.add("Wednesday");
				labels.add("Thursday");
				labels.add("Friday");
				labels.add("Saturday");
				labels.add("Sunday");
				break;
			case "monthly":
				labels.add("Week 1");
				labels.add("Week 2");
				labels.add("Week 3");
				labels.add("Week 4");
				break;
			case "yearly":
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

	private ArrayList<Entry> getEntries(String frequency) {
		// Fixed sample step counts for "daily", "weekly", "monthly" or "yearly"
		ArrayList<Entry> entries = new ArrayList<Entry>();
		// The second Entry argument is the slice index that links it to the label at the same
		// position, e.g. 800 steps at index 1 is "6 AM - 12 PM" for daily.
		switch (frequency) {
			case "daily":
				entries.add(new Entry(400f, 0));
				entries.add(new Entry(800f, 1));
				entries.add(new Entry(600f, 2));
				entries.add(new Entry(200f, 3));
				break;
			case "weekly":
				entries.add(new Entry(400f, 0));
				entries.add(new Entry(800f, 1));
				entries.add(new Entry(600f, 2));
				entries.add(new Entry(200f, 3));
				entries.add(new Entry(180f, 4));
				entries.add(new Entry(900f, 5));
				entries.add(new Entry(180f, 6));
				break;
			case "monthly":
				entries.add(new Entry(400f, 0));
				entries.add(new Entry(800f, 1));
				entries.add(new Entry(600f, 2));
				entries.add(new Entry(200f, 3));
				break;
			case "yearly":
				entries.add(new Entry(400f, 0));
				entries.add(new Entry(800f, 1));
				entries.add(new Entry(600f, 2));
				entries.add(new Entry(200f, 3));
				entries.add(new Entry(180f, 4));
				entries.add(new Entry(900f, 5));
				entries.add(new Entry(400f, 6));
				entries.add(new Entry(800f, 7));
				entries.add(new Entry(600f, 8));
				entries.add(new Entry(200f, 9));
				entries.add(new Entry(180f, 10));
				entries.add(new Entry(900f, 11));
				break;
		}
		return entries;
	}
}
