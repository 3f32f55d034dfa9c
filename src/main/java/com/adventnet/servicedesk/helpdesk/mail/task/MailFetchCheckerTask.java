package com.adventnet.servicedesk.helpdesk.mail.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mail fetching's check (MailFetchCheckerTemplate, on MailFetchCheckerSchedule): a fetch holds its help
 * desk while it runs (MailFetcher's schedule entry), and the help desk's next fetches wait for it. A help desk
 * found held at two checks in a row, with no run of its mail fetching schedule finished in between, has a fetch
 * that no longer answers: its entry is removed, so that the next fetch can run, and the administrator is told.
 */
public class MailFetchCheckerTask implements Task {

	private static Logger logger = Logger.getLogger(MailFetchCheckerTask.class.getName());

	/** The help desks held at the last check, each with the end of its schedule's last run as it was then. */
	private static Map<Long, Long> heldAtLastCheck = new ConcurrentHashMap<Long, Long>();

	public void executeTask(TaskContext context) {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			for (Long portalId : MDHSettings.getInstance().getHelpdeskDetails().keySet()) {
				MDHThreadLocal.loadHelpdeskDetails(portalId);
				if (!MailFetcher.isScheduleRunning(portalId)) {
					heldAtLastCheck.remove(portalId);
					continue;
				}
				Long lastFinish = getLastFinishTime();
				Long seen = heldAtLastCheck.put(portalId, lastFinish);
				if (seen != null && seen.equals(lastFinish)) {
					heldAtLastCheck.remove(portalId);
					logger.log(Level.SEVERE, "The mail fetching of the help desk {0} has not finished since the last check; its schedule entry is removed", portalId);
					MailFetcher.forceRemoveScheduleStartEntry(portalId);
					MailAPI.getInstance().populateMailLog("Mail fetching not responding", "A mail fetching schedule ran a whole check period without finishing; the next schedule fetches the mails.", 1, 4);
					WorkOrderUtil.getInstance().notifySystemError("WARNING : Mail fetching not responding", "A mail fetching schedule of ServiceDesk Plus ran without finishing since the last check. It has been let go, so that the next schedule fetches the mails.");
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while checking the mail fetching", ex);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
		}
	}

	/** When the current help desk's mail fetching schedule last finished a run (0 when it has not yet). */
	private Long getLastFinishTime() throws Exception {
		long last = 0L;
		String scheduleName = MailUtilities.getInstance().getMailFetchingScheduleName();
		List<DataObject> inputs = CalendarScheduler.getScheduler().getAllTaskInput(scheduleName, MailConstants.MAILFETCHINGTEMPLATE);
		for (DataObject input : inputs) {
			if (input != null && input.containsTable("Task_Input")) {
				Object finish = input.getFirstValue("Task_Input", "EXECUTION_FINISH_TIME");
				if (finish instanceof java.util.Date) {
					last = Math.max(last, ((java.util.Date) finish).getTime());
				}
			}
		}
		return last;
	}

	public void stopTask() {
		logger.log(Level.INFO, "MailFetchCheckerTask ---> stopTask() called ... ");
	}
}
