/*
 * Runs one timed heart-rate-variability measurement from a Bluetooth LE heart-rate sensor.
 * onCreate loads the display settings and the first stored user, then checks location permission
 * before configureBluetooth makes sure the adapter is on and starts a scan limited to 45 seconds.
 * The scan callback picks a named device, preferring the stored paired name, and connects to it.
 * The GATT callback then discovers services, and displayGattServices subscribes to heart-rate
 * notifications and starts a one-second countdown. onCharacteristicChanged filters incoming RR
 * intervals into rrIntervals and cumulativeRr, which the final timer tick turns into statistics
 * and an offer to store them. onStop and onBackPressed disconnect, cancel the timers and clear the
 * lists.
 */
package com.telmetra.hrv4training.acq.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TimerView;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fields here are shared by three kinds of threads: the Bluetooth callback thread, the two
 * java.util.Timer threads and the UI thread, which the code reaches through runOnUiThread.
 */
public class BluetoothMeasureActivity extends Activity {

    private final static String TAG = "BM";
    /**
     * enableCharacteristic writes the notification descriptor only for characteristics whose UUID
     * equals this one. displayGattServices and onCharacteristicChanged compare against a string
     * literal instead.
     */
    public static final UUID heartRateUuid = UUID.fromString(BleUuids.HEART_RATE_MEASUREMENT);

    /**
     * Static, so it holds the label found by the most recent onCreate of any instance. The
     * Bluetooth callback and the result dialog both write to it through runOnUiThread.
     */
    private static TextView heartRateLabel;
    private TimerView timerView;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private String connectedAddress;

    /**
     * Passed to startActivityForResult for the enable-Bluetooth prompt. onActivityResult has a
     * parameter with the same name, so it reads this field as this.requestCode.
     */
    private int requestCode = 0; //enable bluetooth
    /**
     * Seconds counted by measureTimer. displayGattServices sets it to 1 before the timer's first
     * tick, and the countdown shown is derived from it minus a 5-second warm-up.
     */
    private int elapsedSeconds = 0;
    /**
     * Fires every second to drive the countdown and, on its last tick, the analysis. It is created
     * in displayGattServices and cancelled at the end of the countdown, in onStop and in
     * onBackPressed.
     */
    private Timer measureTimer = null;
    /**
     * One-shot timer that starts the TimerView animation about two seconds after notifications are
     * enabled.
     */
    private Timer timerViewTimer = null;

    private Timer idleTimer = null;


    /**
     * Accepted RR intervals in milliseconds. Each one lies strictly between 350 and 2500 and
     * passed the 25% comparison against the previous accepted value. An empty list also tells the
     * scan callback and the scan timeout that no data has arrived yet.
     */
    private ArrayList<Double> rrIntervals;
    /**
     * Running sum of rrIntervals, with the same length because both lists are appended together.
     * For intervals 800 and 810 it holds 800 and 1610. It is passed with rrIntervals to
     * TrainingStatistics.computeSpectralRatio.
     */
    private ArrayList<Double> cumulativeRr;

    /**
     * Counts rejections since the last comparison that passed. An accepted comparison resets it to
     * 0.
     */
    private double consecutiveErrors = 0;
    /**
     * Number of 25% comparisons made, which happen only once rrIntervals holds at least two
     * values. It is the denominator of the stored confidence.
     */
    private double comparedCount = 0;
    /**
     * Rejected comparisons. It is the numerator of both the accuracy message and the stored
     * confidence.
     */
    private double errorCount = 0;
    /**
     * Every RR value above zero, counted whether or not it is later accepted. It is the
     * denominator of the accuracy that picks the result message.
     */
    private double rrCount = 0;

    private UserProfile userProfile;
    private ProgressDialog progressDialog = null;

    /**
     * Set to 1 in connect and to 2 or 0 in onConnectionStateChange.
     */
    private int connectionState = 0; // 0 disconnected, 1 connecting, 2 connected

    /**
     * Created in onCreate on the main thread, so the 45-second scan timeout posted through it runs
     * on the UI thread.
     */
    private Handler handler;
    /**
     * Style resources for the progress dialog and the alert dialogs, chosen in onCreate from the
     * night-mode preference.
     */
    private int progressDialogTheme, dialogTheme;

    /**
     * Address of the last device reported by the scan, stored before any of the filtering in the
     * scan callback.
     */
    private String scannedAddress;

    /**
     * The DISPLAY_SETTINGS_PREFERENCES file. Its integer settings count as on only when they equal
     * 2.
     */
    SharedPreferences preferences = null;
    final int defaultValue = 0;

    /**
     * Replaced in onCreate by the MEASUREMENT_DISPLAY_HEART_RATE preference. When false,
     * notifications still collect RR intervals but the live label is not updated.
     */
    private boolean displayHeartRate = true;
    private boolean vibrateEnabled, speechEnabled;
    /**
     * Name from the PAIRED_BLUETOOTH_SENSOR preference. A value longer than one character limits
     * the scan to a device with that name, compared ignoring case.
     */
    private String pairedSensorName = "";

    /**
     * Set by the scan callback as soon as it picks a device, before the connection succeeds. Later
     * scan results are then ignored, and only onStop and onBackPressed clear it.
     */
    boolean deviceConnected = false;
    /**
     * Set by the first heart-rate characteristic found in displayGattServices and not cleared
     * anywhere in this class. A repeated service discovery in the same instance therefore starts
     * no second set of timers.
     */
    boolean heartRateEnabled = false;

