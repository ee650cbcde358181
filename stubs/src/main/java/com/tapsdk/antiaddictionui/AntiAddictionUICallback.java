// Stand-in for the maker's anti-addiction UI kit: hears each startup or session code.
package com.tapsdk.antiaddictionui;

import java.util.Map;

public interface AntiAddictionUICallback {
    void onCallback(int code, Map<String, Object> extras);
}
