/*
 * In the zero trust agent list table, rewrites three columns by property name after the default
 * rendering. The OS type column gets an icon derived from the OS name, with the name itself as the
 * value. The status column shows "Active" for 1 and "Inactive" for any other number. The last
 * update time column is formatted from epoch milliseconds; views other than the agent list are
 * left untouched.
 */
package com.calvodex.pam360.client.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.passtrix.PMPUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ZTAgentTransformer extends DefaultTransformer {
	public static String iPTRXAGENTINFO_OSTYPE = "OSTYPE";
	public static String iAGENT_STATUS = "STATUS";
	public static String iAGENTPINGSTATUSTIME = "LASTUPDATETIME";
	public static String iRESOURCEID = "RESOURCEID";

	@Override
	public void renderCell(TransformerContext context) throws Exception {
		HashMap<String, Object> columnProperties = context.getRenderedAttributes();
		String viewName = context.getViewContext().getUniqueId();
		super.renderCell(context);
		switch (viewName) {
		case "ZTAgentListTable":
			String columnAlias = context.getPropertyName();
			if ("OSTYPE".equals(columnAlias)) {
				String osType = (String) context.getAssociatedPropertyValue(iPTRXAGENTINFO_OSTYPE);
				String osIcon = PMPUtils.getOsIcon(osType);
				columnProperties.put("ICON", osIcon);
				columnProperties.put("VALUE", osType);
			}
			if ("STATUS".equals(columnAlias)) {
				// The cast to int requires the stored value to be an Integer; it is unboxed here.
				int statusValue = (int) context.getAssociatedPropertyValue(iAGENT_STATUS);
				String status = statusValue == 1 ? "Active" : "Inactive";
				columnProperties.put("VALUE", status);
			}
			if ("LASTUPDATETIME".equals(columnAlias)) {
				Long time = (Long) context.getAssociatedPropertyValue(iAGENTPINGSTATUSTIME);
				// The pattern gives a 12-hour time with an AM/PM marker, then an abbreviated
				// month, day and year, in the default locale and time zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a MMM d, yyyy");
				String date = dateFormat.format(new java.util.Date(time));
				columnProperties.put("VALUE", date);
			}
			break;
		default:
			break;
		}
	}
}
