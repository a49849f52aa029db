/*
 * Tests FilterActivity for the near list (filter_type 0) and the statuses list (filter_type 1):
 * its rows, the dialogs behind them, what is saved through SWDataProvider, and that the list
 * already open on PortalActivity reloads with the saved options. Each test seeds the backend with
 * users or trysts, opens the portal and waits for its list, drives the filter screen, and then
 * checks the portal list without reopening it. Near and status options are saved separately, and
 * the second test checks that saving status options leaves the near gender unchanged.
 */
package com.brinono.affair.near;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.statuses.StatusesFragment;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    static void clickRow(ListView list, int position) {
        // getChildAt indexes the laid-out children, so the position matches the adapter only while
        // the list is drawn from its first row.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    @Test
    public void nearFilterPicksGenderAndAreaRefusesVipSwitchAndReloadsTheList() {
        // The same ids 34 and 1 are turned on the pickers below, so the users registered here are
        // in the area the filter picks.
        int[] area = SWDataProvider.areaFromID(34, 1);
        String woman = NearTest.register(2, area[0], area[1]);
        NearTest.register(1, area[0], area[1]);
        // Created last, so this user is the session and not VIP.
        LiveServer.newUser(1);
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        NearFragment near = null;
        for (Fragment f : portal.getFragmentManager().getFragments()) {
            if (f instanceof NearFragment) near = (NearFragment) f;
        }
        ListView users = near.getView().findViewById(R.id.list_view);
        LiveServer.waitFor("near list", () -> users.getCount() > 0);

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("filter_type", 0)).setup().get();
        ListView list = filter.findViewById(R.id.list_view);
        // Eight rows, headers included.
        assertEquals(8, list.getCount());
        assertTrue(LiveServer.texts(list).containsAll(List.of("性别", "全部", "居住地", "不限", "有私密照", "发布过动态")));

        clickRow(list, 1);
        LiveServer.clickInDialog("只看女");
        clickRow(list, 2);
        List<NumberPicker> wheels = LiveServer.dialogPickers();
        // Turning the wheels to 34 and 1 matches the areaFromID call above.
        LiveServer.turn(wheels.get(0), 34);
        LiveServer.turn(wheels.get(1), 1);
        LiveServer.clickInDialog("确定");
        // Waited for because the rows update after the dialogs close.
        LiveServer.waitFor("rows", () -> LiveServer.texts(list).containsAll(List.of("只看女", "澳门澳门半岛")));

        // a user who is not VIP cannot turn on "有私密照"
        Switch privateOnly = list.getChildAt(4).findViewById(R.id.item_switch);
        privateOnly.performClick();
        // An always-true wait gives the switch click a pass before its state is read.
        LiveServer.waitFor("switch", () -> true);
        assertFalse(privateOnly.isChecked());
        // Exactly one dialog is showing: the one refusing the switch.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        LiveServer.clickInDialog("取消");

        filter.findViewById(R.id.confirm_button).performClick();
        assertTrue(filter.isFinishing());
        SWJSONObject saved = SWDataProvider.getNearSearchOptions();
        assertEquals(2, saved.getInt("gender"));
        assertEquals(34, saved.getInt("province"));
        assertEquals(area[1], saved.getInt("city"));
        // The refused switch is saved as 0.
        assertEquals(0, saved.getInt("private"));

        // The list reloads by itself after the filter closes; every row must then have gender 2
        // and the chosen city.
        LiveServer.waitFor("filtered list", () -> users.getCount() > 0 && woman.equals(NearTest.uid(users, 0)));
        for (int i = 0; i < users.getCount(); i++) {
            SWJSONObject u = (SWJSONObject) users.getAdapter().getItem(i);
            assertEquals(2, u.getInt("gender"));
            assertEquals(area[1], u.getInt("city"));
        }
    }

    @Test
    public void statusFilterShowsSavedOptionsKeepsAreaOnUnsetPickAndReloadsTheStatuses() {
        LiveServer.newUser(2);
        LiveServer.call(SWDataProvider::createTryst, "{'content_type':1,'description':'她的动态'}");
        LiveServer.newUser(1);
        // His tryst is created last; its id must end up first in the filtered list.
        String his = LiveServer.call(SWDataProvider::createTryst, "{'content_type':1,'description':'他的动态'}").getJSONObject("data").getString("tryst_id");
        SWDataProvider.saveNearSearchOptions(SWJSONObject.fromString("{'gender':2}"));
        // Near gender 2 is saved here too, to show it does not carry over into the status filter,
        // which shows "全部" for gender.
        SWDataProvider.saveStatusSearchOptions(SWJSONObject.fromString("{'province':1}"));
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        StatusesFragment statuses = null;
        for (Fragment f : portal.getFragmentManager().getFragments()) {
            if (f instanceof StatusesFragment) statuses = (StatusesFragment) f;
        }
        ListView trysts = statuses.getView().findViewById(R.id.list_view);
        // More than one row means both statuses are loaded.
        LiveServer.waitFor("statuses", () -> trysts.getCount() > 1);

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("filter_type", 1)).setup().get();
        ListView list = filter.findViewById(R.id.list_view);
        assertEquals(7, list.getCount());
        List<String> texts = LiveServer.texts(list);
        // Seven rows and no "发布过动态" row; the province row shows the name for the saved province 1.
        assertTrue(texts.toString(), texts.containsAll(List.of("全部", "北京", "有私密照", "通过手机认证")) && !texts.contains("发布过动态"));
        // a header recycled for the other section's header shows that section's title
        View header = list.getAdapter().getView(0, null, list);
        // The header view built for row 0 is passed back as the convert view for row 3.
        assertEquals(List.of("VIP会员筛选选项"), LiveServer.texts(list.getAdapter().getView(3, header, list)));

        clickRow(list, 1);
        LiveServer.clickInDialog("只看男");
        // a residence without a province leaves the area as it was
        clickRow(list, 2);
        // Confirming without turning a wheel leaves the province as saved.
        LiveServer.clickInDialog("确定");
        assertTrue(LiveServer.texts(list).containsAll(List.of("只看男", "北京")));

        // The status filter saves through the action bar's right button, while the near filter
        // uses confirm_button.
        filter.getActionBar().getCustomView().findViewById(R.id.nav_right).performClick();
        assertEquals(1, SWDataProvider.getStatusSearchOptions().getInt("gender"));
        assertEquals(1, SWDataProvider.getStatusSearchOptions().getInt("province"));
        // Saving status options leaves the near gender at the value saved earlier.
        assertEquals(2, SWDataProvider.getNearSearchOptions().getInt("gender"));
        // the woman's status goes, his stays first
        LiveServer.waitFor("filtered statuses", () -> {
            for (int i = 0; i < trysts.getCount(); i++) {
                if (((SWJSONObject) trysts.getAdapter().getItem(i)).getJSONObject("user").getInt("gender") != 1) return false;
            }
            return true;
        });
        // The first row must be his tryst.
        assertEquals(his, ((SWJSONObject) trysts.getAdapter().getItem(0)).getString("tryst_id"));
    }
}
