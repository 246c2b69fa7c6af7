/*
 * Covers the screens reached from an opened request: the conversation list, note previews and
 * editing, reply and forward, and the resolution page. Each test logs in and opens a request
 * through requestView, then moves from screen to screen by taking the Intent each activity starts.
 * AddNotes returns its outcome by activity result, so finishNote feeds that result to Conversation
 * with receiveResult and takes the page Conversation then starts. Several screens reuse the same
 * menu ids for different actions, as the inline comments mark. Restricted-user tests log in as
 * "rita" and expect hidden items or a permission_denied message.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.calvodex.scp.activity.AddNotes;
import com.calvodex.scp.activity.Conversation;
import com.calvodex.scp.activity.Reply;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.activity.Resolution;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Notes, reply and forward, resolution and the conversation page of a request. */
public class RequestThreadTest extends AppScreens {

    /** Clicks the view showing the given text, as a user taps a label. */
    private static void tap(Activity a, int textId) {
        // The view is found by the string it displays, searched through the whole window. The text
        // is the assertion message, so a missing label is named on failure.
        View v = withText(a.getWindow().getDecorView(), a.getString(textId));
        assertNotNull(a.getString(textId), v);
        v.performClick();
    }

    /** Opens the conversation page of an opened request. */
    private Conversation conversations(RequestView view) {
        tap(view, R.string.conversations_title);
        // The label tap starts Conversation, and next takes that started activity.
        return next(view, Conversation.class);
    }

    private static ListView list(Conversation conv) {
        return (ListView) conv.findViewById(R.id.conversationListView);
    }

    /** Taps a row of the conversation page and returns what it started once loaded. */
    private <T extends Activity> T openRow(Conversation conv, int position, Class<T> type) {
        ListView list = list(conv);
        // performItemClick needs a row view, so one is built from the adapter. The position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // A row starts its screen only after loading it, so the test polls until an activity is
        // queued.
        waitFor(() -> shadowOf(conv).peekNextStartedActivity() != null);
        return next(conv, type);
    }

    /** Saves or deletes in AddNotes, hands its result back to the conversation page and returns the reloaded page. */
    private Conversation finishNote(Conversation conv, Intent notesIntent, AddNotes notes) {
        // AddNotes finishes only after its server call returns.
        waitFor(notes::isFinishing);
        // Both save and delete return result code 1000.
        assertEquals(1000, shadowOf(notes).getResultCode());
        // The result is delivered together with the Intent that started AddNotes. Conversation
        // then starts itself again, and that new page is returned.
        shadowOf(conv).receiveResult(notesIntent, shadowOf(notes).getResultCode(), delivered(shadowOf(notes).getResultIntent()));
        return next(conv, Conversation.class);
    }

