/*
 * Reads the Kubernetes cluster, namespace, secret, secret-key and mapping records kept in the
 * PAM_Kube_* tables and reshapes them into JSON objects, lists and maps for callers. Most lookups
 * build a Criteria, fetch a DataObject through PersistenceHandler and, on failure, log and return
 * a fallback (null, 0L, "", an empty collection or a JSON object with success false) instead of
 * throwing. Higher-level helpers chain the lower ones: getSecretUpdateDetails goes from a
 * mapping's ids through getSecretDetails, getNamespaceDetails and getSecretKeyName, and
 * getSyncSecretsNamespaces goes from a cluster through getSavedNamespaces to
 * loadSavedNamespaceAndSecrets for each name. Two derived-table queries list the resources and
 * accounts a user can map. updatePasswordToK8sSecrets hands a changed password to a background
 * job.
 */
package com.calvodex.pam360.containerplatforms.kubernetes.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PasswordHandler;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.fw.query.SelectQueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.runnable.PasswordToK8sSecretsUpdateJob;
import com.calvodex.passtrix.framework.Threads.PMPJSON;
import com.calvodex.passtrix.framework.Threads.PMPRunnablePriority;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static and the only field is the logger, so calls need no instance and share no
 * mutable state between them.
 */
public class KubernetesUtils {

    /**
     * Most catch blocks below report here at SEVERE with the stack trace. isAnyClusterPresent is
     * the one that swallows its exception without logging.
     */
    private static final Logger LOGGER = Logger.getLogger(KubernetesUtils.class.getName());


    public static void downloadKubeConfigYaml() {        

    }

    /**
     * Returns clusterId, clusterName, hostName, the owner's id under "userId" and the decrypted
     * service-account token under "serviceToken". When no row matches, the object comes back
     * empty. When a step throws, it comes back holding only the keys put before the failure. For
     * example, if decryption throws, the first four keys are present but "serviceToken" is not.
     * Callers that call getLong("userId") on an empty result, as isSuperAdminOrClusterOwner does,
     * get a JSONException.
     */
    public static JSONObject getClusterDetails(Long clusterId){
        Criteria getClusterCrit = new Criteria(Column.getColumn("PAM_Kube_Clusters", "CLUSTER_ID"), clusterId, 0);
        JSONObject clusterDetailsJson = new JSONObject();
        try{
            DataObject clusterDetailsDo = PersistenceHandler.getObjects("PAM_Kube_Clusters", getClusterCrit);
            if (!clusterDetailsDo.isEmpty()) {
                // Only the first row of the result is read; any further rows with the same id are
                // ignored.
                Row clusterRow = clusterDetailsDo.getFirstRow("PAM_Kube_Clusters");
                clusterDetailsJson.put("clusterId", clusterRow.getLong("CLUSTER_ID"));
                clusterDetailsJson.put("clusterName", clusterRow.getString("CLUSTER_NAME"));
                clusterDetailsJson.put("hostName", clusterRow.getString("HOSTNAME"));
                clusterDetailsJson.put("userId", clusterRow.getLong("CLUSTER_OWNER_ID"));
                // The column holds the token in encrypted form, so the returned JSON carries it in
                // plaintext after this call.
                clusterDetailsJson.put("serviceToken", PasstrixCryptoUtil.decrypt((String) clusterRow.get("SERVICE_ACCOUNT_TOKEN")));
                
            }
            return clusterDetailsJson;
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            return clusterDetailsJson;
        }
    }

