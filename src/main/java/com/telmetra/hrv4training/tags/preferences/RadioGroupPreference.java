/*
 * Builds a settings row with a title and a radio group created at runtime from the options given
 * to setOptions. It checks the button matching the stored value and saves the user's new choice.
 * The id from setButtonId decides what is read and written: a tag field of the DailySummary from
 * setTagsRecord, a field of the user profile, or a plain preference. Each radio button's view id
 * is its index, so a checked id maps straight back to the option index that gets stored.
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
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.Random;

public class RadioGroupPreference extends Preference {

	private static String TAG = "R";

	String title;
	RadioGroup radioGroup;
	/**
	 * Number of options to build, at most options.length; at 0 or below the group is left empty.
	 */
	int buttonCount =-1;

	int buttonId =-1;

	String[] options;
	/**
	 * Index checked for the HRV view setting; it is 0 unless changed.
	 */
	int selectedIndex =0;

	com.telmetra.hrv4training.data.DailySummary tagsRecord =null;
	/**
	 * Drives the settings branches; while it is null those branches are skipped, both when
	 * building the row and when a choice is made.
	 */
	com.telmetra.hrv4training.data.UserProfile profile =null;
	Context context;
	PreferenceScreen screen;

	public RadioGroupPreference(Context context) {
		super(context);
		this.context =context;
	}
	public void setButtonId(int buttonId) {
		this.buttonId = buttonId;
	}

	public void setScreen(PreferenceScreen screen) {
		this.screen = screen;
	}
	public void setTagsRecord(com.telmetra.hrv4training.data.DailySummary tagsRecord) {
		this.tagsRecord = tagsRecord;
	}
	/**
	 * Read when the view is created, so options, count and title must be set before the row is
	 * shown.
	 */
	public void setOptions(final String[] options,final int size, final String title) {
		this.options = options;
		this.buttonCount =size;
		this.title =title;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		LayoutInflater layoutInflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int dark =context.getSharedPreferences(
				"DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE)
				.getInt("USE_NIGHT_MODE", 0);
		// 2 = night mode
		boolean userHasDarkModeOn =(dark==2);

		View view = layoutInflater.inflate(userHasDarkModeOn ? R.layout.radiobutton_preference_dark : R.layout.radiobutton_preference, null);

		TextView titleText =(TextView) view.findViewById(R.id.textTitle) ;
		titleText.setText(title);

		radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);

		// Removes any children the layout defines, so the group holds only the generated buttons.
		radioGroup.removeAllViews();

		if(TrainingFormatter.debugLogging) Log.i(TAG, "num_buttons "+buttonCount);
		if(buttonCount<=0) return view;
		for(int i=0; i<buttonCount; i++) {
			AppCompatRadioButton rb = new AppCompatRadioButton(radioGroup.getContext());

			radioGroup.addView(rb);
			rb.setText(options[i]);
			rb.setTextSize(11);
			rb.setAllCaps(true);
			rb.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
			// The view id is the option index, from 0 to buttonCount-1; the change listener relies
			// on this to turn the checked id back into a value.
			rb.setId(i);
			if(userHasDarkModeOn) {
				rb.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
			}

			rb.setChecked(false);

			// Checks the button whose index equals the stored tag value; a stored value outside
			// 0..buttonCount-1 leaves no button checked.
			if(tagsRecord!=null){
				if(buttonId==R.string.tags_title_training_intensity){
					if(i == tagsRecord.getTrainingIntensity()) rb.setChecked(true);
				}else if(buttonId==R.string.tags_title_menstruation){
					if(i == tagsRecord.getMenstrualCycle()) rb.setChecked(true);
				}else if(buttonId==R.string.tags_title_traveling){
					if(i == tagsRecord.getTraveling()) rb.setChecked(true);
				}else if(buttonId==R.string.tags_title_alcohol){
					if(i == tagsRecord.getAlcohol()) rb.setChecked(true);
				}else if(buttonId==R.string.tags_title_sick){
					if(i == tagsRecord.getSickness()) rb.setChecked(true);
				}
			}
			if(profile!=null){
				if(buttonId==R.string.settings_default_mode){
					if(i==profile.getSensor()) rb.setChecked(true);
				}else if(buttonId==R.string.settings_duration){
					int durationSetting =profile.getTimeConstant();
					if(i==0&&durationSetting==0) rb.setChecked(true);
					if(i==1&&durationSetting==1) rb.setChecked(true);
					if(i==2&&durationSetting==2) rb.setChecked(true);
					if(i==3&&durationSetting==3) rb.setChecked(true);
					if(i==4&&durationSetting==5) rb.setChecked(true);
				}else if(buttonId==R.string.settings_hrv_view){
					if(i==selectedIndex) rb.setChecked(true);

				}
			}
			// Runs after all the setChecked calls for this button, so the highlight follows its
			// final state.
			if(rb.isChecked()){
				rb.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
			}
		}

		// Fires on every change of the checked button. It first repaints all the buttons, then
		// saves the new index.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				SharedPreferences settings = context.getSharedPreferences(
						"DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);

				int dark = settings.getInt("USE_NIGHT_MODE", 0);
				boolean userHasDarkModeOn =(dark==2);

				// id holds the child count here. Each radio child is reset to the theme's base
				// color and the checked one is highlighted, the same as during creation.
				int id = radioGroup.getChildCount();
				for (int i = 0; i < id; i++) {
					View rb = radioGroup.getChildAt(i);
					if (rb instanceof RadioButton) {
						RadioButton radioButton = (RadioButton)rb;
						radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
						if(userHasDarkModeOn) {
							radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_bkg_light));
						}
						if(radioButton.isChecked()){
							radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_light_blue));
						}
					}
				}
				// The checked id is the option index set by setId, and the modulo keeps it below
				// buttonCount. With no button checked the id is -1, and it stays -1 because Java's
				// % keeps the sign.
				int id2 = radioGroup.getCheckedRadioButtonId()%buttonCount;
				if(TrainingFormatter.debugLogging) Log.i(TAG, "Selected radio button " +id2);

				SharedPreferences.Editor editor =settings.edit();
				if(tagsRecord!=null){
					if(buttonId==R.string.tags_title_training_intensity){
						com.telmetra.hrv4training.data.DailySummaryDao dao =new com.telmetra.hrv4training.data.DailySummaryDao(context);
						dao.open();
						// Saved before the setter, so the old key keeps the previous intensity and
						// the new key gets the chosen one; changing from 2 to 3 stores 2 and then
						// 3.
						editor.putInt("TAGS_TRAINING_INTENSITY_VALUE_OLD", tagsRecord.getTrainingIntensity());
						tagsRecord.setTrainingIntensity(id2);
						tagsRecord.setEdited(1);
						// Writes the whole record back with edited set to 1.
						if(buttonId>0) dao.update(tagsRecord.getId(), tagsRecord);
						dao.close();
						editor.putInt("TAGS_TRAINING_INTENSITY_VALUE", id2);
						editor.commit();
					}else if(buttonId==R.string.tags_title_menstruation) {
						com.telmetra.hrv4training.data.DailySummaryDao dao = new com.telmetra.hrv4training.data.DailySummaryDao(context);
						dao.open();
						tagsRecord.setMenstrualCycle(id2);
						tagsRecord.setEdited(1);
						if (buttonId > 0) dao.update(tagsRecord.getId(), tagsRecord);
						dao.close();

					}else if(buttonId==R.string.tags_title_traveling) {
						com.telmetra.hrv4training.data.DailySummaryDao dao = new com.telmetra.hrv4training.data.DailySummaryDao(context);
						dao.open();
						tagsRecord.setTraveling(id2);
						tagsRecord.setEdited(1);
						if (buttonId > 0) dao.update(tagsRecord.getId(), tagsRecord);
						dao.close();

					}else if(buttonId==R.string.tags_title_alcohol) {
						com.telmetra.hrv4training.data.DailySummaryDao dao = new com.telmetra.hrv4training.data.DailySummaryDao(context);
						dao.open();
						tagsRecord.setAlcohol(id2);
						tagsRecord.setEdited(1);
						if (buttonId > 0) dao.update(tagsRecord.getId(), tagsRecord);
						dao.close();

					}else if(buttonId==R.string.tags_title_sick) {
						com.telmetra.hrv4training.data.DailySummaryDao dao = new com.telmetra.hrv4training.data.DailySummaryDao(context);
						dao.open();
						tagsRecord.setSickness(id2);
						tagsRecord.setEdited(1);
						if (buttonId > 0) dao.update(tagsRecord.getId(), tagsRecord);
						dao.close();
					}
				}

				if(profile!=null){

					com.telmetra.hrv4training.data.UserDao dao =new com.telmetra.hrv4training.data.UserDao(context);
					dao.open();
					if(buttonId==R.string.settings_default_mode){
						profile.setSensor(id2);
						dao.updateUser(profile);
						dao.close();

					}else if(buttonId==R.string.settings_duration){
						// Turns the chosen index into a time constant. With sensor 0, only index 1
						// gives 1 and any other index gives 0. With other sensors, indices 1 to 3
						// give themselves and index 4 gives 5. The raw index goes to
						// MEASUREMENT_DURATION_SETTINGS_NUMBER.
						int num = id2;
						int durationInt =0;
						if(profile.getSensor()==0) {
							if(num==1) durationInt=1;

						}else{
							if(num==1) durationInt=1;
							if(num==2) durationInt=2;
							if(num==3) durationInt=3;
							if(num==4) durationInt=5;
						}
						editor.putInt("MEASUREMENT_DURATION_SETTINGS_NUMBER", num);
						editor.commit();
						profile.setTimeConstant(durationInt);
						dao.updateUser(profile);
						dao.close();
						// A value from 0 to 79 under MEASUREMENT_DURATION_SETTINGS_CHANGED marks
						// the change; it is written with a fresh editor after the earlier commit.
						int randomNumber =new Random().nextInt(80);
						settings = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
						editor = settings.edit();
						editor.putInt("MEASUREMENT_DURATION_SETTINGS_CHANGED", randomNumber);
						editor.commit();
					}
				}
				// Stored one above the index, so the first option saves 1; this sits outside the
				// profile check, so it runs even with no profile.
				if(buttonId==R.string.settings_hrv_view)  {
					editor.putInt("SETTINGS_HRV_VIEW", id2+1);
					editor.commit();
				}
			}
		});
		return view;
	}
}
