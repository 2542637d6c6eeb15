/*
 * Routes integer and string commands from the engine to ad handlers and to a shared plugin bridge,
 * and forwards activity lifecycle events to that bridge. Banner, interstitial and reward requests
 * each start AdsInit with their own source and act in the callback when it reports success. The
 * banner path is createBanner, then createBannerWhenReady, which posts to the handler, then
 * buildBannerLayout. Its shared state is bannerLayout, null until built, which showBanner and
 * hideBanner toggle. The stored "ads" setting holds flag tokens: "B" enables the banner, "C" shows
 * the bar strip and "D" sets restrictedAds.
 */
package com.dravarix.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravarix.utils.AppActivity;

import app.compass.BridgeHolder;
import app.compass.PluginBridge;

import gsdk.ads.AdsCallback;
import gsdk.ads.AdsInit;
import gsdk.ads.GsdkLog;

import app.media.MediaFileUtils;

import gsdk.registry.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdsActivity extends AppActivity {
    protected LinearLayout bannerLayout;
    protected ImageView bannerImage;
    protected LinearLayout bannerContent;
    protected boolean restrictedAds = false;

    @Override
    public int CommC2PInt(String method, int value, String data) {
        // Commands are matched by exact string equality, and these local commands take precedence
        // over the bridge. Every ad command returns 0 at once, because the ad work finishes later
        // in a callback.
        if(method.compareTo("show_banner")==0) return showBanner();
        if(method.compareTo("hide_banner")==0) return hideBanner();
        if(method.compareTo("create_banner")==0) return createBanner(data);
        if(method.compareTo("load_and_show_interstitial")==0) return loadAndShowInterstitial();
        if (method.compareTo("load_reward_video") == 0) return loadRewardVideo(data);
        if (method.compareTo("personal_ads") == 0) {
            // only "1" or "0" are accepted and stored
            boolean ok = data.compareTo("1") == 0 || data.compareTo("0") == 0;
            if (ok) {
                MediaFileUtils.saveStringSetting(MediaFileUtils.getSettingsPrefs(this), "pa", data);
            }
            // Returns 1 when the value was stored and 0 when it was rejected, so the caller can
            // tell which happened.
            return ok ? 1 : 0;
        }
        // Unknown commands go to the bridge, and its flags are returned only if it reports a
        // match. Otherwise the superclass handles the command.
        PluginBridge.ActionFlags result = BridgeHolder.getInstance().handleCall(method, value, data);
        if (result.matched) return result.flags;
        return super.CommC2PInt(method, value, data);
    }

    @Override
    public String CommC2PStr(String method, String code, String data){
        // String calls follow the same rule: the bridge's message is used only when reply.success
        // is set.
        PluginBridge.Reply reply = BridgeHolder.getInstance().createReply(method, code, data);
        if (reply.success) return reply.message;
        return super.CommC2PStr(method, code, data);
    }

    protected void buildBannerLayout(String data) {
        // Every size defaults to 0 and align and ads default to empty. A parse failure is only
        // logged, so a missing "sw" or "sh" throws before any later key is read and leaves those
        // keys at their defaults.
        float screenW = 0, screenH = 0, adW = 0, adH = 0, mBottom = 0, mTop = 0, mRight = 0;
        String align = "";
        String ads = "";
        try {
            JSONObject info = (JSONObject) new JSONTokener(data).nextValue();
            screenW = (float) info.getDouble("sw");
            screenH = (float) info.getDouble("sh");
            if (info.has("aw")) adW = (float) info.getDouble("aw");
            if (info.has("ah")) adH = (float) info.getDouble("ah");
            if (info.has("bm")) mBottom = (float) info.getDouble("bm");
            if (info.has("tm")) mTop = (float) info.getDouble("tm");
            if (info.has("rm")) mRight = (float) info.getDouble("rm");
            if (info.has("align")) align = info.getString("align");
            if (info.has("ads")) ads = info.getString("ads");
        }
        catch (JSONException e) { MediaFileUtils.logException("createBanner", e); }

        LinearLayout adLayout = (LinearLayout)View.inflate(this, R.layout.ad_banner, null);
        // Width-to-height ratio of the content strip. The bar strip is half as tall as the content
        // strip.
        float rate = 6.4f;
        // without an explicit ad size, fill the screen width
        if (adW == 0 || adH == 0) {
            adW = screenW;
            // Example with screenW 1080: 1080/6.4 = 168.75, which rounds to 169, so adH = 253.5,
            // truncated to 253 below. That equals the content height of 169 plus a bar of
            // (int)(0.5*169) = 84.
            adH = 1.5f * Math.round(screenW / rate);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)adW, (int)adH);
        // "rt" places the banner top-right with top and right margins, and "top" places it
        // top-centred. Any other value, including empty, places it bottom-centred with the bottom
        // margin.
        if (align.compareTo("rt") == 0) {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.topMargin = Math.round(mTop);
            params.rightMargin = Math.round(mRight);
            adLayout.setGravity(Gravity.TOP);
        }
        else if (align.compareTo("top") != 0) {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = Math.round(mBottom);
            adLayout.setGravity(Gravity.BOTTOM);
        }
        else {
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.topMargin = Math.round(mTop);
            adLayout.setGravity(Gravity.TOP);
        }
        // The banner is layered over the existing content view. The guard in createBannerWhenReady
        // keeps this to one layout per activity.
        addContentView(adLayout, params);
        Button btnClose = adLayout.findViewById(R.id.btn_close);
        if (btnClose != null) btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the children are removed, so bannerLayout stays non-null and a later
                // create_banner builds nothing new.
                removeBanner();
            }
        });
        View btn = adLayout.findViewById(R.id.ad_bar);
        android.view.ViewGroup.LayoutParams btnParams = btn.getLayoutParams();
        btnParams.width = (int)adW;
        btnParams.height = (int)(0.5f * Math.round(adW / rate));
        btn.setLayoutParams(btnParams);
        boolean noprivate = hasAdsFlag("C");
        // A non-empty "ads" value in the JSON replaces the stored setting entirely when deciding
        // on the "C" bar.
        if (!ads.isEmpty()) noprivate = MediaFileUtils.containsToken(ads, "C");
        if (noprivate) btn.setVisibility(View.VISIBLE); else btn.setVisibility(View.GONE);
        LinearLayout img = adLayout.findViewById(R.id.ad_content);
        android.view.ViewGroup.LayoutParams imgParams = img.getLayoutParams();
        imgParams.width = (int)adW;
        imgParams.height = Math.round(adW / rate);
        img.setLayoutParams(imgParams);
        img.setVisibility(View.VISIBLE);
        bannerImage = adLayout.findViewById(R.id.ad_image);
        bannerContent = img;
        // bannerLayout is assigned last, and its becoming non-null is what stops further builds.
        bannerLayout = adLayout;
    }

    /**
     * Hook that runs on the handler thread right after the layout is built, receiving the slot
     * AdsInit picked. It is empty here.
     */
    protected void onBannerLoaded(AdInfo slot) {

    }

    protected int createBanner(final String data) {
        AdsCallback callback = new AdsCallback() {
            @Override
            public void onResult(AdInfo picked, boolean ok) {
                GsdkLog.logDebug("initAdsAndCreateBanner " + ok);
                if (ok) createBannerWhenReady(picked, data);
            }
        };
        Context ctx = getApplicationContext();
        // The result arrives through the callback, so 0 is returned whatever the outcome.
        AdsInit.initAds(ctx, callback, AdsInit.bannerSource);
        return 0;
    }

    protected void removeBanner() {
        if (bannerLayout != null) bannerLayout.removeAllViews();
    }

    protected int showBanner() {
        if (bannerLayout != null) {
            // View changes are posted to handler so they run on its thread. The null check happens
            // before posting, so a request made before the banner exists is dropped.
            handler.post(new Runnable() {
                public void run() {
                    bannerLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        return 0;
    }

    protected int hideBanner() {
        if (bannerLayout != null) {
            handler.post(new Runnable() {
                public void run() {
                    // INVISIBLE keeps the view in the layout, and showBanner restores it.
                    bannerLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
        return 0;
    }

    /**
     * Called from loadAndShowInterstitial's callback. Here it does nothing and returns 0.
     */
    protected int showInterstitial(AdInfo aid) {
        return 0;
    }

    protected int loadAndShowInterstitial() {
        AdsCallback callback = new AdsCallback() {
            @Override
            public void onResult(AdInfo picked, boolean ok) {
                GsdkLog.logDebug("initAdsAndCreateInterstitial " + ok);
                if (ok) showInterstitial(picked);
            }
        };
        Context ctx = getApplicationContext();
        AdsInit.initAds(ctx, callback, AdsInit.interstitialSource);
        return 0;
    }

    /**
     * Receives the same data string that was passed to load_reward_video. Here it does nothing and
     * returns 0.
     */
    protected int showRewardVideo(AdInfo aid, String data) {
        return 0;
    }

    protected int loadRewardVideo(final String data) {
        AdsCallback callback = new AdsCallback() {
            @Override
            public void onResult(AdInfo picked, boolean ok) {
                GsdkLog.logDebug("initAdsAndCreateReward " + ok);
                if (ok) showRewardVideo(picked, data);
            }
        };
        Context ctx = getApplicationContext();
        AdsInit.initAds(ctx, callback, AdsInit.rewardSource);
        return 0;
    }

    protected boolean hasAdsFlag(String flag) {
        // The stored setting defaults to empty when absent, and containsToken decides whether it
        // holds the flag.
        String ads = MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(this), "ads", "");
        return MediaFileUtils.containsToken(ads, flag);
    }

    protected int createBannerWhenReady(final AdInfo slot, final String data) {
        // The outer check avoids posting once built. The inner check repeats it on the handler
        // thread, because two callbacks can both post before either one builds.
        if (bannerLayout == null) handler.post(new Runnable() {
            public void run() {
                // the banner is built only once
                if (bannerLayout != null) {
                    return;
                }
                // Without the "B" flag nothing is built and bannerLayout stays null, so a later
                // create_banner can try again.
                if (!hasAdsFlag("B")) {
                    return;
                }
                buildBannerLayout(data);
                onBannerLoaded(slot);
            }
        });
        return 0;
    }

    @Override
    public void fini() {

        super.fini();
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        BridgeHolder.getInstance().onActivityResult(req, code, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BridgeHolder.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ads = MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(this), "ads", "");
        // Read once at creation, so later changes to the setting are not seen by this instance.
        restrictedAds = MediaFileUtils.containsToken(ads, "D");
        // Runs after super.onCreate and hands the bridge the superclass's handler and player
        // fields.
        BridgeHolder.getInstance().init(this, handler, mUnityPlayer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BridgeHolder.getInstance().onDestroy();
    }

    @Override
    protected void onPause() {
        // Pause and resume notify the bridge before the superclass, while destroy, new-intent and
        // activity-result events notify it after.
        BridgeHolder.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        BridgeHolder.getInstance().onResume();
        super.onResume();
    }
}
