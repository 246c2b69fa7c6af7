package com.calvodex.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvodex.scp.activity.Login;
import com.calvodex.scp.activity.NavigationDrawerActivity;

import org.junit.Test;

public class LoginTest extends AppScreens {

    @Test
    public void configuresServerAndLogsIn() {
        Intent next = signIn(configuredLogin(), "admin", "admin123");
        assertNotNull(toast(), next);
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Login login = configuredLogin();
        assertNull(signIn(login, "admin", "nope"));
    }
}
