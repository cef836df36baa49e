// Stand-in for com.adventnet.passtrix.NestedGroupUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import org.apache.commons.collections.MultiMap;

public class NestedGroupUtils {

    public static MultiMap getAllResourcesForUserUptoAccessPermissionLevel(Long userId, String accessPermissionLevel) {
        throw new UnsupportedOperationException("NestedGroupUtils.getAllResourcesForUserUptoAccessPermissionLevel");
    }
}
