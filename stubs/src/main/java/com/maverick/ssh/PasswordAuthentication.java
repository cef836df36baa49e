// Stand-in for com.maverick.ssh.PasswordAuthentication (SSH client library no registry serves): the password for SshClient.authenticate.
package com.maverick.ssh;

public class PasswordAuthentication {
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
