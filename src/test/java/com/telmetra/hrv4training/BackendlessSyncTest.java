/*
 * Robolectric tests of BackendlessSync's static calls against the local database. Each test
 * creates a user through UserDao, calls BackendlessSync, and idles the main looper so posted work
 * finishes before rows are read back. One test fills missing days for a fresh user. The other
 * uploads a day, uploads an edit, deletes the database file, fetches the days again and checks
 * that every field survived the round trip.
 */
package com.telmetra.hrv4training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendlessSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens a UserDao, creates the user row and closes it again, returning the profile that later
     * calls take the email from. open must come before createUser.
     */
    private UserProfile user(String email) {
        UserDao users = new UserDao(context);
        users.open();
        UserProfile u = users.createUser(email);
        users.close();
        return u;
    }

    @Test
    public void emptyDatabaseGetsTodayAndThePreviousTwentyDays() {
        BackendlessSync.createMissingSummaries(context, user("new@example.org"));

        DailySummary today = BackendlessSync.getLatestSummary(context);
        assertNotNull(today);
        assertEquals("new@example.org", today.getEmail());
        // 21 is today plus the twenty earlier days that createMissingSummaries added. They are
        // counted in a window that starts 21 * 24 * 60 minutes before now and ends now.
        assertEquals(21, BackendlessSync.getSummariesBetween(DateUtils.addMinutes(DateUtils.now(), -21 * 24 * 60), DateUtils.now(), context).size());
    }

    @Test
    public void uploadedSummaryComesBackIntoAnEmptyDatabase() {
        UserProfile u = user("o'neil@example.org");
        DailySummaryDao dao = new DailySummaryDao(context);
        dao.open();
        DailySummary day = dao.insert(DateUtils.now(), u.getEmail());
        day.setHeartrate(52);
        day.setRmssd(71.5);
        day.setTrainingIntensity(2);
        day.setCaloriesBaseline(1234.5);
        dao.update(day.getId(), day);
        dao.close();

        // The test expects the row's uploaded state to read 2 once the looper has run what the
        // upload posted. The three false flags are passed unchanged.
        BackendlessSync.uploadSummaries(context, u, false, false, false);
        // idle() runs the tasks the upload posted to the main looper. Without it, the row read
        // next would not yet show the upload's result.
        shadowOf(Looper.getMainLooper()).idle();
        day = BackendlessSync.getLatestSummary(context);
        assertEquals(2, day.getUploaded());
        // Blood pressure tagged after the upload goes with the next sync's edited days.
        day.setBloodPressureSystolic(118);
        day.setEdited(1);
        dao.open();
        dao.update(day.getId(), day);
        dao.close();
        BackendlessSync.uploadSummaries(context, u, false, false, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting the file and recreating the same email leaves an empty database. The null check
        // then proves that the fetch below is the only source of today's row.
        context.deleteDatabase("measurements.db");
        u = user(u.getEmail());
        assertNull(BackendlessSync.getLatestSummary(context));

        BackendlessSync.fetchDailySummaries(1, u, context);
        shadowOf(Looper.getMainLooper()).idle();

        // The fetched row must hold every field set earlier, including the systolic value sent
        // only by the second upload, with edited back at 0.
        DailySummary back = BackendlessSync.getSummaryForDate(DateUtils.now(), context);
        assertEquals(52, back.getHeartrate(), 0);
        assertEquals(71.5, back.getRmssd(), 0);
        assertEquals(2, back.getTrainingIntensity());
        assertEquals(1234.5, back.getCaloriesBaseline(), 0);
        assertEquals(118, back.getBloodPressureSystolic());
        assertEquals(0, back.getEdited());
    }
}
