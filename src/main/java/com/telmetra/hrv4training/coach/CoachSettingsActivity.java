/*
 * Runs the coach data-sharing settings screen: it shows which coach the local user is linked to
 * and lets them turn sharing on or off, keeping the first stored UserProfile, the Backendless
 * request row and the DISPLAY_SETTINGS_PREFERENCES file in step. onCreate loads the profile,
 * themes the views, sets the radio group, wires a button that copies the coach's tag setup into
 * preferences, and, when online, fetches the user's request rows. The last row found becomes
 * coachRequest and is handed to updateCoachState, which picks one of four states: a pending
 * request shown as an accept/decline dialog, active coaching, sharing turned off, or no coach. The
 * radio listener, the dialog buttons and the async callbacks all share userSettings and
 * coachRequest. After each change the profile is written back through a fresh UserDao and the row
 * through BackendlessSync, while refreshCoachViews and resetCoachViews redraw radios and labels
 * from userSettings.
 */
package com.telmetra.hrv4training.coach;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.NetworkUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps its state in two fields that asynchronous Backendless callbacks and dialog clicks read and
 * change, so every handler sees the latest userSettings and coachRequest rather than values
 * captured when it was created.
 */
public class CoachSettingsActivity extends AppCompatActivity {

    /**
     * Tag for the debug messages, which are written only while TrainingFormatter.debugLogging is
     * true.
     */
    private static String LOG_TAG = "CS";
    /**
     * First row returned by UserDao.getAllUsers, set in onCreate before any listener is attached;
     * handlers change it in memory and then persist it with UserDao.updateUser.
     */
    private UserProfile userSettings;
    /**
     * Raw row of the user's coach request from the query in onCreate, or null until that query
     * returns at least one row. Handlers change its is_coached and is_requested entries in place
     * and updateCoachState reads it; each reader either checks for null or is reached only after
     * such a check.
     */
    private HashMap coachRequest;
    /**
     * Style for the AlertDialog builders, chosen once in onCreate from the night-mode preference.
     */
    private int alertDialogStyle;
    /**
     * Style for the progress dialogs, chosen together with alertDialogStyle.
     */
    private int customAlertDialogStyle;

