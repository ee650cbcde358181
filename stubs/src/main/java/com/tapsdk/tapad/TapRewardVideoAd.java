// Stand-in for the maker's TapAd SDK: a reward video. While it shows (showing()), the player is
// played by a test or the start example: watchToEnd earns the request's reward.
package com.tapsdk.tapad;

import android.app.Activity;

public class TapRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onVideoComplete();

        void onVideoError();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onSkippedVideo();
    }

    private static TapRewardVideoAd showing;
    private final AdRequest request;
    private RewardAdInteractionListener listener;

    TapRewardVideoAd(AdRequest request) {
        this.request = request;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        showing = this;
        listener.onAdShow();
    }

    /** The reward video on screen, or null. */
    public static TapRewardVideoAd showing() {
        return showing;
    }

    public void watchToEnd() {
        listener.onVideoComplete();
        listener.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "reward verified");
        showing = null;
        listener.onAdClose();
    }
}
