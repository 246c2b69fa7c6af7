package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.activity.AddNotes;
import com.calvodex.scp.activity.Conversation;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.Reply;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.Resolution;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Notes, reply and forward, resolution and the conversation page of a request. */
public class RequestThreadTest extends AppScreens {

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
        return loaded(open(RequestView.class, intent));
    }

    /** Waits until the request view's current page has loaded from the server. */
    private static RequestView loaded(RequestView view) {
        waitFor(() -> page(view) != null && page(view).getTag(R.id.jsonProperties_key) != null);
        return view;
    }

    private static View page(RequestView view) {
        ViewPager pager = (ViewPager) view.findViewById(R.id.details_view_pager);
        return pager.getChildCount() == 0 ? null : pager.getChildAt(0);
    }

    /** Clicks the view showing the given text, as a user taps a label. */
    private static void tap(Activity a, int textId) {
        View v = withText(a.getWindow().getDecorView(), a.getString(textId));
        assertNotNull(a.getString(textId), v);
        v.performClick();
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

    /** The intent as the system hands it to the started activity (through a parcel). */
    private static Intent delivered(Intent intent) {
        assertNotNull("nothing started", intent);
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    /** The intent of the activity last opened by next(). */
    private Intent lastStarted;

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = lastStarted = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, delivered(started));
    }

    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the conversation page of an opened request. */
    private Conversation conversations(RequestView view) {
        tap(view, R.string.conversations_title);
        return next(view, Conversation.class);
    }

    private static ListView list(Conversation conv) {
        return (ListView) conv.findViewById(R.id.conversationListView);
    }

    /** Taps a row of the conversation page and returns what it started once loaded. */
    private <T extends Activity> T openRow(Conversation conv, int position, Class<T> type) {
        ListView list = list(conv);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor(() -> shadowOf(conv).peekNextStartedActivity() != null);
        return next(conv, type);
    }

    /** Saves or deletes in AddNotes, hands its result back to the conversation page and returns the reloaded page. */
    private Conversation finishNote(Conversation conv, Intent notesIntent, AddNotes notes) {
        waitFor(notes::isFinishing);
        assertEquals(1000, shadowOf(notes).getResultCode());
        shadowOf(conv).receiveResult(notesIntent, shadowOf(notes).getResultCode(), delivered(shadowOf(notes).getResultIntent()));
        return next(conv, Conversation.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void conversationPageListsRepliesAndNotesAndOpensThem() {
        Conversation conv = conversations(openRequest("admin", "admin123", "1"));
        ListView list = list(conv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alex Admin", rowText(list, 0, R.id.name));

        Reply reply = openRow(conv, 0, Reply.class);
        assertEquals("We are looking into it.", text(reply, R.id.description));
        assertEquals("Re: Laptop battery drains fast", text(reply, R.id.subject));
        assertEquals("john.doe@acme.test", text(reply, R.id.to_mail));

        AddNotes note = openRow(conv, 1, AddNotes.class);
        assertEquals("Ordered a new battery.", text(note, R.id.notes));
        assertEquals(note.getString(R.string.private_string), text(note, R.id.make_public_text));
        assertEquals("Alex Admin", text(note, R.id.created_by));
    }

    @Test
    public void addsPublicNoteEditsItPrivateAndDeletesIt() {
        Conversation conv = conversations(openRequest("admin", "admin123", "2"));
        assertEquals(0, list(conv).getAdapter().getCount());

        shadowOf(conv).clickMenuItem(R.id.menuAdd);
        AddNotes notes = next(conv, AddNotes.class);
        Intent started = lastStarted;
        type(notes, R.id.notes, "Reset the VPN token");
        click(notes, R.id.bottom_action); // make public
        shadowOf(notes).clickMenuItem(R.id.menuDelete); // save
        conv = finishNote(conv, started, notes);
        assertEquals(1, list(conv).getAdapter().getCount());
        assertEquals(conv.getString(R.string.add_note_success_message), toast());

        AddNotes preview = openRow(conv, 0, AddNotes.class);
        started = lastStarted;
        assertEquals("Reset the VPN token", text(preview, R.id.notes));
        assertEquals(preview.getString(R.string.public_string), text(preview, R.id.make_public_text));
        shadowOf(preview).clickMenuItem(R.id.menuEdit);
        type(preview, R.id.notes, "Reset the VPN token twice");
        click(preview, R.id.bottom_action); // back to private
        shadowOf(preview).clickMenuItem(R.id.menuDelete); // save
        conv = finishNote(conv, started, preview);

        preview = openRow(conv, 0, AddNotes.class);
        started = lastStarted;
        assertEquals("Reset the VPN token twice", text(preview, R.id.notes));
        assertEquals(preview.getString(R.string.private_string), text(preview, R.id.make_public_text));
        shadowOf(preview).clickMenuItem(R.id.menuDelete); // delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        conv = finishNote(conv, started, preview);
        assertEquals(0, list(conv).getAdapter().getCount());
    }

    @Test
    public void restrictedTechnicianMayNotEditOrDeleteOthersNotes() {
        Conversation conv = conversations(openRequest("rita", "rita123", "1"));
        AddNotes note = openRow(conv, 1, AddNotes.class);
        assertEquals("Alex Admin", text(note, R.id.created_by));
        Menu menu = shadowOf(note).getOptionsMenu();
        assertTrue(!menu.findItem(R.id.menuEdit).isVisible());
        assertTrue(!menu.findItem(R.id.menuDelete).isVisible());
        assertTrue(shadowOf(conv).getOptionsMenu().findItem(R.id.menuAdd).isVisible());
    }

    @Test
    public void emptyNoteIsRefused() {
        Conversation conv = conversations(openRequest("admin", "admin123", "2"));
        shadowOf(conv).clickMenuItem(R.id.menuAdd);
        AddNotes notes = next(conv, AddNotes.class);
        type(notes, R.id.notes, "");
        shadowOf(notes).clickMenuItem(R.id.menuDelete);
        assertEquals(notes.getString(R.string.empty_notes_message), toast());
        assertTrue(!notes.isFinishing());
    }

    /** Waits for the reply screen to load the addresses and subject, types the text and sends it. */
    private static void send(Reply reply) {
        shadowOf(reply).clickMenuItem(R.id.menuEdit);
    }

    private Reply compose(RequestView view, int menuId) {
        shadowOf(view).clickMenuItem(menuId);
        Reply reply = next(view, Reply.class);
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return reply;
    }

    @Test
    public void repliesToRequesterAndServerRecordsIt() {
        RequestView view = openRequest("admin", "admin123", "2");
        Reply reply = compose(view, R.id.reply);
        assertEquals("jane.roe@globex.test", text(reply, R.id.to_mail));
        assertEquals("Re: Cannot connect to VPN", text(reply, R.id.subject));
        type(reply, R.id.description, "Please try the new token.");
        click(reply, R.id.thread_view); // leave out the earlier thread
        send(reply);
        waitFor(reply::isFinishing);
        assertEquals("Reply sent.", toast());

        Conversation conv = conversations(loaded(next(reply, RequestView.class)));
        assertEquals(1, list(conv).getAdapter().getCount());
        Reply shown = openRow(conv, 0, Reply.class);
        assertEquals("Please try the new token.", text(shown, R.id.description));
        assertEquals("Re: Cannot connect to VPN", text(shown, R.id.subject));
        assertEquals("jane.roe@globex.test", text(shown, R.id.to_mail));
    }

    @Test
    public void forwardChecksAddressesAndSubjectThenSends() {
        RequestView view = openRequest("admin", "admin123", "2");
        Reply reply = compose(view, R.id.forward);
        assertEquals("FW: [#2] Cannot connect to VPN", text(reply, R.id.subject));
        assertEquals("", text(reply, R.id.to_mail));

        send(reply);
        assertEquals(reply.getString(R.string.reply_invalid_email_message), toast());
        type(reply, R.id.to_mail, "boss@calvodex.test");
        type(reply, R.id.cc_mail, "not an address");
        send(reply);
        assertEquals(reply.getString(R.string.reply_invalid_email_message), toast());
        type(reply, R.id.cc_mail, "");
        type(reply, R.id.subject, " ");
        send(reply);
        assertEquals(reply.getString(R.string.subject_empty_message), toast());
        assertTrue(!reply.isFinishing());

        type(reply, R.id.subject, "FW: VPN");
        type(reply, R.id.description, "For your information.");
        send(reply);
        waitFor(reply::isFinishing);
        assertEquals("Request forwarded.", toast());
        Conversation conv = conversations(loaded(next(reply, RequestView.class)));
        Reply shown = openRow(conv, 0, Reply.class);
        assertEquals("boss@calvodex.test", text(shown, R.id.to_mail));
        assertEquals("FW: VPN", text(shown, R.id.subject));
    }

    @Test
    public void restrictedTechnicianGetsNoReplyOrForward() {
        RequestView view = openRequest("rita", "rita123", "3");
        shadowOf(view).clickMenuItem(R.id.menuAction);
        Menu menu = shadowOf(view).getOptionsMenu();
        assertTrue(!menu.findItem(R.id.reply).isVisible());
        assertTrue(!menu.findItem(R.id.forward).isVisible());
        assertEquals(view.getString(R.string.permission_denied), toast());
    }

    /** Opens the resolution page of an opened request and waits for it to load. */
    private Resolution resolution(RequestView view) {
        tap(view, R.string.resolution);
        Resolution res = next(view, Resolution.class);
        waitFor(() -> res.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return res;
    }

    @Test
    public void addsResolutionWithStatusThenEditsIt() {
        Resolution res = resolution(openRequest("admin", "admin123", "2"));
        assertEquals(res.getString(R.string.no_resolution_message), text(res, R.id.empty_text));
        shadowOf(res).clickMenuItem(R.id.menuDelete); // add
        type(res, R.id.resolutionText, "Issued a new VPN token.");
        click(res, R.id.status_layout);
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.sites_list);
        int resolved = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) if ("Resolved".equals(choices.getAdapter().getItem(i))) resolved = i;
        choices.performItemClick(choices.getAdapter().getView(resolved, null, choices), resolved, resolved);
        assertEquals("Resolved", text(res, R.id.popup_view));
        shadowOf(res).clickMenuItem(R.id.menuEdit); // save
        waitFor(() -> shadowOf(res).peekNextStartedActivity() != null);
        assertEquals(res.getString(R.string.add_resolution_success_message), toast());

        RequestView view = loaded(next(res, RequestView.class));
        assertEquals("Resolved", ((TextView) page(view).findViewById(R.id.req_status)).getText().toString());
        Resolution shown = resolution(view);
        assertEquals("Issued a new VPN token.", text(shown, R.id.resolutionText));
        assertEquals("Alex Admin", text(shown, R.id.submitted_by));

        shadowOf(shown).clickMenuItem(R.id.menuDelete); // edit
        type(shown, R.id.resolutionText, "Issued a new VPN token and reset the client.");
        shadowOf(shown).clickMenuItem(R.id.menuEdit); // save
        waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
        Resolution again = resolution(loaded(next(shown, RequestView.class)));
        assertEquals("Issued a new VPN token and reset the client.", text(again, R.id.resolutionText));
    }

    @Test
    public void emptyResolutionIsRefused() {
        Resolution res = resolution(openRequest("admin", "admin123", "4"));
        assertEquals("Renewed the licence.", text(res, R.id.resolutionText));
        assertEquals("Demo Tech", text(res, R.id.submitted_by));
        shadowOf(res).clickMenuItem(R.id.menuDelete); // edit
        type(res, R.id.resolutionText, "");
        shadowOf(res).clickMenuItem(R.id.menuEdit); // save
        assertEquals(res.getString(R.string.empty_resolution_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(res).peekNextStartedActivity());
    }

    @Test
    public void restrictedTechnicianMayNotWriteResolution() {
        Resolution res = resolution(openRequest("rita", "rita123", "4"));
        shadowOf(res).clickMenuItem(R.id.menuDelete);
        assertEquals(res.getString(R.string.permission_denied), toast());
        assertEquals(View.VISIBLE, res.findViewById(R.id.resolution_layout).getVisibility());
    }
}
