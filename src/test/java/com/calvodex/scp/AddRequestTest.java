/*
 * Drives the add-request page of the navigation-drawer screen, signed in against the server the
 * base class starts, and checks what a new request carries. The requester comes from the
 * Requesters screen, whose result is handed back to the page by hand. Account and site come from
 * popups that only open once their lists have loaded. Submitting with the add menu item starts a
 * RequestView, which is opened from that intent. Other tests cover a denied user, subject checks
 * and requester-form checks.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.Requesters;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddRequestTest extends AppScreens {

    /**
     * The page opens inside the same activity, so the returned screen is the one every test
     * drives.
     */
    private NavigationDrawerActivity addRequestPage() {
        NavigationDrawerActivity home = loggedIn("admin", "admin123");
        drawer(home, R.string.add_request);
        return home;
    }

    /** Clicks the view (again while the lists still load) until its popup shows, then picks a row. */
    private static void pick(NavigationDrawerActivity a, int id, int row) {
        // Each loop clicks again, because a click made before the background lists arrive shows no
        // popup.
        waitFor(() -> {
            click(a, id);
            return popup() != null && popup().isShowing();
        });
        // Every one of these popups uses the sites_list id, whichever field opened it; the row
        // index counts from that list's top.
        shadowOf(popupList(R.id.sites_list)).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Requesters from the page; the caller hands its result back. */
    private static Requesters openRequesters(NavigationDrawerActivity home) {
        click(home, R.id.accounts_layout1);
        // The intent is only peeked, so it stays queued; returnRequester must then take it with
        // getNextStartedActivity, which pairs every openRequesters with one returnRequester.
        Intent started = shadowOf(home).peekNextStartedActivity();
        return open(Requesters.class, started);
    }

    private static void returnRequester(NavigationDrawerActivity home, Requesters req) {
        // Hands the requester's result code and intent back as though the started screen had
        // finished.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), shadowOf(req).getResultCode(),
                shadowOf(req).getResultIntent());
    }

    /** Searches Requesters for the text, picks the first requester found and hands it back to the page. */
    private static void searchRequester(NavigationDrawerActivity home, String text) {
        Requesters req = openRequesters(home);
        type(req, R.id.search_text, text);
        click(req, R.id.search);
        ListView found = (ListView) req.findViewById(R.id.requesters_list);
        // The search runs in the background, so this waits for at least one row before row 0, the
        // first found, is tapped.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        shadowOf(found).performItemClick(0);
        returnRequester(home, req);
    }

    @Test
    public void addsRequestWithSearchedRequesterAccountAndSite() {
        NavigationDrawerActivity home = addRequestPage();
        type(home, R.id.title, "Monitor flickers");
        type(home, R.id.description, "Since Monday");
        searchRequester(home, "john");
        assertEquals("John Doe", text(home, R.id.requester));
        pick(home, R.id.accounts, 1);
        assertEquals("Globex Ltd", text(home, R.id.accounts));
        // A tap beside the list closes the popup; the account is then picked again.
        click(home, R.id.accounts);
        popup().getContentView().performClick();
        assertFalse(popup().isShowing());
        // Row 0 after row 1 shows that a second pick replaces the first.
        pick(home, R.id.accounts, 0);
        assertEquals("Acme Corp", text(home, R.id.accounts));
        // The site is opened through its layout, but the choice is shown in the sites view.
        pick(home, R.id.sites_layout, 1);
        assertEquals("Acme Plant", text(home, R.id.sites));

        shadowOf(home).clickMenuItem(R.id.menuAdd);
        // The page starts the next screen only after its background submit, hence the wait and not
        // a single check.
        Intent next = waitForStarted(home);
        assertEquals(home.getString(R.string.add_request_success_message), toast());
        RequestView view = open(RequestView.class, next);
        // The subject view may not exist until the request has loaded, so both conditions are
        // polled.
        waitFor(() -> view.findViewById(R.id.req_subject) != null && text(view, R.id.req_subject).equals("Monitor flickers"));
        assertEquals("John Doe", text(view, R.id.req_name));

        // Leaving the request lands on the requests list, which now holds it.
        view.onBackPressed();
        // Reuses the intent `next` as the answered request, which puts the page on its requests
        // list.
        shadowOf(home).receiveResult(next, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        ListView list = (ListView) home.findViewById(R.id.request_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View top = list.getAdapter().getView(0, null, list);
        assertEquals("Monitor flickers", text(top, R.id.req_subject));
    }

    @Test
    public void addsRequestForNewRequester() {
        NavigationDrawerActivity home = addRequestPage();
        type(home, R.id.title, "Desk phone dead");
        Requesters req = openRequesters(home);
        // The action item opens the add-requester bar and the edit item saves it.
        shadowOf(req).clickMenuItem(R.id.menuAction);
        type(req, R.id.add_requester_name, "Nora New");
        type(req, R.id.add_requester_mail, "nora@acme.test");
        shadowOf(req).clickMenuItem(R.id.menuEdit);
        returnRequester(home, req);
        shadowOf(home).clickMenuItem(R.id.menuAdd);
        RequestView view = open(RequestView.class, waitForStarted(home));
        waitFor(() -> view.findViewById(R.id.req_name) != null && text(view, R.id.req_name).equals("Nora New"));
    }

    @Test
    public void addsRequestForSearchedNameThatIsNotFound() {
        NavigationDrawerActivity home = addRequestPage();
        type(home, R.id.title, "Badge reader broken");
        Requesters req = openRequesters(home);
        type(req, R.id.search_text, "Zoltan Quix");
        click(req, R.id.search);
        // An unknown name brings up a not-found dialog, and its positive button keeps the typed
        // name as the requester.
        waitFor(() -> req.getString(R.string.requester_not_found_message).equals(popupMessage()));
        press(ShadowAlertDialog.getLatestAlertDialog()); // create the request anyway
        returnRequester(home, req);
        assertEquals("Zoltan Quix", text(home, R.id.requester));
        shadowOf(home).clickMenuItem(R.id.menuAdd);
        RequestView view = open(RequestView.class, waitForStarted(home));
        waitFor(() -> view.findViewById(R.id.req_name) != null && text(view, R.id.req_name).equals("Zoltan Quix"));
        assertEquals("Badge reader broken", text(view, R.id.req_subject));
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
        searchRequester(home, "jane");

        // Three spaces count as empty, so the subject is trimmed before the check.
        type(home, R.id.title, "   ");
        shadowOf(home).clickMenuItem(R.id.menuAdd);
        assertEquals(home.getString(R.string.empty_title_message), popupMessage());
        // A new char array holds 251 '\0' characters, and replace turns them into 251 x's, which
        // the length check refuses.
        type(home, R.id.title, new String(new char[251]).replace('\0', 'x'));
        shadowOf(home).clickMenuItem(R.id.menuAdd);
        assertEquals(home.getString(R.string.title_limit_exceed), popupMessage());
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing started and no toast, so neither refusal sent anything.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(toast());
    }

    @Test
    public void requestersRefusesEmptyNameAndBadMail() {
        NavigationDrawerActivity home = addRequestPage();
        Requesters req = openRequesters(home);
        refusesEmptyNameAndBadMail(req, "Nora New", "nora@acme.test", "nora-at-acme");
        assertFalse(req.isFinishing());
        // The requester field stays empty because Requesters never finished.
        assertEquals("", text(home, R.id.requester));
    }
}
