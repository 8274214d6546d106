/*
 * Robolectric tests that store made-up days for one user, set the display preferences, and open
 * each insights screen to check the numbers and messages it shows. The @Before method creates the
 * user and sets the intro flags first, and each test then calls store and prefs before open,
 * because the screens read both when they start. The open method starts Home and then the screen,
 * and runs the main looper until a chosen view shows text or an alert dialog appears. It then
 * draws the screen once, and the assertions read TextViews or the dialog's message.
 */
package com.telmetra.hrv4training.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.firstuse.UserBackgroundData;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Predicate;

/** Each insight screen, started as InsightsMain starts it, on made-up stored days. */
@RunWith(RobolectricTestRunner.class)
public class InsightScreensTest {

    /**
     * Callback that store runs on each new row before saving it; daysAgo is the loop offset, so 0
     * is today and 1 is yesterday.
     */
    public interface Day {
        void fill(DailySummary d, int daysAgo);
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /** A 30-year-old man, BMI 22, metric units, runner; every intro already dismissed for good. */
    @Before
    public void runnerWithoutIntros() {
        UserDao users = new UserDao(app);
        users.open();
        UserProfile u = users.createUser("runner@example.org");
        // The long literals keep 30 × 365 days in milliseconds (946,080,000,000) from overflowing
        // int; leap days are not counted.
        u.setBirthdate(new Date(DateUtils.now().getTime() - 30L * 365 * 24 * 3600000L));
        u.setBmi(22);
        // Gender 0 is the profile that the VO2max test's male estimate expects, with the 7.2047
        // term added.
        u.setGender(0);
        u.setMetric(1);
        u.setSport("Running");
        users.updateUser(u);
        users.close();
        // Each intro key is set to 2 in the same preference file the screens read their selections
        // from.
        prefs("INTRO_MESSAGES_INSIGHTS_ACUTE", 2, "INTRO_MESSAGES_INSIGHTS_CORRELATIONS_ANALYSIS", 2,
                "INTRO_MESSAGES_INSIGHTS_HRVTRENDS_ANALYSIS", 2, "INTRO_MESSAGES_INSIGHTS_PERIODIZATION", 2,
                "INTRO_MESSAGES_INSIGHTS_SUMMARIES", 2, "INTRO_MESSAGES_INSIGHTS_TRAINING_LOAD_ANALYSIS", 2,
                "INTRO_MESSAGES_INSIGHTS_VO2MAX", 2, "INTRO_MESSAGES_INSIGHTS_LACTATE_THRESHOLD", 2);
    }

    /**
     * Starts at offset 0, so today's row is included: store(app, 30, …) writes today back to 29
     * days ago.
     */
    public static void store(Context context, int days, Day day) {
        store(context, 0, days, day);
    }

    /** Days from {@code from} days ago up to, not including, {@code days} days ago. */
    public static void store(Context context, int from, int days, Day day) {
        // Inserts one row per offset, lets the callback fill it in memory, then writes it back by
        // id; without the update the filled values would not be stored. If from ≥ days, nothing is
        // stored. For example, store(app, 1, 13, …) writes offsets 1 to 12, which is 12 days with
        // no row for today.
        DailySummaryDao dao = new DailySummaryDao(context);
        dao.open();
        for (int i = from; i < days; i++) {
            // Offsets are turned into minutes before now: offset 3 is 4,320 minutes earlier.
            DailySummary d = dao.insert(DateUtils.addMinutes(DateUtils.now(), -i * 24 * 60), "runner@example.org");
            day.fill(d, i);
            dao.update(d.getId(), d);
        }
        dao.close();
    }

