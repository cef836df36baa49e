// Stand-in for com.adventnet.passtrix.service.PassTrixService, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.service;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PassTrixService {
    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
