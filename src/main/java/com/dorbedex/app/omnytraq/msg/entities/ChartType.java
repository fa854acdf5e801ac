/*
 * Lists the four period lengths DAY, WEEK, MONTH and YEAR as enum constants.
 */
package com.dorbedex.app.omnytraq.msg.entities;

public enum ChartType {
	DAY,WEEK,MONTH,YEAR;
}
