/*
 * Builds the slider row for one daily tag and ties it to one numeric field of a DailySummary.
 * Callers give the tag's string resource id, the record and the label texts before the view is
 * created. onCreateView picks a light or dark layout from the stored display setting and fills the
 * labels. It then places the bar at the field's value minus 10, or saves a default when the field
 * is below 10. A listener attached at the end stores 10 plus each new position into the record and
 * saves it through DailySummaryDao.
 */
package com.telmetra.hrv4training.tags.preferences;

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

public class TagSeekBarPreferenceB extends Preference {
	
	/**
	 * Debug log tag; the messages print only while TrainingFormatter.debugLogging is set.
	 */
	private static String logTag = "S";
	
	/**
	 * Copied into the layout's TextViews only during onCreateView, so values set later appear only
	 * when the view is rebuilt.
	 */
	String leftLabel;
	String centerLabel;
	String rightLabel;
	String titleLabel;
	/**
	 * Written into the summary TextView only when non-null and non-empty; nothing in this class
	 * sets it.
	 */
	String summaryText;
	/**
	 * Reused for the SharedPreferences lookup and for every DailySummaryDao this class creates.
	 */
	Context context;
	
	/**
	 * Selects the record field the bar controls. With the default -1 no branch applies: the bar
	 * stays at 50 and moving it saves nothing.
	 */
	int titleId = -1;
	/**
	 * The same object is changed by the seeding code and by the listener before each save. It must
	 * be set before the view is created when titleId names a tag, because it is used without a
	 * null check.
	 */
	DailySummary record = null;
	
	public TagSeekBarPreferenceB(Context context) {
        super(context);
        this.context = context;
    }
     
    public void setTitleId(int id) {
        titleId = id;
    }
     
    /**
     * Stores the reference itself, so changes made here are visible through the caller's object.
     */
    public void setRecord(DailySummary rec){
        record = rec;
    }
     
    /**
     * The parameter order is title, left, center, right, unlike the field order.
     */
    public void setLabels(String title, String left, String center, String right) {
         
        leftLabel = left;
        centerLabel = center;
        rightLabel = right;
        titleLabel = title;
     
    }
     
    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is ignored, and only the inflated layout below is returned.
        super.onCreateView(parent);
 
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView;
        
		// Only the value 2 under USE_NIGHT_MODE selects the dark layout. An absent key reads as 0,
		// and every other value falls back to the light layout.
		SharedPreferences sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
		boolean isNightModeEnabled = false;
		if(sp.getInt("USE_NIGHT_MODE", 0) == 2){
			isNightModeEnabled = true;
		}

		if(isNightModeEnabled){
			// A null parent means the root's XML layout params are not applied while inflating.
			rootView = li.inflate(R.layout.seekbar_preference_dark, null);
		}else{
			rootView = li.inflate(R.layout.seekbar_preference, null);
		}
                 
        TextView tv = (TextView) rootView.findViewById(R.id.textLeft);
        tv.setText(leftLabel);
         
        tv = (TextView) rootView.findViewById(R.id.textCenter);
        tv.setText(centerLabel);
         
        tv = (TextView) rootView.findViewById(R.id.textRight);
        tv.setText(rightLabel);
         
        tv = (TextView) rootView.findViewById(R.id.textTitle);
        tv.setText(titleLabel);
         
        // When the summary is null or empty, the layout's own text stays in place.
        if(summaryText!=null && summaryText.length()>0) {
             
            tv = (TextView) rootView.findViewById(R.id.textSummary);
            tv.setText(summaryText);
             
        }
                 
        SeekBar sb = (SeekBar) rootView.findViewById(R.id.seekbar);
        // Position kept when titleId matches none of the tags handled below.
        sb.setProgress(50);
         
