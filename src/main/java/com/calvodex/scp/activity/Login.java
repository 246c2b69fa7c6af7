/*
 * Drives the app's sign-in screen: on creation it either forwards an already logged-in user
 * straight to NavigationDrawerActivity or builds a login form with a server configuration panel,
 * an optional directory-domain spinner and a tooltip on the server field. Submitting runs
 * LoginTask on a worker thread, which asks scpUtil for login permission, then for the business
 * unit and custom views, and hands the resulting status string to processResult. Saving the
 * configuration stores server, protocol and port through scpUtil and runs CheckIsADLoginTask,
 * whose answer shows or hides the domain spinner. When directory login is on, focusing the
 * password field starts GetAdDomainTask, which falls back to GetPublicDomainsTask to fill
 * domainList. The shared task field keeps at most one login in flight and gates configuration
 * changes and back navigation.
 */
package com.calvodex.scp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.DomainAdapter;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.RobotoEditText;
import com.zoho.utils.encryption.ReadWriteSecurePreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

@SuppressLint("JavascriptInterface")
public class Login extends BaseActivity {

    CookieManager cookieManager;
    private RobotoEditText userNameView, passwordView, serverView, portView;
    private View submitView, progressView, settingProgress, https, settingsSave, saveView, loginBox, configurationBox;
    /**
     * Cached form and configuration values: userName and password are filled by validate just
     * before LoginTask runs, while server, serverPort and serverProtocol come from
     * loadServerDetails or setServerDetails.
     */
    private String userName, password, server, serverPort, serverProtocol;
    private ImageView use_https, clear_url, clear_port, clearUserName, clearPassword, sdpLogo, configView, configToLoginView;
    private LinearLayout zohoLogin;
    private ScrollView loginScroll;
    SCPUtil scpUtil = SCPUtil.INSTANCE;
    /**
     * Current login task. Null or FINISHED means no login is running; openConfiguration, execute
     * and onBackPressed all check this before acting.
     */
    private LoginTask task = null;
    /**
     * When true, onBackPressed ignores the back key entirely.
     */
    private boolean isGapp;
    /**
     * Protocol toggle read by setServerDetails. It changes only through setHttp and setHttps,
     * which also reset the port field.
     */
    private boolean isHttps = false;
    /**
     * Popup built in addEditTextToolTip and shown or dismissed by the focus and text listeners it
     * installs on the server field.
     */
    private PopupWindow toolTipWindow;
    AppDelegate appDelegate = AppDelegate.delegate;
    ReadWriteSecurePreferences readWriteSecurePreferences;
    SharedPreferences preferences;
    private Spinner domainSpinner;
    /**
     * Backing list of domainSpinner. Index 0 holds the local-authentication label, except when
     * GetAdDomainTask replaces the list with the one domain found for the user.
     */
    private ArrayList<String> domainList;
    private DomainAdapter adDomainAdapter;
    String domainName = null;
    /**
     * Set from the text of the spinner row the user picks, or by GetAdDomainTask when a domain is
     * found. LoginTask compares it with the local-authentication label to decide whether to send a
     * domain.
     */
    String selectedDomainName=null;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Encrypted preferences must be loaded before setVersion, which reads and writes the
        // previous-version entry through them.
        preferences = AppDelegate.delegate.getEncryptedSharedPreferences();
        // initScreen reads through readWriteSecurePreferences, so this must be assigned before it
        // runs.
        readWriteSecurePreferences = ReadWriteSecurePreferences.INSTANCE;
        initScreen();
        setVersion();
        loadServerDetails();
        // When initScreen forwards a logged-in user, it never inflates the layout and the view
        // fields stay null, so the listener setup is skipped.
        if(userNameView != null && passwordView != null && serverView != null && portView != null){
            editListener(userNameView, clearUserName);
            editListener(passwordView, clearPassword);
            editListener(serverView, clear_url);
            editListener(portView, clear_port);

            // The watchers only react to later edits, so each clear icon's starting visibility is
            // set here from the prefilled text, such as the stored email.
            if(userNameView.length() > 0)
                clearUserName.setVisibility(View.VISIBLE);
            else
                clearUserName.setVisibility(View.INVISIBLE);
            if(passwordView.length() > 0)
                clearPassword.setVisibility(View.VISIBLE);
            else
                clearPassword.setVisibility(View.INVISIBLE);
            if(serverView.length() > 0)
                clear_url.setVisibility(View.VISIBLE);
            else
                clear_url.setVisibility(View.INVISIBLE);
            if(portView.length() > 0)
                clear_port.setVisibility(View.VISIBLE);
            else
                clear_port.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the cached server fields from scpUtil. openConfiguration calls it again so the
     * panel shows the stored values rather than earlier unsaved edits.
     */
    private void loadServerDetails(){
        server = scpUtil.getServer();
        serverPort = scpUtil.getServerPort();
        serverProtocol = scpUtil.getServerProtocol();
    }

    /**
     * Ties a clear icon to its field. The icon is visible while the field holds any text and
     * becomes INVISIBLE, still taking its space, once the field is empty.
     */
    private void editListener(final RobotoEditText editView, final ImageView clearView){
        editView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    clearView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void initScreen(){
        final SharedPreferences prefs = getSharedPreferences("sdp_preference",MODE_PRIVATE);
        // The default passed here is null, so a missing entry under this key yields null. A
        // logged-in session without it is wiped by clearData, and the user must sign in again.
        String checkBuild = readWriteSecurePreferences.getString(prefs,"build7944",null);
        // A logged-in user whose marker is present skips the form. The auth type is reloaded,
        // NavigationDrawerActivity is started and this activity finished, and the current version
        // name is recorded.
        if (scpUtil.isLogged()) {
            if(checkBuild != null) {
                scpUtil.loadAuthType();
                startRequestActivity();
                appDelegate.saveCurrentAppVersion(scpUtil.getVersionName());
            } else {
                SCPUtil.INSTANCE.clearData(this);
                doLogin();
            }
        } else {
            doLogin();
        }
    }

    /**
     * Initialize the login screen
     */
    private void doLogin(){
        // Inflates the form and binds the view fields that every other UI method in this class
        // depends on.
        setContentView(R.layout.layout_login);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("SCP");
        ab.setHomeButtonEnabled(true);
        // The action bar is given a title and home button, then hidden, so the login screen shows
        // without it.
        getSupportActionBar().hide();

        userNameView = (RobotoEditText) findViewById(R.id.userName);
        passwordView = (RobotoEditText) findViewById(R.id.password);
        domainSpinner = (Spinner) findViewById(R.id.domain_spinner);
        domainList = new ArrayList<String>();
        // The list starts with only the local-authentication label at index 0.
        // GetPublicDomainsTask later treats a size of 1 as meaning no domains have been added yet.
        domainList.add(0,getString(R.string.local_authentication));
        adDomainAdapter = new DomainAdapter(this,R.layout.list_item_spinner,domainList,"");
        domainSpinner.setAdapter(adDomainAdapter);
        // The selection listener is always installed. The spinner is shown only when appDelegate
        // reports directory login enabled; CheckIsADLoginTask can show it later.
        setListenerForDomainSpinner();
        if(appDelegate.isAdLoginEnabled()) {
            setListenerForAdLogin();
            domainSpinner.setVisibility(View.VISIBLE);
        }
        clearUserName = (ImageView) findViewById(R.id.clear_userName);
        clearPassword = (ImageView) findViewById(R.id.clear_password);
        clear_url = (ImageView) findViewById(R.id.clear_url);
        clear_port = (ImageView) findViewById(R.id.clear_port);
        loginBox = findViewById(R.id.loginBox);
        configurationBox = findViewById(R.id.configurationBox);
        submitView = findViewById(R.id.submit);
        saveView = findViewById(R.id.save);
        progressView = findViewById(R.id.loading);
        settingProgress = findViewById(R.id.processing);
        // settingsSave and saveView bind the same view id. One is used for visibility changes, the
        // other for clickability during the shake.
        settingsSave = findViewById(R.id.save);
        https = findViewById(R.id.https);
        use_https = (ImageView) findViewById(R.id.use_https);
        sdpLogo = (ImageView) findViewById(R.id.sdp_logo);
        configView = (ImageView) findViewById(R.id.configuration);
        configToLoginView = (ImageView) findViewById(R.id.config_to_login);
        serverView = (RobotoEditText) findViewById(R.id.url);
        portView = (RobotoEditText) findViewById(R.id.port);
        zohoLogin = (LinearLayout) findViewById(R.id.zoho_login);
        loginScroll = (ScrollView) findViewById(R.id.login_scroll);

        // Done or Enter on the password field submits the login. On the port field it saves the
        // configuration.
        passwordView.setOnEditorActionListener(zohoEditorActionListener);
        portView.setOnEditorActionListener(settingsEditorActionListener);
        // Five characters are enough for any TCP port up to 65535.
        portView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});


        String userNameEntered = scpUtil.getLoginEmailId();
        userNameView.setText(userNameEntered);
        userNameView.setSelection(userNameView.getText().length());

        String enteredServer = scpUtil.getServer();
        // When the stored server is the built-in default and the stored email equals the default
        // user name string, the password field is prefilled with that same string.
        if ((enteredServer.equals(getString(R.string.url_default_server)) && (userNameEntered.equals(getString(R.string.default_username))))) {
            passwordView.setText(getString(R.string.default_username));
            passwordView.setSelection(passwordView.getText().length());
        }
        addEditTextToolTip(serverView, getString(R.string.server_name_hint));
    }

