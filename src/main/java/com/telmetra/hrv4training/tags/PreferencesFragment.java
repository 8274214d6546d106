/*
 * Builds a form for tagging today's and yesterday's daily records with sleep, training, wellbeing,
 * lifestyle and free-text values, and the rows built here write most edits straight back through
 * DailySummaryDao. rebuildPreferences throws away the shown list and lays out seven sections. Each
 * optional row appears only when its integer in the DISPLAY_SETTINGS_PREFERENCES store equals 2,
 * and several of today's empty fields are filled from yesterday while building. The two records
 * sit in static fields that must be assigned before onCreate, which saves yesterday's record and
 * then runs the first build. Button taps and intensity choices come back through a
 * SharedPreferences listener that finishes the activity, opens TagsConfigure or rebuilds the list,
 * and the result from TagsConfigure also leads to a rebuild.
 */
package com.telmetra.hrv4training.tags;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.MyApp;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.HrvResult;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.data.WorkoutParser;
import com.telmetra.hrv4training.tags.preferences.AltTagRadioPreference;
import com.telmetra.hrv4training.tags.preferences.ButtonPreference2;
import com.telmetra.hrv4training.tags.preferences.ProgressButtonPreference;
import com.telmetra.hrv4training.tags.preferences.RadioGroupPreference;
import com.telmetra.hrv4training.tags.preferences.RadioPreference;
import com.telmetra.hrv4training.tags.preferences.SeekBarPreference;
import com.telmetra.hrv4training.tags.preferences.SeekBarPreference2;
import com.telmetra.hrv4training.tags.preferences.SeekBarPreference3;
import com.telmetra.hrv4training.tags.preferences.SeekBarPreferenceCopy;
import com.telmetra.hrv4training.tags.preferences.TagRadioPreference;
import com.telmetra.hrv4training.tags.preferences.TagSeekBarPreference;
import com.telmetra.hrv4training.tags.preferences.TagSeekBarPreference2;
import com.telmetra.hrv4training.tags.preferences.TagSeekBarPreferenceAlt;
import com.telmetra.hrv4training.tags.preferences.TagSeekBarPreferenceB;
import com.telmetra.hrv4training.tags.preferences.TagSeekBarPreferenceCopy;
import com.telmetra.hrv4training.tags.preferences.TagsRadioPreference2;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.MaterialEditTextPreference;
import com.telmetra.hrv4training.utilities.MaterialListPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Built on the framework PreferenceFragment. Rows are Preference objects grouped in
 * PreferenceCategory sections under one PreferenceScreen that this class creates itself, and most
 * rows get a change listener that copies the entered value onto a daily record and saves it.
 */
public class PreferencesFragment extends PreferenceFragment {

    /**
     * Tag used by the Log.i calls in this fragment; most of them are also gated by
     * TrainingFormatter.debugLogging.
     */
    private static String logTag = "TF";

    /**
     * Set to the hosting activity in onCreate. Every DAO, preference row and dialog built here
     * takes it, so nothing in rebuildPreferences may run before onCreate has assigned it.
     */
    Context context;
    /**
     * Today's record, read by the build and changed by many row listeners and by
     * computeSleepSeconds. Being static, it must be assigned from outside before the fragment is
     * created; onActivityResult replaces it after TagsConfigure returns.
     */
    public static DailySummary todaySummary;
    /**
     * Yesterday's record. Training intensity, workouts, performance, sport, RPE, distance,
     * duration, TSS, travel and alcohol rows are bound to it. onCreate saves it and reads its
     * training intensity, so it must be non-null by then.
     */
    public static DailySummary yesterdaySummary;

    /**
     * Section containers, recreated on each rebuild and attached to the screen in a fixed order
     * that is also their order on screen.
     */
    PreferenceCategory homeCategory = null;
    PreferenceCategory sleepCategory = null;
    PreferenceCategory trainingCategory = null;
    PreferenceCategory overviewCategory = null;
    PreferenceCategory lifestyleCategory = null;
    PreferenceCategory customCategory = null;
    PreferenceCategory saveCategory = null;

    /**
     * Screen produced by the latest rebuild; the radio rows receive it through setScreen or
     * setPreferenceScreen.
     */
    PreferenceScreen screen = null;

    /**
     * First user row, reloaded at each rebuild. Its metric flag (1 metric, 0 imperial) drives unit
     * conversion and text, and its sport fills yesterday's training type when that is empty.
     */
    UserProfile profile;
    /**
     * Default for every display-flag lookup. Rows appear only when their flag equals 2, so a flag
     * that was never written keeps its row hidden, and the intensity listener treats a missing
     * value as 0.
     */
    int defaultInt = 0;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Dialog theme chosen from the night-mode setting at rebuild time and used later by the
     * "insert a number" dialogs in the numeric listeners.
     */
    private int themeResId;
    /**
     * Request code for startActivityForResult on TagsConfigure; onActivityResult matches against
     * it to decide whether to reload and rebuild.
     */
    private int configureRequestCode = 1;

    /**
     * The DISPLAY_SETTINGS_PREFERENCES store. It holds the row flags, the night-mode value, the
     * custom tag names and the keys that the intensity row and buttons use to report back.
     */
    SharedPreferences displayPrefs = null;

    /**
     * Computes sleep length in whole seconds from today's bedtime and wake time, folding the
     * difference into one day. The value is saved on today's record only when it falls strictly
     * between 3 and 15 hours. It returns 0 when either time or the record is missing. Example: bed
     * 23:00 and wake 07:00 with the same calendar date give -57600 s, plus 86400 gives 28800 s (8
     * h), which is saved. Callers show "-" for any result not above 0.
     */
    private int computeSleepSeconds() {
        int seconds = 0;
        double hoursslept = 0;
        if (todaySummary != null && todaySummary.getSleepAwake() != null && todaySummary.getSleepGoToBed() != null) {
            if (TrainingFormatter.debugLogging) {
                Log.i(logTag, "todaySummary.getSleep_awake()" + todaySummary.getSleepAwake());
            }
            if (TrainingFormatter.debugLogging) {
                Log.i(logTag, "todaySummary.getSleep_go_to_bed()" + todaySummary.getSleepGoToBed());
            }

            // Both timestamps are cut to whole seconds before subtracting. The int cast holds
            // differences of roughly up to 68 years either way, far beyond any real gap.
            seconds = (int) ((todaySummary.getSleepAwake().getTime() / 1000) - (todaySummary.getSleepGoToBed().getTime() / 1000));
            hoursslept = seconds / 60.0 / 60.0;

            // Only one day is added or removed. A gap beyond ±48 h stays out of range: -30 h
            // becomes -6 h and the negative count is returned, which callers show as no value.
            // Exactly 0 h or 24 h is left as it is.
            if (hoursslept < 0) {
                hoursslept += 24;
                seconds += 60 * 60 * 24;
            } else if (hoursslept > 24) {
                hoursslept -= 24;
                seconds -= 60 * 60 * 24;
            }

            if (TrainingFormatter.debugLogging) {
                Log.i(logTag, "hoursslept " + hoursslept);
            }

            // Both bounds are exclusive, so exactly 3 h or 15 h is returned but not stored. The
            // returned seconds do not depend on this check, so the summary may show a length that
            // was never saved.
            if (hoursslept > 3 && hoursslept < 15) {
                // we only update if there is something sensible
                todaySummary.setEdited(1);
                todaySummary.setSleepTime(seconds);
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            }
        }
        return seconds;
    }

    /**
     * Turns today's pipe-separated custom tag 4 into display text. Tokens are read in fixed order
     * as altitude, temperature, humidity and wind, and once one is missing the later ones are
     * absent too. Imperial users (metric 0) get converted values. Example: "1200|20,5|60|3" for an
     * imperial user gives altitude 3937.008 feet, temperature 68.9 F, humidity 60.0 % on a new
     * line, and wind 6.7 mph.
     */
    private String buildWeatherSummary() {
        StringTokenizer st = new StringTokenizer(todaySummary.getCustomTagName4(), "|");

        String weather = "";
        if (st.hasMoreTokens()) {
            String alt = st.nextToken();
            // Decimal commas become points because Float.parseFloat accepts only a point; the
            // other three tokens get the same replacement.
            if (alt.contains(",")) {
                alt = alt.replace(',', '.');
            }
            float altFloat = Float.parseFloat(alt);
            String altUnit = " m";

            if (profile.getMetric() == 0) {  // 0 is imperial
                altFloat *= 3.28084;  // Meters to feet
                altUnit = " feet";
            }

            // Altitude is printed with Java's default float text, unrounded, while temperature and
            // wind below are formatted to one decimal.
            weather = MyApp.getInstance().getString(R.string.global_altitude) + " " + altFloat + altUnit;
        }

        if (st.hasMoreTokens()) {
            String temp = st.nextToken();
            if (temp.contains(",")) {
                temp = temp.replace(',', '.');
            }
            float temperatureFloat = Float.parseFloat(temp);
            String tempUnit = " C";

            if (profile.getMetric() == 0) {  // 0 is imperial
                temperatureFloat = (float) (temperatureFloat * 9.0 / 5.0 + 32.0);  // Celsius to Fahrenheit
                tempUnit = " F";
            }

            // String.format without a Locale uses the default one, so the decimal separator in
            // temperature and wind follows the device language, while altitude and humidity always
            // print with a point.
            weather += ", " + MyApp.getInstance().getString(R.string.global_temperature) + " " + String.format("%.1f", temperatureFloat) + tempUnit;
        } else {
            // With no temperature token, today's record needs a location name or the tap-to-edit
            // prompt is placed before any altitude text. An empty tag therefore gives the prompt
            // followed by a single space.
            if (todaySummary.getLocationName().length() == 0) {
                weather = MyApp.getInstance().getString(R.string.tap_to_edit_location) + " " + weather;
            }
        }

        if (st.hasMoreTokens()) {
            String humidity = st.nextToken();
            if (humidity.contains(",")) {
                humidity = humidity.replace(',', '.');
            }
            // Humidity may carry decimals, for example "55.5", once the comma has been replaced.
            float humidityFloat = Float.parseFloat(humidity);
            // Humidity is shown as parsed, with no unit conversion for either unit system.
            weather += "\n" + MyApp.getInstance().getString(R.string.global_humidity) + " " + humidityFloat + " %";
        }

        if (st.hasMoreTokens()) {
            String wind = st.nextToken();
            if (wind.contains(",")) {
                wind = wind.replace(',', '.');
            }
            // 1 m/s equals 2.23694 mph, so 3 m/s shows as 6.7 mph for imperial users.
            float windFloat = Float.parseFloat(wind);
            String windUnit = " m/s";
            if (profile.getMetric() == 0) {  // 0 is imperial
                windFloat *= 2.23694;  // m/s to mph
                windUnit = " mph";
            }

            weather += ", " + MyApp.getInstance().getString(R.string.global_wind) + " " + String.format("%.1f", windFloat) + windUnit;
        }

        if (TrainingFormatter.debugLogging) {
            Log.i(logTag, "WEATHER " + weather);
        }
        return weather;
    }

