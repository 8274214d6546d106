/*
 * Shows a preference row with a summary and one button in a light or dark layout picked from a
 * stored setting. Taps are dispatched by a string resource id set through setClickedResId. For the
 * save and configure-tags ids, a progress dialog is first queued on the main thread, styled with
 * the dialogStyle computed in onCreateView. Other ids write marker values to the
 * DISPLAY_SETTINGS_PREFERENCES store, start a background upload, or launch an activity or a web
 * address.
 */
package com.telmetra.hrv4training.tags.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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

public class ProgressButtonPreference extends Preference {
    private static String TAG = "B";
    Context context;
    String summaryText;
    String buttonText;
    int dialogStyle;
    boolean configured = false;
    /**
     * The initial -1 equals none of the compared resource ids, so taps do nothing until an id is
     * set.
     */
    int clickedResId = -1;
    DailySummary listener = null;
    UserProfile syncTarget;

    /**
     * The click handler reads this value on each tap, so it can be changed after the view is
     * built.
     */
    public void setClickedResId(int id)
    {
        clickedResId = id;
    }

    public void setListener(DailySummary listener)
    {
        this.listener = listener;
    }

    public ProgressButtonPreference(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only copies the strings; onCreateView puts them into the summary view and onto the button,
     * so call this before the row is displayed.
     */
    public void setTexts(String messageText, String tagsButtonText)
    {
        summaryText = messageText;
        buttonText = tagsButtonText;
    }

    /**
     * Discards the superclass view and returns the custom inflated layout.
     */
    @Override
    protected View onCreateView(ViewGroup parent)
    {
        super.onCreateView(parent);

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Dark only when the stored mode equals 2. An absent key reads as 0, so a stored 0, a
        // stored 1 or no value at all means light.
        boolean nightTheme = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("USE_NIGHT_MODE", 0) == 2;
        View view = li.inflate(nightTheme? R.layout.button_preference_dark : R.layout.button_preference, null);
        // Kept in a field because the click handler uses it later to style the progress dialog.
        dialogStyle = nightTheme? R.style.CustomAlertDialogNight : R.style.CustomAlertDialogLight;
        TextView message = (TextView)view.findViewById(R.id.summary);
        message.setText(summaryText);
        Button tagsButton = (Button)view.findViewById(R.id.button);
        tagsButton.setText(buttonText);
        tagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TrainingFormatter.debugLogging)
                    Log.i(TAG, "Clicked button " + clickedResId);
                Intent intent = null;
                int selection;
                if (clickedResId == R.string.tags_section_button_save || clickedResId == R.string.tags_configure_tags)
                {
                    // A one-element array lets the anonymous Runnable assign the dialog, since
                    // captured locals cannot be reassigned.
                    final ProgressDialog[] dialogs = {null};
                    // onClick already runs on the main thread, so this post is queued and runs
                    // only after the handler returns, which is after the preference writes below.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            dialogs[0] = new ProgressDialog(context, dialogStyle);
                            dialogs[0].setTitle(R.string.general_loading);
                            dialogs[0].setMessage("");
                            // Not cancelable, so the user cannot dismiss the dialog by pressing
                            // back.
                            dialogs[0].setCancelable(false);
                            dialogs[0].show();
                        }

                    });


                    SharedPreferences.Editor editor;
                    // While configured is false, the tap only records the clicked id and a marker
                    // from 0 to 79, then returns; the queued dialog still appears.
                    if (!configured)
                    {
                        Random r = new Random();
                        selection = r.nextInt(80);
                        editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit();
                        editor.putInt("PREFERENCES_BUTTON_CLICKED_RESOURCE_ID", clickedResId);
                        editor.putInt("PREFERENCES_RANDOM_NUMBER_GENERATOR", selection);
                        editor.commit();
                        return;
                    }

                    // With configured true, only configure-tags yields an intent; a save tap
                    // returns after queuing the dialog.
                    if (clickedResId == R.string.tags_configure_tags)
                        intent = new Intent(context, TagsConfigure.class);
                    else
                        return;
                }
                else if (clickedResId == R.string.settings_scan_bluetooth)
                {
                    if (TrainingFormatter.debugLogging)
                    {
                        Log.i(TAG, "TAPPED SCAN BLUETOOTH, DO SOMETHING");
                    }
                    // Writes a 0 to 79 marker under the bluetooth key and does nothing else.
                    Random r = new Random();
                    selection = r.nextInt(80);
                    SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit();
                    editor.putInt("BLUETOOTH_SETTINGS_CHANGED", selection);
                    editor.commit();
                    return;
                }
                else if (clickedResId == R.string.settings_scan_ant)
                {
                    if (TrainingFormatter.debugLogging)
                    {
                        Log.i(TAG, "TAPPED SCAN ANT, DO SOMETHING");
                    }
                    // Same marker pattern, here under the ANT key.
                    Random r = new Random();
                    selection = r.nextInt(80);
                    SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit();
                    editor.putInt("ANT_SETTINGS_CHANGED", selection);
                    editor.commit();
                    return;
                }
                else if (clickedResId == R.string.settings_get_a_sensor)
                {
                    if (TrainingFormatter.debugLogging)
                        Log.i(TAG, "TAPPED get a sensor");
                    // Opens a fixed web address via ACTION_VIEW.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B007S088F4/ref=as_li_qf_sp_asin_il_tl?ie=UTF8&camp=1789&creative=9325&creativeASIN=B007S088F4&linkCode=as2&tag=AFFILIATE_TAG"));
                }
                else if (clickedResId == R.string.settings_edit_personal_data)
                {
                    intent = new Intent(context, UserBackgroundData.class);
                    // The static flag is set before the activity launches and stays true
                    // afterwards for that class.
                    UserBackgroundData.offlineMode = true;
                }
                else if (clickedResId == R.string.settings_sync_data)
                {
                    // The upload is skipped when syncTarget is null. Otherwise it runs on a new
                    // thread, and the handler returns at once.
                    if (syncTarget != null)
                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                BackendlessSync.uploadSummaries(context, syncTarget, false, true, true);
                            }
                        }).start();
                    return;
                }
                else if (clickedResId == R.string.settings_coach)
                {
                    intent = new Intent(context, CoachSettingsActivity.class);
                }
                else if (clickedResId == R.string.trainingpeaks_link_button)
                {
                    intent = new Intent(context, TrainingPeaksPreferences.class);
                }

                else
                    return;

                // Reached only when a branch set an intent; no new-task flag is added, so the
                // stored context must be able to start activities.
                context.startActivity(intent);
            }
        });

        return view;
    }

}
