/*
 * Runs one heart rate variability measurement from an ANT+ heart rate strap. onCreate loads
 * display preferences and the first stored user profile, then starts an asynchronous scan that
 * connects to the paired sensor, or to the first sensor reported when none is paired. On a
 * successful connection a one-second timer drives a countdown. While the measuring flag is set,
 * the calculated-RR-interval callback filters incoming beats into rrIntervals and their running
 * sums into rrSums. At zero the connection is closed, features are computed through
 * TrainingStatistics, and a dialog lets the user write them into the latest DailySummary or
 * discard them.
 */
package com.telmetra.hrv4training.acq.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.TimerView;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields below are touched from the UI thread, from ANT plugin callbacks and from the
 * java.util.Timer thread. onBackPressed, onPause, onStop and the no-sensor dialog each reset a
 * different subset of them by hand.
 */
public class MeasureHrvActivity extends Activity {

    private static final String TAG = "AM";

    /**
     * Counts ticks of the measurement timer, not heartbeats. A successful connection increments it
     * once, each timer tick increments it again, and the countdown starts once it reaches 5.
     */
    private int beatCounter = 0;
    /**
     * measureTimer runs the one-second countdown and viewTimer starts the TimerView animation
     * once. Both are cancelled at the end or on teardown, and each successful connection creates
     * new ones.
     */
    private Timer measureTimer = null;
    private Timer viewTimer = null;
    /**
     * Counts consecutive beats rejected by the 75% change filter. It is reset to 0 by every
     * accepted comparison.
     */
    private double artifactStreak = 0;
    /**
     * Counts received intervals that were compared with a stored one, which happens only once at
     * least two intervals are stored. It is the denominator of the stored confidence.
     */
    private double comparedBeats = 0;

    private ProgressDialog progressDialog = null;
    SharedPreferences prefs = null;
    final int startValue = 0;

    private boolean heartRateEnabled = true;
    private int progressDialogTheme;
    private int dialogTheme;
    private boolean vibrationEnabled;
    private boolean ttsEnabled;
    private boolean noSensorAlerted = false;

    private Handler handler;
    private UserProfile profile;

    /**
     * rrIntervals holds accepted intervals in milliseconds. rrSums holds the running total after
     * each one, so intervals 800 and 820 give sums 800 and 1620.
     */
    private ArrayList<Double> rrIntervals;
    private ArrayList<Double> rrSums;
    /**
     * artifactCount counts beats rejected by the change filter. rrCount counts every received
     * interval above 0.1, including those that arrive before the countdown starts.
     */
    private double artifactCount = 0;
    private double rrCount = 0;

    /**
     * foundDevices holds at most one entry, the device chosen when no sensor is paired, and its
     * emptiness decides whether a scanned device is taken.
     */
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> foundDevices;
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> scannedDevices;
    private TimerView timerView;
    /**
     * Static, so it holds the label of the most recently created instance of this activity.
     */
    private static TextView heartRateLabel;
	/**
	 * Compared case-insensitively with each scanned device's display name; an empty value means no
	 * sensor is paired.
	 */
	private String pairedSensorAddress = "";
    TextToSpeech tts;

    AsyncScanController<AntPlusHeartRatePcc> scanController;
    AntPlusHeartRatePcc sensor = null;
    protected PccReleaseHandle<AntPlusHeartRatePcc> scanHandle = null;
    /**
     * Once connected is set, the 30-second no-sensor alert is suppressed. measuring gates storing
     * intervals and showing the live heart rate, and it is true only during the countdown.
     */
    boolean connected = false;
    boolean measuring = false;

