/*
 * Finds beat troughs in consecutive fixed-length windows of a signal and converts their sample
 * positions into RR intervals in milliseconds. configure sets the sample rate, window length and
 * carried-over last peak index. detectPeaks marks local minima below both the median and minus the
 * standard deviation, and enforces a minimum spacing between them. toRrIntervals takes the
 * differences between peak positions and links the first peak to the previous window's last one.
 * Both methods shift their stored index back by one window length after each call, so it stays
 * relative to the next window's start and is usually negative.
 */
package com.telmetra.hrv4training.analysis;

import java.util.ArrayList;

public class PeakDetector {


    boolean firstPass = true;
    double lastPeakValue = 0;
    int lastPeakIndex = 0;
    int lastIndex;
    int windowLength;
    double sampleRate;

    private static String TAG = "P";

    public ArrayList<Double> toRrIntervals(ArrayList<Integer> peaks) {
        double rrInMs = 0.0;
        double msPerSample;
        int rrInSamples;

        // Samples per window; for example, 30 Hz over 10 s gives 300.
        int loopFwdIndex = (int) (sampleRate * windowLength);

        ArrayList<Double> rrIntervals = new ArrayList<>();

        // At 30 Hz each sample is about 33.3 ms, so a 30-sample gap becomes 1000 ms.
        msPerSample = (1000f / sampleRate);

        if (peaks.size() > 0) {
            for (int i = 0; i < peaks.size(); i++) {

                if (i == 0 && lastIndex != 0) {

                    // Example: a previous last peak at 280 in a 300-sample window becomes -20, and
                    // a first peak at 10 then gives 30 samples.
                    lastIndex = lastIndex - loopFwdIndex;
                    rrInSamples = peaks.get(i) - lastIndex;
                }
                else {
                    // A carried index of exactly 0 is read as having no earlier peak.
                    if (i == 0 && lastIndex == 0) {
                        // With no earlier peak, the first peak only starts the chain of
                        // intervals and is not reported itself.
                        if (peaks.size() == 1) {
                            // With a single peak no later iteration runs to store it, so it is
                            // stored here; with more peaks, the last iteration stores the final
                            // one.
                            lastIndex = peaks.get(i);
                        }
                        continue;
                    }
                    else {
                        rrInSamples = peaks.get(i) - peaks.get(i - 1);
                    }
                }

                rrInMs = rrInSamples * msPerSample;
                rrIntervals.add(rrInMs);
                // Kept in this window's coordinates; the shift by one window happens on the next
                // call.
                if (i == peaks.size() - 1) {
                    lastIndex = peaks.get(i);
                }
            }
        } else if (lastIndex != 0) {
            // A window without beats still moves the last peak back by one window length.
            lastIndex = lastIndex - loopFwdIndex;
        }
        return rrIntervals;
    }

    public ArrayList<Integer> detectPeaks(ArrayList<Double> data, double minHR, double
            maxDev) {



        double meanVal;
        double sdVal;

        int j;

        ArrayList<Integer> peaks = new ArrayList<Integer>(); // list of detected peaks
        ArrayList<Double> rPeakValues = new ArrayList<Double>();

        sdVal = TrainingStatistics.stdDev(data);
        // meanVal holds the median, not the mean.
        meanVal = TrainingStatistics.median(data);

        for (j = 0; j < data.size() - 2; j++) {
            double minVal;

            // first find all peaks
            if ((data.get(j + 1) - data.get(j)) * (data.get(j + 2) - data.get(j + 1)) <= 0) {

                double std = 0.05;

                double checkSD = TrainingStatistics.stdDev(data);
                if (std < checkSD) {
                    minVal = -sdVal;
                }

                // A candidate trough must rise into the next sample and lie below both the median
                // and minus one standard deviation.
                if (data.get(j + 1) < data.get(j + 2)
                        && data.get(j + 1) < meanVal
                        && data.get(j + 1) < -sdVal) {
                    // the first peak or insufficient spacing
                    if (peaks.size() == 0) {
                        // Only the first window ever processed accepts its first trough without a
                        // spacing check.
                        if (firstPass) {
                            peaks.add(j + 1);
                            rPeakValues.add(data.get(j + 1));

                        } else if ((j + 1 - lastPeakIndex) > minHR * maxDev * sampleRate / 1000.0) {
                            peaks.add(j + 1);
                            rPeakValues.add(data.get(j + 1));

                        }

                    } else if ((j + 1 - peaks.get(peaks.size() - 1)) > minHR * maxDev * sampleRate / 1000.0) {
                        peaks.add(j + 1);
                        rPeakValues.add(data.get(j + 1));
                    } else if (data.get(j + 1) < rPeakValues.get(rPeakValues.size() - 1)) {
                        // too close to the previous peak: keep the deeper one
                        peaks.remove(peaks.size() - 1);
                        rPeakValues.remove(rPeakValues.size() - 1);
                        peaks.add(j + 1);
                        rPeakValues.add(data.get(j + 1));
                    }
                }
            }
        }
        // Cleared after the first call even if it found no peaks.
        firstPass = false;
        if (peaks.size() > 0) {
            lastPeakIndex = peaks.get(peaks.size() - 1);
            lastPeakValue = rPeakValues.get(rPeakValues.size() - 1);

            int sampleInSecs = (int) (sampleRate * windowLength) ;
            lastPeakIndex = lastPeakIndex - sampleInSecs;

        } else {
            // With no peaks, the next window's first trough is spaced from index 0.
            lastPeakIndex = 0;
            lastPeakValue = 0;
        }
        return peaks;
    }
    public void configure(double sampleRate, int windowLengthInSeconds, int sampleIndex) {

        this.sampleRate = sampleRate;
        windowLength = windowLengthInSeconds;
        lastIndex = sampleIndex; // previous index (could be negative)

    }

}
