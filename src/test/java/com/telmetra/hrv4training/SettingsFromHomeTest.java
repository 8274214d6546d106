/*
 * Robolectric tests that reach each settings job the way a user does, Home drawer to
 * SettingsActivity. Each test clicks rows found by preference class or title, then checks the
 * effect in the stored user, in shared preferences, in started activities or in rows saved through
 * Backendless. A @Before user and an @After reset of static state frame every test. await idles
 * the main looper in real time, because several flows run on timers, and its timeout bounds each
 * wait. Later screens, such as measuring or coach settings, are reached by following the intents
 * each click records.
 */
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

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.dsi.ant.plugins.antplus.pcc.StandInStrap;
import com.telmetra.hrv4training.coach.CoachSettingsActivity;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.firstuse.UserBackgroundData;
import com.telmetra.hrv4training.tags.preferences.ButtonPreference;
import com.telmetra.hrv4training.tags.preferences.ButtonPreference3;
import com.telmetra.hrv4training.tags.preferences.SyncActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SyncReadActionButtonPreference;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.acq.bluetooth.BluetoothMeasureActivity;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.tags.preferences.ActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SettingsRadioPreference;
import com.telmetra.hrv4training.tags.preferences.SimpleActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.TagsRadioPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Each Settings job, reached as the user does: Home -> drawer -> Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromHomeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void user() {
        UserDao users = new UserDao(context);
        users.open();
        users.createUser("settings@example.org");
        users.close();
    }

    // statics the jobs set, which the next test in this JVM would otherwise meet
    @After
    public void resetStatics() {
        // These are the values each test assumes at start. The ANT test turns
        // pluginServiceInstalled off and fills rrIntervalsMs, and the personal-data test logs an
        // account in.
        StandInStrap.pluginServiceInstalled = true;
        UserBackgroundData.offlineMode = false;
        StandInStrap.rrIntervalsMs.clear();
        Backendless.UserService.logout();
    }

    private static SettingsActivity settingsFromHome() {
        return settingsControllerFromHome().get();
    }

    /**
     * Returns the controller rather than the activity, so callers can pause, stop, restart and
     * resume Settings around a child screen. The intent is the one Home's drawer started.
     */
    private static ActivityController<SettingsActivity> settingsControllerFromHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view_home)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The first settings row that matches. */
    private static Preference pref(SettingsActivity settings, Predicate<Preference> match) {
        // Walks two levels, categories and then their rows, casting each top-level entry to
        // PreferenceGroup. If nothing matches, the AssertionError below fails the test.
        PreferenceGroup screen = settings.getPreferenceScreen();
        for (int c = 0; c < screen.getPreferenceCount(); c++) {
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(c);
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                if (match.test(category.getPreference(i))) return category.getPreference(i);
            }
        }
        throw new AssertionError("no such row");
    }

    /** The view of the settings row of this class, as the list shows it. */
    private static View row(SettingsActivity settings, Class<? extends Preference> kind) {
        // Matching is by exact class with ==, so a subclass row never matches. getView with a
        // FrameLayout parent builds a view that tests can click.
        return pref(settings, p -> p.getClass() == kind).getView(null, new FrameLayout(settings));
    }

    private UserProfile storedUser() {
        UserDao users = new UserDao(context);
        users.open();
        // Takes the first stored user. get(0) throws if the table is empty, so a user must have
        // been created first.
        UserProfile user = users.getAllUsers().get(0);
        users.close();
        return user;
    }

    /** Runs the main looper in real time (the screens time with java.util.Timer) until done holds. */
    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // The deadline is wall-clock time. Each round sleeps 20 ms so Timer threads can run, then
        // advances the looper clock by 20 ms. A condition already true returns at once.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not done after " + ms + " ms");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Activity measureFromHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Which class the measure button starts depends on the stored sensor choice. The class is
        // resolved by name and built with the same intent.
        home.findViewById(R.id.home_measure).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        try {
            // asSubclass throws ClassCastException if the started class is not an Activity; only
            // ClassNotFoundException becomes an AssertionError.
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bluetoothAsDefaultModeMakesHomeMeasureWithTheStrap() {
        SettingsActivity settings = settingsFromHome();
        ((RadioGroup) row(settings, TagsRadioPreference.class).findViewById(R.id.radioGroup)).check(1);
        assertEquals(1, storedUser().getSensor());
        assertEquals(BluetoothMeasureActivity.class, measureFromHome().getClass());
    }

    @Test
    public void bluetoothPairingSavesTheScannedStrapWhichMeasuringThenConnectsTo() throws Exception {
        // Coarse location permission and an enabled adapter are set before any scan. The two named
        // devices let the last step check that measuring connects only to the paired one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) shadowOf(strap)).setName("HRM strap");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        ((ShadowBluetoothDevice) shadowOf(other)).setName("Other strap");

        SettingsActivity settings = settingsFromHome();
        // The SimpleActionButtonPreference button starts a BLE scan. One result, the strap, is fed
        // to the callback captured from the adapter.
        row(settings, SimpleActionButtonPreference.class).findViewById(R.id.button).performClick();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap, -50, new byte[0]);
        // the scan stops after 10 s, and the picker opens then too (on a timer of its own)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 20000);
        // Item 0 is the only scanned device, and the positive button saves it under
        // PAIRED_BLUETOOTH_SENSOR. The "" default makes a missing save fail the comparison.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HRM strap", settings.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getString("PAIRED_BLUETOOTH_SENSOR", ""));

        ((RadioGroup) row(settings, TagsRadioPreference.class).findViewById(R.id.radioGroup)).check(1);
        measureFromHome();
        // Measuring starts its own scan. The other device is reported first and stronger (-40
        // against -50) yet gets no GATT connection, while the paired strap gets exactly one.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(other, -40, new byte[0]);
        scan.onLeScan(strap, -50, new byte[0]);
        assertTrue(((ShadowBluetoothDevice) shadowOf(other)).getBluetoothGatts().isEmpty());
        assertEquals(1, ((ShadowBluetoothDevice) shadowOf(strap)).getBluetoothGatts().size());
    }

    @Test
    public void antPairingSavesTheFoundStrapOrWithoutThePluginOffersTheStore() throws Exception {
        StandInStrap.rrIntervalsMs.clear();
        StandInStrap.rrIntervalsMs.add(1000.0);
        StandInStrap.pluginServiceInstalled = false;
        SettingsActivity settings = settingsFromHome();
        row(settings, ActionButtonPreference.class).findViewById(R.id.button).performClick();
        // Five seconds of looper time are enough for the store dialog to be posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Go to Store", store.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(settings).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
        StandInStrap.pluginServiceInstalled = true;
        // A fresh Settings screen with the plugin back on. After the 10 s picker, choosing item 0
        // stores StandInStrap.deviceName under PAIRED_ANT_SENSOR.
        settings = settingsFromHome();
        row(settings, ActionButtonPreference.class).findViewById(R.id.button).performClick();
        // the picker opens 10 s after the search starts
        await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 20000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StandInStrap.deviceName, settings.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getString("PAIRED_ANT_SENSOR", ""));
    }

    @Test
    public void measurementDurationSetsTheMeasuringScreensCountdown() throws Exception {
        SettingsActivity settings = settingsFromHome();
        ((RadioGroup) row(settings, SettingsRadioPreference.class).findViewById(R.id.radioGroup)).check(2);
        // later choices keep the earlier ones
        Preference audio = pref(settings, p -> "Audio cues".equals(String.valueOf(p.getTitle())));
        // Audio cues is changed by calling its listener directly. The stored audio value 1 after
        // the sensor choice shows that saving the sensor did not overwrite it.
        audio.getOnPreferenceChangeListener().onPreferenceChange(audio, true);
        ((RadioGroup) row(settings, TagsRadioPreference.class).findViewById(R.id.radioGroup)).check(2);
        assertEquals(1, storedUser().getAudio());
        StandInStrap.rrIntervalsMs.clear();
        // Twenty intervals of 1000 ms are queued for the measuring screen that this sensor choice
        // opens.
        for (int i = 0; i < 20; i++) StandInStrap.rrIntervalsMs.add(1000.0);
        Activity screen = measureFromHome();
        TextView timer = screen.findViewById(R.id.textTimerLabel);
        // the countdown starts after a few seconds of warm-up, from the chosen 2 minutes
        await(() -> timer.getText().toString().matches("\\d+"), 8000);
        assertEquals("120", timer.getText().toString());
        screen.onBackPressed();
    }

    @Test
    public void uploadThenDownloadIntoAnEmptyDatabaseBringsTheDaysBack() throws Exception {
        // Midnight of yesterday, so getSummaryForDate(yesterday) finds the same row before the
        // upload and after the download.
        Date yesterday = DateUtils.addMinutes(DateUtils.startOfDay(new Date()), -24 * 60);
        DailySummaryDao dao = new DailySummaryDao(context);
        dao.open();
        DailySummary day = dao.insert(yesterday, "settings@example.org");
        day.setHeartrate(51);
        day.setRmssd(77.5);
        dao.update(day.getId(), day);
        dao.close();
        SettingsActivity settings = settingsFromHome();
        row(settings, SyncActionButtonPreference.class).findViewById(R.id.button).performClick();
        // Waits up to 6 s for the row's uploaded state to reach 2 after the upload button is
        // clicked.
        await(() -> BackendlessSync.getSummaryForDate(yesterday, context).getUploaded() == 2, 6000);

        // The database is deleted and user() recreates the same email, so the download fills rows
        // for that user.
        context.deleteDatabase("measurements.db");
        user();
        settings = settingsFromHome();
        row(settings, SyncReadActionButtonPreference.class).findViewById(R.id.button).performClick();
        // Home made the day rows empty; the download fills yesterday's
        await(() -> BackendlessSync.getSummaryForDate(yesterday, context).getHeartrate() > 0, 6000);
        DailySummary back = BackendlessSync.getSummaryForDate(yesterday, context);
        assertEquals(51, back.getHeartrate(), 0);
        assertEquals(77.5, back.getRmssd(), 0);
    }

    /**
     * Queries CoachRequestNoCoreData rows by email. The callback writes into a one-element array
     * because the anonymous class can only reach final locals, and idle() lets it run before
     * returning. The result is null if the callback never ran.
     */
    private static List<Map> coachRequests(String email) {
        BackendlessDataQuery query = new BackendlessDataQuery();
        query.setWhereClause("email = '" + email + "'");
        final List<Map>[] found = new List[1];
        Backendless.Persistence.of("CoachRequestNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {
            public void handleResponse(BackendlessCollection<Map> rows) {
                found[0] = rows.getCurrentPage();
            }

            public void handleFault(BackendlessFault fault) {
                throw new AssertionError(fault.getMessage());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    /** A coach's request to see the user's days, not yet answered. */
    private static Map<String, Object> pendingCoachRequest(String email, String coachEmail, String coachId) {
        Map<String, Object> request = new HashMap<>();
        request.put("email", email);
        request.put("coach_email", coachEmail);
        request.put("coach_objectID", coachId);
        // is_requested 1 with is_coached 0 is the pending state. Accepting must turn these into 0
        // and 1.
        request.put("is_requested", 1);
        request.put("is_coached", 0);
        return request;
    }

    /**
     * The ButtonPreference row opens CoachSettingsActivity. idle() runs its posted lookups so any
     * dialog exists before the caller reads it.
     */
    private static CoachSettingsActivity coachFromSettings() {
        SettingsActivity settings = settingsFromHome();
        row(settings, ButtonPreference.class).findViewById(R.id.button).performClick();
        CoachSettingsActivity coach = Robolectric.buildActivity(CoachSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return coach;
    }

    @Test
    public void acceptedCoachRequestIsStoredAndTheCoachShows() {
        Map<String, Object> request = pendingCoachRequest("settings@example.org", "coach@example.org", "C1");
        request.put("coach_name", "Carla");
        request.put("coach_lastname", "Coach");
        // Saved with a null callback. The CoachNoCoreData row's trainingRPE 2 is expected under
        // TAGS_DISPLAY_TRAINING_RPE once the request is accepted.
        Backendless.Persistence.of("CoachRequestNoCoreData").save(request, null);
        Map<String, Object> coachTags = new HashMap<>();
        coachTags.put("email", "coach@example.org");
        coachTags.put("trainingRPE", 2);
        Backendless.Persistence.of("CoachNoCoreData").save(coachTags, null);

        CoachSettingsActivity coach = coachFromSettings();
        // The latest dialog is the pending request, and its positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map stored = coachRequests("settings@example.org").get(0);
        assertEquals(0, ((Number) stored.get("is_requested")).intValue());
        assertEquals(1, ((Number) stored.get("is_coached")).intValue());
        assertEquals("Carla", ((TextView) coach.findViewById(R.id.textCoachFirstName)).getText().toString());
        assertEquals("coach@example.org", storedUser().getCoachEmail());
        assertEquals(2, context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("TAGS_DISPLAY_TRAINING_RPE", 0));

        // sharing turned off stays off when the coach screen opens again
        ((RadioGroup) coach.findViewById(R.id.radioCoachEnabled)).check(R.id.radioCoachNo);
        shadowOf(Looper.getMainLooper()).idle();
        coachFromSettings();
        stored = coachRequests("settings@example.org").get(0);
        assertEquals(0, ((Number) stored.get("is_coached")).intValue());
        assertEquals(2, ((Number) stored.get("is_requested")).intValue());
    }

    @Test
    public void anotherCoachsRequestLeavesTheCoachTheDaysAreSharedWith() {
        // the user shares the days with coach C1; coach C2's request is pending (a user of its
        // own, as the stand-in's rows outlive a test)
        context.deleteDatabase("measurements.db");
        UserDao users = new UserDao(context);
        users.open();
        UserProfile user = users.createUser("coached@example.org");
        user.setIsCoached(1);
        user.setCoachEmail("coach@example.org");
        users.updateUser(user);
        users.close();
        // COACH_OBJECT holds C1, the coach the days are shared with. After the coach screen opens
        // with C2's pending request, it must still read C1.
        context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit().putString("COACH_OBJECT", "C1").commit();
        Backendless.Persistence.of("CoachRequestNoCoreData").save(pendingCoachRequest("coached@example.org", "other@example.org", "C2"), null);

        coachFromSettings();
        assertEquals("C1", context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getString("COACH_OBJECT", ""));
    }

    @Test
    public void personalDataEditedFromSettingsUpdatesTheProfileAndReturns() throws Exception {
        // Registers and logs in an account with the profile's email, so the server lookup during
        // Done finds the user. The @After logout clears the session.
        BackendlessUser online = new BackendlessUser();
        online.setEmail("settings@example.org");
        online.setPassword("secret");
        Backendless.UserService.register(online);
        Backendless.UserService.login("settings@example.org", "secret");
        ActivityController<SettingsActivity> settings = addOneKiloFromSettings();
        // back in Settings, another choice keeps the edited data
        settings.restart().resume();
        ((RadioGroup) row(settings.get(), TagsRadioPreference.class).findViewById(R.id.radioGroup)).check(2);
        assertEquals(2, storedUser().getSensor());
        assertEquals(71, storedUser().getWeight(), 0);
    }

    /**
     * Passes when the helper's own assertions hold: the screen finishes and weight 71 and its BMI
     * are saved, with no account online.
     */
    @Test
    public void personalDataEditedWhileTheServerCannotFindTheUserStillReturns() throws Exception {
        // no account logged in online: the server's lookup of the user fails
        addOneKiloFromSettings();
    }

    /** A 70 kg, 170 cm profile; Home -> Settings' "Edit personal data", one kilo more, Done. */
    private ActivityController<SettingsActivity> addOneKiloFromSettings() throws Exception {
        // A birthdate about 30 years back, 70 kg, 170 cm and metric 1 are saved first, so the
        // personal-data screen starts from known values.
        UserProfile user = storedUser();
        user.setBirthdate(DateUtils.addMinutes(DateUtils.now(), -30 * 365 * 24 * 60));
        user.setWeight(70);
        user.setHeight(170);
        user.setMetric(1);
        UserDao users = new UserDao(context);
        users.open();
        users.updateUser(user);
        users.close();

        ActivityController<SettingsActivity> settings = settingsControllerFromHome();
        row(settings.get(), ButtonPreference3.class).findViewById(R.id.button).performClick();
        // Settings is paused and stopped as it would be under the child screen. Its recorded
        // intent opens UserBackgroundData.
        settings.pause().stop();
        UserBackgroundData data = Robolectric.buildActivity(UserBackgroundData.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        // One plus click raises the weight by one kilo to 71. Done must finish the screen without
        // starting another activity.
        data.findViewById(R.id.buttonBkgWeightPlus).performClick();
        data.findViewById(R.id.buttonBkgDone).performClick();
        await(data::isFinishing, 5000);
        assertEquals(null, shadowOf(data).getNextStartedActivity());
        assertEquals(71, storedUser().getWeight(), 0);
        // BMI is weight over height in metres squared: 71 / (1.7 * 1.7) ≈ 24.57.
        assertEquals(71 / (1.7 * 1.7), storedUser().getBmi(), 1e-9);
        return settings;
    }
}
