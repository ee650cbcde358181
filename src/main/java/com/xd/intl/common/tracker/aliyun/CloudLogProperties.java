/*
 * Mutable key-value holder for one cloud log record, plus the key names the upload code writes.
 * Values added through set are stored as strings, while putAll copies arbitrary objects from
 * CloudLogHelper's maps. The helper reads the live map when serializing and clears it after
 * sending.
 */
package com.xd.intl.common.tracker.aliyun;

import java.util.HashMap;
import java.util.Map;

public class CloudLogProperties {
  /**
   * Key names become JSON field names in the uploaded content, so changing one changes what the
   * log endpoint receives.
   */
  public static final String EVENT_INDEX = "event_index";
  public static final String SESSION_UUID = "session_uuid";
  public static final String CHANNEL = "channel";
  public static final String SOURCE = "source";
  public static final String OS = "os";
  public static final String APP_VERSION = "app_version";
  public static final String SDK_VERSION = "sdk_version";
  public static final String DEVICE_ID = "device_id";
  public static final String OS_VERSION = "os_version";
  public static final String BRAND = "brand";
  public static final String MODEL = "model";
  public static final String PROVIDER = "provider";
  public static final String STRUCTURE = "structure";
  public static final String ORIENTATION = "orientation";
  public static final String WIDTH = "width";
  public static final String HEIGHT = "height";
  public static final String LANG = "lang";
  public static final String NETWORK = "network";
  public static final String ANDROID_ID = "android_id";
  public static final String ACCOUNT = "account";
  public static final String LOGIN_TYPE = "login_type";
  public static final String TIME = "time";
  public static final String TAG = "tag";
  public static final String LOG_ID = "logid";
  public static final String NAME = "name";
  public static final String IMEI = "imei";
  public static final String IMEI_1 = "imei1";
  public static final String IMEI_2 = "imei2";
  public static final String OAID = "oaid";
  public static final String GOOGLE_ID = "google_id";
  public static final String CAID = "caid";
  public static final String BATTERY = "battery";


  /**
   * A later write to the same key replaces the earlier one.
   */
  private final Map<String, Object> logProperties = new HashMap<>();

  public void set(String propertyName, String propertyValue) {
    this.logProperties.put(propertyName, propertyValue);
  }

  /**
   * Ints and booleans are stored in their string form, e.g. popup type 2 becomes "2".
   */
  public void set(String propertyName, int propertyValue) {
    this.logProperties.put(propertyName, Integer.toString(propertyValue));
  }

  public void set(String propertyName, boolean propertyValue) {
    this.logProperties.put(propertyName, Boolean.toString(propertyValue));
  }

  /**
   * Casts to String, so a non-string value merged in through putAll throws ClassCastException; a
   * missing key returns null.
   */
  public String getString(String propertyName) {
    return (String) this.logProperties.get(propertyName);
  }

  public void putAll(Map<String, Object> properties) {
    logProperties.putAll(properties);
  }

  public Object getObject(String propertyName) {
    return this.logProperties.get(propertyName);
  }

  /**
   * Returns the live map, not a copy; changes made through it, including clear, affect this
   * object.
   */
  public Map<String, Object> getLogProperties() {
    return logProperties;
  }

  public void clear() {
    logProperties.clear();
  }
}
