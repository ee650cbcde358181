/*
 * Tests XDLive's page dialog on an activity under Robolectric: opening, replacing and closing it,
 * and the invokeFunc bridge to its page. setUp records the open and closed callbacks in events.
 * tearDown closes any page, runs the main looper and clears the access token, so each test starts
 * logged out. page runs the looper and returns the dialog tagged home only while it is added.
 */
package com.zenlelix.xdlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.xd.xdsdk.XDSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XDLiveTest {
    private final List<String> events = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(Activity.class);
        XDLive.setCallback(new XDLive.XDLiveCallback() {
            @Override
            public void onXDLiveOpen() {
                events.add("open");
            }

            @Override
            public void onXDLiveClosed() {
                events.add("closed");
            }
        });
    }

    @After
    public void tearDown() {
        XDLive.closeXDLive();
        shadowOf(Looper.getMainLooper()).idle();
        XDSDK.setAccessToken(null);
    }

    private DialogFragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        // a page dismissed before it was shown stays known to the FragmentManager, but not added
        DialogFragment page = (DialogFragment) game.getFragmentManager().findFragmentByTag("home");
        return page != null && page.isAdded() ? page : null;
    }

    private List<JSONObject> invoke(String params) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        // Collects each answer that invokeFunc passes back. Tests read index 0 right after the
        // call, so an answer must arrive synchronously.
        XDLive.invokeFunc(new JSONObject(params), results::add);
        return results;
    }

    @Test
    public void openWithALoginShowsThePageWithTheTokenAndCloseClosesIt() {
        // A set access token counts as a login and is appended to the page URL.
        XDSDK.setAccessToken("tok-1");
        XDLive.openXDLive(game, "app-7", "", XDLive.XDLiveOrientationLandscape);
        DialogFragment page = page();
        assertTrue(page.getDialog().isShowing());
        // The empty URL opens the default home page with app_id and token as query parameters.
        assertEquals("https://live.xdlive.example/home?app_id=app-7&token=tok-1",
                shadowOf((WebView) page.getView()).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(Arrays.asList("open"), events);

        // a portrait page replaces it: the landscape page closes first and the portrait applies
        XDLive.openXDLive(game, "app-7", "https://live.test/room/3", XDLive.XDLiveOrientationPortrait);
        page();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        assertEquals(Arrays.asList("open", "closed", "open"), events);
        // a second open replaces the page, even before the first one is shown
        XDLive.openXDLive(game, "app-7", "https://live.test/room/4");
        XDLive.openXDLive(game, "app-7", "https://live.test/room/5");
        // Only the last page remains. room/5 gets the same app_id and token parameters.
        assertEquals("https://live.test/room/5?app_id=app-7&token=tok-1",
                shadowOf((WebView) page().getView()).getLastLoadedUrl());

        XDLive.closeXDLive();
        assertNull(page());
        // Closing resets the orientation to unspecified. Each open was paired with a close: three
        // of each.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
        assertEquals(Arrays.asList("open", "closed", "open", "closed", "open", "closed"), events);
    }

    @Test
    public void closeBeforeThePageIsShownClosesIt() {
        XDSDK.setAccessToken("tok-1");
        XDLive.openXDLive(game, "app-7");
        XDLive.closeXDLive();
        assertNull(page());
    }

    @Test
    public void openWithoutALoginShowsNothing() {
        XDLive.openXDLive(game, "app-7");
        assertNull(page());
        assertTrue(events.isEmpty());
    }

    @Test
    public void invokeFuncReachesTheShownPageAndItsAnswerComesBack() throws Exception {
        // With no page shown, invokeFunc answers at once with status -1 and msg not ready, keeping
        // the caller's id.
        assertEquals("{\"id\":5,\"status\":-1,\"msg\":\"not ready\"}", invoke("{\"id\":5}").get(0).toString());

        XDSDK.setAccessToken("tok-1");
        XDLive.openXDLive(game, "app-7");
        WebView web = (WebView) page().getView();
        List<JSONObject> results = invoke("{\"id\":6,\"func\":\"getRoom\"}");
        // The request is passed to the page's window.xdliveInvoke unchanged.
        assertEquals("window.xdliveInvoke({\"id\":6,\"func\":\"getRoom\"})", shadowOf(web).getLastEvaluatedJavascript());
        Object bridge = shadowOf(web).getJavascriptInterface("XDLive");
        // Calls the bridge's funcResult through reflection with setAccessible, as the page's
        // script would.
        Method funcResult = bridge.getClass().getMethod("funcResult", String.class);
        funcResult.setAccessible(true);
        funcResult.invoke(bridge, "{\"id\":6,\"status\":0,\"room\":\"r1\"}");
        // The page's answer with id 6 reaches the results list of the call that sent id 6.
        assertEquals("r1", results.get(0).getString("room"));

        XDLive.closeXDLive();
        page();
        // After close, invokeFunc answers status -1 again.
        assertEquals(-1, invoke("{\"id\":7}").get(0).getInt("status"));
    }
}
