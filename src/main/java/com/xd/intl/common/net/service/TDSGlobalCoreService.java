/*
 * Retrofit endpoints for the SDK's init configuration and for agreement confirmation, each
 * returning an Observable of the parsed body. Two methods share the config path and differ only in
 * whether client id, language and country are sent as explicit query parameters; the third posts
 * an agreement confirmation and parses the result.
 */
package com.xd.intl.common.net.service;

import com.taptap.reactor.Observable;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.GET;
import com.taptap.skynet.retrofit2.http.POST;
import com.taptap.skynet.retrofit2.http.Query;
import com.xd.intl.common.config.XDGServerConfig;
import com.xd.intl.common.entities.AgreementConfirmParam;
import com.xd.intl.common.entities.AgreementConfirmResult;

public interface TDSGlobalCoreService {

  @GET("/api/init/v1/config")
  Observable<XDGServerConfig> fetchTDSCoreConfig();

  @GET("/api/init/v1/config")
  Observable<XDGServerConfig> fetchConfigWithoutCommonParams(
      @Query("clientId") String clientId,
      @Query("sdkLang") String sdkLang,
      @Query("countryCode") String countryCode);

  @POST("/api/account/v1/agreement/confirm")
  Observable<AgreementConfirmResult> uploadAgreementConfirm(@Body AgreementConfirmParam param);
}
