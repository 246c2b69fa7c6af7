/*
 * Serves as the app's single service layer: screens call methods on the INSTANCE constant, which
 * build a URL through apiUtil, send it, unpack the JSON reply through jsonUtil, and then return
 * the result, fill lists and maps the caller passes in, or write rows to local tables through
 * cursorUtil. Session values such as the auth token, server, business unit, account and current
 * filter are read from and written to appDelegate through thin accessors. Most network methods
 * rethrow ResponseFailureException but print any other exception and return null, an empty value
 * or whatever they had built so far. A successful getLoginPermissionStatus or changeBunit loads
 * the permissions that getQuickAction later reads, and getBusinessUnitIds returns nothing useful
 * until getBusinessUnitList has run.
 */
package com.calvodex.scp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.scp.R;
import com.calvodex.scp.activity.AddWorkLogBillableMode;
import com.calvodex.scp.activity.Login;
import com.calvodex.scp.fragments.CustomDialogFragment;
import com.calvodex.scp.persistence.DBContract;
import com.calvodex.scp.quickactions.ActionItem;
import com.calvodex.scp.quickactions.QuickAction;
import com.calvodex.scp.view.RobotoTextView;
import com.zoho.utils.datepicker.DatePickerDialog;
import com.zoho.utils.datepicker.DatePickerListener;
import com.zoho.utils.timepickerdial.TimePickerDialDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum gives one shared instance, so every field below, including the toast, the
 * font cache and the notes and history lists, is shared by all screens that call SCPUtil.INSTANCE.
 */
public enum SCPUtil {
    INSTANCE;
    /**
     * Read once, when the enum is first initialized, so this holds whatever AppDelegate.delegate
     * was at that moment; isLogged, showMessage and getTypeFace read AppDelegate.delegate directly
     * instead of this field.
     */
    AppDelegate appDelegate = AppDelegate.delegate;
    /**
     * In this class apiUtil supplies URLs and raw responses, jsonUtil turns those responses into
     * JSON objects, Properties and lists, and cursorUtil is the only route to the local tables.
     */
    ApiUtil apiUtil = ApiUtil.INSTANCE;
    CursorUtil cursorUtil = CursorUtil.INSTANCE;
    JSONUtil jsonUtil = JSONUtil.INSTANCE;

    /**
     * Filled by getNotes and getHistory through their setters; after the first assignment the
     * setters refill the same list object, so a reference obtained from a getter keeps seeing
     * later results.
     */
    private ArrayList<JSONObject> notesList;
    private ArrayList<JSONObject> historyList;
    /**
     * Created lazily by showMessage and then reused for every message, so a new message replaces
     * the text of the one on screen instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Rebuilt by getBusinessUnitList with IDs in the same order as the names that method returns;
     * it stays null until that method first runs.
     */
    ArrayList<String> businessUnitIdList;

    /**
     * Cache of typefaces keyed by asset path, so each font file is loaded from assets at most once
     * while the process lives.
     */
    private HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();


