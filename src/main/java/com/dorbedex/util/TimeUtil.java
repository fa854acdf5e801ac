/*
 * Lazily created singleton that formats millisecond timestamps as abbreviated month, day and
 * 24-hour time in the default locale and time zone.
 */
package com.dorbedex.util;

import java.text.SimpleDateFormat;

public class TimeUtil {
	
	private static TimeUtil timeUtil;

	private TimeUtil() {
		super();
	}

	public static synchronized TimeUtil getInstance() {
		if (timeUtil == null) {
			timeUtil = new TimeUtil();
		}
		return timeUtil;
	}

	public String getPrintableTime(long timestamp) {
		// One fixed timestamp acts as a marker and shows the uploading label instead.
		if(timestamp == 1476810610000L) return "Uploading...";
		String day = new SimpleDateFormat("dd").format(timestamp);
		String month = new SimpleDateFormat("MMM").format(timestamp);
		String time = new SimpleDateFormat("HH:mm:ss").format(timestamp);
		return month + " " + day + ", " + time;
	}
}
