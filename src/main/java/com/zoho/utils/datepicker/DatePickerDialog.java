/*
 * Shows a dialog with a header of weekday, month, day and year, and a frame that swaps between a
 * scrolling month calendar list and a year list. A single Calendar, cal, holds the working date;
 * updateValues copies it into the header text, the selectedYear/Month/Day fields and the month
 * adapter, and the Done button reports those fields to the DatePickerListener. The date and most
 * theme colors must be set before the dialog is shown, because onCreate builds the views once
 * through initViews, which applies the dark or light colors, fills the header, and adds the year
 * list and then the month list. Header taps and year picks move between the two lists through
 * setView.
 */
package com.zoho.utils.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.utils.R;
import com.zoho.utils.datepicker.adapter.DayMonthViewAdapter;
import com.zoho.utils.datepicker.adapter.YearViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/*
 * Class name : DatePickerDialog
 * Extends : Dialog
 * Implements : View.OnClickListener
 * Description: DatePickerDialog is a Dialog class which enables the user to
 * pick a date; by default any year from 1900 to 2037.
 */

public class DatePickerDialog extends Dialog implements View.OnClickListener {

	TextView dayTextView, monthTextView, dateTextView, yearTextView;
	RelativeLayout centerLayout;
	FrameLayout animator;
	ListView monthLayout, yearLayout;
	View doneSeperator;
	Button done;
	//Static Values
	private static int maxYear = 2037;
	/**
	 * Static, so the year range is shared by every instance; setMinYear and setMaxYear change it
	 * for all dialogs, and it bounds init, the year list and the month list positions.
	 */
	private static int minYear = 1900;
	/**
	 * The formats are built once with the locale in effect when the class loads, so later locale
	 * changes don't reach the header text.
	 */
	private static SimpleDateFormat weekFormat = new SimpleDateFormat("EEEE",
										Locale.getDefault());
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM",
										Locale.getDefault());
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd",
										Locale.getDefault());
	private static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy",
										Locale.getDefault());
	/**
	 * Holds the most recently constructed dialog; both constructors assign it and getInstance
	 * returns it.
	 */
	public static DatePickerDialog dialog = null;
	
	//Default Date
	int selectedYear, selectedMonth, selectedDay;

	/**
	 * Starts at -1 so the first setView call always applies the header selected states; after that
	 * it holds 0 (month) or 1 (year).
	 */
	private int currentView = -1;

	// Calendars
	Calendar cal = Calendar.getInstance();
	/**
	 * These are the two values setView switches on: 0 shows the month list, 1 the year list.
	 */
	private int monthView = 0;
	private int yearView = 1;

	// AdapterViews
	YearViewAdapter adapter;
	/**
	 * Replaced with a new instance after each year pick rather than updated in place.
	 */
	DayMonthViewAdapter dayAdapter;

	// Other Data Structures
	private HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
	// DatePickerListener Object;
	private DatePickerListener dateListener = null;

	// Themes

	Resources res = getContext().getResources();
	/**
	 * Theme values are read from resources during field initialization, which runs after
	 * super(context), so getContext() is already available; the setters below overwrite the dark
	 * or light copy.
	 */
	int darkBackgroundColor = res.getColor(R.color.darkTheme_Bg);
	int lightBackgroundColor = res.getColor(R.color.lightTheme_Bg);

	int darkHeaderBackgroundColor = res
			.getColor(R.color.datedarkheader_background);
	int lightHeaderBackgroundColor = res
			.getColor(R.color.datelightheader_background);

	int darkHeaderTextColor = res.getColor(R.color.darkheadertext_color);
	int lightHeaderTextColor = res.getColor(R.color.lightheadertext_color);

	int darkBodyBackgroundColor = res.getColor(R.color.darkcenter_background);
	int lightBodyBackgroundColor = res
			.getColor(R.color.lightcenter_background);

	int darkTextColor = res.getColor(R.color.datedarkthemenormal_text);
	int darkSelectedTextColor = res.getColor(R.color.datedarkthemeactive_text);

	int lightTextColor = res.getColor(R.color.datelightthemenormal_text);
	int lightSelectedTextColor = res.getColor(R.color.datelightthemeactive_text);

	Drawable darkDoneBackgroundColor = new ColorDrawable(res.getColor(R.color.darkthemedone_bg));

	Drawable lightDoneBackgroundColor = new ColorDrawable(res.getColor(R.color.lightthemedone_bg));

	int darkDoneTextColor = res.getColor(R.color.darkthemedonetext);
	int lightDoneTextColor = res.getColor(R.color.lightthemedonetext);
	
	// Calendar Theme
	int darkThemeCalendarTitleColor = res.getColor(R.color.darkcalendartitle);
	int lightThemeCalendarTitleColor = res.getColor(R.color.lightcalendartitle);

	int darkThemeCalendarTextColor = res.getColor(R.color.datedarkthemenormal_text);
	int lightThemeCalendarTextColor = res.getColor(R.color.datelightthemenormal_text);

	int darkThemeCalendarSelectionColor = res.getColor(R.color.darktheme_touchcircle);
	int lightThemeCalendarSelectionColor = res.getColor(R.color.lighttheme_touchcircle);
	
	/**
	 * These drawables go to YearViewAdapter.setSelection; no setter here changes them.
	 */
	Drawable darkYearSelection = res.getDrawable(R.drawable.darkovalshape);
	Drawable lightYearSelection = res.getDrawable(R.drawable.lightovalshape);
	
	/**
	 * Only the exact string "dark" selects the dark values; null or any other string uses the
	 * light ones.
	 */
	String datePickerTheme;


	// Returns A Instance Of Dialog
	public static DatePickerDialog getInstance() {
		// Returns whichever dialog was constructed last; null until a constructor runs.
		return dialog;
	}
	
	/*
	 * Helps in instantiating the DatePickerDialog with Selected Date
	 */
	public static DatePickerDialog newInstance(Context context, DatePickerListener dateListener,
			int year, int month, int day) {
		// Defaults vibrate to true.
		return newInstance(context, dateListener, year, month, day, true);
	}

	public static DatePickerDialog newInstance(Context context, DatePickerListener dateListener,
			int year, int month, int day, boolean vibrate) {
		// Uses the one-argument constructor, so datePickerTheme stays null and the light theme
		// applies unless setTheme is called before the dialog is shown.
		DatePickerDialog datePickerDialog = new DatePickerDialog(context);
		datePickerDialog.init(dateListener, year, month, day, vibrate);

		return datePickerDialog;
	}

	// Sets Date to the selected Year, Month And Date
	public void init(DatePickerListener dateListener, int year, int month,
			int day, boolean vibrate) {
		
		// The year must lie in [minYear, maxYear], both ends inclusive; month and day are not
		// checked.
		if (year > maxYear) {
			throw new IllegalArgumentException("year end must < " + maxYear);
		}
		if (year < minYear) {
			throw new IllegalArgumentException("year end must > " + minYear);
		}

		// cal is lenient by default, so out-of-range values roll over: month 0 with day 32 becomes
		// 1 February.
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
	}

	// Sets Date to the selected Year, Month And Date
	public void setDate(int year, int month, int day) {
		// Unlike init, there is no year check; only cal changes, so the header and selected fields
		// catch up at the next updateValues.
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
	}

	// Returns Date as per the selected values
	public Date getDate() {
		// Builds from the selected fields, not cal; they are filled by updateValues, a year click,
		// onSaveInstanceState or resumeState, and are 0 before any of those run.
		GregorianCalendar gc = new GregorianCalendar(selectedYear,
				selectedMonth, selectedDay);
		return gc.getTime();
	}

	public DatePickerListener getDatePickerListener() {
		return dateListener;
	}

	public void setDatePickerListener(DatePickerListener dateListener) {
		this.dateListener = dateListener;
	}

	public DatePickerDialog(Context context) {
		super(context);
		// Registers this dialog as the shared static instance returned by getInstance.
		dialog = this;
	}
	
	public DatePickerDialog(Context context,String theme) {
		super(context);
		datePickerTheme=theme;
		dialog = this;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before initViews calls setContentView; Android
		// rejects requestFeature once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		initViews();

	}

	public void onSaveInstanceState(Bundle outState) {
		// Refreshes the selected fields from cal before saving, so the bundle holds the working
		// date; values are stored as strings under year, month and date, with month zero-based.
		selectedYear = cal.get(Calendar.YEAR);
		selectedMonth = cal.get(Calendar.MONTH);
		selectedDay = cal.get(Calendar.DAY_OF_MONTH);
		outState.putString("year", String.valueOf(selectedYear));
		outState.putString("month", String.valueOf(selectedMonth));
		outState.putString("date", String.valueOf(selectedDay));
	}

	public void resumeState(Bundle bundle) {
		// Reads the strings written by onSaveInstanceState; a missing key gives null, and
		// Integer.parseInt then throws NumberFormatException.
		int year = Integer.parseInt(bundle.getString("year"));
		int month = Integer.parseInt(bundle.getString("month"));
		int date = Integer.parseInt(bundle.getString("date"));
		// Sets both the selected fields and cal, so getDate and a later onCreate see the restored
		// date; Calendar.DATE is the same field as DAY_OF_MONTH.
		selectedYear=year;
		cal.set(Calendar.YEAR, selectedYear);
		selectedMonth=month;
		cal.set(Calendar.MONTH, selectedMonth);
		selectedDay=date;
		cal.set(Calendar.DATE, selectedDay);
	}
	// ThemesCode Start
	public void setTheme(String theme){
		// Call this before the color setters below, since each picks which copy to change from the
		// theme at call time.
		datePickerTheme=theme;
	}
	public void setSelectedTextColor(int color){
		// Read by initViews and every setView call, so a change after the dialog is shown takes
		// effect on the next switch between the month and year lists.
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkSelectedTextColor=color;
		}else{
				lightSelectedTextColor=color;
		}
	}
	/**
	 * Calendar colors reach a DayMonthViewAdapter only when one is created, in addMonthView or
	 * after a year pick.
	 */
	public void setCalendarTitleColor(int color){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkThemeCalendarTitleColor=color;
		}else{
				lightThemeCalendarTitleColor=color;
		}
	}
	public void setCalendarSelectionColor(int color){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkThemeCalendarSelectionColor=color;
		}else{
				lightThemeCalendarSelectionColor=color;
		}
	}
	public void setCalendarTextColor(int color){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkThemeCalendarTextColor=color;
		}else{
				lightThemeCalendarTextColor=color;
		}
	}
	public void setTextColor(int color){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkTextColor=color;
		}else{
				lightTextColor=color;
		}
	}
	/**
	 * Used for the window background and the animator frame, both set only in initViews, so it
	 * must be set before the dialog is shown.
	 */
	public void setBackgroundColor(int color){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkBackgroundColor=color;
		}else{
				lightBackgroundColor=color;
		}
	}
	public void setHeaderBackgroundColor(int color){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkHeaderBackgroundColor=color;
		}else{
				lightHeaderBackgroundColor=color;
		}
	}
	/**
	 * The stored drawable is applied to the Done button only in initViews.
	 */
	public void setDoneButton(Drawable d){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkDoneBackgroundColor=d;
		}else{
				lightDoneBackgroundColor=d;
		}
	}
	public void setDoneTextColor(int color){
		if(datePickerTheme!=null && datePickerTheme.equals("dark")){
			darkDoneTextColor=color;
		}else{
				lightDoneTextColor=color;
		}
	}
	//ThemesCode Ends
	// Set Year End Point
	public void setMaxYear(int year) {
		// Changes the static bound for every dialog; the year list and month positions are built
		// in onCreate, so call this before the dialog is shown.
		maxYear = year;
	}
	// Set Year Start Point
	public void setMinYear(int year) {
		minYear = year;
	}
	// Update Date Views With Defaults
	public void updateValues(Calendar updatedCal) {
		// Header text comes from updatedCal through the shared formatters; the weekday is
		// uppercased in the default locale.
		Date date = updatedCal.getTime();

		dayTextView.setText(weekFormat.format(date).toUpperCase(
				Locale.getDefault()));

		monthTextView.setText(monthFormat.format(date));

		dateTextView.setText(dateFormat.format(date));

		yearTextView.setText(yearFormat.format(date));
		// Copies each field into cal and the selected fields, so when updatedCal is cal itself
		// this only syncs the selected fields.
		selectedYear = updatedCal.get(Calendar.YEAR);
		cal.set(Calendar.YEAR, selectedYear);
		selectedMonth = updatedCal.get(Calendar.MONTH);
		cal.set(Calendar.MONTH, selectedMonth);
		selectedDay = updatedCal.get(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, selectedDay);

		// dayAdapter is still null on the first call from initViews, which runs before
		// addMonthView.
		if (dayAdapter != null) {
			dayAdapter.setDefaults(selectedYear, selectedMonth, selectedDay);

		}

	}

	// Initialise Views
	private void initViews() {
		setContentView(R.layout.activity_date_picker);

		Window window = this.getWindow();

		dayTextView = (TextView) findViewById(R.id.date_picker_day);

		monthTextView = (TextView) findViewById(R.id.date_picker_month);
		monthTextView.setOnClickListener(this);

		dateTextView = (TextView) findViewById(R.id.date_picker_date);
		dateTextView.setOnClickListener(this);

		yearTextView = (TextView) findViewById(R.id.date_picker_year);
		yearTextView.setOnClickListener(this);

		centerLayout = (RelativeLayout) findViewById(R.id.centerLayout);

		animator = (FrameLayout) findViewById(R.id.animator);

		monthLayout = (ListView) findViewById(R.id.monthLayout);

		yearLayout = (ListView) findViewById(R.id.yearLayout);
		
		
		doneSeperator = findViewById(R.id.done_seperator1);

		done = (Button) findViewById(R.id.done);
		// Done reports the selected fields, month zero-based, and closes the dialog whether or not
		// a listener is set.
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dateListener != null)
					dateListener.onDateSelected(selectedYear, selectedMonth,
							selectedDay);
				DatePickerDialog.this.dismiss();
			}
		});

		// Applies the theme once; only the month, date and year text colors are reapplied later by
		// setView.
		if (datePickerTheme!= null && datePickerTheme.equals("dark")) {
			
			dayTextView.setBackgroundColor(darkHeaderBackgroundColor);
			dayTextView.setTextColor(darkHeaderTextColor);
			
			window.setBackgroundDrawable(new ColorDrawable(darkBackgroundColor));
			centerLayout.setBackgroundColor(darkBodyBackgroundColor);
			
			monthTextView.setTextColor(darkSelectedTextColor);
			dateTextView.setTextColor(darkSelectedTextColor);
			yearTextView.setTextColor(darkTextColor);
			
			done.setBackgroundDrawable(darkDoneBackgroundColor);
			done.setTextColor(darkDoneTextColor);
			doneSeperator.setBackgroundColor(res.getColor(R.color.darkthemedone_seperator));
			
			animator.setBackgroundColor(darkBackgroundColor);
		} else {
			
			dayTextView.setBackgroundColor(lightHeaderBackgroundColor);
			dayTextView.setTextColor(lightHeaderTextColor);
			
			window.setBackgroundDrawable(new ColorDrawable(lightBackgroundColor));
			centerLayout.setBackgroundColor(lightBodyBackgroundColor);
			
			monthTextView.setTextColor(lightSelectedTextColor);
			dateTextView.setTextColor(lightSelectedTextColor);
			yearTextView.setTextColor(lightTextColor);
			
			done.setBackgroundDrawable(lightDoneBackgroundColor);
			done.setTextColor(lightDoneTextColor);
			doneSeperator.setBackgroundColor(res.getColor(R.color.lightthemedone_seperator));
			
			animator.setBackgroundColor(lightBackgroundColor);
		}
		// set default dialog view
		int defaultView = monthView;

		// Order matters: updateValues fills selectedYear and selectedMonth from cal before setView
		// and addMonthView compute list positions from them.
		updateValues(cal);

		// Passing true forces the header selected states regardless of currentView.
		setView(defaultView, true);

		// Rewrites the month, date and year header text from cal, the same values updateValues
		// just wrote.
		setCurrentDate();

		// Empties the frame so the two list views can be added back below; the year list goes
		// first, the month list second.
		animator.removeAllViews();

		addYearView();
		addMonthView();
		
	}

	private void addYearView() {

		ArrayList<String> years = new ArrayList<String>();
		// One entry per year, both ends inclusive: 1900 to 2037 gives 138 items, and item i is
		// year minYear + i, which setView relies on for its scroll position.
		for (int year = minYear; year <= maxYear; year++) {
			years.add(String.format("%d", year));
		}

		adapter = new YearViewAdapter(getContext(), R.layout.year_layout, years,datePickerTheme);
		if (datePickerTheme != null && datePickerTheme.equals("dark")) {
			adapter.setTextColor(darkTextColor);
			adapter.setSelection(darkYearSelection);
		}else{
			adapter.setTextColor(lightTextColor);
			adapter.setSelection(lightYearSelection);
		}
		
		// An empty ColorDrawable replaces the list's default highlight, so only the adapter's
		// setSelectedYear marks the chosen year.
		yearLayout.setSelector(new ColorDrawable());
		yearLayout.setAdapter(adapter);
		// Marks the year shown in the header, so it depends on updateValues having written
		// yearTextView first.
		adapter.setSelectedYear(yearTextView.getText().toString());

		yearLayout.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				// Reads the year back from the tapped row's text rather than from its position.
				TextView text = (TextView) view.findViewById(R.id.yearvalue);

				String selectedyear = text.getText().toString();
				adapter.setSelectedYear(selectedyear);
				adapter.notifyDataSetChanged();

				// Integer.valueOf parses the row text; only the year field of cal is set directly.
				selectedYear = Integer.valueOf(selectedyear);
				cal.set(Calendar.YEAR, selectedYear);
				// A 29 February rolls to 1 March in a non-leap year; the month and day follow it.
				selectedMonth = cal.get(Calendar.MONTH);
				selectedDay = cal.get(Calendar.DAY_OF_MONTH);
				
				// Month rows are counted from January of minYear: with minYear 1900, March 2015
				// (month 2) is 115 * 12 + 2 = 1382.
				int position = (selectedYear - minYear) * 12
						+ selectedMonth;

				// rebuild adapter with new titles
				dayAdapter =new DayMonthViewAdapter(
						getContext(), minYear, maxYear, selectedYear,
						 selectedMonth, selectedDay,datePickerTheme);
				
				//Theme code starts
				
				if (datePickerTheme != null && datePickerTheme.equals("dark")) {
					dayAdapter.setCalendarTextColor(darkThemeCalendarTextColor);
					dayAdapter.setCalendarTitleColor(darkThemeCalendarTitleColor);
					dayAdapter.setCalendarSelectionColor(darkThemeCalendarSelectionColor);
				}else{
					dayAdapter.setCalendarTextColor(lightThemeCalendarTextColor);
					dayAdapter.setCalendarTitleColor(lightThemeCalendarTitleColor);
					dayAdapter.setCalendarSelectionColor(lightThemeCalendarSelectionColor);
				}
				
				//Theme code ends

				monthLayout.setAdapter(dayAdapter);
				dayAdapter.notifyDataSetChanged();
				
				// Scrolls to the picked month before switching; setView(monthView) then shows the
				// month list and scrolls to the same row again.
				monthLayout.setSelection(position);
				setView(monthView);
				// Refreshes the header and hands the new date to the freshly built dayAdapter.
				updateValues(cal);
				
			}
		});

		animator.addView(yearLayout);

	}

	private void addMonthView() {

		// The month adapter spans minYear to maxYear and starts on the selected fields, which
		// initViews filled before this call.
		dayAdapter = new DayMonthViewAdapter(getContext(), minYear,
				maxYear, selectedYear, selectedMonth, selectedDay,datePickerTheme);
		// Theme Code Starts
		if (datePickerTheme != null && datePickerTheme.equals("dark")) {
			dayAdapter.setCalendarTextColor(darkThemeCalendarTextColor);
			dayAdapter.setCalendarTitleColor(darkThemeCalendarTitleColor);
			dayAdapter.setCalendarSelectionColor(darkThemeCalendarSelectionColor);
		}else{
			dayAdapter.setCalendarTextColor(lightThemeCalendarTextColor);
			dayAdapter.setCalendarTitleColor(lightThemeCalendarTitleColor);
			dayAdapter.setCalendarSelectionColor(lightThemeCalendarSelectionColor);
		}
		
		//Theme code ends
		
		monthLayout.setAdapter(dayAdapter);
		int position = (selectedYear - minYear) * 12
				+ selectedMonth;
		// Same month-row formula as the year click handler: March 2015 with minYear 1900 is row
		// 1382.
		monthLayout.setSelection(position);

		monthLayout.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The tapped position is not used; this re-reads cal into the header, the selected
				// fields and dayAdapter.
				updateValues(cal);
				
			}
		});

		animator.addView(monthLayout);
	}

	private void setCurrentDate() {
		Date currentDate = cal.getTime();

		monthTextView.setText(monthFormat.format(currentDate));
		dateTextView.setText(dateFormat.format(currentDate));
		yearTextView.setText(yearFormat.format(currentDate));
	}

	@Override
	public void onClick(View view) {
		// The weekday header has no listener, so only the year, month and date views arrive here;
		// year opens the year list, the other two the month list.
		int id = view.getId();
		if (id == R.id.date_picker_year) {
			setView(yearView);
		} else if (id == R.id.date_picker_month || id == R.id.date_picker_date) {
			setView(monthView);
		}

	}

	// Set DialogView To Either Month Or Year View
	private void setView(int selectedView) {
		// A normal switch leaves the header selected states alone unless the view actually
		// changes.
		setView(selectedView, false);
	}

	// Actual Working Code Of View Handling
	private void setView(int selectedView, boolean disableTransition) {

		// 0 and 1 match monthView and yearView; any other value does nothing.
		switch (selectedView) {
		case 0:

			if (datePickerTheme!= null && datePickerTheme.equals("dark")) {
				monthTextView.setTextColor(darkSelectedTextColor);
				dateTextView.setTextColor(darkSelectedTextColor);
				yearTextView.setTextColor(darkTextColor);
			}else{
				monthTextView.setTextColor(lightSelectedTextColor);
				dateTextView.setTextColor(lightSelectedTextColor);
				yearTextView.setTextColor(lightTextColor);
			}
			yearLayout.setVisibility(View.GONE);
			monthLayout.setVisibility(View.VISIBLE);
			// Recomputes the month row on each switch so the list returns to the selected month.
			int monthPos = (selectedYear- minYear) * 12
					+ selectedMonth;
			monthLayout.setSelection(monthPos);
			
			// Selected states change only on a real or forced switch; the colors, visibility and
			// scroll above are reapplied on every call.
			if (currentView != selectedView || disableTransition){
			
				dateTextView.setSelected(true);
				monthTextView.setSelected(true);
				yearTextView.setSelected(false);
		
				currentView = selectedView;
			}
			break;
		case 1:
		
			if (datePickerTheme != null && datePickerTheme.equals("dark")) {
				monthTextView.setTextColor(darkTextColor);
				dateTextView.setTextColor(darkTextColor);
				yearTextView.setTextColor(darkSelectedTextColor);
			}else{
				monthTextView.setTextColor(lightTextColor);
				dateTextView.setTextColor(lightTextColor);
				yearTextView.setTextColor(lightSelectedTextColor);
			}
			
			// The year row index is the offset from minYear: 2015 with minYear 1900 is row 115.
			int position = (selectedYear - minYear);

			// adapter exists only after addYearView, so this case needs initViews to have
			// finished.
			adapter.setSelectedYear(String.valueOf(selectedYear));

			yearLayout.setSelection(position);
			monthLayout.setVisibility(View.GONE);
			yearLayout.setVisibility(View.VISIBLE);
			
			if (currentView != selectedView || disableTransition){
			
				dateTextView.setSelected(false);
				monthTextView.setSelected(false);
				yearTextView.setSelected(true);
				
				currentView = selectedView;
			}

			break;

		}

	}

	public Typeface getTypeFace(String fontName, Context context) {
		// Each font name is loaded from assets once per dialog and then served from the fonts map.
		Typeface font = fonts.get(fontName);
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), fontName);
			fonts.put(fontName, font);
		}
		return font;
	}

	/**
	 * Month is zero-based as in Calendar; any value outside JANUARY to DECEMBER throws
	 * IllegalArgumentException.
	 */
	public static int getMonthDays(int month, int year) {
		int date = 1;
		int actualMax;
		switch (month) {
		case Calendar.JANUARY:
		case Calendar.MARCH:
		case Calendar.MAY:
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.OCTOBER:
		case Calendar.DECEMBER:
			actualMax = 31;
			break;
		case Calendar.APRIL:
		case Calendar.JUNE:
		case Calendar.SEPTEMBER:
		case Calendar.NOVEMBER:
			actualMax = 30;
			break;
		case Calendar.FEBRUARY:
			// Only February depends on the year: a calendar set to the 1st of that month reports
			// 29 for 2016 and 28 for 2015.
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, date);

			actualMax = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			break;
		default:
			throw new IllegalArgumentException("Invalid Month");

		}

		return actualMax;
	}

}
