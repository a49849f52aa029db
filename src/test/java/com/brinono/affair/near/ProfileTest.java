/*
 * Exercises ProfileActivity against the live backend, as seen by a second user. target() seeds a
 * woman's profile through SWDataProvider calls made while she is signed in, then signs in a new
 * man, so every later call and screen runs as that viewer. open() launches the profile with her
 * uid in the "info" extra and waits for field rows to load; rows() and row() turn adapter rows
 * into texts and into the positions of profile keys. The blacklist test adds her own XMPP
 * connection, so the same messages can be watched from both sides: bounced at her end, stored or
 * not at his. target() must therefore run before open().
 */
package com.brinono.affair.near;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.utils.xmpp.ChatDBHelper;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.me.PurchaseActivity;
import com.brinono.affair.me.UserListActivity;
import com.brinono.affair.me.UserStatusesActivity;
import com.brinono.affair.message.ChatActivity;
import com.brinono.swutils.SWJSONObject;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** A woman with photos, tags, fields, weixin and a status; then a new man is signed in. */
    static String target() {
        // The uid is kept before the session switches, since every following call edits the
        // profile of whoever is signed in.
        String uid = LiveServer.newUser(2).getString("uid");
        LiveServer.call(SWDataProvider::updateProfile, "{'tags':'爱旅行,爱美食','introduction':'你好呀','height':168,'job':2,'weixin':'wx_123','sex_attitude':1,'origin_province':3}");
        LiveServer.call(SWDataProvider::uploadPhoto, "{'photo_uri':'pub.jpg'}");
        // A second, private photo: the test below expects the grid to show only the public one and
        // the private-photo row to read "1张".
        LiveServer.call(SWDataProvider::uploadPhoto, "{'photo_uri':'priv.jpg','is_private':1}");
        LiveServer.call(SWDataProvider::createTryst, "{'content_type':1,'description':'今天好无聊'}");
        // The viewer is a fresh man, so he follows no one and is not VIP, which the follow and
        // gate assertions rely on.
        LiveServer.newUser(1);
        return uid;
    }

    static ProfileActivity open(String uid) {
        // The nickname in the extra only fills the screen until the server's profile arrives.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("info", SWJSONObject.fromString("{'uid':'%s','nickname':'测试'}", uid).toString())).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Header rows come first, so a count above HEADER_ITEM_COUNT means at least one field row
        // has come back from the server.
        LiveServer.waitFor("profile", () -> list.getCount() > ProfileAdapter.HEADER_ITEM_COUNT);
        return activity;
    }

    /** The texts of every row, on screen or not. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built afresh with no convertView, because a ListView only lays out the
            // children that fit on screen.
            out.addAll(LiveServer.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    static int row(ProfileActivity activity, String key) {
        // Field rows follow the header in validKeys order. A key with no row gives indexOf -1,
        // which points at the last header row.
        return ProfileAdapter.HEADER_ITEM_COUNT + activity.profileAdapter.validKeys.indexOf(key);
    }

    static String followees() {
        // Lists whom the signed-in viewer follows, not whom the profile owner follows.
        return LiveServer.call(SWDataProvider::getFolloweesList, "{}").getJSONArray("data").toString();
    }

    @Test
    public void showsProfileFollowsChatsAndOpensStatuses() {
        String uid = target();
        ProfileActivity activity = open(uid);
        ListView list = activity.findViewById(R.id.list_view);
        // The weixin value shows only as "******", and a filled sex_attitude shows only
        // "已填写，点击查看". job 2 reads "企业职员" and height gets "cm" added.
        assertTrue(rows(list).toString(), rows(list).containsAll(List.of("爱旅行", "爱美食", "开通会员 查看在线状态",
                "她的动态\n1", "今天好无聊\n刚刚发布", "个性签名", "你好呀", "私密照片", "1张", "联系方式", "******", "身高", "168cm", "职业", "企业职员", "对性的看法", "已填写，点击查看")));
        // Row 0 is the header holding the photo grid. Its single cell shows that the private photo
        // is left out.
        GridView photos = list.getAdapter().getView(0, null, list).findViewById(R.id.grid_view);
        assertEquals(1, photos.getAdapter().getCount());
        photos.performItemClick(null, 0, 0);
        ViewPager viewer = ShadowDialog.getLatestDialog().findViewById(R.id.pager);
        assertEquals(1, viewer.getAdapter().getCount());
        // The viewer dialog is dismissed so that later dialog lookups find the newer dialogs.
        ShadowDialog.getLatestDialog().dismiss();

        TextView follow = activity.findViewById(R.id.follow_title);
        assertEquals("添加关注", follow.getText().toString());
        activity.findViewById(R.id.follow_button).performClick();
        // The label changes only after the server answers, so the test polls rather than reading
        // it right after the click.
        LiveServer.waitFor("follow", () -> "已经关注".equals(follow.getText().toString()));
        assertTrue(followees().contains("\"uid\":" + uid));
        activity.findViewById(R.id.follow_button).performClick();
        LiveServer.waitFor("unfollow", () -> "添加关注".equals(follow.getText().toString()));
        // "[]" holds only because the fresh viewer followed no one else.
        assertEquals("[]", followees());

        activity.findViewById(R.id.pm_button).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(uid, SWJSONObject.fromString(chat.getStringExtra("info")).getString("uid"));

        // The statuses row is found by its key, because its position depends on which fields are
        // set.
        list.performItemClick(null, row(activity, "tryst_info"), 0);
        Intent statuses = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserStatusesActivity.class.getName(), statuses.getComponent().getClassName());
        assertEquals(uid, statuses.getStringExtra("uid"));
        activity.findViewById(R.id.nav_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fieldRowsAndVipGatesForAUserWhoIsNotVip() {
        String uid = target();
        ProfileActivity activity = open(uid);
        ListView list = activity.findViewById(R.id.list_view);
        // area rows read province and city; unset fields (0 or missing) get no row
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("居住地", "北京东城区", "家乡", "河北")));
        assertTrue(rows.toString(), !rows.contains("体重") && !rows.contains("婚姻状况") && !rows.contains("对爱情的看法"));

        // null stands for row 2, the online-status row. Each key is a field that the VIP gate
        // hides. Each tap must show the VIP prompt, and "成为会员" must open PurchaseActivity.
        String[] gated = {null, "private_num", "weixin", "sex_attitude"};
        for (String key : gated) {
            list.performItemClick(null, key == null ? 2 : row(activity, key), 0);
            assertTrue(key + ": " + LiveServer.dialogTexts(), LiveServer.dialogTexts().contains(key == null ? "只有VIP会员才能查看在线状态" : "只有VIP会员才能查看"));
            LiveServer.clickInDialog("成为会员");
            assertEquals(key, PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the weixin row while not VIP puts nothing on the clipboard.
        assertTrue(!clipboard.hasPrimaryClip());
    }

    static void send(XMPPTCPConnection from, SWJSONObject to, String body) throws Exception {
        // The address is the uid at the same service name that the test connection is configured
        // with.
        Message msg = new Message(to.getString("uid") + "@chatservice.example", Message.Type.chat);
        msg.setBody(body);
        from.sendPacket(msg);
    }

    static List<String> messagesFrom(SWJSONObject user) {
        List<String> out = new ArrayList<>();
        // Messages are read from the app's local chat database, keyed by her uid parsed as a long.
        for (com.brinono.affair.utils.xmpp.Message m : ChatDBHelper.sharedHelper().getMessagesWithUser(Long.parseLong(user.getString("uid")))) {
            out.add(m.content);
        }
        return out;
    }

    @Test
    public void blockAndUnblockFromTheBlacklistGateTheUsersChatMessages() throws Exception {
        SWJSONObject her = LiveServer.newUser(2);
        // Her chat session is logged out before the viewer is created, so the app's connection
        // signs in only as him.
        XMPPWorker.logout();
        SWJSONObject me = LiveServer.newUser(1);
        // Setting up PortalActivity is what starts the app's chat login awaited below.
        Robolectric.buildActivity(PortalActivity.class).setup();
        XMPPTCPConnection mine = LiveServer.appConnection();
        LiveServer.waitFor("chat login", mine::isAuthenticated);
        // XMPPWorker sends its block IQ with id block1 and its unblock IQ with id unblock1
        PacketCollector prosodyAnswers = mine.createPacketCollector(new PacketIDFilter("block1"));
        PacketCollector unblockAnswers = mine.createPacketCollector(new PacketIDFilter("unblock1"));

        // Her connection goes to the app's configured chat host on port 5222 and requires TLS.
        ConnectionConfiguration config = new ConnectionConfiguration(RuntimeEnvironment.getApplication().getString(R.string.xmpp_host), 5222, "chatservice.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnection hers = new XMPPTCPConnection(config);
        try {
            hers.connect();
            hers.login(her.getString("uid"), her.getString("xmpp_password"), "test");
            // Error-type messages sent back to her are collected from this point on, before the
            // blocked message goes out.
            PacketCollector bounced = hers.createPacketCollector(new MessageTypeFilter(Message.Type.error));
            send(hers, me, "在吗");
            // One message must be stored before the block, so that the final list can show the
            // blocked one missing.
            LiveServer.waitFor("first message", () -> messagesFrom(her).size() == 1);

            ProfileActivity activity = open(her.getString("uid"));
            // The right action-bar button opens the menu that holds "拉黑".
            activity.getActionBar().getCustomView().findViewById(R.id.nav_right).performClick();
            LiveServer.clickInDialog("拉黑");
            LiveServer.waitFor("block", () -> LiveServer.dialogTexts().contains("已将此用户加入黑名单"));
            LiveServer.clickInDialog("确定");
            assertTrue(activity.isFinishing());
            assertEquals(IQ.Type.RESULT, ((IQ) LiveServer.next(prosodyAnswers, "prosody's answer to the block")).getType());
            // prosody refuses her messages to me now
            send(hers, me, "还在吗");
            // Once blocked, her message comes back to her with service_unavailable.
            assertEquals(XMPPError.Condition.service_unavailable.toString(), LiveServer.next(bounced, "the bounce").getError().getCondition());

            // a blacklist row opens no profile; it offers unblocking
            UserListActivity blacklist = Robolectric.buildActivity(UserListActivity.class, new Intent().putExtra("list_type", "blacklist")).setup().get();
            ListView users = blacklist.findViewById(R.id.list_view);
            LiveServer.waitFor("blacklist", () -> users.getCount() == 1);
            users.performItemClick(null, 0, 0);
            // A null next-started activity proves the tap opened no profile. The unblock dialog is
            // used instead.
            assertNull(shadowOf(blacklist).getNextStartedActivity());
            LiveServer.clickInDialog("移出黑名单");
            LiveServer.waitFor("unblocked", () -> users.getCount() == 0);
            assertEquals(IQ.Type.RESULT, ((IQ) LiveServer.next(unblockAnswers, "prosody's answer to the unblock")).getType());
            send(hers, me, "好吧");
            // The wait allows for more than two messages, but the exact comparison then proves the
            // blocked "还在吗" was never stored.
            LiveServer.waitFor("message after unblocking", () -> messagesFrom(her).size() >= 2);
            assertEquals(List.of("在吗", "好吧"), messagesFrom(her));
        } finally {
            // Both sessions are closed even on failure, so the next tests start with no chat
            // connection.
            hers.disconnect();
            XMPPWorker.logout();
        }
    }
}
