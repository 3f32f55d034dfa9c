package com.calvodex.jobscheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bounds outstanding work with a semaphore: safeExecute takes a permit before submitting and
 * afterExecute gives one back when a task ends, so the caller blocks instead of flooding the pool.
 */
public class CustomThreadPoolExecutor extends ThreadPoolExecutor
{
	private static Logger logger = Logger.getLogger(CustomThreadPoolExecutor.class.getName());
	private final Semaphore semaphore;

	CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long threadKeepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> workQueue, int semaphorePermits)
	{
		super(corePoolSize, maximumPoolSize, threadKeepAliveTime, timeUnit, workQueue);

		semaphore = new Semaphore(semaphorePermits);

		// Runs on the submitting thread, which sleeps 5 s before retrying; a second rejection
		// re-enters this handler, so retries repeat every 5 s until the job is accepted or the
		// pool is shut down, in which case the job is dropped and its permit given back.
		setRejectedExecutionHandler(
				(runnable,executor) ->
						{
							try
							{
								if (executor.isShutdown())
								{
									logger.log(Level.SEVERE, "Job Rejected after shutdown. Dropping it.");
									release();
									return;
								}
								logger.log(Level.SEVERE, "Job Rejected. Trying to execute again...");
								// putting to sleep(hope threads finished executing and queue set some space free..)
								Thread.sleep(5000);
								executor.execute(runnable);
								logger.log(Level.INFO, "Executed the rejected job!");
							}
							catch(Exception ex)
							{
								logger.log(Level.SEVERE, "Exception while rescheduling job in RejectedExecutionHandler!");
								ex.printStackTrace();
							}
						}
		);
	}

	private void acquire()
	{
		// Blocks until a permit is obtained; an interruption is logged and the wait starts again,
		// so the interrupt is not passed on.
		boolean acquired=false;
		do{
			try
			{
				semaphore.acquire();
				acquired=true;
				logger.log(Level.FINE, "Acquired Semaphore");

			}
			catch(InterruptedException ignored)
			{
				logger.log(Level.INFO, "InterruptedException while trying to acquire semaphore permit! Trying again...");
			}
		}while(!acquired);
	}

	private void release()
	{
		semaphore.release();
		logger.log(Level.FINE, "Released Semaphore");
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		super.beforeExecute(t, r);
		logger.log(Level.FINE, "Called beforeExecute");
	}

    /*
    - Please use this function to perform any exception handler logic
     */
	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);

		if (t != null) {
			logger.log(Level.INFO, "Perform exception handler logic.." + t);
		}

		logger.log(Level.FINE, "Called afterExecute");
		// Runs for every finished task, failed or not, so tasks must enter through safeExecute to
		// keep acquire and release paired.
		release();
	}

	void safeExecute(Runnable command)
	{
		logger.log(Level.FINE, "Performing safeExecute");
		acquire();
		execute(command);
	}

	@Override
	public void execute(Runnable command)
	{
		logger.log(Level.FINE, "Performing execute");
		try
		{
			// Exceptions from submission are logged and not rethrown to the caller.
			super.execute(command);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in execute!");
			ex.printStackTrace();
		}

	}


}
