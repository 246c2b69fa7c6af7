/*
 * Shows the requesters (contacts) of the current business unit as a searchable list and lets the
 * user add a new requester. The loading path runs through runGetRequestersTask and
 * GetRequestersTask: the search text plus "*" goes to sdpUtil.getRequester, and onPostExecute
 * sorts the result by type before building a RequestersAdapter. The adding path runs from the add
 * menu item through showAddRequester and processAddRequester to AddContactTask, which on success
 * closes the form and reloads the list through clearRequestersSearch. The isAddContact flag is
 * shared by menu creation, menu handling, the add task and backPressed, and decides which menu
 * items are visible and what back does.
 */
package com.calvodex.scp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.RequestersAdapter;
import com.calvodex.scp.fragments.BaseFragment;
import com.calvodex.scp.util.ApiUtil;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.RobotoEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The host activity must be a NavigationDrawerActivity, because onCreate casts getActivity() to it
 * and the action bar, progress dialog and back handling all go through that reference.
 */
public class Contacts extends BaseFragment {

	private RequestersAdapter adapter;
	private ListView listView;
	/**
	 * Stays null until the first fetch result arrives, and onStart uses that null to decide
	 * whether to fetch. It backs the adapter, and RequestersListener indexes into it by row
	 * position.
	 */
	private ArrayList<Properties> requestersList = null;
	private TextView requestCountView;
	private RobotoEditText searchView, addRequesterView, addRequesterMailView;
	private View loadingView, searchButtonView, emptyView, clearSearchView,
			loadMoreFooterView, tapToLoadMoreView;
	private String businessUnitName;
	private LinearLayout requestersLayout, addRequesterLayout;

	private ActionBar ab;
	/**
	 * Set only by processSearch and reset by every handled fetch result, so an empty result offers
	 * to create the searched name only after an explicit search.
	 */
	private boolean isSearch;
	MenuItem saveItem, addItem;
	private NavigationDrawerActivity fragmentActivity;
	/**
	 * Records whether the last fetch ended with the empty view, so backPressed can show it again
	 * after the add form has hidden it.
	 */
	private boolean isEmptyViewShown;
	private View contactsPage;
	private LayoutInflater inflater;
	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	ApiUtil apiUtil = ApiUtil.INSTANCE;
	JSONUtil jsonUtil = JSONUtil.INSTANCE;
	private Permissions permissions=Permissions.INSTANCE;

