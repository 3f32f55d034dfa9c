/*
 * Scheduled task that checks process CPU load and heap headroom against thresholds from the
 * stability configuration and, when enabled, times disk operations. executeTask loads the two
 * static thresholds once, resets the memory recheck counter and calls checkThreshold, which runs
 * the CPU check, then the memory check, then the disk check, in that order. A CPU breach seen
 * twice 30 seconds apart sets isThreaddumpTaken, starts an asynchronous performance log collection
 * and a per-thread CPU report, and makes the memory check skip its own dump. Any exception ends
 * the run in executeTask's catch, where it is only printed.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.calvodex.servicedesk.servlet.PerformanceDebug;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PerformanceMonitoringTask implements Task {

    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    private static Logger logger1 = Logger.getLogger("ConnectionDump");

    private double remMemory, cpuUsage;
    /**
     * Static, so every instance shares the loaded limits; 0 counts as not loaded, so a threshold
     * configured as 0 is read from the configuration again on every run.
     */
    private static double cpuThreshold = 0, memoryThreshold = 0;
    private boolean isThreaddumpTaken;
    /**
     * Number of 30-second rechecks the current memory check has done.
     */
    private int j;

    private static int diskIOTiming = 10;
    /**
     * Cached ISENABLED value of the DiskIOCheck setting, read on first use and kept for the life
     * of the class.
     */
    private static String diskIOEnabled = null;

    @Override
    public void executeTask(TaskContext context) {
        try {
            logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> executeTask() called ... ");
            if (cpuThreshold == 0) {
                cpuThreshold = getValueFromDB("CPULimit");
            }
            if (memoryThreshold == 0) {
                memoryThreshold = getValueFromDB("FreeMemoryLimit");
            }
            // Must be reset here, because checkFreememory counts its rechecks in j and a value
            // left from a previous run would shorten them.
            j = 0;
            checkThreshold();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getValueFromDB(String params) throws Exception {
        double paramValue = 0;
        String paramString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue(params, "PerformanceMonitor");
        // The configured string is trimmed and parsed; text that is not a number throws
        // NumberFormatException, which reaches executeTask's catch and skips this run's checks.
        paramValue = Double.valueOf(paramString.trim());
        return paramValue;
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> stopTask() called ... ");
    }

    public void checkThreshold() throws Exception {
        // Order matters: checkCPUusage sets isThreaddumpTaken, which checkFreememory reads to
        // avoid a second dump in the same run.
        checkCPUusage();
        checkFreememory();
        if (diskIOEnabled == null) {
            diskIOEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "DiskIOCheck");
        }
        // equals is case sensitive, so only the exact text true turns the disk check on.
        if (diskIOEnabled.equals("true")) {
            checkDiskIO();
        }
    }

    /**
     * Samples CPU usage over half a second.
     *
     * @return CPU usage as a percentage
     * @throws Exception if the sampling is interrupted
     */
    public double getCPUUsagePercentage() throws Exception {
        JavaSysMon javasys = new JavaSysMon();
        CpuTimes initialTimes = javasys.cpuTimes();
        Thread.sleep(500);
        // getCpuUsage gives the share of CPU time used between the two samples as a fraction, so
        // 0.42 becomes 42.0.
        return javasys.cpuTimes().getCpuUsage(initialTimes) * 100.0F;
    }

    public void getMemoryStat() {
        Runtime runtime = Runtime.getRuntime();
        final double MEGA = 1048576;
        double maxMem = runtime.maxMemory() / MEGA;
        double totMem = runtime.totalMemory() / MEGA;
        double freeMem = runtime.freeMemory() / MEGA;
        // Heap the JVM can still grow into plus the unused part of the committed heap, in MiB:
        // with max 2048, total 1024 and free 256 this gives 2048 - 1024 + 256 = 1280.
        remMemory = maxMem - totMem + freeMem;
        logger.log(Level.INFO, "Remaining memory: {0}", remMemory);
    }

    private void checkCPUusage() throws Exception {
        cpuUsage = getCPUUsagePercentage();
        // A breach needs two samples over the limit taken 30 seconds apart, so a single short
        // spike does not trigger a dump.
        if (cpuUsage > cpuThreshold) {
            //sleep for 30 seconds and check again
            Thread.sleep(30000);
            cpuUsage = getCPUUsagePercentage();
            if (cpuUsage > cpuThreshold) {
                isThreaddumpTaken = true;
                logger.log(Level.INFO, "Going to take performance dump as CPU usage value exceeds threshold value consistently");
                logger1.log(Level.INFO, "************************************START********************************************");
                logger1.log(Level.INFO, "Performance Dump taken at {0} as CPU Usage exceeds:: {1}", new Object[]{new Date(), cpuThreshold});
                // Collection runs asynchronously, while the per-thread report below runs on this
                // thread and blocks it for about one more second of sampling.
                PerformanceDebug.collectPerformanceLogsAsync("High CPU");
                logger.log(Level.INFO, "Going to check if any threads are taking high CPU");
                //Do thread CPU check here
                CPUMonitor.findHighCPUThreads();
                logger.log(Level.INFO, "checking of thread CPU usage completed");
                logger1.log(Level.INFO, "************************************END**********************************************");
            } else {
                logger.log(Level.INFO, "Performance dump is not taken as there is no consistent CPU usage");
            }
        } else {
            logger.log(Level.INFO, "Performance dump is not taken as current CPU usage ::{0} does not exceed threshold value", cpuUsage);
        }
        logger.log(Level.INFO, "Current CPU usage value : {0} ", cpuUsage);
    }

    private void checkFreememory() throws Exception {
        getMemoryStat();
        // Skipped when the CPU check of this run already took a dump.
        if (!isThreaddumpTaken) {
            if (remMemory < memoryThreshold) {
                //Re-checks twice, 30 seconds apart, before taking the dump.
                if (j < 2) {
                    Thread.sleep(30000);
                    j++;
                    // Trace: a first reading below the limit sleeps and recurses with j = 1, a
                    // second with j = 2, and only a third reading below the limit reaches the dump
                    // branch; a reading at or above the limit during a recheck ends in the j > 0
                    // message.
                    checkFreememory();
                } else {
                    logger.log(Level.INFO, "Going to take performance dump as remaining memory falls below threshold value consistently");
                    logger1.log(Level.INFO, "************************************START********************************************");
                    logger1.log(Level.INFO, "Performance Dump taken at {0} as remaining memory falls below :: {1}", new Object[]{new Date(), memoryThreshold});
                    PerformanceDebug.collectPerformanceLogsAsync("High RAM usage");
                    logger1.log(Level.INFO, "************************************END**********************************************");
                }
            } else {
                if (j > 0) {
                    logger.log(Level.INFO, "Performance dump is not taken as there is no consistent java free memory");
                } else {
                    logger.log(Level.INFO, "Performance dump is not taken as java free memory ::{0} does not falls under threshold value", remMemory);
                }
            }
        } else {
            logger.log(Level.INFO, "As CPU Usage exceeded threshold value,performance dump has been taken already.");
        }
        // Runs at every recursion level as the calls return, so one run can log this value up to
        // three times.
        logger.log(Level.INFO, "Current java free memory value :{0} ", remMemory);
    }

    private void checkDiskIO() throws Exception {

        // Runs the disk check only on every sixth call
        if (diskIOTiming != 0) {
            // Stepping down by 2 from 10 gives 8, 6, 4, 2, 0, so five calls return early before
            // the sixth reaches the timing.
            diskIOTiming -= 2;
            return;
        }
        diskIOTiming = 10;

        ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();

        // Averages are nanoseconds from FileOperations, and the indices follow the order
        // CheckDiskIO builds the list in: open, write-and-read, close, delete; for example 140000L
        // is 140 microseconds per open.
        if ((fileOperations.get(0).average() > 140000L) || (fileOperations.get(1).average() > 90000L) || (fileOperations.get(2).average() > 90000L) || (fileOperations.get(3).average() > 290000L)) {

            CheckDiskIO.getInstance().printDiskIOResult(fileOperations);
        }
    }
}
