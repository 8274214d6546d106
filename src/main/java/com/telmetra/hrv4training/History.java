/*
 * Shows every day returned by storedDays as one text row in a plain list, newest first. storedDays
 * is also the day source for PopulationComparison.
 */
package com.telmetra.hrv4training;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.utilities.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored days, newest first: date, heart rate, rMSSD and recovery points.
 */
public class History extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDrawer(R.layout.activity_history, R.id.toolbar_history, R.id.drawer_layout_history, R.id.nav_view_history, R.string.menu_history);
        List<String> rows = new ArrayList<>();
        for (DailySummary day : storedDays(this)) {
            // history_row must take its four arguments in this order: the date as yyyy-MM-dd,
            // heart rate, rMSSD and recovery points.
            rows.add(getString(R.string.history_row, DateFormat.format("yyyy-MM-dd", day.getTimestamp()),
                    day.getHeartrate(), day.getRmssd(), day.getRecoveryPoints()));
        }
        ((ListView) findViewById(R.id.list_history)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * The days stored over the last year (the most the day query returns), newest first.
     */
    static List<DailySummary> storedDays(Context context) {
        // The window runs from 369 days back (369 × 24 × 60 = 531,360 minutes) to one day ahead,
        // so rows stamped later today are still included.
        List<DailySummary> days = BackendlessSync.getSummariesBetween(
                DateUtils.addMinutes(DateUtils.now(), -369 * 24 * 60), DateUtils.addMinutes(DateUtils.now(), 24 * 60), context);
        // This reverses the returned list in place, so the result is newest first only if the
        // query returns the oldest day first.
        Collections.reverse(days);
        return days;
    }
}
