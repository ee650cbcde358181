/*
 * Bridge activity that starts the Twitter app's send screen with text built from the message and
 * link, attaching an image when one is given, then relays the outcome as a broadcast and finishes.
 * onCreate starts the share, onActivityResult maps the returned result code, and answer sends the
 * broadcast and closes the activity, so a listener on the share broadcast hears either success or
 * failure.
 */
package com.xd.intl.common.component.share.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xd.intl.common.component.share.TwitterShareTaskImpl;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;

/**
 * Opens the Twitter app's share screen with the message, link and image that TwitterShareTaskImpl
 * put in the extras, and reports exactly one result on TWITTER_SHARE_BROADCAST.
 */
public class TwitterShareActivity extends Activity {

    public static final String EXTRA_MESSAGE = "message_extra_params";
    public static final String EXTRA_URI = "uri_extra_params";
    public static final String EXTRA_IMAGE_URI = "image_uri_extra_params";
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    /**
     * Lets onActivityResult tell this share's result apart from any other request.
     */
    private static final int REQUEST_SHARE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent extras = getIntent();
        String message = extras.getStringExtra(EXTRA_MESSAGE);
        String uri = extras.getStringExtra(EXTRA_URI);
        String imageUri = extras.getStringExtra(EXTRA_IMAGE_URI);

        // The link goes after the message, as Twitter shows it at the end of the tweet.
        String text = TextUtils.isEmpty(message) ? uri
                : TextUtils.isEmpty(uri) ? message : message + " " + uri;
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(TWITTER_PACKAGE)
                .putExtra(Intent.EXTRA_TEXT, text);
        if (imageUri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        try {
            startActivityForResult(intent, REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            // The Twitter app is not installed.
            answer(TwitterShareTaskImpl.TWITTER_SHARE_FAIL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            // Any result other than RESULT_OK, including RESULT_CANCELED when the user backs out,
            // counts as failure.
            answer(resultCode == RESULT_OK ? TwitterShareTaskImpl.TWITTER_SHARE_SUCCESS
                    : TwitterShareTaskImpl.TWITTER_SHARE_FAIL);
        }
    }

    /**
     * Sends the code to listeners of the share broadcast, then finishes so the activity does not
     * stay on the back stack.
     */
    private void answer(int resultCode) {
        SimpleLocalBroadcastManager.getBroadCastManager(TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST)
                .sendBroadcast(resultCode);
        finish();
    }
}
