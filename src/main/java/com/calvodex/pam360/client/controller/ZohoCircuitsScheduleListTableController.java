/*
 * Builds the table query for the schedule list of circuits the signed-in user can see. A subquery
 * collects the distinct PAMCIRCUITID values that the user owns or that are shared to the user. The
 * main query joins that result to the circuits table, so only those circuits appear. Each circuit
 * is then followed through its schedule task, the schedule's creator mapping, its task input and
 * the calendar row to pick up creator, timing, status and repeat columns. The caller receives the
 * query built here.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZohoCircuitsScheduleListTableController  extends PMPEmberTableController
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCircuitsListTableController.class.getName());

	

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		String viewName = viewCtx.getModel().getViewName();
		HttpServletRequest request =viewCtx.getRequest();
		super.fetchAndCacheSelectQuery(viewCtx);
		// Requires an authenticated request; without a user principal, getName fails with a
		// NullPointerException before any query is built.
		String userName = request.getUserPrincipal().getName();
		Long userId = PersistenceHandler.getUserId(userName);
		
		// Circuits owned by or shared to the current user
		SelectQuery circuitIdQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuits"));
		circuitIdQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));
		circuitIdQuery.addJoin(new Join("PAM_ZohoCircuits","PAM_CircuitUserShare",new String[]{"PAMCIRCUITID"},new String[]{"PAMCIRCUITID"},1));
		Criteria userCriteria = new Criteria(new Column("PAM_ZohoCircuits", "OWNERID"), userId,0);
		userCriteria = userCriteria.or(new Criteria(new Column("PAM_CircuitUserShare", "SHAREDTO"), userId,0));
		circuitIdQuery.setCriteria(userCriteria);
		// Distinct is needed because the share join yields one row per share. A circuit 7 owned by
		// user 5 and shared to users 8 and 9 gives two rows that both match OWNERID 5, and
		// distinct collapses them to a single 7.
		circuitIdQuery.setDistinct(true);
		DerivedTable derivedTable = new DerivedTable("CIRCUITIDTABLE",circuitIdQuery);
		
        SelectQuery circuitScheduleDisplayQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuits"));
        circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID"));
		// Joining to the derived table is what limits the listing to the user's circuits; the main
		// query sets no criteria of its own.
		circuitScheduleDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuits"),derivedTable,new String[]{"PAMCIRCUITID"},new String[]{"PAMCIRCUITID"},2));
		// Each join in this chain can multiply rows, so a circuit with three schedule tasks
		// appears three times, once per task instance, each row carrying its own schedule time and
		// calendar settings.
		circuitScheduleDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuits"),Table.getTable("PAM_ZohoCircuitsScheduleTask"),new String[]{ "PAMCIRCUITID" },new String[]{"PAMCIRCUITID" },2));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","SCHEDULECIRCUIT_TYPE"));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","TASKINSTANCE_ID"));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","SCHEDULETYPE"));
		circuitScheduleDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuitsScheduleTask"),Table.getTable("Ptrx_ScheduleUserMapping"),new String[]{ "TASKINSTANCE_ID" },new String[]{"INSTANCEID" },2));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("Ptrx_ScheduleUserMapping","CREATEDUSERFULLNAME"));
		circuitScheduleDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuitsScheduleTask"),Table.getTable("Task_Input"),new String[]{ "TASKINSTANCE_ID" },new String[]{"INSTANCE_ID" },2));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("Task_Input","SCHEDULE_TIME"));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("Task_Input","ADMIN_STATUS"));
		// Calendar is reached through Task_Input's SCHEDULE_ID, not from the schedule task table,
		// so REPEAT_FREQUENCY and SKIP_FREQUENCY come from the task instance's own schedule.
		circuitScheduleDisplayQuery.addJoin(new Join(Table.getTable("Task_Input"),Table.getTable("Calendar"),new String[]{ "SCHEDULE_ID" },new String[]{"SCHEDULE_ID" },2));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("Calendar","REPEAT_FREQUENCY"));
		circuitScheduleDisplayQuery.addSelectColumn(Column.getColumn("Calendar","SKIP_FREQUENCY"));
			
		RelationalAPI.getInstance().getSelectSQL(circuitScheduleDisplayQuery);
		return circuitScheduleDisplayQuery; 	
	}


}
