/*
 * Fans out game analytics events to two sinks: TapDB, when the loaded config enables it, and a
 * third-party tracking service reached through the inter-service call manager by string names.
 * Convenience methods build a property map keyed by DefaultTrackEvent constants and funnel into
 * trackEvent, which drops everything until init has run once. tapDBRealTrack turns certain event
 * names into TapDB user, server, level or charge calls instead of plain events, so the keys
 * written by the builders must match the ones it reads back.
 */
package com.xd.intl.common.tracker;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.tapdb.sdk.TapDB;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.HashMap;
import java.util.Map;

public class XDGTrackerManager {

  /**
   * Set once by init; trackEvent refuses to send anything while it is false.
   */
  private boolean initialized = false;
  /**
   * Snapshot of the TapDB enable flag taken in init; later config changes are not seen.
   */
  private boolean enableTapDB = false;

  /**
   * Holder idiom: the instance is created on the first getInstance call, and JVM class
   * initialization makes that creation thread safe.
   */
  private static class TrackerManagerHolder {
    public static XDGTrackerManager INSTANCE = new XDGTrackerManager();
  }

  private XDGTrackerManager() {

  }

  public static XDGTrackerManager getInstance() {
    return TrackerManagerHolder.INSTANCE;
  }

  /**
   * Reads config once; a missing config or tapSdkConfig leaves TapDB disabled, while the
   * third-party channel still receives events.
   */
  public void init() {
    if (initialized) {
      TDSLogger.w("TrackManager init should called only once!");
      return;
    }

    XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
    enableTapDB = xdConfig != null && xdConfig.tapSdkConfig != null &&
        xdConfig.tapSdkConfig.tapDBConfig.enable;

    initialized = true;
  }

  public interface TapLoginDelegate {
    void setUser(String userId, String serverId, int level);
  }

  /**
   * Event names double as dispatch keys in tapDBRealTrack, and the key constants are the map keys
   * it reads back, so renaming only one side changes what reaches TapDB.
   */
  public static class DefaultTrackEvent {
    public static final String TRACK_EVENT_USER_BY_ID = "tds_user_with_id";
    public static final String TRACK_EVENT_APPSFLYER_INSTALL = "install";
    public static final String TRACK_EVENT_USER = "tds_user";
    public static final String TRACK_EVENT_ARCHIVEMENT = "tds_archivement";
    public static final String TRACK_EVENT_TUTORIAL_COMPLETION = "tds_tutorial_completion";
    public static final String TRACK_EVENT_CREATE_ROLE = "tds_create_role";
    public static final String TRACK_EVENT_PAYMENT_SUCCESS = "tds_payment_success";

    public static final String TRACK_KEY_USER_ID = "tds_key_user_id";
    public static final String TRACK_KEY_ROLE_ID = "tds_key_role_id";
    public static final String TRACK_KEY_ROLE_NAME = "tds_key_role_name";
    public static final String TRACK_KEY_LEVEL = "tds_key_level";
    public static final String TRACK_KEY_SERVER_ID = "tds_key_server_id";
    public static final String TRACK_KEY_PRODUCT_ID = "tds_key_product_id";
    public static final String TRACK_KEY_PRICE = "tds_key_price";
    public static final String TRACK_KEY_ORDER_ID = "tds_key_order_id";
    public static final String TRACK_KEY_CURRENCY = "tds_key_currency";
    public static final String TRACK_TUTORIAL_ID = "tds_key_tutorial_id";
  }

  public void trackUser(String userId) {
    Map<String, Object> properties = new HashMap<>();
    properties.put(DefaultTrackEvent.TRACK_KEY_USER_ID, userId);
    trackEvent(DefaultTrackEvent.TRACK_EVENT_USER_BY_ID, properties);
  }

  /**
   * level is autoboxed to Integer here, which is the type tapDBRealTrack casts it back to.
   */
  public void trackUser(String roleId, String roleName, String serverId, int level) {
    Map<String, Object> properties = new HashMap<>();
    properties.put(DefaultTrackEvent.TRACK_KEY_ROLE_ID, roleId);
    properties.put(DefaultTrackEvent.TRACK_KEY_ROLE_NAME, roleName);
    properties.put(DefaultTrackEvent.TRACK_KEY_SERVER_ID, serverId);
    properties.put(DefaultTrackEvent.TRACK_KEY_LEVEL, level);
    trackEvent(DefaultTrackEvent.TRACK_EVENT_USER, properties);
  }

  /**
   * Has no special branch in tapDBRealTrack, so TapDB receives it as a plain named event.
   */
  public void trackAchievement() {
    trackEvent(DefaultTrackEvent.TRACK_EVENT_ARCHIVEMENT);
  }

  public void eventCompletedTutorial() {
    trackEvent(DefaultTrackEvent.TRACK_EVENT_TUTORIAL_COMPLETION);
  }

  public void eventCreateRole() {
    trackEvent(DefaultTrackEvent.TRACK_EVENT_CREATE_ROLE);
  }

