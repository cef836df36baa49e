// Stand-in for com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.general;

import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class AppGatewayMappingUtils {
    public static ResultObject<Boolean> bulkMapResourceToGateway(Long gatewayId, Long resourceId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.bulkMapResourceToGateway");
    }

    public static ResultObject<Boolean> undoResourceToGateway(Long gatewayId, Long resourceId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.undoResourceToGateway");
    }

    public static ResultObject<Boolean> mapResourceToGateway(Long gatewayId, Long resourceId, boolean resourceToAGAssociation) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.mapResourceToGateway");
    }

    public static List<Long> fetchResourcIdsForAssociation(Criteria criteria, Long userId, Long gatewayId, String requestType, long[] resourceIds) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.fetchResourcIdsForAssociation");
    }

    public static void fetchResourceDetailsForAssociation(Criteria criteria, Long userId, JSONObject result, boolean isAssociation, Long gatewayId, long[] resourceIds) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.fetchResourceDetailsForAssociation");
    }

    public static List<Long> updateGatewayAssociation(List<Long> resourceIds, Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.updateGatewayAssociation");
    }

    public static void addGatewayAssociation(List<Long> resourceIds, Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.addGatewayAssociation");
    }

    public static void disassociateBulkResourceGateway(List<Long> resourceIds, Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.disassociateBulkResourceGateway");
    }

    public static void appGatewayAssociationAudit(Long gatewayId, Long resourceId, boolean isAssociation) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.appGatewayAssociationAudit");
    }

    public static ArrayList<Long> getMappedResourceIdList(Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.getMappedResourceIdList");
    }

    public static HashMap<String, Long> getAGMappedConnectionDetails(Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.getAGMappedConnectionDetails");
    }

    public static boolean isResourceMappedwithGateway(Long resourceId) throws DataAccessException {
        return getGatewayIdMappedWithResource(resourceId) != null;
    }

    /** The gateway the resource is mapped with (Ptrx_AppGatewayResMapping); null if none. */
    public static Long getGatewayIdMappedWithResource(Long resourceId) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("Ptrx_AppGatewayResMapping", "RESOURCEID", resourceId).getFirstValue("Ptrx_AppGatewayResMapping", "GATEWAYID");
    }

    public static boolean isConnectViaAG(Long resourceId) {
        throw new UnsupportedOperationException("AppGatewayMappingUtils.isConnectViaAG");
    }
}
