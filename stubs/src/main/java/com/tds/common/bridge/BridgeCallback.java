// Stand-in for the maker's engine bridge (com.tds.common.bridge): the engine's side of an
// asynchronous answer, a JSON string.
package com.tds.common.bridge;

public interface BridgeCallback {
    void onResult(String result);
}
