/*
 * Measures heart rate and heart rate variability from the phone camera with the torch on. Each
 * NV21 preview frame is reduced to one mean red reading, corrected for sudden brightness jumps,
 * filtered and smoothed. From frame 150 on, smoothed samples fill alternating 300-sample windows;
 * each full window is spline-interpolated, peak-detected, turned into beat-to-beat intervals in
 * milliseconds, range- and outlier-filtered and added to the session list, while a rolling buffer
 * feeds the live chart and heart rate label. A one-second timer counts down the chosen duration,
 * then releases the camera, grades frame timing and beat rejection, and offers to store the
 * statistics. Most state is static and shared by the camera thread, timer threads and UI thread,
 * so resetMeasurement must create the filters and detectors before the camera starts delivering
 * frames.
 */
package com.telmetra.hrv4training.acq.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.BiquadFilter;
import com.telmetra.hrv4training.analysis.MovingAverage;
import com.telmetra.hrv4training.analysis.PeakDetector;
import com.telmetra.hrv4training.analysis.SplineInterpolator;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TimerView;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraHrvActivity extends Activity {

    /**
     * Used here to size frameBuffer: 320 times 480 gives 153,600 bytes, which exceeds the 115,200
     * bytes (width times height times 1.5) that an NV21 frame of the 320 by 240 preview requested
     * in openCamera needs.
     */
    static int previewWidth = 320;
    static int previewHeight = 480;
    /**
     * Bound to the layout in resetMeasurement and rebuilt on the UI thread by updateChart.
     */
    static CombinedChart ppgChart;
    /**
     * When true, the result dialog grades the phone's suitability and writes PRACTICE_MODE_DONE
     * instead of offering to store the measurement.
     */
    public static boolean practiceMode;
    /**
     * Snapshot of currentInterval taken at reset; the heart rate label is not updated while
     * currentInterval still equals it, so the seeded value is never shown as a live reading.
     */
    static double initialInterval;
    private static boolean nightMode;
    private static int dialogTheme, progressTheme;
    /**
     * filteredIntervals holds every accepted interval in milliseconds and filteredCumulative its
     * running sum, both passed to the spectral analysis at the end; the raw pair is filled only
     * when debug logging is on.
     */
    private static ArrayList<Double> filteredIntervals, rawIntervals, filteredCumulative, rawCumulative;
    /**
     * Static so that the first measureTimer tick, which runs on a timer thread, and onDestroy can
     * dismiss it; it is set back to null after dismissal.
     */
    private static ProgressDialog preparingDialog;
    private static TextView heartRateLabel;
    private static boolean showHeartRate;
    private static SurfaceView previewSurface;
    private static SurfaceHolder previewHolder;
    private static Camera camera;
    /**
     * Both average the last 3 filtered readings; the primary output fills the analysis windows and
     * the secondary output fills recentSecondary for the chart and live heart rate.
     */
    private static MovingAverage primarySmoother, secondarySmoother;
    /**
     * Wall-clock milliseconds of the previous processed frame; zero means no frame yet, so the
     * first frame adds no interval.
     */
    private static double lastFrameTime;
    /**
     * Windows with an index below this are analysed but not counted; with the value 1 the first
     * window (windowCount 0) contributes no beats and does not change targetInterval.
     */
    private static int minWindowCount = 1;
    static int windowCount;
    static boolean useBufferA = true;
    /**
     * totalBeats and rejectedBeats accumulate across counted windows and give the final
     * confidence; targetInterval is the expected beat spacing for window detection and
     * currentInterval the live estimate for the label, both in milliseconds.
     */
    static double totalBeats, rejectedBeats, targetInterval, currentInterval;
    /**
     * detectionRatio is passed to the peak detectors, outlierRatio is the largest relative change
     * allowed between neighbouring intervals, and filterRatio is the trim proportion for the final
     * deviation; resetMeasurement sets outlierRatio to 0.2 for every session.
     */
    static double detectionRatio = 0.65, outlierRatio = 0.4, filterRatio = 0.2;
    /**
     * frameCount counts every callback, including frames dropped by the busy guard; sampleCount
     * counts samples appended to the windows and stays zero until frame 150.
     */
    static int frameCount, sampleCount;
    /**
     * State for the brightness-jump correction: previousMean is the last uncorrected mean,
     * driftOffset the total correction applied so far, and pendingCorrection the negated size of a
     * jump still in progress.
     */
    static double previousMean, driftOffset, pendingCorrection;
    static boolean correctionActive;
    /**
     * Passed unchanged to both PeakDetector instances in resetMeasurement.
     */
    static double detectorWindow = 180.0;
    static int detectorStep = 10;
    static PeakDetector chartDetector, peakDetector;
    static BiquadFilter signalFilter;
    static SplineInterpolator signalSegmenter;
    static Context appContext;
    static int correctionCount;
    /**
     * Set while a frame is being processed so that an overlapping callback is dropped instead of
     * touching the shared lists concurrently.
     */
    private static final AtomicBoolean frameBusy = new AtomicBoolean(false);
    private static ArrayList<Double> debugPrimary = new ArrayList<>();
    /**
     * Rolling buffer capped in onPreviewFrame: the oldest entry is removed when the size exceeds
     * 105 before adding, so it holds at most 106 samples.
     */
    private static ArrayList<Double> recentSecondary = new ArrayList<>();
    /**
     * Double buffer of analysis samples; useBufferA selects which one receives new samples, and
     * the full one is cleared after each 300-sample window.
     */
    private static ArrayList<Double> bufferA = new ArrayList<>();
    private static ArrayList<Double> bufferB = new ArrayList<>();
    /**
     * frameIntervals holds the milliseconds between processed frames for the current window; at
     * each window end its mean and standard deviation are appended to windowMeans and
     * windowDeviations, which grade frame timing at the finish.
     */
    static ArrayList<Double> frameIntervals = new ArrayList<>();
    static ArrayList<Double> windowMeans = new ArrayList<>();
    static ArrayList<Double> windowDeviations = new ArrayList<>();
    static byte[] frameBuffer = new byte[previewWidth * previewHeight];
    /**
     * Runs on the looper thread that opened the camera (CameraHandlerThread), once per preview
     * frame delivered into a queued callback buffer.
     */
    private static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // Counted before the busy guard, so dropped frames still advance toward the 150-frame
            // start of sampling.
            frameCount++;
            if (data == null) throw new NullPointerException();
            Camera.Size size = cam.getParameters().getPreviewSize();
            if (size == null) throw new NullPointerException();

            // If another frame is still being processed, this one is skipped entirely and its
            // buffer is not returned to the camera.
            if (!frameBusy.compareAndSet(false, true)) return;

            int width = size.width;
            int height = size.height;
            if (data == null) return;
            // Number of luma bytes; in NV21 the interleaved V/U plane starts right after them.
            int frameSize = width * height;
            // Sum of the red component over the NV21 frame
            double totalLuminance = 0;
            int yOffset = 0;
            for (int row = 0; row < height; row++) {
                int vValue = 0;
                int yValue = 0;
                int rowStart = yOffset * width;
                // Each chroma row serves two luma rows, hence the halved row index; for a 320 by
                // 240 frame, luma row 5 uses the chroma row starting at 76,800 + 2 × 320 = 77,440.
                int uvStart = frameSize + (yOffset >> 1) * width;
                for (int col = 0; col < width; col++) {
                    // Luma is offset by 16 and clamped at zero so dark pixels add nothing
                    // negative.
                    yValue = (0xff & ((int) data[rowStart])) - 16;
                    if (yValue < 0) yValue = 0;
                    // One V/U pair covers two horizontal pixels, so chroma is read on even columns
                    // and the same V value is reused on the following odd column.
                    if ((col & 1) == 0) {
                        vValue = (0xff & data[uvStart++]) - 128;
                        // The U sample is read but not used
                        byte uSample = data[uvStart++];
                    }
                    // Fixed-point red channel with coefficients scaled by 1024, clamped to the
                    // 18-bit range 0 to 262,143 before being summed.
                    int r = (1192 * yValue) + (1634 * vValue);
                    if (r < 0) r = 0; else if (r > 262143) r = 262143;
                    totalLuminance = totalLuminance + r;
                    rowStart++;
                }
                yOffset++;
            }
            // Taken under the same class lock as releaseCamera, so the buffer is returned only to
            // the camera that delivered it and not to one that has since been released or
            // replaced.
            synchronized (CameraHrvActivity.class) {
                if (camera == cam) cam.addCallbackBuffer(data);
            }

            double pixelMean = totalLuminance / frameSize;
            // Adding driftOffset to both the current and the stored previous mean puts them on the
            // same corrected baseline before they are compared.
            pixelMean += driftOffset;
            previousMean = previousMean + driftOffset;

            // Compensate sudden jumps in brightness
            double adjustedReading;
            // Example with no prior drift: previous mean 1000, frame jumps to 1300; the difference
            // 300 exceeds 200, so pendingCorrection becomes -300 and the reading is 1000. At the
            // next frame of 1305 the difference is 5, so -300 moves into driftOffset and the
            // reading is 1005; later frames keep the -300 offset.
            double difference = pixelMean - previousMean;
            // Jumps during the first ten frames are passed through uncorrected; jumps on
            // consecutive frames accumulate into pendingCorrection.
            if (difference > 200.0 && frameCount > 10) {
                correctionActive = true;
                if (pendingCorrection == 0.0) pendingCorrection = -difference; else pendingCorrection = pendingCorrection - difference;
            } else if (pendingCorrection != 0.0) {
                correctionCount++;
                driftOffset = driftOffset + pendingCorrection;
                pixelMean = pixelMean + pendingCorrection;
                pendingCorrection = 0.0;
                correctionActive = false;
            }
            if (correctionActive) pixelMean = pixelMean + pendingCorrection;
            adjustedReading = pixelMean;
            // Stored uncorrected; the next frame re-applies driftOffset to it before comparing.
            previousMean = totalLuminance / frameSize;
            long now = System.currentTimeMillis();
            // Elapsed milliseconds between processed frames, used to judge whether the camera
            // delivered a steady frame rate.
            if (lastFrameTime != 0.0) frameIntervals.add((double) (now - (long) lastFrameTime));
            lastFrameTime = now;

            // Each corrected reading goes through the filter and then into both smoothers, even
            // before sampling starts, so their state is warmed up by frame 150.
            double filteredReading = signalFilter.filter(adjustedReading);
            primarySmoother.push(filteredReading);
            secondarySmoother.push(filteredReading);
            // Sampling begins at frame 150 (the frameCount < 155 bound limits the trigger to that
            // one multiple of 150); once sampleCount is positive, every later processed frame
            // appends a sample.
            if (frameCount % 150 == 0 && frameCount < 155 || sampleCount > 0) {
                if (TrainingFormatter.debugLogging) debugPrimary.add(primarySmoother.average());
                if (recentSecondary.size() > 105.0) recentSecondary.remove(0);
                recentSecondary.add(secondarySmoother.average());
                sampleCount++;
                ArrayList<Double> signal = useBufferA ? bufferA : bufferB;
                signal.add(primarySmoother.average());
                // Every 300 samples one window is analysed; at the 30 fps requested in openCamera
                // this is about ten seconds of signal.
                if (sampleCount % 300 == 0) {
                    // Frame timing statistics are closed per window and the interval list is
                    // replaced, not cleared, for the next window.
                    windowMeans.add(TrainingStatistics.mean(frameIntervals));
                    windowDeviations.add(TrainingStatistics.stdDev(frameIntervals));
                    frameIntervals = new ArrayList<>();
                    ArrayList<ArrayList<Double>> interpolated;
                    ArrayList<Double> source;
                    if (useBufferA) {
                        interpolated = signalSegmenter.interpolate(bufferA);
                        source = bufferA;
                    } else {
                        interpolated = signalSegmenter.interpolate(bufferB);
                        source = bufferB;
                    }
                    // The analysed buffer is cleared before switching, so the next window fills
                    // the other, empty buffer and windows do not overlap.
                    source.clear();
                    useBufferA = !useBufferA;
                    // The element at index 1 of the interpolation result is the series searched
                    // for peaks.
                    ArrayList<Double> cubicSpline = interpolated.get(1);
                    // Peak search is guided by targetInterval, the expected beat spacing from the
                    // previous accepted window or the seeded value.
                    ArrayList<Integer> peaks = peakDetector.detectPeaks(cubicSpline, targetInterval, detectionRatio);
                    ArrayList<Double> peakToPeakIntervals = peakDetector.toRrIntervals(peaks);
                    // Intervals outside 400 to 2000 ms are dropped first, so removeOutliers never
                    // divides by a value below 400.
                    ArrayList<Double> filteredPeakToPeakIntervals = removeOutliers(filterPhysiologicalRange(peakToPeakIntervals), outlierRatio);
                    double beatQuality;
                    double rejected = 0.0, total = 0.0;
                    // Beats are counted only from the second window on; for example, 12 intervals
                    // of which 10 survive add 12 to totalBeats and 2 to rejectedBeats.
                    if (peakToPeakIntervals.size() > 0 && windowCount >= minWindowCount) {
                        rejectedBeats = rejectedBeats + (peakToPeakIntervals.size() - filteredPeakToPeakIntervals.size());
                        totalBeats = totalBeats + peakToPeakIntervals.size();
                        rejected = peakToPeakIntervals.size() - filteredPeakToPeakIntervals.size();
                        total = peakToPeakIntervals.size();
                    }
                    if (TrainingFormatter.debugLogging) {
                        for (int i = 0; i < peakToPeakIntervals.size(); i++) {
                            double interval = peakToPeakIntervals.get(i) / 1.0;
                            rawIntervals.add(interval);
                            if (rawCumulative.size() == 0) {
                                rawCumulative.add(interval);
                            } else rawCumulative.add(rawCumulative.get(rawCumulative.size() - 1) + interval);
                        }
                    }
                    // A non-empty filtered list implies a non-empty raw list under the same window
                    // condition, so total is positive here. With 12 raw and 10 kept, quality is 1
                    // − 2/12 ≈ 0.83, above 0.5, so the window is accepted.
                    if (filteredPeakToPeakIntervals.size() > 0 && windowCount >= minWindowCount) {
                        beatQuality = 1.0 - rejected / total;
                        if (beatQuality > 0.5) {
                            // targetInterval becomes the mean of the accepted intervals; a
                            // rejected window leaves it unchanged.
                            targetInterval = 0.0;
                            for (int j = 0; j < filteredPeakToPeakIntervals.size(); j++) {
                                double ppi = filteredPeakToPeakIntervals.get(j) / 1.0;
                                filteredIntervals.add(ppi);
                                if (filteredCumulative.size() == 0) {
                                    filteredCumulative.add(ppi);
                                } else {
                                    filteredCumulative.add(filteredCumulative.get(filteredCumulative.size() - 1) + ppi);
                                }
                                targetInterval = targetInterval + ppi;
                            }
                            targetInterval = targetInterval / filteredPeakToPeakIntervals.size();
                        }
                    }
                    // Incremented for every analysed window, including uncounted and rejected
                    // ones; the measurement timer stops once this reaches its window limit.
                    windowCount++;
                }
            }
            // After more than 60 rolling samples, every third frame schedules a chart redraw.
            if (recentSecondary.size() > 60 && frameCount % 3 == 0) {
                new FrameProcessTask().execute();
            }
            frameBusy.set(false);
        }
    };
    /**
     * Once the surface exists, four callback buffers are queued and the buffered preview callback
     * is attached to the camera opened by openCamera; any failure, including a camera that did not
     * open, is only logged.
     */
    private static SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                for (int i = 0; i < 4; i++) camera.addCallbackBuffer(frameBuffer);
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallbackWithBuffer(previewCallback);
            } catch (Throwable t) {
                Log.i("C", "PreviewDemo-surfaceCallbackException in setPreviewDisplay() " + t);
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }
    };
    private UserProfile userProfile;
    private boolean speechEnabled;
    private boolean vibrateEnabled;
    TextToSpeech speech;
    private TimerView progressTimer;
    private int elapsedSeconds = 0;
    private Timer measureTimer = null;
    private Timer timerViewTimer = null;
    SharedPreferences displayPrefs = null;
    final int startOffset = 0;
    // HandlerThread used to open the camera
    private CameraHandlerThread cameraThread = null;

    public CameraHrvActivity() {
    }

    /**
     * Rebuilds the whole chart from recentSecondary on each call and does nothing below 11
     * samples; every path returns true and exceptions are only printed. It touches views, so it
     * must run on the UI thread.
     */
    private static boolean updateChart() {
        try {
            if (recentSecondary.size() > 10) {
                int dataSetMarker = 0;
                final ArrayList<String> xLabel = new ArrayList<>();
                ArrayList<Entry> entries = new ArrayList<>();
                for (int i = 0; i < recentSecondary.size(); i++) {
                    if (recentSecondary.size() > i) {
                        // Values are negated before plotting, so the trace is drawn upside down
                        // relative to the stored samples.
                        entries.add(new Entry(dataSetMarker, (float) -(double) recentSecondary.get(i)));
                        xLabel.add("");
                        dataSetMarker = dataSetMarker + 1;
                    }
                }
                LineDataSet dataSet = new LineDataSet(entries, "Line DataSet");
                dataSet.setColor(nightMode ? ContextCompat.getColor(appContext, R.color.color_light_gray) : ContextCompat.getColor(appContext, R.color.color_dark_blue));
                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSet.setDrawValues(false);
                dataSet.setLineWidth((float) 2.0);
                dataSet.setDrawCircles(false);
                YAxis rightYAxis = ppgChart.getAxisRight();
                rightYAxis.setDrawGridLines(false);
                rightYAxis.setDrawAxisLine(false);
                rightYAxis.setEnabled(false);
                YAxis leftYAxis = ppgChart.getAxisLeft();
                leftYAxis.setDrawGridLines(false);
                leftYAxis.setDrawAxisLine(false);
                leftYAxis.setEnabled(false);
                XAxis xAxis = ppgChart.getXAxis();
                xAxis.setDrawGridLines(false);
                xAxis.setDrawAxisLine(false);
                xAxis.setEnabled(false);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                // Labels are empty strings and the axis is disabled; the formatter indexes xLabel,
                // which has one entry per plotted point.
                xAxis.setValueFormatter(new IAxisValueFormatter() {

                    @Override
                    public String getFormattedValue(float value, AxisBase axisBase) {
                        return xLabel.get((int) value);
                    }
                });
                LineData dataLine = new LineData();
                dataLine.addDataSet(dataSet);
                CombinedData data = new CombinedData();
                data.setData(dataLine);
                ppgChart.setData(data);
                ppgChart.getLegend().setEnabled(false);
                ppgChart.setDrawGridBackground(false);
                Description chartDescription = new Description();
                chartDescription.setText("");
                ppgChart.setDescription(chartDescription);
                ppgChart.setDragEnabled(true);
                ppgChart.setScaleYEnabled(false);
                ppgChart.setScaleXEnabled(true);
                ppgChart.setPinchZoom(true);
                ppgChart.getData().setHighlightEnabled(false);
                ppgChart.setNoDataText("");
                ppgChart.notifyDataSetChanged();
                ppgChart.invalidate();
                return true;
            } else return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Each call with speech on creates a new TextToSpeech engine and speaks in its init callback;
     * vibration runs immediately and independently of speech.
     */
    private void announce(String text) {
        if (speechEnabled) {
            speech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = speech.setLanguage(Locale.US);
                        // US English is the default; an Italian or Spanish device language
                        // switches to Italian or Spain Spanish, and the result of the last
                        // setLanguage call decides whether anything is spoken.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
                            result = speech.setLanguage(Locale.ITALIAN);
                        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                            Locale spain = new Locale("es", "ES");
                            result = speech.setLanguage(spain);
                        }
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            if (TrainingFormatter.debugLogging) Log.i("error", "This Language is not supported");
                        } else {
                            speech.speak(text, TextToSpeech.QUEUE_ADD, null);
                        }
                    } else if (TrainingFormatter.debugLogging) Log.i("error", "Initilization Failed!");
                }
            });
        }
        if (vibrateEnabled) {
            // Get instance of Vibrator from current Context
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 milliseconds.
            vibrator.vibrate(500);
        }
    }

    /**
     * Keeps intervals from 400 ms up to but excluding 2000 ms, that is heart rates above 30 and up
     * to 150 beats per minute, in their original order.
     */
    private static ArrayList<Double> filterPhysiologicalRange(ArrayList<Double> input) {
        ArrayList<Double> filteredList = new ArrayList<>();
        for (int k = 0; k < input.size(); k++) if (input.get(k) >= 400.0 && input.get(k) < 2000.0) filteredList.add(input.get(k));
        return filteredList;
    }

    /**
     * Keeps each value whose successor differs from it by less than threshold relative to it, and
     * keeps the last value when the final pair passes. With [800, 820, 1300] and 0.2, the pair
     * 800/820 (2.5 %) keeps 800, while 820/1300 (58.5 %) fails, giving [800]. Fewer than two
     * inputs give an empty list.
     */
    private static ArrayList<Double> removeOutliers(ArrayList<Double> input, double threshold) {
        ArrayList<Double> filteredList = new ArrayList<>();
        for (int l = 1; l < input.size(); l++) {
            double currentValue = input.get(l);
            double previousValue = input.get(l - 1);
            double change = Math.abs((currentValue - previousValue) / previousValue);
            if (change < threshold) {
                filteredList.add(previousValue);
                if (l == input.size() - 1) filteredList.add(currentValue);
            }
        }
        return filteredList;
    }

    /**
     * Clears all static measurement state, reconfigures the chart and cancels both timers; it must
     * run before frames arrive, because onPreviewFrame uses the filter, smoothers and detectors
     * created here.
     */
    private void resetMeasurement() {
        try {
            // Set here so that updateChart and the camera error dialog have a context.
            appContext = this;
            ppgChart = (CombinedChart) findViewById(R.id.chartPPG);
            ppgChart.setNoDataText("");
            ppgChart.clear();
            ppgChart.getLegend().setEnabled(false);
            ppgChart.setDrawGridBackground(false);
            Description chartDescription = new Description();
            chartDescription.setText("");
            ppgChart.setDescription(chartDescription);
            ppgChart.setDragEnabled(true);
            ppgChart.setScaleYEnabled(false);
            ppgChart.setScaleXEnabled(true);
            ppgChart.setPinchZoom(true);
            ppgChart.notifyDataSetChanged();
            ppgChart.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        correctionCount = 0;
        if (measureTimer != null) measureTimer.cancel();
        if (timerViewTimer != null) timerViewTimer.cancel();
        elapsedSeconds = 0;
        debugPrimary = new ArrayList<>();
        recentSecondary = new ArrayList<>();
        bufferA = new ArrayList<>();
        bufferB = new ArrayList<>();
        windowCount = 0;
        useBufferA = true;
        totalBeats = 0.0;
        rejectedBeats = 0.0;
        // The expected beat spacing is seeded from a stored heart rate: today's value of 60 bpm
        // gives 60000 / 60 = 1000 ms for both intervals.
        DailySummary todaySummary = BackendlessSync.getLatestSummary(appContext);
        DailySummary yesterdaySummary = BackendlessSync.getYesterdaySummary(appContext);
        if (todaySummary != null && todaySummary.getHeartrate() > 0.0) {
            targetInterval = 60000.0 / todaySummary.getHeartrate();
            currentInterval = 60000.0 / todaySummary.getHeartrate();
        } else {
            // Without today's heart rate, yesterday's sets targetInterval, or 1034 ms (about 58
            // bpm) is used; in both cases currentInterval ends at 1034 ms.
            if (yesterdaySummary != null && yesterdaySummary.getHeartrate() > 0.0) {
                targetInterval = 60000.0 / yesterdaySummary.getHeartrate();
                currentInterval = 60000.0 / yesterdaySummary.getHeartrate();
            } else {
                targetInterval = 1034.0;
            }
            currentInterval = 1034.0;
        }
        initialInterval = currentInterval;
        detectionRatio = 0.65;
        outlierRatio = 0.2;
        filterRatio = 0.2;
        frameCount = 0;
        sampleCount = 0;
        elapsedSeconds = 0;
        filteredIntervals = new ArrayList<>();
        rawIntervals = new ArrayList<>();
        filteredCumulative = new ArrayList<>();
        rawCumulative = new ArrayList<>();
        // Fresh filter and smoother instances discard any history from the previous session.
        primarySmoother = new MovingAverage(3);
        secondarySmoother = new MovingAverage(3);
        signalFilter = new BiquadFilter();
        signalFilter.reset();
        signalSegmenter = new SplineInterpolator();
        peakDetector = new PeakDetector();
        // Separate detector instances serve the per-second live estimate and the window analysis,
        // with the same configuration.
        peakDetector.configure(detectorWindow, detectorStep, 0);
        chartDetector = new PeakDetector();
        chartDetector.configure(detectorWindow, detectorStep, 0);
        frameCount = 0;
        sampleCount = 0;
        previousMean = 0.0;
        driftOffset = 0.0;
        pendingCorrection = 0.0;
        correctionActive = false;
        frameIntervals = new ArrayList<>();
        windowMeans = new ArrayList<>();
        windowDeviations = new ArrayList<>();
        lastFrameTime = 0.0;
        minWindowCount = 1;
    }

    /**
     * Runs on CameraHandlerThread, so the camera's callbacks are delivered on that thread's
     * looper. Any exception shows a dialog whose button releases the camera, resets and finishes
     * the activity.
     */
    private void openCamera() {
        boolean flashFailed = false;
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            if (TrainingFormatter.debugLogging) Log.i("C", "parms " + params);
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            // Becomes true once getParameters has succeeded; a failure before this point shows
            // camera_enable_app, and a later one shows camera_not_supported.
            flashFailed = true;
            params.setPreviewSize(320, 240);
            camera.setParameters(params);
            // The range is in thousandths of a frame per second, so 30000 requests a fixed 30 fps.
            params.setPreviewFpsRange(30000, 30000);
            camera.setParameters(params);
            camera.setParameters(params);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // Rotates the preview by 90 degrees for portrait display.
            camera.setDisplayOrientation(90);
            camera.setParameters(params);
            camera.setParameters(params);
            camera.startPreview();
        } catch (Exception cameraOpenException) {
            // A dialog is shown only when resetMeasurement has already set appContext.
            if (appContext != null) {
                AlertDialog.Builder dialogBuilder;
                if (flashFailed) {
                    dialogBuilder = new AlertDialog.Builder(appContext, dialogTheme);
                    dialogBuilder.setMessage(R.string.camera_not_supported);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (timerViewTimer != null) timerViewTimer.cancel();
                            if (measureTimer != null) measureTimer.cancel();
                            releaseCamera();
                            resetMeasurement();
                            finish();
                        }
                    });
                } else {
                    dialogBuilder = new AlertDialog.Builder(appContext, dialogTheme);
                    dialogBuilder.setMessage(R.string.camera_enable_app);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (timerViewTimer != null) timerViewTimer.cancel();
                            if (measureTimer != null) measureTimer.cancel();
                            releaseCamera();
                            resetMeasurement();
                            finish();
                        }
                    });
                }
                AlertDialog cameraErrorDialog = dialogBuilder.create();
                cameraErrorDialog.show();
            }
        }
    }

    /**
     * Blocks the calling thread until openCamera has run on the handler thread. The lock is held
     * when runAndWait calls wait, which releases it, so the posted task's synchronized signal can
     * only notify after the wait has begun.
     */
    private void startCameraThread() {
        if (cameraThread == null) cameraThread = new CameraHandlerThread();
        synchronized (cameraThread) {
            cameraThread.runAndWait();
        }
    }

    /**
     * Clears the callback before stopping the preview and nulls the field under the class lock;
     * repeated calls do nothing once the camera is null.
     */
    private static void releaseCamera() {
        try {
            synchronized (CameraHrvActivity.class) {
                if (camera != null) {
                    camera.setPreviewCallbackWithBuffer(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the camera and resets state before leaving the screen.
     */
    @Override
    public void onBackPressed() {
        releaseCamera();
        resetMeasurement();
        super.onBackPressed();
    }

    /**
     * Cancels both timers and releases the camera so no tick or frame runs against a destroyed
     * activity; the static preparing dialog is dismissed and cleared for the next instance.
     */
    @Override
    protected void onDestroy() {
        if (measureTimer != null) measureTimer.cancel();
        if (timerViewTimer != null) timerViewTimer.cancel();
        releaseCamera();
        if (preparingDialog != null) {
            try {
                preparingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            preparingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Order matters: preferences and theme, the first stored user, resetMeasurement to create the
     * pipeline, the blocking camera start, then the surface callback and timers. Requires at least
     * one stored user, since the first element of getAllUsers is read.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure_hrv_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayPrefs = this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        // Display preferences use the value 2 for on; any other value, including the missing
        // default 0, means off.
        nightMode = displayPrefs.getInt("USE_NIGHT_MODE", 0) == 2;
        if (nightMode) {
            progressTheme = R.style.CustomAlertDialogNight;
            dialogTheme = R.style.AlertDialogDark;
            int lightColor = ThemeHelper.getLightColorAlt(this);
            ThemeHelper.getDarkColorAlt(this);
            RelativeLayout screenRoot = (RelativeLayout) findViewById(R.id.activity_measure_hrv_camera);
            screenRoot.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));
            ThemeHelper.setTextColorRecursive(screenRoot, lightColor, ContextCompat.getColor(this, R.color.color_dark_gray));
            LinearLayout topBand1 = (LinearLayout) findViewById(R.id.measure_hrv_block_rect_hor1);
            topBand1.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            LinearLayout topBand2 = (LinearLayout) findViewById(R.id.measure_hrv_block_rect_hor2);
            topBand2.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
            LinearLayout messageBlock = (LinearLayout) findViewById(R.id.measure_hrv_block_messages);
            messageBlock.setBackground(ContextCompat.getDrawable(this, R.drawable.block_messages_inverted));
            SurfaceView cameraSurface = (SurfaceView) findViewById(R.id.preview);
            cameraSurface.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_outer_dark));
        } else {
            dialogTheme = R.style.AlertDialogLight;
        }
        UserDao userDao = new UserDao(this);
        userDao.open();
        userProfile = userDao.getAllUsers().get(0);
        userDao.close();
        resetMeasurement();
        startCameraThread();
        // Shown until the first measureTimer tick about five seconds later.
        if (preparingDialog == null) preparingDialog = new ProgressDialog(this, progressTheme);
        if (!isFinishing()) {
            preparingDialog.setTitle(R.string.preparing_camera);
            preparingDialog.setMessage("");
            preparingDialog.setCancelable(true);
            preparingDialog.show();
        }
        if (displayPrefs.getInt("MEASUREMENT_DISPLAY_HEART_RATE", 0) == 2) {
            showHeartRate = true;
        } else {
            showHeartRate = false;
        }
        if (displayPrefs.getInt("MEASUREMENT_DISPLAY_VIBRATION", 0) == 2) {
            vibrateEnabled = true;
        } else {
            vibrateEnabled = false;
        }
        if (userProfile.getAudio() == 1) {
            speechEnabled = true;
        } else {
            speechEnabled = false;
        }
        heartRateLabel = (TextView) findViewById(R.id.textHeartrateLabel);
        previewSurface = (SurfaceView) findViewById(R.id.preview);
        previewHolder = previewSurface.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Push buffers are the surface type required for camera preview on older platform
        // versions.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        int duration;
        // Starts the counter at 1, so the first tick after five seconds sees 2.
        elapsedSeconds++;
        // Time constant 0 gives 45 seconds; otherwise minutes × 60 + 5, so 2 gives 125 seconds and
        // the start_2 announcement.
        if (userProfile.getTimeConstant() == 0) {
            duration = 45;
        } else {
            duration = userProfile.getTimeConstant() * 60 + 5;
        }
        final int durationCopy = duration;
        // Durations other than the listed ones above 65 seconds get no start announcement.
        if (duration <= 60 + 5) {
            announce(getString(R.string.measure_message_start_1));
        } else if (duration == 120 + 5) {
            announce(getString(R.string.measure_message_start_2));
        } else if (duration == 180 + 5) {
            announce(getString(R.string.measure_message_start_3));
        } else if (duration == 300 + 5) {
            announce(getString(R.string.measure_message_start_5));
        }
        final TextView timerLabel = (TextView) findViewById(R.id.textTimerLabel);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                timerLabel.setText("-");
            }
        });
        measureTimer = new Timer();
        timerViewTimer = new Timer();
        // Ticks each second after a five-second delay; the measurement runs while time remains and
        // fewer windows than the limit have been analysed.
        measureTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    if (preparingDialog != null) {
                        try {
                            preparingDialog.dismiss();
                            preparingDialog = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                elapsedSeconds++;
                final int remaining = durationCopy - elapsedSeconds;
                // Window limit: 6 per configured minute, or 5 when the time constant is 0.
                int parameterFactor = userProfile.getTimeConstant() > 0 ? 6 * userProfile.getTimeConstant() : 5;
                if (remaining > 0 && windowCount < parameterFactor) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Every third second, once more than 90 rolling samples exist, the
                            // live interval is re-estimated from recentSecondary; with no
                            // surviving intervals currentInterval stays unchanged.
                            if (elapsedSeconds % 3 == 0 && recentSecondary.size() > 90) {
                                try {
                                    ArrayList<Double> secondaryInterpolated = signalSegmenter.interpolate(recentSecondary).get(1);
                                    ArrayList<Integer> secondaryPeaks = chartDetector.detectPeaks(secondaryInterpolated, currentInterval, detectionRatio);
                                    ArrayList<Double> secondaryIntervals = chartDetector.toRrIntervals(secondaryPeaks);
                                    ArrayList<Double> secondaryFiltered = removeOutliers(filterPhysiologicalRange(secondaryIntervals), outlierRatio);
                                    if (secondaryFiltered.size() > 0) {
                                        double secondaryMean;
                                        currentInterval = 0.0;
                                        double sum = 0.0;
                                        for (int s = 0; s < secondaryFiltered.size(); s++) {
                                            sum = sum + secondaryFiltered.get(s);
                                        }
                                        secondaryMean = sum / secondaryFiltered.size();
                                        currentInterval = secondaryMean;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // With a 45-second duration the first tick shows 43, since
                            // elapsedSeconds is 2.
                            final int countdown = durationCopy - elapsedSeconds;
                            timerLabel.setText("" + countdown);
                            try {
                                // Shows 60000 / currentInterval, so 800 ms reads as 75; the
                                // targetInterval branch is reached only when currentInterval is
                                // not positive.
                                if (currentInterval > 0.0 && showHeartRate && sampleCount > 0 && initialInterval != currentInterval) {
                                    heartRateLabel.setText("" + new DecimalFormat("#.#").format(60000.0 / currentInterval));
                                } else if (targetInterval > 0.0 && showHeartRate && sampleCount > 0 && initialInterval != currentInterval) {
                                    heartRateLabel.setText("" + new DecimalFormat("#.#").format(60000.0 / targetInterval));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Measurement end: timers are stopped, the finish is announced and the camera
                    // released before results are computed on the UI thread.
                    measureTimer.cancel();
                    if (timerViewTimer != null) timerViewTimer.cancel();
                    if (measureTimer != null) measureTimer.cancel();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            timerLabel.setText("-");
                        }
                    });
                    announce(getString(R.string.measure_finished));
                    releaseCamera();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Averages of the per-window frame timing; the second value is the
                            // mean of the per-window standard deviations.
                            final double meanFrameDiff = TrainingStatistics.mean(windowMeans);
                            final double sdFrameDiff = TrainingStatistics.mean(windowDeviations);
                            // Timing passes when the mean frame gap is 30 to 38 ms inclusive
                            // (about 26 to 33 fps) and the averaged deviation is at most 17.5 ms.
                            boolean quality = !(meanFrameDiff < 30.0) && !(meanFrameDiff > 38.0);
                            if (sdFrameDiff > 17.5) quality = false;
                            if (filteredIntervals.size() > 0) {
                                final double mean = TrainingStatistics.arithmeticMean(filteredIntervals);
                                final double sd = TrainingStatistics.stdDev(filteredIntervals);
                                final double rmssd = TrainingStatistics.robustRmssd(filteredIntervals);
                                final double largeChange = TrainingStatistics.percentLargeChanges(filteredIntervals);
                                TrainingStatistics.computeSpectralRatio(filteredIntervals, filteredCumulative);
                                final double hf = TrainingStatistics.getLowFrequencyPower();
                                final double ld = TrainingStatistics.getHighFrequencyPower();
                                final double lfhf = TrainingStatistics.getLfHfRatio();
                                // Despite its name this holds heart rate in beats per minute: a
                                // mean of 750 ms gives 80.
                                double refinedFilteredIntervals = 60000.0 / mean;
                                double refinedIntervals;
                                // Above 80 bpm the 10 % trimmed deviation is scaled by 0.9; at
                                // exactly 80 it is used unscaled.
                                if (refinedFilteredIntervals > 80.0) {
                                    filterRatio = 0.1;
                                    refinedIntervals = TrainingStatistics.trimmedStdDev(filteredIntervals, filterRatio) * 0.9;
                                } else {
                                    filterRatio = 0.1;
                                    refinedIntervals = TrainingStatistics.trimmedStdDev(filteredIntervals, filterRatio);
                                }
                                // Truncated toward zero, so 60000 / 857 ≈ 70.01 shows 70.
                                final int hr = (int) (60000.0 / mean);
                                heartRateLabel.setText("" + hr);
                                final double hrv = TrainingStatistics.ageAdjustedLogRmssd(refinedIntervals, userProfile);
                                if (practiceMode) {
                                    displayPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor settingsEditor = displayPrefs.edit();
                                    // Marked done with 2 first and overwritten with 1 when frame
                                    // timing failed.
                                    settingsEditor.putInt("PRACTICE_MODE_DONE", 2);
                                    settingsEditor.commit();
                                    if (!quality) {
                                        settingsEditor.putInt("PRACTICE_MODE_DONE", 1);
                                        settingsEditor.commit();
                                        if (isFinishing()) return;
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CameraHrvActivity.this, dialogTheme);
                                        dialogBuilder.setMessage(getString(R.string.camera_practice_results_phone_bad_quality_irrelevant) + " [" + new DecimalFormat("#.##").format(meanFrameDiff) + ", " + new DecimalFormat("#.##").format(sdFrameDiff) + "]");
                                        dialogBuilder.setCancelable(false);
                                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });
                                        AlertDialog practiceDialog = null;
                                        practiceDialog = dialogBuilder.create();
                                        practiceDialog.show();
                                    } else {
                                        // Share of beats kept: below 0.8 is bad, below 0.92 good,
                                        // otherwise optimal; for example 5 rejected of 100 gives
                                        // 0.95, optimal.
                                        double usedRRQuality = 1.0 - rejectedBeats / totalBeats;
                                        String displayedText = "";
                                        if (usedRRQuality < 0.8) {
                                            displayedText = getString(R.string.camera_practice_results_phone_good_quality_bad);
                                        } else if (usedRRQuality < 0.92) {
                                            displayedText = getString(R.string.camera_practice_results_phone_good_quality_good);
                                        } else {
                                            displayedText = getString(R.string.camera_practice_results_phone_good_quality_optimal);
                                        }
                                        if (isFinishing()) return;
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CameraHrvActivity.this, dialogTheme);
                                        dialogBuilder.setMessage(displayedText);
                                        dialogBuilder.setCancelable(false);
                                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });
                                        AlertDialog practiceDialog = null;
                                        practiceDialog = dialogBuilder.create();
                                        practiceDialog.show();
                                    }
                                } else {
                                    String title = getString(R.string.bt_completed2);
                                    // Logs the computed values with their labels for diagnostics.
                                    Log.i("C", title + new DecimalFormat("#.#").format(refinedFilteredIntervals) + " HR " + new DecimalFormat("#.#").format(refinedIntervals) + " rMSSD " + new DecimalFormat("#.#").format(hrv) + " Recovery Points " + new DecimalFormat("#.##").format(1.0 - rejectedBeats / totalBeats) + " Quality " + new DecimalFormat("#.##").format(meanFrameDiff) + " mean " + new DecimalFormat("#.##").format(sdFrameDiff) + " sd ");
                                    if (!quality) {
                                        if (isFinishing()) return;
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CameraHrvActivity.this, dialogTheme);
                                        dialogBuilder.setMessage(getString(R.string.camera_bad_quality_during_measurement) + " [" + new DecimalFormat("#.##").format(meanFrameDiff) + ", " + new DecimalFormat("#.##").format(sdFrameDiff) + "]");
                                        dialogBuilder.setCancelable(false);
                                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });
                                        AlertDialog qualityDialog = null;
                                        qualityDialog = dialogBuilder.create();
                                        qualityDialog.show();
                                    } else {
                                        String displayedText = "";
                                        // Same grading thresholds as practice mode, selecting
                                        // measure_message_3, 2 or 1.
                                        double qualityScore = (1.0 - rejectedBeats / totalBeats) * 1.0;
                                        if (qualityScore < 0.80) {
                                            displayedText = getString(R.string.measure_message_3);
                                        } else if (qualityScore < 0.92) {
                                            displayedText = getString(R.string.measure_message_2);
                                        } else {
                                            displayedText = getString(R.string.measure_message_1);
                                        }
                                        // With the score preference on, the message also shows the
                                        // HRV value and the heart rate in bpm.
                                        if (displayPrefs.getInt("MEASUREMENT_DISPLAY_SCORE", 0) == 2) {
                                            displayedText = displayedText + "\nHRV: " + new DecimalFormat("#.#").format(hrv) + " Recovery Points";
                                            displayedText = displayedText + "\nHR: " + new DecimalFormat("#.#").format(60000.0 / mean) + " bpm";
                                        }
                                        if (isFinishing()) return;
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CameraHrvActivity.this, dialogTheme);
                                        dialogBuilder.setMessage(displayedText);
                                        dialogBuilder.setCancelable(false);
                                        dialogBuilder.setPositiveButton(getString(R.string.measure_store), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                // Storing updates the latest daily summary in place
                                                // and marks it not uploaded; with no summary nothing
                                                // is written, but the state is still reset and the
                                                // activity closed.
                                                DailySummary latestSummary = BackendlessSync.getLatestSummary(CameraHrvActivity.this);
                                                if (latestSummary != null && !practiceMode) {
                                                    latestSummary.setAvnn(mean);
                                                    latestSummary.setSdnn(sd);
                                                    latestSummary.setRmssd(refinedIntervals);
                                                    latestSummary.setRmssd2((int) rmssd);
                                                    latestSummary.setPnn50(largeChange);
                                                    latestSummary.setLf(hf);
                                                    latestSummary.setHf(ld);
                                                    latestSummary.setLfhf(lfhf);
                                                    latestSummary.setIsOrthostatic(0);
                                                    latestSummary.setConfidence(1.0 - rejectedBeats / totalBeats);
                                                    latestSummary.setRecoveryPoints(hrv);
                                                    latestSummary.setHeartrate(refinedFilteredIntervals);
                                                    latestSummary.setHeartratePresent(1);
                                                    latestSummary.setHr(refinedFilteredIntervals);
                                                    latestSummary.setHeartrateTimestamp(new Date());
                                                    latestSummary.setUploaded(0);
                                                    DailySummaryDao dao = new DailySummaryDao(CameraHrvActivity.this);
                                                    dao.open();
                                                    dao.update(latestSummary.getId(), latestSummary);
                                                    dao.close();
                                                }
                                                resetMeasurement();
                                                finish();
                                            }
                                        });
                                        dialogBuilder.setNegativeButton(getString(R.string.measure_delete), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                resetMeasurement();
                                                finish();
                                            }
                                        });
                                        AlertDialog dialog = dialogBuilder.create();
                                        // Centres the result dialog and shifts it 220 pixels
                                        // vertically.
                                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                                        wmlp.gravity = Gravity.CENTER;
                                        wmlp.y = 220;
                                        dialog.show();
                                    }
                                }
                            } else {
                                // No accepted intervals at all is reported as bad measurement
                                // quality with the timing figures.
                                if (isFinishing()) return;
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CameraHrvActivity.this, dialogTheme);
                                dialogBuilder.setMessage(getString(R.string.camera_bad_quality_during_measurement) + " [" + new DecimalFormat("#.##").format(meanFrameDiff) + ", " + new DecimalFormat("#.##").format(sdFrameDiff) + "]");
                                dialogBuilder.setCancelable(false);
                                dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                                AlertDialog qualityDialog = null;
                                qualityDialog = dialogBuilder.create();
                                qualityDialog.show();
                            }
                        }
                    });
                }
            }
        }, 5000L, 1000L);
        // Starts the visual countdown once, three seconds after creation, on the UI thread.
        timerViewTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressTimer = (TimerView) findViewById(R.id.timer);
                        progressTimer.start(durationCopy);
                    }
                });
            }
        }, 3000L);
    }

    /**
     * Gives the camera its own looper so that opening it and receiving its frame callbacks stay
     * off the UI thread.
     */
    private class CameraHandlerThread extends HandlerThread {

        Handler handler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            // getLooper waits until the started thread has prepared its looper, so the handler can
            // be built right after start.
            handler = new Handler(getLooper());
        }

        /**
         * Synchronized because notify requires the thread object's monitor, the same one
         * startCameraThread holds around runAndWait.
         */
        synchronized void signal() {
            notify();
        }

        /**
         * Must be called while holding this object's lock; posts openCamera, then waits until
         * signal runs. An interruption ends the wait without further handling.
         */
        void runAndWait() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    openCamera();
                    signal();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Its background step does nothing and returns true; the task is used so that onPostExecute
     * runs updateChart on the UI thread when scheduled from the camera thread.
     */
    private static class FrameProcessTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateChart();
        }
    }
}
