/*
 * A drawer-based screen showing coach information with two buttons that open a web page. Drawer
 * items start other screens and finish this one. The export item offers email or Dropbox upload,
 * and from API 23 each path first checks write-storage permission and otherwise requests it with
 * its own request code. onRequestPermissionsResult reads that code to continue the chosen path.
 * Dropbox authentication leaves the screen, and onResume then stores the returned token in the
 * display preferences, where the export path reads it on the next pick. The stored night-mode
 * value picks the dialog themes and recolours the layout.
 */
package com.telmetra.hrv4training;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.telmetra.hrv4training.insights.InsightsMain;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.dropbox.core.android.Auth;

public class CoachInfoPage extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Log tag shared by every log call on this screen.
     */
    private static String TAG = "C";
    /**
     * Default for the night-mode preference; 0 reads as not dark.
     */
    private int defaultFlag = 0;
    /**
     * Style resources picked in onCreate from the night-mode value. alertDialogTheme styles the
     * export and permission-denied dialogs.
     */
    private int alertDialogTheme, customAlertDialogTheme;
    /**
     * Preferences named DISPLAY_SETTINGS_PREFERENCES hold both the night-mode value and the
     * Dropbox token. The editor is created once in onCreate and reused in onResume.
     */
    private SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * True when the stored value is 2. It is read once in onCreate and passed to the navigation
     * styling on every resume.
     */
    boolean useNightMode;
    /**
     * Each screen item starts its target and finishes this activity, so Back from the target does
     * not return here. Export and settings keep this screen alive. Every path closes the drawer
     * and returns true to mark the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        DrawerLayout drawer1 = (DrawerLayout) findViewById(R.id.drawer_layout_coach);
        // The exporter is created on every selection and captured by the dialog listener, so it
        // survives until the user picks an option.
        final DataExporter exporter = new DataExporter(this);
        if (id == R.id.nav_home) {
            Intent hIntent = new Intent(this, Home.class);
            startActivity(hIntent);
            finish();
        } else if (id == R.id.nav_history) {
            Intent iIntent = new Intent(this, History.class);
            startActivity(iIntent);
            finish();
        } else if (id == R.id.nav_baseline) {
            Intent iIntent = new Intent(this, Baseline.class);
            startActivity(iIntent);
            finish();
        } else if (id == R.id.nav_population) {
            Intent iIntent = new Intent(this, PopulationComparison.class);
            startActivity(iIntent);
            finish();
        } else if (id == R.id.nav_insights) {
            Intent iIntent = new Intent(this, InsightsMain.class);
            startActivity(iIntent);
            finish();
        } else if (id == R.id.nav_resources) {
            Intent i = new Intent(this, Resources.class);
            startActivity(i);
            finish();
        } else if (id == R.id.nav_coach) {
            // Choosing this same screen replaces the current instance with a fresh one.
            Intent i = new Intent(this, CoachInfoPage.class);
            startActivity(i);
            finish();
        }  else if (id == R.id.nav_export) {
            // The dialog follows the night-mode theme. Its listener runs after this method has
            // already closed the drawer and returned.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, alertDialogTheme);
            builder.setTitle(R.string.export_choose_how)
                    .setItems(R.array.export_modalities, new DialogInterface.OnClickListener() {
                        // Item 0 exports by email and item 1 by Dropbox; any other index does
                        // nothing.
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            if (which==0) {
                                // Below API 23, permissions are granted at install, so email
                                // export runs at once. Otherwise a denied permission is requested
                                // with levelOne, and the result handler then sends the email.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    exporter.sendEmail();
                                } else if (CoachInfoPage.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(TAG, "Permission is granted");
                                    }
                                    exporter.sendEmail();
                                } else {
                                    //request the permission. You can check the result in onRequestPermissionsResult().
                                    ActivityCompat.requestPermissions(CoachInfoPage.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            TrainingFormatter.levelOne);
                                }
                            } else if (which==1){
                                // This path mirrors the email path. The permission request uses
                                // levelTwo, which the result handler answers by starting
                                // authentication.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    //get access token from preferences
                                    String accessToken = preferences.getString("DROPBOX_ACCESS_TOKEN", "");
                                    // A stored token of length 0 counts as none. Authentication
                                    // then leaves this screen, and onResume only saves the token,
                                    // so the upload runs when the user picks this option again.
                                    if (accessToken.length() == 0) {
                                        if (TrainingFormatter.debugLogging) {
                                            Log.i(TAG, "No access token stored, call APIs");
                                        }
                                        //Call APIs to allow user to grant access
                                        Auth.startOAuth2Authentication(CoachInfoPage.this, Home.dropboxAppKey);
                                    } else {
                                        if (TrainingFormatter.debugLogging) {
                                            Log.i(TAG, "We have access token, upload file");
                                        }
                                        //Upload file
                                        exporter.uploadToDropbox();
                                    }
                                } else if (CoachInfoPage.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(TAG, "Permission is granted");
                                    }
                                    //get access token from preferences
                                    String accessToken = preferences.getString("DROPBOX_ACCESS_TOKEN", "");
                                    if (accessToken.length() == 0) {
                                        if (TrainingFormatter.debugLogging) {
                                            Log.i(TAG, "No access token stored, call APIs");
                                        }
                                        //Call APIs to allow user to grant access
                                        Auth.startOAuth2Authentication(CoachInfoPage.this, Home.dropboxAppKey);
                                    } else {
                                        if (TrainingFormatter.debugLogging) {
                                            Log.i(TAG, "We have access token, upload file");
                                        }
                                        //Upload file
                                        exporter.uploadToDropbox();
                                    }
                                } else {
                                    //request the permission. You can check the result in onRequestPermissionsResult().
                                    ActivityCompat.requestPermissions(CoachInfoPage.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            TrainingFormatter.levelTwo);
                                }
                            }
                        }
                    });
            // The dialog is shown before the drawer closes. The method returns here, so the shared
            // close at the end is skipped.
            AlertDialog dialog = builder.create();
            dialog.show();
            drawer1.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            drawer1.closeDrawer(GravityCompat.START);
            return true;
        }
        // Unknown ids, and every screen item after its finish, close the drawer.
        drawer1.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise it opens Home and finishes this screen
        // instead of returning to the previous activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_coach);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent i = new Intent(this, Home.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_info_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_coach);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_coach);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState();

        // MODE_PRIVATE keeps the file readable only by this app. The editor is kept for onResume's
        // token write.
        preferences = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        editor = preferences.edit();


        int useDarkMode = preferences.getInt("USE_NIGHT_MODE", 0); //is dark theme on?
        // Only the value 2 means dark; any other stored value gives the light styles.
        useNightMode = (useDarkMode == 2);

        if (useNightMode) {
            alertDialogTheme = R.style.AlertDialogDark;
            customAlertDialogTheme = R.style.CustomAlertDialogNight;
        } else {
            alertDialogTheme = R.style.AlertDialogLight;
            customAlertDialogTheme = R.style.CustomAlertDialogLight;
        }
        setTitle(R.string.menu_coach);
        // Mode 0 equals MODE_PRIVATE, so this opens the same file and reads the same key, with
        // defaultFlag as the default.
        SharedPreferences displayPreferences = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",0); //0 default not dark (dark=2)
        int dark = displayPreferences.getInt("USE_NIGHT_MODE", defaultFlag);
        boolean useDarkMode0 = (dark == 2);
        if (useDarkMode0) {
            alertDialogTheme = R.style.AlertDialogDark;
        } else {
            alertDialogTheme = R.style.AlertDialogLight;
        }

        if (useDarkMode0) {
            customAlertDialogTheme = R.style.CustomAlertDialogNight;
        } else {
            customAlertDialogTheme = R.style.CustomAlertDialogLight;
        }

        if (useDarkMode0) {
            int darkColor = ThemeHelper.getDarkColorAlt(this);
            int lightColor = ThemeHelper.getLightColorAlt(this);
            // Only dark mode recolours the root layout, with the alternate light colour as
            // background plus a recursive text recolour. Light mode keeps the layout's own
            // colours.
            RelativeLayout ll = (RelativeLayout) findViewById(R.id.activity_user_background_data);
            ll.setBackgroundColor(lightColor);
            ThemeHelper.setTextColorRecursive(ll, darkColor, lightColor);
        }
        Button coachInfoSite = (Button)findViewById(R.id.buttonCoachInfo);
        coachInfoSite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both buttons open the same page through an ACTION_VIEW intent, handled by
                // whatever app the system picks.
                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.coachapp.example/pro--teams.html"));
                startActivity(myIntent);
            }});
        Button laptopPro = (Button)findViewById(R.id.buttonLaptopPro);
        laptopPro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.coachapp.example/pro--teams.html"));
                startActivity(myIntent);
            }});
    }

    /**
     * Request codes levelOne and levelTwo map back to the email and Dropbox paths.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final DataExporter exporter = new DataExporter(this);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            //resume tasks needing this permission
            if (requestCode == TrainingFormatter.levelOne) {
                exporter.sendEmail();
            } else if (requestCode == TrainingFormatter.levelTwo) {
                Auth.startOAuth2Authentication(CoachInfoPage.this, Home.dropboxAppKey);
            }
        } else {
            // Any denial, from either request code, shows the same themed notice, and its OK
            // button only dismisses it.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, alertDialogTheme);
            builder.setTitle("Functionality limited");
            builder.setMessage("Since writing permission has not been granted, this app will not " +
                    "be able to export data.");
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
        // Styling and the listener are reapplied on every resume, not only on creation.
        NavigationView navigationView0 = (NavigationView) findViewById(R.id.nav_view_coach_info);
        ThemeHelper.styleNavigationView(navigationView0, CoachInfoPage.this, useNightMode);
        navigationView0.setNavigationItemSelectedListener(this);
        invalidateOptionsMenu();

        // After returning from the Dropbox flow, Auth supplies the token. The log records only
        // whether it arrived, never its value.
        String accessToken = Auth.getOAuth2Token();
        Log.i(TAG, "accessToken " + (accessToken != null ? "received" : "null"));
        if (accessToken != null && accessToken.length()>0) {
            if (TrainingFormatter.debugLogging) {
                Log.i(TAG, "Store access token in preferences ");
            }
            // commit writes synchronously, so the token is stored before the user can pick the
            // export option again.
            editor.putString("DROPBOX_ACCESS_TOKEN", accessToken);
            editor.commit();
        }
    }
}
