/*
 * Reports each step of the SDK login flow as a cloud log event through one shared instance.
 * loginStart draws a fresh random session id, and every later event copies that id into its
 * properties until the next loginStart, so the events of one login attempt can be grouped. Each
 * public method builds a property set with generateCloudLogProperties, adds its own fields, then
 * hands it to logEvent, which stamps an id and a name and passes it to CloudLogHelper.logEvent.
 */
package com.xd.intl.common.tracker.aliyun;

import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.TDSLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoginLogger {
    private static final String log_tag = "sdklogin";
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile LoginLogger INSTANCE;
    /**
     * Stays empty until the first loginStart, so events sent before it carry an empty session id
     * and a LOG_ID that begins with the event name.
     */
    private String event_session_id = "";
    private final List<CloudLogProperties> propertiesList = new ArrayList<>();
    private LoginLogger(){

    }
    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static LoginLogger getInstance() {
        if (INSTANCE == null) {
            synchronized (LoginLogger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LoginLogger();
                }
            }
        }
        return INSTANCE;
    }
//    启动接口调用，（不需要成功/失败）
    public void loginStart(){
        // Each call replaces the id, so events after a second loginStart no longer share an id
        // with the earlier attempt.
        event_session_id = UUID.randomUUID().toString();
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("loginStart call: " + event_session_id);
        }
        logEvent("sdklogin_start",generateCloudLogProperties());
    }
//    风控成功
    public void loginRiskSuccess(String event_reason){
        CloudLogProperties properties = generateCloudLogProperties();
        // A null reason is sent as an empty string, as in the other failure events.
        properties.set("event_reason", event_reason == null ? "" : event_reason);
        logEvent("sdklogin_risk_success",properties);
    }

//    风控阶段，进入“去授权”操作
    public void login2Authorize(){
        logEvent("sdklogin_to_authorize",generateCloudLogProperties());
    }
//    风控阶段，授权判断成功
    public void login2AuthorizeSuccess(){
        logEvent("sdklogin_authorize_success",generateCloudLogProperties());
    }
//    风控阶段，授权判断失败
    public void login2AuthorizeFailed(String event_reason){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("event_reason", event_reason == null ? "" : event_reason);
        logEvent("sdklogin_authorize_fail",properties);
    }
//    pre-login 预登录成功
    public void loginPreLoginSuccess(){
        logEvent("sdklogin_pre_login_success",generateCloudLogProperties());
    }
//    pre-login 预登录失败
    public void loginPreLoginFailed(String event_reason) {
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("event_reason", event_reason == null ? "" : event_reason);
        logEvent("sdklogin_pre_login_fail", properties);
    }
//    防沉迷流程
//    判断是否需要防沉迷
    public void loginAntiAddictionStartup(){
        logEvent("sdklogin_personal_start",generateCloudLogProperties());
    }
//    防沉迷判断结果
    public void loginAntiAddictionResult(String get_res){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("get_res", get_res);
        logEvent("sdklogin_personal_res",properties);
    }
//    弹窗事件
    public void loginExitAntiAddictionPopup(int button_click){
        CloudLogProperties properties = generateCloudLogProperties();
        // The int is stored as given, without a range check.
        properties.set("button_click", button_click);
        logEvent("sdklogin_personal_popup_click",properties);
    }
//    登录授权成功
    public void loginSuccess(){
        logEvent("sdklogin_success",generateCloudLogProperties());
    }
//    login失败
    public void loginFailed(String event_reason){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("event_reason", event_reason == null ? "" : event_reason);
        logEvent("sdklogin_fail",properties);
    }

    /**
     * Returns an empty string if loginStart has not been called yet.
     */
    public String getEventSessionId(){
        return event_session_id;
    }

    /**
     * Stores the event in propertiesList instead of sending it; nothing reads that list.
     */
    private void addEvent(String eventName,CloudLogProperties cloudLogProperties){
        cloudLogProperties.set(CloudLogProperties.LOG_ID, event_session_id + eventName + System.currentTimeMillis());
        cloudLogProperties.set(CloudLogProperties.NAME, eventName);
        propertiesList.add(cloudLogProperties);
    }
    private void logEvent(String eventName, CloudLogProperties cloudLogProperties){
        // The id joins session, event name and current milliseconds, e.g. session "s1", event
        // "sdklogin_start" and time 1000 give "s1sdklogin_start1000".
        cloudLogProperties.set(CloudLogProperties.LOG_ID, event_session_id + eventName + System.currentTimeMillis());
        cloudLogProperties.set(CloudLogProperties.NAME, eventName);
        CloudLogHelper.logEvent(cloudLogProperties);
        TDSLogger.i("send log event : " + eventName);
    }

    private CloudLogProperties generateCloudLogProperties(){
        // A new set per event, so fields added for one event never reach another.
        CloudLogProperties cloudLogProperties = new CloudLogProperties();
        cloudLogProperties.set(CloudLogProperties.TAG, log_tag);
        cloudLogProperties.set("event_session_id", event_session_id);
        return cloudLogProperties;
    }
}
