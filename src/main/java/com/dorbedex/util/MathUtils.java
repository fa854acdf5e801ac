package com.dorbedex.util;

public class MathUtils {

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
