package com.zoho.utils.datepicker;

/**
 * Receives the date chosen in a DatePickerDialog. The month is zero-based, as in Calendar.
 */
public interface DatePickerListener {
	void onDateSelected(int year, int monthOfYear, int dayOfMonth);
}
