/*
 * Lets the user pick a technician for a work order and assign it. The work order id, current
 * technician, group, search text and a business-unit list come from the launching intent. The
 * first entry of that list is the subtitle and the key for both fetching and assigning.
 * GetTechniciansTask loads names in the background, and setAdapter shows them under a leading
 * "select" placeholder. Tapping a row stores its text in technicianName, which the assign menu
 * item then sends through AssignTask. A search box filters techniciansList in place, refilling it
 * each time from the saved copies so that a shorter query widens the results again.
 */
package com.calvodex.scp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.TechniciansAdapter;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.RobotoEditText;

import java.util.ArrayList;

import org.json.JSONObject;

public class Technicians extends BaseActivity {

	private ActionBar ab;
	private RobotoEditText searchView;
	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	private View processingView;
	private ImageView clearSearchView;
	private GetTechniciansTask getTechniciansTask = null;
	private AssignTask assignTask = null;
	private LinearLayout techniciansLayout;
	private TechniciansAdapter techniciansAdapter = null;
	private TextView titleView;
	/**
	 * The list handed to the adapter. Filtering clears and refills this same instance, which is
	 * why the adapter sees every change.
	 */
	private ArrayList<String> techniciansList = null;
	/**
	 * These two copies keep the unfiltered names, placeholder included, so techniciansList can be
	 * rebuilt after each filter.
	 */
	private ArrayList<String> currentTechniciansList = new ArrayList<String>();
	private ArrayList<String> allTechniciansList = new ArrayList<String>();
	private ArrayList<String> currentBusinessUnitNameAndId = new ArrayList<String>();
	private String searchText;
	private String technicianName;
	private TechniciansListener techniciansListener;
	private ListView techniciansListView;
	private String groupName;
	private String workerOrderId;
	private TextView currentAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readIntent must run before initScreen, which reads workerOrderId, groupName and element
		// 0 of the business-unit list; a missing extra would throw there. The search listener
		// tolerates being attached before the fetch finishes.
		readIntent();
		initScreen();
		runGetTechniciansTask();
		searchListener();
	}

	private void readIntent() {
		Intent intent = getIntent();
		workerOrderId = intent.getStringExtra("workerOrderId");
		technicianName = intent.getStringExtra("technician_name");
		groupName = intent.getStringExtra("group_name");
		searchText = intent.getStringExtra("search_text");
		currentBusinessUnitNameAndId = intent.getStringArrayListExtra("current_account_name_Id");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_action, menu);
		MenuItem assign = menu.findItem(R.id.menuAdd);
		// The shared add_action menu item is repurposed as the assign action, with a new icon and
		// title.
		assign.setIcon(R.drawable.ic_assign_act_icon);
		assign.setTitle(getString(R.string.assign));
		MenuItemCompat.setShowAsAction(assign, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menuAdd:
			assign();
			result = true;
			break;
		// Every item other than assign, home included, leaves through super.onBackPressed.
		default:
			super.onBackPressed();
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void initScreen() {
		setContentView(R.layout.layout_technicians);

		ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();
		techniciansListView = (ListView) findViewById(R.id.technicians_list);
		searchView = (RobotoEditText) findViewById(R.id.search_technicians);
		processingView = findViewById(R.id.processing);
		techniciansLayout = (LinearLayout) findViewById(R.id.technicians_layout);
		clearSearchView = (ImageView) findViewById(R.id.clear_search);
		searchView.setOnEditorActionListener(editorActionListener);
		ab.setSubtitle(currentBusinessUnitNameAndId.get(0));
		ab.setTitle("#" + workerOrderId +" - "+getString(R.string.technicians_title));
		// An empty group name is replaced by the "all technicians" label.
		if(groupName.equals("")){
			groupName = getString(R.string.all_tech_value);
		}
	}

	/**
	 * The placeholder goes to index 0 of all three lists, so it sits at the top wherever the shown
	 * list is refilled from.
	 */
	private void addSelectTechnician() {
		techniciansList.add(0, getString(R.string.select_message));
		allTechniciansList.add(0, getString(R.string.select_message));
		currentTechniciansList.add(0, getString(R.string.select_message));
	}

	/**
	 * Search or Enter only hides the keyboard, because filtering already happens on every text
	 * change.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				searchView.hideKeyboard();
				handled = true;
			}
			return handled;
		}
	};

	public void assign() {
		runAssignTask();
	}

	/**
	 * Sends the current technicianName, which is the name from the intent until a row is tapped.
	 */
	public void runAssignTask() {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {
			assignTask = new AssignTask();
			assignTask.execute();
		}
	}

	public void runGetTechniciansTask() {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {
			getTechniciansTask = new GetTechniciansTask();
			getTechniciansTask.execute();
		}
	}

	/**
	 * Called from onPostExecute, so the adapter is built on the UI thread after the fetch. The
	 * intent's technician name is passed so that row can start out marked.
	 */
	private void setAdapter() {
		addSelectTechnician();
		techniciansAdapter = new TechniciansAdapter(this, R.layout.list_item_technician_select,
				techniciansList, technicianName);
		techniciansListView.setAdapter(techniciansAdapter);
		techniciansListener = new TechniciansListener();
		techniciansListView.setOnItemClickListener(techniciansListener);
	}

	private void setRequestResultIntent() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("search_text", searchText);
		setResult(IntentKeys.RES_ASSIGN_REQUESTS, returnIntent);
	}

	private class TechniciansListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				TextView technicianView = (TextView) view.findViewById(R.id.sites);
				technicianName = technicianView.getText().toString();
				techniciansAdapter.setSelected(technicianName);
				techniciansAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only refreshes the list when an adapter exists; the arguments do not change what is shown.
	 */
	private void selectGroup(String group, int position) {
		if (techniciansAdapter != null) {
			techniciansAdapter.notifyDataSetChanged();
		}
	}

	private void searchListener() {
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Until the fetched list is shown (or when offline none was fetched) there is
				// nothing to filter, and the lists may still be filled in the background.
				if (techniciansAdapter == null) {
					return;
				}
				filterValue(s.toString().trim().toLowerCase());
				techniciansAdapter.notifyDataSetChanged();
			}

			// A blank query restores the list from currentTechniciansList. Otherwise the full list
			// is restored and every name not containing the query is removed, except the
			// placeholder. Example: for [Select, Ann, Bob] and "an", Ann contains "an" and Bob is
			// removed, leaving [Select, Ann].
			private void filterValue(String value) {
				int size = 0;
				if (value.equals("")) {
					changeSearchValue(false);
				} else {
					changeSearchValue(true);
					if (techniciansList != null) {
						size = techniciansList.size();
					}
					for (int i = 0; i < size; i++) {
						String techName = techniciansList.get(i).toLowerCase();
						if (!techName.contains(value)
								&& !techName.equalsIgnoreCase(getString(R.string.select_message))) {
							// After a removal the next name shifts into index i. Decrementing i
							// and size rechecks that slot and keeps the loop in bounds.
							techniciansList.remove(i);
							size--;
							i--;
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon appears only while the trimmed text is non-empty.
				if (s.toString().trim().equals("")) {
					clearSearchView.setVisibility(View.GONE);
				} else {
					clearSearchView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void clearSearch(View view) {
		// Clearing the text fires onTextChanged with an empty value, which restores the full list.
		searchView.setText("");
		selectGroup(getString(R.string.all_tech_value), 0);
	}

	private class GetTechniciansTask extends AsyncTask<Void, Void, Void> {

		private String failureResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			processingView.setVisibility(View.VISIBLE);
			// A placeholder instance is set here; doInBackground then replaces the reference with
			// the fetched list.
			techniciansList = new ArrayList<String>();

		}

		@Override
		protected Void doInBackground(Void... params) {
			failureResponse = null;
			techniciansList = sdpUtil.getTechnician(currentBusinessUnitNameAndId.get(0));
			// The fetched names are appended to the full copy, and the current copy is rebuilt
			// from it, so both hold the same names.
			allTechniciansList.addAll(techniciansList);
			currentTechniciansList.clear();
			currentTechniciansList.addAll(allTechniciansList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			processingView.setVisibility(View.GONE);
			super.onPostExecute(result);
			// Shows a popup when a failure message is set, otherwise builds the adapter.
			if (failureResponse != null) {
				displayMessagePopup(failureResponse);
			} else {
				setAdapter();
			}
		}
	}

	private class AssignTask extends AsyncTask<Void, Void, JSONObject> {

		private String failureResponse;

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				failureResponse = null;
				object = sdpUtil.assignRequest(workerOrderId, technicianName, currentBusinessUnitNameAndId.get(0));
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				// A null result with no failure message shows nothing. A status matching the
				// success key, ignoring case, shows a confirmation and finishes with RESULT_OK;
				// any other status shows the server's message.
				if (result == null) {
					if (failureResponse != null) {
						displayMessagePopup(failureResponse);
					}
				} else {
					String status = result.optString(getString(R.string.status_api_key));
					String message = result.optString(getString(R.string.message_api_key));
					if (status.equalsIgnoreCase(getString(R.string.success_api_key))) {
						sdpUtil.displayMessage(R.string.assign_success_message);

						setResult(IntentKeys.RESULT_OK);
						finish();
					} else {
						displayMessagePopup(message);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * true refills the shown list from allTechniciansList before filtering, and false refills it
	 * from currentTechniciansList; after the fetch both copies hold the same names.
	 */
	private void changeSearchValue(boolean changeValue) {
		if (changeValue) {
			techniciansList.clear();
			techniciansList.addAll(allTechniciansList);
		} else {
			techniciansList.clear();
			techniciansList.addAll(currentTechniciansList);
		}
		techniciansAdapter.notifyDataSetChanged();
	}
}
