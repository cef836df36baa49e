// Replacement for the AD management server: the product registered with it (ProductConfig), the hand-shake key products call with, the AD
// domains it manages (by flat name: DNS name, service account and password, technicians, groups and their members), and the auth tokens it
// issues to technicians for group changes.
package servers.admp;

import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.HttpsReplacement;

public class AdmpServer extends HttpsReplacement {
    private final String key;
    private final Map<String, JSONObject> domains = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Set<String>> technicians = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Map<String, Set<String>>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> tokens = new HashMap<>();
    private JSONObject product;

    /** Listens on the loopback port (0: a free one), accepting products that send the hand-shake key. */
    public AdmpServer(int port, String key) throws Exception {
        super(port);
        this.key = key;
    }

    @Override
    protected Object[] answer(String path, Map<String, String> p, Headers headers) throws Exception {
        JSONObject domain = domains.get(p.getOrDefault("domainName", ""));
        switch (path) {
            case "/servlet/ProductConfig":
                if (p.getOrDefault("product", "").isBlank() || p.getOrDefault("host", "").isBlank()) {
                    return new Object[] {200, new JSONObject().put("status", "Failed")};
                }
                product = new JSONObject(p);
                return new Object[] {200, new JSONObject().put("status", "Success")};
            case "/servlet/GetADGroupListPage":
                if (product == null || !product.getString("product").equals(p.get("PRODUCT_NAME")) || domain == null) {
                    return new Object[] {200, new JSONObject().put("status", "Failed")};
                }
                List<String> found = new ArrayList<>();
                for (String group : groups.get(domain.getString("DOMAIN_FLAT_NAME")).keySet()) {
                    if (group.toLowerCase().contains(p.getOrDefault("searchText", "").toLowerCase())) {
                        found.add(group);
                    }
                }
                int from = Math.max(Integer.parseInt(p.getOrDefault("FROM_INDEX", "1")), 1), range = Integer.parseInt(p.getOrDefault("RANGE", "25"));
                JSONArray page = new JSONArray();
                String selected = p.getOrDefault("selectedGroups", "");
                for (String group : found.subList(Math.min(from - 1, found.size()), Math.min(from - 1 + range, found.size()))) {
                    page.put(new JSONObject().put("NAME", group).put("SELECTED", selected.contains("\"" + group + "\"")));
                }
                return new Object[] {200, new JSONObject().put("TOTAL_COUNT", found.size()).put("GROUPS", page)};
            case "/RestAPI/ValidateAuthToken":
                return new Object[] {200, tokens.containsKey(p.getOrDefault("AuthToken", "")) ? new JSONObject().put("status", 1) : invalidToken()};
            default:
        }
        if (!key.equals(p.get("HANDSHAKE_KEY"))) {
            return new Object[] {403, new JSONObject().put("STATUS", "FAILURE").put("LoginStatusMessage", "Invalid hand-shake key")};
        }
        switch (path) {
            case "/RestAPI/GetAuthToken":
                String login = p.getOrDefault("loginName", "");
                if (domain == null || !technicians.get(domain.getString("DOMAIN_FLAT_NAME")).contains(login)) {
                    return new Object[] {200, new JSONObject().put("LoginStatusMessage", "Invalid technician")};
                }
                String ticket = UUID.randomUUID().toString();
                tokens.put(ticket, domain.getString("DOMAIN_FLAT_NAME") + "\\" + login);
                return new Object[] {200, new JSONObject().put("LoginStatusMessage", "Success").put("AuthTicket", ticket)};
            case "/ADMPAPI/AddRemoveGroups":
                if (!tokens.containsKey(p.getOrDefault("AuthToken", ""))) {
                    return new Object[] {200, invalidToken()};
                }
                return new Object[] {200, changeMembers(domain, new JSONArray(p.getOrDefault("inputFormat", "[]")), p)};
            case "/RestAPI/DomainSettings":
                if ("getDomains".equals(p.get("mTCall"))) {
                    JSONArray list = new JSONArray();
                    domains.values().forEach(d -> list.put(new JSONObject(d, "DOMAIN_FLAT_NAME", "DOMAIN_NAME", "USER_NAME")));
                    return new Object[] {200, new JSONObject().put("STATUS", "SUCCESS").put("DOMAINS", list)};
                }
                JSONArray updates = new JSONArray(p.getOrDefault("DOMAINS", "[]"));
                for (int i = 0; i < updates.length(); i++) {
                    if (!domains.containsKey(updates.getJSONObject(i).optString("DOMAIN_NAME"))) {
                        return new Object[] {200, new JSONObject().put("STATUS", "FAILURE")};
                    }
                }
                for (int i = 0; i < updates.length(); i++) {
                    JSONObject update = updates.getJSONObject(i);
                    domains.get(update.getString("DOMAIN_NAME")).put("USER_NAME", update.optString("USER_NAME")).put("USER_PASSWORD", update.optString("USER_PASSWORD"));
                }
                return new Object[] {200, new JSONObject().put("STATUS", "SUCCESS")};
            default:
                return new Object[] {404, new JSONObject().put("STATUS", "FAILURE")};
        }
    }

