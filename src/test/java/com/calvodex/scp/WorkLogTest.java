package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.activity.AddWorkLogBillableMode;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.WorkLog;

import java.util.ArrayList;
import java.util.Arrays;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Work logs of a request: list, add, edit and delete through WorkLog and AddWorkLogBillableMode. */
public class WorkLogTest extends AppScreens {

    /** Logs in and opens the request with the intent the requests list builds for its row. */
    private RequestView openRequest(String user, String password, String workOrderId) {
        NavigationDrawerActivity home = loggedIn(user, password);
        Intent intent = new Intent(home, RequestView.class);
        intent.putExtra("workerOrderId", workOrderId);
        intent.putExtra("workerorderid_list", new ArrayList<>(Arrays.asList(workOrderId)));
        intent.putExtra("current_account_names", new ArrayList<>(Arrays.asList("IT Services")));
        intent.putExtra("current_account_ids", new ArrayList<>(Arrays.asList("1")));
        intent.putExtra("current_businessUnit_name", "IT Services");
        intent.putExtra("current_position", 0);
        RequestView view = open(RequestView.class, intent);
        ViewPager pager = (ViewPager) view.findViewById(R.id.details_view_pager);
        waitFor(() -> pager.getChildCount() > 0 && pager.getChildAt(0).getTag(R.id.jsonProperties_key) != null);
        return view;
    }

