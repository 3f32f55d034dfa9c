/*
 * Builds a support bundle of logs, configuration copies and freshly generated reports, packs it as
 * a zip that is then gzipped, and can mail it with other uploaded files. A mail request calls
 * getInstance(uName), which refreshes the static fileName, then createSupportZip, which asks
 * getSupportZipFiles for the file list, writes each existing file into the zip through
 * zipRecursively and getFileContents, and gzips the result. getSupportZipFiles first regenerates
 * report files, then builds a fixed path list and adds fix jars and vendor log folders. When load
 * balancing is enabled, it also copies logs from secondary servers with robocopy into lb_<id>
 * folders, which createSupportZip's finally block deletes again. Only one collection runs at a
 * time, guarded by the isProgress flag, which is mirrored in the external cache.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.action.AESessionUtil;
import com.calvodex.servicedesk.form.SupportRequestBean;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.calvodex.servicedesk.tools.ScheduleStatistics;
import com.calvodex.servicedesk.tools.TableDataCount;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

import calvodex.servicedesk.utils.DBAnalyzerUtil;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SupportZipUtil extends HttpServlet{
	/**
	 * Timestamped base name of the support file, without extension; set by getInstance(String) and
	 * read by sendMail as the name passed to createSupportZip.
	 */
	public static String fileName = "";
	private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());
	/**
	 * Lazily created shared instance returned by both getInstance methods; may be a configured
	 * subclass supplied by ServiceDeskUtil rather than this class itself.
	 */
	public static SupportZipUtil supportUtilObj = null;
	/**
	 * Busy flag for getSupportZipFiles; the same object is stored in the external cache under
	 * SUPPORTZIPUTIL_ISPROGRESS so the cached copy and this field are kept in step.
	 */
	private static AtomicBoolean isProgress = new AtomicBoolean(false);
	
	/*
	 * To get SupportZipUtil object
	 */
		public static SupportZipUtil getInstance() throws Exception{
			// The instance is created on first call only; later calls return the stored object
			// unchanged.
			if(supportUtilObj == null){
				ServiceDeskUtil.getInstance();
				// A utility class registered under SUPPORTZIP_UTIL takes precedence; a plain
				// SupportZipUtil is created only when that lookup yields null.
				supportUtilObj = (SupportZipUtil)ServiceDeskUtil.getUtilClassInstance("SUPPORTZIP_UTIL", null);
				if(supportUtilObj == null) {
					supportUtilObj = new SupportZipUtil();
				}
				
			}
			return supportUtilObj;
		}
		
		/*
		 * To get SupportZipUtil object and refresh the support file name
		 */
		public static SupportZipUtil getInstance(String uName) throws Exception{
			if(supportUtilObj == null){
				ServiceDeskUtil.getInstance();
				supportUtilObj = (SupportZipUtil)ServiceDeskUtil.getUtilClassInstance("SUPPORTZIP_UTIL", null);
				if(supportUtilObj == null) {
					supportUtilObj = new SupportZipUtil();
				}
			}
			// Unlike getInstance(), each call recomputes fileName from the current time, so every
			// mail request gets a fresh timestamped bundle name.
			fileName = getFileName();
			return supportUtilObj;
		}
	/**
	 * The constructor (web.xml's servlet container makes it too); registers the progress flag in the external cache
	 */
	public SupportZipUtil()
	{
		// Every construction, including one made by the servlet container, re-stores the current
		// static flag object in the cache, replacing any earlier cached entry.
		ExternalCacheRepositoryImpl.getInstance().addToCache("SUPPORTZIPUTIL_ISPROGRESS", isProgress);
	}
	
	
	/*
	 * Returns all support files reqd to be zipped as array of files
	 */
	public File[] getSupportZipFiles() throws Exception {

		logger.log(Level.INFO,"Inside getSupportZipFiles() method");
		
		// The cached flag, when present, replaces the static field, so the compareAndSet below
		// tests the object held in the cache rather than a possibly different local one.
		AtomicBoolean isProgressCache = (AtomicBoolean) ExternalCacheRepositoryImpl.getInstance().getFromCache("SUPPORTZIPUTIL_ISPROGRESS");
		
		if(isProgressCache != null)
		{
			// After this assignment the static field and the cache entry refer to one
			// AtomicBoolean.
			isProgress = isProgressCache;
		}
		// Only the caller that flips the flag from false to true builds the list; any concurrent
		// caller takes the else branch, sleeps 5 seconds and tries again until the flag has been
		// reset in the finally block.
		if(isProgress.compareAndSet(false, true))
		{
			logger.log(Level.INFO,"No other thread has called getSupportZipFiles(). Hence proceeding with this");
			FileWriter fout = null;
			BufferedWriter out = null;
			try
			{
				// Server home is the canonical parent of the working directory, with a trailing
				// separator, so later concatenations like SERVER_HOME + "logs" need no extra
				// separator.
				String SERVER_HOME = (new File(".." + File.separator)).getCanonicalPath() + File.separator;
				String[] filesToZip;
				// Report files such as systemInfo.xml and upgradeDetails.html must be regenerated
				// before the paths below are listed, so the bundle carries current content.
				createSupportFileContents(SERVER_HOME);
				String directory = SERVER_HOME + "logs";
				String fixesDirPath = SERVER_HOME + "fixes";
				int fjarSize = 0;
				int patchJarSize = 0;
				File fixesDir = new File(fixesDirPath);
				// fjarSize reserves one slot per entry in the fixes folder plus one for
				// FjarList.html; non-fjar entries also count, so some reserved slots may stay
				// empty, which is harmless because only indexes up to counter are read.
				if (fixesDir.exists() && fixesDir.isDirectory() && fixesDir.listFiles().length > 0) {
					fjarSize = fixesDir.listFiles().length + 1; //+1 for html file 
				}
				// patch.jar adds one more reserved slot only when it exists; the same existence
				// check later decides whether it is placed in the list.
				String patchJarDir = SERVER_HOME + "lib" + File.separator + "fix" + File.separator + "patch.jar";
				File patchJar = new File(patchJarDir);
				if (patchJar.exists()) {
					patchJarSize++;
				}
				// The 159 fixed slots hold indexes 0 to 147 (including 146 and 147 set out of
				// order below) and up to ten SLA log names at 148 to 157; for example, with four
				// fixes entries and patch.jar present the array has 159 + 5 + 1 = 165 slots.
				filesToZip = new String[159+fjarSize+patchJarSize];
	
				// Paths are listed whether or not the files exist; zipRecursively skips any
				// missing file, so absent logs do not fail the bundle.
				filesToZip[0] = directory + File.separator + "serverout0.txt";	
				filesToZip[1] = directory + File.separator + "serverout1.txt";
				filesToZip[2] = directory + File.separator + "catalina0.txt";
				filesToZip[3] = directory + File.separator + "catalina1.txt";
				filesToZip[4] = directory + File.separator + "distributedscanlog0.txt";
				filesToZip[5] = directory + File.separator + "distributedscanlog1.txt";
				filesToZip[6] = directory + File.separator + "systemInfo.xml";
				filesToZip[7] = directory + File.separator + "upgradeDetails.html";
				filesToZip[8] = directory + File.separator + "ScheduleList.html";

				directory = SERVER_HOME + "conf";
				filesToZip[9] = directory + File.separator + "buildInfo.xml";
				filesToZip[10] = directory + File.separator + "wrapper.conf";
				filesToZip[11] = directory + File.separator + "sdpArchitecture.xml";

				directory = SERVER_HOME + "bin" + File.separator;
				filesToZip[12] = directory + File.separator + "wrapper.log";
				filesToZip[13] = createlicenseFile(SERVER_HOME);

				directory = SERVER_HOME + "zreports" + File.separator + "uploadtool" + File.separator + "logs";
				filesToZip[14] = directory + File.separator + "error0.log";
				filesToZip[15] = directory + File.separator + "error1.log";
				filesToZip[16] = directory + File.separator + "tool1.log";
				filesToZip[17] = directory + File.separator + "tool2.log";

				// Paths under zreports depend on the helpdesk held in MDHThreadLocal for the
				// calling thread, so the bundle reflects the helpdesk of the request that
				// triggered it.
				directory = SERVER_HOME + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "uploadtool" + File.separator + "uploadstatus"; 
				filesToZip[18] = directory + File.separator + "uploadstatus.xml";

				directory = SERVER_HOME + "logs";
				filesToZip[19] = directory + File.separator +"zrmeinteglog_"+ MDHThreadLocal.getHelpdesk() + "_0"+ ".txt";
				filesToZip[20] = directory + File.separator +"zrmeinteglog_"+ MDHThreadLocal.getHelpdesk() + "_1"+ ".txt";

				directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sync" + File.separator + "conf"; 
				filesToZip[21] = directory + File.separator + "ZRMEModules.xml";

				directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "reference"; 
				filesToZip[22] = directory + File.separator + "ZRMEModules_copy.xml";
				
				directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp"; 
				filesToZip[23] = directory + File.separator + "DynamicModuleList.xml";
				
				directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp"; 
				filesToZip[24] = directory + File.separator + "IgnoredZRSRModulesList.conf";
				
				directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk()+ File.separator + "recorder"+File.separator+"conf";
				filesToZip[25] = directory + File.separator + "ConfigRecordTables.xml";
				
				directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp"; 
				// Indexes 146 and 147 are filled here rather than after 145; counter starts at 147
				// below, so both are included in the final array.
				filesToZip[146] = directory + File.separator + "IgnoredZRModulesList.xml";
				
				directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk()+ File.separator + "recorder"+File.separator+"conf";
				filesToZip[147] = directory + File.separator + "APIBasedModulesRecordTable.xml";
				
				directory = SERVER_HOME + "zreports" + File.separator +  MDHThreadLocal.getHelpdesk() + File.separator + "reference"; 
				filesToZip[26] = directory + File.separator + "ZRMEModulesCopy.xml";
				
				directory = SERVER_HOME + "zreports" + File.separator+ "reference" ; 
				filesToZip[27] = directory + File.separator + "ZRMEModulesFactory.xml";
				
				directory = SERVER_HOME + "zreports" + File.separator +MDHThreadLocal.getHelpdesk()+ File.separator+  "uploadtool"+ File.separator +"conf";
				filesToZip[28] = directory + File.separator + "database_sql_queries.xml";
				directory = SERVER_HOME + "logs";
				filesToZip[29] = directory + File.separator + "startout.log";
				filesToZip[30] = directory + File.separator + "wrapper.log";
				filesToZip[31] = directory + File.separator +"securitylog0.txt";
				filesToZip[32] = directory + File.separator +"securitylog1.txt";
				filesToZip[33] = directory + File.separator +"SucceedQuery.html";
				filesToZip[34] = directory + File.separator +"FailedQuery.html";

				filesToZip[35] = directory + File.separator +"UserAdditionalFields.json";
				
				filesToZip[36] = directory + File.separator + "filemonitoring0.txt";
				filesToZip[37] = directory + File.separator + "senderstats0.txt";
				filesToZip[38] = directory + File.separator + "senderstats1.txt";
				filesToZip[39] = directory + File.separator + "serverout2.txt";
				filesToZip[40] = directory + File.separator + "serverout3.txt";
				filesToZip[41] = directory + File.separator + "serverout4.txt";
				filesToZip[42] = directory + File.separator + "ScheduledBackUp_log_0.txt";
				filesToZip[43] = directory + File.separator + "ScheduledBackUp_log_1.txt";
				filesToZip[44] = directory + File.separator + "O365Logs.txt";

				String sps_directory = SERVER_HOME + "logs" + File.separator +"sps";
				filesToZip[45] = sps_directory + File.separator +"stuckthreads0.txt";
				filesToZip[46] = sps_directory + File.separator +"stuckthreads1.txt";
				filesToZip[47] = sps_directory + File.separator +"stuckthreads2.txt";
				filesToZip[48] = sps_directory + File.separator +"stuckthreads3.txt";
				filesToZip[49] = sps_directory + File.separator +"stuckthreads4.txt";
				filesToZip[50] = sps_directory + File.separator +"stuckthreads5.txt";
				filesToZip[51] = sps_directory + File.separator +"stuckthreads6.txt";
				filesToZip[52] = sps_directory + File.separator +"stuckthreads7.txt";
				filesToZip[53] = sps_directory + File.separator +"stuckthreads8.txt";
				filesToZip[54] = sps_directory + File.separator +"stuckthreads9.txt";
				filesToZip[55] = sps_directory + File.separator +"threaddump0.txt";
				filesToZip[56] = sps_directory + File.separator +"threaddump1.txt";
				filesToZip[57] = sps_directory + File.separator +"threaddump2.txt";
				filesToZip[58] = sps_directory + File.separator +"threaddump3.txt";
				filesToZip[59] = sps_directory + File.separator +"threaddump4.txt";
				filesToZip[60] = sps_directory + File.separator +"runningqueries0.txt";
				filesToZip[61] = sps_directory + File.separator +"runningqueries1.txt";
				filesToZip[62] = sps_directory + File.separator +"runningqueries2.txt";
				filesToZip[63] = sps_directory + File.separator +"runningqueries3.txt";
				filesToZip[64] = sps_directory + File.separator +"runningqueries4.txt";
				filesToZip[65] = sps_directory + File.separator +"cd0.txt";
				filesToZip[66] = sps_directory + File.separator +"cd1.txt";
				filesToZip[67] = sps_directory + File.separator +"cd2.txt";
				filesToZip[68] = sps_directory + File.separator +"cd3.txt";
				filesToZip[69] = sps_directory + File.separator +"cd4.txt";
				filesToZip[70] = sps_directory + File.separator +"DiskIO0.txt";	//DiskIO
				filesToZip[71] = sps_directory + File.separator +"DiskIO1.txt";
				filesToZip[72] = sps_directory + File.separator +"CPUMonitoring0.txt";	//CPU 
				filesToZip[73] = sps_directory + File.separator +"CPUMonitoring1.txt";
				filesToZip[74] = sps_directory + File.separator +"CheckDBConnection0.txt";
				filesToZip[75] = sps_directory + File.separator +"CheckDBConnection1.txt";
				filesToZip[76] = sps_directory + File.separator +"querymonitoring0.txt";
				filesToZip[77] = sps_directory + File.separator +"querymonitoring1.txt";
				filesToZip[78] = sps_directory + File.separator +"FragmentationRatio0.txt";
				filesToZip[79] = sps_directory + File.separator +"FragmentationRatio1.txt";
				filesToZip[80] = sps_directory + File.separator +"Reindex_log_0.txt";	 
				filesToZip[81] = sps_directory + File.separator +"Reindex_log_1.txt";
				filesToZip[82] = sps_directory + File.separator +"Reindex_log_2.txt";
				filesToZip[83] = sps_directory + File.separator +"stuckqueries0.txt";
				filesToZip[84] = sps_directory + File.separator +"stuckqueries1.txt";
				filesToZip[85] = sps_directory + File.separator +"stuckqueries2.txt";
				filesToZip[86] = sps_directory + File.separator +"stuckqueries3.txt";
				filesToZip[87] = sps_directory + File.separator +"stuckqueries4.txt";
				filesToZip[88] = sps_directory + File.separator +"MissingIndexLog0.txt"; //index details
				filesToZip[89] = sps_directory + File.separator +"MissingIndexLog1.txt";
				filesToZip[90] = sps_directory + File.separator +"HealthMeter.html";
				filesToZip[91] = sps_directory + File.separator +"TableDataCount.html";
				
				String pg_directory = sps_directory + File.separator +"pgsql";
				filesToZip[92] = pg_directory + File.separator +"dailypgbackup0.txt";	//postgresql daily backup log
				filesToZip[93] = pg_directory + File.separator +"dailypgbackup1.txt";
				filesToZip[94] = pg_directory + File.separator +"dailypgbackup2.txt";
				filesToZip[95] = pg_directory + File.separator +"dailypgbackup3.txt";
				filesToZip[96] = pg_directory + File.separator +"dailypgbackup4.txt";

				filesToZip[97] = directory+ File.separator  +"LuceneIndex_log_0.txt";
				filesToZip[98] = directory + File.separator +"LuceneIndex_log_1.txt";
				filesToZip[99] = directory + File.separator +"DBAnalyzerDiff.txt";
				
				filesToZip[100] = directory + File.separator +"autoupgrade0.txt";
				filesToZip[101] = directory + File.separator +"autoupgrade1.txt";
				filesToZip[102] = directory + File.separator +"autoupgrade2.txt";
				filesToZip[103] = directory + File.separator +"autoupgrade3.txt";
				filesToZip[104] = directory + File.separator +"autoupgrade4.txt";
				filesToZip[105] = directory + File.separator +"autoupgrade5.txt";
				filesToZip[106] = directory + File.separator +"autoupgrade6.txt";
				filesToZip[107] = directory + File.separator +"autoupgrade7.txt";
				filesToZip[108] = directory + File.separator +"autoupgrade8.txt";
				filesToZip[109] = directory + File.separator +"autoupgrade9.txt";
				
				filesToZip[110] = directory + File.separator +"usermergelog0.txt";
				filesToZip[111] = directory + File.separator +"usermergelog1.txt";
				filesToZip[112] = directory + File.separator +"usermergelog2.txt";
				filesToZip[113] = directory + File.separator +"usermergelog3.txt";
				filesToZip[114] = directory + File.separator +"usermergelog4.txt";
				filesToZip[115] = directory + File.separator +"usermergelog5.txt";
				filesToZip[116] = directory + File.separator +"usermergelog6.txt";
				filesToZip[117] = directory + File.separator +"usermergelog7.txt";
				filesToZip[118] = directory + File.separator +"usermergelog8.txt";
				filesToZip[119] = directory + File.separator +"usermergelog9.txt";
				
				filesToZip[120] = directory + File.separator +"ChangeDBServer_log_0.txt";
				
				String workflowDirectory = SERVER_HOME + "logs" + File.separator +"workflow";
				filesToZip[121] = workflowDirectory + File.separator +"WorkflowLog0.txt";
				filesToZip[122] = workflowDirectory + File.separator +"WorkflowLog1.txt";
				filesToZip[123] = workflowDirectory + File.separator +"WorkflowLog2.txt";
				filesToZip[124] = workflowDirectory + File.separator +"WorkflowLog3.txt";
				filesToZip[125] = workflowDirectory + File.separator +"WorkflowLog4.txt";
				filesToZip[126] = workflowDirectory + File.separator +"WorkflowLog5.txt";
				filesToZip[127] = workflowDirectory + File.separator +"WorkflowLog6.txt";
				filesToZip[128] = workflowDirectory + File.separator +"WorkflowLog7.txt";
				filesToZip[129] = workflowDirectory + File.separator +"WorkflowLog8.txt";
				filesToZip[130] = workflowDirectory + File.separator +"WorkflowLog9.txt";
				
				filesToZip[131] = directory + File.separator +"TimerSchedule0.txt";
				filesToZip[132] = directory + File.separator +"TimerSchedule1.txt";
				filesToZip[133] = directory + File.separator +"TimerSchedule2.txt";
				filesToZip[134] = directory + File.separator +"TimerSchedule3.txt";
				filesToZip[135] = directory + File.separator +"TimerSchedule4.txt";
				filesToZip[136] = directory + File.separator +"TimerSchedule5.txt";
				filesToZip[137] = directory + File.separator +"TimerSchedule6.txt";
				filesToZip[138] = directory + File.separator +"TimerSchedule7.txt";
				filesToZip[139] = directory + File.separator +"TimerSchedule8.txt";
				filesToZip[140] = directory + File.separator +"TimerSchedule9.txt";
				filesToZip[141] = directory + File.separator +"loadbalancer0.txt";
				filesToZip[142] = directory + File.separator +"loadbalancer1.txt";
				filesToZip[143] = directory + File.separator +"loadbalancer2.txt";
				filesToZip[144] = sps_directory + File.separator +"cpumemstats0.txt";
				filesToZip[145] = sps_directory + File.separator +"accesslogslowips0.txt";
				
				// counter is the last filled index; every later append uses ++counter so the final
				// array length is counter + 1.
				int counter = 147;

				// On ServiceDesk builds, indexes 148 to 157 receive SLAEscalationSchedule_log0.txt
				// to SLAEscalationSchedule_log9.txt; otherwise counter stays at 147 and fix jars
				// start at 148.
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
					int start = counter+1;
					counter = counter+10;
					int slaLogCount =0;
					for(int i=start;i<=counter;i++){
						filesToZip[i] = directory + File.separator +"SLAEscalationSchedule_log"+slaLogCount+".txt";
						slaLogCount++;
					}
				}
							
				// Only regular files ending in .fjar are listed; directories and other names are
				// skipped without consuming a slot.
				if (fjarSize > 0) {
					for (File f : fixesDir.listFiles()) {
						String name = f.getName();
						if (!f.isDirectory() && name.endsWith(".fjar")) {
							filesToZip[++counter] = fixesDirPath + File.separator + name;
						}
					}
							
					// The fix-jar table is built from getFjarList, reading each object's name and
					// purpose fields, and the header shows the current time formatted for the
					// current user.
					JSONArray fjarJSONArray = ServiceDeskUtil.getInstance().getFjarList();				
					String fjarHTML = directory + File.separator + "FjarList.html";
					File fjarHTMLFile = new File(fjarHTML);
					fout = new FileWriter(fjarHTMLFile);
					out = new BufferedWriter(fout);
							
					out.write("<!doctype html><html><head><meta charset=\"utf-8\"><title>Fjar List</title></head><body><div style=text-align:center><strong>Product Fjar List ( Properties Invoked as on");
					ServiceDeskUtil.getInstance();
					out.write(ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),new Date().getTime(),"N/A")+ " )");
					out.write("</strong></div><br>");
					out.write("<table width=\"700\" border=\"1\" style=\"border-collapse: collapse\" align=\"center\"><thead><tr><th class=\"tableHeader\" style=\"width: 250px;\"> <div class=\"d_w pl10\"><span> Fjar Name </span> </div> </th> <th class=\"tableHeader\" style=\"width: 250px;\"> <div class=\"d_w pl10\"><span> Purpose </span> </div> </th> </tr> </thead> <tbody>");
					JSONObject fjarJSON; 
					for (int iter = 0; iter < fjarJSONArray.length(); iter++){
						fjarJSON = fjarJSONArray.getJSONObject(iter);
						out.write("<tr class=\"tc-row\"> <td>");
						out.write(fjarJSON.getString("name"));
						out.write("</td><td>");
						out.write(fjarJSON.get("purpose").toString());
						out.write("</td>");
					}
							
					out.write("</tbody></table>");
					out.close();
					fout.close();
							
					// The html is appended only if the file exists after writing, so a failed
					// write leaves no dangling path in the list.
					if (fjarHTMLFile.exists()) {
						filesToZip[++counter] = fjarHTML;
					}
				}
				if (patchJar.exists()) {
					filesToZip[++counter] = patchJarDir;
				}
	
				// Only indexes 0 to counter are turned into File objects, so reserved but unfilled
				// slots at the end are dropped.
				File files[] = new File[counter + 1];
				for(int i = 0 ; i < counter+1 ; i++)
				{
					files[i] = new File(filesToZip[i]);
				}
				
				//Adding SCCM logs to the support file
				directory = SERVER_HOME + "logs" + File.separator +"SCCMLogs";
				// Every entry of the SCCMLogs and SolarwindsLogs folders is appended as is;
				// subfolders among them are later skipped by zipRecursively.
				File sccmLogsDirectory = new File(directory);
				if(sccmLogsDirectory.exists())
				{
					File allFiles[];
					File sccmLogs[] = sccmLogsDirectory.listFiles();
					allFiles = new File[sccmLogs.length+files.length];
					System.arraycopy(files, 0, allFiles, 0, files.length);
					System.arraycopy(sccmLogs, 0, allFiles, files.length, sccmLogs.length);
					files = allFiles;
				}
				
				//Adding SolarWinds logs to the support file
				directory = SERVER_HOME + "logs" + File.separator +"SolarwindsLogs";
				File solarwindsLogsDirectory = new File(directory);
				if(solarwindsLogsDirectory.exists())
				{
					File allFiles[];
					File solarwindsLogs[] = solarwindsLogsDirectory.listFiles();
					allFiles = new File[solarwindsLogs.length+files.length];
					System.arraycopy(files, 0, allFiles, 0, files.length);
					System.arraycopy(solarwindsLogs, 0, allFiles, files.length, solarwindsLogs.length);
					files = allFiles;
				}
				
				/*
				 * Collecting logs from the secondary servers
				 */
				if(AELoadbalancerUtil.getInstance().isEnabled())
				{
					// Nginx logs are copied into logs/nginx first so that folder can be appended
					// below; createSupportZip removes it again when done.
					copyNgixLogs();
					File[] loadbalancerFileList = null;
					File[] allFiles = null;
					Map<String, List<String>> fileDetails = new HashMap<String, List<String>>();
					List<String> filesList = null; 
					String path = null;
					// Groups the listed files by folder relative to server home, e.g. SERVER_HOME
					// + "logs/serverout0.txt" maps to key "logs" with name serverout0.txt; the map
					// drives which files are fetched from each secondary server.
					for(File f: files){
						path = f.getParent().substring(SERVER_HOME.length());
						if(!fileDetails.containsKey(path)){
							filesList = new ArrayList<String>();
						}
						else{
							filesList = fileDetails.get(path);
						}
						filesList.add(f.getName());
						fileDetails.put(path,filesList);
					}
					// The nginx copy folder is appended after fileDetails is built, so nginx logs
					// are not requested from secondary servers.
					File loadbalancerLogsDirectory = new File(SERVER_HOME + "logs" + File.separator +"nginx");
					if(loadbalancerLogsDirectory.exists())
					{
						loadbalancerFileList = loadbalancerLogsDirectory.listFiles();
						allFiles = new File[loadbalancerFileList.length+files.length];
						System.arraycopy(files, 0, allFiles, 0, files.length);
						System.arraycopy(loadbalancerFileList, 0, allFiles, files.length, loadbalancerFileList.length);
						files = allFiles;
					}
					// Connected peer servers are notified before copying, and the copy step then
					// pulls files under the same relative folders from each server.
					createSystemInfoFileForSecondaryServers();
					// Includes servers whose status is CONNECTED or DISCONNECTED; the result
					// supplies both the UNC host names for copying and the lb_<id> folders read
					// below.
					Map<Long,String> serverDetails = getSecondaryServerDetails();
					/**
					 * Copying the serverout logs from the connected servers
					 */
					copyserveroutLogsFromSecondaryServer(serverDetails,fileDetails);
					String parentDirectory = null;
					// For each relative folder and each secondary server, every file copied into
					// server.dir/lb_<id>/<folder> is appended, so one local log may appear
					// alongside same-named copies from several servers.
					for(String filePath : fileDetails.keySet())
					{
						parentDirectory = filePath;
						for(Long serverID : serverDetails.keySet()){
							loadbalancerLogsDirectory = new File(System.getProperty("server.dir") + File.separator + "lb_"+ serverID + File.separator+ parentDirectory);
							if(loadbalancerLogsDirectory.exists()){
								loadbalancerFileList = loadbalancerLogsDirectory.listFiles();
								allFiles = new File[loadbalancerFileList.length+files.length];
								System.arraycopy(files, 0, allFiles, 0, files.length);
								System.arraycopy(loadbalancerFileList, 0, allFiles, files.length, loadbalancerFileList.length);
								files = allFiles;
							}
						}
					}
				}
				// The finally block still runs after this return, clearing the busy flag before
				// the caller zips the files.
				return files;
			}
			finally
			{
				// Reset and re-store run on success and failure alike, so a failed run never
				// leaves later callers waiting forever.
				isProgress.set(false);
				ExternalCacheRepositoryImpl.getInstance().addToCache("SUPPORTZIPUTIL_ISPROGRESS", isProgress);
				if(out != null)
				{
					out.close();
				}
				if(fout != null)
				{
					fout.close();
				}
			}
		}
		else
		{
			logger.log(Level.INFO, "Some other thread has called getSupportZipFiles() method. So, putting this thread to sleep for 5s and retry it again");
			// Waits 5 seconds and calls itself again; the call returns only once this thread wins
			// the flag and completes its own collection.
			Thread.sleep(5000);
			return getSupportZipFiles();
		}
	}
	
	/*
	 * Creates the gzipped support zip file.
	 */
	public static void createSupportZip(String fileName) throws Exception{
		String SERVER_HOME = SDDataManager.getInstance().getRootDir();
		try{
			//create support folder
			File supportDir = new File(SERVER_HOME + File.separator + "support"+ File.separator +ServiceDeskUtil.getInstance().getUserId());
			// The per-user support folder is wiped and recreated, so bundles from earlier requests
			// of the same user are removed.
			FileUtils.deleteDirectory(supportDir);
			supportDir.mkdirs();
			
			// outFilename is the bare gzip name, while fileName is reassigned to the full path of
			// the intermediate .zip inside the support folder.
			String outFilename = fileName+".zip.gz"; 
			fileName = supportDir+File.separator+fileName+".zip";
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileName));
			try {
				// The zip stream is closed in finally so the .zip is complete before it is read
				// back for gzipping, even if zipping threw.
				SupportZipUtil.zipRecursively(out,getInstance().getSupportZipFiles());
			} finally {
				out.close();
			}
			
			// The finished .zip is streamed in 1024-byte chunks into a .zip.gz beside it; finish
			// writes the gzip trailer before the stream closes.
			GZIPOutputStream  out1 = new GZIPOutputStream(new FileOutputStream(SERVER_HOME +File.separator + "support"+ File.separator +ServiceDeskUtil.getInstance().getUserId()+ File.separator+outFilename));
			FileInputStream in = new FileInputStream(fileName);
            try{
            	byte[] buf = new byte[1024];
            	int len;
            	while ((len = in.read(buf)) > 0)
            	{
            		out1.write(buf, 0, len);
            	}
            } catch(Exception ex)
            {
            	ex.printStackTrace();
            	logger.log(Level.INFO,"There was a problem in creating the support file. Please zip it manually.");
            	throw ex;
            }
            finally
            {
            	in.close();
            }
            out1.finish();
            out1.close();
            // Only the .zip.gz remains in the support folder afterwards; sendMail attaches that
            // name.
            new File(fileName).delete();
		}
		catch(IOException e){
			e.printStackTrace();
			logger.log(Level.INFO,"There was a problem in creating the support file. Please zip it manually.");
			throw e;
			
		}
		finally{
			// Copies from peer servers and the local nginx copy are removed whether zipping
			// succeeded or not.
			if(AELoadbalancerUtil.getInstance().isEnabled())
			{
				deleteNgixLogs();
				getInstance().deleteLoadbalancerCopyLogs();
			}
		}
	}// end of  createSupportZip()
	
	/*
	 * Used to mask keys from license.xml for the support file.
	 */
	public static String createlicenseFile(String rootdir) {

		// The masked copy always goes to conf/temp_license.xml, overwriting any earlier copy; the
		// license file itself is only read.
		String temp_license = rootdir + "conf" + File.separator + "temp_license.xml";
		String licensefile = rootdir + "lib" + File.separator + "AdventNetLicense.xml";

		try {
			FileReader fr = new FileReader(licensefile);
			BufferedReader br = new BufferedReader(fr);
			String line = "";
			String content = "";
			int end;
			while ((line = br.readLine()) != null) {

				//LicenseKey
				if (line.indexOf("<LicenseKey") != -1) {

					// Everything from <LicenseKey to end of line is cut, so a line holding only
					// that element becomes its leading whitespace.
					end = line.indexOf("<LicenseKey");
					line = line.substring(0, end);

				}

				//Key
				if (line.indexOf("Key") != -1) {

					// A line containing Key is cut before Key and closed with >, e.g. <Node
					// Key="abc"/> becomes <Node >, dropping the key and any later attributes on
					// that line.
					end = line.indexOf("Key");
					line = line.substring(0, end);
					line = line + ">";		
				}
				// On non-asset builds a Properties element is inserted before each line containing
				// /Component; its name depends on isZROP and its value on the integration status.
				if (line.contains("/Component") && !ServiceDeskUtil.getInstance().isAssetBuild())
				{
					if (ConfigurationInterface.getInstance().getZRIntegrationStatus())
					{
						if (ConfigurationInterface.getInstance().isZROP())
						{
							content = content + "<Properties Name=\"AnalyticsPlus_Integ\" Value=\"true\"/>\n";
						}
						else
						{
							content = content + "<Properties Name=\"ZohoAnalytics_Integ\" Value=\"true\"/>\n";
						}
					}
					else
					{
						if (ConfigurationInterface.getInstance().isZROP())
						{
							content = content + "<Properties Name=\"AnalyticsPlus_Integ\" Value=\"false\"/>\n";
						}
						else
						{
							content = content + "<Properties Name=\"ZohoAnalytics_Integ\" Value=\"false\"/>\n";
						}
					}
				}
				content = content + line + "\n";
			}
			// Any exception, including a missing license file, is logged and the partly built
			// content is not written, yet the temp path is still returned.
			br.close();
			FileWriter fw = new FileWriter(temp_license);
			fw.write(content);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Error while reading license file");
		}
		return temp_license;
	}//end of  createlicenseFile()
	
	
	/**
	 * Each existing regular file becomes one entry named by its absolute path; missing files and
	 * directories are skipped, so folders are not descended into.
	 */
	public static void zipRecursively(ZipOutputStream jos, File files[]) {

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.exists()) {
				String fi = file.getAbsolutePath();
				ZipEntry je;
				if (!file.isDirectory()) {

					// If putNextEntry fails the error is only printed and the file content is
					// still written, into whatever entry is then open.
					je = new ZipEntry(fi);
					try {
						jos.putNextEntry(je);
						logger.log(Level.INFO,"File path obtained while zipping : {0}", fi);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					// getFileContents writes the bytes and leaves the zip stream open so the next
					// entry can follow.
					getFileContents(file.getAbsolutePath(), jos);
				}
			}
		}
	}//end of  zipRecursively()
	
	public static boolean getFileContents(String fileName, OutputStream ous) {

		// Returns true when all bytes were copied, false when the file cannot be opened or a read
		// or write fails; the output stream is never closed here.
		File fi = new File(fileName);

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(fi);
			bis = new BufferedInputStream(fis);

		}
		catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return false;
		}
		try {
			// Bytes are copied one at a time through the buffered stream; the buffer avoids a
			// system call per byte on the file side.
			int i;
			while ((i = bis.read()) != -1) ous.write(i);
			if (fis != null)
				fis.close();
			if (bis != null)
				bis.close();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		finally {
			try {
				// bis is never null here because a failed open returned earlier; closing an
				// already closed stream again is allowed.
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}//end of  getFileContents
	
	/**
	 * Adds sizes recursively and stops visiting further children once the running total exceeds 50
	 * MB (52,428,800 bytes); the check happens before each child, so the result can exceed that
	 * limit by one file or subtree.
	 */
	public static long getFileSize(File file, long totalsize) {
		if (file.isDirectory()) {
			final String[] entries = file.list();
			final int maxlen = entries == null ? 0 : entries.length;
			// A null listing, as for an unreadable folder, counts as zero entries.
			for (int i = 0; i < maxlen && totalsize <= 50*1024*1024; i++) { // equivalent to 50 Mb
				totalsize = getFileSize(new File(file, entries[i]), totalsize);
			}
		}
		else if (file.isFile()) {
			totalsize += file.length();
		}
		return totalsize;
	} //end of  getFileSize()
	
	/**
	 * Writes logs/systemInfo.xml, which getSupportZipFiles lists at index 6; the writer is closed
	 * in finally even if a value lookup throws.
	 */
	public static void createSystemInfo(String rootDir) throws Exception {
		StringBuilder builder = new StringBuilder();
		String filePath = rootDir + "logs" + File.separator + "systemInfo.xml";
		File fileObj = new File(filePath);
		FileWriter writer = new FileWriter(fileObj);
		try {

		builder.append("<system_info>\n");
		builder.append("\t<os_name>");
		builder.append(System.getProperty("os.name"));
		builder.append("</os_name>\n");
		builder.append("\t<os_version>");
		builder.append(System.getProperty("os.version"));
		builder.append("</os_version>\n");
		builder.append("\t<drive_name>");
		// drive_name is the first character of the user directory, e.g. a Windows path starting
		// C:\ gives C.
		builder.append(ResourcesUtil.getUserDir().substring(0, 1));
		builder.append("</drive_name>\n");
		builder.append("\t<free_space>");
		builder.append(new File("/").getFreeSpace());
		builder.append("</free_space>\n");
		builder.append("\t<ram_size>");
		builder.append(((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize());
		builder.append("</ram_size>\n");
		builder.append("\t<db_name>");
		builder.append(DBUtilities.getInstance().getDbName());
		builder.append("</db_name>\n");
		builder.append("\t<db_version>");
		builder.append(DBUtilities.getInstance().getDbVersion());
		builder.append("</db_version>\n");
		builder.append("</system_info>");
		writer.write(builder.toString());
		writer.flush();
		} finally {
		writer.close();
		}
	}//end of  createSystemInfo()
	/**
	 * Writes logs/upgradeDetails.html, listed at index 7, with one table row per UpgradeHistory
	 * row from the database.
	 */
	public static void getUpgradeDetails() throws Exception {
		StringBuilder builder = new StringBuilder();
		File fileObj = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "upgradeDetails.html");
		FileWriter writer = new FileWriter(fileObj);
		try {
		builder.append("<html><body><table width='100%' cellspacing='0' cellpadding='0' border = 1px solid silver><tr><td>upgradeId</td><td>build_from</td><td>build_to</td><td>patch_name</td><td>updatedon</td>");	
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
		sqImpl.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		Iterator iter = dObject.getRows("UpgradeHistory");
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			builder.append("<tr>") ;
			builder.append("<td>"+row.get("UPGRADEID")+"</td>");
			builder.append("<td>"+row.get("FROM")+"</td>");
			builder.append("<td>"+row.get("TO")+"</td>");
			builder.append("<td>"+row.get("PATCH_NAME")+"</td>");
			// UPDATED_ON is read as epoch milliseconds and shown as day/month/two-digit year; a
			// null value would make the Date construction throw.
			Long updatedOn = (Long)row.get("UPDATED_ON");
			Date date = new Date(updatedOn);
			SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
			String dateText = df2.format(date);
			builder.append("<td>"+dateText+"</td>");
			builder.append("</tr>") ;
		}
		builder.append("</table></body></html>") ;
		writer.write(new String(builder));
	    if (writer != null) {
			writer.flush();
			writer.close();
		}
		} finally {
			writer.close();
		}
	}//end of  getUpgradeDetails()
	/**
	 * Runs the report generators in a fixed order; the first exception stops all later steps and
	 * is only printed, so the zip may then hold stale or missing reports.
	 */
	public static void createSupportFileContents(String rootdir) {
		try {
			ScheduleStatistics scheduleStats = new ScheduleStatistics();
			scheduleStats.process();
			PerformanceDebug.collectPerformanceLogs( false,false );
			TableDataCount tableCountObj = new TableDataCount();
			tableCountObj.process();
			SupportZipUtil.createSystemInfo(rootdir);
			SupportZipUtil.getUpgradeDetails();
			DBAnalyzerUtil.getInstance();
			DBAnalyzerUtil.generateDBAnalyzerDiff();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}//end of  createSupportFileContents()

	/*
	 * Builds a timestamped name for the support file.
	 */
	public static String getFileName(){
		// Calendar.MONTH is zero-based, so index 2 selects Mar; the array order must stay January
		// first.
		String[] Months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		Calendar rightNow = Calendar.getInstance(Locale.US);
		// Fields are not zero-padded, e.g. day 5, hour 14, minute 7 and second 9 give
		// Mar_5_<year>_14_7_9.
		String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)] + "_" + rightNow.get(Calendar.DATE) + "_" + rightNow.get(Calendar.YEAR) + "_" + 
				rightNow.get(Calendar.HOUR_OF_DAY) + "_" +  rightNow.get(Calendar.MINUTE) + "_"  + rightNow.get(Calendar.SECOND);  
		String buildno  = SDDataManager.getInstance().getBuildNumber();
		// The result carries no extension; createSupportZip adds .zip and .zip.gz.
		String fileName = uniqueTimeStr+"_sd_"+buildno+"_logs" ;
		return fileName;
	}//end of  getFileName()

	/*
	 * Fills the supportRequestForm request attribute.
	 */
	public void fillSupportBean(SDRequestWrapper request) throws Exception{
		// Fills the bean with details of the current user, database and build, and stores it as
		// request attribute supportRequestForm.
		SupportRequestBean srb = new SupportRequestBean();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		srb.setUserName(ServiceDeskUtil.getInstance().getUserName(userId));
		srb.setEmail(ServiceDeskUtil.getInstance().getUserEMailID(userId));
		srb.setMobileNo(ServiceDeskUtil.getInstance().getUserMobileNo(userId));
		srb.setLogInUser(AESessionUtil.getInstance().getNoOfLoggedInUsers());
		srb.setDbName(DBUtilities.getInstance().getDbName());
		srb.setDbVersion(DBUtilities.getInstance().getDbVersion());
		srb.setBuildNo(SDDataManager.getInstance().getBuildNumber());
		srb.setBitNo(SDDataManager.getInstance().getBuildArchitecture());
		Wield w = Wield.getInstance();
		// User type T, F or R maps to Trial, Free or Registered; null or any other value leaves
		// the license type unset.
		String licenseType=w.getUserType();
		if(licenseType != null && licenseType.equals("T"))
			srb.setLicenseType("Trial");
		else if(licenseType != null && licenseType.equals("F"))
			srb.setLicenseType("Free");
		else if(licenseType != null && licenseType.equals("R"))
			srb.setLicenseType("Registered");
		srb.setProductType(w.getLicenseTypeString());
		request.setAttribute("supportRequestForm", srb);
	}// end of  fillSupportBean()

	/*
	 * Sends the support mail with the uploaded files and, if requested, the generated support file.
	 */
	public String sendMail(SDRequestWrapper request) throws Exception{
		// Every exception is caught and turned into a fixed failure message, so callers always
		// receive one of the two status strings.
		try
		{
			String filePath = ResourcesUtil.getUserDir()+File.separator+".."+File.separator ;
			NotificationFactory nf = NotificationFactory.getInstance();
			String fromAddress = request.getParameter("fromAddress");
			String toAddress = request.getParameter("toAddress");
			String ccAddress = request.getParameter("ccAddress");
			String subject = request.getParameter("subject");
			String description = request.getParameter("description");
			String uploadedLogFile = request.getParameter("fileName");
			String defaultFile = request.getParameter("defaultFile");
			SupportZipUtil szu = null;
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String userName =  ServiceDeskUtil.getInstance().getUserName(userId);
			szu= SupportZipUtil.getInstance(userName);
			String fileName = SupportZipUtil.fileName;
			// A null or empty fileName parameter yields no uploaded attachments; otherwise names
			// are split on commas without trimming.
			String [] fileNameAry = (uploadedLogFile == null || uploadedLogFile.isEmpty()) ? new String[0] : uploadedLogFile.split(",");
			
			Vector<String> fileAttachment = new Vector<String>();
			File supportAttachmentDir = new File(filePath+File.separator+"bin"+File.separator+"Attachments"+File.separator+"Support"+File.separator+userId.toString());
			for(int i =0 ;i<fileNameAry.length;i++){
				// Each uploaded name is resolved under bin/Attachments/Support/<userId> relative
				// to the parent of the user directory.
				String attachmentPath = filePath+File.separator+"bin"+File.separator+"Attachments"+File.separator+"Support"+File.separator+userId.toString()+File.separator+fileNameAry[i];
				// A name such as ../other.txt resolves outside the user's attachment folder and is
				// skipped with a warning instead of attached.
				if(!isInsideDirectory(supportAttachmentDir, new File(attachmentPath))){
					logger.log(Level.WARNING,"Ignoring support attachment outside the support attachments folder : {0}", fileNameAry[i]);
					continue;
				}
				fileAttachment.add(attachmentPath);
			}
			// Any non-null defaultFile value triggers a fresh support bundle, added as the last
			// attachment under support/<userId>.
			if(defaultFile!=null){
				SupportZipUtil.createSupportZip(fileName);	
				fileAttachment.add(filePath+"support"+File.separator+userId+File.separator+fileName+".zip.gz");
			}
			// The mail is sent as html with sender, recipients, subject and description taken
			// directly from request parameters.
			OutgoingMail mail = new OutgoingMailBuilder().setSender(fromAddress).setToAddress(toAddress).setTitle(subject).setDescription(description).
					setCcAddress(ccAddress).setContentType("text/html").buildWithAttachments(fileAttachment.toArray(new String[fileAttachment.size()]));
			nf.sendMail(mail);
			return "Sent Successfully";
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while sending support file through mail",e);
			return "Something went wrong please send mail manually and attach the support file by downloading sample file";
		}
	}//end of  sendMail()
	
	/*
	 * Checks whether the given file lies within the given directory
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		// The separator appended to the base prevents a false match with a sibling folder, e.g.
		// Support/123 would otherwise match Support/1234/x; canonical paths resolve .. segments
		// first.
		String basePath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/*
	 * Method is used to delete all the logs collected from secondaries server
	 */
	private void deleteLoadbalancerCopyLogs() throws Exception
	{
		// Removes the lb_<id> copy folder of every secondary server returned by
		// getSecondaryServerDetails; folders that do not exist are skipped.
		Map<Long,String> serverDetails = getSecondaryServerDetails();
		if(serverDetails.size() > 0)
		{	
			File loadbalancerLogsDirectory = null;
			for(Long serverID : serverDetails.keySet())
			{
				loadbalancerLogsDirectory = new File(System.getProperty("server.dir") + File.separator + "lb_"+ serverID);
				if(loadbalancerLogsDirectory.exists())
				{	
					FileUtils.deleteDirectory(loadbalancerLogsDirectory);
				}
			}
		}
	}
	
	/*
	 * Method is to copy serverout logs from all the connected servers to the current server
	 */
	private void copyserveroutLogsFromSecondaryServer(Map<Long,String> serverDetails,Map<String, List<String>> fileDetails) throws Exception
	{
		// For each relative folder and each server, copies from \\<server><secondary folder><path>
		// into server.dir/lb_<id>/<path> only the listed names that exist remotely.
		List<String> fileNames = null;
		String parentDirectory = null;
		String fromDirectoryPath = null;
		String toDirectoryPath = null;
		File file = null;
		String serverName = null;
		String command = null;
		boolean isFileExists = false;
		for(String path : fileDetails.keySet())
		{
			for(Long serverID : serverDetails.keySet())
			{
				String serverDir = System.getProperty("server.dir");
				parentDirectory=path;
				toDirectoryPath = serverDir + File.separator + "lb_" + serverID + File.separator + parentDirectory;	
				serverName = serverDetails.get(serverID);
				// The server name is passed through removeOSCommandInjectionChars before being
				// placed in the UNC source path that goes into the command.
				fromDirectoryPath = File.separator + File.separator + SecurityUtil.getInstance().removeOSCommandInjectionChars(serverName) + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY + path;
				// robocopy is given no job header or summary and retries each failed copy 3 times
				// with 5 seconds between tries.
				command = "robocopy \"" + fromDirectoryPath + "\" \"" + toDirectoryPath + "\" /NJH /NJS /R:3 /W:5";
				
				// File names are appended to the command only when the remote file exists, so a
				// folder with no matching files sends no command for that server.
				fileNames = fileDetails.get(path);
				isFileExists = false;
				for(String name : fileNames){
					file = new File(fromDirectoryPath+ File.separator + name);
					if(file.exists()){
						command += " " + name;
						isFileExists = true;
					}						
				}
				// mkdir creates only the last folder level, so the copy relies on the parent
				// levels existing or on robocopy creating them.
				if(isFileExists){
					try
					{
						file = new File(toDirectoryPath);
						if(!file.exists())
						{
							file.mkdir();
						}
						AELoadbalancerUtil.getInstance().invokeLoadbalancerRobocopyProcess(serverName,command);  
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "Exception : ", e);
						// A failure deletes every server's copied logs, not just this one's, and
						// the loops then continue with the remaining folders and servers.
						deleteLoadbalancerCopyLogs();
					}
				}
			}
		}
	}
	
	/*
	 * Method is to get Secondary Server Details
	 */
	private Map<Long,String> getSecondaryServerDetails() throws Exception
	{
		// Maps server ID to server NAME, keeping only servers whose status name is CONNECTED or
		// DISCONNECTED; an empty map is returned when no such table or row is present.
		Map<Long, String> serverDetails = new HashMap<Long, String>();
		DataObject dObject = AELoadbalancerUtil.getInstance().getAllSecondaryServersDO();
		if(dObject != null && dObject.containsTable("LoadbalancerAppServerDetails"))
		{
			Row rowObj = null;
			Iterator<?> it = dObject.getRows("LoadbalancerAppServerDetails");
			while(it.hasNext())
			{
				rowObj = (Row) it.next();
				if("CONNECTED".equals(AELoadbalancerUtil.getInstance().getLoadbalancerStatusName(rowObj.getLong("STATUSID"))) || "DISCONNECTED".equals(AELoadbalancerUtil.getInstance().getLoadbalancerStatusName(rowObj.getLong("STATUSID"))))
				{
					serverDetails.put(rowObj.getLong("ID"), rowObj.getString("NAME"));
				}
			}
		}
		return serverDetails;
	}
	
	/*Method is used to delete nginx logs*/
	private static void deleteNgixLogs() throws Exception
	{
		// Deletes the contents of root/logs/nginx depth first, then the folder itself, which
		// deleteDirectory leaves in place.
		File nginxDirPath = new File(SDDataManager.getInstance().getRootDir() + File.separator + "logs" + File.separator + "nginx");
		if(nginxDirPath.exists())
		{
			deleteDirectory(nginxDirPath);
			nginxDirPath.delete();
		}
	}

	private static void deleteDirectory(File file)
	{
		// Subfolders are emptied recursively before being deleted, because File.delete removes
		// only empty folders; the top folder itself is left for the caller.
		for (File f : file.listFiles()) 
		{
    		if (f.isDirectory())
    		{
        		deleteDirectory(f);
    		}
    		f.delete();
		}
	}

	/*Method is used to copy all the nginx logs from host server*/
	private void copyNgixLogs() throws Exception
	{
		String name = null;
		// The current server's NAME is passed to the robocopy invocation; it stays null when no
		// current server row is found.
		Row rowObj = AELoadbalancerUtil.getInstance().getCurrentServerDetails();
		if(rowObj != null)
		{
			name = rowObj.getString("NAME");
		}
		
		String rootDir = SDDataManager.getInstance().getRootDir();
		String fromDirectoryPath = rootDir + File.separator + "nginx" + File.separator +"logs";
		
		//Taking copy of error and access logs from the nginx logs location
		if(new File(fromDirectoryPath).exists())
		{
			// Copies go to root/logs/nginx, which getSupportZipFiles then lists and
			// createSupportZip deletes.
			String toDirectoryPath = rootDir + File.separator + "logs" + File.separator +"nginx";

			File toDirFile = new File(toDirectoryPath);
			if(!toDirFile.exists())
			{
				toDirFile.mkdir();
			}
			
			// Only access.log and error.log are copied from the top level; the rotated logs in
			// subfolders follow in copyOlderNginxLogs.
			String command = "robocopy \"" + fromDirectoryPath + "\" \"" + toDirectoryPath + "\" /NJH /NJS access.log error.log /R:3 /W:5";
			
			try
			{
				// A failure in any of the three copies removes the whole local nginx copy, so a
				// partial set is never zipped.
				AELoadbalancerUtil.getInstance().invokeLoadbalancerRobocopyProcess(name,command);  
				
				//Taking copy of the files in the access_logs folder
				copyOlderNginxLogs(name,fromDirectoryPath,toDirectoryPath,"access_logs");
				
				//Taking copy of the files in the error_logs folder
				copyOlderNginxLogs(name,fromDirectoryPath,toDirectoryPath,"error_logs");
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception : ", e);
				deleteNgixLogs();
			}
		}
	}
	
	/*
	 * Method is to copy the older access or error logs, ordered by last modified time, into the SDP app server
	 */
	private void copyOlderNginxLogs(String name,String fromDirectoryPath,String toDirectoryPath,String logName) throws Exception
	{
		// Copies the files of the access_logs or error_logs subfolder straight into the target
		// folder, without recreating the subfolder.
		fromDirectoryPath = fromDirectoryPath + File.separator + logName; 
		File fromDirectoryFile = new File(fromDirectoryPath);
		if(fromDirectoryFile.exists() && fromDirectoryFile.isDirectory())
		{
			Map<Long,String> logsLastModifiedDetails = new HashMap<Long,String>();
			// Names are grouped by last-modified time and names sharing a time are joined with a
			// space, e.g. a.log and c.log both at 100 give "a.log c.log".
			for(File f: fromDirectoryFile.listFiles())
			{
				String sameTimeNames = logsLastModifiedDetails.get(f.lastModified());
				logsLastModifiedDetails.put(f.lastModified(), sameTimeNames == null ? f.getName() : sameTimeNames + " " + f.getName());
			}
			if(logsLastModifiedDetails.size() > 0)
			{
				// Nothing is run for an empty subfolder; otherwise one robocopy command carries
				// every file name.
				String command = "robocopy \"" + fromDirectoryFile + "\" \"" + toDirectoryPath + "\" /NJH /NJS /R:3 /W:5";
				//sorting keys
				SortedSet<Long> keys = new TreeSet<Long>(logsLastModifiedDetails.keySet());
				// The TreeSet orders times ascending, so names are appended oldest first, e.g.
				// b.log at 50 precedes a.log and c.log at 100.
				for (Long key : keys) {
				    command += " " + logsLastModifiedDetails.get(key);
				}
				AELoadbalancerUtil.getInstance().invokeLoadbalancerRobocopyProcess(name,command);
			}
		}
	}
	
	/*
	 * Method is used to invoke notifyToOtherAppServer
	 */
	private void createSystemInfoFileForSecondaryServers() throws Exception
	{
		// Only servers with status CONNECTED are notified, which is narrower than the CONNECTED or
		// DISCONNECTED set used for copying.
		if(AELoadbalancerUtil.getInstance().isEnabled())
		{
			DataObject dObject = AELoadbalancerUtil.getInstance().getAllOtherServersDO();
			if(dObject != null && dObject.containsTable("LoadbalancerAppServerDetails"))
			{
				Long fromServerID = AELoadbalancerUtil.getInstance().getCurrentServerID();
				Row rowObj = null;
				Long toServerID = null;
				Iterator<?> it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), AELoadbalancerUtil.getInstance().getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL));
				while(it.hasNext())
				{
					rowObj = (Row) it.next();
					toServerID = rowObj.getLong("ID");
					// Each peer receives a generate_support_log notification addressed by its
					// protocol, name and port, carrying this server's ID as sender and the peer's
					// ID as target.
					AELoadbalancerUtil.getInstance().notifyToOtherAppServer("generate_support_log", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), null, null, false, fromServerID, toServerID);
				}
			}
		}
	}
	
}//end of class
