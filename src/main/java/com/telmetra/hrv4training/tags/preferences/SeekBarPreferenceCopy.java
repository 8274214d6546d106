/*
 * Shows a preference row with a title, three labels and a seek bar tied to one field of a
 * DailySummary. The field is chosen by titleResId from nine tag titles. onCreateView first places
 * the bar from the stored value and stores a default when the field is not yet set. It then
 * attaches a listener that writes every progress change back through DailySummaryDao, saving
 * progress p as p + 10. setTitleResId, setTagValues and setLabels must be called before the view
 * is built, and tagValues is dereferenced whenever titleResId matches a known title.
 */
package com.telmetra.hrv4training.tags.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

public class SeekBarPreferenceCopy extends Preference 
{	
	private static String logTag = "S";
	Context context;
	String leftText;
	String centerText;
	String rightText;
	String titleText;
	String summaryText;
	/**
	 * Title string resource id that picks which DailySummary field the bar edits; -1 matches no
	 * title, so no field is read or written.
	 */
	int titleResId = -1;
	/**
	 * Shared with the listener, which changes this object in place and saves it on every change.
	 */
	DailySummary tagValues = null;

	
	/**
	 * The context is kept for reading display preferences and for opening DailySummaryDao,
	 * including from inside the listener.
	 */
	public SeekBarPreferenceCopy(Context context) 
	{
		super(context);
		this.context = context;
	}
	
	public void setTitleResId(int resId)
	{
		titleResId = resId;
	}
	
	public void setTagValues(DailySummary dailySummary)
	{
		tagValues = dailySummary;
	}
	
	/**
	 * The first argument becomes the title; the other three label the left, center and right ends
	 * of the bar.
	 */
	public void setLabels(String headerText, String leftText, String centerText, String rightText)
	{
		this.leftText = leftText;
		
		this.centerText = centerText;
		
		this.rightText = rightText;
		
		this.titleText = headerText;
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
			view = li.inflate(R.layout.seekbar_preference_dark, null);	
		}
		else
		{
			view = li.inflate(R.layout.seekbar_preference, null);
		}
		
