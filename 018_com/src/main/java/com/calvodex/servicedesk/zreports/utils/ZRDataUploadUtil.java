/*
 * Syncs service desk data into a remote reports database through the ReportClient library and an
 * external upload tool kept under the server's zreports/uploadtool directory. A singleton holds
 * the shared state: a lazily built static client, plus the status-file path and clear list handed
 * to the log reader task. Settings live in ZohoReportsConfiguration (cached, with the ATKey
 * encoded), run status in ZRDynamicValuesInfo, and pending changes in PendingUploadRecords.
 * dataPopulation either seeds the remote copy or sends batched deletes and changes, launches the
 * tool and schedules the log reader. Failures go through stopUploadActivities, which suspends
 * tasks, logs and mails.
 */
package com.calvodex.servicedesk.zreports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ChangeDBServer;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.zoho.client.report.PlanInfo;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.ShareInfo;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.zreports.ZRDataRecorder;
import com.calvodex.servicedesk.zreports.ZRDataUploadConstant;
import com.calvodex.servicedesk.zreports.controller.ZRConfigurationController;
import com.calvodex.servicedesk.zreports.form.ZRConfigurationDefForm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.resource.security.SecureIdentityLoginModule;

public class ZRDataUploadUtil{
	private Logger logger =  Logger.getLogger(ZRDataUploadUtil.class.getName());
	/**
	 * Single shared instance created by getInstance; the static fields that getInstance fills are
	 * set only on that first call.
	 */
	private static ZRDataUploadUtil zrUtil = null;
	private static ZRConfigurationController zrController = null;
	/**
	 * Path of the upload status file and the per-module clear list from the latest
	 * invokeDataUploadTool run; the log reader reads them through getLogFileName and getClearList,
	 * and each new run overwrites them.
	 */
	private String logFile = null;
	private HashMap clearList = null;
	private String strUploadInvokedTime = null;
	private static String serverDir = null;
	/**
	 * Share information from the last fetchAndUpdateZRSharedUsers call.
	 */
	private ShareInfo sinfo = null;
	private String uploadType = null;
	/**
	 * Flags kept on the singleton for callers of setReAttemptStatus and setLogCheckerMinutes;
	 * nothing in this class reads them itself.
	 */
	private Boolean reAttemptStatus = Boolean.FALSE;
	private int logCheckerMinutes = 0;
	private static SDResourceBundle bnd = null;
	/**
	 * Client shared by every instance method. getReportClient builds it lazily, and
	 * initializeReportClient replaces it each time it runs, including during credential checks
	 * made with explicit values.
	 */
	private static ReportClient reportClient  = null;
	/**
	 * Set once the sync-failure notice has gone out, so isRegularUploadSyncing sends it only once;
	 * cleared again when a recent successful sync is seen.
	 */
	private static boolean isNotificationSent = Boolean.FALSE;
	
