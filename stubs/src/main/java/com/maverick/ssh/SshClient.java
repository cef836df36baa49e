// Stand-in for com.maverick.ssh.SshClient (SSH client library no registry serves): one Apache SSHD client session.
package com.maverick.ssh;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.client.auth.password.PasswordIdentityProvider;
import org.apache.sshd.client.session.ClientSession;

public class SshClient {
    private static final Logger LOG = Logger.getLogger(SshClient.class.getName());
    private final org.apache.sshd.client.SshClient client;
    private final ClientSession session;

    SshClient(org.apache.sshd.client.SshClient client, ClientSession session) {
        this.client = client;
        this.session = session;
    }

    public ClientSession getSession() {
        return session;
    }

    /** A rejected password leaves the client unauthenticated and disconnected; it does not throw. */
    public void authenticate(PasswordAuthentication pwd) {
        // Maverick's authenticate returns an int result code such as SshAuthentication.COMPLETE;
        // this stub returns nothing, so the outcome shows only through isAuthenticated.
        try {
            session.setPasswordIdentityProvider(PasswordIdentityProvider.wrapPasswords(pwd.getPassword()));
            session.auth().verify(SshConnector.TIMEOUT_MS);
        } catch (IOException e) {
            LOG.log(Level.FINE, "SSH password authentication failed", e);
            disconnect();
        }
    }

    public boolean isAuthenticated() {
        return session.isAuthenticated();
    }

    public boolean isConnected() {
        return session.isOpen();
    }

    public void disconnect() {
        session.close(true);
        client.stop();
    }
}
