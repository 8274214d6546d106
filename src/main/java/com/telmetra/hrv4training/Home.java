package com.telmetra.hrv4training;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.telmetra.hrv4training.acq.bluetooth.BluetoothMeasureActivity;
import com.telmetra.hrv4training.acq.c.CM;
import com.telmetra.hrv4training.acq.camera.CExplanationActivity;
import com.telmetra.hrv4training.acq.measure.MeasureHrvActivity;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.firstuse.LoginRegistrationActivity;
import com.telmetra.hrv4training.tags.TagsActivity;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.dropbox.core.android.Auth;

/**
 * Launcher screen: the app's toolbar and the shared navigation drawer.
 */
public class Home extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    boolean useNightMode;

    // The Dropbox app key (a placeholder: no key is set in this build).
    public static final String dropboxAppKey = "YOUR_DROPBOX_APP_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // night mode is stored as 2
        useNightMode = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("USE_NIGHT_MODE", 0) == 2;
        setTitle(R.string.menu_home);
        openRegistrationIfNoUser();
    }

    // On a fresh install there is no local user yet: registration comes first.
    private void openRegistrationIfNoUser() {
        UserDao userDao = new UserDao(this);
        userDao.open();
        boolean noUser = userDao.getAllUsers().isEmpty();
        userDao.close();
        if (noUser) {
            startActivity(new Intent(this, LoginRegistrationActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_home);
        ThemeHelper.styleNavigationView(navigationView, this, useNightMode);
        navigationView.setNavigationItemSelectedListener(this);
        storeDropboxToken();
    }

    // A Dropbox sign-in that has just returned leaves its token; it is kept for the next export.
    private void storeDropboxToken() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null && accessToken.length() > 0) {
            getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit().putString("DROPBOX_ACCESS_TOKEN", accessToken).commit();
        }
    }

    // Export by e-mail (item 0) or to Dropbox (item 1), both behind the storage permission.
    private void chooseExport() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.export_choose_how)
                .setItems(R.array.export_modalities, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (ContextCompat.checkSelfPermission(Home.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // on return from the request, the e-mail is sent or the Dropbox sign-in starts
                            ActivityCompat.requestPermissions(Home.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    which == 0 ? TrainingFormatter.levelOne : TrainingFormatter.levelTwo);
                        } else if (which == 0) {
                            new DataExporter(Home.this).sendEmail();
                        } else if (getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getString("DROPBOX_ACCESS_TOKEN", "").length() == 0) {
                            Auth.startOAuth2Authentication(Home.this, dropboxAppKey);
                        } else {
                            new DataExporter(Home.this).uploadToDropbox();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == TrainingFormatter.levelOne) {
                new DataExporter(this).sendEmail();
            } else if (requestCode == TrainingFormatter.levelTwo) {
                Auth.startOAuth2Authentication(this, dropboxAppKey);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Functionality limited")
                    .setMessage("Since writing permission has not been granted, this app will not be able to export data.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * The measure button: a real (not practice) measurement in the user's default mode, 0 camera,
     * 1 Bluetooth LE, 2 ANT+. Each screen saves into today's row, so it is made first.
     */
    public void startMeasurement(View view) {
        UserDao userDao = new UserDao(this);
        userDao.open();
        UserProfile user = userDao.getAllUsers().get(0);
        userDao.close();
        BackendlessSync.createMissingSummaries(this, user);
        CM.practiceMode = false;
        int mode = user.getSensor();
        // Until a practice run has been done (the camera screen stores PRACTICE_MODE_DONE), the
        // camera mode opens its explanation and practice screen first.
        boolean practiceDone = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("PRACTICE_MODE_DONE", 0) > 0;
        startActivity(new Intent(this, mode == 1 ? BluetoothMeasureActivity.class : mode == 2 ? MeasureHrvActivity.class
                : practiceDone ? CM.class : CExplanationActivity.class));
    }

    /**
     * The tags button: today's and yesterday's rows are made first, then handed to the tags screen.
     */
    public void startTags(View view) {
        UserDao userDao = new UserDao(this);
        userDao.open();
        UserProfile user = userDao.getAllUsers().get(0);
        userDao.close();
        BackendlessSync.createMissingSummaries(this, user);
        TagsActivity.tagData = BackendlessSync.getLatestSummary(this);
        TagsActivity.tagConfig = BackendlessSync.getYesterdaySummary(this);
        startActivity(new Intent(this, TagsActivity.class));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_export) chooseExport();
        ((DrawerLayout) findViewById(R.id.drawer_layout_home)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
