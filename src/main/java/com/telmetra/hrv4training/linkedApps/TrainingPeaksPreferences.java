/*
 * Builds in code a settings screen of twelve checkboxes, each tied to its own integer entry in the
 * "DISPLAY_SETTINGS_PREFERENCES" store, and styles it light or dark from the stored night-mode
 * value. All the work happens in onCreate. It reads the theme choice, then creates the screen and
 * one category. For each checkbox it sets the starting tick from the stored value, attaches a
 * listener that writes the new value back, and adds the box to the category. Every listener shares
 * one editor and commits on each change, so a toggle is stored at once rather than when the screen
 * closes.
 */
package com.telmetra.hrv4training.linkedApps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

public class TrainingPeaksPreferences extends PreferenceActivity {

	private static String logTag = "TP";

	/**
	 * Both fields stay null until onCreate assigns them. They hold the screen being shown and the
	 * single category that owns every checkbox.
	 */
	PreferenceCategory category = null;
	PreferenceScreen screen = null;


	/** Called when first creating the activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This starts as the light row layout and is swapped for the dark variant below when night
		// mode is on. Whichever is chosen is then given to all twelve checkboxes.
		int layout = R.layout.checkbox_preference;
		if (TrainingFormatter.debugLogging) Log.i(logTag,"onCreate");


		final SharedPreferences prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
		// All twelve listeners below use this one editor. Each listener puts a single key and
		// commits straight away, so no change is left pending in the editor between toggles.
		final SharedPreferences.Editor editor = prefs.edit();
		// A missing key reads as 0. Only the value 2 selects night mode, so 0, 1 or any other
		// number gives the light layouts.
		int mode = prefs.getInt("USE_NIGHT_MODE", 0);
		boolean night_mode = false;
		if (mode == 2) {
			night_mode = true;
		}

		screen = getPreferenceManager().createPreferenceScreen(this);
		screen.setLayoutResource(R.layout.preference_standard_layout);

		// The screen was just created, so removeAll leaves it empty and the category added below
		// is its only child.
		screen.removeAll();

		category = new PreferenceCategory(this);
		
		if (night_mode) {
			category.setLayoutResource(R.layout.preference_standard_layout_section_dark);
			layout = R.layout.checkbox_preference_dark;
		} else {
			category.setLayoutResource(R.layout.preference_standard_layout_section);
		}
		
		category.setTitle(getString(R.string.trainingpeaks_title));
		category.setSummary(R.string.trainingpeaks_link_button_summary);
		
		// The category joins the screen before any checkbox is added to it, so it is already part
		// of the screen's hierarchy when its children arrive.
		screen.addPreference(category);

		// Stored values: 2 = enabled, 1 = disabled
		CheckBoxPreference cb1 = new CheckBoxPreference(this);
		// The first checkbox sets the pattern that every later one repeats: read the stored int,
		// set the tick, attach a listener that writes the int, then add the box to the category.
		cb1.setTitle(R.string.trainingpeaks_heartrate );
		cb1.setLayoutResource(layout);
		// A key that was never written reads as 0 and shows unchecked, the same as 1. After the
		// first toggle the key holds 1 or 2, never 0 again. For example, on a fresh store the read
		// gives 0 and the box is unchecked; ticking it writes 2, and unticking it writes 1.
		if (prefs.getInt("TP_SETTINGS_HR", 0) == 2) {
			cb1.setChecked(true);
		}else {
			cb1.setChecked(false);
		}
		// The listener runs before the checkbox changes state, and returning true lets the tick
		// change go through. No preference key is set on the checkbox, so this listener is the
		// only shown code that writes the stored value.
		cb1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// newValue is compared through its string form. A Boolean true becomes "true" and
				// writes 2; anything else writes 1.
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_HR", 2);	
				} else {
					editor.putInt("TP_SETTINGS_HR", 1);
				}
				// commit writes to storage synchronously, on the UI thread, before the listener
				// returns true.
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb1);

		// This block and each one below repeat the first checkbox's steps with their own title and
		// key. Adding a setting needs the same key in the read and in both puts, or the shown tick
		// and the stored value drift apart.
		CheckBoxPreference cb2 = new CheckBoxPreference(this);
		cb2.setTitle(R.string.trainingpeaks_annotations );
		cb2.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_NOTE", 0) == 2) {
			cb2.setChecked(true);
		}else {
			cb2.setChecked(false);
		}
		cb2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_NOTE", 2);	
				} else {
					editor.putInt("TP_SETTINGS_NOTE", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb2);
		
		CheckBoxPreference cb3 = new CheckBoxPreference(this);
		cb3.setTitle(R.string.trainingpeaks_menstruation );
		cb3.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_MENSTRUATION", 0) == 2) {
			cb3.setChecked(true);
		}else {
			cb3.setChecked(false);
		}
		cb3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_MENSTRUATION", 2);	
				} else {
					editor.putInt("TP_SETTINGS_MENSTRUATION", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb3);
		
		CheckBoxPreference cb4 = new CheckBoxPreference(this);
		cb4.setTitle(R.string.trainingpeaks_mentalenergy );
		cb4.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_ENERGY", 0) == 2) {
			cb4.setChecked(true);
		}else {
			cb4.setChecked(false);
		}
		cb4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_ENERGY", 2);	
				} else {
					editor.putInt("TP_SETTINGS_ENERGY", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb4);
		
		CheckBoxPreference cb5 = new CheckBoxPreference(this);
		cb5.setTitle(R.string.trainingpeaks_motivation );
		cb5.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_MOTIVATION", 0) == 2) {
			cb5.setChecked(true);
		}else {
			cb5.setChecked(false);
		}
		cb5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_MOTIVATION", 2);	
				} else {
					editor.putInt("TP_SETTINGS_MOTIVATION", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb5);

		CheckBoxPreference cb6 = new CheckBoxPreference(this);
		cb6.setTitle(R.string.trainingpeaks_physicalcondition );
		cb6.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_PHYSICAL_CONDITION", 0) == 2) {
			cb6.setChecked(true);
		}else {
			cb6.setChecked(false);
		}
		cb6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_PHYSICAL_CONDITION", 2);	
				} else {
					editor.putInt("TP_SETTINGS_PHYSICAL_CONDITION", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb6);
		
		CheckBoxPreference cb7 = new CheckBoxPreference(this);
		cb7.setTitle(R.string.trainingpeaks_sickness );
		cb7.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_SICKNESS", 0) == 2) {
			cb7.setChecked(true);
		}else {
			cb7.setChecked(false);
		}
		cb7.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_SICKNESS", 2);	
				} else {
					editor.putInt("TP_SETTINGS_SICKNESS", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb7);
		
		CheckBoxPreference cb8 = new CheckBoxPreference(this);
		cb8.setTitle(R.string.trainingpeaks_sleepquality );
		cb8.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_SLEEP_QUALITY", 0) == 2) {
			cb8.setChecked(true);
		}else {
			cb8.setChecked(false);
		}
		cb8.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_SLEEP_QUALITY", 2);	
				} else {
					editor.putInt("TP_SETTINGS_SLEEP_QUALITY", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb8);
		
		CheckBoxPreference cb9 = new CheckBoxPreference(this);
		cb9.setTitle(R.string.trainingpeaks_sleeptime );
		cb9.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_SLEEP_TIME", 0) == 2) {
			cb9.setChecked(true);
		}else {
			cb9.setChecked(false);
		}
		cb9.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_SLEEP_TIME", 2);	
				} else {
					editor.putInt("TP_SETTINGS_SLEEP_TIME", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb9);
		
		CheckBoxPreference cb10 = new CheckBoxPreference(this);
		cb10.setTitle(R.string.trainingpeaks_soreness );
		cb10.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_SORENESS", 0) == 2) {
			cb10.setChecked(true);
		}else {
			cb10.setChecked(false);
		}
		cb10.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_SORENESS", 2);	
				} else {
					editor.putInt("TP_SETTINGS_SORENESS", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb10);
		
		CheckBoxPreference cb11 = new CheckBoxPreference(this);
		cb11.setTitle(R.string.trainingpeaks_fatigue );
		cb11.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_FATIGUE", 0) == 2) {
			cb11.setChecked(true);
		}else {
			cb11.setChecked(false);
		}
		cb11.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_FATIGUE", 2);	
				} else {
					editor.putInt("TP_SETTINGS_FATIGUE", 1);
				}
				editor.commit();
				return true;
			}
		});
		category.addPreference(cb11);
		
		CheckBoxPreference cb12 = new CheckBoxPreference(this);
		cb12.setTitle(R.string.trainingpeaks_injury );
		cb12.setLayoutResource(layout);
		if (prefs.getInt("TP_SETTINGS_INJURY", 0) == 2) {
			cb12.setChecked(true);
		}else {
			cb12.setChecked(false);
		}
		cb12.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.toString().equals("true")) {
					editor.putInt("TP_SETTINGS_INJURY", 2);	
				} else {
					editor.putInt("TP_SETTINGS_INJURY", 1);
				}
				editor.commit();
				return true;
			}
		});
		// This is the last checkbox. Rows appear in the order of these addPreference calls, so
		// moving a block moves its row on screen.
		category.addPreference(cb12);
		
	
		// The built screen replaces the activity's content only here. By this point every
		// checkbox's starting state and listener are already set.
		setPreferenceScreen(screen);
		
	


	}
	
}
