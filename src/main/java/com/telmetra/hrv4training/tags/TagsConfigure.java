/*
 * Builds a settings screen in code: checkboxes and text fields that decide which tags are shown.
 * Each choice is stored as an int flag in the "DISPLAY_SETTINGS_PREFERENCES" shared preferences.
 * onCreate reads those flags and the night mode flag to set each control's checked state and
 * layout, then attaches change listeners that write back through one shared editor. Ticking the
 * location box calls requestLocation, which checks location permission and registers a
 * LocationHandler with the GPS and network providers. The first fix unregisters that handler,
 * stores the coordinates and altitude on the latest daily summary, and asks a weather client for
 * current conditions, whose report is written to the same summary.
 */
package com.telmetra.hrv4training.tags;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;

import app.weather.WeatherClient;
import app.weather.callback.WeatherCallback;
import app.weather.config.Unit;
import app.weather.model.ApiResponse;
import app.weather.model.common.Coord;
import app.weather.model.report.WeatherReport;
import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DataExporter;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.List;

/**
 * Every control is created in onCreate rather than inflated from XML. None is given a preference
 * key, so each value lives only where its listener writes it, as a flag in the shared preferences
 * file.
 */
public class TagsConfigure extends PreferenceActivity {

    /**
     * Kept as a field, unlike the other checkboxes, because requestLocation has to uncheck it when
     * location permission is missing.
     */
    CheckBoxPreference locationPreference;
    UserProfile userSettings;
    private static String TAG = "T";

    /**
     * Section headers built in onCreate. They are added to preferenceScreen in the order home,
     * sleep, training, overview, lifestyle, custom, and that call order is their order on screen.
     */
    PreferenceCategory homeCategory = null;
    PreferenceCategory sleepCategory = null;
    PreferenceCategory trainingCategory = null;
    PreferenceCategory overviewCategory = null;
    PreferenceCategory lifestyleCategory = null;
    PreferenceCategory customCategory = null;
    PreferenceScreen preferenceScreen = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (TrainingFormatter.debugLogging) {Log.i(TAG,"onCreate");}
        UserDao ud = new UserDao(this);
        ud.open();
        List<UserProfile> userList = ud.getAllUsers();
        // Takes the first row unconditionally, so at least one user must exist in the database
        // before this screen opens. An empty list makes get(0) throw IndexOutOfBoundsException and
        // the activity fails in onCreate.
        userSettings = userList.get(0);
        // The user DAO is closed right after this single read; nothing later in onCreate uses the
        // user database again.
        ud.close();

