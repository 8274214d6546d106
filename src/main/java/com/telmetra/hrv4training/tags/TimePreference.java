/*
 * Lets the user pick an hour and minute in a dialog and stores the result as epoch milliseconds. A
 * Calendar holds the current value. onSetInitialValue loads it from the persisted long or the
 * default, and onBindDialogView copies its hour and minute into the picker that onCreateDialogView
 * built. onDialogClosed writes the picked time back, refreshes the summary and persists the value
 * if the change listener accepts it. The summary shows the Calendar's time in the device's time
 * format.
 */
package com.telmetra.hrv4training.tags;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.telmetra.hrv4training.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {
    /**
     * Created in the constructor. The dialog changes only the hour and minute, so the date part
     * stays at whatever was loaded, or at the current date when the Calendar was created.
     */
    private Calendar calendar;
    private TimePicker timePicker = null;
    private Context context;
    private boolean nightMode;

    public TimePreference(Context ctxt, boolean nightMode) {
        this(ctxt, nightMode, null);
    }

    public TimePreference(Context ctxt, boolean nightMode, AttributeSet attrs) {
        this(ctxt, nightMode, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, boolean nightMode, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        context = ctxt;
        this.nightMode = nightMode;
        setPositiveButtonText(R.string.global_set);
        setNegativeButtonText(R.string.global_cancel);

        calendar = new GregorianCalendar();
    }

    @Override
    public CharSequence getSummary() {
        if (calendar == null) {
            return null;
        }

        return DateFormat.getTimeFormat(getContext()).format(new Date(
                calendar.getTimeInMillis()));
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // Relies on onCreateDialogView having already created timePicker; DialogPreference calls
        // it before binding the dialog view.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        if (nightMode) {
            timePicker.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.color_dark_gray));
        }
        else {
            timePicker.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.color_bkg_light));
        }
        return (timePicker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            calendar.set(Calendar.HOUR_OF_DAY,
                    timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

            setSummary(getSummary());

            // The value is written and dependents notified only when the listener accepts it; the
            // Calendar and summary are updated either way.
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default arrives as a string and is parsed with Long.parseLong in onSetInitialValue.
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {
                // With no default, the current time is used when nothing has been persisted.
                calendar.setTimeInMillis(getPersistedLong(System
                        .currentTimeMillis()));
            }
            else {
                // With a default given, the persisted long is read, falling back to the default
                // parsed as a long; a non-numeric default throws NumberFormatException.
                calendar.setTimeInMillis(getPersistedLong(Long.parseLong((String) defaultValue)));
            }
        }
        else {
            if (defaultValue == null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
            else {
                calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
            }
        }

        setSummary(getSummary());
    }
}
