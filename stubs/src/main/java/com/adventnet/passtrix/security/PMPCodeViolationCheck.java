// Stand-in for com.adventnet.passtrix.security.PMPCodeViolationCheck, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.security;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PMPCodeViolationCheck {
    // True when filePath, normalised, lies inside directory (no path traversal out of it). Only the flags' false value is known here.
    public static boolean isFileAccessAllowed(String directory, String filePath, boolean flag) {
        if (flag) {
            throw new UnsupportedOperationException("PMPCodeViolationCheck.isFileAccessAllowed(flag=true)");
        }
        Path dir = Paths.get(directory).toAbsolutePath().normalize();
        Path file = Paths.get(filePath).toAbsolutePath().normalize();
        return !file.equals(dir) && file.startsWith(dir);
    }

    public static boolean isFileAccessAllowed(String directory, String filePath, boolean flag1, boolean flag2) {
        if (flag2) {
            throw new UnsupportedOperationException("PMPCodeViolationCheck.isFileAccessAllowed(flag2=true)");
        }
        return isFileAccessAllowed(directory, filePath, flag1);
    }
}
