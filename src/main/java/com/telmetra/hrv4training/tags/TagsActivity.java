/*
 * Opens the tag editor for one day. onCreate passes two static summaries, which the caller sets
 * before launch, to a PreferencesFragment that replaces the content view. If either summary is
 * null, the activity finishes at once.
 */
package com.telmetra.hrv4training.tags;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.telmetra.hrv4training.data.DailySummary;

public class TagsActivity  extends PreferenceActivity {
    private static String logTag = "T";

    final Context context = this;

    /**
     * tagConfig goes to the fragment's yesterdaySummary and tagData to its todaySummary.
     */
    public static DailySummary tagData, tagConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate");

        // sanity check
        if (tagData != null && tagConfig != null) {
            PreferencesFragment fragment = new PreferencesFragment();
            fragment.yesterdaySummary = tagConfig;
            fragment.todaySummary = tagData;
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        else finish();
    }
}
