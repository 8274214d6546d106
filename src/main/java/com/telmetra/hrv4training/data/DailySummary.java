/*
 * Holds one day's values as plain fields with getter and setter pairs and no logic: each setter
 * stores what it is given without any check, and each getter returns it. Number fields start at 0,
 * and String and Date fields start at null, so a new object reads as a day with nothing recorded.
 * History reads timestamp, heartrate, rmssd and recoveryPoints from it. PopulationComparison
 * counts a day as measured only when rmssd is above 0.
 */
package com.telmetra.hrv4training.data;

import java.util.Date;

/**
 * One row of the table its DAO reads and writes; the fields are that table's columns.
 */
public class DailySummary {

	/**
	 * A long that is 0 in a new object. It is separate from measurementId (an int) and
	 * objectIdParse (a String), and nothing here links the three.
	 */
	private long id;
	/**
	 * An int that accepts any value; the default 0 cannot be told apart from a value that was
	 * never set.
	 */
	private int alcohol;
	/**
	 * Several values come in pairs with a second field ending in 2: avnn, hf, hr, lf, lfhf, pnn50,
	 * rmssd and sdnn. Each field of a pair is set on its own, and nothing keeps the two in step.
	 */
	private double avnn;
	private double avnn2;
	/**
	 * Diastolic and systolic are independent ints; nothing checks how the two relate.
	 */
	private int bloodPressureDiastolic;
	private int bloodPressureSystolic;
	/**
	 * Stored as an int, so any fractional part is lost before it reaches this field.
	 */
	private int breathsminute;
	/**
	 * calories is an int while caloriesBaseline is a double. The three calorie parts that follow
	 * are separate ints, and nothing keeps their sum equal to calories.
	 */
	private int calories;
	private double caloriesBaseline;
	private int caloriesLpa;
	private int caloriesMpa;
	private int caloriesVpa;
	/**
	 * An int like the other flag-style fields; any value is accepted, not only 0 and 1.
	 */
	private int camera;
	private int competitionDay;
	private String competitionType;
	/**
	 * A double with no range enforced here.
	 */
	private double confidence;
	/**
	 * The six tag names pair with the six customTagValue fields by number only, so name 3 belongs
	 * to value 3. An unset name is null and an unset value is 0.0.
	 */
	private String customTagName1;
	private String customTagName2;
	private String customTagName3;
	private String customTagName4;
	private String customTagName5;
	private String customTagName6;
	private double customTagValue1;
	private double customTagValue2;
	private double customTagValue3;
	private double customTagValue4;
	private double customTagValue5;
	private double customTagValue6;
	/**
	 * detectedTrend is a String kept apart from trendCv, trendHr, trendHrv and trendNormHrv; none
	 * of them is derived from another here.
	 */
	private String detectedTrend;
	private String dietType;
	private double distance;
	/**
	 * An int stored as given, with no check on its value.
	 */
	private int edited;
	private String email;
	private int energy;
	private int fatigue;
	private double fitnessPoints;
	/**
	 * History shows this field, not hr or hr2; the three are separate values with no link between
	 * them.
	 */
	private double heartrate;
	private double heartrateBaseline;
	/**
	 * heartratePresent, moodPresent, sleepPresent, tirednessPresent and trainingPresent are ints
	 * rather than booleans. Each is set apart from the value it goes with.
	 */
	private int heartratePresent;
	private double heartrateQuality;
	/**
	 * A separate Date from timestamp. Setting one leaves the other unchanged.
	 */
	private Date heartrateTimestamp;
	private double hf;
	private double hf2;
	private double hr;
	private double hr2;
	private double hrvAdvice;
	private double hrvBaseline;
	private double hrvSd;
	private String injury;
	private int isOrthostatic;
	private double lf;
	private double lf2;
	private double lfhf;
	private double lfhf2;
	private int linkStrava;
	private int linkTrainingPeaks;
	/**
	 * Latitude and longitude default to 0.0, so an unset location reads as the point 0, 0 rather
	 * than as missing.
	 */
	private double locationLatitude;
	private double locationLongitude;
	private String locationName;
	private int manual;
	private int manualCalories;
	private String manualDescription;
	private int manualSteps;
	private int manualTime;
	/**
	 * An int, unlike id, which is a long.
	 */
	private int measurementId;
	private int menstrualCycle;
	private int mood;
	private int moodPresent;
	private int muscles;
	private String objectIdParse;
	private double pnn50;
	private double pnn502;
	/**
	 * A double that History passes straight into its row format.
	 */
	private double recoveryPoints;
	/**
	 * PopulationComparison treats a value above 0 as a measurement, so the default 0 marks a day
	 * with none.
	 */
	private double rmssd;
	private double rmssd2;
	private int routineDay;
	private double sdnn;
	private double sdnn2;
	private int sickness;
	/**
	 * sleepAwake and sleepGoToBed are Dates, and sleepTime is an int stored on its own. No field
	 * here is computed from the others.
	 */
	private Date sleepAwake;
	private Date sleepGoToBed;
	private int sleepPresent;
	private int sleepQuality;
	private int sleepTime;
	private int steps;
	private double stepsBaseline;
	private int stress;
	private String supplements;
	private int time;
	private int timeLpa;
	private int timeMpa;
	private int timeVpa;
	private int timeconstant;
	/**
	 * History formats this as yyyy-MM-dd, so only its date part shows in the list.
	 */
	private Date timestamp;
	private int tiredness;
	private int tirednessPresent;
	/**
	 * An int stored as given; nothing in this class acts on it.
	 */
	private int toDelete;
	/**
	 * Training values have whole-session fields next to per-sport Bike, Run and Swim fields.
	 * Nothing adds the per-sport values into the totals.
	 */
	private double trainingAvgCadence;
	private double trainingAvgHeartrate;
	private double trainingAvgHeartrateRun;
	private double trainingAvgHeartrateSwim;
	/**
	 * The bike field is named with Hr, while the run and swim fields use Heartrate; the accessors
	 * follow the field names.
	 */
	private double trainingAvgHrBike;
	private double trainingAvgSpeed;
	private double trainingAvgWatts;
	private double trainingDistanceKm;
	private double trainingDistanceKmBike;
	private double trainingDistanceKmRun;
	private double trainingDistanceKmSwim;
	private double trainingEffort;
	private double trainingElevationBike;
	private double trainingElevationGain;
	private double trainingElevationRun;
	private int trainingIntensity;
	private double trainingKj;
	private String trainingLinkType;
	private double trainingMaxHeartrate;
	private double trainingMaxSpeed;
	private int trainingMotivation;
	private double trainingMovingTime;
	private String trainingNameBike;
	private String trainingNameRun;
	private String trainingNameSwim;
	private double trainingPerformance;
	private String trainingPhase;
	private int trainingPhysicalCondition;
	private int trainingPresent;
	private int trainingRpe;
	private int trainingSecond;
	private double trainingSpeedBike;
	private double trainingSpeedSwim;
	private double trainingSpeedRun;
	/**
	 * trainingTss and tss are two separate doubles; setting one leaves the other unchanged.
	 */
	private double trainingTss;
	private String trainingType;
	private String trainingTypeSecond;
	private double trainingVolume;
	private double trainingTime;
	private double trainingTimeBike;
	private double trainingTimeRun;
	private double trainingTimeSwim;
	private double tss;
	private Date trainingStart;
	private int traveling;
	private String trendCv;
	private String trendHr;
	private String trendHrv;
	private String trendNormHrv;
	private String trainingLoad;
	/**
	 * uploaded and uploadedDate are set independently.
	 */
	private int uploaded;
	private Date uploadedDate;
	private double vo2max;
	// Estimated 10 km running time in seconds (TrainingStatistics.updateLactateThreshold).
	private int lactateThreshold;

