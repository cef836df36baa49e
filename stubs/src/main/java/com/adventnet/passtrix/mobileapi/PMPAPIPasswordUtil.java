// Stand-in for com.adventnet.passtrix.mobileapi.PMPAPIPasswordUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mobileapi;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class PMPAPIPasswordUtil {

    private static final PMPAPIPasswordUtil INSTANCE = new PMPAPIPasswordUtil();

    public static PMPAPIPasswordUtil getInstance() {
        return INSTANCE;
    }

    /** {PASSWORD: the stored password of details' PASSWDID}. */
    public Map getAccountPasswordMap(Properties details, HttpServletRequest request) {
        return new HashMap<>(Map.of("PASSWORD", PersistenceHandler.getPassword(Long.valueOf(details.getProperty("PASSWDID")))));
    }
}