    /**
     * The profile must be read before the radio group is checked and before any handler can run.
     * The listener is attached only after the initial check, so setting the stored choice does not
     * run its save-and-push logic. The network query starts last and answers later; until then
     * coachRequest is null and the radio listener changes only the local profile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_settings);
        setTitle("HRV4Training Coach");

        // Only a stored USE_NIGHT_MODE of 2 selects the dark styles; any other value, including
        // the default 0 when the key is absent, keeps the light ones. The same flag drives both
        // dialog styles and the recoloring below.
        SharedPreferences displaySettings = this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        boolean nightModeEnabled = displaySettings.getInt("USE_NIGHT_MODE", 0) == 2;
        alertDialogStyle = nightModeEnabled ? R.style.AlertDialogDark : R.style.AlertDialogLight;
        customAlertDialogStyle = nightModeEnabled ? R.style.CustomAlertDialogNight : R.style.CustomAlertDialogLight;

        if (nightModeEnabled) {
            int textColorLight = ThemeHelper.getLightColorAlt(this);
            ThemeHelper.getDarkColorAlt(this);

            // In night mode the root layout gets a dark gray background and setTextColorRecursive
            // recolors the text under it, receiving that same gray as its third argument; the
            // message block then switches to its inverted drawable.
            RelativeLayout activity_layout = findViewById(R.id.activity_coach_settings);
            activity_layout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));
            ThemeHelper.setTextColorRecursive(
                    activity_layout,
                    textColorLight,
                    ContextCompat.getColor(this, R.color.color_dark_gray));
            LinearLayout block_messages = findViewById(R.id.coach_block_messages);
            block_messages.setBackground(ContextCompat.getDrawable(this, R.drawable.block_messages_inverted));
        }
        // Load the local user profile, which holds the coach details

        UserDao localUserDao = new UserDao(this);
        // Only the first entry of getAllUsers is used, and an empty list makes get(0) throw
        // IndexOutOfBoundsException, so this screen requires at least one stored user. The DAO is
        // closed right away, and every later write opens its own UserDao.
        localUserDao.open();
        List<UserProfile> existing_users = localUserDao.getAllUsers();
        userSettings = existing_users.get(0);
        localUserDao.close();

        // The button looks up the coach's tag configuration by the coach email held in the
        // profile, not by coachRequest, so it can run before or without a loaded request row.
        Button buttonConfigureTags = findViewById(R.id.button_configure_tags_coach);
        buttonConfigureTags.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "checking if there are DEFAULT TAGS for coach");
                }

                //Inflate the progress dialog
                final ProgressDialog progressDialog = new ProgressDialog(CoachSettingsActivity.this, customAlertDialogStyle);
                // The user cannot cancel this progress dialog; it closes only when handleResponse
                // or handleFault dismisses it.
                progressDialog.setTitle(R.string.global_syncing_data); //set title
                progressDialog.setMessage("");   //set empty message
                progressDialog.setCancelable(false);    //prevent user from cancelling it
                progressDialog.show();                  //finally show it

                final BackendlessDataQuery query = new BackendlessDataQuery();
                // Single quotes in the email are doubled before it goes inside the quoted literal,
                // so a stored value x'y yields email = 'x''y'. String.valueOf turns a null coach
                // email into the text null, so the query then looks for that literal word.
                String whereClause = "email = '" + String.valueOf(userSettings.getCoachEmail()).replace("'", "''") + "'";
                if (TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "Where clause " + whereClause);
                }
                query.setWhereClause(whereClause);

                // find runs asynchronously: onClick returns at once, and one of the two callbacks
                // later closes the progress dialog and updates preferences or logs the fault.
                Backendless.Persistence.of("CoachNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>(){
                    @Override
                    public void handleResponse(BackendlessCollection<Map> foundItems )
                    {
                        progressDialog.dismiss();
                        if(TrainingFormatter.debugLogging){
                            Log.i(LOG_TAG, "found entry coach");
                        }

                        // Only the current page is read, and the loop keeps the last item, so when
                        // several coach rows match, the final one wins. An empty page leaves
                        // local_object null, and the click ends with only the progress dialog
                        // closing.
                        List<Map> items = foundItems.getCurrentPage();
                        HashMap local_object = null;
                        for (int i=0; i<items.size(); i++) {
                            local_object = (HashMap)foundItems.getCurrentPage().get(i);
                        }
                        if(local_object != null){
                            SharedPreferences displaySettings = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = displaySettings.edit();

                            // Each coach field is copied only when it is present and above zero,
                            // so a missing, 0 or negative value leaves the current preference
                            // untouched. intValue truncates decimals: advice 3 stores
                            // HOME_DISPLAY_ADVICE_MESSAGE = 3, 2.9 stores 2, and 0 keeps whatever
                            // was stored before.
                            if(local_object.get("advice") != null && ((Number) local_object.get("advice")).intValue() > 0) {
                                editor.putInt("HOME_DISPLAY_ADVICE_MESSAGE", ((Number) local_object.get("advice")).intValue());
                            }
                            if(local_object.get("bedTime") != null && ((Number) local_object.get("bedTime")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_SLEEP_TIME", ((Number) local_object.get("bedTime")).intValue());
                            }
                            if(local_object.get("wakeupTime") != null && ((Number) local_object.get("wakeupTime")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_AWAKE_TIME", ((Number) local_object.get("wakeupTime")).intValue());
                            }
                            if(local_object.get("trainingPhase") != null && ((Number) local_object.get("trainingPhase")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_TRAINING_PHASE", ((Number) local_object.get("trainingPhase")).intValue());
                            }
                            if(local_object.get("trainingDuration") != null && ((Number) local_object.get("trainingDuration")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_TRAINING_DURATION", ((Number) local_object.get("trainingDuration")).intValue());
                            }
                            if(local_object.get("trainingRPE") != null && ((Number) local_object.get("trainingRPE")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_TRAINING_RPE", ((Number) local_object.get("trainingRPE")).intValue());
                            }
                            if(local_object.get("trainingTSS") != null && ((Number) local_object.get("trainingTSS")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_TRAINING_TSS", ((Number) local_object.get("trainingTSS")).intValue());
                            }
                            if(local_object.get("trainingMotivation") != null && ((Number) local_object.get("trainingMotivation")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_TRAINING_MOTIVATION", ((Number) local_object.get("trainingMotivation")).intValue());
                            }
                            if(local_object.get("trainingDistance") != null && ((Number) local_object.get("trainingDistance")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_TRAINING_DISTANCE", ((Number) local_object.get("trainingDistance")).intValue());
                            }
                            if(local_object.get("lifestyleLocation") != null && ((Number) local_object.get("lifestyleLocation")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_LIFESTYLE_LOCATION", ((Number) local_object.get("lifestyleLocation")).intValue());
                            }
                            if(local_object.get("lifestyleSupplements") != null && ((Number) local_object.get("lifestyleSupplements")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_LIFESTYLE_SUPPLEMENTS", ((Number) local_object.get("lifestyleSupplements")).intValue());
                            }
                            if(local_object.get("lifestyleDiet") != null && ((Number) local_object.get("lifestyleDiet")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_LIFESTYLE_DIET", ((Number) local_object.get("lifestyleDiet")).intValue());
                            }
                            // Preference keys do not always mirror the remote field names:
                            // lifestyleTraveling goes to TAGS_DISPLAY_TRAVELING and
                            // lifestyleSickness to TAGS_DISPLAY_SICK. Each pair must be kept
                            // exactly as written.
                            if(local_object.get("lifestyleTraveling") != null && ((Number) local_object.get("lifestyleTraveling")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_TRAVELING", ((Number) local_object.get("lifestyleTraveling")).intValue());
                            }
                            if(local_object.get("lifestyleSickness") != null && ((Number) local_object.get("lifestyleSickness")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_SICK", ((Number) local_object.get("lifestyleSickness")).intValue());
                            }
                            if(local_object.get("lifestyleAlcohol") != null && ((Number) local_object.get("lifestyleAlcohol")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_ALCOHOL", ((Number) local_object.get("lifestyleAlcohol")).intValue());
                            }
                            if(local_object.get("lifestyleCurrent") != null && ((Number) local_object.get("lifestyleCurrent")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_CURRENT_LIFESTYLE", ((Number) local_object.get("lifestyleCurrent")).intValue() );
                            }
                            if(local_object.get("overviewMuscleFatigue") != null && ((Number) local_object.get("overviewMuscleFatigue")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_OVERVIEW_MUSCLE", ((Number) local_object.get("overviewMuscleFatigue")).intValue());
                            }
                            if(local_object.get("overviewMenstrual") != null && ((Number) local_object.get("overviewMenstrual")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_OVERVIEW_MENSTRUAL", ((Number) local_object.get("overviewMenstrual")).intValue());
                            }
                            if(local_object.get("overviewMentalEnergy") != null && ((Number) local_object.get("overviewMentalEnergy")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_MENTAL_ENERGY", ((Number) local_object.get("overviewMentalEnergy")).intValue());
                            }
                            if(local_object.get("overviewPhysicalCondition") != null && ((Number) local_object.get("overviewPhysicalCondition")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_PHYSICAL_CONDITION", ((Number) local_object.get("overviewPhysicalCondition")).intValue());
                            }
                            if(local_object.get("overviewInjury") != null && ((Number) local_object.get("overviewInjury")).intValue() > 0){
                                editor.putInt("TAGS_DISPLAY_INJURY", ((Number) local_object.get("overviewInjury")).intValue());
                            }

                            // commit writes synchronously and returns only after the values are
                            // stored, so the confirmation below appears after the tags are saved.
                            editor.commit(); //commit changes to the file

                            progressDialog.dismiss();

                            // The confirmation appears only when a coach row was found; its OK
                            // button just closes it.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CoachSettingsActivity.this, alertDialogStyle);

                            alertDialogBuilder.setMessage(R.string.settings_coach_message_19);
                            alertDialogBuilder.setCancelable(true);
                            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }

                    }

                    @Override
                    public void handleFault( BackendlessFault backendlessFault )
                    {
                        // On a failed query nothing is written and the user sees no message; only
                        // the debug log records it.
                        progressDialog.dismiss();
                        if(TrainingFormatter.debugLogging){
                            Log.i(LOG_TAG, "No coach found ");
                        }
                    }
                } );
            }
        });

        RadioGroup radioCoachEnabledGroup = findViewById(R.id.radioCoachEnabled);
        // The profile's choice shows before the request row loads, so that refreshing the views
        // for the same choice later is not taken for the user's tap (which accepted any pending
        // request of another coach).
        radioCoachEnabledGroup.check(userSettings.getIsCoached() == 1 ? R.id.radioCoachYes : R.id.radioCoachNo);

        // The listener also fires when code calls setChecked on the group's buttons and the
        // checked button changes, as refreshCoachViews and resetCoachViews do. Those calls can
        // therefore run a branch below and save the profile again.
        radioCoachEnabledGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radioCoachNo: // user does not want to share data with self-declared coach
                        // The local profile is changed even when no request row was loaded. In
                        // that case nothing is pushed remotely. The profile is stored locally
                        // after the switch.
                        userSettings.setIsCoached(0);
                        // updateCoachState and both refresh methods treat is_coached 0 with
                        // is_requested 2 as sharing turned off by the user.
                        userSettings.setIsRequested(2);

                        // With a row, the same pair is pushed before updateCoachState runs.
                        // Traced: is_requested 2 skips the pending branch, nobody is coached, and
                        // the profile's 2/0 pair selects the turned-off branch with heading
                        // message_7, which the next lines replace with message_15.
                        if(coachRequest != null){
                            coachRequest.put("is_coached", 0);
                            coachRequest.put("is_requested", 2);
                            BackendlessSync.updateCoachRequest(coachRequest);
                            updateCoachState();

                            TextView textCoachTop = findViewById(R.id.textCoachTop);
                            textCoachTop.setText(getString(R.string.settings_coach_message_15));
                        }

                        break;
                    case R.id.radioCoachYes: // the user wants to share their data with the declared coach
                        // Clearing the request flag together with is_coached 1 is the pair
                        // updateCoachState treats as an active coach whose details should be
                        // adopted.
                        userSettings.setIsCoached(1);
                        userSettings.setIsRequested(0);
                        // With a row, updateCoachState reaches its coached branch with
                        // is_requested 0. It copies the row's coach name, email and object id into
                        // the profile and preferences, saves and pushes them, and sets heading
                        // message_6, which the next lines replace with message_16.
                        // refreshCoachViews runs while Yes is already checked, so its setChecked
                        // calls change nothing.
                        if(coachRequest != null){
                            coachRequest.put("is_coached", 1);
                            coachRequest.put("is_requested", 0);
                            BackendlessSync.updateCoachRequest(coachRequest);
                            refreshCoachViews();
                            updateCoachState();

                            TextView textCoachTop = findViewById(R.id.textCoachTop);
                            textCoachTop.setText(getString(R.string.settings_coach_message_16));
                        }
                        break;
                }
                // The profile is saved after every checked change, with or without a row; an id
                // outside the two cases saves it unchanged.
                UserDao localUserDao = new UserDao(CoachSettingsActivity.this);
                localUserDao.open();
                localUserDao.updateUser(userSettings);
                localUserDao.close();

            }
        });

        // get coach info from UserProfile:
        if (TrainingFormatter.debugLogging) {
            Log.i(LOG_TAG, "Coach before checking online " + userSettings.getCoachEmail());
        }


        // These labels show the profile's coach before the network answers; updateCoachState may
        // overwrite them once a request row arrives.
        TextView textCoachEmail = findViewById(R.id.textCoachEmail);
        textCoachEmail.setText(userSettings.getCoachEmail());
        TextView textCoachFirstName = findViewById(R.id.textCoachFirstName);
        textCoachFirstName.setText(userSettings.getCoachName());
        TextView textCoachLastName = findViewById(R.id.textCoachLastName);
        textCoachLastName.setText(userSettings.getCoachLastname());

        RadioButton radioCoachYes = findViewById(R.id.radioCoachYes);
        RadioButton radioCoachNo = findViewById(R.id.radioCoachNo);
        TextView textCoachUserEmail = findViewById(R.id.textCoachUserEmail);
        // The user's own email is shown here and is also the key of the request query below.
        textCoachUserEmail.setText(userSettings.getEmail());

        //Reading user's coaching request from Backendless

        if (NetworkUtils.isConnected(getApplicationContext())) {

            final ProgressDialog progressDialog = new ProgressDialog(CoachSettingsActivity.this, customAlertDialogStyle);
            progressDialog.setTitle(R.string.settings_coach_loading_requests); //set title
            progressDialog.setMessage("");   //set empty message
            progressDialog.setCancelable(false);    //prevent user from cancelling it
            progressDialog.show();                  //finally show it

            final BackendlessDataQuery query = new BackendlessDataQuery();
            // Only rows for the user's own email with is_requested below 3 are fetched, using the
            // same quote doubling as the coach query, so x'y becomes 'x''y'.
            String whereClause = "is_requested < 3 AND email = '" + String.valueOf(userSettings.getEmail()).replace("'", "''") + "'";
            if (TrainingFormatter.debugLogging) {
                Log.i(LOG_TAG, "Where clause " + whereClause);
            }
            query.setWhereClause(whereClause);

            Backendless.Persistence.of("CoachRequestNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {
                @Override
                public void handleResponse(BackendlessCollection<Map> foundItems) {
                    progressDialog.dismiss();

                    List<Map> items = foundItems.getCurrentPage();
                    if (TrainingFormatter.debugLogging) {
                        Log.i(LOG_TAG, "size " + items.size());
                    }
                    // Each row overwrites coachRequest, so with several matches the last row of
                    // the first page is kept; with no rows the field stays as it was, which is
                    // null on this first load.
                    for (int i = 0; i < items.size(); i++) {
                        if (TrainingFormatter.debugLogging) {
                            Log.i(LOG_TAG, "found entry coach request");
                        }
                        coachRequest = (HashMap) foundItems.getCurrentPage().get(i);
                        // The created value is only logged; it plays no part in choosing the row.
                        if (coachRequest.get("created") != null) {
                            if (TrainingFormatter.debugLogging) {
                                Log.i(LOG_TAG, "Coach request created " + coachRequest.get("created") + " found");
                            }
                        }
                    }
                    // updateCoachState runs only when a row was found; otherwise the labels filled
                    // from the profile remain the final view.
                    if (coachRequest != null) {
                        updateCoachState();
                    }
                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {
                    // On a fault coachRequest stays null, so the radio listener later updates only
                    // the local profile.
                    progressDialog.dismiss();
                    if (TrainingFormatter.debugLogging) {
                        Log.i(LOG_TAG, "No coach requests found " + backendlessFault.getCode());
                    }
                }
            });

        } else {

            // Offline, the request query is skipped and this dialog's OK button finishes the
            // activity. Because the dialog is cancelable, closing it with back or an outside touch
            // leaves the screen open with coachRequest still null.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, alertDialogStyle);
            alertDialogBuilder.setMessage(R.string.main_wifi);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

    }

    /**
     * Derives the screen state from coachRequest and userSettings, and in some branches changes
     * the profile, preferences and remote data. The branches are tested in order: a row with
     * is_requested 1 is a pending request; otherwise a coached profile or row means active
     * coaching; otherwise a profile with is_requested 2 and is_coached 0 means sharing was turned
     * off; anything else means no coach. Because the pending test comes first, a row with
     * is_requested 1 and is_coached 1 still takes the pending branch.
     */
    private void updateCoachState(){

        if(coachRequest != null) {

            int is_requested;
            int is_coached;
            String coach_email = "";
            String coach_name = "";
            String coach_lastname = "";
            String coach_id = "";

            // Row numbers may be any Number subtype, so they are read through intValue; a null
            // entry counts as 0.
            if (coachRequest.get("is_requested") != null) {
                is_requested = ((Number) coachRequest.get("is_requested")).intValue();
            } else {
                is_requested = 0;
            }

            if (coachRequest.get("is_coached") != null) {
                is_coached = ((Number) coachRequest.get("is_coached")).intValue();
            } else {
                is_coached = 0;
            }

            // Coach strings default to empty, so the length tests below never see null from the
            // row.
            if (coachRequest.get("coach_email") != null) {
                coach_email = (String) coachRequest.get("coach_email");
            }

            if (coachRequest.get("coach_name") != null) {
                coach_name = (String) coachRequest.get("coach_name");
            }


            if (coachRequest.get("coach_lastname") != null) {
                coach_lastname = (String) coachRequest.get("coach_lastname");
            }

            if (coachRequest.get("coach_objectID") != null) {
                coach_id = (String) coachRequest.get("coach_objectID");
            }

            if(TrainingFormatter.debugLogging) {
                Log.i(LOG_TAG, "Coach Object ID " + coach_id);
            }

            //GET USER INFO IN THE COACH REQUEST:

            if(is_requested == 1) { // new user request found in Backendless

                // Pending request: labels for both the current and the requesting coach are built
                // from whichever name parts are non-empty.
                if (TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "User requested by another coach");
                }

                String new_coach_name;
                // old_coach_name starts as the bare profile email and is replaced by the richest
                // available format; with name A, last name B and email e it becomes A B (email:
                // e). These length calls require the profile's coach strings to be non-null.
                String old_coach_name = userSettings.getCoachEmail();

                if (userSettings.getCoachName().length() > 0 && userSettings.getCoachLastname().length() > 0 && userSettings.getCoachEmail().length() > 0) {
                    old_coach_name = userSettings.getCoachName() + " " + userSettings.getCoachLastname() + " (email: " + userSettings.getCoachEmail() + ")";
                } else if (userSettings.getCoachName().length() > 0 && userSettings.getCoachEmail().length() > 0) {
                    old_coach_name = userSettings.getCoachName() + "  (email: " + userSettings.getCoachEmail() + ")";
                } else if (userSettings.getCoachLastname().length() > 0 && userSettings.getCoachEmail().length() > 0) {
                    old_coach_name = userSettings.getCoachLastname() + " (email: " + userSettings.getCoachEmail() + ")";
                } else if (userSettings.getCoachEmail().length() > 0) {
                    old_coach_name = "email: " + userSettings.getCoachEmail() + "";
                }

                // The requesting coach's label follows the same rules: with only name A and email
                // e it is A  (email: e) with two spaces, and with all three parts empty it stays
                // the empty string.
                if (coach_name.length() > 0 && coach_lastname.length() > 0 && coach_email.length() > 0) {
                    new_coach_name = coach_name + " " + coach_lastname + " (email: " + coach_email + ")";
                } else if (coach_name.length() > 0 && coach_email.length() > 0) {
                    new_coach_name = coach_name + "  (email: " + coach_email + ")";
                } else if (coach_lastname.length() > 0 && coach_email.length() > 0) {
                    new_coach_name = coach_lastname + " (email: " + coach_email + ")";
                } else if (coach_email.length() > 0) {
                    new_coach_name = "email: " + coach_email + "";
                } else {
                    new_coach_name = coach_email;
                }

                if (TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "new_coach_name old_coach_name " + new_coach_name + " " + old_coach_name);
                }

                // Only a user who is not coached is asked to accept or decline; an already coached
                // user gets just a heading in the else branch.
                if (userSettings.getIsCoached() != 1) { // user is not coached by anyone
                    String alert_dialog = new_coach_name + " " + getString(R.string.settings_coach_message_2);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, alertDialogStyle);

                    alertDialogBuilder.setMessage(alert_dialog);
                    alertDialogBuilder.setCancelable(true);
                    // Accept: disableCoachRequest receives userSettings before its coach fields
                    // are overwritten below. Then the profile and row take is_coached 1 and
                    // is_requested 0, COACH_OBJECT gets the row's coach_objectID, and the coach
                    // details are copied. After that the profile is saved, anthropometrics are
                    // pushed, and the new coach's tag configuration is fetched.
                    alertDialogBuilder.setPositiveButton(R.string.global_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (TrainingFormatter.debugLogging) {
                                Log.i(LOG_TAG, "Data sharing ACCEPTED");
                            }

                            BackendlessSync.disableCoachRequest(userSettings);

                            userSettings.setIsCoached(1);
                            userSettings.setIsRequested(0);
                            // The row is changed only in memory here; the updateCoachState call
                            // below reads these values and reaches its coached branch with
                            // is_requested 0.
                            coachRequest.put("is_coached", 1);
                            coachRequest.put("is_requested", 0);

                            SharedPreferences profile_coach = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = profile_coach.edit();

                            // This coach_id shadows the outer one and is read again from the row
                            // at click time, empty when the row has no coach_objectID.
                            String coach_id = "";

                            if (coachRequest.get("coach_objectID") != null) {
                                coach_id = (String) coachRequest.get("coach_objectID");
                            }

                            editor.putString("COACH_OBJECT", coach_id);
                            editor.commit(); // commit changes
                            if (TrainingFormatter.debugLogging) {
                                Log.i(LOG_TAG, "Stored coach_ID " + coach_id);
                            }

                            if (coachRequest.get("coach_name") != null) {
                                userSettings.setCoachName((String) coachRequest.get("coach_name"));
                            } else {
                                userSettings.setCoachName("");
                            }
                            if (coachRequest.get("coach_lastname") != null) {
                                userSettings.setCoachLastname((String) coachRequest.get("coach_lastname"));
                            } else {
                                userSettings.setCoachLastname("");
                            }
                            if (coachRequest.get("coach_email") != null) {
                                userSettings.setCoachEmail((String) coachRequest.get("coach_email"));
                            } else {
                                userSettings.setCoachEmail("");
                            }

                            if (TrainingFormatter.debugLogging) {
                                Log.i(LOG_TAG, "store coaching variables");
                            }

                            // store locally
                            UserDao localUserDao = new UserDao(CoachSettingsActivity.this);
                            localUserDao.open();
                            localUserDao.updateUser(userSettings);
                            localUserDao.close();

                            // The push follows the local save, so both use the newly copied coach
                            // fields.
                            BackendlessSync.pushAnthropometricsToCoachRequest(userSettings);

                            // refreshCoachViews checks Yes, which may run the radio listener's Yes
                            // case since coachRequest is set; updateCoachState then repeats the
                            // coached-branch copy and sets heading message_6.
                            refreshCoachViews();
                            updateCoachState();

                            if(TrainingFormatter.debugLogging){
                                Log.i(LOG_TAG, "Read tags configuration for this coach" );
                            }

                            // The tag fetch uses the coach email just copied into the profile, so
                            // it targets the accepted coach.
                            final ProgressDialog progressDialog = new ProgressDialog(CoachSettingsActivity.this, customAlertDialogStyle);
                            progressDialog.setTitle(R.string.global_syncing_data); //set title
                            progressDialog.setMessage("");   //set empty message
                            progressDialog.setCancelable(false);    //prevent user from cancelling it
                            progressDialog.show();                  //finally show it

                            final BackendlessDataQuery query = new BackendlessDataQuery();
                            String whereClause = "email = '" + String.valueOf(userSettings.getCoachEmail()).replace("'", "''") + "'";
                            if(TrainingFormatter.debugLogging){
                                Log.i(LOG_TAG, "Where clause " + whereClause );
                            }
                            query.setWhereClause( whereClause );

                            Backendless.Persistence.of("CoachNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>(){
                                @Override
                                public void handleResponse(BackendlessCollection<Map> foundItems )
                                {
                                    progressDialog.dismiss();
                                    if(TrainingFormatter.debugLogging){
                                        Log.i(LOG_TAG, "found entry coach");
                                    }

                                    List<Map> items = foundItems.getCurrentPage();
                                    HashMap local_object = null;
                                    // As in the button's fetch, the last row of the first page
                                    // wins, and an empty page writes nothing.
                                    for (int i=0; i<items.size(); i++) {
                                        local_object = (HashMap)foundItems.getCurrentPage().get(i);
                                    }
                                    // Unlike the button path, success shows no confirmation; the
                                    // user only sees the progress dialog close.
                                    if(local_object != null){
                                        SharedPreferences displaySettings = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = displaySettings.edit();

                                        // Same copy rule as the button path: only present,
                                        // positive values overwrite preferences.
                                        if(local_object.get("advice") != null && ((Number) local_object.get("advice")).intValue() > 0) {
                                            editor.putInt("HOME_DISPLAY_ADVICE_MESSAGE", ((Number) local_object.get("advice")).intValue());
                                        }
                                        if(local_object.get("bedTime") != null && ((Number) local_object.get("bedTime")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_SLEEP_TIME", ((Number) local_object.get("bedTime")).intValue());
                                        }
                                        if(local_object.get("wakeupTime") != null && ((Number) local_object.get("wakeupTime")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_AWAKE_TIME", ((Number) local_object.get("wakeupTime")).intValue());
                                        }
                                        if(local_object.get("trainingPhase") != null && ((Number) local_object.get("trainingPhase")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_TRAINING_PHASE", ((Number) local_object.get("trainingPhase")).intValue());
                                        }
                                        if(local_object.get("trainingDuration") != null && ((Number) local_object.get("trainingDuration")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_TRAINING_DURATION", ((Number) local_object.get("trainingDuration")).intValue());
                                        }
                                        if(local_object.get("trainingRPE") != null && ((Number) local_object.get("trainingRPE")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_TRAINING_RPE", ((Number) local_object.get("trainingRPE")).intValue());
                                        }
                                        if(local_object.get("trainingTSS") != null && ((Number) local_object.get("trainingTSS")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_TRAINING_TSS", ((Number) local_object.get("trainingTSS")).intValue());
                                        }
                                        if(local_object.get("trainingMotivation") != null && ((Number) local_object.get("trainingMotivation")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_TRAINING_MOTIVATION", ((Number) local_object.get("trainingMotivation")).intValue());
                                        }
                                        if(local_object.get("trainingDistance") != null && ((Number) local_object.get("trainingDistance")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_TRAINING_DISTANCE", ((Number) local_object.get("trainingDistance")).intValue());
                                        }
                                        if(local_object.get("lifestyleLocation") != null && ((Number) local_object.get("lifestyleLocation")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_LIFESTYLE_LOCATION", ((Number) local_object.get("lifestyleLocation")).intValue());
                                        }
                                        if(local_object.get("lifestyleSupplements") != null && ((Number) local_object.get("lifestyleSupplements")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_LIFESTYLE_SUPPLEMENTS", ((Number) local_object.get("lifestyleSupplements")).intValue());
                                        }
                                        if(local_object.get("lifestyleDiet") != null && ((Number) local_object.get("lifestyleDiet")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_LIFESTYLE_DIET", ((Number) local_object.get("lifestyleDiet")).intValue());
                                        }
                                        if(local_object.get("lifestyleTraveling") != null && ((Number) local_object.get("lifestyleTraveling")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_TRAVELING", ((Number) local_object.get("lifestyleTraveling")).intValue());
                                        }
                                        if(local_object.get("lifestyleSickness") != null && ((Number) local_object.get("lifestyleSickness")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_SICK", ((Number) local_object.get("lifestyleSickness")).intValue());
                                        }
                                        if(local_object.get("lifestyleAlcohol") != null && ((Number) local_object.get("lifestyleAlcohol")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_ALCOHOL", ((Number) local_object.get("lifestyleAlcohol")).intValue());
                                        }
                                        if(local_object.get("lifestyleCurrent") != null && ((Number) local_object.get("lifestyleCurrent")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_CURRENT_LIFESTYLE", ((Number) local_object.get("lifestyleCurrent")).intValue() );
                                        }
                                        if(local_object.get("overviewMuscleFatigue") != null && ((Number) local_object.get("overviewMuscleFatigue")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_OVERVIEW_MUSCLE", ((Number) local_object.get("overviewMuscleFatigue")).intValue());
                                        }
                                        if(local_object.get("overviewMenstrual") != null && ((Number) local_object.get("overviewMenstrual")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_OVERVIEW_MENSTRUAL", ((Number) local_object.get("overviewMenstrual")).intValue());
                                        }
                                        if(local_object.get("overviewMentalEnergy") != null && ((Number) local_object.get("overviewMentalEnergy")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_MENTAL_ENERGY", ((Number) local_object.get("overviewMentalEnergy")).intValue());
                                        }
                                        if(local_object.get("overviewPhysicalCondition") != null && ((Number) local_object.get("overviewPhysicalCondition")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_PHYSICAL_CONDITION", ((Number) local_object.get("overviewPhysicalCondition")).intValue());
                                        }
                                        if(local_object.get("overviewInjury") != null && ((Number) local_object.get("overviewInjury")).intValue() > 0){
                                            editor.putInt("TAGS_DISPLAY_INJURY", ((Number) local_object.get("overviewInjury")).intValue());
                                        }

                                        editor.commit(); //commit changes to the file

                                        progressDialog.dismiss();
                                    }

                                }

                                @Override
                                public void handleFault( BackendlessFault backendlessFault )
                                {
                                    // A failed fetch leaves the earlier preferences in place; the
                                    // acceptance itself is already saved.
                                    progressDialog.dismiss();
                                    if(TrainingFormatter.debugLogging){
                                        Log.i(LOG_TAG, "No coach found " + backendlessFault.getCode());
                                    }

                                }
                            } );

                        }
                    });
                    // Decline: the row is marked is_coached 0 and is_requested 2 in memory, then
                    // handled according to whether the user already has a coach.
                    alertDialogBuilder.setNegativeButton(R.string.global_decline, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (TrainingFormatter.debugLogging) {
                                Log.i(LOG_TAG, "Data sharing DECLINED");
                            }

                            coachRequest.put("is_coached", 0);
                            coachRequest.put("is_requested", 2);

                            // Already coached: only the row is pushed, and the profile keeps the
                            // current coach. updateCoachState then sees is_requested 2 and a
                            // coached profile, enters its coached branch, skips the copy because
                            // is_requested is not 0, and shows message_6 with the current coach.
                            if(userSettings.getIsCoached() == 1){ // user is coached by coach and is requested by new coach

                                BackendlessSync.updateCoachRequest(coachRequest);

                            }else{ // user is not coached by anyone and is requested by new coach

                                // Not coached: the profile takes the turned-off pair and is saved,
                                // and resetCoachViews blanks the coach labels. updateCoachState
                                // then picks its third branch, whose refreshCoachViews fills the
                                // labels again from the profile and whose heading is message_7.
                                userSettings.setIsCoached(0);
                                userSettings.setIsRequested(2);

                                // store locally
                                UserDao localUserDao = new UserDao(CoachSettingsActivity.this);
                                localUserDao.open();
                                localUserDao.updateUser(userSettings);
                                localUserDao.close();

                                resetCoachViews();

                                BackendlessSync.pushAnthropometricsToCoachRequest(userSettings);
                            }

                            updateCoachState();

                        }
                    });
                    // The dialog is cancelable, so back or an outside touch closes it without
                    // accepting or declining; the row keeps is_requested 1, and the dialog returns
                    // the next time updateCoachState runs.
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();


                }else{ // user is already coached
                    // For a coached user with a pending request, the profile and row stay as they
                    // are; only the views are refreshed and the heading replaced.
                    refreshCoachViews();

                    TextView textCoachTop = findViewById(R.id.textCoachTop);
                    textCoachTop.setText(getString(R.string.settings_coach_you_enabled));

                    String alert_dialog = new_coach_name + " " + getString(R.string.settings_coach_message_1);

                    // The coach object id stored for the current coach stays; the pending request
                    // row's coach_objectID is not stored until the user accepts that coach.
                }



            }else if(userSettings.getIsCoached() == 1 || is_coached == 1){

                // Active coaching, taken when either the profile or the row says coached, so a
                // coached profile with an uncoached row also lands here.
                if(TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "else if([userCoachSettings.is_coached integerValue] == 1 || [is_coached integerValue] == 1)");
                }

                if(TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "local_object coachRequest.get(\"coach_email\") " + (String) coachRequest.get("coach_email"));
                }

                // Row is_requested 0 means the row's coach is adopted. For example, a profile with
                // is_coached 0 and a row with is_coached 1 and is_requested 0 leaves the profile
                // coached by the row's coach, saved and pushed. With any other is_requested the
                // profile is only displayed.
                if(is_requested == 0) { // found existing coach
                    if(TrainingFormatter.debugLogging) {
                        Log.i(LOG_TAG, "if(is_requested == 0)");
                    }

                    userSettings.setIsCoached(1);
                    userSettings.setIsRequested(0);
                    coachRequest.put("is_coached", 1);
                    coachRequest.put("is_requested", 0);

                    SharedPreferences profile_coach = this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = profile_coach.edit();

                    // coach_id is the value read at the top of the method, empty when the row has
                    // no coach_objectID.
                    editor.putString("COACH_OBJECT", coach_id);
                    editor.commit(); // commit changes
                    if(TrainingFormatter.debugLogging) {
                        Log.i(LOG_TAG, "Stored coach_ID " + coach_id);
                    }

                    if (coachRequest.get("coach_name") != null) {
                        userSettings.setCoachName((String) coachRequest.get("coach_name"));
                    } else {
                        userSettings.setCoachName("");
                    }
                    if (coachRequest.get("coach_lastname") != null) {
                        userSettings.setCoachLastname((String) coachRequest.get("coach_lastname"));
                    } else {
                        userSettings.setCoachLastname("");
                    }
                    if (coachRequest.get("coach_email") != null) {
                        userSettings.setCoachEmail((String) coachRequest.get("coach_email"));
                    } else {
                        userSettings.setCoachEmail("");
                    }

                    if(TrainingFormatter.debugLogging) {
                        Log.i(LOG_TAG, "store coaching variables");
                    }

                    // store locally
                    UserDao localUserDao = new UserDao(this);
                    localUserDao.open();
                    localUserDao.updateUser(userSettings);
                    localUserDao.close();

                    BackendlessSync.pushAnthropometricsToCoachRequest(userSettings);

                    refreshCoachViews();

                }

                // user is sharing data with the coach

                if(TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "user is sharing data with coach " + userSettings.getCoachLastname());
                }
                // show current sharing settings, name of user and coach

                refreshCoachViews();

                // This heading replaces the one refreshCoachViews just set.
                TextView textCoachTop = findViewById(R.id.textCoachTop);
                textCoachTop.setText(getString(R.string.settings_coach_message_6));

            }
            else if(userSettings.getIsRequested() == 2 && userSettings.getIsCoached() == 0){

                // Sharing turned off is decided from the profile alone; a row with is_requested 2
                // reaches here only when neither side is coached.
                if(TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "user is sharing data with coach but has disabled it " + userSettings.getCoachLastname());
                }
                refreshCoachViews();

                // message_7 replaces the heading refreshCoachViews set.
                TextView textCoachTop = findViewById(R.id.textCoachTop);
                textCoachTop.setText(getString(R.string.settings_coach_message_7));

            }else {
                // No coach: the coach labels are blanked, and the heading resetCoachViews set is
                // replaced with message_8.
                if(TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "user is not requested or sharing data with any coach ");
                }
                resetCoachViews();

                TextView textCoachTop = findViewById(R.id.textCoachTop);
                textCoachTop.setText(getString(R.string.settings_coach_message_8));
            }


        }
    }

    //update coach text views
    private void refreshCoachViews(){

        // Syncs the radios to userSettings and fills the three coach labels from the profile. It
        // then picks a heading: message_9 when coached, message_10 when sharing is turned off with
        // is_requested 2, and message_11 otherwise. Callers wanting a different heading overwrite
        // it afterwards.
        RadioButton radioCoachYes = findViewById(R.id.radioCoachYes);
        RadioButton radioCoachNo = findViewById(R.id.radioCoachNo);

        // setChecked on a button inside the RadioGroup notifies the group's listener when the
        // checked button changes, so this step can re-enter the listener attached in onCreate.
        if(userSettings.getIsCoached() == 1){
            radioCoachYes.setChecked(true);
            radioCoachNo.setChecked(false);
        }else{
            radioCoachYes.setChecked(false);
            radioCoachNo.setChecked(true);
        }
        TextView textCoachEmail = findViewById(R.id.textCoachEmail);
        textCoachEmail.setText(userSettings.getCoachEmail());
        TextView textCoachFirstName = findViewById(R.id.textCoachFirstName);
        textCoachFirstName.setText(userSettings.getCoachName());
        TextView textCoachLastName = findViewById(R.id.textCoachLastName);
        textCoachLastName.setText(userSettings.getCoachLastname());

        if(userSettings.getIsCoached() == 1){ // user is coached
            if(TrainingFormatter.debugLogging) {
                Log.i(LOG_TAG, "user is sharing data with coach %" + userSettings.getCoachLastname());
            }
            TextView textCoachTop = findViewById(R.id.textCoachTop);
            textCoachTop.setText(getString(R.string.settings_coach_message_9));
        }else {
            if (userSettings.getIsRequested() == 2 && userSettings.getIsCoached() == 0) { // user has disabled data sharing

                if(TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "user is sharing data with coach %" + userSettings.getCoachLastname());
                }

                TextView textCoachTop = findViewById(R.id.textCoachTop);
                textCoachTop.setText(getString(R.string.settings_coach_message_10));

                radioCoachYes.setChecked(false);
                radioCoachNo.setChecked(true);
            } else {
                if (TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "user is not requested or sharing data with coach %" + userSettings.getCoachLastname());
                }
                TextView textCoachTop = findViewById(R.id.textCoachTop);
                textCoachTop.setText(getString(R.string.settings_coach_message_11));
            }
        }

    }

    //reset coach text views
    private void resetCoachViews(){
        // Same radio sync as refreshCoachViews, but the coach labels are set to a dash instead of
        // profile values. The headings are message_12 for coached, message_13 for turned off and
        // message_14 otherwise.
        RadioButton radioCoachYes = findViewById(R.id.radioCoachYes);
        RadioButton radioCoachNo = findViewById(R.id.radioCoachNo);

        if(userSettings.getIsCoached() == 1){
            radioCoachYes.setChecked(true);
            radioCoachNo.setChecked(false);
        }else{
            radioCoachYes.setChecked(false);
            radioCoachNo.setChecked(true);
        }


        TextView textCoachEmail = findViewById(R.id.textCoachEmail);
        // A dash stands in for each coach field until a later refreshCoachViews call replaces it
        // with the profile values.
        textCoachEmail.setText("-");
        TextView textCoachFirstName = findViewById(R.id.textCoachFirstName);
        textCoachFirstName.setText("-");
        TextView textCoachLastName = findViewById(R.id.textCoachLastName);
        textCoachLastName.setText("-");

        if(userSettings.getIsCoached() == 1){ // user is coached
            if(TrainingFormatter.debugLogging) {
                Log.i(LOG_TAG, "user is sharing data with coach %" + userSettings.getCoachLastname());
            }
            TextView textCoachTop = findViewById(R.id.textCoachTop);
            textCoachTop.setText(getString(R.string.settings_coach_message_12));
        }else {
            if (userSettings.getIsRequested() == 2 && userSettings.getIsCoached() == 0) { // user has disabled data sharing

                if(TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "user is sharing data with coach %" + userSettings.getCoachLastname());
                }

                TextView textCoachTop = findViewById(R.id.textCoachTop);
                textCoachTop.setText(getString(R.string.settings_coach_message_13));

            } else {
                if (TrainingFormatter.debugLogging) {
                    Log.i(LOG_TAG, "user is not requested or sharing data with coach %" + userSettings.getCoachLastname());
                }
                TextView textCoachTop = findViewById(R.id.textCoachTop);
                textCoachTop.setText(getString(R.string.settings_coach_message_14));
            }
        }
    }
}
