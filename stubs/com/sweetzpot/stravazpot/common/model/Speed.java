// Stand-in for StravaZpot's common.model.Speed (see StandInStravaAccount).
package com.sweetzpot.stravazpot.common.model;

public class Speed {
    private final float metersPerSecond;

    private Speed(float metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    public static Speed metersPerSecond(float metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    public float getMetersPerSecond() {
        return metersPerSecond;
    }
}
