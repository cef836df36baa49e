/*
 * Seeds six agents that differ in OS, usage type, schedule, last ping and association, then reads
 * them back through the query table view ZTAgentListTable and the SQL view ZeroTrustAgentList. The
 * rows() helper narrows every answer to this class's agents by the prefix P and keys them by name
 * in sorted order, so a whole result compares as one string. The ping ages sit on each side of the
 * views' active cut-off. b at 31 minutes and f at 121 must be Inactive, while d at 29 and c at 100
 * must be Active. The RESOURCE agent e must never be listed.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Zero Trust agent list: the query table view, the SQL view, their cells, row menu and filters, and the ManageZTAgents view. */
class ZTAgentTest {
    /**
     * Every agent and user name starts with this prefix, so searching for it finds only these
     * agents.
     */
    static final String P = "zt" + System.currentTimeMillis() + "-";
    /**
     * Kept so the test can format the exact ping time it expects.
     */
    static long pingOfB;

    /**
     * The agent row is linked to user 1's token mapping, a ping status and a port row with its
     * schedule; the ping time is answered.
     */
    static long agent(String name, String os, String usage, int schedule, int minutesAgo, boolean disassociated) throws Exception {
        long id = insert("Ptrx_AgentInfo", "AGENT_ID", "AGENT_NAME", P + name, "USER_NAME", P + name, "IPADDRESS", "10.9.0.1", "OSTYPE", os,
                "AGENT_USAGE_TYPE", usage, "IS_DISASSOCIATED", disassociated);
        // The L keeps the product in long arithmetic; LASTUPDATETIME holds epoch milliseconds.
        long ping = System.currentTimeMillis() - minutesAgo * 60_000L;
        sql("INSERT INTO Ptrx_UserAgentAuthTokenMapping (AGENT_ID, USER_ID) VALUES (?, 1)", id);
        sql("INSERT INTO Ptrx_AgentPingStatus (AGENT_ID, LASTUPDATETIME) VALUES (?, ?)", id, ping);
        sql("INSERT INTO Ptrx_UserAgentPort (AGENT_ID, USERID, SCHEDULETIME) VALUES (?, 1, ?)", id, schedule);
        return ping;
    }

    @BeforeAll
    static void seed() throws Exception {
        agent("a", "Windows", "USER", 300, 9, false);
        pingOfB = agent("b", "Windows", "USER", 300, 31, false);
        agent("c", "Linux", "USER", 3600, 100, false);
        // The only WindowsDomain agent, and the only disassociated one.
        agent("d", "WindowsDomain", "USER", 1200, 29, true);
        agent("f", "Windows", "USER", 3600, 121, false);
        // Usage type RESOURCE, pinged a minute ago, yet absent from every expected list.
        agent("e", "Windows", "RESOURCE", 300, 1, false);
        // The upsert sets the Linux icon whatever the table held before, so c's OS cell shows
        // linux.svg.
        sql("INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM, ICON) VALUES ('Linux', 'linux.svg') ON CONFLICT (OPERATINGSYSTEM) DO UPDATE SET ICON = EXCLUDED.ICON");
    }

    /** The view's rows of this class's agents, by agent name: each row's cells. */
    static Map<String, JSONObject> rows(String view, String column, String... params) throws Exception {
        // The query is written into the path, since request would URL-encode '&' and '='. Only
        // spaces are escaped, so "SELFILTER=Status Active" becomes one parameter.
        StringBuilder query = new StringBuilder("/" + view + ".ec?SEARCH_COLUMN=" + column + "&SEARCH_VALUE=" + P);
        for (String p : params) {
            query.append('&').append(p.replace(" ", "%20"));
        }
        String[] r = request("GET", query.toString(), "admin", "admin");
        assertEquals("200", r[0], r[1]);
        // A TreeMap sorts by the name without prefix, so keys print as [a, b, c, d, f] and values
        // come in that order.
        Map<String, JSONObject> rows = new TreeMap<>();
        for (Object row : new JSONObject(r[1]).getJSONArray("ROWS")) {
            String name = ((JSONObject) row).getJSONObject("AGENT_NAME").getString("VALUE");
            if (name.startsWith(P)) {
                rows.put(name.substring(P.length()), (JSONObject) row);
            }
        }
        return rows;
    }

