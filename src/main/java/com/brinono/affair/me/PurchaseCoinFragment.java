/*
 * Coin purchase screen: it shows the user's coin balance, a list of coin packs drawn by the
 * purchase adapter in its second mode, four VIP buttons, and a bottom button that leads to the
 * free-coins screen. Picking a pack or a VIP button opens an action sheet with two payment
 * choices. The chosen method and the product key then go to the hosting PurchaseActivity's
 * startPay, so the fragment must be hosted by that activity. The balance label is drawn once when
 * the view is built and redrawn on each local "RefreshBalance" broadcast; the receiver is
 * registered while building the view and unregistered in onDestroy.
 */
package com.brinono.affair.me;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BottomButtonView;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.ActionSheet;

public class PurchaseCoinFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    
    View[] vipButtons;
    TextView lblBalance;
    /**
     * Indexed by each button's position tag, so vip_0 buys 1MonthVIP and vip_3 buys 12MonthVIP.
     * This is the reverse of the order in the adapter's VIP table.
     */
    String[] vipKeys = "1MonthVIP,3MonthVIP,6MonthVIP,12MonthVIP".split(",");
    
    /**
     * Re-reads the balance from the user info held by SWDataProvider and rebuilds the same
     * highlighted label that onCreateView builds.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update while no label is bound.
            if (lblBalance != null) {
                SWJSONObject userInfo = SWDataProvider.getUserInfo();
                int balance = userInfo.getInt("balance");
                SpannableString spannableString = new SpannableString("剩余" + balance + "枚喵币");
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.ThemeColor));
                
                // The highlight starts after the two-character prefix and covers only the digits;
                // for example, a balance of 120 colours characters 2 to 5.
                spannableString.setSpan(foregroundColorSpan, 2, ("" + balance).length() + 2, 0);
                
                lblBalance.setText(spannableString);
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase_coin, container, false);
        
        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        // Type 1 selects the adapter's coin rows.
        listView.setAdapter(new PurchaseAdapter(getActivity(), 1));
        listView.setOnItemClickListener(this);
        
        lblBalance = (TextView) rootView.findViewById(R.id.coin_balance);
        View btn0 = rootView.findViewById(R.id.vip_0);
        View btn1 = rootView.findViewById(R.id.vip_1);
        View btn2 = rootView.findViewById(R.id.vip_2);
        View btn3 = rootView.findViewById(R.id.vip_3);
        
        vipButtons = new View[] { btn0, btn1, btn2, btn3 };
        
        for (int i = 0; i < vipButtons.length; i++) {
            // The tag stores the index into vipKeys that onClick reads back.
            vipButtons[i].setTag(R.id.tag_position, i);
            vipButtons[i].setOnClickListener(this);
        }
        
        BottomButtonView bbv = (BottomButtonView) rootView.findViewById(R.id.bottom_view);
        bbv.setTitle("免费领取喵币");
        bbv.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FreeCoinsActivity.class));
                
            }
        });
        
        SWJSONObject userInfo = SWDataProvider.getUserInfo();
        int balance = userInfo.getInt("balance");
        SpannableString spannableString = new SpannableString("剩余" + balance + "枚喵币");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.ThemeColor));
        
        spannableString.setSpan(foregroundColorSpan, 2, ("" + balance).length() + 2, 0);
        
        lblBalance.setText(spannableString);
        
        // Balanced by the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("RefreshBalance"));
        
        return rootView;
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
        // Same order as the adapter's coin rows, so the tapped position picks the matching key;
        // for example, position 2 gives 49Coin.
        final String[] keys = "15Coin,30Coin,49Coin,99Coin,999Coin".split(",");
        final String key = keys[position];
        
        // The cast requires the host activity to be PurchaseActivity.
        final PurchaseActivity activity = (PurchaseActivity) getActivity();
        ActionSheet.show(getActivity(), new ActionSheet.ActionSheetListener() {
            
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int buttonIndex) {
                // Index 0 maps to "alipay" and any other index to "wxpay", in the order of the two
                // payment titles passed after the cancel title.
                String payMethod = buttonIndex == 0 ? "alipay" : "wxpay";
                activity.startPay(payMethod, key);
            }
            
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                
                
            }
        }, "取消", "支付宝", "微信支付");
    }
    
    @Override
    public void onClick(View v) {
        // Reads back the index stored in onCreateView.
        int position = (int) v.getTag(R.id.tag_position);
        final String key = vipKeys[position];
        
        final PurchaseActivity activity = (PurchaseActivity) getActivity();
        ActionSheet.show(getActivity(), new ActionSheet.ActionSheetListener() {
            
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int buttonIndex) {
                String payMethod = buttonIndex == 0 ? "alipay" : "wxpay";
                activity.startPay(payMethod, key);
            }
            
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                
                
            }
        }, "取消", "支付宝", "微信支付");
    }
    
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
