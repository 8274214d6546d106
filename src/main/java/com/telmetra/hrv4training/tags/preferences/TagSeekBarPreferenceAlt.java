/*
 * Shows one labelled seek bar in a preference screen and ties it to a single field of a daily
 * summary record, chosen by the tag title resource id. Building the view displays the field's
 * stored value minus 10 as the bar's progress. When that value is below 10 it counts as
 * unrecorded, so a default is set on the record and saved through a DAO. Afterwards each progress
 * change stores progress + 10 into the same field and saves the record with a freshly opened and
 * closed DAO. The tag id, record and labels must all be set before the view is created.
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

public class TagSeekBarPreferenceAlt extends Preference {


    /**
     * Log tag for the debug lines, which are emitted only while TrainingFormatter.debugLogging is
     * true.
     */
    private static String logTag = "S";
    String leftLabel;
    String centerLabel;
    String rightLabel;
    String titleLabel;
    String summaryLabel;
    /**
     * Title resource id selecting the record field; the default -1 matches no branch, so no value
     * is read or saved and the listener returns at once.
     */
    int tagTitleId = -1;
    Context context;
    /**
     * Modified in place by both view creation and the listener; it must be non-null before
     * onCreateView whenever the tag id is one of the handled ones.
     */
    DailySummary record = null;



    /**
     * The context is retained for the preferences lookup and for every DailySummaryDao created
     * later.
     */
    public TagSeekBarPreferenceAlt(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Method to set the title id of the tag
     */
    public void setTagTitleId(int id)
    {
        // Only recorded here; onCreateView reads it when the view is built.
        tagTitleId = id;
    }

    /**
     * Method to set the reference to the database record
     */

    public void setRecord(DailySummary record)
    {
        // Kept by reference, so field changes made here also reach the caller's object.
        this.record = record;
    }

    /**
     * Method to set the labels of the scale
     */
    public void setLabels(String title, String left, String center, String right)
    {
        // Copied into the text views only during onCreateView.
        leftLabel = left;
        centerLabel = center;
        rightLabel = right;
        titleLabel = title;
    }


    /**
     * Inflates the row, positions the bar from the record, persists a default when needed, then
     * installs the saving listener.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {


        // The superclass result is discarded; the row returned is inflated from the layouts below.
        super.onCreateView(parent);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences sharedPreferences = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        View view = null;
        int nightMode = sharedPreferences.getInt("USE_NIGHT_MODE", 0);

        // The dark layout is chosen only when USE_NIGHT_MODE is exactly 2; a missing key reads as
        // 0 and gives the normal layout.
        if (nightMode == 2) {

            // Inflated with no root, so the view is not attached to the parent here.
            view = layoutInflater.inflate(R.layout.seekbar_preference_dark, null);
        }
        else
        {
            view = layoutInflater.inflate(R.layout.seekbar_preference, null);
        }
        TextView textLeft = (TextView) view.findViewById(R.id.textLeft);
        textLeft.setText(leftLabel);
        TextView textCenter = (TextView) view.findViewById(R.id.textCenter);
        textCenter.setText(centerLabel);
        TextView textRight = (TextView) view.findViewById(R.id.textRight);
        textRight.setText(rightLabel);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        textTitle.setText(titleLabel);

        // Only a non-null, non-empty summaryLabel is written into the summary view.
        if (summaryLabel != null)
        {
            if (summaryLabel.length() > 0)
            {
                TextView textSummary = (TextView) view.findViewById(R.id.textSummary);
                textSummary.setText(summaryLabel);
            }
        }
        // Progress and stored value differ by 10: progress p is stored as p + 10.
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);

        // Initial default display
        seekBar.setProgress(50);

        // Set only by a branch that applies a default; if it stays null, no save happens during
        // view creation.
        DailySummaryDao dailySummaryDao = null;


        // Shows the recorded value; when none was recorded yet, a default is stored in the database.
        if (tagTitleId == R.string.tags_title_sleep_quality)
        {
            // Values below 10 mean nothing is recorded yet: the bar shows 50 and the record gets
            // 60. Example: a stored 5 becomes progress 50 and is saved as 60, while a stored 40
            // shows as progress 30.
            if (record.getSleepQuality() < 10)
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                if (TrainingFormatter.debugLogging) Log.i(logTag, "Changing sleep quality 60" );
                record.setSleepQuality(60);
            }
            else {
                seekBar.setProgress(record.getSleepQuality()-10);
            }

        }

        else if (tagTitleId == R.string.tags_title_training_performance)
        {
            if (!(record.getTrainingPerformance() >= 10))
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setTrainingPerformance(60);
            }
            else {
                // Cast to int before subtracting the offset; a stored 70 shows as progress 60.
                seekBar.setProgress((int) record.getTrainingPerformance()-10);
            }

        }

        else if (tagTitleId == R.string.tags_title_training_rpe)
        {
            if (record.getTrainingRpe() < 10)
            {
                // Training RPE defaults lower than the other tags: progress 30 shown and 40
                // stored.
                seekBar.setProgress(30);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setTrainingRpe(40);
            }
            else {
                seekBar.setProgress(record.getTrainingRpe() -10);
            }

        }
        else if (tagTitleId == R.string.tags_title_training_motivation)
        {
            if (record.getTrainingMotivation() < 10)
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setTrainingMotivation(60);
            }
            else {
                seekBar.setProgress(record.getTrainingMotivation() -10);
            }

        }
        else if (tagTitleId == R.string.tags_title_physical_condition)
        {
            if (record.getTrainingPhysicalCondition() < 10)
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setTrainingPhysicalCondition(60);
            }
            else {
                seekBar.setProgress(record.getTrainingPhysicalCondition() -10);
            }

        }
        else if (tagTitleId == R.string.tags_title_mental_energy)
        {
            if (!(record.getEnergy() >= 10))
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setEnergy(60);
            }
            else {
                seekBar.setProgress(record.getEnergy() -10);
            }

        }
        else if (tagTitleId == R.string.tags_title_muscle_soreness)
        {
            if (record.getMuscles() < 10)
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setMuscles(60);
            }
            else {
                seekBar.setProgress(record.getMuscles()-10);
            }

        }
        else if (tagTitleId == R.string.tags_title_fatigue)
        {
            if (!(record.getFatigue() >= 10))
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setFatigue(60);
            }
            else {
                seekBar.setProgress(record.getFatigue() - 10);
            }

        }
        else if (tagTitleId == R.string.tags_title_current_lifestyle)
        {

            if (record.getStress() < 10)
            {
                seekBar.setProgress(50);
                dailySummaryDao = new DailySummaryDao(context);
                dailySummaryDao.open();
                record.setStress(60);
            }
            else {
                seekBar.setProgress(record.getStress() -10);
            }


        }

        // Persists the default from whichever branch set it, flags the record edited first, then
        // closes the DAO.
        if (dailySummaryDao != null) {
            record.setEdited(1);
            dailySummaryDao.update(record.getId(), record);
            dailySummaryDao.close();
        }


        // Installed after the initial setProgress calls so they do not save; every later change,
        // from touch or code, is saved.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // A separate DAO is opened for each change and closed once the update is done.
                DailySummaryDao mDataSource = null;

                // Mirrors the dispatch in view creation, storing progress + 10; progress 20 saves
                // 30.
                if (tagTitleId == R.string.tags_title_sleep_quality)
                {
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "Changing sleep quality " + (progress + 10) );
                    record.setSleepQuality(progress + 10);

                }

                else if (tagTitleId == R.string.tags_title_training_performance)
                {

                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setTrainingPerformance(progress + 10);

                }

                else if (tagTitleId == R.string.tags_title_training_rpe)
                {
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setTrainingRpe(progress + 10);
                }
                else if (tagTitleId == R.string.tags_title_training_motivation)
                {
                    if (TrainingFormatter.debugLogging) Log.i(logTag, "changing motivation " + record.getTrainingMotivation()  );
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setTrainingMotivation(progress + 10);
                }
                else if (tagTitleId == R.string.tags_title_physical_condition)
                {
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setTrainingPhysicalCondition(progress + 10);
                }
                else if (tagTitleId == R.string.tags_title_mental_energy)
                {
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setEnergy(progress + 10);
                }
                else if (tagTitleId == R.string.tags_title_muscle_soreness)
                {
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setMuscles(progress + 10);
                }
                else if (tagTitleId == R.string.tags_title_fatigue)
                {
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setFatigue(progress + 10);
                }
                else if (tagTitleId == R.string.tags_title_current_lifestyle)
                {
                    mDataSource = new DailySummaryDao(context);
                    mDataSource.open();
                    record.setStress(progress + 10);
                }
                else
                {
                    // No handled tag: return before any DAO is opened, so nothing is written.
                    return;
                }

                    // Runs only when a branch matched and opened mDataSource: mark the record
                    // edited, update it by id, close the DAO.
                    record.setEdited(1);
                    mDataSource.update(record.getId(), record);
                    mDataSource.close();



            }

            // Nothing is needed at touch start or end because each progress step is saved as it
            // happens.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Returned to the preference framework as the row view.
        return view;
    }

}
