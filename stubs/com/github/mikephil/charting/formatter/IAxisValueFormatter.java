// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them (ProGuard names included). It keeps what it is given and draws nothing.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.d.d_2;

/**
 * The axis value formatter under its real name. Callers implement either getFormattedValue or
 * its ProGuard name a(); each one answers through the other.
 */
public interface IAxisValueFormatter extends d_2 {
    default String getFormattedValue(float value, AxisBase axis) {
        return a(value, axis);
    }

    @Override
    default String a(float value, AxisBase axis) {
        return getFormattedValue(value, axis);
    }
}
