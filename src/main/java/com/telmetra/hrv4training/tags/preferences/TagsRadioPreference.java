/*
 * Builds a settings row with a title and one radio button per option, checks the button that
 * matches a stored value, and saves the user's new choice. Callers set settingKind, the options
 * and the stored objects through setKind, setOptions and setSettings before the view is created.
 * settingKind is a string resource id that picks which field is read and written. onCreateView
 * reads the current value from tagValues (a DailySummary) or settings (a UserProfile). The change
 * listener then writes the chosen index through DailySummaryDao, UserDao or the
 * DISPLAY_SETTINGS_PREFERENCES file, and USE_NIGHT_MODE equal to 2 switches the layout and text
 * colors.
 */
package com.telmetra.hrv4training.tags.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.Random;

public class TagsRadioPreference extends Preference {
    private static String logTag = "R";
    Context context;
    RadioGroup radioGroup;
    String title;
    /**
     * Number of buttons to build; it stays -1 until setOptions runs, and while it is not positive
     * onCreateView builds no buttons and attaches no listener.
     */
    int optionCount = -1;
    /**
     * String resource id naming the field this row edits; -1 matches none of the kinds compared
     * below, so nothing is preselected or saved.
     */
    int settingKind = -1;
    String[] options;
    PreferenceScreen screen;
    /**
     * Day record whose tag fields are shown and edited; when it is null every tag branch is
     * skipped.
     */
    DailySummary tagValues = null;
    /**
     * User profile whose sensor and time constant fields are shown and edited; when it is null the
     * settings branches are skipped, including the HRV view preselection.
     */
    UserProfile settings = null;
    /**
     * Index checked for the settings_hrv_view kind; it is 0-based, while the value saved to
     * SETTINGS_HRV_VIEW is one higher.
     */
    int selectedIndex = 0;  // first option by default

    public TagsRadioPreference(Context context) {
        super(context);
        this.context = context;
    }

    public void setKind(int kind){
        this.settingKind = kind;
    }

    public void setScreen(PreferenceScreen screen) {
        this.screen = screen;
    }
    public void setSettings(UserProfile settings) {
        this.settings = settings;
    }

    /**
     * options must hold at least num_options entries, because onCreateView reads options[i] for
     * every index below num_options.
     */
    public void setOptions(String[] options, int num_options, String title) {
        this.options = options;
        this.optionCount = num_options;
        this.title = title;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        // Night mode is on only when the stored value is exactly 2; a missing key reads as 0 and
        // gives the light layout.
        boolean useNightMode = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE).getInt("USE_NIGHT_MODE", 0) == 2;
        View row = inflater.inflate(useNightMode ? R.layout.radiobutton_preference_dark : R.layout.radiobutton_preference, null);
        TextView titleHeader = (TextView) row.findViewById(R.id.textTitle);
        titleHeader.setText(this.title);

        this.radioGroup = (RadioGroup) row.findViewById(R.id.radioGroup);

        // Clearing the group leaves only the buttons added below, so each child's position matches
        // its id.
        radioGroup.removeAllViews();
        if (TrainingFormatter.debugLogging) Log.i(logTag, "num_buttons " + this.optionCount);

