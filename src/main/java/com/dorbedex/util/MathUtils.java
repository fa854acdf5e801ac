package com.dorbedex.util;

import java.util.Map;

public class MathUtils {

	/**
	 * Of the values whose time (the key) lies in [start, end]: their sum, or with average their
	 * mean cut to an int, as the charts read SQLite's AVG; 0 when there are none.
	 */
	public static int sumOrAverage(Map<Long, Integer> values, long start, long end, boolean average) {
		int sum = 0;
		int count = 0;
		for (Map.Entry<Long, Integer> value : values.entrySet()) {
			if (value.getKey() >= start && value.getKey() <= end) {
				sum += value.getValue();
				count++;
			}
		}
		return average && count > 0 ? sum / count : sum;
	}

	public static double getMagnitude(double i, double j) {
		return Math.sqrt((i*i) + (j*j));
	}
	
	/**
	 * Both inputs zero give a zero magnitude, so the ratios and the result are NaN.
	 */
	public static double getDegrees(double i, double j) {
		double initialMagnitude = getMagnitude(j, i);
		double cosineTheta = i/initialMagnitude;
		double sineTheta = j/initialMagnitude;
		double theta = Math.atan2(cosineTheta, sineTheta);
		return radiansToDegrees(theta);
	}
	
	public static double degreesToRadians(double deg) {
		// Approximations of pi/180 and 180/pi.
		return deg * 0.0174532925;
	}

	public static double radiansToDegrees(double rad) {
		return rad * 57.295779578;
	}
}