	/**
	 * Both task references are kept so that a new run starts only when there is no task yet or the
	 * previous one has FINISHED.
	 */
	private GetRequestersTask getRequestersTask = null;
	private AddContactTask addContactTask = null;
	private Boolean isAddContact = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called, and the save and add
		// items would never exist.
		setHasOptionsMenu(true);
		fragmentActivity = (NavigationDrawerActivity) getActivity();
		// Reads the fragment arguments; a fragment created without arguments makes getArguments()
		// return null, and the getString call then throws.
		readIntent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		contactsPage = inflater.inflate(R.layout.layout_requesters, container,
				false);
		// initScreen looks up every view through contactsPage, so the layout must be inflated and
		// assigned first.
		initScreen();
		return contactsPage;

	}

	@Override
	public void onStart() {
		// The list is fetched only on the first start; a later onStart keeps the rows already
		// loaded.
		if (requestersList == null) {
			runGetRequestersTask(50);
		}
		super.onStart();
	}

	private void readIntent() {
		Bundle bundle = this.getArguments();
		businessUnitName = bundle.getString("current_businessUnit_name");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The item with id menuEdit is reused as the save button and the item with id menuAction
		// as the add button; their icons and titles are replaced here.
		inflater.inflate(R.menu.request_details_menu, menu);
		saveItem = menu.findItem(R.id.menuEdit);
		saveItem.setIcon(R.drawable.ic_save);
		saveItem.setTitle(getString(R.string.save));
		MenuItemCompat
				.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		addItem = menu.findItem(R.id.menuAction);
		addItem.setIcon(R.drawable.ic_add);
		addItem.setTitle(getString(R.string.add_requester_title));
		MenuItemCompat
				.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The menu can be rebuilt while the form is open, so visibility is derived from
		// isAddContact. ab comes from initScreen, so this relies on the view being created before
		// the menu.
		if (isAddContact){
			addItem.setVisible(false);
			saveItem.setVisible(true);
			ab.setTitle(getString(R.string.add_requester_title));		
		} else {
			saveItem.setVisible(false);
		}
		// This check runs last, so without the adding permission the add item stays hidden in both
		// branches above.
		if(!permissions.getAddingRequester()){
			addItem.setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save submits the form, add opens it, and any other item, such as home, hides the
		// keyboard, runs the same logic as back and then returns the superclass result.
		switch (item.getItemId()) {

		case R.id.menuEdit:
			addRequester();
			break;
		case R.id.menuAction:
			addItem.setVisible(false);
			saveItem.setVisible(true);
			isAddContact = true;
			showAddRequester();
			break;

		default:
			getFocussedTextView().hideKeyboard();
			backPressed();
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Method to initialize screen elements.
	 * 
	 */
	public void initScreen() {

		ab = fragmentActivity.getSupportActionBar();
		ab.setTitle(getString(R.string.contacts));
		ab.setSubtitle(sdpUtil.getCurrentBusinessUnit());
		searchButtonView = contactsPage.findViewById(R.id.search);
		// The footer is inflated without a parent and is attached to the list only when a fetch
		// returns a full page of 50 rows.
		loadMoreFooterView = inflater.inflate(
				R.layout.layout_requests_load_more, null);
		requestCountView = (TextView) loadMoreFooterView
				.findViewById(R.id.loadMore);
		tapToLoadMoreView = loadMoreFooterView.findViewById(R.id.tapToLoadMore);
		requestCountView.setText(getString(R.string.contacts_shown));
		((TextView) tapToLoadMoreView).setText(getString(R.string.refine_search_results));

		clearSearchView = contactsPage
				.findViewById(R.id.clear_search);

		clearSearchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				clearRequestersSearch(v);

			}
		});

		searchButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				performSearch(v);

			}
		});

		searchView = (RobotoEditText) contactsPage
				.findViewById(R.id.search_text);
		// The search field reacts to the keyboard search action, while the name and mail fields
		// both submit the add form on Done or Enter.
		searchView.setOnEditorActionListener(searchActionListener);
		addRequesterView = (RobotoEditText) contactsPage
				.findViewById(R.id.add_requester_name);
		addRequesterView.setOnEditorActionListener(addRequesterActionListener);

		addRequesterMailView = (RobotoEditText) contactsPage
				.findViewById(R.id.add_requester_mail);
		addRequesterMailView.setOnEditorActionListener(addRequesterMailActionListener);

		loadingView = contactsPage.findViewById(R.id.loading);
		emptyView = contactsPage.findViewById(R.id.requesters_empty_view);

		listView = (ListView) contactsPage.findViewById(R.id.requesters_list);

		requestersLayout = (LinearLayout) contactsPage
				.findViewById(R.id.requesters_searchbar);
		addRequesterLayout = (LinearLayout) contactsPage
				.findViewById(R.id.add_requester_searchbar);

		// Replaces the inflater passed to onCreateView with one built from the host activity after
		// the footer has already been inflated.
		inflater = LayoutInflater.from(fragmentActivity);
		searchListener(searchView, clearSearchView);
		RequestersListener requestersListener = new RequestersListener();
		listView.setOnItemClickListener(requestersListener);
		// The list stays without an adapter until GetRequestersTask delivers a result.
		listView.setAdapter(null);

	}

	/**
	 * Shows a message and starts nothing when offline. A request made while a previous task is
	 * PENDING or RUNNING is dropped, not queued.
	 */
	private void runGetRequestersTask(int rowCount) {

		if (!sdpUtil.checkNetworkConnection()) {

			sdpUtil.displayMessage(R.string.no_network_connectivity);

		} else if (getRequestersTask == null
				|| getRequestersTask.getStatus() == AsyncTask.Status.FINISHED) {

			getRequestersTask = new GetRequestersTask();
			getRequestersTask.execute(rowCount);

		}

	}

	/**
	 * Only the search field is checked for focus; every other focus state returns the name field,
	 * whose hideKeyboard call is then used.
	 */
	private RobotoEditText getFocussedTextView() {

		if (searchView.isFocused()) {

			return searchView;

		} else {

			return addRequesterView;
		}
	}

	/**
	 * Method to take requester data from fields.
	 * 
	 */
	public void addRequester() {
		String requester = addRequesterView.getText().toString().trim();
		String email = addRequesterMailView.getText().toString().trim();
		processAddRequester(requester, email);

	}

	/**
	 * The checks run in a fixed order: an empty name is rejected first, then a name longer than
	 * 250 characters, then the email. The title is set to "Contacts" up front and set back to the
	 * add title on each rejection, so it stays "Contacts" only when the add task is started.
	 */
	private void processAddRequester(String requester, String email) {

		addRequesterView.hideKeyboard();
		ab = fragmentActivity.getSupportActionBar();
		ab.setTitle("Contacts");

		// For example, "Ann" with email "" passes the name checks but fails validatemail, because
		// the email pattern does not match an empty string.
		if (!requester.equals("")) {

			if (requester.length() > 250) {

				ab.setTitle(getString(R.string.add_requester_title));
				displayMessagePopup(getString(R.string.requester_limit_exceed));

			} else {

				if (validatemail(email)) {
					runaddContactTask(requester, email);
				} else {
					ab.setTitle(getString(R.string.add_requester_title));
					displayMessagePopup(getString(R.string.proper_mailid_message));
				}
			}

		} else {
			ab.setTitle(getString(R.string.add_requester_title));
			displayMessagePopup(getString(R.string.requester_empty_message));
		}

	}

	/**
	 * Uses the same guard as runGetRequestersTask, so a second save while an add is still running
	 * is ignored without a message.
	 */
	private void runaddContactTask(String requester, String email) {

		if (!sdpUtil.checkNetworkConnection()) {

			sdpUtil.displayMessage(R.string.no_network_connectivity);

		} else {

			if (addContactTask == null
					|| addContactTask.getStatus() == AsyncTask.Status.FINISHED) {


				addContactTask = new AddContactTask(requester, email);
				addContactTask.execute();
			}
		}
	}

	/**
	 * Returns the server's reply string, or null on failure; responseFailure carries the server's
	 * message when one was thrown.
	 */
	private class AddContactTask extends AsyncTask<Void, Void, String> {

		private String responseFailure;

		/**
		 * The name and email are copied at construction, so editing the fields while the task runs
		 * does not change what is sent.
		 */
		private String requester = "", email = "";

		public AddContactTask(String user, String email) {

			this.requester = user;
			this.email = email;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			getFocussedTextView().hideKeyboard();

			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {

			String result = null;
			responseFailure = null;

			try {

				result = sdpUtil.addContact(requester, email);

			} catch (ResponseFailureException rfe) {
				responseFailure = rfe.getMessage();
				result = null;

			} catch (Exception e) {
				// Any other exception leaves both result and responseFailure null, so
				// onPostExecute shows the general connection error.
				e.printStackTrace();
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The user may have left this page while the add ran; its views are gone then.
			if (!isAdded()) {
				return;
			}

			loadingView.setVisibility(View.GONE);

			// On failure an open form stays open with save visible so the user can retry.
			if (result == null) {

				// A failure without a server message (a network or parse error) gets a general one.
				displayMessagePopup(responseFailure != null ? responseFailure : getString(R.string.connect_to_server_error));
				// If the user closed the form with back while the task ran, isAddContact is false
				// and save stays hidden.
				saveItem.setVisible(isAddContact);

			} else {

				// Only a case-insensitive match with success_api_key counts as success. Any other
				// reply is shown as a popup, but the form is still closed and cleared below.
				if (result.equalsIgnoreCase(getString(R.string.success_api_key))) {

					sdpUtil.displayMessage(getString(R.string.contact_add_success_message));

				} else {

					displayMessagePopup(result);
				}

				// The fields are cleared and the layouts swapped back, so the next time the form
				// opens it starts empty.
				addRequesterView.setText("");
				addRequesterMailView.setText("");
				addRequesterLayout.setVisibility(View.GONE);
				isAddContact = false;
				saveItem.setVisible(false);
				addItem.setVisible(true);
				requestersLayout.setVisibility(View.VISIBLE);
				addRequesterLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// Empties the search text and reloads the unfiltered list so that the new contact
				// can appear; when offline it only shows the network message.
				clearRequestersSearch(searchButtonView);
			}

		}
	}

	/**
	 * Method to show the add requester layout.
	 * 
	 */
	public void showAddRequester() {

		// The menu items and isAddContact were already set by the caller, so they are set back
		// when the form cannot open.
		if (!sdpUtil.checkNetworkConnection()) {

			sdpUtil.displayMessage(R.string.no_network_connectivity);
			addItem.setVisible(true);
			saveItem.setVisible(false);
			isAddContact = false;

		} else {


			// The list is made INVISIBLE rather than GONE while the form is shown, and the empty
			// view is hidden; backPressed restores the empty view through isEmptyViewShown.
			emptyView.setVisibility(View.GONE);
			toggleSearchBar();
			addRequesterView.requestFocus();
			listView.setVisibility(View.INVISIBLE);
			ab = fragmentActivity.getSupportActionBar();
			ab.setTitle(getString(R.string.add_requester_title));


		}

	}

	/**
	 * Reverses showAddRequester but keeps the typed text, so reopening the form shows the earlier
	 * input unless an add has succeeded.
	 */
	public void hideAddRequester() {

		addItem.setVisible(true);
		saveItem.setVisible(false);
		toggleView();
		listView.setVisibility(View.VISIBLE);
		ab = fragmentActivity.getSupportActionBar();
		ab.setTitle(getString(R.string.contacts));
		isAddContact = false;

	}

	private boolean validatemail(String email){

		return email == null ? true : Patterns.EMAIL_ADDRESS.matcher(email).matches();

	}

	/**
	 * Method to toggle normal page to search layout.
	 * 
	 */
	public void toggleView() {

		requestersLayout.setVisibility(View.VISIBLE);
		addRequesterLayout.setVisibility(View.GONE);

	}

	/**
	 * Method to toggle add requester layout from normal page.
	 * 
	 */
	public void toggleSearchBar() {
		requestersLayout.setVisibility(View.GONE);
		addRequesterLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Method to show search bar from menu bar resource.
	 * 
	 * @param view
	 *            - view of the resource.
	 */
	public void showSearch(View view) {

		searchButtonView.setVisibility(View.VISIBLE);

	}

	/**
	 * Method to search requesters.
	 * 
	 * @param view
	 *            - view of the resource.
	 */
	public void performSearch(View view) {

		if (!sdpUtil.checkNetworkConnection()) {

			sdpUtil.displayMessage(R.string.no_network_connectivity);

		} else {

			processSearch();

		}

	}

	private void processSearch() {

		searchView.hideKeyboard();
		// A blank search is rejected with the requester-empty message. Otherwise the adapter is
		// cleared and isSearch is set, so an empty result can offer to create the name.
		String searchString = searchView.getText().toString().trim();

		if (!searchString.equals("")) {
			isSearch = true;
			listView.setAdapter(null);
			runGetRequestersTask(50);

		} else {

			displayMessagePopup(getString(R.string.requester_empty_message));

		}
	}

	/**
	 * Method to show confirmation dialog while no requester is matched.
	 * 
	 */
	public void callConfirmation() {

		// Reached when a search finds no requesters and the user may add them. OK adds the
		// searched text as the name with a null email, so only the name checks of
		// processAddRequester apply.
		if (!sdpUtil.checkNetworkConnection()) {

			sdpUtil.displayMessage(R.string.no_network_connectivity);

		} else {

			AlertDialog.Builder confirmation = getAlertDialog(
					R.string.create_request, R.string.requester_not_found_message);
			confirmation.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The search field is read when OK is clicked, not when the dialog
							// opens.
							processAddRequester(searchView.getText().toString().trim(), null);

						}
					});

			confirmation.setNegativeButton(R.string.cancel, null);

			showDialog(confirmation);

		}

	}

	/**
	 * Method to clear search requester box.
	 * 
	 * @param view
	 *            - View of the resource.
	 */
	public void clearRequestersSearch(View view) {

		// setText("") fires the text watcher, which hides the search button, and the next line
		// shows it again. Then onPreExecute of the new task hides it while the fetch runs. With
		// empty text the query sent is "*" alone.
		if (!sdpUtil.checkNetworkConnection()) {

			sdpUtil.displayMessage(R.string.no_network_connectivity);

		} else {

			searchView.setText("");
			searchButtonView.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
			runGetRequestersTask(50);

		}
	}

	/**
	 * Method to clear add requester box.
	 * 
	 * @param view
	 *            - View of the resource.
	 */
	public void clearAdd(View view) {
		addRequesterView.setText("");
	}

	/**
	 * The result is null on failure, a String holding a total when there are no rows, or an
	 * ArrayList of Properties rows.
	 */
	private class GetRequestersTask extends
			AsyncTask<Integer, Void, Object> {

		private String failureResponse;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// doInBackground reads the search field, so the field is disabled with no input type
			// until onPostExecute turns it back on.
			searchView.setEnabled(false);
			searchView.setInputType(InputType.TYPE_NULL);
			isEmptyViewShown = false;
			listView.setEnabled(false);
			searchButtonView.setVisibility(View.GONE);

			// The old footer is removed before each reload; only a full result of 50 rows adds it
			// back.
			if (listView.getFooterViewsCount() > 0) {

				listView.removeFooterView(loadMoreFooterView);

			}

			emptyView.setVisibility(View.GONE);

			fragmentActivity.showProgressDialog(R.string.wait_message);
		}

		@Override
		protected Object doInBackground(Integer... params) {

			Object json = null;
			failureResponse = null;
			try {

				String searchText = searchView.getText().toString().trim();
				// For example, a search for "jo" sends "jo*", together with the current business
				// unit from sdpUtil.
				json = sdpUtil.getRequester(searchText + "*", sdpUtil.getCurrentBusinessUnit());

			} catch (ResponseFailureException rfe) {

				// Only ResponseFailureException is caught here; its message is kept for
				// onPostExecute to show.
				failureResponse = rfe.getMessage();

			}

			return json;

		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

			// A null result ends in the empty view with an empty list. A message appears only when
			// the server gave one, and no add confirmation is offered.
			if (result == null) {

				if (listView.getFooterViewsCount() > 0) {

					listView.removeFooterView(loadMoreFooterView);

				}

				emptyView.setVisibility(View.VISIBLE);
				isEmptyViewShown = true;
				requestersList = new ArrayList<Properties>();
				isSearch = false;

				if (failureResponse != null) {
					sdpUtil.displayMessage(failureResponse);
					fragmentActivity.dismissProgressDialog();


				}

			} else if (result instanceof String) {

				// A total of "0" or "" after a search, with adding permission, asks whether to
				// create the name. Any other string also ends in the empty view, but without that
				// question.
				String total = (String) result;
				
				if (listView.getFooterViewsCount() > 0) {

					listView.removeFooterView(loadMoreFooterView);

				}

				if (total.equals("0")) {

					if (isSearch && permissions.getAddingRequester()) {

						callConfirmation();

					}

				} else if (total.equals("")) {

					if (isSearch && permissions.getAddingRequester()) {

						callConfirmation();

					}
				}

				emptyView.setVisibility(View.VISIBLE);
				isEmptyViewShown = true;

				requestersList = new ArrayList<Properties>();
				isSearch = false;

			} else if (result instanceof ArrayList<?>) {

				requestersList = (ArrayList<Properties>) result;
				int requesterCount = requestersList.size();

				// A full page of 50 rows may be cut off, so a toast and a non-selectable footer
				// ask the user to refine the search. With 49 rows the footer is removed instead.
				if (requesterCount == 50) {
					Toast.makeText(
							fragmentActivity,
							apiUtil.getString(
									R.string.requesters_info_message),
							Toast.LENGTH_LONG).show();
					listView.addFooterView(loadMoreFooterView, null, false);
					tapToLoadMoreView.setVisibility(View.VISIBLE);

				} else if (listView.getFooterViewsCount() > 0) {

					listView.removeFooterView(loadMoreFooterView);

				}

				// Zero rows after a search gets the same create-requester question as a "0" total.
				if (requesterCount == 0) {

					if (listView.getFooterViewsCount() > 0) {

						listView.removeFooterView(loadMoreFooterView);

					}

					if (isSearch && permissions.getAddingRequester()) {

						callConfirmation();

					}

				}
				isSearch = false;

			}

			// The adapter is rebuilt from requestersList on every result; in the null and String
			// cases that list is new and empty.
			adapter = new RequestersAdapter(fragmentActivity,R.layout.list_item_requesters, requestersList);
			listView.setAdapter(adapter);

			listView.setEnabled(true);

			fragmentActivity.dismissProgressDialog();
			// Undoes the locking done in onPreExecute once the result has been handled.
			searchView.setInputType(InputType.TYPE_CLASS_TEXT);
			searchView.setEnabled(true);

		}

	}

	/**
	 * Positions map straight to requestersList, since the only footer is added as not selectable.
	 * The row's Properties are turned into a contact list and passed to RequestContact together
	 * with is_added set to true.
	 */
	private class RequestersListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			Intent returnIntent = new Intent(fragmentActivity,
					RequestContact.class);
			Properties prop = requestersList.get(position);
			ArrayList<HashMap<String, String>> result_detail = jsonUtil.getAsContactList(prop);
			returnIntent.putExtra("result_detail", result_detail);
			returnIntent.putExtra("is_added", true);
			startActivity(returnIntent);

		}
	}

	/**
	 * Done or Enter submits the form. Enter is checked only when a KeyEvent is present, and
	 * returning true consumes the action.
	 */
	TextView.OnEditorActionListener addRequesterActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

				String requester = addRequesterView.getText().toString().trim();
				String email = addRequesterMailView.getText().toString().trim();
				processAddRequester(requester, email);

				return true;

			}
			return false;
		}

	};

	TextView.OnEditorActionListener addRequesterMailActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

				String requester = addRequesterView.getText().toString().trim();
				String email = addRequesterMailView.getText().toString().trim();
				processAddRequester(requester, email);

				return true;

			}
			return false;
		}

	};


	/**
	 * Calls processSearch directly without the network check in performSearch;
	 * runGetRequestersTask still checks the network before starting the fetch.
	 */
	TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

				processSearch();

				return true;

			}

			return false;
		}
	};

	/**
	 * The search and clear buttons are visible only while the field holds text; clearView is the
	 * clear button passed in by initScreen.
	 */
	private void searchListener(RobotoEditText editView, final View clearView) {

		editView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {

					searchButtonView.setVisibility(View.VISIBLE);
					clearView.setVisibility(View.VISIBLE);

				} else {

					searchButtonView.setVisibility(View.GONE);
					clearView.setVisibility(View.GONE);

				}

			}
		});

	}

	/**
	 * In add mode back closes the form, restores the empty view if the last fetch ended empty, and
	 * returns true; otherwise it hands back to the activity and returns false.
	 */
	@Override
	public boolean backPressed() {
		boolean done = false;
		hideKeyboard(fragmentActivity);

		if (isAddContact) {
			hideAddRequester();
			if (isEmptyViewShown){
				emptyView.setVisibility(View.VISIBLE);
			}
			done = true;
		} else {
			fragmentActivity.backPressed();
		}

		return done;

	}

}
