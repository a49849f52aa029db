/*
 * Checks the conversation list in MessagesFragment and the time stored for messages, using
 * ChatTest's second XMPP connection as the other user. The first test opens PortalActivity, finds
 * the fragment among its fragments, and waits for two sent messages to become one conversation
 * with unread count 2; it then opens the chat from the row and checks that the count is cleared.
 * The second test sends while the app is logged out and checks that the stored time is earlier
 * than the later login.
 */
package com.brinono.affair.message;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.utils.xmpp.ChatDBHelper;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.swutils.SWJSONObject;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void arrivingMessagesListTheConversationWithUnreadCountAndOpenChat() throws Exception {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        // Logged out first, so the portal itself opens the XMPP connection for a.
        XMPPWorker.logout();
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        MessagesFragment fragment = null;
        // Keeps the last MessagesFragment found; if there were none, fragment would stay null and
        // the test would fail below.
        for (Fragment f : portal.getFragmentManager().getFragments()) {
            if (f instanceof MessagesFragment) {
                fragment = (MessagesFragment) f;
            }
        }
        XMPPTCPConnection other = ChatTest.otherParty(b);
        try {
            ChatTest.send(other, a, "在吗", null);
            ChatTest.send(other, a, "你好", null);
            final MessagesFragment messages = fragment;
            // Both conditions matter: one conversation for the two messages, with both counted as
            // unread.
            LiveServer.waitFor("the conversation", () -> messages.conversationList.size() == 1
                    && messages.conversationList.get(0).unreadCount() == 2);

            ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
            View row = list.getAdapter().getView(0, null, list);
            List<String> texts = LiveServer.texts(row);
            assertTrue(texts.toString(), texts.contains("测试"));
            assertTrue(texts.toString(), texts.contains("你好"));
            // "2" is the unread count in the row, next to the user's name and the last body "你好".
            assertTrue(texts.toString(), texts.contains("2"));

            list.performItemClick(row, 0, 0);
            Intent chat = shadowOf(portal).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(b.getString("uid"), chat.getStringExtra("uid"));
            // The row is rebuilt from the adapter, so it reflects the cleared count rather than
            // the old view.
            row = list.getAdapter().getView(0, null, list);
            assertFalse(LiveServer.texts(row).contains("2"));
            assertEquals(View.GONE, row.findViewById(R.id.unread_bg).getVisibility());
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }

    @Test
    public void messageSentWhileOfflineKeepsItsSentTime() throws Exception {
        final SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        XMPPTCPConnection other = ChatTest.otherParty(b);
        try {
            ChatTest.send(other, a, "在吗", null);
            // margin: prosody stores the message, and the clock passes into a later second than its stamp
            Thread.sleep(2500);
            // Whole seconds, truncated, the same unit as m_timestamp.
            int login = (int) (System.currentTimeMillis() / 1000);
            ChatTest.loginXMPP();
            LiveServer.waitFor("the offline message", () -> ChatDBHelper.sharedHelper().getLastMessage(b.getString("uid")) != null);
            // Strictly earlier means the stored time is the send time, not the time the message
            // reached the app.
            assertTrue(ChatDBHelper.sharedHelper().getLastMessage(b.getString("uid")).m_timestamp < login);
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }
}
