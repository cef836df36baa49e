/*
 * Saves a schedule for a process from an HTTP request. It stores or updates the process input JSON
 * in PAM_CircuitExecutionInput and checks that the logged-in user owns the circuit. It then
 * replaces any existing workflow schedule of the same name with a new one and records the task
 * input, user mapping, display name and a resource audit. Validation failures either throw or
 * return a JSON object with isSuccess false and a message, and success returns isSuccess true.
 * PAMCircuitScheduleTaskInput must run after createSchedule, because it needs the new instance id.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.client.controller.ScheduleReport;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.calvodex.passtrix.framework.scheduler.ScheduleContext;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ScheduleCircuits {
	
	private static Logger log = Logger.getLogger(ScheduleReport.class.getName());

	/**
	 * inputJSON is required. PAMCIRCUITID chooses the path: absent means a new schedule found by
	 * PROCESSNAME, present means an edit of an existing circuit's schedule.
	 */
	public static JSONObject ScheduleCircuitSaveAction(HttpServletRequest request) throws Exception {
		
		String ipAddress = ClientUtil.getRemoteHost(request);
		JSONObject actionjson = new JSONObject();
		String message = I18NUserUtil.getMsg("java.ScheduleReport.Schedule_added_successfully",new Object[] {});
		 
		String processName = request.getParameter("PROCESSNAME");
		// A non-numeric PAMCIRCUITID makes Long.parseLong throw NumberFormatException to the
		// caller before any other check runs.
		Long pamCircuitId = request.getParameter("PAMCIRCUITID")!=null?Long.parseLong(request.getParameter("PAMCIRCUITID")):null;
		String inputJSON = request.getParameter("inputJSON");
		String loggedinuser=PasstrixliteUtil.getUserName(request);
		Long loggedInUserId=PersistenceHandler.getUserId(loggedinuser);
		if(inputJSON!=null)
		{
			// New schedule: a process that already has a schedule is refused; otherwise the
			// circuit id is resolved from the name and a fresh input row is inserted.
			if(pamCircuitId==null)
			{
				if(ZohoCircuitIntegrationUtils.checkScheduleCreated(processName)!=null)
				{
					message = "Schedule already exists for this process";
					actionjson.put("isSuccess", false);
					actionjson.put("message", message);
					return actionjson;
				}
				pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitIdFromName(processName);
				Long circuitOwnerId = ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId);
				// Only the circuit owner may schedule, and a mismatch throws rather than returning
				// isSuccess false.
				if(!loggedInUserId.equals(circuitOwnerId))
				{
					throw new Exception("User does not have access to schedule this process");
				}
				DataObject inputDataObject = PersistenceHandler.getNewDO();
				Row inputDataRow = new Row("PAM_CircuitExecutionInput");
				inputDataRow.set("PAMCIRCUITID", pamCircuitId);
				inputDataRow.set("EXECUTIONNAME", processName);
				inputDataRow.set("JSON_COLUMN", inputJSON.toString().getBytes());
				inputDataObject.addRow(inputDataRow);
				PersistenceHandler.update(inputDataObject);
			}
			else
			{
				Long circuitOwnerId = ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId);
				if(!loggedInUserId.equals(circuitOwnerId))
				{
					throw new Exception("User does not have access to schedule this process");
				}
				// 0 = equality comparison
				Criteria inputJSONCriteria = new Criteria(new Column("PAM_CircuitExecutionInput", "PAMCIRCUITID"), pamCircuitId, 0);
				DataObject inputDataObject = PersistenceHandler.getObjects("PAM_CircuitExecutionInput", inputJSONCriteria);
				// When no row matches, the table is absent from the result, so an edit needs an
				// input row saved by an earlier create.
				if(!inputDataObject.containsTable("PAM_CircuitExecutionInput"))
				{
					throw new Exception("No process execution input JSON found for given pamCircuitId");
				}
				Row inputDataRow = inputDataObject.getFirstRow("PAM_CircuitExecutionInput");
				inputDataRow.set("PAMCIRCUITID", pamCircuitId);
				// On edit the stored circuit name replaces the request's PROCESSNAME, so a name
				// sent by the client is ignored on this path.
				processName = ZohoCircuitIntegrationUtils.getCircuitName(pamCircuitId);
				inputDataRow.set("EXECUTIONNAME", processName);
				inputDataRow.set("JSON_COLUMN", inputJSON.toString().getBytes());
				inputDataObject.updateRow(inputDataRow);
				PersistenceHandler.update(inputDataObject);
			}
			
			String oldCircuitName=null;
			// A schedule-type name already stored for the circuit takes precedence over
			// processName, so a rescheduled entry keeps its earlier name and key.
			if(pamCircuitId!=null) {
				oldCircuitName =ZohoCircuitIntegrationUtils.getCircuitScheduleTypeName(pamCircuitId);				
				processName = oldCircuitName!=null?oldCircuitName :processName;
			}
			else
				if(ZohoCircuitIntegrationUtils.checkScheduleCreated(processName)!=null)
				{
					message = I18NUserUtil.getMsg("Privileged Process Name Already Exist in Schedule",new Object[] {});
					actionjson.put("isSuccess", false);
					actionjson.put("message", message);
					return actionjson;
				}	
				
			boolean isScheduleAvailable = false;
			Long loginUserId = PersistenceHandler.getUserId(request);
			pamCircuitId = pamCircuitId!=null ? pamCircuitId : ZohoCircuitIntegrationUtils.getCircuitIdBySchCircuitName(processName);
			// This name is the key for both the availability check and the delete below, so the
			// old and new schedules share it.
			String schName = ZohoCircuitIntegrationUtils.getCircuitScheduleName(pamCircuitId);
			ScheduleUtil util = new ScheduleUtil();
			ScheduleContext shC =null;
			try {
				shC = util.constructScheduleContext(request);
				
				// 2 = workflow schedule type
				isScheduleAvailable=PasstrixAPIFactory.getSchedulerAPI().isScheduleAvailableInSchedule(schName, 2, false);
				if(isScheduleAvailable)
					PasstrixAPIFactory.getSchedulerAPI().deleteScheduleBySchName(schName, false, 2);
				// These setters run after constructScheduleContext, so they override whatever it
				// built from the request. The workflow name matches the task class name
				// ZohoCircuitTasks in this document.
				shC.setScheduleName(schName);
				shC.setWorkFlowName("ZohoCircuitTasks");
				util.setScheduleContext(shC);
				String hourlyInterval=request.getParameter("hourlyInterval");	
				Long newInstanceId = PasstrixAPIFactory.getSchedulerAPI().createSchedule(shC);
				// Links the new scheduler instance to the circuit. hourlyInterval is stored as
				// SKIP_FREQUENCY and is null when the parameter is not sent.
				PAMCircuitScheduleTaskInput(pamCircuitId,newInstanceId,processName,shC.getScheduleType(),loginUserId,hourlyInterval);
				String msg = processName;
				int typeId = 329;
				ViewScheduleDetails.addScheduleDisplayName(newInstanceId,msg,typeId,true);
				actionjson.put("isSuccess", true);
				actionjson.put("message", message);
				String resAudName = ViewScheduleDetails.getResAuditSchDisplayName(newInstanceId);
				String userName = PMPUtils.getUserAuditName(loginUserId);
				String operationtype = isScheduleAvailable ? AuditConstants.scheduleModified : AuditConstants.scheduleCreated;
				PersistenceHandler.resourceAudit(resAudName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, operationtype, I18NUtil.getMsg("java.pta.priv.process.column.name")+" "+operationtype);
				
				return actionjson;
				
			} catch (Exception e) {
				e.printStackTrace();
				message = I18NUserUtil.getMsg("java.ScheduleReport.Schedule_date_is_not_specified",new Object[] {});
				actionjson.put("isSuccess", false);
				actionjson.put("message", message);
				return actionjson;
			}
		}
		else
		{
			throw new Exception("No input JSON provided for circuit");
		}
	}
	
	/**
	 * Writes two rows in one update, both keyed by the scheduler instance id: the circuit task row
	 * and the schedule-user mapping. processName serves as both SCHEDULECIRCUIT_TYPE and
	 * SCHEDULEKEY.
	 */
	public static void PAMCircuitScheduleTaskInput(Long circuitId, Long instanceID,String processName,String scheduleType,  Long createdUserId,String hourlyInterval) throws Exception {
			
			String createdUserName = PMPUtils.getUserAuditName(createdUserId);

			Row pwdReport = new Row("PAM_ZohoCircuitsScheduleTask");
			pwdReport.set("PAMCIRCUITID",circuitId);
			pwdReport.set("TASKINSTANCE_ID", instanceID);
			pwdReport.set("SCHEDULECIRCUIT_TYPE", processName);
			pwdReport.set("SKIP_FREQUENCY", hourlyInterval);
			pwdReport.set("SCHEDULETYPE", scheduleType);

			Row schUserMapRow = new Row("Ptrx_ScheduleUserMapping");
			schUserMapRow.set("INSTANCEID", instanceID);
			schUserMapRow.set("CREATEDUSERID", createdUserId);
			schUserMapRow.set("SCHEDULEKEY", processName);
			schUserMapRow.set("CREATEDUSERFULLNAME", createdUserName);

			DataObject taskInputDo = new WritableDataObject();
			taskInputDo.addRow(pwdReport);
			taskInputDo.addRow(schUserMapRow);
			PersistenceHandler.update(taskInputDo);
		}

}
