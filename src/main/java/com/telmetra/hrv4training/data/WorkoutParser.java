package com.telmetra.hrv4training.data;

import android.content.Context;

import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.ArrayList;

/**
 * Reads the workouts a day keeps in customTagName5, as StravaActivitySync and WorkoutImporter
 * write them: a leading name, then " ? " before each workout, whose fields are separated by
 * " | " (empty when unknown) and end with its source tag:
 * Strava: type | distance m | moving s | elapsed s | HR | max HR | elevation | speed | max speed | cadence | watts | kJ | suffer score | ST |
 * TrainingPeaks: type | distance m | duration s | moving s | HR | max HR | elevation | pace | max speed | cadence | power | calories | TSS | TP |
 * Each workout becomes an HrvResult: label = type, notes = source, meanRr = distance,
 * sdnn = moving time, rmssd = elapsed time, heartRate = HR, lfHfRatio = elevation,
 * pnn50 = power, stressIndex = TSS, recovery = relative effort (suffer score).
 */
public class WorkoutParser {

	/**
	 * Never returns null: a null day or a null tag gives an empty list.
	 */
	public static ArrayList<HrvResult> parseWorkouts(DailySummary summary) {
		ArrayList<HrvResult> workouts = new ArrayList<>();
		if (summary == null || summary.getCustomTagName5() == null) {
			return workouts;
		}
		// "?" and "|" are regex metacharacters, so both are escaped. The text before the first "?"
		// is the day's name and is skipped below.
		for (String coded : summary.getCustomTagName5().split("\\?")) {
			// The -1 limit keeps trailing empty fields, so every field keeps its index even when
			// the last ones are empty.
			String[] f = coded.split("\\|", -1);
			if (f.length < 14) {
				continue; // the leading activity name, or nothing
			}
			// Only "ST" (any case) is read with the Strava layout; any other tag is read as
			// TrainingPeaks.
			String source = f[13].trim();
			boolean strava = source.equalsIgnoreCase("ST");
			HrvResult w = new HrvResult();
			w.setLabel(f[0].trim());
			w.setName(f[0].trim());
			w.setNotes(source);
			w.setMeanRr(number(f[1]));
			// Strava has moving then elapsed in fields 2 and 3, TrainingPeaks has duration then
			// moving, so the two swap.
			w.setSdnn(number(strava ? f[2] : f[3]));
			w.setRmssd(number(strava ? f[3] : f[2]));
			w.setHeartRate(number(f[4]));
			w.setLfHfRatio(number(f[6]));
			w.setPnn50(number(f[10]));
			// Field 12 is the suffer score for Strava and TSS for TrainingPeaks, so only one of
			// the two is set.
			if (strava) {
				w.setRecovery(number(f[12]));
			} else {
				w.setStressIndex(number(f[12]));
			}
			workouts.add(w);
		}
		return workouts;
	}

	public static boolean containsSport(ArrayList<HrvResult> workouts, String sport) {
		for (HrvResult w : workouts) {
			if (w.getLabel().equalsIgnoreCase(sport)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The day's workouts of one sport ("All" for every one) added up: distances, times, elevation,
	 * TSS and effort summed, heart rate and power averaged over the workouts that have them. With
	 * no such workout, an all-zero result named "empty".
	 */
	public static HrvResult findWorkout(ArrayList<HrvResult> workouts, String sport) {
		HrvResult total = new HrvResult();
		total.setLabel(sport);
		total.setName("empty");
		int hrCount = 0;
		int powerCount = 0;
		for (HrvResult w : workouts) {
			if (!sport.equalsIgnoreCase("All") && !w.getLabel().equalsIgnoreCase(sport)) {
				continue;
			}
			// The name turns from "empty" to the sport once any workout matches.
			total.setName(sport);
			total.setMeanRr(total.getMeanRr() + w.getMeanRr());
			total.setSdnn(total.getSdnn() + w.getSdnn());
			total.setRmssd(total.getRmssd() + w.getRmssd());
			total.setLfHfRatio(total.getLfHfRatio() + w.getLfHfRatio());
			total.setStressIndex(total.getStressIndex() + w.getStressIndex());
			total.setRecovery(total.getRecovery() + w.getRecovery());
			// A zero value means the field was empty, and it is left out of the average: HR 150, 0
			// and 130 give 280 / 2 = 140.
			if (w.getHeartRate() > 0) {
				total.setHeartRate(total.getHeartRate() + w.getHeartRate());
				hrCount++;
			}
			if (w.getPnn50() > 0) {
				total.setPnn50(total.getPnn50() + w.getPnn50());
				powerCount++;
			}
		}
		if (hrCount > 0) {
			total.setHeartRate(total.getHeartRate() / hrCount);
		}
		if (powerCount > 0) {
			total.setPnn50(total.getPnn50() / powerCount);
		}
		return total;
	}

	/** One line for a workout, e.g. "Running: 10 kilometers, 00:45, 150 bpm". */
	public static String describeWorkout(HrvResult workout, UserProfile profile, Context context) {
		// Falls back to elapsed time when moving time is 0. The cast drops fractions of a second.
		double time = workout.getSdnn() > 0 ? workout.getSdnn() : workout.getRmssd();
		String text = workout.getLabel() + ": " + TrainingFormatter.formatDistance(workout.getMeanRr(), profile.getMetric() == 1)
				+ ", " + TrainingFormatter.formatDuration((int) time);
		if (workout.getHeartRate() > 0) {
			text += ", " + Math.round(workout.getHeartRate()) + " bpm";
		}
		return text;
	}

	private static double number(String field) {
		try {
			// Fields keep the spaces around " | ", so they are trimmed first. Any text that is not
			// a number also gives 0.
			return Double.parseDouble(field.trim());
		} catch (NumberFormatException e) {
			return 0; // empty field
		}
	}
}
