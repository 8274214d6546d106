/*
 * Renders a preference row with a caption and one button whose click action depends on actionId, a
 * string resource id set through setActionId. Callers set the texts and the action id before the
 * view is created. onCreateView inflates a light or dark layout based on the stored display
 * settings and wires up the click listener. Depending on the id, a click writes a marker value
 * into the display settings, starts another screen, opens a web page or starts a background
 * upload.
 */
package com.telmetra.hrv4training.tags.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.coach.CoachSettingsActivity;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.firstuse.UserBackgroundData;
import com.telmetra.hrv4training.linkedApps.TrainingPeaksPreferences;
import com.telmetra.hrv4training.tags.TagsConfigure;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.Random;

public class ButtonPreference extends Preference {

    private static String logTag = "B";

    UserProfile session;
    String title;
    String buttonText;
    Context context;
    /**
     * -1 matches no branch, so a click does nothing until setActionId is called.
     */
    int actionId = -1;
    DailySummary data = null;
    /**
     * When false, both the save click and the configure-tags click only record the click in
     * preferences. When true, configure-tags opens TagsConfigure and save does nothing.
     */
    boolean configured = false;
    int style;

    public void setActionId(int id) {
        actionId = id;
    }
    public void setTexts(String title, String buttonText) {
        this.title = title;
        this.buttonText = buttonText;
    }

    public ButtonPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate our layout
        SharedPreferences sharedPref = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        // Night mode is on only when the stored value is exactly 2; a missing key reads as 0 and
        // selects the light layout.
        boolean use_night_mode = (sharedPref.getInt("USE_NIGHT_MODE", 0)==2);
        View view = li.inflate(use_night_mode ? R.layout.button_preference_dark : R.layout.button_preference,null);

        // dialog styling
        style = use_night_mode ? R.style.CustomAlertDialogNight : R.style.CustomAlertDialogLight;

        // texts
        TextView titleView = (TextView) view.findViewById(R.id.summary);
        titleView.setText(title);

        // button actions
        final Button button = (Button) view.findViewById(R.id.button);
        button.setText(buttonText);
        // The listener reads actionId, configured and session at click time, so changes made after
        // the view is built still take effect.
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (TrainingFormatter.debugLogging) Log.i(logTag, "Clicked button " + actionId);
                if (actionId==R.string.tags_section_button_save || actionId==R.string.tags_configure_tags) {

                    if (!configured) {
                        Random r = new Random();
                        SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
                                Context.MODE_PRIVATE).edit();
                        // Stores which button was clicked, with a random value from 0 to 79 beside
                        // it, so the stored entry usually differs from the previous click's.
                        // commit writes synchronously.
                        editor.putInt("PREFERENCES_BUTTON_CLICKED_RESOURCE_ID", actionId);
                        editor.putInt("PREFERENCES_RANDOM_NUMBER_GENERATOR", r.nextInt(80));
                        editor.commit();
                    }
                    else if (actionId == R.string.tags_configure_tags) {
                        Intent goToConfigTags = new Intent(context,TagsConfigure.class);
                        context.startActivity(goToConfigTags);
                    }
                }
                else if (actionId==R.string.settings_scan_bluetooth) {
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "TAPPED SCAN BLUETOOTH, DO SOMETHING");
                    Random r = new Random();
                    SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
                            Context.MODE_PRIVATE).edit();
                    // Writes a random value from 0 to 79 under this key on each tap, the same
                    // pattern as the save button.
                    editor.putInt("BLUETOOTH_SETTINGS_CHANGED", r.nextInt(80));
                    editor.commit();
                }
                else if (actionId==R.string.settings_scan_ant) {
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "TAPPED SCAN ANT, DO SOMETHING");
                    Random r = new Random();
                    SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
                            Context.MODE_PRIVATE).edit();
                    // Same as the Bluetooth tap, but under the ANT key.
                    editor.putInt("ANT_SETTINGS_CHANGED", r.nextInt(80));
                    editor.commit();
                }
                else if (actionId==R.string.settings_get_a_sensor) {
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "TAPPED get a sensor");
                    // Opens a fixed external web address in whatever app handles ACTION_VIEW for
                    // it.
                    Intent goToAmazon = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B007S088F4/ref=as_li_qf_sp_asin_il_tl?ie=UTF8&camp=1789&creative=9325&creativeASIN=B007S088F4&linkCode=as2&tag=ASSOCIATE_TAG"));
                    context.startActivity(goToAmazon);
                }
                else if (actionId==R.string.settings_edit_personal_data) {
                    Intent goToUserData = new Intent(context,UserBackgroundData.class);
                    // The static flag is set before startActivity, so it is already true when the
                    // new screen starts.
                    UserBackgroundData.offlineMode=true;
                    context.startActivity(goToUserData);
                }
                else if (actionId==R.string.settings_sync_data) {
                    // With no session the tap is ignored. Otherwise the upload runs on a new
                    // thread, so the click handler returns without waiting for it.
                    if (session!=null) {
                        Thread thread = new Thread(new Runnable()  {
                            @Override
                            public void run() {
                                BackendlessSync.uploadSummaries(context, session, false, true, true);
                            }
                        });
                        thread.start();
                    }
                }
                else if (actionId==R.string.settings_coach) {
                    Intent goToCoach = new Intent(context,CoachSettingsActivity.class);
                    context.startActivity(goToCoach);
                }
                else if (actionId==R.string.trainingpeaks_link_button) {
                    Intent startUp = new Intent(context,TrainingPeaksPreferences.class);
                    context.startActivity(startUp);
                }
            }
        });


        return view;
    }
}
