/*
 * Shows the resolution text of one work order and lets the user add or edit it, with server calls
 * going through SCPUtil. initscreen reads the order id, status and account from the launching
 * intent, builds the status popup, then starts GetResolutionTask. That task's result either fills
 * the text and sets add to false (enableViews) or shows the empty view and sets add to true
 * (disableViews). The add flag then picks the add or edit wording in onPrepareOptionsMenu and
 * addClicked. Tapping that menu item unlocks the editor, and save runs AddResolutionTask, which
 * reopens RequestView on success.
 */
package com.calvodex.scp.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.DropDownAdapter;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.PopupList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class Resolution extends BaseActivity
{
	private EditText resolution;
	private View popupLayout;
	private PopupList popupWindow;
	private ListView popupListView;
	private LayoutInflater inflater;
	private RelativeLayout noResolutionView;
	private LinearLayout statusView, resolutionTitleView;
	private TextView dateView, supportRepView, popupView;
	private Menu menu;
	private DropDownAdapter adapter;
	private String workerOrderId, oldResolution, status;
	private View loadingView, seperatorView, seperator1View, resolutionView;
	private ImageView emptyViewImage;
	private TextView emptyViewText;
	/**
	 * True when the server returned no resolution text, false once one was loaded; it stays false
	 * until GetResolutionTask finishes, so the edit wording is the default.
	 */
	private boolean add;
	private ActionBar ab;
	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	private Permissions permissions = Permissions.INSTANCE;
	/**
	 * Both task references are kept so executeGet and executeAdd can refuse to start a second task
	 * while one is still pending or running.
	 */
	private GetResolutionTask getResolutionTask = null;
	private AddResolutionTask addResolutionTask = null;
	MenuItem save;
	MenuItem menuadd;
	/**
	 * Read by onOptionsItemSelected right after saveClicked returns; only refusals made
	 * synchronously before the task starts clear it, because AddResolutionTask's outcome is not
	 * known yet at that point.
	 */
	private boolean isSuccess = true;
	/**
	 * Replaced in initscreen by the intent's list; index 0 is used both as the action bar subtitle
	 * and as the business unit name passed on to RequestView.
	 */
	private ArrayList<String> currentAccountNameAndId = new ArrayList<String>();
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initscreen();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.worklog_modify_menu, menu);
		this.menu = menu;

		// The menuEdit item serves as the save button and stays hidden until addClicked puts the
		// screen into editing mode.
		save = menu.findItem(R.id.menuEdit);
		save.setIcon(R.drawable.ic_save);
		save.setTitle(getString(R.string.save));
		save.setVisible(false);
		MenuItemCompat.setShowAsAction(save, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The menuDelete item serves as the add/edit button; onPrepareOptionsMenu re-finds it and
		// swaps its icon and title whenever the menu is invalidated.
		menuadd = menu.findItem(R.id.menuDelete);
		menuadd.setIcon(R.drawable.ic_add);
		menuadd.setTitle(getString(R.string.add));
		menuadd.setVisible(true);
		MenuItemCompat.setShowAsAction(menuadd, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean bResult = true;
		final int id = item.getItemId();
		switch (id)
		{
		case R.id.menuDelete:
			addClicked();
			break;
		case R.id.menuEdit:
			saveClicked();
			// The menu returns to view mode only when the save was not refused; if
			// AddResolutionTask later fails without a message, its onPostExecute shows save again.
			if(isSuccess){
			save.setVisible(false);
			menuadd.setVisible(true);}
			break;
		// Any other item, such as the home/up arrow, performs a back press before handing the item
		// to the superclass.
		default:
			super.onBackPressed();
			bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}

	// Method to initialize the Screen Elements
	public void initscreen()
	{
		setContentView(R.layout.layout_resolution);
		ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();

		final Intent intent = getIntent();
		workerOrderId = intent.getStringExtra("workerOrderId");
		status = intent.getStringExtra("status");
		// The intent must carry a non-empty account list, because element 0 is read on the next
		// lines and again in openRequestPage.
		currentAccountNameAndId = intent.getStringArrayListExtra("current_account_name_Id");
		seperator1View = findViewById(R.id.seperator1_view);
		statusView = (LinearLayout) findViewById(R.id.status_layout);
		ab.setSubtitle(currentAccountNameAndId.get(0));
		resolution = (EditText) findViewById(R.id.resolutionText);
		loadingView = findViewById(R.id.loading);
		noResolutionView = (RelativeLayout) findViewById(R.id.empty_layout);
		emptyViewImage = (ImageView) findViewById(R.id.no_resolution_image);
		emptyViewText = (TextView) findViewById(R.id.empty_text);
		resolutionView = findViewById(R.id.resolution_layout);
		resolutionTitleView = (LinearLayout) findViewById(R.id.resolution_title_layout);
		seperatorView = findViewById(R.id.seperator_view);
		supportRepView = (TextView) findViewById(R.id.submitted_by);
		dateView = (TextView) findViewById(R.id.submitted_on);
		inflater = LayoutInflater.from(this);
		popupView = (TextView) findViewById(R.id.popup_view);
		// The popup has to exist before showPopup can be used, and initPopupView needs the
		// inflater set just above.
		initPopupView();

		// Started last because GetResolutionTask's callbacks touch loadingView, the action bar and
		// the text views bound above.
		executeGet();
	}

	// Method to execute add asynctask
	private void executeAdd(final String resolutionStr, final String status)
	{
		if (!sdpUtil.checkNetworkConnection())
		{
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			// Clearing isSuccess keeps the save item visible, so the user can retry once the
			// network is back.
			isSuccess = false;
		}
		else if (addResolutionTask == null || addResolutionTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			addResolutionTask = new AddResolutionTask(resolutionStr, status);
			addResolutionTask.execute((Void[]) null);
		}
	}

	// Method to execute get asynctask
	private void executeGet()
	{
		if (!sdpUtil.checkNetworkConnection())
		{
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		}
		else if (getResolutionTask == null || getResolutionTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			getResolutionTask = new GetResolutionTask();
			getResolutionTask.execute((Void[]) null);
		}
	}

	// Method to perform add screen tasks 
	public void addClicked()
	{
		if (!permissions.getModifyRequests())
		{
			sdpUtil.displayMessage(R.string.permission_denied);
		}
		else
		{
			// The menu switches to editing mode first and is switched back below if there is no
			// network.
			save.setVisible(true);
			menuadd.setVisible(false);
			// checking network connectivity
			if (!sdpUtil.checkNetworkConnection())
			{
				sdpUtil.displayMessage(R.string.no_network_connectivity);
				save.setVisible(false);
				menuadd.setVisible(true);
			}
			else
			{
				// add is false once a resolution has loaded, so the title reads edit; it is true
				// after an empty result.
				if (!add)
				{
					ab.setTitle("#" + workerOrderId + " - " + getString(R.string.edit_resolution));
				}
				else
				{
					ab.setTitle("#" + workerOrderId + " - " + getString(R.string.add_resolution));
				}
				noResolutionView.setVisibility(View.GONE);
				resolutionView.setVisibility(View.VISIBLE);

				statusView.setVisibility(View.VISIBLE);
				// Shows the current status, which comes from the intent at first and is later
				// replaced by the popup choice.
				popupView.setText(status);
				resolutionTitleView.setVisibility(View.GONE);
				seperatorView.setVisibility(View.GONE);
				seperator1View.setVisibility(View.VISIBLE);

				// enableViews turns touch focus off for read-only display, so it has to be turned
				// back on here before the editor can take input.
				resolution.setFocusableInTouchMode(true);
				resolution.requestFocus();
				resolution.setSelection(0);
				showKeyBoard();
			}
		}
	}

	// Method called when save is clicked
	public void saveClicked()
	{
		hideKeyboard();
		// Each save starts as a success; only this attempt's refusals clear it.
		isSuccess = true;
		final Editable resolutionEditable = resolution.getText();
		final String resolutionStr = resolutionEditable.toString();
		// The status sent is whatever the popup text shows, which is an empty string if the user
		// picked the select placeholder.
		final String status = popupView.getText().toString();
		// check for empty resolution
		if (resolutionStr.equals("") || resolutionEditable.length() == 0)
		{
			isSuccess=false;
			displayMessagePopup(getString(R.string.empty_resolution_message));
		}
		else
		{
			// Save resolution through API
			executeAdd(resolutionStr, status);
		}
	}
	
	// Method to show keyboard 
	private void showKeyBoard()
	{
		((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	// Method to hide keyboard 
	@Override
	public void hideKeyboard()
	{
		// Uses the editor's window token, so the keyboard is hidden for the window holding the
		// resolution text.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(resolution.getWindowToken(), 0);
	}

	// Method to enable Views
	public void enableViews()
	{
		// Read-only display of a loaded resolution; the menu refresh makes onPrepareOptionsMenu
		// switch the item to the edit icon.
		resolutionView.setVisibility(View.VISIBLE);
		resolution.setSelection(0);
		resolution.setFocusableInTouchMode(false);
		seperator1View.setVisibility(View.GONE);
		add = false;
		supportInvalidateOptionsMenu();

	}

	// Method to disable Views
	public void disableViews()
	{
		// Empty state: the message and icon are reset here because a failed fetch may have left
		// the error drawable in place.
		resolutionView.setVisibility(View.GONE);

		// set the image to no resolution view
		emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_resolution));
		emptyViewText.setText(getString(R.string.no_resolution_message));
		noResolutionView.setVisibility(View.VISIBLE);
		add = true;
		// The refresh makes onPrepareOptionsMenu switch the item back to the add icon.
		supportInvalidateOptionsMenu();
	}


	// Method to call popup
	public void showPopup(final View view)
	{
		// The list is rebuilt from the local database and a new adapter is set on every open, so
		// the choices always reflect the current business unit.
		final ArrayList<String> statusList = getList(getString(R.string.status_api_key));
		TextView title = (TextView)popupLayout.findViewById(R.id.popup_title);
		title.setText(getString(R.string.status));
		this.adapter = new DropDownAdapter(this, R.layout.list_item_popup, statusList);
		final DropDownItemClickListener itemClickListener = new DropDownItemClickListener(getString(R.string.status), statusView);
		popupListView.setAdapter(adapter);
		popupListView.setOnItemClickListener(itemClickListener);
		popupWindow.show();
	}

	// Method to get the list of values stored for the given field
	private ArrayList<String> getList(final String fieldName)
	{
		final String businessUnit = sdpUtil.getCurrentBusinessUnit();
		// getFieldValues returns null when no row matches, and getFieldList then yields only the
		// placeholder.
		final String fieldValues = getFieldValues(fieldName, businessUnit);
		return getFieldList(fieldValues);

	}

	// Method to forms an arraylist for specified field
	private ArrayList<String> getFieldList(final String jsonList)
	{
		// The select placeholder is always at index 0, and each value of the JSON object is added
		// after it in key order; for example, {"1":"Open","2":"Closed"} gives [select, Open,
		// Closed]. Null input or a parse failure leaves only the placeholder, and a non-string
		// value would throw ClassCastException from the cast.
		ArrayList<String> fieldList = new ArrayList<String>();
		fieldList.add(0, getString(R.string.select_message));
		if (jsonList != null)
		{
			try
			{
				final JSONObject object = new JSONObject(jsonList);
				final Iterator<?> keys = object.keys();
				while (keys.hasNext())
				{
					final String key = (String) keys.next();
					fieldList.add((String) object.get(key));

				}
			}
			catch (final JSONException e)
			{
				e.printStackTrace();
			}
		}

		return fieldList;
	}

	// Method to get the corresponding fields value from database when field and business unit is given.
	private String getFieldValues(final String fieldName, final String businessUnit)
	{
		return parseResult(fieldName, businessUnit);
	}

	// Method to get the corresponding fields value from database when field and business unit is given.
	private String parseResult(final String fieldName, final String businessUnit)
	{
		// Each row is scanned, with column 1 compared to the business unit and column 2 to the
		// field name, both ignoring case; column 3 of a matching row becomes the result, so if
		// several rows match, the last one wins.
		Cursor fieldValueCursor = null;
		String fieldValues = null;
		try
		{
			fieldValueCursor = sdpUtil.getFieldDetailsCursor(false,fieldName, businessUnit);
			// if the resulting cursor is not null
			if (fieldValueCursor != null)
			{
				// if the cursor contains the column
				if (fieldValueCursor.getColumnCount() > 1)
				{
					// if the cursor is not empty
					if (fieldValueCursor.getCount() > 0)
					{
						// The cursor starts before its first row, so it must be moved before the
						// first getString call.
						fieldValueCursor.moveToFirst();
						// iterate through all the rows in the cursor
						while (!fieldValueCursor.isAfterLast())
						{
							// get the business unit
							final String bUnit = fieldValueCursor.getString(1);
							// check if the businessunit of the row matches the given business unit ID
							if (bUnit.equalsIgnoreCase(businessUnit))
							{
								// check if field name in the row matches the given fieldname
								final String fieldname = fieldValueCursor.getString(2);
								if (fieldname.equalsIgnoreCase(fieldName))
								{
									// get the field values corresponding to the field name
									fieldValues = fieldValueCursor.getString(3);
								}
							}
							fieldValueCursor.moveToNext();
						} // end of while : iterating through all rows
					}
				}
			}
		}
		finally
		{
			// close the cursor
			if (fieldValueCursor != null)
				fieldValueCursor.close();
		}

		if (fieldValues == null)
		{
			fieldValues = null;
		}
		return fieldValues;
	}

	// Class to handle the item click of the DropDown
	private class DropDownItemClickListener implements AdapterView.OnItemClickListener
	{
		private String name;
		private View row;

		public DropDownItemClickListener(final String name, final View row)
		{
			this.name = name;
			this.row = row;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			final TextView siteTextView = (TextView) view.findViewById(R.id.sites);
			String selectedValue = siteTextView.getText().toString();
			// Picking the placeholder maps to an empty string, so it clears the status rather than
			// sending the placeholder text.
			if (selectedValue.equals(getString(R.string.select_message)))
			{
				selectedValue = "";
			}
			// mark the selected value and show it as the status
			adapter.setSelected(selectedValue);
			popupView.setText(selectedValue);
			// The activity's status field is updated too, so a later addClicked shows the chosen
			// value again.
			status = selectedValue;
			closePopup(null);
		}

	}

	// Method to initialize Popup
	private void initPopupView()
	{
		popupLayout = inflater.inflate(R.layout.layout_site_popup, null);
		// Measuring with unspecified sizes gives the layout its natural size before the popup
		// window wraps it.
		popupLayout.measure(0, 0);
		popupWindow = new PopupList(this, popupLayout);
		popupListView = (ListView) popupLayout.findViewById(R.id.sites_list);
	}

	// Method to close the popup 
	public void closePopup(final View view)
	{
		popupWindow.dismiss();
	}

	private View inflateRow()
	{
		return inflater.inflate(R.layout.list_item_edit_request, null);
	}

	// Class to perform the add resolution task 
	private class AddResolutionTask extends AsyncTask<Void, Void, Properties>
	{
		private String failureResponse;
		private String resolutionStr, status;

		public AddResolutionTask(String resolutionStr, String status)
		{
			this.resolutionStr = resolutionStr;
			this.status = status;
		}

		// method to perform tasks before the asyncTask start executed
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showProgressDialog(R.string.saving_resolution_message);
		}

		// method to run asynchronously in background
		@Override
		protected Properties doInBackground(final Void... params)
		{
			Properties resolution = null;
			// Reset on each run so a message from an earlier failure cannot be shown for this
			// attempt.
			failureResponse = null;
			try
			{
				// save the resolution for the request through the API
				resolution = sdpUtil.addResolution(workerOrderId, resolutionStr, status);
			}
			catch (ResponseFailureException rfe)
			{
				// Only a server failure carries a message; a null return from addResolution
				// without an exception goes to the generic popup below.
				failureResponse = rfe.getMessage();
			}

			return resolution;
		}

		// method to be executed after async task has finished execution
		@Override
		protected void onPostExecute(final Properties result)
		{
			dismissProgressDialog();
			// if the result is not empty
			if (result != null)
			{
				final String supportRepStr = result.getProperty(sdpUtil.getString(R.string.submitted_by_api_key));
				final String dateStr = result.getProperty(sdpUtil.getString(R.string.submitted_on_api_key));
				supportRepView.setText(supportRepStr);
				dateView.setText(dateStr);
				sdpUtil.displayMessage(R.string.add_resolution_success_message);
				openRequestPage();

			}
			else
			{
				if (failureResponse != null)
				{
					// The editor is cleared on both failure paths, so the typed text is lost.
					resolution.setText("");
					displayMessagePopup(failureResponse);
				}
				else		
				{resolution.setText("");
				// Without a server message, the menu goes back to editing mode so the user can try
				// to save again.
				save.setVisible(true);
				menuadd.setVisible(false);
				displayMessagePopup("Resolution not added Successfully");
				}
		
			}
		}
	}

	// Method to open request view
	private void openRequestPage()
	{
		final Intent intent = new Intent(this, RequestView.class);
		// With CLEAR_TOP, if RequestView is already in the task, it is brought forward and the
		// activities above it, including this one, are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent oldIntent = getIntent();
		intent.putExtra("workerOrderId", workerOrderId);
		intent.putExtra("current_businessUnit_name", currentAccountNameAndId.get(0));
		// The list extras are passed on from the intent that opened this screen, and
		// current_position falls back to 0 when absent.
		intent.putExtra("workerorderid_list", oldIntent.getStringArrayListExtra("workerorderid_list"));
		intent.putExtra("current_account_names", oldIntent.getStringArrayListExtra("current_account_names"));
		intent.putExtra("current_account_ids", oldIntent.getStringArrayListExtra("current_account_ids"));
		intent.putExtra("current_position", oldIntent.getIntExtra("current_position", 0));
		startActivity(intent);
	}

	// Class to perform the get resolution task
	private class GetResolutionTask extends AsyncTask<Void, Void, Properties>
	{
		private String failureResponse;

		// method to perform tasks before the asyncTask start executed
		@Override
		protected void onPreExecute()
		{
			// The loading view covers the screen until onPostExecute hides it, whatever the
			// result.
			loadingView.setVisibility(View.VISIBLE);
			ab.setTitle("#" + workerOrderId + " - " + getString(R.string.resolution));
		}

		// method to run asynchronously in background
		@Override
		protected Properties doInBackground(final Void... params)
		{
			Properties resolution = null;
			failureResponse = null;
			try
			{
				// fetch the resolution of the request through the API
				resolution = sdpUtil.getResolution(workerOrderId);
			}
			catch (ResponseFailureException rfe)
			{
				failureResponse = rfe.getMessage();
			}

			return resolution;
		}

		// method to be executed after async task has finished execution
		@Override
		protected void onPostExecute(final Properties result)
		{
			loadingView.setVisibility(View.GONE);
			if (result != null)
			{
				final String resolutionStr = result.getProperty(sdpUtil.getString(R.string.resolution_api_key));
				final String supportRepStr = result.getProperty(sdpUtil.getString(R.string.submitted_by_api_key));
				final String dateStr = result.getProperty(sdpUtil.getString(R.string.submitted_on_api_key));
				// A response without the resolution key counts as having no resolution yet, which
				// switches the screen into add mode.
				if (resolutionStr != null)
				{
					enableViews();
					resolution.setText(resolutionStr);
					supportRepView.setText(supportRepStr);
					dateView.setText(dateStr);
				}
				else
				{
					disableViews();
				}
			}
			else
			{
				// A null result without a message leaves the screen as it was, apart from the
				// hidden loading view.
				if (failureResponse != null)
				{
					// After a fetch failure the add item is hidden and the error image replaces
					// the empty-state image.
					menuadd.setVisible(false);
					displayMessagePopup(failureResponse);
					emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_view));
					emptyViewText.setText(getString(R.string.connect_to_server_error));
					noResolutionView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs after each supportInvalidateOptionsMenu; menuadd is reassigned so the field points
		// to the item in the menu being prepared.
		if(!add)
		{
			menuadd = menu.findItem(R.id.menuDelete);
			menuadd.setIcon(R.drawable.ic_edit_icon);
			menuadd.setTitle(getString(R.string.edit));
		}
		else
		{
			menuadd = menu.findItem(R.id.menuDelete);
			menuadd.setIcon(R.drawable.ic_add);
			menuadd.setTitle(getString(R.string.add));
			
		}
		return true;
	}
} // end of the activity
