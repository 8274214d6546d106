/*
 * Running mean over a fixed window, kept as a circular buffer plus a running sum so that push and
 * average take constant time.
 */
package com.telmetra.hrv4training.analysis;

public class MovingAverage {
    private double[] buffer;
    private int size;
    private int index =0;
    private double sum = 0;

    public MovingAverage(int windowSize) {

        size = windowSize;
        buffer = new double[size];

        for (int i = 0; i < size; i++) {
            buffer[i] = 0;
        }
    }

    public double average() {
        double avg;

        // Divides by the full window even before it has filled, so unfilled slots count as zeros:
        // with a window of 4, pushes of 2 and 6 give 8 / 4 = 2.
        avg = sum / size;

        return avg;
    }
    public void push(double value) {

        // Subtracting the value being overwritten keeps sum equal to the buffer's total.
        sum = sum - buffer[index];
        buffer[index] = value;
        sum = sum + value;
        index++;

        if (index == size) {
            index = 0;
        }
    }
}
