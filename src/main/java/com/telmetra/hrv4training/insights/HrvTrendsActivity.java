/*
 * Shows weekly trends of heart-rate variability and the related measures as six charts, plus a
 * trend label and arrow icon for each measure, built from the user's stored daily summaries.
 * onCreate applies the display theme, wires the info buttons and then starts LoadTrendsTask,
 * either at once or after the intro dialog is closed. The task runs loadData on a worker thread,
 * which fills the shared series fields. Back on the UI thread, showTrends either reports too few
 * measurements or sets the labels from the latest summary and calls refreshCharts. refreshCharts
 * reads the series fields index by index and hands each chart to styleChart and the value
 * formatters.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.BackendlessSync;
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
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineDataSet.Mode;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HrvTrendsActivity extends AppCompatActivity {
    private static String logTag = "H";
    SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    /**
     * Parallel series filled by loadData, one entry per plotted point with the same index in every
     * list; refreshCharts loops over hrvValues.size() and reads the others at each index, so none
     * of them may be shorter than hrvValues.
     */
    ArrayList<Double> hrvValues, heartRates, cvValues, normHrvValues, trainingLoads, detectedTrends;
    ArrayList<Date> dates;
    /**
     * Text label per point, mapped to a bar colour by getTrendColor; refreshCharts drops entries
     * from its front until it is no longer than hrvValues.
     */
    ArrayList<String> trendLabels;
    private UserProfile profile;
    private int pendingCount = 0;
    /**
     * Set by loadData to whether enough days had an RMSSD value; the same value is returned to the
     * task as its result.
     */
    private boolean hasData;
    /**
     * Both theme ids are set in onCreate before any dialog or the loading task can be created, and
     * every dialog in this class is built with one of them.
     */
    private int dialogTheme;
    private int progressDialogTheme;
    /**
     * True only when the stored USE_NIGHT_MODE setting is 2; it selects the dark colours for
     * dialogs, axes and chart lines.
     */
    boolean nightMode;

    /**
     * Loads and shows the trends off the UI thread: onPreExecute shows a progress dialog,
     * doInBackground runs loadData, and onPostExecute calls showTrends, which closes the dialog
     * again.
     */
    private class LoadTrendsTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog = null;
        /**
         * Runs on a worker thread, so loadData does the database and statistics work there and
         * only fills fields; all view changes wait for onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return loadData();
        }
        /**
         * Runs on the UI thread; when the activity is already finishing, the views are left alone
         * and the progress dialog reference is just dropped.
         */
        @Override
        protected void onPostExecute(Boolean result){
            if (HrvTrendsActivity.this.isFinishing()) {
                progressDialog = null;
                return;
            }
            showTrends(result);
        }
        /**
         * A dialog left over from an earlier run of this task object is dismissed before a new one
         * is made, so at most one progress dialog belongs to the task.
         */
        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(HrvTrendsActivity.this, progressDialogTheme);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            // Showing a dialog for an activity that is finishing fails, so the dialog is created
            // but only shown while the activity is still alive.
            if (!isFinishing()) {
                progressDialog.show();
            }
        }

        /**
         * A false result means loadData found too few days with data, so only a message is shown.
         * A true result fills the four trend labels, the detected-trend text and icon, and then
         * the charts.
         */
        protected void showTrends(Boolean result) {
            // The alert cannot be cancelled by tapping outside it; Ok only closes it, and the
            // activity stays open with empty charts.
            if (result==false) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(HrvTrendsActivity.this, dialogTheme);
                builder.setMessage(R.string.insights_trends_insufficient_measurements);
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            } else {
                // The latest summary must be non-null, and each trend string it returns must be
                // non-null too, because equalsIgnoreCase is called on them directly.
                DailySummary measToUse = BackendlessSync.getLatestSummary(HrvTrendsActivity.this);
                if (TrainingFormatter.debugLogging) Log.i(logTag, "measToUse.getTrendHrv() "+measToUse.getTrendHrv());

                String change = "";
                String getTrend = getString(R.string.global_unchanged);
                // Each measure follows the same pattern: the four known trend strings, matched
                // ignoring case, set the label text and an arrow drawable (blue for non-trivial,
                // gray for trivial). Any other string leaves the label and button as the layout
                // defines them.
                TextView labelChange = (TextView) findViewById(R.id.labelChangeHRV);

                Button labelButton = (Button) findViewById((R.id.buttonHRV));
                if (measToUse.getTrendHrv().equalsIgnoreCase("non-trivial increase")) {
                    labelChange.setText(getString(R.string.global_nontrivialincrease));
                    labelButton.setBackgroundResource(R.drawable.blueup);
                    getTrend = getString(R.string.global_increase);
                } else if (measToUse.getTrendHrv().equalsIgnoreCase("non-trivial decrease")) {
                    labelChange.setText(getString(R.string.global_nontrivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.bluedown);
                    getTrend = getString(R.string.global_decrease);
                } else if (measToUse.getTrendHrv().equalsIgnoreCase("trivial increase")) {
                    labelChange.setText(getString(R.string.global_trivialincrease));
                    labelButton.setBackgroundResource(R.drawable.grayup);
                } else if (measToUse.getTrendHrv().equalsIgnoreCase("trivial decrease")) {
                    labelChange.setText(getString(R.string.global_trivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.graydown);
                }

                // The same four-way mapping, applied to the heart-rate trend and its label and
                // button.
                getTrend = getString(R.string.global_unchanged);
                labelChange = (TextView) findViewById(R.id.labelChangeHR);

                labelButton = (Button) findViewById((R.id.buttonHR));
                if (measToUse.getTrendHr().equalsIgnoreCase("non-trivial increase")) {
                    labelChange.setText(getString(R.string.global_nontrivialincrease));
                    labelButton.setBackgroundResource(R.drawable.blueup);
                    getTrend = getString(R.string.global_increase);
                } else if (measToUse.getTrendHr().equalsIgnoreCase("non-trivial decrease")) {
                    labelChange.setText(getString(R.string.global_nontrivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.bluedown);
                    getTrend = getString(R.string.global_decrease);
                } else if (measToUse.getTrendHr().equalsIgnoreCase("trivial increase")) {
                    labelChange.setText(getString(R.string.global_trivialincrease));
                    labelButton.setBackgroundResource(R.drawable.grayup);
                } else if (measToUse.getTrendHr().equalsIgnoreCase("trivial decrease")) {
                    labelChange.setText(getString(R.string.global_trivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.graydown);
                }

                // The same mapping for the normalised HRV trend.
                getTrend = getString(R.string.global_unchanged);
                labelChange = (TextView) findViewById(R.id.labelChangeNormHRV);

                labelButton = (Button) findViewById((R.id.buttonNormHRV));
                if (measToUse.getTrendNormHrv().equalsIgnoreCase("non-trivial increase")) {
                    labelChange.setText(getString(R.string.global_nontrivialincrease));
                    labelButton.setBackgroundResource(R.drawable.blueup);
                    getTrend = getString(R.string.global_increase);
                } else if (measToUse.getTrendNormHrv().equalsIgnoreCase("non-trivial decrease")) {
                    labelChange.setText(getString(R.string.global_nontrivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.bluedown);
                    getTrend = getString(R.string.global_decrease);
                } else if (measToUse.getTrendNormHrv().equalsIgnoreCase("trivial increase")) {
                    labelChange.setText(getString(R.string.global_trivialincrease));
                    labelButton.setBackgroundResource(R.drawable.grayup);
                } else if (measToUse.getTrendNormHrv().equalsIgnoreCase("trivial decrease")) {
                    labelChange.setText(getString(R.string.global_trivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.graydown);
                }

                // The same mapping for the coefficient-of-variation trend.
                getTrend = getString(R.string.global_unchanged);
                labelChange = (TextView) findViewById(R.id.labelChangeCV);

                labelButton = (Button) findViewById((R.id.buttonCV));
                if (measToUse.getTrendCv().equalsIgnoreCase("non-trivial increase")) {
                    labelChange.setText(getString(R.string.global_nontrivialincrease));
                    labelButton.setBackgroundResource(R.drawable.blueup);
                    getTrend = getString(R.string.global_increase);
                } else if (measToUse.getTrendCv().equalsIgnoreCase("non-trivial decrease")) {
                    labelChange.setText(getString(R.string.global_nontrivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.bluedown);
                    getTrend = getString(R.string.global_decrease);
                } else if (measToUse.getTrendCv().equalsIgnoreCase("trivial increase")) {
                    labelChange.setText(getString(R.string.global_trivialincrease));
                    labelButton.setBackgroundResource(R.drawable.grayup);
                } else if (measToUse.getTrendCv().equalsIgnoreCase("trivial decrease")) {
                    labelChange.setText(getString(R.string.global_trivialdecrease));
                    labelButton.setBackgroundResource(R.drawable.graydown);
                }

                // change becomes the localized increase or decrease text, matching the summary's
                // training-load string; for any other value it stays empty and neither description
                // branch below that tests it is taken.
                if (measToUse.getTrainingLoad().equalsIgnoreCase("decrease"))
                    change = getString(R.string.global_decrease);
                else if (measToUse.getTrainingLoad().equalsIgnoreCase("increase"))
                    change = getString(R.string.global_increase);

                String detectedTrend = measToUse.getDetectedTrend();
                TextView textView = (TextView) findViewById(R.id.textDetectedTrend);
                TextView textViewDescription = (TextView) findViewById(R.id.textDetectedTrendDescription);
                Button button = (Button) findViewById((R.id.buttonDetectedTrend));
                textView.setText(TrainingFormatter.localizeTrend(detectedTrend, HrvTrendsActivity.this));
                // The icon starts as an empty tick and later checks overwrite it, so the last
                // matching check wins: a label containing both "fatigue" and "well" would end with
                // the tick.
                button.setBackgroundResource(R.drawable.tick_empty);

                if (detectedTrend.contains("ladaptation") ||  detectedTrend.contains("trouble") || detectedTrend.contains("fatigue"))
                    button.setBackgroundResource(R.drawable.warning);
                if (detectedTrend.contains("well"))
                    button.setBackgroundResource(R.drawable.tick);

                // Description texts also follow last-match-wins. For example, "Maladaptation to
                // training and increased risk of accumulating fatigue" matches the first block and
                // then the fatigue block, so it ends with message3 or message4 depending on
                // change. "No strong trend detected" matches only the "strong" check and gets
                // message6.
                if (detectedTrend.contains("ladaptation") || detectedTrend.contains("trouble")) {
                    if (change.equalsIgnoreCase(getString(R.string.global_unchanged)) || change.equalsIgnoreCase(getString(R.string.global_decrease))) {
                        textViewDescription.setText(getString(R.string.insights_trends_message1));
                    }
                    if (change.equalsIgnoreCase(getString(R.string.global_increase))) {
                        textViewDescription.setText(getString(R.string.insights_trends_message2));
                    }
                }
                if (detectedTrend.contains("fatigue")) {
                    if (change.equalsIgnoreCase(getString(R.string.global_unchanged)) || change.equalsIgnoreCase(getString(R.string.global_decrease))) {
                        textViewDescription.setText(getString(R.string.insights_trends_message3));
                    }
                    if (change.equalsIgnoreCase(getString(R.string.global_increase))) {
                        textViewDescription.setText(getString(R.string.insights_trends_message4));
                    }
                }
                if (detectedTrend.contains("well")) {
                    textViewDescription.setText(getString(R.string.insights_trends_message5));
                }
                if (detectedTrend.contains("change")) {
                }
                if (detectedTrend.contains("strong")) {
                    textViewDescription.setText(getString(R.string.insights_trends_message6));
                }

                // Charts are drawn only on the success path, after the labels, using the series
                // that loadData left in the fields.
                refreshCharts(result);
            }

            // Reached on both paths, so the progress dialog is always closed once the result is
            // handled.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Returns whether there is enough history to show trends. Days from the window start through
     * today are counted when their summary has an RMSSD above zero. Below the threshold the series
     * are reset to empty lists; otherwise they are filled from
     * TrainingStatistics.computeWeeklyTrendSeries.
     */
    private boolean loadData() {
        // The trend values are updated before any summary is read, so the later lookups and
        // getLatestSummary in showTrends see the updated values.
        TrainingStatistics.updateTrends(this);
        int daysToCalculate = TrainingFormatter.CONSTANT_TWENTY_TWENTYILESTONE;
        // The window runs from N days before now to 2 days after now, in minutes of 1440 per day.
        Date mFrom = DateUtils.addMinutes(DateUtils.now(), -1440*daysToCalculate);
        Date mTo = DateUtils.addMinutes(DateUtils.now(), 1440*2);
        int daysWithData=0;

        DailySummary meas;
        // Checks the days mFrom + 1 day through mFrom + N days, that is from N-1 days ago up to
        // today; a missing summary or an RMSSD of zero adds nothing.
        for (int i = 0; i < daysToCalculate; i++) {
            meas = BackendlessSync.getSummaryForDate((DateUtils.addMinutes(mFrom,1440*(i+1))),this);
            if (meas!=null) {
                if (meas.getRmssd()>0.0) daysWithData += 1;
            }
        }
        if (TrainingFormatter.debugLogging)Log.i(logTag, "Entries "+daysWithData);

        // The fields are replaced with new empty lists rather than left as they were, so no series
        // from an earlier load is kept when the data falls short.
        if (daysWithData<TrainingFormatter.fortyUnits) {
            hasData = false;
            hrvValues = new ArrayList<Double>();
            heartRates = new ArrayList<Double>();
            cvValues = new ArrayList<Double>();
            normHrvValues = new ArrayList<Double>();
            dates = new ArrayList<Date>();
            trainingLoads = new ArrayList<Double>();
            trendLabels = new ArrayList<String>();
            detectedTrends = new ArrayList<Double>();
        } else {
            hasData = true;
            // The span is recomputed in whole days from the two dates; with a window of N days it
            // is N + 2, for example 30 gives 32, so the series also cover the two days ahead of
            // now.
            daysToCalculate = (int) ((mTo.getTime() - mFrom.getTime()) / 1000L / 24L / 60L / 60L);
            // The series are taken by position from the returned list, so this index order must
            // match the order in which computeWeeklyTrendSeries fills its result; the raw list
            // types are not checked here.
            ArrayList<ArrayList> results = TrainingStatistics.computeWeeklyTrendSeries(daysToCalculate, mFrom, "Intensity", false, HrvTrendsActivity.this);
            hrvValues = results.get(0);
            heartRates = results.get(1);
            cvValues = results.get(2);
            normHrvValues = results.get(3);
            dates = results.get(4);
            trainingLoads = results.get(5);
            trendLabels = results.get(6);
            detectedTrends = results.get(7);
        }

        return hasData;
    }

    /**
     * Sets up the theme and buttons, then starts loading. The theme must be chosen first because
     * every dialog here, including the intro dialog and the task's own dialogs, is built with
     * dialogTheme or progressDialogTheme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insights_hrvtrends_analysis);
        prefs = HrvTrendsActivity.this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Only the value 2 turns night mode on; 0, the default when the key is missing, and any
        // other value use the light themes.
        int display = prefs.getInt("USE_NIGHT_MODE", 0);
        nightMode = display ==2;
        if (nightMode) {
            dialogTheme = R.style.AlertDialogDark;
            progressDialogTheme = R.style.CustomAlertDialogNight;
            int colorLight = ThemeHelper.getLightColorAlt(this);
            ThemeHelper.getDarkColorAlt(this);
            RelativeLayout mainPane = (RelativeLayout) findViewById(R.id.activity_hrvtrends_analysis);
            mainPane.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));
            // Text colours are set through the whole view tree under the main pane, so the dark
            // background keeps readable text.
            ThemeHelper.setTextColorRecursive(mainPane, colorLight, ContextCompat.getColor(this, R.color.color_bkg_dark));

            LinearLayout hrvLayout = ((LinearLayout) findViewById(R.id.layout_hrvtrends));
            hrvLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
        } else {
            dialogTheme = R.style.AlertDialogLight;
            progressDialogTheme = R.style.CustomAlertDialogLight;
        }

        final CombinedChart chartHRV= (CombinedChart) findViewById(R.id.chartHRV);
        final CombinedChart chartHR= (CombinedChart) findViewById(R.id.chartHR);
        final CombinedChart chartNormHRV= (CombinedChart) findViewById(R.id.chartNormHRV);
        final CombinedChart chartCV= (CombinedChart) findViewById(R.id.chartCV);
        final CombinedChart chartTrainingLoad= (CombinedChart) findViewById(R.id.chartTrainingLoad);
        final CombinedChart chartDetectedTrend = (CombinedChart) findViewById(R.id.chartDetectedTrend);

        // Empty no-data text keeps the charts blank while loading; styleChart later replaces it
        // with "-".
        chartHRV.setNoDataText("");
        chartHR.setNoDataText("");
        chartNormHRV.setNoDataText("");
        chartCV.setNoDataText("");
        chartTrainingLoad.setNoDataText("");
        chartDetectedTrend.setNoDataText("");

        setTitle(R.string.insights_trends_intro_title);

        // The first stored user is taken as the profile, so at least one user must exist; its
        // metric setting later picks the date format of the chart labels.
        UserDao dao = new UserDao(this);
        dao.open();
        profile = dao.getAllUsers().get(0);
        dao.close();

        prefs = HrvTrendsActivity.this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Opens a fixed web page through an ACTION_VIEW intent, handled by whichever app the
        // system picks for it.
        final Button the_button=(Button) this.findViewById(R.id.buttonHRVTrendsBlog);
        the_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fitness-blog.example/blog/interpreting-trends"));
                startActivity(i);
            }
        });

        // This and the four measure buttons below each show a non-cancelable info dialog with its
        // own message; Ok only closes it.
        final Button buttonWhats=(Button) this.findViewById(R.id.buttonHowTrends);
        buttonWhats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder;
                builder= new AlertDialog.Builder(HrvTrendsActivity.this, dialogTheme);
                builder.setMessage(R.string.insights_trends_how_description);
                builder.setTitle(R.string.insights_trends_intro_title);
                builder.setCancelable(false);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        final Button buttonHRV=(Button) this.findViewById(R.id.buttonHRV);
        buttonHRV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder;
                builder= new AlertDialog.Builder(HrvTrendsActivity.this, dialogTheme);
                builder.setMessage(R.string.insights_trends_info_hrv);
                builder.setTitle(R.string.insights_trends_intro_title);
                builder.setCancelable(false);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        final Button buttonHR=(Button) this.findViewById(R.id.buttonHR);
        buttonHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder;
                builder= new AlertDialog.Builder(HrvTrendsActivity.this, dialogTheme);
                builder.setMessage(R.string.insights_trends_info_hr);
                builder.setTitle(R.string.insights_trends_intro_title);
                builder.setCancelable(false);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        final Button buttonCV=(Button) this.findViewById(R.id.buttonCV);
        buttonCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder;
                builder= new AlertDialog.Builder(HrvTrendsActivity.this, dialogTheme);
                builder.setMessage(R.string.insights_trends_info_cv);
                builder.setTitle(R.string.insights_trends_intro_title);
                builder.setCancelable(false);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        final Button buttonNormHRV=(Button) this.findViewById(R.id.buttonNormHRV);
        buttonNormHRV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder;
                builder= new AlertDialog.Builder(HrvTrendsActivity.this, dialogTheme);
                builder.setMessage(R.string.insights_trends_info_normhrv);
                builder.setTitle(R.string.insights_trends_intro_title);
                builder.setCancelable(false);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        // Loading starts at once when the intro has been switched off (value 2); otherwise it
        // starts only after the intro dialog is closed with either button.
        if (prefs.getInt("INTRO_MESSAGES_INSIGHTS_HRVTRENDS_ANALYSIS", 0)==2) {
            new LoadTrendsTask().execute();
        } else {
            AlertDialog.Builder builder;
            builder= new AlertDialog.Builder(this, dialogTheme);
            builder.setMessage(R.string.insights_trends_intro);
            builder.setTitle(R.string.insights_trends_intro_title);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            new LoadTrendsTask().execute();
                        }
                    });
            // Stores 2 so later visits skip the intro; commit writes the setting synchronously
            // before loading starts.
            builder.setNeutralButton(getString(R.string.global_dont_show), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    editor.putInt("INTRO_MESSAGES_INSIGHTS_HRVTRENDS_ANALYSIS", 2);
                    editor.commit();
                    dialog.cancel();
                    new LoadTrendsTask().execute();
                }
            });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Builds entries from the series fields with x set to the index 0..n-1 and turns the dates
     * into axis labels. It styles all six charts, gives each its own data and redraws them; it
     * always returns true.
     */
    private boolean refreshCharts(boolean result) {
        if (TrainingFormatter.debugLogging)Log.i(logTag, "Refresh UI");

        DateFormat dFormat = new DateFormat();

        final CombinedChart chartHRV = (CombinedChart) findViewById(R.id.chartHRV);
        final CombinedChart chartHR = (CombinedChart) findViewById(R.id.chartHR);
        final CombinedChart chartNormHRV = (CombinedChart) findViewById(R.id.chartNormHRV);
        final CombinedChart chartCV = (CombinedChart) findViewById(R.id.chartCV);
        final CombinedChart chartTrainingLoad = (CombinedChart) findViewById(R.id.chartTrainingLoad);
        final CombinedChart chartDetectedTrend = (CombinedChart) findViewById(R.id.chartDetectedTrend);

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        ArrayList<Entry> yValsHR = new ArrayList<Entry>();
        ArrayList<Entry> yValsNormHRV = new ArrayList<Entry>();
        ArrayList<Entry> yValsCV = new ArrayList<Entry>();

        ArrayList<BarEntry> yValsTrainingLoad = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yValsDetectedTrend = new ArrayList<BarEntry>();

        ArrayList<String> xValsHRV = new ArrayList<String>();

        ArrayList<Integer> trainingLoadColors = new ArrayList<Integer>();

        if (TrainingFormatter.debugLogging) Log.i(logTag, "Size "+trendLabels.size());
        // Keeps the newest labels so that label i lines up with value i; for example 9 labels and
        // 7 values drops the first 2.
        while (trendLabels.size()>hrvValues.size())
            trendLabels.remove(0);
        if (TrainingFormatter.debugLogging) Log.i(logTag, "Size " + trendLabels.size());

        for (int i = 0; i < hrvValues.size(); i++) {
            yVals.add(new Entry(i, hrvValues.get(i).floatValue()));
            yValsHR.add(new Entry(i, heartRates.get(i).floatValue()));
            yValsNormHRV.add(new Entry(i, normHrvValues.get(i).floatValue()));
            // CV is stored as a fraction and plotted as a percentage, so 0.052 is drawn as 5.2.
            yValsCV.add(new Entry(i, cvValues.get(i).floatValue()*100));

            if (TrainingFormatter.debugLogging) Log.i(logTag, "Results "+i+" "+trendLabels.get(i));

            yValsTrainingLoad.add(new BarEntry(i, trainingLoads.get(i).floatValue()));
            // Every detected-trend bar has the same height of 10, so that chart is a row of equal
            // bars whose colour alone shows the trend label for each point.
            yValsDetectedTrend.add(new BarEntry(i, 10));
            trainingLoadColors.add(getTrendColor(trendLabels.get(i)));

            // Shift the stored date by the local time zone's raw offset before formatting
            TimeZone local = new GregorianCalendar().getTimeZone();
            int offset = local.getRawOffset();
            // getRawOffset is in milliseconds and leaves out daylight saving; an offset of 3600000
            // ms (one hour) becomes -60 minutes, so the date moves back one hour before
            // formatting.
            Date displayDate = DateUtils.addMinutes(dates.get(i), -offset / 1000 / 60);

            // A profile metric of 1 gives day/month labels, any other value month/day.
            if (profile.getMetric()==1)
                xValsHRV.add("" + dFormat.format("dd/MM", displayDate) + "");
            else
                xValsHRV.add("" + dFormat.format("MM/dd", displayDate) + "");
        }
        // Bar values are not drawn as text; the blank formatter returns an empty string for each
        // bar.
        BarDataSet trainingLoadDataSet = new BarDataSet(yValsTrainingLoad, "");

        trainingLoadDataSet.setColor(ContextCompat.getColor(this, ((nightMode) ? R.color.color_light_blue : R.color.color_dark_blue)));
        trainingLoadDataSet.setHighlightEnabled(false);
        trainingLoadDataSet.setValueFormatter(new BlankValueFormatter());

        BarDataSet detectedTrendDataSet = new BarDataSet(yValsDetectedTrend, "");
        detectedTrendDataSet.setColors(trainingLoadColors);
        detectedTrendDataSet.setHighlightEnabled(false);
        detectedTrendDataSet.setValueFormatter(new BlankValueFormatter());

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(yVals, "");
        set1.setColor((nightMode)?ContextCompat.getColor(this, R.color.color_bkg_light):ContextCompat.getColor(this, R.color.color_dark_gray));
        // The four line sets share one style: a smooth curve without point markers, with values
        // printed through a formatter that shows only some points.
        set1.setMode(Mode.CUBIC_BEZIER);
        set1.setDrawValues(true);
        set1.setLineWidth(4.0F);
        set1.setValueTextSize(12.0F);
        set1.setDrawCircles(false);
        set1.setValueFormatter(new DecimalValueFormatter());
        set1.setValueTextColor((nightMode)? ContextCompat.getColor(this, R.color.color_light_gray):ContextCompat.getColor(this, R.color.color_dark_gray));

        LineDataSet set2 = new LineDataSet(yValsHR, "");
        set2.setColor((nightMode)?ContextCompat.getColor(this, R.color.color_bkg_light):ContextCompat.getColor(this, R.color.color_dark_gray));
        set2.setMode(Mode.CUBIC_BEZIER);
        set2.setDrawValues(true);
        set2.setLineWidth(4.0F);
        set2.setValueTextSize(12.0F);
        set2.setDrawCircles(false);
        // Heart rate labels are whole numbers, while the HRV, normalised HRV and CV lines use one
        // decimal place.
        set2.setValueFormatter(new IntegerValueFormatter());
        if (!nightMode) set2.setValueTextColor(ContextCompat.getColor(this, R.color.color_dark_gray));
        else set2.setValueTextColor(ContextCompat.getColor(this, R.color.color_light_gray));

        LineDataSet set3 = new LineDataSet(yValsNormHRV, "");
        set3.setColor((nightMode)?ContextCompat.getColor(this, R.color.color_bkg_light):ContextCompat.getColor(this, R.color.color_dark_gray));
        set3.setMode(Mode.CUBIC_BEZIER);
        set3.setDrawValues(true);
        set3.setLineWidth(4.0F);
        set3.setValueTextSize(12.0F);
        set3.setDrawCircles(false);
        set3.setValueFormatter(new DecimalValueFormatter());
        if (!nightMode) set3.setValueTextColor(ContextCompat.getColor(this, R.color.color_dark_gray));
        else set3.setValueTextColor(ContextCompat.getColor(this, R.color.color_light_gray));

        LineDataSet set4 = new LineDataSet(yValsCV, "");
        set4.setColor((nightMode)?ContextCompat.getColor(this, R.color.color_bkg_light):ContextCompat.getColor(this, R.color.color_dark_gray));
        set4.setMode(Mode.CUBIC_BEZIER);
        set4.setDrawValues(true);
        set4.setLineWidth(4.0F);
        set4.setValueTextSize(12.0F);
        set4.setDrawCircles(false);
        set4.setValueFormatter(new DecimalValueFormatter());
        set4.setValueTextColor((nightMode)? ContextCompat.getColor(this, R.color.color_light_gray):ContextCompat.getColor(this, R.color.color_dark_gray));

        // All six charts use the same label list, which is valid because every series has one
        // entry per point at the same index.
        styleChart(chartHRV, xValsHRV, false);
        styleChart(chartHR, xValsHRV, false);
        styleChart(chartNormHRV, xValsHRV, false);
        styleChart(chartCV, xValsHRV, false);
        styleChart(chartTrainingLoad, xValsHRV, false);
        styleChart(chartDetectedTrend, xValsHRV, false);

        // Each chart gets its own CombinedData holding only one kind of data: a line for the four
        // measures and bars for training load and detected trend.
        CombinedData comboDataHRV = new CombinedData();
        LineData data1 = new LineData();
        data1.addDataSet(set1);
        comboDataHRV.setData(data1);

        CombinedData comboDataHR = new CombinedData();
        LineData data2 = new LineData();
        data2.addDataSet(set2);
        comboDataHR.setData(data2);

        CombinedData comboDataNormHRV = new CombinedData();
        LineData data3 = new LineData();
        data3.addDataSet(set3);
        comboDataNormHRV.setData(data3);

        CombinedData comboDataCV = new CombinedData();
        LineData data4 = new LineData();
        data4.addDataSet(set4);
        comboDataCV.setData(data4);

        BarData barData = new BarData(trainingLoadDataSet);
        CombinedData comboData = new CombinedData();
        comboData.setData(barData);

        BarData barDataDetectedTrend = new BarData(detectedTrendDataSet);
        CombinedData comboDataDetectedTrend = new CombinedData();
        comboDataDetectedTrend.setData(barDataDetectedTrend);

        chartHRV.setData(comboDataHRV);
        chartHR.setData(comboDataHR);
        chartNormHRV.setData(comboDataNormHRV);
        chartCV.setData(comboDataCV);
        chartTrainingLoad.setData(comboData);
        chartDetectedTrend.setData(comboDataDetectedTrend);

        // notifyDataSetChanged makes each chart recompute its ranges from the new data, and
        // invalidate then redraws it.
        chartHRV.notifyDataSetChanged();
        chartHRV.invalidate();

        chartHR.notifyDataSetChanged();
        chartHR.invalidate();

        chartNormHRV.notifyDataSetChanged();
        chartNormHRV.invalidate();

        chartCV.notifyDataSetChanged();
        chartCV.invalidate();

        chartTrainingLoad.notifyDataSetChanged();
        chartTrainingLoad.invalidate();

        chartDetectedTrend.notifyDataSetChanged();
        chartDetectedTrend.invalidate();
        return true;
    }

    /**
     * Hides both y axes and the legend, puts date labels under the x axis and turns off dragging
     * and axis scaling. The showGrid argument is not read here.
     */
    private void styleChart(final CombinedChart chart, final ArrayList<String> labels, boolean showGrid) {
        YAxis yAxis = chart.getAxisRight();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setEnabled(false);

        yAxis = chart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if (nightMode)
            xAxis.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
        // Axis values are entry indices, so each one is cast to int and used to look up the label
        // list; a value outside 0..size-1 would throw.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                return labels.get((int) v);
            }
        });

        chart.getLegend().setEnabled(false);

        chart.setDrawGridBackground(false);

        Description d = new Description();
        d.setText("");

        chart.setDescription(d);
        // Dragging and both scale directions are off, so the whole series stays in view.
        chart.setDragEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setPinchZoom(true);
        chart.setNoDataText("-");
    }

    /**
     * Formatter that hides every value label by returning an empty string; its DecimalFormat is
     * never used in formatting.
     */
    public class BlankValueFormatter implements IValueFormatter {
        private DecimalFormat formatter;

        public BlankValueFormatter() {
            formatter = new DecimalFormat("###,###,##");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }

    /**
     * Prints one decimal place with digit grouping, but only for values of at least 0.000001 whose
     * x index is a multiple of 10, which keeps the labels sparse.
     */
    public class DecimalValueFormatter implements IValueFormatter {
        private DecimalFormat formatter;

        public DecimalValueFormatter() {
            formatter = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // For example, x = 15 gives "", x = 20 with 54.37 gives "54.4", and a value of 0 at x
            // = 0 gives "" because zero counts as no data.
            if (value<0.000001 || (((int) entry.getX()) % 10!=0))
                return "";
            else
                return formatter.format(value);
        }
    }

    /**
     * Same rule as DecimalValueFormatter but rounds to a whole number; DecimalFormat's default
     * half-even rounding turns 61.7 into "62".
     */
    public class IntegerValueFormatter implements IValueFormatter {
        private DecimalFormat formatter;

        public IntegerValueFormatter() {
            formatter = new DecimalFormat("###");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Points whose x index is not a multiple of 10, and values below 0.000001, get no
            // label.
            if (value<0.000001 || (((int) entry.getX()) % 10!=0))
                return "";
            else
                return formatter.format(value);
        }
    }

    /**
     * Maps a full trend label, compared ignoring case, to a bar colour; two labels share each
     * colour for coping well and for maladaptation. Any label not listed, including partial
     * matches, falls back to the same colour as "No strong trend detected".
     */
    private int getTrendColor(String detectedTrend) {
        int color = 0;
        if (detectedTrend.equalsIgnoreCase("Coping well with training") || detectedTrend.equalsIgnoreCase("Coping well with training, but might want to change things a bit"))
            color = ContextCompat.getColor(this, R.color.color_training_load_2);
        else if (detectedTrend.equalsIgnoreCase("No strong trend detected"))
            color = ContextCompat.getColor(this, R.color.color_training_load_0);
        else if (detectedTrend.equalsIgnoreCase("Maladaptation to training") || detectedTrend.equalsIgnoreCase("Maladaptation to training and increased risk of accumulating fatigue"))
            color = ContextCompat.getColor(this, R.color.color_training_load_4);
        else if (detectedTrend.equalsIgnoreCase("Accumulated fatigue"))
            color = ContextCompat.getColor(this, R.color.color_red);
        else if (detectedTrend.equalsIgnoreCase("Having some trouble adapting to a more intense training phase"))
            color = ContextCompat.getColor(this, R.color.color_training_load_3);
        else color = ContextCompat.getColor(this, R.color.color_training_load_0);
        return color;
    }
}
