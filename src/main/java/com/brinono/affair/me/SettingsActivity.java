/*
 * Settings screen with a grouped list of two sections, one row each: section 0 opens the
 * blocked-user list and section 1 changes the login password. The password path first needs a
 * phone number in the user info. Without one it offers phone verification; with one it asks for a
 * new password of at least six characters and sends it to the server with progress feedback. A
 * bottom button asks for confirmation and then logs out by restarting MainActivity in a cleared
 * task with an is_logout extra.
 */
package com.brinono.affair.me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.MainActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.BottomButtonView;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.GroupedAdapter;

import org.json.JSONObject;

public class SettingsActivity extends BasicActivity implements AdapterView.OnItemClickListener {
    
    /**
     * Kept as a field so onItemClick can map a flat list position back to its section.
     */
    SettingsAdapter settingsAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        addNavBack();
        setTitle("设置");
        
        ListView listView = (ListView) this.findViewById(R.id.list_view);
        settingsAdapter = new SettingsAdapter(this);
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(this);
        
        BottomButtonView bbv = (BottomButtonView)findViewById(R.id.bottom_view);
        bbv.setTitle("退出登录");
        bbv.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SWAlertView.showAlert(SettingsActivity.this, "是否确定要退出账号？", new SWAlertView.SWAlertViewDelegate() {
                    @Override
                    public void alertViewDismissedWithButton(String buttonTitle) {
                        // The delegate receives the tapped title, so this string must match
                        // exactly the last button title passed to showAlert below.
                        if (buttonTitle.equals("退出登录")) {
                            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                            intent.putExtra("is_logout", "1");

                            // Combining CLEAR_TASK with NEW_TASK removes every existing activity
                            // in the task, so back cannot return to settings; finish() then closes
                            // this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, "取消", "退出登录");
            }
        });
    }
    
    void logout() {
        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        // Element 0 is read as the section. Since each section has one row, the position alone
        // decides the branch.
        int[] indexPath = settingsAdapter.indexPathOfPosition(position);
        if (indexPath[0] == 0) {
            Intent intent = new Intent(this, UserListActivity.class);
            intent.putExtra("list_type", "blacklist");
            startActivity(intent);
        } else {
            SWJSONObject userInfo = SWDataProvider.getUserInfo();
            String phone = userInfo.getString("phone");
            
            // A missing phone and an empty phone both lead to the verification prompt.
            if (phone == null || phone.length() == 0) {
                SWAlertView.showAlert(this, "修改密码需要先通过手机认证", new SWAlertView.SWAlertViewDelegate() {
                    @Override
                    public void alertViewDismissedWithButton(String buttonTitle) {
                        // Only the verification button starts AuthActivity; any other dismissal
                        // does nothing.
                        if(buttonTitle.equals("手机认证")){
                            startActivity(new Intent(SettingsActivity.this, AuthActivity.class));
                        }
                    }
                }, "手机认证");
            } else {
                SWAlertView.showInputAlert(this, "请输入新密码", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is looked up on the dialog by id, so the input alert's layout
                        // must contain edit_field.
                        EditText et = (EditText)((AlertDialog)dialog).findViewById(R.id.edit_field);
                        String password = et.getText().toString();
                        // A shorter password shows an alert and returns without a request; for
                        // example, five characters never reach the server.
                        if(password == null || password.length() < 6) {
                            SWAlertView.showAlert(SettingsActivity.this, "密码最短6位");
                            return ;
                        }
                        
                        SWProgressHUD.showWithStatus("正在修改密码");
                        // quote escapes the password and wraps it in double quotes, which is why
                        // the placeholder in the template has no quotes of its own.
                        SWDataProvider.changePassword(SWJSONObject.fromString("{'password':%s}", JSONObject.quote(password)), new APICallback() {
                            @Override
                            public void complete(int resultCode, String msg, SWJSONObject response) {
                                // Only code 200 counts as success. Otherwise the server message is
                                // shown, or a default text when the message is null.
                                if(200 == resultCode) {
                                    SWProgressHUD.showSuccessWithStatus("密码修改成功");
                                } else {
                                    SWProgressHUD.showErrorWithStatus(msg == null ? "修改密码失败，请稍候再试" : msg);
                                }
                            }
                        });
                    }
                  }, InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        
    }
    
    /**
     * Fixed two-section adapter. Its grouped base class maps flat list positions to a section and
     * row.
     */
    public class SettingsAdapter extends GroupedAdapter {
        
        public SettingsAdapter(Context context) {
            // Stores the context in the inherited field that cellForRowAtIndexPath inflates with.
            mContext = context;
        }
        
        @Override
        public int numberOfSections() {
            return 2;
        }
        
        @Override
        public int numberOfRowsInSection(int section) {
            return 1;
        }
        
        @Override
        public int heightOfHeaderForSection(int section) {
            return 10;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View cellForRowAtIndexPath(int section, int row, View itemView, ViewGroup container) {
            View rootView = itemView;
            if (rootView == null) {
                rootView = LayoutInflater.from(mContext).inflate(R.layout.item_me_normal, container, false);
                // Set only when a row is inflated; reused views already carry it.
                rootView.setBackgroundColor(Color.WHITE);
            }
            
            ImageView imgvIcon = (ImageView) rootView.findViewById(R.id.item_icon);
            TextView lblTitle = (TextView) rootView.findViewById(R.id.item_title);
            TextView lblValue = (TextView) rootView.findViewById(R.id.item_value);
            ImageView imgvIndicator = (ImageView) rootView.findViewById(R.id.item_indicator);
            
            // INVISIBLE, unlike GONE, keeps the value label's space in the row layout.
            lblValue.setVisibility(View.INVISIBLE);
            
            // Row content depends only on the section, since each section holds one row.
            if (section == 0) {
                imgvIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.settings_icon_blacklist));
                lblTitle.setText("黑名单");
            } else {
                imgvIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.settings_icon_password));
                lblTitle.setText("设置登录密码");
            }
            
            return rootView;
        }
    }
    
}
