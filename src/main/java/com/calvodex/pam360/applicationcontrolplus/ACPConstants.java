/*
 * Defines fixed string keys for ticket, user, domain, host, port and auth-token values, plus four
 * localized messages for ticket-ID validation and for the integration being disabled.
 */
package com.calvodex.pam360.applicationcontrolplus;

import com.adventnet.passtrix.AuditConstants;

public class ACPConstants {
	public static final String TICKET_ID = "ticketId";
	public static final String USERNAME = "userName";
	public static final String USERID = "userId";
	public static final String DOMAIN_NAME = "domainName";
	public static final String ACP_HOSTNAME = "acpHostname";
	public static final String ACP_PORT = "acpPort";
	public static final String PAM_HOSTNAME = "pamHostName";
	public static final String PAM_PORT = "pamPort";
	public static final String ACP_AUTHTOKEN = "acpAuthtoken";
	public static final String PAM_AUTHTOKEN = "pamAuthtoken";

	/**
	 * These messages are resolved through getI18NMsg once, when the class initializes, and the
	 * resulting text is kept in the static fields from then on.
	 */
	public static final String ACP_INTEGRATION_DISABLED = AuditConstants.getI18NMsg("java.acp.Integration_Disabled");
	public static final String VALIDATE_TICKETID_FAILURE_MESSAGE = AuditConstants
			.getI18NMsg("java.acp.Ticketid_Validation_Failed");
	public static final String VALIDATE_TICKETID_SUCCESS_MESSAGE = AuditConstants
			.getI18NMsg("java.acp.Ticketid_Validation_Success");
	public static final String INVALID_TICKETID = AuditConstants.getI18NMsg("java.acp.Invalid_Ticketid");

}
