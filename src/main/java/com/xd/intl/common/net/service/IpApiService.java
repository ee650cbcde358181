/*
 * Retrofit endpoint that fetches area information as a raw string with one GET.
 */
package com.xd.intl.common.net.service;

import com.taptap.reactor.Observable;
import com.taptap.skynet.retrofit2.http.GET;

public interface IpApiService {
  @GET("/myloc2")
  Observable<String> getAreaInformation();
}
