/*
 * Builds a custom preference row that shows a titled group of radio buttons and writes the chosen
 * option back to storage as soon as the choice changes. The caller sets the title, labels, button
 * count, setting id and, where needed, a daily summary before the view is created. onCreateView
 * then reads these fields once, checks the button that matches the stored value and attaches a
 * change listener. The setting id decides which field is read and written: tag fields go to the
 * daily summary through its DAO, user fields go through the user DAO, and some choices also go to
 * the shared display-settings preferences. Text colours follow the night-mode flag, and the
 * checked button is highlighted.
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

/**
 * onCreateView reads the fields below when it runs, so every setter must be called before the
 * row's view is built.
 */
public class RadioPreference extends Preference {
    Context context;

    String title;
    /**
     * A value of -1 means setOptions has not been called. For any value of zero or less, both the
     * button loop and the listener are skipped, which leaves only the title and an empty group.
     */
    int buttonCount = -1;
    String[] labels;
    /**
     * Holds a string resource id that is used only as a key to pick which stored field is bound.
     * The default -1 matches none of the branches, so no button is checked and nothing is written.
     */
    int settingId = -1;

    RadioGroup radioGroup;
    private static String TAG = "R";
    PreferenceScreen preferenceScreen;

    DailySummary tagData = null;
    /**
     * When non-null, this binds the default-mode, duration and HRV-view settings. When null, those
     * branches are skipped both at creation and on change.
     */
    UserProfile displaySettings = null;



    public RadioPreference(Context context) {
        super(context);
        this.context = context;
    }

    public void setSettingId(int settingId) {
        this.settingId = settingId;
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        this.preferenceScreen = preferenceScreen;
    }

    public void setTagData(DailySummary tagData) {
        this.tagData = tagData;
    }


    /**
     * labels must hold at least num_buttons entries, because onCreateView reads labels[i] for
     * every index below the count.
     */
    public void setOptions(String[] labels, int num_buttons, String title) {
        this.title = title;
        this.labels = labels;
        this.buttonCount = num_buttons;
    }

    /**
     * This is the index of the HRV-view button that is checked when the row is built, so 0 checks
     * the first button. The listener stores the index plus one, so saved values start at 1.
     */
    int selectedHrvView = 0;
    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int preferencesStyle = 0;
        // Only the stored value 2 selects the dark layout and the light text colour. A missing key
        // reads as 0 and gives the light layout.
        SharedPreferences sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        int displaySettingUseNightMode = sp.getInt("USE_NIGHT_MODE", 0);
        boolean useNightMode = false;
        if (displaySettingUseNightMode == 2) {
            useNightMode = true;
        }
        if (useNightMode) {
            preferencesStyle = R.layout.radiobutton_preference_dark;
        }
        else {
            preferencesStyle = R.layout.radiobutton_preference;
        }
        View rbLayout = inflater.inflate(preferencesStyle, null);


        TextView textTitle = (TextView) rbLayout.findViewById(R.id.textTitle);
        textTitle.setText(title);