    /** Taps the work log button of the request view (the one next to Resolution) and waits for the list. */
    private WorkLog workLogs(RequestView view) {
        View resolution = withText(view.getWindow().getDecorView(), view.getString(R.string.resolution));
        ViewGroup row = (ViewGroup) resolution.getParent();
        row.getChildAt(row.indexOfChild(resolution) + 1).performClick();
        WorkLog logs = next(view, WorkLog.class);
        waitFor(() -> logs.findViewById(R.id.worklog_loading).getVisibility() != View.VISIBLE);
        return logs;
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent lastStarted;

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = lastStarted = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started);
    }

    /** Opens the add/edit screen and waits for its technician and rate type lists. */
    private AddWorkLogBillableMode form(WorkLog logs) {
        AddWorkLogBillableMode form = next(logs, AddWorkLogBillableMode.class);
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

    private static ListView popupList(int listId) {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(listId);
    }

    /** Picks the row of the popup list whose text is the given value. */
    private static void choose(int listId, String value) {
        ListView list = popupList(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (withText(row, value) != null) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no " + value + " in popup");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    private static ListView list(WorkLog logs) {
        return (ListView) logs.findViewById(R.id.worklog_list);
    }

    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Saves, waits for the screen to close and hands its result back to the list. */
    private void save(WorkLog logs, AddWorkLogBillableMode form) {
        Intent request = lastStarted;
        shadowOf(form).clickMenuItem(R.id.menuSave);
        waitFor(form::isFinishing);
        assertEquals(1000, shadowOf(form).getResultCode());
        shadowOf(logs).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void addsWorkLogWithAllFieldsAndListShowsIt() {
        WorkLog logs = workLogs(openRequest("admin", "admin123", "1"));
        ListView list = list(logs);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alex Admin", rowText(list, 0, R.id.owner_name));
        assertEquals("1 hrs 30 mins", rowText(list, 0, R.id.work_time));
        assertEquals("$ 60.00", rowText(list, 0, R.id.work_amount));

        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        assertEquals("Alex Admin", text(form, R.id.technician));
        tapOn(form, R.id.technician);
        choose(R.id.sites_list, "Demo Tech");
        tapOn(form, R.id.ratetype);
        choose(R.id.rate_list, "Overtime");
        assertEquals("45.0", text(form, R.id.hour_other_charge_view));
        tapOn(form, R.id.time_entry);
        waitFor(() -> popupList(R.id.time_entry_list).getAdapter() != null);
        choose(R.id.time_entry_list, "On Site");
        tapOn(form, R.id.billable_checkbox); // non-billable

        tapOn(form, R.id.executed_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05 Mar 2024", text(form, R.id.executed_date));
        tapOn(form, R.id.executed_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2:05 PM", text(form, R.id.executed_time));

        tapOn(form, R.id.hour_min);
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) picker.findViewById(R.id.hour_picker)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.min_picker)).setValue(15);
        withText(picker, form.getString(R.string.ok)).performClick();
        assertEquals("2 hrs 15 mins", text(form, R.id.hour_min));

        type(form, R.id.other_charge, "10");
        type(form, R.id.description, "Replaced the battery on site");
        tapOn(form, R.id.total_charge);
        assertEquals("111.25", text(form, R.id.total_charge)); // 10 + 45 x 2.25 h
        save(logs, form);
        assertEquals(form.getString(R.string.add_worklog_success_message), toast());

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Demo Tech", rowText(list, 1, R.id.owner_name));
        assertEquals("2 hrs 15 mins", rowText(list, 1, R.id.work_time));
        assertEquals("$ 111.25", rowText(list, 1, R.id.work_amount));
        assertTrue(rowText(list, 1, R.id.entry_time).startsWith("05 Mar 2024, 02:05 PM"));
    }

    /** Sets hours and minutes through the picker popup and its OK button. */
    private static void pickHours(AddWorkLogBillableMode form, int hours, int minutes) {
        tapOn(form, R.id.hour_min);
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) picker.findViewById(R.id.hour_picker)).setValue(hours);
        ((NumberPicker) picker.findViewById(R.id.min_picker)).setValue(minutes);
        withText(picker, form.getString(R.string.ok)).performClick();
    }

    @Test
    public void editsWorkLogThenDeletesIt() {
        RequestView view = openRequest("admin", "admin123", "1");
        WorkLog logs = workLogs(view);
        ListView list = list(logs);
        String listed = rowText(list, 0, R.id.entry_time);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AddWorkLogBillableMode form = form(logs);
        assertEquals("Alex Admin", text(form, R.id.technician));
        assertEquals("1 hrs 30 mins", text(form, R.id.hour_min));
        assertEquals("Diagnosed battery", text(form, R.id.description));
        assertEquals("Remote Support", text(form, R.id.time_entry));
        assertEquals("Standard", text(form, R.id.ratetype));
        assertTrue(listed.startsWith(text(form, R.id.executed_date)));

        tapOn(form, R.id.ratetype);
        choose(R.id.rate_list, "Overtime");
        pickHours(form, 2, 0);
        type(form, R.id.description, "Replaced the battery");
        save(logs, form);
        assertEquals(form.getString(R.string.edit_worklog_success_message), toast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2 hrs 0 mins", rowText(list, 0, R.id.work_time));
        assertEquals("$ 90.00", rowText(list, 0, R.id.work_amount)); // 45 x 2 h

        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(logs.getString(R.string.delete_worklog_success_message), toast());
        assertEquals(View.VISIBLE, logs.findViewById(R.id.worklog_empty).getVisibility());

        WorkLog reopened = workLogs(view);
        assertEquals(0, list(reopened).getAdapter().getCount());
    }

    @Test
    public void totalCostFollowsThePlan() {
        // Hour based plan (Acme Corp): with no time spent the rate itself is added to the other charge.
        WorkLog logs = workLogs(openRequest("admin", "admin123", "1"));
        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        type(form, R.id.other_charge, "5");
        tapOn(form, R.id.total_charge);
        assertEquals("35.0", text(form, R.id.total_charge)); // 5 + Standard rate 30
        pickHours(form, 1, 30);
        tapOn(form, R.id.total_charge);
        assertEquals("50.0", text(form, R.id.total_charge)); // 5 + 30 x 1.5 h
    }

    @Test
    public void incidentPlanChargesOnlyTheOtherCostAndUnknownTechnicianIsRefused() {
        // Request 2 has no technician and an incident based plan (Globex Ltd).
        WorkLog logs = workLogs(openRequest("admin", "admin123", "2"));
        shadowOf(logs).clickMenuItem(R.id.menuAdd);
        AddWorkLogBillableMode form = form(logs);
        assertEquals(form.getString(R.string.select_technician), text(form, R.id.technician));
        pickHours(form, 3, 0);
        type(form, R.id.other_charge, "12.5");
        tapOn(form, R.id.total_charge);
        assertEquals("12.5", text(form, R.id.total_charge));

        shadowOf(form).clickMenuItem(R.id.menuSave);
        ShadowAlertDialog refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(form.getString(R.string.technician_not_available_message), refusal.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(R.id.sites_list, "Rita Restricted"); // the OK button opens the technician list
        save(logs, form);
        assertEquals(1, list(logs).getAdapter().getCount());
        assertEquals("Rita Restricted", rowText(list(logs), 0, R.id.owner_name));
        assertEquals("$ 12.50", rowText(list(logs), 0, R.id.work_amount));
    }
}