    /**
     * Rebuilds the whole list from today's and yesterday's records, the first user and the display
     * flags, then puts it on screen. The argument, not the record, decides whether yesterday's
     * workout rows are added; callers pass either yesterday's stored intensity above 0 or the
     * intensity value reported through the preferences store. Several branches save defaults or
     * carried-over values while building, so each call can also write to the database.
     */
    public void rebuildPreferences(boolean yesterdayHasWorkouts) {
        UserDao userDataSource = new UserDao(context);
        userDataSource.open();
        List<UserProfile> allUsers = userDataSource.getAllUsers();
        // Only the first user is used. An empty user table makes get(0) throw
        // IndexOutOfBoundsException before anything is built.
        profile = allUsers.get(0);
        userDataSource.close();

        // with this I remove any existing preferences and I rebuild the structure
        screen = getPreferenceManager().createPreferenceScreen(context);
        screen.setLayoutResource(R.layout.preference_standard_layout);
        screen.removeAll();

        // Only night-mode value 2 counts as dark. Any other value, including the default 0, gives
        // light layouts and the light dialog theme.
        int darkMode = displayPrefs.getInt("USE_NIGHT_MODE", 0);
        boolean useDarkLayout = false;
        if (darkMode == 2) {
            useDarkLayout = true;
        }
        if (useDarkLayout) {
            themeResId = R.style.AlertDialogDark;
        } else {
            themeResId = R.style.AlertDialogLight;
        }

        // Fresh category objects on each call, so rows from the previous build are never carried
        // into the new screen.
        homeCategory = new PreferenceCategory(context);
        sleepCategory = new PreferenceCategory(context);
        trainingCategory = new PreferenceCategory(context);
        overviewCategory = new PreferenceCategory(context);
        lifestyleCategory = new PreferenceCategory(context);
        customCategory = new PreferenceCategory(context);
        saveCategory = new PreferenceCategory(context);

        if (useDarkLayout) {
            homeCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            sleepCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            trainingCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            overviewCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            lifestyleCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            customCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);
            saveCategory.setLayoutResource(R.layout.preference_standard_layout_section_dark);

        } else {
            homeCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            sleepCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            trainingCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            overviewCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            lifestyleCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            customCategory.setLayoutResource(R.layout.preference_standard_layout_section);
            saveCategory.setLayoutResource(R.layout.preference_standard_layout_section);
        }

        // With the framework's default ordering-as-added, the order of these seven addPreference
        // calls is the order of the sections on screen: home, sleep, training, overview,
        // lifestyle, custom, save.
        String home = MyApp.getInstance().getString(R.string.tags_section_title_home);
        homeCategory.setTitle(home);
        screen.addPreference(homeCategory);

        String title1 = MyApp.getInstance().getString(R.string.tags_section_title_sleep);
        sleepCategory.setTitle(title1);
        screen.addPreference(sleepCategory);

        String title2 = MyApp.getInstance().getString(R.string.tags_section_title_training);
        trainingCategory.setTitle(title2);
        screen.addPreference(trainingCategory);

        String title3 = MyApp.getInstance().getString(R.string.tags_section_title_overview);
        overviewCategory.setTitle(title3);
        screen.addPreference(overviewCategory);

        String title4 = MyApp.getInstance().getString(R.string.tags_section_title_lifestyle);
        lifestyleCategory.setTitle(title4);
        screen.addPreference(lifestyleCategory);

        String title5 = MyApp.getInstance().getString(R.string.tags_section_title_custom);
        customCategory.setTitle(title5);
        screen.addPreference(customCategory);

        String title6 = MyApp.getInstance().getString(R.string.tags_section_title_save);
        saveCategory.setTitle(title6);
        screen.addPreference(saveCategory);

        // SLEEP QUALITY
        SeekBarPreference sleepQualityPreference = new SeekBarPreference(context);
        // Sleep quality has no display flag and is added on every build, bound to today's record.
        sleepQualityPreference.setData(todaySummary);
        sleepQualityPreference.setActionId(R.string.tags_title_sleep_quality);
        String title = MyApp.getInstance().getString(R.string.tags_title_sleep_quality);
        String left = MyApp.getInstance().getString(R.string.tags_category_sleep_poor);
        String center = MyApp.getInstance().getString(R.string.tags_category_sleep_center);
        String right = MyApp.getInstance().getString(R.string.tags_category_sleep_good);
        sleepQualityPreference.setLabels(title, left, center, right, null);
        sleepCategory.addPreference(sleepQualityPreference);

        // TIME ASLEEP
        String sleeptime = "-";
        // Read-only row for the derived sleep length. It is created before the time rows because
        // their listeners update its summary, but it joins the list only when both time rows are
        // shown.
        MaterialEditTextPreference editSleepTime = new MaterialEditTextPreference(context, useDarkLayout, false);
        if (useDarkLayout) {
            editSleepTime.setLayoutResource(R.layout.preference_standard_layout_dark);
        } else {
            editSleepTime.setLayoutResource(R.layout.preference_standard_layout);
        }


        // Current offset from UTC in milliseconds: the zone's raw offset plus its DST saving when
        // daylight time is in force right now. Example: a zone one hour ahead during summer time
        // gives 3,600,000 + 3,600,000 = 7,200,000 ms, stored as 7200 s.
        GregorianCalendar cal = new GregorianCalendar();
        int offsetFromUtc = cal.getTimeZone().getRawOffset() + (cal.getTimeZone().inDaylightTime(new Date()) ? cal.getTimeZone().getDSTSavings() : 0);

