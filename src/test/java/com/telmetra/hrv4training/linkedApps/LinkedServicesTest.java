/*
 * Robolectric tests that open Settings through Home's drawer, link the external training services
 * through their sign-in WebViews, and sync one stored day to them. The other side is the class
 * standin.web.LinkedServices, called by reflection, which serves the authorize pages, accepts
 * pushed data and reports what each service received. setUp resets it, runs AsyncTasks inline, and
 * stores one summary with known values. Tests then link a service, optionally pick metrics, call
 * sync, and check the service's received list, the preferences and the stored summary.
 */
package com.telmetra.hrv4training.linkedApps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.design.widget.NavigationView;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.SettingsActivity;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.HrvResult;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.data.WorkoutParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The linked services, from Home -> drawer -> Settings: their sign-in screens against the web
 * stand-in (stubs/standin/web/LinkedServices),
 * and a sync that sends them the measured day.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedServicesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, the same file the app uses for link flags and tokens.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
    private UserProfile user;
    private DailySummary day;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        standIn("reset");
        // Makes AsyncTask background work run right away on the calling thread instead of on a
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UserDao users = new UserDao(app);
        users.open();
        user = users.createUser("runner@example.org");
        users.close();
        // Creates the user's summary rows, then gives the latest one known values. Recovery points
        // of 8.1 later show up as "hrv" and in every service's push.
        BackendlessSync.createMissingSummaries(app, user);
        day = BackendlessSync.getLatestSummary(app);
        day.setHeartrate(52);
        day.setRecoveryPoints(8.1);
        day.setRmssd(61.5);
        day.setSleepQuality(80);
        DailySummaryDao dao = new DailySummaryDao(app);
        dao.open();
        dao.update(day.getId(), day);
        dao.close();
        openSettingsFromHome();
    }

    /** The stand-in runs in the run listener's class loader, outside Robolectric's. */
    private static Object standIn(String method, String... args) throws Exception {
        // One String parameter type per argument picks the matching overload. Loading through the
        // system class loader reaches the static state of the server the run listener started.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        return ClassLoader.getSystemClassLoader().loadClass("standin.web.LinkedServices")
                .getMethod(method, types).invoke(null, (Object[]) args);
    }

    @SuppressWarnings("unchecked")
    private static List<String> received(String service) throws Exception {
        return (List<String>) standIn("received", service);
    }

    private void openSettingsFromHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view_home)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Builds SettingsActivity from the intent the drawer item actually started, not from a
        // fresh intent.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private Preference row(int category, int row) {
        // The first index is the category in the Settings screen (2 is personal data, 4 is
        // TrainingPeaks, 5 to 9 are the other services), and the second is the row within it.
        return ((PreferenceGroup) settings.getPreferenceScreen().getPreference(category)).getPreference(row);
    }

    @SuppressWarnings("unchecked")
    private Activity startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with a NullPointerException if the activity started nothing.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    /** Ticks the service's link box in Settings; the user signs in and allows at the authorize page. */
    private Activity link(int category, String redirect) throws Exception {
        Preference box = row(category, 0);
        // Calls the checkbox's change listener with true, which starts the sign-in screen as
        // ticking the box would.
        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        Activity signIn = startNext(settings);
        WebView web = signIn.findViewById(R.id.viewAuth);
        if (redirect == null) {
            // The browser's part: load the authorize page, which sends it on to the redirect URI.
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl().replace(" ", "%20")).openConnection();
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            redirect = page.getHeaderField("Location");
        }
        // The WebView client must claim the redirect (return true). Idling then lets the queued
        // work that follows the code run.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    private static void click(Preference row, ListView list) {
        // Inflates the row's view with the list as parent and clicks its inner button.
        row.getView(null, list).findViewById(R.id.button).performClick();
    }

    /** Settings' "Sync data" (personal data's fourth row), until the day is uploaded: its pushes come first. */
    private void sync() throws Exception {
        // Clicks row 3 of category 2. The loop polls up to 400 × 20 ms, about 8 s, and the
        // assertion after it fails if the day never reaches uploaded state 2.
        click(row(2, 3), settings.getListView());
        for (int i = 0; i < 400 && BackendlessSync.getLatestSummary(app).getUploaded() != 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, BackendlessSync.getLatestSummary(app).getUploaded());
    }

    private static void tick(PreferenceActivity screen, int title) {
        ListAdapter rows = screen.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Matches rows by their visible title, and throws if no row matches, so a renamed
            // string fails loudly.
            if (screen.getString(title).equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
                screen.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + screen.getString(title));
    }

    @Test
    public void trainingPeaksLinksPushesTheChosenMetricsAndImportsTheDaysWorkout() throws Exception {
        // A finished sign-in screen means the code was exchanged. A non-empty refresh token is
        // stored along with authorized flag 2.
        assertTrue(link(4, null).isFinishing());
        assertEquals(2, prefs.getInt("USING_TRAININGPEAKS_USER_AUTHORIZED", 0));
        assertFalse(prefs.getString("REFRESH_TOKEN_TRAININGPEAKS", "").isEmpty());

        // Row 1 of the TrainingPeaks category opens the metric choice, where heart rate and sleep
        // quality are ticked.
        click(row(4, 1), settings.getListView());
        PreferenceActivity choice = (PreferenceActivity) startNext(settings);
        tick(choice, R.string.trainingpeaks_heartrate);
        tick(choice, R.string.trainingpeaks_sleepquality);
        String date = String.valueOf(DateFormat.format("yyyy-MM-dd", day.getTimestamp()));
        // Two workouts fall on the stored day's date and one falls on 2001-01-01; only the first
        // two are expected to reach the summary.
        standIn("putWorkout", "{\"WorkoutType\":\"Run\",\"Title\":\"Tempo\",\"StartTime\":\"" + date
                + "T07:30:00\",\"Distance\":10000,\"TotalTime\":0.75,\"TssActual\":85,\"HeartRateAverage\":150}");
        standIn("putWorkout", "{\"WorkoutType\":\"Bike\",\"Title\":\"Spin\",\"StartTime\":\"" + date
                + "T17:00:00\",\"Distance\":40500,\"TotalTime\":1.5,\"TssActual\":90,\"HeartRateAverage\":135}");
        standIn("putWorkout", "{\"WorkoutType\":\"Run\",\"StartTime\":\"2001-01-01T07:30:00\",\"Distance\":5000,\"TotalTime\":0.5}");
        sync();

        List<String> got = received("TrainingPeaks");
        assertEquals(got.toString(), 1, got.size());
        // Parses the JSON after the first space of the one recorded push. It holds the ticked
        // metrics, sleep 80 appears as "Good", and Mood is absent because it was not ticked.
        JSONObject metric = new JSONObject(got.get(0).substring(got.get(0).indexOf(' ') + 1));
        assertEquals("52", metric.getString("Pulse"));
        assertEquals("Good", metric.getString("SleepQuality"));
        assertEquals("8.1", metric.getString("hrv"));
        assertFalse(metric.has("Mood"));
        // The day's start as the instant it is, in UTC.
        assertEquals(day.getTimestamp().toInstant().toString().replace("Z", ".000Z"), metric.getString("DateTime"));

        DailySummary after = BackendlessSync.getLatestSummary(app);
        assertEquals(1, after.getLinkTrainingPeaks());
        // 10000 + 40500 = 50500 shows that both same-day workouts were summed and the 2001 run was
        // skipped.
        assertEquals(10000 + 40500, after.getDistance(), 0);
        // The run and the ride both stay in the day's coded workouts.
        List<HrvResult> workouts = WorkoutParser.parseWorkouts(after);
        assertEquals(2, workouts.size());
        assertEquals("Biking", workouts.get(1).getLabel());
        assertEquals(2, after.getTrainingIntensity());
        // The stored resting heart rate of 52 is unchanged after the import.
        assertEquals(52, after.getHeartrate(), 0);
    }

    @Test
    public void eachOtherServiceLinksAndReceivesTheSyncedDay() throws Exception {
        // Each entry holds the Settings category, the preference key infix, the service name as
        // the server records it, and the resting-heart-rate fragment expected in that service's
        // push.
        Object[][] services = {
                {5, "SPORTTRACKS", "SportTracks", "\"restingHeartrate\":\"52.0\""},
                {6, "GENETRAINER", "GeneTrainer", "\"Pulse\":\"52\""},
                {8, "FINALSURGE", "FinalSurge", "\"heart_rate_resting\":52"},
                {7, "TODAYSPLAN", "TodaysPlan", "\"restingBpm\":52"},
                {9, "TRAINASONE", "TrainAsOne", "\"restingHeartRate\":\"52\""},
        };
        for (Object[] s : services) {
            assertTrue(s[2] + " closes", link((Integer) s[0], null).isFinishing());
            assertEquals(s[2] + " linked", 2, prefs.getInt("USING_" + s[1] + "_USER_AUTHORIZED", 0));
        }
        // One sync after all five links must give each service exactly one push.
        sync();
        for (Object[] s : services) {
            List<String> got = received((String) s[2]);
            assertEquals(s[2] + " " + got, 1, got.size());
            assertTrue(got.get(0), got.get(0).contains((String) s[3]) && got.get(0).contains("8.1"));
        }
    }

    @Test
    public void aRefusedCodeLeavesTheServiceUnlinkedOnItsSignInPage() throws Exception {
        // Passes a code the authorize page never issued, so the authorize page fetch is skipped.
        Activity signIn = link(8, "finalsurge-app://com.hrv4training?code=not-issued");
        assertFalse(signIn.isFinishing());
        assertEquals(0, prefs.getInt("USING_FINALSURGE_USER_AUTHORIZED", 0));
        // The sign-in screen stays open, the authorized flag stays 0 and no access token is
        // stored.
        assertEquals("", prefs.getString("ACCESS_TOKEN_FINALSURGE", ""));
    }

    @Test
    public void aSyncWhoseTrainingPeaksTokenIsRefusedRefreshesIt() throws Exception {
        assertTrue(link(4, null).isFinishing());
        // Replaces the stored access token with one the server refuses.
        prefs.edit().putString("ACCESS_TOKEN_TRAININGPEAKS", "expired").commit();
        sync();
        assertTrue(received("TrainingPeaks").isEmpty());
        // The refused push is not recorded, and a new 36-character access token replaces
        // "expired".
        assertEquals(36, prefs.getString("ACCESS_TOKEN_TRAININGPEAKS", "").length());
    }
}
