/*
 * Shows the accounts of the current business unit in a list and lets the user search them by
 * prefix. onCreateView inflates the layout and wires listeners through initScreen, and onStart
 * starts the first fetch while accountsList is still null. GetAccountsTask locks the search field
 * and list while it runs, queries with the trimmed search text plus a wildcard, then branches on
 * the result type in onPostExecute and installs a fresh adapter. The isSearch flag, set only by
 * processSearch and cleared after each handled result, decides whether an empty result shows the
 * not-found popup. Tapping a row turns its Properties into a list of one-entry maps and opens
 * RequestAccount with it.
 */
package com.calvodex.scp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.calvodex.scp.adapter.AccountDetailsAdapter;
import com.calvodex.scp.fragments.BaseFragment;
import com.calvodex.scp.util.ApiUtil;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.RobotoEditText;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Accounts extends BaseFragment {

    private View accountsPage;
    private TextView requestCountView;
    private View emptyView, tapToLoadMoreView, searchButtonView, clearSearchView;
    private RobotoEditText searchView;
    private ListView listView;
    private LinearLayout requestersLayout, addRequesterLayout;
    /**
     * True only between submitting a non-empty search and handling its result, so the first load
     * and the clear-search reload stay silent when nothing is found.
     */
    private boolean isSearch;
    private NavigationDrawerActivity fragmentActivity;
    ApiUtil apiUtil = ApiUtil.INSTANCE;
    private ActionBar ab;
    private String businessUnitName;
    SCPUtil sdpUtil = SCPUtil.INSTANCE;
    /**
     * Kept so that a new fetch starts only when none exists or the last one has FINISHED; a
     * request made while one is pending or running is dropped without notice.
     */
    private GetAccountsTask getAccountsTask = null;
    /**
     * Stays null until the first result is handled; onStart reads null as not loaded yet, and the
     * item click handler indexes into it by row position.
     */
    private ArrayList<Properties> accountsList = null;
    private AccountDetailsAdapter adapter;
    private View loadMoreFooterView;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a NavigationDrawerActivity, or this cast throws
        // ClassCastException.
        fragmentActivity = (NavigationDrawerActivity) getActivity();
        readIntent();
        setHasOptionsMenu(false);
    }

    private void readIntent() {
        businessUnitName = this.getArguments().getString("current_businessUnit_name");
    }

    @Override
    public void onStart() {
        // After a result has been handled, returning to the fragment does not fetch again; 50
        // matches the full-page check in onPostExecute.
        if (accountsList == null) {
            runGetAccountsTask(50);
        }
        super.onStart();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Saved before initScreen runs because initScreen inflates the load-more footer with it.
        this.inflater = inflater;
        accountsPage = inflater.inflate(R.layout.layout_requesters, container, false);
        initScreen();
        return accountsPage;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item is handled as Up, whatever its id: the keyboard is hidden and back
        // navigation runs.
        RobotoEditText textView = getFocussedTextView();
        textView.hideKeyboard();
        backPressed();
        return super.onOptionsItemSelected(item);
    }

    public void initScreen() {
        ab = fragmentActivity.getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.accounts));
        ab.setSubtitle(sdpUtil.getCurrentBusinessUnit());
        searchButtonView = accountsPage.findViewById(R.id.search);
        clearSearchView = accountsPage.findViewById(R.id.clear_search);
        // Inflated without a parent; it is attached to the list only when a result has exactly 50
        // rows.
        loadMoreFooterView = inflater.inflate(R.layout.layout_requests_load_more, null);
        requestCountView = (TextView) loadMoreFooterView.findViewById(R.id.loadMore);
        tapToLoadMoreView = loadMoreFooterView.findViewById(R.id.tapToLoadMore);
        requestCountView.setText(getString(R.string.accounts_shown));
        ((TextView)tapToLoadMoreView).setText(getString(R.string.refine_search_results));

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
        searchView = (RobotoEditText) accountsPage.findViewById(R.id.search_text);

        searchView.setOnEditorActionListener(searchActionListener);
        emptyView = accountsPage.findViewById(R.id.requesters_empty_view);
        ((TextView)emptyView).setText(getString(R.string.no_accounts_message));
        listView = (ListView) accountsPage.findViewById(R.id.requesters_list);
        requestersLayout = (LinearLayout) accountsPage.findViewById(R.id.requesters_searchbar);
        addRequesterLayout = (LinearLayout) accountsPage.findViewById(R.id.add_requester_searchbar);

        searchListener(searchView, clearSearchView);
        AccountsListener listener = new AccountsListener();
        listView.setOnItemClickListener(listener);
        // The list stays empty until the first task result installs an adapter.
        listView.setAdapter(null);

    }

    private void runGetAccountsTask(int rowCount) {
        if (!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            // A null task means none has run yet; any status other than FINISHED means one is
            // still pending or running.
            if (getAccountsTask == null || getAccountsTask.getStatus() == AsyncTask.Status.FINISHED) {
                getAccountsTask = new GetAccountsTask();
                getAccountsTask.execute(rowCount);
            }
        }
    }

    private RobotoEditText getFocussedTextView() {
            return searchView;
    }

    public void toggleSearchBar() {
        requestersLayout.setVisibility(View.GONE);
        addRequesterLayout.setVisibility(View.VISIBLE);
    }

    public void showSearch(View view) {
        searchButtonView.setVisibility(View.VISIBLE);
    }

    public void performSearch(View view) {
        if (!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            processSearch();
        }
    }

    private void processSearch() {
        searchView.hideKeyboard();
        // Whitespace-only text counts as empty and shows a popup instead of a fetch; the old
        // adapter is cleared first so stale rows disappear while the new fetch runs.
        if(!searchView.getText().toString().trim().equals("")) {
            isSearch = true;
            listView.setAdapter(null);
            runGetAccountsTask(50);
        } else {
            displayMessagePopup(getString(R.string.account_empty_message));
        }
    }

    TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            boolean handled = false;
            // Covers both the keyboard's search action and a hardware Enter key; event can be null
            // for keyboard actions, so it is checked before use.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                processSearch();
                handled = true;
            }
            return handled;
        }
    };
    /**
     * If the network has dropped by the time an empty result arrives, the connectivity message is
     * shown in place of the not-found popup.
     */
    public void callConfirmation() {
        if (!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            displayMessagePopup(getString(R.string.account_not_found_message));
        }
    }

    /**
     * The result is typed Object because getAccount can yield null, a String or an ArrayList, and
     * onPostExecute branches on which one came back.
     */
    private class GetAccountsTask extends AsyncTask<Integer, Void, Object> {
        private String failureResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks the search field and the list while the fetch runs; the footer is removed here
            // so it is never added twice when a later result re-adds it.
            searchView.setEnabled(false);
            searchView.setInputType(InputType.TYPE_NULL);
            listView.setEnabled(false);
            searchButtonView.setVisibility(View.GONE);
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadMoreFooterView);
            }
            fragmentActivity.showProgressDialog(R.string.wait_message);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Integer... params) {
            Object result = null;
            // Reset on each run so a failure message from an earlier run is not shown again.
            failureResponse = null;
            try {
                String searchText = searchView.getText().toString().trim();
                // Trailing wildcard turns the search text into a prefix match
                result = sdpUtil.getAccount(searchText+"*", sdpUtil.getCurrentBusinessUnit());
            } catch (ResponseFailureException rfe) {
                failureResponse = rfe.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String totalRows = null;
            // A null result gives an empty list, and a popup appears only when a
            // ResponseFailureException supplied a message.
            if (result == null) {
                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(loadMoreFooterView);
                }
                emptyView.setVisibility(View.VISIBLE);
                accountsList = new ArrayList<>();
                isSearch = false;

                if (failureResponse != null) {
                    displayMessagePopup(failureResponse);
                }
            } else if (result instanceof String) {
                // A String result is a row count; "0" or "" after a search shows the not-found
                // popup, while any other string also ends with an empty list but no popup.
                totalRows = (String) result;
                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(loadMoreFooterView);
                }
                if (totalRows.equals("0")) {
                    if (isSearch) {
                        callConfirmation();
                    }
                } else if (totalRows.equals("")) {
                    if (isSearch)
                        callConfirmation();
                }
                emptyView.setVisibility(View.VISIBLE);
                accountsList = new ArrayList<Properties>();
                isSearch = false;
            } else if (result instanceof ArrayList) {
                accountsList = (ArrayList<Properties>) result;
                int size = accountsList.size();
                // Exactly 50 rows is treated as a capped result: 50 adds the footer and a toast
                // asking the user to refine the search, while 49 removes any footer.
                if (size == 50) {
                    Toast.makeText(fragmentActivity,
                            apiUtil.getString(R.string.requesters_info_message),
                            Toast.LENGTH_LONG).show();
                    // The footer is added as not selectable, so tapping it fires no item click and
                    // list positions still match accountsList.
                    listView.addFooterView(loadMoreFooterView, null, false);
                    tapToLoadMoreView.setVisibility(View.VISIBLE);

                } else if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(loadMoreFooterView);
                }

                if (size == 0) {
                    if (listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(loadMoreFooterView);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                    if (isSearch) {
                        callConfirmation();
                    }
                }
                isSearch = false;
            }
            // A new adapter is built for every result; the input type set to TYPE_NULL in
            // onPreExecute is put back to plain text before the field is enabled again.
            adapter = new AccountDetailsAdapter(fragmentActivity, R.layout.list_item_accountdetails, accountsList);
            listView.setAdapter(adapter);
            listView.setEnabled(true);
            fragmentActivity.dismissProgressDialog();
            searchView.setInputType(InputType.TYPE_CLASS_TEXT);
            searchView.setEnabled(true);
        }
    }

    /**
     * Each property becomes its own one-entry map, so a Properties holding name=A and id=7 yields
     * two maps, ordered as the key enumeration returns them.
     */
    private ArrayList<HashMap<String, String>> getAsList(Properties prop) {
        ArrayList<HashMap<String, String>> propertyList = new ArrayList<HashMap<String, String>>();
        Enumeration<Object> keys = prop.keys();
        while(keys.hasMoreElements()) {
            Map<String, String> map = new HashMap<String, String>();
            String name = keys.nextElement().toString();
            map.put(name, prop.getProperty(name));
            propertyList.add((HashMap)map);
        }
        return propertyList;
    }

    private class AccountsListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(fragmentActivity, RequestAccount.class);
            // Positions line up with accountsList because the only extra view is a footer that
            // follows all rows.
            Properties prop = accountsList.get(position);
            ArrayList<HashMap<String, String>> propertyList = getAsList(prop);
            intent.putExtra("result_detail", propertyList);
            startActivity(intent);
        }
    }

    public void clearRequestersSearch(View view) {
        if (!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            // Clearing the text fires afterTextChanged, which hides both buttons, so the search
            // button is shown again afterwards; the reload then queries with an empty prefix, just
            // "*".
            searchView.setText("");
            searchButtonView.setVisibility(View.VISIBLE);
            listView.setAdapter(null);
            runGetAccountsTask(50);
        }
    }

    private void searchListener(RobotoEditText editView, final View clearSearchView) {
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The search and clear buttons are visible only while the field holds at least one
                // character.
                int len = s.length();
                if (len > 0) {
                    searchButtonView.setVisibility(View.VISIBLE);
                    clearSearchView.setVisibility(View.VISIBLE);
                } else {
                    searchButtonView.setVisibility(View.GONE);
                    clearSearchView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean backPressed() {
        // Hides the keyboard before the activity handles back navigation; false is returned
        // whatever the activity does.
        hideKeyboard(fragmentActivity);
        fragmentActivity.backPressed();
        return false;
    }
}
