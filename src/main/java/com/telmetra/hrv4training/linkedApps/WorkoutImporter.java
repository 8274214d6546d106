/*
 * Imports a JSON array of workout records into one stored day summary. It first reads recent
 * summaries through BackendlessSync to build bike pace, duration and elevation statistics, which
 * later grade effort for bike workouts that carry no TSS. Each workout of a supported type with a
 * positive distance or duration then resets or adds to the day totals and the per-sport totals of
 * the same thisDay object. It also sets default motivation, performance and intensity, and appends
 * a coded text line to custom tag 5. Every stage saves the whole summary through DailySummaryDao
 * with an open, update, close sequence. The link type stored on thisDay carries state between
 * workouts and decides whether totals are reset or summed.
 */
package com.telmetra.hrv4training.linkedApps;

import android.content.Context;
import android.util.Log;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.HrvResult;
import com.telmetra.hrv4training.data.WorkoutParser;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; importWorkouts is the entry point and trainingTypeFor is its helper.
 */
public class WorkoutImporter {
	
	/**
	 * Tag for every Log.i call here; most calls are gated by TrainingFormatter.debugLogging, but
	 * the date logs and the "do not override" log always run.
	 */
	private  static String logTag = "TP";
	
	/**
	 * Maps a raw workout type, ignoring case, to the training type name that the later type
	 * assignment stores. It is used only by the merge check for the other sports. Unmatched types
	 * come back unchanged, so "Rowing" yields "Rowing" and matches a stored "Rowing". "xc-ski"
	 * yields "Skiing", which matches because the type assignment for the other sports stores
	 * "Skiing" for it, replacing the earlier "Nordic Skiing".
	 */
	private static String trainingTypeFor(String workoutType){
		if (workoutType.equalsIgnoreCase("strength")){
			return "Conditioning";
		}else if (workoutType.equalsIgnoreCase("walk")){
			return "Walking";
		}else if (workoutType.equalsIgnoreCase("xc-ski")||workoutType.equalsIgnoreCase("ski")||workoutType.equalsIgnoreCase("skiing")){
			return "Skiing";
		}else if (workoutType.equalsIgnoreCase("x-train")||workoutType.equalsIgnoreCase("other")){
			return "* Other *";
		}
		return workoutType;
	}
	
