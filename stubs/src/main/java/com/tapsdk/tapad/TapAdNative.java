// Stand-in for the maker's TapAd SDK: loads a reward video at once (no ad server stands behind
// it); it fails before TapAdSdk.init and for an ad space id that is not positive.
package com.tapsdk.tapad;

public class TapAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        if (TapAdSdk.config == null) {
            listener.onError(-1, "TapAd is not initialized");
        } else if (request.spaceId <= 0) {
            listener.onError(-2, "invalid space id " + request.spaceId);
        } else {
            TapRewardVideoAd ad = new TapRewardVideoAd(request);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        }
    }
}
