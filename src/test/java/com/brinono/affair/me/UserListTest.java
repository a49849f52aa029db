package com.brinono.affair.me;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.near.ProfileActivity;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    static UserListActivity open(String type) {
        return Robolectric.buildActivity(UserListActivity.class, new Intent().putExtra("list_type", type)).setup().get();
    }

    static Set<String> uids(ListView list) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(((SWJSONObject) list.getAdapter().getItem(i)).getString("uid"));
        }
        return out;
    }

    static String title(UserListActivity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.nav_title)).getText().toString();
    }

    @Test
    public void seemeFolloweesFollowersAndBlacklist() {
        SWJSONObject me = LiveServer.newUser(1);
        String token = SWDataProvider.getAccessToken();
        // a fan who visits and follows me
        String fan = LiveServer.newUser(2).getString("uid");
        LiveServer.call(SWDataProvider::getProile, "{'uid':" + me.getString("uid") + "}");
        LiveServer.call(SWDataProvider::followUser, "{'uid':" + me.getString("uid") + "}");
        Set<String> followees = new HashSet<>();
        for (int i = 0; i < 21; i++) {
            followees.add(LiveServer.newUser(2).getString("uid"));
        }
        SWDataProvider.saveAccessToken(token);
        SWDataProvider.saveUserInfo(me);
        for (String uid : followees) {
            LiveServer.call(SWDataProvider::followUser, "{'uid':" + uid + "}");
        }
        LiveServer.call(SWDataProvider::blockUser, "{'uid':" + fan + "}");

        // followees: a page of 20, the 21st when the end is reached; a row opens its profile
        UserListActivity activity = open("followees");
        assertEquals("我的关注", title(activity));
        ListView list = activity.findViewById(R.id.list_view);
        LiveServer.waitFor("followees", () -> list.getCount() == 20);
        list.setSelection(19);
        LiveServer.waitFor("page 2", () -> list.getCount() == 21);
        assertEquals(followees, uids(list));
        list.performItemClick(null, 3, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(((SWJSONObject) list.getAdapter().getItem(3)).getString("uid"), SWJSONObject.fromString(profile.getStringExtra("info")).getString("uid"));

        String[][] lists = {{"followers", "我的粉丝"}, {"seeme", "谁看过我"}, {"blacklist", "黑名单"}};
        for (String[] type : lists) {
            activity = open(type[0]);
            assertEquals(type[1], title(activity));
            ListView users = activity.findViewById(R.id.list_view);
            LiveServer.waitFor(type[0], () -> users.getCount() == 1);
            assertEquals(Set.of(fan), uids(users));
        }

        // a blacklist row offers unblocking, and the list reloads without it
        ListView blacklist = activity.findViewById(R.id.list_view);
        blacklist.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        LiveServer.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "移出黑名单");
        LiveServer.waitFor("unblocked", () -> blacklist.getCount() == 0);
        assertEquals(0, LiveServer.call(SWDataProvider::getBlockedUserList, "{}").getJSONArray("data").length());
    }

    @Test
    public void anEmptyNextPageIsAskedForAgain() {
        SWJSONObject me = LiveServer.newUser(1);
        String token = SWDataProvider.getAccessToken();
        String[] others = new String[21];
        for (int i = 0; i < others.length; i++) {
            others[i] = LiveServer.newUser(2).getString("uid");
        }
        SWDataProvider.saveAccessToken(token);
        SWDataProvider.saveUserInfo(me);
        for (int i = 0; i < 20; i++) {
            LiveServer.call(SWDataProvider::followUser, "{'uid':" + others[i] + "}");
        }

        UserListActivity activity = open("followees");
        ListView list = activity.findViewById(R.id.list_view);
        LiveServer.waitFor("followees", () -> list.getCount() == 20);
        // page 2 is still empty: the list stays and the next try asks for page 2 again
        list.setSelection(19);
        long until = System.currentTimeMillis() + 1500;
        LiveServer.waitFor("empty page 2", () -> System.currentTimeMillis() > until);
        assertEquals(20, list.getCount());
        LiveServer.call(SWDataProvider::followUser, "{'uid':" + others[20] + "}");
        list.setSelection(0);
        LiveServer.waitFor("top", () -> true);
        list.setSelection(19);
        LiveServer.waitFor("page 2", () -> list.getCount() == 21);
    }
}
