/*
 * Shows a dialog with hour and minute pickers and, in 12-hour mode, an AM/PM toggle. The setters
 * only fill fields; onCreate reads them when the dialog is first shown to build the views, so they
 * must be called before show(). Each picker change or period toggle goes through timeChanged for
 * feedback. Done hands getTimeAsString to the listener and dismisses the dialog. getTimeAsString
 * reads the pickers once they exist and the stored fields before that.
 */
package com.zoho.utils.timepickerdial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.R;

/**
 * Dialog for picking hour, minute and (in 12-hour mode) AM/PM. Done hands the time to the
 * TimePickerListener as "HH:mm" (24-hour) or "hh:mm PERIOD". Set the values before show().
 */
public class TimePickerDialDialog extends Dialog {

    private final String theme;
    private TimePickerListener listener;
    /**
     * Starting values only; once the views exist, the pickers hold the current time.
     */
    private int hour, minute;
    /**
     * Starts as the localized AM text and is overwritten by setPeriod or each tap on the period
     * button.
     */
    private String period;
    private boolean is24HourFormat;
    private boolean vibrationEnabled = true;
    private boolean showingHours = true;
    private boolean timeToastEnabled = true;
    private Drawable doneBackground;

    /**
     * Null until onCreate runs; getTimeAsString checks for this.
     */
    private NumberPicker hourPicker, minutePicker;
    private Button periodButton;

    /**
     * theme is "dark" for light text on a dark background; anything else gives the light look.
     */
    public TimePickerDialDialog(Context context, String theme) {
        super(context);
        this.theme = theme;
        period = context.getString(R.string.am_string);
    }

    public void setTimePickerListener(TimePickerListener listener) {
        this.listener = listener;
    }

    /**
     * hour is 0-23 in 24-hour mode, else 1-12 with the period set through setPeriod.
     */
    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setIs24HourFormat(boolean is24HourFormat) {
        this.is24HourFormat = is24HourFormat;
    }

    public void setIsVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }

    /**
     * true puts the focus on the hour picker first, false on the minute picker.
     */
    public void setIsShowingHours(boolean showingHours) {
        this.showingHours = showingHours;
    }

    /**
     * true shows the picked time in a toast whenever it changes.
     */
    public void setTimeToastEnabled(boolean timeToastEnabled) {
        this.timeToastEnabled = timeToastEnabled;
    }

    public void setDoneButton(Drawable doneBackground) {
        this.doneBackground = doneBackground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below, because the window feature has to be requested
        // before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean dark = "dark".equals(theme);
        int textColor = dark ? Color.WHITE : Color.BLACK;
        Context context = getContext();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(dark ? Color.DKGRAY : Color.WHITE);

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);

        hourPicker = new NumberPicker(context);
        // The range follows the mode chosen before show(): 0-23 in 24-hour mode, 1-12 otherwise.
        hourPicker.setMinValue(is24HourFormat ? 0 : 1);
        hourPicker.setMaxValue(is24HourFormat ? 23 : 12);
        // Clamps the starting hour into the picker's range; in 12-hour mode an hour of 0 shows as
        // 1.
        hourPicker.setValue(Math.max(hourPicker.getMinValue(), Math.min(hour, hourPicker.getMaxValue())));
        pickers.addView(hourPicker);

        TextView colon = new TextView(context);
        colon.setText(":");
        colon.setTextColor(textColor);
        pickers.addView(colon);

        minutePicker = new NumberPicker(context);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(Math.max(0, Math.min(minute, 59)));
        // Shows minutes with two digits, so 5 reads "05".
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        pickers.addView(minutePicker);

        // One listener for both pickers. The changed picker becomes the view that plays the haptic
        // feedback.
        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timeChanged(picker);
            }
        };
        hourPicker.setOnValueChangedListener(changeListener);
        minutePicker.setOnValueChangedListener(changeListener);

        // In 24-hour mode there is no period button and periodButton stays null.
        if (!is24HourFormat) {
            periodButton = new Button(context);
            periodButton.setText(period);
            periodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String am = getContext().getString(R.string.am_string);
                    String pm = getContext().getString(R.string.pm_string);
                    // Matches PM without regard to case and switches to AM; any other text,
                    // including one given through setPeriod, switches to PM.
                    period = period.equalsIgnoreCase(pm) ? am : pm;
                    periodButton.setText(period);
                    timeChanged(v);
                }
            });
            pickers.addView(periodButton);
        }
        root.addView(pickers);

        Button done = new Button(context);
        done.setText(android.R.string.ok);
        done.setTextColor(textColor);
        // Without a drawable the button keeps its default background.
        if (doneBackground != null) {
            done.setBackgroundDrawable(doneBackground);
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, Done only closes the dialog.
                if (listener != null) {
                    listener.timePicked(getTimeAsString());
                }
                dismiss();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // Makes the window background transparent, so only the root layout's colour shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        (showingHours ? hourPicker : minutePicker).requestFocus();
    }

    private void timeChanged(View source) {
        if (vibrationEnabled) {
            source.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (timeToastEnabled) {
            // The toast shows the whole current time, such as "02:05 PM", and not just the changed
            // field.
            Toast.makeText(getContext(), getTimeAsString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picked time, e.g. "14:05" or "02:05 PM".
     */
    public String getTimeAsString() {
        // Before onCreate this returns the values given to setTime, not clamped.
        int h = hourPicker != null ? hourPicker.getValue() : hour;
        int m = minutePicker != null ? minutePicker.getValue() : minute;
        if (is24HourFormat) {
            return String.format("%02d:%02d", h, m);
        }
        // The hour is also zero-padded in 12-hour mode, so hour 2 with "PM" gives "02:05 PM".
        return String.format("%02d:%02d %s", h, m, period);
    }
}
