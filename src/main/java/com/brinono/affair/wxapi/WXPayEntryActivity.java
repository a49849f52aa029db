/*
 * Receives the results that the WeChat SDK delivers to this activity and rebroadcasts each one
 * inside the app. onCreate and onNewIntent both hand the current intent to the SDK, which calls
 * back onReq or onResp. Only onResp acts on the result: it copies the response into a Bundle,
 * sends it as a local broadcast under the action WX_RESULT, and closes the activity.
 */
package com.brinono.affair.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brinono.affair.Application;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
    public static  final  String WX_RESULT = "weixin_result";
	private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID",true);
        iwxapi.registerApp("YOUR_WX_APP_ID");
    	iwxapi.handleIntent(getIntent(),this);
    }

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent first makes getIntent on the next line return the new
        // delivery; otherwise the SDK would reread the intent that first launched the activity.
        setIntent(intent);
    	iwxapi.handleIntent(getIntent(),this);
    }
		
	@Override
	public void onReq(BaseReq baseReq){
        Log.e("weixin", "onReq");
	}

    @Override
    public void onResp(BaseResp baseResp){

        Bundle data = new Bundle();
        baseResp.toBundle(data);
        Log.e("WX Result", data.toString());
        // The type defaults to the auth response state field, which is null when the response
        // carries no such field.
        String type = data.getString("_wxapi_sendauth_resp_state");

        // type 5 is a payment response
        if (baseResp.getType() == 5 ){
            type = "wx_pay";
            data.putInt("result",baseResp.errCode);
        }

        Intent intent = new Intent(WX_RESULT);
        intent.putExtra("data", data);
        intent.putExtra("type", type);
        intent.putExtra("errcode", baseResp.errCode);

        // The broadcast goes through the Application context, so it reaches only receivers
        // registered in this app's process. The activity then finishes after every response.
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
        finish();
    }

}
