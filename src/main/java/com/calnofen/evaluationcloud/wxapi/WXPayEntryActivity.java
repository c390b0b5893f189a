/*
 * Receives WeChat payment results. The SDK API, built with the app ID, passes each launching
 * intent to onResp. Error code 0 sends the app's WeChat pay broadcast and closes. Any other code
 * posts three finish events on EventBus, shows a payment-failed toast and closes.
 */
package com.calnofen.evaluationcloud.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.calnofen.evaluationcloud.TheApplication;
import com.calnofen.evaluationcloud.config.Config;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this,Config.WEICHATID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so a result delivered to an existing
        // instance is handled instead of the old one.
        setIntent(intent);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req)
    {
    }

    @Override
    public void onResp(BaseResp resp)
    {
        if (resp.errCode == 0)
        {
            sendBroadcast(new Intent(TheApplication.getInstance().getACTION_WECHATPAY()));
            finish();
        }
        else
        {
            EventBus.getDefault().post("finishApply");
            EventBus.getDefault().post("finishStudentInfo");
            EventBus.getDefault().post("finishExamInfo");
            Toast.makeText(this,"支付失败",Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
