// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them (ProGuard names included). It keeps what it is given and draws nothing.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Formats the value label of one entry. Callers implement either getFormattedValue or its
 * ProGuard name a(); each one answers through the other.
 */
public interface IValueFormatter {
    default String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return a(value, entry, dataSetIndex, viewPortHandler);
    }

    default String a(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return getFormattedValue(value, entry, dataSetIndex, viewPortHandler);
    }
}
