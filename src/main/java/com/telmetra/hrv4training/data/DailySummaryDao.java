/*
 * Maps rows of the SQLite table daily_summaries to DailySummary objects and back, through a single
 * writable database handle taken from DatabaseHelper. A caller constructs the DAO, calls open()
 * before any insert, update or query, and calls close() when finished, because every other method
 * works through the db field that open() sets. insert() writes a row of defaults and reads it back
 * through toSummary(), and update() overwrites the columns of an existing row from a DailySummary.
 * The query methods differ only in their filter, sort order and row limit, and all of them read
 * through the shared columns projection, whose order toSummary() depends on by index. Dates are
 * stored as epoch milliseconds, with 0 written wherever a date is missing.
 */
package com.telmetra.hrv4training.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmetra.hrv4training.utilities.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no cached rows, so each query reflects whatever daily_summaries contains at the moment it
 * runs.
 */
public class DailySummaryDao {

	/**
	 * Set only by open(), so it is null until then, and an insert, update or query made before
	 * open() fails with a NullPointerException.
	 */
	private SQLiteDatabase db;
	/**
	 * Created in the constructor and owns the connection; close() goes through the helper rather
	 * than through db.
	 */
	private DatabaseHelper helper;
	/**
	 * Projection shared by every query: the name at position i here must be the column read at
	 * index i in toSummary(), for example timestamp is entry 93 and is read with getLong(93). The
	 * order is positional, not alphabetical (training_volume comes before training_time, and tss
	 * sits between training_time_swim and training_start), so adding, removing or moving a name
	 * needs the same change in toSummary().
	 */
	private String[] columns = { "_id",
			"alcohol", 
			"avnn",
			"avnn2",
			"blood_pressure_diastolic",
			"blood_pressure_systolic",
			"breathsminute", 
			"calories",
			"calories_baseline",
			"calories_lpa", 
			"calories_mpa", 
			"calories_vpa",
			"camera",
			"competition_day",
			"competition_type", 
			"confidence",
			"custom_tag_name1", 
			"custom_tag_name2",
			"custom_tag_name3", 
			"custom_tag_name4",
			"custom_tag_name5", 
			"custom_tag_name6",
			"custom_tag_value1",
			"custom_tag_value2",
			"custom_tag_value3",
			"custom_tag_value4",
			"custom_tag_value5",
			"custom_tag_value6",
			"detected_trend",
			"diet_type",
			"distance",
			"edited",
			"email",
			"energy",
			"fatigue",
			"fitness_points",
			"heartrate",
			"heartrate_baseline",
			"heartrate_present",
			"heartrate_quality",
			"heartrate_timestamp",
			"hf",
			"hf2",
			"hr",
			"hr2",
			"hrv_advice",
			"hrv_baseline",
			"hrv_sd",
			"injury",
			"is_orthostatic",
			"lf",
			"lf2",
			"lfhf",
			"lfhf2",
			"link_strava",
			"link_training_peaks",
			"location_latitude",
			"location_longitude",
			"location_name",
			"manual",
			"manual_calories",
			"manual_description",
			"manual_steps",
			"manual_time",
			"measurement_id",
			"menstrual_cycle",
			"mood",
			"mood_present",
			"muscles",
			"object_id_parse",
			"pnn50",
			"pnn502",
			"recovery_points",
			"rmssd",
			"rmssd2",
			"routine_day",
			"sdnn",
			"sdnn2",
			"sickness",
			"sleep_awake",
			"sleep_go_to_bed",
			"sleep_present",
			"sleep_quality",
			"sleep_time",
			"steps",
			"steps_baseline",
			"stress",
			"supplements",
			"time",
			"time_lpa",
			"time_mpa",
			"time_vpa",
			"timeconstant",
			"timestamp",
			"tiredness",
			"tiredness_present",
			"to_delete",
			"training_avg_cadence",
			"training_avg_heartrate",
			"training_avg_heartrate_run",
			"training_avg_heartrate_swim",
			"training_avg_hr_bike",
			"training_avg_speed",
			"training_avg_watts",
			"training_distance_km",
			"training_distance_km_bike",
			"training_distance_km_run",
			"training_distance_km_swim",
			"training_effort",
			"training_elevation_bike",
			"training_elevation_gain",
			"training_elevation_run",
			"training_intensity",
			"training_kj",
			"training_link_type",
			"training_max_heartrate",
			"training_max_speed",
			"training_motivation",
			"training_moving_time",
			"training_name_bike",
			"training_name_run",
			"training_name_swim",
			"training_performance",
			"training_phase",
			"training_physical_condition",
			"training_present",
			"training_rpe",
			"training_second",
			"training_speed_bike",
			"training_speed_swim",
			"training_speed_run",
			"training_tss",
			"training_type",
			"training_type_second",
			"training_volume",
			"training_time",
			"training_time_bike",
			"training_time_run",
			"training_time_swim",
			"tss",
			"training_start",
			"traveling",
			"trend_cv",
			"trend_hr",
			"trend_hrv",
			"trend_norm_hrv",
			"training_load",
			"uploaded",
			"uploaded_date",
			"vo2max",
			"lactate_threshold" };

