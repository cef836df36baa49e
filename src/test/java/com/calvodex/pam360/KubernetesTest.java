/*
 * Drives cluster, namespace and secret handling of the in-process server through the Kubernetes
 * servlet and its .ec views, while kube() reads and writes the same objects on the Kubernetes API
 * replacement started once for the class. imported() creates a namespace and secret there and
 * selects them for import. It then waits until the secret has an account and keys, because the
 * import ends after the request returns. Secret content is stored encrypted and read back by
 * certificate(). Later tests map ordinary accounts to secret keys, then check that passwords flow
 * out to the cluster and cluster changes flow back.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servers.kubernetes.KubernetesServer;

/** Kubernetes clusters, namespaces and secrets from the started server, against the Kubernetes API replacement (started here on a free port). */
class KubernetesTest {
    /**
     * A random token per run; the replacement is started with it, and the connection test shows
     * another token failing the health check.
     */
    static final String TOKEN = "t-" + UUID.randomUUID();
    static KubernetesServer k8s;

    @BeforeAll
    static void start() throws Exception {
        TestServer.port();
        // Port 0 picks a free port, which getURL() and getPort() give back to the tests.
        k8s = KubernetesServer.start(0, TOKEN);
    }

    @AfterAll
    static void stop() {
        k8s.stop();
    }

    static JSONObject k(String... form) throws Exception {
        return new JSONObject(post("/KubernetesServlet", form));
    }

