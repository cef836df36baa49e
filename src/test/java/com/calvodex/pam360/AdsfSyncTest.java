/*
 * Exercises database sync of mail settings and integration product rows in both directions. The
 * outbound side changes a row through PersistenceHandler, then reaches addRow and eventRows from
 * inside an anonymous subclass of the publisher. The inbound side posts a one-row JSON event to
 * /ADSFDBSync through sync. Tests share the Ptrx_MailSettings table with no reset between them, so
 * each mail test first sets it with localMailServer.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.adsf.PAM360PublisherImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Database sync with the integrated products: mail settings published as the host's sync framework calls the publisher, synced rows applied through /ADSFDBSync. */
class AdsfSyncTest {

    /**
     * Overwrites every Ptrx_MailSettings row with a fixed configuration: port 25, user mailer, no
     * password, TLS only. Publish and sync then start from a known state. A server of
     * "NOTAPPLICABLE" with a null sender is the unset state the later tests rely on.
     */
    private static void localMailServer(String server, String sender) throws Exception {
        sql("UPDATE Ptrx_MailSettings SET MAILSERVER = ?, PORT = 25, USERNAME = 'mailer', PASSWORD = NULL, SENDERMAIL = ?, PROVIDER = 'others', TLS = true, SSL = false, NEVER = false", server, sender);
    }

    /**
     * Columns alternate name and value, so ("PORT", "587") becomes {"NAME":"PORT","VALUE":"587"}.
     * An odd count throws ArrayIndexOutOfBoundsException on the last name. OPERATION 2 is the
     * update code the publisher itself emits, as the last test shows.
     */
    private static String sync(String module, String... columns) throws Exception {
        JSONArray cols = new JSONArray();
        for (int i = 0; i < columns.length; i += 2) {
            cols.put(new JSONObject().put("NAME", columns[i]).put("VALUE", columns[i + 1]));
        }
        return post("/ADSFDBSync", "row", new JSONObject().put("MODULE_NAME", module).put("OPERATION", 2).put("COLUMNS", cols).toString());
    }

    /** The publisher's event for an update of the mail settings' sender, as the sync framework hands it the changed row (with its column list, or without). */
    private static JSONArray publish(boolean withColumns) throws Exception {
        // Changing the sender on the fetched DataObject leaves the row holding both the old and
        // the new SENDERMAIL. The publisher reports these as ORIGINAL_VALUE and VALUE.
        DataObject settings = PersistenceHandler.getTable("Ptrx_MailSettings");
        Row row = settings.getFirstRow("Ptrx_MailSettings");
        row.set("SENDERMAIL", "new@example.test");
        settings.updateRow(row);
        // A one-element array carries eventRows out of the anonymous class, because a captured
        // local must be effectively final.
        JSONArray[] event = new JSONArray[1];
        // The instance initializer runs addRow during construction, so the event is ready once the
        // object exists; the object itself is then dropped.
        new PAM360PublisherImpl() {
            {
                if (withColumns) {
                    addRow(row, new ArrayList<>(List.of("SENDERMAIL", "PROVIDER", "TLS")));
                } else {
                    addRow(row);
                }
                event[0] = eventRows;
            }
        };
        return event[0];
    }

    @Test
    void mailSettingsArePublishedInTheModulesColumns() throws Exception {
        localMailServer("smtp.example.test", "old@example.test");
        JSONObject event = publish(false).getJSONObject(0);
        assertEquals("ADSMailSettings", event.getString("MODULE_NAME"));
        assertEquals(Row.UPDATE, event.getInt("OPERATION"));
        Map<String, Object> columns = new java.util.HashMap<>();
        // Joining VALUE and ORIGINAL_VALUE with "|" compares both at once. A missing value would
        // read "null", so the expected "|" for PASSWORD means both values are sent as empty
        // strings.
        event.getJSONArray("COLUMNS").forEach(c -> columns.put(((JSONObject) c).getString("NAME"), ((JSONObject) c).opt("VALUE") + "|" + ((JSONObject) c).opt("ORIGINAL_VALUE")));
        // SENDERMAIL fills both FROM_MAIL_ID and ADMIN_MAIL_ID, and TLS true with SSL false
        // becomes "TLS".
        assertEquals(Map.of("SERVER_NAME", "smtp.example.test|smtp.example.test", "PORT", "25|25", "USER_NAME", "mailer|mailer", "PASSWORD", "|", "FROM_MAIL_ID", "new@example.test|old@example.test",
                "ADMIN_MAIL_ID", "new@example.test|old@example.test", "CONNECTION_SECURITY_ID", "TLS|TLS"), columns);
        // With a column list, the event holds only these four module columns, in this order,
        // instead of all seven.
        JSONArray listed = publish(true).getJSONObject(0).getJSONArray("COLUMNS");
        assertEquals(List.of("FROM_MAIL_ID", "ADMIN_MAIL_ID", "SERVER_NAME", "CONNECTION_SECURITY_ID"), listed.toList().stream().map(c -> ((Map<?, ?>) c).get("NAME")).toList());
        // Once the local server is "NOTAPPLICABLE", publishing yields no event at all.
        localMailServer("NOTAPPLICABLE", null);
        assertTrue(publish(false).isEmpty());
    }

