/*
 * Shows another user's profile, passed in as a JSON "info" extra, and fetches the full profile
 * from the server into a list. The viewer can follow or unfollow the user, open a chat, block or
 * report them, and tap rows that are limited to VIP members. dicInfo, parsed from the intent,
 * supplies the uid for every request. dicProfile stays null until the profile request returns 200,
 * so handlers that read it either check for null or fall back to dicInfo. Server replies arrive in
 * APICallback.complete, where 200 means success; any other code shows msg, or a default text when
 * msg is null, in the progress HUD.
 */
package com.brinono.affair.near;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.me.PurchaseActivity;
import com.brinono.affair.me.UserStatusesActivity;
import com.brinono.affair.message.ChatActivity;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.PhotoViewer;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWAlertView.SWAlertViewDelegate;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.ActionSheet;

public class ProfileActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SWAlertViewDelegate, DialogInterface.OnClickListener {

    /**
     * Full profile taken from the server's "data" object. It is null until loadData succeeds, and
     * its "followed" entry is rewritten locally after each follow change.
     */
    SWJSONObject    dicProfile;
    /**
     * Summary passed in by the caller under "info". It is the source of the uid and nickname, and
     * the chat payload when no full profile is loaded.
     */
    SWJSONObject    dicInfo;
    ProfileAdapter  profileAdapter;
    ListView        listView;

    View    btnFollow;
    View    btnPM;

    TextView    tvFollow;
    ImageView   imgvFollow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built before the layout exists so it is ready to attach to the list after
        // setContentView.
        profileAdapter = new ProfileAdapter(this);

