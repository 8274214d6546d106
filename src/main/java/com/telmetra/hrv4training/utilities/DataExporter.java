/*
 * Builds a CSV of up to 1800 daily summaries and hands it either to an email chooser or to a
 * Dropbox upload. exportCsv walks forward one day at a time through the summaries from
 * BackendlessSync and turns each day with data into one comma-joined row. It writes the text to
 * the app's internal files directory, copies it to the external storage root and records that copy
 * in exportedFile. sendEmail and uploadToDropbox each start a new AsyncTask whose background step
 * calls exportCsv, so the CSV is rebuilt on every request. Each task's UI-thread steps show and
 * dismiss a progress dialog, using the theme chosen in the constructor, and then open the send
 * chooser, show a toast or start Dropbox sign-in.
 */
package com.telmetra.hrv4training.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.utilities.dropbox.DropboxClientHolder;
import com.telmetra.hrv4training.utilities.dropbox.PicassoHolder;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * The Context given to the constructor is used to build ProgressDialogs and start activities, and
 * ProgressDialog.show needs a window token, so it should be an Activity.
 */
public class DataExporter {

    private static String LOG_TAG = "EXP";
    /**
     * The DISPLAY_SETTINGS_PREFERENCES store; it is read here for the dialog theme and in
     * DropboxUploadTask for the Dropbox access token.
     */
    SharedPreferences preferences;
    private Context context; // __________ Context of the activity from which the Intent is started
    private boolean nightMode = false; // ___ Night mode / Standard mode
    private int dialogTheme = 0; // ____________ Theme for popups
    /**
     * Set by exportCsv to the external-storage copy, or to null when copying fails;
     * DropboxUploadTask clears it before exporting and tests it afterwards, so it carries the
     * export result between the two.
     */
    File exportedFile;

    // Constructor
    public DataExporter(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        // Only the value 2 selects night mode; the default 0 and any other value fall through to
        // the light dialog style.
        int useNightMode = preferences.getInt("USE_NIGHT_MODE", 0);
        if (useNightMode == 2) { // 2: night mode selected
            nightMode = true;
            dialogTheme = R.style.CustomAlertDialogNight;
        }
        else
            dialogTheme = R.style.CustomAlertDialogLight;
    }

