/*
 * Runs as a scheduled task that samples process CPU, Java heap use and, when enabled, disk I/O
 * timing, and gathers diagnostics when a limit is crossed. executeTask loads the CPU and memory
 * limits from the stability config cache on first use, then checkThreshold runs the CPU, memory
 * and disk checks in that order on the task thread. A CPU sample above its limit must be confirmed
 * by the system-wide load before thread, query and stats collection starts on background threads,
 * and an e-mail goes out at most once a day. Sustained high heap use leads to a heap dump, limited
 * to one per UTC day. Static fields carry the notification time, the last dump date and the
 * disk-check countdown between runs.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitor;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitorFactory;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PerformanceMonitoringTask implements Task{

    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    /**
     * Receives the START/END banners and timestamps that bracket each CPU or memory incident.
     */
    private static Logger logger1 = Logger.getLogger("ConnectionDump");
    /**
     * Percentage of max heap in use, refreshed by getMemoryStat and read by checkFreememory and
     * its log lines.
     */
    private double usedMemory;
    private double cpuUsage;
    /**
     * Zero means not yet loaded: executeTask reads each limit from config while it is still 0.0,
     * so a configured limit of 0 is re-read on every run.
     */
    private double cpuThreshold = 0.0;
    private double memoryThreshold = 0.0;
    private boolean isThreaddumpTaken;
    /**
     * Number of memory rechecks made in the current run; executeTask resets it to 0 before
     * checkThreshold so the recursion in checkFreememory starts fresh.
     */
    private int j;
    /**
     * Countdown shared by all instances: checkDiskIO lowers it by 2 per call and runs the real
     * check when it reaches 0, then resets it to 10.
     */
    private static int diskIOTiming = 10;
    /**
     * Cached after the first read in checkThreshold, so this instance does not see later config
     * changes.
     */
    private String diskIOEnabled = null;
    /**
     * Starts at the epoch so the first sustained high-memory event always produces a dump.
     */
    private static Date lastHeapDumpDate = new Date(0);
    /**
     * Number of "already generated" system log entries still allowed for the current day; set to 2
     * after each dump.
     */
    private static int errorLogEntry = 3;
    private final long oneDayInMilliseconds = 1000 * 60 * 60 * 24;
    /**
     * Time of the last CPU e-mail sent successfully; static so the once-a-day limit holds across
     * task instances.
     */
    private static long lastNotificationTime=0;
    /**
     * Cast to the com.sun.management interface to reach getSystemCpuLoad, which reports
     * whole-system load as a fraction from 0 to 1.
     */
    private OperatingSystemMXBean mbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
     
    @Override
    public void executeTask(TaskContext taskc) {
		
		// With load balancing enabled, the schedule is also passed to the app server under this
		// template name before the local checks run.
		if(AELoadbalancerUtil.getInstance().isEnabled()){
        AELoadbalancerUtil.getInstance().invokeScheduleToAppServer("PerformanceMonitoringTemplate");    
        }
		try {
			 logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> executeTask() called ... ");                         
			 // Limits are loaded lazily and kept in fields; a lookup or parse failure throws into
			 // the catch below and skips every check for this run.
			 if (cpuThreshold == 0.0) {
	                cpuThreshold = getValueFromDB("CPULimit");
	            }
	            
	            if (memoryThreshold == 0.0) {
	                memoryThreshold = getValueFromDB("UsedMemoryLimit");
	            }
	        
	            j = 0;
	            checkThreshold();
                                      
                // Old heap dump files are pruned only when checkThreshold returns normally; an
                // exception from any check skips this cleanup.
                HeapDumper.removeAdditionalHeapFiles(System.getProperty("user.dir") + File.separator + "HeapDump");             
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
                
    
    }
    
    
    /**
     * Reads the value from the PerformanceMonitor category of the stability config cache and
     * parses it after trimming, so " 85 " gives 85.0; a non-numeric value throws
     * NumberFormatException to the caller.
     */
    public double getValueFromDB(String params) throws Exception {
        double paramValue = 0.0;
        String paramString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache(params,"PerformanceMonitor");
        paramValue = Double.valueOf(paramString.trim());
        return paramValue;
    }

    
    @Override
    public void stopTask() {
        logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> stopTask() called ... ");
    }
    
    
    
    /**
     * The checks run one after another on the calling thread, so the 500 ms CPU sample and up to a
     * minute of memory rechecks delay the disk check. The disk check runs only when the cached
     * flag equals exactly "true", with matching case.
     */
    public void checkThreshold() throws Exception {
        checkCPUusage();
        checkFreememory();
        if(diskIOEnabled == null) {
            diskIOEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED","DiskIOCheck");
        }
        if(diskIOEnabled.equals("true")) {
            checkDiskIO();
        }
    }
   
    
    /**
     * Takes two CPU time samples from a new JavaSysMon 500 ms apart and turns the busy fraction
     * into a percentage, so 0.85 becomes 85.0; the calling thread blocks during the wait.
     */
    public double getCPUUsagePercentage() throws Exception{
    	JavaSysMon javasys = new JavaSysMon();
    	CpuTimes initialTimes = javasys.cpuTimes(); 		// cpuTimes()- is in milliseconds 
    	Thread.sleep(500); 									// waiting for 500ms in order to measure the next CPU times
    	return (javasys.cpuTimes().getCpuUsage( initialTimes )*100);		// getCPUUsage method values lies between 0 and 1
    }
    
    
    /**
     * Used heap is (total minus free) over max heap, in percent: with max 1024 MB, total 800 MB
     * and free 300 MB, 500 MB is used and usedMemory becomes about 48.8. Keeping the result in a
     * field lets checkFreememory read it after each call.
     */
    public void getMemoryStat(){
        Runtime runtime = Runtime.getRuntime();
        double MEGA = 1024 * 1024;
        double maxMem = (double) runtime.maxMemory() / MEGA;
        double totMem = (double) runtime.totalMemory() / MEGA;
        double freeMem = (double) runtime.freeMemory() / MEGA;
        double usedMemoryInMB = totMem - freeMem;
        usedMemory = usedMemoryInMB / maxMem * 100;
        logger.log(Level.INFO, "Used memory: {0}", usedMemory);
    }

    
    

    private void checkCPUusage() throws Exception{//  This method is used to check if the Threshold has reached maximum.

        cpuUsage = getCPUUsagePercentage();//  In order to fetch the CPU value the  api is used.
      
        // One sample over the limit is not enough: the system-wide load from the MXBean must
        // exceed the sample's fraction minus 0.1. For a sample of 85, the load must be above 0.75.
        if (cpuUsage > cpuThreshold) {
            Double cpu = mbean.getSystemCpuLoad();
            if (cpu > (((cpuUsage) / 100) - 0.1)) {
                isThreaddumpTaken = true;
                logger.log(Level.INFO, "Going to take performance dump as CPU usage value exceeds threshold value consistently");
                logger1.log(Level.INFO, "************************************START********************************************");
                logger1.log(Level.INFO, "Performance Dump taken at {0} as CPU Usage exceeds:: {1}", new Object[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), cpuThreshold});
                    
                logger.log(Level.INFO, "Going to check if any threads are taking high CPU");              
               // Each collector is started on its own thread, so this check does not wait for
               // them.
               PerformanceDebug.runInNewThread(false, () -> PerformanceDebug.generateThreeHighCPUThreads("High CPU"));
                                                         
                 PerformanceDebug.runInNewThread(false, () -> PerformanceDebug.collectPerformanceLogsAsync("High CPU",false));  
                   
                PerformanceDebug.runInNewThread(false, () -> PerformanceDebug.generateThreeRunningQueries(false,"High CPU"));
                
                Logger cpuMemStatisticsLogger = Logger.getLogger("CPUMemStatistics");
                double zuluCpuUsed=0.0;
                String mailContent = null;

                try{
                    SystemMonitor monitor = SystemMonitorFactory.getSystemMonitor();
                    if(monitor != null) {
                        String[] metrics = monitor.getSystemMetrics();
                        // Metrics are used only when at least three entries exist: the first two
                        // are logged, the third is parsed as the CPU figure for the mail, and an
                        // optional fourth becomes the mail body.
                        if (metrics != null && metrics.length > 2){
                            String triggeredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
                            cpuMemStatisticsLogger.log(Level.INFO, "Successive 3 "+"CPUMemStatistics"+" Dumps will be taken with the interval of 5 secs..| Cause : High CPU Usage | TriggeredTime : "+triggeredTime);
                            cpuMemStatisticsLogger.log(Level.INFO,"CPUMemStatistics Dump : 1 " );
                            cpuMemStatisticsLogger.log(Level.INFO,metrics[0]);
                            cpuMemStatisticsLogger.log(Level.INFO,metrics[1]);
                            zuluCpuUsed = Double.parseDouble(metrics[2]);
                            mailContent = metrics.length > 3 ? metrics[3] : null;
                        }
                    }

                    // Started only after the metrics step succeeds; an exception from
                    // getSystemMetrics or parseDouble jumps to the catch and skips this
                    // collection.
                    PerformanceDebug.runInNewThread(false, () -> PerformanceDebug.collectCpuAndMemoryStats(false,2,true,"High CPU"));
                }
                catch (Exception exception){
                    cpuMemStatisticsLogger.log(Level.SEVERE,exception+ Arrays.toString(exception.getStackTrace()));
                }

                if(mailContent==null){
                    mailContent = "CPU Statistics not available";
                }

                long currentTime = new Date().getTime();

                // Limits e-mails to one per 24 hours (86,400,000 ms). A disabled notification
                // setting leaves lastNotificationTime unchanged, so the setting is read again on
                // the next breach.
                if(currentTime-lastNotificationTime > oneDayInMilliseconds) {
                    boolean isNotificationRequired = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
                    if(isNotificationRequired){
                        try{
                            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                            String title = bnd.getString("sdp.notification.cputhreshold.warning");
                            StringBuilder content = new StringBuilder();

                            //Line 1
                            if(!AELoadbalancerUtil.getInstance().isEnabled()) {
                            content.append(bnd.getString("sdp.notification.cputhreshold.content1", new Object[]{"<br>", "<br><br>",cpuThreshold, zuluCpuUsed}));
                            }
                            else {
                                // In a load-balanced setup the message also names the current app
                                // server, taken from its NAME field.
                                String appserver_name = AELoadbalancerUtil.getInstance().getCurrentServerDetails().getString("NAME");
                                content.append(bnd.getString("sdp.notification.cputhreshold.lb.content1", new Object[]{"<br>", "<br><br>", appserver_name,cpuThreshold, "<br><br>",zuluCpuUsed}));
                            }
                            //Line 2
                            content.append(bnd.getString("sdp.notification.cputhreshold.content2", new Object[]{"<br><br>"}));
                            // The mail body from the metrics, or the fallback text, sits between
                            // the second and third message lines.
                            content.append("<br>").append(mailContent).append("<br>");
                            //Line 3
                            content.append(bnd.getString("sdp.notification.cputhreshold.content3", new Object[]{"<br>"}));
                            //Line 4
                            content.append(bnd.getString("sdp.notification.cputhreshold.content4", new Object[]{"<br><br>"}));
                            //Line 5
                            content.append(bnd.getString("sdp.notification.cputhreshold.content5", new Object[]{"<br><ul><li>", "<b>", "</b>", "<b>", "</b>", "</li></ul>"}));

                            // The send time is recorded only after notifySystemError returns; any
                            // exception writes a failure log entry instead and leaves the time
                            // unchanged, so the next breach tries again.
                            DBMonitoring.getInstance().notifySystemError(title, content.toString());
                            lastNotificationTime = currentTime;
                            ServiceDeskUtil.getInstance().populateSystemLog("Performance","CPU","CPU crossed threshold.E-mail sent.","Threshold crossed.",3,1);
                        }catch (Exception e){
                            ServiceDeskUtil.getInstance().populateSystemLog("Performance","CPU","Sending Cpu usage notification FAILED.","Threshold crossed.",1,1);
                            logger.log(Level.SEVERE,"Sending Cpu usage notification FAILED",e);
                        }

                    }
                }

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
    
        private void checkFreememory() throws Exception { //  Checks the Free memory.
         getMemoryStat();// in order to fetch the memory value the  api is used.
        if (usedMemory > memoryThreshold) {
            // Up to two rechecks, 30 seconds apart, are made before a dump is taken, so one run
            // can block for about a minute.
            if (j < 2) {
                Thread.sleep(30000);
                j++;
                // Each nested call logs its own "Current java used memory" line, and the outer
                // frames repeat that line with the latest value because usedMemory is a field.
                checkFreememory();
            } else {
                // Reached only on the third consecutive reading above the limit, when j is 2.
                logger.log(Level.INFO, "Going to take heap dump as remaining memory falls below threshold value consistently");
                logger1.log(Level.INFO, "************************************START********************************************");
                logger1.log(Level.INFO, "heap Dump taken at {0} as remaining memory falls below :: {1}",new Object[]{new Date(), memoryThreshold});
                
                // Taking the memory statistics in a different thread as it is a time consuming task
                PerformanceDebug.runInNewThread(false, () -> PerformanceDebug.collectCpuAndMemoryStats(false,3,false,"High Memory Consumption"));
                
                PerformanceDebug.runInNewThread(false, () -> PerformanceDebug.collectPerformanceLogsAsync("High Memory Consumption",false));
               
                //HeapDump Taken
                
                Long  daysDifference=TimeUnit.MILLISECONDS.toDays(new Date().getTime()) - TimeUnit.MILLISECONDS.toDays(lastHeapDumpDate.getTime());
                // Days are counted from the epoch in UTC, so the gap is in calendar days: a dump
                // at 23:00 UTC allows another at 01:00 UTC the next day.
                if(daysDifference >= 1){                            
                    HeapDumper.getInstance().dumpHeap();
                    lastHeapDumpDate = new Date();
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance","HeapDump","Heap Dump has been generated as the memory crosses threshold","Schedule",3,1);
                    // After a dump, two more "already generated" entries are allowed before only
                    // the logger notes skips; the initial 3 is replaced before use because the
                    // first event always dumps.
                    errorLogEntry=2;
                }
                else if (errorLogEntry > 0){
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance","HeapDump","Heap Dump has been already generated for this day as the memory crosses threshold","Schedule",3,1);
                    errorLogEntry--;
                }else{
                                logger.log(Level.INFO,"Skipped taking Heap Dump.Already taken for this day");
                        }     
                logger1.log(Level.INFO, "************************************END**********************************************");
              
            }
        } else {
            // A nonzero j means an earlier reading in this run was over the limit but this one is
            // not.
            if (j > 0) {
                logger.log(Level.INFO, "Heap dump is not taken as there is no consistent java free memory");
            } else {
                logger.log(Level.INFO, "Heap dump is not taken as java used memory ::{0} does not falls under threshold value", usedMemory);
             
            }
            }logger.log(Level.INFO, "Current java used memory value :{0} ", usedMemory);
    }
    
    private void checkDiskIO() throws Exception {
        // Starting at 10, calls one to five lower the count to 0 and the sixth runs the check, so
        // the disk check runs on every sixth call that reaches here.
        if(diskIOTiming != 0) {
            diskIOTiming -= 2;
        }
        else {
            diskIOTiming = 10;
            ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
            // The four results are compared by index against fixed limits, so the list must hold
            // at least four entries; details are printed only when some average exceeds its limit.
            if(fileOperations.get(0).average() > 140000 || fileOperations.get(1).average() > 90000 || fileOperations.get(2).average() > 90000
                    ||fileOperations.get(3).average() > 290000) {
                CheckDiskIO.getInstance().printDiskIOResult(fileOperations);
            }
        }
    }    
}
