/*
 * Computes heart-rate-variability and training statistics: list helpers (means, deviations,
 * median, percentile, RMSSD, pNN50), a spectral LF/HF analysis, and builders that read one
 * DailySummary per day through getSummaryForDate and aggregate them into dated series.
 * computeSpectralRatio writes its results into three static fields that the getters read back, so
 * it must run first, and all callers share those fields without synchronization. updateTrends
 * builds two series with computeWeeklyTrendSeries and turns their changes into categories and a
 * classifyTrainingState label. updateVo2Max and updateLactateThreshold fit formulas to recent
 * summaries, and all three write into the latest summary through DailySummaryDao open, update,
 * close.
 */
package com.telmetra.hrv4training.analysis;

import android.content.Context;
import android.util.Log;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.HrvResult;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.data.WorkoutParser;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Every member is static, so no instance is needed; the three spectral fields below are the only
 * mutable state kept between calls.
 */
public class TrainingStatistics {


    /**
     * Log tag for the debug messages written while TrainingFormatter.debugLogging is on; the
     * VO2max and lactate-threshold counters log under their own tags instead.
     */
    private static String TAG = "F";
    /**
     * Results of the most recent computeSpectralRatio call. They start at 0.0, are overwritten by
     * each call, and are reset to 0 when that call had 32 or fewer resampled points.
     */
    static double lowFrequencyPower;
    static double highFrequencyPower;
    static double lfHfRatio;


    /**
     * Returns whatever the last computeSpectralRatio call left, so the value is stale or 0 unless
     * that method ran first on the data of interest.
     */
    public static double getLowFrequencyPower() {
        return lowFrequencyPower;
    }

    public static double getHighFrequencyPower() {
        return highFrequencyPower;
    }

    public static double getLfHfRatio() {
        return lfHfRatio;
    }

    // exponential moving average with a 7 day span
    public static double exponentialAverage7(double value, double previous) {
        // The weight 0.25 equals 2/(7+1) and the two weights add to one, so the result always lies
        // between the inputs; e.g. value 60 after previous 40 gives 15 + 30 = 45.
        return value * 0.25 + 0.75 * previous;
    }

    // exponential moving average with a 42 day span
    public static double exponentialAverage42(double value, double previous) {
        // The weight is 2/(42+1) and the other weight is its complement; e.g. value 100 after
        // previous 50 gives 4.65 + 47.67 = 52.33, a much slower reaction than exponentialAverage7.
        return value * 0.046511627906976744 + 0.9534883720930233 * previous;
    }

    /**
     * Adds an age-dependent offset to RMSSD, takes the natural log and scales it by 1.9; results
     * outside 0 to 50, and inputs below 0.01, come back as 0.
     */
    public static double ageAdjustedLogRmssd(double rmssd, UserProfile perfil) {
        // Each division is long integer division before the float assignment, so age is whole
        // 365-day years, truncated; Math.abs makes a birthdate in the future count as a positive
        // age too.
        float age = Math.abs(perfil.getBirthdate().getTime() - DateUtils.now().getTime()) / 60L / 60L / 24L
                / 365L / 1000L;
        if (TrainingFormatter.debugLogging) {Log.i(TAG, "Age " + age);}

        // Only ages strictly between 15 and 110 get an offset of 3.6 per decade above 15; e.g. age
        // 35 gives (35 - 15) / 10 * 3.6 = 7.2, age 12 gives 0.
        double ageCorrection = age > 15.0F && age < 110.0F ? (age - 15.0F) / 10.0F * 3.6 : 0.0;
        // Returning before the log keeps zero and negative values away from Math.log.
        if (rmssd < 0.01) {
            return 0.0;
        }
        // Example: rmssd 40 at age 35 gives ln(47.2) * 1.9 ≈ 3.854 * 1.9 ≈ 7.32.
        double logRmssd = Math.log(rmssd + ageCorrection) * 1.9;
        // A sum below 1 gives a negative log and is mapped to 0, as is NaN, which fails both
        // comparisons; e.g. rmssd 0.5 at age 12 returns 0.
        if (logRmssd >= 0.0 && logRmssd <= 50.0) {
            return logRmssd;
        }
        return 0.0;
    }

    /**
     * Plain average; an empty list gives 0 / 0, which is NaN.
     */
    public static double mean(ArrayList<Double> values) {
        double mean = 0.0;
        double num = 0.0;
        for (int i = 0; i < values.size(); i++) {
            mean += values.get(i);
            num += 1.0;
        }
        return mean / num;
    }

    /**
     * Population deviation around mean(values); e.g. [2, 4] has mean 3 and squared deviations 1 +
     * 1, so sqrt(2 / 2) = 1. An empty list yields NaN.
     */
    public static double stdDev(ArrayList<Double> values) {
        double mean = mean(values);
        double std = 0.0;
        double num = 0.0;
        for (int i = 0; i < values.size(); i++) {
            double diff = mean - values.get(i);
            std += diff * diff;
            num += 1.0;
        }
        //Divide by num (n): for population standard deviation.
        return Math.sqrt(std / num);
    }