        // The offset is only set in memory here. It reaches the database only if a later update
        // passes todaySummary, as the bedtime default, the custom rows or a carried-over value do
        // in this same build.
        todaySummary.setUtcOffset(offsetFromUtc / 1000);
        long pref = displayPrefs.getInt("TAGS_DISPLAY_SLEEP_TIME", defaultInt);
        if (TrainingFormatter.debugLogging) { Log.i(logTag, "pref " + pref); }
        // Bedtime row, shown when TAGS_DISPLAY_SLEEP_TIME is 2. Its default is the stored bedtime
        // as an epoch-millisecond string. A missing or zero bedtime is replaced by a time 8 hours
        // ago, both as the row default and on today's record, which is then saved.
        if (pref == 2) {
            TimePreference timeEditText = new TimePreference(context, useDarkLayout);
            timeEditText.setTitle(MyApp.getInstance().getString(R.string.tags_title_sleep_asleep));
            if (useDarkLayout) {
                timeEditText.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                timeEditText.setLayoutResource(R.layout.preference_standard_layout);
            }
            if (todaySummary.getSleepGoToBed() != null && todaySummary.getSleepGoToBed().getTime() > 0) {
                timeEditText.setDefaultValue("" + todaySummary.getSleepGoToBed().getTime());
            } else {
                //Let's initialize
                timeEditText.setDefaultValue("" + (new Date().getTime() - 8 * 60l * 60l * 1000l));   //UTC time
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                // The record gets the same 8 hours (-480 minutes) as the row default above, whose
                // 8 * 60 * 60 * 1000 = 28,800,000 ms is worked in long arithmetic.
                todaySummary.setSleepGoToBed(DateUtils.addMinutes(new Date(), -8*60));
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            }

            // Runs after any default bedtime has been stored, so the length uses it. With no wake
            // time yet it returns 0 and the summary stays "-".
            int sleepSeconds = computeSleepSeconds();
            if (sleepSeconds > 0) {
                sleeptime = TrainingFormatter.formatDuration(sleepSeconds);
            }
            editSleepTime.setSummary(sleeptime);

            // newValue is cast to Long, so TimePreference must hand over a Long. The record is
            // saved before computeSleepSeconds so the length uses the new bedtime.
            // computeSleepSeconds may save a second time when the result is between 3 and 15
            // hours.
            timeEditText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    todaySummary.setSleepGoToBed(new Date((Long) newValue));
                    todaySummary.setEdited(1);
                    dataSource.update(todaySummary.getId(), todaySummary);
                    dataSource.close();

                    int sleepSeconds = computeSleepSeconds();
                    String sleeptime = "-";
                    if (sleepSeconds > 0) {
                        sleeptime = TrainingFormatter.formatDuration(sleepSeconds);
                    }
                    editSleepTime.setSummary(sleeptime);
                    return true;
                }
            });

            sleepCategory.addPreference(timeEditText);
        }

        // TIME AWAKE
        if (displayPrefs.getInt("TAGS_DISPLAY_AWAKE_TIME", defaultInt) == 2) {
            // Wake-time row, shown when TAGS_DISPLAY_AWAKE_TIME is 2. It follows the bedtime row's
            // pattern, defaulting a missing or zero wake time to two minutes ago (120,000 ms) and
            // saving it on today's record.
            TimePreference timewakeEditText = new TimePreference(context, useDarkLayout);
            timewakeEditText.setTitle(MyApp.getInstance().getString(R.string.tags_title_sleep_awake));
            if (useDarkLayout) {
                timewakeEditText.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                timewakeEditText.setLayoutResource(R.layout.preference_standard_layout);
            }
            if (todaySummary.getSleepAwake() != null && todaySummary.getSleepAwake().getTime() > 0) {
                timewakeEditText.setDefaultValue("" + todaySummary.getSleepAwake().getTime());
            } else {
                Log.i(logTag, "Set sleep wakeup time to default");
                timewakeEditText.setDefaultValue("" + (new Date().getTime() - 2 * 60 * 1000l));   //UTC time
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                // If both defaults were just applied, bedtime is about 8 hours ago and wake time 2
                // minutes ago, so the derived length is about 7 h 58 min, which is inside the
                // saved range.
                todaySummary.setSleepAwake(DateUtils.addMinutes(new Date(), -2));
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            }

            // Recomputed here so the shared summary reflects both times when both rows are shown.
            // When only this row is shown the summary is still set, but its row is never added.
            int sleepSeconds = computeSleepSeconds();
            if (sleepSeconds > 0) {
                sleeptime = TrainingFormatter.formatDuration(sleepSeconds);
            }
            editSleepTime.setSummary(sleeptime);

            // Same save-then-recompute order as the bedtime listener, applied to the wake time.
            timewakeEditText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    todaySummary.setSleepAwake(new Date((Long) newValue));
                    todaySummary.setEdited(1);
                    dataSource.update(todaySummary.getId(), todaySummary);
                    dataSource.close();

                    int sleepSeconds = computeSleepSeconds();
                    String sleeptime = "-";
                    if (sleepSeconds > 0) {
                        sleeptime = TrainingFormatter.formatDuration(sleepSeconds);
                    }
                    editSleepTime.setSummary(sleeptime);

                    return true;
                }
            });

            sleepCategory.addPreference(timewakeEditText);
        }

        // The combined length row appears only when both time rows do. It is disabled, so it only
        // displays; the two time rows are the way to change it.
        if (displayPrefs.getInt("TAGS_DISPLAY_SLEEP_TIME", defaultInt) == 2 && displayPrefs.getInt("TAGS_DISPLAY_AWAKE_TIME", defaultInt) == 2) {
            int sleepSeconds = computeSleepSeconds();
            sleeptime = "-";
            if (sleepSeconds > 0) {
                sleeptime = TrainingFormatter.formatDuration(sleepSeconds);
            }
            editSleepTime.setSummary(sleeptime);

            title = MyApp.getInstance().getString(R.string.tags_title_sleep_time);
            editSleepTime.setTitle(title);
            editSleepTime.setPersistent(true);
            editSleepTime.setEnabled(false);
            sleepCategory.addPreference(editSleepTime);
        }

        ///////////////////////////////////
        // TRAINING
        ///////////////////////////////////
        // TRAINING INTENSITY
        AltTagRadioPreference tagRadioPreference = new AltTagRadioPreference(context);
        // Training intensity has no display flag and is tied to yesterday's record. Its four
        // options run from rest to intense, and the count passed must match the array length.
        tagRadioPreference.setTagsData(yesterdaySummary);
        tagRadioPreference.setCategory(R.string.tags_title_training_intensity);
        tagRadioPreference.setScreen(screen);
        String[] options = new String[4];
        options[0] = MyApp.getInstance().getString(R.string.radio_training_rest);
        options[1] = MyApp.getInstance().getString(R.string.radio_training_easy);
        options[2] = MyApp.getInstance().getString(R.string.radio_training_average);
        options[3] = MyApp.getInstance().getString(R.string.radio_training_intense);
        tagRadioPreference.setOptions(options, 4, MyApp.getInstance().getString(R.string.tags_title_training_intensity));
        trainingCategory.addPreference(tagRadioPreference);

        // Workout detail rows for yesterday, added only when the caller reports that yesterday had
        // training.
        if (yesterdayHasWorkouts) {
            // STRAVA LINK
            if (yesterdaySummary.getCustomTagName5().length() > 0) {
                // A non-empty custom tag 5 on yesterday is the condition for parsing workouts.
                // Each workout adds one description line to a disabled, display-only row. Every
                // line starts with a newline, so the summary opens with an empty line.
                ArrayList<HrvResult> workouts = WorkoutParser.parseWorkouts(yesterdaySummary);
                String description_workouts = "";
                for (int i = 0; i < workouts.size(); i++) {
                    if (TrainingFormatter.debugLogging) {
                        Log.i(logTag, "description_workouts " + description_workouts);
                    }
                    description_workouts += "\n" + WorkoutParser.describeWorkout(workouts.get(i), profile, context);
                }

                MaterialEditTextPreference editTextPreference = new MaterialEditTextPreference(context, useDarkLayout, false);
                if (useDarkLayout) {
                    editTextPreference.setLayoutResource(R.layout.preference_standard_layout_dark);
                } else {
                    editTextPreference.setLayoutResource(R.layout.preference_standard_layout);
                }
                editTextPreference.setSummary(description_workouts);
                editTextPreference.setTitle(R.string.strava_link_activity);
                editTextPreference.setPersistent(true);
                editTextPreference.setEnabled(false);
                trainingCategory.addPreference(editTextPreference);
            }

            // PERFORMANCE
            SeekBarPreferenceCopy tagSeekBarPreference2 = new SeekBarPreferenceCopy(context);
            // Performance slider bound to yesterday, with no display flag of its own; it appears
            // whenever the workout branch runs.
            tagSeekBarPreference2.setTagValues(yesterdaySummary);
            tagSeekBarPreference2.setTitleResId(R.string.tags_title_training_performance);
            tagSeekBarPreference2.setLabels(MyApp.getInstance().getString(R.string.tags_title_training_performance), MyApp.getInstance().getString(R.string.tags_title_training_performance_left),
                    MyApp.getInstance().getString(R.string.tags_title_training_performance_center), MyApp.getInstance().getString(R.string.tags_title_training_performance_right));
            trainingCategory.addPreference(tagSeekBarPreference2);


            // SPORT (stored as the training type), derived from the recorded workouts when available
            MaterialListPreference updateSportPreference = new MaterialListPreference(context, useDarkLayout);
            // The sport list is built whenever the workout branch runs, using the same dark or
            // light layout choice as the other rows.
            if (useDarkLayout) {
                updateSportPreference.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                updateSportPreference.setLayoutResource(R.layout.preference_standard_layout);
            }
            // Entries and entry values are the same sorted display strings, so the listener
            // receives display text and maps it through canonicalActivityName before saving.
            String[] sports = getResources().getStringArray(R.array.background_string_array_multisports);
            sports = TrainingStatistics.sortedCopy(sports);
            updateSportPreference.setEntries(sports);
            updateSportPreference.setEntryValues(sports);
            updateSportPreference.setTitle(R.string.tags_select_sport_title);
            // With a stored training type, recorded workouts can override the shown sport. A
            // single workout shows its own label without changing the record, while several
            // workouts are folded into a combined name that is also set on yesterday's record.
            if (yesterdaySummary.getTrainingType().length() > 0) {
                String sportType = yesterdaySummary.getTrainingType();
                if (yesterdaySummary.getCustomTagName5() != null && yesterdaySummary.getCustomTagName5().length() > 0) {
                    ArrayList<HrvResult> workouts = WorkoutParser.parseWorkouts(yesterdaySummary);
                    if (workouts.size() == 1) {
                        sportType = workouts.get(0).getLabel();
                    } else {
                        // Labels are compared without regard to case against Running, Biking and
                        // Swimming only; other labels set no flag. If no flag is set, including
                        // for an empty workout list, the stored training type is shown unchanged.
                        // Example: two workouts labelled running and Swimming give
                        // Running-Swimming.
                        boolean isTrailRunning = false;
                        boolean isMtbBiking = false;
                        boolean isSwim = false;
                        for (int i = 0; i < workouts.size(); i++) {
                            HrvResult workout = workouts.get(i);
                            if (workout.getLabel().equalsIgnoreCase("Running")) {
                                isTrailRunning = true;
                            }
                            if (workout.getLabel().equalsIgnoreCase("Biking")) {
                                isMtbBiking = true;
                            }
                            if (workout.getLabel().equalsIgnoreCase("Swimming")) {
                                isSwim = true;
                            }
                        }

                        // Each combination of the three flags maps to one combined name and is
                        // written into yesterday's training type. That change is only held in
                        // memory here and is saved with the next update of yesterdaySummary.
                        if (isTrailRunning && !isMtbBiking && !isSwim) {
                            sportType = "Running";
                            yesterdaySummary.setTrainingType("Running");
                        } else if (isTrailRunning && isMtbBiking && !isSwim) {
                            sportType = "Running-Biking";
                            yesterdaySummary.setTrainingType("Running-Biking");
                        } else if (isTrailRunning && isMtbBiking && isSwim) {
                            sportType = "Triathlon";
                            yesterdaySummary.setTrainingType("Triathlon");
                        } else if (!isTrailRunning && isMtbBiking && !isSwim) {
                            sportType = "Biking";
                            yesterdaySummary.setTrainingType("Biking");
                        } else if (!isTrailRunning && isMtbBiking && isSwim) {
                            sportType = "Biking-Swimming";
                            yesterdaySummary.setTrainingType("Biking-Swimming");
                        } else if (isTrailRunning && !isMtbBiking && isSwim) {
                            sportType = "Running-Swimming";
                            yesterdaySummary.setTrainingType("Running-Swimming");
                        } else if (!isTrailRunning && !isMtbBiking && isSwim) {
                            sportType = "Swimming";
                            yesterdaySummary.setTrainingType("Swimming");
                        }
                    }
                }

                // Only the shown text is translated for Italian or Spanish. Any training type set
                // on the record above keeps the untranslated name.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
                    sportType = TrainingFormatter.toItalianActivityName(sportType);
                }
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    sportType = TrainingFormatter.toSpanishActivityName(sportType);
                }
                updateSportPreference.setSummary(sportType);
            } else if (profile.getSport().length() > 0) {
                // No training type yet: the profile's sport is shown, translated if needed, and
                // its untranslated form is copied to yesterday's record and saved at once.
                String newActivity = profile.getSport();
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
                    newActivity = TrainingFormatter.toItalianActivityName(newActivity);
                }
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    newActivity = TrainingFormatter.toSpanishActivityName(newActivity);
                }
                updateSportPreference.setSummary(newActivity);
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                yesterdaySummary.setTrainingType(profile.getSport());
                yesterdaySummary.setEdited(1);
                dataSource.update(yesterdaySummary.getId(), yesterdaySummary);
                dataSource.close();
            } else {
                // Neither the record nor the profile has a sport, so the summary asks the user to
                // pick one.
                updateSportPreference.setSummary(R.string.tap_to_enter_sport);
            }
            updateSportPreference.setPersistent(true);
            // The summary shows the picked display text, while the record gets the canonical name
            // and is saved immediately.
            updateSportPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    String sportName = newValue.toString();
                    sportName = TrainingFormatter.canonicalActivityName(sportName);
                    yesterdaySummary.setTrainingType(sportName);
                    yesterdaySummary.setEdited(1);
                    dataSource.update(yesterdaySummary.getId(), yesterdaySummary);
                    dataSource.close();
                    return true;
                }
            });
            trainingCategory.addPreference(updateSportPreference);


            // RPE
            if (displayPrefs.getInt("TAGS_DISPLAY_TRAINING_RPE", defaultInt) == 2) {
                // RPE slider on yesterday's record, shown only when its flag is 2 and only inside
                // the workout branch.
                SeekBarPreference2 seekBarModerateRPE = new SeekBarPreference2(context);
                seekBarModerateRPE.setTagValues(yesterdaySummary);
                seekBarModerateRPE.setTitleResId(R.string.tags_title_training_rpe);
                left = MyApp.getInstance().getString(R.string.tags_title_training_rpe_left);
                center = MyApp.getInstance().getString(R.string.tags_title_training_rpe_center);
                right = MyApp.getInstance().getString(R.string.tags_title_training_rpe_right);
                seekBarModerateRPE.setLabels(MyApp.getInstance().getString(R.string.tags_title_training_rpe), left, center, right);
                trainingCategory.addPreference(seekBarModerateRPE);
            }

            // DISTANCE OF YESTERDAY (manually enterable)
            if (displayPrefs.getInt("TAGS_DISPLAY_TRAINING_DISTANCE", defaultInt) == 2) {
                // Distance row. Its summary starts from yesterday's stored distance formatted for
                // the profile's unit system, and the keyboard accepts signed decimal numbers.
                MaterialEditTextPreference editDistance = new MaterialEditTextPreference(context, useDarkLayout, true);
                if (useDarkLayout) {
                    editDistance.setLayoutResource(R.layout.preference_standard_layout_numeric_dark);
                } else {
                    editDistance.setLayoutResource(R.layout.preference_standard_layout_numeric);
                }
                editDistance.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                if (TrainingFormatter.debugLogging) { Log.i(logTag, "DISTANCE KM "  + yesterdaySummary.getDistance()); }
                String dist_km =  TrainingFormatter.formatDistance(yesterdaySummary.getDistance(), profile.getMetric() == 1);
                // If workouts were recorded, the aggregated workout distance is preferred
                if (yesterdaySummary.getCustomTagName5().length() > 0) {
                    // With recorded workouts, the one named All is looked up. When its getMeanRr
                    // value is above 0, that value is formatted as the distance in place of the
                    // stored one.
                    ArrayList<HrvResult> workouts = WorkoutParser.parseWorkouts(yesterdaySummary);
                    HrvResult aggregated_workout = WorkoutParser.findWorkout(workouts, "All");
                    if (aggregated_workout.getMeanRr() > 0) {
                        if (TrainingFormatter.debugLogging) { Log.i(logTag, "Using distance KM from cumulative workout"); }
                        dist_km = TrainingFormatter.formatDistance(aggregated_workout.getMeanRr(), profile.getMetric() == 1);
                    }
                }
                editDistance.setSummary(dist_km);

                title = MyApp.getInstance().getString(R.string.tags_training_distance_title);
                editDistance.setTitle(title);
                editDistance.setPersistent(true);
                // Parses the typed text. On success the summary shows at most one decimal plus the
                // unit suffix, so 12.34 shows as 12.3 and 5 as 5. On a parse error the summary
                // falls back to the stored distance, a dialog asks for a number and nothing is
                // saved. The listener returns true on both paths.
                editDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        double double_val = 0;
                        boolean acquired = false;
                        try {
                            double_val = Double.parseDouble((String) newValue);
                            if (TrainingFormatter.debugLogging) { Log.i(logTag, "DISTANCE ENTERED USER UNIT " + double_val); }

                            preference.setSummary("" + new DecimalFormat("###.#").format(double_val) + TrainingFormatter.distanceUnitSuffix(profile.getMetric() == 1));
                            acquired = true;

                        } catch (NumberFormatException nfe) {
                            preference.setSummary(TrainingFormatter.formatDistance(yesterdaySummary.getDistance(), profile.getMetric() == 1));
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId);
                            builder.setMessage(MyApp.getInstance().getString(R.string.global_insert_number));
                            builder.setCancelable(true);
                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                        // The typed value is multiplied by 1000 before convertDistance with the
                        // metric flag, so typing 5 passes 5000. The result is stored as
                        // yesterday's distance, and the record is marked as manual and edited
                        // before saving.
                        if (acquired) {
                            double_val = TrainingFormatter.convertDistance(double_val * 1000, profile.getMetric() == 1);
                            if (TrainingFormatter.debugLogging) { Log.i(logTag, "DISTANCE distanceInMeters "  + double_val); }
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            yesterdaySummary.setDistance(double_val);
                            yesterdaySummary.setManual(1);
                            yesterdaySummary.setEdited(1);
                            dataSource.update(yesterdaySummary.getId(), yesterdaySummary);
                            dataSource.close();
                        }
                        return true;
                    }
                });
                trainingCategory.addPreference(editDistance);
            }

            // DURATION OF YESTERDAY (manually enterable)
            if (displayPrefs.getInt("TAGS_DISPLAY_TRAINING_DURATION", defaultInt) == 2) {
                // Duration row, shown when TAGS_DISPLAY_TRAINING_DURATION is 2, using the numeric
                // layout so the value is typed as a number.
                MaterialEditTextPreference editDuration = new MaterialEditTextPreference(context, useDarkLayout, true);
                if (useDarkLayout) {
                    editDuration.setLayoutResource(R.layout.preference_standard_layout_numeric_dark);
                } else {
                    editDuration.setLayoutResource(R.layout.preference_standard_layout_numeric);
                }
                // The int cast applies to the stored training time before dividing, so 3725.9 s
                // becomes 3725 and then 62 minutes. This initial summary is always worded in
                // English.
                String minutes = "" + (int) yesterdaySummary.getTrainingTime() / 60 + " minutes";

                // If workouts were recorded, the aggregated workout time is preferred
                if (yesterdaySummary.getCustomTagName5().length() > 0) {
                    // With recorded workouts, the All workout's getSdnn value comes first and
                    // getRmssd is the fallback. Each is read as seconds and shown as whole
                    // minutes; if both are 0 the stored training time stays in the summary.
                    ArrayList<HrvResult> workouts = WorkoutParser.parseWorkouts(yesterdaySummary);
                    HrvResult aggregated_workout = WorkoutParser.findWorkout(workouts, "All");
                    if (aggregated_workout.getSdnn() > 0) {
                        if (TrainingFormatter.debugLogging) { Log.i(logTag, "Using time from cumulative workout getTrainingMovingTime"); }
                        minutes = "" + (int) aggregated_workout.getSdnn() / 60 + " minutes";  // SDNN carries moving time here
                    } else {
                        if (aggregated_workout.getRmssd() > 0) {   // RMSSD carries elapsed
                            if (TrainingFormatter.debugLogging) { Log.i(logTag, "Using time from cumulative workout"); }
                            minutes = "" + (int) aggregated_workout.getRmssd() / 60 + " minutes";
                        }
                    }
                }

                editDuration.setSummary(minutes);

                title = MyApp.getInstance().getString(R.string.tags_training_duration_title);
                editDuration.setTitle(title);
                editDuration.setPersistent(true);
                // Typed minutes are shown as the parsed double with an Italian, Spanish or English
                // word, so 45 shows as "45.0 minutes". The value is then multiplied by 60 and
                // stored as seconds, so 45 is saved as 2700. Bad input puts the stored minutes
                // back in the summary, shows the dialog and saves nothing.
                editDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        double double_val = 0;
                        boolean acquired = false;
                        try {
                            double_val = Double.parseDouble((String) newValue);
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
                                preference.setSummary(""+double_val+" minuti");
                            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                                preference.setSummary(""+double_val+" minutos");
                            } else {
                                preference.setSummary(""+double_val+" minutes");
                            }
                            acquired = true;
                        } catch (NumberFormatException nfe) {
                            preference.setSummary("" + (int) yesterdaySummary.getTrainingTime() / 60 + " minutes");
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId);
                            builder.setMessage(MyApp.getInstance().getString(R.string.global_insert_number));
                            builder.setCancelable(true);
                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                        if (acquired) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            double_val *= 60;
                            yesterdaySummary.setTrainingTime(double_val);
                            yesterdaySummary.setManual(1);
                            yesterdaySummary.setEdited(1);
                            dataSource.update(yesterdaySummary.getId(), yesterdaySummary);
                            dataSource.close();
                        }
                        return true;
                    }
                });
                trainingCategory.addPreference(editDuration);
            }

            // TSS OF YESTERDAY (manually enterable)
            if (displayPrefs.getInt("TAGS_DISPLAY_TRAINING_TSS", defaultInt) == 2) {
            // TSS row, shown when TAGS_DISPLAY_TRAINING_TSS is 2. Its summary is the stored TSS
            // cut to an int, so 87.9 shows as 87.
            MaterialEditTextPreference editText = new MaterialEditTextPreference(context, useDarkLayout, true);
            if (useDarkLayout) {
                editText.setLayoutResource(R.layout.preference_standard_layout_numeric_dark);
            } else {
                editText.setLayoutResource(R.layout.preference_standard_layout_numeric);
            }
            editText.setSummary("" + (int) yesterdaySummary.getTss());

            title = MyApp.getInstance().getString(R.string.tags_training_tss_title);
            editText.setTitle(title);
            editText.setPersistent(true);
            // A typed number is stored exactly as entered, with the manual and edited marks set.
            // Bad input puts the truncated stored value back in the summary and shows the dialog.
            editText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    double double_val = 0;
                    boolean acquired = false;
                    try {
                        double_val = Double.parseDouble((String) newValue);
                        preference.setSummary("" + double_val);
                        acquired = true;
                    } catch (NumberFormatException nfe) {
                        preference.setSummary("" + (int) yesterdaySummary.getTss());
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId);
                        builder.setMessage(MyApp.getInstance().getString(R.string.global_insert_number));
                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    if (acquired) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();
                        yesterdaySummary.setTss(double_val);
                        yesterdaySummary.setManual(1);
                        yesterdaySummary.setEdited(1);
                        dataSource.update(yesterdaySummary.getId(), yesterdaySummary);
                        dataSource.close();
                    }
                    return true;
                }
            });
            trainingCategory.addPreference(editText);
            }
        }

        // TRAINING MOTIVATION
        if (displayPrefs.getInt("TAGS_DISPLAY_TRAINING_MOTIVATION", defaultInt) == 2) {
            // Motivation slider bound to today's record, shown only when its flag is 2. It sits in
            // the training section but outside the workout branch, so it does not depend on
            // yesterday's training.
            TagSeekBarPreferenceCopy apple = new TagSeekBarPreferenceCopy(context);
            apple.setRecord(todaySummary);
            apple.setTagTitleId(R.string.tags_title_training_motivation);
            title = MyApp.getInstance().getString(R.string.tags_title_training_motivation);
            left = MyApp.getInstance().getString(R.string.tags_title_training_motivation_left);
            center = MyApp.getInstance().getString(R.string.tags_title_training_motivation_center);
            right = MyApp.getInstance().getString(R.string.tags_title_training_motivation_right);
            apple.setLabels(title, left, center, right);
            trainingCategory.addPreference(apple);
        }

        // Training phase list on today's record. Entries and values are the same translated
        // strings from the phase array, so a choice arrives as display text.
        if (displayPrefs.getInt("TAGS_DISPLAY_TRAINING_PHASE", defaultInt) == 2) {
            MaterialListPreference updatePreference = new MaterialListPreference(context, useDarkLayout);
            if (useDarkLayout) {
                updatePreference.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                updatePreference.setLayoutResource(R.layout.preference_standard_layout);
            }
            String[] phasesTranslated = getResources().getStringArray(R.array.tags_select_training_phase_array);

            updatePreference.setEntries(phasesTranslated);
            updatePreference.setEntryValues(phasesTranslated);
            updatePreference.setTitle(R.string.tags_select_training_phase_title);

            Log.i(logTag, "dailySummaryToday.getTraining_phase() " + todaySummary.getTrainingPhase());
            Log.i(logTag, "dailySummaryYesterday.getTraining_phase() " + yesterdaySummary.getTrainingPhase());

            // Today's stored phase is shown translated for Italian or Spanish. The record itself
            // keeps the stored form.
            if (todaySummary.getTrainingPhase().length() > 0) {
                String phase = todaySummary.getTrainingPhase();
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
                    phase = TrainingFormatter.toItalianTrainingPhase(phase);
                } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    phase = TrainingFormatter.toSpanishTrainingPhase(phase);
                }
                updatePreference.setSummary(phase);
            } else if (yesterdaySummary.getTrainingPhase().length() > 0) {
                // Today has no phase but yesterday does. Yesterday's phase is shown, and its
                // display form, translated when the language is Italian or Spanish, is turned back
                // to canonical before being copied to today and saved.
                String phase = yesterdaySummary.getTrainingPhase();
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
                    phase = TrainingFormatter.toItalianTrainingPhase(phase);
                } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    phase = TrainingFormatter.toSpanishTrainingPhase(phase);
                }
                updatePreference.setSummary(phase);
                // copy yesterday's phase to today
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                todaySummary.setTrainingPhase(TrainingFormatter.canonicalTrainingPhase(phase));
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            } else {
                // Neither day has a phase, so the summary prompts for one.
                updatePreference.setSummary(R.string.tap_to_enter_phase);
            }
            updatePreference.setPersistent(true);
            // The picked text goes to the summary as shown, and its canonical form is saved on
            // today's record.
            updatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    todaySummary.setTrainingPhase(TrainingFormatter.canonicalTrainingPhase(newValue.toString()));
                    todaySummary.setEdited(1);
                    dataSource.update(todaySummary.getId(), todaySummary);
                    dataSource.close();
                    return true;
                }
            });
            trainingCategory.addPreference(updatePreference);
        }

        ///////////////////////////////////
        // OVERVIEW
        ///////////////////////////////////
        // CONDITION
        if (displayPrefs.getInt("TAGS_DISPLAY_PHYSICAL_CONDITION", defaultInt) == 2) {
            // Physical condition slider on today's record, shown only when
            // TAGS_DISPLAY_PHYSICAL_CONDITION is 2.
            TagSeekBarPreferenceB seekBarPreference1 = new TagSeekBarPreferenceB(context);
            seekBarPreference1.setRecord(todaySummary);
            seekBarPreference1.setTitleId(R.string.tags_title_physical_condition);
            title = MyApp.getInstance().getString(R.string.tags_title_physical_condition);
            left = MyApp.getInstance().getString(R.string.tags_title_physical_condition_left);
            center = MyApp.getInstance().getString(R.string.tags_title_physical_condition_center);
            right = MyApp.getInstance().getString(R.string.tags_title_physical_condition_right);
            seekBarPreference1.setLabels(title, left, center, right);
            overviewCategory.addPreference(seekBarPreference1);
        }

        // MENTAL ENERGY
        if (displayPrefs.getInt("TAGS_DISPLAY_MENTAL_ENERGY", defaultInt) == 2) {
            // Mental energy slider on today's record, shown only when TAGS_DISPLAY_MENTAL_ENERGY
            // is 2.
            TagSeekBarPreferenceAlt seekBarPreferenceSimple = new TagSeekBarPreferenceAlt(context);
            seekBarPreferenceSimple.setRecord(todaySummary);
            seekBarPreferenceSimple.setTagTitleId(R.string.tags_title_mental_energy);
            title = MyApp.getInstance().getString(R.string.tags_title_mental_energy);
            left = MyApp.getInstance().getString(R.string.tags_title_mental_energy_left);
            center = MyApp.getInstance().getString(R.string.tags_title_mental_energy_center);
            right = MyApp.getInstance().getString(R.string.tags_title_mental_energy_right);
            seekBarPreferenceSimple.setLabels(title, left, center, right);
            overviewCategory.addPreference(seekBarPreferenceSimple);
        }

        // MUSCLE SORENESS
        if (displayPrefs.getInt("TAGS_DISPLAY_OVERVIEW_MUSCLE", defaultInt) == 2) {
            // Muscle soreness slider on today's record, shown only when
            // TAGS_DISPLAY_OVERVIEW_MUSCLE is 2.
            TagSeekBarPreference2 muscleSoreness = new TagSeekBarPreference2(context);
            muscleSoreness.setRecord(todaySummary);
            muscleSoreness.setTitleId(R.string.tags_title_muscle_soreness);
            title = MyApp.getInstance().getString(R.string.tags_title_muscle_soreness);
            left = MyApp.getInstance().getString(R.string.tags_title_muscle_soreness_left);
            center = MyApp.getInstance().getString(R.string.tags_title_muscle_soreness_center);
            right = MyApp.getInstance().getString(R.string.tags_title_muscle_soreness_right);
            muscleSoreness.setLabels(title, left, center, right);
            overviewCategory.addPreference(muscleSoreness);
        }

        // FATIGUE
        SeekBarPreference3 fatiguePreference = new SeekBarPreference3(context);
        // Fatigue has no display flag and is added to the overview section on every build, bound
        // to today's record.
        fatiguePreference.setTagData(todaySummary);
        fatiguePreference.setSettingId(R.string.tags_title_fatigue);
        title = MyApp.getInstance().getString(R.string.tags_title_fatigue);
        left = MyApp.getInstance().getString(R.string.tags_title_fatigue_left);
        center = MyApp.getInstance().getString(R.string.tags_title_fatigue_center);
        right = MyApp.getInstance().getString(R.string.tags_title_fatigue_right);
        fatiguePreference.setLabels(title, left, center, right);
        overviewCategory.addPreference(fatiguePreference);

        // INJURY
        // ============================== INJURY TEXT ========================
        if (displayPrefs.getInt("TAGS_DISPLAY_INJURY", defaultInt) == 2) {
            // Injury text row on today's record, shown only when TAGS_DISPLAY_INJURY is 2. A
            // stored "-" counts as cleared rather than empty.
            MaterialEditTextPreference editTextPreference2 = new MaterialEditTextPreference(context, useDarkLayout, false);
            if (useDarkLayout) {
                editTextPreference2.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                editTextPreference2.setLayoutResource(R.layout.preference_standard_layout);
            }
            String injury = "-";
            // A real injury on today's record is shown as it is; an empty value or "-" falls
            // through to the checks below.
            if (todaySummary.getInjury().length() > 0 && !todaySummary.getInjury().equalsIgnoreCase("-")) {
                injury = todaySummary.getInjury();
                editTextPreference2.setSummary(injury);
            } else if (yesterdaySummary.getInjury().length() > 0 && !yesterdaySummary.getInjury().equalsIgnoreCase("-") && !todaySummary.getInjury().equalsIgnoreCase("-")) {    // We copy yesterday
                // Yesterday's injury is copied only when today's value is empty, not "-". Because
                // the listener saves "-" for an empty entry, clearing the field stops yesterday's
                // injury from coming back on the next build.
                injury = yesterdaySummary.getInjury();
                editTextPreference2.setSummary(injury);
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                todaySummary.setInjury(yesterdaySummary.getInjury());
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            } else {
                editTextPreference2.setSummary(injury);
            }
            title = MyApp.getInstance().getString(R.string.tags_injury_title);
            editTextPreference2.setTitle(title);
            editTextPreference2.setPersistent(true);
            // Empty input is stored as "-" instead of an empty string, which is what blocks the
            // copy from yesterday above.
            editTextPreference2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String str = (String) newValue;
                    preference.setSummary(str);
                    if (str.length() > 0) {
                        preference.setSummary(str);
                    } else {
                        str = "-";
                        preference.setSummary(str);
                    }
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    todaySummary.setInjury(str);
                    todaySummary.setEdited(1);
                    dataSource.update(todaySummary.getId(), todaySummary);
                    dataSource.close();
                    return true;   //changed=true
                }
            });
            overviewCategory.addPreference(editTextPreference2);
        }

        // MENSTRUATION
        if (displayPrefs.getInt("TAGS_DISPLAY_OVERVIEW_MENSTRUAL", defaultInt) == 2) {
            // Menstruation yes/no radio on today's record; the option count 2 matches the
            // two-entry array.
            TagsRadioPreference2 radio_menstruation = new TagsRadioPreference2(context);
            radio_menstruation.setTags(todaySummary);
            radio_menstruation.setTitleResId(R.string.tags_title_menstruation);
            radio_menstruation.setScreen(screen);
            String[] options3 = new String[2];
            options3[0] = MyApp.getInstance().getString(R.string.global_no);
            options3[1] = MyApp.getInstance().getString(R.string.global_yes);
            radio_menstruation.setOptions(options3, 2, MyApp.getInstance().getString(R.string.tags_title_menstruation));
            overviewCategory.addPreference(radio_menstruation);
        }

        //////////////////////////////
        // END OF OVERVIEW

        // CURRENT LIFESTYLE
        if (displayPrefs.getInt("TAGS_DISPLAY_CURRENT_LIFESTYLE", defaultInt) == 2) {
            // Current lifestyle slider on today's record, shown only when
            // TAGS_DISPLAY_CURRENT_LIFESTYLE is 2.
            TagSeekBarPreference seekBarPreference2 = new TagSeekBarPreference(context);
            seekBarPreference2.setRecord(todaySummary);
            seekBarPreference2.setTagTitleId(R.string.tags_title_current_lifestyle);
            title = MyApp.getInstance().getString(R.string.tags_title_current_lifestyle);
            left = MyApp.getInstance().getString(R.string.tags_title_current_lifestyle_left);
            center = MyApp.getInstance().getString(R.string.tags_title_current_lifestyle_center);
            right = MyApp.getInstance().getString(R.string.tags_title_current_lifestyle_right);
            seekBarPreference2.setLabels(title, left, center, right);
            lifestyleCategory.addPreference(seekBarPreference2);
        }

        // TRAVELING
        if (displayPrefs.getInt("TAGS_DISPLAY_TRAVELING", defaultInt) == 2) {
            // Travel yes/no radio, bound to yesterday's record rather than today's.
            RadioPreference radioTravel = new RadioPreference(context);
            radioTravel.setTagData(yesterdaySummary);
            radioTravel.setSettingId(R.string.tags_title_traveling);
            radioTravel.setPreferenceScreen(screen);
            String[] options2 = new String[2];
            options2[0] = MyApp.getInstance().getString(R.string.global_no);
            options2[1] = MyApp.getInstance().getString(R.string.global_yes);
            radioTravel.setOptions(options2, 2, MyApp.getInstance().getString(R.string.tags_title_traveling));
            lifestyleCategory.addPreference(radioTravel);
        }

        // ALCOHOL
        if (displayPrefs.getInt("TAGS_DISPLAY_ALCOHOL", defaultInt) == 2) {
            // Alcohol radio with three levels, bound to yesterday's record; the count 3 matches
            // the options array.
            RadioGroupPreference radioGroupPreference = new RadioGroupPreference(context);
            radioGroupPreference.setTagsRecord(yesterdaySummary);
            radioGroupPreference.setButtonId(R.string.tags_title_alcohol);
            radioGroupPreference.setScreen(screen);
            String[] options5 = new String[3];
            options5[0] = MyApp.getInstance().getString(R.string.alcohol_nothing);
            options5[1] = MyApp.getInstance().getString(R.string.alcohol_alittle);
            options5[2] = MyApp.getInstance().getString(R.string.alcohol_toomuch);
            radioGroupPreference.setOptions(options5, 3, MyApp.getInstance().getString(R.string.tags_title_alcohol));
            lifestyleCategory.addPreference(radioGroupPreference);
        }

        // SICK
        if (displayPrefs.getInt("TAGS_DISPLAY_SICK", defaultInt) == 2) {
            // Sick yes/no radio, bound to today's record.
            TagRadioPreference tagRadioPreference4 = new TagRadioPreference(context);
            tagRadioPreference4.setTagsData(todaySummary);
            tagRadioPreference4.setCategory(R.string.tags_title_sick);
            tagRadioPreference4.setScreen(screen);
            String[] options4 = new String[2];
            options4[0] = MyApp.getInstance().getString(R.string.global_no);
            options4[1] = MyApp.getInstance().getString(R.string.global_yes);
            tagRadioPreference4.setOptions(options4, 2, MyApp.getInstance().getString(R.string.tags_title_sick));
            lifestyleCategory.addPreference(tagRadioPreference4);
        }

        // ============================== LOCATION ========================
        if (displayPrefs.getInt("TAGS_DISPLAY_LIFESTYLE_LOCATION", defaultInt) == 2) {
            // Location row, shown only when TAGS_DISPLAY_LIFESTYLE_LOCATION is 2. Its summary
            // combines the place name with the weather text from custom tag 4.
            MaterialEditTextPreference editTextPreferenceLocation = new MaterialEditTextPreference(context, useDarkLayout, false);
            if (useDarkLayout) {
                editTextPreferenceLocation.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                editTextPreferenceLocation.setLayoutResource(R.layout.preference_standard_layout);
            }
            if (TrainingFormatter.debugLogging) { Log.i(logTag, "dailySummaryToday.getLocation_name() " + todaySummary.getLocationName());}
            if (TrainingFormatter.debugLogging) { Log.i(logTag, "dailySummaryToday.getCustom_tag_name4() " + todaySummary.getCustomTagName4());}
            // Built once per rebuild and captured by the listener below, so weather text shown
            // after an edit is the text from build time.
            String weather_summary = buildWeatherSummary();
            String location = "-";
            // If today has a name or weather tag, today's values are used. When weather exists,
            // the summary becomes the name, a newline and the weather text, replacing the
            // name-only summary set just before.
            if (todaySummary.getLocationName().length() > 0 || todaySummary.getCustomTagName4().length() > 0) {
                if (todaySummary.getLocationName().length() > 0) {
                    location = todaySummary.getLocationName();
                    editTextPreferenceLocation.setSummary(location);
                }
                if (todaySummary.getCustomTagName4().length() > 0) {
                    location = todaySummary.getLocationName() + "\n" + weather_summary;
                    editTextPreferenceLocation.setSummary(location);
                }
            } else if (yesterdaySummary.getLocationName().length() > 0 ) {    // We copy yesterday
                // Today has neither, so yesterday's place name is shown and copied to today's
                // record, which is saved. Weather is not copied.
                location = yesterdaySummary.getLocationName();
                editTextPreferenceLocation.setSummary(location);
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                todaySummary.setLocationName(yesterdaySummary.getLocationName());
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            } else {
                editTextPreferenceLocation.setSummary(location);
            }
            title = MyApp.getInstance().getString(R.string.tags_location_title);
            editTextPreferenceLocation.setTitle(title);
            editTextPreferenceLocation.setPersistent(true);
            // A non-empty name is shown above the weather text. Empty input shows the weather
            // alone, or "-" when there is none. The typed name, even empty, is saved as is, so an
            // empty name allows yesterday's to be copied again on a later build if today still has
            // no weather tag.
            editTextPreferenceLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    String str = (String) newValue;
                    preference.setSummary(str);
                    if (str.length() > 0) {
                        preference.setSummary(str + "\n" + weather_summary);
                    } else {
                        if (weather_summary.length() > 0) {
                            preference.setSummary(weather_summary);
                        } else {
                            preference.setSummary("-");
                        }
                    }
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    todaySummary.setLocationName(str);
                    todaySummary.setEdited(1);
                    dataSource.update(todaySummary.getId(), todaySummary);
                    dataSource.close();
                    return true;   //changed=true
                }
            });
            lifestyleCategory.addPreference(editTextPreferenceLocation);
        }

        // ============================== SUPPLEMENTS ========================
        if (displayPrefs.getInt("TAGS_DISPLAY_LIFESTYLE_SUPPLEMENTS", defaultInt) == 2) {
            // Supplements row, shown only when TAGS_DISPLAY_LIFESTYLE_SUPPLEMENTS is 2. It reads
            // today first and falls back to yesterday.
            MaterialEditTextPreference editTextPreference3 = new MaterialEditTextPreference(context, useDarkLayout, false);
            if (useDarkLayout) {
                editTextPreference3.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                editTextPreference3.setLayoutResource(R.layout.preference_standard_layout);
            }
            String supplements = "-";
            // Today's supplements win. When they are empty, yesterday's are shown, copied to today
            // and saved.
            if (todaySummary.getSupplements().length() > 0) {
                supplements = todaySummary.getSupplements();
                editTextPreference3.setSummary(supplements);
            } else if (yesterdaySummary.getSupplements().length() > 0) {    // We copy yesterday
                supplements = yesterdaySummary.getSupplements();
                editTextPreference3.setSummary(supplements);
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                todaySummary.setSupplements(yesterdaySummary.getSupplements());
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            } else {
                editTextPreference3.setSummary(supplements);
            }
            title = MyApp.getInstance().getString(R.string.tags_supplements_title);
            editTextPreference3.setTitle(title);
            editTextPreference3.setPersistent(true);
            // Empty input shows "-" but saves an empty string, so yesterday's supplements are
            // copied again on the next build.
            editTextPreference3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String str = (String)newValue;
                    preference.setSummary(str);
                    if (str.length() > 0) {
                        preference.setSummary(str);
                    } else {
                        preference.setSummary("-");
                    }
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    todaySummary.setSupplements(str);
                    todaySummary.setEdited(1);
                    dataSource.update(todaySummary.getId(), todaySummary);
                    dataSource.close();
                    return true;   //changed=true
                }
            });
            lifestyleCategory.addPreference(editTextPreference3);
        }

         // ============================== DAILY DIET SUMMARY ========================
        if (displayPrefs.getInt("TAGS_DISPLAY_LIFESTYLE_DIET", defaultInt) == 2) {
            // Diet row, shown only when TAGS_DISPLAY_LIFESTYLE_DIET is 2, with the same
            // today-then-yesterday fallback as supplements.
            MaterialEditTextPreference editTextPreferenceDiet = new MaterialEditTextPreference(context, useDarkLayout, false);
            if (useDarkLayout) {
                editTextPreferenceDiet.setLayoutResource(R.layout.preference_standard_layout_dark);
            } else {
                editTextPreferenceDiet.setLayoutResource(R.layout.preference_standard_layout);
            }
            String diet = "-";
            // Today's diet wins. When it is empty, yesterday's is shown, copied to today and
            // saved.
            if (todaySummary.getDietType().length() > 0) {
                diet = todaySummary.getDietType();
                editTextPreferenceDiet.setSummary(diet);
            } else if (yesterdaySummary.getDietType().length() > 0) {    // We copy yesterday
                diet = yesterdaySummary.getDietType();
                editTextPreferenceDiet.setSummary(diet);
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                todaySummary.setDietType(yesterdaySummary.getDietType());
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
            } else {
                editTextPreferenceDiet.setSummary(diet);
            }
            title = MyApp.getInstance().getString(R.string.tags_diet_title);
            editTextPreferenceDiet.setTitle(title);
            editTextPreferenceDiet.setPersistent(true);
            // Like supplements, empty input is saved as an empty string, so yesterday's diet comes
            // back on the next build.
            editTextPreferenceDiet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String str = (String)newValue;
                    preference.setSummary(str);
                    if (str.length() > 0) {
                        preference.setSummary(str);
                    } else {
                        preference.setSummary("-");
                    }
                    DailySummaryDao dataSource = new DailySummaryDao(context);
                    dataSource.open();
                    todaySummary.setDietType(str);
                    todaySummary.setEdited(1);
                    dataSource.update(todaySummary.getId(), todaySummary);
                    dataSource.close();
                    return true;   //changed=true
                }
            });
            lifestyleCategory.addPreference(editTextPreferenceDiet);
        }

        // Free-text annotation for today. It has no display flag and never takes yesterday's text.
        String anything = "-";
        MaterialEditTextPreference editTextPreference4 = new MaterialEditTextPreference(context, useDarkLayout, false);
        if (useDarkLayout) {
            editTextPreference4.setLayoutResource(R.layout.preference_standard_layout_dark);
        } else {
            editTextPreference4.setLayoutResource(R.layout.preference_standard_layout);
        }
        if (todaySummary.getManualDescription().length() > 0) {
            anything = todaySummary.getManualDescription();
            editTextPreference4.setSummary(anything);
        } else {
            editTextPreference4.setSummary(anything);
        }
        title = MyApp.getInstance().getString(R.string.tags_anything_annotate_title);
        editTextPreference4.setTitle(title);
        editTextPreference4.setPersistent(true);
        // The typed text is saved as entered, even empty; the summary shows "-" in that case.
        editTextPreference4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String str = (String)newValue;
                preference.setSummary(str);
                if (str.length() > 0) {
                    preference.setSummary(str);
                } else {
                    preference.setSummary("-");
                }
                DailySummaryDao dataSource = new DailySummaryDao(context);
                dataSource.open();
                todaySummary.setManualDescription(str);
                todaySummary.setEdited(1);
                dataSource.update(todaySummary.getId(), todaySummary);
                dataSource.close();
                return true;   //changed=true
            }
        });
        customCategory.addPreference(editTextPreference4);

        // CUSTOM VALUES
        if (displayPrefs.getInt("TAGS_DISPLAY_CUSTOM_1", defaultInt) == 2) {
            // First custom numeric row, named by the user, shown only when TAGS_DISPLAY_CUSTOM_1
            // is 2.
            MaterialEditTextPreference editText1 = new MaterialEditTextPreference(context, useDarkLayout, true);
            if (useDarkLayout) {
                editText1.setLayoutResource(R.layout.preference_standard_layout_numeric_dark);
            } else {
                editText1.setLayoutResource(R.layout.preference_standard_layout_numeric);
            }
            // Signed decimal input, so values such as -2.5 can be typed.
            editText1.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The summary is the raw stored double, so an untouched value shows as 0.0.
            editText1.setSummary("" + todaySummary.getCustomTagValue1());
            // The title comes from the display store. An unset name gives an empty title.
            title = displayPrefs.getString("TAGS_DISPLAY_CUSTOM_1_NAME", "");
            editText1.setTitle(title);
            // The configured name is written onto today's record and saved on every build that
            // shows this row, whether or not a value is ever entered.
            DailySummaryDao dataSource = new DailySummaryDao(context);
            dataSource.open();
            todaySummary.setCustomTagName1(displayPrefs.getString("TAGS_DISPLAY_CUSTOM_1_NAME", ""));
            todaySummary.setEdited(1);
            dataSource.update(todaySummary.getId(), todaySummary);
            dataSource.close();

            editText1.setPersistent(true);
            // On success the summary shows the parsed double and the value is saved on today's
            // record.
            editText1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean acquired = false;
                    double double_val = 0;
                    try {
                        double_val = Double.parseDouble((String)newValue);
                        preference.setSummary(""+double_val);
                        acquired = true;

                    } catch (NumberFormatException nfe){
                        // Parse failure shows the stored value only when it is above 0, otherwise
                        // "-"; this differs from the initial summary, which prints 0.0.
                        preference.setSummary(todaySummary.getCustomTagValue1() > 0 ? "" + todaySummary.getCustomTagValue1() : "-");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId);
                        builder.setMessage(MyApp.getInstance().getString(R.string.global_insert_number));
                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    if (acquired) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();
                        todaySummary.setCustomTagValue1(double_val);
                        todaySummary.setEdited(1);
                        dataSource.update(todaySummary.getId(), todaySummary);
                        dataSource.close();
                    }
                    return true;   //changed=true
                }
            });
            customCategory.addPreference(editText1);
        }

        // Second custom numeric row. It repeats the first one's name copy, save and number
        // handling on custom tag 2.
        if (displayPrefs.getInt("TAGS_DISPLAY_CUSTOM_2", defaultInt) == 2) {
            MaterialEditTextPreference editText2 = new MaterialEditTextPreference(context, useDarkLayout, true);
            if (useDarkLayout) {
                editText2.setLayoutResource(R.layout.preference_standard_layout_numeric_dark);
            } else {
                editText2.setLayoutResource(R.layout.preference_standard_layout_numeric);
            }
            editText2.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText2.setSummary("" + todaySummary.getCustomTagValue2());
            title = displayPrefs.getString("TAGS_DISPLAY_CUSTOM_2_NAME", "");
            editText2.setTitle(title);
            DailySummaryDao dataSource = new DailySummaryDao(context);
            dataSource.open();
            todaySummary.setCustomTagName2(displayPrefs.getString("TAGS_DISPLAY_CUSTOM_2_NAME", ""));
            todaySummary.setEdited(1);
            dataSource.update(todaySummary.getId(), todaySummary);
            dataSource.close();

            editText2.setPersistent(true);
            editText2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean acquired = false;
                    double double_val = 0;

                    try{
                        double_val = Double.parseDouble((String)newValue);
                        preference.setSummary(""+double_val);
                        acquired = true;
                    } catch (NumberFormatException nfe){
                        preference.setSummary(todaySummary.getCustomTagValue2() > 0 ? "" + todaySummary.getCustomTagValue2() : "-");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId);
                        builder.setMessage(MyApp.getInstance().getString(R.string.global_insert_number));
                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    if (acquired) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();
                        todaySummary.setCustomTagValue2(double_val);
                        todaySummary.setEdited(1);
                        dataSource.update(todaySummary.getId(), todaySummary);
                        dataSource.close();
                    }
                    return true;   //changed=true
                }
            });
            customCategory.addPreference(editText2);
        }

        // Third custom numeric row, with the same pattern on custom tag 3.
        if (displayPrefs.getInt("TAGS_DISPLAY_CUSTOM_3", defaultInt) == 2) {
            MaterialEditTextPreference editText3 = new MaterialEditTextPreference(context, useDarkLayout, true);
            if (useDarkLayout) {
                editText3.setLayoutResource(R.layout.preference_standard_layout_numeric_dark);
            } else {
                editText3.setLayoutResource(R.layout.preference_standard_layout_numeric);
            }
            editText3.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText3.setSummary("" + todaySummary.getCustomTagValue3());
            title = displayPrefs.getString("TAGS_DISPLAY_CUSTOM_3_NAME", "");
            editText3.setTitle(title);
            DailySummaryDao dataSource = new DailySummaryDao(context);
            dataSource.open();
            todaySummary.setCustomTagName3(displayPrefs.getString("TAGS_DISPLAY_CUSTOM_3_NAME", ""));
            todaySummary.setEdited(1);
            dataSource.update(todaySummary.getId(), todaySummary);
            dataSource.close();

            editText3.setPersistent(true);
            editText3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean acquired = false;
                    double double_val = 0;
                    try{
                        double_val = Double.parseDouble((String)newValue);
                        preference.setSummary(""+double_val);
                        acquired = true;
                    } catch (NumberFormatException nfe){
                        preference.setSummary(todaySummary.getCustomTagValue3() > 0 ? "" + todaySummary.getCustomTagValue3() : "-");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId);
                        builder.setMessage(MyApp.getInstance().getString(R.string.global_insert_number));
                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    if (acquired) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();
                        todaySummary.setCustomTagValue3(double_val);
                        todaySummary.setEdited(1);
                        dataSource.update(todaySummary.getId(), todaySummary);
                        dataSource.close();
                    }
                    return true;   //changed=true
                }
            });
            customCategory.addPreference(editText3);
        }

        // Configure button in the home section. The id passed to setClickedResId is compared
        // against PREFERENCES_BUTTON_CLICKED_RESOURCE_ID in the onCreate listener, so the two must
        // stay in step.
        ButtonPreference2 buttonPreference2 = new ButtonPreference2(context);
        buttonPreference2.setTagValues(todaySummary);
        buttonPreference2.setClickedResId(R.string.tags_configure_tags);
        title = MyApp.getInstance().getString(R.string.tags_configure_tags_summary);
        String button = MyApp.getInstance().getString(R.string.tags_configure_tags);
        buttonPreference2.setLabels(title, button);
        homeCategory.addPreference(buttonPreference2);

        // Save button in the last section. Its clicked id is the one the onCreate listener answers
        // by finishing the activity.
        ProgressButtonPreference progressButtonPreference = new ProgressButtonPreference(context);
        progressButtonPreference.setListener(todaySummary);
        progressButtonPreference.setClickedResId(R.string.tags_section_button_save);
        title = MyApp.getInstance().getString(R.string.tags_section_button_save_summary);
        String button3 = MyApp.getInstance().getString(R.string.tags_section_button_save);
        progressButtonPreference.setTexts(title, button3);
        saveCategory.addPreference(progressButtonPreference);

        // Clears the fragment's current screen before attaching the new one, so a rebuild replaces
        // the whole list.
        setPreferenceScreen(null);
        setPreferenceScreen(screen);
    }

    /**
     * Handles the result from TagsConfigure. Only the matching request code leads to a reload;
     * other codes just go to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, int result_code, Intent data) {
        super.onActivityResult(requestCode, result_code, data);

        if ( TrainingFormatter.debugLogging) { Log.i(logTag, "Activity return"); }
        // After TagsConfigure returns, the list is rebuilt so that rows switched on or off there
        // appear, on today's row as stored (TagsConfigure may have given it a place and weather).
        if (requestCode == configureRequestCode) {
            if ( TrainingFormatter.debugLogging) { Log.i(logTag, "Activity return TAGS_CONFIGURE_RETURN"); }
            // todaySummary is replaced by the record from BackendlessSync.getLatestSummary before
            // the rebuild, so the new rows bind to that object. Yesterday's record is kept.
            todaySummary = BackendlessSync.getLatestSummary(context);
            // Workout rows follow yesterday's stored intensity: above 0 counts as training, and 0
            // hides the workout rows.
            boolean yesterdayHasWorkouts = yesterdaySummary.getTrainingIntensity() > 0;
            rebuildPreferences(yesterdayHasWorkouts);
        }

    }
    /**
     * Sets up the context, the display store and the change listener, then builds the first list.
     * It uses the static records, so they must be set before this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Later code depends on this assignment; the activity is only available once the fragment
        // is attached.
        context = getActivity();

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        screen.setLayoutResource(R.layout.preference_standard_layout);
        screen.removeAll();

        defaultInt = 0;
        // Mode 0 is Context.MODE_PRIVATE.
        displayPrefs = this.context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);

        // Yesterday's record is saved before anything is built, writing whatever it holds in
        // memory. yesterdaySummary must already be set, or this line throws.
        DailySummaryDao dataSource = new DailySummaryDao(context);
        dataSource.open();
        dataSource.update(yesterdaySummary.getId(), yesterdaySummary);
        dataSource.close();

        defaultInt = 0;
        displayPrefs = this.context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);

        // Reacts to two keys only; changes to any other key in the store are just logged.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                Log.i(logTag, "Preferences changed " + key);
                // I use this away to pass back data from dialogs directly coded here
                if (key.equals("TAGS_TRAINING_INTENSITY_VALUE")) {
                    // Both values are read from the store, not from the record, so the _OLD key
                    // must already hold the previous intensity when the new value arrives.
                    long oldTrainingIntensity = displayPrefs.getInt("TAGS_TRAINING_INTENSITY_VALUE_OLD", defaultInt);
                    long newTrainingIntensity = displayPrefs.getInt("TAGS_TRAINING_INTENSITY_VALUE", defaultInt);
                    // Rebuilds only when intensity crosses between zero and non-zero. Old 0 to new
                    // 2 adds yesterday's workout rows, old 3 to new 0 removes them, and 1 to 3
                    // leaves the list as it is.
                    if (newTrainingIntensity > 0 && oldTrainingIntensity == 0) {
                        rebuildPreferences(true);
                    } else if (newTrainingIntensity == 0 && oldTrainingIntensity > 0) {
                        rebuildPreferences(false);
                    }
                } else if (key.equals("PREFERENCES_RANDOM_NUMBER_GENERATOR")) {  // a tap commits both keys: one reaction
                    // The pressed button is identified by comparing
                    // PREFERENCES_BUTTON_CLICKED_RESOURCE_ID with the ids given to the two buttons
                    // in rebuildPreferences; any other id does nothing.
                    long buttonResourceId = displayPrefs.getInt("PREFERENCES_BUTTON_CLICKED_RESOURCE_ID", defaultInt);
                    if (buttonResourceId == R.string.tags_section_button_save) {  // This button finishes the activity
                        PreferencesFragment.this.getActivity().finish();
                    } else if (buttonResourceId == R.string.tags_configure_tags) {
                        // Opens TagsConfigure for a result, which comes back through
                        // onActivityResult with configureRequestCode and leads to a reload and
                        // rebuild.
                        Intent intent = new Intent(context, TagsConfigure.class);
                        startActivityForResult(intent, configureRequestCode);
                    }
                }
            }
        };
        // This preference listener is also used to collect data from the value selector
        // registering on SharedPreference changes
        displayPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // The first build decides workout rows from yesterday's stored intensity, the same rule
        // used in onActivityResult.
        boolean yesterdayHasWorkouts = yesterdaySummary.getTrainingIntensity() > 0;
        rebuildPreferences(yesterdayHasWorkouts);
    }

    // A closed screen's listener would still answer the next visit's buttons (with no activity).
    @Override
    public void onDestroy() {
        // Unregisters the listener registered in onCreate, so button and intensity changes after
        // this screen closes no longer reach this fragment.
        displayPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }


}
