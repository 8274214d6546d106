// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** A chart view: it holds its data, x axis, legend and description. */
public abstract class Chart<T extends ChartData<?>> extends ViewGroup {
    protected T data;
    protected final XAxis xAxis = new XAxis();
    protected final Legend legend = new Legend();
    protected Description description = new Description();
    protected String noDataText = "No chart data available.";
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final List<String> valueLabels = new ArrayList<>();
    protected final List<String> xLabels = new ArrayList<>();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /**
     * Where the library renders, the stand-in makes the value and x axis labels through the app's
     * formatters (as the renderers do) and draws nothing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        valueLabels.clear();
        xLabels.clear();
        // With no data the library draws the no-data text; here the labels just stay empty.
        if (data == null) return;
        List<? extends DataSet<?>> sets = data.getDataSets();
        float min = Float.NaN, max = Float.NaN;
        for (int i = 0; i < sets.size(); i++) {
            sets.get(i).formatValues(i, viewPortHandler, valueLabels);
            float[] range = sets.get(i).xRange();
            if (Float.isNaN(range[0])) continue;
            if (!(range[0] >= min)) min = range[0];
            if (!(range[1] <= max)) max = range[1];
        }
        if (min <= max) xAxis.formatLabels(min, max, xLabels);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
