// Stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android 15.8.12), written for this app: only the members it
// calls. The served SDK runs under Robolectric only as long as nothing shadows it: its obfuscated bytecode can't be
// instrumented (ASM frame error), so no test could stand in for a completed payment. Alipay is a billing service that
// can't be reached here (no Alipay app, no payment gateway): like the served SDK on this machine, every order answers
// unpaid, resultStatus 4000 "系统繁忙，请稍后再试".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Runs an app payment for orderInfo (the signed order string from the server); blocks until Alipay answers. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "4000");
        answer.put("memo", "系统繁忙，请稍后再试");
        answer.put("result", "");
        return answer;
    }
}
