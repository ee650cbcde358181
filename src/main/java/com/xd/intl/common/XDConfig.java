/*
 * Holds the SDK configuration that Gson fills from JSON. It covers URLs, app identity, region,
 * logos and a nested config object for each third-party platform. Region is stored as a raw string
 * and exposed through a typed getter and setter.
 */
package com.xd.intl.common;

import com.google.gson.annotations.SerializedName;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.entities.AdjustConfig;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.entities.AppleConfig;
import com.xd.intl.common.entities.AppsFlyerConfig;
import com.xd.intl.common.entities.FacebookConfig;
import com.xd.intl.common.entities.FirebaseConfig;
import com.xd.intl.common.entities.GoogleConfig;
import com.xd.intl.common.entities.LineConfig;
import com.xd.intl.common.entities.TapSdkConfig;
import com.xd.intl.common.entities.TwitterConfig;

import java.io.Serializable;
import java.util.List;

public class XDConfig implements Serializable {

  @SerializedName("report_url")
  public String reportUrl;
  @SerializedName("logout_url")
  public String logoutUrl;
  @SerializedName("web_pay_url")
  public String webPayUrl;
  /** 租户id */
  @SerializedName("app_id")
  public String appId;
  /** head 应用标识 */
  @SerializedName("client_id")
  public String clientId;
  @SerializedName("game_name")
  public String gameName;
  /** 注册地区类型 */
  @SerializedName("region_type")
  private String regionType;
  @SerializedName("logos")
  public List<String> gameLogos;
  /** 服务器区域类型 */
  public String serverRegion;


  @SerializedName("tapsdk")
  public TapSdkConfig tapSdkConfig;
  @SerializedName("apple")
  public AppleConfig appleConfig;
  @SerializedName("google")
  public GoogleConfig googleConfig;
  @SerializedName("facebook")
  public FacebookConfig facebookConfig;
  @SerializedName("twitter")
  public TwitterConfig twitterConfig;
  @SerializedName("line")
  public LineConfig lineConfig;
  @SerializedName("adjust")
  public AdjustConfig adjustConfig;
  @SerializedName("firebase")
  public FirebaseConfig firebaseConfig;
  @SerializedName("appsflyer")
  public AppsFlyerConfig appsFlyerConfig;
  /**
   * This field, the two lists below and serverRegion above carry no SerializedName, so under
   * Gson's default naming their JSON keys are the field names themselves.
   */
  public AgreementConfig agreementConfig;

  public List<String> bindEntryList;
  public List<TDSConfig.BindEntriesConfig> bindEntriesConfig;

  /**
   * Compares case-insensitively with Global's type name. Any other value, including a null
   * regionType, yields CN, so CN is the default; for example, "GLOBAL" maps to Global and "cn"
   * maps to CN.
   */
  public RegionType getRegionType() {
    return RegionType.Global.getTypeName()
        .equalsIgnoreCase(regionType) ? RegionType.Global : RegionType.CN;
  }

  /**
   * Stores the type's name, so a later getRegionType returns the same type. A null argument throws
   * NullPointerException.
   */
  public void setRegionType(RegionType regionType) {
    this.regionType = regionType.getTypeName();
  }
}
