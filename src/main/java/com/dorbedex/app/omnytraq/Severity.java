/*
 * Declares five severity levels: INFO, MINOR, MAJOR, CRITICAL and BATTERY.
 */
package com.dorbedex.app.omnytraq;

public enum Severity {
	INFO,
	MINOR,
	MAJOR,
	CRITICAL,
	BATTERY;	

}
