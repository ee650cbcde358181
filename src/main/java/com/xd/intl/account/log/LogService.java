/*
 * Declares a POST to the tds-sdk-logs track path that sends a prebuilt body and emits the reply as
 * a String.
 */
package com.xd.intl.account.log;

import com.taptap.reactor.Observable;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.POST;

public interface LogService {

    @POST("/logstores/tds-sdk-logs/track")
    Observable<String> uploadLog(@Body RequestBody body);
}
