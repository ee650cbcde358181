/*
 * Tests the tracking module as XDGSDK.initWithConfig starts it, using AppsFlyer, Firebase and
 * Adjust classes that record what they receive. Only the first @Before runs init, with a config
 * that enables all three trackers and maps two Adjust events to tokens. The init result and the
 * events seen at init go into static fields for initStartsTheConfiguredTrackers. Every @Before
 * then clears the recorded events, so each test sees only its own calls.
 */
package com.xd.thrid.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.net.HostManager;
import com.xd.intl.common.tracker.XDGTrackerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The tracking module as XDGSDK starts it (manifest meta-data com.xd.third.track.loader) and feeds it. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox: the SDK initializes once per sandbox, and this test needs its tracker config.
@Config(instrumentedPackages = "com.xd.thrid.track")
public class XDThirdTrackTest {

    /**
     * Region CN, TapDB off, an AppsFlyer dev key, Firebase tracking on, and Adjust tokens t-role
     * and t-rev for tds_create_role and TDSG_ADJ_REVENUE.
     */
    private static final String CONFIG = "{\"client_id\":\"c1\",\"region_type\":\"CN\","
            + "\"tapsdk\":{\"client_id\":\"tap\",\"client_token\":\"tok\",\"tapdb\":{\"enable\":false}},"
            + "\"appsflyer\":{\"dev_key\":\"af-dev\"},\"firebase\":{\"enable_track\":true},"
            + "\"adjust\":{\"app_token\":\"adj-app\",\"events\":[{\"event_name\":\"tds_create_role\",\"token\":\"t-role\"},"
            + "{\"event_name\":\"TDSG_ADJ_REVENUE\",\"token\":\"t-rev\"}]}}";

    /** What init did, kept from the one init of this sandbox. */
    private static String initResult;
    private static String eventsAtInit;

    private final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
    private FirebaseAnalytics firebase;

    @Before
    public void initSdkOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        firebase = FirebaseAnalytics.getInstance(activity);
        // initResult is null only before the first init. Later tests reuse the static results and
        // skip init.
        if (initResult == null) {
            // Binds a free port and closes it at once, leaving a port with nothing listening for
            // the SDK's host.
            try (ServerSocket closed = new ServerSocket(0)) {
                // The SDK's own requests after init find nothing listening on this machine.
                HostManager.getInstance().setHost("http://127.0.0.1:" + closed.getLocalPort());
            }
            final List<Boolean> result = new ArrayList<>();
            // The list is read right after the call, so only a callback run during the call is
            // captured; otherwise initResult is [].
            XDGSDK.initWithConfig(activity, new Gson().fromJson(CONFIG, XDConfig.class),
                    (success, message) -> result.add(success));
            initResult = result.toString();
            // Snapshot taken before the clears below.
            eventsAtInit = appsFlyer.events + " " + firebase.events + " " + Adjust.EVENTS;
        }
        appsFlyer.events.clear();
        firebase.events.clear();
        Adjust.EVENTS.clear();
    }

    @Test
    public void initStartsTheConfiguredTrackers() {
        assertEquals("[true]", initResult);
        assertEquals("af-dev", appsFlyer.devKey);
        assertTrue(appsFlyer.started);
        // At init only AppsFlyer has an event: install.
        assertEquals("[install{install=install}] [] []", eventsAtInit);
        assertEquals("adj-app", Adjust.config.appToken);
        assertEquals("production", Adjust.config.environment);
        assertEquals(LogLevel.VERBOSE, Adjust.config.logLevel);
    }

    @Test
    public void eventsFanOutUnderEachTrackersName() {
        XDGSDK.eventCreateRole();
        XDGSDK.trackRole("s1", "r1", "hero", 7);
        XDGSDK.trackEvent("custom_event");
        XDGTrackerManager.getInstance().trackPurchaseEvent("o-1", "gem", "4.99", "USD", "1");

        // Four SDK calls give four AppsFlyer events, each under its AppsFlyer name, in call order.
        assertEquals(4, appsFlyer.events.size());
        assertEquals("af_create_role", appsFlyer.events.get(0).name);
        assertEquals("af_level_achieved", appsFlyer.events.get(1).name);
        // The role level 7 travels as af_level.
        assertEquals(7, appsFlyer.events.get(1).values.get("af_level"));
        assertEquals("custom_event", appsFlyer.events.get(2).name);
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("af_order_id", "o-1");
        purchase.put("af_content_id", "gem");
        purchase.put("af_revenue", "4.99");
        purchase.put("af_currency", "USD");
        purchase.put("af_quantity", "1");
        assertEquals("af_purchase", appsFlyer.events.get(3).name);
        assertEquals(purchase, appsFlyer.events.get(3).values);

        // Firebase skips the purchase event; the role level goes as level_up.
        assertEquals(3, firebase.events.size());
        assertEquals("tds_create_role", firebase.events.get(0).name);
        assertEquals("level_up", firebase.events.get(1).name);
        assertEquals(7L, firebase.events.get(1).params.getLong("level"));
        assertEquals("custom_event", firebase.events.get(2).name);

        // Adjust gets only the configured events, with their tokens and the revenue.
        assertEquals(2, Adjust.EVENTS.size());
        assertEquals("t-role", Adjust.EVENTS.get(0).eventToken);
        AdjustEvent revenue = Adjust.EVENTS.get(1);
        // The revenue event's toString lists token, order id, revenue and currency.
        assertEquals("t-rev order o-1 4.99 USD", revenue.toString());
    }

    @Test
    public void paymentSuccessIsAPurchaseForFirebase() {
        // Sent with an empty property map.
        XDGSDK.trackEvent("tds_payment_success", new HashMap<String, Object>());

        assertEquals("af_purchase", appsFlyer.events.get(0).name);
        // The same event is named af_purchase for AppsFlyer and purchase for Firebase.
        assertEquals("purchase", firebase.events.get(0).name);
    }

    @Test
    public void customerIdReachesAppsFlyer() {
        XDGSDK.setAFCustomerId("player-42");

        assertEquals("player-42", appsFlyer.customerUserId);
    }
}
