package com.telmetra.hrv4training.linkedApps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.telmetra.hrv4training.data.DailySummary;

/**
 * On sync, a day measured or edited since the last upload goes to each service linked in Settings
 * (USING_*_USER_AUTHORIZED = 2) through the sign-in screens' own push calls; TrainingPeaks also
 * imports the day's workouts into it. A refused TrainingPeaks import, SportTracks push or GeneTrainer
 * push refreshes that service's token with its stored refresh token, for the next sync. Runs on the sync's thread.
 */
public class LinkedAppsPush {

    public static void push(Context context, DailySummary day) {
        // An activity object makes a Handler when it is made, which needs a looper on this thread.
        if (Looper.myLooper() == null) Looper.prepare();
        // Only the value 2 means linked. A missing key reads as 0 and skips that service.
        SharedPreferences prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        if (prefs.getInt("USING_TRAININGPEAKS_USER_AUTHORIZED", 0) == 2) {
            // The activity is made with new and never started; it is used only for its push and
            // token calls. initPreferences loads its stored settings from the context.
            WebViewTPActivity tp = new WebViewTPActivity();
            tp.initPreferences(context);
            tp.pushMetrics(day);
            // The result of pushMetrics is not checked; only a refused import triggers a refresh.
            // A missing refresh token is passed as "".
            if (!tp.importWorkouts(day)) tp.refreshAccessToken(prefs.getString("REFRESH_TOKEN_TRAININGPEAKS", ""));
        }
        if (prefs.getInt("USING_SPORTTRACKS_USER_AUTHORIZED", 0) == 2) {
            WebViewSTActivity st = new WebViewSTActivity();
            st.initPreferences(context);
            if (!st.pushMetrics(day)) st.refreshAccessToken(prefs.getString("REFRESH_TOKEN_SPORTTRACKS", ""));
        }
        if (prefs.getInt("USING_GENETRAINER_USER_AUTHORIZED", 0) == 2) {
            WebViewGTActivity gt = new WebViewGTActivity();
            gt.initPreferences(context);
            if (!gt.pushMetrics(day)) gt.refreshAccessToken(prefs.getString("REFRESH_TOKEN_GENETRAINER", ""));
        }
        if (prefs.getInt("USING_FINALSURGE_USER_AUTHORIZED", 0) == 2) {
            WebViewFinalSurgeActivity fs = new WebViewFinalSurgeActivity();
            fs.initPreferences(context);
            // Results from Final Surge, TodaysPlan and TrainAsOne are not checked, and none of
            // them refreshes a token here.
            fs.pushMetrics(day);
        }
        if (prefs.getInt("USING_TODAYSPLAN_USER_AUTHORIZED", 0) == 2) {
            WebViewTodaysPlanActivity tpl = new WebViewTodaysPlanActivity();
            // These two load their settings with loadPreferences instead of initPreferences.
            tpl.loadPreferences(context);
            tpl.pushMetrics(day);
        }
        if (prefs.getInt("USING_TRAINASONE_USER_AUTHORIZED", 0) == 2) {
            WebViewTrainAsOneActivity tao = new WebViewTrainAsOneActivity();
            tao.loadPreferences(context);
            tao.pushMetrics(day);
        }
    }
}
