// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): billing is not served here, so every
// payment answers "user cancelled" (resultStatus 6001) in Alipay's result format.
// Only test code may set paidForTests; app code never sets it.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Test-only switch: when true, pay() answers paid (9000). Only tests may set it. */
    public static boolean paidForTests = false;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (paidForTests) {
            return "resultStatus={9000};memo={};result={}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
