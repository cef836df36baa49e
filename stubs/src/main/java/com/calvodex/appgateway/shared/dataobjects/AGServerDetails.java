// Stand-in for com.calvodex.appgateway.shared.dataobjects.AGServerDetails, the application-gateway server details: a data holder; the configuration key is this stand-in's encoding (Base64 JSON).
package com.calvodex.appgateway.shared.dataobjects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class AGServerDetails {
    private final String serverName;
    private final String hostName;
    private final String description;
    private final String pamHostName;
    private String remotePrimaryHostHttpUrl;
    private String remotePrimaryHostWssUrl;
    private Long serverId;
    private String otp;

    public AGServerDetails(String serverName, String hostName, String description, String pamHostName) {
        this.serverName = serverName;
        this.hostName = hostName;
        this.description = description;
        this.pamHostName = pamHostName;
    }

    /** A stored gateway with its one-time password (null once used). */
    public AGServerDetails(Long serverId, String serverName, String hostName, String description, String pamHostName, String otp) {
        this(serverName, hostName, description, pamHostName);
        this.serverId = serverId;
        this.otp = otp;
    }

    public String serverName() { return serverName; }
    public String hostName() { return hostName; }
    public String description() { return description; }
    public String getPamHostName() { return pamHostName; }
    public String getRemotePrimaryHostHttpUrl() { return remotePrimaryHostHttpUrl; }
    public void setRemotePrimaryHostHttpUrl(String url) { this.remotePrimaryHostHttpUrl = url; }
    public String getRemotePrimaryHostWssUrl() { return remotePrimaryHostWssUrl; }
    public void setRemotePrimaryHostWssUrl(String url) { this.remotePrimaryHostWssUrl = url; }

    /** The key a gateway is configured with: Base64 of its id, names, one-time password and the primary server's URLs, with the additional information. */
    public String getConfigurationString(JSONObject additionalInformation) {
        JSONObject key = new JSONObject(additionalInformation == null ? "{}" : additionalInformation.toString()).put("serverId", serverId).put("serverName", serverName)
                .put("hostName", hostName).put("pamHostName", pamHostName).put("otp", otp).put("httpUrl", remotePrimaryHostHttpUrl).put("wssUrl", remotePrimaryHostWssUrl);
        return Base64.getEncoder().encodeToString(key.toString().getBytes(StandardCharsets.UTF_8));
    }
}
