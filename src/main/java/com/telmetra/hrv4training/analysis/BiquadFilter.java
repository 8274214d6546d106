/*
 * Second-order IIR filter that takes one sample per call and returns one filtered sample. reset
 * must run before filter, because it allocates the two histories; each holds three entries, with
 * index 2 always the newest.
 */
package com.telmetra.hrv4training.analysis;

import java.util.ArrayList;

public class BiquadFilter  {

    private ArrayList<Double> xHistory;
    private ArrayList<Double> yHistory;

    private int inputOrder = 2;
    private int outputOrder = 2;

    /**
     * Every input sample is divided by this before it enters the difference equation.
     */
    private double gain = 1.159686735;

    public double filter(double value) {

        // Removing the oldest entry before appending keeps each history at three entries, so the
        // indices in the equation stay fixed.
        xHistory.remove(0);
        xHistory.add(value / gain);
        yHistory.remove(0);

        // second-order difference equation over the last three samples
        double dprod =  xHistory.get(0)
                + xHistory.get(2)
                - 2 * xHistory.get(1)
                - 0.743655195 * yHistory.get(0)
                + 1.7055521455 * yHistory.get(1);

        yHistory.add(dprod);

        return yHistory.get(2);
    }

    public void reset() {

        xHistory = new ArrayList<>();
        yHistory = new ArrayList<>();

        for (int i = 0; i < inputOrder + 1; i++) {
            xHistory.add(new Double(0));
        }

        for (int i = 0; i < outputOrder + 1; i++) {
            yHistory.add(new Double(0));
        }
    }
}
