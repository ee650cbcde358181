/*
 * Checks that the share builder from TDSGlobalShareComponent.INSTANCE opens the right intent for
 * LINE and for Twitter, and reports the outcome to an XDGShareCallback. The callback adds one word
 * per outcome to results, so each test compares the whole sequence as a string such as
 * "[success]". A LINE share is observed by idling the main looper, taking the intent started for a
 * result from the shadow activity, and feeding a result back. A Twitter share goes through
 * TwitterShareActivity, which the test builds itself from the started intent because Robolectric
 * only records started activities and does not launch them.
 */
package com.xd.intl.common.component.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xd.intl.common.component.share.bridge.TwitterShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TDSGlobalShareComponentTest {

    private Activity activity;
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private final XDGShareCallback callback = new XDGShareCallback() {
        @Override
        public void shareSuccess() {
            results.add("success");
        }

        @Override
        public void shareFailed(String msg) {
            results.add("failed");
        }

        @Override
        public void shareCancel() {
            results.add("cancel");
        }
    };

    @Before
    public void setUp() {
        // A fully set-up activity lets its shadow record every intent started from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shares to LINE, returns from LINE and gives the intent LINE was opened with. */
    private Intent shareToLineAndReturn(ShareTask task) {
        task.share(XDGShareType.LINE, callback);
        // The share is carried out through the main looper, so the looper is idled before the
        // started intent is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result fed back is RESULT_CANCELED with no data, yet both LINE tests expect success,
        // so returning from LINE counts as a successful share whatever the result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        return started.intent;
    }

    @Test
    public void lineSharesEncodedTextAndReportsSuccess() {
        Intent intent = shareToLineAndReturn(TDSGlobalShareComponent.INSTANCE.share(activity)
                .addDescription("https://game.example", "Join me & win"));

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The text is percent-encoded (space becomes %20 and & becomes %26), and the link passed
        // to addDescription does not appear in the LINE URL.
        assertEquals("line://msg/text/Join%20me%20%26%20win", intent.getDataString());
        assertEquals("[success]", results.toString());
    }

    @Test
    public void lineSharesImageAndReportsSuccess() {
        Intent intent = shareToLineAndReturn(TDSGlobalShareComponent.INSTANCE.share(activity)
                .setImageUri(Uri.parse("content://shots/1.png")));

        assertEquals("line://msg/image/content://shots/1.png", intent.getDataString());
        assertEquals("[success]", results.toString());
    }

    @Test
    public void twitterShareOpensTwitterAndAnswersTheCallback() {
        TDSGlobalShareComponent.INSTANCE.share(activity)
                .addDescription("https://game.example", "Join me")
                .setImageUri(Uri.parse("content://shots/1.png"))
                .share(XDGShareType.TWITTER, callback);
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The share first starts TwitterShareActivity inside the app rather than opening Twitter
        // directly.
        assertEquals(TwitterShareActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built with the started intent so that its extras reach it; setup() runs
        // its creation, which starts the send intent.
        TwitterShareActivity bridge = Robolectric.buildActivity(TwitterShareActivity.class, started).setup().get();
        ShadowActivity.IntentForResult send = shadowOf(bridge).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, send.intent.getAction());
        assertEquals("com.twitter.android", send.intent.getPackage());
        // The text is the description, a space, then the link.
        assertEquals("Join me https://game.example", send.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://shots/1.png"), send.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // No callback has fired yet, because the result is only reported once the send activity
        // returns.
        assertEquals("[]", results.toString());

        // Returning RESULT_OK reports success and finishes the intermediate activity.
        shadowOf(bridge).receiveResult(send.intent, Activity.RESULT_OK, null);
        assertEquals("[success]", results.toString());
        assertTrue(bridge.isFinishing());
    }
}