    /**
     * Replaced on every announceMessage call while speech is on. Its init listener reads this
     * field, so it refers to the newest engine.
     */
    TextToSpeech textToSpeech;


    /**
     * Starting a scan also posts a 45-second timeout that stops the scan whatever happened in
     * between. Stopping a scan removes only the scan itself; the timeout already posted still
     * runs.
     */
    private void setScanning(final boolean enable) {
        if (enable) {


            // After 45 s the scan is stopped. If no RR interval has been accepted by then, the
            // progress dialog is closed and a no-sensor dialog is shown. This also happens when a
            // device is connected but has not yet delivered usable intervals.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    bluetoothAdapter.stopLeScan(leScanCallback);

                    invalidateOptionsMenu();

                    // Any accepted interval means the measurement is under way, so the timeout
                    // then leaves the screen alone.
                    if (rrIntervals.size() == 0) {

                        try {
                            // progressDialog may already be null or dismissed by
                            // displayGattServices, so dismiss is wrapped in try.
                            progressDialog.dismiss();
                            progressDialog = null;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        try {

                            AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothMeasureActivity.this, dialogTheme);
                            builder.setMessage(R.string.bt_no_sensor_found);
                            builder.setCancelable(false);

                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // Closing the dialog only disconnects the GATT
                                            // connection, if any. The activity stays open.
                                            disconnect();
                                        }
                                    });

                            AlertDialog alert11 = builder.create();
                            alert11.show();

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                }
            }, 45000);

            // Uses the older startLeScan API with leScanCallback. The same callback object must be
            // passed to stopLeScan for the scan to be stopped.
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // Called for both start and stop so the options menu is rebuilt after the change.
        invalidateOptionsMenu();
    }

    /**
     * Called on a Bluetooth thread for each advertisement seen. All handling is moved to the UI
     * thread so that deviceConnected and the scan state are read and written on one thread.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            scannedAddress = device.getAddress();
                                // Only devices with an address and a non-empty name are
                                // considered, and only while no RR interval has been accepted.
                                // Unnamed advertisements are skipped even when no paired name is
                                // set.
                                if (scannedAddress != null && device.getName()!=null && device.getName().length() > 0 && rrIntervals.size() == 0) {



                                    // With a stored paired name, a device of any other name
                                    // returns early and the scan keeps running. Without one, the
                                    // first named device found is taken.
                                    if (pairedSensorName.length() > 1) {
                                        if (pairedSensorName.trim().equalsIgnoreCase(device.getName())) {

                                            // deviceConnected guards against a second connect from
                                            // advertisements that were already queued when the
                                            // scan was stopped.
                                            if (!deviceConnected) {

                                                // The scan is stopped before connecting. The
                                                // 45-second timeout posted earlier still fires
                                                // later.
                                                setScanning(false);

                                                if (TrainingFormatter.debugLogging) {
                                                    Toast.makeText(BluetoothMeasureActivity.this, getString(R.string.bt_connected) + " ["+device.getName()+"]", Toast.LENGTH_LONG).show();
                                                }

                                                if (TrainingFormatter.debugLogging) {
                                                    Log.i(TAG, "CONNECT");
                                                }

                                            } else {

                                                return;

                                            }

                                        } else {
                                            return;
                                        }

                                    } else {

                                        if (!deviceConnected) {

                                            setScanning(false);

                                            if (TrainingFormatter.debugLogging) {
                                                Toast.makeText(BluetoothMeasureActivity.this, getString(R.string.bt_connected) + " ["+device.getName()+"]", Toast.LENGTH_LONG).show();
                                            }

                                            if (TrainingFormatter.debugLogging) {
                                                Log.i(TAG, "CONNECT");
                                            }

                                        } else {

                                            return;

                                        }

                                    }


                                    // Marked before connect returns, so even a failed connect
                                    // blocks any further device choice until onStop or
                                    // onBackPressed.
                                    deviceConnected = true;

                                    connect(scannedAddress);
                                }


                        }
                    });
                }



            };


    /**
     * Needs the adapter enabled. If it is off, the method asks the user to enable it and returns,
     * and onActivityResult calls it again after a positive answer. Once Bluetooth is on, it shows
     * the searching dialog, drops any existing connection and starts a scan.
     */
    private void configureBluetooth() {

        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "configureBTandScan");
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // With no Bluetooth adapter on the device the method ends quietly, with no dialog and no
        // scan.
        if (bluetoothAdapter == null) {
            return;
        }

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // When the prompt returns with Bluetooth turned on, onActivityResult calls this
            // method again. The scan below does not start on this first pass.
            startActivityForResult(enableBtIntent, requestCode);
            return;
        }

        // The dialog is created only once. A second pass after the enable prompt reuses the one
        // shown before, if it is still set.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(BluetoothMeasureActivity.this, progressDialogTheme);

            progressDialog.setTitle(R.string.bt_looking);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);

            progressDialog.show();
        }

        // Any GATT connection held from an earlier attempt is disconnected before the new scan, so
        // only one device is left delivering notifications.
        disconnect();

        setScanning(true);


    }

    /**
     * Only calls gatt.disconnect. The STATE_DISCONNECTED callback then sets connectionState to 0.
     * When no connection was ever made, only a log line is written.
     */
    public void disconnect() {
        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, " disconnect ");
        }

        if (bluetoothAdapter == null || gatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return;
        }

        gatt.disconnect();
    }

    /**
     * Subscribing takes two steps. setCharacteristicNotification makes Android deliver changes to
     * onCharacteristicChanged, and writing the client-configuration descriptor asks the sensor to
     * send them. The descriptor write is done only for the heartRateUuid characteristic.
     */
    public void enableCharacteristic(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);

        if (heartRateUuid.equals(characteristic.getUuid())) {
            if (TrainingFormatter.debugLogging) {
                Log.i(TAG, "setCharacteristicNotification heart rate measurement");
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                    .fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG));

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // The descriptor write is asynchronous. Its outcome is not checked here because the
            // descriptor-write callback is not overridden.
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns false, with no connection, when the adapter or address is missing or no device is
     * returned for the address. Otherwise it opens a GATT connection, records the address and
     * marks the state as connecting (1). The scan callback ignores the return value.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");

            if (TrainingFormatter.debugLogging) {
                Toast.makeText(BluetoothMeasureActivity.this, "BluetoothAdapter not initialized or unspecified address", Toast.LENGTH_LONG).show();
            }

            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            if (TrainingFormatter.debugLogging) {
                Toast.makeText(BluetoothMeasureActivity.this, "Device not found.  Unable to connect", Toast.LENGTH_LONG).show();
            }

            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(this, false, gattCallback);
        if (TrainingFormatter.debugLogging) {
            Toast.makeText(BluetoothMeasureActivity.this, "Trying to create a new connection", Toast.LENGTH_LONG).show();
        }
        // connectedAddress is only recorded here.
        connectedAddress = address;
        connectionState = 1;
        // connectGatt has already started the connection. This extra connect call also goes to the
        // same BluetoothGatt object.
        gatt.connect();
        return true;
    }

    /**
     * Runs on a Bluetooth binder thread, not the UI thread. Toasts are sent through runOnUiThread,
     * and service discovery is posted to the main looper. Chain: connected, then discoverServices,
     * then onServicesDiscovered, then displayGattServices, then notifications in
     * onCharacteristicChanged.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (TrainingFormatter.debugLogging) {
                                Toast.makeText(BluetoothMeasureActivity.this, "newState " , Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // Only the connected and disconnected states are handled. The status argument
                    // is not checked, so a connection reported with an error status still starts
                    // service discovery.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connectionState = 2;
                        if (TrainingFormatter.debugLogging) {
                            Log.i(TAG, "Connected to GATT server.");
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (TrainingFormatter.debugLogging) {
                                    Toast.makeText(BluetoothMeasureActivity.this, "Connected to GATT server " , Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (TrainingFormatter.debugLogging) {
                                    Toast.makeText(BluetoothMeasureActivity.this, "Attempting to start service discovery " , Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        try {
                            // Blocks the callback thread for 600 ms before discovery is requested.
                            // If the sleep is interrupted, the trace is printed and discovery is
                            // still posted.
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A Handler on the main looper runs discoverServices on the UI thread. It
                        // uses the activity's gatt field, not the callback's parameter.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 BluetoothMeasureActivity.this.gatt.discoverServices();
                                             }
                                         }
                        );


                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Only the state is reset. Timers, lists and deviceConnected stay as they
                        // are, so a countdown already running continues to its end.
                        connectionState = 0;
                        if (TrainingFormatter.debugLogging) {
                            Log.i(TAG, "Disconnected from GATT server.");
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (TrainingFormatter.debugLogging) {
                                    Toast.makeText(BluetoothMeasureActivity.this, "Disconnected from GATT server " , Toast.LENGTH_LONG).show();
                                }
                            }
                        });


                    }
                }

                // Services are read back through getSupportedServices from the activity's gatt
                // field. On a failed discovery only a log line is written and no measurement
                // starts.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.i(TAG, "onServicesDiscovered");
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        Log.i(TAG, "BluetoothGatt.GATT_SUCCESS");

                        displayGattServices(getSupportedServices());

                    } else {
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                    }
                }


                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                }

                // Handles a notification from the heart-rate characteristic. The first byte holds
                // flags, followed by the heart rate and optional fields, then RR values of two
                // bytes each. Accepted intervals go into rrIntervals and cumulativeRr, and the
                // live heart-rate label is updated.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

                    final String characteristicUuid = characteristic.getUuid().toString().trim();

                    if ("00002a37-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(characteristicUuid)) {

                        // A notification with an empty value would throw here, because byte 0 is
                        // read without a length check.
                        final int flag = characteristic.getValue()[0];
                        int format = -1;

                        // The value width for the heart rate comes from bit 0 of the flags, the
                        // first byte of the payload.
                        if ((flag & 0x01) != 0) {
                            format = BluetoothGattCharacteristic.FORMAT_UINT16;
                        } else {
                            format = BluetoothGattCharacteristic.FORMAT_UINT8;
                        }

                        // The heart rate starts at offset 1, right after the flags byte, and is
                        // one or two bytes wide depending on flag bit 0.
                        int heartRateRead = characteristic.getIntValue(format, 1);


                        byte[] data = characteristic.getValue();

                        // The same first byte is read again, this time after a length check. The
                        // flags tested below come from this copy.
                        byte flags = 0x00;

                        if (characteristic.getValue().length > 0) {
                            flags = characteristic.getValue()[0];
                        }

                        if (TrainingFormatter.debugLogging) {
                            Log.i(TAG, "flag " + flag  + " byte 0 "+flags);
                        }

                        if (data != null && data.length > 0) {

                            // index counts the heart-rate bytes beyond the first, so it is 0 for
                            // an 8-bit value and 1 for a 16-bit one. The reads below add 2 for the
                            // flags byte and the first heart-rate byte.
                            int index = format == BluetoothGattCharacteristic.FORMAT_UINT16 ? 1 : 0;

                            // Bit 3 of the flags: energy expenditure field present
                            if ((flags & 8) == 0) {
                                if (TrainingFormatter.debugLogging) {
                                    Log.i(TAG, "energy expenditure not present?");
                                }
                            } else {
                                // An energy-expenditure field takes two more bytes, which pushes
                                // the first RR read, for example, from offset 2 to offset 4.
                                index += 2;
                                if (TrainingFormatter.debugLogging) {
                                    Log.i(TAG, "energy expenditure present?");
                                }
                            }


                            // Declared once per notification, so when rrIntervals has fewer than
                            // two entries, the result of an earlier comparison in the same packet
                            // is kept.
                            boolean isAccepted = true;

                            // Each pass reads a 16-bit RR value at index + 2 and steps by two
                            // bytes. The loop stops while at least two bytes remain past index, so
                            // with no energy field the first RR is read at offset 2 (3 after a
                            // 16-bit heart rate).
                            for (; index < data.length - 2; index = index + 2) {


                                int rrVal = characteristic.getIntValue(
                                        BluetoothGattCharacteristic.FORMAT_UINT16, index + 2);


                                // RR values arrive in 1/1024 s units
                                int msec = (int) ((rrVal / 1024.0) * 1000);

                                // For example, a raw value of 820 gives 820 / 1024 × 1000 ≈ 800.8,
                                // which truncates to 800 ms. A raw 0 gives 0 and is skipped
                                // without being counted.
                                if ((double)msec >0.1) {

                                    rrCount++;

                                    if (TrainingFormatter.debugLogging) {
                                        Log.d(TAG, String.format("Received rr %d: %d", index / 2 + 1, rrVal));
                                    }

                                    // The first two accepted intervals are taken without
                                    // comparison, because there must be at least two before the
                                    // rule applies.
                                    if (rrIntervals.size() >= 2) {

                                        int currentIntervalValue, previousIntervalValue, rejectBand;

                                        //Calculate current-last difference on previous valid RR interval
                                        previousIntervalValue = (int) rrIntervals.get(rrIntervals.size() - 1).doubleValue();
                                        currentIntervalValue = msec;

                                        // The comparison is made against the last accepted
                                        // interval, not the last one received. A run of rejected
                                        // values therefore keeps being measured against the same
                                        // reference.
                                        int difference = previousIntervalValue - currentIntervalValue;

                                        if (difference < 0) {
                                            //Absolute value
                                            difference = -difference;
                                        }

                                        //Reject intervals differing more than 25% from the previous one
                                        rejectBand = (int) (previousIntervalValue * 0.25);

                                        // Example: with a previous value of 800 the band is 200. A
                                        // new value of 1050 differs by 250 and is rejected, while
                                        // 950 differs by 150 and is accepted.
                                        comparedCount++;
                                        if (difference > rejectBand) {
                                            errorCount++;
                                            consecutiveErrors++;
                                            if (TrainingFormatter.debugLogging) {
                                                Log.i(TAG, " Error " + errorCount + " (" + rrCount + ")");
                                            }

                                            isAccepted = false;

                                        } else {
                                            //valid values reset errors
                                            consecutiveErrors = 0;
                                            isAccepted = true;
                                        }
                                    }


                                    // The range 350 to 2500 ms, exclusive at both ends,
                                    // corresponds to about 171 down to 24 beats per minute (60000
                                    // / 350 and 60000 / 2500). Values outside it are dropped
                                    // silently, and rrCount has already counted them.
                                    if (isAccepted && msec > 350 && msec < 2500) {

                                        // Each accepted value extends the running sum. With
                                        // earlier entries 800 and 1610, a new 790 adds 2400.
                                        if (cumulativeRr.size() > 0) {
                                            Double cRr = cumulativeRr.get(cumulativeRr.size() - 1) + new Double(msec);

                                            cumulativeRr.add(cRr);
                                        } else {
                                            cumulativeRr.add(new Double(msec));
                                        }

                                        // Added after cumulativeRr, so both lists always have the
                                        // same length.
                                        rrIntervals.add(new Double(msec));


                                    }
                                }

                            }


                        }


                        final int displayedHr;


                        // Once an interval has been accepted, the label shows the rate derived
                        // from the latest interval. For example, 800 ms gives 60000 / 800 = 75.
                        // Before that it shows the rate the sensor sent.
                        if (displayHeartRate) {
                            if (rrIntervals.size() > 0) {
                                //per record
                                displayedHr = (int) (60000.0 / rrIntervals.get(rrIntervals.size() - 1).doubleValue());
                            } else {
                                //per tick
                                displayedHr = heartRateRead;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A value of 0 is not shown, so the label keeps its previous
                                    // text.
                                    if (displayedHr > 0) {
                                        heartRateLabel.setText("" + displayedHr);
                                    }
                                }
                            });

                        }
                    }


                }

            };


    /**
     * Runs on the Bluetooth callback thread from onServicesDiscovered. For the first heart-rate
     * characteristic found, it subscribes to notifications, closes the searching dialog, announces
     * the start and creates both timers. Any other characteristic is ignored. A null list returns
     * at once.
     */
    void displayGattServices(List<BluetoothGattService> bluetoothGattServices) {
        if (bluetoothGattServices == null) return;
        String uuid = null;

        Log.i(TAG, "displayGattServices");

        for (BluetoothGattService gattService : bluetoothGattServices) {

            for (final BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                uuid = gattCharacteristic.getUuid().toString();

                // heartRateEnabled makes sure only one heart-rate characteristic is subscribed,
                // even if more than one service exposes it.
                if (!heartRateEnabled && gattCharacteristic.getUuid().toString().trim().equalsIgnoreCase("00002a37-0000-1000-8000-00805f9b34fb")) {
                    heartRateEnabled = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (TrainingFormatter.debugLogging) {
                                Toast.makeText(BluetoothMeasureActivity.this, "Enable reading heart rate", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    if (TrainingFormatter.debugLogging) {
                        Log.i(TAG, "activate heart rate characteristic");
                    }

                    // Notifications begin as soon as the descriptor write completes. RR intervals
                    // are collected from then on, including during the warm-up seconds before the
                    // countdown shows a number.
                    enableCharacteristic(gattCharacteristic, true);


                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    final TextView instructionsLabel = (TextView) findViewById(R.id.textInstructionsLabel);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            instructionsLabel.setText(getString(R.string.measure_breathe_freely));
                        }
                    });

                    // The increment here and the first timer tick, which runs at once, bring the
                    // counter to 2, so the warm-up shows "-" for three ticks (counter values 2, 3
                    // and 4).
                    elapsedSeconds = elapsedSeconds + 1;


                    final int totalSeconds;

                    // A time constant of 0 means 45 seconds. Any other value counts as minutes, so
                    // 2 gives 120 seconds.
                    if (userProfile.getTimeConstant() == 0) {
                        totalSeconds = 45;
                    } else {
                        totalSeconds = userProfile.getTimeConstant() * 60;
                    }

                        // Only durations of up to 60 s, or of exactly 120, 180 or 300 s, get a
                        // start announcement. Other durations start silently.
                        if (totalSeconds <= 60) {
                            announceMessage(getString(R.string.measure_message_start_1));
                        }else if (totalSeconds == 120) {
                            announceMessage(getString(R.string.measure_message_start_2));
                        }else if (totalSeconds == 180) {
                            announceMessage(getString(R.string.measure_message_start_3));
                        }else if (totalSeconds == 300) {
                            announceMessage(getString(R.string.measure_message_start_5));
                        }



                    final TextView timerLabel = (TextView) findViewById(R.id.textTimerLabel);

                    // Both timers run on their own threads. All view updates from them go through
                    // runOnUiThread.
                    measureTimer = new Timer();
                    timerViewTimer = new Timer();


                    // Example with 45 seconds: the label shows 45 when the counter reaches 5,
                    // counts down to 1 at 49, and at 50 the measurement ends. Since the counter
                    // equals the tick number plus 2, that is the tick at about 48 seconds.
                    measureTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override

                        public void run() {

                            elapsedSeconds = elapsedSeconds + 1;

                            // The first seconds are a warm-up before the countdown starts
                            if (elapsedSeconds < 5) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timerLabel.setText("-");

                                    }
                                });
                                return;
                            }

                            // The number shown is the seconds left: totalSeconds minus the seconds
                            // elapsed since the warm-up.
                            if (totalSeconds - (elapsedSeconds - 5) > 0) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timerLabel.setText("" + (totalSeconds - (elapsedSeconds - 5)));
                                    }
                                });
                            } else {

                                // Cancelling from inside its own task stops later ticks. The
                                // current tick still runs to its end.
                                measureTimer.cancel();

                                if (timerViewTimer != null)
                                { timerViewTimer.cancel(); }

                                if (measureTimer != null)
                                { measureTimer.cancel(); }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timerLabel.setText("-");
                                        instructionsLabel.setText(getString(R.string.bt_completed));
                                    }
                                });

                                // Disconnecting stops new notifications. The rest of this tick
                                // then reads rrIntervals as it stands.
                                disconnect();

                                announceMessage(getString(R.string.measure_finished));

                                if (TrainingFormatter.debugLogging) {
                                    Log.i(TAG, "Finished, compute features and stuff (then create measurement, and store it but ..)");
                                }

                                if (TrainingFormatter.debugLogging) {
                                    Log.i(TAG, "RR intervals " + rrIntervals.size());
                                }

                                // With no accepted intervals, the user gets a no-data dialog and
                                // can only close the screen. Otherwise the statistics and result
                                // dialog are built on the UI thread.
                                if (rrIntervals != null && rrIntervals.size() > 0) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Every statistic comes from the accepted intervals
                                                // only. The rejected values counted in errorCount
                                                // never enter them.
                                                double mean = TrainingStatistics.arithmeticMean(rrIntervals);
                                                double stdDev = TrainingStatistics.stdDev(rrIntervals);
                                                double rmssd = TrainingStatistics.rmssd(rrIntervals);
                                                double rmssdInt = TrainingStatistics.robustRmssd(rrIntervals);
                                                double pNN50Int =TrainingStatistics.percentLargeChanges(rrIntervals);
                                                // Runs before the three parameterless getters that
                                                // follow, which return the low-frequency,
                                                // high-frequency and ratio values. Keep this call
                                                // first when reordering these lines.
                                                TrainingStatistics.computeSpectralRatio(rrIntervals,cumulativeRr);
                                                double lf = TrainingStatistics.getLowFrequencyPower();

                                                double hf = TrainingStatistics.getHighFrequencyPower();
                                                double lfhf = TrainingStatistics.getLfHfRatio();

                                                // The average rate comes from the mean interval. For
                                                // example, a mean of 857 ms gives 60000 / 857 ≈ 70
                                                // bpm.
                                                double ihr =  60000.0 / mean;

                                                if (TrainingFormatter.debugLogging) {
                                                    Log.i(TAG, "Curr HR " + ihr+" rMSSD "+rmssd);
                                                }

                                                heartRateLabel.setText("" + (int) ihr);

                                                // The score is the value stored as recovery points
                                                // and shown when the score display is on.
                                                double score = TrainingStatistics.ageAdjustedLogRmssd(rmssd, userProfile);

                                                if (TrainingFormatter.debugLogging) {
                                                    Log.i(TAG, "Curr recoveryPoints " + score);
                                                }



                                                // Example: 100 positive RR values with 10 rejections
                                                // give 0.9, which falls between 0.8 and 0.92 and
                                                // selects measure_message_2. Below 0.8 picks
                                                // measure_message_3, and 0.92 or more picks
                                                // measure_message_1.
                                                double accuracy = 1 - (errorCount / rrCount);

                                                String message;

                                                if (accuracy < 0.8) {
                                                    message = getString(R.string.measure_message_3);
                                                } else if (accuracy < 0.92) {
                                                    message = getString(R.string.measure_message_2);
                                                } else {
                                                    message = getString(R.string.measure_message_1);
                                                }

                                                // Only when MEASUREMENT_DISPLAY_SCORE is 2 does the
                                                // message add the score and heart rate, each to at
                                                // most one decimal place.
                                                if (preferences.getInt("MEASUREMENT_DISPLAY_SCORE", defaultValue) == 2) {

                                                    DecimalFormat decimalFormat = new DecimalFormat("#.#");
                                                    message = message + "\n" + "HRV: " + decimalFormat.format(score) + " Recovery Points";


                                                    decimalFormat = new DecimalFormat("#.#");
                                                    message = message + "\n" + "HR: " + decimalFormat.format(ihr) + " bpm";

                                                }

                                                // If the activity is already finishing, no dialog is
                                                // shown and the results are neither stored nor
                                                // offered.
                                                if (!isFinishing()) {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothMeasureActivity.this,dialogTheme);
                                                    builder.setMessage(message);
                                                    builder.setCancelable(false);

                                                    String value = getString(R.string.measure_store);
                                                    builder.setPositiveButton(
                                                            value,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {

                                                                    dialog.cancel();

                                                                    // Storing does not create a record. It overwrites
                                                                    // the fields of the summary returned by
                                                                    // BackendlessSync.getLatestSummary, marks it not
                                                                    // uploaded, and writes it through DailySummaryDao.
                                                                    // If no summary is returned, nothing is saved and
                                                                    // the screen still closes.
                                                                    DailySummary dRec = BackendlessSync.getLatestSummary(BluetoothMeasureActivity.this);

                                                                    if (dRec != null) {
                                                                        dRec.setAvnn(mean);
                                                                        dRec.setSdnn(stdDev);
                                                                        dRec.setRmssd(rmssd);
                                                                        dRec.setRmssd2((int) rmssdInt);


                                                                        dRec.setPnn50(pNN50Int);


                                                                        dRec.setLf(lf);
                                                                        dRec.setHf(hf);
                                                                        dRec.setLfhf(lfhf);
                                                                        dRec.setIsOrthostatic(0);

                                                                        //confidence
                                                                        dRec.setConfidence((1 - (errorCount / Math.max(comparedCount, 1))));

                                                                        // Confidence divides by the number of comparisons,
                                                                        // with a floor of 1. For example, 10 rejections in
                                                                        // 98 comparisons give 1 − 10/98 ≈ 0.898, and no
                                                                        // comparisons give 1.
                                                                        dRec.setRecoveryPoints(score);

                                                                        dRec.setHeartrate(ihr);
                                                                        dRec.setHeartratePresent(1);
                                                                        dRec.setHr(ihr);


                                                                        dRec.setHeartrateTimestamp(new Date());
                                                                        dRec.setUploaded(0);

                                                                        // The DAO is opened just for this update and closed
                                                                        // right after.
                                                                        DailySummaryDao ds = new DailySummaryDao(BluetoothMeasureActivity.this);

                                                                        ds.open();
                                                                        ds.update(dRec.getId(), dRec);
                                                                        ds.close();
                                                                    }

                                                                    finish();

                                                                }
                                                            });

                                                    builder.setNegativeButton(
                                                            getString(R.string.measure_delete),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                    // Deleting only closes the screen. The computed
                                                                    // values are discarded.
                                                                    finish();



                                                                }
                                                            });

                                                    AlertDialog alert11 = builder.create();
                                                    alert11.show();
                                                }

                                            }
                                        });


                                } else {

                                    // Reached when rrIntervals is empty at the end of the
                                    // countdown, for example when every value fell outside 350 to
                                    // 2500 ms.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (!isFinishing()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothMeasureActivity.this, dialogTheme);
                                                builder.setMessage(R.string.bt_norr);
                                                builder.setCancelable(false);

                                                builder.setPositiveButton(
                                                        "OK",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                                finish();

                                                            }
                                                        });

                                                AlertDialog alert11 = builder.create();
                                                alert11.show();
                                            }

                                        }
                                    });

                                }

                            }

                        }
                    }, 0, 1*1000);


                    // Starts the TimerView animation with the full duration about 2 seconds after
                    // notifications are enabled, close to when the numeric countdown leaves its
                    // warm-up.
                    timerViewTimer.schedule(new TimerTask() {
                                         @Override
                                         public void run() {


                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     timerView = (TimerView) findViewById(R.id.timer);
                                                     timerView.start(totalSeconds);
                                                 }
                                             });

                                         }
                                     },

                            2005
                    );
                }

            }
        }

    }


    /**
     * Each call with speech on creates a new TextToSpeech engine. The message is spoken only after
     * that engine's onInit reports success and a usable language. Vibration, when on, happens at
     * once and independently of speech.
     */
    private void announceMessage(final String msg) {

        if (speechEnabled) {


            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {

                    if (status == TextToSpeech.SUCCESS) {

                        // US English is set first. An Italian or Spanish system language then
                        // replaces it with Italian or Spain Spanish, and the result of the last
                        // setLanguage call decides whether to speak.
                        int result = textToSpeech.setLanguage(Locale.US);

                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {

                            result = textToSpeech.setLanguage(Locale.ITALIAN);

                        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {

                            Locale locSpanish = new Locale("es", "ES");
                            result = textToSpeech.setLanguage(locSpanish);

                        }

                        // A missing or unsupported language skips speaking. Only a debug log line
                        // is written.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                            if (TrainingFormatter.debugLogging) {
                                Log.i("error", "This Language is not supported");
                            }

                        } else {

                            String message = msg;

                            // QUEUE_ADD puts the message after any speech already queued on this
                            // engine.
                            textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null);

                        }

                    } else {

                        if (TrainingFormatter.debugLogging) {
                            Log.i("error", "Initilization Failed!");
                        }

                    }

                }
            });

        }

        // Vibrates for half a second on every announcement when the MEASUREMENT_DISPLAY_VIBRATION
        // preference is 2.
        if (vibrateEnabled) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 500 milliseconds
            v.vibrate(500);
        }

    }


    /*
        Returns the services discovered on the connected device,
        or null when no connection has been made.
    */
    public List<BluetoothGattService> getSupportedServices() {

        if (gatt == null) return null;

        return gatt.getServices();
    }





    /**
     * Handles the answer to the enable-Bluetooth prompt. A refusal, or any other request code,
     * leaves the screen without a scan or a searching dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "Activity return");
        }

        // requestCode is 0, the code used by the enable-Bluetooth prompt. configureBluetooth runs
        // again only if the user accepted.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {

            if (TrainingFormatter.debugLogging) {
                Log.i(TAG, "Activity return REQUEST_ENABLE_BT");
            }
            //permission to enable bluetooth, now trying to connect
            configureBluetooth();
        }

    }

    /**
     * Stops the scan, disconnects, cancels both timers and clears the collected intervals before
     * the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {

        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "onBackPressed");

        }
        // The adapter is null if configureBluetooth never ran, for example when the sensor setting
        // is not 1.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        disconnect();
        disconnect();

        if (measureTimer != null) {
            measureTimer.cancel();
        }

        if (timerViewTimer != null) {
            timerViewTimer.cancel();
        }

        // These resets match the ones in onStop. The error counters keep their values.
        elapsedSeconds = 0;
        rrIntervals = new ArrayList<Double>();
        cumulativeRr = new ArrayList<Double>();
        deviceConnected = false;


        super.onBackPressed();
    }

    /**
     * Loads the theme, settings and the first user, then decides whether Bluetooth setup can
     * begin. Setup starts here only when location permission is already granted (or not needed
     * below API 23) and the user's sensor setting is 1. Otherwise it waits for
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_measure_hrv);

        // Keeps the display on during the measurement.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "onCreate");
        }

        preferences = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);

        boolean isNightModeEnabled = false;
        // Night mode counts as on only when USE_NIGHT_MODE is 2.
        int nightModeInt = preferences.getInt("USE_NIGHT_MODE", 0);

        if (nightModeInt == 2) {
            isNightModeEnabled = true;
        } else {
            isNightModeEnabled = false;
        }


        if (isNightModeEnabled) {

            // Night mode also recolours the layout, its text and its three blocks. Day mode keeps
            // the layout's own colours.
            progressDialogTheme = R.style.CustomAlertDialogNight;
            dialogTheme = R.style.AlertDialogDark;

            int foreColor = ThemeHelper.getLightColorAlt(this);
            int backColor = ThemeHelper.getDarkColorAlt(this);

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.activity_measure_hrv);

            rl.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));

            ThemeHelper.setTextColorRecursive(rl, foreColor, ContextCompat.getColor(this, R.color.color_dark_gray));

            LinearLayout block1 = (LinearLayout) findViewById(R.id.measure_hrv_block_rect_hor1);
            block1.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

            LinearLayout block2 = (LinearLayout) findViewById(R.id.measure_hrv_block_rect_hor2);
            block2.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));


            LinearLayout block3 = (LinearLayout) findViewById(R.id.measure_hrv_block_messages);
            block3.setBackground(ContextCompat.getDrawable(this, R.drawable.block_messages_inverted));
        } else {
            // progressDialogTheme stays 0 in day mode. Android's Dialog treats a theme of 0 as the
            // context's default dialog theme.
            dialogTheme = R.style.AlertDialogLight;
        }


        // An empty preference means no paired sensor, so the scan takes the first named device.
        pairedSensorName = preferences.getString("PAIRED_BLUETOOTH_SENSOR", "");

        UserDao userDao = new UserDao(this);
        userDao.open();
        List<UserProfile> users = userDao.getAllUsers();
        // The measurement uses the first stored user. getAllUsers must return at least one
        // profile, or get(0) throws.
        userProfile = users.get(0);
        userDao.close();

        elapsedSeconds = 0;
        rrIntervals = new ArrayList<Double>();
        cumulativeRr = new ArrayList<Double>();
        // The error counters are reset only here. comparedCount and consecutiveErrors start at 0
        // when the field is created.
        errorCount = 0;
        rrCount = 0;

        // Created on the main thread in onCreate, so the scan timeout runs on the UI thread.
        handler = new Handler();

        deviceConnected = false;


        // The live heart-rate label is updated only when this preference is 2.
        if (preferences.getInt("MEASUREMENT_DISPLAY_HEART_RATE", defaultValue) == 2) {
            displayHeartRate = true;
        } else {
            displayHeartRate = false;
        }

        if (preferences.getInt("MEASUREMENT_DISPLAY_VIBRATION", defaultValue) == 2) {
            vibrateEnabled = true;

        } else {
            vibrateEnabled = false;
        }


        // Spoken announcements follow the user profile's audio setting, not the preferences file.
        if (userProfile.getAudio() == 1) {
            speechEnabled = true;
        } else {
            speechEnabled = false;
        }

        // Assigned before the permission check, so the label is set even when onCreate returns
        // early.
        heartRateLabel = (TextView) findViewById(R.id.textHeartrateLabel);


        // From API 23 on, BLE scanning here needs coarse location, which is checked at runtime
        // before any Bluetooth setup.
        if (Build.VERSION.SDK_INT >= 23) {


            int permissionCheck = this.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");

            // checkCallingOrSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is
            // held, so any other value means it is missing.
            if (permissionCheck != 0) {

                    String[] permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};
                    // Request code 1 is the case handled in onRequestPermissionsResult. onCreate
                    // returns here and Bluetooth setup continues there.
                    requestPermissions(permissions, 1);

                    return;
            }

                // A sensor setting other than 1 leaves Bluetooth untouched, and nothing more
                // happens on this screen.
                if (userProfile.getSensor() == 1) {

                    if (TrainingFormatter.debugLogging) {
                        Log.i(TAG, "configureBTandScan() [permission already granted] ");
                    }

                    configureBluetooth();

                }

        } else {

            if (userProfile.getSensor() == 1) {

                if (TrainingFormatter.debugLogging) {
                    Log.i(TAG, "configureBTandScan() ");
                }

                configureBluetooth();
            }

        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles request code 1 from onCreate. A grant starts configureBluetooth when the sensor
     * setting is 1. A denial, or an empty result from a cancelled request, shows an explanation,
     * and no scan starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    // permission was granted

                        if (userProfile.getSensor() == 1) {
                            configureBluetooth();
                        }

                } else {
                    // Dismissing this dialog leaves the activity open with no scan, so the
                    // measurement screen remains idle.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothMeasureActivity.this, dialogTheme);

                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to use bluetooth and connect to a sensor.");
                    builder.setPositiveButton(android.R.string.ok, null);

                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(final DialogInterface dialog) {
                        }
                    });

                    builder.show();
                }
                return;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "super.onResume() ");
    }

    /**
     * Leaving the screen ends the measurement. It disconnects, stops both timers and drops the
     * collected intervals, so returning does not resume a countdown in progress.
     */
    @Override
    protected void onStop() {
        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "onStop");
        }

        // Only disconnects. A scan still running is not stopped here; the 45-second timeout stops
        // it.
        disconnect();

        if (measureTimer != null) {
            measureTimer.cancel();
        }

        if (timerViewTimer != null) {
            timerViewTimer.cancel();
        }

        // heartRateEnabled is not reset here, so service discovery in this same instance after a
        // stop does not start new timers.
        elapsedSeconds = 0;
        rrIntervals = new ArrayList<Double>();
        cumulativeRr = new ArrayList<Double>();
        deviceConnected = false;


        super.onStop();
    }





}
