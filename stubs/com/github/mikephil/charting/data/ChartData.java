// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them (ProGuard names included). It keeps what it is given and draws nothing.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets a chart shows, with settings that apply to all of them. */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected final List<T> dataSets = new ArrayList<>();
    protected boolean highlightEnabled = true;
    protected float valueTextSize = 17f;

    @SafeVarargs
    public ChartData(T... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    /** addDataSet under its ProGuard name. */
    public void a(T dataSet) {
        addDataSet(dataSet);
    }

    /** setHighlightEnabled for every data set. */
    public void a(boolean enabled) {
        highlightEnabled = enabled;
        for (T set : dataSets) set.a(enabled);
    }

    /** setValueTextSize for every data set. */
    public void b(float size) {
        valueTextSize = size;
        for (T set : dataSets) set.a(size);
    }
}
