/*
 * Display names for the report categories that group query reports: Zero Trust, SSH command
 * control, self-service privilege elevation, cloud entitlements and remote connect.
 */
package com.calvodex.pam360.reports.queryreports;

public class PAM360QReportConstants {
		public static final String ZERO_TRUST = "Zero Trust";
		public static final String SSH_COMMAND = "SSH Command Control";
		public static final String SELF_SERVICE_PRIVILEGE_ELEVATION = "Self-Service Privilege Elevation";
		public static final String CLOUD_ENTITLEMENTS = "Cloud Entitlements";
		public static final String REMOTE_CONNECT = "PAM360 Remote Connect";
}
