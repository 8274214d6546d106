/*
 * Shows an athlete's training load over a chosen period as five charts: daily load, acute and
 * chronic averages, their ratio, and their difference. onCreate restores the metric, timeframe and
 * sport choices from shared preferences and wires three picker buttons that store a new choice and
 * start a LoadTask. It also starts one itself, either straight away or after the intro dialog.
 * LoadTask runs processData off the main thread, which fills the parallel lists held in fields.
 * Back on the main thread it either shows an insufficient-data alert or calls refreshUi, which
 * turns those lists into chart entries. processData assigns new lists on each successful run, so
 * refreshUi reads whatever the last completed run stored.
 */
package com.telmetra.hrv4training.insights;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.HrvResult;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.data.WorkoutParser;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Activity holding the selections, the computed per-day series and the theme settings that the
 * background task and the chart code share.
 */
public class TrainingLoadAnalysis extends AppCompatActivity {

    private UserProfile athlete;
    private static String logTag = "T";
    private int defaultIndex = 0;
    /**
     * Selections are 1-based positions in their picker arrays, and -1 means not chosen.
     * metricIndex stays -1 when the stored preference is 0. Every LoadTask start is gated on
     * metricIndex > 0, so nothing loads until a metric has been picked once.
     */
    int metricIndex = -1, timeframeIndex = -1, sportIndex = -1;
    String selectedSport = "";
    /**
     * Per-day series built together in processData so that index i of each list describes
     * dates[i]; refreshUi uses i as the chart x value and reads all lists at that same index.
     */
    ArrayList<Double> dailyLoads = new ArrayList<>(), chronicLoads = new ArrayList<>(),
            acuteLoads = new ArrayList<>(), loadRatios = new ArrayList<>(), loadBalances = new ArrayList<>();
    ArrayList<Date> dates = new ArrayList<>();
    /**
     * One bar color per loadRatios entry, chosen by the ratio band.
     */
    ArrayList<Integer> colorRatios = new ArrayList<>();
    /**
     * One bar color per loadBalances entry, chosen relative to the largest balance after the day
     * loop ends.
     */
    ArrayList<Integer> colorBalances = new ArrayList<>();
    String[] sportNames;
    SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private int dialogTheme, progressTheme;
    boolean nightMode;
    /**
     * Second-to-last chronic value as a whole percentage of the highest chronic value, set by
     * refreshUi.
     */
    int ctlPercent = 0;
    /**
     * Result of the last data-count check in processData, also returned from it.
     */
    private boolean dataSufficient;

    /**
     * Maps an acute-to-chronic ratio to one of four color bands with half-open ranges: below 0.8,
     * from 0.8 up to 1.3, from 1.3 up to 1.75, and 1.75 or more. For example, 1.3 lands in the
     * third band, not the second. A ratio of 0, which is stored when chronic load is zero, lands
     * in the first.
     */
    private int colorRatio(double value) {
        int color;
        if (value < 0.8) {
            color = ContextCompat.getColor(this, R.color.color_training_load_1);
        } else if (value < 1.3) {
            color = ContextCompat.getColor(this, R.color.color_training_load_2);
        } else if (value < 1.75) {
            color = ContextCompat.getColor(this, R.color.color_training_load_3);
        } else {
            color = ContextCompat.getColor(this, R.color.color_training_load_4);
        }
        return color;
    }