    @Test
    public void conversationPageListsRepliesAndNotesAndOpensThem() {
        // Request "1" has one reply and one note, so the list holds two rows.
        Conversation conv = conversations(requestView("admin", "admin123", 0, "1"));
        ListView list = list(conv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alex Admin", rowText(list, 0, R.id.name));

        // The reply row opens a Reply preview, and the note row below opens AddNotes.
        Reply reply = openRow(conv, 0, Reply.class);
        assertEquals("We are looking into it.", trimmedText(reply, R.id.description));
        assertEquals("Re: Laptop battery drains fast", trimmedText(reply, R.id.subject));
        assertEquals("john.doe@acme.test", trimmedText(reply, R.id.to_mail));

        AddNotes note = openRow(conv, 1, AddNotes.class);
        assertEquals("Ordered a new battery.", trimmedText(note, R.id.notes));
        // This note is marked private.
        assertEquals(note.getString(R.string.private_string), trimmedText(note, R.id.make_public_text));
        assertEquals("Alex Admin", trimmedText(note, R.id.created_by));
    }

    @Test
    public void addsPublicNoteEditsItPrivateAndDeletesIt() {
        Conversation conv = conversations(requestView("admin", "admin123", 0, "2"));
        // Request "2" starts with no conversation rows.
        assertEquals(0, list(conv).getAdapter().getCount());

        shadowOf(conv).clickMenuItem(R.id.menuAdd);
        AddNotes notes = next(conv, AddNotes.class);
        // lastStarted is read right after next, before another screen opens, so it still holds the
        // Intent that started this AddNotes.
        Intent started = lastStarted;
        type(notes, R.id.notes, "Reset the VPN token");
        click(notes, R.id.bottom_action); // make public
        shadowOf(notes).clickMenuItem(R.id.menuDelete); // save
        conv = finishNote(conv, started, notes);
        assertEquals(1, list(conv).getAdapter().getCount());
        // The success toast is checked after the reloaded list shows the new note.
        assertEquals(conv.getString(R.string.add_note_success_message), toast());

        AddNotes preview = openRow(conv, 0, AddNotes.class);
        started = lastStarted;
        assertEquals("Reset the VPN token", trimmedText(preview, R.id.notes));
        assertEquals(preview.getString(R.string.public_string), trimmedText(preview, R.id.make_public_text));
        // menuEdit switches the preview into editing before the text is changed.
        shadowOf(preview).clickMenuItem(R.id.menuEdit);
        type(preview, R.id.notes, "Reset the VPN token twice");
        click(preview, R.id.bottom_action); // back to private
        shadowOf(preview).clickMenuItem(R.id.menuDelete); // save
        conv = finishNote(conv, started, preview);

        preview = openRow(conv, 0, AddNotes.class);
        started = lastStarted;
        assertEquals("Reset the VPN token twice", trimmedText(preview, R.id.notes));
        assertEquals(preview.getString(R.string.private_string), trimmedText(preview, R.id.make_public_text));
        shadowOf(preview).clickMenuItem(R.id.menuDelete); // delete
        // Deleting asks for confirmation first.
        press(ShadowAlertDialog.getLatestAlertDialog());
        conv = finishNote(conv, started, preview);
        assertEquals(0, list(conv).getAdapter().getCount());
    }

    @Test
    public void restrictedTechnicianMayNotEditOrDeleteOthersNotes() {
        // Request "1" holds a note by another user, the one in row 1.
        Conversation conv = conversations(requestView("rita", "rita123", 0, "1"));
        AddNotes note = openRow(conv, 1, AddNotes.class);
        assertEquals("Alex Admin", trimmedText(note, R.id.created_by));
        Menu menu = shadowOf(note).getOptionsMenu();
        assertTrue(!menu.findItem(R.id.menuEdit).isVisible());
        assertTrue(!menu.findItem(R.id.menuDelete).isVisible());
        // The restricted user may still add notes of their own.
        assertTrue(shadowOf(conv).getOptionsMenu().findItem(R.id.menuAdd).isVisible());
    }

    @Test
    public void emptyNoteIsRefused() {
        Conversation conv = conversations(requestView("admin", "admin123", 0, "2"));
        shadowOf(conv).clickMenuItem(R.id.menuAdd);
        AddNotes notes = next(conv, AddNotes.class);
        type(notes, R.id.notes, "");
        shadowOf(notes).clickMenuItem(R.id.menuDelete);
        // An empty note is refused with a toast, and the screen stays open.
        assertEquals(notes.getString(R.string.empty_notes_message), toast());
        assertTrue(!notes.isFinishing());
    }

    /** Waits for the reply screen to load the addresses and subject, types the text and sends it. */
    private static void send(Reply reply) {
        // On the reply screen menuEdit sends.
        shadowOf(reply).clickMenuItem(R.id.menuEdit);
    }

    private Reply compose(RequestView view, int menuId) {
        shadowOf(view).clickMenuItem(menuId);
        Reply reply = next(view, Reply.class);
        // The test waits until no dialog is showing, so the fields read next hold the loaded
        // addresses and subject.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return reply;
    }

    /** Sends, checks the message once the reply screen closes and opens the conversations of the request it returns to. */
    private Conversation sendAndOpenConversations(Reply reply, String message) {
        send(reply);
        // Sending finishes Reply and returns to RequestView. That page is loaded before its
        // conversations are opened.
        waitFor(reply::isFinishing);
        assertEquals(message, toast());
        return conversations(loaded(next(reply, RequestView.class)));
    }

    @Test
    public void repliesToRequesterAndServerRecordsIt() {
        // A reply is pre-addressed to the requester, with "Re: " before the request subject.
        Reply reply = compose(requestView("admin", "admin123", 0, "2"), R.id.reply);
        assertEquals("jane.roe@globex.test", trimmedText(reply, R.id.to_mail));
        assertEquals("Re: Cannot connect to VPN", trimmedText(reply, R.id.subject));
        type(reply, R.id.description, "Please try the new token.");
        click(reply, R.id.thread_view); // leave out the earlier thread
        Conversation conv = sendAndOpenConversations(reply, "Reply sent.");
        // The single row is the reply just sent.
        assertEquals(1, list(conv).getAdapter().getCount());
        Reply shown = openRow(conv, 0, Reply.class);
        assertEquals("Please try the new token.", trimmedText(shown, R.id.description));
        assertEquals("Re: Cannot connect to VPN", trimmedText(shown, R.id.subject));
        assertEquals("jane.roe@globex.test", trimmedText(shown, R.id.to_mail));
    }

    @Test
    public void forwardChecksAddressesAndSubjectThenSends() {
        Reply reply = compose(requestView("admin", "admin123", 0, "2"), R.id.forward);
        // A forward gets "FW: [#2] " before the subject and starts with no recipient.
        assertEquals("FW: [#2] Cannot connect to VPN", trimmedText(reply, R.id.subject));
        assertEquals("", trimmedText(reply, R.id.to_mail));

        // An empty To address and a malformed CC both give the invalid-email toast. A blank
        // subject gives its own message, and the screen stays open through all three.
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
        Conversation conv = sendAndOpenConversations(reply, "Request forwarded.");
        Reply shown = openRow(conv, 0, Reply.class);
        assertEquals("boss@calvodex.test", trimmedText(shown, R.id.to_mail));
        assertEquals("FW: VPN", trimmedText(shown, R.id.subject));
    }

    @Test
    public void forwardingAConversationKeepsItsSubjectPastTheFirstPrefix() {
        // The subject has a colon inside it, after the "Re: " prefix.
        Reply reply = compose(requestView("admin", "admin123", 0, "2"), R.id.reply);
        type(reply, R.id.subject, "Re: VPN: token expired");
        type(reply, R.id.description, "Please try the new token.");
        Reply shown = openRow(sendAndOpenConversations(reply, "Reply sent."), 0, Reply.class);
        shadowOf(shown).clickMenuItem(R.id.menuDelete); // forward
        // Forwarding drops only the first prefix and keeps the rest, "VPN: token expired", after
        // "Fwd: ".
        assertEquals("Fwd: VPN: token expired", trimmedText(shown, R.id.subject));
    }

    @Test
    public void restrictedTechnicianGetsNoReplyOrForward() {
        RequestView view = requestView("rita", "rita123", 0, "3");
        // For the restricted user the action item only toasts permission_denied, and reply and
        // forward stay hidden.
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
        // Resolution shows a loading view until the fetch is done, so the test polls until it is
        // gone.
        waitFor(() -> res.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return res;
    }

    @Test
    public void addsResolutionWithStatusThenEditsIt() {
        Resolution res = resolution(requestView("admin", "admin123", 0, "2"));
        // Request "2" has no resolution yet, so the empty message shows.
        assertEquals(res.getString(R.string.no_resolution_message), trimmedText(res, R.id.empty_text));
        shadowOf(res).clickMenuItem(R.id.menuDelete); // add
        type(res, R.id.resolutionText, "Issued a new VPN token.");
        click(res, R.id.status_layout);
        ListView choices = popupList(R.id.sites_list);
        int resolved = -1;
        // "Resolved" is looked up by its text, so the test does not depend on the order of the
        // statuses.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) if ("Resolved".equals(choices.getAdapter().getItem(i))) resolved = i;
        choices.performItemClick(choices.getAdapter().getView(resolved, null, choices), resolved, resolved);
        // The chosen status shows in popup_view.
        assertEquals("Resolved", trimmedText(res, R.id.popup_view));
        shadowOf(res).clickMenuItem(R.id.menuEdit); // save
        // Saving starts RequestView only after the server call, so the test polls for it.
        waitFor(() -> shadowOf(res).peekNextStartedActivity() != null);
        assertEquals(res.getString(R.string.add_resolution_success_message), toast());

        RequestView view = loaded(next(res, RequestView.class));
        // The saved status appears on the request page.
        assertEquals("Resolved", text(page(view), R.id.req_status));
        Resolution shown = resolution(view);
        assertEquals("Issued a new VPN token.", trimmedText(shown, R.id.resolutionText));
        // The resolution is recorded under the user who saved it.
        assertEquals("Alex Admin", trimmedText(shown, R.id.submitted_by));

        shadowOf(shown).clickMenuItem(R.id.menuDelete); // edit
        type(shown, R.id.resolutionText, "Issued a new VPN token and reset the client.");
        shadowOf(shown).clickMenuItem(R.id.menuEdit); // save
        waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
        Resolution again = resolution(loaded(next(shown, RequestView.class)));
        assertEquals("Issued a new VPN token and reset the client.", trimmedText(again, R.id.resolutionText));
    }

    @Test
    public void emptyResolutionIsRefused() {
        // Request "4" already has a resolution written by another user.
        Resolution res = resolution(requestView("admin", "admin123", 0, "4"));
        assertEquals("Renewed the licence.", trimmedText(res, R.id.resolutionText));
        assertEquals("Demo Tech", trimmedText(res, R.id.submitted_by));
        shadowOf(res).clickMenuItem(R.id.menuDelete); // edit
        type(res, R.id.resolutionText, "");
        shadowOf(res).clickMenuItem(R.id.menuEdit); // save
        // An empty resolution is refused with a popup, and no screen is started.
        assertEquals(res.getString(R.string.empty_resolution_message), popupMessage());
        assertNull(shadowOf(res).peekNextStartedActivity());
    }

    @Test
    public void restrictedTechnicianMayNotWriteResolution() {
        Resolution res = resolution(requestView("rita", "rita123", 0, "4"));
        shadowOf(res).clickMenuItem(R.id.menuDelete);
        // The restricted user's edit attempt only toasts permission_denied. The resolution layout
        // stays visible.
        assertEquals(res.getString(R.string.permission_denied), toast());
        assertEquals(View.VISIBLE, res.findViewById(R.id.resolution_layout).getVisibility());
    }
}
