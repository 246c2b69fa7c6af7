/*
 * Robolectric tests of the request list shown after signing in as admin. Each test starts from
 * requestsPage, which signs in through the inherited loggedIn and waits until the first 50 rows
 * are in. It then acts on the screen as a user would, with taps, the drop-downs, pull-to-refresh
 * or search. The results are read back through the list adapter rather than from laid-out
 * children, so every row counts whether or not it would be on screen. Asynchronous loads are
 * awaited with waitFor polling a condition, and shared state such as
 * AppDelegate.delegate.currentFilter is checked alongside the screen.
 */
package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.calvodex.scp.activity.Login;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class RequestsTest extends AppScreens {

    @Test
    public void listShowsCurrentViewAndTapOpensRequest() {
        NavigationDrawerActivity home = requestsPage();
        List<String> ids = ids(home);
        // The first page holds 50 rows and starts at #159; tapToLoadMoreAppendsNextPage shows the
        // rest run down to #1.
        assertEquals(50, ids.size());
        assertEquals("#159", ids.get(0));
        View row = row(home, 0);
        assertEquals("Password reset request #60", text(row, R.id.req_subject));
        // Open Requests is the view picked at sign-in, and index 1 of the action bar drop-down is
        // its row, as viewDropDownRowReusedForTheShownViewShowsItsTick also relies on.
        assertEquals("Open Requests", AppDelegate.delegate.currentFilter);
        assertEquals(1, home.getSupportActionBar().getSelectedNavigationIndex());
        // The footer text is the shown count, a space, then the requests_shown_message string.
        assertEquals("50 " + home.getString(R.string.requests_shown_message), text(footer(home), R.id.loadMore));
        ListView list = list(home);
        // Tapping row 0 must start RequestView with workerOrderId set to the request number
        // without its leading "#".
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RequestView.class.getName(), next.getComponent().getClassName());
        assertEquals("159", next.getStringExtra("workerOrderId"));
    }

    @Test
    public void startAgainShowsTheRowsOfTheShownView() {
        requestsPage();
        AppDelegate.delegate.onCreate(); // the app starts again from its stored data
        // A freshly built Login finds the kept session and starts NavigationDrawerActivity itself,
        // which open() then launches.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        NavigationDrawerActivity home = open(NavigationDrawerActivity.class, shadowOf(again).getNextStartedActivity());
        waitFor(() -> ids(home).size() == 50);
        assertEquals("#159", ids(home).get(0));
        // Index 1 (Open Requests) must survive the restart along with its rows.
        assertEquals(1, home.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void viewDropDownSwitchesViewAndPullToRefreshKeepsIt() throws Exception {
        NavigationDrawerActivity home = requestsPage();
        // Index 4 of the drop-down is Closed Requests, which lists only #4 at first.
        home.getSupportActionBar().setSelectedNavigationItem(4);
        waitFor(() -> ids(home).equals(Arrays.asList("#4")));
        assertEquals("Closed Requests", AppDelegate.delegate.currentFilter);
        SCPUtil.INSTANCE.closeRequest("1"); // someone closes a request meanwhile
        pullDown(home);
        // Seeing #1 appear proves the refresh fetched again with the Closed Requests filter still
        // applied rather than falling back to Open Requests.
        waitFor(() -> ids(home).equals(Arrays.asList("#4", "#1")));
        assertEquals(4, home.getSupportActionBar().getSelectedNavigationIndex());
        // Once the rows are in, the refresh spinner must be stopped.
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void viewDropDownRowReusedForTheShownViewShowsItsTick() {
        Toolbar bar = (Toolbar) requestsPage().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The view drop-down is the toolbar's first child.
        Spinner views = (Spinner) bar.getChildAt(0);
        View row = views.getAdapter().getDropDownView(0, null, views); // All Requests
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ic_selection_bg1).getVisibility());
        // Passing row 0 back as convertView checks that the tick's visibility is set on every
        // bind, not only when a row is first inflated.
        row = views.getAdapter().getDropDownView(1, row, views); // the same row for Open Requests, the shown view
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_selection_bg1).getVisibility());
    }

    @Test
    public void viewPickedDuringPullRefreshStillFilters() throws Exception {
        NavigationDrawerActivity home = requestsPage();
        pullDown(home);
        // The cast gives access to getActiveCount, so the loop can wait until the refresh's
        // background work is done.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (background.getActiveCount() > 0) Thread.sleep(20); // the refresh's result is not yet handed over
        // The view change lands while the refresh's result still waits to be delivered. The list
        // must then show Closed Requests, and the later search must still narrow it to nothing.
        home.getSupportActionBar().setSelectedNavigationItem(4);
        waitFor(() -> ids(home).equals(Arrays.asList("#4")));
        search(home, "zzz");
        waitFor(() -> ids(home).isEmpty());
    }

    @Test
    public void tapToLoadMoreAppendsNextPage() {
        NavigationDrawerActivity home = requestsPage();
        View footer = footer(home);
        // Before the tap there are more rows on the server, so the tap-to-load hint shows.
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tapToLoadMore).getVisibility());
        footer.performClick();
        // 50 rows plus the 13 of the next page make 63, still in the same order from #159 down to
        // #1.
        waitFor(() -> ids(home).size() == 63);
        assertEquals("#159", ids(home).get(0));
        assertEquals("#1", ids(home).get(62));
        assertEquals("63 " + home.getString(R.string.requests_shown_message), text(footer, R.id.loadMore));
        // With nothing left to fetch, the hint is hidden while the count stays.
        assertEquals(View.GONE, footer.findViewById(R.id.tapToLoadMore).getVisibility());
    }

    @Test
    public void searchListsMatchesOnlyAndClearingRestores() {
        NavigationDrawerActivity home = requestsPage();
        SearchView view = search(home, "request #5");
        // Ten subjects contain "request #5", and every listed row must be one of them.
        waitFor(() -> ids(home).size() == 10);
        for (int i = 0; i < 10; i++) assertTrue(text(row(home, i), R.id.req_subject).contains("request #5"));
        view.setQuery("zzz", false);
        waitFor(() -> ids(home).isEmpty());
        // An empty match shows emptyView with the no_matching_results text instead of the list.
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyView).getVisibility());
        assertEquals(home.getString(R.string.no_matching_results), text(home.findViewById(R.id.emptyView), R.id.no_items));
        view.setQuery("", false);
        // Clearing the query brings back the full first page and the list itself.
        waitFor(() -> ids(home).size() == 50);
        assertEquals(View.VISIBLE, list(home).getVisibility());
    }

    @Test
    public void businessUnitSpinnerSwitchesUnitAndReloadsList() {
        NavigationDrawerActivity home = requestsPage();
        Spinner units = (Spinner) home.findViewById(R.id.accounts_listview);
        // The unit spinner starts on IT Services, with Facilities at position 0.
        assertEquals("IT Services", units.getSelectedItem());
        assertEquals("Facilities", units.getItemAtPosition(0));
        units.setSelection(0);
        // Switching unit reloads the list, and Facilities has only request #5.
        waitFor(() -> ids(home).equals(Arrays.asList("#5")));
        assertEquals("Facilities", AppDelegate.delegate.getCurrentBusinessUnit());
        assertEquals("Air conditioning noisy", text(row(home, 0), R.id.req_subject));
    }

    /** Opens the search view and types the text. */
    private static SearchView search(NavigationDrawerActivity home, String text) {
        // The search item lives in the toolbar's menu; it is expanded first so that its SearchView
        // is the live action view. setQuery with submit false fires the query-text listener
        // without a submit.
        MenuItem search = ((Toolbar) home.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.menuSearch);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        view.setQuery(text, false);
        return view;
    }

    private NavigationDrawerActivity requestsPage() {
        NavigationDrawerActivity home = loggedIn("admin", "admin123");
        // 50 is the size of the first page, so the wait ends once the initial load is complete.
        waitFor(() -> ids(home).size() == 50);
        return home;
    }

    private static ListView list(NavigationDrawerActivity home) {
        return (ListView) home.findViewById(R.id.request_list);
    }

    /** The request numbers the list shows, header and footer rows left out. */
    private static List<String> ids(NavigationDrawerActivity home) {
        List<String> ids = new ArrayList<>();
        ListAdapter a = list(home).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // HeaderViewListAdapter gives header and footer rows a negative view type, so these
            // are skipped.
            if (a.getItemViewType(i) < 0) continue;
            // Each row is built fresh with no convertView and read through its req_id text.
            ids.add(text(a.getView(i, null, list(home)), R.id.req_id));
        }
        return ids;
    }

    /** The load-more footer, the list's last row. */
    private static View footer(NavigationDrawerActivity home) {
        ListAdapter a = list(home).getAdapter();
        // This relies on a footer being present as the adapter's last position.
        return a.getView(a.getCount() - 1, null, list(home));
    }

    private static View row(NavigationDrawerActivity home, int position) {
        return list(home).getAdapter().getView(position, null, list(home));
    }

    /** Drags the list down by hand, as a user pulls to refresh. */
    private static void pullDown(NavigationDrawerActivity home) {
        View layout = home.findViewById(R.id.swipe_container);
        // All events share one timestamp and x = 100: a press at y = 10, thirty moves in 20-pixel
        // steps to 600, then a release at 600.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // The drag must be long enough for the layout to start refreshing before the listener is
        // called by hand.
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // The layout calls its listener when the spinner's slide-in animation ends on screen;
        // Robolectric draws no frames, so the call is made here.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }
}
