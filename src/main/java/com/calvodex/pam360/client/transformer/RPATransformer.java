/*
 * Post-processes cells of RPA integration tables after the default rendering. In the two full
 * views, a cell with icon id "1" shows the integration's expiry date and id "2" shows its approval
 * status. In the manage-request view, id "1" shows the creator's user name and id "2" shows a host
 * name. In all three views the ICON attribute is removed, and it is put back as null only for the
 * ids whose value is replaced.
 */
package com.calvodex.pam360.client.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class RPATransformer extends DefaultTransformer {

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        HashMap<String,Object> columnProperties = context.getRenderedAttributes();
        String viewName = context.getViewContext().getUniqueId();
        super.renderCell(context);
        if ("AutomationAnywhereFullView".equals(viewName) || "CortexXSOARFullView".equals(viewName)) {
            String id = (String) columnProperties.get("ICON");
            columnProperties.remove("ICON");
            // Status and validity are read and formatted for every cell of these views, even cells
            // whose id is neither "1" nor "2".
            Boolean status = (Boolean) context.getAssociatedPropertyValue("PAM_RPAINTEGRATION.APPROVALSTATUS");
            Long validity = (Long) context.getAssociatedPropertyValue("PAM_RPAINTEGRATION.VALIDITY");
            String expiryTime="-1";
            // -1 marks an integration that never expires. Any other value is treated as epoch
            // milliseconds, which DateFormat.format accepts as a Number, and rendered in the JVM
            // default time zone.
            if(validity!=-1) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                expiryTime=dateFormat.format(validity);
            }
            else {
                expiryTime="Never Expires";
            }
            String approvalStatus="Approved";
            // The Boolean is unboxed, so false gives "Waiting for Approval" and true keeps
            // "Approved".
            if(!status) {
                approvalStatus="Waiting for Approval";
            }
            if ("1".equals(id)) {             
                columnProperties.put("ICON", null);
                columnProperties.put("VALUE", expiryTime);
            } else if ("2".equals(id)) {
                columnProperties.put("ICON", null);
                columnProperties.put("VALUE", approvalStatus);
            }
        }
        else if ("AutomationAnywhereManageRequest".equals(viewName))
        {
            String id = (String) columnProperties.get("ICON");
            columnProperties.remove("ICON");
            String userName = "";
            Long createdByID = (Long) context.getAssociatedPropertyValue("PAM_RPAINTEGRATION.CREATEDBY");
            String createdHostName = (String) context.getAssociatedPropertyValue("PAM_RPAINTEGRATION.HOSTNAME");
            String editedHostName = (String) context.getAssociatedPropertyValue("PAM_RPAINTEGRATION.TEMP_HOSTNAME");
            // The creator's name is looked up for every cell of this view, whatever its id.
            userName = PMPUtils.getUserName(createdByID);
            if ("1".equals(id)) {
                columnProperties.put("ICON", null);
                columnProperties.put("VALUE", userName);
            } else if ("2".equals(id)) {
                columnProperties.put("ICON", null);
                // An edited host name that passes MSPUtil.isValid takes precedence; otherwise the
                // host name as created is shown.
                if(MSPUtil.isValid(editedHostName))
                {
                columnProperties.put("VALUE", editedHostName);
                }
                else
                {
                    columnProperties.put("VALUE", createdHostName);
                }
            }
        }
    }
}
