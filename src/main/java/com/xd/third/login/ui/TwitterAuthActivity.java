package com.xd.third.login.ui;

/**
 * Twitter sign-in page; reports on the "twitter" channel, where success is 0.
 */
public class TwitterAuthActivity extends BackendAuthActivity {

    public final static String TWITTER_AUTH_TOKEN = "xdg_twitter_token";
    public final static String TWITTER_AUTH_SECRET = "xdg_twitter_secret";
    public final static int TWITTER_AUTH_SUCCESS = 0;
    public final static int TWITTER_AUTH_FAIL = 1;
    public final static int TWITTER_AUTH_CANCEL = -1;

    public TwitterAuthActivity() {
        super("twitter", TWITTER_AUTH_TOKEN, TWITTER_AUTH_SECRET, TWITTER_AUTH_SUCCESS, TWITTER_AUTH_FAIL, TWITTER_AUTH_CANCEL);
    }
}
