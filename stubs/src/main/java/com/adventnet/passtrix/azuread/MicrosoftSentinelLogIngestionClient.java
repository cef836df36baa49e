// Stand-in for com.adventnet.passtrix.azuread.MicrosoftSentinelLogIngestionClient, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.azuread;

import org.json.JSONArray;

public class MicrosoftSentinelLogIngestionClient {
    public static void sendLogsToSentinel(JSONArray logs) {
        throw new UnsupportedOperationException("MicrosoftSentinelLogIngestionClient.sendLogsToSentinel");
    }
}
