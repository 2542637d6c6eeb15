/*
 * Exercises the ad paths of UnityActivity. The game's "ads" setting and the Base64 union config in
 * external files decide whether the mia network initialises and which banner, interstitial or
 * reward flow runs. The test reads the outcome from log lines, the shared AdInfo state and the
 * banner views the activity builds. AdsRegistry keeps one AdInfo for the whole process, so setUp
 * resets its state and config and points every AdsInit source at mia before starting a fresh
 * activity.
 */
package com.dravarix.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravarix.ads.AdsRet;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import gsdk.ads.AdsInit;
import gsdk.registry.AdInfo;
import gsdk.registry.AdsRegistry;

/** Ads through UnityActivity, the test playing the engine's part. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Screen size in pixels that create_banner receives.
     */
    private static final String SCREEN = "{\"sw\":1080,\"sh\":1920}";
    private Application app;
    private UnityActivity game;
    private AdInfo mia;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mia = AdsRegistry.getAdInfo(app, "mia");
        mia.state = AdsRet.IDLE;
        mia.applyConfig(new JSONObject());
        AdsInit.adSource = AdsInit.bannerSource = AdsInit.interstitialSource = AdsInit.rewardSource = "mia";
        game = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    /**
     * Int calls with default 0; idling the main looper lets posted ad work finish before the
     * asserts.
     */
    private int call(String method, String data) {
        int result = game.CommC2PInt(method, 0, data);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Stores the given tokens as the game's "ads" setting through set_config.
     */
    private void ads(String tokens) {
        call("set_config", "{\"key\":\"ads\",\"val\":\"" + tokens + "\"}");
    }

    /** The union config as the game downloads it: its "str" is the Base64 of the networks' blocks. */
    private void union(String blocks) throws Exception {
        // NO_WRAP keeps str on one line inside the JSON string.
        String str = Base64.encodeToString(blocks.getBytes(), Base64.NO_WRAP);
        Files.writeString(new File(app.getExternalFilesDir("config"), "union").toPath(), "{\"str\":\"" + str + "\"}");
    }

    /**
     * Counts the lines under the tag whose text equals message exactly.
     */
    private long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void noBannerWhenAdsAreOffOrUnconfigured() throws Exception {
        // Six create_banner calls in all, each logging false: no ads setting, "|M|B|", "|B|" with
        // no union file, a union without a mia block, a file that is a JSON array, and a str that
        // decodes to an array.
        call("create_banner", SCREEN);
        ads("|M|B|");
        call("create_banner", SCREEN);
        ads("|B|");
        call("create_banner", SCREEN);
        union("{\"other\":{\"banner\":\"b1\"}}");
        call("create_banner", SCREEN);
        // nor does a union config, or its "str", that isn't a JSON object
        Files.writeString(new File(app.getExternalFilesDir("config"), "union").toPath(), "[1]");
        call("create_banner", SCREEN);
        union("[1]");
        call("create_banner", SCREEN);
        assertEquals(6, logged("GSDKs", "initAdsAndCreateBanner false"));
        // a missing union config, or one without the network's block, leaves it empty
        assertEquals(4, logged("GSDKs", "initAds ads empty!"));
        // None of them starts the network, so mia stays IDLE and no banner layout exists.
        assertEquals(AdsRet.IDLE, mia.state);
        assertNull(game.bannerLayout);
    }

    @Test
    public void bannerShowsHidesAndCloses() throws Exception {
        ads("|B|");
        union("{\"mia\":{\"banner\":\"b1\"}}");
        // With a banner id configured, create_banner still answers 0.
        assertEquals(0, call("create_banner", SCREEN));
        View banner = game.bannerLayout;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // With no align or aw given, the banner sits bottom centre and spans the full screen
        // width.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(1080, params.width);
        assertEquals(253, params.height);
        assertEquals(View.GONE, banner.findViewById(R.id.ad_bar).getVisibility());
        // The last child of bannerContent is the ad view the network adds, showing "AD".
        TextView ad = (TextView) game.bannerContent.getChildAt(game.bannerContent.getChildCount() - 1);
        assertEquals("AD", ad.getText().toString());

        // Hiding leaves the banner INVISIBLE rather than GONE, and showing restores VISIBLE.
        call("hide_banner", "");
        assertEquals(View.INVISIBLE, banner.getVisibility());
        call("show_banner", "");
        assertEquals(View.VISIBLE, banner.getVisibility());

        ViewGroup content = (ViewGroup) banner.getParent();
        int views = content.getChildCount();
        // A second create_banner reuses the layout, so the parent's child count doesn't grow.
        call("create_banner", SCREEN);
        assertEquals(views, content.getChildCount());
        // the second init reports the stored state without running the SDK again
        assertEquals(1, logged("GSDKs", "initAdsToDo ads init:SUCCESS"));
        assertEquals(1, ShadowLog.getLogsForTag("Mimo").stream().filter(i -> i.msg.startsWith("init")).count());

        // The close button empties bannerLayout and detaches the ad view from its parent.
        banner.findViewById(R.id.btn_close).performClick();
        assertEquals(0, game.bannerLayout.getChildCount());
        assertNull(ad.getParent());
    }

    @Test
    public void bannerPlacesAndBar() throws Exception {
        ads("|B|C|");
        // buildBannerLayout is called directly, so no ad init runs; align "top" with tm sets top
        // gravity and a top margin of 10.
        game.buildBannerLayout("{\"sw\":1080,\"sh\":1920,\"align\":\"top\",\"tm\":10,\"ads\":\"|B|\"}");
        FrameLayout.LayoutParams top = (FrameLayout.LayoutParams) game.bannerLayout.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, top.gravity);
        assertEquals(10, top.topMargin);
        // Here the layout JSON carries its own "|B|" and the bar is hidden; the next layout has no
        // ads key while the setting holds "|B|C|", and the bar shows.
        assertEquals(View.GONE, game.bannerLayout.findViewById(R.id.ad_bar).getVisibility());

        // "rt" places the banner top right with rm as its right margin, and ah sets the height to
        // 50.
        game.buildBannerLayout("{\"sw\":1080,\"sh\":1920,\"aw\":320,\"ah\":50,\"align\":\"rt\",\"tm\":5,\"rm\":8}");
        FrameLayout.LayoutParams rt = (FrameLayout.LayoutParams) game.bannerLayout.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.RIGHT, rt.gravity);
        assertEquals(8, rt.rightMargin);
        assertEquals(50, rt.height);
        assertEquals(View.VISIBLE, game.bannerLayout.findViewById(R.id.ad_bar).getVisibility());

        // bm alone sets the bottom margin.
        game.buildBannerLayout("{\"sw\":1080,\"sh\":1920,\"bm\":12}");
        assertEquals(12, ((FrameLayout.LayoutParams) game.bannerLayout.getLayoutParams()).bottomMargin);
    }

    @Test
    public void personalAdsDecideTheNextInit() throws Exception {
        // personal_ads answers 1 for "0" and 0 for "yes"; "pa" still reads "0" afterwards, and the
        // next init logs personalized ads as false.
        assertEquals(1, call("personal_ads", "0"));
        assertEquals(0, call("personal_ads", "yes"));
        assertEquals("0", game.CommC2PStr("get_config", "", "pa"));
        ads("|B|");
        union("{\"mia\":{\"banner\":\"b1\"}}");
        call("create_banner", SCREEN);
        assertEquals(1, logged("Mimo", "personalized ads false"));
    }

    @Test
    public void interstitialAndRewardRunTheInit() throws Exception {
        ads("|B|");
        // This block gives an interstitial id but no banner id.
        union("{\"mia\":{\"interstitial\":\"i1\"}}");
        call("load_and_show_interstitial", "");
        call("load_reward_video", "level2");
        assertEquals(1, logged("GSDKs", "initAdsAndCreateInterstitial true"));
        assertEquals(1, logged("GSDKs", "initAdsAndCreateReward true"));
        assertFalse(mia.hasBanner());
        // a banner needs a banner id
        call("create_banner", SCREEN);
        // bannerContent keeps only its own single child, so no ad view was added.
        assertEquals(0, game.bannerContent.getChildCount() - 1);

        // A FAILED state makes the next interstitial init log false.
        mia.state = AdsRet.FAILED;
        call("load_and_show_interstitial", "");
        assertEquals(1, logged("GSDKs", "initAdsAndCreateInterstitial false"));
    }

    @Test
    public void adConfigFromThePolicyServer() {
        AdsInit.parseAdConfig("{\"ad\":{\"b\":\"none\"}}");
        // The broken JSON changes nothing: bannerSource stays "none" and adSource keeps the "mia"
        // from setUp. AdsRegistry has no AdInfo for "none", so create_banner logs "ads null".
        AdsInit.parseAdConfig("{\"ad\":");
        assertEquals("none", AdsInit.bannerSource);
        assertEquals("mia", AdsInit.adSource);
        call("create_banner", SCREEN);
        assertEquals(1, logged("GSDKs", "initAdsToDo ads null!"));
    }
}
