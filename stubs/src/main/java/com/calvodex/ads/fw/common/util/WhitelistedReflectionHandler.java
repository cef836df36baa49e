// Stand-in for com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler, the maker's ADS framework class loader guard: only the members this module calls.
package com.calvodex.ads.fw.common.util;

public class WhitelistedReflectionHandler {
    /** Loads className, refusing it unless it implements/extends requiredType. */
    public Class<?> forName(String className, String scope, String requiredType) throws ClassNotFoundException {
        Class<?> loaded = Class.forName(className, false, WhitelistedReflectionHandler.class.getClassLoader());
        if (!Class.forName(requiredType).isAssignableFrom(loaded)) {
            throw new SecurityException(className + " is not an allowed " + requiredType);
        }
        return loaded;
    }
}
