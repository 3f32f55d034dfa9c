/*
 * Runs scheduled workflow timer actions for every non-retired helpdesk. For each one, executeTask
 * sets that helpdesk's id on the thread and finds the modules with the workflow feature enabled.
 * It then passes each active module's name and id to TimerActionJobExecutor. Errors are logged,
 * not rethrown, and the caller's helpdesk id is put back afterwards.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.CustomMap;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.servicedesk.jobexecutors.TimerActionJobExecutor;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.logging.Level;

public class WorkFlowTask implements Task
{

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowTask.class.getSimpleName());

    public WorkFlowTask()
	{
		WF_LOGGER.logFine("WorkFlowTask instantiated. Thread name is : {0}", new Object[]{Thread.currentThread().getName()},true);
	}

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		// Saved so that the finally block can restore the caller's helpdesk, because the loop
		// switches the thread-local helpdesk for each helpdesk.
		Long threadLocalHelpDeskID = MDHThreadLocal.getHelpdesk();
		try
		{
			WF_LOGGER.log(Level.INFO, "WorkFlowTask schedule ---> executeTask() called ... ", true);
			CustomMap<Long, String> helpDesks = MDHSettings.getInstance().getHelpdeskDetails();
			for (Long helpDeskId : helpDesks.keySet())
			{
				// Retired helpdesks are skipped. The helpdesk is set before the module lookup,
				// which takes no helpdesk argument.
				if (!MDHSettings.getInstance().isRetiredHelpdesk(helpDeskId))
				{
					// This inner catch stops a failed module lookup or timer run for one helpdesk
					// from skipping the rest. Only errors outside it, such as reading the helpdesk
					// map, end the whole run early.
					try
					{
						MDHThreadLocal.setHelpdeskId(helpDeskId);
						List<SDModule> cmModules = SDModuleUtil.getFeatureEnabledModules("workflow");
						for (SDModule module : cmModules)
						{
							// Modules with the workflow feature enabled but marked inactive are
							// skipped.
							if (module.isActive())
							{
								TimerActionJobExecutor.executeScheduledTimers(module.getName(), module.getId());
							}
						}
					}
					catch (Exception e)
					{
						WF_LOGGER.logSevere("Exception while scheduling the Timer Actions for helpdesk " + helpDeskId + ".", e,true);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Because this is caught and logged, the body itself never throws
			// TaskExecutionException to the scheduler.
			WF_LOGGER.logSevere("Exception while scheduling the Timer Actions.", e,true);
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(threadLocalHelpDeskID);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
		// The task keeps no running state, so stopping it only logs the call.
		WF_LOGGER.log(Level.INFO, "WorkFLowTask ---> stopTask() called ... ",true);
	}
}
