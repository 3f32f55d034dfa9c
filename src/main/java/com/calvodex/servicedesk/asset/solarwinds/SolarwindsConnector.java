/*
 * Runs one Solarwinds integration pass as a standalone program. main first creates the working
 * folders under the parent of the working directory, then points logging at a new timestamped
 * file, then reads and deletes the connection JSON and passes it to startIntegration.
 * startIntegration configures SolarwindsConnectorUtil, builds the query map through
 * SolarwindsQueryConstructor, runs SolarwindsHandler over the entity identification file and logs
 * a summary from the static counters. An exception reaching main, or a failed connection check, is
 * reported through updateSummary(false, ...).
 */
package com.calvodex.servicedesk.asset.solarwinds;

import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;

public class SolarwindsConnector {
	
		/**
		 * Listed after integration, one OID per log line, only when non-empty.
		 */
		public static ArrayList<String> unknown_oids = new ArrayList<>();
		/**
		 * Success counters, read only at the end of startIntegration; failures are derived as
		 * total minus success, e.g. totalWorkstationCount 10 and workstationCount 7 report 3
		 * failed workstations.
		 */
		public static Long workstationCount=0l;
		public static Long snmpCount=0l;
		public static Long totalWorkstationCount=0l;
		public static Long totalSnmpCount=0l;
		/**
		 * Shared by the other Solarwinds classes; until initLogger swaps its handlers, messages go
		 * to the default console handler through the root logger.
		 */
		public static Logger logger = Logger.getLogger(SolarwindsConnector.class.getName());
		public static void main(String[] args)
		{
			try
			{
				SolarwindsConnector solarwindsConnector =new SolarwindsConnector();
				// Must run before initLogger, which creates only the last level of the log path
				// with mkdir and lists that folder for cleanup.
				solarwindsConnector.initGlobalDirectories();
				solarwindsConnector.initLogger();

				JSONObject serverDetails = solarwindsConnector.readSwServerDetails();
				logger.log(Level.INFO, "Solarwinds Scheduler Started");
				solarwindsConnector.startIntegration(serverDetails);

				logger.log(Level.INFO, "Solarwinds Scheduler Completed.\n");
			} 
			catch (Exception e)
			{
				logger.log(Level.WARNING,"Problem in Solarwinds Scheduler.",e);
				// Reports the failure as the run's summary; the success summary is written inside
				// startIntegration instead.
				SolarwindsConnectorUtil.getInstance().updateSummary(false, e);
			}
		}
		
	   private void initLogger() throws Exception 
	    {
	    	// The start time is kept on SolarwindsConnectorUtil and also names the log file,
	    	// giving solarwindsScannerlog_<dd_MMM_yyyy_HH_mm_ss>.log.
	    	SolarwindsConnectorUtil.startTime = System.currentTimeMillis();
	    	java.text.DateFormat formatter1 =new java.text.SimpleDateFormat("dd_MMM_yyyy_HH_mm_ss");
	    	String startlog = formatter1.format(SolarwindsConnectorUtil.startTime);
	    	File logDir = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"logs"+File.separator+"SolarwindsLogs"+File.separator);
	    	if(!logDir.exists())
	    	{
	    		
	    		// mkdir creates only the final SolarwindsLogs level, so the parent logs folder
	    		// must already exist; after initGlobalDirectories this branch is normally not
	    		// taken.
	    		boolean flag=logDir.mkdir();
	    		if(!flag)
	    		{
	    			logger.log(Level.INFO,"Logs directory not created");
	    			throw new Exception("Logs directory creation failed");
	    		}
	    		else
	    		{
	    			logger.log(Level.INFO, "Logs directory created successfully");
	    		}
	    	}
			
	    	String fileName = System.getProperty("user.dir")+File.separator+".."+File.separator+"logs"+File.separator+"SolarwindsLogs"+File.separator+"solarwindsScannerlog_"+startlog+".log";
			
			//check and do directory management of log files
			boolean isDirectoryCleaned = checkAndDoLogDirectoryManagement();
			