    /**
     * Fetches the SAML properties of the given server
     *
     * @param serverProtocol Protocol of the Server
     * @param server         Server Name
     * @param serverPort     Server Port
     * @return SAML properties as JSONObject, or null on failure
     * @throws ResponseFailureException
     */
    public JSONObject getSamlProps(String serverProtocol, String server,
                                   String serverPort) throws ResponseFailureException {
        JSONObject samlProps = null;
        String url;

        // A ResponseFailureException passes straight to the caller; any other failure while
        // building the URL or reading the reply is printed and the method returns null.
        try {
            url = apiUtil.getSamlUrl(serverProtocol, server, serverPort);
            samlProps = apiUtil.getUrlJsonResult(url, server);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return samlProps;
    }


    /**
     * Appends urlString directly to the stored server URL with no separator added, and returns
     * null if the request throws anything.
     */
    public HttpResponse getHttpResponse(String urlString) {
        HttpResponse httpResponse = null;
        String url;

        url = appDelegate.getServerUrl() + urlString;
        try {
            httpResponse = apiUtil.getHttpResponse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpResponse;
    }

    /**
     * Resolves a string resource through appDelegate; almost every JSON key and status word
     * compared in this class comes through here, so changing a key means changing the resource,
     * not the code.
     */
    public String getString(int id) {
        return appDelegate.getString(id);
    }

    /**
     * isLogged treats any non-null token as a logged-in session, so this is the value that decides
     * it.
     */
    public String getAuthToken() {
        return appDelegate.authToken;
    }

    public void setSearchFilters(String selectedFiter) {
        appDelegate.setSearchfilters(selectedFiter);
    }

    public Dialog getDatePicker(DatePickerListener listener, final Context context,
                                int startYear, int startMonth, int startDay) {
        Dialog datePicker;
        // Below Lollipop the library picker reports through the given listener; on Lollipop and
        // later the platform dialog is used, the listener is not used and the chosen date goes to
        // AddWorkLogBillableMode.onDateSelected instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DatePickerDialog startDatePickerDialog = new DatePickerDialog(context, "Light");
            startDatePickerDialog.setDate(startYear, startMonth, startDay);
            startDatePickerDialog.setDatePickerListener(listener);
            startDatePickerDialog.setDoneButton(appDelegate.getResources().getDrawable(R.drawable.selector_dropdown));
            datePicker = startDatePickerDialog;
        } else {
            // Casts the context to AddWorkLogBillableMode when a date is set, so on newer devices
            // the caller's context has to be that activity. The platform dialog counts months from
            // zero, so startMonth 0 shows January.
            datePicker = new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    ((AddWorkLogBillableMode) context).onDateSelected(year, monthOfYear, dayOfMonth);
                }
            }, startYear, startMonth, startDay);
        }
        return datePicker;
    }

    /**
     * This accessor and the ones down to isWorklogHintShown only forward to appDelegate; nothing
     * is cached in this class, so a value set here is read back from appDelegate.
     */
    public String getFetchBusinessUnit() {
        return appDelegate.getFetchBusinessUnit();
    }

    public void setFetchBusinessUnit(String fetchBusinessUnit) {
        appDelegate.setFetchBusinessUnit(fetchBusinessUnit);
    }

    public String getFetchAccountPosition() {
        return appDelegate.getFetchAccountPosition();
    }

    public void setFetchAccountPosition(String fetchAccountPosition) {
        appDelegate.setFetchAccountPosition(fetchAccountPosition);
    }

    public void setCurrentBusinessUnit(String businessUnit) {
        appDelegate.setCurrentBusinessUnit(businessUnit);
    }

    public String getCurrentBusinessUnit() {
        return appDelegate.getCurrentBusinessUnit();
    }

    public void setCurrentAccount(String accountName) {
        appDelegate.setCurrentAccount(accountName);
    }

    public String getCurrentAccount() {
        return appDelegate.getCurrentAccount();
    }

    public void setCurrentAccountId(String accountId) {
        appDelegate.setCurrentAccountId(accountId);
    }

    public String getCurrentAccountId() {
        return appDelegate.getCurrentAccountId();
    }

    public void setWorklogHintShown(boolean worklogHintShown) {
        appDelegate.setWorklogHintStatus(worklogHintShown);
    }

    public boolean isWorklogHintShown() {
        return appDelegate.isWorklogHintShown();
    }


    /**
     * Takes the account name from the JSON object stored as the view's tag, finds the matching ID
     * in the account list held by appDelegate, and stores both as the current account.
     */
    public void getCurrentAccountNameAndID(View view) {
        try {
            String currentAccountName, currentAccountId;

            // Only the default ID can survive: the name is overwritten two statements later, and
            // optString yields an empty string when the tag has no account name.
            currentAccountName = getString(R.string.default_fetch_account);
            currentAccountId = getString(R.string.default_fetch_account_id);
            // A view without this tag gives null here and the next call throws; the catch at the
            // end then skips storing anything, so the previous current account stays in place.
            JSONObject accountProperty = (JSONObject) view
                    .getTag(R.id.jsonProperties_key);
            currentAccountName = accountProperty
                    .optString(getString(R.string.account_name_api_key));
            JSONObject accountsJsonObject = appDelegate.getAccountList();
            if (accountsJsonObject != null) {
                JSONArray jArray = accountsJsonObject.optJSONArray(getString(R.string.accounts_api_key));
                if (jArray != null) {
                    int length = jArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject account = jArray.getJSONObject(i);

                        // The loop does not stop at a match, so if two accounts share a name the
                        // ID of the later one is stored.
                        if (currentAccountName.equals(account.optString(getString(R.string.accountname_api_key)))) {
                            currentAccountId = account
                                    .optString(getString(R.string.accountid_api_key));
                        }
                    }
                }
            }
            // store the current account name and id
            setCurrentAccount(currentAccountName);
            setCurrentAccountId(currentAccountId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shared permission holder: parsePermissions and parseBunitPermissions load it, and
     * getQuickAction reads it to decide which actions to offer.
     */
    Permissions permissions = Permissions.INSTANCE;

    /**
     * Merges the technician name, currency, business unit name and ID from the login details into
     * the nested permissions object, then loads it into Permissions and saves its text on
     * appDelegate. Returns the success string, the fetch-error string when there is no permissions
     * object, the unauthorised string when the technician name key is absent, or an empty string
     * on a JSON error.
     */
    private String parsePermissions(JSONObject permissionDetails) throws Exception {
        String status;
        try {
            JSONObject permissionObject = permissionDetails
                    .optJSONObject(getString(R.string.permissions_api_key));
            String businessUnit = permissionDetails
                    .optString(getString(R.string.businessUnitname_api_key));
            String businessUnitId = permissionDetails
                    .optString(getString(R.string.businessUnitid_api_key));
            // A reply without a currency still yields a value, the default_currency resource, so
            // the permission object always gets a currency entry.
            String currency = permissionDetails.optString(
                    getString(R.string.currency_api_key),
                    getString(R.string.default_currency));
            // Whether the details carry a technician name is the only test of authorisation here;
            // the permissions object is checked only after this.
            if (permissionDetails.has(getString(R.string.technicianname_api_key))) {
                String userName = permissionDetails
                        .optString(getString(R.string.technicianname_api_key));
                if (permissionObject == null) {
                    status = getString(R.string.permissions_fetch_error);
                } else {
                    // optString never returns null, so putOpt stores all four entries; a missing
                    // name or ID is stored as an empty string.
                    permissionObject.putOpt(
                            getString(R.string.technicianname_api_key),
                            userName);
                    permissionObject.putOpt(getString(R.string.currency_api_key),
                            currency);
                    permissionObject.putOpt(
                            getString(R.string.businessUnitname_api_key),
                            businessUnit);
                    permissionObject.putOpt(
                            getString(R.string.businessUnitid_api_key),
                            businessUnitId);

                    // initialize SCPPermissions
                    permissions.setPermissionAttributes(permissionObject);

                    // add the permissions in app delegate
                    appDelegate.setPermissionDetails(permissionObject.toString());
                    status = getString(R.string.success_api_key);
                }
            } else {
                status = getString(R.string.unauthorised_api_key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = "";
        }
        return status;
    }

    /**
     * Reads the business-unit object on appDelegate, where each key is an ID and each value a
     * name, and returns the names while rebuilding businessUnitIdList so that position i in both
     * lists refers to the same unit.
     */
    public ArrayList<String> getBusinessUnitList() throws Exception {

        JSONObject permittedBusinessUnitObject = appDelegate
                .getBusinessUnitList();
        ArrayList<String> entities = new ArrayList<String>();
        // Replaced rather than cleared, so a list obtained from getBusinessUnitIds before this
        // call keeps its old contents.
        businessUnitIdList = new ArrayList<String>();

        if (permittedBusinessUnitObject != null) {
            Iterator<String> iter = permittedBusinessUnitObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                businessUnitIdList.add(key);
                // A value that is not a string throws ClassCastException here, which reaches the
                // caller through the throws clause; an absent object gives two empty lists.
                entities.add((String) permittedBusinessUnitObject.get(key));
            }
        }

        return entities;
    }

    /**
     * Returns whatever the last getBusinessUnitList call built, or null if it has not been called
     * yet.
     */
    public ArrayList<String> getBusinessUnitIds() {
        return businessUnitIdList;
    }

    /**
     * Lists account names in array order; an entry without a name adds an empty string rather than
     * being skipped.
     */
    public ArrayList<String> getAccountList() throws Exception {
        JSONObject permittedaccountsObject = appDelegate.getAccountList();
        ArrayList<String> accountList = new ArrayList<String>();
        if (permittedaccountsObject != null) {
            JSONArray jArray = permittedaccountsObject.optJSONArray(getString(R.string.accounts_api_key));
            if (jArray != null) {
                int length = jArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject account = jArray.getJSONObject(i);
                    accountList.add(account.optString(getString(R.string.accountname_api_key)));
                }
            }
        }
        return accountList;
    }

    /**
     * Reverse lookup from name to ID over the same object that getBusinessUnitList reads. With
     * duplicate names the last key iterated wins; no match or any failure gives null.
     */
    public String getBusinessUnitID(String businessUnitName) {
        String businessUnitId = null;
        try {
            JSONObject permittedbusinessUnitObject = appDelegate.getBusinessUnitList();
            if (permittedbusinessUnitObject != null) {
                Iterator<String> iter = permittedbusinessUnitObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        Object value = permittedbusinessUnitObject.get(key);
                        if (value.equals(businessUnitName)) {
                            businessUnitId = key;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }
        return businessUnitId;
    }

    /**
     * Matches accounts by exact name with contentEquals; a null accountName throws inside the try
     * and yields null, and with duplicate names the last matching account's ID is returned.
     */
    public String getAccounId(String accountName) {
        String accountId = null;
        try {
            JSONObject permittedaccountsObject = appDelegate.getAccountList();
            if (permittedaccountsObject != null) {
                JSONArray jArray = permittedaccountsObject.optJSONArray(getString(R.string.accounts_api_key));
                if (jArray != null) {
                    int length = jArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject account = jArray.getJSONObject(i);
                        if (account.optString(getString(R.string.accountname_api_key)).contentEquals(accountName)) {
                            accountId = account.optString(getString(R.string.accountid_api_key));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountId;
    }

    public String getVersionName() {
        return appDelegate.getVersionName();
    }

    /**
     * Returns the result-detail object of the permission call, or null after a non-server failure;
     * getPermissionStatus reads its result and details keys.
     */
    public JSONObject getPermissions() throws ResponseFailureException {
        JSONObject permissions = null;
        try {
            String url = apiUtil.getPermissionUrl();
            String result = apiUtil.getResponse(url);
            permissions = jsonUtil.getResultDetailObject(result);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return permissions;
    }

    /**
     * Sends the start time, date and billable flag as the single inputData form field and returns
     * the first entry of the first chargeabletime array found among the result details.
     */
    public JSONObject getChargeabletime(String reqid, String starttime, String date, String isBillable)
            throws ResponseFailureException {
        try {
            String url = apiUtil.getChargeabletimeUrl(reqid);
            String inputdata = jsonUtil.getChargeabletimeInputData(starttime, date, isBillable);
            String response = apiUtil.getSubGetOperationResponse(url, getInputData(inputdata));
            JSONObject result = jsonUtil.getResultObject(response);
            // The status word is compared case-insensitively; any other status becomes a
            // ResponseFailureException carrying the server message.
            if (result.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                JSONArray detailsArray = jsonUtil.parseRequestResult(response);
                int length = detailsArray.length();
                for (int index = 0; index < length; index++) {
                    JSONObject detail = detailsArray.optJSONObject(index);
                    // Details are scanned in order and the method returns at the first one holding
                    // chargeabletime; if none does, or that array is empty, the result is null.
                    if (detail.has("chargeabletime")) {
                        JSONArray jArray = detail.optJSONArray("chargeabletime");
                        return jArray.optJSONObject(0);
                    }
                }
            } else {
                throw new ResponseFailureException(result.optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    public boolean getIsGAppsLogin() {
        return appDelegate.isGAppsLogin;
    }

    public void loadAuthType() {
        appDelegate.loadAuthType();
    }

    public void setIsGAppsLogin(boolean value) {
        appDelegate.setIsGAppsLogin(value);
    }

    /**
     * POSTs with no parameters and parses the whole reply as a JSON object; a reply that is not
     * JSON gives null.
     */
    public JSONObject getGappAccServer() throws ResponseFailureException {
        JSONObject result = null;
        try {
            String url = apiUtil.getGappAccUrl();
            String response = apiUtil.getPostResponse(url, null);
            result = new JSONObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    /**
     * Takes the account server and service name from appDelegate; setAccountServer is the method
     * in this class that passes those details to it, so it needs to run first.
     */
    public String getLoginUrl(String loginName, String password, String accountName) {
        String accountserver = appDelegate.accountServer;
        String serviceName = appDelegate.serviceName;
        return apiUtil.getLoginUrl(accountserver, serviceName, loginName, password, accountName);
    }

    /**
     * Returns the parsed properties only when they contain a RESULT entry; otherwise, or if
     * fetching fails, the result is null.
     */
    public Properties login(String loginName, String password, String accountName)
            throws ResponseFailureException {
        Properties result = null;
        Properties protectedProps = new Properties();
        try {
            String url = getLoginUrl(loginName, password, accountName);
            protectedProps = apiUtil.getURLResult(url);
            if (protectedProps.containsKey("RESULT")) {
                result = protectedProps;
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    /**
     * Checks for the permission and if the authentication is successful then parse the permissions
     * and return login status
     *
     * @param loginName   Login name of the user
     * @param password    Password of the user
     * @param accountName Domain of the user
     * @return Login Status
     * @throws ResponseFailureException
     */
    public String getLoginPermissionStatus(String loginName, String password, String accountName)
            throws ResponseFailureException {
        // Steps are checked in order, and the first one that fails decides the returned text: no
        // result object gives an empty string, a failed status gives the server message, an old
        // build gives the upgrade message, and a permission problem gives parsePermissions'
        // string.
        String status = "";
        try {
            String url = getLoginUrl(loginName, password, accountName);
            String response = apiUtil.getResponse(url, null);
            JSONObject operationObject = jsonUtil.getOperation(response);
            JSONObject result = operationObject.optJSONObject(getString(R.string.result_api_key));
            if (result == null) {
                status = "";
            } else {
                status = result.optString(getString(R.string.status_api_key));
                if (!status
                        .equalsIgnoreCase(getString(R.string.success_api_key))) {
                    status = result
                            .optString(getString(R.string.message_api_key));
                } else {
                    // The role code is stored as soon as the status is success, before the build
                    // and permission checks, so it is set even when the login is later refused.
                    appDelegate.setRolecode(operationObject.optString(getString(R.string.rolecode_api_key)));
                    JSONObject details = result
                            .optJSONObject(getString(R.string.details_api_key));
                    // get the details and set it to default values
                    status = compatabilityStatus(details
                            .optString(getString(R.string.buildnumber_api_key)));
                    // Stores "yes" for builds from 7944 upward, for example 8000 gives yes and
                    // 7940 gives no.
                    appDelegate
                            .setBuild7944(compatabilityUserPermissionStatus(details
                                    .optString(getString(R.string.buildnumber_api_key))));
                    if (status
                            .equalsIgnoreCase(getString(R.string.success_api_key))) {
                        // Permissions are parsed only after the build check passes.
                        status = parsePermissions(details);
                        if (status
                                .equalsIgnoreCase(getString(R.string.success_api_key))) {
                            // The auth token, support rep, business unit and currency are stored
                            // only when permissions parsed successfully, so isLogged stays false
                            // after a refused login unless an earlier token remains.
                            String authToken = details
                                    .optString(getString(R.string.techniciankey_api_key));
                            appDelegate.setAuthoken(authToken);
                            String supportRepName = details
                                    .optString(getString(R.string.technicianname_api_key));
                            appDelegate.setCurrentSupportRep(supportRepName);
                            String currentDepartment = details
                                    .optString(getString(R.string.businessUnitname_api_key));
                            appDelegate.setCurrentBusinessUnit(currentDepartment);
                            String departmentCurrency = details
                                    .optString(getString(R.string.currency_api_key));
                            appDelegate.setDepartmentCurrency(departmentCurrency);
                            status = getString(R.string.success_api_key);
                        }
                    }
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
            status = "";
        }
        return status;
    }

    /**
     * Checks for backward compatibility and returns the compatibility status
     *
     * @param buildNumber Current build number of the server
     * @return compatibility status
     */
    private String compatabilityStatus(String buildNumber) {
        // A blank build number, or any number below 7935, yields the upgrade message; for example
        // "7900" gives upgrade and "7935" gives success. A non-numeric value throws
        // NumberFormatException to the caller.
        return ((buildNumber.trim().equals(""))) ? getString(R.string.upgrade_message)
                : ((Integer.parseInt(buildNumber) < 7935) ? getString(R.string.upgrade_message)
                : getString(R.string.success_api_key));
    }

    private String compatabilityUserPermissionStatus(String buildNumber) {
        return ((Integer.parseInt(buildNumber) >= 7944) ? "yes" : "no");
    }

    /**
     * Reads the static delegate rather than the appDelegate field; any non-null token, even an
     * empty one, counts as logged in.
     */
    public boolean isLogged() {
        String authToken = AppDelegate.delegate.authToken;
        if (authToken != null) {
            return true;
        } else {
            return false;
        }
    }

    public void displayMessage(String message) {
        showMessage(message, Toast.LENGTH_SHORT);
    }

    /**
     * Display a Message in a Toast
     *
     * @param resId String resource id of the message
     */
    public void displayMessage(int resId) {
        // The resource is resolved through apiUtil rather than this class's getString, then shown
        // for the short duration.
        showMessage(apiUtil.getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * The binder is the window token of a view in the window whose keyboard should close; flag 0
     * hides it whether it was opened explicitly or implicitly.
     */
    public void hideKeyboard(Context context, IBinder ibinder) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ibinder, 0);

    }

    public void showMessage(String message, int duration) {
        // The toast is built on the application context, and centred gravity is set only when it
        // is first created.
        if (toast == null) {
            // Create toast if found null, it would he the case of first call
            // only
            toast = Toast.makeText(AppDelegate.delegate, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            // Toast already there so just setText(String) on it
            toast.setText(message);
        }
        // The length given at creation is always replaced here, so the duration argument is what
        // takes effect on every call.
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * A null result clears the stored token, which makes isLogged return false; otherwise the
     * token is read from the technician-key property.
     */
    public void setAuthToken(Properties result) {
        if (result == null) {
            appDelegate.setAuthoken(null);
        } else {
            appDelegate.setAuthoken(result
                    .getProperty(getString(R.string.techniciankey_api_key)));
        }
    }

    /**
     * Handels an exception and logs it
     *
     * @param e The exception thrown
     */
    private void handleException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Checks the Network Availablity
     *
     * @return true if a Wi-Fi or mobile network is connected
     */
    public boolean checkNetworkConnection() {
        // Scans every network the system reports and returns true only if one whose type name is
        // WIFI or MOBILE is connected; a connected network of any other type name does not count.
        boolean result = false;
        boolean isWifiAvailable = false;
        boolean isMobileAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) appDelegate.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    isWifiAvailable = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    isMobileAvailable = true;
        }
        if (isWifiAvailable || isMobileAvailable) {
            result = true;
        }
        return result;
    }

    /**
     * Forwards to cursorUtil; refreshFilter passes a null selection here when the caller asks to
     * clear the table, and the delete methods pass a WORKORDERID clause.
     */
    public void deleteTableRows(Uri uri, String selection, String[] selectionArgs) {
        cursorUtil.delete(uri, selection, selectionArgs);
    }

    /**
     * Reads only the local table, highest WORKORDERID first, with no network call.
     */
    public Cursor getRequestCursor() {
        Uri uri = DBContract.REQUEST_URI;
        return cursorUtil.getCursor(uri, null, null, null, "WORKORDERID DESC");
    }

    public Cursor getRequestCursor(String filterId, int startIndex, int endIndex,
                                   boolean deleteTableData) throws ResponseFailureException {
        Uri uri = DBContract.REQUEST_URI;
        // If refreshFilter throws, the fetch flag is not cleared and no cursor is returned; on
        // success the flag is set to false before querying.
        refreshFilter(filterId, startIndex, endIndex, deleteTableData);
        setFetchRequests(false);
        return cursorUtil.getCursor(uri, null, null, null, "WORKORDERID DESC");
    }

    public void setFetchRequests(boolean value) {
        appDelegate.setFetchRequests(value);
    }

    /**
     * Fetches one page of requests for the filter, optionally clears the cached rows, inserts the
     * new ones and updates the tap-to-load-more flag; a non-success status becomes a
     * ResponseFailureException with the server message.
     */
    public void refreshFilter(String selectedFilter, int startIndex, int endIndex,
                              boolean deleteTableData) throws ResponseFailureException {
        // Get the requests and insert it to the table according to the
        // given filter
        Uri uri = DBContract.REQUEST_URI;
        JSONObject operationResult;
        String response;
        try {
            // endIndex goes into getRequests' limit position, so callers pass a page size there
            // rather than a last index.
            response = getRequests(startIndex, endIndex, selectedFilter);
            operationResult = jsonUtil.getResultObject(response);
            if (operationResult.optString(getString(R.string.status_api_key))
                    .equalsIgnoreCase(getString(R.string.success_api_key))) {
                JSONObject requestDetails = operationResult
                        .optJSONObject(getString(R.string.requests_api_key));
                // The table is cleared only after a success status, so a failed refresh keeps the
                // old rows; a success without a requests object still leaves the table empty.
                if (deleteTableData) {
                    deleteTableRows(uri, null, null);
                }
                if (requestDetails != null) {
                    // Parse the request result
                    JSONArray jArray = jsonUtil
                            .parseRequestsResult(requestDetails);
                    if (jArray != null) {
                        // A page of 50 or more rows turns the load-more prompt on, for example 50
                        // rows gives true and 49 gives false.
                        setShowTapToLoadMore(jArray.length() >= 50);
                        cursorUtil.insertRequests(jArray);
                    }
                }
            } else {
                throw new ResponseFailureException(
                        operationResult
                                .optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void setShowTapToLoadMore(boolean value) {
        appDelegate.setShowTapToLoadMore(value);
    }

    public boolean getShowTapToLoadMore() {
        return appDelegate.showTapToLoadMore;
    }

    public boolean getFetchRequests() {
        return appDelegate.fetchRequests;
    }

    public String getRequests(int startIndex, int limit, String filterId)
            throws ResponseFailureException {
        String result = null;
        String url;
        try {
            // The parameter list is always empty; the filter and paging values travel in the URL
            // built on the next line.
            ArrayList<NameValuePair> params = new ArrayList<>();
            url = apiUtil.getRequestsUrl(startIndex, limit, filterId);
            result = apiUtil.getResponse(url, params);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    public String getBusinessUnit() throws ResponseFailureException {
        Object bUnitObject = null;
        String url;
        String response;
        try {
            url = apiUtil.getBusinessUnitUrl();
            response = apiUtil.getSubGetOperationResponse(url);
            bUnitObject = jsonUtil.getBusinessUnitDetails(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        // Returns the text form of whatever jsonUtil extracted, or null when nothing came back or
        // the call failed.
        return bUnitObject != null ? bUnitObject.toString() : null;
    }

    /**
     * Only the first map of the list is read; an empty list throws IndexOutOfBoundsException. Each
     * key not in the exclusion list below is copied into its own single-entry map, in the map's
     * iteration order.
     */
    public ArrayList<HashMap<String, String>> getProps(
            ArrayList<HashMap<String, String>> propsList) {
        ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
        HashMap<String, String> propMap = propsList.get(0);
        Iterator<Entry<String, String>> it = propMap.entrySet()
                .iterator();
        while (it.hasNext()) {
            String key, value;
            HashMap<String, String> propertyMap;
            Entry<String, String> entry = it.next();
            key = entry.getKey();
            // Keys are compared case-insensitively; adding a resource key to this chain hides that
            // field from the returned list. The literal fulldescription is the only name not taken
            // from resources.
            if (!key.equalsIgnoreCase(getString(R.string.description))
                    && !key.equalsIgnoreCase(getString(R.string.mobile_name_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.businessUnitName_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.second_email_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.phone_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.contact_name_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.contact_id_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.login_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.jobtitle_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.contact_mail_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.time_format_key))
                    && !key.equalsIgnoreCase(getString(R.string.isoverdue_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.subAccount_ID))
                    && !key.equalsIgnoreCase(getString(R.string.product_ID))
                    && !key.equalsIgnoreCase(getString(R.string.product_Type))
                    && !key.equalsIgnoreCase(getString(R.string.supportPlan_Type))
                    && !key.equalsIgnoreCase(getString(R.string.contract_Number))
                    && !key.equalsIgnoreCase(getString(R.string.account_ID))
                    && !key.equalsIgnoreCase(getString(R.string.isFirstResponse_OverDue))
                    && !key.equalsIgnoreCase(getString(R.string.supportRep_cost))
                    && !key.equalsIgnoreCase(getString(R.string.status_ID))
                    && !key.equalsIgnoreCase(getString(R.string.created_By))
                    && !key.equalsIgnoreCase(getString(R.string.support_rep_loginname))
                    && !key.equalsIgnoreCase(getString(R.string.attachments_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.time_spentOn_Request))
                    && !key.equalsIgnoreCase("fulldescription")
                    && !key.equalsIgnoreCase(getString(R.string.contractid_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.html_description))
                    && !key.equalsIgnoreCase(getString(R.string.respondedtime_name_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.contract_name))
                    && !key.equalsIgnoreCase(getString(R.string.subAccount_name))
                    && !key.equalsIgnoreCase(getString(R.string.subject_addrequest_input_key))
                    && !key.equalsIgnoreCase(getString(R.string.support_Plan))
                    && !key.equalsIgnoreCase(getString(R.string.updated_Time))
                    && !key.equalsIgnoreCase(getString(R.string.request_id_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.completedtime_name_api_key))
                    && !key.equalsIgnoreCase(getString(R.string.site_requester_api_key))

                    ) {
                value = entry.getValue();
                propertyMap = new HashMap<>();
                propertyMap.put(key, value);
                filteredList.add(propertyMap);
            }
        }
        return filteredList;
    }

    /**
     * Fetches details for each of the eight fields from getFieldList and caches them in the
     * field-details table for the business unit; a failure for one field is printed and the loop
     * moves to the next. The method returns null on every path.
     */
    public String fetchFieldDetails(String businessUnitName) throws ResponseFailureException {
        String url;
        ArrayList<String> fieldName = getFieldList();
        JSONObject resultObject;
        JSONObject fieldListObject;
        String response;
        String fieldDetails;
        for (int i = 0; i < fieldName.size(); i++) {
            String field = fieldName.get(i);
            url = apiUtil.getFieldDetailsUrl(businessUnitName, field);
            try {
                response = apiUtil.getSubGetOperationResponse(url);
                resultObject = jsonUtil.getResultObject(response);
                fieldListObject = resultObject
                        .getJSONObject(getString(R.string.field_details));
                fieldDetails = fieldListObject.toString();
                cursorUtil.addFieldDetails(businessUnitName, field,
                        fieldDetails, false);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String fetchCustomViews() throws ResponseFailureException {
        // Get all custom views from server and update it to database
        String url;
        String response;
        // Starts as the no_filters text, which is returned when the parsed list is empty or the
        // parse gives null.
        Object result = apiUtil.getString(R.string.no_filters);
        try {
            url = apiUtil.getCustomViewsUrl();
            response = apiUtil.getSubGetOperationResponse(url);
            Object viewResult = jsonUtil.parseCustomViewResult(response);
            // A string from the parser is a server message and is returned as is; a non-empty list
            // is written to the custom-view table and success is returned.
            if (viewResult instanceof String) {
                result = viewResult;
            } else if (viewResult != null) {
                ArrayList<Properties> customViews = (ArrayList<Properties>) viewResult;
                if (customViews.size() > 0) {
                    cursorUtil.addCustomView(customViews, true);
                    result = getString(R.string.success_api_key);
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return (String) result;
    }

    public Cursor getFilterViewCursor(boolean fetchAll) {
        String[] projection = {"_id", "VIEWNAME", "VIEWID", "ISFETCHED", "ORDERBY"};
        // With fetchAll false only views whose ISFETCHED column holds TRUE or true are returned;
        // the value is stored as text, so both spellings are matched.
        String selection = fetchAll ? null : "ISFETCHED='TRUE' OR ISFETCHED='true'";
        return cursorUtil.getCursor(DBContract.CUSTOM_VIEW_URI, projection,
                selection, null, null);
    }

    public Cursor getFieldDetailsCursor(boolean fetchAll, String field,
                                        String businessUnitName) {
        String[] projection = {"_id", "BUSINESSUNIT", "FIELDNAME", "FIELDDETAILS"};
        // Selection arguments are bound, so business unit names containing quotes still match;
        // getGroups and getTechnician read columns 1 to 3 in this projection order.
        String selection = "BUSINESSUNIT=? AND FIELDNAME=?";
        String[] args = {businessUnitName, field};
        return cursorUtil.getCursor(DBContract.FIELD_DETAILS_URI, projection,
                selection, args, null);
    }

    public void loadDefaultBusinessUnitName() {
        // Copies the business unit apiUtil reports as current into the fetch business unit on
        // appDelegate.
        String currentBusinessUnitName = apiUtil.getCurrentBusinessUnit();
        setFetchBusinessUnit(currentBusinessUnitName);
    }

    public void loadDefaultFilter() {
        // A default filter is saved only when either the stored filter name or ID is missing, so a
        // filter the user picked is kept.
        if (getCurrentFilterName() == null || getCurrentFilterId() == null) {
            saveDefaultFilter();
        }
    }

    /**
     * Scans the fetched views for one whose name equals the default_filter resource, ignoring
     * case, and saves its name and ID; if none matches the first row is saved, and an empty cursor
     * saves nothing.
     */
    public void saveDefaultFilter() {
        Cursor filterCursor = getFilterViewCursor(false);
        try {
            if (filterCursor.moveToFirst()) {
                while (!filterCursor.isAfterLast()) {
                    if (filterCursor
                            .getString(
                                    filterCursor
                                            .getColumnIndex("VIEWNAME"))
                            .equalsIgnoreCase(
                                    getString(R.string.default_filter))) {
                        saveFilterCriteria(
                                filterCursor.getString(filterCursor
                                        .getColumnIndex("VIEWNAME")),
                                filterCursor.getString(filterCursor
                                        .getColumnIndex("VIEWID")));
                        // The return still runs the finally block, so the cursor is closed on this
                        // path too.
                        return;
                    } else {
                        filterCursor.moveToNext();
                    }
                }
                // no default filter found, fall back to the first one
                filterCursor.moveToFirst();
                saveFilterCriteria(
                        filterCursor.getString(filterCursor
                                .getColumnIndex("VIEWNAME")),
                        filterCursor.getString(filterCursor
                                .getColumnIndex("VIEWID")));
            }
        } finally {
            if (filterCursor != null)
                filterCursor.close();
        }
    }

    public String getCurrentFilterName() {
        return appDelegate.currentFilter;
    }

    public String getCurrentFilterId() {
        return appDelegate.currentFilterId;
    }

    /**
     * Plain wrapper that returns null after a non-server failure; addContact calls it outside its
     * own try so server errors reach the caller.
     */
    public String getResponse(String url) throws ResponseFailureException {
        String response = null;
        try {
            response = apiUtil.getResponse(url);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public void saveFilterCriteria(String filterCriteria, String viewId) {
        appDelegate.saveFilter(filterCriteria, viewId);
    }

    /**
     * Fills requestList with the parsed fields through jsonUtil and separately returns the reply's
     * result object.
     */
    public JSONObject getRequestFields(ArrayList<Properties> requestList,
                                       String requestId, String htmlDescription) throws ResponseFailureException {
        JSONObject resultObject = null;
        String response = null;
        String url = null;

        try {
            url = apiUtil.getRequestFieldsUrl(requestId);
            response = apiUtil.getSubGetOperationResponse(url);
            resultObject = jsonUtil.getResultObject(response);
            jsonUtil.parseRequestFieldResult(requestList, response, htmlDescription);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }

    public void getAccountDetails(ArrayList<Properties> accountList,
                                  String accountId) throws ResponseFailureException {
        String response = null;
        String url = null;

        try {
            url = apiUtil.getaccountDetailsUrl(accountId);
            response = apiUtil.getSubGetOperationResponse(url);
            // The return value is not kept; accountList, filled on the next line, is the method's
            // output.
            jsonUtil.getResultObject(response);
            jsonUtil.parseRequestFieldAccountResult(accountList, response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Returns optimized request details from the given details
     *
     * @param requestDetails Request details received from server
     * @return A JSONObject containing the optimized requestdetails
     */
    public JSONObject getOptimizedRequestDetails(
            ArrayList<Properties> requestDetails) {
        return jsonUtil.parseRequestDetails(requestDetails);
    }

    /**
     * Return attachments associated with the given details
     *
     * @param requestDetails RequestDetails received from server
     * @return An ArrayList of attachments available
     */
    public ArrayList<Properties> getAttachments(Properties requestDetails) {
        // The attachments property holds JSON array text; it yields one Properties per file, an
        // empty list for an empty array, and null when the property is absent or the text does not
        // parse.
        try {
            // get attachments
            String attachmentArray = requestDetails
                    .getProperty(getString(R.string.attachments_api_key));
            if (attachmentArray != null) {
                ArrayList<Properties> attachments = new ArrayList<>();
                JSONArray attachmentArrayObject = new JSONArray(
                        attachmentArray);
                int totalAttachments = attachmentArrayObject.length();
                for (int index = 0; index < totalAttachments; index++) {
                    JSONObject fileObject = attachmentArrayObject
                            .getJSONObject(index);
                    Properties file = jsonUtil.getProperties(fileObject);
                    attachments.add(file);
                }
                return attachments;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    public String getRequestViewURL(String requestId) {
        String requestViewUrl = null;
        try {
            requestViewUrl = apiUtil.getRequestWebviewUrl(requestId);
        } catch (Exception e) {
            handleException(e);
        }
        return requestViewUrl;
    }

    /**
     * Starts the login screen with CLEAR_TOP and NEW_TASK, then finishes this activity. finish
     * only schedules the close, so the activity can still serve as the context for clearData
     * afterwards.
     */
    public void logout(Activity activity) {

        Intent intent = new Intent(activity, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        clearData(activity);
    }

    /**
     * Wipes every local table, the preferences, the cache directory and all WebView cookies,
     * storage and saved form data, in that order.
     */
    public void clearData(Activity activity) {
        cursorUtil.clearAllTables();
        appDelegate.clearPreferences();
        clearCache(activity);
        clearBrowserCache();
    }

    /**
     * Clears offline data stored by application
     *
     * @param context Object of current state
     */
    public void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            // deleteDir removes the cache directory itself after its contents, not just the files
            // inside it.
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file
     *
     * @param dir Directory to be deleted
     * @return true if the directory is deleted
     */
    private boolean deleteDir(File dir) {
        boolean deleted = false;
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (String child : children) {
                    boolean success = deleteDir(new File(
                            dir, child));
                    if (!success) {
                        return deleted;
                    }
                }
            }
            deleted = dir.delete();
        }
        return deleted;
    }

    /**
     * Clears the recent WebView cache
     */
    @SuppressWarnings("deprecation")
    public void clearBrowserCache() {

        // On Lollipop and later cookies are removed asynchronously and flush writes the change to
        // storage; older versions go through CookieSyncManager, which has to exist before
        // CookieManager is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(appDelegate);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeExpiredCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        // A throwaway WebView on the application context clears the cache shared by all WebViews;
        // clearCache(true) also removes disk files. Creating it has to happen on the UI thread.
        WebView mWebView = new WebView(appDelegate);
        mWebView.clearFormData();
        mWebView.clearCache(true);
        mWebView.clearHistory();

        // Removes saved form data and stored HTTP auth and site credentials that the browser views
        // kept.
        WebViewDatabase mWebdb = WebViewDatabase.getInstance(appDelegate);
        mWebdb.clearFormData();
        mWebdb.clearHttpAuthUsernamePassword();
        mWebdb.clearUsernamePassword();

        WebStorage.getInstance().deleteAllData();
    }

    public String logoutServer() throws ResponseFailureException {
        String response = null;
        try {
            response = apiUtil.logoutResponse();
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return response;
    }

    /**
     * Parses a reply the caller already holds, with no network call; returns null if parsing
     * throws.
     */
    public ArrayList<Properties> getConversations(String response) {
        ArrayList<Properties> conversationList = null;
        try {
            // parser the result response
            conversationList = jsonUtil.parseConversationResult(response);
        } catch (Exception e) {
            handleException(e);
        }
        return conversationList;
    }

    public Properties getResolution(String requestId) throws ResponseFailureException {
        Properties resolution = new Properties();
        String url;
        String response;
        JSONObject completObject, result, resultObject;
        try {
            url = apiUtil.getResolutionUrl(requestId);
            response = apiUtil.getSubGetOperationResponse(url);
            completObject = jsonUtil.getResultDetailObject(response);
            // A reply without a result object throws on the status check and the method returns
            // null.
            result = completObject.optJSONObject(getString(R.string.result_api_key));
            // Success gives the resolution details as Properties; any other status becomes a
            // ResponseFailureException with the server message.
            if (result.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                resultObject = result.optJSONObject(getString(R.string.resolution_details_key));
                resolution = jsonUtil.getProperties(resultObject);
            } else {
                throw new ResponseFailureException(result.optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
            resolution = null;
        }
        return resolution;
    }

    public Properties addResolution(String requestId, String resolutionText, String resolutionDiv)
            throws ResponseFailureException {
        JSONObject result, resultObject;
        try {
            String url = apiUtil.getAddResolutionUrl(requestId,
                    resolutionText, resolutionDiv);
            String response = apiUtil.getResponse(url);
            result = jsonUtil.getResultObject(response);
            // Unlike getResolution, a non-success status here does not throw; the method falls
            // through and returns null.
            if (result.optString(getString(R.string.status_api_key))
                    .equalsIgnoreCase(getString(R.string.success_api_key))) {
                resultObject = result
                        .optJSONObject(getString(R.string.resolution_details_key));
                return jsonUtil.getProperties(resultObject);
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    public JSONObject addRequest(String title,
                                 String description, String supportRep, String businessUnitName, boolean isSubRequest)
            throws ResponseFailureException {
        JSONObject resultDetailObject = null;
        String url;
        String response;

        try {
            // This overload builds the request-only URL with supportRep and does not branch on
            // isSubRequest.
            url = apiUtil.getAddRequestOnlyUrl(businessUnitName,
                    supportRep, title, description);
            response = apiUtil.getResponse(url);
            resultDetailObject = jsonUtil
                    .getAddRequestsResultDetailObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultDetailObject;

    }

    public JSONObject addRequest(String title,
                                 String description, String requester, String emailId,
                                 String businessUnitName, boolean isSubRequest)
            throws ResponseFailureException {
        JSONObject resultDetailObject = null;
        String url;
        String response;

        try {
            // isSubRequest selects the URL that also carries the requester's email; otherwise the
            // request-only URL is used.
            if (isSubRequest) {
                url = apiUtil.getAddRequestUrl(businessUnitName,
                        requester, emailId, title, description);
            } else {
                url = apiUtil.getAddRequestOnlyUrl(businessUnitName,
                        requester, title, description);
            }
            response = apiUtil.getResponse(url);
            return jsonUtil
                    .getAddRequestsResultDetailObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultDetailObject;

    }

    /**
     * Sends the edited fields inside the URL, returns the result object under the result key and
     * the first updated request under the details key, and updates the cached row. The returned
     * map is never null but can be empty or partial after a failure.
     */
    public HashMap<String, JSONObject> editRequest(String requestId, Properties properties)
            throws ResponseFailureException {
        HashMap<String, JSONObject> requestPropertiesList = new HashMap<>();
        JSONObject compObj, results, requests, request;
        String url;
        String response;
        String inputdata;
        try {
            inputdata = jsonUtil.constructEditRequest(properties);
            url = apiUtil.getUpdateRequestUrl(requestId, inputdata);
            response = apiUtil.getResponse(url);
            compObj = jsonUtil.getResultDetailObject(response);
            results = compObj.optJSONObject(getString(R.string.result_api_key));
            requestPropertiesList.put(getString(R.string.result_api_key),
                    results);
            requests = results.optJSONObject(getString(R.string.requests_api_key));
            if (requests != null) {
                // A reply without a request array throws here; the catch leaves the map holding
                // only the result entry.
                request = requests.optJSONArray(getString(R.string.request_api_key))
                        .optJSONObject(0);
                requestPropertiesList.put(getString(R.string.details_api_key),
                        request);
                if (request != null) {
                    cursorUtil.updateRequest(requestId, request);
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return requestPropertiesList;
    }

    public Properties editResolution(String editString, String requestId) throws ResponseFailureException {
        Properties resultProperties = null;
        try {
            String url = apiUtil.getEditResolutionUrl(requestId, editString);
            // editString is sent twice, once in the URL and once wrapped as the inputData form
            // field.
            String inputdata = jsonUtil.constructAddResolution(editString);
            String response = apiUtil.getResponse(url, getInputData(inputdata));
            resultProperties = jsonUtil.getResultProperties(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultProperties;
    }

    /**
     * Wraps the JSON text as a single inputData form pair; assignRequests and closeRequests append
     * ID pairs to the returned list.
     */
    public ArrayList<NameValuePair> getInputData(String inputdata) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        BasicNameValuePair param = new BasicNameValuePair(getString(R.string.inputData_key), inputdata);
        params.add(param);
        return params;
    }

    public String getDate(String rawDateValue) {
        return jsonUtil.getDate(rawDateValue);
    }

    public String getDate(long dateInMString) {
        return jsonUtil.getDate(dateInMString);
    }

    public String getConversation(String requestId, String conversationId,
                                  String folderType, boolean threadConversation) throws ResponseFailureException {
        String url;
        String response = null;
        try {
            // Thread conversations use their own URL; both variants are fetched the same way and
            // the raw reply is returned, or null after a non-server failure.
            if (threadConversation) {
                url = apiUtil.getThreadConversationUrl(requestId,
                        conversationId, folderType);
            } else {
                url = apiUtil.getConversationUrl(requestId, conversationId,
                        folderType);
            }
            response = apiUtil.getSubGetOperationResponse(url);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Only builds the URL, with viewSource in the folder-type position, and does not fetch it.
     */
    public String getConversationURL(String requestID, String conversationID, String viewSource) {
        return apiUtil.getConversationUrl(requestID, conversationID, viewSource);
    }

    /**
     * Formats with the date_time_format resource in the device's default time zone; a null Long
     * throws NullPointerException when unboxed.
     */
    public String longToDate(Long dateTime) {
        Date currentDate = new Date(dateTime);
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_time_format));
        return formatter.format(currentDate);
    }

    public String getDueDate(String dueDate) {
        // An empty due date becomes the no_due_date text; null throws.
        return (dueDate.length() == 0) ? getString(R.string.no_due_date) : dueDate;
    }


    public JSONObject getHistory(String requestId) throws ResponseFailureException {
        JSONObject historyObject = null;
        try {
            String url = apiUtil.getHistoryUrl(requestId);
            String response = apiUtil.getSubGetOperationResponse(url);
            historyObject = jsonUtil.getResultObject(response);
            // The history list is replaced only on success; the result object is returned either
            // way, and a non-server failure returns null and leaves the list as it was.
            if (historyObject.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                ArrayList<JSONObject> history = jsonUtil.parseHistory(response);
                setHistoryList(history);
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception ex) {
            handleException(ex);
            historyObject = null;
        }
        return historyObject;
    }

    /**
     * Reads the field list for the business unit and turns each value into an object with a name
     * and a cost per hour.
     */
    public ArrayList<JSONObject> getAllTechnicians(String businessUnit) throws ResponseFailureException {
        ArrayList<JSONObject> technicians = new ArrayList<>();
        JSONObject fieldList;
        try {
            String url = apiUtil.getFieldDetailsUrl(businessUnit, getString(R.string.support_rep_cost));
            String response = apiUtil.getResponse(url);
            JSONObject result = jsonUtil.getResultObject(response);
            if ((fieldList = result
                    .optJSONObject(getString(R.string.field_list_api_key))) != null) {
                try {
                    Iterator<String> keys = fieldList.keys();
                    while (keys.hasNext()) {
                        String current_key = keys.next();
                        String current_value = (String) fieldList.get(current_key);
                        // Splits on commas and equals signs and uses positions 1 and 3, so a value
                        // like a=Alice,b=25 gives name Alice and cost 25. A value with fewer than
                        // four parts throws, and the outer catch returns the technicians gathered
                        // so far.
                        String[] technicianName_values = current_value
                                .split("[,=]");
                        JSONObject technician = new JSONObject();
                        technician
                                .put(getString(R.string.name_tech_key),
                                        technicianName_values[1]);
                        technician
                                .put(getString(R.string.costperhour_tech_key),
                                        technicianName_values[3]);
                        technicians.add(technician);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return technicians;
    }

    /**
     * Same parsing as getAllTechnicians, position 1 giving the rate name and position 3 its cost,
     * but fetched through the rate-type URL for the request.
     */
    public ArrayList<JSONObject> getRateType(String businessUnit, String reqId) throws ResponseFailureException {
        ArrayList<JSONObject> rateType = new ArrayList<JSONObject>();
        JSONObject fieldList;
        try {
            String url = apiUtil.getRateTypeUrl(businessUnit, getString(R.string.ratetype_api_key), reqId);
            String response = apiUtil.getResponse(url);
            JSONObject result = jsonUtil.getResultObject(response);
            if ((fieldList = result
                    .optJSONObject(getString(R.string.field_list_api_key))) != null) {
                try {
                    Iterator<String> keys = fieldList.keys();
                    while (keys.hasNext()) {
                        String current_key = keys.next();
                        String current_value = (String) fieldList.get(current_key);
                        String[] rateType_values = current_value.split("[,=]");
                        JSONObject rate = new JSONObject();
                        rate
                                .put(getString(R.string.name_rate_key),
                                        rateType_values[1]);
                        rate
                                .put(getString(R.string.costperhour_tech_key),
                                        rateType_values[3]);
                        rateType.add(rate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return rateType;
    }

    /**
     * Posts the site and group as inputData and returns the parsed technicians, or null after a
     * non-server failure.
     */
    public ArrayList<JSONObject> getAssignTechnicians(String siteName, String groupId) throws ResponseFailureException {
        ArrayList<JSONObject> technicians = null;
        String url;
        String response;
        String inputdata;
        try {
            url = apiUtil.getTechniciansUrl();
            inputdata = jsonUtil.constructGetTechnician(siteName, groupId);
            response = apiUtil.getResponse(url, getInputData(inputdata));
            technicians = jsonUtil.parseTechnicians(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return technicians;
    }

    public String getTechnicians(String groupName, String businessUnitName)
            throws ResponseFailureException {
        JSONObject fieldList;
        String fieldListValues = null;
        try {
            String url = apiUtil.getSupportRepUrl(businessUnitName,
                    getString(R.string.technician_api_key), groupName);
            String response = apiUtil.getResponse(url);
            JSONObject result = jsonUtil.getResultObject(response);
            fieldList = result
                    .optJSONObject(getString(R.string.field_list_api_key));
            // A reply without a field list throws here and the method returns null instead of JSON
            // text.
            fieldListValues = fieldList.toString();
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return fieldListValues;
    }

    /**
     * Fills the caller's TreeMap, which keeps entries sorted by key; on failure the map keeps
     * whatever was already added.
     */
    public void subCategory_get(String category, TreeMap<String, String> subCategorylist)
            throws ResponseFailureException {
        try {
            String url = apiUtil.getSubCategoryUrl(category);
            String response = apiUtil.getResponse(url);
            jsonUtil.parseSubCategoryResult(response, subCategorylist);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void item_get(String subCategory, TreeMap<String, String> subCategorylist)
            throws ResponseFailureException {
        try {
            String url = apiUtil.getItemUrl(subCategory);
            String response = apiUtil.getResponse(url);
            jsonUtil.parseItemResult(response, subCategorylist);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public ArrayList<JSONObject> getGroups() throws ResponseFailureException {
        ArrayList<JSONObject> groups = new ArrayList<>();
        JSONObject result;
        try {
            String url = apiUtil.getAllTechniciansUrl();
            String response = apiUtil.getResponse(url);
            result = jsonUtil.getResultObject(response);
            // A failed status throws with the server message; any other failure returns an empty
            // list, so callers never get null.
            if (result.optString(getString(R.string.status_api_key))
                    .equalsIgnoreCase(getString(R.string.success_api_key))) {
                groups = jsonUtil.parseGroups(response);
            } else {
                throw new ResponseFailureException(
                        result.optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
            groups = new ArrayList<>();
        }
        return groups;
    }

    /**
     * Fills both caller-supplied collections from a single reply filtered by site and account.
     */
    public void getSiteTechnician(String siteName,
                                  ArrayList<String> groupList,
                                  HashMap<String, ArrayList<String>> technicianList,
                                  String accountName)
            throws ResponseFailureException {
        try {
            String url = apiUtil.getAllTechniciansUrl();
            String inputData = jsonUtil.constructGetSites(
                    siteName, accountName);
            String response = apiUtil.getSubGetOperationResponse(url,
                    getInputData(inputData));
            jsonUtil.parseSiteTechnicianResult(response, groupList,
                    technicianList);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void getSiteGroups(String siteName, String accountName,
                              ArrayList<JSONObject> groupList) throws ResponseFailureException {
        try {
            String url = apiUtil.getAllTechniciansUrl();
            // The not_assigned label stands for no site, so it is sent as an empty site name.
            String inputdata = siteName.equals(
                    getString(R.string.not_assigned)) ? "" : siteName;
            inputdata = jsonUtil.constructGetSites(inputdata, accountName);
            String response = apiUtil.getSubGetOperationResponse(url,
                    getInputData(inputdata));
            jsonUtil.parseSiteGroupResult(response, groupList);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Same not-assigned mapping as getSiteGroups, but it uses the all-site-group URL, the
     * one-argument input builder and a plain response call, and fills a TreeMap.
     */
    public void group_get(String siteName, TreeMap<String, String> groupList)
            throws ResponseFailureException {
        try {
            String url = apiUtil.getAllSiteGroupUrl();
            String inputdata = siteName.equals(
                    getString(R.string.not_assigned)) ? "" : siteName;
            inputdata = jsonUtil.constructGetSites(inputdata);
            String response = apiUtil.getResponse(url,
                    getInputData(inputdata));
            jsonUtil.parseSiteGroupResult(response, groupList);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void technician_get(String siteName, String groupId,
                               TreeMap<String, String> technicianList) throws ResponseFailureException {
        try {
            String url = apiUtil.getTechniciansUrl();
            String inputData = jsonUtil.constructGetTechnician(siteName, groupId);
            String response = apiUtil.getResponse(url,
                    getInputData(inputData));
            jsonUtil.parseTechnicians(response, technicianList);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public JSONObject getNotes(String requestId) throws ResponseFailureException {
        JSONObject notesObject = null;
        try {
            String url = apiUtil.getNotesUrl(requestId);
            String response = apiUtil.getSubGetOperationResponse(url);
            notesObject = jsonUtil.getResultObject(response);
            // Mirrors getHistory: the notes list is refreshed only on success, and a non-server
            // failure returns null without touching it.
            if (notesObject.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                ArrayList<JSONObject> notes = jsonUtil.parseNotes(response);
                setNotesList(notes);
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception ex) {
            handleException(ex);
            notesObject = null;
        }
        return notesObject;
    }

    public void getCategory(ArrayList<String> categoryList,
                            HashMap<String, ArrayList<HashMap<String, ?>>> subCategoryMap,
                            String accountName) throws ResponseFailureException {
        try {
            String url = apiUtil.getCategoryUrl();
            // The category input is built by the technician input builder from the account name
            // alone.
            String inputData = jsonUtil.constructGetTechnician(accountName);
            String response = apiUtil.getSubGetOperationResponse(url,
                    getInputData(inputData));
            jsonUtil.parseCategoryResult(response, categoryList, subCategoryMap);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Assigns a request to the given technician
     *
     * @param requestId    The ID of the request to be assigned
     * @param technician   The technician to be assigned to
     * @param businessUnit The current business unit
     * @return Assignment status
     */
    public JSONObject assignRequest(String requestId, String technician,
                                    String businessUnit) throws ResponseFailureException {
        String url;
        JSONObject resultObject = null;
        String response;
        try {
            // An empty name or the select_message placeholder is sent as "0"; for example an empty
            // string becomes "0" while "Alice" is sent unchanged.
            technician = (technician.length() != 0 && !technician
                    .equals(getString(R.string.select_message))) ? technician
                    : "0";
            url = apiUtil.getAssignRequestUrl(requestId, technician,
                    businessUnit);
            response = apiUtil.getResponse(url);
            resultObject = jsonUtil.getResultObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }

    public JSONObject assignRequests(String technicianName, String group,
                                     ArrayList<String> requestIds) throws ResponseFailureException {
        String url;
        JSONObject resultObject = null;
        String response;
        ArrayList<NameValuePair> parameters;
        try {
            url = apiUtil.getAssignRequestsUrl();
            String inputdata = jsonUtil.constructAssignRequest(technicianName, group);
            parameters = getInputData(inputdata);
            int totalRequests = requestIds.size();
            // One ID pair per request follows the inputData pair; duplicate IDs in the list are
            // sent twice.
            for (int index = 0; index < totalRequests; index++) {
                parameters.add(new BasicNameValuePair("ID", requestIds.get(index)));
            }
            response = apiUtil.getResponse(url, parameters);
            resultObject = jsonUtil.getResultDetailObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }


    public JSONObject addNote(String requestId, String noteId, String note,
                              boolean isPublic, boolean isEdit)
            throws ResponseFailureException {
        JSONObject resultObject = null;
        String url, response;
        try {
            String inputdata = jsonUtil.constructAddNote(note, isPublic);
            // A null noteId adds a new note; any other value edits that note.
            if (noteId == null) {
                url = apiUtil.getAddNoteUrl(requestId, inputdata);
            } else {
                url = apiUtil.getEditNoteUrl(requestId, noteId, inputdata);
            }
            response = apiUtil.getResponse(url);
            resultObject = jsonUtil.getResultObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }

    public JSONObject addWorklogBillableMode(String workOrderID, String technicianname,
                                             String timeEntryType, String executedTime, String description, String workHours,
                                             String workMinutes, String isBillable, String cost, String additionalCost, String rateType, String plantype)
            throws ResponseFailureException {
        JSONObject resultObject = null;
        String url, response;
        try {
            // additionalCost is passed before cost here; a change must keep to the parameter order
            // of constructAddWorklogBillableMode.
            String inputdata = jsonUtil.constructAddWorklogBillableMode(technicianname, timeEntryType,
                    executedTime, description, workHours, workMinutes, isBillable, additionalCost, cost, rateType, plantype);
            url = apiUtil.getAddWorkLogUrl(workOrderID, inputdata);
            response = apiUtil.getResponse(url);
            resultObject = jsonUtil.getResultObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }

    public JSONObject editWorklog(String requestId, String worklogId,
                                  String description, String executedTime, String cost,
                                  String workHours, String workMinutes, String technician)
            throws ResponseFailureException {
        JSONObject resultObject = null;
        String url, response;
        try {
            // The edit is sent through the PUT-style call with the fields as inputData, unlike the
            // billable variant, which carries them in the URL.
            url = apiUtil.getEditWorkLogUrl(requestId, worklogId);
            String inputdata = jsonUtil.constructAddWorklog(description,
                    executedTime, cost, workHours, workMinutes, technician);
            response = apiUtil.getSubPutOperationResponse(url, getInputData(inputdata));
            resultObject = jsonUtil.getResultObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }

    public JSONObject editWorklogBillableMode(String requestId, String worklogId, String technicianname, String timeEntryType,
                                              String executedTime, String description, String workHours, String workMinutes,
                                              String isBillable, String cost, String additionalCost, String rateType, String plantype)
            throws ResponseFailureException {
        JSONObject resultObject = null;
        String url, response;
        try {
            String inputdata = jsonUtil.constructAddWorklogBillableMode(technicianname, timeEntryType,
                    executedTime, description, workHours, workMinutes, isBillable, additionalCost, cost, rateType, plantype);
            // The URL is built from the worklog ID and the input data.
            url = apiUtil.getEditWorkLogUrl(worklogId, inputdata);
            response = apiUtil.getResponse(url);
            resultObject = jsonUtil.getResultObject(response);

        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }

    public JSONObject closeRequest(String requestId)
            throws ResponseFailureException {
        JSONObject resultObject = null;
        String url, response;
        try {
            // Closes one request; a non-server failure is printed and null is returned.
            url = apiUtil.getCloseRequestUrl(requestId);
            response = apiUtil.getResponse(url);
            resultObject = jsonUtil.getResultObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObject;
    }

    public JSONObject closeRequests(String comments,
                                    ArrayList<String> requestIds, String statusName)
            throws ResponseFailureException {
        String url;
        JSONObject resultObject = null;
        String response;
        ArrayList<NameValuePair> parameters;
        try {
            // Sends the comment and target status as inputData followed by one ID pair per
            // request, and returns the result-detail object.
            url = apiUtil.getCloseRequestsUrl();
            String inputdata = jsonUtil.constructCloseRequest(comments,
                    statusName);
            parameters = getInputData(inputdata);
            int totalRequests = requestIds.size();
            for (int index = 0; index < totalRequests; index++) {
                parameters.add(new BasicNameValuePair("ID", requestIds.get(index)));
            }
            response = apiUtil.getResponse(url, parameters);
            resultObject = jsonUtil.getResultDetailObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObject;
    }

    public JSONObject markAsBillableOrNonBillable(String workOrderId, String comment,
                                                  String unbillworklogList, String billStatus)
            throws ResponseFailureException {
        JSONObject resultObject = null;
        String url, response;
        try {
            // Sends the comment, worklog list and bill status through the PUT-style call and
            // returns the result object.
            url = apiUtil.getMarkAsBillableOrNonBillableUrl(workOrderId);
            String inputdata = jsonUtil.constructMarkAsBillableOrNonBillable(comment,
                    unbillworklogList, billStatus);
            response = apiUtil.getSubPutOperationResponse(url, getInputData(inputdata));
            resultObject = jsonUtil.getResultObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObject;
    }


    public JSONObject editNote(String requestId, String noteId, String note,
                               boolean isPublic, boolean isEdit)
            throws ResponseFailureException {
        JSONObject resultObject = null;
        String url, response;
        try {
            String inputdata = jsonUtil.constructAddNote(note, isPublic);
            // Always uses the edit URL, so noteId has to name an existing note.
            url = apiUtil.getEditNoteUrl(requestId, noteId, inputdata);
            response = apiUtil.getResponse(url);
            resultObject = jsonUtil.getResultObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultObject;
    }

    public Properties deleteNote(String requestId, String noteId)
            throws ResponseFailureException {
        String url, response;
        Properties resultProperties = null;
        try {
            url = apiUtil.getDeleteNoteUrl(requestId, noteId);
            response = apiUtil.getResponse(url);
            resultProperties = jsonUtil.getResultProperties(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultProperties;
    }

    public void getWorkLogs(String requestID, ArrayList<JSONObject> workLogDetails)
            throws ResponseFailureException {
        try {
            // Fetches the raw worklog reply, checks the status and, on success, appends the parsed
            // worklogs to the caller's list; a failed status throws with the server message.
            String response = getWorkLogsResponse(requestID);
            JSONObject result = jsonUtil.getResultObject(response);
            if (result.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                jsonUtil.parseWorklogs(response, workLogDetails);
            } else {
                throw new ResponseFailureException(result.optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public String[] parseTime(Context context, String sourceTime) {
        // The context is not needed for parsing; this overload forwards to the one below.
        return parseTime(sourceTime);
    }

    public String[] parseTime(String sourceTime) {
        // Splits on colons and spaces; when a period is present the hour becomes 24-hour: 02:30 PM
        // gives 14, 12:15 AM gives 0 and 12:05 PM stays 12. The rewritten hour loses leading
        // zeros, and text without a period is returned as split.
        String[] time = sourceTime.split(":|\\ ");
        if (time.length >= 3) {
            int timeInValue = Integer.parseInt(time[0]);
            if (time[2].equalsIgnoreCase(getString(R.string.pm_string))) {
                if (timeInValue != 12) {
                    timeInValue += 12;
                }
            } else {
                if (timeInValue == 12) {
                    timeInValue = 0;
                }
            }
            time[0] = String.valueOf(timeInValue);
        }
        return time;
    }

    public TimePickerDialDialog getTimePicker(TimePickerDialDialog timePicker, Context context, int hourOfDay, int min) {
        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        // In 12-hour mode the hour is mapped for display: 0 shows as 12 AM, 13 as 1 PM and 12 as
        // 12 PM; in 24-hour mode it is passed through unchanged.
        if (!is24HourFormat) {
            timePicker.setPeriod(getString(R.string.am_string));
            if (hourOfDay == 0) {
                hourOfDay = 12;
            } else if (hourOfDay > 12) {
                hourOfDay -= 12;
                timePicker.setPeriod(getString(R.string.pm_string));
            } else if (hourOfDay == 12) {
                timePicker.setPeriod(getString(R.string.pm_string));
            }
        }
        timePicker.setTime(hourOfDay, min);
        timePicker.setIs24HourFormat(is24HourFormat);
        timePicker.setIsVibrationEnabled(false);
        timePicker.setIsShowingHours(true);
        timePicker.setTimeToastEnabled(false);
        timePicker.setDoneButton(appDelegate.getResources().getDrawable(R.drawable.selector_dropdown));
        return timePicker;
    }

    public String getTime(Context context, int hourOfDay, int min) {
        // Builds a 24-hour string first, for example 9 and 5 give 9:05; in 12-hour mode it is
        // reformatted to 09:05 AM, with the marker from the default locale. A parse failure leaves
        // the 24-hour text.
        String timeValue = hourOfDay + ":" + String.format("%02d", min);
        try {
            boolean is24HourFormat = DateFormat.is24HourFormat(context);
            if (!is24HourFormat) {
                SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
                Date date = parseFormat.parse(timeValue);
                timeValue = displayFormat.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeValue;
    }

    public String getTimeSpent(Date cTime, Date rTime) {
        // rTime minus cTime in milliseconds, split into whole days, hours and minutes.
        long different = rTime.getTime() - cTime.getTime();
        long hours = different / (60 * 60 * 1000) % 24;
        long inDays = different / (24 * 60 * 60 * 1000);
        long minutes = (different / (60 * 1000)) % 60;

        // Folds days into hours: 26 hours 5 minutes gives 1 day and 2 hours, so the result is
        // 26:5. Minutes are not zero-padded, and an rTime earlier than cTime gives negative parts.
        hours = (inDays * 24 + hours + minutes / 60);
        return hours + ":" + minutes;
    }

    public void getAdditionalCost(String requestId, String workLogId,
                                  ArrayList<String> additionalCost) throws ResponseFailureException {
        String url;
        String response;
        JSONObject result;
        try {
            url = apiUtil.getAdditionalCost(requestId, workLogId);
            response = apiUtil.getSubGetOperationResponse(url);
            result = jsonUtil.getResultObject(response);
            // Appends the parsed costs to the caller's list only on success; a failed status
            // throws with the server message.
            if (result.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                jsonUtil.parseAdditionalCost(response, additionalCost);
            } else {
                throw new ResponseFailureException(result.optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void getWorkLogDetails(String requestId, String worklogId,
                                  ArrayList<JSONObject> details, ArrayList<String> additionalcost,
                                  ArrayList<JSONObject> technicianDetails) throws ResponseFailureException {
        String url;
        String response;
        JSONObject result;
        try {
            url = apiUtil.getWorkLogDetailsUrl(requestId, worklogId);
            response = apiUtil.getSubGetOperationResponse(url);
            result = jsonUtil.getResultObject(response);
            // One reply fills three caller-supplied lists: worklog details, additional costs and
            // technician details.
            if (result.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                jsonUtil.parseWorklogDetails(response, details, additionalcost, technicianDetails);
            } else {
                throw new ResponseFailureException(result.optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void getWorkLogPermissions(String requestId, ArrayList<JSONObject> technicianPermission) throws ResponseFailureException {
        String url;
        String response;
        JSONObject result;
        try {
            url = apiUtil.getWorkLogPermissionsUrl(requestId);
            response = apiUtil.getSubGetOperationResponse(url);
            result = jsonUtil.getResultObject(response);
            // Fills the caller's list with the worklog permissions for the request, or throws with
            // the server message on a failed status.
            if (result.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                jsonUtil.parseWorklogPermissions(response, technicianPermission);
            } else {
                throw new ResponseFailureException(result.optString(getString(R.string.message_api_key)));
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public String getWorkLogsResponse(String requestID) throws ResponseFailureException {
        String url;
        String response = null;
        try {
            // Returns the raw reply for getWorkLogs to parse, or null after a non-server failure.
            url = apiUtil.getWorkLogsUrl(requestID);
            response = apiUtil.getSubGetOperationResponse(url);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return response;
    }

    /**
     * Gets the Key of the given HashMap
     *
     * @param properties A HashMap just containing one key and value
     * @return The key that is present in the HashMap
     */
    public String getPropertyKey(HashMap<String, String> properties) {
        String returnValue = null;
        // Returns the last key iterated, which is the only key for the single-entry maps built by
        // getProps and related methods; an empty map gives null.
        for (String key : properties.keySet()) {
            returnValue = key;
        }
        return returnValue;
    }

    /**
     * Deletes a request and removes it from the databse
     *
     * @param requestId The ID of the request to be deleted
     * @return The deleted status of the given request ID
     */
    public Properties deleteRequest(String requestId) throws ResponseFailureException {
        String url;
        String response;
        Properties resultProperties = null;
        try {
            url = apiUtil.getDeleteRequestUrl(requestId);
            response = apiUtil.getResponse(url);
            Properties result = jsonUtil.getResultProperties(response);
            // The local row is removed only when the server message contains the word deleted; a
            // reply without a message throws, and the method then returns null.
            if (result != null
                    && result
                    .getProperty(
                            getString(R.string.message_api_key))
                    .contains("deleted")) {
                String whereClause = "WORKORDERID" + "=" + requestId;
                deleteTableRows(DBContract.REQUEST_URI, whereClause, null);
            }
            // The reply is parsed a second time for the return value, so the result does not
            // depend on whether the local delete ran.
            resultProperties = jsonUtil.getResultProperties(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultProperties;
    }

    /**
     * Deletes the requests whose Ids are given
     *
     * @param requestIds An ArrayList containing the request ids to be deleted
     * @return The deletion result status of the given requests
     */
    public JSONObject deleteRequests(ArrayList<String> requestIds) throws ResponseFailureException {
        String url;
        String response;
        JSONObject result = null;
        ArrayList<NameValuePair> parameters;
        try {
            url = apiUtil.getDeleteRequestsUrl();
            parameters = new ArrayList<>();
            int totalRequests = requestIds.size();
            for (int index = 0; index < totalRequests; index++) {
                parameters.add(new BasicNameValuePair("ID", requestIds.get(index)));
            }
            response = apiUtil.getResponse(url, parameters);
            result = jsonUtil.getResultObject(response);
            // Local rows are removed only when the server message contains the word successfully;
            // the returned object is the result-detail part of the same reply.
            if (result != null
                    && result.optString(getString(R.string.message_api_key)).contains("successfully")) {
                StringBuilder whereClause = new StringBuilder();
                for (int index = 0; index < totalRequests; index++) {
                    // Builds a clause such as WORKORDERID='101' OR WORKORDERID='102' so that all
                    // cached rows go in one delete.
                    whereClause.append("WORKORDERID").append("='").append(requestIds.get(index)).append("'");
                    if (index != totalRequests - 1) {
                        whereClause.append(" OR ");
                    }
                }
                deleteTableRows(DBContract.REQUEST_URI, whereClause.toString(),
                        null);
            }
            result = jsonUtil.getResultDetailObject(response);

        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
            result = null;
        }
        return result;
    }

    public JSONObject mergeRequests(ArrayList<String> requestIds) throws ResponseFailureException {
        String url;
        String response;
        JSONObject result = null;
        ArrayList<NameValuePair> parameters;
        try {
            // Sends one ID pair per request, with no inputData pair, and returns the result-detail
            // object; the local table is not changed here.
            url = apiUtil.getMergeRequestsUrl();
            parameters = new ArrayList<>();
            int totalRequests = requestIds.size();
            for (int index = 0; index < totalRequests; index++) {
                parameters.add(new BasicNameValuePair("ID", requestIds.get(index)));
            }
            response = apiUtil.getResponse(url, parameters);
            result = jsonUtil.getResultDetailObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    public String getCurrentSupportRep() {
        return apiUtil.getCurrentSupportRep();
    }

    public Properties pickupRequest(String requestId, String supportRep)
            throws ResponseFailureException {
        String url;
        String response;
        Properties resultProperties = null;
        try {
            // The pickup is sent for the current business unit held on appDelegate.
            url = apiUtil.getPickupRequestUrl(requestId, supportRep,
                    getCurrentBusinessUnit());
            response = apiUtil.getResponse(url);
            resultProperties = jsonUtil.getResultProperties(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultProperties;
    }

    public JSONObject pickupRequests(ArrayList<String> requestIds) throws ResponseFailureException {
        String url;
        String response;
        JSONObject result = null;
        ArrayList<NameValuePair> parameters;
        try {
            // Bulk pickup: IDs only, no inputData, result-detail object returned and no local
            // update.
            url = apiUtil.getPickupRequestsUrl();
            parameters = new ArrayList<>();
            int totalRequests = requestIds.size();
            for (int index = 0; index < totalRequests; index++) {
                parameters.add(new BasicNameValuePair("ID", requestIds.get(index)));
            }
            response = apiUtil.getResponse(url, parameters);
            result = jsonUtil.getResultDetailObject(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    /**
     * Delete the work log with the given WorkLogID
     *
     * @param requestId    WorkOrderID on which the worklog is created
     * @param workLogId    WorkLogID which we need to delete
     * @return The deletion result status of the given worklog
     */
    public String deleteWorkLog(String requestId, String workLogId)
            throws ResponseFailureException {
        String response = null;
        String url;
        try {
            // Only the worklog ID goes into the URL; the raw reply is returned for the caller to
            // inspect.
            url = apiUtil.getDeleteWorklogUrl(workLogId);
            response = apiUtil.getResponse(url);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return response;
    }

    /**
     * Searches for requesters matching the given string
     *
     * @param searchString     Name to be searched for
     * @param businessUnitName Current business unit name
     * @return A list of matching requesters, a message from the server, "0" if no requester matches,
     * or null on failure
     */
    public Object getRequester(String searchString, String businessUnitName) throws ResponseFailureException {
        Object result = null;
        String url;
        JSONObject operationObject, resultObject;
        String response;
        JSONArray detailArray;
        try {
            // The result is either a list of matching contacts, the server message when a success
            // reply has no contact array, or "0" when the server reports no requester by that
            // name, so callers test the type before using it.
            url = apiUtil.getRequesterUrl(searchString, businessUnitName);
            response = apiUtil.getResponse(url);
            operationObject = jsonUtil.getOperation(response);
            resultObject = jsonUtil.getResultObject(operationObject);
            if (resultObject.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                detailArray = jsonUtil.getContactArray(resultObject);
                if (detailArray != null) {
                    result = jsonUtil.getPropertyList(detailArray);
                } else {
                    result = resultObject.optString(getString(R.string.message_api_key));
                }
            } else {
                // Only the no-requester failure turns into "0"; any other failed status throws
                // with the server message.
                if (resultObject.optString(getString(R.string.status_api_key))
                        .equalsIgnoreCase("Failed")
                        && resultObject.optString("message").contains("No requester is having Name:")) {
                    result = "0";
                } else {
                    throw new ResponseFailureException(resultObject.optString(getString(R.string.message_api_key)));
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
            result = null;
        }
        return result;
    }

    public ArrayList<Properties> getSummary() throws ResponseFailureException {
        try {
            String url = apiUtil.getCustomViewsUrl();
            String response = apiUtil.getResponse(url);
            Object viewResult = jsonUtil.parseCustomViewResult(response);
            // Keeps only views that carry a COUNT property; if the parser returns anything other
            // than a list, or the call fails, the result is null.
            if (viewResult instanceof ArrayList) {
                ArrayList<Properties> viewList = (ArrayList<Properties>) viewResult;
                ArrayList<Properties> summary = new ArrayList<>();
                int totalView = viewList.size();
                for (int index = 0; index < totalView; index++) {
                    Properties props = viewList.get(index);
                    if (props.containsKey("COUNT")) {
                        summary.add(props);
                    }
                }
                return summary;
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * Replies the given request with enters values
     *
     * @param requestId        Id of the request to be replied to
     * @param threadId         The conversation Id of the request, or null to reply to the request itself
     * @param recipients       Specifies the recipients of the reply
     * @param subCc            Specifies the Cc recipients of the reply
     * @param contentsSubject  Subject of the reply
     * @param contentsContent  Content of the reply
     * @param includeAllThread If true then will include all the thread with the current reply
     * @param isForward        Specifies if the reply is forwarded or not
     * @param notifyOrReq      Specifies if the thread is notification or request
     * @return Status of the reply, or null on failure
     */
    public Properties replyRequest(String requestId, String threadId,
                                   String recipients, String subCc, String contentsSubject,
                                   String contentsContent, boolean includeAllThread,
                                   boolean isForward, String notifyOrReq)
            throws ResponseFailureException {
        Properties resultProperties = null;
        try {
            String inputData;
            String includeThread;
            String url;
            // The server expects yes or no for including the thread.
            if (includeAllThread) {
                includeThread = "yes";
            } else {
                includeThread = "no";
            }
            // Without a thread ID the reply goes to the request itself, so the request reply or
            // forward type is used whatever notifyOrReq held.
            if (threadId == null) {
                if (isForward) {
                    notifyOrReq = getString(R.string.reqforward_api_key);
                } else {
                    notifyOrReq = getString(R.string.reqreply_api_key);
                }
            } else {
                // Inside a thread, a workorder type keeps the request reply or forward type and
                // any other type uses the notification one; a null type is passed on unchanged.
                if (notifyOrReq != null) {
                    if (notifyOrReq.equalsIgnoreCase(getString(R.string.workorder_api_key))) {
                        if (isForward) {
                            notifyOrReq = getString(R.string.reqforward_api_key);
                        } else {
                            notifyOrReq = getString(R.string.reqreply_api_key);
                        }
                    } else {
                        if (isForward) {
                            notifyOrReq = getString(R.string.notifyforward_api_key);
                        } else {
                            notifyOrReq = getString(R.string.notifyreply_api_key);
                        }
                    }
                }
            }
            inputData = jsonUtil.constructReplyRequest(includeThread, notifyOrReq);
            // The reply URL is built first and then passed through getReplyUrl before the
            // recipients, subject and content are uploaded.
            url = apiUtil.getReplyRequestUrl(requestId, threadId, inputData);
            url = apiUtil.getReplyUrl(url);
            String response = apiUtil.getUploadResponse(url, recipients, subCc,
                    contentsSubject, contentsContent);
            resultProperties = jsonUtil.getResultProperties(response);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return resultProperties;

    }

    public void getSites(ArrayList<String> accountList,
                         HashMap<String, ArrayList<String>> siteList)
            throws ResponseFailureException {
        try {
            String url = apiUtil.getSitesUrl();
            String inputdata = jsonUtil.constructSite();
            String response = apiUtil.getSubGetOperationResponse(url,
                    getInputData(inputdata));
            JSONObject result = jsonUtil.getResultObject(response);
            // Fills the two collections only on success; unlike getWorkLogs, a failed status is
            // not turned into an exception.
            if (result.optString(getString(R.string.status_api_key)).equalsIgnoreCase(
                    getString(R.string.success_api_key))) {
                jsonUtil.parseAccountSiteResult(response, accountList, siteList);
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }

    }

    /**
     * These accessors and setters only forward to appDelegate; setServer stores name, protocol and
     * port together.
     */
    public String getServer() {
        return appDelegate.server;
    }

    public String getDomain() {
        return appDelegate.domain;
    }

    public String getServerUrl() {
        return appDelegate.getServerUrl();
    }

    public String getServerPort() {
        return appDelegate.serverPort;
    }

    public String getServerProtocol() {
        return appDelegate.serverProtocol;
    }

    public String getLoginEmailId() {
        return appDelegate.loginEmailId;
    }

    public void setServer(String servername,
                          String serverProtocol, String serverPort) {
        appDelegate.setServerDetails(servername, serverProtocol, serverPort);
    }

    public void setLoginEmailId(String username) {
        appDelegate.setLoginEmailId(username);
    }

    public void setDomain(String domain) {
        appDelegate.setDomain(domain);
    }

    public boolean isIpAdd() {
        boolean isIpAdd = false;
        String server = appDelegate.server;
        String[] serverNumbers = null;
        if (appDelegate.domain.equals("")) {
            serverNumbers = server.split("\\.");
            try {
                for (int i = 0; i < serverNumbers.length; i++) {
                    Integer.parseInt(serverNumbers[i]);
                }

                isIpAdd = true;
            } catch (NumberFormatException e) {
                isIpAdd = false;
            }
        }
        return isIpAdd;
    }

    public String getPermissionStatus() throws ResponseFailureException {
        String permissionStatus;
        try {
            JSONObject permissionObject = getPermissions();
            JSONObject resultObject = permissionObject
                    .optJSONObject(getString(R.string.result_api_key));
            // A failed status returns the server message; a reply without details returns the
            // fetch-error text; otherwise parsePermissions decides.
            if (resultObject.optString(getString(R.string.status_api_key))
                    .equalsIgnoreCase("failed")) {
                permissionStatus = resultObject
                        .optString(getString(R.string.message_api_key));
            } else {
                JSONObject permissions = permissionObject
                        .optJSONObject(getString(R.string.details_api_key));
                if (permissions == null) {
                    permissionStatus = getString(R.string.permissions_fetch_error);
                } else {
                    permissionStatus = parsePermissions(permissions);
                }
            }
            return permissionStatus;
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            permissionStatus = getString(R.string.server_connect_error_message);
            return permissionStatus;
        }

    }

    public void setAccountServer(String accountServer, String serviceName, boolean saml) {
        appDelegate.setAccServerDetails(accountServer, serviceName, saml);
    }

    public boolean pingServer() {
        Socket sock = new Socket();
        boolean returnVal = false;
        try {
            // A port that is not a number throws inside the try and the method returns false; the
            // connect waits at most 5000 milliseconds, and because it blocks it cannot run on the
            // main thread.
            SocketAddress addres = new InetSocketAddress(appDelegate.server, Integer.parseInt(appDelegate.serverPort));
            sock.connect(addres, 5000);
            returnVal = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The socket is closed whether or not the connect succeeded.
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnVal;
    }

    public Typeface getTypeFace(String fontName) {
        // The first request for a font path loads it from assets and caches it; later requests
        // return the cached instance.
        Typeface font = fonts.get(fontName);
        if (font == null) {
            font = Typeface.createFromAsset(AppDelegate.delegate.getAssets(), fontName);
            fonts.put(fontName, font);
        }
        return font;
    }

    public ArrayList<JSONObject> getNotesList() {
        return notesList;
    }

    public void setNotesList(ArrayList<JSONObject> notesList) {
        // A null list is treated as empty, so the stored list is never set to null by this method.
        if (notesList == null) {
            notesList = new ArrayList<>();
        }
        // After the first call the stored list object is kept and refilled, so adapters holding
        // the result of getNotesList see the new notes; the first call keeps the caller's own
        // list.
        if (this.notesList != null) {
            this.notesList.clear();
            this.notesList.addAll(notesList);
        } else {
            this.notesList = notesList;
        }
    }

    public ArrayList<JSONObject> getHistoryList() {
        return historyList;
    }

    public void setHistoryList(ArrayList<JSONObject> historyList) {
        // Same handling as setNotesList: null becomes empty, and after the first call the existing
        // list object is cleared and refilled.
        if (historyList == null) {
            historyList = new ArrayList<>();
        }
        if (this.historyList != null) {
            this.historyList.clear();
            this.historyList.addAll(historyList);
        } else {
            this.historyList = historyList;
        }
    }

    /**
     * convert DP into Pixel
     *
     * @param dp
     * @param context
     * @return
     */
    public float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android treats 160 dpi as the baseline density, so 10 dp on a 480 dpi screen gives 30
        // px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * convert Pixel into DP
     *
     * @param px
     * @param context
     * @return
     */
    public float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The inverse of convertDpToPixel: 30 px on a 480 dpi screen gives 10 dp.
        return px / (metrics.densityDpi / 160f);
    }


    public String getExtnDirectoryName(String fileExtn) {

        String dirName = "documents";
        // Only pdf, in any case, gets its own folder name; any other extension, or null, maps to
        // documents.
        if (fileExtn != null && fileExtn.equalsIgnoreCase("pdf")) {
            dirName = "pdf";
        }
        return dirName;
    }

    /**
     * Makes sure the app folder and then the named subfolder exist, creating each with a single
     * mkdir, and returns the full path; it returns null when storage is not writable or either
     * folder cannot be made.
     */
    public String getDirectory(String fileExtn, String appName) {
        String valueStr = null;
        boolean status = false;
        StringBuilder directory = getExternalStorageDirectory(appName);
        if (directory != null) {
            status = isDirExists(directory);
            if (status) {
                directory.append("/");
                directory.append(fileExtn);
                status = isDirExists(directory);
            }
            if (status) {
                valueStr = directory.toString();
            }
        }
        return valueStr;
    }

    public StringBuilder getExternalStorageDirectory(String appName) {
        boolean status = isExternalStorageAvailable();
        StringBuilder directory = null;
        if (status) {
            directory = getStorageDirectory(appName);
        }
        return directory;
    }

    /**
     * Uses mkdir, not mkdirs, so the parent has to exist already; an existing plain file at the
     * path also counts as present.
     */
    public boolean isDirExists(StringBuilder fileName) {
        File dir = new File(fileName.toString());
        boolean success = dir.exists();
        if (!success) {
            success = dir.mkdir();
        }
        return success;
    }

    public boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable, mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other
            // states, but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // Only the writable flag is returned, so read-only media gives false even though it can be
        // read.
        return mExternalStorageWriteable;
    }

    public StringBuilder getStorageDirectory(String appName) {
        // Appends the app name to the external storage root with a slash, for example
        // root/AppName.
        return new StringBuilder(Environment.getExternalStorageDirectory() + "/" + appName);
    }

    public String getFileName(String filePath) {
        // Returns the text after the last slash, so a/b/c.pdf gives c.pdf; a path without a slash
        // is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
        return filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
    }

    public String samlAuthentication() {
        String result = null;
        try {
            // POSTs with no parameters to the SAML authentication path on the stored server and
            // returns the raw reply, or null on any failure.
            String url = appDelegate.getServerUrl() + apiUtil.getString(R.string.url_saml_authentication);
            result = apiUtil.getPostResponse(url, null);
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    public String displayErrorMessage(JSONObject result) {
        StringBuilder message = new StringBuilder();
        String key;
        // Builds one line per key, such as Request ID : 101 - message. An empty object makes
        // names() return null, but the size is 0, so the loop never touches it and the result is
        // an empty string.
        JSONArray keyArray = result.names();
        int size = result.length();
        for (int i = 0; i < size; i++) {
            try {
                key = (String) keyArray.get(i);
                message.append("Request ID : ").append(key);
                message.append(" - ").append(result.optString(key)).append("\n");
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return message.toString();
    }

    public static String enCodeString(String value) {
        String encodedValue = null;
        try {
            // UTF-8 is supported on every Java platform, so the catch is not reached in practice;
            // spaces become plus signs, for example Sales Team gives Sales+Team, and a null value
            // throws.
            encodedValue = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedValue;
    }

    public QuickAction getQuickAction(Context context) {
        QuickAction quickAction = new QuickAction(context);
        ActionItem pickUpItem = null, closeItem = null, deleteItem = null;
        Resources resource = context.getResources();
        boolean setNullAction = true;
        // Items are added in a fixed order, pickup, close, then delete, each only if the loaded
        // permissions allow it.
        if (permissions.getAssigningTechnician()) {
            pickUpItem = getActionItem(R.string.pickup, resource, R.drawable.ic_pickup_icon);
            quickAction.addActionItem(pickUpItem);
            setNullAction = false;
        }
        if (permissions.getClosingRequest()) {
            closeItem = getActionItem(R.string.close, resource, R.drawable.ic_close_icon);
            quickAction.addActionItem(closeItem);
            setNullAction = false;
        }
        if (permissions.getDeleteRequests()) {
            deleteItem = getActionItem(R.string.delete, resource, R.drawable.ic_delete_icon);
            quickAction.addActionItem(deleteItem);
            setNullAction = false;
        }
        // When no action is permitted the method returns null, so callers have to check before
        // showing the popup.
        if (setNullAction) {
            quickAction = null;
        }
        return quickAction;
    }

    /**
     * This is a general builder. It is used for the pickup, close and delete items alike.
     */
    private ActionItem getActionItem(int titleResId, Resources resource, int iconResId) {
        ActionItem item = new ActionItem();
        item.setTitle(resource.getString(titleResId));
        // Each item starts selected with white text and the given icon, and the title is read from
        // the context's resources.
        item.setSelected(true);
        item.setTextColor(resource.getColor(R.color.white));
        Drawable icon = resource.getDrawable(iconResId);
        item.setIcon(icon);
        return item;
    }

    public void setClickListener(LinearLayout selectionImage, final int selectionId) {
        final LinearLayout parentLayout = (LinearLayout) selectionImage.getParent().getParent();
        selectionImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });
    }

    public void getGroupsSite(String siteName, ArrayList<JSONObject> groupList) throws ResponseFailureException {

        try {
            String url = apiUtil.getAllSiteGroupUrl();
            // The literal Not Assigned stands for no site and is sent as an empty site name before
            // the group request is posted.
            String inputdata = siteName.equals("Not Assigned") ? "" : siteName;
            inputdata = jsonUtil.constructGetSites(inputdata);
            String response = apiUtil.getResponse(url, getInputData(inputdata));
            jsonUtil.parseSiteGroupResult(response, groupList);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
    }

    public ArrayList<Properties> getAllConversations(String requestID) throws ResponseFailureException {
        // Never returns null: failures or a null parse give an empty list, while server errors are
        // rethrown.
        ArrayList<Properties> conversations = new ArrayList<>();
        String url = apiUtil.getAllConversationUrl(requestID);
        try {
            String response = apiUtil.getResponse(url);
            ArrayList<Properties> result = jsonUtil.parseConversationResult(response);
            if (result != null) {
                conversations.addAll(result);
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return conversations;
    }

    public Properties getSingleConversationDetails(String requestId, String conversationId) {
        String url = apiUtil.getSingleConversationUrl(requestId, conversationId);
        try {
            String response = apiUtil.getResponse(url);
            ArrayList<Properties> conversation = jsonUtil.parseConversationResult(response);
            // Only the first parsed entry is returned; an empty or failed parse gives null.
            if (conversation != null && conversation.size() != 0) {
                return conversation.get(0);
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    public Properties getSingleNotificationDetails(String requestId, String conversationId) {
        String url = apiUtil.getSingleNotificationUrl(requestId, conversationId);
        try {
            String response = apiUtil.getResponse(url);
            ArrayList<Properties> notification = jsonUtil.parseConversationResult(response);
            // Same as getSingleConversationDetails but built from the notification URL.
            if (notification != null && notification.size() != 0) {
                return notification.get(0);
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * The eight fields whose details fetchFieldDetails downloads and caches; getGroups and
     * getTechnician later read two of these cached entries.
     */
    private ArrayList<String> getFieldList() {
        ArrayList<String> FieldList = new ArrayList<String>();

        FieldList.add(getString(R.string.status_api_key));
        FieldList.add(getString(R.string.level_name_api_key));
        FieldList.add(getString(R.string.mode_name_api_key));
        FieldList.add(getString(R.string.priority_name_api_key));
        FieldList.add(getString(R.string.category_name_api_key));
        FieldList.add(getString(R.string.product_name_api_key));
        FieldList.add(getString(R.string.group_name_api_key));
        FieldList.add(getString(R.string.technician_api_key));

        return FieldList;
    }

    public String getsubCategory(String currentSubCategory, String businessUnit) {
        String fieldListValues = null;
        try {
            String url = apiUtil.getSubCategoryUrl(businessUnit,
                    getString(R.string.subcategory_name_api_key),
                    currentSubCategory);
            String response = apiUtil.getResponse(url);
            JSONObject result = jsonUtil.getResultObject(response);
            JSONObject fieldList = result
                    .optJSONObject(getString(R.string.field_list_api_key));
            // A reply without a field list throws here; server failures are printed rather than
            // passed on, and the method returns null in both cases.
            fieldListValues = fieldList.toString();
        } catch (ResponseFailureException rfe) {
            try {
                throw rfe;
            } catch (ResponseFailureException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            handleException(e);
        }
        return fieldListValues;
    }

    public String getItem(String currentItem, String businessUnit) {
        String fieldListValues = null;
        try {
            String url = apiUtil.getItemUrl(businessUnit,
                    getString(R.string.item_name_api_key),
                    currentItem);
            String response = apiUtil.getResponse(url);
            JSONObject result = jsonUtil.getResultObject(response);
            JSONObject fieldList = result
                    .optJSONObject(getString(R.string.field_list_api_key));
            // Same flow as getsubCategory for items: the field-list JSON text on success, null
            // after any failure, and server failures are not rethrown.
            fieldListValues = fieldList.toString();
        } catch (ResponseFailureException rfe) {
            try {
                throw rfe;
            } catch (ResponseFailureException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            handleException(e);
        }
        return fieldListValues;
    }

    public String addContact(String requester, String requesterMail)
            throws ResponseFailureException {
        // The URL is built and sent before the try, through getResponse, so a server failure there
        // reaches the caller directly.
        String url = apiUtil.getAddContactUrl(requester, requesterMail,
                getCurrentBusinessUnit());
        String response = getResponse(url);
        JSONObject result;
        String status = null;
        try {
            result = jsonUtil.getResultObject(response);
            status = result.optString(getString(R.string.status_api_key));
            // A Failure status returns the server message instead of the status word; any other
            // status text is returned as is.
            if (status.equalsIgnoreCase("Failure")) {
                status = result.optString(getString(R.string.message_api_key));
            }

        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Reads the group list cached by fetchFieldDetails or getfieldDetails from the local table, so
     * no network call is made.
     */
    public void getGroups(String businessUnitName, ArrayList<String> groups) {

        Cursor groupsCursor = null;

        String fieldListValues = null;


        try {
            groupsCursor = getFieldDetailsCursor(true,
                    getString(R.string.group_name_api_key),
                    businessUnitName);
            groupsCursor.moveToFirst();
            while (!groupsCursor.isAfterLast()) {
                // Columns 1 to 3 are BUSINESSUNIT, FIELDNAME and FIELDDETAILS in the projection of
                // getFieldDetailsCursor; if several rows match, the last one's details are used.
                String busUnit = groupsCursor.getString(1);
                if (busUnit.equalsIgnoreCase(businessUnitName)) {
                    String fieldname = groupsCursor.getString(2);
                    if (fieldname
                            .equalsIgnoreCase(getString(R.string.group_name_api_key)))
                        fieldListValues = groupsCursor.getString(3);
                }

                groupsCursor.moveToNext();
            }
        } finally {
            if (groupsCursor != null)
                groupsCursor.close();
        }
        // placeholder entry shown first in the list
        groups.add(0, getString(R.string.select_message));
        if (fieldListValues != null) {
            try {
                JSONObject fieldListObject = new JSONObject(fieldListValues);
                Iterator<String> keys = fieldListObject.keys();

                while (keys.hasNext()) {
                    String currentKey = keys.next();
                    String currentValue = (String) fieldListObject.get(currentKey);
                    groups.add(currentValue);


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same lookup as getGroups for the cached technician field, without a placeholder; values are
     * added with toString, so non-string values are kept too.
     */
    public ArrayList<String> getTechnician(String businessUnitName) {

        Cursor technicianCursor = null;
        String fieldListValues = null;
        ArrayList<String> technicianList = new ArrayList<String>();
        try {
            technicianCursor = getFieldDetailsCursor(true,
                    getString(R.string.technician_api_key),
                    businessUnitName);
            technicianCursor.moveToFirst();
            while (!technicianCursor.isAfterLast()) {
                String busUnit = technicianCursor.getString(1);
                if (busUnit.equalsIgnoreCase(businessUnitName)) {
                    String fieldname = technicianCursor.getString(2);
                    if (fieldname
                            .equalsIgnoreCase(getString(R.string.technician_api_key)))
                        fieldListValues = technicianCursor.getString(3);
                }

                technicianCursor.moveToNext();
            }
        } finally {
            if (technicianCursor != null)
                technicianCursor.close();
        }
        if (fieldListValues != null) {
            try {
                JSONObject fieldListObject = new JSONObject(fieldListValues);
                Iterator<String> keys = fieldListObject.keys();

                while (keys.hasNext()) {
                    String currentKey = keys.next();
                    technicianList.add(fieldListObject.get(currentKey).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return technicianList;
    }

    public ArrayList<Properties> getConversationList(String requestId) {
        // Never returns null: any failure, including a server error, is printed and the list built
        // so far is returned.
        ArrayList<Properties> conversationList = new ArrayList<>();
        JSONObject conversationObject;
        Properties conversationDetails;
        try {
            String url = apiUtil.getConversationListUrl(requestId);
            String response = apiUtil.getSubGetOperationResponse(url);
            JSONArray detailArray = jsonUtil.getDetailArray(response);
            if (detailArray != null) {
                for (int index = 0; index < detailArray.length(); index++) {
                    conversationObject = detailArray.getJSONObject(index);
                    conversationDetails = jsonUtil.getProperties(conversationObject);
                    conversationList.add(conversationDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conversationList;
    }

    public ArrayList<HashMap<String, String>> getContactProps(ArrayList<HashMap<String, String>> propsList) {
        ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
        // Only the first map is read, and only the five contact keys below are kept, each in its
        // own single-entry map; an empty list throws.
        HashMap<String, String> propMap = propsList.get(0);
        Iterator<Entry<String, String>> pairIterator = propMap.entrySet().iterator();
        while (pairIterator.hasNext()) {
            String key, value;
            HashMap<String, String> propertyMap;
            Map.Entry<String, String> entry = pairIterator.next();
            key = entry.getKey();
            if (key.equalsIgnoreCase(getString(R.string.mobile_name_api_key))
                    || key.equalsIgnoreCase(getString(R.string.phone_api_key))
                    || key.equalsIgnoreCase(getString(R.string.requester_name_api_key))
                    || key.equalsIgnoreCase(getString(R.string.contact_mail_api_key))
                    || key.equalsIgnoreCase(getString(R.string.account_name_api_key))) {
                value = entry.getValue();
                propertyMap = new HashMap<>();
                propertyMap.put(key, value);
                filteredList.add(propertyMap);
            }
        }
        return filteredList;
    }

    public ArrayList<HashMap<String, String>> getAccountProps(ArrayList<HashMap<String, String>> propertiesList) {
        ArrayList<HashMap<String, String>> propsList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> propMap;
        String key, value;
        HashMap<String, String> propertyMap;

        // Unlike getContactProps, every map in the list is scanned and each of the five account
        // keys found is kept as its own entry.
        for (int index = 0; index < propertiesList.size(); index++) {
            propMap = propertiesList.get(index);
            Iterator<Entry<String, String>> pairIterator = propMap
                    .entrySet().iterator();
            while (pairIterator.hasNext()) {
                Map.Entry<String, String> entry = pairIterator.next();
                key = entry.getKey();
                if (key.equalsIgnoreCase(getString(R.string.annual_revenue_api_key))
                        || key.equalsIgnoreCase(getString(R.string.industry_name_api_key))
                        || key.equalsIgnoreCase(getString(R.string.dept_requester_api_key))
                        || key.equalsIgnoreCase(getString(R.string.description_name_api_key))
                        || key.equalsIgnoreCase(getString(R.string.account_name_key))) {
                    value = entry.getValue();
                    propertyMap = new HashMap<String, String>();
                    propertyMap.put(key, value);
                    propsList.add(propertyMap);
                }
            }
        }
        return propsList;
    }

    public Object getAccount(String searchString, String businessUnitName) throws ResponseFailureException {
        Object result = null;
        String url;
        JSONObject operationObject, resultObject;
        String response;
        JSONArray detailArray;
        try {
            url = apiUtil.getAccountUrl(searchString, businessUnitName);
            response = apiUtil.getResponse(url);
            operationObject = jsonUtil.getOperation(response);
            resultObject = jsonUtil.getResultObject(operationObject);
            // Mirrors getRequester for accounts: a list of matches, the server message when there
            // is no account array, "0" for the no-requester failure, or an exception for any other
            // failure.
            if (resultObject.optString(getString(R.string.status_api_key)).equalsIgnoreCase(getString(R.string.success_api_key))) {
                detailArray = jsonUtil.getAccountArray(resultObject);
                if (detailArray != null) {
                    result = jsonUtil.getPropertyList(detailArray);
                } else {
                    result = resultObject.optString(getString(R.string.message_api_key));
                }
            } else if (resultObject.optString(getString(R.string.status_api_key)).equalsIgnoreCase("Failed")
                    && resultObject.optString(getString(R.string.message_api_key)).contains("No requester is having Name:")) {
                result = "0";
            } else {
                throw new ResponseFailureException(resultObject.optString(getString(R.string.message_api_key)));
            }

        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
            result = null;
        }
        return result;
    }

    public void setEmptyView(int emptyList_TextResourceID, int imageResId, View v) {
        TextView noItems = (TextView) v.findViewById(R.id.no_items);
        ImageView emptyImage = (ImageView) v.findViewById(R.id.empty_image);
        noItems.setText(emptyList_TextResourceID);
        emptyImage.setBackgroundResource(imageResId);
    }

    /**
     * Switches the session's business unit: reloads permissions from the reply, then stores the
     * new unit and its currency. The auth token is not changed, and the return values follow the
     * same pattern as getLoginPermissionStatus.
     */
    public String changeBunit(String bUnit) throws ResponseFailureException {
        String url = getBunitUrl(bUnit);
        String bunitChangeStatus;
        try {
            String response = apiUtil.getResponse(url, null);
            JSONObject operationObject = jsonUtil.getOperation(response);
            JSONObject resultObject = operationObject
                    .optJSONObject(getString(R.string.result_api_key));
            // No result object gives an empty string; a non-success status gives the server
            // message.
            if (resultObject == null) {
                bunitChangeStatus = "";
            } else {
                bunitChangeStatus = resultObject.optString(getString(R.string.status_api_key));
                if (!bunitChangeStatus.equalsIgnoreCase(getString(R.string.success_api_key))) {
                    bunitChangeStatus = resultObject
                            .optString(getString(R.string.message_api_key));
                } else {
                    JSONObject detailsObject = resultObject
                            .optJSONObject(getString(R.string.details_api_key));

                    // get the details and set it to default values
                    bunitChangeStatus = parseBunitPermissions(detailsObject);
                    if (bunitChangeStatus
                            .equalsIgnoreCase(getString(R.string.success_api_key))) {
                        String currentDepartment = detailsObject
                                .optString(getString(R.string.businessUnitname_api_key));
                        appDelegate.setCurrentBusinessUnit(currentDepartment);
                        String departmentCurrency = detailsObject
                                .optString(getString(R.string.currency_api_key));
                        appDelegate.setDepartmentCurrency(departmentCurrency);
                        bunitChangeStatus = getString(R.string.success_api_key);
                    }
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
            bunitChangeStatus = "";
        }
        return bunitChangeStatus;
    }

    /**
     * Like parsePermissions, but the technician name comes from the support rep already held on
     * appDelegate, and there is no technician-name check, so no unauthorised outcome exists here.
     */
    private String parseBunitPermissions(JSONObject permissionObject) {
        try {
            JSONObject permittedObject = permissionObject
                    .optJSONObject(getString(R.string.permissions_api_key));
            String businessUnitName = permissionObject
                    .optString(getString(R.string.businessUnitname_api_key));
            String businessUnitId = permissionObject
                    .optString(getString(R.string.businessUnitid_api_key));
            String currency = permissionObject.optString(
                    getString(R.string.currency_api_key),
                    getString(R.string.default_currency));
            String technicainName = appDelegate
                    .getCurrentSupportRep();
            if (permittedObject == null) {
                return getString(R.string.permissions_fetch_error);
            } else {
                permittedObject.putOpt(
                        getString(R.string.technicianname_api_key),
                        technicainName);
                permittedObject.putOpt(getString(R.string.currency_api_key),
                        currency);
                permittedObject.putOpt(
                        getString(R.string.businessUnitname_api_key),
                        businessUnitName);
                permittedObject.putOpt(
                        getString(R.string.businessUnitid_api_key), businessUnitId);

                // initialize SCPPermissions
                permissions.setPermissionAttributes(permittedObject);

                // add the permissions in app delegate
                appDelegate.setPermissionDetails(permittedObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return getString(R.string.success_api_key);
    }

    private String getBunitUrl(String bunit) {
        // The business unit is URL-encoded and inserted after the auth-token pair; a null token is
        // appended as the text null.
        String urlString = enCodeString(bunit);
        return String.format(getString(R.string.url_bunit),
                getString(R.string.authtoken_input_key) + "=" + getAuthToken(),
                urlString);
    }

    public String getfieldDetails(String fieldName, String businessUnitName, boolean customFields) {
        String url;
        JSONObject resultObject;
        JSONObject fieldListObject;
        String response;
        String fieldDetails = null;
        // customFields picks the custom-field URL; both kinds are cached under the same business
        // unit and field name.
        if (customFields) {
            url = apiUtil.getCustomFieldDetailsUrl(businessUnitName, fieldName);
        } else {
            url = apiUtil.getFieldDetailsUrl(businessUnitName, fieldName);
        }
        try {
            response = apiUtil.getSubGetOperationResponse(url);
            resultObject = jsonUtil.getResultObject(response);
            // getJSONObject throws when the key is missing, so a reply without field details
            // returns null and nothing is cached.
            fieldListObject = resultObject
                    .getJSONObject(getString(R.string.field_details));
            fieldDetails = fieldListObject.toString();
            cursorUtil.addFieldDetails(businessUnitName, fieldName,
                    fieldDetails, false);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldDetails;

    }

    public HashMap<String, String> getMap(ArrayList<HashMap<String, String>> proplist) {
        HashMap<String, String> newMap = new HashMap<>();
        String name;
        String value;
        // Flattens the single-entry maps into one map; with duplicate keys the later entry wins.
        for (int i = 0; i < proplist.size(); i++) {
            HashMap<String, String> prop = proplist.get(i);
            name = getPropertyKey(prop);
            value = prop.get(name);
            newMap.put(name, value);
        }
        return newMap;

    }

    /**
     * Returns one single-entry map per field: the thirteen default fields first, in fixed order
     * and with a null value when absent, followed by the remaining entries.
     */
    public ArrayList<HashMap<String, String>> getOrderedList(HashMap<String, String> orderMap) {
        ArrayList<HashMap<String, String>> properties = new ArrayList<>();
        ArrayList<String> priorityList = getDefaultFieldList();
        HashMap<String, String> orderedProperty;
        for (int i = 0; i < priorityList.size(); i++) {
            String value = orderMap.get(priorityList.get(i));
            orderedProperty = new HashMap<>();
            orderedProperty.put(priorityList.get(i), value);
            properties.add(orderedProperty);
            // Removing each default field means it is not added again by the loop below; by the
            // end orderMap is empty, so callers lose the map they passed in.
            orderMap.remove(priorityList.get(i));
        }

        Iterator<Entry<String, String>> it = orderMap.entrySet().iterator();
        while (it.hasNext()) {
            HashMap<String, String> currentProperty = new HashMap<>();
            Map.Entry<String, String> entry = it.next();
            // A remaining entry with a null value throws NullPointerException on toString.
            currentProperty.put(entry.getKey().toString(), entry.getValue().toString());
            it.remove(); // avoids a ConcurrentModificationException
            properties.add(currentProperty);
        }
        return properties;
    }


    public ArrayList<HashMap<String, String>> getOrderList(HashMap<String, String> orderMap) {
        ArrayList<HashMap<String, String>> properties = new ArrayList<>();
        ArrayList<String> orderList = getDefaultFieldList();
        // A LinkedHashMap keeps insertion order, so the single map returned holds the default
        // fields first and then the rest; orderMap is emptied as in getOrderedList.
        LinkedHashMap<String, String> orderedProperty = new LinkedHashMap<>();
        for (int i = 0; i < orderList.size(); i++) {
            String value = orderMap.get(orderList.get(i));
            orderedProperty.put(orderList.get(i), value);
            orderMap.remove(orderList.get(i));
        }
        Iterator<Entry<String, String>> it = orderMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            orderedProperty.put(entry.getKey().toString(), entry.getValue().toString());
            it.remove(); // avoids a ConcurrentModificationException
        }
        properties.add(orderedProperty);
        return properties;
    }

    /**
     * Thirteen fields in display order, used by getOrderedList and getOrderList to put these
     * fields first.
     */
    private ArrayList<String> getDefaultFieldList() {
        ArrayList<String> FieldList = new ArrayList<>();

        FieldList.add(getString(R.string.status_api_key));
        FieldList.add(getString(R.string.level_name_api_key));
        FieldList.add(getString(R.string.mode_name_api_key));
        FieldList.add(getString(R.string.priority_api_key));
        FieldList.add(getString(R.string.category_name_api_key));
        FieldList.add(getString(R.string.subcategory_name_api_key));
        FieldList.add(getString(R.string.item_name_api_key));
        FieldList.add(getString(R.string.group_name_api_key));
        FieldList.add(getString(R.string.technician_api_key));
        FieldList.add(getString(R.string.createdtime_api_key));
        FieldList.add(getString(R.string.duebytime_api_key));
        FieldList.add(getString(R.string.responseduebytime_name_api_key));
        FieldList.add(getString(R.string.product_name_api_key));

        return FieldList;
    }

    public String getDescription(String refId) throws ResponseFailureException {
        String url = apiUtil.getDescriptionUrl(refId);
        String response;
        JSONObject result = null;
        String description = null;
        try {
            response = apiUtil.getSubGetOperationResponse(url);
            JSONArray data = jsonUtil.getDetailArray(response);
            // Reads the description of the first detail; a reply without a detail array throws and
            // the method returns null.
            result = data.getJSONObject(0);
            description = result
                    .optString(getString(R.string.description_name_api_key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return description;
    }

    public JSONObject getReplyProperties(String requestID, String type) throws ResponseFailureException {
        String url;
        String response;
        JSONObject result = null;
        // A null type asks for the request's own reply properties; workorder maps to the request
        // reply type and any other type to the notification reply type.
        if (type == null) {
            url = apiUtil.getReplyPropertiesUrl(requestID);
        } else {
            String replyType;
            if (type
                    .equalsIgnoreCase(getString(R.string.workorder_api_key))) {
                replyType = getString(R.string.reqreply_api_key);
            } else {
                replyType = getString(R.string.notifyreply_api_key);
            }
            url = apiUtil.getChildReplyPropertiesUrl(requestID, replyType);
        }
        try {
            response = apiUtil.getSubGetOperationResponse(url);
            result = jsonUtil.getResultObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public CustomDialogFragment showSSLErrorDialog(ActionBarActivity activity, String url) {
        try {
            // Returns null without showing anything when the activity is null or already
            // finishing, or when building the dialog fails.
            if (activity != null && !activity.isFinishing()) {
                CustomDialogFragment dialog = new CustomDialogFragment();
                LayoutInflater inflater = activity.getLayoutInflater();
                View sslView = inflater.inflate(R.layout.ssl_error_custom_view, null);

                RobotoTextView sslErrorText = (RobotoTextView) sslView.findViewById(R.id.ssl_error_txt);
                CheckBox sslCheckBox = (CheckBox) sslView.findViewById(R.id.ssl_error_checkbox);
                // The box starts ticked, so proceeding past the certificate error is recorded as
                // true as soon as the dialog is built; unticking records false.
                sslCheckBox.setChecked(true);
                if (sslCheckBox.isChecked()) {
                    appDelegate.setIsSSLProceeded(true);
                }
                sslCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            appDelegate.setIsSSLProceeded(true);
                        } else {
                            appDelegate.setIsSSLProceeded(false);
                        }
                    }
                });
                // Only the host part of the URL is shown; a malformed URL throws
                // URISyntaxException and the method returns null.
                sslErrorText.setText(String.format(getString(R.string.sdp_ssl_skip_confirmation), new URI(url).getHost()));
                dialog.setTitle(getString(R.string.sdp_ssl_error_title));
                // The dialog cannot be cancelled or dismissed by touching outside and shows only
                // an OK button, so the checkbox state at OK is what remains stored.
                dialog.setCancelable(false);
                dialog.setPositiveMsg(getString(R.string.ok));
                dialog.setShowNegative(false);
                dialog.setCancelOnTouchOutside(false);
                dialog.setCustomView(sslView);
                dialog.show(activity.getSupportFragmentManager(), "dialog");
                return dialog;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean containsIgnorecase(String line, String pattern) {
        // Lower-cases both strings in the default locale before the contains test, so the match
        // ignores case.
        return line.toLowerCase().contains(pattern.toLowerCase());
    }

    public AlertDialog.Builder getBuilder(String message, Context context) {
        AlertDialog.Builder builder;
        // From Honeycomb onward the builder uses the Holo light theme; older versions use the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(message);
        return builder;
    }

    public ArrayList<JSONObject> getTimeEntryTypes(String businessUnit) throws ResponseFailureException {
        ArrayList<JSONObject> entryType = new ArrayList<>();
        JSONObject fieldList;
        try {
            String url = apiUtil.getTimeEntryTypeUrl(businessUnit);
            String response = apiUtil.getResponse(url);
            JSONObject result = jsonUtil.getResultObject(response);
            // Only the values are kept, each wrapped in an object under the name key; the
            // field-list keys are dropped.
            if ((fieldList = result.optJSONObject(getString(R.string.field_list_api_key))) != null) {
                Iterator<String> keys = fieldList.keys();
                while (keys.hasNext()) {
                    String current_key = keys.next();
                    String timeEntryType = (String) fieldList.get(current_key);
                    JSONObject timeEntry = new JSONObject();
                    timeEntry.put(getString(R.string.name_time_entry_key), timeEntryType);
                    entryType.add(timeEntry);
                }
            }
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            handleException(e);
        }
        return entryType;
    }

    public String getAdLoginResponse() throws ResponseFailureException {
        String adAuthToken = null;
        String url = appDelegate.getServerUrl() + apiUtil.getString(R.string.ad_login_url);
        try {
            // Sends a GET through getPostResponse and returns the token jsonUtil extracts; server
            // errors are rethrown and other failures give null.
            String result = apiUtil.getPostResponse(url, null, "GET");
            adAuthToken = jsonUtil.parseAdResponse(result);
        } catch (ResponseFailureException rfe) {
            throw rfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adAuthToken;
    }

    public String getADUserDomain(String userName) {
        JSONObject domainInfo;
        String userDomain = null;
        // The user name is inserted into the URL pattern with String.format; the domain is read
        // from the JSON reply, and any failure gives null.
        String url = appDelegate.getServerUrl() + String.format(apiUtil.getString(R.string.get_ad_domains_url), userName);
        try {
            String result = apiUtil.getPostResponse(url, null, "GET");
            domainInfo = new JSONObject(result);
            userDomain = domainInfo.optString(getString(R.string.user_domain_key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userDomain;
    }

    public JSONArray getAllDomains() {
        JSONArray domainList = null;
        // Fetches every domain and returns jsonUtil's array, or null after any failure.
        String url = appDelegate.getServerUrl() + String.format(apiUtil.getString(R.string.get_show_all_domains_url));
        try {
            String result = apiUtil.getPostResponse(url, null, "GET");
            domainList = jsonUtil.parseDomainNames(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }

}
