// Stand-in for com.adventnet.passtrix.websocket.utils.PMPWebSocketManager, the host server's websocket endpoints, not served by any registry.
package com.adventnet.passtrix.websocket.utils;

public class PMPWebSocketManager {
    /** The host registers its websocket endpoints here; no job of this module uses them, so there is nothing to register. */
    public void initialize() {
    }
}