        // This one private file holds every tag visibility flag, the custom tag names and the
        // night mode flag. LocationHandler and onRequestPermissionsResult open it again by the
        // same name, so the name must stay identical in all three places.
        final SharedPreferences sharedPref = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);

        // One editor is created here and captured by every listener below. A commit from any
        // listener therefore writes every change still pending on this editor, not only its own.
        final SharedPreferences.Editor editor = sharedPref.edit();

        // Night mode is on only for the stored value 2. The default 0, or any other value such as
        // 1, gives the light layouts.
        int useNightMode = sharedPref.getInt("USE_NIGHT_MODE", 0);
        boolean shouldUseNightMode = (useNightMode == 2);

        preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen.setLayoutResource(R.layout.preference_standard_layout);
        preferenceScreen.removeAll();

        homeCategory = new PreferenceCategory(this);
        sleepCategory = new PreferenceCategory(this);
        trainingCategory = new PreferenceCategory(this);
        overviewCategory = new PreferenceCategory(this);
        lifestyleCategory = new PreferenceCategory(this);
        customCategory = new PreferenceCategory(this);

        int currentCheckboxLayout = R.layout.checkbox_preference;

        // Dark and light differ only in layout resources: the section headers and checkboxes here,
        // and the custom text fields further down, which pick their own layout from
        // shouldUseNightMode.
        if (shouldUseNightMode) {
            homeCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            sleepCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            trainingCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            overviewCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            lifestyleCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            customCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            currentCheckboxLayout = R.layout.checkbox_preference_dark;

        } else {
            homeCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            sleepCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            trainingCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            overviewCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            lifestyleCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            customCategory.setLayoutResource(R.layout.preference_standard_layout_section);
        }

        // A final copy of the layout chosen by the branch above, taken once and applied to every
        // checkbox below.
        final int checkboxLayout= currentCheckboxLayout;
        // Only the home and custom headers get a summary line; the other sections show a title
        // alone.
        homeCategory.setTitle(getString(R.string.tags_section_title_home));
        homeCategory.setSummary(R.string.tags_configure_title);
        preferenceScreen.addPreference(homeCategory);

        sleepCategory.setTitle(getString(R.string.tags_section_title_sleep));
        preferenceScreen.addPreference(sleepCategory);

        trainingCategory.setTitle(getString(R.string.tags_section_title_training));
        preferenceScreen.addPreference(trainingCategory);

        overviewCategory.setTitle(getString(R.string.tags_section_title_overview));
        preferenceScreen.addPreference(overviewCategory);

        lifestyleCategory.setTitle(getString(R.string.tags_section_title_lifestyle));
        preferenceScreen.addPreference(lifestyleCategory);

        customCategory.setTitle(getString(R.string.tags_section_title_custom));
        customCategory.setSummary(R.string.tags_configure_summary_custom_tags);
        preferenceScreen.addPreference(customCategory);

        // Every checkbox uses the same flag scheme: 0 means never set, 1 off, 2 on. A box starts
        // checked only for 2, so a fresh install shows every box unchecked; a stored 1 and the
        // default 0 both give an unchecked box.
        CheckBoxPreference sleepAwakePreference = new CheckBoxPreference(this);

        sleepAwakePreference.setTitle(R.string.tags_configure_title_sleep_awake);
        int displayAwakeTime = sharedPref.getInt("TAGS_DISPLAY_AWAKE_TIME", 0);
        if (displayAwakeTime == 2) {sleepAwakePreference.setChecked(true);} else { sleepAwakePreference.setChecked(false);}
        sleepAwakePreference.setLayoutResource(checkboxLayout);
        // newValue is the box's new Boolean, and its text "true" stores 2 while anything else
        // stores 1. Once a box has been toggled, its key never returns to 0. Returning true lets
        // the checkbox take the new state.
        sleepAwakePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_AWAKE_TIME", 2);} else {
                    editor.putInt("TAGS_DISPLAY_AWAKE_TIME", 1);}
                // commit writes synchronously, so the flag is on disk before the listener returns
                // and another screen reading it afterwards sees the new value.
                editor.commit();
                return true;
            }
        });
        sleepCategory.addPreference(sleepAwakePreference);

        CheckBoxPreference sleepTimePreference = new CheckBoxPreference(this);

        sleepTimePreference.setTitle(R.string.tags_configure_title_sleep_tobed);
        sleepTimePreference.setLayoutResource(checkboxLayout);
        int displaySleepTime = sharedPref.getInt("TAGS_DISPLAY_SLEEP_TIME", 0);
        if (displaySleepTime == 2) {sleepTimePreference.setChecked(true);} else {sleepTimePreference.setChecked(false);}
        sleepTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_SLEEP_TIME", 2);} else {
                    editor.putInt("TAGS_DISPLAY_SLEEP_TIME", 1);}
                editor.commit();
                return true;
            }
        });
        sleepCategory.addPreference(sleepTimePreference);

        // Training section: phase, RPE, TSS, distance, duration and motivation, added in that
        // order, each under its own key with the 0/1/2 scheme.
        CheckBoxPreference trainingPhasePreference = new CheckBoxPreference(this);

        trainingPhasePreference.setTitle(R.string.tags_configure_title_training_phase);
        trainingPhasePreference.setLayoutResource(checkboxLayout);
        int displayTrainingCycle = sharedPref.getInt("TAGS_DISPLAY_TRAINING_PHASE", 0);
        if (displayTrainingCycle == 2) {trainingPhasePreference.setChecked(true);} else {trainingPhasePreference.setChecked(false);}
        trainingPhasePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_TRAINING_PHASE", 2);} else {
                    editor.putInt("TAGS_DISPLAY_TRAINING_PHASE", 1);}
                editor.commit();
                return true;
            }
        });
        trainingCategory.addPreference(trainingPhasePreference);

        CheckBoxPreference trainingRpePreference = new CheckBoxPreference(this);

        trainingRpePreference.setTitle(R.string.tags_configure_title_training_rpe);
        trainingRpePreference.setLayoutResource(checkboxLayout);
        int displayTrainingRPE = sharedPref.getInt("TAGS_DISPLAY_TRAINING_RPE", 0);
        if (displayTrainingRPE == 2) {trainingRpePreference.setChecked(true);} else {trainingRpePreference.setChecked(false);}
        trainingRpePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_TRAINING_RPE", 2);} else {
                    editor.putInt("TAGS_DISPLAY_TRAINING_RPE", 1);}
                editor.commit();
                return true;
            }
        });
        trainingCategory.addPreference(trainingRpePreference);

        CheckBoxPreference trainingTssPreference = new CheckBoxPreference(this);
        // The title is the TSS string, a space, and the registered mark. The mark resource is
        // parsed as HTML so an entity in it becomes its character, and the string concatenation
        // turns the Spanned result into plain text.
        String tssTold = getString(R.string.tags_configure_title_training_tss);
        tssTold += " " + Html.fromHtml(getString(R.string.registered_mark));
        trainingTssPreference.setTitle(tssTold);
        trainingTssPreference.setLayoutResource(checkboxLayout);
        int displayTrainingTSS = sharedPref.getInt("TAGS_DISPLAY_TRAINING_TSS", 0);
        if (displayTrainingTSS == 2) {trainingTssPreference.setChecked(true);} else { trainingTssPreference.setChecked(false);}
        trainingTssPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_TRAINING_TSS", 2);} else {
                    editor.putInt("TAGS_DISPLAY_TRAINING_TSS", 1);}
                editor.commit();
                return true;
            }
        });
        trainingCategory.addPreference(trainingTssPreference);

        CheckBoxPreference trainingDistancePreference = new CheckBoxPreference(this);

        trainingDistancePreference.setTitle(R.string.tags_configure_title_training_distance);
        trainingDistancePreference.setLayoutResource(checkboxLayout);
        int displayTrainingDistance = sharedPref.getInt("TAGS_DISPLAY_TRAINING_DISTANCE", 0);
        if (displayTrainingDistance == 2) { trainingDistancePreference.setChecked(true); } else { trainingDistancePreference.setChecked(false); }
        trainingDistancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_TRAINING_DISTANCE", 2);} else {
                    editor.putInt("TAGS_DISPLAY_TRAINING_DISTANCE", 1);}
                editor.commit();
                return true;
            }
        });
        trainingCategory.addPreference(trainingDistancePreference);

        CheckBoxPreference trainingDurationPreference = new CheckBoxPreference(this);

        trainingDurationPreference.setTitle(R.string.tags_configure_title_training_duration);
        trainingDurationPreference.setLayoutResource(checkboxLayout);
        int displayTrainingDuration = sharedPref.getInt("TAGS_DISPLAY_TRAINING_DURATION", 0);
        if (displayTrainingDuration == 2) {trainingDurationPreference.setChecked(true);} else { trainingDurationPreference.setChecked(false);}
        trainingDurationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_TRAINING_DURATION", 2);} else {
                    editor.putInt("TAGS_DISPLAY_TRAINING_DURATION", 1);}
                editor.commit();
                return true;
            }
        });
        trainingCategory.addPreference(trainingDurationPreference);

        CheckBoxPreference trainingMotivationPreference = new CheckBoxPreference(this);

        trainingMotivationPreference.setTitle(R.string.tags_configure_title_training_motivation);
        trainingMotivationPreference.setLayoutResource(checkboxLayout);
        int displayTrainingMotivation = sharedPref.getInt("TAGS_DISPLAY_TRAINING_MOTIVATION", 0);
        if (displayTrainingMotivation == 2) {trainingMotivationPreference.setChecked(true);} else { trainingMotivationPreference.setChecked(false);}
        trainingMotivationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_TRAINING_MOTIVATION", 2);} else {
                    editor.putInt("TAGS_DISPLAY_TRAINING_MOTIVATION", 1);}
                editor.commit();
                return true;
            }
        });
        trainingCategory.addPreference(trainingMotivationPreference);

        // Lifestyle section: alcohol, current lifestyle, diet, location, supplements, sickness and
        // traveling, in that order.
        CheckBoxPreference alcoholPreference = new CheckBoxPreference(this);

        alcoholPreference.setTitle(R.string.tags_configure_title_alcohol);
        alcoholPreference.setLayoutResource(checkboxLayout);
        int displayLifestyleAlcohol = sharedPref.getInt("TAGS_DISPLAY_ALCOHOL", 0);
        if (displayLifestyleAlcohol == 2) {alcoholPreference.setChecked(true);} else { alcoholPreference.setChecked(false);}
        alcoholPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_ALCOHOL", 2);} else {
                    editor.putInt("TAGS_DISPLAY_ALCOHOL", 1); }
                editor.commit();
                return true;
            }
        });
        lifestyleCategory.addPreference(alcoholPreference);

        CheckBoxPreference lifestylePreference = new CheckBoxPreference(this);

        lifestylePreference.setTitle(R.string.tags_configure_title_current_lifestyle);
        lifestylePreference.setLayoutResource(checkboxLayout);
        int displayCurrentLifestyle = sharedPref.getInt("TAGS_DISPLAY_CURRENT_LIFESTYLE", 0);
        if (displayCurrentLifestyle == 2) { lifestylePreference.setChecked(true);} else { lifestylePreference.setChecked(false);}
        lifestylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_CURRENT_LIFESTYLE", 2);} else {
                    editor.putInt("TAGS_DISPLAY_CURRENT_LIFESTYLE", 1); }
                editor.commit();
                return true;
            }
        });
        lifestyleCategory.addPreference(lifestylePreference);

        CheckBoxPreference dietPreference = new CheckBoxPreference(this);

        dietPreference.setTitle(R.string.tags_configure_title_diet);
        dietPreference.setLayoutResource(checkboxLayout);
        // This key carries a LIFESTYLE_ prefix, unlike TAGS_DISPLAY_ALCOHOL above. Code that reads
        // these flags must use each exact string.
        int displayLifestyleDiet = sharedPref.getInt("TAGS_DISPLAY_LIFESTYLE_DIET", 0);
        if (displayLifestyleDiet == 2) {dietPreference.setChecked(true);} else {dietPreference.setChecked(false);}
        dietPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_LIFESTYLE_DIET", 2);} else {
                    editor.putInt("TAGS_DISPLAY_LIFESTYLE_DIET", 1);}
                editor.commit();
                return true;
            }
        });
        lifestyleCategory.addPreference(dietPreference);

        // Assigned to the field, not a local, so requestLocation can uncheck it.
        locationPreference = new CheckBoxPreference(this);

        locationPreference.setTitle(R.string.tags_configure_title_location);
        locationPreference.setLayoutResource(checkboxLayout);
        // The box reflects TAGS_DISPLAY_LIFESTYLE_LOCATION, which the listener below only ever
        // sets to 1. The value 2 is written by LocationHandler once a fix arrives, so the box
        // reopens checked only after a location was actually received.
        int displayLifestyleLocation = sharedPref.getInt("TAGS_DISPLAY_LIFESTYLE_LOCATION", 0);
        if (displayLifestyleLocation == 2) { locationPreference.setChecked(true); } else {locationPreference.setChecked(false); }
        locationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    if (!requestLocation(TagsConfigure.this)) return false;  // no permission: the box stays off
                    // This put is not committed here. It stays pending in the shared editor until
                    // the next commit by any listener on this screen. LocationHandler writes the
                    // same key with its own editor and commits it when a fix arrives.
                    editor.putInt("TAGS_DISPLAY_LIFESTYLE_LOCATION_AUTO", 2);
                } else {
                    // Unchecking clears both the automatic flag and the display flag and commits
                    // them together, so the box reopens unchecked.
                    editor.putInt("TAGS_DISPLAY_LIFESTYLE_LOCATION_AUTO", 1);
                    editor.putInt("TAGS_DISPLAY_LIFESTYLE_LOCATION", 1);
                    editor.commit();
                }
                // Reached whenever requestLocation did not return false, so the checkbox takes its
                // new state. That includes the case where no provider was found and no listener
                // was registered.
                return true;
            }
        });
        lifestyleCategory.addPreference(locationPreference);

        CheckBoxPreference supplementsPreference = new CheckBoxPreference(this);

        supplementsPreference.setTitle(R.string.tags_configure_title_supplements);
        supplementsPreference.setLayoutResource(checkboxLayout);
        int displayLifestyleSupplements = sharedPref.getInt("TAGS_DISPLAY_LIFESTYLE_SUPPLEMENTS", 0);
        if (displayLifestyleSupplements == 2) { supplementsPreference.setChecked(true); } else { supplementsPreference.setChecked(false); }
        supplementsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_LIFESTYLE_SUPPLEMENTS", 2);} else {
                    editor.putInt("TAGS_DISPLAY_LIFESTYLE_SUPPLEMENTS", 1);}
                editor.commit();
                return true;
            }
        });
        lifestyleCategory.addPreference(supplementsPreference);

        CheckBoxPreference sickPreference = new CheckBoxPreference(this);

        sickPreference.setTitle(R.string.tags_configure_title_sickness);
        sickPreference.setLayoutResource(checkboxLayout);
        int displaySick = sharedPref.getInt("TAGS_DISPLAY_SICK", 0);
        if (displaySick == 2) { sickPreference.setChecked(true); } else { sickPreference.setChecked(false); }
        sickPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_SICK", 2); } else {
                    editor.putInt("TAGS_DISPLAY_SICK", 1);}
                editor.commit();
                return true;
            }
        });
        lifestyleCategory.addPreference(sickPreference);

        CheckBoxPreference travelingPreference = new CheckBoxPreference(this);

        travelingPreference.setTitle(R.string.tags_configure_title_traveling);
        travelingPreference.setLayoutResource(checkboxLayout);
        int displayTraveling = sharedPref.getInt("TAGS_DISPLAY_TRAVELING", 0);
        if (displayTraveling==2) { travelingPreference.setChecked(true); } else { travelingPreference.setChecked(false);}
        travelingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_TRAVELING", 2); } else {
                    editor.putInt("TAGS_DISPLAY_TRAVELING", 1); }
                editor.commit();
                return true;
            }
        });
        lifestyleCategory.addPreference(travelingPreference);

        // Overview section: injury, menstrual, mental energy, muscle soreness and physical
        // condition, added in that order.
        CheckBoxPreference injuryPreference = new CheckBoxPreference(this);

        injuryPreference.setTitle(R.string.tags_configure_title_injury);
        injuryPreference.setLayoutResource(checkboxLayout);
        int displayInjury = sharedPref.getInt("TAGS_DISPLAY_INJURY", 0);
        if (displayInjury==2) { injuryPreference.setChecked(true); } else { injuryPreference.setChecked(false);}
        injuryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_INJURY", 2); } else {
                    editor.putInt("TAGS_DISPLAY_INJURY", 1); }
                editor.commit();
                return true;
            }
        });
        overviewCategory.addPreference(injuryPreference);

        CheckBoxPreference menstrualPreference = new CheckBoxPreference(this);

        menstrualPreference.setTitle(R.string.tags_configure_title_menstrual);
        menstrualPreference.setLayoutResource(checkboxLayout);
        // This key has an OVERVIEW_ prefix, while the injury, mental energy and physical condition
        // keys do not. Readers of these flags must match each key exactly.
        int displayMenstrual = sharedPref.getInt("TAGS_DISPLAY_OVERVIEW_MENSTRUAL", 0);
        if (displayMenstrual==2) { menstrualPreference.setChecked(true); } else {menstrualPreference.setChecked(false); }
        menstrualPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_OVERVIEW_MENSTRUAL", 2); } else {
                    editor.putInt("TAGS_DISPLAY_OVERVIEW_MENSTRUAL", 1);}
                editor.commit();
                return true;
            }
        });
        overviewCategory.addPreference(menstrualPreference);

        CheckBoxPreference mentalEnergyPreference = new CheckBoxPreference(this);

        mentalEnergyPreference.setTitle(R.string.tags_configure_title_mental_energy);
        mentalEnergyPreference.setLayoutResource(checkboxLayout);
        int displayMental = sharedPref.getInt("TAGS_DISPLAY_MENTAL_ENERGY", 0);
        if (displayMental==2) { mentalEnergyPreference.setChecked(true); } else { mentalEnergyPreference.setChecked(false);}
        mentalEnergyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_MENTAL_ENERGY", 2); } else {
                    editor.putInt("TAGS_DISPLAY_MENTAL_ENERGY", 1);}
                editor.commit();
                return true;
            }
        });
        overviewCategory.addPreference(mentalEnergyPreference);

        CheckBoxPreference muscleSorenessPreference = new CheckBoxPreference(this);

        muscleSorenessPreference.setTitle(R.string.tags_configure_title_muscle_soreness);
        muscleSorenessPreference.setLayoutResource(checkboxLayout);
        int displayMuscle = sharedPref.getInt("TAGS_DISPLAY_OVERVIEW_MUSCLE", 0);
        if (displayMuscle==2) {muscleSorenessPreference.setChecked(true);} else {muscleSorenessPreference.setChecked(false); }
        muscleSorenessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_OVERVIEW_MUSCLE", 2); } else {
                    editor.putInt("TAGS_DISPLAY_OVERVIEW_MUSCLE", 1);}
                editor.commit();
                return true;
            }
        });
        overviewCategory.addPreference(muscleSorenessPreference);

        CheckBoxPreference physicalConditionPreference = new CheckBoxPreference(this);

        physicalConditionPreference.setTitle(R.string.tags_configure_title_physical_condition);
        physicalConditionPreference.setLayoutResource(checkboxLayout);
        int displayCondition = sharedPref.getInt("TAGS_DISPLAY_PHYSICAL_CONDITION", 0);
        if (displayCondition==2) {physicalConditionPreference.setChecked(true);} else {physicalConditionPreference.setChecked(false);}
        physicalConditionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    editor.putInt("TAGS_DISPLAY_PHYSICAL_CONDITION", 2); } else {
                    editor.putInt("TAGS_DISPLAY_PHYSICAL_CONDITION", 1);}
                editor.commit();
                return true;
            }
        });
        overviewCategory.addPreference(physicalConditionPreference);

        // Custom tags one to three are text fields. The typed name sets both the row's summary and
        // the tag's shown flag, with no separate checkbox.
        EditTextPreference customTag1 = new EditTextPreference(this);
        // Text fields use the standard row layout in its dark or light form, not the section or
        // checkbox layouts.
        if (shouldUseNightMode) { customTag1.setLayoutResource(R.layout.preference_standard_layout_dark); } else { customTag1.setLayoutResource(R.layout.preference_standard_layout);}
        String customName1 = sharedPref.getString("TAGS_DISPLAY_CUSTOM_1_NAME", "");
        // The summary shows the stored name, or the prompt string when no name is stored. The
        // CUSTOM_1 flag itself is not read when the screen opens.
        if (customName1.length() > 0) {customTag1.setSummary(customName1);} else {customTag1.setSummary(R.string.string_custom_tag_enter_name);}
        customTag1.setPersistent(true);
        customTag1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An EditTextPreference passes its new text as a String, so this cast holds for
                // this control.
                String tagName = (String) newValue;
                // Example: entering "Caffeine" shows it as the summary, stores
                // TAGS_DISPLAY_CUSTOM_1 as 2 and saves the name. Clearing the field stores 1 and
                // restores the prompt.
                if (tagName.length() > 0) {
                    preference.setSummary(tagName);
                    editor.putInt("TAGS_DISPLAY_CUSTOM_1", 2);
                } else {
                    preference.setSummary(R.string.string_custom_tag_enter_name);
                    editor.putInt("TAGS_DISPLAY_CUSTOM_1", 1);
                }
                // The name is saved on both branches, so emptying the field overwrites the
                // previous name.
                editor.putString("TAGS_DISPLAY_CUSTOM_1_NAME", tagName);
                editor.commit();
                return true;
            }
        });
        customCategory.addPreference(customTag1);

        // Same handling as custom tag one, under the CUSTOM_2 keys.
        EditTextPreference customTag2 = new EditTextPreference(this);
        if (shouldUseNightMode) { customTag2.setLayoutResource(R.layout.preference_standard_layout_dark); } else { customTag2.setLayoutResource(R.layout.preference_standard_layout);}
        String customName2 = sharedPref.getString("TAGS_DISPLAY_CUSTOM_2_NAME", "");
        if (customName2.length() > 0) {customTag2.setSummary(customName2);} else { customTag2.setSummary(R.string.string_custom_tag_enter_name);}
        customTag2.setPersistent(true);
        customTag2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String tagName = (String) newValue;
                if (tagName.length() > 0) {
                    preference.setSummary(tagName);
                    editor.putInt("TAGS_DISPLAY_CUSTOM_2", 2);
                } else {
                    preference.setSummary(R.string.string_custom_tag_enter_name);
                    editor.putInt("TAGS_DISPLAY_CUSTOM_2", 1);
                }
                editor.putString("TAGS_DISPLAY_CUSTOM_2_NAME", tagName);
                editor.commit();
                return true;
            }
        });
        customCategory.addPreference(customTag2);

        // Same handling as custom tag one, under the CUSTOM_3 keys.
        EditTextPreference customTag3 = new EditTextPreference(this);
        if (shouldUseNightMode) { customTag3.setLayoutResource(R.layout.preference_standard_layout_dark); } else { customTag3.setLayoutResource(R.layout.preference_standard_layout);}
        String customName3 = sharedPref.getString("TAGS_DISPLAY_CUSTOM_3_NAME", "");
        if (customName3.length() > 0) { customTag3.setSummary(customName3); } else {customTag3.setSummary(R.string.string_custom_tag_enter_name);}
        customTag3.setPersistent(true);
        customTag3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String tagName = (String) newValue;

                if (tagName.length() > 0) {
                    preference.setSummary(tagName);
                    editor.putInt("TAGS_DISPLAY_CUSTOM_3", 2);
                } else{
                    preference.setSummary(R.string.string_custom_tag_enter_name);
                    editor.putInt("TAGS_DISPLAY_CUSTOM_3",1);
                }
                editor.putString("TAGS_DISPLAY_CUSTOM_3_NAME", tagName);
                editor.commit();
                return true;
            }
        });
        customCategory.addPreference(customTag3);

        // The screen is installed last, so every control, layout and listener is in place before
        // the list is shown.
        setPreferenceScreen(preferenceScreen);

    }



    /**
     * Listens on both providers registered in requestLocation. The first onLocationChanged
     * unregisters it and does all the work; the other three callbacks do nothing.
     */
    private class LocationHandler implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            ContextCompat.checkSelfPermission(TagsConfigure.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            try{
                // Removes this handler from every provider it was registered with, so later GPS or
                // network fixes do not repeat the writes below. Any exception here is only
                // printed, and processing of this fix goes on.
                locationManager.removeUpdates(this); //remove location callback:
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (TrainingFormatter.debugLogging) {Log.i(TAG,"Listener, got location");}

            // A fresh editor, not the one from onCreate, so these two flags are committed on their
            // own, whatever else is pending there.
            SharedPreferences sharedPref = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // Writing LOCATION as 2 here is what makes the location checkbox open checked the next
            // time the screen is built.
            editor.putInt("TAGS_DISPLAY_LIFESTYLE_LOCATION_AUTO", 2);
            editor.putInt("TAGS_DISPLAY_LIFESTYLE_LOCATION", 2);
            editor.commit();

            // Altitude in metres is truncated toward zero by the cast; for example 312.8 becomes
            // 312. A fix without altitude reports 0.0, which becomes 0.
            final int altitudeWeather = (int) loc.getAltitude();

            // dao1 is opened before the summary is read and closed after the optional update,
            // whichever branch runs.
            DailySummaryDao dao1 = new DailySummaryDao(TagsConfigure.this);
            dao1.open();

            // Works on the summary returned by BackendlessSync.getLatestSummary; the same call is
            // made again in the weather callback.
            final DailySummary tempSummary1 = BackendlessSync.getLatestSummary(TagsConfigure.this);
            //check if open weather info read already and if so skip:
            if (tempSummary1.getLocationName().length() > 0 && tempSummary1.getCustomTagName4().length() > 0) {  //location name and weather parameters if applicable are read already
                if (TrainingFormatter.debugLogging) {Log.i(TAG,"name already read and also parameters");}
            } else {
                if (TrainingFormatter.debugLogging) {Log.i(TAG,"getting parameters and info");}
                // Coordinates and an altitude-only weather string, for example "312|", are stored
                // now. The day therefore keeps them even if the weather request never returns a
                // report.
                tempSummary1.setLocationLatitude(loc.getLatitude());
                tempSummary1.setLocationLongitude(loc.getLongitude());
                tempSummary1.setCustomTagName4(altitudeWeather + "|");

                // setEdited(1) marks the row as changed before the update is written; the success
                // callback sets it again for its own write.
                tempSummary1.setEdited(1);
                dao1.update(tempSummary1.getId(), tempSummary1);

            }
            dao1.close();

            // The weather request runs on every handled fix, even when the branch above found the
            // name and weather already stored. A successful report overwrites both.
            WeatherClient client = new WeatherClient("YOUR_WEATHER_API_KEY");
            // The unit setting decides the units of the temperature and wind values that end up in
            // the weather string.
            client.setUnit(Unit.METRIC);


            // The coordinates are passed straight from the fix, boxed as Double, without rounding.
            Coord coord = new Coord();
            coord.setLatitude(Double.valueOf(loc.getLatitude()));
            coord.setLongitude(Double.valueOf(loc.getLongitude()));

            // The callback opens its own DAO, because dao1 is already closed by the time
            // fetchWeather is called.
            client.fetchWeather(coord, new WeatherCallback<WeatherReport>() {

                @Override
                public void onSuccess(ApiResponse<WeatherReport> response) {
                    WeatherReport report = response.getBody();
                    // An error status (no observation, bad key) comes with no body: the day keeps
                    // what was stored above, as when the request fails.
                    if (report == null) {
                        Log.e(TAG, "Current Day Forecast request answered without a report");
                        return;
                    }

                    // The weather string is pipe separated, with a trailing pipe: altitude in
                    // whole metres, then the report fields formatted with one decimal, integer,
                    // two decimals and integer. For example: "312|14.5|78|3.60|1012|". Anything
                    // that parses this field depends on that order and on the default locale's
                    // decimal separator from String.format.
                    String weather_data = (altitudeWeather) + "|" +
                            String.format("%.1f", report.getMain().getTemp()) + "|" +
                            String.format("%d", report.getMain().getHumidity().intValue()) + "|" +
                            String.format("%.2f", report.getWind().getSpeed()) + "|" +
                            String.format("%d", report.getMain().getPressure().intValue()) + "|";

                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "weather_data " + weather_data);}

                    DailySummaryDao dao2 = new DailySummaryDao(TagsConfigure.this);
                    dao2.open();


                    // The summary is read again rather than reusing tempSummary1, so this write
                    // starts from the row as stored when the report is handled, including the
                    // update made above.
                    final DailySummary tempSummary2 = BackendlessSync.getLatestSummary(TagsConfigure.this);

                    // Replaces the altitude-only string with the full weather string and sets the
                    // place name from the report.
                    tempSummary2.setCustomTagName4(weather_data);
                    tempSummary2.setLocationName(report.getName());
                    tempSummary2.setEdited(1);
                    dao2.update(tempSummary2.getId(), tempSummary2);
                    dao2.close();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG,
                            "Current Day Forecast request failed: " + throwable.getMessage());
                }
            });

        }
        /**
         * Provider state changes are not acted on; this handler reacts only to fixes.
         */
        @Override
        public void onProviderDisabled(String provider)
        {

        }

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

    }

    /**
     * Set by requestLocation and used by LocationHandler to unregister itself. The handler relies
     * on requestLocation having run first, which holds because only requestLocation registers it.
     */
    private LocationManager locationManager;
    /**
     * Replaced by a new handler on each request that reaches registration. Each handler
     * unregisters only itself when its first fix arrives.
     */
    private LocationHandler locationListener;

    /**
     * Starts a one-time location read for the lifestyle location tag. Returns false only when no
     * location permission is granted, so the checkbox stays off; every other failure inside is
     * swallowed, so the caller gets no signal whether a listener was registered.
     */
    @TargetApi(23)
    private boolean requestLocation(Context cx) {

        if (TrainingFormatter.debugLogging) {Log.i(TAG,"Reading location");}

        try{

            // The service lookup sits inside the try, so any exception from here through
            // registration ends in the empty catch and a true result.
            locationManager = (LocationManager)cx.getSystemService(Context.LOCATION_SERVICE);

            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (TrainingFormatter.debugLogging) {Log.i(TAG,"GPS enabled, get location");}

            // The request stops only when both fine and coarse location are denied; either one
            // granted is enough to go on. Below API 23 the runtime check is skipped entirely.
            if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission( cx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( cx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (TrainingFormatter.debugLogging) {Log.i(TAG,"No permission, alert");}

                // Unchecks the box explicitly as well as returning false, so the box is shown off
                // while the listener rejects the change.
                locationPreference.setChecked(false);
                showLocationDialog();
                return false;
            }

            {
                // The criteria ask for fine accuracy, low power and altitude. getBestProvider with
                // true considers only enabled providers and gives null when none is available.
                Criteria crit = new Criteria();
                crit.setAccuracy(Criteria.ACCURACY_FINE);
                crit.setPowerRequirement(Criteria.POWER_LOW);
                crit.setAltitudeRequired(true);
                crit.setBearingRequired(false);

                String provider = locationManager.getBestProvider(crit, true);
                if(provider == null) {
                    Log.i(TAG,"Provider is null");
                    // Returning true here lets the caller keep the box checked, although no
                    // listener was registered and no fix will arrive.
                    return true;
                }
                Log.i(TAG,"Provider: "+provider);

                locationListener = new LocationHandler();
                // Registration names the GPS and network providers directly, not the chosen
                // provider. Zero minimum time and distance deliver the first available fix at
                // once, and the shared handler removes itself from both on that fix.
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,0,0,locationListener);
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,0,0,locationListener);
            }

        } catch(Exception ex) { }
        return true;
    }


    /**
     * Offers the system location source settings; Cancel only dismisses. Unlike the notice in
     * onRequestPermissionsResult, this dialog uses the default theme rather than the night mode
     * one.
     */
    private void showLocationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enable Location");
        builder.setMessage(R.string.settings_location_disabled)
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opens the system location settings screen. The checkbox has already been
                // unchecked, so the user must tick it again after returning.
                Intent intent4 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity((intent4));

            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.show();

    }

    /**
     * Called by the platform with the outcome of a runtime permission request made through this
     * activity. A denial shows a themed notice; a grant only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final SharedPreferences sharedPref = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        int getNightMode = sharedPref.getInt("USE_NIGHT_MODE", 0);
        // Same night mode rule as onCreate: only the value 2 selects the dark dialog style.
        boolean designDark = (getNightMode == 2) ? true : false;

        int alertTheme = (designDark) ?  R.style.AlertDialogDark : R.style.AlertDialogLight;

        DataExporter gdr = new DataExporter(this);

        // Index 0 holds the single permission requested; an empty result array, as when the
        // request is cancelled, counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
            final int levelFour = TrainingFormatter.levelFour;

        } else {

            // The themed notice has a single OK button with no action of its own, and its dismiss
            // listener does nothing further.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, alertTheme);
            builder.setTitle("Functionality limited");
            builder.setMessage("Since permission has not been granted, this app will operate with limited functionalities. You can re-enable permissions from your Settings, Apps, HRV4Training, Permissions");
            builder.setPositiveButton(android.R.string.ok, null);

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            AlertDialog dialog = builder.show();

        }
    }

}
