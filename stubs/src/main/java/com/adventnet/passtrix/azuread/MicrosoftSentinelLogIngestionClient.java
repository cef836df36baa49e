// Stand-in for com.adventnet.passtrix.azuread.MicrosoftSentinelLogIngestionClient, a class of the host server that no registry serves: only the members this module calls.
// Sends to each enabled log-ingestion target of Ptrx_SyslogSettings (BASE_URL set): POST <BASE_URL>/dataCollectionRules/<TOKEN>/streams/<STREAM_NAME>.
package com.adventnet.passtrix.azuread;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MicrosoftSentinelLogIngestionClient {
    private static final Logger LOG = Logger.getLogger(MicrosoftSentinelLogIngestionClient.class.getName());

    public static void sendLogsToSentinel(JSONArray logs) {
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT BASE_URL, TOKEN, STREAM_NAME FROM Ptrx_SyslogSettings WHERE ENABLED AND BASE_URL <> ''", List.of())) {
            while (ds.next()) {
                String url = ds.getAsString("BASE_URL").replaceAll("/+$", "") + "/dataCollectionRules/" + ds.getAsString("TOKEN") + "/streams/" + ds.getAsString("STREAM_NAME") + "?api-version=2023-01-01";
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(logs.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    if (c.getResponseCode() / 100 != 2) {
                        LOG.log(Level.WARNING, "Log ingestion at {0} answered HTTP {1}", new Object[] {url, c.getResponseCode()});
                    }
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Log ingestion at " + url + " failed", e);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
