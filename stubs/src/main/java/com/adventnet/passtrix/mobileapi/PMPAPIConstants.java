// Stand-in for com.adventnet.passtrix.mobileapi.PMPAPIConstants, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mobileapi;

/** Operation names and messages of the REST API's responses. */
public class PMPAPIConstants {
    public static final String INPUT_FORMAT_ERROR = "INPUT_FORMAT_ERROR";
    public static final String INPUT_FORMAT_ERROR_MESSAGE = "INPUT_FORMAT_ERROR_MESSAGE";
    public static final String USER_NOT_PERMITTED = "USER_NOT_PERMITTED";
    public static final String USER_NOT_PERMITTED_HELPDESK = "USER_NOT_PERMITTED_HELPDESK";
    public static final String USER_NOT_PERMITTED_HELPDESK_ADMIN = "USER_NOT_PERMITTED_HELPDESK_ADMIN";
    public static final String AUTHENTICATION_NOT_ALLOWED_REMOTECONNECT = "AUTHENTICATION_NOT_ALLOWED_REMOTECONNECT";
    public static final String GET_AUDIT_SUCCESS_MESSAGE = "GET_AUDIT_SUCCESS_MESSAGE";
    public static final String GET_AUDIT_FAILURE_MESSAGE = "GET_AUDIT_FAILURE_MESSAGE";
    public static final String PASSWORD_SUCCESS_MESSAGE = "PASSWORD_SUCCESS_MESSAGE";
    public static final String PASSWORD_FAILURE_MESSAGE = "PASSWORD_FAILURE_MESSAGE";
    public static final String PASSWORD_REASON_MESSAGE = "PASSWORD_REASON_MESSAGE";
    public static final String PASSWORD_HELPDESK_REQUEST_ID_MESSAGE = "PASSWORD_HELPDESK_REQUEST_ID_MESSAGE";
    public static final String PASSWORD_HELPDESK_REQUEST_ID_CORRECT_MESSAGE = "PASSWORD_HELPDESK_REQUEST_ID_CORRECT_MESSAGE";
    public static final String PTA_EXECUTE_FAILURE_MESSAGE = "PTA_EXECUTE_FAILURE_MESSAGE";
    public static final String RESOURCENOTFOUND_MESSAGE = "RESOURCENOTFOUND_MESSAGE";
}
