// Replacement for the SSH hosts the tunnel API logs in to: Apache SSHD on loopback, password login against the users it was given, port forwarding allowed.
package servers.ssh;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshServer {
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final org.apache.sshd.server.SshServer sshd = org.apache.sshd.server.SshServer.setUpDefaultServer();

    /** Listens on 127.0.0.1:port (0: a free port) with a host key made at start. */
    public SshServer(int port) throws IOException {
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> password != null && password.equals(users.get(user)));
        // No shell or command factory is set, so Apache SSHD refuses shell and exec requests and a
        // session can only forward ports, unlike an ordinary SSH host.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    public void addUser(String name, String password) {
        users.put(name, password);
    }

    public int getPort() {
        return sshd.getPort();
    }

    /** Started by OutsideServers: port PAM360_SSH_PORT (default free), users PAM360_SSH_USERS ("name:password,..."). */
    public static String start() throws IOException {
        SshServer server = new SshServer(Integer.parseInt(setting("PAM360_SSH_PORT", "0")));
        for (String user : setting("PAM360_SSH_USERS", "").split(",")) {
            if (user.contains(":")) {
                server.addUser(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
            }
        }
        return "127.0.0.1:" + server.getPort() + " users " + server.users.keySet();
    }

    private static String setting(String name, String def) {
        return System.getProperty(name, System.getenv().getOrDefault(name, def));
    }
}
