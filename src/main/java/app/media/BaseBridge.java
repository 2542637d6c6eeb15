package app.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the command bridge: keeps the context, the handler and the finisher, and sends events
 * to the game object that listens for them.
 */
public class BaseBridge {
    /** The game object and its method that receive every event. */
    protected static final String GAME_OBJECT = "Platform";
    protected static final String GAME_METHOD = "OnPlatformEvent";

    protected Context context;
    protected Handler handler;
    protected Finisher finisher;

    public BaseBridge(Context c, Handler h, Finisher f) {
        context = c;
        handler = h;
        finisher = f;
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The message is {"event":…,"data":…}.
     */
    public void sendEvent(String event, String data) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("event", event);
            msg.put("data", data);
        } catch (JSONException e) {
            MediaFileUtils.logException("sendEvent", e);
        }
        UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD, msg.toString());
    }
}
