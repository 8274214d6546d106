// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.data;

/** One bar: its x position and height. */
public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
