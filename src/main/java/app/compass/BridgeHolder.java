package app.compass;

import android.content.Intent;
import android.os.Handler;

import com.dravarix.utils.AppActivity;
import com.unity3d.player.UnityPlayer;

import app.media.CommandBridge;

/**
 * Holds the one CommandBridge of the game activity. Before init, and after onDestroy, nothing is
 * matched.
 */
public class BridgeHolder {
    /** Time of the policy text bundled in assets; fixed width, so times compare as strings. */
    public static String policyTime = "20260101";
    /** Distribution channel sent to the policy server. */
    public static String channel = "official";

    private static final BridgeHolder instance = new BridgeHolder();

    private CommandBridge bridge;

    public static BridgeHolder getInstance() {
        return instance;
    }

    public void init(AppActivity activity, Handler handler, UnityPlayer player) {
        bridge = new CommandBridge(activity, handler, activity);
    }

    public PluginBridge.ActionFlags handleCall(String method, int value, String data) {
        if (bridge == null) {
            return new PluginBridge.ActionFlags(false, value);
        }
        return new PluginBridge.ActionFlags(true, bridge.handleCommand(method, value, data));
    }

    public PluginBridge.Reply createReply(String method, String code, String data) {
        if (bridge == null) {
            return new PluginBridge.Reply(false, code);
        }
        return new PluginBridge.Reply(true, bridge.queryString(method, code, data));
    }

    /** Hands an event to the game, when the game activity is running. */
    public void sendEvent(String event, String data) {
        if (bridge != null) {
            bridge.sendEvent(event, data);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bridge != null) {
            bridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        if (bridge != null) {
            bridge.onNewIntent(intent);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        bridge = null;
    }

    public String getPolicyTime() {
        return policyTime;
    }

    public String getChannel() {
        return channel;
    }
}
