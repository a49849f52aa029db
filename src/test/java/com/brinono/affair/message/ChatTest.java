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
import com.brinono.affair.me.FreeCoinsActivity;
import com.brinono.affair.me.PurchaseActivity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? LiveServer.texts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
    }

    /** Spends the new account's one coin on the chat with user, as the unlock dialog does. */
    static void unlock(SWJSONObject user) {
        final int[] code = {0};
        SWDataProvider.unlockChat(SWJSONObject.fromString("{'uid':'%s'}", user.getString("uid")), (c, m, r) -> code[0] = c);
        LiveServer.waitFor("the unlock", () -> code[0] == 200);
    }

    @Test
    public void lockedChatOffersVipOrACoinAndNotEnoughCoinsShowsItsDialog() {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject c = LiveServer.newUser(2);
        LiveServer.newUser(1);
        unlock(b);

        ChatActivity chat = openChat(c);
        chat.findViewById(R.id.audio_button).performClick();
        clickInDialog("成为会员");
        Intent purchase = shadowOf(chat).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertFalse(purchase.hasExtra("purchase_type"));

        chat.findViewById(R.id.audio_button).performClick();
        clickInDialog("使用喵币");
        LiveServer.waitFor("the coins dialog", () -> dialogTexts().contains("喵币余额不足"));
        clickInDialog("免费领取喵币");
        assertEquals(FreeCoinsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, chat.mUser.pm_privacy);
        assertEquals(View.GONE, chat.findViewById(R.id.record_button).getVisibility());
    }

    @Test
    public void trueWordQuestionsAndAnswersTravelAsMedia() throws Exception {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        unlock(b);
        XMPPWorker.connectXMPP();
        XMPPTCPConnection other = otherParty(b);
        try {
            send(other, a, "当前版本不支持查看此条消息，请升级到最新版本",
                    SWJSONObject.fromString("{'type':'question','question':{'content':'你喜欢猫吗','options':['喜欢','不喜欢']}}"));
            LiveServer.waitFor("B's question", () -> ChatDBHelper.sharedHelper().getLastMessage(b.getString("uid")) != null);
            ChatActivity chat = openChat(b);
            LiveServer.waitFor("the profile", () -> chat.mUser.latest_timestamp == 0);

            View row = chat.messageAdapter.getView(0, null, chat.listView);
            assertTrue(LiveServer.texts(row).toString(), LiveServer.texts(row).containsAll(Arrays.asList("你喜欢猫吗", "喜欢", "不喜欢")));
            withText(row, "不喜欢").performClick();
            SWJSONObject answer = SWJSONObject.fromString((String) JivePropertiesManager.getProperty(received(), "media"));
            assertEquals("answer", answer.getString("type"));
            assertEquals("不喜欢", answer.getString("answer"));
            assertEquals("你喜欢猫吗", answer.getJSONObject("question").getString("content"));
            LiveServer.waitFor("the answer", () -> chat.messageList.size() == 2);
            withText(chat.messageAdapter.getView(0, null, chat.listView), "喜欢").performClick();
            assertTrue(dialogTexts().contains("已经回答过，确定要重答吗？"));
            clickInDialog("取消");

            chat.findViewById(R.id.more_button).performClick();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.more_actions).getVisibility());
            chat.findViewById(R.id.action_0).performClick();
            SWJSONObject question = SWJSONObject.fromString((String) JivePropertiesManager.getProperty(received(), "media"));
            assertEquals("question", question.getString("type"));
            assertTrue(question.getJSONObject("question").getJSONArray("options").length() > 0);
            LiveServer.waitFor("the question", () -> chat.messageList.size() == 3);
            chat.findViewById(R.id.action_0).performClick();
            assertTrue(dialogTexts().contains("请耐心等待对方回答上一题，如果5分钟内对方还未回答，才可以再次提问"));
            clickInDialog("确定");

            chat.findViewById(R.id.action_1).performClick();
            clickInDialog("成为会员");
            assertEquals(PurchaseActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
            assertTrue(inbox.isEmpty());
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }
}
