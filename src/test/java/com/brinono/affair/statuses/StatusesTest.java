/*
 * Drives the statuses list and the status detail screen under Robolectric, with users and trysts
 * made through LiveServer first. Tests then build PortalActivity or StatusDetailActivity, collect
 * the texts shown and check which activity each click starts. The list fills asynchronously, so
 * each look at it waits with LiveServer.waitFor on a rowOf or row-count condition. Statuses are
 * created after one newUser call and, where the viewer must not be the author, viewed after
 * another.
 */
package com.brinono.affair.statuses;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.message.ChatActivity;
import com.brinono.affair.near.ProfileActivity;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusesTest {

    /**
     * Passes the JSON to SWDataProvider.createTryst through LiveServer.call and keeps only the
     * reply's data object, whose tryst_id is what rowOf matches on.
     */
    static SWJSONObject create(String json) {
        return LiveServer.call(SWDataProvider::createTryst, json).getJSONObject("data");
    }

    /** The row of the list whose status has this tryst_id, or -1. */
    static int rowOf(ListView list, SWJSONObject status) {
        ListAdapter adapter = list.getAdapter();
        // Matching on the tryst_id string lets the object that create returned be found among the
        // adapter's own objects; an empty adapter gives -1 at once.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SWJSONObject) adapter.getItem(i)).getString("tryst_id").equals(status.getString("tryst_id"))) {
                return i;
            }
        }
        return -1;
    }

    static ListView statusesList(PortalActivity portal) {
        // Gives null when the portal holds no StatusesFragment; the list is read from the
        // fragment's view, so that view must already exist.
        for (Fragment f : portal.getFragmentManager().getFragments()) {
            if (f instanceof StatusesFragment) {
                return (ListView) f.getView().findViewById(R.id.list_view);
            }
        }
        return null;
    }

    @Test
    public void listsStatusesAndOpensDetailProfileAndChat() {
        SWJSONObject poster = LiveServer.newUser(2);
        SWJSONObject status = create("{'content_type':0,'subject':'2,5','date_type':1,'description':'看场电影'}");
        // The second user is made after the status is created, so the screens below are seen by
        // someone who did not post it.
        LiveServer.newUser(1);

        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        portal.findViewById(R.id.tab1).performClick();
        ListView list = statusesList(portal);
        LiveServer.waitFor("the status listed", () -> rowOf(list, status) >= 0);
        int row = rowOf(list, status);
        // A null convertView makes the adapter build a fresh row for that position, and the clicks
        // below reach the listeners it sets on that row.
        View rowView = list.getAdapter().getView(row, null, list);
        List<String> shown = LiveServer.texts(rowView);
        // Subjects 2,5 must show as the joined label 看电影,运动 and date_type 1 as 下班后.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("看电影,运动", "看场电影", "下班后")));

        rowView.findViewById(R.id.user_avatar).performClick();
        // Robolectric's getNextStartedActivity removes the intent it returns, so each later call
        // sees only activities started after this one.
        assertEquals(ProfileActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());

        list.performItemClick(rowView, row, 0);
        Intent detail = shadowOf(portal).getNextStartedActivity();
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class, detail).setup().get();
        shown = LiveServer.texts(activity.getWindow().getDecorView());
        // The create JSON set no payment field, yet the detail must show 买单：AA.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("约会详情", "看电影,运动", "看场电影", "时间：下班后", "买单：AA")));
        // Only the author may delete.
        assertFalse(shown.contains("删除"));

        activity.findViewById(R.id.user_avatar).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The info extra holds the profile's user as JSON; its uid must be the poster's, not the
        // viewer's.
        assertEquals(poster.getString("uid"), SWJSONObject.fromString(profile.getStringExtra("info")).getString("uid"));
        activity.findViewById(R.id.bottom_button).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(poster.getString("uid"), SWJSONObject.fromString(chat.getStringExtra("info")).getString("uid"));
        assertEquals("测试", Robolectric.buildActivity(ChatActivity.class, chat).setup().get().getTitle().toString());
    }

    @Test
    public void aListenShowsItsTextPlaceAndPrice() {
        LiveServer.newUser(2);
        // content_type is a string here and an int in the other tests, so the detail must read
        // either form.
        SWJSONObject listen = create("{'content_type':'2','description':'我来听你说','price':'80','location':'咖啡馆','date_type':2,'gender_limit':2}");
        LiveServer.newUser(1);
        Intent intent = new Intent().putExtra("info", listen.toString());
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class, intent).setup().get();
        List<String> shown = LiveServer.texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("情感倾听", "我来听你说", "地点：咖啡馆", "对象：仅限女性", "倾听费用：80元/小时")));
    }

    @Test
    public void ownStatusesAreDeletedFromTheListAndTheDetail() {
        SWJSONObject me = LiveServer.newUser(1);
        SWJSONObject date = create("{'content_type':0,'subject':'1'}");
        SWJSONObject rant = create("{'content_type':1,'description':'今天好累'}");

        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        // No tab is clicked here, so the statuses fragment must be attached as soon as setup()
        // returns.
        ListView list = statusesList(portal);
        LiveServer.waitFor("the rant listed", () -> rowOf(list, rant) >= 0);
        View rowView = list.getAdapter().getView(rowOf(list, rant), null, list);
        assertTrue(LiveServer.texts(rowView).contains("今天好累"));
        rowView.findViewById(R.id.pm_button).performClick();
        LiveServer.clickInDialog("删除");
        LiveServer.waitFor("the rant gone from the list", () -> rowOf(list, rant) < 0);

        Intent intent = new Intent().putExtra("info", date.toString());
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class, intent).setup().get();
        activity.findViewById(R.id.nav_right).performClick();
        LiveServer.clickInDialog("删除");
        LiveServer.waitFor("the detail closed", activity::isFinishing);
        // Both statuses have been deleted by now, so the server lists none for this uid.
        assertEquals(0, LiveServer.call(SWDataProvider::getTrystList, "{'uid':'" + me.getString("uid") + "'}").getJSONArray("data").length());
    }

    @Test
    public void pagesByCreateTime() {
        LiveServer.newUser(2);
        // Made first, this is the oldest of 21 statuses, so a first page of the 20 newest leaves
        // it out.
        SWJSONObject oldest = create("{'content_type':1,'description':'第一条'}");
        for (int i = 0; i < 20; i++) {
            create("{'content_type':1,'description':'又一条'}");
        }
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        portal.findViewById(R.id.tab1).performClick();
        ListView list = statusesList(portal);
        LiveServer.waitFor("a page", () -> list.getAdapter().getCount() == 20);
        assertEquals(-1, rowOf(list, oldest));

        // Scrolling to the end of a full page asks for the statuses older than the last one.
        list.setSelection(19);
        // Idling the main looper runs what the scroll posted, so the next page is asked for before
        // the test waits on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LiveServer.waitFor("the next page", () -> rowOf(list, oldest) >= 0);
        // Strictly falling create_time across the whole list means no row repeats at the seam
        // between the two pages.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            assertTrue(((SWJSONObject) list.getAdapter().getItem(i)).getInt("create_time")
                    < ((SWJSONObject) list.getAdapter().getItem(i - 1)).getInt("create_time"));
        }
    }
}
