/*
 * Exercises LoginActivity against the stub servers. One test covers empty fields, a wrong password
 * and a successful login by uid. The other covers the forgotten-password path: local phone checks,
 * an unknown number, a failure while offline, and a reset whose SMS password then logs in by
 * phone. The helpers read the latest alert, clear the saved login, and fill the two fields.
 */
package com.brinono.affair.login;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Reads the message of the most recently shown AlertDialog, so each check sees only the latest
     * alert.
     */
    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clears both the token and the user info, so LoginActivity starts as a signed-out screen.
     */
    static void logout() {
        SWDataProvider.saveAccessToken(null);
        SWDataProvider.saveUserInfo(null);
    }

    static void type(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username_field)).setText(username);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
    }

    @Test
    public void loginNeedsBothFieldsAndTheRightPassword() {
        SWJSONObject user = LiveServer.newUser(1);
        logout();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown first so the test can check that a login attempt hides it.
        keyboard.showSoftInput(activity.findViewById(R.id.username_field), 0);
        activity.findViewById(R.id.login_button).performClick();
        assertEquals("请输入手机号和登录密码", alertMessage());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The uid works as the username; the wrong password is shown inline, not in an alert, and
        // no token is saved.
        type(activity, user.getString("uid"), "wrong1");
        activity.findViewById(R.id.login_button).performClick();
        LiveServer.waitFor("login error", () -> LiveServer.texts(activity.getWindow().getDecorView()).contains("账号或密码错误"));
        assertNull(SWDataProvider.getAccessToken());

        // The password comes from the register response that newUser returned.
        type(activity, user.getString("uid"), user.getString("password"));
        activity.findViewById(R.id.login_button).performClick();
        LiveServer.waitFor("portal", activity::isFinishing);
        assertEquals(PortalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user.getString("uid"), SWDataProvider.getUserInfo().getString("uid"));
        assertTrue(SWDataProvider.getAccessToken() != null);
    }

    @Test
    public void forgetPasswordChecksThePhoneThenTheServerSendsANewOne() {
        LiveServer.newUser(2);
        // The reset needs an account bound to a phone, so a new number is bound here.
        String phone = LiveServer.bindPhone();
        logout();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Only 11 digits pass; nothing is sent otherwise
        for (String bad : new String[]{"1380013800", "1380013800a", "+1380013800"}) {
            // Ten digits, a letter and a plus sign each fail the local check before any request is
            // made.
            type(activity, bad, "");
            activity.findViewById(R.id.forget_button).performClick();
            assertEquals(bad, "请输入有效的手机号码", alertMessage());
        }

        // A number no account holds: the server's answer shows
        type(activity, "13000000000", "");
        activity.findViewById(R.id.forget_button).performClick();
        // Replies arrive off the main thread, so the alert is polled until it appears.
        LiveServer.waitFor("unknown phone", () -> "该手机号没有绑定账号".equals(alertMessage()));

        // no answer from the server is no reset
        type(activity, phone, "");
        // With HTTP routed to a closed port, the reset request fails and the failure alert shows.
        LiveServer.offline(() -> {
            activity.findViewById(R.id.forget_button).performClick();
            LiveServer.waitFor("failure", () -> "重置密码失败，请稍候再试".equals(alertMessage()));
        });

        activity.findViewById(R.id.forget_button).performClick();
        LiveServer.waitFor("reset", () -> "新密码已发送至你的手机，请注意查收".equals(alertMessage()));
        String sms = LiveServer.lastSms(phone);
        assertTrue(sms, sms.startsWith("new password"));

        // The new password from the SMS logs in by phone
        type(activity, phone, sms.substring(sms.lastIndexOf(' ') + 1));
        activity.findViewById(R.id.login_button).performClick();
        LiveServer.waitFor("portal", activity::isFinishing);
    }
}
