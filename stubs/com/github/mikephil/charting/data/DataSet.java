// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries and how its values are shown. */
public abstract class DataSet<T extends Entry> {
    protected final List<T> values;
    protected final String label;
    protected List<Integer> colors = new ArrayList<>();
    protected int valueTextColor = 0xff000000;
    protected float valueTextSize = 17f;
    protected boolean drawValues = true;
    protected boolean highlightEnabled = true;
    protected IValueFormatter valueFormatter;

    public DataSet(List<T> values, String label) {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(0xff8ceaff);
    }

    /** One colour for every entry. */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /** Colours by entry index, repeating when the entries outnumber them. */
    public void setColors(int[] colors) {
        this.colors.clear();
        for (int c : colors) this.colors.add(c);
    }

    public void setColors(List<Integer> colors) {
        // Copies the list, unlike MPAndroidChart, which keeps the caller's list, so later changes
        // to it show there but not here.
        this.colors = new ArrayList<>(colors);
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }


    /** What the library's renderer does with the values: each entry's label through the formatter. */
    public void formatValues(int dataSetIndex, ViewPortHandler viewPortHandler, List<String> labels) {
        // Without a formatter no labels come out; MPAndroidChart falls back to its default one.
        if (!drawValues || valueFormatter == null) return;
        for (T e : values) labels.add(valueFormatter.getFormattedValue(e.getY(), e, dataSetIndex, viewPortHandler));
    }

    /** The smallest and largest x of the entries (NaN when there are none). */
    public float[] xRange() {
        float min = Float.NaN, max = Float.NaN;
        for (T e : values) {
            if (!(e.getX() >= min)) min = e.getX();
            if (!(e.getX() <= max)) max = e.getX();
        }
        return new float[]{min, max};
    }
}
