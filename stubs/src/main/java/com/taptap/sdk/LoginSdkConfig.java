// Stand-in for the TapTap login SDK: the settings given to TapLoginHelper.init.
package com.taptap.sdk;

public class LoginSdkConfig {
    public RegionType regionType = RegionType.CN;
}
