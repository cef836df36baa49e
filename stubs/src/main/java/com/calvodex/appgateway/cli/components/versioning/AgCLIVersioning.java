// Stand-in for com.calvodex.appgateway.cli.components.versioning.AgCLIVersioning, the maker's application-gateway version table: this stand-in engine's one version.
package com.calvodex.appgateway.cli.components.versioning;

import java.util.ArrayList;
import java.util.List;

public class AgCLIVersioning {
    /** The gateway version this stand-in engine speaks (new gateways are stored with it). */
    private static final double VERSION = 1.0;

    public static double getVersion() {
        return VERSION;
    }

    public static ArrayList<Double> getSupportedVersion() {
        return new ArrayList<>(List.of(VERSION));
    }
}
