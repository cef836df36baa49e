// Stand-in for the host server's persistence API (com.adventnet.persistence), not served by any registry: data objects stored in PostgreSQL over JDBC.
package com.adventnet.persistence;

public class PersistenceInitializer {
    private static volatile boolean coldStart;

    /** True when this start created the database's tables (the host's start sets it). */
    public static boolean isColdStart() {
        return coldStart;
    }

    public static void setColdStart(boolean value) {
        coldStart = value;
    }
}