	/**
	 * Only builds the helper; no database is opened until open() is called.
	 */
	public DailySummaryDao(Context context) {
		helper = new DatabaseHelper(context);
	}

	/**
	 * Asks for a writable handle because insert() and update() write through the same db field
	 * that the queries read from.
	 */
	public void open() {
		db = helper.getWritableDatabase();
	}

	/**
	 * Closes the database held by the helper; db still refers to the closed handle afterwards, so
	 * open() must be called again before any further use.
	 */
	public void close() {
		helper.close();
	}

	/**
	 * Creates a row for the given moment and account, with every other column at a neutral
	 * default: 0 for numbers, flags and dates, an empty string for text. The new row is then read
	 * back through the columns projection so the returned DailySummary carries the generated _id,
	 * which callers later pass to update() as its key. timestamp must not be null, because
	 * getTime() is called on it.
	 */
	public DailySummary insert(Date timestamp, String email) {

		// Set the values
		ContentValues values = new ContentValues();
		// _id is never put, so SQLite assigns it, and the row id that insert() returns becomes the
		// lookup key for the read-back query.
		values.put("alcohol", 0); 
		values.put("avnn", 0);
		values.put("avnn2", 0);
		values.put("blood_pressure_diastolic", 0);
		values.put("blood_pressure_systolic", 0);
		values.put("breathsminute", 0); 
		values.put("calories", 0);
		values.put("calories_baseline", 0);
		values.put("calories_lpa", 0); 
		values.put("calories_mpa", 0); 
		values.put("calories_vpa", 0);
		values.put("camera", 0);
		values.put("competition_day", 0);
		values.put("competition_type", 0); 
		values.put("confidence", 0);
		// Text columns start as an empty string rather than null, the same value update() writes
		// when a string field is null.
		values.put("custom_tag_name1", ""); 
		values.put("custom_tag_name2","");
		values.put("custom_tag_name3", ""); 
		values.put("custom_tag_name4","");
		values.put("custom_tag_name5", ""); 
		values.put("custom_tag_name6","");
		values.put("custom_tag_value1", 0);
		values.put("custom_tag_value2", 0);
		values.put("custom_tag_value3", 0);
		values.put("custom_tag_value4", 0);
		values.put("custom_tag_value5", 0);
		values.put("custom_tag_value6", 0);
		values.put("detected_trend", "");
		values.put("diet_type", "");
		values.put("distance", 0);
		values.put("edited", 0);
		// Besides timestamp, email is the only value taken from the caller; it is stored as given.
		values.put("email", email);
		values.put("energy", 0);
		values.put("fatigue", 0);
		values.put("fitness_points", 0);
		values.put("heartrate", 0);
		values.put("heartrate_baseline", 0);
		values.put("heartrate_present", 0);
		values.put("heartrate_quality", 0);
		// Date columns hold epoch milliseconds, so this 0 is read back by toSummary() as new
		// Date(0), the epoch, not as null.
		values.put("heartrate_timestamp", 0);
		values.put("hf", 0);
		values.put("hf2", 0);
		values.put("hr", 0);
		values.put("hr2", 0);
		values.put("hrv_advice", 0);
		values.put("hrv_baseline", 0);
		values.put("hrv_sd", 0);
		values.put("injury", "");
		values.put("is_orthostatic", 0);
		values.put("lf", 0);
		values.put("lf2", 0); 
		values.put("lfhf", 0); 
		values.put("lfhf2", 0); 
		values.put("link_strava", 0); 
		values.put("link_training_peaks", 0);
		values.put("location_latitude", 0);
		values.put("location_longitude", 0);
		values.put("location_name", "");
		values.put("manual", 0);
		values.put("manual_calories", 0);
		values.put("manual_description","");
		values.put("manual_steps", 0);
		values.put("manual_time", 0);
		values.put("measurement_id", 0);
		values.put("menstrual_cycle", 0);
		values.put("mood", 0);
		values.put("mood_present", 0);
		values.put("muscles", 0);
		values.put("object_id_parse", "");
		values.put("pnn50", 0);
		values.put("pnn502", 0);
		values.put("recovery_points", 0);
		values.put("rmssd", 0);
		values.put("rmssd2", 0);
		values.put("routine_day", 0);
		values.put("sdnn", 0);
		values.put("sdnn2", 0);
		values.put("sickness", 0);
		values.put("sleep_awake", 0);
		values.put("sleep_go_to_bed", 0);
		values.put("sleep_present", 0);
		values.put("sleep_quality", 0);
		values.put("sleep_time", 0);
		values.put("steps", 0);
		values.put("steps_baseline", 0);
		values.put("stress", 0);
		values.put("supplements", "");
		values.put("time", 0);
		values.put("time_lpa", 0);
		values.put("time_mpa", 0);
		values.put("time_vpa", 0);
		values.put("timeconstant", 0);
		// The row's own moment in milliseconds since the epoch; every range query below compares
		// against this number.
		values.put("timestamp", timestamp.getTime());
		values.put("tiredness", 0);
		values.put("tiredness_present", 0);
		values.put("to_delete", 0);
		values.put("training_avg_cadence", 0);
		values.put("training_avg_heartrate", 0);
		values.put("training_avg_heartrate_run", 0);
		values.put("training_avg_heartrate_swim", 0);
		values.put("training_avg_hr_bike", 0);
		values.put("training_avg_speed", 0);
		values.put("training_avg_watts", 0);
		values.put("training_distance_km",0);
		values.put("training_distance_km_bike", 0);
		values.put("training_distance_km_run", 0);
		values.put("training_distance_km_swim",0);
		values.put("training_effort", 0);
		values.put("training_elevation_bike",0);
		values.put("training_elevation_gain", 0);
		values.put("training_elevation_run",0);
		values.put("training_intensity", 0);
		values.put("training_kj", 0);
		values.put("training_link_type", "");
		values.put("training_max_heartrate", 0);
		values.put("training_max_speed", 0);
		values.put("training_motivation", 0);
		values.put("training_moving_time", 0);
		values.put("training_name_bike", "");
		values.put("training_name_run", "");
		values.put("training_name_swim", "");
		values.put("training_performance",0);
		values.put("training_phase", "");
		values.put("training_physical_condition",0);
		values.put("training_present", 0);
		values.put("training_rpe", 0);
		values.put("training_second", 0);
		values.put("training_speed_bike", 0);
		values.put("training_speed_swim",0);
		values.put("training_speed_run", 0);
		values.put("training_tss", 0);
		values.put("training_type", "");
		values.put("training_type_second", "");
		values.put("training_volume", 0);
		values.put("training_time", 0);
		values.put("training_time_bike", 0);
		values.put("training_time_run", 0);
		values.put("training_time_swim", 0);
		values.put("tss", 0);
		values.put("training_start", 0);
		values.put("traveling", 0);
		values.put("trend_cv", "");
		values.put("trend_hr", "");
		values.put("trend_hrv", "");
		values.put("trend_norm_hrv", "");
		values.put("training_load", "");
		values.put("uploaded", 0);
		values.put("uploaded_date", 0);
		values.put("vo2max", 0);
		// This is the 150th put, one for each name in columns except _id, so the read-back below
		// finds a value in every column it asks for.
		values.put("lactate_threshold", 0);
		
		// Insert the row
		long insertID = db.insert("daily_summaries",
				null, values);

		// Query it back
		Cursor cursor = db.query("daily_summaries",
				columns, "_id = " + insertID, null,
				null, null, null);
		// Moves onto the single matching row; toSummary() reads whatever row the cursor is on, so
		// this step has to come before it.
		cursor.moveToFirst();
		DailySummary summary = toSummary(cursor);
		// The cursor can be closed here because toSummary() has already copied every value into
		// the returned object.
		cursor.close();

		return summary;
	}
	