    /**
     * A null criteria fetches every cluster row, so this is true as soon as any cluster is stored.
     * A query failure yields false without a log entry, which makes it indistinguishable from an
     * empty table.
     */
    public static boolean isAnyClusterPresent(){
        try {
            DataObject clusterDetailsDo = PersistenceHandler.getObjects("PAM_Kube_Clusters", null);
            if (!clusterDetailsDo.isEmpty()) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Returns null when the query throws and a possibly empty DataObject otherwise, so callers
     * must test for both null and empty, as getNamespaceDetails does.
     */
    public static DataObject getNamespaceDoWithNameSpaceId(Long namespaceId) {
        DataObject nameSpaceDo = null;
        try {
            Criteria checkNamespace = new Criteria(Column.getColumn("PAM_Kube_Namespaces", "NAMESPACE_ID"),
                    namespaceId, 0);
            nameSpaceDo = PersistenceHandler.getObjects("PAM_Kube_Namespaces", checkNamespace);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }

        return nameSpaceDo;
    }

    /**
     * Matches on name and cluster id together, so the same namespace name saved under two clusters
     * resolves to two different rows. As with the id lookup, the result is null on failure and may
     * be empty when nothing matches.
     */
    public static DataObject getNamespaceDo(String namespaceName, Long clusterId) {
        DataObject nameSpaceDo = null;
        try {
            Criteria checkNamespace = new Criteria(Column.getColumn("PAM_Kube_Namespaces", "NAMESPACE_NAME"),
                    namespaceName, 0);
            checkNamespace = checkNamespace
                    .and(new Criteria(Column.getColumn("PAM_Kube_Namespaces", "CLUSTER_ID"), clusterId, 0));
            nameSpaceDo = PersistenceHandler.getObjects("PAM_Kube_Namespaces", checkNamespace);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }

        return nameSpaceDo;
    }

    /**
     * Both a failed lookup (null) and no match (empty) give false. The final return is only
     * reached with a non-empty DataObject, so it always yields true there.
     */
    public static boolean isNamespaceExists(String namespaceName,Long clusterId){
        DataObject nameSpaceDo = getNamespaceDo(namespaceName,clusterId);
        if(nameSpaceDo == null || nameSpaceDo.isEmpty()){
            return false;
        }
        return !nameSpaceDo.isEmpty();
    }

    /**
     * Uses 0L as the "no namespace" sentinel. A missing row and a query failure both give 0L, so
     * callers cannot tell the two apart.
     */
    public static Long getNamespaceId(String namespaceName, Long clusterId){
        Long namespaceId = 0L;
        try {
            DataObject nameSpaceDo = getNamespaceDo(namespaceName,clusterId);
            if (nameSpaceDo == null || nameSpaceDo.isEmpty()) {
                return namespaceId;
            } else {
                return nameSpaceDo.getFirstRow("PAM_Kube_Namespaces").getLong("NAMESPACE_ID");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return namespaceId;
        }
    }

    /**
     * Wraps the namespace fields under "namespaceDetails" together with a "success" flag and a
     * localized "message". Not found: namespace id 42 with no row gives {namespaceDetails:{},
     * success:false, message:<No_Namespace_Found text>}. The method declares throws Exception
     * because the message lookups in the not-found branch and in the catch block run outside any
     * try.
     */
    public static JSONObject getNamespaceDetails(Long namespaceId) throws Exception {
        JSONObject namespaceDetailsJson = new JSONObject();
        JSONObject namespaceDetails = new JSONObject();
        DataObject nameSpaceDo = getNamespaceDoWithNameSpaceId(namespaceId);
        if (nameSpaceDo == null || nameSpaceDo.isEmpty()) {
            namespaceDetailsJson.put("namespaceDetails", namespaceDetails);
            namespaceDetailsJson.put("success", false);
            namespaceDetailsJson.put("message", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.No_Namespace_Found"));
            return namespaceDetailsJson;
        }
        // A failure while reading columns gives success false, and namespaceDetails may then hold
        // the fields read before the failure, e.g. only namespaceId and namespaceName.
        try {
            Row namespaceRow = nameSpaceDo.getFirstRow("PAM_Kube_Namespaces");
            namespaceDetails.put("namespaceId", namespaceRow.getLong("NAMESPACE_ID"));
            namespaceDetails.put("namespaceName", namespaceRow.getString("NAMESPACE_NAME"));
            namespaceDetails.put("namespaceResId", namespaceRow.getLong("RESOURCE_ID"));
            namespaceDetails.put("clusterId", namespaceRow.getLong("CLUSTER_ID"));
            namespaceDetailsJson.put("namespaceDetails", namespaceDetails);
            namespaceDetailsJson.put("success", true);
            namespaceDetailsJson.put("message", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Namespace_Fetched"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            LOGGER.log(Level.SEVERE, "Exception in getting the row details of the namespace");
            namespaceDetailsJson.put("namespaceDetails", namespaceDetails);
            namespaceDetailsJson.put("success", false);
            namespaceDetailsJson.put("message", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Namespace_Fetch_Failed"));
            return namespaceDetailsJson;
        }
        return namespaceDetailsJson;
    }

    /**
     * Requires all three of name, cluster id and namespace id to match, so a secret name is only
     * unique within one namespace of one cluster. Returns null when the query throws.
     */
    public static DataObject getSecretDo(String secretName, Long clusterId, Long namespaceId) {
        DataObject secretDo = null;
        try {
            Criteria secretAvailableCrit = new Criteria(Column.getColumn("PAM_Kube_Secrets", "SECRET_NAME"),
                    secretName, 0);
            secretAvailableCrit = secretAvailableCrit.and(new Criteria(Column.getColumn("PAM_Kube_Secrets", "CLUSTER_ID"), clusterId, 0));
            secretAvailableCrit = secretAvailableCrit.and(new Criteria(Column.getColumn("PAM_Kube_Secrets", "NAMESPACE_ID"), namespaceId, 0));
            secretDo = PersistenceHandler.getObjects("PAM_Kube_Secrets", secretAvailableCrit);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return secretDo;
    }

    /**
     * Looks up by primary id alone. Like the other lookups, it returns null on failure and a
     * possibly empty DataObject otherwise.
     */
    public static DataObject getSecretDoWithSecretId(Long secretId) {
        DataObject secretDo = null;
        try {
            Criteria secretAvailableCrit = new Criteria(Column.getColumn("PAM_Kube_Secrets", "SECRET_ID"),
                    secretId, 0);
            secretDo = PersistenceHandler.getObjects("PAM_Kube_Secrets", secretAvailableCrit);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return secretDo;
    }

    /**
     * There is no explicit null check. If getSecretDo returns null, isEmpty throws a
     * NullPointerException, which the catch logs and turns into false.
     */
    public static boolean isSecretExists(String secretName,Long clusterId, Long namespaceId){
        try{
            DataObject checkSecret = getSecretDo(secretName, clusterId, namespaceId);
            return !checkSecret.isEmpty();
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            return false;
        }
    }

    /**
     * Selects the key rows of one secret that carry the given key name. Returns null when the
     * query throws.
     */
    public static DataObject getSecretKeysDo(Long secretId,String secretKeyName){
        DataObject secretKeyDo = null;
        try{
            Criteria secertKeyCrit = new Criteria(Column.getColumn("PAM_Kube_Secret_Keys", "SECRET_ID"), secretId, 0);
            secertKeyCrit = secertKeyCrit.and(new Criteria(Column.getColumn("PAM_Kube_Secret_Keys", "SECRET_KEY_NAME"), secretKeyName, 0));
            secretKeyDo = PersistenceHandler.getObjects("PAM_Kube_Secret_Keys",secertKeyCrit);
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
        }
        return secretKeyDo;
    }

    /**
     * Null from a failed lookup and an empty result both report that the key does not exist.
     */
    public static boolean isSecretKeyExists(Long secretId,String secretKeyName){
        try{
            DataObject secretKeyDo = getSecretKeysDo(secretId, secretKeyName);
            if(secretKeyDo == null){
                return false;
            }
            return !secretKeyDo.isEmpty();
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            return false;
        }
    }

    /**
     * True when at least one secret row references the cluster. A query failure reports false.
     */
    public static boolean doesClusterHasSecrets(Long clusterId){
        try{
            DataObject hasSecrets = PersistenceHandler.getObjects("PAM_Kube_Secrets", new Criteria(Column.getColumn("PAM_Kube_Secrets","CLUSTER_ID"),clusterId,0));
            return !hasSecrets.isEmpty();
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            return false;
        }
    }

    /**
     * Resolves a key id to its name. An unknown id and a query failure both give "", which
     * getMappingDetailsIfMapped and getSecretUpdateDetails then pass on as the display name.
     */
    public static String getSecretKeyName(Long secKeyId){
        String secKeyName = "";
        try{
            Criteria getSecKeyName = new Criteria(Column.getColumn("PAM_Kube_Secret_Keys", "SECRET_KEYS_ID"),secKeyId,0);
            DataObject secKeyDo = PersistenceHandler.getObjects("PAM_Kube_Secret_Keys",getSecKeyName);
            if(secKeyDo.isEmpty()){ return secKeyName; }
            else{ return secKeyDo.getFirstRow("PAM_Kube_Secret_Keys").getString("SECRET_KEY_NAME"); }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            return secKeyName;
        }
    }

    /**
     * Collects every secret mapping stored for one resource/account pair. Each mapping row gets a
     * random element id "mapping_<long>" that links two outputs. mappedIdsObject maps that id to
     * the raw ids. mappedNamesArray holds display names plus the same id and a removeMappedRow
     * call. For a random value of 123, the key is "mapping_123" and the action is
     * "removeMappedRow('mapping_123');".
     */
    public static JSONObject getMappingDetailsIfMapped(Long resId,Long accId){
        Criteria secretMapping = new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "RESOURCE_ID"), resId, 0);
        secretMapping = secretMapping.and(new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "ACCOUNT_ID"), accId, 0));
        JSONObject mappedDetails = new JSONObject();
        JSONArray mappedNamesArray = new JSONArray();
        JSONObject mappedIdsObject = new JSONObject();
        try {
            DataObject saveMapping = PersistenceHandler.getObjects("PAM_Kube_Secrets_Mapping", secretMapping);
            // With no rows, the same three keys are still returned, holding false and empty
            // containers, so callers can read them without checking for absence.
            if (saveMapping.isEmpty()) {
                mappedDetails.put("isMappingPresent", false);
                mappedDetails.put("mappedNamesArray", mappedNamesArray);
                mappedDetails.put("mappedIdsObject", mappedIdsObject);
            } else {
                saveMapping.getRowsAsStream("PAM_Kube_Secrets_Mapping").forEach(mappedRow -> {
                    // A new SecureRandom is created for each row. nextLong can be negative, so ids
                    // such as "mapping_-4051" are possible and must be valid wherever the id is
                    // used.
                    SecureRandom secretKey = new SecureRandom();
                    Long rowID = new Long(secretKey.nextLong());
                    String divId = "mapping_" + rowID;
                    Long selectedResId = mappedRow.getLong("KUBE_RES_RESOURCE_ID");
                    Long selectedAccId = mappedRow.getLong("KUBE_RES_ACCOUNT_ID");
                    Long selectedSecKeyId = mappedRow.getLong("SECRET_KEYS_ID");
                    Long selectedSecId = mappedRow.getLong("SECRET_ID");

                    JSONObject mappedIdObj = new JSONObject();
                    mappedIdObj.put("kubeResId", selectedResId);
                    mappedIdObj.put("kubeAccId", selectedAccId);
                    mappedIdObj.put("kubeSeckeyId", selectedSecKeyId);
                    mappedIdObj.put("secretId", selectedSecId);

                    // The inner object uses the keys kubeResId, kubeAccId, kubeSeckeyId and
                    // secretId, which are exactly the keys getSecretUpdateDetails reads from its
                    // input.
                    mappedIdsObject.put(divId, mappedIdObj);

                    JSONObject mappedNameObj = new JSONObject();
                    // Each row triggers three further lookups (resource name, account name, key
                    // name), so the cost grows with the number of mappings.
                    mappedNameObj.put("resName", PersistenceHandler.getResourceName(selectedResId));
                    mappedNameObj.put("accName", PMPUtils.getAccountName(selectedAccId));
                    mappedNameObj.put("secKeyName", getSecretKeyName(selectedSecKeyId));
                    mappedNameObj.put("divId", divId);
                    mappedNameObj.put("onClickAction",
                            new StringBuilder("removeMappedRow('").append(divId).append("');"));

                    mappedNamesArray.put(mappedNameObj);
                });
                mappedDetails.put("isMappingPresent", true);
                mappedDetails.put("mappedNamesArray", mappedNamesArray);
                mappedDetails.put("mappedIdsObject", mappedIdsObject);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            LOGGER.log(Level.SEVERE, "Exception when fetching mapping details");
            mappedDetails.put("isMappingPresent", false);
            mappedDetails.put("mappedNamesArray", mappedNamesArray);
            mappedDetails.put("mappedIdsObject", mappedIdsObject);
        }
        return mappedDetails;
    }

    /**
     * Maps a secret key id to the id of the secret owning it. Uses 0L both when the key is unknown
     * and when the query fails.
     */
    public static Long getSecretId(Long secretKeyId) {
        Long secretId = 0L;
        try {
            DataObject secId = PersistenceHandler.getObjects("PAM_Kube_Secret_Keys", new Criteria(Column.getColumn("PAM_Kube_Secret_Keys", "SECRET_KEYS_ID"), secretKeyId, 0));
            if (secId.isEmpty()) {
                return secretId;
            } else {
                return secId.getFirstRow("PAM_Kube_Secret_Keys").getLong("SECRET_ID");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return secretId;
        }
    }

    /**
     * Returns the names of the secrets saved in one named namespace of one cluster. The cluster
     * filter is applied on the secrets table and the name filter on the namespaces table. Failures
     * leave the list empty rather than throwing.
     */
    public static List<String> loadSavedNamespaceAndSecrets(String namespaceName, Long clusterId) {
        Criteria clusterCrit = new Criteria(Column.getColumn("PAM_Kube_Secrets", "CLUSTER_ID"), clusterId,
                0);

        // This condition references PAM_Kube_Namespaces, which enters the query only through the
        // join added below, so the join must stay whenever this criteria is used.
        clusterCrit = clusterCrit.and(new Criteria(Column.getColumn("PAM_Kube_Namespaces", "NAMESPACE_NAME"),
                namespaceName, 0));

        SelectQuery getNamespaceSecrets = new SelectQueryImpl(new Table("PAM_Kube_Secrets"));
        getNamespaceSecrets
                .addSelectColumn(Column.getColumn("PAM_Kube_Secrets", "*"));
        getNamespaceSecrets
                .addSelectColumn(Column.getColumn("PAM_Kube_Namespaces", "*"));

        // Secrets and namespaces are joined on NAMESPACE_ID, so only secret rows whose namespace
        // matches the name filter are returned.
        getNamespaceSecrets.addJoin(new Join("PAM_Kube_Secrets", "PAM_Kube_Namespaces",
                new String[] { "NAMESPACE_ID" }, new String[] { "NAMESPACE_ID" }, 2));
        getNamespaceSecrets.setCriteria(clusterCrit);

        List<String> secretsList = new ArrayList<>();
        try {
            DataObject getResTypes = PersistenceHandler.persistence.get(getNamespaceSecrets);
            // Only the secret rows are read. The namespace columns are selected so the joined
            // filter can run, not to be returned.
            getResTypes.getRowsAsStream("PAM_Kube_Secrets")
                    .forEach(secretRow -> secretsList.add(secretRow.getString("SECRET_NAME")));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return secretsList;
    }


    /**
     * Expects "userId" as a String in the map. A non-String value causes a ClassCastException and
     * a non-numeric one a NumberFormatException. Neither is caught here, so both reach the caller.
     * The resource list is restricted to the "Kubernetes" type.
     */
    public static JSONObject loadKubernetesResourceForMapping(Map<String, Object> requestParams) {
        Long userId = Long.valueOf((String)requestParams.get("userId"));
        return getSharedResourceName(userId, "Kubernetes");
    }

    /**
     * Builds a per-user password query and groups it by every listed column so duplicate rows
     * collapse. It keeps rows with an account and, when osType is given, only that type. That
     * query is wrapped as derived table GROUPPASSWORDS. The outer query returns one row per
     * resource id/name/description/type, sorted by name. The result maps resource id (as a string)
     * to the HTML-encoded name.
     */
    public static JSONObject getSharedResourceName(Long userId, String osType) {
        JSONObject resourceIdWithNameJson = new JSONObject();
        try {
            String subQueryTableName = "Ptrx_Pwds";
            SelectQuery subQuery = PasswordHandler.getComputedSelectQuery(userId, true);
            List<GroupByColumn> subQueryGroupByList = new ArrayList<>();

            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_RID"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_AID"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_RNAME"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_DESC"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "DOMAINNAME"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_LNAME"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_PWD"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_ATYPE"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_DNSN"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_DEPT"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_LOTN"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_OSTYPE"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_RURL"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C1"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C2"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C3"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C4"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C5"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C6"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C7"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C8"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C9"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C10"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C11"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C12"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C13"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C14"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C15"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C16"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C17"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C18"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C19"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C20"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C21"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C22"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C23"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C24"), false));

            // The group-by list has to cover the columns the per-user query yields, so adding a
            // selected column there would need a matching entry here.
            subQuery.setGroupByClause(new GroupByClause(subQueryGroupByList));

            Criteria osTypeCriteria = null;
            // A null or blank osType builds no filter and leaves osTypeCriteria null for the
            // combined criteria below.
            if (osType != null && !osType.trim().isEmpty()) {
                osTypeCriteria = new Criteria(Column.getColumn(subQueryTableName, "PTRX_OSTYPE"), osType,
                        0);
            }

            // account id must be non-null; osType filter is optional
            subQuery.setCriteria((new Criteria(Column.getColumn(subQueryTableName, "PTRX_AID"), null,
                    1)).and(osTypeCriteria));
            String finalQueryTableName = "GROUPPASSWORDS";
            // The outer query reads from the grouped subquery under the alias GROUPPASSWORDS, so
            // its column references must use that alias rather than Ptrx_Pwds.
            SelectQuery finalQuery = new SelectQueryImpl(new DerivedTable(finalQueryTableName, subQuery));

            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_RID"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_RNAME"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_DESC"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_OSTYPE"));

            List<GroupByColumn> finalQueryGroupByList = new ArrayList<>();
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_RID"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_RNAME"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_DESC"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_OSTYPE"), false));
            finalQuery.setGroupByClause(new GroupByClause(finalQueryGroupByList));

            finalQuery.addSortColumn(new SortColumn(Column.getColumn(finalQueryTableName, "PTRX_RNAME"), true, false,
                    null));

            // Deduplication is by name, not id. If resources 5 and 9 are both named "web", only
            // the first one returned keeps its entry. The sort is on name alone, so which of the
            // two comes first is not fixed.
            List<String> uniqueResourceNameList = new ArrayList<>();

            // try-with-resources closes the DataSet and then the SelectQueryUtil even when
            // iteration throws.
            try (SelectQueryUtil selectQueryUtil = new SelectQueryUtil(); DataSet dataSet = selectQueryUtil.execute(finalQuery)) {
                while (dataSet.next()) {
                    String resourceName = dataSet.getAsString("PTRX_RNAME");
                    Long resourceId = dataSet.getAsLong("PTRX_RID");

                    if (!uniqueResourceNameList.contains(resourceName)) {
                        uniqueResourceNameList.add(resourceName);
                        // Names are HTML-encoded here, so callers receive display-ready text and
                        // should not encode it again.
                        resourceIdWithNameJson.put(String.valueOf(resourceId),
                                PasstrixliteUtil.encodeHTML(resourceName));
                    }
                }
            }

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage());
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
        }
        return resourceIdWithNameJson;
    }


    /**
     * Passes the request map through unchanged; it must carry "userId" and "resourceId" as numeric
     * Strings.
     */
    public static JSONObject loadKubernetesAccountsForMapping(Map<String, Object> requestParams) {
        return getSharedAccountNames(requestParams);
    }


    /**
     * Lists the accounts of one Kubernetes resource that the user can reach with "readwrite" or
     * "complete" access. It uses the same subquery, group-by and derived-table pattern as
     * getSharedResourceName, with the A1–A24 and PTRX_NOTES columns added. The result maps account
     * id (as a string) to the HTML-encoded login name. A missing or non-numeric "userId" or
     * "resourceId" throws inside the try and yields an empty object.
     */
    private static JSONObject getSharedAccountNames(Map<String, Object> requestParamMap) {
        JSONObject accountIdWithNameJson = new JSONObject();

        try {
            String subQueryTableName = "Ptrx_Pwds";
            Long userId = Long.valueOf((String)requestParamMap.get("userId"));
            // This call passes false where getSharedResourceName passes true, so the two methods
            // start from different forms of the per-user query.
            SelectQuery subQuery = PasswordHandler.getComputedSelectQuery(userId, false);

            List<GroupByColumn> subQueryGroupByList = new ArrayList<>();
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_RID"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_AID"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_RNAME"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_DESC"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "DOMAINNAME"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_LNAME"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_PWD"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_ATYPE"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_DNSN"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_DEPT"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_LOTN"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_OSTYPE"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_RURL"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C1"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C2"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C3"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C4"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C5"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C6"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C7"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C8"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C9"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C10"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C11"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C12"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C13"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C14"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C15"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C16"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C17"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C18"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C19"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C20"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C21"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C22"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C23"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "C24"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A1"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A2"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A3"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A4"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A5"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A6"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A7"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A8"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A9"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A10"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A11"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A12"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A13"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A14"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A15"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A16"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A17"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A18"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A19"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A20"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A21"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A22"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A23"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "A24"), false));
            subQueryGroupByList.add(new GroupByColumn(Column.getColumn(subQueryTableName, "PTRX_NOTES"), false));
            subQuery.setGroupByClause(new GroupByClause(subQueryGroupByList));

            Long resourceId = Long.valueOf((String)requestParamMap.get("resourceId"));
            // The access-type alternatives are combined with or() inside their own Criteria before
            // being and-ed in. The result reads as Kubernetes AND resource AND (readwrite OR
            // complete). An account whose PTRX_ATYPE is any other value is therefore excluded.
            Criteria shareCriteria = (new Criteria(Column.getColumn(subQueryTableName, "PTRX_OSTYPE"), "Kubernetes",
                    0)).and(new Criteria(Column.getColumn(subQueryTableName, "PTRX_RID"), resourceId, 0))
                    .and((new Criteria(Column.getColumn(subQueryTableName, "PTRX_ATYPE"), "readwrite", 0))
                            .or(new Criteria(Column.getColumn(subQueryTableName, "PTRX_ATYPE"), "complete", 0)));

            subQuery.setCriteria((new Criteria(Column.getColumn(subQueryTableName, "PTRX_AID"), null, 1))
                    .and(shareCriteria));

            String finalQueryTableName = "GROUPPASSWORDS";
            SelectQuery finalQuery = new SelectQueryImpl(new DerivedTable(finalQueryTableName, subQuery));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_RNAME"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "DOMAINNAME"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_LNAME"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_ATYPE"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_OSTYPE"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_RID"));
            finalQuery.addSelectColumn(Column.getColumn(finalQueryTableName, "PTRX_AID"));

            List<GroupByColumn> finalQueryGroupByList = new ArrayList<>();
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_RNAME"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "DOMAINNAME"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_LNAME"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_ATYPE"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_OSTYPE"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_RID"), false));
            finalQueryGroupByList.add(new GroupByColumn(Column.getColumn(finalQueryTableName, "PTRX_AID"), false));
            finalQuery.setGroupByClause(new GroupByClause(finalQueryGroupByList));

            finalQuery.addSortColumn(new SortColumn(Column.getColumn(finalQueryTableName, "PTRX_RNAME"), true, false,
                    null));
            // As with resources, the first id seen for a login name wins, and later accounts with
            // the same login name on this resource are dropped from the map.
            ArrayList<String> uniqueAccountNameList = new ArrayList<>();

            try (SelectQueryUtil selectQueryUtil = new SelectQueryUtil(); DataSet dataSet = selectQueryUtil.execute(finalQuery)) {
                while (dataSet.next()) {
                    String accountName = dataSet.getAsString("PTRX_LNAME");
                    Long accountId = dataSet.getAsLong("PTRX_AID");
                    if (!uniqueAccountNameList.contains(accountName)) {
                        uniqueAccountNameList.add(accountName);
                        accountIdWithNameJson.put(String.valueOf(accountId), PasstrixliteUtil.encodeHTML(accountName));
                    }
                }
            }

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
        }

        return accountIdWithNameJson;
    }

    /**
     * Copies resourceId, accountId and newPassword from inputDO, plus the login name and IP, into
     * the job properties and queues a PasswordToK8sSecretsUpdateJob. The secrets are updated
     * asynchronously, not before this method returns. A missing key in inputDO throws a
     * JSONException before anything is queued.
     */
    public static void updatePasswordToK8sSecrets(JSONObject inputDO,String loginName,String ipAddress, String hostName, String account) {
        PMPJSON jobProperties = new PMPJSON();
        jobProperties.put("RESOURCE_ID", inputDO.getLong("resourceId"));
        jobProperties.put("ACCOUNT_ID", inputDO.getLong("accountId"));
        jobProperties.put("NEW_PASSWORD", inputDO.getString("newPassword"));
        jobProperties.put("USER_NAME", loginName);
        jobProperties.put("IPADDRESS", ipAddress);
        PasswordToK8sSecretsUpdateJob job = new PasswordToK8sSecretsUpdateJob(jobProperties);
        // The job is given ANONYMOUS priority before it is handed to the threads API.
        job.setPriority(PMPRunnablePriority.ANONYMOUS);
        PasstrixAPIFactory.getThreadsApi().postNewJob(job, 1L);
    }

    /**
     * Takes one value of mappedIdsObject from getMappingDetailsIfMapped and expands it into names
     * and ids for a secret update. The four reads before the try throw a JSONException to the
     * caller if a key is missing.
     */
    public static JSONObject getSecretUpdateDetails(JSONObject mappedJson){
        JSONObject updateDetails = new JSONObject();
        Long kubeResId = mappedJson.getLong("kubeResId");
        Long kubeAccId = mappedJson.getLong("kubeAccId");
        Long kubeSeckeyId = mappedJson.getLong("kubeSeckeyId");
        Long kubeSecId = mappedJson.getLong("secretId");
        // For an unknown secret id, getSecretDetails gives namespaceId 0. getNamespaceDetails(0)
        // then returns an empty namespaceDetails, so getString("namespaceName") throws. The catch
        // then returns an empty object, discarding the secretName already put.
        JSONObject secretDetails = getSecretDetails(kubeSecId);
        updateDetails.put("secretName", secretDetails.getString("secretName"));
        Long namespaceId = secretDetails.getLong("namespaceId");
        try{
            JSONObject namespaceDetails = getNamespaceDetails(namespaceId).getJSONObject("namespaceDetails");
            updateDetails.put("namespaceName",namespaceDetails.getString("namespaceName"));
            updateDetails.put("namespaceId", namespaceDetails.getLong("namespaceId"));
            updateDetails.put("secKeyName", getSecretKeyName(kubeSeckeyId));
            updateDetails.put("clusterId", namespaceDetails.getLong("clusterId"));
            updateDetails.put("kubeResId", kubeResId);
            updateDetails.put("kubeAccId", kubeAccId);
            return updateDetails;
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            return (new JSONObject());
        }
    }

    /**
     * Always returns secretName, namespaceId and secretId. An unknown id or a failure gives "" and
     * 0L, which getSecretUpdateDetails relies on instead of checking for null.
     */
    public static JSONObject getSecretDetails(Long secretId){
        JSONObject secretDetails = new JSONObject();
        try{
            DataObject secretDo = getSecretDoWithSecretId(secretId);
            if(secretDo == null || secretDo.isEmpty()){ 
                secretDetails.put("secretName", "");
                secretDetails.put("namespaceId", 0L);
                secretDetails.put("secretId",secretId);
            }
            else{
                // Reads only the first row; the id is expected to select at most one secret.
                String secretName = secretDo.getFirstRow("PAM_Kube_Secrets").getString("SECRET_NAME");
                Long nameSpaceId = secretDo.getFirstRow("PAM_Kube_Secrets").getLong("NAMESPACE_ID");
                secretDetails.put("secretName", secretName);
                secretDetails.put("namespaceId", nameSpaceId);
                secretDetails.put("secretId", secretId);
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            secretDetails.put("secretName", "");
            secretDetails.put("namespaceId", 0L);
            secretDetails.put("secretId",secretId);
        }
        return secretDetails;
    }

    /**
     * Returns the names of all namespaces saved for the cluster as a raw List backed by an
     * ArrayList. It stays empty, not null, on failure.
     */
    public static List getSavedNamespaces(Long clusterId){
        List savedNamespaces = new ArrayList();
        try{
            DataObject savedNamespacesDo = PersistenceHandler.getObjects("PAM_Kube_Namespaces", new Criteria(Column.getColumn("PAM_Kube_Namespaces","CLUSTER_ID"),clusterId,0));
            savedNamespacesDo.getRowsAsStream("PAM_Kube_Namespaces").forEach(namespaceRow -> savedNamespaces.add(namespaceRow.getString("NAMESPACE_NAME")) );
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
        }
        return savedNamespaces;
    }

    /**
     * Builds a map from each saved namespace name of the cluster to the names of the secrets saved
     * in it. It runs one joined query per namespace. The guard accepts the output of
     * getClusterDetails: an empty object or a clusterId of 0 gives an empty map. A non-empty
     * object without "clusterId" makes getLong throw, which is not caught here.
     */
    public static Map<String,List> getSyncSecretsNamespaces(JSONObject clusterJson){
        HashMap resultMap = new HashMap();
        if (clusterJson != null && clusterJson.length() != 0 && clusterJson.getLong("clusterId")!= 0L ){
            Long clusterID = clusterJson.getLong("clusterId");
            // The cast holds because getSavedNamespaces always returns an ArrayList; the same is
            // true of loadSavedNamespaceAndSecrets below.
            ArrayList savedNamespaces = (ArrayList)getSavedNamespaces(clusterID);
            savedNamespaces.forEach( namespaceName -> {
                ArrayList savedSecrets = (ArrayList)loadSavedNamespaceAndSecrets((String)namespaceName, clusterID);
                resultMap.put(namespaceName, savedSecrets);
            });
        }
        return resultMap;
    }

    /**
     * Expects "clusterId" and "userId" as numeric Strings. Any parse error or lookup failure lands
     * in the catch, which denies access with the same message as an explicit refusal.
     */
    public static JSONObject isSuperAdminOrClusterOwner(Map<String,Object> requestParams){
        JSONObject resultJson = new JSONObject();
        try{
            Long clusterId = Long.valueOf((String)requestParams.get("clusterId"));
            Long userId = Long.valueOf((String)requestParams.get("userId"));
            boolean isSuperAdmin = ResourceUtils.isSuperAdmin(userId);
            JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
            // The || short-circuits, so a super admin gets true even for a cluster id with no row.
            // getClusterDetails then returns {} and getLong("userId") is never reached. For anyone
            // else, an unknown cluster makes getLong throw, which the catch turns into false.
            // equals compares the boxed values by number, not by reference.
            if(isSuperAdmin || userId.equals(clusterDetails.getLong("userId"))){
                resultJson.put("superAdminOrClusterOwner", true);
            }
            else{
                resultJson.put("superAdminOrClusterOwner", false);
                resultJson.put("message", "You are not authorized to perform any action on this cluster.");
            }
            return resultJson;
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            resultJson.put("superAdminOrClusterOwner", false);
            resultJson.put("message", "You are not authorized to perform any action on this cluster.");
            return resultJson;
        }
    }
}