    /**
     * Hides the form and slides the logo in from the centre over 1000 ms after a 500 ms delay,
     * then reveals the form when the animation ends. loginScroll and sdpLogo must already be bound
     * by doLogin.
     */
    public void doAnimation() {
        loginScroll.setVisibility(View.INVISIBLE);
        Animation animSlideIn = AnimationUtils.loadAnimation(this,R.anim.anim_slide_in_from_center);
        animSlideIn.setDuration(1000);
        animSlideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginScroll.setVisibility(View.VISIBLE);
            }
        });
        animSlideIn.setStartOffset(500);
        sdpLogo.startAnimation(animSlideIn);
    }

    /**
     * Start the navigation drawer activity
     */
    public void startRequestActivity() {
        Intent intent = new Intent(this, NavigationDrawerActivity.class);
        // finish removes the login screen from the back stack, so pressing back on the main screen
        // does not return here.
        startActivity(intent);
        finish();
    }

    public void openConfiguration(View view) {
        // Ignored while a login is running, so the server cannot change under it. Reloading the
        // stored values drops unsaved edits from an earlier visit to the panel.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            loadServerDetails();
            configurationBox.setVisibility(View.VISIBLE);
            loginBox.setVisibility(View.GONE);
            // Any stored protocol other than the http string is treated as https. setHttp and
            // setHttps overwrite the port with 80 or 443, so the stored port is written after them
            // and wins.
            if(serverProtocol.equals(getString(R.string.http))){
                setHttp();
            } else {
                setHttps();
            }
            serverView.setText(server);
            portView.setText(serverPort);
        }
    }

    /**
     * Flips the protocol. Each flip also resets the port to that protocol's default, replacing any
     * custom port the user typed.
     */
    public void toggleHttps(View view) {
        if (isHttps) {
            setHttp();
        } else {
            setHttps();
        }
    }

    private void setHttp(){
        isHttps = false;
        use_https.setImageResource(R.drawable.ic_ra_select);
        portView.setText(String.valueOf(80));
    }

    private void setHttps(){
        isHttps = true;
        use_https.setImageResource(R.drawable.ic_ra_select_tick);
        portView.setText(String.valueOf(443));
    }

    public void submit(View view) {
        processZohoLogin();
    }

    /**
     * The login runs only when both fields are non-empty and the network is up. Empty fields shake
     * the login box instead, and the configuration and submit buttons stay unclickable until the
     * shake ends.
     */
    public void processZohoLogin() {
        if (validate()) {
            if (!scpUtil.checkNetworkConnection()) {
                scpUtil.displayMessage(R.string.no_network_connectivity);
            }
            else {
                execute();
            }
        } else {
            AnimationListener animationLoginBox = new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    configView.setClickable(false);
                    submitView.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    configView.setClickable(true);
                    submitView.setClickable(true);
                }
            };
            shakeAnimation(animationLoginBox, loginBox);
        }
    }

    private void execute(){
        // Starts a new LoginTask only when none is running. An AsyncTask instance can be executed
        // just once, so a fresh one is created each time.
        if (task == null	|| task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new LoginTask();
            task.execute();
        }
    }

    public void clearUserName(View view){
        clearText(userNameView);
    }

    public void clearPassword(View view){
        clearText(passwordView);
    }

    public void clearURL(View view){
        clearText(serverView);
    }

    public void clearPort(View view){
        clearText(portView);
    }

    /**
     * Empties the field and focuses it. For the server field, the empty text also brings up its
     * tooltip through the watcher added in addEditTextToolTip.
     */
    public void clearText(RobotoEditText editText){
        editText.setText("");
        editText.requestFocus();
    }

    //validate username password field
    private boolean validate(){
        // The user name is trimmed but the password is not, so spaces in a password count. On
        // failure both fields are rewritten with these values, which strips surrounding spaces
        // from the user name field; for example, three spaces become "" and fail.
        boolean valid = true;
        userName = userNameView.getText().toString().trim();
        password = passwordView.getText().toString();
        if (userName.equals("") || password.equals("")) {
            userNameView.setText(userName);
            passwordView.setText(password);
            valid = false;
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        // On the login box, back leaves normally when no login is running; during a login the task
        // is moved to the back instead. On the configuration panel, back returns to the login box.
        if(!isGapp) {
            if(loginBox.getVisibility()==View.VISIBLE) {
                if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                    super.onBackPressed();
                } else {
                    moveTaskToBack(true);
                }
            } else {
                openLogin(null);
            }
        }
    }

    /**
     * Also restores the save button and hides the configuration progress indicator, undoing what
     * setServerDetails showed.
     */
    public void openLogin(View view) {
        loginBox.setVisibility(View.VISIBLE);
        configurationBox.setVisibility(View.GONE);
        settingsSave.setVisibility(View.VISIBLE);
        settingProgress.setVisibility(View.INVISIBLE);
    }

    public void saveClicked(View view) {
        processSave();
    }

    private void processSave() {
        // Both server and port must be non-blank. The new details are stored before
        // CheckIsADLoginTask starts, so its request uses them, and the panel closes at once while
        // that check continues in the background.
        if (!serverView.getText().toString().trim().equals("") && !portView.getText().toString().trim().equals("")) {
            if (!scpUtil.checkNetworkConnection()) {
                scpUtil.displayMessage(R.string.no_network_connectivity);
            }
            else {
                setServerDetails();
                scpUtil.setServer(server, serverProtocol, serverPort);
                scpUtil.setAccountServer("/","json",false);
                CheckIsADLoginTask checkIsAdLoginTask = new CheckIsADLoginTask();
                checkIsAdLoginTask.execute();
                scpUtil.setIsGAppsLogin(false);
                openLogin(null);
            }
        } else {
            AnimationListener animationSettingsBox = new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    saveView.setClickable(false);
                    configToLoginView.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    saveView.setClickable(true);
                    configToLoginView.setClickable(true);
                }
            };
            shakeAnimation(animationSettingsBox, configurationBox);
        }
    }

    /**
     * Swaps the save button for the progress indicator, then copies the protocol flag and the
     * trimmed field values into the cached fields that processSave stores.
     */
    void setServerDetails(){
        settingsSave.setVisibility(View.INVISIBLE);
        settingProgress.setVisibility(View.VISIBLE);
        serverProtocol = isHttps?"https":"http";
        serverPort = portView.getText().toString().trim();
        server = serverView.getText().toString().trim();
        serverView.hideKeyboard();
    }

    /**
     * A case-insensitive match with the success key records the version and opens the main screen.
     * Any other status clears the auth token and is shown inside the login_fail message.
     */
    private void processResult(String status) {
        if(status.equalsIgnoreCase(scpUtil.getString(R.string.success_api_key))) {
            appDelegate.saveCurrentAppVersion(scpUtil.getVersionName());
            startRequestActivity();
        }
        else {
            scpUtil.setAuthToken(null);
            displayMessagePopup(String.format(getString(R.string.login_fail), status));
        }
    }

    /**
     * Starts from the no-business-unit message. A null business unit logs out and clears the
     * token. A successful one replaces the status with the custom-views result and logs out if
     * that result is not success. Any other non-null business-unit status returns the
     * no-business-unit message without a logout.
     */
    private String getFinalStatus() throws ResponseFailureException {
        String businessUnitStatus;
        String status = scpUtil.getString(R.string.no_businessUnit);

        businessUnitStatus = scpUtil.getBusinessUnit();
        if (businessUnitStatus != null) {
            if(businessUnitStatus.equalsIgnoreCase(scpUtil.getString(R.string.success_api_key))) {
                status = scpUtil.fetchCustomViews();
                if (!status.equalsIgnoreCase(scpUtil.getString(R.string.success_api_key))) {
                    scpUtil.logoutServer();
                    scpUtil.setAuthToken(null);
                }
            }
        }
        else {
            scpUtil.logoutServer();
            scpUtil.setAuthToken(null);
        }
        return status;
    }

    /**
     * Plays the shake animation on the given box, with the caller's listener locking and unlocking
     * its buttons.
     */
    private void shakeAnimation(AnimationListener animationListener, View view) {
        Animation shake;
        shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        shake.setAnimationListener(animationListener);
        view.startAnimation(shake);
    }

    /**
     * The popup is touchable but not focusable, so the field keeps keyboard focus, and touches
     * outside it are allowed to reach the window behind.
     */
    protected void addEditTextToolTip(EditText editText, String toolTipText) {
        final EditText editT = editText;
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View toolTipView = layoutInflater.inflate(
                R.layout.layout_tool_tip, null);
        TextView toolTipMessage = (TextView) toolTipView.findViewById(R.id.toolTipMessage);
        toolTipMessage.setText(toolTipText);
        final int position[] = new int[2];
        // Measuring with zero specs lets the view compute its wrap-content size before the window
        // is built.
        toolTipView.measure(0, 0);
        toolTipWindow = new PopupWindow(toolTipView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        toolTipWindow.setTouchable(true);
        toolTipWindow.setFocusable(false);
        toolTipWindow.setOutsideTouchable(true);
        toolTipWindow.setBackgroundDrawable(new BitmapDrawable());
        editT.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The tip is placed above the field: x is the field's left edge and y is its top
                // minus the layout height plus 150 pixels. A 48 px tall field at y=600 puts it at
                // y=402.
                if (hasFocus && editT.getText().length() == 0) {
                    if (!toolTipWindow.isShowing()) {
                        editT.getLocationOnScreen(position);
                        ViewGroup.LayoutParams layout = editT.getLayoutParams();
                        toolTipWindow.showAtLocation(editT, Gravity.NO_GRAVITY,
                                position[0], position[1]
                                        - (layout.height + 150));
                    }
                } else if (toolTipWindow.isShowing()) {
                    toolTipWindow.dismiss();
                }
            }
        });

        editT.addTextChangedListener(new TextWatcher() {

            // Matches the focus rule while typing: clearing the field shows the tip, and typing
            // anything hides it.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() == 0) {
                    ViewGroup.LayoutParams layout = editT.getLayoutParams();
                    if (!toolTipWindow.isShowing()) {
                        editT.getLocationOnScreen(position);
                        toolTipWindow.showAtLocation(editT, Gravity.NO_GRAVITY,
                                position[0], position[1]
                                        - (layout.height + 150));
                    }
                } else {
                    if (toolTipWindow.isShowing()) {
                        toolTipWindow.dismiss();
                    }
                }
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });

    }

    /**
     * Runs the credential check on a worker thread. onPostExecute restores the submit button, the
     * progress view and the configuration button before processResult, so a failed login leaves
     * the form usable.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            passwordView.hideKeyboard();
            submitView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            configView.setClickable(false);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String status ;
            try {
                // Marks this as a normal login before asking for permission.
                scpUtil.setIsGAppsLogin(false);
                // With directory login off, or the local-authentication entry picked, no domain is
                // sent. Otherwise the chosen domain is stored in appDelegate and passed along.
                if(!appDelegate.isAdLoginEnabled()){
                    status = scpUtil.getLoginPermissionStatus(userName, password, null);
                }else {
                    if (appDelegate.isAdLoginEnabled() && !selectedDomainName.equals(getString(R.string.local_authentication))) {
                        appDelegate.setAdDomainName(selectedDomainName);
                        status = scpUtil.getLoginPermissionStatus(userName, password, selectedDomainName);
                    } else {
                        status = scpUtil.getLoginPermissionStatus(userName, password, null);
                    }
                }

                // Only a successful permission check goes on to the business-unit and custom-views
                // calls. A ResponseFailureException's message becomes the status shown to the
                // user.
                if (status.equalsIgnoreCase(scpUtil.getString(R.string.success_api_key))) {
                    status = getFinalStatus();
                }
            } catch (ResponseFailureException e) {
                status = e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            submitView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            configView.setClickable(true);
            processResult(status);
            // The email is saved only on success, so later form loads prefill it. processResult
            // has already started the main screen and called finish by now, but this line still
            // runs.
            if(status.equalsIgnoreCase(scpUtil.getString(R.string.success_api_key))) {
                scpUtil.setLoginEmailId(userName);
            }
        }
    }


    /**
     * Either the IME Done action or a hardware Enter key triggers it. The event can be null for
     * IME actions, hence the null check.
     */
    TextView.OnEditorActionListener zohoEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int type, KeyEvent event) {
            boolean handled = false;
            if ((type == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                processZohoLogin();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Same trigger rule as the password listener, but it saves the server configuration.
     */
    TextView.OnEditorActionListener settingsEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int type, KeyEvent event) {
            boolean handled = false;
            if ((type == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                processSave();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Store the current app version and flag whether the rate prompt should be shown
     */
    private void setVersion() {

        // show_rate becomes true only when a stored previous version differs from the installed
        // one, so a first launch or an unchanged version stores false. For example, stored 2.1 and
        // installed 2.2 give true. The current version is then stored for the next launch.
        PackageInfo pInfo = null;
        try {
            pInfo = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        String previousVersion = readWriteSecurePreferences.getString(preferences, "PrevoiusVersion", null);
        String currentVersion = pInfo.versionName;

        if (previousVersion != null && !previousVersion.equals(currentVersion)) {

            readWriteSecurePreferences.putBoolean(preferences, getString(R.string.show_rate), true);

        } else {
            readWriteSecurePreferences.putBoolean(preferences, getString(R.string.show_rate), false);
        }

        readWriteSecurePreferences.putString(preferences, "PrevoiusVersion", currentVersion);

    }

    /**
     * Reads the picked domain from the row's TextView rather than from domainList. When view is
     * null, the previous selection is kept.
     */
    private void setListenerForDomainSpinner() {
        domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(view!=null){
                    TextView entryName = (TextView) view.findViewById(R.id.spinner_item);
                    selectedDomainName = entryName.getText().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Each time the password field gains focus with a non-blank user name and a network
     * connection, a GetAdDomainTask is started with the encoded user name. This replaces any
     * earlier focus listener on that field.
     */
    private void setListenerForAdLogin(){
        passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                if(appDelegate.isAdLoginEnabled() && isFocus){
                    String userNametext = userNameView.getText().toString().trim();
                    if(userNametext.length()!=0 && scpUtil.checkNetworkConnection()) {
                        Login.GetAdDomainTask getAdDomainTask = new Login.GetAdDomainTask();
                        getAdDomainTask.execute(SCPUtil.enCodeString(userNametext));
                    }
                }
            }
        });
    }

    private class GetPublicDomainsTask extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(String... userName) {
            return scpUtil.getAllDomains();
        }

        @Override
        protected void onPostExecute(final JSONArray domainArray) {
            super.onPostExecute(domainArray);
            if(domainArray!=null){
                // Domains are merged only into a list that still holds just the local entry, so
                // repeated focus does not add duplicates. Each name is inserted at index 1 and the
                // list is sorted; the local entry is then moved back to index 0, since sorting can
                // move it.
                if(domainList.size()==1) {
                    for (int i = 0; i < domainArray.length(); i++) {
                        try {
                            String name = domainArray.get(i).toString();
                            domainList.add(1, name);
                            sortDomainList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    domainList.remove(getString(R.string.local_authentication));
                    domainList.add(0,getString(R.string.local_authentication));
                    adDomainAdapter.notifyDataSetChanged();
                }
            } else {
                // A null result drops any domains shown earlier, leaving only local
                // authentication.
                if(domainArray==null && domainList.size()>1){
                    domainList.clear();
                    domainList.add(0,getString(R.string.local_authentication));
                    adDomainAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class GetAdDomainTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... userName) {
            return SCPUtil.INSTANCE.getADUserDomain(userName[0]);
        }

        @Override
        protected void onPostExecute(String domain) {
            super.onPostExecute(domain);
            progressView.setVisibility(View.GONE);
            if (!scpUtil.checkNetworkConnection()) {
                scpUtil.showMessage(getString(R.string.no_network_connectivity), Toast.LENGTH_SHORT);
            } else {
                // A real domain (not null, empty or the text "null") replaces the whole list and
                // becomes the selection, so local authentication is no longer offered. Otherwise
                // the public domains are fetched.
                if(domain!=null && !domain.equalsIgnoreCase("") && !domain.equalsIgnoreCase("null")){
                    domainList.clear();
                        domainList.add(0, domain);
                        selectedDomainName = domain;
                        adDomainAdapter.notifyDataSetChanged();
                } else {
                    GetPublicDomainsTask getPublicDomainsTask = new GetPublicDomainsTask();
                    getPublicDomainsTask.execute();
                }
                // When the server returns the text "null", earlier domains are also cleared right
                // away, before the public-domain fetch finishes and refills the list.
                if(domain!=null && domain.equalsIgnoreCase("null") && domainList.size()>1){
                    domainList.clear();
                    domainList.add(0,getString(R.string.local_authentication));
                    adDomainAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    private class CheckIsADLoginTask extends AsyncTask<Boolean, Void, String> {
        private String responseFailure = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            settingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Boolean... strings) {
            String result = null;
            try{
                // Any exception is kept as a message instead of failing the task. The result stays
                // null, which turns directory login off below.
                result = scpUtil.getAdLoginResponse();
            }catch (Exception rfe){
                responseFailure = rfe.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            settingProgress.setVisibility(View.GONE);
            // Only the exact string "true" enables directory login, showing the spinner and
            // installing the password-focus domain lookup.
            if(result!=null && result.equals("true")){
                appDelegate.setIsAdLoginEnabled(true);
                domainSpinner.setVisibility(View.VISIBLE);
                setListenerForAdLogin();
            } else {
                appDelegate.setIsAdLoginEnabled(false);
                domainSpinner.setVisibility(View.GONE);
            }
            // The failure message is not shown if the activity is already finishing.
            // An untrusted certificate asks whether to trust it; proceeding lets the login go on.
            if (responseFailure != null && !isFinishing()) {
                if (responseFailure.equals(getString(R.string.trust_certificate_error))) {
                    scpUtil.showSSLErrorDialog(Login.this, scpUtil.getServerUrl());
                } else {
                    displayMessagePopup(responseFailure);
                }
            }
        }
    }

    /**
     * Natural String order is case-sensitive, so uppercase names sort before lowercase ones.
     */
    private void sortDomainList(){
        Collections.sort(domainList, new Comparator<String>() {
            @Override
            public int compare(String item1, String item2) {
                return item1.compareTo(item2);
            }
        });
    }

    /**
     * Keeps every navigation inside the same WebView. When a finished page has cookies for its
     * URL, injected JavaScript passes the page body to parseToken on the object registered as
     * SCRIPT_INTERFACE.
     */
    public class WebClient extends WebViewClient {
        Activity currentActivity;
        String cookie;
        Map<String , String> ticketArray = new HashMap<String, String>();

        public WebClient(Activity activity){
            currentActivity  = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Syncing first lets getCookie see cookies that were just set by the page.
            CookieSyncManager.getInstance().sync();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie!= null) {
                view.loadUrl("javascript:window.SCRIPT_INTERFACE.parseToken(document.body.innerHTML);");
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Splits a cookie string on semicolons and passes each part containing IAMAGENTTICKET to
         * splitEqual. For example, "a=1; IAMAGENTTICKET=xyz" stores the key IAMAGENTTICKET with
         * the value xyz.
         */
        public void splitCookie(String cookie){
            String[] splitSemiArray = cookie.split(";");
            for(int i=0;i<splitSemiArray.length;i++) {
                if(splitSemiArray[i].contains("IAMAGENTTICKET")) {
                    splitEqual(splitSemiArray[i]);
                }
            }
        }

        /**
         * The key is the text before the first "=" and the value is the text up to the next "=".
         * Both are trimmed before being put in ticketArray.
         */
        public void splitEqual(String splitEqual) {
            String SplitEqualArray[] = splitEqual.split("=");
            ticketArray.put(SplitEqualArray[0].trim(), SplitEqualArray[1].trim());
        }

    }

}
