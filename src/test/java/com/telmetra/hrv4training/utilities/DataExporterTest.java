/*
 * Exercises the export item of Home's navigation menu against two filled-in days. setUp creates a
 * user, grants storage, and stores yesterday and the day before with heart rate, rMSSD, training
 * and weather values. Each test opens Home, picks an export modality through export, and waits
 * with idle until the worker thread's result reaches the main looper. It then reads the CSV back
 * through read and rows. The helpers are public static so TagsFromHomeTest drives the same export
 * path and parser.
 */
package com.telmetra.hrv4training.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.format.DateFormat;

import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataExporterTest {

    /**
     * The Dropbox test points a system property at this folder, so uploads land in a directory
     * that is removed after each test.
     */
    @Rule
    public TemporaryFolder dropboxFolder = new TemporaryFolder();

    private Date yesterday;
    private Date dayBefore;

    @Before
    public void twoMadeUpDays() {
        UserDao userDao = new UserDao(RuntimeEnvironment.getApplication());
        userDao.open();
        userDao.createUser("runner@example.com");
        userDao.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        DailySummaryDao dao = new DailySummaryDao(RuntimeEnvironment.getApplication());
        dao.open();
        // yesterday is exactly 24 hours before now, and the day before another 24 hours earlier.
        yesterday = DateUtils.addMinutes(DateUtils.now(), -24 * 60);
        DailySummary day = dao.insert(yesterday, "runner@example.com");
        day.setHeartrate(52);
        // Measured at 07:05 UTC (the export's time: the day's UTC offset has no column).
        day.setHeartrateTimestamp(new Date(yesterday.getTime() / 86400000L * 86400000L + (7 * 60 + 5) * 60000L));
        day.setRmssd(81.5);
        day.setTrainingIntensity(3);
        // The export writes the comma in the place name as a space, "Lake  town", so the CSV keeps
        // its column count.
        day.setLocationName("Lake, town");
        day.setTrainingSpeedRun(12.5);
        day.setTrainingAvgWatts(210);
        day.setTrainingAvgHeartrateSwim(131);
        // This value with a decimal comma comes out as altitude 350.0, temperature 21.5 and
        // humidity 60.0.
        day.setCustomTagName4("350|21,5|60");
        dao.update(day.getId(), day);
        dayBefore = DateUtils.addMinutes(yesterday, -24 * 60);
        day = dao.insert(dayBefore, "runner@example.com");
        day.setHeartrate(58);
        day.setHeartrateTimestamp(dayBefore);
        day.setRmssd(64);
        // Intensity 1 is exported as "easy" and 3 as "intense"; effort 77 becomes suffer_score
        // "77.0".
        day.setTrainingIntensity(1);
        day.setTrainingEffort(77);
        dao.update(day.getId(), day);
        dao.close();
    }

    @Test
    public void emailExportSharesTheDaysUnderTheirHeaders() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        export(home, 0);
        Intent chooser = null;
        // The e-mail export ends by starting a chooser; the loop idles up to 250 times for it.
        for (int i = 0; i < 250 && chooser == null; i++) {
            idle();
            chooser = shadowOf(home).getNextStartedActivity();
        }
        // The chooser wraps the share intent, whose stream extra is the provider URI of the CSV.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telmetra.hrv4training.provider", shared.getAuthority());
        assertEquals("/external_files/MyMeasurements_Android.csv", shared.getPath());
        String csv = read(new File(Environment.getExternalStorageDirectory(), "MyMeasurements_Android.csv"));

        List<Map<String, String>> rows = rows(csv);
        // and last today's empty row, which Home made
        assertEquals(3, rows.size());
        Map<String, String> first = rows.get(0);
        // Each row is exported under its own day.
        assertEquals(DateFormat.format("yyyy-MM-dd", dayBefore).toString(), first.get("date"));
        assertEquals("58.0", first.get("HR"));
        assertEquals("64.0", first.get("rMSSD"));
        assertEquals("easy", first.get("training"));
        assertEquals("77.0", first.get("suffer_score"));
        Map<String, String> second = rows.get(1);
        assertEquals(DateFormat.format("yyyy-MM-dd", yesterday).toString(), second.get("date"));
        assertEquals("52.0", second.get("HR"));
        assertEquals("07:05", second.get("time"));
        assertEquals("81.5", second.get("rMSSD"));
        assertEquals("intense", second.get("training"));
        assertEquals("Lake  town", second.get("location"));
        assertEquals("12.5", second.get("run_pace"));
        assertEquals("210.0", second.get("bike_power"));
        assertEquals("131.0", second.get("swim_hr"));
        assertEquals("350.0", second.get("altitude"));
        assertEquals("21.5", second.get("temperature"));
        assertEquals("60.0", second.get("humidity"));
    }

    @Test
    public void dropboxExportSignsInFirstThenUploadsTheCsv() throws Exception {
        // The export's Dropbox path reads this property as the folder to upload into.
        System.setProperty("dropbox.standin.dir", dropboxFolder.getRoot().getPath());
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        export(home, 1);
        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // With a token set, building AuthActivity from the sign-in intent completes the sign-in.
        // Pausing and resuming Home then lets the second export find the account.
        AuthActivity.setAccountToken("account-token");
        Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        controller.pause().resume();
        export(home, 1);
        File uploaded = new File(dropboxFolder.getRoot(), "MyMeasurements_Android.csv");
        // The upload goes from the task's worker thread: the main looper does not run meanwhile.
        for (int i = 0; i < 250 && !uploaded.exists(); i++) {
            Thread.sleep(20);
        }
        // The toast is posted through the main looper, so it appears only after idling.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals(home.getString(R.string.dropbox_uploading), ShadowToast.getTextOfLatestToast());
        String csv = read(uploaded);
        // The uploaded file holds the same three rows as the e-mail export, with yesterday second.
        assertEquals(3, rows(csv).size());
        assertEquals("52.0", rows(csv).get(1).get("HR"));
    }

    @Test
    public void anExportThatCannotBeWrittenSharesNothing() throws Exception {
        // a folder where the CSV goes: the copy fails
        new File(Environment.getExternalStorageDirectory(), "MyMeasurements_Android.csv").mkdirs();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        export(home, 0);
        // This is the progress dialog the export shows; it must close even though the write fails.
        Dialog preparing = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 250 && preparing.isShowing(); i++) {
            idle();
        }
        assertFalse(preparing.isShowing());
        // When the CSV cannot be written, no chooser or other activity is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Opens the export dialog from the navigation menu and taps the item at index modality. In
     * these tests 0 is the e-mail share and 1 the Dropbox upload.
     */
    public static void export(Activity home, int modality) {
        ((NavigationView) home.findViewById(R.id.nav_view_home)).getMenu().performIdentifierAction(R.id.nav_export, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(modality);
    }

    // The CSV is written on the export task's worker thread; its end comes on the main looper.
    public static void idle() throws InterruptedException {
        // The sleep gives the worker thread time to post before the looper runs what is queued.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Splits the CSV into one map per data line, keyed by the trimmed header names. Blank lines
     * are skipped, and the -1 limit keeps trailing empty values. Values are not trimmed, and a
     * line with fewer values than headers throws ArrayIndexOutOfBoundsException.
     */
    public static List<Map<String, String>> rows(String csv) {
        String[] lines = csv.split("\n");
        String[] header = lines[0].split(",");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String line : Arrays.asList(lines).subList(1, lines.length)) {
            if (line.isEmpty()) continue;
            String[] values = line.split(",", -1);
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim(), values[i]);
            rows.add(row);
        }
        return rows;
    }
}