		// The inflated layout must contain each of these ids; findViewById returns null for a
		// missing one, and the setText call that follows then throws.
		TextView textLeft = (TextView) view.findViewById(R.id.textLeft);
		textLeft.setText(leftText);
		TextView textCenter = (TextView) view.findViewById(R.id.textCenter);
		textCenter.setText(centerText);
		TextView textRight = (TextView) view.findViewById(R.id.textRight);
		textRight.setText(rightText);
		TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
		textTitle.setText(titleText);	
		// The summary is set only when it is non-empty, so otherwise the text in the layout itself
		// stays in place.
		if(summaryText != null && summaryText.length() > 0)
		{
			TextView textSummary = (TextView) view.findViewById(R.id.textSummary);
			textSummary.setText(summaryText);	
		}
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		// Baseline position for titles that match none of the branches below.
		seekBar.setProgress(50);
		// Values below 10 are unset: a default is stored, otherwise the seek bar shows value - 10
		DailySummaryDao datasource;
		// Example: a stored 0 puts the bar at 50 and saves 60, since 50 + 10 = 60, while a stored
		// 75 shows progress 65.
		if (titleResId == R.string.tags_title_sleep_quality)
		{
			if(tagValues.getSleepQuality() < 10)
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				if(TrainingFormatter.debugLogging){Log.i(logTag, "Changing sleep quality 60");}
				tagValues.setSleepQuality(60);
				// The edited flag is set together with the default, and a short-lived DAO is
				// opened and closed around this one update.
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getSleepQuality()-10);
			}
		}
		else if (titleResId == R.string.tags_title_training_performance)
		{
			if(!(tagValues.getTrainingPerformance() >= 10))
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setTrainingPerformance(60);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				// The getter's result is cast to int before the offset is taken off.
				seekBar.setProgress((int)tagValues.getTrainingPerformance()-10);
			}
		}
		else if (titleResId == R.string.tags_title_training_rpe)
		{
			if(tagValues.getTrainingRpe() < 10)
			{
				// RPE uses a lower default: progress 30, saved as 40 to keep the +10 offset.
				seekBar.setProgress(30);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setTrainingRpe(40);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getTrainingRpe()-10);
			}
		}
		else if (titleResId == R.string.tags_title_training_motivation)
		{
			if(tagValues.getTrainingMotivation() < 10)
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setTrainingMotivation(60);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getTrainingMotivation()-10);
			}
		}
		else if (titleResId == R.string.tags_title_physical_condition)
		{
			if (tagValues.getTrainingPhysicalCondition() < 10)
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setTrainingPhysicalCondition(60);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getTrainingPhysicalCondition()-10);
			}
		}
		else if (titleResId == R.string.tags_title_mental_energy)
		{
			if(!(tagValues.getEnergy() >= 10))
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setEnergy(60);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getEnergy()-10);
			}
		}
		else if (titleResId == R.string.tags_title_muscle_soreness)
		{
			if(tagValues.getMuscles() < 10)
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setMuscles(60);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getMuscles()-10);
			}
		}
		else if (titleResId == R.string.tags_title_fatigue)
		{
			if(!(tagValues.getFatigue() >= 10))
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setFatigue(60);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getFatigue()-10);
			}
		}
		else if (titleResId == R.string.tags_title_current_lifestyle)
		{
			if(tagValues.getStress() < 10)
			{
				seekBar.setProgress(50);
				datasource = new DailySummaryDao(context);
				datasource.open();
				tagValues.setStress(60);
				tagValues.setEdited(1);
				datasource.update(tagValues.getId(), tagValues);
				datasource.close();
			}
			else
			{
				seekBar.setProgress(tagValues.getStress()-10);
			}
		}
		
		// The listener is attached only after the initial setProgress calls, so loading the value
		// triggers no write; attaching it earlier would save once per setProgress.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{                
		            // Touch start and stop need no work, because every change is already saved in
		            // onProgressChanged.
		            @Override       
		            public void onStopTrackingTouch(SeekBar seekBar)
		            {
		            }                
		            @Override   
		            public void onStartTrackingTouch(SeekBar seekBar)
		            {                
		            }                
		            // fromUser is ignored, so any later progress change, including one made in
		            // code, is saved; progress 0 stores 10, the lowest value treated as set.
		            @Override          
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		            {
		            	DailySummaryDao datasource;
		            	if (titleResId == R.string.tags_title_sleep_quality)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		if(TrainingFormatter.debugLogging){Log.i(logTag, "Changing sleep quality " + (10 + progress));}
			        		tagValues.setSleepQuality(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_training_performance)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setTrainingPerformance(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_training_rpe)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setTrainingRpe(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_training_motivation)
		            	{
		            		// This logs the value as it was before the update below.
		            		if(TrainingFormatter.debugLogging){Log.i(logTag, "changing motivation " + tagValues.getTrainingMotivation());}
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setTrainingMotivation(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_physical_condition)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setTrainingPhysicalCondition(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_mental_energy)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setEnergy(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_muscle_soreness)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setMuscles(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_fatigue)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setFatigue(10+progress);
		            	}
		            	else if (titleResId == R.string.tags_title_current_lifestyle)
		            	{
			            	datasource = new DailySummaryDao(context);
			        		datasource.open();
			        		tagValues.setStress(10+progress);
		            	}
		            	else
		            	{
		            		// Returning here for unknown titles also keeps datasource from being
		            		// used unassigned below.
		            		return;
		            	}
		        		// Each change sets the edited flag, writes the whole record by id and
		        		// closes the DAO opened in the matching branch.
		        		tagValues.setEdited(1);
		        		datasource.update(tagValues.getId(), tagValues);
		        		datasource.close();
		            }
		        });
		
		return view;
	}

}
