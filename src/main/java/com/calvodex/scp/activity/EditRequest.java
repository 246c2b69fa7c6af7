/*
 * Lets the user edit an existing request's fields and sends only the values that differ from the
 * originals. readIntent loads and reorders the property list, and populateLayout turns each
 * property into a row in contentLayout; every row's label carries its original property map as a
 * tag. Drop-down rows take their values from a local cursor or from a background FieldTask, and
 * picking a category, subcategory or group starts a task that refills the dependent lists. Date
 * rows share currentDateModel between the picker dialogs and syncTime, which stores epoch millis
 * in the row's hidden value field. saveRequest walks the rows, compares each value with the
 * original, collects the changes into Properties and runs SaveTask, which opens RequestView on
 * success.
 */
package com.calvodex.scp.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.DropDownAdapter;
import com.calvodex.scp.util.ApiUtil;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.PopupList;
import com.zoho.utils.datepicker.DatePickerDialog;
import com.zoho.utils.datepicker.DatePickerListener;
import com.zoho.utils.timepickerdial.TimePickerDialDialog;
import com.zoho.utils.timepickerdial.TimePickerListener;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRequest  extends BaseActivity implements DatePickerListener, TimePickerListener {
	/**
	 * Row-kind codes that getPropertyType returns and populateLayout switches on; a SKIP_ENTRY
	 * property gets no row at all.
	 */
	public static final int SKIP_ENTRY = 0;
	public static final int EDIT_SINGLE_LINE = 1;
	public static final int DATE_PICKER = 2;
	public static final int EDIT_MULTI_LINE = 3;
	public static final int DROPDOWN = 4;
	public static final int EDIT_NUMERIC = 7;
	public static final int EDIT_DECIMAL = 8;
	/**
	 * Dialog ids, not row kinds: DATE_DIALOG_ID goes through showDialog and onCreateDialog, while
	 * the time dialog built under TIME_DIALOG_ID is shown directly.
	 */
	public static final int TIME_DIALOG_ID = 6;
	public static final int DATE_DIALOG_ID = 5;
	
	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	ApiUtil apiUtil = ApiUtil.INSTANCE;
	private Permissions permissions = Permissions.INSTANCE;
	/**
	 * executeSaveTask builds a new SaveTask only when none exists yet or the previous one has
	 * finished.
	 */
	private SaveTask saveTask;

	private PopupList popupWindow;
	
	private LinearLayout contentLayout;

	private Context context;
	private LayoutInflater inflater;
	
	private View popupLayout;
	private ListView popupListView;
	private TextView titleView;

	private DatePickerDialog datePickerDialog;
	private TimePickerDialDialog timePickerDialog;
	private Dialog dateDialog;
	private Dialog timeDialog;
	
	MenuItem addmenu;
	/**
	 * The date row being edited. DateOnClickListener sets it on a tap, and addDatePicker sets it
	 * while laying out a row that has a value; the picker callbacks and both syncTime variants
	 * read and write it.
	 */
	private DateModel currentDateModel;
	private FieldTask fieldTask;
	private View categoryView;
	private View subCategoryView;
	private View itemView;
	private View groupView;
	private View technicianView;
	private View duebydate_row;
	private View responseduedate_row;
	
	/**
	 * Filled with the raw created-time value by getPropertyType during layout, then reformatted in
	 * onCreate to date_time_format, the format compare_Date parses it with.
	 */
	private String createdDate;
 
	/**
	 * The reordered property list from the intent; each entry is read through
	 * sdpUtil.getPropertyKey to get its field name.
	 */
	private ArrayList<HashMap<String, String>> propertyList;
	/**
	 * Maps user-defined field labels to their type strings. getTypeMap fills it before any row is
	 * built, and getPropertyType and isNumericView read it.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private String workerOrderId;
	private String currentGroup;
	/**
	 * Entry 0 is the account name. It becomes the subtitle and is passed to the subcategory, item
	 * and technician lookups.
	 */
	private ArrayList<String> currentAccountNameAndId = new ArrayList<String>();
	/**
	 * Keyed by property name. addDropDown creates the adapters and listeners, and the fetch tasks
	 * later replace the adapters' lists.
	 */
	private HashMap<String, DropDownAdapter> dropDownAdapters = new HashMap<String, DropDownAdapter>();
	private HashMap<String, EditRequest.DropDownItemClickListener> dropDownListeners = new HashMap<String, EditRequest.DropDownItemClickListener>();
	/**
	 * One DateModel per date row that was added, keyed by property name, for DateOnClickListener
	 * to look up.
	 */
	private HashMap<String, EditRequest.DateModel> dateModels = new HashMap<String, EditRequest.DateModel>();
	/**
	 * technicianList, itemList and subCategoryList are assigned in the tasks' doInBackground and
	 * read later in their onPostExecute.
	 */
	private ArrayList<String> technicianList = null;
	private String userTimeFormat = null;
	private ArrayList<String> itemList = null;
	private ArrayList<String> subCategoryList = new ArrayList<String>();
	/**
	 * Display format for the date text of date rows; the time text is built separately in 12-hour
	 * form.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
	/**
	 * Routes picks from the date dialogs through syncTime(1) so the due-by and created-date check
	 * runs; the activity's own onDateSelected skips that check.
	 */
	private DatePickerCallback datePickerListener = new DatePickerCallback();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: readIntent supplies workerOrderId and the account name used by
		// initScreen's title, and populateLayout sets createdDate and currentGroup, both read
		// right after it.
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		context = this;
		readIntent();
		initScreen();
		populateLayout();
		// Converts createdDate from the user's time format to date_time_format; if parsing fails,
		// the raw value stays and the stack trace is printed.
		SimpleDateFormat dformat = new SimpleDateFormat(userTimeFormat,Locale.ENGLISH);
		SimpleDateFormat targetformat = new SimpleDateFormat(getString(R.string.date_time_format), Locale.ENGLISH);
		try {
		Date originaldate = dformat.parse(createdDate);
		createdDate = targetformat.format(originaldate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Loads technicians for the group already on the request with setValue true, so the
		// technician row keeps the value it shows and only its list is replaced.
		if(currentGroup.length() != 0) {
			new GetSupportRepTask(currentGroup,true).execute();
		}
		// The popup is inflated last; showPopup needs popupLayout and popupListView, so drop-down
		// taps depend on this having run.
		initPopupView();

	}
	
	private void readIntent() {
		Intent intent = getIntent();
		currentAccountNameAndId = intent.getStringArrayListExtra("current_account_name_Id");
		// The unchecked cast relies on the caller storing an ArrayList of HashMaps under
		// "result_detail".
		propertyList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("result_detail");
		// The three sdpUtil helpers produce a new list that replaces propertyList, so every later
		// pass sees the order getOrderList returns.
		ArrayList<HashMap<String, String>> list = sdpUtil.getProps(propertyList);
		HashMap<String, String> orderedMap = sdpUtil.getMap(list);
		propertyList = sdpUtil.getOrderList(orderedMap);
		workerOrderId = intent.getStringExtra("workerOrderId");
		userTimeFormat = intent.getStringExtra("time_format");
		 
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the add_action menu and relabels its add item as Save with a save icon; addmenu
		// is kept so the save flow can hide and show it.
		getMenuInflater().inflate(R.menu.add_action, menu);
		addmenu = menu.findItem(R.id.menuAdd);
		addmenu.setIcon(R.drawable.ic_save);
		addmenu.setTitle(getString(R.string.save));
		MenuItemCompat.setShowAsAction(addmenu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menuAdd:
			// Hidden so a second tap cannot start another save. It is shown again on no network,
			// on a null result or result object, or on a non-success status.
			addmenu.setVisible(false);
			saveRequest();
			handled = true;
			break;
		default:
			// Any other item, including Up, runs onBackPressed before the superclass handles it.
			super.onBackPressed();
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void initScreen() {
		setContentView(R.layout.layout_edit);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		titleView = (TextView) findViewById(R.id.title_text);
		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();
		// For a workerOrderId of "42" the title reads "#42 - " followed by the edit_request
		// string.
		ab.setTitle("#"+workerOrderId+" - "+getString(R.string.edit_request));
		ab.setSubtitle(currentAccountNameAndId.get(0));
	}
	
	private void initPopupView() {
		popupLayout = inflater.inflate(R.layout.layout_site_popup, null);
		// Measuring with zero (unspecified) specs gives the popup layout a size before PopupList
		// wraps it.
		popupLayout.measure(0, 0);
		popupWindow = new PopupList(EditRequest.this, popupLayout);
		popupListView = (ListView) popupLayout.findViewById(R.id.sites_list);
	}

	  // Maps each user-defined field's label to its field type.
	  public void getTypeMap() {
			if(propertyList != null && propertyList.size() >0) {
				ArrayList<HashMap<String, String>> list = sdpUtil.getProps(propertyList);
				int size = list.size();
				for (int i = 0; i < size; i++) {
					HashMap<String, String> prop = list.get(i);
					String name = sdpUtil.getPropertyKey(prop);
					if(name.contains("UDF")) {
					String[] array = prop.get(name).split("[,=]");
					map.put(array[1], array[3]);	
					}
				}
			}
		}

	private void populateLayout() {
		// Must run before the loop below, because getPropertyType looks up field types in map.
		getTypeMap();
		if(propertyList != null) {
			int size = propertyList.size();
			if(size > 0) {
				// Iterates over the getProps result, not propertyList itself, so size is taken
				// again from that list.
				ArrayList<HashMap<String, String>> list = sdpUtil.getProps(propertyList);
				size = list.size();
				for (int i = 0; i < size; ++i) {
					HashMap<String, String> prop = list.get(i);
					int type = getPropertyType(prop);
					switch (type) {
					case EDIT_SINGLE_LINE:
						addSingleLine(prop);
						break;
					case DATE_PICKER:
						addDatePicker(prop);
						break;
					case EDIT_MULTI_LINE:
						addMultiLine(prop);
						break;
					case DROPDOWN:
						addDropDown(prop);
						break;
					case EDIT_NUMERIC:
						addNumericText(prop);
						break;  
                  	case EDIT_DECIMAL:
                  		addDecimalText(prop);
						break;	
					// SKIP_ENTRY, and any code not listed, adds nothing to the layout.
					case SKIP_ENTRY:
					}
				}
			}
        }
	} 

	private void addSingleLine(HashMap<String, String> prop) {
		View row = inflateRow();
		String name = setPropDetails(row, prop);
		EditText propValue = (EditText) row.findViewById(R.id.request_value);
		propValue.setVisibility(View.VISIBLE);
		// Places the cursor after the pre-filled text.
		propValue.setSelection(propValue.getText().length());
		// The subject row is inserted at index 0 so it appears above every other row.
		if(name.equalsIgnoreCase(getString(R.string.subject_name_api_key))) {
			contentLayout.addView(row, 0);
		} else {
			contentLayout.addView(row);
		}
	}

	private void addMultiLine(HashMap<String, String> prop) {
		View row = inflateRow();
		setPropDetails(row, prop);
		EditText propValue = (EditText) row.findViewById(R.id.request_value);
		propValue.setSingleLine(false);
		propValue.setMinLines(5);
		propValue.setVisibility(View.VISIBLE);
		contentLayout.addView(row);
	}
	private void addNumericText(HashMap<String, String> prop) {
		View row = inflateRow();
		setPropDetails(row, prop);
		EditText propValue = (EditText) row.findViewById(R.id.request_value);
		propValue.setSingleLine(true);
		propValue.setVisibility(View.VISIBLE);
		// Signed whole numbers only; addDecimalText below allows a decimal point but sets no sign
		// flag.
		propValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		contentLayout.addView(row);
	}
	private void addDecimalText(HashMap<String, String> prop) {
		View row = inflateRow();
		setPropDetails(row, prop);
		EditText propValue = (EditText) row.findViewById(R.id.request_value);
		propValue.setSingleLine(true);
		propValue.setVisibility(View.VISIBLE);
		propValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		contentLayout.addView(row);
	}
	private String setPropDetails(View row, HashMap<String, String> prop) {
		TextView propName = (TextView) row.findViewById(R.id.request_property);
		TextView propValue = (TextView) row.findViewById(R.id.request_value);
		String orgName = sdpUtil.getPropertyKey(prop);
		// The tag carries the original property map; saveRequest reads it back from every child of
		// contentLayout to get the name and old value, so each row added there has to pass through
		// here.
		propName.setTag(prop);
		String value = prop.get(orgName);
		propName.setText(orgName);
		propValue.setText(value);
		return orgName;
	}


	private void addDatePicker(HashMap<String, String> prop) {
		String name = sdpUtil.getPropertyKey(prop);
	    String value = prop.get(name);
	    Date originaldate = null;
		// Parses the stored value with the user's time format; on failure originaldate stays null
		// and the row starts empty.
		SimpleDateFormat dformat = new SimpleDateFormat(userTimeFormat,Locale.US);
		SimpleDateFormat targetformat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
		if(value != null && !value.equals("")) {
			try {
		    originaldate = dformat.parse(value);
			  targetformat.format(originaldate);
			 } catch (Exception e) {
			   e.printStackTrace();
					}
		}
		// When due-time changes are not permitted, no due-by row is built, so that field is never
		// sent on save.
		if((name.equalsIgnoreCase(getString(R.string.duebytime_name_api_key)) && !permissions.getModifyingDueTime())){	
			
		} else {
		    View row = inflateRow();
		    if(name.equals(getString(R.string.duebytime_name_api_key))) {
		    	duebydate_row = row;  	
				
			}
		    // The same permission hides the response due-by row.
		    if((name.equals(getString(R.string.responseduebytime_name_api_key)) && !permissions.getModifyingDueTime())){
		    	
			} else {
				if(name.equals(getString(R.string.responseduebytime_name_api_key))) { 
			    	responseduedate_row = row;
			    	
				}
			    setPropDetails(row, prop);
			    View dateView = row.findViewById(R.id.date_view);
			    dateView.setVisibility(View.VISIBLE);
			    DateModel dateModel = new DateModel();
			    dateModel.view = row;
				
				// The calendar is rebuilt from the "dd MMM yyyy hh:mm a" text through the
				// Date(String) constructor, so seconds in the original value are dropped.
				if(originaldate != null ) {
				       SimpleDateFormat simpledateformat = new SimpleDateFormat();
		               String date=  targetformat.format(originaldate);
		               Calendar calendar = Calendar.getInstance();
		               calendar .setTime(new Date(date));
		               dateModel.calendar = calendar;
				       dateModel.hour = calendar.get(Calendar.HOUR_OF_DAY);
				       dateModel.minutes = calendar.get(Calendar.MINUTE);
				       currentDateModel = dateModel;
				       // Fills the date and time text and writes the epoch millis into
				       // request_value without validation; saveRequest later parses that millis
				       // text through validateProps.
				       syncTime(0);
				}
				// Registered even without a value; its calendar stays null until the first pick,
				// and then the current time fills in whatever was not picked.
				dateModels.put(name, dateModel);   
				TextView date = (TextView) row.findViewById(R.id.date);
				TextView time = (TextView) row.findViewById(R.id.time);
				DateOnClickListener listener = new DateOnClickListener(name);
				date.setOnClickListener(listener);
				time.setOnClickListener(listener);
				contentLayout.addView(row);
			}
		}
	}

	private void addDropDown(HashMap<String, String> prop) {
		String name = sdpUtil.getPropertyKey(prop);
		String value = prop.get(name);
		View row = inflateRow();
		TextView popupView = (TextView) row.findViewById(R.id.popup_view);
		popupView.setVisibility(View.VISIBLE);
		String title = setPropDetails(row, prop);
		// Holds the placeholder plus cached values, or only the placeholder while a FieldTask
		// fetches the values.
		ArrayList<String> allowedValues = getList(name);
		DropDownAdapter adapter = new DropDownAdapter(context, R.layout.list_item_popup, allowedValues);
		dropDownAdapters.put(name, adapter);
		DropDownItemClickListener itemClickListener = new DropDownItemClickListener(name, row);
		dropDownListeners.put(name, itemClickListener);
		DropDownListener listener = new DropDownListener(name, title);
		popupView.setOnClickListener(listener);
		popupView.setText(value);
		// Marks the current value as selected in the popup list.
		adapter.setSelected(value);
		// Remembers the row if it is a category, subcategory, item, group or technician field,
		// which the dependent-list updates need.
		initViews(name, row);
		contentLayout.addView(row);
	}

	private void initViews(String name, View row) {
		if (name.equals(getString(R.string.category_name_api_key))) {
			categoryView = row;
		}
		else if(name.equals(getString(R.string.subcategory_name_api_key))) {
			subCategoryView = row;
		}
		else if(name.equals(getString(R.string.item_name_api_key))) {
			itemView = row;
		}
		else if(name.equals(getString(R.string.group_name_api_key))) {
			groupView = row;
		}
		else if(name.equals(getString(R.string.technician_api_key)))
		{
			technicianView = row;
		}
	}
	
	/**
	 * Builds options from the JSON array under the allowed-values key, skipping empty strings;
	 * every field except status gets the "select" placeholder first.
	 */
	private ArrayList<String> getList(HashMap<String, String> prop) {
		ArrayList<String> list = new ArrayList<String>();
		String name = prop.get(getString(R.string.name_api_key));
		if (! name.equals(getString(R.string.status_name_api_key))) {
			list.add(getString(R.string.select_message));
		}
		String input = prop.get(getString(R.string.allowedvalues_api_key));
		if(input != null) {
			try {
				JSONArray valueArray = new JSONArray(input);
				for (int i = 0, valueLength = valueArray.length(); i < valueLength; i++) {
					String value = valueArray.optString(i);
					if (value != null && !value.equals("")) {
						list.add(value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private View inflateRow() {
		return inflater.inflate(R.layout.list_item_edit_request, null);
	}
	
	/**
	 * Has side effects beyond classifying: it records currentGroup and createdDate, and for a Pick
	 * List field it starts a FieldTask fetch.
	 */
	private int getPropertyType(HashMap<String, String> prop) {
		String name = sdpUtil.getPropertyKey(prop);
		String type = map.get(name);
		if(name.equals(getString(R.string.group_name_api_key))) {
			currentGroup = prop.get(name);
		}
		if(name.equals(getString(R.string.createdtime_name_api_key))) {
			createdDate = prop.get(name);
		}
		// Types from user-defined fields win over every fixed rule below; a type such as
		// "Date/Time" matches the contains check and gives DATE_PICKER.
		if(type != null && map.containsKey(name)) {
			String type1 = map.get(name);
			if(type1.equalsIgnoreCase("Single Line")) {
				return EDIT_SINGLE_LINE;
			} else if(type1.equalsIgnoreCase("Multi Line")) {
				return EDIT_MULTI_LINE;
			} else if (type1.equalsIgnoreCase("Pick List")){
				executeFieldTask(name, sdpUtil.getCurrentBusinessUnit(),true);
				return DROPDOWN;
			} else if(type1.contains("Date") || type1.contains("Time")) {
				return DATE_PICKER;
			} else if(type1.equalsIgnoreCase("Numeric Field")) {
				return EDIT_NUMERIC;
			} else if(type1.equalsIgnoreCase("Decimal Field")) {
				return EDIT_DECIMAL;
			}
		}
		// Read-only or system fields that get no row.
		if(name.equals(getString(R.string.attachments_api_key)) ||
				name.equals(getString(R.string.resolveddate_name_api_key)) ||
				name.equals(getString(R.string.respondedtime_name_api_key)) ||
				name.equals(getString(R.string.created_By)) ||
				name.equals(getString(R.string.completedtime_name_api_key)) ||
				name.equals(getString(R.string.time_spentOn_Request)) ||
				name.equals(getString(R.string.is_OverDue)) ||
				name.equals(getString(R.string.support_Plan)) ||
				name.equals(getString(R.string.subAccount_ID)) ||
				name.equals(getString(R.string.product_ID)) ||
				name.equals(getString(R.string.product_Type)) ||
				name.equals(getString(R.string.supportPlan_Type)) ||
				name.equals(getString(R.string.contractid_api_key)) ||
				name.equals(getString(R.string.contract_Number)) ||
				name.equals(getString(R.string.isFirstResponse_OverDue)) ||
				name.equals(getString(R.string.contract_name)) ||
				name.equals(getString(R.string.supportRep_cost)) ||
				name.equals(getString(R.string.account_ID)) ||
				name.equals(getString(R.string.status_ID)) ||
				name.equals(getString(R.string.account_name)) ||
				name.equals(getString(R.string.subAccount_name)) ||
				name.equals(getString(R.string.requestid_name_api_key)) ||
				name.equals(getString(R.string.createdtime_api_key))) {
			return SKIP_ENTRY;
		} else if(name.equals(getString(R.string.subject_name_api_key))) {
			return SKIP_ENTRY;
		} else if(name.contains("UDF_")) {
			return SKIP_ENTRY;
		} else if (name.equals(getString(R.string.duebytime_name_api_key)) ||
				name.equals(getString(R.string.responseduebytime_name_api_key))) {
			return DATE_PICKER;
		}else if(name.equals(getString(R.string.status_name_api_key)) ||
				name.equals(getString(R.string.priority_name_api_key)) ||
				name.equals(getString(R.string.category_name_api_key)) ||
				name.equals(getString(R.string.subcategory_name_api_key)) ||
				name.equals(getString(R.string.product_name_api_key)) ||
				name.equals(getString(R.string.item_name_api_key)) ||
				name.equals(getString(R.string.group_name_api_key)) ||
				name.equals(getString(R.string.technician_name_api_key)) ||
				name.equals(getString(R.string.level_name_api_key)) ||
				name.equals(getString(R.string.mode_name_api_key))) {
			return DROPDOWN;
		} else {
			// Any field not named above becomes a plain single-line text row.
			return EDIT_SINGLE_LINE;
		}
	}
	
	/**
	 * True marks a row whose value is epoch millis text, which saveRequest sends through
	 * validateProps instead of the plain text path.
	 */
	private boolean isNumericView(String name) {
		if(name.equals(getString(R.string.duebytime_name_api_key)) || name.equals(getString(R.string.responseduebytime_name_api_key))) {
			return true; 
		}
		String type = map.get(name);
		if(type != null && map.containsKey(name)) {
			String type1 = map.get(name);
			if(type1.contains(getString(R.string.datepicker_hint)) || type1.contains(getString(R.string.timepicker_hint))) {
			return true; 
			}
		} 
		return false;
	}

	/**
	 * A category change refetches subcategories, a subcategory change refetches items, and a group
	 * change refetches technicians with setValue false, which clears the technician choice.
	 */
	private void checkForViews(String name, String selectedValue) {
	if(name.equals(getString(R.string.category_name_api_key))) {
		new GetCategoryTask(name, selectedValue).execute();
	}
	else if(name.equals(getString(R.string.subcategory_name_api_key))) {
		new GetItemTask(name, selectedValue).execute();
	}
	else if(name.equals(getString(R.string.group_name_api_key))) {
		new GetSupportRepTask(selectedValue).execute();
	}
}	
	/**
	 * With setValue false and a technician row present, it replaces the list and clears the shown
	 * value and selection; with setValue true it only replaces the list. With no technician row
	 * and setValue false, nothing changes.
	 */
	private void populateSiteTechFields(String selectedValue, boolean isGroup, boolean setValue) {
		DropDownAdapter adapter = dropDownAdapters.get(getString(R.string.group_name_api_key));
		DropDownAdapter techAdapter = dropDownAdapters.get(getString(R.string.technician_name_api_key));
		if (technicianView != null && ! setValue) {
			techAdapter.setList(technicianList);
			((TextView)technicianView.findViewById(R.id.request_value)).setText("");
			((TextView)technicianView.findViewById(R.id.popup_view)).setText("");
			techAdapter.setSelected("");
			techAdapter.notifyDataSetChanged();
		}
		else if (setValue) {
			techAdapter.setList(technicianList);
			techAdapter.notifyDataSetChanged();
		}
		
	}
	
	private void populateCategoryFields(String name, String selectedValue) {
		// The placeholder counts as no selection.
		if(selectedValue.equals(getString(R.string.select_message))){
			selectedValue = "";
		}
		DropDownAdapter categoryAdapter = dropDownAdapters.get(getString(R.string.category_name_api_key));
		DropDownAdapter subCategoryAdapter = dropDownAdapters.get(getString(R.string.subcategory_name_api_key));
		DropDownAdapter itemAdapter = dropDownAdapters.get(getString(R.string.item_name_api_key));
		if(name.equals(getString(R.string.category_name_api_key))) {
			categoryAdapter.setSelected(selectedValue);
			// The subcategory and item rows are cleared, because their old values may not belong
			// to the new category.
			if(subCategoryView == null) {
				return;
			}
			((TextView)subCategoryView.findViewById(R.id.request_value)).setText("");
			((TextView)subCategoryView.findViewById(R.id.popup_view)).setText("");
			if(itemView != null) {
				((TextView)itemView.findViewById(R.id.request_value)).setText("");
				((TextView)itemView.findViewById(R.id.popup_view)).setText("");
			}
			// An empty category leaves the dependent lists empty; otherwise the subcategories
			// fetched by GetCategoryTask are used.
			if(selectedValue.equals("")) {
				subCategoryAdapter.setList(null);
				if(itemAdapter != null) {
				itemAdapter.setList(null);
				}
			} 
			else {
				if(subCategoryList == null) {
					subCategoryAdapter.setList(null);
					if(itemAdapter != null) {
					itemAdapter.setList(null);
					}
					return;
				}
				subCategoryAdapter.setList(subCategoryList);
			}
		}
		else if(name.equals(getString(R.string.subcategory_name_api_key))){
			if(itemView == null) {
				return;
			}
			((TextView)itemView.findViewById(R.id.request_value)).setText("");
			if(selectedValue.equals("")) {
				itemAdapter.setList(null);	
			}
			else {
				if(subCategoryList == null) {
					itemAdapter.setList(null);	
					return;
				}
				GetItemTask itemtask = new GetItemTask(name, selectedValue);
				itemAdapter.setList(itemList);
			}
		}
		
		// Afterwards every adapter's selection is re-marked from the value its row now shows.
		categoryAdapter.setSelected(((TextView)categoryView.findViewById(R.id.request_value)).getText().toString());
		subCategoryAdapter.notifyDataSetChanged();
		subCategoryAdapter.setSelected(((TextView)subCategoryView.findViewById(R.id.request_value)).getText().toString());
		if(itemAdapter != null) {
		itemAdapter.notifyDataSetChanged();
		itemAdapter.setSelected(((TextView)itemView.findViewById(R.id.request_value)).getText().toString());
		}
	}
	/**
	 * One popup list serves every drop-down, so each open swaps in that field's adapter and click
	 * listener.
	 */
	private void showPopup(String title, String name) {
		DropDownAdapter adapter = dropDownAdapters.get(name);
		DropDownItemClickListener itemClickListener = dropDownListeners.get(name);
		TextView titleView = (TextView) popupLayout.findViewById(R.id.popup_title);
		titleView.setText(title);
		popupListView.setAdapter(adapter);
		popupListView.setOnItemClickListener(itemClickListener);
		popupWindow.show();
		}

	/**
	 * Takes a View so its signature fits a layout onClick handler; DropDownItemClickListener calls
	 * it with null after a choice.
	 */
	public void closePopup(View view) {
		popupWindow.dismiss();
	}
	
	 /**
	  * Below API 21 one library dialog is reused and its date is reset on every open. From API 21 a
	  * platform dialog is built. Both callbacks go to datePickerListener, which validates via
	  * syncTime(1).
	  */
	 private void createDatePickerDialog() {
		 Calendar c;
		    // Starts from the row's calendar, or from now when the row has no value yet; DATE and
		    // MONTH pass through 0-based as Calendar gives them.
		    if(currentDateModel.calendar == null) {
			      c = Calendar.getInstance();
		     } else {
			   c = currentDateModel.calendar;
		     }
			     int year = c.get(Calendar.YEAR);
			     int month = c.get(Calendar.MONTH);
			     int day = c.get(Calendar.DAY_OF_MONTH);
			     if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {  
				           if (datePickerDialog == null) {
					        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						         datePickerDialog = new DatePickerDialog(this);
						         datePickerDialog.setDate(year, month, day);
						              try {
							           Field mDatePickerField = datePickerDialog.getClass().getDeclaredField("mDatePicker");
							           mDatePickerField.setAccessible(true);
							           DatePicker picker = (DatePicker) mDatePickerField.get(datePickerDialog);
						              }
						        catch (Exception e) {
							          e.printStackTrace();
						            }
					          }
					         else {
						      datePickerDialog = new DatePickerDialog(this);
						      datePickerDialog.setDate(year, month, day);
					            }
							       }
							       else {
								         datePickerDialog.setDate(year, month, day);
							         }
							     datePickerDialog.setDatePickerListener(datePickerListener);
							     dateDialog = datePickerDialog;
					           }
                              else {
	                                dateDialog = new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
		                          @Override
		                          public void onDateSet(DatePicker arg0, int year, int month, int date) {
			                     datePickerListener.onDateSelected(year, month, date);
		                       }
	                          }, year, month, day);
                           }
            }
     
	/**
	 * Rebuilt on every tap from the row's calendar, or from now; below API 21 a library dial with
	 * the "light" theme reports to timePicked on this activity.
	 */
	private void createTimePickerDialog() {
		Calendar c = null;
		if (currentDateModel.calendar == null) {
			c = Calendar.getInstance();
		} else {
			c = currentDateModel.calendar;
		}
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			timePickerDialog = sdpUtil.getTimePicker(new TimePickerDialDialog(this,"light"), this, hour, minute);
			timePickerDialog.setTimePickerListener(this);
			timeDialog = timePickerDialog;
		} else {
			// The platform dialog follows the device's 24-hour setting, but the row text is always
			// written in 12-hour form.
			boolean hourFormat24 = android.text.format.DateFormat.is24HourFormat(getApplicationContext());
			timeDialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
							// Creates the calendar if missing, because syncTime writes nothing
							// while it is null.
							if (currentDateModel.calendar == null) {
								currentDateModel.calendar = Calendar.getInstance();
									}
							currentDateModel.hour = hourOfDay;
							currentDateModel.minutes = minute;
							syncTime();
						}
					}, hour, minute, hourFormat24);

		}
	}
	    /**
	     * Activity caches the dialog returned here for each id; DateOnClickListener removes the
	     * cached date dialog before each showDialog, so the freshly built one is shown. The time
	     * dialog is shown directly instead.
	     */
	    @Override
	    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = dateDialog;
			break;
		case TIME_DIALOG_ID:
			dialog = timeDialog;
			break;
		}
		return dialog;
	}
	    
	    /**
	     * number 1 asks for the due-by and created-date check, which date-dialog picks use; layout
	     * passes 0 so stored values are shown unchecked.
	     */
	    private void syncTime(int number) {
	    	    boolean set_date=true;
		    	if(currentDateModel != null && currentDateModel.calendar != null) {
			    TextView timeView = (TextView) currentDateModel.view.findViewById(R.id.time);
				TextView dateView = (TextView) currentDateModel.view.findViewById(R.id.date);
				int hourOfDay = currentDateModel.hour;
				String amPm;
				// The model's hour and minutes are copied into the calendar before the date is
				// read, so the result carries both the picked date and the time.
				currentDateModel.calendar.set(Calendar.HOUR_OF_DAY, currentDateModel.hour);
				currentDateModel.calendar.set(Calendar.MINUTE,currentDateModel.minutes);
				amPm = getString(R.string.am_string);
				// Converts to 12-hour form: 13 becomes 1 PM, 12 stays 12 PM, and 0 becomes 12 AM.
				if (hourOfDay >= 12) {
					hourOfDay = (hourOfDay==12) ? hourOfDay : hourOfDay - 12;
					amPm = getString(R.string.pm_string);
				} else if (hourOfDay == 0) {
					hourOfDay = 12;
					amPm = getString(R.string.am_string);
				}
				Date date = currentDateModel.calendar.getTime();
				TextView propName = (TextView) currentDateModel.view.findViewById(R.id.request_property);
				String name = propName.getText().toString();
				TextView propValue = (TextView) currentDateModel.view.findViewById(R.id.request_value);
				// Only the due-by and created-time fields, by API key or display name, are
				// checked.
				if(number == 1 && (name.equalsIgnoreCase(getString(R.string.duebytime_name_api_key))||
						name.equalsIgnoreCase(getString(R.string.createdtime_name_api_key))||
						name.equalsIgnoreCase(getString(R.string.duebytime_displayvalue_api_key))||
						name.equalsIgnoreCase(getString(R.string.createdtime_displayvalue_api_key)))) {
				  set_date = datevalidation(name, date.getTime()+"");
			}
			    if(set_date) 
			    {
				dateView.setText(dateFormat.format(date));
				timeView.setText(hourOfDay + ":"+ String.format("%02d", currentDateModel.minutes) + " "+ amPm);
				long milli = date.getTime();
				// The hidden value field keeps epoch millis as text, which saveRequest and
				// datevalidation read back.
				propValue.setText(date.getTime()+"");
			}else
			{
				// On a rejected pick the shown text is left as it was, and the calendar is reset
				// from the previous millis through date_time_format, losing any precision that
				// format does not keep.
				String date_value = propValue.getText().toString();
				if(date_value != null && !date_value.equals("")) 
					{
					   SimpleDateFormat dateFormat_new = new SimpleDateFormat(getString(R.string.date_time_format));
					   String date_time = dateFormat_new.format(Long.parseLong(date_value));
					   try
					{
						Date old_calender_date=new SimpleDateFormat(getString(R.string.date_time_format)).parse(date_time);
						currentDateModel.calendar.setTime(old_calender_date);	
					}catch (ParseException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}
	    
	    /**
	     * A new due-by value is compared with createdDate; a new created time is compared with the
	     * due-by row's millis. Missing data on either side counts as valid.
	     */
	    private boolean datevalidation(String name, String value) 
	    {
		boolean date_validation = true;
		if(name.equalsIgnoreCase(getString(R.string.duebytime_name_api_key))||name.equalsIgnoreCase(getString(R.string.duebytime_displayvalue_api_key))) 
		   {
			if(createdDate != null) 
			{
		        date_validation = compare_Date(createdDate, value);
			}
		   }
	    	if(name.equalsIgnoreCase(getString(R.string.createdtime_name_api_key)) || name.equalsIgnoreCase(getString(R.string.createdtime_displayvalue_api_key)))
		  {
		 	if(duebydate_row == null)
			{
				date_validation = true;
			 }
		  	else
			{
				TextView duebydate_textView  = (TextView) duebydate_row.findViewById(R.id.request_value);
			 	String duebydate_value = duebydate_textView.getText().toString();
				if(duebydate_value != null && !duebydate_value.equals(""))
				{
		    		 date_validation = compare_Date(value,duebydate_value);
				}
		  	else
				{
					date_validation = true;
				}
			
			}
		  }
		return date_validation;
	 }
	 
    /**
     * The first argument is a date string in date_time_format and the second is epoch millis text.
     * Empty, "-1" or "0" on either side skips the check and returns true.
     */
    public boolean compare_Date(String createddate_time_value, String duebydate_time_value)
	{
    			boolean date_validation = true;
         	if (createddate_time_value.equals("") || createddate_time_value.equals("-1") || createddate_time_value.equals("0")|| duebydate_time_value.equals("") || duebydate_time_value.equals("-1") || duebydate_time_value.equals("0") ) 
		 {
			return date_validation;
		 }
		String duebydate_time = duebydate_time_value;
		SimpleDateFormat dateFormat_new = new SimpleDateFormat(getString(R.string.date_time_format));
		// The millis are formatted and parsed with the same pattern as the created date, so both
		// are compared at that pattern's precision.
		duebydate_time = dateFormat_new.format(Long.parseLong(duebydate_time));
		try
		{
			Date c_date=new SimpleDateFormat(getString(R.string.date_time_format)).parse(createddate_time_value);		
			Date due_by_date=new SimpleDateFormat(getString(R.string.date_time_format)).parse(duebydate_time);
			// Only a created date strictly after the due-by date fails; equal times pass.
			if ( c_date.after(due_by_date) ) 
			 {
        			date_validation = false;
				displayMessagePopup("Set valid DueBy Date. DueBy Date cannot be a prior date to Created Date(" + createdDate + ").");
			}
		}catch (ParseException ex)
		{
			ex.printStackTrace();
		}
		return date_validation;
	}
		 
	public void saveRequest() {
		// Every child of contentLayout is read, and each must carry the property tag that
		// setPropDetails sets.
		int count = contentLayout.getChildCount();
		Properties prop = new Properties();
		for(int i= 0; i < count; i++) {
			View row = contentLayout.getChildAt(i);
			TextView propValue = (TextView) row.findViewById(R.id.request_value);
			TextView propName = (TextView) row.findViewById(R.id.request_property);
			HashMap<String, String> orgProp = (HashMap<String, String>) propName.getTag();
			String name = sdpUtil.getPropertyKey(orgProp);
			String oldValue = orgProp.get(name);
			String value = propValue.getText().toString().trim();
			
			if(isNumericView(name)) {
				String errorMessage = validateProps(prop, name, value, oldValue);
				if (errorMessage != null) {
					sdpUtil.showMessage(errorMessage, Toast.LENGTH_SHORT);
					// The first invalid millis value stops the save with a toast and sends
					// nothing.
					return;
				}
			} else {	
				// An empty or not-assigned value sends "0" for the listed lookup fields and the
				// not-assigned text for all others.
				if(value.trim().equals(getString(R.string.not_assigned)) || value.equals("")) {
			    	
						if(name.equals(getString(R.string.status_name_api_key)) ||
								name.equals(getString(R.string.mode_name_api_key)) ||
								name.equals(getString(R.string.level_name_api_key)) ||
								name.equals(getString(R.string.priority_name_api_key)) ||
								name.equals(getString(R.string.technician_name_api_key)) ||
								name.equals(getString(R.string.group_name_api_key)) ||
								name.equals(getString(R.string.product_name_api_key))) {
							value="0";	
						
						}
				    	else {
				    		value = getString(R.string.not_assigned);
				    	     }	
			        }
					// Only values that differ from the original are sent; for example an old
					// "High" left as "High" is not sent.
					if (! value.equals(oldValue)) {
						prop.setProperty(name.trim(), value.trim());
					}
				}	
			}
			// Runs even when nothing changed, with an empty Properties.
			executeSaveTask(prop);

	}
	
	private String validateProps(Properties prop, String name, String value, String oldValue) {
		 
		String errorMessage= null;
		try {
			// Empty, "-1" and "0" mean no date and are not sent.
			if(!value.equals("") && !value.equals("-1") && !value.equals("0") ){ 
			
				Long longValue = null;
			// The two due-by fields are sent under the keys "FRdueByDate" and "dueByDate"; any
			// other date field keeps its own name.
			if(name.equals(getString(R.string.responseduebytime_name_api_key)))
			{
				name = "FRdueByDate";
			}
			if(name.equals(getString(R.string.duebytime_api_key)))
			{
				name = "dueByDate";
			}		
				// The millis are converted by sdpUtil.longToDate and sent only when the result
				// differs from the old value.
				longValue = Long.parseLong(value);
				String formattedDate = sdpUtil.longToDate(longValue);
				if (! formattedDate.equals(oldValue)) {
					prop.setProperty(name.trim(), formattedDate.trim());
				}
			  } 		
			}
			catch (NumberFormatException e) {
			// Text that is not a long gives an error message naming the field, under its renamed
			// key where one applies.
			errorMessage = getString(R.string.valid_numeric) + " " + name;
			}
		
		return errorMessage;
	}


	
	private void executeSaveTask(Properties prop) {
		// Offline, the save item is shown again so the user can retry.
		if (! sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			addmenu.setVisible(true);
			return;
		}
		if(saveTask == null||saveTask.getStatus() == AsyncTask.Status.FINISHED) {
			saveTask = new SaveTask(prop);
		}
		saveTask.execute();
	}
	
	private void openRequestPage() {
		final Intent intent = new Intent(this,RequestView.class);
		// Passes on the list and position extras from the intent that opened this screen, so the
		// viewer keeps its navigation state.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent oldIntent = getIntent();
		intent.putExtra("workerOrderId",workerOrderId);
		intent.putExtra("current_businessUnit_name",currentAccountNameAndId.get(0));
		intent.putExtra("workerorderid_list",oldIntent.getStringArrayListExtra("workerorderid_list"));
		intent.putExtra("current_account_names",oldIntent.getStringArrayListExtra("current_account_names"));
		intent.putExtra("current_account_ids",oldIntent.getStringArrayListExtra("current_account_ids"));
		intent.putExtra("current_position",oldIntent.getIntExtra("current_position",0));
		startActivity(intent);
	}
	
	class SaveTask extends AsyncTask<Void, Void, HashMap<String, JSONObject>> {
		/**
		 * Looked up from the activity's layout when the task is created.
		 */
		private View processingView = findViewById(R.id.loading);
		Properties prop;
		private String failureResponse;
		
		public SaveTask(Properties prop) {
			this.prop = prop;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.saving_request_message);
		}
		
		@Override
		protected HashMap<String, JSONObject> doInBackground(Void... params) {
			HashMap<String, JSONObject> map = null;
			failureResponse = null;
			try {
			// A ResponseFailureException leaves map null and keeps its message for onPostExecute.
			map =  sdpUtil.editRequest(workerOrderId,prop);
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return map;
		}
		
		protected void onPostExecute(HashMap<String, JSONObject> result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			// A null result re-enables saving, and a popup appears only when a failure message was
			// captured.
			if(result == null) {
				addmenu.setVisible(true);
				if(failureResponse != null) {
					displayMessagePopup(failureResponse);
				}
			}
			else {
				JSONObject object = result.get(getString(R.string.result_api_key));
				if(object != null){
					try {
						String status = object.optString(getString(R.string.status_api_key));
						String message = object.optString(getString(R.string.message_api_key));
						// The status is compared case-insensitively with the success key; any
						// other status shows the server message and re-enables saving.
						if(status.equalsIgnoreCase(getString(R.string.success_api_key))) {
							sdpUtil.displayMessage(R.string.edit_request_success_message);
							openRequestPage();
						} else {
							addmenu.setVisible(true);
							displayMessagePopup(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}			
				} else {
					addmenu.setVisible(true);
				}

			}
		}
	}
	
	/**
	 * Returns the placeholder plus cached values, or the placeholder alone when parseResult starts
	 * a fetch.
	 */
	private ArrayList<String> getList(String name) {
		new ArrayList<String>();
	    String businessUnit = sdpUtil.getCurrentBusinessUnit();
		String fieldValues = getFieldValues(name,businessUnit);
		return getFieldList(fieldValues);	
     }
	
	/**
	 * Entry 0 is always the "select" placeholder, even when nothing else follows. A null argument
	 * gives the placeholder alone.
	 */
	private ArrayList<String>getFieldList(String fieldValues ) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(0, getString(R.string.select_message));
	   if (fieldValues != null) {
		try {
			JSONObject fieldObject = new JSONObject(fieldValues);
			// Only the values are kept, in the key iteration order of the JSONObject; each value
			// is cast to String, and the catch covers only JSONException.
			Iterator<String> keyIterator = fieldObject.keys();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				list.add((String) fieldObject.get(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	private String getFieldValues(String name, String businessUnit) {
		// Delegates to parseResult.
		HashMap<String, String> map = propertyList.get(0);
		return parseResult(name, businessUnit);	
	}
	
	private String parseResult(String name, String businessUnit ) {
		Cursor fieldCursor = null;
		String fieldValues = null;
		// Subcategory and item lists depend on the parent selection, so they come from
		// GetCategoryTask and GetItemTask and are never read from the cache.
		if(name.equals(getString(R.string.subcategory_name_api_key)) || name.equals(getString(R.string.item_name_api_key))) {
			return fieldValues;
		}
		try {
		fieldCursor = sdpUtil.getFieldDetailsCursor(false,name,businessUnit);
		if(fieldCursor != null) {
			// Columns 1, 2 and 3 are read as business unit, field name and values; if several rows
			// match, the last one wins.
			if((fieldCursor.getColumnCount() > 1)&& (fieldCursor.getCount() > 0)) {
				String bUnit;
				String fieldname;
				fieldCursor.moveToFirst();
				while (!fieldCursor.isAfterLast()) {
					bUnit = fieldCursor.getString(1);
					if (bUnit.equalsIgnoreCase(businessUnit)) {
						fieldname = fieldCursor.getString(2);
						if (fieldname.equalsIgnoreCase(name)) {
							fieldValues = fieldCursor.getString(3);
						}
					}
					fieldCursor.moveToNext();
				}
			 }
			}
		} 
		finally {
			if (fieldCursor != null) {
				fieldCursor.close();
			 }			
		}
		if(fieldValues != null)	{
		return fieldValues;
		} else {
			// A miss starts a non-custom fetch and returns null, so the caller builds a
			// placeholder-only list that FieldTask fills in later.
			executeFieldTask(name,businessUnit,false);
			return null;
		}
	}

	/**
	 * Offline, it shows a message and fetches nothing. Each call replaces fieldTask, but earlier
	 * tasks keep running.
	 */
	private void executeFieldTask(String name, String businessUnit,boolean customfield) {
		if (! sdpUtil.checkNetworkConnection()) {
		sdpUtil.displayMessage(R.string.no_network_connectivity);
		return;
		}
		fieldTask = new FieldTask(name, businessUnit, customfield);
		fieldTask.execute();
	}
	
	private class FieldTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		private String fieldName;
		private String businessUnit;
		private boolean customfield;
		private String failureResponse;
		public FieldTask(String fieldName, String businessUnit,boolean customfield) {
			this.fieldName = fieldName;
			this.businessUnit = businessUnit;
			this.customfield = customfield;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(dialog == null) {
				dialog = ProgressDialog.show(context, "", getString(R.string.wait_message));
			}
			dialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			failureResponse = null;
			// Runs on a background thread; the returned JSON text reaches onPostExecute, where
			// getFieldList turns it into options.
			return sdpUtil.getfieldDetails(fieldName,businessUnit,customfield);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		     // The row's adapter was built before this fetch returned, so it takes the values now.
		     DropDownAdapter adapter = dropDownAdapters.get(fieldName);
		     if(result != null && adapter != null) {
		    	 adapter.setList(getFieldList(result));
		    	 adapter.notifyDataSetChanged();
		     }
			 if(dialog.isShowing()) {
			 dialog.dismiss();
			 }
			if(failureResponse != null) {
				displayMessagePopup(failureResponse);
			}
		}
	}

		/**
		 * Same as DatePickerCallback but without validation. A new calendar takes its hour and
		 * minute from now, so a first date pick keeps the current time.
		 */
		@Override
		public void onDateSelected(int year, int month, int date) {
			if(currentDateModel.calendar == null) {
				currentDateModel.calendar = Calendar.getInstance();
				currentDateModel.hour = currentDateModel.calendar.get(Calendar.HOUR_OF_DAY);
				currentDateModel.minutes = currentDateModel.calendar.get(Calendar.MINUTE);
			}
			currentDateModel.calendar.set(Calendar.YEAR, year);
			currentDateModel.calendar.set(Calendar.MONTH, month);
			currentDateModel.calendar.set(Calendar.DATE, date);
			syncTime();
		}

		@Override
		public void timePicked(String timeAsString) {
			
			if(currentDateModel.calendar == null) {
				currentDateModel.calendar = Calendar.getInstance();
			}
	    // parseTime's first two tokens are read as hour and minute; non-numeric tokens make
	    // parseInt throw.
	    String[] timeTokens = sdpUtil.parseTime(this, timeAsString);
	    currentDateModel.hour = Integer.parseInt(timeTokens[0]);
		currentDateModel.minutes = Integer.parseInt(timeTokens[1]);
		syncTime();
		
	}
		
		/**
		 * Unchecked counterpart of syncTime(int): it commits the model's time, refreshes both
		 * labels and writes the epoch millis into the value field.
		 */
		private void syncTime() {
			if(currentDateModel != null && currentDateModel.calendar != null) {
				TextView timeView = (TextView) currentDateModel.view.findViewById(R.id.time);
				TextView dateView = (TextView) currentDateModel.view.findViewById(R.id.date);
				currentDateModel.calendar.set(Calendar.HOUR_OF_DAY, currentDateModel.hour);
				currentDateModel.calendar.set(Calendar.MINUTE,currentDateModel.minutes);
				String time = getTime();
				timeView.setText(time);
				Date date = currentDateModel.calendar.getTime();
				dateView.setText(dateFormat.format(date));
				TextView propValue = (TextView) currentDateModel.view.findViewById(R.id.request_value);
				String timeString = (date.getTime() +"");
				propValue.setText(timeString);
			}
		}
		
		/**
		 * For example, hour 0 and minute 5 give "12:05 AM", and hour 15 gives "3:05 PM".
		 */
		private String getTime() {
			int hourOfDay;
			String amPm;
			if (currentDateModel.hour >= 12) {
				hourOfDay = (currentDateModel.hour == 12) ? currentDateModel.hour
						: currentDateModel.hour - 12;
				amPm = getString(R.string.pm_string);
			} else {
				hourOfDay = (currentDateModel.hour == 0) ? 12
						: currentDateModel.hour;
				amPm = getString(R.string.am_string);
			}
			return hourOfDay + ":"+ String.format("%02d", currentDateModel.minutes) + " " + amPm; 
		}
		
		/**
		 * State for one date row: hour and minutes are copied into calendar by syncTime, calendar
		 * is null until the row gets a value, and view is the row being updated.
		 */
		private class DateModel {
			Calendar calendar;
			int hour;
			int minutes;
			View view;
		}

		private class DropDownItemClickListener implements AdapterView.OnItemClickListener {
			private String name;
			private View row;

			public DropDownItemClickListener(String name,View view) {
				this.name = name;
				row = view;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The choice is read from the tapped item's text rather than from the adapter
				// position.
				TextView nameView = (TextView) view.findViewById(R.id.sites);
				String selectedValue = nameView.getText().toString();
				DropDownAdapter adapter = dropDownAdapters.get(name);
				TextView propValue = (TextView) row.findViewById(R.id.request_value);
			    TextView popupView = (TextView) row.findViewById(R.id.popup_view);
				// The placeholder clears the field, and saveRequest then sends the field's
				// default.
				if(selectedValue.equals(getString(R.string.select_message))) {
					selectedValue = "";
				}
				adapter.setSelected(selectedValue);
				propValue.setText(selectedValue);
				popupView.setText(selectedValue);
				// Starts any dependent-list refresh before the popup closes.
				checkForViews(name, selectedValue);
				closePopup(null);
				
			}
		}
		/**
		 * Unlike the activity's own onDateSelected, it ends with syncTime(1), so a due-by earlier
		 * than the created date is refused and the old value restored.
		 */
		private class DatePickerCallback implements DatePickerListener {
			@Override
			public void onDateSelected(int year, int month, int date) {
				if(currentDateModel.calendar == null) {
					currentDateModel.calendar = Calendar.getInstance();
					currentDateModel.hour = currentDateModel.calendar.get(Calendar.HOUR_OF_DAY);
					currentDateModel.minutes = currentDateModel.calendar.get(Calendar.MINUTE);
				}
				currentDateModel.calendar.set(Calendar.YEAR, year);
				currentDateModel.calendar.set(Calendar.MONTH, month);
				currentDateModel.calendar.set(Calendar.DATE, date);
				syncTime(1);
			}
		}
		
		private class DropDownListener implements View.OnClickListener {

			private String name;
			private String title;

			public DropDownListener(String name, String title) {
				this.name = name;
				this.title = title;
			}

			@Override
			public void onClick(View arg0) {
				// Opens the shared popup with this field's adapter and title.
				showPopup(title, name);
				
			}
		}

		private class DateOnClickListener implements View.OnClickListener {

			private String name;

			public DateOnClickListener(String name) {
				this.name = name;
			}

			@Override
			public void onClick(View v) {
				// Both dialogs are rebuilt on every tap so they start from this row's current
				// value.
				DateModel dateModel = dateModels.get(name);
				currentDateModel = dateModel;
				createDatePickerDialog();
				createTimePickerDialog();
			    if(v.getId() == R.id.date) {
					// Removing the cached dialog first makes showDialog call onCreateDialog again
					// and show the dialog just built.
					removeDialog(DATE_DIALOG_ID);
					showDialog(DATE_DIALOG_ID);
				} 
				else {
					timeDialog.show();
					
				}
			}
		}
		
		private class GetCategoryTask extends AsyncTask<Void, Void, Void> {
			private String name = null;
			private String selectedValue = null;
			private ProgressDialog dialog;
			private String failureResponse;
			public GetCategoryTask(String name, String selectedValue) {
				this.name = name;
				this.selectedValue = selectedValue;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(dialog == null) {
					dialog = ProgressDialog.show(context, "", getString(R.string.wait_message));
				}
				dialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				failureResponse = null;
				// subCategoryList is written on the background thread; populateCategoryFields
				// reads it on the main thread after the task ends.
				subCategoryList = new ArrayList<String>();
				// selectedValue is "" when the placeholder was chosen.
				String fieldValues = sdpUtil.getsubCategory(selectedValue,currentAccountNameAndId.get(0));
				subCategoryList = getFieldList(fieldValues);
				return null;
			}
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if(failureResponse != null) {
					displayMessagePopup(failureResponse);
				} else {
					populateCategoryFields(name, selectedValue);
				}
			}
		}
		
		private class GetItemTask extends AsyncTask<Void, Void, Void> {
			private String name = null;
			private String selectedValue = null;
			private ProgressDialog dialog;
			private String failureResponse;
			public GetItemTask(String name, String selectedValue) {
				this.name = name;
				this.selectedValue = selectedValue;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A new progress dialog is created on every run.
				dialog = ProgressDialog.show(context, "", getString(R.string.wait_message));
				dialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				failureResponse = null;
				itemList = new ArrayList<String>();
				String fieldValues = sdpUtil.getItem(selectedValue,currentAccountNameAndId.get(0));
				itemList = getFieldList(fieldValues);
				return null;
			}
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if(failureResponse != null) {
					displayMessagePopup(failureResponse);
				} else {
					populateCategoryFields(name, selectedValue);
				}
			}
		}
		
		private class GetSupportRepTask extends AsyncTask<Void, Void, Void> {
			private String selectedValue = null;
			/**
			 * false, the default used after a group pick, clears the technician row; onCreate
			 * passes true to keep the shown technician.
			 */
			private boolean setValue = false;
			private ProgressDialog dialog;
			private String failureResponse;
			public GetSupportRepTask(String selectedValue) {
				this.selectedValue = selectedValue;
			}
			public GetSupportRepTask(String selectedValue, boolean setValue) {
				this.selectedValue = selectedValue;
				this.setValue = setValue;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(dialog == null) {
					dialog = ProgressDialog.show(context, "", getString(R.string.wait_message));
				}
				dialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				failureResponse = null;
				technicianList = new ArrayList<String>();
				try {
				String fieldValues = sdpUtil.getTechnicians(selectedValue,currentAccountNameAndId.get(0));
				technicianList = getFieldList(fieldValues);
				} catch (ResponseFailureException rfe) {
					failureResponse = rfe.getMessage();
				}
				return null;
			}
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if(failureResponse != null) {
					displayMessagePopup(failureResponse);
				} else {
					populateSiteTechFields(selectedValue, true,setValue);
				}
			}
		}
	
		/**
		 * While a finger is down, the parent is told not to intercept touches; ACTION_UP releases
		 * that. Returning false lets the view still handle the event itself.
		 */
		class MultiTouchListener implements View.OnTouchListener {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        v.getParent().requestDisallowInterceptTouchEvent(true);
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_UP:
	            v.getParent().requestDisallowInterceptTouchEvent(false);
	            break;
	        }
	        return false;
	    } 
 }
}
