/*
 * Hosts the app's main screen: a drawer holding a business-unit spinner, and a content frame whose
 * fragment switches between Requests, Contacts, Accounts and AddRequest. The fields currentItem,
 * previousItem and currentPage are shared state that replaceFragment reads and writes, and that
 * the drawer callbacks, back handling and ChangeBunitTask consult. Picking a unit in the spinner
 * runs ChangeBunitTask, which switches the unit in the background and then returns to the Requests
 * page and resets the action bar. While offline, a connectivity receiver is registered. When the
 * network returns, it re-enables the spinner, reloads Requests and unregisters itself.
 */
package com.calvodex.scp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.AccountsAdapter;
import com.calvodex.scp.fragments.BaseFragment;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.zoho.utils.hybridicsspinner.HybridICSSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class NavigationDrawerActivity extends BaseActivity {
    private HybridICSSpinner mSpinnerList;
    private View loadingView;
    private FragmentTransaction ft;
    private FragmentManager fm;
    private ChangeBunitTask changeBunitTask;
    /**
     * Guards registerReceiver and deRegisterReceiver so the receiver is registered at most once
     * and is only unregistered while registered.
     */
    private boolean receiverRegistered = false;
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    private ActionBar actionBar;
    public boolean isAfterDelete = false;
    /**
     * Title saved when the drawer opens and restored when it closes; it is kept empty while the
     * Requests page is shown.
     */
    private String previousTitle = "";
    SCPUtil sdpUtil =  SCPUtil.INSTANCE;
    private ArrayList<String> businessUnits;
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    public boolean isReceiverRegistered = false;
    private BaseFragment currentPage;
    public View drawerSecChild = null;
    private AccountsAdapter accountsAdapter;
    /**
     * Set by openSettings so that onDrawerClosed starts Settings only once the drawer has finished
     * closing.
     */
    private boolean isSettings = false;
    /**
     * 0 while the drawer is open, 1 after it closes.
     */
    int mState = 0;
    /**
     * Page label that replaceFragment last switched to; it starts empty, so the first
     * replaceFragment call always proceeds.
     */
    private String previousItem = "";
    private String currentItem = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Missing extra defaults to false.
        isAfterDelete =  getIntent().getBooleanExtra("is_after_delete",false);
        initScreen();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

    /**
     * Acts only when the unit differs from the stored fetch unit. It then stores the unit as both
     * the fetch and the current unit, and stores the position as text (position 3 becomes "3").
     * The Requests search view is cleared only when that page is current, because the cast needs
     * currentPage to be a Requests.
     */
    public void updateAccountRequestResult(String businessUnitName, int position){
        if(!businessUnitName.equals(sdpUtil.getFetchBusinessUnit())){
            sdpUtil.setFetchBusinessUnit(businessUnitName);
            sdpUtil.setCurrentBusinessUnit(businessUnitName);
            sdpUtil.setFetchAccountPosition(position + "");
            if(currentItem.equals(getString(R.string.req_title)))
                ((Requests) currentPage).clearSearchView();
        }
    }

    /**
     * The order matters here: actionBar must be set before initDrawer's toggle callbacks use it,
     * and mDrawerToggle must exist before replaceFragment calls setDrawerIndicater.
     */
    private void initScreen() {
        setContentView(R.layout.layout_navigation_drawer_activity);
        initActionBar();
        loadingView = findViewById(R.id.loading);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mSpinnerList = (HybridICSSpinner) findViewById(R.id.accounts_listview);
        mSpinnerList.setBackgroundDrawable(getResources().getDrawable(R.drawable.frmbtn_bg));
        drawerSecChild = findViewById(R.id.dSecChild);
        initDrawer();
        mDrawerLayout.setFocusableInTouchMode(false);
        currentItem = getString(R.string.req_title);
        // previousItem is still empty here, so replaceFragment takes its Requests branch.
        replaceFragment(currentItem);
        // The END drawer stays locked shut.
        setNavigationMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    private void initDrawer() {
        businessUnits = new ArrayList<String>();
        // If fetching throws, businessUnits stays the empty list. If sorting throws, the fetched
        // list is kept unsorted.
        try {
            businessUnits = sdpUtil.getBusinessUnitList();
            Collections.sort(businessUnits, new SortIgnoreCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        accountsAdapter = new AccountsAdapter(this, R.layout.list_item_sites, businessUnits);
        mSpinnerList.setAdapter(accountsAdapter);
        String bUnit = sdpUtil.getCurrentBusinessUnit();
        // Selects the stored current unit in the spinner; a unit missing from the list (indexOf
        // gives -1) falls back to the first entry.
        if (bUnit != null) {
            int pos = businessUnits.indexOf(bUnit);
            pos = (pos == -1) ? 0 : pos;
            mSpinnerList.setSelection(pos);
        }
        mSpinnerList.setOnItemSelectedListener(new AccountListener());
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            // Restores the options menu and the saved title. On the Requests page, it instead
            // hides the title, clears the subtitle and switches to list navigation; on other
            // pages, the subtitle shows the current unit.
            public void onDrawerClosed(View view) {
                if (isSettings) {
                    isSettings = false;
                    Intent intent = new Intent(NavigationDrawerActivity.this, Settings.class);
                    startActivity(intent);
                }
                mSpinnerList.setEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                mState = 1;
                currentPage.setHasOptionsMenu(true);
                actionBar.setTitle(previousTitle);
                if (currentItem.equals(getString(R.string.req_title))) {
                    previousTitle = "";
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setSubtitle(previousTitle);
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                } else
                    actionBar.setSubtitle(sdpUtil.getCurrentBusinessUnit());
            }

            public void onDrawerOpened(View drawerView) {
                // When offline, the spinner is disabled until NetworkChangeReceiver sees
                // connectivity again.
                if (!sdpUtil.checkNetworkConnection()) {
                    mSpinnerList.setEnabled(false);
                    sdpUtil.displayMessage(R.string.no_network_connectivity);
                    registerReceiver();
                }
                hideKeyboard();
                currentPage.setHasOptionsMenu(false);
                ActionBar ab = getSupportActionBar();
                ab.setDisplayShowTitleEnabled(true);
                // Saved before the title is replaced by the app name, so onDrawerClosed can put it
                // back.
                previousTitle = ab.getTitle().toString();
                ab.setTitle(R.string.app_name);
                ab.setSubtitle("");
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                mState = 0;
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void executeChangeBunitTask(String businessUnit, int position) {
        if (!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            // A request that arrives while a task is pending or running is dropped, not queued.
            if (changeBunitTask == null || changeBunitTask.getStatus() == AsyncTask.Status.FINISHED) {
                changeBunitTask = new ChangeBunitTask(businessUnit, position);
                changeBunitTask.execute();
            }
        }
    }

    public boolean isDrawerVisible(){
        // True while either drawer is even partly visible, including mid-slide.
        return mDrawerLayout.isDrawerVisible(Gravity.END) || mDrawerLayout.isDrawerVisible(Gravity.START);
    }

    public void changeItem(String option) {
        currentItem = option;
        replaceFragment(currentItem);
    }

    private boolean checkNetwork(){
        boolean status = true;
        if (!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(getString(R.string.no_network_connectivity));
            status = false;
        }
        return status;
    }

    private void setNavigationMode(int mode, int gravity) {
        mDrawerLayout.setDrawerLockMode(mode, gravity);
    }

    /**
     * The public overload always targets the START drawer.
     */
    public void setNavigationMode(int mode) {
        setNavigationMode(mode, Gravity.START);
    }

    private void runLogoutTask() {
        // The Requests refresh is completed before logging out.
        killTasks();
        sdpUtil.logout(this);
    }

    public void killTasks() {
        // Casts currentPage, which is only valid while the Requests label is current.
        if (currentItem.equalsIgnoreCase(getString(R.string.req_title))) {
            Requests request = (Requests) currentPage;
            request.completeRefresh();
        }
    }

    public void callConfirmation() {
        AlertDialog.Builder confirmation = getAlertDialog(R.string.logout, R.string.confirmation_message);
        confirmation.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runLogoutTask();
            }
        });
        // A null listener means cancel only dismisses the dialog.
        confirmation.setNegativeButton(R.string.cancel, null);
        showDialog(confirmation);
    }

    @Override
    public void onBackPressed() {
        // Open drawers are closed first, then the page may consume the press through
        // backPressed(). If the page does not, and the back stack has entries, state is reset to
        // Requests before the stack is popped. With an empty stack, the task moves to the
        // background instead of finishing.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        } else if (!currentPage.backPressed()) {
            BaseFragment currentPage = this.currentPage;
            FragmentManager fm = getSupportFragmentManager();
            int backStackCount = fm.getBackStackEntryCount();
            if (backStackCount > 0) {
                // Must run before super.onBackPressed pops the entry, so that currentItem and
                // currentPage already name the Requests fragment underneath.
                replaceRequests(fm);
                super.onBackPressed();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOverflowClicked = false;
        // The hardware menu key opens the Requests overflow and consumes the event; all other keys
        // get default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && currentPage instanceof Requests) {
            ((Requests) currentPage).showOverflow();
            isOverflowClicked = true;
        } else
            isOverflowClicked = super.onKeyDown(keyCode, event);
        return isOverflowClicked;
    }

    private void replaceRequests(FragmentManager fm) {
        // Both labels become the Requests title, so a later replaceFragment for Requests does
        // nothing.
        currentItem = getString(R.string.req_title);
        previousItem = currentItem;
        currentPage = getRequestsFragment(fm);
        currentPage.setHasOptionsMenu(true);
        setNavigationMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        // The title starts hidden because the Requests page uses list navigation.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator after state restore, so it matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void replaceFragment(String currentItem) {
        // The parameter shadows the field, so every comparison below uses the argument. The method
        // does nothing when the target equals previousItem.
        mDrawerLayout.closeDrawer(Gravity.START);
        if (!previousItem.equals(currentItem)) {
            // Leaving Requests completes its refresh first.
            if (previousItem.equals(getString(R.string.req_title))) {
                Requests request = (Requests) currentPage;
                request.completeRefresh();
            }
            if( !currentItem.equalsIgnoreCase(getString(R.string.req_title)) )
                setDrawerIndicater(false);
            fm = getSupportFragmentManager();
            ft = fm.beginTransaction();
            if (ft != null) {
                int count = fm.getBackStackEntryCount();
                // For Requests, any existing fragment is reused, and the whole back stack is
                // popped inclusive before the replace. The START drawer is then unlocked and the
                // method returns early.
                if (currentItem.equals(getString(R.string.req_title))) {
                    setDrawerIndicater(true);
                    currentPage = getRequestsFragment(fm);
                    currentPage.setHasOptionsMenu(true);
                    if (count > 0)
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.replace(R.id.content_frame, currentPage);
                    ft.commit();
                    previousItem = currentItem;
                    setNavigationMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    return;
                } else if (currentItem.equals(getString(R.string.contacts))) {
                    currentPage = new Contacts();
                    Bundle b = new Bundle();
                    // Contacts and Accounts receive the current unit as an argument.
                    b.putString("current_businessUnit_name", sdpUtil.getCurrentBusinessUnit());
                    currentPage.setArguments(b);
                } else if (currentItem.equals(getString(R.string.accounts))) {
                    currentPage = new Accounts();
                    Bundle b = new Bundle();
                    b.putString("current_businessUnit_name", sdpUtil.getCurrentBusinessUnit());
                    currentPage.setArguments(b);
                } else if (currentItem.equals(getString(R.string.add_request))) {
                    currentPage = new AddRequest();
                }
                ft.replace(R.id.content_frame, currentPage);
                // Coming from Requests pushes an entry, so back returns to Requests. Moving
                // between two other pages pops the old entry first, so at most one entry sits
                // above Requests. For example, Requests→Contacts→Accounts leaves one entry, and
                // back lands on Requests.
                if (previousItem.equals(getString(R.string.req_title)))
                    ft.addToBackStack(null);
                else if (!currentItem.equals(getString(R.string.req_title))) {
                        fm.popBackStackImmediate();
                        ft.addToBackStack(null);
                }
                ft.commit();
                setNavigationMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
            }
            previousItem = currentItem;
        }
    }

    public void addAccountList(View view) {
        Permissions permissions = Permissions.INSTANCE;
        // The create-request permission is checked before the drawer closes or the network is
        // tested.
        if (!permissions.getCreateRequests()) {
            sdpUtil.displayMessage(R.string.permission_denied);
        } else {
        isSettings = false;
        mDrawerLayout.closeDrawer(drawerSecChild);
        if (!sdpUtil.checkNetworkConnection())
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        else {
            // The Requests dropdown is dismissed before the page is swapped out.
            if (currentItem.equalsIgnoreCase(getString(R.string.req_title)))
                ((Requests) currentPage).dismissRequestDropDownView();
            currentItem = getString(R.string.add_request);
            // Becomes the title that onDrawerClosed restores.
            previousTitle = getString(R.string.add_request);
            replaceFragment(getString(R.string.add_request));
        }
            }
    }

    public void enableDragDrop(View view) {
        isSettings = false;
        mDrawerLayout.closeDrawer(drawerSecChild);
        if (!sdpUtil.checkNetworkConnection())
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        else {
            currentItem = getString(R.string.contacts);
            previousTitle = getString(R.string.contacts);
            replaceFragment(getString(R.string.contacts));
        }
    }

    public void openAccounts(View view) {
        isSettings = false;
        mDrawerLayout.closeDrawer(drawerSecChild);
        if (!sdpUtil.checkNetworkConnection())
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        else {
            currentItem = getString(R.string.accounts);
            previousTitle = getString(R.string.accounts);
            replaceFragment(getString(R.string.accounts));
        }
    }

    public void refreshFieldList(View view) {
        isSettings = false;
        mDrawerLayout.closeDrawer(drawerSecChild);
        if (!sdpUtil.checkNetworkConnection())
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        else {
            // Clears the saved filter, then restarts this activity with its own intent.
            sdpUtil.saveFilterCriteria(null, null);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    private Requests getRequestsFragment(FragmentManager fm) {
        // Returns the first Requests among the manager's fragments, skipping null entries, or a
        // new one if none is found. Reuse keeps the fragment's state across page switches.
        List<Fragment> fragmentsList = fm.getFragments();
        if (fragmentsList != null) {
            int size = fragmentsList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Fragment fragment = fragmentsList.get(i);
                    if (fragment != null && fragment instanceof Requests)
                        return (Requests) fragment;
                }
            }
        }
        return new Requests();
    }

    public void openSettings(View view) {
        mDrawerLayout.closeDrawer(drawerSecChild);
        // Only raises the flag; Settings starts in onDrawerClosed.
        isSettings = true;
    }

    @Override
    protected void onDestroy() {
        super.onPause();
        // Unregisters only if the receiver is still registered, since unregistering an
        // unregistered receiver throws.
        if (receiverRegistered)
            unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    // android:onClick handlers of the add-request and contacts pages and their popups, which
    // resolve on this activity; they hand the click on to that page.
    public void showAccounts(View view) {
        ((AddRequest) currentPage).showAccounts(view);
    }

    /**
     * The cast holds only while AddRequest is the current page.
     */
    public void showSites(View view) {
        ((AddRequest) currentPage).showSites(view);
    }

    public void closePopup(View view) {
        ((AddRequest) currentPage).closePopup(view);
    }

    /**
     * The cast holds only while Contacts is the current page.
     */
    public void clearAdd(View view) {
        ((Contacts) currentPage).clearAdd(view);
    }

    public void submit(View view) {
        if (!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            callLogoutConfirmation();
        }
    }

    /**
     * Shows the same logout dialog as callConfirmation.
     */
    public void callLogoutConfirmation() {
        AlertDialog.Builder confirmation = getAlertDialog(R.string.logout, R.string.confirmation_message);
        confirmation.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runLogoutTask();
            }
        });
        confirmation.setNegativeButton(R.string.cancel, null);
        showDialog(confirmation);
    }

    public void deRegisterReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(networkChangeReceiver);
            // Resetting the flag lets registerReceiver register again later.
            receiverRegistered = false;
        }
    }

    public void registerReceiver() {
        if(!receiverRegistered) {
            registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            receiverRegistered = true;
        }
        // The offline message is shown on every call, even when the receiver was already
        // registered.
        sdpUtil.displayMessage(getString(R.string.no_network_connectivity));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentPage != null) {
            // Going back first means the result is then forwarded to whichever page is current
            // afterwards, which may be the Requests page rather than AddRequest.
            if (currentPage instanceof AddRequest && resultCode == IntentKeys.RES_REQUESTVIEW) {
                onBackPressed();
            }
            currentPage.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isMenuSelected = true;
        // The toggle consumes home clicks only while its indicator is enabled; otherwise they
        // reach homePressed. The method returns true unless the default branch reports otherwise.
        if (mDrawerToggle.onOptionsItemSelected(item))
            hideKeyboard();
        else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    homePressed();
                    break;
                default:
                    isMenuSelected =  super.onOptionsItemSelected(item);
                    break;
            }
        }
        return isMenuSelected;
    }

    private void homePressed() {
            // Closes an open END drawer; otherwise home acts as back.
            if(mDrawerLayout.isDrawerOpen(Gravity.END))
                mDrawerLayout.closeDrawer(Gravity.END);
            else
                onBackPressed();
    }

    public void setDrawerIndicater(boolean value){
        mDrawerToggle.setDrawerIndicatorEnabled(value);
    }

    /**
     * Restores the drawer indicator and closes drawerSecChild if it is open.
     */
    public void backPressed() {
        setDrawerIndicater(true);
        if(mDrawerLayout.isDrawerOpen(drawerSecChild))
            mDrawerLayout.closeDrawer(drawerSecChild);
    }

    public class AccountListener implements AdapterView.OnItemSelectedListener{
        /**
         * Refreshes the adapter, closes the drawer and starts a unit change for the name at the
         * selected position.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            accountsAdapter.notifyDataSetChanged();
            String name = businessUnits.get(position);
            mDrawerLayout.closeDrawer(drawerSecChild);
            executeChangeBunitTask(name, position);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On reconnection, re-enables the spinner, reloads Requests with the current filter
            // and unregisters. Otherwise the spinner stays disabled and the receiver stays
            // registered.
            if (sdpUtil.checkNetworkConnection()) {
                    mSpinnerList.setEnabled(true);
                    if (currentPage instanceof Requests) {
                        Requests requests = (Requests) currentPage;
                        requests.executeRequestTask(sdpUtil.getCurrentFilterId());
                    }
                deRegisterReceiver();
            } else {
                mSpinnerList.setEnabled(false);
            }
        }
    }
    public class SortIgnoreCase implements Comparator<Object> {
        /**
         * Compares lower-cased copies, so "alpha" sorts before "Beta"; a non-String element throws
         * ClassCastException.
         */
        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

    private class ChangeBunitTask extends AsyncTask<Void, Void, String> {
        private String bUnit = null;
        int position = 0;
        private ChangeBunitTask(String bUnit, int position) {
            this.bUnit = bUnit;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sdpUtil.saveFilterCriteria(null,null);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... args) {
            String status;
            try {
                sdpUtil.fetchFieldDetails(bUnit);
                status = sdpUtil.changeBunit(bUnit);
                if (status.equalsIgnoreCase(getString(R.string.success_api_key))) {
                    sdpUtil.setCurrentBusinessUnit(bUnit);
                    status = sdpUtil.fetchCustomViews();
                }
            } catch (ResponseFailureException rfe) {
                status = rfe.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingView.setVisibility(View.GONE);
            if (result.equalsIgnoreCase(sdpUtil.getString(R.string.success_api_key))) {
                if (!currentItem.equals(getString(R.string.req_title))) {
                    replaceFragment(getString(R.string.req_title));
                    currentItem = getString(R.string.req_title);
                }
                updateAccountRequestResult(bUnit, position);
                accountsAdapter.setSelected(position);
                accountsAdapter.notifyDataSetChanged();
                previousTitle = "";
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setTitle(previousTitle);
                actionBar.setSubtitle(previousTitle);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                if (currentItem.equals(getString(R.string.req_title)))
                    ((Requests) currentPage).runFilterViewTask();
            } else
                sdpUtil.displayMessage(result);
        }
    }

    public class FieldDetailsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shows the overlay, fetches field details for the unit in the background, prints the
         * stack trace on failure and hides the overlay.
         */
        private String bUnit;
        FieldDetailsTask(String bUnit) {
            this.bUnit = bUnit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                sdpUtil.fetchFieldDetails(bUnit);
            } catch (ResponseFailureException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingView.setVisibility(View.GONE);
        }
    }
}
