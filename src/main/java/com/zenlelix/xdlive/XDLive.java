/*
 * Static entry points that open and close a single live page and pass function calls through to
 * InvokeFuncService. Each openXDLive overload first dismisses any page still held in homeFragment,
 * then, when XDSDK.isLoggedIn() is true, builds a new HomeFragment with the app id and access
 * token as arguments and shows it under the tag "home". The page is given a wrapper callback that
 * forwards open and close events to the static callback and clears homeFragment when that same
 * page closes. invokeFunc and invokeFun adapt the service's JSON replies to a JSON or a string
 * listener.
 */
package com.zenlelix.xdlive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.view.HomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class XDLive {
    /**
     * Passed unchanged to HomeFragment.setXDLiveOrientation by the four-argument openXDLive; the
     * other overloads never set an orientation.
     */
    public static final int XDLiveOrientationDefault = 0;
    public static final int XDLiveOrientationPortrait = 1;
    public static final int XDLiveOrientationLandscape = 2;

    /**
     * Read each time an event fires rather than when the page is built, so setCallback takes
     * effect even for a page already open; null means events are dropped.
     */
    private static XDLiveCallback callback;
    /**
     * The page most recently shown, or null once it has closed or closeXDLive ran; open and close
     * both use it to dismiss the old page.
     */
    private static HomeFragment homeFragment;

    public interface XDLiveCallback {
        void onXDLiveOpen();
        void onXDLiveClosed();
    }

    public interface FuncResultListener {
        void onResult(JSONObject result);
    }

    public interface FunResultStringListener {
        void onResult(String result);
    }

    public static void setCallback(XDLiveCallback cb) {
        callback = cb;
    }

    /**
     * open zenlelix live
     *
     * @param context activity context
     * @param appID zenlelix app id
     */
    public static void openXDLive(Context context, String appID) {
        // The context is cast to Activity here and below, so passing any other Context throws
        // ClassCastException.
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            // The old page closes and puts its orientation back before the new one is created.
            ((Activity)context).getFragmentManager().executePendingTransactions();
        }
        // The old page is dismissed before this check, so calling open while logged out still
        // closes an open page and then only logs.
        if (XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            // Captured so the close handler can tell whether homeFragment still points at this
            // page or at a newer one.
            final HomeFragment page = homeFragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    // Clears the static reference so a later open or close does not dismiss a page
                    // that is already gone; a page replaced by a newer one leaves the newer one's.
                    if (homeFragment == page) {
                        homeFragment = null;
                    }
                }
            });
            Bundle arguments = new Bundle();
            arguments.putString("app_id", appID);
            // The token is read once, at open time, and handed to the page through its arguments.
            arguments.putString("token", XDSDK.getAccessToken());
            homeFragment.setArguments(arguments);
            homeFragment.show(((Activity)context).getFragmentManager(), "home");
        } else {
            Log.e("XDLive", "Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * open zenlelix live
     *
     * @param context activity context
     * @param appID zenlelix app id
     * @param url live home url
     */
    public static void openXDLive(Context context, String appID, String url) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            ((Activity)context).getFragmentManager().executePendingTransactions();
        }
        if (XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            final HomeFragment page = homeFragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == page) {
                        homeFragment = null;
                    }
                }
            });
            Bundle arguments = new Bundle();
            arguments.putString("app_id", appID);
            arguments.putString("token", XDSDK.getAccessToken());
            // A null or empty url is left out entirely, so the page sees no "url" key at all
            // rather than an empty one.
            if (url != null && url.length() > 0) {
                arguments.putString("url", url);
            }
            homeFragment.setArguments(arguments);
            homeFragment.show(((Activity)context).getFragmentManager(), "home");
        } else {
            Log.e("XDLive", "Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * open zenlelix live
     *
     * @param context activity context
     * @param appID zenlelix app id
     * @param url live home url
     * @param orientation XDLive page orientation
     */
    public static void openXDLive(Context context, String appID, String url, int orientation) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            ((Activity)context).getFragmentManager().executePendingTransactions();
        }
        if (XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            final HomeFragment page = homeFragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == page) {
                        homeFragment = null;
                    }
                }
            });
            Bundle arguments = new Bundle();
            arguments.putString("app_id", appID);
            arguments.putString("token", XDSDK.getAccessToken());
            if (url != null && url.length() > 0) {
                arguments.putString("url", url);
            }
            homeFragment.setArguments(arguments);
            // The orientation is set after the arguments and before show, so it is in place before
            // the page is displayed.
            homeFragment.setXDLiveOrientation(orientation);
            homeFragment.show(((Activity)context).getFragmentManager(), "home");
        } else {
            Log.e("XDLive", "Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * close zenlelix live page
     */
    public static void closeXDLive() {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            // Cleared here right away; when the page later reports closed, its identity check no
            // longer matches and the reference is left alone.
            homeFragment = null;
        }
    }

    /**
     * A null params is only logged by InvokeFuncService and the listener never hears back;
     * listener must be non-null for any reply.
     */
    public static void invokeFunc(JSONObject params, final FuncResultListener listener) {
        InvokeFuncService.INSTANCE.invoke(params, new InvokeFuncService.OnFuncCallbackListener() {
            @Override
            public void onFuncCallback(JSONObject result) {
                listener.onResult(result);
            }
        });
    }

    public static void invokeFun(String callbackID, String params, final FunResultStringListener listener) {
        try {
            // The text must parse as a JSON object; callbackID is used only on the failure path,
            // so a successful call's reply carries whatever the handler puts in it.
            JSONObject json = new JSONObject(params);
            InvokeFuncService.INSTANCE.invoke(json, new InvokeFuncService.OnFuncCallbackListener() {
                @Override
                public void onFuncCallback(JSONObject result) {
                    // A null result reaches the string listener as an empty string.
                    listener.onResult(result == null ? "" : result.toString());
                }
            });
        } catch (JSONException e) {
            // For example params "abc" produce
            // {"unity_callback_id":callbackID,"status":-1,"msg":"illegal params"}.
            JSONObject result = new JSONObject();
            try {
                result.put("unity_callback_id", callbackID);
                result.put("status", -1);
                result.put("msg", "illegal params");
                listener.onResult(result.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
