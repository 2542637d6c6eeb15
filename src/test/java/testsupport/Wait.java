package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

public final class Wait {
    /** Runs the main looper, where background work posts its results, until done holds (10 s at most). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Each event the game receives, {"event":…,"data":…}, is logged by the engine stand-in. */
    /** The data of the last event the game received under that name, or null. */
    public static String lastEvent(String event) {
        String data = null;
        try {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                JSONObject e = new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
                if (e.getString("event").equals(event)) data = e.getString("data");
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return data;
    }
}
