/*
 * Checks the Strava link from the settings screen end to end. A user is registered and logged in
 * and has local day rows, and StandInStravaAccount is filled with a name and six activities. The
 * "Link Strava" checkbox is then switched on and the sign-in activity's result is handed back to
 * SettingsActivity. After that the test polls the user table and reads the day rows. The asserts
 * cover the imported name, the per-day sums, the month-old day left alone, the stored token and
 * the checkbox state.
 */
package com.telmetra.hrv4training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.sweetzpot.stravazpot.StandInStravaAccount;
import com.sweetzpot.stravazpot.activity.model.Activity;
import com.sweetzpot.stravazpot.activity.model.ActivityType;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StravaLinkTest {

    /**
     * Every activity gets the same moving and elapsed time and an average heart rate of 148.
     * Average speed is meters over seconds as a float: 10000 m in 3000 s gives about 3.33. No call
     * here passes zero seconds.
     */
    private static Activity activity(ActivityType type, Date start, float meters, int seconds, int sufferScore) {
        Activity activity = new Activity();
        activity.name = "Morning " + type;
        activity.type = type;
        activity.startDate = start;
        activity.distanceMeters = meters;
        activity.movingSeconds = seconds;
        activity.elapsedSeconds = seconds;
        activity.averageSpeed = meters / seconds;
        activity.averageHeartRate = 148;
        activity.sufferScore = sufferScore;
        return activity;
    }

    @Test
    public void linkingStravaImportsTheLastThreeWeeksOfActivitiesAndTheAthletesName() throws Exception {
        BackendlessUser online = new BackendlessUser();
        online.setEmail("runner@example.org");
        online.setPassword("secret");
        Backendless.UserService.register(online);
        Backendless.UserService.login("runner@example.org", "secret");
        UserDao users = new UserDao(RuntimeEnvironment.getApplication());
        users.open();
        // The local profile uses the same e-mail as the logged-in user and is the first row of the
        // user table, which the poll below reads.
        UserProfile user = users.createUser("runner@example.org");
        users.close();
        BackendlessSync.createMissingSummaries(RuntimeEnvironment.getApplication(), user);
        // yesterday is today's midnight minus 24 hours, so each activity below lands on a known
        // day by adding hours to a day start.
        Date yesterday = DateUtils.addMinutes(DateUtils.startOfDay(new Date()), -24 * 60);
        DailySummaryDao dao = new DailySummaryDao(RuntimeEnvironment.getApplication());
        dao.open();
        // 29 days before yesterday is 30 days before today, outside the three weeks the import
        // asks for. Its row exists only so the test can show it is left untouched.
        Date monthAgo = DateUtils.addMinutes(yesterday, -29 * 24 * 60);
        dao.insert(monthAgo, "runner@example.org");
        dao.close();

        StandInStravaAccount.reset();
        StandInStravaAccount.firstName = "Ann";
        StandInStravaAccount.lastName = "Runner";
        StandInStravaAccount.activities.add(activity(ActivityType.RUN, DateUtils.addMinutes(yesterday, 7 * 60), 10000, 3000, 50));
        Date threeDaysAgo = DateUtils.addMinutes(yesterday, -2 * 24 * 60);
        StandInStravaAccount.activities.add(activity(ActivityType.RIDE, DateUtils.addMinutes(threeDaysAgo, 17 * 60), 40000, 5400, 120));
        Date sixteenDaysAgo = DateUtils.addMinutes(yesterday, -15 * 24 * 60);
        StandInStravaAccount.activities.add(activity(ActivityType.WEIGHT_TRAINING, DateUtils.addMinutes(sixteenDaysAgo, 18 * 60), 0, 3600, 40));
        Date tenDaysAgo = DateUtils.addMinutes(yesterday, -9 * 24 * 60);
        // These two runs fall on the same day, and the asserts expect them summed: 8000 + 5000 =
        // 13000 and 30 + 20 = 50.
        StandInStravaAccount.activities.add(activity(ActivityType.RUN, DateUtils.addMinutes(tenDaysAgo, 7 * 60), 8000, 2400, 30));
        StandInStravaAccount.activities.add(activity(ActivityType.RUN, DateUtils.addMinutes(tenDaysAgo, 18 * 60), 5000, 1500, 20));
        // before the three weeks asked for: the account's list leaves it out
        StandInStravaAccount.activities.add(activity(ActivityType.RIDE, DateUtils.addMinutes(monthAgo, 7 * 60), 40000, 5400, 120));

        org.robolectric.android.controller.ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        // The link checkbox is the first row of the fourth group on the settings screen; the title
        // check below guards that position.
        CheckBoxPreference link = (CheckBoxPreference) ((PreferenceGroup) settings.getPreferenceScreen().getPreference(3)).getPreference(0);
        assertEquals("Link Strava", link.getTitle().toString());
        // Calling the change listener directly with true is what starts the sign-in for result.
        link.getOnPreferenceChangeListener().onPreferenceChange(link, true);
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<?> login =
                Robolectric.buildActivity(com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity.class, signIn.intent).setup();
        // Settings is paused, stopped and restarted around the sign-in, so the result reaches it
        // in lifecycle order before resume.
        screen.pause().stop().restart();
        shadowOf(settings).receiveResult(signIn.intent, android.app.Activity.RESULT_OK, shadowOf(login.get()).getResultIntent());
        screen.resume();

        UserProfile linked = null;
        // The import completes asynchronously. The loop sleeps 20 ms and runs the main looper up
        // to 250 times, about 5 seconds, until the first user's name reads "Ann".
        for (int i = 0; i < 250 && (linked == null || !"Ann".equals(linked.getName())); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            users.open();
            linked = users.getAllUsers().get(0);
            users.close();
        }
        assertEquals("Runner", linked.getLastname());
        dao.open();
        DailySummary run = BackendlessSync.getSummaryForDate(yesterday, dao);
        DailySummary ride = BackendlessSync.getSummaryForDate(threeDaysAgo, dao);
        DailySummary old = BackendlessSync.getSummaryForDate(monthAgo, dao);
        DailySummary weights = BackendlessSync.getSummaryForDate(sixteenDaysAgo, dao);
        DailySummary twoRuns = BackendlessSync.getSummaryForDate(tenDaysAgo, dao);
        dao.close();
        assertEquals("Strava", run.getTrainingLinkType());
        // The run value holds the activity's meters, 10000, unconverted, as the assert reads it.
        assertEquals(10000, run.getTrainingDistanceKmRun(), 1e-6);
        assertEquals(50, run.getTrainingEffort(), 1e-6);
        assertTrue(run.getCustomTagName5(), run.getCustomTagName5().endsWith("| ST |"));
        assertEquals(40000, ride.getTrainingDistanceKmBike(), 1e-6);
        assertEquals(0, ride.getTrainingDistanceKmRun(), 1e-6);
        assertEquals("Biking", ride.getTrainingType());
        // The ride with suffer score 120 is stored with intensity 3.
        assertEquals(3, ride.getTrainingIntensity());
        assertEquals("Weightlifting", weights.getTrainingType());
        assertEquals(40, weights.getTrainingEffort(), 1e-6);
        assertEquals(13000, twoRuns.getTrainingDistanceKmRun(), 1e-6);
        assertEquals(50, twoRuns.getTrainingEffort(), 1e-6);
        // The message argument shows the old row's link type if the check fails.
        assertTrue(old.getTrainingLinkType(), !"Strava".equals(old.getTrainingLinkType()));
        // After linking, the stored token is longer than two characters and the authorization flag
        // reads 2.
        assertTrue(settings.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getString("STRAVA_TOKEN", "").length() > 2);
        assertEquals(2, settings.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0).getInt("USING_STRAVA_USER_AUTHORIZED", 0));
        // back from the sign-in the rows were rebuilt unlinked; once linked they show it
        for (int i = 0; i < 250 && !link.isChecked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The preference is fetched again on each pass because the rows are rebuilt, and a
            // reference taken earlier would keep the unlinked state.
            link = (CheckBoxPreference) ((PreferenceGroup) settings.getPreferenceScreen().getPreference(3)).getPreference(0);
        }
        assertTrue(link.isChecked());
    }
}
