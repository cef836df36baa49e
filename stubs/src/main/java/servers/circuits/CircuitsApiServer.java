// Replacement of the circuits cloud API: keeps, per organization, the integrations and their workspaces (a workspace a call names must be
// one of them), the bridge modules and credentials, the on-premises bridges (registered by bridges once the user has authorized on-premises
// use), the circuits and their executions. Calls need an unexpired access token of the accounts server ("Authorization: Zoho-oauthtoken
// <token>") of the org's user.
package servers.circuits;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircuitsApiServer extends Replacement {
    private final AccountsServer accounts;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<String, JSONObject> orgs = new ConcurrentHashMap<>();

    public CircuitsApiServer(AccountsServer accounts) {
        this.accounts = accounts;
    }

    private String id() {
        return String.valueOf(ids.incrementAndGet());
    }

    @Override
    protected synchronized void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        String[] p = req.getPathInfo().substring(1).split("/");
        String m = req.getMethod(), route = String.join("/", p);
        boolean blueprint = p.length > 2 && p[0].equals("blueprint") && p[1].equals("api");
        JSONObject org = orgs.get(p.length > 3 ? p[blueprint ? 2 : p[0].equals("blueprint") ? 1 : 3] : "");
        if (route.endsWith("/onpremise/authorize") && org != null) {
            org.put("onpremise", true);
            res.sendRedirect(req.getParameter("redirect_to"));
            return;
        }
        if (route.endsWith("/bridge/register") && org != null) {
            if (!org.optBoolean("onpremise")) {
                send(res, 403, error("onpremise_not_authorized"));
                return;
            }
            String id = id();
            org.getJSONObject("bridges").put(id, new JSONObject().put("id", id).put("version", req.getParameter("version")).put("status_name", "Running").put("is_active", true)
                    .put("extra_data", new JSONObject().put("host_name", req.getParameter("host_name")).put("port", Integer.parseInt(req.getParameter("port"))).put("host_os", req.getParameter("host_os"))).put("modules", new JSONArray()));
            send(res, 200, new JSONObject().put("id", id));
            return;
        }
        String auth = req.getHeader("Authorization");
        Long user = accounts.user(auth != null && auth.startsWith("Zoho-oauthtoken ") ? auth.substring(16) : null);
        if (user == null) {
            send(res, 401, error("INVALID_OAUTHTOKEN"));
            return;
        }
        if (route.equals("blueprint/api/org/createorgforonprem") && m.equals("POST")) {
            String name = req.getParameter("org_name");
            if (name == null || orgs.containsKey(name)) {
                send(res, 400, error("invalid_org_name"));
                return;
            }
            org = new JSONObject().put("org_id", id()).put("zsoid", Long.parseLong(id())).put("zuid", user).put("org_size", req.getParameter("org_size")).put("industry", req.getParameter("industry"));
            for (String kind : new String[] {"integrations", "workspaces", "modules", "credentials", "bridges", "circuits", "executions"}) {
                org.put(kind, new JSONObject());
            }
            orgs.put(name, org);
            send(res, 200, new JSONObject().put("org_id", org.get("org_id")).put("zsoid", org.get("zsoid")).put("zuid", user));
            return;
        }
        if (org == null || org.getLong("zuid") != user) {
            send(res, org == null ? 404 : 403, error("invalid_org"));
            return;
        }
        String workspace = req.getParameter("workspace");
        if (workspace != null && !workspace.isEmpty() && !org.getJSONObject("workspaces").has(workspace)) {
            send(res, 400, error("invalid_workspace"));
            return;
        }
        JSONObject bridges = org.getJSONObject("bridges"), modules = org.getJSONObject("modules");
        String last = p[p.length - 1], tail = blueprint ? String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length)) : route;
        JSONObject bridge = bridges.optJSONObject(last);
        if (!blueprint && p.length == 5 && p[4].equals("integrations") && m.equals("POST")) {
            JSONObject integrations = org.getJSONObject("integrations");
            JSONObject space = new JSONObject().put("id", id()).put("name", req.getParameter("name") + "_workspace");
            JSONObject integration = new JSONObject().put("id", integrations.length() + 1).put("name", req.getParameter("name")).put("integrated_service_zid", Integer.parseInt(req.getParameter("service_zid")))
                    .put("visibility", req.getParameter("visibility")).put("environment", req.getParameter("environment")).put("workspace", space);
            integrations.put(String.valueOf(integration.get("id")), integration);
            org.getJSONObject("workspaces").put(space.getString("id"), space);
            send(res, 200, new JSONObject().put("data", integration));
        } else if (!blueprint && p.length == 6 && p[5].equals("circuits") && m.equals("POST")) {
            JSONObject circuit = new JSONObject().put("id", id()).put("name", req.getParameter("name")).put("description", req.getParameter("description")).put("workspace", p[4]);
            org.getJSONObject("circuits").put(circuit.getString("id"), circuit);
            send(res, 200, new JSONObject().put("data", circuit));
        } else if (!blueprint && p.length == 8 && p[7].equals("executions") && m.equals("POST")) {
            JSONObject input;
            try {
                input = new JSONObject(String.valueOf(req.getParameter("input")));
            } catch (JSONException e) {
                input = null;
            }
            if (!org.getJSONObject("circuits").has(p[6]) || input == null) {
                send(res, input == null ? 400 : 404, error(input == null ? "invalid_input" : "circuit_not_found"));
                return;
            }
            // The execution is only recorded with its input and no step of the circuit ever runs,
            // unlike the real service, which executes the circuit.
            JSONObject execution = new JSONObject().put("id", id()).put("circuit_id", p[6]).put("input", input);
            org.getJSONObject("executions").put(execution.getString("id"), execution);
            send(res, 200, new JSONObject().put("data", execution));
        } else if ((tail.equals("bridgemodule/create") || tail.equals("bridgemodule/autoSyncCustomModule")) && m.equals("POST")) {
            String id = tail.endsWith("create") ? id() : req.getParameter("moduleid");
            Part file = req.getPart("file");
            if (!modules.has(id) && !tail.endsWith("create") || file == null) {
                send(res, 400, error("invalid_module"));
                return;
            }
            modules.put(id, new JSONObject().put("moduleid", id).put("modulename", req.getParameter("modulename")).put("moduletype", modules.has(id) ? modules.getJSONObject(id).get("moduletype") : req.getParameter("moduletype"))
                    .put("mainclass", req.getParameter("mainclass")).put("description", req.getParameter("description")).put("file_name", file.getSubmittedFileName()).put("file_size", file.getSize()));
            send(res, 200, modules.getJSONObject(id));
        } else if (tail.equals("credential") && m.equals("POST")) {
            JSONObject credential = new JSONObject().put("id", id()).put("name", req.getParameter("name")).put("type", req.getParameter("type")).put("credential_module", req.getParameter("credential_module"));
            org.getJSONObject("credentials").put(credential.getString("id"), credential);
            send(res, 200, new JSONObject().put("credential", credential));
        } else if (tail.equals("bridge") && m.equals("GET")) {
            JSONArray list = new JSONArray();
            bridges.keySet().forEach(id -> list.put(bridges.get(id)));
            send(res, 200, new JSONObject().put("bridge_list", list).put("global_info", new JSONObject().put("latest_version", latest(bridges))));
        } else if (tail.equals("bridge/modules") && m.equals("GET")) {
            send(res, 200, modules);
        } else if (bridge == null) {
            send(res, 404, error("not_found"));
        } else if (tail.startsWith("bridge/execute_command/") && m.equals("POST")) {
            // These commands only change the stored record. A stop sets status_name while the
            // bridge process keeps serving, and an update request copies the highest version among
            // the org's bridges into this one without upgrading any bridge software, as the real
            // service would.
            String command = req.getParameter("command");
            if ("stop".equals(command)) {
                bridge.put("status_name", "Stopped");
            } else if ("bridge_update_request".equals(command)) {
                bridge.put("version", latest(bridges));
            } else {
                send(res, 400, error("invalid_command"));
                return;
            }
            send(res, 200, new JSONObject().put("status", "success").put("command", command));
        } else if (m.equals("DELETE")) {
            bridges.remove(last);
            send(res, 200, new JSONObject().put("is_deleted", true));
        } else if (m.equals("POST") && req.getParameter("modules") != null) {
            for (Object id : new JSONArray(req.getParameter("modules"))) {
                if (modules.has(String.valueOf(id))) {
                    bridge.getJSONArray("modules").put(new JSONObject().put("id", String.valueOf(id)).put("name", modules.getJSONObject(String.valueOf(id)).get("modulename")));
                }
            }
            send(res, 200, new JSONObject().put("bridge", bridge));
        } else if (m.equals("POST") && req.getParameter("is_active") != null) {
            bridge.put("is_active", Boolean.parseBoolean(req.getParameter("is_active"))).put("status_name", Boolean.parseBoolean(req.getParameter("is_active")) ? "Running" : "Disabled").put("workspace", req.getParameter("workspace"));
            send(res, 200, new JSONObject().put("bridge", bridge));
        } else {
            send(res, 400, error("invalid_request"));
        }
    }

    /** The newest version among the org's bridges: the release an upgrade brings a bridge to. */
    private static String latest(JSONObject bridges) {
        return bridges.keySet().stream().map(id -> bridges.getJSONObject(id).getString("version")).max(String::compareTo).orElse("");
    }
}
