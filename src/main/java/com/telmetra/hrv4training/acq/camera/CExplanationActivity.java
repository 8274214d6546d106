/*
 * Shows the instructions for a camera measurement and has two buttons: one starts
 * CameraHrvActivity in practice mode, and the other opens a web page in the browser. onCreate
 * reads the first stored user and picks light or dark dialog themes from the display preferences.
 * In night mode it also recolours the layout. On API 23 and above, the start button first checks
 * the camera permission and requests it if it is missing, using request code
 * TrainingFormatter.levelThree. onRequestPermissionsResult then either starts the same measurement
 * or shows a dialog about reduced functionality, styled with the theme chosen in onCreate.
 */
package com.telmetra.hrv4training.acq.camera;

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
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.List;

public class CExplanationActivity extends AppCompatActivity {

    private static String TAG = "CE";
    /**
     * Holds the first user returned by the DAO in onCreate.
     */
    UserProfile currentItem;

    /**
     * Set in onCreate from the night-mode preference; the denial dialog in
     * onRequestPermissionsResult is built with alertDialogTheme.
     */
    private int alertDialogTheme;
    private int customDialogTheme;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "onCreate");
        }

        setContentView(R.layout.activity_camera_explanation);

        UserDao dao = new UserDao(this);
        dao.open();
        List<UserProfile> users = dao.getAllUsers();
        // Assumes at least one stored user; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        currentItem = users.get(0);
        dao.close();

        boolean night = false;

        SharedPreferences prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int modePref = prefs.getInt("USE_NIGHT_MODE", 0);


        setTitle(R.string.camera_explanation_title);

        // Only the stored value 2 selects night mode; any other value, including the default 0
        // when the key is unset, keeps the light themes.
        if (prefs.getInt("USE_NIGHT_MODE", 0) == 2) {
            night = true;
        }

        if (night) {
            alertDialogTheme = (R.style.AlertDialogDark);
            customDialogTheme = R.style.CustomAlertDialogNight;
        }
        else {
            alertDialogTheme = R.style.AlertDialogLight;
            customDialogTheme = R.style.CustomAlertDialogLight;
        }

        if (night) {
            int foregroundColor;
            int backgroundColor;

            foregroundColor = ThemeHelper.getLightColorAlt(this);
            backgroundColor = ThemeHelper.getDarkColorAlt(this);

            // The cast requires the root of activity_camera_explanation to be a RelativeLayout.
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_camera_explanation);
            layout.setBackgroundColor(backgroundColor);
            ThemeHelper.setTextColorRecursive(layout, foregroundColor, backgroundColor);

        }

        Button tryMeasurement = (Button) findViewById(R.id.cameraExpTry);

        tryMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below API 23 the camera permission is granted at install time, so no runtime
                // check is made.
                if (Build.VERSION.SDK_INT < 23) {
                    // The static flag is set before every launch, on all three paths that start
                    // CameraHrvActivity.
                    CameraHrvActivity.practiceMode = true;
                    Intent cameraHrvActivity =
                            new Intent(CExplanationActivity.this, CameraHrvActivity.class);
                    startActivity(cameraHrvActivity);

                }
                else {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The result arrives asynchronously in onRequestPermissionsResult, which
                        // only launches when it sees this same request code.
                        ActivityCompat.requestPermissions(CExplanationActivity.this,
                                new String[]{Manifest.permission.CAMERA}, TrainingFormatter.levelThree);
                    }
                    else { // we have permission
                        if (TrainingFormatter.debugLogging) {
                            Log.i(TAG, "Permission is granted");
                        }
                        CameraHrvActivity.practiceMode = true;
                        Intent cameraHrvActivity =
                                new Intent(CExplanationActivity.this, CameraHrvActivity.class);
                        startActivity(cameraHrvActivity);
                    }
                }
            }

        });

        Button moreInfo = (Button) findViewById(R.id.camera_instructions_more_information);

        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI hands the page to whatever browser handles it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.app.example/blog/how-to-get-the-most-out-of-your-camera-measurement"));
                startActivity(i);
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        DataExporter fileDumper = new DataExporter(this);

        // An interrupted or cancelled request delivers empty results; otherwise index 0 holds the
        // single permission requested above.
        if (grantResults.length == 0) {
            return;
        }
        // Index 0 corresponds to the camera permission, the only one requested.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Log.v(TAG,"Permission: " + permissions[0]+ "was " + grantResults[0]);

            // A grant under any other request code does nothing here.
            if (requestCode == TrainingFormatter.levelThree) {
                CameraHrvActivity.practiceMode = true;
                Intent cameraHrvActivity =
                            new Intent(CExplanationActivity.this, CameraHrvActivity.class);
                startActivity(cameraHrvActivity);
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);

            builder.setTitle("Functionality limited");

            builder.setMessage("Since permission has not been granted, this app will operate with " +
                    "limited functionalities. You can re-enable permissions from your Settings, " +
                    "Apps, HRV4Training, Permissions");

            // A null listener means OK only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {

                }
            });
            builder.show();
        }
    }

}
