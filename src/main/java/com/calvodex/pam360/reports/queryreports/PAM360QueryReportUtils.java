/*
 * Builds the Kubernetes secret-mapping query report from its SQL constant, with a localized title
 * and description, and hands it to QueryReportUtils to create the report view.
 */
package com.calvodex.pam360.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.reports.QueryReportUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PAM360QueryReportUtils {

	private static final Logger LOGGER = Logger.getLogger(PAM360QueryReportUtils.class.getName());
	
	/**
	 * isI18N is passed to both message lookups and to the view creation, so the title, description
	 * and view follow the same localization choice.
	 */
	public static void createPAM360QueryReports(boolean isI18N) {
		LOGGER.log(Level.INFO,"PAM360QueryReportUtils.createPAM360QueryReports -> Creating PAM360 only query reports");

		CustomReportDetails crd = null;
		
		// Placeholders in the SQL are swapped for SQL expressions before the details are built;
		// the header array must list the column aliases of K8S_MAPPING in select order.
		crd = QueryReportUtils.qrCreateCustomReportDetails(QueryReportUtils.replaceQueryPlaceholdersWithSQLExpressions(PAM360QueryReportConstants.K8S_MAPPING), "Resources", CustomReportUtils.getI18nMsg(isI18N,"java.CustomReportUtils.k8sMappingQueryReport.Title" ,null), 
				CustomReportUtils.getI18nMsg(isI18N,"java.CustomReportUtils.k8sMappingQueryReport.Desc",null), new String[] {
		  "Resource Name","Account Name","Kubernetes Resource Name", "Kubernetes Account Name", "Mapped Kubernetes Secert Key"});
		// The view is built only from crd, so the details must be complete before this call.
		QueryReportUtils.queryReportCreateMickeyView(crd, true, true, isI18N, true);
		
	}
}
