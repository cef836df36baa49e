// Stand-in for com.adventnet.mfw.Starter, the host server's start class, not served by any registry: only the members this module calls.
package com.adventnet.mfw;

public class Starter {

    public static void openWebClient() {
        throw new UnsupportedOperationException("Starter.openWebClient");
    }
}
