// Stand-in for com.adventnet.client.util.web.WebClientUtil, the host web client's helper, not served by any registry: only the members this module calls.
package com.adventnet.client.util.web;

public class WebClientUtil {

    /** A new instance of the named class through its no-argument constructor. */
    public static Object createInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
