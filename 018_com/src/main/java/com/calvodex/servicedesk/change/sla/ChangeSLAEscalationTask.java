/*
 * A scheduled work-engine task that runs SLA escalation for changes. Each run checks whether
 * "ChangeModule" is enabled and only then asks the shared SLAEscalationUtil to escalate with the
 * "Change" key; otherwise it logs and returns.
 */
package com.calvodex.servicedesk.change.sla;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.servicedesk.common.sla.SLAEscalationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeSLAEscalationTask implements Task {
	
	private Logger logger = Logger.getLogger(ChangeSLAEscalationTask.class.getName());
	private SLAEscalationUtil slaEscalationUtil = null;
	private ServiceDeskUtil sdUtil = null;
	
	/**
	 * Both helpers are fetched once at construction, so a failure here stops the task from being
	 * created rather than failing on each run.
	 */
	public ChangeSLAEscalationTask() throws Exception {
		slaEscalationUtil = SLAEscalationUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		logger.log(Level.FINE, "ChangeSLAEscalationTask instantiated. ");
        logger.log(Level.FINE, "Thread name is : {0}", Thread.currentThread().getName());
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "Executing ChangeSLAEscalationTask... ");
		if (sdUtil.isModuleEnabled("ChangeModule")) {
			slaEscalationUtil.performEscalation("Change");
		} else {
			logger.log(Level.INFO, "Change module is not enabled. Hence returning.");
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.FINE, "ChangeSLAEscalationTask ---> stopTask() called ... ");
	}

}
