// Stand-in for com.adventnet.passtrix.NestedGroupUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

public class NestedGroupUtils {

    /** Resource id (text) -> permission of every resource shared with the user at the level or a higher one (see AuthorizationUtil). */
    public static MultiMap getAllResourcesForUserUptoAccessPermissionLevel(Long userId, String accessPermissionLevel) {
        MultiMap resources = new MultiValueMap();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT RESOURCEID, PERMISSION FROM Ptrx_ResourceUserShare WHERE USER_ID = ? AND" + AuthorizationUtil.AT_LEVEL, Arrays.asList(userId, accessPermissionLevel))) {
            while (ds.next()) {
                resources.put(ds.getAsString("RESOURCEID"), ds.getValue("PERMISSION"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return resources;
    }
}