	public long getId() {
		return id;
	}

	/**
	 * No check is made for negative or repeated ids here.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public int getAlcohol() {
		return alcohol;
	}

	public void setAlcohol(int alcohol) {
		this.alcohol = alcohol;
	}

	public double getAvnn() {
		return avnn;
	}

	public void setAvnn(double avnn) {
		this.avnn = avnn;
	}

	public double getAvnn2() {
		return avnn2;
	}

	public void setAvnn2(double avnn2) {
		this.avnn2 = avnn2;
	}

	public int getBloodPressureDiastolic() {
		return bloodPressureDiastolic;
	}

	public void setBloodPressureDiastolic(int bloodPressureDiastolic) {
		this.bloodPressureDiastolic = bloodPressureDiastolic;
	}

	public int getBloodPressureSystolic() {
		return bloodPressureSystolic;
	}

	public void setBloodPressureSystolic(int bloodPressureSystolic) {
		this.bloodPressureSystolic = bloodPressureSystolic;
	}

	public int getBreathsminute() {
		return breathsminute;
	}

	public void setBreathsminute(int breathsminute) {
		this.breathsminute = breathsminute;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public double getCaloriesBaseline() {
		return caloriesBaseline;
	}

	public void setCaloriesBaseline(double caloriesBaseline) {
		this.caloriesBaseline = caloriesBaseline;
	}

	public int getCaloriesLpa() {
		return caloriesLpa;
	}

	public void setCaloriesLpa(int caloriesLpa) {
		this.caloriesLpa = caloriesLpa;
	}

	public int getCaloriesMpa() {
		return caloriesMpa;
	}

	public void setCaloriesMpa(int caloriesMpa) {
		this.caloriesMpa = caloriesMpa;
	}

	public int getCaloriesVpa() {
		return caloriesVpa;
	}

	public void setCaloriesVpa(int caloriesVpa) {
		this.caloriesVpa = caloriesVpa;
	}

	public int getCamera() {
		return camera;
	}

	public void setCamera(int camera) {
		this.camera = camera;
	}

	public int getCompetitionDay() {
		return competitionDay;
	}

	public void setCompetitionDay(int competitionDay) {
		this.competitionDay = competitionDay;
	}

	public String getCompetitionType() {
		return competitionType;
	}

	public void setCompetitionType(String competitionType) {
		this.competitionType = competitionType;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public String getCustomTagName1() {
		return customTagName1;
	}

	public void setCustomTagName1(String customTagName1) {
		this.customTagName1 = customTagName1;
	}

	public String getCustomTagName2() {
		return customTagName2;
	}

	public void setCustomTagName2(String customTagName2) {
		this.customTagName2 = customTagName2;
	}

	public String getCustomTagName3() {
		return customTagName3;
	}

	public void setCustomTagName3(String customTagName3) {
		this.customTagName3 = customTagName3;
	}

	public String getCustomTagName4() {
		return customTagName4;
	}

	public void setCustomTagName4(String customTagName4) {
		this.customTagName4 = customTagName4;
	}

	public String getCustomTagName5() {
		return customTagName5;
	}

	public void setCustomTagName5(String customTagName5) {
		this.customTagName5 = customTagName5;
	}

	public String getCustomTagName6() {
		return customTagName6;
	}

	public void setCustomTagName6(String customTagName6) {
		this.customTagName6 = customTagName6;
	}

	public double getCustomTagValue1() {
		return customTagValue1;
	}

	public void setCustomTagValue1(double customTagValue1) {
		this.customTagValue1 = customTagValue1;
	}

	public double getCustomTagValue2() {
		return customTagValue2;
	}

	public void setCustomTagValue2(double customTagValue2) {
		this.customTagValue2 = customTagValue2;
	}

	public double getCustomTagValue3() {
		return customTagValue3;
	}

	public void setCustomTagValue3(double customTagValue3) {
		this.customTagValue3 = customTagValue3;
	}

	public double getCustomTagValue4() {
		return customTagValue4;
	}

	public void setCustomTagValue4(double customTagValue4) {
		this.customTagValue4 = customTagValue4;
	}

	public double getCustomTagValue5() {
		return customTagValue5;
	}

	public void setCustomTagValue5(double customTagValue5) {
		this.customTagValue5 = customTagValue5;
	}

	public double getCustomTagValue6() {
		return customTagValue6;
	}

	public void setCustomTagValue6(double customTagValue6) {
		this.customTagValue6 = customTagValue6;
	}

	public String getDetectedTrend() {
		return detectedTrend;
	}

	public void setDetectedTrend(String detectedTrend) {
		this.detectedTrend = detectedTrend;
	}

	public String getDietType() {
		return dietType;
	}

	public void setDietType(String dietType) {
		this.dietType = dietType;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getEdited() {
		return edited;
	}

	public void setEdited(int edited) {
		this.edited = edited;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getEnergy() {
		return energy;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public int getFatigue() {
		return fatigue;
	}

	public void setFatigue(int fatigue) {
		this.fatigue = fatigue;
	}

	public double getFitnessPoints() {
		return fitnessPoints;
	}

	public void setFitnessPoints(double fitnessPoints) {
		this.fitnessPoints = fitnessPoints;
	}

	public double getHeartrate() {
		return heartrate;
	}

	public void setHeartrate(double heartrate) {
		this.heartrate = heartrate;
	}

	public double getHeartrateBaseline() {
		return heartrateBaseline;
	}

	public void setHeartrateBaseline(double heartrateBaseline) {
		this.heartrateBaseline = heartrateBaseline;
	}

	public int getHeartratePresent() {
		return heartratePresent;
	}

	public void setHeartratePresent(int heartratePresent) {
		this.heartratePresent = heartratePresent;
	}

	public double getHeartrateQuality() {
		return heartrateQuality;
	}

	public void setHeartrateQuality(double heartrateQuality) {
		this.heartrateQuality = heartrateQuality;
	}

	/**
	 * Returns the same Date object the setter received, not a copy, so later changes to that
	 * object show here too.
	 */
	public Date getHeartrateTimestamp() {
		return heartrateTimestamp;
	}

