/*
 * Checks the four user lists that UserListActivity chooses by its list_type extra, against users
 * and relations created on the backend. The single test makes one fan who views, follows and is
 * then blocked by the main user, plus 21 other users, then walks the followees list through paging
 * and a row tap and checks that the other three lists each hold only the fan. Helpers read the uid
 * of each adapter item, the action bar title, the fragment's private loading flag by reflection,
 * and the number of followee requests taken from the backend log; together these let the test wait
 * for a page answer that adds no rows.
 */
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    static UserListActivity open(String type) {
        return Robolectric.buildActivity(UserListActivity.class, new Intent().putExtra("list_type", type)).setup().get();
    }

    static Set<String> uids(ListView list) {
        // A set ignores row order and repeated rows, so comparisons below check only which users
        // appear.
        Set<String> out = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(((SWJSONObject) list.getAdapter().getItem(i)).getString("uid"));
        }
        return out;
    }

    static String title(UserListActivity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.nav_title)).getText().toString();
    }

    /** Whether the list has asked for a next page and not yet had the answer (TableFragment.isLoadingMore). */
    static boolean loadingMore(UserListActivity activity) {
        // The fragment must be attached under the tag "UserListFragment", and the flag is read by
        // field name, so renaming either breaks this helper.
        return ReflectionHelpers.getField(activity.getFragmentManager().findFragmentByTag("UserListFragment"), "isLoadingMore");
    }

    /** How many followee pages the backend has answered so far (it logs each call). */
    static int followeesAsked() {
        // Counting logged calls rather than rows is what detects an answer for an empty page; the
        // space after the name keeps longer call names that begin with the same text from
        // counting.
        return (int) LiveServer.backendLog().stream().filter(line -> line.contains("api getFolloweesList ")).count();
    }

    @Test
    public void seemeFolloweesFollowersAndBlacklist() {
        SWJSONObject me = LiveServer.newUser(1);
        // Saved because the following newUser calls switch the session to new users; it is
        // restored below so that the follows and the block are made as me.
        String token = SWDataProvider.getAccessToken();
        // a fan who visits and follows me
        String fan = LiveServer.newUser(2).getString("uid");
        // Made as the fan, so the fan shows up in the seeme list checked at the end.
        LiveServer.call(SWDataProvider::getProile, "{'uid':" + me.getString("uid") + "}");
        LiveServer.call(SWDataProvider::followUser, "{'uid':" + me.getString("uid") + "}");
        List<String> followees = new ArrayList<>();
        // 21 users: the first 20 fill page one, and the last is only followed later so that page 2
        // stops being empty.
        for (int i = 0; i < 21; i++) {
            followees.add(LiveServer.newUser(2).getString("uid"));
        }
        SWDataProvider.saveAccessToken(token);
        SWDataProvider.saveUserInfo(me);
        for (String uid : followees.subList(0, 20)) {
            LiveServer.call(SWDataProvider::followUser, "{'uid':" + uid + "}");
        }
        LiveServer.call(SWDataProvider::blockUser, "{'uid':" + fan + "}");

        // followees: a page of 20; page 2 is still empty, so the list keeps its 20 and, once there
        // is a 21st followee, the next scroll to the end asks for page 2 again and adds its row
        UserListActivity activity = open("followees");
        assertEquals("我的关注", title(activity));
        ListView list = activity.findViewById(R.id.list_view);
        LiveServer.waitFor("followees", () -> list.getCount() == 20);
        assertEquals(new HashSet<>(followees.subList(0, 20)), uids(list));
        // Taken before scrolling, so the wait below can tell a new request from the ones already
        // made.
        int asked = followeesAsked();
        list.setSelection(19);
        // Both conditions are needed: a new request alone could be seen before its answer arrives,
        // and only the cleared flag shows the empty answer has been handled while the count stays
        // 20.
        LiveServer.waitFor("the empty page 2", () -> followeesAsked() > asked && !loadingMore(activity));
        assertEquals(20, list.getCount());
        LiveServer.call(SWDataProvider::followUser, "{'uid':" + followees.get(20) + "}");
        // Moving to the top first makes the next selection of row 19 a fresh arrival at the end of
        // the list, which asks for page 2 again.
        list.setSelection(0);
        LiveServer.waitFor("top", () -> true);
        list.setSelection(19);
        LiveServer.waitFor("page 2", () -> list.getCount() == 21);
        // a row opens its profile
        list.performItemClick(null, 3, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile receives the row's JSON as the "info" string extra, so the same uid must
        // come back out of it.
        assertEquals(((SWJSONObject) list.getAdapter().getItem(3)).getString("uid"), SWJSONObject.fromString(profile.getStringExtra("info")).getString("uid"));

        // Each pair holds a list_type value and the title that list must show.
        String[][] lists = {{"followers", "我的粉丝"}, {"seeme", "谁看过我"}, {"blacklist", "黑名单"}};
        for (String[] type : lists) {
            UserListActivity other = open(type[0]);
            assertEquals(type[1], title(other));
            ListView users = other.findViewById(R.id.list_view);
            LiveServer.waitFor(type[0], () -> users.getCount() == 1);
            assertEquals(Set.of(fan), uids(users));
        }
    }
}
