// Stand-in for the Xiaomi Mimo ad SDK's privacy controller, which the app fills in.
package com.miui.zeus.mimo.sdk;

public interface MimoCustomController {
    boolean isCanUseLocation();

    MimoLocation getMimoLocation();

    boolean isCanUseWifiState();

    boolean alist();
}