			// reset closes and removes the handlers of every logger, including the root console
			// handler, and setUseParentHandlers(false) stops propagation, so later messages go
			// only to this file.
			LogManager.getLogManager().reset();
			// true appends if a file with the same second-resolution name already exists.
			FileHandler fh = new FileHandler(fileName,true);
			logger.addHandler(fh);
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.ALL);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			
			if(isDirectoryCleaned == true)
	    	{
				logger.log(Level.INFO, "log directory is cleaned for the Solarwinds ");
	    	}
	    }
	   
	   private boolean checkAndDoLogDirectoryManagement()
	   {
		   File logFolder = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"logs"+File.separator+"SolarwindsLogs"+File.separator);
		   // listFiles includes subdirectories, so they count towards the threshold of five but
		   // are never picked for deletion.
		   File[] listOfLogs = logFolder.listFiles();
		   
		   long currTime = System.currentTimeMillis();
		   int count = listOfLogs.length;
		   // At most one file is removed per run, the one with the greatest age; with 7 logs
		   // present one is deleted, leaving 6 before the new file is added.
		   if(count >= 5)
		   {
			   int lastModIndex = -1;
			   long maxModTime =0 ;
			   for(int i=0;i<listOfLogs.length;i++)
			   {
				   // maxModTime of 0 means no candidate yet, so the first regular file seeds the
				   // maximum age.
				   if( listOfLogs[i].isFile() && maxModTime ==0 )
				   {
					   maxModTime= currTime-listOfLogs[i].lastModified();
					   lastModIndex = i;
				   }
				   else if(listOfLogs[i].isFile())
				   {
					   long diff= currTime-listOfLogs[i].lastModified();
					   if( diff > maxModTime)
					   {
						   maxModTime = diff;
						   lastModIndex = i;
					   }
				   }
			   }
			   if(lastModIndex!=-1)
			   {
				   listOfLogs[lastModIndex].delete();
			   }
			   // True whenever the threshold is reached, even if no regular file was found to
			   // delete.
			   return true;
		   }
		
		   return false;
	   }
	
	private JSONObject readSwServerDetails() throws Exception
	{
		String filePath=System.getProperty("user.dir")+File.separator+".."+File.separator+"fileAttachments"+File.separator+"Solarwinds";
		// The file is read and then deleted, so each run consumes it and the details must be
		// supplied again for the next run.
		JSONObject res=CommonUtil.getInstance().readJSONFile(filePath+File.separator+"SolarwindsConnection.json");
		File file=new File(filePath,"SolarwindsConnection.json");
		if(file.exists())
			file.delete();
		return res;
	}
	
	private void startIntegration(JSONObject serverDetails) throws Exception
	{
		logger.log(Level.INFO, "Configuration file is already available, so starting integration.....");
		SolarwindsConnectorUtil.getInstance().setParameters(serverDetails);
		logger.log(Level.INFO, "Configuration files is getting loaded, please wait........");
		logger.log(Level.INFO,"Solarwinds Scheduler Started and will report to "+SolarwindsConnectorUtil.getInstance().auditUrl);

		if(SolarwindsConnectorUtil.getInstance().checkConnection())
		{
			// The query map is built from the identification file before SolarwindsHandler
			// processes the same file.
			SolarwindsQueryConstructor.getInstance().processIdentificationFile("entity_identification");
			
			logger.log(Level.INFO,"Query Constructed "+SolarwindsQueryConstructor.getInstance().query);
			logger.log(Level.INFO,"------------------------------------------------------------------------------------");
			logger.log(Level.INFO,"                             Integration Started");
			logger.log(Level.INFO,"--------------------------------------------------------------------------------------");
			
			SolarwindsHandler.getInstance().identifyEntity("entity_identification");
			
			logger.log(Level.INFO,"                             Integration Ended");
			logger.log(Level.INFO,"-------------------------------------------------------------------------------------");
			logger.log(Level.INFO,"-----------------------------------Integration summary-------------------------------");
			logger.log(Level.INFO,"-------------------------------------------------------------------------------------");
			logger.log(Level.INFO,"Totally "+workstationCount+" Workstations and "+snmpCount+" Network devices are integrated successfully");
			logger.log(Level.INFO,"Totally "+(totalWorkstationCount-workstationCount)+" Workstations and "+(totalSnmpCount-snmpCount)+" Network devices are failed");
			if(unknown_oids.size()>0)
			{
				logger.log(Level.INFO,"Below are the list of unknown oids that are not available in SDP/AE");
				for(int i=0;i<unknown_oids.size();i++)
				{
					logger.log(Level.INFO,unknown_oids.get(i));
				}
			}
			
			// Success is reported only after the summary has been logged; the failed-check branch
			// reports an exception instead.
			SolarwindsConnectorUtil.getInstance().updateSummary(true, null);
			
		}
		else
		{
			logger.log(Level.INFO,"Incorrect configuration details found");
			SolarwindsConnectorUtil.getInstance().updateSummary(false, new Exception("Incorrect configuration details found"));
		}
	}
		
	/**
	 * Init all the required directories
	 */
	
	private void initGlobalDirectories ()
	{
		// All three paths are relative to the parent of the working directory; mkdirs also creates
		// missing intermediate folders.
		File logFolder =  new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"logs"+File.separator+"SolarwindsLogs");
		File listFolder=new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"SolarwindsAudit"+File.separator+"solarwindsInternal");
		File summaryFolder=new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"SolarwindsAudit"+File.separator+"solarwindsSummary");
		
		if(!logFolder.exists())
		{
			logFolder.mkdirs();
		}
		if(!listFolder.exists())
		{
			listFolder.mkdirs();
		}
		if(!summaryFolder.exists())
		{
			summaryFolder.mkdirs();
		}
	}
}
