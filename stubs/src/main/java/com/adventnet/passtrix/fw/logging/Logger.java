// Stand-in for com.adventnet.passtrix.fw.logging.Logger, the host server's logger (no registry serves it): a thin wrapper over java.util.logging.
package com.adventnet.passtrix.fw.logging;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger delegate;

    private Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void log(Level level, String message) {
        delegate.log(level, message);
    }

    public void log(Level level, String message, Throwable thrown) {
        delegate.log(level, message, thrown);
    }
}
