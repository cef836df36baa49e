// Stand-in for com.adventnet.passtrix.client.action.HandshakeManager, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.action;

public class HandshakeManager {

    public static int getNextPort() {
        throw new UnsupportedOperationException("HandshakeManager.getNextPort");
    }

    public static void addFreePort(int port) {
        throw new UnsupportedOperationException("HandshakeManager.addFreePort");
    }
}
