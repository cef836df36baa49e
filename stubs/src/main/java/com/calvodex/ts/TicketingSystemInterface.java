// Stand-in for com.calvodex.ts.TicketingSystemInterface, the host's ticketing-system plug-in interface: the methods helpdesk implementations (BMCImpl) implement.
package com.calvodex.ts;

import java.util.Properties;

import org.json.simple.JSONObject;

public interface TicketingSystemInterface {
    String getErrorMsg();
    Properties getRequestProperties();
    JSONObject helpdeskCheck(String tsName, String hdUrl, String authToken, String ticketId, String operation) throws Exception;
    boolean checkViewHelpDeskRequest(String ticketId, Properties pmpColumns, Properties credentialDetails, JSONObject criteriaDetails) throws Exception;
    boolean checkViewHelpDeskRequest(String ticketId, Properties pmpColumns, Properties credentialDetails, JSONObject criteriaDetails,
            String helpDeskAppName, Long passwdId, Long userId) throws Exception;
}
