package com.telmetra.hrv4training;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.acq.bluetooth.BleUuids;
import com.telmetra.hrv4training.linkedApps.StravaActivitySync;
import com.telmetra.hrv4training.linkedApps.WebViewFinalSurgeActivity;
import com.telmetra.hrv4training.linkedApps.WebViewGTActivity;
import com.telmetra.hrv4training.linkedApps.WebViewSTActivity;
import com.telmetra.hrv4training.linkedApps.WebViewTPActivity;
import com.telmetra.hrv4training.linkedApps.WebViewTodaysPlanActivity;
import com.telmetra.hrv4training.linkedApps.WebViewTrainAsOneActivity;
import com.telmetra.hrv4training.tags.preferences.ActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.ActionButtonPreference2;
import com.telmetra.hrv4training.tags.preferences.ButtonPreference;
import com.telmetra.hrv4training.tags.preferences.ButtonPreference2;
import com.telmetra.hrv4training.tags.preferences.ButtonPreference3;
import com.telmetra.hrv4training.tags.preferences.PlainButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SensorButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SettingsRadioPreference;
import com.telmetra.hrv4training.tags.preferences.SimpleActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SyncActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SyncButtonPreference;
import com.telmetra.hrv4training.tags.preferences.SyncReadActionButtonPreference;
import com.telmetra.hrv4training.tags.preferences.TagsRadioPreference;
import com.telmetra.hrv4training.tags.preferences.ViewRadioPreference;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.local.UserIdStorageFactory;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.google.gson.Gson;
import com.sweetzpot.stravazpot.activity.api.ActivityAPI;
import com.sweetzpot.stravazpot.athlete.api.AthleteAPI;
import com.sweetzpot.stravazpot.athlete.model.Athlete;
import com.sweetzpot.stravazpot.authenticaton.api.AccessScope;
import com.sweetzpot.stravazpot.authenticaton.api.ApprovalPrompt;
import com.sweetzpot.stravazpot.authenticaton.api.AuthenticationAPI;
import com.sweetzpot.stravazpot.authenticaton.api.StravaLogin;
import com.sweetzpot.stravazpot.authenticaton.model.AppCredentials;
import com.sweetzpot.stravazpot.authenticaton.model.LoginResult;
import com.sweetzpot.stravazpot.authenticaton.model.Token;
import com.sweetzpot.stravazpot.common.api.AuthenticationConfig;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * As a PreferenceActivity, the list on screen is whatever PreferenceScreen was last passed to
 * setPreferenceScreen, so each rebuild replaces every row and category object at once.
 */
public class SettingsActivity extends PreferenceActivity{


    /**
     * Log tag for most of this class; the ANT code logs under "ANT" and "ANT_ASYNC" instead.
     */
    private static String TAG = "S";
    /**
     * Created in onCreate on the UI thread, so the delayed Runnable that scanForDevices posts to
     * it also runs on the UI thread and may touch dialogs.
     */
    private Handler handler;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * getGattServices and disconnectGatt both treat null as "no connection" and return early
     * instead of calling into it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Overwritten by every LE scan result before the name filter runs, so it holds the address of
     * the most recent device seen, named or not.
     */
    private String lastDeviceAddress;
    /**
     * One slot shared by the Bluetooth scan, the ANT scan and the Strava link; each flow replaces
     * it with a new dialog, and each end path dismisses whichever dialog is current at that
     * moment.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Replaced by a fresh empty list at the start of each Bluetooth scan and filled by
     * leScanCallback; it may hold the same name many times, and it stays null until the first
     * scan, which showFoundDevices checks for.
     */
    private   ArrayList<String> bluetoothDeviceNames;
    /**
     * Replaced by a fresh list at the start of each ANT scan and filled from onSearchResult; it
     * may hold repeats, and it is null before the first ANT scan.
     */
    private   ArrayList<String> antDeviceNames;

    /**
     * True only when USE_NIGHT_MODE is exactly 2; it is recomputed in onCreate and at the top of
     * each buildPreferenceScreen, and it also picks the text color in the device picker.
     */
    boolean nightMode ;
    /**
     * Set together with dialogTheme from nightMode; alertDialogTheme styles the AlertDialogs and
     * dialogTheme styles the ProgressDialogs.
     */
    private int alertDialogTheme ;
    private int dialogTheme ;
    UserProfile userProfile;
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    /**
     * A single editor shared by every listener in the class. Each put stays pending in it until
     * the next commit on this editor, and that commit writes every pending value at once.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Loaded from PAIRED_BLUETOOTH_SENSOR with a default of "" before the first build, because
     * buildPreferenceScreen calls length() on it; it is updated when a device is confirmed in the
     * picker.
     */
    String pairedBluetoothSensor ;
    String pairedAntSensor ;
    /**
     * ANT search results are split by isAlreadyConnected into this list and antScannedDevices;
     * both are created once in onCreate and never cleared, so results from repeated scans
     * accumulate.
     */
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> antConnectedDevices;
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> antScannedDevices;
    /**
     * At most one controller is held: startAntScan closes the previous one through releaseAntScan
     * before requesting a new one.
     */
    AsyncScanController<AntPlusHeartRatePcc> antScanController;
    /**
     * These category fields are reassigned on every buildPreferenceScreen call, so they always
     * refer to the categories of the screen currently shown.
     */
    PreferenceCategory measurementCategory = null;
    PreferenceCategory tagsCategory = null;
    PreferenceCategory personalDataCategory = null;
    PreferenceCategory stravaCategory = null;
    PreferenceCategory trainingPeaksCategory = null;
    PreferenceCategory geneTrainerCategory = null;
    PreferenceCategory sportTracksCategory = null;
    PreferenceCategory finalSurgeCategory = null;
    PreferenceCategory trainAsOneCategory = null;
    PreferenceCategory todaysPlanCategory = null;
    PreferenceScreen preferenceScreen = null;

    /**
     * Request code sent with the enable-Bluetooth request; onActivityResult acts only on
     * stravaRequestCode, so the user's answer to that prompt reaches no code here beyond the super
     * call.
     */
    private int enableBtRequestCode = 0;
    /**
     * Set to 2 on connect and 0 on disconnect by gattCallback, which runs on a Bluetooth binder
     * thread rather than the UI thread.
     */
    private int gattConnectionState = 0;
    SharedPreferences sharedPrefs = null;
    /**
     * Passed unchanged as the scan-mode argument of requestAsyncScanController.
     */
    final int scanMode = 0;
    /**
     * Assigned only in the SUCCESS branch of antRequestAccessCallback, directly before
     * subscribeToHrEvents dereferences it.
     */
    AntPlusHeartRatePcc antPluginConnection= null ;
    protected PccReleaseHandle<AntPlusHeartRatePcc> antAccessHandle = null;
    /**
     * Identifies the Strava login result in onActivityResult; the location permission request also
     * uses 1, but it arrives through onRequestPermissionsResult, so the two never meet.
     */
    private static int stravaRequestCode = 1;

    /**
     * Set to true before a Bluetooth scan and false before an ANT scan. showFoundDevices reads it
     * twice: when choosing which list to show and, later, when a device is confirmed, to decide
     * which key the name is saved under.
     */
    boolean bluetoothMode = true;
    /**
     * Set by the access-callback branches that mean ANT cannot be used; while true,
     * showFoundDevices returns without any dialog. Each ANT scan clears it before starting.
     */
    boolean antAdapterUnavailable = false;

    static {
        // Runs once when the class is initialised; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown and the class cannot be used at all.
        System.loadLibrary("keys");
    }

    /**
     * Implemented in the native library; its result is passed as the app credential in the Strava
     * token exchange, while getNativeKeySTName is used as the redirect URI of the login intent.
     */
    public native String getNativeKeyST();
      public native String getNativeKeySTName();

    /**
     * Parsed once at class initialisation; UUID.fromString throws IllegalArgumentException for a
     * malformed string, which would fail class initialisation.
     */
    public static final UUID SENSOR_UUID = UUID.fromString(BleUuids.SENSOR_UUID_STRING);




