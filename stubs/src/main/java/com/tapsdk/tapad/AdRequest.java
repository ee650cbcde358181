// Stand-in for the maker's TapAd SDK: a request for an ad in one ad space.
package com.tapsdk.tapad;

/**
 * Loading checks only spaceId, which must be positive; a full watch hands back rewardName and
 * rewardAmount, and userId and extra1 go unread.
 */
public class AdRequest {
    public int spaceId;
    public String userId;
    public String rewardName;
    public int rewardAmount;
    public String extra1;

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder withSpaceId(int spaceId) {
            request.spaceId = spaceId;
            return this;
        }

        public Builder withUserId(String userId) {
            request.userId = userId;
            return this;
        }

        public Builder withRewordName(String rewardName) {
            request.rewardName = rewardName;
            return this;
        }

        public Builder withRewordAmount(int rewardAmount) {
            request.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withExtra1(String extra1) {
            request.extra1 = extra1;
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
