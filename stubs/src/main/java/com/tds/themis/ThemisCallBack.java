// Stand-in for the TDS Themis crash-reporting SDK (not served): the callback the app hands it.
package com.tds.themis;

public interface ThemisCallBack {
    void onHandleThemisState(int state, String message);

    String getExtraMessage();

    String getExceptionMessage();

    String getExtraMessageEx(String message);
}
