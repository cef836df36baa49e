/*
 * For the "CircuitsList" view, returns the circuits the requesting user owns or that are shared to
 * them, together with the owner's login name and id. A distinct inner query first collects the
 * matching PAMCIRCUITID values through a left join to the share table. The outer query then
 * inner-joins the circuits to that derived table, so each circuit appears once even when it has
 * many share rows. Every other view gets the query from super unchanged.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZohoCircuitsListTableController extends PMPEmberTableController {

	private static final Logger LOGGER = Logger.getLogger(ZohoCircuitsListTableController.class.getName());

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

		String viewName = viewCtx.getModel().getViewName();
		HttpServletRequest request = viewCtx.getRequest();

		SelectQuery query = super.fetchAndCacheSelectQuery(viewCtx);

		if ("CircuitsList".equals(viewName)) {
			// The user is taken from the container's authenticated principal and then resolved to
			// an id.
			String userName = request.getUserPrincipal().getName();

			Long userId = PersistenceHandler.getUserId(userName);

			SelectQuery circuitIdQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuits"));

			circuitIdQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));

			// A left join keeps circuits that have no share rows, so circuits the user only owns
			// still match on OWNERID.
			circuitIdQuery.addJoin(new Join("PAM_ZohoCircuits", "PAM_CircuitUserShare", new String[] { "PAMCIRCUITID" },
					new String[] { "PAMCIRCUITID" }, Join.LEFT_JOIN));

			Criteria userCriteria = new Criteria(new Column("PAM_ZohoCircuits", "OWNERID"), userId, QueryConstants.EQUAL);

			userCriteria = userCriteria
					.or(new Criteria(new Column("PAM_CircuitUserShare", "SHAREDTO"), userId, QueryConstants.EQUAL));

			circuitIdQuery.setCriteria(userCriteria);

			// Distinct is needed because the left join yields one row per share; without it, the
			// inner join below would repeat circuits.
			circuitIdQuery.setDistinct(true);

			DerivedTable derivedTable = new DerivedTable("CIRCUITIDTABLE", circuitIdQuery);

			SelectQuery circuitDisplayQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuits"));

			circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));
			circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID"));
			circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "DESCRIPTION"));
			circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "ISSCHEDULED"));
			circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "OWNERID"));
			circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "CIRCUITNAME"));

			circuitDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuits"), derivedTable,
					new String[] { "PAMCIRCUITID" }, new String[] { "PAMCIRCUITID" }, Join.INNER_JOIN));

			// The inner join on OWNERID = USER_ID drops circuits whose owner has no AaaLogin row
			// and supplies the NAME and USER_ID columns selected next.
			circuitDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuits"), Table.getTable("AaaLogin"),
					new String[] { "OWNERID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

			Column userNameColumn = Column.getColumn("AaaLogin", "NAME");
			circuitDisplayQuery.addSelectColumn(userNameColumn);

			Column userIdColumn = Column.getColumn("AaaLogin", "USER_ID");
			circuitDisplayQuery.addSelectColumn(userIdColumn);

			RelationalAPI.getInstance().getSelectSQL(circuitDisplayQuery);

			query = circuitDisplayQuery;
		}

		return query;
	}
}
