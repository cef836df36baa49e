/*
 * Narrows the query behind three gateway tables according to the view being drawn and the
 * request's SELFILTER and gatewayId parameters. fetchAndCacheSelectQuery takes the query from the
 * parent controller, works on a clone of it, and adds joins, criteria or sort columns for the
 * matching view. Any other view name gets the clone back unchanged. getResourcesArr turns the
 * user's accessible resources into the id array that limits the resources table.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.passtrix.NestedGroupUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.general.AppgatewayUIUtils;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;
import com.calvodex.appgateway.cli.components.probe.AgServerPersistence;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MultiMap;

public class AppGatewayTableController extends PMPEmberTableController {
    // Criteria comparators: 0 = equal, 1 = not equal, 8 = in, 9 = not in
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext vc) throws Exception {
        String viewName = vc.getModel().getViewName();
        HttpServletRequest request = vc.getRequest();
        // Changes go to a clone, so the query object returned by the parent controller is not
        // edited by any of the branches below.
        SelectQuery sq = (SelectQuery) super.fetchAndCacheSelectQuery(vc).clone();
        long loggedInUserId = PersistenceHandler.getUserId(request);
        if ("AppGatewayResourcesTable".equals(viewName)) {
            // Only resources the user can reach at the "complete" permission level are listed; see
            // getResourcesArr.
            long[] resourceIdArr = getResourcesArr(loggedInUserId, "complete");
            String filterName = request.getParameter("SELFILTER");
            // gatewayId must be present and numeric, or Long.parseLong throws before any criteria
            // are built.
            long gatewayId = Long.parseLong(request.getParameter("gatewayId"));
            Criteria allAccessibleResourcesCriteria = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceIdArr, 8);
            Criteria alreadyAssociatedFilterCriteria = new Criteria(Column.getColumn("Ptrx_AppGatewayResMapping", "GATEWAYID"), Long.valueOf(gatewayId), 0);
            // Comparing GATEWAYID to null with the equal comparator selects resources that have no
            // gateway mapping row.
            Criteria notAssociatedFilterCriteria = new Criteria(Column.getColumn("Ptrx_AppGatewayResMapping", "GATEWAYID"), null, 0);
            sq.addJoin(new Join("Ptrx_Resource", "Ptrx_AgentAuthTokenMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
            sq.addJoin(new Join("Ptrx_AgentAuthTokenMapping", "Ptrx_AgentInfo", new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"}, 1));
            sq.addJoin(new Join("Ptrx_Resource", "Ptrx_LandingServerOrder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
            // Resources with no agent, or with an agent marked disassociated, pass these two
            // criteria; resources with an active agent are left out.
            Criteria agentCriteria1 = new Criteria(Column.getColumn("Ptrx_AgentInfo", "IS_DISASSOCIATED"), Boolean.valueOf(true), 0);
            Criteria agentCriteria2 = new Criteria(Column.getColumn("Ptrx_AgentInfo", "IS_DISASSOCIATED"), null, 0);
            Criteria agentCriteria = agentCriteria1.or(agentCriteria2);
            // Every filter below also drops resources that have a Ptrx_LandingServerOrder row.
            Criteria landingServerCriteria = agentCriteria.and(new Criteria(Column.getColumn("Ptrx_LandingServerOrder", "RESOURCEID"), null, 0));
            if ("Associated Resources".equals(filterName)) {
                sq.setCriteria(allAccessibleResourcesCriteria.and(alreadyAssociatedFilterCriteria).and(landingServerCriteria));
            } else {
                if ("Disassociated Resources".equals(filterName)) {
                    sq.setCriteria(allAccessibleResourcesCriteria.and(notAssociatedFilterCriteria).and(landingServerCriteria));
                } else {
                    // The default list of unsupported operating systems is replaced by the Linux
                    // list when the gateway itself runs Linux.
                    List<String> unsupportedAppgatewayList = AppgatewayUIUtils.UNSUPPORTED_APPGATEWAY_LIST;
                    if ("Linux".equalsIgnoreCase(AgServerPersistence.getOsTypeOfAppGateway(gatewayId))) {
                        unsupportedAppgatewayList= AppgatewayUIUtils.LINUX_UNSUPPORTED_APPGATEWAY_LIST;
                    }
                    allAccessibleResourcesCriteria = allAccessibleResourcesCriteria.and(new Criteria(Column.getColumn("Ptrx_ResourceSystem", "OPERATINGSYSTEM"), unsupportedAppgatewayList.toArray(), 9));
                    // With no known filter, the table shows resources already mapped to this
                    // gateway together with unmapped ones, excluding the unsupported operating
                    // systems.
                    sq.setCriteria(allAccessibleResourcesCriteria.and(new Criteria(Column.getColumn("Ptrx_AppGatewayResMapping", "GATEWAYID"), Long.valueOf(gatewayId), 0).or(new Criteria(Column.getColumn("Ptrx_AppGatewayResMapping", "GATEWAYID"), null, 0))).and(landingServerCriteria));
                }
            }
        }
        if ("AppGatewayTaskStatusTable".equals(viewName)) {
            long gatewayId = Long.parseLong(request.getParameter("gatewayId"));
            String filterName = request.getParameter("SELFILTER");
            // By default the table shows tasks for this gateway plus tasks with no SERVERID.
            Criteria liveStatusCriteria = new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "SERVERID"), Long.valueOf(gatewayId), 0).or(new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "SERVERID"), null, 0));

            // When the appgateway.delete.successAudit property is "true", completed tasks are
            // hidden from the default listing.
            if(Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("appgateway.delete.successAudit", "false"))){
                liveStatusCriteria = liveStatusCriteria.and(new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "STATUS"), AgTaskState.COMPLETED, 1));
            }

            // Each named filter replaces the default criteria entirely, so tasks with a null
            // SERVERID and the success-audit exclusion no longer apply. For example, gatewayId 5
            // with "Failed" yields SERVERID = 5 AND STATUS = 'FAILED'.
            if ("Completed".equals(filterName)) {
                liveStatusCriteria = new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "SERVERID"), Long.valueOf(gatewayId), 0).and(new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "STATUS"), "COMPLETED_IN_GATEWAY", 0).or(new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "STATUS"), "COMPLETED", 0)));
            }
            if ("Failed".equals(filterName)) {
                liveStatusCriteria = new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "SERVERID"), Long.valueOf(gatewayId), 0).and(new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "STATUS"), "FAILED", 0));
            }
            if ("Work In Execution".equals(filterName)) {
                liveStatusCriteria = new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "SERVERID"), Long.valueOf(gatewayId), 0).and(new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "STATUS"), "WORK_IN_EXECUTION", 0));
            }
            if ("Work Created".equals(filterName)) {
                liveStatusCriteria = new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "SERVERID"), Long.valueOf(gatewayId), 0).and(new Criteria(Column.getColumn("APPGATEWAYTASKDETAILS", "STATUS"), "WORK_CREATED", 0));
            }
            sq.setCriteria(liveStatusCriteria);
            // Passing false to SortColumn sorts by TASK_START_TIME in reverse order, which for
            // ascending times puts the newest tasks first.
            sq.addSortColumn(new SortColumn(Column.getColumn("APPGATEWAYTASKDETAILS", "TASK_START_TIME"), false));
        } else if ("AppGatewayTable".equals(viewName)) {
            String filterName = request.getParameter("SELFILTER");
            // "Via AG" keeps only gateway rows for which no connection mapping row was joined,
            // because the criteria require a null mapped GATEWAYID.
            if ("Via AG".equals(filterName)) {
                sq.addSelectColumn(Column.getColumn("Ptrx_AppGatewayConnectionResMapping", "GATEWAYID"));
                Join join = new Join("AppGatewayServerDetails", "Ptrx_AppGatewayConnectionResMapping", new String[]{"serverid"}, new String[]{"GATEWAYID"}, 1);
                sq.setCriteria(new Criteria(Column.getColumn("Ptrx_AppGatewayConnectionResMapping", "GATEWAYID"), null, 0));
                sq.addJoin(join);
            } else if ("Via LS".equals(filterName)) {
                // "Via LS" adds the mapped gateway id under the Mapping_Gateway_ID alias and sets
                // no criteria, so filtering on it is left to whatever reads the result.
                Column mappingIdCol = new Column("Ptrx_AppGatewayConnectionResMapping", "GATEWAYID");
                mappingIdCol.setColumnAlias("Mapping_Gateway_ID");
                sq.addSelectColumn(mappingIdCol);
                Join join = new Join("AppGatewayServerDetails", "Ptrx_AppGatewayConnectionResMapping", new String[]{"serverid"}, new String[]{"GATEWAYID"}, 2);
                sq.addJoin(join);
            }
        }
        return sq;
    }

    /**
     * Flattens the keys of the multimap returned by NestedGroupUtils into a long array. For
     * example, keys "12" and "40" produce {12, 40}. A key that is not numeric makes Long.parseLong
     * throw.
     */
    public static long[] getResourcesArr(long loggedInUserId, String accessPermissionLevel) throws Exception {
        MultiMap allAccessibleResourcesMap = NestedGroupUtils.getAllResourcesForUserUptoAccessPermissionLevel(loggedInUserId, accessPermissionLevel);
        long[] resourceIdArr;
        // With no accessible resources the method returns a zero-length array instead of null.
        if (allAccessibleResourcesMap.isEmpty()) {
            resourceIdArr = new long[0];
        } else {
            // The keys are cast to String, so this relies on NestedGroupUtils using string
            // resource ids as keys.
            String[] resourceIdStringArr = (String[]) allAccessibleResourcesMap.keySet().toArray(new String[0]);
            resourceIdArr = Arrays.stream(resourceIdStringArr).mapToLong(Long::parseLong).toArray();
        }
        return resourceIdArr;
    }
}
