/*
 * Measures how polarized the user's training has been. Each day is scored against a user-chosen
 * threshold on heart rate, average watts, RPE or TSS: 0 means no matching training, 1 means at or
 * below the threshold and 2 means above it. The result is the share of 1s among the trained days.
 * onCreate restores or derives the threshold type, threshold value and sport from
 * SharedPreferences, then wires the controls; each change persists the new setting and starts a
 * ThresholdTask. The task runs processData off the UI thread, which reads DailySummary records
 * through BackendlessSync and publishes new lists under the activity's lock. refreshUi then holds
 * the same lock while it paints 28 day circles, the headline percentage and a chart of rolling
 * 28-day percentages.
 */
package com.telmetra.hrv4training.insights;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.MovingAverage;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.data.WorkoutParser;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class Periodization extends AppCompatActivity {

  private static String TAG = "P";
  /**
   * Fallback returned by every prefs.getInt read here when a key is absent; a zero index or zero
   * threshold sends onCreate and the type picker down their default-deriving paths.
   */
  private int defaultInt = 0;

  /**
   * First user returned by UserDao, loaded in onCreate; supplies the birthdate for age-based
   * defaults, the metric flag for chart date labels and the profile sport used when none is
   * stored.
   */
  private UserProfile user;

  /**
   * Written by processData on the worker thread and returned from it; true once the last 90 days
   * hold enough heart-rate or RPE entries.
   */
  private boolean hasData;

  /**
   * Set in onDestroy and read by ThresholdTask.showResult, so a task that finishes after the
   * activity is gone does not open dialogs or touch views.
   */
  private boolean activityDestroyed;

  private MovingAverage movingAverage;

  /**
   * Exactly 28 scores after a successful processData, index 0 being today and index 27 the day 27
   * days earlier; each value is 0.0, 1.0 or 2.0. The whole list is replaced, never edited in
   * place.
   */
  ArrayList<Double> dailyScores = new ArrayList<Double>();

  /**
   * End date of each rolling 28-day window, oldest first; index i pairs with weeklyPolarization[i]
   * and with chart entry x = i.
   */
  ArrayList<Date> dates = new ArrayList<Date>();
  ArrayList<Integer> weeklyPolarization = new ArrayList<Integer>();

  /**
   * Compared directly with the day's heart rate, average watts, rescaled RPE or TSS depending on
   * thresholdType; stays -1 until onCreate assigns it.
   */
  int threshold = -1;
  /**
   * 1-based index into periodization_string_array_threshold: 1 compares heart rate, 2 average
   * watts, 3 RPE and 4 TSS, judging by the getters each branch reads. Stays -1 until onCreate, and
   * every task start requires it to be above 0.
   */
  int thresholdType = -1;

  /**
   * Display name of the selected sport, passed through TrainingFormatter.canonicalActivityName
   * before matching; while it is empty no ThresholdTask is started.
   */
  String currentSport = "";

    /**
     * Dialog themes chosen once in onCreate from the night-mode preference and reused by every
     * AlertDialog and ProgressDialog this activity builds.
     */
    private int alertDialogTheme;
    private int progressDialogTheme;
    boolean nightMode;
    /**
     * Shared by all listeners; every setting change is followed by a synchronous commit, so the
     * stored values are on disk before the recompute starts.
     */
    SharedPreferences.Editor editor;
    /**
     * Items of the sport picker; the picked string becomes currentSport and is stored exactly as
     * shown, including the All entry.
     */
    String[] sportNames;

	private SharedPreferences prefs;
    
    /**
     * Hides both y axes and the legend, so only the bottom x axis with one label per entry index
     * remains. The left axis maximum is fixed at 100, which keeps percentages on the same vertical
     * scale whatever the data. Horizontal drag and pinch zoom are enabled and vertical scaling is
     * disabled.
     */
    private void styleChart(final CombinedChart mChart, final ArrayList<String> weekNumbers3) {

      YAxis rightAxis = mChart.getAxisRight();
      rightAxis.setDrawGridLines(false);
      rightAxis.setDrawAxisLine(false);
      rightAxis.setEnabled(false);

      YAxis leftAxis = mChart.getAxisLeft();
      leftAxis.setDrawGridLines(false);
      leftAxis.setDrawAxisLine(true);
      leftAxis.setEnabled(false);

      XAxis xAxis = mChart.getXAxis();
      xAxis.setDrawGridLines(false);
      xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
      xAxis.setGranularity(1.0f);

      if (nightMode) {
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
      }

         // Chart x values are list indexes, so the float is truncated to an index into
         // weekNumbers3. Any index past the end yields an empty label instead of an exception;
         // with 51 labels, a value of 51.0 prints nothing.
         xAxis.setValueFormatter(new IAxisValueFormatter() {
              @Override
              public String getFormattedValue(float value, AxisBase arg1) {
                  String number = "";
                  if ((int) value < weekNumbers3.size()) {
                      number = weekNumbers3.get((int) value);
                  }
                          return number;
              }
              });

       // One unnamed dataset is drawn, so the legend and the description text carry no information
       // and are blanked.
       mChart.getLegend().setEnabled(false);


       mChart.setDrawGridBackground(false);
       Description description = new Description();
       description.setText("");
       mChart.setDescription(description);
       mChart.setDragEnabled(true);
       mChart.setScaleYEnabled(false);
       mChart.setScaleXEnabled(true);
       mChart.setPinchZoom(true);
       mChart.setDragEnabled(true);
       mChart.setScaleYEnabled(false);
       mChart.setScaleXEnabled(true);
       mChart.setPinchZoom(true);
       mChart.getAxisLeft().setAxisMaximum(100f);
		mChart.getAxisLeft().c(0f);
        // Uses the same dash placeholder as the percentage and explanation labels when nothing has
        // been computed.
        mChart.setNoDataText("-");
    }
    
    
    /**
     * Runs on the UI thread from showResult only after processData returned true. It is
     * synchronized on the activity, the same lock processData takes when swapping in its lists, so
     * it never reads a mix of old and new lists. It paints the threshold text, the 28 day circles,
     * the overall percentage with its explanation and the rolling chart. The success argument is
     * not read, and the method returns true on every path.
     */
    private synchronized boolean refreshUi(boolean success) {

      if (TrainingFormatter.debugLogging) Log.i(TAG, "Refresh UI");

      TextView textViewThreshold = (TextView) findViewById(R.id.editTextThreshold);
      // Shows the threshold processData actually classified against; after the type picker's
      // default path this is the first place the new value appears on screen.
      textViewThreshold.setText("" + threshold);

      // Circle imageDayN shows dailyScores[N-1], so imageDay1 is today and imageDay28 is 27 days
      // back; circleDrawableForZone turns the truncated score into a drawable.
      ImageView ImageDay1 = (ImageView) (findViewById(R.id.imageDay1));
      if (dailyScores.size() >= 0)
				ImageDay1.setImageResource(circleDrawableForZone((int) dailyScores.get(0).doubleValue()));

      ImageView ImageDay2 = (ImageView) (findViewById(R.id.imageDay2));
      if (dailyScores.size() >= 1)
				ImageDay2.setImageResource(circleDrawableForZone((int) dailyScores.get(1).doubleValue()));

      ImageView ImageDay3 = (ImageView) (findViewById(R.id.imageDay3));
      if (dailyScores.size() >= 2)
				ImageDay3.setImageResource(circleDrawableForZone((int) dailyScores.get(2).doubleValue()));

      ImageView ImageDay4 = (ImageView) (findViewById(R.id.imageDay4));
      if (dailyScores.size() >= 3)
				ImageDay4.setImageResource(circleDrawableForZone((int) dailyScores.get(3).doubleValue()));

      ImageView ImageDay5 = (ImageView) (findViewById(R.id.imageDay5));
      if (dailyScores.size() >= 4)
				ImageDay5.setImageResource(circleDrawableForZone((int) dailyScores.get(4).doubleValue()));

      ImageView ImageDay6 = (ImageView) (findViewById(R.id.imageDay6));
      if (dailyScores.size() >= 5)
				ImageDay6.setImageResource(circleDrawableForZone((int) dailyScores.get(5).doubleValue()));

      ImageView ImageDay7 = (ImageView) (findViewById(R.id.imageDay7));
      if (dailyScores.size() >= 6)
				ImageDay7.setImageResource(circleDrawableForZone((int) dailyScores.get(6).doubleValue()));

      ImageView ImageDay8 = (ImageView) (findViewById(R.id.imageDay8));
      if (dailyScores.size() >= 7)
				ImageDay8.setImageResource(circleDrawableForZone((int) dailyScores.get(7).doubleValue()));

      ImageView ImageDay9 = (ImageView) (findViewById(R.id.imageDay9));
      if (dailyScores.size() >= 8)
				ImageDay9.setImageResource(circleDrawableForZone((int) dailyScores.get(8).doubleValue()));

      ImageView ImageDay10 = (ImageView) (findViewById(R.id.imageDay10));
      if (dailyScores.size() >= 9)
				ImageDay10.setImageResource(circleDrawableForZone((int) dailyScores.get(9).doubleValue()));

      ImageView ImageDay11 = (ImageView) (findViewById(R.id.imageDay11));
      if (dailyScores.size() >= 10)
				ImageDay11.setImageResource(circleDrawableForZone((int) dailyScores.get(10).doubleValue()));

      ImageView ImageDay12 = (ImageView) (findViewById(R.id.imageDay12));
      if (dailyScores.size() >= 11)
				ImageDay12.setImageResource(circleDrawableForZone((int) dailyScores.get(11).doubleValue()));

      ImageView ImageDay13 = (ImageView) (findViewById(R.id.imageDay13));
      if (dailyScores.size() >= 12)
				ImageDay13.setImageResource(circleDrawableForZone((int) dailyScores.get(12).doubleValue()));

      ImageView ImageDay14 = (ImageView) (findViewById(R.id.imageDay14));
      if (dailyScores.size() >= 13)
				ImageDay14.setImageResource(circleDrawableForZone((int) dailyScores.get(13).doubleValue()));

      ImageView ImageDay15 = (ImageView) (findViewById(R.id.imageDay15));
      if (dailyScores.size() >= 14)
				ImageDay15.setImageResource(circleDrawableForZone((int) dailyScores.get(14).doubleValue()));

      ImageView ImageDay16 = (ImageView) (findViewById(R.id.imageDay16));
      if (dailyScores.size() >= 15)
				ImageDay16.setImageResource(circleDrawableForZone((int) dailyScores.get(15).doubleValue()));

      ImageView ImageDay17 = (ImageView) (findViewById(R.id.imageDay17));
      if (dailyScores.size() >= 16)
				ImageDay17.setImageResource(circleDrawableForZone((int) dailyScores.get(16).doubleValue()));

      ImageView ImageDay18 = (ImageView) (findViewById(R.id.imageDay18));
      if (dailyScores.size() >= 17)
				ImageDay18.setImageResource(circleDrawableForZone((int) dailyScores.get(17).doubleValue()));

      ImageView ImageDay19 = (ImageView) (findViewById(R.id.imageDay19));
      if (dailyScores.size() >= 18)
				ImageDay19.setImageResource(circleDrawableForZone((int) dailyScores.get(18).doubleValue()));

      ImageView ImageDay20 = (ImageView) (findViewById(R.id.imageDay20));
      if (dailyScores.size() >= 19)
				ImageDay20.setImageResource(circleDrawableForZone((int) dailyScores.get(19).doubleValue()));

      ImageView ImageDay21 = (ImageView) (findViewById(R.id.imageDay21));
      if (dailyScores.size() >= 20)
				ImageDay21.setImageResource(circleDrawableForZone((int) dailyScores.get(20).doubleValue()));

      ImageView ImageDay22 = (ImageView) (findViewById(R.id.imageDay22));
      if (dailyScores.size() >= 21)
				ImageDay22.setImageResource(circleDrawableForZone((int) dailyScores.get(21).doubleValue()));

      ImageView ImageDay23 = (ImageView) (findViewById(R.id.imageDay23));
      if (dailyScores.size() >= 22)
				ImageDay23.setImageResource(circleDrawableForZone((int) dailyScores.get(22).doubleValue()));

      ImageView ImageDay24 = (ImageView) (findViewById(R.id.imageDay24));
      if (dailyScores.size() >= 23)
				ImageDay24.setImageResource(circleDrawableForZone((int) dailyScores.get(23).doubleValue()));

      ImageView ImageDay25 = (ImageView) (findViewById(R.id.imageDay25));
      if (dailyScores.size() >= 24)
				ImageDay25.setImageResource(circleDrawableForZone((int) dailyScores.get(24).doubleValue()));

      ImageView ImageDay26 = (ImageView) (findViewById(R.id.imageDay26));
      if (dailyScores.size() >= 25)
				ImageDay26.setImageResource(circleDrawableForZone((int) dailyScores.get(25).doubleValue()));

      ImageView ImageDay27 = (ImageView) (findViewById(R.id.imageDay27));
      if (dailyScores.size() >= 26)
				ImageDay27.setImageResource(circleDrawableForZone((int) dailyScores.get(26).doubleValue()));

      ImageView ImageDay28 = (ImageView) (findViewById(R.id.imageDay28));
      if (dailyScores.size() >= 27)
				ImageDay28.setImageResource(circleDrawableForZone((int) dailyScores.get(27).doubleValue()));

      // low counts days scored 1 and total counts days scored 1 or 2. Untrained days (0) are left
      // out of both counts, so the percentage is taken over training days only.
      float low = 0f;
      float total = 0f;
			for (int i = 0; i < dailyScores.size(); i++) {
				if ((int) dailyScores.get(i).doubleValue() == 1)
					low++;
				if ((int) dailyScores.get(i).doubleValue() > 0)
					total++;
			}

      TextView labelPeriodizationPercentage = (TextView) findViewById(R.id.labelPeriodizationPercentage);
      TextView labelPeriodizationExplanation = (TextView) findViewById(R.id.labelPeriodizationExplanation);

			// Example: 24 trained days with 17 at or below the threshold give (17/24)*100 = 70.8,
			// truncated to 70, which is above 65 and selects the well-polarized text. 14 of 24
			// give 58 and select the almost-polarized text.
			if (total > 0) {
				int currPercentage = (int) ((low / total) * 100.0f);
        labelPeriodizationPercentage.setText(currPercentage + "%");

        String explanation = "-";
        // Bands on the truncated integer: above 65 is well polarized, 56 to 65 is almost
        // polarized, and 55 or lower is badly polarized.
        if (currPercentage > 65) {
          explanation = getString(R.string.insights_periodization_well_polarized);
        } else if (currPercentage > 55) {
          explanation = getString(R.string.insights_periodization_almost_polarized);
        } else {
          explanation = getString(R.string.insights_periodization_badly_polarized);
        }

        labelPeriodizationExplanation.setText(explanation);

			} else {
        // With no trained day in the 28, no percentage is computed and both labels fall back to a
        // dash.
        labelPeriodizationPercentage.setText("-");
        labelPeriodizationExplanation.setText("-");
			}

      Log.i(TAG, weeklyPolarization.size() + " elements");

      // The chart needs at least three points; a successful processData always supplies 51, so the
      // chart is drawn whenever this method runs after one.
      if (weeklyPolarization.size()>2) {
        try {
          DateFormat df = new DateFormat();
          CombinedChart mChart = (CombinedChart) findViewById(R.id.chartPolarization);
          ArrayList<Entry> weekPolarization2 = new ArrayList<Entry>();
          ArrayList<String> weekNumbers2 = new ArrayList<String>();

          // Each entry's x is its list index, so x = 0 is the oldest window. Its label is that
          // window's end date, formatted day-first when user.getMetric() is 1 and month-first
          // otherwise.
          for (int y2 = 0; y2 < weeklyPolarization.size(); y2++) {

            if (TrainingFormatter.debugLogging) Log.i(TAG, "" + dates.get(y2) + " add " + weeklyPolarization.get(y2).floatValue());

            weekPolarization2.add(new Entry(y2, weeklyPolarization.get(y2)));
            Date currDate = dates.get(y2);

            if (user.getMetric() == 1)
              weekNumbers2.add("" + df.format("dd/MM", currDate));
            else
              weekNumbers2.add("" + df.format("MM/dd", currDate));

          }

          // A single filled line in the low-polarization colour. Values are drawn above the
          // points, and PolarizationValueFormatter decides which of them get a label.
          LineDataSet set2 = new LineDataSet(weekPolarization2, "");

          set2.setColor(ContextCompat.getColor(this, R.color.color_polarization_low));
          set2.setFillColor(ContextCompat.getColor(this, R.color.color_polarization_low));
          set2.setFillAlpha(255);
          set2.setDrawValues(true);
          set2.setLineWidth(4f);
          set2.setValueTextSize(12f);
          set2.setDrawCircles(false);
          set2.setDrawFilled(true);

          // A new formatter is made per refresh; it holds no data, only a number format.
          PolarizationValueFormatter custom = new PolarizationValueFormatter();

          set2.setValueFormatter(custom);
          if (!nightMode)
				set2.setValueTextColor(ContextCompat.getColor(this, R.color.color_dark_gray));
          else
				set2.setValueTextColor(ContextCompat.getColor(this, R.color.color_light_gray));


          // Receives the label list built above, so axis index i reads weekNumbers2[i], the end
          // date of window i.
          styleChart(mChart, weekNumbers2);

          CombinedData data2 = new CombinedData();

          LineData data_line2 = new LineData();
          data_line2.addDataSet(set2);

          data2.setData(data_line2);

          // notifyDataSetChanged makes the chart recompute its bounds for the new entries before
          // invalidate schedules the redraw.
          mChart.setData(data2);
          mChart.notifyDataSetChanged();
          mChart.invalidate();
        } catch (Exception e) {e.printStackTrace();}

      }



			return true;

		}


    /**
     * Runs on the ThresholdTask worker thread and reads threshold, thresholdType and currentSport
     * as they stand when it runs. It first checks that the last 90 days hold enough data, then
     * builds the 28 daily scores and the 51 rolling-window percentages into local lists. All three
     * lists are swapped into the fields in one synchronized block. It returns hasData; when that
     * is false, the fields keep their previous contents and refreshUi is not called.
     */
    private boolean processData() {

      if (TrainingFormatter.debugLogging) Log.i(TAG, "processData");

      // The window is measured from DateUtils.now() each time, so a run after midnight covers a new
      // set of days.
      Date today = DateUtils.now();
      // Goes 90 days back in minutes, 90*24*60 = 129600. The loop adds 1 to 90 days to this date,
      // so it visits the 90 days ending today, today included.
      Date last = DateUtils.addMinutes(today, -90 * 24 * 60);

      int times = 0;
      int entries = 0;
      int entries2 = 0;
      while (times < 90) {
        times++;
        Date lastDay = DateUtils.addMinutes(last, times * 24 * 60);

        DailySummary currSummary = BackendlessSync.getSummaryForDate(lastDay, this);

        // A day counts toward entries when its average heart rate is positive and toward entries2
        // when its RPE is positive; a day with both counts in both, and a day with no summary
        // counts in neither.
        if (currSummary!=null)   {
          if (currSummary.getTrainingAvgHeartrate()>0.0) entries++;
          if (currSummary.getTrainingRpe()>0) entries2++;
        }

      }

      if (TrainingFormatter.debugLogging) Log.i(TAG, "Entries "+entries);

      // Either count alone reaching TrainingFormatter.monthsB is enough, so RPE-only users can
      // qualify without any heart-rate data.
      if (entries >= TrainingFormatter.monthsB || entries2 >= TrainingFormatter.monthsB)
        hasData = true;
      else
        hasData = false;


      if (hasData) {

          // This local list shadows the field, so refreshUi keeps seeing the previous scores until
          // the synchronized swap at the end.
          ArrayList<Double> dailyScores = new ArrayList<Double>();

          Date raceDate = DateUtils.now();


          // Classify each of the last 28 days: 0 = no training, 1 = below threshold, 2 = above threshold
          int offset = 0;

          while (offset<28) {

            // offset 0 is today, so the k-th score added, dailyScores[k], describes the day k days
            // before now.
            DailySummary currSummary = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(raceDate, -offset*24*60), this);

            if (currSummary != null) {

              String string_sport = currSummary.getTrainingType();

              // This is the canonical name of the selected sport, not of the summary. It is
              // compared below with the summary's training type and with its parsed workouts.
              String string_sport_english = TrainingFormatter.canonicalActivityName(currentSport);

              if (TrainingFormatter.debugLogging) Log.i(TAG, "string_sport " + currentSport + " string_sport_english " + string_sport_english);

              // A day is classified when any of these hold: its parsed workouts contain the sport,
              // the selection is All, the summary has no training type, or its type equals the
              // sport ignoring case. Combined days also match: Running-Biking or Biking-Swimming
              // with bike time for Biking, and Running-Biking or Running-Swimming with run time
              // for Running. Any other day scores 0.
              boolean continue_training = (WorkoutParser.containsSport(WorkoutParser.parseWorkouts(currSummary), string_sport_english)
                                                                                                              || string_sport_english.equalsIgnoreCase("All")
                                                                                                              || ((string_sport==null) ||
                                                                                                              (string_sport.equalsIgnoreCase(string_sport_english)
                                                                                                              ||  (((string_sport.equalsIgnoreCase("Running-Biking") || string_sport.equalsIgnoreCase("Biking-Swimming")) && string_sport_english.equalsIgnoreCase("Biking")
                                                                                                             && currSummary.getTrainingTimeBike() > 0)
                                                                                                              || (( string_sport.equalsIgnoreCase("Running-Biking") || string_sport.equalsIgnoreCase("Running-Swimming") ) && string_sport_english.equalsIgnoreCase("Running")
                                                                                                              && currSummary.getTrainingTimeRun() > 0)))));

              if (continue_training) {
                  if (TrainingFormatter.debugLogging) Log.i(TAG, "continue_training ");

                  if (thresholdType == 1) {

                    // Starts from the whole-session average heart rate; a sport-specific average
                    // replaces it when the selected sport has one above zero.
                    double heart_rate_to_use = currSummary.getTrainingAvgHeartrate();

                    if (string_sport_english.equalsIgnoreCase("Running") && currSummary.getTrainingAvgHeartrateRun() > 0)
                      heart_rate_to_use = currSummary.getTrainingAvgHeartrateRun();

                    if (string_sport_english.equalsIgnoreCase("Biking") && currSummary.getTrainingAvgHrBike() > 0)
                      heart_rate_to_use = currSummary.getTrainingAvgHrBike();

                    if (string_sport_english.equalsIgnoreCase("Swimming") && currSummary.getTrainingAvgHeartrateSwim() > 0)
                      heart_rate_to_use = currSummary.getTrainingAvgHeartrateSwim();
                    else {
                      // These fallbacks belong to the else of the swimming test, so they run for
                      // every case except a swimming selection with a swim average. Whichever of
                      // the run or bike averages is the only nonzero one wins. For example, a run
                      // average of 0 and a bike average of 140 give 140 even when Running is
                      // selected.
                      if (currSummary.getTrainingAvgHeartrateRun() == 0 && currSummary.getTrainingAvgHrBike() > 0)
                        heart_rate_to_use = currSummary.getTrainingAvgHrBike();

                      if (currSummary.getTrainingAvgHrBike() == 0 && currSummary.getTrainingAvgHeartrateRun() > 0)
                        heart_rate_to_use = currSummary.getTrainingAvgHeartrateRun();
                    }

                    if (TrainingFormatter.debugLogging) Log.i(TAG, "heart_rate_to_use " + heart_rate_to_use);

                    // Equality counts as below: against threshold 146, an average of 146 scores 1
                    // and 147 scores 2, while a day without a heart rate scores 0.
                    if (heart_rate_to_use > 0 && heart_rate_to_use > threshold)
                      dailyScores.add(new Double(+2.0));
                    else if (heart_rate_to_use > 0 && heart_rate_to_use <= threshold)
                      dailyScores.add(new Double(+1.0));
                    else
                      dailyScores.add(new Double(0.0));
                  } else if (thresholdType == 2) {
                    if (currSummary.getTrainingAvgWatts() > 0 && currSummary.getTrainingAvgWatts() > threshold)
                      dailyScores.add(new Double(+2.0));
                    else if (currSummary.getTrainingAvgWatts() > 0 && currSummary.getTrainingAvgWatts() <= threshold)
                      dailyScores.add(new Double(+1.0));
                    else
                      dailyScores.add(new Double(0.0));

			 		  } else if (thresholdType == 3) {
                    // RPE is rescaled as (rpe-10)/10 before comparing, so a stored 80 becomes 7.0.
                    // That scores 2 against threshold 6 and 1 against threshold 7.
                    if (currSummary.getTrainingRpe() > 0 && (currSummary.getTrainingRpe()-10.0)/10.0 > threshold)
                      dailyScores.add(new Double(+2.0));
                     else if (currSummary.getTrainingRpe() > 0 && (currSummary.getTrainingRpe()-10.0)/10.0 <= threshold)
                      dailyScores.add(new Double(+1.0));
                     else
                      dailyScores.add(new Double(0.0));

			 		  } else if (thresholdType == 4) {
                       // TSS is compared as stored, with the same rule that equality counts as
                       // below and zero means untrained.
                       if (currSummary.getTss() > 0 && currSummary.getTss() > threshold)
                        dailyScores.add(new Double(+2.0));
                       else if (currSummary.getTss() > 0 && currSummary.getTss() <= threshold)
                        dailyScores.add(new Double(+1.0));
                       else
                        dailyScores.add(new Double(0.0));

              }

              } else {

                // Sport did not match, so the day is treated like a rest day; this keeps one score
                // per day and the list at exactly 28.
                dailyScores.add(new Double(0.0));

           }
            } else {

              // No summary for the date also scores 0, so gaps in the data lower neither low nor
              // total.
              dailyScores.add(new Double(0.0));

           }

          offset++;
        }

        ArrayList<Date> dates = new ArrayList<Date>();
        ArrayList<Integer> weeklyPolarization = new ArrayList<Integer>();

        Date legendDate = DateUtils.now();

          // y takes 0, 14, ..., 700, which gives 51 windows; the oldest ends 700 days before
          // today.
          int numElements = 702;

          int round = 14;

          // Polarization percentage of a 28-day window, stepping back 14 days at a time
          for (int y = 0; y < numElements; y = y + round) {

            ArrayList<Double> weekDailyScores = new ArrayList<Double>();

            // Minute offset of the window's end day, for example y = 14 gives -20160.
            int offsetMins = (y * -24 * 60);

            Date currDate = DateUtils.addMinutes(legendDate, offsetMins);

            // Inserting at the front as y grows leaves dates oldest first; weeklyPolarization is
            // built the same way, so both stay index-aligned.
            dates.add(0, currDate);

            int offset2 = 0;

            // Each window covers the 28 days ending at currDate; consecutive windows share 14
            // days, so a single session can affect two points on the chart.
            while (offset2 < 28) {

                DailySummary currSummary = BackendlessSync.getSummaryForDate(DateUtils.addMinutes(legendDate, -offset2 * 24 * 60 + offsetMins), this);

                if (currSummary != null) {

                  String string_sport = currSummary.getTrainingType();

                  String string_sport_english = TrainingFormatter.canonicalActivityName(currentSport);

                  // Same sport test as for the daily scores, except that the parsed workout list
                  // is not consulted here.
                  boolean continue_training = (string_sport_english.equalsIgnoreCase("All")
                                                                                            || ((string_sport==null) ||
                                                                                            (string_sport.equalsIgnoreCase(string_sport_english)
                                                                                            ||  (((string_sport.equalsIgnoreCase("Running-Biking") || string_sport.equalsIgnoreCase("Biking-Swimming")) && string_sport_english.equalsIgnoreCase("Biking")
                                                                                           && currSummary.getTrainingTimeBike() > 0)
                                                                                            || (( string_sport.equalsIgnoreCase("Running-Biking") || string_sport.equalsIgnoreCase("Running-Swimming") ) && string_sport_english.equalsIgnoreCase("Running")
                                                                                            && currSummary.getTrainingTimeRun() > 0)))));

                    if (continue_training) {



                      if (thresholdType == 1) {

                          // Only the sport-specific override applies here; the run and bike
                          // fallback used for the daily scores is not repeated.
                          double heart_rate_to_use = currSummary.getTrainingAvgHeartrate();

                          if (string_sport_english.equalsIgnoreCase("Running") && currSummary.getTrainingAvgHeartrateRun() > 0)
                                  heart_rate_to_use = currSummary.getTrainingAvgHeartrateRun();

                          if (string_sport_english.equalsIgnoreCase("Biking") && currSummary.getTrainingAvgHrBike() > 0)
                            heart_rate_to_use = currSummary.getTrainingAvgHrBike();

                          if (string_sport_english.equalsIgnoreCase("Swimming") && currSummary.getTrainingAvgHeartrateSwim() > 0)
                            heart_rate_to_use = currSummary.getTrainingAvgHeartrateSwim();


                          if (heart_rate_to_use > 0 && heart_rate_to_use > threshold)
                              weekDailyScores.add(new Double(+2.0));
                          else if (heart_rate_to_use > 0 && heart_rate_to_use <= threshold)
                              weekDailyScores.add(new Double(+1.0));
                          else
                              weekDailyScores.add(new Double(0.0));
                        } else if (thresholdType == 2) {

                          if (currSummary.getTrainingAvgWatts() > 0 && currSummary.getTrainingAvgWatts() > threshold)
                              weekDailyScores.add(new Double(+2.0));
                          else if (currSummary.getTrainingAvgWatts() > 0 && currSummary.getTrainingAvgWatts() <= threshold)
                              weekDailyScores.add(new Double(+1.0));
                          else
                            weekDailyScores.add(new Double(0.0));

						 		  } else if (thresholdType == 3) {
                      if (currSummary.getTrainingRpe() > 0 && (currSummary.getTrainingRpe()-10.0)/10.0 > threshold)
                            weekDailyScores.add(new Double(+2.0));
                      else if (currSummary.getTrainingRpe() > 0 && (currSummary.getTrainingRpe()-10.0)/10.0 <= threshold)
                            weekDailyScores.add(new Double(+1.0));
                      else
                            weekDailyScores.add(new Double(0.0));

 			 					  } else if (thresholdType == 4) {
                                  if (currSummary.getTss() > 0 && currSummary.getTss() > threshold)
                                    weekDailyScores.add(new Double(+2.0));
                                  else if (currSummary.getTss() > 0 && currSummary.getTss() <= threshold)
                                    weekDailyScores.add(new Double(+1.0));
                                  else
                                    weekDailyScores.add(new Double(0.0));

                         }

                      } else {

                        weekDailyScores.add(new Double(0.0));

                     }
                } else
                    weekDailyScores.add(new Double(0.0));
                   

                offset2++;
            }

            // Same counting as in refreshUi: the percentage covers the trained days of the window
            // only.
            float low = 0;
            float total = 0;

            for (int i = 0; i < weekDailyScores.size(); i++) {
                if ((int) weekDailyScores.get(i).doubleValue() == 1)
                    low++;
                if ((int) weekDailyScores.get(i).doubleValue() > 0)
                    total++;
            }

            // A window with no training records 0 instead of being skipped, so the 51 percentages
            // stay aligned with the 51 dates.
            if (total > 0) {
                int percentage = (int) ((low / total) * 100.0f);
                weeklyPolarization.add(0, percentage);
            } else
                weeklyPolarization.add(0, 0);


         }

        // Publishes the three lists together while holding the activity lock that refreshUi also
        // holds.
        synchronized (this) {
            this.dailyScores = dailyScores;
            this.dates = dates;
            this.weeklyPolarization = weeklyPolarization;
        }

    }

	return hasData;

	}
	
    /**
     * Prepares theme, user, threshold type, threshold value and sport before any listener can
     * fire. The first ThresholdTask starts either at the end of this method or from the intro
     * dialog, so all of these fields are assigned before processData reads them.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insights_periodization);


      prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
      this.editor = prefs.edit();

      int tempNight = prefs.getInt("USE_NIGHT_MODE", 0);
      // Only a stored value of 2 turns on night mode, which recolours the background, text, picker
      // buttons and the first block, and selects the dark dialog themes.
      nightMode = (tempNight == 2);
      if (nightMode) {
        alertDialogTheme = R.style.AlertDialogDark;
        progressDialogTheme = R.style.CustomAlertDialogNight;
        int colorMain = ThemeHelper.getLightColorAlt(this);
        int colorActive = ThemeHelper.getDarkColorAlt(this);
        RelativeLayout rl_main = (RelativeLayout) findViewById(R.id.activity_periodization);
        rl_main.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));
        ThemeHelper.setTextColorRecursive(rl_main, colorMain, ContextCompat.getColor(this, R.color.color_bkg_dark));
        Button inputSettings = (Button) findViewById(R.id.buttonPeriodizationSport);
        inputSettings.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
        Button inputSettings2 = (Button) findViewById(R.id.buttonPeriodizationThreshold);
        inputSettings2.setBackground(ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));

        LinearLayout blockNMRestingHRLabel = (LinearLayout) findViewById(R.id.layout_periodization1);
        blockNMRestingHRLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));

      } else {
        alertDialogTheme = R.style.AlertDialogLight;
        progressDialogTheme = R.style.CustomAlertDialogLight;
      }

    movingAverage = new MovingAverage(28);

	setTitle(R.string.insights_periodization_intro_title);
    
    UserDao userDao = new UserDao(this);                    
    userDao.open();                      
    // Takes the first stored user, so at least one user record is expected to exist when this
    // screen opens.
    this.user = userDao.getAllUsers().get(0);
    userDao.close();

        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Slot 0 holds the "All" entry, followed by every sport of the resource list in sorted order.
        String[] sports = TrainingStatistics.sortedCopy(getResources().getStringArray(R.array.background_string_array_sports));
        sportNames = new String[sports.length + 1];
        sportNames[0] = getString(R.string.global_all);
        for (int i = 1; i <= sports.length; i++)
            sportNames[i] = sports[i - 1];
	
        final Button buttonSport = (Button) findViewById(R.id.buttonPeriodizationSport);
        final Button buttonThreshold = (Button) findViewById(R.id.buttonPeriodizationThreshold);
        final TextView editTextThreshold = (TextView) findViewById(R.id.editTextThreshold);

        // A stored index above 0 is reused; if it exceeds the array length it falls back to 1, and
        // any exception while reading it also falls back to 1. With no stored index, type 1 is
        // used.
        if (prefs.getInt("PERIODIZATION_SELECTED_INDEX_THRESHOLD", defaultInt) > 0) {
            try {
				
                thresholdType = prefs.getInt("PERIODIZATION_SELECTED_INDEX_THRESHOLD", defaultInt);

                String[] thresholds = getResources().getStringArray(R.array.periodization_string_array_threshold);
		
                 if (thresholds.length<thresholdType)
                 thresholdType = 1;

                 // The button label is taken 1-based from the array; type 3 shows thresholds[2].
                 buttonThreshold.setText(thresholds[thresholdType - 1]);
            
            } catch (Exception e) {

				thresholdType = 1;
				String[] thresholds = getResources().getStringArray(R.array.periodization_string_array_threshold);

				if (thresholds.length < thresholdType)
					thresholdType = 1;

				buttonThreshold.setText(thresholds[thresholdType - 1]);
			}
        } else {
                
            	thresholdType = 1;
                String[] thresholds = getResources().getStringArray(R.array.periodization_string_array_threshold);

                 if (thresholds.length<thresholdType)
                	 thresholdType = 1;

                 buttonThreshold.setText(thresholds[thresholdType - 1]);
        }

			// A stored value for the current type is used only when it is greater than 1.
			// Otherwise a default is derived from the last 90 days and then stored.
			if (thresholdType == 1
					&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", defaultInt) > 1) {

				threshold = prefs.getInt(
						"PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", defaultInt);
				editTextThreshold.setText("" + threshold);

			} else if (thresholdType == 2
					&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", defaultInt) > 1) {

				threshold = prefs.getInt(
						"PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", defaultInt);
				editTextThreshold.setText("" + threshold);

			} else if (thresholdType == 3
					&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", defaultInt) > 1) {

				threshold = prefs.getInt(
						"PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", defaultInt);
				editTextThreshold.setText("" + threshold);

			} else if (thresholdType == 4
					&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", defaultInt) > 1) {

				threshold = prefs.getInt(
						"PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", defaultInt);
				editTextThreshold.setText("" + threshold);

			} else {

				Date today = DateUtils.now();
				Date last = DateUtils.addMinutes(today, -90 * 24 * 60);

				int times = 0;
				double threshold2 = 0;
				// Keeps the highest plausible value over the 90 days: maximum heart rate below
				// 220, average watts below 650, rescaled RPE, or TSS below 1000. Values at or
				// above these caps are ignored.
				while (times < 90) {
					times++;
					Date lastDay = DateUtils.addMinutes(last, times * 24 * 60);

					DailySummary currSummary = BackendlessSync.getSummaryForDate(lastDay, this);

					if (currSummary != null) {

						Log.i(TAG, "currSummary " + currSummary.getTrainingMaxHeartrate());

						if (thresholdType == 1 && currSummary.getTrainingMaxHeartrate() > 0) {
							if (currSummary.getTrainingMaxHeartrate() > threshold2 && currSummary.getTrainingMaxHeartrate() < 220)
								threshold2 = currSummary.getTrainingMaxHeartrate();

						} else if (thresholdType == 2 && currSummary.getTrainingAvgWatts() > 0) {
							if (currSummary.getTrainingAvgWatts() > threshold2 && currSummary.getTrainingAvgWatts() < 650)
								threshold2 = currSummary.getTrainingAvgWatts();

						} else if (thresholdType == 3 && currSummary.getTrainingRpe() > 0) {
							if ((currSummary.getTrainingRpe()-10.0)/10.0 > threshold2)
								threshold2 = (currSummary.getTrainingRpe()-10.0)/10.0;
						} else if (thresholdType == 4 && currSummary.getTss() > 0) {
							if (currSummary.getTss() > threshold2 && currSummary.getTss() < 1000)
								threshold2 = currSummary.getTss();

						}
					}
				}

				// A peak below 2 means there is no usable history. Heart rate then falls back to
				// 220 minus the age when the age lies strictly between 15 and 99, so age 40 gives
				// 180, and to 180 otherwise. The other types use fixed values.
				if (threshold2 < 2) {
					// Age comes from the absolute gap between user.getBirthdate() and now, truncated to whole
					// 365-day years by the integer division before the cast.
					float ageInYears = (float) Math.abs(((user.getBirthdate().getTime() - DateUtils.now().getTime())) / 1000 / 60 / 60 / 24 / 365);

					// If unrealistic set selected default
					if (thresholdType == 1) {
						if (ageInYears > 15 && ageInYears < 99)
							threshold2 = (220 - ageInYears);
						else
							threshold2 = 180;
					} else if (thresholdType == 2)
						threshold2 = 200;
					else if (thresholdType == 3)
						threshold2 = 8;
					else if (thresholdType == 4)
						threshold2 = 150;
				}

				// Default threshold: 77% of the highest recent value
				threshold = (int) (0.77 * threshold2);

				// Example: a 90-day maximum heart rate of 190 gives (int)(0.77*190) = 146, and the
				// fixed TSS fallback of 150 gives 115.
				editTextThreshold.setText("" + threshold);

				// Storing under the key for the current type means the next launch takes the
				// stored-value branch and skips this scan.
				if (thresholdType == 1)
					editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", threshold);
				else if (thresholdType == 2)
					editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", threshold);
				else if (thresholdType == 3)
					editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", threshold);
				else if (thresholdType == 4)
					editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", threshold);

				editor.commit();
			}

			// A stored sport that is not empty takes priority. Otherwise the user's sport from the
			// profile (user.getSport()) is used.
			if (prefs.getString("PERIODIZATION_SELECTED_CURRENT_SPORT", "").length() > 0)

				try {
					// A stored sport name is used without checking it against sportNames.
					currentSport = prefs.getString("PERIODIZATION_SELECTED_CURRENT_SPORT", "");
					buttonSport.setText(currentSport);
				} catch (Exception e) {
					// Any failure while reading the stored sport falls back to the profile sport,
					// just as an empty stored value does.
					currentSport = user.getSport();
					buttonSport.setText(currentSport);
				}
			else {
				currentSport = user.getSport();
				buttonSport.setText(currentSport);
			}

			Button buttonPeriodizationBlog = (Button) findViewById(R.id.buttonPeriodizationBlog);

			Button buttonThresholdDecreaseOne = (Button) findViewById(R.id.buttonThresholdDecreaseOne);
			Button buttonThresholdIncreaseOne = (Button) findViewById(R.id.buttonThresholdIncreaseOne);
			Button buttonThresholdDecreaseTen = (Button) findViewById(R.id.buttonThresholdDecreaseTen);
			Button buttonThresholdIncreaseTen = (Button) findViewById(R.id.buttonThresholdIncreaseTen);

			// All four step buttons follow one flow: change threshold by 1 or 10, store it under
			// the key for the current type, commit, and recompute. The recompute starts only when
			// a type is set and a sport is chosen.
			buttonThresholdDecreaseOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					threshold = threshold - 1;

					if (thresholdType == 1)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", threshold);
					else if (thresholdType == 2)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", threshold);
					else if (thresholdType == 3)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", threshold);
					else if (thresholdType == 4)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", threshold);

					editor.commit();

					// Each recompute runs the whole of processData again with the new threshold,
					// including all the summary lookups, instead of rescoring cached data.
					if (thresholdType > 0 && currentSport.length()>0)
						new ThresholdTask().execute();

				}
			});

			buttonThresholdIncreaseOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					threshold = threshold + 1;

					if (thresholdType == 1)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", threshold);
					else if (thresholdType == 2)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", threshold);
					else if (thresholdType == 3)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", threshold);
					else if (thresholdType == 4)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", threshold);

					editor.commit();

					if (thresholdType > 0 && currentSport.length()>0)
						new ThresholdTask().execute();

				}
			});

			buttonThresholdDecreaseTen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					threshold = threshold - 10;

					if (thresholdType == 1)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", threshold);
					else if (thresholdType == 2)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", threshold);
					else if (thresholdType == 3)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", threshold);
					else if (thresholdType == 4)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", threshold);

					editor.commit();

					if (thresholdType > 0 && currentSport.length()>0)
						new ThresholdTask().execute();

				}
			});

			buttonThresholdIncreaseTen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					threshold = threshold + 10;

					if (thresholdType == 1)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", threshold);
					else if (thresholdType == 2)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", threshold);
					else if (thresholdType == 3)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", threshold);
					else if (thresholdType == 4)
						editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", threshold);

					editor.commit();

					if (thresholdType > 0 && currentSport.length()>0)
						new ThresholdTask().execute();

				}
			});

			buttonThreshold.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          // The type picker switches what is compared. It then restores the value stored for the
          // new type, or derives and stores a default, before recomputing.
          AlertDialog.Builder builder = new AlertDialog.Builder(
            Periodization.this, alertDialogTheme);
          builder.setTitle(R.string.training_periodization_select_threshold_parameter)
            .setItems(R.array.periodization_string_array_threshold,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  String[] sportNames2 = getResources().getStringArray(
                    R.array.periodization_string_array_threshold);
                  // Dialog positions are 0-based while types are 1-based, so the first item gives
                  // type 1.
                  thresholdType = which + 1;
                  buttonThreshold.setText(sportNames2[which]);

                  editor.putInt("PERIODIZATION_SELECTED_INDEX_THRESHOLD",
                    thresholdType);
                  editor.commit();

                  if (thresholdType > 0 && currentSport.length()>0) {

                    Date today = DateUtils.now();
                    Date last = DateUtils.addMinutes(today,
                      -90 * 24 * 60);

                    int times = 0;
                    double threshold2 = 0;
                    while (times < 90) {
                      times++;
                      Date lastDay = DateUtils.addMinutes(last,
                        times * 24 * 60);

                      DailySummary currSummary = BackendlessSync.getSummaryForDate(lastDay, Periodization.this);

                      if (currSummary != null) {

                        if (thresholdType == 1
                          && currSummary.getTrainingMaxHeartrate() > 0) {
                          if (currSummary.getTrainingMaxHeartrate() > threshold2
                            && currSummary
                            .getTrainingMaxHeartrate() < 220)
                            threshold2 = currSummary
                              .getTrainingMaxHeartrate();

                        } else if (thresholdType == 2
                          && currSummary.getTrainingAvgWatts() > 0) {
                          if (currSummary.getTrainingAvgWatts() > threshold2
                            && currSummary
                            .getTrainingAvgWatts() < 650)
                            threshold2 = currSummary
                              .getTrainingAvgWatts();

                        } else if (thresholdType == 3
                          && currSummary.getTrainingRpe() > 0) {
                          if ((currSummary.getTrainingRpe()-10.0)/10.0 > threshold2)
                            threshold2 = (currSummary.getTrainingRpe()-10.0)/10.0;
                         } else if (thresholdType == 4 && currSummary.getTss() > 0) {
                            if (currSummary.getTss() > threshold2 && currSummary.getTss() < 1000)
                              threshold2 = currSummary.getTss();

                         }
                      }
                    }

                    if (threshold2 < 2) {
                      float ageInYears = (Math
                        .abs(((user.getBirthdate().getTime() - DateUtils.now()
                          .getTime())))
                        / 1000 / 60 / 60 / 24 / 365);

                      // If unrealistic set selected default
                      if (thresholdType == 1) {
                        if (ageInYears > 15
                          && ageInYears < 99)
                          threshold2 = (220 - ageInYears);
                        else
                          threshold2 = 180;
                      } else if (thresholdType == 2)
                        threshold2 = 200;
                      else if (thresholdType == 3)
                        threshold2 = 8;
                      else if (thresholdType == 4)
                        threshold2 = 150;
                    }

                    // This path derives its default at 80%, not the 77% used at startup and by the
                    // compute button; 190 gives 152 here. The default is kept only when no value
                    // is stored for the new type.
                    threshold = (int) (0.8 * threshold2);

					// Stored values win, but the lower limits differ: heart rate and power must
					// exceed 1, while RPE and TSS only need to exceed 0. When a stored value is
					// used, the text field updates here; on the default path the new value is only
					// stored, and refreshUi shows it later.
					if (thresholdType == 1
						&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", defaultInt) > 1) {

						threshold = prefs.getInt(
								"PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", defaultInt);
						editTextThreshold.setText("" + threshold);

					} else if (thresholdType == 2
						&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", defaultInt) > 1) {

						threshold = prefs.getInt(
								"PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", defaultInt);
						editTextThreshold.setText("" + threshold);

					} else if (thresholdType == 3
							&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", defaultInt) > 0) {

						threshold = prefs.getInt(
								"PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", defaultInt);
						editTextThreshold.setText("" + threshold);

					} else if (thresholdType == 4
							&& prefs.getInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", defaultInt) > 0) {

						threshold = prefs.getInt(
								"PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", defaultInt);
						editTextThreshold.setText("" + threshold);

					} else {

						if (thresholdType == 1)
							editor.putInt(
									"PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR",
									threshold);
						else if (thresholdType == 2)
							editor.putInt(
									"PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER",
									threshold);
						else if (thresholdType == 3)
							editor.putInt(
									"PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE",
									threshold);
						else if (thresholdType == 4)
							editor.putInt(
									"PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS",
									threshold);

          editor.commit();
					}
					// Runs after either path, so switching type recomputes right away with the
					// matching threshold.
					new ThresholdTask().execute();
				}
			}
    });

    builder.create().show();

  }

});

buttonSport.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {

		// The sport picker stores the chosen name verbatim, All included, and recomputes whenever
		// a threshold type is set.
		AlertDialog.Builder builder = new AlertDialog.Builder(
        Periodization.this,alertDialogTheme);
		builder.setTitle(R.string.training_summaries_select_sport)
        .setItems(sportNames, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (TrainingFormatter.debugLogging) Log.i(TAG,
              "Which " + which);
            buttonSport.setText(sportNames[which]);
            currentSport = sportNames[which];
            editor.putString("PERIODIZATION_SELECTED_CURRENT_SPORT",
              currentSport);
            editor.commit();
            if (thresholdType > 0 && currentSport.length()>0)

              new ThresholdTask().execute();

          }
        });
    builder.create().show();
  

  }
});


			// Once the intro preference holds 2 the message is skipped and the computation starts
			// at once. Otherwise the dialog cannot be dismissed with back, and both of its buttons
			// close it and then start the first computation.
			if (prefs.getInt("INTRO_MESSAGES_INSIGHTS_PERIODIZATION", 0) == 2) {

        if (thresholdType>0 && currentSport.length()>0)
				  new ThresholdTask().execute();

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(Periodization.this,alertDialogTheme);
				builder.setMessage(R.string.insights_periodization_intro);
				builder.setTitle(R.string.insights_periodization_intro_title);
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (thresholdType>0 && currentSport.length()>0)
                            new ThresholdTask().execute();
					}
				});
				builder.setNeutralButton(getString(R.string.global_dont_show), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stores 2 so that later launches take the direct branch above.
						editor.putInt("INTRO_MESSAGES_INSIGHTS_PERIODIZATION", 2);
						editor.commit();
						dialog.cancel();
						if (thresholdType>0 && currentSport.length()>0)
							new ThresholdTask().execute();

					}
				});
				builder.create().show();

			}

			Button buttonPeriodizationComputeThreshold = (Button) findViewById(R.id.buttonPeriodizationComputeThreshold);

			// Only heart-rate thresholds are derived on demand; the other types get an explanatory
			// dialog. Unlike the type picker, this overwrites any stored heart-rate value with the
			// fresh 77% default.
			buttonPeriodizationComputeThreshold.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (thresholdType == 1) {

						if (thresholdType > 0 && currentSport.length()>0) {

							Date today = DateUtils.now();
							Date last = DateUtils.addMinutes(today, -90 * 24 * 60);

							int times = 0;
							double threshold2 = 0;
							while (times < 90) {
								times++;
								Date lastDay = DateUtils.addMinutes(last, times * 24 * 60);

								DailySummary currSummary = BackendlessSync.getSummaryForDate(lastDay, Periodization.this);

								if (currSummary != null) {

									// Within this button only the heart-rate branch can match,
									// because the enclosing check already requires type 1.
									if (thresholdType == 1 && currSummary.getTrainingMaxHeartrate() > 0) {
										if (currSummary.getTrainingMaxHeartrate() > threshold2 && currSummary.getTrainingMaxHeartrate() < 220)
											threshold2 = currSummary.getTrainingMaxHeartrate();

									} else if (thresholdType == 2 && currSummary.getTrainingAvgWatts() > 0) {
										if (currSummary.getTrainingAvgWatts() > threshold2 && currSummary.getTrainingAvgWatts() < 650)
											threshold2 = currSummary.getTrainingAvgWatts();

									} else if (thresholdType == 4 && currSummary.getTss() > 0) {
										if (currSummary.getTss() > threshold2 && currSummary.getTss() < 1000)
											threshold2 = currSummary.getTss();

									} else if (thresholdType == 3 && currSummary.getTrainingRpe() > 0) {
										if ((currSummary.getTrainingRpe()-10.0)/10.0 > threshold2)
											threshold2 = (currSummary.getTrainingRpe()-10.0)/10.0;
									}
								}
							}

							if (threshold2 < 2) {
								float ageInYears = (Math.abs(((user.getBirthdate().getTime() - DateUtils.now().getTime()))) / 1000 / 60 / 60 / 24 / 365);

								// If unrealistic set selected default
								if (thresholdType == 1) {
									if (ageInYears > 15 && ageInYears < 99)
										threshold2 = (220 - ageInYears);
									else
										threshold2 = 180;
								} else if (thresholdType == 2)
									threshold2 = 200;
								else if (thresholdType == 3)
									threshold2 = 8;
								else if (thresholdType == 4)
									threshold2 = 150;
							}

							threshold = (int) (0.77 * threshold2);

							if (thresholdType == 1)
								editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_HR", threshold);
							else if (thresholdType == 2)
								editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_POWER", threshold);
							else if (thresholdType == 3)
								editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_RPE", threshold);
							else if (thresholdType == 4)
								editor.putInt("PERIODIZATION_SELECTED_VALUE_THRESHOLD_TSS", threshold);

							editor.commit();

							new ThresholdTask().execute();

						}

					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(Periodization.this,alertDialogTheme);
						builder.setMessage(R.string.insights_periodization_auto_only_heart_rate);
						builder.setCancelable(false);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.create().show();

					}

				}
			});

		buttonPeriodizationBlog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens the polarization blog page through an ACTION_VIEW intent, handled by
				// whatever app on the device handles web pages.
				Intent i2 = new Intent(Intent.ACTION_VIEW,
                      Uri.parse("http://www.sports-app.example/blog/polarization-analysis"));
                startActivity(i2);

			}
    });
		
	}

    @Override
    protected void onDestroy() {
        // The flag is set before the framework teardown so that a ThresholdTask completing
        // afterwards sees it in showResult.
        activityDestroyed = true;
        super.onDestroy();
    }

    /**
     * Maps a day score to its circle: 2 (above threshold) gives the yellow circle, 1 (at or below)
     * the green one, and anything else, including 0, the plain circle.
     */
    private int circleDrawableForZone(int zone) {
        if (zone == 2) return R.drawable.home_today_yellow_circle;
        if (zone == 1) return R.drawable.home_today_green_circle;
        return R.drawable.icon_circle;
    }

    /**
     * Labels only entries whose x index is a multiple of 5 and whose value is at least 0.000001.
     * With 51 points, at most 11 labels appear (x = 0, 5, ..., 50), and windows at 0% stay
     * unlabelled.
     */
    public class PolarizationValueFormatter implements IValueFormatter {


    private DecimalFormat decimalDigitsInputFilter;
    
    public PolarizationValueFormatter() {
        // The pattern "###" prints whole numbers without decimals or grouping, so a value of 70.0
        // is shown as 70.
        decimalDigitsInputFilter = new DecimalFormat("###");
    }
    
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                        ViewPortHandler viewPortHandler) {

            if ((value < 0.000001) || ((int) entry.getX())%5 != 0 )
                return "";
            else
                return "" + decimalDigitsInputFilter.format(value);
        }
    }

    /**
     * One new task is created per change. doInBackground runs processData, and onPostExecute
     * renders the result on the UI thread. Tasks started with execute() run one after another on
     * AsyncTask's serial executor, so two computations never overlap.
     */
    private class ThresholdTask extends AsyncTask<Void,Void,Boolean> {

    ProgressDialog progressDialog=null;
        
    	@Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The dialog is cancelable, so back dismisses it without stopping the work. It is
            // shown only while the activity is not finishing.
            progressDialog = new ProgressDialog(Periodization.this, progressDialogTheme);
            progressDialog.setTitle(R.string.general_loading);
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            if (!Periodization.this.isFinishing()) {
                progressDialog.show();
            }
        }
    	
        @Override
        protected Boolean doInBackground(Void... params) {
            return computeInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showResult(success);
        }

        protected Boolean computeInBackground(Void... params) {
			return processData();
      }
        
			protected void showResult(Boolean success) {

        // After destruction, or while the activity is finishing, no dialog or view is touched and
        // only the dialog reference is cleared.
        if (activityDestroyed || Periodization.this.isFinishing()) {
            progressDialog = null;
            return;
        }
        
		// A false result means processData found too few days in the last 90. The message is shown
		// and the previous screen contents stay as they were.
		if (!success) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Periodization.this, alertDialogTheme);
            builder.setMessage(R.string.insights_periodization_insufficient_data);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   dialog.cancel();
                }
			});
					
                builder.create().show();
				
            } else {
                refreshUi(success);
            }

				        
            // The progress dialog is dismissed only after the result or error dialog has been
            // built, and the reference is always cleared for this task instance.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
       
        }

    }
    

	
}
