/*
 * Shows a preference row made of a summary text and one button, and acts on a tap according to the
 * string resource id held in clickedResId. Callers set up the row through the setters before the
 * view is built, because onCreateView reads those fields only once, when it inflates the layout.
 * Depending on the id, a tap writes an int into the DISPLAY_SETTINGS_PREFERENCES file, starts an
 * activity, or starts a background upload. An id that matches no branch does nothing.
 */
package com.telmetra.hrv4training.tags.preferences;

import android.app.Activity;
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

public class ButtonPreference2 extends Preference 
{
	private static String logTag = "B";
	Context context;
	boolean tagsConfigured = false;
	String summaryText;
	String buttonText;
	int themeResId;
	/**
	 * String resource id that picks the tap action; -1 matches no resource id, so the button does
	 * nothing until a real id is set.
	 */
	int clickedResId = -1;
	DailySummary tagValues = null;
	/**
	 * Handed to the upload when the sync action is tapped; the upload is skipped while this is
	 * null.
	 */
	UserProfile syncConfig;

	
	/**
	 * Keeps the context for reading the preferences file and for starting activities from the
	 * click handler.
	 */
	public ButtonPreference2(Context context) 
	{
		super(context);
		this.context = context;
	}
	
	public void setClickedResId(int resId)
	{
		clickedResId = resId;
	}
	
	public void setTagValues(DailySummary dailySummary)
	{
		tagValues = dailySummary;
	}
	
	/**
	 * headerText fills the summary view and buttonText labels the button; both are read only in
	 * onCreateView, so they must be set before the view is built.
	 */
	public void setLabels(String headerText, String buttonText)
	{
		this.summaryText = headerText;
		
		this.buttonText = buttonText;
	}
	
	public void setTagsConfigured(boolean tagsConfigured)
	{
		this.tagsConfigured = tagsConfigured;
	}

	@Override
	protected View onCreateView(ViewGroup parent) 
	{
		super.onCreateView(parent);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SharedPreferences sharedPref = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Activity.MODE_PRIVATE);
		// A missing key reads as 0, which picks the light layout.
		int nightModeSetting = sharedPref.getInt("USE_NIGHT_MODE", 0);  
		// 2 selects night mode
		boolean useDarkMode = (nightModeSetting == 2);
		View view;
		if(useDarkMode)
		{
			// Inflating with a null parent means that layout parameters declared on the layout's
			// root element are not applied.
			view = li.inflate(R.layout.button_preference_dark, null);
			// Each branch pairs the dialog style with the layout it inflates, so theme and layout
			// stay in step.
			themeResId = R.style.CustomAlertDialogNight;
		}
		else
		{
			view = li.inflate(R.layout.button_preference, null);
			themeResId = R.style.CustomAlertDialogLight;
		}
		
		TextView textSummary = (TextView) view.findViewById(R.id.summary);
		textSummary.setText(summaryText);
		Button button = (Button)view.findViewById(R.id.button);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View view) 
	        {
	        	Intent intent = null;
	        	if(TrainingFormatter.debugLogging){Log.i(logTag, "Clicked button " + clickedResId);}
	        	// Save and configure share the unconfigured path; once tags are configured, only
	        	// the configure id starts an activity and a save tap does nothing.
	        	if(clickedResId == R.string.tags_section_button_save || clickedResId == R.string.tags_configure_tags)
	        	{
	        		if(!tagsConfigured)
	        		{
		        		Random randomNumberGenerator = new Random();
		        		// nextInt(80) gives a value from 0 to 79; the same number can come up on
		        		// two taps in a row.
		        		int nRandom = randomNumberGenerator.nextInt(80);
		        		
		                SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Activity.MODE_PRIVATE).edit();
		        		editor.putInt("PREFERENCES_BUTTON_CLICKED_RESOURCE_ID", clickedResId);
		        		editor.putInt("PREFERENCES_RANDOM_NUMBER_GENERATOR", nRandom);
		        		// commit writes synchronously, so the click handler waits until the file
		        		// is saved.
		        		editor.commit();
	        		}
	        		else if(clickedResId == R.string.tags_configure_tags)
	        		{
	        			intent  = new Intent(context, TagsConfigure.class);
	        		}
	        	}
	        	else if (clickedResId == R.string.settings_scan_bluetooth)
	        	{
	        		if(TrainingFormatter.debugLogging){Log.i(logTag, "TAPPED SCAN BLUETOOTH, DO SOMETHING");}
	        		Random generator = new Random();
	        		int randomIndex = generator.nextInt(80);
	        		SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Activity.MODE_PRIVATE).edit();
	        		editor.putInt("BLUETOOTH_SETTINGS_CHANGED", randomIndex);
	        		editor.commit();
	        		// Returning early skips the intent check; the scan branches only store a new
	        		// number under their own key.
	        		return;
	        	}
	        	else if (clickedResId == R.string.settings_scan_ant)
	        	{
	        		if(TrainingFormatter.debugLogging){Log.i(logTag, "TAPPED SCAN ANT, DO SOMETHING");}
	        		Random generator = new Random();
	        		int randomIndex = generator.nextInt(80);
	        		SharedPreferences.Editor editor = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Activity.MODE_PRIVATE).edit();
	        		editor.putInt("ANT_SETTINGS_CHANGED", randomIndex);
	        		editor.commit();
	        		return;
	        	}
	        	else if (clickedResId == R.string.settings_get_a_sensor)
	        	{
	        		if(TrainingFormatter.debugLogging){Log.i(logTag, "TAPPED get a sensor");}
	        		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B007S088F4/ref=as_li_qf_sp_asin_il_tl?ie=UTF8&camp=1789&creative=9325&creativeASIN=B007S088F4&linkCode=as2&tag=ASSOCIATE_TAG_PLACEHOLDER"));
	        	}
	        	else if (clickedResId == R.string.settings_edit_personal_data)
	        	{
	        		intent = new Intent(context, UserBackgroundData.class);
	        		// offlineMode is static, so setting it affects every UserBackgroundData
	        		// instance and stays set after this row is gone.
	        		UserBackgroundData.offlineMode=true;
	        	}
	        	else if (clickedResId == R.string.settings_sync_data)
	        	{
	        		if(syncConfig != null)
	        		{
	        			// The upload runs on a new thread, so the click handler returns at once;
	        			// no result or error comes back here.
	        			Thread thread = new Thread(
	             	  	          new Runnable() 
	             	  	          { 
	             	  	              @Override 
	             	  	              public void run() 
	             	  	              {
	             	  	          		BackendlessSync.uploadSummaries(context, syncConfig, false, true, true);
	             	  	              }
	             	  	        });
	             	  	   thread.start();
	        		}
	        	}
	        	else if (clickedResId == R.string.settings_coach)
	        	{
	        		intent = new Intent(context, CoachSettingsActivity.class);
	        	}
	        	else if (clickedResId == R.string.trainingpeaks_link_button)
	        	{
	        		intent = new Intent(context, TrainingPeaksPreferences.class);
	        	}
	        	// Only branches that build an intent reach this line with a non-null value; sync,
	        	// unconfigured save and unmatched ids leave it null.
	        	if(intent != null) context.startActivity(intent);
	        }
	    });
		return view;
	}

}
