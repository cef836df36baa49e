// Stand-in for com.adventnet.passtrix.resourcegroup.utils.ResourceGroupDBUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.resourcegroup.utils;

import com.adventnet.ds.query.Criteria;
import org.json.JSONObject;

public class ResourceGroupDBUtil {
    public static Criteria getDynamicGroupCriteria(String criteriaExpression, JSONObject criteriaRows, boolean flag1, boolean flag2, Long id) {
        throw new UnsupportedOperationException("ResourceGroupDBUtil.getDynamicGroupCriteria");
    }
}
