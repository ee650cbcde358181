/*
 * Fans each tracking event out to AppsFlyer, Firebase Analytics and Adjust, each gated by a flag
 * derived from the XDConfig that XDConfigManager holds. init keeps a weak reference to the
 * activity, which the AppsFlyer and Firebase event calls later use as their context, and it starts
 * the AppsFlyer and Adjust SDKs. Firebase only gets its flag set during init. trackThirdEvent
 * hands the same name and extras to the three trackers in turn. AppsFlyer and Firebase rename
 * known tds_ and TDSG_ names to their own events and parameters, while Adjust looks up a
 * configured token for the name.
 */
package com.xd.thrid.track;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.entities.AdjustEvent;
import com.xd.intl.common.utils.SP;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.Utils;
import com.xd.intl.common.utils.XDConfigManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XDThirdTrackCore extends AbsThirdTrackLib {

    /**
     * Weak so the singleton does not keep the activity alive; once the activity is collected,
     * get() returns null and the event calls receive a null context.
     */
    private WeakReference<Activity> mWeakRefAty;
    private boolean enableAFTrack = false;
    private boolean enableFirebaseTrack = false;
    private boolean enableAdjustTrack = false;

    /**
     * Name-to-token table from the Adjust config; trackAdjustEvent only uploads names found in it.
     */
    private List<AdjustEvent> adjustEventList;

    /**
     * Marked volatile so the double-checked locking in getInstance cannot hand another thread a
     * reference before construction is visible.
     */
    private volatile static XDThirdTrackCore instance;

    public static XDThirdTrackCore getInstance() {
        if (instance == null) {
            synchronized (XDThirdTrackCore.class) {
                if (instance == null) {
                    instance = new XDThirdTrackCore();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Activity activity) {
        // The activity is stored before the config check, so it is set even when the config is
        // null and nothing gets enabled.
        mWeakRefAty = new WeakReference<>(activity);
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig != null) {
            initAppsFlyer(activity, xdConfig);
            initFirebase(xdConfig);
            initAdjust(activity, xdConfig);
        }
    }

    @Override
    public void setAFCustomerId(String customerId) {
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig != null) {
            // Recomputes the AppsFlyer flag from the current config instead of reading the value
            // init stored, and sets the customer ID only when an AppsFlyer config exists.
            enableAFTrack = xdConfig.appsFlyerConfig != null;

            if (enableAFTrack) {
                AppsFlyerLib.getInstance().setCustomerUserId(customerId);
                Log.i("AFCustomer", "AFCustomerId 设置成功: " + customerId);
            }

        }
    }

    @Override
    public void trackThirdEvent(String eventName, Map<String, Object> extras) {
        // The three trackers run in this fixed order; each checks its own flag, so a disabled
        // backend is skipped without affecting the others.
        trackAFEvent(eventName, extras);
        trackFirebaseEvent(eventName, extras);
        trackAdjustEvent(eventName, extras);
    }


    private void initAppsFlyer(Activity activity, XDConfig xdConfig) {
        // The flag depends only on an AppsFlyer config existing, while the SDK is initialised and
        // started only when its devKey is non-empty.
        enableAFTrack = xdConfig.appsFlyerConfig != null;
        if (enableAFTrack) {
            String devKey = xdConfig.appsFlyerConfig.devKey;
            if (!TextUtils.isEmpty(devKey)) {
                AppsFlyerLib.getInstance().setDebugLog(true);
                // The conversion listener only writes attribution data to the debug log; nothing
                // from it feeds back into tracking.
                AppsFlyerLib.getInstance().init(devKey, new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        for (String attrName : conversionData.keySet()) {
                            TDSLogger.d("AppsFlyer---> onConversionDataSuccess attribute: " + attrName + " = " + conversionData.get(attrName));
                        }
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        TDSLogger.d("AppsFlyer---> error getting conversion data: " + errorMessage);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> conversionData) {
                        for (String attrName : conversionData.keySet()) {
                            TDSLogger.d("AppsFlyer---> onAppOpenAttribution attribute: " + attrName + " = " + conversionData.get(attrName));
                        }
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        TDSLogger.d("AppsFlyer---> error onAttributeFailure: " + errorMessage);
                    }
                }, activity.getApplicationContext());
                AppsFlyerLib.getInstance().start(activity);

                // Logs an "install" event on the first init after the app is installed only.
                SP track = SP.getSP("xdg_third_track");
                // The flag is written before the event is logged, so the install event is sent at
                // most once for these stored preferences, even if logEvent throws.
                if (!track.getBoolean("install_logged", false)) {
                    track.putBoolean("install_logged", true);
                    Map<String, Object> map = new HashMap<>();
                    map.put("install", "install");
                    AppsFlyerLib.getInstance().logEvent(activity, "install", map);
                }
            }
        }
    }

    private void initFirebase(XDConfig xdConfig) {
        // Only sets the flag; no Firebase setup happens here, and FirebaseAnalytics.getInstance is
        // fetched on each event instead.
        enableFirebaseTrack = xdConfig.firebaseConfig != null && xdConfig.firebaseConfig.enableTrack;
    }

    private void initAdjust(Activity activity, XDConfig xdConfig) {
        if (xdConfig.adjustConfig != null) {
            adjustEventList = xdConfig.adjustConfig.adjustEventList;
            // Adjust is enabled only when the config lists at least one event, because
            // trackAdjustEvent cannot upload anything without a token from that list.
            enableAdjustTrack = (adjustEventList != null && adjustEventList.size() > 0);
            if (enableAdjustTrack) {
                String appToken = xdConfig.adjustConfig.appToken;
                // Always uses the production environment, with verbose SDK logging.
                String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                AdjustConfig config = new AdjustConfig(activity, appToken, environment);
                config.setLogLevel(LogLevel.VERBOSE);
                Adjust.onCreate(config);
            }
        }
    }

    private void trackAFEvent(String key, Map<String, Object> extras) {
        if (enableAFTrack) {
            try {

                // Known tds_ names are mapped to AppsFlyer's own event names and parameter keys;
                // any other name is passed on unchanged with its extras.
                if (key.equals("tds_user")) {
                    // level stays 0 when the key is absent, when its value is null (unboxing
                    // throws), or when it is not an Integer; a Long 5, for example, fails the cast
                    // and is sent as af_level 0.
                    int level = 0;
                    if (extras.containsKey("tds_key_level")) {
                        try {
                            level = (Integer) extras.get("tds_key_level");
                        } catch (Exception e) {
                            TDSLogger.e(e.getMessage());
                        }
                    }

                    Map<String, Object> map = new HashMap<>();
                    map.put("af_level", level);
                    AppsFlyerLib.getInstance().logEvent(mWeakRefAty.get(),
                            "af_level_achieved", map);
                } else if (key.equals("tds_tutorial_completion")) {

                    // Default id when the key is absent or its value is not a String; a present
                    // null value gives null instead, and the af_tutorial_id entry is then left
                    // out.
                    String tutorial = "TUTORIAL_ID";
                    if (extras.containsKey("tds_key_tutorial_id")) {
                        try {
                            tutorial = (String) extras.get("tds_key_tutorial_id");
                        } catch (ClassCastException e) {
                            TDSLogger.e(e.getMessage());
                        }
                    }

                    Map<String, Object> map = new HashMap<>();
                    if (tutorial != null) {
                        map.put("af_tutorial_id", tutorial);
                    }

                    AppsFlyerLib.getInstance()
                            .logEvent(mWeakRefAty.get(), "af_tutorial_completion", map);
                } else if (key.equals("tds_create_role")) {
                    // Create-role and payment-success events forward the caller's extras map under
                    // AppsFlyer event names.
                    AppsFlyerLib.getInstance().logEvent(mWeakRefAty.get(), "af_create_role", extras);
                } else if (key.equals("tds_payment_success")) {
                    AppsFlyerLib.getInstance().logEvent(mWeakRefAty.get(), "af_purchase", extras);
                } else if (key.equals("TDSG_ADJ_REVENUE")) {

                    // Copies only the xdg_key_ entries that are present, renamed to af_ keys:
                    // {xdg_key_revenue: "4.99", xdg_key_currency: "USD"} becomes {af_revenue:
                    // "4.99", af_currency: "USD"}, and null extras still log af_purchase with an
                    // empty map.
                    Map<String, Object> map = new HashMap<>();
                    if (null != extras) {
                        if (extras.containsKey("xdg_key_order_id")) {
                            map.put("af_order_id", extras.get("xdg_key_order_id"));
                        }
                        if (extras.containsKey("xdg_key_product_id")) {
                            map.put("af_content_id", extras.get("xdg_key_product_id"));
                        }
                        if (extras.containsKey("xdg_key_revenue")) {
                            map.put("af_revenue", extras.get("xdg_key_revenue"));
                        }
                        if (extras.containsKey("xdg_key_currency")) {
                            map.put("af_currency", extras.get("xdg_key_currency"));
                        }
                        if (extras.containsKey("xdg_key_quantity")) {
                            map.put("af_quantity", extras.get("xdg_key_quantity"));
                        }
                    }
                    AppsFlyerLib.getInstance().logEvent(mWeakRefAty.get(), "af_purchase", map);
                } else {
                    AppsFlyerLib.getInstance().logEvent(mWeakRefAty.get(), key, extras);
                }
            } catch (Throwable e) {
                // Every failure in the try ends here as a warning instead of reaching the caller,
                // including a null extras map on the branches that call containsKey on it.
                e.printStackTrace();
                TDSLogger.w("track appsflyer event error: " + e.getMessage());
            }
        }
    }

    private void trackFirebaseEvent(String key, Map<String, Object> extras) {
        if (enableFirebaseTrack) {
            try {

                // Same level rule as the AppsFlyer tracker: a missing, null or non-Integer value
                // gives 0, which is sent as a long under the standard LEVEL_UP event.
                if (key.equals("tds_user")) {
                    // level
                    int level = 0;
                    if (extras.containsKey("tds_key_level")) {
                        try {
                            level = (Integer) extras.get("tds_key_level");
                        } catch (Exception e) {
                            TDSLogger.e(e.getMessage());
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
                    FirebaseAnalytics.getInstance(mWeakRefAty.get()).logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
                } else if (key.equals("tds_tutorial_completion")) {

                    // tutorial_complete
                    FirebaseAnalytics.getInstance(mWeakRefAty.get())
                            .logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, Utils.mapToBundle(extras));
                } else if (key.equals("tds_payment_success")) {
                    // Payment success maps to Firebase's standard PURCHASE event, with the extras
                    // converted to a Bundle by Utils.mapToBundle.
                    FirebaseAnalytics.getInstance(mWeakRefAty.get()).logEvent(FirebaseAnalytics.Event.PURCHASE, Utils.mapToBundle(extras));
                } else if (key.equals("TDSG_ADJ_REVENUE")) {
                    // do nothing
                } else {
                    // others
                    FirebaseAnalytics.getInstance(mWeakRefAty.get()).logEvent(key, Utils.mapToBundle(extras));
                }
            } catch (Throwable e) {
                e.printStackTrace();
                TDSLogger.w("track firebase event error: " + e.getMessage());
            }

        }
    }

    private void trackAdjustEvent(String key, Map<String, Object> extras) {
        if (enableAdjustTrack) {
            String token = "";
            // The first entry whose name equals the event name wins; with no match the token stays
            // empty and nothing is uploaded.
            for (AdjustEvent event : adjustEventList) {
                if (event.eventName.equals(key)) {
                    token = event.token;
                    break;
                }
            }
            if (!TextUtils.isEmpty(token)) {
                TDSLogger.i("adjust upload eventName:" + key + " token:" + token);
                try {
                    com.adjust.sdk.AdjustEvent adjustEvent = new com.adjust.sdk.AdjustEvent(token);
                    // Only the revenue event carries order and revenue data; any other configured
                    // event is sent with just its token.
                    if (key.equals("TDSG_ADJ_REVENUE")) {
                        if (extras != null) {
                            try {
                                if (extras.containsKey("xdg_key_order_id")) {
                                    // The order id is set before the revenue is parsed, so a later
                                    // revenue failure still leaves the order id on the event.
                                    adjustEvent.setOrderId((String) extras.get("xdg_key_order_id"));
                                }
                                // Revenue needs both keys and a numeric String value: "4.99" with
                                // "USD" gives setRevenue(4.99, "USD"), while a Double value fails
                                // the cast and the event is sent without revenue.
                                if (extras.containsKey("xdg_key_revenue") && extras.containsKey("xdg_key_currency")) {
                                    adjustEvent.setRevenue(Double.parseDouble((String) extras.get("xdg_key_revenue")),
                                            (String) extras.get("xdg_key_currency"));
                                }
                            } catch (Exception e) {
                                TDSLogger.e(e.getMessage());
                            }
                        }
                    }
                    Adjust.trackEvent(adjustEvent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    TDSLogger.w("track adjust event error: " + e.getMessage());
                }
            }
        }
    }
}