	/**
	 * Updates currSummary in place and in the database; nothing is returned. A JSONException comes
	 * from getJSONObject, getString or getDouble when an element or field has an incompatible
	 * type. thisDay is set only from currSummary, and every supported workout dereferences it, so
	 * a non-null currSummary is required whenever the array holds one.
	 */
	public  static void importWorkouts(DailySummary currSummary,
			Context context, JSONArray workoutsArray) throws JSONException{
		
		// One DAO instance is reused; each write below opens it, updates by id and closes it
		// again.
		DailySummaryDao dailySummaryDao = new DailySummaryDao(context);
		
		// Each list keeps only the positive values from past days, so days without that sport do
		// not pull the means toward zero; the lists are filtered separately and can differ in
		// size.
		ArrayList<Double> allRunPacesMLastWeek = new ArrayList<Double>();
		ArrayList<Double> allBikePacesMLastWeek = new ArrayList<Double>();
		
		ArrayList<Double> allRunDurationsLastWeek = new ArrayList<Double>();
		ArrayList<Double> allBikeDurationsLastWeek = new ArrayList<Double>();
		
		ArrayList<Double> allRunElevLastWeek = new ArrayList<Double>();
		ArrayList<Double> allBikeElevLastWeek = new ArrayList<Double>();
		
		// Becomes true only when enough bike pace history exists; the zero means and deviations
		// below are never read while it stays false.
		boolean calculateBikeAnyway = false;
		double bikePaceMean = 0, bikePaceStd = 0;
		double bikeDurationMean = 0, bikeDurationStd = 0;
		double bikeElevationMean = 0, bikeElevationStd = 0;
		
		
		/*** history used for the effort thresholds ***/
		Date cutDate = DateUtils.addMinutes(new Date(), -86400);
		// Summaries from cutDate up to now; if addMinutes shifts by minutes, -86400 reaches 60
		// days back.
		List<DailySummary> summsLastTwoWeeks = BackendlessSync.getSummariesBetween(cutDate, new Date(),  context);
		
		// Collects run and bike speed, time and elevation from each past summary, skipping values
		// of zero or less.
		for(int i = 0; i < summsLastTwoWeeks.size();i++){
			
			DailySummary summary = summsLastTwoWeeks.get(i);
			if(summary.getTrainingSpeedRun()>0){
				allRunPacesMLastWeek.add(summary.getTrainingSpeedRun());
			}
			if(summary.getTrainingSpeedBike()>0){
				allBikePacesMLastWeek.add(summary.getTrainingSpeedBike());
			}
			if(summary.getTrainingTimeRun()>0){
				allRunDurationsLastWeek.add(summary.getTrainingTimeRun());
			}
			if(summary.getTrainingTimeBike()>0){
				allBikeDurationsLastWeek.add(summary.getTrainingTimeBike());
			}
			if(summary.getTrainingElevationRun()>0){
				allRunElevLastWeek.add(summary.getTrainingElevationRun());
			}
			if(summary.getTrainingElevationBike()>0){
				allBikeElevLastWeek.add(summary.getTrainingElevationBike());
			}
		}
		
		
		/*** bike statistics are only used with more than 10 bike points ****/
		if(allBikePacesMLastWeek.size() > 10 ){
			calculateBikeAnyway = true;
			bikePaceMean = TrainingStatistics.mean(allBikePacesMLastWeek);
			bikePaceStd  = TrainingStatistics.stdDev(allBikePacesMLastWeek);
			
			bikeDurationMean = TrainingStatistics.mean(allBikeDurationsLastWeek);
			bikeDurationStd  = TrainingStatistics.stdDev(allBikeDurationsLastWeek);
			
			bikeElevationMean = TrainingStatistics.mean(allBikeElevLastWeek);
			bikeElevationStd  = TrainingStatistics.stdDev(allBikeElevLastWeek);
		}
		
		
		/*** run statistics, computed but not used further ***/
		double runPaceMean = 0, runPaceStd = 0;	
		double runDurationMean = 0, runDurationStd = 0;	
		double runElevationMean = 0, runElevationStd = 0;	
		// Uses the same 11-point minimum as the bike statistics, counted on the run pace list.
		if(allRunPacesMLastWeek.size() > 10){
			runPaceMean = TrainingStatistics.mean(allRunPacesMLastWeek);
			runPaceStd  = TrainingStatistics.stdDev(allRunPacesMLastWeek);
			
			runDurationMean = TrainingStatistics.mean(allRunDurationsLastWeek);
			runDurationStd  = TrainingStatistics.stdDev(allRunDurationsLastWeek);
			
			runElevationMean = TrainingStatistics.mean(allRunElevLastWeek);
			runElevationStd  = TrainingStatistics.stdDev(allRunElevLastWeek);
		}
		
		
		/***THIS WILL BE THE SUMARY THAT RECEIVES THE IMPORT AND UPDATES***/
		DailySummary thisDay = null;
		
		// With no summary given, thisDay stays null and nothing is written before the loop.
		if(currSummary != null){
			/**REFRESH THE DATA RIGHT AWAY, SO IMPORT ACROSS MANY DATES KNOWS WHICH CUSTOMTAGS ARE ALREADY USED***/
			dailySummaryDao.open();
			
			//fix the coded activities - some started by TP then followed by strava got the detail
			if(currSummary.getTrainingLinkType().equalsIgnoreCase("TrainingPeaks")){
				currSummary.setTrainingLinkType("");
			}
			// Saves the cleared link type before any workout is processed.
			dailySummaryDao.update(currSummary.getId(),currSummary);
			dailySummaryDao.close();
			
			thisDay = currSummary;
			
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "getting only one day");
			}
		}
		
		
		/*** CALCULATE TSS ACROSS ALL WORKOUTS AND COMBINE DISTANCE,DURATION... METRICS FROM WORKOUTS***/
		double finalTSS = 0.0d;
		
		
		/*** for every workout returned, process metrics ***/
		
			for (int i=0;i<workoutsArray.length();i++){

				// isNull is true both for a missing key and for a JSON null, so each absent field
				// keeps its zero or empty default.
				JSONObject currentWorkout = workoutsArray.getJSONObject(i);
				String currentWorkoutType = "";
				if(!currentWorkout.isNull("WorkoutType")){
					currentWorkoutType = currentWorkout.getString("WorkoutType");
				}
				
				String currentWorkoutTitle = "";
				if(!currentWorkout.isNull("Title")){
					currentWorkoutTitle = currentWorkout.getString("Title");
				}
				
				double currTSS = 0;
				if(!currentWorkout.isNull("TssActual")){
					currTSS = currentWorkout.getDouble("TssActual");
				}
				
				double currWorkoutDistance = 0;
				if(!currentWorkout.isNull("Distance")){
					currWorkoutDistance = currentWorkout.getDouble("Distance");
				}
				
				double currWorkoutDuration = 0; 
				double currWorkoutPace = 0; 
				if(!currentWorkout.isNull("TotalTime")){
					// Multiplying by 3600 turns the value into seconds; pace is then distance per
					// second. A TotalTime of 0 gives Infinity, or NaN when distance is also 0, and
					// only Infinity passes the later "pace > 0" checks.
					currWorkoutDuration = currentWorkout.getDouble("TotalTime")*60*60; //seconds
					currWorkoutPace = currWorkoutDistance/currWorkoutDuration;
				}

				double currWorkoutHR = 0;
				if(!currentWorkout.isNull("HeartRateAverage")){
					currWorkoutHR = currentWorkout.getDouble("HeartRateAverage");
				}
				
				double currWorkoutElevation = 0;
				if(!currentWorkout.isNull("ElevationGain")){
					currWorkoutElevation = currentWorkout.getDouble("ElevationGain");
				}
				
				double currWorkoutMaxSpeed = 0;
				if(!currentWorkout.isNull("VelocityMaximum")){
					currWorkoutMaxSpeed = currentWorkout.getDouble("VelocityMaximum");
				}
				
				double currWorkoutMaxHR = 0;
				if(!currentWorkout.isNull("HeartRateMaximum")){
					currWorkoutMaxHR = currentWorkout.getDouble("HeartRateMaximum");
				}
				
				double currWorkoutCadence = 0;
				if(!currentWorkout.isNull("CadenceAverage")){
					currWorkoutCadence = currentWorkout.getDouble("CadenceAverage");
				}
				
				double currWorkoutPower = 0;
				if(!currentWorkout.isNull("PowerAverage")){
					currWorkoutPower = currentWorkout.getDouble("PowerAverage");
				}
				
				double currWorkoutCalories = 0;
				if(!currentWorkout.isNull("Calories")){
					currWorkoutCalories = currentWorkout.getDouble("Calories");
				}
				
				Date dateStart = null;
				if(!currentWorkout.isNull("StartTime")){
					  String dateString = currentWorkout.getString("StartTime");
						
						// No time zone appears in the pattern, so the text is read in the device's
						// default zone; DateFormat.parse(String) ignores trailing text such as
						// fractional seconds or a zone suffix.
						SimpleDateFormat formatterWithSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						
						try {
							
							dateStart = formatterWithSeconds.parse(dateString );
							
							Log.i(logTag, "dateStart " + dateStart );
							
						} catch (ParseException e) {
							// On a parse failure dateStart stays null, and that null is later
							// stored as the training start.
							e.printStackTrace();
						}
						
						Log.i(logTag,"dateStart " +dateStart );
						
				}
				
				
				/**
				 * PROCESS THIS DAY
				 **/
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "PROCESS THIS DAY");
				}
				
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "Type "+currentWorkoutType);
				}
				
				
				//Supported Activity Types
					if((currentWorkoutType.length() > 0)&&((currentWorkoutType.equalsIgnoreCase("Run"))
							||(currentWorkoutType.equalsIgnoreCase("Swim"))
							||(currentWorkoutType.equalsIgnoreCase("ski"))
							||(currentWorkoutType.equalsIgnoreCase("skiing"))
							||(currentWorkoutType.equalsIgnoreCase("bike"))
							||(currentWorkoutType.equalsIgnoreCase("mtb"))
							||(currentWorkoutType.equalsIgnoreCase("strength"))
							||(currentWorkoutType.equalsIgnoreCase("walk"))
							||(currentWorkoutType.equalsIgnoreCase("xc-ski"))
							||(currentWorkoutType.equalsIgnoreCase("other"))
							||(currentWorkoutType.equalsIgnoreCase("x-train"))
							||(currentWorkoutType.equalsIgnoreCase("Rowing")))
							&&((currWorkoutDistance > 0.0)||(currWorkoutDuration > 0))){

						//Mark summary as imported
						thisDay.setLinkTrainingPeaks(1);
						// The imported and training-present flags are saved at once, before any
						// metric is changed.
						dailySummaryDao.open();
						thisDay.setTrainingPresent(1);
						dailySummaryDao.update(thisDay.getId(),thisDay);
						dailySummaryDao.close();
						
						//..check if strava already processed, to fill in or overwrite values
						ArrayList<HrvResult> results = WorkoutParser.parseWorkouts(thisDay);
						

						// When true, heart rate, elevation, watts and the coded custom tag are
						// left as they are, while distances, times and speeds are still written.
						boolean alreadyReadFromStrava = false;
						if(results.size() > 0){
							for(int k = 0;k<results.size();k++)
						     {
								HrvResult result = results.get(k);
								
								if(result.getNotes().equalsIgnoreCase("ST"))
							     {
									if (TrainingFormatter.debugLogging) {
										Log.i(logTag, "ALREDY READ FROM STRAVA");
									}
									alreadyReadFromStrava = true;
									
									dailySummaryDao.open();
									thisDay.setTrainingLinkType("Strava");
									dailySummaryDao.update(thisDay.getId(),thisDay);
									dailySummaryDao.close();
							     }
						     }
						}
						
						// A link type of "Strava" already stored on the day sets the flag even
						// when no "ST" result was parsed.
						if(thisDay.getTrainingLinkType().length() > 0){
							if(thisDay.getTrainingLinkType().equalsIgnoreCase("Strava")){
								alreadyReadFromStrava = true;
							}
						}
					
						
						//Note- source means if it was already parsed by an external app file, not first if processed etc...
						//so if first process is TP, we still move from here
						if((thisDay.getTrainingLinkType().length() == 0)||(!thisDay.getTrainingLinkType().equalsIgnoreCase("TrainingPeaks")))
						{
				     	
							if (TrainingFormatter.debugLogging) {
								Log.i(logTag, "RESET all variables for this day");
							}
							
							if (TrainingFormatter.debugLogging) {
								Log.i(logTag, "RESET also cumulative variables");
							}
							
							thisDay.setDistance(0);
							thisDay.setTrainingTime(0);
							thisDay.setTrainingMovingTime(0);
							
							thisDay.setTrainingNameRun("");  //may have multiple runs names: extract values only, display as multiple runs
							thisDay.setTrainingDistanceKmRun(0);  //cumulative for this day
							thisDay.setTrainingTimeRun(0);
							thisDay.setTrainingSpeedRun(0);
							
							thisDay.setTrainingNameBike("");
							thisDay.setTrainingDistanceKmBike(0);
							thisDay.setTrainingTimeBike(0);
							thisDay.setTrainingSpeedBike(0);
							
							thisDay.setTrainingNameSwim("");
							thisDay.setTrainingDistanceKmSwim(0);
							thisDay.setTrainingTimeSwim(0);
							thisDay.setTrainingSpeedSwim(0);
							
							//if strava has data, then don't override those fields
							if(alreadyReadFromStrava == false){
								//also reset all multi activity metrics like HR, elevation
								//clear all activities information
								thisDay.setCustomTagName5("");
								
								thisDay.setTrainingAvgHeartrateRun(0);
								
								thisDay.setTrainingElevationRun(0);  //cumulative, counts for many activities
								
								thisDay.setTrainingAvgWatts(0.0);
								
								thisDay.setTrainingAvgHrBike(0);
								thisDay.setTrainingAvgHeartrateSwim(0);
								
								thisDay.setTrainingElevationBike(0);  //cumulative, counts for many activities
								
								thisDay.setTrainingAvgCadence(0);
								
								// Set only in the non-Strava case; this is the value that stops
								// later workouts from resetting.
								thisDay.setTrainingLinkType("TrainingPeaks");
							}
							
							dailySummaryDao.open();
							dailySummaryDao.update(thisDay.getId(),thisDay);
							dailySummaryDao.close();
					    }
							
							// Captured before the renames below and before the per-sport branches
							// overwrite the type, so the merge check for the other sports sees the
							// type left by the previous workout.
							String storedTrainingType = thisDay.getTrainingType();
							// Types not listed here keep the stored type until the per-sport
							// branches set it.
							if (currentWorkoutType.equalsIgnoreCase("mtb")){
								thisDay.setTrainingType("Biking");
							}else if (currentWorkoutType.equalsIgnoreCase("xc-ski")){ //change name to nordic skiing
								thisDay.setTrainingType("Nordic Skiing");
							}else if (currentWorkoutType.equalsIgnoreCase("strength")){ 
								thisDay.setTrainingType("Conditioning");
							}else if (currentWorkoutType.equalsIgnoreCase("x-train")||currentWorkoutType.equalsIgnoreCase("other")){
								thisDay.setTrainingType("* Other *");
							}
							
							// Saved at once; the per-sport branches may later replace it with a
							// combined name.
							thisDay.setActivityName(currentWorkoutTitle);
							dailySummaryDao.open();
							dailySummaryDao.update(thisDay.getId(),thisDay);
							dailySummaryDao.close();
							
							if (TrainingFormatter.debugLogging) {
								Log.i(logTag, "thisDay.trainingEffort "+thisDay.getTrainingEffort()+" act suff  score "+currTSS);
							}
					    	
					    	//sum TSS across activities in this day
					    	finalTSS += currTSS;
					    	
					    	//cumulative values for the whole day
					    	if(thisDay.getDistance() == 0){
					    		thisDay.setDistance(currWorkoutDistance);
					    		thisDay.setTrainingTime(currWorkoutDuration);
					    		thisDay.setTrainingMovingTime(currWorkoutDuration);
					    		
					    		if(currWorkoutHR > 0 && !alreadyReadFromStrava){
					    			thisDay.setTrainingAvgHeartrate(currWorkoutHR);
					    		}
					    		if(currWorkoutMaxHR > 0 && !alreadyReadFromStrava){
					    			thisDay.setTrainingMaxHeartrate(currWorkoutMaxHR);
					    		}
					    		if(currWorkoutElevation > 0 && !alreadyReadFromStrava){
					    			thisDay.setTrainingElevationGain(currWorkoutElevation);
					    		}
					    		if(currWorkoutPace > 0){
					    			thisDay.setTrainingAvgSpeed(currWorkoutPace);
					    		}
					    		if(currWorkoutMaxSpeed > 0){
					    			thisDay.setTrainingMaxSpeed(currWorkoutMaxSpeed);
					    		}
					    		if(currWorkoutCadence > 0){
					    			thisDay.setTrainingAvgCadence(currWorkoutCadence);
					    		}
					    	}else if(!(thisDay.getDistance() > 0.1 && thisDay.getTrainingDistanceKmRun() > 0.1 && currentWorkoutType.equalsIgnoreCase("Ride"))
					    			&& !(thisDay.getDistance() > 0.1 && thisDay.getTrainingDistanceKmBike() > 0.1 && currentWorkoutType.equalsIgnoreCase("Run"))
					    			&& thisDay.getDistance() > 0 && thisDay.getDistance() != currWorkoutDistance){
					    		// Weights by share of distance: with 10 stored and 5 new, the new
					    		// weight is 5/15 = 0.333 and the old 0.667, so heart rates of 150
					    		// and 120 combine to 140.
					    		double currWDistProp = currWorkoutDistance/(thisDay.getDistance() + currWorkoutDistance);
					    		double oldDistProp = 1 -currWDistProp;
					    		
					    		thisDay.setDistance(thisDay.getDistance() + currWorkoutDistance);
					    		thisDay.setTrainingTime(thisDay.getTrainingTime() + currWorkoutDuration);
					    		thisDay.setTrainingMovingTime(thisDay.getTrainingMovingTime() + currWorkoutDuration);
					    		
					    		if(currWorkoutHR > 0 && !alreadyReadFromStrava){
					    			thisDay.setTrainingAvgHeartrate(thisDay.getTrainingAvgHeartrate()*oldDistProp + currWorkoutHR*currWDistProp);
					    		}
					    		// Maximum values replace the stored ones only when larger.
					    		if(currWorkoutMaxHR > 0 && currWorkoutMaxHR > thisDay.getTrainingMaxHeartrate() && !alreadyReadFromStrava){
					    			thisDay.setTrainingMaxHeartrate(currWorkoutMaxHR);
					    		}
					    		if(currWorkoutElevation > 0 && !alreadyReadFromStrava){
					    			// Elevation is summed across workouts, not averaged.
					    			thisDay.setTrainingElevationGain(currWorkoutElevation + thisDay.getTrainingElevationGain());
					    		}
					    		if(currWorkoutPace > 0){
					    			thisDay.setTrainingAvgSpeed(currWorkoutPace*currWDistProp + thisDay.getTrainingAvgSpeed()*oldDistProp);
					    		}
					    		if(currWorkoutMaxSpeed > 0 && currWorkoutMaxSpeed > thisDay.getTrainingMaxSpeed()){
					    			thisDay.setTrainingMaxSpeed(currWorkoutMaxSpeed);
					    		}
					    		if(currWorkoutCadence > 0){
					    			thisDay.setTrainingAvgCadence(currWorkoutCadence*currWDistProp + thisDay.getTrainingAvgCadence()*oldDistProp);
					    		}
					    	}
							
							// Positive TSS grades intensity from this workout's TSS; zero TSS
							// falls to the history-based grading below.
							if(currTSS > 0) {
								//set a medium value when missing
								if(thisDay.getTrainingMotivation() < 10)
					     		{
									thisDay.setTrainingMotivation(40);
					     		}
								
								if(thisDay.getTrainingPerformance() < 10)
					     		{
									thisDay.setTrainingPerformance(60.0);
					     		}
								
								//effort from TSS: below 60 easy, below 118 moderate, otherwise hard
								if(currTSS < 60) {
									if(thisDay.getTrainingIntensity() <= 1){
										thisDay.setTrainingIntensity(1);
									}
								}else{
									if(currTSS < 118) {
										if(thisDay.getTrainingIntensity() <= 2){
											thisDay.setTrainingIntensity(2);
										}
									}else{
										thisDay.setTrainingIntensity(3);
			     					}
			     				}
								
							}else{
								//set a medium value when missing
								if(thisDay.getTrainingMotivation() < 10)
					     		{
									thisDay.setTrainingMotivation(40);
					     		}
								
								if(thisDay.getTrainingPerformance() < 10)
					     		{
									thisDay.setTrainingPerformance(60.0);
					     		}
								
								// Zero-TSS workouts set intensity only when none is stored yet, so
								// a grade from an earlier workout is kept.
								if(thisDay.getTrainingIntensity() == 0){
									if(currentWorkoutType.equalsIgnoreCase("Run")){
										thisDay.setTrainingIntensity(2);
									}
									
									if(currentWorkoutType.equalsIgnoreCase("bike")){
										//compare the bike workout with the recent bike history
										if(calculateBikeAnyway){
											/* above 1 std is hard, clearly below is easy, moderate otherwise */
											if(currWorkoutPace > (bikePaceMean+bikePaceStd)){
												thisDay.setTrainingIntensity(3);
											}else{
												if(currWorkoutElevation > (bikeElevationMean+bikeElevationStd)){
													thisDay.setTrainingIntensity(3);
												}else{
													
													// Easy, graded 1, needs all three of these: pace
													// below mean minus half a deviation (7 in the
													// example), and elevation and duration below their
													// means plus half a deviation; anything else between
													// is graded 2.
													if((currWorkoutPace < (bikePaceMean- (bikePaceStd/2)))&&
														(currWorkoutElevation < (bikeElevationMean+ (bikeElevationStd/2)))
														&&(currWorkoutDuration <(bikeDurationMean+(bikeDurationStd/2)))){
														if(thisDay.getTrainingIntensity() <=1){
															thisDay.setTrainingIntensity(1);
														}
													}else{
														thisDay.setTrainingIntensity(2);
													}
												}
													
											}

										}else{
											
											if (TrainingFormatter.debugLogging) {
												Log.i(logTag, "we dont have enough historicaly data, set average");
											}
											
											//not enough history, set moderate
											thisDay.setTrainingIntensity(2);
						     			}
									}else{
										// Every other zero-TSS type is graded 2, including "Run",
										// which was already set to 2 above.
										thisDay.setTrainingIntensity(2);
									}
								}
							}
							
							
							 if (TrainingFormatter.debugLogging) {
					    		  	Log.i(logTag, "copy stuff anyway");
								}
							// Overwritten by each supported workout, so the day ends with the
							// start time of the last one processed.
							thisDay.setTrainingStart(dateStart);
							if(thisDay.getCalories() > 0.0){
								// Halves the stored value and this workout's calories and
								// truncates to int: 500 stored and 300 new give 400. Over three
								// workouts the last counts 0.5 and each earlier one 0.25.
								thisDay.setCalories((int) (thisDay.getCalories()*0.5 + currWorkoutCalories*0.5));
							}else{
								thisDay.setCalories((int) currWorkoutCalories);
							}
							 
							 
				     	  	  // Saves the day fields before the per-sport totals change.
				     	  	  dailySummaryDao.open();
		  			          dailySummaryDao.update(thisDay.getId(),thisDay);
		  			          dailySummaryDao.close();
					     	  
					         if (currentWorkoutType.equalsIgnoreCase("Run")) {
					        	
					        	if (TrainingFormatter.debugLogging) {
						    		  Log.i(logTag, "its a running activity");
								}
					
					        	// A stored run distance equal to this workout's distance is
					        	// treated as the same run and replaced, not added.
					        	if(thisDay.getTrainingDistanceKmRun() > 0 && thisDay.getTrainingDistanceKmRun() != currWorkoutDistance)
								{
				        			//several runs on this day: sum the totals, weight the averages by distance
				        			if (TrainingFormatter.debugLogging) {
							    		 Log.i(logTag, "theres two running activities for this day");
									}
				        			thisDay.setTrainingNameRun("Multiple runs - combined data");
				        			
				        			// Uses the same distance weighting as the day totals, but
				        			// against the stored run distance; run time and elevation are
				        			// summed, heart rate, speed and watts are weighted.
				        			double currWDistProp = currWorkoutDistance/(thisDay.getTrainingDistanceKmRun() + currWorkoutDistance);
				        			double oldDistProp = 1 -currWDistProp;
				        			
				        			thisDay.setTrainingDistanceKmRun(thisDay.getTrainingDistanceKmRun()+currWorkoutDistance);
				        			
				        			if(!alreadyReadFromStrava){
				        				thisDay.setTrainingAvgHeartrateRun(thisDay.getTrainingAvgHeartrateRun()*oldDistProp+ (currWorkoutHR*currWDistProp));
				        			}
				        			thisDay.setTrainingTimeRun(thisDay.getTrainingTimeRun() + currWorkoutDuration);
				        			thisDay.setTrainingSpeedRun(thisDay.getTrainingSpeedRun()*oldDistProp + (currWorkoutPace*currWDistProp));
				        			
				        			if(!alreadyReadFromStrava){
				        				thisDay.setTrainingElevationRun(thisDay.getTrainingElevationRun() + currWorkoutElevation);
				        			}
				        			
									if(!alreadyReadFromStrava){
										thisDay.setTrainingAvgWatts(thisDay.getTrainingAvgWatts()*oldDistProp + 
					        				(currWorkoutPower*currWDistProp));
									}
				        			
								}else{
									// First run of the day, or a repeat of the same distance: the
									// run fields take this workout's values directly.
									thisDay.setTrainingNameRun(currentWorkoutTitle);
				        			
									thisDay.setTrainingDistanceKmRun(currWorkoutDistance);
									
									if(!alreadyReadFromStrava){
										thisDay.setTrainingAvgHeartrateRun(currWorkoutHR);
									}
									thisDay.setTrainingTimeRun(currWorkoutDuration);
									thisDay.setTrainingSpeedRun(currWorkoutPace);
									
									if(!alreadyReadFromStrava){
										thisDay.setTrainingElevationRun(currWorkoutElevation);
									}
									
									if(!alreadyReadFromStrava){
										thisDay.setTrainingAvgWatts(currWorkoutPower);
									}
				        			
								}
					        		
				        		//combined training type from run, bike and swim distances
				        		if(thisDay.getTrainingDistanceKmBike() > 0){
				        			thisDay.setTrainingType("Running-Biking");
				        			if(thisDay.getTrainingDistanceKmSwim() > 0){
					        			thisDay.setTrainingType("Triathlon");
					        		}
				        		}else if(thisDay.getTrainingDistanceKmSwim() > 0){
				        			thisDay.setTrainingType("Running-Swimming");
				        			if(thisDay.getTrainingDistanceKmBike() > 0){
					        			thisDay.setTrainingType("Triathlon");
					        		}
				        		}else{
				        			thisDay.setTrainingType("Running");
				        		}
					     
					        }else if (currentWorkoutType.equalsIgnoreCase("Bike")){
					        	
					        	// Mirrors the run branch for bikes, using the stored bike distance
					        	// for the weights.
					        	if(thisDay.getTrainingDistanceKmBike() > 0 && thisDay.getTrainingDistanceKmBike() != currWorkoutDistance)
								{
									//several rides on this day: sum the totals, weight the averages by distance
									thisDay.setTrainingNameBike("Multiple rides - combined data");
									
									double currWDistProp = currWorkoutDistance/(thisDay.getTrainingDistanceKmBike() + currWorkoutDistance);
				        			double oldDistProp = 1 -currWDistProp;
									
									thisDay.setTrainingDistanceKmBike(thisDay.getTrainingDistanceKmBike()+currWorkoutDistance);

									if(!alreadyReadFromStrava){
										thisDay.setTrainingAvgHrBike(thisDay.getTrainingAvgHrBike()*oldDistProp+ (currWorkoutHR*currWDistProp));
									}
									thisDay.setTrainingTimeBike(thisDay.getTrainingTimeBike()+currWorkoutDuration);
									
									thisDay.setTrainingSpeedBike(thisDay.getTrainingSpeedBike()*oldDistProp + (currWorkoutPace*currWDistProp));
									
									if(!alreadyReadFromStrava){
										thisDay.setTrainingElevationBike(thisDay.getTrainingElevationBike() + currWorkoutElevation);
									}
									
									if(!alreadyReadFromStrava){
										thisDay.setTrainingAvgWatts(thisDay.getTrainingAvgWatts()*oldDistProp + 
					        				(currWorkoutPower*currWDistProp));
									}
		 	  	  				        
		 	  	        	}else{
		 	  	        		// First ride, or a ride whose distance equals the stored bike
		 	  	        		// distance, replaces the bike fields.
		 	  	        		thisDay.setTrainingNameBike(currentWorkoutTitle);
			 	  	        
			 	  	        	thisDay.setTrainingDistanceKmBike(currWorkoutDistance);
			        				
			        			if(!alreadyReadFromStrava){
			        				thisDay.setTrainingAvgHrBike(currWorkoutHR);
			        				
			        			}
			        			
			        			thisDay.setTrainingTimeBike(currWorkoutDuration);
			        			
			        			thisDay.setTrainingSpeedBike(currWorkoutPace);
			        			
			        			if(!alreadyReadFromStrava){
			        				thisDay.setTrainingElevationBike(currWorkoutElevation);
			        			}
			        			
			        			if(!alreadyReadFromStrava){
			        				thisDay.setTrainingAvgWatts(currWorkoutPower);
			        			}
								
		 	  	        	}
								
					        	// Recomputes the combined type from the bike side, so the stored
					        	// run and swim distances decide the name.
					        	if(thisDay.getTrainingDistanceKmRun() > 0){
					        		thisDay.setTrainingType("Running-Biking");
					        		if(thisDay.getTrainingDistanceKmSwim() > 0){
					        			thisDay.setTrainingType("Triathlon");
					        		}
				        		}else if(thisDay.getTrainingDistanceKmSwim() > 0){
				        			thisDay.setTrainingType("Biking-Swimming");
				        			if(thisDay.getTrainingDistanceKmRun() > 0){
					        			thisDay.setTrainingType("Triathlon");
					        		}
				        		}else{
				        			thisDay.setTrainingType("Biking");
				        		}
		 	  	        		
					        }else if(currentWorkoutType.equalsIgnoreCase("Swim")){
					        	
							    // Swims store no elevation or watts; heart rate is weighted and
							    // time summed the same way as for the other sports.
							    if(thisDay.getTrainingDistanceKmSwim() > 0 && thisDay.getTrainingDistanceKmSwim() != currWorkoutDistance)
								{
							    	if (TrainingFormatter.debugLogging) {
							    		Log.i(logTag, "theres two swimming activities for this day");
									}
							    	thisDay.setTrainingNameSwim("Multiple swims - combined data");
							    	
						        	double currWDistProp = currWorkoutDistance/(thisDay.getTrainingDistanceKmSwim() + currWorkoutDistance);
				        			double oldDistProp = 1 -currWDistProp;
							    	
							    	thisDay.setTrainingDistanceKmSwim(thisDay.getTrainingDistanceKmSwim()+currWorkoutDistance);
								

							    	if(!alreadyReadFromStrava){
										thisDay.setTrainingAvgHeartrateSwim(thisDay.getTrainingAvgHeartrateSwim()*oldDistProp+ (currWorkoutHR*currWDistProp));
				        			}
							    	
							    	thisDay.setTrainingTimeSwim(thisDay.getTrainingTimeSwim() + currWorkoutDuration);
							    	
							    	thisDay.setTrainingSpeedSwim(thisDay.getTrainingSpeedSwim()*oldDistProp + (currWorkoutPace*currWDistProp));
								
							    }else{
							    	thisDay.setTrainingNameSwim(currentWorkoutTitle);
							    	
	        						thisDay.setTrainingDistanceKmSwim(currWorkoutDistance);
	        						
        							if(!alreadyReadFromStrava){
        								thisDay.setTrainingAvgHeartrateSwim(currWorkoutHR);
				        			}
        							
        							thisDay.setTrainingTimeSwim(currWorkoutDuration);
	        						
        							thisDay.setTrainingSpeedSwim(currWorkoutPace);
							   		
								}
					            
					            // Same naming rule seen from the swim side; no run and no bike
					            // distance leaves "Swimming".
					            if(thisDay.getTrainingDistanceKmRun() > 0){
					        		thisDay.setTrainingType("Running-Swimming");
					        		if(thisDay.getTrainingDistanceKmBike() > 0){
					        			thisDay.setTrainingType("Triathlon");
					        		}
					        	}else if(thisDay.getTrainingDistanceKmBike() > 0){
				        			thisDay.setTrainingType("Biking-Swimming");
				        			if(thisDay.getTrainingDistanceKmRun() > 0){
					        			thisDay.setTrainingType("Triathlon");
					        		}
				        		}else{
					        		thisDay.setTrainingType("Swimming");
					        	}
					        	 
					        }else if(currentWorkoutType.equalsIgnoreCase("Rowing")
					        		||currentWorkoutType.equalsIgnoreCase("strength")
					        		||currentWorkoutType.equalsIgnoreCase("walk")
					        		||currentWorkoutType.equalsIgnoreCase("xc-ski")
					        		||currentWorkoutType.equalsIgnoreCase("ski")
					        		||currentWorkoutType.equalsIgnoreCase("x-train")
					        		||currentWorkoutType.equalsIgnoreCase("other")
					        		||currentWorkoutType.equalsIgnoreCase("skiing")){
				        		
				        		// A second activity merges only when the stored name of its type
				        		// equals the training type stored before this workout, compared
				        		// without regard to case. For example, "walk" matches the stored
				        		// "Walking". HR and pace are plain 2-way means,
				        		// not distance-weighted.
				        		if(thisDay.getDistance() > 0
				        				&& thisDay.getDistance() != currWorkoutDistance
				        				&& trainingTypeFor(currentWorkoutType).equalsIgnoreCase(storedTrainingType))
								{
									if (TrainingFormatter.debugLogging) {
										Log.i(logTag, "theres two activities, check if it is the same sport, can log only one otherwise");
									}
									
									// On a merge only heart rate, speed and times change; day
									// distance is not changed in this branch.
									thisDay.setActivityName("Multiple activities");
									
									if(!alreadyReadFromStrava){
										thisDay.setTrainingAvgHeartrate((currWorkoutHR+thisDay.getTrainingAvgHeartrate())/2);
									}
									thisDay.setTrainingAvgSpeed((currWorkoutPace+thisDay.getTrainingAvgSpeed())/2);
								
									thisDay.setTrainingTime(thisDay.getTrainingTime()+currWorkoutDuration);
									thisDay.setTrainingMovingTime(thisDay.getTrainingMovingTime()+currWorkoutDuration);
								
				        		}else{
									thisDay.setActivityName(currentWorkoutTitle);
									
				        			if(!alreadyReadFromStrava){
				        				thisDay.setTrainingAvgHeartrate(currWorkoutHR);
				        			}
				        			thisDay.setTrainingTime(currWorkoutDuration);
				        			
				        			thisDay.setTrainingMovingTime(currWorkoutDuration);
				        			thisDay.setTrainingAvgSpeed(currWorkoutPace);
				        		}
					        	
				        		// Sets the final type name; for "xc-ski" this replaces the "Nordic
				        		// Skiing" set earlier with "Skiing".
				        		if (currentWorkoutType.equalsIgnoreCase("Rowing")){
				        			thisDay.setTrainingType("Rowing");
				        		}else if (currentWorkoutType.equalsIgnoreCase("strength")){
				        			thisDay.setTrainingType("Conditioning");
				        		}else if (currentWorkoutType.equalsIgnoreCase("walk")){
				        			thisDay.setTrainingType("Walking");
				        		}else{
				        			if (currentWorkoutType.equalsIgnoreCase("xc-ski")){
					        			thisDay.setTrainingType("Skiing");
					        		}else if (currentWorkoutType.equalsIgnoreCase("ski")){
					        			thisDay.setTrainingType("Skiing");
					        		}else if (currentWorkoutType.equalsIgnoreCase("skiing")){
					        			thisDay.setTrainingType("Skiing");
					        		}else if (currentWorkoutType.equalsIgnoreCase("x-train")||currentWorkoutType.equalsIgnoreCase("other")){
					        			thisDay.setTrainingType("* Other *");
					        		}
				        		}
				        	}
					
					
					/**
					 * export coded activities for this day
					 */
					String codedType = "";
					String codedDistance = "";
					String codedDuration = "";
					String codedMovingDuration = "";
					String codedHR = "";
					String codedMaxHR = "";
					String codedElevation = "";
					String codedPace = "";
					String codedMaxSpeed = "";
					String codedCadence = "";
					String codedPower = "";
					String codedCalories = "";
					String codedTSS = "";
					
					if((currentWorkoutType != null)&&(currentWorkoutType.length() > 0)){
						codedType = currentWorkoutType;
					}
					if(currWorkoutDistance > 0){
						codedDistance = "" + currWorkoutDistance;
					}
					if(currWorkoutDuration > 0){
						codedDuration = "" +currWorkoutDuration;
					}
					if(currWorkoutDuration > 0){
						codedMovingDuration = "" +currWorkoutDuration;
					}
					if(currWorkoutHR > 0){
						codedHR = "" +currWorkoutHR;
					}
					if(currWorkoutMaxHR > 0){
						codedMaxHR = "" +currWorkoutMaxHR;
					}
					if(currWorkoutElevation > 0){
						codedElevation = "" +currWorkoutElevation;
					}
					if(currWorkoutPace > 0){
						codedPace = "" +currWorkoutPace;
					}
					if(currWorkoutMaxSpeed > 0){
						codedMaxSpeed = "" +currWorkoutMaxSpeed;
					}
					if(currWorkoutCadence > 0){
						codedCadence = "" +currWorkoutCadence;
					}
					if(currWorkoutPower > 0){
						codedPower = "" +currWorkoutPower;
					}
					if(currWorkoutCalories > 0){
						codedCalories = "" +currWorkoutCalories;
					}
					if(currTSS > 0){
						codedTSS = "" +currTSS;
					}
					
					// Display names for the coded record; a type without a case here, such as
					// "ski", keeps the text as received.
					String tempType = codedType;
					if (TrainingFormatter.debugLogging) {
						Log.i(logTag, "TP "+"tempType "+tempType);
					}
					
					//display names of the activity types
					if (tempType.equalsIgnoreCase("Bike")||tempType.equalsIgnoreCase("mtb")){
						tempType = "Biking";
					}else if (tempType.equalsIgnoreCase("run")){
						tempType = "Running";
					}else if (tempType.equalsIgnoreCase("swim")){
						tempType = "Swimming";
					}else if (tempType.equalsIgnoreCase("strength")){
						tempType = "Conditioning";
					}else if (tempType.equalsIgnoreCase("xc-ski")){
						tempType = "Nordic Skiing";
					}else if (tempType.equalsIgnoreCase("skiing")){
						tempType = "Skiing";
					}else if (tempType.equalsIgnoreCase("rowing")){
						tempType = "Rowing";
					}else if (tempType.equalsIgnoreCase("walk")){
						tempType = "Walking";
					}else if (tempType.equalsIgnoreCase("x-train")||tempType.equalsIgnoreCase("other")){
						tempType = "* Other *";
					}
					
					
					// Example for a run of 10000 over one hour with no other data: "Running |
					// 10000.0 | 3600.0 | 3600.0 | ..." with empty fields between the bars, ending
					// in " | TP |".
					String currActivityCoded = "" + tempType + " | " + codedDistance + " | " + codedDuration
							+ " | " + codedMovingDuration + " | " + codedHR + " | " + codedMaxHR + " | " + codedElevation + " | " +
							codedPace + " | "+ codedMaxSpeed + " | " +codedCadence + " | " +codedPower +" | "+ codedCalories + " | "
							+ codedTSS + " | TP |";
					
					// The record is appended only when the day was not already read; otherwise the
					// stored custom tag is kept unchanged.
					if(!alreadyReadFromStrava){
						if (TrainingFormatter.debugLogging) {
							Log.i(logTag, "currActivityCoded "+currActivityCoded);
						}
						
						// Replaces a null tag with an empty string so the concatenation below does
						// not insert the text "null".
						if(thisDay.getCustomTagName5()==null){
							thisDay.setCustomTagName5("");
						}
						
						if (TrainingFormatter.debugLogging) {
							Log.i(logTag, "currSummary.customTagName5 %@" + thisDay.getCustomTagName5());
						}
						
						if (TrainingFormatter.debugLogging) {
							Log.i(logTag, "Add it to current coded activities");
						}
						//AGGREGATE ALL, TO BE READ FOR NOTE IN ACTIVITIES TABLE
						thisDay.setCustomTagName5(thisDay.getCustomTagName5() + " ? " + currActivityCoded);
						
						if (TrainingFormatter.debugLogging) {
							Log.i(logTag, "currSummary.customTagName5 " + thisDay.getCustomTagName5());
						}
					}else{
						Log.i(logTag, "do not override: currSummary.customTagName5 " + thisDay.getCustomTagName5());
					}
					
					// Saves the per-sport fields and the coded tag once per supported workout.
					dailySummaryDao.open();
				    dailySummaryDao.update(thisDay.getId(),thisDay);
  					dailySummaryDao.close();

					}
			}
			
     	  
     	  // A total under 0.1 means no workout had TSS, so any TSS already stored on the day is
     	  // left alone; otherwise the summed TSS replaces it.
     	  if(finalTSS < 0.1){
				
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "Keep manual TSS "); 
				}
				
			}else{
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "Use TSS from workouts");
				}
				
				thisDay.setTss(finalTSS);
				dailySummaryDao.open();
				dailySummaryDao.update(thisDay.getId(),thisDay);
				dailySummaryDao.close();

			}
   }
}