        // a stored value below 10 counts as unset: show and save the default
        if(titleId==R.string.tags_title_sleep_quality){
        	//sleep quality
        	if(record.getSleepQuality()<10) {
        		
        		// The bar's 50 lines up with the 60 saved next, since the displayed position is
        		// the stored value minus 10.
        		sb.setProgress(50);
        		
        		// Every save creates a new DAO, opens it, updates by the record's id, then closes
        		// it.
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		if(TrainingFormatter.debugLogging){
        			Log.i(logTag, "Changing sleep quality " + 60);
        		}
        		record.setSleepQuality(60);
        		// The edited flag is set to 1 before each update, the same on every save path
        		// here.
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		// Example: a stored 42 gives position 32. SeekBar clamps out-of-range progress, so
        		// values above 10 plus the maximum sit at the end.
        		sb.setProgress(record.getSleepQuality()-10);
        	}
        }else if(titleId==R.string.tags_title_training_performance){
        	// For ints this is the same test as the < 10 comparison used for the other tags.
        	if(!(record.getTrainingPerformance()>=10)) {
        		
        		sb.setProgress(50);
        		
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setTrainingPerformance(60);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else{
        		// The cast binds before the subtraction and truncates, so a value of 55.7 would
        		// place the bar at 45.
        		sb.setProgress((int) record.getTrainingPerformance()-10);
        	}
        }else if(titleId==R.string.tags_title_training_rpe){
        	if(record.getTrainingRpe()<10) {
        		
        		// RPE uses a lower default than the other tags: the bar at 30 and a stored 40.
        		sb.setProgress(30);
        		
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setTrainingRpe(40);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		sb.setProgress(record.getTrainingRpe()-10);
        	}
        }else if(titleId==R.string.tags_title_training_motivation){
        	if(record.getTrainingMotivation()<10) {
        		sb.setProgress(50);
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setTrainingMotivation(60);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		sb.setProgress(record.getTrainingMotivation()-10);
        	}
        }else if(titleId==R.string.tags_title_physical_condition){
        	//physical condition
        	if(record.getTrainingPhysicalCondition()<10) {
        		sb.setProgress(50);
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setTrainingPhysicalCondition(60);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		sb.setProgress(record.getTrainingPhysicalCondition()-10);
        	}
        }else if(titleId==R.string.tags_title_mental_energy){
        	//mental energy
        	if(!(record.getEnergy()>=10)) {
        		sb.setProgress(50);
        		
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setEnergy(60);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		sb.setProgress(record.getEnergy()-10);
        	}
        }else if(titleId==R.string.tags_title_muscle_soreness){
        	//muscle soreness
        	if(record.getMuscles()<10) {
        		sb.setProgress(50);
        		
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setMuscles(60);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		sb.setProgress(record.getMuscles()-10);
        	}
        }else if(titleId==R.string.tags_title_fatigue){
    	    //fatigue
        	if(!(record.getFatigue()>=10)) {
        		sb.setProgress(50);
        		
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setFatigue(60);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		sb.setProgress(record.getFatigue()-10);
        	}
        }else if(titleId==R.string.tags_title_current_lifestyle){
    	    //current lifestyle
        	if(record.getStress()<10) {
        		sb.setProgress(50);
        		
        		DailySummaryDao dsd = new DailySummaryDao(context);
        		dsd.open();
        		record.setStress(60);
        		record.setEdited(1);
        		dsd.update(record.getId(), record);
        		dsd.close();
        	}else {
        		sb.setProgress(record.getStress()-10);
        	}
        }
        
        
         
        // Added after the initial positioning, so the setProgress calls above do not cause saves.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                 
            }
             
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
             
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	
            	// the seek bar position maps to stored values starting at 10
            	DailySummaryDao dsd;
                // The fromUser flag is ignored, so every progress change, by touch or by code,
                // writes and saves the field immediately. Example: position 0 stores 10.
                if(titleId==R.string.tags_title_sleep_quality){
            	    //sleep quality
            		dsd = new DailySummaryDao(context);
            		dsd.open();
                    if(TrainingFormatter.debugLogging){
                    	Log.i(logTag, "Changing sleep quality " + (10+progress));
                    }
                	record.setSleepQuality(10+progress);
                }else if(titleId==R.string.tags_title_training_performance){
                	dsd = new DailySummaryDao(context);
            		dsd.open();
                	record.setTrainingPerformance(10+progress);
                }else if(titleId==R.string.tags_title_training_rpe){
                	dsd = new DailySummaryDao(context);
            		dsd.open();
                	record.setTrainingRpe(10+progress);
                }else if(titleId==R.string.tags_title_training_motivation){
                	if(TrainingFormatter.debugLogging){
                		// Prints the motivation value from before this change, because the new
                		// value is set afterwards.
                		Log.i(logTag, "changing motivation " + record.getTrainingMotivation());
                	}
            		dsd = new DailySummaryDao(context);
            		dsd.open();
            		record.setTrainingMotivation(10+progress);
                }else if(titleId==R.string.tags_title_physical_condition){
                	//physical condition
                	dsd = new DailySummaryDao(context);
            		dsd.open();
            		record.setTrainingPhysicalCondition(10+progress);
                }else if(titleId==R.string.tags_title_mental_energy){
                	//mental energy
                	dsd = new DailySummaryDao(context);
            		dsd.open();
            		record.setEnergy(10+progress);
                }else if(titleId==R.string.tags_title_muscle_soreness){
                	//muscle soreness
                	dsd = new DailySummaryDao(context);
            		dsd.open();
                	record.setMuscles(10+progress);
                }else if(titleId==R.string.tags_title_fatigue){
                	//fatigue
                	dsd = new DailySummaryDao(context);
            		dsd.open();
                	record.setFatigue(10+progress);
                }else if(titleId==R.string.tags_title_current_lifestyle){
                	//current lifestyle
                	dsd = new DailySummaryDao(context);
            		dsd.open();
            		record.setStress(10+progress);
                }else{
                	
                	// Unmatched tags return before any DAO exists, so nothing is written and dsd
                	// is never used while unassigned.
                	return;
                }
                
                // Only reached after a branch above has assigned and opened dsd; each change marks
                // the record edited and saves it.
                record.setEdited(1);
                dsd.update(record.getId(), record);
                dsd.close();
                
            }
        });
         
        return rootView;
    }

}
