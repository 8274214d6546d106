/*
 * Pulls Strava activities that start after a computed search time and merges each one into the
 * locally stored daily summary for the day it started on. The search start comes from daysBack: a
 * single target day when it is 0, otherwise a window reaching back that many days. Bike speed,
 * time and elevation statistics are first taken from about sixty days of stored summaries, to
 * grade rides that have no suffer score. Next the Strava link and activity tag are cleared on the
 * summaries being re-synced, so the merge loop rebuilds them instead of adding the same activities
 * twice. Each accepted activity then updates day totals, effort, intensity, per-sport fields and
 * training type, and appends a coded record. Every change is written through a DailySummaryDao
 * that is opened and closed around each update.
 */
package com.telmetra.hrv4training.linkedApps;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.sweetzpot.stravazpot.activity.api.ActivityAPI;
import com.sweetzpot.stravazpot.activity.model.Activity;
import com.sweetzpot.stravazpot.common.model.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The class extends AppCompatActivity, but the sync entry point is static and takes its Context,
 * API client and profile as parameters, so it uses no activity instance or instance state.
 */
public class StravaActivitySync extends AppCompatActivity {

    /**
     * Tag for every Log.i call below; each of those calls runs only when
     * TrainingFormatter.debugLogging is set.
     */
    private static String TAG = "S";
    private static int initialCount = 1;

