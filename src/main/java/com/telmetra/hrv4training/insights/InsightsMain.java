/*
 * Activity that shows an insights dashboard of eight panels and works out, for each panel, whether
 * enough recent data exists to unlock it. onCreate reads the display preferences to pick dialog
 * themes and night coloring, loads the first stored user profile, and counts daily summaries over
 * several fixed day windows. It then writes a progress line under each panel whose count is below
 * its threshold, and wires each panel button to a detail screen. The navigation drawer routes to
 * other screens, and its export item offers email or Dropbox, asking for storage permission on API
 * 23+. onRequestPermissionsResult resumes the chosen export route, and onResume saves any Dropbox
 * token that the export path later reads from the same preferences.
 */
package com.telmetra.hrv4training.insights;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.Baseline;
import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.CoachInfoPage;
import com.telmetra.hrv4training.History;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.PopulationComparison;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.Resources;
import com.telmetra.hrv4training.SettingsActivity;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.dropbox.core.android.Auth;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InsightsMain extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Tag passed to every Log call in this activity.
     */
    private static String logTag = "I";
    /**
     * Chosen in onCreate from the night-mode preference: CustomAlertDialogNight in night mode,
     * CustomAlertDialogLight otherwise.
     */
    private int customAlertDialogTheme;
    /**
     * Theme for every AlertDialog this activity builds (export chooser, intro, permission notice);
     * it must be set in onCreate before any of them is built.
     */
    private int alertDialogTheme;
    /**
     * Editor on DISPLAY_SETTINGS_PREFERENCES, created in onCreate; it persists the intro "don't
     * show" flag and the Dropbox access token, and commit() writes synchronously.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Preference file read by the Dropbox export path for the stored access token; the same file
     * that onResume writes the token into.
     */
    private SharedPreferences displayPrefs;
    /**
     * True only when USE_NIGHT_MODE is exactly 2; the default 0 and every other value mean light
     * coloring. It is also used in onResume to style the navigation view.
     */
    boolean nightMode;
    private int counter = 0;


    /**
     * Maps the selected drawer item id to an action. Most items start their screen and finish this
     * one, so screens do not pile up on the back stack. Settings opens without finishing, and
     * export opens a dialog instead. Every branch closes the drawer, and returning true marks the
     * item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Intent intent;

        int id = item.getItemId();
        // Built on each selection but only used by the export dialog's listener; it is final so
        // the anonymous listener can capture it.
        final DataExporter exporter = new DataExporter(InsightsMain.this);
        if (id == R.id.nav_history) {

            intent = new Intent(InsightsMain.this, History.class);

            startActivity(intent);
            // finish() only schedules destruction, so the drawer lookup and close below still run
            // on the live view.
            finish();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_baseline) {

            intent = new Intent(InsightsMain.this, Baseline.class);

            startActivity(intent);
            finish();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_population) {

            intent = new Intent(InsightsMain.this, PopulationComparison.class);

            startActivity(intent);
            finish();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_insights) {

            // Restarts this same activity; the new instance runs onCreate again and recounts all
            // panel data.
            intent = new Intent(InsightsMain.this, InsightsMain.class);

            startActivity(intent);
            finish();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_resources) {

            intent = new Intent(InsightsMain.this, Resources.class);

            startActivity(intent);
            finish();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_coach) {

            intent = new Intent(InsightsMain.this, CoachInfoPage.class);

            startActivity(intent);
            finish();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_export) {

            // Export chooser: index 0 of export_modalities sends by email and index 1 goes to
            // Dropbox; any other index does nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
            builder.setTitle(R.string.export_choose_how)
                    .setItems(R.array.export_modalities, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == 0) {
                                // Runtime permission checks exist only from API 23; on older
                                // versions the permission is granted at install, so the export
                                // runs directly.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                                            == PackageManager.PERMISSION_GRANTED) {
                                        if (TrainingFormatter.debugLogging)
                                            Log.i(logTag, "Permission is granted");
                                        exporter.sendEmail();
                                    } else {
                                        // Request code levelOne tells onRequestPermissionsResult
                                        // to continue with the email export once access is
                                        // granted.
                                        ActivityCompat.requestPermissions(InsightsMain.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, TrainingFormatter.levelOne);
                                    }
                                } else {
                                    exporter.sendEmail();
                                }

                            } else if (which == 1) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                                            == PackageManager.PERMISSION_GRANTED) {
                                        if (TrainingFormatter.debugLogging)
                                            Log.i(logTag, "Permission is granted");
                                        // An empty stored token means Dropbox has not been
                                        // authorised yet, so OAuth is started instead of an
                                        // upload. After onResume stores the returned token, the
                                        // next Dropbox choice takes the upload branch.
                                        String accessToken = displayPrefs.getString("DROPBOX_ACCESS_TOKEN", "");
                                        if (accessToken.length() == 0) {
                                            if (TrainingFormatter.debugLogging)
                                                Log.i(logTag, "No access token stored, call APIs");
                                            Auth.startOAuth2Authentication(InsightsMain.this, Home.dropboxAppKey);
                                        } else {
                                            if (TrainingFormatter.debugLogging)
                                                Log.i(logTag, "We have access token, upload file");
                                            exporter.uploadToDropbox();
                                        }
                                    } else {
                                        // Request code levelTwo makes onRequestPermissionsResult
                                        // start the Dropbox OAuth flow after a grant, even if a
                                        // token is already stored.
                                        ActivityCompat.requestPermissions(InsightsMain.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, TrainingFormatter.levelTwo);
                                    }
                                } else {
                                    // Pre-API-23 path: the same token logic as above, without any
                                    // permission check.
                                    String accessToken = displayPrefs.getString("DROPBOX_ACCESS_TOKEN", "");
                                    if (accessToken.length() == 0) {
                                        if (TrainingFormatter.debugLogging)
                                            Log.i(logTag, "No access token stored, call APIs");
                                        Auth.startOAuth2Authentication(InsightsMain.this, Home.dropboxAppKey);
                                    } else {
                                        if (TrainingFormatter.debugLogging)
                                            Log.i(logTag, "We have access token, upload file");
                                        exporter.uploadToDropbox();
                                    }
                                }
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);

            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_settings) {

            // Settings is not finished behind, so pressing back there returns to this screen in
            // its current state.
            startActivity(new Intent(this, SettingsActivity.class));

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);

            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_home) {

            intent = new Intent(this, Home.class);
            startActivity(intent);
            finish();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);

        } else {

            // Ids not matched above only close the drawer.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
            drawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    /**
     * Back first closes an open drawer. Otherwise it goes to Home and finishes here, because the
     * drawer routes finish the screen they leave and the back stack may not lead to Home.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent intent = new Intent(InsightsMain.this, Home.class);
            startActivity(intent);
            finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insights_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_insights);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_insights);
        // Links the toolbar's navigation icon to the drawer; syncState() aligns the icon with the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        displayPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
                Context.MODE_PRIVATE);
        prefsEditor = displayPrefs.edit();

        setTitle(R.string.menu_insights);

        // By default dialog theme is for Light Coloring.
        customAlertDialogTheme = R.style.CustomAlertDialogLight;
        alertDialogTheme = R.style.AlertDialogLight;
        // Same preference file as displayPrefs; this handle is also read near the end of onCreate
        // for the intro flag.
        SharedPreferences sharedPref = getSharedPreferences(
                "DISPLAY_SETTINGS_PREFERENCES",
                Context.MODE_PRIVATE);
        int nightModePref = sharedPref.getInt("USE_NIGHT_MODE", 0);
        nightMode = nightModePref == 2;
        if (nightMode)
            alertDialogTheme = R.style.AlertDialogDark;
        else
            alertDialogTheme = R.style.AlertDialogLight;

        if (nightMode)
            customAlertDialogTheme = R.style.CustomAlertDialogNight;
        else
            customAlertDialogTheme = R.style.CustomAlertDialogLight;

        // Night mode recolors the root background to dark gray and sets text colors recursively
        // under it. It also swaps all eight panel backgrounds to the inverted block drawable.
        if (nightMode) {
            int lightColor = ThemeHelper.getLightColorAlt(this);
            int darkColor = ThemeHelper.getDarkColorAlt(this);

            // Colors for background and text
            RelativeLayout backgroundView = (RelativeLayout)
                    findViewById(R.id.activity_user_background_data);
            backgroundView.setBackgroundColor(
                    ContextCompat.getColor(InsightsMain.this, R.color.color_dark_gray));
            ThemeHelper.setTextColorRecursive(backgroundView, lightColor,
                    ContextCompat.getColor(InsightsMain.this, R.color.color_dark_gray));

            // Background drawable for panels
            ((LinearLayout) findViewById(R.id.insights_panel1)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.insights_panel2)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.insights_panel3)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.insights_panel4)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.insights_panel5)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.insights_panel6)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.insights_panel7)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            ((LinearLayout) findViewById(R.id.insights_panel8)).setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
        }

        // Basic info.
        UserDao uDao = new UserDao(this);
        // The DAO is opened only for these reads and closed right after. If no user exists,
        // uProfile stays null and panel 8 keeps its layout text.
        uDao.open();
        UserProfile uProfile = null;
        if (uDao.getAllUsers().size() == 0) {
            if (TrainingFormatter.debugLogging)
                Log.i(logTag, "No user found, we should never get here");
        } else {
            uProfile = uDao.getAllUsers().get(0);
        }
        uDao.close();

        // Content for panel 8
        TextView p8Description = (TextView) findViewById(R.id.insights_panel8_description);
        if (uProfile != null) {
            // Metric value 1 selects the localized5 description, and any other value selects
            // localized5b.
            if (uProfile.getMetric() == 1)
                p8Description.setText(R.string.insights_lactate_threshold_localized5);
            else p8Description.setText(R.string.insights_lactate_threshold_localized5b);
        }

        // Counters of measurements and trainings over the recent period
        List<DailySummary> currentResults = BackendlessSync.getSummariesBetween(DateUtils.addMinutes(new Date(),
                -TrainingFormatter.maxHeartSpan * 24 * 60), new Date(), this);
        int totalHrv = 0, totalTrainings = 0;
        // A summary counts as an HRV measurement when rmssd > 0 and as a training when intensity >
        // 0; one day can count for both.
        for (int i = 0; i < currentResults.size(); i++) {
            if (currentResults.get(i).getRmssd() > 0)
                totalHrv += 1;
            if (currentResults.get(i).getTrainingIntensity() > 0)
                totalTrainings += 1;
        }

        // Counters over the trends period, one day at a time
        int trendsDays = TrainingFormatter.CONSTANT_TWENTY_TWENTYILESTONE;
        // The window starts CONSTANT_TWENTY_TWENTYILESTONE days before now. The loop looks up day
        // offsets 1..N, so the last lookup lands on now: with N = 3, days start+1, start+2 and
        // start+3 = now are read.
        Date trendsStart = DateUtils.addMinutes(DateUtils.now(), -TrainingFormatter.CONSTANT_TWENTY_TWENTYILESTONE * 24 * 60);
        int trendsHrv = 0, totalHeartRate = 0, fitnessHeartRate = 0, totalMatching = 0, totalRpe = 0;
        for (int i = 0; i < trendsDays; i++) {
            DailySummary summary = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(trendsStart, 24 * 60 * (i + 1)), this);
            // Days with no stored summary are skipped and count toward nothing.
            if (summary != null) {
                if (summary.getRmssd() > 0)
                    trendsHrv += 1;
                summary.getTrainingIntensity();
                if (summary.getTrainingAvgHeartrate() > 0)
                    totalHeartRate += 1;
                if (summary.getTrainingAvgHeartrateRun() > 0)
                    fitnessHeartRate += 1;
                // A bike session counts as matching only when both its average heart rate and its
                // average watts are positive.
                if (summary.getTrainingAvgHrBike() > 0 && summary.getTrainingAvgWatts() > 0)
                    totalMatching += 1;
                if (summary.getTrainingRpe() > 0)
                    totalRpe += 1;
            }
        }

        // [1] Training load.
        // Show missing data if needed.
        if (totalTrainings >= TrainingFormatter.rangeOneEnd)
            ((TextView) findViewById(R.id.textMissingDataTrainingLoad)).setText("");
        else
            ((TextView) findViewById(R.id.textMissingDataTrainingLoad)).setText(getString(R.string.insights_progress) + " " +
                    totalTrainings + "/" + TrainingFormatter.rangeOneEnd + " trainings");

        // [2] Acute changes.
        // Show missing data if needed.
        if (totalHrv >= TrainingFormatter.sessionMinutes && totalTrainings >= TrainingFormatter.shortIntervalSeconds)
            ((TextView) findViewById(R.id.textMissingDataAcute)).setText("");
        else {
            ((TextView) findViewById(R.id.textMissingDataAcute)).setText(getString(R.string.insights_progress) + " " +
                    totalHrv + "/" + TrainingFormatter.sessionMinutes + " " + getString(R.string.insights_measurements) + ", " +
                    totalTrainings + "/" + TrainingFormatter.shortIntervalSeconds + " " + getString(R.string.insights_trainings));
        }

        // [3] Trends.
        if (trendsHrv >= TrainingFormatter.fortyUnits)
            ((TextView) findViewById(R.id.textMissingDataTrends)).setText("");
        else {
            ((TextView) findViewById(R.id.textMissingDataTrends)).setText(getString(R.string.insights_progress) + " " +
                    trendsHrv + "/" + TrainingFormatter.fortyUnits + " " + getString(R.string.insights_measurements));
        }

        // [4] Correlations.
        if (trendsHrv >= TrainingFormatter.weekDaysA && trendsHrv >= TrainingFormatter.weekDaysB)
            ((TextView) findViewById(R.id.textMissingDataCorrelations)).setText("");
        else {
            ((TextView) findViewById(R.id.textMissingDataCorrelations)).setText(getString(R.string.insights_progress) + " " +
                    trendsHrv + "/" + TrainingFormatter.weekDaysA + " " + getString(R.string.insights_measurements) + ", " +
                    totalTrainings + "/" + TrainingFormatter.shortIntervalSeconds + " " + getString(R.string.insights_trainings));
        }

        // [5] Trends in fitness.
        // Missing data is shown only while both heart rate counts are below the minimum;
        // the larger of the two is reported.
        if (fitnessHeartRate < TrainingFormatter.monthsB && totalMatching < TrainingFormatter.monthsB) {
            // Picks the larger count: matching 3 and run 5 give 5. On a tie the run count is used,
            // which is the same number.
            int bestCount = totalMatching > fitnessHeartRate ? totalMatching : fitnessHeartRate;
            ((TextView) findViewById(R.id.textMissingDataFitness)).setText(getString(R.string.insights_progress) + " " +
                    bestCount + "/" + TrainingFormatter.monthsB + " " + getString(R.string.insights_trainings_heart_rate));
        } else
            ((TextView) findViewById(R.id.textMissingDataFitness)).setText("");

        // [6] Periodization insights.
        if (totalHeartRate >= TrainingFormatter.monthsB || totalRpe >= TrainingFormatter.monthsB)
            ((TextView) findViewById(R.id.textMissingDataPeriodization)).setText("");
        else {
            ((TextView) findViewById(R.id.textMissingDataPeriodization)).setText(getString(R.string.insights_progress) + " " +
                    totalHeartRate + "/" + TrainingFormatter.monthsB + " " + getString(R.string.insights_trainings_heart_rate) + " " +
                    totalRpe + "/" + TrainingFormatter.monthsB + getString(R.string.insights_trainings_rpe));
        }

        // [7] Lactate threshold estimate, over the last 45 days.
        Date lactateDurationEnd = DateUtils.addMinutes(DateUtils.now(), -45 * 24 * 60);
        ArrayList<DailySummary> lactateResults = new ArrayList<DailySummary>();
        for (int i = 0; i < 45; i++) {
            Date dtp = DateUtils.addMinutes(lactateDurationEnd, 24 * 60 * (i + 1));
            DailySummary dsp = BackendlessSync.getSummaryForDate(dtp, this);
            if (dsp != null)
                if (dsp.getTrainingAvgHeartrateRun() > 0)
                    lactateResults.add(dsp);
        }
        if (lactateResults.size() >= TrainingFormatter.defaultRest)
            ((TextView) findViewById(R.id.textMissingDataLactateThreshold)).setText("");
        else {
            ((TextView) findViewById(R.id.textMissingDataLactateThreshold)).setText(getString(R.string.insights_progress) + " " +
                    lactateResults.size() + "/" + TrainingFormatter.defaultRest + " " + getString(R.string.insights_trainings_heart_rate));
        }

        // [8] Summary data.
        ((TextView) findViewById(R.id.textMissingDataSummaries)).setText("");


        ((Button) findViewById(R.id.buttonInsightsTrainingload)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Go to Training Load Analysis
                        Intent intent = new Intent(InsightsMain.this, TrainingLoadAnalysis.class);
                        startActivity(intent);
                    }
                });

        ((Button) findViewById(R.id.buttonInsightsCorrelations)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Go to Correlations Analysis
                        Intent intent = new Intent(InsightsMain.this, CorrelationsAnalysis.class);
                        startActivity(intent);
                    }
                });
        ((Button) findViewById(R.id.buttonInsightsVO2max)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Go to VO2max
                        Intent intent = new Intent(InsightsMain.this, Vo2MaxActivity.class);
                        startActivity(intent);
                    }
                });
        ((Button) findViewById(R.id.buttonInsightsSummaries)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Go to Summaries
                        Intent intent = new Intent(InsightsMain.this, Summaries.class);
                        startActivity(intent);
                    }
                });
        ((Button) findViewById(R.id.buttonInsightsTrends)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Go to HRV Trends
                        Intent intent = new Intent(InsightsMain.this, HrvTrendsActivity.class);
                        startActivity(intent);
                    }
                });
        ((Button) findViewById(R.id.buttonInsightsAcute)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Go to Acute HRV Changes
                        Intent intent = new Intent(InsightsMain.this, AcuteHRVChanges.class);
                        startActivity(intent);
                    }
                });
        ((Button) findViewById(R.id.buttonInsightsPeriodization)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(InsightsMain.this, Periodization.class);
                        startActivity(intent);
                    }
                });
        ((Button) findViewById(R.id.buttonInsightsLactateThreshold)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(InsightsMain.this, LactateThreshold.class);
                        startActivity(intent);
                    }
                });

        // The intro dialog is skipped once INTRO_MESSAGES_INSIGHTS equals 2. This check comes
        // last, so all panel setup above runs either way.
        if (sharedPref.getInt("INTRO_MESSAGES_INSIGHTS", 0) == 2)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(InsightsMain.this, alertDialogTheme);
        builder.setMessage(R.string.insights_intro);
        // Not cancelable, so the user must tap a button; back or an outside touch will not dismiss
        // it.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    // Ok only closes the dialog, so the intro appears again the next time this
                    // activity is created.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setNeutralButton(
                getString(R.string.global_dont_show),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stores the value 2 that the check above looks for, hiding the intro on
                        // later creations.
                        prefsEditor.putInt("INTRO_MESSAGES_INSIGHTS", 2);
                        prefsEditor.commit();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Handle permissions request result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final DataExporter exporter = new DataExporter(InsightsMain.this);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(logTag, "Permission: " + permissions[0] + "was " + grantResults[0]);
            if (requestCode == TrainingFormatter.levelOne) {
                exporter.sendEmail();
            } else if (requestCode == TrainingFormatter.levelTwo)
                Auth.startOAuth2Authentication(InsightsMain.this, Home.dropboxAppKey);

        } else {
            // Built with the same dialog theme as the other dialogs so it follows the night-mode
            // setting.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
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

    @Override
    protected void onResume() {
        super.onResume();

        // Styled and attached on every resume, so the navigation view matches nightMode and routes
        // its selections to onNavigationItemSelected.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_insights);
        ThemeHelper.styleNavigationView(navigationView, this, nightMode);
        navigationView.setNavigationItemSelectedListener(this);

        // Asks the system to rebuild the options menu before it is shown again.
        invalidateOptionsMenu();
        // After the Dropbox OAuth activity returns, this yields the new token; storing it in the
        // preferences is what lets the export path take the upload branch. A null or empty token
        // leaves any stored token unchanged.
        String accessToken = Auth.getOAuth2Token();
        if (TrainingFormatter.debugLogging)
            Log.i(logTag, "accessToken " + (accessToken == null ? "null" : "present"));
        if (accessToken != null && accessToken.length() > 0) {
            if (TrainingFormatter.debugLogging) Log.i(logTag, "Store access token in preferences ");
            prefsEditor.putString("DROPBOX_ACCESS_TOKEN", accessToken);
            prefsEditor.commit();
        }
    }

}
