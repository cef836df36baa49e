// Stand-in for com.maverick.ssh.SshConnector (SSH client library no registry serves): opens SSH2 sessions through the Apache SSHD client.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;

import java.io.IOException;
import java.util.List;

import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

public class SshConnector {
    public static final int SSH2 = 2;
    static final long TIMEOUT_MS = 30000L;

    private final org.apache.sshd.client.SshClient client;
    private final Ssh2Context context;

    private SshConnector() {
        client = org.apache.sshd.client.SshClient.setUpDefaultClient();
        // Password authentication only, no host key check, no ~/.ssh configuration or keys.
        client.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE));
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
        client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        context = new Ssh2Context(client);
    }

    public static SshConnector createInstance() {
        return new SshConnector();
    }

    public Ssh2Context getContext(int version) throws SshException {
        if (version != SSH2) {
            throw new SshException("Only SSH2 is supported", null);
        }
        return context;
    }

    /** Connects (not yet authenticated); each connector serves one connection and stops with it. */
    public SshClient connect(SocketTransport transport, String username) throws SshException {
        try {
            client.start();
            ClientSession session = client.connect(username, transport.getHost(), transport.getPort()).verify(TIMEOUT_MS).getSession();
            return new SshClient(client, session);
        } catch (IOException e) {
            client.stop();
            throw new SshException("Failed to connect to " + transport.getHost() + ":" + transport.getPort() + ": " + e.getMessage(), e);
        }
    }
}