	/**
	 * Builds a DailySummary from the cursor's current row by position, not by column name, so the
	 * cursor must come from a query that used the columns projection and must already sit on a
	 * row. The getter for each index matches the setter's type: getInt for integers and flags,
	 * getDouble for reals, getString for text, and getLong wrapped in a Date for date columns.
	 */
	private DailySummary toSummary(Cursor cursor) {
		DailySummary summary = new DailySummary();
		// Index 0 is _id, the value callers hand back to update() to select this row.
		summary.setId(cursor.getLong(0));
		summary.setAlcohol(cursor.getInt(1));
		summary.setAvnn(cursor.getDouble(2));
		summary.setAvnn2(cursor.getDouble(3));
		summary.setBloodPressureDiastolic(cursor.getInt(4));
		summary.setBloodPressureSystolic(cursor.getInt(5));
		summary.setBreathsminute(cursor.getInt(6));
		summary.setCalories(cursor.getInt(7));
		summary.setCaloriesBaseline(cursor.getDouble(8));
		summary.setCaloriesLpa(cursor.getInt(9));
		summary.setCaloriesMpa(cursor.getInt(10));
		summary.setCaloriesVpa(cursor.getInt(11));
		summary.setCamera(cursor.getInt(12));;
		summary.setCompetitionDay(cursor.getInt(13));
		summary.setCompetitionType(cursor.getString(14));
		summary.setConfidence(cursor.getDouble(15));
		summary.setCustomTagName1(cursor.getString(16));
		summary.setCustomTagName2(cursor.getString(17));
		summary.setCustomTagName3(cursor.getString(18));
		summary.setCustomTagName4(cursor.getString(19));
		summary.setCustomTagName5(cursor.getString(20));
		summary.setCustomTagName6(cursor.getString(21));
		summary.setCustomTagValue1(cursor.getDouble(22));
		summary.setCustomTagValue2(cursor.getDouble(23));
		summary.setCustomTagValue3(cursor.getDouble(24));
		summary.setCustomTagValue4(cursor.getDouble(25));
		summary.setCustomTagValue5(cursor.getDouble(26));
		summary.setCustomTagValue6(cursor.getDouble(27));
		summary.setDetectedTrend(cursor.getString(28));
		summary.setDietType(cursor.getString(29));		
		summary.setDistance(cursor.getDouble(30));
		summary.setEdited(cursor.getInt(31));
		summary.setEmail(cursor.getString(32));
		summary.setEnergy(cursor.getInt(33));
		summary.setFatigue(cursor.getInt(34));
		summary.setFitnessPoints(cursor.getDouble(35));
		summary.setHeartrate(cursor.getDouble(36));		
		summary.setHeartrateBaseline(cursor.getDouble(37));
		summary.setHeartratePresent(cursor.getInt(38));
		summary.setHeartrateQuality(cursor.getDouble(39));
		// For date columns a stored 0 becomes new Date(0), so a date that was missing when written
		// comes back as the epoch rather than as null.
		summary.setHeartrateTimestamp(new Date(cursor.getLong(40)));
		summary.setHf(cursor.getDouble(41));
		summary.setHf2(cursor.getDouble(42));
		summary.setHr(cursor.getDouble(43));
		summary.setHr2(cursor.getDouble(44));
		summary.setHrvAdvice(cursor.getDouble(45));
		summary.setHrvBaseline(cursor.getDouble(46));
		summary.setHrvSd(cursor.getDouble(47));
		summary.setInjury(cursor.getString(48));		
		summary.setIsOrthostatic(cursor.getInt(49));
		summary.setLf(cursor.getDouble(50));
		summary.setLf2(cursor.getDouble(51));
		summary.setLfhf(cursor.getDouble(52));
		summary.setLfhf2(cursor.getDouble(53));
		summary.setLinkStrava(cursor.getInt(54));
		summary.setLinkTrainingPeaks(cursor.getInt(55));
		summary.setLocationLatitude(cursor.getDouble(56));
		summary.setLocationLongitude(cursor.getDouble(57));
		summary.setLocationName(cursor.getString(58));		
		summary.setManual(cursor.getInt(59));
		summary.setManualCalories(cursor.getInt(60));
		summary.setManualDescription(cursor.getString(61));
		summary.setManualSteps(cursor.getInt(62));
		summary.setManualTime(cursor.getInt(63));
		summary.setMeasurementId(cursor.getInt(64));
		summary.setMenstrualCycle(cursor.getInt(65));
		summary.setMood(cursor.getInt(66));
		summary.setMoodPresent(cursor.getInt(67));
		summary.setMuscles(cursor.getInt(68));
		summary.setObjectIdParse(cursor.getString(69));
		summary.setPnn50(cursor.getDouble(70));
		summary.setPnn502(cursor.getDouble(71));
		summary.setRecoveryPoints(cursor.getDouble(72));
		summary.setRmssd(cursor.getDouble(73));
		summary.setRmssd2(cursor.getDouble(74));
		summary.setRoutineDay(cursor.getInt(75));
		summary.setSdnn(cursor.getDouble(76));
		summary.setSdnn2(cursor.getDouble(77));
		summary.setSickness(cursor.getInt(78));
		// Both sleep moments are stored as milliseconds; update() writes 0 for either one when it
		// is null, and that reads back here as the epoch.
		summary.setSleepAwake(new Date(cursor.getLong(79)));
		summary.setSleepGoToBed(new Date(cursor.getLong(80)));
		summary.setSleepPresent(cursor.getInt(81));
		summary.setSleepQuality(cursor.getInt(82));
		summary.setSleepTime(cursor.getInt(83));
		summary.setSteps(cursor.getInt(84));
		summary.setStepsBaseline(cursor.getDouble(85));
		summary.setStress(cursor.getInt(86));
		summary.setSupplements(cursor.getString(87));
		summary.setTime(cursor.getInt(88));
		summary.setTimeLpa(cursor.getInt(89));
		summary.setTimeMpa(cursor.getInt(90));
		summary.setTimeVpa(cursor.getInt(91));
		summary.setTimeconstant(cursor.getInt(92));
		// Index 93 is the row's timestamp, the column that every query below filters or sorts on.
		summary.setTimestamp(new Date(cursor.getLong(93)));
		summary.setTiredness(cursor.getInt(94));
		summary.setTirednessPresent(cursor.getInt(95));
		summary.setToDelete(cursor.getInt(96));
		summary.setTrainingAvgCadence(cursor.getDouble(97));
		summary.setTrainingAvgHeartrate(cursor.getDouble(98));
		summary.setTrainingAvgHeartrateRun(cursor.getDouble(99));
		summary.setTrainingAvgHeartrateSwim(cursor.getDouble(100));
		summary.setTrainingAvgHrBike(cursor.getDouble(101));
		summary.setTrainingAvgSpeed(cursor.getDouble(102));
		summary.setTrainingAvgWatts(cursor.getDouble(103));
		summary.setTrainingDistanceKm(cursor.getDouble(104));
		summary.setTrainingDistanceKmBike(cursor.getDouble(105));
		summary.setTrainingDistanceKmRun(cursor.getDouble(106));
		summary.setTrainingDistanceKmSwim(cursor.getDouble(107));
		summary.setTrainingEffort(cursor.getDouble(108));
		summary.setTrainingElevationBike(cursor.getDouble(109));
		summary.setTrainingElevationGain(cursor.getDouble(110));
		summary.setTrainingElevationRun(cursor.getDouble(111));
		summary.setTrainingIntensity(cursor.getInt(112));
		summary.setTrainingKj(cursor.getDouble(113));
		summary.setTrainingLinkType(cursor.getString(114));
		summary.setTrainingMaxHeartrate(cursor.getDouble(115));
		summary.setTrainingMaxSpeed(cursor.getDouble(116));
		summary.setTrainingMotivation(cursor.getInt(117));
		summary.setTrainingMovingTime(cursor.getDouble(118));
		summary.setTrainingNameBike(cursor.getString(119));
		summary.setTrainingNameRun(cursor.getString(120));
		summary.setTrainingNameSwim(cursor.getString(121));
		summary.setTrainingPerformance(cursor.getDouble(122));
		summary.setTrainingPhase(cursor.getString(123));
		summary.setTrainingPhysicalCondition(cursor.getInt(124));
		summary.setTrainingPresent(cursor.getInt(125));
		summary.setTrainingRpe(cursor.getInt(126));
		summary.setTrainingSecond(cursor.getInt(127));
		summary.setTrainingSpeedBike(cursor.getDouble(128));
		summary.setTrainingSpeedSwim(cursor.getDouble(129));
		summary.setTrainingSpeedRun(cursor.getDouble(130));
		summary.setTrainingTss(cursor.getDouble(131));		
		summary.setTrainingType(cursor.getString(132));
		summary.setTrainingTypeSecond(cursor.getString(133));
		summary.setTrainingVolume(cursor.getDouble(134));
		summary.setTrainingTime(cursor.getDouble(135));
		summary.setTrainingTimeBike(cursor.getDouble(136));
		summary.setTrainingTimeRun(cursor.getDouble(137));
		summary.setTrainingTimeSwim(cursor.getDouble(138));
		summary.setTss(cursor.getDouble(139));
		summary.setTrainingStart(new Date(cursor.getLong(140)));
		summary.setTraveling(cursor.getInt(141));
		summary.setTrendCv(cursor.getString(142));
		summary.setTrendHr(cursor.getString(143));
		summary.setTrendHrv(cursor.getString(144));
		summary.setTrendNormHrv(cursor.getString(145));
		summary.setTrainingLoad(cursor.getString(146));
		summary.setUploaded(cursor.getInt(147));
		summary.setUploadedDate(new Date(cursor.getLong(148)));
		summary.setVo2max(cursor.getDouble(149));
		// Index 150 is the last of the 151 names in columns, so a new column must be appended at
		// the same position in both places.
		summary.setLactateThreshold(cursor.getInt(150));
		return summary;
	}	
	
