// Stand-in for StravaZpot's common.model.Distance (see StandInStravaAccount).
package com.sweetzpot.stravazpot.common.model;

public class Distance {
    private final float meters;

    private Distance(float meters) {
        this.meters = meters;
    }

    public static Distance meters(float meters) {
        return new Distance(meters);
    }

    public float getMeters() {
        return meters;
    }
}
