// Stand-in for the WeChat SDK's response base class (com.tencent.mm.sdk.modelbase).
// errCode 0 is success, -2 user cancelled; getType() 5 is a payment response.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("wxapi_type", getType());
        bundle.putInt("wxapi_errcode", errCode);
    }
}
