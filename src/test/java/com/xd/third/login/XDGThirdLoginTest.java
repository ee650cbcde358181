package com.xd.third.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.entities.FacebookConfig;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.third.login.isc.IscThirdLoginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XDGThirdLoginTest {

    @Test
    public void moduleInitStartsFacebookWithTheConfiguredAppId() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDConfig config = new XDConfig();
        config.facebookConfig = new FacebookConfig();
        config.facebookConfig.appId = "sce-box-facebook";
        XDConfigManager.getInstance().init(activity, config);

        IscServiceManager.register(IscThirdLoginService.class);
        IscServiceManager.service("XDThirdLogin").method("init").call(activity);

        assertTrue(FacebookSdk.isInitialized());
        assertEquals("sce-box-facebook", FacebookSdk.getApplicationId());
    }
}
