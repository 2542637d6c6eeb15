package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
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

    /** The events the game received, {"event":…,"data":…}, as the engine stand-in logs them. */
    public static List<JSONObject> gameEvents() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            events.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
        }
        return events;
    }

    /** The data of the last event the game received under that name, or null. */
    public static String lastEvent(String event) throws JSONException {
        String data = null;
        for (JSONObject e : gameEvents()) {
            if (e.getString("event").equals(event)) data = e.getString("data");
        }
        return data;
    }
}
