/*
 * Drives the phone authentication and settings screens against a live server, with each test
 * creating its own user through LiveServer.newUser. Alerts are read from the latest AlertDialog,
 * whose alert_message view holds the text and whose special_button confirms. The auth test covers
 * phone validation, the resend countdown on the main looper's clock, a wrong and a right SMS code,
 * and that destroying the screen halts the countdown. The settings test covers the blacklist
 * entry, the phone requirement and length rule for passwords, a password change verified by
 * logging in, and the logout confirmation.
 */
package com.brinono.affair.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.MainActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Robolectric's record of the most recently created AlertDialog, so callers read it right
     * after the action that should show one.
     */
    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest SWAlertView. */
    static String alertMessage() {
        return ((TextView) alert().findViewById(R.id.alert_message)).getText().toString();
    }

    /**
     * Gathers every text under the activity's decor view, so a message counts as shown wherever it
     * appears in the window.
     */
    static boolean shows(android.app.Activity activity, String text) {
        return LiveServer.texts(activity.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void phoneAuthSendsACodeAndBindsThePhone() {
        LiveServer.newUser(1);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.phone_field);
        TextView send = activity.findViewById(R.id.send_button);

        send.performClick();
        assertEquals("请填写手机号", alertMessage());
        // Ten digits, one short of eleven, so the field is filled but the format check fails.
        phone.setText("1390000000");
        send.performClick();
        assertEquals("请输入正常的手机号", alertMessage());

        // nextInt(90000000) gives 0 to 89,999,999, so the suffix runs from 10,000,000 to
        // 99,999,999 and always has eight digits; with the 137 prefix the number has eleven, and
        // being random it is unlikely to match an earlier run's number.
        String number = "137" + (10000000 + new java.util.Random().nextInt(90000000));
        phone.setText(number);
        send.performClick();
        LiveServer.waitFor("code sent", () -> shows(activity, "验证码已发送"));
        assertFalse(send.isEnabled());
        assertFalse(phone.isEnabled());
        // The looper clock is moved by hand: after 30 seconds the button must still be disabled,
        // and after 61 in total it must be enabled again with the resend label, so the countdown
        // ends between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(send.isEnabled());
        assertEquals("重新发送", send.getText().toString());

        // The last six characters of the SMS are taken as the code.
        String sms = LiveServer.lastSms(number);
        EditText code = activity.findViewById(R.id.code_field);
        // Picks a six-digit code sure to differ from the real one: 111111 if the SMS ends in
        // 000000, otherwise 000000.
        code.setText("000000".equals(sms.substring(sms.length() - 6)) ? "111111" : "000000");
        activity.findViewById(R.id.submit_button).performClick();
        LiveServer.waitFor("wrong code", () -> shows(activity, "验证码错误"));

        code.setText(sms.substring(sms.length() - 6));
        activity.findViewById(R.id.submit_button).performClick();
        LiveServer.waitFor("bound", () -> alert().isShowing() && "手机认证成功".equals(alertMessage()));
        alert().findViewById(R.id.special_button).performClick();
        // Confirming the success alert must close the auth screen.
        assertTrue(activity.isFinishing());

        // The bound phone is read back from the server's profile rather than from local state.
        assertEquals(number, LiveServer.call(SWDataProvider::getProile, "{}").getJSONObject("data").getString("phone"));

        // leaving the screen stops its countdown
        ActivityController<AuthActivity> again = Robolectric.buildActivity(AuthActivity.class).setup();
        TextView resend = again.get().findViewById(R.id.send_button);
        ((EditText) again.get().findViewById(R.id.phone_field)).setText(number);
        resend.performClick();
        // Snapshot of the countdown label right after sending; after destroy and two more seconds
        // of looper time it must be unchanged, so no timer keeps updating the destroyed screen.
        String left = resend.getText().toString();
        again.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left, resend.getText().toString());
    }

    @Test
    public void settingsBlacklistPasswordAndLogout() {
        // The returned user's uid is needed later for the login check.
        SWJSONObject user = LiveServer.newUser(2);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);

        // Position 0 and 2 are section headers
        list.performItemClick(null, 1, 0);
        Intent blacklist = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), blacklist.getComponent().getClassName());
        assertEquals("blacklist", blacklist.getStringExtra("list_type"));

        // No phone yet: the password row offers phone auth
        list.performItemClick(null, 3, 0);
        // Before a phone is bound, the password row shows this alert, and its confirm button leads
        // to AuthActivity instead of a password dialog.
        assertEquals("修改密码需要先通过手机认证", alertMessage());
        alert().findViewById(R.id.special_button).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Binds a phone for this user on the server side, so the same row now opens the password
        // input dialog.
        LiveServer.bindPhone();
        list.performItemClick(null, 3, 0);
        ((EditText) alert().findViewById(R.id.edit_field)).setText("12345");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main looper work so the validation alert posted after the click is showing.
        shadowOf(Looper.getMainLooper()).idle();
        // Five characters fall under the six-character minimum.
        assertEquals("密码最短6位", alertMessage());

        // A quote in the password must reach the server as typed
        list.performItemClick(null, 3, 0);
        ((EditText) alert().findViewById(R.id.edit_field)).setText("it's me7");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LiveServer.waitFor("password changed", () -> shows(activity, "密码修改成功"));
        // The login sends the lower-case MD5 hex of the typed text, apostrophe included, followed
        // by "mosaic"; a hex digest holds no quotes, so the single-quoted JSON stays well formed.
        LiveServer.call(SWDataProvider::login, String.format("{'uid':'%s','password':'%s'}", user.getString("uid"),
                DataUtils.md5("it's me7" + "mosaic").toLowerCase()));

        // Logout asks first, then goes back to the landing screen with is_logout
        activity.findViewById(R.id.bottom_button).performClick();
        assertEquals("是否确定要退出账号？", alertMessage());
        alert().findViewById(R.id.special_button).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // is_logout travels as the string "1", so it is read with getStringExtra.
        assertEquals("1", main.getStringExtra("is_logout"));
        assertTrue(activity.isFinishing());
    }
}
