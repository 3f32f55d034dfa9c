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

/**
 * Samples each thread's CPU time twice, sampleTime ms apart, and logs the threads in order of
 * their share of all processors over that window.
 */
public class CPUMonitor {
    private static Logger cPUMonitorlogger = Logger.getLogger("CPUMonitoring");

    private static int sampleTime = 1000;
    private static ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
    private static RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    private static OperatingSystemMXBean osMxBean = ManagementFactory.getOperatingSystemMXBean();

    public static void findHighCPUThreads() {
        Map<Long, Long> threadInitialCPU = new HashMap<>();
        Map<Long, Long> threadCurrentCPU = new HashMap<>();
        Map<Long, ThreadInfo> threadsInfo = new HashMap<>();
        // Sorted by ThreadCPUInfo.compareTo: highest usage first, with ties broken by thread id so
        // equal usages are not merged.
        Set<ThreadCPUInfo> threadCPUUsage = new TreeSet<>();

        int nrCPUs = osMxBean.getAvailableProcessors();

        // Time measure
        long startUptime = 0;
        long elapsedTime = 0;

        // Get initial measure
        startUptime = runtimeMxBean.getUptime();
        // The uptime is read before the first sample, so the measured window covers the whole
        // sampling gap.
        getCPUTimes(threadInitialCPU);

        // Sleep
        sleep(sampleTime);

        // Get new measure
        elapsedTime = runtimeMxBean.getUptime() - startUptime;
        getCPUTimes(threadCurrentCPU);
        loadThreadsInfo(threadsInfo);

        Iterator<Long> itr = threadCurrentCPU.keySet().iterator();
        while (itr.hasNext()) {
            Long tid = itr.next();
            Long initialCPU = threadInitialCPU.get(tid);

            // New thread created
            if (initialCPU == null || initialCPU < 0 || threadCurrentCPU.get(tid) < 0) {
                // A thread missing from the first sample has no baseline, and a CPU time of -1
                // (thread ended or timing disabled) is no reading, so it is left out of the report.
                continue;
            }

            // Calculate: CPU time is in nanoseconds, uptime in milliseconds
            long elapsedCpu = threadCurrentCPU.get(tid) - initialCPU;
            // CPU time is in ns and uptime in ms, hence the 1e6 factor. Example: 250,000,000 ns
            // over 1000 ms on 4 CPUs gives 250e6*100/(1000*1e6*4) = 6.25, stored as 6. This is
            // float division, so an elapsedTime of 0 gives Infinity or NaN instead of throwing.
            Float cpuUsage = elapsedCpu * 100L / (elapsedTime * 1000000F * nrCPUs);
            // The ThreadInfo is null for a thread that ended before loadThreadsInfo ran.
            threadCPUUsage.add(new ThreadCPUInfo(threadsInfo.get(tid), cpuUsage.intValue()));
        }

        // Print
        ThreadCPUInfo threadCPUInfo = null;
        Iterator CPUUsageIterator = threadCPUUsage.iterator();
        cPUMonitorlogger.log(Level.SEVERE,"Total No. of Threads:  {0}", threadCPUUsage.size());
        while (CPUUsageIterator.hasNext()) {
            threadCPUInfo = (ThreadCPUInfo) CPUUsageIterator.next();
            int currentThreadCPU = threadCPUInfo.getCpuUsage();
            // Iteration runs in descending usage, so logging stops at the first thread that rounds
            // to 0.
            if (currentThreadCPU == 0) {
                cPUMonitorlogger.log(Level.SEVERE,"Remaining Threads cpu usage is 0");
                break;
            }
            cPUMonitorlogger.log(Level.SEVERE,"\nThread Info:" + threadCPUInfo + "\n");
        }
    }

    /**
     * Wrapper around The sleep method
     * @param sampleTime time in ms
     */
    private static void sleep(int sampleTime) {
        try {
            // An interrupt only shortens the wait. elapsedTime is measured afterwards, so the
            // divisor still matches the real window.
            Thread.sleep(sampleTime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Get the initial or final measure of times from all threads
     * @param threadInitialCPU map to fill, keyed by thread id
     */
    private static void getCPUTimes(Map<Long, Long> threadInitialCPU) {
        long[] threadIds = threadMxBean.getAllThreadIds();
        for (long threadId : threadIds) {
            // getThreadCpuTime returns -1 for a thread that is no longer alive or when CPU timing
            // is disabled; findHighCPUThreads leaves such a thread out.
            threadInitialCPU.put(threadId, threadMxBean.getThreadCpuTime(threadId));
        }
    }

    /**
     * Thread info for each running thread
     * @param threadsInfo map to fill, keyed by thread id
     */
    private static void loadThreadsInfo(Map<Long, ThreadInfo> threadsInfo) {
        long[] threadIds = threadMxBean.getAllThreadIds();
        // Both flags request lock details, and the returned entries include full stack traces.
        ThreadInfo[] threadInfoarray = threadMxBean.getThreadInfo(threadIds,true,true);
        for (ThreadInfo threadInfo : threadInfoarray) {
            // Threads that ended after the id lookup have no info
            if (threadInfo != null) {
                threadsInfo.put(threadInfo.getThreadId(), threadInfo);
            }
        }
    }
}
