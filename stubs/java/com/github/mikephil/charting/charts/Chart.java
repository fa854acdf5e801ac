// Stand-in for MPAndroidChart 2.2 (renderer, not served here): keeps what it is given, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private String description = "";
    private String noDataText = "";
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The body is empty in this stub, so nothing animates. MPAndroidChart animates the chart's
     * values in along both axes over the given durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Selects the value at this x index of the data set, as a tap on it does, and tells the listener. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        Entry entry = data == null ? null : data.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex);
        if (listener == null) {
            return;
        }
        if (entry == null) {
            listener.onNothingSelected();
        } else {
            listener.onValueSelected(entry, dataSetIndex, new Highlight(xIndex, dataSetIndex));
        }
    }
}
