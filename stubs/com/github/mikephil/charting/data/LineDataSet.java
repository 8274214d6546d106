// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.data;

import java.util.List;

/** The points of a line, and how the line is drawn. */
public class LineDataSet extends DataSet<Entry> {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private Mode mode = Mode.LINEAR;
    /**
     * MPAndroidChart starts line width at 2.5; this stub starts at 1.
     */
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private int fillColor = 0xff8ceaff;
    private int fillAlpha = 85;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }
}
