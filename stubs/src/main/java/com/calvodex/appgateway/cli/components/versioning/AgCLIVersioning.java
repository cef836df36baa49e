// Stand-in for com.calvodex.appgateway.cli.components.versioning.AgCLIVersioning, the maker's application-gateway version table: the gateway engine is not written yet.
package com.calvodex.appgateway.cli.components.versioning;

import java.util.ArrayList;

public class AgCLIVersioning {
    public static double getVersion() {
        throw new UnsupportedOperationException("AgCLIVersioning.getVersion");
    }

    public static ArrayList<Double> getSupportedVersion() {
        throw new UnsupportedOperationException("AgCLIVersioning.getSupportedVersion");
    }
}
