/*
 * Moves daily training summaries and coach-request records between the phone's local database and
 * Backendless tables, and reads or seeds local summaries for callers. Downloads page through the
 * DailySummaryNoCoreData table and hand each server map to syncSummaryFromServer. That method
 * turns the map into a DailySummary with summaryFromMap and decides, per day, whether the server
 * copy replaces the local row; afterwards createMissingSummaries inserts blank days up to today.
 * Uploads take the unuploaded rows (or the last 90 days when forced), then either create a server
 * record or overwrite the matching ones, and finally hand off to uploadEditedSummaries for rows
 * marked edited. The uploaded and edited integers on each local row, written back after each
 * successful save, are the state these passes share. Most server calls are asynchronous, so their
 * follow-up work runs in callbacks after the calling method has returned; loadUserProfile is the
 * blocking exception.
 */
package com.telmetra.hrv4training;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.linkedApps.LinkedAppsPush;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.DataPermission;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.backendless.persistence.local.UserIdStorageFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles a series of functionalities to operate with backendless and the local database
 */

public class BackendlessSync {

    /**
     * Tag used by the Log.i calls in this class. Most of those calls print only when
     * TrainingFormatter.debugLogging is on, and many also require loggingEnabled.
     */
    private static String LOG_TAG = "D";
    /**
     * Class-wide switch for the log calls that check it. It is static and not final, and
     * syncSummaryFromServer sets it to false on every call. After the first server summary has
     * been synced in a process, the messages guarded by it stay silent in every method, because
     * nothing in this class sets it back to true.
     */
    private static boolean loggingEnabled = true;

