/*
 * Lets the user pick a requester from a server search, or type in a new one, and returns the
 * choice to the calling screen as an activity result. The search text goes through processSearch
 * to a GetRequestersTask, whose onPostExecute fills the list or, when nothing matched and adding
 * is permitted, offers to add the typed name through callConfirmation. Picking a row and saving
 * the add form both call setResult with IntentKeys.RES_REQUESTER_NAME and then finish, and
 * "is_added" tells the caller which path was taken. The isSearch flag, set by processSearch and
 * cleared after a null or String result, decides whether that offer is made.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.RequestersAdapter;
import com.calvodex.scp.util.ApiUtil;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.RobotoEditText;

import java.util.ArrayList;
import java.util.Properties;

public class Requesters extends BaseActivity {
	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	ApiUtil apiUtil = ApiUtil.INSTANCE;
	private Permissions permissions = Permissions.INSTANCE;
	private RobotoEditText searchView;
	private View searchButtonView;
	private ListView listView;
	private RequestersAdapter adapter;
	MenuItem saveItem, addItem;
	private LinearLayout addRequesterLayout, requestersLayout;
	private RobotoEditText addRequesterView, addRequesterMailView;
	/**
	 * At most one search runs at a time, because runGetRequestersTask only replaces this task when
	 * it is null or FINISHED.
	 */
	private GetRequestersTask getRequestersTask = null;
	/**
	 * Stays null until the first task result arrives; the item click listener indexes into it by
	 * row position.
	 */
	private ArrayList<Properties> requestersList = null;
	private View clearSearchView, loadingView, emptyView;
	private boolean isSearch;
	/**
	 * Read from the launching intent and passed unchanged to every getRequester call, so it may be
	 * null when the extra is absent.
	 */
	private String businessUnitName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readIntent must run before any search so that businessUnitName is set, and initScreen
		// must run before the listeners below, which use the views it finds.
		readIntent();
		initScreen();
		searchListener(searchView, clearSearchView);
		RequestersListener listener = new RequestersListener();
		listView.setOnItemClickListener(listener);
	}

	private void readIntent() {
		Intent intent = getIntent();
		businessUnitName = intent.getStringExtra("current_businessUnit_name");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.request_details_menu, menu);
		saveItem = menu.findItem(R.id.menuEdit);
		saveItem.setIcon(R.drawable.ic_save);
		saveItem.setTitle(getString(R.string.save));
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Save stays hidden until the add form is opened from menuAction.
		saveItem.setVisible(false);
		addItem = menu.findItem(R.id.menuAction);
		addItem.setIcon(R.drawable.ic_add);
		addItem.setTitle(getString(R.string.add));
		MenuItemCompat.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The add button is hidden unless the user holds the adding-requester permission.
		if(!permissions.getAddingRequester()) addItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = true;
		switch (item.getItemId()) {
		// The edit menu item is reused as Save in this screen and submits the add form.
		case R.id.menuEdit:
			addRequester();
			break;
		case R.id.menuAction:
			addItem.setVisible(false);
			saveItem.setVisible(true);
			showAddRequester();
			break;
		default:
			// Every other item, including home, closes the keyboard of whichever field is focused
			// and then leaves the screen.
			getFocussedTextView().hideKeyboard();
			super.onBackPressed();
			isConsumed = super.onOptionsItemSelected(item);
			break;

		}
		return isConsumed;

	}

	public void initScreen() {
		setContentView(R.layout.layout_requesters);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.add_requester_title);
		searchButtonView = findViewById(R.id.search);
		clearSearchView = findViewById(R.id.clear_search);
		searchView = (RobotoEditText) findViewById(R.id.search_text);
		searchView.setOnEditorActionListener(searchActionListener);
		addRequesterView = (RobotoEditText) findViewById(R.id.add_requester_name);
		addRequesterView.setOnEditorActionListener(addRequesterActionListener);
		addRequesterMailView = (RobotoEditText) findViewById(R.id.add_requester_mail);
		addRequesterMailView.setOnEditorActionListener(addRequesterMailActionListener);
		loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.requesters_empty_view);
		listView = (ListView) findViewById(R.id.requesters_list);
		requestersLayout = (LinearLayout) findViewById(R.id.requesters_searchbar);
		addRequesterLayout = (LinearLayout) findViewById(R.id.add_requester_searchbar);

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
	}

	/**
	 * Done or Enter on the name field submits the name and mail fields together.
	 */
	TextView.OnEditorActionListener addRequesterActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isHandled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				String requesterName = addRequesterView.getText().toString().trim();
				String requesterMail = addRequesterMailView.getText().toString().trim();
				processAddRequester(requesterName,requesterMail);
				isHandled = true;
			}
			return isHandled;

		}
	};
	/**
	 * Same submit as the name field, so Done works from either field of the add form.
	 */
	TextView.OnEditorActionListener addRequesterMailActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isHandled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String requesterName = addRequesterView.getText().toString().trim();
					String requesterMail = addRequesterMailView.getText().toString().trim();
					processAddRequester(requesterName,requesterMail);
					isHandled = true;
				}
				return isHandled;

			}
		};
	/**
	 * Offline, it only shows a message; online, a search started while another is still running is
	 * ignored.
	 */
	private void runGetRequestersTask(int rowCount) {
		searchView.hideKeyboard();
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else if (getRequestersTask == null || getRequestersTask.getStatus() == AsyncTask.Status.FINISHED) {
			getRequestersTask = new GetRequestersTask();
			getRequestersTask.execute(rowCount);
		}
	}

	@Override
	public void upButtonClicked(View v) {
		getFocussedTextView().hideKeyboard();
		super.onBackPressed();
	}

	private RobotoEditText getFocussedTextView() {
		// Falls back to the name field whenever the search field lacks focus, even when the mail
		// field is the one focused.
		return searchView.isFocused() ? searchView : addRequesterView;
	}

	public void addRequester() {
		String requesterName = addRequesterView.getText().toString().trim();
		String requesterMail = addRequesterMailView.getText().toString().trim();
        processAddRequester(requesterName, requesterMail);
    }

	/**
	 * Checks run in order: empty name, then a name over 250 characters, then the mail address; for
	 * example, a 251-character name is rejected before its mail is looked at. Only when all three
	 * checks pass are the name, the mail and is_added=true returned.
	 */
	private void processAddRequester(String requesterName,String requesterMail) {
		addRequesterView.hideKeyboard();
		if(!requesterName.equals("")) {
			if (requesterName.length() > 250) {
				displayMessagePopup(getString(R.string.requester_limit_exceed));
			} else if (validatemail(requesterMail)) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("requester_detail",
						requesterName);
				returnIntent.putExtra("requester_email",
						requesterMail);
				returnIntent.putExtra("is_added",
						true);
				// The result code is RES_REQUESTER_NAME rather than RESULT_OK, so callers must
				// test for that code.
				setResult(IntentKeys.RES_REQUESTER_NAME, returnIntent);
				finish();
			}else{
				displayMessagePopup(getString(R.string.proper_mailid_message));
			}
		}else {
			displayMessagePopup(getString(R.string.requester_empty_message));
		}
		}
	// A null mail address (requester added from the search text) is accepted as is.
	private boolean validatemail(String requesterMail) {
		boolean valcheck = false;
		if(requesterMail==null) {
			return true;
		}
		else
		{
			if (Patterns.EMAIL_ADDRESS.matcher(requesterMail).matches()) {
				return true;
			}
		}
		return valcheck ;
	}
	/**
	 * Swaps the search bar for the add bar and hides the list and the empty view, leaving only the
	 * add form visible.
	 */
	public void showAddRequester() {
		emptyView.setVisibility(View.GONE);
		toggleSearchBar();
		addRequesterView.requestFocus();
		listView.setVisibility(View.INVISIBLE);
	}

	public void toggleSearchBar() {
		requestersLayout.setVisibility(View.GONE);
		addRequesterLayout.setVisibility(View.VISIBLE);
	}
	public void showSearch(View v) {
        searchButtonView.setVisibility(View.VISIBLE);
    }
	
	public void performSearch(View v) {
		processSearch();
	}

	/**
	 * A blank key shows the empty-requester message; otherwise the old rows are cleared first so
	 * stale results are not shown while loading, and up to 50 rows are asked for.
	 */
	private void processSearch() {
		String searchKey = searchView.getText().toString().trim();
		if (!searchKey.equals("")) {
			isSearch = true;
			listView.setAdapter(null);
			runGetRequestersTask(50);
		}
		else{
			displayMessagePopup(getString(R.string.requester_empty_message));
		}
	}

	/**
	 * Offers to create the requester that was searched for; on OK, the search text becomes the
	 * name and the mail is null, which validatemail accepts.
	 */
	public void callConfirmation(){
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else{
			AlertDialog.Builder confirm = getAlertDialog(R.string.create_request, R.string.requester_not_found_message);
			confirm.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String requesterName = searchView.getText().toString().trim();
					processAddRequester(requesterName,null);

				}
			});
			confirm.setNegativeButton(R.string.cancel, null);
			showDialog(confirm);
		}
	}
	
	public void clearRequestersSearch(View v) {
		searchView.setText("");
		searchButtonView.setVisibility(View.VISIBLE);
	}

	public void clearAdd(View v) {
		addRequesterView.setText("");
	}
	
	/**
	 * Returns the tapped row's name, mail and contact id, the last one under "requester_site",
	 * with is_added=false.
	 */
	private class RequestersListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent returnIntent = new Intent();
            Properties prop = requestersList.get(position);
            returnIntent.putExtra("requester_detail",
                    prop.getProperty(getString(R.string.name_requester_api_key)));
            returnIntent.putExtra("requester_email",
                    prop.getProperty(getString(R.string.mail_requester_api_key)));
            returnIntent.putExtra("requester_site",
					prop.getProperty(getString(R.string.contact_id_api_key)));
            returnIntent.putExtra("is_added",
                    false);
            setResult(IntentKeys.RES_REQUESTER_NAME, returnIntent);
            finish();
    }

	}
	/**
	 * The clear button is visible only while the field holds at least one character.
	 */
	private void searchListener(final RobotoEditText editView, final View clearView) {
		editView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					clearView.setVisibility(View.VISIBLE);
				} else {
					clearView.setVisibility(View.GONE);
				}
			}
		});
	}
		
	/**
	 * The keyboard Search action or Enter runs the same path as the search button.
	 */
	TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			boolean isHandled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH			|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				processSearch();
				isHandled = true;
			}
			return isHandled;
		}
	};

	/**
	 * Runs the requester lookup off the main thread and rebuilds the list from whatever the lookup
	 * returns.
	 */
	private class GetRequestersTask	extends AsyncTask<Integer, Void, Object> {
		private String failureResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Locks the search field and the list while loading, so the key and the rows cannot
			// change until onPostExecute unlocks them.
			searchView.setEnabled(false);
			searchView.setInputType(InputType.TYPE_NULL);
			listView.setEnabled(false);
			searchButtonView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		@Override
		protected Object doInBackground(Integer... params) {
			Object response = null;
			failureResponse = null;
			try {
				String key = searchView.getText().toString();
				// Prefix search on the entered text
				key = key + "*";
				// The response is handled in onPostExecute as null, a String or an ArrayList of
				// Properties.
				response = sdpUtil.getRequester(key,businessUnitName);
			} catch (ResponseFailureException rfe) {
				// On failure the response stays null, and the message is kept for onPostExecute to
				// show.
				failureResponse = rfe.getMessage();
			}
			return response;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Null means failure or no data: the list is emptied, the empty view is shown, and a
			// popup appears only if a failure message was kept.
			if (result == null) {
                emptyView.setVisibility(View.VISIBLE);
				requestersList = new ArrayList<Properties>();
				isSearch = false;
				if (failureResponse != null) {
					displayMessagePopup(failureResponse);
				}
			} else if (result instanceof String) {
				// A String result is read as a row count; both "0" and "" during a user search,
				// with the adding permission, lead to the add offer, and any other string only
				// shows the empty view.
				String totalRows = (String) result;
				if (totalRows.equals("0")) {
					if (isSearch) {
						if (permissions.getAddingRequester()) {
							callConfirmation();
						}
					}
				} else if (totalRows.equals("")) {
					if (isSearch) {
						if (permissions.getAddingRequester()) {
							callConfirmation();
						}
					}
				}
                emptyView.setVisibility(View.VISIBLE);
				requestersList = new ArrayList<Properties>();
				isSearch = false;
			} else if (result instanceof ArrayList) {
				requestersList = (ArrayList<Properties>) result;
				int size = requestersList.size();
				// Exactly 50 rows equals the limit processSearch asks for, so the list may be cut
				// short, and the user is told so.
				if (size == 50) {
					displayMessagePopup(R.string.info, apiUtil.getString(R.string.requesters_info_message), false);
				}
				// An empty list during a user search offers to add the searched name; isSearch is
				// not cleared on this path.
				if (size == 0)
					if (isSearch) {
						if(permissions.getAddingRequester()) {
							callConfirmation();
						}
					}
			}
			// Runs on every path, so the adapter is always rebuilt from requestersList and the
			// locks set in onPreExecute are always released.
			adapter = new RequestersAdapter(Requesters.this, R.layout.list_item_requesters, requestersList);
			listView.setAdapter(adapter);
			listView.setEnabled(true);
			loadingView.setVisibility(View.GONE);
			searchView.setInputType(InputType.TYPE_CLASS_TEXT);
			searchView.setEnabled(true);
		}

	}
}
