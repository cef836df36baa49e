/*
 * Builds the select query behind an agent list view, returning null if building it throws. An
 * inner query joins agent info with its auth-token mapping, ping status, port settings and the
 * login of the mapped user. It also computes a STATUS column of 1 or 0 from the ping age and the
 * schedule time. That inner query is wrapped as the derived table PTRX_ZTAGENTLIST, so the outer
 * query can select and filter by the inner aliases, including the computed STATUS. The outer query
 * keeps only USER usage-type rows, ANDed with the view's own filter when it supplies one.
 */
package com.calvodex.pam360.entity.agents;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.pam360.client.controller.CSRTableQueryController;

import java.sql.Types;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZeroTrustAgentTable {
    private static final Logger LOGGER = Logger.getLogger(ZeroTrustAgentTable.class.getName());

    /**
     * Stateless and static; each call builds a fresh query, so the status cut-off times reflect
     * the moment of the call.
     */
    public static SelectQuery getQuery(ViewContext viewContext) {
        try {

            // Every join hangs off Ptrx_AgentInfo except AaaLogin, which is reached through the
            // auth-token mapping, so that mapping join must be added before the AaaLogin join.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Ptrx_AgentInfo"));
            subQuery.addJoin(
                    new Join(Table.getTable("Ptrx_AgentInfo"), Table.getTable("Ptrx_UserAgentAuthtokenMapping"), new Criteria(Column.getColumn("Ptrx_UserAgentAuthtokenMapping", "AGENT_ID"), Column.getColumn("Ptrx_AgentInfo", "AGENT_ID"), 0), 2));
            subQuery.addJoin(
                    new Join(Table.getTable("Ptrx_AgentInfo"), Table.getTable("Ptrx_AgentPingStatus"), new Criteria(Column.getColumn("Ptrx_AgentPingStatus", "AGENT_ID"), Column.getColumn("Ptrx_AgentInfo", "AGENT_ID"), 0), 2));
            subQuery.addJoin(
                    new Join(Table.getTable("Ptrx_AgentInfo"), Table.getTable("Ptrx_UserAgentPort"), new Criteria(Column.getColumn("Ptrx_AgentInfo", "AGENT_ID"), Column.getColumn("Ptrx_UserAgentPort", "AGENT_ID"), 0), 2));
            subQuery.addJoin(
                    new Join(Table.getTable("Ptrx_UserAgentAuthtokenMapping"), Table.getTable("AaaLogin"), new Criteria(Column.getColumn("AaaLogin", "USER_ID"), Column.getColumn("Ptrx_UserAgentAuthtokenMapping", "USER_ID"), 0), 2));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "AGENT_ID"));
            // The aliases ASSOCIATED_USER here and VERSION below are the names the outer query
            // selects from the derived table, so renaming one side alone breaks the outer select.
            subQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME", "ASSOCIATED_USER"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "IPADDRESS"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "AGENT_NAME"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "USER_NAME"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "AGENT_VERSION", "VERSION"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "AGENT_TYPE"));
            Column isZeroTrustEnabledCol = Column.getColumn("Ptrx_AgentInfo", "IS_ZT_ENABLED");
            // The boolean type is set on the inner column and again on the matching outer column
            // further down, so both layers read the flag as a boolean.
            isZeroTrustEnabledCol.setType(Types.BOOLEAN);
            subQuery.addSelectColumn(isZeroTrustEnabledCol);
            Column isSSPEEnabledCol = Column.getColumn("Ptrx_AgentInfo", "IS_SSPE_ENABLED");
            isSSPEEnabledCol.setType(Types.BOOLEAN);
            subQuery.addSelectColumn(isSSPEEnabledCol);
            Column isPasswordResetEnabledCol = Column.getColumn("Ptrx_AgentInfo", "IS_PASSWORD_RESET_ENABLED");
            isPasswordResetEnabledCol.setType(Types.BOOLEAN);
            subQuery.addSelectColumn(isPasswordResetEnabledCol);
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "OSTYPE"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentPingStatus", "LASTUPDATETIME"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "IS_DISASSOCIATED"));
            subQuery.addSelectColumn(Column.getColumn("Ptrx_AgentInfo", "AGENT_USAGE_TYPE"));

            // Schedule times are stored in seconds while ping timestamps are compared as epoch
            // milliseconds, so these constants convert between the two.
            final int milliSeconds = 1000;
            final int thirtyMinutesInSeconds = 30 * 60; // 30 mins
            final int active = 1;
            final int inactive = 0;

            // The current time is taken once, when the query is built, not when it runs, so a
            // query object reused later measures ping age from its build time.
            Column timeElapsedAfterAgentPingCol = Column.createOperation(Operation.operationType.SUBTRACT, Instant.now().toEpochMilli(), Column.getColumn("Ptrx_AgentPingStatus", "LASTUPDATETIME"));
            timeElapsedAfterAgentPingCol.setType(Types.BIGINT);
            // Example: a SCHEDULETIME of 600 seconds becomes 600 × 2000 = 1,200,000 ms, which is
            // twice the schedule interval.
            Column doubledScheduleTimeInMilliSecCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("Ptrx_UserAgentPort", "SCHEDULETIME"), ((2 * milliSeconds))); // Schedule time converted to milliseconds and doubled
            doubledScheduleTimeInMilliSecCol.setType(Types.BIGINT);
            // This inner case compares the ping age against twice the agent's own schedule
            // interval and yields 1 (active) or 0 (inactive).
            CaseExpression subStatusColCE1 = new CaseExpression("SUB_STATUS_CLAUSE_1");
            subStatusColCE1.addWhen(new Criteria(timeElapsedAfterAgentPingCol, doubledScheduleTimeInMilliSecCol, 7), active);
            subStatusColCE1.elseVal(inactive);
            // This inner case compares the ping age against a fixed 30 minutes, 1,800 × 1000 =
            // 1,800,000 ms.
            CaseExpression subStatusColCE2 = new CaseExpression("SUB_STATUS_CLAUSE_2");
            subStatusColCE2.addWhen(new Criteria(timeElapsedAfterAgentPingCol, thirtyMinutesInSeconds * milliSeconds, 7), active);
            subStatusColCE2.elseVal(inactive);
            CaseExpression statusColCE = new CaseExpression("STATUS");
            // SCHEDULETIME is compared with 1,800 seconds. One side of that threshold uses the
            // schedule-based case and the other uses the fixed 30-minute case.
            statusColCE.addWhen(new Criteria(Column.getColumn("Ptrx_UserAgentPort", "SCHEDULETIME"), thirtyMinutesInSeconds, 5), subStatusColCE1);
            statusColCE.addWhen(new Criteria(Column.getColumn("Ptrx_UserAgentPort", "SCHEDULETIME"), thirtyMinutesInSeconds, 6), subStatusColCE2);
            // A row that matches neither branch, such as one with no port row and hence a null
            // SCHEDULETIME, gets 0.
            statusColCE.elseVal(inactive);

            subQuery.addSelectColumn(statusColCE);

            String derivedTableName = "PTRX_ZTAGENTLIST";
            // Wrapping the inner query as a derived table lets the outer query use the computed
            // STATUS and the aliases as plain columns.
            SelectQuery selectQuery = new SelectQueryImpl(new DerivedTable(derivedTableName, subQuery));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "AGENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "ASSOCIATED_USER"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "IPADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "AGENT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "USER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "VERSION"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "AGENT_TYPE"));
            Column isZeroTrustEnabledFinalCol = Column.getColumn(derivedTableName, "IS_ZT_ENABLED");
            isZeroTrustEnabledFinalCol.setType(Types.BOOLEAN);
            selectQuery.addSelectColumn(isZeroTrustEnabledFinalCol);
            Column isSSPEEnabledFinalCol = Column.getColumn(derivedTableName, "IS_SSPE_ENABLED");
            isSSPEEnabledFinalCol.setType(Types.BOOLEAN);
            selectQuery.addSelectColumn(isSSPEEnabledFinalCol);
            Column isPasswordResetEnabledFinalCol = Column.getColumn(derivedTableName, "IS_PASSWORD_RESET_ENABLED");
            isPasswordResetEnabledFinalCol.setType(Types.BOOLEAN);
            selectQuery.addSelectColumn(isPasswordResetEnabledFinalCol);
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "OSTYPE"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "LASTUPDATETIME"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "IS_DISASSOCIATED"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "AGENT_USAGE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTableName, "STATUS"));

            // Only agents whose usage type is the string USER are listed, whatever the view filter
            // says.
            Criteria agentTypeCriteria = new Criteria(Column.getColumn(derivedTableName, "AGENT_USAGE_TYPE"), "USER", 0);

            // The view's filter, when present, is ANDed with the usage-type rule, so it can narrow
            // the list but cannot widen it.
            Criteria filterCriteria = CSRTableQueryController.getFilterCriteria(viewContext);

            if (filterCriteria != null) {
                selectQuery.setCriteria(agentTypeCriteria.and(filterCriteria));
            } else {
                selectQuery.setCriteria(agentTypeCriteria);
            }
            return selectQuery;
        } catch (Exception exception) {
            // Any failure while building is logged at SEVERE and the method falls through to
            // return null, so callers must handle a null query.
            LOGGER.log(Level.SEVERE, "Got exception in ZeroTrustAgentTable", exception);
        }
        return null;
    }
}
