/*
 * Measures how much CPU each thread uses over a one-second window and logs the results.
 * findHighCPUThreads records each live thread's CPU time, sleeps for sampleTime, records the CPU
 * times again and then loads ThreadInfo snapshots. It turns each thread's CPU-time change into a
 * share of all processors over the measured JVM uptime. The results are collected in a TreeSet of
 * ThreadCPUInfo and logged in the set's order. They are summed into the static totalCpuUsed, which
 * getTotalCpuUsed returns.
 */
package com.calvodex.servicedesk.perf.task;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPUMonitor 
{
	private static Logger cPUMonitorlogger = Logger.getLogger("CPUMonitoring");
	
	/**
	 * Only sets the sleep length; the percentage math divides by the uptime actually measured, not
	 * by this value.
	 */
	private static int sampleTime = 1000; //in ms
	
	/**
	 * Reset to 0 before each summation in findHighCPUThreads, so it holds only the latest run's
	 * total, or 0 before any run.
	 */
	private static int totalCpuUsed = 0;

	private static ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
	
	private static RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
	
	private static OperatingSystemMXBean osMxBean = ManagementFactory.getOperatingSystemMXBean();
	
	
	public static void findHighCPUThreads()
	{
		Map<Long, Long> threadInitialCPU = new HashMap<Long, Long>();   
	    Map<Long, Long> threadCurrentCPU = new HashMap<Long, Long>();  
	    Map<Long, ThreadInfo> threadsInfo = new HashMap<Long, ThreadInfo>();
	    // A TreeSet orders and de-duplicates through ThreadCPUInfo's comparison, so entries that
	    // compare equal keep only one copy.
	    Set<ThreadCPUInfo> threadCPUUsage = new TreeSet<ThreadCPUInfo>();
	    
	    // Dividing by the processor count scales the result so that 100 means every available
	    // processor was busy for the whole window.
	    int nrCPUs = osMxBean.getAvailableProcessors();
	    long initialUptime = runtimeMxBean.getUptime();
	    getCPUTimes(threadInitialCPU);
	    sleep(sampleTime);
	    // Measured instead of assuming sampleTime, because the sleep may run long or end early on
	    // an interrupt.
	    long elapsedTime = runtimeMxBean.getUptime()-initialUptime;
	    getCPUTimes(threadCurrentCPU);
	    loadThreadsInfo(threadsInfo);
	    
	    Iterator<Long> itr = threadCurrentCPU.keySet().iterator();
	    while(itr.hasNext())
	    {
	    	Long tid = (Long) itr.next();
	    	Long initialCPU = threadInitialCPU.get(tid);
	    	// Only threads present in both samples are counted; threads started during the sleep,
	    	// and CPU times of -1 (thread ended or timing disabled), are skipped.
	    	if(initialCPU!=null && initialCPU>=0 && threadCurrentCPU.get(tid)>=0)
	    	{
		    	long elapsedCpu = threadCurrentCPU.get(tid)-initialCPU;
		    	// CPU time is in nanoseconds and uptime in milliseconds, hence the 1000000 factor;
		    	// for example, 500000000 ns over 1000 ms on 4 CPUs gives 50000000000 / 4000000000
		    	// = 12.5, stored as 12.
		    	Float cpuUsage = (elapsedCpu*100)/(elapsedTime*1000000F*nrCPUs);
		    	// A thread that ended before loadThreadsInfo ran has no map entry, so a null
		    	// ThreadInfo is passed in that case.
		    	threadCPUUsage.add(new ThreadCPUInfo(threadsInfo.get(tid), cpuUsage.intValue()));
	    	}
	    }
	    
	    totalCpuUsed = 0;
	    Iterator CPUUsageIterator = threadCPUUsage.iterator();
		ThreadCPUInfo threadCPUInfo = null;
		cPUMonitorlogger.log(Level.SEVERE,"Total No. of Threads:  {0}",threadCPUUsage.size());
		while(CPUUsageIterator.hasNext())
		{
			threadCPUInfo = (ThreadCPUInfo) CPUUsageIterator.next();
			int currentThreadCPU = threadCPUInfo.getCpuUsage();
			totalCpuUsed+=currentThreadCPU;
			
			// Stops at the first entry whose truncated usage is 0; later entries are neither
			// logged nor added, and the total is logged only on this path.
			if(currentThreadCPU == 0)
			{
				cPUMonitorlogger.log(Level.SEVERE,"Remaining Threads cpu usage is 0");
				cPUMonitorlogger.log(Level.SEVERE,"\nTotal Cpu Used:  {0} %\n",totalCpuUsed);
				break;
			}
			cPUMonitorlogger.log(Level.SEVERE,"\nThread Info:"+threadCPUInfo+"\n");
		}
	}
	
	private static void sleep(int sampleTime) 
	{
		  try 
		  {
	        Thread.sleep(sampleTime);
		  }
		  catch (InterruptedException e) 
		  {
	        // The interrupt only shortens the sample; the flag is restored for the caller.
	        Thread.currentThread().interrupt();
	        e.printStackTrace();
		  }
	}
	
	private static void getCPUTimes(Map<Long, Long> threadInitialCPU) 
	{    
		long[] threadIds = threadMxBean.getAllThreadIds();
		for (long threadId : threadIds) 
        {  
			// getThreadCpuTime returns -1 when the thread is no longer alive or CPU time
			// measurement is unsupported or disabled; findHighCPUThreads filters these values out.
			threadInitialCPU.put(threadId,(threadMxBean.getThreadCpuTime(threadId)));
        }
	}
	
	private static void loadThreadsInfo(Map<Long,ThreadInfo> threadsInfo)
	{
	    long[] threadIds = threadMxBean.getAllThreadIds();
	    // Requests locked monitor and synchronizer details; threads that died since
	    // getAllThreadIds come back as null and are skipped.
	    ThreadInfo[] threadInfoarray = threadMxBean.getThreadInfo(threadIds,true,true);
	    for(ThreadInfo threadInfo : threadInfoarray)
	      if(threadInfo != null)
	        threadsInfo.put(threadInfo.getThreadId(),threadInfo);
	}
	
	public static int getTotalCpuUsed()
	{
		return totalCpuUsed;
	}
}
