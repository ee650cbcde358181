/*
 * Finishes TapSDK setup: it subscribes login tracking to the RxBus event stream, validates
 * TapConfig, fills in a default TapDBConfig, initializes the common GUID helper and localization,
 * and registers trackers. initTapSDKOther installs the listener first, so the subscription exists
 * even when validation later throws; any such exception is logged and not rethrown. regionType
 * selects the tracker endpoints and decides whether an extra network tracker is registered.
 */
package com.xd.intl.common.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tapsdk.bootstrap.tracker.LoginTrackerHelper;
import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;
import com.taptap.sdk.tracker.event.AuthorizationProfileEvent;
import com.taptap.sdk.tracker.event.AuthorizationTokenEvent;
import com.tds.common.entities.TapConfig;
import com.tds.common.entities.TapDBConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.reactor.RxBus;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.tracker.TdsTrackerConfig;
import com.tds.common.tracker.TdsTrackerManager;
import com.tds.common.utils.Preconditions;

public class TapInitHelper {
    private static final String MOMENT_COMPONENT = "moment_model";
    private static final String FRIENDS_COMPONENT = "friends_model";
    private static final String TAPDB_COMPONENT = "tapdb_model";
    private static final String FRIENDS_UI_COMPONENT = "friends_ui_model";
    private static final String ACHIEVEMENT_COMPONENT = "achievement_model";

    public static final String TRACKER_ENDPOINT_DOMESTIC = "openlog.taptap.com";
    public static final String TRACKER_ENDPOINT_IO = "openlog.tap.io";

    public static void initTapSDKOther(Activity activity, TapConfig tapConfig) {
        try {
            initTrackerListener();
            initOtherComponent(activity, tapConfig);
        } catch (Exception e) {
            TDSLogger.e("init TapSDK error: " + e.getMessage());
        }
    }

    private static boolean isComponentLoaded(Activity activity, String componentName) {
        // Maps a component name to the manifest meta-data key that flags it; any unknown name
        // returns false before the package manager is queried.
        String loadKey;
        if (componentName.equals(MOMENT_COMPONENT)) {
            loadKey = "com.tapsdk.moment.loader";
        } else if (componentName.equals(FRIENDS_COMPONENT)) {
            loadKey = "com.tapsdk.friends.loader";
        } else if (componentName.equals(TAPDB_COMPONENT)) {
            loadKey = "com.tapsdk.tapdb.loader";
        } else if (componentName.equals(FRIENDS_UI_COMPONENT)) {
            loadKey = "com.tapsdk.friends.ui.loader";
        } else if (componentName.equals(ACHIEVEMENT_COMPONENT)) {
            loadKey = "com.tapsdk.achievement.loader";
        } else {
            return false;
        }
        try {
            ApplicationInfo appInfo = activity.getApplication().getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // getBoolean returns false for a missing key; if the app has no meta-data at all,
            // metaData is null and the exception path returns false.
            return appInfo.metaData.getBoolean(loadKey);
        } catch (Exception e) {
            TDSLogger.e("isComponentLoaded getMetaData error:" + e.getClass().getSimpleName());
            return false;
        }
    }

