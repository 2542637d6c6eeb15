/*
 * Turns each WeChat response into a JSON object of its type, error code and error text and sends
 * it through BridgeHolder as the "resp_wechat" event, which is dropped while no bridge is held.
 */
package wechat;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONException;
import org.json.JSONObject;

import app.compass.BridgeHolder;
import app.media.MediaFileUtils;

/**
 * Hands WeChat's responses on to the game as the event "resp_wechat".
 */
public class WxResultDispatcher {
    private static final WxResultDispatcher instance = new WxResultDispatcher();

    public static WxResultDispatcher getInstance() {
        return instance;
    }

    public void dispatch(BaseResp resp) {
        JSONObject data = new JSONObject();
        // A JSON failure is only logged; the event still goes with whatever fields were already
        // put.
        try {
            data.put("type", resp.getType());
            data.put("errCode", resp.errCode);
            data.put("errStr", resp.errStr);
        } catch (JSONException e) {
            MediaFileUtils.logException("dispatch", e);
        }
        BridgeHolder.getInstance().sendEvent("resp_wechat", data.toString());
    }
}
