/*
 * Robolectric checks of Home's navigation drawer. A @Before user is given a birthdate about 35
 * years back and gender 1, and twoMadeUpDays can add yesterday's and today's rows through
 * DailySummaryDao. openFromHome clicks a drawer item, checks which screen Home started and builds
 * that screen from the same intent. The test then inspects the screen's content, and backGoesHome
 * checks that Back starts Home and finishes the screen.
 */
package com.telmetra.hrv4training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.insights.AcuteHRVChanges;
import com.telmetra.hrv4training.insights.CorrelationsAnalysis;
import com.telmetra.hrv4training.insights.HrvTrendsActivity;
import com.telmetra.hrv4training.insights.InsightsMain;
import com.telmetra.hrv4training.insights.LactateThreshold;
import com.telmetra.hrv4training.insights.Periodization;
import com.telmetra.hrv4training.insights.Summaries;
import com.telmetra.hrv4training.insights.TrainingLoadAnalysis;
import com.telmetra.hrv4training.insights.Vo2MaxActivity;
import com.telmetra.hrv4training.utilities.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void user() {
        UserDao users = new UserDao(RuntimeEnvironment.getApplication());
        users.open();
        UserProfile user = users.createUser("runner@example.org");
        // 35 * 365 + 20 days exceeds 35 calendar years by roughly eleven days, once the eight or
        // nine leap days are counted. The computed age is therefore 35, which the population test
        // expects.
        user.setBirthdate(DateUtils.addMinutes(DateUtils.now(), -(35 * 365 + 20) * 24 * 60));
        user.setGender(1);
        users.updateUser(user);
        users.close();
    }

    /**
     * Yesterday gets HR 58, rMSSD 64 and 6.5 recovery points; today gets HR 52, rMSSD 81.5 and
     * 7.5. These are the values the history, baseline and population assertions look for.
     */
    private static void twoMadeUpDays() {
        DailySummaryDao dao = new DailySummaryDao(RuntimeEnvironment.getApplication());
        dao.open();
        day(dao, -1, 58, 64, 6.5);
        day(dao, 0, 52, 81.5, 7.5);
        dao.close();
    }

    /**
     * insert creates the row for the date daysAgo days from now under the setup user's email. The
     * measured fields are then written with a separate update keyed by the new row's id.
     */
    private static void day(DailySummaryDao dao, int daysAgo, double heartRate, double rmssd, double recoveryPoints) {
        Date date = DateUtils.addMinutes(DateUtils.now(), daysAgo * 24 * 60);
        DailySummary day = dao.insert(date, "runner@example.org");
        day.setHeartrate(heartRate);
        day.setRmssd(rmssd);
        day.setRecoveryPoints(recoveryPoints);
        day.setTrainingIntensity(2);
        dao.update(day.getId(), day);
    }

    // Opens a drawer item from Home and starts the screen it asks for.
    private static <T extends Activity> T openFromHome(int item, Class<T> screen) {
        // setup() takes Home through create, start and resume, so its drawer menu exists before
        // the item is triggered.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view_home)).getMenu().performIdentifierAction(item, 0);
        // The drawer handler starts an activity, and the recorded intent is checked for the
        // expected class. The same intent then builds the screen, so the screen receives whatever
        // extras Home put in it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void backGoesHome(Activity screen) {
        screen.onBackPressed();
        // Back must both start Home explicitly and finish the current screen; either alone fails
        // the check.
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void historyListsTheDaysNewestFirst() {
        twoMadeUpDays();
        History history = openFromHome(R.id.nav_history, History.class);
        ListView list = history.findViewById(R.id.list_history);
        // There is one list entry per made-up day. Entry 0 holds today's values (HR 52), so the
        // newest day comes first.
        assertEquals(2, list.getAdapter().getCount());
        String newest = (String) list.getAdapter().getItem(0);
        assertTrue(newest, newest.contains("HR 52") && newest.contains("rMSSD 81.5") && newest.contains("Recovery points 7.5"));
        assertTrue(((String) list.getAdapter().getItem(1)).contains("HR 58"));
        backGoesHome(history);
    }

    @Test
    public void baselineDrawsTheSevenDayMeanOfTheMetric() throws Exception {
        twoMadeUpDays();
        // with the default settings ("Show daily advice" off)
        Baseline baseline = openFromHome(R.id.nav_baseline, Baseline.class);
        // The loop polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each
        // round until the trend contains 7.0. If it never appears the loop just ends, and the
        // assertions below then fail.
        for (int i = 0; i < 250 && !baseline.trendValues.contains(7.0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // recovery points by default: yesterday 6.5, then today the mean of 6.5 and 7.5
        int today = baseline.trendValues.indexOf(6.5) + 1;
        assertEquals(7.0, baseline.trendValues.get(today), 1e-9);
        assertEquals(7.5, baseline.values.get(today), 1e-9);
        backGoesHome(baseline);
    }

    @Test
    public void populationComparisonGivesTheAgeAdjustedHrvOfTheLatestMeasurement() {
        twoMadeUpDays();
        PopulationComparison screen = openFromHome(R.id.nav_population, PopulationComparison.class);
        String text = ((TextView) screen.findViewById(R.id.text_population)).getText().toString();
        // age 35 adds 7.2 to rMSSD: 1.9 ln(81.5 + 7.2) = 8.52
        assertTrue(text, text.startsWith("Age 35, ") && text.endsWith("8.52"));
        backGoesHome(screen);
    }

    @Test
    public void insightsCountsTheDaysAndEachButtonOpensItsScreen() {
        // with no stored day yet (Home makes empty day rows), then with two
        InsightsMain empty = openFromHome(R.id.nav_insights, InsightsMain.class);
        String trends = ((TextView) empty.findViewById(R.id.textMissingDataTrends)).getText().toString();
        assertTrue(trends, trends.contains(" 0/"));
        String periodization = ((TextView) empty.findViewById(R.id.textMissingDataPeriodization)).getText().toString();
        assertTrue(periodization, periodization.endsWith(" 0/12 trainings with RPE"));
        // Deleting the file removes the rows Home created. The two made-up days are then the only
        // stored days when Insights opens again, so the count reads 2/.
        RuntimeEnvironment.getApplication().deleteDatabase("measurements.db");
        twoMadeUpDays();
        InsightsMain insights = openFromHome(R.id.nav_insights, InsightsMain.class);
        trends = ((TextView) insights.findViewById(R.id.textMissingDataTrends)).getText().toString();
        assertTrue(trends, trends.contains(" 2/"));
        // Buttons and screens are paired by index. Each click must start the screen class at the
        // same index, read from the same insights activity one click at a time.
        int[] buttons = {R.id.buttonInsightsTrainingload, R.id.buttonInsightsCorrelations, R.id.buttonInsightsVO2max,
                R.id.buttonInsightsSummaries, R.id.buttonInsightsTrends, R.id.buttonInsightsAcute,
                R.id.buttonInsightsPeriodization, R.id.buttonInsightsLactateThreshold};
        Class<?>[] screens = {TrainingLoadAnalysis.class, CorrelationsAnalysis.class, Vo2MaxActivity.class,
                Summaries.class, HrvTrendsActivity.class, AcuteHRVChanges.class, Periodization.class, LactateThreshold.class};
        for (int i = 0; i < buttons.length; i++) {
            insights.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(insights).getNextStartedActivity().getComponent().getClassName());
        }
        backGoesHome(insights);
    }

    @Test
    public void resourcesAndCoachPagesOpenAndGoBackHome() {
        Resources resources = openFromHome(R.id.nav_resources, Resources.class);
        resources.findViewById(R.id.buttonResourcesPractice).performClick();
        // The practice button's target is checked only by its fully qualified class name.
        assertEquals("com.telmetra.hrv4training.acq.camera.CExplanationActivity",
                shadowOf(resources).getNextStartedActivity().getComponent().getClassName());
        backGoesHome(resources);
        backGoesHome(openFromHome(R.id.nav_coach, CoachInfoPage.class));
    }

    @Test
    public void settingsOpensOnTopAndListsItsRows() {
        SettingsActivity settings = openFromHome(R.id.nav_settings, SettingsActivity.class);
        // The cast relies on SettingsActivity being a PreferenceActivity. Each top-level
        // preference is a category whose child rows are summed.
        PreferenceGroup screen = ((PreferenceActivity) settings).getPreferenceScreen();
        assertEquals("Measurement", screen.getPreference(0).getTitle().toString());
        int rows = 0;
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            rows += ((PreferenceGroup) screen.getPreference(i)).getPreferenceCount();
        }
        assertTrue("rows: " + rows, rows > 20);
        // Settings is not checked for starting Home; Back only has to finish it, leaving Home
        // beneath.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
