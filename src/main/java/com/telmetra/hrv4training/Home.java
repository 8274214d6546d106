package com.telmetra.hrv4training;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.telmetra.hrv4training.acq.bluetooth.BluetoothMeasureActivity;
import com.telmetra.hrv4training.acq.camera.CameraHrvActivity;
import com.telmetra.hrv4training.acq.camera.CExplanationActivity;
import com.telmetra.hrv4training.acq.measure.MeasureHrvActivity;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.firstuse.LoginRegistrationActivity;
import com.telmetra.hrv4training.tags.TagsActivity;

/**
 * Launcher screen: the app's toolbar and the shared navigation drawer.
 */
public class Home extends DrawerActivity {
    // The Dropbox app key (a placeholder: no key is set in this build).
    public static final String dropboxAppKey = "YOUR_DROPBOX_APP_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDrawer(R.layout.activity_home, R.id.toolbar_home, R.id.drawer_layout_home, R.id.nav_view_home, R.string.menu_home);
        // After finish(), isFinishing() is true. makeDayRows, which takes the first user, is
        // therefore skipped when no user exists.
        openRegistrationIfNoUser();
        if (!isFinishing()) makeDayRows();
    }

    // On a fresh install there is no local user yet: registration comes first.
    private void openRegistrationIfNoUser() {
        UserDao userDao = new UserDao(this);
        userDao.open();
        boolean noUser = userDao.getAllUsers().isEmpty();
        userDao.close();
        if (noUser) {
            // finish() removes Home, so going back from registration does not return to a Home
            // with no user.
            startActivity(new Intent(this, LoginRegistrationActivity.class));
            finish();
        }
    }

    /**
     * The measure button: a real (not practice) measurement in the user's default mode, 0 camera,
     * 1 Bluetooth LE, 2 ANT+. Each screen saves into today's row, so it is made first.
     */
    public void startMeasurement(View view) {
        UserProfile user = makeDayRows();
        // practiceMode is static and outlives the camera screen, so it is cleared here for every
        // real measurement.
        CameraHrvActivity.practiceMode = false;
        int mode = user.getSensor();
        // Until a practice run has been done (the camera screen stores PRACTICE_MODE_DONE), the
        // camera mode opens its explanation and practice screen first.
        boolean practiceDone = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("PRACTICE_MODE_DONE", 0) > 0;
        // Any sensor value other than 1 or 2 takes the camera path.
        startActivity(new Intent(this, mode == 1 ? BluetoothMeasureActivity.class : mode == 2 ? MeasureHrvActivity.class
                : practiceDone ? CameraHrvActivity.class : CExplanationActivity.class));
    }

    /**
     * The tags button: today's and yesterday's rows are made first, then handed to the tags screen.
     */
    public void startTags(View view) {
        makeDayRows();
        // The summaries are passed through static fields rather than intent extras, so they must
        // be set before startActivity.
        TagsActivity.tagData = BackendlessSync.getLatestSummary(this);
        TagsActivity.tagConfig = BackendlessSync.getYesterdaySummary(this);
        startActivity(new Intent(this, TagsActivity.class));
    }

    // Today's row (and any missing since the newest one) for the local user, who is returned.
    private UserProfile makeDayRows() {
        UserDao userDao = new UserDao(this);
        userDao.open();
        // The first stored user is taken as the local one. An empty user table makes get(0) throw,
        // which onCreate avoids by checking first.
        UserProfile user = userDao.getAllUsers().get(0);
        userDao.close();
        BackendlessSync.createMissingSummaries(this, user);
        return user;
    }

    @Override
    public void onBackPressed() {
        // Unlike the other drawer screens, back with the drawer closed finishes Home instead of
        // reopening it.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }
}
