/*
 * Runs the screen for adding or editing one work log of a work order in billable mode. onCreate
 * reads the intent extras, builds the form with default values, and applies any stored log on top
 * of them. It then starts background fetches of technicians and rate types; the loaded lists feed
 * the pick-list popups, the technician check on save and the per-hour cost lookups. Hours, minutes
 * and charges are kept in fields but are also parsed back out of the on-screen text, so views and
 * fields must stay in step. On save, setValues copies the form into string fields and
 * AddWorkLogTask sends an add or edit request, refetches the work logs and returns them as the
 * result.
 */
package com.calvodex.scp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.WorkLogTechniciansAdapter;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.PopupList;
import com.zoho.utils.datepicker.DatePickerListener;
import com.zoho.utils.timepickerdial.TimePickerDialDialog;
import com.zoho.utils.timepickerdial.TimePickerListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two picker listener interfaces so the date dialog from sdpUtil.getDatePicker and
 * the older dial time picker report back through onDateSelected and timePicked.
 */
public class AddWorkLogBillableMode extends BaseActivity implements TimePickerListener, DatePickerListener {
	private ActionBar ab;
	private LayoutInflater inflater;

	/**
	 * Set to true in initscreen whenever isAddWorklog is false; AddWorkLogTask uses it to choose
	 * between the edit request and the add request.
	 */
	private boolean isEdit = false;
	/**
	 * Defaults to true when the extra is missing. It sets the title, which time the time picker
	 * opens with, and which list an additional-cost result is stored in.
	 */
	private boolean isAddWorklog;

	/**
	 * True from AddWorkLogTask.onPreExecute until its onPostExecute ends; onBackPressed ignores
	 * back presses while it is set.
	 */
	private boolean inProcess;

	/**
	 * Created on the first showHourMinPicker call and reused after that.
	 */
	private PopupWindow hourMinPickerWindow = null;

	/**
	 * The three task fields let the run methods start a new task only when none exists yet or the
	 * previous one has finished.
	 */
	private AddWorkLogTask addWorkLogTask = null;
	private GetTechniciansTask getTechniciansTask = null;
	private GetRateTypeTask getRateTypeTask = null;

	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	JSONUtil jsonUtil = JSONUtil.INSTANCE;
	Permissions permissions = Permissions.INSTANCE;

	/**
	 * Ids handled by onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID = 2;

	/**
	 * Starts true to match the ticked box that initscreen draws. The toggle methods keep it and
	 * the box image in step, and setValues turns it into billingStatus.
	 */
	private boolean isBillable = true;

	/**
	 * Most of these are filled by setValues just before a save and then read by AddWorkLogTask on
	 * its worker thread. workLogId comes from the stored log and is sent with edits. plantype
	 * comes from the intent and picks the charge layout and cost rules.
	 */
	private String workerOrderId, workLogDetail, workLogId, contractId, plantype, billingStatus,
			description, technician, technicianname, timeEntryType, executedTime,
			additionalCost, cost, rateType, currency, userTimeFormat, startTime;

	/**
	 * The first element of the account list becomes the action bar subtitle. The other lists take
	 * additional-cost results from onActivityResult.
	 */
	private ArrayList<String> currentAccountNameAndId = new ArrayList<>(),
	subAdditionalCostList = new ArrayList<>(),
			additionalCostList = new ArrayList<>(),
			deleteAdditionalCostList = new ArrayList<>();

	/**
	 * techniciansList and rateTypeList stay null until their fetch task succeeds. showTechnicians,
	 * showRateType and validateTechnician treat null as not loaded.
	 */
	private ArrayList<JSONObject> techniciansList, workLogList = new ArrayList<>(), timeEntriesList, rateTypeList,
			workLogPermission = new ArrayList<>();

	/**
	 * dateTime holds the chosen execution date and time, and the date and time pickers are seeded
	 * from it. startDateTime is set to the creation moment and is only compared with it in
	 * setTimeSpent and compare_Date.
	 */
	private Calendar dateTime, startDateTime;

	/**
	 * executedHour runs from 0 to 23 in 24-hour form and getTime turns it into 12-hour text.
	 * workHours and workMins are re-read from hourMinView text by setTotal and setValues.
	 */
	private int workLogPosition, startHour, startMinute, executedHour, executedMinute, workHours, workMins,contract_status;

	private ImageView billableImageView;

	private PopupList technicianWindow, timeEntriesWindow,rateTypeWindow;
	private View loadingBillingDetails, loadingView, emptyView, popupLayout, ratePopupLayout, timeEntryPopupLayout, pgBarTech, pgBarRate;
	private ScrollView scrollView;

	private LinearLayout billableContentView, otherChargeLayout, totalChargeLayout, timeLayout;
	private FrameLayout technicianLayout;
	private ListView techniciansListView, rateTypeListView, timeEntryTypeListView;

	private Date oldStartTime, oldEndTime;

	private EditText descriptionView, otherChargeView, totalChargeView;

	private TextView technicianView,rateTypeView, executedDateTimeView, executedDateView, executedTimeView, hourMinView, otherChargeTitleView, totalChargeTitleView, timeEntryTypeView;

	private WorkLogTechniciansAdapter adapter,rateAdapter, timeEntryAdapter;

	private JSONObject detail;
	private MenuItem menuedit, menudelete, menusave;

	/**
	 * costPerHour comes from the chosen rate type and technicianCostPerHour from the chosen
	 * technician. setTotal multiplies one of them by the worked hours to get technicianCharge.
	 */
	private float costPerHour, technicianCharge, otherCharge, technicianCostPerHour;
	/**
	 * Increased once for each additional-cost result received in edit mode.
	 */
	private int count = 0;

	// Plan-based charge views
	private View otherChargeView_layout,hourChargeView_layout,incidentChargeView_layout,rateView_layout;
	private EditText otherCharge_view,hourCharge_view,incidentCharge_view;
	private boolean operational_checkBox;
	private TextView otherChargeTitle_view,hourChargeTitle_View,incidentChargeTitle_View;


	// Number picker
	private NumberPicker hourPicker;
	private NumberPicker minPicker;


	/**
	 * The order of calls matters. Both calendars must exist before initscreen, because
	 * constructDefaultScreen calls getDate on dateTime. readIntent must come before initscreen,
	 * which reads plantype, workLogDetail and the account list. The two fetches run after that, in
	 * parallel, and fill the lists once they finish.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Both calendars start at the current moment.
		dateTime = Calendar.getInstance();
		startDateTime = Calendar.getInstance();

		readIntent();
		initscreen();
		runGetTechniciansTask();
		runGetRateTypeTask();
	}

	/**
	 * Copies the launch extras into fields. plantype must be supplied, because setRateTypeView and
	 * setTotal call string methods on it. The account list must hold at least one element, because
	 * initscreen reads element 0.
	 */
	private void readIntent(){
		Intent intent = getIntent();

		workerOrderId = intent.getStringExtra("workerOrderId");
		workLogDetail = intent.getStringExtra("worklog_detail");
		workLogPosition = intent.getIntExtra("worklog_position", 0);
		currentAccountNameAndId = intent.getStringArrayListExtra("current_account_name_Id");
		// When the extra is missing the screen behaves as an add.
		isAddWorklog = intent.getBooleanExtra("is_add_worklog", true);
		contractId = intent.getStringExtra("contract_detail");
		plantype = intent.getStringExtra("plantype");
		technician = intent.getStringExtra("technician_name");
		userTimeFormat = intent.getStringExtra("time_format");

	}

