// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them (ProGuard names included). It keeps what it is given and draws nothing.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.d.d_2;

/**
 * What the x and y axes share. The ProGuard names keep the values the callers give; which real
 * setter each one is was read from how the callers use it.
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected float granularity = 1f;
    protected float axisMinimum = Float.NaN;
    protected float axisMaximum = Float.NaN;
    protected float cValue;
    protected d_2 valueFormatter;

    /** setDrawGridLines */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    /** setDrawAxisLine */
    public void b(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** setGranularity */
    public void a(float granularity) {
        this.granularity = granularity;
    }

    /** setAxisMinimum */
    public void b(float min) {
        axisMinimum = min;
    }

    /** Kept as given: its one caller (Periodization, next to e(100f)) does not tell which setter it is. */
    public void c(float value) {
        cValue = value;
    }

    /** setAxisMaximum */
    public void e(float max) {
        axisMaximum = max;
    }

    public void setValueFormatter(d_2 formatter) {
        valueFormatter = formatter;
    }

    /** setValueFormatter under its ProGuard name. */
    public void a(d_2 formatter) {
        setValueFormatter(formatter);
    }

    /** What the library's axis renderer does: a label every granularity step from..to, through the formatter. */
    public void formatLabels(float from, float to, java.util.List<String> labels) {
        if (valueFormatter == null) return;
        float step = granularity > 0 ? granularity : 1f;
        for (float x = from; x <= to; x += step) labels.add(valueFormatter.a(x, this));
    }
}
