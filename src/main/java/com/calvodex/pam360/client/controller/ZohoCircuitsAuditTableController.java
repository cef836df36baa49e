/*
 * For the "ZohoCircuitsAuditTable" view, replaces the inherited query with one over
 * PAM_CircuitAudit that lists circuit id, name, timestamp, user name and execution id, newest
 * first. Rows are limited to those where the requesting user's id is in USERID or OWNERID. The id
 * is looked up from the login name that PasstrixliteUtil.getUserName reads from the request. Every
 * other view name gets the query from super unchanged.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZohoCircuitsAuditTableController extends PMPEmberTableController {

	private static final Logger LOGGER = Logger.getLogger(ZohoCircuitsAuditTableController.class.getName());

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

		String viewName = viewCtx.getModel().getViewName();
		HttpServletRequest request = viewCtx.getRequest();

		String userName = "";
		userName = PasstrixliteUtil.getUserName(request);

		Long userId = PersistenceHandler.getUserId(userName);

		// The inherited query is always fetched, because it is what the method returns for every
		// view other than the audit table.
		SelectQuery query = super.fetchAndCacheSelectQuery(viewCtx);

		if ("ZohoCircuitsAuditTable".equals(viewName)) {
			SelectQuery circuitAuditQuery = new SelectQueryImpl(Table.getTable("PAM_CircuitAudit"));

			circuitAuditQuery.addSelectColumn(Column.getColumn("PAM_CircuitAudit", "PAMCIRCUITID"));

			circuitAuditQuery.addSelectColumn(Column.getColumn("PAM_CircuitAudit", "CIRCUITNAME"));

			circuitAuditQuery.addSelectColumn(Column.getColumn("PAM_CircuitAudit", "TIMESTAMP"));

			circuitAuditQuery.addSelectColumn(Column.getColumn("PAM_CircuitAudit", "USERNAME"));

			circuitAuditQuery.addSelectColumn(Column.getColumn("PAM_CircuitAudit", "EXECUTIONID"));

			// Passing false sorts TIMESTAMP in descending order, so the most recent runs come
			// first.
			circuitAuditQuery.addSortColumn(
					new SortColumn(new Column("PAM_CircuitAudit", "TIMESTAMP"), false));

			Criteria ownerCriteria = new Criteria(
					Column.getColumn("PAM_CircuitAudit", "OWNERID"), userId,
					QueryConstants.EQUAL);

			// The two criteria are joined with OR, so a row matches when either USERID or OWNERID
			// equals the current user's id.
			Criteria userCriteria = new Criteria(Column.getColumn("PAM_CircuitAudit", "USERID"),
					userId, QueryConstants.EQUAL);
			userCriteria = userCriteria.or(ownerCriteria);
			circuitAuditQuery.setCriteria(userCriteria);
			query = circuitAuditQuery;
		}

		return query;
	}

}
