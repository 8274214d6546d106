// Stand-in for StravaZpot's activity.model.ActivityType (see StandInStravaAccount): prints as Strava's
// type name.
package com.sweetzpot.stravazpot.activity.model;

public enum ActivityType {
    RUN("Run"), RIDE("Ride"), VIRTUAL_RIDE("VirtualRide"), SWIM("Swim"), HIKE("Hike"), WALK("Walk"),
    NORDIC_SKI("NordicSki"), ALPINE_SKI("AlpineSki"), BACKCOUNTRY_SKI("BackcountrySki"),
    ROLLER_SKI("RollerSki"), KAYAKING("Kayaking"), ROWING("Rowing"), WEIGHT_TRAINING("WeightTraining"),
    YOGA("Yoga"), CROSSFIT("Crossfit"), WORKOUT("Workout");

    private final String name;

    ActivityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
