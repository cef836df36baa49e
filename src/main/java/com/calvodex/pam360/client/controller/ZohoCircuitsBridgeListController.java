/*
 * Builds the bridge list in two steps. First it fetches live bridge data from the integration and
 * stores each bridge's status by id, plus the configured bridge version, in public static fields.
 * Then it returns a query over PAM_CircuitBridgeDetails joined to AaaLogin for the name of the
 * user who added each bridge. A failure during the live fetch is only logged, and the query is
 * still built and returned, so the table renders from stored rows. Because the fields are static,
 * every instance and request sees the values from the most recent fetch.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCircuitsBridgeListController extends PMPEmberTableController {

	private static final Logger LOGGER = Logger.getLogger(ZohoCircuitsListTableController.class.getName());

	/**
	 * Maps the bridge "id" to its "status_name". It is cleared just before refilling, so an
	 * exception while reading the list leaves only the entries read up to that point.
	 */
	public static HashMap<Long, String> bridgeStatusMap = new HashMap<Long, String>();

	/**
	 * Read from the system property "qntrl.bridge.version" on each fetch; it stays null until a
	 * fetch first reaches that line.
	 */
	public static String latestBridgeVersion = null;

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

		// The inherited query is not used; the method always returns bridgeListQuery.
		super.fetchAndCacheSelectQuery(viewCtx);

		try {

			QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();

			qntrlDataCache.getString("workspaceId");

			qntrlDataCache.getString("orgName");

			JSONObject bridgeInfo = ZohoCircuitIntegrationUtils.getBridgeInfoPostIntegration();
			// getJSONArray throws if "bridge_list" is missing. The catch then leaves the previous
			// map contents intact, because clear has not run yet.
			JSONArray bridgeList = bridgeInfo.getJSONArray("bridge_list");
			bridgeInfo.getJSONObject("global_info");

			latestBridgeVersion = PasstrixliteUtil.getSystemProperty("qntrl.bridge.version");

			bridgeStatusMap.clear();
			for (int i = 0; i < bridgeList.length(); i++) {
				JSONObject bridge = bridgeList.getJSONObject(i);
				Long bridgeId = bridge.getLong("id");

				String bridgeStatus = bridge.getString("status_name");

				bridgeStatusMap.put(bridgeId, bridgeStatus);

			}

		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage(), exception);
		}

		SelectQuery bridgeListQuery = new SelectQueryImpl(Table.getTable("PAM_CircuitBridgeDetails"));

		// The third argument gives the column an alias with the same name, so the result column
		// keeps a stable label.
		Column bridgeIdColumn = Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID", "BRIDGEID");
		bridgeListQuery.addSelectColumn(bridgeIdColumn);

		Column bridgeURLColumn = Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEURL", "BRIDGEURL");
		bridgeListQuery.addSelectColumn(bridgeURLColumn);

		Column hostOSColumn = Column.getColumn("PAM_CircuitBridgeDetails", "HOSTOS", "HOSTOS");
		bridgeListQuery.addSelectColumn(hostOSColumn);

		Column addedByColumn = Column.getColumn("PAM_CircuitBridgeDetails", "ADDEDBY", "ADDEDBY");
		bridgeListQuery.addSelectColumn(addedByColumn);

		Column versionColumn = Column.getColumn("PAM_CircuitBridgeDetails", "VERSION", "VERSION");
		bridgeListQuery.addSelectColumn(versionColumn);

		// No alias is set here; the CaseExpression named ISPRIMARYBRIDGE supplies the output label
		// instead.
		Column isPrimaryColumn = Column.getColumn("PAM_CircuitBridgeDetails", "ISPRIMARYBRIDGE");
		Criteria isPrimaryTrue = new Criteria(isPrimaryColumn, true, QueryConstants.EQUAL);
		Criteria isPrimaryFalse = new Criteria(isPrimaryColumn, false, QueryConstants.EQUAL);

		// Turns the boolean flag into localized primary or secondary labels; a null flag matches
		// neither WHEN branch.
		CaseExpression primaryBridgeExpression = new CaseExpression("ISPRIMARYBRIDGE");
		primaryBridgeExpression.addWhen(isPrimaryTrue, I18NUserUtil.getMsg("java.pta.bridge.actions.primary.column.value"));
		primaryBridgeExpression.addWhen(isPrimaryFalse, I18NUserUtil.getMsg("java.pta.bridge.actions.secondary.column.value"));
		bridgeListQuery.addSelectColumn(primaryBridgeExpression);

		// The inner join on ADDEDBY = USER_ID drops any bridge whose adder has no AaaLogin row.
		bridgeListQuery.addJoin(new Join("PAM_CircuitBridgeDetails", "AaaLogin", new String[] { "ADDEDBY" },
				new String[] { "USER_ID" }, Join.INNER_JOIN));

		Column loginNameColumn = Column.getColumn("AaaLogin", "NAME", "NAME");
		bridgeListQuery.addSelectColumn(loginNameColumn);

		return bridgeListQuery;

	}

}
