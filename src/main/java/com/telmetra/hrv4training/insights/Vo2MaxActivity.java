/*
 * Shows a VO2max estimate and a chart of past values, gated on the user's profile and recent
 * workout history. onCreate applies night-mode styling and loads the first stored user. It derives
 * gender, whole-year age and BMI, and fills the profile labels. Once the intro dialog is skipped
 * or dismissed, and age and BMI are positive and gender is not negative, it starts EstimateTask.
 * The task runs loadData off the UI thread to fill the shared list fields; showResult then reads
 * them on the UI thread to pick or compute a value, show a gauge image and confidence, and call
 * refreshChart. refreshChart and Vo2MaxValueFormatter share dataValuesUsed, whose indexes are the
 * chart's x positions.
 */
package com.telmetra.hrv4training.insights;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Vo2MaxActivity extends AppCompatActivity {

    /**
     * True when the display preference USE_NIGHT_MODE is 2; it picks the dialog themes below and
     * the chart text colours.
     */
    boolean nightMode;
    /**
     * Theme passed to every AlertDialog built here; the custom theme at the next field is used
     * only for the progress dialog.
     */
    private int alertDialogTheme;
    private int customAlertDialogTheme;

    private static String TAG = "V";
    private int unusedCounter = 0;

    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Result of the last loadData; false when neither the run count nor the bike count over the
     * 42-day window reaches the threshold.
     */
    private boolean hasEstimate;
    /**
     * Set when the 21-day window alone reaches the same threshold; it then halves the entry counts
     * needed for each confidence level and switches the workout labels.
     */
    private boolean hasShortData;

    private UserProfile user;

    /**
     * Stored VO2max values, one per day that has one, oldest first; dataDates holds the matching
     * day at the same index.
     */
    ArrayList<Double> dataValues=new ArrayList<Double>();
    /**
     * Every seventh value of dataValues, appended by refreshChart; index k is the chart entry with
     * x = k, which the value formatter relies on.
     */
    ArrayList<Double> dataValuesUsed=new ArrayList<Double>();
    /**
     * Summaries behind dataValues, at the same indexes.
     */
    ArrayList<DailySummary> allWorkouts=new ArrayList<DailySummary>();
    /**
     * Daily summaries used by showResult, from either the 42-day or the 21-day window.
     */
    ArrayList<DailySummary> recentWorkouts=new ArrayList<DailySummary>();
    ArrayList<Date> dataDates=new ArrayList<Date>();

    /**
     * 0 shows the female label and 1 the male label; it is also the sex term of the cycling
     * formula and lowers the age ceiling for 0.
     */
    int gender;
    /**
     * Whole years, since it is computed with integer division before widening to double.
     */
    double age;
    double bmi;

    // Set up basic axis and display options of the chart
    private  void setupChart(CombinedChart chart, final ArrayList<String> vo2maxMonths, boolean sameDayValues) {
        // Both y axes are hidden and start at zero, so only the filled line, its value labels and
        // the bottom date axis are drawn.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(sameDayValues);
        rightAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if (nightMode) xAxis.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));

        // Maps each float x position back to its label by truncating it to an int index into
        // vo2maxMonths, so labels must be added in the same order as the entries.
        IAxisValueFormatter xAxisFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return vo2maxMonths.get((int) value);
            }
        };
        xAxis.setValueFormatter(xAxisFormatter);

        leftAxis.setAxisMinimum(0f);
        rightAxis.setAxisMinimum(0f);

        chart.getLegend().setEnabled(false);
        chart.setDrawGridBackground(false);

        Description desc = new Description();
        desc.setText("");
        chart.setDescription(desc);

        // Dragging and axis scaling are turned off; only pinch zoom stays enabled.
        chart.setDragEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setPinchZoom(true);

        // Text shown when the chart has no data; onCreate clears it to empty before any data is
        // loaded.
        chart.setNoDataText("-");

    }

    /**
     * Draws the stored VO2max history, sampling every seventh value so a long daily series becomes
     * a short line. It also fills dataValuesUsed, which the value formatter needs, and always
     * returns true whether or not anything was drawn.
     */
    private boolean refreshChart(boolean initialLoad) {
        Log.i(TAG, "Refresh UI");

        // Need at least two values to draw a line
        if (dataValues.size() > 1){


            // Only reached with two or more values; with zero or one the chart keeps whatever it
            // already shows.
            CombinedChart vo2maxChart = (CombinedChart) findViewById(R.id.chartVO2max);

            ArrayList<Entry> vo2maxEntries = new ArrayList<>();
            ArrayList<String> vo2maxMonths = new ArrayList<>();

            int index = 0;
            // Example: 20 stored values give j = 0, 7 and 14, so three entries at x = 0, 1 and 2
            // and three labels.
            for (int j = 0; j < dataValues.size(); j += 7) {
                float value = dataValues.get(j).floatValue();

                vo2maxEntries.add(new Entry((float) index, value));
                index += 1;
                dataValuesUsed.add(dataValues.get(j));

                // The date is shifted back by the zone's raw offset in minutes, which leaves out
                // daylight saving; at a +1 h zone the offset is 3600000 ms, giving -60 minutes.
                GregorianCalendar cal = new GregorianCalendar();
                TimeZone tz = cal.getTimeZone();
                int rawOffset = tz.getRawOffset();
                Date trainingDateUTC = DateUtils.addMinutes(dataDates.get(j),-rawOffset/1000/60);

                String intervalDesc = "";
                // When user.getMetric() is 1 the label is day first; otherwise it is month first. The same
                // flag also picks the pace format in showResult.
                if( user.getMetric() == 1 ) {
                    // The trailing empty string turns the CharSequence from DateFormat into a
                    // String for the label list.
                    intervalDesc = DateFormat.format("dd/MM", trainingDateUTC) + "";
                } else {
                    intervalDesc = DateFormat.format("MM/dd", trainingDateUTC) + "";
                }
                vo2maxMonths.add(intervalDesc);
            }

            // Empty label because the legend is turned off in setupChart.
            LineDataSet vo2maxSet = new LineDataSet(vo2maxEntries, "");
            vo2maxSet.setColor( !nightMode ?
                    ContextCompat.getColor(this, R.color.color_dark_gray) : ContextCompat.getColor(this, R.color.color_light_gray));
            vo2maxSet.setFillColor(ContextCompat.getColor(this, R.color.color_light_blue));
            // Smooth cubic line, filled below, with value labels drawn but no point circles.
            vo2maxSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            vo2maxSet.setDrawValues(true);
            vo2maxSet.setLineWidth(4f);
            vo2maxSet.setValueTextSize(12f);
            vo2maxSet.setDrawCircles(false);
            vo2maxSet.setDrawFilled(true);
            // Blanks every label except where the whole-number value changes from the previous
            // point, so a flat stretch shows no repeated numbers.
            IValueFormatter vo2maxFormatter = new Vo2MaxValueFormatter();
            vo2maxSet.setValueFormatter(vo2maxFormatter);
            vo2maxSet.setValueTextColor(  !nightMode ?
                    ContextCompat.getColor(this, R.color.color_dark_gray) : ContextCompat.getColor(this, R.color.color_light_gray) );

            // Passing false only affects the right axis line, which is disabled anyway.
            setupChart(vo2maxChart, vo2maxMonths, false);

            LineData lineData = new LineData();
            lineData.addDataSet(vo2maxSet);
            CombinedData chartData = new CombinedData();
            chartData.setData(lineData);
            // The line set is wrapped in CombinedData because the view is a CombinedChart; notify
            // and invalidate make it recompute ranges and redraw.
            vo2maxChart.setData(chartData);
            vo2maxChart.notifyDataSetChanged();
            vo2maxChart.invalidate();
        }

        return true;
    }
    
    /**
     * Runs on the task's background thread and rebuilds every shared list from scratch, so a rerun
     * never mixes in older results. It checks there are enough run or bike workouts in the last 42
     * days, narrows to 21 days when that window is also enough, and then collects up to about
     * three years of stored VO2max values. Returns false early, leaving the history lists empty,
     * when the 42-day check fails.
     */
    private boolean loadData(){

        dataValues=new ArrayList<Double>();
        dataValuesUsed=new ArrayList<Double>();
        allWorkouts=new ArrayList<DailySummary>();
        recentWorkouts=new ArrayList<DailySummary>();
        dataDates=new ArrayList<Date>();
        hasShortData = false;

        // If no user exists, user keeps the value loaded in onCreate.
        UserDao usersHandler = new UserDao(this);
        usersHandler.open();
        if( usersHandler.getAllUsers().size() == 0 ) {
            if (TrainingFormatter.debugLogging) Log.i(TAG, "No user found, we should never get here" );
        } else {
            user = usersHandler.getAllUsers().get(
                    0);
        }
        usersHandler.close();

        // Refreshes the stored VO2max for this user before the summaries are read, so the scans
        // below see the updated values.
        TrainingStatistics.updateVo2Max(Vo2MaxActivity.this, user);

        // Start point 42 days back; the loop adds i + 1 days, so it reads day -41 through today (i
        // = 41 gives exactly now).
        Date searchDate = DateUtils.addMinutes(DateUtils.now(),-60*24*42);

        int nEntriesGPS = 0;
        int nEntriesStrength = 0;
        for (int i = 0; i < 42; i++) {
            DailySummary previousWorkout = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(searchDate,
                    60 * 24 * (i + 1)), Vo2MaxActivity.this);

            // Days with no summary are skipped; a day counts as run data when both run heart rate
            // and run speed are positive, and as bike data when both watts and bike heart rate are
            // positive.
            if( previousWorkout != null ) {
                recentWorkouts.add(previousWorkout);
                if( previousWorkout.getTrainingAvgHeartrateRun() > 0 && previousWorkout.getTrainingSpeedRun() > 0 )
                    ++nEntriesGPS;
                if( previousWorkout.getTrainingAvgWatts() > 0 && previousWorkout.getTrainingAvgHrBike() > 0)
                    ++nEntriesStrength;
            }
        }
        // Only the run count is logged.
        Log.i(TAG, "Entries " + nEntriesGPS);

        // One kind of workout reaching the threshold is enough; the two counts are never added
        // together.
        if( nEntriesGPS >=  TrainingFormatter.monthsB - TrainingFormatter.smallCountA || nEntriesStrength >=  TrainingFormatter.monthsB - TrainingFormatter.smallCountA) {
            hasEstimate = true;
        } else {
            hasEstimate = false;
            return hasEstimate;
        }
        // Collected separately so recentWorkouts is only replaced when the shorter window
        // qualifies.
        ArrayList<DailySummary> recentWorkoutsNew = new ArrayList<DailySummary>();


        // Same scan over 21 days, day -20 through today.
        searchDate = DateUtils.addMinutes(DateUtils.now(),-60*24*21);

        nEntriesGPS = 0;
        nEntriesStrength = 0;
        for (int i = 0; i < 21; i++) {
            DailySummary previousWorkout = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(searchDate,
                    60 * 24 * (i + 1)), Vo2MaxActivity.this);

            if( previousWorkout != null ) {
                recentWorkoutsNew.add(previousWorkout);
                if( previousWorkout.getTrainingAvgHeartrateRun() > 0 && previousWorkout.getTrainingSpeedRun() > 0 )
                    ++nEntriesGPS;
                if( previousWorkout.getTrainingAvgWatts() > 0 && previousWorkout.getTrainingAvgHrBike() > 0)
                    ++nEntriesStrength;
            }
        }
        if( nEntriesGPS >=  TrainingFormatter.monthsB - TrainingFormatter.smallCountA || nEntriesStrength >=  TrainingFormatter.monthsB - TrainingFormatter.smallCountA ) {
            hasShortData = true;
            Log.i(TAG, "Enough data shorter " + nEntriesGPS);
            // The 21-day list replaces the 42-day one, so showResult averages only the most recent
            // three weeks.
            recentWorkouts = recentWorkoutsNew;
        }






        // 36 × 30 = 1080 days back; with offsets of 1 to 1081 days the last day read is one day
        // after now.
        searchDate = DateUtils.addMinutes(DateUtils.now(),-60*24*36*30);
        for (int i = 0; i < 1080+1; i++) {
            Date tempDate = DateUtils.addMinutes(searchDate,60 * 24 * (i + 1));
            DailySummary workout = BackendlessSync.getSummaryForDate(
                    tempDate, Vo2MaxActivity.this);

            // Only days with a positive stored VO2max go into the history, keeping dates, values
            // and summaries index-aligned.
            if( workout != null && workout.getVo2max() > 0 ) {
                dataDates.add(tempDate);
                dataValues.add(workout.getVo2max());
                allWorkouts.add(workout);

            }
        }

        // Reached only when the 42-day check passed, so this is always true here.
        return hasEstimate;
    }
    
    /**
     * Builds the screen and decides whether to start the estimate. Both the preference check and
     * each intro dialog button repeat the same profile test before starting EstimateTask, so the
     * task runs at most once per creation. When the profile test fails nothing is loaded, and the
     * chart keeps the empty no-data text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls in the night-mode branch, or those
        // views would not exist.
        setContentView(R.layout.insights_vo2max);

        // Set display settings
        prefs = this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Only the value 2 enables night mode; 0, the default when unset, and other values keep
        // the light theme.
        nightMode = prefs.getInt("USE_NIGHT_MODE",0) == 2;

        // In night mode the root background is darkened, text colours are set recursively, and the
        // four info blocks get the inverted drawable.
        if( nightMode ) {
            alertDialogTheme = R.style.AlertDialogDark;
            customAlertDialogTheme = R.style.CustomAlertDialogNight;

            int activeTextColor = ThemeHelper.getLightColorAlt(this);
            int altTextColor = ThemeHelper.getDarkColorAlt(this);

            RelativeLayout contentRelativeLayout = (RelativeLayout) findViewById(R.id.activity_vo2max);
            contentRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));

            ThemeHelper.setTextColorRecursive(contentRelativeLayout, activeTextColor, ContextCompat.getColor(this, R.color.color_bkg_dark));

            ((LinearLayout) findViewById(R.id.layout_vo2max1)).setBackground(
                    ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.layout_vo2max2)).setBackground(
                    ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.layout_vo2max3)).setBackground(
                    ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.layout_vo2max4)).setBackground(
                    ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

        } else {
            alertDialogTheme = R.style.AlertDialogLight;
            customAlertDialogTheme = R.style.CustomAlertDialogLight;
        }

        // Set the action bar title
        setTitle(R.string.insights_vo2max_intro_title);

        // Empty no-data text so the chart area stays blank while the estimate loads or when it is
        // never started.
        final CombinedChart vo2maxChart = ((CombinedChart) findViewById(R.id.chartVO2max));
        vo2maxChart.setNoDataText("");

        // Takes the first stored user; get(0) throws if the table is empty.
        UserDao usersHandler = new UserDao(this);
        usersHandler.open();
        user = usersHandler
                .getAllUsers()
                .get(0);
        usersHandler.close();

        prefs = this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Opens the blog article in whatever app handles ACTION_VIEW for the URL.
        Button vo2MaxBlogButton = (Button) findViewById(R.id.buttonVO2maxBlog);
        vo2MaxBlogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent vo2MaxBlogIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.fitnessapp.example/blog/vo2max-estimation"));
                startActivity(vo2MaxBlogIntent);
            }
        });


        // Are we female (0) or male (1)?
        gender = 1 - user.getGender();

        // How old are we?
        Date currDate = DateUtils.now();
        // Example: a difference of 10000 days gives 10000 / 365 = 27 years, the remainder dropped.
        long diff = Math.abs(user.getBirthdate().getTime() - currDate.getTime());
        long diffDays = diff / (24 * 60 * 60 * 1000);
        age = diffDays / 365;

        // Check BMI
        bmi = user.getBmi();
        // Only one message is shown; a negative BMI is reported only when the age check passes,
        // and the labels are filled only when both pass.
        if( age < 0 ) {
            AlertDialog.Builder birthdayMessage=new AlertDialog.Builder(this,
                    alertDialogTheme);
            birthdayMessage.setMessage(R.string.insights_vo2max_birthday);
            birthdayMessage.setCancelable(false);
            birthdayMessage.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = birthdayMessage.create();
            alert11.show();
        } else if( bmi < 0 ) {
            AlertDialog.Builder bmiMessage=new AlertDialog.Builder(this,
                    alertDialogTheme);
            bmiMessage.setMessage(R.string.insights_vo2max_bmi);
            bmiMessage.setCancelable(false);
            bmiMessage.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = bmiMessage.create();
            alert11.show();
        } else {

            // Update labels data
            TextView textVO2maxGender = (TextView) findViewById(R.id.textVO2maxGender);
            TextView textVO2maxAge = (TextView) findViewById(R.id.textVO2maxAge);
            TextView textVO2maxBMI = (TextView) findViewById(R.id.textVO2maxBMI);
            // Any other gender value leaves the gender label unchanged.
            if( gender == 0 )
                textVO2maxGender.setText("   " + getString(R.string.global_female));
            else if( gender == 1 )
                textVO2maxGender.setText("   " + getString(R.string.global_male));
            textVO2maxAge.setText("   " + (int)age);
            // BMI is shown with at most one decimal, e.g. 22.46 becomes 22.5.
            textVO2maxBMI.setText("   " + (new DecimalFormat("##.#").format(bmi)) + "  kg/m^2");
        }

        // Show intro information if required
        if ( prefs.getInt("INTRO_MESSAGES_INSIGHTS_VO2MAX", 0 ) == 2 ) {
            // Load estimate only if valid data exists
            if( !(age > 0 && bmi > 0 && gender > -1) ) {
                // Stored value 2 means the intro was dismissed with don't-show, so the estimate
                // starts at once when the profile values are usable.
                return;
            } else {
                // Compute estimate in its own Asynctask
                EstimateTask estimateTask = new EstimateTask();
                estimateTask.execute();
            }
        } else {
            // Without the flag the intro is shown first, and the estimate starts from the button
            // handlers after it closes.
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    alertDialogTheme);
            builder.setMessage(R.string.insights_vo2max_intro);
            builder.setTitle(R.string.insights_vo2max_intro_title);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();

                            if( !(age > 0 && bmi > 0 && gender > -1) ) {
                                return;
                            } else {
                                // Load estimate only if valid data exists
                                // Compute estimate in its own Asynctask
                                EstimateTask estimateTask = new EstimateTask();
                                estimateTask.execute();
                            }
                        }
                    });
            // Same as Ok, but it first saves 2 under the intro key so later visits skip the
            // dialog.
            builder.setNeutralButton(getString(R.string.global_dont_show),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            editor.putInt("INTRO_MESSAGES_INSIGHTS_VO2MAX",2);
                            // commit writes synchronously, so the flag is saved before the task
                            // starts.
                            editor.commit();

                            dialog.cancel();

                            if( !(age > 0 && bmi > 0 && gender > -1) ) {
                                return;
                            } else {
                                // Load estimate only if valid data exists
                                // Compute estimate in its own Asynctask
                                EstimateTask estimateTask = new EstimateTask();
                                estimateTask.execute();
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Value labels for the VO2max line. For entry x it compares dataValuesUsed[x] with
     * dataValuesUsed[x - 1] as whole numbers and prints the value at x only when they differ; x =
     * 0 is always blank. Example: used values 45.2, 45.8, 47.1 become 45, 45, 47, giving labels
     * "", "" and "47".
     */
    public class Vo2MaxValueFormatter implements IValueFormatter {

        /**
         * The ### pattern prints the whole number with no decimals.
         */
        private DecimalFormat decimalFormat;

        public Vo2MaxValueFormatter() {
            decimalFormat = new DecimalFormat("###");
        }

        @Override
        public String getFormattedValue(float f, Entry entry, int i, ViewPortHandler viewPortHandler) {
            if (TrainingFormatter.debugLogging) Log.i( TAG, "entry.getX() " + entry.getX() );
            if (TrainingFormatter.debugLogging) Log.i( TAG, "dataValuesVO2maxActuallyUsed.size() " + dataValuesUsed.size() );

            // Only label points whose value differs from the one before
            if( entry.getX() > 0 && dataValuesUsed.size() > 1) {
                // The names are swapped relative to use: this one holds the value at x and the
                // next holds the value at x - 1.
                int previousValue = (int) dataValuesUsed.get((int) entry.getX()).doubleValue();
                int currentValue = (int) dataValuesUsed.get((int) ( entry.getX() - 1 )).doubleValue();
                if (TrainingFormatter.debugLogging) Log.i( TAG, "getPrevValue " + currentValue + " getCurrValue " + previousValue );
                if (currentValue != previousValue ) {
                    if (TrainingFormatter.debugLogging) Log.i( TAG, "DIFFERENT" );
                    // Formats the value at x, the point being labelled.
                    return decimalFormat.format(previousValue);
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
    }

    /**
     * Runs loadData on a background thread and then updates the screen. The AsyncTask calls
     * onPreExecute, then doInBackground, then onPostExecute, so the shared list fields are fully
     * written before showResult reads them.
     */
    private class EstimateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created in onPreExecute and dismissed and cleared at the end of showResult.
         */
        ProgressDialog progressDialog = null;

        protected Boolean computeEstimate(Void... arg0) {
            return loadData();
        }

        /**
         * Turns the loaded data into the displayed estimate. A run-based result comes from the
         * latest stored VO2max above 10 in recentWorkouts. A bike-based result is recomputed from
         * averaged watts and heart rates and overwrites it. The value then drives the gauge image
         * and confidence, and the chart is drawn last.
         */
        protected void showResult(Boolean success) {

            // False means too few qualifying workouts in the 42-day window; only the warning is
            // shown and no chart is drawn.
            if(!success) {

                // Show warning on not enough data and return
                AlertDialog.Builder builder = new AlertDialog.Builder(Vo2MaxActivity.this,
                        alertDialogTheme);
                builder.setMessage(R.string.insights_vo2max_insufficient_data);
                builder.setCancelable(false);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Update labels and UI
                TextView textVO2maxHeartRate = (TextView) findViewById(R.id.textVO2maxHeartRate);
                // Despite its name, this field shows average pace for run data or average watts
                // for bike data.
                TextView textVO2maxTrainingDuration = (TextView) findViewById(R.id.textVO2maxPace);
                TextView textVO2maxEstimate = (TextView) findViewById(R.id.textVo2maxEstimate);
                TextView textVO2maxConfidence = (TextView) findViewById(R.id.textVo2maxConfidence);

                // Each list gets one value per workout that passes its range check; ratios and
                // ratiosStrength only take workouts where both inputs of the pair are valid.
                ArrayList<Double> ratios = new ArrayList<Double>();
                ArrayList<Double> paces = new ArrayList<Double>();
                ArrayList<Double> hrs = new ArrayList<Double>();
                ArrayList<Double> hrsStrength = new ArrayList<Double>();
                ArrayList<Double> powers = new ArrayList<Double>();
                ArrayList<Double> sleepHrs = new ArrayList<Double>();
                ArrayList<Double> ratiosStrength = new ArrayList<Double>();
                // Stays 0 when no workout has a stored VO2max above 10, which the 5 to 90 range
                // check then rejects unless the bike formula runs.
                double vo2max = 0;
                for (int i = 0; i < recentWorkouts.size(); i++) {
                    DailySummary workout = recentWorkouts.get(i);
                    double pace = -1;
                    // Run speed must lie strictly between 0.5 and 7; out-of-range values become -1
                    // and drop the workout from the run lists.
                    if (workout.getTrainingSpeedRun() > 30.0 / 60.0 && workout.getTrainingSpeedRun() < 7) {
                        pace = workout.getTrainingSpeedRun();
                    }
                    double hr = -1;
                    // Run heart rate must lie strictly between 90 and 220.
                    if (workout.getTrainingAvgHeartrateRun() > 90 && workout.getTrainingAvgHeartrateRun() < 220) {
                        hr = workout.getTrainingAvgHeartrateRun();
                    }
                    double hrStrength = -1;
                    // Bike heart rate must lie strictly between 60 and 220.
                    if (workout.getTrainingAvgHrBike() > 60 && workout.getTrainingAvgHrBike() < 220) {
                        hrStrength = workout.getTrainingAvgHrBike();
                    }
                    double hrSleep = -1;
                    // Watts must lie strictly between 30 and 900; the value is kept in hrSleep and
                    // sleepHrs.
                    if (workout.getTrainingAvgWatts() > 30 && workout.getTrainingAvgWatts() < 900) {
                        hrSleep = workout.getTrainingAvgWatts();
                    }
                    double powerGPS = -1;
                    // getHeartrate values strictly between 10 and 120 go into powers on their own,
                    // independent of the run or bike checks.
                    if (workout.getHeartrate() > 10 && workout.getHeartrate() < 120) {
                        powerGPS = workout.getHeartrate();
                        powers.add(powerGPS);
                    }
                    if (pace > 0 && hr > 0) {
                        ratios.add(pace / hr);
                        paces.add(pace);
                        hrs.add(hr);
                    }
                    if (hrSleep > 0 && hrStrength > 0) {
                        ratiosStrength.add(hrSleep / hrStrength);
                        sleepHrs.add(hrSleep);
                        hrsStrength.add(hrStrength);
                    }
                    // recentWorkouts is in date order, so the last summary with a value above 10
                    // wins.
                    if( workout.getVo2max()>10 ) {
                        vo2max = workout.getVo2max();
                    }
                }
                // More than five run pairs are needed before run averages and labels are shown.
                if (ratios.size() > 5) {
                    TrainingStatistics.mean(ratios);

                    textVO2maxHeartRate.setText("   " + (new DecimalFormat("##.#").format(
                            TrainingStatistics.mean(hrs)
                    )) + " bpm");
                    // Pace formatting follows the same getMetric flag that picks the chart date
                    // order.
                    textVO2maxTrainingDuration.setText("   " + (TrainingFormatter.formatPace(
                            TrainingStatistics.mean(paces), (user.getMetric() == 1 ) ? true : false
                    )));

                    ((TextView)findViewById(R.id.insights_vo2max_hr_trainings_label)).setText(R.string.insights_vo2max_hr_trainings);
                    ((TextView)findViewById(R.id.insights_vo2max_workouts_label)).setText(
                            hasShortData ? R.string.insights_vo2max_workouts3 : R.string.insights_vo2max_workouts);
                    ((TextView)findViewById(R.id.global_pace_label)).setText(R.string.global_pace);

                }
                // && binds tighter than ||, so this reads (ratios ≤ 5 and ratiosStrength > 5) or
                // (sport is Biking, ignoring case, and ratiosStrength > 5); a Biking user with
                // enough run data still gets the bike result and labels.
                if (ratios.size() <= 5 && ratiosStrength.size() > 5 ||
                        user.getSport() != null && user.getSport().equalsIgnoreCase("Biking") &&
                                ratiosStrength.size() > 5 ) {
                    // Enough power-based entries, or the user is biking
                    double avgVO2maxStrength = TrainingStatistics.mean(ratiosStrength);

                    // Mean of the getHeartrate values in powers, used as the fifth term of the
                    // formula.
                    double avgSleepHRs = TrainingStatistics.mean(powers);

                    textVO2maxHeartRate.setText("   " + (new DecimalFormat("##.#").format(
                            TrainingStatistics.mean(hrsStrength)
                    )) + " bpm");

                    textVO2maxTrainingDuration.setText("   " + (new DecimalFormat("##.#").format(
                            TrainingStatistics.mean(sleepHrs)
                    )) + " watts" );

                    // Example: gender 1, BMI 22, age 30, mean powers 55 and mean
                    // watts-to-heart-rate ratio 1.5 give 105.3262 + 8.5153 - 48.532 - 6.333 -
                    // 8.987 + 9.586 ≈ 59.58, shown as 59.
                    vo2max = 105.3262 + 8.5153 * gender - 2.206 * bmi - 0.2111 * age - 0.1634 * avgSleepHRs + 6.3909 * avgVO2maxStrength;

                    ((TextView)findViewById(R.id.insights_vo2max_hr_trainings_label)).setText(R.string.insights_vo2max_hr_trainings_bike);
                    ((TextView)findViewById(R.id.insights_vo2max_workouts_label)).setText(
                    hasShortData ? R.string.insights_vo2max_workouts_bike3 :
                            R.string.insights_vo2max_workouts_bike);
                    ((TextView)findViewById(R.id.global_pace_label)).setText(R.string.global_power);
                }

                // Outside 5 to 90 only the unable message is shown; no image or confidence is set,
                // but the chart is still drawn below.
                if( vo2max<5 || vo2max>90 ) {
                    AlertDialog.Builder unableVO2Max=new AlertDialog.Builder(
                            Vo2MaxActivity.this,
                            alertDialogTheme);
                    unableVO2Max.setMessage(R.string.insights_vo2max_unable);
                    unableVO2Max.setCancelable(false);
                    unableVO2Max.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = unableVO2Max.create();
                    alert11.show();
                } else {
                    // Age ceiling: 65 below 26, then 61, 56, 51, 46 and 41 for each older band, 5
                    // lower when gender is 0.
                    double maximumVO2max = 65;
                    if( age >= 26 && age < 35) maximumVO2max = 61;
                    else if( age >= 35 && age < 45) maximumVO2max = 56;
                    else if( age >= 45 && age < 55) maximumVO2max = 51;
                    else if( age >= 55 && age < 65) maximumVO2max = 46;
                    else if( age >= 65 ) maximumVO2max = 41;
                    if( gender == 0 ) {
                        maximumVO2max -= 5;
                    }

                    // Scales the estimate to 0–36 against the ceiling. Example: VO2max 48, male,
                    // age 30 gives 48 / 61 × 36 = 28.3, so 28; any result above 35 becomes 36.
                    int percentage = (int) ( vo2max / maximumVO2max * 36 );
                    if( percentage > 35) {
                        percentage = 36;
                    }
                    // Names are zero-padded to two digits, so 7 loads circle_07 and 28 loads
                    // circle_28.
                    String imageToLoad = (percentage < 10) ? "circle_0" + percentage + "" : "circle_" + percentage + "";
                    Context ctx = getApplicationContext();
                    // The drawable is looked up by name at run time, so a circle image must exist
                    // for every value from 00 to 36.
                    int id = ctx.getResources().getIdentifier("drawable/" + imageToLoad, null, ctx.getPackageName());
                    if (TrainingFormatter.debugLogging) Log.i(TAG, "image id " + id);
                    if (TrainingFormatter.debugLogging) Log.i(TAG, "imageToLoad " + imageToLoad);
                    ImageView imageEstimated = (ImageView) findViewById(R.id.imageEstimated);
                    imageEstimated.setImageResource(id);

                    // The estimate is truncated, not rounded, for display.
                    textVO2maxEstimate.setText((int) vo2max + "");

                    // Confidence is based on amount of entries
                    float confidence = 1;
                    // A divisor of 2 halves the thresholds below, so 21-day data needs half as
                    // many run entries for the same level.
                    if (hasShortData) confidence = 2;

                    float confidenceText = 5;
                    // Only run pairs count. Example: short data with 8 pairs gives 8 < 7.5 false
                    // and 8 < 10 true, so 4. With five or fewer pairs the result is always 3,
                    // which covers the bike estimate reached through its first condition.
                    if (ratios.size() < (15f / confidence)) {
                        confidenceText = 3;
                    } else if (ratios.size() < ( 20f / confidence)) {
                        confidenceText = 4;
                    } else {
                        confidenceText = 5;
                    }

                    textVO2maxConfidence.setText( getString(R.string.insights_vo2max_confidence) + "\n" + " [" + (int) confidenceText + "/5]");
                    // The gauge fades with confidence: 3, 4 and 5 give alpha 0.6, 0.8 and 1.0.
                    imageEstimated.setAlpha(confidenceText / 5);
                }

                // Runs only on success, after the labels, so dataValuesUsed is filled before the
                // chart asks the formatter for labels.
                refreshChart( success );
            }

            // The progress dialog is dismissed on both the success and failure paths.
            if( progressDialog != null ){
                progressDialog.dismiss();
            }
            progressDialog = null;

        }

        /**
         * Replaces any dialog still held before showing a new cancelable one; it is not shown if
         * the activity is already finishing.
         */
        @Override
        protected void onPreExecute() {
            if( progressDialog != null ){
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(Vo2MaxActivity.this, customAlertDialogTheme);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            if ( !Vo2MaxActivity.this.isFinishing() )
                progressDialog.show();
        }

        /**
         * When the activity is finishing, the results are dropped and no dialogs or views are
         * touched.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if ( Vo2MaxActivity.this.isFinishing() ) {
                progressDialog = null;
                return;
            }
            showResult(result);
        }

        /**
         * Runs loadData through computeEstimate on the task's worker thread; the Boolean becomes
         * the success flag for showResult.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return computeEstimate(params);
        }
    }
}
