/*
 * Narrows the cached base query of the table views to one Kubernetes cluster or to a set of mapped
 * Kubernetes accounts, chosen by view name. Views with other names get the query exactly as the
 * superclass built it.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class ContainerPlatformsTableController extends PMPEmberTableController implements WebConstants{

	private static final Logger LOGGER = Logger.getLogger(ContainerPlatformsTableController.class.getName());

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		String viewName = viewCtx.getModel().getViewName();
		HttpServletRequest request = viewCtx.getRequest();
		SelectQuery query = super.fetchAndCacheSelectQuery(viewCtx);
		if ("NamespaceAndSecretsTable".equals(viewName)) {
			// Long.parseLong throws NumberFormatException when clusterId is absent or not numeric,
			// so these views need that parameter.
			Long clusterId  = Long.parseLong(request.getParameter("clusterId"));
			final Criteria userIdCriteria = new Criteria(Column.getColumn("PAM_KUBE_SECRETS", "CLUSTER_ID"), clusterId,
					0);
			query.setCriteria(userIdCriteria);
		}
		// Builds the same cluster filter as the view above, on the same PAM_KUBE_SECRETS column.
		if ("ClusterResourcesTable".equals(viewName)) {
			Long clusterId  = Long.parseLong(request.getParameter("clusterId"));
			final Criteria userIdCriteria = new Criteria(Column.getColumn("PAM_KUBE_SECRETS", "CLUSTER_ID"), clusterId,
					0);
			query.setCriteria(userIdCriteria);
		}
		if("K8sResourceMappingsTable".equals(viewName)){
			// Each kubeAccountArray value is turned into a Long, so one non-numeric value fails
			// the whole request. The resulting list is passed as an array to the
			// KUBE_RES_ACCOUNT_ID criteria.
			final List<Long> longList=  Stream.of(AuthorizationUtil.getParameterValues(request,"kubeAccountArray")).map(Long::valueOf).collect(Collectors.toList());
			final Criteria accountIdsCrit = new Criteria(Column.getColumn("PAM_KUBE_SECRETS_MAPPING", "KUBE_RES_ACCOUNT_ID"),
					longList.toArray(), 8);
			query.setCriteria(accountIdsCrit);
		}
		return query;
	}

}
