package com.adventnet.servicedesk.archive.task;

import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled data archive (task template DataArchiveTemplate, on the DataArchiveSchedule that the archive
 * settings page makes): archives the requests of the saved rule but its exceptions.
 */
public class DataArchiveTask implements Task
{
	private static Logger logger = Logger.getLogger(DataArchiveTask.class.getName());

	public void executeTask(TaskContext context)
	{
		try
		{
			SDArchiveUtil.getInstance().runWorkOrderArchive();
		}
		catch (Exception exp)
		{
			logger.log(Level.SEVERE, "Exception executing task DataArchiveTask", exp);
		}
	}

	public void stopTask()
	{
	}
}
