/*
 * Exercises the edit screen reached from a request view, field by field, against the test server.
 * Helpers find a field's row by its label in content_layout, open the row's drop-down popup, read
 * or tap its rows, and save through the add menu item. Saving then waits either for the started
 * RequestView or for an alert while no dialog is showing. The tests cover dependent lists, the
 * date and time pickers, a field missing from the local store, another locale, pick-up and assign
 * through Technicians, offline technician search, and closing then deleting a request.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvodex.scp.activity.EditRequest;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.Technicians;
import com.calvodex.scp.persistence.DBContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EditRequestTest extends AppScreens {

    /**
     * Matches the label shown in each row's request_property view and returns null when none
     * matches.
     */
    private static View row(EditRequest edit, String field) {
        ViewGroup rows = (ViewGroup) edit.findViewById(R.id.content_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (field.equals(text(rows.getChildAt(i), R.id.request_property))) return rows.getChildAt(i);
        }
        return null;
    }

    /** The value the field's drop-down shows. */
    private static String value(EditRequest edit, String field) {
        return text(row(edit, field), R.id.popup_view);
    }

    /** Opens the field's drop-down and returns its list. */
    private static ListView dropDown(EditRequest edit, String field) {
        row(edit, field).findViewById(R.id.popup_view).performClick();
        return popupList(R.id.sites_list);
    }

    /** The values the field's drop-down offers (without the select prompt). */
    private static ArrayList<String> offered(EditRequest edit, String field) {
        ListView list = dropDown(edit, field);
        ArrayList<String> out = new ArrayList<>();
        // Starts at 1 to skip the select prompt in row 0; closePopup then dismisses the list so
        // the next drop-down opens anew.
        for (int i = 1; i < list.getAdapter().getCount(); i++) out.add(text(list.getAdapter().getView(i, null, list), R.id.sites));
        edit.closePopup(null);
        return out;
    }

    /** Opens the field's drop-down and taps the value. */
    private static void choose(EditRequest edit, String field, String value) {
        ListView list = dropDown(edit, field);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (value.equals(text(item, R.id.sites))) {
                // Position and id are both the row index.
                list.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError(value + " not offered for " + field);
    }

    private EditRequest edit(RequestView view) {
        view.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        EditRequest edit = next(view, EditRequest.class);
        // The screen shows a dialog while it loads its values, so this waits until the latest
        // dialog is gone.
        waitFor(() -> !busy());
        return edit;
    }

    private static boolean busy() {
        // Any showing dialog counts as busy, alerts included.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    private static void save(EditRequest edit) {
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdd));
        // && binds before ||, so this is: a screen started, or nothing busy and an alert exists,
        // as when the save is refused.
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null || !busy() && ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the dialog's text before its positive button confirms the action.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        press(dialog);
    }

    @Test
    public void editsFieldsAndReadsThemBack() {
        EditRequest edit = edit(requestView("admin", "admin123", 0, "2"));
        assertEquals("Urgent", value(edit, "PRIORITY"));
        assertEquals(Arrays.asList("Open", "On Hold", "Resolved", "Closed"), offered(edit, "status"));
        choose(edit, "PRIORITY", "Low");
        choose(edit, "status", "On Hold");
        choose(edit, "LEVEL", "Tier 3");
        choose(edit, "MODE", "Phone Call");
        // a new group narrows the technicians and clears the chosen one
        assertEquals(Arrays.asList("Alex Admin", "Mia Directory"), offered(edit, "SUPPORTREP"));
        choose(edit, "GROUP", "Desktop Support");
        // Picking a group fetches its technicians in the background.
        waitFor(() -> !busy());
        assertEquals("", value(edit, "SUPPORTREP"));
        assertEquals(Arrays.asList("Alex Admin", "Rita Restricted", "Demo Tech"), offered(edit, "SUPPORTREP"));
        choose(edit, "SUPPORTREP", "Demo Tech");
        // due by: the date and time pickers
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 5);
        View dueRow = row(edit, "DUEBYTIME");
        dueRow.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects.
        date.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
        press(date);
        dueRow.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(16, 45);
        press(time);
        // 16:45 shows in the row as 4:45 PM, in 12-hour form without a leading zero.
        assertEquals("4:45 PM", text(dueRow, R.id.time));

        save(edit);
        assertEquals(edit.getString(R.string.edit_request_success_message), toast());
        RequestView reopened = loaded(next(edit, RequestView.class));
        View page = page(reopened);
        assertEquals("On Hold", text(page, R.id.req_status));
        assertEquals("Low", text(page, R.id.req_priority));
        assertEquals("Demo Tech", text(page, R.id.req_technician));
        // The request view formats the date in English and pads the hour, so 16:45 shows there as
        // 04:45 PM.
        assertEquals(new SimpleDateFormat("dd MMM yyyy, ", Locale.ENGLISH).format(due.getTime()) + "04:45 PM", text(page, R.id.req_time));
        // LEVEL, MODE and GROUP are read back through a new edit screen.
        EditRequest again = edit(reopened);
        assertEquals("Tier 3", value(again, "LEVEL"));
        assertEquals("Phone Call", value(again, "MODE"));
        assertEquals("Desktop Support", value(again, "GROUP"));
    }

    @Test
    public void technicianListOfTheGroupHandsOutTheRowsItShows() {
        EditRequest edit = edit(requestView("admin", "admin123", 0, "2"));
        // Adapter items are the names themselves, so row 2 gives a name after the prompt and the
        // first technician.
        assertEquals("Mia Directory", dropDown(edit, "SUPPORTREP").getItemAtPosition(2)); // rows: prompt, Alex Admin, Mia Directory
    }

    @Test
    public void categoryListsFollowTheChosenParent() {
        EditRequest edit = edit(requestView("admin", "admin123", 0, "2"));
        assertEquals(Arrays.asList("Hardware", "Software", "Network"), offered(edit, "CATEGORY"));
        choose(edit, "CATEGORY", "Hardware");
        waitFor(() -> !busy());
        // A new category clears both the subcategory and the item below it.
        assertEquals("", value(edit, "SUBCATEGORY"));
        assertEquals("", value(edit, "ITEM"));
        assertEquals(Arrays.asList("Laptop", "Printer"), offered(edit, "SUBCATEGORY"));
        choose(edit, "SUBCATEGORY", "Printer");
        waitFor(() -> !busy());
        assertEquals(Arrays.asList("Paper Jam", "Toner"), offered(edit, "ITEM"));
        choose(edit, "ITEM", "Toner");
        save(edit);
        EditRequest again = edit(loaded(next(edit, RequestView.class)));
        assertEquals("Hardware", value(again, "CATEGORY"));
        assertEquals("Printer", value(again, "SUBCATEGORY"));
        assertEquals("Toner", value(again, "ITEM"));
    }

    @Test
    public void fieldMissingFromTheStoreOffersItsFetchedValuesOnly() {
        RequestView view = requestView("admin", "admin123", 0, "2");
        // the priorities did not reach the local store at login
        view.getContentResolver().delete(DBContract.FIELD_DETAILS_URI, "FIELDNAME=?", new String[]{"PRIORITY"});
        EditRequest edit = edit(view);
        assertEquals(Arrays.asList("Low", "Medium", "High", "Urgent"), offered(edit, "PRIORITY"));
        server.stop(); // the connection drops, so a new category's subcategories cannot be fetched
        choose(edit, "CATEGORY", "Hardware");
        waitFor(() -> !busy());
        // With the server stopped the subcategory list comes back empty, without an error.
        assertEquals(Arrays.asList(), offered(edit, "SUBCATEGORY"));
    }

    @Test
    @Config(qualifiers = "de")
    public void opensWithAStoredDueDateInAnotherLanguage() {
        EditRequest edit = edit(requestView("admin", "admin123", 0, "2"));
        // Under the German locale the stored due date must still be read into the date cell.
        assertNotEquals("", text(row(edit, "DUEBYTIME"), R.id.date));
    }

    @Test
    public void picksUpAndAssigns() {
        RequestView view = requestView("admin", "admin123", 0, "2");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.pick_up));
        confirm(view.getString(R.string.pickup_confirmation_message));
        // Picking up assigns the signed-in user, and the page updates after a background call.
        waitFor(() -> "Alex Admin".equals(text(page(view), R.id.req_technician)));

        view.onOptionsItemSelected(new RoboMenuItem(R.id.assign));
        // The intent is kept in pick so the Technicians result can later be handed back against
        // it.
        Intent pick = shadowOf(view).getNextStartedActivity();
        Technicians technicians = open(Technicians.class, pick);
        ListView list = (ListView) technicians.findViewById(R.id.technicians_list);
        waitFor(() -> list.getAdapter() != null);
        type(technicians, R.id.search_technicians, "demo");
        // Counted straight after typing, with no wait, so the list must filter as the text
        // changes.
        assertEquals(2, list.getAdapter().getCount()); // the select prompt and Demo Tech
        View demo = list.getAdapter().getView(1, null, list);
        assertEquals("Demo Tech", text(demo, R.id.sites));
        list.performItemClick(demo, 1, 1);
        technicians.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdd));
        waitFor(technicians::isFinishing);
        assertEquals(technicians.getString(R.string.assign_success_message), toast());
        // The result goes back with no data, after which the view starts a fresh RequestView.
        shadowOf(view).receiveResult(pick, shadowOf(technicians).getResultCode(), null);
        RequestView reopened = loaded(next(view, RequestView.class));
        assertEquals("Demo Tech", text(page(reopened), R.id.req_technician));
    }

    @Test
    public void technicianSearchTypedOfflineKeepsTheScreen() {
        RequestView view = requestView("admin", "admin123", 0, "2");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.assign));
        Intent pick = shadowOf(view).getNextStartedActivity();
        // Networks go down before Technicians opens, so the typed search meets no connectivity.
        network(NetworkInfo.State.DISCONNECTED);
        Technicians technicians = open(Technicians.class, pick);
        type(technicians, R.id.search_technicians, "demo");
        assertEquals(technicians.getString(R.string.no_network_connectivity), toast());
        assertEquals(View.VISIBLE, technicians.findViewById(R.id.clear_search).getVisibility());
    }

    @Test
    public void closesThenDeletesAndTheListLosesIt() {
        NavigationDrawerActivity home = loadedHome("admin", "admin123");
        RequestView view = openFirstRow(home);
        ListView requests = (ListView) home.findViewById(R.id.request_list);
        // The title shows the first row's request number.
        assertEquals("#159", view.getSupportActionBar().getTitle());

        view.onOptionsItemSelected(new RoboMenuItem(R.id.close_request));
        confirm(view.getString(R.string.close_confirmation_message));
        waitFor(() -> view.getString(R.string.close_message).equals(toast()));
        assertEquals("Closed", text(page(view), R.id.req_status));

        view.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        confirm(view.getString(R.string.delete_request_message));
        waitFor(view::isFinishing);
        assertEquals("Request 159 deleted successfully.", toast());
        // Lets the requests list refresh before its rows are checked by their workOrderId_key
        // tags.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < requests.getAdapter().getCount(); i++) {
            assertNotEquals("159", requests.getAdapter().getView(i, null, requests).getTag(R.id.workOrderId_key));
        }
    }
}
