// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi): WeChat Pay is not served
// here. sendReq answers every payment with errCode -2 (user cancelled), delivered the way WeChat
// returns it: <app package>.wxapi.WXPayEntryActivity is started with the response in its extras,
// and handleIntent hands it to the handler's onResp.
// Only test code may set paidForTests (then the answer is errCode 0); app code never sets it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    /** Test-only switch: when true, payments answer errCode 0 (paid). Only tests may set it. */
    public static boolean paidForTests = false;

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                final Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("wxapi_type", 5);
                intent.putExtra("wxapi_errcode", paidForTests ? 0 : -2);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                });
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent.getExtras();
                if (extras == null || !extras.containsKey("wxapi_type")) {
                    return false;
                }
                final int type = extras.getInt("wxapi_type");
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = extras.getInt("wxapi_errcode");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
