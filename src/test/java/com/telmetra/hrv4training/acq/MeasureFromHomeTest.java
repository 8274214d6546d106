package com.telmetra.hrv4training.acq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.StandInStrap;
import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.acq.bluetooth.BleUuids;
import com.telmetra.hrv4training.acq.camera.CameraHrvActivity;
import com.telmetra.hrv4training.acq.camera.CExplanationActivity;
import com.telmetra.hrv4training.acq.measure.Activity_SearchUiHeartRateSampler;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One measurement a mode, each started from Home's measure button with the user's default mode and
 * the 45 s duration (the camera's first one is the practice run). The screens time the measurement with java.util.Timer, so each test runs for
 * about 50 s of real time while the main looper is advanced along with it. The spoken start cue and
 * the ANT+ search screen need no measuring run.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureFromHomeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void antStrapRrIntervalsGiveTodaysHeartRateAndRmssd() throws Exception {
        // Alternating 800/900 ms: mean 850 ms (70.6 bpm), every successive difference 100 ms.
        StandInStrap.rrIntervalsMs.clear();
        for (int i = 0; i < 80; i++) StandInStrap.rrIntervalsMs.add(i % 2 == 0 ? 800.0 : 900.0);
        // Artifacts: six of 2000 ms change over 75% and are rejected, one of 300 ms is out of range;
        // none counts. Six rejected of about 50 received keeps under 92%: "good" quality.
        for (int k = 12; k <= 42; k += 6) StandInStrap.rrIntervalsMs.add(k, 2000.0);
        // Index 21 lies between the 2000s at 18 and 24, so the last four shift up by one; 87
        // values in all.
        StandInStrap.rrIntervalsMs.add(21, 300.0);
        // Yesterday's row, at its day's start: Measure makes today's row beside it.
        DailySummaryDao dao = new DailySummaryDao(context);
        dao.open();
        Date yesterday = DateUtils.addMinutes(DateUtils.startOfDay(new Date()), -24 * 60);
        // The id is kept to show later that yesterday's row is the same row and was not replaced.
        long yesterdayId = dao.insert(yesterday, "runner@example.org").getId();
        dao.close();
        // Taken before measuring so it bounds the stored measurement time from below.
        Date started = new Date();
        Activity screen = measureFromHome(2);
        AlertDialog result = awaitResult(screen, null, screen.getString(R.string.measure_store));
        assertEquals(screen.getString(R.string.measure_message_2), shadowOf(result).getMessage().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the store button finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        DailySummary today = BackendlessSync.getLatestSummary(context);
        assertEquals(DateUtils.startOfDay(new Date()), today.getTimestamp());
        assertEquals(0, BackendlessSync.getSummaryForDate(yesterday, context).getHeartrate(), 0);
        assertEquals(yesterdayId, BackendlessSync.getSummaryForDate(yesterday, context).getId());
        // 60000 / 850 = 70.59 bpm.
        assertEquals(60000 / 850.0, today.getHeartrate(), 0.6);
        // rmssd divides the squared differences by their count minus one: a little over 100.
        assertEquals(101, today.getRmssd(), 1);
        // The measurement keeps the time it was taken (the day's row keeps its day's start).
        assertTrue(!today.getHeartrateTimestamp().before(started) && !today.getHeartrateTimestamp().after(new Date()));
        // The confidence counts the six rejected beats of about 50 compared.
        assertEquals(1 - 6 / 50.0, today.getConfidence(), 0.03);
    }

    @Test
    public void antStrapWithFiveMinutesAndAudioSpeaksTheFiveMinuteCueAsTheCountdownStarts() throws Exception {
        StandInStrap.rrIntervalsMs.clear();
        // A single interval is enough because the test stops once the cue is spoken.
        StandInStrap.rrIntervalsMs.add(800.0);
        // Makes US report as available, so a language check for it succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Activity screen = measureFromHome(2, 5, 1);
        // One second of looper time lets the countdown start and create the speech instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(speech);
        // onInit is called here by hand with SUCCESS; the spoken text is checked after it.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(screen.getString(R.string.measure_message_start_5), shadowOf(speech).getLastSpokenText());
        // Leaves the screen instead of waiting out the five minutes.
        screen.onBackPressed();
    }

    @Test
    public void antSearchScreenShowsTheConnectedStrapOrTheFailedRequest() throws Exception {
        Intent search = new Intent().setClassName(context, Activity_SearchUiHeartRateSampler.class.getName());
        // Fails here if the manifest does not declare the search screen.
        assertNotNull(context.getPackageManager().resolveActivity(search, 0));
        StandInStrap.rrIntervalsMs.clear();
        StandInStrap.rrIntervalsMs.add(800.0);
        assertEquals("Connected: TRACKING", searchStatus(search));
        StandInStrap.pluginServiceInstalled = false;
        try {
            assertEquals("Could not connect: DEPENDENCY_NOT_INSTALLED", searchStatus(search));
        } finally {
            // The flag is static; the finally block restores it even when the assertion fails, so
            // later tests still see the service installed.
            StandInStrap.pluginServiceInstalled = true;
        }
    }

    /** The ANT+ search screen's status text once its request has ended. */
    private String searchStatus(Intent search) {
        Activity screen = Robolectric.buildActivity(Activity_SearchUiHeartRateSampler.class, search).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Depends on the status being the first child of the content view.
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void bluetoothNotificationsGiveTodaysHeartRateAndRmssd() throws Exception {
        // Granted before the screen starts, so it does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity screen = measureFromHome(1);

        BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) shadowOf(strap)).setName("HRM strap");
        // getSingleLeScanCallback expects exactly one registered scan callback; this hands it the
        // device as a scan result.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap, -50, new byte[0]);
        // The screen connects when it gets the scan result; its first GATT is the one driven
        // below.
        BluetoothGatt gatt = ((ShadowBluetoothDevice) shadowOf(strap)).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = ((ShadowBluetoothGatt) shadowOf(gatt)).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                UUID.fromString(BleUuids.HEART_RATE_MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG), 0));
        service.addCharacteristic(measurement);
        ((ShadowBluetoothGatt) shadowOf(gatt)).addDiscoverableService(service);
        // Events arrive in the order of a real connection: connected, then services found. The
        // idle between lets the screen act on the connection first.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);

        // Ten notifications with a 16-bit heart rate (flags bit 0) and two RR values each, in
        // 1/1024 s: 896 = 875 ms, 1024 = 1000 ms. Mean 937.5 ms = 64 bpm; 19 differences of 125 ms.
        // Before them a 250 ms value (out of range), and halfway a 1500 ms one (over 25% from the
        // last): neither counts.
        measurement.setValue(new byte[]{0x11, 64, 0, 0x00, 0x01});
        callback.onCharacteristicChanged(gatt, measurement);
        for (int i = 0; i < 10; i++) {
            // The 1500 ms value arrives after the fifth regular notification, that is, after ten
            // regular values.
            if (i == 5) {
                measurement.setValue(new byte[]{0x11, 64, 0, 0x00, 0x06});
                callback.onCharacteristicChanged(gatt, measurement);
            }
            measurement.setValue(new byte[]{0x11, 64, 0, (byte) 0x80, 0x03, 0x00, 0x04});
            callback.onCharacteristicChanged(gatt, measurement);
        }
        AlertDialog result = awaitResult(screen, null, screen.getString(R.string.measure_store));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DailySummary today = BackendlessSync.getLatestSummary(context);
        assertEquals(64, today.getHeartrate(), 1e-9);
        // 125 × √(19/18) ≈ 128.4.
        assertEquals(125 * Math.sqrt(19 / 18.0), today.getRmssd(), 1e-9);
        // The confidence counts the one rejected value of the 20 compared.
        assertEquals(1 - 1 / 20.0, today.getConfidence(), 0.01);
    }

    @Test
    public void cameraFramesWithAPulseGiveTodaysHeartRateAndRmssd() throws Exception {
        // Marks the practice run as done, with the 2 the practice test expects afterwards, so this
        // run is stored.
        context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit().putInt("PRACTICE_MODE_DONE", 2).commit();
        Activity screen = measureFromHome(0);
        AlertDialog result = awaitResult(screen, pulseFrames(screen), screen.getString(R.string.measure_store));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DailySummary today = BackendlessSync.getLatestSummary(context);
        assertEquals(60, today.getHeartrate(), 0.5);
        // The camera's rMSSD (trimmedStdDev) also divides by the differences' count minus one.
        assertEquals(135, today.getRmssd(), 2.5);
        assertEquals(1.0, today.getConfidence(), 0.1);
    }

    @Test
    public void firstCameraMeasurementIsAPracticeRunThatSavesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity explanation = measureFromHome(0);
        assertEquals(CExplanationActivity.class, explanation.getClass());
        // practiceMode is static and is set by this click, before the camera screen exists.
        explanation.findViewById(R.id.cameraExpTry).performClick();
        Intent started = shadowOf(explanation).getNextStartedActivity();
        assertTrue(CameraHrvActivity.practiceMode);
        Activity screen = Robolectric.buildActivity(CameraHrvActivity.class, started).setup().get();
        // The practice result's button reads "Ok" instead of the store text.
        awaitResult(screen, pulseFrames(screen), "Ok").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("PRACTICE_MODE_DONE", 0));
        DailySummary today = BackendlessSync.getLatestSummary(context);
        assertEquals(0, today.getHeartrate(), 0);
        assertEquals(0, today.getRmssd(), 0);
    }

    /**
     * Beats alternate 28 and 32 frames at 30 fps, 933.3 and 1066.7 ms: mean 1000 ms = 60 bpm,
     * successive differences 133.3 ms. At each beat the lit share of the finger drops, then recovers.
     */
    private FrameSource pulseFrames(Activity screen) throws Exception {
        // The camera is a static field read by its name; renaming it breaks this lookup.
        Field cameraField = CameraHrvActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(null);
        SurfaceView preview = screen.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // The preview's surface callbacks are fired by hand, as if the surface had appeared.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        return frame -> {
            // Frames since the last beat, with beats at frames 0 and 28 of each 60-frame cycle.
            // For example, frame 30 gives 2 and frame 90 gives 2.
            int since = frame % 60 < 28 ? frame % 60 : frame % 60 - 28;
            // Recovers toward 12000 pixels with a time constant of 7.5 frames: 0 at the beat,
            // about 7585 after 7.5 frames.
            int lit = (int) Math.round(12000 * (1 - Math.exp(-since / 7.5)));
            // NV21 at 320 × 240: 76800 luminance bytes followed by 38400 chroma bytes.
            byte[] nv21 = new byte[320 * 240 * 3 / 2];
            for (int p = 0; p < 320 * 240; p++) nv21[p] = (byte) (p < 30000 + lit ? 120 : 119);
            // A chroma value of 128 carries no color, so only luminance varies.
            for (int p = 320 * 240; p < nv21.length; p++) nv21[p] = (byte) 128;
            // Checked on every frame; once the screen clears its camera, no more frames are fed.
            if (cameraField.get(null) != null) shadowOf(camera).invokePreviewCallback(nv21);
        };
    }

    /** A user with this default mode and a 45 s duration, then Home's measure button. */
    private Activity measureFromHome(int mode) throws Exception {
        return measureFromHome(mode, 0, 0);
    }

    /** A user with this default mode, duration (0 = 45 s, else minutes) and audio, then Home's measure button. */
    private Activity measureFromHome(int mode, int minutes, int audio) throws Exception {
        UserDao users = new UserDao(context);
        users.open();
        UserProfile user = users.createUser("runner@example.org");
        user.setSensor(mode);
        user.setTimeConstant(minutes);
        user.setAudio(audio);
        users.updateUser(user);
        users.close();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.home_measure).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    interface FrameSource {
        void frame(int index) throws Exception;
    }

    /** Runs the main looper in step with real time (and feeds 30 frames a second) until the result dialog, with this button, shows. */
    private AlertDialog awaitResult(Activity screen, FrameSource frames, String button) throws Exception {
        long start = System.currentTimeMillis();
        // The 70 s limit leaves room above the roughly 50 s a measurement takes.
        for (int i = 0; System.currentTimeMillis() - start < 70000; i++) {
            // Frame i is due i / 30 s after the start; frame 3, for example, is due at 100 ms.
            long due = start + i * 100 / 3;
            // Does not sleep when behind, so frames catch up.
            Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            if (frames != null) frames.frame(i);
            // Advances the looper by one frame's worth of time, keeping it in step with the
            // real-time Timer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matching on the button text skips any other dialog that may be showing.
            if (dialog != null && dialog.isShowing()
                    && button.equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())) return dialog;
        }
        throw new AssertionError("no result after 70 s");
    }
}