	/**
	 * Overwrites the columns of the row whose _id equals id with the values from summary; the id
	 * argument, not summary's own id, selects the row, and _id itself is never written. Null
	 * strings are stored as an empty string and null dates as 0, so a later read returns "" and
	 * the epoch instead of null. If no row has that id, nothing changes and no error is raised.
	 */
	public void update(long id, DailySummary summary) {
		// id is a long, so the concatenation always yields a plain numeric condition such as
		// _id=42.
		String where = "_id=" + id;
		// Set the values
		ContentValues values = new ContentValues();		
		values.put("alcohol", summary.getAlcohol()); 
		values.put("avnn", summary.getAvnn());
		values.put("avnn2", summary.getAvnn2());
		values.put("blood_pressure_diastolic", summary.getBloodPressureDiastolic());
		values.put("blood_pressure_systolic", summary.getBloodPressureSystolic());
		values.put("breathsminute", summary.getBreathsminute()); 
		values.put("calories", summary.getCalories());
		values.put("calories_baseline", summary.getCaloriesBaseline());
		values.put("calories_lpa", summary.getCaloriesLpa()); 
		values.put("calories_mpa", summary.getCaloriesMpa()); 
		values.put("calories_vpa", summary.getCaloriesVpa());
		values.put("camera", summary.getCamera());
		values.put("competition_day", summary.getCompetitionDay());
		// Each string getter is checked for null so the column receives an empty string instead;
		// the same pattern repeats for every text column below.
		values.put("competition_type", summary.getCompetitionType() != null ? summary.getCompetitionType() : "");		
		values.put("confidence", summary.getConfidence()); 
		values.put("custom_tag_name1", summary.getCustomTagName1() != null ? summary.getCustomTagName1() : "");
		values.put("custom_tag_name2", summary.getCustomTagName2() != null ? summary.getCustomTagName2() : "");
		values.put("custom_tag_name3", summary.getCustomTagName3() != null ? summary.getCustomTagName3() : "");
		values.put("custom_tag_name4", summary.getCustomTagName4() != null ? summary.getCustomTagName4() : "");
		values.put("custom_tag_name5", summary.getCustomTagName5() != null ? summary.getCustomTagName5() : "");
		values.put("custom_tag_name6", summary.getCustomTagName6() != null ? summary.getCustomTagName6() : "");		
		values.put("custom_tag_value1", summary.getCustomTagValue1());
		values.put("custom_tag_value2", summary.getCustomTagValue2());
		values.put("custom_tag_value3", summary.getCustomTagValue3());
		values.put("custom_tag_value4", summary.getCustomTagValue4());
		values.put("custom_tag_value5", summary.getCustomTagValue5());
		values.put("custom_tag_value6", summary.getCustomTagValue6());
		values.put("detected_trend", summary.getDetectedTrend() != null ? summary.getDetectedTrend() : "");
		values.put("diet_type", summary.getDietType() != null ? summary.getDietType() : "");		
		values.put("distance", summary.getDistance());
		values.put("edited", summary.getEdited());
		values.put("email", summary.getEmail() != null ? summary.getEmail() : "");
		values.put("energy", summary.getEnergy());
		values.put("fatigue", summary.getFatigue());
		values.put("fitness_points", summary.getFitnessPoints());
		values.put("heartrate", summary.getHeartrate());		
		values.put("heartrate_baseline", summary.getHeartrateBaseline());
		values.put("heartrate_present", summary.getHeartratePresent());
		values.put("heartrate_quality", summary.getHeartrateQuality());
		// A null date falls back to 0, the same default insert() writes; the same branch is
		// repeated for the sleep times, timestamp, training_start and uploaded_date.
		if (summary.getHeartrateTimestamp() != null) {
			values.put("heartrate_timestamp",
					summary.getHeartrateTimestamp().getTime());
		} else {
			values.put("heartrate_timestamp", 0);
		}	
		values.put("hf", summary.getHf());
		values.put("hf2", summary.getHf2());
		values.put("hr", summary.getHr());
		values.put("hr2", summary.getHr2());
		values.put("hrv_advice", summary.getHrvAdvice());
		values.put("hrv_baseline", summary.getHrvBaseline());
		values.put("hrv_sd", summary.getHrvSd());
		values.put("injury", summary.getInjury() != null ? summary.getInjury() : "");		
		values.put("is_orthostatic", summary.getIsOrthostatic());
		values.put("lf", summary.getLf());
		values.put("lf2", summary.getLf2());
		values.put("lfhf", summary.getLfhf()); 
		values.put("lfhf2", summary.getLfhf2());
		values.put("link_strava", summary.getLinkStrava()); 
		values.put("link_training_peaks", summary.getLinkTrainingPeaks());
		values.put("location_latitude", summary.getLocationLatitude());
		values.put("location_longitude", summary.getLocationLongitude());
		values.put("location_name", summary.getLocationName() != null ? summary.getLocationName() : "");
		values.put("manual", summary.getManual());
		values.put("manual_calories", summary.getManualCalories());
		values.put("manual_description",	summary.getManualDescription() != null ? summary.getManualDescription() : "");
		values.put("manual_steps", summary.getManualSteps());
		values.put("manual_time", summary.getManualTime());
		values.put("measurement_id", summary.getMeasurementId());
		values.put("menstrual_cycle", summary.getMenstrualCycle());
		values.put("mood", summary.getMood());
		values.put("mood_present", summary.getMoodPresent());
		values.put("muscles", summary.getMuscles());
		values.put("object_id_parse", summary.getObjectIdParse() != null ? summary.getObjectIdParse() : "");
		values.put("pnn50", summary.getPnn50());
		values.put("pnn502", summary.getPnn502());
		values.put("recovery_points", summary.getRecoveryPoints());
		values.put("rmssd", summary.getRmssd());
		values.put("rmssd2", summary.getRmssd2());
		values.put("routine_day", summary.getRoutineDay());
		values.put("sdnn", summary.getSdnn());
		values.put("sdnn2", summary.getSdnn2());
		values.put("sickness", summary.getSickness());
		if (summary.getSleepAwake() != null) {
			values.put("sleep_awake",
					summary.getSleepAwake().getTime());
		} else {
			values.put("sleep_awake", 0);
		}
		if (summary.getSleepGoToBed() != null) {
			values.put("sleep_go_to_bed",
					summary.getSleepGoToBed().getTime());
		} else {
			values.put("sleep_go_to_bed", 0);
		}
		values.put("sleep_present", summary.getSleepPresent());		
		values.put("sleep_quality", summary.getSleepQuality());
		values.put("sleep_time", summary.getSleepTime());
		values.put("steps", summary.getSteps());
		values.put("steps_baseline", summary.getStepsBaseline());
		values.put("stress", summary.getStress());
		values.put("supplements", summary.getSupplements() != null ? summary.getSupplements() : "");		
		values.put("time", summary.getTime());
		values.put("time_lpa", summary.getTimeLpa());
		values.put("time_mpa", summary.getTimeMpa());
		values.put("time_vpa", summary.getTimeVpa());
		values.put("timeconstant", summary.getTimeconstant());
		// A null timestamp stores 0, which sorts before every positive timestamp in the ascending
		// queries and after them all under timestamp DESC.
		if (summary.getTimestamp() != null) {
			values.put("timestamp", summary.getTimestamp().getTime());
		} else {
			values.put("timestamp", 0);
		}
		values.put("tiredness", summary.getTiredness());
		values.put("tiredness_present", summary.getTirednessPresent());
		values.put("to_delete", summary.getToDelete());
		values.put("training_avg_cadence", summary.getTrainingAvgCadence());
		values.put("training_avg_heartrate", summary.getTrainingAvgHeartrate());
		values.put("training_avg_heartrate_run", summary.getTrainingAvgHeartrateRun());
		values.put("training_avg_heartrate_swim", summary.getTrainingAvgHeartrateSwim());
		values.put("training_avg_hr_bike", summary.getTrainingAvgHrBike());
		values.put("training_avg_speed", summary.getTrainingAvgSpeed());
		values.put("training_avg_watts", summary.getTrainingAvgWatts());
		values.put("training_distance_km", summary.getTrainingDistanceKm());
		values.put("training_distance_km_bike", summary.getTrainingDistanceKmBike());
		values.put("training_distance_km_run", summary.getTrainingDistanceKmRun());
		values.put("training_distance_km_swim", summary.getTrainingDistanceKmSwim());
		values.put("training_effort", summary.getTrainingEffort());
		values.put("training_elevation_bike", summary.getTrainingElevationBike());
		values.put("training_elevation_gain", summary.getTrainingElevationGain());
		values.put("training_elevation_run", summary.getTrainingElevationRun());
		values.put("training_intensity", summary.getTrainingIntensity());
		values.put("training_kj", summary.getTrainingKj());
		values.put("training_link_type", summary.getTrainingLinkType() != null ? summary.getTrainingLinkType() : "");
		values.put("training_max_heartrate", summary.getTrainingMaxHeartrate());
		values.put("training_max_speed", summary.getTrainingMaxSpeed());
		values.put("training_motivation", summary.getTrainingMotivation());
		values.put("training_moving_time", summary.getTrainingMovingTime());
		values.put("training_name_bike", summary.getTrainingNameBike() != null ? summary.getTrainingNameBike() : "");
		values.put("training_name_run", summary.getTrainingNameRun() != null ? summary.getTrainingNameRun() : "");
		values.put("training_name_swim", summary.getTrainingNameSwim() != null ? summary.getTrainingNameSwim() : "");
		values.put("training_performance", summary.getTrainingPerformance());
		values.put("training_phase", summary.getTrainingPhase() != null ? summary.getTrainingPhase() : "");
		values.put("training_physical_condition", summary.getTrainingPhysicalCondition());
		values.put("training_present", summary.getTrainingPresent());
		values.put("training_rpe", summary.getTrainingRpe());
		values.put("training_second", summary.getTrainingSecond());
		values.put("training_speed_bike", summary.getTrainingSpeedBike());
		values.put("training_speed_swim", summary.getTrainingSpeedSwim());
		values.put("training_speed_run", summary.getTrainingSpeedRun());
		values.put("training_tss", summary.getTrainingTss());
		values.put("training_type", summary.getTrainingType() != null ? summary.getTrainingType() : "");		
		values.put("training_type_second", summary.getTrainingTypeSecond() != null ? summary.getTrainingTypeSecond() : "");
		values.put("training_volume", summary.getTrainingVolume());
		values.put("training_time", summary.getTrainingTime());
		values.put("training_time_bike", summary.getTrainingTimeBike());
		values.put("training_time_run", summary.getTrainingTimeRun());
		values.put("training_time_swim", summary.getTrainingTimeSwim());
		values.put("tss", summary.getTss());
		if (summary.getTrainingStart() != null) {
			values.put("training_start", summary.getTrainingStart().getTime());
		} else {
			values.put("training_start", 0);
		}
		values.put("traveling", summary.getTraveling());
		values.put("trend_cv", summary.getTrendCv() != null ? summary.getTrendCv() : "");
		values.put("trend_hr", summary.getTrendHr() != null ? summary.getTrendHr() : "");
		values.put("trend_hrv", summary.getTrendHrv() != null ? summary.getTrendHrv() : "");
		values.put("trend_norm_hrv", summary.getTrendNormHrv() != null ? summary.getTrendNormHrv() : "");
		values.put("training_load", summary.getTrainingLoad() != null ? summary.getTrainingLoad() : "");	
		values.put("uploaded", summary.getUploaded());
		if (summary.getUploadedDate() != null) {
			values.put("uploaded_date", summary.getUploadedDate().getTime());
		} else {
			values.put("uploaded_date", 0);
		}
		values.put("vo2max", summary.getVo2max());
		values.put("lactate_threshold", summary.getLactateThreshold());
		// Update row
		db.update("daily_summaries", values, where, null);
	}
	
