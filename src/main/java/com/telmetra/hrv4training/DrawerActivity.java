/*
 * Gives its subclasses a toolbar with a drawer toggle, and routes each drawer pick: a screen item
 * starts that screen and finishes the current one, Settings opens on top, and Export asks how to
 * export. A subclass must call setUpDrawer from onCreate before onResume runs, because onResume,
 * the item handler and onBackPressed all look views up by the ids it stores. Both export ways need
 * the storage permission. When it is missing, the request code records the chosen way so that
 * onRequestPermissionsResult can carry on with it. A Dropbox token handed back after sign-in is
 * saved in onResume and read again the next time Dropbox export is picked.
 */
package com.telmetra.hrv4training;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telmetra.hrv4training.insights.InsightsMain;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.dropbox.core.android.Auth;

/**
 * The shared navigation drawer of Home, History and PopulationComparison, handled as the first
 * commit's drawer screens (Resources, Baseline, CoachInfoPage) handle it: each item opens its
 * screen in place of this one, Settings opens on top, export by e-mail or Dropbox, back goes Home.
 */
public class DrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Read once in setUpDrawer and applied in every onResume, so a change to USE_NIGHT_MODE after
     * that shows only once setUpDrawer runs again.
     */
    boolean useNightMode;
    /**
     * Both ids stay 0 until setUpDrawer stores them; every later findViewById in this class uses
     * them, so setUpDrawer has to come first.
     */
    private int drawerId;
    private int navViewId;

    protected void setUpDrawer(int layout, int toolbarId, int drawerId, int navViewId, int title) {
        // The layout must be set first, or the toolbar and drawer lookups below find nothing.
        setContentView(layout);
        this.drawerId = drawerId;
        this.navViewId = navViewId;
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        // The toolbar has to be the action bar before the toggle is tied to it, so the toggle's
        // icon appears in it.
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(drawerId);
        // The two string ids are the descriptions the toggle gives for the open and closed states.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState sets the toolbar icon to match the drawer's current open or closed state.
        toggle.syncState();
        // night mode is stored as 2
        useNightMode = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("USE_NIGHT_MODE", 0) == 2;
        setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Styling and the listener are redone on each resume, so the night-mode look is applied
        // again every time the screen returns.
        NavigationView navigationView = (NavigationView) findViewById(navViewId);
        ThemeHelper.styleNavigationView(navigationView, this, useNightMode);
        navigationView.setNavigationItemSelectedListener(this);
        // A Dropbox sign-in that has just returned leaves its token; it is kept for the next export.
        String accessToken = Auth.getOAuth2Token();
        // Only a non-empty token is stored; commit writes the preference synchronously, so
        // chooseExport can read it straight away.
        if (accessToken != null && accessToken.length() > 0) {
            getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit().putString("DROPBOX_ACCESS_TOKEN", accessToken).commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any id not in this chain maps to null and falls through to the Settings and Export
        // checks; an id that matches none of them just closes the drawer.
        Class<? extends Activity> screen = id == R.id.nav_home ? Home.class
                : id == R.id.nav_history ? History.class
                : id == R.id.nav_baseline ? Baseline.class
                : id == R.id.nav_population ? PopulationComparison.class
                : id == R.id.nav_insights ? InsightsMain.class
                : id == R.id.nav_resources ? Resources.class
                : id == R.id.nav_coach ? CoachInfoPage.class : null;
        if (screen != null) {
            // The new screen replaces this one, and finishing here keeps drawer screens from
            // piling up on the back stack; back from the new screen is then handled by its own
            // onBackPressed.
            startActivity(new Intent(this, screen));
            finish();
        } else if (id == R.id.nav_settings) {
            // Settings opens on top, so going back returns to this screen.
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_export) {
            // The dialog opens before the drawer closes on the next line; both happen on the same
            // tap.
            chooseExport();
        }
        ((DrawerLayout) findViewById(drawerId)).closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as handled.
        return true;
    }

    // Export by e-mail (item 0) or to Dropbox (item 1), both behind the storage permission.
    private void chooseExport() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.export_choose_how)
                .setItems(R.array.export_modalities, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry in export_modalities: 0 for
                        // e-mail, any other value for Dropbox.
                        Activity activity = DrawerActivity.this;
                        // The two request codes only tell the ways apart; if levelOne and levelTwo
                        // were equal, onRequestPermissionsResult would always take the e-mail
                        // branch.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // on return from the request, the e-mail is sent or the Dropbox sign-in starts
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    which == 0 ? TrainingFormatter.levelOne : TrainingFormatter.levelTwo);
                        } else if (which == 0) {
                            new DataExporter(activity).sendEmail();
                        } else if (getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getString("DROPBOX_ACCESS_TOKEN", "").length() == 0) {
                            Auth.startOAuth2Authentication(activity, Home.dropboxAppKey);
                        } else {
                            new DataExporter(activity).uploadToDropbox();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android gives an empty result array when the request is cancelled, and that is treated
        // the same as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The code sent in chooseExport tells which way was chosen before the permission
            // prompt.
            if (requestCode == TrainingFormatter.levelOne) {
                new DataExporter(this).sendEmail();
            } else if (requestCode == TrainingFormatter.levelTwo) {
                Auth.startOAuth2Authentication(this, Home.dropboxAppKey);
            }
        } else {
            // This dialog follows any unsuccessful result, whichever request code it came with.
            new AlertDialog.Builder(this)
                    .setTitle("Functionality limited")
                    .setMessage("Since writing permission has not been granted, this app will not be able to export data.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(drawerId);
        // Back closes an open drawer first; only with the drawer shut does it leave.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Leaving always goes to Home and finishes this screen, so back never returns to an
            // earlier drawer screen. Home overrides this to finish instead.
            startActivity(new Intent(this, Home.class));
            finish();
        }
    }
}
