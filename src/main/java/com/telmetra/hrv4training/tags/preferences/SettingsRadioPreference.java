/*
 * Shows a titled group of radio buttons built from a caller-supplied option list, and saves the
 * user's choice into a user profile, a daily summary record or shared preferences. The title
 * resource id decides which stored value the buttons reflect and which one a new choice
 * overwrites. Callers set the options, the title resource id and the profile through the setters
 * before the framework calls onCreateView, which reads these fields once to build and pre-check
 * the buttons. The change listener then recolours the buttons and writes the chosen index through
 * DailySummaryDao, UserDao or the DISPLAY_SETTINGS_PREFERENCES file. Each button's view id equals
 * its position, and the listener relies on that to turn the checked id back into an index.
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

public class SettingsRadioPreference extends Preference {
    private static String logTag = "R";

    /**
     * Text to display
     */
    String title;
    /**
     * Button labels by position; onCreateView reads entries 0 to optionCount-1, so the array needs
     * at least optionCount elements or building the view throws ArrayIndexOutOfBoundsException.
     */
    String[] options;

    PreferenceScreen screen;
    RadioGroup radioGroup;

    /**
     * Stays -1 until setOptions; any value of zero or less makes onCreateView return the layout
     * with an empty group and no listener.
     */
    int optionCount = -1;

    /**
     * Compared with R.string ids in both the build loop and the listener to pick the field to read
     * and write; the default -1 matches none of them, so nothing is pre-checked or saved.
     */
    int titleResId = -1;

    /**
     * When non-null, the tag branches read the pre-checked index from this record and write the
     * user's choice back into it.
     */
    DailySummary tags = null;
    UserProfile settings = null;

    /**
     * Index pre-checked for the HRV view title; with the default 0 the first button starts
     * checked.
     */
    int selectedIndex = 0;

    /**
     * Kept for reading preferences, resolving colours and opening the DAOs from the listener.
     */
    Context context;

    public SettingsRadioPreference(Context context) {
        super(context);
        this.context = context;
    }

    public void setTitleResId(int titleResource) {
        this.titleResId = titleResource;
    }
    public void setScreen(PreferenceScreen screen) {
        this.screen = screen;
    }
    public void setSettings(UserProfile settings) {
        this.settings = settings;
    }
    /**
     * Must run before the view is created; optionCount is also the modulus the listener uses to
     * turn a checked id into an index.
     */
    public void setOptions(String[] options, int optionCount, String title) {
        this.options = options;
        this.optionCount = optionCount;
        this.title = title;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The framework's default view is replaced by the inflated layout below, so only that
        // layout is returned.
        View view = super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SharedPreferences preferences = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
                Context.MODE_PRIVATE);
        // A stored 2 selects the dark layout and colours; 1, the default 0 when the key is absent,
        // and any other value give the light ones.
        int mode = preferences.getInt("USE_NIGHT_MODE", 0);
        boolean nightmode = false;
        if (mode == 1) {
            nightmode = false;
        }
        else if (mode == 2) {
            nightmode = true;
        }

        int resource = R.layout.radiobutton_preference;
        if (nightmode) {
            resource = R.layout.radiobutton_preference_dark;
        }
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied to a parent here.
        view = inflater.inflate(resource, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.textTitle);
        tvTitle.setText(title);

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Clears any children the layout defines so the group holds only the generated buttons,
        // whose ids then run 0 to optionCount-1.
        radioGroup.removeAllViews();

        if (TrainingFormatter.debugLogging) Log.i(logTag, "num_buttons " + optionCount);

        if (optionCount <= 0) {
            return view;
        }

        for (int i = 0; i < optionCount; i ++) {

            // Created with the group's context so the inflated layout's theme applies to each
            // button.
            AppCompatRadioButton radioButton = new AppCompatRadioButton(radioGroup.getContext());

            // Added to the group before being checked, so the group tracks the checked button and
            // keeps at most one checked.
            radioGroup.addView(radioButton);

            radioButton.setText(options[i]);
            radioButton.setTextSize(11);
            radioButton.setAllCaps(true);

            // Base colour first, overridden for night mode, and overridden again for the checked
            // button after the value matching below.
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
            // The id equals the loop index; the listener reads it back as the chosen option.
            radioButton.setId(i);

            if (nightmode) {
                radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
            }

            radioButton.setChecked(false);

            // A stored value equal to this button's index checks it; a value outside 0 to
            // optionCount-1 leaves every button unchecked.
            if (tags != null) {
                if (titleResId == R.string.tags_title_training_intensity) {
                    if (i == tags.getTrainingIntensity()) {
                        radioButton.setChecked(true);
                    }
                }
                else if (titleResId == R.string.tags_title_menstruation) {
                    if (i == tags.getMenstrualCycle()) {
                        radioButton.setChecked(true);
                    }
                }
                else if (titleResId == R.string.tags_title_traveling) {
                    if (i == tags.getTraveling()) {
                        radioButton.setChecked(true);
                    }
                }
                else if (titleResId == R.string.tags_title_alcohol) {
                    if (i == tags.getAlcohol()) {
                        radioButton.setChecked(true);
                    }
                }
                else if (titleResId == R.string.tags_title_sick) {
                    if (i == tags.getSickness()) {
                        radioButton.setChecked(true);
                    }
                }
            }
            if (settings != null) {
                if (titleResId == R.string.settings_default_mode) {
                    if (i == settings.getSensor()) {
                        radioButton.setChecked(true);
                    }
                }
                else if (titleResId == R.string.settings_duration) {
                    // Stored time constants 0 to 3 check the button with the same index, and 5
                    // checks button 4; for example a profile with time constant 5 shows the fifth
                    // option selected, while a stored 4 checks nothing.
                    int num = settings.getTimeConstant();
                    if (i == 0) {
                        if (num == 0) radioButton.setChecked(true);
                    }
                    if (i == 1) {
                        if (num == 1) radioButton.setChecked(true);
                    }
                    if (i == 2) {
                        if (num == 2) radioButton.setChecked(true);
                    }
                    if (i == 3) {
                        if (num == 3) radioButton.setChecked(true);
                    }
                    if (i == 4) {
                        if (num == 5) radioButton.setChecked(true);
                    }
                }
                else if (titleResId == R.string.settings_hrv_view) {
                    if (i == selectedIndex) {
                        radioButton.setChecked(true);
                    }
                }
            }
            if (radioButton.isChecked()) {
                radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
            }
        }

        // Registered after the loop, so the pre-checking above does not fire it and nothing is
        // written back while the view is built.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) { // RadioGroup checkedChangeListener

                SharedPreferences preferences = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
                    Context.MODE_PRIVATE);
                // Night mode is read again here, so the colours follow the setting at the moment
                // of the change.
                int mode = preferences.getInt("USE_NIGHT_MODE", 0);
                boolean nightmode = false;
                if (mode == 1) {
                    nightmode = false;
                }
                else if (mode == 2) {
                    nightmode = true;
                }

                // Set color
                int count = radioGroup.getChildCount();
                // Every button is reset to its base colour and only the checked one is turned
                // light blue, undoing the highlight on the previous choice.
                for (int i = 0; i < count; i++) {

                    View view = radioGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        RadioButton rdbtn = (RadioButton) view;

                        rdbtn.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));

                        if (nightmode) {
                            rdbtn.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
                        }

                        if (rdbtn.isChecked()) {
                            rdbtn.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
                        }
                    }
                }

                // Find the Radio Button that is checked
                checkedId = radioGroup.getCheckedRadioButtonId();

                // With ids equal to indices the modulo leaves them unchanged; for example id 3
                // with five options gives 3.
                int selectedRadioButton = checkedId % optionCount;
                if (TrainingFormatter.debugLogging) Log.i(logTag, "Selected radio button " + selectedRadioButton);

                // The same index is written into whichever field the title selects, regardless of
                // the field's meaning.
                int newIntensity = selectedRadioButton;

                // Only the training intensity branch below puts values into this editor and
                // commits it.
                SharedPreferences.Editor prefEditor = preferences.edit();

                if (tags != null) {
                    if (titleResId == R.string.tags_title_training_intensity) {
                        DailySummaryDao dataSource;

                        dataSource = new DailySummaryDao(context);
                        dataSource.open();

                        // The old intensity is saved before the record is overwritten, then the
                        // new one is added, and both are committed together.
                        prefEditor.putInt("TAGS_TRAINING_INTENSITY_VALUE_OLD", tags.getTrainingIntensity());

                        tags.setTrainingIntensity(newIntensity);
                        // Marks the record as edited before it is written back by id.
                        tags.setEdited(1);
                        if (titleResId > 0) {
                            dataSource.update (tags.getId(), tags);
                        }
                        dataSource.close();

                        prefEditor.putInt("TAGS_TRAINING_INTENSITY_VALUE", newIntensity);
                        prefEditor.commit();
                    }
                    else if (titleResId == R.string.tags_title_menstruation) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();

                        tags.setMenstrualCycle(newIntensity);
                        tags.setEdited(1);
                        if (titleResId > 0) {
                            dataSource.update (tags.getId(), tags);
                        }
                        dataSource.close();
                    }
                    else if (titleResId == R.string.tags_title_traveling) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();

                        tags.setTraveling(newIntensity);
                        tags.setEdited(1);
                        if (titleResId > 0) {
                            dataSource.update (tags.getId(), tags);
                        }
                        dataSource.close();
                    }
                    else if (titleResId == R.string.tags_title_alcohol) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();

                        tags.setAlcohol(newIntensity);
                        tags.setEdited(1);
                        if (titleResId > 0) {
                            dataSource.update (tags.getId(), tags);
                        }
                        dataSource.close();
                    }
                    else if (titleResId == R.string.tags_title_sick) {
                        DailySummaryDao dataSource = new DailySummaryDao(context);
                        dataSource.open();

                        tags.setSickness(newIntensity);
                        tags.setEdited(1);
                        if (titleResId > 0) {
                            dataSource.update (tags.getId(), tags);
                        }
                        dataSource.close();
                    }

                }
                if (settings != null) {
                    // One UserDao is opened for every settings title and shared by the branches
                    // below.
                    UserDao dataSource = new UserDao(context);
                    dataSource.open();

                    if (titleResId == R.string.settings_default_mode) {
                        settings.setSensor(newIntensity);

                        dataSource.updateUser(settings);
                        dataSource.close();
                    }
                    else if (titleResId == R.string.settings_duration) {

                        // Map the selected option to the stored duration value
                        int durationType = 0;
                        if (settings.getSensor() == 0) {
                            if (newIntensity == 1) {
                                durationType = 1;
                            }
                            if (newIntensity == 2) {
                                durationType = 2;
                            }
                            if (newIntensity == 3) {
                                durationType = 3;
                            }
                            if (newIntensity == 4) {
                                durationType = 5;
                            }
                        }
                        else {
                            if (newIntensity == 1) {
                                durationType = 1;
                            }
                            if (newIntensity == 2) {
                                durationType = 2;
                            }
                            if (newIntensity == 3) {
                                durationType = 3;
                            }
                            if (newIntensity == 4) {
                                durationType = 5;
                            }
                        }

                        SharedPreferences.Editor editor = preferences.edit();
                        // The preference keeps the raw option index, while the profile receives
                        // the mapped time constant.
                        editor.putInt("MEASUREMENT_DURATION_SETTINGS_NUMBER", newIntensity);
                        editor.commit();

                        settings.setTimeConstant(durationType);
                        dataSource.updateUser(settings);
                        dataSource.close();

                        // A random number from 0 to 79 is stored under the changed key; it carries
                        // no duration, and there is a 1 in 80 chance that it equals the number
                        // already stored.
                        int random = new Random().nextInt(80);
                        editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE).edit();
                        editor.putInt("MEASUREMENT_DURATION_SETTINGS_CHANGED", random);
                        editor.commit();
                    }
                }
                if (titleResId == R.string.settings_hrv_view) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Stored as index plus one, so the first option is saved as 1 and the third as
                    // 3.
                    editor.putInt("SETTINGS_HRV_VIEW", newIntensity + 1);
                    editor.commit();
                }
            }
        });

        return view;
    }

}