	/**
	 * Keeps the caller's Date object itself; changing it afterwards changes this row.
	 */
	public void setHeartrateTimestamp(Date heartrateTimestamp) {
		this.heartrateTimestamp = heartrateTimestamp;
	}

	public double getHf() {
		return hf;
	}

	public void setHf(double hf) {
		this.hf = hf;
	}

	public double getHf2() {
		return hf2;
	}

	public void setHf2(double hf2) {
		this.hf2 = hf2;
	}

	public double getHr() {
		return hr;
	}

	public void setHr(double hr) {
		this.hr = hr;
	}

	public double getHr2() {
		return hr2;
	}

	public void setHr2(double hr2) {
		this.hr2 = hr2;
	}

	public double getHrvAdvice() {
		return hrvAdvice;
	}

	public void setHrvAdvice(double hrvAdvice) {
		this.hrvAdvice = hrvAdvice;
	}

	public double getHrvBaseline() {
		return hrvBaseline;
	}

	public void setHrvBaseline(double hrvBaseline) {
		this.hrvBaseline = hrvBaseline;
	}

	public double getHrvSd() {
		return hrvSd;
	}

	public void setHrvSd(double hrvSd) {
		this.hrvSd = hrvSd;
	}

	public String getInjury() {
		return injury;
	}