    /**
     * Runs on LoadTask's background thread. It first counts days in the last 90 whose summary has
     * RMSSD above zero. With fewer such days than TrainingFormatter.rangeOneEnd, it returns false
     * and leaves the existing series untouched. Otherwise it rebuilds the series one day at a time
     * over the chosen timeframe and returns true.
     */
    private boolean processData() {
        if (TrainingFormatter.debugLogging) Log.i(logTag, "processData");
        boolean continue_training;
        int analysis_timeframe = 90;
        Date selected_day;
        // Ninety days back from now, in minutes. Check-loop day d reads start plus (d + 1) days,
        // so day 89 reads the current moment itself.
        final Date start_date = DateUtils.addMinutes(DateUtils.now(), -1 * 90 * 24 * 60);
        DailySummary summary;
        ArrayList<HrvResult> workouts;

        int valid_entries = 0;
        for (int day = 0; day < 90; day++) {
            selected_day = DateUtils.addMinutes(start_date, (day + 1) * 24 * 60);
            summary = BackendlessSync.getSummaryForDate(selected_day, this);
            // Only days with a stored summary and a positive RMSSD count toward the sufficiency
            // threshold; training data plays no part here.
            if (summary != null && summary.getRmssd() > 0) valid_entries += 1;
        }
        if (TrainingFormatter.debugLogging) Log.i(logTag, "Entries " + valid_entries);
        if (valid_entries < TrainingFormatter.rangeOneEnd) {
            dataSufficient = false;
            return dataSufficient;
        } else {
            dataSufficient = true;
            // timeframeIndex 1 to 4 selects 102, 162, 222 or 402 days. Any other value, including
            // 0 or 5, keeps the 90 set above. For example, the default index 2 gives 150 + 12 =
            // 162 iterations of the day loop.
            if (timeframeIndex == 1) analysis_timeframe = 90 + 12;
            else if (timeframeIndex == 2) analysis_timeframe = 150 + 12;
            else if (timeframeIndex == 3) analysis_timeframe = 210 + 12;
            else if (timeframeIndex == 4) analysis_timeframe = 390 + 12;

            // Each run starts from new empty lists, so values from an earlier selection never mix
            // into the new series.
            dailyLoads = new ArrayList<>();
            chronicLoads = new ArrayList<>();
            acuteLoads = new ArrayList<>();
            loadRatios = new ArrayList<>();
            loadBalances = new ArrayList<>();
            dates = new ArrayList<>();
            colorRatios = new ArrayList<>();
            colorBalances = new ArrayList<>();
            Date start_date_long = DateUtils.addMinutes(DateUtils.now(), -1 * analysis_timeframe * 24 * 60);

            // Running acute and chronic values, carried forward through the lists' last entries
            // rather than these locals.
            double currAcute = 0.0, currChronic = 0.0;

            double currTrainingloadLoadListener;
            // Canonical name of the chosen sport, compared case-insensitively with each summary's
            // training type; "All" disables the sport filter.
            final String curr_string_sport = TrainingFormatter.canonicalActivityName(selectedSport);
            if (TrainingFormatter.debugLogging)
                Log.i(logTag, "string_sport_english " + curr_string_sport);
            for (int day = 0; day < analysis_timeframe; day++) {
                // Reset each day so a value from the previous day cannot leak into a day whose
                // metric branch does not set it.
                currTrainingloadLoadListener = 0;
                selected_day = DateUtils.addMinutes(start_date_long, (1 + day) * 24 * 60);
                summary = BackendlessSync.getSummaryForDate(selected_day, this);
                workouts = WorkoutParser.parseWorkouts(summary);

                // Days with no summary or with zero training intensity take the else branch below
                // and count as zero load, but they still advance the averages.
                if (summary != null && summary.getTrainingIntensity() > 0) {
                    String curr_sport = summary.getTrainingType();
                    continue_training = false;
                    // A day counts for the chosen sport when the filter is "All", when the summary
                    // has no training type, or when the types match. Combined types also count for
                    // Biking or Running when that part's time is positive. For example,
                    // "Running-Biking" with run time above zero counts under the "Running" filter.
                    if (curr_string_sport.equalsIgnoreCase("All") || (curr_sport == null || curr_sport.equalsIgnoreCase(curr_string_sport)) || ((curr_sport.equalsIgnoreCase("Running-Biking") || curr_sport.equalsIgnoreCase("Biking-Swimming")) && (curr_string_sport.equalsIgnoreCase("Biking")) && (summary.getTrainingTimeBike() > 0)) ||
                            ((curr_sport.equalsIgnoreCase("Running-Biking") || curr_sport.equalsIgnoreCase("Running-Swimming")) && (curr_string_sport.equalsIgnoreCase("Running")) && (summary.getTrainingTimeRun() > 0))
                            ) {
                        continue_training = true;
                    }
                    if (curr_sport != null && ((((curr_sport.equalsIgnoreCase("Running-Biking")) || (curr_sport.equalsIgnoreCase("Biking-Swimming"))) && (curr_string_sport.equalsIgnoreCase("Biking")) && (summary.getTrainingTimeBike() > 0)) ||
                            ((curr_sport.equalsIgnoreCase("Running-Biking") || curr_sport.equalsIgnoreCase("Running-Swimming")) && (curr_string_sport.equalsIgnoreCase("Running")) && (summary.getTrainingTimeRun() > 0)))
                            ) {
                    }
                    // The displayed metric names; metricIndex picks one of them.
                    String[] metrics = getResources().getStringArray(R.array.trainingload_string_array_metric);
                    String currTrainingLoadMetric = "Intensity";
                    // metricIndex is 1-based. When it is 0, or beyond the array length, the
                    // metric stays "Intensity".
                    if (metricIndex > 0) {
                        if (metricIndex <= metrics.length)
                            currTrainingLoadMetric = metrics[metricIndex - 1];
                    }
                    // The displayed name is turned into the canonical key that the comparisons
                    // below test against.
                    currTrainingLoadMetric = TrainingFormatter.canonicalLoadMetric(currTrainingLoadMetric);
                    if (TrainingFormatter.debugLogging)
                        Log.i(logTag, "currTrainingLoadMetric " + currTrainingLoadMetric + " continue_training " + continue_training);
                    // For workout-based metrics, a day outside the chosen sport still keeps its
                    // value unless the matched workout is named "empty". The Intensity and RPE
                    // metrics instead store 0 for any day outside the sport.
                    if (currTrainingLoadMetric.equalsIgnoreCase("TSS")) {
                        HrvResult result = WorkoutParser.findWorkout(workouts, curr_string_sport);
                        currTrainingloadLoadListener = result != null ? result.getStressIndex() : 0;
                        // A positive TSS on the daily summary overrides the workout's stress
                        // value.
                        currTrainingloadLoadListener = summary.getTss() > 0 ? summary.getTss() : currTrainingloadLoadListener;
                        dailyLoads.add(!continue_training && result.getName().equalsIgnoreCase("empty") ? new Double(0) : currTrainingloadLoadListener);
                    } else if (currTrainingLoadMetric.equalsIgnoreCase("Distance")) {
                        HrvResult workout = WorkoutParser.findWorkout(workouts, curr_string_sport);
                        if (TrainingFormatter.debugLogging)
                            Log.i(logTag, "getShortDescriptionForWorkout");
                        currTrainingloadLoadListener = workout != null ? workout.getMeanRr() : 0;
                        // Values of 500000 or more are treated as 0 rather than added to the load.
                        currTrainingloadLoadListener = currTrainingloadLoadListener < 500000 ? currTrainingloadLoadListener : 0;
                        dailyLoads.add(!continue_training && workout.getName().equalsIgnoreCase("empty") ? new Double(0) : currTrainingloadLoadListener);
                    } else if (currTrainingLoadMetric.equalsIgnoreCase("Duration")) {
                        HrvResult workout = WorkoutParser.findWorkout(workouts, curr_string_sport);
                        currTrainingloadLoadListener = workout != null ? workout.getRmssd() : 0;
                        currTrainingloadLoadListener = currTrainingloadLoadListener < 500000 ? currTrainingloadLoadListener : 0;
                        dailyLoads.add(!continue_training && workout.getName().equalsIgnoreCase("empty") ? new Double(0) : currTrainingloadLoadListener);
                    } else if (currTrainingLoadMetric.equalsIgnoreCase("Power")) {
                        HrvResult workout = WorkoutParser.findWorkout(workouts, curr_string_sport);
                        currTrainingloadLoadListener = workout != null ? workout.getPnn50() : 0;
                        dailyLoads.add(!continue_training && workout.getName().equalsIgnoreCase("empty") ? new Double(0) : currTrainingloadLoadListener);
                    } else if (currTrainingLoadMetric.equalsIgnoreCase("Intensity")) {
                        currTrainingloadLoadListener = summary.getTrainingIntensity();
                        dailyLoads.add(continue_training ? currTrainingloadLoadListener : new Double(0));
                    } else if (currTrainingLoadMetric.equalsIgnoreCase("Relative Effort")) {
                        HrvResult workout = WorkoutParser.findWorkout(workouts, curr_string_sport);
                        currTrainingloadLoadListener = workout != null ? workout.getRecovery() : 0;
                        // The summary's training effort is used only when the workout gives 0 and
                        // the summary value is positive.
                        currTrainingloadLoadListener = (summary.getTrainingEffort() > 0 && currTrainingloadLoadListener == 0) ? summary.getTrainingEffort() : currTrainingloadLoadListener;
                        dailyLoads.add(!continue_training && workout.getName().equalsIgnoreCase("empty") ? new Double(0) : currTrainingloadLoadListener);
                    } else if (currTrainingLoadMetric.equalsIgnoreCase("RPE x Duration")) {
                        currTrainingloadLoadListener = summary.getTrainingRpe();
                        // The RPE is shifted and scaled, then multiplied by the training time
                        // divided by 3600. For example, an RPE of 70 with a time of 5400 gives (70
                        // - 10) / 10 * 5400 / 3600 = 9.
                        currTrainingloadLoadListener = ((currTrainingloadLoadListener - 10) / 10) * summary.getTrainingTime() / 60 / 60;
                        if (continue_training) dailyLoads.add(currTrainingloadLoadListener);
                        else dailyLoads.add(new Double(0));

                    } else if (currTrainingLoadMetric.equalsIgnoreCase("RPE")) {
                        currTrainingloadLoadListener = summary.getTrainingRpe();
                        // For example, a stored RPE of 70 becomes (70 - 10) / 10 = 6, and a stored
                        // 10 becomes 0.
                        currTrainingloadLoadListener = (currTrainingloadLoadListener - 10) / 10;
                        dailyLoads.add(!continue_training ? new Double(0) : currTrainingloadLoadListener);
                    }

                    // The acute value is computed from the day's load just added and the previous
                    // acute value, starting from 0.0 on the first day. It reads dailyLoads' last
                    // entry, so it depends on one of the metric branches above having appended
                    // that day's value.
                    currAcute = TrainingStatistics.exponentialAverage7(dailyLoads.get(dailyLoads.size() - 1), acuteLoads.size() > 0 ? acuteLoads.get(acuteLoads.size() - 1) : 0.0);
                    acuteLoads.add(currAcute);

                    currChronic = TrainingStatistics.exponentialAverage42(dailyLoads.get(dailyLoads.size() - 1), chronicLoads.size() > 0 ? chronicLoads.get(chronicLoads.size() - 1) : 0.0);
                    chronicLoads.add(currChronic);
                    // The balance is positive when the acute load is below the chronic load, and
                    // negative when recent training exceeds the longer-term level.
                    loadBalances.add(currChronic - currAcute);

                    // Before day 42 the ratio is scaled down by day / 42. For example, acute 30
                    // and chronic 20 on day 21 give 1.5 * 21 / 42 = 0.75, while the same loads on
                    // day 42 give 1.5. A zero chronic load stores 0 instead of dividing.
                    if (currChronic > 0) {
                        if (day >= 42)
                            loadRatios.add(currAcute / currChronic);
                        else
                            loadRatios.add(currAcute / currChronic * (double) day / 42.0);
                    } else loadRatios.add(new Double(0));

                    double currRatio1 = loadRatios.get(loadRatios.size() - 1);
                    colorRatios.add(colorRatio(currRatio1));
                    // selected_day is the date this day's entries belong to; refreshUi formats it
                    // as the x-axis label.
                    dates.add(selected_day);

                } else {
                    // Non-training day: a zero load is fed into both averages so they decay, and
                    // one entry is appended to each series just as on a training day.
                    currTrainingloadLoadListener = 0;
                    dailyLoads.add(new Double(0));
                    currAcute = TrainingStatistics.exponentialAverage7(currTrainingloadLoadListener, acuteLoads.size() > 0 ? acuteLoads.get(acuteLoads.size() - 1) : 0.0);
                    acuteLoads.add(currAcute);
                    currChronic = TrainingStatistics.exponentialAverage42(currTrainingloadLoadListener, chronicLoads.size() > 0 ? chronicLoads.get(chronicLoads.size() - 1) : 0.0);
                    chronicLoads.add(currChronic);
                    loadBalances.add(currChronic - currAcute);
                    if (currChronic > 0) {
                        if (day >= 42)
                            loadRatios.add(currAcute / currChronic);
                        else
                            loadRatios.add(currAcute / currChronic * (double) day / 42.0);
                    } else
                        loadRatios.add(new Double(0));
                    // The same four ratio bands as colorRatio are used here.
                    double currRatio1 = loadRatios.get(loadRatios.size() - 1);
                    int color1;
                    if (currRatio1 < 0.8) {
                        color1 = ContextCompat.getColor(this, R.color.color_training_load_1);
                    } else if (currRatio1 < 1.3) {
                        color1 = ContextCompat.getColor(this, R.color.color_training_load_2);
                    } else if (currRatio1 < 1.75) {
                        color1 = ContextCompat.getColor(this, R.color.color_training_load_3);
                    } else {
                        color1 = ContextCompat.getColor(this, R.color.color_training_load_4);
                    }
                    colorRatios.add(color1);
                    dates.add(selected_day);
                }
            }
            // post process result
            // color each balance relative to the maximum balance
            double maxBalance = TrainingStatistics.maxValue(loadBalances);
            // Each balance is colored by its fraction of the largest balance. With a maximum of
            // 10, a balance of -2 gives -0.2 (fourth color), 5 gives 0.5 (second color) and 10
            // gives 1 (first color). When the maximum is 0, a zero balance gives NaN, which fails
            // both tests and keeps the first color.
            for (int i = 0; i < loadBalances.size(); i++) {
                double currBalance = loadBalances.get(i);
                int color2 = ContextCompat.getColor(this, R.color.color_training_load_1);
                if (currBalance / maxBalance < 0)
                    color2 = ContextCompat.getColor(this, R.color.color_training_load_4);
                else if (currBalance / maxBalance < 1)
                    color2 = ContextCompat.getColor(this, R.color.color_training_load_2);
                colorBalances.add(color2);
            }
        }

        return dataSufficient;
    }