    /**
     * Fetches the Strava activities since the search date and merges them into the
     * matching daily summaries.
     *
     * @return true if an activity was processed while syncing a single day (daysBack == 0)
     */
    public static boolean syncActivities( int daysBack, Date externalCurrentDayToProcess, boolean overwrite, Context appcontext, ActivityAPI activityApi, UserProfile myProfile){

        // daysBack picks the mode (0 means one day, otherwise a window in days), overwrite lets
        // effort grading change summaries already marked edited, and myProfile supplies the
        // training type when Strava reports the type "Unknown".
        Context context = appcontext;

        // Set only in single-day mode, when at least one activity passes the type and edit filters
        // and is merged; range syncs return false.
        boolean somethingUpdated = false;

        Date externalCurrentDay = externalCurrentDayToProcess;
        // The initial value is replaced by one of the two branches below.
        Date currDate = externalCurrentDay;

        // Single-day mode moves the target day back by the device's raw UTC offset, converted from
        // milliseconds to minutes. For UTC+2, getRawOffset() is 7200000 ms, which is 120 minutes,
        // so currDate is 120 minutes before externalCurrentDay. Daylight saving is not part of the
        // raw offset.
        if( daysBack == 0 ) {
            currDate = DateUtils.addMinutes(externalCurrentDay, -new GregorianCalendar().getTimeZone().getRawOffset() / 1000 / 60);
        }else{ // if daysBack = 10, then search in the last 10 days
            // Range mode counts back from now, not from externalCurrentDay. For daysBack = 10 the
            // offset is -10*24*60 - 1 = -14401 minutes, one minute more than ten full days.
            currDate =  DateUtils.addMinutes(DateUtils.now(), -daysBack*24*60 - 1);
        }

        double heartRateAvg = 0;

        /**
         * historical averages from past daily summaries, the bike ones are used
         * to grade the intensity of rides
         * **/
        double footAvgSpeed = 0; double bikeAvgSpeed = 0;
        double bikeAvgTime = 0;
        double bikeAvgElev = 0; double footAvgElev = 0;

        double footSdev = 0; double bikeSdev = 0; double hrSdev = 0;
        double bikeSdevTime = 0;
        double bikeSdevElev = 0; double footSdevElev = 0;

        // One list per metric and sport, with the "b" lists holding bike values. Only strictly
        // positive values are collected, so days without that sport do not pull the averages
        // toward zero. Each list is filled on its own, so the lists can have different sizes.
        ArrayList<Double> allSpeedsDay = new ArrayList<>();
        ArrayList<Double> allbSpeedsDay = new ArrayList<>();
        ArrayList<Double> allTimeDay = new ArrayList<>();
        ArrayList<Double> allTimebDay = new ArrayList<>();
        ArrayList<Double> allElevDay = new ArrayList<>();
        ArrayList<Double> allElevbDay = new ArrayList<>();

        // 86400 minutes is 60 days. The history window always ends now, whatever daysBack or the
        // target day is.
        Date historyStart = DateUtils.addMinutes(new Date(), -86400);
        Date historyEnd = new Date();
        // History is read from the summaries store before any clearing or merging, so the
        // statistics reflect the state before this sync.
        List<DailySummary> historySummaries = BackendlessSync.getSummariesBetween(historyStart, historyEnd, context);
        for (int i = 0; i < historySummaries.size(); i++) {
            DailySummary currSummary = historySummaries.get(i);
            if (currSummary.getTrainingSpeedRun() > 0.0) {
                allSpeedsDay.add(currSummary.getTrainingSpeedRun());
            }
            if (currSummary.getTrainingSpeedBike() > 0.0) {
                allbSpeedsDay.add(currSummary.getTrainingSpeedBike());
            }
            if (currSummary.getTrainingTimeRun() > 0.0) {
                allTimeDay.add(currSummary.getTrainingTimeRun());
            }
            if (currSummary.getTrainingTimeBike() > 0.0) {
                allTimebDay.add(currSummary.getTrainingTimeBike());
            }
            if (currSummary.getTrainingElevationRun() > 0.0) {
                allElevDay.add(currSummary.getTrainingElevationRun());
            }
            if (currSummary.getTrainingElevationBike() > 0.0) {
                allElevbDay.add(currSummary.getTrainingElevationBike());
            }
        }
        /**
         * Calculate averages for Bike
         */
        boolean hasBikeHRData = false;
        // The bike statistics are computed only with more than 10 positive bike speeds, that is at
        // least 11 days with a ride. Only the size of the speed list is checked; the time and
        // elevation lists may hold fewer values.
        if( allbSpeedsDay.size() > 10 ) {
            // Gates the history-based ride grading; without it a ride lacking a suffer score gets
            // the middle intensity.
            hasBikeHRData = true;
            bikeAvgSpeed = TrainingStatistics.mean(allbSpeedsDay);
            bikeSdev = TrainingStatistics.stdDev(allbSpeedsDay);
            // Time
            bikeAvgTime = TrainingStatistics.mean(allTimebDay);
            bikeSdevTime = TrainingStatistics.stdDev(allTimebDay);
            // Elevation
            bikeAvgElev = TrainingStatistics.mean(allElevbDay);
            bikeSdevElev = TrainingStatistics.stdDev(allElevbDay);
        }

        if( allSpeedsDay.size() > 10 ) {
            // the running averages are computed but not used
            heartRateAvg= TrainingStatistics.mean(allSpeedsDay);
            hrSdev = TrainingStatistics.stdDev(allSpeedsDay);
            footAvgSpeed = TrainingStatistics.mean(allTimeDay);
            footSdev = TrainingStatistics.stdDev(allTimeDay);
            footAvgElev = TrainingStatistics.mean(allElevDay);
            footSdevElev = TrainingStatistics.stdDev(allElevDay);
        }

        // Set when any activity starts less than 24 whole hours after currDate; it only affects
        // the debug log message below.
        boolean lastActivitiesFound = false;

        // Network call to Strava through the stravazpot client, asking for activities after
        // currDate expressed as epoch seconds. The millisecond value is divided by 1000.0 and
        // truncated to int by the cast.
        List <Activity> stravaActivities = activityApi.listMyActivities().after(Time.seconds( (int)(currDate.getTime()/1000.0)) ).execute();
        if( TrainingFormatter.debugLogging ) {
            Log.i(TAG, "Retrieved activities " + stravaActivities.size());
        }

        // Clear the Strava data of the days that are going to be synced again
        if( daysBack == 0 ) {
            if (TrainingFormatter.debugLogging) {
                Log.i(TAG, "Reading local date " + currDate);
            }

            // Looks up the summary by the unshifted externalCurrentDay, while the activity search
            // uses the shifted currDate.
            DailySummary currSummary = BackendlessSync.getSummaryForDate(externalCurrentDay,context);
            if( currSummary!=null) {

                // A fresh DAO is opened for this single write and closed right after it.
                DailySummaryDao datasourceInit = new DailySummaryDao(context);
                datasourceInit.open();

                // This branch runs only when daysBack is 0, so the edited test in the condition
                // passes here and any Strava-linked summary for the target day loses its link and
                // activity tag whatever its edited flag. Clearing the link type matters because
                // the merge loop resets a day's totals only when its link type is not "Strava".
                if( currSummary.getTrainingLinkType().equalsIgnoreCase("Strava") && ( (currSummary.getEdited() == 0 ) || daysBack == 0 )){
                    currSummary.setTrainingLinkType("");
                    currSummary.setCustomTagName5("");
                }
                // The summary is written back even when nothing was cleared; in that case it is
                // stored unchanged.
                datasourceInit.update( currSummary.getId(), currSummary);
                datasourceInit.close();
                if( TrainingFormatter.debugLogging ) {
                    Log.i(TAG, "getting only one day");
                }
            }
        }else{
            // Range mode clears every summary from the search start up to two days ahead of now.
            Date startPeriod = currDate;
            Date endPeriod = DateUtils.addMinutes(new Date(), 2 * 24 * 60); // 2 days in the future
            List<DailySummary> summaries = BackendlessSync.getSummariesBetween(startPeriod, endPeriod, context);
            for (int i = 0; i < summaries.size(); i++) {
                DailySummary currSummary = summaries.get(i);
                // Each summary gets its own DAO, opened and closed per iteration.
                DailySummaryDao datasourceInit = new DailySummaryDao(context);
                datasourceInit.open();
                // Here daysBack is nonzero, so only summaries whose edited flag is 0 are cleared.
                // Manually edited days keep their "Strava" link type, and so are not reset by the
                // merge loop.
                if( currSummary.getTrainingLinkType().equalsIgnoreCase("Strava") &&  ((currSummary.getEdited() == 0 ) || daysBack == 0 )) {
                    currSummary.setTrainingLinkType("");
                    currSummary.setCustomTagName5("");
                }
                // Written back even when not cleared, as in the single-day branch.
                datasourceInit.update( currSummary.getId(), currSummary);
                datasourceInit.close();
            }
        }

        // Check whether any activity starts less than 24 hours after the search date
        for( int i = 0; i<stravaActivities.size(); i++) {
            // This pass only decides lastActivitiesFound for logging; the merge happens in the
            // next loop.
            Activity act = stravaActivities.get(i);
            if( act.getStartDate()!=null ) {
                // A start time at or before the epoch (getTime() <= 0) is ignored here.
                if( act.getStartDate().getTime() > 0 ) {
                    // The activity start is moved forward by the device's raw UTC offset in
                    // minutes, the opposite direction to the shift applied to currDate in
                    // single-day mode.
                    Date externalCurrentDayWithOffset = DateUtils.addMinutes(act.getStartDate(), (new GregorianCalendar().getTimeZone().getRawOffset() / 1000 / 60));
                    if (TrainingFormatter.debugLogging) {
                        Log.i(TAG, "name " + act.getName() + " start date " + externalCurrentDayWithOffset);
                    }
                    // The subtraction and divisions are long integer arithmetic, so the hours are
                    // truncated before becoming a double. For a gap of 23 h 59 min the result is
                    // 23, which still counts as within a day; for 24 h 1 min it is 24, which does
                    // not.
                    double elapsedForTimePeriodEval = ((externalCurrentDayWithOffset.getTime() - currDate.getTime()) / 1000 / 60 / 60);
                    if (TrainingFormatter.debugLogging) {
                        Log.i(TAG, "time elapsed " + elapsedForTimePeriodEval + " activity present? ");
                    }
                    if (elapsedForTimePeriodEval < 24) {
                        lastActivitiesFound = true;
                    }
                }
            }

            // Checked inside the loop, so in single-day mode the message is logged for each
            // activity seen before a recent one has been found.
            if( lastActivitiesFound == false && daysBack == 0 ){
                if( TrainingFormatter.debugLogging ){
                    Log.i(TAG, " no activitiy ");
                }
            }
        }

        // Days merged in this run: their edited mark is this sync's own, not a manual edit
        ArrayList<Long> mergedDays = new ArrayList<>();
        // Merge every activity into the daily summary of its day
        for( int i = 0; i<stravaActivities.size(); i++) {
            // Activities are merged in the order the Strava client returned them. That order
            // decides which name becomes the day's prefix, which start time is kept, and how
            // duplicate-distance checks behave.
            Activity act = stravaActivities.get(i);
            // 90000 hours is a sentinel that fails the under-24-hours test when the activity has
            // no start date; in that case currSummary also stays null, so the activity is skipped.
            double elapsedForTimePeriodEval = 90000;
            DailySummary currSummary = null;

            if( act.getStartDate()!=null  ){
                // The same raw-offset shift as in the first loop, so the local day computed below
                // uses shifted time.
                Date externalCurrentDayWithOffset = DateUtils.addMinutes(act.getStartDate(), (new GregorianCalendar().getTimeZone().getRawOffset() / 1000 / 60));

                if (TrainingFormatter.debugLogging) {
                    Log.i(TAG, "name " + act.getName() + " start date " + externalCurrentDayWithOffset);
                }

                // Whole hours between the shifted start and currDate, truncated the same way as in
                // the first loop.
                elapsedForTimePeriodEval = ((externalCurrentDayWithOffset.getTime() - currDate.getTime()) / 1000 / 60 / 60);

                // The summary is found by the start of the shifted start date's day. An activity
                // is merged only when a summary for that day already exists, because no summary is
                // created here.
                Date d = DateUtils.startOfDay(externalCurrentDayWithOffset);
                if( TrainingFormatter.debugLogging ){
                    Log.i(TAG, "Get daily summary for date " + d);
                }
                currSummary = BackendlessSync.getSummaryForDate( d, context );
            }

            if( TrainingFormatter.debugLogging ){
                Log.i(TAG, "time elapsed between activity and search date needs to be less than a day");
            }
            if( TrainingFormatter.debugLogging ){
                Log.i(TAG, "time elapsed " + elapsedForTimePeriodEval+ " activity present? ");
            }

            // The raw Strava type string. It is tested case-insensitively against the accepted
            // types and later normalized for the per-sport branches.
            String type = act.getType().toString();
            if( TrainingFormatter.debugLogging ){
                Log.i(TAG, "TYPE ACTIVITY2 "+ type);
            }
            // The single | evaluates both sides without short-circuit. A range sync accepts any
            // activity whose day has a summary, while a single-day sync also needs the activity to
            // start under 24 hours after currDate. For example, an activity 30 hours after the
            // target day's start is skipped in single-day mode.
            if (currSummary!=null && ( (daysBack > 0?true:false) | (elapsedForTimePeriodEval < 24) ) ) {
                if( TrainingFormatter.debugLogging ){
                    Log.i(TAG, "PROCESS THIS DAY");
                }

                type = act.getType().toString();
                if( TrainingFormatter.debugLogging ){
                    Log.i(TAG, "TYPE ACTIVITY "+ type);
                }

                // Days edited manually are only updated when syncing a single day
                if (((currSummary.getEdited() == 0) || daysBack == 0 || mergedDays.contains(currSummary.getId())) && (type.length() > 0) && (( (type.equalsIgnoreCase("Run")
                        | type.equalsIgnoreCase("Kayaking")
                        | type.equalsIgnoreCase("WeightTraining")
                        | type.equalsIgnoreCase("Swim")
                        | type.equalsIgnoreCase("Ride") | type.equalsIgnoreCase("NordicSki")
                        | type.equalsIgnoreCase("AlpineSki") | type.equalsIgnoreCase(
                        "BackcountrySki") | type.equalsIgnoreCase("RollerSki") | type.equalsIgnoreCase("NordicSki")
                        | type.equalsIgnoreCase("Hike") | type.equalsIgnoreCase("Walk")
                        | type.equalsIgnoreCase("Yoga") | type.equalsIgnoreCase("VirtualRide") | type.equalsIgnoreCase("VirtualRun")
                        | type.equalsIgnoreCase("Rowing") | type.equalsIgnoreCase("Crossfit") | type
                        .equalsIgnoreCase("Workout") ))))
                {
                    {
                        /****------------------------------- Save activity ------------------------------------------------***/
                        if( daysBack == 0 ) {
                            // Set before any field changes, so a single-day sync reports an update
                            // for every activity that passes the filters.
                            somethingUpdated = true;
                        }
                        // The DAO is reused: every later write below reopens it, updates the whole
                        // summary, and closes it again.
                        DailySummaryDao datasource = new DailySummaryDao(context);
                        datasource.open();
                        if( daysBack == 0 ) {
                            // Only single-day syncs set the Strava link marker on the summary.
                            currSummary.setLinkStrava(1);
                        }
                        datasource.update( currSummary.getId(), currSummary);
                        datasource.close();

                        // Virtual rides and runs are folded into Ride and Run, so they take the
                        // bike and run branches below and are graded like outdoor sessions.
                        if( type.equalsIgnoreCase("VirtualRide" ) ){
                            type = "Ride";
                        }

                        if( type.equalsIgnoreCase("VirtualRun" ) ){
                            type = "Run";
                        }
                        if( type.equalsIgnoreCase("Crossfit") ){
                            type = "Crossfit";
                        }

                        // Workout is renamed to the literal "**Other**", which the generic-sport
                        // branch and the coded-record mapping both accept and keep as it is.
                        if( type.equalsIgnoreCase("Workout") ){
                            type = "**Other**" ;
                        }

                        // The first Strava activity merged into a day finds a link type other than
                        // "Strava", because it was never linked or was cleared above. The day's
                        // cumulative and per-sport fields are then zeroed so they can be rebuilt
                        // from Strava. Later activities for the same day see "Strava" and
                        // accumulate instead.
                        if( currSummary.getTrainingLinkType().length()==0 || ! currSummary.getTrainingLinkType().equalsIgnoreCase("Strava") ){
                            if( TrainingFormatter.debugLogging ) {
                                Log.i(TAG, "RESET all variables for this day");
                            }
                            // Setting the link type here is what stops the next activity of the
                            // same day from triggering another reset.
                            currSummary.setTrainingLinkType("Strava"); // source
                            if( TrainingFormatter.debugLogging ) {
                                Log.i(TAG, "RESET also cumulative variables");
                            }
                            // Distance, moving time, effort, total time and kilojoules start from
                            // zero, so the merge below treats this activity as the day's first.
                            currSummary.setDistance( 0 ); // cumulative
                            currSummary.setTrainingMovingTime( 0 );
                            currSummary.setTrainingEffort( 0 );
                            currSummary.setTrainingTime( 0 );
                            currSummary.setTrainingKj( 0 );
                            currSummary.setCustomTagName5( "" );
                            // Individual //
                            currSummary.setTrainingNameRun("");
                            currSummary.setTrainingDistanceKmRun(0);
                            currSummary.setTrainingAvgHeartrateRun(0);
                            currSummary.setTrainingTimeRun(0);
                            currSummary.setTrainingSpeedRun(0);
                            currSummary.setTrainingDistanceKmSwim(0);
                            currSummary.setTrainingNameBike( "" );
                            // Bike fields are reset together; the run and swim fields on the
                            // neighbouring lines are reset in the same way.
                            currSummary.setTrainingDistanceKmBike( 0 ); currSummary.setTrainingAvgHrBike( 0 ); currSummary.setTrainingTimeBike(0); currSummary.setTrainingSpeedBike(0); currSummary.setTrainingElevationBike(0);
                            currSummary.setTrainingNameSwim( "" ); currSummary.setTrainingSpeedSwim( 0 ); currSummary.setTrainingTimeSwim( 0 );
                            currSummary.setTrainingElevationRun( 0 );

                            // The reset is stored at once, before the activity's values are added.
                            datasource.open();
                            datasource.update( currSummary.getId(), currSummary);
                            datasource.close();

                        }

                        // The name of the day's first activity is stored in customTagName5. It
                        // becomes the prefix of the coded activity string.
                        if( currSummary.getCustomTagName5() == null || currSummary.getCustomTagName5().length() == 0 ) {
                            currSummary.setCustomTagName5( act.getName() );
                        }

                        // Stores the day's name prefix before the effort and totals are merged.
                        datasource.open();
                        datasource.update( currSummary.getId(), currSummary);
                        datasource.close();

                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "thisDay.trainingEffort " + currSummary.getTrainingEffort() + " act suff  score " +act.getSufferScore() );
                        }

                        // A manually edited day (editState 1) in a range sync only gets an effort
                        // when none exists; the distance and heart-rate merge is skipped.
                        if( currSummary.getEdited() == 1  &&  daysBack > 0 && !mergedDays.contains(currSummary.getId()) ){
                            // do not override data already inserted manually
                            if( TrainingFormatter.debugLogging ) {
                                Log.i(TAG, "dont override distance and intensity (already manually changed)");
                            }
                            if( currSummary.getTrainingEffort() == 0.0 ) {  // just to set some intensity if it hasn't been already set
                                currSummary.setTrainingEffort(currSummary.getTrainingEffort() + act.getSufferScore());

                            }
                        }else {
                            // Effort sums the suffer scores of the day's activities. With 50
                            // stored and a new 30, it becomes 80. When the stored effort equals
                            // the new score, for example 30 and 30, the activity is treated as
                            // already counted and the effort stays 30. After a reset the stored
                            // effort is 0, so the first activity's score is used on its own.
                            double sufferScore = act.getSufferScore();
                            if (currSummary.getTrainingEffort() > 0.0 && currSummary.getTrainingEffort() != act.getSufferScore()) {
                                sufferScore = currSummary.getTrainingEffort() + act.getSufferScore();
                            }
                            currSummary.setTrainingEffort(sufferScore);
                            // A day with no distance takes this activity's totals directly.
                            // Optional metrics are copied only when Strava reports a positive
                            // value, so missing heart rate, speed or cadence leaves the earlier
                            // values in place.
                            if (currSummary.getDistance() == 0) {
                                currSummary.setDistance(act.getDistance().getMeters());
                                // Both moving time and total training time take the moving time;
                                // Strava's elapsed time is used only in the coded record.
                                currSummary.setTrainingMovingTime((double) act.getMovingTime().getSeconds());
                                currSummary.setTrainingTime((double) act.getMovingTime().getSeconds());
                                if (act.getAverageHeartRate() > 0.0f) {
                                    currSummary.setTrainingAvgHeartrate(act.getAverageHeartRate());
                                }
                                if (act.getMaxHeartRate() > 0) {
                                    currSummary.setTrainingMaxHeartrate(act.getMaxHeartRate());
                                }
                                if (act.getTotalElevationGain().getMeters() > 0) {
                                    currSummary.setTrainingElevationGain(act.getTotalElevationGain().getMeters());
                                }
                                if (act.getAverageSpeed().getMetersPerSecond() > 0) {
                                    currSummary.setTrainingAvgSpeed(act.getAverageSpeed().getMetersPerSecond());
                                }
                                if (act.getMaxSpeed().getMetersPerSecond() > 0) {
                                    currSummary.setTrainingMaxSpeed(act.getMaxSpeed().getMetersPerSecond());
                                }
                                if (act.getAverageCadence() > 0) {
                                    currSummary.setTrainingAvgCadence(act.getAverageCadence());
                                }
                            } else if ((currSummary.getDistance() > 0.1 && currSummary.getTrainingDistanceKmRun() > 0.1
                                    && type.equalsIgnoreCase("Ride"))
                                    || (currSummary.getDistance() > .1 && currSummary.getTrainingDistanceKmBike() > .1 && type
                                    .equalsIgnoreCase("Run"))) {
                            } else {
                                // A second activity whose distance equals the stored total is
                                // treated as a duplicate and adds nothing. The branch just above
                                // leaves the totals untouched when a ride follows a logged run, or
                                // a run follows a logged ride.
                                if (currSummary.getDistance() > 0 && // second activity today
                                        (currSummary.getDistance() != act.getDistance().getMeters())) {
                                    // The distance is added first, so the ratio on the next lines
                                    // divides by the new total.
                                    currSummary.setDistance(currSummary.getDistance() + act.getDistance().getMeters());
                                    currSummary.setTrainingMovingTime(currSummary.getTrainingMovingTime() + (double) act
                                            .getMovingTime().getSeconds());
                                    currSummary.setTrainingTime(currSummary.getTrainingTime() + (double) act
                                            .getMovingTime().getSeconds());
                                    // distance-weighted average of the averages
                                    double ratio = act.getDistance().getMeters() / currSummary.getDistance();
                                    // For example, with 10000 m stored at an average heart rate of
                                    // 140 and a new 5000 m at 160, the total becomes 15000, the
                                    // ratio is 1/3 and oldRatio is 2/3. The new average is 140*2/3
                                    // + 160*1/3, about 146.7.
                                    double oldRatio = 1 - ratio;
                                    if (act.getAverageHeartRate() > 0.0f) {
                                        currSummary.setTrainingAvgHeartrate(
                                                currSummary.getTrainingAvgHeartrate() * oldRatio + act.getAverageHeartRate
                                                        () * ratio);
                                    }
                                    // The day's maximum heart rate only increases; a lower or
                                    // missing value leaves it unchanged.
                                    if (act.getMaxHeartRate() > 0 && act.getMaxHeartRate() > currSummary
                                            .getTrainingMaxHeartrate()) {
                                        currSummary.setTrainingMaxHeartrate(act.getMaxHeartRate());
                                    }
                                    // Elevation gain is summed across activities, not weighted.
                                    if (act.getTotalElevationGain().getMeters() > 0) {
                                        currSummary.setTrainingElevationGain(
                                                act.getTotalElevationGain().getMeters() + currSummary.getTrainingElevationGain
                                                        ());
                                    }
                                    // Average speed uses the same distance weighting as heart
                                    // rate.
                                    if (act.getAverageSpeed().getMetersPerSecond() > 0) {
                                        currSummary.setTrainingAvgSpeed(
                                                act.getAverageSpeed().getMetersPerSecond() * ratio + currSummary
                                                        .getTrainingAvgSpeed() * oldRatio);
                                    }
                                    // The new max speed is kept when it exceeds the stored max
                                    // speed.
                                    if (act.getMaxSpeed().getMetersPerSecond() > 0 && act.getMaxSpeed()
                                            .getMetersPerSecond() > currSummary.getTrainingMaxSpeed()) {
                                        currSummary.setTrainingMaxSpeed(act.getMaxSpeed().getMetersPerSecond());
                                    }
                                    // Cadence is weighted by distance as well, but only when the
                                    // new activity reports a cadence.
                                    if (act.getAverageCadence() > 0) {
                                        currSummary.setTrainingAvgCadence(act.getAverageCadence() * ratio + currSummary
                                                .getTrainingAvgCadence() * oldRatio);
                                    }
                                }
                            }
                            /////
                            if (act.getSufferScore() > 0 && ( overwrite || currSummary.getEdited() == 0
                            )) {
                                // effort level from the suffer score
                                if (currSummary.getTrainingMotivation() < 10) {
                                    // Motivation and performance below 10 are raised to the
                                    // defaults 40 and 60; higher values are kept. This block runs
                                    // only when overwrite is true or the summary's edited flag is
                                    // 0.
                                    currSummary.setTrainingMotivation(40);
                                }
                                if (currSummary.getTrainingPerformance() < 10) {
                                    // The closing brace and the next if share a line, but they are
                                    // separate statements: the suffer-score bands are checked
                                    // whatever the performance value was.
                                    currSummary.setTrainingPerformance(60);
                                } if (act.getSufferScore() < 60) {
                                    // Suffer score bands: below 60 is easy (1), 60 to 117 is
                                    // intermediate (2), and 118 or more is hard (3). The lower
                                    // bands never lower an existing intensity; for example, a
                                    // score of 75 on a day already at 3 leaves it at 3.
                                    if (currSummary.getTrainingIntensity() <= 1) { // allow only to increase
                                        currSummary.setTrainingIntensity(1); // Easy
                                    }

                                } else if (act.getSufferScore() < 118) {
                                    if (currSummary.getTrainingIntensity() <= 2) {
                                        currSummary.setTrainingIntensity(2);
                                    }
                                } else {
                                    // A score of 118 or more always sets the highest intensity.
                                    currSummary.setTrainingIntensity(3);
                                }
                                /* no suffer score */
                            } else if (( overwrite || currSummary.getEdited() == 0
                            )) {

                                // Without a suffer score, intensity comes from the sport and, for
                                // rides, from the bike history. The same motivation and
                                // performance defaults apply.
                                if (currSummary.getTrainingMotivation() < 10){
                                    currSummary.setTrainingMotivation(40);
                                }
                                if (currSummary.getTrainingPerformance() < 10){
                                    currSummary.setTrainingPerformance(60);
                                }
                                // rides are graded against the historical bike averages
                                if (type.equalsIgnoreCase("Run")) {
                                    // A run without a suffer score is set to intermediate,
                                    // replacing any earlier value.
                                    currSummary.setTrainingIntensity(2);
                                }
                                if (type.equalsIgnoreCase("Ride")) {

                                    // Ride grading compares this ride with the sixty-day bike
                                    // statistics.
                                    if( hasBikeHRData ) {
                                        double speed = act.getAverageSpeed().getMetersPerSecond();
                                        double elev = act.getTotalElevationGain().getMeters();
                                        double time = (double) act.getMovingTime().getSeconds();
                                        // A ride faster than the mean speed plus one standard
                                        // deviation, or climbing more than the mean elevation plus
                                        // one standard deviation, is hard. For example, with a
                                        // mean of 8 m/s and a deviation of 1, a ride at 9.5 m/s is
                                        // graded 3.
                                        if (speed > bikeAvgSpeed + bikeSdev ||
                                                (elev > bikeAvgElev + bikeSdevElev )
                                                ) {
                                            currSummary.setTrainingIntensity(3); // Highest
                                        } else
                                            if (speed < (bikeAvgSpeed - bikeSdev / 2) && elev < (bikeAvgElev + bikeSdevElev / 2)
                                                    && time < (bikeAvgTime + bikeSdevTime / 2)) {
                                                // A ride counts as easy only when it is slower than
                                                // the mean minus half a deviation, and its elevation
                                                // and time are both under their means plus half a
                                                // deviation. Easy does not lower an existing higher
                                                // intensity. With a mean of 8 and a deviation of 1,
                                                // 7.2 m/s can be easy, while 7.8 m/s falls through
                                                // to intermediate.
                                                if (currSummary.getTrainingIntensity() <= 1) {
                                                    currSummary.setTrainingIntensity(1); // Easy
                                                }
                                            } else {
                                                // Rides that are neither clearly hard nor clearly
                                                // easy are set to 2, replacing any earlier value.
                                                currSummary.setTrainingIntensity(2); // Intermediate
                                            }
                                    }else{
                                        // no historical data, set it to average
                                        if( TrainingFormatter.debugLogging ) {
                                            Log.i(TAG, "we dont have enough historicaly data, set average");
                                        }
                                        // With 10 or fewer historic bike speeds, rides without a
                                        // suffer score are graded intermediate.
                                        currSummary.setTrainingIntensity(2);
                                    }
                                } else if( ! type.equalsIgnoreCase("Ride") || type.equalsIgnoreCase("Run")) {
                                    // Every non-ride sport without a suffer score ends at
                                    // intermediate intensity, replacing any earlier value.
                                    currSummary.setTrainingIntensity(2);
                                }
                            }
                        }
                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "copy stuff anyway");
                        }
                        // Each merged activity overwrites the training start, so the day keeps the
                        // start time of the last activity merged for it.
                        currSummary.setTrainingStart( act.getStartDate() );
                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "copy stuff anyway");
                        }

                        // Kilojoules of the day's activities are summed. For example, 400 stored
                        // and 200 new gives 600.
                        currSummary.setTrainingKj( currSummary.getTrainingKj() + act.getKilojoules() );

                        // The generic totals, effort, intensity and kilojoules are stored before
                        // the per-sport fields are updated.
                        datasource.open();
                        datasource.update( currSummary.getId(), currSummary);
                        datasource.close();

                       // The run fields track the day's running only. The run distance field holds
                       // the sum of getMeters() values, and the ratio weights averages by run
                       // distance.
                       if( type.equalsIgnoreCase("Run") ){
                           if( TrainingFormatter.debugLogging ) {
                               Log.i(TAG, "its a running activity");
                           }
                           // A stored run distance equal to this run's distance is treated as the
                           // same run and overwritten by the fresh branch, so a re-synced run is
                           // not counted twice.
                           if ((currSummary.getTrainingDistanceKmRun() > 0.0 ) && (currSummary.getTrainingDistanceKmRun() != act.getDistance().getMeters())) {
                               // second run today

                               if( TrainingFormatter.debugLogging ) {
                                   Log.i(TAG, "theres two running activities for this day");
                               }
                               // Once two runs are combined, the run name becomes the fixed label
                               // instead of either activity's name.
                               currSummary.setTrainingNameRun("Multiple runs - combined data");

                               // The ratio is computed before the run distance is updated, so the
                               // divisor is stored plus new. For example, 8000 m stored plus 4000
                               // m new gives a ratio of 4000/12000 = 1/3 and an oldRatio of 2/3.
                               double ratio = act.getDistance().getMeters()/(currSummary.getTrainingDistanceKmRun()+act.getDistance().getMeters());
                               double oldRatio = 1- ratio;
                               currSummary.setTrainingDistanceKmRun( currSummary.getTrainingDistanceKmRun() + act.getDistance().getMeters());
                               // Heart rate is weighted only when both runs have one. If only the
                               // new run has one, it is taken as it is; if only the stored value
                               // exists, it is kept.
                               if (currSummary.getTrainingAvgHeartrateRun() > 0.0 && act.getAverageHeartRate()>0.0f ) {
                                   currSummary.setTrainingAvgHeartrateRun(currSummary.getTrainingAvgHeartrateRun() * oldRatio + act.getAverageHeartRate() * ratio);
                               }else if(currSummary.getTrainingAvgHeartrateRun() == 0.0 && act.getAverageHeartRate() > 0.0f ){
                                   currSummary.setTrainingAvgHeartrateRun(act.getAverageHeartRate() );
                               }else if(currSummary.getTrainingAvgHeartrateRun() > 0.0f && act.getAverageHeartRate() < 0.1 ){
                                    currSummary.setTrainingAvgHeartrateRun(currSummary.getTrainingAvgHeartrateRun() );
                               }
                               // Run time and elevation are summed, while run speed and average
                               // watts are weighted by the distance ratio.
                               currSummary.setTrainingTimeRun(currSummary.getTrainingTimeRun() + (double) act.getMovingTime().getSeconds());
                               currSummary.setTrainingSpeedRun( currSummary.getTrainingSpeedRun() * oldRatio + act.getAverageSpeed().getMetersPerSecond() * ratio );
                               currSummary.setTrainingElevationRun(currSummary.getTrainingElevationRun() + (double) act.getTotalElevationGain().getMeters());
                               currSummary.setTrainingAvgWatts( currSummary.getTrainingAvgWatts() * oldRatio + act.getAverageWatts() * ratio);

                           }else { // creating new fresh activity
                               // A first run, or a repeat with identical distance, overwrites all
                               // run fields with this activity's values, including a zero heart
                               // rate or watts.
                               currSummary.setTrainingNameRun(act.getName());
                               currSummary.setTrainingDistanceKmRun((double) act.getDistance().getMeters());
                               currSummary.setTrainingAvgHeartrateRun(act.getAverageHeartRate());
                               currSummary.setTrainingTimeRun((double) act.getMovingTime().getSeconds());
                               currSummary.setTrainingSpeedRun((double) act.getAverageSpeed().getMetersPerSecond());
                               currSummary.setTrainingElevationRun((double) act.getTotalElevationGain().getMeters());
                               currSummary.setTrainingAvgWatts( (double) act.getAverageWatts() );
                           }
                           // The training type is derived from which of the run, bike and swim
                           // distances are positive. A run with a ride gives "Running-Biking", a
                           // run with a ride and a swim gives "Triathlon", a run with a swim gives
                           // "Running-Swimming", and a run alone gives "Running".
                           if( currSummary.getTrainingDistanceKmBike() > 0.0) {
                               currSummary.setTrainingType("Running-Biking");
                               if( currSummary.getTrainingDistanceKmSwim() > 0.0) {
                                   currSummary.setTrainingType("Triathlon");
                               }
                           }else {
                               if( ! (currSummary.getTrainingDistanceKmSwim() > 0.0) ){
                                   currSummary.setTrainingType("Running");
                               }else {
                                   currSummary.setTrainingType("Running-Swimming");
                                   if( currSummary.getTrainingDistanceKmBike() > 0.0) {
                                       currSummary.setTrainingType("Triathlon");
                                   }
                               }
                           }
                       }else {
                           // Rides follow the run logic with the bike fields, except that heart
                           // rate is weighted even when one side is zero. For example, a stored
                           // 140 over 20000 m combined with a new 0 over 20000 m gives 70.
                           if (type.equalsIgnoreCase("Ride")) {
                               if ((currSummary.getTrainingDistanceKmBike() > 0.0) && (currSummary.getTrainingDistanceKmBike() != act.getDistance().getMeters())){

                                   currSummary.setTrainingNameBike( "Multiple rides - combined data");

                                   // As for runs, the ratio uses stored plus new distance before
                                   // the bike distance is increased.
                                   double ratio = act.getDistance().getMeters()/(currSummary.getTrainingDistanceKmBike()+act.getDistance().getMeters());
                                   double oldRatio = 1- ratio;
                                   currSummary.setTrainingDistanceKmBike( currSummary.getTrainingDistanceKmBike() + act.getDistance().getMeters());
                                   currSummary.setTrainingAvgHrBike( currSummary.getTrainingAvgHrBike()*oldRatio + act.getAverageHeartRate()*ratio );
                                   currSummary.setTrainingTimeBike( currSummary.getTrainingTimeBike() + (double)act.getMovingTime().getSeconds() );

                                   currSummary.setTrainingSpeedBike( currSummary.getTrainingSpeedBike()*oldRatio + act.getAverageSpeed().getMetersPerSecond()*ratio );
                                   currSummary.setTrainingElevationBike( currSummary.getTrainingElevationBike() + (double)act.getTotalElevationGain().getMeters() );
                                   currSummary.setTrainingAvgWatts( currSummary.getTrainingAvgWatts() * oldRatio + act.getAverageWatts() * ratio);

                               } else {
                                   // The first ride of the day, or a repeat with identical
                                   // distance, overwrites the bike fields with this activity.
                                   currSummary.setTrainingNameBike( act.getName() );
                                   currSummary.setTrainingDistanceKmBike( (double)act.getDistance().getMeters() );
                                   currSummary.setTrainingAvgHrBike( (double)act.getAverageHeartRate() );
                                   currSummary.setTrainingTimeBike( (double)act.getMovingTime().getSeconds() );

                                   currSummary.setTrainingSpeedBike( (double)act.getAverageSpeed().getMetersPerSecond() );
                                   currSummary.setTrainingElevationBike( (double)act.getTotalElevationGain().getMeters() );
                                   currSummary.setTrainingAvgWatts( (double) act.getAverageWatts() );
                               }
                               // A ride with a logged run gives "Running-Biking", or "Triathlon"
                               // if a swim is also logged. Otherwise the type is "Biking" or
                               // "Biking-Swimming".
                               if( currSummary.getTrainingDistanceKmRun() > 0.0 ){ currSummary.setTrainingType("Running-Biking");

                                   if( currSummary.getTrainingDistanceKmSwim() > 0.0) {
                                       currSummary.setTrainingType("Triathlon");
                                   }

                               }else{ // bike only so far
                                   if( ! (currSummary.getTrainingDistanceKmSwim() > 0.0) ){
                                       currSummary.setTrainingType("Biking");
                                   }else {
                                       currSummary.setTrainingType("Biking-Swimming");

                                       if( currSummary.getTrainingDistanceKmRun() > 0.0) {
                                           currSummary.setTrainingType("Triathlon");
                                       }

                                   }
                               }

                               myProfile.getSport().equalsIgnoreCase("Biking");
                           } else {
                               if (type.equalsIgnoreCase("Swim")) {
                                   // Swims use the same duplicate-by-equal-distance rule as runs
                                   // and rides; no elevation or watts are kept for swims.
                                   if ((currSummary.getTrainingDistanceKmSwim() > 0.0  ) && ( currSummary.getTrainingDistanceKmSwim() != act.getDistance().getMeters() )){
                                       // second swim today

                                       if( TrainingFormatter.debugLogging ) {
                                           Log.i(TAG, "theres two swimming activities for this day");
                                       }
                                       currSummary.setTrainingNameSwim("Multiple swims - combined data");

                                       // The swim ratio is computed against stored plus new swim
                                       // distance, before the swim distance is increased.
                                       double ratio = act.getDistance().getMeters()/(currSummary.getTrainingDistanceKmSwim()+act.getDistance().getMeters());
                                       double oldRatio = 1- ratio;
                                       currSummary.setTrainingDistanceKmSwim(currSummary.getTrainingDistanceKmSwim() + act.getDistance().getMeters());
                                       currSummary.setTrainingAvgHeartrateSwim( currSummary.getTrainingAvgHeartrateSwim()*oldRatio + act.getAverageHeartRate()*ratio );
                                       // Swim time is summed and swim speed is weighted by
                                       // distance; heart rate is weighted even when one side is
                                       // zero, as for rides.
                                       currSummary.setTrainingTimeSwim( currSummary.getTrainingTimeSwim() + act.getMovingTime().getSeconds() );
                                       currSummary.setTrainingSpeedSwim( currSummary.getTrainingSpeedSwim()*oldRatio + act.getAverageSpeed().getMetersPerSecond()*ratio );

                                   }else { // creating new fresh activity
                                       // The first swim of the day, or a repeat with identical
                                       // distance, replaces every swim field.
                                       currSummary.setTrainingNameSwim( act.getName() );

                                       currSummary.setTrainingDistanceKmSwim( (double)act.getDistance().getMeters() );
                                       currSummary.setTrainingAvgHeartrateSwim( (double)act.getAverageHeartRate() );
                                       currSummary.setTrainingTimeSwim((double) act.getMovingTime().getSeconds() );
                                       currSummary.setTrainingSpeedSwim( (double)act.getAverageSpeed().getMetersPerSecond() );
                                   }

                                   // A swim with a logged run gives "Running-Swimming", or
                                   // "Triathlon" if a ride is also logged. A swim with only a ride
                                   // gives "Biking-Swimming", and a swim alone gives "Swimming".
                                   if( currSummary.getTrainingDistanceKmRun() > 0.0) {
                                       currSummary.setTrainingType("Running-Swimming");
                                       if (currSummary.getTrainingDistanceKmBike() > 0.0) {
                                           currSummary.setTrainingType("Triathlon");
                                       }
                                   }else {
                                       if( currSummary.getTrainingDistanceKmBike() > 0.0 ){
                                            currSummary.setTrainingType("Biking-Swimming");
                                           if (currSummary.getTrainingDistanceKmRun() > 0.0) {
                                               currSummary.setTrainingType("Triathlon");
                                           }
                                       }else {
                                           currSummary.setTrainingType("Swimming");
                                       }
                                   }
                               }else {
                                   // any other sport: hiking, kayaking etc.
                                   if (type.equalsIgnoreCase("NordicSki") | type.equalsIgnoreCase("AlpineSki") | type
                                           .equalsIgnoreCase("BackcountrySki")
                                           | type.equalsIgnoreCase("Hike") | type.equalsIgnoreCase("Walk") | type
                                           .equalsIgnoreCase("Kayaking")
                                           | type.equalsIgnoreCase("Rowing")
                                           | type.equalsIgnoreCase("WeightTraining") | type.equalsIgnoreCase
                                           ("VirtualRide") | type.equalsIgnoreCase("Yoga") | type
                                           .equalsIgnoreCase("VirtualRun")
                                           | type.equalsIgnoreCase("Crossfit") | type.equalsIgnoreCase("**Other**")
                                           ) {
                                       // A second activity of another sport only counts as a
                                       // repeat when its mapped training type matches the stored
                                       // training type. Otherwise its values replace the generic fields.
                                       if(  ( currSummary.getDistance() > 0.0 ) && (  (currSummary.getDistance() != act
                                               .getDistance().getMeters())) && mappedTrainingType(type).equalsIgnoreCase(
                                                                currSummary.getTrainingType()) ){// second activity of the same sport
                                                // Example: the day's first walk set the training
                                                // type "Walking". A second walk of a different
                                                // distance maps "Walk" to "Walking", which matches,
                                                // so the two are combined instead of the second
                                                // replacing the first.
                                                if( TrainingFormatter.debugLogging ) {
                                                    Log.i(TAG, "theres two activities, check if it is the same sport, can log only one otherwise");
                                                }

                                           // The combined record replaces the day's name prefix
                                           // with a fixed label.
                                           currSummary.setCustomTagName5("Multiple activities");

                                                // Unlike the distance-weighted averages above, heart
                                                // rate and speed here are plain means of two values.
                                                // For example, 120 and 140 give 130, whatever the
                                                // two distances were.
                                                currSummary.setTrainingAvgHeartrate(  (act.getAverageHeartRate() + currSummary.getTrainingAvgHeartrate())/2.0 );
                                           currSummary.setTrainingAvgSpeed(  (act.getAverageSpeed().getMetersPerSecond() + currSummary.getTrainingAvgSpeed() )/2.0 );
                                           // Moving time and total time are summed; the generic
                                           // distance was already handled earlier in the merge.
                                           currSummary.setTrainingMovingTime( act.getMovingTime().getSeconds() + currSummary.getTrainingMovingTime() );
                                           currSummary.setTrainingTime( act.getMovingTime().getSeconds() + currSummary.getTrainingTime() );

                                       }else { // creating new fresh activity
                                           // Otherwise this activity's name and values replace the
                                           // generic fields. That happens for the first activity,
                                           // for a repeat with identical distance, or for a
                                           // different sport than the stored type.
                                           currSummary.setCustomTagName5( act.getName() );

                                           currSummary.setTrainingAvgHeartrate( act.getAverageHeartRate() );
                                           currSummary.setTrainingMovingTime( act.getMovingTime().getSeconds() );
                                           currSummary.setTrainingTime( act.getMovingTime().getSeconds() );
                                           currSummary.setTrainingAvgSpeed( act.getAverageSpeed().getMetersPerSecond() );
                                       }

                                       // The generic training type is set only when no run, bike
                                       // or swim distance is logged for the day, so those sports
                                       // keep their combined labels.
                                       if( ( currSummary.getTrainingDistanceKmRun() > 0.0 | currSummary.getTrainingDistanceKmBike() > 0.0 | currSummary.getTrainingDistanceKmSwim() > 0.0 ) == false) {
                                           if(type.equalsIgnoreCase("Hike")){
                                               currSummary.setTrainingType("Hiking");
                                           }else if(type.equalsIgnoreCase("NordicSki") | type.equalsIgnoreCase(
                                                   "AlpineSki") |
                                                   type.equalsIgnoreCase("BackcountrySki") | type
                                                   .equalsIgnoreCase("RollerSki") | type.equalsIgnoreCase("NordicSki")  ){
                                               // All ski variants share the single type "Skiing".
                                               currSummary.setTrainingType("Skiing");
                                           }else if( type.equalsIgnoreCase("Walk") ){
                                               currSummary.setTrainingType("Walking");
                                           }else if( type.equalsIgnoreCase("VirtualRide") ){
                                               currSummary.setTrainingType("Biking");
                                           }else if( type.equalsIgnoreCase("Yoga") ){
                                               currSummary.setTrainingType("Yoga");
                                           }else if( type.equalsIgnoreCase("VirtualRun") ){
                                               currSummary.setTrainingType("Running");
                                           }else if( type.equalsIgnoreCase("Rowing") ){
                                               currSummary.setTrainingType("Rowing");
                                           } else if( type.equalsIgnoreCase("WeightTraining") ){
                                               currSummary.setTrainingType("Weightlifting");
                                           } else if( type.equalsIgnoreCase("Kayaking") ){
                                               currSummary.setTrainingType("Kayaking");
                                           } else if( type.equalsIgnoreCase("Unknown") ){
                                               // For the Strava type "Unknown", the user's profile
                                               // sport becomes the training type.
                                               currSummary.setTrainingType( myProfile.getSport() );
                                           }else if( type.equalsIgnoreCase("Crossfit") ){
                                               currSummary.setTrainingType( "Crossfit" );
                                           } else if( type.equalsIgnoreCase("**Other**") ){
                                                currSummary.setTrainingType("**Other**");
                                            }
                                       }
                                   }
                               }
                           }
                       }

                        // Each field of the coded record starts empty and stays empty when Strava
                        // reports zero or less for it. Numbers are written with Java's default
                        // string form.
                        String tempDist = "";
                        String tempMovingT = "";
                        String tempTot= "";
                        String tempHrAvg = "";
                        String tempHrTotal = "";
                        String tempElev = "";
                        String tempSpeed = "";
                        String tempSpeedTotal = "";
                        String tempCadenceAvg = "";
                        String tempWattsTotal = "";
                        String tempJoulesTotal = "";
                        String tempIntensity = "";
                        String tempType = "";

                        // The type used here is the normalized one, so Virtual types already read
                        // as Ride or Run and Workout as "**Other**".
                        if( type!=null && type.length() > 0 ){
                            tempType = type;
                        }
                        if( act.getDistance().getMeters() > 0.0f) {
                            tempDist =  ""+act.getDistance().getMeters();
                        }
                        if( act.getMovingTime().getSeconds() > 0  ) {
                            tempMovingT = "" + act.getMovingTime().getSeconds();
                        }
                        if( act.getElapsedTime().getSeconds() > 0 ) {
                            tempTot = "" + act.getElapsedTime().getSeconds();
                        }

                        if( act.getAverageHeartRate() > 0.0f  ) {
                            tempHrAvg = "" + act.getAverageHeartRate();
                        }
                        if( act.getMaxHeartRate() > 0  ) {
                            tempHrTotal = "" + act.getMaxHeartRate();
                        }

                        if( act.getTotalElevationGain().getMeters() > 0.0f ) {
                            tempElev = "" + act.getTotalElevationGain().getMeters();
                        }
                        if( act.getAverageSpeed().getMetersPerSecond() > 0.0f ) {
                            tempSpeed = "" + act.getAverageSpeed().getMetersPerSecond();
                        }
                        if( act.getMaxSpeed().getMetersPerSecond() > 0.0f ) {
                            tempSpeedTotal = "" + act.getMaxSpeed().getMetersPerSecond();
                        }
                        if( act.getAverageCadence() > 0.0f ) {
                            tempCadenceAvg = "" + act.getAverageCadence();
                        }
                        if( act.getAverageWatts()  > 0.0f ) {
                            tempWattsTotal = "" + act.getAverageWatts();
                        }
                        if( act.getKilojoules() > 0.0f ) {
                            tempJoulesTotal = "" + act.getKilojoules();
                        }
                        // The suffer score fills the record's intensity field; it stays empty when
                        // the score is 0.
                        if( act.getSufferScore() > 0 ) {
                            tempIntensity = "" + act.getSufferScore();
                        }

                        if( TrainingFormatter.debugLogging ) {
                            Log.i( TAG, "ST tempType " + tempType );
                        }
                        // ---- //
                        if (tempType.equalsIgnoreCase("Ride") || tempType.equalsIgnoreCase("VirtualRide")) {
                            tempType = "Biking";
                        } else if (tempType.equalsIgnoreCase("VirtualRun") || tempType.equalsIgnoreCase("Run")) {
                            tempType = "Running";
                        } else if (tempType.equalsIgnoreCase("Swim")) {
                            tempType = "Swimming";
                        } else if (tempType.equalsIgnoreCase("Kayaking")) {
                            tempType = "Kayaking";
                        } else if (tempType.equalsIgnoreCase("WeightTraining")) {
                            tempType = "Weightlifting";
                        } else if (tempType.equalsIgnoreCase("NordicSki") | tempType.equalsIgnoreCase
                                ("AlpineSki") | tempType.equalsIgnoreCase("BackcountrySki")
                                | tempType.equalsIgnoreCase("RollerSki") | tempType.equalsIgnoreCase("Ski")) {
                            // This mapping also accepts a plain "Ski" type, which the merge filter
                            // above does not list.
                            tempType = "Skiing";
                        } else if (tempType.equalsIgnoreCase("Rowing")) {
                            tempType = "Rowing";
                        } else if (tempType.equalsIgnoreCase("Yoga")) {
                            tempType = "Yoga";
                        } else if (tempType.equalsIgnoreCase("Walk")) {
                            tempType = "Walking";
                        } else if (tempType.equalsIgnoreCase("Crossfit")) {
                            tempType = "Crossfit";
                        } else if (tempType.equalsIgnoreCase("Hike")) {
                            tempType = "Hiking";
                        }

                        // pipe-separated activity record, tagged ST
                        String currActivityCoded = tempType + " | " + tempDist + " | " + tempMovingT + " | " + tempTot + " | " + tempHrAvg + " | " + tempHrTotal +
                                " | " + tempElev +
                                " | " + tempSpeed + " | " + tempSpeedTotal + " | " + tempCadenceAvg + " | " + tempWattsTotal + " | " + tempJoulesTotal + " | " + tempIntensity + " | " + "ST" + " |";

                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "currActivityCoded " + currActivityCoded);
                        }
                        // After this guard, the tag holds the day's prefix followed by one " ? "
                        // and record pair per merged activity. For example, it holds the first
                        // activity's name, then " ? ", then that activity's record, and each later
                        // activity adds another " ? " and record.
                        if( currSummary.getCustomTagName5() == null ) {
                            currSummary.setCustomTagName5("");
                        }
                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "currSummary.customTagName5 %@" + currSummary.getCustomTagName5());
                        }
                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "Add it to current coded activities");
                        }
                        // The current activity's record is appended after the day's earlier ones.
                        currSummary.setCustomTagName5(currSummary.getCustomTagName5() + " ? " + currActivityCoded);
                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "currSummary.customTagName5 " + currSummary.getCustomTagName5());
                        }
                        if( TrainingFormatter.debugLogging ) {
                            Log.i(TAG, "training type " + currSummary.getTrainingType());
                        }
                        // Marked edited once merged, so the day is uploaded; later activities of the
                        // same day in this run still merge into it.
                        currSummary.setEdited(1);
                        // Recording the id lets later activities of the same day pass the edited
                        // checks in this run, despite the edited flag set just above. Ids are
                        // compared with equals on boxed Long values.
                        mergedDays.add(currSummary.getId());
                        // The final write stores the record, types and edited flag for this
                        // activity.
                        datasource.open();
                        datasource.update( currSummary.getId(), currSummary);
                        datasource.close();
                    }
                } // end if not modified manually
                else{
                    // manually edited day: leave it as it is
                    if( TrainingFormatter.debugLogging ) {
                        // Nothing is written for a rejected activity; the summary is only logged.
                        Log.i(TAG, "This activity was already manually edited");
                        Log.i(TAG, "currSummary.customTagName5 %@" + currSummary.getCustomTagName5());
                        Log.i(TAG, "training type " + currSummary.getTrainingType());
                    }
                }

            }
        }

        // Range syncs return false even after merging activities.
        return somethingUpdated;
    }

    /**
     * Maps a normalized Strava type to the training-type name stored for it, so a second activity
     * can be matched against the day's stored type. Types without an entry, such as "Yoga",
     * "Kayaking" or "**Other**", are returned unchanged, which already matches the names those
     * types receive.
     */
    private static String mappedTrainingType(String type) {
        if (type.equalsIgnoreCase("Hike")) return "Hiking";
        if (type.equalsIgnoreCase("Walk")) return "Walking";
        if (type.equalsIgnoreCase("WeightTraining")) return "Weightlifting";
        // All four ski variants map to "Skiing", the same value that the generic-sport branch
        // stores for them.
        if (type.equalsIgnoreCase("NordicSki") || type.equalsIgnoreCase("AlpineSki")
                || type.equalsIgnoreCase("BackcountrySki") || type.equalsIgnoreCase("RollerSki")) return "Skiing";
        // Matching is case-insensitive, but unmatched types are returned in their original case;
        // the caller compares the result with equalsIgnoreCase.
        return type;
    }
}