    /**
     * With enable true, it starts an LE scan and posts a task that stops it 10000 ms later; with
     * false, it stops the scan at once. Both paths dismiss progressDialog, so a dialog must
     * already exist; the Bluetooth listener creates one unless the activity is finishing.
     */
    private void scanForDevices(final boolean enable ) {
        if (enable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dismissing a dialog whose activity is finishing can fail, so each dismiss in
                    // the scan paths is guarded by isFinishing.
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                    }
                    // Stopping must pass the same callback instance that started the scan, because
                    // the adapter matches scans by callback identity.
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    invalidateOptionsMenu();
                    if (!isFinishing()) {

                        // An empty list after the scan window means no device with a non-empty
                        // name answered, so the not-found message is shown; a non-empty list is
                        // left for showFoundDevices, which the listener's timer calls.
                        if (bluetoothDeviceNames.size() == 0) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, alertDialogTheme);
                            builder.setMessage(R.string.bt_no_sensor_found);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Also drops any GATT connection; with no connection,
                                    // disconnectGatt only logs a warning and returns.
                                    disconnectGatt();

                                }
                            });
                            builder.create().show();
                        }

                    }
                }
            }, 10000  );

            // The stop task is posted before the scan starts, so a started scan always has a stop
            // scheduled 10 seconds later.
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            if (!isFinishing()) {
                progressDialog.dismiss();
            }
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        invalidateOptionsMenu();
    }
    /**
     * Rebuilds the whole screen. It is called from onCreate, onRestart, the night-mode toggle, the
     * device pick, the duration-changed key and a successful Strava link. Each call creates a new
     * screen, new categories and new rows. Rows from the previous build are dropped, but any
     * listener on them still writes through the shared fields prefsEditor and userProfile.
     */
    private void buildPreferenceScreen() {

        int checkbox = R.layout.checkbox_preference;
        // The themes are recomputed here as well as in onCreate, so a rebuild after toggling night
        // mode restyles both the rows and the dialogs opened later.
        nightMode = (sharedPrefs.getInt("USE_NIGHT_MODE", 0) == 2);
        if (nightMode) {
            alertDialogTheme = R.style.AlertDialogDark;
            dialogTheme = R.style.CustomAlertDialogNight;
            checkbox = R.layout.checkbox_preference_dark;

        } else {
            alertDialogTheme = R.style.AlertDialogLight;

            dialogTheme = R.style.CustomAlertDialogLight;
        }

        // A new screen on each call; the categories below are added in the order they should
        // appear, since the list shows preferences in the order of the addPreference calls.
        preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen.removeAll();

       measurementCategory = new PreferenceCategory(this);
       tagsCategory = new PreferenceCategory(this);
        personalDataCategory = new PreferenceCategory(this);
        stravaCategory = new PreferenceCategory(this);
        trainingPeaksCategory = new PreferenceCategory(this);
        geneTrainerCategory = new PreferenceCategory(this);
        sportTracksCategory = new PreferenceCategory(this);
        todaysPlanCategory  = new PreferenceCategory(this);
        finalSurgeCategory = new PreferenceCategory(this);
        trainAsOneCategory = new PreferenceCategory(this);
        int section = R.layout.preference_standard_layout_section;
        if(nightMode){
            section = R.layout.preference_standard_layout_section_dark;

        }

       measurementCategory.setLayoutResource(section);
       tagsCategory.setLayoutResource(section);
        personalDataCategory.setLayoutResource(section);
        stravaCategory.setLayoutResource(section);
        trainingPeaksCategory.setLayoutResource(section);
        geneTrainerCategory.setLayoutResource(section);
        sportTracksCategory.setLayoutResource(section);
        todaysPlanCategory.setLayoutResource(section);
        finalSurgeCategory.setLayoutResource(section);
        trainAsOneCategory.setLayoutResource(section);

       measurementCategory.setTitle(getString(R.string.settings_section_title_measurement_settings));
       preferenceScreen.addPreference( measurementCategory);

       tagsCategory.setTitle(getString(R.string.settings_section_title_tags_settings));
        preferenceScreen.addPreference( tagsCategory);
        personalDataCategory.setTitle(getString(R.string.settings_section_title_data_settings));
        preferenceScreen.addPreference( personalDataCategory);
        stravaCategory.setTitle(getString(R.string.strava_title));
        stravaCategory.setSummary(getString(R.string.strava_settings));
        preferenceScreen.addPreference( stravaCategory);
        trainingPeaksCategory.setTitle(getString(R.string.trainingpeaks_title));
        trainingPeaksCategory.setSummary(getString(R.string.trainingpeaks_settings));
        preferenceScreen.addPreference( trainingPeaksCategory);
        sportTracksCategory.setTitle(getString(R.string.sporttracks_title));
        sportTracksCategory.setSummary(getString(R.string.sporttracks_settings));
        preferenceScreen.addPreference( sportTracksCategory);
        geneTrainerCategory.setTitle(getString(R.string.genetrainer_title));
        geneTrainerCategory.setSummary(getString(R.string.genetrainer_settings));
        preferenceScreen.addPreference( geneTrainerCategory);
        todaysPlanCategory.setTitle(getString(R.string.todaysplan_title));
        todaysPlanCategory.setSummary(getString(R.string.todaysplan_settings));
        preferenceScreen.addPreference( todaysPlanCategory);
        finalSurgeCategory.setTitle(getString(R.string.finalsurge_title));
        finalSurgeCategory.setSummary(getString(R.string.finalsurge_settings));
        preferenceScreen.addPreference( finalSurgeCategory);
        trainAsOneCategory.setTitle(getString(R.string.trainasone_title));
        trainAsOneCategory.setSummary(getString(R.string.trainasone_settings));
        preferenceScreen.addPreference( trainAsOneCategory);

        TagsRadioPreference connectionModePreference = new TagsRadioPreference(this);
        connectionModePreference.setKind(R.string.settings_default_mode);
        connectionModePreference.setScreen(preferenceScreen);
        connectionModePreference.setSettings(userProfile);
        // Offers camera, Bluetooth and ANT+ in that order; the count 3 passed with them equals the
        // length of the array.
        connectionModePreference.setOptions(new String[]{getString(R.string.settings_default_mode_camera), "Bluetooth", "ANT+"}, 3, getString(R.string.settings_default_mode));
        measurementCategory.addPreference(connectionModePreference);



        SimpleActionButtonPreference scanPreference = new SimpleActionButtonPreference(this);
        scanPreference.setButtonId(R.string.settings_scan_bluetooth);
        // A paired name is shown only when it is longer than one character. For example, with ""
        // (the default before any pairing) the row shows the scan summary string, while with
        // "Sensor A" it shows that name.
        scanPreference.setTexts(pairedBluetoothSensor.length() > 1 ? pairedBluetoothSensor : getString(R.string.settings_scan_bluetooth_summary), getString(R.string.settings_scan_bluetooth));
        measurementCategory.addPreference(scanPreference);

        ActionButtonPreference scanAntPlusPreference = new ActionButtonPreference(this);
        scanAntPlusPreference.setButtonId(R.string.settings_scan_ant);
        scanAntPlusPreference.setTexts(pairedAntSensor.length() > 1 ? pairedAntSensor : getString(R.string.settings_scan_ant_summary), getString(R.string.settings_scan_ant));
        measurementCategory.addPreference(scanAntPlusPreference);

        SettingsRadioPreference durationRadioPreference = new SettingsRadioPreference(this);
        durationRadioPreference.setTitleResId(R.string.settings_duration);

        durationRadioPreference.setScreen(preferenceScreen);
        durationRadioPreference.setSettings(userProfile);
        // Five duration labels, passed with a count of 5 that matches the array.
        durationRadioPreference.setOptions(new String[]{"45 sec", "1 min", "2 min", "3 min", "5 min"}
                , 5, getString(R.string.settings_duration));
        measurementCategory.addPreference(durationRadioPreference);

        CheckBoxPreference audioPreference = new CheckBoxPreference(this);
        audioPreference.setTitle(R.string.settings_audio);
        audioPreference.setLayoutResource(checkbox);
       // The profile stores audio as an int; only 1 shows the box as checked, and any other value
       // shows it unchecked.
       if(userProfile.getAudio() == 1){
            audioPreference .setChecked( true);
        }else{
            audioPreference .setChecked(false);
        }

        // For a CheckBoxPreference, newValue is the Boolean new state, so its toString is "true"
        // or "false". These rows have no key, so the framework stores nothing for them; the
        // listener's own write (here, the profile row through UserDao) is the only place the value
        // is kept. Returning true lets the box change on screen.
        audioPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                UserDao dao;
                if(newValue.toString().equals("true")){
                    dao = new UserDao(SettingsActivity.this);
                    dao.open();
                    userProfile.setAudio(1);

                }else{
                    dao = new UserDao(SettingsActivity.this);
                    dao.open();
                    userProfile.setAudio(0);

                }
                // Both branches open the DAO, so a single update and close serve either case. The
                // object written is the field userProfile, which is why every profile reload
                // elsewhere is followed by a rebuild.
                dao.updateUser(userProfile);
                dao.close();
                return true;
            }
        });
        measurementCategory.addPreference(audioPreference);


        CheckBoxPreference displayVibPreference = new CheckBoxPreference(this);
        displayVibPreference.setTitle(R.string.settings_vibration);
        // A key that was never written reads as 0 and shows the box as unchecked, just like 1; the
        // listener writes only 1 or 2, never 0.
        if(sharedPrefs.getInt("MEASUREMENT_DISPLAY_VIBRATION", 0) == 2){
            displayVibPreference .setChecked( true);
        }else{
            displayVibPreference .setChecked(  false);
        }
        displayVibPreference.setLayoutResource(checkbox);
        displayVibPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("MEASUREMENT_DISPLAY_VIBRATION", 2);

                }else{
                    prefsEditor.putInt("MEASUREMENT_DISPLAY_VIBRATION", 1);

                }
                // commit writes synchronously and notifies the registered preference listener with
                // this key. That key matches none of the scan keys, so the listener's final else
                // branch dismisses any open progress dialog.
                prefsEditor.commit();
                return true;
            }
        });
        measurementCategory.addPreference(displayVibPreference);



        CheckBoxPreference scorePreference = new CheckBoxPreference(this);
        scorePreference.setTitle(R.string.settings_show_score_after);
        if(sharedPrefs.getInt("MEASUREMENT_DISPLAY_SCORE", 0) == 2){
            scorePreference .setChecked( true);
        }else{
            scorePreference .setChecked(  false);
        }
        scorePreference.setLayoutResource(checkbox);
        scorePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("MEASUREMENT_DISPLAY_SCORE", 2);

                }else{
                    prefsEditor.putInt("MEASUREMENT_DISPLAY_SCORE", 1);

                }
                prefsEditor.commit();
                return true;
            }
        });
        measurementCategory.addPreference(scorePreference);


        CheckBoxPreference hrDisplayPreference = new CheckBoxPreference(this);
        hrDisplayPreference.setTitle(R.string.settings_show_hr_during);
        if(sharedPrefs.getInt("MEASUREMENT_DISPLAY_HEART_RATE", 0) == 2){
            hrDisplayPreference .setChecked( true);
        }else{
            hrDisplayPreference .setChecked(  false);
        }
        hrDisplayPreference.setLayoutResource(checkbox);
        hrDisplayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("MEASUREMENT_DISPLAY_HEART_RATE", 2);

                }else{
                    prefsEditor.putInt("MEASUREMENT_DISPLAY_HEART_RATE", 1);

                }
                prefsEditor.commit();
                return true;
            }
        });
        measurementCategory.addPreference(hrDisplayPreference);

        CheckBoxPreference displayAdvicePreference = new CheckBoxPreference(this);
        displayAdvicePreference.setTitle(R.string.settings_show_daily_advice);
        if (sharedPrefs.getInt("HOME_DISPLAY_ADVICE_MESSAGE", 0) == 2) {
            displayAdvicePreference.setChecked(true);
        } else {
            displayAdvicePreference.setChecked(false);
        }
        displayAdvicePreference.setLayoutResource(checkbox);
        displayAdvicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue.toString().equals("true")) {
                    prefsEditor.putInt("HOME_DISPLAY_ADVICE_MESSAGE", 2);

                } else {
                    prefsEditor.putInt("HOME_DISPLAY_ADVICE_MESSAGE", 1);

                }
                prefsEditor.commit();
                return true;
            }
        });
        measurementCategory.addPreference(displayAdvicePreference);

        CheckBoxPreference nightModePreference = new CheckBoxPreference(this);
        nightModePreference.setTitle(R.string.settings_night_mode);
        if (sharedPrefs.getInt("USE_NIGHT_MODE", 0) == 2) {
            nightModePreference.setChecked(true);
        } else {
            nightModePreference.setChecked(false);
        }
        nightModePreference.setLayoutResource(checkbox);
        nightModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(TrainingFormatter.debugLogging) {
                    Log.i(TAG, "setOnPreferenceChangeListener ");
                }
                // The value is committed before buildPreferenceScreen runs, because the rebuild
                // reads USE_NIGHT_MODE from the file; rebuilding first would apply the old theme.
                if (newValue.toString().equals("true")) {
                    prefsEditor.putInt("USE_NIGHT_MODE", 2);

                } else {
                    prefsEditor.putInt("USE_NIGHT_MODE", 1);

                }
                prefsEditor.commit();
                //this changes immediately the layout of this menu
                buildPreferenceScreen();

                return true;
            }
        });
        measurementCategory.addPreference(nightModePreference);



        ViewRadioPreference viewRadioPreference = new ViewRadioPreference(this);
        viewRadioPreference.setKind(R.string.settings_hrv_view);

        viewRadioPreference.setScreen(preferenceScreen);
        viewRadioPreference.setSettings(userProfile);
        // The stored view setting is 1-based and the row is 0-based: a stored 2 selects index 1
        // (the basic label), and a missing key gives 0 - 1 = -1.
        viewRadioPreference.setSelectedIndex(sharedPrefs.getInt("SETTINGS_HRV_VIEW", 0) - 1);
        // Three view labels in the order all, basic, advanced, with a count of 3.
        viewRadioPreference.setOptions(new String[]{getString(R.string.settings_hrv_view_all), getString(R.string.settings_hrv_view_basic), getString(R.string.settings_hrv_view_advanced)}, 3, getString(R.string.settings_hrv_view));
        measurementCategory.addPreference(viewRadioPreference);

        PlainButtonPreference pairHeartRate = new PlainButtonPreference (this);
        pairHeartRate.setClickedResId(R.string.settings_get_a_sensor);
        pairHeartRate.setTexts(getString(R.string.settings_get_a_sensor), getString(R.string.settings_get_a_sensor_buy));
        measurementCategory.addPreference(pairHeartRate);

        SensorButtonPreference pairHeartRate2 = new SensorButtonPreference(this);
        pairHeartRate2.setClickedResId(R.string.settings_get_a_sensor2);
        pairHeartRate2.setTexts(getString(R.string.settings_get_a_sensor2), getString(R.string.settings_get_a_sensor_buy));
        measurementCategory.addPreference(pairHeartRate2);


        ButtonPreference2 openTagsTraining = new ButtonPreference2(this);
        openTagsTraining.setClickedResId(R.string.tags_configure_tags);
        openTagsTraining.setTagsConfigured(true);

        openTagsTraining.setLabels(getString(R.string.tags_configure_tags_summary), getString(R.string.tags_configure_tags));
        tagsCategory.addPreference(openTagsTraining);

        ButtonPreference3 editUserProfile = new ButtonPreference3(this);
        editUserProfile.setClickedResId(R.string.settings_edit_personal_data);
        editUserProfile.setTexts(getString(R.string.settings_edit_personal_data_summary), getString(R.string.settings_edit_personal_data));
        personalDataCategory.addPreference(editUserProfile);

        ButtonPreference coach = new ButtonPreference(this);
        coach.setActionId(R.string.settings_coach);
        coach.setTexts(getString(R.string.settings_coach_summary), getString(R.string.settings_coach));
        personalDataCategory.addPreference(coach);

        ActionButtonPreference2 recalculateHRVBaseline = new ActionButtonPreference2(this);
        recalculateHRVBaseline.setButtonId(R.string.settings_sync_dataweek);
        // The row keeps the profile object that is current at build time; a later reload replaces
        // the field, and only a rebuild hands the new object to the rows.
        recalculateHRVBaseline.setProfile(userProfile);
        recalculateHRVBaseline.setTexts(getString(R.string.settings_sync_dataweek_summary), getString(R.string.settings_sync_dataweek));

        personalDataCategory.addPreference(recalculateHRVBaseline);


        SyncActionButtonPreference syncDataDaily = new SyncActionButtonPreference (this);
        syncDataDaily.setButtonId(R.string.settings_sync_data);
        // Both sync rows below get the same userProfile object as their sync target.
        syncDataDaily.setSyncTarget(userProfile);
        syncDataDaily.setTexts(getString(R.string.settings_sync_data_summary), getString(R.string.settings_sync_data));
        personalDataCategory.addPreference(syncDataDaily);

        SyncReadActionButtonPreference syncDataDailyRead = new SyncReadActionButtonPreference (this);
        syncDataDailyRead.setButtonId(R.string.settings_sync_data_read);
        syncDataDailyRead.setSyncTarget(userProfile);
        syncDataDailyRead.setTexts(getString(R.string.settings_sync_data_summary_read), getString(R.string.settings_sync_data_read));
        personalDataCategory.addPreference(syncDataDailyRead);


        CheckBoxPreference checkAuthorizationPreference = new CheckBoxPreference(this);
        checkAuthorizationPreference.setTitle(R.string.strava_link);
        // The box shows checked only after onActivityResult has written 2 to
        // USING_STRAVA_USER_AUTHORIZED at the end of a successful token exchange.
        if(sharedPrefs.getInt("USING_STRAVA_USER_AUTHORIZED", 0) == 2){
            checkAuthorizationPreference .setChecked( true);
        }else{
            checkAuthorizationPreference .setChecked(  false);
        }
        checkAuthorizationPreference.setLayoutResource(checkbox);
        checkAuthorizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if(newValue.toString().equals("true")){
                    // There is no commit in this branch, so this value stays pending in
                    // prefsEditor. It is written by the next commit on the editor, for example the
                    // one that saves the token in onActivityResult, or any other row's commit.
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_STRAVA", 2);


                    // The login intent carries the client ID 10458, the redirect URI returned by
                    // the native method, automatic approval and the private-write scope; its
                    // result comes back to onActivityResult under stravaRequestCode.
                    Intent loginIntent = StravaLogin
                            .withContext(SettingsActivity.this)
                            .withClientID(10458)
                            .withRedirectURI(getNativeKeySTName())
                            .withApprovalPrompt(ApprovalPrompt.AUTO)
                            .withAccessScope(AccessScope.VIEW_PRIVATE_WRITE)
                            .makeIntent();

                    startActivityForResult(loginIntent, stravaRequestCode);

                }else{
                    prefsEditor.putInt("USING_STRAVA_USER_AUTHORIZED", 1);
                    prefsEditor.commit();
                }

                // Returning true checks the box at once, although the link is confirmed only after
                // the token exchange; the box reflects the stored value again after the next
                // rebuild.
                return true;
            }
        });
        stravaCategory.addPreference(checkAuthorizationPreference);

        CheckBoxPreference trainingPeaksAuthorizationPreference = new CheckBoxPreference(this);
        trainingPeaksAuthorizationPreference.setTitle(R.string.trainingpeaks_link);
        if(sharedPrefs.getInt("USING_TRAININGPEAKS_USER_AUTHORIZED", 0) == 2){
            trainingPeaksAuthorizationPreference .setChecked( true);

        }else{
            trainingPeaksAuthorizationPreference .setChecked(  false);
        }
        trainingPeaksAuthorizationPreference.setLayoutResource(checkbox);
        trainingPeaksAuthorizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Checking this row marks it as the service being authorized (2), sets the
                // SportTracks and GeneTrainer flags to 1 and turns on TAGS_DISPLAY_TRAINING_TSS.
                // Everything is committed before the web view starts. The FinalSurge, TodaysPlan
                // and TrainAsOne flags are left untouched.
                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 2);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);
                    prefsEditor.putInt("TAGS_DISPLAY_TRAINING_TSS", 2);
                    prefsEditor.commit();

                    openTrainingPeaksWeb();

                }else{
                    // Unchecking writes 1 to USING_TRAININGPEAKS_USER_AUTHORIZED and nothing else.
                    // For this service and the ones below, this class only ever writes 1 to the
                    // USING keys, yet each box shows checked only when the stored value is 2.
                    prefsEditor.putInt("USING_TRAININGPEAKS_USER_AUTHORIZED", 1);
                    prefsEditor.commit();
                }
                return true;
            }
        });
        trainingPeaksCategory.addPreference(trainingPeaksAuthorizationPreference);
        SyncButtonPreference linkTrainingPeaks = new SyncButtonPreference(this);
        linkTrainingPeaks.setButtonId(R.string.trainingpeaks_link_button );
        linkTrainingPeaks.setTexts(getString(R.string.trainingpeaks_link_button_summary), getString(R.string.trainingpeaks_link_button));
        trainingPeaksCategory.addPreference(linkTrainingPeaks);


        CheckBoxPreference sportTracksAuthorizationPreference = new CheckBoxPreference(this);
        sportTracksAuthorizationPreference.setTitle(R.string.sporttracks_link);
        if(sharedPrefs.getInt("USING_SPORTTRACKS_USER_AUTHORIZED", 0) == 2){
            sportTracksAuthorizationPreference .setChecked( true);
        }else{
            sportTracksAuthorizationPreference .setChecked(  false);
        }
        sportTracksAuthorizationPreference.setLayoutResource(checkbox);
        sportTracksAuthorizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Marks SportTracks as the service being authorized and sets the TrainingPeaks and
                // GeneTrainer flags to 1; the later services' flags keep their values.
                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 2);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);
                    prefsEditor.commit();
                    openSportTracksWeb();
                }else{
                    prefsEditor.putInt("USING_SPORTTRACKS_USER_AUTHORIZED", 1);
                    prefsEditor.commit();
                }

                return true;
            }
        });
        sportTracksCategory.addPreference(sportTracksAuthorizationPreference);


        CheckBoxPreference geneTrainerAuthorizationPreference = new CheckBoxPreference(this);
        geneTrainerAuthorizationPreference.setTitle(R.string.genetrainer_link);
        if(sharedPrefs.getInt("USING_GENETRAINER_USER_AUTHORIZED", 0) == 2){
            geneTrainerAuthorizationPreference .setChecked( true);
        }else{
            geneTrainerAuthorizationPreference .setChecked(  false);
        }
        geneTrainerAuthorizationPreference.setLayoutResource(checkbox);
        geneTrainerAuthorizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Marks GeneTrainer as the service being authorized and sets the TrainingPeaks and
                // SportTracks flags to 1.
                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 2);
                    prefsEditor.commit();
                    openGeneTrainerWeb();
                }else{
                    prefsEditor.putInt("USING_GENETRAINER_USER_AUTHORIZED", 1);
                    prefsEditor.commit();
                }

                return true;
            }
        });
        geneTrainerCategory.addPreference(geneTrainerAuthorizationPreference);



        CheckBoxPreference finalSurgeAuthorizationPreference = new CheckBoxPreference(this);
        finalSurgeAuthorizationPreference.setTitle(R.string.finalsurge_link);
        if(sharedPrefs.getInt("USING_FINALSURGE_USER_AUTHORIZED", 0) == 2){
            finalSurgeAuthorizationPreference .setChecked( true);
        }else{
            finalSurgeAuthorizationPreference .setChecked(  false);
        }
        finalSurgeAuthorizationPreference.setLayoutResource(checkbox);
        finalSurgeAuthorizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Sets the three earlier services' flags to 1 and FinalSurge's to 2; the
                // TodaysPlan and TrainAsOne flags are not touched.
                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_FINALSURGE", 2);
                    prefsEditor.commit();
                    openFinalSurgeWeb();
                }else{
                    prefsEditor.putInt("USING_FINALSURGE_USER_AUTHORIZED", 1);
                    prefsEditor.commit();
                }

                return true;
            }
        });
        finalSurgeCategory.addPreference(finalSurgeAuthorizationPreference);


        CheckBoxPreference todaysPlanAuthorizationPreference = new CheckBoxPreference(this);
        todaysPlanAuthorizationPreference.setTitle(R.string.todaysplan_link);
        if(sharedPrefs.getInt("USING_TODAYSPLAN_USER_AUTHORIZED", 0) == 2){
            todaysPlanAuthorizationPreference .setChecked( true);
        }else{
            todaysPlanAuthorizationPreference .setChecked(  false);
        }
        todaysPlanAuthorizationPreference.setLayoutResource(checkbox);
        todaysPlanAuthorizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Sets the four earlier services' flags to 1 and TodaysPlan's to 2; TrainAsOne's
                // flag is not touched.
                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_FINALSURGE", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TODAYSPLAN", 2);
                    prefsEditor.commit();
                    openTodaysPlanWeb();
                }else{
                    prefsEditor.putInt("USING_TODAYSPLAN_USER_AUTHORIZED", 1);
                    prefsEditor.commit();
                }

                return true;
            }
        });
        todaysPlanCategory.addPreference(todaysPlanAuthorizationPreference);


        CheckBoxPreference trainAsOneAuthorizationPreference = new CheckBoxPreference(this);
        trainAsOneAuthorizationPreference.setTitle(R.string.trainasone_link);
        if(sharedPrefs.getInt("USING_TRAINASONE_USER_AUTHORIZED", 0) == 2){
            trainAsOneAuthorizationPreference .setChecked( true);
        }else{
            trainAsOneAuthorizationPreference .setChecked(  false);
        }
        trainAsOneAuthorizationPreference.setLayoutResource(checkbox);
        trainAsOneAuthorizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Sets the TrainingPeaks, SportTracks, GeneTrainer and FinalSurge flags to 1 and
                // TrainAsOne's to 2; TodaysPlan's flag is not touched.
                if(newValue.toString().equals("true")){
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_FINALSURGE", 1);
                    prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAINASONE", 2);
                    prefsEditor.commit();
                    openTrainAsOneWeb();
                }else{
                    prefsEditor.putInt("USING_TRAINASONE_USER_AUTHORIZED", 1);
                    prefsEditor.commit();
                }

                return true;
            }
        });
        trainAsOneCategory.addPreference(trainAsOneAuthorizationPreference);





        // Swaps in the finished screen in one step, so the list never shows a half-built screen.
        setPreferenceScreen(preferenceScreen);


    }

    /**
     * Each of these openers starts its web view activity with no extras; the flags committed just
     * before the call are the only values this class hands over.
     */
    private void openTrainingPeaksWeb(){
        Intent intent = new Intent(this,WebViewTPActivity.class);
        startActivity(intent);
    }

    private void openSportTracksWeb(){
        Intent intent = new Intent(this,WebViewSTActivity.class);
        startActivity(intent);
    }
    private void openGeneTrainerWeb(){
        Intent intent = new Intent(this,WebViewGTActivity.class);
        startActivity(intent);
    }
    private void openFinalSurgeWeb(){
        Intent intent = new Intent(this,WebViewFinalSurgeActivity.class);
        startActivity(intent);
    }
    private void openTrainAsOneWeb(){
        Intent intent = new Intent(this,WebViewTrainAsOneActivity.class);
        startActivity(intent);
    }
    private void openTodaysPlanWeb(){
        Intent intent = new Intent(this,WebViewTodaysPlanActivity.class);
        startActivity(intent);
    }

    //BLUETOOTH
    private void startBluetoothScan(){

        // The adapter is fetched again on every scan; a null adapter means the device has no
        // Bluetooth, and the method returns without scanning. The listener's 10-second timer still
        // dismisses the progress dialog and calls showFoundDevices.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }

        // startActivityForResult returns at once, so the code goes on to the scan below whether or
        // not the user agrees to turn Bluetooth on.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, enableBtRequestCode);
        }
        // Drops any existing GATT connection before the new scan starts.
        disconnectGatt();
        scanForDevices(true);

    }

    /**
     * LE scan results arrive off the UI thread, so each name is added in a Runnable posted to the
     * UI thread; this keeps every read and write of bluetoothDeviceNames on one thread. A device
     * can report many times during a scan and is added each time, and showFoundDevices removes the
     * repeats.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lastDeviceAddress = device.getAddress();
                            if(TrainingFormatter.debugLogging) {
                                Log.i(TAG, "Found device add to list " + device.getName());
                            }
                            // Only devices with a non-null, non-empty name are kept, so nameless
                            // devices never appear in the picker.
                            if(lastDeviceAddress != null && device.getName() != null &&  device.getName().length() > 0) {
                                if (TrainingFormatter.debugLogging) {
                                    Log.i(TAG, "Found filtered " + device.getName());
                                }
                                bluetoothDeviceNames.add(device.getName());

                            }
                        }
                    });
                }
            };

    //listens for data from the bluetooth sensor
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // Runs on a Bluetooth binder thread. A connection triggers service discovery,
                // whose outcome arrives in onServicesDiscovered; a disconnection only resets the
                // state value.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gattConnectionState = 2;

                        if(TrainingFormatter.debugLogging) {
                            Log.i(TAG, "Connected to GATT server.");
                        }

                        if(TrainingFormatter.debugLogging) {
                            Log.i(TAG, "Attempting to start service discovery:");
                        }
                        bluetoothGatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        gattConnectionState = 0;

                        if(TrainingFormatter.debugLogging) {
                            Log.i(TAG, "Disconnected from GATT server.");
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // On success, the service list goes to displayGattServices; any other status
                    // is only logged.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        displayGattServices(getGattServices());
                    } else {
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // The UUID is compared as a trimmed string, ignoring case, against a fixed
                    // value; the log in displayGattServices calls the characteristic it matches
                    // the heart rate characteristic.
                    if ("00002a37-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(characteristic.getUuid().toString().trim())) {

                        int flag = characteristic.getProperties();
                        int format = -1;
                        // bit 0 of the flags selects a 16-bit or an 8-bit heart rate value
                        if ((flag & 0x01) != 0) {
                            format = BluetoothGattCharacteristic.FORMAT_UINT16;
                        } else {
                            format = BluetoothGattCharacteristic.FORMAT_UINT8;
                        }
                        // Offset 1 skips the first byte of the value. For example, with
                        // FORMAT_UINT8 and value bytes 0x00 0x48 the result is 72; with
                        // FORMAT_UINT16, the bytes at offsets 1 and 2 are read little-endian.
                        final int heartRate = characteristic.getIntValue(format, 1);
                        if(TrainingFormatter.debugLogging) {
                            Log.i(TAG, String.format("Received heart rate: %d", heartRate));
                        }
                    }
                }
            };

    /**
     * Walks every characteristic of every service and logs when one matches the fixed UUID; it
     * does not subscribe to the characteristic or change any state.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "displayGattServices");
        }

        // getGattServices returns null when there is no connection, and this check turns that into
        // an early return.
        if (gattServices == null) return;
        String uuid = null;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString().trim();
                if ("00002a37-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(uuid)) {
                    if (TrainingFormatter.debugLogging) {
                        Log.i(TAG, "we have heart rate characteristic");
                    }


                }
            }
        }

    }

    // Check if the bluetooth gatt is null or not.
    public List<BluetoothGattService> getGattServices() {
        // Null means there is no GATT connection; otherwise the result is the list cached from the
        // last discovery.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * Only asks the remote device to disconnect. The GATT object stays in the field, and
     * gattConnectionState drops to 0 later, when the callback reports the disconnection. It is
     * called before each scan, from the not-found dialog, and from onPause and onStop.
     */
    public void disconnectGatt() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }




    // ANT

    /** Subscribes to HR events from the ANT Plugins Service */
    public void subscribeToHrEvents()
    {
        // Requires antPluginConnection to hold the device returned on SUCCESS, because both
        // subscriptions below are made on it.
        if(TrainingFormatter.debugLogging) {
            Log.i("ANT","subscribeToHrEvents");
        }
        // Each sample is turned into text, with "*" marking an uncertain value: a
        // computedHeartRate of 0 with ZERO_DETECTED gives "0*", and a heartBeatCount of 5 with
        // INITIAL_VALUE gives "5*".
        antPluginConnection.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(final long estTimestamp,
                                       final EnumSet<EventFlag> eventFlags,
                                       final int computedHeartRate,
                                       final long heartBeatCount,
                                       final BigDecimal heartBeatEventTime,
                                       final AntPlusHeartRatePcc.DataState dataState)
            {
                // Mark heart rate with asterisk if zero detected
                final String textHeartRate = String.valueOf(computedHeartRate)
                        + ((AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState)) ? "*" : "");

                // Mark heart beat count and heart beat event time with asterisk if initial value
                final String textHeartBeatCount = String.valueOf(heartBeatCount)
                        + ((AntPlusHeartRatePcc.DataState.INITIAL_VALUE.equals(dataState)) ? "*" : "");

                // The event time gets the same INITIAL_VALUE marker as the beat count, since both
                // come from the same data state.
                final String textHeartBeatEventTime = String.valueOf(heartBeatEventTime)
                        + ((AntPlusHeartRatePcc.DataState.INITIAL_VALUE.equals(dataState)) ? "*" : "");

                // The plugin delivers data on its own thread, so any view work has to be posted to
                // the UI thread.
                SettingsActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                });
            }
        });

        // Each calculated RR interval is posted to the UI thread and logged, whatever its source
        // flag.
        antPluginConnection.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
            @Override
            public void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal rrInterval, final AntPlusHeartRatePcc.RrFlag rrFlag) {
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(rrFlag.equals(AntPlusHeartRatePcc.RrFlag.DATA_SOURCE_CACHED) || rrFlag.equals(AntPlusHeartRatePcc.RrFlag.DATA_SOURCE_PAGE_4)){
                            if(TrainingFormatter.debugLogging) {
                                Log.i("ANT", "rrInterval " + rrInterval);
                            }
                        }else {
                            if(TrainingFormatter.debugLogging) {
                                Log.i("ANT", "rrInterval " + rrInterval);
                            }
                        }
                    }
                });
            }
        });


    }



    /**
     * Releases any previous controller first, so only one search is held at a time. Results come
     * in through the receiver: names go to antDeviceNames and device infos to one of the two info
     * lists. A stopped search is routed into antRequestAccessCallback, so one switch handles all
     * ANT failures.
     */
    protected void startAntScan()
    {

        releaseAntScan();
        antScanController = AntPlusHeartRatePcc.requestAsyncScanController(this, scanMode, new AsyncScanController.IAsyncScanResultReceiver() {
            @Override
            public void onSearchStopped(RequestAccessResult errorCode)
            {
                // A stopped search is reported as a result with no connection and the DEAD state.
                // For example, ADAPTER_NOT_DETECTED sets antAdapterUnavailable, so the timer's
                // later showFoundDevices call shows nothing.
                antRequestAccessCallback.onResultReceived(null, errorCode, DeviceState.DEAD);
            }

            @Override
            public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound)
            {
                // Every name is recorded, whether or not the device is already connected; repeats
                // are removed when the picker is built.
                antDeviceNames.add(deviceFound.getDeviceDisplayName());

                if (TrainingFormatter.debugLogging) {
                    Log.i("ANT_ASYNC","Found " + deviceFound.getDeviceDisplayName() );
                }
                // Already-connected devices go to antConnectedDevices and all others to
                // antScannedDevices; both lists outlive the scan.
                if (deviceFound.isAlreadyConnected())
                {
                    antConnectedDevices.add(deviceFound);
                    if (TrainingFormatter.debugLogging) {
                        Log.i("ANT_ASYNC","deviceFound.isAlreadyConnected()");
                    }
                }
                else
                {
                    if (TrainingFormatter.debugLogging) {
                        Log.i("ANT_ASYNC","mScannedDeviceInfos.add(deviceFound) " + deviceFound.getDeviceDisplayName() );
                    }
                    antScannedDevices.add(deviceFound);
                }
            }
        });
    }

    /**
     * Nulling the controller after closing it makes a repeated call skip it. It is called from
     * onCreate, from startAntScan before each new search, and from onDestroy.
     */
    protected void releaseAntScan()
    {
        if(antScanController != null)
        {
            antScanController.closeScanController();
            antScanController = null;
        }

        if(antAccessHandle != null) antAccessHandle.close();
    }


    /** Callback object used when requesting a connection to a plugins service */
    protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> antRequestAccessCallback
            = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>()
    {
        // Only SUCCESS stores a connection and subscribes to it. ADAPTER_NOT_DETECTED,
        // DEPENDENCY_NOT_INSTALLED, UNRECOGNIZED and any unlisted code set antAdapterUnavailable
        // and dismiss the progress dialog, which suppresses the picker. CHANNEL_NOT_AVAILABLE,
        // BAD_PARAMS and OTHER_FAILURE only show a toast, so the picker still appears, and
        // USER_CANCELLED does nothing.
        @Override
        public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
        {
            if(TrainingFormatter.debugLogging) {
                Log.i("ANT", "Connecting...");
            }
            switch (resultCode)
            {
                case SUCCESS:
                    antPluginConnection = result;
                    subscribeToHrEvents();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    Toast.makeText(SettingsActivity.this, "Channel Not Available",
                            Toast.LENGTH_SHORT).show();
                    break;
                case ADAPTER_NOT_DETECTED:
                    // Setting the flag here stops showFoundDevices from showing the not-found
                    // dialog on top of this toast.
                    antAdapterUnavailable = true;
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    Toast.makeText(SettingsActivity.this, "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                    break;
                case BAD_PARAMS:
                    Toast.makeText(SettingsActivity.this, "Bad request parameters.",
                            Toast.LENGTH_SHORT).show();
                    break;
                case OTHER_FAILURE:
                    Toast.makeText(SettingsActivity.this, "RequestAccess failed. See logcat for details.",
                            Toast.LENGTH_SHORT).show();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    antAdapterUnavailable = true;
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    AlertDialog.Builder adlgBldr = new AlertDialog.Builder(SettingsActivity.this);
                    adlgBldr.setTitle("Missing Dependency");
                    // The message names the missing service as the plugin library reports it, and
                    // the button builds a market link from the package name the library supplies.
                    final String message = "The required service\n\""
                            + AntPlusHeartRatePcc.getMissingDependencyName()
                            + "\"\n was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?";
                    adlgBldr.setMessage(message);
                    adlgBldr.setCancelable(true);
                    adlgBldr.setPositiveButton("Go to Store", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent startStore = null;
                            startStore = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName()));
                            // FLAG_ACTIVITY_NEW_TASK opens the store in its own task, apart from
                            // this activity's back stack.
                            startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            SettingsActivity.this.startActivity(startStore);
                        }
                    });
                    adlgBldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog waitDialog = adlgBldr.create();
                    waitDialog.show();
                    break;
                case USER_CANCELLED:
                    break;
                case UNRECOGNIZED:
                    antAdapterUnavailable = true;
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    Toast.makeText(SettingsActivity.this,
                            "Failed: UNRECOGNIZED. PluginLib Upgrade Required?",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    antAdapterUnavailable = true;
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    Toast.makeText(SettingsActivity.this,
                            "Unrecognized result: " + resultCode,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    protected AntPluginPcc.IDeviceStateChangeReceiver antDeviceStateListener
            = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }
    };


    /**
     * Called on the UI thread by the listener's 10-second timers. It returns silently while
     * antAdapterUnavailable is set. Otherwise it shows either a picker for the current mode's
     * list, or a not-found message when that list is null or empty.
     */
    private void showFoundDevices(){

        if(antAdapterUnavailable){
            return;
        }

        // The list checked depends on bluetoothMode: the Bluetooth names when it is true, the ANT
        // names when it is false.
        if((bluetoothMode && bluetoothDeviceNames != null && bluetoothDeviceNames.size() > 0 )|| (!bluetoothMode && antDeviceNames != null && antDeviceNames.size() > 0)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
            builder.setTitle(R.string.settings_bluetooth_select_device);

            // The list items get a text color chosen by nightMode, color_bkg_light at night and
            // color_bkg_dark otherwise, so they stay readable on the themed dialog.
            final ArrayAdapter<String> deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the Item from ListView
                    View view = super.getView(position, convertView, parent);

                    // Initialize a TextView for ListView each Item
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);

                    // Set the text color of TextView (ListView Item)
                    tv.setTextColor(ContextCompat.getColor(SettingsActivity.this, nightMode ? R.color.color_bkg_light : R.color.color_bkg_dark));

                    // Generate ListView Item using TextView
                    return view;
                }
            };

            // A HashSet removes the repeats that the scan callbacks add, but it does not keep scan
            // order: ["Sensor A", "Sensor A", "Sensor B"] becomes two rows in no fixed order.
            Set<String> uniqueValues = null;
            if(bluetoothMode){

                uniqueValues = new HashSet<>(bluetoothDeviceNames);
            }else{

                uniqueValues = new HashSet<>(antDeviceNames);
            }

            for (String temp : uniqueValues) {
                deviceAdapter.add(temp);
            }

            builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The picker is built and shown only while the activity is not finishing, because
            // showing a dialog for a finishing activity can fail.
            if (!isFinishing()) {
                builder.setAdapter(deviceAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is read back from the adapter by position, which matches the
                        // deduplicated order the user saw.
                        final String item = deviceAdapter.getItem(which);
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, alertDialogTheme);

                        builder.setMessage(item);
                        builder.setTitle(R.string.settings_bluetooth_paired_device);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (!isFinishing()) {
                                    progressDialog.dismiss();
                                }

                                // we try to keep track of it and display the result
                                if (bluetoothMode){
                                    prefsEditor.putString("PAIRED_BLUETOOTH_SENSOR", item);
                                    prefsEditor.commit();
                                    pairedBluetoothSensor = item;

                                }else{
                                    prefsEditor.putString("PAIRED_ANT_SENSOR", item);
                                    prefsEditor.commit();
                                    pairedAntSensor = item;
                                }

                                // The rebuild uses the new paired name; because it is longer than
                                // one character, it replaces the scan summary string on the row.
                                buildPreferenceScreen();
                                dialog.dismiss();

                            }
                        });
                        builder.show();
                    }
                });
                builder.show();
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
            // The message matches the mode: the Bluetooth not-found string or the ANT one.
            builder.setMessage(bluetoothMode ? R.string.bt_no_sensor_found : R.string.ant_no_sensor_found );
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }

    }
    //OVERRIDES

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Strava login result is handled, and only when it is RESULT_OK with a non-null
        // Intent; any other request code or result ends after the super call.
        super.onActivityResult(requestCode, resultCode, data);
        if(TrainingFormatter.debugLogging) {
            Log.i(TAG ,"resultCode" + resultCode);
        }
        if (requestCode == stravaRequestCode) {

            if (resultCode == RESULT_OK) {

                if (data != null) {
                    final String code = data.getStringExtra("StravaLoginActivity.RESULT_CODE");
                    if(TrainingFormatter.debugLogging) {
                        Log.i(TAG ,"code received");
                    }
                    // The dialog is shown on the UI thread before the worker thread starts,
                    // because the token, athlete and Backendless calls below block on the network
                    // and Android does not allow that on the main thread.
                    progressDialog = new ProgressDialog(SettingsActivity.this, dialogTheme);
                    progressDialog.setTitle(R.string.global_syncing_data  );
                    progressDialog.setMessage("");
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {

                            AuthenticationConfig config = AuthenticationConfig.create()
                                    .build();

                            // Exchanges the one-time code for a token with client ID 10458 and the
                            // native credential; execute blocks until the reply arrives or throws,
                            // and a throw lands in the catch below.
                            LoginResult result = new AuthenticationAPI(config)

                                    .getTokenForApp(AppCredentials.with(10458, getNativeKeyST()))
                                    .withCode(code)
                                    .execute();

                            Gson gson = new Gson();
                            // The token is saved as JSON and then read back at once to build the
                            // Strava config, so the following calls use exactly the token that was
                            // stored.
                            String tokenJson = gson.toJson(result.getToken());
                            prefsEditor.putString("STRAVA_TOKEN", tokenJson);
                            // Writing 2 here is what makes the Strava checkbox show checked on the
                            // next rebuild.
                            prefsEditor.putInt("USING_STRAVA_USER_AUTHORIZED", 2);
                            prefsEditor.commit();

                            StravaConfig stravaConfig = StravaConfig.withToken(new Gson().fromJson(sharedPrefs.getString("STRAVA_TOKEN", ""), Token.class))
                                    .build();

                            Athlete athlete = new AthleteAPI(stravaConfig)
                                    .retrieveCurrentAthlete()
                                    .execute();
                            if (TrainingFormatter.debugLogging) {
                                Log.i(TAG, "Athlete " + athlete.getLastName());
                            }

                            ActivityAPI activityAPI = new ActivityAPI(stravaConfig);
                            // Passes 21, null and true through unchanged, together with this
                            // activity, the Activity API and the profile.
                            StravaActivitySync.syncActivities(21, null, true, SettingsActivity.this, activityAPI, userProfile);

                            // Only non-null athlete names overwrite the profile. The profile is
                            // then saved locally before the remote user is fetched, so the local
                            // row is updated even if the Backendless steps fail.
                            if (userProfile != null) {
                                if (athlete.getLastName() != null) {
                                    userProfile.setLastname(athlete.getLastName());
                                }
                                if (athlete.getFirstName() != null) {
                                    userProfile.setName(athlete.getFirstName());
                                }

                                UserDao dao = new UserDao(SettingsActivity.this);
                                dao.open();
                                dao.updateUser(userProfile);
                                dao.close();
                                BackendlessUser updatedUser = null;
                                // Both branches fetch the same user by the locally stored ID;
                                // TrainingFormatter.verboseMode only chooses between the Data and
                                // UserService lookups, and both block on this worker thread.
                                if (TrainingFormatter.verboseMode) {
                                    String userId = UserIdStorageFactory.instance().getStorage().get();
                                    updatedUser = Backendless.Data.of(BackendlessUser.class).findById(userId);
                                } else {
                                    String userId = UserIdStorageFactory.instance().getStorage().get();
                                    updatedUser = Backendless.UserService.findById(userId);
                                }
                                if (updatedUser != null) {
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(TAG, "Got user from backendless");
                                    }
                                    // Copies ten profile fields onto the remote user; sport is
                                    // sent in the form returned by
                                    // TrainingFormatter.canonicalActivityName rather than as the
                                    // raw profile value.
                                    updatedUser.setProperty("weight", userProfile.getWeight());
                                    updatedUser.setProperty("height", userProfile.getHeight());
                                    updatedUser.setProperty("metric", userProfile.getMetric());
                                    updatedUser.setProperty("name", userProfile.getName());
                                    updatedUser.setProperty("lastname", userProfile.getLastname());
                                    updatedUser.setProperty("gender", userProfile.getGender());
                                    updatedUser.setProperty("birthdate", userProfile.getBirthdate());
                                    updatedUser.setProperty("bmi", userProfile.getBmi());
                                    updatedUser.setProperty("sport", TrainingFormatter.canonicalActivityName(userProfile.getSport()));
                                    updatedUser.setProperty("trainings", userProfile.getTrainings());
                                    // An asynchronous update, so the method no longer blocks here;
                                    // the dialog is dismissed in whichever callback runs.
                                    Backendless.UserService.update(updatedUser, new AsyncCallback<BackendlessUser>() {
                                        @Override
                                        public void handleResponse(BackendlessUser backendlessUser) {
                                            onUserUpdated(backendlessUser);
                                        }

                                        // the current user has been updated,
                                        // this callback method is called
                                        public void onUserUpdated(BackendlessUser user) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            if (TrainingFormatter.debugLogging) {
                                                Log.i(TAG, "User updated correctly on backendless");
                                            }
                                            buildPreferenceScreen(); // the rows (rebuilt on the return from sign-in) show the link

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, alertDialogTheme);
                                            builder.setMessage(R.string.strava_linked_correctly);
                                            builder.setCancelable(false);
                                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                            builder.create().show();
                                        }

                                        @Override
                                        // some error has occurred, here's the Fault object
                                        public void handleFault(BackendlessFault backendlessFault) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            if (TrainingFormatter.debugLogging) {
                                                Log.i(TAG, "User update failed " + backendlessFault.getCode());
                                            }
                                        }
                                    });
                                } else {
                                    // When no remote user is found, the flow ends here: the dialog
                                    // is dismissed and no linked message is shown.
                                    if (TrainingFormatter.debugLogging) {
                                        Log.i(TAG, "Did not get user from backendless?");
                                    }
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                            } catch (Exception e) {
                                // Any exception from the token exchange through the profile steps
                                // ends the flow here. Dismissing the dialog is posted to the UI
                                // thread because this runs on the worker thread.
                                Log.w(TAG, "Strava link failed", e);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    );
                    thread.start();

                }

            }
        }


    }


    /**
     * The order matters: the profile, handler, preferences, editor and themes must exist before
     * the listener or buildPreferenceScreen can use them, and the paired names are loaded just
     * before the first build reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TrainingFormatter.debugLogging) {
            Log.i(TAG, "onCreate");
        }
        UserDao userDao = new UserDao(this);
        userDao.open();
        // Uses the first stored user; with no users in the database, get(0) throws
        // IndexOutOfBoundsException and the activity cannot open.
        userProfile = userDao.getAllUsers().get(0);
        userDao.close();
        handler = new Handler();

        // The same file holds both the on/off values and the trigger keys that the listener reacts
        // to.
        sharedPrefs = getSharedPreferences(
                "DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        prefsEditor = sharedPrefs.edit();
        nightMode = (sharedPrefs.getInt("USE_NIGHT_MODE", 0) == 2);
        if (nightMode) {
            alertDialogTheme = R.style.AlertDialogDark;
            dialogTheme = R.style.CustomAlertDialogNight;

        } else {
            alertDialogTheme = R.style.AlertDialogLight;

            dialogTheme = R.style.CustomAlertDialogLight;
        }
        antConnectedDevices = new ArrayList<>();
        antScannedDevices = new ArrayList<>();

        // Both ANT fields are still null at this point, so this call finds nothing to close.
        releaseAntScan();



        // This listener receives every key committed to this file, including those this class
        // writes itself. The two scan keys start a scan, and every other key except the duration
        // key reaches the final else branch, which only dismisses the progress dialog.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                  String key) {
                if (TrainingFormatter.debugLogging) {
                    Log.i(TAG, "Preferences changed " + key);
                }
                // This if stands apart from the chain below, so this key also reaches the final
                // else branch and dismisses any open progress dialog after the profile reload and
                // rebuild.
                if (key.equals("MEASUREMENT_DURATION_SETTINGS_CHANGED")) {
                    UserDao userDao = new UserDao(SettingsActivity.this);
                    userDao.open();
                    userProfile = userDao.getAllUsers().get(0);
                    userDao.close();
                    buildPreferenceScreen(); // the rows take it too, or their next change would write the old one back
                   sharedPrefs.getInt("MEASUREMENT_DURATION_SETTINGS_NUMBER", 0);
                }
                if (key.equals("BLUETOOTH_SETTINGS_CHANGED")) {

                    // From API 23 on, the location permission is requested at run time; the
                    // request returns at once, and its answer arrives in
                    // onRequestPermissionsResult under code 1.
                    if (Build.VERSION.SDK_INT >= 23) {
                        String [] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                        requestPermissions(permissions,1);

                    }
                    if(TrainingFormatter.debugLogging) {
                        Log.i(TAG, "BLUETOOTH_SETTINGS_CHANGED");
                    }
                    if(!isFinishing()) {
                        progressDialog = new ProgressDialog(SettingsActivity.this, dialogTheme);
                        progressDialog.setTitle(R.string.bt_looking);
                        progressDialog.setMessage("");
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    }
                    // A fresh list per scan, so names from an earlier scan do not reach this
                    // picker.
                    bluetoothDeviceNames = new ArrayList<>();
                     bluetoothMode = true;
                    startBluetoothScan();
                    // A new Timer per scan starts its own background thread; two quick triggers
                    // schedule two tasks, and each one calls showFoundDevices.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs 10 seconds after the scan started, on the timer thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isFinishing()) {
                                        progressDialog.dismiss();
                                    }
                                    showFoundDevices();

                                }
                            });
                        }
                    };
                    // One run after 10000 ms, the same delay as the stop posted in scanForDevices,
                    // so the picker sees the list as it was when the scan stopped.
                    timer.schedule(task, 10000);
                } else if (key.equals("ANT_SETTINGS_CHANGED")) {
                    // Cleared before the scan, so a failure from an earlier ANT attempt cannot
                    // suppress the result of this one.
                    antAdapterUnavailable = false;
                    if(TrainingFormatter.debugLogging) {
                        Log.i(TAG, "ANT_SETTINGS_CHANGED");
                    }

                    if(!isFinishing()) {
                        progressDialog = new ProgressDialog(SettingsActivity.this, dialogTheme);
                        progressDialog.setTitle(R.string.ant_looking);
                        progressDialog.setMessage("");
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    }
                    antDeviceNames = new ArrayList<>();
                    // Switches showFoundDevices to the ANT list, and a confirmed pick to the
                    // PAIRED_ANT_SENSOR key.
                    bluetoothMode = false;
                    startAntScan();

                    // The ANT search is not stopped here; after 10 seconds the picker shows
                    // whatever names have arrived so far.
                    Timer timer2 = new Timer();
                    TimerTask task2 = new TimerTask() {
                        @Override
                        public void run() {
                            // runs on the timer thread, so switch to the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This timer checks for a null dialog before dismissing,
                                    // because no dialog is created if the activity was already
                                    // finishing when the scan began.
                                    if(!isFinishing() && progressDialog !=null) {
                                        progressDialog.dismiss();
                                    }
                                    showFoundDevices();

                                }
                            });
                        }
                    };
                    timer2.schedule(task2, 10000);
                } else {
                    // Any other key, such as a checkbox row's commit or the paired-name save,
                    // dismisses whatever progress dialog is open.
                    if(!isFinishing()){
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                    }
                }

            }
        };

        // The listener is kept in a field because SharedPreferences holds its listeners weakly; an
        // anonymous listener with no strong reference could be collected and stop firing.
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Both names default to "", which stays at length 0 and so shows the scan summary strings
        // until a device is paired.
        pairedBluetoothSensor = sharedPrefs.getString("PAIRED_BLUETOOTH_SENSOR", "");
        pairedAntSensor= sharedPrefs.getString("PAIRED_ANT_SENSOR", "");
        buildPreferenceScreen();

        // The intro dialog appears on every creation until "don't show" has stored 2.
        if(sharedPrefs.getInt("INTRO_MESSAGES_SETTINGS", 0) == 2){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
        builder.setTitle(R.string.settings_intro_title);
        builder.setMessage(R.string.settings_intro);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton( getString(R.string.global_dont_show), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Writes 2, the value checked in onCreate above, so later creations skip the
                // intro.
                prefsEditor.putInt("INTRO_MESSAGES_SETTINGS", 2);
                prefsEditor.commit();
                dialog.cancel();
            }
        });
        builder.create().show();

    }

    // Back from personal data or the coach screen, which store the profile themselves: the rows
    // take the stored profile again, or their next change would write the old one back.
    @Override
    protected void onRestart() {
        super.onRestart();
        UserDao userDao = new UserDao(this);
        userDao.open();
        // Has the same precondition as onCreate: at least one stored user, or get(0) throws.
        userProfile = userDao.getAllUsers().get(0);
        userDao.close();
        buildPreferenceScreen();
    }

    @Override
    protected void onDestroy() {
        // The ANT scan controller and access handle are released before destruction so the plugin service does not keep
        // a channel open for a dead activity.
        releaseAntScan();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(TrainingFormatter.debugLogging) {
            Log.i(TAG, "onPause");
        }
        // Leaving the screen drops any GATT connection; onStop makes the same call again.
        disconnectGatt();
        super.onPause();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 is the request made by the Bluetooth listener. When the user cancels the request,
        // grantResults is empty, and that case falls into the denial dialog.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    // On a grant, a further scan starts only when the profile's sensor value is 1;
                    // it reuses the list and the progress dialog that the listener already
                    // created.
                    if (userProfile.getSensor() == 1) {
                        startBluetoothScan();
                    }
                } else {

                    // The denial dialog is built without the night or day theme and only explains
                    // that Bluetooth sensors cannot be used.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to use bluetooth and connect to a sensor.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }


    @Override
    protected void onStop() {
        if(TrainingFormatter.debugLogging) {
            Log.i(TAG, "onStop");
        }
        // Disconnects again on stop; disconnectGatt only warns when there is no adapter or no GATT
        // object.
        disconnectGatt();
        super.onStop();
    }



}
