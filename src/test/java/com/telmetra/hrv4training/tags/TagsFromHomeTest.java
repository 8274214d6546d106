/*
 * Drives the tags screen as a user reaches it from Home. setUp creates a user, turns on the
 * sickness tag and a custom tag named "Coffees", and opens TagsActivity through Home's tags
 * button. It keeps the controller, the activity and its PreferenceFragment in fields that each
 * test reads. Tests set widgets inside the rows, open TagsConfigure through openConfigure and hand
 * its result back, or feed a location fix, then read today's or yesterday's row through
 * BackendlessSync. The row and find helpers locate preferences by type and title, and
 * weatherFailed reads the log to tell when the weather lookup gave up.
 */
package com.telmetra.hrv4training.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.tags.preferences.AltTagRadioPreference;
import com.telmetra.hrv4training.tags.preferences.ButtonPreference2;
import com.telmetra.hrv4training.tags.preferences.ProgressButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SeekBarPreference;
import com.telmetra.hrv4training.tags.preferences.TagRadioPreference;
import com.telmetra.hrv4training.utilities.DataExporterTest;
import com.telmetra.hrv4training.utilities.MaterialEditTextPreference;
import com.telmetra.hrv4training.utilities.MaterialListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

/**
 * The daily tags, reached from Home's tags button: rows of today and yesterday, the tag
 * configuration, and the day's weather from the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsFromHomeTest {

    private Context app;
    private Home home;
    /**
     * Kept so a test can pause, stop and destroy the tags screen before openTags builds a new one.
     */
    private ActivityController<TagsActivity> tagsController;
    private Activity tags;
    /**
     * The fragment at android.R.id.content whose preference screen holds every row the tests
     * search.
     */
    private PreferenceFragment form;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UserDao users = new UserDao(app);
        users.open();
        users.createUser("runner@example.org");
        users.close();
        // These keys show the sickness row and a custom row titled "Coffees", which the tests then
        // find by type and title.
        app.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit()
                .putInt("TAGS_DISPLAY_SICK", 2)
                .putInt("TAGS_DISPLAY_CUSTOM_1", 2).putString("TAGS_DISPLAY_CUSTOM_1_NAME", "Coffees").commit();
        home = Robolectric.buildActivity(Home.class).setup().get();
        openTags();
    }

    private void openTags() {
        home.findViewById(R.id.home_tags).performClick();
        // Home only records the intent it started, so the tags screen is built from that intent.
        // Idling the main looper afterwards lets the fragment attach before it is looked up.
        tagsController = Robolectric.buildActivity(TagsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        tags = tagsController.get();
        ShadowLooper.idleMainLooper();
        form = (PreferenceFragment) tags.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void taggingTodayStoresSeekBarRadioAndCustomTagInTodaysRow() {
        // getView with a fresh ListView as parent builds the row's view, so the seekbar inside it
        // can be moved as a user would.
        SeekBar sleepQuality = row(SeekBarPreference.class, null).getView(null, new ListView(tags)).findViewById(R.id.seekbar);
        // Progress 70 is stored as sleep quality 80, as the assert below reads.
        sleepQuality.setProgress(70);
        RadioGroup sick = row(TagRadioPreference.class, null).getView(null, new ListView(tags)).findViewById(R.id.radioGroup);
        sick.check(1);
        // Clicking the custom row opens a MaterialDialog. Typing 3 and pressing the positive
        // button saves value 3.0 under the name "Coffees", marks the day edited, and leaves "3" as
        // the row's text.
        row(MaterialEditTextPreference.class, "Coffees").performClick(form.getPreferenceScreen());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("3");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        DailySummary today = BackendlessSync.getLatestSummary(app);
        assertEquals(80, today.getSleepQuality());
        assertEquals(1, today.getSickness());
        assertEquals(3.0, today.getCustomTagValue1(), 0);
        assertEquals("Coffees", today.getCustomTagName1());
        assertEquals(1, today.getEdited());
        assertEquals("3", ((MaterialEditTextPreference) row(MaterialEditTextPreference.class, "Coffees")).getText());
    }

    @Test
    public void yesterdaysTrainingIntensityLandsOnYesterdaysRow() {
        // This radio row writes to yesterday's day: checking 2 sets yesterday's intensity to 2
        // while today's stays 0, and the screen stays open.
        RadioGroup intensity = row(AltTagRadioPreference.class, null).getView(null, new ListView(tags)).findViewById(R.id.radioGroup);
        intensity.check(2);
        ShadowLooper.idleMainLooper();

        assertEquals(2, BackendlessSync.getYesterdaySummary(app).getTrainingIntensity());
        assertEquals(0, BackendlessSync.getLatestSummary(app).getTrainingIntensity());
        assertFalse(tags.isFinishing());
    }

    @Test
    public void saveClosesTheTagsScreenOnASecondVisitToo() {
        // The save button finishes the tags screen.
        row(ProgressButtonPreference.class, null).getView(null, new ListView(tags)).findViewById(R.id.button).performClick();
        assertTrue(tags.isFinishing());
        tagsController.pause().stop().destroy();
        // a tap stores a random 0..79: drawing the first tap's number again would notify no one
        app.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).edit().remove("PREFERENCES_RANDOM_NUMBER_GENERATOR").commit();
        openTags();
        row(ProgressButtonPreference.class, null).getView(null, new ListView(tags)).findViewById(R.id.button).performClick();
        assertTrue(tags.isFinishing());
    }

    @Test
    public void turningATagOffInTagsConfigureHidesItsRow() {
        assertNotNull(row(TagRadioPreference.class, null));
        Activity configure = openConfigure();
        // Clicking the sickness row in TagsConfigure turns it off. The tags screen rebuilds its
        // rows only when it receives RESULT_OK, which the test delivers after finishing
        // TagsConfigure.
        row(configure, app.getString(R.string.tags_configure_title_sickness)).performClick(((TagsConfigure) configure).getPreferenceScreen());
        configure.finish();
        shadowOf(tags).receiveResult(new Intent(tags, TagsConfigure.class), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertNull(row(TagRadioPreference.class, null));
    }

    @Test
    public void withLocationOnTheStandInsWeatherForTheFixIsStoredOnTheDay() throws Exception {
        DailySummary today = locateAndWaitForWeather(47.3769, 8.5417);
        // The fix's altitude of 408.7 is stored as 408 at the start of the value, followed by the
        // weather fields for these coordinates.
        assertEquals("408|14.5|78|3.60|1012|", today.getCustomTagName4());
        assertEquals("Zurich", today.getLocationName());
        assertEquals(47.3769, today.getLocationLatitude(), 1e-9);
    }

    @Test
    public void aPlaceTheStandInHasNoWeatherForLeavesTheDayWithoutWeather() throws Exception {
        // For these coordinates no weather comes back, so only the altitude part "408|" is stored
        // and the place name stays empty.
        DailySummary today = locateAndWaitForWeather(-33.9, 18.4);
        assertTrue(weatherFailed());
        assertEquals("408|", today.getCustomTagName4());
        assertEquals("", today.getLocationName());
    }

    @Test
    public void taggingTodayAfterConfigureKeepsTheWeatherPlaceAndFixOnTodaysRow() throws Exception {
        locateAndWaitForWeather(47.3769, 8.5417);
        // Handing back a TagsConfigure result rebuilds the rows. The save below must keep the
        // weather, place and coordinates already on today's row.
        shadowOf(tags).receiveResult(new Intent(tags, TagsConfigure.class), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        SeekBar sleepQuality = row(SeekBarPreference.class, null).getView(null, new ListView(tags)).findViewById(R.id.seekbar);
        sleepQuality.setProgress(70);
        row(ProgressButtonPreference.class, null).getView(null, new ListView(tags)).findViewById(R.id.button).performClick();

        DailySummary today = BackendlessSync.getLatestSummary(app);
        assertEquals(80, today.getSleepQuality());
        assertEquals("408|14.5|78|3.60|1012|", today.getCustomTagName4());
        assertEquals("Zurich", today.getLocationName());
        assertEquals(47.3769, today.getLocationLatitude(), 1e-9);
        assertEquals(8.5417, today.getLocationLongitude(), 1e-9);
    }

    @Test
    public void yesterdaysSportIsItsTrainingTypeBesideItsWeatherAndTheExportListsBoth() throws Exception {
        DailySummary yesterday = BackendlessSync.getYesterdaySummary(app);
        // Yesterday's row gets a weather value and a training intensity and is saved before the
        // screen is reopened, so the rebuilt form reads them.
        yesterday.setCustomTagName4("350|21.5|60|");
        yesterday.setTrainingIntensity(2);
        DailySummaryDao days = new DailySummaryDao(app);
        days.open();
        days.update(yesterday.getId(), yesterday);
        days.close();
        tagsController.pause().stop().destroy();
        openTags();
        MaterialListPreference sport = (MaterialListPreference) row(MaterialListPreference.class, app.getString(R.string.tags_select_sport_title));
        sport.performClick(form.getPreferenceScreen());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's item callback directly with the index of "Hiking". Selecting a sport
        // sets yesterday's training type and leaves its weather value as it was.
        dialog.onItemSelected(dialog, new View(tags), sport.findIndexOfValue("Hiking"), "Hiking", false);
        yesterday = BackendlessSync.getYesterdaySummary(app);
        assertEquals("Hiking", yesterday.getTrainingType());
        assertEquals("350|21.5|60|", yesterday.getCustomTagName4());

        tagsController.pause().stop().destroy();
        // The CSV is written to external storage, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Dropbox item with no account yet writes the CSV, then opens the sign-in (the e-mail
        // item's FileProvider keeps the first test's storage root for the whole run).
        DataExporterTest.export(home, 1);
        // The Dropbox item starts a sign-in activity after writing the CSV, so a started activity
        // means the file is there. The loop gives up after 250 idles of 20 ms.
        for (int i = 0; i < 250 && shadowOf(home).getNextStartedActivity() == null; i++) DataExporterTest.idle();
        String csv = DataExporterTest.read(new File(Environment.getExternalStorageDirectory(), "MyMeasurements_Android.csv"));
        Map<String, String> exported = null;
        for (Map<String, String> day : DataExporterTest.rows(csv)) {
            // Exported rows are matched to yesterday by its yyyy-MM-dd date. exported stays null
            // if no row has that date.
            if (day.get("date").equals(DateFormat.format("yyyy-MM-dd", yesterday.getTimestamp()).toString())) exported = day;
        }
        assertEquals("Hiking", exported.get("training_type"));
        // The weather value's second field, 21.5, is exported as the temperature.
        assertEquals("21.5", exported.get("temperature"));
    }

    @Test
    public void withoutLocationPermissionLocationStaysOffAndTheSettingsAreOffered() {
        Activity configure = openConfigure();
        CheckBoxPreference location = (CheckBoxPreference) row(configure, app.getString(R.string.tags_configure_title_location));
        // No location permission is granted in this test, so the click leaves the box unchecked
        // and shows an alert dialog offering the settings.
        location.performClick(((TagsConfigure) configure).getPreferenceScreen());

        assertFalse(location.isChecked());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Turns location on in TagsConfigure, gives the fix and waits until the weather answer has
    // been handled (or 10 s have passed); the screen must still be running.
    private DailySummary locateAndWaitForWeather(double latitude, double longitude) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix below is given on the GPS provider, which is switched on first.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity configure = openConfigure();
        row(configure, app.getString(R.string.tags_configure_title_location)).performClick(((TagsConfigure) configure).getPreferenceScreen());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The altitude 408.7 reappears as "408|" at the start of the stored value.
        fix.setAltitude(408.7);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        DailySummary today = null;
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            today = BackendlessSync.getLatestSummary(app);
            // "408|" is four characters, so a length over 4 means the weather fields were
            // appended. Otherwise the loop stops on the logged failure or after 200 passes of 50
            // ms, about 10 seconds.
            if (today.getCustomTagName4().length() > 4 || weatherFailed()) break;
            Thread.sleep(50);
        }
        assertFalse(configure.isFinishing());
        return today;
    }

    private static boolean weatherFailed() {
        // A failed weather lookup shows only as an error log under tag "T" whose message starts
        // with "Current Day Forecast".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            if (item.type == android.util.Log.ERROR && item.msg.startsWith("Current Day Forecast")) return true;
        }
        return false;
    }

    private Activity openConfigure() {
        row(ButtonPreference2.class, null).getView(null, new ListView(tags)).findViewById(R.id.button).performClick();
        Intent next = shadowOf(tags).getNextStartedActivity();
        assertEquals(TagsConfigure.class.getName(), next.getComponent().getClassName());
        // Another started activity here would mean one tap opened two screens.
        assertNull(shadowOf(tags).getNextStartedActivity()); // one tap, one screen
        return Robolectric.buildActivity(TagsConfigure.class, next).setup().get();
    }

    /**
     * Searches the tags form for the first preference of the given type; a null title matches any
     * title.
     */
    private Preference row(Class<? extends Preference> type, String title) {
        return find(form.getPreferenceScreen(), type, title);
    }

    /**
     * Searches the TagsConfigure screen by title alone, since any Preference type matches.
     */
    private static Preference row(Activity configure, String title) {
        return find(((TagsConfigure) configure).getPreferenceScreen(), Preference.class, title);
    }

    /**
     * Searches the group and its nested groups depth first and returns the first match in screen
     * order, or null when none is found. A null preference title is compared as the text "null".
     */
    private static Preference find(PreferenceGroup group, Class<? extends Preference> type, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (type.isInstance(p) && (title == null || title.contentEquals(String.valueOf(p.getTitle())))) return p;
            if (p instanceof PreferenceGroup) {
                Preference found = find((PreferenceGroup) p, type, title);
                if (found != null) return found;
            }
        }
        return null;
    }
}
