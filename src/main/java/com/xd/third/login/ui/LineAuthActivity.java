package com.xd.third.login.ui;

/**
 * LINE sign-in page; reports on the "line" channel, where success is 1.
 */
public class LineAuthActivity extends BackendAuthActivity {

    public final static String LINE_AUTH_TOKEN = "xdg_line_token";
    public final static String LINE_AUTH_SECRET = "xdg_line_secret";
    public final static int LINE_AUTH_SUCCESS = 1;
    public final static int LINE_AUTH_FAIL = 0;
    public final static int LINE_AUTH_CANCEL = -1;

    public LineAuthActivity() {
        super("line", LINE_AUTH_TOKEN, LINE_AUTH_SECRET, LINE_AUTH_SUCCESS, LINE_AUTH_FAIL, LINE_AUTH_CANCEL);
    }
}
