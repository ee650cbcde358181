/*
 * Shared constants: the "LoginEntry" key, the "more" marker, and integer widths, heights, margins,
 * counts and a scale for alert dialogs, login dialogs and the logo; the code shown does not state
 * their units.
 */
package com.xd.intl.account.base;

public interface AccountConstants {
    String LOGIN_ENTRY_KEY = "LoginEntry";
    String MORE = "more";
    int ALERT_DIALOG_WIDTH = 300;
    int ALERT_DIALOG_HEIGHT = 200;
    int ALERT_DIALOG_CONTENT_HEIGHT = 132;

    int LOGIN_PADDING = 8;
    int SCALE = 3;
    int LOGIN_HOR_CIR = 28;
    int HOR_LOGIN_COUNT = 5;
    int LOGIN_VER_MARGIN = 16;
    int VER_LOGIN_MARGIN_TOP = 50;
    int VER_LOGIN_COUNT = 2;
    int LOGIN_VER_HEIGHT = 40;
    int LOGIN_DIALOG_LAND_WIDTH = 360;
    int LOGIN_DIALOG_PORT_HEIGHT = 260;
    int LOGIN_VER_WIDTH = 248;

    int LOGO_WIDTH = 62;
    int LOGO_HEIGHT = 14;
}
