package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.Requesters;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddRequestTest extends AppScreens {

    /** Clicks the drawer entry showing the given text. */
    private static void drawer(NavigationDrawerActivity a, int text) {
        ViewGroup d = (ViewGroup) a.findViewById(R.id.dSecChild);
        for (int i = 0; i < d.getChildCount(); i++) {
            View v = d.getChildAt(i);
            if (v instanceof TextView && a.getString(text).contentEquals(((TextView) v).getText())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + a.getString(text));
    }

    private NavigationDrawerActivity addRequestPage() {
        NavigationDrawerActivity home = loggedIn("admin", "admin123");
        drawer(home, R.string.add_request);
        return home;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Clicks the view (again while the lists still load) until its popup shows, then picks a row. */
    private static void pick(NavigationDrawerActivity a, int id, int row) {
        waitFor(() -> {
            click(a, id);
            return popup() != null && popup().isShowing();
        });
        ListView list = (ListView) popup().getContentView().findViewById(R.id.sites_list);
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String popupMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Opens Requesters from the page; the caller hands its result back. */
    private static Requesters openRequesters(NavigationDrawerActivity home) {
        click(home, R.id.accounts_layout1);
        Intent started = shadowOf(home).peekNextStartedActivity();
        return open(Requesters.class, started);
    }

    private static void returnRequester(NavigationDrawerActivity home, Requesters req) {
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), shadowOf(req).getResultCode(),
                shadowOf(req).getResultIntent());
    }

    @Test
    public void addsRequestWithSearchedRequesterAccountAndSite() {
        NavigationDrawerActivity home = addRequestPage();
        type(home, R.id.title, "Monitor flickers");
        type(home, R.id.description, "Since Monday");
        Requesters req = openRequesters(home);
        type(req, R.id.search_text, "john");
        click(req, R.id.search);
        ListView found = (ListView) req.findViewById(R.id.requesters_list);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        shadowOf(found).performItemClick(0);
        returnRequester(home, req);
        assertEquals("John Doe", text(home, R.id.requester));
        pick(home, R.id.accounts, 1);
        assertEquals("Globex Ltd", text(home, R.id.accounts));
        // A tap beside the list closes the popup; the account is then picked again.
        click(home, R.id.accounts);
        popup().getContentView().performClick();
        assertFalse(popup().isShowing());
        pick(home, R.id.accounts, 0);
        assertEquals("Acme Corp", text(home, R.id.accounts));
        pick(home, R.id.sites_layout, 1);
        assertEquals("Acme Plant", text(home, R.id.sites));

        shadowOf(home).clickMenuItem(R.id.menuAdd);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(home.getString(R.string.add_request_success_message), toast());
        RequestView view = open(RequestView.class, next[0]);
        waitFor(() -> view.findViewById(R.id.req_subject) != null && text(view, R.id.req_subject).equals("Monitor flickers"));
        assertEquals("John Doe", text(view, R.id.req_name));

        // Leaving the request lands on the requests list, which now holds it.
        view.onBackPressed();
        shadowOf(home).receiveResult(next[0], shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        ListView list = (ListView) home.findViewById(R.id.request_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View top = list.getAdapter().getView(0, null, list);
        assertEquals("Monitor flickers", ((TextView) top.findViewById(R.id.req_subject)).getText().toString());
    }

    @Test
    public void addsRequestForNewRequester() {
        NavigationDrawerActivity home = addRequestPage();
        type(home, R.id.title, "Desk phone dead");
        Requesters req = openRequesters(home);
        shadowOf(req).clickMenuItem(R.id.menuAction);
        type(req, R.id.add_requester_name, "Nora New");
        type(req, R.id.add_requester_mail, "nora@acme.test");
        shadowOf(req).clickMenuItem(R.id.menuEdit);
        returnRequester(home, req);
        shadowOf(home).clickMenuItem(R.id.menuAdd);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        RequestView view = open(RequestView.class, next[0]);
        waitFor(() -> view.findViewById(R.id.req_name) != null && text(view, R.id.req_name).equals("Nora New"));
    }

    @Test
    public void restrictedUserMayNotOpenThePage() {
        NavigationDrawerActivity home = loggedIn("rita", "rita123");
        drawer(home, R.string.add_request);
        assertEquals(home.getString(R.string.permission_denied), toast());
        assertNull(home.findViewById(R.id.title));
    }

    @Test
    public void refusesEmptyAndOverlongSubject() {
        NavigationDrawerActivity home = addRequestPage();
        Requesters req = openRequesters(home);
        type(req, R.id.search_text, "jane");
        click(req, R.id.search);
        ListView found = (ListView) req.findViewById(R.id.requesters_list);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        shadowOf(found).performItemClick(0);
        returnRequester(home, req);

        type(home, R.id.title, "   ");
        shadowOf(home).clickMenuItem(R.id.menuAdd);
        assertEquals(home.getString(R.string.empty_title_message), popupMessage());
        type(home, R.id.title, new String(new char[251]).replace('\0', 'x'));
        shadowOf(home).clickMenuItem(R.id.menuAdd);
        assertEquals(home.getString(R.string.title_limit_exceed), popupMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(toast());
    }

    @Test
    public void requestersRefusesEmptyNameAndBadMail() {
        NavigationDrawerActivity home = addRequestPage();
        Requesters req = openRequesters(home);
        shadowOf(req).clickMenuItem(R.id.menuAction);
        type(req, R.id.add_requester_mail, "nora@acme.test");
        shadowOf(req).clickMenuItem(R.id.menuEdit);
        assertEquals(req.getString(R.string.requester_empty_message), popupMessage());
        type(req, R.id.add_requester_name, "Nora New");
        type(req, R.id.add_requester_mail, "nora-at-acme");
        shadowOf(req).clickMenuItem(R.id.menuEdit);
        assertEquals(req.getString(R.string.proper_mailid_message), popupMessage());
        assertFalse(req.isFinishing());
        assertEquals("", text(home, R.id.requester));
    }
}
