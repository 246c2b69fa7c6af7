package com.calvodex.scp.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.zoho.utils.encryption.ReadWriteSecurePreferences;

import org.json.JSONObject;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The application: holds the session and the server settings. Values that must survive a restart
 * are written encrypted to the "sdp_preference" SharedPreferences and read back in onCreate.
 */
public class AppDelegate extends Application {

    public static AppDelegate delegate;

    public static final String PREFERENCES_NAME = "sdp_preference";

    // Preference keys
    private static final String KEY_SERVER = "server";
    private static final String KEY_SERVER_PORT = "server_port";
    private static final String KEY_SERVER_PROTOCOL = "server_protocol";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_LOGIN_EMAIL = "login_email_id";
    private static final String KEY_ACCOUNT_SERVER = "account_server";
    private static final String KEY_SERVICE_NAME = "service_name";
    private static final String KEY_SAML = "saml";
    private static final String KEY_GAPPS_LOGIN = "gapps_login";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_ROLE_CODE = "role_code";
    private static final String KEY_BUILD7944 = "build7944";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_SUPPORT_REP = "current_support_rep";
    private static final String KEY_FILTER = "current_filter";
    private static final String KEY_FILTER_ID = "current_filter_id";
    private static final String KEY_BUSINESS_UNIT = "current_business_unit";
    private static final String KEY_FETCH_BUSINESS_UNIT = "fetch_business_unit";
    private static final String KEY_FETCH_ACCOUNT_POSITION = "fetch_account_position";
    private static final String KEY_BUSINESS_UNIT_LIST = "business_unit_list";
    private static final String KEY_DEPARTMENT_CURRENCY = "department_currency";
    private static final String KEY_SELECTION = "search_selection";
    private static final String KEY_AD_LOGIN = "ad_login_enabled";
    private static final String KEY_AD_DOMAIN = "ad_domain_name";
    private static final String KEY_SSL_PROCEEDED = "ssl_proceeded";
    private static final String KEY_WORKLOG_HINT = "worklog_hint_shown";
    private static final String KEY_APP_VERSION = "PrevoiusVersion";

    /**
     * Session values removed by clearPreferences (logout). Server settings, login e-mail, AD and
     * SSL choices, search filters and the work-log hint stay.
     */
    private static final String[] SESSION_KEYS = {KEY_AUTH_TOKEN, KEY_ROLE_CODE, KEY_BUILD7944,
            KEY_PERMISSIONS, KEY_SUPPORT_REP, KEY_FILTER, KEY_FILTER_ID, KEY_BUSINESS_UNIT,
            KEY_FETCH_BUSINESS_UNIT, KEY_FETCH_ACCOUNT_POSITION, KEY_BUSINESS_UNIT_LIST,
            KEY_DEPARTMENT_CURRENCY, KEY_GAPPS_LOGIN};

    public String authToken;
    public String roleCode;
    public String headerInfo;
    public String currentSupportRep;
    public String currentFilter;
    public String currentFilterId;
    public String server = "";
    public String serverPort = "80";
    public String serverProtocol = "http";
    public String domain = "";
    public String loginEmailId = "";
    public String accountServer = "/";
    public String serviceName = "json";
    public String permissions;
    public String selectionString;
    public String accountList;
    public boolean fetchRequests = true;
    public boolean showTapToLoadMore;
    public boolean isGAppsLogin;

    private boolean isSaml;
    private String build7944;
    private String businessUnitList;
    private String currentBusinessUnit;
    private String fetchBusinessUnit;
    private String fetchAccountPosition;
    private String currentAccount;
    private String currentAccountId;
    private String departmentCurrency;
    private boolean adLoginEnabled;
    private String adDomainName;
    private boolean sslProceeded;
    private boolean worklogHintShown;

    private SharedPreferences preferences;
    private final ReadWriteSecurePreferences secure = ReadWriteSecurePreferences.INSTANCE;
    private SSLSocketFactory defaultSslFactory;
    private HostnameVerifier defaultHostnameVerifier;

