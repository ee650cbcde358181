/*
 * Uploads single analytics records to a cloud log HTTP endpoint. init builds one shared instance
 * with its HTTP client, a random session id and session-wide common fields;
 * initImmutableProperties later adds device fields. Each logEvent merges the caller's properties
 * with these fields plus per-event values such as time, screen, battery and a running index. It
 * wraps the result as a JSON string inside a one-element log array and posts it on an io thread,
 * then empties the properties object on the main thread. Calls made before init are dropped with
 * an error.
 */
package com.xd.intl.common.tracker.aliyun;

import android.content.Context;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.skynet.logging.HttpLoggingInterceptor;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.okhttp3.Response;
import com.tds.common.utils.NetworkUtil;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.entities.TapSdkConfig;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.interceptors.ChangeHostInterceptor;
import com.xd.intl.common.net.rest.SkynetInitiator;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.DeviceUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.GoogleAdsIdUtils;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudLogHelper {
  /**
   * Four endpoints, picked for each upload from the CN region flag and the release environment.
   */
  private static final String GLOBAL_REPORT_TEST_URL =
      "https://event-tracking-global.ap-southeast-1.log"
          + ".aliyuncs.com/logstores/sdk6-test/track";
  private static final String GLOBAL_REPORT_PROD_URL =
      "https://event-tracking-global.ap-southeast-1.log"
          + ".aliyuncs.com/logstores/sdk6-prod/track";
  private static final String CN_REPORT_TEST_URL =
      "https://event-tracking-cn.cn-beijing.log.aliyuncs"
          + ".com/logstores/sdk6-test/track";
  private static final String CN_REPORT_PROD_URL =
      "https://event-tracking-cn.cn-beijing.log.aliyuncs"
          + ".com/logstores/sdk6-prod/track";
  /**
   * Last known login type; it is kept when no user is signed in, so later events still report it.
   */
  public static String tempLoginType = "";
  private static volatile CloudLogHelper INSTANCE = null;
  private static final MediaType MEDIA_TYPE_JSON = MediaType.parse(
      "application/json; charset=utf-8");
  /**
   * Application context, so holding it for the process lifetime does not keep an activity alive.
   */
  private final Context context;
  /**
   * Null until initClient runs; an upload made with no client reports false and sends nothing.
   */
  private OkHttpClient logClient;

  private String session_uuid = "";
  /**
   * Incremented under the generateCommonMutableProperties lock, and only for uploads made after
   * initImmutableProperties.
   */
  private long eventIndex = 0L;

  /**
   * Filled once in init and copied into every upload.
   */
  private final Map<String, Object> immutableCommonPropertiesMap = new HashMap<>(7);
  /**
   * Empty until initImmutableProperties runs; while it is empty, uploads also skip the per-event
   * mutable fields.
   */
  private final Map<String, Object> immutableDeviceInfoPropertiesMap = new HashMap<>(6);

  private CloudLogHelper(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Only the first context ever passed is kept; later callers get the same instance.
   */
  private static CloudLogHelper getInstance(Context context) {
    synchronized (CloudLogHelper.class) {
      if (INSTANCE == null) {
        INSTANCE = new CloudLogHelper(context);
      }
    }
    return INSTANCE;
  }

  /**
   * A second call does nothing once an instance exists; a null context leaves the helper
   * uninitialized, so every logEvent is dropped.
   */
  public static synchronized void init(Context context) {
    if (INSTANCE == null) {
      if (context == null) {
        TDSLogger.e("illegal params \"context\", please check!");
        return;
      }

      CloudLogHelper cloudLogHelper = CloudLogHelper.getInstance(context);
      cloudLogHelper.initClient();
      // The session id must be set before the common map is built, because that map copies its
      // value only once.
      cloudLogHelper.session_uuid = UUID.randomUUID().toString();
      cloudLogHelper.generateImmutableCommonProperties();

      if (EnvHelper.isLogDebuggable()) {
        TDSLogger.d("CloudLogHelper init call: " + cloudLogHelper.session_uuid);
      }
    }
  }

  /**
   * Requires init to have created the instance; repeated calls change nothing because the device
   * map is only filled while empty.
   */
  public static void initImmutableProperties() {
    INSTANCE.generateImmutableProperties();
  }

  public static void logEvent(CloudLogProperties properties) {
    if (INSTANCE == null) {
      TDSLogger.e("track method called error, CloudLogHelper not initialized yet, please call"
          + " init method first");
      return;
    }

    if (EnvHelper.isLogDebuggable()) {
      TDSLogger.d("CloudLogHelper logEvent call");
    }

    INSTANCE.uploadLog(properties);
  }

  private void initClient() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.NONE);
    // Logging level NONE keeps request and response contents out of the log.
    builder.addInterceptor(new ChangeHostInterceptor()).addInterceptor(logging);
    logClient = builder.build();
  }

  private void generateImmutableCommonProperties() {
    immutableCommonPropertiesMap.put(CloudLogProperties.SESSION_UUID, session_uuid);
    immutableCommonPropertiesMap.put(CloudLogProperties.SOURCE, "client");
    immutableCommonPropertiesMap.put(CloudLogProperties.OS, "Android");
    immutableCommonPropertiesMap.put(CloudLogProperties.APP_VERSION,
        DeviceUtils.getPackageVersion(context));
    immutableCommonPropertiesMap.put(CloudLogProperties.SDK_VERSION, SkynetInitiator.SDK_VERSION_NAME);

    XDConfig config = XDConfigManager.getInstance().getXdConfig();
    TapSdkConfig tapSdkConfig = config.tapSdkConfig;
    String clientId = XDConfigManager.getInstance().getXDClientId();
    // Client id and channel are added only when non-empty, so uploads may omit these keys.
    String channel = tapSdkConfig != null ? tapSdkConfig.tapDBConfig.channel : "";
    if (!TextUtils.isEmpty(clientId)) {
      immutableCommonPropertiesMap.put("xd_client_id", clientId);
    }
    if (!TextUtils.isEmpty(channel)) {
      immutableCommonPropertiesMap.put(CloudLogProperties.CHANNEL, channel);
    }
  }

  private void generateImmutableProperties() {
    if (immutableDeviceInfoPropertiesMap.isEmpty()) {
      immutableDeviceInfoPropertiesMap.put(CloudLogProperties.DEVICE_ID,
          CurrentSessionDataManager.getInstance().getGuestUniqueID());
      immutableDeviceInfoPropertiesMap.put(CloudLogProperties.OS_VERSION,
          DeviceUtils.getOSVersion());
      immutableDeviceInfoPropertiesMap.put(CloudLogProperties.BRAND, DeviceUtils.getDeviceBrand());
      immutableDeviceInfoPropertiesMap.put(CloudLogProperties.MODEL, DeviceUtils.getDeviceModel());
      immutableDeviceInfoPropertiesMap.put(CloudLogProperties.PROVIDER,
          DeviceUtils.getCarrier(context));
      immutableDeviceInfoPropertiesMap.put(CloudLogProperties.STRUCTURE, DeviceUtils.getCPUAbi());
    }
  }

  /**
   * Synchronized because uploads run concurrently on io threads and share eventIndex and
   * tempLoginType.
   */
  private synchronized Map<String, Object> generateCommonMutableProperties() {
    Map<String, Object> properties = new HashMap<>();
    // Any orientation other than landscape, including undefined, is reported as portrait.
    properties.put(CloudLogProperties.ORIENTATION,
        context.getResources().getConfiguration()
            .orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
    int[] screenSize = DeviceUtils.getScreenSize(context);
    properties.put(CloudLogProperties.WIDTH, Integer.toString(screenSize[0]));
    properties.put(CloudLogProperties.HEIGHT, Integer.toString(screenSize[1]));
    properties.put(CloudLogProperties.LANG, Locale.getDefault().getLanguage());
    properties.put(CloudLogProperties.NETWORK, NetworkUtil.getNetworkType(context));
    properties.put(CloudLogProperties.ANDROID_ID, DeviceUtils.getAndroidId(context));
    properties.put(CloudLogProperties.GOOGLE_ID, GoogleAdsIdUtils.getGoogleAdsIdSync());
    // Pre-increment from 0, so events are numbered 1, 2, 3 in the order they are built.
    properties.put(CloudLogProperties.EVENT_INDEX, Long.toString(++eventIndex));
    XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
    if (user != null) {
      properties.put(CloudLogProperties.ACCOUNT, user.getId());
      String loginTypeEntryName = user.getLoginTypeEntryName();
      tempLoginType = loginTypeEntryName == null ? "" : loginTypeEntryName;
    }
    // Set even with no user, from the last remembered login type or an empty string.
    properties.put(CloudLogProperties.LOGIN_TYPE,
        tempLoginType != null ? tempLoginType : "");
    // If reading the battery service or property fails, the battery key is left out and the event
    // is still sent.
    try {
      BatteryManager batteryManager = (BatteryManager) context
          .getSystemService(Context.BATTERY_SERVICE);
      int batteryPercent = batteryManager
          .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
      properties.put(CloudLogProperties.BATTERY, Integer.toString(batteryPercent));
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    return properties;
  }

  private void uploadLog(final CloudLogProperties properties) {
    Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        if (logClient != null) {
          // Merge order matters: common, device and per-event fields overwrite any caller value
          // stored under the same key.
          properties.putAll(immutableCommonPropertiesMap);
          properties.set(CloudLogProperties.TIME, Long.toString(System.currentTimeMillis()));
          // Device and per-event fields are both gated on initImmutableProperties having run.
          if (immutableDeviceInfoPropertiesMap.size() > 0) {
            properties.putAll(immutableDeviceInfoPropertiesMap);

            properties.putAll(generateCommonMutableProperties());
          }

          try {
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON,
                makeUploadJsonObject(properties).toString());

            String reportUrl;
            // The endpoint is chosen at send time, so region or environment changes apply to the
            // next upload.
            if (XDConfigManager.getInstance().isRegionTypeCN()) {
              if (EnvHelper.isReleaseEnv()) {
                reportUrl = CN_REPORT_PROD_URL;
              } else {
                reportUrl = CN_REPORT_TEST_URL;
              }
            } else {
              if (EnvHelper.isReleaseEnv()) {
                reportUrl = GLOBAL_REPORT_PROD_URL;
              } else {
                reportUrl = GLOBAL_REPORT_TEST_URL;
              }
            }

            Request request = new Request.Builder().url(reportUrl).addHeader("x-log-apiversion",
                "0.6.0")
                .post(requestBody)
                .build();
            Response response = logClient.newCall(request).execute();
            // A non-2xx response is logged with its code and message and reported as false, and no
            // retry is made.
            if (response.isSuccessful()) {
              subscriber.onNext(true);
            } else {
              TDSLogger
                  .e("uploadLog failed: code: " + response.code() + ", message: " + response.message());
              subscriber.onNext(false);
            }
            response.close();
          } catch (Exception e) {
            e.printStackTrace();
            TDSLogger.e("uploadLog error: " + e.getMessage());
            subscriber.onNext(false);
          }
        } else {
          subscriber.onNext(false);
        }
      }
    }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<Boolean>() {
          // Runs on the main thread for both true and false and empties the caller's properties,
          // so a CloudLogProperties object cannot be resent after logEvent.
          @Override
          public void call(Boolean aBoolean) {
            // clear properties
            properties.clear();
          }
        }, new Action1<Throwable>() {
          // Reached for exceptions thrown outside the try block, such as while merging fields; the
          // properties are then not cleared.
          @Override
          public void call(Throwable throwable) {
            TDSLogger.e("uploadLog failed: " + throwable.getMessage());
          }
        });
  }

  /**
   * Builds {"__logs__": [{"content": "..."}]}, where content is the property map serialized to a
   * JSON string rather than a nested object.
   */
  private JSONObject makeUploadJsonObject(CloudLogProperties properties) throws JSONException {
    JSONObject requestJson = new JSONObject();
    JSONArray logArray = new JSONArray();

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("content", new JSONObject(properties.getLogProperties()).toString());
    logArray.put(jsonObject);

    if (logArray.length() > 0) {
      requestJson.put("__logs__", logArray);
    }

    return requestJson;
  }
}
