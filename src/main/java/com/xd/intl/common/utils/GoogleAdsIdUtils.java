/*
 * Supplies the Google advertising id from three layers: a static field, a preferences entry, and a
 * live AdvertisingIdClient query. getGoogleAdsIdSync checks the first two layers.
 * fetchGoogleAdsIdAsync returns that value at once when present, and otherwise runs the query when
 * subscribed. A non-empty query result is stored in both the static field and the preferences
 * entry, so later calls skip the query.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;

import java.io.IOException;

public class GoogleAdsIdUtils {
    private static final String GOOGLE_ADS_ID = "google_ads_id";
    private static final String GOOGLE_ADS_ID_PREFERENCE = "google_ads_id_preference";
    /**
     * Set only after a successful query; a value found only in preferences is not copied here, so
     * getGoogleAdsIdSync reads preferences on every call until then.
     */
    private static String googleAdsId = "";

    /**
     * 异步获取google_ads_id，如果存在会直接返回
     */
    public static Observable<String> fetchGoogleAdsIdAsync(final Context context) {
        String adId = getGoogleAdsIdSync();
        if (!TextUtils.isEmpty(adId)) {
            return Observable.just(adId);
        }
        // The lookup blocks and runs on whichever thread subscribes, once per subscription to the
        // returned Observable.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // This local shadows the static field, hence the class-qualified assignment below.
                String googleAdsId = "";
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (adInfo != null && !TextUtils.isEmpty(adInfo.getId())) {
                        googleAdsId = adInfo.getId();
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    TDSLogger.e(e.getMessage());
                } catch (Throwable e) {
                    e.printStackTrace();
                    TDSLogger.w(e.getMessage());
                }
                if (!TextUtils.isEmpty(googleAdsId)) {
                    SP.getSP(GOOGLE_ADS_ID_PREFERENCE).putString(GOOGLE_ADS_ID, googleAdsId);
                    GoogleAdsIdUtils.googleAdsId = googleAdsId;
                }
                // Always emits exactly once, with "" on failure, then completes; never calls
                // onError.
                subscriber.onNext(googleAdsId);
                subscriber.onCompleted();
            }
        });
    }

    public static String getGoogleAdsIdSync() {
        if (!TextUtils.isEmpty(googleAdsId)) {
            return googleAdsId;
        }
        SP googleAdsIdSp = SP.getSP(GOOGLE_ADS_ID_PREFERENCE);
        if (googleAdsIdSp.contains(GOOGLE_ADS_ID)) {
            // The default "" only applies if the entry disappears between contains and getString.
            return googleAdsIdSp.getString(GOOGLE_ADS_ID, "");
        }
        return "";
    }

}
