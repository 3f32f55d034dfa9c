/*
 * Implements the backup/restore sanity-check hook that runs the file-level half of a backup or
 * restore once the database half is done. After a backup it picks the archive name and calls the
 * file backup for that folder. After a restore it first resets report, read-only user, HA and load
 * balancer settings in the restored database, then runs the file restore. Both paths end by
 * deleting a leftover ext.sh under the server root and return a boolean status. Static state on
 * BackUp and Restore steers both paths, so it must be set before either method is called.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.zoho.framework.utils.DefaultFileHandler;
import com.zoho.framework.utils.FileHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostBackUpRestoreProcessor implements BackupRestoreSanityChecker{
	/**
	 * Field initializers run before the constructor body, so this is already resolved when the
	 * constructor tests it for null.
	 */
	private final String serverPath=SDDataManager.getInstance().getRootDir();
	private static final Logger LOGGER = Logger.getLogger(PostBackUpRestoreProcessor.class.getName());
	//Backup variables  
	private String backupFolder;
	/**
	 * Taken from the BackupResult, but replaced in scheduled mode by the name of an .ezip file
	 * found in the backup folder.
	 */
	private String backupFileName;
	public static boolean fileRestoreStatus = true;
	
	public PostBackUpRestoreProcessor()
	{
		// A null root dir makes the data manager run in standalone mode before any helper that
		// depends on it is used.
		if(serverPath==null)
			SDDataManager.setStandAlone(true);
	}
	
	public boolean checkBackup(BackupResult backupResult) {
	     boolean backupstatus = false;
	     backupFolder  = backupResult.getBackupFolder();
	     backupFileName = backupResult.getBackupFile();
	     // For scheduled backups the result's file name is not used; the first entry File.list
	     // returns for the folder, filtered to .ezip, becomes the archive name.
	     if(BackUp.isScheduledBackup)
         {
	    	 File folder = new File(backupFolder);
			  FilenameFilter ezipFilefilter = new FilenameFilter() {

				     @Override
			         public boolean accept(File dir, String name) {

			             // Lower-casing makes the match case-insensitive, so both "data.ezip" and
			             // "DATA.EZIP" are accepted.
			             String lowercaseName = name.toLowerCase();

			           if (lowercaseName.endsWith(".ezip")) {

			                 return true;
			             } else
			                 return false;
			                   }
			       }; 
			       
			       String fileList[]= folder.list(ezipFilefilter);
			       backupFileName=fileList[0];
          }

	     //Performing File backup
	     try
	     {
	    	 // Any exception from the file backup is logged and turned into a false status, so
	    	 // cleanup below still runs.
	    	 backupstatus = BackupUtil.getInstance().doFileBackup(backupFolder, backupFileName);
	     }
	     catch(Exception ex)
	     {
	    	 LOGGER.log(java.util.logging.Level.INFO,"Exception while performing file backup in PostBackUpRestoreProcessor",ex);
	    	 backupstatus=false;
	     }
	     
	     //Cleaning-up the temp files(if any)
	     cleanUpTempFiles(); 
	     return backupstatus;
	}
	
	public boolean checkRestore(RestoreResult restoreResult) {
		   boolean restoreStatus = false;
		   String dbserver=null;
		   // The setup type is updated from Restore.isProduction before any table reset, so it
		   // does not depend on whether those resets succeed.
		   new Restore().updateSetupType(Restore.isProduction);
		   //Need to update Report Module functions status after restore is completed
		   try
		   {
			   // Each helper closes the connection it is given, so every call here fetches a new
			   // connection from RelationalAPI instead of sharing one.
			   dbserver = ConnectionUtil.getActiveDBServer();
			   MigrationRestoreUtil.updateReportFunctionsStatus(dbserver, RelationalAPI.getInstance().getConnection());
			   MigrationRestoreUtil.restoreRoUserConfiguration(RelationalAPI.getInstance().getConnection());
		   }
		   catch(Exception e) 
		   {
			   LOGGER.log(Level.SEVERE, "Exception while updating the ReportModuleConfiguration table",e);
		   }
		   
		   //Need to disable FOS directly from Table
		   try {
			   // Kept in its own try so that HA is disabled even when the report configuration
			   // updates above fail.
			   MigrationRestoreUtil.disableFOS(RelationalAPI.getInstance().getConnection());
		   }
		   catch(Exception e) {
			   LOGGER.log(Level.SEVERE, "Exception while Disabling the HA", e);
		   }
		   
		   // Without an external database the app-server rows are cleared here; with one, the load
		   // balancer is handled after the file restore instead.
		   if(!AELoadbalancerUtil.getInstance().isExternalDatabaseConfigured()) {
			   try {
               	MigrationRestoreUtil.deleteAppServers(RelationalAPI.getInstance().getConnection());
               }catch(SQLException e) {
               	LOGGER.log(Level.SEVERE, "Exception while Disabling the Loadbalancer", e);
               }
		   }
		   
		   String backupZipFileName = restoreResult.getBackupFile();
		   // When Restore recorded more than one backup file, the second entry names the archive
		   // for the file restore, replacing the result's file.
		   if(Restore.backupFiles.length > 1) 
		   {
			   backupZipFileName=Restore.backupFiles[1];
		   }
		   
		   try
		   {
			   // The backup password is encrypted before doRestore runs; if it throws, doRestore
			   // is skipped and the status stays false.
			   Restore.getInstance().encryptBackupPassword();
			   restoreStatus = RestoreUtil.getInstance().doRestore(backupZipFileName);
			   // For non-production setups, mail-related trust store files are removed only after
			   // the file restore has put files back.
			   if (!Restore.isProduction) {
					LOGGER.log(Level.INFO, "Going to delete CustomTrustStore data with respect mail tables");
					MigrationRestoreUtil.removeCustomTrustStoreFilesForTestSetup();
			   }
		   }
		   catch (Exception ex) {
	    	 LOGGER.log(java.util.logging.Level.INFO,"Exception while performing file restore in PostBackUpRestoreProcessor",ex);
	    	 restoreStatus=false;
	     }
		   
			if(AELoadbalancerUtil.getInstance().isExternalDatabaseConfigured()) {
					// A null connection is passed; inside disableLoadbalancer the connection is
					// used only on the isdbMigration branch.
					MigrationRestoreUtil.disableLoadbalancer(null);
			}
		   cleanUpTempFiles();
		   return restoreStatus;
	}

	/**
	 * The file name is appended straight to the root dir with no separator, so the lookup depends
	 * on the root dir string ending in one.
	 */
	public void cleanUpTempFiles()
	{	
		FileHandler fileHandler = new DefaultFileHandler();
		File extFileSh = new File(serverPath+"ext.sh");
		if (extFileSh.exists()) {
			fileHandler.delete(new File[]{extFileSh});
		}

	}
}
