package com.brinono.affair.message;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.utils.xmpp.ChatDBHelper;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.swutils.SWJSONObject;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Chat messages that reached the other party's connection. */
    static final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

    /** Logs the account user in on a second connection to prosody, as the other party of a chat. */
    static XMPPTCPConnection otherParty(SWJSONObject user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "chatservice.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        inbox.clear();
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (((Message) packet).getBody() != null) {
                    inbox.add((Message) packet);
                }
            }
        }, new PacketTypeFilter(Message.class));
        connection.connect();
        connection.login(user.getString("uid"), user.getString("xmpp_password"), "test");
        return connection;
    }

    static void send(XMPPTCPConnection connection, SWJSONObject to, String body, SWJSONObject media) throws Exception {
        Message msg = new Message(to.getString("uid") + "@chatservice.example", Message.Type.chat);
        msg.setBody(body);
        if (media != null) {
            JivePropertiesManager.addProperty(msg, "media", media.toString());
        }
        connection.sendPacket(msg);
    }

    static Message received() throws InterruptedException {
        Message msg = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached the other party", msg);
        return msg;
    }

    /** The first visible view in a tree whose text is text, or null. */
    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button titled text on the dialog shown last (SWAlertView or ActionSheet). */
    public static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
        if (button == null) {
            fail("no showing dialog with " + text);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the chat with user as MessagesFragment does. */
    static ChatActivity openChat(SWJSONObject user) {
        Intent intent = new Intent().putExtra("uid", user.getString("uid")).putExtra("info", user.toString());
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    @Test
    public void textNeedsOneCoinThenGoesBothWaysOverXmpp() throws Exception {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        XMPPWorker.connectXMPP();
        XMPPTCPConnection other = otherParty(b);
        try {
            send(other, a, "你好", null);
            LiveServer.waitFor("B's message", () -> ChatDBHelper.sharedHelper().getLastMessage(b.getString("uid")) != null);

            ChatActivity chat = openChat(b);
            // the stored conversation has a time, the profile the chat then loads has none
            LiveServer.waitFor("the profile", () -> chat.mUser.latest_timestamp == 0);
            assertEquals("你好", chat.messageList.get(0).content);

            ((EditText) chat.findViewById(R.id.edit_field)).setText("在吗");
            chat.findViewById(R.id.send_button).performClick();
            clickInDialog("使用喵币");
            LiveServer.waitFor("the unlock", () -> chat.mUser.pm_privacy == 1);
            assertEquals(0, SWDataProvider.getUserInfo().getInt("balance"));

            chat.findViewById(R.id.send_button).performClick();
            assertEquals("在吗", received().getBody());
            LiveServer.waitFor("the sent text", () -> chat.messageList.size() == 2);

            send(other, a, "好的", null);
            LiveServer.waitFor("B's answer", () -> chat.messageList.size() == 3);
            List<String> texts = LiveServer.texts(chat.messageAdapter.getView(2, null, chat.listView));
            assertTrue(texts.toString(), texts.contains("好的"));
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }
}
