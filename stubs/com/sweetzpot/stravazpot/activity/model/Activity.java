// Stand-in for StravaZpot's activity.model.Activity (see StandInStravaAccount): one activity of the
// account, with the values a run or test gives it.
package com.sweetzpot.stravazpot.activity.model;

import com.sweetzpot.stravazpot.common.model.Distance;
import com.sweetzpot.stravazpot.common.model.Speed;
import com.sweetzpot.stravazpot.common.model.Time;

import java.util.Date;

/**
 * Unlike StravaZpot's Activity, which is filled from Strava's JSON, this one has public fields
 * that a run or test sets directly.
 */
public class Activity {
    public String name = "";
    public ActivityType type = ActivityType.WORKOUT;
    public Date startDate;
    public float distanceMeters, elevationGainMeters, averageSpeed, maxSpeed;
    public int movingSeconds, elapsedSeconds;
    public int sufferScore;
    public float averageHeartRate, maxHeartRate, averageCadence, averageWatts, kilojoules;

    public String getName() { return name; }
    public ActivityType getType() { return type; }
    public Date getStartDate() { return startDate; }
    public Distance getDistance() { return Distance.meters(distanceMeters); }
    public Distance getTotalElevationGain() { return Distance.meters(elevationGainMeters); }
    public Time getMovingTime() { return Time.seconds(movingSeconds); }
    public Time getElapsedTime() { return Time.seconds(elapsedSeconds); }
    public Speed getAverageSpeed() { return Speed.metersPerSecond(averageSpeed); }
    public Speed getMaxSpeed() { return Speed.metersPerSecond(maxSpeed); }
    public int getSufferScore() { return sufferScore; }
    public float getAverageHeartRate() { return averageHeartRate; }
    public float getMaxHeartRate() { return maxHeartRate; }
    public float getAverageCadence() { return averageCadence; }
    public float getAverageWatts() { return averageWatts; }
    public float getKilojoules() { return kilojoules; }
}
