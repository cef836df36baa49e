/*
 * Holds the string keys used for sensor event attributes and the string values that name each
 * event type, shared across the sensor package instead of repeating literals.
 */
package com.calvodex.pam360.agent.sensor;

public class SensorConstants
{
    /**
     * Attribute keys, one per field an event can carry, such as ids, timing, session, account,
     * process, window title, typed characters and client details.
     */
    public static final String EVENT_ATTRIBUTE_EVENT_ID = "EventId";
    public static final String EVENT_ATTRIBUTE_EVENT_GROUP_ID = "EventGroupId";
    public static final String EVENT_ATTRIBUTE_EVENT_AUDIT_ID = "AuditId";
    public static final String EVENT_ATTRIBUTE_TYPE = "Type";
    public static final String EVENT_ATTRIBUTE_TIME = "Time";
    public static final String EVENT_ATTRIBUTE_SESSION_ID = "SessionId";
    public static final String EVENT_ATTRIBUTE_SESSION_INSTANCE_ID = "SessionInstanceId";
    public static final String EVENT_ATTRIBUTE_DOMAIN_NAME = "DomainName";
    public static final String EVENT_ATTRIBUTE_ACCOUNT_NAME = "AccountName";
    public static final String EVENT_ATTRIBUTE_PROTOCOL_TYPE = "ProtocolType";
    public static final String EVENT_ATTRIBUTE_PROCESS_ID = "ProcessId";
    public static final String EVENT_ATTRIBUTE_PROCESS_NAME = "ProcessName";
    public static final String EVENT_ATTRIBUTE_EXECUTABLE_PATH = "ExecutablePath";
    public static final String EVENT_ATTRIBUTE_KEY_STROKE = "KeyStroke";
    public static final String EVENT_ATTRIBUTE_TITLE = "Title";
    public static final String EVENT_ATTRIBUTE_COMMAND = "Command";
    public static final String EVENT_ATTRIBUTE_COMMAND_LINE = "CommandLine";
    public static final String EVENT_ATTRIBUTE_CHARACTERS = "Characters";
    public static final String EVENT_ATTRIBUTE_CLIENT_IP_ADDRESS = "ClientIpAddress";
    public static final String EVENT_ATTRIBUTE_CLIENT_NAME = "ClientName";
    public static final String EVENT_ATTRIBUTE_IS_BACKGROUND = "IsBackground";
    public static final String EVENT_ATTRIBUTE_ORIGIN = "Origin";

    /**
     * Event type values. The command-line and key-stroke types reuse the same strings as the
     * CommandLine and KeyStroke attribute keys, so a bare string does not say which of the two is
     * meant.
     */
    public static final String EVENT_TYPE_SESSION_LOGON = "SessionLogon";
    public static final String EVENT_TYPE_SESSION_LOGOFF = "SessionLogoff";
    public static final String EVENT_TYPE_PROCESS_CREATION = "ProcessCreation";
    public static final String EVENT_TYPE_PROCESS_TERMINATION = "ProcessTermination";
    public static final String EVENT_TYPE_PROCESS_COMMAND_LINE = "CommandLine";
    public static final String EVENT_TYPE_PROCESS_ACTIVE_WINDOW = "ActiveWindow";
    public static final String EVENT_TYPE_PROCESS_KEY_STROKE = "KeyStroke";
}
