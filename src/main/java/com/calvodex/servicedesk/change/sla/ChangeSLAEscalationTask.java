/*
 * Scheduled task that runs SLA escalation for the change module, and only when that module is
 * enabled. The escalation helper and the service desk utility are fetched once, when the task is
 * constructed, and reused on every run.
 */
package com.calvodex.servicedesk.change.sla;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.common.sla.SLAEscalationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeSLAEscalationTask implements Task{
	
	private Logger logger = Logger.getLogger(ChangeSLAEscalationTask.class.getName());
	
	private SLAEscalationUtil slaEscalationUtil = null;
	private ServiceDeskUtil sdUtil = null;
	
	/**
	 * Any exception from fetching the two singletons propagates out, so the task cannot be
	 * created.
	 */
	public ChangeSLAEscalationTask() throws Exception{
		slaEscalationUtil = SLAEscalationUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		logger.log(Level.FINE,"ChangeSLAEscalationTask instantiated. ");
		logger.log(Level.FINE,"Thread name is : {0}", Thread.currentThread().getName());
	}
	
	@Override
	public void executeTask(TaskContext context)
	{
		logger.log(Level.INFO,"Executing ChangeSLAEscalationTask... ");
		
		// The module check runs on every execution, so enabling or disabling the module takes
		// effect on the next run.
		if(sdUtil.isModuleEnabled("ChangeModule")){
			slaEscalationUtil.performEscalation("Change");
		}
		else{
			logger.log(Level.INFO,"Change module is not enabled. Hence returning.");
		}
	}
	
	@Override
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.FINE,"ChangeSLAEscalationTask ---> stopTask() called ... ");
		
	}
}