    /**
     * Handles the outcome of a device access request: from connectToDevice, and from a stopped
     * search with a null device. On SUCCESS it keeps the device, subscribes to its events,
     * announces the start and schedules the countdown. Every other code only shows a toast or
     * dialog and leaves the activity open.
     */
    protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> connectListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
        @Override
        public void onResultReceived(final AntPlusHeartRatePcc result, final RequestAccessResult state, final DeviceState eventFlags) {
            if (TrainingFormatter.debugLogging) Log.i("ANT", "Connecting...");

            switch (state) {
				case SUCCESS:
                    sensor = result;
                    subscribeToHrEvents();
                    connected = true;
					// setScanning created the progress dialog before the scan could report any
					// device, so it is not null here.
					if(!isFinishing()) progressDialog.dismiss();

                    final TextView instructionsLabel = (TextView) findViewById(R.id.textInstructionsLabel);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            instructionsLabel.setText(getString(R.string.measure_breathe_freely));
                        }
                    });

                    // This single increment plus the timer's own first increment mean the first
                    // tick sees 2. Ticks at 2, 3 and 4 show "-", which gives about three seconds
                    // of warm-up before the countdown.
                    beatCounter++;

					int duration;
                    // A time constant of 0 selects the 45-second default. Otherwise the value is
                    // in minutes, so 3 gives 180 seconds.
                    if(profile.getTimeConstant() == 0)
                    {
                       duration = 45;
                    }
                    else
                    {
                       duration = profile.getTimeConstant()*60;
                    }
                    // Only lengths of up to 60 seconds, 120, 180 and 300 seconds have a start
                    // message. Any other length, such as 240, starts with no announcement and no
                    // vibration, because announce is not called.
                    if (duration <= 60) {
                        announce(getString(R.string.measure_message_start_1));
                    } else if (duration == 120) {
                        announce(getString(R.string.measure_message_start_2));
                    } else if (duration == 180) {
                        announce(getString(R.string.measure_message_start_3));
                    } else if (duration == 300) {
                        announce(getString(R.string.measure_message_start_5));
                    }

                    // Copied into a final local so the timer tasks can read it; it is the
                    // measurement length in seconds.
                    final int endValue = duration;
                    final TextView timerLabel = (TextView) findViewById(R.id.textTimerLabel);
					measureTimer = new Timer();
                    viewTimer = new Timer();

                    int delay = 0;
                    int period = 1000;
                    // Runs every 1000 ms with no initial delay, on the Timer's background thread,
                    // so every view change here goes through runOnUiThread.
                    measureTimer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
                            beatCounter++;

							if (beatCounter >= 5) {
								// With endValue 45, beatCounter 5 gives 45 seconds left and
								// beatCounter 50 gives 0, which ends the run. The label therefore
								// counts from 45 down to 1 over 45 ticks.
								int secsToGo = endValue - (beatCounter - 5);
								if (secsToGo > 0) {
                                    measuring = true;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            timerLabel.setText("" + (endValue - (beatCounter - 5)));
                                        }
                                    });
								} else {
                                    measuring = false;

                                    // Cancelling measureTimer from inside its own task lets this
                                    // run finish and stops further runs, so the end branch
                                    // executes once.
                                    if (viewTimer != null) viewTimer.cancel();
                                    if (measureTimer != null) measureTimer.cancel();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            timerLabel.setText("-");
                                            instructionsLabel.setText(getString(R.string.bt_completed));
                                        }
                                    });

                                    // Closes the scan and sensor access before results are
                                    // computed, and clears measuring so the RR callback stops
                                    // adding intervals.
                                    resetMeasurement();
                                    connected = false;
									announce(getString(R.string.measure_finished));
									if (TrainingFormatter.debugLogging) Log.i(TAG, "Finished, compute features and stuff (then create measurement, and store it but ..)");

                                    if(TrainingFormatter.debugLogging) Log.i(TAG, "RR intervals " + rrIntervals.size());

                                    // With no accepted intervals there is nothing to compute, so
                                    // the else branch shows the no-RR message instead of results.
                                    if(rrIntervals != null && rrIntervals.size() > 0) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                /* Compute features from the collected RR intervals */
                                                final double meanRr = TrainingStatistics.arithmeticMean(rrIntervals);
                                                final double sdnn = TrainingStatistics.stdDev(rrIntervals);
                                                final double rmssd = TrainingStatistics.rmssd(rrIntervals);
                                                final double robustRmssd = TrainingStatistics.robustRmssd(rrIntervals);
                                                final double percentLargeChanges = TrainingStatistics.percentLargeChanges(rrIntervals);
                                                // rrSums is passed alongside the intervals. The low
                                                // and high frequency power and their ratio below are
                                                // read from TrainingStatistics only after this call.
                                                TrainingStatistics.computeSpectralRatio(rrIntervals, rrSums);
                                                final double lowFreq = TrainingStatistics.getLowFrequencyPower();
                                                final double highFreq = TrainingStatistics.getHighFrequencyPower();
                                                final double lfHf = TrainingStatistics.getLfHfRatio();

                                                // Intervals are in milliseconds, so a mean of 800
                                                // gives 60000 / 800 = 75 beats per minute.
                                                final double heartRate = (60 * 1000) / meanRr;
                                                if (TrainingFormatter.debugLogging) Log.i(TAG, "Curr HR " + heartRate + " rMSSD " + rmssd);

                                                // Show HR for a last time
                                                heartRateLabel.setText("" + (int) heartRate);

                                                final double recoveryPoints = TrainingStatistics.ageAdjustedLogRmssd(rmssd, profile);
                                                if (TrainingFormatter.debugLogging)
                                                    Log.i(TAG, "Curr recoveryPoints " + recoveryPoints);

                                                // Share of received intervals not rejected. With 3
                                                // rejected out of 60 received this is 0.95 and picks
                                                // message 1; 8 of 60 gives about 0.867 and message
                                                // 2; 15 of 60 gives 0.75 and message 3. rrCount is
                                                // above 0 here because an interval is only stored
                                                // after rrCount is incremented.
                                                double rrRatio = artifactCount / rrCount;
                                                double artifactsRemovedPercent = 1 - rrRatio;
                                                String message = "";

                                                if (artifactsRemovedPercent < 0.8) {
                                                    message = getString(R.string.measure_message_3);
                                                } else if (artifactsRemovedPercent < 0.92) {
                                                    message = getString(R.string.measure_message_2);
                                                } else {
                                                    message = getString(R.string.measure_message_1);
                                                }

                                                final int source = 1;
                                                final double value = heartRate;

                                                // A stored value of 2 means on, as with the display
                                                // settings read in onCreate. The recovery points are
                                                // then appended with one decimal, so 7.46 shows as
                                                // 7.5.
                                                int displayScore = prefs.getInt("MEASUREMENT_DISPLAY_SCORE", 0);
                                                if (displayScore == 2) {
                                                    message = message + "\n" + "HRV: " + new DecimalFormat("#.#").format(recoveryPoints) + " Recovery Points";
                                                }

                                        // The results are built after the timer's end branch, so
                                        // the user may already have left; no dialog is built on a
                                        // finishing activity.
                                        if(!isFinishing()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MeasureHrvActivity.this, dialogTheme);
                                            builder.setMessage(message);
                                            builder.setCancelable(true);
                                            builder.setPositiveButton(getString(R.string.measure_store), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();

                                                    // Store the computed values in the summary
                                                    DailySummary summary = BackendlessSync.getLatestSummary(MeasureHrvActivity.this);
                                                    // Values are written only into an existing summary
                                                    // from BackendlessSync.getLatestSummary. When it
                                                    // returns null nothing is saved, yet the activity
                                                    // still finishes.
                                                    if (summary != null) {
                                                        summary.setAvnn(meanRr);
                                                        summary.setSdnn(sdnn);
                                                        summary.setRmssd(rmssd);
                                                        // The robust value is truncated to an int, so 42.9
                                                        // is stored as 42.
                                                        summary.setRmssd2((int) robustRmssd);
                                                        summary.setPnn50(percentLargeChanges);
                                                        summary.setLf(lowFreq);
                                                        summary.setHf(highFreq);
                                                        summary.setLfhf(lfHf);
                                                        summary.setUploaded(0);
                                                        // With 2 rejected beats in total out of 50
                                                        // compared beats, this gives 1 - 2/50 = 0.96.
                                                        summary.setConfidence(1 - (artifactCount / Math.max(comparedBeats, 1)));
                                                        summary.setRecoveryPoints(recoveryPoints);
                                                        summary.setHeartrate(value);
                                                        summary.setHeartratePresent(source);
                                                        summary.setHr(value);
                                                        summary.setHeartrateTimestamp(new Date());
                                                        summary.setIsOrthostatic(0);
                                                        // Writes the whole summary back under its existing
                                                        // id, with the uploaded flag set to 0. The DAO is
                                                        // opened and closed around this single update.
                                                        DailySummaryDao dao = new DailySummaryDao(MeasureHrvActivity.this);
                                                        dao.open();
                                                        dao.update(summary.getId(), summary);
                                                        dao.close();
                                                    }

                                                    // Both the store and the delete button end the
                                                    // activity, whether or not a summary was found.
                                                    finish();
                                                }
                                            });
                                            builder.setNegativeButton(getString(R.string.measure_delete), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    finish();
                                                }
                                            });

                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(!isFinishing()) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(MeasureHrvActivity.this, dialogTheme);
                                                    builder.setMessage(R.string.bt_norr);
                                                    // Not cancelable, so the only way out is OK, which
                                                    // also finishes the activity.
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            finish();
                                                        }
                                                    });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            }
                                        });
                                    }
								}
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										timerLabel.setText("-");
									}
								});
							}
						}
					}, delay, period);


                    // Start the timer view shortly after the connection is made
                    viewTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view is looked up when this task runs, 2005 ms after a
                                    // successful connection, and is given the same number of
                                    // seconds as the countdown.
                                    timerView = (TimerView)findViewById(R.id.timer);
                                    timerView.start(endValue);
                                }
                            });
                        }
                    }, 2005);

					break;
                // None of the failure codes below dismisses the progress dialog or starts timers;
                // they only inform the user.
                case CHANNEL_NOT_AVAILABLE:
                    Toast.makeText(MeasureHrvActivity.this, "Channel Not Available",
                            Toast.LENGTH_SHORT).show();
                    break;
                case ADAPTER_NOT_DETECTED:
                    Toast.makeText(MeasureHrvActivity.this, "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.",
                            Toast.LENGTH_SHORT).show();
                    break;
                case BAD_PARAMS:
                    Toast.makeText(MeasureHrvActivity.this, "Bad request parameters.",
                            Toast.LENGTH_SHORT).show();
                    break;
                case OTHER_FAILURE:
                    Toast.makeText(MeasureHrvActivity.this, "RequestAccess failed. See logcat for details.",
                            Toast.LENGTH_SHORT).show();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    // Offers to open the store page of the missing plugin package, through a
                    // market-scheme intent with a new-task flag.
                    AlertDialog.Builder adlgBldr = new AlertDialog.Builder(MeasureHrvActivity.this);
                    adlgBldr.setTitle("Missing Dependency");
                    adlgBldr.setMessage("The required service\n\"" + AntPlusHeartRatePcc.getMissingDependencyName()
                            + "\"\n was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?");
                    adlgBldr.setCancelable(true);
                    adlgBldr.setPositiveButton("Go to Store", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent startStore = null;
                            startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName()));
                            startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            MeasureHrvActivity.this.startActivity(startStore);

                        }
                    });
                    adlgBldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adlgBldr.create().show();
                    break;
                // A cancellation by the user shows nothing.
                case USER_CANCELLED:
                    break;
                case UNRECOGNIZED:
                    Toast.makeText(MeasureHrvActivity.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(MeasureHrvActivity.this, "Unrecognized result: " + state,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    protected AntPluginPcc.IDeviceStateChangeReceiver stateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newState) {
            runOnUiThread(new Runnable() {
                public void run() {

                }
            });
        }
    };

    /* Speaks the text if voice feedback is on, and vibrates if vibration is on */
    private void announce(String text) {
        // Each call creates a new TextToSpeech, and the text is spoken only after initialisation
        // reports success, so speech lags the call. The language starts as US English and switches
        // to Italian, or to Spanish for Spain, when the device language is it or es. If the chosen
        // language is missing or unsupported, nothing is spoken.
        if (ttsEnabled) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.US);
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("it"))
                            result = tts.setLanguage(Locale.ITALIAN);
                        else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                            Locale spanishES = new Locale("es", "ES");
                            result = tts.setLanguage(spanishES);
                        }
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            if (TrainingFormatter.debugLogging) Log.i("error", "This Language is not supported");
                        } else {
                            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                        }
                    } else {
                        if (TrainingFormatter.debugLogging) Log.i("error", "Initilization Failed!");
                    }

                }
            });
        }
        // Vibrates for 500 ms straight away, whether or not speech is enabled or succeeds.
        if (vibrationEnabled) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    }

    /**
     * With true, starts the ANT scan, shows a cancelable progress dialog and arms a one-time
     * check. With false, it only dismisses the dialog. startSearch is the only caller and passes
     * true.
     */
    private void setScanning(boolean enable){
        if (TrainingFormatter.debugLogging) Log.i(TAG, " scanLeDevice ");
        if (enable) {
			startScan();
            if (TrainingFormatter.debugLogging) Log.i(TAG, " enable ");
			// Created once and reused on later calls.
			if (progressDialog == null) progressDialog = new ProgressDialog(MeasureHrvActivity.this, progressDialogTheme);

            if(!isFinishing()) {
                progressDialog.setTitle(R.string.ant_looking);
                progressDialog.setMessage("");
                progressDialog.setCancelable(true);

                progressDialog.show();
                if (TrainingFormatter.debugLogging) Log.i(TAG, "progress.show(); ");
            }
			// Runs 10 * 3000 = 30000 ms after the scan starts. It shows the no-sensor alert unless
			// a device has connected, the alert was already shown, or the activity is finishing.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

                    isFinishing();
					if(!isFinishing() && !noSensorAlerted && !connected) {

						// The flag is set before the dialog is built, so the alert appears at most
						// once per activity instance.
						noSensorAlerted = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MeasureHrvActivity.this, dialogTheme);
                        builder.setMessage(R.string.ant_no_sensor_found);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Tears down like onBackPressed, and also clears artifactCount and
                                // rrCount, before closing the screen.
                                resetMeasurement();
                                if(measureTimer != null) measureTimer.cancel();
                                if (viewTimer != null) viewTimer.cancel();
                                beatCounter = 0;
                                rrIntervals = new ArrayList<Double>();
                                rrSums = new ArrayList<Double>();
                                artifactCount = 0;
                                rrCount = 0;
                                finish();
                            }
                        });

						if(!isFinishing()) {
							AlertDialog alert = builder.create();
							alert.show();
						}
					}

				}
			}, (10*3000));


        } else {
			if(!isFinishing() && progressDialog != null) {
				progressDialog.dismiss();
			}
        }
    }

    private void startSearch() {
        // Start scanning for ANT+ sensors
        setScanning(true);
    }

    /**
     * Closes the scan controller and the device access handle and clears both flags. It does not
     * cancel the timers, so the callers that stop a running measurement cancel measureTimer and
     * viewTimer themselves.
     */
    private void resetMeasurement() {
        if (scanController != null) {
            scanController.closeScanController();
            scanController = null;
        }
        if (scanHandle != null) {
            scanHandle.close();
        }
        connected = false;
        measuring = false;
    }

    /* Subscribe to HR data */
    public void subscribeToHrEvents() {
        // sensor must already hold the device from a successful access request. The calculated RR
        // interval receiver registered below is the one that feeds rrIntervals and the live heart
        // rate.
        if (TrainingFormatter.debugLogging) Log.i("ANT", "subscribeToHrEvents");
        sensor.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int computedHeartRate,
                          final long heartBeatCount, final BigDecimal heartBeatEventTime,
                          final AntPlusHeartRatePcc.DataState dataState) {
                final String textHeartRate = String.valueOf(computedHeartRate)
                        + ((AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState)) ? "*" : "");

                final String textHeartBeatCount = String.valueOf(heartBeatCount)
                        + ((AntPlusHeartRatePcc.DataState.INITIAL_VALUE.equals(dataState)) ? "*" : "");

                final String textHeartBeatEventTime = String.valueOf(heartBeatEventTime)
                        + ((AntPlusHeartRatePcc.DataState.INITIAL_VALUE.equals(dataState)) ? "*" : "");

                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        });

        // Each interval is processed inside runOnUiThread, so the lists and counters change on the
        // UI thread, where the end-of-measurement computation also runs.
        sensor.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
            @Override
            public void onNewCalculatedRrInterval(final long estTimestamp, EnumSet<EventFlag> eventFlags,
                          final BigDecimal rrInterval, final AntPlusHeartRatePcc.RrFlag dataSource) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (dataSource.equals(AntPlusHeartRatePcc.RrFlag.DATA_SOURCE_CACHED) || dataSource.equals(AntPlusHeartRatePcc.RrFlag.DATA_SOURCE_PAGE_4)) {
                            if (TrainingFormatter.debugLogging) Log.i("ANT", "rrInterval " + rrInterval);
                        } else {
                            if (TrainingFormatter.debugLogging) Log.i("ANT", "rrInterval " + rrInterval);
                        }

                        // Ignores null intervals and those of 0.1 or less. Every remaining
                        // interval counts toward rrCount, even before measuring starts.
                        if (rrInterval != null && rrInterval.doubleValue() > 0.1) {
                            double rr = rrInterval.doubleValue();
                            rrCount++;

                            double lastRR = 0;
                            boolean useRR = true;
                            double diffRR = 0;
                            // A new interval is compared only once two are stored, and only
                            // against the last stored interval, not the last received one. A
                            // rejected beat therefore never becomes the reference.
                            if (rrIntervals.size() >= 2) {
                                lastRR = rrIntervals.get(rrIntervals.size() - 1);
                                diffRR = lastRR - rr;
                                double diffRR_percent = diffRR;

                                if (diffRR_percent < 0) diffRR_percent *= (-1);

                                // Relative change against that reference: last 800 and new 1500
                                // give 700 / 800 = 0.875, which is rejected, while new 1300 gives
                                // 0.625 and is kept.
                                diffRR_percent = diffRR_percent / lastRR;
                                comparedBeats++;

                                if (diffRR_percent > 0.75) {
                                    artifactStreak++;
                                    artifactCount++;

                                    useRR = false;
                                    if (TrainingFormatter.debugLogging)
                                        Log.i(TAG, " Error " + artifactCount + " (" + rrCount + ")");
                                    if (TrainingFormatter.debugLogging) Log.i(TAG, " thisrr " + rr + " lastrr " + lastRR);
                                } else {
                                    artifactStreak = 0;
                                    useRR = true;
                                }
                            }

                            // Keeps intervals strictly between 350 and 2500 ms, roughly 171 down
                            // to 24 beats per minute, and only during the countdown. Out-of-range
                            // intervals are dropped without counting as artifacts.
                            if (useRR && rr > 350 && rr < 2500 && measuring) {

                                // Appends the running total: the previous sum plus this interval,
                                // or the interval itself when it is the first. rrSums therefore
                                // grows in step with rrIntervals.
                                if (rrSums.size() > 0) {
                                    double sum = rrSums.get(rrSums.size() - 1);

                                    sum += new Double(rr);
                                    rrSums.add(sum);
                                } else {
                                    rrSums.add(new Double(rr));
                                }
                                rrIntervals.add(new Double(rr));
                            }
                        }
					/* Update current HR
					 */
                        int currentHR = 0;
                        // The live value comes from the last stored interval, not the one just
                        // received, so a rejected beat leaves the display unchanged. A stored 750
                        // ms shows 80, and 0 is never shown.
                        if (measuring) {

                            if (rrIntervals.size() > 0) {
                                currentHR = (int) (60000 / rrIntervals.get(rrIntervals.size() - 1));
                            }

                            if (heartRateEnabled) {
                                final int bpm = currentHR;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (bpm > 0) {
                                            heartRateLabel.setText("" + bpm);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests access on the UI thread and keeps the returned handle in scanHandle so
     * resetMeasurement can close it. A search timeout is only logged. Every other result, success
     * or failure, goes to connectListener, and scanController is then set to null, so later
     * resetMeasurement calls close only scanHandle.
     */
    protected void connectToDevice(final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanHandle =   scanController.requestDeviceAccess(deviceInfo, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
                    /**
                     * Receives the results of the open request.
                     * @param result Reference to the connected PCC.
                     * @param resultCode Status of the requested access.
                     * @param initialDeviceState The state at the time this connection was started.
                     */
                    @Override
                    public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, final DeviceState initialDeviceState) {
                        if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (TrainingFormatter.debugLogging) Log.i("ANT_ASYNC", "timed out");
                                }
                            });
                        } else {
                            connectListener.onResultReceived(result, resultCode, initialDeviceState);
                            scanController = null;
                        }
                    }
                }, stateListener);
            }
        });
    }

    /**
     * Starts an asynchronous scan whose results arrive through onSearchResult. The controller is
     * kept in scanController so resetMeasurement can close it.
     */
    protected void startScan()
    {
        scanController = AntPlusHeartRatePcc.requestAsyncScanController(this, 0, new AsyncScanController.IAsyncScanResultReceiver() {
            @Override
            public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
                if (TrainingFormatter.debugLogging) Log.i("ANT_ASYNC", "Found " + deviceInfo.getDeviceDisplayName() + " CONNECT IF PREFERENCE ");

				// A device whose display name matches the paired name is connected as soon as it
				// is reported.
				if(deviceInfo.getDeviceDisplayName().equalsIgnoreCase(pairedSensorAddress)) {
					if (TrainingFormatter.debugLogging) Log.i("ANT_ASYNC", "Found "+deviceInfo.getDeviceDisplayName()+" PAIRED ONE!");
					connectToDevice(deviceInfo);

				} else {
					if (TrainingFormatter.debugLogging) Log.i("ANT_ASYNC", "Found "+deviceInfo.getDeviceDisplayName()+" not paired");
					// Without a paired sensor only the first device reported is taken. Adding it
					// to foundDevices makes the emptiness check fail for every later device.
					if (pairedSensorAddress.length() == 0 && foundDevices.isEmpty()) {
						if (TrainingFormatter.debugLogging) Log.i("ANT_ASYNC", "Nothing paired, use this");
						foundDevices.add(deviceInfo);
						connectToDevice(deviceInfo);
						}
				}

				if(deviceInfo.isAlreadyConnected())
				{
					if (TrainingFormatter.debugLogging) Log.i("ANT_ASYNC", "deviceFound.isAlreadyConnected(), DO NOTHING");
				} else {
					if (TrainingFormatter.debugLogging) Log.i("ANT_ASYNC", "CONNECT??  " + deviceInfo.getDeviceDisplayName());
				}
            }

            @Override
            public void onSearchStopped(RequestAccessResult resultCode) {
                // A stopped search is passed on as an access result with no device, so the same
                // switch shows the message for its result code.
                connectListener.onResultReceived(null, resultCode, DeviceState.DEAD);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (TrainingFormatter.debugLogging) Log.i(TAG, "onBackPressed");

        // Stops the scan and timers and drops collected intervals before leaving, so nothing is
        // stored when the user backs out.
        resetMeasurement();
        if(measureTimer != null) measureTimer.cancel();
        if (viewTimer != null) viewTimer.cancel();
        beatCounter = 0;
        rrIntervals = new ArrayList<Double>();
        rrSums = new ArrayList<Double>();
        connected = false;
        measuring = false;
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_measure_hrv);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (TrainingFormatter.debugLogging) Log.i(TAG, "onCreate");
        // Display settings come from this preferences file; for its integer switches, 2 means on.
        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);

		// Night mode sets dark dialog themes and recolours the layout and its three panels. In the
		// light branch, progressDialogTheme keeps its default of 0.
		boolean nightMode = prefs.getInt("USE_NIGHT_MODE", 0) == 2;

		if(nightMode) {
			progressDialogTheme = R.style.CustomAlertDialogNight;
			dialogTheme = R.style.AlertDialogDark;
			int color_alt = ThemeHelper.getLightColorAlt(this);
			ThemeHelper.getDarkColorAlt(this);

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_measure_hrv);
			layout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));
			ThemeHelper.setTextColorRecursive(layout, color_alt, ContextCompat.getColor(this, R.color.color_dark_gray));

			LinearLayout panel1 = (LinearLayout) findViewById(R.id.measure_hrv_block_rect_hor1);
			panel1.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

			LinearLayout panel2 = (LinearLayout) findViewById(R.id.measure_hrv_block_rect_hor2);
			panel2.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

			LinearLayout panel3 = (LinearLayout) findViewById(R.id.measure_hrv_block_messages);
			panel3.setBackground(ContextCompat.getDrawable(this, R.drawable.block_messages_inverted));

		} else {
			dialogTheme = R.style.AlertDialogLight;
		}

		pairedSensorAddress = prefs.getString("PAIRED_ANT_SENSOR", "");

        // Uses the first user returned. At least one user must exist, since get(0) throws on an
        // empty list.
        UserDao userDao = new UserDao(MeasureHrvActivity.this);
        userDao.open();
        List<UserProfile> allProfiles = userDao.getAllUsers();
        profile = allProfiles.get(0);
        userDao.close();

        beatCounter = 0;
        rrIntervals = new ArrayList<Double>();
        rrSums = new ArrayList<Double>();
        handler = new Handler();

        if (prefs.getInt("MEASUREMENT_DISPLAY_HEART_RATE", 0) == 2) {
            heartRateEnabled = true;
        } else {
            heartRateEnabled = false;
        }
        if (prefs.getInt("MEASUREMENT_DISPLAY_VIBRATION", 0) == 2)
            vibrationEnabled = true;
        else
            vibrationEnabled = false;
        // Voice prompts follow the profile, where 1 means on, unlike the preference switches that
        // use 2.
        if (profile.getAudio() == 1)
            ttsEnabled = true;
        else ttsEnabled = false;

        heartRateLabel = (TextView) findViewById(R.id.textHeartrateLabel);

		foundDevices = new ArrayList<AsyncScanController.AsyncScanResultDeviceInfo>();
		scannedDevices = new ArrayList<AsyncScanController.AsyncScanResultDeviceInfo>();
		// Clears any scan state and flags, then starts the scan, which also arms the 30-second
		// no-sensor alert.
		resetMeasurement();
		startSearch();

	}

    @Override
    protected void onPause() {
        if (TrainingFormatter.debugLogging) Log.i(TAG, "onPause");
        // Leaving the foreground ends the measurement and discards its intervals; artifactCount
        // and rrCount are not reset here. onResume does not restart the scan, which is started
        // only from onCreate.
        resetMeasurement();
        if(measureTimer != null) measureTimer.cancel();
        if (viewTimer != null) viewTimer.cancel();
        beatCounter = 0;
        rrIntervals = new ArrayList<Double>();
        rrSums = new ArrayList<Double>();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (TrainingFormatter.debugLogging) Log.i(TAG, "onStop");
        // Repeats the onPause teardown when the activity is no longer visible.
        resetMeasurement();
        if(measureTimer != null) measureTimer.cancel();
        if (viewTimer != null) viewTimer.cancel();
        beatCounter = 0;
        rrIntervals = new ArrayList<Double>();
        rrSums = new ArrayList<Double>();
        super.onStop();
    }
}
