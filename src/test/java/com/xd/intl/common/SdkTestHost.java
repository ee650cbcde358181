package com.xd.intl.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tds.tapdb.sdk.TapDB;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.HostManager;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.stub.backend.XDBackend;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the SDK's tests share: a fresh SDK over the backend stand-in, and a wait that runs the main
 * looper while background replies arrive.
 */
public final class SdkTestHost implements AutoCloseable {
    public final XDBackend backend;
    public final Activity activity;

    /** configFile: "XDConfig.json" (Global) or "XDConfig_CN.json"; the agreement UI is off. */
    public SdkTestHost(String configFile) throws IOException, ReflectiveOperationException {
        backend = new XDBackend();
        // Both config files' client ids get a game. The Global one carries an app id, a region,
        // and agreement version 2, served from this backend's /agreement.
        backend.addGame("sce-box-global", JsonParser.parseString("{\"appId\":\"app-global\",\"region\":\"SG\","
                + "\"agreementConfig\":{\"agreementUrl\":\"" + backend.url() + "/agreement\","
                + "\"agreementRegion\":\"SG\",\"agreementVersion\":\"2\"}}").getAsJsonObject());
        backend.addGame("sce-box-cn", new JsonObject());
        HostManager.getInstance().setHost(backend.url());
        // Replaces the SDK's singleton core through reflection, so state from earlier tests in the
        // same JVM does not carry over.
        Field instance = AbstractTDS.Holder.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, new XDCommonCore());
        EnvHelper.updateConfigFileName(configFile);
        EnvHelper.setAgreementUIEnable(false);
        EnvHelper.setLogDebuggable(false);
        TapDB.getRecords().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LifeUtil.init(activity);
        // Drops any token an earlier test saved.
        GlobalUserStore.INSTANCE.clearToken();
    }

    public static void await(BooleanSupplier done) {
        // The wait fails the test after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Replies posted to the main looper only run when it is idled. Without this, callbacks
            // never fire and every wait times out.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The SDK stays pointed at this machine: replies still on their way find the port closed. */
    @Override
    public void close() {
        backend.close();
    }
}