    /**
     * Builds entries for the five charts from the series fields at matching indices, styles them,
     * and gives the chronic and acute charts a shared top value. It must run on the main thread
     * after a processData run that returned true.
     */
    private boolean refreshUi(boolean result) {
        if (TrainingFormatter.debugLogging) Log.i(logTag, "Refresh UI");

        CombinedChart chart_training_load_all = (CombinedChart) findViewById(R.id.chartTrainingsAll);
        CombinedChart chart_training_load_acute = (CombinedChart) findViewById(R.id.chartTrainingsAcute);
        CombinedChart chart_training_load_chronic = (CombinedChart) findViewById(R.id.chartTrainingsChronic);
        CombinedChart chart_training_load_ratio = (CombinedChart) findViewById(R.id.chartTrainingsDiff);
        CombinedChart chart_training_readiness_ratio = (CombinedChart) findViewById(R.id.chartTrainingsReadiness);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        DateFormat df = new DateFormat();

        // create a dataset and give it a type
        ArrayList<BarEntry> yTrainings = new ArrayList<>();
        ArrayList<Entry> yAcuteLoads = new ArrayList<>();
        ArrayList<Entry> yChronicLoads = new ArrayList<>();
        ArrayList<BarEntry> yRatios = new ArrayList<>();
        ArrayList<BarEntry> yBalances = new ArrayList<>();

        ArrayList<String> xVals = new ArrayList<>();

        // The loop length comes from dailyLoads, and the other lists are read at the same index,
        // so they are expected to be at least as long.
        for (int i = 0; i < dailyLoads.size(); i++) {
            yTrainings.add(new BarEntry((float) i, dailyLoads.get(i).floatValue()));
            yAcuteLoads.add(new Entry((float) i, acuteLoads.get(i).floatValue()));
            yChronicLoads.add(new Entry((float) i, chronicLoads.get(i).floatValue()));
            yRatios.add(new BarEntry((float) i, loadRatios.get(i).floatValue()));
            yBalances.add(new BarEntry((float) i, loadBalances.get(i).floatValue()));

            // The raw zone offset, without daylight saving, is subtracted in minutes before
            // formatting. For example, an offset of 3600000 ms moves the date back by 60 minutes.
            TimeZone timeZone = new GregorianCalendar().getTimeZone();
            int offset = timeZone.getRawOffset();
            Date adjusted = DateUtils.addMinutes(dates.get(i), -offset / 1000 / 60);
            // A metric setting of 1 gives day/month labels; any other value gives month/day.
            xVals.add((athlete.getMetric() == 1 ? df.format("dd/MM", adjusted) : df.format("MM/dd", adjusted)) + "");
        }

        // create a dataset and give it a type
        BarDataSet set1 = new BarDataSet(yTrainings, "");
        // The daily load bars use a gray that depends on night mode, and their value labels use
        // the same gray.
        set1.setColor(!nightMode ? ContextCompat.getColor(this, R.color.color_dark_gray_alpha) : ContextCompat.getColor(this, R.color.color_light_gray_alpha));
        set1.setValueTextSize(12.0F);
        set1.setValueTextColor(!nightMode ? ContextCompat.getColor(this, R.color.color_dark_gray_alpha) : ContextCompat.getColor(this, R.color.color_light_gray_alpha));


        BarDataSet set2 = new BarDataSet(yRatios, "");
        // Per-bar colors are taken from the lists built in processData, so bar i gets color i.
        set2.setColors(colorRatios);

        BarDataSet set3 = new BarDataSet(yBalances, "");
        set3.setColors(colorBalances);


        // create a dataset and give it a type
        LineDataSet set4 = new LineDataSet(yAcuteLoads, "");
        set4.setColor(ContextCompat.getColor(this, R.color.color_yellow));
        set4.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        set4.setDrawValues(true);
        set4.setLineWidth(2.0F);
        set4.setDrawCircles(false);
        set4.setDrawFilled(false);
        set4.setValueTextColor(!nightMode ? ContextCompat.getColor(this, R.color.color_dark_gray) : ContextCompat.getColor(this, R.color.color_light_gray));

        // Thicker filled line for the chronic series. EntryLabelFormatter keeps its value labels
        // sparse.
        LineDataSet set5 = new LineDataSet(yChronicLoads, "");
        set5.setColor(ContextCompat.getColor(this, R.color.color_light_blue));
        set5.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        set5.setDrawValues(true);
        set5.setLineWidth(4.0F);
        set5.setDrawCircles(false);
        set5.setDrawFilled(true);
        set5.setValueFormatter(new EntryLabelFormatter());

        set5.setValueTextColor(!nightMode ? ContextCompat.getColor(this, R.color.color_dark_gray) : ContextCompat.getColor(this, R.color.color_light_gray));


        // Shared styling applied to all five charts before any data is set.
        CombinedChart[] charts = new CombinedChart[]{chart_training_load_all, chart_training_load_acute, chart_training_load_chronic, chart_training_load_ratio, chart_training_readiness_ratio};

        for (CombinedChart chart : charts) {
            // Both vertical axes are turned off on every chart, so only the x axis and the data
            // show.
            YAxis leftAxis = chart.getAxisRight();
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setEnabled(false);

            YAxis rightAxis = chart.getAxisLeft();
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
            rightAxis.setEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            if (nightMode) xAxis.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            // Every chart except the acute one labels x positions with the formatted dates. The
            // acute chart gets blank labels.
            if (chart != chart_training_load_acute) {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // The axis value is cast to an index into xVals, so labels are only valid
                        // for positions from 0 to the last day.
                        return xVals.get((int) value);
                    }
                });
            } else {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return "";
                    }
                });
            }
            // The axis starts at x = 42, which hides the first 42 days, where the ratio is still
            // scaled by day / 42.
            xAxis.setAxisMinimum(42.0F);

            Legend l = chart.getLegend();
            l.setEnabled(false);

            chart.setDrawGridBackground(false);

            Description description = new Description();
            description.setText("");
            chart.setDescription(description);
            // Dragging and scaling are turned off, so each chart shows its whole range at once.
            chart.setDragEnabled(false);
            chart.setScaleYEnabled(false);
            chart.setScaleXEnabled(false);

            chart.setPinchZoom(true);
            chart.setNoDataText("-");
        }


        // The larger of the two peaks becomes the top of both the chronic and the acute chart, so
        // their heights can be compared directly.
        double max_chronic = TrainingStatistics.maxValue(chronicLoads);
        double max_acute = TrainingStatistics.maxValue(acuteLoads);
        double max_val = max_chronic > max_acute ?
                max_chronic : max_acute;
        if (chronicLoads.size() > 1) {
            // The second-to-last chronic value is compared with the peak. For example, 45 against
            // a peak of 50 gives 90, shown as "90% CTL", while anything above 98 shows "MAX CTL".
            // With a zero peak the label is left unchanged.
            double lastChronic = chronicLoads.get(chronicLoads.size() - 2);
            if (TrainingFormatter.debugLogging)
                Log.i(logTag, "lastChronic " + lastChronic);
            if (TrainingFormatter.debugLogging)
                Log.i(logTag, "first Chronic " + chronicLoads.get(0));
            if (TrainingFormatter.debugLogging)
                Log.i(logTag, "max_chronic " + max_chronic);
            if (max_chronic > 0) {
                ctlPercent = (int) ((lastChronic / max_chronic) * 100);
                TextView tvPercent = (TextView) findViewById(R.id.insights_training_load_perc);
                tvPercent.setText(ctlPercent > 98 ? "MAX CTL" : ctlPercent + "% CTL");
            }
        }
        // Update chronic load relative to chronic load of previous months
        YAxis left1 = chart_training_load_chronic.getAxisRight();
        YAxis right1 = chart_training_load_chronic.getAxisLeft();

        // Both axes get the same range even though they are hidden, which fixes the plotted scale
        // from 0 to max_val.
        left1.setAxisMaximum((float) max_val);
        right1.setAxisMaximum((float) max_val);
        left1.setAxisMinimum(0.0F);
        right1.setAxisMinimum(0.0F);
        // Update acute load relative to chronic load of  previous months

        YAxis left2 = chart_training_load_acute.getAxisRight();
        YAxis right2 = chart_training_load_acute.getAxisLeft();
        left2.setAxisMaximum((float) max_val);
        right2.setAxisMaximum((float) max_val);
        left2.setAxisMinimum(0.0F);
        right2.setAxisMinimum(0.0F);


        // Each chart gets its own CombinedData holding one data set. notifyDataSetChanged and
        // invalidate make the chart recompute and redraw with it.
        BarData data = new BarData(set1);
        CombinedData combinedData = new CombinedData();
        combinedData.setData(data);
        chart_training_load_all.setData(combinedData);
        chart_training_load_all.getData().setHighlightEnabled(false);
        chart_training_load_all.notifyDataSetChanged();
        chart_training_load_all.invalidate();

        LineData data2 = new LineData();
        data2.addDataSet(set4);
        CombinedData combinedData2 = new CombinedData();
        combinedData2.setData(data2);
        chart_training_load_acute.setData(combinedData2);
        chart_training_load_acute.notifyDataSetChanged();
        chart_training_load_acute.invalidate();

        LineData data3 = new LineData();
        data3.addDataSet(set5);
        CombinedData combinedData3 = new CombinedData();
        combinedData3.setData(data3);
        chart_training_load_chronic.setData(combinedData3);
        chart_training_load_chronic.notifyDataSetChanged();
        chart_training_load_chronic.invalidate();

        BarData data4 = new BarData(set2);
        CombinedData combinedData4 = new CombinedData();
        combinedData4.setData(data4);
        chart_training_load_ratio.setData(combinedData4);
        // Tap highlighting is turned off on the bar charts; the two line charts keep the library
        // default.
        chart_training_load_ratio.getData().setHighlightEnabled(false);
        chart_training_load_ratio.notifyDataSetChanged();
        chart_training_load_ratio.invalidate();


        BarData data5 = new BarData(set3);
        CombinedData combinedData5 = new CombinedData();
        combinedData5.setData(data5);
        chart_training_readiness_ratio.setData(combinedData5);
        chart_training_readiness_ratio.getData().setHighlightEnabled(false);
        chart_training_readiness_ratio.notifyDataSetChanged();
        chart_training_readiness_ratio.invalidate();


        return true;
    }


    // loads the data in the background while a progress dialog is shown
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Loading dialog owned by this task. It is dismissed and cleared once the result is
         * handled, or cleared without dismissing if the activity is finishing.
         */
        ProgressDialog progressDialog = null;

        /**
         * Plain helper called from doInBackground, so processData runs on the AsyncTask worker
         * thread.
         */
        protected Boolean computeInBackground(Void... params) {
            return processData();
        }

        /**
         * Runs on the main thread. A false result shows a non-cancelable alert and leaves the
         * charts as they were; true redraws them through refreshUi. The progress dialog is
         * dismissed in both cases.
         */
        protected void showResult(Boolean result) {
            if (!result) {
                AlertDialog.Builder adb = new AlertDialog.Builder(TrainingLoadAnalysis.this, dialogTheme);
                adb.setMessage(R.string.insights_training_load_insufficient_data);
                adb.setCancelable(false);
                adb.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
                adb.create().show();
            } else refreshUi(result);

            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = null;
        }

        // Do all of the computationally expensive steps on a background thread.
        @Override
        protected Boolean doInBackground(Void... params) {
            return computeInBackground(params);
        }

        // Once the computationally-expensive work is done, go back to the main thread and use the results
        @Override
        protected void onPostExecute(final Boolean result) {
            // When the activity is finishing, the result is dropped and no dialog or chart is
            // touched.
            if (TrainingLoadAnalysis.this.isFinishing()) {
                progressDialog = null;
                return;
            }
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // A dialog left over from an earlier run of this same task object is dismissed before
            // a new one is created.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(TrainingLoadAnalysis.this, progressTheme);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            // The dialog is shown only when the activity is not finishing, since showing one on a
            // closing activity is not allowed.
            if (!TrainingLoadAnalysis.this.isFinishing())
                progressDialog.show();
        }
    }

    /**
     * Applies the theme, loads the user, restores the three selections from preferences, wires the
     * pickers and the info link, and starts the first load either directly or from the intro
     * dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insights_training_load_analysis);

        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // A stored value of 2 selects night mode; any other value, or a missing one, selects the
        // light theme.
        nightMode = prefs.getInt("USE_NIGHT_MODE", 0) == 2;

        if (nightMode) {
            dialogTheme = R.style.AlertDialogDark;
            progressTheme = R.style.CustomAlertDialogNight;
            // Night mode recolors the layout and swaps button and block backgrounds to their
            // inverted drawables.
            int color1 = ThemeHelper.getLightColorAlt(this);
            ThemeHelper.getDarkColorAlt(this);
            RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.activity_training_load_analysis);
            layout1.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));
            ThemeHelper.setTextColorRecursive(layout1, color1, ContextCompat.getColor(this, R.color.color_dark_gray));

            Button buttonTrainingLoadMetric = (Button) findViewById(R.id.buttonTrainingLoadMetric);
            buttonTrainingLoadMetric.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
            Button buttonTrainingLoadSport = (Button) findViewById(R.id.buttonTrainingLoadSport);
            buttonTrainingLoadSport.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
            Button buttonTrainingLoadTimeframe = (Button) findViewById(R.id.buttonTrainingLoadTimeframe);
            buttonTrainingLoadTimeframe.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));

            LinearLayout layout2 = findViewById(R.id.layout_training_load1);
            layout2.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            LinearLayout layout3 = findViewById(R.id.layout_training_load2);
            layout3.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            LinearLayout layout4 = findViewById(R.id.layout_training_load3);
            layout4.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            LinearLayout layout5 = findViewById(R.id.layout_training_load4);
            layout5.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

        } else {
            dialogTheme = R.style.AlertDialogLight;
            progressTheme = R.style.CustomAlertDialogLight;
        }

        setTitle(R.string.insights_training_load_intro_title);

        UserDao dao = new UserDao(this);
        dao.open();

        // The first stored user supplies the date-format setting. The list must not be empty, or
        // get(0) throws.
        athlete = dao.getAllUsers().get(0);
        dao.close();

        CombinedChart chart_training_load_all = (CombinedChart) findViewById(R.id.chartTrainingsAll);
        CombinedChart chart_training_load_acute = (CombinedChart) findViewById(R.id.chartTrainingsAcute);
        CombinedChart chart_training_load_chronic = (CombinedChart) findViewById(R.id.chartTrainingsChronic);
        CombinedChart chart_training_load_ratio = (CombinedChart) findViewById(R.id.chartTrainingsDiff);
        CombinedChart chart_training_readiness_ratio = (CombinedChart) findViewById(R.id.chartTrainingsReadiness);
        chart_training_load_all.setNoDataText("");
        chart_training_load_acute.setNoDataText("");
        chart_training_load_chronic.setNoDataText("");
        chart_training_load_ratio.setNoDataText("");
        chart_training_readiness_ratio.setNoDataText("");
        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Slot 0 holds the "All" entry, followed by every sport of the resource list in sorted order.
        String[] sports = TrainingStatistics.sortedCopy(getResources().getStringArray(R.array.background_string_array_sports));
        // Slot 0 holds the localized "All" entry, followed by the sorted sports. For example,
        // three sports give an array of four names.
        sportNames = new String[sports.length + 1];
        sportNames[0] = getString(R.string.global_all);
        for (int i = 1; i <= sports.length; i++)
            sportNames[i] = sports[i - 1];

        final Button buttonTrainingLoad_metric = (Button) findViewById(R.id.buttonTrainingLoadMetric);
        final Button buttonTrainingLoad_sport = (Button) findViewById(R.id.buttonTrainingLoadSport);
        final Button buttonTrainingLoad_timeframe = (Button) findViewById(R.id.buttonTrainingLoadTimeframe);

        // A stored metric index beyond the array falls back to 1. A stored 0 leaves metricIndex at
        // -1 and the button text unchanged.
        if (prefs.getInt("TRAININGLOAD_SELECTED_INDEX_METRIC", defaultIndex) > 0) {
            metricIndex = prefs.getInt("TRAININGLOAD_SELECTED_INDEX_METRIC", defaultIndex);
            String[] metrics = getResources().getStringArray(R.array.trainingload_string_array_metric);
            if (metrics.length < metricIndex) metricIndex = 1;
            buttonTrainingLoad_metric.setText(metrics[metricIndex - 1]);
        }

        // A stored timeframe of 0 falls back to index 2, or to 1 if the array has fewer than two
        // entries. In either case timeframeIndex ends up positive.
        if (prefs.getInt("TRAININGLOAD_SELECTED_INDEX_TIMEFRAME", defaultIndex) > 0) {
            timeframeIndex = prefs.getInt("TRAININGLOAD_SELECTED_INDEX_TIMEFRAME", defaultIndex);
            String[] timeframes = getResources().getStringArray(R.array.trainingload_string_array_timeframe);
            if (timeframes.length < timeframeIndex) timeframeIndex = 1;
            buttonTrainingLoad_timeframe.setText(timeframes[timeframeIndex - 1]);
        } else {
            timeframeIndex = 2;
            String[] timeframes = getResources().getStringArray(R.array.trainingload_string_array_timeframe);
            if (timeframes.length < timeframeIndex) timeframeIndex = 1;
            buttonTrainingLoad_timeframe.setText(timeframes[timeframeIndex - 1]);
        }

        // A stored sport index beyond the list falls back to 1, the "All" slot. selectedSport
        // keeps the displayed name, and processData converts it when it runs.
        if (prefs.getInt("TRAININGLOAD_SELECTED_INDEX_SPORT", defaultIndex) > 0) {
            sportIndex = prefs.getInt("TRAININGLOAD_SELECTED_INDEX_SPORT", defaultIndex);
            if (sportNames.length < sportIndex) sportIndex = 1;
            selectedSport = TrainingFormatter.canonicalActivityName(sportNames[sportIndex - 1]);
            buttonTrainingLoad_sport.setText(sportNames[sportIndex - 1]);
            selectedSport = sportNames[sportIndex - 1];
        } else {
            sportIndex = 1;
            buttonTrainingLoad_sport.setText(sportNames[sportIndex - 1]);
            selectedSport = sportNames[sportIndex - 1];
        }

        buttonTrainingLoad_metric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrainingLoadAnalysis.this, dialogTheme);
                builder.setTitle(R.string.insights_training_load_select_metric)
                        .setItems(R.array.trainingload_string_array_metric, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] picker = getResources().getStringArray(R.array.trainingload_string_array_metric);
                                // The dialog position is 0-based, while stored indices are
                                // 1-based.
                                metricIndex = which + 1;
                                buttonTrainingLoad_metric.setText(picker[which]);
                                editor.putInt("TRAININGLOAD_SELECTED_INDEX_METRIC", metricIndex);
                                // commit writes the preference synchronously before the reload
                                // starts.
                                editor.commit();
                                if (metricIndex > 0 && timeframeIndex > 0) new LoadTask().execute();

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        buttonTrainingLoad_timeframe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrainingLoadAnalysis.this, dialogTheme);
                builder.setTitle(R.string.insights_training_load_durata)
                        .setItems(R.array.trainingload_string_array_timeframe, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] timeframe_picker = getResources().getStringArray(R.array.trainingload_string_array_timeframe);
                                timeframeIndex = which + 1;
                                buttonTrainingLoad_timeframe.setText(timeframe_picker[which]);
                                editor.putInt("TRAININGLOAD_SELECTED_INDEX_TIMEFRAME", timeframeIndex);
                                editor.commit();
                                // Each picker change starts a new LoadTask at once; nothing
                                // cancels a task that is already running.
                                if (metricIndex > 0 && timeframeIndex > 0) new LoadTask().execute();

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });

        buttonTrainingLoad_sport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrainingLoadAnalysis.this, dialogTheme);
                builder.setTitle("Sport")
                        .setItems(sportNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (TrainingFormatter.debugLogging) Log.i(logTag, "Which " + which);
                                // The sport picker lists sportNames directly, so position 0 stores
                                // index 1, meaning "All".
                                sportIndex = which + 1;
                                buttonTrainingLoad_sport.setText(sportNames[which]);
                                selectedSport = sportNames[which];
                                editor.putInt("TRAININGLOAD_SELECTED_INDEX_SPORT", sportIndex);
                                editor.commit();
                                if (metricIndex > 0 && timeframeIndex > 0) new LoadTask().execute();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        // Opens an external web page about load analysis in whatever app handles ACTION_VIEW.
        final Button link = (Button) findViewById(R.id.buttonTrainingLoadBlog);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.app-blog.example/blog/load-analysis-update-acute-to-chronic-ratio-injury-risk"));
                startActivity(intent);
            }
        });

        // A stored value of 2 means "don't show" was chosen earlier, so the intro is skipped and
        // loading starts right away.
        if (prefs.getInt("INTRO_MESSAGES_INSIGHTS_TRAINING_LOAD_ANALYSIS", 0) == 2) {
            if (metricIndex > 0 && timeframeIndex > 0) new LoadTask().execute();
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this, dialogTheme);
            adb.setMessage(R.string.insights_training_load_intro);
            adb.setTitle(R.string.insights_training_load_intro_title);
            adb.setCancelable(false);
            adb.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (metricIndex > 0 && timeframeIndex > 0)
                                new LoadTask().execute();
                        }
                    }
            );
            adb.setNeutralButton(
                    getString(R.string.global_dont_show),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the "don't show" choice before loading, so later visits skip
                            // the intro.
                            editor.putInt("INTRO_MESSAGES_INSIGHTS_TRAINING_LOAD_ANALYSIS", 2);
                            editor.commit();
                            dialog.cancel();
                            if (metricIndex > 0 && timeframeIndex > 0)
                                new LoadTask().execute();
                        }
                    }
            );
            adb.create().show();

        }

    }


    /**
     * Value label formatter for the chronic line. It prints one decimal, with grouping, only on
     * every 15th x position and only for values that are not near zero.
     */
    public class EntryLabelFormatter implements IValueFormatter {

        private DecimalFormat decimalFormat;

        public EntryLabelFormatter() {
            decimalFormat = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // For example, a value of 12.34 at x = 45 prints "12.3", the same value at x = 44
            // prints nothing, and a value below 0.000001 prints nothing at any position.
            if (value < (0.000001) || (int) entry.getX() % 15 != 0) return "";
            else
                return decimalFormat.format(value);
        }

    }

}
