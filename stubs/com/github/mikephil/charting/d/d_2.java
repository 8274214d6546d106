// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them (ProGuard names included). It keeps what it is given and draws nothing.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.components.AxisBase;

/** The axis value formatter under its ProGuard name; a() formats one axis value. */
public interface d_2 {
    String a(float value, AxisBase axis);
}
