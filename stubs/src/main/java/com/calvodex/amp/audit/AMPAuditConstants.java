// Stand-in for com.calvodex.amp.audit.AMPAuditConstants, the maker's AMP module audit operation names: only those this module writes.
package com.calvodex.amp.audit;

public class AMPAuditConstants {
    public static final String jumpServerRunning = "HTTPS Gateway Server Started";
    public static final String jumpServerStopped = "HTTPS Gateway Server Stopped";
    public static final String jumpServerStartServerFailed = "HTTPS Gateway Server Start Failed";
    public static final String proxyConnectionAccessed = "HTTPS Gateway Connection Accessed";
    public static final String TARGET_CONNECTION_ACCESS_DENIED = "HTTPS Gateway Target Connection Access Denied";
}
