// Stand-in for com.maverick.ssh2.Ssh2Context (SSH client library no registry serves): chooses whether the Apache SSHD client offers encrypt-then-MAC algorithms.
package com.maverick.ssh2;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.mac.Mac;

public class Ssh2Context {
    private final SshClient client;
    private final List<NamedFactory<Mac>> allMacs;

    public Ssh2Context(SshClient client) {
        this.client = client;
        this.allMacs = client.getMacFactories();
    }

    public void enableETM() {
        client.setMacFactories(allMacs);
    }

    public void disableETM() {
        client.setMacFactories(allMacs.stream().filter(m -> !m.getName().contains("-etm@")).collect(Collectors.toList()));
    }
}
