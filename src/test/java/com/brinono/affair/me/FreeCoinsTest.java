/*
 * Checks the free coin screen, whose list rows 0 to 3 hold the four claim conditions: a complete
 * profile, a posted status, five or more photos and VIP membership. The activity loads the claim
 * status into dicInfo, and each test waits for that before tapping rows. A met condition is
 * claimed once, after which its row reads as claimed and its adapter item is disabled; an unmet
 * one shows a dialog whose button leads to the screen that meets it.
 */
package com.brinono.affair.me;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.statuses.CreateStatusActivity;
import com.brinono.swutils.SWJSONObject;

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
public class FreeCoinsTest {

    /**
     * A new row view from the adapter, so its texts match the adapter's data at call time.
     */
    static View row(FreeCoinsActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(FreeCoinsActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        list.performItemClick(row(activity, position), position, 0);
    }

    /** Taps the row, waits for the "not met" dialog and answers it with button. */
    static void notMet(FreeCoinsActivity activity, int position, String tips, String button) {
        tap(activity, position);
        // The wait ends only when the dialog shows both the shared heading and this row's own tip.
        LiveServer.waitFor(tips, () -> LiveServer.dialogTexts().containsAll(List.of("不满足领取条件", tips)));
        LiveServer.clickInDialog(button);
    }

    @Test
    public void statusPerKindAndClaimingAMetOne() {
        LiveServer.newUser(1);
        // A status is posted before the screen opens, so row 1's condition is already met once the
        // status loads.
        LiveServer.call(SWDataProvider::createTryst, "{'content_type':1,'description':'今天好累'}");

        FreeCoinsActivity activity = Robolectric.buildActivity(FreeCoinsActivity.class).setup().get();
        LiveServer.waitFor("the free status", () -> activity.dicInfo != null);
        assertTrue(LiveServer.texts(row(activity, 1)).containsAll(List.of("发布一个动态", "立即领取1枚喵币", "领取")));

        tap(activity, 1);
        // dicInfo's tryst value turns to 1 once the claim is recorded.
        LiveServer.waitFor("the claim", () -> activity.dicInfo != null && activity.dicInfo.getInt("tryst") == 1);
        assertTrue(LiveServer.texts(row(activity, 1)).contains("已领取"));
        assertFalse(activity.freeAdapter.isEnabled(1));
        // Only the claimed row is disabled; row 0 can still be tapped.
        assertTrue(activity.freeAdapter.isEnabled(0));

        // The single claimed coin is the new user's whole balance.
        assertEquals(1, LiveServer.call(SWDataProvider::getProile, "{}").getJSONObject("data").getInt("balance"));
    }

    @Test
    public void notMetDialogsLeadWhereTheConditionIsMet() {
        LiveServer.newUser(2);
        FreeCoinsActivity activity = Robolectric.buildActivity(FreeCoinsActivity.class).setup().get();
        LiveServer.waitFor("the free status", () -> activity.dicInfo != null);

        notMet(activity, 0, "完善所有资料后才可以领取哦", "完善资料");
        assertEquals(EditProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        notMet(activity, 1, "发布过一个约会后才可以领取哦", "发布动态");
        // The first button leads to a second dialog, and its 我要吐槽 choice opens the composer with
        // content_type 1 in its info extra.
        LiveServer.clickInDialog("我要吐槽");
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateStatusActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(1, SWJSONObject.fromString(create.getStringExtra("info")).getInt("content_type"));

        notMet(activity, 2, "上传5张或以上照片才可以领取哦", "确定");
        // The photo row's dialog only closes; no screen is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        notMet(activity, 3, "VIP会员才可以领取哦", "成为会员");
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
