// Stand-in for com.sshtools.net.ForwardingClient (SSH client library no registry serves): local port forwards over an Apache SSHD session.
package com.sshtools.net;

import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.common.util.net.SshdSocketAddress;

public class ForwardingClient {
    private final SshClient ssh;
    private final Map<String, SshdSocketAddress> listeners = new HashMap<>();

    public ForwardingClient(SshClient ssh) {
        this.ssh = ssh;
    }

    /** A listener that cannot be bound fails with a message containing "Failed to local forwarding server". */
    public synchronized void startLocalForwarding(String bindAddress, int port, String host, int hostPort) throws SshException {
        if (!ssh.isConnected()) {
            throw new SshException("The SSH connection is closed", null);
        }
        // Apache SSHD closes the session's whole forwarder when a bind fails, so the port is tried first.
        try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName(bindAddress))) {
            // bindable; closed again at once
        } catch (IOException e) {
            throw new SshException("Failed to local forwarding server " + bindAddress + ":" + port + " - " + e.getMessage(), e);
        }
        try {
            SshdSocketAddress bound = ssh.getSession().startLocalPortForwarding(new SshdSocketAddress(bindAddress, port), new SshdSocketAddress(host, hostPort));
            listeners.put(bindAddress + ":" + port, bound);
        } catch (IOException | RuntimeException e) {
            throw new SshException("Local forwarding " + bindAddress + ":" + port + " failed - " + e.getMessage(), e);
        }
    }

    /** Closes the listener; Apache SSHD leaves connections already accepted on it open, whatever killActiveTunnels says. */
    public synchronized void stopLocalForwarding(String bindAddress, int port, boolean killActiveTunnels) throws SshException {
        SshdSocketAddress bound = listeners.remove(bindAddress + ":" + port);
        if (bound == null) {
            throw new SshException("No local forwarding on " + bindAddress + ":" + port, null);
        }
        try {
            ssh.getSession().stopLocalPortForwarding(bound);
        } catch (IOException e) {
            throw new SshException("Failed to stop local forwarding on " + bindAddress + ":" + port + " - " + e.getMessage(), e);
        }
    }
}