    /**
     * Returns the formatted sleep length for one summary, or "" when either time is missing or the
     * length falls outside the 3 to 15 hour window; the seconds go to
     * TrainingFormatter.formatDuration.
     */
    private String sleepDurationText(DailySummary todaySummary){
        int seconds_slept = 0;
        double hours_slept = 0;
        if(todaySummary != null && todaySummary.getSleepAwake() != null && todaySummary.getSleepGoToBed() != null) {
            if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "todaySummary.getSleep_awake()"+todaySummary.getSleepAwake());
            if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "todaySummary.getSleep_go_to_bed()"+todaySummary.getSleepGoToBed());
            // The difference is taken in whole seconds (wake minus bed), and the correction below
            // handles bed and wake times stored on the same calendar date: bed 22:30 and wake
            // 06:45 give -15.75 h, which is raised to 8.25 h or 29700 s.
            seconds_slept = (int) (todaySummary.getSleepAwake().getTime() / 1000 - todaySummary.getSleepGoToBed().getTime() / 1000);
            hours_slept = (double) seconds_slept / 60 / 60;
            // Only one 24-hour correction is applied, so 30 h becomes 6 h and is kept, while -30 h
            // becomes -6 h and is rejected by the window below.
            if (hours_slept < 0) {
                hours_slept = hours_slept + 24;
                seconds_slept = seconds_slept + 60*60*24;
            }
            else if (hours_slept > 24){
                hours_slept = hours_slept - 24;
                seconds_slept = seconds_slept - 60*60*24;
            }
            if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "hoursslept "+hours_slept);

            // Both bounds are exclusive, so exactly 3 h or exactly 15 h also yields "".
            if (hours_slept > 3 && hours_slept < 15) {
                return TrainingFormatter.formatDuration(seconds_slept);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read each
     * time; it does not close either stream, so the caller must.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Builds the whole CSV as one in-memory String and then writes it out; both callers run it
     * inside doInBackground, and it returns the external copy or null if the copy step failed.
     */
    private File exportCsv(){

        // Start 1800 days back and walk forward one day at a time
        Date today = DateUtils.addMinutes(DateUtils.now(), - 60 * 60 * 24 * 30);
        // Rows are appended here by concatenation, each starting with "\n", so the header, which
        // ends in "\n", can be put in front once the loop is done.
        String measurement_csv_line = "";
        String measurement_csv_part_2;
        // time_diff is reused for two purposes: as a shift in minutes for the date column and as
        // the raw UTC offset, divided by 60 where it is used, for the time column.
        long time_diff = 0;

        // The start point is 60*60*24*30 = 2,592,000 minutes, or 1800 days, before now; each of
        // the 1800 passes adds 1440 minutes before the lookup, so the first day queried is 1799
        // days ago, the last is today and rows come out oldest first.
        for (int day = 0; day<60*30;day++){

            // get next day to include in csv
            today = DateUtils.addMinutes(today, 60*24);

            // Days with no summary, a null timestamp, or a timestamp at or before epoch 0 produce
            // no row at all.
            DailySummary currSummary = BackendlessSync.getSummaryForDate(today, context);


                if (currSummary != null && currSummary.getTimestamp() != null &&  currSummary.getTimestamp().getTime() > 0){

                    // Fields are joined with "," and never quoted, so commas in free text become
                    // spaces; the same is done for location, supplements, diet and the daily
                    // message.
                    String annotation = currSummary.getManualDescription().replace(",", " ");

                    // determine signal quality category //////////////////////////////////////////////////////////////
                    String signal_quality_category = "unknown";
                    // The thresholds are strict: a quality of exactly 0.9 is "good", 0.85 is
                    // "poor", and 0.1 or less, including 0, is "unknown".
                    if(currSummary.getHeartrateQuality() > 0.9){
                        signal_quality_category = "very good";
                    } else if(currSummary.getHeartrateQuality() > 0.85){
                        signal_quality_category = "good";
                    } else if(currSummary.getHeartrateQuality() > 0.1){
                        signal_quality_category = "poor";
                    } else {
                        signal_quality_category = "unknown";
                    }


                // determine training level //////////////////////////////////////////////////////////////
                    String trainingLevel = "rest";
                    // Any intensity other than 1, 2 or 3, including 0, is exported as "rest".
                    if(currSummary.getTrainingIntensity() == 1){
                        trainingLevel = "easy";
                    } else if(currSummary.getTrainingIntensity() == 2){
                        trainingLevel = "average";
                    } else if(currSummary.getTrainingIntensity() == 3){
                        trainingLevel = "intense";
                    }

                // determine training performance //////////////////////////////////////////////////////////////
                    String trainingPerformance = "";
                    // All subjective scores follow the same rule: values of 5 or less count as
                    // unset and export as empty, and otherwise (value - 10) / 10 is written, so 60
                    // gives 5 and 110 gives 10. This covers performance, physical condition, sleep
                    // quality, energy, muscles, fatigue, stress, RPE and motivation.
                    if(currSummary.getTrainingPerformance() > 5){
                        trainingPerformance =  ""+(currSummary.getTrainingPerformance() - 10) / 10;
                    }

                // determine physical condition //////////////////////////////////////////////////////////////
                    String trainingPhysicalCondition = "";
                    if(currSummary.getTrainingPhysicalCondition() > 5){
                        trainingPhysicalCondition =  ""+(currSummary.getTrainingPhysicalCondition() - 10) / 10;
                    }

                // determine training type //////////////////////////////////////////////////////////////
                    String trainingType = currSummary.getTrainingType();

                // determine training phase //////////////////////////////////////////////////////////////
                    String trainingPhase =  currSummary.getTrainingPhase();

                // determine sleeping quality //////////////////////////////////////////////////////////////
                    String sleepQuality = "";
                    if(currSummary.getSleepQuality() > 5){
                        sleepQuality = ""+(currSummary.getSleepQuality() - 10) / 10;
                    }

                // determine mental energy ////////////////////////////////////////////////////////////////////
                    String mentalEnergy = "";
                    if(currSummary.getEnergy() > 5){
                        mentalEnergy =  ""+(currSummary.getEnergy() - 10) / 10;
                    }

                // determine muscle soreness //////////////////////////////////////////////////////////////////
                    String muscleSoreness = "";
                    if(currSummary.getMuscles() > 5){
                        muscleSoreness =  ""+(currSummary.getMuscles() - 10) / 10;
                    }

                // determine fatigue ////////////////////////////////////////////////////////////////////
                    String fatigue = "";
                    if(currSummary.getFatigue() > 5){
                        fatigue =  ""+(currSummary.getFatigue() - 10) / 10;
                    }

                // determine lifestyle factors //////////////////////////////////////////////////////////////////
                    String lifestyle = "";
                    // The stress score is what fills the "lifestyle" column.
                    if(currSummary.getStress() > 5){
                        lifestyle =  ""+(currSummary.getStress() - 10) / 10;
                    }

                // determine if traveling /////////////////////////////////////////////////////////////////////////
                    String traveling = "-";
                    // The yes/no style fields export a word only for the codes listed; any other
                    // code exports "-". The same applies to alcohol and sickness below.
                    if(currSummary.getTraveling() == 0){
                        traveling = "not traveling";
                    } else if(currSummary.getTraveling() == 1){
                        traveling = "traveling";
                    }

                // determine if alcohol /////////////////////////////////////////////////////////////////////////
                    String alcohol = "-";
                    if(currSummary.getAlcohol() == 0){
                        alcohol = "nothing";
                    } else if(currSummary.getAlcohol() == 1){
                        alcohol = "a little";
                    } else if(currSummary.getAlcohol() == 2){
                        alcohol = "too much";
                    }

                // determine if sick /////////////////////////////////////////////////////////////////////////
                    String sick = "-";
                    if(currSummary.getSickness() == 0){
                        sick = "not sick";
                    } else if(currSummary.getSickness() == 1){
                        sick = "sick";
                    }

                // determine menstrual cycle /////////////////////////////////////////////////////////////////////////
                    String menstrual_cycle = "";
                    // Only code 1 gives "yes"; every other value leaves the cell empty.
                    if(currSummary.getMenstrualCycle() == 1){
                        menstrual_cycle = "yes";
                    }

                // determine recovery points /////////////////////////////////////////////////////////////////////////
                    String recoveryPoints = "";
                    // Recovery points above 5 are written raw, without the (value - 10) / 10
                    // mapping used for the scores.
                    if(currSummary.getRecoveryPoints() > 5){
                        recoveryPoints = ""+currSummary.getRecoveryPoints();
                    }

                    // determine measurement time //////////////////////////////////////////////////////////////////////
                    String measurement_date = "";
                    String measurement_time = "";
                    DateFormat df = new DateFormat();
                    Date display_date;
                    // With a nonzero offset, the date comes from the heart-rate timestamp shifted
                    // by minus the offset divided by 60 minutes, so the offset is handled as
                    // seconds (7200 becomes -120 minutes), and is formatted in the device zone.
                    // With offset 0 the summary timestamp is pushed forward a fixed 720 minutes,
                    // so 22:00 device time is written under the next day's date.
                    if(currSummary.getTimestamp() != null && currSummary.getUtcOffset() != 0){
                        display_date = currSummary.getHeartrateTimestamp();
                        time_diff = -currSummary.getUtcOffset() / 60;
                        measurement_date = (String) df.format("yyyy-MM-dd", DateUtils.addMinutes(display_date, (int) time_diff));
                    } else if(currSummary.getTimestamp() != null && currSummary.getUtcOffset() == 0){
                        time_diff = new GregorianCalendar().getTimeZone().getRawOffset() / 1000;
                        display_date = currSummary.getTimestamp();
                        time_diff = 720;
                        measurement_date = (String) df.format("yyyy-MM-dd", DateUtils.addMinutes(display_date, (int) time_diff));
                    }

                    // The shift adds the stored offset in minutes plus Date.getTimezoneOffset(),
                    // which is the device zone's distance to UTC, so formatting in the device zone
                    // shows the clock at the stored offset. For a device at UTC+1, an offset of
                    // 7200 s and a heart rate taken at 08:00 UTC, the shift is 120 - 60 = 60 min
                    // and the output is "10:00".
                    if(currSummary.getTimestamp() != null) {
                        time_diff = currSummary.getUtcOffset();
                        measurement_time = (String) df.format("HH:mm", DateUtils.addMinutes(currSummary.getHeartrateTimestamp(), (int) time_diff / 60 + currSummary.getHeartrateTimestamp().getTimezoneOffset()));
                    }

                    // A heart rate below 5 blanks only the time; the row is still written with its
                    // date and the other columns.
                    if(currSummary.getHeartrate() < 5){ // only export time if it is reasonable
                        measurement_time = "";
                    }
                    // These diagnostics run only when TrainingFormatter.debugLogging is set and
                    // change no exported value.
                    if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "currSummary.getHeartrate_timestamp() "+currSummary.getHeartrateTimestamp());
                    if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "time_diff "+time_diff/60);
                    if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "measurement_time "+measurement_time);
                    if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "currSummary.getHeartrate_timestamp().getTimezoneOffset "+currSummary.getHeartrateTimestamp().getTimezoneOffset());
                    if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "measurement_time "+df.format("HH:mm", currSummary.getHeartrateTimestamp()));
                    if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "measurement_time getTimezoneOffset "+df.format("HH:mm", DateUtils.addMinutes(currSummary.getHeartrateTimestamp(), currSummary.getHeartrateTimestamp().getTimezoneOffset())));
                    if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, "measurement_time getTimezoneOffset time_diff "+df.format("HH:mm", DateUtils.addMinutes(currSummary.getHeartrateTimestamp(), (int) time_diff/60 + currSummary.getHeartrateTimestamp().getTimezoneOffset())));



                    // determine training RPE /////////////////////////////////////////////////////////////////////////
                    String trainingRPE = "";
                    if(currSummary.getTrainingRpe() > 5){
                        trainingRPE = "" + (currSummary.getTrainingRpe() - 10)/10;
                    }

                    // determine training motivation /////////////////////////////////////////////////////////////////////////
                    String trainingMotivation = "";
                    if(currSummary.getTrainingMotivation() > 5){
                        trainingMotivation = "" + (currSummary.getTrainingMotivation() - 10)/10;
                    }

                    // determine training distance /////////////////////////////////////////////////////////////////////////////////////////
                     if(TrainingFormatter.debugLogging) Log.i(LOG_TAG, today+" "+currSummary.getHeartrate()+" distance: "+currSummary.getDistance());
                     String distance_float = "";
                     // Distance takes the first positive value in this order: the general branch,
                     // then bike, then run; only one value is written to this column.
                     if (currSummary.getDistance() > 0){
                         distance_float = ""+currSummary.getTrainingDistanceKm();
                     } else if(currSummary.getTrainingDistanceKmBike() > 0){
                         distance_float = ""+currSummary.getTrainingDistanceKmBike();
                     } else if(currSummary.getTrainingDistanceKmRun() > 0){
                         distance_float = ""+currSummary.getTrainingDistanceKmRun();
                     }

                    String training_time = "";
                     // Time uses the same order: general, then bike, then run. Run and bike values
                     // also get their own columns below, so a run-only day shows its time twice.
                     if(currSummary.getTrainingTime() > 0){
                         training_time = ""+currSummary.getTrainingTime();
                     } else if (currSummary.getTrainingTimeBike() > 0){
                         training_time = ""+currSummary.getTrainingTimeBike();
                     } else if(currSummary.getTrainingTimeRun() > 0){
                         training_time = ""+currSummary.getTrainingTimeRun();
                     }

                    // From here on the numeric training metrics use 0 or less as unset and write
                    // the raw value otherwise.
                    String training_tss = "";
                     if(currSummary.getTrainingTss() > 0){
                         training_tss = ""+currSummary.getTrainingTss();
                     }

                    String vo2max = "";
                     if(currSummary.getVo2max() > 0){
                         vo2max = ""+currSummary.getVo2max();
                     }


                    String suffer_score = "";
                     if(currSummary.getTrainingEffort() > 0){
                         suffer_score = ""+currSummary.getTrainingEffort();
                     }

                     String location_name = "";
                     String supplements = "";
                     String diet_type = "";


                    location_name = currSummary.getLocationName().replace(",", " ");
                    supplements = currSummary.getSupplements().replace(",", " ");
                    diet_type = currSummary.getDietType().replace(",", " ");

                    // Custom tag names are written verbatim; a comma inside one would push every
                    // later column one place to the right.
                    String custom_tag_name1 = currSummary.getCustomTagName1();
                    String custom_tag_name2 = currSummary.getCustomTagName2();
                    String custom_tag_name3 = currSummary.getCustomTagName3();

                    String custom_tag_value1 = "";
                    // A custom tag value is written only when it is positive; 0 leaves the cell
                    // empty.
                    if(currSummary.getCustomTagValue1() > 0){
                        custom_tag_value1 = ""+currSummary.getCustomTagValue1();
                    }
                    String custom_tag_value2 = "";
                    if(currSummary.getCustomTagValue2() > 0){
                        custom_tag_value2 = ""+currSummary.getCustomTagValue2();
                    }
                    String custom_tag_value3 = "";
                    if(currSummary.getCustomTagValue3() > 0){
                        custom_tag_value3 = ""+currSummary.getCustomTagValue3();
                    }

                    String run_distance = "";
                    if(currSummary.getTrainingDistanceKmRun() > 0){
                        run_distance = ""+currSummary.getTrainingDistanceKmRun();
                    }
                    String run_time = "";
                    if(currSummary.getTrainingTimeRun() > 0){
                        run_time = ""+currSummary.getTrainingTimeRun();
                    }
                    String run_pace = "";
                    if(currSummary.getTrainingSpeedRun() > 0){
                        run_pace = ""+currSummary.getTrainingSpeedRun();
                    }
                    String run_hr = "";
                    if(currSummary.getTrainingAvgHeartrateRun() > 0){
                        run_hr = ""+currSummary.getTrainingAvgHeartrateRun();
                    }

                    String run_elevation = "";
                    if(currSummary.getTrainingElevationRun() > 0){
                        run_elevation = ""+currSummary.getTrainingElevationRun();
                    }
                    String bike_distance = "";
                    if(currSummary.getTrainingDistanceKmBike() > 0){
                        bike_distance = ""+currSummary.getTrainingDistanceKmBike();
                    }
                    String bike_time = "";
                    if(currSummary.getTrainingTimeBike() > 0){
                        bike_time = ""+currSummary.getTrainingTimeBike();
                    }
                    String bike_speed = "";
                    if(currSummary.getTrainingSpeedBike() > 0){
                        bike_speed = ""+currSummary.getTrainingSpeedBike();
                    }
                    String bike_hr = "";
                    if(currSummary.getTrainingAvgHrBike() > 0){
                        bike_hr = ""+currSummary.getTrainingAvgHrBike();
                    }
                    String bike_elevation = "";
                    if(currSummary.getTrainingElevationBike() > 0){
                        bike_elevation = ""+currSummary.getTrainingElevationBike();
                    }

                    String bike_power = "";
                    if(currSummary.getTrainingAvgWatts() > 0){
                        bike_power = ""+currSummary.getTrainingAvgWatts();
                    }
                    String swim_distance = "";
                    if(currSummary.getTrainingDistanceKmSwim() > 0){
                        swim_distance = ""+currSummary.getTrainingDistanceKmSwim();
                    }
                    String swim_time = "";
                    if(currSummary.getTrainingTimeSwim() > 0){
                        swim_time = ""+currSummary.getTrainingTimeSwim();
                    }
                    String swim_speed = "";
                    if(currSummary.getTrainingSpeedSwim() > 0){
                        swim_speed = ""+currSummary.getTrainingSpeedSwim();
                    }
                    String swim_hr = "";
                    if(currSummary.getTrainingAvgHeartrateSwim() > 0){
                        swim_hr = ""+currSummary.getTrainingAvgHeartrateSwim();
                    }

                    // status is checked but not exported
                    if( currSummary.getHrvAdvice() == 1 || currSummary.getHrvAdvice() == 2){
                    } else if (currSummary.getHrvAdvice() > 3){
                    }



                    // daily message
                    String daily_message = "";
                    // A null or empty message leaves the cell empty; otherwise commas become
                    // spaces like the other free-text fields.
                    if(currSummary.getDailyMessage() != null && currSummary.getDailyMessage().length()>0){
                        daily_message =  currSummary.getDailyMessage().replace(",", " ");
                    }

                    String f_altitude = "";
                    String f_latitude = "";
                    String f_longitude = "";
                    String f_temperature = "";
                    String f_relative_humidity = "";

                    // customTagName4 holds a "|"-separated weather record in the order
                    // altitude|temperature|humidity. Missing trailing parts leave their cells
                    // empty, and latitude and longitude are filled only when an altitude token
                    // exists; "350,5|12.3|65" gives 350.5, 12.3 and 65.0.
                    StringTokenizer weatherTokens = new StringTokenizer(currSummary.getCustomTagName4(),"|");
                    if (weatherTokens.hasMoreTokens()){ // altitude
                        String alt = weatherTokens.nextToken();
                        // Decimal commas are turned into dots before Float.parseFloat. A token
                        // that is still not numeric throws NumberFormatException, which nothing
                        // here catches, so it propagates out of exportCsv.
                        if (alt.contains(",")){ alt = alt.replace(',','.');}
                        f_altitude = ""+Float.parseFloat(alt);
                        f_latitude = ""+currSummary.getLocationLatitude();
                        f_longitude = ""+currSummary.getLocationLongitude();
                    }
                    if (weatherTokens.hasMoreTokens()){ // temperature
                        String temperature = weatherTokens.nextToken();
                        if (temperature.contains(",")){ temperature = temperature.replace(',','.');}
                        f_temperature = ""+Float.parseFloat(temperature);
                    }
                    if(TrainingFormatter.debugLogging) Log.i( "EXPORT", "temperature "+f_temperature);
                    if (weatherTokens.hasMoreTokens()){ // relative_humidity
                        String relative_humidity = weatherTokens.nextToken();
                        if (relative_humidity.contains(",")){ relative_humidity = relative_humidity.replace(',','.');}
                        // Humidity is parsed as an int and written as a float, so "65" gives
                        // "65.0", while "65.5" throws NumberFormatException.
                        f_relative_humidity = ""+(float) Integer.parseInt(relative_humidity);
                    }

                    String sleepDurationText = sleepDurationText(currSummary);

                    // The column order here must match the header below one for one; every row
                    // ends with a trailing comma after daily_message.
                    measurement_csv_part_2 = currSummary.getSdnn() + "," + currSummary.getRmssd() + "," + currSummary.getPnn50() + "," + currSummary.getLf() + "," + currSummary.getHf() + "," + recoveryPoints + "," + trainingLevel + "," + trainingPerformance + "," +
                            trainingType + "," + trainingPhase + "," + trainingPhysicalCondition + "," + trainingRPE + "," + training_tss + "," + trainingMotivation + "," + distance_float + "," +
                            sleepQuality + "," + sleepDurationText + "," + mentalEnergy + "," + muscleSoreness + "," + fatigue + "," + lifestyle + "," + traveling + "," + sick + "," + alcohol + "," + annotation + "," + signal_quality_category + ","
                            + location_name + "," + supplements + "," +  diet_type + "," + custom_tag_name1 + "," + custom_tag_name2 + "," + custom_tag_name3 + "," + custom_tag_value1 + "," + custom_tag_value2 + "," + custom_tag_value3 + "," +
                            menstrual_cycle + "," + training_time + "," + run_distance + "," + run_time + "," + run_pace + "," + run_hr + "," +
                            run_elevation + "," + bike_distance + "," + bike_time + "," + bike_speed + "," + bike_elevation + "," + bike_hr + "," +
                            bike_power + "," + swim_distance + "," + swim_time + "," + swim_speed + "," + swim_hr + "," + vo2max + "," + suffer_score + "," +
                            f_latitude + "," + f_longitude + "," + f_altitude + "," + f_temperature + "," + f_relative_humidity + "," + daily_message + ",";

                    // Date, time, heart rate and AVNN lead each row, with the newline placed
                    // before them so that rows separate cleanly.
                    String measurement_csv_line_backendless = "\n" + measurement_date + "," + measurement_time + "," + currSummary.getHeartrate() + "," + currSummary.getAvnn() + "," + measurement_csv_part_2;
                    measurement_csv_line = measurement_csv_line + measurement_csv_line_backendless;
            }
        }

        // Header names must stay aligned with the row built above; the spaces inside this string,
        // including the long indents, are written into the file as part of the column names.
        String header = "date, time, HR,AVNN,SDNN,rMSSD,pNN50,LF,HF,HRV4T_Recovery_Points" +
                ",training,training_performance,training_type,training_phase,physical_condition,trainingRPE, trainingTSS," +
                " trainingMotivation, trainingDistance, sleep_quality, sleep_time, mental_energy," +
                "muscle_soreness, fatigue, lifestyle, traveling,sickness,alcohol," +
                "note,signal_quality, location, supplements, diet, custom_tag_1_name, custom_tag_2_name, custom_tag_3_name, custom_tag_1_value, custom_tag_2_value, custom_tag_3_value, menstrual_cycle, " +
                "trainingTime, run_distance, run_time, run_pace, run_hr, run_elevation," +
                "                             bike_distance, bike_time, bike_speed, bike_elevation, bike_hr, bike_power," +
                "                             swim_distance, swim_time, swim_speed, swim_hr, vo2max, suffer_score, " +
                "latitude, longitude, altitude, temperature, humidity, daily_message \n";

        measurement_csv_line = header + measurement_csv_line;

        // This is the app-private files directory; mkdirs covers the case where it does not exist
        // yet.
        String theDir = context.getFilesDir().getPath().toString();
        File folder = new File(theDir);

        //if the storage directory does not exists:
        if (!folder.exists())
            folder.mkdirs();

        if(TrainingFormatter.debugLogging) Log.i("EXPORT", "theDir "+folder);

        // The internal file is overwritten on every export, so it only ever holds the latest CSV.
        File theFile = new File(folder, "MyMeasurements.csv");


        FileOutputStream out = null;
        try {
            out = new FileOutputStream(theFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            out.write(measurement_csv_line.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The internal file is copied to the external storage root under a second name, and that
        // copy is the one email and Dropbox use. Any exception sets exportedFile to null, which
        // both callers treat as failure.
        try
        {
            InputStream in = new FileInputStream(theFile);

            OutputStream output = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),"MyMeasurements_Android.csv"));

            copyStream(in, output);
            in.close();
            output.flush();
            output.close();
            exportedFile = new File(Environment.getExternalStorageDirectory(),"MyMeasurements_Android.csv");
        }catch(Exception e)
        {
            exportedFile = null;
            Log.e("tag", e.getMessage());
            e.printStackTrace();
        }

        // The same value is kept in the field, so callers can test either the return value or
        // exportedFile.
        return exportedFile;
    }


    /**
     * Returns at once; the export and the chooser run later on the task's threads. A new task is
     * made on each call because an AsyncTask instance can execute only once.
     */
    public void sendEmail(){
        EmailExportTask emailExportTask = new EmailExportTask();
        emailExportTask.execute();
    }

    /**
     * As with sendEmail, a new task is made on each call, and the export and upload run after this
     * returns.
     */
    public void uploadToDropbox(){
        DropboxUploadTask dropboxUploadTask = new DropboxUploadTask();
        dropboxUploadTask.execute();
    }

    /**
     * Runs exportCsv in the background and, on success, offers the external CSV as an attachment
     * through a send chooser.
     */
    public class EmailExportTask extends AsyncTask<Void,Void,Boolean> {

        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context, dialogTheme);
            progressDialog.setTitle(R.string.export_email_preparing);
            progressDialog.setMessage("");
            // Being cancelable lets the user dismiss the dialog, but nothing cancels the task, so
            // the chooser still opens once the export finishes.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This is true exactly when exportCsv produced the external copy.
            return exportCsv() != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            progressDialog = null;
            // On failure the task returns without showing the user anything.
            if (!result) return;

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "HRV4Training data");

            // This is the same path exportCsv writes. getUriForFile throws
            // IllegalArgumentException unless a FileProvider registered under this authority
            // covers that location.
            File attachedFile = new File(Environment.getExternalStorageDirectory(),"MyMeasurements_Android.csv");
            Uri uri2 = FileProvider.getUriForFile(context, "com.telmetra.hrv4training.provider", attachedFile);

            // The read grant lets the receiving app open the content URI without needing storage
            // permission of its own.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri2);

            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
    }


    /**
     * Exports the CSV and uploads it to Dropbox with the stored access token; when there is no
     * token it starts Dropbox sign-in instead.
     */
    public class DropboxUploadTask extends AsyncTask<Void,Void,Boolean> {

        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context, dialogTheme);
            progressDialog.setTitle(R.string.dropbox_uploading_preparing);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The field is cleared first so that a file left from an earlier export cannot pass
            // the check below.
            exportedFile = null;

            // The return value is ignored; success is read back through exportedFile, which
            // exportCsv sets.
            exportCsv();

            String token = preferences.getString("DROPBOX_ACCESS_TOKEN", "");
            // The export runs even without a token; the upload needs both a non-empty token and
            // the external copy.
            if (token != null && token.length() > 0 && exportedFile != null) {

                // The client and the image loader are initialised again on every upload, using the
                // current token.
                DropboxClientHolder.initClient(token);
                PicassoHolder.initPicasso(context,DropboxClientHolder.getClient());

                // upload file
                DbxClientV2 mDBApi = DropboxClientHolder.getClient();

                try (InputStream inputStream = new FileInputStream(exportedFile)) {

                    // The file goes to the Dropbox root and OVERWRITE replaces any earlier upload;
                    // try-with-resources closes the stream. Exceptions fall through to return
                    // false.
                    mDBApi.files().uploadBuilder("/MyMeasurements_Android.csv").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                    return true;

                } catch (DbxException | IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            progressDialog = null;

            // The token is read again on the UI thread to choose the outcome: success shows a
            // toast, a missing token starts OAuth, and a failure with a token present shows
            // nothing.
            String token = preferences.getString("DROPBOX_ACCESS_TOKEN", "");
            if (result) {
                Toast.makeText(context, context.getString(R.string.dropbox_uploading), Toast.LENGTH_LONG).show();
            } else if (token == null || token.length() == 0) {
                Auth.startOAuth2Authentication(context, Home.dropboxAppKey);
            }


        }
    }

}
