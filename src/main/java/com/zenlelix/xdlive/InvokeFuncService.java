/*
 * Routes JSON function calls from the XDLive entry points to whatever handlers have been
 * registered. The single enum instance owns a handler list that addFuncHandler and removeHandler
 * change, and invoke hands the same params and listener to each handler in the order they were
 * added. When no handler is registered, invoke answers at once with a failure result, so callers
 * always get a reply unless params is null.
 */
package com.zenlelix.xdlive;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum InvokeFuncService {
    INSTANCE;

    /**
     * Duplicates are allowed, so a handler added twice runs twice per call, and removeHandler
     * drops only the first match; adding or removing from inside onInvoke makes the running loop
     * throw ConcurrentModificationException.
     */
    private final List<FuncHandler> funcHandlers;

    InvokeFuncService() {
        this.funcHandlers = new ArrayList<FuncHandler>();
    }

    public void addFuncHandler(FuncHandler handler) {
        this.funcHandlers.add(handler);
    }

    public void removeHandler(FuncHandler handler) {
        this.funcHandlers.remove(handler);
    }

    public void invoke(JSONObject params, OnFuncCallbackListener listener) {
        // A null request is only logged and the listener is never called.
        if (params == null) {
            Log.e("InvokeFuncService", "null params");
        } else {
            if (this.funcHandlers.size() > 0) {
                for (FuncHandler handler : funcHandlers) {
                    handler.onInvoke(params, listener);
                }
            } else {
                // A missing id becomes 0; for example params {"id":7} produce
                // {"id":7,"status":-1,"msg":"not ready"}.
                long id = params.optLong("id", 0);
                JSONObject result = new JSONObject();
                try {
                    result.put("id", id);
                    result.put("status", -1);
                    result.put("msg", "not ready");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onFuncCallback(result);
            }
        }
    }

    public interface FuncHandler {
        void onInvoke(JSONObject params, OnFuncCallbackListener listener);
    }

    public interface OnFuncCallbackListener {
        void onFuncCallback(JSONObject result);
    }
}
