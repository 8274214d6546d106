/*
 * Shows a training summary screen for one chosen metric, sport and timeframe. It has a panel for
 * the current period, a panel for the average of recent periods, a percentage change with a status
 * icon, and a bar chart of the whole series. onCreate restores the three selections from display
 * preferences and wires three picker buttons. Once all three selection indexes are positive, a
 * SummariesLoadTask runs processData off the UI thread to fill the dates and values fields, and
 * its onPostExecute calls refreshUi on the UI thread to draw panels and chart from those fields,
 * the weekly flag and metricName.
 */
package com.telmetra.hrv4training.insights;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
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
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class Summaries extends AppCompatActivity {

    /**
     * Tag for the Log.i calls, which run only while TrainingFormatter.debugLogging is set.
     */
    private static String logTag = "S";
    private SharedPreferences displayPrefs;
    SharedPreferences.Editor prefsEditor;
    private UserProfile userSettings;
    /**
     * Style resources picked in onCreate from the night mode setting; every alert and progress
     * dialog of this activity is built with them, so they must be set before any dialog is shown.
     */
    private int dialogStyle;
    private int progressStyle;

    /**
     * True for weekly periods and false only when timeframe index 2 is chosen; it sets detailDays
     * in processData and the averaging window and panel titles in refreshUi.
     */
    boolean weekly;
    /**
     * Sport picker entries built in onCreate: slot 0 is the localized "All" entry, the rest are
     * the sorted sports.
     */
    String[] sportNames;
    private boolean hasData;
    /**
     * Fallback for preference reads, so a missing key reads as 0 and fails the "> 0" checks in
     * onCreate.
     */
    private int defaultIndex = 0;
    /**
     * The three selections are stored as 1-based positions into their lists, with -1 meaning
     * nothing chosen yet. A load task starts only when all three are positive.
     */
    int metricIndex = -1;
    int timeframeIndex = -1;
    int sportIndex = -1;
    /**
     * Display name of the chosen sport; processData turns it into a canonical name before querying
     * the series.
     */
    String selectedSport = "";
    /**
     * Display name of the chosen metric, taken from the metric string array. It stays null until a
     * metric is restored or picked, which the load gate ensures happens before refreshUi reads it.
     */
    String metricName;
    /**
     * Parallel series filled by processData, one date and one value per period. refreshUi treats
     * the last value as the current period and reads dates.get(i) for every i below values.size(),
     * so dates must be at least as long as values.
     */
    ArrayList<Date> dates = new ArrayList<Date>();
    ArrayList<Double> values = new ArrayList<Double>();
    /**
     * True when the stored USE_NIGHT_MODE preference equals 2; it switches dialog styles,
     * backgrounds and chart colours.
     */
    boolean nightMode;


    /**
     * Applies the fixed look of the summary bar chart: no y axes, no grid, no legend, bottom x
     * axis labelled from labels, horizontal-only zoom and drag. refreshUi calls it after setData,
     * because the visible x range and the scroll to the newest bar depend on the loaded data.
     */
    private void configureChart(final CombinedChart chart, final ArrayList<String> labels) {
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        // Both y axes are disabled, so only the bars and their value labels carry numbers.
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setEnabled(false);
        XAxis xl = chart.getXAxis();
        xl.setDrawGridLines(false);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 keeps axis steps on whole indexes, so each tick maps to exactly one
        // entry of labels.
        xl.setGranularity(1f);

        if (this.nightMode) xl.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
        xl.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                // The float position is cast to an index. Positions at or beyond labels.size() get
                // an empty label, which also covers the blank padding slot added by refreshUi.
                if (((int) v) >= labels.size()) return "";
                return labels.get((int) v);
            }
        });
        chart.getLegend().setEnabled(false);
        chart.setDrawGridBackground(false);
        Description mDesc = new Description();
        mDesc.setText("");
        chart.setDescription(mDesc);
        chart.setDragEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(true);
        chart.setPinchZoom(true);
        chart.setDragEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(true);
        chart.setPinchZoom(true);
        chart.setVisibleXRangeMaximum(5); // allow 5 values to be displayed at once on the x-axis, not more
        // Scrolling past the last index pins the view to the right end. With at most five visible
        // slots, the newest periods and the padding slot are shown first.
        chart.moveViewToX(labels.size() + 1);
        chart.setNoDataText("-");

    }

    /**
     * Fills both summary panels, the change label and icon, and the bar chart from the dates,
     * values, weekly and metricName fields set by processData and the pickers. It runs on the UI
     * thread from showResult and always returns true.
     */
    private boolean refreshUi(boolean success) {

        if (TrainingFormatter.debugLogging) Log.i(logTag, "Refresh UI");

        String string_metric = this.metricName;

        // update this period label
        if (TrainingFormatter.debugLogging)
            Log.i(logTag, "string_metric " + this.metricName + " lactate " + getString(R.string.global_lactate_threshold));

        TextView textViewFirstLeftPanelUnit = (TextView) findViewById(R.id.labelFirstSportLeftPanelUnit);
        TextView textViewFirstRightPanelUnit = (TextView) findViewById(R.id.labelFirstSportRightPanelUnit);
        TextView textViewFirstLeftPanelMain = (TextView) findViewById(R.id.labelFirstSportLeftPanelMain);
        TextView textViewFirstRightPanelMain = (TextView) findViewById(R.id.labelFirstSportRightPanelMain);
        TextView textViewFirstLeftPanelTitle = (TextView) findViewById(R.id.labelFirstSportLeftPanelTitle);
        TextView textViewFirstRightPanelTitle = (TextView) findViewById(R.id.labelFirstSportRightPanelTitle);

        // Unit and main labels are reset to "-" first, so an empty series, or a metric branch that
        // sets no unit, shows dashes instead of text left over from an earlier selection.
        textViewFirstLeftPanelUnit.setText("-");
        textViewFirstRightPanelUnit.setText("-");

        textViewFirstLeftPanelMain.setText("-");
        textViewFirstRightPanelMain.setText("-");

        TextView labelChangeTitle = (TextView) findViewById(R.id.labelChangeTitle);
        TextView labelChangeValue = (TextView) findViewById(R.id.labelChangeValue);
        Button buttonSummariesChange = (Button) findViewById(R.id.buttonChange);

        // Weekly mode titles the panels "this week" against "last 4 weeks"; monthly mode uses
        // "this month" against "last 3 months", matching the window sizes chosen below.
        if (weekly) {
            textViewFirstLeftPanelTitle.setText(getString(R.string.training_summaries_this_week));
            textViewFirstRightPanelTitle.setText(getString(R.string.training_summaries_last_4_weeks));
            labelChangeTitle.setText(getString(R.string.training_summaries_text_change_weekly));
        } else {
            textViewFirstLeftPanelTitle.setText(getString(R.string.training_summaries_this_month));
            textViewFirstRightPanelTitle.setText(getString(R.string.training_summaries_last_3_months));
            labelChangeTitle.setText(getString(R.string.training_summaries_text_change_month));
        }

        // Panels are filled only when there is at least one value and a metric name. The chart
        // below is built in every case; with no values it holds only the padding bar.
        if (values.size() > 0) if (string_metric.length() > 0) {

            // The newest entry of the series is the current period shown on the left panel.
            double model = values.get(values.size() - 1);

            // format values
            // this value
            String unit;
            String main;

            // The branch is picked by comparing metricName case-insensitively, partly with fixed
            // English names and partly with localized strings. Any value below 0.01 shows "-". The
            // "##.#" pattern keeps at most one decimal, so 12.34 becomes "12.3" and 40.0 becomes
            // "40".
            if (string_metric.equalsIgnoreCase("TSS")) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(model);
                if (model < 0.01) main = "-";
                unit = getString(R.string.global_total_tss);
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase("rMSSD")) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(model);
                if (model < 0.01) main = "-";
                unit = "ms";
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase("Recovery Points")) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(model);
                if (model < 0.01) main = "-";
                unit = "";
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_distance))) {
                // Distance text comes from TrainingFormatter using the user's unit flag, where
                // getMetric() == 1 selects kilometres and anything else selects miles.
                main = TrainingFormatter.formatDistanceValue(model, (userSettings.getMetric() == 1));
                if (model < 0.01) main = "-";
                if (userSettings.getMetric() != 1)
                    textViewFirstLeftPanelUnit.setText(getString(R.string.tags_miles));
                else {
                    unit = getString(R.string.tags_km);
                    textViewFirstLeftPanelUnit.setText(unit);
                }
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_elevation))) {
                DecimalFormat df = new DecimalFormat("##.#");
                // Elevation passes through TrainingFormatter.toFeet with the unit flag; the label
                // reads meters when getMetric() == 1 and feet otherwise.
                main = df.format(TrainingFormatter.toFeet(model, (userSettings.getMetric() == 1)));
                if (model < 0.01) main = "-";
                if (userSettings.getMetric() != 1)
                    textViewFirstLeftPanelUnit.setText(getString(R.string.global_feet));
                else textViewFirstLeftPanelUnit.setText(getString(R.string.global_meters));
            } else if (string_metric.equalsIgnoreCase("RPE")) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(model);
                if (model < 0.01) main = "-";
                unit = getString(R.string.global_average_rpe);
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase("Relative Effort")) {
                // Relative Effort sets no unit, so its left unit label keeps the "-" written
                // above.
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(model);
                if (model < 0.01) main = "-";
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_intensity))) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(model);
                if (model < 0.01) main = "-";
                unit = getString(R.string.global_total_intensity);
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_duration_rpe))) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(model);
                if (model < 0.01) main = "-";
                unit = getString(R.string.global_average_duration_rpe);
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_duration))) {
                // Duration is cast to int before formatting, so fractions are dropped.
                main = TrainingFormatter.formatDuration((int) model);
                if (model < 0.01) main = "-";
                unit = getString(R.string.global_total_duration);
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_cadence))) {
                // Cadence, heart rate, VO2max and power are truncated to whole numbers by the int
                // cast, so 72.9 displays as "72".
                main = "" + (int) model;
                if (model < 0.01) main = "-";
                unit = getString(R.string.global_avg_cadence);
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_hr))) {
                main = "" + (int) model;
                if (model < 0.01) main = "-";
                unit = "bpm";
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase("VO2max")) {
                main = "" + (int) model;
                if (model < 0.01) main = "-";
                unit = "ml/kg/min";
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase("Power")) {
                main = "" + (int) model;
                if (model < 0.01) main = "-";
                unit = getString(R.string.global_total_power);
                textViewFirstLeftPanelUnit.setText(unit);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_lactate_threshold))) {
                // The lactate threshold value is multiplied by 60 before formatTimePer10, the same
                // scaling the chart's LactateFormatter applies.
                main = TrainingFormatter.formatTimePer10(model * 60, (userSettings.getMetric() == 1));
                if (model < 0.01) main = "-";
                if (userSettings.getMetric() == 1)
                    unit = getString(R.string.global_lactate_threshold_unit_metric);
                else unit = getString(R.string.global_lactate_threshold_unit_imperial);

                textViewFirstLeftPanelUnit.setText(unit);
            } else main = "";

            textViewFirstLeftPanelMain.setText(main);

            // previous value
            int weekNumbers = 3;
            if (weekly) weekNumbers = 4;

            int valuesToAverage = weekNumbers;

            // A short series shrinks the window; with 2 values in weekly mode only those 2 are
            // read, so the index below never goes negative.
            if (values.size() < weekNumbers) valuesToAverage = values.size();

            // Entries at or below 0.0001 are skipped in both the sum and the count, so empty
            // periods do not pull the average down. Example, weekly with the newest four values
            // 30, 20, 0, 10: the count is 3, the sum is 60 and the average is 20.
            double ignore_zeros = 0;
            double previous_period_training = 0;
            // i = 0 reads the newest entry, so the window includes the current period shown on the
            // left panel.
            for (int i = 0; i < valuesToAverage; i++) {
                double value_i = values.get(values.size() - 1 - i);
                if (value_i > 0.0001) {
                    ignore_zeros = ignore_zeros + 1;
                    previous_period_training = previous_period_training + value_i;
                }
            }

            // The right panel repeats the left panel's metric branches, but formats the window
            // average instead of the newest value. Unit strings are only collected here and
            // written once after the chain.
            if (string_metric.equalsIgnoreCase("TSS")) {
                unit = getString(R.string.global_total_tss);
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
            } else if (string_metric.equalsIgnoreCase("rMSSD")) {
                unit = "ms";
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
            } else if (string_metric.equalsIgnoreCase("Recovery Points")) {
                unit = "";
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_distance))) {
                // Distance and elevation units are chosen by the same getMetric() == 1 test as the
                // left panel.
                main = TrainingFormatter.formatDistanceValue(previous_period_training / ignore_zeros, (userSettings.getMetric() == 1));
                if (previous_period_training < 0.01) main = "-";
                if (userSettings.getMetric() == 1) unit = getString(R.string.tags_km);
                else unit = getString(R.string.tags_miles);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_elevation))) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(TrainingFormatter.toFeet(previous_period_training / ignore_zeros, (userSettings.getMetric() == 1)));
                if (previous_period_training < 0.01) main = "-";
                if (userSettings.getMetric() == 1) unit = getString(R.string.global_meters);
                else unit = getString(R.string.global_feet);
            } else if (string_metric.equalsIgnoreCase("RPE")) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                unit = getString(R.string.global_average_rpe);
            } else if (string_metric.equalsIgnoreCase("Relative Effort")) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                // A null unit marks a metric whose right unit label must not be overwritten.
                unit = null;
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_intensity))) {
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                unit = getString(R.string.global_total_intensity);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_duration_rpe))) {
                if (TrainingFormatter.debugLogging)
                    Log.i(logTag, "global_duration_rpe " + previous_period_training);
                DecimalFormat df = new DecimalFormat("##.#");
                main = df.format(previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                unit = getString(R.string.global_average_duration_rpe);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_duration))) {
                main = TrainingFormatter.formatDuration((int) (previous_period_training / ignore_zeros));
                if (previous_period_training < 0.01) main = "-";
                unit = getString(R.string.global_total_duration);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_cadence))) {
                main = "" + (int) (previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                unit = getString(R.string.global_avg_cadence);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_hr))) {
                main = "" + (int) (previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                unit = "bpm";
            } else if (string_metric.equalsIgnoreCase("VO2max")) {
                main = "" + (int) (previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                unit = "ml/kg/min";
            } else if (string_metric.equalsIgnoreCase("Power")) {
                main = "" + (int) (previous_period_training / ignore_zeros);
                if (previous_period_training < 0.01) main = "-";
                unit = getString(R.string.global_total_power);
            } else if (string_metric.equalsIgnoreCase(getString(R.string.global_lactate_threshold))) {
                // The lactate average gets the same multiply-by-60 scaling as the current value.
                main = TrainingFormatter.formatTimePer10(previous_period_training / ignore_zeros * 60, (userSettings.getMetric() == 1));
                if (previous_period_training < 0.01) main = "-";
                if (userSettings.getMetric() == 1)
                    unit = getString(R.string.global_lactate_threshold_unit_metric);
                else unit = getString(R.string.global_lactate_threshold_unit_imperial);
            } else {
                main = "";
                unit = null;
            }
            // a null unit leaves the unit label as it is
            if (unit != null) textViewFirstRightPanelUnit.setText(unit);
            textViewFirstRightPanelMain.setText(main);


            // When every entry in the window is zero, both sum and count are 0 and 0.0/0.0 gives
            // NaN. NaN > 0.1 is false, so that case falls to the "-" branch.
            double previous_period_average = previous_period_training / ignore_zeros;
            if (previous_period_average > 0.1) {
                // A change is shown only when both the average and the current value exceed 0.1;
                // otherwise the label is "-" with the empty icon.
                if (model > 0.1) {
                    // change
                    double stdev_previous_period_training = TrainingStatistics.stdDev(values);
                    double change_training_data = (model - previous_period_average);
                    // Relative change against the average: a current value of 30 against an
                    // average of 20 gives 10 / 20 = 0.5, shown as "+50%".
                    double change_training = change_training_data / previous_period_average;
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "this_period_training " + model);
                    if (TrainingFormatter.debugLogging)
                        Log.i(logTag, "previous_period_training " + previous_period_average);
                    if (TrainingFormatter.debugLogging)
                        Log.i(logTag, "(this_period_training-previous_period_training)/this_period_training " + change_training_data / model);

                    String change = "";
                    // For a rise, the icon depends on the absolute difference. With a difference
                    // of 10: a deviation of 12 gives blueup (10 is not below 6); a deviation of 30
                    // gives grayup (10 < 15 but not < 7.5); a deviation of 50 first gives grayup,
                    // then grayequal because 10 < 12.5.
                    if (change_training > 0) {
                        if (change_training_data < (stdev_previous_period_training / 2d)) {
                            buttonSummariesChange.setBackgroundResource(R.drawable.grayup);
                        } else buttonSummariesChange.setBackgroundResource(R.drawable.blueup);
                        change = "+";
                        if (change_training_data < (stdev_previous_period_training / 4d))
                            buttonSummariesChange.setBackgroundResource(R.drawable.grayequal);
                    } else {
                        // For a fall, or no change, the difference is flipped positive so the same
                        // half and quarter deviation thresholds apply, leading to bluedown,
                        // graydown or grayequal.
                        change_training_data = (previous_period_average - model);
                        if (change_training_data < (stdev_previous_period_training / 2d))
                            buttonSummariesChange.setBackgroundResource(R.drawable.graydown);
                        else buttonSummariesChange.setBackgroundResource(R.drawable.bluedown);
                        if (change_training_data < (stdev_previous_period_training / 4d))
                            buttonSummariesChange.setBackgroundResource(R.drawable.grayequal);
                    }

                    DecimalFormat df = new DecimalFormat("##.#");
                    // Only rises get an explicit "+"; a fall already carries its minus sign from
                    // the format, so a current value of 15 against an average of 20 reads "-25%".
                    change = change + df.format(change_training * 100d) + "%";
                    labelChangeValue.setText(change);

                } else {
                    labelChangeValue.setText("-");
                    buttonSummariesChange.setBackgroundResource(R.drawable.tick_empty);
                }

            } else {
                labelChangeValue.setText("-");
                buttonSummariesChange.setBackgroundResource(R.drawable.tick_empty);
            }

        }

        DateFormat df = new DateFormat();

        CombinedChart combinedChart = (CombinedChart) findViewById(R.id.chartSummaries);
        ArrayList<BarEntry> tim_barEntries_bar = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<String>();

        // One bar per entry at x = i, labelled with its period date as day/month when getMetric()
        // == 1 and month/day otherwise.
        for (int i = 0; i < values.size(); i++) {
            tim_barEntries_bar.add(new BarEntry((float) i, values.get(i).floatValue()));
            Date date = dates.get(i);

            if (userSettings.getMetric() == 1)
                labels.add(df.format("dd/MM", date) + "");
            else labels.add(df.format("MM/dd", date) + "");

        }

        // An extra zero bar and blank label add an empty slot after the newest period; the value
        // formatters print nothing for zero, so the slot stays unlabelled.
        tim_barEntries_bar.add(new BarEntry((float) values.size(), 0));
        labels.add("");

        BarDataSet tim_barDataSet_bar = new BarDataSet(tim_barEntries_bar, "");
        int colorIndex1 = R.color.color_dark_blue;
        if (this.nightMode) colorIndex1 = R.color.color_light_blue;
        tim_barDataSet_bar.setColor(ContextCompat.getColor(this, colorIndex1));
        if (this.nightMode) tim_barDataSet_bar.setValueTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));

        // The metric name is turned into a canonical name before the formatter lookup, and the
        // lookup compares against those canonical English names. A metric matching none of them
        // keeps the chart library's default value formatting.
        String string_metric_local = TrainingFormatter.canonicalLoadMetric(string_metric);

        IValueFormatter vd;

        if (string_metric_local.equals("Distance") ) {
            // Distance bars use the user's unit flag through DistanceFormatter.
            vd = new DistanceFormatter();
            tim_barDataSet_bar.setValueFormatter(vd);
        }
        else if (string_metric_local.equals("Duration")) {
            // Duration bars are divided by 60 and truncated by HoursFormatter.
            vd = new HoursFormatter();
            tim_barDataSet_bar.setValueFormatter(vd);
        }
        else if (string_metric_local.equals("Intensity") || string_metric_local.equals("Recovery Points") ||
                string_metric_local.equals("rMSSD") || string_metric_local.equals("TSS") || string_metric_local.equals("Relative Effort") ||
                string_metric_local.equals("RPE") || string_metric_local.equals("RPE * Duration") ) {
            // These metrics show one decimal on their bars.
            vd = new DecimalFormatter();
            tim_barDataSet_bar.setValueFormatter(vd);
        }
        else if (string_metric_local.equalsIgnoreCase("Heart rate") || string_metric_local.equals("Cadence") || string_metric_local.equals("Power")) {
            // Heart rate, cadence and power bars are rounded to whole numbers.
            vd = new IntegerFormatter();
            tim_barDataSet_bar.setValueFormatter(vd);
        }
        else if (string_metric_local.equals("Lactate threshold")) {
            // Lactate bars use the same time-per-10 formatting as the panels.
            vd = new LactateFormatter();
            tim_barDataSet_bar.setValueFormatter(vd);
        }

        BarData tim_data_bar = new BarData(tim_barDataSet_bar);
        tim_data_bar.setValueTextSize(12f);

        CombinedData data = new CombinedData();
        data.setData(tim_data_bar);
        combinedChart.setData(data);
        // configureChart must follow setData so the visible range and the scroll target are
        // computed from these bars.
        configureChart(combinedChart, labels);

        // Highlighting is switched off on the freshly set data, so taps do not mark bars.
        combinedChart.getData().setHighlightEnabled(false);
        combinedChart.notifyDataSetChanged();
        combinedChart.invalidate();

        return true;
    }

    // do all calculations necessary to show the panels
    private boolean processData() {

        if (TrainingFormatter.debugLogging) Log.i(logTag, "processData");


        // check there is data
        Date day;

        // Start point 90 days before now; the loop adds whole days of minutes to it.
        day = DateUtils.addMinutes(DateUtils.now(), -90 * 24 * 60);

        int counter = 0;
        for (int i = 0; i < 90; i++) {

            // Offsets run from 1 to 90 days, so i = 0 checks the day 89 days ago and i = 89 checks
            // now.
            Date date_i = DateUtils.addMinutes(day, (i + 1) * 24 * 60);
            DailySummary ds = BackendlessSync.getSummaryForDate(date_i, this);
            if (ds != null) {
                // Only days whose stored summary exists and has a training intensity above zero
                // count as training days.
                if (ds.getTrainingIntensity() > 0) {
                    counter = counter + 1;
                }
            }
        }

        if (TrainingFormatter.debugLogging) Log.i(logTag, "Entries " + counter);

        // Too few training days in the 90-day scan marks the selection as having no data. In that
        // case dates and values are left unchanged and showResult shows the insufficient data
        // dialog instead of refreshing.
        if (counter < TrainingFormatter.oneUnit) {
            hasData = false;
        } else {
            hasData = true;

            // Period length passed to the series query: 7 in weekly mode, 30 otherwise.
            int detailDays = 30;
            if (weekly) {
                detailDays = 7;
            }

            // The display name, including the localized "All" entry, is turned into the canonical
            // activity name expected by the series query.
            String cleanSport = TrainingFormatter.canonicalActivityName(selectedSport);

            ArrayList<ArrayList> BaselineData;

            // The returned list holds the period dates at index 0 and the matching values at index
            // 1; both lists replace the fields read later by refreshUi.
            BaselineData = TrainingStatistics.computeBaselineSeries(720, metricName, cleanSport, detailDays, false, this);

            dates = BaselineData.get(0);
            values = BaselineData.get(1);

        }

        // The result tells showResult whether to draw the screen or show the insufficient data
        // dialog.
        return hasData;
    }

    /**
     * Raw AsyncTask that runs processData on a worker thread and then shows either the summary or
     * an insufficient data dialog on the UI thread. A new instance is created for every load, so
     * each has its own progress dialog.
     */
    private class SummariesLoadTask extends AsyncTask {

        ProgressDialog progressDialog = null;

        /**
         * Runs on the worker thread; the fields that processData assigns are read later by
         * refreshUi in onPostExecute.
         */
        protected Boolean loadData(Void... values) {

            boolean result = processData();

            return result;
        }

        /**
         * Runs on the UI thread after loading. A false result shows a non-cancelable dialog whose
         * Ok button only closes it; a true result redraws panels and chart. Either way the
         * progress dialog is dismissed afterwards.
         */
        protected void showResult(Boolean result) {

            if (!result) {
                AlertDialog.Builder builderRemove = new AlertDialog.Builder(Summaries.this, dialogStyle);
                builderRemove.setMessage(R.string.insights_training_summaries_insufficient_data);
                builderRemove.setCancelable(false);
                builderRemove.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                            }
                        });
                AlertDialog alertDialog = builderRemove.create();
                alertDialog.show();

            } else {
                // update UI
                refreshUi(result);

            }

            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = null;
        }

        @Override
        protected Object doInBackground(Object[] values) {
            return loadData((Void[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            // When the activity is finishing, no dialogs or views are touched; only the progress
            // dialog reference is dropped.
            if (Summaries.this.isFinishing()) {
                progressDialog = null;
                return;
            }
            showResult((Boolean) result);

        }

        @Override
        protected void onPreExecute() {
            // Any progress dialog this task already holds is closed before a new one is made.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(Summaries.this, progressStyle);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            // The dialog is shown only while the activity is not finishing.
            if (!isFinishing()) progressDialog.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.insights_summaries);
        // Display preferences hold night mode, the three saved selections and the intro flag.
        displayPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        prefsEditor = displayPrefs.edit();
        // Only the stored value 2 turns night mode on; a missing key reads as 0.
        this.nightMode = displayPrefs.getInt("USE_NIGHT_MODE", 0) == 2;

        if (this.nightMode) {
            this.dialogStyle = R.style.AlertDialogDark;
            this.progressStyle = R.style.CustomAlertDialogNight;
            int lightBackground = ThemeHelper.getLightColorAlt(Summaries.this);
            ThemeHelper.getDarkColorAlt(Summaries.this);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_summaries);
            layout.setBackgroundColor(ContextCompat.getColor(Summaries.this, R.color.color_dark_gray));
            // In night mode all text under the root layout is recoloured, and the three picker
            // buttons and two panel blocks get inverted backgrounds.
            ThemeHelper.setTextColorRecursive(layout, lightBackground, ContextCompat.getColor(Summaries.this, R.color.color_bkg_dark));
            (findViewById(R.id.buttonSummariesdMetric)).setBackground(ContextCompat.getDrawable(Summaries.this, R.drawable.picker_field_inverted));
            (findViewById(R.id.buttonSummariesSport)).setBackground(ContextCompat.getDrawable(Summaries.this, R.drawable.picker_field_inverted));
            (findViewById(R.id.buttonSummariesTimeframe)).setBackground(ContextCompat.getDrawable(Summaries.this, R.drawable.picker_field_inverted));
            ((LinearLayout) findViewById(R.id.layout_sumaries1)).setBackground(ContextCompat.getDrawable(Summaries.this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.layout_sumaries2)).setBackground(ContextCompat.getDrawable(Summaries.this, R.drawable.block_rect_hor_inverted));
        } else {
            this.dialogStyle = R.style.AlertDialogLight;
            this.progressStyle = R.style.CustomAlertDialogLight;
        }


        setTitle(R.string.insights_training_summaries_intro_title);

        CombinedChart chart_summaries = (CombinedChart) findViewById(R.id.chartSummaries);
        // The chart shows no placeholder text until a load fills it.
        chart_summaries.setNoDataText("");


        // get user info
        UserDao local_userDao = new UserDao(Summaries.this);
        local_userDao.open();
        // The first stored user supplies the unit flag used throughout; the list must contain at
        // least one user, since get(0) on an empty list throws IndexOutOfBoundsException.
        this.userSettings = local_userDao.getAllUsers().get(0);
        local_userDao.close();

        displayPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        // One editor is shared by all picker and intro listeners; each change is written with
        // commit before the reload starts.
        final SharedPreferences.Editor editor = displayPrefs.edit();

        // Slot 0 holds the "All" entry, followed by every sport of the resource list in sorted order.
        String[] sports = TrainingStatistics.sortedCopy(getResources().getStringArray(R.array.background_string_array_sports));
        // With, for example, 5 sports in the resource array, sportNames gets 6 entries, with "All"
        // at index 0.
        sportNames = new String[sports.length + 1];
        sportNames[0] = getString(R.string.global_all);
        for (int i = 1; i <= sports.length; i++)
            sportNames[i] = sports[i - 1];

        // selector metric

        final Button buttonSummariesdMetric = (Button) findViewById(R.id.buttonSummariesdMetric);
        final Button buttonSummariesSport = (Button) findViewById(R.id.buttonSummariesSport);
        final Button buttonSummariesTimeframe = (Button) findViewById(R.id.buttonSummariesTimeframe);


        // retrieve from preferences

        if (displayPrefs.getInt("SUMMARIES_SELECTED_INDEX_METRIC", defaultIndex) > 0) {
            // The stored metric index is 1-based. An index past the end of the metric array falls
            // back to 1, so a stored 12 with 10 metrics selects the first metric.
            this.metricIndex = displayPrefs.getInt("SUMMARIES_SELECTED_INDEX_METRIC", defaultIndex);

            String[] string_array_metric = getResources().getStringArray(R.array.summaries_string_array_metric);
            if (string_array_metric.length < metricIndex) metricIndex = 1;
            buttonSummariesdMetric.setText(string_array_metric[this.metricIndex - 1]);
            metricName = string_array_metric[this.metricIndex - 1];
        }

        // A stored timeframe index is restored with the same 1-based reading and bounds fallback
        // as the metric.
        if (displayPrefs.getInt("SUMMARIES_SELECTED_INDEX_TIMEFRAME", defaultIndex) > 0) {
            this.timeframeIndex = displayPrefs.getInt("SUMMARIES_SELECTED_INDEX_TIMEFRAME", defaultIndex);

            String[] string_array_timeframe = getResources().getStringArray(R.array.summaries_string_array_timeframe);
            if (string_array_timeframe.length < timeframeIndex) timeframeIndex = 1;
            buttonSummariesTimeframe.setText(string_array_timeframe[this.timeframeIndex - 1]);

            // Timeframe index 2 is monthly; every other index is weekly.
            if (timeframeIndex == 2) weekly = false;
            else weekly = true;

        } else {
            // default is weekly
            weekly = true;
            // Without a saved timeframe, the first entry is used and weekly mode is set, so
            // timeframeIndex is positive on both paths.
            this.timeframeIndex = 1;

            String[] string_array_timeframe = getResources().getStringArray(R.array.summaries_string_array_timeframe);
            if (string_array_timeframe.length < timeframeIndex) timeframeIndex = 1;
            buttonSummariesTimeframe.setText(string_array_timeframe[this.timeframeIndex - 1]);

        }


        if (displayPrefs.getInt("SUMMARIES_SELECTED_INDEX_SPORT", defaultIndex) > 0) {

            // A saved sport index past the end of sportNames falls back to 1, the "All" entry.
            this.sportIndex = displayPrefs.getInt("SUMMARIES_SELECTED_INDEX_SPORT", defaultIndex);
            if (sportNames.length < sportIndex) sportIndex = 1;
            buttonSummariesSport.setText(sportNames[this.sportIndex - 1]);
            selectedSport = sportNames[this.sportIndex - 1];


        } else {

            // Without a saved sport, the "All" entry is selected, so sportIndex is also always
            // positive after this block.
            this.sportIndex = 1;
            buttonSummariesSport.setText(sportNames[this.sportIndex - 1]);
            selectedSport = sportNames[this.sportIndex - 1];

        }


        // Metric picker: the chosen row becomes the 1-based metricIndex and the metricName read by
        // refreshUi, is saved, and triggers a reload.
        buttonSummariesdMetric.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Summaries.this, dialogStyle);

                builder.setTitle(R.string.insights_training_summaries_select_metric)
                        .setItems(R.array.summaries_string_array_metric, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //get string
                                String[] string_array_metric = getResources().getStringArray(R.array.summaries_string_array_metric);
                                metricIndex = which + 1;
                                buttonSummariesdMetric.setText(string_array_metric[which]);
                                metricName = string_array_metric[which];

                                // record preferences
                                editor.putInt("SUMMARIES_SELECTED_INDEX_METRIC", metricIndex);
                                editor.commit();

                                // Timeframe and sport are always positive by now, so choosing a
                                // metric is what first allows a load when none was saved.
                                if (metricIndex > 0 && timeframeIndex > 0 && sportIndex > 0) {
                                    new SummariesLoadTask().execute(new Void[0]);
                                }
                            }
                        });


                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Timeframe picker: stores the 1-based index, updates the weekly flag before the reload
        // reads it, and saves the choice.
        buttonSummariesTimeframe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Summaries.this, dialogStyle);

                builder.setTitle(R.string.training_summaries_text_timeframe_select)
                        .setItems(R.array.summaries_string_array_timeframe, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //get string
                                String[] string_array_timeframe = getResources().getStringArray(R.array.summaries_string_array_timeframe);
                                // set value
                                timeframeIndex = which + 1;
                                buttonSummariesTimeframe.setText(string_array_timeframe[which]);

                                if (timeframeIndex == 2) weekly = false;
                                else weekly = true;

                                // record preferences
                                editor.putInt("SUMMARIES_SELECTED_INDEX_TIMEFRAME", timeframeIndex);
                                editor.commit();

                                if (metricIndex > 0 && timeframeIndex > 0 && sportIndex > 0) {
                                    new SummariesLoadTask().execute(new Void[0]);
                                }
                            }
                        });


                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Sport picker: lists sportNames, so row 0 is "All" and the stored index is which + 1.
        buttonSummariesSport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Summaries.this, dialogStyle);

                builder.setTitle(R.string.training_summaries_select_sport)
                        .setItems(sportNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (TrainingFormatter.debugLogging) Log.i(logTag, "Which " + which);
                                // set value
                                sportIndex = which + 1;
                                buttonSummariesSport.setText(sportNames[which]);


                                selectedSport = sportNames[which];

                                // record preferences
                                editor.putInt("SUMMARIES_SELECTED_INDEX_SPORT", sportIndex);
                                editor.commit();


                                if (metricIndex > 0 && timeframeIndex > 0 && sportIndex > 0) {
                                    new SummariesLoadTask().execute(new Void[0]);
                                }


                            }
                        });


                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The intro dialog appears until the user picks its don't-show button, which stores 2.
        // Without the dialog, the saved selections load at once when all three are set.
        if (displayPrefs.getInt("INTRO_MESSAGES_INSIGHTS_SUMMARIES", 0) == 2) {
            if (metricIndex > 0 && timeframeIndex > 0 && sportIndex > 0) {
                new SummariesLoadTask().execute(new Void[0]);
            }

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(Summaries.this, dialogStyle);

            // Chain together various setter methods to set the dialog characteristics
            builder.setMessage(R.string.insights_training_summaries_intro);
            builder.setTitle(R.string.insights_training_summaries_intro_title);
            builder.setCancelable(false);

            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        // Ok closes the intro and starts the load, and the dialog returns on the
                        // next launch.
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();


                            if (metricIndex > 0 && timeframeIndex > 0 && sportIndex > 0) {
                                new SummariesLoadTask().execute(new Void[0]);
                            }
                        }
                    });
            builder.setNeutralButton(
                    getString(R.string.global_dont_show),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Stores 2 so later launches skip the intro, then starts the load just
                            // like Ok.
                            editor.putInt("INTRO_MESSAGES_INSIGHTS_SUMMARIES", 2);
                            editor.commit();
                            dialog.cancel();

                            if (metricIndex > 0 && timeframeIndex > 0 && sportIndex > 0) {
                                new SummariesLoadTask().execute(new Void[0]);
                            }
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();


        }

    }

    /**
     * Bar label formatter that divides the value by 60 and drops the fraction.
     */
    public class HoursFormatter implements IValueFormatter {

        private DecimalFormat format;

        public HoursFormatter() {

            format = new DecimalFormat("###,###,##");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            // Zero and near-zero bars, including the padding bar, get no label.
            if (value < 0.00001) return "";
            else {
                // A value of 150 gives "2"; any value below 60 gives "0".
                return ((int) (value / 60d)) + "";
            }
        }
    }


    /**
     * Bar label formatter that scales the value by 60 and formats it per 10 units with the user's
     * unit flag, reading userSettings from the enclosing activity.
     */
    public class LactateFormatter implements IValueFormatter {

        private DecimalFormat format;

        public LactateFormatter() {
            format = new DecimalFormat("###,###,##");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            if (value < 0.00001) return "";
            else {
                return TrainingFormatter.formatTimePer10(60 * value, (userSettings.getMetric() == 1));
            }
        }
    }

    /**
     * Bar label formatter for distances, using the user's unit flag from the enclosing activity.
     */
    public class DistanceFormatter implements IValueFormatter {

        private DecimalFormat format;

        public DistanceFormatter() {
            format = new DecimalFormat("###,###,##");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            // Values below 0.00001, such as the padding bar, get no label.
            if (value < 0.00001) return "";
            else
                return TrainingFormatter.formatDistanceValue(value, (userSettings.getMetric() == 1));
        }
    }

    /**
     * Bar label formatter for whole numbers; the "###" pattern rounds rather than truncates.
     */
    public class IntegerFormatter implements IValueFormatter {

        private DecimalFormat format;

        public IntegerFormatter() {
            format = new DecimalFormat("###");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            if (value < 0.000001) return "";
            else {
                // DecimalFormat rounds half-even, so 72.6 shows "73", while the panels truncate
                // the same value to "72".
                return format.format(value);
            }
        }
    }

    /**
     * Bar label formatter with grouping in threes and exactly one decimal.
     */
    public class DecimalFormatter implements IValueFormatter {

        private DecimalFormat format;

        public DecimalFormatter() {
            format = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            if (value < 0.000001) return "";
            else { // show one decimal always
                // The pattern keeps one decimal even for whole numbers: 1234.56 shows "1,234.6"
                // and 5.0 shows "5.0".
                return format.format(value);
            }
        }
    }
}
