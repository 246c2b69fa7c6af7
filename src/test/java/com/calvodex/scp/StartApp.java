package com.calvodex.scp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.activity.Login;

import org.junit.Test;

/**
 * The start (README): Robolectric stands in for the device. Starts the stand-in server, opens the
 * launcher Login, saves the server in its configuration box, signs in and prints each screen.
 * Not part of the test run; run it with -Dtest=StartApp [-Duser=.. -Dpassword=..].
 */
public class StartApp extends AppScreens {

    @Test
    public void start() {
        Login login = configuredLogin();
        print("Login", login);
        Activity requests = open(com.calvodex.scp.activity.NavigationDrawerActivity.class,
                signIn(login, System.getProperty("user", "demo"), System.getProperty("password", "demo")));
        ListView list = (ListView) requests.findViewById(R.id.request_list);
        View empty = requests.findViewById(R.id.emptyView);
        waitFor(() -> (list.getAdapter() != null && list.getAdapter().getCount() > 0) || empty.getVisibility() == View.VISIBLE);
        print("Requests", requests);
    }

    private static void print(String title, Activity a) {
        StringBuilder out = new StringBuilder("== " + title + " ==\n");
        collect(a.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) out.append("  ").append(t.getText()).append('\n');
            else if (t.getHint() != null) out.append("  [").append(t.getHint()).append("]\n");
            else if (t.isFocusable() && v.getId() != View.NO_ID) {
                out.append("  [").append(v.getResources().getResourceEntryName(v.getId())).append("]\n");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
