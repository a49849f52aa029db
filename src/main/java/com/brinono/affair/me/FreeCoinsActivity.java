/*
 * Shows a fixed list of free-coin rewards and lets the user claim one by tapping its row. Failures
 * are routed to the screen that would meet the requirement. onCreate wires the list and the bottom
 * button, then loadData fetches claim status into dicInfo and hands it to FreeAdapter, which marks
 * claimed rows and disables them. getFreeCoin sends the chosen free_type. On 200 it reloads the
 * status and broadcasts RefreshMe; on 50004 it builds an alert whose text and buttons depend on
 * the free_type; on any other code it shows the server message or a generic error. Row positions
 * map to free types through the same four-key order in onItemClick and FreeAdapter.
 */
package com.brinono.affair.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.statuses.CreateStatusActivity;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.BottomButtonView;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.ActionSheet;

public class FreeCoinsActivity extends BasicActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Built as a field initializer with the activity as its context. Until loadData calls setInfo,
     * every row shows as unclaimed and clickable.
     */
    FreeAdapter freeAdapter = new FreeAdapter(this);
    SWJSONObject dicInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_free_coins);
        setTitle("领取喵币");
        addNavBack();
        // The right action opens the purchase screen with purchase_type coin, while the bottom
        // button opens it with no purchase_type extra.
        setRightAction("购买喵币", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FreeCoinsActivity.this, PurchaseActivity.class);
                intent.putExtra("purchase_type", "coin");
                startActivity(intent);
            }
        });

        ListView listView = (ListView) findViewById(R.id.list_view);
        BottomButtonView bbv = (BottomButtonView) findViewById(R.id.bottom_view);
        bbv.setTitle("立即成为会员，享受更多特权");
        bbv.addClickListener(this);
        listView.setAdapter(freeAdapter);
        listView.setOnItemClickListener(this);

        loadData();
    }

    void loadData() {

        // Called on create and again after each successful claim. The callback replaces dicInfo
        // with the response's data object, or with null when there is no response, which makes
        // every row look unclaimed and clickable.
        SWDataProvider.getFreeStatus(null, new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                dicInfo = response != null ? response.getJSONObject("data") : null;
                freeAdapter.setInfo(dicInfo);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
    }

    void getFreeCoin(final String freeType) {
        SWProgressHUD.showWithStatus("正在领取");
        SWDataProvider.getFreeCoin(SWJSONObject.fromString("{'free_type':'%s'}", freeType), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                // Reloading the status turns the claimed row gray and disables it. The RefreshMe
                // local broadcast lets its receivers update.
                if (200 == resultCode) {
                    SWProgressHUD.showSuccessWithStatus("领取成功");
                    loadData();
                    LocalBroadcastManager.getInstance(FreeCoinsActivity.this).sendBroadcast(new Intent("RefreshMe"));
                } else if (50004 == resultCode) {
                    // Requirement for this reward is not met yet
                    SWProgressHUD.dismiss();
                    // Defaults are a fixed title, a cancel button and no second button. Each
                    // free_type case below overrides the tips and the buttons.
                    String msgTitle = "不满足领取条件";
                    String msgTips = null;
                    String cancelTitle = "取消";
                    String buttonTitle = null;

                    // photo only relabels the cancel button, so its alert has a single button.
                    // profile, tryst, phone and vip add an action button whose title the delegate
                    // below switches on. A free_type with no case leaves msgTips null.
                    switch (freeType) {
                        case "photo":
                            msgTips = "上传5张或以上照片才可以领取哦";
                            cancelTitle = "确定";
                            break;
                        case "profile":
                            msgTips = "完善所有资料后才可以领取哦";
                            buttonTitle = "完善资料";
                            break;
                        case "tryst":
                            msgTips = "发布过一个约会后才可以领取哦";
                            buttonTitle = "发布动态";
                            break;
                        case "phone":
                            msgTips = "进行手机认证后才可以领取哦";
                            cancelTitle = "确定";
                            buttonTitle = "手机认证";
                            break;
                        case "vip":
                            msgTips = "VIP会员才可以领取哦";
                            buttonTitle = "成为会员";
                            break;
                    }
                    SWAlertView.showAlert(FreeCoinsActivity.this, msgTitle, msgTips, new SWAlertView.SWAlertViewDelegate() {
                        @Override
                        public void alertViewDismissedWithButton(String buttonTitle) {
                            // Matches on the pressed button's title, so these labels must equal
                            // the buttonTitle strings set above. The cancel titles match no case
                            // and only close the alert.
                            switch (buttonTitle) {
                                case "完善资料":
                                    startActivity(new Intent(FreeCoinsActivity.this, EditProfileActivity.class));
                                    break;
                                case "成为会员":
                                    startActivity(new Intent(FreeCoinsActivity.this, PurchaseActivity.class));
                                    break;
                                case "发布动态":
                                    // Offers three status kinds after a cancel entry. The tapped
                                    // buttonIndex is passed unchanged as content_type in the info
                                    // extra for CreateStatusActivity.
                                    ActionSheet.show(FreeCoinsActivity.this, new ActionSheet.ActionSheetListener() {
                                        @Override
                                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                        }

                                        @Override
                                        public void onOtherButtonClick(ActionSheet actionSheet, int buttonIndex) {

                                            Intent intent = new Intent(FreeCoinsActivity.this, CreateStatusActivity.class);
                                            intent.putExtra("info", String.format("{'content_type':'%d'}", buttonIndex));
                                            startActivity(intent);
                                        }
                                    }, "取消", "我要约会", "我要吐槽", "我要倾听");
                                    break;
                                case "手机认证":
                                    startActivity(new Intent(FreeCoinsActivity.this, AuthActivity.class));
                                    break;
                            }
                        }
                    }, cancelTitle, buttonTitle);
                } else {
                    // Any other result code lands here: the server message is shown when present,
                    // otherwise a generic retry text.
                    SWProgressHUD.showErrorWithStatus(msg == null ? "领取失败，请稍候再试" : msg);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Must keep the same order as FreeAdapter.freeKeys; for example, tapping row 2 claims
        // photo. Claimed rows are disabled through FreeAdapter.isEnabled, so the ListView does not
        // deliver clicks for them.
        String[] freeKeys = "profile,tryst,photo,vip".split(",");
        getFreeCoin(freeKeys[position]);
    }

    /**
     * Inner adapter with four fixed rows. Its dicInfo is set only through setInfo and is the same
     * object the activity stores.
     */
    @SuppressWarnings("ResourceAsColor")
    public class FreeAdapter extends BaseAdapter {
        Context mContext;
        SWJSONObject dicInfo;

        String[] freeKeys = "profile,tryst,photo,vip".split(",");
        String[] freeNames = "完善所有资料,发布一个动态,上传5张或以上照片,每日VIP会员特权".split(",");

        public FreeAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // Fixed at 4, matching the lengths of freeKeys and freeNames.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_purchase, parent, false);
                convertView.setBackgroundColor(Color.WHITE);
            }
            ImageView imgvIcon = (ImageView) convertView.findViewById(R.id.item_icon);
            TextView lblTitle = (TextView) convertView.findViewById(R.id.item_title);
            TextView lblValue = (TextView) convertView.findViewById(R.id.item_value);
            TextView btnClaim = (TextView) convertView.findViewById(R.id.item_button);

            String name = freeNames[position];
            lblTitle.setText(name);
            lblValue.setTextColor(Color.parseColor("#999999"));
            lblValue.setVisibility(View.VISIBLE);

            String key = freeKeys[position];
            // Looks up the icon by name, joining free_coin_ and the key, so the last row uses
            // free_coin_vip.
            int resId = mContext.getResources().getIdentifier("free_coin_" + key, "drawable", mContext.getPackageName());
            imgvIcon.setImageDrawable(ContextCompat.getDrawable(mContext, resId));

            // Falls back to 1 only when the app config or its free_coin object is absent.
            // Otherwise the key's int is shown as given.
            int coinAmount = 1;
            SWJSONObject dicConfig = SWDataProvider.getAppConfig();
            if (dicConfig != null) {
                SWJSONObject dicCoinAmount = dicConfig.getJSONObject("free_coin");
                if (dicCoinAmount != null) {
                    coinAmount = dicCoinAmount.getInt(key);
                }
            }
            lblValue.setText("立即领取" + coinAmount + "枚喵币");
            // A row counts as claimed when the status data holds a positive int under its key.
            // Without status data, every row reads as unclaimed.
            final boolean isGetted = dicInfo == null ? false : (dicInfo.getInt(key) > 0);
            btnClaim.setText(isGetted ? "已领取" : "领取");
            btnClaim.setBackground(ContextCompat.getDrawable(mContext, isGetted ? R.drawable.selector_gray_rounded : R.drawable.selector_theme_rounded));
            return convertView;
        }

        /**
         * notifyDataSetChanged rebinds the visible rows so labels and button backgrounds follow
         * the new status.
         */
        void setInfo(SWJSONObject info) {
            this.dicInfo = info;
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Uses the same claimed test as getView, so a claimed row is both gray and not
            // clickable.
            String key = freeKeys[position];
            final boolean isGetted = dicInfo == null ? false : (dicInfo.getInt(key) > 0);
            return !isGetted;
        }
    }
}
