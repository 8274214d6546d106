/*
 * Exercises the daily-summary store with one DAO that is opened before each test and closed after
 * it. One test writes a day's fields through update and reads them back through getLatest. The
 * other probes how far from a stored timestamp queryNear still finds it.
 */
package com.telmetra.hrv4training.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DailySummaryDaoTest {

    /**
     * Milliseconds in an hour; used to place probes around the three-hour bounds.
     */
    private static final long HOUR = 3600000L;
    private DailySummaryDao dao;

    @Before
    public void openDao() {
        Context context = RuntimeEnvironment.getApplication();
        dao = new DailySummaryDao(context);
        dao.open();
    }

    @After
    public void closeDao() {
        dao.close();
    }

    @Test
    public void updatedDayReadsBackWithItsFields() {
        // A fixed epoch time rather than the clock keeps the results independent of when the test
        // runs.
        Date day = new Date(1700000000000L);
        DailySummary summary = dao.insert(day, "runner@example.org");
        summary.setRmssd(62.5);
        summary.setHeartrate(48);
        summary.setTrainingIntensity(2);
        summary.setTrainingType("Running");
        // A wake time different from the day's timestamp shows that the two are stored in separate
        // fields.
        summary.setSleepAwake(new Date(1699990000000L));
        dao.update(summary.getId(), summary);

        DailySummary back = dao.getLatest();
        assertEquals(summary.getId(), back.getId());
        assertEquals(day, back.getTimestamp());
        assertEquals("runner@example.org", back.getEmail());
        assertEquals(62.5, back.getRmssd(), 0);
        assertEquals(48, back.getHeartrate(), 0);
        assertEquals(2, back.getTrainingIntensity());
        assertEquals("Running", back.getTrainingType());
        assertEquals(new Date(1699990000000L), back.getSleepAwake());
        // The update leaves the upload flag at 0.
        assertEquals(0, back.getUploaded());
    }

    @Test
    public void queryNearFindsTheDayOnlyWithinThreeHours() {
        Date day = new Date(1700000000000L);
        dao.insert(day, "runner@example.org");

        // Each probe sits one minute inside or outside a bound; the exact three-hour edge is not
        // tested.
        assertEquals(1, dao.queryNear(new Date(day.getTime() + 3 * HOUR - 60000)).size());
        assertEquals(1, dao.queryNear(new Date(day.getTime() - 3 * HOUR + 60000)).size());
        assertTrue(dao.queryNear(new Date(day.getTime() + 3 * HOUR + 60000)).isEmpty());
        assertTrue(dao.queryNear(new Date(day.getTime() - 3 * HOUR - 60000)).isEmpty());
    }
}