	public void setInjury(String injury) {
		this.injury = injury;
	}

	public int getIsOrthostatic() {
		return isOrthostatic;
	}

	public void setIsOrthostatic(int isOrthostatic) {
		this.isOrthostatic = isOrthostatic;
	}

	public double getLf() {
		return lf;
	}

	public void setLf(double lf) {
		this.lf = lf;
	}

	public double getLf2() {
		return lf2;
	}

	public void setLf2(double lf2) {
		this.lf2 = lf2;
	}

	public double getLfhf() {
		return lfhf;
	}

	public void setLfhf(double lfhf) {
		this.lfhf = lfhf;
	}

	public double getLfhf2() {
		return lfhf2;
	}

	public void setLfhf2(double lfhf2) {
		this.lfhf2 = lfhf2;
	}

	public int getLinkStrava() {
		return linkStrava;
	}

	public void setLinkStrava(int linkStrava) {
		this.linkStrava = linkStrava;
	}

	public int getLinkTrainingPeaks() {
		return linkTrainingPeaks;
	}

	public void setLinkTrainingPeaks(int linkTrainingPeaks) {
		this.linkTrainingPeaks = linkTrainingPeaks;
	}

	public double getLocationLatitude() {
		return locationLatitude;
	}

	public void setLocationLatitude(double locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public double getLocationLongitude() {
		return locationLongitude;
	}

	public void setLocationLongitude(double locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public int getManual() {
		return manual;
	}

	public void setManual(int manual) {
		this.manual = manual;
	}

	public int getManualCalories() {
		return manualCalories;
	}

	public void setManualCalories(int manualCalories) {
		this.manualCalories = manualCalories;
	}

	public String getManualDescription() {
		return manualDescription;
	}

	public void setManualDescription(String manualDescription) {
		this.manualDescription = manualDescription;
	}

	public int getManualSteps() {
		return manualSteps;
	}

	public void setManualSteps(int manualSteps) {
		this.manualSteps = manualSteps;
	}

	public int getManualTime() {
		return manualTime;
	}

	public void setManualTime(int manualTime) {
		this.manualTime = manualTime;
	}

	public int getMeasurementId() {
		return measurementId;
	}

	public void setMeasurementId(int measurementId) {
		this.measurementId = measurementId;
	}

	public int getMenstrualCycle() {
		return menstrualCycle;
	}

	public void setMenstrualCycle(int menstrualCycle) {
		this.menstrualCycle = menstrualCycle;
	}

	public int getMood() {
		return mood;
	}

	public void setMood(int mood) {
		this.mood = mood;
	}

	public int getMoodPresent() {
		return moodPresent;
	}

	public void setMoodPresent(int moodPresent) {
		this.moodPresent = moodPresent;
	}

	public int getMuscles() {
		return muscles;
	}

	public void setMuscles(int muscles) {
		this.muscles = muscles;
	}

	public String getObjectIdParse() {
		return objectIdParse;
	}

	public void setObjectIdParse(String objectIdParse) {
		this.objectIdParse = objectIdParse;
	}

	public double getPnn50() {
		return pnn50;
	}

	public void setPnn50(double pnn50) {
		this.pnn50 = pnn50;
	}

	public double getPnn502() {
		return pnn502;
	}

	public void setPnn502(double pnn502) {
		this.pnn502 = pnn502;
	}

	public double getRecoveryPoints() {
		return recoveryPoints;
	}

	/**
	 * Any double is accepted, including negative values.
	 */
	public void setRecoveryPoints(double recoveryPoints) {
		this.recoveryPoints = recoveryPoints;
	}

	public double getRmssd() {
		return rmssd;
	}

	/**
	 * Setting 0 makes PopulationComparison pass over this day when it looks for the newest
	 * measurement.
	 */
	public void setRmssd(double rmssd) {
		this.rmssd = rmssd;
	}

	public double getRmssd2() {
		return rmssd2;
	}

	public void setRmssd2(double rmssd2) {
		this.rmssd2 = rmssd2;
	}

	public int getRoutineDay() {
		return routineDay;
	}

	public void setRoutineDay(int routineDay) {
		this.routineDay = routineDay;
	}

	public double getSdnn() {
		return sdnn;
	}

	public void setSdnn(double sdnn) {
		this.sdnn = sdnn;
	}

	public double getSdnn2() {
		return sdnn2;
	}

	public void setSdnn2(double sdnn2) {
		this.sdnn2 = sdnn2;
	}

	public int getSickness() {
		return sickness;
	}

	public void setSickness(int sickness) {
		this.sickness = sickness;
	}

	public Date getSleepAwake() {
		return sleepAwake;
	}

	public void setSleepAwake(Date sleepAwake) {
		this.sleepAwake = sleepAwake;
	}

	public Date getSleepGoToBed() {
		return sleepGoToBed;
	}

	public void setSleepGoToBed(Date sleepGoToBed) {
		this.sleepGoToBed = sleepGoToBed;
	}

	public int getSleepPresent() {
		return sleepPresent;
	}

	public void setSleepPresent(int sleepPresent) {
		this.sleepPresent = sleepPresent;
	}

	public int getSleepQuality() {
		return sleepQuality;
	}

	public void setSleepQuality(int sleepQuality) {
		this.sleepQuality = sleepQuality;
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public double getStepsBaseline() {
		return stepsBaseline;
	}

	public void setStepsBaseline(double stepsBaseline) {
		this.stepsBaseline = stepsBaseline;
	}

	public int getStress() {
		return stress;
	}

	public void setStress(int stress) {
		this.stress = stress;
	}

	public String getSupplements() {
		return supplements;
	}

	public void setSupplements(String supplements) {
		this.supplements = supplements;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getTimeLpa() {
		return timeLpa;
	}

	public void setTimeLpa(int timeLpa) {
		this.timeLpa = timeLpa;
	}

	public int getTimeMpa() {
		return timeMpa;
	}

	public void setTimeMpa(int timeMpa) {
		this.timeMpa = timeMpa;
	}

	public int getTimeVpa() {
		return timeVpa;
	}

	public void setTimeVpa(int timeVpa) {
		this.timeVpa = timeVpa;
	}

	public int getTimeconstant() {
		return timeconstant;
	}

	public void setTimeconstant(int timeconstant) {
		this.timeconstant = timeconstant;
	}

	/**
	 * Returns the stored Date object itself, or null if the timestamp was never set.
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Keeps the given Date object by reference, like the other Date setters.
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public int getTiredness() {
		return tiredness;
	}

	public void setTiredness(int tiredness) {
		this.tiredness = tiredness;
	}

	public int getTirednessPresent() {
		return tirednessPresent;
	}

	public void setTirednessPresent(int tirednessPresent) {
		this.tirednessPresent = tirednessPresent;
	}

	public int getToDelete() {
		return toDelete;
	}

	public void setToDelete(int toDelete) {
		this.toDelete = toDelete;
	}

	public double getTrainingAvgCadence() {
		return trainingAvgCadence;
	}

	public void setTrainingAvgCadence(double trainingAvgCadence) {
		this.trainingAvgCadence = trainingAvgCadence;
	}

	public double getTrainingAvgHeartrate() {
		return trainingAvgHeartrate;
	}

	public void setTrainingAvgHeartrate(double trainingAvgHeartrate) {
		this.trainingAvgHeartrate = trainingAvgHeartrate;
	}

	public double getTrainingAvgHeartrateRun() {
		return trainingAvgHeartrateRun;
	}

	public void setTrainingAvgHeartrateRun(double trainingAvgHeartrateRun) {
		this.trainingAvgHeartrateRun = trainingAvgHeartrateRun;
	}

	public double getTrainingAvgHeartrateSwim() {
		return trainingAvgHeartrateSwim;
	}

	public void setTrainingAvgHeartrateSwim(double trainingAvgHeartrateSwim) {
		this.trainingAvgHeartrateSwim = trainingAvgHeartrateSwim;
	}

	public double getTrainingAvgHrBike() {
		return trainingAvgHrBike;
	}

	public void setTrainingAvgHrBike(double trainingAvgHrBike) {
		this.trainingAvgHrBike = trainingAvgHrBike;
	}

	public double getTrainingAvgSpeed() {
		return trainingAvgSpeed;
	}

	public void setTrainingAvgSpeed(double trainingAvgSpeed) {
		this.trainingAvgSpeed = trainingAvgSpeed;
	}

	public double getTrainingAvgWatts() {
		return trainingAvgWatts;
	}

	public void setTrainingAvgWatts(double trainingAvgWatts) {
		this.trainingAvgWatts = trainingAvgWatts;
	}

	public double getTrainingDistanceKm() {
		return trainingDistanceKm;
	}

	public void setTrainingDistanceKm(double trainingDistanceKm) {
		this.trainingDistanceKm = trainingDistanceKm;
	}

	public double getTrainingDistanceKmBike() {
		return trainingDistanceKmBike;
	}

	public void setTrainingDistanceKmBike(double trainingDistanceKmBike) {
		this.trainingDistanceKmBike = trainingDistanceKmBike;
	}

	public double getTrainingDistanceKmRun() {
		return trainingDistanceKmRun;
	}

	public void setTrainingDistanceKmRun(double trainingDistanceKmRun) {
		this.trainingDistanceKmRun = trainingDistanceKmRun;
	}

	public double getTrainingDistanceKmSwim() {
		return trainingDistanceKmSwim;
	}

	public void setTrainingDistanceKmSwim(double trainingDistanceKmSwim) {
		this.trainingDistanceKmSwim = trainingDistanceKmSwim;
	}

	public double getTrainingEffort() {
		return trainingEffort;
	}

	public void setTrainingEffort(double trainingEffort) {
		this.trainingEffort = trainingEffort;
	}

	public double getTrainingElevationBike() {
		return trainingElevationBike;
	}

	public void setTrainingElevationBike(double trainingElevationBike) {
		this.trainingElevationBike = trainingElevationBike;
	}

	public double getTrainingElevationGain() {
		return trainingElevationGain;
	}

	public void setTrainingElevationGain(double trainingElevationGain) {
		this.trainingElevationGain = trainingElevationGain;
	}

	public double getTrainingElevationRun() {
		return trainingElevationRun;
	}

	public void setTrainingElevationRun(double trainingElevationRun) {
		this.trainingElevationRun = trainingElevationRun;
	}

	public int getTrainingIntensity() {
		return trainingIntensity;
	}

	public void setTrainingIntensity(int trainingIntensity) {
		this.trainingIntensity = trainingIntensity;
	}

	public double getTrainingKj() {
		return trainingKj;
	}

	public void setTrainingKj(double trainingKj) {
		this.trainingKj = trainingKj;
	}

	public String getTrainingLinkType() {
		return trainingLinkType;
	}

	public void setTrainingLinkType(String trainingLinkType) {
		this.trainingLinkType = trainingLinkType;
	}

	public double getTrainingMaxHeartrate() {
		return trainingMaxHeartrate;
	}

	public void setTrainingMaxHeartrate(double trainingMaxHeartrate) {
		this.trainingMaxHeartrate = trainingMaxHeartrate;
	}

	public double getTrainingMaxSpeed() {
		return trainingMaxSpeed;
	}

	public void setTrainingMaxSpeed(double trainingMaxSpeed) {
		this.trainingMaxSpeed = trainingMaxSpeed;
	}

	public int getTrainingMotivation() {
		return trainingMotivation;
	}

	public void setTrainingMotivation(int trainingMotivation) {
		this.trainingMotivation = trainingMotivation;
	}

	public double getTrainingMovingTime() {
		return trainingMovingTime;
	}

	public void setTrainingMovingTime(double trainingMovingTime) {
		this.trainingMovingTime = trainingMovingTime;
	}

	public String getTrainingNameBike() {
		return trainingNameBike;
	}

	public void setTrainingNameBike(String trainingNameBike) {
		this.trainingNameBike = trainingNameBike;
	}

	public String getTrainingNameRun() {
		return trainingNameRun;
	}

	public void setTrainingNameRun(String trainingNameRun) {
		this.trainingNameRun = trainingNameRun;
	}

	public String getTrainingNameSwim() {
		return trainingNameSwim;
	}

	public void setTrainingNameSwim(String trainingNameSwim) {
		this.trainingNameSwim = trainingNameSwim;
	}

	public double getTrainingPerformance() {
		return trainingPerformance;
	}

	public void setTrainingPerformance(double trainingPerformance) {
		this.trainingPerformance = trainingPerformance;
	}

	public String getTrainingPhase() {
		return trainingPhase;
	}

	public void setTrainingPhase(String trainingPhase) {
		this.trainingPhase = trainingPhase;
	}

	public int getTrainingPhysicalCondition() {
		return trainingPhysicalCondition;
	}

	public void setTrainingPhysicalCondition(int trainingPhysicalCondition) {
		this.trainingPhysicalCondition = trainingPhysicalCondition;
	}

	public int getTrainingPresent() {
		return trainingPresent;
	}

	public void setTrainingPresent(int trainingPresent) {
		this.trainingPresent = trainingPresent;
	}

	public int getTrainingRpe() {
		return trainingRpe;
	}

	public void setTrainingRpe(int trainingRpe) {
		this.trainingRpe = trainingRpe;
	}

	public int getTrainingSecond() {
		return trainingSecond;
	}

	public void setTrainingSecond(int trainingSecond) {
		this.trainingSecond = trainingSecond;
	}

	public double getTrainingSpeedBike() {
		return trainingSpeedBike;
	}

	public void setTrainingSpeedBike(double trainingSpeedBike) {
		this.trainingSpeedBike = trainingSpeedBike;
	}

	public double getTrainingSpeedSwim() {
		return trainingSpeedSwim;
	}

	public void setTrainingSpeedSwim(double trainingSpeedSwim) {
		this.trainingSpeedSwim = trainingSpeedSwim;
	}

	public double getTrainingSpeedRun() {
		return trainingSpeedRun;
	}

	public void setTrainingSpeedRun(double trainingSpeedRun) {
		this.trainingSpeedRun = trainingSpeedRun;
	}

	public double getTrainingTss() {
		return trainingTss;
	}

	public void setTrainingTss(double trainingTss) {
		this.trainingTss = trainingTss;
	}

	public String getTrainingType() {
		return trainingType;
	}

	public void setTrainingType(String trainingType) {
		this.trainingType = trainingType;
	}

	public String getTrainingTypeSecond() {
		return trainingTypeSecond;
	}

	public void setTrainingTypeSecond(String trainingTypeSecond) {
		this.trainingTypeSecond = trainingTypeSecond;
	}

	public double getTrainingVolume() {
		return trainingVolume;
	}

	public void setTrainingVolume(double trainingVolume) {
		this.trainingVolume = trainingVolume;
	}

	public double getTrainingTime() {
		return trainingTime;
	}

	public void setTrainingTime(double trainingTime) {
		this.trainingTime = trainingTime;
	}

	public double getTrainingTimeBike() {
		return trainingTimeBike;
	}

	public void setTrainingTimeBike(double trainingTimeBike) {
		this.trainingTimeBike = trainingTimeBike;
	}

	public double getTrainingTimeRun() {
		return trainingTimeRun;
	}

	public void setTrainingTimeRun(double trainingTimeRun) {
		this.trainingTimeRun = trainingTimeRun;
	}

	public double getTrainingTimeSwim() {
		return trainingTimeSwim;
	}

	public void setTrainingTimeSwim(double trainingTimeSwim) {
		this.trainingTimeSwim = trainingTimeSwim;
	}

	public double getTss() {
		return tss;
	}

	public void setTss(double tss) {
		this.tss = tss;
	}

	public Date getTrainingStart() {
		return trainingStart;
	}

	public void setTrainingStart(Date trainingStart) {
		this.trainingStart = trainingStart;
	}

	public int getTraveling() {
		return traveling;
	}

	public void setTraveling(int traveling) {
		this.traveling = traveling;
	}

	public String getTrendCv() {
		return trendCv;
	}

	public void setTrendCv(String trendCv) {
		this.trendCv = trendCv;
	}

	public String getTrendHr() {
		return trendHr;
	}

	public void setTrendHr(String trendHr) {
		this.trendHr = trendHr;
	}

	public String getTrendHrv() {
		return trendHrv;
	}

	public void setTrendHrv(String trendHrv) {
		this.trendHrv = trendHrv;
	}

	public String getTrendNormHrv() {
		return trendNormHrv;
	}

	public void setTrendNormHrv(String trendNormHrv) {
		this.trendNormHrv = trendNormHrv;
	}

	public String getTrainingLoad() {
		return trainingLoad;
	}

	public void setTrainingLoad(String trainingLoad) {
		this.trainingLoad = trainingLoad;
	}

	public int getUploaded() {
		return uploaded;
	}

	public void setUploaded(int uploaded) {
		this.uploaded = uploaded;
	}

	public Date getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(Date uploadedDate) {
		this.uploadedDate = uploadedDate;
	}

	public double getVo2max() {
		return vo2max;
	}

	public void setVo2max(double vo2max) {
		this.vo2max = vo2max;
	}

	public int getLactateThreshold() {
		return lactateThreshold;
	}

	/**
	 * Seconds as an int: 2,400 stands for 40 minutes and 3,000 for 50.
	 */
	public void setLactateThreshold(int lactateThreshold) {
		this.lactateThreshold = lactateThreshold;
	}

	// Not columns of the table: kept on the object only. The day's UTC offset in seconds is set by
	// the tags screen; the daily message, the weight that the personal data screen writes
	// (weight in grams) and the imported workout's title have no column either, so a row read back
	// from the table has none of them.
	private int utcOffset;
	/**
	 * null in a new object.
	 */
	private String dailyMessage;
	/**
	 * An int kept next to weight and set separately from it; it defaults to 0.
	 */
	private int hasWeight;
	private int weight;
	private String activityName;

	public int getUtcOffset() {
		return utcOffset;
	}

	/**
	 * Seconds as an int: 3,600 stands for one hour and 19,800 for five and a half hours.
	 */
	public void setUtcOffset(int utcOffset) {
		this.utcOffset = utcOffset;
	}

	public String getDailyMessage() {
		return dailyMessage;
	}

	public void setHasWeight(int hasWeight) {
		this.hasWeight = hasWeight;
	}

	/**
	 * Grams as an int: 72,500 stands for 72.5 kg, so the finest step is 1 g.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

}