  /**
   * A failed cross-service call is only logged as a warning; nothing is thrown to the caller.
   */
  public void setAFCustomerId(String afCustomerId) {
    try {
      IscServiceManager.service("XDThirdTrack")
          .method("setAFCustomerId")
          .call(afCustomerId);
    } catch (IscException e) {
      String error = String.format("%s error: %s", "setAFCustomerId", e.getMessage());
      TDSLogger.w(error);
    }
  }

  /**
   * Passes a fresh empty map, so this path never hands null properties downstream.
   */
  public void trackEvent(String eventName) {
    trackEvent(eventName, new HashMap<String, Object>());
  }

  public void trackEvent(String eventName, Map<String, Object> trackData) {
    // Events arriving before init are logged and lost, not queued.
    if (!initialized) {
      TDSLogger.e("trackerManager not initialized");
      return;
    }

    // TapDB is called first, but its outcome does not gate the third-party call below.
    if (enableTapDB) {
      tapDBRealTrack(eventName, trackData);
    }


    // Sent regardless of enableTapDB; the service and method are chosen by these string names, and
    // any IscException is only warned about.
    try {
      IscServiceManager.service("XDThirdTrack")
          .method("trackThirdEvent")
          .call(eventName, trackData);
    } catch (IscException e) {
      String error = String.format("%s error: %s", "track third event", e.getMessage());
      TDSLogger.w(error);
    }
  }

  /**
   * The price stays a string here; tapDBRealTrack parses it into cents.
   */
  public void trackPaymentSuccess(String productId, String price, String orderId, String currency) {
    Map<String, Object> properties = new HashMap<>();
    properties.put(DefaultTrackEvent.TRACK_KEY_PRODUCT_ID, productId);
    properties.put(DefaultTrackEvent.TRACK_KEY_PRICE, price);
    properties.put(DefaultTrackEvent.TRACK_KEY_ORDER_ID, orderId);
    properties.put(DefaultTrackEvent.TRACK_KEY_CURRENCY, currency);
    trackEvent(DefaultTrackEvent.TRACK_EVENT_PAYMENT_SUCCESS, properties);
  }

  public void trackPurchaseEvent(String orderId, String productId, String revenue,
      String currency, String quantity) {
    // This literal must equal the one tapDBRealTrack checks, or revenue events would also reach
    // TapDB as plain events.
    String event = "TDSG_ADJ_REVENUE";
    Map<String, Object> map = new HashMap<>();
    map.put("xdg_key_order_id", orderId);
    map.put("xdg_key_product_id", productId);
    map.put("xdg_key_revenue", revenue);
    map.put("xdg_key_currency", currency);
    map.put("xdg_key_quantity", quantity);
    trackEvent(event, map);
  }


  /**
   * Chooses one TapDB call per event name; branches holding only a comment send nothing to TapDB.
   */
  private void tapDBRealTrack(String eventName, Map<String, Object> trackData) {
    if (eventName.equals(XDGTrackerManager.DefaultTrackEvent.TRACK_EVENT_USER_BY_ID)) {
      // String.valueOf turns a missing id into the text "null" rather than throwing.
      TapDB
          .setUser(
              String.valueOf(trackData.get(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_USER_ID)));
    } else if (eventName.equals(DefaultTrackEvent.TRACK_EVENT_USER)) {
      try {
        // Each field is optional; a present server id is applied even without a level, and a value
        // of the wrong type throws ClassCastException, which the catch below logs.
        if (trackData.containsKey(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_SERVER_ID)) {
          String serverId = (String) trackData
              .get(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_SERVER_ID);
          TapDB.setServer(serverId);
        }

        if (trackData.containsKey(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_LEVEL)) {
          // A null level would throw on unboxing; trackUser always stores a boxed int, so its
          // calls get through.
          int level = (Integer) trackData.get(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_LEVEL);
          TapDB.setLevel(level);
        }
      } catch (Exception e) {
        TDSLogger.e(e.getMessage());
      }
    } else if (eventName.equals(DefaultTrackEvent.TRACK_EVENT_TUTORIAL_COMPLETION) ||
        eventName.equals(DefaultTrackEvent.TRACK_EVENT_CREATE_ROLE)) {
      //有不需要上报到tapdb的事件放在这里
    } else if (eventName.equals(XDGTrackerManager.DefaultTrackEvent.TRACK_EVENT_PAYMENT_SUCCESS)) {
      try {
        String orderId = (String) trackData
            .get(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_ORDER_ID);
        String productId = (String) trackData
            .get(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_PRODUCT_ID);
        String priceString = (String) trackData
            .get(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_PRICE);
        // Rounded, since "4.99" gives 4.99f * 100 ≈ 498.99997. A null or non-numeric price throws
        // and the charge is not sent.
        long priceInCent = Math.round(Float.parseFloat(priceString) * 100);
        String currencyType = (String) trackData
            .get(XDGTrackerManager.DefaultTrackEvent.TRACK_KEY_CURRENCY);

        TapDB.onCharge(orderId, productId, priceInCent, currencyType, "");
      } catch (Exception e) {
        TDSLogger.e(e.getMessage());
      }
    } else if (eventName.equals("TDSG_ADJ_REVENUE")) {//商品购买回传不需要上报到tapdb的事件放在这里
    } else {
      // Only the name reaches TapDB; the properties map is not passed.
      TapDB.trackEvent(eventName, null);
    }

  }
}
