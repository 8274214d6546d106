/*
 * Shows the user's lactate threshold pace, a band around it and its trend against a recent median,
 * after an intro dialog and checks on age and BMI. onCreate applies the night or light theme,
 * loads the first user profile and derives age, BMI and genderCode. It then either shows the intro
 * dialog or, if the intro was turned off, starts EstimateTask directly when those values allow it.
 * EstimateTask scans 45 daily summaries off the UI thread, filling lastEstimate, medianEstimate
 * and user. Its onPostExecute reads those fields to fill the labels or to show an
 * insufficient-data dialog.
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
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LactateThreshold extends AppCompatActivity {
    private static String TAG = "LT";
    private SharedPreferences prefs;
    SharedPreferences.Editor editor;
    boolean nightMode;

    private UserProfile user;

    /**
     * Styles for the progress and alert dialogs, chosen in onCreate from the night-mode
     * preference; every dialog built later, including those in EstimateTask, uses them.
     */
    private int progressTheme;
    private int dialogTheme;
    /**
     * Whole years between birthdate and now, set in onCreate; with 0 the estimate is never
     * started.
     */
    double age;
    double bmi;
    /**
     * One minus the stored gender value; the task only starts when this is above -1, so stored
     * values above 1 block it.
     */
    int genderCode;

    /**
     * Set on each hasEnoughEntries call and returned by it.
     */
    private boolean hasEnoughData;
    private int entryCount = 0;

    /**
     * Both hold the stored threshold divided by 3600 and are reset to 0 at the start of each
     * hasEnoughEntries; 0 in medianEstimate means there were too few values for a trend.
     */
    double lastEstimate = 0.0;
    double medianEstimate = 0.0;

    /**
     * Runs on the EstimateTask background thread: it refreshes user, asks TrainingStatistics to
     * update the lactate threshold, then walks 45 daily summaries to fill lastEstimate and
     * medianEstimate and to count days with full HRV data. It returns true when that count reaches
     * defaultRest minus smallCountB.
     */
    private boolean hasEnoughEntries() {
        lastEstimate = 0;
        medianEstimate = 0;
        ArrayList<Double> paces = new ArrayList<Double>();

        UserDao userDao = new UserDao(this);
        userDao.open();
        List<UserProfile> users = userDao.getAllUsers();
        if (users.size() == 0) {
            if (TrainingFormatter.debugLogging) Log.i(TAG, "No user found, we should never get here");
        } else {
            // Only the first stored profile is used; if none exists, user keeps the value loaded
            // in onCreate.
            user = users.get(0);
        }
        userDao.close();

        TrainingStatistics.updateLactateThreshold(this, user);

        int bestCount = 0;

        // start is 45 days before now; the loop reads start plus (i + 1) days, so i = 0 is 44 days
        // ago and i = 44 is now itself.
        Date start = DateUtils.addMinutes(DateUtils.now(), -24 * 60 * 45);

        for (int i = 0; i < 45; i++) {
            DailySummary dailySummary = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(start, (i + 1) * 24 * 60), this);
            if (dailySummary != null) {
                // Only i below 38 feeds the median, i.e. days up to 7 days ago (i = 37 is start +
                // 38 days, now minus 7 days), so the trend compares against earlier weeks, not the
                // current one.
                if (i < 38  && dailySummary.getLactateThreshold() > 0) {
                    paces.add(dailySummary.getLactateThreshold() / 60.0 / 60.0);
                }
                // Days counted for the sufficiency check need both RMSSD and heart rate above 0,
                // whether or not they carry a threshold value.
                if (dailySummary.getRmssd() > 0 && dailySummary.getHeartrate() > 0) {
                    bestCount++;
                }
                // Days run oldest to newest, so lastEstimate ends as the newest positive value; it
                // stays 0 if there is none.
                if (dailySummary.getLactateThreshold() > 0) {
                    lastEstimate = dailySummary.getLactateThreshold() / 60.0 / 60.0;
                }
            }
        }

        // The median needs at least three values; with 0 to 2 medianEstimate stays 0 and the UI
        // shows no trend.
        if (paces.size() > 2) {
            medianEstimate = TrainingStatistics.median(paces);
        }

        if (TrainingFormatter.debugLogging) Log.i(TAG, "Entries " + bestCount);
        // For example, if defaultRest minus smallCountB were 10, nine complete days would report
        // insufficient data and ten would pass.
        if (bestCount >= TrainingFormatter.defaultRest - TrainingFormatter.smallCountB) {
            hasEnoughData = true;
        } else {
            hasEnoughData = false;
        }

        return hasEnoughData;
    }

    /**
     * Loads data in doInBackground and updates the views in onPostExecute; AsyncTask runs
     * onPostExecute after doInBackground returns, so the fields written there are ready when read.
     */
    private class EstimateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created in onPreExecute and dismissed at the end of onPostExecute.
         */
        ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Void... arg0) {

            return hasEnoughEntries();
        }

        @Override
        protected void onPostExecute(Boolean hasEnoughEntries) {
            // Skips all dialogs and view updates when the activity is closing.
            if (LactateThreshold.this.isFinishing()) {
                progressDialog = null;
                return;
            }
            AlertDialog.Builder builder;
            // Too few complete days: only the insufficient-data dialog is shown and no labels
            // change.
            if (!hasEnoughEntries) {
                builder = new AlertDialog.Builder(LactateThreshold.this, dialogTheme);

                builder.setMessage(R.string.insights_lactate_threshold_insufficient_data);
                builder.setCancelable(false);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                if (TrainingFormatter.debugLogging) Log.i(TAG, "Refresh UI");
                Date today = DateUtils.now();

                // The threshold of the summary nearest today takes priority over lastEstimate from
                // the scan.
                DailySummaryDao dao = new DailySummaryDao(LactateThreshold.this);
                dao.open();
                DailySummary rhd = null;

                UserDao userDao = new UserDao(LactateThreshold.this);
                userDao.open();
                List<UserProfile> users = userDao.getAllUsers();
                if (users.size() == 0) {
                    if (TrainingFormatter.debugLogging) Log.i(TAG, "No user found, we should never get here");
                } else {
                    user = users.get(0);
                }
                userDao.close();

                dao.open();
                // The first returned entry is taken as today's summary; a null or empty list
                // leaves rhd null and keeps lastEstimate.
                List<DailySummary> entries = dao.queryNear(today);
                dao.close();
                if (entries != null && entries.size() > 0) {
                    rhd = entries.get(0);
                }

                double estimate10km = lastEstimate;

                if (rhd != null && rhd.getLactateThreshold() > 0) {
                    estimate10km = rhd.getLactateThreshold() / 60.0 / 60.0;
                }

                if (TrainingFormatter.debugLogging) Log.i(TAG, "estimate10km " + estimate10km);

                // Values outside 0.45 to 1.5, including the 0 left when no day had a threshold,
                // get the insufficient-data dialog instead of labels.
                if (estimate10km < 0.45 || estimate10km > 1.5) {
                    builder = new AlertDialog.Builder(LactateThreshold.this, dialogTheme);

                    builder.setMessage(R.string.insights_lactate_threshold_insufficient_data);
                    builder.setCancelable(false);

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    TextView labelValueUnit = (TextView) findViewById(R.id.insights_lactate_threshold_localized_unit);
                    TextView labelValueUnit2 = (TextView) findViewById(R.id.labelLactateValueUnit);
                    // getMetric() of 1 picks kilometres; any other value picks miles, both for the
                    // unit labels and for formatTimePer10 below.
                    if (user.getMetric() == 1) {
                        labelValueUnit.setText(R.string.insights_lactate_threshold_localized5);
                        labelValueUnit2.setText("/km");
                    } else {
                        labelValueUnit.setText(R.string.insights_lactate_threshold_localized5b);
                        labelValueUnit2.setText("/mile");
                    }

                    TextView labelValue = (TextView) findViewById(R.id.labelLactateValue);
                    TextView labelMin = (TextView) findViewById(R.id.labelLactateValueMin);
                    TextView labelMax = (TextView) findViewById(R.id.labelLactateValueMax);

                    TextView labelProgress = (TextView) findViewById(R.id.labelProgressMonth);
                    Button buttonProgress = (Button) findViewById(R.id.imageProgressMonth);

                    // The value is multiplied by 60 before formatting; for example 0.8 is
                    // formatted from 48.0.
                    labelValue.setText(TrainingFormatter.formatTimePer10(estimate10km * 60.0, user.getMetric() == 1));
                    // The band is plus or minus 0.025 before scaling, 1.5 after: for 0.8 the max
                    // label comes from 49.5 and the min label from 46.5.
                    labelMax.setText(TrainingFormatter.formatTimePer10((estimate10km + 0.025) * 60, user.getMetric() == 1));
                    labelMin.setText(TrainingFormatter.formatTimePer10((estimate10km - 0.025) * 60, user.getMetric() == 1));

                    if (medianEstimate > 0) {
                        // A positive diff means the current value is below the median. With median
                        // 0.80 and current 0.81, diff is -0.01, below -0.005, so the slower arrow
                        // shows; a diff within 0.005 either way shows the equal icon.
                        double diff = medianEstimate - estimate10km;
                        if (diff < -0.005) {
                            // Current estimate is slower than the recent median
                            buttonProgress.setBackgroundResource(R.drawable.down);
                            labelProgress.setText(R.string.insights_lactate_threshold_slower);
                        } else if (diff > 0.005) {
                            // Current estimate is faster than the recent median
                            buttonProgress.setBackgroundResource(R.drawable.upinv);
                            labelProgress.setText(R.string.insights_lactate_threshold_faster);
                        } else {
                            buttonProgress.setBackgroundResource(R.drawable.grayequal);
                            labelProgress.setText(R.string.insights_lactate_threshold_same);
                        }
                    } else {
                        // No median is available (fewer than three values), so the trend shows as
                        // unchanged.
                        buttonProgress.setBackgroundResource(R.drawable.grayequal);
                        labelProgress.setText(R.string.insights_lactate_threshold_same);
                    }
                }
            }

            // Reached on every path through this method except the early isFinishing return.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        @Override
        protected void onPreExecute() {
            // Drops any dialog left from an earlier run before making a new one.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(LactateThreshold.this, progressTheme);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            // A finishing activity should not show a new window, so the dialog is created but left
            // hidden.
            if (!isFinishing()) {
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insights_lactate_threshold);
        // Night mode is on only when USE_NIGHT_MODE is exactly 2; other values, including the
        // default 0, use the light styles.
        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        editor = prefs.edit();
        int prefColor = prefs.getInt("USE_NIGHT_MODE", 0);
        nightMode = prefColor == 2;
        if (nightMode) {
            dialogTheme = R.style.AlertDialogDark;
            progressTheme = R.style.CustomAlertDialogNight;

            // In night mode, text colors are applied recursively under the root layout and the
            // four blocks get the inverted background.
            int color = ThemeHelper.getLightColorAlt(this);
            int color3 = ThemeHelper.getDarkColorAlt(this);

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_lactate_threshold);
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));

            ThemeHelper.setTextColorRecursive(layout, color,
                    ContextCompat.getColor(this, R.color.color_bkg_dark));

            LinearLayout layout3 = (LinearLayout) findViewById(R.id.layout_lactate3);
            layout3.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

            LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_lactate1);
            layout1.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

            LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_lactate2);
            layout2.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

            LinearLayout layout4 = (LinearLayout) findViewById(R.id.layout_lactate4);
            layout4.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
        } else {
            dialogTheme = R.style.AlertDialogLight;
            progressTheme = R.style.CustomAlertDialogLight;
        }
        setTitle(R.string.insights_lactate_threshold_intro_title);

        UserDao userDao = new UserDao(this);
        userDao.open();
        List<UserProfile> users = userDao.getAllUsers();
        user = users.get(0);

        userDao.close();

        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        // Final local editor so the "don't show" listener below can use it; it writes to the same
        // preferences file as the field.
        final SharedPreferences.Editor editor = prefs.edit();

        Button buttonRead = (Button) findViewById(R.id.buttonVO2maxBlog);
        buttonRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewIn) {
                // Opens the linked article in whichever app handles ACTION_VIEW for that address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/lactate-threshold-estimation"));
                startActivity(browserIntent);
            }
        });

        genderCode = 1 - user.getGender();
        // The millisecond gap is cut down to whole 365-day years with long division, so 30.9 years
        // gives 30 and under one year gives 0; Math.abs makes a birthdate after now also give a
        // positive count.
        age = Math.abs(user.getBirthdate().getTime() - DateUtils.now().getTime()) / 60 / 60 / 24 / 365 / 1000;
        bmi = user.getBmi();

        AlertDialog.Builder builder;
        // The birthday and BMI dialogs exclude each other: at most one shows, with the birthday
        // check first.
        if (this.age < 0.0) {
            builder = new AlertDialog.Builder(LactateThreshold.this, dialogTheme);
            builder.setMessage(R.string.insights_vo2max_birthday);
            builder.setCancelable(false);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (this.bmi < 0.0) {
            builder = new AlertDialog.Builder(LactateThreshold.this, dialogTheme);
            builder.setMessage(R.string.insights_vo2max_bmi);
            builder.setCancelable(false);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // A value of 2 means the intro was closed with the "don't show" button; then the estimate
        // starts at once, if allowed, and onCreate returns without the intro.
        int introSettings = prefs.getInt("INTRO_MESSAGES_INSIGHTS_LACTATE_THRESHOLD", 0);
        if (introSettings == 2) {
            // Same guard as in both intro buttons: age and BMI above 0 and genderCode above -1;
            // otherwise no estimate runs.
            if (this.age > 0.0 && this.bmi > 0.0 && this.genderCode > -1)
                new EstimateTask().execute();
            return;
        }

        builder = new AlertDialog.Builder(LactateThreshold.this, dialogTheme);
        builder.setMessage(R.string.insights_lactate_threshold_intro);
        builder.setTitle(R.string.insights_lactate_threshold_intro_title);
        builder.setCancelable(false);

        // Both buttons close the intro and start the estimate under the same guard; only the
        // neutral one also stores the preference.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (age > 0.0 && bmi > 0.0 && genderCode > -1)
                    new EstimateTask().execute();
            }
        });
        builder.setNeutralButton(getString(R.string.global_dont_show), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the next onCreate reads 2 and skips the intro.
                editor.putInt("INTRO_MESSAGES_INSIGHTS_LACTATE_THRESHOLD", 2);
                editor.commit();
                dialog.cancel();
                if (age > 0.0 && bmi > 0.0 && genderCode > -1)
                    new EstimateTask().execute();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
