/*
 * Phone-and-password login screen that can also send a password-reset request. Both buttons share
 * one OnClickListener and are told apart by the string tags set in onCreate. Login hashes the
 * password and posts it with the phone through SWDataProvider.login. On a 200 reply it saves the
 * returned token and user data and replaces itself with PortalActivity. The forgot-password path
 * checks that the field holds an 11-digit number before it calls SWDataProvider.forgetPassword.
 * Each request shows a progress HUD, which its callback dismisses before it reports the outcome.
 */
package com.brinono.affair.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIUtils;

import org.json.JSONObject;

public class LoginActivity extends BasicActivity implements View.OnClickListener {
    EditText tfUsername;
    EditText tfPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("账号登录");

        this.tfUsername = (EditText) this.findViewById(R.id.username_field);
        this.tfPassword = (EditText) this.findViewById(R.id.password_field);

        Button loginButton = (Button) this.findViewById(R.id.login_button);
        Button forgetButton = (Button) this.findViewById(R.id.forget_button);

        // These tags are the literals that onClick compares against, so renaming one here means
        // renaming it there as well.
        loginButton.setTag("login");
        forgetButton.setTag("forget");

        loginButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);

        this.addNavBack();
    }

    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        if (tag != null) {
            if (tag == "login") {
                UIUtils.hideKeyboard(this);
                final String phone = this.tfUsername.getText().toString();
                String password = this.tfPassword.getText().toString();
                // Both fields must be non-empty; otherwise an alert is shown and no request is
                // made.
                if ((phone != null) && (password != null) && (phone.length() > 0) && (password.length() > 0)) {
                    final SVProgressHUD hud = new SVProgressHUD(this);
                    hud.showWithStatus("正在登录");
                    // The server receives only the lowercased DataUtils.md5 of the password with a
                    // fixed suffix appended. Changing the suffix or the case would stop existing
                    // passwords from matching.
                    String md5password = DataUtils.md5(password + "mosaic").toLowerCase();
                    // The phone is escaped with JSONObject.quote, while the hash is placed inside
                    // single quotes as it is.
                    SWDataProvider.login(SWJSONObject.fromString(String.format("{'uid':%s,'password':'%s'}", JSONObject.quote(phone), md5password)), new APICallback() {
                        @Override
                        public void complete(int resultCode, String msg, SWJSONObject response) {
                            hud.dismiss();
                            if (200 == resultCode) {
                                SWJSONObject data = response.getJSONObject("data");
                                String access_token = data.getString("access_token");
                                SWDataProvider.saveAccessToken(access_token);
                                SWDataProvider.saveUserInfo(data);
                                LoginActivity.this.startActivity(new Intent(LoginActivity.this, PortalActivity.class));
                                // finish removes the login screen, so going back from
                                // PortalActivity does not return to it.
                                LoginActivity.this.finish();
                            } else {
                                (new SVProgressHUD(LoginActivity.this)).showErrorWithStatus((msg == null) ? "登录失败，请稍候再试" : msg);
                            }
                        }
                    });
                } else {
                    UIUtils.showAlert(this, "温馨提示", "请输入手机号和登录密码");
                }
            } else if (tag == "forget") {
                String phone = this.tfUsername.getText().toString();
                // The input must be exactly 11 characters long before the digit check runs.
                if ((phone != null) && (phone.length() == 11)) {
                    // Accept the input only if it is purely numeric
                    String parsedPhone = null;
                    try {
                        parsedPhone = "" + Long.parseLong(phone);
                    } catch (NumberFormatException e) {
                    }
                    // Comparing the parsed value back to the input rejects anything that parseLong
                    // normalises. For example, 01234567890 parses to 1234567890, which no longer
                    // equals the input.
                    if ((parsedPhone != null) && parsedPhone.equals(phone)) {
                        final SVProgressHUD hud = new SVProgressHUD(this);
                        hud.showWithStatus("正在发送重置密码请求");
                        // The validated number is sent as a string inside single quotes.
                        SWDataProvider.forgetPassword(SWJSONObject.fromString(String.format("{'phone':'%s'}", parsedPhone)), new APICallback() {
                            @Override
                            public void complete(int resultCode, String msg, SWJSONObject response) {
                                hud.dismiss();
                                if (200 == resultCode) {
                                    UIUtils.showAlert(LoginActivity.this, "新密码已发送至你的手机，请注意查收");
                                } else {
                                    UIUtils.showAlert(LoginActivity.this, (msg == null) ? "重置密码失败，请稍候再试" : msg);
                                }
                            }
                        });
                    } else {
                        UIUtils.showAlert(this, "请输入有效的手机号码");
                    }
                } else {
                    UIUtils.showAlert(this, "请输入有效的手机号码");
                }
            }
        }
    }
}
