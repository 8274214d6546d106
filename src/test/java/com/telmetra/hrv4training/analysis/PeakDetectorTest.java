package com.telmetra.hrv4training.analysis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

public class PeakDetectorTest {

    // A pulse of 75 beats a minute (800 ms, 144 samples at 180 Hz) with its troughs at 108 + 144k.
    private static ArrayList<Double> window(int first) {
        ArrayList<Double> data = new ArrayList<>();
        for (int j = first; j < first + 1800; j++) {
            data.add(Math.sin(2 * Math.PI * j / 144.0));
        }
        return data;
    }

    @Test
    public void pulseGivesItsBeatIntervalsAcrossTwoWindows() {
        PeakDetector detector = new PeakDetector();
        detector.configure(180.0, 10, 0);

        // The same detector must be used across windows, because it keeps the last trough between
        // calls.
        ArrayList<Double> first = detector.toRrIntervals(detector.detectPeaks(window(0), 800, 0.65));
        // The first trough only starts the chain: no interval from the window's start to it.
        assertEquals(11, first.size());
        assertEquals(11, Collections.frequency(roundedMs(first), 800L));

        // The next window links its first beat to the last trough of the one before.
        ArrayList<Double> second = detector.toRrIntervals(detector.detectPeaks(window(1800), 800, 0.65));
        // Troughs for k = 12..24 (13 of them), each linked back to the previous one, starting from
        // 1692.
        assertEquals(13, second.size());
        assertEquals(13, Collections.frequency(roundedMs(second), 800L));
    }

    @Test
    public void windowWithoutBeatsLeavesNoShortIntervalAfterIt() {
        PeakDetector detector = new PeakDetector();
        detector.configure(180.0, 10, 0);
        // 1692 = 108 + 144 × 11.
        detector.toRrIntervals(detector.detectPeaks(window(0), 800, 0.65)); // last trough at 1692
        ArrayList<Double> flat = new ArrayList<>(Collections.nCopies(1800, 0.0));
        assertEquals(0, detector.toRrIntervals(detector.detectPeaks(flat, 800, 0.65)).size());
        // The next trough is at 3708: 2016 samples (11.2 s) after the last one, not 1.2 s.
        ArrayList<Double> third = detector.toRrIntervals(detector.detectPeaks(window(3600), 800, 0.65));
        assertEquals(11200.0, third.get(0), 1e-6);
        assertEquals(800.0, third.get(1), 1e-6);
    }

    /**
     * Rounding to whole milliseconds lets frequency count exact matches despite float error in 144
     * / 180 s.
     */
    private static ArrayList<Long> roundedMs(ArrayList<Double> rr) {
        ArrayList<Long> out = new ArrayList<>();
        for (double v : rr) {
            out.add(Math.round(v));
        }
        return out;
    }
}