    static String status(JSONObject row) {
        // Read with get and toString because the table view answers text such as "Active" while
        // the SQL view answers 1 or 0.
        return row.getJSONObject("STATUS").get("VALUE").toString();
    }

    @Test
    void agentTableListsUserAgentsActiveByPingTimeWithTheirCellsAndMenu() throws Exception {
        Map<String, JSONObject> rows = rows("ZTAgentListTable", "AGENT_NAME");
        assertEquals("[a, b, c, d, f]", rows.keySet().toString());
        assertEquals("Active Inactive Active Active Inactive", String.join(" ", rows.values().stream().map(ZTAgentTest::status).toList()));
        // The expected cell is b's ping formatted with this pattern in the JVM's default time
        // zone.
        assertEquals(new SimpleDateFormat("hh:mm a MMM d, yyyy").format(new Date(pingOfB)), rows.get("b").getJSONObject("LASTUPDATETIME").getString("VALUE"));
        assertEquals("linux.svg", rows.get("c").getJSONObject("OSTYPE").getString("ICON"));
        // The second item of the row menu carries the disassociation text and the dot's CSS class.
        // For d the dot is inactive even though its STATUS cell is Active.
        JSONObject status = rows.get("d").getJSONObject("ACTIONS").getJSONArray("items").getJSONObject(1);
        assertEquals("java.agent.ManageAgents_Disssociated dot-inactive", status.getString("disassociationStatus") + " " + status.getString("isActiveCss"));
        assertEquals("dot-active", rows.get("a").getJSONObject("ACTIONS").getJSONArray("items").getJSONObject(1).getString("isActiveCss"));

        assertEquals("[a, c, d]", rows("ZTAgentListTable", "AGENT_NAME", "SELFILTER=Status Active").keySet().toString());
        // "Windows Domain" matches only d's WindowsDomain.
        assertEquals("[d]", rows("ZTAgentListTable", "AGENT_NAME", "SELFILTER=OsType Windows Domain").keySet().toString());
    }

    @Test
    void agentSqlViewFiltersByStatusAndOsAndSearchesItsColumns() throws Exception {
        Map<String, JSONObject> rows = rows("ZeroTrustAgentList", "USER_NAME");
        assertEquals("[a, b, c, d, f]", rows.keySet().toString());
        assertEquals("1 0 1 1 0", String.join(" ", rows.values().stream().map(ZTAgentTest::status).toList()));
        assertEquals("[b, f]", rows("ZeroTrustAgentList", "USER_NAME", "SELFILTER=Status Inactive").keySet().toString());
        assertEquals("[c]", rows("ZeroTrustAgentList", "USER_NAME", "SELFILTER=OsType Linux").keySet().toString());
        // The Windows filter leaves out WindowsDomain, so d is not listed.
        assertEquals("[a, b, f]", rows("ZeroTrustAgentList", "USER_NAME", "SELFILTER=OsType Windows").keySet().toString());
        assertEquals("[a, b, c, d, f]", rows("ZeroTrustAgentList", "AGENT_NAME").keySet().toString());
        // SEARCH_COLUMN takes a comma-separated column list with a matching SEARCH_VALUE list;
        // both searches must still give all five agents.
        for (String search : new String[] {"USER_NAME,OSTYPE&SEARCH_VALUE=" + P + ",", "USER_NAME,AGENT_NAME&SEARCH_VALUE=" + P + "," + P}) {
            String[] r = request("GET", "/ZeroTrustAgentList.ec?SEARCH_COLUMN=" + search, "admin", "admin");
            assertEquals("200", r[0], r[1]);
            assertEquals(5, new JSONObject(r[1]).getJSONArray("ROWS").length(), search);
        }
    }

    @Test
    void manageZTAgentsViewNamesItsLayout() throws Exception {
        JSONObject view = new JSONObject(request("GET", "/ManageZTAgents.ec", "admin", "admin")[1]);
        assertEquals("components/ManageZTAgentsLayout", view.getString("layoutName"));
    }
}
