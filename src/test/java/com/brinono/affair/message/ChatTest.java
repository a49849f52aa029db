/*
 * Exercises ChatActivity end to end over XMPP: the app's own connection is opened through
 * XMPPWorker, while a second Smack connection logs in as the other user, sends messages to the app
 * and records what the app sends back. The static inbox is shared by that connection's listener
 * and received(), and each otherParty call clears it, so a test reads only messages from its own
 * connection. openChat enters through the profile's private-message button and waits until the
 * chat replaces the User it started with by the one it loads. The tests cover coin unlocking, VIP
 * prompts, question and answer media, photo upload and download, voice recording and playback, and
 * report and block; those that log in disconnect both sides in finally.
 */
package com.brinono.affair.message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.me.FreeCoinsActivity;
import com.brinono.affair.me.PurchaseActivity;
import com.brinono.affair.near.ProfileActivity;
import com.brinono.affair.utils.xmpp.ChatDBHelper;
import com.brinono.affair.utils.xmpp.User;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.swutils.SWJSONObject;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Chat messages that reached the other party's connection. */
    static final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

    /** Logs the saved login in over XMPPWorker, as PortalActivity does (an earlier test may have left it logged in). */
    static void loginXMPP() {
        // Logging out first makes connectXMPP log in afresh with the session saved now, instead of
        // keeping a connection from an earlier test.
        XMPPWorker.logout();
        XMPPWorker.connectXMPP();
    }

    /** Logs the account user in on a second connection to prosody, as the other party of a chat. */
    static XMPPTCPConnection otherParty(SWJSONObject user) throws Exception {
        // Port 5222 is the standard XMPP client port; the host comes from the app's resources so
        // both connections reach the same server, and the service name must match the domain that
        // send() puts in addresses.
        ConnectionConfiguration config = new ConnectionConfiguration(RuntimeEnvironment.getApplication().getString(R.string.xmpp_host), 5222, "chatservice.example");
        // With security mode required, Smack fails the connection rather than continue without
        // TLS.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        // Cleared before the listener is added, so messages left from an earlier test never reach
        // received().
        inbox.clear();
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // The cast holds because of the PacketTypeFilter below; messages without a body
                // are dropped so received() sees only content messages.
                if (((Message) packet).getBody() != null) {
                    inbox.add((Message) packet);
                }
            }
        }, new PacketTypeFilter(Message.class));
        connection.connect();
        // Logs in with the uid and xmpp_password the backend issued for that user, under the
        // resource "test".
        connection.login(user.getString("uid"), user.getString("xmpp_password"), "test");
        return connection;
    }

    static void send(XMPPTCPConnection connection, SWJSONObject to, String body, SWJSONObject media) throws Exception {
        // The recipient is addressed by uid at the same service name used in otherParty.
        Message msg = new Message(to.getString("uid") + "@chatservice.example", Message.Type.chat);
        msg.setBody(body);
        if (media != null) {
            // Media travels as a JSON string in the "media" Jive property, separate from the body.
            JivePropertiesManager.addProperty(msg, "media", media.toString());
        }
        connection.sendPacket(msg);
    }

    static Message received() {
        // poll removes only the oldest message, so several expected messages are read one at a
        // time in arrival order.
        LiveServer.waitFor("a message to the other party", () -> !inbox.isEmpty());
        return inbox.poll();
    }

    /** The controller of the chat openChat opened last. */
    static ActivityController<ChatActivity> chatController;

    /** Opens the chat with user through 私信 on the user's profile, and waits for the profile the chat loads. */
    static ChatActivity openChat(SWJSONObject user) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("info", user.toString())).setup().get();
        TextView follow = profile.findViewById(R.id.follow_title);
        LiveServer.waitFor("the profile page", () -> follow.getText().length() > 0);
        profile.findViewById(R.id.pm_button).performClick();
        // Only create runs here, so mUser can be captured before the later lifecycle steps start
        // loading the profile.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(profile).getNextStartedActivity()).create();
        // Kept so a test can later pause, stop and destroy this same activity.
        chatController = controller;
        User shown = controller.get().mUser;
        ChatActivity chat = controller.start().postCreate(null).resume().visible().get();
        // A reference comparison: any newly loaded User object counts, even with the same fields.
        LiveServer.waitFor("the chat's profile", () -> chat.mUser != shown);
        return chat;
    }

    @Test
    public void textNeedsOneCoinThenGoesBothWaysOverXmpp() throws Exception {
        SWJSONObject b = LiveServer.newUser(2);
        // Created last, so the session belongs to a, who is the app's user in this test.
        SWJSONObject a = LiveServer.newUser(1);
        // This is the single coin the unlock spends; the balance is checked to be 0 once the chat
        // is unlocked.
        LiveServer.earnCoin();
        loginXMPP();
        XMPPTCPConnection other = otherParty(b);
        try {
            // Greeting first stores B's profile and message, so the chat opens with "你好" at index
            // 0.
            greet(other, a, b);
            ChatActivity chat = openChat(b);
            assertEquals("测试", chat.getTitle().toString());
            assertEquals("你好", chat.messageList.get(0).content);

            ((EditText) chat.findViewById(R.id.edit_field)).setText("在吗");
            chat.findViewById(R.id.send_button).performClick();
            // The first send click does not send but offers the unlock; the text stays in the
            // field for the second click.
            LiveServer.clickInDialog("使用喵币");
            LiveServer.waitFor("the unlock", () -> chat.mUser.pm_privacy == 1);
            assertEquals(0, SWDataProvider.getUserInfo().getInt("balance"));

            chat.findViewById(R.id.send_button).performClick();
            assertEquals("在吗", received().getBody());
            // Two entries: the greeting and the text just sent.
            LiveServer.waitFor("the sent text", () -> chat.messageList.size() == 2);

            send(other, a, "好的", null);
            LiveServer.waitFor("B's answer", () -> chat.messageList.size() == 3);
            List<String> texts = LiveServer.texts(chat.messageAdapter.getView(2, null, chat.listView));
            assertTrue(texts.toString(), texts.contains("好的"));
            // read as it arrived in the open chat
            assertEquals(0, ChatDBHelper.sharedHelper().getUnreadCount(b.getString("uid")));
            // appConnection is the app's own connection, which must be secure like the other
            // party's.
            assertTrue(LiveServer.appConnection().isSecureConnection());

            // a closed chat is told of no more messages
            chatController.pause().stop().destroy();
            send(other, a, "再见", null);
            LiveServer.waitFor("B's goodbye", () -> "再见".equals(ChatDBHelper.sharedHelper().getLastMessage(b.getString("uid")).content));
            // The stored conversation still changes, but the destroyed activity's list stays at 3
            // entries.
            assertEquals(3, chat.messageList.size());
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }

    /** Earns a coin and spends it on the chat with user, as the unlock dialog does. */
    static void unlock(SWJSONObject user) {
        LiveServer.earnCoin();
        // Unlike the other calls here, the uid is sent as a quoted string.
        LiveServer.call(SWDataProvider::unlockChat, "{'uid':'" + user.getString("uid") + "'}");
    }

    @Test
    public void lockedChatOffersVipOrACoinAndNotEnoughCoinsShowsItsDialog() {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject c = LiveServer.newUser(2);
        // Created last, so this user is the session; only the chat with b is unlocked, so the chat
        // with c stays locked.
        LiveServer.newUser(1);
        unlock(b);

        ChatActivity chat = openChat(c);
        chat.findViewById(R.id.audio_button).performClick();
        LiveServer.clickInDialog("成为会员");
        Intent purchase = shadowOf(chat).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // Without a purchase_type extra, PurchaseActivity does not open on the coin page.
        assertFalse(purchase.hasExtra("purchase_type"));

        chat.findViewById(R.id.audio_button).performClick();
        // The coin earned in unlock(b) is already spent, so choosing coins leads to the not-enough
        // dialog.
        LiveServer.clickInDialog("使用喵币");
        LiveServer.waitFor("the coins dialog", () -> LiveServer.dialogTexts().contains("喵币余额不足"));
        LiveServer.clickInDialog("免费领取喵币");
        assertEquals(FreeCoinsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Neither path unlocked the chat, so it stays locked and the record button stays hidden.
        assertEquals(0, chat.mUser.pm_privacy);
        assertEquals(View.GONE, chat.findViewById(R.id.record_button).getVisibility());
    }

    @Test
    public void trueWordQuestionsAndAnswersTravelAsMedia() throws Exception {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        unlock(b);
        loginXMPP();
        XMPPTCPConnection other = otherParty(b);
        try {
            send(other, a, "当前版本不支持查看此条消息，请升级到最新版本",
                    SWJSONObject.fromString("{'type':'question','question':{'content':'你喜欢猫吗','options':['喜欢',\"说不上'喜欢'\"]}}"));
            // Waits for the sender's stored user, so openChat finds the conversation.
            LiveServer.waitFor("B's question", () -> ChatDBHelper.sharedHelper().getUser(b.getString("uid")) != null);
            ChatActivity chat = openChat(b);

            View row = chat.messageAdapter.getView(0, null, chat.listView);
            assertTrue(LiveServer.texts(row).toString(), LiveServer.texts(row).containsAll(Arrays.asList("你喜欢猫吗", "喜欢", "说不上'喜欢'")));
            LiveServer.withText(row, "说不上'喜欢'").performClick();
            // Tapping an option sends an "answer" media carrying the chosen text and the original
            // question.
            SWJSONObject answer = SWJSONObject.fromString((String) JivePropertiesManager.getProperty(received(), "media"));
            assertEquals("answer", answer.getString("type"));
            assertEquals("说不上'喜欢'", answer.getString("answer"));
            assertEquals("你喜欢猫吗", answer.getJSONObject("question").getString("content"));
            // Two entries: B's question and the answer sent.
            LiveServer.waitFor("the answer", () -> chat.messageList.size() == 2);
            // Tapping an option of a question already answered asks before answering again; cancel
            // sends nothing.
            LiveServer.withText(chat.messageAdapter.getView(0, null, chat.listView), "喜欢").performClick();
            assertTrue(LiveServer.dialogTexts().contains("已经回答过，确定要重答吗？"));
            LiveServer.clickInDialog("取消");

            chat.findViewById(R.id.more_button).performClick();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.more_actions).getVisibility());
            chat.findViewById(R.id.action_0).performClick();
            SWJSONObject question = SWJSONObject.fromString((String) JivePropertiesManager.getProperty(received(), "media"));
            assertEquals("question", question.getString("type"));
            assertTrue(question.getJSONObject("question").getJSONArray("options").length() > 0);
            LiveServer.waitFor("the question", () -> chat.messageList.size() == 3);
            // A second question while the first is unanswered is refused with a dialog instead of
            // sent.
            chat.findViewById(R.id.action_0).performClick();
            assertTrue(LiveServer.dialogTexts().contains("请耐心等待对方回答上一题，如果5分钟内对方还未回答，才可以再次提问"));
            LiveServer.clickInDialog("确定");

            chat.findViewById(R.id.action_1).performClick();
            LiveServer.clickInDialog("成为会员");
            assertEquals(PurchaseActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
            // The cancelled re-answer, the refused question and the VIP prompt all sent nothing.
            assertTrue(inbox.isEmpty());

            // with the chat connection gone, an answer is not taken as sent
            XMPPTCPConnection connection = LiveServer.appConnection();
            // The reference is taken before disconnecting, so the wait checks the old connection
            // object.
            XMPPWorker.disconnectXMPP();
            LiveServer.waitFor("offline", () -> !connection.isConnected());
            LiveServer.withText(chat.messageAdapter.getView(0, null, chat.listView), "喜欢").performClick();
            LiveServer.clickInDialog("确定");
            // The failure text is searched across the whole content view, wherever the chat shows
            // it.
            LiveServer.waitFor("the failure", () -> LiveServer.texts(chat.findViewById(android.R.id.content)).contains("发送失败，请稍候再试"));
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }

    /** B writes first; once it is stored with B's profile, A is online over XMPPWorker. */
    static void greet(XMPPTCPConnection other, SWJSONObject a, final SWJSONObject b) throws Exception {
        send(other, a, "你好", null);
        // Both must hold because the message and B's profile are stored separately and can land at
        // different times.
        LiveServer.waitFor("B's message", () -> ChatDBHelper.sharedHelper().getLastMessage(b.getString("uid")) != null
                && ChatDBHelper.sharedHelper().getUser(b.getString("uid")) != null);
    }

    static SWJSONObject receivedMedia() {
        // Consumes the next inbox message and parses its "media" property as JSON.
        return SWJSONObject.fromString((String) JivePropertiesManager.getProperty(received(), "media"));
    }

    @Test
    public void photoFromTheAlbumIsUploadedAndSent() throws Exception {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        unlock(b);
        loginXMPP();
        XMPPTCPConnection other = otherParty(b);
        try {
            greet(other, a, b);
            ChatActivity chat = openChat(b);
            File jpeg = new File(chat.getCacheDir(), "album.jpg");
            // A 40 by 30 JPEG written to the app cache with the JVM's ImageIO; its Uri is returned
            // as the album result.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

            chat.findViewById(R.id.more_button).performClick();
            chat.findViewById(R.id.action_2).performClick();
            ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
            // Delivers RESULT_OK with the file Uri for the intent the chat started, as a picker
            // would.
            shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

            SWJSONObject media = receivedMedia();
            assertEquals("photo", media.getString("type"));
            // The media URL plus the message's key must answer 200, so the upload had finished by
            // the time the message was sent.
            HttpURLConnection served = (HttpURLConnection) new URL(chat.getString(R.string.media_url) + media.getString("key")).openConnection();
            assertEquals(200, served.getResponseCode());
            LiveServer.waitFor("the photo", () -> chat.messageList.size() == 2);
            assertEquals("[图片]", chat.mUser.getLastMessage().fullContent());

            // the same photo coming back is fetched into the chat media folder
            send(other, a, "当前版本不支持查看此条消息，请升级到最新版本", media);
            LiveServer.waitFor("B's photo", () -> chat.messageList.size() == 3);
            // the file appears once the download is whole
            LiveServer.waitFor("the download", () -> chat.messageList.get(2).isDownloaded() && new File(chat.messageList.get(2).localPath()).length() > 0);
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }

    @Test
    public void heldRecordButtonSendsVoiceThatPlays() throws Exception {
        SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        unlock(b);
        loginXMPP();
        XMPPTCPConnection other = otherParty(b);
        try {
            greet(other, a, b);
            final ChatActivity chat = openChat(b);
            chat.findViewById(R.id.audio_button).performClick();
            // The chat is unlocked, so the audio button shows the record bar instead of an offer.
            assertEquals(View.VISIBLE, chat.btnRecordBar.getVisibility());
            // Robolectric's MediaRecorder writes nothing: the test writes the clip it would have made
            chat.btnRecordBar.setRecordListener((path, duration) -> {
                try {
                    // A few bytes, so the file exists and is non-empty when it is uploaded.
                    Files.write(new File(path).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // Passes the path and duration on to recordEnd, which sends the voice message.
                chat.recordEnd(path, duration);
            });
            chat.btnRecordBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // Two seconds of main-looper time pass between press and release, which gives the
            // duration 2 and the "2''" label checked below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            chat.btnRecordBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

            SWJSONObject media = receivedMedia();
            assertEquals("voice", media.getString("type"));
            assertEquals(2, media.getInt("duration"));
            LiveServer.waitFor("the voice", () -> chat.messageList.size() == 2);
            com.brinono.affair.utils.xmpp.Message voice = chat.messageList.get(1);
            assertEquals(media.getString("key"), voice.mediaKey());
            assertTrue(voice.isDownloaded());

            // ShadowMediaPlayer plays only data sources registered with media info; this one is
            // 2000 ms long.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.localPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
            View row = chat.messageAdapter.getView(1, null, chat.listView);
            assertTrue(LiveServer.texts(row).contains("2''"));
            // as on a device, a call that the player's state does not allow fails
            shadowOf(chat.messageAdapter.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            row.findViewById(R.id.content_view).performClick();
            // The click must have taken the player all the way to STARTED under the strict
            // behaviour set above.
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(chat.messageAdapter.mediaPlayer).getState());
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }

    @Test
    public void reportAndBlockTellsServerAndProsodyThenLeaves() throws Exception {
        final SWJSONObject b = LiveServer.newUser(2);
        SWJSONObject a = LiveServer.newUser(1);
        loginXMPP();
        XMPPTCPConnection other = otherParty(b);
        try {
            greet(other, a, b);
            // XMPPWorker sends its block IQ with id block1
            PacketCollector prosodyAnswers = LiveServer.appConnection().createPacketCollector(new PacketIDFilter("block1"));
            ChatActivity chat = openChat(b);
            LiveServer.withText(chat.getWindow().getDecorView(), "拉黑").performClick();
            LiveServer.clickInDialog("举报并拉黑");
            LiveServer.waitFor("the report", () -> LiveServer.dialogTexts().contains("举报此用户成功"));
            LiveServer.clickInDialog("确定");
            assertTrue(chat.isFinishing());
            // The block list's first entry is b, the only user blocked here.
            assertEquals(b.getLong("uid"), LiveServer.call(SWDataProvider::getBlockedUserList, "{}").getJSONArray("data").getJSONObject(0).getLong("uid"));

            // prosody now refuses B's messages to A
            assertEquals(IQ.Type.RESULT, ((IQ) LiveServer.next(prosodyAnswers, "prosody's answer to the block")).getType());
            // Created before the send so the error-type bounce is caught.
            PacketCollector bounced = other.createPacketCollector(new MessageTypeFilter(Message.Type.error));
            send(other, a, "还在吗", null);
            assertEquals(XMPPError.Condition.service_unavailable.toString(), LiveServer.next(bounced, "the bounce").getError().getCondition());
            // The bounced message was never stored, so the greeting is still the last message.
            assertEquals("你好", ChatDBHelper.sharedHelper().getLastMessage(b.getString("uid")).content);
        } finally {
            other.disconnect();
            XMPPWorker.logout();
        }
    }
}
