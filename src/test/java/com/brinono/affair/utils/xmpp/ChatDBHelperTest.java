/*
 * Checks the chat store from ChatDBHelper.sharedHelper() together with the User and Message models
 * it fills. Each test first calls LiveServer.newUser(1), after which the shared helper holds no
 * conversations, then feeds it through insertChat and insertUser and reads back order, last
 * messages and unread counts. The user and message helpers build these models from fixed JSON and
 * fields. A message's media JSON decides its type and fullContent, and for a key the server lacks
 * it starts a download on SWUtils' background pool.
 */
package com.brinono.affair.utils.xmpp;

import android.os.Looper;

import com.brinono.affair.LiveServer;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatDBHelperTest {

    static User user(long uid) {
        return new User(SWJSONObject.fromString("{'uid':%d,'nickname':'n%d','gender':2,'avatar':'a','pm_privacy':0,'is_vip':0,'has_weixin':0}", uid, uid));
    }

    /**
     * Content is m followed by the time, so time 300 gives m300; outbound 1 marks a sent message,
     * 0 a received one.
     */
    static Message message(long uid, int time, int outbound, String media) {
        Message m = new Message();
        m.uid = uid;
        m.content = "m" + time;
        m.is_outbound = outbound;
        m.m_timestamp = time;
        if (media != null) {
            m.setMediaInfo(SWJSONObject.fromString(media));
        }
        return m;
    }

    static List<Long> uids(List<User> users) {
        List<Long> out = new ArrayList<>();
        for (User u : users) {
            out.add(u.uid);
        }
        return out;
    }

    @Test
    public void conversationsAreNewestFirstWithUnreadCountsPerAccount() {
        LiveServer.newUser(1);
        ChatDBHelper db = ChatDBHelper.sharedHelper();
        final List<Long> told = new ArrayList<>();
        db.addDelegate(u -> told.add(u.uid));

        db.insertChat(user(1), message(1, 100, 0, null));
        db.insertChat(user(2), message(2, 200, 0, null));
        db.insertChat(user(2), message(2, 300, 1, null));
        db.insertChat(user(1), message(1, 250, 0, null));
        db.insertUser(user(3));
        // a profile fresh from the server keeps the conversation's time
        db.insertUser(user(1));
        shadowOf(Looper.getMainLooper()).idle();

        // User 2's last message is at 300 and user 1's at 250, so newest first is [2, 1]; user 3,
        // given no message, is not a conversation.
        assertEquals(List.of(2L, 1L), uids(db.getAllConversations()));
        assertEquals("m300", db.getLastMessage("2").content);
        // Only received messages count as unread: user 1 has those at 100 and 250, user 2 only the
        // one at 200, since 300 was sent.
        assertEquals(2, db.getUnreadCount("1"));
        assertEquals(1, db.getUnreadCount("2"));
        // Checked only after idling the looper; containsAll leaves the number and order of
        // delegate calls open.
        assertTrue(told.containsAll(List.of(1L, 2L, 3L)));

        db.getUser("1").clearUnreadCount();
        assertEquals(0, db.getUnreadCount("1"));
        assertEquals(1, db.getUnreadCount("2"));

        LiveServer.newUser(1);
        assertTrue(ChatDBHelper.sharedHelper().getAllConversations().isEmpty());
    }

    @Test
    public void mediaDecidesTypeAndContentAndAFailedDownloadLeavesNoFile() {
        LiveServer.newUser(1);
        // the download of a key the server does not have leaves nothing that counts as downloaded:
        // the register call's task has run, so the next one to finish is this download
        ThreadPoolExecutor background = ReflectionHelpers.getStaticField(SWUtils.class, "backgroundPool");
        // Waiting for an idle pool first makes the completed count taken next already include the
        // register task.
        LiveServer.waitFor("the register task", () -> background.getActiveCount() == 0);
        long done = background.getCompletedTaskCount();
        // The nanoTime suffix keeps the key unique to this run; setting the media starts its
        // download.
        Message missing = message(1, 1, 0, "{'type':'voice','key':'missing" + System.nanoTime() + "'}");
        LiveServer.waitFor("the failed download", () -> background.getCompletedTaskCount() > done);
        assertFalse(missing.isDownloaded());

        Message photo = message(1, 1, 0, "{'type':'photo','key':'k1'}");
        assertEquals(Message.MessageType.Photo, photo.messageType());
        assertEquals("[图片]", photo.fullContent());
        assertEquals("[语音]", message(1, 1, 0, "{'type':'voice','key':'k2','duration':'3'}").fullContent());
        assertEquals("问", message(1, 1, 0, "{'type':'question','question':{'content':'问','options':['a']}}").fullContent());
        assertEquals("答", message(1, 1, 0, "{'type':'answer','answer':'答'}").fullContent());
    }

    @Test
    public void anotherQuestionWaitsForTheAnswerOrFiveMinutes() {
        LiveServer.newUser(1);
        ChatDBHelper db = ChatDBHelper.sharedHelper();
        // Seconds, the unit the messages' m_timestamp is given in below.
        int now = (int) (System.currentTimeMillis() / 1000);
        String question = "{'type':'question','question':{'content':'问','options':['a']}}";
        User u = user(1);
        assertTrue(u.canSendQuestionAgain());

        db.insertChat(u, message(1, now - 10, 1, question));
        // A sent question 10 seconds old with no answer yet blocks another one.
        assertFalse(u.canSendQuestionAgain());
        db.insertChat(u, message(1, now - 5, 0, "{'type':'answer','answer':'a'}"));
        assertTrue(u.canSendQuestionAgain());

        User v = user(2);
        // 301 seconds is one past five minutes, so this old unanswered question no longer blocks.
        db.insertChat(v, message(2, now - 301, 1, question));
        assertTrue(v.canSendQuestionAgain());
        // only the other side's answers count, not one of my own
        db.insertChat(v, message(2, now - 5, 1, question));
        db.insertChat(v, message(2, now, 1, "{'type':'answer','answer':'a'}"));
        // The newest question is mine and still unanswered by the other side, because the answer
        // at now is outbound.
        assertFalse(v.canSendQuestionAgain());
    }
}