        if (this.optionCount > 0) {
            for (int i = 0; i < this.optionCount; i++) {
                AppCompatRadioButton radioButton = new AppCompatRadioButton(radioGroup.getContext());

                radioGroup.addView(radioButton);
                radioButton.setText(options[i]);
                radioButton.setTextSize(11f);
                radioButton.setAllCaps(true);
                radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
                // The id equals the option index, which lets the listener turn the checked id back
                // into an index.
                radioButton.setId(i);
                if (useNightMode) radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
                radioButton.setChecked(false);

                // Preselection runs in two stages, tagValues first and then settings; the flag is
                // reset after each check so the second stage starts clear.
                boolean select = false;
                if (this.tagValues != null) {
                    if (settingKind == R.string.tags_title_training_intensity) {
                        if (i == this.tagValues.getTrainingIntensity())
                            select = true;
                    } else if (settingKind == R.string.tags_title_menstruation) {
                        if (i == this.tagValues.getMenstrualCycle())
                            select = true;
                    } else if (settingKind == R.string.tags_title_traveling) {
                        if (i == this.tagValues.getTraveling())
                            select = true;
                    } else if (settingKind == R.string.tags_title_alcohol) {
                        if (i == this.tagValues.getAlcohol())
                            select = true;
                    } else if (settingKind == R.string.tags_title_sick) {
                        if (i == this.tagValues.getSickness())
                            select = true;
                    }
                }
                if (select) {
                    radioButton.setChecked(true);
                    select = false;
                }

                if (this.settings != null) {
                    if (settingKind == R.string.settings_default_mode) {
                        int value = this.settings.getSensor();
                        if (i == value) select = true;
                    } else if (settingKind == R.string.settings_duration) {
                        // Stored time constants 0, 1, 2, 3 and 5 map to options 0 to 4; for
                        // example a value of 5 checks option 4, and a value of 4 checks nothing.
                        int value = settings.getTimeConstant();
                        if (i == 0 && value == 0) select = true;
                        if (i == 1 && value == 1) select = true;
                        if (i == 2 && value == 2) select = true;
                        if (i == 3 && value == 3) select = true;
                        if (i == 4 && value == 5) select = true;
                    } else if (settingKind == R.string.settings_hrv_view) {
                        // This kind is preselected only when settings is non-null, even though the
                        // index comes from selectedIndex rather than from the profile.
                        if (i == this.selectedIndex) select = true;
                    }

                    if (select) {
                        radioButton.setChecked(true);
                        select = false;
                    }
                }
                // The checked option gets the highlight color, replacing the day or night color
                // set above.
                if (radioButton.isChecked()){
                    radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
                }
            }

            // The listener is attached after the loop, so the setChecked calls made during
            // preselection do not trigger any saves.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    SharedPreferences preferences = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                    boolean useNightMode = preferences.getInt("USE_NIGHT_MODE", 0) == 2;

                    // Every button is recolored on each change: the base color for the current
                    // mode, then the highlight for the checked one.
                    int nrChildren = radioGroup.getChildCount();
                    for (int i = 0; i < nrChildren; i++) {
                        View v = radioGroup.getChildAt(i);
                        if (v instanceof RadioButton) {
                            RadioButton button = (RadioButton) v;
                            button.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
                            if (useNightMode) button.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
                            if (button.isChecked()){
                                button.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
                            }
                        }
                    }

                    // Ids equal indices, so for a checked button the modulo leaves the index as it
                    // is; for example id 2 with 5 options gives 2. optionCount is positive here,
                    // because the listener is only attached in that branch.
                    int checkedButtonID = radioGroup.getCheckedRadioButtonId() % optionCount;
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "Selected radio button " + checkedButtonID);
                    SharedPreferences.Editor editor = preferences.edit();
                    if (tagValues != null) {
                        if (settingKind == R.string.tags_title_training_intensity) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            // The previous intensity is saved under the _OLD key before the record
                            // is overwritten. Both keys are committed after the database update.
                            editor.putInt("TAGS_TRAINING_INTENSITY_VALUE_OLD", tagValues.getTrainingIntensity());
                            tagValues.setTrainingIntensity(checkedButtonID);
                            tagValues.setEdited(1);
                            // In this branch settingKind already equals a string resource id, so
                            // this guard only stops the update when that id is not positive.
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                            editor.putInt("TAGS_TRAINING_INTENSITY_VALUE", checkedButtonID);
                            editor.commit();
                        } else if (settingKind == R.string.tags_title_menstruation) {
                            // The remaining tag kinds follow the same open, set, mark edited,
                            // update and close steps, but write nothing to shared preferences.
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setMenstrualCycle(checkedButtonID);
                            tagValues.setEdited(1);
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                        } else if (settingKind == R.string.tags_title_traveling) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setTraveling(checkedButtonID);
                            tagValues.setEdited(1);
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                        } else if (settingKind == R.string.tags_title_alcohol) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setAlcohol(checkedButtonID);
                            tagValues.setEdited(1);
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                        } else if (settingKind == R.string.tags_title_sick) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setSickness(checkedButtonID);
                            tagValues.setEdited(1);
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                        }
                    }
                    if (settings != null) {
                        UserDao userDao = new UserDao(context);
                        userDao.open();
                        if (settingKind == R.string.settings_default_mode) {
                            // The option index is stored directly as the sensor value, matching
                            // how onCreateView compares getSensor with the index.
                            settings.setSensor(checkedButtonID);
                            userDao.updateUser(settings);
                            userDao.close();
                        } else if (settingKind == R.string.settings_duration) {
                            // maps the selected option to the stored duration value
                            int preference = (settings.getSensor() == 0) ? 0 : 1;
                            int duration = 0;
                            // With sensor 0, only option 1 yields 1 and options 2 to 4 fall back
                            // to 0. With any other sensor, options 2, 3 and 4 yield 2, 3 and 5.
                            if (checkedButtonID == 1) duration = 1;
                            if (preference == 1) {
                                if (checkedButtonID == 2) duration = 2;
                                if (checkedButtonID == 3) duration = 3;
                                if (checkedButtonID == 4) duration = 5;
                            }
                            // The raw option index is saved under
                            // MEASUREMENT_DURATION_SETTINGS_NUMBER, while the profile receives the
                            // mapped duration.
                            editor.putInt("MEASUREMENT_DURATION_SETTINGS_NUMBER", checkedButtonID);
                            editor.commit();
                            settings.setTimeConstant(duration);
                            userDao.updateUser(settings);
                            userDao.close();
                            Random random = new Random();
                            // The changed key gets a random number from 0 to 79 instead of the
                            // selection, so two changes in a row usually store different values.
                            // From here on checkedButtonID no longer holds the index.
                            checkedButtonID = random.nextInt(80);
                            // A new editor is taken because the previous one has already been
                            // committed.
                            editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE).edit();
                            editor.putInt("MEASUREMENT_DURATION_SETTINGS_CHANGED", checkedButtonID);
                            editor.commit();
                        }
                    }
                    if (settingKind == R.string.settings_hrv_view) {
                        // The value is saved one higher than the index, so the first option is
                        // stored as 1.
                        editor.putInt("SETTINGS_HRV_VIEW", checkedButtonID + 1);
                        editor.commit();
                    }
                } // onCheckedChanged
            });
        }
        // The row is returned unattached to parent, since it was inflated with a null root.
        return row;
    }
}
