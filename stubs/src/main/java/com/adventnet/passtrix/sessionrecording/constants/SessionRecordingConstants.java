// Stand-in for com.adventnet.passtrix.sessionrecording.constants.SessionRecordingConstants, a class of the host server that no registry serves:
// only the members this module calls. Recorded-session TYPE values: "WIN" for agent-sensor (unmanaged) sessions, RDP types for managed ones.
package com.adventnet.passtrix.sessionrecording.constants;

import java.util.List;

public class SessionRecordingConstants {
    public static final List<String> MANAGED_SESSION_TYPES = List.of("RDP", "RC_RDP");
    public static final List<String> UNMANAGED_SESSION_TYPES = List.of("WIN");
}
