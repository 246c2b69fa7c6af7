/*
 * Robolectric tests of the Accounts and Contacts pages. Each test logs in, opens a page from the
 * drawer and waits for its list. It then checks rows, search, detail screens, the phone-book
 * intent and adding a contact. The private helpers chain: page logs in and waits; search types,
 * clicks and waits again; openFound searches, checks that one row is left and opens it. The
 * expected rows, details and messages are the data and strings these tests assume the app returns.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestAccount;
import com.calvodex.scp.activity.RequestContact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

public class AccountsContactsTest extends AppScreens {

    private NavigationDrawerActivity page(int drawerText) {
        // Logs in with the "admin" account; addContactNeedsPermission uses another login to see
        // the hidden menu item.
        return page("admin", "admin123", drawerText);
    }

    private NavigationDrawerActivity page(String user, String password, int drawerText) {
        NavigationDrawerActivity home = loggedIn(user, password);
        drawer(home, drawerText);
        waitForList(home);
        return home;
    }

    /** Waits until the page's list has been (re)filled from the server. */
    private static ListView waitForList(Activity a) {
        // Counts the list as ready only when it exists, has an adapter and is enabled again.
        waitFor(() -> {
            ListView list = (ListView) a.findViewById(R.id.requesters_list);
            return list != null && list.getAdapter() != null && list.isEnabled();
        });
        return (ListView) a.findViewById(R.id.requesters_list);
    }

    /** Texts of the given view in each row of the list. */
    private static List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Keeps the adapter order, so the list comparisons also check the order of the rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(rowText(list, i, id));
        return out;
    }

    /** "label=value" of each row of a details screen. */
    private static List<String> details(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.request_detail_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter with no recycled view, so rows that are not on
            // screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            out.add(text(row, R.id.req_prop_name) + "=" + text(row, R.id.req_prop_value));
        }
        return out;
    }

    private static ListView search(Activity a, String text) {
        type(a, R.id.search_text, text);
        click(a, R.id.search);
        return waitForList(a);
    }

    /** Searches the page for the name, checks that only its row is left and opens that row's screen. */
    private static <T extends Activity> T openFound(NavigationDrawerActivity home, String name, int nameId, Class<T> type) {
        ListView list = search(home, name);
        // Comparing with a one-element list checks that the search leaves exactly that row, so
        // clicking position 0 opens the right record.
        assertEquals(List.of(name), rows(list, nameId));
        shadowOf(list).performItemClick(0);
        // The next started activity is the detail screen started by the row click.
        return open(type, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void accountsListSearchAndDetails() {
        NavigationDrawerActivity home = page(R.string.accounts);
        ListView list = (ListView) home.findViewById(R.id.requesters_list);
        assertEquals(List.of("Acme Corp", "Globex Ltd", "Initech"), rows(list, R.id.account_name));

        // Labels come from the app's own strings, so the expected "label=value" entries match
        // whatever the resources hold.
        List<String> shown = details(openFound(home, "Globex Ltd", R.id.account_name, RequestAccount.class));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.account_name) + "=Globex Ltd"));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.industry) + "=Banking"));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.annual_revenue) + "=54000000"));
    }

    @Test
    public void accountSearchWithoutMatch() {
        NavigationDrawerActivity home = page(R.string.accounts);
        // "zzz" is expected to match nothing. The empty view, its text and the popup are then all
        // checked.
        ListView list = search(home, "zzz");
        assertEquals(0, list.getAdapter().getCount());
        TextView empty = (TextView) home.findViewById(R.id.requesters_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(home.getString(R.string.no_accounts_message), empty.getText().toString());
        assertEquals(home.getString(R.string.account_not_found_message), popupMessage());

        click(home, R.id.clear_search);
        list = waitForList(home);
        // Clearing the search is expected to bring back all three accounts.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void contactsSearchDetailsAndPhoneBook() {
        NavigationDrawerActivity home = page(R.string.contacts);
        ListView list = (ListView) home.findViewById(R.id.requesters_list);
        assertEquals(List.of("John Doe", "Jane Roe", "Peter Gibbons"), rows(list, R.id.requester_name));

        RequestContact contact = openFound(home, "Jane Roe", R.id.requester_name, RequestContact.class);
        List<String> shown = details(contact);
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.phone_no_accountDetails) + "=555-0102"));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.email) + "=jane.roe@globex.test"));

        // The add menu item on a contact's screen should start a phone-book insert carrying the
        // name and phone number shown in its details.
        shadowOf(contact).clickMenuItem(R.id.menuAdd);
        Intent insert = shadowOf(contact).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Jane Roe", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555-0102", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void addsContact() {
        NavigationDrawerActivity home = page(R.string.contacts);
        // menuAction opens the add form and menuEdit submits it.
        shadowOf(home).clickMenuItem(R.id.menuAction);
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_requester_searchbar).getVisibility());
        type(home, R.id.add_requester_name, "Olga Owens");
        type(home, R.id.add_requester_mail, "olga@initech.test");
        shadowOf(home).clickMenuItem(R.id.menuEdit);
        // Waits for the success toast before reading the list, because the add finishes in the
        // background.
        waitFor(() -> home.getString(R.string.contact_add_success_message).equals(toast()));
        ListView list = waitForList(home);
        assertTrue(rows(list, R.id.requester_name).contains("Olga Owens"));
        // The lower-case search "olga" is expected to find "Olga Owens".
        assertEquals(List.of("Olga Owens"), rows(search(home, "olga"), R.id.requester_name));
    }

    @Test
    public void leavingContactsWhileAnAddRunsKeepsTheApp() {
        NavigationDrawerActivity home = page(R.string.contacts);
        shadowOf(home).clickMenuItem(R.id.menuAction);
        type(home, R.id.add_requester_name, "Olga Owens");
        type(home, R.id.add_requester_mail, "olga@initech.test");
        shadowOf(home).clickMenuItem(R.id.menuEdit);
        // Leaves the page right after submitting, while the add may still be running.
        home.onBackPressed(); // closes the add form
        home.onBackPressed(); // back to the requests page
        // Reading getActiveCount needs the ThreadPoolExecutor type; the wait lets the pending add
        // finish before the page is opened again.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> background.getActiveCount() == 0);
        drawer(home, R.string.contacts);
        assertTrue(rows(waitForList(home), R.id.requester_name).contains("Olga Owens"));
    }

    @Test
    public void addContactNeedsPermission() {
        // The "rita" login is expected to see the list but not the add menu item.
        NavigationDrawerActivity home = page("rita", "rita123", R.string.contacts);
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.menuAction).isVisible());
        assertEquals(3, ((ListView) home.findViewById(R.id.requesters_list)).getAdapter().getCount());
    }

    @Test
    public void addContactRefusesEmptyNameAndBadMail() {
        NavigationDrawerActivity home = page(R.string.contacts);
        // Checks that the form refuses the empty name and the bad mail address. Running the main
        // looper's pending work then makes sure no toast was posted and the form is still open.
        refusesEmptyNameAndBadMail(home, "Olga Owens", "olga@initech.test", "olga.initech");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(toast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_requester_searchbar).getVisibility());
    }
}
