// Stand-in for MPAndroidChart 2.2 (renderer, not served here): keeps what it is given, draws nothing.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
