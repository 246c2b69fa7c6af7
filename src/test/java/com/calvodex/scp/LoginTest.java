/*
 * Drives the login screen, its server configuration box, the directory-domain spinner and both
 * logout paths through Robolectric against the local server. The tests check which screen starts
 * next and the shared state in AppDelegate.delegate, such as the server URL, authToken and
 * currentFilterId. Most tests begin with configuredLogin() and sign in through signIn, which
 * returns the next Intent on success and null when login is refused. Without the https override
 * the server is reached over plain http.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;

import com.calvodex.scp.activity.Login;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.Settings;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.SCPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppScreens {

    @Test
    public void configuresServerAndLogsIn() {
        Intent next = signIn(configuredLogin(), "admin", "admin123");
        // The toast text is the failure message, so a refused login reports why.
        assertNotNull(toast(), next);
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        // The stored URL carries the plain http scheme and the port the local server listens on.
        assertEquals("http://localhost:" + server.getPort(), AppDelegate.delegate.getServerUrl());
        NavigationDrawerActivity home = open(NavigationDrawerActivity.class, next);
        // Opening home with the login's Intent must not make it finish at once.
        assertFalse(home.isFinishing());
    }

    @Test
    public void blankHostIsRefusedWithShakeAndNothingSaved() {
        Login login = configuredLogin();
        click(login, R.id.configuration);
        // A host of only spaces counts as blank.
        type(login, R.id.url, "  ");
        login.findViewById(R.id.save).performClick();
        View box = login.findViewById(R.id.configurationBox);
        // A refused save shakes the box and leaves it open rather than closing it.
        assertNotNull("shake", box.getAnimation());
        assertEquals(View.VISIBLE, box.getVisibility());
        // The box reopened shows the server saved before.
        click(login, R.id.config_to_login);
        click(login, R.id.configuration);
        assertEquals("localhost", text(login, R.id.url));
        assertEquals(String.valueOf(server.getPort()), text(login, R.id.port));
    }

    @Test
    public void wrongPasswordShowsLoginFailWithServerReason() {
        Login login = configuredLogin();
        // A wrong password returns no next screen. The alert wraps the server's own reason in
        // login_fail.
        assertNull(signIn(login, "admin", "nope"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(login.getString(R.string.login_fail, "Invalid username or password."),
                shadowOf(dialog).getMessage().toString());
        // A failed login leaves no token behind.
        assertNull(AppDelegate.delegate.authToken);
    }

    @Test
    public void emptyUserNameOrPasswordIsRefusedBeforeAnyRequest() {
        Login login = configuredLogin();
        server.stop(); // a request sent now would fail with a popup
        type(login, R.id.userName, "admin");
        // With the password still empty, submit only shakes the login box.
        login.findViewById(R.id.submit).performClick();
        assertNotNull("shake", login.findViewById(R.id.loginBox).getAnimation());
        // A blank password and a whitespace-only user name are both refused.
        assertNull(signIn(login, "admin", ""));
        assertNull(signIn(login, "   ", "admin123"));
        // After the whitespace-only attempt the field reads empty.
        assertEquals("", text(login, R.id.userName));
        // Because the server is stopped, any request would have raised a popup. No dialog shows
        // that the checks ran before any request was sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(AppDelegate.delegate.authToken);
    }

    @Test
    public void adLoginShowsServerDomainsAndSignsInWithDomain() {
        // Directory login is enabled before the screen is configured, so the screen sees it when
        // it loads.
        server.setAdEnabled(true);
        Login login = configuredLogin();
        Spinner domains = (Spinner) login.findViewById(R.id.domain_spinner);
        // The spinner becomes visible only after the server reports directory login, so the test
        // polls.
        waitFor(() -> domains.getVisibility() == View.VISIBLE);
        // A user without a directory domain gets the local entry and the server's domains.
        type(login, R.id.userName, "admin");
        focusPassword(login);
        // Three entries: the local-authentication entry at 0, then the server's two domains.
        waitFor(() -> domains.getAdapter().getCount() == 3);
        assertEquals(login.getString(R.string.local_authentication), domains.getAdapter().getItem(0));
        assertEquals("CALVODEX", domains.getAdapter().getItem(1));
        assertEquals("LABNET", domains.getAdapter().getItem(2));
        // A directory user gets the own domain only and signs in with it.
        type(login, R.id.userName, "mia");
        focusPassword(login);
        // For "mia" the list shrinks to the single domain of that user.
        waitFor(() -> domains.getAdapter().getCount() == 1);
        assertEquals("CALVODEX", domains.getAdapter().getItem(0));
        Intent next = signIn(login, "mia", "mia123");
        assertNotNull(toast(), next);
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void restartAfterLoginSkipsLoginScreen() {
        assertNotNull(signIn(configuredLogin(), "admin", "admin123"));
        // Re-running onCreate reloads the stored session. A new Login then starts home at once and
        // finishes.
        AppDelegate.delegate.onCreate(); // the app starts again from its stored data
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void logoutFromSettingsEndsSessionAndReturnsToLogin() throws Exception {
        NavigationDrawerActivity home = loggedIn("admin", "admin123");
        String token = AppDelegate.delegate.authToken;
        home.mDrawerLayout.openDrawer(Gravity.START, false);
        home.openSettings(null);
        // peekNextStartedActivity leaves the Intent queued, so getNextStartedActivity on the next
        // line still returns the settings start.
        home.mDrawerLayout.closeDrawer(Gravity.START, false); // the closing slide ends
        assertNotNull(shadowOf(home).peekNextStartedActivity());
        Settings settings = open(Settings.class, shadowOf(home).getNextStartedActivity());
        // submit asks for confirmation. Pressing it starts the logout, which finishes Settings
        // only later, hence the poll.
        settings.submit(null);
        press(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertNull(AppDelegate.delegate.authToken);
        Login login = open(Login.class, next);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBox).getVisibility());
        // After logout the user name stays filled in on the login screen.
        assertEquals("admin", text(login, R.id.userName));
        // The old session is gone on the server: its token is refused.
        AppDelegate.delegate.setAuthoken(token);
        assertTrue(SCPUtil.INSTANCE.logoutServer().contains("INVALID_TICKET"));
    }

    @Test
    public void logoutFromDrawerClearsDataAndReturnsToLogin() {
        NavigationDrawerActivity home = loggedIn("admin", "admin123");
        // The drawer's logout also asks first. Here the test checks the finish and the next Intent
        // right after the press, without waiting.
        home.submit(null);
        press(ShadowAlertDialog.getLatestAlertDialog());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(AppDelegate.delegate.authToken);
        // Logout clears the current filter as well as the token.
        assertNull(AppDelegate.delegate.currentFilterId);
        Login login = open(Login.class, next);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBox).getVisibility());
    }

    /**
     * Focus goes to the user name and then to the password, so the user name loses focus after the
     * name is typed. The domain list is expected to update after that focus change.
     */
    private static void focusPassword(Login login) {
        login.findViewById(R.id.userName).requestFocus();
        login.findViewById(R.id.password).requestFocus();
    }
}
