/*
 * Lets a user fill in a new request (requester, title, description) and submit it to the server,
 * then opens the created request. onCreate starts GetSitesTask, which loads the account names and
 * a per-account site map in the background; the account and site popups only show a wait message
 * until those lists arrive. The requester is picked in the Requesters activity, and its result
 * sets requesterMail, isAdded and contactID. Saving hides the save item, validates the fields and
 * runs AddRequestTask, which chooses one of two addRequest calls by isAdded, refreshes the cached
 * request list on success and opens RequestView; the failure paths shown re-show the save item.
 */
package com.calvodex.scp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.DropDownAdapter;
import com.calvodex.scp.fragments.BaseFragment;
import com.calvodex.scp.util.CursorUtil;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.PopupList;
import com.calvodex.scp.view.RobotoEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>AddRequest</code> This fragment is used to add the new request.
 */
@SuppressLint("NewApi")
public class AddRequest extends  BaseFragment{
	private TextView siteView;
	private PopupList siteWindow;
	/**
	 * Null until GetSitesTask posts its result; showAccountView treats null or empty as still
	 * loading.
	 */
	private ArrayList<String> accountList = null;
	/**
	 * Maps an account name to its site names; filled by GetSitesTask and read by the site popup
	 * and SitesListener.
	 */
	private HashMap<String, ArrayList<String>> sitesMap = null;
	private ListView sitesListView;
	private View  addRequestPage, popupLayout;
	/**
	 * Adapters are keyed by the accounts and sites list-title strings so the click listeners can
	 * find them and mark the chosen item.
	 */
	private HashMap<String, DropDownAdapter> dropDownAdapters = new HashMap<String, DropDownAdapter>();
	private NavigationDrawerActivity fragmentActivity;
	private TextView accountsView,requesterView;
	private LinearLayout contactLayout;
	private ActionBar ab;
	private ListView accountListView;
	private View processingView;
	private String requester, title,description;
	private RobotoEditText descriptionView, titleView;
	/**
	 * Account the site popup was last built for; showSites rebuilds siteWindow only when the
	 * account text differs from it.
	 */
	private String oldAccount;
	private View accountPopupLayout;
	private FrameLayout siteLayout;
	private PopupList accountWindow;
	private LayoutInflater inflater;
	/**
	 * Stays null when the stored unit is the default-fetch placeholder, which leaves the accounts
	 * field blank.
	 */
	private String currentBusinessUnit;
	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	CursorUtil cursorUtil = CursorUtil.INSTANCE;
	JSONUtil jsonUtil = JSONUtil.INSTANCE;
	/**
	 * Kept so runAddRequestTask does not start a second save while one is pending or running.
	 */
	private AddRequestTask addRequestTask = null;
	MenuItem menusave;
	/**
	 * Set from the requester picker; an absent email becomes an empty string.
	 */
	private String requesterMail = null;
	/**
	 * Set from the picker's is_added extra; it decides which addRequest call AddRequestTask makes.
	 */
	private  Boolean isAdded;
	/**
	 * Read from the picker's requester_site extra only when isAdded is false, and then sent in the
	 * requester's place.
	 */
	private  String contactID = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentActivity = (NavigationDrawerActivity)getActivity();
		setHasOptionsMenu(true);
		// Must run before onCreateView, because initScreen writes currentBusinessUnit into the
		// accounts field.
		setCurrentAccountName();
		// Loading starts here, so the lists may still be empty when the user first opens a popup.
		new GetSitesTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// Kept for inflating the popup layouts later; initScreen replaces it with an inflater from
		// the activity.
		this.inflater = inflater;
		addRequestPage = inflater.inflate(R.layout.layout_add_request, container, false);
		initScreen();
		return addRequestPage;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_action, menu);
		// Kept so save can be hidden while a save runs and shown again when validation, the
		// network check or the server rejects it.
		menusave = menu.findItem(R.id.menuAdd);
		menusave.setIcon(R.drawable.ic_save);
		menusave.setTitle(getString(R.string.save));
		MenuItemCompat.setShowAsAction(menusave, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menuAdd:
				// Hidden at once so a second tap cannot start another save; the failure paths make
				// it visible again.
				menusave.setVisible(false);
				saveRequest();
				handled = true;
				break;
			default:
				// Any other item, such as the home/up button, hides the keyboard and leaves
				// through the activity's back handling.
				getFocussedTextView().hideKeyboard();
				backPressed();

				handled =  super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}


	public void initScreen()
	{
		
		ab = fragmentActivity.getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getString(R.string.add_request));
		ab.setSubtitle(sdpUtil.getCurrentBusinessUnit());
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);;
		requesterView = (TextView)addRequestPage.findViewById(R.id.requester);
		siteView = (TextView)addRequestPage.findViewById(R.id.sites);
		siteLayout = (FrameLayout)addRequestPage.findViewById(R.id.sites_layout);
		accountsView = (TextView)addRequestPage.findViewById(R.id.accounts);
		accountsView.setText(currentBusinessUnit);
		contactLayout = (LinearLayout)addRequestPage.findViewById(R.id.accounts_layout1);
		titleView = (RobotoEditText) addRequestPage.findViewById(R.id.title);
		descriptionView = (RobotoEditText)addRequestPage.findViewById(R.id.description);		
		processingView = addRequestPage.findViewById(R.id.processing);		
		inflater = LayoutInflater.from(fragmentActivity);
		// Tapping the requester row opens the picker; its answer arrives in onActivityResult.
		contactLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRequesters(v);
							
			}
		});
	}
	
	public void openRequesters(View view) {
		// Sends the account shown on screen, which may differ from the one set at start if the
		// user chose another account.
		String accountName = accountsView.getText().toString();
		Intent openRequesters = new Intent(fragmentActivity, Requesters.class);
		openRequesters.putExtra("current_businessUnit_name",accountName);
		startActivityForResult(openRequesters, IntentKeys.REQ_REQUESTER_NAME);
	}

	private void setCurrentAccountName() {
		String currentAccount_name = sdpUtil.getCurrentBusinessUnit();
		// Example: if the stored unit equals the default_fetch_account string, currentBusinessUnit
		// keeps its earlier value, null on first creation.
		if (!currentAccount_name.equals(getString(R.string.default_fetch_account))) {
			currentBusinessUnit = currentAccount_name;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's own result code is handled; other results leave the form unchanged.
		if (requestCode == IntentKeys.REQ_REQUESTER_NAME && resultCode == IntentKeys.RES_REQUESTER_NAME) {
			String requesterName = data.getStringExtra("requester_detail").trim();
			String mail = data.getStringExtra("requester_email");
			requesterMail = mail == null ? "" : mail.trim();
			isAdded = data.getBooleanExtra("is_added", false);
			// Entries not flagged as added carry a requester_site value instead, which is kept as
			// contactID.
			if (!isAdded)
			contactID = data.getStringExtra("requester_site").trim();
			requesterView.setText(requesterName);
		}
	}
	
	public void showAccounts(View view) {
		showAccountView();
	}

	private void showAccountView() {
		getFocussedTextView().hideKeyboard();
		// Before GetSitesTask posts, the user only gets a wait message.
		if (accountList == null || accountList.size() == 0) {
			sdpUtil.displayMessage(R.string.wait_message);
			return;
		}
		// Built once and reused, since the account list does not change after loading.
		if (accountWindow == null) {
			createAccountPopupView();
		}
		accountWindow.show();
	}

	private void createAccountPopupView() {
		accountPopupLayout = inflater.inflate(R.layout.layout_site_popup, null);
		loadAccountListView();
		accountPopupLayout.measure(0, 0);
		TextView title = (TextView) accountPopupLayout.findViewById(R.id.popup_title);
		title.setText(com.calvodex.scp.R.string.account_popup_title);
		accountWindow = new PopupList(fragmentActivity, accountPopupLayout);
	}

	private void loadAccountListView() { 
		accountListView = (ListView) accountPopupLayout.findViewById(R.id.sites_list);
		AccountsListener accountListener = new AccountsListener();
		DropDownAdapter accountsAdapter = new DropDownAdapter(fragmentActivity, R.layout.list_item_popup, accountList);
		// Marks the starting account as selected in the list; currentBusinessUnit may be null
		// here.
		accountsAdapter.setSelected(currentBusinessUnit);
		dropDownAdapters.put(getString(R.string.accounts_list_title), accountsAdapter);
		accountListView.setAdapter(accountsAdapter);
		accountListView.setOnItemClickListener(accountListener);
	}

	/**
	 * Copies the tapped account into the accounts field and moves the selection mark to it;
	 * position indexes accountList, the same list the adapter shows.
	 */
	private class AccountsListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String name = accountList.get(position);
			accountsView.setText(name);
			DropDownAdapter accountsAdapter = dropDownAdapters.get(getString(R.string.accounts_list_title));
			accountsAdapter.setSelected(name);
			accountsAdapter.notifyDataSetChanged();
			accountWindow.dismiss();
			// Makes the site row clickable and prompts for a site; showSites then rebuilds the
			// site popup because the account text changed.
			siteLayout.setClickable(true);
			siteView.setHint(getString(R.string.select_site));
		}
	}
	
	public void showSites(View view) {
		getFocussedTextView().hideKeyboard();

		// Checks run in order: site data loaded, then an account chosen.
		if (sitesMap == null || sitesMap.size() == 0) {
			sdpUtil.displayMessage(R.string.wait_message);
			return;
		}
		String accountName = accountsView.getText().toString();
		if (accountName == null || accountName.equals("")) {
			sdpUtil.displayMessage(R.string.selectAccount_message);
			return;
		}
		// Example: the first tap with account A builds the popup because oldAccount is null, a
		// second tap with A reuses it, and switching to B rebuilds it with B's sites.
		if (!accountName.equals(oldAccount)) {
			createPopupView(accountName);
			oldAccount = accountName;
		}
		siteWindow.show();
	}

	private void createPopupView(String accountName) {
		popupLayout = inflater.inflate(R.layout.layout_site_popup, null);
		loadListView(accountName);
		popupLayout.measure(0, 0);
		TextView title = (TextView) popupLayout.findViewById(R.id.popup_title);
		title.setText(R.string.site_popup_title);
		siteWindow = new PopupList(fragmentActivity, popupLayout);
	}

	private void loadListView(String accountName) {
		sitesListView = (ListView) popupLayout.findViewById(R.id.sites_list);
		SitesListener listener = new SitesListener(accountName);
		// The listener is attached even with no sites; the list then gets no adapter and the field
		// hint says no site is available.
		sitesListView.setOnItemClickListener(listener);
		ArrayList<String> sitesList = sitesMap.get(accountName);
		if (sitesList == null || sitesList.size() == 0) {
			siteView.setHint(getString(R.string.no_site_available));
		} else {
			DropDownAdapter sitesAdapter = new DropDownAdapter(fragmentActivity, R.layout.list_item_popup, sitesList);
			dropDownAdapters.put(getString(R.string.site_list_title), sitesAdapter);
			sitesListView.setAdapter(sitesAdapter);
		}		
	}
	
	/**
	 * Holds the account the popup was built for, so the tapped position is looked up in that
	 * account's site list, the same list behind the adapter.
	 */
	private class SitesListener implements AdapterView.OnItemClickListener {
		String accountName;
		
		public SitesListener(String accountName) {
			this.accountName = accountName;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ArrayList<String> sitesList = sitesMap.get(accountName);
			String name = sitesList.get(position);
			siteView.setText(name);
			DropDownAdapter sitesAdapter = dropDownAdapters.get(getString(R.string.site_list_title));
			sitesAdapter.setSelected(name);
			sitesAdapter.notifyDataSetChanged();
			siteWindow.dismiss();
		}		
	}
	
	
	/**
	 * Stores the trimmed field values in requester, title and description, which AddRequestTask
	 * sends; checks stop at the first failure, show a message and re-show save.
	 */
	private boolean validate() {
		boolean isValid = false;
		requester = requesterView.getText().toString().trim();
		title = titleView.getText().toString().trim();
		description = descriptionView.getText().toString().trim();
		if (requester.equals("")) {
			displayMessagePopup(getString(R.string.empty_requester_message));
			menusave.setVisible(true);
			return isValid;
		}
		if (title.equals("")) {
			displayMessagePopup(getString(R.string.empty_title_message));
			menusave.setVisible(true);
			titleView.requestFocus();
			return isValid;
		}
		// Example: a 251-character title is rejected and a 250-character one passes; the
		// description may be empty.
		if (title.length() > 250) {
			displayMessagePopup(getString(R.string.title_limit_exceed));
			menusave.setVisible(true);
			return isValid;
		}
		isValid = true;
		return isValid;
	}
	
	public void saveRequest(){
		if(validate()){			
			runAddRequestTask();
		}
	}
	

	private void runAddRequestTask(){
		// With no network the save item is shown again at once and no task starts.
		if(!sdpUtil.checkNetworkConnection()){
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			menusave.setVisible(true);
		}else if (addRequestTask == null || addRequestTask.getStatus() == AsyncTask.Status.FINISHED) {
			addRequestTask = new AddRequestTask();
			addRequestTask.execute();
		} 
		
	}

	public void closePopup(View view){
		// Dismisses the account popup if it is showing; otherwise siteWindow is dismissed.
		if (accountWindow != null && accountWindow.isShowing()) {
			accountWindow.dismiss();
		} else {
			siteWindow.dismiss();
		}		
	}
	
	private RobotoEditText getFocussedTextView() {
		// Falls back to the description field whenever the title lacks focus, so the keyboard
		// calls always target one of the two form fields.
		return titleView.isFocused() ? titleView : descriptionView;
	}

	
	/**
	 * Fills the account and site lists that the account and site popups show.
	 */
	private class GetSitesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled off the main thread and handed to the fragment only in onPostExecute, on the main
		 * thread.
		 */
		private ArrayList<String> accounts = new ArrayList<String>();
		private HashMap<String, ArrayList<String>> sites = new HashMap<String, ArrayList<String>>();

		@Override
		protected Void doInBackground(Void... args) {
			try {
				sdpUtil.getSites(accounts, sites);
			} catch (ResponseFailureException rfe) {
				// After a failed response the lists are still handed over in whatever state
				// getSites left them.
				rfe.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			accountList = accounts;
			sitesMap = sites;
		}
	}

	private class AddRequestTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Server message from a failed add, shown instead of the general connection error.
		 */
		private String responseFailure;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the background work, so the keyboard closes and the
			// progress dialog shows before the network call.
			getFocussedTextView().hideKeyboard();
			fragmentActivity.showProgressDialog(R.string.saving_request_message);
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			JSONObject addDetailsResult = null;
			responseFailure = null;
			
			try {
				// One call sends the requester name and email; the other sends contactID in the
				// requester's place.
				if(isAdded){
				addDetailsResult = sdpUtil.addRequest(title, description, requester, requesterMail,sdpUtil.getCurrentBusinessUnit(), isAdded);
				}
				else {
				addDetailsResult = sdpUtil.addRequest(title, description, contactID, sdpUtil.getCurrentBusinessUnit(), isAdded);
				}
				if(addDetailsResult == null){
					addDetailsResult = null;
				}else{					
					JSONObject result = addDetailsResult.getJSONObject(getString(R.string.result_api_key));
					String resultStatus = result.optString(getString(R.string.status_api_key));
					if(resultStatus.equalsIgnoreCase(getString(R.string.success_api_key))) {
						// After a successful add, refetches the first 50 requests (offset 0) of
						// the current filter and writes them to the local store.
						String getRequestResult = sdpUtil.getRequests(0, 50, sdpUtil.getCurrentFilterId());					
						JSONArray requestList = jsonUtil.parseRequestResult(getRequestResult);						
						cursorUtil.insertRequests(requestList);
					}
				}
			}catch(ResponseFailureException rfe){
				// Thrown by the add, or by the list refresh after a successful add; the request
				// exists then, so its result is kept and the save is not reported as failed.
				if(addDetailsResult == null){
					responseFailure = rfe.getMessage();
				}
			}catch(Exception e){
			}
			// Null when no add result arrived; a non-null result reaches onPostExecute even if the
			// refresh failed.
			return addDetailsResult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Closed before any branch so the dialog never stays over a message.
			fragmentActivity.dismissProgressDialog();
			try{
				// A failure without a server message (a network or parse error) gets a general one.
				if (result == null) {
					displayMessagePopup(responseFailure != null ? responseFailure : getString(R.string.connect_to_server_error));
					menusave.setVisible(true);
				}
				else {
					// The status inside the result object decides the outcome; any other status
					// shows the server's own message.
					JSONObject response = result.optJSONObject(getString(R.string.result_api_key));
					String status = response.optString(getString(R.string.status_api_key));
					if (status.equalsIgnoreCase(getString(R.string.success_api_key))) {
						sdpUtil.displayMessage(R.string.add_request_success_message);
						JSONObject details = result.optJSONObject(getString(R.string.details_api_key));
						// RequestView gets one-element lists of work order id, business unit name
						// and business unit id, and current_position 0 points at the new request.
						Intent intent = new Intent(fragmentActivity, RequestView.class);
						intent.putExtra("workerOrderId", details.optString(getString(R.string.workorderid_api_key)));
						intent.putExtra("empty_view", false);
						ArrayList<String> workerOrderIds = new ArrayList<String>();
						workerOrderIds.add(details.optString(getString(R.string.workorderid_api_key)));
						ArrayList<String> businessUnitList = new ArrayList<String>();
						String currentBusinessUnitName = sdpUtil.getCurrentBusinessUnit();
						businessUnitList.add(currentBusinessUnitName);
						ArrayList<String> businesUnitIdList = new ArrayList<String>();						
						businesUnitIdList.add(sdpUtil.getBusinessUnitID(currentBusinessUnitName));
						intent.putExtra("current_account_names", businessUnitList);
						intent.putExtra("current_account_ids", businesUnitIdList);
						intent.putExtra("current_businessUnit_name",currentBusinessUnitName);
						intent.putExtra("workerorderid_list", workerOrderIds);
						intent.putExtra("current_position", 0);
						startActivityForResult(intent, IntentKeys.REQ_REQUESTVIEW);
					}else {
						displayMessagePopup(response.optString(getString(R.string.message_api_key)));
						menusave.setVisible(true);
					}	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
	}

	@Override
	public boolean backPressed() {
		// Hides the keyboard, then leaves through the activity's back handling; returns false.
		hideKeyboard(fragmentActivity);
		fragmentActivity.backPressed();
		return false;
	}



}
