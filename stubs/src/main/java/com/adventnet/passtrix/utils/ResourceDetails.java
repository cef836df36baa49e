// Stand-in for com.adventnet.passtrix.utils.ResourceDetails, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import java.util.HashMap;

/** A resource's details as the host adds and reads them. */
public class ResourceDetails {

    private String resourceName, dnsName, domainName, description, resourceType, loginUser, ipAddress, resourceURL, resourceSyncType;
    private boolean gatewaySessionRecording;
    private HashMap<String, Object> resourceHash = new HashMap<>(), resAddnlFileHash = new HashMap<>();

    public String getResourceName() { return resourceName; }
    public void setResourceName(String resourceName) { this.resourceName = resourceName; }
    public String getDnsName() { return dnsName; }
    public void setDnsName(String dnsName) { this.dnsName = dnsName; }
    public String getDomainName() { return domainName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getResourceType() { return resourceType; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }
    public String getLoginUser() { return loginUser; }
    public void setLoginUser(String loginUser) { this.loginUser = loginUser; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getResourceURL() { return resourceURL; }
    public void setResourceURL(String resourceURL) { this.resourceURL = resourceURL; }
    public String getResourceSyncType() { return resourceSyncType; }
    public void setResourceSyncType(String resourceSyncType) { this.resourceSyncType = resourceSyncType; }
    public boolean getGatewaySessionRecording() { return gatewaySessionRecording; }
    public void setGatewaySessionRecording(boolean gatewaySessionRecording) { this.gatewaySessionRecording = gatewaySessionRecording; }
    public HashMap<String, Object> getResourceHash() { return resourceHash; }
    public void setResourceHash(HashMap<String, Object> resourceHash) { this.resourceHash = resourceHash; }
    public HashMap<String, Object> getResAddnlFileHash() { return resAddnlFileHash; }
    public void setResAddnlFileHash(HashMap<String, Object> resAddnlFileHash) { this.resAddnlFileHash = resAddnlFileHash; }
}
