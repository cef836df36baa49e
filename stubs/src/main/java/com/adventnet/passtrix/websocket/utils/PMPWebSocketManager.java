// Stand-in for com.adventnet.passtrix.websocket.utils.PMPWebSocketManager, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.websocket.utils;

public class PMPWebSocketManager {
    public void initialize() {
        throw new UnsupportedOperationException("PMPWebSocketManager.initialize");
    }
}
