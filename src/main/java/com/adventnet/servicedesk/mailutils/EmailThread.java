package com.adventnet.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The e-mail service's thread (MailFetcherService): when the server starts, it starts the mail
 * fetching schedule of each help desk whose incoming mail server is enabled and set running, or whose
 * schedule was left started (FetchStatusAction) in the database (the schedules live in the task scheduler,
 * which a restart empties); stopping the service stops them.
 */
public class EmailThread extends Thread
{
	private static Logger logger = Logger.getLogger(EmailThread.class.getName());

	public EmailThread()
	{
		super("EmailThread");
		setDaemon(true);
		start();
	}

	public void run()
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try
		{
			for (Long portalId : MDHSettings.getInstance().getHelpdeskDetails().keySet())
			{
				try
				{
					MDHThreadLocal.loadHelpdeskDetails(portalId);
					if (isMailFetchingRunning() || MailUtilities.getInstance().isMailFetchingScheduleRunning())
					{
						logger.log(Level.INFO, "Starting the mail fetching schedule of the help desk {0}", portalId);
						MailUtilities.getInstance().addMailFetchingSchedule(true);
					}
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, "Exception while starting the mail fetching schedule of the help desk " + portalId, ex);
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while starting the mail fetching schedules", ex);
		}
		finally
		{
			MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
		}
	}

	/**
	 * Whether the enabled incoming server of the current help desk is set running.
	 */
	private boolean isMailFetchingRunning() throws Exception
	{
		String mailServer = MailUtilities.getInstance().getSelectedIncomingServer();
		String table = "javamail".equals(mailServer) ? "IncomingMailServer" : "ews".equals(mailServer) ? "IncomingEWSServer" : "graph".equals(mailServer) ? "GraphMailServer" : null;
		if (table == null)
		{
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn(table, "ISENABLED"), true, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "ISRUNNING"), true, QueryConstants.EQUAL));
		if ("GraphMailServer".equals(table))
		{
			criteria = criteria.and(new Criteria(Column.getColumn(table, "ISINCOMING"), true, QueryConstants.EQUAL));
		}
		DataObject serverDO = DataAccessUtil.getInstance().get(table, criteria);
		return !serverDO.isEmpty();
	}

	public void stopEmailService()
	{
		try
		{
			MailUtilities.getInstance().stopAllMailFetchingSchedules();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while stopping the mail fetching schedules", ex);
		}
	}
}
