// Stand-in for com.maverick.ssh.SshClientConnector (SSH client library no registry serves): only imported by the module, no member is called.
package com.maverick.ssh;

public interface SshClientConnector {
}
