/*
 * Runs the login screen against the local server over https and checks the certificate-trust
 * dialog. It covers the dialog's default checkbox, signing in after trusting or refusing the
 * certificate, the dialog staying open on back, and a later confirmation dialog whose press never
 * reaches its negative listener. The https() override switches the shared AppScreens setup to
 * https for every test here. The @After hook resets the trust choice so it does not carry into the
 * next test.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvodex.scp.activity.Login;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.fragments.CustomDialogFragment;
import com.calvodex.scp.util.AppDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login over https to the stand-in's self-signed certificate. */
public class LoginHttpsTest extends AppScreens {

    @Override
    protected boolean https() {
        // Returning true makes the inherited setup serve and configure the server with the https
        // scheme.
        return true;
    }

    @After
    public void forgetTrust() {
        // The trust choice sets JVM-wide https defaults; put them back for the next test.
        AppDelegate.delegate.setIsSSLProceeded(false);
    }

    @Test
    public void trustingTheCertificateLetsLoginProceed() {
        Login login = configuredLogin();
        // The checkbox starts checked, so pressing the dialog unchanged accepts the certificate.
        AlertDialog dialog = certificateDialog(login);
        assertTrue(((CheckBox) dialog.findViewById(R.id.ssl_error_checkbox)).isChecked());
        press(dialog);
        Intent next = signIn(login, "admin", "admin123");
        assertNotNull(toast(), next);
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        // The saved URL keeps the https scheme and the server's own port.
        assertEquals("https://localhost:" + server.getPort(), AppDelegate.delegate.getServerUrl());
    }

    @Test
    public void notTrustingTheCertificateRefusesLogin() {
        Login login = configuredLogin();
        AlertDialog dialog = certificateDialog(login);
        ((CheckBox) dialog.findViewById(R.id.ssl_error_checkbox)).setChecked(false);
        press(dialog);
        assertNull(signIn(login, "admin", "admin123"));
        // A refused certificate surfaces as the generic connect error inside the login_fail text,
        // not as a certificate-specific message.
        assertEquals(login.getString(R.string.login_fail, login.getString(R.string.server_connect_error_message)), popupMessage());
    }

    @Test
    public void certificateDialogStaysOnBack() {
        AlertDialog dialog = certificateDialog(configuredLogin());
        // The dialog must not be cancelable by back, so it still shows afterwards.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dialogButtonRunsOnlyItsOwnListener() {
        Login login = configuredLogin();
        // The certificate dialog is answered first so that login is past it before the
        // confirmation fragment is shown.
        press(certificateDialog(login));
        List<Integer> negative = new ArrayList<>();
        CustomDialogFragment confirm = new CustomDialogFragment();
        confirm.setNegativeListener((d, which) -> negative.add(which));
        confirm.show(login.getSupportFragmentManager(), "confirm");
        // DialogFragment.show commits a fragment transaction that runs on the main looper, so
        // idling it is what makes getDialog() return the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        press((AlertDialog) confirm.getDialog());
        // Pressing the confirmation dialog must not call the negative listener, so no `which`
        // value is recorded.
        assertEquals(List.of(), negative);
    }

    private static AlertDialog certificateDialog(Login login) {
        // The dialog appears only after the screen's connection attempt, so the test polls until
        // an alert dialog exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.sdp_ssl_error_title), shadowOf(dialog).getTitle().toString());
        // The host name is formatted into the skip-confirmation text, here "localhost".
        assertEquals(login.getString(R.string.sdp_ssl_skip_confirmation, "localhost"),
                ((TextView) dialog.findViewById(R.id.ssl_error_txt)).getText().toString());
        return dialog;
    }
}