    /**
     * Takes alternating key/value pairs; each value must be an Integer or the cast fails. commit
     * writes them synchronously, so a screen opened next sees them.
     */
    private void prefs(Object... keysAndValues) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) e.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
        e.commit();
    }

    /** Starts Home, then the screen with InsightsMain's intent, and waits until its background work has shown a result. */
    private Activity open(Class<? extends Activity> screen, Predicate<Activity> shown) throws InterruptedException {
        Robolectric.buildActivity(Home.class).setup();
        // The intent carries no extras, only the screen's class.
        Activity a = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        // Polls for about 20 s at most (1000 × 20 ms), idling the main looper so results posted by
        // background work get applied. It stops early when the predicate holds or a non-progress
        // dialog is showing. A timeout does not fail here; the caller's assertions catch it.
        for (int i = 0; i < 1000 && !shown.test(a) && dialogShown() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Draw once, so the charts' value and axis labels go through the screen's formatters.
        View root = a.getWindow().getDecorView();
        // Fixed 720×1280 exact specs give the view tree a real size, so the draw below actually
        // lays out and renders the charts.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        return a;
    }

    private Activity open(Class<? extends Activity> screen, int textId) throws InterruptedException {
        // Waits until the given TextView holds any non-empty text.
        return open(screen, a -> text(a, textId).length() > 0);
    }

    private static String text(Activity a, int id) {
        // Fails with a ClassCastException if the id is not a TextView, or a NullPointerException
        // if the screen has no such view.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static CharSequence dialogShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the message of the latest showing AlertDialog that is not a ProgressDialog, or
        // null. Both open's wait and the insufficient-data assertions depend on this.
        return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? shadowOf(d).getMessage() : null;
    }

    @Test
    public void trainingLoadShowsTheChronicLoadLeftAfterFortyDaysOffAgainstItsPeak() throws Exception {
        // RPE 3 (stored 30) every day until 40 days ago, then easy days at RPE 0 (stored 10): on
        // RPE, the last metric, the chronic load (42-day average) peaks 40 days ago and decays by
        // 41/43 a day; the screen shows the day before today's.
        store(app, 162, (d, ago) -> {
            d.setRmssd(60);
            d.setTrainingIntensity(ago >= 40 ? 2 : 1);
            d.setTrainingRpe(ago >= 40 ? 30 : 10);
        });
        // Index 8 is the selection the next assertion shows as "RPE".
        prefs("TRAININGLOAD_SELECTED_INDEX_METRIC", 8);
        Activity a = open(TrainingLoadAnalysis.class, R.id.insights_training_load_perc);
        assertEquals("RPE", text(a, R.id.buttonTrainingLoadMetric));
        assertEquals((int) (Math.pow(41.0 / 43.0, 39) * 100) + "% CTL", text(a, R.id.insights_training_load_perc));
    }

    @Test
    public void correlationsShowTheDailyPearsonR() throws Exception {
        // rMSSD 60..100 against sleep quality 30, 50, 10, 40, 20 repeated over the 30 days:
        // deviations (-20,-10,0,10,20) and (0,20,-20,10,-10) give r = -300 / 1000 = -0.3.
        int[] sleep = {30, 50, 10, 40, 20};
        // 30 is a multiple of 5, so each (rMSSD, sleep) pair appears exactly six times and r stays
        // −0.3. Offset 0 gives 60 with 30, and offset 1 gives 70 with 50.
        store(app, 30, (d, ago) -> {
            d.setRmssd(60 + 10 * (ago % 5));
            d.setSleepQuality(sleep[ago % 5]);
        });
        // Physiological index 2 and tag index 1 select rMSSD and Sleep quality, as the expected
        // sentence shows.
        prefs("CORRELATION_SELECTED_INDEX_PHYSIOLOGICAL", 2, "CORRELATION_SELECTED_INDEX_TAG", 1);
        Activity a = open(CorrelationsAnalysis.class, R.id.textInsightsCorrelationDaytoday);
        assertEquals("-0.3", text(a, R.id.buttonInsightsCorrelationDaytoday));
        assertEquals("There is a weak negative correlation between daily rMSSD and Sleep quality",
                text(a, R.id.textInsightsCorrelationDaytoday));
    }

    @Test
    public void vo2maxShowsTheEstimateFromRunsAndProfile() throws Exception {
        // 12 runs at 3 m/s and 150 bpm up to yesterday, opened before today's measurement:
        // 1475.3175 * 3/150 + 59.7831 + 7.2047 (man) - 1.6494 * 22 - 0.1766 * 30.
        store(app, 1, 13, (d, ago) -> {
            d.setTrainingAvgHeartrateRun(150);
            d.setTrainingSpeedRun(3.0);
        });
        Activity a = open(Vo2MaxActivity.class, R.id.textVo2maxEstimate);
        assertEquals("" + (int) (1475.3175 * 3.0 / 150 + 59.7831 + 7.2047 - 1.6494 * 22 - 0.1766 * 30),
                text(a, R.id.textVo2maxEstimate));
        assertEquals("   5:33 min/km", text(a, R.id.textVO2maxPace));

        // "Female" chosen on the personal data screen drops the man's term
        UserBackgroundData data = Robolectric.buildActivity(UserBackgroundData.class).setup().get();
        data.findViewById(R.id.buttonGender).performClick();
        ShadowAlertDialog genders = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the dialog item by its visible label, so a change in item order does not break the
        // test.
        genders.clickOnItem(Arrays.asList(genders.getItems()).indexOf("Female"));
        // Reopening reads the updated profile: 54.909 − 7.2047 = 47.705, shown as "47".
        a = open(Vo2MaxActivity.class, R.id.textVo2maxEstimate);
        assertEquals("   Female", text(a, R.id.textVO2maxGender));
        assertEquals("" + (int) (1475.3175 * 3.0 / 150 + 59.7831 - 1.6494 * 22 - 0.1766 * 30),
                text(a, R.id.textVo2maxEstimate));
    }

    @Test
    public void acuteChangesSeeHeartRateRiseTheMorningAfterAlcohol() throws Exception {
        // Every fifth evening a lot of alcohol; the next morning's heart rate is 6 bpm higher.
        store(app, 40, (d, ago) -> {
            // Alcohol is set at offset 1, 6, 11 and so on, and the raised heart rate at offsets 0,
            // 5, 10, one day later. Over 40 days that gives eight such pairs.
            d.setAlcohol(ago % 5 == 1 ? 2 : 0);
            d.setHeartrate(ago % 5 == 0 ? 56 : 50);
        });
        // Both selections are index 1, which gives the heart-rate and alcohol result the assertion
        // expects.
        prefs("ACUTE_SELECTED_INDEX_TYPE", 1, "ACUTE_SELECTED_INDEX_PHYSIOLOGICAL", 1);
        Activity a = open(AcuteHRVChanges.class, R.id.textAcuteExplainResults);
        assertEquals(app.getString(R.string.acute_hr_alcohol_expected), text(a, R.id.textAcuteExplainResults));
    }

    @Test
    public void periodizationSplitsTheLastFourWeeksAtSeventySevenPercentOfMaxHeartRate() throws Exception {
        // Max heart rate 180 gives a threshold of 138 bpm; 20 of the 28 days stay below it.
        // On power, the one 800 W reading (650 W and more are left out) does not set the maximum.
        store(app, 28, (d, ago) -> {
            // Offsets with ago % 7 of 0 to 4 give 20 of the 28 days at 130 bpm. 77% of 180 is
            // 138.6, shown truncated as "138", and 20 / 28 = 71.4%, shown as "71%".
            d.setTrainingAvgHeartrate(ago % 7 < 5 ? 130 : 150);
            d.setTrainingMaxHeartrate(180);
            // Only offset 3 carries 800 W; the other 27 days carry 200 W.
            d.setTrainingAvgWatts(ago == 3 ? 800 : 200);
            d.setTrainingType("Running");
        });
        Activity a = open(Periodization.class, R.id.labelPeriodizationPercentage);
        assertEquals("138", text(a, R.id.editTextThreshold));
        assertEquals("71%", text(a, R.id.labelPeriodizationPercentage));
        assertEquals(app.getString(R.string.insights_periodization_well_polarized), text(a, R.id.labelPeriodizationExplanation));

        // Switching the threshold selection to index 2 and reopening makes the screen show 154 as
        // its threshold.
        prefs("PERIODIZATION_SELECTED_INDEX_THRESHOLD", 2);
        assertEquals("154", text(open(Periodization.class, R.id.labelPeriodizationPercentage), R.id.editTextThreshold));
    }

    @Test
    public void summariesShowThisWeeksTotalAndTheChangeFromLastWeek() throws Exception {
        // TSS 100 a day this week, 50 a day in the three weeks before: 700 this week, weeks of
        // 700, 350, 350 and 350 average 437.5 over the last 4, and 700 is 60% above that.
        store(app, 28, (d, ago) -> {
            // Offsets 0 to 6 form this week: 7 × 100 = 700. The three earlier weeks are 7 × 50 =
            // 350 each.
            d.setTrainingIntensity(2);
            d.setTss(ago < 7 ? 100 : 50);
        });
        prefs("SUMMARIES_SELECTED_INDEX_METRIC", 1);
        // Waits for a trailing "%", so the wait does not end on any earlier text in the change
        // label.
        Activity a = open(Summaries.class, a1 -> text(a1, R.id.labelChangeValue).endsWith("%"));
        assertEquals("700", text(a, R.id.labelFirstSportLeftPanelMain));
        assertEquals("437.5", text(a, R.id.labelFirstSportRightPanelMain));
        // 700 / 437.5 = 1.6, which the screen shows as "+60%".
        assertEquals("+60%", text(a, R.id.labelChangeValue));
    }

    @Test
    public void lactateThresholdShowsTheTenKilometreEstimateItStoresAsPace() throws Exception {
        // up to yesterday: opened before today's measurement
        store(app, 1, 21, (d, ago) -> {
            d.setRmssd(60);
            d.setHeartrate(50);
            d.setTrainingAvgHeartrateRun(160);
            d.setTrainingMaxHeartrate(185 + ago % 5);
            d.setTrainingSpeedRun(3.0 + 0.05 * (ago % 4));
            d.setTrainingDistanceKmRun(10000);
            d.setTrainingTimeRun(10000 / (3.0 + 0.05 * (ago % 4)));
        });
        Activity a = open(LactateThreshold.class, R.id.labelLactateValue);
        // Reads the estimate that the screen wrote into the latest stored summary, so the label is
        // checked against it rather than against a fixed number.
        int tenKmSeconds = BackendlessSync.getLatestSummary(app).getLactateThreshold();
        assertTrue(tenKmSeconds > 0);
        assertEquals(TrainingFormatter.formatTimePer10(tenKmSeconds / 60.0, true), text(a, R.id.labelLactateValue));
    }

    @Test
    public void hrvTrendsShowTheTrendOfTheLastTwoWeeks() throws Exception {
        // Up to yesterday, opened before today's measurement: steady mornings, then for the last
        // two weeks rMSSD falls 2 ms a day and RR shortens 15 ms a day (heart rate up).
        store(app, 1, 61, (d, ago) -> {
            double rr = ago > 14 ? 1200 + 10 * (ago % 3) : 1200 - 15 * (15 - ago);
            d.setRmssd(ago > 14 ? 60 + ago % 3 : 60 - 2 * (15 - ago));
            d.setAvnn(rr);
            d.setHeartrate(60000 / rr);
        });
        Activity a = open(HrvTrendsActivity.class, R.id.textDetectedTrend);
        assertEquals(app.getString(R.string.global_nontrivialdecrease), text(a, R.id.labelChangeHRV));
        assertEquals(app.getString(R.string.global_nontrivialincrease), text(a, R.id.labelChangeHR));
        assertEquals(app.getString(R.string.trends_hrv_6), text(a, R.id.textDetectedTrend));
    }

    @Test
    public void screensWithTooFewDaysSayDataIsInsufficient() throws Exception {
        // Five days, offsets 0 to 4, each with values for every screen, so only the count of days
        // is short.
        store(app, 5, (d, ago) -> {
            d.setRmssd(60);
            d.setHeartrate(50);
            d.setSleepQuality(30);
            d.setTrainingAvgHeartrate(140);
            d.setTrainingAvgHeartrateRun(140);
            d.setTrainingSpeedRun(3);
        });
        // Sets the same selections the tests above use, so each screen checks the same metric it
        // checked there.
        prefs("ACUTE_SELECTED_INDEX_TYPE", 1, "ACUTE_SELECTED_INDEX_PHYSIOLOGICAL", 1,
                "CORRELATION_SELECTED_INDEX_PHYSIOLOGICAL", 2, "CORRELATION_SELECTED_INDEX_TAG", 1,
                "TRAININGLOAD_SELECTED_INDEX_METRIC", 1, "SUMMARIES_SELECTED_INDEX_METRIC", 1);
        Object[][] screens = {
                {TrainingLoadAnalysis.class, R.string.insights_training_load_insufficient_data},
                {Summaries.class, R.string.insights_training_summaries_insufficient_data},
                {CorrelationsAnalysis.class, R.string.insights_correlations_insufficient_data},
                {Vo2MaxActivity.class, R.string.insights_vo2max_insufficient_data},
                {HrvTrendsActivity.class, R.string.insights_trends_insufficient_measurements},
                {AcuteHRVChanges.class, R.string.insights_acute_insufficient_data},
                {Periodization.class, R.string.insights_periodization_insufficient_data},
                {LactateThreshold.class, R.string.insights_lactate_threshold_insufficient_data}};
        for (Object[] screen : screens) {
            // Clearing the last dialog before each screen keeps the previous screen's dialog from
            // ending the wait or passing the assertion.
            ShadowAlertDialog.reset();
            // A predicate that never holds means only a dialog, or the 1000-round limit, ends the
            // wait.
            open((Class<? extends Activity>) screen[0], a -> false);
            // With no dialog showing, String.valueOf(null) gives "null", and the screen's class
            // name labels the failure.
            assertEquals(screen[0].toString(), app.getString((Integer) screen[1]), String.valueOf(dialogShown()));
        }
    }
}
