/*
 * Renders a labeled slider that edits one rating field of a DailySummary and saves it to the
 * database as the user moves it. actionId, a string resource id, selects the field, and setData
 * supplies the summary; setActionId, setData and setLabels must all be called before the view is
 * created. onCreateView inflates a light or dark layout and places the labels. It then sets the
 * slider from the stored value, writing a default back when the field is unset. After that, the
 * change listener stores each new position through a freshly opened DailySummaryDao.
 */
package com.telmetra.hrv4training.tags.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

public class SeekBarPreference extends Preference {

    private static String logTag = "S";
    /**
     * Kept so the listener can rewrite the title with the live RPE value; the local titleView in
     * onCreateView is a separate variable.
     */
    TextView titleView;
    String title;
    String summary;
    String leftLabel;
    String centerLabel;
    String rightLabel;
    Context context;
    int actionId = -1;
    /**
     * Must be non-null before onCreateView whenever actionId matches a rating field, because both
     * the initial setup and the listener dereference it.
     */
    DailySummary data = null;

    public void setActionId(int id) {
        actionId = id;
    }
    public void setData(DailySummary data) { this.data = data; }
    public void setLabels(String title, String left, String center, String right, String summary) {
        leftLabel = left;
        centerLabel = center;
        rightLabel = right;
        this.title = title;
        this.summary = summary;
    }

    public SeekBarPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate our layout
        SharedPreferences sharedPref = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        // As in ButtonPreference, only a stored value of 2 selects the dark layout.
        boolean use_night_mode = (sharedPref.getInt("USE_NIGHT_MODE", 0)==2);
        View view = li.inflate(use_night_mode ? R.layout.seekbar_preference_dark : R.layout.seekbar_preference,null);

        // texts
        TextView titleView = (TextView) view.findViewById(R.id.textLeft);
        titleView.setText(leftLabel);
        titleView = (TextView) view.findViewById(R.id.textCenter);
        titleView.setText(centerLabel);
        titleView = (TextView) view.findViewById(R.id.textRight);
        titleView.setText(rightLabel);
        // Only the title view is kept in the field; the other label views are set here and not
        // touched again.
        this.titleView = (TextView) view.findViewById(R.id.textTitle);
        this.titleView.setText(title);
        // With a null or empty summary, the summary view keeps whatever text the layout gives it.
        if (summary!=null && summary.length()>0) {
            titleView = (TextView) view.findViewById(R.id.textSummary);
            titleView.setText(summary);
        }


        // seek bar, starting from the stored value or a stored default
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Baseline position for an actionId that matches no field below; such a slider is shown
        // but never saved.
        seekBar.setProgress(50);

        // init values
        if ((actionId==R.string.tags_title_sleep_quality)) {
            if (data.getSleepQuality() >= 10) {
                seekBar.setProgress(data.getSleepQuality() - 10);
            }
            else {
                // Unset field: the slider shows the middle default, and the matching stored value
                // 60 (50 + 10) is written at once and marked edited, so the database agrees with
                // what is displayed.
                seekBar.setProgress(50);
                // Each default write opens and closes its own DAO around a single update.
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                if (TrainingFormatter.debugLogging) Log.i(logTag, "Changing sleep quality 60");
                data.setSleepQuality(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_training_performance)) {
            if (data.getTrainingPerformance() >= 10) {
                // This getter does not return an int, so the difference is narrowed to int for
                // setProgress.
                seekBar.setProgress((int) data.getTrainingPerformance() - 10);
            }
            else {
                seekBar.setProgress(50);
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setTrainingPerformance(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_training_rpe)) {
            if (data.getTrainingRpe() >= 10) {
                // The title shows the RPE in steps of ten using integer division: a stored 75
                // gives progress 65 and a title ending in ": 6".
                seekBar.setProgress(data.getTrainingRpe() - 10);
                this.titleView.setText(title + ": " + (data.getTrainingRpe()-10)/10);
            }
            else {
                // RPE starts lower than the other fields: progress 30, stored value 40 and title
                // ": 3", all following stored = progress + 10.
                seekBar.setProgress(30);
                this.titleView.setText(title + ": 3");
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setTrainingRpe(40);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_training_motivation)) {
            if (data.getTrainingMotivation() >= 10) {
                seekBar.setProgress(data.getTrainingMotivation() - 10);
            }
            else {
                seekBar.setProgress(50);
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setTrainingMotivation(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_physical_condition)) {
            if (data.getTrainingPhysicalCondition() >= 10) {
                seekBar.setProgress(data.getTrainingPhysicalCondition() - 10);
            }
            else {
                seekBar.setProgress(50);
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setTrainingPhysicalCondition(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_mental_energy)) {
            // The mental-energy slider reads and writes the energy field.
            if (data.getEnergy() >= 10) {
                seekBar.setProgress(data.getEnergy() - 10);
            }
            else {
                seekBar.setProgress(50);
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setEnergy(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_muscle_soreness)) {
            // The muscle-soreness slider reads and writes the muscles field.
            if (data.getMuscles()>=10) seekBar.setProgress(data.getMuscles()-10);
            else {
                seekBar.setProgress(50);
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setMuscles(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_fatigue)) {
            if (data.getFatigue() >= 10) {
                seekBar.setProgress(data.getFatigue()-10);
            }
            else {
                seekBar.setProgress(50);
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setFatigue(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }
        else if ((actionId==R.string.tags_title_current_lifestyle)) {
            // The current-lifestyle slider reads and writes the stress field.
            if (data.getStress() >= 10) {
                seekBar.setProgress(data.getStress()-10);
            }
            else {
                seekBar.setProgress(50);
                DailySummaryDao summaryDao = new DailySummaryDao(context);
                summaryDao.open();
                data.setStress(60);

                // update
                data.setEdited(1);
                summaryDao.update(data.getId(), data);
                summaryDao.close();
            }
        }

        // change listener
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        DailySummaryDao summaryDao;
                        if ((actionId==R.string.tags_title_sleep_quality)) {
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            if (TrainingFormatter.debugLogging) Log.i(logTag, "Changing sleep quality " + (progress+10));
                            data.setSleepQuality(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_training_performance)) {
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setTrainingPerformance(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_training_rpe)) {
                            if (TrainingFormatter.debugLogging) Log.i(logTag, "changing progress " + progress);
                            // Refreshes the RPE title live using integer division; for example,
                            // progress 47 shows ": 4" and stores 57.
                            SeekBarPreference.this.titleView.setText(title + ": " + (progress/10));
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setTrainingRpe(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_training_motivation)) {
                            // Logs the motivation value from before this change is applied.
                            if (TrainingFormatter.debugLogging) Log.i(logTag, "changing motivation " + data.getTrainingMotivation());
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setTrainingMotivation(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_physical_condition)) {
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setTrainingPhysicalCondition(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_mental_energy)) {
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setEnergy(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_muscle_soreness)) {
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setMuscles(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_fatigue)) {
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setFatigue(progress+10);
                        }
                        else if ((actionId==R.string.tags_title_current_lifestyle)) {
                            summaryDao = new DailySummaryDao(context);
                            summaryDao.open();
                            data.setStress(progress+10);
                        }
                        else return;

                        // Every matching branch above opened summaryDao, so this shared tail marks
                        // the summary edited, saves it by id and closes the DAO.
                        data.setEdited(1);
                        summaryDao.update(data.getId(), data);
                        summaryDao.close();
                    }

                    // Only progress changes are saved, so the start and stop of a touch need no
                    // handling.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );


        return view;
    }
}
