/*
 * Renders a titled group of radio buttons for one setting or day tag, checks the option that
 * matches the current stored value, and persists whatever the user picks next. setKind,
 * setOptions, setSettings and setSelectedIndex must be called before the view is built. The kind,
 * a string resource id, decides which value drives preselection and which store receives the
 * change. Tag values go through DailySummaryDao, sensor and duration through UserDao, and some
 * keys into the DISPLAY_SETTINGS_PREFERENCES file. Night mode, read as USE_NIGHT_MODE equal to 2,
 * picks the dark layout and lighter text.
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

public class ViewRadioPreference extends Preference {
    private static String logTag = "R";
    Context context;
    RadioGroup radioGroup;
    String title;
    /**
     * Button count; -1 until setOptions runs, and a non-positive count leaves the group empty with
     * no listener.
     */
    int optionCount = -1;
    /**
     * Resource id of the edited field; the default -1 equals none of the compared kinds, so the
     * row neither preselects nor saves.
     */
    int settingKind = -1;
    String[] options;
    PreferenceScreen screen;
    /**
     * Daily record backing the tag kinds; a null value skips all tag reads and writes.
     */
    DailySummary tagValues = null;
    /**
     * Profile backing the sensor, duration and HRV view kinds; if null, none of these is
     * preselected and the first two are not saved.
     */
    UserProfile settings = null;
    int selectedIndex = 0;  // first option by default

    public ViewRadioPreference(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Sets the 0-based index checked for the settings_hrv_view kind; it takes effect the next time
     * the view is created, and only when settings is non-null.
     */
    public void setSelectedIndex(int selected) {
        this.selectedIndex = selected;
    }

    public void setScreen(PreferenceScreen screen) {
        this.screen = screen;
    }
    public void setSettings(UserProfile settings) {
        this.settings = settings;
    }

    /**
     * options needs at least num_options entries, since one button is made for each index below
     * num_options.
     */
    public void setOptions(String[] options, int num_options, String title) {
        this.options = options;
        this.optionCount = num_options;
        this.title = title;
    }
    public void setKind(int kind){
        this.settingKind = kind;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        // Only the exact value 2 enables night mode; an absent key defaults to 0 and the light
        // layout.
        boolean useNightMode = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE).getInt("USE_NIGHT_MODE", 0) == 2;
        View row = inflater.inflate(useNightMode ? R.layout.radiobutton_preference_dark : R.layout.radiobutton_preference, null);
        TextView titleHeader = (TextView) row.findViewById(R.id.textTitle);
        titleHeader.setText(this.title);

        this.radioGroup = (RadioGroup) row.findViewById(R.id.radioGroup);

        // Removing existing children keeps child positions equal to the ids assigned below.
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
                // Giving each button its option index as id is what the listener's modulo relies
                // on.
                radioButton.setId(i);
                if (useNightMode) radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
                radioButton.setChecked(false);

                // The button is checked if it matches the tag value, or afterwards the settings
                // value; the flag is cleared after each use.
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
                    if (this.settingKind == R.string.settings_default_mode) {
                        int value = this.settings.getSensor();
                        if (i == value) select = true;
                    } else if (this.settingKind == R.string.settings_duration) {
                        // Options 0 to 4 correspond to stored time constants 0, 1, 2, 3 and 5; a
                        // stored 5 checks option 4, while a stored 4 matches no option.
                        int value = settings.getTimeConstant();
                        if (i == 0 && value == 0) select = true;
                        if (i == 1 && value == 1) select = true;
                        if (i == 2 && value == 2) select = true;
                        if (i == 3 && value == 3) select = true;
                        if (i == 4 && value == 5) select = true;
                    } else if (settingKind == R.string.settings_hrv_view) {
                        // This match is reached only inside the settings-not-null block, although
                        // it uses selectedIndex, not the profile.
                        if (i == this.selectedIndex) select = true;
                    }

                    if (select) {
                        radioButton.setChecked(true);
                        select = false;
                    }
                }
                // A checked button takes the highlight color over the mode color set earlier.
                if (radioButton.isChecked()){
                    radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
                }
            }

            // Because the listener is registered only after preselection, building the row never
            // writes anything back.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    SharedPreferences preferences = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                    boolean useNightMode = preferences.getInt("USE_NIGHT_MODE", 0) == 2;

                    // Each change resets every button to the mode color and highlights the newly
                    // checked one.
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

                    // The checked id is the option index, so the modulo keeps it unchanged, for
                    // example id 3 with 5 options gives 3. The divisor is positive because this
                    // listener only exists when optionCount is above 0.
                    int buttonID = radioGroup.getCheckedRadioButtonId() % optionCount;
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "Selected radio button " + buttonID);
                    SharedPreferences.Editor editor = preferences.edit();
                    if (tagValues != null) {
                        if (settingKind == R.string.tags_title_training_intensity) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            // The old intensity must be written to the _OLD key before
                            // setTrainingIntensity replaces it; both keys are committed after the
                            // update.
                            editor.putInt("TAGS_TRAINING_INTENSITY_VALUE_OLD", tagValues.getTrainingIntensity());
                            tagValues.setTrainingIntensity(buttonID);
                            tagValues.setEdited(1);
                            // settingKind equals a string resource id here, so the update is
                            // skipped only if that id is not positive.
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                            editor.putInt("TAGS_TRAINING_INTENSITY_VALUE", buttonID);
                            editor.commit();
                        } else if (settingKind == R.string.tags_title_menstruation) {
                            // Menstruation, traveling, alcohol and sickness repeat the open, set,
                            // mark edited, update and close steps without touching shared
                            // preferences.
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setMenstrualCycle(buttonID);
                            tagValues.setEdited(1);
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                        } else if (settingKind == R.string.tags_title_traveling) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setTraveling(buttonID);
                            tagValues.setEdited(1);
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                        } else if (settingKind == R.string.tags_title_alcohol) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setAlcohol(buttonID);
                            tagValues.setEdited(1);
                            if (settingKind > 0)
                                dataSource.update(tagValues.getId(), tagValues);
                            dataSource.close();
                        } else if (settingKind == R.string.tags_title_sick) {
                            DailySummaryDao dataSource = new DailySummaryDao(context);
                            dataSource.open();
                            tagValues.setSickness(buttonID);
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
                            // The sensor field receives the option index itself, the same value
                            // onCreateView compares against.
                            settings.setSensor(buttonID);
                            userDao.updateUser(settings);
                            userDao.close();
                        } else if (settingKind == R.string.settings_duration) {
                            // maps the selected option to the stored duration value
                            int preference = (settings.getSensor() == 0) ? 0 : 1;
                            int duration = 0;
                            // Example: option 4 with sensor 0 gives duration 0, since only option
                            // 1 is mapped for that sensor; with sensor 1 it gives 5.
                            if (buttonID == 1) duration = 1;
                            if (preference == 1) {
                                if (buttonID == 2) duration = 2;
                                if (buttonID == 3) duration = 3;
                                if (buttonID == 4) duration = 5;
                            }
                            // The preferences keep the option index, while setTimeConstant
                            // receives the mapped duration.
                            editor.putInt("MEASUREMENT_DURATION_SETTINGS_NUMBER", buttonID);
                            editor.commit();
                            settings.setTimeConstant(duration);
                            userDao.updateUser(settings);
                            userDao.close();
                            Random random = new Random();
                            // buttonID is reused to hold a random number from 0 to 79, which is
                            // then saved as the changed marker; consecutive changes usually
                            // differ.
                            buttonID = random.nextInt(80);
                            // The earlier editor was already committed, so a new one is opened for
                            // the marker.
                            editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE).edit();
                            editor.putInt("MEASUREMENT_DURATION_SETTINGS_CHANGED", buttonID);
                            editor.commit();
                        }
                    }
                    if (settingKind == R.string.settings_hrv_view) {
                        // One is added so the stored view number starts at 1 for the first option.
                        editor.putInt("SETTINGS_HRV_VIEW", buttonID + 1);
                        editor.commit();
                    }
                } // onCheckedChanged
            });
        }
        // Inflation used a null root, so the returned row carries no layout params from parent.
        return row;
    }
}
