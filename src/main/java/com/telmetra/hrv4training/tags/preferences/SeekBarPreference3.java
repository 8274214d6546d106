/*
 * Builds a custom preference row with a titled seek bar and three captions, bound to one numeric
 * field of a daily summary that the setting id chooses. When the view is created, the field's
 * stored value is shown as seek bar progress minus 10. A stored value below 10 counts as unset, so
 * a default is written to the database right away. After that, every progress change adds 10 back
 * and saves the field, with the edited flag, through the summary DAO. The setters must be called
 * before the view is created, because onCreateView reads the fields once.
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
import com.telmetra.hrv4training.data.DailySummaryDao;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

public class SeekBarPreference3 extends Preference {
    /**
     * Holds a string resource id used as a key. For -1 or any id that matches no branch, the seek
     * bar stays at 50 and the listener returns without writing.
     */
    int settingId = -1;
    private static String TAG = "S";
    /**
     * For any matched setting id, this must be set before the view is created, because it is read
     * without a null check.
     */
    DailySummary tagData = null;
    Context context;
    String leftText;
    String centerText;
    String rightText;
    String summary;
    String title;

    public SeekBarPreference3(Context context) {
        super(context);
        this.context = context;
    }

    public void setSettingId(int settingId) {
        this.settingId = settingId;
    }

    public void setTagData(DailySummary ssData) {
        this.tagData = ssData;
    }

    /**
     * These are display captions only, and the code attaches no numeric values to the three
     * positions.
     */
    public void setLabels(String title, String left, String center, String right) {
        this.leftText = left;
        this.centerText = center;
        this.rightText = right;
        this.title = title;
    }



    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int preferencesStyle = 0;
        SharedPreferences sp = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        int displaySettingUseNightMode = sp.getInt("USE_NIGHT_MODE", 0);
        boolean useNightMode = false;
        // Only the stored value 2 selects the dark layout. A missing key reads as 0 and gives the
        // light layout.
        if (displaySettingUseNightMode == 2) {
            useNightMode = true;
        }
        if (useNightMode) {
            preferencesStyle = R.layout.seekbar_preference_dark;

        } else {
            preferencesStyle = R.layout.seekbar_preference;
        }
        View seekbarLayout = inflater.inflate(preferencesStyle, null);


        TextView textLeft = (TextView) seekbarLayout.findViewById(R.id.textLeft);
        textLeft.setText(leftText);
        TextView textCenter= (TextView) seekbarLayout.findViewById(R.id.textCenter);
        textCenter.setText(centerText);
        TextView textRight = (TextView) seekbarLayout.findViewById(R.id.textRight);
        textRight.setText(rightText);
        TextView textTitle = (TextView) seekbarLayout.findViewById(R.id.textTitle);
        textTitle.setText(title);


        // The summary text is applied only when it is non-empty. Otherwise the layout keeps
        // whatever text it defines itself.
        if (summary != null && summary.length() > 0) {
            TextView textSummary = (TextView) seekbarLayout.findViewById(R.id.textSummary);
            textSummary.setText(summary);
        }

        SeekBar seekBar = (SeekBar) seekbarLayout.findViewById(R.id.seekbar);

        // 50 is the progress shown for setting ids that match no branch. It also matches the
        // default of 60 that is written for unset values.
        seekBar.setProgress(50);

        Integer intValue = -1;
        DailySummaryDao ssDao = null;

        // Values below 10 are unset: store a default, otherwise show the stored value
        if (settingId == R.string.tags_title_sleep_quality)	{
            if (tagData.getSleepQuality() < 10) {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                if (TrainingFormatter.debugLogging) {
                    Log.i(TAG, "Changing sleep quality " + 60);
                }
                tagData.setSleepQuality(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
            else {
                intValue = tagData.getSleepQuality();
                seekBar.setProgress(intValue - 10);
            }
        }
        else	if (settingId == R.string.tags_title_training_performance)	{
            if (tagData.getTrainingPerformance() >= 10) {
                // Training performance comes back as a Double, and intValue truncates it. For
                // example, 72.9 becomes 72 and shows as progress 62.
                Double d = tagData.getTrainingPerformance();
                intValue = d.intValue();
                seekBar.setProgress(intValue - 10);
            }
            else {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setTrainingPerformance(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
        }
        else	if (settingId == R.string.tags_title_training_rpe)	{
            if (tagData.getTrainingRpe() < 10) {
                // RPE uses a lower default than the other fields: progress 30 with a stored 40,
                // instead of 50 and 60.
                seekBar.setProgress(30);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setTrainingRpe(40);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
            else {
                intValue = tagData.getTrainingRpe();
                seekBar.setProgress(intValue - 10);
            }
        }
        else	if (settingId == R.string.tags_title_training_motivation)	{
            if (tagData.getTrainingMotivation() < 10) {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setTrainingMotivation(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
            else {
                intValue = tagData.getTrainingMotivation();
                seekBar.setProgress(intValue - 10);
            }
        }
        else	if (settingId == R.string.tags_title_physical_condition)	{
            if (tagData.getTrainingPhysicalCondition() < 10) {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setTrainingPhysicalCondition(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
            else {
                intValue = tagData.getTrainingPhysicalCondition();
                seekBar.setProgress(intValue - 10);
            }
        }
        else	if (settingId == R.string.tags_title_mental_energy)	{
            if (tagData.getEnergy() >= 10) {
                Double d = (double) tagData.getEnergy();
                intValue = d.intValue();
                seekBar.setProgress(intValue - 10);
            }
            else {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setEnergy(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
        }
        else	if (settingId == R.string.tags_title_muscle_soreness)	{
            if (tagData.getMuscles() < 10) {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setMuscles(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
            else {
                intValue = tagData.getMuscles();
                seekBar.setProgress(intValue - 10);
            }
        }
        else	if (settingId == R.string.tags_title_fatigue)	{
            if (tagData.getFatigue() >= 10) {
                Double d = (double) tagData.getFatigue();
                intValue = d.intValue();
                seekBar.setProgress(intValue - 10);
            }
            else {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setFatigue(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
        }
        else	if (settingId == R.string.tags_title_current_lifestyle)	{
            if (tagData.getStress() < 10) {
                seekBar.setProgress(50);
                ssDao = new DailySummaryDao(context);
                ssDao.open();
                tagData.setStress(60);
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }
            else {
                intValue = tagData.getStress();
                seekBar.setProgress(intValue - 10);
            }
        }

        // The listener is attached after the initial setProgress calls, so those calls do not
        // write anything. fromUser is not checked, so any later progress change, whether from the
        // user or from code, is saved.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A DAO is opened, updated and closed for every progress step, so one drag can
                // issue many row updates.
                DailySummaryDao ssDao = null;
                if (settingId == R.string.tags_title_sleep_quality) {
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    if (TrainingFormatter.debugLogging) {
                        Log.i(TAG, "Changing sleep quality " + (progress + 10));
                    }
                    tagData.setSleepQuality(progress + 10);
                }
                else if (settingId == R.string.tags_title_training_performance)	{
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setTrainingPerformance(progress + 10);
                }
                else if (settingId == R.string.tags_title_training_rpe)	{
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setTrainingRpe(progress + 10);
                }
                else if (settingId == R.string.tags_title_training_motivation)	{
                    if (TrainingFormatter.debugLogging) {
                        // This logs the value held before the update below, not the new progress.
                        Log.i(TAG, "changing motivation " + tagData.getTrainingMotivation());
                    }
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setTrainingMotivation(progress + 10);
                }
                else if (settingId == R.string.tags_title_physical_condition)	{
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setTrainingPhysicalCondition(progress + 10);
                }
                else if (settingId == R.string.tags_title_mental_energy)	{
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setEnergy(progress + 10);
                }
                else if (settingId == R.string.tags_title_muscle_soreness)	{
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setMuscles(progress + 10);
                }
                else if (settingId == R.string.tags_title_fatigue)	{
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setFatigue(progress + 10);
                }
                else if (settingId == R.string.tags_title_current_lifestyle)	{
                    ssDao = new DailySummaryDao(context);
                    ssDao.open();
                    tagData.setStress(progress + 10);
                }
                else {
                    // A setting id that matches no branch returns here, before the shared code
                    // below uses ssDao, which is still null at this point.
                    return;
                }
                // Shared tail for every matched branch: set the edited flag, update the row by its
                // id, then close the DAO opened in that branch.
                tagData.setEdited(1);
                ssDao.update(tagData.getId(), tagData);
                ssDao.close();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return seekbarLayout;
    }
}
