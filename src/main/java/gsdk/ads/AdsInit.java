/*
 * Initializes the Mimo ad SDK for an ad entry looked up by source and reports the outcome through
 * an AdsCallback. initAds fetches the AdInfo from AdsRegistry and runs applyAdConfig only while
 * the entry's state is IDLE. applyAdConfig reads the stored "ads" and "ppv" settings and merges a
 * per-entry config from a base64 JSON "union" file. It also gives secondary processes their own
 * WebView data-directory suffix, then passes entries matching "mia" to initMimoSdk. The ppv value
 * is held in a static field between applyAdConfig and initMimoSdk, so the SDK flags reflect the
 * latest applyAdConfig call. parseAdConfig separately overwrites the public source-name fields.
 */
package gsdk.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import com.miui.zeus.mimo.sdk.MimoCustomController;
import com.miui.zeus.mimo.sdk.MimoLocation;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.dravarix.ads.AdsRet;

import app.media.MediaFileUtils;

import gsdk.registry.AdInfo;
import gsdk.registry.AdsRegistry;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdsInit {
    /**
     * Default source names shared by all callers; parseAdConfig replaces each one only when its
     * key is present.
     */
    public static String adSource = "mia";
    public static String bannerSource = "mia";
    public static String interstitialSource = "mia";
    public static String rewardSource = "mia";
    /**
     * Written by applyAdConfig and read by initMimoSdk for the wifi-state and list flags; it stays
     * empty until applyAdConfig has run.
     */
    private static String ppvValue = "";

    /**
     * The answers are fixed when the controller is built: location is always refused, with false
     * and null, while the other two methods echo the arguments.
     */
    private static MimoCustomController buildCustomController(boolean enableWifiState, boolean useAdList) {
        return new MimoCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }
            @Override
            public MimoLocation getMimoLocation() {
                return null;
            }
            @Override
            public boolean isCanUseWifiState() {
                return enableWifiState;
            }
            @Override
            public boolean alist() {
                return useAdList;
            }
        };
    }

    /**
     * Matches the current pid against the running app processes; returns null for a null context
     * or when no entry has that pid.
     */
    private static String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }

        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    private static void applyAdConfig(AdInfo info, Context context, AdsCallback callback) {
        SharedPreferences sp = MediaFileUtils.getSettingsPrefs(context);
        ppvValue = MediaFileUtils.getStringSetting(sp, "ppv", "");
        String adsConfig = MediaFileUtils.getStringSetting(sp, "ads", "");

        // Ads are muted when the setting is empty or contains "M"
        boolean disableAds = adsConfig.isEmpty() || MediaFileUtils.containsToken(adsConfig, "M");
        if (disableAds) {
            GsdkLog.logDebug("ads mute.");
            // Returning here leaves info.state unchanged, so a later initAds call goes through
            // applyAdConfig again.
            callback.onResult(info, false);
            return;
        }

        // The file's "str" field holds base64 text of a JSON object keyed by entry name; only the
        // object under info.name is applied, and a missing key leaves info as it was.
        String cfg = MediaFileUtils.readExternalFile(context, "config", "union");
        if (!cfg.isEmpty()) {
            String encodedUnion = MediaFileUtils.getJsonField(cfg, "str");
            if (!encodedUnion.isEmpty()) {
                try {
                    String decodedUnion = MediaFileUtils.base64Decode(encodedUnion);
                    // The cast throws ClassCastException when the decoded text is not a JSON
                    // object; it is caught below, and initialization continues with the unmerged
                    // info.
                    JSONObject jsonObject = (JSONObject) new JSONTokener(decodedUnion).nextValue();
                    if(jsonObject.has(info.name)){
                        info.applyConfig(jsonObject.getJSONObject(info.name));
                        GsdkLog.logDebug(info.toString());
                    }
                } catch (JSONException | ClassCastException e) {
                    e.printStackTrace();
                }
            }else{
                GsdkLog.logDebug("union str empty!");
            }
        }else{
            GsdkLog.logDebug("config union empty!");
        }

        // From API 28, Android requires each process that uses WebView to have its own data
        // directory. The main process, whose name equals the package name, keeps the default
        // directory.
        if (Build.VERSION.SDK_INT >= 28) {
            String processName = getCurrentProcessName(context);
            String packageName = context.getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        GsdkLog.logDebug("ads curr:"+info.name);

        // Any source other than "mia" reports failure and leaves the state unchanged.
        if(info.matches("mia")){
            initMimoSdk(info,context,callback);
        }else{
            callback.onResult(info,false);
        }
    }

    protected static void initMimoSdk(AdInfo info, Context context, AdsCallback callback){
        // An empty entry fails before the SDK is touched, and its state is left as it was.
        if(info.isEmpty()){
            GsdkLog.logDebug("initAds ads empty!");
            callback.onResult(info, false);
            return;
        }

        SharedPreferences sp = MediaFileUtils.getSettingsPrefs(context);
        String personalAds = MediaFileUtils.getStringSetting(sp, "pa", "");
        // Personalized ads are disabled only when "pa" is exactly "0"; an empty or any other value
        // enables them.
        MimoSdk.setPersonalizedAdEnabled(personalAds.compareTo("0") != 0);

        boolean enableWifiState = MediaFileUtils.containsToken(ppvValue, "m");
        boolean useAdList = MediaFileUtils.containsToken(ppvValue, "l");
        MimoCustomController mimoCustomController = buildCustomController(enableWifiState,useAdList);
        MimoSdk.init(context, mimoCustomController, new MimoSdk.InitCallback() {
            @Override
            public void success() {
                GsdkLog.logDebug("initAds onSuccess");
                // Recording SUCCESS or FAILED before calling back makes later initAds calls return
                // the cached result instead of initializing again.
                info.state = AdsRet.SUCCESS;
                callback.onResult(info, true);
            }

            @Override
            public void fail(int code, String msg) {
                GsdkLog.logDebug("initAds onFailed");
                info.state = AdsRet.FAILED;
                callback.onResult(info, false);
            }
        });
    }

    public static void initAds(Context context, AdsCallback callback, String source) {
        AdInfo adInfo = AdsRegistry.getAdInfo(context,source);
        if(adInfo == null){
            GsdkLog.logDebug("initAdsToDo ads null!");
            // The callback receives a null entry here, so implementations must handle null.
            callback.onResult(null, false);
            return;
        }

        // Only IDLE entries start initialization. For example, a FAILED entry calls back
        // immediately with false, and a SUCCESS entry with true, with no new SDK call.
        if(adInfo.state == AdsRet.IDLE) {
            applyAdConfig(adInfo, context, new AdsCallback() {
                @Override
                public void onResult(AdInfo info, boolean ok) {
                    callback.onResult(info, ok);
                }
            });
        }else{
            GsdkLog.logDebug("initAdsToDo ads init:"+adInfo.state);
            callback.onResult(adInfo, (adInfo.state == AdsRet.SUCCESS));
        }
    }

    /**
     * Only keys present in "ad" overwrite the static fields; absent keys keep their earlier
     * values. A payload that fails to parse, or is not a JSON object, changes nothing.
     */
    public static void parseAdConfig(String payload) {
        try {
            JSONObject object = (JSONObject) new JSONTokener(payload).nextValue();
            if (object != null && object.has("ad")) {
                JSONObject adObj = object.getJSONObject("ad");
                if (adObj.has("s")) {
                    adSource = adObj.getString("s");
                }
                if (adObj.has("b")) {
                    bannerSource = adObj.getString("b");
                }
                if (adObj.has("i")) {
                    interstitialSource = adObj.getString("i");
                }
                if (adObj.has("r")) {
                    rewardSource = adObj.getString("r");
                }
            }
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }
    }
}