    @Test
    void mailSettingsSyncAppliesOnlyToTheSameOrAnUnsetLocalServer() throws Exception {
        // From the unset state the first sync is applied in full. "SSL" gives TLS false and SSL
        // true, and the text "587" is stored as the integer 587.
        localMailServer("NOTAPPLICABLE", null);
        assertEquals("success", sync("ADSMailSettings", "SERVER_NAME", "smtp.example.test", "PORT", "587", "USER_NAME", "u", "PASSWORD", "p", "FROM_MAIL_ID", "pam@example.test",
                "CONNECTION_SECURITY_ID", "SSL"));
        Map<String, Object> applied = sql("SELECT MAILSERVER, PORT, SENDERMAIL, TLS, SSL FROM Ptrx_MailSettings").get(0);
        assertEquals(Map.of("MAILSERVER", "smtp.example.test", "PORT", 587, "SENDERMAIL", "pam@example.test", "TLS", false, "SSL", true), applied);
        // A different server name leaves the row unchanged even though the call still answers
        // success.
        assertEquals("success", sync("ADSMailSettings", "SERVER_NAME", "other.example.test", "PORT", "25", "FROM_MAIL_ID", "pam@example.test"));
        assertEquals(applied, sql("SELECT MAILSERVER, PORT, SENDERMAIL, TLS, SSL FROM Ptrx_MailSettings").get(0));
        // The host matches apart from case (given as SERVER_HOST_NAME), but the sender differs, so
        // nothing changes.
        assertEquals("success", sync("ADSMailSettings", "SERVER_HOST_NAME", "SMTP.example.test", "PORT", "465", "FROM_MAIL_ID", "other@example.test"));
        assertEquals(applied, sql("SELECT MAILSERVER, PORT, SENDERMAIL, TLS, SSL FROM Ptrx_MailSettings").get(0));
        // With the sender also matching apart from case, the row is applied, as the new port 465
        // shows.
        assertEquals("success", sync("ADSMailSettings", "SERVER_HOST_NAME", "SMTP.example.test", "PORT", "465", "FROM_MAIL_ID", "PAM@example.test"));
        assertEquals(465, sql("SELECT PORT FROM Ptrx_MailSettings").get(0).get("PORT"));
        // USER_NAME was "u" after the first sync and is absent here, so an omitted column is
        // cleared to null.
        assertNull(sql("SELECT USERNAME FROM Ptrx_MailSettings").get(0).get("USERNAME"));
    }

    @Test
    void productSyncSkipsHttpAndUnreachableProductsAndAppliesOthers() throws Exception {
        assertEquals("success", sync("ProductSync", "ProductId", "CalvoDex ADManager Plus", "Protocol", "HTTP", "Host", "127.0.0.1", "Port", "1"));
        assertEquals("success", sync("ProductSync", "ProductId", "CalvoDex ADManager Plus", "Protocol", "HTTPS", "Host", "127.0.0.1", "Port", "1"));
        assertTrue(sql("SELECT 1 FROM Ptrx_IntegrationAppDetails WHERE APPURL = '127.0.0.1' AND APPPORT = 1").isEmpty());
        // A random product name keeps rows left by earlier runs from matching.
        String product = "CalvoDex " + UUID.randomUUID();
        assertEquals("success", sync("ProductSync", "ProductId", product, "Protocol", "HTTPS", "Host", "a.example.test", "Port", "8400"));
        // A second sync for the same product updates its port rather than adding a row, leaving
        // only 8443.
        assertEquals("success", sync("ProductSync", "ProductId", product, "Protocol", "HTTPS", "Host", "a.example.test", "Port", "8443"));
        assertEquals(List.of(Map.of("APPURL", "a.example.test", "APPPORT", 8443)), sql("SELECT APPURL, APPPORT FROM Ptrx_IntegrationAppDetails WHERE APPNAME = ?", product));
    }

    @Test
    void productRowsArePublishedInTheModulesColumnsAndRowsOfOtherTablesNot() throws Exception {
        String product = "CalvoDex " + UUID.randomUUID();
        // insert answers the new APPID, which selects the row into a DataObject. The row's
        // original APPPORT is therefore 8400 when it is later set to 8443.
        DataObject apps = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPID"),
                TestServer.insert("Ptrx_IntegrationAppDetails", "APPID", "APPNAME", product, "APPURL", "p.example.test", "APPPORT", 8400), 0));
        // The Ptrx_ResourceSystem row belongs to a table outside the product module.
        Row app = apps.getFirstRow("Ptrx_IntegrationAppDetails"), other = PersistenceHandler.getTable("Ptrx_ResourceSystem").getFirstRow("Ptrx_ResourceSystem");
        app.set("APPPORT", 8443);
        apps.updateRow(app);
        // Here the event is gathered by a method of the anonymous subclass, called right after
        // construction.
        JSONArray event = new PAM360PublisherImpl() {
            JSONArray publish() throws Exception {
                addRow(app);
                addRow(app, List.of("APPPORT"));
                addRow(other);
                addRow(other, List.of("OPERATINGSYSTEM"));
                return eventRows;
            }
        }.publish();
        // Without a list the event carries ProductId, Host and Port. With the list APPPORT it
        // carries Port and then ProductId, so the product id rides along unlisted. The two rows of
        // the other table add nothing. JSONArray.similar checks array order but ignores key order
        // inside objects.
        String name = "{\"NAME\":\"ProductId\",\"VALUE\":\"" + product + "\",\"ORIGINAL_VALUE\":\"" + product + "\"}", port = "{\"NAME\":\"Port\",\"VALUE\":\"8443\",\"ORIGINAL_VALUE\":\"8400\"}";
        assertTrue(new JSONArray("[{\"MODULE_NAME\":\"ProductSync\",\"OPERATION\":2,\"COLUMNS\":[" + name + ",{\"NAME\":\"Host\",\"VALUE\":\"p.example.test\",\"ORIGINAL_VALUE\":\"p.example.test\"}," + port + "]},"
                + "{\"MODULE_NAME\":\"ProductSync\",\"OPERATION\":2,\"COLUMNS\":[" + port + "," + name + "]}]").similar(event), event.toString());
    }
}
