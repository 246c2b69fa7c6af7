/*
 * Robolectric tests of the Settings screen, reached by signing in, opening the navigation drawer
 * and tapping its login_details entry. openSettings polls settled, which advances the main looper
 * in 100 ms steps and calls computeScroll so the drawer's slide moves on between checks. One test
 * checks the shown version, user and server, then the feedback mail chooser and the privacy policy
 * page. The other cancels and then confirms the logout dialog and checks that Login stays on its
 * form.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.calvodex.scp.activity.Login;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.PrivacyPolicy;
import com.calvodex.scp.activity.Settings;

import java.io.InputStream;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppScreens {

    /** Opens the drawer, taps its settings entry and opens the Settings it starts once closed. */
    private Settings openSettings() {
        NavigationDrawerActivity home = loggedIn("admin", "admin123");
        home.mDrawerLayout.openDrawer(GravityCompat.START);
        // settled always returns true, so the real condition is the drawer-open check, made after
        // each 100 ms step.
        waitFor(() -> settled(home) && home.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        drawer(home, R.string.login_details);
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands each intent out once, so the one found is kept in a
        // one-element array a lambda can assign.
        waitFor(() -> settled(home) && (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return open(Settings.class, next[0]);
    }

    /** Lets the drawer's slide run on: Robolectric draws no frames, which is where the drawer moves. */
    private static boolean settled(NavigationDrawerActivity home) {
        // idleFor runs the main-looper tasks due within the next 100 ms, and computeScroll then
        // moves the drawer to where its scroller has reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        home.mDrawerLayout.computeScroll();
        return true;
    }

    @Test
    public void showsSessionMailsSupportAndOpensPrivacyPolicy() throws Exception {
        Settings settings = openSettings();
        assertEquals(settings.getString(R.string.version) + " 1.0", text(settings, R.id.version));
        assertEquals("Alex Admin", text(settings, R.id.user));
        // The server address is built from the port of the inherited server, so it follows
        // whichever port the server got.
        assertEquals("http://localhost:" + server.getPort(), text(settings, R.id.server));

        click(settings, R.id.send_feedback);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT: an ACTION_SENDTO with a mailto URI
        // whose address is the support_mail string.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(settings.getString(R.string.support_mail), mail.getData().getSchemeSpecificPart());

        click(settings, R.id.p_privacy_policy);
        PrivacyPolicy policy = open(PrivacyPolicy.class, shadowOf(settings).getNextStartedActivity());
        WebView web = (WebView) policy.findViewById(R.id.web_privacy_policy);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(policy.getString(R.string.url_privacy_policy), url);
        try (InputStream in = policy.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(policy.getString(R.string.privacy_policy)));
        }
    }

    @Test
    public void logsOutAfterConfirmation() {
        Settings settings = openSettings();
        ViewGroup box = (ViewGroup) settings.findViewById(R.id.user).getParent();
        Button logout = null;
        // Logout is taken as the last Button among the siblings of the user field.
        for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i) instanceof Button) logout = (Button) box.getChildAt(i);
        logout.performClick();
        // Idling lets the confirmation dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so Settings must stay open.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isFinishing());

        logout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This time the dialog is confirmed, which must start Login and finish Settings.
        press(ShadowAlertDialog.getLatestAlertDialog());
        Intent next = waitForStarted(settings);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Signed out, Login stays on its form instead of going on to the requests page.
        Login login = open(Login.class, next);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, Login has started nothing, so no session took it past its form.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
