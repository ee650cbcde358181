// Stand-in for the maker's engine bridge (com.tds.common.bridge): marks an interface annotated with
// @BridgeService whose @BridgeMethod methods the engine calls.
package com.tds.common.bridge;

public interface IBridgeService {
}
