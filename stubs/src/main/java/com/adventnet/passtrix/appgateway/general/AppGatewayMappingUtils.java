// Stand-in for com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils, a class of the host server that no registry serves: only the members this module calls.
// A resource is reached through at most one gateway: its Ptrx_AppGatewayResMapping row (RESOURCEID, GATEWAYID); only an enabled gateway takes new resources.
package com.adventnet.passtrix.appgateway.general;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.appgateway.cli.admin.AgPersistence;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppGatewayMappingUtils {
    private static final String MAPPED = "SELECT GATEWAYID FROM Ptrx_AppGatewayResMapping WHERE RESOURCEID = ?";

    private static ResultObject<Boolean> map(Long gatewayId, Long resourceId) {
        if (!AppGatewayServerUtils.isGatewayEnabled(gatewayId)) {
            return new ResultObject<>(false, I18NUserUtil.getMsg("java.application_gateway.associate.disable"), false);
        }
        AgPersistence.update("INSERT INTO Ptrx_AppGatewayResMapping (RESOURCEID, GATEWAYID) VALUES (?, ?) ON CONFLICT (RESOURCEID) DO UPDATE SET GATEWAYID = EXCLUDED.GATEWAYID", resourceId, gatewayId);
        appGatewayAssociationAudit(gatewayId, resourceId, true);
        return new ResultObject<>(true, I18NUserUtil.getMsg("java.application_gateway.resource_associated"), true);
    }

    public static ResultObject<Boolean> bulkMapResourceToGateway(Long gatewayId, Long resourceId) {
        return map(gatewayId, resourceId);
    }

    public static ResultObject<Boolean> undoResourceToGateway(Long gatewayId, Long resourceId) {
        boolean undone = AgPersistence.update("DELETE FROM Ptrx_AppGatewayResMapping WHERE RESOURCEID = ? AND GATEWAYID = ?", resourceId, gatewayId) > 0;
        if (undone) {
            appGatewayAssociationAudit(gatewayId, resourceId, false);
        }
        return new ResultObject<>(undone, I18NUserUtil.getMsg(undone ? "java.application_gateway.resource_dissociated" : "java.application_gateway.resource_not_associated"), undone);
    }

    /** From the gateway's side the resource's association with the gateway is switched; from the resource's side the resource goes to the gateway, or to none for 0. */
    public static ResultObject<Boolean> mapResourceToGateway(Long gatewayId, Long resourceId, boolean resourceToAGAssociation) {
        Long current = (Long) AgPersistence.value(MAPPED, resourceId);
        if (resourceToAGAssociation ? gatewayId == 0 : gatewayId.equals(current)) {
            return undoResourceToGateway(current == null ? gatewayId : current, resourceId);
        }
        return map(gatewayId, resourceId);
    }

    /** Of the resources given, those the criteria (on Ptrx_Resource and Ptrx_ResourceSystem, null for all) picks: not yet with the gateway to associate, with it to disassociate. */
    public static List<Long> fetchResourcIdsForAssociation(Criteria criteria, Long userId, Long gatewayId, String requestType, long[] resourceIds) throws SQLException {
        SelectQuery q = new SelectQueryImpl(Table.getTable("Ptrx_Resource"));
        q.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
        q.addJoin(new Join("Ptrx_Resource", "Ptrx_ResourceSystemMembers", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        q.addJoin(new Join("Ptrx_ResourceSystemMembers", "Ptrx_ResourceSystem", new String[]{"OSID"}, new String[]{"OSID"}, Join.LEFT_JOIN));
        q.addJoin(new Join("Ptrx_Resource", "Ptrx_AppGatewayResMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        Column gateway = Column.getColumn("Ptrx_AppGatewayResMapping", "GATEWAYID");
        Criteria mapping = "bulkGatewayResourceDisassociation".equals(requestType) ? new Criteria(gateway, gatewayId, 0) : new Criteria(gateway, gatewayId, 1).or(new Criteria(gateway, null, 0));
        q.setCriteria(new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceIds, 8).and(mapping).and(criteria));
        List<Long> ids = new ArrayList<>();
        RelationalAPI.getInstance().executeQuery(q).getRows().forEach(r -> ids.add((Long) r[0]));
        return ids;
    }

    /** resourceCount and resources [{resourceId, resourceName}] of fetchResourcIdsForAssociation. */
    public static void fetchResourceDetailsForAssociation(Criteria criteria, Long userId, JSONObject result, boolean isAssociation, Long gatewayId, long[] resourceIds) throws SQLException {
        JSONArray resources = new JSONArray();
        List<Long> ids = fetchResourcIdsForAssociation(criteria, userId, gatewayId, isAssociation ? "bulkGatewayResourceAssociation" : "bulkGatewayResourceDisassociation", resourceIds);
        ids.forEach(id -> resources.put(new JSONObject().put("resourceId", id).put("resourceName", PersistenceHandler.getResourceName(id))));
        result.put("resourceCount", ids.size()).put("resources", resources);
    }

    /** Moves those of the resources that are with a gateway to this one; answers them. */
    public static List<Long> updateGatewayAssociation(List<Long> resourceIds, Long gatewayId) {
        List<Long> updated = new ArrayList<>();
        for (Long id : resourceIds) {
            if (AgPersistence.update("UPDATE Ptrx_AppGatewayResMapping SET GATEWAYID = ? WHERE RESOURCEID = ?", gatewayId, id) > 0) {
                updated.add(id);
            }
        }
        return updated;
    }

    public static void addGatewayAssociation(List<Long> resourceIds, Long gatewayId) {
        resourceIds.forEach(id -> AgPersistence.update("INSERT INTO Ptrx_AppGatewayResMapping (RESOURCEID, GATEWAYID) VALUES (?, ?)", id, gatewayId));
    }

    public static void disassociateBulkResourceGateway(List<Long> resourceIds, Long gatewayId) {
        resourceIds.forEach(id -> AgPersistence.update("DELETE FROM Ptrx_AppGatewayResMapping WHERE RESOURCEID = ? AND GATEWAYID = ?", id, gatewayId));
    }

    /** A resource audit (with the gateway's name) by the logged-in user. */
    public static void appGatewayAssociationAudit(Long gatewayId, Long resourceId, boolean isAssociation) {
        try {
            PersistenceHandler.appgatewayResourceAudit(PersistenceHandler.getResourceName(resourceId), I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                    PasstrixliteUtil.isCredentialAvailable() ? PasstrixliteUtil.getLoginName() : null, null,
                    AuditConstants.getI18NMsg(isAssociation ? "java.AuditConstants.appGatewayResourceAssociated" : "java.AuditConstants.appGatewayResourceDissociated"),
                    null, AppgatewayUIUtils.getAppGatewayName(gatewayId));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static ArrayList<Long> getMappedResourceIdList(Long gatewayId) {
        ArrayList<Long> ids = new ArrayList<>();
        AgPersistence.query("SELECT RESOURCEID FROM Ptrx_AppGatewayResMapping WHERE GATEWAYID = ? ORDER BY RESOURCEID", gatewayId).forEach(r -> ids.add((Long) r[0]));
        return ids;
    }

    /** {resourceId, accountId} of the landing server the gateway is reached through, null if none. */
    public static HashMap<String, Long> getAGMappedConnectionDetails(Long gatewayId) {
        List<Object[]> rows = AgPersistence.query("SELECT RESOURCEID, ACCOUNTID FROM Ptrx_AppGatewayConnectionResMapping WHERE GATEWAYID = ?", gatewayId);
        if (rows.isEmpty()) {
            return null;
        }
        HashMap<String, Long> details = new HashMap<>();
        details.put("resourceId", (Long) rows.get(0)[0]);
        details.put("accountId", (Long) rows.get(0)[1]);
        return details;
    }

    public static boolean isResourceMappedwithGateway(Long resourceId) throws DataAccessException {
        return getGatewayIdMappedWithResource(resourceId) != null;
    }

    /** The gateway the resource is mapped with (Ptrx_AppGatewayResMapping); null if none. */
    public static Long getGatewayIdMappedWithResource(Long resourceId) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("Ptrx_AppGatewayResMapping", "RESOURCEID", resourceId).getFirstValue("Ptrx_AppGatewayResMapping", "GATEWAYID");
    }

    /** Whether the resource's sessions go through an enabled gateway. */
    public static boolean isConnectViaAG(Long resourceId) {
        return AgPersistence.value("SELECT 1 FROM Ptrx_AppGatewayResMapping m JOIN AppGatewayServerDetails s ON s.SERVERID = m.GATEWAYID WHERE m.RESOURCEID = ? AND s.ISENABLED", resourceId) != null;
    }
}
