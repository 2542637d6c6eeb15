/*
 * Receives the callbacks that the WeChat open SDK delivers to the app. onCreate and onNewIntent
 * hand the incoming intent to an IWXAPI built with AppConfig.wxAppId, which calls back onReq or
 * onResp on this activity. Requests are not acted on and the activity just closes. Each response
 * gets a short toast chosen by its error code, plus a longer toast with type-specific fields for
 * subscribe-message, mini-program, business-view and business-webview replies. It is then
 * forwarded to WxResultDispatcher before the activity finishes.
 */
package com.dravarix.compass3d.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dravarix.res.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import wechat.AppConfig;
import wechat.WxResultDispatcher;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run
     * first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last argument is the SDK's signature-check flag, which is turned off here.
        api = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, false);
        try {
            Intent intent = getIntent();
            // If handleIntent throws, the exception is only printed and neither callback runs, so
            // finish is not reached.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String result = "";

        // Any code other than the four listed, such as a send failure, gets the string from the
        // default branch.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = this.getString(R.string.c);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = this.getString(R.string.a);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = this.getString(R.string.b);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result= this.getString(R.string.e);
                break;
            default:
                result = this.getString(R.string.d);
                break;
        }
        // The numeric command type is appended, so this one toast serves every kind of response.
        Toast.makeText(this, result + ", type=" + baseResp.getType(), Toast.LENGTH_SHORT).show();

        // subscribe message response
        if (baseResp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            // The cast relies on the SDK delivering a SubscribeMessage.Resp for this command type.
            // The four checks are separate ifs, but a response has only one type, so at most one
            // of them matches.
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) baseResp;
            String text = String.format("openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s",
                    subscribeMsgResp.openId, subscribeMsgResp.templateID, subscribeMsgResp.scene, subscribeMsgResp.action, subscribeMsgResp.reserved);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        // mini program launch response
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
            String text = String.format("openid=%s\nextMsg=%s\nerrStr=%s", launchMiniProgramResp.openId, launchMiniProgramResp.extMsg, launchMiniProgramResp.errStr);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        // business view response
        if (baseResp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            WXOpenBusinessView.Resp businessViewResp = (WXOpenBusinessView.Resp) baseResp;
            String text = String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s", businessViewResp.openId, businessViewResp.extMsg, businessViewResp.errStr, businessViewResp.businessType);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        // business webview response
        if (baseResp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
            WXOpenBusinessWebview.Resp response = (WXOpenBusinessWebview.Resp) baseResp;
            // The response's errCode is shown under the label ret.
            String text = String.format("businessType=%d\nresultInfo=%s\nret=%d", response.businessType, response.resultInfo, response.errCode);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        // Dispatch runs after the toasts and before finish, so listeners receive every response,
        // whatever its type or error code.
        WxResultDispatcher.getInstance().dispatch(baseResp);
        finish();
    }
}
