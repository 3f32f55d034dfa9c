package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that checks CPU, remaining heap and, when enabled, disk I/O, then keeps only the
 * two newest .hprof files. The static fields are shared by every instance of this class.
 */
public class PerformanceMonitoringTask implements Task {

    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    private static java.util.logging.Logger logger1 = java.util.logging.Logger.getLogger("ConnectionDump");	//Logger Used to Log Thread details
    private double remMemory;
    private double cpuUsage;
    private double cpuThreshold = 0.0;
    private double memoryThreshold = 0.0;
    private boolean isThreaddumpTaken;
    private int lowMemoryRetries; // this variable is used to decide to check it corresponding threshold has occurred for consective times 
    /**
     * The value drops by 2 per call and the check runs only when it reaches exactly 0. Starting
     * from 10, calls 1 to 5 give 8, 6, 4, 2, 0 and the sixth call runs the check. Keep both the
     * start value and the step even, or zero is skipped and the check never runs.
     */
    private static int diskIOTiming =10; // countdown until the next disk read and write performance check
    private String diskIOEnabled =null;
    /**
     * Starts at the epoch, so the day difference is large on the first low-memory run and the
     * first heap dump is allowed.
     */
    private static Date lastHeapDumpDate = new Date(0);
    /**
     * Limits how many "already generated" system log entries are written after a dump. It is reset
     * to 2 after each dump.
     */
    private static int errorLogEntry = 3;

    private OperatingSystemMXBean mbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    /**
     * This Method starts the PerformanceMonitoringTask and gets called after the task properties are set.
     *
     * @param context Task Context
     */
    public void executeTask(TaskContext context) {
        try {
            logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> executeTask() called ... ");
            // A value of 0.0 means "not loaded yet". The limits are read once per instance, but a
            // limit configured as 0.0 is read again on every run.
            if (cpuThreshold == 0.0) {
                cpuThreshold = getValueFromDB("CPULimit");
            }
            if (memoryThreshold == 0.0) {
                memoryThreshold = getValueFromDB("FreeMemoryLimit");
            }
            lowMemoryRetries = 0;
            checkThreshold();
            // Heap dumps are looked for in the working directory.
            removeAdditionalHeapFiles(System.getProperty("user.dir"));
        } catch (Exception e) {
            // Any failure ends this run at this point. If checkThreshold throws, the old heap
            // files are not pruned in this run.
            e.printStackTrace();
        }
    }

    /**
     * Reads a PerformanceMonitor value from the cached stability configuration.
     *
     * @param params String
     * @throws Exception
     * @return double
     */
    public double getValueFromDB(String params) throws Exception {
        double paramValue = 0;
        String paramString = null;
        paramString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache(params, "PerformanceMonitor");
        // A missing value makes trim throw and a non-numeric value makes valueOf throw. Both reach
        // the caller.
        paramValue = Double.valueOf(paramString.trim());
        return paramValue;

    }


    /**
     * This Method stops the Task
     *
     */
    public void stopTask() {
        logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> stopTask() called ... ");
    }

