/*
 * Fills schedule-list table cells with text after the default rendering. The schedule time column
 * gets the formatted next run time. The schedule type column gets a localized sentence built from
 * the repeat frequency and skip count, and every other column is given an empty value. The whole
 * render runs inside one try block, so any failure is printed and logged at INFO level instead of
 * propagating. In that case the cell keeps whatever rendering had already produced.
 */
package com.calvodex.pam360.client.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.ViewScheduleDetails;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PTAScheduleListTransformer extends DefaultTransformer
{
    private static final Logger LOGGER = Logger.getLogger(PTAScheduleListTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext context) throws Exception 
    {
        try
        {
            ViewContext viewContext = context.getViewContext();
            viewContext.getRequest();
            super.renderCell(context);
            TableTransformerContext tableContext = (TableTransformerContext)context;
            HashMap<String,Object> columnProperties = tableContext.getRenderedAttributes();
            String colValue ="";
            String nxtSchTime = "";
            // SCHEDULE_TIME is read for every column. The value must in fact be a Timestamp,
            // because it is cast again before formatting.
            Date nextSchTime = (Date)context.getAssociatedPropertyValue("SCHEDULE_TIME");
            String colAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");
            Long instanceID = (Long)context.getAssociatedPropertyValue("INSTANCE_ID");
            if(nextSchTime!=null)
            {
                nxtSchTime = ViewScheduleDetails.getScheduleExecutionTime((Timestamp)nextSchTime);
            }
            // Columns other than these two fall through with colValue still "", so their VALUE is
            // overwritten with an empty string.
            if("SCHEDULE_TIME".equals(colAlias)) {
                colValue = colValue + nxtSchTime;
            }
            else if("Schedule_Type".equals(colAlias))
            {
    			String repeatFreq = (String) context.getAssociatedPropertyValue("REPEAT_FREQUENCY");
    			// The value is trimmed before the null test below, so a null frequency throws here
    			// and ends in the catch block without VALUE being set.
    			repeatFreq = repeatFreq.trim();
    			Integer skipFreq = (Integer) context.getAssociatedPropertyValue("SKIP_FREQUENCY");

    			if (repeatFreq != null) {
    					if ("Daily".equalsIgnoreCase(repeatFreq)) {
    						// skipFreq counts the periods skipped between runs and is unboxed
    						// here. 0 means every day, 1 means alternate days, and 2 passes "3" to
    						// the "once in N days" message.
    						if (skipFreq == 0) {
    							colValue = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_daily", new Object[0]);
    						} else if (skipFreq == 1) {
    							colValue = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_on_alternate_Days", new Object[0]);
    						} else {
    							colValue = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_once_in_days",
    									new Object[] { (skipFreq + 1) + "" });
    						}
    						
    					} else if ("MONTHLY".equalsIgnoreCase(repeatFreq)) {
    						if (skipFreq == 0) {
    							colValue = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_every_month", new Object[0]);
    						} else {
    							colValue = I18NUserUtil.getMsg("java.ScheduleListTransformer.runs_once_in_month",
    									new Object[] { (skipFreq + 1) + "" });
    						}
    					} 
    			}
            }
            // Reached for every column when no exception occurs, so this always replaces the
            // default value.
            columnProperties.put("VALUE", colValue);
        } 
        catch (Exception exception)
        {
            exception.printStackTrace();
            LOGGER.log(Level.INFO, exception.getMessage());
        }
    }
}
