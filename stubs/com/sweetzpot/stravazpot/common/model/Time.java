// Stand-in for StravaZpot's common.model.Time (see StandInStravaAccount): a duration or instant in seconds.
package com.sweetzpot.stravazpot.common.model;

public class Time {
    private final int seconds;

    private Time(int seconds) {
        this.seconds = seconds;
    }

    public static Time seconds(int seconds) {
        return new Time(seconds);
    }

    public int getSeconds() {
        return seconds;
    }
}