    private static void initTrackerListener() {
        try {
            // Each call adds another subscriber, so calling initTapSDKOther twice would forward
            // every event twice.
            RxBus.getInstance().toObservable().subscribe(new Action1<Object>() {
                @Override
                public void call(Object data) {
                    // Catching here keeps a failing handler from reaching the stream, where it
                    // would end the subscription and stop all later events.
                    try {
                        // Only the four authorization event types are forwarded; any other object
                        // on the bus is ignored.
                        if (data instanceof AuthorizationOpenEvent) {
                            LoginTrackerHelper.authorizationOpen((AuthorizationOpenEvent) data);
                        } else if (data instanceof AuthorizationBackEvent) {
                            LoginTrackerHelper.authorizationBack((AuthorizationBackEvent) data);
                        } else if (data instanceof AuthorizationTokenEvent) {
                            LoginTrackerHelper.authorizationToken();
                        } else if (data instanceof AuthorizationProfileEvent) {
                            LoginTrackerHelper.authorizationProfile();
                        }
                    } catch (Throwable e) {
                        TDSLogger.e(e.getMessage());
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });
        } catch (Throwable e) {
            TDSLogger.e(e.getMessage());
        }
    }

    private static void initOtherComponent(Activity activity, TapConfig tapConfig) {
        // A failed check throws, and initTapSDKOther catches it, so nothing after the failing
        // check runs: no GUID, localization or tracker setup.
        Preconditions.checkNotNull(activity.getApplicationContext(), "context cannot be null");
        Preconditions.checkNotNull(tapConfig, "TapConfig cannot be null");
        Preconditions.checkStringNotEmpty(tapConfig.clientId, "TapConfig \"clientId\" filed cannot be empty");
        Preconditions.checkStringNotEmpty(tapConfig.clientToken, "TapConfig \"clientToken\" filed cannot be empty");
        // A missing channel or game version is only logged, while a null tapDBConfig is replaced,
        // so tapConfig always leaves this method with a non-null tapDBConfig.
        if (tapConfig.tapDBConfig != null) {
            if (TextUtils.isEmpty(tapConfig.tapDBConfig.getChannel())) {
                TDSLogger.i("TapConfig channel is empty");
            }
            if (TextUtils.isEmpty(tapConfig.tapDBConfig.getGameVersion())) {
                TDSLogger.i("TapConfig gameVersion is empty");
            }
        } else {
            tapConfig.tapDBConfig = new TapDBConfig();
        }
        // Fully qualified because this package has its own GUIDHelper, whose init also takes a
        // client id.
        com.tds.common.utils.GUIDHelper.INSTANCE.init(activity.getApplicationContext());
        // The last argument is true only when regionType is 0.
        LocalizeManager.configSDKLocalize("TapSDK", activity, "bootstrap_lang.json", tapConfig.regionType == 0);
        initTrackerManager(activity, tapConfig);
    }

    private static void initTrackerManager(Activity activity, TapConfig tapConfig) {
        // This initializes the tds common SP, not this package's SP, and only if it is not already
        // initialized; it must happen before the trackers are built.
        if (!com.tds.common.utils.SP.inited()) {
            com.tds.common.utils.SP.initialize(activity);
        }
        try {
            // Example: regionType 1 registers a type 3 network tracker and a type 0 user-event
            // tracker, both on TRACKER_ENDPOINT_IO. regionType 0 registers only the user-event
            // tracker on TRACKER_ENDPOINT_DOMESTIC, and any other value registers only the
            // user-event tracker on TRACKER_ENDPOINT_IO.
            if (tapConfig.regionType == 1) {
                TDSLogger.i("begin init networkTrackerManager");
                TdsTrackerConfig networkTrackerConfig = new TdsTrackerConfig.Builder()
                        .withTrackerType(3)
                        .withAccessKeyId(tapConfig.clientId)
                        .withAccessKeySecret(tapConfig.clientToken)
                        .withEndPoint(TRACKER_ENDPOINT_IO)
                        .withProjectName("tds")
                        .withLogStore("sdk-network")
                        .withSdkVersion(31200001)
                        .withSdkVersionName("3.12.0")
                        .build(activity.getApplicationContext());
                TdsTrackerManager.registerTracker(networkTrackerConfig);
            }
            TDSLogger.i("begin init userEventTrackerManager");
            TdsTrackerConfig userEventTrackerConfig = new TdsTrackerConfig.Builder()
                    .withTrackerType(0)
                    .withAccessKeyId(tapConfig.clientId)
                    .withAccessKeySecret(tapConfig.clientToken)
                    .withEndPoint(tapConfig.regionType == 0 ? TRACKER_ENDPOINT_DOMESTIC : TRACKER_ENDPOINT_IO)
                    .withProjectName("tds")
                    .withLogStore("sdk-user-event")
                    .withSdkVersion(31200001)
                    .withSdkVersionName("3.12.0")
                    .build(activity.getApplicationContext());
            TdsTrackerManager.registerTracker(userEventTrackerConfig);

            TDSLogger.i("initTrackerManager completed");
        } catch (Exception e) {
            TDSLogger.e("initTrackerManager:" + e.getMessage());
        }
    }

}
