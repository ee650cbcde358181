// Stand-in for the maker's TapAd SDK: what the app lets the ad SDK use.
package com.tapsdk.tapad;

public class TapAdCustomController {
    public boolean isCanUseLocation() {
        return false;
    }
}
