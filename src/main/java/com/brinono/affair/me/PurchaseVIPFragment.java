/*
 * Turns a tap on a VIP row into a product key, asks for a pay method in an action sheet, and hands
 * both to the host's startPay. Row positions map by index onto a fixed key list, and the first
 * payment button means Alipay, any other WeChat Pay.
 */
package com.brinono.affair.me;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinono.affair.R;
import com.brinono.swutils.UIComponents.ActionSheet;

/**
 * List rows buy VIP terms. The chosen pay method and product key go to the host activity, which
 * must be a PurchaseActivity.
 */
public class PurchaseVIPFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase_vip, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setAdapter(new PurchaseAdapter(getActivity(), 0));
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
        // Same order as the VIP keys in PurchaseAdapter.
        final String[] keys = "SuperVIP,12MonthVIP,6MonthVIP,3MonthVIP,1MonthVIP".split(",");
        // Only positions 0 to 4 have a key; for example, row 2 gives 6MonthVIP.
        final String key = keys[position];

        // The host is cast when a row is tapped, not when the fragment attaches, and the final
        // local lets the sheet's listener reach it.
        final PurchaseActivity activity = (PurchaseActivity) getActivity();
        ActionSheet.show(getActivity(), new ActionSheet.ActionSheetListener() {

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int buttonIndex) {
                // Index 0 is 支付宝, so 1 (微信支付) or any other index gives wxpay; row 2 then starts
                // wxpay for 6MonthVIP.
                String payMethod = buttonIndex == 0 ? "alipay" : "wxpay";
                activity.startPay(payMethod, key);
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }
        }, "取消", "支付宝", "微信支付");
    }
}
