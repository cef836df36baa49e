// Stand-in for com.calvodex.appgateway.cli.components.probe.AGPAMConnector, the application-gateway engine's hook holder: this module installs its implementation here.
package com.calvodex.appgateway.cli.components.probe;

public class AGPAMConnector {
    public static AGPAMAccessInterface agPamAccess;
}
