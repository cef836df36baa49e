// Stand-in for com.adventnet.passtrix.mobileapi.PMPAPIPasswordUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mobileapi;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class PMPAPIPasswordUtil {

    private static final PMPAPIPasswordUtil INSTANCE = new PMPAPIPasswordUtil();

    public static PMPAPIPasswordUtil getInstance() {
        return INSTANCE;
    }

    public Map getAccountPasswordMap(Properties details, HttpServletRequest request) {
        throw new UnsupportedOperationException("PMPAPIPasswordUtil.getAccountPasswordMap");
    }
}
