// Stand-in for com.maverick.ssh.SshException (SSH client library no registry serves): the failure the stand-in SSH classes raise.
package com.maverick.ssh;

public class SshException extends Exception {
    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
