/*
 * Shows a chart of one chosen daily measure (rMSSD, SDNN, HF, LF, pnn50, heart rate or recovery
 * points) as bars with a smoothed trend line. It also hosts the app's navigation drawer and data
 * export. onCreate reads display preferences and the first stored user, then fills a radio group
 * with measure choices. Checking a choice starts a LoadTask, which runs loadHistory off the UI
 * thread to fill the parallel values, dates and trendValues lists, then calls renderChart on the
 * UI thread. Bars and line are drawn shifted down by axisMin, and the value formatters add it back
 * when labelling. Export goes through a storage-permission check answered in
 * onRequestPermissionsResult, and a Dropbox token from the auth flow is saved to preferences in
 * onResume.
 */
package com.telmetra.hrv4training;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.insights.InsightsMain;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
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
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Screen that loads about a year of daily summaries for the selected measure and draws them, one
 * bar per day, with a 7-day trend line over them.
 */
@SuppressWarnings("ConstantConditions")
public class Baseline extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Tag for this activity's Log calls; most of those calls only run when
     * TrainingFormatter.debugLogging is set.
     */
    private static String logTag = "B";
    Context appContext;
    private SharedPreferences displayPrefs;
    /**
     * True only when the USE_NIGHT_MODE preference equals 2. It selects the dark dialog themes and
     * the light-on-dark chart and text colours.
     */
    boolean nightMode;
    /**
     * Style resources for LoadTask's ProgressDialog and for every AlertDialog built here, chosen
     * in onCreate from nightMode.
     */
    private int progressDialogTheme;
    private int dialogTheme;
    /**
     * Editor shared by the intro-dialog opt-out and the Dropbox token storage; each write is
     * followed by commit.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * First user returned by UserDao in onCreate. When its getMetric() returns 1, chart dates are
     * labelled day/month.
     */
    private UserProfile profile;
    /**
     * Fallback for SETTINGS_HRV_VIEW. onCreate subtracts 1, so this default becomes -1, which
     * picks the branch that shows Recovery Points and heart rate.
     */
    private int defaultHrvView = 0;
    /**
     * Measure name that loadHistory extracts from each summary. The radio listener sets it;
     * loadHistory compares it ignoring case, while renderChart compares it exactly.
     */
    private String selectedFeature = "rMSSD";
    boolean dataReady = false;
    private boolean adviceHidden = false;
    /**
     * Most recently started load. LoadTask.onPostExecute compares itself against this field before
     * drawing.
     */
    private LoadTask currentTask;

    /**
     * Parallel per-day lists: index i in values, dates and trendValues refers to the same day and
     * becomes chart x position i. values holds 0.0 for a day with no summary or an unrecognised
     * measure.
     */
    ArrayList<Double> values = new ArrayList<>();
    ArrayList<Date> dates = new ArrayList<>();
    ArrayList<Double> trendValues = new ArrayList<>();

    /**
     * Lower chart bound set by renderChart. Bars and line subtract it, and the value formatters
     * add it back when labels are drawn, so labels use whatever the latest renderChart stored.
     */
    float axisMin = 0;
    float axisMax = 0;

    /**
     * Rebuilds the three lists for 361 consecutive days, reading one summary per day. It runs on
     * LoadTask's background thread and returns true on every path.
     */
    private boolean loadHistory() {
        // The lists are rebuilt on every load.
        {
            values = new ArrayList<>();
            dates = new ArrayList<>();
            trendValues = new ArrayList<>();

            // Start 360 days back
            final int periodMinutes = 360 * 24 * 60;
            Date latest = DateUtils.addMinutes(DateUtils.now(), (-1)* periodMinutes);

            for (int i = 0; i < 361; i++) {
                // Get one summary for each day

                Date currentDate = DateUtils.addMinutes(latest, (i + 1) * 24 * 60);
                // A null result means no summary for that day. The else branch below handles it by
                // keeping the trend flat.
                DailySummary daySummary = BackendlessSync.getSummaryForDate(currentDate, this);
                this.dates.add(currentDate);

                double dayValue;

                // An unknown measure name stores 0, which the trend window and the chart then
                // treat as a missing day.
                if (daySummary != null) {
                    if (selectedFeature.equalsIgnoreCase("rMSSD")) {
                        dayValue = daySummary.getRmssd();
                    }
                    else if (selectedFeature.equalsIgnoreCase("SDNN")) {
                        dayValue = daySummary.getSdnn();
                    }
                    else if (selectedFeature.equalsIgnoreCase("HF")) {
                        dayValue = daySummary.getHf();
                    }
                    else if (selectedFeature.equalsIgnoreCase("LF")) {
                        dayValue = daySummary.getLf();
                    }
                    else if (selectedFeature.equalsIgnoreCase("pnn50")) {
                        dayValue = daySummary.getPnn50();
                    }
                    else if (selectedFeature.equalsIgnoreCase("Heart rate")) {
                        dayValue = daySummary.getHeartrate();
                    }
                    else if (selectedFeature.equalsIgnoreCase("Recovery Points")) {
                        dayValue = daySummary.getRecoveryPoints();
                    }
                    else {
                        dayValue = 0;
                    }
                    // The value is added before the window is read, so the day takes part in its
                    // own average.
                    this.values.add(dayValue);

                    // Filter values with a 7-day rolling average

                        int lastNonZeroOrDefault = 7;

                        if (this.values.size() < lastNonZeroOrDefault) {
                            lastNonZeroOrDefault = this.values.size();
                        }

                        double sum = 0;
                        double numberOfNonZeroValues = 0;

                        for (int k = 0; k < lastNonZeroOrDefault; k++) {
                            if (this.values.get(this.values.size() - 1 - k) > 1e-6) {
                                sum += this.values.get(this.values.size() - 1 - k);
                                numberOfNonZeroValues++;
                            }
                        }

                        // When every value in the window is missing, the trend repeats the
                        // previous day's trend, or 0 on the first day, so trendValues stays as
                        // long as values.
                        double localValue = 0;
                        if (numberOfNonZeroValues > 0) {
                            localValue = sum / numberOfNonZeroValues;
                        } else if (this.trendValues.size() > 0) {
                            localValue = this.trendValues.get(this.trendValues.size() - 1);
                        }

                        this.trendValues.add(localValue);
                }
                else {

                    // We still need a trend value for this date (not dayValue)
                    double localValue = 0;
                    // A day without a summary repeats the previous trend value and stores 0.0 as
                    // its value, which keeps all three lists aligned.
                    if (this.trendValues.size() > 0) {
                        localValue = this.trendValues.get(this.trendValues.size() - 1);
                    }

                    this.trendValues.add(localValue);
                    this.values.add(0.0);
                }
            }
        }
        return true;
    }

    /**
     * Builds the combined bar-and-line chart from the lists loadHistory filled, then may show the
     * intro dialog. It runs on the UI thread from LoadTask.onPostExecute and returns true.
     */
    private boolean renderChart()
    {
        getResources().getDisplayMetrics();

        new DateFormat();
        CombinedChart mChart = (CombinedChart) findViewById(R.id.chartTrendsBars);
        ArrayList<BarEntry> entries = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        ArrayList<Entry> linesEntries = new ArrayList<>();

        // Example: a smallest non-zero value of 50 gives axisMin 45, and a largest value of 80
        // gives axisMax 88. A day with value 60 is then stored as bar height 15, and its label
        // shows 15 + 45 = 60.
        axisMin = (float)TrainingStatistics.minNonZero(values);
        if (axisMin > 0) {
            axisMin -= axisMin * 0.1f;
        }

        axisMax = (float)TrainingStatistics.maxValue(values);
        if (axisMax > 0) {
            axisMax += axisMax * 0.1f;
        }

        for (int i = 0; i < values.size(); i++) {
            // Zero values stay at 0 rather than going negative, so missing days draw as no bar and
            // the formatters hide their labels.
            if (values.get(i).floatValue() != 0) {
                // Non-zero values are drawn relative to the lowered minimum
                entries.add(new BarEntry(i, values.get(i).floatValue() - axisMin));
            }
            else {
                entries.add(new BarEntry(i, values.get(i).floatValue()));
            }

            // The trend line uses the same shift, and a trend of 0 (no data yet) stays at the
            // baseline.
            if (trendValues.get(i).floatValue() != 0) {
                linesEntries.add(new Entry(i, trendValues.get(i).floatValue() - axisMin));
            }
            else {
                linesEntries.add(new Entry(i, trendValues.get(i).floatValue()));
            }

            // The raw offset is in milliseconds and leaves out daylight saving. Dividing by 1000
            // and then by 60 gives minutes, so an offset of +2 hours (7,200,000 ms) moves the date
            // 120 minutes earlier before formatting.
            TimeZone tz = new java.util.GregorianCalendar().getTimeZone();
            int offsetFromUTC = tz.getRawOffset();
            Date reportDate = DateUtils.addMinutes(dates.get(i), (-1 * offsetFromUTC / 1000 / 60));

            String dateFormat = "MM/dd";
            // A metric setting of 1 gives "dd/MM"; any other value gives "MM/dd".
            if (profile.getMetric() == 1) {
                dateFormat = "dd/MM";
            }
            labels.add(DateFormat.format(dateFormat, reportDate) + "");
        }

        //add your data sets
        BarDataSet dataSetBars = new BarDataSet(entries,"");
        int barsColor;
        if (nightMode) {
            barsColor = ContextCompat.getColor(this, R.color.color_light_blue);
        }
        else {
            barsColor = ContextCompat.getColor(this, R.color.color_light_gray);

        }
        dataSetBars.setColor(barsColor);

        // The bar-label format depends on the measure: whole numbers for heart rate, five decimals
        // for HF, and one decimal otherwise. Every formatter labels odd x positions only and adds
        // axisMin back.
        IValueFormatter vf;
        if (this.selectedFeature.equals("Heart rate")) {
            vf = new IntegerFormatter();
        }
        else if (this.selectedFeature.equals("HF") || this.selectedFeature.equals("HF")) {
            vf = new PreciseFormatter();
        }
        else {
            vf = new OneDecimalFormatter();
        }

        dataSetBars.setValueFormatter(vf);

        LineDataSet setLines = new LineDataSet(linesEntries, "Line DataSet");
        int linesColor;
        if (nightMode) {
            linesColor = ContextCompat.getColor(this, R.color.color_light_gray);
        }
        else {
            linesColor = ContextCompat.getColor(this, R.color.color_dark_blue);
        }
        setLines.setColor(linesColor);
        // The line is drawn as a smooth curve with no value text and no point markers, so only the
        // bars carry numbers.
        setLines.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        setLines.setDrawValues(false);
        setLines.setLineWidth(4f);
        setLines.setDrawCircles(false);

        // Y axis
        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setDrawAxisLine(false);
        yAxisRight.setEnabled(false);

        YAxis yAxisLeft = mChart.getAxisLeft();
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setEnabled(false);

        // X Axis
        XAxis xAxis = mChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if (nightMode) {
            xAxis.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
        }

        // Maps an x position to its date label. Positions at or past the end of labels get empty
        // text.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (labels.size() > value) {
                    return labels.get((int)value);
                }
                else {
                    return "";
                }
            }
        });

        if (nightMode) {
            dataSetBars.setValueTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
        }

        BarData barData = new BarData(dataSetBars);
        barData.setValueTextSize(10f);

        LineData linesData = new LineData();
        linesData.addDataSet(setLines);

        CombinedData data = new CombinedData();
        data.setData(barData);
        data.setData(linesData);

        mChart.setData(data);
        mChart.getLegend().setEnabled(false);

        // hide grid background
        mChart.setDrawGridBackground(false);

        // hide description label
        Description desc = new Description();
        desc.setText("");
        mChart.setDescription(desc);
        mChart.setDragEnabled(true);
        mChart.setScaleYEnabled(false);
        mChart.setScaleXEnabled(true);
        mChart.setPinchZoom(true);

        // Highlighting is turned off, so taps on bars select nothing.
        CombinedData chartData = mChart.getData();
        chartData.setHighlightEnabled(false);

        // With more than 30 days, only 30 are visible at once and the view starts scrolled to the
        // right end, showing the latest days. Dragging and X zoom reach older days.
        if (this.values.size() > 30) {
            mChart.setVisibleXRangeMaximum(30);
            // Move to the last days
            mChart.moveViewToX(labels.size() + 2);
        }
        mChart.setNoDataText("");
        mChart.notifyDataSetChanged();
        mChart.invalidate();

        this.dataReady = false;

        // The intro dialog appears on every render, including after each measure change, until the
        // user taps the "don't show" button, which stores 2 under INTRO_MESSAGES_BASELINE.
        if (displayPrefs.getInt("INTRO_MESSAGES_BASELINE", 0) == 2) {
            return true;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, dialogTheme);

        String introTip = this.getString(R.string.baseline_intro);
        alertDialogBuilder.setTitle(R.string.baseline_intro_title);
        alertDialogBuilder
                .setMessage(introTip)
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setNeutralButton(this.getString(R.string.global_dont_show), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the opt-out is saved before the dialog closes.
                prefsEditor.putInt("INTRO_MESSAGES_BASELINE", 2);
                prefsEditor.commit();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        return true;
    }

    /**
     * Each page entry starts its target activity and finishes this one, so only one top-level page
     * stays in the back stack; choosing Baseline restarts this activity. Settings opens on top
     * without finishing, and export shows a chooser. Those two return early after closing the
     * drawer, and every other entry reaches the shared drawer close at the end.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent goToActivity;
        // A new exporter is created for every selection, but only the export callbacks use it;
        // they capture it as a final local.
        final DataExporter de = new DataExporter(this);

        if (id == R.id.nav_history) {
            goToActivity = new Intent(this, History.class);

            startActivity(goToActivity);
            finish();
        }
        else if (id == R.id.nav_baseline) {
            goToActivity = new Intent(this, Baseline.class);
            startActivity(goToActivity);
            finish();

        }else if (id == R.id.nav_population) {
            goToActivity = new Intent(this, PopulationComparison.class);
            startActivity(goToActivity);
            finish();

        }
        else if (id == R.id.nav_insights) {
            goToActivity = new Intent(this, InsightsMain.class);
            startActivity(goToActivity);
            finish();
        }
        else if (id == R.id.nav_resources) {
            goToActivity = new Intent(this, Resources.class);
            startActivity(goToActivity);
            finish();
        }
        else if (id == R.id.nav_coach) {
            goToActivity = new Intent(this, CoachInfoPage.class);
            startActivity(goToActivity);
            finish();
        }
        else if (id == R.id.nav_export) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.export_choose_how)
                .setItems(R.array.export_modalities, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Chooser item 0 exports by email and item 1 by Dropbox, following the
                        // order of R.array.export_modalities.
                        if (which == 0) {
                            // Below API 23, storage permission is granted at install, so no
                            // runtime check is needed. On newer versions a missing permission is
                            // requested with code levelOne, and the email export continues in
                            // onRequestPermissionsResult.
                            if (Build.VERSION.SDK_INT < 23) {
                                de.sendEmail();
                                return;
                            }

                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                if (TrainingFormatter.debugLogging) {
                                    Log.i(logTag, "Permission is granted");
                                }
                                de.sendEmail();
                            }
                            else {
                                Baseline activity = Baseline.this;

                                ActivityCompat.requestPermissions(activity, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, TrainingFormatter.levelOne);
                            }
                        }
                        else if (which == 1) {
                            if (Build.VERSION.SDK_INT < 23) {
                                // An empty stored token means Dropbox has not been authorised, so
                                // the OAuth flow starts and onResume saves its token. With a
                                // token, the file is uploaded straight away. The upload is not
                                // started after authorisation; choosing export again uses the
                                // stored token.
                                String dropboxAccessToken = displayPrefs.getString("DROPBOX_ACCESS_TOKEN", "");
                                if (dropboxAccessToken.length() == 0) {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(logTag, "No access token stored, call APIs");
                                    }

                                    com.dropbox.core.android.Auth.startOAuth2Authentication(Baseline.this, Home.dropboxAppKey);
                                }
                                else {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(logTag, "We have access token, upload file");
                                    }

                                    de.uploadToDropbox();
                                }
                                return;
                            }
                            else {
                                // On API 23 and above, the same token logic runs only once storage
                                // permission is granted; otherwise permission is requested with
                                // code levelTwo.
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(logTag, "Permission is granted");
                                    }

                                    String dropboxAccessToken = displayPrefs.getString("DROPBOX_ACCESS_TOKEN", "");
                                    if (dropboxAccessToken.length() == 0) {
                                        if (TrainingFormatter.debugLogging) {
                                            Log.i(logTag, "No access token stored, call APIs");
                                        }

                                        com.dropbox.core.android.Auth.startOAuth2Authentication(Baseline.this, Home.dropboxAppKey);


                                    }
                                    else {
                                        if (TrainingFormatter.debugLogging) {
                                            Log.i(logTag, "We have access token, upload file");
                                        }

                                        de.uploadToDropbox();
                                    }
                                }
                                else {
                                    Baseline activity = Baseline.this;
                                    ActivityCompat.requestPermissions(activity, new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, TrainingFormatter.levelTwo);
                                }
                            }
                        }
                    }
                });
            builder.create().show();
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_baseline);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        else if (id == R.id.nav_settings) {
            // Settings stays on top of this activity. Returning to it resumes Baseline without
            // recreating it, and onResume reapplies the navigation styling.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_baseline);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        else if (id == R.id.nav_home) {
            goToActivity = new Intent(this, Home.class);
            startActivity(goToActivity);
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_baseline);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first closes an open drawer; otherwise it opens Home and finishes this activity instead
     * of using the default back behaviour.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_baseline);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            Intent goToActivity = new Intent(this, Home.class);
            startActivity(goToActivity);
            finish();
        }
    }

    /**
     * The steps run in order: layout and toolbar, then preferences and themes, then the first
     * user, then the radio buttons. The radio listener is registered before the buttons are added,
     * so checking the preselected button starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_baseline);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_baseline);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_baseline);
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState sets the icon for
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        this.displayPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        this.prefsEditor = this.displayPrefs.edit();
        // Only a stored value of 2 counts as night mode; the default 0 and any other value mean
        // day mode.
        this.nightMode = (this.displayPrefs.getInt("USE_NIGHT_MODE", 0) == 2);
        if (nightMode) {
            dialogTheme = R.style.AlertDialogDark;
            progressDialogTheme = R.style.CustomAlertDialogNight;
        }
        else {
            dialogTheme = R.style.AlertDialogLight;
            progressDialogTheme = R.style.CustomAlertDialogLight;
        }

        // When HOME_DISPLAY_ADVICE_MESSAGE is below 2, adviceHidden is set to true.
        if (displayPrefs.getInt("HOME_DISPLAY_ADVICE_MESSAGE", 0) < 2) {
            if (TrainingFormatter.debugLogging) {
                Log.i(logTag, "Hide advice");
            }
            this.adviceHidden = true;
        }
        else {
            this.adviceHidden = false;
        }

        CombinedChart mChart = (CombinedChart) findViewById(R.id.chartTrendsBars);
        mChart.setNoDataText("");
        setTitle(R.string.menu_baseline);

        appContext = getApplicationContext();

        // profiles.get(0) needs at least one stored user. The data source is opened and closed
        // around this single query.
        UserDao userSource = new UserDao(this);
        userSource.open();
        List < UserProfile > profiles = userSource.getAllUsers();
        profile = profiles.get(0);
        userSource.close();

        this.displayPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        displayPrefs.edit();
        this.nightMode = (this.displayPrefs.getInt("USE_NIGHT_MODE", 0) == 2);
        if (nightMode) {
            progressDialogTheme = R.style.CustomAlertDialogNight;
        }
        else {
            progressDialogTheme = R.style.CustomAlertDialogLight;
        }
        if (nightMode) {
            dialogTheme = R.style.AlertDialogDark;

        }
        else {
            dialogTheme = R.style.AlertDialogLight;
        }

        // In night mode the root layout gets the dark background, and
        // ThemeHelper.setTextColorRecursive receives the light colour and the dark background
        // colour for the views below it.
        if (nightMode) {
            int lightColor = ThemeHelper.getLightColorAlt(this);
            ThemeHelper.getDarkColorAlt(this);

            RelativeLayout l = (RelativeLayout) findViewById(R.id.activity_history);
            l.setBackgroundColor(ContextCompat.getColor(this, R.color.color_bkg_dark));

            ThemeHelper.setTextColorRecursive(l, lightColor, ContextCompat.getColor(this, R.color.color_bkg_dark));
        }

        RadioGroup displayOptions = (RadioGroup) findViewById(R.id.radioGroupFeatures);

        // Maps the checked button's text to a measure name, then starts a new LoadTask and makes
        // it current. Earlier tasks still finish, but their onPostExecute skips drawing. A text
        // not listed here leaves selectedFeature unchanged but still triggers a reload.
        displayOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                if (rb.isChecked()) {

                    if (rb.getText().equals("Recovery Points") || rb.getText().equals("Recovery Points")) {
                        selectedFeature = "Recovery Points";
                    }
                    else if (rb.getText().equals("Heart rate") || rb.getText().equals("Battito") || rb.getText().equals("HR") || rb.getText().equals("Frecuencia cardíaca")) {
                        selectedFeature = "Heart rate";
                    }
                    else if (rb.getText().equals("SDNN") || rb.getText().equals("SDNN")) {
                        selectedFeature = "SDNN";
                    }
                    else if (rb.getText().equals("HF") || rb.getText().equals("HF")) {
                        selectedFeature = "HF";
                    }
                    else if (rb.getText().equals("LF") || rb.getText().equals("LF")) {
                        selectedFeature = "LF";
                    }
                    else if (rb.getText().equals("pnn50") || rb.getText().equals("pnn50")) {
                        selectedFeature = "pnn50";
                    }
                    else if (rb.getText().equals("rMSSD") || rb.getText().equals("rMSSD")) {
                        selectedFeature = "rMSSD";
                    }
                    Baseline.LoadTask task = new Baseline.LoadTask();
                    currentTask = task;
                    task.execute();

                }
            }
        });
        // The stored view minus 1 picks the button set. A result of 2 (stored 3) gives three
        // buttons with rMSSD preselected. A result of 0 (stored 1) gives the six measures with
        // rMSSD preselected. Anything else, including the default -1, gives Recovery Points and
        // heart rate. selectedFeature is set here so the first load matches the preselected
        // button.
        int hrvFeature = displayPrefs.getInt("SETTINGS_HRV_VIEW", defaultHrvView) - 1;
        if (hrvFeature == 2) {
            selectedFeature = "rMSSD";
            RadioButton button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("Recovery Points");
            button.setTextSize(9);
            // Each button is added to the group before being checked. Its text is dark blue,
            // replaced by a light colour in night mode.
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText(R.string.global_heart_rate);
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("rMSSD");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            // Checking this button after it has joined the group makes the RadioGroup report it to
            // the listener above, which starts the first LoadTask.
            button.setChecked(true);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
        }
        else if (hrvFeature == 0) {
            selectedFeature = "rMSSD";
            RadioButton button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("HR");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("SDNN");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("rMSSD");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(true);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("pnn50");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("LF");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("HF");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }

        }
        else {
            // Default set: Recovery Points is preselected, so the first load uses it.
            selectedFeature = "Recovery Points";
            RadioButton button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText("Recovery Points");
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(true);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
            button = new RadioButton(this);
            displayOptions.addView(button);
            button.setText(R.string.global_heart_rate);
            button.setTextSize(9);
            button.setTextColor(ContextCompat.getColor(this, R.color.color_dark_blue));
            button.setChecked(false);
            if (nightMode) {
                button.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
            }
        }
        this.dataReady = true;
    }

    /**
     * Handles the request codes used by export: levelOne resumes the email export, and levelTwo
     * starts Dropbox authorisation directly. A refusal with any code shows an explanatory dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final DataExporter de = new DataExporter(this);

        // Only the first permission result is read. An empty result array, as when the request is
        // cancelled, counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(logTag, "Permission: " + permissions[0] + "was " + grantResults[0]);
            if (requestCode == TrainingFormatter.levelOne) {
                de.sendEmail();
            }
            else if (requestCode == TrainingFormatter.levelTwo) {
                com.dropbox.core.android.Auth.startOAuth2Authentication(this, Home.dropboxAppKey);
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle("Functionality limited");
            builder.setMessage("Since writing permission has not been granted, this app will not be able to export data.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            builder.show();
        }
    }

    /**
     * One instance runs per measure selection. It shows a progress dialog in onPreExecute on the
     * UI thread, runs loadHistory in the background, and draws in onPostExecute back on the UI
     * thread.
     */
    @SuppressWarnings("VariableArgumentMethod")
    private class LoadTask extends AsyncTask<Void, Void, Boolean>
    {
        ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Void... p1)
        {
            // loadHistory replaces the activity's list fields. renderChart builds new chart
            // entries from those lists only after this returns.
            loadHistory();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Nothing is drawn once the activity is finishing.
            if (Baseline.this.isFinishing()) {
                progressDialog = null;
                return;
            }
            // Only the most recently started task draws, since a newer load may be refilling the
            // lists in the background.
            if (currentTask == this) {
                renderChart();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        @Override
        protected void onPreExecute()
        {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(Baseline.this, progressDialogTheme);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            // Back closes the dialog, but the load is not cancelled, so the chart still draws when
            // the load finishes.
            progressDialog.setCancelable(true);
            // The dialog is not shown while the activity is finishing, since a window cannot be
            // shown for a closing activity.
            if (!isFinishing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Reapplies drawer styling and the item listener on every resume. It also picks up a Dropbox
     * token when the auth flow returns to this activity.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_baseline);

        ThemeHelper.styleNavigationView(navigationView, this, nightMode);


        navigationView.setNavigationItemSelectedListener(this);
        invalidateOptionsMenu();

        // Returns the token from the most recently completed Dropbox authorisation, or null or
        // empty when there is none. Only "received" or "missing" is logged, so the token itself
        // never reaches the log.
        String token = com.dropbox.core.android.Auth.getOAuth2Token();
        if (TrainingFormatter.debugLogging) {
            Log.i(logTag, "accessToken " + (token != null && token.length() > 0 ? "received" : "missing"));
        }

        if (token != null && token.length() > 0) {
            if (TrainingFormatter.debugLogging) {
                Log.i(logTag, "Store access token in preferences ");
            }
            // Stored under DROPBOX_ACCESS_TOKEN, the key the export chooser reads to decide
            // between authorising and uploading.
            this.prefsEditor.putString("DROPBOX_ACCESS_TOKEN", token);
            this.prefsEditor.commit();
        }
    }

    /**
     * Value labels for bars of most measures. It receives the shifted bar height, hides
     * zero-height bars (the missing days), labels only odd x positions so every other bar carries
     * a number, and adds axisMin back. Example: with axisMin 45, a bar at x 3 with height 20.5
     * shows "65.5", and the same bar at x 4 shows nothing.
     */
    public class OneDecimalFormatter implements IValueFormatter
    {
        private DecimalFormat decimalFormat;

        public OneDecimalFormatter()
        {
            // Prints at least one integer digit and exactly one decimal, so 65 prints as "65.0".
            this.decimalFormat = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
        {
            if (value < 1e-6) {
                return "";
            }
            else {
                if (((int)entry.getX() & 1) != 0) {
                    return this.decimalFormat.format(value + axisMin);
                }
                else {
                    return "";
                }
            }
        }
    }

    /**
     * Same labelling rules as OneDecimalFormatter, but the pattern has no fraction part, so values
     * print rounded to whole numbers: 61.6 shows as "62".
     */
    public class IntegerFormatter implements IValueFormatter
    {
        private DecimalFormat decimalFormat;

        public IntegerFormatter()
        {
            this.decimalFormat = new DecimalFormat("###,###,##");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
        {
            if (value < 1e-6) {
                return "";
            }
            else {
                if (((int)entry.getX() & 1) != 0) {
                    return this.decimalFormat.format(value + axisMin);
                }
                else {
                    return "";
                }
            }
        }
    }

    /**
     * Same labelling rules with five fixed decimals, so a restored value of 0.5 shows as
     * "0.50000".
     */
    public class PreciseFormatter implements IValueFormatter
    {
        private DecimalFormat decimalFormat;

        public PreciseFormatter()
        {
            this.decimalFormat = new DecimalFormat("###,###,##0.00000");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
        {
            if (value < 1e-6) {
                return "";
            }
            else {
                if (((int)entry.getX() & 1) != 0) {
                    return this.decimalFormat.format(value + axisMin);
                }
                else {
                    return "";
                }
            }
        }
    }

}
