package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the queue of jobs filled from JobDetails: the jobs that found the queue full when they
 * were added wait there (TO_QUEUE) until the queue has room again.
 */
public class JobQueueFiller implements Runnable
{
	private static final Logger logger = Logger.getLogger(JobQueueFiller.class.getName());

	private static final long INTERVAL_MILLIS = 5000L;

	@Override
	public void run()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			try
			{
				JobQueue.checkAndFillQueueFromDB();
				Thread.sleep(INTERVAL_MILLIS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "The queue of jobs could not be filled from the database", e);
			}
		}
	}
}