	/**
	 * Both branches use the same icons and hide edit and delete. Only the second branch sets save
	 * visible explicitly; the first keeps the visibility that the menu resource gives it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.worklog_addmodifydel_menu, menu);

		if(workLogDetail != null) {
			menuedit = menu.findItem(R.id.menuEdit);
			menuedit.setIcon(R.drawable.ic_edit_icon);
			MenuItemCompat.setShowAsAction(menuedit, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

			menudelete = menu.findItem(R.id.menuDelete);
			menudelete.setIcon(R.drawable.ic_delete_icon);
			MenuItemCompat.setShowAsAction(menudelete, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

			menusave = menu.findItem(R.id.menuSave);
			menusave.setIcon(R.drawable.ic_save);
			MenuItemCompat.setShowAsAction(menusave, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

			menuedit.setVisible(false);
			menudelete.setVisible(false);
		}
		else {
			menuedit = menu.findItem(R.id.menuEdit);
			menuedit.setIcon(R.drawable.ic_edit_icon);
			MenuItemCompat.setShowAsAction(menuedit, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

			menudelete = menu.findItem(R.id.menuDelete);
			menudelete.setIcon(R.drawable.ic_delete_icon);
			MenuItemCompat.setShowAsAction(menudelete, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

			menusave = menu.findItem(R.id.menuSave);
			menusave.setIcon(R.drawable.ic_save);
			MenuItemCompat.setShowAsAction(menusave, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

			menusave.setVisible(true);
			menuedit.setVisible(false);
			menudelete.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Save runs the same flow as the save button. Edit and delete do nothing, and any other item,
	 * including the up button, leaves the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean returnValue = true;
		switch (item.getItemId()) {
			case R.id.menuSave:
				saveWorkLog();
				break;
			case R.id.menuEdit:
				break;
			case R.id.menuDelete:
				break;
			default:
				// This calls the superclass back handling directly, so this class's onBackPressed
				// does not run here: the inProcess check and the picker dismissal are skipped.
				super.onBackPressed();
				returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}


	/**
	 * setContentView must run before the view lookups. The defaults from constructDefaultScreen
	 * come first, setRateTypeView then adjusts them for the plan type, and setValue finally
	 * overwrites them with the stored log, so this order decides which value wins.
	 */
	public void initscreen(){
		setContentView(R.layout.layout_add_worklog_billable_mode);

		ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		// Requires a non-empty account list.
		ab.setSubtitle(currentAccountNameAndId.get(0));
		ab.show();

		loadingView = findViewById(R.id.loading);
		emptyView = findViewById(R.id.empty_view);

		timeLayout = (LinearLayout)findViewById(R.id.time_layout);
		technicianLayout = (FrameLayout)findViewById(R.id.technician_popup);

		technicianView = (TextView) findViewById(R.id.technician);
		rateTypeView = (TextView) findViewById(R.id.ratetype);
		timeEntryTypeView = (TextView) findViewById(R.id.time_entry);
		executedDateTimeView = (TextView) findViewById(R.id.executed_datetime);
		executedDateView = (TextView) findViewById(R.id.executed_date);
		executedTimeView = (TextView) findViewById(R.id.executed_time);
		billableImageView = (ImageView) findViewById(R.id.billable_checkbox);
		// The box starts ticked to match isBillable's initial true.
		selectCheckBox(billableImageView);
		billableContentView = (LinearLayout) findViewById(R.id.billableContentView);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		hourMinView = (TextView) findViewById(R.id.hour_min);
		otherChargeView = (EditText) findViewById(R.id.other_charge);
		totalChargeView = (EditText) findViewById(R.id.total_charge);
		otherChargeLayout = (LinearLayout) findViewById(R.id.other_charge_layout);
		totalChargeLayout = (LinearLayout) findViewById(R.id.total_charge_layout);
		otherChargeTitleView = (TextView) findViewById(R.id.other_charge_title);
		totalChargeTitleView = (TextView) findViewById(R.id.total_charge_title);
		descriptionView = (EditText) findViewById(R.id.description);
		pgBarTech = findViewById(R.id.pgbar_tech);
		pgBarRate = findViewById(R.id.pgbar_rate);

		otherCharge_view = (EditText) findViewById(R.id.other_charge_view);
		hourCharge_view = (EditText) findViewById(R.id.hour_other_charge_view);
		incidentCharge_view = (EditText) findViewById(R.id.incident_other_charge_view);
		otherChargeTitle_view = (TextView) findViewById(R.id.other_charge_title_view);
		hourChargeTitle_View = (TextView) findViewById(R.id.hour_other_charge_title_view);
		incidentChargeTitle_View = (TextView) findViewById(R.id.incident_other_charge_title_view);
		rateView_layout = findViewById(R.id.rate_type_layout);
		otherChargeView_layout = findViewById(R.id.other_charge_layout_view);
		hourChargeView_layout = findViewById(R.id.hour_other_charge_layout_view);
		incidentChargeView_layout = findViewById(R.id.incident_other_charge_layout_view);

		inflater = LayoutInflater.from(this);

		executedDateTimeView.setBackgroundDrawable(null);

		// The currency is passed to every list adapter built on this screen.
		currency = permissions.getCurrency();

		// The title is built as "#", the work order id, " - " and the add or edit title.
		if (isAddWorklog) {
			ab.setTitle("#"+workerOrderId+" - "+getString(R.string.add_worklog_title));
		}
		else {
			ab.setTitle("#"+workerOrderId+" - "+getString(R.string.edit_worklog_title));
			isEdit=true;
		}

		constructDefaultScreen();
		setRateTypeView();
		if(workLogDetail != null){
			try {
				detail = new JSONObject(workLogDetail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The stored log's id is kept for the edit request in AddWorkLogTask.
			workLogId = detail.optString(getString(R.string.worklogs_worklogid_name_key));
			setValue();
		}
	}

	/**
	 * Plan names are compared without regard to case. Hour Based shows the hourly charge box and
	 * the rate type row; Incident Based shows the incident charge box and the rate type row. Fixed
	 * hides the other-charge box. Any other value, including empty, keeps the other-charge box
	 * that constructDefaultScreen made visible.
	 */
	private void setRateTypeView(){
		if(plantype.equalsIgnoreCase("Hour Based")){
			otherChargeView_layout.setVisibility(View.GONE);
			hourChargeView_layout.setVisibility(View.VISIBLE);
			hourCharge_view.setText(getString(R.string.default_charges));
			rateView_layout.setVisibility(View.VISIBLE);
			rateTypeView.setText(getString(R.string.default_rate_type));

		}else if(plantype.equalsIgnoreCase("Incident Based")){
			otherChargeView_layout.setVisibility(View.GONE);
			incidentChargeView_layout.setVisibility(View.VISIBLE);
			incidentCharge_view.setText(getString(R.string.default_charges));
			rateView_layout.setVisibility(View.VISIBLE);
			rateTypeView.setText(getString(R.string.default_rate_type));

		}else if(plantype.equalsIgnoreCase("Fixed")){
			otherChargeView_layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Copies the stored log into the form. Any exception from here to the end is caught at the
	 * bottom, so a failure partway through leaves the remaining fields at their defaults.
	 */
	private void setValue(){
		try {
			technicianView.setText(detail.optString(getString(R.string.worklog_technician_api_key)));
			String exectime = detail.optString(getString(R.string.worklogs_executedtime_name_key));

			// When the stored time is missing, the current date and time from dateTime are shown
			// instead.
			if(exectime.equalsIgnoreCase("Not available")){
				executedDateView.setText(getDate());
				executedTimeView.setText(getTime());

			}else{
				try {
					// The stored text is parsed with the user's time format from the intent, in
					// the English locale.
					Date executedDate = new SimpleDateFormat(userTimeFormat, Locale.ENGLISH).parse(exectime);
					SimpleDateFormat monthFormat = new SimpleDateFormat(getString(R.string.month_format), Locale.ENGLISH);
					String finalDate = monthFormat.format(executedDate);

					// Day, month and year are read by formatting the date as "dd MM yyyy" and
					// splitting on spaces. The month has 1 subtracted because Calendar months
					// start at 0, so "03" becomes 2 for March.
					SimpleDateFormat dFormat = new SimpleDateFormat("dd MM yyyy");
					String splitDate =  dFormat.format(executedDate);

					String dateBits[] = splitDate.split(" ");

					int day = Integer.parseInt(dateBits[0]);
					int month = Integer.parseInt(dateBits[1]) - 1;
					int year = Integer.parseInt(dateBits[2]);

					// Only the date fields of dateTime are set here. The parsed hour and minute go
					// into executedHour and executedMinute, and they reach dateTime only when
					// syncTime runs after a later pick.
					dateTime.set(Calendar.YEAR, year);
					dateTime.set(Calendar.MONTH, month);
					dateTime.set(Calendar.DAY_OF_MONTH, day);

					// Turns the 12-hour text into the hour of day used by the time picker. "03:15
					// PM" splits into 3, 15 and "PM", and gives executedHour 15; "12:30 AM" gives 0.
					SimpleDateFormat tFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
					String finalTime = tFormat.format(executedDate);

					String timebits[] = finalTime.split("[ :]");
					executedHour = Integer.parseInt(timebits[0]);
					executedMinute = Integer.parseInt(timebits[1]);

					String ampm = timebits[2];
					if (ampm.equalsIgnoreCase("PM")) {
						if (executedHour != 12) {
							executedHour = executedHour + 12;
						}
					} else {
						if (executedHour == 12) {
							executedHour = 0;
						}
					}

					executedDateView.setText(finalDate);
					executedTimeView.setText(finalTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}


			}

			// Any charge type other than "Billable", in any case and including a missing value,
			// unticks the box.
			String chargeType = detail.optString(getString(R.string.chargetype_api_key));



			if(chargeType.equalsIgnoreCase("Billable")){
				selectCheckBox(billableImageView);
				isBillable=true;
			}
			else{
				deSelectCheckBox(billableImageView);
				isBillable=false;
			}

			// The "0" defaults apply only when the key is missing.
			String hours = detail.optString(getString(R.string.worklogs_hours_name_key),"0");
			String mins = detail.optString(getString(R.string.worklogs_minutes_name_key),"0");

			// setTotal parses this text again by splitting on spaces. Hours sit at index 0 and
			// minutes at index 2, so the hours hint must be a single word. At this point the
			// charge boxes still hold the defaults, because setPlanTypeValues runs later.
			hourMinView.setText(hours + " " + getString(R.string.working_hours_hint) + " " + mins + " " + getString(R.string.working_mins_hint));
			setTotal();

			// "0.0" is used only when the additional-cost key is missing.
			otherChargeView.setText(detail.optString(getString(R.string.worklog_additionalcost_name_key),"0.0"));
			totalChargeView.setText(detail.optString(getString(R.string.worklog_cost_api_key)));
			String descriptionString = detail.optString(getString(R.string.description_name_api_key));
			// "<BR>" markers in the stored description are shown as line breaks.
			descriptionString = descriptionString.replace("<BR>", "\n");
			descriptionView.setText(descriptionString);

			timeEntryType = detail.optString(getString(R.string.time_entry_type_key));
			// optString returns an empty string rather than null for a missing key, so this view
			// is set in both cases.
			if(timeEntryType != null){
				timeEntryTypeView.setText(timeEntryType);
			}

			setPlanTypeValues();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the charge box that matches the plan type. Any plan that is not Hour Based, Incident
	 * Based or Fixed, including empty, gets the stored support-rep cost in the technician charge
	 * box.
	 */
	private void setPlanTypeValues(){
		if(plantype.equalsIgnoreCase("Hour Based")){
			hourCharge_view.setText(detail.optString(getString(R.string.worklog_hour_cost_key)));
			rateTypeView.setText(detail.optString(getString(R.string.ratetype_api_key)));
		}else if(plantype.equalsIgnoreCase("Incident Based")){
			incidentCharge_view.setText(detail.optString(getString(R.string.worklog_incident_cost_key)));
			rateTypeView.setText(detail.optString(getString(R.string.ratetype_api_key)));
		}else if(plantype.equalsIgnoreCase("Fixed")){
			otherChargeView_layout.setVisibility(View.GONE);
		}else{
			otherCharge_view.setText(detail.optString(getString(R.string.worklogs_supportRep_cost)));
		}
	}

	// Toggles between billable and non-billable
	public void toggleBillable(View view){
		// initscreen sets isEdit whenever isAddWorklog is false, so after initscreen one of the
		// two is true and the toggle flips each time.
		if (isEdit || isAddWorklog) {
			if(isBillable) {
				toggleNonBillable();
			} else {
				toggleBillable();
			}
		}
	}

	/**
	 * Updates the box image and the flag together; setValues and setChargeableTime read the flag.
	 */
	public void toggleBillable(){
		selectCheckBox(billableImageView);
		isBillable=true;
	}

	public void toggleNonBillable(){
		deSelectCheckBox(billableImageView);
		isBillable=false;

	}

	/**
	 * Sets the defaults for a new log. getDate must run before getTime, because getDate loads
	 * executedHour and executedMinute from dateTime and getTime formats them.
	 */
	private void constructDefaultScreen(){

		scrollView.setVisibility(View.VISIBLE);

		executedDateView.setText(getDate());
		executedTimeView.setText(getTime());
		billableContentView.setVisibility(View.VISIBLE);
		otherChargeView_layout.setVisibility(View.VISIBLE);
		technicianView.setEnabled(true);

		// A technician passed in the intent is preselected. Otherwise placeholder text is shown;
		// it is not empty, so a save with it fails validateTechnician rather than the empty-name
		// check.
		if (technician != null && technician.length() != 0) {
			technicianView.setText(technician);
		} else {
			technicianView.setText(getString(R.string.select_technician));
		}
		showAdditionalCostListView();
		otherChargeView.setText(getString(R.string.default_charges));
		totalChargeView.setText(getString(R.string.default_charges));
		otherCharge_view.setText(getString(R.string.default_charges));

	}

	/**
	 * Besides returning the formatted date, this loads executedHour and executedMinute from
	 * dateTime as a side effect.
	 */
	private String getDate(){
		Date date = dateTime.getTime();
		executedHour = dateTime.get(Calendar.HOUR_OF_DAY);
		executedMinute = dateTime.get(Calendar.MINUTE);
		return DateFormat.format(getString(R.string.month_format), date).toString();
	}

	/**
	 * The hour/minute popup is dismissed first. While a save is running the back press is
	 * swallowed, so the screen stays until AddWorkLogTask ends.
	 */
	@Override
	public void onBackPressed() {
		cancelHourMinPicker(null);
		if (!inProcess) {
			super.onBackPressed();
		}
	}

	/**
	 * getInt throws if either key is missing or not numeric; the catch then leaves the fields and
	 * text unchanged.
	 */
	private void setHourMinView(JSONObject detail){
		try {
			workHours = detail.getInt(getString(R.string.worklogs_workhours_name_key));
			workMins = detail.getInt(getString(R.string.worklogs_workminutes_name_key));
			hourMinView.setText(workHours + " " + getString(R.string.working_hours_hint) + " " + workMins + " " + getString(R.string.working_mins_hint));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showAdditionalCostListView(){
		otherChargeLayout.setVisibility(View.VISIBLE);
		totalChargeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the enable-operational-time flag. If the key is missing or not a boolean, the
	 * previous value stays, which starts as false.
	 */
	private void setselectCheckBox(JSONObject selectCheckBox){
		try {
			operational_checkBox = selectCheckBox.getBoolean(getString(R.string.worklogs_enableoperationaltime_name_key));
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private void setselectCheckBox(boolean selectOrNot, ImageView checkBoxView ){
		if(selectOrNot){
			selectCheckBox(checkBoxView);
		}else{
			deSelectCheckBox(checkBoxView);
		}
	}

	/**
	 * A billable log shows the hours and minutes already held in the fields; a non-billable log
	 * reads them from the given JSON through setHourMinView.
	 */
	private void setChargeableTime(JSONObject chargeableTime){
		try {
			if (isBillable) {
				hourMinView.setText(workHours + " " + getString(R.string.working_hours_hint) + " " + workMins + " " + getString(R.string.working_mins_hint));
			} else {
				setHourMinView(chargeableTime);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private void selectCheckBox(ImageView checkBoxImage){
		checkBoxImage.setBackgroundResource(R.drawable.ic_ra_select_tick);
	}
	private void deSelectCheckBox(ImageView checkBoxImage){
		checkBoxImage.setBackgroundResource(R.drawable.ic_ra_select);
	}

	/**
	 * jsonUtil parses the list first. The last element is then read as a JSON object holding the
	 * additional-cost total and the overall total. When there is more than one element, that last
	 * element is also removed from the list passed in, so three elements leave two; a single
	 * element is read but kept.
	 */
	private void getAdditionalCost(ArrayList<String> additionalCostList){
		try{
			if(additionalCostList !=null && ! additionalCostList.isEmpty()){
				JSONObject object;
				String costJson;
				jsonUtil.parseAdditionalCost(additionalCostList);
				int size = additionalCostList.size();
				if( size>1){
					costJson = additionalCostList.remove(size-1);
				}else{
					costJson = additionalCostList.get(size-1);
				}
				object = new JSONObject(costJson);
				otherChargeView.setText(object.optString(getString(R.string.additionalcost_totalcost_name_key)));
				totalChargeView.setText(object.optString(getString(R.string.total_cost_api_key)));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Handler for the save button; it follows the same steps as the menu version below.
	 */
	public void saveWorkLog(View view) {
		if(! sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {

			// setValues must run first, because the checks and the task read the fields it fills.
			setValues();
			if (technicianname.equals("")) {
				displayMessagePopup(getString(R.string.select_technician_message));

			}else if(!validateTechnician(technicianname)){
				AlertDialog.Builder confirmation;

				confirmation = getAlertDialog(R.string.error, R.string.technician_not_available_message);

				confirmation.setIcon(android.R.drawable.ic_dialog_alert);
				confirmation.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						showTechnicians(null);
					}
				});

				showDialog(confirmation);
			}else{
				runAddWorkLogTask();
			}
		}
	}

	/**
	 * Save from the menu. A missing network, an empty name or an unknown technician each stop it
	 * before any request is sent.
	 */
	public void saveWorkLog() {
		if(! sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {

			setValues();
			if (technicianname.equals("")) {
				displayMessagePopup(getString(R.string.select_technician_message));

			}else if(!validateTechnician(technicianname)){
				AlertDialog.Builder confirmation;

				confirmation = getAlertDialog(R.string.error, R.string.technician_not_available_message);

				confirmation.setIcon(android.R.drawable.ic_dialog_alert);
				confirmation.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						showTechnicians(null);
					}
				});

				showDialog(confirmation);
			}else{
				runAddWorkLogTask();
			}
		}

	}

	/**
	 * Exact, case-sensitive match on the name key. Returns false when the list is null, the name
	 * is empty, or no entry matches.
	 */
	private boolean validateTechnician(String technicianName){
		if(techniciansList != null){
			if(!technicianName.equals("")) {
				int size = techniciansList.size();
				JSONObject object;
				for (int i = 0; i < size; i++) {
					object = techniciansList.get(i);
					String name = object.optString(getString(R.string.name_tech_key));
					if (name.equals(technicianName)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * A new dialog is built for each tap, so it opens on dateTime's current date.
	 */
	public void showDatePicker(View view) {
		createDatePickerDialog().show();
	}

	public void showTimePicker(View view) {
		createTimePickerDialog().show();
	}

	//Number Picker
	public void setHourMin(View view) {
		// The popup is dismissed before its values are read. setTotal then parses the text written
		// here, so 1 hour and 45 minutes gives 1.75 hours.
		cancelHourMinPicker(null);
		workHours = hourPicker.getValue();
		workMins = minPicker.getValue();
		hourMinView.setText(workHours + " " + getString(R.string.working_hours_hint) + " " + workMins + " " + getString(R.string.working_mins_hint));
		setTotal();
	}

	/**
	 * Derives the worked hours from hourMinView and recomputes technicianCharge for the plan types
	 * that bill by the hour.
	 */
	private void setTotal(){
		String[] hours = hourMinView.getText().toString().split(" ");
		// Text with no spaces, such as an empty view, counts as zero hours and zero minutes.
		if(hours.length == 1) {
			workHours = 0;
			workMins = 0;
		} else {
			workHours = Integer.valueOf(hours[0]);
			workMins = Integer.valueOf(hours[2]);
		}

		// For example, 2 hours 30 minutes gives 2.5. At a rate of 40 on an Hour Based plan,
		// technicianCharge becomes 100.
		float totalHours = workHours + workMins/60f;
		// Only Hour Based and empty plan types are recomputed; for Incident Based and Fixed,
		// costPerHour and technicianCharge keep their earlier values. The charge box read here
		// must hold numeric text, or parseFloat throws to the caller.
		if(plantype.equalsIgnoreCase("Hour Based")){
			costPerHour = Float.parseFloat(hourCharge_view.getText().toString().trim());
			technicianCharge = costPerHour * totalHours;
		}else if(plantype.equalsIgnoreCase("")|| plantype.length() == 0){

			technicianCostPerHour = Float.parseFloat(otherCharge_view.getText().toString().trim());
			technicianCharge = technicianCostPerHour * totalHours;
		}
	}

	/**
	 * Returns 0 for null, "", "0" or text that does not parse; otherwise returns the parsed value,
	 * so "12.5" gives 12.5.
	 */
	private float parseToFloat(String value){
		float floatValue = 0;
		try{
			if(value != null){
				if(!value.equals("0") && !value.equals("")){
					floatValue = Float.parseFloat(value);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return floatValue;
	}

	/**
	 * Called by the button and by setValues. setTotal runs first so technicianCharge reflects the
	 * current hours.
	 */
	public void getTotalCost(View view) {
		float total=0;
		String charge = otherChargeView.getText().toString();
		setTotal();
		if(charge.equals("")) {
			charge = getString(R.string.default_charges);
		}
		// Fixed and Incident Based totals are the other charge alone. Otherwise a non-zero
		// technicianCharge is added. When it is zero, the per-hour rate itself is added: with a
		// charge of 10, a rate of 40 and 0 hours on Hour Based, the total is 50; with 2 hours it
		// is 10 + 80 = 90.
		if(plantype.equalsIgnoreCase("Fixed") || plantype.equalsIgnoreCase("Incident Based")){
			total = Float.parseFloat(charge);
		}else if (technicianCharge!=0) {
			total = Float.parseFloat(charge) + technicianCharge;
		} else if(plantype.equalsIgnoreCase("Hour Based")){
			total = Float.parseFloat(charge) + costPerHour;
		}else {
			total = Float.parseFloat(charge) + technicianCostPerHour;
		}
		// setValues reads totalChargeView right after this call, so the saved cost is the value
		// computed here.
		cost = Float.toString(total);
		totalChargeView.setText(cost);
	}

	/**
	 * The keyboard is hidden so it does not cover the popup. Ranges are set only on creation:
	 * hours 0 to 48, minutes 0 to 120. Each opening starts from the current workHours and
	 * workMins.
	 */
	public void showHourMinPicker(View view) {
		hideKeyboard(descriptionView);
		if (hourMinPickerWindow == null) {
			createHourMinPickerView();
			hourPicker.setMaxValue(48);
			hourPicker.setMinValue(0);
			hourPicker.setFocusable(true);
			hourPicker.setFocusableInTouchMode(true);

			minPicker.setMaxValue(120);
			minPicker.setMinValue(0);
			minPicker.setFocusable(true);
			minPicker.setFocusableInTouchMode(true);
		}
		hourPicker.setValue(workHours);
		minPicker.setValue(workMins);

		hourMinPickerWindow.showAtLocation(scrollView, Gravity.CENTER, 0, 0);
	}

	/**
	 * The popup is focusable and closes on outside touches. The background drawable is set because
	 * PopupWindow on older platform versions needs one for outside touches to dismiss it.
	 */
	private void createHourMinPickerView() {
		View popup_layout = LayoutInflater.from(this).inflate(R.layout.layout_hour_min_picker, null);
		hourMinPickerWindow = new PopupWindow(popup_layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		hourMinPickerWindow.setTouchable(true);
		hourMinPickerWindow.setOutsideTouchable(true);

		hourMinPickerWindow.setAnimationStyle(R.style.hour_min_picker_animation);
		hourMinPickerWindow.setBackgroundDrawable(new BitmapDrawable());

		hourPicker = (NumberPicker)popup_layout.findViewById(R.id.hour_picker);
		minPicker = (NumberPicker)popup_layout.findViewById(R.id.min_picker);
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Does nothing before the window exists. It is also called by onBackPressed and setHourMin.
	 */
	public void cancelHourMinPicker(View view) {
		if (hourMinPickerWindow != null) {
			hourMinPickerWindow.dismiss();
		}
	}

	/**
	 * Managed-dialog path for the two ids; any other id returns null.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = createDatePickerDialog();
				break;

			case TIME_DIALOG_ID:
				dialog = createTimePickerDialog();
				break;
		}
		return dialog;
	}

	/**
	 * Seeded from dateTime. The chosen date arrives in onDateSelected, because this activity is
	 * passed as the listener.
	 */
	private Dialog createDatePickerDialog() {
		int year = dateTime.get(Calendar.YEAR);
		int month = dateTime.get(Calendar.MONTH);
		int day = dateTime.get(Calendar.DAY_OF_MONTH);

		return sdpUtil.getDatePicker(this, this, year, month, day);
	}

	/**
	 * An add opens on dateTime's time; an edit opens on executedHour and executedMinute, which
	 * setValue parsed from the stored log.
	 */
	private Dialog createTimePickerDialog() {
		Dialog dialog = null;
		int hour, minute;
		if (isAddWorklog) {
			hour = dateTime.get(Calendar.HOUR_OF_DAY);
			minute = dateTime.get(Calendar.MINUTE);
		} else {
			hour = executedHour;
			minute = executedMinute;
		}
		// Below Lollipop the dial dialog reports through timePicked. Newer versions use the
		// platform dialog with the device's 24-hour setting, and its callback does the same work
		// as timePicked.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			TimePickerDialDialog dialDialog = new TimePickerDialDialog(this, "light");
			dialDialog = sdpUtil.getTimePicker(dialDialog, this, hour, minute);
			dialDialog.setTimePickerListener(this);
			dialog = dialDialog;
		}
		else {
			boolean hourFormat24 = android.text.format.DateFormat.is24HourFormat(getApplicationContext());

			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					executedHour = hourOfDay;
					executedMinute = minute;
					syncTime();
					executedTimeView.setText(getTime());
				}
			}, hour, minute, hourFormat24);
		}

		return dialog;
	}

	public void showTechnicians(View v) {
		// Nothing opens while the list is still null, that is, not loaded or failed to load. A
		// list that failed to load is fetched again; one still loading is left to finish.
		if(techniciansList == null) {
			runGetTechniciansTask();
		}
		if(techniciansList != null) {
			// An empty loaded list shows a message instead of the popup.
			if(techniciansList.isEmpty()) {
				displayMessagePopup(getString(R.string.unable_load_description));
			} else {

				// The first opening builds the popup and its adapter from the current name. Later
				// openings only move the highlight to the name now shown.
				if (technicianWindow == null) {
					createPopupView();
				} else if (adapter != null) {
					String selectedName = technicianView.getText().toString();
					adapter.setSelected(selectedName);
					adapter.notifyDataSetChanged();
				}
				technicianWindow.show();
			}
		}
	}

	public void showTimeEntries(View v) {
		if(! sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		}
		else{

			// The time entry list is fetched when this popup is first created, and again while it
			// has none, so the network is checked before every open.
			if (timeEntriesWindow == null) {
				createTimeEntryPopupView();
			} else if (timeEntryAdapter != null) {
				String selectedName = timeEntryTypeView.getText().toString();
				timeEntryAdapter.setSelected(selectedName);
				timeEntryAdapter.notifyDataSetChanged();
			} else {
				loadTimeEntryListView();
			}
			timeEntriesWindow.show();
		}
	}

	/**
	 * Unlike showTechnicians, a null list is not fetched again here; the tap does nothing until
	 * GetRateTypeTask has stored a list.
	 */
	public void showRateType(View v) {
		if(rateTypeList != null ) {
			if(rateTypeList.isEmpty()) {
				displayMessagePopup(getString(R.string.no_ratetypes_message));
			} else {

				if (rateTypeWindow == null) {
					createRatePopupView();
				} else if (rateAdapter != null) {
					String selectedName = rateTypeView.getText().toString();
					rateAdapter.setSelected(selectedName);
					rateAdapter.notifyDataSetChanged();
				}
				rateTypeWindow.show();
			}
		}
	}

	/**
	 * popupLayout must be assigned before loadListView, which looks up the list inside it.
	 * measure(0, 0) sizes the layout before PopupList wraps it.
	 */
	private void createPopupView() {
		popupLayout = inflater.inflate(R.layout.layout_site_popup, null);
		popupLayout.measure(0, 0);
		TextView popupTitle = (TextView) popupLayout.findViewById(R.id.popup_title);
		popupTitle.setText(R.string.technician);
		loadListView();
		technicianWindow = new PopupList(this, popupLayout);
	}

	private void createRatePopupView() {
		ratePopupLayout = inflater.inflate(R.layout.layout_rate_popup, null);
		loadRateListView();
		ratePopupLayout.measure(0, 0);
		TextView popupTitle = (TextView) ratePopupLayout.findViewById(R.id.rate_popup_title);
		popupTitle.setText(R.string.rateType);
		rateTypeWindow = new PopupList(this, ratePopupLayout);
	}

	/**
	 * The window is created before the list loads. GetTimeEntriesTask fills the list later, so the
	 * popup first appears with its progress bar.
	 */
	private void createTimeEntryPopupView() {
		timeEntryPopupLayout = inflater.inflate(R.layout.layout_time_entry_popup, null);
		timeEntryPopupLayout.measure(0, 0);
		TextView popupTitle = (TextView) timeEntryPopupLayout.findViewById(R.id.time_entry_popup_title);
		popupTitle.setText(R.string.time_entry_type);
		timeEntriesWindow = new PopupList(this, timeEntryPopupLayout);
		loadTimeEntryListView();
	}

	/**
	 * The adapter is built on techniciansList itself, so a clicked position indexes straight into
	 * that list in TechniciansListener.
	 */
	private void loadListView() {
		techniciansListView = (ListView) popupLayout.findViewById(R.id.sites_list);
		TechniciansListener listener = new TechniciansListener();
		String selectedName = technicianView.getText().toString();
		adapter = new WorkLogTechniciansAdapter(this, R.layout.list_item_technicians, techniciansList, selectedName, currency,getString(R.string.technician));
		techniciansListView.setAdapter(adapter);
		techniciansListView.setOnItemClickListener(listener);
	}

	private void loadRateListView() {
		rateTypeListView = (ListView) ratePopupLayout.findViewById(R.id.rate_list);
		RateTypeListener listener = new RateTypeListener(false);
		String selectedName = rateTypeView.getText().toString();
		rateAdapter = new WorkLogTechniciansAdapter(this, R.layout.list_item_technicians, rateTypeList, selectedName, currency, getString(R.string.rateType));
		rateTypeListView.setAdapter(rateAdapter);
		rateTypeListView.setOnItemClickListener(listener);
	}

	/**
	 * GetTimeEntriesTask looks up its progress bar in timeEntryPopupLayout when it is constructed,
	 * so the layout must already be inflated.
	 */
	private void loadTimeEntryListView() {
		timeEntryTypeListView = (ListView) timeEntryPopupLayout.findViewById(R.id.time_entry_list);
		GetTimeEntriesTask getTimeEntriesTask = new GetTimeEntriesTask();
		getTimeEntriesTask.execute();
	}

	/**
	 * Without a network a message is shown and the list is left as it is. With one, a new fetch
	 * starts only when no earlier fetch is still running.
	 */
	private void runGetTechniciansTask() {
		if(! sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {

			if (getTechniciansTask == null || getTechniciansTask.getStatus() == AsyncTask.Status.FINISHED) {

				getTechniciansTask = new GetTechniciansTask();
				getTechniciansTask.execute();
			}
		}

	}

	/**
	 * Same guard as the technicians fetch, for rate types of the current contract.
	 */
	private void runGetRateTypeTask() {
		if(! sdpUtil.checkNetworkConnection()){
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		}else{

			if(getRateTypeTask == null || getRateTypeTask.getStatus() == AsyncTask.Status.FINISHED) {
				getRateTypeTask = new GetRateTypeTask();
				getRateTypeTask.execute();
			}
		}
	}

	/**
	 * The status guard stops a second save request from starting while one is still running.
	 */
	private void runAddWorkLogTask() {
		if(! sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {

			if (addWorkLogTask == null || addWorkLogTask.getStatus() == AsyncTask.Status.FINISHED) {
				addWorkLogTask = new AddWorkLogTask();
				addWorkLogTask.execute();
			}
		}
	}

	/**
	 * Finds the technician whose TECHNICIANNAME matches the trimmed view text and takes its
	 * COSTPERHOUR. A missing key falls back to the default string, and parseToFloat turns text
	 * that does not parse into 0. The rate is shown in the technician charge box, which setTotal
	 * reads for empty plan types.
	 */
	private void setTechCostPerHour() {
		if(techniciansList != null) {
			String name = technicianView.getText().toString().trim();
			if (!name.equals("")) {
				int size = techniciansList.size();
				JSONObject object;
				for (int i = 0; i < size; i++) {
					object = techniciansList.get(i);
					String technicianName = object.optString("TECHNICIANNAME");
					if (technicianName.equals(name)) {
						technicianCostPerHour = parseToFloat(object.optString("COSTPERHOUR", getString(R.string.default_tech_cost_per_hour)));
						otherCharge_view.setText(Float.toString(technicianCostPerHour));
						break;
					}
				}
			}
		}
	}

	/**
	 * Same lookup by RATETYPE. The rate goes into the hourly or incident charge box, whichever
	 * matches the plan, and into costPerHour.
	 */
	private void setCostPerHour() {
		if(rateTypeList != null) {
			String name = rateTypeView.getText().toString().trim();
			if (!name.equals("")) {
				int size = rateTypeList.size();
				JSONObject object;
				for (int i = 0; i < size; i++) {
					object = rateTypeList.get(i);
					String rateTypeName = object.optString("RATETYPE");
					if (rateTypeName.equals(name)) {
						costPerHour = parseToFloat(object.optString("COSTPERHOUR", getString(R.string.default_tech_cost_per_hour)));
						if(plantype.equalsIgnoreCase("Hour Based")){
							hourCharge_view.setText(Float.toString(costPerHour));
						}else if(plantype.equalsIgnoreCase("Incident Based")){
							incidentCharge_view.setText(Float.toString(costPerHour));
						}
						break;
					}
				}
			}

		}
	}

	/**
	 * Loads the technicians for the current business unit, showing the technician spinner while it
	 * runs.
	 */
	private class GetTechniciansTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
		private String failureResponse;

		protected void onPreExecute() {
			pgBarTech.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		/**
		 * Runs off the main thread. failureResponse is cleared first so a message from an earlier
		 * run is not shown again.
		 */
		protected ArrayList<JSONObject> doInBackground(Void... params) {
			failureResponse = null;
			ArrayList<JSONObject> techList = null;
			try {
				techList = sdpUtil.getAllTechnicians(sdpUtil.getCurrentBusinessUnit());
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return techList;
		}

		/**
		 * On a failed request the message is shown and techniciansList keeps its value, null at
		 * first. showTechnicians then fetches it again and validateTechnician returns false.
		 */
		protected void onPostExecute(ArrayList<JSONObject> result) {
			pgBarTech.setVisibility(View.GONE);
			super.onPostExecute(result);
			if(failureResponse != null) {
				displayMessagePopup(failureResponse);
			} else {
				techniciansList = result;
				// The lookup runs after the list is stored, so a technician preselected from the
				// intent gets its rate.
				setTechCostPerHour();
			}
		}
	}


	/**
	 * Loads rate types for the current business unit and the contract id from the intent.
	 */
	private class GetRateTypeTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
		private String failureResponse;

		@Override
		protected void onPreExecute() {
			pgBarRate.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		protected ArrayList<JSONObject> doInBackground(Void... params) {
			failureResponse = null;
			// This local list hides the activity field of the same name; the field is set only in
			// onPostExecute, on the main thread.
			ArrayList<JSONObject> rateTypeList = null;
			try {
				rateTypeList = sdpUtil.getRateType(sdpUtil.getCurrentBusinessUnit(), contractId);
			} catch (ResponseFailureException rfe) {
				// failureResponse is not set here, so after a failure onPostExecute stores a null
				// list and showRateType then does nothing.
				rfe.printStackTrace();
			}
			return rateTypeList;
		}

		protected void onPostExecute(ArrayList<JSONObject> result) {
			pgBarRate.setVisibility(View.GONE);
			super.onPostExecute(result);
			if(failureResponse != null) {
				displayMessagePopup(failureResponse);
			} else {
				rateTypeList = result;
				setCostPerHour();
			}
		}

	}

	/**
	 * Loads the time entry types and fills the time entry popup's list when they arrive.
	 */
	private class GetTimeEntriesTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
		private String failureResponse;
		/**
		 * Looked up when the task object is created, which is why timeEntryPopupLayout must exist
		 * first.
		 */
		ProgressBar progressBar =(ProgressBar)timeEntryPopupLayout.findViewById(R.id.time_entry_pbar);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		protected ArrayList<JSONObject> doInBackground(Void... params) {
			failureResponse = null;
			ArrayList<JSONObject> timeEntryList = null;
			try {
				// The business unit is encoded with SCPUtil.enCodeString before this call, unlike
				// the other two fetches.
				timeEntryList = sdpUtil.getTimeEntryTypes(SCPUtil.enCodeString(sdpUtil.getCurrentBusinessUnit()));
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return timeEntryList;
		}

		protected void onPostExecute(ArrayList<JSONObject> result) {
			progressBar.setVisibility(View.GONE);
			super.onPostExecute(result);
			if(failureResponse != null) {
				displayMessagePopup(failureResponse);
			} else {
				// A null result leaves timeEntryAdapter null, so the next showTimeEntries fetches
				// again.
				if (result != null) {
					timeEntriesList = result;
					// The true flag sends clicks on this list to the time entry branch of
					// RateTypeListener.
					RateTypeListener listener = new RateTypeListener(true);
					String selectedName = timeEntryTypeView.getText().toString();
					timeEntryAdapter = new WorkLogTechniciansAdapter(AddWorkLogBillableMode.this, R.layout.list_item_technicians, timeEntriesList, selectedName, currency,getString(R.string.time_entry_type));
					timeEntryTypeListView.setAdapter(timeEntryAdapter);
					timeEntryTypeListView.setOnItemClickListener(listener);
				}
			}
		}
	}


	/**
	 * Shows the date of nowTimeValue in dateView using the month format.
	 */
	private void setDateValues(TextView dateView, Date oldTimeValue, Calendar nowTimeValue){
		Date date = nowTimeValue.getTime();		dateView.setText(DateFormat.format(getString(R.string.month_format), date));
	}

	/**
	 * sdpUtil.getTimeSpent returns "hours:minutes", so "3:15" gives 3 hours and 15 minutes. If the
	 * end is not after the start, both are set to 0.
	 */
	private void setTimeSpent() {
		Date endDate = dateTime.getTime();
		Date startDate = startDateTime.getTime();
		if (endDate.after(startDate)) {
			String workHrsMins = sdpUtil.getTimeSpent(startDate, endDate);
			String[] workHrsMinsArray = workHrsMins.split(":");
			workHours = Integer.parseInt(workHrsMinsArray[0]);
			workMins = Integer.parseInt(workHrsMinsArray[1]);
			hourMinView.setText(workHours + " " + getString(R.string.working_hours_hint) + " " + workMins + " "
					+ getString(R.string.working_mins_hint));
		} else {
			workHours = 0;
			workMins = 0;
			hourMinView.setText(workHours + " " + getString(R.string.working_hours_hint) + " " + workMins + " "
					+ getString(R.string.working_mins_hint));
		}
	}
	/**
	 * Returns false and shows a message only when the start is after the end; equal times pass.
	 */
	private boolean compare_Date(){
		boolean date_validation= true;
		Date startDate = startDateTime.getTime();
		Date endDate = dateTime.getTime();

		if(startDate.after(endDate)){
			displayMessagePopup("Please select Start & End Times such that, End Time greater than Start Time.");
			date_validation = false;
		}
		return date_validation;
	}

	/**
	 * Copies the picked hour and minute into dateTime; seconds and milliseconds stay as they were.
	 */
	private void syncTime() {
		dateTime.set(Calendar.HOUR_OF_DAY, executedHour);
		dateTime.set(Calendar.MINUTE, executedMinute);
	}

	/**
	 * Only whichDate 0 changes the view, writing getTime's text into it.
	 */
	private void setTimeValues(TextView dateView, Date oldTimeValue, Calendar nowTimeValue, int oldHours, int oldMinute, int whichDate) {

		if (whichDate == 0) {
			dateView.setText(getTime());
		}
	}

	/**
	 * Turns the 24-hour executedHour into 12-hour text: 0:05 gives "12:05 AM", 12 gives 12 PM, and
	 * 15:07 gives "3:07 PM". Minutes are padded to two digits but the hour is not, unlike the
	 * "hh:mm aa" text setValue writes, such as "03:15 PM".
	 */
	private String getTime() {
		String amPm;
		int hourOfDay;
		if (executedHour >= 12) {
			amPm = "PM";
			if (executedHour == 12) {
				hourOfDay = executedHour;
			} else {
				hourOfDay = executedHour - 12;
			}
		} else {
			amPm = "AM";
			if (executedHour == 0) {
				hourOfDay = 12;
			}else {
				hourOfDay = executedHour;
			}
		}
		return hourOfDay + ":" + String.format("%02d", executedMinute) + " " + amPm;
	}



	/**
	 * Each close method dismisses its popup, which is created the first time that popup is opened.
	 */
	public void closePopup(View view) {
		technicianWindow.dismiss();
	}

	public void closeRatePopup(View view) {
		rateTypeWindow.dismiss();
	}

	public void closeTimeEntryPopup(View view) {
		timeEntriesWindow.dismiss();
	}

	/**
	 * Keys are upper case. EXECUTEDTIME is dateTime in epoch milliseconds as a string, and AMOUNT
	 * is technicianCharge plus otherCharge. A failing put is caught and the partly filled object
	 * is returned.
	 */
	private JSONObject constructJSON() {
		JSONObject details = new JSONObject();
		try {
			details.put("WORKLOGID", workLogId);
			details.put("OTHER_CHARGE", String.valueOf(otherCharge));
			details.put("TECH_CHARGE", String.valueOf(technicianCharge));
			details.put("DESCRIPTION", descriptionView.getText().toString().trim());
			details.put("EXECUTEDTIME", String.valueOf(dateTime.getTime().getTime()));
			details.put("AMOUNT", String.valueOf(technicianCharge + otherCharge));
			details.put("WORKHOURS", workHours);
			details.put("WORKMINUTES", workMins);
			details.put("TECHNICIAN", technicianView.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return details;
	}

	/**
	 * Runs on the save task's worker thread. After a successful save it refetches the work order's
	 * logs and returns an intent carrying the raw response only when that response also reports
	 * success; otherwise it returns null. A failure of the refetch request propagates as
	 * ResponseFailureException.
	 */
	Intent getResultIntent(JSONObject result) throws ResponseFailureException {

		Intent intent = null;
		String responseStatus = result.optString(getString(R.string.status_api_key));
		if(responseStatus.equalsIgnoreCase(getString(R.string.success_api_key))) {
			String workLogResponse = sdpUtil.getWorkLogsResponse(workerOrderId);
			if(workLogResponse != null) {
				try {
					JSONObject resultJson = jsonUtil.getResultObject(workLogResponse);
					String status = resultJson.optString(getString(R.string.status_api_key));
					if(status.equalsIgnoreCase(getString(R.string.success_api_key))) {
						intent = new Intent();
						intent.putExtra("worklog_list", workLogResponse);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return intent;
	}

	/**
	 * The request code is not checked; the result code alone marks an additional-cost result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == IntentKeys.RES_ADDITIONAL_COST_NAME){
			if(data != null) {
				if(isAddWorklog) {
					// In add mode the list replaces additionalCostList; getAdditionalCost then
					// reads the totals and trims the last element when there are several.
					additionalCostList = data.getStringArrayListExtra("additionalCostList");
					getAdditionalCost(additionalCostList);
				} else {
					// In edit mode both the changed list and the deleted list are kept.
					subAdditionalCostList = data.getStringArrayListExtra("additionalCostList");
					deleteAdditionalCostList = data.getStringArrayListExtra("deleteAdditionalCostList");
					getAdditionalCost(subAdditionalCostList);
					Toast.makeText(this, "sub additionalCostList-----", Toast.LENGTH_SHORT).show();
					count++;
				}
			}
		}
	}

	/**
	 * Takes a snapshot of the form for the save task. executedTime joins the date text and time
	 * text with a comma.
	 */
	private void setValues() {
		technicianname = technicianView.getText().toString();
		timeEntryType = timeEntryTypeView.getText().toString();
		executedTime = executedDateView.getText().toString() + "," + executedTimeView.getText().toString();
		additionalCost = otherChargeView.getText().toString();
		// getTotalCost recomputes the total and writes it into totalChargeView, which cost then
		// reads below.
		getTotalCost(totalChargeView);
		String[] hours = hourMinView.getText().toString().split(" ");
		if(hours.length == 1) {
			workHours = 0;
			workMins = 0;
		} else {
			workHours = Integer.valueOf(hours[0]);
			workMins = Integer.valueOf(hours[2]);
		}
		cost = totalChargeView.getText().toString();
		if(isBillable){
			billingStatus = getString(R.string.billable);
		}
		else{
			billingStatus = getString(R.string.non_billable);
		}
		description = descriptionView.getText().toString().trim();

		// rateType is taken only for Hour Based and Incident Based plans; for any other plan it
		// keeps its earlier value, null unless set before.
		if(plantype.equalsIgnoreCase("Hour Based") || plantype.equalsIgnoreCase("Incident Based")) {
			rateType = rateTypeView.getText().toString();
		}
	}


	/**
	 * Callback of the dial picker. sdpUtil.parseTime gives the hour and minute as strings, which
	 * then update dateTime and the time view the same way as the platform dialog's callback.
	 */
	@Override
	public void timePicked(String timeAsString) {
		String timeTokens[]  = sdpUtil.parseTime(this, timeAsString);
		executedHour = Integer.parseInt(timeTokens[0]);
		executedMinute = Integer.parseInt(timeTokens[1]);
		syncTime();
		executedTimeView.setText(getTime());
	}



	/**
	 * syncTime runs after the date is set so that a time picked earlier is kept on the new date.
	 */
	@Override
	public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
		dateTime.set(Calendar.YEAR, year);
		dateTime.set(Calendar.MONTH, monthOfYear);
		dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		syncTime();
		Date date = dateTime.getTime();
		executedDateView.setText(DateFormat.format(getString(R.string.month_format), date));
	}

	/**
	 * Sends the add or edit request. It reads fields that setValues filled on the main thread
	 * before execute.
	 */
	private class AddWorkLogTask extends AsyncTask<Void, Void, JSONObject> {
		private String responseFailure;
		private Intent resultIntent;

		protected void onPreExecute() {
			showProgressDialog(R.string.saving_worklog_message);
			// Set before the request starts so back presses are ignored until onPostExecute clears
			// it.
			inProcess = true;
		}

		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			responseFailure = null;
			try {

				if(isEdit) {
					result = sdpUtil.editWorklogBillableMode(workerOrderId, workLogId,technicianname,
							 timeEntryType, executedTime, description, String.valueOf(workHours), String.valueOf(workMins),
							 billingStatus, cost, additionalCost, rateType, plantype);
				} else {
					result = sdpUtil.addWorklogBillableMode(workerOrderId,technicianname,
							timeEntryType, executedTime, description, String.valueOf(workHours), String.valueOf(workMins),
							 billingStatus, cost, additionalCost, rateType, plantype);
				}

				// A result intent is built only when the server returned an object.
				if(result != null) {
					resultIntent = getResultIntent(result);
				}

			} catch (ResponseFailureException rfe) {
				responseFailure = rfe.getMessage();
				// A saved work log whose refetch failed still counts as saved; result is null only
				// when the save itself failed.
				return result;
			}
			return result;
		}

		/**
		 * With a null result, the failure message is shown if there is one. On "success", compared
		 * without case, a toast is shown and the activity finishes with the result intent, which
		 * may be null. Any other status shows the server message. inProcess is cleared on each
		 * path, including the early return.
		 */
		protected void onPostExecute(JSONObject result) {
			dismissProgressDialog();
			try {
				if(result == null) {
					if(responseFailure != null) {
						displayMessagePopup(responseFailure);
					}
					inProcess = false;
					return;
				}
				String status = result.optString(getString(R.string.status_api_key));
				String message = result.optString(getString(R.string.message_api_key));
				if(status.equalsIgnoreCase("success")) {
					if(isEdit) {
						sdpUtil.displayMessage(R.string.edit_worklog_success_message);
					} else {
						sdpUtil.displayMessage(R.string.add_worklog_success_message);
					}
					setResult(IntentKeys.RESULT_OK, resultIntent);
					finish();
				} else {
					displayMessagePopup(message);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			inProcess = false;
		}
	}

	/**
	 * The clicked position indexes techniciansList, the list the adapter was built on. After a
	 * pick, the technician's rate and the totals are recomputed.
	 */
	private class TechniciansListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				JSONObject object = techniciansList.get(position);
				technicianView.setText(object.optString(getString(R.string.name_tech_key)));

			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter.setSelected(technicianView.getText().toString());
			adapter.notifyDataSetChanged();
			technicianWindow.dismiss();
			setTechCostPerHour();
			setTotal();

		}
	}

	/**
	 * Shared by the rate type and time entry popups; the flag chooses which list a position
	 * indexes.
	 */
	private class RateTypeListener implements AdapterView.OnItemClickListener {
		boolean isFromTimeEntry;

		public RateTypeListener(boolean isFromTimeEntry) {
			this.isFromTimeEntry = isFromTimeEntry;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				JSONObject object;
				if(!isFromTimeEntry) {
					object = rateTypeList.get(position);
					rateTypeView.setText(object.optString(getString(R.string.name_rate_key)));
				} else {
					object = timeEntriesList.get(position);
					timeEntryTypeView.setText(object.optString(getString(R.string.name_time_entry_key)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only a rate type choice changes costs, so only that branch looks up the rate and
			// recomputes the total.
			if(!isFromTimeEntry) {
				rateAdapter.setSelected(rateTypeView.getText().toString());
				rateAdapter.notifyDataSetChanged();
				rateTypeWindow.dismiss();
				setCostPerHour();
				setTotal();
			} else {
				timeEntryAdapter.setSelected(timeEntryTypeView.getText().toString());
				timeEntryAdapter.notifyDataSetChanged();
				timeEntriesWindow.dismiss();
			}
		}
	}

}