    @Override
    public void onCreate() {
        delegate = this;
        super.onCreate();
        preferences = getEncryptedSharedPreferences();
        defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        headerInfo = "SCP-Android/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + ")";
        loadPreferences();
    }

    private void loadPreferences() {
        server = read(KEY_SERVER, server);
        serverPort = read(KEY_SERVER_PORT, serverPort);
        serverProtocol = read(KEY_SERVER_PROTOCOL, serverProtocol);
        domain = read(KEY_DOMAIN, domain);
        loginEmailId = read(KEY_LOGIN_EMAIL, loginEmailId);
        loadAuthType();
        authToken = read(KEY_AUTH_TOKEN, null);
        roleCode = read(KEY_ROLE_CODE, null);
        build7944 = read(KEY_BUILD7944, null);
        permissions = read(KEY_PERMISSIONS, null);
        currentSupportRep = read(KEY_SUPPORT_REP, null);
        currentFilter = read(KEY_FILTER, null);
        currentFilterId = read(KEY_FILTER_ID, null);
        currentBusinessUnit = read(KEY_BUSINESS_UNIT, null);
        fetchBusinessUnit = read(KEY_FETCH_BUSINESS_UNIT, null);
        fetchAccountPosition = read(KEY_FETCH_ACCOUNT_POSITION, null);
        businessUnitList = read(KEY_BUSINESS_UNIT_LIST, null);
        departmentCurrency = read(KEY_DEPARTMENT_CURRENCY, null);
        selectionString = read(KEY_SELECTION, null);
        adLoginEnabled = secure.getBoolean(preferences, KEY_AD_LOGIN, false);
        adDomainName = read(KEY_AD_DOMAIN, null);
        worklogHintShown = secure.getBoolean(preferences, KEY_WORKLOG_HINT, false);
        setIsSSLProceeded(secure.getBoolean(preferences, KEY_SSL_PROCEEDED, false));
    }

    private String read(String key, String defValue) {
        return secure.getString(preferences, key, defValue);
    }

    private void save(String key, String value) {
        secure.putString(preferences, key, value);
    }

    public SharedPreferences getEncryptedSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * e.g. "https://help.example.com:8443"; the URL formats append paths starting with "/".
     */
    public String getServerUrl() {
        return serverProtocol + "://" + server + ":" + serverPort;
    }

    public String getServerProtocol() {
        return serverProtocol;
    }

    public void setServerDetails(String server, String serverProtocol, String serverPort) {
        this.server = server;
        this.serverProtocol = serverProtocol;
        this.serverPort = serverPort;
        save(KEY_SERVER, server);
        save(KEY_SERVER_PROTOCOL, serverProtocol);
        save(KEY_SERVER_PORT, serverPort);
    }

    public void setDomain(String domain) {
        // isIpAdd compares the domain with "", so null is kept out.
        this.domain = domain == null ? "" : domain;
        save(KEY_DOMAIN, this.domain);
    }

    public void setLoginEmailId(String loginEmailId) {
        this.loginEmailId = loginEmailId == null ? "" : loginEmailId;
        save(KEY_LOGIN_EMAIL, this.loginEmailId);
    }

    public void setAccServerDetails(String accountServer, String serviceName, boolean saml) {
        this.accountServer = accountServer;
        this.serviceName = serviceName;
        this.isSaml = saml;
        save(KEY_ACCOUNT_SERVER, accountServer);
        save(KEY_SERVICE_NAME, serviceName);
        secure.putBoolean(preferences, KEY_SAML, saml);
    }

    /**
     * Reads the stored authentication type (Google Apps login, account server, service name).
     */
    public void loadAuthType() {
        isGAppsLogin = secure.getBoolean(preferences, KEY_GAPPS_LOGIN, false);
        accountServer = read(KEY_ACCOUNT_SERVER, accountServer);
        serviceName = read(KEY_SERVICE_NAME, serviceName);
        isSaml = secure.getBoolean(preferences, KEY_SAML, false);
    }

    public void setIsGAppsLogin(boolean value) {
        isGAppsLogin = value;
        secure.putBoolean(preferences, KEY_GAPPS_LOGIN, value);
    }

    public void setAuthoken(String authToken) {
        this.authToken = authToken;
        save(KEY_AUTH_TOKEN, authToken);
    }

    public void setRolecode(String roleCode) {
        this.roleCode = roleCode;
        save(KEY_ROLE_CODE, roleCode);
    }

    /**
     * "yes" or "no"; "no" until a login has stored it.
     */
    public String getBuild7944() {
        return build7944 == null ? "no" : build7944;
    }

    public void setBuild7944(String build7944) {
        this.build7944 = build7944;
        save(KEY_BUILD7944, build7944);
    }

    public void setPermissionDetails(String permissions) {
        this.permissions = permissions;
        save(KEY_PERMISSIONS, permissions);
    }

    public String getCurrentSupportRep() {
        return currentSupportRep;
    }

    public void setCurrentSupportRep(String currentSupportRep) {
        this.currentSupportRep = currentSupportRep;
        save(KEY_SUPPORT_REP, currentSupportRep);
    }

    public void setDepartmentCurrency(String departmentCurrency) {
        this.departmentCurrency = departmentCurrency;
        save(KEY_DEPARTMENT_CURRENCY, departmentCurrency);
    }

    /**
     * Current view (filter) name and id; (null, null) clears them.
     */
    public void saveFilter(String filterName, String filterId) {
        currentFilter = filterName;
        currentFilterId = filterId;
        save(KEY_FILTER, filterName);
        save(KEY_FILTER_ID, filterId);
    }

    public void setSearchfilters(String selectionString) {
        this.selectionString = selectionString;
        save(KEY_SELECTION, selectionString);
    }

    public void setFetchRequests(boolean fetchRequests) {
        this.fetchRequests = fetchRequests;
    }

    public void setShowTapToLoadMore(boolean showTapToLoadMore) {
        this.showTapToLoadMore = showTapToLoadMore;
    }

    public String getCurrentBusinessUnit() {
        return currentBusinessUnit;
    }

    public void setCurrentBusinessUnit(String currentBusinessUnit) {
        this.currentBusinessUnit = currentBusinessUnit;
        save(KEY_BUSINESS_UNIT, currentBusinessUnit);
    }

    /**
     * The business unit whose requests were last fetched.
     */
    public String getFetchBusinessUnit() {
        return fetchBusinessUnit;
    }

    public void setFetchBusinessUnit(String fetchBusinessUnit) {
        this.fetchBusinessUnit = fetchBusinessUnit;
        save(KEY_FETCH_BUSINESS_UNIT, fetchBusinessUnit);
    }

    public String getFetchAccountPosition() {
        return fetchAccountPosition;
    }

    public void setFetchAccountPosition(String fetchAccountPosition) {
        this.fetchAccountPosition = fetchAccountPosition;
        save(KEY_FETCH_ACCOUNT_POSITION, fetchAccountPosition);
    }

    /**
     * Business units the user may use, as a JSON object of id to name; null when none is stored.
     */
    public JSONObject getBusinessUnitList() {
        return parse(businessUnitList);
    }

    public void setBusinessUnitList(String businessUnitList) {
        this.businessUnitList = businessUnitList;
        save(KEY_BUSINESS_UNIT_LIST, businessUnitList);
    }

    /**
     * Accounts as a JSON object holding the accounts array; null when none is held.
     */
    public JSONObject getAccountList() {
        return parse(accountList);
    }

    private JSONObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public String getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(String currentAccount) {
        this.currentAccount = currentAccount;
    }

    public String getCurrentAccountId() {
        return currentAccountId;
    }

    public void setCurrentAccountId(String currentAccountId) {
        this.currentAccountId = currentAccountId;
    }

    public boolean isAdLoginEnabled() {
        return adLoginEnabled;
    }

    public void setIsAdLoginEnabled(boolean adLoginEnabled) {
        this.adLoginEnabled = adLoginEnabled;
        secure.putBoolean(preferences, KEY_AD_LOGIN, adLoginEnabled);
    }

    public void setAdDomainName(String adDomainName) {
        this.adDomainName = adDomainName;
        save(KEY_AD_DOMAIN, adDomainName);
    }

    public boolean isSSLProceeded() {
        return sslProceeded;
    }

    /**
     * true: the user chose to trust the server's certificate. CustomSSLSocketFactory reads this
     * flag at each handshake; HttpsURLConnection gets an accept-all default factory and hostname
     * verifier while it is set, and its original defaults back when it is cleared.
     */
    public void setIsSSLProceeded(boolean sslProceeded) {
        this.sslProceeded = sslProceeded;
        secure.putBoolean(preferences, KEY_SSL_PROCEEDED, sslProceeded);
        if (sslProceeded) {
            HttpsURLConnection.setDefaultSSLSocketFactory(CustomSSLSocketFactory.getTrustAllFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(CustomSSLSocketFactory.ALLOW_ALL_HOSTNAMES);
        } else {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
        }
    }

    public boolean isWorklogHintShown() {
        return worklogHintShown;
    }

    public void setWorklogHintStatus(boolean worklogHintShown) {
        this.worklogHintShown = worklogHintShown;
        secure.putBoolean(preferences, KEY_WORKLOG_HINT, worklogHintShown);
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public void saveCurrentAppVersion(String version) {
        save(KEY_APP_VERSION, version);
    }

    /**
     * Logout: forgets the session (see SESSION_KEYS) in memory and in the preferences.
     */
    public void clearPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        authToken = null;
        roleCode = null;
        build7944 = null;
        permissions = null;
        currentSupportRep = null;
        currentFilter = null;
        currentFilterId = null;
        currentBusinessUnit = null;
        fetchBusinessUnit = null;
        fetchAccountPosition = null;
        businessUnitList = null;
        departmentCurrency = null;
        isGAppsLogin = false;
        currentAccount = null;
        currentAccountId = null;
        accountList = null;
        fetchRequests = true;
        showTapToLoadMore = false;
    }
}
