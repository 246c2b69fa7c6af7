package com.zoho.utils.timepickerdial;

/**
 * Receives the time chosen in a TimePickerDialDialog: "HH:mm" in 24-hour mode, otherwise
 * "hh:mm PERIOD" with the period text set on the dialog (e.g. "03:45 PM").
 */
public interface TimePickerListener {
    void timePicked(String timeAsString);
}