    static JSONObject view(String path, String... params) throws Exception {
        // GET as admin; element 1 of request's answer is the response body.
        return new JSONObject(request("GET", path, "admin", "admin", params)[1]);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    static String unique() {
        // x plus the first 8 characters of a random UUID, used for cluster and namespace names.
        return "x" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A call to the replacement with the token; answers its JSON body. */
    static JSONObject kube(String method, String path, JSONObject body) throws Exception {
        // The connection is opened through ProxyServerUtil.getHTTPSURLConnection, not directly on
        // the URL.
        HttpsURLConnection c = ProxyServerUtil.getHTTPSURLConnection(new URL(k8s.getURL() + path));
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + TOKEN);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(UTF_8));
        }
        // Responses of 400 and above are read from the error stream, so their body is still parsed
        // as JSON instead of the read throwing.
        return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), UTF_8));
    }

    /** Adds a cluster (clusterId null) or edits one. */
    static JSONObject save(String name, String token, Object clusterId) throws Exception {
        // isEdit is true only when an id is given; for an add, clusterId is sent as the text null.
        return k("requestType", "saveClusterDetails", "clusterName", name, "hostName", k8s.getURL(), "serviceToken", token, "isEdit", "" + (clusterId != null), "clusterId", "" + clusterId);
    }

    static long cluster(String name) throws Exception {
        // The servlet takes the token base64-encoded, while the stored copy decrypts to the raw
        // token.
        return save(name, b64(TOKEN), null).getJSONObject("clientData").getLong("clusterId");
    }

    /** Namespace ns with secret db {user: app, pass: old} in the cluster, imported into a new cluster c-ns; answers the cluster id and the secret's account id. */
    static long[] imported(String ns) throws Exception {
        kube("POST", "/api/v1/namespaces", new JSONObject().put("metadata", new JSONObject().put("name", ns)));
        // Secret data values are base64, as the Kubernetes API requires.
        kube("POST", "/api/v1/namespaces/" + ns + "/secrets", new JSONObject().put("metadata", new JSONObject().put("name", "db"))
                .put("data", new JSONObject().put("user", b64("app")).put("pass", b64("old"))));
        long cluster = cluster("c-" + ns);
        // The selection is a JSON array of objects that map a namespace to its secret names, sent
        // as one string.
        assertTrue(k("requestType", "saveNamespaceAndSecerts", "clusterId", "" + cluster, "secretsAndNamespaces",
                new JSONArray().put(new JSONObject().put(ns, new JSONArray().put("db")).toString()).toString()).getBoolean("success"));
        // The import finishes after the request, so this polls until the secret has an account and
        // at least one key row.
        return new long[] {cluster, await("SELECT ACCOUNT_ID FROM PAM_Kube_Secrets s WHERE CLUSTER_ID = ? AND ACCOUNT_ID IS NOT NULL"
                + " AND EXISTS (SELECT 1 FROM PAM_Kube_Secret_Keys k WHERE k.SECRET_ID = s.SECRET_ID)", cluster)};
    }

    /** Waits up to 10 s for the query to answer a row; answers its first value. */
    static long await(String query, Object... params) throws Exception {
        // 100 tries 100 ms apart give the 10 s limit.
        for (int i = 0; i < 100; i++) {
            List<Map<String, Object>> rows = sql(query, params);
            if (!rows.isEmpty()) {
                // Takes the first column value of the first row; every query passed here selects
                // one numeric column.
                return ((Number) rows.get(0).values().iterator().next()).longValue();
            }
            Thread.sleep(100);
        }
        // A timeout fails the test like an assertion.
        throw new AssertionError("no row: " + query);
    }

    /** The decrypted certificate file of the account. */
    static String certificate(long accountId) throws Exception {
        // The secret's content is kept encrypted in CERTIFICATE, reached from the account through
        // PASSWDID; decrypted, it is the secret as JSON.
        return new String(PasstrixCryptoUtil.decrypt((byte[]) sql("SELECT c.CERTIFICATE FROM Ptrx_CertBasedAuthen c JOIN Ptrx_Account a ON a.PASSWDID = c.PASSWDID WHERE a.ACCOUNTID = ?",
                accountId).get(0).get("CERTIFICATE")), UTF_8);
    }

    static List<Map<String, Object>> audits(String operation, String resource) throws Exception {
        // Reasons of the user audits for one operation type and resource name.
        return sql("SELECT a.REASON FROM Ptrx_UserAudit a JOIN Ptrx_AuditConfiguration c ON c.CONF_ID = a.OPERATIONTYPE WHERE c.OPERATION_TYPE = ? AND a.RESOURCENAME = ?", operation, resource);
    }

    @Test
    void connectionTestNeedsAReachableHostAndTheToken() throws Exception {
        int closed;
        // A port is bound and released, so nothing listens there.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Shared form fields; only the token or the host differs between the three calls.
        String[] base = {"requestType", "testConfiguration", "clusterName", "c", "hostName", k8s.getURL()};
        assertTrue(k(base[0], base[1], base[2], base[3], base[4], base[5], "serviceToken", b64(TOKEN)).getBoolean("success"));
        JSONObject wrong = k(base[0], base[1], base[2], base[3], base[4], base[5], "serviceToken", b64("wrong"));
        // With a wrong token the host is reached, but both the health check and the secret fetch
        // fail.
        assertEquals(Map.of("hostCheck", true, "healthCheck", false, "secretFetch", false), wrong.getJSONObject("testClusterJson").toMap());
        JSONObject down = k(base[0], base[1], base[2], base[3], base[4], "https://127.0.0.1:" + closed, "serviceToken", b64(TOKEN));
        assertEquals(false, down.getJSONObject("testClusterJson").get("hostCheck"));
        long id = cluster(unique());
        // The view tests a saved cluster by id, using the token stored with it.
        assertTrue(view("/TestKubernetesCluster.ec", "ACTION_SOURCE", "K8sClustersTable", "clusterId", "" + id).getJSONObject("clientData").getBoolean("isSecretOk"));
    }

    @Test
    void clusterIsSavedAfterALiveTestAndUnderAFreeNameOnly() throws Exception {
        String name = unique();
        // A cluster whose live test fails is not saved, so its name stays free.
        assertFalse(save(name, b64("wrong"), null).getBoolean("success"));
        assertTrue(k("requestType", "checkClusterName", "clusterName", name).getBoolean("success"));
        long id = cluster(name);
        // Saving under a name already taken fails and answers clusterId 0.
        JSONObject again = save(name, b64(TOKEN), null);
        assertFalse(again.getBoolean("success"));
        assertEquals(0, again.getJSONObject("clientData").getLong("clusterId"));
        assertFalse(k("requestType", "checkClusterName", "clusterName", name).getBoolean("success"));
        List<Map<String, Object>> rows = sql("SELECT * FROM PAM_Kube_Clusters WHERE CLUSTER_NAME = ?", name);
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).get("CLUSTER_ID"));
        // Saved by admin, the cluster's owner is user 1; the token decrypts to the raw token, not
        // to its base64 form.
        assertEquals(1L, rows.get(0).get("CLUSTER_OWNER_ID"));
        assertEquals(TOKEN, PasstrixCryptoUtil.decrypt((String) rows.get(0).get("SERVICE_ACCOUNT_TOKEN")));
        assertEquals(1, audits(PAMAuditConstants.k8sClusterAdded, name).size());
        // Adding a cluster marks the Kubernetes app as active.
        assertEquals(true, sql("SELECT STATUS FROM PAM_Container_Platform_Apps WHERE APPNAME = 'Kubernetes'").get(0).get("STATUS"));
    }

    @Test
    void onlyTheOwnerOrASuperAdminManagesACluster() throws Exception {
        String jane = unique();
        // A user with no roles, a login name from unique() and password pw, hashed the same way as
        // the other seeds.
        long user = insert("AaaUser", "USER_ID", "FIRST_NAME", "Jane", "LAST_NAME", "Doe");
        long login = insert("AaaLogin", "LOGIN_ID", "USER_ID", user, "NAME", jane);
        insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", login);
        sql("INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (?, encode(sha256(convert_to(?, 'UTF8')), 'hex'))", login, "pw");
        // The cluster belongs to admin, so every management call by this user answers
        // superAdminOrClusterOwner false.
        String admins = "/KubernetesServlet?clusterId=" + cluster(unique());
        assertFalse(new JSONObject(request("POST", admins, jane, "pw", "requestType", "deleteClusterDetails")[1]).getBoolean("superAdminOrClusterOwner"));
        assertFalse(new JSONObject(request("POST", admins, jane, "pw", "requestType", "syncSecrets")[1]).getBoolean("superAdminOrClusterOwner"));
        // The placeholder token stands for the stored one, and the call is still refused for a
        // non-owner.
        assertFalse(new JSONObject(request("POST", admins, jane, "pw", "requestType", "testConfiguration", "clusterName", "c", "hostName", k8s.getURL(),
                "serviceToken", "--- Service Token Available ---", "isEdit", "true")[1]).getBoolean("superAdminOrClusterOwner"));
        assertFalse(new JSONObject(request("GET", admins.replace("KubernetesServlet", "DeleteCluster.ec"), jane, "pw")[1]).getBoolean("isDeleteAllowed"));
        String name = unique();
        // The same user may add a cluster of their own and then owns it.
        long janes = new JSONObject(request("POST", "/KubernetesServlet", jane, "pw", "requestType", "saveClusterDetails", "clusterName", name, "hostName", k8s.getURL(),
                "serviceToken", b64(TOKEN), "isEdit", "false")[1]).getJSONObject("clientData").getLong("clusterId");
        JSONObject row = view("/K8sClustersTable.ec", "SEARCH_COLUMN", "CLUSTER_NAME", "SEARCH_VALUE", name).getJSONArray("ROWS").getJSONObject(0);
        // The owner column shows the owner's first and last name.
        assertEquals("Jane Doe", row.getJSONObject("CLUSTER_OWNER_ID").getString("VALUE"));
        assertEquals("Active", row.getJSONObject("ACTIONS").getJSONArray("items").getJSONObject(0).getString("value"));
        JSONObject edit = k("requestType", "getEditClusterModel", "clusterId", "" + janes);
        // The edit model returns the placeholder in place of the token, and hostPort is the
        // replacement's port.
        assertEquals("--- Service Token Available ---", edit.getJSONObject("clusterDetails").getString("serviceToken"));
        assertEquals(String.valueOf(k8s.getPort()), edit.getString("hostPort"));
        // Admin renames the other user's cluster; sending the placeholder keeps the stored token.
        assertTrue(save(name + "-b", "--- Service Token Available ---", janes).getBoolean("success"));
        Map<String, Object> saved = sql("SELECT * FROM PAM_Kube_Clusters WHERE CLUSTER_ID = ?", janes).get(0);
        assertEquals(name + "-b", saved.get("CLUSTER_NAME"));
        assertEquals(TOKEN, PasstrixCryptoUtil.decrypt((String) saved.get("SERVICE_ACCOUNT_TOKEN")));
    }

    @Test
    void importedSecretsBecomeAccountsOfTheNamespaceResource() throws Exception {
        String ns = unique();
        // A secret in kube-system and one named pam360-secret in default are created so the
        // listing can be shown to leave them out.
        kube("POST", "/api/v1/namespaces/kube-system/secrets", new JSONObject().put("metadata", new JSONObject().put("name", ns)).put("data", new JSONObject()));
        kube("POST", "/api/v1/namespaces/default/secrets", new JSONObject().put("metadata", new JSONObject().put("name", "pam360-secret")).put("data", new JSONObject()));
        long[] ids = imported(ns);
        JSONArray listed = view("/ListNamespacesAndSecrets.ec", "clusterId", "" + ids[0]).getJSONArray("secretsAndNamespaceArray");
        assertFalse(listed.toString().contains("kube-system") || listed.toString().contains("pam360-secret"));
        // The imported namespace and its secret are listed as selected.
        assertTrue(listed.toList().contains(Map.of("namespace", ns, "isSelected", true, "secrets", List.of(Map.of("secretName", "db", "isSelected", true)))));
        // The resource name is the namespace, -c- and the cluster name, so with cluster c-ns it is
        // ns-c-ns.
        Map<String, Object> res = sql("SELECT r.RESOURCEID, s.OPERATINGSYSTEM FROM Ptrx_Resource r JOIN Ptrx_ResourceSystemMembers m ON m.RESOURCEID = r.RESOURCEID"
                + " JOIN Ptrx_ResourceSystem s ON s.OSID = m.OSID JOIN Ptrx_Account a ON a.RESOURCEID = r.RESOURCEID WHERE a.ACCOUNTID = ? AND r.RESOURCENAME = ?", ids[1], ns + "-c-" + ns).get(0);
        assertEquals("Kubernetes", res.get("OPERATINGSYSTEM"));
        // The stored content still holds the base64 value of pass as read from the cluster.
        assertEquals(b64("old"), new JSONObject(certificate(ids[1])).getJSONObject("data").getString("pass"));
        String resId = res.get("RESOURCEID").toString();
        assertEquals(ns + "-c-" + ns, k("requestType", "loadKubernetesResources").getString(resId));
        // The loaders answer id-to-name maps: resources, the accounts of a resource, and the key
        // names of a secret account.
        assertEquals(Map.of("" + ids[1], "db"), k("requestType", "loadKubernetesAccounts", "resourceId", resId).toMap());
        assertEquals(Set.of("user", "pass"), Set.copyOf(k("requestType", "loadKubernetesSecrets", "secretAccountId", "" + ids[1]).toMap().values()));
        assertEquals(1, audits(PAMAuditConstants.k8sSecretAdded, ns + "-c-" + ns).size());
        JSONObject table = view("/NamespaceAndSecretsTable.ec", "clusterId", "" + ids[0]);
        assertEquals(ns, table.getJSONArray("ROWS").getJSONObject(0).getJSONObject("NAMESPACE_NAME").get("VALUE"));
        assertEquals("db", view("/ClusterResourcesTable.ec", "clusterId", "" + ids[0]).getJSONArray("ROWS").getJSONObject(0).getJSONObject("LOGINNAME").get("VALUE"));
    }

    /** An ordinary account and the id of the imported secret's key "pass". */
    static long[] account(long[] ids) throws Exception {
        // An ordinary resource and account with a password row, which the tests map onto the
        // secret key.
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", unique());
        long acc = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "svc", "PASSWDID", insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", "x"));
        // Key rows appear after the import request returns, so the id of key pass is polled for.
        long key = await("SELECT k.SECRET_KEYS_ID FROM PAM_Kube_Secret_Keys k JOIN PAM_Kube_Secrets s ON s.SECRET_ID = k.SECRET_ID WHERE s.ACCOUNT_ID = ? AND k.SECRET_KEY_NAME = 'pass'", ids[1]);
        return new long[] {res, acc, key};
    }

    @Test
    void accountsAreMappedToSecretKeysAndCleared() throws Exception {
        long[] ids = imported(unique()), a = account(ids);
        String acc = "" + a[1];
        long kubeRes = (Long) sql("SELECT RESOURCEID FROM Ptrx_Account WHERE ACCOUNTID = ?", ids[1]).get(0).get("RESOURCEID");
        // isK8sEnabled is true for the unmapped account, false once it is mapped, and true again
        // after clearing.
        assertTrue(PAMConnector.pamAccess.isK8sEnabled(acc));
        assertFalse(view("/AddSecretMapping.ec", "resourceId", "" + a[0], "accountId", acc).getJSONObject("mappingDetails").getBoolean("isMapped"));
        // mappingJson maps a free-form key to the Kubernetes resource, account and key ids;
        // deletedMappingJson is empty, so nothing is removed.
        JSONObject mapping = new JSONObject().put("m1", new JSONObject().put("kubeResId", kubeRes).put("kubeAccId", ids[1]).put("kubeSeckeyId", a[2]));
        assertTrue(k("requestType", "saveK8sClusterMapping", "resourceId", "" + a[0], "accountId", acc, "mappingJson", mapping.toString(), "deletedMappingJson", "{}").getBoolean("success"));
        assertFalse(PAMConnector.pamAccess.isK8sEnabled(acc));
        JSONObject details = view("/AddSecretMapping.ec", "resourceId", "" + a[0], "accountId", acc).getJSONObject("mappingDetails");
        assertEquals("pass", details.getJSONArray("mappedNameDetails").getJSONObject(0).getString("secKeyName"));
        assertEquals("svc", view("/K8sResourceMappingsTable.ec", "kubeAccountArray", "" + ids[1]).getJSONArray("ROWS").getJSONObject(0).getJSONObject("LOGINNAME").get("VALUE"));
        assertTrue(k("requestType", "clearK8sAccountMapping", "resourceId", "" + a[0], "accountId", acc).getBoolean("success"));
        assertTrue(sql("SELECT 1 FROM PAM_Kube_Secrets_Mapping WHERE ACCOUNT_ID = ?", a[1]).isEmpty());
        assertTrue(PAMConnector.pamAccess.isK8sEnabled(acc));
    }

    @Test
    void aResetPasswordIsPushedToTheMappedSecretInTheCluster() throws Exception {
        String ns = unique();
        long[] ids = imported(ns), a = account(ids);
        long secret = (Long) sql("SELECT SECRET_ID FROM PAM_Kube_Secrets WHERE ACCOUNT_ID = ?", ids[1]).get(0).get("SECRET_ID");
        long kubeRes = (Long) sql("SELECT RESOURCEID FROM Ptrx_Account WHERE ACCOUNTID = ?", ids[1]).get(0).get("RESOURCEID");
        // The mapping row is inserted directly rather than through the servlet.
        insert("PAM_Kube_Secrets_Mapping", "SECRET_ID", "RESOURCE_ID", a[0], "ACCOUNT_ID", a[1], "KUBE_RES_RESOURCE_ID", kubeRes, "KUBE_RES_ACCOUNT_ID", ids[1], "SECRET_ID", secret, "SECRET_KEYS_ID", a[2]);
        // The new password is pushed to the integrations mapped for the account, here the secret
        // key pass.
        PAMConnector.pamAccess.updateRemotePasswordsForIntegrationApps(new JSONObject().put("resourceId", a[0]).put("accountId", a[1]).put("newPassword", "n3w"), "admin", "127.0.0.1", "r", "svc");
        // The push finishes after the call, so the test waits for a history row with STATUS 9 on
        // the secret account before reading the cluster.
        await("SELECT HISTORYID FROM Ptrx_PasswordHistory WHERE ACCOUNTID = ? AND STATUS = 9", ids[1]);
        JSONObject data = kube("GET", "/api/v1/namespaces/" + ns + "/secrets/db", null).getJSONObject("data");
        // Only pass changed, and user keeps its old value.
        assertEquals(Map.of("user", b64("app"), "pass", b64("n3w")), data.toMap());
        // The stored content now equals the cluster's data.
        assertEquals(data.toString(), new JSONObject(certificate(ids[1])).getJSONObject("data").toString());
        // The history row keeps the previous content, which still holds the old pass.
        byte[] old = (byte[]) sql("SELECT CERTIFICATE FROM Ptrx_PasswordHistory WHERE ACCOUNTID = ?", ids[1]).get(0).get("CERTIFICATE");
        assertTrue(new String(PasstrixCryptoUtil.decrypt(old), UTF_8).contains(b64("old")));
        assertEquals(1, audits(PAMAuditConstants.secretRotation, ns + "-c-" + ns).size());
    }

    @Test
    void aSecretChangedInTheClusterIsSyncedBack() throws Exception {
        String ns = unique();
        long[] ids = imported(ns);
        JSONObject secret = kube("GET", "/api/v1/namespaces/" + ns + "/secrets/db", null);
        // The secret is changed in the cluster itself: pass is rotated and a new key host is
        // added.
        secret.getJSONObject("data").put("pass", b64("rotated")).put("host", b64("db1"));
        kube("PUT", "/api/v1/namespaces/" + ns + "/secrets/db", secret);
        // The sync ends after the request, so the cluster-sync audit on resource c-ns is awaited.
        assertTrue(k("requestType", "syncSecrets", "clusterId", "" + ids[0]).getBoolean("success"));
        await("SELECT a.AUDITID FROM Ptrx_UserAudit a JOIN Ptrx_AuditConfiguration c ON c.CONF_ID = a.OPERATIONTYPE WHERE c.OPERATION_TYPE = ? AND a.RESOURCENAME = ?",
                PAMAuditConstants.clusterSync, "c-" + ns);
        assertEquals(b64("rotated"), new JSONObject(certificate(ids[1])).getJSONObject("data").getString("pass"));
        assertEquals(Set.of("user", "pass", "host"), Set.copyOf(k("requestType", "loadKubernetesSecrets", "secretAccountId", "" + ids[1]).toMap().values()));
        // A sync from the cluster writes no password history, unlike a push from the server.
        assertTrue(sql("SELECT 1 FROM Ptrx_PasswordHistory WHERE ACCOUNTID = ?", ids[1]).isEmpty());
        // One update audit is written for the account's resource, and its reason names the
        // namespace.
        assertEquals(List.of(Map.of("REASON", "Secret synced from namespace " + ns)), audits(PAMAuditConstants.k8sSecretUpdated, ns + "-c-" + ns));
    }

    @Test
    void deletingAClusterRemovesItsNamespacesSecretsAndKeys() throws Exception {
        String ns = unique();
        long[] ids = imported(ns);
        assertTrue(k("requestType", "deleteClusterDetails", "clusterId", "" + ids[0]).getBoolean("success"));
        // The FULL JOIN finds namespaces or secrets of the cluster left on either side.
        assertTrue(sql("SELECT 1 FROM PAM_Kube_Namespaces n FULL JOIN PAM_Kube_Secrets s ON s.NAMESPACE_ID = n.NAMESPACE_ID WHERE n.CLUSTER_ID = ? OR s.CLUSTER_ID = ?", ids[0], ids[0]).isEmpty());
        // A key whose secret no longer exists would show up here, so none may remain anywhere.
        assertTrue(sql("SELECT 1 FROM PAM_Kube_Secret_Keys k LEFT JOIN PAM_Kube_Secrets s ON s.SECRET_ID = k.SECRET_ID WHERE s.SECRET_ID IS NULL").isEmpty());
        assertEquals(1, audits(PAMAuditConstants.k8sClusterDeleted, "c-" + ns).size());
    }

    @Test
    void containerPlatformViewsAndTheKubernetesResourceType() throws Exception {
        long id = cluster(unique());
        JSONObject app = view("/ContainerPlatforms.ec").getJSONArray("containerAppDetails").getJSONObject(0);
        assertEquals("Kubernetes", app.getString("appName"));
        assertTrue(app.getBoolean("isAppAllowed") && app.getBoolean("appStatus"));
        assertTrue(view("/KubernetesLayout.ec").getBoolean("isEnabled"));
        assertEquals(k8s.getURL(), view("/ViewNamespaceAndClusters.ec", "clusterId", "" + id).getString("hostName"));
        // Repeated ACCOUNTID parameters come back joined as one kubeAccountArray query string.
        assertEquals("kubeAccountArray=4&kubeAccountArray=5", view("/ShowK8sResourceMapping.ec", "ACCOUNTID", "4", "ACCOUNTID", "5").getString("kubeAccountArray"));
        // The downloaded config is a manifest that includes a ServiceAccount kind.
        assertTrue(request("GET", "/KubernetesServlet", "admin", "admin", "requestType", "downloadConfigFile")[1].contains("kind: ServiceAccount"));
        List<String> types = PAMConnector.resourceTypes.getPMPDefaultReourceTypes();
        // Kubernetes is the last of the default resource types.
        assertEquals("Kubernetes", types.get(types.size() - 1));
    }

    @Test
    void afterAnImportKubernetesFollowsTheHostsOwnTypesOnce() throws Exception {
        imported(unique());
        // After an import the list is exactly these four types, with Kubernetes once and last.
        assertEquals(List.of("Windows", "WindowsDomain", "Linux", "Kubernetes"), PAMConnector.resourceTypes.getPMPDefaultReourceTypes());
    }
}
