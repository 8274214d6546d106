/*
 * Renders a settings row with a summary and one button, and routes each tap by comparing buttonId
 * with string resource ids. Callers set the id, the texts and, for the sync buttons, a UserProfile
 * through setSyncTarget before the row is used. Taps commit marker ints to
 * DISPLAY_SETTINGS_PREFERENCES, start an upload or a download for syncTarget on a new thread, or
 * launch an activity from the stored context. Other ids do nothing. The same preferences file also
 * supplies the night-mode value that chooses the layout.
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
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.firstuse.UserBackgroundData;
import com.telmetra.hrv4training.linkedApps.TrainingPeaksPreferences;
import com.telmetra.hrv4training.tags.TagsConfigure;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.Random;

public class SyncActionButtonPreference extends Preference {

	private static String TAG = "B";
	Context context;		
	/**
	 * When false, both tag buttons only record their click. When true, only the configure button
	 * opens a screen.
	 */
	boolean tagsConfigured = false;
	/**
	 * -1 never equals a generated resource id, so a row without an id falls through to the final
	 * else.
	 */
	int buttonId = -1;
	int styleResId;
	String summaryText;
	String buttonText;
	/**
	 * Both the upload and the download branch return without doing anything while this is null.
	 */
	UserProfile syncTarget;
	DailySummary settingsHolder = null;
	
	public SyncActionButtonPreference(Context context) {
		super(context);
		this.context = context;
	}

	public void setButtonId(int id){
		// Read by the click handler at tap time, so a later change still affects the next tap.
		this.buttonId = id;
	}
	
	public void setSyncTarget(UserProfile user) {
		// Must be called before a sync button is tapped. The running thread reads the field when
		// it starts work, not at tap time.
		this.syncTarget = user;
	}
	
	public void setTexts(String summaryText, String buttonText) {
		// Copied into the views only by onCreateView, so later changes appear only after the view
		// is recreated.
		this.summaryText = summaryText;
		this.buttonText = buttonText;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int nightMode = 0;
		SharedPreferences prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
		// Only 2 picks the dark layout and dialog style. An absent key reads as 0, and any value
		// other than 2 gives the light variants.
		nightMode = prefs.getInt("USE_NIGHT_MODE", 0);
		boolean mShowDark = (nightMode == 2);
		// A null root returns the inflated view unattached, and the framework displays that
		// returned view as the row.
		View mView = inflater.inflate(mShowDark ? R.layout.button_preference_dark :R.layout.button_preference , null);
		styleResId = mShowDark ? R.style.CustomAlertDialogNight : R.style.CustomAlertDialogLight;
		TextView summary = (TextView) mView.findViewById(R.id.summary);
		summary.setText(summaryText);
		Button button = (Button) mView.findViewById(R.id.button);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TrainingFormatter.debugLogging) Log.i(TAG, "Clicked button " + buttonId);
				
				Intent buttonIntent = null;
			
				// One branch serves both tag ids. While tags are unconfigured, it records the id
				// and a random 0 to 79 value and returns. When configured, configure opens
				// TagsConfigure and save does nothing.
				if((buttonId == R.string.tags_section_button_save) || (buttonId == R.string.tags_configure_tags)){
					if(!tagsConfigured){
						int randomID = new Random().nextInt(80);
						SharedPreferences prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("PREFERENCES_BUTTON_CLICKED_RESOURCE_ID", buttonId);
						editor.putInt("PREFERENCES_RANDOM_NUMBER_GENERATOR", randomID);
						//A new random value marks the click in the preferences
						editor.commit();
						return;
					} else{
						if (buttonId == R.string.tags_configure_tags) {
							buttonIntent = new Intent(context, TagsConfigure.class);
						} else {
							return;
						}
					}

				}else if(buttonId == R.string.settings_scan_bluetooth){
					if (TrainingFormatter.debugLogging) Log.i(TAG, "TAPPED SCAN BLUETOOTH, DO SOMETHING");
					int randomID = new Random().nextInt(80);
					SharedPreferences prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// Commits just a random int under its own key, and no screen opens.
					editor.putInt("BLUETOOTH_SETTINGS_CHANGED", randomID);
					//A new random value marks the bluetooth settings as changed
					editor.commit();
					return;
					
				} else if(buttonId == R.string.settings_scan_ant){
					if (TrainingFormatter.debugLogging) Log.i(TAG, "TAPPED SCAN ANT, DO SOMETHING");
					int randomID = new Random().nextInt(80);
					SharedPreferences prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("ANT_SETTINGS_CHANGED", randomID);
					//A new random value marks the ANT settings as changed
					editor.commit();
					return;
				} else if(buttonId == R.string.settings_get_a_sensor){
					if (TrainingFormatter.debugLogging) Log.i(TAG, "TAPPED get a sensor");
					buttonIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.amazon.com/gp/product/B007S088F4/ref=as_li_qf_sp_asin_il_tl?ie=UTF8&camp=1789&creative=9325&creativeASIN=B007S088F4&linkCode=as2&tag=YOUR_AFFILIATE_TAG"));

				} else if(buttonId == R.string.settings_edit_personal_data) {
					buttonIntent = new Intent(context, UserBackgroundData.class);
					// Set before starting the activity so UserBackgroundData sees it on creation.
					// Nothing in this class resets it.
					UserBackgroundData.offlineMode = true;					
				} else if(buttonId == R.string.settings_sync_data) {
					if(syncTarget == null) return;
					// The upload runs on a new thread so the handler returns at once. The result
					// is neither awaited nor reported.
					new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							BackendlessSync.uploadSummaries(context, syncTarget, false, true, true);
						}
					}).start();
					return;			
				} else if(buttonId == R.string.settings_sync_data_read) {
					if(syncTarget == null) return;
					// Like the upload, the download runs on its own thread and the tap returns
					// immediately. The number 36 is passed unchanged to fetchDailySummaries.
					Thread downloadThread = new Thread(new Runnable() 
					{
						@Override
						public void run()
						{
							BackendlessSync.fetchDailySummaries(36, syncTarget, context);
						}
					});
					downloadThread.start();
					return;			
				} else if(buttonId == R.string.settings_coach) {
					buttonIntent = new Intent(context, CoachSettingsActivity.class);

				} else if(buttonId == R.string.trainingpeaks_link_button){
					buttonIntent = new Intent(context, TrainingPeaksPreferences.class);
				} else{
					// Unmatched ids return here, so startActivity never receives a null intent.
					return;
				}
				//launch the activity
				context.startActivity(buttonIntent);
			}
		});
		return mView;
	}
	

	
}
