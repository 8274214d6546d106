/*
 * Runs a help-and-links screen with a navigation drawer that moves between the app's main screens
 * and starts data export. Most drawer entries open another activity and finish this one, while
 * export opens a chooser dialog and settings leaves this screen underneath. Export needs storage
 * write permission on API 23 and up. If it is missing, a request is made and
 * onRequestPermissionsResult resumes the chosen export by request code. For the Dropbox option,
 * onNavigationItemSelected starts OAuth when no token is stored, and onResume later collects the
 * token from the finished auth flow and saves it to the preferences shared with the export branch.
 */
package com.telmetra.hrv4training;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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

import com.telmetra.hrv4training.acq.camera.CExplanationActivity;
import com.telmetra.hrv4training.insights.InsightsMain;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.dropbox.core.android.Auth;

public class Resources extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in onCreate and used in onResume to save the Dropbox token, so it relies on onCreate
     * running first.
     */
    SharedPreferences.Editor editor;
    /**
     * Read once in onCreate and reused in onResume to style the navigation view, so a theme change
     * made elsewhere only applies after the activity is recreated.
     */
    boolean useNightMode;
    private SharedPreferences displaySettings;

    private int unusedCount = 0;

    private static String TAG = "R";

    /**
     * Dialog style used by both the export chooser and the permission-denied dialog, chosen in
     * onCreate from the night-mode preference.
     */
    private int alertDialogTheme;
    private int customAlertDialogTheme;
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Built on every drawer selection; it is final so the export dialog's anonymous listener
        // can capture it.
        final DataExporter de = new DataExporter(this);

        // Each branch below that calls finish() replaces this screen, so moving between drawer
        // entries does not stack activities; the resources entry restarts this same activity.
        if (id == R.id.nav_history) {
            Intent intent = new Intent(this, History.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_baseline) {
            Intent intent = new Intent(this, Baseline.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_population) {
            Intent intent = new Intent(this, PopulationComparison.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_insights) {
            Intent intent = new Intent(this, InsightsMain.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_resources) {
            Intent intent = new Intent(this, com.telmetra.hrv4training.Resources.class);
            startActivity(intent);
            finish();
        }
       else if (id == R.id.nav_coach) {
            Intent intent = new Intent(this, CoachInfoPage.class);
            startActivity(intent);
            finish();

        }

        else if (id == R.id.nav_export){
            // Inside the anonymous click listener `this` is the listener, so the activity is
            // captured here for the OAuth call.
            final Activity activity = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
            builder.setTitle(R.string.export_choose_how)
                    .setItems(R.array.export_modalities, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // `which` is the index picked from the export_modalities array: 0
                            // sends the data by email, 1 sends it to Dropbox, and any other index
                            // does nothing.
                            if (which == 0) {
                                // Runtime permission checks exist only from API 23; below that the
                                // permission is granted at install.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    // check for permission
                                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED) {

                                        if (TrainingFormatter.debugLogging)
                                            Log.i(TAG, "Permission is granted");
                                        de.sendEmail();


                                    }
                                    else { // permission is denied
                                        // The result comes back to onRequestPermissionsResult
                                        // under request code levelOne, which then sends the email.
                                        ActivityCompat.requestPermissions(com.telmetra.hrv4training.Resources.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                TrainingFormatter.levelOne);// on return from the request, the email is sent
                                    }
                                } else { //permission is automatically granted on sdk<23 upon installation and this code will run
                                    // send email
                                    de.sendEmail();

                                }
                            } else if (which == 1) {
                                if (Build.VERSION.SDK_INT >= 23) { // Marshmallow+
                                    // check for permission - Dropbox
                                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED) {

                                        if (TrainingFormatter.debugLogging)
                                            Log.i(TAG, "Permission is granted");


                                        // if we don't have key in shared preferences
                                        String accessToken = displaySettings.getString("DROPBOX_ACCESS_TOKEN", "");
                                        // The empty-string default marks "no token saved", so a
                                        // first export, or one after the token was cleared, goes
                                        // to authentication instead of uploading.
                                        if (accessToken.length() == 0) {
                                            // Start Dropbox authentication
                                            if (TrainingFormatter.debugLogging)
                                                Log.i(TAG, "No access token stored, call APIs");
                                            // Only starts the auth flow; the token is picked up in
                                            // onResume, and no upload follows automatically, so
                                            // the user must choose the Dropbox export again to
                                            // upload.
                                            Auth.startOAuth2Authentication(activity, Home.dropboxAppKey);
                                        } else {
                                            if (TrainingFormatter.debugLogging)
                                                Log.i(TAG, "We have access token, upload file");
                                            // Send data to Dropbox
                                            de.uploadToDropbox();

                                        }
                                    } else { // permission is denied
                                        // Returns under request code levelTwo, which starts
                                        // authentication once permission is granted.
                                        ActivityCompat.requestPermissions(com.telmetra.hrv4training.Resources.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                TrainingFormatter.levelTwo);// on return from the request, Dropbox authentication starts
                                    }
                                } else { //sdk<23
                                    // if we don't have key in shared preferences
                                    String accessToken = displaySettings.getString("DROPBOX_ACCESS_TOKEN", "");
                                    // Same token test as the API 23+ branch, without the
                                    // permission step.
                                    if (accessToken.length() == 0) {
                                        // Start Dropbox authentication
                                        if (TrainingFormatter.debugLogging)
                                            Log.i(TAG, "No access token stored, call APIs");
                                        Auth.startOAuth2Authentication(activity, Home.dropboxAppKey);
                                    } else {
                                        if (TrainingFormatter.debugLogging)
                                            Log.i(TAG, "We have access token, upload file");
                                        // Send data to Dropbox
                                        de.uploadToDropbox();

                                    }
                                }
                            }
                        }
                    });
            // Returns without finishing so this screen stays under the dialog; the drawer is
            // closed here because this path skips the shared close at the end.
            builder.create().show();
            ((DrawerLayout)findViewById(R.id.drawer_layout_resources)).closeDrawer(GravityCompat.START);
            return true;
        }

        else if (id == R.id.nav_settings){
            // Not finished, so Back from settings comes back to this screen.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            ((DrawerLayout)findViewById(R.id.drawer_layout_resources)).closeDrawer(GravityCompat.START);
            return true;
        }
        else if (id == R.id.nav_home) {
            Intent intent = new Intent(this, Home.class);
            startActivity(intent);
            finish();


        }

        ((DrawerLayout)findViewById(R.id.drawer_layout_resources)).closeDrawer(GravityCompat.START);
        // Ids that match no branch still close the drawer, and returning true marks the item as
        // handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout_resources);
        // An open drawer takes the first Back press; otherwise Back goes to Home and finishes this
        // activity instead of returning to whatever was below it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
           drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent intent = new Intent(this, Home.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * setContentView must come first, since every findViewById below and in the other callbacks
     * reads this layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_resources);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_resources);
        // The toggle links the toolbar's menu button to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Mode 0 is private mode; this preference file also holds the Dropbox token written in
        // onResume.
        displaySettings = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
        editor = displaySettings.edit();
        // night mode is stored as 2
        useNightMode = displaySettings.getInt("USE_NIGHT_MODE", 0) == 2;
        // Any stored value other than 2, including the default 0, selects the light dialog styles;
        // for example 1 gives AlertDialogLight and CustomAlertDialogLight.
        if (useNightMode) {
            alertDialogTheme = R.style.AlertDialogDark;
            customAlertDialogTheme = R.style.CustomAlertDialogNight;
        }
        else {
            alertDialogTheme = R.style.AlertDialogLight;
            customAlertDialogTheme = R.style.CustomAlertDialogLight;
        }

        setTitle(R.string.menu_resources);

        // Nothing is written to the preferences between the two reads, so this gives the same
        // value as useNightMode and the same theme choices.
        boolean useNightModeTmp = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0)
                .getInt("USE_NIGHT_MODE", 0) == 2;

        if (useNightModeTmp)
            alertDialogTheme = R.style.AlertDialogDark;
        else
            alertDialogTheme = R.style.AlertDialogLight;

        if (useNightModeTmp)
            customAlertDialogTheme = R.style.CustomAlertDialogNight;
        else
            customAlertDialogTheme = R.style.CustomAlertDialogLight;

        // Only night mode repaints the screen: the root gets the dark color and its text views are
        // recolored recursively, while light mode keeps the colors from the layout.
        if (useNightModeTmp) {
            int lightThemeColor = ThemeHelper.getLightColorAlt(this);
            int darkThemeColor = ThemeHelper.getDarkColorAlt(this);
            RelativeLayout volumeBackground = (RelativeLayout) findViewById(R.id.activity_user_background_data);
            volumeBackground.setBackgroundColor(darkThemeColor);
            ThemeHelper.setTextColorRecursive(volumeBackground, lightThemeColor, darkThemeColor);

        }

        // Opens the camera explanation screen without finishing, so Back returns here.
        Button PracticeButton = (Button) findViewById(R.id.buttonResourcesPractice);
        PracticeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(com.telmetra.hrv4training.Resources.this, CExplanationActivity.class);
                startActivity(intent);
            }
        });

        // ACTION_VIEW hands the address to whatever app handles web links; startActivity throws
        // ActivityNotFoundException if the device has none.
        Button BlogButton = (Button) findViewById(R.id.buttonResourcesBlog);
        BlogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent webIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.coachsite.example/blog"));
                startActivity(webIntent);
            }
        });


        Button FAQButton = (Button) findViewById(R.id.buttonResourcesFAQ);
        FAQButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent webIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.coachsite.example/faq"));
                startActivity(webIntent);
            }
        });

        Button BluetoothButton = (Button) findViewById(R.id.buttonResourcesBluetooth);
        BluetoothButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent webIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.coachsite.example/chest-strap.html"));
                startActivity(webIntent);
            }
        });

        // Like the other link buttons, this one leaves the app for an external page and keeps this
        // screen on the back stack.
        Button StravaButton = (Button) findViewById(R.id.buttonResourcesStrava);
        StravaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent webIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.strava.com/clubs/exampleclub"));
                startActivity(webIntent);

            }
        });

    }

    /**
     * Receives the outcome of the storage requests made in the export dialog, and uses the request
     * code to pick which export to resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DataExporter de = new DataExporter(this);
        // Only the first result is checked because each request asks for the single
        // WRITE_EXTERNAL_STORAGE permission; an empty result array counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permissions is non-empty whenever grantResults is, so index 0 is present; this log
            // is written whether or not debugLogging is on.
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            // resume tasks needing this permission
            if (requestCode == TrainingFormatter.levelOne) {// email the data
                de.sendEmail();
            }
            else if (requestCode == TrainingFormatter.levelTwo){// authenticate with Dropbox

                // Starts authentication directly without reading the stored token, so granting
                // permission always leads through the auth flow.
                Auth.startOAuth2Authentication(this, Home.dropboxAppKey);

            }
        } else {// permission denied
            // Any denied or cancelled request ends here, for either request code, and the export
            // is dropped; the user must pick it again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
            builder.setTitle("Functionality limited");
            builder.setMessage("Since writing permission has not been granted, this app will not be able to export data.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {

                }
            });
            builder.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawer styling and the listener are set on every resume, so they are in place the first
        // time the drawer is opened.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_resources);
        ThemeHelper.styleNavigationView(navigationView, this, useNightMode);
        navigationView.setNavigationItemSelectedListener(this);
        invalidateOptionsMenu();

        // After the Dropbox auth activity returns, this yields the new token; when no auth flow
        // has just finished it yields null or empty, and nothing is stored.
        String accessToken = Auth.getOAuth2Token();
        if(TrainingFormatter.debugLogging)
            Log.i(TAG, "accessToken " + (accessToken != null ? "received" : "null"));
        if (accessToken != null && accessToken.length() > 0) {
            // Store accessToken in SharedPreferences
            if (TrainingFormatter.debugLogging)
                Log.i(TAG, "Store access token in preferences ");
            // commit writes synchronously, so the token is in preferences before the user can
            // choose the Dropbox export again.
            editor.putString("DROPBOX_ACCESS_TOKEN", accessToken);
            editor.commit();

        }


    }
}
