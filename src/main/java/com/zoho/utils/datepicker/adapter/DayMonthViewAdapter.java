/*
 * Builds the month pages of the date picker, one per month from January of minYear to December of
 * maxYear, and marks one selected day on them. A page's position fixes its year and month; getView
 * then lays the page out as a title, a weekday header and rows of seven day cells. The selected
 * date is kept in three fields that setDefaults changes and getView reads to draw the circle. A
 * tap on a day goes to the showing DatePickerDialog when there is one, and otherwise moves the
 * highlight in this adapter.
 */
package com.zoho.utils.datepicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.utils.datepicker.DatePickerDialog;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Month pages of DatePickerDialog: one row per month from January of minYear to December of
 * maxYear (row = (year - minYear) * 12 + month). Each page shows the month title, the weekday
 * initials and the days; tapping a day selects it in the showing DatePickerDialog.
 */
public class DayMonthViewAdapter extends BaseAdapter {

	private final Context context;
	private final int minYear, maxYear;
	/**
	 * The highlighted date, with a zero-based month; getView only compares it against each cell,
	 * so a date outside the range simply shows no circle.
	 */
	private int selectedYear, selectedMonth, selectedDay;
	private int textColor = Color.BLACK, titleColor = Color.BLACK, selectionColor = Color.LTGRAY;
	/**
	 * One formatter per adapter, reused for every page title, such as "April 2012" in an English
	 * locale.
	 */
	private final SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

	public DayMonthViewAdapter(Context context, int minYear, int maxYear, int selectedYear,
			int selectedMonth, int selectedDay, String theme) {
		this.context = context;
		this.minYear = minYear;
		this.maxYear = maxYear;
		// Any theme other than "dark" keeps the black text; the selection colour is the same for
		// both themes.
		if ("dark".equals(theme)) {
			textColor = Color.WHITE;
			titleColor = Color.WHITE;
		}
		setDefaults(selectedYear, selectedMonth, selectedDay);
	}

	public void setCalendarTextColor(int color) {
		textColor = color;
	}

	public void setCalendarTitleColor(int color) {
		titleColor = color;
	}

	public void setCalendarSelectionColor(int color) {
		selectionColor = color;
	}

	/**
	 * Sets the highlighted date (month zero-based) and redraws the pages.
	 */
	public void setDefaults(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Twelve pages per year, both end years included: minYear 2010 and maxYear 2012 give 36
		// pages.
		return (maxYear - minYear + 1) * 12;
	}

	@Override
	public Object getItem(int position) {
		// Same mapping as getView: with minYear 2010, position 27 is 27 / 12 = 2 → 2012 and 27 %
		// 12 = 3 → April.
		return new GregorianCalendar(minYear + position / 12, position % 12, 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int year = minYear + position / 12;
		final int month = position % 12;
		Calendar first = new GregorianCalendar(year, month, 1);
		float density = context.getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels, so a density of 2.0 gives 16 px. It pads the page and the top
		// and bottom of each cell.
		int cellPadding = (int) (8 * density);

		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

		TextView title = new TextView(context);
		title.setText(titleFormat.format(first.getTime()));
		title.setTextColor(titleColor);
		title.setGravity(Gravity.CENTER);
		page.addView(title);

		// Weekday initials, starting at the locale's first day of the week.
		int firstDayOfWeek = first.getFirstDayOfWeek();
		String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		LinearLayout header = newWeekRow();
		for (int i = 0; i < 7; i++) {
			// Walks the seven days from the locale's first day, wrapping after Saturday (7) back
			// to Sunday (1). With Monday (2) first, i = 0 gives 2 and i = 6 gives 7 % 7 + 1 = 1.
			// Index 0 of getShortWeekdays is never used.
			int weekday = (firstDayOfWeek - 1 + i) % 7 + 1;
			header.addView(newCell(weekdays[weekday].substring(0, 1), titleColor, cellPadding));
		}
		page.addView(header);

		// Counts the blank cells before day 1. A month starting on Sunday (1) in a Monday-first
		// locale (2) gives (1 - 2 + 7) % 7 = 6 blanks.
		int offset = (first.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		int days = DatePickerDialog.getMonthDays(month, year);
		LinearLayout week = null;
		// Cell numbers run across blanks and days together. A new row starts at every multiple of
		// 7, so 6 blanks plus 31 days give 37 cells in 6 rows.
		for (int cell = 0; cell < offset + days; cell++) {
			if (cell % 7 == 0) {
				week = newWeekRow();
				page.addView(week);
			}
			if (cell < offset) {
				week.addView(newCell("", textColor, cellPadding));
				continue;
			}
			final int day = cell - offset + 1;
			TextView dayView = newCell(String.valueOf(day), textColor, cellPadding);
			// Only the cell matching all three selected fields gets the circle, and a new drawable
			// is made for it on each call.
			if (year == selectedYear && month == selectedMonth && day == selectedDay) {
				ShapeDrawable circle = new ShapeDrawable(new OvalShape());
				circle.getPaint().setColor(selectionColor);
				dayView.setBackgroundDrawable(circle);
			}
			dayView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerDialog dialog = DatePickerDialog.getInstance();
					// Without a showing dialog, the tap only moves the highlight here.
					if (dialog != null) {
						dialog.updateValues(new GregorianCalendar(year, month, day));
					} else {
						setDefaults(year, month, day);
					}
				}
			});
			week.addView(dayView);
		}
		// Pad the last week so the columns line up.
		while (week != null && week.getChildCount() < 7) {
			week.addView(newCell("", textColor, cellPadding));
		}
		return page;
	}

	private LinearLayout newWeekRow() {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		return row;
	}

	private TextView newCell(String text, int color, int padding) {
		TextView cell = new TextView(context);
		cell.setText(text);
		cell.setTextColor(color);
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, padding, 0, padding);
		cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return cell;
	}
}
