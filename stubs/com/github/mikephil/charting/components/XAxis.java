// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.components;

/** The chart's x axis. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }


    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }
}
