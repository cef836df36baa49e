// Stand-in for com.calvodex.appgateway.shared.dataobjects.AGServerDetails, the application-gateway server details: a data holder; the configuration key format is the engine's.
package com.calvodex.appgateway.shared.dataobjects;

import org.json.JSONObject;

public class AGServerDetails {
    private final String serverName;
    private final String hostName;
    private final String description;
    private final String pamHostName;
    private String remotePrimaryHostHttpUrl;
    private String remotePrimaryHostWssUrl;

    public AGServerDetails(String serverName, String hostName, String description, String pamHostName) {
        this.serverName = serverName;
        this.hostName = hostName;
        this.description = description;
        this.pamHostName = pamHostName;
    }

    public String serverName() { return serverName; }
    public String hostName() { return hostName; }
    public String description() { return description; }
    public String getPamHostName() { return pamHostName; }
    public String getRemotePrimaryHostHttpUrl() { return remotePrimaryHostHttpUrl; }
    public void setRemotePrimaryHostHttpUrl(String url) { this.remotePrimaryHostHttpUrl = url; }
    public String getRemotePrimaryHostWssUrl() { return remotePrimaryHostWssUrl; }
    public void setRemotePrimaryHostWssUrl(String url) { this.remotePrimaryHostWssUrl = url; }

    /** The key a gateway is configured with. */
    public String getConfigurationString(JSONObject additionalInformation) {
        throw new UnsupportedOperationException("AGServerDetails.getConfigurationString");
    }
}
