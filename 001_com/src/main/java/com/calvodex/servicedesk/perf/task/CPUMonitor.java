/*
 * Estimates how much CPU each thread of this JVM uses by reading every thread's CPU time, sleeping
 * one sample period, reading again and dividing each thread's increase by the elapsed time times
 * the processor count. Results are collected in a sorted set and logged one per thread. Their sum
 * is kept in the static totalCpuUsed, which getTotalCpuUsed returns until the next run resets it.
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

public class CPUMonitor {
	private static final Logger LOGGER = Logger.getLogger("CPUMonitoring");
	private static Logger serverLogger = Logger.getLogger(CPUMonitor.class.getName());
		
	private static final int SAMPLE_TIME = 1000;
	private static float totalCpuUsed = 0;
	
	private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
	private static RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
	private static final OperatingSystemMXBean OS_MX_BEAN = ManagementFactory.getOperatingSystemMXBean();
	
	public static void findHighCPUThreads() {
		Map<Long, Long> threadInitialCPU = new HashMap<Long, Long>();
		Map<Long, Long> threadCurrentCPU = new HashMap<Long, Long>();
		Map<Long, ThreadInfo> threadsInfo = new HashMap<Long, ThreadInfo>();
	
		Set<ThreadCPUInfo> threadCPUUsage = new TreeSet<ThreadCPUInfo>();
		
		int nrCPUs = OS_MX_BEAN.getAvailableProcessors();
		
		long initialUptime = runtimeMxBean.getUptime();
		
		getCPUTimes(threadInitialCPU);
		
		sleep(SAMPLE_TIME);
		
		// Measured from JVM uptime rather than taken from SAMPLE_TIME, so an interrupted or late
		// sleep still yields the real interval; an interval of 0 ms makes the float division below
		// produce Infinity or NaN.
		long elapsedTime = runtimeMxBean.getUptime() - initialUptime;
		
		getCPUTimes(threadCurrentCPU);
		
		loadThreadsInfo(threadsInfo);
		
		long elapsedCpu;
		Float cpuUsage;
		Long initialCPU ;
		
		for (Iterator<Long> itr = threadCurrentCPU.keySet().iterator(); itr.hasNext();) {
			Long tid = itr.next();
			
			initialCPU = threadInitialCPU.get(tid);
			// Only threads present in both samples with non-negative times are counted:
			// getThreadCpuTime returns -1 when CPU timing is disabled or the thread is not alive,
			// and a thread started during the sleep has no initial entry.
			if (initialCPU != null && initialCPU >= 0 && threadCurrentCPU.get(tid) >= 0) {
				elapsedCpu = threadCurrentCPU.get(tid) - initialCPU;
				// Nanoseconds divided by milliseconds times 10^6 gives a share of one core, and
				// dividing by nrCPUs spreads it over the machine: 500,000,000 ns in 1000 ms on 4
				// CPUs gives 5e10 / 4e9 = 12.5%.
				cpuUsage = elapsedCpu * 100l / (elapsedTime * 1000000f * nrCPUs);
				
				// The ThreadInfo may be null for a thread that ended before loadThreadsInfo ran.
				threadCPUUsage.add(new ThreadCPUInfo(threadsInfo.get(tid), cpuUsage));
			} 
		}
		
		totalCpuUsed = 0;
		ThreadCPUInfo threadCPUInfo = null;
		Float currentThreadCPU = null;
		
		LOGGER.log(Level.SEVERE, "Total No. of Threads:  {0}", threadCPUUsage.size());
		
		for (Iterator CPUUsageIterator = threadCPUUsage.iterator(); CPUUsageIterator.hasNext();) {
			threadCPUInfo = (ThreadCPUInfo) CPUUsageIterator.next();
			
			currentThreadCPU = threadCPUInfo.getCpuUsage();
			
			totalCpuUsed = totalCpuUsed + currentThreadCPU;
			
			// Stops at the first entry under 0.001%, so entries after it in the set's order are
			// neither logged nor summed, and the total is then logged twice.
			if (currentThreadCPU < 0.001f) {
				LOGGER.log(Level.SEVERE, "Remaining Threads cpu usage is 0");
				LOGGER.log(Level.SEVERE,
						"\nTotal Cpu Used:  {0} %\n", totalCpuUsed);
				break;
			}
			
			LOGGER.log(Level.SEVERE,
					"\nThread Info:" + threadCPUInfo + "\n");
		}
		LOGGER.log(Level.SEVERE, "\nTotal Cpu Used:  {0} %\n", totalCpuUsed);
	}
	
	private static void sleep(int sampleTime) {
		try {
			Thread.sleep(sampleTime);
		} 
		catch (InterruptedException e) {
			serverLogger.log(Level.SEVERE,e.getMessage(), e);
			// Restores the interrupt flag that the catch cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}
	
	private static void getCPUTimes(Map<Long, Long> threadInitialCPU) {
		long[] threadIds = THREAD_MX_BEAN.getAllThreadIds();
		
		for (long threadId : threadIds) {
			threadInitialCPU.put(threadId, THREAD_MX_BEAN.getThreadCpuTime(threadId));
		}
	}
	
	private static void loadThreadsInfo(Map<Long, ThreadInfo> threadsInfo) {
		long[] threadIds = THREAD_MX_BEAN.getAllThreadIds();
		
		ThreadInfo[] threadInfoarray = THREAD_MX_BEAN.getThreadInfo(threadIds, true, true);
		
		for(ThreadInfo threadInfo : threadInfoarray) {
			if (threadInfo != null) {
				threadsInfo.put(threadInfo.getThreadId(), threadInfo);
			}
		}
	}
	
	public static float getTotalCpuUsed() {
		return totalCpuUsed;
	}

}
