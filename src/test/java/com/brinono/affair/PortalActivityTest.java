/*
 * Drives PortalActivity under Robolectric for a newly registered user. It clicks each tab and
 * checks which fragment shows, the title, and the right nav button. It then checks the capture
 * dialog's first choice and that the chat connection logs in as the user's uid. It relies on the
 * stub servers through LiveServer.
 */
package com.brinono.affair;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brinono.affair.near.FilterActivity;
import com.brinono.affair.statuses.CreateStatusActivity;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.swutils.SWJSONObject;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {

    @Test
    public void tabsFilterCaptureAndChatConnection() {
        // a fresh start of the app: no chat connection of an earlier user
        XMPPWorker.logout();
        SWJSONObject me = LiveServer.newUser(1);
        PortalActivity activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
        View nav = activity.getActionBar().getCustomView();
        TextView right = nav.findViewById(R.id.nav_right);

        int[] tabs = {R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // The condition is already true, so this only idles the main looper once to run the
            // posted tab switch.
            LiveServer.waitFor("tab " + i, () -> true);
            for (int j = 0; j < tabs.length; j++) {
                // Only the clicked tab's fragment is visible, e.g. after tab 1 only fragments[1]
                // is shown.
                assertEquals("tab " + i + " fragment " + j, i != j, activity.fragments[j].isHidden());
            }
            assertEquals(activity.titles[i], ((TextView) nav.findViewById(R.id.nav_title)).getText().toString());
            // Tabs 0 and 1 open FilterActivity with filter_type set to the tab index; tabs 2 and 3
            // hide the button.
            if (i < 2) {
                right.performClick();
                Intent filter = shadowOf(activity).getNextStartedActivity();
                assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
                assertEquals(i, filter.getIntExtra("filter_type", -1));
            } else {
                assertEquals(View.INVISIBLE, right.getVisibility());
            }
        }
        // Nothing else was started, so the two filter screens were the only starts in the loop.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.capture_button).performClick();
        LiveServer.clickInDialog("我要吐槽");
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateStatusActivity.class.getName(), create.getComponent().getClassName());
        // This choice opens the status editor with content_type 1 in its info JSON.
        assertEquals(1, SWJSONObject.fromString(create.getStringExtra("info")).getInt("content_type"));

        XMPPTCPConnection connection = LiveServer.appConnection();
        LiveServer.waitFor("chat login", connection::isAuthenticated);
        // The chat login uses the uid as the JID's local part and android as the resource.
        assertEquals(me.getString("uid") + "@chatservice.example/android", connection.getUser());
    }
}
