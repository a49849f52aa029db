/*
 * Binds a phone number to the user's account in two steps: the send button checks the number and
 * asks the server for a verification code, then the submit button sends the number and code
 * together. One click handler serves both buttons. Sending locks the number field and the send
 * button and restarts a 60-second countdown, which a repeating handler task advances once per
 * second until it re-enables the button. A successful bind writes the phone into the user info,
 * broadcasts a "RefreshMe" intent carrying that profile as JSON, and leaves the screen once the
 * success alert is dismissed.
 */
package com.brinono.affair.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;

public class AuthActivity extends BasicActivity implements View.OnClickListener
{

    /**
     * Seconds left before the send button is re-enabled; set back to 60 on every send and whenever
     * a countdown finishes.
     */
    int leftSeconds = 60;
    /**
     * Created with no looper argument while the activity is being built, so it posts to the main
     * thread and the runnable may touch views.
     */
    private Handler handler = new Handler();

    TextView btnSend;
    TextView btnSubmit;
    EditText tfPhone;
    EditText tfAuthCode;

    /**
     * Reposts itself every 1000 ms, so it keeps ticking until the screen is destroyed. The count
     * only moves while the send button is disabled.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateSeconds();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        setTitle("手机认证");
        addNavBack();

        tfPhone = (EditText) findViewById(R.id.phone_field);
        tfAuthCode = (EditText) findViewById(R.id.code_field);
        btnSend = (TextView) findViewById(R.id.send_button);
        btnSubmit = (TextView) findViewById(R.id.submit_button);

        btnSend.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // The loop starts with a one-second delay and runs for the whole life of the screen; ticks
        // do nothing while the send button is enabled.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onDestroy()
    {
        // Removing the callback ends the self-reposting loop; otherwise the handler would keep
        // running a runnable that holds this activity after it is destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Advances the resend countdown by one second. Example: after a send, leftSeconds is 60 and
     * the button is disabled, so the first tick shows 59 seconds; the tick that reaches 0 resets
     * it to 60, re-enables the button and restores the theme color.
     */
    void updateSeconds()
    {
        if(btnSend.isEnabled() == false)
        {
            leftSeconds--;
            // The clamp keeps the count from going below zero, so the zero branch still runs.
            if(leftSeconds < 0)
            {
                leftSeconds = 0;
            }

            if(leftSeconds == 0)
            {
                leftSeconds = 60;
                btnSend.setEnabled(true);
                btnSend.setText("重新发送");
                btnSend.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
            }
            else
            {
                btnSend.setEnabled(false);
                btnSend.setText("重新发送("+leftSeconds+"秒)");
                btnSend.setTextColor(Color.GRAY);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only btnSend and btnSubmit register this listener, so every other view here is the
        // submit button.
        if(v == btnSend)
        {
            // The number check only looks at length: empty input and any length other than 11
            // characters get an alert, and no request is made.
            if(tfPhone.getText() == null || tfPhone.getText().length() == 0)
            {
                 SWAlertView.showAlert(this, "请填写手机号");
            }
            else if(tfPhone.getText().length() != 11)
            {
                SWAlertView.showAlert(this, "请输入正常的手机号");
            }
            else
            {
                SWProgressHUD.showWithStatus("正在发送验证码");
                // Locking the field and button before the request blocks a second send, and the
                // countdown restarts from a full 60.
                tfPhone.setEnabled(false);
                btnSend.setEnabled(false);
                leftSeconds = 60;
                // values are set through put() so user input cannot alter the JSON structure
                SWJSONObject params = SWJSONObject.fromString("{}");
                params.put("phone", tfPhone.getText().toString());
                SWDataProvider.sendAuthCode(params, new APICallback(){

                    @Override
                    public void complete(int resultCode, String msg, SWJSONObject response)
                    {
                        if(200 == resultCode)
                        {
                            SWProgressHUD.showSuccessWithStatus("验证码已发送");
                        }
                        else
                        {
                            // On failure only the number field is unlocked; the send button stays
                            // disabled until the countdown re-enables it, so a retry has to wait
                            // out the remaining seconds.
                            tfPhone.setEnabled(true);
                            if(msg == null)
                            {
                                msg = "发送失败，请稍候再试";
                            }
                            SWProgressHUD.showErrorWithStatus(msg);
                        }
                    }
                });
            }
        }
        else
        {
            final String phone = tfPhone.getText().toString();
            final String code = tfAuthCode.getText().toString();
            // Both fields must be non-empty; the code's length is not checked here.
            if(phone == null || code == null || phone.length() <= 0 || code.length() <= 0)
            {
                SWAlertView.showAlert(this, "请填写手机号和验证码");
            }
            else
            {
                SWProgressHUD.showWithStatus("正在提交认证");
                SWJSONObject params = SWJSONObject.fromString("{}");
                params.put("phone", phone);
                params.put("auth_code", code);
                SWDataProvider.bindPhone(params, new APICallback(){

                    @Override
                    public void complete(int resultCode, String msg, SWJSONObject response)
                    {
                        if(200 == resultCode)
                        {
                            SWProgressHUD.dismiss();
                            // Both buttons are disabled after success, so the bind cannot be
                            // repeated from this screen.
                            btnSend.setEnabled(false);
                            btnSubmit.setEnabled(false);

                            // The new phone is put into the object from getUserInfo, and the whole
                            // object goes out as the "profile" extra, so receivers of "RefreshMe"
                            // get a profile that includes it.
                            SWJSONObject info = SWDataProvider.getUserInfo();
                            info.put("phone", phone);
                            Intent notice = new Intent("RefreshMe");
                            notice.putExtra("profile", info.toString());
                            LocalBroadcastManager.getInstance(AuthActivity.this).sendBroadcast(notice);

                            SWAlertView.showAlert(AuthActivity.this, "手机认证成功", new SWAlertView.SWAlertViewDelegate(){

                                @Override
                                public void alertViewDismissedWithButton(String buttonTitle)
                                {
                                    // The screen closes only after the alert is dismissed, so the
                                    // success message stays visible until then.
                                    onBackPressed();
                                }

                            });
                        }
                        else
                        {
                            if(msg == null)
                            {
                                msg = "手机认证失败，请稍候再试";
                            }
                            SWProgressHUD.showErrorWithStatus(msg);
                        }
                    }
                });
            }
        }
    }

}
