/*
 * Drives XDGCoreServiceImpl the way a game engine does, by sending JSON request strings that name
 * the service, method and args. Each test first calls bridge(), which builds an SdkTestHost from a
 * named config file and registers the core service on a Bridge over its activity. tearDown closes
 * that host, so every test must call bridge() before anything else. Most methods answer through
 * the return value of bridge.call. initSDK answers through a callback instead, so initSDK() waits
 * for that answer before parsing it.
 */
package com.xd.intl.common.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tds.common.bridge.Bridge;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.EnvHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class XDGCoreServiceImplTest {
    private SdkTestHost host;
    private Bridge bridge;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Sets both fields, which tearDown and call() then use. The config file name is passed to
     * SdkTestHost, which is how the failure test asks for a config file that does not exist.
     */
    private Bridge bridge(String configFile) throws Exception {
        host = new SdkTestHost(configFile);
        bridge = new Bridge(host.activity);
        bridge.register(new XDGCoreServiceImpl());
        return bridge;
    }

    private String call(String method, String args) {
        // The request is built by concatenation, so args must already be valid JSON ("{}" for
        // none) and method must need no escaping. No callback is passed, so the returned string is
        // taken as the answer.
        return bridge.call("{\"service\":\"XDGCoreService\",\"method\":\"" + method + "\",\"args\":" + args + "}", null);
    }

    private JsonObject initSDK() {
        AtomicReference<String> answer = new AtomicReference<>();
        // No args key is sent. The answer may be set from another thread, which is why it is held
        // in an AtomicReference.
        bridge.call("{\"service\":\"XDGCoreService\",\"method\":\"initSDK\"}", answer::set);
        SdkTestHost.await(() -> answer.get() != null);
        return JsonParser.parseString(answer.get()).getAsJsonObject();
    }

    @Test
    public void engineInitsTheSdkAndReadsItsState() throws Exception {
        bridge("XDConfig.json");
        // Answers come back as the text "false" or "true", not as JSON booleans.
        assertEquals("false", call("isInitialized", "{}"));
        JsonObject answer = initSDK();
        assertTrue(answer.get("success").getAsBoolean());
        // A successful init answer carries configInfo but no message key.
        assertFalse(answer.has("message"));
        JsonObject configInfo = answer.getAsJsonObject("configInfo");
        // These values are the ones read from XDConfig.json; region arrives as the string "1".
        assertEquals("1", configInfo.get("region").getAsString());
        assertEquals("sce-box-tap-global", configInfo.get("clientId").getAsString());
        assertEquals("global", configInfo.getAsJsonObject("dbConfig").get("channel").getAsString());
        assertEquals("true", call("isInitialized", "{}"));
        assertEquals("6.5.1", call("getSDKVersionName", "{}"));
        // getDid answers the guest unique id held by the session data manager singleton.
        assertEquals(CurrentSessionDataManager.getInstance().getGuestUniqueID(), call("getDid", "{}"));
        // The argument key repeats the method name, and the value 1 turns on debug logging, which
        // is read back through EnvHelper.
        call("setDebugMode", "{\"setDebugMode\":1}");
        assertTrue(EnvHelper.isLogDebuggable());
    }

    @Test
    public void initWithoutConfigFileAnswersTheFailure() throws Exception {
        bridge("Missing.json");
        JsonObject answer = initSDK();
        assertFalse(answer.get("success").getAsBoolean());
        // On failure, success is false, the message mentions the config error, and the SDK stays
        // uninitialized.
        assertTrue(answer.get("message").getAsString().contains("XDConfig.json error"));
        assertEquals("false", call("isInitialized", "{}"));
    }

    @Test
    public void showLoadingAndHideLoading() throws Exception {
        bridge("XDConfig.json");
        call("showLoading", "{}");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The loading dialog is not cancelable, so only hideLoading or its time-out closes it.
        assertFalse(shadowOf(loading).isCancelable());
        call("hideLoading", "{}");
        assertFalse(loading.isShowing());

        // A loading that nobody hides closes by itself after its time-out.
        call("showLoading", "{}");
        // Robolectric's main looper runs delayed tasks only when its clock is moved, so 31 seconds
        // are skipped to get past the loading time-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