    private static JSONObject invalidToken() {
        return new JSONObject().put("ERROR_CODE", 1114).put("ERROR_MESSAGE", "Invalid auth token");
    }

    /** Adds the accounts to the addGroup groups or removes them from the removeGroup groups: one {status, statusMessage} an account. */
    private JSONArray changeMembers(JSONObject domain, JSONArray accounts, Map<String, String> p) {
        JSONArray result = new JSONArray();
        boolean add = p.containsKey("addGroup");
        JSONArray names = new JSONArray(p.getOrDefault(add ? "addGroup" : "removeGroup", "[]"));
        Map<String, Set<String>> known = domain == null ? Map.of() : groups.get(domain.getString("DOMAIN_FLAT_NAME"));
        for (int i = 0; i < accounts.length(); i++) {
            String account = accounts.getJSONObject(i).getString("sAMAccountName");
            int done = 0;
            List<String> failed = new ArrayList<>();
            for (int g = 0; g < names.length(); g++) {
                Set<String> members = known.get(names.getString(g));
                if (members == null || !add && !members.remove(account)) {
                    failed.add(names.getString(g));
                    continue;
                }
                if (add) {
                    members.add(account);
                }
                done++;
            }
            String message = failed.isEmpty() ? "Successfully " + (add ? "added to " : "removed from ") + names.join(", ")
                    : done > 0 ? "Group change partially successful; failed: " + failed : "Error: " + account + " could not be changed in " + failed;
            result.put(new JSONObject().put("status", failed.isEmpty() ? 1 : 0).put("statusMessage", message));
        }
        return result;
    }

    public synchronized void addDomain(String flatName, String dnsName, String user, String password) {
        domains.put(flatName, new JSONObject().put("DOMAIN_FLAT_NAME", flatName).put("DOMAIN_NAME", dnsName).put("USER_NAME", user).put("USER_PASSWORD", password));
        technicians.putIfAbsent(flatName, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
        groups.putIfAbsent(flatName, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }

    public synchronized void removeDomain(String flatName) {
        domains.remove(flatName);
    }

    public synchronized void addTechnician(String flatName, String login) {
        technicians.get(flatName).add(login);
    }

    public synchronized void addGroup(String flatName, String group) {
        groups.get(flatName).putIfAbsent(group, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    }

    /** The group's members. */
    public synchronized Set<String> members(String flatName, String group) {
        return new TreeSet<>(groups.get(flatName).get(group));
    }

    /** The domain's DOMAIN_FLAT_NAME, DOMAIN_NAME, USER_NAME and USER_PASSWORD. */
    public synchronized JSONObject domain(String flatName) {
        return domains.get(flatName);
    }

    /** The product registered with ProductConfig (appName, host, port, protocol, product), or null. */
    public synchronized JSONObject product() {
        return product;
    }

    /**
     * Started by OutsideServers: port PAM360_ADMP_PORT (default free), hand-shake key PAM360_ADS_KEY (default random), domains PAM360_ADMP_DOMAINS
     * ("FLAT:dns.name:user:password,..."), technicians PAM360_ADMP_TECHNICIANS and groups PAM360_ADMP_GROUPS ("FLAT\name,...").
     */
    public static String start() throws Exception {
        AdmpServer server = new AdmpServer(Integer.parseInt(setting("PAM360_ADMP_PORT", "0")), setting("PAM360_ADS_KEY", UUID.randomUUID().toString()));
        for (String d : setting("PAM360_ADMP_DOMAINS", "").split(",")) {
            String[] f = d.split(":", 4);
            if (f.length == 4) {
                server.addDomain(f[0], f[1], f[2], f[3]);
            }
        }
        for (String[] kind : new String[][] {{"PAM360_ADMP_TECHNICIANS", "t"}, {"PAM360_ADMP_GROUPS", "g"}}) {
            for (String entry : setting(kind[0], "").split(",")) {
                String[] f = entry.split("\\\\", 2);
                if (f.length == 2 && server.domains.containsKey(f[0])) {
                    if ("t".equals(kind[1])) {
                        server.addTechnician(f[0], f[1]);
                    } else {
                        server.addGroup(f[0], f[1]);
                    }
                }
            }
        }
        server.trust();
        return "127.0.0.1:" + server.getPort() + " hand-shake key " + server.key + " domains " + server.domains.keySet();
    }
}
