// Stand-in for the AppsFlyer SDK's conversion listener (an attribution service's callback); the
// stand-in keeps it and never calls it, as no attribution server is reached.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
