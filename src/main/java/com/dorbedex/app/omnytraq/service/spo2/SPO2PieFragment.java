/*
 * Draws a pie chart of fixed SpO2 percentages, with slices for a day, week, month or year picked
 * from the type of the hosting activity. onCreateView has to run first because it sets frequency,
 * and onViewCreated then passes that same value to both getEntries and getLabels. As a result, the
 * two lists always describe the same period. Entries are indexed from 0 upward in the same order
 * as the labels, so entry i is drawn as the slice named by label i. No stored readings are
 * queried; every value is a literal.
 */
package com.dorbedex.app.omnytraq.service.spo2;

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

public class SPO2PieFragment extends Fragment {

	public static final String TAG = "OMNYTRAQ..HeartRatePieFragment";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private static final String TABLE_SPO2 = "spo2";

	private static final String COL_TIME = "insertTime";
	private static final String COL_SPO2_PERCENTAGE = "spo2Percentage";

	
	/**
	 * Stays empty unless onCreateView matches one of the four chart activities. Both switch
	 * statements then match no case, so the chart gets an empty entry list and an empty label
	 * list.
	 */
	private String frequency = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// define time period for each fragment activity
		if (getActivity() instanceof ChartsDailyActivity) {
			frequency = "day";
		} else if (getActivity() instanceof ChartsWeeklyActivity) {
			frequency = "week";
		} else if (getActivity() instanceof ChartsMonthlyActivity) {
			frequency = "month";
		} else if (getActivity() instanceof ChartsYearlyActivity) {
			frequency = "year";
		}

		// This layout is shared with the pedometer screen, and onViewCreated looks up R.id.chart2
		// in it, so that id must exist in the layout or the cast and setData fail.
		return inflater.inflate(R.layout.pedometer_pie_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		PieChart pieChart = (PieChart) view.findViewById(R.id.chart2);
		ArrayList<Entry> yVals;

		// set demo values
		yVals = getEntries(frequency);

		// The string is the data set's label. The slice names come from getLabels, not from here.
		PieDataSet dataSet = new PieDataSet(yVals, "Oxygen level");

		/* **********Colors to pie chart piece ******************** */
		dataSet.setColors(ColorTemplate.JOYFUL_COLORS);

		// create labels for each time period
		ArrayList<String> labels;
		labels = getLabels(frequency);

		// Labels and entries are paired by position. For "day" that gives four labels and entries
		// with x-indexes 0 to 3, so index 1 (98) is drawn as "6 AM - 12 PM".
		PieData data = new PieData(labels, dataSet);
		pieChart.setData(data);

		pieChart.setDescription("");

		/* ************* Cool animation ********************** */
		pieChart.animateXY(3000, 3000);
	}

	/**
	 * Builds a new list on each call, with 4, 7, 4 or 12 names. These counts must stay equal to
	 * the entry counts in getEntries so that each slice keeps a name.
	 */
	private ArrayList<String> getLabels(String period) {
		ArrayList<String> labelList = new ArrayList<String>();

		// The labels are matched against "day", "week", "month" and "year", as onCreateView sets them. Any other
		// string leaves the list empty.
		switch (period) {
		case "day":

			labelList.add("12 AM - 6 AM");
			labelList.add("6 AM - 12 PM");
			labelList.add("12 PM - 6 PM");
			labelList.add("6 PM - 12 AM");

			break;
		case "week":
			labelList.add("Monday");
			labelList.add("Tuesday");
			labelList.add("Wednesday");
			labelList.add("Thursday");
			labelList.add("Friday");
			labelList.add("Saturday");
			labelList.add("Sunday");

			break;
		case "month":

			labelList.add("Week 1");
			labelList.add("Week 2");
			labelList.add("Week 3");
			labelList.add("Week 4");

			break;

		case "year":
			labelList.add("January");
			labelList.add("February");
			labelList.add("March");
			labelList.add("April");

			labelList.add("May");
			labelList.add("June");
			labelList.add("July");
			labelList.add("August");

			labelList.add("September");
			labelList.add("October");
			labelList.add("November");
			labelList.add("December");

			break;
		}
		return labelList;
	}

