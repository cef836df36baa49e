/*
 * Rewrites cells of the Kubernetes clusters table after the default rendering has filled them. A
 * cell whose rendered ICON attribute is "1" has its icon cleared and its value replaced by the
 * cluster owner's display name. The name is built from the row's user first and last name, with
 * the last name first when the base language is Japanese. When no first name is present, the name
 * is looked up from the owner id instead.
 */
package com.calvodex.pam360.client.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.HashMap;

public class KubernetesTransformer extends DefaultTransformer {

    @Override
    public void renderCell(TransformerContext context) throws Exception {

        // This map is the same one checked and rewritten after super.renderCell, so whatever the
        // default rendering put into it is visible below.
        HashMap<String, Object> columnProperties = context.getRenderedAttributes();
        String viewName = context.getViewContext().getUniqueId();
        super.renderCell(context);
        if ("K8sClustersTable".equals(viewName)) {
            String iconId = (String)columnProperties.get("ICON");
            // ICON is dropped for every cell of this view; only cells with id "1" get the key
            // back, set to null.
            columnProperties.remove("ICON");
            if ("1".equals(iconId)) {
                String lname = (String)context.getAssociatedPropertyValue("AAAUSER.LAST_NAME");
                String fname = (String)context.getAssociatedPropertyValue("AAAUSER.FIRST_NAME");
                Long clusterOwner = (Long) context.getAssociatedPropertyValue("PAM_KUBE_CLUSTERS.CLUSTER_OWNER_ID");
                String userFullName = "";
                if (fname != null && !"".equals(fname)) {
                    // Example: first "Taro", last "Yamada" gives "Yamada Taro" in Japanese and
                    // "Taro Yamada" otherwise; a blank last name leaves just "Taro".
                    if ("ja".equals(I18NUtil.getBaseLanguageCode()) && lname != null && !"".equals(lname.trim())) {
                        userFullName = lname.concat(" ").concat(fname);
                    } else if (lname != null && !lname.trim().equals("")) {
                        userFullName = fname.concat(" ").concat(lname);
                    } else {
                        userFullName = fname;
                    }
                } else {
                    // This is reached whenever the first name is null or empty, even if a last
                    // name exists.
                    userFullName = PMPUtils.getUserName(clusterOwner);
                }
                columnProperties.put("ICON", null);
                columnProperties.put("VALUE", userFullName);
            }
        }
    }

}
