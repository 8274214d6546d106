/*
 * Screen that compares one daily physiological metric with one wellness or training tag over a
 * chosen number of days and reports how closely they move together. onCreate restores the three
 * 1-based selections from SharedPreferences, builds the tag list, wires the pickers and starts a
 * CorrelationTask once all three are set. The task runs processData off the main thread, which
 * refills five parallel per-day lists: dates, raw metric and tag values, and their trailing 7-day
 * baselines. On the main thread showResults turns those lists into two correlation coefficients
 * with a wording of their strength, and refreshCharts draws them as two bar-plus-line charts. Each
 * new pick stores its index and starts a fresh task.
 */
package com.telmetra.hrv4training.insights;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.DateUtils;
import com.telmetra.hrv4training.utilities.ThemeHelper;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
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
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Activity that compares a physiological metric with a tag over a selected time frame.
 */
public class CorrelationsAnalysis extends AppCompatActivity {

    private static String TAG = "C";

    /**
     * Result of the latest processData run; false when too few days had a metric or a tag value.
     */
    private boolean sufficientData;

    private UserProfile user;
    
    private SharedPreferences prefs;
    
    /**
     * Dialog and progress themes, chosen in onCreate from the night-mode setting and used by every
     * dialog the screen opens.
     */
    private int dialogTheme;
    
	private int progressTheme;
	
	private int defaultIndex = 0;
	
	/**
	 * 1-based positions in the physiological, timeframe and tag lists, matching what is stored in
	 * preferences; -1 means no choice yet, and a task only starts once the required ones are above
	 * zero.
	 */
	int tagIndex = -1;
	int timeframeIndex = -1;
	int physiologicalIndex = -1;
	
	/**
	 * Display names of the current picks; processData maps them to a summary field, and
	 * showResults puts them into the result sentences.
	 */
	String physiologicalName = "";
	String tagName = "";
	
	boolean customTag1Enabled=false;
	boolean customTag2Enabled=false;
	boolean customTag3Enabled=false;
	/**
	 * Names of the enabled custom tags, read from preferences in onCreate; processData compares
	 * the selected tag name with these to decide whether to read a custom tag value.
	 */
	String customTag1Name = "";
	String customTag2Name = "";
	String customTag3Name = "";
	
	/**
	 * Base tag names from resources followed by the enabled custom tag names, in the order custom
	 * 1, 2, 3; the tag picker shows this array and tagIndex points into it.
	 */
	String tags[];
	
	/**
	 * Parallel per-day lists, one entry per day for each list, so index i refers to the same day
	 * in all five; processData replaces them on each run and refreshCharts walks them by index.
	 */
	ArrayList<Double> physioValues = new ArrayList<Double>();
	ArrayList<Double> tagValues    = new ArrayList<Double>();	
	ArrayList<Double> physioBaseline = new ArrayList<Double>();	
	ArrayList<Double> tagBaseline    = new ArrayList<Double>();	
	ArrayList<Date> dates = new ArrayList<Date>();	
	
	/**
	 * Shared by all picker listeners to save selections; each change is committed at once.
	 */
	SharedPreferences.Editor editor;
	
	/**
	 * True only when the stored night-mode setting equals 2.
	 */
	boolean nightMode;

