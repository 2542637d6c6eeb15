// Stand-in for the Xiaomi Mimo ad SDK's entry point: an ad service that can't be had here. Init
// always succeeds, and each call is written to the log under the tag "Mimo".
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.util.Log;

public class MimoSdk {
    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void setPersonalizedAdEnabled(boolean enabled) {
        Log.i("Mimo", "personalized ads " + enabled);
    }

    public static void init(Context context, MimoCustomController controller, InitCallback callback) {
        Log.i("Mimo", "init wifi=" + controller.isCanUseWifiState() + " list=" + controller.alist());
        callback.success();
    }
}
