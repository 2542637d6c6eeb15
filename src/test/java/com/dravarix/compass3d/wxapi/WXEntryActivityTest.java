/*
 * Builds WXEntryActivity with intents shaped like WeChat's replies. It checks that each response
 * finishes the activity, shows a toast and reaches the running game as a resp_wechat event. A
 * request only finishes the activity, and an intent without WeChat's extras leaves it open with no
 * toast. setUp first starts a UnityActivity so BridgeHolder holds a bridge to carry the event.
 */
package com.dravarix.compass3d.wxapi;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dravarix.main.UnityActivity;
import com.dravarix.res.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the game is running, so its bridge takes the result
        Robolectric.buildActivity(UnityActivity.class).setup();
    }

    /** An intent as the WeChat app sends one back, with the SDK's own extras and checksum. */
    private Intent fromWeChat(Bundle message) {
        // The message's own fields go in first, then the token, SDK version, package and checksum
        // extras; the last test shows an intent without them is ignored.
        Intent intent = new Intent(app, WXEntryActivity.class).putExtras(message);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra(ConstantsAPI.SDK_VERSION, 1);
        intent.putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm");
        intent.putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(null, 1, "com.tencent.mm"));
        return intent;
    }

    /**
     * Serialises the response to a bundle as the SDK does, then takes a fresh entry activity
     * through create, start and resume.
     */
    private WXEntryActivity deliver(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(bundle)).setup().get();
    }

    @Test
    public void responsesAreShownAndHandedToTheGame() throws Exception {
        // codes[i] pairs with strings[i]: each error code picks the string the toast starts with,
        // and ", type=2" follows it for a send-message response.
        int[] codes = {0, -2, -4, -5, -1};
        int[] strings = {R.string.c, R.string.a, R.string.b, R.string.e, R.string.d};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            resp.errStr = "err" + i;
            // Handling any response must finish the entry activity.
            assertTrue(deliver(resp).isFinishing());
            assertEquals(app.getString(strings[i]) + ", type=2", ShadowToast.getTextOfLatestToast());
            // The game's event keeps the raw code, the response type 2 and errStr unchanged.
            JSONObject event = new JSONObject(Wait.lastEvent("resp_wechat"));
            assertEquals(codes[i], event.getInt("errCode"));
            assertEquals(2, event.getInt("type"));
            assertEquals("err" + i, event.getString("errStr"));
        }
    }

    @Test
    public void typedResponsesShowTheirDetail() {
        SubscribeMessage.Resp subscribe = new SubscribeMessage.Resp();
        subscribe.openId = "o1";
        subscribe.templateID = "t1";
        subscribe.action = "confirm";
        // SDK 6.8.0's handleIntent delivers no type 18, so the response goes to onResp as the SDK would hand it
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)).setup().get();
        entry.onResp(subscribe);
        assertTrue(entry.isFinishing());
        // Typed responses toast their own fields; the subscribe toast starts with openid, then
        // template_id.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("openid=o1\ntemplate_id=t1"));

        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "fromMini";
        deliver(mini);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("extMsg=fromMini"));

        WXOpenBusinessView.Resp view = new WXOpenBusinessView.Resp();
        view.businessType = "biz";
        deliver(view);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("businessType=biz"));

        WXOpenBusinessWebview.Resp web = new WXOpenBusinessWebview.Resp();
        web.businessType = 3;
        web.resultInfo = "done";
        deliver(web);
        assertEquals("businessType=3\nresultInfo=done\nret=0", ShadowToast.getTextOfLatestToast());
        // The detail toast is the latest one, so the generic result toast for type 25 is found
        // among all toasts shown.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.c) + ", type=25"));
    }

    @Test
    public void requestsFinishAndForeignIntentsAreIgnored() {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        // A request from WeChat finishes the activity as well.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(bundle)).setup().get().isFinishing());

        WXEntryActivity other = Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)).setup().get();
        // An intent without the SDK's extras neither finishes the activity nor shows a toast.
        assertFalse(other.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