    /**
     * Averages only entries above 0.00001, so zeros and negatives are skipped: [0, 2, 4] gives 3.
     * With no such entry the result is 0 / 0, NaN.
     */
    public static double meanPositive(ArrayList<Double> values) {
        double positive_mean = 0.0;
        double num = 0.0;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) > 0.00001) {
                positive_mean += values.get(i);
                num += 1.0;
            }
        }
        return positive_mean / num;
    }

    /**
     * Same filter as meanPositive, so both use the same subset; [0, 2, 4] gives a deviation of 1
     * around 3.
     */
    public static double stdDevPositive(ArrayList<Double> values) {
        double mean = meanPositive(values);
        double std = 0.0;
        double num = 0.0;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) > 0.00001) {
                double diff = mean - values.get(i);
                std += diff * diff;
                num += 1.0;
            }
        }
        //Divide by num (n): for population standard deviation.
        return Math.sqrt(std / num);
    }


    /**
     * Averages 1.9 * ln(rmssd) over days whose RMSSD is strictly between 5 and 400. Fewer than
     * four such days returns the sentinel 99999, which computeWeeklyTrendSeries tests with "<
     * 99998"; e.g. four days at 50 give 1.9 * 3.912 ≈ 7.43.
     */
    public static double meanLogRmssd(ArrayList<DailySummary> baselineHRV_all_days) {

        double mean = 0.0;
        double num = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            if ((baselineHRV_all_days.get(i).getRmssd() > 5) && (baselineHRV_all_days.get(i).getRmssd() < 400)) {
                double rmssz_ln = 1.9 * Math.log(baselineHRV_all_days.get(i).getRmssd());
                num += 1.0;
                mean += rmssz_ln;

            }
        }

        // num > 3 means at least four qualifying days are needed before the mean is trusted.
        if (num > 3) {
            return mean / (float)num;
        } else {
            return 99999;
        }
    }

    /**
     * Uses exactly the same day filter and scaling as meanLogRmssd, so both count the same days
     * and return the 99999 sentinel together; the deviation is a population one (divide by n).
     */
    public static double stdDevLogRmssd(ArrayList<DailySummary> baselineHRV_all_days) {

        double mean = meanLogRmssd(baselineHRV_all_days);

        double std = 0.0;
        double num = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            if ((baselineHRV_all_days.get(i).getRmssd() > 5) && (baselineHRV_all_days.get(i).getRmssd() < 400)) {
                double rmssz_ln = 1.9 * Math.log(baselineHRV_all_days.get(i).getRmssd());
                num += 1.0;
                double diff = mean - rmssz_ln;
                std += diff * diff;

            }
        }

        // Four identical values such as rmssd 50 on four days give 0 here.
        if (num > 3) {
            return Math.sqrt(std / (float)num);
        } else {
            return 99999;
        }
    }

    /**
     * Averages getAvnn over days where it exceeds 5, with the same four-day minimum and 99999
     * sentinel; computeWeeklyTrendSeries turns the result into beats per minute as 60000 / mean,
     * e.g. 1000 gives 60.
     */
    public static double meanAboveFive(ArrayList<DailySummary> baselineHRV_all_days) {

        double mean = 0.0;
        double num = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            if ((baselineHRV_all_days.get(i).getAvnn() > 5)) {
                num += 1.0;
                mean += baselineHRV_all_days.get(i).getAvnn();

            }
        }

        if (num > 3) {
            return mean / (float) num;
        } else {
            return 99999;
        }
    }

    /**
     * Averages training RPE over days where getTrainingRpe exceeds 5, after mapping each score
     * through (rpe - 10) / 10, so 70 becomes 6.0 and 8 becomes -0.2; fewer than four such days
     * returns 99999.
     */
    public static double meanNormalizedBn(ArrayList<DailySummary> baselineHRV_all_days) {

        double mean = 0.0;
        double num = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            if ((baselineHRV_all_days.get(i).getTrainingRpe() > 5)) {
                num += 1.0;

                // scores are normalized by subtracting 10 and dividing by 10
                mean += (baselineHRV_all_days.get(i).getTrainingRpe() - 10) / 10.0;
            }
        }

        if (num > 3) {
            return mean / (float) num;
        } else {
            return 99999;
        }
    }

    /**
     * Mean RMSSD over days strictly between 1 and 300; unlike the log-based helpers it needs only
     * one day and returns -1 when none qualify.
     */
    public static double meanRmssdFiltered(ArrayList<DailySummary> baselineHRV_all_days) {

        double num = 0.0;
        double mean = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            DailySummary measure = baselineHRV_all_days.get(i);
            if ((measure.getRmssd() > 1) &&
                    (measure.getRmssd() < 300)) {
                mean += measure.getRmssd();
                num += 1.0;
            }
        }

        if (num > 0) {
            return (mean / (float)num);
        }

        return -1;
    }

    /**
     * Ratio of mean RMSSD to mean avnn times 1000, over days passing both range checks; the two
     * divisions by num cancel, so it equals sum_rmssd / sum_avnn * 1000, e.g. 50 and 1000 give 50.
     * No qualifying day returns -1.
     */
    public static double rmssdToMetricRatio(ArrayList<DailySummary> baselineHRV_all_days) {

        double num = 0.0;
        double mean_rmssd = 0.0;
        double mean_metric = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            DailySummary measure = baselineHRV_all_days.get(i);
            if ((measure.getRmssd() > 1) &&
                    (measure.getRmssd() < 300) && (measure.getAvnn() > 1)
                    ) {
                mean_rmssd += measure.getRmssd();
                mean_metric += measure.getAvnn();
                num += 1.0;
            }
        }

        if (num > 0) {
            // Both sums come from the same filtered days, so numerator and denominator always
            // describe the same set.
            return (mean_rmssd / (float)num) / (mean_metric / (float)num)
                    * 1000.0;
        }

        return -1;
    }

    /**
     * Mean heart rate over days strictly between 1 and 300; there is no fallback value, so with no
     * qualifying day the result is 0 / 0, NaN.
     */
    public static double meanHeartRate(ArrayList<DailySummary> baselineHRV_all_days) {

        double num = 0.0;
        double mean = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            DailySummary measure = baselineHRV_all_days.get(i);
            if ((measure.getHeartrate() > 1) &&
                    (measure.getHeartrate() < 300)
                    ) {
                mean += measure.getHeartrate();
                num += 1.0;
            }
        }

        // The float cast does not change the result; num is already a whole-number count.
        return (mean / (float)num);
    }


    /**
     * Averages recovery points strictly between 1 and 16, so 1 and 16 themselves are excluded; an
     * empty selection yields NaN.
     */
    public static double meanRecoveryPoints(ArrayList<DailySummary> baselineHRV_all_days) {

        double num = 0.0;
        double mean = 0.0;

        for (int i = 0; i < baselineHRV_all_days.size(); i++) {
            DailySummary measure = baselineHRV_all_days.get(i);
            if (
                    (measure.getRecoveryPoints() > 1) &&
                            (measure.getRecoveryPoints() < 16)
                    ) {
                mean += measure.getRecoveryPoints();
                num += 1.0;
            }
        }

        return (mean / (float)num);
    }

    /**
     * Same result as mean; an empty list divides by 0.0 and yields NaN.
     */
    public static double arithmeticMean(ArrayList<Double> Valores) {
        double suma = 0;
        for (int a = 0; a < Valores.size(); a++) {
            suma += Valores.get(a);
        }
        return (suma / (float)Valores.size());
    }

    /**
     * Divides by n, not n - 1, so e.g. [1, 3] gives sqrt((1 + 1) / 2) = 1.
     */
    public static double populationStdd(ArrayList<Double> Valores) {
        double Media = arithmeticMean(Valores);
        double suma = 0;
        for (int a = 0; a < Valores.size(); a++) {
            Double valor = Valores.get(a);
            suma += (Media - valor) * (Media - valor);
        }
        suma /= Valores.size();
        suma = Math.sqrt(suma);
        return suma;
    }

    /**
     * Each entry is the earlier value minus the later one, so n values give n - 1 differences and
     * the sign is opposite to a forward difference: [800, 820, 790] gives [-20, 30]. Lists of size
     * 0 or 1 give an empty list.
     */
    public static ArrayList<Number> successiveDifferences(ArrayList<Double> Valores) {
        ArrayList<Number> resultado = new ArrayList<>();
        for (int a = 0; a < Valores.size() - 1; a++) {
            resultado.add(Valores.get(a) - Valores.get(a + 1));
        }
        return resultado;
    }

    /**
     * Divides the summed squares by the number of differences minus one, i.e. n - 2 for n values:
     * [800, 820, 790] gives (400 + 900) / 1 = 1300, sqrt ≈ 36.06. With exactly two values the
     * divisor is 0 and the result is Infinity or NaN.
     */
    public static double rmssd(ArrayList<Double> Valores) {
        ArrayList<Number> sd = successiveDifferences(Valores);
        double suma = 0;
        for (int a = 0; a < sd.size(); a++) {
            suma += sd.get(a).doubleValue() * sd.get(a).doubleValue();
        }
        suma = suma / (float)(sd.size() - 1);

        return Math.sqrt(suma);
    }


    /**
     * Takes the square root of the median squared difference, which makes single large jumps
     * matter less than in rmssd: [800, 820, 790, 800] gives squares 400, 900, 100, median 400,
     * result 20. Fewer than two intervals leave median an empty list, which throws.
     */
    public static double robustRmssd(ArrayList<Double> rr_intervals) {
        ArrayList<Number> sd = successiveDifferences(rr_intervals);
        ArrayList<Double> resultado = new ArrayList<>();
        for (int a = 0; a < sd.size(); a++) {
            resultado.add(sd.get(a).doubleValue() * sd.get(a).doubleValue());
        }
        return Math.sqrt(median(resultado));
    }

    /**
     * Sorting a copy keeps the caller's list order unchanged.
     */
    public static double median(ArrayList<Double> input) {
        ArrayList<Double> clone = new ArrayList<>(input);
        Collections.sort(clone);
        double p = -1;
        // Odd sizes take the middle element ([3, 1, 2] gives 2); even sizes average the two middle
        // ones ([4, 1, 3, 2] gives 2.5). An empty list reaches get(-1) and throws
        // IndexOutOfBoundsException.
        int index = clone.size() / 2;
        if ((clone.size() % 2) == 1) {
            p = clone.get(index);
        } else {
            p = (clone.get(index - 1) + clone.get(index)) / 2.0;
        }
        return p;
    }


    public static double percentLargeChanges(ArrayList<Double> rr_intervals) {
        //pNN50: counts the pairs of successive intervals that
        //differ by more than 50 milliseconds, as a percentage of all such pairs.

        ArrayList<Number> abs_diff = successiveDifferences(rr_intervals);

        double pNN50 = 0;

        for (int i = 0; i < abs_diff.size(); i++) {

            double abs = abs_diff.get(i).doubleValue();
            // The differences carry a sign, so they are folded to absolute values before the
            // strict "> 50" test; exactly 50 does not count.
            if (abs < 0) {
                abs = -abs;
            }
            if (abs > 50) {
                pNN50 += 1.0;
            }
        }

        // Example: [800, 860, 850, 790] gives differences -60, 10, 60, two of three above 50, so
        // 66.67. Fewer than two intervals give 0 / 0, NaN.
        return pNN50 / (float)abs_diff.size() * 100.0;
    }


    /**
     * Number-list twin of arithmeticMean, used on the resampled values below; empty input yields
     * NaN.
     */
    public static double meanNumber(ArrayList<Number> Valores) {
        double suma = 0;
        for (int a = 0; a < Valores.size(); a++) {
            suma += Valores.get(a).doubleValue();
        }
        return (suma / (float)Valores.size());
    }


    /**
     * Resamples an interval series onto a regular grid by linear interpolation, removes its mean,
     * divides by 1000, applies a normalized Hamming window and an FFT, then sums spectral
     * magnitudes in two bands. Results go only into the static fields; corrected_or_nn and
     * timeStamps must line up index by index and hold at least one element.
     */
    public static void computeSpectralRatio(ArrayList<Double> corrected_or_nn, ArrayList<Double> timeStamps) {

        // Band edges in Hz: low band from LF to limit_LF_HF, high band from limit_LF_HF to HF.
        // RESAMPLING is the grid step in the timestamps' units; the later "4.0 / N" resolution
        // equals 1000 / 250, i.e. timestamps counted in milliseconds.
        double LF = 0.05;
        double HF = 0.4;
        double RESAMPLING = 250.0;
        double limit_LF_HF = 0.15;


        // Only the size of this list is used, so the loops below cover every interval except the
        // last one.
        ArrayList<Number> successive_diff = successiveDifferences(corrected_or_nn);

        Double min_measured_peaks = corrected_or_nn.get(0);
        Double max_measured_peaks = corrected_or_nn.get(corrected_or_nn.size() - 1);


        double min_measured_peaks_time = timeStamps.get(0);


        // Indexed by the interval count rather than the timestamp count, so the last timestamp
        // paired with the last interval sets the span.
        double max_measured_peaks_time = timeStamps.get(corrected_or_nn.size() - 1);


        // Truncated slot count; e.g. a span of 60000 gives 240 slots on the 250 grid.
        int total_resampled_peaks = (int) (
                (
                        max_measured_peaks_time - min_measured_peaks_time) / RESAMPLING);

        // Column 0 holds a time relative to the first timestamp, column 1 the interval value, for
        // all but the last sample.
        double[][] orig_RR = new double[successive_diff.size()][2];
        double[][] new_RR = new double[total_resampled_peaks][2];


        for (int counter = 0; counter < successive_diff.size(); counter++) {


            Double peak_ = timeStamps.get(counter);
            Double peak_RR = corrected_or_nn.get(counter);


            // Shifting by the first timestamp makes the first stored time exactly 0, which the
            // search below relies on to find k of at least 1.
            orig_RR[counter][0] = peak_ - min_measured_peaks_time;
            orig_RR[counter][1] = peak_RR;

        }


        double resampling_time = 0;

        int counter_resampled = 0;
        while (true) {
            if (counter_resampled >= total_resampled_peaks) {
                // a pass that fills every slot leaves no resampled values
                counter_resampled = 0;
                break;
            }
            if (resampling_time < orig_RR[0][0]) {
                //Take the value as the first measured value

                new_RR[counter_resampled][0] = orig_RR[0][0];

                new_RR[counter_resampled][1] = resampling_time;
            } else {

                // Linear search for the first stored point strictly later than the grid time; the
                // grid time then lies between points k - 1 and k.
                int k = -1;

                for (int i = 0; i < successive_diff.size(); i++) {
                    if (orig_RR[i][0] > resampling_time) {
                        k = i;
                        break;
                    }
                }

                // Grid times past the last stored point end the loop, and counter_resampled then
                // counts the slots actually filled.
                if ((k == -1)) {

                    break;
                }

                double x;
                // Fraction of the way from point k - 1 to point k; e.g. stored times 0 and 800
                // with a grid time of 250 give 0.3125.
                x = (resampling_time - orig_RR[k - 1][0]) / (orig_RR[k][0] - orig_RR[k - 1][0]);

                // With values 800 and 820 that fraction gives 800 + 20 * 0.3125 = 806.25; the
                // float cast drops precision beyond about seven digits.
                float interpolatedNumber = (float) interpolate(orig_RR[k - 1][1], orig_RR[k][1], x);


                new_RR[counter_resampled][0] = (interpolatedNumber);

                new_RR[counter_resampled][1] = resampling_time;
            }


            resampling_time += RESAMPLING;

            counter_resampled++;
        }


        // Copies only the filled slots; the value column feeds the spectrum, while the time column
        // is not read afterwards.
        double[][] final_RR = new double[counter_resampled][2];

        ArrayList<Number> arrayPower = new ArrayList<>();

        for (int a = 0; a < counter_resampled; a++) {

            final_RR[a][0] = new_RR[a][0];
            final_RR[a][1] = new_RR[a][1];

            arrayPower.add(new_RR[a][0]);


        }


        // The mean is removed so the zero-frequency term does not dominate, and the division by
        // 1000 rescales the remaining fluctuations.
        double mean = meanNumber(arrayPower);

        ArrayList<Double> power = new ArrayList<>();

        for (int a = 0; a < arrayPower.size(); a++) {
            power.add((arrayPower.get(a).doubleValue() - mean) / 1.0E3);
        }

        //Ratio (LF/HF)

        int N = power.size();


        double[] v = new double[N];


        // More than 32 resampled points (about eight seconds of grid at a 250 step) are needed;
        // shorter series zero all three results.
        if (N > 32) {
            //Pass ArrayList to double[]
            for (int a = 0; a < N; a++) {
                v[a] = power.get(a).doubleValue();
            }

            double[] newVector = applyHammingWindow(
                    N, v);


            // vector is passed with interleaved real and imaginary parts, and complexForward(vector)
            // is read back in place, so its length must be 2N.
            org.jtransforms.fft.DoubleFFT_1D newAcf = new org.jtransforms.fft.DoubleFFT_1D(N);

            // Interleaved real and imaginary parts, imaginary set to 0, make a real input for the
            // complex transform.
            double[] vector = new double[N * 2];

            for (int x = 0; x < N; x++) {
                vector[x * 2] = newVector[x];
                vector[(x * 2) + 1] = 0;
            }


            // The transform runs in place, so vector holds the spectrum afterwards.
            newAcf.complexForward(vector);


            // Only the first half of the bins is used, since a real input gives a mirrored upper
            // half.
            int N2 = N / 2;

            double[] PSD = new double[N2];
            for (int x = 0; x < N2; x++) {
                double re = vector[x * 2];
                double img = vector[(x * 2) + 1];
                // Stores the magnitude, not the squared power, so the band sums below add
                // magnitudes.
                PSD[x] = Math.sqrt((re * re) + (img * img));
            }
            PSD[0] = 0; // element zero is a DC component,
            // which is not related to HRV so we set to zero.


            // frequency resolution of the spectrum for 4 Hz resampling
            double resolution = 4.0 / N;

            // Bands become bin indices by dividing by the bin width; with N = 256 the width is
            // 0.015625 Hz, LF runs from round(3.2) = 3 to round(9.6) - 1 = 9 and HF from 10 to
            // round(25.6) - 1 = 25.
            int i_LF_start = (int)Math.round(LF / resolution);
            double limit_LF_HF_index = limit_LF_HF / resolution;
            // Ending the low band one bin before the rounded boundary keeps the two bands from
            // sharing a bin.
            int i_LF_end = (int)Math.round(limit_LF_HF_index) - 1;

            int i_HF_start = (int)Math.round(limit_LF_HF_index);
            int i_HF_end = (int)Math.round(HF / resolution) - 1;


            // Both sums are reset here, so earlier calls never leak into the new result.
            lowFrequencyPower = 0;
            highFrequencyPower = 0;

            for (int i = i_LF_start; i <= i_LF_end; i++) {

                lowFrequencyPower += PSD[i];

            }

            for (int i = i_HF_start; i <= i_HF_end; i++) {
                highFrequencyPower += PSD[i];

            }

            // The floor keeps the ratio finite; e.g. LF 2 with HF 0 gives 2 / 0.00001 = 200000.
            if (highFrequencyPower < 0.00001) {
                highFrequencyPower = 0.00001;
            }

            lfHfRatio = lowFrequencyPower / highFrequencyPower;

        } else {
            // All three fields are zeroed so getters do not report the previous call's values for
            // a too-short series.
            lfHfRatio = 0;
            lowFrequencyPower = 0;
            highFrequencyPower = 0;

        }


    }


    /**
     * Sorting a fresh copy leaves the caller's array untouched; Strings sort by natural order, so
     * uppercase letters come before lowercase, and a null element makes the sort throw.
     */
    public static String[] sortedCopy(String[] values) {
        String[] copy = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i];
        }
        Arrays.sort(copy);
        return copy;
    }


    /**
     * Hamming window to reduce spectral leakage issues
     *
     * @param N      Number of elements
     * @param values Values for applying the hamming window
     * @return Windowed Values. array..
     */

    public static double[] applyHammingWindow(int N, double[] values) {
        // values must hold at least N elements; N must be above 1, since N - 1 is a divisor in the
        // cosine argument.
        double values_windowed[] = new double[N];  //hamming
        double[] wnd = new double[N];
        double[] win_norm = new double[N];
        int k = 0;
        double sumwnd = 0.0;
        for (k = 0; k < N; k++) {
            // Standard Hamming weights, 0.08 at both ends and 1.0 in the middle.
            wnd[k] = 0.54 - 0.46 * Math.cos(2 * Math.PI * (k) / ((double) N - 1.0));
            sumwnd = sumwnd + wnd[k];
        }
        for (int q = 0; q < N; q++) {
            // Dividing by the sum makes the weights add up to 1, so each windowed value is scaled
            // down by roughly 1 / (0.54 N) in addition to the taper.
            win_norm[q] = wnd[q] / sumwnd;
        }

        for (k = 0; k < N; k++) {
            values_windowed[k] = values[k] * win_norm[k];
        }
        return (values_windowed);
    }


    /**
     * fraction 0 returns y1 and 1 returns y2; e.g. 800, 820 and 0.5 give 810. Fractions outside 0
     * to 1 extrapolate.
     */
    public static double interpolate(double y1, double y2, double fraction) {
        //Linear interpolation
        return y1 + ((y2 - y1) * fraction);
    }



    /**
     * Pearson correlation computed as covariance over n times the two population deviations; e.g.
     * [1, 2, 3] against [2, 4, 6] gives 1. A constant list has deviation 0 and the division yields
     * NaN or an infinity.
     */
    public static double correlation(ArrayList<Double> a,
                                     ArrayList<Double> b, boolean remove_zeros) {

        ArrayList<Double> clean_a = new ArrayList<>();
        ArrayList<Double> clean_b = new ArrayList<>();


        // Pairs are formed by index, and only while b still has an element at that index; entries
        // of b beyond a's length are ignored.
        if (remove_zeros) {

            for (int i = 0; i < a.size(); i++) {

                double val_a = a.get(i);

                if (b.size() > i) {
                    double val_b = b.get(i);

                    // Both values must exceed 0.1, so a zero in either list drops the whole pair
                    // and the two cleaned lists stay the same length.
                    if ((val_a > 0.1) && (val_b > 0.1)) {
                        clean_a.add(val_a);
                        clean_b.add(val_b);
                    }
                }

            }


        } else {
            // Without filtering the caller's own lists are used, and b must be at least as long as
            // a for the covariance loop.
            clean_a = a;
            clean_b = b;
        }

        double meana = mean(clean_a);
        double meanb = mean(clean_b);
        double stddeva = stdDev(clean_a);
        double stddevb = stdDev(clean_b);
        double cov_ab = 0.0;

        for (int i = 0; i < clean_a.size(); i++) {
            cov_ab += (clean_a.get(i) - meana) * (clean_b.get(i) - meanb);
        }
        // With population deviations on both sides, dividing by n gives the usual coefficient
        // between -1 and 1.
        return cov_ab / (clean_a.size() * stddeva * stddevb);
    }

    /**
     * Starts from 0, so an empty list or one with only negative values returns 0.
     */
    public static double maxValue(ArrayList<Double> a) {
        double max = 0;

        for (int i = 0; i < a.size(); i++) {

            if (a.get(i) > max) {
                max = a.get(i);
            }
        }
        return max;
    }


    /**
     * Zeros are skipped and the start value 1000000000 is returned for an empty or all-zero list,
     * or when every value is at least that large.
     */
    public static double minNonZero(ArrayList<Double> a) {
        double min = 1000000000;

        for (int i = 0; i < a.size(); i++) {

            if (a.get(i) < min
                    && a.get(i) != 0
                    ) {
                min = a.get(i);
            }
        }
        return min;
    }

    /**
     * Returns the element at the rounded rank p * n / 100 of a sorted copy, used as a zero-based
     * index: with eight values, 25 gives index 2 and 75 gives index 6. A rank that rounds to n,
     * e.g. 100, throws ArrayIndexOutOfBoundsException.
     */
    public static double percentile(ArrayList<Double> values, double percentile) {
        double[] data = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            data[i] = values.get(i);
        }

        // The array is always created above, so only the empty case can trigger this exception.
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("The data array either is null or does not contain any data.");

    /* Make a copy of the array so that the underlying array is not affected by the sorting */
        double[] ds = new double[data.length];
        System.arraycopy(data, 0, ds, 0, data.length);

    /* Sort the array in an ascending order */
        Arrays.sort(ds);

        double meAsRank = percentile * (double) ds.length / 100;

        int roundedRank = (int) Math.round(meAsRank);

        return ds[roundedRank];
}



    /**
     * With more than three values, drops those outside a band around the 25th and 75th
     * percentiles, then returns the root of summed squared successive differences divided by their
     * count minus one, the same formula as rmssd; with three or fewer values nothing is dropped.
     */
    public static double trimmedStdDev(ArrayList<Double> a, double multiply_correction) {

        ArrayList<Double> aa = a;

        if (a.size() > 3) {
            double percentile25 = percentile(a, 25);
            double percentile75 = percentile(a, 75);

            // The band widens each percentile by a fraction of itself, not by the interquartile
            // range: percentiles 800 and 900 with correction 0.2 give 640 to 1080.
            double maxPercentile75 = percentile75 +

                    multiply_correction * percentile75;

            double minPercentile25 = percentile25 -
                    multiply_correction * percentile25;

            aa = new ArrayList<>();

            for (int i = 0; i < a.size(); i++) {

                double value = a.get(i);
                // Kept values retain their original order, so successive differences still follow
                // the input sequence.
                if (
                        //outliers are left out of the calculation
                        (value >= minPercentile25) && (value <= maxPercentile75)

                        ) {
                    aa.add(value);
                }

            }

}


        double rmssd = 0.0;

        ArrayList<Number> sd = successiveDifferences(aa);

        for (int i = 0; i < sd.size(); i++) {
            rmssd += sd.get(i).doubleValue() * sd.get(i).doubleValue();
        }
        // Two values left after trimming give one difference and a divisor of 0.
        rmssd = rmssd / (float)(sd.size() -1 );

        double stddev = Math.sqrt(rmssd);
        return stddev;
    }





    /**
     * Turns four trend categories and a load comparison, each "increase", "decrease" or
     * "unchanged", into a label. The rules run in order without else, so the last matching rule
     * wins; for example hrv "decrease", hr "increase" and load "decrease" ends as "Accumulated
     * fatigue".
     */
    public static String classifyTrainingState(
            String s_hrv_category, String s_hr_category, String s_hr_rmssd,
            String s_load, String recentLoadPastLoad) {

            // Returned unchanged when no rule below matches, e.g. hrv "increase" with hr
            // "unchanged" and load "increase".
            String response = "No strong trend detected";


        // All arguments must be non-null, since each is compared with equals.
        if (
                (s_hrv_category.equals("increase"))
                        &&

                ((s_hr_category.equals("decrease")) || (s_hr_category.equals("unchanged")))

                        &&
                        ((s_hr_rmssd.equals("decrease")) || (s_hr_rmssd.equals("unchanged")))

                        &&
                        ((s_load.equals("decrease")) || (s_load.equals("unchanged")))

        ) {
            response = "Coping well with training";
        }


        if (
                (s_hrv_category.equals("unchanged"))
                        &&

                ((s_hr_category.equals("decrease")) || (s_hr_category.equals("unchanged")))

                        &&
                        ((s_hr_rmssd.equals("decrease")) || (s_hr_rmssd.equals("unchanged")))

                        &&
                        ((s_load.equals("decrease")) || (s_load.equals("unchanged")))

        ) {
            response = "Coping well with training";
        }

        if (
                (s_hrv_category.equals("unchanged"))
                        &&

                ((s_hr_category.equals("unchanged")))

                        &&
                        ((s_hr_rmssd.equals("unchanged")))

                        &&
                        ((s_load.equals("unchanged")))

        ) {
            response = "Coping well with training";
        }

        //Having some trouble adapting to a more intense training phase
        if ((s_hrv_category.equals("increase")) && (s_hr_category.equals("increase"))
                &&
                (recentLoadPastLoad.equals("increase"))
                &&
                (s_load.equals("increase"))

        ) {
            response = "Having some trouble adapting to a more intense training phase";
        }

        // recentLoadPastLoad is read only by this rule and the one before it.
        if ((s_hrv_category.equals("increase")) && (s_hr_category.equals("increase"))
                &&
                (recentLoadPastLoad.equals("increase"))
                &&
                ((s_load.equals("decrease")) || (s_load.equals("unchanged")))

        ) {
            response = "Maladaptation to training and increased risk of accumulating fatigue";
        }

        // HRV falling with heart rate rising or flat while load rises; e.g. hrv "decrease", hr
        // "unchanged", load "increase" gives "Maladaptation to training".
        if ((s_hrv_category.equals("decrease")) && ((s_hr_category.equals("increase")) || (s_hr_category.equals("unchanged")))
                &&

                (s_load.equals("increase"))

        ) {
            response = "Maladaptation to training";
        }

        // Because later rules need hrv "increase" or hr "decrease", this label survives to the
        // return whenever it matches.
        if ((s_hrv_category.equals("decrease")) && (s_hr_category.equals("increase")) && (s_load.equals("decrease"))
        ) {
            response = "Accumulated fatigue";
        }

        if ((s_hrv_category.equals("increase")) && (s_hr_category.equals("increase"))

                &&
                (s_load.equals("increase"))
        ) {
            response = "Maladaptation to training";
        }

        if ((s_hrv_category.equals("increase")) && (s_hr_category.equals("increase"))

                &&
                ((s_load.equals("decrease")) | (s_load.equals("unchanged")))) {
            response = "Accumulated fatigue";
        }

        // All four indicators falling together produce the same label as the rule above.
        if ((s_hrv_category.equals("decrease")) && (s_hr_category.equals("decrease")) && ( s_hr_rmssd.equals("decrease")) && (s_load.equals("decrease"))) {
            response = "Accumulated fatigue";
        }

        return response;


    }


    /**
     * Walks back from now in blocks of smooth_days days, sums or averages the chosen metric over
     * the matching training days of each block, and returns two lists, block dates and block
     * values, ordered oldest first.
     */
    public static ArrayList<ArrayList> computeBaselineSeries(
            int historicalDays, String selectedLoadTrends, String loadTrendsSport, int smooth_days, boolean counting_number_of_trainings, Context appContext) {

        // Both names are normalized first; the metric branches below then match the canonical
        // spellings.
        selectedLoadTrends = TrainingFormatter.canonicalLoadMetric(selectedLoadTrends);
        loadTrendsSport = TrainingFormatter.canonicalActivityName(loadTrendsSport);

        // The sign of historicalDays is ignored; the number of blocks is historicalDays /
        // smooth_days rounded up, and smooth_days must be positive or historicalDays never shrinks
        // and the loop does not end.
        if (historicalDays < 0) {
            historicalDays = -historicalDays;
        }

        if (TrainingFormatter.debugLogging) {Log.i(TAG, "getAllBaselines " + selectedLoadTrends + " " + loadTrendsSport);}

        ArrayList<Date> dateBaseline2 = new ArrayList<>();
        ArrayList<Double> baselineHRV2 = new ArrayList<>();

        Date today = DateUtils.now();


        double counter_all = 0;
        double counter_trainings = 0;

        int counter_periods = 0;
        while (historicalDays > 0) {

            counter_periods += 1;

            Date original_date = null;

            // counter_all and counter_trainings accumulate across the days of one block and are
            // reset after it.
            for (int offset = 0; offset < smooth_days; offset++) {


                // One minute past now, minus whole days; e.g. smooth_days 7 in the second block at
                // offset 3 gives 10 days back.
                Date dateMeas = DateUtils.addMinutes(
                        DateUtils.addMinutes(today, 1),
                        (-((counter_periods - 1) * smooth_days) - offset) * 1440
                        );


                if (offset == 0) {
                    original_date = dateMeas;
                }

                // The lookup runs again on the next line, so each day with a summary is fetched
                // twice.
                if (BackendlessSync.getSummaryForDate(dateMeas, appContext) != null) {


                    DailySummary described = BackendlessSync.getSummaryForDate(dateMeas, appContext);

                    if (described != null) {

                        // Workouts parsed from the summary are searched below for the selected
                        // sport and reused by the metric branches.
                        ArrayList<HrvResult> outputVectorCopy = WorkoutParser.parseWorkouts(described);
                        String measuredSport = described.getTrainingType();

                        // A day counts for the sport if any parsed workout matches, the filter is
                        // "All", the day has no training type, the type equals the sport, or a
                        // two-sport type includes it and time for that sport is positive.
                        boolean measured_activity_contain_parameters =

                                WorkoutParser.containsSport(outputVectorCopy,
                                        loadTrendsSport)
                                        ||
                                        loadTrendsSport.equalsIgnoreCase(
                                                "All")
                                        ||
                                        (measuredSport == null)
                                        ||
                                        measuredSport.equalsIgnoreCase(
                                                loadTrendsSport)
                                        || (

                                        ((measuredSport.equalsIgnoreCase(
                                                "Running-Biking"
                                                )
                                                )| (measuredSport.equalsIgnoreCase(
                                                "Biking-Swimming"
                                        )

                                        )
                                        )
                                                && (loadTrendsSport.equalsIgnoreCase(
                                                "Biking"
                                        )

                                        )

                                                && (described.getTrainingTimeBike() > 0)
                                )

                                        || (

                                        ((measuredSport.equalsIgnoreCase(
                                                "Running-Biking"
                                                )
                                                )| (measuredSport.equalsIgnoreCase(
                                                "Running-Swimming"
                                        )

                                        )
                                        )
                                                && (loadTrendsSport.equalsIgnoreCase(
                                                "Running"
                                        )

                                        )

                                                && (described.getTrainingTimeRun() > 0)
                                );


                        // True only for a Running-Biking or Biking-Swimming day with the Biking
                        // filter and positive bike time; the Cadence branch uses it to skip such
                        // days.
                        boolean measured_activity_contain_parameters2 =

                                ((measuredSport.equalsIgnoreCase(
                                        "Running-Biking"
                                        )
                                        )| (measuredSport.equalsIgnoreCase(
                                        "Biking-Swimming"
                                )

                        )
                                )
                                        && (loadTrendsSport.equalsIgnoreCase(
                                        "Biking"
                                )

                                )

                                        && ((described.getTrainingTimeBike() > 0))
                        ;


                        // Same test for Running-Biking or Running-Swimming days with the Running
                        // filter and positive run time.
                        boolean measured_activity_contain_parameters3 =

                                ((measuredSport.equalsIgnoreCase(
                                        "Running-Biking"
                                        )
                                        )| (measuredSport.equalsIgnoreCase(
                                        "Running-Swimming"

                                )
                        )
                                )
                                        && (loadTrendsSport.equalsIgnoreCase(
                                        "Running"
                                )

                                )

                                        && ((described.getTrainingTimeRun() > 0));


                        // Days without a positive training intensity never count, whatever the
                        // metric.
                        if
                        (
                                (

                                        described.getTrainingIntensity() > 0)
                                        && (measured_activity_contain_parameters
                                )
                                        ) {

                            // Each branch increments counter_trainings and adds one value to
                            // counter_all; the averaging step after the block decides whether that
                            // total is divided by the count.
                            if (selectedLoadTrends.equalsIgnoreCase("TSS")) {
                                counter_trainings += 1.0;

                                HrvResult summary_activity_described = WorkoutParser.findWorkout(outputVectorCopy, loadTrendsSport);

                                double val = 0;
                                if (summary_activity_described != null) {
                                    val = summary_activity_described.getStressIndex();
                                }

                                // A positive stored TSS overrides the workout's stress index;
                                // otherwise the workout value, or 0 when none matched, is added
                                // while the day still counts.
                                if (described.getTss() > 0) {
                                    val = described.getTss();
                                }

                                counter_all += val;


                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "rMSSD"

                                    )
                                    ) {
                                // rMSSD and Recovery Points come straight from the summary and are
                                // averaged per block later.
                                counter_trainings += 1.0;
                                counter_all += described.getRmssd();
                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Recovery Points"
                                    )
                                    ) {
                                counter_trainings += 1.0;
                                counter_all += described.getRecoveryPoints();
                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Distance"
                                    )
                                    ) {
                                counter_trainings += 1.0;

                                // The same lookup pattern recurs in several branches: findWorkout
                                // may return null, in which case 0 is added but the day is still
                                // counted.
                                HrvResult summary_activity_described = WorkoutParser.findWorkout(outputVectorCopy, loadTrendsSport);

                                double val = 0;
                                if (summary_activity_described != null) {
                                    val = summary_activity_described.getMeanRr();
                                }
                                // Values of 500000 or more are counted as 0 rather than skipped.
                                if (val >= 500000) {
                                    val = 0;
                                }

                                counter_all += val;

                            } else if (selectedLoadTrends.equalsIgnoreCase(
                                    "Elevation gain")
                                    ) {
                                counter_trainings += 1.0;

                                HrvResult summary_activity_described = WorkoutParser.findWorkout(outputVectorCopy, loadTrendsSport);

                                double val = 0;
                                if (summary_activity_described != null) {
                                    val = summary_activity_described.getLfHfRatio();
                                }

                                if (val >= 500000) {
                                    val = 0;
                                }

                                counter_all += val;


                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Duration"
                                    )
                                    ) {
                                counter_trainings += 1.0;

                                HrvResult summary_activity_described = WorkoutParser.findWorkout(outputVectorCopy, loadTrendsSport);

                                double val = 0;
                                if (summary_activity_described != null) {
                                    val = summary_activity_described.getSdnn();
                                }
                                if (val >= 500000) {
                                    val = 0;
                                }


                                counter_all += val;
                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "RPE"

                                    )
                                    ) {
                                counter_trainings += 1.0;


                                // Same normalization as meanNormalizedBn, e.g. an RPE of 70 adds
                                // 6.0.
                                counter_all += (described.getTrainingRpe() - 10) / 10.0;

                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Relative Effort"
                                    )
                                    ) {
                                counter_trainings += 1.0;

                                HrvResult summary_activity_described = WorkoutParser.findWorkout(outputVectorCopy, loadTrendsSport);


                                double val = 0;
                                if (summary_activity_described != null) {
                                    val = summary_activity_described.getRecovery();
                                }

                                // fall back to the stored relative effort when the activity has none
                                if ((described.getTrainingEffort() > 0) && (val == 0)) {
                                    // The stored effort replaces the workout value only when that
                                    // value is exactly 0 and the stored one is positive.
                                    val = described.getTrainingEffort();
                                }

                                counter_all += val;


                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Intensity"
                                    )
                                    ) {

                                counter_trainings += 1.0;

                                double val = described.getTrainingIntensity();


                                counter_all += val;

                            } else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "RPE x Duration"
                                    )
                                    ) {
                                counter_trainings += 1.0;


                                // Normalized RPE times getTrainingTime divided by 60; e.g. RPE 70
                                // with a time of 3600 adds 6.0 * 60 = 360.
                                double val = ((described.getTrainingRpe() - 10) / 10.0)
                                        * described.getTrainingTime() / 60.0;
                                counter_all += val;


                            }
                            else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Cadence") && !measured_activity_contain_parameters2
                                    && !measured_activity_contain_parameters3
                                    )
                            {
                                // Multi-sport days flagged by the two extra checks above fall
                                // through every later branch and add nothing to the block.
                                double val2;

                                if (loadTrendsSport.equalsIgnoreCase(
                                        "Running")) {
                                    // The continue moves to the next day of the same block, so
                                    // running days with cadence of 50 or less are neither counted
                                    // nor summed.
                                    if (!(described.getTrainingAvgCadence() > 50)) {
                                        continue;
                                    }
                                    counter_trainings += 1.0;
                                    // Running cadence is doubled, e.g. 85 becomes 170; other
                                    // sports keep the stored value and are counted even when it is
                                    // 0.
                                    val2 = described.getTrainingAvgCadence() * 2.0;
                                } else {
                                    counter_trainings += 1.0;
                                    val2 = described.getTrainingAvgCadence();
                                }
                                counter_all += val2;

                            }

                            else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Power")
                                    )
                            {
                                // Only days with average watts above 0.1 count; the value added is
                                // the matched workout's getPnn50.
                                if ((described.getTrainingAvgWatts() > 0.1))
                                {


                                    counter_trainings += 1.0;

                                    HrvResult summary_activity_described = WorkoutParser.findWorkout(outputVectorCopy, loadTrendsSport);

                                    double validRRs = 0;

                                    if (summary_activity_described != null) {
                                        validRRs = summary_activity_described.getPnn50();
                                    }

                                    counter_all += validRRs;

                                }

                            }
                            else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Heart rate"

                                    )
                                    )
                            {

                                // Heart rate, VO2max and lactate threshold ignore days whose
                                // stored value is 0.1 or less, so they do not pull the block
                                // average down.
                                if ((described.getHeartrate() > 0.1))
                                {


                                    counter_trainings += 1.0;

                                    double val2 = described.getHeartrate();


                                    counter_all += val2;

                                }
                            }

                            else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "VO2max"

                                    )
                                    )
                            {

                                if ((described.getVo2max() > 0.1))
                                {


                                    counter_trainings += 1.0;

                                    counter_all += described.getVo2max();

                                }
                            }

                            else if (
                                    selectedLoadTrends.equalsIgnoreCase(
                                            "Lactate threshold"
                                    ))
                            {
                                if (
                                        (described.getLactateThreshold() > 0.1))
                                {


                                    counter_trainings += 1.0;

                                    // The stored threshold is written by updateLactateThreshold as
                                    // hours times 3600, so dividing by 3600 returns the hour
                                    // value.
                                    double val2 = described.getLactateThreshold() / 60.0 / 60.0;


                                    counter_all += val2;
                                }

                            }

                        }

                    }
                }

            }


            // The block is dated by its offset-0 day, the newest day in the block.
            dateBaseline2.add(original_date);

            double value;

            // Blocks with no counted day get 0 rather than being left out, so dates and values
            // stay aligned.
            if (counter_trainings > 0.1) {
                //averaged metrics are divided by the number of trainings, the others are summed

                if ((selectedLoadTrends.equals("RPE")
                        ) |

                        (selectedLoadTrends.equals("Heart rate")
                        ) |

                        (selectedLoadTrends.equals("Lactate threshold")
                        ) |
                        (selectedLoadTrends.equals("Recovery Points")
                        ) |
                        (selectedLoadTrends.equals("rMSSD")
                        ) |
                        (selectedLoadTrends.equals("Cadence")
                        ) |
                        (selectedLoadTrends.equals("VO2max")
                        )

                ) {

                    // Matching here is case-sensitive, unlike the branches above, so a metric
                    // spelled differently is summed instead of averaged; e.g. heart rates 60 and
                    // 64 average to 62, while TSS 50 and 80 sum to 130.
                    value = counter_all / counter_trainings;

                } else {
                    value = counter_all;
                }

            } else {
                value = 0;
            }

            // Reset before the next block so totals never spill over.
            counter_all = 0;
            counter_trainings = 0;


            baselineHRV2.add(value);


            // The last block may reach past the requested span, since the loop stops only once
            // historicalDays is zero or below.
            historicalDays -= smooth_days;

        }


        ArrayList<ArrayList> outerList2 = new ArrayList<>();

        ArrayList<Date> dateBaseline = new ArrayList<>();
        ArrayList<Double> baselineHRV = new ArrayList<>();

        int elementsToAdd = dateBaseline2.size();
        Date date_holder = null;
        double baseline_holder = 0;

        // The lists were filled newest first, so copying from the end gives oldest-first order for
        // charting.
        for (int counter = 0; counter < elementsToAdd; counter++) {
            date_holder =  dateBaseline2.get(dateBaseline2.size() - 1 - counter);
            baseline_holder = baselineHRV2.get(baselineHRV2.size() - 1 - counter);
            dateBaseline.add(date_holder);
            baselineHRV.add(baseline_holder);
        }

        outerList2.add(dateBaseline);
        outerList2.add(baselineHRV);

        return outerList2;
    }



    /**
     * For each day offset from 7 up to days_cvs_computation - 1 after c, gathers the 7-day window
     * ending there and, when it has at least four usable RMSSD days, appends one point to each
     * series. The eight returned lists come in a fixed order read by index in updateTrends: log
     * RMSSD, heart rate, variation, ratio, dates, load, stored trend, normalized RPE.
     */
    public static ArrayList<ArrayList> computeWeeklyTrendSeries(
            int days_cvs_computation, Date c, String selectedLoadTrends,
            boolean sensor_trend, Context appContext) {

        selectedLoadTrends = TrainingFormatter.canonicalLoadMetric(selectedLoadTrends);



        ArrayList<Double> mean_logrmssd_array = new ArrayList<>();
        ArrayList<Double> mean_heart_rate_array = new ArrayList<>();
        ArrayList<Double> stdDev_over_mean_array = new ArrayList<>();
        ArrayList<Double> mean_over_mean_array = new ArrayList<>();
        ArrayList<Date> dates_array = new ArrayList<>();
        ArrayList<Double> mean_load_array = new ArrayList<>();
        ArrayList<String> trend_array = new ArrayList<>();
        ArrayList<Double> mean_normalized_bn_array = new ArrayList<>();


        // sensor_trend is not read; each offset_init is one sliding window, so neighbouring points
        // share six of their seven days.
        for (int offset_init = 7; offset_init < days_cvs_computation; offset_init++) {

            int counter = 0;
            Date original_date = null;

            ArrayList<DailySummary> baseline_days = new ArrayList<>();

            double summed_loads = 0;

            double counter_real_measurements = 0;

            //Extract load for the current week

            while (counter < 7) {

                // counter 0 is day offset_init after c and counter 6 is six days earlier; the
                // window is dated by its counter-0 day.
                Date fake_date_measurement = DateUtils.addMinutes(DateUtils.addMinutes(
                        c, 1), (offset_init - counter) * 1440
                );

                if (counter == 0) {
                    original_date = fake_date_measurement;
                }
                counter++;

                // Every found summary joins baseline_days for the HRV statistics, even when it
                // adds no load.
                if (BackendlessSync.getSummaryForDate(fake_date_measurement, appContext) != null) {

                    DailySummary specificMeasure1 = BackendlessSync.getSummaryForDate(fake_date_measurement, appContext);

                    if (specificMeasure1 != null) {

                        baseline_days.add(
                                specificMeasure1);

                        //Days without intensity are ignored for the load


                        if (specificMeasure1.getTrainingIntensity() > 0) {
                            // Only these four metrics add load here; any other metric leaves
                            // counter_real_measurements at 0 and records a load of 0.
                            if (selectedLoadTrends.equals("Intensity")) {
                                counter_real_measurements += 1.0;
                                double val = specificMeasure1.getTrainingIntensity();
                                summed_loads += val;

                            } else if (selectedLoadTrends.equals("Distance")) {

                                counter_real_measurements += 1.0;
                                double val = specificMeasure1.getDistance();
                                summed_loads += val;

                            } else if (selectedLoadTrends.equals("RPE")) {

                                // Only RPE values above 10, which normalize to above 0, count as
                                // RPE days.
                                if (((specificMeasure1.getTrainingRpe() - 10) / 10.0 > 0)) {
                                    counter_real_measurements += 1.0;
                                    double val = (specificMeasure1.getTrainingRpe() - 10) / 10.0;
                                    summed_loads += val;
                                }
                            } else if (selectedLoadTrends.equals("TSS")) {
                                counter_real_measurements += 1.0;
                                double val = specificMeasure1.getTss();
                                summed_loads += val;

                            }


                        }

                    }

                }
        }


            // All four statistics use the same week of summaries, but only the log-RMSSD sentinel
            // decides below whether the week is kept.
            double mean_logrmssd = meanLogRmssd(baseline_days);

            double stddev_logrmssd = stdDevLogRmssd(baseline_days);

            double mean_rr = meanAboveFive(baseline_days);

            double mean_normalized_bn = meanNormalizedBn(baseline_days);


            //Save computations for graphs
            if (mean_logrmssd < 99998) {
                // Every list except the load list grows together here, so their indexes refer to
                // the same window date.
                dates_array.add(original_date);
                if (counter_real_measurements > 0.1) {

                    if (selectedLoadTrends.equals("Intensity") |
                            selectedLoadTrends.equals("Distance")

                    ) {
                        // Intensity, Distance and TSS keep the weekly sum while RPE is averaged,
                        // e.g. RPE values 5.0 and 7.0 give 6.0.
                        mean_load_array.add(summed_loads);
                    } else if (selectedLoadTrends.equals("RPE")) {
                        summed_loads = summed_loads / counter_real_measurements;
                        mean_load_array.add(summed_loads);
                    } else if (selectedLoadTrends.equals("TSS")) {
                        mean_load_array.add(summed_loads);

                    }
                } else {
                    summed_loads = 0;
                    mean_load_array.add(summed_loads);
                }

                mean_logrmssd_array.add(mean_logrmssd);

                // Converts the mean avnn into beats per minute, e.g. 1000 gives 60.0.
                mean_heart_rate_array.add(1000.0 * 60.0 / mean_rr);
                // Coefficient of variation of the scaled log RMSSD; e.g. deviation 0.3 over mean
                // 7.5 gives 0.04.
                stdDev_over_mean_array.add(stddev_logrmssd / mean_logrmssd);
                // Log RMSSD per mean avnn times 1000, e.g. 7.43 over 1000 gives 7.43.
                mean_over_mean_array.add(mean_logrmssd / mean_rr * 1000.0);


                mean_normalized_bn_array.add(mean_normalized_bn);


                // Offset_init whole days after c minus 119 minutes, so the stored trend is looked
                // up just before the window's date.
                Date day_offset = DateUtils.addMinutes
                        (DateUtils.addMinutes(
                                c, 1), offset_init * 1440 - 120
                        );

                String singleTrend = "";

                if (BackendlessSync.getSummaryForDate(day_offset, appContext) != null)
                {
                    DailySummary specificMeasured = BackendlessSync.getSummaryForDate(day_offset, appContext);
                    if (specificMeasured != null) {

                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "date " + day_offset + " trend " +
                                specificMeasured.getDetectedTrend()

                        );}


                        // An empty stored trend leaves an empty string in trend_array, keeping
                        // that list the same length as the others.
                        if (specificMeasured.getDetectedTrend().length() > 0) {

                            singleTrend = specificMeasured.getDetectedTrend();

                        } else {
                            if (TrainingFormatter.debugLogging) {Log.i(TAG, "date " + day_offset +
                                    " no trend stored in measurement? " + specificMeasured.getDetectedTrend()

                            );}

                        }


                    } else {
                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "date " + day_offset +
                                " null measurement"

                        );}

                    }
                } else {
                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "date " + day_offset +
                            " no measurement at all?"

                    );}

                }
                // One entry is added per kept window, even when no summary or trend was found.
                trend_array.add(singleTrend);
            }


        }



        ArrayList<Double> mean_load_array_copy = new ArrayList<>();


        // Starts at the newest point and walks back 7 points at a time, so only one point in 7
        // keeps its value. Up to six zeros follow each value, but never more than the length of
        // mean_logrmssd_array.
        int counter_loads = mean_load_array.size() - 1;

        // Example with 15 load points: indexes 14, 7 and 0 are copied, each followed by zeros up
        // to the log-RMSSD length, and the reversal then restores each copied value to its
        // original index with zeros between.
        while (counter_loads >= 0) {
            if ((mean_load_array.size() > counter_loads)) {
                if (counter_loads >= 0) {
                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "ADDING " + counter_loads + " " + mean_load_array.get(counter_loads));}
                    mean_load_array_copy.add(mean_load_array.get(counter_loads));

                    int buffer = 0;
                    while (buffer < 6) {
                        // This cap stops the padded list from growing longer than the other
                        // series.
                        if (mean_logrmssd_array.size() > mean_load_array_copy.size()) {
                            mean_load_array_copy.add(0.0);
                        }

                        buffer++;
                    }

                }

            }


            counter_loads = counter_loads - 7; //move 7 days back (one week)

        }

        // The list was built newest first; reversing aligns it with dates_array, oldest first.
        Collections.reverse(mean_load_array_copy);


        // Raw ArrayList types are returned, so callers read each list by its index and cast it
        // themselves.
        ArrayList<ArrayList> outerList = new ArrayList<>();

        outerList.add(mean_logrmssd_array);
        outerList.add(mean_heart_rate_array);
        outerList.add(stdDev_over_mean_array);
        outerList.add(mean_over_mean_array);
        outerList.add(dates_array);
        outerList.add(mean_load_array_copy);
        outerList.add(trend_array);
        outerList.add(mean_normalized_bn_array);

        return outerList;

    }

    /**
     * Classifies how HRV, heart rate, normalized HRV and the variation series moved recently
     * relative to their usual two-week swings, compares training intensity between two ranges of
     * days, and stores the categories and a classifyTrainingState label on the latest summary. It
     * writes nothing when there are too few measured days, no latest summary, or 14 or fewer
     * long-window points.
     */
    public static void updateTrends(Context appContext) {

        // The summary that receives the results; a null here skips all work beyond the counting
        // loops.
        DailySummary measurementToday = BackendlessSync.getLatestSummary(appContext);

        Date todayAnalyzed = DateUtils.now();
        // Both windows start a configured number of days before now; the loops below step forward
        // from those starts in whole days.
        Date longTest = DateUtils.addMinutes(todayAnalyzed, -TrainingFormatter.CONSTANT_TWENTY_TWENTYILESTONE * 24 * 60);
        int daysLongAnalyzed = TrainingFormatter.CONSTANT_TWENTY_TWENTYILESTONE;
        Date shortTest = DateUtils.addMinutes(todayAnalyzed, -TrainingFormatter.CONSTANT_FORTY_TWENTYILESTONE * 24 * 60);
        int daysShortAnalyzed = TrainingFormatter.CONSTANT_FORTY_TWENTYILESTONE;


        //First count the days with a real HRV measurement
        int counterRealMeasurementsLong = 0;

        for (int i = 1; i <= daysLongAnalyzed; i++) {
            DailySummary measurement = BackendlessSync.getSummaryForDate(
                    DateUtils.addMinutes(longTest, 1440 * i), appContext);

            if (measurement != null) {
                // Only days with a positive heart rate count as real measurements for the gate
                // below.
                if (measurement.getHeartrate() > 0) {
                    counterRealMeasurementsLong++;
                }
                measurement.getTrainingIntensity();
            }
        }


        int sumIntensityRecent = 0;
        int highSumRecent = 0;
        int sumIntensityPast = 0;
        int highSumPast = 0;
        double loadDaysRecent = 0;
        double loadDaysPast = 0;

        //Sum the intensity of the recent (days 2-11) and the past (days 12-21) period

        for (int i = 0; i < daysShortAnalyzed; i++) {
            // Day i + 1 after shortTest; indexes 2 to 11 feed the recent sums and 12 to 21 the
            // past sums, and the other indexes are ignored.
            DailySummary measurementLong = BackendlessSync.getSummaryForDate(
                    DateUtils.addMinutes(shortTest, 1440 * (i + 1)), appContext);

            if (measurementLong != null) {
                measurementLong.getHeartrate();
                measurementLong.getTrainingIntensity();

                if (i > 1 && i < 12) {
                    sumIntensityRecent += measurementLong.getTrainingIntensity();
                    // Intensity 3 counts as a high-intensity day, used only to break ties between
                    // equal intensity sums.
                    if (measurementLong.getTrainingIntensity() == 3) {
                        highSumRecent++;
                    }
                    if (measurementLong.getTrainingIntensity() > 0 && measurementLong.getTss() > 0) {
                        measurementLong.getTss();
                        loadDaysRecent += 1.0;
                    }
                    measurementLong.getTrainingEffort();
                    measurementLong.getRecoveryPoints();
                    measurementLong.getHrvAdvice();
                } else if (i > 11 && i < 22) {
                    sumIntensityPast += measurementLong.getTrainingIntensity();
                    if (measurementLong.getTrainingIntensity() == 3) {
                        highSumPast++;
                    }
                    if (measurementLong.getTrainingIntensity() > 0 && measurementLong.getTss() > 0) {
                        measurementLong.getTss();
                        loadDaysPast += 1.0;
                    }
                }
            }
        }


        if (TrainingFormatter.debugLogging) {Log.i(TAG, "TRENDS counterRealMeasurementsLong " + counterRealMeasurementsLong);}

        // Both the minimum number of measured days and a latest summary are required before any
        // series is built.
        if (counterRealMeasurementsLong >= TrainingFormatter.CONSTANT_MIN_MEASUREMENTS_TRENDS_LONG_HRV && measurementToday != null) {

            if (TrainingFormatter.debugLogging) {Log.i(TAG,
                    "TRENDS if (counterRealMeasurementsLong >= StringManager.CONSTANT_MIN_MEASUREMENTS_TRENDS_LONG_HRV && today != null)");}

            // The short-window series supplies the recent change of each metric: its last point
            // minus its first.
            ArrayList<ArrayList> recentList = computeWeeklyTrendSeries(daysShortAnalyzed, shortTest, "Intensity", false, appContext);

            ArrayList<Double> recent_logrmssd_array = recentList.get(0);
            ArrayList<Double> recent_heart_rate_array = recentList.get(1);
            ArrayList<Double> recent_cv_array = recentList.get(2);
            ArrayList<Double> recent_ratio_array = recentList.get(3);

            double mean_logrmssd = 0;
            // With five or more points the change is last minus first, e.g. 7.5 - 7.2 = 0.3;
            // otherwise it stays 0.
            if (recent_logrmssd_array != null && recent_logrmssd_array.size() > 4) {
                mean_logrmssd = recent_logrmssd_array.get(recent_logrmssd_array.size() - 1) - recent_logrmssd_array.get(0);
            }

            double mean_heart_rate = 0;
            if (recent_heart_rate_array != null && recent_heart_rate_array.size() > 4) {
                mean_heart_rate = recent_heart_rate_array.get(recent_heart_rate_array.size() - 1) - recent_heart_rate_array.get(0);
            }

            double mean_metric_ratio = 0;
            if (recent_ratio_array != null && recent_ratio_array.size() > 4) {
                mean_metric_ratio = recent_ratio_array.get(recent_ratio_array.size() - 1) - recent_ratio_array.get(0);
            }

            double mean_cv = 0;
            if (recent_cv_array != null && recent_cv_array.size() > 4) {
                mean_cv = recent_cv_array.get(recent_cv_array.size() - 1) - recent_cv_array.get(0);
            }


            // The long-window series supplies the typical change, against which the recent change
            // is judged.
            ArrayList<ArrayList> outerList = computeWeeklyTrendSeries(daysLongAnalyzed, longTest, "Intensity", false, appContext);

            ArrayList<Double> mean_logrmssd_array = outerList.get(0);
            ArrayList<Double> mean_heart_rate_array = outerList.get(1);
            ArrayList<Double> stdDev_over_mean_array = outerList.get(2);
            ArrayList<Double> mean_over_mean_array = outerList.get(3);

            ArrayList<Double> baseline_changes_hrv = new ArrayList<>();
            ArrayList<Double> baseline_changes_hr = new ArrayList<>();
            ArrayList<Double> baseline_changes_cv = new ArrayList<>();
            ArrayList<Double> baseline_changes_hrv_ratio = new ArrayList<>();

            // More than 14 points are needed to form at least one 14-point difference.
            if (mean_logrmssd_array.size() - 14 <= 0) {
                return;
            }

            if (TrainingFormatter.debugLogging) {Log.i(TAG, "TRENDS  if (baselineHRV.size()-daysComputation > 0)");}

            //Changes over two weeks for a sliding window
            for (int i = 0; i < mean_logrmssd_array.size() - 14; i++) {
                // Each difference spans 14 window points, which are consecutive day offsets when
                // no window was skipped.
                int later = i + 14;

                double difference;
                if (mean_logrmssd_array.size() > later) {
                    // All four series are appended together in computeWeeklyTrendSeries, so the
                    // size checks pass for each index.
                    difference = mean_logrmssd_array.get(later) - mean_logrmssd_array.get(i);
                } else {
                    difference = 0;
                }
                baseline_changes_hrv.add(difference);

                if (mean_heart_rate_array.size() > later) {
                    difference = mean_heart_rate_array.get(later) - mean_heart_rate_array.get(i);
                }
                baseline_changes_hr.add(difference);

                if (stdDev_over_mean_array.size() > later) {
                    difference = stdDev_over_mean_array.get(later) - stdDev_over_mean_array.get(i);
                }
                baseline_changes_cv.add(difference);

                if (mean_over_mean_array.size() > later) {
                    difference = mean_over_mean_array.get(later) - mean_over_mean_array.get(i);
                }
                baseline_changes_hrv_ratio.add(difference);
            }


            // Mean and deviation of the changes are used only with five or more differences;
            // otherwise both stay 0 and any nonzero recent change falls outside the band.
            double hrv_percentage = 0;
            if (baseline_changes_hrv.size() > 4) {
                hrv_percentage = mean(baseline_changes_hrv);
            }

            double hrv_percentageSD = 0;
            if (baseline_changes_hrv.size() > 4) {
                hrv_percentageSD = stdDev(baseline_changes_hrv);
            }

            double hr_percentage = 0;
            if (baseline_changes_hr.size() > 4) {
                hr_percentage = mean(baseline_changes_hr);
            }

            double hr_percentageSD = 0;
            if (baseline_changes_hr.size() > 4) {
                hr_percentageSD = stdDev(baseline_changes_hr);
            }

            double mean_metric_ratio_percentage = 0;
            if (baseline_changes_hrv_ratio.size() > 4) {
                mean_metric_ratio_percentage = mean(baseline_changes_hrv_ratio);
            }

            double mean_metric_ratio_percentageSD = 0;
            if (baseline_changes_hrv_ratio.size() > 4) {
                mean_metric_ratio_percentageSD = stdDev(baseline_changes_hrv_ratio);
            }

            double cv_percentage = 0;
            if (baseline_changes_cv.size() > 4) {
                cv_percentage = mean(baseline_changes_cv);
            }

            double cv_percentageSD = 0;
            if (baseline_changes_cv.size() > 4) {
                cv_percentageSD = stdDev(baseline_changes_cv);
            }


            // The band is mean plus or minus one deviation; e.g. mean 0.1 and deviation 0.2 give
            // -0.1 to 0.3, so a recent change of 0.35 is "increase" and -0.05 is "unchanged".
            double hrv_percentage_upper = hrv_percentage + hrv_percentageSD;
            double hrv_percentage_lower = hrv_percentage - hrv_percentageSD;

            String s_hrv_category = "unchanged";
            // The non-short-circuit | gives the same result as || here, since both sides are plain
            // comparisons.
            if ((mean_logrmssd > hrv_percentage_upper) | (mean_logrmssd < hrv_percentage_lower)) {
                if (mean_logrmssd > 0) {
                    s_hrv_category = "increase";
                } else {
                    s_hrv_category = "decrease";
                }
            }

            double hr_percentage_upper = hr_percentage + hr_percentageSD;
            double hr_percentage_lower = hr_percentage - hr_percentageSD;

            String s_hr_category = "unchanged";
            if ((mean_heart_rate > hr_percentage_upper) | (mean_heart_rate < hr_percentage_lower)) {
                if (mean_heart_rate > 0) {
                    s_hr_category = "increase";
                } else {
                    s_hr_category = "decrease";
                }
            }

            double hrv_ratio_upper = mean_metric_ratio_percentage + mean_metric_ratio_percentageSD;
            double hrv_ratio_lower = mean_metric_ratio_percentage - mean_metric_ratio_percentageSD;

            String s_hr_rmssd = "unchanged";
            if ((mean_metric_ratio > hrv_ratio_upper) | (mean_metric_ratio < hrv_ratio_lower)) {
                if (mean_metric_ratio > 0) {
                    s_hr_rmssd = "increase";
                } else {
                    s_hr_rmssd = "decrease";
                }
            }

            double cv_upper = cv_percentage + cv_percentageSD;
            double cv_lower = cv_percentage - cv_percentageSD;

            // s_load is derived from the coefficient-of-variation series at list index 2, not from
            // training load.
            String s_load = "unchanged";
            if ((mean_cv > cv_upper) | (mean_cv < cv_lower)) {
                if (mean_cv > 0) {
                    s_load = "increase";
                } else {
                    s_load = "decrease";
                }
            }


            String recentLoadPastLoad;
            // Compares the intensity sums: a smaller recent sum gives "increase", a larger one
            // "decrease"; equal sums fall back to the high-intensity counts in the same way, and
            // equal counts give "unchanged".
            if (sumIntensityRecent <= sumIntensityPast && (sumIntensityRecent != sumIntensityPast || highSumRecent <= highSumPast)) {
                if (sumIntensityRecent >= sumIntensityPast && (sumIntensityRecent != sumIntensityPast || highSumRecent >= highSumPast)) {
                    recentLoadPastLoad = "unchanged";
                } else {
                    recentLoadPastLoad = "increase";
                }
            } else {
                recentLoadPastLoad = "decrease";
            }


            // The three-way labels computed above are passed as they are; the finer labels below
            // are stored on the summary but not passed in.
            String trainingState = classifyTrainingState(
                    s_hrv_category, s_hr_category, s_hr_rmssd,
                    s_load,
                    recentLoadPastLoad
            );


            // The same band test, split further: outside it gives "non-trivial", inside it the
            // sign gives "trivial", and a change of exactly 0 stays "unchanged".
            String hrv_category = "unchanged";

            if ((mean_logrmssd > hrv_percentage_upper) | (mean_logrmssd < hrv_percentage_lower)) {
                if (mean_logrmssd > 0) {
                    hrv_category = "non-trivial increase";
                } else {
                    hrv_category = "non-trivial decrease";
                }
            } else {
                if (mean_logrmssd > 0) {
                    hrv_category = "trivial increase";
                } else if (mean_logrmssd < 0) {
                    hrv_category = "trivial decrease";
                }
            }


            String hr_category = "unchanged";

            if ((mean_heart_rate > hr_percentage_upper) | (mean_heart_rate < hr_percentage_lower)) {
                if (mean_heart_rate > 0) {
                    hr_category = "non-trivial increase";
                } else {
                    hr_category = "non-trivial decrease";
                }
            } else {
                if (mean_heart_rate > 0) {
                    hr_category = "trivial increase";
                } else if (mean_heart_rate < 0) {
                    hr_category = "trivial decrease";
                }
            }


            String metric_ratio_category = "unchanged";
            if ((mean_metric_ratio > hrv_ratio_upper) | (mean_metric_ratio < hrv_ratio_lower)) {
                if (mean_metric_ratio > 0) {
                    metric_ratio_category = "non-trivial increase";
                } else {
                    metric_ratio_category = "non-trivial decrease";
                }
            } else {
                if (mean_metric_ratio > 0) {
                    metric_ratio_category = "trivial increase";
                } else if (mean_metric_ratio < 0) {
                    metric_ratio_category = "trivial decrease";
                }
            }


            String cvCategory = "unchanged";

            if ((mean_cv > cv_upper) | (mean_cv < cv_lower))
            {
                if (mean_cv > 0) {
                    cvCategory = "non-trivial increase";
                } else {
                    cvCategory = "non-trivial decrease";
                }
            } else {
                if (mean_cv > 0) {
                    cvCategory = "trivial increase";
                } else if (mean_cv < 0) {
                    cvCategory = "trivial decrease";
                }
            }


            if (TrainingFormatter.debugLogging) {Log.i(TAG, "TRENDS hrv_category " + hrv_category);}

            // Six fields are set on the latest summary before one database update.
            measurementToday.setTrendHrv(hrv_category);

            measurementToday.setTrendHr(hr_category);

            measurementToday.setTrendNormHrv(metric_ratio_category);

            measurementToday.setTrendCv(cvCategory);

            measurementToday.setTrainingLoad(recentLoadPastLoad);

            measurementToday.setDetectedTrend(trainingState);

            // The edited flag is set to 1 with every write from this class.
            measurementToday.setEdited(1);

            // The DAO is opened, used for one update by id and closed again, so each call holds
            // the database only for the write.
            DailySummaryDao actualizacion = new DailySummaryDao(appContext);
            actualizacion.open();
            actualizacion.update(measurementToday.getId(), measurementToday);
            actualizacion.close();

            if (TrainingFormatter.debugLogging) {Log.i(TAG, "TRENDS hrv_category " + measurementToday.getTrendHrv() + " timestamp " + measurementToday.getTimestamp());}

        } else {
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "TRENDS not enough data for trends");}

        }


    }



    /**
     * Estimates VO2max from running speed versus heart rate, or failing that cycling power versus
     * heart rate, using gender, BMI and age, and stores it on the latest summary when the estimate
     * lies between 5 and 90.
     */
    public static void updateVo2Max(Context appContext, UserProfile perfil) {

        // 60480 minutes is 42 days; the recent window below uses 30240 minutes, 21 days.
        Date limitFrom = DateUtils.addMinutes(DateUtils.now(), -60480);
        Date limitHasta = DateUtils.now();

        // A raw List, so each element is cast to DailySummary when read.
        List array = BackendlessSync.getSummariesBetween(limitFrom, limitHasta, appContext);

        int counterHRSport = 0;
        int counterPowerSport = 0;

        // A run day needs both running heart rate and running speed; a bike day needs both bike
        // heart rate and average watts.
        if ((array != null) && (array.size() > 0)) {
            for (int pp = 0; pp < array.size(); pp++) {
                DailySummary measurementWeek = (DailySummary) array.get(pp);

                if ((measurementWeek.getTrainingAvgHeartrateRun() > 0) &&
                        (measurementWeek.getTrainingSpeedRun() > 0)

                ) {
                    counterHRSport++;
                }
                if ((measurementWeek.getTrainingAvgHrBike() > 0) &&
                        (measurementWeek.getTrainingAvgWatts() > 0)
                ) {
                    counterPowerSport++;
                }
            }
        }


        if (TrainingFormatter.debugLogging) {Log.i("VO2MAX", "heart rate trainings " + counterHRSport);}


        // Either sport alone reaching the configured count is enough to continue.
        if ((counterHRSport >=
                TrainingFormatter.monthsB - TrainingFormatter.smallCountA
        ) ||
                (counterPowerSport >=
                        TrainingFormatter.monthsB - TrainingFormatter.smallCountA)

                ) {

            //Use only the more recent period when it holds enough trainings as well
            List<DailySummary> measureSet = BackendlessSync.getSummariesBetween(
                    DateUtils.addMinutes(DateUtils.now(), -30240), limitHasta, appContext);

            int recentHRSport = 0;
            int recentPowerSport = 0;

            if ((measureSet != null) && (measureSet.size() > 0)) {
                for (int pp = 0; pp < measureSet.size(); pp++) {
                    DailySummary measurement = measureSet.get(pp);
                    if ((measurement.getTrainingAvgHeartrateRun() > 0) &&
                            (measurement.getTrainingSpeedRun() > 0)
                    ) {
                        recentHRSport++;
                    }

                    if ((measurement.getTrainingAvgHrBike() > 0) &&
                            (measurement.getTrainingAvgWatts() > 0)
                    ) {
                        recentPowerSport++;
                    }
                }
            }

            // The 21-day set replaces the 42-day one only when it too reaches the count, so recent
            // data is preferred whenever it suffices.
            if ((recentHRSport >= TrainingFormatter.monthsB - TrainingFormatter.smallCountA) ||
                    (recentPowerSport >= TrainingFormatter.monthsB - TrainingFormatter.smallCountA)) {
                array = measureSet;
            }

            // One minus the stored gender value; the formulas add a fixed amount per unit of this
            // value.
            int gender = 1 - perfil.getGender();

            // Same whole-year age as in ageAdjustedLogRmssd: truncating long division, with
            // Math.abs making the order of the dates irrelevant.
            long difference = Math.abs
                    (perfil.getBirthdate().getTime() - DateUtils.now().getTime());
            long timeDifferenceMilliseconds = difference / 60 / 60 / 24 / 365 / 1000;
            float age = (float)timeDifferenceMilliseconds;

            double BMI = perfil.getBmi();


            if (TrainingFormatter.debugLogging) {Log.i(TAG, "ANTHROPOMETRICS gender " + gender + " age " + age + " bmi "
                    + BMI
            );}

            ArrayList<Double> xValues = new ArrayList<>();
            ArrayList<Double> xValues3 = new ArrayList<>();
            ArrayList<Double> yValues3 = new ArrayList<>();
            ArrayList<Double> yValues = new ArrayList<>();
            ArrayList<Double> powerValues = new ArrayList<>();
            ArrayList<Double> hrValues3 = new ArrayList<>();
            ArrayList<Double> powerHrRatios = new ArrayList<>();


            for (int i = 0; i < array.size(); i++) {

                DailySummary todaysMeasurement = (DailySummary) array.get(i);

                double validSpeedMps = -1;
                double validHRHistogram = -1;
                double validHRDuring = -1;
                double validPower = -1;

                // Speeds strictly between 0.5 and 7 and heart rates strictly between 90 and 220
                // are accepted; other values stay -1 and block the ratio below.
                if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) &&
                        (todaysMeasurement.getTrainingSpeedRun() < 7)) {
                    validSpeedMps = todaysMeasurement.getTrainingSpeedRun();
                }

                if ((todaysMeasurement.getTrainingAvgHeartrateRun() > 90) &&
                        (todaysMeasurement.getTrainingAvgHeartrateRun() < 220)) {
                    validHRHistogram = todaysMeasurement.getTrainingAvgHeartrateRun();
                }

                if ((todaysMeasurement.getTrainingAvgHrBike() > 90) &&
                        (todaysMeasurement.getTrainingAvgHrBike() < 220)) {
                    validHRDuring = todaysMeasurement.getTrainingAvgHrBike();
                }

                if ((todaysMeasurement.getTrainingAvgWatts() > 30) &&
                        (todaysMeasurement.getTrainingAvgWatts() < 900)) {
                    validPower = todaysMeasurement.getTrainingAvgWatts();
                }

                // Resting heart rates strictly between 10 and 120 feed the cycling formula.
                if ((todaysMeasurement.getHeartrate() > 10) &&
                        (todaysMeasurement.getHeartrate() < 120)) {
                    hrValues3.add(todaysMeasurement.getHeartrate());
                }

                // One speed-to-heart-rate ratio per day with both values valid.
                if ((validSpeedMps > 0) &&
                        (validHRHistogram > 0)
                        ) {
                    xValues.add(validSpeedMps / validHRHistogram);
                    xValues3.add(validSpeedMps);
                    yValues.add(validHRHistogram);
                }

                // One power-to-heart-rate ratio per day with valid watts (30 to 900) and bike
                // heart rate.
                if ((validPower > 0) &&
                        (validHRDuring > 0)
                        ) {
                    powerHrRatios.add(validPower / validHRDuring);
                    powerValues.add(validPower);
                    yValues3.add(validHRDuring);
                }

                if (todaysMeasurement.getVo2max() > 10) {
                    todaysMeasurement.getVo2max();
                }
            }


            double vo2max;

            // Running is preferred whenever more than five days qualify; cycling is used only
            // otherwise, and with neither the estimate is 0 and nothing is stored.
            if (xValues.size() > 5) {
                // Example: mean ratio 3 / 150 = 0.02, gender term 1, BMI 22, age 30 gives 29.51 +
                // 59.78 + 7.20 - 36.29 - 5.30 ≈ 54.9.
                vo2max = 1475.3175 * mean(xValues) + (59.7831 + 7.2047 * gender - 1.6494 * BMI - 0.1766 * age);
            } else if (powerHrRatios.size() > 5) {
                double meanPowerHrRatio = mean(powerHrRatios);
                // The cycling formula adds a resting-heart-rate term, so it also depends on
                // hrValues3 having entries.
                vo2max = 105.3262
                        + 8.5153 * gender
                        - 2.206 * BMI
                        - 0.2111 * age
                        - 0.1634 * mean(hrValues3)
                        + 6.3909 * meanPowerHrRatio;
            } else {
                vo2max = 0;
            }


            // Below 5 nothing is written; above 90 the method returns without writing.
            if (!(vo2max < 5)) {
                if (vo2max > 90) {
                    return;
                }

                if (TrainingFormatter.debugLogging) {Log.i(TAG, "VO2MAX " + vo2max);}

                // The estimate is stored on the latest summary, not on the days it was computed
                // from.
                DailySummary measurementToday = BackendlessSync.getLatestSummary(appContext);
                if (measurementToday != null)
                {

                    measurementToday.setVo2max(vo2max);
                    measurementToday.setEdited(1);

                    DailySummaryDao actualizacion = new DailySummaryDao(appContext);
                    actualizacion.open();
                    actualizacion.update(measurementToday.getId(), measurementToday);
                    actualizacion.close();
                    return;
                }

                if (TrainingFormatter.debugLogging) {Log.i(TAG, "VO2MAX - weird, today == null");}
            }

        }

    }




    //Lactate threshold
    public static void updateLactateThreshold(Context appContext, UserProfile perfil) {

        // 86400 minutes is 60 days of summaries; all selection and estimation below uses this set.
        List<DailySummary> measureSet = BackendlessSync.getSummariesBetween(
                DateUtils.addMinutes(DateUtils.now(), -86400), DateUtils.now(), appContext);


        int counterHRSport = 0;

        if ((measureSet != null) && (measureSet.size() > 0)) {
            for (int pp = 0; pp < measureSet.size(); pp++) {
                DailySummary measurement = measureSet.get(pp);
                if ((measurement.getTrainingAvgHeartrateRun() > 0) &&
                        (measurement.getTrainingSpeedRun() > 0)

                ) {
                    counterHRSport++;
                }
            }

        }

        if (TrainingFormatter.debugLogging) {Log.i("LT", "heart rate trainings " + counterHRSport);}

        // The number of running days needed is the difference of two configured counts.
        if (counterHRSport >= TrainingFormatter.defaultRest - TrainingFormatter.smallCountB
                ) {


            // Gender and age are derived exactly as in updateVo2Max.
            int gender = 1 - perfil.getGender();


            long difference = Math.abs(perfil.getBirthdate().getTime() - DateUtils.now().getTime());
            long timeDifferenceMilliseconds = difference / 60 / 60 / 24 / 365 / 1000;
            float age = (float)timeDifferenceMilliseconds;

            double BMI = perfil.getBmi();


            if (TrainingFormatter.debugLogging) {Log.i(TAG, "ANTHROPOMETRICS gender " + gender + " age " + age + " bmi "
                    + BMI
            );}


            ArrayList<Double> xValues3 = new ArrayList<>();


            for (int counter = 0; counter < measureSet.size(); counter++) {

                final DailySummary curMeasure = measureSet.get(counter);


                // Summaries flagged with getToDelete() equal to 1 are skipped here and in the main
                // loop below.
                if (curMeasure.getToDelete() == 1) {
                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "FLAGGED");}
                } else {


                    double validSpeedMps = -1;
                    double validHRHistogram = -1;

                    if ((curMeasure.getTrainingSpeedRun() > 0.5) &&
                            (curMeasure.getTrainingSpeedRun() < 7)) {
                        validSpeedMps = curMeasure.getTrainingSpeedRun();

                    }

                    if ((curMeasure.getTrainingAvgHeartrateRun() > 90) &&
                            (curMeasure.getTrainingAvgHeartrateRun() < 220)) {
                        validHRHistogram = curMeasure.getTrainingAvgHeartrateRun();

                    }


                    if ((validSpeedMps > 0) &&
                            (validHRHistogram > 0)
                            ) {

                        // Heart rate per unit speed, the inverse of the VO2max ratio, so faster
                        // running at the same heart rate gives a smaller value.
                        xValues3.add(validHRHistogram / validSpeedMps);

                    }

                }
            }


            // Lower cutoff for parsed activities; e.g. mean 50 and deviation 5 give 50 - 13.5 =
            // 36.5, and activities at or below it are not selected.
            double minLimitOutliers = mean(xValues3) - 2.7 * stdDev(
                    xValues3);
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "minLimitOutliers " + minLimitOutliers);}


            ArrayList<Double> trainingHrValues = new ArrayList<>();
            ArrayList<Double> maxHrValues = new ArrayList<>();
            ArrayList<Double> speedValues = new ArrayList<>();
            ArrayList<Double> hrValues3 = new ArrayList<>();
            ArrayList<Double> validSpeeds = new ArrayList<>();
            ArrayList<Double> speedBin2 = new ArrayList<>();
            ArrayList<Double> speedBin3 = new ArrayList<>();
            ArrayList<Double> speedBin4 = new ArrayList<>();
            ArrayList<Double> speedBin5 = new ArrayList<>();
            ArrayList<Double> hrSpeedRatios = new ArrayList<>();
            ArrayList<Double> distances = new ArrayList<>();

            // Counts days with running distance above 6000; when there is none, the shorter-run
            // branch further down becomes eligible.
            int longRunCount = 0;
            for (int i = 0; i < measureSet.size(); i++) {
                if (measureSet.get(i).getTrainingDistanceKmRun() > 6000.0) {
                    longRunCount++;
                }
            }

            // sigma is never reset in this method, so each selected run above 25000 halves it
            // again for later selections.
            double sigma = 3.0;
            // The fastest qualifying run found so far sets maxRunSpeed, bestRunHr and tenKmHours;
            // a faster later run replaces all three.
            double bestRunHr = 0.0;
            double tenKmHours = 0.0;
            double maxRunSpeed = 0.0;

            for (int i = 0; i < measureSet.size(); i++) {
                DailySummary todaysMeasurement = measureSet.get(i);

                if (todaysMeasurement.getToDelete() == 1) {
                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "FLAGGED");}
                } else {

                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "CURR DAY " + todaysMeasurement.getTimestamp() + " speed " +
                            todaysMeasurement.getTrainingSpeedRun());}


                        // Runs strictly between 6000 and 50000 take this branch; shorter days go
                        // to the else branch.
                        if (
                                (todaysMeasurement.getTrainingDistanceKmRun() > 6000) && todaysMeasurement.getTrainingDistanceKmRun() < 50000)
                        {
                            // Distance over time must lie within 0.5 of the stored speed; e.g.
                            // 10000 over 2860 is 3.50 and fits a stored speed of 3.4.
                            if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) &&
                                    (todaysMeasurement.getTrainingSpeedRun() < 7)
                                    &&
                                    (todaysMeasurement.getTrainingDistanceKmRun() / todaysMeasurement.getTrainingTimeRun() > todaysMeasurement.getTrainingSpeedRun() - 0.5) &&
                                    (todaysMeasurement.getTrainingDistanceKmRun() / todaysMeasurement.getTrainingTimeRun() < todaysMeasurement.getTrainingSpeedRun() + 0.5)

                                    ) {

                                // A non-empty tag string is read as a list of activities instead
                                // of using the day totals.
                                if ((todaysMeasurement.getCustomTagName5() != null) && (todaysMeasurement.getCustomTagName5().length() > 0)) {
                                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "Parse multiple activities");}
                                    //activities are separated by ? and their fields by |

                                    StringTokenizer workoutActivities = new StringTokenizer(todaysMeasurement.getCustomTagName5(), "?");
                                    while (workoutActivities.hasMoreTokens()) {
                                        String individualWorkout = workoutActivities.nextToken();

                                        // Fields are trimmed and read by position; a field of 2
                                        // characters or fewer is ignored and its variable keeps
                                        // its previous value.
                                        StringTokenizer datosBateriasBluetooth = new StringTokenizer(individualWorkout, "|");


                                        String curSportType = "";
                                        double mediahrs = 0;
                                        double curTime = 0;
                                        int count = 0;
                                        double km = 0;
                                        double km_speed = 0;

                                        while (datosBateriasBluetooth.hasMoreTokens()) {
                                            String dato = datosBateriasBluetooth.nextToken().trim();
                                            try {
                                                // Field 0 names the sport; only Run or Running
                                                // activities have their later fields read.
                                                if (count == 0) {
                                                    if (dato.length() > 2) {
                                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "sport " + dato);}
                                                        curSportType = dato;
                                                    }
                                                }

                                                if (curSportType.equalsIgnoreCase("Run")
                                                        ||
                                                        (curSportType.equalsIgnoreCase("Running")

                                                        )) {

                                                    // Positions read: 1 the distance, 2 the time
                                                    // (divided by 3600), 4 the heart rate, 7 the speed.
                                                    if (count == 1) {
                                                        if (dato.length() > 2) {
                                                            km = Double.parseDouble(dato);

                                                        }
                                                    }

                                                    if (count == 7) {
                                                        if (dato.length() > 2) {
                                                            km_speed = Double.parseDouble(dato);

                                                        }
                                                    }


                                                    if (count == 4) {
                                                        if (dato.length() > 2) {
                                                            mediahrs = Double.parseDouble(dato);

                                                        }
                                                    }


                                                    if (count == 2) {
                                                        if (dato.length() > 2) {
                                                            curTime = Double.parseDouble(dato) / 60.0 / 60.0;

                                                        }
                                                    }


                                                }

                                            } catch (Exception e) {
                                                // A field that fails to parse is printed and
                                                // skipped; the field counter still advances.
                                                e.printStackTrace();
                                            }
                                            count++;

                                        }

                                        // Heart rate per speed for this activity, compared with
                                        // the cutoff built from the same kind of ratio.
                                        double holder_max_speed = mediahrs / km_speed;
                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "date" + todaysMeasurement.getTimestamp() + " Read km " + km + " hr " + mediahrs +
                                                " " + "RATIO " + holder_max_speed);}

                                        if (TrainingFormatter.debugLogging && holder_max_speed <= minLimitOutliers)
                                        {
                                            Log.i(TAG, "REMOVED");
                                        }


                                        // Only an activity faster than the current best, with a
                                        // distance strictly between 6000 and 50000 and a ratio
                                        // above the cutoff, is selected.
                                        if (
                                                (maxRunSpeed < km_speed) && (km > 6000) && (km < 50000)
                                                        &&
                                                        (holder_max_speed > minLimitOutliers)

                                                        ) {

                                            if (TrainingFormatter.debugLogging) {
                                                Log.i(TAG, "MAX SPEED " + km_speed);
                                            }
                                            // Time scaled to a distance of 10000 at the same pace;
                                            // e.g. 8000 in 0.5 hours gives 0.625.
                                            double tfMin10 = 10000.0 / km * curTime;

                                            if (TrainingFormatter.debugLogging) {Log.i(TAG, "Multiple " + tfMin10 + curTime);}
                                            if (km > 25000.0) {
                                                sigma = sigma / 2.0;
                                            }
                                            // Adjusts the scaled time by (T - t10) / t10 * sigma /
                                            // 60 and divides by T / t10; with T 0.5, t10 0.625 and
                                            // sigma 3 this gives (0.5 + 0.01) / 0.8 = 0.6375
                                            // hours.
                                            tenKmHours = (curTime - (curTime - tfMin10) /
                                                    tfMin10 * (sigma / 60.0)) / (curTime / tfMin10);
                                            if (TrainingFormatter.debugLogging) {Log.i(TAG, "Multiple2 " + tenKmHours + curTime);}

                                            maxRunSpeed = km_speed;
                                            bestRunHr = mediahrs;
                                        }

                                    }



                                } else {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(TAG, "Parse single activitie");
                                    }


                                    // The day totals are used when no tag string exists; only a
                                    // faster run than the current best replaces it, and no outlier
                                    // cutoff applies here.
                                    if (maxRunSpeed < todaysMeasurement.getTrainingSpeedRun()) {


                                        maxRunSpeed = todaysMeasurement.getTrainingSpeedRun();

                                        double km_from_speed = todaysMeasurement.getTrainingDistanceKmRun();


                                        bestRunHr = todaysMeasurement.getTrainingAvgHeartrateRun();

                                        double hrs = todaysMeasurement.getTrainingTimeRun() / 60.0 / 60.0;

                                        // Same scaling to 10000 as for parsed activities, using
                                        // the day's run distance and time.
                                        double tfMin10 = hrs * (10000.0 / km_from_speed);
                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "Single " + tfMin10 + hrs);}

                                        if (km_from_speed > 25000.0) {
                                            sigma = sigma / 2.0;
                                        }
                                        // Same adjustment as above, e.g. 0.5 hours over 8000 with
                                        // sigma 3 gives 0.6375.
                                        tenKmHours = (hrs - (hrs - tfMin10) / tfMin10 * (sigma / 60.0)) / (hrs / tfMin10);

                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "Single2 " + tenKmHours + hrs);}

                                    }


                                }
                            }
                        } else {
                            // This branch runs only when no day in the set exceeded 6000, and its
                            // estimates are scaled by 1.05 below.
                            if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) &&
                                    (todaysMeasurement.getTrainingSpeedRun() < 7)
                                    &&
                                    longRunCount == 0
                                    &&
                                    (todaysMeasurement.getTrainingDistanceKmRun() / todaysMeasurement.getTrainingTimeRun() > todaysMeasurement.getTrainingSpeedRun() - 0.5) &&
                                    (todaysMeasurement.getTrainingDistanceKmRun() / todaysMeasurement.getTrainingTimeRun() < todaysMeasurement.getTrainingSpeedRun() + 0.5)


                                    ) {

                                if ((todaysMeasurement.getCustomTagName5() != null) && (todaysMeasurement.getCustomTagName5().length() > 0)) {
                                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "Parse multiple activities");}

                                    StringTokenizer workoutActivities = new StringTokenizer(todaysMeasurement.getCustomTagName5(), "?");
                                    while (workoutActivities.hasMoreTokens()) {
                                        String individualWorkout = workoutActivities.nextToken();

                                        StringTokenizer datosBateriasBluetooth = new StringTokenizer(individualWorkout, "|");


                                        String curSportType = "";
                                        int count = 0;
                                        double mediahrs = 0;
                                        double km_speed = 0;
                                        double km = 0;
                                        double curTime = 0;

                                        while (datosBateriasBluetooth.hasMoreTokens()) {
                                            String dato = datosBateriasBluetooth.nextToken().trim();
                                            try {
                                                if (count == 0) {
                                                    if (dato.length() > 2) {
                                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "sport " + dato);}
                                                        curSportType = dato;
                                                    }
                                                }

                                                if (curSportType.equalsIgnoreCase("Run")
                                                        ||
                                                        (curSportType.equalsIgnoreCase("Running")

                                                        )) {

                                                    if (count == 1) {
                                                        if (dato.length() > 2) {
                                                            km = Double.parseDouble(dato);

                                                        }
                                                    }

                                                    if (count == 7) {
                                                        if (dato.length() > 2) {
                                                            km_speed = Double.parseDouble(dato);

                                                        }
                                                    }

                                                    if (count == 4) {
                                                        if (dato.length() > 2) {
                                                            mediahrs = Double.parseDouble(dato);

                                                        }
                                                    }


                                                    if (count == 2) {
                                                        if (dato.length() > 2) {
                                                            curTime = Double.parseDouble(dato) / 60.0 / 60.0;

                                                        }
                                                    }


                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            count++;

                                        }

                                        double holder_max_speed = mediahrs / km_speed;
                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "date" + todaysMeasurement.getTimestamp() + " Read km " + km + " hr " + mediahrs +
                                                " " + "RATIO " + holder_max_speed);}

                                        if (TrainingFormatter.debugLogging && holder_max_speed <= minLimitOutliers)
                                        {
                                            Log.i(TAG, "REMOVED");
                                        }


                                        if (
                                                (maxRunSpeed < km_speed) && (km > 6000) && (km < 50000)
                                                        &&
                                                        (holder_max_speed > minLimitOutliers)

                                                        ) {

                                            if (TrainingFormatter.debugLogging) {
                                                Log.i(TAG, "MAX SPEED " + km_speed);
                                            }
                                            double tfMin10 = 10000.0 / km * curTime;

                                            if (TrainingFormatter.debugLogging) {Log.i(TAG, "Multiple " + tfMin10 + curTime);}
                                            if (km > 25000.0) {
                                                sigma = sigma / 2.0;
                                            }
                                            // Same formula as the long-run case; the scaling
                                            // follows on the next lines.
                                            double estimate = (curTime - (curTime - tfMin10) /
                                                    tfMin10 * (sigma / 60.0)) / (curTime / tfMin10);
                                            if (TrainingFormatter.debugLogging) {Log.i(TAG, "Multiple2 " + estimate + curTime);}

                                            // shorter runs are scaled up by 5%
                                            tenKmHours = estimate * 1.05;

                                            maxRunSpeed = km_speed;
                                            bestRunHr = mediahrs;
                                        }


                                    }



                                } else {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(TAG, "Parse single activitie");
                                    }


                                    if (maxRunSpeed < todaysMeasurement.getTrainingSpeedRun()) {


                                        maxRunSpeed = todaysMeasurement.getTrainingSpeedRun();

                                        double km_from_speed = todaysMeasurement.getTrainingDistanceKmRun();


                                        bestRunHr = todaysMeasurement.getTrainingAvgHeartrateRun();

                                        double hrs = todaysMeasurement.getTrainingTimeRun() / 60.0 / 60.0;

                                        double tfMin10 = hrs * (10000.0 / km_from_speed);
                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "Single " + tfMin10 + hrs);}

                                        if (km_from_speed > 25000.0) {
                                            sigma = sigma / 2.0;
                                        }
                                        double estimate = (hrs - (hrs - tfMin10) / tfMin10 * (sigma / 60.0)) / (hrs / tfMin10);

                                        if (TrainingFormatter.debugLogging) {Log.i(TAG, "Single2 " + estimate + hrs);}

                                        // e.g. an estimate of 0.6375 hours becomes about 0.669
                                        // after the 5% increase.
                                        tenKmHours = estimate * 1.05;


                                    }


                                }
                            }

                        }


                    // These per-day collections run for every unflagged day, whether or not it was
                    // chosen as the best run.
                    double validSpeedMps = -1;
                    if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) &&
                            (todaysMeasurement.getTrainingSpeedRun() < 7)) {
                        validSpeedMps = todaysMeasurement.getTrainingSpeedRun();
                    }

                    double validHRHistogram = -1;
                    if ((todaysMeasurement.getTrainingAvgHeartrateRun() > 90) &&
                            (todaysMeasurement.getTrainingAvgHeartrateRun() < 220)) {
                        validHRHistogram = todaysMeasurement.getTrainingAvgHeartrateRun();
                    }

                    if ((todaysMeasurement.getHeartrate() > 10) && (todaysMeasurement.getHeartrate() < 120)) {
                        hrValues3.add(todaysMeasurement.getHeartrate());
                    }
                    if ((validSpeedMps > 0) && (validHRHistogram > 0)) {
                        hrSpeedRatios.add(validHRHistogram / validSpeedMps);
                    }
                    if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) && (todaysMeasurement.getTrainingSpeedRun() < 7)) {
                        validSpeeds.add(todaysMeasurement.getTrainingSpeedRun());
                    }
                    // Four speed bins: 2 to 2.5, 2.5 to 3, 3 to 3.5, and 3.5 up to the general
                    // limit of 7; speeds below 2 fall in no bin.
                    if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) && (todaysMeasurement.getTrainingSpeedRun() < 7)
                            && (todaysMeasurement.getTrainingSpeedRun() >= 2.0) && (todaysMeasurement.getTrainingSpeedRun() < 2.5)) {
                        speedBin2.add(todaysMeasurement.getTrainingSpeedRun());
                    }
                    if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) && (todaysMeasurement.getTrainingSpeedRun() < 7)
                            && (todaysMeasurement.getTrainingSpeedRun() >= 2.5) && (todaysMeasurement.getTrainingSpeedRun() < 3.0)) {
                        speedBin3.add(todaysMeasurement.getTrainingSpeedRun());
                    }
                    if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) && (todaysMeasurement.getTrainingSpeedRun() < 7)
                            && (todaysMeasurement.getTrainingSpeedRun() >= 3.0) && (todaysMeasurement.getTrainingSpeedRun() < 3.5)) {
                        speedBin4.add(todaysMeasurement.getTrainingSpeedRun());
                    }
                    if ((todaysMeasurement.getTrainingSpeedRun() > 0.5) && (todaysMeasurement.getTrainingSpeedRun() < 7)
                            && (todaysMeasurement.getTrainingSpeedRun() >= 3.5)) {
                        speedBin5.add(todaysMeasurement.getTrainingSpeedRun());
                    }
                    // Training heart rates strictly between 80 and 220, a wider lower bound than
                    // the 90 used for ratios.
                    if ((todaysMeasurement.getTrainingAvgHeartrateRun() > 80) && (todaysMeasurement.getTrainingAvgHeartrateRun() < 220)) {
                        trainingHrValues.add(todaysMeasurement.getTrainingAvgHeartrateRun());
                    }
                    if ((todaysMeasurement.getTrainingSpeedRun() > 1) && (todaysMeasurement.getTrainingSpeedRun() < 7)) {
                        speedValues.add(todaysMeasurement.getTrainingSpeedRun());
                    }
                    // Any running distance above 1 is collected.
                    if (todaysMeasurement.getTrainingDistanceKmRun() > 1) {
                        distances.add(todaysMeasurement.getTrainingDistanceKmRun());
                    }
                }
            }


            // 216000 minutes is 150 days, a longer window than the rest of the estimate, used only
            // for maximum heart rate.
            List<DailySummary> maxHrSet = BackendlessSync.getSummariesBetween(
                    DateUtils.addMinutes(DateUtils.now(), -216000), DateUtils.now(), appContext);
            if ((maxHrSet != null) && (maxHrSet.size() > 0)) {
                for (int i = 0; i < maxHrSet.size(); i++) {
                    DailySummary todaysMeasurement = maxHrSet.get(i);
                    // Maximum heart rates strictly between 0 and 250 are kept.
                    if (todaysMeasurement.getTrainingMaxHeartrate() > 0 &&
                            todaysMeasurement.getTrainingMaxHeartrate() < 250.0) {
                        maxHrValues.add(todaysMeasurement.getTrainingMaxHeartrate());
                    }
                }
            }

            double highSpeedCount = 0.0;

            //median of the highest maximum heart rates, leaving out the very highest
            Collections.sort(maxHrValues);
            ArrayList<Double> topMaxHr = new ArrayList<>();
            // Takes the second to sixth highest values, skipping the single highest; e.g. a sorted
            // tail 182, 185, 186, 188, 190, 199 gives 190, 188, 186, 185, 182. At least two values
            // are needed, or median receives an empty list and throws.
            for (int i = 1; i < 6; i++) {
                if (maxHrValues.size() > i) {
                    topMaxHr.add(maxHrValues.get(maxHrValues.size() - 1 - i));
                }
            }

            // Median of those five, 186 in the example above.
            double trainingMaxHRRun_var = median(topMaxHr);
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "trainingMaxHRRun_var " + trainingMaxHRRun_var);}

            // Share of maximum heart rate during the best run, e.g. 160 / 186 ≈ 0.86.
            double perc_effort = bestRunHr / trainingMaxHRRun_var;
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "perc_effort " + perc_effort);}

            mean(hrSpeedRatios);
            mean(hrValues3);
            mean(distances);

            double trainingSpeedRun_var = mean(speedValues);
            // Each bin is a share of speedValues, whose lower limit is 1 rather than 0.5; e.g. 3
            // of 10 speeds in a bin gives 0.3. No speeds give 0 / 0, NaN.
            double training_speed_2_var = (double) speedBin2.size() / speedValues.size();
            double training_speed_3_var = (double) speedBin3.size() / speedValues.size();
            double training_speed_4_var = (double) speedBin4.size() / speedValues.size();
            double training_speed_5_var = (double) speedBin5.size() / speedValues.size();

            double meanTrainingHr = mean(trainingHrValues);
            // Share of training heart rates within 98% to 105% of their mean, bounds included.
            double lowHrThreshold = 0.98 * meanTrainingHr;
            double highHrThreshold = meanTrainingHr * 1.05;
            double betweenThresholdsCount = 0.0;
            for (int i = 0; i < trainingHrValues.size(); i++) {
                if (trainingHrValues.get(i) >= lowHrThreshold && trainingHrValues.get(i) <= highHrThreshold) {
                    betweenThresholdsCount += 1.0;
                }
            }
            double training_8020_between_thresholds = betweenThresholdsCount / trainingHrValues.size();

            // Speeds at or below 98% of the mean count as low and at or above 105% as high; values
            // in between count as neither.
            double lowSpeedThreshold = 0.98 * trainingSpeedRun_var;
            double highSpeedThreshold = 1.05 * trainingSpeedRun_var;
            double lowSpeedCount = 0.0;
            for (int i = 0; i < speedValues.size(); i++) {
                if (speedValues.get(i) <= lowSpeedThreshold) {
                    lowSpeedCount += 1.0;
                }
                if (speedValues.get(i) >= highSpeedThreshold) {
                    highSpeedCount += 1.0;
                }
            }
            double training_8020_high_perc = highSpeedCount / speedValues.size();
            double training_8020_low_perc = lowSpeedCount / speedValues.size();

            // Linear model in hours combining the selected run's estimate, gender, BMI, mean
            // speed, the four bin shares and the three distribution shares.
            double estimated_10km = 0.744886 * tenKmHours + (0.2304707 + 0.0102025 * gender + 0.0033538 * BMI
                    - 0.0178363 * trainingSpeedRun_var + -0.0181181 * training_speed_2_var
                    - 0.0543645 * training_speed_3_var - 0.0754872 * training_speed_4_var
                    - 0.0818732 * training_speed_5_var + 0.0328858 * training_8020_between_thresholds
                    - 0.0422108 * training_8020_low_perc - 0.0447258 * training_8020_high_perc);

            if (TrainingFormatter.debugLogging) {Log.i(TAG, "trainingSpeedRun_var " + trainingSpeedRun_var);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "training_speed_2_var " + training_speed_2_var);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "training_speed_3_var " + training_speed_3_var);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "training_speed_4_var " + training_speed_4_var);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "training_speed_5_var " + training_speed_5_var);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "training_8020_between_thresholds_hr_avg_var " + training_8020_between_thresholds);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "training_8020_low_perc_speed_avg " + training_8020_low_perc);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "training_8020_high_perc_speed_avg " + training_8020_high_perc);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "trainingMovingTime_10km_2nd_norm " + tenKmHours);}
            if (TrainingFormatter.debugLogging) {Log.i(TAG, "estimated_10km " + estimated_10km);}

            // When the best run reached between 65% and 85% of maximum heart rate and was not
            // below the mean training heart rate, the estimate is shortened; e.g. 0.75 multiplies
            // by 1 - 0.10 / 3 ≈ 0.967.
            if (perc_effort > 0.65 && perc_effort < 0.85) {
                if (bestRunHr < meanTrainingHr) {
                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "estimated_10km HR error ");}
                } else {
                    estimated_10km *= 1.0 - (0.85 - perc_effort) / 3.0;
                    if (TrainingFormatter.debugLogging) {Log.i(TAG, "estimated_10km perc " + estimated_10km);}
                }
            }

            if (TrainingFormatter.debugLogging) {Log.i(TAG, "PACE " + TrainingFormatter.formatPace(estimated_10km * 60.0, perfil.getMetric() == 1));}

            // Estimates below 0.45 hours are not stored, and above 1.5 the method returns without
            // writing.
            if (!(estimated_10km < 0.45)) {
                if (estimated_10km > 1.5) {
                    return;
                }

                DailySummary measurementToday = BackendlessSync.getLatestSummary(appContext);
                if (measurementToday != null) {
                    // Stored as whole seconds, e.g. 0.75 hours becomes 2700; computeBaselineSeries
                    // divides by 3600 to recover hours.
                    measurementToday.setLactateThreshold((int) (estimated_10km * 60.0 * 60.0));
                    measurementToday.setEdited(1);

                    DailySummaryDao actualizacion = new DailySummaryDao(appContext);
                    actualizacion.open();
                    actualizacion.update(measurementToday.getId(), measurementToday);
                    actualizacion.close();
                    return;
                }

                if (TrainingFormatter.debugLogging) {Log.i(TAG, "LT - weird, today == null");}
            }

        }
    }
}
