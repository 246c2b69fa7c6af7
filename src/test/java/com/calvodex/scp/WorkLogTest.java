/*
 * Robolectric tests of a request's work logs. Each test signs in, opens a request with
 * requestView, reaches its list with workLogs, and fills AddWorkLogBillableMode through tapOn,
 * choose, pickHours and type. save then finishes the form and hands its result to WorkLog by
 * receiveResult, since the test must deliver that result itself. Server failures are set up with
 * server.failNext before the call they must hit. Expected totals follow the form's rule: the rate
 * times the hours plus the other charge on an hour based plan, and the other charge alone on an
 * incident based one.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvodex.scp.activity.AddWorkLogBillableMode;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.WorkLog;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Work logs of a request: list, add, edit and delete through WorkLog and AddWorkLogBillableMode. */
public class WorkLogTest extends AppScreens {

    /** Taps the work log button of the request view (the one next to Resolution) and waits for the list. */
    private WorkLog workLogs(RequestView view) {
        // The work log button has no text of its own, so it is found as the sibling right after
        // the Resolution label in that label's row.
        View resolution = withText(view.getWindow().getDecorView(), view.getString(R.string.resolution));
        ViewGroup row = (ViewGroup) resolution.getParent();
        row.getChildAt(row.indexOfChild(resolution) + 1).performClick();
        WorkLog logs = next(view, WorkLog.class);
        // The list is ready once its loading indicator is no longer visible.
        waitFor(() -> logs.findViewById(R.id.worklog_loading).getVisibility() != View.VISIBLE);
        return logs;
    }

    /** Opens the add/edit screen and waits for its technician and rate type lists. */
    private AddWorkLogBillableMode form(WorkLog logs) {
        AddWorkLogBillableMode form = next(logs, AddWorkLogBillableMode.class);
        // Both the technician and the rate type lists load asynchronously; tapping either field
        // before its progress bar is gone would find no choices.
        waitFor(() -> form.findViewById(R.id.pgbar_tech).getVisibility() == View.GONE
                && form.findViewById(R.id.pgbar_rate).getVisibility() == View.GONE);
        return form;
    }

