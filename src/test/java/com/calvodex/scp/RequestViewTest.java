/*
 * Checks the request view screen. It covers paging between requests, the action drop-down and
 * options menu as permissions allow, thread rows that expand into web views, and the conversation,
 * details and contact screens it opens. Tests open requests through requestView or from the home
 * list. A page is ready only once loaded(...) has returned, which is why every change of pager
 * item is followed by that call. The helpers read the drop-down popup, the thread rows, their
 * WebView contents and the label-to-value rows of detail lists.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.NetworkInfo;
import android.view.Menu;
import android.widget.PopupWindow;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.calvodex.scp.activity.Conversation;
import com.calvodex.scp.activity.RequestContact;
import com.calvodex.scp.activity.RequestDetails;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class RequestViewTest extends AppScreens {

    @Test
    public void showsRequestFromListAndSwipesToTheNext() {
        RequestView view = openFirstRow(loggedIn("admin", "admin123"));
        View page = page(view);
        // The title carries the request id of the page shown.
        assertEquals("#159", view.getSupportActionBar().getTitle());
        assertEquals("Password reset request #60", text(page, R.id.req_subject));
        assertEquals("Peter Gibbons", text(page, R.id.req_name));
        assertEquals("Open", text(page, R.id.req_status));
        // A request without a technician shows the not_assigned text.
        assertEquals(view.getString(R.string.not_assigned), text(page, R.id.req_technician));

        ((ViewPager) view.findViewById(R.id.details_view_pager)).setCurrentItem(1);
        loaded(view);
        assertEquals("#158", view.getSupportActionBar().getTitle());
        assertEquals("Password reset request #59", text(page(view), R.id.req_subject));
    }

    @Test
    public void dropDownOffersWhatThePermissionsAllow() {
        RequestView admin = requestView("admin", "admin123", 0, "2", "4");
        // An admin on an open request is offered all five actions, in this order.
        assertEquals(Arrays.asList(R.id.edit, R.id.pick_up, R.id.assign, R.id.close_request, R.id.delete), offered(admin));
        // a closed request offers no close
        ((ViewPager) admin.findViewById(R.id.details_view_pager)).setCurrentItem(1);
        loaded(admin);
        assertEquals(Arrays.asList(R.id.edit, R.id.pick_up, R.id.assign, R.id.delete), offered(admin));
    }

    @Test
    public void restrictedUserIsOfferedNoAction() {
        RequestView rita = requestView("rita", "rita123", 0, "2");
        // The restricted user sees no action in the drop-down.
        assertEquals(Arrays.asList(), offered(rita));
        rita.onOptionsItemSelected(new RoboMenuItem(R.id.menuAction));
        assertEquals(rita.getString(R.string.permission_denied), toast());
        Menu menu = shadowOf(rita).getOptionsMenu();
        // Every action item of the options menu stays hidden for this user.
        for (int id : new int[]{R.id.edit, R.id.reply, R.id.forward, R.id.pick_up, R.id.assign, R.id.close_request, R.id.delete}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // nor does the request details screen offer edit or delete
        rita.openRequestDetail(null);
        RequestDetails details = next(rita, RequestDetails.class);
        Menu detailsMenu = shadowOf(details).getOptionsMenu();
        assertFalse(detailsMenu.findItem(R.id.menuEdit).isVisible());
        assertFalse(detailsMenu.findItem(R.id.menuDelete).isVisible());
    }

    @Test
    public void actionOnARequestOpenedOfflineAsksForRefresh() {
        NavigationDrawerActivity home = loadedHome("admin", "admin123");
        ListView list = (ListView) home.findViewById(R.id.request_list);
        // The test polls until the list holds more than one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // The row is clicked before the network drops, so RequestView is created while offline.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        network(NetworkInfo.State.DISCONNECTED);
        RequestView view = open(RequestView.class, shadowOf(home).getNextStartedActivity());
        network(NetworkInfo.State.CONNECTED); // the network is back before the page is refreshed
        view.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // An action on a page opened offline asks for a refresh instead of acting.
        assertEquals(view.getString(R.string.refresh_message), popupMessage());
    }

    /** Opens the actions drop-down and returns the actions it shows. */
    private static java.util.List<Integer> offered(RequestView view) {
        // The drop-down is anchored at the pager. popup() then yields the window it opened.
        view.showDropDown(view.findViewById(R.id.details_view_pager));
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        java.util.List<Integer> out = new ArrayList<>();
        // Only these five ids are checked, in this fixed order, so the result compares directly
        // with the expected lists.
        for (int id : new int[]{R.id.edit, R.id.pick_up, R.id.assign, R.id.close_request, R.id.delete}) {
            if (popup.getContentView().findViewById(id).getVisibility() == View.VISIBLE) out.add(id);
        }
        // The popup is dismissed so that a later call does not find this one still showing.
        popup.dismiss();
        return out;
    }

    private static LinearLayout threads(RequestView view) {
        return (LinearLayout) page(view).findViewById(R.id.thread_container);
    }

    private static String webText(View thread) {
        ShadowWebView web = shadowOf((WebView) thread.findViewById(R.id.req_web_view));
        // Thread content may be set with either loadDataWithBaseURL or loadData. The first is
        // checked first, and "" is returned when neither has run.
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                : web.getLastLoadData() != null ? web.getLastLoadData().data : "";
    }

    private static boolean expanded(View thread) {
        // A thread counts as expanded when its web view frame is visible.
        return thread.findViewById(R.id.web_view_frame).getVisibility() == View.VISIBLE;
    }

    @Test
    public void threadsToggleAndShowTheirContent() {
        RequestView view = requestView("admin", "admin123", 1, "2", "1");
        LinearLayout threads = threads(view);
        // description on top, then the reply, then the newest (the note) at the bottom, expanded
        assertEquals(3, threads.getChildCount());
        View description = threads.getChildAt(0), reply = threads.getChildAt(1), note = threads.getChildAt(2);
        assertEquals("Alex Admin", text(reply, R.id.req_sender));
        // The newest thread opens by itself, and its content loads later, so the test polls for
        // it.
        waitFor(() -> webText(note).contains("Ordered a new battery."));
        assertFalse(expanded(description));
        assertFalse(expanded(reply));

        // Each click on a row toggles its web view frame.
        description.performClick();
        assertTrue(expanded(description));
        assertTrue(webText(description).contains("The battery lasts less than an hour."));
        description.performClick();
        assertFalse(expanded(description));

        reply.performClick();
        waitFor(() -> webText(reply).contains("We are looking into it."));
        View toggle = (View) reply.findViewById(R.id.show_detail).getParent();
        // toggleDetails gets the show_detail view of this reply row, as that view's own click
        // would pass it.
        view.toggleDetails(toggle.findViewById(R.id.show_detail));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.detail_to_layout).getVisibility());
        assertTrue(text(reply, R.id.detail_to).contains("john.doe@acme.test"));
        assertEquals("Re: Laptop battery drains fast", text(reply, R.id.detail_sub));
        assertEquals(view.getString(R.string.hide_detail), text(reply, R.id.show_detail));
        view.toggleDetails(toggle.findViewById(R.id.show_detail));
        // A second toggle hides the detail lines again.
        assertEquals(View.GONE, reply.findViewById(R.id.detail_to_layout).getVisibility());
    }

    @Test
    public void opensConversationsDetailsAndContact() {
        RequestView view = requestView("admin", "admin123", 1, "2", "1");

        view.openConversation(null);
        Conversation conversation = next(view, Conversation.class);
        ListView rows = (ListView) conversation.findViewById(R.id.conversationListView);
        // Request "1" on pager item 1 has a reply and a note.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Alex Admin", text(rows.getAdapter().getView(0, null, rows), R.id.name));

        view.openRequestDetail(null);
        RequestDetails details = next(view, RequestDetails.class);
        // The title starts with the id of the shown request, "#1".
        assertEquals("#1 - " + view.getString(R.string.req_detail_title), details.getSupportActionBar().getTitle());
        Map<String, String> fields = shownFields(details);
        assertEquals("High", fields.get(view.getString(R.string.priority)));
        assertEquals("Battery", fields.get(view.getString(R.string.item)));
        assertEquals("Desktop Support", fields.get(view.getString(R.string.group)));
        assertTrue(shadowOf(details).getOptionsMenu().findItem(R.id.menuEdit).isVisible());
        // The admin may edit and delete on the details screen.
        assertTrue(shadowOf(details).getOptionsMenu().findItem(R.id.menuDelete).isVisible());

        // openHistory opens the contact screen of the requester.
        view.openHistory(null);
        RequestContact contact = next(view, RequestContact.class);
        Map<String, String> shown = shownFields(contact);
        assertEquals("John Doe", shown.get(view.getString(R.string.requester_hint)));
        assertEquals("john.doe@acme.test", shown.get(view.getString(R.string.email)));
    }

    @Test
    public void detailsStayWhenTheServerRefusesTheDelete() throws Exception {
        RequestView view = requestView("admin", "admin123", 0, "3");
        view.openRequestDetail(null);
        RequestDetails details = next(view, RequestDetails.class);
        // The request is deleted directly on the server before the menu delete, so the server
        // refuses the later delete.
        SCPUtil.INSTANCE.deleteRequest("3"); // someone else deletes it meanwhile
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menuDelete));
        press(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> "No request found:3".equals(popupMessage()));
        // After the refusal the details screen starts no other screen.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    private static Map<String, String> shownFields(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.request_detail_list);
        // LinkedHashMap keeps the rows in list order. If two rows share a label, the later value
        // wins.
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.put(text(row, R.id.req_prop_name), text(row, R.id.req_prop_value));
        }
        return out;
    }

}
