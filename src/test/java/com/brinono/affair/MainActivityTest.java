/*
 * Runs MainActivity under Robolectric. One test checks that the landing screen passes the chosen
 * gender and age to RegisterActivity. The other checks that a saved login forwards to
 * PortalActivity, and that the is_logout extra clears the login and closes the chat connection.
 * The second test needs the stub servers that LiveServer talks to.
 */
package com.brinono.affair;

import android.content.Intent;

import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.login.RegisterActivity;
import com.brinono.affair.utils.xmpp.XMPPWorker;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void landingPicksGenderAndAgeThenRegisters() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The female choice is sent as gender 2, and the age is left at the screen's starting
        // value, 22.
        activity.findViewById(R.id.gender_female).performClick();
        activity.findViewById(R.id.register_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("gender", 0));
        assertEquals(22, next.getIntExtra("age", 0));
    }

    @Test
    public void loggedInGoesToPortalAndLogoutClearsLogin() {
        // Saves a login first, so MainActivity sees a signed-in user and forwards at once.
        LiveServer.newUser(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PortalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Logs out and reconnects so the worker holds an authenticated connection for this new
        // user.
        XMPPWorker.logout();
        XMPPWorker.connectXMPP();
        LiveServer.waitFor("chat login", () -> LiveServer.appConnection().isAuthenticated());
        // Kept so the test can watch this same connection close after the logout intent.
        XMPPTCPConnection chat = LiveServer.appConnection();

        Intent logout = new Intent().putExtra("is_logout", "1");
        activity = Robolectric.buildActivity(MainActivity.class, logout).setup().get();
        assertNull(SWDataProvider.getUserInfo());
        assertNull(SWDataProvider.getAccessToken());
        assertTrue(LiveServer.texts(activity.getWindow().getDecorView()).contains("注册"));
        LiveServer.waitFor("the chat connection closed", () -> !chat.isConnected());
    }
}
