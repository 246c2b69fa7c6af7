package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.activity.EditRequest;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.Technicians;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EditRequestTest extends AppScreens {

    /** Logs in and waits while the requests page fetches the fields' allowed values (its loading view shows). */
    private NavigationDrawerActivity home(String user, String password) {
        NavigationDrawerActivity home = loggedIn(user, password);
        ViewGroup frame = (ViewGroup) home.findViewById(R.id.content_frame).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child.getId() == R.id.loading) waitFor(() -> child.getVisibility() != View.VISIBLE);
        }
        return home;
    }

    /** Logs in and opens RequestView with the intent the requests list builds, on the given ids. */
    private RequestView openOn(String user, String password, int position, String... ids) {
        NavigationDrawerActivity home = home(user, password);
        Intent intent = new Intent(home, RequestView.class);
        intent.putExtra("workerOrderId", ids[position]);
        intent.putExtra("workerorderid_list", new ArrayList<>(Arrays.asList(ids)));
        intent.putExtra("current_position", position);
        return loaded(open(RequestView.class, intent));
    }

    private static RequestView loaded(RequestView view) {
        waitFor(() -> page(view) != null && page(view).getTag(R.id.jsonProperties_key) != null);
        return view;
    }

    private static View page(RequestView view) {
        ViewPager pager = (ViewPager) view.findViewById(R.id.details_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (Integer.valueOf(pager.getCurrentItem()).equals(child.getTag(R.id.pagerItemPosition_key))) return child;
        }
        return null;
    }

    /** The intent as the system hands it to the started screen: written to a parcel and read back. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, delivered(next));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(EditRequest edit, String field) {
        ViewGroup rows = (ViewGroup) edit.findViewById(R.id.content_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (field.equals(text(rows.getChildAt(i), R.id.request_property))) return rows.getChildAt(i);
        }
        return null;
    }

    /** The values the field's drop-down offers (without the select prompt). */
    private static ArrayList<String> offered(EditRequest edit, String field) {
        row(edit, field).findViewById(R.id.popup_view).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sites_list);
        ArrayList<String> out = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) out.add(text(list.getAdapter().getView(i, null, list), R.id.sites));
        edit.closePopup(null);
        return out;
    }

    /** Opens the field's drop-down and taps the value. */
    private static void choose(EditRequest edit, String field, String value) {
        row(edit, field).findViewById(R.id.popup_view).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sites_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (value.equals(text(item, R.id.sites))) {
                list.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError(value + " not offered for " + field);
    }

    private static EditRequest edit(RequestView view) {
        view.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        EditRequest edit = started(view, EditRequest.class);
        waitFor(() -> !busy());
        return edit;
    }

    private static boolean busy() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    private static void save(EditRequest edit) {
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdd));
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null || !busy() && ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        press(dialog);
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsFieldsAndReadsThemBack() {
        RequestView view = openOn("admin", "admin123", 0, "2");
        EditRequest edit = edit(view);
        assertEquals("Urgent", text(row(edit, "PRIORITY"), R.id.popup_view));
        assertEquals(Arrays.asList("Open", "On Hold", "Resolved", "Closed"), offered(edit, "status"));
        choose(edit, "PRIORITY", "Low");
        choose(edit, "status", "On Hold");
        choose(edit, "LEVEL", "Tier 3");
        choose(edit, "MODE", "Phone Call");
        // a new group narrows the technicians and clears the chosen one
        assertEquals(Arrays.asList("Alex Admin", "Mia Directory"), offered(edit, "SUPPORTREP"));
        choose(edit, "GROUP", "Desktop Support");
        waitFor(() -> !busy());
        assertEquals("", text(row(edit, "SUPPORTREP"), R.id.popup_view));
        assertEquals(Arrays.asList("Alex Admin", "Rita Restricted", "Demo Tech"), offered(edit, "SUPPORTREP"));
        choose(edit, "SUPPORTREP", "Demo Tech");
        // due by: the date and time pickers
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 5);
        View dueRow = row(edit, "DUEBYTIME");
        dueRow.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
        press(date);
        dueRow.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(16, 45);
        press(time);
        assertEquals("4:45 PM", text(dueRow, R.id.time));

        save(edit);
        assertEquals(edit.getString(R.string.edit_request_success_message), toast());
        RequestView reopened = loaded(started(edit, RequestView.class));
        View page = page(reopened);
        assertEquals("On Hold", text(page, R.id.req_status));
        assertEquals("Low", text(page, R.id.req_priority));
        assertEquals("Demo Tech", text(page, R.id.req_technician));
        assertEquals(new SimpleDateFormat("dd MMM yyyy, ", Locale.ENGLISH).format(due.getTime()) + "04:45 PM", text(page, R.id.req_time));
        EditRequest again = edit(reopened);
        assertEquals("Tier 3", text(row(again, "LEVEL"), R.id.popup_view));
        assertEquals("Phone Call", text(row(again, "MODE"), R.id.popup_view));
        assertEquals("Desktop Support", text(row(again, "GROUP"), R.id.popup_view));
    }

    @Test
    public void categoryListsFollowTheChosenParent() {
        RequestView view = openOn("admin", "admin123", 0, "2");
        EditRequest edit = edit(view);
        assertEquals(Arrays.asList("Hardware", "Software", "Network"), offered(edit, "CATEGORY"));
        choose(edit, "CATEGORY", "Hardware");
        waitFor(() -> !busy());
        assertEquals("", text(row(edit, "SUBCATEGORY"), R.id.popup_view));
        assertEquals("", text(row(edit, "ITEM"), R.id.popup_view));
        assertEquals(Arrays.asList("Laptop", "Printer"), offered(edit, "SUBCATEGORY"));
        choose(edit, "SUBCATEGORY", "Printer");
        waitFor(() -> !busy());
        assertEquals(Arrays.asList("Paper Jam", "Toner"), offered(edit, "ITEM"));
        choose(edit, "ITEM", "Toner");
        save(edit);
        EditRequest again = edit(loaded(started(edit, RequestView.class)));
        assertEquals("Hardware", text(row(again, "CATEGORY"), R.id.popup_view));
        assertEquals("Printer", text(row(again, "SUBCATEGORY"), R.id.popup_view));
        assertEquals("Toner", text(row(again, "ITEM"), R.id.popup_view));
    }

    @Test
    public void picksUpAndAssigns() {
        RequestView view = openOn("admin", "admin123", 0, "2");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.pick_up));
        confirm(view.getString(R.string.pickup_confirmation_message));
        waitFor(() -> "Alex Admin".equals(text(page(view), R.id.req_technician)));

        view.onOptionsItemSelected(new RoboMenuItem(R.id.assign));
        Intent pick = shadowOf(view).getNextStartedActivity();
        Technicians technicians = open(Technicians.class, delivered(pick));
        ListView list = (ListView) technicians.findViewById(R.id.technicians_list);
        waitFor(() -> list.getAdapter() != null);
        ((TextView) technicians.findViewById(R.id.search_technicians)).setText("demo");
        assertEquals(2, list.getAdapter().getCount()); // the select prompt and Demo Tech
        View demo = list.getAdapter().getView(1, null, list);
        assertEquals("Demo Tech", text(demo, R.id.sites));
        list.performItemClick(demo, 1, 1);
        technicians.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdd));
        waitFor(technicians::isFinishing);
        assertEquals(technicians.getString(R.string.assign_success_message), toast());
        shadowOf(view).receiveResult(pick, shadowOf(technicians).getResultCode(), null);
        RequestView reopened = loaded(started(view, RequestView.class));
        assertEquals("Demo Tech", text(page(reopened), R.id.req_technician));
    }

    @Test
    public void closesThenDeletesAndTheListLosesIt() {
        NavigationDrawerActivity home = home("admin", "admin123");
        ListView requests = (ListView) home.findViewById(R.id.request_list);
        waitFor(() -> requests.getAdapter() != null && requests.getAdapter().getCount() > 1);
        requests.performItemClick(requests.getAdapter().getView(0, null, requests), 0, 0);
        RequestView view = loaded(open(RequestView.class, shadowOf(home).getNextStartedActivity()));
        assertEquals("#159", view.getSupportActionBar().getTitle());

        view.onOptionsItemSelected(new RoboMenuItem(R.id.close_request));
        confirm(view.getString(R.string.close_confirmation_message));
        waitFor(() -> view.getString(R.string.close_message).equals(toast()));
        assertEquals("Closed", text(page(view), R.id.req_status));

        view.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        confirm(view.getString(R.string.delete_request_message));
        waitFor(view::isFinishing);
        assertEquals("Request 159 deleted successfully.", toast());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < requests.getAdapter().getCount(); i++) {
            assertNotEquals("159", requests.getAdapter().getView(i, null, requests).getTag(R.id.workOrderId_key));
        }
    }
}
