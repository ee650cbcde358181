/*
 * Carries an SDK error code, a user-facing message, a debug detail and an optional map of extra
 * data. Because it is a RuntimeException it can travel through Rx error channels, and its
 * SerializedName keys let Gson read it from JSON.
 */
package com.xd.intl.common.base;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class XDGError extends RuntimeException implements Serializable {
  @SerializedName("code")
  private int code;
  @SerializedName("error_msg")
  private String msg;
  @SerializedName("detail")
  private String detailDebugMsg;
  private Map<String, Object> errorDataMap;

  /**
   * The no-argument form sets code -1 and an empty message. The int-only form leaves msg null,
   * which getMessage still turns into "".
   */
  public XDGError() {
    code = -1;
    msg = "";
  }

  public XDGError(int code) {
    this.code = code;
  }

  public XDGError(int code, String msg) {
    this.code = code;
    this.msg = msg;
  }

  public XDGError(int code, String msg, String detailDebugMsg) {
    this.code = code;
    this.msg = msg;
    this.detailDebugMsg = detailDebugMsg;
  }

  public void setErrorDataMap(Map<String, Object> errorMap) {
    errorDataMap = errorMap;
  }

  public Map<String, Object> getErrorDataMap() {
    return errorDataMap;
  }

  /**
   * Never returns null: an empty or null msg yields "", and the RuntimeException's own message is
   * ignored.
   */
  @Override public String getMessage() {
    if (!TextUtils.isEmpty(msg)) {
      return msg;
    }
    return "";
  }

  public int getCode() {
    return code;
  }

  /**
   * Falls back to the user message when no detail was given; for example, new XDGError(5, "x")
   * returns "x".
   */
  public String getDetailDebugMsg() {
    return detailDebugMsg != null ? detailDebugMsg : getMessage();
  }

  @Override public String toString() {
    return "XDGError{" +
        "code=" + code +
        ", msg='" + msg + '\'' +
        ", detailDebugMsg='" + detailDebugMsg + '\'' +
        ", errorDataMap=" + errorDataMap +
        '}';
  }
}
