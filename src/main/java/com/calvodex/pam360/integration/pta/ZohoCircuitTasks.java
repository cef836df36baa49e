/*
 * Runs a scheduled process: the scheduler instance id is mapped to its circuit id through
 * PAMConnector.pamAccess, and that circuit is executed. The task skips the organisation filter and
 * asks for an audit recorded under the process-execute operation type.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.passtrix.tasks.PMPTask;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoCircuitTasks extends PMPTask {

	private Logger log = Logger.getLogger(ZohoCircuitTasks.class.getName());
	
	public boolean executePMPTask(Long instanceId) throws Exception
	{
		log.log(Level.INFO,"ZohoCircuitTasks");
		log.info("Calling ZohoCircuitTasks Task .....");
		try 
		{
			// A null instance id runs nothing but still returns true.
			if(instanceId!=null) {
			   String circuitName = null;
			   Long pamCircuitId = PAMConnector.pamAccess.getPAMCircuitIdFromInstanceId(instanceId);
			   ZohoCircuitIntegrationUtils.executeCircuitForSchedule(pamCircuitId);
			}
			return true ;  
		  } 
		catch (Exception ex) 
		{
			// Only the exception message is logged, at INFO level, and the failure is reported as
			// false instead of being thrown.
			log.log(Level.INFO,ex.getMessage());
		    return false;
		}
		
		
	}

	@Override
	public String getTaskName() {
		return "";
	}

	@Override
	public Call_Execute_Task_For getExecutionOrgMode() {
		return PMPTask.Call_Execute_Task_For.SKIP_ORG_FILTER;
	}
	
	@Override
	public String getTaskOperationType() {
		return PAMAuditConstants.taskAuditProcessExecute;
	}
	
	@Override
	public boolean recordTaskAudit() {
		return true;
	}
	@Override
	public void stopTask() throws TaskExecutionException {
		log.log(Level.INFO,"stopTask called");
	}	
}
