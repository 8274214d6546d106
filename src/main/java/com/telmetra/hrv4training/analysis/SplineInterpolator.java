/*
 * Resamples a series of RR values onto a finer time grid with a cubic spline. interpolate places
 * the values at knots 30 units apart and builds a tridiagonal system for the slope at each knot.
 * The end rows enforce 2·m0 + m1 = 3(y1 − y0)/h0 and its mirror at the last knot. The system is
 * solved with the Thomas algorithm, and evaluateSegment is then called per interval to produce
 * values every 5 units. The result holds two equal-length lists, times first and values second; at
 * least two input values are needed, because D[0] reads y[1].
 */
package com.telmetra.hrv4training.analysis;

import java.util.ArrayList;

public class SplineInterpolator {


    // cubic Hermite segment between knots i and i + 1
    public double evaluateSegment(int i, float xToEval, float [] knotSpacing, float[] indepVals, float[] depVals, float[] secondDeriv) {


        // The array passed as secondDeriv holds the knot slopes M from interpolate. At xToEval =
        // indepVals[i] only the first term survives and reduces to h³·depVals[i]/h³, so the curve
        // passes through each knot.
        return (knotSpacing[i] + (xToEval - indepVals[i]) * 2.0) * ((xToEval - indepVals[i + 1]) * (xToEval - indepVals[i + 1])) * depVals[i] / (knotSpacing[i] * knotSpacing[i] * knotSpacing[i])
                + (knotSpacing[i] - 2.0F * (xToEval - indepVals[i + 1])) * Math.pow(xToEval - indepVals[i], 2.0) * depVals[i + 1] / Math.pow(knotSpacing[i], 3.0)
                + (xToEval - indepVals[i]) * Math.pow(xToEval - indepVals[i + 1], 2.0) * secondDeriv[i] / Math.pow(knotSpacing[i], 2.0)
                + (xToEval - indepVals[i + 1]) * Math.pow(xToEval - indepVals[i], 2.0) * secondDeriv[i + 1] / Math.pow(knotSpacing[i], 2.0);

    }

    public ArrayList<ArrayList<Double>> interpolate(ArrayList<Double> inputRR) {

        int i, j;

        float x[] = new float[inputRR.size()];
        float y[] = new float[inputRR.size()];

        for (i = 0; i < inputRR.size(); i++) {
            y[i] = (inputRR.get(i)).floatValue();
            // Knots are spaced 30 units apart no matter what the RR values are.
            x[i] = (float) (30 * i);
        }

        float h[] = new float[y.length]; // array of knot spacings
        float a[] = new float[y.length];
        float b[] = new float[y.length];

        for (i = 0; i < y.length - 1; i++) {
            h[i] = x[i + 1] - x[i]; // calculate the knot spacings

        }
        a[0] = 0;
        b[0] = 1;

        for (i = 1; i < y.length - 1; i++) {
            // With equal 30-unit spacing, both weights are 0.5.
            a[i] = h[i - 1] / (h[i] + h[i - 1]);
            b[i] = h[i] / (h[i] + h[i - 1]);
        }

        float A[] = new float[y.length]; // A(i,i-1): lower diagonal
        float B[] = new float[y.length]; // A(i,i): main diagonal
        float C[] = new float[y.length]; // A(i,i+1): upper diagonal

        // define the tridiagonal matrix
        for (i = 0; i < y.length; i++) {
            for (j = 0; j < y.length; j++) {
            }
            if (i == 0) {
                B[0] = (float) (2);
                C[0] = 1;
            } else if (i == y.length - 1) {
                A[i] = 1;
                B[i] = (float) (2);
            } else {
                A[i] = b[i];
                B[i] = 2;
                C[i] = a[i];
            }

        }

        float D[] = new float[y.length]; // right side of the matrix equation

        D[0] = 3 * (y[1] - y[0]) / h[0];
        D[y.length - 1] = 3 * (y[y.length - 1] - y[y.length - 2]) / h[y.length - 2];

        for (i = 1; i <= y.length - 2; i++) {
            // With h = 30 and weights of 0.5, this reduces to (y[i+1] − y[i−1]) / 20.
            D[i] = 3 * (b[i] * (y[i] - y[i - 1]) / h[i - 1] + a[i] * (y[i + 1] - y[i]) / h[i]);
        }

        float DU[] = new float[y.length]; // main diagonal of U
        float DL[] = new float[y.length]; // multipliers of L

        // LU factors of the tridiagonal matrix; the solve below does not use them
        DU[0] = B[0];
        for (i = 0; i < y.length - 1; i++) {
            DL[i] = C[i] / DU[i];
        }
        for (i = 1; i < y.length; i++) {
            DU[i] = B[i] - A[i] * DL[i - 1];
        }

        float CP[] = new float[y.length]; // modified upper diagonal
        float DP[] = new float[y.length]; // modified right side
        float M[] = new float[y.length]; // spline slopes at the nodes

        // Thomas algorithm: forward sweep
        CP[0] = C[0] / B[0];
        DP[0] = D[0] / B[0];
        // CP stops at n − 2, so CP[n−1] stays 0 and back substitution starts from M[n−1] =
        // DP[n−1].
        for (i = 1; i < y.length - 1; i++) {
            CP[i] = C[i] / (B[i] - CP[i - 1] * A[i]);
        }
        for (i = 1; i < y.length; i++) {
            DP[i] = (D[i] - DP[i - 1] * A[i]) / (B[i] - CP[i - 1] * A[i]);
        }

        // back substitution
        M[y.length - 1] = DP[y.length - 1];
        for (i = y.length - 2; i >= 0; i--) {
            M[i] = DP[i] - CP[i] * M[i + 1];
        }

        ArrayList<Double> rrFromSpline = new ArrayList<Double>();
        ArrayList<Double> rrInterpolatedTime = new ArrayList<Double>();

        double interpVal;

        for (i = 0; i < inputRR.size(); i++) {

            double curTimeVal = (float) (i * 30);

            if (i != 0) {
                float curXFloat = x[i - 1];

                // Multiples of 5 are exact in float at these sizes, so each segment emits six
                // points before reaching the next knot. For three inputs this gives times 0, 0, 5,
                // …, 55, which is 13 points, and the last knot's time is never emitted.
                while (Math.abs(curXFloat - curTimeVal) > 0.00001f) {

                    interpVal = evaluateSegment(i-1, curXFloat, h, x, y, M);

                    rrFromSpline.add(interpVal);
                    rrInterpolatedTime.add((double) curXFloat);
                    curXFloat += 5;
                }

            }
            else {
                // The first output point is the raw first value; the spline's own value at time 0
                // follows from segment 0.
                rrFromSpline.add(inputRR.get(i));
                rrInterpolatedTime.add(curTimeVal);
            }

        }

        ArrayList<ArrayList<Double>> rrTimeArray = new ArrayList<ArrayList<Double>>();

        rrTimeArray.add(rrInterpolatedTime);
        rrTimeArray.add(rrFromSpline);

        return rrTimeArray;

    }


}