    /** Clicks the view, or the nearest parent that handles clicks, as a finger on it does. */
    private static void tapOn(Activity a, int id) {
        View v = a.findViewById(id);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Picks the row of the popup list whose text is the given value. */
    private static void choose(int listId, String value) {
        ListView list = popupList(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (withText(row, value) != null) {
                // The first row whose text matches is clicked, with that row's position as both
                // position and id.
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no " + value + " in popup");
    }

    private static ListView list(WorkLog logs) {
        return (ListView) logs.findViewById(R.id.worklog_list);
    }

    /** Saves, waits for the screen to close and hands its result back to the list. */
    private void save(WorkLog logs, AddWorkLogBillableMode form) {
        // The intent that started the form is kept first, since receiveResult must answer that
        // same request.
        Intent request = lastStarted;
        shadowOf(form).clickMenuItem(R.id.menuSave);
        waitFor(form::isFinishing);
        // The form must finish with result code 1000, the code WorkLog is handed here.
        assertEquals(1000, shadowOf(form).getResultCode());
        shadowOf(logs).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void addsWorkLogWithAllFieldsAndListShowsIt() {
        WorkLog logs = workLogs(requestView("admin", "admin123", 0, "1"));
        ListView list = list(logs);
        // The request starts with one log.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alex Admin", rowText(list, 0, R.id.owner_name));
        assertEquals("1 hrs 30 mins", rowText(list, 0, R.id.work_time));
        assertEquals("$ 60.00", rowText(list, 0, R.id.work_amount));

        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        // The technician field starts on the request's own technician.
        assertEquals("Alex Admin", trimmedText(form, R.id.technician));
        tapOn(form, R.id.technician);
        choose(R.id.sites_list, "Demo Tech");
        tapOn(form, R.id.ratetype);
        choose(R.id.rate_list, "Overtime");
        // Choosing Overtime fills in its hourly rate.
        assertEquals("45.0", trimmedText(form, R.id.hour_other_charge_view));
        tapOn(form, R.id.time_entry);
        // The time entry list loads asynchronously, so its popup is awaited before choosing.
        waitFor(() -> popupList(R.id.time_entry_list).getAdapter() != null);
        choose(R.id.time_entry_list, "On Site");
        tapOn(form, R.id.billable_checkbox); // non-billable

        tapOn(form, R.id.executed_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March, shown as "05 Mar 2024".
        date.updateDate(2024, 2, 5);
        press(date);
        assertEquals("05 Mar 2024", trimmedText(form, R.id.executed_date));
        tapOn(form, R.id.executed_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:05 in 24-hour form shows as "2:05 PM".
        time.updateTime(14, 5);
        press(time);
        assertEquals("2:05 PM", trimmedText(form, R.id.executed_time));

        pickHours(form, 2, 15);
        assertEquals("2 hrs 15 mins", trimmedText(form, R.id.hour_min));

        type(form, R.id.other_charge, "10");
        type(form, R.id.description, "Replaced the battery on site");
        // The total is recomputed when total_charge is tapped, so this tap comes after every input
        // it depends on.
        tapOn(form, R.id.total_charge);
        assertEquals("111.25", trimmedText(form, R.id.total_charge)); // 10 + 45 x 2.25 h
        save(logs, form);
        assertEquals(form.getString(R.string.add_worklog_success_message), toast());

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Demo Tech", rowText(list, 1, R.id.owner_name));
        assertEquals("2 hrs 15 mins", rowText(list, 1, R.id.work_time));
        assertEquals("$ 111.25", rowText(list, 1, R.id.work_amount));
        // The list shows the time with two hour digits ("02:05 PM"), unlike the form's "2:05 PM".
        assertTrue(rowText(list, 1, R.id.entry_time).startsWith("05 Mar 2024, 02:05 PM"));
    }

    @Test
    public void technicianListThatFailedToLoadIsReportedAndFetchedAgain() {
        WorkLog logs = workLogs(requestView("admin", "admin123", 0, "1"));
        // The next request whose text contains field=support_rep_cost fails; that is the
        // technician list the form loads.
        server.failNext("field=support_rep_cost");
        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        assertEquals(form.getString(R.string.server_connect_error_message), popupMessage());
        // Tapping the field fetches the list again, and the wait ends when that fetch is done.
        tapOn(form, R.id.technician);
        waitFor(() -> form.findViewById(R.id.pgbar_tech).getVisibility() == View.GONE);
        // The save still goes through, so the list grows from 1 to 2.
        save(logs, form);
        assertEquals(2, list(logs).getAdapter().getCount());
    }

    @Test
    public void workLogSavedIsKeptWhenTheListRefetchFails() {
        WorkLog logs = workLogs(requestView("admin", "admin123", 0, "1"));
        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        // Here it is the list refetch after the save that fails; the new log must still show up in
        // the list.
        server.failNext("/worklogs?");
        save(logs, form);
        assertEquals(form.getString(R.string.add_worklog_success_message), toast());
        waitFor(() -> list(logs).getAdapter().getCount() == 2);
    }

    /** Sets hours and minutes through the picker popup and its OK button. */
    private static void pickHours(AddWorkLogBillableMode form, int hours, int minutes) {
        tapOn(form, R.id.hour_min);
        // The hour and minute pickers sit in the popup the hour_min tap opens.
        View picker = popup().getContentView();
        ((NumberPicker) picker.findViewById(R.id.hour_picker)).setValue(hours);
        ((NumberPicker) picker.findViewById(R.id.min_picker)).setValue(minutes);
        // The values only reach the form through the popup's OK button, found by its text.
        withText(picker, form.getString(R.string.ok)).performClick();
    }

    @Test
    public void editsWorkLogThenDeletesIt() {
        RequestView view = requestView("admin", "admin123", 0, "1");
        WorkLog logs = workLogs(view);
        ListView list = list(logs);
        String listed = rowText(list, 0, R.id.entry_time);
        // Tapping a row opens the same form in edit mode, filled from that log.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AddWorkLogBillableMode form = form(logs);
        assertEquals("Alex Admin", trimmedText(form, R.id.technician));
        assertEquals("1 hrs 30 mins", trimmedText(form, R.id.hour_min));
        assertEquals("Diagnosed battery", trimmedText(form, R.id.description));
        assertEquals("Remote Support", trimmedText(form, R.id.time_entry));
        assertEquals("Standard", trimmedText(form, R.id.ratetype));
        // The form's date must match the start of the list's entry time.
        assertTrue(listed.startsWith(trimmedText(form, R.id.executed_date)));

        tapOn(form, R.id.ratetype);
        choose(R.id.rate_list, "Overtime");
        pickHours(form, 2, 0);
        type(form, R.id.description, "Replaced the battery");
        save(logs, form);
        assertEquals(form.getString(R.string.edit_worklog_success_message), toast());
        // An edit replaces the row instead of adding one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2 hrs 0 mins", rowText(list, 0, R.id.work_time));
        assertEquals("$ 90.00", rowText(list, 0, R.id.work_amount)); // 45 x 2 h

        // Each row has its own delete button; the confirmation is accepted by press.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(logs.getString(R.string.delete_worklog_success_message), toast());
        // With no logs left, worklog_empty is shown.
        assertEquals(View.VISIBLE, logs.findViewById(R.id.worklog_empty).getVisibility());

        // Opening the list again fetches it anew, so 0 here shows the delete reached the server.
        WorkLog reopened = workLogs(view);
        assertEquals(0, list(reopened).getAdapter().getCount());
    }

    @Test
    public void totalCostFollowsThePlan() {
        // Hour based plan (Acme Corp): with no time spent the rate itself is added to the other charge.
        WorkLog logs = workLogs(requestView("admin", "admin123", 0, "1"));
        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        type(form, R.id.other_charge, "5");
        tapOn(form, R.id.total_charge);
        // With no hours set, the rate itself is added once.
        assertEquals("35.0", trimmedText(form, R.id.total_charge)); // 5 + Standard rate 30
        pickHours(form, 1, 30);
        tapOn(form, R.id.total_charge);
        // Once hours are set, the rate is multiplied by them instead.
        assertEquals("50.0", trimmedText(form, R.id.total_charge)); // 5 + 30 x 1.5 h
    }

    @Test
    public void incidentPlanChargesOnlyTheOtherCostAndUnknownTechnicianIsRefused() {
        // Request 2 has no technician and an incident based plan (Globex Ltd).
        WorkLog logs = workLogs(requestView("admin", "admin123", 0, "2"));
        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        // With no technician on the request, the field shows the select_technician prompt.
        assertEquals(form.getString(R.string.select_technician), trimmedText(form, R.id.technician));
        pickHours(form, 3, 0);
        type(form, R.id.other_charge, "12.5");
        tapOn(form, R.id.total_charge);
        // Three hours were set, yet the total stays at the other charge alone.
        assertEquals("12.5", trimmedText(form, R.id.total_charge));

        shadowOf(form).clickMenuItem(R.id.menuSave);
        // Saving without a technician is refused with a popup, and the form stays open.
        assertEquals(form.getString(R.string.technician_not_available_message), popupMessage());
        press(ShadowAlertDialog.getLatestAlertDialog());
        choose(R.id.sites_list, "Rita Restricted"); // the OK button opens the technician list
        save(logs, form);
        assertEquals(1, list(logs).getAdapter().getCount());
        assertEquals("Rita Restricted", rowText(list(logs), 0, R.id.owner_name));
        // The list shows amounts with two decimals, so 12.5 becomes "$ 12.50".
        assertEquals("$ 12.50", rowText(list(logs), 0, R.id.work_amount));
    }
}
