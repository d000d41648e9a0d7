package com.selravan.plus360admin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a time in the device's time format, the same format MainApplication.getTimeFormat()
 * gives, so the text can be parsed back with it. A null time shows no text.
 */
public class TimeView extends TextView {

    private Date time;
    private String format12Hour;

    public TimeView(final Context context) {
        super(context);
    }

    public TimeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public Date getTime() {
        return time;
    }

    public void setTime(final Date time) {
        this.time = time;
        updateText();
    }

    /**
     * The pattern is used only while the device is not set to 24-hour time; in 24-hour mode the
     * device format stays.
     */
    public void setFormat12Hour(final String pattern) {
        this.format12Hour = pattern;
        updateText();
    }

    private void updateText() {
        if (time == null) {
            setText("");
            return;
        }

        DateFormat format;
        if (format12Hour != null && !android.text.format.DateFormat.is24HourFormat(getContext())) {
            format = new SimpleDateFormat(format12Hour, Locale.getDefault());
        } else {
            format = android.text.format.DateFormat.getTimeFormat(getContext());
        }
        setText(format.format(time));
    }
}