        String infoString = getIntent().getStringExtra("info");
        dicInfo = SWJSONObject.fromString(infoString);
        addNavBack();
        // The right navigation action opens an action sheet. Index 1 is the report choice and adds
        // reason "2" to the request; any other index sends only the uid and uses the block
        // wording.
        setRightAction("拉黑", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.show(ProfileActivity.this, new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
                        String uid = dicInfo.getString("uid");
                        SWJSONObject params = SWJSONObject.fromString("{'uid':'%s'}",uid);
                        if (1 == index) {
                            params.put("reason","2");
                        }
                        SWProgressHUD.showWithStatus(1==index?"正在举报":"正在加入黑名单");

                        SWDataProvider.blockUser(params, new APICallback() {
                            @Override
                            public void complete(int resultCode, String msg, SWJSONObject response) {
                                // On success the uid is also blocked in the XMPP worker. The
                                // screen is left once the confirmation alert is dismissed.
                                if (200 == resultCode) {
                                    SWProgressHUD.dismiss();
                                    XMPPWorker.sharedWorker().blockUser(uid);
                                    SWAlertView.showAlert(ProfileActivity.this, 1==index?"举报此用户成功":"已将此用户加入黑名单", new SWAlertViewDelegate() {
                                        @Override
                                        public void alertViewDismissedWithButton(String buttonTitle) {
                                            onBackPressed();
                                        }
                                    });
                                } else {
                                    // The server's message is shown when present; the default text
                                    // is used only when msg is null.
                                    if (null == msg) {
                                        msg = (1==index)?"举报失败":"加入黑名单失败";
                                    }
                                    SWProgressHUD.showErrorWithStatus(msg);
                                }
                            }
                        });
                    }
                }, "取消", "拉黑", "举报并拉黑");
            }
        });
        // The title comes from the passed summary, because the full profile has not been fetched
        // yet.
        setTitle(dicInfo.getString("nickname"));
        setContentView(R.layout.activity_profile);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(profileAdapter);
        listView.setOnItemClickListener(this);
        btnFollow = findViewById(R.id.follow_button);
        btnFollow.setOnClickListener(this);
        btnPM = findViewById(R.id.pm_button);
        btnPM.setOnClickListener(this);
        tvFollow = (TextView) findViewById(R.id.follow_title);
        imgvFollow = (ImageView) findViewById(R.id.follow_icon);

        // Called last so that tvFollow and imgvFollow are already bound when showProfile runs.
        loadData();
    }

    /**
     * Requests the profile for the summary's uid. On any code other than 200 nothing is stored or
     * redrawn, so the follow button keeps its layout defaults.
     */
    public void loadData() {
        String uid = dicInfo.getString("uid");
        SWDataProvider.getProile(SWJSONObject.fromString(String.format("{'uid':'%s'}", uid)), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode) {
                    dicProfile = response.getJSONObject("data");
                    showProfile();
                }
            }
        });
    }

    /**
     * Hands the profile to the adapter and sets the follow label and icon. Any followed value
     * above 0 counts as followed: 1 gives "已经关注" with the followed icon, while 0 or a null profile
     * gives "添加关注".
     */
    public void showProfile() {
        profileAdapter.setDicProfile(dicProfile);
        int followed = dicProfile != null ? dicProfile.getInt("followed") : 0;
        tvFollow.setText((followed>0)?"已经关注":"添加关注");
        imgvFollow.setImageDrawable(ContextCompat.getDrawable(this, (followed>0)?R.drawable.profile_icon_followed:R.drawable.profile_icon_follow));
    }

    public void showVIPPurchase() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("type", "vip");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == btnFollow) {
            // The current state picks the request: followed above 0 sends unfollow, anything else
            // sends follow. Before the profile loads, the user is treated as not followed.
            int followed = (null != dicProfile)?dicProfile.getInt("followed"):0;
            final String uid = dicInfo.getString("uid");
            if (followed > 0) {
                SWProgressHUD.showWithStatus("正在取消关注");
                SWDataProvider.unfollowUser(SWJSONObject.fromString("{'uid':'%s'}", uid), new APICallback() {
                    @Override
                    public void complete(int resultCode, String msg, SWJSONObject response) {
                        if (200 == resultCode) {
                            SWProgressHUD.showSuccessWithStatus("取消关注成功");
                            // The local value drives the label and icon. The stored "followed"
                            // entry is updated so the next tap reads the new state and sends the
                            // opposite request.
                            int followed = 0;
                            if (null != dicProfile) {
                                dicProfile.put("followed", "0");
                            }
                            tvFollow.setText((followed>0)?"已经关注":"添加关注");
                            imgvFollow.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, (followed>0)?R.drawable.profile_icon_followed:R.drawable.profile_icon_follow));

                        } else {
                            SWProgressHUD.showErrorWithStatus(null==msg?"取消关注失败，请稍候再试":msg);
                        }
                    }
                });
            } else {
                SWProgressHUD.showWithStatus("正在添加关注");
                SWDataProvider.followUser(SWJSONObject.fromString("{'uid':'%s'}", uid), new APICallback() {
                    @Override
                    public void complete(int resultCode, String msg, SWJSONObject response) {
                        if (200 == resultCode) {
                            SWProgressHUD.showSuccessWithStatus("添加关注成功");
                            // Mirrors the unfollow branch with the value 1, so a success turns the
                            // button to "已经关注".
                            int followed = 1;
                            if (null != dicProfile) {
                                dicProfile.put("followed", "1");
                            }
                            tvFollow.setText((followed>0)?"已经关注":"添加关注");
                            imgvFollow.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, (followed>0)?R.drawable.profile_icon_followed:R.drawable.profile_icon_follow));

                        } else {
                            SWProgressHUD.showErrorWithStatus(null==msg?"添加关注失败，请稍候再试":msg);
                        }
                    }
                });

            }
        } else if (v == btnPM) {
            Intent intent = new Intent(this, ChatActivity.class);
            // The chat screen gets the full profile once it is loaded, otherwise the summary from
            // the intent.
            intent.putExtra("info", (null != dicProfile
                    ? dicProfile
                    : dicInfo).toString());
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 2 is the online-status row. Only non-VIP users get an alert here; a VIP tap on
        // that row does nothing in this method.
        boolean is_vip = SWDataProvider.isVIP();
        if (2 == position) {
            if(!is_vip)
                SWAlertView.showAlert(this, "只有VIP会员才能查看在线状态", this, "取消", "成为会员");
        }
        else if (position >= ProfileAdapter.HEADER_ITEM_COUNT) {
            // Rows after the header map onto validKeys by subtracting HEADER_ITEM_COUNT, so the
            // first row after the header reads validKeys.get(0). Keys not listed in the switch do
            // nothing.
            final String key = profileAdapter.validKeys.get(position - ProfileAdapter.HEADER_ITEM_COUNT);
            switch (key) {
                case "private_num":
                    if (is_vip) {
                        SWProgressHUD.showWithStatus("正在获取私密照片列表");
                        // dicInfo itself is sent as the request parameters. A 200 reply with a
                        // missing or empty "data" list shows a no-private-photos error instead of
                        // opening the viewer.
                        SWDataProvider.getPrivatePhotos(dicInfo, new APICallback() {
                            @Override
                            public void complete(int resultCode, String msg, SWJSONObject response) {
                                if (200 == resultCode) {
                                    SWJSONArray photo_list = response.getJSONArray("data");
                                    if (null != photo_list && photo_list.length() > 0) {
                                        SWProgressHUD.dismiss();
                                        PhotoViewer.showPhotos(ProfileActivity.this, photo_list);
                                    } else {
                                        SWProgressHUD.showErrorWithStatus("该用户没有私密照");
                                    }
                                } else {
                                    SWProgressHUD.showErrorWithStatus(null==msg?"获取私密照片列表失败，请稍候再试":msg);
                                }
                            }
                        });
                    } else {
                        showPurchasePrompt();
                    }
                    break;

                // Both attitude rows are only prompted for non-VIP users; VIP taps take no action
                // here.
                case "sex_attitude":
                case "love_attitude":
                    if(!is_vip)
                        showPurchasePrompt();
                    break;

                case "tryst_info":
                    // The status list opens for every user, VIP or not, using only the uid.
                    Intent intent = new Intent(this, UserStatusesActivity.class);
                    intent.putExtra("uid", dicInfo.getString("uid"));
                    startActivity(intent);
                    break;

                // VIP members get the WeChat ID copied to the clipboard; others are asked to
                // become VIP.
                case "weixin":
                    if (is_vip) {
                        final String weixin = dicProfile.getString("weixin");
                        ClipboardManager clipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // The WeChat value is copied under the clip label "weixin", then an alert
                        // confirms the copy.
                        clipMan.setPrimaryClip(ClipData.newPlainText("weixin", weixin));
                        SWAlertView.showAlert(this, "微信号已复制到粘贴板");
                    } else {
                        showPurchasePrompt();
                    }
                    break;
            }
        }
        Log.e("Item Clicked", ""+position);
    }

    /**
     * Passes this activity as the delegate, so the "成为会员" button is routed to
     * alertViewDismissedWithButton.
     */
    void showPurchasePrompt() {
        SWAlertView.showAlert(this, "只有VIP会员才能查看", this, "取消", "成为会员");
    }

    /**
     * Shared by both VIP prompts. Only the "成为会员" title opens PurchaseActivity; "取消" or any other
     * title does nothing.
     */
    @Override
    public void alertViewDismissedWithButton(String buttonTitle) {
        switch (buttonTitle) {
            case "成为会员":
                startActivity(new Intent(this, PurchaseActivity.class));
                break;
        }
    }

    /**
     * Dialog handler with the same block and report logic as the action sheet. which 0 blocks,
     * which 1 reports with reason "2", and other values are ignored. On success it shows the alert
     * and leaves the screen without calling XMPPWorker.
     */
    @Override
    public void onClick(DialogInterface dialog, final int which) {
        switch (which) {
            case 0:
            case 1:
            {
                String uid = dicInfo.getString("uid");
                SWJSONObject params = SWJSONObject.fromString("{'uid':'%s'}",uid);
                if (1 == which) {
                    params.put("reason","2");
                }
                SWProgressHUD.showWithStatus(1==which?"正在举报":"正在加入黑名单");

                SWDataProvider.blockUser(params, new APICallback() {
                    @Override
                    public void complete(int resultCode, String msg, SWJSONObject response) {
                        if (200 == resultCode) {
                            SWProgressHUD.dismiss();
                            SWAlertView.showAlert(ProfileActivity.this, 1==which?"举报此用户成功":"已将此用户加入黑名单", new SWAlertViewDelegate() {
                                @Override
                                public void alertViewDismissedWithButton(String buttonTitle) {
                                    onBackPressed();
                                }
                            });
                        } else {
                            // A null server message falls back to the default failure text for the
                            // chosen action.
                            if (null == msg) {
                                msg = (1==which)?"举报失败":"加入黑名单失败";
                            }
                            SWProgressHUD.showErrorWithStatus(msg);
                        }
                    }
                });
            }
            break;
        }
    }
}
