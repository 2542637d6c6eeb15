/*
 * Adds a banner to AdsActivity. When the base class reports banner info with an ID, a BannerAd is
 * created, loaded with that ID and, once loaded, shown in the inherited bannerContent container.
 * The banner is destroyed in removeBanner and in onDestroy, after the base class's own handling.
 * The SDK callbacks here only write debug logs.
 */
package com.dravarix.main;

import android.os.Bundle;

import com.miui.zeus.mimo.sdk.ADParams;
import com.miui.zeus.mimo.sdk.BannerAd;

import gsdk.ads.GsdkLog;

import app.media.MediaFileUtils;

import gsdk.registry.AdInfo;

public class UnityActivity extends AdsActivity {

    @Override
    protected void removeBanner() {
        // Base removal runs first. bannerAd stays null until onBannerLoaded creates one, hence the
        // null check.
        super.removeBanner();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaFileUtils.writeLog(this,"UnityActivity onCreate!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    /**
     * Set by onBannerLoaded and null before then; removeBanner and onDestroy both check it.
     */
    private BannerAd bannerAd;

    @Override
    protected void onBannerLoaded(AdInfo bannerInfo) {
        // Missing info, or info without a banner, leaves bannerAd as it was, and nothing is shown.
        if(bannerInfo == null || !bannerInfo.hasBanner()){
            return;
        }

        bannerAd = new BannerAd();
        // This listener only logs download and install events and their error codes.
        bannerAd.setDownLoadListener(new BannerAd.BannerDownloadListener() {
            @Override
            public void onDownloadStarted() {
                GsdkLog.logDebug("onDownloadStarted");
            }

            @Override
            public void onDownloadPaused() {
                GsdkLog.logDebug("onDownloadPaused");
            }

            @Override
            public void onInstallSuccess() {
                GsdkLog.logDebug("onInstallSuccess");
            }

            @Override
            public void onDownloadProgressUpdated(int progress) {
                GsdkLog.logDebug("onDownloadProgressUpdated " + progress + "%");
            }

            @Override
            public void onDownloadFinished() {
                GsdkLog.logDebug("onDownloadFinished");
            }

            @Override
            public void onDownloadFailed(int errorCode) {
                GsdkLog.logDebug("onDownloadFailed, errorCode = " + errorCode);
            }

            @Override
            public void onDownloadCancel() {
                GsdkLog.logDebug("onDownloadCancel");
            }

            @Override
            public void onInstallFailed(int errorCode) {
                GsdkLog.logDebug("onInstallFailed, errorCode = " + errorCode);
            }

            @Override
            public void onInstallStart() {
                GsdkLog.logDebug("onInstallStart");
            }
        });

        GsdkLog.logDebug("BannerID:" + bannerInfo.bannerId);
        // The bannerId from AdInfo is passed to the SDK as the ad unit ID.
        ADParams adParams = new ADParams.Builder().setUpId(bannerInfo.bannerId).build();
        // showAd runs only from the success callback, so a failed load only logs its error code
        // and message, and nothing appears.
        bannerAd.loadAd(adParams, new BannerAd.BannerLoadListener() {
            @Override
            public void onAdLoadFailed(int errorCode, String errorMsg) {
                GsdkLog.logDebug("errorCode = " + errorCode + ",  errorMsg = " + errorMsg);
            }

            @Override
            public void onBannerAdLoadSuccess() {
                // UnityActivity.this is needed because plain this refers to the listener.
                // bannerContent is the inherited container that the banner is shown in.
                bannerAd.showAd(UnityActivity.this, bannerContent, new BannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdShow() {
                        GsdkLog.logDebug("onAdShow");
                    }

                    @Override
                    public void onAdClick() {
                        GsdkLog.logDebug("onAdClick");
                    }

                    @Override
                    public void onRenderSuccess() {
                        GsdkLog.logDebug("onRenderSuccess");
                    }

                    @Override
                    public void onRenderFail(int errorCode, String errorMsg) {
                        GsdkLog.logDebug("onRenderFail errorCode " + errorCode + " errorMsg " + errorMsg);
                    }

                    @Override
                    public void onAdDismiss() {
                        GsdkLog.logDebug("onAdDismiss");
                    }
                });
            }
        });
    }
}
