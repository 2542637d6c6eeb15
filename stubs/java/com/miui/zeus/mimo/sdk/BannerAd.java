// Stand-in for the Xiaomi Mimo ad SDK's banner. A load succeeds for a non-empty up id and fails
// for an empty one; showAd puts a plain placeholder marked "AD" into the container, and destroy
// takes it away.
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerAd {
    public interface BannerDownloadListener {
        void onDownloadStarted();

        void onDownloadPaused();

        void onInstallSuccess();

        void onDownloadProgressUpdated(int progress);

        void onDownloadFinished();

        void onDownloadFailed(int errorCode);

        void onDownloadCancel();

        void onInstallFailed(int errorCode);

        void onInstallStart();
    }

    public interface BannerLoadListener {
        void onAdLoadFailed(int errorCode, String errorMsg);

        void onBannerAdLoadSuccess();
    }

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onRenderSuccess();

        void onRenderFail(int errorCode, String errorMsg);

        void onAdDismiss();
    }

    private TextView adView;

    /**
     * The listener is dropped, so no download callback fires in this stub; the real SDK reports
     * app-ad download and install progress to it.
     */
    public void setDownLoadListener(BannerDownloadListener listener) {
    }

    /**
     * Calls back before returning, without a request; the real SDK fetches the ad over the network
     * and answers later.
     */
    public void loadAd(ADParams params, BannerLoadListener listener) {
        if (params.upId == null || params.upId.isEmpty()) {
            listener.onAdLoadFailed(-1, "empty up id");
        } else {
            listener.onBannerAdLoadSuccess();
        }
    }

    public void showAd(Activity activity, ViewGroup container, final BannerInteractionListener listener) {
        adView = new TextView(activity);
        adView.setText("AD");
        adView.setGravity(Gravity.CENTER);
        adView.setTextColor(Color.BLACK);
        adView.setBackgroundColor(Color.YELLOW);
        adView.setOnClickListener(v -> listener.onAdClick());
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onRenderSuccess();
        listener.onAdShow();
    }

    public void destroy() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
