package com.telmetra.hrv4training.analysis;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.insights.InsightScreensTest;
import com.telmetra.hrv4training.utilities.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

/** The TrainingStatistics series the insight screens draw. */
@RunWith(RobolectricTestRunner.class)
public class InsightRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weeklyTrendSeriesKeepsTheLoadInStepWithTheDates() {
        // 21 measured days, training (intensity 2) only on the last 3: one point per 7-day window
        // with 4 or more days, oldest first: 1.9 ln rMSSD, heart rate 60000 / RR, and the load of
        // the newest window is 3 x 2.
        InsightScreensTest.store(context, 21, (d, ago) -> {
            d.setRmssd(50);
            d.setAvnn(1000);
            d.setTrainingIntensity(ago < 3 ? 2 : 0);
        });
        // 22 days back, before the oldest of the 21 stored days.
        Date from = DateUtils.addMinutes(DateUtils.now(), -22 * 24 * 60);
        ArrayList<ArrayList> series = TrainingStatistics.computeWeeklyTrendSeries(23, from, "Intensity", false, context);
        ArrayList<Date> dates = series.get(4);
        ArrayList<Double> loads = series.get(5);
        // The loads must match both the first series and the dates in length, or points would pair
        // with the wrong week.
        assertEquals(series.get(0).size(), loads.size());
        assertEquals(dates.size(), loads.size());
        // The newest window holds the 3 training days at intensity 2: 3 × 2 = 6. The oldest window
        // has no training, so 0.
        assertEquals(6.0, loads.get(loads.size() - 1), 0);
        assertEquals(0.0, loads.get(0), 0);
        // 1.9 × ln 50 ≈ 7.43.
        assertEquals(1.9 * Math.log(50), (Double) series.get(0).get(0), 1e-9);
        assertEquals(60.0, (Double) series.get(1).get(0), 1e-9);
    }

    @Test
    public void vo2maxComesFromTheLastThreeWeeksOfRunsOrElseFromRidesWithPower() {
        UserProfile man30 = new UserProfile();
        // 30L makes the product a long; 30 × 365 × 24 × 3600000 ≈ 9.5e11 overflows int. Using
        // 365-day years, the age comes out as 30.
        man30.setBirthdate(new Date(DateUtils.now().getTime() - 30L * 365 * 24 * 3600000L));
        man30.setBmi(22);
        // 59.7831 + 7.2047 − 36.2868 − 5.298 = 25.403.
        double profileTerms = 59.7831 + 7.2047 - 1.6494 * 22 - 0.1766 * 30;

        // Runs at 3 m/s and 150 bpm from 21 days back (the window's start, included) to today,
        // faster ones (4 m/s) before: only the recent ones count once there are 9 of them.
        InsightScreensTest.store(context, 40, (d, ago) -> {
            d.setTrainingAvgHeartrateRun(150);
            d.setTrainingSpeedRun(ago <= 21 ? 3.0 : 4.0);
        });
        TrainingStatistics.updateVo2Max(context, man30);
        // 1475.3175 × 3 / 150 = 29.506, about 54.91 in all.
        assertEquals(1475.3175 * 3.0 / 150 + profileTerms, BackendlessSync.getLatestSummary(context).getVo2max(), 1e-6);

        // No runs: 10 rides at 200 W and 140 bpm, resting heart rate 50.
        context.deleteDatabase("measurements.db");
        InsightScreensTest.store(context, 10, (d, ago) -> {
            d.setTrainingAvgWatts(200);
            d.setTrainingAvgHrBike(140);
            d.setHeartrate(50);
        });
        TrainingStatistics.updateVo2Max(context, man30);
        // Works out to about 59.94; the last term is 6.3909 × 200 / 140 ≈ 9.13.
        assertEquals(105.3262 + 8.5153 - 2.206 * 22 - 0.2111 * 30 - 0.1634 * 50 + 6.3909 * 200 / 140,
                BackendlessSync.getLatestSummary(context).getVo2max(), 1e-6);
    }
}
