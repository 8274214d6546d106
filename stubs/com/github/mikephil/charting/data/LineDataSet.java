// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them (ProGuard names included). It keeps what it is given and draws nothing.
package com.github.mikephil.charting.data;

import java.util.List;

/** The points of a line, and how the line is drawn. */
public class LineDataSet extends DataSet<Entry> {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private Mode mode = Mode.LINEAR;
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

    /** setLineWidth */
    public void c(float width) {
        lineWidth = width;
    }

    /** setDrawCircles */
    public void c(boolean enabled) {
        drawCircles = enabled;
    }

    /** setDrawFilled */
    public void d(boolean enabled) {
        drawFilled = enabled;
    }

    /** setFillColor */
    public void g(int color) {
        fillColor = color;
    }

    /** setFillAlpha */
    public void h(int alpha) {
        fillAlpha = alpha;
    }
}
