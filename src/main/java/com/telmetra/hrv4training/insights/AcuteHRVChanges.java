/*
 * Compares a chosen physiological measure (heart rate, rMSSD or its natural log) across groups of
 * days split by one daily factor (alcohol, menstrual cycle, training, training intensity, travel
 * or sickness), over roughly the last 180 days, and shows the group means as a bar chart with a
 * short verdict sentence. onCreate restores the two 1-based picker choices from display
 * preferences and starts an AnalysisTask only once both are set; each picker dialog saves its new
 * choice and starts a fresh task. The task runs processData off the main thread, which fills the
 * shared summaryValues and summaryLabels fields. Then, on the main thread, refreshUi pads those
 * lists, draws the chart through configureChart and picks the result text.
 */
package com.telmetra.hrv4training.insights;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AcuteHRVChanges extends AppCompatActivity {

    /**
     * Tag for the Log calls below, which only run when TrainingFormatter.debugLogging is on.
     */
    private static String logTag = "A";

    /**
     * Bar value labels: one decimal place with digit grouping, and a blank label for values that
     * round to zero. The zero padding bars that refreshUi adds at both chart ends therefore show
     * no number.
     */
    public class DecimalValueFormatter implements IValueFormatter {

        private DecimalFormat format = new DecimalFormat("###,###,##0.0");

        public DecimalValueFormatter()
        {

        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Any value strictly between -0.01 and 0.01 gets no label, so a group mean of 0.004
            // shows nothing rather than "0.0".
            if ((value < 0.01) && (value > -0.01)) {return "";}
            if (value == 0.0) {return "";}
            // DecimalFormat uses the default locale's symbols, so 1234.56 becomes "1,234.6" in an
            // English locale and 2.0 becomes "2.0".
            return format.format(value);
        }
    }

    private SharedPreferences settingsPrefs;
    /**
     * Fallback for both stored picker indices. Since valid choices start at 1, zero reads as
     * "nothing chosen yet".
     */
    private int defaultIndex = 0;

    String[] sportNames;

    /**
     * 1-based index into insights_correlations_array_physiological: 1 heart rate, 2 rMSSD, 3 log
     * rMSSD, as getPhysiologicalValue reads it. It stays -1 until a choice is restored or made,
     * which blocks every analysis start.
     */
    int physiologicalIndex = -1;
    /**
     * 1-based index into insights_acute_strings_types, selecting the day grouping in processData
     * and the text in refreshUi and onPostExecute. It stays -1 until chosen.
     */
    int typeIndex = -1;
    int lastIndex = -1;
    String label = "";
    String selectedParameterName = "";

    /**
     * One mean per day group, in group order, written by processData on the background thread and
     * read by refreshUi on the main thread. A group with no days holds 0.
     */
    ArrayList<Double> summaryValues;
    /**
     * Bar captions taken from a resource array matching typeIndex. refreshUi inserts an empty
     * string at both ends so each caption's index equals its bar's x position.
     */
    ArrayList<String> summaryLabels;

    private UserProfile userProfile;

    /**
     * Dialog styles, picked once in onCreate from the night-mode setting and reused by every
     * dialog built later.
     */
    private int alertDialogTheme;
    private int progressDialogTheme;
    /**
     * Result of the last processData run: false when too few days had a heart-rate reading.
     */
    private boolean dataSufficient;
    SharedPreferences.Editor prefsEditor;
    /**
     * True only when the stored USE_NIGHT_MODE setting equals 2. It also decides the bar colours,
     * value text colour and x-axis text colour.
     */
    boolean nightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insights_acutehrv);

        settingsPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
        prefsEditor = settingsPrefs.edit();
        // Night-mode values other than 2, including the missing-key default 0, leave the light
        // theme in place.
        nightMode = settingsPrefs.getInt("USE_NIGHT_MODE", 0) == 2;

        // Night mode recolours the root background and every text view under it, and swaps the two
        // pickers and two content blocks to inverted drawables. Light mode keeps the layout's own
        // styling and changes only the dialog themes.
        if (nightMode) {
            alertDialogTheme = R.style.AlertDialogDark;
            progressDialogTheme = R.style.CustomAlertDialogNight;
            int textCol = ThemeHelper.getLightColorAlt(AcuteHRVChanges.this);
            ThemeHelper.getDarkColorAlt(AcuteHRVChanges.this);
            RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.activity_acutehrv);
            myLayout.setBackgroundColor(ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_dark_gray));
            ThemeHelper.setTextColorRecursive(myLayout, textCol, ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_bkg_dark));
            Button buttonType = (Button) findViewById(R.id.buttonAcuteType);
            buttonType.setBackground(ContextCompat.getDrawable(AcuteHRVChanges.this, R.drawable.picker_field_inverted));
            Button buttonPhysiological = (Button) findViewById(R.id.buttonAcutePhysiologicalParameter);
            buttonPhysiological.setBackground(ContextCompat.getDrawable(AcuteHRVChanges.this, R.drawable.picker_field_inverted));
            LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_acutehrv);
            layout1.setBackground(ContextCompat.getDrawable(AcuteHRVChanges.this, R.drawable.block_rect_hor_inverted));
            LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_acutehrv2);
            layout2.setBackground(ContextCompat.getDrawable(AcuteHRVChanges.this, R.drawable.block_rect_hor_inverted));
        } else {
            alertDialogTheme = R.style.AlertDialogLight;
            progressDialogTheme = R.style.CustomAlertDialogLight;
        }


        setTitle(R.string.insights_acute_intro_title);

        BarChart chart1 = (BarChart) findViewById(R.id.chartAcute);
        // Keeps the chart blank, with no placeholder text, until the first analysis has run.
        // configureChart later changes this text to "-".
        chart1.setNoDataText("");

        // Expects at least one stored user. users.get(0) throws IndexOutOfBoundsException on an
        // empty list, and the first user returned is the one taken.
        UserDao userDao = new UserDao(this);
        userDao.open();
        List<UserProfile> users = userDao.getAllUsers();
        userProfile = users.get(0);
        userDao.close();

        // Same preferences file as above, so this editor writes to the store that holds the picker
        // and intro flags. It is final so the dialog listeners below can capture it.
        settingsPrefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
        final SharedPreferences.Editor editor = settingsPrefs.edit();

        // Slot 0 holds the "all" label and resource entry i-1 goes to slot i, so the array keeps
        // the resource's length. For a resource [A, B, C] this builds [all, A, B] before sorting.
        sportNames = new String[getResources().getStringArray(R.array.background_string_array_sports).length];
        sportNames[0] = getString(R.string.global_all);
        for(int i = 1; i < getResources().getStringArray(R.array.background_string_array_sports).length; i++){
            if(getResources().getStringArray(R.array.background_string_array_sports)[i-1] != null) {
                sportNames[i] = getResources().getStringArray(R.array.background_string_array_sports)[i-1];
            }
        }
        sportNames = TrainingStatistics.sortedCopy(sportNames);

        final Button buttonPhysiological = (Button) findViewById(R.id.buttonAcutePhysiologicalParameter);
        final Button buttonType = (Button) findViewById(R.id.buttonAcuteType);

        // A stored index of 0 (the default) means no earlier choice, so the button keeps its
        // layout text and the index stays -1.
        if(settingsPrefs.getInt("ACUTE_SELECTED_INDEX_PHYSIOLOGICAL", defaultIndex) > 0) {
            physiologicalIndex = settingsPrefs.getInt("ACUTE_SELECTED_INDEX_PHYSIOLOGICAL", defaultIndex);
            String[] parameterNames = getResources().getStringArray(R.array.insights_correlations_array_physiological);
            // Guards against a stored index beyond the current array, for example a stored 5 with
            // only 3 entries, by falling back to the first entry (index 1). Index 1 maps to array
            // slot 0 because stored indices are 1-based.
            if(parameterNames.length < physiologicalIndex) {physiologicalIndex = 1;}
            buttonPhysiological.setText(parameterNames[physiologicalIndex-1]);
            selectedParameterName = parameterNames[physiologicalIndex-1];
        }

        if(settingsPrefs.getInt("ACUTE_SELECTED_INDEX_TYPE", defaultIndex) > 0) {
            typeIndex = settingsPrefs.getInt("ACUTE_SELECTED_INDEX_TYPE", defaultIndex);
            String[] typeNames = getResources().getStringArray(R.array.insights_acute_strings_types);
            if(typeNames.length < typeIndex) {typeIndex = 1;}
            buttonType.setText(typeNames[typeIndex-1]);
        }

        // Choosing a type converts the dialog's 0-based position to a 1-based index. It saves the
        // index at once with commit and starts a new analysis only if a physiological parameter is
        // also set.
        buttonType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder3 = new AlertDialog.Builder(AcuteHRVChanges.this, alertDialogTheme);
                builder3.setTitle(R.string.insights_acute_select_analysis)
                        .setItems(R.array.insights_acute_strings_types, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] typeNames = getResources().getStringArray(R.array.insights_acute_strings_types);
                                typeIndex = which + 1;
                                buttonType.setText(typeNames[which]);
                                editor.putInt("ACUTE_SELECTED_INDEX_TYPE", typeIndex);
                                editor.commit();
                                if(typeIndex > 0 && physiologicalIndex > 0) {
                                    new AnalysisTask()
                                            .execute();
                                }
                            }
                        });
                builder3.create().show();
            }
        });

        // Mirror of the type picker for the physiological parameter. Tapping item 2 of the list,
        // for example, stores index 3, which getPhysiologicalValue reads as log rMSSD.
        buttonPhysiological.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder3 = new AlertDialog.Builder(AcuteHRVChanges.this, alertDialogTheme);
                builder3.setTitle(R.string.insights_acute_select_parameter)
                        .setItems(R.array.insights_correlations_array_physiological, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] typeNames = getResources().getStringArray(R.array.insights_correlations_array_physiological);
                                physiologicalIndex = which + 1;
                                buttonPhysiological.setText(typeNames[which]);
                                editor.putInt("ACUTE_SELECTED_INDEX_PHYSIOLOGICAL", physiologicalIndex);
                                editor.commit();
                                if(physiologicalIndex > 0 && typeIndex > 0) {
                                    new AnalysisTask()
                                            .execute();
                                }
                            }
                        });
                builder3.create().show();
            }
        });

        // The intro dialog shows unless the flag equals 2. It cannot be dismissed by tapping
        // outside, so analysis starts only from one of its two buttons. This keeps the progress
        // dialog from opening beneath it.
        if(settingsPrefs.getInt("INTRO_MESSAGES_INSIGHTS_ACUTE", 0) != 2) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this, alertDialogTheme);
            dlgAlert.setMessage(R.string.insights_acute_intro);
            dlgAlert.setTitle(R.string.insights_acute_intro_title);
            dlgAlert.setCancelable(false);
            dlgAlert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if(typeIndex > 0 && physiologicalIndex > 0) {
                                new AnalysisTask()
                                        .execute();
                            }
                        }
                    });
            // The "don't show" button stores 2 so later launches skip the intro and go straight to
            // the else branch below.
            dlgAlert.setNeutralButton(getString(R.string.global_dont_show),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putInt("INTRO_MESSAGES_INSIGHTS_ACUTE", 2);
                            editor.commit();
                            dialog.cancel();
                            if(typeIndex > 0 && physiologicalIndex > 0) {
                                new AnalysisTask()
                                        .execute();
                            }
                        }
                    });

            dlgAlert.create().show();


        } else {
            // Without the intro, an analysis starts at once if both choices were restored from
            // preferences.
            if(physiologicalIndex > 0 && typeIndex > 0) {
                new AnalysisTask()
                        .execute();
            }
        }


    }

    /**
     * Maps the current physiologicalIndex to one number per day summary. Any other index yields
     * 0.0. For option 3, Math.log of an rMSSD of 0 gives negative infinity, and a negative rMSSD
     * gives NaN.
     */
    private double getPhysiologicalValue(DailySummary summary) {
        double value = 0.0;
        if(physiologicalIndex == 1) {
            value = summary.getHeartrate();
        } else if(physiologicalIndex == 2) {
            value = summary.getRmssd();
        } else if(physiologicalIndex == 3) {
            value = Math.log(summary.getRmssd());
        }
        return value;
    }

    /**
     * Runs on the AsyncTask worker thread. It returns false and leaves summaryValues and
     * summaryLabels untouched when too few days in the window have a heart rate. Otherwise it
     * rebuilds both lists for the current typeIndex and returns true.
     */
    private boolean processData() {
        if (TrainingFormatter.debugLogging) {Log.i(logTag, "processData");}

        boolean sufficient = false;

        // start 180 days back
        final Date startDate = DateUtils.addMinutes(DateUtils.now(), -24*3*60*60);
        int counter = 0;
        // Day 0 looks at startDate plus one day and day 179 at startDate plus 180 days (now). It
        // counts every day whose summary has a positive heart rate.
        for(int day = 0; day < 3*60; day++) {
            Date date = DateUtils.addMinutes(startDate, (1+day)*24*60);
            DailySummary summary = BackendlessSync.getSummaryForDate(date, this);
            if(summary != null) {
                if(summary.getHeartrate() > 0) {
                    counter++;
                }
            }
        }

        if (TrainingFormatter.debugLogging) {Log.i(logTag, "Entries " + counter);}

        // The day count is compared against TrainingFormatter.sessionMinutes as the minimum number
        // of measured days needed.
        if(counter < TrainingFormatter.sessionMinutes) {dataSufficient = false; return dataSufficient;}

        dataSufficient = true;

        // New lists on each successful run, so refreshUi's padding from an earlier run is dropped
        // here.
        summaryValues = new ArrayList<>();
        summaryLabels = new ArrayList<>();

        final Date startDateData = DateUtils.addMinutes(DateUtils.now(), -24*3*60*60);

        ArrayList<Double> yValues0 = new ArrayList<>();
        ArrayList<Double> yValues1 = new ArrayList<>();
        ArrayList<Double> yValues2 = new ArrayList<>();
        ArrayList<Double> yValues3 = new ArrayList<>();

        // This pass runs 181 iterations, one more than the count above, so the last date looked up
        // is one day after now.
        for (int day=0; day<3*60+1; day++) {
            Date date = DateUtils.addMinutes(startDateData, (1+day)*24*60);
            DailySummary summary = BackendlessSync.getSummaryForDate(date, this);
            if(summary != null) {
                // Next-day types (1, 3, 4) put each day into a group by its own factor and store
                // the next day's value minus that day's value. Both days need a positive heart
                // rate. A heart rate of 60 with alcohol level 1, followed by 64 the next morning,
                // adds 4 to yValues1.
                if(typeIndex == 1) {//alcohol
                    DailySummary summaryNext = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(date, 24*60), this);
                    if(summaryNext != null) {
                        if(summaryNext.getHeartrate() > 0 && summary.getHeartrate() > 0) {
                            // Only alcohol levels 0, 1 and 2 are grouped. A day with any other
                            // level is skipped.
                            if (summary.getAlcohol() == 0) {
                                yValues0.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                            if (summary.getAlcohol() == 1) {
                                yValues1.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                            if (summary.getAlcohol() == 2) {
                                yValues2.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                        }
                    }
                } else if(typeIndex == 2) {//menstruation
                    if(summary != null) {
                        if(summary.getHeartrate() > 0) {
                            if (summary.getMenstrualCycle() == 0) {
                                yValues0.add(getPhysiologicalValue(summary));
                            }
                            if (summary.getMenstrualCycle() > 0) {
                                yValues1.add(getPhysiologicalValue(summary));
                            }
                        }
                    }
                } else if(typeIndex == 3) {//training
                    DailySummary summaryNext = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(date, 24*60), this);
                    if(summaryNext != null) {
                        if(summaryNext.getHeartrate() > 0 && summary.getHeartrate() > 0) {
                            // Intensities 0 and 1 count as light days (yValues0), anything above 1
                            // as hard days (yValues1).
                            if (summary.getTrainingIntensity() <= 1) {
                                yValues0.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                            if (summary.getTrainingIntensity() > 1) {
                                yValues1.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                        }
                    }
                } else if(typeIndex == 4) {//training intensities
                    DailySummary summaryNext = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(date, 24*60), this);
                    if(summaryNext != null) {
                        if(summaryNext.getHeartrate() > 0 && summary.getHeartrate() > 0) {
                            if (summary.getTrainingIntensity() == 0) {
                                 yValues0.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                            if (summary.getTrainingIntensity() == 1) {
                                yValues1.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                            if (summary.getTrainingIntensity() == 2) {
                                yValues2.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                            if (summary.getTrainingIntensity() == 3) {
                                yValues3.add(getPhysiologicalValue(summaryNext) - getPhysiologicalValue(summary));
                            }
                        }
                    }
                } else if(typeIndex == 5) {//travel
                    if(summary != null) {
                        if(summary.getHeartrate() > 0) {
                            if (summary.getTraveling() == 0) {
                                yValues0.add(getPhysiologicalValue(summary));
                            }
                            if (summary.getTraveling() > 0) {
                                yValues1.add(getPhysiologicalValue(summary));
                            }
                        }
                    }
                } else if(typeIndex == 6) {//sick
                    if(summary != null) {
                        if(summary.getHeartrate() > 0) {
                            if (summary.getSickness() == 0) {
                                yValues0.add(getPhysiologicalValue(summary));
                            }
                            if (summary.getSickness() > 0) {
                                yValues1.add(getPhysiologicalValue(summary));
                            }
                        }
                    }
                }
            }
        }

        // For every type, each group's mean goes into summaryValues in group order, with 0 for an
        // empty group. The verdicts in refreshUi therefore cannot tell an empty group from a true
        // mean of exactly 0.
        if(typeIndex == 1) {
            if (yValues0.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues0));
            }
            if (yValues1.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues1));
            }
            if (yValues2.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues2));
            }
            // Captions come from the alcohol string array, one per entry in that array.
            for(int i = 0; i< getResources().getStringArray(R.array.insights_acute_strings_alcohol).length; i++) {
                summaryLabels.add(getResources().getStringArray(R.array.insights_acute_strings_alcohol)[i]);
            }
        } else if(typeIndex == 2) {
            if (yValues0.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues0));
            }
            if (yValues1.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues1));
            }
            for(int i = 0; i< getResources().getStringArray(R.array.insights_acute_strings_menstruation).length; i++) {
                summaryLabels.add(getResources().getStringArray(R.array.insights_acute_strings_menstruation)[i]);
            }
        } else if(typeIndex == 3) {
            if (yValues0.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues0));
            }
            if (yValues1.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues1));
            }
            for(int i = 0; i< getResources().getStringArray(R.array.insights_acute_strings_training).length; i++) {
                summaryLabels.add(getResources().getStringArray(R.array.insights_acute_strings_training)[i]);
            }
        } else if(typeIndex == 4) {
            // Type 4 is the only one with four groups, matching intensities 0 to 3, so
            // summaryValues indices 0 to 3 are those intensity means.
            if (yValues0.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues0));
            }
            if (yValues1.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues1));
            }
            if (yValues2.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues2));
            }
            if (yValues3.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues3));
            }
            for(int i = 0; i< getResources().getStringArray(R.array.insights_acute_strings_training_intensities).length; i++) {
                summaryLabels.add(getResources().getStringArray(R.array.insights_acute_strings_training_intensities)[i]);
            }
        } else if(typeIndex == 5) {
            if (yValues0.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues0));
            }
            if (yValues1.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues1));
            }
            for(int i = 0; i< getResources().getStringArray(R.array.insights_acute_strings_travel).length; i++) {
                summaryLabels.add(getResources().getStringArray(R.array.insights_acute_strings_travel)[i]);
            }
        } else if(typeIndex == 6) {
            if (yValues0.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues0));
            }
            if (yValues1.size() == 0) {
                summaryValues.add(new Double(0));
            } else {
                summaryValues.add(TrainingStatistics.mean(yValues1));
            }
            for(int i = 0; i< getResources().getStringArray(R.array.insights_acute_strings_sickness).length; i++) {
                summaryLabels.add(getResources().getStringArray(R.array.insights_acute_strings_sickness)[i]);
            }
        }

        // dataSufficient was set to true above, so this return is always true.
        return dataSufficient;
    }

    /**
     * Draws summaryValues into the chart and sets the verdict text for the current typeIndex and
     * physiologicalIndex. It changes summaryLabels in place, so it relies on a fresh processData
     * run before each call. Every path returns true.
     */
    private boolean refreshUi(boolean dataOK) {
        if (TrainingFormatter.debugLogging) {Log.i(logTag, "Refresh UI");}

        BarChart chart = (BarChart)findViewById(R.id.chartAcute);

        // empty bars and labels pad both ends of the chart
        ArrayList<BarEntry> barEntries0 = new ArrayList<>();
        // Padding bars of height 0 sit at x = 0 and x = n + 1 around the n data bars at x = 1..n.
        // The labels get matching empty strings. With three alcohol means the bars sit at x 0..4
        // and the labels read ["", none, some, a lot, ""] in resource order.
        barEntries0.add(new BarEntry(0, 0));
        summaryLabels.add(0, "");
        for(int l = 0; l< summaryValues.size(); l++) {
            if (TrainingFormatter.debugLogging) {Log.i(logTag, "add index_summary " + l + " " + summaryValues.get(l).floatValue() + " label " + summaryLabels.get(l));}
            barEntries0.add(new BarEntry(l+1, summaryValues.get(l).floatValue()));
        }
        barEntries0.add(new BarEntry(summaryValues.size()+1, 0));
        summaryLabels.add("");

        // MPAndroidChart uses colour number index % colours.length for each bar, so the arrays
        // below are laid out to include the padding bar at x = 0.
        BarDataSet barDataSet = new BarDataSet(barEntries0, "");
        int[] clrs = new int[] {};
        // Four bars cycle through the three colours gray, gray, blue. That makes the first group
        // gray, the second group blue, and the right padding bar wraps around to gray.
        if((typeIndex == 2) || (typeIndex == 3) || (typeIndex == 5) || (typeIndex == 6)) {
            clrs = !nightMode ? new int[] {ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_dark_blue)} : new int[] {ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_blue)};
        } else if(typeIndex == 1) {
            // For alcohol the five bars come out gray (padding), gray, blue, red, then gray again
            // for the right padding bar.
            clrs = !nightMode ? new int[] {ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_dark_blue), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_red)} : new int[] {ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_blue), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_red)};
        } else if(typeIndex == 4) {
            // For intensities the six bars come out gray (padding), gray for intensity 0, yellow,
            // training-load colour and red for intensities 1 to 3, and gray for the right padding
            // bar. Both theme branches use the same colours.
            clrs = !nightMode ? new int[] {ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray),
                ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_yellow),
                ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_training_load_4), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_red)} : new int[] {ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_light_gray),
                ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_yellow),
                ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_training_load_4), ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_red)};
        }

        barDataSet.setColors(clrs);
        if(nightMode) {barDataSet.setValueTextColor(ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_bkg_light));}

        DecimalValueFormatter myFormatter = null;
        // All three known parameters get the same one-decimal formatter. Any other index leaves
        // the library's default value formatter.
        if(physiologicalIndex == 1) {
            myFormatter = new DecimalValueFormatter();
            barDataSet.setValueFormatter(myFormatter);
        } else if(physiologicalIndex == 2) {
            myFormatter = new DecimalValueFormatter();
            barDataSet.setValueFormatter(myFormatter);
        } else if(physiologicalIndex == 3) {
            myFormatter = new DecimalValueFormatter();
            barDataSet.setValueFormatter(myFormatter);
        }

        BarData data = new BarData(barDataSet);
        data.setValueTextSize(10.0f);
        data.setBarWidth(0.5f);
        // set data
        chart.setData(data);

        // Axis set-up follows setData so the label formatter reads summaryLabels after the padding
        // captions are in place.
        configureChart(chart, summaryLabels);

        // Highlighting is turned off on the data now attached to the chart, so tapping a bar does
        // not mark it.
        BarData dataFinal = chart.getData();
        data = dataFinal;
        data.setHighlightEnabled(false);

        chart.notifyDataSetChanged();
        chart.invalidate();

        TextView textView = (TextView)findViewById(R.id.textAcuteExplainResults);

        int textResult = 0;

        if (TrainingFormatter.debugLogging) {Log.i(logTag, "numeric_analysis_type " + typeIndex + " numeric_physiological " + physiologicalIndex);}

        if (TrainingFormatter.debugLogging) {Log.i(logTag, "numeric_analysis_type " + typeIndex + " numeric_physiological " + physiologicalIndex);}

        // For alcohol, summaryValues[0..2] are mean next-day changes for levels 0, 1 and 2. For
        // heart rate the result counts as expected when level 2 rose most, or, if level 2's mean
        // is exactly 0, when level 1 rose more than level 0. For example, [0.5, 2.0, 0] takes the
        // second branch.
        if(typeIndex == 1) {//alcohol
            if(physiologicalIndex == 1) {
                boolean expected = false;
                if((summaryValues.get(2).floatValue() > summaryValues.get(1).floatValue()) && (summaryValues.get(2).floatValue() > summaryValues.get(0).floatValue())) {
                    expected = true;
                } else if((summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) && (summaryValues.get(2).floatValue() == 0)) {
                    expected = true;
                }
                if(expected) {
                    textResult = R.string.acute_hr_alcohol_expected;
                } else {
                    textResult = R.string.acute_hr_alcohol_notexpected;
                }
            } else {
                // For rMSSD or its log, the alcohol check is reversed: expected means level 2
                // dropped most. If level 2's mean is exactly 0, expected means level 1 dropped
                // more than level 0.
                boolean expected = false;
                if((summaryValues.get(2).floatValue() < summaryValues.get(1).floatValue()) && (summaryValues.get(2).floatValue() < summaryValues.get(0).floatValue())) {
                    expected = true;
                } else if((summaryValues.get(1).floatValue() < summaryValues.get(0).floatValue()) && (summaryValues.get(2).floatValue() == 0)) {
                    expected = true;
                }
                if(expected) {
                    textResult = R.string.acute_hrv_alcohol_expected_;
                } else {
                    textResult = R.string.acute_hrv_alcohol_notexpected_;
                }
            }
        } else if(typeIndex == 2) {//menstruation
            // A flagged-group mean of exactly 0, most often because no flagged day exists, shows
            // "-" and leaves the explanation unwritten.
            if(summaryValues.get(1).floatValue() == 0) {
                textView.setText("-");
                return true;
            }
            if(physiologicalIndex == 1) {
                if (summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) {
                    textResult = R.string.acute_hr_menstrual_higher;
                } else {
                    textResult = R.string.acute_hr_menstrual_lower;
                }
            } else {
                if (summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) {
                    textResult = R.string.acute_hrv_menstrual_higher;
                } else {
                    textResult = R.string.acute_hrv_menstrual_lower;
                }
            }
        } else if(typeIndex == 3) {
            // For training, index 0 is the light-day mean change and index 1 the hard-day mean
            // change. For heart rate, a larger rise after hard days sets the expected text
            // directly and returns.
            boolean expected = false;
            if(physiologicalIndex == 1) {
                if (summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) {
                    expected = true;
                }
                if (expected) {
                    textView.setText(R.string.acute_hr_training_expected);
                    return true;
                } else {
                    // When heart rate does not rise more after hard days, a gap under 2 between
                    // the two means picks the "small" wording. Means of 1.0 and 2.5, for instance,
                    // give a gap of 1.5, which is small.
                    if (Math.abs(summaryValues.get(1).floatValue() - summaryValues.get(0).floatValue()) < 2) {
                        textResult = R.string.acute_hr_training_notexpected_small;
                    } else {
                        textResult = R.string.acute_hr_training_notexpected;
                    }
                }
            } else {
                // For rMSSD or its log, expected means hard days were followed by a lower change
                // than light days. A gap under 5 picks the "small" wording, in the same units as
                // the chosen parameter.
                if (summaryValues.get(1).floatValue() < summaryValues.get(0).floatValue()) {
                    expected = true;
                }
                if (expected) {
                    textResult = R.string.acute_hrv_training_expected;
                } else {
                    if(Math.abs(summaryValues.get(1).floatValue() - summaryValues.get(0).floatValue()) < 5) {
                        textResult = R.string.acute_hrv_training_notexpected_small;
                    } else {
                        textResult = R.string.acute_hrv_training_notexpected;
                    }
                }
            }
        } else if(typeIndex == 4) {
            // For intensities, heart rate is expected when the intensity 3 mean exceeds both the
            // intensity 0 and 1 means. It is also expected when that mean is positive and the
            // intensity 2 mean exceeds both. The "small" check then measures the gap between
            // intensities 3 and 0.
            boolean expected = false;
            if(physiologicalIndex == 1) {
                if ((summaryValues.get(3).floatValue() > summaryValues.get(0).floatValue()) && (summaryValues.get(3).floatValue() > summaryValues.get(1).floatValue())) {
                    expected = true;
                } else if (summaryValues.get(3).floatValue() > 0 && (summaryValues.get(2).floatValue() > summaryValues.get(0).floatValue()) && (summaryValues.get(2).floatValue() > summaryValues.get(1).floatValue())) {
                    expected = true;
                }
                if (expected) {
                    textView.setText(R.string.acute_hr_training_expected);
                    return true;
                } else {
                    if (Math.abs(summaryValues.get(3).floatValue() - summaryValues.get(0).floatValue()) < 2) {
                        textResult = R.string.acute_hr_training_notexpected_small;
                    } else {
                        textResult = R.string.acute_hr_training_notexpected;
                    }
                }
            } else {
                // The HRV version flips every comparison. Intensity 3 must fall below intensities
                // 0 and 1, or be negative while intensity 2 falls below both, and the small-gap
                // limit is 5.
                if ((summaryValues.get(3).floatValue() < summaryValues.get(0).floatValue()) && (summaryValues.get(3).floatValue() < summaryValues.get(1).floatValue())) {
                    expected = true;
                } else if (summaryValues.get(3).floatValue() < 0 && (summaryValues.get(2).floatValue() < summaryValues.get(0).floatValue()) && (summaryValues.get(2).floatValue() < summaryValues.get(1).floatValue())) {
                    expected = true;
                }
                if (expected) {
                    textResult = R.string.acute_hrv_training_expected;
                } else {
                    if(Math.abs(summaryValues.get(3).floatValue() - summaryValues.get(0).floatValue()) < 5) {
                        textResult = R.string.acute_hrv_training_notexpected_small;
                    } else {
                        textResult = R.string.acute_hrv_training_notexpected;
                    }
                }
            }
        } else if(typeIndex == 5) {
            // Travel and sickness follow the menstruation pattern: "-" when the flagged-day mean
            // is exactly 0, otherwise a higher or lower wording from comparing flagged with
            // unflagged days.
            if(summaryValues.get(1).floatValue() == 0) {
                textView.setText("-");
                return true;
            }
            if(physiologicalIndex == 1) {
                if (summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) {
                    textResult = R.string.acute_hr_travel_higher;
                } else {
                    textResult = R.string.acute_hr_travel_lower;
                }
            } else {
                if (summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) {
                    textResult = R.string.acute_hrv_travel_higher;
                } else {
                    textResult = R.string.acute_hrv_travel_lower;
                }
            }
        } else if(typeIndex == 6) {
            if(summaryValues.get(1).floatValue() == 0) {
                textView.setText("-");
                return true;
            }
            if(physiologicalIndex == 1) {
                if (summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) {
                    textResult = R.string.acute_hr_sick_higher;
                } else {
                    textResult = R.string.acute_hr_sick_lower;
                }
            } else {
                if (summaryValues.get(1).floatValue() > summaryValues.get(0).floatValue()) {
                    textResult = R.string.acute_hrv_sick_higher;
                } else {
                    textResult = R.string.acute_hrv_sick_lower;
                }
            }
        } else {
            // Any typeIndex outside 1 to 6 leaves the chart drawn and the explanation text
            // unchanged.
            return true;
        }

        // textResult always holds a string resource here, because each branch that reaches this
        // line assigns one.
        textView.setText(textResult);

        return true;
    }

    /**
     * Hides both Y axes, gridlines, legend and description, and turns off dragging and zooming.
     * The chart is fixed and labelled only along the bottom.
     */
    private void configureChart(BarChart chart, final ArrayList<String> labels) {
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 lets the x axis label only whole positions, each matching one bar and one
        // entry of labels.
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(-45f);

        if(nightMode) {xAxis.setTextColor(ContextCompat.getColor(AcuteHRVChanges.this, R.color.color_bkg_light));}
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Positions past the end of labels get an empty caption, so an axis value of 5
                // with five labels (indices 0 to 4) shows nothing.
                if (((int) value) >= labels.size()) {return "";}
                String newLabel = labels.get((int) value);
                return newLabel;
            }
        });

        Legend l = chart.getLegend();
        l.setEnabled(false);
        chart.setDrawGridBackground(false);

        Description desc = new Description();
        desc.setText("");
        chart.setDescription(desc);

        chart.setDragEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setPinchZoom(false);

        chart.setDragEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setPinchZoom(false);

        // From now on an empty data set shows "-" instead of the blank text set in onCreate.
        chart.setNoDataText("-");

    }

    /**
     * A new instance is made for each analysis request. Since execute() on AsyncTask runs tasks
     * one at a time on the shared serial executor, two processData runs never overlap on the
     * shared result fields.
     */
    private class AnalysisTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each task owns its own progress dialog. It is shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        ProgressDialog progressDialog = null;
        // Analysis type at the time this task was created; results are drawn only if it still matches.
        final int startTypeIndex = typeIndex;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Runs on the worker thread. It reads typeIndex and physiologicalIndex as they stand
            // while it runs, not as they were when the task was created.
            Boolean result = processData();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean calcOK) {
            // If the activity is closing, the task drops its dialog reference and draws nothing,
            // skipping the dismiss call below.
            if (AcuteHRVChanges.this.isFinishing()) {
                progressDialog = null;
                return;
            }
            // For insufficient data, only the message dialog is shown. Chart, texts and summary
            // lists keep whatever the previous run left.
            if (!calcOK) {
                AlertDialog.Builder builder3 = new AlertDialog.Builder(AcuteHRVChanges.this, alertDialogTheme);
                builder3.setMessage(R.string.insights_acute_insufficient_data);
                builder3.setCancelable(false);
                builder3.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                return;
                            }
                        });
                builder3.create().show();
            } else if (typeIndex == startTypeIndex) {
                // The explanation above the chart follows typeIndex, and the two axis captions
                // follow physiologicalIndex. Options 2 and 3 share the HRV captions.
                TextView text2 = (TextView)findViewById(R.id.textAcuteExplainPlot);
                if(typeIndex == 1) {
                    text2.setText(getString(R.string.insights_acute_plot_explanation_alcohol));
                } else if(typeIndex == 2) {
                    text2.setText(getString(R.string.insights_acute_plot_explanation_menstruation));
                } else if(typeIndex == 3) {
                    text2.setText(getString(R.string.insights_acute_plot_explanation_training));
                } else if(typeIndex == 4) {
                    text2.setText(getString(R.string.insights_acute_plot_explanation_training_intensity));
                } else if(typeIndex == 5) {
                    text2.setText(getString(R.string.insights_acute_plot_explanation_travel));
                } else if(typeIndex == 6) {
                    text2.setText(getString(R.string.insights_acute_plot_explanation_sick));
                }

                TextView textAxis1 = (TextView)findViewById(R.id.labelAcuteLeft);
                TextView textAxis2 = (TextView)findViewById(R.id.labelAcuteRight);
                if (physiologicalIndex == 1) {
                    textAxis1.setText(R.string.insights_acute_heartrate_lower);
                    textAxis2.setText(R.string.insights_acute_heartrate_higher);
                } else if(physiologicalIndex == 2 || physiologicalIndex == 3)  {
                    textAxis1.setText(R.string.insights_acute_hrv_lower);
                    textAxis2.setText(R.string.insights_acute_hrv_higher);
                }

                refreshUi(calcOK);
            }

            // Dismissal happens on every path that gets this far, including the insufficient-data
            // and stale-type paths.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            return;
        }

        @Override
        protected void onPreExecute() {
            // progressDialog starts null for each new task, so this guard only matters if
            // onPreExecute runs twice on one instance.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(AcuteHRVChanges.this, progressDialogTheme);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            // The progress dialog can be cancelled by the user. Cancelling only hides it and does
            // not stop the background work.
            progressDialog.setCancelable(true);
            // The dialog is shown only while the activity is still active, since showing a window
            // for a finishing activity can fail.
            if (!AcuteHRVChanges.this.isFinishing()) {
                progressDialog.show();
            }
            return;
        }
    }
}