    /**
     * Styles one chart: both Y axes hidden, X axis at the bottom with date labels, no legend,
     * description or grid, dragging and axis scaling off.
     */
    private void setupChart(CombinedChart chart, final ArrayList<String> xVals, boolean drawValues) {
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
        if(nightMode) xAxis.setTextColor(ContextCompat.getColor(this, R.color.color_bkg_light));
        
        // x labels are the dates collected for each chart index
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return xVals.get((int) value);
            }
        });
        
        chart.getLegend().setEnabled(false);
        chart.setDrawGridBackground(false);
        
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);
        
        chart.setDragEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setPinchZoom(true);
        chart.setNoDataText("-");
    }
   
    /**
     * Rebuilds both charts from the per-day lists: chart1 gets metric bars with the metric
     * baseline as a line, chart2 gets tag bars with the tag baseline as a line, and both share the
     * same date labels. The result is always true.
     */
    private boolean refreshCharts(boolean result) {
		
		if(TrainingFormatter.debugLogging)Log.i(TAG,"Refresh UI");
				
		DateFormat          perc = new DateFormat();
		
		CombinedChart chart1 = (CombinedChart) this.findViewById(R.id.chartCorrelations1);
		CombinedChart chart2 = (CombinedChart) this.findViewById(R.id.chartCorrelations2);
		
		ArrayList<BarEntry> vals_phys = new ArrayList<BarEntry>();
		ArrayList<Entry>    vals_line_phys = new ArrayList<Entry>();
		
		ArrayList<BarEntry> vals_ML = new ArrayList<BarEntry>();
		ArrayList<Entry>    vals_line_ML = new ArrayList<Entry>();
		
		ArrayList<String> xVals = new ArrayList<String>();

		// Loops over physioValues.size() and reads the other lists at the same index, which relies
		// on processData adding exactly one entry to each list per day.
		for (int i = 0; i < physioValues.size(); i++) {
						
			float val = 0f;
			
			// Each Double is unboxed, then narrowed to float, because chart entries take float
			// values.
			val = (float) (double) physioValues.get(i);
			vals_phys.add(new BarEntry(i, val));
			
			val = 0f;
			
			val = (float) (double) physioBaseline.get(i);
			vals_line_phys.add(new Entry(i, val));	
			
			val = 0f;			
			
			val = (float) (double) tagValues.get(i);
			vals_ML.add(new BarEntry(i, val));
			
			val = 0f;
			
			val = (float) (double) tagBaseline.get(i);
			vals_line_ML.add(new Entry(i, val));					
			
			String label = "";
			
			String strDate="";
			
		    // apply needed time offset
			TimeZone timezone = new GregorianCalendar().getTimeZone();
			// getRawOffset returns milliseconds without daylight saving, so the value is negated
			// and then divided by 1000 and by 60. Example: a raw offset of 7200000 becomes
			// -7200000, then -7200 seconds, then -120 minutes, so the date is moved back two hours
			// before it is formatted.
			int timeOffsetMinutes = timezone.getRawOffset();
				   
			timeOffsetMinutes=-timeOffsetMinutes;
			int timeOffsetSeconds= timeOffsetMinutes/1000;
			timeOffsetMinutes=timeOffsetSeconds/60;
		    Date origin= DateUtils.addMinutes(dates.get(i),timeOffsetMinutes);
		    
		     
		    // A metric setting of 1 gives day/month labels; any other value gives month/day.
		    if(user.getMetric() ==1) strDate=perc.format("dd/MM", origin).toString()+"";
		    else strDate=perc.format("MM/dd", origin).toString()+"";
			
			label = strDate;
			
			xVals.add(label);

		}
		
		// Highlighting is off and the empty formatter keeps value labels from being drawn over the
		// bars.
		BarDataSet set1 = new BarDataSet(vals_phys, "");
		set1.setColor(ContextCompat.getColor(this, R.color.color_corr_1_alpha));
		set1.setHighlightEnabled(false);
		
		set1.setValueFormatter(new EmptyValueFormatter());
        
        BarDataSet set2 = new BarDataSet(vals_ML, "");
        set2.setColors(new int[]{ContextCompat.getColor(this, R.color.color_corr_2_alpha)});
        set2.setHighlightEnabled(false);
        
        set2.setValueFormatter(new EmptyValueFormatter());
        
        
        // The baseline is drawn as a smooth cubic curve, 4 wide, with no point circles, over the
        // semi-transparent bars of the same color family.
        LineDataSet set1_line = new LineDataSet(vals_line_phys,"");
        set1_line.setColor(ContextCompat.getColor(this, R.color.color_corr_1));
        set1_line.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1_line.setDrawValues(false);
        set1_line.setLineWidth(4f);
        set1_line.setDrawCircles(false);
        
        set1_line.setValueFormatter(new EmptyValueFormatter());
        
        LineDataSet set2_line = new LineDataSet(vals_line_ML,"");
        set2_line.setColor(ContextCompat.getColor(this, R.color.color_corr_2));
        set2_line.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set2_line.setDrawValues(false);
        set2_line.setLineWidth(4f);
        set2_line.setDrawCircles(false);
        
        set2_line.setValueFormatter(new EmptyValueFormatter());
		
		// Both charts get the same labels, so bar i in each chart belongs to the same date.
		setupChart(chart1, xVals, false);
		setupChart(chart2, xVals, false);
        
		BarData all_bars1 = new BarData(set1);
		LineData line_1 = new LineData();
		line_1.addDataSet(set1_line);
		// A bar width of 0.5 takes half of each one-unit X slot, which leaves gaps between days.
		all_bars1.setBarWidth(0.5f);
		CombinedData cdata1 = new CombinedData();

        // CombinedData holds the bar data and the line data so both draw on one chart.
        cdata1.setData(all_bars1);
        cdata1.setData(line_1);
		
        BarData all_bars2 = new BarData(set2);
        LineData line_2 = new LineData();
		line_2.addDataSet(set2_line);
		all_bars2.setBarWidth(0.5f);
        CombinedData cdata2 =  new CombinedData();

        cdata2.setData(all_bars2);
        cdata2.setData(line_2);
		
		chart1.setData(cdata1);
		
		// The chart must be told that its data changed and then invalidated, or it keeps the
		// previous drawing.
		chart1.notifyDataSetChanged();
		chart1.invalidate();
		
		chart2.setData(cdata2);
		
		chart2.notifyDataSetChanged();
		chart2.invalidate();	
				
		return true;
    }

    // collects daily values and 7-day baselines, returns whether there is enough data
    private boolean processData() {
    	
    	// Runs on the background thread of CorrelationTask and writes the activity's list fields,
    	// which showResults and refreshCharts read later on the main thread.
    	if(TrainingFormatter.debugLogging)Log.i(TAG,"processData");
		
		
		// Timeframe index 1 maps to 30 days, 2 to 60, 3 to 90 and 4 to 180; any other value keeps
		// 30.
		int days = 30;
		
		if(timeframeIndex == 1)days = 30;
		else if(timeframeIndex == 2)days = 60;
		else if(timeframeIndex == 3)days = 90;
		else if(timeframeIndex == 4)days = 180;
    	
		//only filled-in values
		int countPhysio = 0;
		int countTag = 0;
		
		// The lists are replaced rather than appended to, so each run starts empty and earlier
		// selections leave nothing behind.
		this.physioValues = new ArrayList<Double>();
		this.tagValues    = new ArrayList<Double>();	
		this.physioBaseline = new ArrayList<Double>();	
		this.tagBaseline    = new ArrayList<Double>();	
		this.dates = new ArrayList<Date>();	
		
    	Date currDate = DateUtils.now();
    	// The start point is set `days` days back; the loop adds one day before each read, so with
    	// 30 days the first date is 29 days before now and 31 dates are collected.
    	Date selStartDate = DateUtils.addMinutes(currDate, -days * 24 * 60);
    	
		for(int i = 0; i < days+1; i++){
			
			selStartDate = DateUtils.addMinutes(selStartDate, 24*60);
			
			// A null summary means nothing was recorded for that day and leads to the else branch
			// below.
			DailySummary currSummary = BackendlessSync.getSummaryForDate(selStartDate, this);

			// The date is added before the branch, and each branch adds one entry to each of the
			// other four lists, so all five keep the same length.
			this.dates.add(selStartDate);
			
			if (currSummary != null){
				
				double currPhysivalue = 0d;
				
				// The metric name is mapped to a canonical name; a name that matches none of the
				// three cases leaves the value at 0, which the count and baselines treat as
				// missing.
				String canonicalPhysioMetric = TrainingFormatter.canonicalHeartMetric(this.physiologicalName);
				if (canonicalPhysioMetric.equalsIgnoreCase("rMSSD")) 
					currPhysivalue = currSummary.getRmssd();
				else if (canonicalPhysioMetric.equalsIgnoreCase("Heart rate")) 
					currPhysivalue = currSummary.getHeartrate();				
				else if (canonicalPhysioMetric.equalsIgnoreCase("Recovery Points")) 
					currPhysivalue = currSummary.getRecoveryPoints();
				
                // Only positive values count as days with a metric reading.
                if(currPhysivalue>0)countPhysio++;
				
				this.physioValues.add(currPhysivalue);
				
				double currTagValue = 0d;
				String canonicalMetricName = TrainingFormatter.canonicalWellnessMetric(tagName);
				// if the selected tag is custom, check the field used
				boolean isCustomSelected=false;
	            // Sleep time is taken only when it is positive; every other built-in tag takes the
	            // summary field as it is.
	            if (canonicalMetricName.equalsIgnoreCase("Sleep quality")) currTagValue=currSummary.getSleepQuality();
                else if (canonicalMetricName.equalsIgnoreCase("Sleep time") && currSummary.getSleepTime()>0) currTagValue=currSummary.getSleepTime();
                else if (canonicalMetricName.equalsIgnoreCase("Mental energy")) currTagValue=currSummary.getEnergy();
                else if (canonicalMetricName.equalsIgnoreCase("Muscle soreness")) currTagValue=currSummary.getMuscles();
                else if (canonicalMetricName.equalsIgnoreCase("Fatigue")) currTagValue=currSummary.getFatigue();
                else if (canonicalMetricName.equalsIgnoreCase("Lifestyle")) currTagValue=currSummary.getStress();
                else if (canonicalMetricName.equalsIgnoreCase("Physical condition")) currTagValue=currSummary.getTrainingPhysicalCondition();
                else if (canonicalMetricName.equalsIgnoreCase("RPE")) currTagValue=currSummary.getTrainingRpe();
                else if (canonicalMetricName.equalsIgnoreCase("TSS")) currTagValue=currSummary.getTss();
                else if (canonicalMetricName.equalsIgnoreCase("Relative Effort")) currTagValue=currSummary.getTrainingEffort();
                else if (canonicalMetricName.equalsIgnoreCase("Perceived performance")) currTagValue=currSummary.getTrainingPerformance();
                else if (canonicalMetricName.equalsIgnoreCase("Altitude")){ 
                    
                    // Altitude is the first "|"-separated token of custom tag field 4, with a
                    // comma decimal separator changed to a point. With a metric setting of 0 it is
                    // multiplied by 3.28084, the meters-to-feet factor. A token that is not a
                    // number makes parseFloat throw NumberFormatException, which is not caught
                    // here.
                    StringTokenizer st=new StringTokenizer(currSummary.getCustomTagName4(),"|");                    
                    if(st.hasMoreTokens()){
                        
                        String token1=st.nextToken();
                        float valFloat=0;
                        if(token1.contains(","))token1=token1.replace(',', '.');
                        
                        valFloat=Float.parseFloat(token1);                        
                        if(user.getMetric() == 0){
                            double miFromMeters= valFloat * 3.28084;
                            valFloat=(float) miFromMeters;
                        }
                        currTagValue=valFloat;
                    }
                }
                else if (canonicalMetricName.equalsIgnoreCase("Temperature")){
                    if(TrainingFormatter.debugLogging) Log.i(TAG, " currSummary.getCustom_tag_name4() "+currSummary.getCustomTagName4());

                    // Temperature is the second "|"-separated token; the first is parsed but then
                    // replaced. With only one token the tag value stays 0. With a metric setting
                    // of 0 Celsius becomes Fahrenheit, so 20 gives 20 * 9 / 5 + 32 = 68.
                    StringTokenizer st=new StringTokenizer(currSummary.getCustomTagName4(),"|");
                    float valFloat=0;
                    if(st.hasMoreTokens()){
                        String token1=st.nextToken();
                        if(token1.contains(","))token1=token1.replace(',', '.');
                        valFloat=Float.parseFloat(token1);
                        if(st.hasMoreTokens()){
                            token1=st.nextToken();
                            if(token1.contains(","))token1=token1.replace(',', '.');
                            valFloat=Float.parseFloat(token1);
                            if(user.getMetric() == 0){
                                double fahrFromCels= valFloat * 9d/5d+ 32d;
                                valFloat=(float) fahrFromCels;
                            }
                            currTagValue=valFloat;
                        }
                    }
                }
                
                // Custom names are checked after the built-in ones, so a custom tag whose name
                // matches a built-in name takes its value from the custom field. isCustomSelected
                // counts the day even when the custom value is 0.
                if (canonicalMetricName.equalsIgnoreCase(this.customTag1Name)){
                	if(TrainingFormatter.debugLogging) Log.i(TAG,  " currTagUsed "+currSummary.getCustomTagValue1());
                    currTagValue=currSummary.getCustomTagValue1();
                    isCustomSelected=true;
                }
                else if (canonicalMetricName.equalsIgnoreCase(this.customTag2Name)){ currTagValue=currSummary.getCustomTagValue2();isCustomSelected=true;}
                else if (canonicalMetricName.equalsIgnoreCase(this.customTag3Name)){ currTagValue=currSummary.getCustomTagValue3();isCustomSelected=true;}
				
				// A built-in tag counts only above 0.1, so tags left at 0 are not counted as
				// filled-in.
				if(currTagValue>0.1d || isCustomSelected)countTag++;
				
				this.tagValues.add(currTagValue);
				
                // Metric baseline: the mean of the positive values among the last seven entries,
                // today included, or fewer at the start. Example: the recent values 50, 0, 70 give
                // 120 / 2 = 60. If none are positive, the previous baseline is repeated, or 0 for
                // the first day.
                int days2 = 7;
                if (this.physioValues.size() < 7)
                    days2 = this.physioValues.size();

                double avg = 0;
                double numValues = 0;
                for (int m = 0; m < days2; m++) {

                    // The tiny threshold leaves out the zero-filled days, so missing days do not
                    // pull the average down.
                    if (this.physioValues.get(this.physioValues.size() - 1 - m) > 0.000001) {
                        avg = avg + this.physioValues.get(this.physioValues.size() - 1 - m);
                        numValues++;
                    }

                }

                if (numValues > 0)
                    avg = avg / numValues;
                else if(physioBaseline.size()>0)
                    avg = physioBaseline.get(physioBaseline.size()-1);

                physioBaseline.add(avg);

                // Tag baseline, built the same way over the tag values.
                int days3 = 7;
                if (this.tagValues.size() < 7)
                    days3 = this.tagValues.size();

                double avg3 = 0;
                double numValues3 = 0;
                for (int m = 0; m < days3; m++) {
                    if (this.tagValues.get(this.tagValues.size() - 1 - m) > 0.000001) {
                        avg3 = avg3 + this.tagValues.get(this.tagValues.size() - 1 - m);
                        numValues3++;
                    }
                }

                if (numValues3 > 0)
                    avg3 = avg3 / numValues3;
                else if(tagBaseline.size()>0)
                    avg3 = tagBaseline.get(tagBaseline.size()-1);

                this.tagBaseline.add(avg3);
                
				
			} else {
				
				// A day without a summary gets value 0 for both series and repeats the last
				// baselines, so the baseline lines stay flat across gaps instead of dropping.
				double valPB = 0;
				
				if(physioBaseline.size()>0)valPB=physioBaseline.get(physioBaseline.size()-1);
				
				physioBaseline.add(valPB);
				physioValues.add(new Double(0f));
									
				double valTB = 0;
				
				if(tagBaseline.size()>0)valTB=tagBaseline.get(tagBaseline.size()-1);
				
				tagBaseline.add(valTB);				
				
				tagValues.add(new Double(0f));
				
				
			}			
			
		}
		
		if(TrainingFormatter.debugLogging)Log.i(TAG, " countPhysio "+countPhysio+" countTag "+countTag);
		this.sufficientData = true;
		// The data counts as sufficient only when both the physiological count and the tag count
		// reach their TrainingFormatter minimums. Otherwise showResults shows the insufficient-data message
		// and leaves the charts unchanged.
		if(countPhysio <TrainingFormatter.weekDaysA )this.sufficientData = false;
		if(countTag <TrainingFormatter.weekDaysB)this.sufficientData = false;
		
        return this.sufficientData;
    }

    /**
     * Sets up the screen in order: theme from preferences, the user profile, the tag list,
     * restored selections, picker listeners, and finally either the first computation or the intro
     * dialog that leads to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.insights_correlations_analysis);
		
		prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        editor = prefs.edit();
        
        CombinedChart chart1 = (CombinedChart) this.findViewById(R.id.chartCorrelations1);
		CombinedChart chart2 = (CombinedChart) this.findViewById(R.id.chartCorrelations2);
		
		// The charts show no placeholder text until the first result; setupChart later sets it to
		// "-".
		chart1.setNoDataText("");
		chart2.setNoDataText("");
		
		// Night mode applies only when the stored setting equals 2; it sets dark dialog themes, a
		// dark background, recolored text and inverted drawables on the pickers and blocks.
		int isNightModeSetting = prefs.getInt("USE_NIGHT_MODE",0);
        if (isNightModeSetting==2)nightMode=true;
        else nightMode=false;
        
        if(nightMode){
        	
        	dialogTheme = R.style.AlertDialogDark;
      		progressTheme = R.style.CustomAlertDialogNight;
        	
        	int color_bkg_light = ThemeHelper.getLightColorAlt(this);
    		int color_bkg_dark = ThemeHelper.getDarkColorAlt(this);
        	
    		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.activity_correlations_analysis);
    		layout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dark_gray));
    		
    		// Recolors every text view inside the root layout.
    		ThemeHelper.setTextColorRecursive(layout, color_bkg_light, ContextCompat.getColor(this, R.color.color_bkg_dark));//for all inner textviews
    		
    		Button button= (Button) findViewById(R.id.buttonCorrelationsTimeframe);
    		button.setBackground( ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
    		
    		Button button2= (Button) findViewById(R.id.buttonCorrelationsTag);
    		button2.setBackground( ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
    		
    		Button button3= (Button) findViewById(R.id.buttonCorrelationsPhysiological);
    		button3.setBackground( ContextCompat.getDrawable(this, R.drawable.picker_field_inverted));
    		
    		LinearLayout layout1= (LinearLayout) findViewById(R.id.layout_correlations1);
    		layout1.setBackground( ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
    		
    		LinearLayout layout2= (LinearLayout) findViewById(R.id.layout_correlations2);
    		layout2.setBackground( ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
    		
    		LinearLayout layout3= (LinearLayout) findViewById(R.id.layout_correlations3);
    		layout3.setBackground( ContextCompat.getDrawable(this, R.drawable.block_rect_hor_inverted));
    		
        	
        }
        else {
        	
        	dialogTheme = R.style.AlertDialogLight;
      		progressTheme = R.style.CustomAlertDialogLight;
        }
		
		this.setTitle(R.string.insights_correlations_intro_title);
		
		// Assumes at least one stored user and uses the first one; on an empty list get(0) throws.
		// The user's metric setting drives units and date formats.
		UserDao userDao = new UserDao(this);
		userDao.open();
        List users = userDao.getAllUsers();
        user = (UserProfile) users.get(0);
        userDao.close();
		
        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();		
        
        customTag1Enabled=false;
		customTag2Enabled=false;
		customTag3Enabled=false;
        
        // A custom tag is offered only when its display setting equals 2.
        if(prefs.getInt("TAGS_DISPLAY_CUSTOM_1",0)==2)customTag1Enabled=true;
		if(prefs.getInt("TAGS_DISPLAY_CUSTOM_2",0)==2)customTag2Enabled=true;
		if(prefs.getInt("TAGS_DISPLAY_CUSTOM_3",0)==2)customTag3Enabled=true;
		
		int numTags = 0;
		if(customTag1Enabled)numTags = numTags + 1;
		if(customTag2Enabled)numTags = numTags + 1;
		if(customTag3Enabled)numTags = numTags + 1;
		
        // The array is sized for the base tags plus one slot for each enabled custom tag.
        tags = new String[getResources().getStringArray(R.array.insights_correlations_array_tags).length+numTags];
        
        for(int i = 0; i < getResources().getStringArray(R.array.insights_correlations_array_tags).length; i++){
        	tags[i] = getResources().getStringArray(R.array.insights_correlations_array_tags)[i];
        }
        
        int numCust = getResources().getStringArray(R.array.insights_correlations_array_tags).length;
        
        // Enabled custom tags fill the slots after the base tags, one after another. With n base
        // tags and only custom 1 and 3 enabled, custom 1 goes to index n and custom 3 to n + 1.
        // The length check keeps each write inside the array.
        if(customTag1Enabled){
        	if(tags.length>numCust){
        		tags[numCust]=prefs.getString("TAGS_DISPLAY_CUSTOM_1_NAME", "");
            	customTag1Name = prefs.getString("TAGS_DISPLAY_CUSTOM_1_NAME", "");
            	numCust = numCust + 1;
        	}
        }
        if(customTag2Enabled){
        	if(tags.length>numCust){
        		tags[numCust]=prefs.getString("TAGS_DISPLAY_CUSTOM_2_NAME", "");
            	customTag2Name = prefs.getString("TAGS_DISPLAY_CUSTOM_2_NAME", "");
            	numCust = numCust + 1;
        	}
        }
        if(customTag3Enabled){
        	if(tags.length>numCust){
        		tags[numCust]=prefs.getString("TAGS_DISPLAY_CUSTOM_3_NAME", "");
            	customTag3Name = prefs.getString("TAGS_DISPLAY_CUSTOM_3_NAME", "");
            	numCust = numCust + 1;
        	}
        }
		
        final Button buttonTimeframe = (Button) this.findViewById(R.id.buttonCorrelationsTimeframe);
        final Button buttonPhys = (Button) this.findViewById(R.id.buttonCorrelationsPhysiological);
        final Button buttonTag = (Button) this.findViewById(R.id.buttonCorrelationsTag);
        
        // The stored index is 1-based and 0 (the default) means none was saved. An index past the
        // end of the array falls back to 1, so a stored 5 with four entries selects the first one.
        if(prefs.getInt("CORRELATION_SELECTED_INDEX_PHYSIOLOGICAL", defaultIndex)>0){
			physiologicalIndex=prefs.getInt("CORRELATION_SELECTED_INDEX_PHYSIOLOGICAL", defaultIndex);
			String physiologicalArray[] = getResources().getStringArray(R.array.insights_correlations_array_physiological);
			if(physiologicalArray.length<physiologicalIndex)physiologicalIndex=1;
			buttonPhys.setText(physiologicalArray[(physiologicalIndex-1)]);
			physiologicalName  = physiologicalArray[(physiologicalIndex-1)];
		}
        if(prefs.getInt("CORRELATION_SELECTED_INDEX_TIMEFRAME", defaultIndex)>0){
			timeframeIndex=prefs.getInt("CORRELATION_SELECTED_INDEX_TIMEFRAME", defaultIndex);
			String timeframeArray[] = getResources().getStringArray(R.array.insights_correlations_array_timeframe);
			if(timeframeArray.length<timeframeIndex)timeframeIndex=1;
			buttonTimeframe.setText(timeframeArray[(timeframeIndex-1)]);
		}else{
			// With nothing stored the timeframe is the first entry, so timeframeIndex is always at
			// least 1 after this point.
			timeframeIndex = 1;
			String timeframeArray[] = getResources().getStringArray(R.array.insights_correlations_array_timeframe);
	        buttonTimeframe.setText(timeframeArray[(timeframeIndex-1)]);	
		}
		if(prefs.getInt("CORRELATION_SELECTED_INDEX_TAG", defaultIndex)>0){
			tagIndex=prefs.getInt("CORRELATION_SELECTED_INDEX_TAG", defaultIndex);
			// A stored tag index past the current tags array shows the first tag instead. This can
			// happen when custom tags were turned off after the tag was saved.
			if(tags.length>=tagIndex){
				buttonTag.setText(tags[tagIndex-1]);
				tagName = tags[tagIndex-1];
			}else{
				buttonTag.setText(tags[0]);
				tagName = tags[0];
			}
		}
        
		// Each picker stores which + 1, so the saved index matches the 1-based restore logic
		// above, then updates its button and starts a new computation if a metric and a tag are
		// both chosen.
		buttonPhys.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(CorrelationsAnalysis.this, dialogTheme);
		        builder.setTitle(R.string.insights_acute_select_parameter)
		               .setItems(R.array.insights_correlations_array_physiological, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int which) {
		                	   String physiologicalArray[] = getResources().getStringArray(R.array.insights_correlations_array_physiological);
		                	   physiologicalIndex = which + 1;
		            		   buttonPhys.setText(physiologicalArray[(physiologicalIndex-1)]);
		            		   physiologicalName  = physiologicalArray[(physiologicalIndex-1)];
		            		   editor.putInt("CORRELATION_SELECTED_INDEX_PHYSIOLOGICAL", physiologicalIndex);
		        			   editor.commit();
		            		   
		            		   // The timeframe is not checked here because onCreate always sets it
		            		   // to at least 1.
		            		   if(physiologicalIndex>0 && tagIndex>0)(new CorrelationTask()).execute();		                	   
		           			
		                   }
		               });
		        
		        builder.create().show();
		    }
		});
        
		buttonTimeframe.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(CorrelationsAnalysis.this, dialogTheme);
		        builder.setTitle(R.string.insights_training_load_durata)
		               .setItems(R.array.insights_correlations_array_timeframe, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int which) {
		                	   String timeframeArray[] = getResources().getStringArray(R.array.insights_correlations_array_timeframe);
		                	   timeframeIndex = which + 1;
		            		   buttonTimeframe.setText(timeframeArray[(timeframeIndex-1)]);
		            		   editor.putInt("CORRELATION_SELECTED_INDEX_TIMEFRAME", timeframeIndex);
		        			   editor.commit();
		            		   
		            		   if(physiologicalIndex>0 && tagIndex>0)(new CorrelationTask()).execute();		                	   
		            			
		                   }
		               });
		        
		        builder.create().show();
		    }
		});
		
		buttonTag.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(CorrelationsAnalysis.this, dialogTheme);
		        builder.setTitle(R.string.insights_correlations_select_tag)
		               .setItems(tags, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int which) {
		                	   
		                	   if(TrainingFormatter.debugLogging)Log.i(TAG,"Which " + which);
		                	   
		                	   tagIndex = which + 1;
		                	   // Here the 0-based `which` indexes the tags array directly, while
		                	   // tagIndex keeps the 1-based form for storage.
		                	   buttonTag.setText(tags[which]);
		            		   tagName  = tags[which];
		            		   editor.putInt("CORRELATION_SELECTED_INDEX_TAG", tagIndex);
		        			   editor.commit();
		            		   
		            		   if(physiologicalIndex>0 && tagIndex>0)(new CorrelationTask()).execute();		                	   		        			
		                   }
		               });
		        
		        builder.create().show();
		    }
		});
		
		// Opens the blog page in a browser through an ACTION_VIEW intent.
		Button buttonInfos = (Button) this.findViewById(R.id.buttonCorrelationsBlog);
		buttonInfos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/blog/introducing-more-tags-correlations"));
				startActivity(i);
			}
		});
		
		// The intro is skipped when its setting equals 2; otherwise the first computation waits
		// until the intro is dismissed.
		if(prefs.getInt("INTRO_MESSAGES_INSIGHTS_CORRELATIONS_ANALYSIS", 0) == 2){
			if(tagIndex>0 && timeframeIndex>0 && physiologicalIndex>0)(new CorrelationTask()).execute();
		}else{
			AlertDialog.Builder builder_intro = new AlertDialog.Builder(this, dialogTheme);			
			builder_intro.setMessage(R.string.insights_correlations_intro);			
			builder_intro.setTitle(R.string.insights_correlations_intro_title);
			// The dialog cannot be cancelled by touching outside it, so one of its buttons must be
			// pressed, and each button starts the computation if all three picks are set.
			builder_intro.setCancelable(false);
			
			
			builder_intro.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			         dialog.cancel();

			         if(tagIndex>0 && timeframeIndex>0 && physiologicalIndex>0)(new CorrelationTask()).execute();
			    }
			});
			builder_intro.setNeutralButton(getString(R.string.global_dont_show), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	// "Don't show" stores 2, the value checked above, so later visits skip the
			    	// intro.
			    	editor.putInt("INTRO_MESSAGES_INSIGHTS_CORRELATIONS_ANALYSIS", 2);
					editor.commit();	         
			         dialog.cancel();
			         if(tagIndex>0 && timeframeIndex>0 && physiologicalIndex>0)(new CorrelationTask()).execute();
			    }
			});
	
			AlertDialog alert = builder_intro.create();     
		    alert.show();
		}
		
    }
    
    /**
     * Runs processData off the main thread, showing a progress dialog before it starts and the
     * results after it ends; a new instance is created for each run, as an AsyncTask can execute
     * only once.
     */
    private class CorrelationTask extends AsyncTask<Void, Void, Boolean> {
    	
    	ProgressDialog progressDialog = null;
		
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		
    		return computeCorrelation(params);
    	}
    	
    	protected Boolean computeCorrelation(Void... params) {
    				
            // The result is the sufficiency flag; the lists it fills are read by showResults once
            // the background work is done.
            boolean result = processData();             
            
            return result;
    	}

    	
    	/**
    	 * With too little data only a message dialog appears and the charts and texts keep their
    	 * previous content. Otherwise both correlations are shown and the charts are redrawn. The
    	 * progress dialog is dismissed in either case.
    	 */
    	protected void showResults(Boolean result) {
    		
    		if(result == false){
    			AlertDialog.Builder builder_intro = new AlertDialog.Builder(CorrelationsAnalysis.this, dialogTheme);
    			builder_intro.setMessage(R.string.insights_correlations_insufficient_data);
    			builder_intro.setCancelable(false);
    			builder_intro.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			    public void onClick(DialogInterface dialog, int id) {
    			         dialog.cancel();
    			    }
    			});
        		
        		AlertDialog alert = builder_intro.create();     
        	    alert.show();
    		} else{
    			
    			
    			// Daily correlation between the raw metric and tag values, including the
    			// zero-filled days kept in the lists.
    			double value = TrainingStatistics.correlation(physioValues, tagValues, true);
    			
    			// "##.##" prints at most two decimals with no padding, so 0.456 shows as "0.46"
    			// and -0.5 as "-0.5".
    			DecimalFormat twoDecimal = new DecimalFormat("##.##");
    	        String result_six_decimal = twoDecimal.format(value);
    	        
    	        Button buttonCorrelationDaytoday = (Button) findViewById(R.id.buttonInsightsCorrelationDaytoday);
    	        buttonCorrelationDaytoday.setText(result_six_decimal);
    	        
    	        String relationWord = "";
    	        
    	        // The sign gives the direction word; the value is then made positive so the
    	        // strength thresholds apply to its size.
    	        if(value<0) {
    	        	relationWord = getString(R.string.global_negative);
    	        	value = -value;
    	        }
    	        else relationWord = getString(R.string.global_positive);
    	        
    	        String relationStrenght = "";
    	        
    	        // Strength bands on the absolute value: at least 0.7 is strong, at least 0.4
    	        // moderate, at least 0.2 weak, anything lower very weak. Example: -0.45 reads as a
    	        // moderate negative relation.
    	        if(value>=0.7)relationStrenght = getString(R.string.global_strong);
    	        else if(value>=0.4)relationStrenght = getString(R.string.global_moderate);
    	        else if(value>=0.2)relationStrenght = getString(R.string.global_weak);
    	        else relationStrenght = getString(R.string.global_veryweak);
    	        
    	        TextView textCorrelationDaytoday = (TextView) findViewById(R.id.textInsightsCorrelationDaytoday);
    	        textCorrelationDaytoday.setText(
    	        		getString(R.string.insights_correlations_message_thereis)+" "+
    	        		relationStrenght+" "+
    	        		relationWord+" "+
    	        		getString(R.string.insights_correlations_message_daily_correlation)+" "+
    	        		physiologicalName+" "+
    	        		getString(R.string.global_and)+" "+
    	        		tagName
    	        );
    			
    			// Same steps for the 7-day baselines, which smooth day-to-day noise and are shown
    			// in the second block.
    			value = TrainingStatistics.correlation(physioBaseline, tagBaseline, true);
    			
    			twoDecimal = new DecimalFormat("##.##");
    	        result_six_decimal = twoDecimal.format(value);
    	        
    	        Button buttonCorrelationBaseline = (Button) findViewById(R.id.buttonInsightsCorrelationBaseline);
    	        buttonCorrelationBaseline.setText(result_six_decimal);
    	        
    	        relationWord = "";
    	        
    	        if(value<0) {
    	        	relationWord = getString(R.string.global_negative);
    	        	value = -value;
    	        }
    	        else relationWord = getString(R.string.global_positive);
    	        
    	        relationStrenght = "";
    	        
    	        if(value>=0.7)relationStrenght = getString(R.string.global_strong);
    	        else if(value>=0.4)relationStrenght = getString(R.string.global_moderate);
    	        else if(value>=0.2)relationStrenght = getString(R.string.global_weak);
    	        else relationStrenght = getString(R.string.global_veryweak);
    	        
    	        TextView textCorrelationBaseline = (TextView) findViewById(R.id.textInsightsCorrelationBaseline);
    	        textCorrelationBaseline.setText(
    	        		getString(R.string.insights_correlations_message_thereis)+" "+
    	        		relationStrenght+" "+
    	        		relationWord+" "+
    	        		getString(R.string.insights_correlations_message_baseline_correlation)+" "+
    	        		physiologicalName+" "+
    	        		getString(R.string.global_and)+" "+
    	        		tagName
    	        );
    			
    			// Charts are only redrawn when the data is sufficient.
    			CorrelationsAnalysis.this.refreshCharts(result);
    		}
    		
    		
    		if(progressDialog != null) progressDialog.dismiss();
    		
    		progressDialog = null;
    	}

		@Override
		protected void onPostExecute(Boolean result) {
			// If the activity is finishing, no dialogs or views are touched, since they belong to
			// a window that is going away.
			if (CorrelationsAnalysis.this.isFinishing()) {
				progressDialog = null;
				return;
			}
			
			showResults(result);
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}			
			
			// The dialog can be dismissed with back, but that does not stop the running task,
			// whose results still arrive in onPostExecute.
			progressDialog = new ProgressDialog(CorrelationsAnalysis.this, progressTheme);
    		progressDialog.setTitle(R.string.general_loading);
    		progressDialog.setMessage("");
    		progressDialog.setCancelable(true);
    		progressDialog.show();
			
		}

    }
    
    /**
     * Returns an empty string for every entry, so the bar and line sets draw no value labels.
     */
    public class EmptyValueFormatter implements IValueFormatter {

        private DecimalFormat format;

        public EmptyValueFormatter() {
          format = new DecimalFormat("###,###,##");
        }

		@Override
		public String getFormattedValue(float value, Entry entry,
				int dataSetIndex, ViewPortHandler viewPortHandler) {
			
			return "";
		}

    }

}