        radioGroup = (RadioGroup) rbLayout.findViewById(R.id.radioGroup);
        // Clears any children that the inflated layout brought into the group, so the group holds
        // only the buttons built in the loop below.
        radioGroup.removeAllViews();

        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "num_buttons " + buttonCount);
        }

        if (buttonCount  > 0) {
            for (int i = 0; i < buttonCount; i++) {
                AppCompatRadioButton radioButton = new AppCompatRadioButton(radioGroup.getContext());

                radioGroup.addView(radioButton);
                radioButton.setText(labels[i]);
                radioButton.setTextSize(11);
                radioButton.setAllCaps(true);
                radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
                // Each button's id equals its index, from 0 to buttonCount-1. This lets the
                // listener turn the checked id straight into the option index it saves.
                radioButton.setId(i);
                if (useNightMode) {
                    radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
                }

                // Every button starts unchecked and is checked only when its index equals the
                // stored value. For example, with four buttons a stored training intensity of 2
                // checks the third button. A stored value outside 0..buttonCount-1 leaves every
                // button unchecked.
                radioButton.setChecked(false);
                if (tagData != null) {
                    if (settingId == R.string.tags_title_training_intensity) {
                        if (i == tagData.getTrainingIntensity()) {
                            radioButton.setChecked(true);
                        }
                    }
                    else if (settingId == R.string.tags_title_menstruation) {
                        if (i == tagData.getMenstrualCycle()) {
                            radioButton.setChecked(true);
                        }
                    }
                    else if (settingId == R.string.tags_title_traveling) {
                        if (i == tagData.getTraveling()) {
                            radioButton.setChecked(true);
                        }
                    }
                    else if (settingId == R.string.tags_title_alcohol) {
                        if (i == tagData.getAlcohol()) {
                            radioButton.setChecked(true);
                        }
                    }
                    else if (settingId == R.string.tags_title_sick) {
                        if (i == tagData.getSickness()) {
                            radioButton.setChecked(true);
                        }
                    }
                }
                if (displaySettings != null) {
                    if (settingId == R.string.settings_default_mode) {
                        if (i == displaySettings.getSensor()) {
                            radioButton.setChecked(true);
                        }
                    }
                    else if (settingId == R.string.settings_duration) {
                        // Indices 0 to 3 match stored durations 0 to 3, and index 4 stands for
                        // duration 5. A stored 4, or anything above 5, therefore checks no button.
                        int duration = displaySettings.getTimeConstant();
                        if (i == 0 && duration == 0) {
                            radioButton.setChecked(true);
                        }
                        if (i == 1 && duration == 1) {
                            radioButton.setChecked(true);
                        }
                        if (i == 2 && duration == 2) {
                            radioButton.setChecked(true);
                        }
                        if (i == 3 && duration == 3) {
                            radioButton.setChecked(true);
                        }
                        if (i == 4 && duration == 5) {
                            radioButton.setChecked(true);
                        }
                    }
                    else if (settingId == R.string.settings_hrv_view) {
                        if (i == selectedHrvView) {
                            radioButton.setChecked(true);
                        }
                    }

                }
                // This runs after all the checks above, so the light-blue highlight overrides the
                // dark or night colour set earlier.
                if (radioButton.isChecked()) {
                    radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
                }
            }
            // The listener is attached only after the initial setChecked calls, so building the
            // row never triggers a database or preference write.
            radioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Re-apply text colours so that only the checked button is highlighted
                            SharedPreferences sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                            // Night mode is read again on each change, so the colours follow the
                            // current setting rather than the one in force at creation.
                            int displaySettingUseNightMode = sp.getInt("USE_NIGHT_MODE", 0);
                            boolean useNightMode = false;
                            if (displaySettingUseNightMode == 2) {
                                useNightMode = true;
                            }

                            int count = radioGroup.getChildCount();
                            for(int i=0;i<count;i++) {
                                View o = radioGroup.getChildAt(i);
                                if (o instanceof RadioButton) {
                                    RadioButton radioButton = (RadioButton)o;
                                    radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
                                    if (useNightMode) {
                                        radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
                                    }
                                    if (radioButton.isChecked()) {
                                        radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
                                    }

                                }
                            }

                            // Because the ids equal the indices, the modulo leaves an id from
                            // 0..buttonCount-1 unchanged. For example, id 3 with five buttons
                            // gives 3.
                            int radioButtonID = radioGroup.getCheckedRadioButtonId() % buttonCount;

                            if (TrainingFormatter.debugLogging) {
                                Log.i(TAG, "Selected radio button " + radioButtonID);
                            }

                            // One editor is shared by the branches below. Each branch that writes
                            // to it commits its own changes.
                            SharedPreferences.Editor editor = sp.edit();

                            // Each tag branch opens a DAO, sets the field and the edited flag on
                            // the shared summary object, updates that row by id and closes the
                            // DAO. Because the in-memory object is changed, any other code holding
                            // the same instance sees the new value.
                            if (tagData != null) {
                                if (settingId == R.string.tags_title_training_intensity) {
                                    DailySummaryDao ssDao = new DailySummaryDao(context);
                                    ssDao.open();
                                    // Save the previous value before overwriting it
                                    editor.putInt("TAGS_TRAINING_INTENSITY_VALUE_OLD", tagData.getTrainingIntensity());
                                    tagData.setTrainingIntensity(radioButtonID);
                                    tagData.setEdited(1);

                                    if (settingId > 0)	{

                                        ssDao.update(tagData.getId(), tagData);
                                    }
                                    ssDao.close();

                                    // Save the change
                                    editor.putInt("TAGS_TRAINING_INTENSITY_VALUE", radioButtonID);
                                    editor.commit();

                                }
                                else	if (settingId == R.string.tags_title_menstruation) {
                                    DailySummaryDao ssDao = new DailySummaryDao(context);
                                    ssDao.open();

                                    // Menstruation, traveling, alcohol and sickness are written
                                    // only to the database. Training intensity, by contrast, is
                                    // also mirrored into preferences together with its previous
                                    // value.
                                    tagData.setMenstrualCycle(radioButtonID);
                                    tagData.setEdited(1);

                                    if (settingId > 0)	{
                                        ssDao.update(tagData.getId(), tagData);
                                    }
                                    ssDao.close();
                                }
                                else	if (settingId == R.string.tags_title_traveling) {
                                    DailySummaryDao ssDao = new DailySummaryDao(context);
                                    ssDao.open();

                                    tagData.setTraveling(radioButtonID);
                                    tagData.setEdited(1);

                                    if (settingId > 0)	{
                                        ssDao.update(tagData.getId(), tagData);
                                    }
                                    ssDao.close();
                                }
                                else	if (settingId == R.string.tags_title_alcohol) {
                                    DailySummaryDao ssDao = new DailySummaryDao(context);
                                    ssDao.open();

                                    tagData.setAlcohol(radioButtonID);
                                    tagData.setEdited(1);


                                    if (settingId > 0)	{

                                        ssDao.update(tagData.getId(), tagData);
                                    }
                                    ssDao.close();
                                }
                                else	if (settingId == R.string.tags_title_sick) {
                                    DailySummaryDao ssDao = new DailySummaryDao(context);
                                    ssDao.open();

                                    tagData.setSickness(radioButtonID);
                                    tagData.setEdited(1);



                                    if (settingId > 0)	{

                                        ssDao.update(tagData.getId(), tagData);
                                    }
                                    ssDao.close();
                                }
                            }
                            if (displaySettings != null) {
                                UserDao userDao = new UserDao(context);
                                userDao.open();
                                if (settingId == R.string.settings_default_mode) {
                                    displaySettings.setSensor(radioButtonID);
                                    userDao.updateUser(displaySettings);
                                    userDao.close();
                                }
                                else if (settingId == R.string.settings_duration) {
                                    // Map the selected option to the stored measurement duration
                                    int duration = 2;
                                    // With sensor 0, only index 1 gives duration 1, and every
                                    // other index gives 0. With any other sensor, indices 0 to 3
                                    // give 0 to 3 and index 4 gives 5. For example, index 2 passes
                                    // none of the tests and keeps the starting value of 2.
                                    int userType = displaySettings.getSensor();
                                    if (userType == 0) {
                                        if (radioButtonID == 1) {
                                            duration = 1;
                                        } else {
                                            duration = 0;
                                        }
                                    } else {
                                        if (radioButtonID != 2) {
                                            duration = 0;
                                        }
                                        if (radioButtonID == 1) {
                                            duration = 1;
                                        }
                                        if (radioButtonID == 3) {
                                            duration = 3;
                                        }
                                        if (radioButtonID == 4) {
                                            duration = 5;
                                        }
                                    }

                                    // This stores the raw button index, not the mapped duration,
                                    // so the two can differ. For example, index 4 is saved here as
                                    // 4 while the user row gets 5.
                                    editor.putInt("MEASUREMENT_DURATION_SETTINGS_NUMBER", radioButtonID);
                                    editor.commit();

                                    displaySettings.setTimeConstant(duration);
                                    userDao.updateUser(displaySettings);
                                    userDao.close();

                                    // After the user row is saved, a random number from 0 to 79 is
                                    // written under the changed key. The number carries no meaning
                                    // beyond having just been written, and two changes in a row
                                    // can draw the same number.
                                    Random r = new Random();
                                    int N = r.nextInt(80);

                                    // The preferences file is fetched again and a new editor is
                                    // started, because the previous editor has already been
                                    // committed.
                                    sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                                    editor = sp.edit();
                                    editor.putInt("MEASUREMENT_DURATION_SETTINGS_CHANGED", N);
                                    editor.commit();



                                }

                            }
                            if (settingId == R.string.settings_hrv_view) {
                                // The HRV view is stored one-based, so the first button saves 1.
                                // This is the reverse of selectedHrvView, which is zero-based.
                                editor.putInt("SETTINGS_HRV_VIEW", radioButtonID+1);
                                editor.commit();
                            }
                        }
                    }
            );
        }

        return rbLayout;
    }
}
