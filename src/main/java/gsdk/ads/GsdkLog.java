/*
 * Sends debug and error messages to Android's Log under one shared tag.
 */
package gsdk.ads;

import android.util.Log;

public class GsdkLog {
    public static void logError(String message, Exception e) {
        Log.e("GSDKs", message, e);
    }

    public static void logDebug(String message){
        Log.d("GSDKs", message);
    }
}
