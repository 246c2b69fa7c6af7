package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.scp.activity.Login;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.util.AppDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Starts the stand-in server for each test and drives the app's own screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreens {

    protected StandInServer server;

    protected boolean https() {
        return false;
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, https());
        ConnectivityManager cm = (ConnectivityManager) AppDelegate.delegate.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's networks carry no type name, which the app's network check reads.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // The app's enum singletons keep the Application of the test that first touched them.
        for (Object single : new Object[]{util("SCPUtil"), util("ApiUtil"), util("JSONUtil"), util("CursorUtil"),
                util("Permissions"), util("RequestSearchFilters")}) {
            for (Field f : single.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType() == AppDelegate.class) f.set(single, AppDelegate.delegate);
                else if (f.getType() == ContentResolver.class) f.set(single, AppDelegate.delegate.getContentResolver());
                else if (f.getType() == Toast.class) f.set(single, null);
            }
        }
    }

    private static Object util(String name) throws Exception {
        return Class.forName("com.calvodex.scp.util." + name).getEnumConstants()[0];
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Sets every network of the device to the state. */
    protected static void network(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) AppDelegate.delegate.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) shadowOf(ni).setConnectionStatus(state);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens Login, saves the stand-in server in its configuration box and returns the screen. */
    protected Login configuredLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.configuration);
        if (https()) click(login, R.id.https);
        type(login, R.id.url, "localhost");
        type(login, R.id.port, String.valueOf(server.getPort()));
        click(login, R.id.save);
        // Save hides its progress at once; the server check it starts runs on in the background.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> background.getActiveCount() == 0);
        return login;
    }

    /** Signs in through Login and returns the started intent (null when refused). */
    protected Intent signIn(Login login, String user, String password) {
        type(login, R.id.userName, user);
        type(login, R.id.password, password);
        click(login, R.id.submit);
        View loading = login.findViewById(R.id.loading);
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in as the given user and opens the requests page. */
    protected NavigationDrawerActivity loggedIn(String user, String password) {
        Intent next = signIn(configuredLogin(), user, password);
        if (next == null) fail("login refused: " + toast());
        return open(NavigationDrawerActivity.class, next);
    }

    /** Logs in and waits while the requests page fetches the fields' allowed values (its loading view shows). */
    protected NavigationDrawerActivity loadedHome(String user, String password) {
        NavigationDrawerActivity home = loggedIn(user, password);
        ViewGroup frame = (ViewGroup) home.findViewById(R.id.content_frame).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child.getId() == R.id.loading) waitFor(() -> child.getVisibility() != View.VISIBLE);
        }
        return home;
    }

    /** Clicks the drawer entry showing the given text. */
    protected static void drawer(NavigationDrawerActivity a, int text) {
        ViewGroup d = (ViewGroup) a.findViewById(R.id.dSecChild);
        for (int i = 0; i < d.getChildCount(); i++) {
            View v = d.getChildAt(i);
            if (v instanceof TextView && a.getString(text).contentEquals(((TextView) v).getText())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + a.getString(text));
    }

    /**
     * Logs in and opens RequestView with the intent the requests list builds (all the requests in
     * the IT Services business unit), on the given ids at the given position, once its page has loaded.
     */
    protected RequestView requestView(String user, String password, int position, String... ids) {
        NavigationDrawerActivity home = loadedHome(user, password);
        Intent intent = new Intent(home, RequestView.class);
        intent.putExtra("workerOrderId", ids[position]);
        intent.putExtra("workerorderid_list", new ArrayList<>(Arrays.asList(ids)));
        intent.putExtra("current_account_names", new ArrayList<>(Collections.nCopies(ids.length, "IT Services")));
        intent.putExtra("current_account_ids", new ArrayList<>(Collections.nCopies(ids.length, "1")));
        intent.putExtra("current_businessUnit_name", "IT Services");
        intent.putExtra("current_position", position);
        return loaded(open(RequestView.class, intent));
    }

    /** Waits for the page's requests list, taps its first row and returns the request view it starts, loaded. */
    protected static RequestView openFirstRow(NavigationDrawerActivity home) {
        ListView list = (ListView) home.findViewById(R.id.request_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return loaded(open(RequestView.class, shadowOf(home).getNextStartedActivity()));
    }

    /** Waits until the request view's current page has loaded from the server. */
    protected static RequestView loaded(RequestView view) {
        waitFor(() -> page(view) != null && page(view).getTag(R.id.jsonProperties_key) != null);
        return view;
    }

    /** The pager page that shows the request view's current request (null before the pager has it). */
    protected static View page(RequestView view) {
        ViewPager pager = (ViewPager) view.findViewById(R.id.details_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (Integer.valueOf(pager.getCurrentItem()).equals(child.getTag(R.id.pagerItemPosition_key))) return child;
        }
        return null;
    }

    /** Starts the activity of a started intent, handed over as the system does: through a parcel. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, delivered(intent)).setup().get();
    }

    /** The intent as the system hands it to the started screen: written to a parcel and read back. */
    protected static Intent delivered(Intent intent) {
        assertNotNull("nothing started", intent);
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Runs the main looper until the activity has started another and returns the intent it started. */
    protected static Intent waitForStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The intent of the activity last opened by next(). */
    protected Intent lastStarted;

    /** Opens the activity the given one started last, after checking it is of the given type. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = lastStarted = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started);
    }

    /** The text of the TextView with the given id inside the view. */
    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the given id on the screen. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the given id on the screen, without leading and trailing blanks. */
    protected static String trimmedText(Activity a, int id) {
        return text(a, id).trim();
    }

    /** The text of the TextView with the given id in the list's row at the position. */
    protected static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** The view (the given one or one inside it) that shows exactly the text, or null. */
    protected static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The popup window shown last. */
    protected static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The list with the given id in the popup window shown last. */
    protected static ListView popupList(int listId) {
        return (ListView) popup().getContentView().findViewById(listId);
    }

    /**
     * Opens the screen's add-requester bar and saves first with the mail but no name, then with the
     * name and a malformed mail: each is refused with its message.
     */
    protected static void refusesEmptyNameAndBadMail(Activity screen, String name, String mail, String badMail) {
        shadowOf(screen).clickMenuItem(R.id.menuAction);
        type(screen, R.id.add_requester_mail, mail);
        shadowOf(screen).clickMenuItem(R.id.menuEdit);
        assertEquals(screen.getString(R.string.requester_empty_message), popupMessage());
        type(screen, R.id.add_requester_name, name);
        type(screen, R.id.add_requester_mail, badMail);
        shadowOf(screen).clickMenuItem(R.id.menuEdit);
        assertEquals(screen.getString(R.string.proper_mailid_message), popupMessage());
    }

    /** Presses the dialog's positive button and lets the main looper run what it posts. */
    protected static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert dialog shown last, or null when none showed. */
    protected static String popupMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }
}