	/**
	 * Returns rows whose uploaded flag is 0, newest first, capped at 350; an empty result gives an
	 * empty list, never null.
	 */
	public List<DailySummary> getUnuploaded() {
		List<DailySummary> DailySummarys = new ArrayList<DailySummary>();
		// The last argument is the row limit, so rows older than the 350 newest unuploaded ones
		// are not returned by this call.
		Cursor cursor = db.query("daily_summaries",
				columns, "uploaded = ?", new String[] {"0"},
				null, null, "timestamp DESC","350");
		// On an empty result moveToFirst() fails and isAfterLast() reports true, so the loop body
		// never runs and the list stays empty.
		cursor.moveToFirst();
		// Each pass maps the current row before advancing; calling moveToNext() before toSummary()
		// would skip the first row.
		while (!cursor.isAfterLast()) {
			DailySummary DailySummary = toSummary(cursor);
			DailySummarys.add(DailySummary);
			cursor.moveToNext();
		}
		// The cursor is closed only after the loop, because toSummary() reads from it on every
		// pass.
		cursor.close();
		return DailySummarys;
	}	
	
	/**
	 * Returns rows whose edited flag is exactly 1, newest first, capped at 350; rows still holding
	 * the 0 that insert() writes are not included.
	 */
	public List<DailySummary> getEdited() {
		List<DailySummary> DailySummarys = new ArrayList<DailySummary>();
		Cursor cursor = db.query("daily_summaries",
				columns, "edited = ?", new String[] {"1"},
				null, null, "timestamp DESC","350");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailySummary DailySummary = toSummary(cursor);
			DailySummarys.add(DailySummary);
			cursor.moveToNext();
		}
		cursor.close();
		return DailySummarys;
	}		

	/**
	 * Returns the row with the greatest timestamp, or null when the table has no rows. Up to 10
	 * rows are read and mapped, but only the first one, the newest under timestamp DESC, is
	 * returned.
	 */
	public DailySummary getLatest() {
		List<DailySummary> DailySummarys = new ArrayList<DailySummary>();
		Cursor cursor = db.query("daily_summaries",
				columns, null, null, null, null, "timestamp DESC", "10");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailySummary DailySummary = toSummary(cursor);
			DailySummarys.add(DailySummary);
			cursor.moveToNext();
		}
		cursor.close();
		// An empty table yields null here rather than an exception, so callers have to check the
		// result.
		if (DailySummarys != null && DailySummarys.size() > 0)
			return DailySummarys.get(0);
		return null;
	}

	/**
	 * Returns the rows whose timestamp falls in the last 12 hours, oldest first, at most 50.
	 */
	public List<DailySummary> getRecent() {

		Date now = new Date();
		Date past = DateUtils.addSeconds(now, -43200); // Last 12 hours

		List<DailySummary> DailySummarys = new ArrayList<DailySummary>();
		
		// Both bounds are passed as millisecond strings, and BETWEEN includes rows stamped exactly
		// at the lower bound or at now.
		Cursor cursor = db.query("daily_summaries",
				columns, "timestamp BETWEEN ? AND ?", 
				new String[] { ""+(past).getTime(), ""+(now).getTime() }, null, null, "timestamp ASC", "50");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailySummary DailySummary = toSummary(cursor);
			DailySummarys.add(DailySummary);
			cursor.moveToNext();
		}
		cursor.close();
		
		return DailySummarys;
	}

	// Get the DailySummaries within three hours before or after that moment
	public List<DailySummary> queryNear(Date date) {
		// 10800000 ms is 3 hours, so the window is 6 hours wide: for a date at 12:00 it spans
		// 09:00 to 15:00, both ends included. Rows come oldest first and at most 10 are returned,
		// so when more than 10 fall inside the window the latest ones are left out. date must not
		// be null, since getTime() is called on it.
		List<DailySummary> DailySummarys = new ArrayList<DailySummary>();
		Cursor cursor = db.query("daily_summaries",
				columns, "timestamp BETWEEN ? AND ?", 
				new String[] { ""+(date.getTime()-10800000), ""+(date.getTime() + 10800000) }, null, null, "timestamp ASC", "10");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailySummary DailySummary = toSummary(cursor);
			DailySummarys.add(DailySummary);
			cursor.moveToNext();
		}
		cursor.close();
		return DailySummarys;		
	}
	
	//Get all DailySummaries BETWEEN 2 dates
	public List<DailySummary> queryBetween(Date date1, Date date2) {
		// date1 is the lower bound and date2 the upper, both inclusive; if date1 is later than
		// date2, BETWEEN matches nothing and the list is empty. Rows come oldest first and at most
		// 370 are returned, so when more rows fall in the range the newest ones are left out.
		// Neither date may be null.
		List<DailySummary> DailySummarys = new ArrayList<DailySummary>();
		Cursor cursor = db.query("daily_summaries",
				columns, "timestamp BETWEEN ? AND ?", 
				new String[] { ""+(date1.getTime()), ""+(date2.getTime()) }, null, null, "timestamp ASC", "370");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailySummary DailySummary = toSummary(cursor);
			DailySummarys.add(DailySummary);
			cursor.moveToNext();
		}
		cursor.close();
		return DailySummarys;		
	}	
	
	// Get all DailySummaries without a heartrate
	public List<DailySummary> getWithoutHeartrate() {

		Date now = new Date();
		Date past = DateUtils.addSeconds(now, -43200); // Last 12 hours

		List<DailySummary> DailySummarys = new ArrayList<DailySummary>();
		
		// Matches rows whose heartrate column is still 0, the value insert() writes, across the
		// whole table, oldest first, at most 50.
		Cursor cursor = db.query("daily_summaries",
				columns, "heartrate = ?", 
				new String[] { "0"}, null, null, "timestamp ASC", "50");
		// Same loop as the other queries: an empty result leaves the list empty, and each row is
		// mapped before the cursor advances.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailySummary DailySummary = toSummary(cursor);
			DailySummarys.add(DailySummary);
			cursor.moveToNext();
		}
		cursor.close();
		
		return DailySummarys;
	}


}
