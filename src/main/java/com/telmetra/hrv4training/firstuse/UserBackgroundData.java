/*
 * Collects a user's background profile (gender, birthdate, height, weight, unit system, sport and
 * exercise frequency) in a form backed by the first profile returned from UserDao. onCreate seeds
 * the instance fields from that stored profile, or only a default birthdate when the profile is
 * incomplete, and then wires listeners. Picker dialogs and the unit checkbox write their choice to
 * the local profile at once, while the plus/minus buttons change only the in-memory heightCm and
 * weightKg. Height and weight are always held in centimetres and kilograms and are converted only
 * for display by updateMeasurementViews. The done button, when the device is online, saves every
 * field plus a computed BMI locally, then pushes them to the Backendless user on a worker thread
 * and closes the screen, opening Home unless offlineMode is set.
 */
package com.telmetra.hrv4training.firstuse;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.NetworkUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessException;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.local.UserIdStorageFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class UserBackgroundData extends AppCompatActivity {

    private static String logTag = "U";
    private String gender = "Male";
    /**
     * Position in background_string_array_gender; saved as the profile's gender and sent to the
     * backend as-is.
     */
    private int genderIndex = 0;
    /**
     * 1 means metric display and 0 means imperial; the checkbox sets only these two values, and
     * the value is stored as the profile's metric flag.
     */
    private int metricUnits = 0;
    private String sport = "";
    private String exercise = "";
    /**
     * Position in background_string_array_exercise, saved as the profile's trainings value.
     */
    private int exerciseIndex = 0;
    /**
     * These starting values hold only until onCreate overwrites them from the profile or the
     * default date. birthMonth is zero-based, matching Calendar and DatePickerDialog.
     */
    private int birthYear = 1984;
    private int birthMonth = 8;
    private int birthDay = 20;
    /**
     * Always metric, whatever the display mode; the imperial views are derived from these on each
     * redraw.
     */
    private double heightCm = 170d;
    private double weightKg = 70d;
    /**
     * Static and public, so it is shared across instances. When true, the done flow also writes
     * the weight into the latest daily summary and does not open Home after closing.
     */
    static public boolean offlineMode = false;
    private int dialogTheme;
    private int progressDialogTheme;
    /**
     * Sorted sports list; the index the sport dialog reports points into this array, not into the
     * resource array.
     */
    String[] sportNames;

    /**
     * Set only through setBirthdate; the done button refuses to save while it is null.
     */
    Date birthdate = null;

    /**
     * DatePicker reports a zero-based month while setBirthdate expects 1 to 12, so it is
     * incremented first: picker month 7 becomes 8 (August).
     */
    private DatePickerDialog.OnDateSetListener birthdateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            setBirthdate(year, ++month, dayOfMonth);
        }
    };

    /**
     * For example, 70 kg gives about 154.32 lbs.
     */
    private double kgToLbs(double kg) {
        return kg * 2.20462262;
    }

    /**
     * Rounds up, so 170 cm gives 66.93, which becomes 67 inches.
     */
    private int cmToInches(int cm) {
        return (int) Math.ceil(cm / 2.54);
    }

    /**
     * Integer division already drops the remainder, so 67 inches gives 5 feet.
     */
    private int  feetFromInches(int inches) {
        return (int)  Math.floor(inches / 12);
    }

    /**
     * 67 inches leaves 7, which pairs with feetFromInches to give "5 ft 7 in".
     */
    private int remainingInches(int inches) {
        return inches % 12;
    }

    /**
     * Called after every change to units, height or weight, so the two text views always match
     * metricUnits and the metric fields.
     */
    private void updateMeasurementViews() {
        TextView heightEditText = ((TextView)findViewById(R.id.editTextBkgHeight));
        TextView weightEditText = ((TextView)findViewById(R.id.editTextBkgWeight));
        if (metricUnits == 1) {
            heightEditText.setText(formatHeightMetric());
            weightEditText.setText(formatWeightMetric());
        }
        else {
            heightEditText.setText(formatHeightImperial());
            weightEditText.setText(formatWeightImperial());
        }
    }

    /**
     * Truncates heightCm to whole centimetres before converting, so 170.0 cm shows as "5 ft 7 in".
     */
    private String formatHeightImperial() {
        int inches = cmToInches((int)heightCm);

        int feet = feetFromInches(inches);
        inches = remainingInches(inches);

        return String.format("%d ft %d in", feet, inches);
    }

    /**
     * Drops any fraction, so 170.0 shows as "170 cm".
     */
    private String formatHeightMetric() {
        return String.format("%d cm", (int)heightCm);
    }

    /**
     * Rounds up, so 70 kg shows as "155 lbs". Each 0.5 kg step in imperial mode moves the shown
     * value by one or two pounds.
     */
    private String formatWeightImperial() {
        int pounds = (int) Math.ceil(kgToLbs(weightKg));
        return String.format("%d lbs", pounds);
    }

    /**
     * Truncates, so half-kilogram values left over from imperial steps show as the whole kilogram
     * below.
     */
    private String formatWeightMetric() {
        return String.format("%d kg", (int)weightKg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_background_data);

        Log.i(logTag, "Started activity");

        setTitle(R.string.background_data_title);

        // Night mode applies only when the stored preference equals 2; an absent value reads as 0
        // and gives the light themes.
        boolean nightMode = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE).getInt("USE_NIGHT_MODE", 0) == 2;

        dialogTheme = nightMode ? R.style.AlertDialogDark : R.style.AlertDialogLight;

        progressDialogTheme = nightMode ? R.style.CustomAlertDialogNight : R.style.CustomAlertDialogLight;

        // Repaints the background and all nested text, and swaps each picker button to the
        // inverted field drawable so it stays visible on the dark background.
        if (nightMode) {
            int foregroundColor = ThemeHelper.getLightColorAlt(this);
            int backgroundColor = ThemeHelper.getDarkColorAlt(this);
            RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.activity_user_background_data);
            relativeLayout.setBackgroundColor(backgroundColor);
            ThemeHelper.setTextColorRecursive(relativeLayout, foregroundColor, backgroundColor);
            Button buttonGender = (Button)findViewById(R.id.buttonGender);
            buttonGender.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
            Button buttonBirthdate = (Button)findViewById(R.id.buttonBirthdate);
            buttonBirthdate.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
            Button buttonExerciseFreq = (Button)findViewById(R.id.buttonExerciseOften);
            buttonExerciseFreq.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
            Button buttonSport = (Button)findViewById(R.id.buttonSport);
            buttonSport.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
        }

        // Reads the first stored profile only to seed the form; this and every later users.get(0)
        // require at least one profile to exist.
        UserDao userDao = new UserDao(this);
        userDao.open();
        List<UserProfile> users = userDao.getAllUsers();
        UserProfile profile = users.get(0);
        userDao.close();

        CheckBox checkIsMetric = ((CheckBox) findViewById(R.id.checkBoxIsMetric));
        final Button genderButton = (Button)findViewById(R.id.buttonGender);
        final Button sportButton = (Button)findViewById(R.id.buttonSport);
        final Button exerciseButton = (Button)findViewById(R.id.buttonExerciseOften);

        // A profile counts as filled in only with a birthdate and a positive weight. Otherwise
        // every field keeps its default and only a birthdate is computed.
        if (profile.getBirthdate() != null && profile.getWeight() > 0d) {
            birthdate = profile.getBirthdate();
            Calendar cal = new GregorianCalendar();
            cal.setTime(birthdate);
            birthYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is why the call below passes birthMonth+1 while
            // the field keeps the zero-based value for the date picker.
            birthMonth = cal.get(Calendar.MONTH);
            birthDay = cal.get(Calendar.DAY_OF_MONTH);
            setBirthdate(birthYear, birthMonth+1, birthDay);


            if (profile.getWeight() > 0d) {
                // The cast drops the fraction, so a stored 70.6 becomes 70.0.
                weightKg = (int)profile.getWeight();
            }
            if (profile.getHeight() > 0d) {
                heightCm = (int)profile.getHeight();
            }
            // Only a positive stored flag switches to metric; a stored 0 leaves the imperial
            // default and an unchecked box.
            if (profile.getMetric() > 0) {
                metricUnits = profile.getMetric();
                checkIsMetric.setChecked(true);
            }
            updateMeasurementViews();

            // A stored index of 0 leaves the button with its layout text, so the first exercise
            // option is never shown as preselected.
            if (profile.getTrainings() > 0) {
                exerciseIndex = profile.getTrainings();
                exercise = getResources().getStringArray(R.array.background_string_array_exercise)[exerciseIndex];
                exerciseButton.setText(exercise);
            }

            // The stored sport is canonical; for Italian and Spanish locales it is translated for
            // display only, and canonicalActivityName maps it back whenever it is saved.
            if (profile.getSport().length() > 1) {
                sport = profile.getSport();
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) sport = TrainingFormatter.toItalianActivityName(sport);
                Log.i(logTag,"LANGUAGE"+ Locale.getDefault().getLanguage());
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) sport = TrainingFormatter.toSpanishActivityName(sport);
                sportButton.setText(sport);
            }

            // Applied without a check, so the stored gender must be a valid index into the gender
            // array.
            genderIndex = profile.getGender();
            gender = getResources().getStringArray(R.array.background_string_array_gender)[genderIndex];
            genderButton.setText(gender);
        }
        else {
            // 21,024,000 minutes is 14,600 days before now, used as the starting date when no
            // complete profile exists.
            Date birthdateDefault = DateUtils.addMinutes(new Date(), -21024000);

            birthdate = birthdateDefault;
            Calendar cal = new GregorianCalendar();
            cal.setTime(birthdate);
            birthYear = cal.get(Calendar.YEAR);
            birthMonth = cal.get(Calendar.MONTH);
            birthDay = cal.get(Calendar.DAY_OF_MONTH);
            setBirthdate(birthYear, birthMonth+1, birthDay);
        }

        // Unlike height and weight, the unit choice is saved to the local profile immediately,
        // then the views are redrawn in the new units.
        checkIsMetric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((CheckBox)view).isChecked();
                if (isChecked) {
                    metricUnits = 1;
                    Log.i(logTag, "Use metric units");
                }
                else {
                    metricUnits = 0;
                    Log.i(logTag, "Do not use metric units");
                }
                updateMeasurementViews();
                UserDao userDao = new UserDao(UserBackgroundData.this);
                userDao.open();
                List<UserProfile> users = userDao.getAllUsers();
                UserProfile profile = users.get(0);
                profile.setMetric(metricUnits);
                userDao.updateUser(profile);
                userDao.close();
            }
        });

        // The chosen position is both the displayed label's index and the value stored as the
        // profile's gender.
        genderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(logTag, "Button gender clicked");
                AlertDialog.Builder builder = new AlertDialog.Builder(UserBackgroundData.this, dialogTheme);
                builder.setTitle(R.string.background_gender)
                        .setItems(R.array.background_string_array_gender, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] genders = getResources().getStringArray(R.array.background_string_array_gender);
                                gender = genders[which];
                                genderIndex = which;
                                genderButton.setText(gender);
                                Log.i(logTag, "Selected gender " + gender);

                                UserDao userDao = new UserDao(UserBackgroundData.this);
                                userDao.open();
                                List<UserProfile> users = userDao.getAllUsers();
                                UserProfile profile = users.get(0);
                                profile.setGender(genderIndex);
                                userDao.updateUser(profile);
                                userDao.close();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Copies the resource array entry by entry; getStringArray returns a fresh array on each
        // call, and a null entry would leave its slot null.
        sportNames = new String[getResources().getStringArray(R.array.background_string_array_sports).length];

        for (int p = 0; p < getResources().getStringArray(R.array.background_string_array_sports).length; p++) {
            if (getResources().getStringArray(R.array.background_string_array_sports)[p] != null) {
                sportNames[p] = getResources().getStringArray(R.array.background_string_array_sports)[p];
            }
        }

        // The sport dialog both lists and indexes this same array, so a tapped position always
        // maps to the label shown.
        sportNames = TrainingStatistics.sortedCopy(sportNames);

        sportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(logTag, "Button sport clicked");
                AlertDialog.Builder builder = new AlertDialog.Builder(UserBackgroundData.this, dialogTheme);
                builder.setTitle(R.string.background_sport)
                        .setItems(sportNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] sports = sportNames;
                                sport = sports[which];
                                sportButton.setText(sport);
                                Log.i(logTag, "Selected sport " + sport);

                                UserDao userDao = new UserDao(UserBackgroundData.this);
                                userDao.open();
                                List<UserProfile> users = userDao.getAllUsers();
                                UserProfile profile = users.get(0);
                                // Saved in canonical form, so a translated label picked in an
                                // Italian or Spanish locale is stored under the common name.
                                profile.setSport(TrainingFormatter.canonicalActivityName(sport));
                                userDao.updateUser(profile);
                                userDao.close();

                                // Ask Strava registration

                                String canonicalActivityName = TrainingFormatter.canonicalActivityName(sport);
                                // Only running, biking and triathlon, matched case-insensitively
                                // on the canonical name, trigger the follow-up message. It cannot
                                // be dismissed except through Ok.
                                if (canonicalActivityName.equalsIgnoreCase("Running") || canonicalActivityName.equalsIgnoreCase("Biking") || canonicalActivityName.equalsIgnoreCase("Triathlon")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(UserBackgroundData.this, dialogTheme);
                                    builder.setTitle(R.string.strava_link);
                                    builder.setMessage(R.string.strava_registration);

                                    builder.setCancelable(false);

                                    builder.setPositiveButton(
                                            "Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    dialog.cancel();
                                                }
                                            });

                                    AlertDialog alert11 = builder.create();
                                    alert11.show();
                                }
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        exerciseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs only when debug logging is enabled, unlike the gender and sport listeners.
                if (TrainingFormatter.debugLogging) Log.i(logTag, "Button exercise clicked");
                AlertDialog.Builder builder = new AlertDialog.Builder(UserBackgroundData.this, dialogTheme);
                builder.setTitle(R.string.background_exercise)
                        .setItems(R.array.background_string_array_exercise, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] exerciseFreq = getResources().getStringArray(R.array.background_string_array_exercise);
                                exercise = exerciseFreq[which];
                                exerciseIndex = which;
                                exerciseButton.setText(exercise);
                                if (TrainingFormatter.debugLogging) Log.i(logTag, "Selected exercise " + exercise + " "+ exerciseIndex);

                                UserDao userDao = new UserDao(UserBackgroundData.this);
                                userDao.open();
                                List<UserProfile> users = userDao.getAllUsers();
                                UserProfile profile = users.get(0);
                                // Stores the position in the exercise array, which onCreate later
                                // reads back to restore the label.
                                profile.setTrainings(exerciseIndex);
                                userDao.updateUser(profile);
                                userDao.close();

                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Shows the loaded values, or the 170 cm and 70 kg defaults when no complete profile was
        // found.
        updateMeasurementViews();

        Button heightMinus = (Button)findViewById(R.id.buttonBkgHeightMinus);
        heightMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No lower or upper bound applies, and nothing is saved until the done button is
                // pressed.
                heightCm--;
                updateMeasurementViews();
            }
        });

        Button heightPlus = (Button)findViewById(R.id.buttonBkgHeightPlus);
        heightPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                heightCm++;
                updateMeasurementViews();
            }
        });

        Button weightMinus = (Button)findViewById(R.id.buttonBkgWeightMinus);
        weightMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Metric mode steps by 1 kg; imperial mode steps by 0.5 kg so the shown pounds
                // change by about one at a time.
                weightKg = metricUnits == 1 ? weightKg - 1 : weightKg - 0.5;
                updateMeasurementViews();
            }
        });

        Button weightPlus = (Button)findViewById(R.id.buttonBkgWeightPlus);
        weightPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weightKg = metricUnits == 1 ? weightKg + 1 : weightKg + 0.5;
                updateMeasurementViews();
            }
        });

        Button bkgDoneButton = (Button)findViewById(R.id.buttonBkgDone);
        bkgDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the device is offline the click does nothing, and nothing is saved.
                if (NetworkUtils.isConnected(getApplicationContext())) {
                    Boolean userAgeOk = true;

                    // With no birthdate, a message is shown and the save below is skipped.
                    if (birthdate == null) {
                        userAgeOk = false;

                        AlertDialog.Builder builder = new AlertDialog.Builder(UserBackgroundData.this, dialogTheme);
                        builder.setMessage(R.string.bkg_missing_birthday);
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    if (userAgeOk) {
                        UserDao userDao = new UserDao(UserBackgroundData.this);
                        userDao.open();
                        List<UserProfile> users = userDao.getAllUsers();
                        final UserProfile profile = users.get(0);

                        if (birthdate != null) {
                            profile.setBirthdate(birthdate);
                        }

                        // For example, 170 cm and 70 kg give 1.7 m and 70 / 2.89, a BMI of about
                        // 24.22.
                        double heightMeters = heightCm / 100;
                        double bmi = weightKg / (heightMeters * heightMeters);
                        if (TrainingFormatter.debugLogging)
                            Log.i(logTag, "bmi " + bmi);

                        profile.setBmi(bmi);   // store UserProfile BMI calculation
                        profile.setGender(genderIndex);
                        // Height and weight are saved locally as whole numbers, while the BMI
                        // above used the unrounded values.
                        profile.setHeight((double) ((int) heightCm));
                        profile.setSport(TrainingFormatter.canonicalActivityName(sport));
                        profile.setMetric(metricUnits);
                        profile.setTrainings(exerciseIndex);
                        profile.setWeight((double) ((int) weightKg));

                        // In offline mode the latest daily summary gets the weight scaled by 1000,
                        // so 70 kg is written as 70000. This happens only when a summary exists
                        // and the weight is above 0.1.
                        if (offlineMode) {
                            DailySummaryDao dao = new DailySummaryDao(UserBackgroundData.this);
                            dao.open();

                            DailySummary latest = BackendlessSync.getLatestSummary(UserBackgroundData.this);
                            if (latest != null && profile.getWeight() > 0.1d) {
                                latest.setHasWeight(1);
                                latest.setWeight((int) profile.getWeight() * 1000);
                                dao.update(latest.getId(), latest);
                            }

                            dao.close();
                        }

                        // The local profile is saved before any network work, so these values
                        // persist even if the remote update below fails.
                        userDao.updateUser(profile);
                        userDao.close();

                        // The progress dialog cannot be cancelled; it stays until one of the three
                        // outcomes below dismisses it.
                        final ProgressDialog progress = new ProgressDialog(UserBackgroundData.this, progressDialogTheme);
                        progress.setTitle(R.string.general_loading);
                        progress.setMessage("");
                        progress.setCancelable(false);
                        progress.show();
                        // The Backendless findById calls are blocking, so they run on this worker
                        // thread rather than the UI thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Object id of the logged-in user as kept by the Backendless local
                                // storage; it is used to look up the remote user record.
                                String objectId = UserIdStorageFactory.instance().getStorage().get();
                                BackendlessUser user = null;

                                try {
                                    // verboseMode selects a data-table lookup instead of the user
                                    // service. A BackendlessException from either lookup leaves
                                    // user null and takes the no-user branch.
                                    if (TrainingFormatter.verboseMode) {
                                        user = Backendless.Data.of(BackendlessUser.class).findById(objectId);
                                    }
                                    else {
                                        user = Backendless.UserService.findById(objectId);
                                    }
                                }
                                catch (BackendlessException e) {
                                    if (TrainingFormatter.debugLogging) Log.i(logTag, "User lookup failed " + e.getMessage());
                                    user = null;
                                }

                                if (user != null) {
                                    if (TrainingFormatter.debugLogging) Log.i(logTag, "Got user from backendless");
                                    // The remote record gets the unrounded heightCm and weightKg,
                                    // unlike the truncated local copy.
                                    user.setProperty("weight", weightKg);
                                    user.setProperty("height", heightCm);
                                    user.setProperty("metric", metricUnits);
                                    user.setProperty("gender", genderIndex);
                                    user.setProperty("birthdate", birthdate);
                                    user.setProperty("bmi", profile.getBmi());
                                    user.setProperty("sport", TrainingFormatter.canonicalActivityName(sport));
                                    user.setProperty("trainings", exerciseIndex);

                                    // The username property is overwritten with a label reflecting
                                    // the newsletter choice made in LoginRegistrationActivity.
                                    String newsletterStatus = "Android off";
                                    if (LoginRegistrationActivity.newsletterAccepted) {
                                        newsletterStatus = "Android on";
                                    }
                                    user.setProperty("username", newsletterStatus);

                                    // Asynchronous update; success and failure end the same way,
                                    // by dismissing progress, finishing, and opening Home unless
                                    // offlineMode is set.
                                    Backendless.UserService.update(user, new AsyncCallback() {

                                        public void onUserUpdated(BackendlessUser response) {
                                            progress.dismiss();
                                            if (TrainingFormatter.debugLogging) Log.i(logTag, "User updated correctly on backendless");

                                            // finish closes this screen; Home is then started only
                                            // outside offline mode.
                                            finish();
                                            if (!offlineMode) {
                                                Intent initialSetupActivity = new Intent(UserBackgroundData.this, Home.class);
                                                startActivity(initialSetupActivity);
                                            }
                                        }

                                        @Override
                                        public void handleFault(BackendlessFault fault) {
                                            progress.dismiss();
                                            if (TrainingFormatter.debugLogging) Log.i(logTag, "User update failed "+fault.getCode());
                                            finish();
                                            if (!offlineMode) {
                                                Intent initialSetupActivity = new Intent(UserBackgroundData.this, Home.class);
                                                startActivity(initialSetupActivity);
                                            }
                                        }

                                        @Override
                                        public void handleResponse(Object response) {
                                            onUserUpdated((BackendlessUser)response);
                                        }
                                    });
                                }
                                else {
                                    // Even when no remote user is found, the screen closes just as
                                    // on success, with the local save already done.
                                    if (TrainingFormatter.debugLogging) Log.i(logTag, "Did not get user from backendless?");
                                    progress.dismiss();
                                    finish();
                                    if (!offlineMode) {
                                        Intent initialSetupActivity = new Intent(UserBackgroundData.this, Home.class);
                                        startActivity(initialSetupActivity);
                                    }
                                }
                            }
                        });

                        // Start the new thread:
                        thread.start();
                    } // userAgeOk
                }
            }
        });

    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Id 999 ties this to setDate. The picker is seeded with the current birth fields, whose
        // month is already zero-based as DatePickerDialog expects.
        if (id == 999) {
            return new DatePickerDialog(this, birthdateListener, birthYear, birthMonth, birthDay);
        }
        return null;
    }

    /**
     * Takes a 1-based month, for example (1984, 9, 20), and shows "20/9/1984" on the button.
     * Resetting the calendar to time 0 first makes the time-of-day fields fixed rather than the
     * current clock, so the same date always gives the same Date. It then sets Calendar month 8.
     */
    private void setBirthdate(int year, int month, int day) {
        Button birthdateButton = (Button)findViewById(R.id.buttonBirthdate);
        birthdateButton.setText(day + "/" + month + "/" + year);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(year, month - 1, day);
        birthdate = cal.getTime();
    }

    /**
     * Opens the birthdate picker through showDialog(999), which builds it in onCreateDialog on
     * first use and reuses it afterwards.
     */
    public void setDate(View view) {
        showDialog(999);
    }
}
