package com.telmetra.hrv4training.analysis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrainingStatisticsTest {

    @Test
    public void shortRrSeriesGivesHandComputedRmssdSdnnAndPnn50() {
        // Differences -50, 60, -70, 60: squares add to 14600, divided by (4 - 1) as the code does.
        // Mean 820, squared deviations add to 4200, divided by 5. Three of four differences exceed 50 ms.
        ArrayList<Double> rr = new ArrayList<>(Arrays.asList(800.0, 850.0, 790.0, 860.0, 800.0));
        // √(14600 / 3) ≈ 69.76.
        assertEquals(Math.sqrt(14600.0 / 3), TrainingStatistics.rmssd(rr), 1e-9);
        // populationStdd divides by n = 5, while rmssd divides by the difference count minus one.
        // Changing either divisor breaks exactly one of these lines.
        assertEquals(Math.sqrt(840.0), TrainingStatistics.populationStdd(rr), 1e-9);
        // Returned as a percentage: 3 of 4 differences is 75.
        assertEquals(75.0, TrainingStatistics.percentLargeChanges(rr), 1e-9);
    }
}