	/**
	 * Lazily creates the singleton and, on that first call only, caches the server root directory,
	 * the controller and the default resource bundle. Every file path in this class is built from
	 * serverDir, so the object must be obtained here before any method that touches the upload
	 * tool.
	 */
	public static ZRDataUploadUtil getInstance()throws Exception{
		if(zrUtil == null){
			
			zrUtil = new ZRDataUploadUtil();
			serverDir = SDDataManager.getInstance().getRootDir();
			zrController = ZRConfigurationController.getInstance();
			bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		return zrUtil;
	}
	

	/**
	 * Method to intialize ReportClient
	 * @param instanceRootUserATkey
	 * @param zrProxyDetails
	 * @throws Exception
	 */
	public void initializeReportClient(String instanceRootUserATkey,ProxySettingsForm zrProxyDetails) throws Exception{
		
		// Replaces the static client, so the new key applies to every later getReportClient
		// caller. The proxy is applied only when proxy details exist. The port string goes through
		// Integer.parseInt, so a non-numeric port throws NumberFormatException and leaves the
		// unproxied client in place.
		reportClient = new ReportClient(instanceRootUserATkey);
		
		if(zrProxyDetails != null && !zrProxyDetails.isEmpty()){
			
			logger.log(Level.FINE,"Inside saving the zoho reports configuration Data, the method is saveZRConfigDetails");
			reportClient.setProxy(zrProxyDetails.getProxyHost(), Integer.parseInt(zrProxyDetails.getProxyPort()), zrProxyDetails.getProxyUserName(),zrProxyDetails.getProxyPassword() , "BOTH");
		}
	}
	
	/**
	 * Returns ReportClient configured instance
	 * @return ReportClient
	 * @throws Exception
	 */
	public ReportClient getReportClient() throws Exception{
		
		// Built only once, from the stored ATKey and the current proxy settings. Later changes
		// reach it only through initializeReportClient, which saveZRConfigDetails calls when a new
		// key is saved.
		if(reportClient == null){
			
			ReadOnlyMap<String, String> zrConfig = getZRConfiguredValues();
			String userAtKey = zrConfig.get("ATKey");
			initializeReportClient(userAtKey,ProxySettingsUtil.getInstance().getProxyDetails());
		}
		return reportClient;
	}
	/**
	 * Saving the zoho reports configuration details into the ZohoReportsConfiguration table
	 */
	public void saveZRConfigDetails(ZRConfigurationDefForm zrConfigForm) throws Exception{
		
		logger.log(Level.FINE,"Inside saving the zoho reports configuration Data, the method is saveZRConfigDetails");
		String everyDayType = null,rootUserEmailID=null,rootUserATKey=null,everyDayTime=null,everyDayHour=null;
		rootUserEmailID = zrConfigForm.getRootUserEmailID();
		rootUserATKey = zrConfigForm.getRootUserATKey();
		everyDayType = zrConfigForm.getEveryDayType();
		everyDayHour = zrConfigForm.getEveryDayHour();
		everyDayTime = zrConfigForm.getEveryDayTime();
		// Loads every configuration row and rewrites the ones the form sets. A null form value
		// leaves its row as it was, while an empty string, None or -1 clears it to null. Every row
		// is marked updated and saved in one update call at the end.
		SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
	    sq.addSelectColumn(new Column("ZohoReportsConfiguration", "*"));
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
	    Iterator zrconfig = daob.getRows("ZohoReportsConfiguration");
	    while (zrconfig.hasNext()) {
            Row row = (Row)zrconfig.next();
            String param_name = (String)row.get("PARAM_NAME");
            // Email and key compare with the empty string to tell "clear this value" apart from
            // "not submitted" (null).
            if(rootUserEmailID != null && param_name.equalsIgnoreCase("EmailID")){
            	 if("".equalsIgnoreCase(rootUserEmailID)){
     	        	row.set("PARAM_VALUE", null);
     	        }else{
     	        	row.set("PARAM_VALUE", rootUserEmailID);
     	        }
            }else if(rootUserATKey != null && param_name.equalsIgnoreCase("ATKey")){
            	if("".equalsIgnoreCase(rootUserATKey)){
    	        	row.set("PARAM_VALUE", null);
    	        }else{
    	        	// The client is rebuilt with the plain key before the key is encoded for
    	        	// storage; getZRConfiguredValues decodes it on read.
    	        	initializeReportClient(rootUserATKey,ProxySettingsUtil.getInstance().getProxyDetails());
    	        	rootUserATKey = SecureIdentityLoginModule.encode(rootUserATKey);
    	        	row.set("PARAM_VALUE", rootUserATKey);
    	        }
            }else if(zrConfigForm.getEveryDayType() != null && param_name.equalsIgnoreCase("EveryDay")){
            	if("At".equalsIgnoreCase(everyDayType)){
            		if("None".equalsIgnoreCase(everyDayTime)){
            			everyDayType = null;
            		}else{
            			everyDayType = "E:@"+everyDayTime;
            		}
            	}else if("Repeat".equalsIgnoreCase(everyDayType)){
            		if("None".equalsIgnoreCase(everyDayHour)){
            			everyDayType = null;
            		}
            		else{
            			everyDayType = "E:"+everyDayHour;
            		}
            	}
            	 row.set("PARAM_VALUE", everyDayType);
            }else if(zrConfigForm.getFromDate() != null && param_name.equalsIgnoreCase("FromDate")){
            	
            	long fromDate = zrConfigForm.getFromDate();
            	//if fromDate value is -1, then we wll consider it as None
            	if(fromDate == -1){
            		row.set("PARAM_VALUE", null);
            	}else{
            		row.set("PARAM_VALUE", fromDate);
            	}
            }else if(zrConfigForm.getRetentionPolicyMonth() != null && param_name.equalsIgnoreCase("EveryMonth")){
            	
            	// Retention months are stored as given, for example 3. None clears the value, and
            	// cleanUpRecordsInZohoReports then does nothing.
            	String month = zrConfigForm.getRetentionPolicyMonth();
            	if("None".equalsIgnoreCase(month)){
            		row.set("PARAM_VALUE", null);
            	}else{
            		row.set("PARAM_VALUE", month);
            	}
            }
            daob.updateRow(row);
     }
	 ResourcesUtil.getInstance().getPersistenceRemote().update(daob);
	}
	
	/**
	 * Method to update proxy details in common_params.conf file of the upload tool
	 * @param zrProxyConfig
	 * @throws Exception
	 */
	public void updateProxyInUploadTool(ProxySettingsForm zrProxyConfig) throws Exception{
		
		// Rewrites common_params.conf in place. The whole file is read first, and any line
		// containing a proxy key name is replaced by KEY=value, so writing starts only after a
		// complete read and a read failure leaves the file untouched. USEPROXY is always forced to
		// true. Lines keep their order and each ends in a newline.
		BufferedReader bfr = null;
		String line = null;
		String content = null;
		
		try{
			bfr = new BufferedReader(new FileReader(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"common_params.conf"));
			while((line = bfr.readLine()) != null){
				if(line.contains("USEPROXY")){
					line = "USEPROXY=true";
				}else if(line.contains("PROXYHOST")){
					line = "PROXYHOST="+zrProxyConfig.getProxyHost();
				}else if(line.contains("PROXYPORT")){
					line = "PROXYPORT="+zrProxyConfig.getProxyPort();
				}else if(line.contains("PROXYUSERNAME")){
					line = "PROXYUSERNAME="+zrProxyConfig.getProxyUserName();
				}else if(line.contains("PROXYPASSWORD")){
					line = "PROXYPASSWORD="+zrProxyConfig.getProxyPassword();
				}
				
				if(content == null){
					content = line + "\n";
				}
				else{
					content = content + line + "\n";
				}
			}
		}catch(Exception e){
			throw new Exception("Exception in reading the content from the common_params.conf"+e.getMessage());
		}finally{
			if(bfr != null){
				bfr.close();
			}
		}
		FileWriter fw = null;
		try{
			// FileWriter empties the file as it opens, then writes the rebuilt content in one
			// call.
			fw = new FileWriter(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"common_params.conf");
			fw.write(content);
		}catch(Exception e){
			throw new Exception("Exception in writing the common_params.conf"+e.getMessage());
		}finally{
			if(fw != null){
				fw.close();
			}
		}
	}
	
	
	/**
	 * Method to update the current timezone code in common params conf 
	 * @throws Exception
	 */
	public void updateTimeZoneCodeInZRUploadTool() throws Exception{
		
		// Same read-then-rewrite pattern as updateProxyInUploadTool. It sets the
		// ZOHO_IMPORT_TIMEZONE line to the server's default zone ID (for example Europe/Berlin),
		// not the user's zone used elsewhere in this class.
		BufferedReader bfr = null;
		String line = null;
		String content = null;
		
		try{
			bfr = new BufferedReader(new FileReader(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"common_params.conf"));
			while((line = bfr.readLine()) != null){
				if(line.contains("ZOHO_IMPORT_TIMEZONE")){
					line = "ZOHO_IMPORT_TIMEZONE="+TimeZone.getDefault().getID();
				}
				
				if(content == null){
					content = line + "\n";
				}
				else{
					content = content + line + "\n";
				}
			}
		}catch(Exception e){
			throw new Exception("Exception in reading the content from the common_params.conf"+e.getMessage());
		}finally{
			if(bfr != null){
				bfr.close();
			}
		}
		FileWriter fw = null;
		try{
			fw = new FileWriter(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"common_params.conf");
			fw.write(content);
		}catch(Exception e){
			throw new Exception("Exception in writing the common_params.conf"+e.getMessage());
		}finally{
			if(fw != null){
				fw.close();
			}
		}
	}
	
	/**
	 * The following method is to schedule the zr upload tool.
	 * @param zrConfigForm
	 */
	public void saveZRSchedule(ZRConfigurationDefForm zrConfigForm) throws Exception{
		
		Date startTime = null;
		Long time_period = 0L;
		String dayType = zrConfigForm.getEveryDayType();
		String dayTime = zrConfigForm.getEveryDayTime();
		String dayHour = zrConfigForm.getEveryDayHour();
		int scheduleHour;
		String startDateStr = null;
		Boolean resumeTask = false;
		// The calendar starts at the current time in the current user's zone (getZRTimeStamp); the
		// task period is counted in hours.
		GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
		String timeUnit = "Hours";
		
		// Repeat with hour 6 resumes the task every 6 hours, starting now. At with time 14 moves
		// the calendar back one day when 14 is not earlier than the current hour, then sets
		// 14:00:00, and repeats every 24 hours. Any other combination, including None, suspends
		// the task.
		if("Repeat".equalsIgnoreCase(dayType) && !"None".equalsIgnoreCase(dayHour)){
			time_period = Long.parseLong(zrConfigForm.getEveryDayHour());
			resumeTask = true;
		}else if("At".equalsIgnoreCase(dayType) && !"None".equalsIgnoreCase(dayTime)){
			scheduleHour = Integer.parseInt(zrConfigForm.getEveryDayTime());
			if(scheduleHour >= cal.get(Calendar.HOUR_OF_DAY)){
				cal.add(Calendar.DAY_OF_WEEK, -1);
			}
			cal.set(Calendar.HOUR_OF_DAY, scheduleHour);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			startTime = cal.getTime();
			resumeTask = true;
			time_period = 24L;
		}
		
		if(resumeTask){
			// The start string is formatted from the calendar itself, so Repeat starts at the
			// current time and At starts at the adjusted hour.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			startDateStr = sdf.format(cal.getTime());
			AdminUtil.getInstance().resumeTask("ZRScheduleDataUploaderTemplate",startDateStr, time_period, timeUnit);
		}else{
			AdminUtil.getInstance().suspendTask("ZRScheduleDataUploaderTemplate");
		}
	}

	/**
	 * Suspends the cleanup task when the retention month is None. Otherwise it resumes the task
	 * starting now in the user's zone, passing no period or unit.
	 */
	public void saveZRRetentionSchedule(ZRConfigurationDefForm zrConfigForm) throws Exception{
		
		String startDateStr = null;
		String month = zrConfigForm.getRetentionPolicyMonth();
		
		if("None".equalsIgnoreCase(month)){
			AdminUtil.getInstance().suspendTask("ZRCleanUpScheduleTemplate");
		}else{
			GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			startDateStr = sdf.format(cal.getTime());
			AdminUtil.getInstance().resumeTask("ZRCleanUpScheduleTemplate", startDateStr, null, null);
		}
	}
	/**
	 * The following method is to set the configured zoho reports details to the zoho reports configuration form
	 * @param zrConfigForm
	 */
	public void setZRConfiguredValues(ZRConfigurationDefForm zrConfigForm,ReadOnlyMap<String, String> zrConfigMap) throws Exception{
		
		String fromDate = null;
		// Fills the form from the cached configuration map, and a missing FromDate becomes -1, the
		// form's None value. EveryDay is parsed back: E:@14 splits on @ into E: and 14, giving At
		// 14; E:6 splits on : into E and 6, giving Repeat every 6. A null or None value leaves the
		// schedule fields untouched.
		zrConfigForm.setDataBaseID(zrConfigMap.get("DBID"));
		zrConfigForm.setRootUserEmailID(zrConfigMap.get("EmailID"));
    	zrConfigForm.setRootUserATKey(zrConfigMap.get("ATKey"));
		fromDate = zrConfigMap.get("FromDate");
		zrConfigForm.setRetentionPolicyMonth(zrConfigMap.get("EveryMonth"));
    	if(fromDate == null)
    	{
    	  zrConfigForm.setFromDate(-1L);	
    	}
    	else
    	{
    		zrConfigForm.setFromDate(Long.parseLong(fromDate));
    	}
    	String dayType = zrConfigMap.get("EveryDay");
    	if(dayType != null && !dayType.equalsIgnoreCase("None")){
    		if(dayType.contains("@")){
    			zrConfigForm.setEveryDayType("At");
    			StringTokenizer st = new StringTokenizer(dayType,"@");
    			st.nextElement();
    			zrConfigForm.setEveryDayTime((String)st.nextElement());
    		}else{
    			zrConfigForm.setEveryDayType("Repeat");
    			StringTokenizer st = new StringTokenizer(dayType,":");
    			st.nextElement();
    			String ss = (String)st.nextElement();
    			zrConfigForm.setEveryDayHour(ss);
    		}
    	}
	}
	
	/**
	 * Get the zoho reports configured values from Coniguration table.
	 * @return
	 * @throws Exception
	 */
	public ReadOnlyMap<String, String> getZRConfiguredValues() throws Exception{
		
		List tableNames = new ArrayList();
		tableNames.add("ZohoReportsConfiguration");
		// Served from the cache under ZRCONFIGURATION, registered against the
		// ZohoReportsConfiguration table. On a miss or an empty map the table is read and the
		// result is cached.
		ReadOnlyMap<String, String> readMap = (ReadOnlyMap<String, String>)CacheUtil.getFromCache("ZRCONFIGURATION", tableNames, true);
		
		if(readMap == null || readMap.isEmpty())
		{
			SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		    sq.addSelectColumn(new Column("ZohoReportsConfiguration", "*"));
			DataObject newDaob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			HashMap zrConfigData = new HashMap();
		    Iterator zr = newDaob.getRows("ZohoReportsConfiguration");
		    while (zr.hasNext()) {
	            Row row = (Row)zr.next();
	            // The ATKey is stored encoded and is decoded here, so callers of this map see the
	            // plain key. If decoding fails, the key is put into the map as null and the
	            // failure is only printed.
	            if(((String)row.get("PARAM_NAME")).equalsIgnoreCase("ATKey") && row.get("PARAM_VALUE")!= null){
	            	String value = null;
	            	try{
		            	value = new String((char[]) SecureIdentityLoginModule.decode((String)row.get("PARAM_VALUE")));
	            		zrConfigData.put(row.get("PARAM_NAME"),value);
	            	}
	            	catch(Exception e){
	            		e.printStackTrace();
	            		zrConfigData.put(row.get("PARAM_NAME"),null);
	            	}
	            }else{
	            	zrConfigData.put(row.get("PARAM_NAME"),row.get("PARAM_VALUE"));
	            }
		    }
		    readMap = new com.calvodex.servicedesk.common.ReadOnlyMap(zrConfigData);
		    CacheUtil.addToCache("ZRCONFIGURATION", readMap, tableNames);
		}
		return readMap;
	}
	/**
	 * populating database for the first time after saving the configured details in zoho reports
	 * @throws Exception
	 */
	public void initialDataPopulation(long fromDate)throws Exception{
		
		String atKey=null,dbID=null;
		// The steps run in order. The query template is reset, proxy values are pushed into the
		// tool's conf, and the remote database is created if needed. Only then is the query
		// rewritten for fromDate and the tool launched.
		ReadOnlyMap<String, String> zrConfigData = getZRConfiguredValues();
		atKey = zrConfigData.get("ATKey");
		dbID = zrConfigData.get("DBID");
		
		copyDatabase_Sql_QueryXMlFile();// copy the sql query xml file
		
		//update proxy setting in common_params.conf of the upload tool
		ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
		
		// An empty proxy host means no proxy, so the tool's conf is left alone.
		if(!"".equals(proxyForm.getProxyHost())){
			updateProxyInUploadTool(proxyForm);
		}
		//creating the database by copying it
		if(dbID == null || "".equalsIgnoreCase(dbID)){
			// A new remote database is copied only when no DBID is stored, and any earlier
			// database with the fixed name is deleted first. The new id is then saved, the default
			// 12-hour schedule is enabled and the tool's time zone is set.
			if(zrConfigData.get("DBID") == null){
				deleteZRDataBase(zrConfigData);//delete the previously created analytics database, if any
				dbID = copyDatabase(zrConfigData);
			}
			updateZReportsConfigurationDetails("UserDBInfo","DBID",dbID);
			enableDefaultZRScheduleDataUpload();//enable the default schedule data upload service with 12 hours period
			updateTimeZoneCodeInZRUploadTool();//update timezone code in upload tool conf
		}
		
		//modifying the sql query file
		if(dbID != null && !"".equalsIgnoreCase(dbID)){
			// A fromDate of -1 means None: the database is set up but nothing is uploaded.
			// Otherwise the initial query is rewritten for that date, every pending record is
			// dropped, and the tool runs with a null clear list.
			if(-1 != fromDate){
				ZRQueryFormationUtil.getInstance().modifyInitialDataPopulationQuery(fromDate);
		 		ZRDataUploadUtil.getInstance().removeAllPendingUploadRecords();
		 		invokeDataUploadTool(null);
			}
		}
	}
	
	/**
	 * Resumes the uploader task with no start, period or unit whenever a schedule time is given; a
	 * null time does nothing.
	 */
	public void enableConfiguredZRScheduleDataUpload(String scheduleTime) throws Exception{
		
		if(scheduleTime != null){
			AdminUtil.getInstance().resumeTask("ZRScheduleDataUploaderTemplate",null, null, null);
		}
	}
	
	/**
	 * Resumes the uploader every 12 hours starting now and stores the matching E:12 value, so the
	 * form later shows Repeat every 12.
	 */
	public void enableDefaultZRScheduleDataUpload() throws Exception{
		
		String startDateStr = null;
		Long time_period = 12L;
		GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		startDateStr = sdf.format(cal.getTime());
		String timeUnit = "Hours";
		
		AdminUtil.getInstance().resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
		updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:12");
	}
	
	private void copyDatabase_Sql_QueryXMlFile()throws Exception{
		
		// Resets database_sql_queries.xml to the content of database_sql_queries_copy.xml. The
		// output stream empties the target as it opens, then transferFrom copies the whole source
		// from position 0. Both channels are closed in finally.
		FileChannel inputChannel = new FileInputStream(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries_copy.xml").getChannel();
		FileChannel outputChannel = new FileOutputStream(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries.xml").getChannel();
		File backupFile = new File(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries_copy.xml");
		if(backupFile.exists())
		  {
			try 
			  {
				outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			  } 
			catch (Exception e) 
			  {	
					throw new Exception("Exception in renaming the file database_sql_queries_copy.xml to database_sql_queries.xml"+e.getMessage());	
			  }
			finally 
			{
				inputChannel.close();
				outputChannel.close();
			}
		  }
	}
	/**
	 * Runs the initial data population when requested from the form, otherwise the regular (modified) data population.
	 * @throws Exception
	 */
	public void dataPopulation(ObjectStore os) throws Exception{
		// Marks the tool Running first. If Form_Upload is present, this is a form-requested
		// initial sync, and From_Date must then hold a Long, as scheduleZRDataPopulation stores
		// it. Otherwise the scheduled regular sync runs.
		zrController.setZRToolRunningStatus("Running");
		 long fromDate=0;
		 if(os.getObject("Form_Upload")!=null)
		 {
			fromDate =(Long)os.getObject("From_Date");
			
			 //initial data population
			zrController.setUploadType("Initial");
			 initialDataPopulation(fromDate);
			
		 }
		 else
		 {
			 modifiedDataPopulation();
			 zrController.setUploadType("Regular");
		 }
	}
	
	/**
	 * Checks for the modified as well as deleted records and apply the delete operation in ZohoReports and (re)upload the modified data to ZohoReports. 
	 */
	public void modifiedDataPopulation() throws Exception{
		// Caps each module's batch per operation kind at RegularSyncRecords, defaulting to 10000.
		// With RegularSyncRecords 500, at most 500 adds/updates and 500 deletes are read for each
		// module.
		ReadOnlyMap<String, String> configData = getZRConfiguredValues();
		int recordsRange = 10000;
		if(configData.get("RegularSyncRecords") != null && !"".equalsIgnoreCase(configData.get("RegularSyncRecords"))){
			recordsRange =  Integer.parseInt(configData.get("RegularSyncRecords"));
		}
		// Runs only when a remote database id exists and the tool's
		// database_connection_params.conf names a DBTYPE. Otherwise the failure is logged and all
		// sync activity is stopped with a notification.
		if(configData.get("DBID") != null && isDBCredentialsConfigured()){
			logger.log(Level.FINE,"Inside modifiedDataPopulation......");
			ReadOnlyMap<Long, String> module = ZRDataRecorder.getInstance().getModules();
			HashMap modifiedRecords = new HashMap();
			HashMap deletedRecords = new HashMap();
			HashMap moduleValues = new HashMap();
			HashMap clearModifiedList = new HashMap();
			HashMap clearDeletedList = new HashMap();
			Set s = module.entrySet();
			Iterator i = s.iterator();
			Vector modifiedValues = null;
			Vector deleteValues = null;
			while(i.hasNext()){
				Map.Entry map1 = (Map.Entry) i.next();
				Long moduleID = (Long)map1.getKey();
				String moduleName = (String)map1.getValue();
				
				// Three module names carry a ZR prefix that is stripped here; the stripped names
				// match the remote table names used in invokeDeleteOperation.
				if(moduleName.equalsIgnoreCase("ZRRequest")){
					moduleName = "Request";
				}
				if(moduleName.equalsIgnoreCase("ZRTasks")){
					moduleName = "Tasks";
				}
				if(moduleName.equalsIgnoreCase("ZRWorkLog")){
					moduleName = "WorkLog";
				}
			    // Each result goes into two maps: by module name for the remote side, and by
			    // module id together with the batch's ClearListTime for clearing
			    // PendingUploadRecords. Modules with no rows are left out of both.
			    HashMap modifiedList = getAddedAndModifiedRecords(moduleID, recordsRange);
			    modifiedValues = (Vector) modifiedList.get("Values");
			    if(modifiedValues.size() != 0){
				    modifiedRecords.put(moduleName, modifiedValues);
			    	clearModifiedList.put(moduleID, modifiedList);
			    }
			    HashMap deletedList = getDeletedList(moduleID, recordsRange);
			    deleteValues = (Vector) deletedList.get("Values");
			    if(deleteValues.size() != 0){
				    deletedRecords.put(moduleName, deleteValues);
			    	clearDeletedList.put(moduleID, deletedList);
			    }
			}
			
			// Deleted rows are cleared right after the remote delete calls return. Added and
			// modified rows are not cleared here; they are passed on in clearModifiedList for the
			// log reader.
			if(deletedRecords.size() != 0){
				invokeDeleteOperation(deletedRecords,configData);//Invoke deleteData to delete the records which all are deleted from servicedesk
				clearProcessedRecords(clearDeletedList);//To clear the deleted records from the table
			}
	
			if(modifiedRecords.size() != 0){
				ZRQueryFormationUtil.getInstance().updateModifiedDataPopulationQuery(modifiedRecords);//Applying the modified query in the sql query template file for the newly added / modified records
				invokeDataUploadTool(clearModifiedList);//Invoke the UploadFromDB tool to upload data to ZohoReports, passing the list of records to be cleared
			}
			else{
				// With nothing to upload, the sync counts as successful at once: the last sync
				// time is recorded as epoch milliseconds and the status is set to Success.
				ZRDataUploadUtil.getInstance().updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", ZRDataUploadUtil.getInstance().getCurrentTime());
				zrController.setZRToolRunningStatus("Success");
			}
		}
		else{
			ServiceDeskUtil.getInstance().populateErrorLog("Zreports", "Regular data sync schedule is stopped due to the database is not copied or DBCredentials are not copied in Zoho reports", "");
			String description = bnd.getString("sdp.admin.zreports.modified.datapopulation.notstarted.notification.description");
			String errorMessage = "Regular data sync schedule is stopped due to the database is not copied or DBCredentials are not copied in Zoho reports";
			stopUploadActivities(true,description,errorMessage);
		} 
	}
	
	/**
	 * Call the UploadFromDB.sh file to upload the newly added / updated records to ZohoReports.
	 * @param clearList
	 * @throws Exception
	 */
	public void invokeDataUploadTool(HashMap clearList) throws Exception{
		
		// Credentials are checked against the remote service first. Invalid ones throw the
		// localized invalid-credentials message, and nothing is launched.
		if(isValidZohoReportsCredentials()){
			try{
				
				Process p = null;
				ReadOnlyMap<String, String> configData = getZRConfiguredValues();
				String rootUserEmailID = configData.get("EmailID");
				String rootUserATKey = configData.get("ATKey");
				
				
				String logFile = serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"uploadstatus"+File.separator+"uploadstatus.xml";
				String uploadTool = serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+"UploadFromDB.sh";
				
				if(System.getProperty("os.name").indexOf("Windows")!= -1)
				{
					uploadTool = serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+"UploadFromDB.bat";
				}
				File lFile = new File(logFile);
				
				// The previous run's status file is deleted so the log reader cannot read old
				// results; if it cannot be deleted, the upload is refused.
				if(lFile.exists())
				{
					if(!lFile.delete())
					{
						throw new Exception("Unable to delete the uploadstatus.xml, the location of the log file is "+lFile.getName()+"]");
					}
				}
				
				File f = new File(uploadTool);
				
				if(!f.exists()){
					throw new Exception("UploadFromDB.sh / UploadFromDB.bat file not found ["+f.getName()+"]");
				}
				
				// The log checker count restarts at 0 for the new run.
				zrController.setLogCheckerCount(0);
				
				// On Windows the script runs through cmd.exe, which reparses its arguments, so the
				// email and key pass through checkWindowsArgument. Elsewhere the script is
				// executed directly with an argument array and no shell.
				if(System.getProperty("os.name").indexOf("Windows") != -1)
				{
			    	String cmd[] = new String[6];
			    	cmd[0] = "cmd.exe";
			    	cmd[1] = "/c";
			    	cmd[2] = uploadTool;
			    	cmd[3] = checkWindowsArgument(rootUserEmailID);
			    	cmd[4] = "-A";
			    	cmd[5] = checkWindowsArgument(rootUserATKey);
					p = Runtime.getRuntime().exec(cmd);
				}
				else
				{
					String cmd[] = new String[4];
					cmd[0] = uploadTool;
					cmd[1] = rootUserEmailID;
				    cmd[2] = "-A";
				    cmd[3] = rootUserATKey;
				    p = Runtime.getRuntime().exec(cmd);
				}
				
				String line = null;
				// The tool's output is read only up to the line Executing query #1, which shows
				// the tool got as far as running queries. If the output ends first, the loop stops
				// at end of stream and the log reader is still scheduled. The rest of the run is
				// followed through the status file by the log reader task.
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while ((line = reader.readLine()) != null) {
					if(line.contains("Executing query #1")){
						break;
					}
				}
				reader.close();
				
				scheduleZRDataUploadLogReader(logFile,clearList,rootUserEmailID);
				
			}catch(Exception e){
				// Any failure is rethrown as a plain Exception that carries only the message.
				e.printStackTrace();
				throw new Exception(e.getMessage());
			}
		}
		else{
			throw new Exception(bnd.getString("sdp.admin.zreports.invalid.credentials"));
		}
	}
	
	/**
	 * Returns the given value as an argument for the cmd.exe command line, rejecting characters that cmd.exe would interpret.
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private static String checkWindowsArgument(String value) throws Exception{
		// String.valueOf turns null into the text null, so a null value passes as that word.
		// Whitespace or any of & | < > ^ " % ! ( ) throws. For example, an email containing a
		// space is rejected instead of being split into two arguments.
		String arg = String.valueOf(value);
		for(int i = 0; i < arg.length(); i++){
			char c = arg.charAt(i);
			if(Character.isWhitespace(c) || "&|<>^\"%!()".indexOf(c) != -1){
				throw new Exception("Invalid character in the upload tool argument");
			}
		}
		return arg;
	}
	
	/**
	 * Delete database from zohoReports
	 * @param zrConfig
	 * @throws Exception
	 */
	public void deleteZRDataBase(ReadOnlyMap<String, String> zrConfig) throws Exception{
		// Deletes the remote database with the fixed name under the stored root email, skipping
		// the system table check. A ServerException with error code 7103 is ignored and the method
		// returns normally; every other failure is rethrown as a plain Exception.
		HashMap config = new HashMap();
		String atKey = zrConfig.get("ATKey");
		ReportClient reportClient = getReportClient();
		String rootUserEmailId = ZRDataUploadUtil.getInstance().getZReportsConfigDetails("EmailID");
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
		try
		{
			  reportClient.deleteDatabase(reportClient.getURI(rootUserEmailId), "ME ServiceDesk Plus Analytics",config);
			  ServiceDeskUtil.getInstance().populateSystemLog("ZReports", "Zreports_Integ", "Zoho Reports Integration removed successfully", "INFO", 2, 4);
		}
		catch(ServerException e)
		{
			int errCode = e.getErrorCode();
			if(errCode != 7103){
				throw new Exception(e.getMessage());
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Deleting the zoho reports analytics database and removing configured details from the zoho reports configuration table.
	 * @throws Exception
	 */
	public void removeConfigurationDetails(ZRConfigurationDefForm zrConfigForm,ReadOnlyMap<String, String> zrConfig) throws Exception{
		
		// The remote database is deleted first; if that throws, no local setting is cleared.
		deleteZRDataBase(zrConfig);//Delete database from zohoreports UI
		
		//Removing configuration details from zohoReports Configuration Table
		zrConfigForm.setRootUserATKey("");
		zrConfigForm.setRootUserEmailID("");
		zrConfigForm.setEveryDayType("None");
		zrConfigForm.setRetentionPolicyMonth("None");
		zrConfigForm.setFromDate(-1L);
		saveZRConfigDetails(zrConfigForm);
		
		//Removing database details from zohoreports Dynamic values table
		removeZReportsDynamicValueLogDetails();
		
		updateZReportsConfigurationDetails("UserDBInfo","DBID",null);
		
		// RECORDID not null matches every pending row, so the whole PendingUploadRecords table is
		// emptied before the uploader, log reader and cleanup tasks are suspended.
		Criteria c = new Criteria(Column.getColumn("PendingUploadRecords","RECORDID"),null,QueryConstants.NOT_EQUAL);
		DataAccessUtil.getInstance().delete(c);
	    AdminUtil.getInstance().suspendTask("ZRDataUploadLogReaderTemplate");
	    AdminUtil.getInstance().suspendTask("ZRScheduleDataUploaderTemplate");
	    AdminUtil.getInstance().suspendTask("ZRCleanUpScheduleTemplate");
	}
	
	/**
	 * Copies the template database in zohoreports and returns the id of the new database
	 * @throws Exception
	 */
	private String copyDatabase(ReadOnlyMap<String, String> zrConfigData) throws Exception
	{
		// Copies the template database named by TPLT_EmailID and TPLT_DBKey, without its data,
		// under the fixed analytics name. The remote service returns the new database id, which
		// the caller stores as DBID.
		ReportClient reportClient = getReportClient();
	
		HashMap config = new HashMap();
		
		config.put("ZOHO_COPY_DB_KEY", zrConfigData.get("TPLT_DBKey"));
        config.put("ZOHO_DATABASE_NAME", "ME ServiceDesk Plus Analytics");
        config.put("ZOHO_DATABASE_DESC", bnd.getString("sdp.reports.zoho.com.for.uplaod.message"));
	    config.put("ZOHO_COPY_WITHDATA", false);
	    config.put("ZOHO_CREATEDBYSERVICE", "zdbintegsdp");
		
	    String dbID  = reportClient.copyDatabase(reportClient.getURI(zrConfigData.get("TPLT_EmailID").toString(), "ME ServiceDesk Plus Analytics").toString(), config).toString();
		return dbID;
	}
	
	/**
	 * Removes the successfully deleted records and updated records from Pending upload table
	 * @param clearList
	 * @throws Exception
	 */
	public void clearProcessedRecords(HashMap clearList) throws Exception{

		// Each entry maps a module id to the map built by getDeletedList or
		// getAddedAndModifiedRecords. A pending row is deleted only when it has one of those key
		// values, belongs to that module and has an OPERATIONTIME at or before the batch's
		// ClearListTime. A change to the same record logged after the batch was read therefore
		// stays pending.
		Set s = clearList.entrySet();
		Iterator i = s.iterator();
		Map.Entry map1 = null;
		HashMap deletedValues = null;
		String moduleID = null;
		Vector deletedList = null;
		while(i.hasNext()){
			map1 = (Map.Entry) i.next();
			moduleID = map1.getKey().toString();
			deletedValues = (HashMap) map1.getValue();
			deletedList = (Vector) deletedValues.get("Values");
			long clearListTime = (Long) deletedValues.get("ClearListTime");
			if(deletedList.size() != 0){
				Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "PKCOLUMNVALUE"),deletedList.toArray(), QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"),moduleID, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"),clearListTime, QueryConstants.LESS_EQUAL));
				ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
			}
		}
	}
	
	/**
	 * Remove all pending upload records from pending upload table
	 * @throws Exception
	 */
	public void removeAllPendingUploadRecords() throws Exception{
		
		// MODULEID not null selects every row in PendingUploadRecords.
		Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"),null, QueryConstants.NOT_EQUAL);
		DataAccess.delete(criteria);
	}
	
	/**
	 * Invoke and performs the deleting records in ZohoReports which are deleted from the servicedesk using the deleteds records to form the criteria
	 * @param deletedRecords
	 * @param zrConfigData
	 * @throws Exception
	 */
	private void invokeDeleteOperation(HashMap deletedRecords,ReadOnlyMap<String, String> zrConfigData) throws Exception{
		Set s = deletedRecords.entrySet();
		Iterator i = s.iterator();
		Map.Entry map1 = null;
		String moduleName = null;
		String criteria = null;
		String pk = null;
		String tableuri = null;
		Vector deletedList = null;
		while(i.hasNext()){
			map1 = (Map.Entry) i.next();
			moduleName = map1.getKey().toString();
			deletedList = (Vector) map1.getValue();
			// Each module's key list is turned into SQL-style text: a Vector printing as [11, 12]
			// becomes (11, 12), and an empty list stays (0).
			pk = "(0)";
			ReportClient reportClient = getReportClient();
			HashMap config = new HashMap();
			config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
			

				if(deletedList.size() != 0){
					pk = deletedList.toString();
					pk = pk.replace("[", "");
					pk = pk.replace("]","");
					pk = "(" + pk + ")";
				}
				// A deleted request also removes its Tasks and WorkLog rows using the same
				// RequestID list, and a deleted task removes its WorkLog rows by TaskID. Module
				// names other than these three are skipped.
				if("Request".equalsIgnoreCase(moduleName)){
					criteria = "RequestID in " +pk;
					tableuri = reportClient.getURI(zrConfigData.get("EmailID"), "ME ServiceDesk Plus Analytics",moduleName);
					reportClient.deleteData(tableuri, criteria, config);
					tableuri = reportClient.getURI(zrConfigData.get("EmailID"), "ME ServiceDesk Plus Analytics","Tasks");//Need to clear the corresponding tasks and worklog which are belongs to that request
					reportClient.deleteData(tableuri, criteria, config);
					tableuri = reportClient.getURI(zrConfigData.get("EmailID"), "ME ServiceDesk Plus Analytics","WorkLog");//Need to clear the corresponding worklog which belongs to that request
					reportClient.deleteData(tableuri, criteria, config);
				}
				else if("Tasks".equalsIgnoreCase(moduleName)){
					criteria = "TaskID in "+pk;
					tableuri = reportClient.getURI(zrConfigData.get("EmailID"), "ME ServiceDesk Plus Analytics",moduleName);
					reportClient.deleteData(tableuri, criteria, config);
					tableuri = reportClient.getURI(zrConfigData.get("EmailID"), "ME ServiceDesk Plus Analytics","WorkLog");//Need to clear the corresponding worklog which belongs to that task
					reportClient.deleteData(tableuri, criteria, config);
				}else if("WorkLog".equalsIgnoreCase(moduleName)){
					criteria = "ChargeID in"+pk;
					tableuri = reportClient.getURI(zrConfigData.get("EmailID"), "ME ServiceDesk Plus Analytics",moduleName);
					reportClient.deleteData(tableuri, criteria, config);
				}
		}
	}
	
	/**
	 * To get the delete operation details from the pending upload records table based on the module and range which we need to check.
	 * @param moduleID
	 * @param range
	 * @return
	 * @throws Exception
	 */
	private HashMap getDeletedList(Long moduleID,int range) throws Exception{
		
		// Reads the oldest delete operations of one module, at most range rows, sorted by
		// OPERATIONTIME ascending. ClearListTime ends up as the time of the last row read, the
		// newest in the batch, or 0 when none match; clearProcessedRecords uses it as the upper
		// bound.
		Vector modules=new Vector();
		HashMap moduleValues = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("PendingUploadRecords"));
		sq.setRange(new Range(0,range));
		SortColumn sortCln = new SortColumn(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"),true);
		sq.addSortColumn(sortCln);
		sq.addSelectColumn(new Column("PendingUploadRecords", "*"));
		
		Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"),ZRDataUploadConstant.OPERATION_DELETE,QueryConstants.EQUAL);
		criteria=criteria.and(new Criteria(Column.getColumn("PendingUploadRecords","MODULEID"),moduleID,QueryConstants.EQUAL));
		
		sq.setCriteria(criteria);
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Iterator md = daob.getRows("PendingUploadRecords");
		long clearListTime = 0L;
		while(md.hasNext()){
			Row row = (Row)md.next();
			modules.add(row.get("PKCOLUMNVALUE"));
			clearListTime = (Long) row.get("OPERATIONTIME");
		}
		
		moduleValues.put("Values", modules);
		moduleValues.put("ClearListTime", clearListTime);
		return moduleValues;
	}
	
	/**
	 * To get the newly added and modified records from the pending upload records table based on the module ID and range.
	 * @param moduleID
	 * @param range
	 * @return
	 * @throws Exception
	 */
	private HashMap getAddedAndModifiedRecords(Long moduleID,int range) throws Exception {
		
		// Same batching as getDeletedList, but for the add and update operations of one module.
		// The key values come back under Values and the newest operation time under ClearListTime.
		Vector modules=new Vector();
		HashMap moduleValues = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("PendingUploadRecords"));
		sq.addSelectColumn(new Column("PendingUploadRecords", "*"));
		sq.setRange(new Range(0,range));
		SortColumn sortCln = new SortColumn(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"),true);
		sq.addSortColumn(sortCln);
		Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"),ZRDataUploadConstant.OPERATION_ADD,QueryConstants.EQUAL);
		criteria=criteria.or(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"),ZRDataUploadConstant.OPERATION_UPDATE,QueryConstants.EQUAL));
		criteria=criteria.and(new Criteria(Column.getColumn("PendingUploadRecords","MODULEID"),moduleID,QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Iterator md = daob.getRows("PendingUploadRecords");
		int count = 0;
		long clearListTime = 0L;
		while(md.hasNext()){
			count++;
			Row row = (Row)md.next();
			modules.add(row.get("PKCOLUMNVALUE"));
			clearListTime = (Long) row.get("OPERATIONTIME");
		}
		
		moduleValues.put("Values", modules);
		moduleValues.put("ClearListTime", clearListTime);
		return moduleValues;
	}
	
	/**
	 * The following method is to return the time zone of the current user
	 * @return
	 * @throws Exception
	 */
	public  TimeZone getZRTimeStamp() throws Exception
	{
		// Uses the current user's zone. A null value or the literal text null falls back to the
		// server default, and unknown IDs passed to TimeZone.getTimeZone resolve to GMT.
		Long accountId = ServiceDeskUtil.getInstance().getUserId();
		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(accountId);
		// If time zone is null or unavailable fetch the default system time zone
		if(timeZoneCode == null || "null".equals(timeZoneCode))
		{
			TimeZone defaultTime = TimeZone.getDefault();
			timeZoneCode = defaultTime.getID();
		}
		TimeZone stamp = TimeZone.getTimeZone(timeZoneCode);
		return stamp;
	}
	/**
	 * Checks whether the database type is configured in the upload tool's database connection params.
	 * @throws Exception
	 */
	private boolean isDBCredentialsConfigured() throws Exception{
		
		// The tool counts as configured only when database_connection_params.conf exists and has a
		// non-empty DBTYPE property. A missing file or a bare DBTYPE= gives false.
		String fileDir = serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_connection_params.conf";
		File f = new File(fileDir);
		if(!f.exists()){
			return false;
		}
		else{
			Properties properties = new Properties();
			FileInputStream fis = new FileInputStream(fileDir);
			try{
				properties.load(fis);
			}finally{
				fis.close();
			}
			if(properties.getProperty("DBTYPE") == null){
				return false;
			}
			String dbType = properties.getProperty("DBTYPE");
				if(dbType == null || "".equalsIgnoreCase(dbType)){
					return false;
				}
				else{
					return true;
			}
		}
	}
	
	public void scheduleZRDataPopulation(long fromDate,boolean isInitialUpload) throws Exception{
		DataObject ws = null;
		// For an initial sync, the message carries Form_Upload and From_Date, the keys
		// dataPopulation reads, and the ZRInitialSync status is reset to false; a regular sync
		// adds nothing. In both cases the uploader workflow then runs at once through the
		// CommonActivities engine, without a transaction.
		WorkFlowMessage wfm = new WorkFlowMessage();
		ObjectStore os=wfm.getObjectStore(); 
		if(isInitialUpload){
			if(os==null){
				os= new ObjectStore();
				wfm.setObjectStore(os);
			}
			updateZReportsDynamicValueDetails("ZRInitialSync", "Status", "false");
			os.addObject("Form_Upload", "true");
			os.addObject("From_Date",fromDate);
		}
		WorkEngine we = ResourcesUtil.getInstance().getWorkEngine("CommonActivities");
    	we.initWorkFlowMessage("ZRScheduleDataUploaderTemplate", wfm);
    	we.executeWorkFlowWithoutTransaction(wfm);
    }
    
    /**
     * Stores the upload status file name and the list of processed records, then schedules the log reader task.
     * @param logFile
     * @param clearList
     * @throws Exception
     */
    private void scheduleZRDataUploadLogReader(String logFile,HashMap clearList,String emailId) throws Exception{
    	DataObject ws = null;
    	// Kept on the singleton for the log reader task, which is resumed right after; a later run
    	// overwrites both.
    	setLogFileName(logFile);//it set the filename value in the variable
    	setClearList(clearList);
    	scheduleZRDataUploadLogReader();
    }
    
	private void setLogFileName(String fileName){
		logFile = fileName;
	}
	
	public String getLogFileName(){
		return logFile;
	}
	
	private void setClearList(HashMap list){
		clearList = list;
	}
	
	public HashMap getClearList(){
		return clearList;
	}
	
	public void setReAttemptStatus(boolean status){
		reAttemptStatus = status;
	}
	
	public Boolean getReAttemptStatus(){
		return reAttemptStatus;
	}
	
	public void scheduleZRDataUploadLogReader() throws Exception{
		// Resumes the log reader task with no start time or period.
		AdminUtil.getInstance().resumeTask("ZRDataUploadLogReaderTemplate",null,null);
	}
	
	public String getCurrentTime() throws Exception{
		// getTimeInMillis counts from the epoch whatever the calendar's zone, so the result equals
		// the current epoch milliseconds, returned as a string.
		GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
		String curTime = String.valueOf(cal.getTimeInMillis());
		return curTime;
	}
	
	public void setLogCheckerMinutes(int minutes){
		logCheckerMinutes = minutes;
	}
	
	public int getLogCheckerMinutes(){
		return logCheckerMinutes;
	}
	
	public void cleanUpRecordsInZohoReports() throws Exception{
		
		// Deletes remote rows older than the retention period. With EveryMonth 3, the cutoff is
		// now minus three months in the user's zone, formatted as yyyy-MM-dd HH:mm:ss. Rows at or
		// before it are removed from Request and WorkLog by Created Time and from Tasks by Created
		// Date. A null EveryMonth does nothing.
		ReadOnlyMap<String, String> configData = getZRConfiguredValues();
		String retentionPolicyMonth = configData.get("EveryMonth");
		String rootUserEmailID = configData.get("EmailID");
		ReportClient reportClient = getReportClient();
		GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
		HashMap config = new HashMap();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
		
		if(retentionPolicyMonth != null){
			cal.add(Calendar.MONTH, -Integer.parseInt(retentionPolicyMonth));
			String cleanUpHistoryTime = dateFormat.format(cal.getTime());
			String criteria = null;
			String tableuri = null;
			
			criteria = "\"Created Time\"<=" + "'" + cleanUpHistoryTime + "'";
			tableuri = reportClient.getURI(rootUserEmailID, "ME ServiceDesk Plus Analytics","Request");
			reportClient.deleteData(tableuri, criteria, config);
			criteria = "\"Created Date\"<=" + "'" + cleanUpHistoryTime + "'";
			tableuri = reportClient.getURI(rootUserEmailID, "ME ServiceDesk Plus Analytics","Tasks");
			reportClient.deleteData(tableuri, criteria, config);
			criteria = "\"Created Time\"<=" + "'" + cleanUpHistoryTime + "'";
			tableuri = reportClient.getURI(rootUserEmailID, "ME ServiceDesk Plus Analytics","WorkLog");
			reportClient.deleteData(tableuri, criteria, config);
		}
	}
	/**
	 * method to check whether zoho reports credentials are valid or not
	 * @return
	 * @throws Exception 
	 */
	public boolean isValidZohoReportsCredentials() throws Exception{
		// Null email and key select the stored-configuration branch of the two-argument method.
		String emailID = null;
		String atKey = null;
		return isValidZohoReportsCredentials(emailID,atKey);
	}
	
	/**
	 * method to return validity of the entered zoho reports credentials
	 * @param emailID
	 * @param atKey
	 * @return
	 * @throws Exception 
	 */
	public boolean isValidZohoReportsCredentials(String emailID,String atKey) throws Exception{
		
		ReportClient reportClient = null;
		try{
			boolean isvalidStatus = Boolean.FALSE;
			// With both values given, the shared static client is rebuilt with the given key
			// before the check and stays in use for later calls. Otherwise the existing client and
			// the stored email are used. A ServerException or any other failure returns false,
			// while an unknown host throws an Exception whose message starts with 100001:.
			if(emailID != null  && atKey != null){
				initializeReportClient(atKey, ProxySettingsUtil.getInstance().getProxyDetails());
				isvalidStatus = ZRDataUploadUtil.reportClient.isValidate(ZRDataUploadUtil.reportClient.getURI(emailID));
			}
			else{
			   reportClient = getReportClient();
			   ReadOnlyMap<String, String> zrconfig = getZRConfiguredValues();
			   isvalidStatus = reportClient.isValidate(reportClient.getURI(zrconfig.get("EmailID")));
			}
			return isvalidStatus;
		}
		catch(ServerException se){
			se.printStackTrace();
			logger.log(Level.INFO, "Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details");
		}
		catch(UnknownHostException uhe){
			uhe.printStackTrace();
			logger.log(Level.INFO,"No network connection found. An Internet connection is required for this application to work");
			throw new Exception("100001:No network connection found. An Internet connection is required for this application to work");
		}
		 catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in validating the reports credentials Zoho User email , Auth Token key and proxy details");
		}
		return false;
	}
	
	/**
	 * method to return account of corresponding zoho reports config information
	 * @param ZR param name
	 * @return
	 * @throws Exception 
	 */
	public String getZReportsConfigDetails(String paramname) throws Exception
	{
	    ReadOnlyMap<String, String>  map = getZRConfiguredValues();
		
		// Returns the cached configuration value for the name, or null when it is absent.
		if(map.get(paramname) != null){
			return map.get(paramname);
		}
		else{
			return null;
		}
	}
	public String getZReportsZRDynamicValueInfo(String category,String paramname) throws Exception
	{
		// Reads the whole dynamic-values table and picks the row whose CATEGORY matches with LIKE
		// and whose PARAM_NAME matches exactly. The value comes back as stored; for example,
		// LastSuccessfullySync Time holds epoch milliseconds as text.
		DataObject daob = getZRDynamicValuesDO();
		Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"),category, QueryConstants.LIKE);
		criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"),paramname, QueryConstants.EQUAL));
		Row record = daob.getRow("ZRDynamicValuesInfo", criteria);
		
		String value = (String)record.get("PARAM_VALUE");
		return value;
	}
	
	public HashMap getZRDynamicValues() throws Exception{
		
		// Keyed by PARAM_NAME alone, so rows with the same name in different categories overwrite
		// one another, and the last one read wins. A non-null Time value is parsed as epoch
		// milliseconds and formatted with the current user's time format.
		HashMap dynamicValue = new HashMap();
		DataObject daob = getZRDynamicValuesDO();
	    Iterator zr = daob.getRows("ZRDynamicValuesInfo");
	    while (zr.hasNext()) {
            Row row = (Row)zr.next();
            if(row.get("PARAM_VALUE")!= null && "Time".equalsIgnoreCase((String)row.get("PARAM_NAME"))){
            	long syncTime = Long.parseLong((String)row.get("PARAM_VALUE"));
            	dynamicValue.put(row.get("PARAM_NAME"),DateTime.longdateToString(syncTime, ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId())));
            }else{
            	dynamicValue.put(row.get("PARAM_NAME"),row.get("PARAM_VALUE"));
            }
	    }
	    return dynamicValue;
	}
	
	private DataObject getZRDynamicValuesDO() throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
	    sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		return daob;
	}
	
	public void updateZReportsConfigurationDetails(String category,String paramname,String paramvalue) throws Exception{
		
		// Updates the first ZohoReportsConfiguration row matching the category (LIKE) and the
		// parameter name; only that row is written back.
		SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		sq.addSelectColumn(new Column("ZohoReportsConfiguration", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ZohoReportsConfiguration", "CATEGORY"),category, QueryConstants.LIKE);
		criteria = criteria.and(new Criteria(Column.getColumn("ZohoReportsConfiguration", "PARAM_NAME"),paramname, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Row record = daob.getFirstRow("ZohoReportsConfiguration");
		record.set("PARAM_VALUE", paramvalue);
		daob.updateRow(record);
		ResourcesUtil.getInstance().getPersistenceRemote().update(daob);
	}
	
	public void updateZReportsDynamicValueDetails(String category,String paramname,String paramvalue) throws Exception{
		
		SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
		sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"),category, QueryConstants.LIKE);
		criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"),paramname, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Row record = daob.getFirstRow("ZRDynamicValuesInfo");
		// The text -1 is stored as null, so callers can clear a value by passing -1.
		if("-1".equalsIgnoreCase(paramvalue)){
			paramvalue = null;
		}
		record.set("PARAM_VALUE", paramvalue);
		daob.updateRow(record);
		ResourcesUtil.getInstance().getPersistenceRemote().update(daob);
	}
	
	public void removeZReportsDynamicValueLogDetails() throws Exception{
		
		// Clears the value of every row in ZRDynamicValuesInfo, whatever its category.
		SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
		sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Iterator zr = daob.getRows("ZRDynamicValuesInfo");
	    while (zr.hasNext()) {
            Row row = (Row)zr.next();
            row.set("PARAM_VALUE", null);
            daob.updateRow(row);
        }
	    ResourcesUtil.getInstance().getPersistenceRemote().update(daob);
	}
	
	public void fetchAndUpdateZRSharedUsers() throws Exception{
		
		HashMap config = null;
		ReadOnlyMap<String, String> zrConfigMap = getZRConfiguredValues();
		ReportClient reportClient = getReportClient();
		// Share info is fetched before ZRSharedUsers is emptied and refilled, so a failed fetch
		// leaves the old rows in place. Owners, shared users and group members are written with
		// type ids looked up by name. Group members are written only when group permissions are
		// also present.
		HashMap userTypes = getUserTypes();

		sinfo = reportClient.getShareInfo(reportClient.getURI(zrConfigMap.get("EmailID"), "ME ServiceDesk Plus Analytics"), config);

		Criteria c = new Criteria(Column.getColumn("ZRSharedUsers", "ID"), null, QueryConstants.NOT_EQUAL);
		DataAccessUtil.getInstance().delete(c);
		if (!sinfo.getDatabaseOwners().isEmpty()) {
			updateZRSDPUsers(sinfo.getDatabaseOwners(), (Long) userTypes.get("DBOwners"));
		}

		if (!sinfo.getSharedUsers().isEmpty()) {
			updateZRSDPUsers(sinfo.getSharedUsers(), (Long) userTypes.get("Users"));
		}

		if (!sinfo.getGroupPermissions().isEmpty() && !sinfo.getGroupMembers().isEmpty()) {
			updateZRSDPUsers(sinfo.getGroupMembers(), (Long) userTypes.get("DBGroupMembers"));
		}
	}
	
	public void fetchAndUpdateZRPlanInfo() throws Exception{
		
		ReadOnlyMap<String, String> zrConfigMap = getZRConfiguredValues();
		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
		ReportClient reportClient = getReportClient();
		HashMap config = new HashMap();
		config.put("GETUSERPLANDETAILS", true);
		
		// Under a trial, the expiry shown is the trial end date; otherwise it is the billing date.
		// Available rows is allowed minus used: 100000 allowed and 99500 used gives 500. The
		// values are saved before the limit check, so they are stored even when the method then
		// throws with the 6001 prefix.
		PlanInfo pinfo = reportClient.getPlanInfo(reportClient.getURI(zrConfigMap.get("EmailID")), config);
		zrConfigForm.setTrialStatus(pinfo.getTrailStatus());
		if(pinfo.getTrailStatus())
		{
			zrConfigForm.setLicenseExpiryDate(pinfo.getTrialEndDate());
		}
		else
		 { 
			zrConfigForm.setLicenseExpiryDate(pinfo.getBillingDate());
		  }
		zrConfigForm.setZRAvailableRows(pinfo.getRowsAllowed()-pinfo.getRowsUsed());
		
		updatePlanInfoInDynamicValuesInfo(zrConfigForm);
		
		if(pinfo.getRowsUsed() >= pinfo.getRowsAllowed()){
			throw new Exception("6001"+bnd.getString("sdp.admin.zreports.dblimit.reached.notification.message"));
		}
	}
	
	private void updatePlanInfoInDynamicValuesInfo(ZRConfigurationDefForm zrConfigForm) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
	    sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Iterator zr = daob.getRows("ZRDynamicValuesInfo");
		while (zr.hasNext()) {
            Row row = (Row)zr.next();
            String param_name = (String)row.get("PARAM_NAME");
            if(param_name.equalsIgnoreCase("ExpiryDate")){
            	// A null or -1 expiry date is shown as the localized free-plan text.
            	if(zrConfigForm.getLicenseExpiryDate() == null || "-1".equalsIgnoreCase(zrConfigForm.getLicenseExpiryDate())){
            		row.set("PARAM_VALUE", bnd.getString("sdp.admin.zreports.freeplan.text"));
            	}else{
            		row.set("PARAM_VALUE", zrConfigForm.getLicenseExpiryDate());
            	}
            }else if(param_name.equalsIgnoreCase("Trail_Status")){
            	row.set("PARAM_VALUE", zrConfigForm.getTrialStatus());
            }else if(param_name.equalsIgnoreCase("AvailableRows")){
            	row.set("PARAM_VALUE", zrConfigForm.getZRAvailableRows());
            }
            daob.updateRow(row);
		}
		
		ResourcesUtil.getInstance().getPersistenceRemote().update(daob);
	}
	
	public HashMap getZRSharedUsers() throws Exception{
		
		HashMap sharedUsers;
		// Builds lists keyed by SD_ or NonSD_ followed by the type name. Types run in the order
		// owners, group members, users, because each later type skips emails already listed under
		// an earlier one. An email that both owns the database and is shared as a user therefore
		// appears only under an owner key. A null query result gives a null map.
		HashMap userTypes = getUserTypes();
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		
		DataObject zrSDPUsers = DataAccessUtil.getInstance().get((SelectQuery) sql);
		sharedUsers = null;
		
		if (zrSDPUsers != null) {
			sharedUsers = new HashMap();
			fetchSharedUsers(zrSDPUsers, sharedUsers, (Long) userTypes.get("DBOwners"), "DBOwners");
			fetchSharedUsers(zrSDPUsers, sharedUsers, (Long) userTypes.get("DBGroupMembers"), "DBGroupMembers");
			fetchSharedUsers(zrSDPUsers, sharedUsers, (Long) userTypes.get("Users"), "Users");
		}
		return sharedUsers;
	}
	
	private void fetchSharedUsers(DataObject zrSDPUsers, HashMap sharedUsers, Long userType, String type) throws Exception{
		
		Criteria criteria1 = new Criteria(Column.getColumn("ZRSharedUsers", "USERTYPEID"), userType, QueryConstants.EQUAL);
		
		Iterator owners = zrSDPUsers.getRows("ZRSharedUsers", criteria1);
		List sdpUsers = new ArrayList();
		List nonSDPUsers = new ArrayList();
		while (owners.hasNext()) {
			Row nwRow = (Row) owners.next();
			// SD lists hold emails matched to a local user (USERID set) and NonSD lists hold the
			// rest; see updateList.
			if ("DBOwners".equals(type)) {
				updateList(nwRow, sdpUsers, nonSDPUsers);
			} else if ("DBGroupMembers".equals(type)) {
				// Group members skip any email already in either owner list; when only the NonSD
				// owner list exists, only that list is checked.
				if (sharedUsers.get("SD_DBOwners") != null) {
					List list = (List) sharedUsers.get("SD_DBOwners");
					if (!list.contains(nwRow.get("EMAILID")) && !isListed(sharedUsers, "NonSD_DBOwners", nwRow.get("EMAILID"))) {
						updateList(nwRow, sdpUsers, nonSDPUsers);
					}
				} else if (sharedUsers.get("NonSD_DBOwners") != null) {
					List list = (List) sharedUsers.get("NonSD_DBOwners");
					if (!list.contains(nwRow.get("EMAILID"))) {
						updateList(nwRow, sdpUsers, nonSDPUsers);
					}
				} else {
					updateList(nwRow, sdpUsers, nonSDPUsers);
				}
			} else if ("Users".equals(type)) {
				// Users skip any email already listed as an owner or group member. Which lists are
				// checked depends on the first of SD owners, NonSD owners, SD group members and
				// NonSD group members that is present; that list and the ones after it are
				// checked.
				if (sharedUsers.get("SD_DBOwners") != null) {
					List list = (List) sharedUsers.get("SD_DBOwners");
					if (!list.contains(nwRow.get("EMAILID")) && !isListed(sharedUsers, "NonSD_DBOwners", nwRow.get("EMAILID"))
							&& !isListed(sharedUsers, "SD_DBGroupMembers", nwRow.get("EMAILID")) && !isListed(sharedUsers, "NonSD_DBGroupMembers", nwRow.get("EMAILID"))) {
						updateList(nwRow, sdpUsers, nonSDPUsers);
					}
				} else if (sharedUsers.get("NonSD_DBOwners") != null) {
					List list = (List) sharedUsers.get("NonSD_DBOwners");
					if (!list.contains(nwRow.get("EMAILID")) && !isListed(sharedUsers, "SD_DBGroupMembers", nwRow.get("EMAILID"))
							&& !isListed(sharedUsers, "NonSD_DBGroupMembers", nwRow.get("EMAILID"))) {
						updateList(nwRow, sdpUsers, nonSDPUsers);
					}
				} else if (sharedUsers.get("SD_DBGroupMembers") != null) {
					List list = (List) sharedUsers.get("SD_DBGroupMembers");
					if (!list.contains(nwRow.get("EMAILID")) && !isListed(sharedUsers, "NonSD_DBGroupMembers", nwRow.get("EMAILID")))
						updateList(nwRow, sdpUsers, nonSDPUsers);
				} else if (sharedUsers.get("NonSD_DBGroupMembers") != null) {
					List list = (List) sharedUsers.get("NonSD_DBGroupMembers");
					if (!list.contains(nwRow.get("EMAILID"))) {
						updateList(nwRow, sdpUsers, nonSDPUsers);
					}
				} else {
					updateList(nwRow, sdpUsers, nonSDPUsers);
				}
			}
		}
		
		// Empty lists are not stored, so callers find no key rather than an empty list.
		if (!sdpUsers.isEmpty())
			sharedUsers.put((new StringBuilder()).append("SD_").append(type).toString(), sdpUsers);
		if (!nonSDPUsers.isEmpty())
			sharedUsers.put((new StringBuilder()).append("NonSD_").append(type).toString(), nonSDPUsers);
	}
	
	private void updateList(Row nwRow,List sdpUsers,List nonSDPUsers) throws Exception{
		
		if (nwRow.get("USERID") != null) {
			sdpUsers.add(nwRow.get("EMAILID"));
		} else {
			nonSDPUsers.add(nwRow.get("EMAILID"));
		}
	}
	
	private boolean isListed(HashMap sharedUsers, String key, Object emailID){
		// A missing key counts as not listed.
		List list = (List) sharedUsers.get(key);
		return list != null && list.contains(emailID);
	}
	
	private void updateZRSDPUsers(Set userList, Long userType) throws Exception {
		
		// Matches the emails against active local users through contact info. Each matched email
		// is written with its USERID and removed from userList, the caller's own set. The emails
		// left over are written without a USERID, which fetchSharedUsers later lists as NonSD. All
		// rows are added in one call.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sql.addSelectColumn(Column.getColumn("SDUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), userList.toArray(), QueryConstants.IN);
		criteria=criteria.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE", QueryConstants.LIKE));
		sql.setCriteria(criteria);
		Join join1 = new Join("AaaContactInfo", "AaaUserContactInfo", new String[] { "CONTACTINFO_ID" },new String[] { "CONTACTINFO_ID" }, 1);
		Join join2 = new Join("AaaUserContactInfo", "SDUser",new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
		Join join3 = new Join("SDUser","AaaUser", new String []{"USERID"},new String[]{"USER_ID"},1);
		sql.addJoin(join1);
		sql.addJoin(join2);
		sql.addJoin(join3);
		
		DataObject zrSDPUsers = DataAccessUtil.getInstance().get((SelectQuery) sql);
		DataObject nwDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		if (!zrSDPUsers.isEmpty()) {
			Iterator iter = zrSDPUsers.getRows("AaaContactInfo");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Row nwRow = new Row("ZRSharedUsers");
				Long contactID = (Long) row.get("CONTACTINFO_ID");
				String emailID = (String) row.get("EMAILID");
				Criteria criteria1 = new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactID,QueryConstants.EQUAL);
				Long userID = (Long) zrSDPUsers.getRow("AaaUserContactInfo",criteria1).get("USER_ID");
				userList.remove(emailID);
				nwRow.set("EMAILID", emailID);
				nwRow.set("USERID", userID);
				nwRow.set("USERTYPEID", userType);
				nwDO.addRow(nwRow);
			}
		}
		
		if (!userList.isEmpty()) {
			for (Iterator list = userList.iterator(); list.hasNext();) {
				Row nwRow = new Row("ZRSharedUsers");
				nwRow.set("EMAILID", list.next());
				nwRow.set("USERTYPEID", userType);
				nwDO.addRow(nwRow);
			}
		}
		ResourcesUtil.getInstance().getPersistenceRemote().add(nwDO);
	}
	
	private HashMap getUserTypes() throws Exception{
		
		// Maps each ZRSharedUserType NAME, such as DBOwners, Users or DBGroupMembers, to its
		// USERTYPEID. An empty table gives an empty map, and callers then pass null type ids.
		HashMap userTypeList = new HashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUserType"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUserType", "*"));
		 
		DataObject userTypes = DataAccessUtil.getInstance().get((SelectQuery) sql);
		
		if (!userTypes.isEmpty()) {
			Iterator iter = userTypes.getRows("ZRSharedUserType");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long typeid = (Long) row.get("USERTYPEID");
                userTypeList.put(row.get("NAME"), typeid);
			}
		}
		return userTypeList;
	}
	
	public boolean isZRSharedUser(long userId) throws Exception{
		// True when a ZRSharedUsers row links this local user id to an email.
		String emailID  = (String)DBUtilities.getInstance().getResultObject("ZRSharedUsers", new Criteria(Column.getColumn("ZRSharedUsers","USERID"),userId,QueryConstants.EQUAL),"EMAILID");
		if(emailID != null){
			return true;
		}else{
			return false;
		}
	}
	
	public String getNextZRModifiedDataPopulation_UploadTime() throws Exception{

		String nextScheduleTime = null;
		Date fetchedDate = null;
		GregorianCalendar cal = null;
		
		// Reads the next run time of the schedule named ZRScheduleDataUploader from its Task_Input
		// row and formats it with the current user's time format. Returns null when that schedule
		// has no row.
		SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
		sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
		sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"}, 2));
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ZRScheduleDataUploader",QueryConstants.EQUAL));
		
		DataObject taskDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
		if(!taskDO.isEmpty()){
			Row taskRow = taskDO.getRow("Task_Input");
			fetchedDate = (Date) taskRow.get("SCHEDULE_TIME");
			cal = new GregorianCalendar(Locale.US);
			cal.setTime(fetchedDate);
			nextScheduleTime = DateTime.longdateToString((new Long(cal.getTimeInMillis())).longValue(), ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
			return nextScheduleTime;
		}
		return null;
	}
	
	public String getEmailIDforUserID(String userID) throws Exception {
		// Returns the email of the first contact linked to the given user id, matched with LIKE on
		// USER_ID, or null when none is found.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.LIKE);
		sql.setCriteria(criteria);
		Join join1 = new Join("AaaContactInfo", "AaaUserContactInfo", new String[] { "CONTACTINFO_ID" },new String[] { "CONTACTINFO_ID" }, 1);
		Join join2 = new Join("AaaUserContactInfo", "SDUser",new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
		sql.addJoin(join1);
		sql.addJoin(join2);
		
		DataObject zrSDPUsers = DataAccessUtil.getInstance().get((SelectQuery) sql);
		DataObject nwDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		if (!zrSDPUsers.isEmpty()) {
			Iterator iter = zrSDPUsers.getRows("AaaContactInfo");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Row nwRow = new Row("ZRSharedUsers");
				String emailID = (String) row.get("EMAILID");
				return emailID;
			}
		}
		return null;
	}
	
	public boolean isRegularUploadSyncing() throws Exception{
		
		// Returns false without a remote database, and true when no successful sync is recorded.
		// Otherwise the hour of the last sync time is set to 96; the lenient calendar rolls this
		// to midnight four days after the sync day, keeping minutes and seconds, so a sync at
		// 15:30 gives a limit of 00:30 four days later. Before that limit it returns true and
		// re-arms the notice; after it, it stops everything once and returns false.
		if(getZReportsConfigDetails("DBID") != null){
			String lastSyncTime = ZRDataUploadUtil.getInstance().getZReportsZRDynamicValueInfo("LastSuccessfullySync", "Time");
			if(lastSyncTime != null){
				GregorianCalendar cal = new GregorianCalendar(ZRDataUploadUtil.getInstance().getZRTimeStamp());
		 		cal.setTimeInMillis(Long.valueOf(lastSyncTime));
		    	cal.set(Calendar.HOUR_OF_DAY, 96);
		 		if(cal.getTimeInMillis() >= System.currentTimeMillis()){
		 			isNotificationSent = Boolean.FALSE;
		 			return true;
		 		}else{
		 			// notify and stop the sync only once until a sync succeeds again
		 			if(!isNotificationSent){
		 				isNotificationSent = Boolean.TRUE;
		 				String rootUserEmailId = getZReportsConfigDetails("EmailID");
		 				String message = bnd.getString("sdp.admin.zreports.syncfailed.continuously.notification.message");
		 				String errorMessage= "Zoho Reports periodic data synchronization is getting failed in past 48 hours continuously, hence the whole Zoho Reports synchronization process is suspended";
		 				stopUploadActivities(true,message,errorMessage);
		 			}
		 			return false;
		 		}
			}
			return true;
		}else{
			return false;
		}
	}
	
	public void stopUploadActivities(boolean isStopAllProcess,String message,String errorMessage) throws Exception{
		
		// Always marks the tool Failed. A full stop also resets the initial-sync status, drops
		// every pending record and suspends the regular uploader as well as the log reader;
		// otherwise only the log reader is suspended. The subject and operation name follow the
		// same choice: initial data sync or regular schedule sync.
		zrController.setZRToolRunningStatus("Failed");
		if(isStopAllProcess){
			updateZReportsDynamicValueDetails("ZRInitialSync", "Status", "false");
			removeAllPendingUploadRecords();
		}
		String subject = bnd.getString("sdp.admin.zreports.data.sync.failed",new Object[]{bnd.getString("sdp.admin.zreports.initialdatasync")});
		String operation = "Initial Data Sync";
		if(!isStopAllProcess){
			operation = "Regular Data Sync";
			subject = bnd.getString("sdp.admin.zreports.data.sync.failed",new Object[]{bnd.getString("sdp.admin.zreports.schedule.sync")});
		}
		ServiceDeskUtil.getInstance().populateSystemLog("ZReports", "Zreports_Integ", errorMessage, "INFO", 2, 4);
		stopSyncSchedule(isStopAllProcess);
		// The support contact text is appended to the message before the error row is logged
		// remotely and the mail is sent.
		message += "<br><br>" + bnd.getString("sdp.admin.zreports.support.emailid");
		HashMap logMap = getLogMapValues(operation,errorMessage,null);
		if(logMap != null){
			logErrorInZohoReports(logMap);
		}		 
		sendZRMailNotification(subject, message);
	}
	
	public void sendZRMailNotification(String title,String description) throws Exception{
		
		try{
			
			String rootUserEmailId = ZRDataUploadUtil.getInstance().getZReportsConfigDetails("EmailID");
			
			// A greeting and a sign-off wrap the body. The mail goes out only when outgoing mail
			// is configured and a root email is stored. Any failure is logged and swallowed, and
			// the body is always written to the log.
			description = bnd.getString("sdp.admin.zreports.notification.content.hi.message") +"<br><br>"+ description + "<br><br>" + bnd.getString("sdp.admin.zreports.mail.sincerely.content");
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && rootUserEmailId != null){
				NotificationFactory.getInstance().sendMailNotification(rootUserEmailId,title, description);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO,"Exception in sending mail to configured zoho reports admin email id "+e.getMessage());
			ServiceDeskUtil.getInstance().populateSystemLog("Zreports", "Zreports_Integ", "Exception in sending mail to configured zoho reports admin email id "+e.getMessage(), "INFO", 2, 4);
		}
		logger.log(Level.INFO,description);
	}
		
	public void logErrorInZohoReports(HashMap rowValues){
		
		try{
			// Adds the row to a fixed remote error table through a separate client. Network,
			// server and other errors are only logged, so error reporting never throws to the
			// caller.
			ReportClient errLogRc = getZRErrorLogRC();
			String uri = errLogRc.getURI("error-log@service.example","SDP Error Logs", "ErrorTable");//$NON-NLS-1$
		    errLogRc.addRow(uri, rowValues, null);
		}catch(UnknownHostException ke){
			logger.log(Level.INFO,"There is a problem with your internet connection, please try again later "+ke.getMessage());
			ke.printStackTrace();
		}catch (ServerException e) {
			logger.log(Level.INFO,"Exception in connecting to Zoho Reports, due to invalid zoho reports credentials configuration. Please check the Zoho User email id, auth token key and proxy details. "+e.getMessage());
		    e.printStackTrace();
		}catch(Exception e1){
			logger.log(Level.INFO,"Exception in connecting Zoho Reports for logging error info "+e1.getMessage());
			e1.printStackTrace();
		}
	}
	
	public HashMap getLogMapValues(String operation,String errorInfo,String userEmailID){
		
		// Builds the error row from the current server time, the operation, an email, the log
		// text, a service tag and a Remarks field. The email falls back to the stored root email
		// and is omitted when there is none. Remarks holds the build number, the database type
		// and, when present, the database id. If a lookup throws, the partly filled map is still
		// returned.
		HashMap rowValsMap=null;
		try{
			rowValsMap = new HashMap();
			SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			rowValsMap.put("Date", dtFmt.format(new Date()));
	        String databaseID  =  ZRDataUploadUtil.getInstance().getZReportsConfigDetails("DBID");
	        rowValsMap.put("Operation",operation);
	        if(userEmailID == null){
	        	userEmailID = ZRDataUploadUtil.getInstance().getZReportsConfigDetails("EmailID");
	        }
	        
	        if(userEmailID != null){
	          rowValsMap.put("EmailId", userEmailID);
	        }
	        rowValsMap.put("Logs", errorInfo);
	        rowValsMap.put("Service", "SDP");
	        if(databaseID!=null)
	        {
	        	rowValsMap.put("Remarks","Build No : "+SDDataManager.getInstance().getBuildNumber()+" , DB Type : "+ChangeDBServer.getActiveDBName() +" , DATABASEID :"+ databaseID);// NO I18N
	        }
	        else
	        {
	        	rowValsMap.put("Remarks","Build No : "+SDDataManager.getInstance().getBuildNumber()+" , DB Type : "+ChangeDBServer.getActiveDBName());// NO I18N
	        }
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in generating log details for pushing into Zoho Reports");
			e.printStackTrace();
		}
		return rowValsMap;
	}
	
	 /**
	  * Returns the Error Log Database RC Instance
	  * @throws Exception
	  */
	private ReportClient getZRErrorLogRC() throws Exception{
		
	    // Uses its own stored key, ZRLog_ATKey, decoded the same way as ATKey, and the same proxy
	    // rule as initializeReportClient, so the shared client is left untouched.
	    ProxySettingsForm logproxyDetails = ProxySettingsUtil.getInstance().getProxyDetails();
	    String errrLogATKey  = ZRDataUploadUtil.getInstance().getZReportsConfigDetails("ZRLog_ATKey");
	    errrLogATKey = new String((char[]) SecureIdentityLoginModule.decode(errrLogATKey));
	    ReportClient errorLogRC = new ReportClient(errrLogATKey);
	    
	    if(logproxyDetails != null && !logproxyDetails.isEmpty()){
	        logger.log(Level.FINE,"Inside saving the zoho reports configuration Data, the method is saveZRConfigDetails");
	        errorLogRC.setProxy(logproxyDetails.getProxyHost(), Integer.parseInt(logproxyDetails.getProxyPort()), logproxyDetails.getProxyUserName(),logproxyDetails.getProxyPassword() , "BOTH");
	    }
	    return errorLogRC;
	}
	
	public String invokeInstantSyncRegularUpload(ResourceBundle bundle) throws Exception{
		// Limits on-demand regular syncs per day, tracked by day of month in the controller, and
		// resets the count to 0 when the day differs from the stored one. 07 is an octal literal
		// equal to 7. With a count of 6 the sync runs and the count becomes 7, and the next
		// request that day gets the limit-reached message.
		GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
		int currentDate = cal.get(Calendar.DATE);
		int instantSync = zrController.getZRInstantSyncDate();
		int instantSyncCount = zrController.getZRInstantSyncCount();
		if(currentDate != instantSync){
			instantSync = currentDate;
			zrController.setZRInstantSyncCount(0);
			zrController.setZRInstantSyncDate(currentDate);
			instantSyncCount =0;
		}
		
		if(instantSyncCount < 07){
			ReadOnlyMap<String, String> zrconfig = getZRConfiguredValues();
			scheduleZRDataPopulation(0,Boolean.FALSE);
			instantSyncCount++;
			zrController.setZRInstantSyncCount(instantSyncCount);
	    	return bundle.getString("sdp.admin.zreports.uploadnow.success");
		}else{
			return bundle.getString("sdp.admin.zreports.uploadnow.limit.reached") ;
		}
	}
	
	public void stopSyncSchedule(boolean isStopRegularSync) throws Exception{
		
		// True also suspends the regular uploader; the log reader is suspended in both cases.
		if(isStopRegularSync){
			AdminUtil.getInstance().suspendTask("ZRScheduleDataUploaderTemplate");
		}
		AdminUtil.getInstance().suspendTask("ZRDataUploadLogReaderTemplate");
	}
	
}
