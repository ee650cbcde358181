/*
 * Reports privacy-agreement prompt and consent events to the cloud log through CloudLogHelper. An
 * ask call starts a new random session id that later agree calls reuse, so ask should come first.
 * Each event carries a tag, the session id, a popup type, a name and a log id.
 */
package com.xd.intl.common.tracker.aliyun;

import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.TDSLogger;

import java.util.UUID;

public class AgreementLogger {
  private static volatile AgreementLogger INSTANCE = null;

  private AgreementLogger() {}

  public static AgreementLogger getInstance() {
    if (INSTANCE == null) {
      synchronized (AgreementLogger.class) {
        if (INSTANCE == null) {
          INSTANCE = new AgreementLogger();
        }
      }
    }

    return INSTANCE;
  }

  private static final String log_tag = "sdkprotocol";
  private String event_session_id = "";

  public void loginAskPrivacy(int popupType) {
    // Overwrites the shared session id, so an agree logged after a second ask is grouped with the
    // newer prompt.
    event_session_id = UUID.randomUUID().toString();
    if (EnvHelper.isLogDebuggable()) {
      TDSLogger.d("loginAskPrivacy call: " + event_session_id);
    }
    CloudLogProperties properties = generateCloudLogProperties();
    properties.set("popup_type", popupType);
    logEvent("sdkprotocol_privacy_ask", properties);
  }

  public void loginAgreePrivacy(int popupType) {
    CloudLogProperties properties = generateCloudLogProperties();
    properties.set("popup_type", popupType);
    logEvent("sdkprotocol_privacy_agree", properties);
  }

  private void logEvent(String eventName, CloudLogProperties properties) {
    // The log id joins session id, event name and current millis, e.g. session "s1" at 1000 gives
    // "s1sdkprotocol_privacy_agree1000".
    properties.set(CloudLogProperties.LOG_ID,
        event_session_id + eventName + System.currentTimeMillis());
    properties.set(CloudLogProperties.NAME, eventName);
    CloudLogHelper.logEvent(properties);
    String message = "send log event : " + eventName;
    TDSLogger.i(message);
  }

  private CloudLogProperties generateCloudLogProperties() {
    CloudLogProperties properties = new CloudLogProperties();
    properties.set(CloudLogProperties.TAG, log_tag);
    properties.set("event_session_id", event_session_id);

    return properties;
  }
}