	/*
	 * Generate demo entries based on the time frame.
	 * 
	 * @return ArrayList<Entry>
	 */
	private ArrayList<Entry> getEntries(String period) {
		// Each case adds entries whose x-index runs from 0 to count minus 1, with the same counts
		// as getLabels. For example, "week" index 2 holds 99 and pairs with "Wednesday", while
		// "year" index 11 holds 98 and pairs with "December".
		ArrayList<Entry> entryList = new ArrayList<Entry>();

		// Reassigned before each Entry is built. The Entry stores the value at construction as a
		// float, so later reassignments do not change entries already added.
		int percentage;
		// fixed demo spo2 percentages depending on the time frame
		switch (period) {
		case "day":
			percentage = 98;

			Entry e1 = new Entry(percentage, 0);
			entryList.add(e1);

			percentage = 98;

			Entry e2 = new Entry(percentage, 1);
			entryList.add(e2);

			percentage = 97;

			Entry e3 = new Entry(percentage, 2);
			entryList.add(e3);

			percentage = 99;

			Entry e4 = new Entry(percentage, 3);
			entryList.add(e4);

			break;
		case "week":
			percentage = 97;

			Entry entry1 = new Entry(percentage, 0);
			entryList.add(entry1);

			percentage = 98;

			Entry entry2 = new Entry(percentage, 1);
			entryList.add(entry2);

			percentage = 99;

			Entry entry3 = new Entry(percentage, 2);
			entryList.add(entry3);

			percentage = 98;

			Entry entry4 = new Entry(percentage, 3);
			entryList.add(entry4);

			percentage = 99;

			Entry entry5 = new Entry(percentage, 4);
			entryList.add(entry5);

			percentage = 98;

			Entry entry6 = new Entry(percentage, 5);
			entryList.add(entry6);

			percentage = 97;
			Entry entry7 = new Entry(percentage, 6);
			entryList.add(entry7);

			break;
		case "month":

			percentage = 97;
			Entry entry11 = new Entry(percentage, 0);
			entryList.add(entry11);

			percentage = 98;
			Entry entry21 = new Entry(percentage, 1);
			entryList.add(entry21);

			percentage = 96;

			Entry entry31 = new Entry(percentage, 2);
			entryList.add(entry31);

			percentage = 99;

			Entry entry41 = new Entry(percentage, 3);
			entryList.add(entry41);
			break;
		case "year":

			percentage = 96;
			Entry e11 = new Entry(percentage, 0);
			entryList.add(e11);

			percentage = 98;
			Entry e21 = new Entry(percentage, 1);
			entryList.add(e21);

			percentage = 97;

			Entry e31 = new Entry(percentage, 2);
			entryList.add(e31);

			percentage = 99;

			Entry e41 = new Entry(percentage, 3);
			entryList.add(e41);

			percentage = 98;
			Entry e51 = new Entry(percentage, 4);
			entryList.add(e51);

			percentage = 97;
			Entry e61 = new Entry(percentage, 5);
			entryList.add(e61);

			percentage = 99;
			Entry e71 = new Entry(percentage, 6);
			entryList.add(e71);

			percentage = 97;
			Entry e81 = new Entry(percentage, 7);
			entryList.add(e81);

			percentage = 98;
			Entry e91 = new Entry(percentage, 8);
			entryList.add(e91);

			percentage = 99;
			Entry e101 = new Entry(percentage, 9);
			entryList.add(e101);

			percentage = 97;
			Entry e111 = new Entry(percentage, 10);
			entryList.add(e111);

			percentage = 98;
			Entry e121 = new Entry(percentage, 11);
			entryList.add(e121);

			break;
		}
		// For a period outside the four cases, the list is returned empty, which matches the empty
		// label list from getLabels.
		return entryList;
	}

}
