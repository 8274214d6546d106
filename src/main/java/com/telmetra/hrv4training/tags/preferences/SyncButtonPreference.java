/*
 * Builds a settings row with a summary text and one button, and acts on each tap according to the
 * string resource id given to setButtonId. The row is themed light or dark from USE_NIGHT_MODE.
 * Texts and id must be set before the row is shown, while the click handler reads the fields at
 * tap time. A tap writes a signal value to the DISPLAY_SETTINGS_PREFERENCES file, opens another
 * screen or an external page, or uploads daily summaries on a background thread when profile is
 * non-null.
 */
package com.telmetra.hrv4training.tags.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.coach.CoachSettingsActivity;
import com.telmetra.hrv4training.firstuse.UserBackgroundData;
import com.telmetra.hrv4training.linkedApps.TrainingPeaksPreferences;
import com.telmetra.hrv4training.tags.TagsConfigure;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.Random;

public class SyncButtonPreference extends Preference {

	private static String TAG = "B";

	String summaryText, buttonText;
	/**
	 * String resource id that picks the action on tap; -1 matches none of the branches, so a tap
	 * only logs.
	 */
	int buttonId =-1;

	/**
	 * While false, the save and configure-tags buttons only store a signal and return before
	 * opening anything.
	 */
	boolean tagsSaved =false;
	int dialogStyle;


	/**
	 * Package-visible; the sync branch returns without uploading while it is null.
	 */
	com.telmetra.hrv4training.data.UserProfile profile;
	com.telmetra.hrv4training.data.DailySummary tagsRecord =null;
	Context context;

	public SyncButtonPreference(Context context) {
		super(context);
		this.context =context;
	}

	public void setButtonId(int buttonId) {
		this.buttonId = buttonId;
	}

	public void setTexts(final String summaryText, final String buttonText) {
		this.summaryText = summaryText;
		this.buttonText = buttonText;
	}
	/**
	 * The row is inflated fresh on each call, with the night-mode flag read again, and the click
	 * handler reads buttonId, tagsSaved and profile when tapped.
	 */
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


		// Inflated with a null parent, so the layout root's own layout params are not applied
		// against a parent.
		View view = layoutInflater.inflate(userHasDarkModeOn ? R.layout.button_preference_dark : R.layout.button_preference, null);
		dialogStyle = userHasDarkModeOn ? R.style.CustomAlertDialogNight: R.style.CustomAlertDialogLight;

		TextView summary = (TextView) view.findViewById(R.id.summary);
		summary.setText(summaryText);

		Button button = (Button) view.findViewById(R.id.button);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(TrainingFormatter.debugLogging) Log.i(TAG, "Clicked button " + buttonId);

				SharedPreferences settings;
				if(buttonId==R.string.tags_section_button_save||buttonId==R.string.tags_configure_tags){
					if(!tagsSaved){

						// Stores the tapped id together with a number from 0 to 79. The random
						// number makes a repeated tap of the same button store a new value most of
						// the time, so the write can be noticed as a change.
						int randomNumber =new Random().nextInt(80);
						settings = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("PREFERENCES_BUTTON_CLICKED_RESOURCE_ID", buttonId);
						editor.putInt("PREFERENCES_RANDOM_NUMBER_GENERATOR", randomNumber);
						editor.commit();
						return;
					}else{
						if(buttonId==R.string.tags_configure_tags){
							Intent i = new Intent(context, TagsConfigure.class);
							context.startActivity(i);
						}
					}
				}else if(buttonId==R.string.settings_scan_bluetooth){
					if(TrainingFormatter.debugLogging) Log.i(TAG, "TAPPED SCAN BLUETOOTH, DO SOMETHING");

					// The write under BLUETOOTH_SETTINGS_CHANGED is the signal; the number itself
					// is not used anywhere else in this code.
					int randomNumber =new Random().nextInt(80);
					settings = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("BLUETOOTH_SETTINGS_CHANGED", randomNumber);
					editor.commit();

				}else if(buttonId==R.string.settings_scan_ant){
					if(TrainingFormatter.debugLogging) Log.i(TAG, "TAPPED SCAN ANT, DO SOMETHING");

					int randomNumber =new Random().nextInt(80);
					settings = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("ANT_SETTINGS_CHANGED", randomNumber);
					editor.commit();

				}else if(buttonId==R.string.settings_get_a_sensor){
					if(TrainingFormatter.debugLogging) Log.i(TAG, "TAPPED get a sensor");
					// Opens an external web page in whatever app handles ACTION_VIEW for this URI.
					Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B007S088F4/ref=as_li_qf_sp_asin_il_tl?ie=UTF8&camp=1789&creative=9325&creativeASIN=B007S088F4&linkCode=as2&tag=AFFILIATE_TAG_PLACEHOLDER"));
					context.startActivity(ie);

				}else if(buttonId==R.string.settings_edit_personal_data) {
					Intent i = new Intent(context, UserBackgroundData.class);
					// Set on the class before startActivity, so the value is in place when the new
					// activity is created; being static, it stays true afterwards.
					UserBackgroundData.offlineMode =true;
					context.startActivity(i);
				}else if(buttonId==R.string.settings_sync_data) {

					// Runs the full upload on a new thread to keep network work off the UI thread,
					// with overwrite on and blobs deleted everywhere.
					if(profile!=null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								boolean shouldOverwriteData =true;
								boolean deleteBLOBEverywhere =true;
								BackendlessSync.uploadSummaries(context, profile, false, shouldOverwriteData, deleteBLOBEverywhere);
							}
						}).start();
					}else{
						return;
					}
				}else if(buttonId==R.string.settings_coach) {
					Intent i = new Intent(context, CoachSettingsActivity.class);
					context.startActivity(i);
				}else if(buttonId==R.string.trainingpeaks_link_button) {
					Intent i = new Intent(context, TrainingPeaksPreferences.class);
					context.startActivity(i);
				}
				return;


			}
		});

		return view;

	}

}