    /**
     * Quote a string value for use inside a single-quoted where clause literal
     * @param value value to quote
     * @return value with single quotes doubled
     */
    private static String quoteValue(String value) {
        // Doubles each single quote so a value can sit inside the single-quoted literals of a
        // Backendless where clause: it's becomes it''s, while a value with no quote comes back
        // unchanged. A null input returns null, and the string concatenation at the call sites
        // then writes the four letters null into the clause.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Get the most recent daily summary (today)
     * @param context app context
     * @return Most recent daily summary
     */
    public static DailySummary getLatestSummary(Context context) {
        // Opens a fresh DAO just for this one query and closes it before inspecting the result, so
        // the caller never has to manage the connection.
        DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();
        // Asks for rows near the current time; the first element of the returned list is taken as
        // today's summary, so the order of that list decides which row wins when more than one is
        // near.
        List<DailySummary> dailySummaries = mDailySummaryDao.queryNear(DateUtils.now());
        mDailySummaryDao.close();
        // A null list and an empty list both yield null, so callers must handle a day with no
        // stored row.
        if ((dailySummaries != null) && (dailySummaries.size() > 0))
            return dailySummaries.get(0);
        else
            return null;
    }

    /**
     * Get the daily summary for a particular date
     * @param date date to be searched
     * @param context app context
     * @return Daily summary for the requested date
     */
    public static DailySummary getSummaryForDate(Date date, Context context) {
        // Same pattern as getLatestSummary but for any date, with its own DAO opened and closed
        // around the query.
        DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();
        List<DailySummary> ldailySummaries = mDailySummaryDao.queryNear(date);
        mDailySummaryDao.close();
        // size() is read without a null check, so this overload relies on queryNear returning a
        // list; an empty list gives null.
        if (ldailySummaries.size() > 0)
            return ldailySummaries.get(0);
        else
            return null;
    }

    /**
     * Get the daily summary for a particular date
     * @param date date to be searched
     * @param mDailySummaryDao already opened DAO used for the query
     * @return Daily summary for the requested date
     */
    public static DailySummary getSummaryForDate(Date date, DailySummaryDao mDailySummaryDao) {
        // Reuses a DAO the caller has already opened and leaves it open. syncSummaryFromServer
        // uses this overload so that several lookups share one connection. The first row near the
        // date is returned, or null if there is none.
        List<DailySummary> ldailySummaries = mDailySummaryDao.queryNear(date);
        if (ldailySummaries.size() > 0)
            return ldailySummaries.get(0);
        else
            return null;
    }

    /**
     * Recreate daily summary from object retrieved from backendless
     * @param dailySummaryMap map from the daily summary object retrieved from backendless
     * @return Daily summary object
     */
    public static DailySummary summaryFromMap(Map dailySummaryMap) {
        // Builds a DailySummary field by field from one server record. Each key is read with get
        // and copied only when its value is non-null, so a column absent from the record leaves
        // whatever value the new DailySummary starts with. The key strings here must match the
        // ones written by the upload maps in uploadSummaries and uploadEditedSummaries, because
        // the same table is both read and written.
        DailySummary dailySummary=new DailySummary();

        // Dates are cast directly, so the server must return this column as a java.util.Date. Any
        // other type throws ClassCastException and ends the whole conversion, because this part
        // has no try block.
        if (dailySummaryMap.get("timestamp") != null) {
            dailySummary.setTimestamp((Date) dailySummaryMap.get("timestamp"));
        }
        if (dailySummaryMap.get("heartrate") != null) {
            // Numeric columns go through Number, so either an Integer or a Double from the server
            // is accepted and converted to the type the setter takes.
            dailySummary.setHeartrate(((Number)dailySummaryMap.get("heartrate")).doubleValue());
        }

        if (dailySummaryMap.get("heartrateTimestamp") != null) {
            dailySummary.setHeartrateTimestamp((Date) dailySummaryMap.get("heartrateTimestamp"));
        }

        // intValue truncates toward zero: a stored intensity of 2.7 becomes 2, and -1.5 becomes
        // -1.
        if (dailySummaryMap.get("trainingIntensity") != null) {
            dailySummary.setTrainingIntensity(((Number)dailySummaryMap.get("trainingIntensity")).intValue());
        }

        if (dailySummaryMap.get("alcohol") != null) {
            dailySummary.setAlcohol(((Number)dailySummaryMap.get("alcohol")).intValue());
        }
        if (dailySummaryMap.get("avnn") != null) {
            dailySummary.setAvnn(((Number) dailySummaryMap.get("avnn")).doubleValue());
        }
        if (dailySummaryMap.get("avnn2") != null) {
            dailySummary.setAvnn2(((Number) dailySummaryMap.get("avnn2")).doubleValue());
        }
        if (dailySummaryMap.get("bloodPressureDiastolic") != null) {
            dailySummary.setBloodPressureDiastolic(((Number) dailySummaryMap.get("bloodPressureDiastolic")).intValue());
        }
        if (dailySummaryMap.get("bloodPressureSystolic") != null) {
            dailySummary.setBloodPressureSystolic(((Number) dailySummaryMap.get("bloodPressureSystolic")).intValue());
        }
        if (dailySummaryMap.get("breathsminute") != null) {
            dailySummary.setBreathsminute(((Number) dailySummaryMap.get("breathsminute")).intValue());
        }
        if (dailySummaryMap.get("calories") != null) {
            dailySummary.setCalories(((Number) dailySummaryMap.get("calories")).intValue());
        }
        if (dailySummaryMap.get("caloriesBaseline") != null) {
            dailySummary.setCaloriesBaseline(((Number) dailySummaryMap.get("caloriesBaseline")).doubleValue());
        }
        if (dailySummaryMap.get("calorieslpa") != null) {
            dailySummary.setCaloriesLpa(((Number) dailySummaryMap.get("calorieslpa")).intValue());
        }
        if (dailySummaryMap.get("caloriesmpa") != null) {
            dailySummary.setCaloriesMpa(((Number) dailySummaryMap.get("caloriesmpa")).intValue());
        }
        if (dailySummaryMap.get("caloriesvpa") != null) {
            dailySummary.setCaloriesVpa(((Number) dailySummaryMap.get("caloriesvpa")).intValue());
        }
        if (dailySummaryMap.get("camera") != null) {
            dailySummary.setCamera(((Number) dailySummaryMap.get("camera")).intValue());
        }
        if (dailySummaryMap.get("competitionDay") != null) {
            dailySummary.setCompetitionDay(((Number) dailySummaryMap.get("competitionDay")).intValue());
        }
        if (dailySummaryMap.get("competitionType") != null) {
            // Text columns are cast to String; a non-null value of another type throws and ends
            // the conversion.
            dailySummary.setCompetitionType((String) dailySummaryMap.get("competitionType"));
        }
        if (dailySummaryMap.get("confidence") != null) {
            dailySummary.setConfidence(((Number) dailySummaryMap.get("confidence")).doubleValue());
        }
        if (dailySummaryMap.get("customTagName1") != null) {
            dailySummary.setCustomTagName1((String) dailySummaryMap.get("customTagName1"));
        }
        if (dailySummaryMap.get("customTagName2") != null) {
            dailySummary.setCustomTagName2((String) dailySummaryMap.get("customTagName2"));
        }
        if (dailySummaryMap.get("customTagName3") != null) {
            dailySummary.setCustomTagName3((String) dailySummaryMap.get("customTagName3"));
        }
        if (dailySummaryMap.get("customTagName4") != null) {
            dailySummary.setCustomTagName4((String) dailySummaryMap.get("customTagName4"));
        }
        if (dailySummaryMap.get("customTagName5") != null) {
            dailySummary.setCustomTagName5((String) dailySummaryMap.get("customTagName5"));
        }
        if (dailySummaryMap.get("customTagName6") != null) {
            dailySummary.setCustomTagName6((String) dailySummaryMap.get("customTagName6"));
        }
        // The six custom tag values are the only group guarded by a try block. If one fails to
        // cast, for example a String stored in customTagValue3, the exception is printed and
        // values 4 to 6 are left unset. Values 1 and 2 keep what was copied, and conversion
        // continues with the columns after this block.
        try{
            if (dailySummaryMap.get("customTagValue1") != null) {
                dailySummary.setCustomTagValue1(((Number) dailySummaryMap.get("customTagValue1")).doubleValue());
            }
            if (dailySummaryMap.get("customTagValue2") != null) {
                dailySummary.setCustomTagValue2(((Number) dailySummaryMap.get("customTagValue2")).doubleValue());
            }
            if (dailySummaryMap.get("customTagValue3") != null) {
                dailySummary.setCustomTagValue3(((Number) dailySummaryMap.get("customTagValue3")).doubleValue());
            }
            if (dailySummaryMap.get("customTagValue4") != null) {
                dailySummary.setCustomTagValue4(((Number) dailySummaryMap.get("customTagValue4")).doubleValue());
            }
            if (dailySummaryMap.get("customTagValue5") != null) {
                dailySummary.setCustomTagValue5(((Number) dailySummaryMap.get("customTagValue5")).doubleValue());
            }
            if (dailySummaryMap.get("customTagValue6") != null) {
                dailySummary.setCustomTagValue6(((Number) dailySummaryMap.get("customTagValue6")).doubleValue());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (dailySummaryMap.get("detectedTrend") != null) {
            dailySummary.setDetectedTrend((String) dailySummaryMap.get("detectedTrend"));
        }
        if (dailySummaryMap.get("dietType") != null) {
            dailySummary.setDietType((String) dailySummaryMap.get("dietType"));
        }
        if (dailySummaryMap.get("distance") != null) {
            dailySummary.setDistance(((Number) dailySummaryMap.get("distance")).doubleValue());
        }
        // The server's edited flag is copied here, but syncSummaryFromServer replaces it with 0
        // before it stores the result locally.
        if (dailySummaryMap.get("edited") != null) {
            dailySummary.setEdited(((Number) dailySummaryMap.get("edited")).intValue());
        }
        if (dailySummaryMap.get("email") != null) {
            dailySummary.setEmail((String) dailySummaryMap.get("email"));
        }
        if (dailySummaryMap.get("energy") != null) {
            dailySummary.setEnergy(((Number) dailySummaryMap.get("energy")).intValue());
        }
        if (dailySummaryMap.get("fatigue") != null) {
            dailySummary.setFatigue(((Number) dailySummaryMap.get("fatigue")).intValue());
        }
        if (dailySummaryMap.get("fitnessPoints") != null) {
            dailySummary.setFitnessPoints(((Number) dailySummaryMap.get("fitnessPoints")).doubleValue());
        }
        if (dailySummaryMap.get("heartrateBaseline") != null) {
            dailySummary.setHeartrateBaseline(((Number) dailySummaryMap.get("heartrateBaseline")).doubleValue());
        }
        if (dailySummaryMap.get("heartratePresent") != null) {
            dailySummary.setHeartratePresent(((Number) dailySummaryMap.get("heartratePresent")).intValue());
        }
        if (dailySummaryMap.get("heartrateQuality") != null) {
            dailySummary.setHeartrateQuality(((Number) dailySummaryMap.get("heartrateQuality")).doubleValue());
        }
        if (dailySummaryMap.get("hf") != null) {
            dailySummary.setHf(((Number) dailySummaryMap.get("hf")).doubleValue());
        }
        if (dailySummaryMap.get("hf2") != null) {
            dailySummary.setHf2(((Number) dailySummaryMap.get("hf2")).doubleValue());
        }
        if (dailySummaryMap.get("hr") != null) {
            dailySummary.setHr(((Number) dailySummaryMap.get("hr")).doubleValue());
        }
        if (dailySummaryMap.get("hr2") != null) {
            dailySummary.setHr2(((Number) dailySummaryMap.get("hr2")).doubleValue());
        }
        if (dailySummaryMap.get("hrvAdvice") != null) {
            dailySummary.setHrvAdvice(((Number) dailySummaryMap.get("hrvAdvice")).doubleValue());
        }
        if (dailySummaryMap.get("hrvBaseline") != null) {
            dailySummary.setHrvBaseline(((Number) dailySummaryMap.get("hrvBaseline")).doubleValue());
        }
        if (dailySummaryMap.get("hrvSd") != null) {
            dailySummary.setHrvSd(((Number) dailySummaryMap.get("hrvSd")).doubleValue());
        }
        if (dailySummaryMap.get("injury") != null) {
            dailySummary.setInjury((String) dailySummaryMap.get("injury"));
        }
        if (dailySummaryMap.get("isOrthostatic") != null) {
            dailySummary.setIsOrthostatic(((Number) dailySummaryMap.get("isOrthostatic")).intValue());
        }
        if (dailySummaryMap.get("lf") != null) {
            dailySummary.setLf(((Number) dailySummaryMap.get("lf")).doubleValue());
        }
        if (dailySummaryMap.get("lf2") != null) {
            dailySummary.setLf2(((Number) dailySummaryMap.get("lf2")).doubleValue());
        }
        if (dailySummaryMap.get("lfhf") != null) {
            dailySummary.setLfhf(((Number) dailySummaryMap.get("lfhf")).doubleValue());
        }
        if (dailySummaryMap.get("lfhf2") != null) {
            dailySummary.setLfhf2(((Number) dailySummaryMap.get("lfhf2")).doubleValue());
        }
        if (dailySummaryMap.get("linkStrava") != null) {
            dailySummary.setLinkStrava(((Number) dailySummaryMap.get("linkStrava")).intValue());
        }
        if (dailySummaryMap.get("linkTrainingPeaks") != null) {
            dailySummary.setLinkTrainingPeaks(((Number) dailySummaryMap.get("linkTrainingPeaks")).intValue());
        }
        if (dailySummaryMap.get("locationLatitude") != null) {
            dailySummary.setLocationLatitude(((Number) dailySummaryMap.get("locationLatitude")).doubleValue());
        }
        if (dailySummaryMap.get("locationLongitude") != null) {
            dailySummary.setLocationLongitude(((Number) dailySummaryMap.get("locationLongitude")).doubleValue());
        }
        if (dailySummaryMap.get("locationName") != null) {
            dailySummary.setLocationName((String) dailySummaryMap.get("locationName"));
        }
        if (dailySummaryMap.get("manual") != null) {
            dailySummary.setManual(((Number) dailySummaryMap.get("manual")).intValue());
        }
        if (dailySummaryMap.get("manualCalories") != null) {
            dailySummary.setManualCalories(((Number) dailySummaryMap.get("manualCalories")).intValue());
        }
        if (dailySummaryMap.get("manualDescription") != null) {
            dailySummary.setManualDescription((String) dailySummaryMap.get("manualDescription"));
        }
        if (dailySummaryMap.get("manualSteps") != null) {
            dailySummary.setManualSteps(((Number) dailySummaryMap.get("manualSteps")).intValue());
        }
        if (dailySummaryMap.get("manualTime") != null) {
            dailySummary.setManualTime(((Number) dailySummaryMap.get("manualTime")).intValue());
        }
        if (dailySummaryMap.get("measurementId") != null) {
            dailySummary.setMeasurementId(((Number) dailySummaryMap.get("measurementId")).intValue());
        }
        if (dailySummaryMap.get("menstrualCycle") != null) {
            dailySummary.setMenstrualCycle(((Number) dailySummaryMap.get("menstrualCycle")).intValue());
        }
        if (dailySummaryMap.get("mood") != null) {
            dailySummary.setMood(((Number) dailySummaryMap.get("mood")).intValue());
        }
        if (dailySummaryMap.get("moodPresent") != null) {
            dailySummary.setMoodPresent(((Number) dailySummaryMap.get("moodPresent")).intValue());
        }
        if (dailySummaryMap.get("muscles") != null) {
            dailySummary.setMuscles(((Number) dailySummaryMap.get("muscles")).intValue());
        }
        // The server column is objectIDparse with a capital ID, while the model setter is
        // setObjectIdParse. The upload maps use the same capitalised key, so both directions must
        // be kept in step if either name changes.
        if (dailySummaryMap.get("objectIDparse") != null) {
            dailySummary.setObjectIdParse((String) dailySummaryMap.get("objectIDparse"));
        }
        if (dailySummaryMap.get("pnn50") != null) {
            dailySummary.setPnn50(((Number) dailySummaryMap.get("pnn50")).doubleValue());
        }
        if (dailySummaryMap.get("pnn502") != null) {
            dailySummary.setPnn502(((Number) dailySummaryMap.get("pnn502")).doubleValue());
        }
        if (dailySummaryMap.get("recoveryPoints") != null) {
            dailySummary.setRecoveryPoints(((Number) dailySummaryMap.get("recoveryPoints")).doubleValue());
        }
        if (dailySummaryMap.get("rmssd") != null) {
            dailySummary.setRmssd(((Number) dailySummaryMap.get("rmssd")).doubleValue());
        }
        if (dailySummaryMap.get("rmssd2") != null) {
            dailySummary.setRmssd2(((Number) dailySummaryMap.get("rmssd2")).doubleValue());
        }
        if (dailySummaryMap.get("routineDay") != null) {
            dailySummary.setRoutineDay(((Number) dailySummaryMap.get("routineDay")).intValue());
        }
        if (dailySummaryMap.get("sdnn") != null) {
            dailySummary.setSdnn(((Number) dailySummaryMap.get("sdnn")).doubleValue());
        }
        if (dailySummaryMap.get("sdnn2") != null) {
            dailySummary.setSdnn2(((Number) dailySummaryMap.get("sdnn2")).doubleValue());
        }
        if (dailySummaryMap.get("sickness") != null) {
            dailySummary.setSickness(((Number) dailySummaryMap.get("sickness")).intValue());
        }
        if (dailySummaryMap.get("sleepAwake") != null) {
            dailySummary.setSleepAwake((Date) dailySummaryMap.get("sleepAwake"));
        }
        if (dailySummaryMap.get("sleepGoToBed") != null) {
            dailySummary.setSleepGoToBed((Date) dailySummaryMap.get("sleepGoToBed"));
        }
        if (dailySummaryMap.get("sleepPresent") != null) {
            dailySummary.setSleepPresent(((Number) dailySummaryMap.get("sleepPresent")).intValue());
        }
        if (dailySummaryMap.get("sleepQuality") != null) {
            dailySummary.setSleepQuality(((Number) dailySummaryMap.get("sleepQuality")).intValue());
        }

        if (dailySummaryMap.get("sleepTime") != null) {
            dailySummary.setSleepTime(((Number) dailySummaryMap.get("sleepTime")).intValue());
        }
        if (dailySummaryMap.get("steps") != null) {
            dailySummary.setSteps(((Number) dailySummaryMap.get("steps")).intValue());
        }
        if (dailySummaryMap.get("stepsBaseline") != null) {
            dailySummary.setStepsBaseline(((Number) dailySummaryMap.get("stepsBaseline")).doubleValue());
        }
        if (dailySummaryMap.get("stress") != null) {
            dailySummary.setStress(((Number) dailySummaryMap.get("stress")).intValue());
        }
        if (dailySummaryMap.get("supplements") != null) {
            dailySummary.setSupplements((String) dailySummaryMap.get("supplements"));
        }
        if (dailySummaryMap.get("time") != null) {
            dailySummary.setTime(((Number) dailySummaryMap.get("time")).intValue());
        }
        if (dailySummaryMap.get("timeconstant") != null) {
            dailySummary.setTimeconstant(((Number) dailySummaryMap.get("timeconstant")).intValue());
        }
        if (dailySummaryMap.get("timelpa") != null) {
            dailySummary.setTimeLpa(((Number) dailySummaryMap.get("timelpa")).intValue());
        }
        if (dailySummaryMap.get("timempa") != null) {
            dailySummary.setTimeMpa(((Number) dailySummaryMap.get("timempa")).intValue());
        }
        if (dailySummaryMap.get("timevpa") != null) {
            dailySummary.setTimeVpa(((Number) dailySummaryMap.get("timevpa")).intValue());
        }
        if (dailySummaryMap.get("tiredness") != null) {
            dailySummary.setTiredness(((Number) dailySummaryMap.get("tiredness")).intValue());
        }
        if (dailySummaryMap.get("tirednessPresent") != null) {
            dailySummary.setTirednessPresent(((Number) dailySummaryMap.get("tirednessPresent")).intValue());
        }
        // toDelete comes back from the server and is stored locally as it is; nothing in this
        // class acts on it.
        if (dailySummaryMap.get("toDelete") != null) {
            dailySummary.setToDelete(((Number) dailySummaryMap.get("toDelete")).intValue());
        }
        if (dailySummaryMap.get("trainingAvgCadence") != null) {
            dailySummary.setTrainingAvgCadence(((Number) dailySummaryMap.get("trainingAvgCadence")).doubleValue());
        }
        if (dailySummaryMap.get("trainingAvgHeartRate") != null) {
            dailySummary.setTrainingAvgHeartrate(((Number) dailySummaryMap.get("trainingAvgHeartRate")).doubleValue());
        }
        if (dailySummaryMap.get("trainingAvgHRBike") != null) {
            dailySummary.setTrainingAvgHrBike(((Number) dailySummaryMap.get("trainingAvgHRBike")).doubleValue());
        }
        if (dailySummaryMap.get("trainingAvgHRRun") != null) {
            // The server key trainingAvgHRRun maps to setTrainingAvgHeartrateRun, and
            // trainingAvgHRSwim below maps to setTrainingAvgHeartrateSwim. The short key forms are
            // the ones the upload maps write.
            dailySummary.setTrainingAvgHeartrateRun(((Number) dailySummaryMap.get("trainingAvgHRRun")).doubleValue());
        }
        if (dailySummaryMap.get("trainingAvgHRSwim") != null) {
            dailySummary.setTrainingAvgHeartrateSwim(((Number) dailySummaryMap.get("trainingAvgHRSwim")).doubleValue());
        }
        if (dailySummaryMap.get("trainingAvgSpeed") != null) {
            dailySummary.setTrainingAvgSpeed(((Number) dailySummaryMap.get("trainingAvgSpeed")).doubleValue());
        }
        if (dailySummaryMap.get("trainingAvgWatts") != null) {
            dailySummary.setTrainingAvgWatts(((Number) dailySummaryMap.get("trainingAvgWatts")).doubleValue());
        }
        if (dailySummaryMap.get("trainingDistanceKm") != null) {
            dailySummary.setTrainingDistanceKm(((Number) dailySummaryMap.get("trainingDistanceKm")).doubleValue());
        }

        if (dailySummaryMap.get("trainingDistanceKmRun") != null) {
            dailySummary.setTrainingDistanceKmRun(((Number) dailySummaryMap.get("trainingDistanceKmRun")).doubleValue());
        }
        if (dailySummaryMap.get("trainingDistanceKmBike") != null) {
            dailySummary.setTrainingDistanceKmBike(((Number) dailySummaryMap.get("trainingDistanceKmBike")).doubleValue());
        }

        if (dailySummaryMap.get("trainingDistanceKmSwim") != null) {
            dailySummary.setTrainingDistanceKmSwim(((Number) dailySummaryMap.get("trainingDistanceKmSwim")).doubleValue());
        }
        if (dailySummaryMap.get("trainingEffort") != null) {
            dailySummary.setTrainingEffort(((Number) dailySummaryMap.get("trainingEffort")).doubleValue());
        }
        if (dailySummaryMap.get("trainingElevationBike") != null) {
            dailySummary.setTrainingElevationBike(((Number) dailySummaryMap.get("trainingElevationBike")).doubleValue());
        }
        if (dailySummaryMap.get("trainingElevationGain") != null) {
            dailySummary.setTrainingElevationGain(((Number) dailySummaryMap.get("trainingElevationGain")).doubleValue());
        }
        if (dailySummaryMap.get("trainingElevationRun") != null) {
            dailySummary.setTrainingElevationRun(((Number) dailySummaryMap.get("trainingElevationRun")).doubleValue());
        }
        if (dailySummaryMap.get("trainingIntensity") != null) {
            dailySummary.setTrainingIntensity(((Number) dailySummaryMap.get("trainingIntensity")).intValue());
        }
        if (dailySummaryMap.get("trainingKJ") != null) {
            dailySummary.setTrainingKj(((Number) dailySummaryMap.get("trainingKJ")).doubleValue());
        }
        if (dailySummaryMap.get("trainingLinkType") != null) {
            dailySummary.setTrainingLinkType((String) dailySummaryMap.get("trainingLinkType"));
        }
        if (dailySummaryMap.get("trainingMaxHeartRate") != null) {
            dailySummary.setTrainingMaxHeartrate(((Number) dailySummaryMap.get("trainingMaxHeartRate")).doubleValue());
        }
        if (dailySummaryMap.get("trainingMaxSpeed") != null) {
            dailySummary.setTrainingMaxSpeed(((Number) dailySummaryMap.get("trainingMaxSpeed")).doubleValue());
        }
        if (dailySummaryMap.get("trainingMotivation") != null) {
            dailySummary.setTrainingMotivation(((Number) dailySummaryMap.get("trainingMotivation")).intValue());
        }
        if (dailySummaryMap.get("trainingMovingTime") != null) {
            dailySummary.setTrainingMovingTime(((Number) dailySummaryMap.get("trainingMovingTime")).doubleValue());
        }
        if (dailySummaryMap.get("trainingPerformance") != null) {
            dailySummary.setTrainingPerformance(((Number) dailySummaryMap.get("trainingPerformance")).doubleValue());
        }
        if (dailySummaryMap.get("trainingPhase") != null) {
            dailySummary.setTrainingPhase((String) dailySummaryMap.get("trainingPhase"));
        }
        if (dailySummaryMap.get("trainingPhysicalCondition") != null) {
            dailySummary.setTrainingPhysicalCondition(((Number) dailySummaryMap.get("trainingPhysicalCondition")).intValue());
        }
        if (dailySummaryMap.get("trainingPresent") != null) {
            dailySummary.setTrainingPresent(((Number) dailySummaryMap.get("trainingPresent")).intValue());
        }
        if (dailySummaryMap.get("trainingRPE") != null) {
            dailySummary.setTrainingRpe(((Number) dailySummaryMap.get("trainingRPE")).intValue());
        }
        if (dailySummaryMap.get("trainingSpeedBike") != null) {
            dailySummary.setTrainingSpeedBike(((Number) dailySummaryMap.get("trainingSpeedBike")).doubleValue());
        }
        if (dailySummaryMap.get("trainingSpeedRun") != null) {
            dailySummary.setTrainingSpeedRun(((Number) dailySummaryMap.get("trainingSpeedRun")).doubleValue());
        }
        if (dailySummaryMap.get("trainingStart") != null) {
            dailySummary.setTrainingStart((Date) dailySummaryMap.get("trainingStart"));
        }
        if (dailySummaryMap.get("trainingTime") != null) {
            dailySummary.setTrainingTime(((Number) dailySummaryMap.get("trainingTime")).doubleValue());
        }
        if (dailySummaryMap.get("trainingTimeBike") != null) {
            dailySummary.setTrainingTimeBike(((Number) dailySummaryMap.get("trainingTimeBike")).doubleValue());
        }
        if (dailySummaryMap.get("trainingTimeRun") != null) {
            dailySummary.setTrainingTimeRun(((Number) dailySummaryMap.get("trainingTimeRun")).doubleValue());
        }
        if (dailySummaryMap.get("trainingTimeSwim") != null) {
            dailySummary.setTrainingTimeSwim(((Number) dailySummaryMap.get("trainingTimeSwim")).doubleValue());
        }
        if (dailySummaryMap.get("trainingTSS") != null) {
            dailySummary.setTrainingTss(((Number) dailySummaryMap.get("trainingTSS")).doubleValue());
        }
        if (dailySummaryMap.get("trainingType") != null) {
            dailySummary.setTrainingType((String) dailySummaryMap.get("trainingType"));
        }
        if (dailySummaryMap.get("trainingVolume") != null) {
            dailySummary.setTrainingVolume(((Number) dailySummaryMap.get("trainingVolume")).doubleValue());
        }
        if (dailySummaryMap.get("traveling") != null) {
            dailySummary.setTraveling(((Number) dailySummaryMap.get("traveling")).intValue());
        }
        if (dailySummaryMap.get("trendCV") != null) {
            dailySummary.setTrendCv((String) dailySummaryMap.get("trendCV"));
        }
        if (dailySummaryMap.get("trendHR") != null) {
            dailySummary.setTrendHr((String) dailySummaryMap.get("trendHR"));
        }
        if (dailySummaryMap.get("trendHRV") != null) {
            dailySummary.setTrendHrv((String) dailySummaryMap.get("trendHRV"));
        }
        if (dailySummaryMap.get("trendNormHRV") != null) {
            dailySummary.setTrendNormHrv((String) dailySummaryMap.get("trendNormHRV"));
        }
        // The server key trendTrainingLoad is stored through setTrainingLoad, and the upload maps
        // read it back with getTrainingLoad under the same key.
        if (dailySummaryMap.get("trendTrainingLoad") != null) {
            dailySummary.setTrainingLoad((String) dailySummaryMap.get("trendTrainingLoad"));
        }
        if (dailySummaryMap.get("tss") != null) {
            dailySummary.setTss(((Number) dailySummaryMap.get("tss")).doubleValue());
        }
        // The uploaded flag and uploadedDate are taken from the server copy. syncSummaryFromServer
        // then replaces uploaded with 2 before it writes the summary to the database.
        if (dailySummaryMap.get("uploaded") != null) {
            dailySummary.setUploaded(((Number) dailySummaryMap.get("uploaded")).intValue());
        }
        if (dailySummaryMap.get("uploadedDate") != null) {
            dailySummary.setUploadedDate((Date) dailySummaryMap.get("uploadedDate"));
        }
        if (dailySummaryMap.get("vo2max") != null) {
            dailySummary.setVo2max(((Number) dailySummaryMap.get("vo2max")).doubleValue());
        }

        // No local row id is set here; callers write this object with DailySummaryDao.update,
        // passing the id of an existing row.
        return dailySummary;
    }

    /**
     * Get all daily summaries between two dates from the local database
     * @param timestamp initial date in the search range
     * @param monthsTimestamp final date in the search range
     * @param context app context
     * @return List of daily summaries between the search range
     */
    public static List<DailySummary> getSummariesBetween(Date timestamp, Date monthsTimestamp, Context context) {
        // Opens a DAO only for the duration of the range query and closes it before returning.
        DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();
        List<DailySummary> ldailySummaries = mDailySummaryDao.queryBetween(timestamp, monthsTimestamp);
        mDailySummaryDao.close();

        // An empty range gives an empty list: several callers go straight to size().
        return ldailySummaries;
    }

    /**
     * Fetch daily summaries from backendless and store them in the local database
     * @param nMonths retrieve measurements from nMonths before today
     * @param u current user
     * @param context app context
     */
    public static void fetchDailySummaries(int nMonths, UserProfile u, Context context) {
        // Show loading dialog while loading is performed
        SharedPreferences mPrefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        // Night mode is on only when the stored USE_NIGHT_MODE value is exactly 2; the values 0
        // and 1, or a key that was never written, pick the light dialog style.
        boolean is_night_mode = mPrefs.getInt("USE_NIGHT_MODE", 0) == 2;
        int dialogStyle = is_night_mode ? R.style.CustomAlertDialogNight : R.style.CustomAlertDialogLight;
        // A one-element array lets the anonymous Runnable and the later callbacks share the dialog
        // reference, since inner classes can only capture effectively final locals.
        final ProgressDialog[] dialog = new ProgressDialog[1];
        // The dialog is built and shown on the main looper because Android views must be touched
        // on the UI thread. The post returns at once, so dialog[0] can still be null when a server
        // answer arrives, which is why each dismiss checks for null first.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                dialog[0] = new ProgressDialog(context, dialogStyle);
                dialog[0].setTitle(R.string.general_loading);
                dialog[0].setMessage("");
                // Not cancelable, so the user cannot close it; only the dismiss calls in the find
                // callbacks remove it.
                dialog[0].setCancelable(false);
                dialog[0].show();
            }
        });

        Date currentTimestamp = DateUtils.now();
        //also retrieve the next three days of summaries
        final Date futureTimestamp = DateUtils.addMinutes(currentTimestamp, 3*24*60);
        // nMonths is converted using 30-day months: nMonths = 3 gives 3 * 30 * 60 * 24 = 129600
        // minutes, that is 90 days before now. Together with the three days ahead, a 3-month fetch
        // spans 93 days.
        final Date startTimestamp = DateUtils.addMinutes(currentTimestamp, -nMonths*30*60*24);


        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Retrieving data for user " + u.getEmail() + " between " + startTimestamp + " and " + futureTimestamp);

        BackendlessDataQuery query = new BackendlessDataQuery();

        // Timestamps are compared as epoch milliseconds inside quotes, and the email is escaped
        // with quoteValue. For a window from t1 to t2 the clause reads timestamp > 't1' AND
        // timestamp < 't2' AND email = 'x', so both ends are excluded.
        String whereClause = "timestamp > '" + startTimestamp.getTime() + "' AND timestamp < '" + futureTimestamp.getTime() + "' AND email = '" + quoteValue(u.getEmail()) + "'";

        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Where clause " + whereClause);
        query.setWhereClause(whereClause);
        QueryOptions queryOptions = new QueryOptions();
        // Pages hold 100 records. The paging arithmetic and the offsets in the response handler
        // assume this same size, so all of them must change together.
        queryOptions.setPageSize(100);
        query.setQueryOptions(queryOptions);

        // Asynchronous: this method returns right after issuing the query. Every local write, the
        // creation of blank days and the closing of the dialog happen in the callbacks.
        Backendless.Persistence.of("DailySummaryNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {
            @Override
            public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {

                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Total objects " + mapBackendlessCollection.getTotalObjects());
                // getTotalObjects is the count of all records matching the where clause, not just
                // of those on this first page.
                int totalAccountsMultipleof100 = mapBackendlessCollection.getTotalObjects();

                // Sync the summaries of this first page with the local database
                List<Map> newBackendlessUsers = mapBackendlessCollection.getCurrentPage();
                // Each record of the first page is merged into the local database one at a time;
                // each call opens its own DAO and decides for itself whether to replace the local
                // row.
                for (int i = 0; i < newBackendlessUsers.size(); i++) {
                    Map dSummary = newBackendlessUsers.get(i);
                    syncSummaryFromServer(dSummary, context);
                }

                // calculate number of pages
                int num_pages = (int) ((totalAccountsMultipleof100 - 100) / 100.0) + 1;
                // num_pages is the number of further pages fetched after the first: (int)((total -
                // 100) / 100.0) + 1, where the cast truncates toward zero. A total of 0 gives
                // (int)(-1.0) + 1 = 0, and a total of 50 gives (int)(-0.5) + 1 = 1. A total of 250
                // gives (int)(1.5) + 1 = 2, so pages are requested at offsets 100 and 200.
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Extra pages to retrieve " + num_pages);

                // RETRIEVE ALL OTHER PAGES //
                int offset = 0;
                final int pages = num_pages;
                // loops counts answered extra-page requests, successes and faults alike, in a
                // one-element array so the callbacks can increment it. The answer that brings it
                // up to pages finishes the whole fetch.
                final int[] loops = {0};

                // just retrieve everything else, update if necessary
                // if there are no extra pages, create the missing local summaries now
                if (num_pages == 0) {
                    // With no extra pages the first page held everything, so the blank days are
                    // created and the dialog closed right away; the loop below then runs zero
                    // times.
                    createMissingSummaries(context, u);
                    if (dialog[0] != null && dialog[0].isShowing()) {
                        dialog[0].dismiss();
                    }
                }
                for (int i = 0; i < pages; i++) {
                    // Offsets go 100, 200 and so on, so request i reads the records from 100 * (i
                    // + 1) onward.
                    offset += 100;

                    // All extra pages are requested at once without waiting, so their answers can
                    // arrive in any order. The counter, not the offset, decides which answer is
                    // treated as the last.
                    mapBackendlessCollection.getPage(100, offset, new AsyncCallback<BackendlessCollection<Map>>() {
                        @Override
                        public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {
                            loops[0] += 1;
                            if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Response next page retrieved_loops[0] " + loops[0] + " num_pages " + pages);
                            List<Map> newBackendlessUsers = mapBackendlessCollection.getCurrentPage();
                            for (int i = 0; i < newBackendlessUsers.size(); i++) {
                                Map dSummary = newBackendlessUsers.get(i);
                                syncSummaryFromServer(dSummary, context);
                            }
                            // Only the answer that brings the counter up to pages creates the
                            // blank days and closes the dialog, so the blank days are added after
                            // every page has been answered.
                            if (loops[0] >= pages) {
                                createMissingSummaries(context, u);
                                if (dialog[0] != null && dialog[0].isShowing()) {
                                    dialog[0].dismiss();
                                }
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault backendlessFault) {
                            // A failed page still counts toward the total, so the dialog is closed
                            // even when a page is lost. If the last answer is a fault,
                            // createMissingSummaries is not called on this path.
                            loops[0] += 1;
                            if (loops[0] >= pages) {
                                if (dialog[0] != null && dialog[0].isShowing()) {
                                    dialog[0].dismiss();
                                }
                            }
                        }
                    });
                }
            }
            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // an error has occurred
                if (dialog[0] != null && dialog[0].isShowing()) {
                    // When the first query fails, nothing is merged and no extra pages or blank
                    // days are created; only the dialog is closed.
                    dialog[0].dismiss();
                }
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Error in retrieving daily summaries " + backendlessFault.getMessage() + backendlessFault.getDetail());
            }
        });
    }

    /**
     * Create daily summaries (only blank placeholders to be edited)
     * @param context app context
     * @param u current user
     */
    public static void createMissingSummaries(Context context, UserProfile u) {
        // Fills gaps with blank local days ending at today. It reads the newest row and works out
        // how many whole days have passed since it. It then inserts one row per day, counting back
        // from now, and skips any day that already has a row.
        DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();
        DailySummary mLatest = mDailySummaryDao.getLatest();
        int timeToCreate = 0;

        // An empty database gets 21 days: today and the 20 days before it.
        if (mLatest == null) {
            //create 3 weeks of empty summaries
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "no data present, create 21 days of empty measurements");
            Date now = DateUtils.now();
            timeToCreate = 21;
        }
        else {
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Any days skipped?");
            Date now = DateUtils.now();
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Today date " + now);

            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Last summary date " + mLatest.getTimestamp() + " HR " + mLatest.getHeartrate());
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Time elapsed (days) " + ((double)(now.getTime() - mLatest.getTimestamp().getTime())/1000/60/60/24));
            // Elapsed time in hours between now and the newest row's timestamp.
            double timeElapsed = ((double)(now.getTime() - mLatest.getTimestamp().getTime())/1000/60/60);
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Elapsed hours " + timeElapsed);

            // Only whole days count, and anything under 24 hours creates nothing. For example, 50
            // hours gives (int)(50 / 24) = 2, so days are checked at now and at now minus 24
            // hours; 23.9 hours gives 0.
            if (timeElapsed >= 24)
                timeToCreate = (int)(timeElapsed/24);
        }

        for(int i = 0; i < timeToCreate; i++) {
            // Each date is exactly i days before the current moment, keeping the current time of
            // day rather than midnight.
            Date now = DateUtils.addMinutes(DateUtils.now(), -i*24*60);
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "CREATING SUMMARY FOR DATE (only if it doesnt exist) " + now);
            // The existence check uses getSummaryForDate with the context, which opens a second
            // DAO while this one is still open. What counts as the same day is whatever queryNear
            // matches.
            if (getSummaryForDate(now, context) == null) {
                // A new row gets only the date and the user's email; every other field is whatever
                // the DAO's insert gives it.
                mDailySummaryDao.insert(now, u.getEmail());
              }
            else {
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Daily summary for this date exists already");
            }
        }
        // The DAO stays open across the whole loop and is closed once at the end.
        mDailySummaryDao.close();
    }

    /**
     * Upload summaries to backendless
     * @param context app context
     * @param u current user
     * @param retry not used
     * @param show_dialog show a loading dialog for two seconds before uploading
     * @param force_sync if true, take all summaries of the last 90 days and overwrite the entries found online
     */
    public static void uploadSummaries(Context context, final UserProfile u, boolean retry, boolean show_dialog, final boolean force_sync) {

        // Preferences are read once here. The night-mode flag sets the dialog style, and the
        // force-sync callback captures the same mPrefs object to read COACH_OBJECT.
        SharedPreferences mPrefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        boolean is_night_mode = mPrefs.getInt("USE_NIGHT_MODE", 0) == 2;

        if(show_dialog) {
            int dialogStyle = is_night_mode ? R.style.CustomAlertDialogNight : R.style.CustomAlertDialogLight;
            // As in fetchDailySummaries, the dialog lives in a one-element array so the posted
            // Runnable can fill it in.
            final ProgressDialog[] dialog = new ProgressDialog[1];
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    dialog[0] = new ProgressDialog(context, dialogStyle);
                    dialog[0].setTitle(R.string.general_loading);
                    dialog[0].setMessage("");
                    dialog[0].setCancelable(false);
                    dialog[0].show();
                }
            });
            try {
                // Blocks the calling thread for 2000 ms; an interrupt is printed and the method
                // carries on with the upload.
                Thread.sleep(2000); // 1000 milliseconds is one second.
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // The dialog is closed here only if the posted Runnable has already created and shown
            // it. The upload itself has not started yet, so the dialog never covers the network
            // work.
            if (dialog[0] != null && dialog[0].isShowing()) {
                dialog[0].dismiss();
            }
        }

        // The DAO is opened for the row query and closed again before any callback runs; the
        // callbacks that later write results back reopen and close this same instance.
        DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();
        List<DailySummary> lSummariesLocal = null;
        // last 90 days when forcing sync, otherwise only the summaries not yet uploaded
        if(force_sync) {
            // A forced sync takes every local row from 90 days ago (-90 * 24 * 60 = -129600
            // minutes) up to now, whether or not it was uploaded before. Otherwise getUnuploaded
            // decides which rows go.
            Date startTimestamp = DateUtils.addMinutes(DateUtils.now(), -90 * 24 * 60);
            lSummariesLocal = mDailySummaryDao.queryBetween(startTimestamp, DateUtils.now());
        } else
        {
            lSummariesLocal = mDailySummaryDao.getUnuploaded();
        }

        mDailySummaryDao.close();

        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Summaries to upload " + lSummariesLocal.size());

        // Each qualifying row sends its own server query without waiting for the previous one.
        // uploadEditedSummaries is called once after this loop has sent them all, so it can run
        // before any of these uploads answers.
        if (lSummariesLocal.size()>0) {
            for (int i = 0; i < lSummariesLocal.size(); i++) {
                final DailySummary mDailySummary = lSummariesLocal.get(i);
                // A row goes up only if it has a heart rate above 1 or a training intensity above
                // 0; a row with neither is skipped and only logged.
                if (mDailySummary.getHeartrate() > 1 || mDailySummary.getTrainingIntensity() > 0) {
                    if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Upload " + mDailySummary.getTimestamp());
                    // A day not uploaded yet (measured or edited since) goes to the linked services too.
                    if (mDailySummary.getUploaded() == 0) LinkedAppsPush.push(context, mDailySummary);
                    /*
                        Query backendless, if it doesnt exist then add the new entry
                     */
                    if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Query backendless for uploaded entry ");

                    BackendlessDataQuery query = new BackendlessDataQuery();

                    String whereClause = null;
                    if (mDailySummary.getHeartrate() > 1) {
                        // With a heart rate, the server lookup is narrowed to records within 12
                        // hours either side (43200000 ms) and to a heart rate within 1 of the
                        // local one, both ends excluded. For example, a local 55.4 matches server
                        // values strictly between 54.4 and 56.4. Without a heart rate, any record
                        // of the user in that 24-hour window matches.
                        whereClause = "timestamp > '" + (mDailySummary.getTimestamp().getTime() - 43200000) + "' AND timestamp < '" + (mDailySummary.getTimestamp().getTime() + 43200000) +
                                "' AND email = '" + quoteValue(u.getEmail()) + "' AND heartrate < " + (mDailySummary.getHeartrate() + 1) +
                                " AND heartrate > " + (mDailySummary.getHeartrate() - 1);
                    }
                    else {
                        whereClause = "timestamp > '" + (mDailySummary.getTimestamp().getTime() - 43200000) + "' AND timestamp < '" + (mDailySummary.getTimestamp().getTime() + 43200000) +
                                "' AND email = '" + quoteValue(u.getEmail()) + "'";
                    }
                    if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Where clause " + whereClause);
                    query.setWhereClause(whereClause);

                    // Any match means the day is already on the server: nothing new is created,
                    // and only a forced sync rewrites the matches.
                    Backendless.Persistence.of("DailySummaryNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {
                        @Override
                        public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {
                            List<Map> newBackendlessUsers = mapBackendlessCollection.getCurrentPage();

                            // With no match, a full new record is built from the local row and
                            // saved.
                            if(newBackendlessUsers.size()==0){
                                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Nothing found for " + mDailySummary.getTimestamp() + " UPLOAD FOR THE FIRST TIME");
                                HashMap dailySummaryMap = new HashMap();
                                dailySummaryMap.put("timestamp", mDailySummary.getTimestamp());
                                // The record's email comes from the user profile passed in, not
                                // from the row, so the lookup above and the saved record use the
                                // same value.
                                dailySummaryMap.put("email", u.getEmail());

                                dailySummaryMap.put("alcohol", mDailySummary.getAlcohol());
                                dailySummaryMap.put("avnn", mDailySummary.getAvnn());
                                dailySummaryMap.put("avnn2", mDailySummary.getAvnn2());
                                dailySummaryMap.put("bloodPressureDiastolic", mDailySummary.getBloodPressureDiastolic());
                                dailySummaryMap.put("bloodPressureSystolic", mDailySummary.getBloodPressureSystolic());
                                dailySummaryMap.put("breathsminute", mDailySummary.getBreathsminute());
                                dailySummaryMap.put("calories", mDailySummary.getCalories());
                                dailySummaryMap.put("caloriesBaseline", mDailySummary.getCaloriesBaseline());
                                dailySummaryMap.put("calorieslpa", mDailySummary.getCaloriesLpa());
                                dailySummaryMap.put("caloriesmpa", mDailySummary.getCaloriesMpa());
                                dailySummaryMap.put("caloriesvpa", mDailySummary.getCaloriesVpa());
                                dailySummaryMap.put("camera", mDailySummary.getCamera());
                                dailySummaryMap.put("competitionDay", mDailySummary.getCompetitionDay());
                                dailySummaryMap.put("competitionType", mDailySummary.getCompetitionType());
                                dailySummaryMap.put("confidence", mDailySummary.getConfidence());
                                dailySummaryMap.put("customTagName1", mDailySummary.getCustomTagName1());
                                dailySummaryMap.put("customTagName2", mDailySummary.getCustomTagName2());
                                dailySummaryMap.put("customTagName3", mDailySummary.getCustomTagName3());
                                dailySummaryMap.put("customTagName4", mDailySummary.getCustomTagName4());
                                dailySummaryMap.put("customTagName5", mDailySummary.getCustomTagName5());
                                dailySummaryMap.put("customTagName6", mDailySummary.getCustomTagName6());
                                // As in summaryFromMap, a failure among the custom tag values is
                                // printed and the later tag values are left out of the map. The
                                // rest of the map is still filled and saved.
                                try{
                                    dailySummaryMap.put("customTagValue1", mDailySummary.getCustomTagValue1());
                                    dailySummaryMap.put("customTagValue2", mDailySummary.getCustomTagValue2());
                                    dailySummaryMap.put("customTagValue3", mDailySummary.getCustomTagValue3());
                                    dailySummaryMap.put("customTagValue4", mDailySummary.getCustomTagValue4());
                                    dailySummaryMap.put("customTagValue5", mDailySummary.getCustomTagValue5());
                                    dailySummaryMap.put("customTagValue6", mDailySummary.getCustomTagValue6());
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dailySummaryMap.put("detectedTrend", mDailySummary.getDetectedTrend());
                                dailySummaryMap.put("dietType", mDailySummary.getDietType());
                                dailySummaryMap.put("distance", mDailySummary.getDistance());
                                dailySummaryMap.put("edited", mDailySummary.getEdited());
                                dailySummaryMap.put("energy", mDailySummary.getEnergy());
                                dailySummaryMap.put("fatigue", mDailySummary.getFatigue());
                                dailySummaryMap.put("fitnessPoints", mDailySummary.getFitnessPoints());
                                // heartrate is sent as stored. It is the value the lookup above
                                // filters on, so while it stays unchanged the same query finds
                                // this record again later.
                                dailySummaryMap.put("heartrate", mDailySummary.getHeartrate());
                                dailySummaryMap.put("heartrateBaseline", mDailySummary.getHeartrateBaseline());
                                dailySummaryMap.put("heartratePresent", mDailySummary.getHeartratePresent());
                                dailySummaryMap.put("heartrateQuality", mDailySummary.getHeartrateQuality());
                                dailySummaryMap.put("heartrateTimestamp", mDailySummary.getHeartrateTimestamp());
                                dailySummaryMap.put("hf", mDailySummary.getHf());
                                dailySummaryMap.put("hf2", mDailySummary.getHf2());
                                dailySummaryMap.put("hr", mDailySummary.getHr());
                                dailySummaryMap.put("hr2", mDailySummary.getHr2());
                                dailySummaryMap.put("hrvAdvice", mDailySummary.getHrvAdvice());
                                dailySummaryMap.put("hrvBaseline", mDailySummary.getHrvBaseline());
                                dailySummaryMap.put("hrvSd", mDailySummary.getHrvSd());
                                dailySummaryMap.put("injury", mDailySummary.getInjury());
                                dailySummaryMap.put("isOrthostatic", mDailySummary.getIsOrthostatic());
                                dailySummaryMap.put("lf", mDailySummary.getLf());
                                dailySummaryMap.put("lf2", mDailySummary.getLf2());
                                dailySummaryMap.put("lfhf", mDailySummary.getLfhf());
                                dailySummaryMap.put("lfhf2", mDailySummary.getLfhf2());
                                dailySummaryMap.put("linkStrava", mDailySummary.getLinkStrava());
                                dailySummaryMap.put("linkTrainingPeaks", mDailySummary.getLinkTrainingPeaks());
                                dailySummaryMap.put("locationLatitude", mDailySummary.getLocationLatitude());
                                dailySummaryMap.put("locationLongitude", mDailySummary.getLocationLongitude());
                                dailySummaryMap.put("locationName", mDailySummary.getLocationName());
                                dailySummaryMap.put("manual", mDailySummary.getManual());
                                dailySummaryMap.put("manualCalories", mDailySummary.getManualCalories());
                                dailySummaryMap.put("manualDescription", mDailySummary.getManualDescription());
                                dailySummaryMap.put("manualSteps", mDailySummary.getManualSteps());
                                dailySummaryMap.put("manualTime", mDailySummary.getManualTime());
                                dailySummaryMap.put("measurementId", mDailySummary.getMeasurementId());
                                dailySummaryMap.put("menstrualCycle", mDailySummary.getMenstrualCycle());
                                dailySummaryMap.put("mood", mDailySummary.getMood());
                                dailySummaryMap.put("moodPresent", mDailySummary.getMoodPresent());
                                dailySummaryMap.put("muscles", mDailySummary.getMuscles());
                                dailySummaryMap.put("objectIDparse", mDailySummary.getObjectIdParse());
                                dailySummaryMap.put("pnn50", mDailySummary.getPnn50());
                                dailySummaryMap.put("pnn502", mDailySummary.getPnn502());
                                dailySummaryMap.put("recoveryPoints", mDailySummary.getRecoveryPoints());
                                dailySummaryMap.put("rmssd", mDailySummary.getRmssd());
                                dailySummaryMap.put("rmssd2", mDailySummary.getRmssd2());
                                dailySummaryMap.put("routineDay", mDailySummary.getRoutineDay());
                                dailySummaryMap.put("sdnn", mDailySummary.getSdnn());
                                dailySummaryMap.put("sdnn2", mDailySummary.getSdnn2());
                                dailySummaryMap.put("sickness", mDailySummary.getSickness());
                                dailySummaryMap.put("sleepAwake", mDailySummary.getSleepAwake());
                                dailySummaryMap.put("sleepGoToBed", mDailySummary.getSleepGoToBed());
                                dailySummaryMap.put("sleepPresent", mDailySummary.getSleepPresent());
                                dailySummaryMap.put("sleepQuality", mDailySummary.getSleepQuality());
                                dailySummaryMap.put("sleepTime", mDailySummary.getSleepTime());
                                dailySummaryMap.put("steps", mDailySummary.getSteps());
                                dailySummaryMap.put("stepsBaseline", mDailySummary.getStepsBaseline());
                                dailySummaryMap.put("stress", mDailySummary.getStress());
                                dailySummaryMap.put("supplements", mDailySummary.getSupplements());
                                dailySummaryMap.put("time", mDailySummary.getTime());
                                dailySummaryMap.put("timeconstant", mDailySummary.getTimeconstant());
                                dailySummaryMap.put("timelpa", mDailySummary.getTimeLpa());
                                dailySummaryMap.put("timempa", mDailySummary.getTimeMpa());
                                dailySummaryMap.put("timevpa", mDailySummary.getTimeVpa());
                                dailySummaryMap.put("tiredness", mDailySummary.getTiredness());
                                dailySummaryMap.put("tirednessPresent", mDailySummary.getTirednessPresent());
                                dailySummaryMap.put("toDelete", mDailySummary.getToDelete());
                                dailySummaryMap.put("trainingAvgCadence", mDailySummary.getTrainingAvgCadence());
                                dailySummaryMap.put("trainingAvgHeartRate", mDailySummary.getTrainingAvgHeartrate());
                                dailySummaryMap.put("trainingAvgHRBike", mDailySummary.getTrainingAvgHrBike());
                                dailySummaryMap.put("trainingAvgHRRun", mDailySummary.getTrainingAvgHeartrateRun());
                                dailySummaryMap.put("trainingAvgHRSwim", mDailySummary.getTrainingAvgHeartrateSwim());
                                dailySummaryMap.put("trainingAvgSpeed", mDailySummary.getTrainingAvgSpeed());
                                dailySummaryMap.put("trainingAvgWatts", mDailySummary.getTrainingAvgWatts());
                                dailySummaryMap.put("trainingDistanceKm", mDailySummary.getTrainingDistanceKm());
                                dailySummaryMap.put("trainingDistanceKmBike", mDailySummary.getTrainingDistanceKmBike());
                                dailySummaryMap.put("trainingDistanceKmRun", mDailySummary.getTrainingDistanceKmRun());
                                dailySummaryMap.put("trainingDistanceKmSwim", mDailySummary.getTrainingDistanceKmSwim());
                                dailySummaryMap.put("trainingEffort", mDailySummary.getTrainingEffort());
                                dailySummaryMap.put("trainingElevationBike", mDailySummary.getTrainingElevationBike());
                                dailySummaryMap.put("trainingElevationGain", mDailySummary.getTrainingElevationGain());
                                dailySummaryMap.put("trainingElevationRun", mDailySummary.getTrainingElevationRun());
                                // trainingIntensity is sent as well; on download, together with
                                // the heart-rate timestamp, it decides whether this record may
                                // replace a local row.
                                dailySummaryMap.put("trainingIntensity", mDailySummary.getTrainingIntensity());
                                dailySummaryMap.put("trainingKJ", mDailySummary.getTrainingKj());
                                dailySummaryMap.put("trainingLinkType", mDailySummary.getTrainingLinkType());
                                dailySummaryMap.put("trainingMaxHeartRate", mDailySummary.getTrainingMaxHeartrate());
                                dailySummaryMap.put("trainingMaxSpeed", mDailySummary.getTrainingMaxSpeed());
                                dailySummaryMap.put("trainingMotivation", mDailySummary.getTrainingMotivation());
                                dailySummaryMap.put("trainingMovingTime", mDailySummary.getTrainingMovingTime());
                                dailySummaryMap.put("trainingPerformance", mDailySummary.getTrainingPerformance());
                                dailySummaryMap.put("trainingPhase", mDailySummary.getTrainingPhase());
                                dailySummaryMap.put("trainingPhysicalCondition", mDailySummary.getTrainingPhysicalCondition());
                                dailySummaryMap.put("trainingPresent", mDailySummary.getTrainingPresent());
                                dailySummaryMap.put("trainingRPE", mDailySummary.getTrainingRpe());
                                dailySummaryMap.put("trainingSecond", mDailySummary.getTrainingSecond());
                                dailySummaryMap.put("trainingSpeedBike", mDailySummary.getTrainingSpeedBike());
                                dailySummaryMap.put("trainingSpeedRun", mDailySummary.getTrainingSpeedRun());
                                dailySummaryMap.put("trainingSpeedSwim", mDailySummary.getTrainingSpeedSwim());
                                dailySummaryMap.put("trainingStart", mDailySummary.getTrainingStart());
                                dailySummaryMap.put("trainingTime", mDailySummary.getTrainingTime());
                                dailySummaryMap.put("trainingTimeBike", mDailySummary.getTrainingTimeBike());
                                dailySummaryMap.put("trainingTimeRun", mDailySummary.getTrainingTimeRun());
                                dailySummaryMap.put("trainingTimeSwim", mDailySummary.getTrainingTimeSwim());
                                dailySummaryMap.put("trainingTSS", mDailySummary.getTrainingTss());
                                dailySummaryMap.put("trainingType", mDailySummary.getTrainingType());
                                dailySummaryMap.put("trainingVolume", mDailySummary.getTrainingVolume());
                                dailySummaryMap.put("traveling", mDailySummary.getTraveling());
                                dailySummaryMap.put("trendCV", mDailySummary.getTrendCv());
                                dailySummaryMap.put("trendHR", mDailySummary.getTrendHr());
                                dailySummaryMap.put("trendHRV", mDailySummary.getTrendHrv());
                                dailySummaryMap.put("trendNormHRV", mDailySummary.getTrendNormHrv());
                                dailySummaryMap.put("trendTrainingLoad", mDailySummary.getTrainingLoad());
                                dailySummaryMap.put("tss", mDailySummary.getTss());
                                // The server copy is stored with uploaded = 2 whatever the local
                                // value is, and uploadedDate is not sent.
                                dailySummaryMap.put("uploaded", 2);
                                dailySummaryMap.put("vo2max", mDailySummary.getVo2max());

                                // Saving a map that has no objectId creates a new record on the
                                // server.
                                Backendless.Persistence.of("DailySummaryNoCoreData").save(dailySummaryMap, new AsyncCallback<Map>() {
                                    @Override
                                    public void handleResponse(Map map) {
                                        // summary uploaded
                                        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "New daily summary stored, set uploaded = 2");
                                        // The local row is updated only after the server confirms,
                                        // so a failed save leaves its flags untouched for the next
                                        // run.
                                        mDailySummary.setUploaded(2);
                                        // edited is set to 1 just before uploadEditedSummaries
                                        // runs. That pass loads rows through getEdited, overwrites
                                        // the matching server records, and clears the flag when
                                        // its save succeeds.
                                        mDailySummary.setEdited(1);
                                        mDailySummaryDao.open();
                                        mDailySummaryDao.update(mDailySummary.getId(), mDailySummary);
                                        mDailySummaryDao.close();
                                        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "TODAY UPLOADED " + mDailySummary.getTimestamp() + " " + mDailySummary.getId());

                                        // Called once for each new record that was saved, on top
                                        // of the call at the end of uploadSummaries, so the edited
                                        // pass can run several times in one upload.
                                        uploadEditedSummaries(u, context);
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault backendlessFault) {
                                        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "error storing daily summary " + backendlessFault.getCode());
                                    }
                                });
                            }
                            else{
                                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "found entry for " + mDailySummary.getTimestamp() + " DO NOT RE-UPLOAD unless forcing synch");

                                // when forcing sync, overwrite the found entries with the local values
                                if(force_sync) {
                                    // A forced sync overwrites every server record the lookup
                                    // matched, not only the first, each with the same local
                                    // values.
                                    for (int i = 0; i < newBackendlessUsers.size(); i++) {
                                        // The page entries are cast to HashMap and changed in
                                        // place, keeping their objectId, so the save below updates
                                        // the existing server record instead of creating a new
                                        // one.
                                        HashMap bUpdated = (HashMap) mapBackendlessCollection.getCurrentPage().get(i);
                                        if (bUpdated.get("objectId") != null) {
                                            if (loggingEnabled && TrainingFormatter.debugLogging)
                                                Log.i(LOG_TAG, "we have a map to push... " + bUpdated.get("objectId"));
                                        }
                                        // Only the measured and entered values are overwritten;
                                        // timestamp, email, edited and uploaded keep the values
                                        // the server record already has.
                                        bUpdated.put("alcohol", mDailySummary.getAlcohol());
                                        bUpdated.put("avnn", mDailySummary.getAvnn());
                                        bUpdated.put("avnn2", mDailySummary.getAvnn2());
                                        bUpdated.put("breathsminute", mDailySummary.getBreathsminute());
                                        bUpdated.put("calories", mDailySummary.getCalories());
                                        bUpdated.put("caloriesBaseline", mDailySummary.getCaloriesBaseline());
                                        bUpdated.put("calorieslpa", mDailySummary.getCaloriesLpa());
                                        bUpdated.put("caloriesmpa", mDailySummary.getCaloriesMpa());
                                        bUpdated.put("caloriesvpa", mDailySummary.getCaloriesVpa());
                                        bUpdated.put("camera", mDailySummary.getCamera());
                                        bUpdated.put("competitionDay", mDailySummary.getCompetitionDay());
                                        bUpdated.put("competitionType", mDailySummary.getCompetitionType());
                                        bUpdated.put("confidence", mDailySummary.getConfidence());
                                        bUpdated.put("customTagName1", mDailySummary.getCustomTagName1());
                                        bUpdated.put("customTagName2", mDailySummary.getCustomTagName2());
                                        bUpdated.put("customTagName3", mDailySummary.getCustomTagName3());
                                        bUpdated.put("customTagName4", mDailySummary.getCustomTagName4());
                                        bUpdated.put("customTagName5", mDailySummary.getCustomTagName5());
                                        bUpdated.put("customTagName6", mDailySummary.getCustomTagName6());
                                        try{
                                            bUpdated.put("customTagValue1", mDailySummary.getCustomTagValue1());
                                            bUpdated.put("customTagValue2", mDailySummary.getCustomTagValue2());
                                            bUpdated.put("customTagValue3", mDailySummary.getCustomTagValue3());
                                            bUpdated.put("customTagValue4", mDailySummary.getCustomTagValue4());
                                            bUpdated.put("customTagValue5", mDailySummary.getCustomTagValue5());
                                            bUpdated.put("customTagValue6", mDailySummary.getCustomTagValue6());
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        bUpdated.put("detectedTrend", mDailySummary.getDetectedTrend());
                                        bUpdated.put("dietType", mDailySummary.getDietType());
                                        bUpdated.put("distance", mDailySummary.getDistance());
                                        bUpdated.put("energy", mDailySummary.getEnergy());
                                        bUpdated.put("fatigue", mDailySummary.getFatigue());
                                        bUpdated.put("fitnessPoints", mDailySummary.getFitnessPoints());
                                        bUpdated.put("heartrate", mDailySummary.getHeartrate());
                                        bUpdated.put("heartrateBaseline", mDailySummary.getHeartrateBaseline());
                                        bUpdated.put("heartratePresent", mDailySummary.getHeartratePresent());
                                        bUpdated.put("heartrateQuality", mDailySummary.getHeartrateQuality());
                                        // heartrateTimestamp is overwritten too; on download,
                                        // syncSummaryFromServer compares it with the local one to
                                        // decide whether the server copy wins.
                                        bUpdated.put("heartrateTimestamp", mDailySummary.getHeartrateTimestamp());
                                        bUpdated.put("hf", mDailySummary.getHf());
                                        bUpdated.put("hf2", mDailySummary.getHf2());
                                        bUpdated.put("hr", mDailySummary.getHr());
                                        bUpdated.put("hr2", mDailySummary.getHr2());
                                        bUpdated.put("hrvAdvice", mDailySummary.getHrvAdvice());
                                        bUpdated.put("hrvBaseline", mDailySummary.getHrvBaseline());
                                        bUpdated.put("hrvSd", mDailySummary.getHrvSd());
                                        bUpdated.put("injury", mDailySummary.getInjury());
                                        bUpdated.put("isOrthostatic", mDailySummary.getIsOrthostatic());
                                        bUpdated.put("lf", mDailySummary.getLf());
                                        bUpdated.put("lf2", mDailySummary.getLf2());
                                        bUpdated.put("lfhf", mDailySummary.getLfhf());
                                        bUpdated.put("lfhf2", mDailySummary.getLfhf2());
                                        bUpdated.put("linkStrava", mDailySummary.getLinkStrava());
                                        bUpdated.put("linkTrainingPeaks", mDailySummary.getLinkTrainingPeaks());
                                        bUpdated.put("locationLatitude", mDailySummary.getLocationLatitude());
                                        bUpdated.put("locationLongitude", mDailySummary.getLocationLongitude());
                                        bUpdated.put("locationName", mDailySummary.getLocationName());
                                        bUpdated.put("manual", mDailySummary.getManual());
                                        bUpdated.put("manualCalories", mDailySummary.getManualCalories());
                                        bUpdated.put("manualDescription", mDailySummary.getManualDescription());
                                        bUpdated.put("manualSteps", mDailySummary.getManualSteps());
                                        bUpdated.put("manualTime", mDailySummary.getManualTime());
                                        bUpdated.put("measurementId", mDailySummary.getMeasurementId());
                                        bUpdated.put("menstrualCycle", mDailySummary.getMenstrualCycle());
                                        bUpdated.put("mood", mDailySummary.getMood());
                                        bUpdated.put("moodPresent", mDailySummary.getMoodPresent());
                                        bUpdated.put("muscles", mDailySummary.getMuscles());
                                        bUpdated.put("objectIDparse", mDailySummary.getObjectIdParse());
                                        bUpdated.put("pnn50", mDailySummary.getPnn50());
                                        bUpdated.put("pnn502", mDailySummary.getPnn502());
                                        bUpdated.put("recoveryPoints", mDailySummary.getRecoveryPoints());
                                        bUpdated.put("rmssd", mDailySummary.getRmssd());
                                        bUpdated.put("rmssd2", mDailySummary.getRmssd2());
                                        bUpdated.put("routineDay", mDailySummary.getRoutineDay());
                                        bUpdated.put("sdnn", mDailySummary.getSdnn());
                                        bUpdated.put("sdnn2", mDailySummary.getSdnn2());
                                        bUpdated.put("sickness", mDailySummary.getSickness());
                                        bUpdated.put("sleepAwake", mDailySummary.getSleepAwake());
                                        bUpdated.put("sleepGoToBed", mDailySummary.getSleepGoToBed());
                                        bUpdated.put("sleepPresent", mDailySummary.getSleepPresent());
                                        bUpdated.put("sleepQuality", mDailySummary.getSleepQuality());
                                        bUpdated.put("sleepTime", mDailySummary.getSleepTime());
                                        bUpdated.put("steps", mDailySummary.getSteps());
                                        bUpdated.put("stepsBaseline", mDailySummary.getStepsBaseline());
                                        bUpdated.put("stress", mDailySummary.getStress());
                                        bUpdated.put("supplements", mDailySummary.getSupplements());
                                        bUpdated.put("time", mDailySummary.getTime());
                                        bUpdated.put("timeconstant", mDailySummary.getTimeconstant());
                                        bUpdated.put("timelpa", mDailySummary.getTimeLpa());
                                        bUpdated.put("timempa", mDailySummary.getTimeMpa());
                                        bUpdated.put("timevpa", mDailySummary.getTimeVpa());
                                        bUpdated.put("tiredness", mDailySummary.getTiredness());
                                        bUpdated.put("tirednessPresent", mDailySummary.getTirednessPresent());
                                        bUpdated.put("toDelete", mDailySummary.getToDelete());
                                        bUpdated.put("trainingAvgCadence", mDailySummary.getTrainingAvgCadence());
                                        bUpdated.put("trainingAvgHeartRate", mDailySummary.getTrainingAvgHeartrate());
                                        bUpdated.put("trainingAvgHRBike", mDailySummary.getTrainingAvgHrBike());
                                        bUpdated.put("trainingAvgHRRun", mDailySummary.getTrainingAvgHeartrateRun());
                                        bUpdated.put("trainingAvgHRSwim", mDailySummary.getTrainingAvgHeartrateSwim());
                                        bUpdated.put("trainingAvgSpeed", mDailySummary.getTrainingAvgSpeed());
                                        bUpdated.put("trainingAvgWatts", mDailySummary.getTrainingAvgWatts());
                                        bUpdated.put("trainingDistanceKm", mDailySummary.getTrainingDistanceKm());
                                        bUpdated.put("trainingDistanceKmBike", mDailySummary.getTrainingDistanceKmBike());
                                        bUpdated.put("trainingDistanceKmRun", mDailySummary.getTrainingDistanceKmRun());
                                        bUpdated.put("trainingDistanceKmSwim", mDailySummary.getTrainingDistanceKmSwim());
                                        bUpdated.put("trainingEffort", mDailySummary.getTrainingEffort());
                                        bUpdated.put("trainingElevationBike", mDailySummary.getTrainingElevationBike());
                                        bUpdated.put("trainingElevationGain", mDailySummary.getTrainingElevationGain());
                                        bUpdated.put("trainingElevationRun", mDailySummary.getTrainingElevationRun());
                                        bUpdated.put("trainingIntensity", mDailySummary.getTrainingIntensity());
                                        bUpdated.put("trainingKJ", mDailySummary.getTrainingKj());
                                        bUpdated.put("trainingLinkType", mDailySummary.getTrainingLinkType());
                                        bUpdated.put("trainingMaxHeartRate", mDailySummary.getTrainingMaxHeartrate());
                                        bUpdated.put("trainingMaxSpeed", mDailySummary.getTrainingMaxSpeed());
                                        bUpdated.put("trainingMotivation", mDailySummary.getTrainingMotivation());
                                        bUpdated.put("trainingMovingTime", mDailySummary.getTrainingMovingTime());
                                        bUpdated.put("trainingPerformance", mDailySummary.getTrainingPerformance());
                                        bUpdated.put("trainingPhase", mDailySummary.getTrainingPhase());
                                        bUpdated.put("trainingPhysicalCondition", mDailySummary.getTrainingPhysicalCondition());
                                        bUpdated.put("trainingPresent", mDailySummary.getTrainingPresent());
                                        bUpdated.put("trainingRPE", mDailySummary.getTrainingRpe());
                                        bUpdated.put("trainingSpeedBike", mDailySummary.getTrainingSpeedBike());
                                        bUpdated.put("trainingSpeedRun", mDailySummary.getTrainingSpeedRun());
                                        bUpdated.put("trainingSpeedSwim", mDailySummary.getTrainingSpeedSwim());
                                        bUpdated.put("trainingStart", mDailySummary.getTrainingStart());
                                        bUpdated.put("trainingTime", mDailySummary.getTrainingTime());
                                        bUpdated.put("trainingTimeBike", mDailySummary.getTrainingTimeBike());
                                        bUpdated.put("trainingTimeRun", mDailySummary.getTrainingTimeRun());
                                        bUpdated.put("trainingTimeSwim", mDailySummary.getTrainingTimeSwim());
                                        bUpdated.put("trainingTSS", mDailySummary.getTrainingTss());
                                        bUpdated.put("trainingType", mDailySummary.getTrainingType());
                                        bUpdated.put("trainingVolume", mDailySummary.getTrainingVolume());
                                        bUpdated.put("traveling", mDailySummary.getTraveling());
                                        bUpdated.put("trendCV", mDailySummary.getTrendCv());
                                        bUpdated.put("trendHR", mDailySummary.getTrendHr());
                                        bUpdated.put("trendHRV", mDailySummary.getTrendHrv());
                                        bUpdated.put("trendNormHRV", mDailySummary.getTrendNormHrv());
                                        bUpdated.put("trendTrainingLoad", mDailySummary.getTrainingLoad());
                                        bUpdated.put("tss", mDailySummary.getTss());
                                        bUpdated.put("vo2max", mDailySummary.getVo2max());

                                        // COACH_OBJECT holds the id of the coach user. When it is
                                        // set, FIND permission on this record is granted to that
                                        // user; when it is empty, the record's permissions are
                                        // left alone.
                                        String coachObject = mPrefs.getString("COACH_OBJECT", "");
                                        if(coachObject.length()>0){
                                            if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "COACHED " + coachObject);
                                            // The grant is asynchronous and not awaited, so it and
                                            // the save below run independently. Its outcome only
                                            // reaches permissionCallback, which prints it.
                                            DataPermission.FIND.grantForUser(coachObject, bUpdated, permissionCallback);
                                        }else{
                                            if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "NOT COACHED " + coachObject);

                                        }

                                        Backendless.Persistence.of("DailySummaryNoCoreData").save(bUpdated, new AsyncCallback<Map>() {
                                            @Override
                                            public void handleResponse(Map dSummary) {
                                                if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "UPDATED - won't edit again");
                                                // summary uploaded, no longer marked as edited
                                                mDailySummary.setEdited(0);
                                                // A successful overwrite clears edited and sets
                                                // uploaded = 2 on the local row; a failure only logs
                                                // and leaves the row's flags as they were.
                                                mDailySummary.setUploaded(2);
                                                mDailySummaryDao.open();
                                                mDailySummaryDao.update(mDailySummary.getId(), mDailySummary);
                                                mDailySummaryDao.close();
                                            }

                                            @Override
                                            public void handleFault(BackendlessFault backendlessFault) {
                                                if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "FAIL " + backendlessFault.getCode() + " " + backendlessFault.getMessage());
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault backendlessFault) {
                            // If the lookup itself fails, the row is neither created nor
                            // overwritten on the server, and its local flags stay as they were.
                            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Backendless error UPLOAD " + backendlessFault.getMessage());
                        }
                    });
                } else {
                    if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "do not upload " + mDailySummary.getTimestamp() + " hr " + mDailySummary.getHeartrate());
                }
            }
        }
        //upload edited entries
        uploadEditedSummaries(u, context);
    }

    /**
     * Sync changed summaries between the local database and backendless
     * This works just for the reference user
     * @param syncedSummary map with backendless object of the summary to be sync
     * @param context app context
     */
    public static void syncSummaryFromServer(Map syncedSummary, Context context) {
        loggingEnabled = false;
        // Merges one server record into the local database, using a single DAO that is kept open
        // for the whole decision and closed at the end.
        DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();

        UserDao mUserDao = new UserDao(context);
        mUserDao.open();
        // The first user returned by getAllUsers becomes the owner of any row inserted here, so at
        // least one local user must exist; an empty list throws IndexOutOfBoundsException.
        List<UserProfile> users = mUserDao.getAllUsers();
        // get the reference user
        UserProfile u = users.get(0);
        mUserDao.close();

        // timestamp picks the local day. heartrate and trainingIntensity must both be present,
        // because unboxing a null throws NullPointerException before any local change is made.
        Date currentTimestamp = (Date)syncedSummary.get("timestamp");
        double currentHeartrate = ((Number)syncedSummary.get("heartrate")).doubleValue();
        Date currentHeartrateTimestamp = (Date)syncedSummary.get("heartrateTimestamp");
        // The cast to int unboxes the value directly, so it works only when the server returns
        // this column as an Integer.
        int currentTrainingIntensity = (int)(syncedSummary.get("trainingIntensity"));
        // save starts true. It is cleared only when the local row has a later heart-rate timestamp
        // than the server copy, or a higher training intensity.
        boolean save = true;

        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "CURR " + currentTimestamp + " " + currentHeartrateTimestamp + " " + currentHeartrate + " " + currentTrainingIntensity);

        // The server record is converted once; whichever path is taken below, this object is what
        // gets written into the local row.
        DailySummary mDailySummary = summaryFromMap(syncedSummary);
        // Returns the local row nearest the server timestamp, or null. The branches below query it
        // again rather than reuse this result.
        DailySummary mDailySummaryLocal = getSummaryForDate(currentTimestamp, mDailySummaryDao);

        // First branch: there is no local row for the day, or the server heart rate is under 5,
        // which is treated as no measurement. Second branch: a local row exists and the server has
        // a heart rate of 5 or more.
        if (mDailySummaryLocal == null || currentHeartrate < 5)
        {
            // A null here means the day is new locally, so a row is inserted and immediately
            // filled with the server values, marked uploaded = 2 and edited = 0.
            if ((getSummaryForDate(currentTimestamp, mDailySummaryDao)) == null){
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "not present");
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "ADD NEW " + currentTimestamp);

                // insert creates the row with the date and the reference user's email and returns
                // it, so its id can be used for the update that follows.
                mDailySummaryLocal = mDailySummaryDao.insert(currentTimestamp, u.getEmail());
                // mark as uploaded
                mDailySummary.setUploaded(2);
                mDailySummary.setEdited(0);
                // and update the local database
                mDailySummaryDao.update(mDailySummaryLocal.getId(), mDailySummary);
            } else {
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Present but no measurement, retrieve");
                // The local row exists but the server copy has no measurement. The row is kept in
                // mDailySummaryLocal and save stays true, so if the server record still carries a
                // heartrateTimestamp, the final step copies the server values over the local row.
                mDailySummaryLocal = getSummaryForDate(currentTimestamp, mDailySummaryDao);
            }
        }
        else {
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "present with measurement " + currentTimestamp + " " + currentHeartrate);

            // Both lookups in this branch use the same date, so the second returns the same row as
            // the first.
            if (getSummaryForDate(currentTimestamp, mDailySummaryDao) != null)
            {
                mDailySummaryLocal = getSummaryForDate(currentTimestamp, mDailySummaryDao);
                if (mDailySummaryLocal.getHeartrate() > 5)
                {
                    if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "we have already " + mDailySummaryLocal.getHeartrateTimestamp() + " and want to add " + currentHeartrateTimestamp);
                }
                // Without a server heart-rate timestamp no comparison is made here, and the final
                // step also skips the write because it requires that timestamp.
                if (currentHeartrateTimestamp != null) {
                    // If the server copy was measured earlier than the local one, the local row is
                    // kept. For example, with a local heart-rate time of 07:30 and a server time
                    // of 07:10, save becomes false.
                    if (currentHeartrateTimestamp.getTime() < mDailySummaryLocal.getHeartrateTimestamp().getTime()) {
                        save = false;
                        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "do not override, its earlier");
                    } else {
                        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "still do not override if there is a training intensity problem");
                        // If the server copy was measured at the same time or later, it replaces
                        // the local row only when its training intensity is at least the local
                        // one. A server intensity of 3 against a local 2 overwrites; a server 1
                        // against a local 2 keeps the local row.
                        if (currentTrainingIntensity >= mDailySummaryLocal.getTrainingIntensity()) {
                            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "override, its later");
                        } else {
                            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "do not override, its intensity problem");
                            save = false;
                        }
                    }
                }
            } else {
                mDailySummaryLocal = null;
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "NEVER HERE");
            }
        }
        // The final write needs all three conditions: a local row, no veto from the comparisons
        // above, and a server heart-rate timestamp. For a day that was just inserted and has that
        // timestamp, this writes the same values a second time.
        if((mDailySummaryLocal!= null) && save && (currentHeartrateTimestamp!= null)) {
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "OVERRIDE");
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "update daily summary " + mDailySummaryLocal.getId() + " timestamp " + mDailySummaryLocal.getTimestamp() + " heart rate " + mDailySummaryLocal.getHeartrate() +
                    " with daily summary " + mDailySummary.getTimestamp() + " heart rate " + mDailySummary.getHeartrate());
            // The stored copy gets uploaded = 2 and edited = 0, the same flags a successful upload
            // leaves on a row.
            mDailySummary.setUploaded(2);
            mDailySummary.setEdited(0);

            // Just update all the synced information
            mDailySummaryDao.update(mDailySummaryLocal.getId(), mDailySummary);
        }

        mDailySummaryDao.close();
    }

    /**
     * Load user profile from backendless
     * @param u user to load
     * @param context app context
     * @return true if the online user also has no properties and the data must be loaded in the background
     */
    public static boolean loadUserProfile(UserProfile u, Context context) {
        BackendlessUser online_user;
        // Becomes true only when both the local profile and the server user lack a weight, which
        // tells the caller the data has to be loaded in the background.
        boolean load_from_background = false;

        // The DAO is opened even when no reload is needed, and it is closed just before returning.
        UserDao mUserDao = new UserDao(context);
        mUserDao.open();

        // load the rest of the user properties from the online user
        if (u.getWeight() == 0D)
        {
            // Both branches fetch the user whose id is kept by UserIdStorageFactory: through the
            // data API when verboseMode is set, and through the user service otherwise. These are
            // blocking calls, so the method waits for the server and must run on a thread that is
            // allowed to do network work.
            if (TrainingFormatter.verboseMode) {
               online_user = Backendless.Data.of(BackendlessUser.class).findById(UserIdStorageFactory.instance().getStorage().get());
            } else {
               online_user = Backendless.UserService.findById(UserIdStorageFactory.instance().getStorage().get());
            }
            if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "User got from backendless when logging in " + online_user);

            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "SYNCRONOUS online_user email " + online_user.getEmail());
            if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Local user does not have updated properties!");

            // A server user with no weight is taken as an empty online profile: nothing is copied,
            // and the local profile is left as it was.
            if (online_user.getProperty("weight") == null) {
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Online user also does not have properties, load background data intent");
                load_from_background = true;
            } else {
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Update local user with online properties - birthdate " + online_user.getProperty("birthdate"));

                // These (int) casts only succeed when the property comes back as an Integer; weight
                // and height are stored as doubles and are read as numbers.
                int audio = online_user.getProperty("audio") != null ? (int) online_user.getProperty("audio") : 0;
                // birthdate stays null when absent and is then not written, so an existing local
                // birthdate is kept. Every other field below falls back to 0 or an empty string
                // and does overwrite the local value.
                Date birthdate = null;
                if (online_user.getProperty("birthdate") != null)
                    birthdate = (Date)online_user.getProperty("birthdate");
                double bmi = online_user.getProperty("bmi") != null ? (Double)online_user.getProperty("bmi") : 0D;
                int breathingrate = online_user.getProperty("breathingrate") != null ? (int) online_user.getProperty("breathingrate") : 0;
                String coach_email = "";
                if (online_user.getProperty("coach_email") != null)
                    coach_email = (String)online_user.getProperty("coach_email");

                String coach_lastname = "";
                if (online_user.getProperty("coach_lastname") != null)
                    coach_lastname = (String)online_user.getProperty("coach_lastname");

                String coach_name = "";
                if (online_user.getProperty("coach_name") != null)
                    coach_name = (String)online_user.getProperty("coach_name");

                int gender = online_user.getProperty("gender") != null ? (int) online_user.getProperty("gender") : 0;
                // height goes through Number, like weight below, so both Integer and Double server
                // values work; 70 becomes 70.0 and 70.5 stays 70.5.
                double height = online_user.getProperty("height") != null ? ((Number) online_user.getProperty("height")).doubleValue() : 0;
                int is_coach = online_user.getProperty("is_coach") != null ? (int) online_user.getProperty("is_coach") : 0;
                int is_coached = online_user.getProperty("is_coached") != null ? (int) online_user.getProperty("is_coached") : 0;
                int is_requested = online_user.getProperty("is_requested") != null ? (int) online_user.getProperty("is_requested") : 0;
                String lastname = online_user.getProperty("lastname") != null ? (String)online_user.getProperty("lastname") : "";
                String name = online_user.getProperty("name") != null ? (String) online_user.getProperty("name") : "";
                int sensor = online_user.getProperty("sensor") != null ? (int) online_user.getProperty("sensor") : 0;
                String sport = online_user.getProperty("sport") != null ?   (String) online_user.getProperty("sport") : "";
                int timeconstant = online_user.getProperty("timeconstant") != null ? (int) online_user.getProperty("timeconstant") : 0;
                int trainings = online_user.getProperty("trainings") != null ? (int) online_user.getProperty("trainings") : 0;
                // A weight of 0 here would make the next call load the profile again.
                double weight = online_user.getProperty("weight") != null ? ((Number) online_user.getProperty("weight")).doubleValue() : 0;

                u.setAudio(audio);
                if (birthdate!=null)
                    u.setBirthdate(birthdate);
                u.setBmi(bmi);
                u.setBreathingRate(breathingrate);
                u.setCoachEmail(coach_email);
                u.setCoachLastname(coach_lastname);
                u.setCoachName(coach_name);
                u.setGender(gender);
                u.setHeight(height);
                u.setIsCoach(is_coach);
                u.setIsCoached(is_coached);
                u.setIsRequested(is_requested);
                u.setLastname(lastname);
                u.setName(name);
                u.setSensor(sensor);
                u.setSport(sport);
                u.setTimeConstant(timeconstant);
                u.setTrainings(trainings);
                u.setWeight(weight);

                // updateUser saves all the copied fields at once. u is also changed in place, so
                // the caller's object already holds the new values.
                mUserDao.updateUser(u);
            }
        }
        mUserDao.close();
        return(load_from_background);
    }

    /**
     * Get yesterday summary
     * @param context app context
     * @return summary from yesterday
     */
    public static DailySummary getYesterdaySummary(Context context) {
        DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();
        // Yesterday is the current moment minus 24 * 60 = 1440 minutes. The row nearest that
        // moment is returned, or null if queryNear finds none or returns null.
        List<DailySummary> dailySummaries = mDailySummaryDao.queryNear(DateUtils.addMinutes(DateUtils.now(),-24*60));
        mDailySummaryDao.close();
        if ((dailySummaries != null)&&(dailySummaries.size()>0))
            return dailySummaries.get(0);
        else
            return null;
    }

    /**
     * Disable coach request
     * @param u user profile of the disabled request
     */
    public static void disableCoachRequest(UserProfile u) {
        // Finds the user's coach request records in CoachRequestNoCoreData by coach email and user
        // email, then marks each one as neither requested nor coached.
        BackendlessDataQuery query = new BackendlessDataQuery();
        // Both emails go through quoteValue, so a quote inside either one does not end the literal
        // early.
        String whereClause = "coach_email = '" + quoteValue(u.getCoachEmail()) + "' AND email = '" + quoteValue(u.getEmail()) + "'";

        if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "Where clause " + whereClause);
        query.setWhereClause(whereClause);

        // Asynchronous: the method returns before the lookup completes, and the updates are saved
        // from the callbacks.
        Backendless.Persistence.of("CoachRequestNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {
            @Override
            public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {
                if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "found entry coach request to disable");
                List<Map> newBackendlessUsers = mapBackendlessCollection.getCurrentPage();
                // Only the records on the returned page are visited; matches beyond that page are
                // not updated.
                for (int i = 0; i < newBackendlessUsers.size(); i++) {
                    HashMap coachRequest = (HashMap) mapBackendlessCollection.getCurrentPage().get(i);

                    // is_requested = 2 and is_coached = 0 are written onto the fetched map, which
                    // keeps its objectId, so the save updates the existing record.
                    coachRequest.put("is_requested", 2);
                    coachRequest.put("is_coached", 0);
                    Backendless.Persistence.of("CoachRequestNoCoreData").save(coachRequest, new AsyncCallback<Map>() {
                        @Override
                        public void handleResponse(Map coachRequest) {
                            if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "Updated COACH REQUEST (is requested 2, is coached 0)");
                        }

                        @Override
                        public void handleFault(BackendlessFault backendlessFault) {
                            if (loggingEnabled && TrainingFormatter.debugLogging)  Log.i(LOG_TAG, "FAIL " + backendlessFault.getCode() + " " + backendlessFault.getMessage());
                        }
                    });
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // A failed lookup is only logged; nothing is retried.
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "No coach requests to disable found ");
            }
        });
    }

    /**
     * Updates coach requests in backendless
     * Verifies that a pre-existing request exists
     * @param stringObjectMap object from backendless with the information to be updated
     */
    public static void updateCoachRequest(HashMap stringObjectMap) {
        // The incoming map supplies both the lookup keys and the new values. is_requested and
        // is_coached must be non-null numbers, because intValue on a null throws
        // NullPointerException before any query is sent.
        final String email = (String)stringObjectMap.get("email");
        final String coach_email = (String) stringObjectMap.get("coach_email");
        final int is_requested = ((Number) stringObjectMap.get("is_requested")).intValue();
        final int is_coached = ((Number) stringObjectMap.get("is_coached")).intValue();

        BackendlessDataQuery query = new BackendlessDataQuery();
        // Matching uses the map's coach_email and email, each escaped with quoteValue.
        String whereClause = "coach_email = '" + quoteValue(coach_email) + "' AND email = '" + quoteValue(email) + "'";

        if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "Where clause " + whereClause);
        query.setWhereClause(whereClause);

        Backendless.Persistence.of("CoachRequestNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {
            @Override
            public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {
                if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "updateUserOnlineWithRequestInformation found entry coach request to disable");
                List<Map> newBackendlessUsers = mapBackendlessCollection.getCurrentPage();
                for (int i = 0; i < newBackendlessUsers.size(); i++) {
                    HashMap coachRequest = (HashMap) mapBackendlessCollection.getCurrentPage().get(i);

                    // Only the two status fields are changed on each matched record; all other
                    // columns keep their server values.
                    coachRequest.put("is_requested", is_requested);
                    coachRequest.put("is_coached", is_coached);

                    Backendless.Persistence.of("CoachRequestNoCoreData").save(coachRequest, new AsyncCallback<Map>() {
                        @Override
                        public void handleResponse(Map coachRequest) {
                            if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "updateUserOnlineWithRequestInformation Updated COACH REQUEST");
                        }

                        @Override
                        public void handleFault(BackendlessFault backendlessFault) {
                            if (loggingEnabled && TrainingFormatter.debugLogging)  Log.i(LOG_TAG, "updateUserOnlineWithRequestInformation FAIL to Updated COACH REQUEST" + backendlessFault.getCode() + " " + backendlessFault.getMessage());
                        }
                    });
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "updateUserOnlineWithRequestInformation No coach requests to disable found ");
            }
        });
    }

    /**
     * Push anthropometric information from the user to backendless, updating the coach request
     * @param u user to check
     */
    public static void pushAnthropometricsToCoachRequest(UserProfile u) {
        // Copies the user's coaching status and body data onto each coach request that matches the
        // profile's coach email and email. The body data goes under keys prefixed with user_, next
        // to the request's own columns.
        BackendlessDataQuery query = new BackendlessDataQuery();
        String whereClause = "coach_email = '" + quoteValue(u.getCoachEmail()) + "' AND email = '" + quoteValue(u.getEmail()) + "'";

        if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "Where clause " + whereClause);
        query.setWhereClause(whereClause);

        Backendless.Persistence.of("CoachRequestNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {
            @Override
            public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {
                if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "found entry coach request to disable");
                List<Map> newBackendlessUsers = mapBackendlessCollection.getCurrentPage();
                for (int i = 0; i < newBackendlessUsers.size(); i++) {
                    HashMap coachRequest = (HashMap) mapBackendlessCollection.getCurrentPage().get(i);

                    // u is read inside the callback, so any change made to the profile before the
                    // server answers is what gets sent.
                    coachRequest.put("is_requested", u.getIsRequested());
                    coachRequest.put("is_coached", u.getIsCoached());
                    coachRequest.put("user_weight", u.getWeight());
                    coachRequest.put("user_height", u.getHeight());
                    coachRequest.put("user_birthdate", u.getBirthdate());
                    coachRequest.put("user_gender", u.getGender());
                    coachRequest.put("user_trainings", u.getTrainings());
                    coachRequest.put("user_sport", u.getSport());

                    // Each matched record is saved separately; a failure on one is logged and does
                    // not stop the others.
                    Backendless.Persistence.of("CoachRequestNoCoreData").save(coachRequest, new AsyncCallback<Map>() {
                        @Override
                        public void handleResponse(Map coachRequest) {
                            if (loggingEnabled && TrainingFormatter.debugLogging)   Log.i(LOG_TAG, "Updated COACH REQUEST with User anthropometrics");
                        }

                        @Override
                        public void handleFault(BackendlessFault backendlessFault) {
                            if (loggingEnabled && TrainingFormatter.debugLogging)  Log.i(LOG_TAG, "FAIL to Updated COACH REQUEST with User anthropometrics" + backendlessFault.getCode() + " " + backendlessFault.getMessage());
                        }
                    });
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "No coach requests to disable found ");
            }
        });
    }

    /**
     * Send edited summaries to backendless
     * @param u current user
     * @param context app context
     */
    static private void uploadEditedSummaries(final UserProfile u, final Context context){

        // The callbacks below capture mPrefs, so COACH_OBJECT is read at the moment each record is
        // processed.
        SharedPreferences mPrefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        // One final DAO is shared by this method and every callback it creates; each user of it
        // opens it, does one query or update, and closes it again.
        final DailySummaryDao mDailySummaryDao = new DailySummaryDao(context);
        mDailySummaryDao.open();

        // The list of edited rows is taken once, so a row marked edited after this point waits for
        // the next call.
        List<DailySummary> lSummariesLocal = mDailySummaryDao.getEdited();
        mDailySummaryDao.close();
        if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Summaries to update (edited) " + lSummariesLocal.size());
        if (lSummariesLocal.size()>0) {
            for (int i = 0; i < lSummariesLocal.size(); i++) {
                final DailySummary mDailySummary = lSummariesLocal.get(i);

                // Rows more than 21 days away from now, in either direction, are not sent; their
                // edited flag is cleared locally instead. A row 22.5 days old gives |-22.5| > 21
                // and is cleared, while one 20 days old is looked up on the server.
                if (Math.abs((double)(mDailySummary.getTimestamp().getTime() - DateUtils.now().getTime()) / 1000 / 60 / 60 / 24) > 21) {
                    if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Summary " + mDailySummary.getTimestamp() + " is too old, set as not edited");
                    mDailySummary.setEdited(0);
                    mDailySummaryDao.open();
                    mDailySummaryDao.update(mDailySummary.getId(), mDailySummary);
                    mDailySummaryDao.close();
                } else {
                    if (loggingEnabled && TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Query backendless for edited entry ");

                    BackendlessDataQuery query = new BackendlessDataQuery();

                    String whereClause = null;
                    if (mDailySummary.getHeartrate()>1) {
                        // Same matching rule as in uploadSummaries: within 12 hours either side of
                        // the row's time and, when a heart rate is set, a server heart rate
                        // strictly within 1 of it.
                        whereClause = "timestamp > '" + (mDailySummary.getTimestamp().getTime() - 43200000) + "' AND timestamp < '" + (mDailySummary.getTimestamp().getTime() + 43200000) + "' AND email = '" + quoteValue(u.getEmail()) + "' AND heartrate > " + (mDailySummary.getHeartrate() - 1) + " AND heartrate < " + (mDailySummary.getHeartrate() + 1);
                    } else {
                        whereClause = "timestamp > '" + (mDailySummary.getTimestamp().getTime() - 43200000) + "' AND timestamp < '" + (mDailySummary.getTimestamp().getTime() + 43200000) + "' AND email = '" + quoteValue(u.getEmail()) + "'";
                    }
                    if (loggingEnabled && TrainingFormatter.debugLogging)  Log.i(LOG_TAG, "Where clause " + whereClause);
                    query.setWhereClause(whereClause);
                    // overwrite the uploaded entries with the edited local values
                    Backendless.Persistence.of("DailySummaryNoCoreData").find(query, new AsyncCallback<BackendlessCollection<Map>>() {

                        @Override
                        public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {

                            List<Map> newBackendlessUsers = mapBackendlessCollection.getCurrentPage();

                            // With no match, the row's edited flag is not changed, so it stays
                            // among the rows getEdited returns next time; no new server record is
                            // created here.
                            if(newBackendlessUsers.size()==0)
                            {
                                // This message is printed whatever the state of the debug flags.
                                Log.i(LOG_TAG, "Zero entries retrieved, set it as something to upload instead?");
                            }
                            // found one, need to update the object
                            for (int i = 0; i < newBackendlessUsers.size(); i++) {

                                // Every match is overwritten with the same local values and saved;
                                // it keeps its objectId, so the save updates it in place.
                                HashMap bUpdated = (HashMap) mapBackendlessCollection.getCurrentPage().get(i);

                                if (bUpdated.get("objectId") != null)
                                    if (loggingEnabled && TrainingFormatter.debugLogging)  Log.i(LOG_TAG, "we have a map to push... " + bUpdated.get("objectId"));

                                // This overwrite includes both blood pressure fields; timestamp,
                                // email, edited and uploaded keep the server's values.
                                bUpdated.put("alcohol", mDailySummary.getAlcohol());
                                bUpdated.put("avnn", mDailySummary.getAvnn());
                                bUpdated.put("avnn2", mDailySummary.getAvnn2());
                                bUpdated.put("bloodPressureDiastolic", mDailySummary.getBloodPressureDiastolic());
                                bUpdated.put("bloodPressureSystolic", mDailySummary.getBloodPressureSystolic());
                                bUpdated.put("breathsminute", mDailySummary.getBreathsminute());
                                bUpdated.put("calories", mDailySummary.getCalories());
                                bUpdated.put("caloriesBaseline", mDailySummary.getCaloriesBaseline());
                                bUpdated.put("calorieslpa", mDailySummary.getCaloriesLpa());
                                bUpdated.put("caloriesmpa", mDailySummary.getCaloriesMpa());
                                bUpdated.put("caloriesvpa", mDailySummary.getCaloriesVpa());
                                bUpdated.put("camera", mDailySummary.getCamera());
                                bUpdated.put("competitionDay", mDailySummary.getCompetitionDay());
                                bUpdated.put("competitionType", mDailySummary.getCompetitionType());
                                bUpdated.put("confidence", mDailySummary.getConfidence());
                                bUpdated.put("customTagName1", mDailySummary.getCustomTagName1());
                                bUpdated.put("customTagName2", mDailySummary.getCustomTagName2());
                                bUpdated.put("customTagName3", mDailySummary.getCustomTagName3());
                                bUpdated.put("customTagName4", mDailySummary.getCustomTagName4());
                                bUpdated.put("customTagName5", mDailySummary.getCustomTagName5());
                                bUpdated.put("customTagName6", mDailySummary.getCustomTagName6());
                                // A failing custom tag value is printed and the later ones are
                                // skipped, but the record is still saved with everything else.
                                try{
                                    bUpdated.put("customTagValue1", mDailySummary.getCustomTagValue1());
                                    bUpdated.put("customTagValue2", mDailySummary.getCustomTagValue2());
                                    bUpdated.put("customTagValue3", mDailySummary.getCustomTagValue3());
                                    bUpdated.put("customTagValue4", mDailySummary.getCustomTagValue4());
                                    bUpdated.put("customTagValue5", mDailySummary.getCustomTagValue5());
                                    bUpdated.put("customTagValue6", mDailySummary.getCustomTagValue6());
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                                bUpdated.put("detectedTrend", mDailySummary.getDetectedTrend());
                                bUpdated.put("dietType", mDailySummary.getDietType());
                                bUpdated.put("distance", mDailySummary.getDistance());
                                bUpdated.put("energy", mDailySummary.getEnergy());
                                bUpdated.put("fatigue", mDailySummary.getFatigue());
                                bUpdated.put("fitnessPoints", mDailySummary.getFitnessPoints());
                                bUpdated.put("heartrate", mDailySummary.getHeartrate());
                                bUpdated.put("heartrateBaseline", mDailySummary.getHeartrateBaseline());
                                bUpdated.put("heartratePresent", mDailySummary.getHeartratePresent());
                                bUpdated.put("heartrateQuality", mDailySummary.getHeartrateQuality());
                                bUpdated.put("heartrateTimestamp", mDailySummary.getHeartrateTimestamp());
                                bUpdated.put("hf", mDailySummary.getHf());
                                bUpdated.put("hf2", mDailySummary.getHf2());
                                bUpdated.put("hr", mDailySummary.getHr());
                                bUpdated.put("hr2", mDailySummary.getHr2());
                                bUpdated.put("hrvAdvice", mDailySummary.getHrvAdvice());
                                bUpdated.put("hrvBaseline", mDailySummary.getHrvBaseline());
                                bUpdated.put("hrvSd", mDailySummary.getHrvSd());
                                bUpdated.put("injury", mDailySummary.getInjury());
                                bUpdated.put("isOrthostatic", mDailySummary.getIsOrthostatic());
                                bUpdated.put("lf", mDailySummary.getLf());
                                bUpdated.put("lf2", mDailySummary.getLf2());
                                bUpdated.put("lfhf", mDailySummary.getLfhf());
                                bUpdated.put("lfhf2", mDailySummary.getLfhf2());
                                bUpdated.put("linkStrava", mDailySummary.getLinkStrava());
                                bUpdated.put("linkTrainingPeaks", mDailySummary.getLinkTrainingPeaks());
                                bUpdated.put("locationLatitude", mDailySummary.getLocationLatitude());
                                bUpdated.put("locationLongitude", mDailySummary.getLocationLongitude());
                                bUpdated.put("locationName", mDailySummary.getLocationName());
                                bUpdated.put("manual", mDailySummary.getManual());
                                bUpdated.put("manualCalories", mDailySummary.getManualCalories());
                                bUpdated.put("manualDescription", mDailySummary.getManualDescription());
                                bUpdated.put("manualSteps", mDailySummary.getManualSteps());
                                bUpdated.put("manualTime", mDailySummary.getManualTime());
                                bUpdated.put("measurementId", mDailySummary.getMeasurementId());
                                bUpdated.put("menstrualCycle", mDailySummary.getMenstrualCycle());
                                bUpdated.put("mood", mDailySummary.getMood());
                                bUpdated.put("moodPresent", mDailySummary.getMoodPresent());
                                bUpdated.put("muscles", mDailySummary.getMuscles());
                                bUpdated.put("objectIDparse", mDailySummary.getObjectIdParse());
                                bUpdated.put("pnn50", mDailySummary.getPnn50());
                                bUpdated.put("pnn502", mDailySummary.getPnn502());
                                bUpdated.put("recoveryPoints", mDailySummary.getRecoveryPoints());
                                bUpdated.put("rmssd", mDailySummary.getRmssd());
                                bUpdated.put("rmssd2", mDailySummary.getRmssd2());
                                bUpdated.put("routineDay", mDailySummary.getRoutineDay());
                                bUpdated.put("sdnn", mDailySummary.getSdnn());
                                bUpdated.put("sdnn2", mDailySummary.getSdnn2());
                                bUpdated.put("sickness", mDailySummary.getSickness());
                                bUpdated.put("sleepAwake", mDailySummary.getSleepAwake());
                                bUpdated.put("sleepGoToBed", mDailySummary.getSleepGoToBed());
                                bUpdated.put("sleepPresent", mDailySummary.getSleepPresent());
                                bUpdated.put("sleepQuality", mDailySummary.getSleepQuality());
                                bUpdated.put("sleepTime", mDailySummary.getSleepTime());
                                bUpdated.put("steps", mDailySummary.getSteps());
                                bUpdated.put("stepsBaseline", mDailySummary.getStepsBaseline());
                                bUpdated.put("stress", mDailySummary.getStress());
                                bUpdated.put("supplements", mDailySummary.getSupplements());
                                bUpdated.put("time", mDailySummary.getTime());
                                bUpdated.put("timeconstant", mDailySummary.getTimeconstant());
                                bUpdated.put("timelpa", mDailySummary.getTimeLpa());
                                bUpdated.put("timempa", mDailySummary.getTimeMpa());
                                bUpdated.put("timevpa", mDailySummary.getTimeVpa());
                                bUpdated.put("tiredness", mDailySummary.getTiredness());
                                bUpdated.put("tirednessPresent", mDailySummary.getTirednessPresent());
                                bUpdated.put("toDelete", mDailySummary.getToDelete());
                                bUpdated.put("trainingAvgCadence", mDailySummary.getTrainingAvgCadence());
                                bUpdated.put("trainingAvgHeartRate", mDailySummary.getTrainingAvgHeartrate());
                                bUpdated.put("trainingAvgHRBike", mDailySummary.getTrainingAvgHrBike());
                                bUpdated.put("trainingAvgHRRun", mDailySummary.getTrainingAvgHeartrateRun());
                                bUpdated.put("trainingAvgHRSwim", mDailySummary.getTrainingAvgHeartrateSwim());
                                bUpdated.put("trainingAvgSpeed", mDailySummary.getTrainingAvgSpeed());
                                bUpdated.put("trainingAvgWatts", mDailySummary.getTrainingAvgWatts());
                                bUpdated.put("trainingDistanceKm", mDailySummary.getTrainingDistanceKm());
                                bUpdated.put("trainingDistanceKmBike", mDailySummary.getTrainingDistanceKmBike());
                                bUpdated.put("trainingDistanceKmRun", mDailySummary.getTrainingDistanceKmRun());
                                bUpdated.put("trainingDistanceKmSwim", mDailySummary.getTrainingDistanceKmSwim());
                                bUpdated.put("trainingEffort", mDailySummary.getTrainingEffort());
                                bUpdated.put("trainingElevationBike", mDailySummary.getTrainingElevationBike());
                                bUpdated.put("trainingElevationGain", mDailySummary.getTrainingElevationGain());
                                bUpdated.put("trainingElevationRun", mDailySummary.getTrainingElevationRun());
                                bUpdated.put("trainingIntensity", mDailySummary.getTrainingIntensity());
                                bUpdated.put("trainingKJ", mDailySummary.getTrainingKj());
                                bUpdated.put("trainingLinkType", mDailySummary.getTrainingLinkType());
                                bUpdated.put("trainingMaxHeartRate", mDailySummary.getTrainingMaxHeartrate());
                                bUpdated.put("trainingMaxSpeed", mDailySummary.getTrainingMaxSpeed());
                                bUpdated.put("trainingMotivation", mDailySummary.getTrainingMotivation());
                                bUpdated.put("trainingMovingTime", mDailySummary.getTrainingMovingTime());
                                bUpdated.put("trainingPerformance", mDailySummary.getTrainingPerformance());
                                bUpdated.put("trainingPhase", mDailySummary.getTrainingPhase());
                                bUpdated.put("trainingPhysicalCondition", mDailySummary.getTrainingPhysicalCondition());
                                bUpdated.put("trainingPresent", mDailySummary.getTrainingPresent());
                                bUpdated.put("trainingRPE", mDailySummary.getTrainingRpe());
                                bUpdated.put("trainingSpeedBike", mDailySummary.getTrainingSpeedBike());
                                bUpdated.put("trainingSpeedRun", mDailySummary.getTrainingSpeedRun());
                                bUpdated.put("trainingSpeedSwim", mDailySummary.getTrainingSpeedSwim());
                                bUpdated.put("trainingStart", mDailySummary.getTrainingStart());
                                bUpdated.put("trainingTime", mDailySummary.getTrainingTime());
                                bUpdated.put("trainingTimeBike", mDailySummary.getTrainingTimeBike());
                                bUpdated.put("trainingTimeRun", mDailySummary.getTrainingTimeRun());
                                bUpdated.put("trainingTimeSwim", mDailySummary.getTrainingTimeSwim());
                                bUpdated.put("trainingTSS", mDailySummary.getTrainingTss());
                                bUpdated.put("trainingType", mDailySummary.getTrainingType());
                                bUpdated.put("trainingVolume", mDailySummary.getTrainingVolume());
                                bUpdated.put("traveling", mDailySummary.getTraveling());
                                bUpdated.put("trendCV", mDailySummary.getTrendCv());
                                bUpdated.put("trendHR", mDailySummary.getTrendHr());
                                bUpdated.put("trendHRV", mDailySummary.getTrendHrv());
                                bUpdated.put("trendNormHRV", mDailySummary.getTrendNormHrv());
                                bUpdated.put("trendTrainingLoad", mDailySummary.getTrainingLoad());
                                bUpdated.put("tss", mDailySummary.getTss());
                                bUpdated.put("vo2max", mDailySummary.getVo2max());

                                // The coach id is read when this record is processed, not when the
                                // method started; an empty string means no coach and no grant.
                                String coach_object = mPrefs.getString("COACH_OBJECT", "");
                                if(coach_object.length()>0){
                                    if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "COACHED " + coach_object);
                                    // The permission grant runs alongside the save and reports
                                    // only to permissionCallback, so a failed grant does not stop
                                    // the save.
                                    DataPermission.FIND.grantForUser(coach_object, bUpdated, permissionCallback);
                                }else{
                                    if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "NOT COACHED " + coach_object);
                                }

                                Backendless.Persistence.of("DailySummaryNoCoreData").save(bUpdated, new AsyncCallback<Map>() {
                                    @Override
                                    public void handleResponse(Map dSummary) {
                                        if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "UPDATED - won't edit again");
                                        // summary updated, no longer marked as edited
                                        mDailySummary.setEdited(0);
                                        // Only a confirmed save clears edited and sets uploaded =
                                        // 2; on a failure the row keeps its flags.
                                        mDailySummary.setUploaded(2);
                                        mDailySummaryDao.open();
                                        mDailySummaryDao.update(mDailySummary.getId(), mDailySummary);
                                        mDailySummaryDao.close();
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault backendlessFault) {
                                        if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "FAIL " + backendlessFault.getCode() + " " + backendlessFault.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault backendlessFault) {
                            // A failed lookup leaves the row's flags unchanged.
                            if (TrainingFormatter.debugLogging) Log.i(LOG_TAG, "Nothing found for " + mDailySummary.getTimestamp());
                        }
                    });
                }
            }
        }
    }

    /**
     * Permissions callback to give selected coaches permissions on user data
     */
    static final AsyncCallback<HashMap> permissionCallback = new AsyncCallback<HashMap>()
    {
        // Shared by every permission grant in this class. It only prints to standard output, so
        // neither the upload code nor the local database learns whether a grant worked.
        @Override
        public void handleResponse( HashMap permissionsMap )
        {
            // permission has been granted
                System.out.println( "Permission has been granted to user" );
        }

        // Failures print the server message and code and are not retried.
        @Override
        public void handleFault( BackendlessFault fault )
        {
            // permission has been failed to be granted
            System.out.println( "Server reported an error - " + fault.getMessage() + " " + fault.getCode() );
        }
    };

}
