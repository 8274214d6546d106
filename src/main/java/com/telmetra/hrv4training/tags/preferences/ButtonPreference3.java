/*
 * Supplies a settings row made of a summary text and one button, themed dark or light from a
 * stored display setting. Callers give the texts and a string resource id through setTexts and
 * setClickedResId; onCreateView then inflates the layout and wires the button. Each click is
 * routed by comparing that id against a fixed set of string resources. Some branches write marker
 * values into the DISPLAY_SETTINGS_PREFERENCES store, one starts a background upload, and the
 * others launch an activity or open a web address.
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

public class ButtonPreference3 extends Preference {
    private static String TAG = "B";
    Context context;
    String summaryText;
    String buttonText;
    int dialogStyle;
    boolean configured = false;
    /**
     * Selects what the button does. The default -1 matches no branch in the click handler, so a
     * row whose id was never set ignores taps.
     */
    int clickedResId = -1;
    DailySummary listener = null;
    UserProfile syncTarget;

    /**
     * The handler reads this field at click time, not when the view is built, so a later call
     * changes the action of a row that is already on screen.
     */
    public void setClickedResId(int id)
    {
        clickedResId = id;
    }

    public ButtonPreference3(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The values are only stored here. They reach the screen when onCreateView runs, so set them
     * before the row is first displayed.
     */
    public void setTexts(String messageText, String tagsButtonText)
    {
        summaryText = messageText;
        buttonText = tagsButtonText;
    }

    /**
     * The view from the superclass call is dropped, and the custom layout inflated below is
     * returned in its place.
     */
    @Override
    protected View onCreateView(ViewGroup parent)
    {
        super.onCreateView(parent);

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Night theme is used only when the stored mode is exactly 2. A missing key reads as 0, so
        // a stored 0 or 1, or no value at all, gives the light layout and the light dialog style.
        boolean nightTheme = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("USE_NIGHT_MODE", 0) == 2;
        View view = li.inflate(nightTheme? R.layout.button_preference_dark : R.layout.button_preference, null);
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

                    SharedPreferences.Editor editor;
                    // While configured is false, both the save id and the configure-tags id only
                    // record the click in shared preferences and return without opening anything.
                    if (!configured)
                    {
                        Random r = new Random();
                        // nextInt(80) yields a value from 0 to 79, which is stored together with
                        // the clicked resource id.
                        selection = r.nextInt(80);
                        editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit();
                        editor.putInt("PREFERENCES_BUTTON_CLICKED_RESOURCE_ID", clickedResId);
                        editor.putInt("PREFERENCES_RANDOM_NUMBER_GENERATOR", selection);
                        editor.commit();
                        return;
                    }

                    // Once configured is true, only the configure-tags id opens TagsConfigure; the
                    // save id ends in a plain return.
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
                    // Uses the same 0 to 79 marker pattern, here under the bluetooth key; the tap
                    // does nothing else.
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
                    // ACTION_VIEW hands a fixed web address to whichever app the system resolves
                    // for it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B007S088F4/ref=as_li_qf_sp_asin_il_tl?ie=UTF8&camp=1789&creative=9325&creativeASIN=B007S088F4&linkCode=as2&tag=AFFILIATE_TAG"));
                }
                else if (clickedResId == R.string.settings_edit_personal_data)
                {
                    intent = new Intent(context, UserBackgroundData.class);
                    // The static flag is set before the activity is launched, so it already holds
                    // true when that class is created.
                    UserBackgroundData.offlineMode = true;
                }
                else if (clickedResId == R.string.settings_sync_data)
                {
                    // The upload runs on a new thread so it does not block the UI thread. If
                    // syncTarget is null, the tap is ignored.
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

                // Only branches that assigned an intent reach this line. It uses the constructor's
                // context, which must be able to start activities because no new-task flag is
                // added.
                context.startActivity(intent);
            }
        });

        return view;
    }

}
