// Stand-in for the host server's persistence helper (com.adventnet.passtrix.PersistenceHandler), not served by any registry: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import javax.servlet.http.HttpServletRequest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's data access wrappers and name/id look-ups over its tables (Ptrx_Resource, Ptrx_Account,
 * Ptrx_ResourceSystem(Members), AaaLogin, AaaUserContactInfo/AaaContactInfo), and its audit writers.
 * Audit rows (resource audit: MSPUtil.getAuditTableName(); user audit: Ptrx_Audit unless a table is given) have the
 * columns AUDITID (generated), RESOURCENAME, LOGINNAME, OPERATEDBY, IPADDRESS, LASTACCESSEDTIME, OPERATIONTYPE
 * (Ptrx_AuditConfiguration.CONF_ID of the operation's OPERATION_TYPE name, added when new), REASON, LUSER,
 * HELPDESKREQUESTID, CLIENTTYPE, PARENT_AUDIT_ID, GATEWAYNAME; only the given (non-null) ones are written.
 */
public class PersistenceHandler {
    public static final Persistence persistence = new Persistence();
    public static final boolean isPGSQL = true, isMSSQL = false;
    static final String USER_AUDIT_TABLE = "Ptrx_Audit";

    public static DataObject getNewDO() {
        return new WritableDataObject();
    }

    /** The table's rows the criteria matches (all rows for null), every column. */
    public static DataObject getObjects(String table, Criteria criteria) throws DataAccessException {
        return persistence.get(table, criteria);
    }

    public static DataObject getObjects(String table, String column, Object value) throws DataAccessException {
        return getObjects(table, new Criteria(Column.getColumn(table, column), value, 0));
    }

    public static DataObject getObjects(String table, String column, Object value, boolean caseSensitive) throws DataAccessException {
        return getObjects(table, new Criteria(Column.getColumn(table, column), value, 0, caseSensitive));
    }

    public static DataObject getTable(String table) throws DataAccessException {
        return getObjects(table, null);
    }

    public static int getRowCount(String table, String column) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(table));
        Column count = Column.createFunction("COUNT", new Object[]{Column.getColumn(table, column)});
        count.setColumnAlias("ROWCOUNT");
        q.addSelectColumn(count);
        try (com.adventnet.ds.query.DataSet ds = com.adventnet.db.api.RelationalAPI.getInstance().executeQuery(q)) {
            ds.next();
            return ds.getAsLong("ROWCOUNT").intValue();
        } catch (java.sql.SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static DataObject update(DataObject dobj) throws DataAccessException {
        return persistence.update(dobj);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return persistence.delete(criteria);
    }

    /** The user id the login filter puts on the request (attribute USER_ID), null if none. */
    public static Long getUserId(HttpServletRequest request) {
        Object id = request.getAttribute("USER_ID");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }

    private interface Read<T> {
        T get() throws DataAccessException;
    }

    /** The look-ups throw no checked exception (callers use them outside try blocks): a database failure is an IllegalStateException. */
    private static <T> T read(Read<T> read) {
        try {
            return read.get();
        } catch (DataAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Object value(String table, String column, String keyColumn, Object key) {
        return PMPUtils.lookup(table, keyColumn, key, column);
    }

    private static Long asLong(Object v) {
        return v == null ? null : ((Number) v).longValue();
    }

    public static Long getUserId(String loginName) {
        return asLong(value("AaaLogin", "USER_ID", "NAME", loginName));
    }

    public static String getUserName(Long userId) {
        return (String) value("AaaLogin", "NAME", "USER_ID", userId);
    }

    public static String getEmail(Long userId) {
        return (String) value("AaaContactInfo", "EMAILID", "CONTACTINFO_ID", value("AaaUserContactInfo", "CONTACTINFO_ID", "USER_ID", userId));
    }

    public static String getResourceName(Long resourceId) {
        return (String) value("Ptrx_Resource", "RESOURCENAME", "RESOURCEID", resourceId);
    }

    public static String getDNSName(Long resourceId) {
        return (String) value("Ptrx_Resource", "DNSNAME", "RESOURCEID", resourceId);
    }

    public static String getResourceDomain(Long resourceId) {
        return (String) value("Ptrx_Resource", "DOMAINNAME", "RESOURCEID", resourceId);
    }

    /** The resource of that name (and of that domain, when one is given); null if none. */
    public static Long getResourceId(String resourceName, String domainName) {
        Criteria c = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), resourceName, 0)
                .and(domainName == null ? null : new Criteria(Column.getColumn("Ptrx_Resource", "DOMAINNAME"), domainName, 0));
        return asLong(read(() -> getObjects("Ptrx_Resource", c).getFirstValue("Ptrx_Resource", "RESOURCEID")));
    }

    public static boolean isResourceExists(String resourceName) {
        return getResourceId(resourceName, null) != null;
    }

    public static Long getAccountId(Long resourceId, String accountName) {
        Criteria c = new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resourceId, 0)
                .and(new Criteria(Column.getColumn("Ptrx_Account", "LOGINNAME"), accountName, 0));
        return asLong(read(() -> getObjects("Ptrx_Account", c).getFirstValue("Ptrx_Account", "ACCOUNTID")));
    }

    public static Long getPasswordId(Long accountId) {
        return asLong(value("Ptrx_Account", "PASSWDID", "ACCOUNTID", accountId));
    }

    /** The names of the accounts holding the password (empty if none). */
    public static String[] getAccountName(Long passwordId) {
        return passwordId == null ? new String[0] : read(() -> getObjects("Ptrx_Account", "PASSWDID", passwordId))
                .getRowsAsStream("Ptrx_Account").map(r -> r.getString("LOGINNAME")).toArray(String[]::new);
    }

    public static DataObject getUserAccountDO(Long resourceId) {
        return read(() -> getObjects("Ptrx_Account", "RESOURCEID", resourceId));
    }

    /** The names of the resource's accounts. */
    public static ArrayList<String> getUserAccounts(Long resourceId) {
        ArrayList<String> names = new ArrayList<>();
        getUserAccountDO(resourceId).getRowsAsStream("Ptrx_Account").forEach(r -> names.add(r.getString("LOGINNAME")));
        return names;
    }

    public static ArrayList<String> getUserAccounts(String resourceId) {
        return getUserAccounts(Long.valueOf(resourceId.trim()));
    }

    /** The resource's operating system (Ptrx_ResourceSystem.OPERATINGSYSTEM through Ptrx_ResourceSystemMembers). */
    public static String getOSType(Long resourceId) {
        SelectQuery q = new SelectQueryImpl(Table.getTable("Ptrx_ResourceSystemMembers"));
        q.addJoin(new Join("Ptrx_ResourceSystemMembers", "Ptrx_ResourceSystem", new String[]{"OSID"}, new String[]{"OSID"}, Join.INNER_JOIN));
        q.addSelectColumn(Column.getColumn("Ptrx_ResourceSystem", "OSID"));
        q.addSelectColumn(Column.getColumn("Ptrx_ResourceSystem", "OPERATINGSYSTEM"));
        q.setCriteria(new Criteria(Column.getColumn("Ptrx_ResourceSystemMembers", "RESOURCEID"), resourceId, 0));
        return (String) read(() -> persistence.get(q)).getFirstValue("Ptrx_ResourceSystem", "OPERATINGSYSTEM");
    }

    public static Long getOsId(String osType) {
        return asLong(value("Ptrx_ResourceSystem", "OSID", "OPERATINGSYSTEM", osType));
    }

    /** The password (Ptrx_Passwords.PASSWORD, stored encrypted with PasstrixCryptoUtil), decrypted. */
    public static String getPassword(Long passwordId) {
        return com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil.decrypt((String) value("Ptrx_Passwords", "PASSWORD", "PASSWDID", passwordId));
    }

    /** The account that resets the resource's passwords (Ptrx_WinPasswordSync): ACCOUNTTYPE (sync type of its resource), USERNAME, USERPASSWORD; empty if none. */
    public static HashMap getWindowsDomainProperties(Long resourceId) {
        HashMap<String, String> props = new HashMap<>();
        Long accountId = ResourceUtils.isWinPasswordSyncConfigured(resourceId);
        if (accountId != null) {
            props.put("ACCOUNTTYPE", getSyncType(ResourceUtils.getResourceIdFromAccountId(accountId)));
            props.put("USERNAME", PMPUtils.getAccountName(accountId));
            props.put("USERPASSWORD", getPassword(getPasswordId(accountId)));
        }
        return props;
    }

    /** The resource's sync type: its operating system's name in lower case ("windows", "windowsdomain", "linux"), null if none. */
    public static String getSyncType(Long resourceId) {
        String os = getOSType(resourceId);
        return os == null ? null : os.toLowerCase(java.util.Locale.ROOT);
    }

    /** The URL users reach this server at: the web server (plain HTTP) on the server's name and port. */
    public static String getAccessURL() {
        return "http://" + com.adventnet.passtrix.client.util.ClientUtil.getServerName() + ":" + com.adventnet.passtrix.client.util.ClientUtil.getServerPort();
    }

    /** The server's web address (its name and port settings; the web server here speaks plain HTTP). */
    public static String getAccessURLWithOutOrg() {
        return "http://" + com.adventnet.passtrix.client.util.ClientUtil.getServerName() + ":" + com.adventnet.passtrix.client.util.ClientUtil.getServerPort();
    }

    /** Adds the resource of its type (a new Ptrx_ResourceSystem type when unknown), owned by the user adding it and shared with them in full. */
    public static void addResource(com.adventnet.passtrix.utils.ResourceDetails resource) throws DataAccessException {
        DataObject d = getNewDO();
        Row r = new Row("Ptrx_Resource");
        r.set("RESOURCENAME", resource.getResourceName());
        r.set("RESOURCEDESC", resource.getDescription());
        r.set("DNSNAME", resource.getDnsName());
        r.set("DOMAINNAME", resource.getDomainName());
        r.set("RESOURCEURL", resource.getResourceURL());
        d.addRow(r);
        Object resourceId = persistence.add(d).getFirstValue("Ptrx_Resource", "RESOURCEID");
        Long osId = getOsId(resource.getResourceType());
        d = getNewDO();
        if (osId == null) {
            Row os = new Row("Ptrx_ResourceSystem");
            os.set("OPERATINGSYSTEM", resource.getResourceType());
            d.addRow(os);
            osId = asLong(persistence.add(d).getFirstValue("Ptrx_ResourceSystem", "OSID"));
            d = getNewDO();
        }
        Row member = new Row("Ptrx_ResourceSystemMembers"), owner = new Row("Ptrx_ResourceOwner"), share = new Row("Ptrx_ResourceUserShare");
        member.set("RESOURCEID", resourceId);
        member.set("OSID", osId);
        owner.set("RESOURCEID", resourceId);
        owner.set("OWNERID", getUserId(resource.getLoginUser()));
        share.set("RESOURCEID", resourceId);
        share.set("USER_ID", owner.get("OWNERID"));
        share.set("PERMISSION", "complete");
        d.addRow(member);
        d.addRow(owner);
        d.addRow(share);
        persistence.add(d);
    }

    // ---- audit ----

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, null);
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, reason, (String) null);
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, String user) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, reason, user, null);
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, int clientType) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, reason, null, null, clientType);
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, String user, String helpDeskRequestId) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, reason, user, helpDeskRequestId, MSPUtil.getAuditTableName(), null, null);
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, String user, String helpDeskRequestId, int clientType) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, reason, user, helpDeskRequestId, MSPUtil.getAuditTableName(), clientType, null);
    }

    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, String user, String helpDeskRequestId, String table, int clientType) throws DataAccessException {
        return resourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, reason, user, helpDeskRequestId, table, clientType, null);
    }

    /** Writes one audit row into the table and returns it (AUDITID set). */
    public static DataObject resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, String user, String helpDeskRequestId, String table, Integer clientType, Long parentAuditId) throws DataAccessException {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put("RESOURCENAME", resourceName);
        cols.put("LOGINNAME", accountName);
        cols.put("LUSER", user);
        cols.put("HELPDESKREQUESTID", helpDeskRequestId);
        cols.put("PARENT_AUDIT_ID", parentAuditId);
        return audit(table, operatedBy, ipAddress, operation, reason, clientType, cols);
    }

    public static DataObject appgatewayResourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, String gatewayName) throws DataAccessException {
        return appgatewayResourceAudit(resourceName, accountName, operatedBy, ipAddress, operation, reason, gatewayName, null);
    }

    public static DataObject appgatewayResourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operation, String reason, String gatewayName, Long parentAuditId) throws DataAccessException {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put("RESOURCENAME", resourceName);
        cols.put("LOGINNAME", accountName);
        cols.put("GATEWAYNAME", gatewayName);
        cols.put("PARENT_AUDIT_ID", parentAuditId);
        return audit(MSPUtil.getAuditTableName(), operatedBy, ipAddress, operation, reason, null, cols);
    }

    public static DataObject userAudit(String userName, String operatedBy, String ipAddress, String operation) throws DataAccessException {
        return userAudit(userName, operatedBy, ipAddress, operation, null);
    }

    public static DataObject userAudit(String userName, String operatedBy, String ipAddress, String operation, String reason) throws DataAccessException {
        return userAudit(userName, operatedBy, ipAddress, operation, reason, null, USER_AUDIT_TABLE, null);
    }

    /** A user audit row (LUSER is the user it is about) in the given table. */
    public static DataObject userAudit(String userName, String operatedBy, String ipAddress, String operation, String reason, String helpDeskRequestId, String table, Integer clientType) throws DataAccessException {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put("LUSER", userName);
        cols.put("HELPDESKREQUESTID", helpDeskRequestId);
        return audit(table, operatedBy, ipAddress, operation, reason, clientType, cols);
    }

    private static DataObject audit(String table, String operatedBy, String ipAddress, String operation, String reason, Integer clientType, Map<String, Object> cols) throws DataAccessException {
        Row row = new Row(table);
        cols.put("OPERATEDBY", operatedBy);
        cols.put("IPADDRESS", ipAddress);
        cols.put("LASTACCESSEDTIME", new Timestamp(System.currentTimeMillis()));
        cols.put("OPERATIONTYPE", operationId(operation));
        cols.put("REASON", reason);
        cols.put("CLIENTTYPE", clientType);
        cols.forEach((k, v) -> {
            if (v != null) {
                row.set(k, v);
            }
        });
        DataObject dobj = getNewDO();
        dobj.addRow(row);
        return persistence.add(dobj);
    }

    /** The CONF_ID of the operation's name in Ptrx_AuditConfiguration, added when not there yet. */
    static synchronized Long operationId(String operation) throws DataAccessException {
        Object id = value("Ptrx_AuditConfiguration", "CONF_ID", "OPERATION_TYPE", operation);
        if (id == null && operation != null) {
            DataObject d = getNewDO();
            Row r = new Row("Ptrx_AuditConfiguration");
            r.set("OPERATION_TYPE", operation);
            d.addRow(r);
            id = persistence.add(d).getFirstValue("Ptrx_AuditConfiguration", "CONF_ID");
        }
        return asLong(id);
    }
}
