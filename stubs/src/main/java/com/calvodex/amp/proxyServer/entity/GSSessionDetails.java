// Stand-in for com.calvodex.amp.proxyServer.entity.GSSessionDetails, the maker's AMP HTTPS gateway session details: a plain data holder.
package com.calvodex.amp.proxyServer.entity;

public class GSSessionDetails {
    private String connectionId;
    private String resourceUri;

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
    public String getResourceUri() { return resourceUri; }
    public void setResourceUri(String resourceUri) { this.resourceUri = resourceUri; }
}
