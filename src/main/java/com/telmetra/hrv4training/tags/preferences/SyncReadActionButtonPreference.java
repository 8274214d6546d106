/*
 * Displays a preference row with a summary and one button, and picks an action for each tap by
 * comparing buttonId with string resource ids. The id, the texts and, for either sync button, a
 * UserProfile set through setSyncTarget should be in place before the row is shown and tapped. A
 * tap either commits marker ints to DISPLAY_SETTINGS_PREFERENCES, runs an upload or a download for
 * syncTarget on a new thread, or launches an activity from the stored context. Unknown ids do
 * nothing. Night mode from that same file selects the dark or light layout.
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

public class SyncReadActionButtonPreference extends Preference {

	private static String TAG = "B";
	Context context;		
	/**
	 * Chooses the tag buttons' behaviour. While false, they only record the click. Once true, only
	 * configure opens a screen.
	 */
	boolean tagsConfigured = false;
	/**
	 * Generated resource ids are never -1, so until setButtonId is called, taps match no branch.
	 */
	int buttonId = -1;
	int styleResId;
	String summaryText;
	String buttonText;
	/**
	 * Both sync branches test this for null and return without starting a thread.
	 */
	UserProfile syncTarget;
	DailySummary settingsHolder = null;
	
	public SyncReadActionButtonPreference(Context context) {
		super(context);
		this.context = context;
	}

	public void setButtonId(int id){
		// The handler reads buttonId at tap time, so changing it after the view exists still
		// changes the next tap's action.
		this.buttonId = id;
	}
	
	public void setSyncTarget(UserProfile user) {
		// Needed before a sync tap. The new thread reads the field when it runs, so a later change
		// can affect a thread that has not started work yet.
		this.syncTarget = user;
	}
	
	public void setTexts(String summaryText, String buttonText) {
		// The texts reach the views only through onCreateView, so updates after that stay hidden
		// until the row is rebuilt.
		this.summaryText = summaryText;
		this.buttonText = buttonText;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int nightMode = 0;
		SharedPreferences prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
		// A missing key gives 0. Only 2 enables the dark layout and dialog style, and any other
		// value uses the light ones.
		nightMode = prefs.getInt("USE_NIGHT_MODE", 0);

		boolean mShowDark = (nightMode == 2);
		// Passing a null root leaves the inflated view unattached, and the framework uses the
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
			
				// Shared by both tag ids. Before configuration, it saves the id and a random value
				// from 0 to 79, then returns. After configuration, configure starts TagsConfigure
				// and save returns without effect.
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
					// Commits only a random int under its own key and starts no screen.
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
					// Set ahead of startActivity so UserBackgroundData can read it when created.
					// The flag remains set, since nothing here clears it.
					UserBackgroundData.offlineMode = true;					
				} else if(buttonId == R.string.settings_sync_data) {
					if(syncTarget == null) return;
					// Keeps the upload off the click handler, which returns immediately without
					// waiting for or reporting any result.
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
					// The download also runs on a separate thread, so the tap returns at once. 36
					// goes to fetchDailySummaries unchanged.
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
					// Ids that match no branch return here, which keeps a null intent away from
					// startActivity.
					return;
				}
				//launch the activity
				context.startActivity(buttonIntent);
			}
		});
		return mView;
	}
	

	
}
