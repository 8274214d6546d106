package com.telmetra.hrv4training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.StandInStrap;
import com.telmetra.hrv4training.acq.bluetooth.BluetoothMeasureActivity;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.tags.preferences.ActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SettingsRadioPreference;
import com.telmetra.hrv4training.tags.preferences.SimpleActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.TagsRadioPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Each Settings job, reached as the user does: Home -> drawer -> Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromHomeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void user() {
        UserDao users = new UserDao(context);
        users.open();
        users.createUser("runner@example.org");
        users.close();
    }

    private static SettingsActivity settingsFromHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view_home)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The view of the settings row of this class, as the list shows it. */
    private static View row(SettingsActivity settings, Class<? extends Preference> kind) {
        PreferenceGroup screen = settings.getPreferenceScreen();
        for (int c = 0; c < screen.getPreferenceCount(); c++) {
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(c);
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                if (category.getPreference(i).getClass() == kind) {
                    return category.getPreference(i).getView(null, new FrameLayout(settings));
                }
            }
        }
        throw new AssertionError("no row " + kind.getSimpleName());
    }

    private static UserProfile storedUser(Context context) {
        UserDao users = new UserDao(context);
        users.open();
        UserProfile user = users.getAllUsers().get(0);
        users.close();
        return user;
    }

    /** Runs the main looper in real time (the screens time with java.util.Timer) until done holds. */
    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not done after " + ms + " ms");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Activity measureFromHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.home_measure).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bluetoothAsDefaultModeMakesHomeMeasureWithTheStrap() {
        SettingsActivity settings = settingsFromHome();
        ((RadioGroup) row(settings, TagsRadioPreference.class).findViewById(R.id.radioGroup)).check(1);
        assertEquals(1, storedUser(context).getSensor());
        assertEquals(BluetoothMeasureActivity.class, measureFromHome().getClass());
    }

    @Test
    public void bluetoothPairingSavesTheScannedStrapWhichMeasuringThenConnectsTo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) shadowOf(strap)).setName("HRM strap");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        ((ShadowBluetoothDevice) shadowOf(other)).setName("Other strap");

        SettingsActivity settings = settingsFromHome();
        row(settings, SimpleActionButtonPreference.class).findViewById(R.id.button).performClick();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap, -50, new byte[0]);
        // the scan stops after 10 s, and the picker opens then too (on a timer of its own)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 12000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HRM strap", settings.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getString("PAIRED_BLUETOOTH_SENSOR", ""));

        UserProfile user = storedUser(context);
        user.setSensor(1);
        UserDao users = new UserDao(context);
        users.open();
        users.updateUser(user);
        users.close();
        measureFromHome();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(other, -40, new byte[0]);
        scan.onLeScan(strap, -50, new byte[0]);
        assertTrue(((ShadowBluetoothDevice) shadowOf(other)).getBluetoothGatts().isEmpty());
        assertEquals(1, ((ShadowBluetoothDevice) shadowOf(strap)).getBluetoothGatts().size());
    }

    @Test
    public void antPairingWithoutThePluginOffersTheStore() {
        StandInStrap.pluginServiceInstalled = false;
        try {
            SettingsActivity settings = settingsFromHome();
            row(settings, ActionButtonPreference.class).findViewById(R.id.button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Go to Store", store.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(settings).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
        } finally {
            StandInStrap.pluginServiceInstalled = true;
        }
    }

    @Test
    public void measurementDurationSetsTheMeasuringScreensCountdown() throws Exception {
        SettingsActivity settings = settingsFromHome();
        ((RadioGroup) row(settings, TagsRadioPreference.class).findViewById(R.id.radioGroup)).check(2);
        ((RadioGroup) row(settings, SettingsRadioPreference.class).findViewById(R.id.radioGroup)).check(2);
        StandInStrap.rrIntervalsMs.clear();
        for (int i = 0; i < 20; i++) StandInStrap.rrIntervalsMs.add(1000.0);
        TextView timer = measureFromHome().findViewById(R.id.textTimerLabel);
        // the countdown starts after a few seconds of warm-up, from the chosen 2 minutes
        await(() -> timer.getText().toString().matches("\\d+"), 8000);
        assertEquals("120", timer.getText().toString());
    }
}
