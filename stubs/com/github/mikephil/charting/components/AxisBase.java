// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * What the x and y axes share. Which real setter each of the app's ProGuard-named calls was is
 * read from how the callers use it; c(float) is kept as given.
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected float granularity = 1f;
    protected float axisMinimum = Float.NaN;
    protected float axisMaximum = Float.NaN;
    protected float cValue;
    protected IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** Kept as given: its one caller (Periodization, next to e(100f)) does not tell which setter it is. */
    public void c(float value) {
        cValue = value;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** What the library's axis renderer does: a label every granularity step from..to, through the formatter. */
    public void formatLabels(float from, float to, java.util.List<String> labels) {
        if (valueFormatter == null) return;
        float step = granularity > 0 ? granularity : 1f;
        for (float x = from; x <= to; x += step) labels.add(valueFormatter.getFormattedValue(x, this));
    }
}
