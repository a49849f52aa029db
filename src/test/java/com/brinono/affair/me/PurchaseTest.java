/*
 * Drives the purchase screen under Robolectric against the backend that LiveServer sets up, and
 * checks that each payment route ends by showing the text for the payment SDK's answer. The
 * helpers read the rendered texts and tap list rows, and returnFromWeChat replays the activity
 * start that the WeChat route requests so that WXPayEntryActivity can report back.
 * PayTask.paidForTests is a shared static switch: one test sets it so Alipay reports success, and
 * the After hook clears it so every other test sees an unpaid answer.
 */
package com.brinono.affair.me;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.brinono.affair.LiveServer;
import com.brinono.affair.R;
import com.brinono.affair.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Matches only a whole collected text equal to the given string, not a substring, and looks at
     * every view under the decor view, so text in any attached fragment counts.
     */
    static boolean shows(Activity activity, String text) {
        return LiveServer.texts(activity.getWindow().getDecorView()).contains(text);
    }

    static void tapRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The row view is built from the adapter instead of taken from the laid-out children, so
        // the click works whether or not the row is on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** The WeChat stand-in answers by starting WXPayEntryActivity, as WeChat would. */
    static void returnFromWeChat(Activity activity) {
        // The wait uses peek, which leaves the intent queued so that getNextStartedActivity on the
        // next line can consume it.
        LiveServer.waitFor("WeChat", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Setting up WXPayEntryActivity with the captured intent is what delivers the WeChat
        // answer to the purchase screen.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
    }

    /**
     * JUnit runs this even when the test fails, so a failed paid test cannot carry success into
     * the next test.
     */
    @After
    public void unpaid() {
        PayTask.paidForTests = false;
    }

    @Test
    public void vipByAlipayAndCoinsByWeChatGetAServerOrderAndShowTheUnpaidAnswer() {
        LiveServer.newUser(1);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertTrue(shows(activity, "旗舰VIP会员"));
        tapRow(activity, 0);
        LiveServer.clickInDialog("支付宝");
        LiveServer.waitFor("Alipay's answer", () -> shows(activity, "用户中途取消"));

        // Executing pending transactions makes the coin fragment's views exist before its balance
        // text is checked.
        LiveServer.withText(activity.getWindow().getDecorView(), "购买喵币").performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(shows(activity, "剩余0枚喵币"));
        tapRow(activity, 1);
        LiveServer.clickInDialog("微信支付");
        // The cancel text below can only appear after this replay, because WeChat answers through
        // a started activity.
        returnFromWeChat(activity);
        LiveServer.waitFor("WeChat's answer", () -> shows(activity, "用户已取消"));
    }

    @Test
    public void paidAlipayOrderShowsSuccess() {
        LiveServer.newUser(2);
        // Set before the activity is built, so the Alipay call made after the tap already sees it.
        PayTask.paidForTests = true;
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra("purchase_type", "coin")).setup().get();
        assertTrue(shows(activity, "剩余0枚喵币"));
        activity.findViewById(R.id.vip_2).performClick();
        LiveServer.clickInDialog("支付宝");
        LiveServer.waitFor("Alipay's answer", () -> shows(activity, "支付成功"));
    }
}