    /**
     * Method to check threshold values of CPU Usage,Memory.
     *
     */
    public void checkThreshold() throws Exception {
    	checkCPUusage();
    	checkFreememory();
    	// Read once and then reused by this instance. Only the exact lowercase string "true"
    	// enables the check.
    	if(diskIOEnabled == null) {
    		diskIOEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "DiskIOCheck");
    	}
    	if(diskIOEnabled.equals("true")) {
    		checkDiskIO();	
    	}
    }

    /**
     * Measures the system CPU usage over half a second.
     * @return CPU usage in percent
     * @exception Exception
     */
    public double getCPUUsagePercentage() throws Exception {
        JavaSysMon javasys = new JavaSysMon();
        CpuTimes initialTimes = javasys.cpuTimes();
        // Usage is the change between two snapshots taken 500 ms apart. The ratio is a fraction,
        // so 0.42 becomes 42.
        Thread.sleep(500);
        return javasys.cpuTimes().getCpuUsage(initialTimes) * 100;
    }
    
    
     /**
     * This method gets the remaining memory details of PerformanceMonitoringTask.
     *
     */
    public void getMemoryStat() {
        Runtime runtime = Runtime.getRuntime();
        double MEGA = 1024 * 1024;
        // All values are in MB. With max 2048, total 1024 and free 200, the remaining memory is
        // 2048 - 1024 + 200 = 1224.
        double maxMem = runtime.maxMemory() / MEGA;
        double totMem = runtime.totalMemory() / MEGA;
        double freeMem = runtime.freeMemory() / MEGA;
        //Remaining memory is the memory not yet allocated to the heap plus the free memory within it.
        remMemory = (maxMem - totMem + freeMem);
        logger.log(Level.INFO, "Remaining memory: {0}", remMemory);
    }
    
    /**
     * This method check whether new thread dump is taken or not if CPU USAGE value exceeds the CPU Threshold Limit. 
     *
     */
    private void checkCPUusage() throws Exception {
        cpuUsage = getCPUUsagePercentage();
        // The threshold is a percentage. The MXBean load is a fraction, so 0.80 means 80%, and a
        // negative value means the load is unavailable. Both readings must be high before a dump
        // is taken.
        if (cpuUsage > cpuThreshold) {
            if(mbean.getSystemCpuLoad() > 0.80){
                isThreaddumpTaken = true;
                logger.log(Level.INFO,"Going to take performance dump as CPU usage value exceeds threshold value consistently");
                logger1.log(Level.INFO,"************************************START********************************************");
                logger1.log(Level.INFO,"Performance Dump taken at {0} as CPU Usage exceeds:: {1}", new Object[] {new Date(),cpuThreshold});
                PerformanceDebug.collectPerformanceLogsAsync("High CPU", false);
			logger.log(Level.INFO, "Going to check if any threads are taking high CPU");
			CPUMonitor.findHighCPUThreads();
			logger.log(Level.INFO, "checking of thread CPU usage completed");
                logger1.log(Level.INFO,"************************************END**********************************************");

            }
            else{
                logger.log(Level.INFO,"Performance dump is not taken as there is no consistent CPU usage");
            }
        } else {
            logger.log(Level.INFO,"Performance dump is not taken as current CPU usage ::{0} does not exceed threshold value", cpuUsage);
        }
        logger.log(Level.INFO,"Current CPU usage value : {0} ", cpuUsage);
    }

    /**
     * This method is check whether new Heap dump is taken or not if the remaining memory falls below the memory Threshold Limit. 
     *
     */
    private void checkFreememory() throws Exception{
        getMemoryStat();
        if (remMemory < memoryThreshold) {
            // Each retry waits 30 s, measures again and recurses. The dump branch is reached only
            // when lowMemoryRetries is 2. Each recursion level also logs the current value on its way out.
            if(lowMemoryRetries<2){
                Thread.sleep(30000);
                lowMemoryRetries++;
                checkFreememory();
            }
            else{
                logger.log(Level.INFO,"Going to take heap dump as remaining memory falls below threshold value consistently");
                logger1.log(Level.INFO,"************************************START********************************************");
                logger1.log(Level.INFO,"heap Dump taken at {0} as remaining memory falls below :: {1}",new Object[] {new Date(),memoryThreshold});
                // The days are whole UTC epoch days. A dump on day N gives a difference of 1 on
                // day N+1, so the next dump is allowed from day N+1.
                Long daysDifference = TimeUnit.MILLISECONDS.toDays(new Date().getTime()) - TimeUnit.MILLISECONDS.toDays(lastHeapDumpDate.getTime());
                if(daysDifference>=1) {
					HeapDumper.getInstance().dumpHeap();
					lastHeapDumpDate = new Date();
					ServiceDeskUtil.getInstance().populateSystemLog("Performance", "HeapDump","Heap Dump has been generated as the memory crosses threshold", "Schedule", 3, 1);
					errorLogEntry = 2;
				} else if (errorLogEntry > 0) {
					ServiceDeskUtil.getInstance().populateSystemLog("Performance", "HeapDump","Heap Dump has been already generated for this day as the memory crosses threshold", "Schedule", 3, 1);
					errorLogEntry--;
				} else {
					logger.log(Level.INFO,"Skipped taking Heap Dump.Already taken for this day");
				}
                logger1.log(Level.INFO,"************************************END**********************************************");
            }
        } else {
            if(lowMemoryRetries>0)
                logger.log(Level.INFO,"Heap dump is not taken as there is no consistent java free memory");
            else 
                logger.log(Level.INFO,"Heap dump is not taken as java free memory ::{0} does not falls under threshold value", remMemory);
        }
        logger.log(Level.INFO,"Current java free memory value :{0} ", remMemory);
    }
    
    /**
     * Runs the disk read and write check on every fifth call and prints the result when the averages are too high.
     *
     */
    private void checkDiskIO() throws Exception{
    	// Returning early skips the disk test on this call.
    	if(diskIOTiming != 0) {
    		diskIOTiming -= 2;
    		return;
    	}

    	diskIOTiming = 10;  // resetting once executed
		ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();

		// The list must hold at least four results, which are read by position. Output is printed
		// only if any average is above its limit.
		if ((fileOperations.get(0).average() > 140000) || (fileOperations.get(1).average() > 90000) 
				|| (fileOperations.get(2).average() > 90000) || (fileOperations.get(3).average() > 290000)) {
			CheckDiskIO.getInstance().printDiskIOResult(fileOperations);
		}
	}

    /**
     * This method deletes the heap dump files other than the last two.
     *
     */
    private void removeAdditionalHeapFiles(String heapDumpDir) {
        File dir = new File(heapDumpDir);
        File[] files = dir.listFiles(new java.io.FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix match ignores case.
                return name.toLowerCase().endsWith(".hprof");
            }
        });
        if(files.length>2){
            // Files are sorted oldest first, so the loop deletes everything except the two newest.
            // With 5 files, indexes 0 to 2 are deleted.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for(int i=0; i < files.length-2; i++){
                File file = new File(files[i].toString());
                file.delete();
                logger.log(Level.INFO, "Heap dump file deleted : {0}", files[i]);
            }
        }   
    }
}
