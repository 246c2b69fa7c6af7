package com.calvodex.scp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.scp.activity.Login;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.util.AppDelegate;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        View progress = login.findViewById(R.id.processing);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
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
        ActivityController<NavigationDrawerActivity> c = Robolectric.buildActivity(NavigationDrawerActivity.class, next).setup();
        return c.get();
    }

    /** Starts the activity of a started intent. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (intent == null) fail("nothing started");
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
