// Stand-in for com.sshtools.net.SocketTransport (SSH client library no registry serves): the host and port SshConnector.connect dials.
package com.sshtools.net;

public class SocketTransport {
    private final String host;
    private final int port;

    public SocketTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
