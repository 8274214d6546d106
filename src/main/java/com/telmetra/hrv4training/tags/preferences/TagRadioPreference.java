/*
 * Shows a titled column of radio buttons, one per label, and ties the checked button to a stored
 * value. At build time, the category (a string resource id) chooses whether a DailySummary tag, a
 * UserProfile setting or the HRV view choice pre-checks a button. On each change, the listener
 * recolours the buttons and saves the chosen index through DailySummaryDao or UserDao and the
 * "DISPLAY_SETTINGS_PREFERENCES" file. The setters must run before onCreateView, which reads
 * labels, buttonCount, title, category and tagsData when the row is drawn.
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

public class TagRadioPreference extends Preference {
	private static String LOG_TAG = "R";

	/**
	 * Captions for the buttons; the array needs at least buttonCount entries, because each one is
	 * read by position.
	 */
	String[] labels;
	String title;
	/**
	 * How many buttons to create; -1 or 0 creates none and leaves the group without a listener.
	 * The listener also uses it as the modulus for the checked id.
	 */
	int buttonCount = -1;
	Context context;
	/**
	 * String resource id compared against the R.string constants below; -1 matches none, so
	 * nothing is pre-checked and no tag or setting is written.
	 */
	int category = -1;
	RadioGroup radioGroup;
	PreferenceScreen screen;
	/**
	 * Tag record for the day; null skips tag pre-selection and tag saving.
	 */
	DailySummary tagsData = null;
	/**
	 * Settings record; null skips all settings branches, and only the HRV view write can still
	 * happen.
	 */
	UserProfile settingsData = null;
	/**
	 * Index pre-checked for the HRV view category.
	 */
	int defaultIndex = 0;

	public TagRadioPreference(Context context) {
		super(context);
		this.context = context;
	}


	public void setCategory(int category) {
		this.category = category;
	}

	public void setScreen(PreferenceScreen screen) {
		this.screen = screen;
	}

	public void setTagsData(DailySummary tagsData) {
		this.tagsData = tagsData;
	}

	/**
	 * Sets the captions, the number of buttons and the title that the next view build uses.
	 */
	public void setOptions(String[] labels, int buttonCount, String title) {
		this.labels = labels;
		this.buttonCount = buttonCount;
		this.title = title;
	}

	/**
	 * Inflates a fresh row on each call, fills the group with buttonCount buttons whose ids are 0,
	 * 1, 2 and so on, pre-checks the one matching stored data, and registers the listener that
	 * saves changes.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		//check night mode
		SharedPreferences sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
				Context.MODE_PRIVATE);
		boolean isNightModeOn = false;
		int choice = sp.getInt("USE_NIGHT_MODE", 0);
		// Night mode means exactly 2; an unset key reads as 0 and stays light.
		if (choice == 2) {
			isNightModeOn = true;
		}

		int layout_id = R.layout.radiobutton_preference;
		if (isNightModeOn) {
			layout_id = R.layout.radiobutton_preference_dark;
		}
		View preferenceView = inflater.inflate(layout_id, null);
		TextView titleView = (TextView) preferenceView.findViewById(R.id.textTitle);
		titleView.setText(title);

		radioGroup = (RadioGroup) preferenceView.findViewById(R.id.radioGroup);
		// Empties the group so the only children are the buttons added here, which keeps the child
		// position equal to the id.
		radioGroup.removeAllViews();

		if (TrainingFormatter.debugLogging)
			Log.i(LOG_TAG, "num_buttons " + buttonCount);

		if (buttonCount > 0) {
			for (int i = 0; i < buttonCount; i++) {
				AppCompatRadioButton button = new AppCompatRadioButton(radioGroup.getContext());
				radioGroup.addView(button);
				button.setText(labels[i]);
				button.setTextSize(11);
				button.setAllCaps(true);
				button.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
				// Because the id is the position, the checked id read later is directly the
				// selected index.
				button.setId(i);
				if (isNightModeOn) {
					button.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
				}
				// Unchecked by default; the branch for the category checks it only when the stored
				// value equals i. For example, a stored alcohol value of 1 checks the second
				// button.
				button.setChecked(false);
				if (tagsData != null) {
					if (category == R.string.tags_title_training_intensity) {
						if (i == tagsData.getTrainingIntensity())
							button.setChecked(true);
					} else if (category == R.string.tags_title_menstruation) {
						if (i == tagsData.getMenstrualCycle())
							button.setChecked(true);
					} else if (category == R.string.tags_title_traveling) {
						if (i == tagsData.getTraveling())
							button.setChecked(true);
					} else if (category == R.string.tags_title_alcohol) {
						if (i == tagsData.getAlcohol())
							button.setChecked(true);
					} else if (category == R.string.tags_title_sick) {
						if (i == tagsData.getSickness())
							button.setChecked(true);
					}

				}
				// fill Settings data if it is not null
				if (settingsData != null) {
					if (category == R.string.settings_default_mode) {
						if (i == settingsData.getSensor())
							button.setChecked(true);

					} else if (category == R.string.settings_duration) {
						// The time constant maps to buttons as 0 to 0, 1 to 1, 2 to 2, 3 to 3 and
						// 5 to 4; any other value leaves every button unchecked.
						int duration = settingsData.getTimeConstant();
						if (i == 0 && duration == 0)
							button.setChecked(true);
						if (i == 1 && duration == 1)
							button.setChecked(true);
						if (i == 2 && duration == 2)
							button.setChecked(true);
						if (i == 3 && duration == 3)
							button.setChecked(true);
						if (i == 4 && duration == 5)
							button.setChecked(true);
					} else if (category == R.string.settings_hrv_view) {
						if (i == defaultIndex)
							button.setChecked(true);
					}
				}
				// Checked last, so the highlight colour overrides the dark-blue or night colour
				// chosen earlier.
				if (button.isChecked()) {
					button.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
				}
			}

			// update tags and settings data with changes in radio buttons
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Night mode is read again here, so the colours follow the setting at the time
					// of the click.
					SharedPreferences sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
							Context.MODE_PRIVATE);
					boolean isNightModeOn = false;
					int choice = sp.getInt("USE_NIGHT_MODE", 0);
					if (choice == 2) {
						isNightModeOn = true;
					}
					// change text color of checked button
					final int childCount = radioGroup.getChildCount();
					// Every button gets the base colour first and only the checked one is then
					// highlighted, which removes the highlight from the previous choice.
					for (int j = 0; j < childCount; j++) {
						View view = radioGroup.getChildAt(j);
						if (view instanceof RadioButton) {
							RadioButton radioButton = (RadioButton) view;
							radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
							if (isNightModeOn)
								radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
							if (radioButton.isChecked()) {
								radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
							}
						}
					}

					int index = radioGroup.getCheckedRadioButtonId();
					// For ids 0 to buttonCount-1 the modulo changes nothing (id 2 of 4 stays 2); a
					// group with no checked button gives -1, and -1 % n is still -1 in Java.
					index = index % buttonCount;
					if (TrainingFormatter.debugLogging)
						Log.i(LOG_TAG, "Selected radio button " + index);
					int duration = 0;
					SharedPreferences.Editor editor = sp.edit();
					if (tagsData != null) {
						if (category == R.string.tags_title_training_intensity) {
							DailySummaryDao dao = new DailySummaryDao(context);
							dao.open();
							// The current intensity is stored under the old key before
							// setTrainingIntensity replaces it; both keys are committed together
							// below.
							editor.putInt("TAGS_TRAINING_INTENSITY_VALUE_OLD",
									tagsData.getTrainingIntensity());
							tagsData.setTrainingIntensity(index);
							tagsData.setEdited(1);
							if (category > 0)
								dao.update(tagsData.getId(), tagsData);
							dao.close();
							editor.putInt("TAGS_TRAINING_INTENSITY_VALUE", index);
							editor.commit();
						} else if (category == R.string.tags_title_menstruation) {
							// Same sequence for the remaining tags: open the DAO, set the value,
							// mark the record edited, update by id, close; these do not touch
							// SharedPreferences.
							DailySummaryDao dao = new DailySummaryDao(context);
							dao.open();
							tagsData.setMenstrualCycle(index);
							tagsData.setEdited(1);
							if (category > 0)
								dao.update(tagsData.getId(), tagsData);
							dao.close();
						} else if (category == R.string.tags_title_traveling) {
							DailySummaryDao dao = new DailySummaryDao(context);
							dao.open();
							tagsData.setTraveling(index);
							tagsData.setEdited(1);
							if (category > 0)
								dao.update(tagsData.getId(), tagsData);
							dao.close();
						} else if (category == R.string.tags_title_alcohol) {
							DailySummaryDao dao = new DailySummaryDao(context);
							dao.open();
							tagsData.setAlcohol(index);
							tagsData.setEdited(1);
							if (category > 0)
								dao.update(tagsData.getId(), tagsData);
							dao.close();
						} else if (category == R.string.tags_title_sick) {
							DailySummaryDao dao = new DailySummaryDao(context);
							dao.open();
							tagsData.setSickness(index);
							tagsData.setEdited(1);
							if (category > 0)
								dao.update(tagsData.getId(), tagsData);
							dao.close();
						}
					}

					// User settings
					if (settingsData != null) {
						UserDao dao = new UserDao(context);
						dao.open();
						if (category == R.string.settings_default_mode) {
							// The chosen index is saved as the sensor, the value the build loop
							// matches when pre-checking.
							settingsData.setSensor(index);
							dao.updateUser(settingsData);
							dao.close();
						} else if (category == R.string.settings_duration) {
							// Maps the index to a time constant. For sensor 0, index 1 gives 1 and
							// everything else gives 0; for other sensors, 0 to 3 stay the same and
							// 4 becomes 5.
							if (settingsData.getSensor() == 0) {
								duration = 0;
								if (index == 1)
									duration = 1;
							} else {
								duration = 0;
								if (index == 1)
									duration = 1;
								if (index == 2)
									duration = 2;
								if (index == 3)
									duration = 3;
								if (index == 4)
									duration = 5;
							}
							// Stores the button position, not the converted duration.
							editor.putInt("MEASUREMENT_DURATION_SETTINGS_NUMBER",
									index);
							editor.commit();

							settingsData.setTimeConstant(duration);
							dao.updateUser(settingsData);
							dao.close();

							// notify that the settings changed
							Random rand = new Random();
							// A random value from 0 to 79 is written under the changed key.
							int number = rand.nextInt(80);
							sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor2 = sp.edit();
							editor2.putInt("MEASUREMENT_DURATION_SETTINGS_CHANGED", number);
							editor2.commit();
						}
					}

					// Runs whatever the tag and settings records are; storing index + 1 means the
					// first button saves 1 and the third saves 3.
					if (category == R.string.settings_hrv_view) {
						editor.putInt("SETTINGS_HRV_VIEW", index + 1);
						editor.commit();
					}
				}
			});
		}
		return preferenceView;
	}
}
