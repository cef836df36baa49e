/*
 * Lists the lifecycle states a sensor session can be in. Each state pairs a numeric identifier
 * with an upper-case name. The two parseState methods map a stored name or number back to a state
 * and fall back to UNKNOWN.
 */
package com.calvodex.pam360.agent.sensor;

import lombok.Getter;

@Getter
public enum SessionState
{
    PENDING(0, "PENDING"),
    COMPLETED(1,"COMPLETED"),
    SESSION_ENDED(2, "SESSION_ENDED"),
    SESSION_DROPPED(3, "SESSION_DROPPED"),
    SENSOR_STOPPED(4, "SENSOR_STOPPED"),
    /**
     * UNKNOWN carries identifier -1 and is the fallback of both parsers.
     */
    UNKNOWN(-1, "UNKNOWN");

    private final int identifier;
    private final String value;

    SessionState(int identifier, String value)
    {
        this.identifier = identifier;
        this.value = value;
    }

    /**
     * Compares against each state's name ignoring case, so "completed" gives COMPLETED; null or an
     * unmatched name gives UNKNOWN.
     */
    static SessionState parseState(String value)
    {
        if(value == null) {
            return SessionState.UNKNOWN;
        }
        for(SessionState state : SessionState.values()) {
            if(value.equalsIgnoreCase(state.getValue())) {
                return state;
            }
        }
        return SessionState.UNKNOWN;
    }

    /**
     * Matches on the numeric identifier, so 2 gives SESSION_ENDED and -1 gives UNKNOWN itself;
     * null or any unused number also gives UNKNOWN.
     */
    static SessionState parseState(Integer value)
    {
        if(value == null) {
            return SessionState.UNKNOWN;
        }
        for(SessionState state : SessionState.values()) {
            if(state.getIdentifier() == value) {
                return state;
            }
        }
        return SessionState.UNKNOWN;
    }
}
