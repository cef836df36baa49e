// Stand-in for com.adventnet.passtrix.client.action.HandshakeManager, a class of the host server that no registry serves: only the members this module calls.
// Hands out local ports from sshtunnel.tunnelapi.start_port (50100) upwards, freed ones first.
package com.adventnet.passtrix.client.action;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.TreeSet;

public class HandshakeManager {
    private static final TreeSet<Integer> FREE = new TreeSet<>();
    private static int next = Integer.parseInt(PasstrixliteUtil.getSystemProperty("sshtunnel.tunnelapi.start_port", "50100").trim());

    public static synchronized int getNextPort() {
        return FREE.isEmpty() ? next++ : FREE.pollFirst();
    }

    public static synchronized void addFreePort(int port) {
        FREE.add(port);
    }
}
