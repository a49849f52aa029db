/*
 * Hosts either the VIP or the coin purchase fragment, lets the user switch between them from the
 * navigation bar, and runs payments through Alipay or WeChat Pay. startPay picks the channel, and
 * both channels first ask the server for an order through SWDataProvider.getOrderNo. The Alipay
 * result is read straight from the blocking PayTask call. The WeChat outcome is handled by
 * mReceiver when a "weixin_result" broadcast arrives. A successful payment broadcasts "RefreshMe"
 * so listeners can reload the profile.
 */
package com.brinono.affair.me;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.utils.PayResult;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PurchaseActivity extends BasicActivity {

    /**
     * Decides which page is shown: null or "vip" means the VIP fragment, and any other value means
     * the coin fragment. The switch actions in refreshPurchaseType keep it in step with the
     * fragment on screen.
     */
    String strPurchaseType = "vip";

    /**
     * Reports a WeChat payment outcome. errcode 0 means success and triggers a profile refresh,
     * and -2 means the user cancelled. A missing errcode defaults to 1 and counts as failure.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errcode = intent.getIntExtra("errcode",1);
            if (errcode == 0){
                LocalBroadcastManager.getInstance(PurchaseActivity.this).sendBroadcast(new Intent("RefreshMe"));
                SWProgressHUD.showSuccessWithStatus("支付成功");
            }
            else{
                SWProgressHUD.showErrorWithStatus(-2 == errcode ? "用户已取消":"支付失败");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addNavBack();
        SWProgressHUD.initialize(this);
        Bundle b = this.getIntent().getExtras();
        if (b != null){
            // If extras exist but lack "purchase_type", the field becomes null, which the later
            // checks treat as "vip".
            strPurchaseType = b.getString("purchase_type");
        }
        this.refreshPurchaseType(strPurchaseType);
        Fragment f;
        if (strPurchaseType == null || strPurchaseType.equals("vip")){
            f = new PurchaseVIPFragment();
        }
        else{
            f = new PurchaseCoinFragment();
        }
        // The fragment fills android.R.id.content, the same container that the switch actions
        // replace.
        this.getFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        // Registered here and removed in onDestroy, so WeChat results are handled only while this
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,new IntentFilter("weixin_result"));
    }

    /**
     * Sets the title and a right-hand action that swaps to the other page. The action replaces the
     * fragment, updates strPurchaseType and calls this method again, so the title and the action
     * flip too. For example, tapping the action on the VIP page shows the coin fragment and then
     * offers a way back to VIP.
     */
    void refreshPurchaseType(String purchaseType){
        if (purchaseType == null || purchaseType.equals("vip")) {
            this.setTitle("购买会员");
            this.setRightAction("购买喵币", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseCoinFragment f = new PurchaseCoinFragment();
                    PurchaseActivity.this.getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
                    PurchaseActivity.this.strPurchaseType = "coin";
                    PurchaseActivity.this.refreshPurchaseType(PurchaseActivity.this.strPurchaseType);
                }
            });

        }
        else{
            this.setTitle("购买喵币");
            this.setRightAction("购买会员", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseVIPFragment f = new PurchaseVIPFragment();
                    PurchaseActivity.this.getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
                    PurchaseActivity.this.strPurchaseType = "vip";
                    PurchaseActivity.this.refreshPurchaseType(PurchaseActivity.this.strPurchaseType);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Gets an order string from the server with source "alipay". It then runs PayTask.pay, which
     * blocks until the payment screen finishes, on a background thread, and shows the parsed
     * result on the main thread. A non-200 order reply shows an order error and never opens the
     * payment screen.
     */
    void startAlipay(String product_id){
        SWProgressHUD.showWithStatus("正在生成订单");
        SWDataProvider.getOrderNo(SWJSONObject.fromString("{'product_id':'%s','source':'alipay'}", product_id), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode){
                    SWProgressHUD.dismiss();
                    // The order string is taken from data.order_string in the reply and passed to
                    // PayTask unchanged.
                    final String order_string = response.getJSONObject("data").getString("order_string");
                    SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask pt = new PayTask(PurchaseActivity.this);
                            // 调用支付接口
                            final String result = pt.pay(order_string, true);

                            SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                @Override
                                public void run() {
                                    Log.e("AlipayResult", order_string + result);
                                    PayResult payResult = new PayResult(result);
                                    payResult.getResult();
                                    String resultStatus = payResult.getResultStatus();
                                    // resultStatus 为“9000”代表支付成功
                                    if (TextUtils.equals(resultStatus, "9000")) {
                                        SWProgressHUD.showSuccessWithStatus("支付成功");
                                        // The WeChat path sends this same broadcast on success;
                                        // MeFragment listens for it and reloads the profile.
                                        LocalBroadcastManager.getInstance(PurchaseActivity.this).sendBroadcast(new Intent("RefreshMe"));
                                    } else {
                                        // “8000”代表支付结果还在等待确认
                                        if (TextUtils.equals(resultStatus, "8000")) {
                                            Toast.makeText(PurchaseActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                                        } else {
                                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                                            String errorMsg = payResult.getMemo();
                                            if (errorMsg == null){
                                                errorMsg = "支付失败";
                                            }
                                            SWProgressHUD.showErrorWithStatus(errorMsg);
                                        }
                                    }
                                }
                            });

                        }
                    });

                }
                else{
                    SWProgressHUD.showErrorWithStatus("生成订单失败");
                }
            }
        });
    }

    /**
     * Gets a prepaid order with source "wxpay" and copies its partner ID, prepay ID, nonce,
     * timestamp and signature into a PayReq, with a fixed packageValue. Once the request is sent
     * this method shows nothing more, and mReceiver handles the outcome.
     */
    void startWXPay(String product_id){
        SWProgressHUD.showWithStatus("正在生成订单");
        SWDataProvider.getOrderNo(SWJSONObject.fromString("{'product_id':'%s','source':'wxpay'}", product_id), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode){
                    SWProgressHUD.dismiss();
                    SWJSONObject orderInfo = response.getJSONObject("data");
                    final PayReq request = new PayReq();
                    request.appId = "YOUR_WEIXIN_APP_ID";
                    request.partnerId = orderInfo.getString("partnerid");
                    request.prepayId= orderInfo.getString("prepayid");
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr= orderInfo.getString("noncestr");
                    request.timeStamp= orderInfo.getString("timestamp");
                    request.sign= orderInfo.getString("sign");
                    SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
                        @Override
                        public void run() {
                            // The API object is created and registered before sendReq is called.
                            IWXAPI api = WXAPIFactory.createWXAPI(PurchaseActivity.this, "YOUR_WEIXIN_APP_ID", true);
                            api.registerApp("YOUR_WEIXIN_APP_ID");
                            api.sendReq(request);
                        }
                    });

                }
                else{
                    SWProgressHUD.showErrorWithStatus("生成订单失败");
                }
            }
        });
    }

    /**
     * Any source other than null or "alipay" goes to WeChat Pay, so "wxpay" and an unknown value
     * both call startWXPay.
     */
    void startPay(String source,String product_id){
        if (source == null || source.equals("alipay")){
            startAlipay(product_id);
        }
        else{
            startWXPay(product_id);
        }
    }


}
