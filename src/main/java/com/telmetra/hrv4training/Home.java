package com.telmetra.hrv4training;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.telmetra.hrv4training.acq.bluetooth.BluetoothMeasureActivity;
import com.telmetra.hrv4training.acq.c.CM;
import com.telmetra.hrv4training.acq.measure.MeasureHrvActivity;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.ThemeHelper;

/**
 * Launcher screen: the app's toolbar and the shared navigation drawer.
 */
public class Home extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    boolean useNightMode;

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_home);
        ThemeHelper.styleNavigationView(navigationView, this, useNightMode);
        navigationView.setNavigationItemSelectedListener(this);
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
        startActivity(new Intent(this, mode == 1 ? BluetoothMeasureActivity.class : mode == 2 ? MeasureHrvActivity.class : CM.class));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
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
