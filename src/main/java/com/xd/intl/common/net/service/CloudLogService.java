/*
 * Declares a Retrofit endpoint that posts a prepared request body to the log track path, with the
 * API version as a query parameter, and emits the response reactively.
 */
package com.xd.intl.common.net.service;

import com.taptap.reactor.Observable;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.POST;

public interface CloudLogService {
  @POST("/logstores/sdk6-test/track?APIVersion=0.6.0")
  Observable<Object> uploadLog(@Body RequestBody body);
}
