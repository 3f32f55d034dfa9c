/*
 * Hooks into the backup and restore framework as its sanity checker, so it runs once the database
 * step has finished. After a backup, it runs BackupUtil's file backup into the same folder; after
 * a restore, it runs RestoreUtil's file restore on the archive chosen from Restore.backupFiles.
 * Both paths finish by deleting ext.sh from the server directory and return the file step's
 * result.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.DefaultFileHandler;
import com.zoho.framework.utils.FileHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostBackUpRestoreProcessor implements BackupRestoreSanityChecker
{
    /**
     * Resolved the same way as in BackupUtil: server.home when set, otherwise app.home.
     */
    private String serverPath = (Configuration.getString("server.home")!=null?Configuration.getString("server.home"):Configuration.getString("app.home"));
    
    private static final Logger LOGGER = Logger.getLogger(PostBackUpRestoreProcessor.class.getName());
    private final int bufferSize = 4096;
    private ArrayList<String> zipList = new ArrayList<String>();
    private String backupFolder;
    private String backupFileName;
    public static boolean fileRestoreStatus = true;
    /**
     * Returns false if the file backup reports failure or throws; the temporary cleanup runs
     * either way.
     */
    public boolean checkBackup(BackupResult backupResult)
    {
        boolean backupstatus = false;
         backupFolder = backupResult.getBackupFolder();
        backupFileName=backupResult.getBackupFile();
         // For scheduled runs, the name reported by the result is replaced by the first .ezip file
         // found in the backup folder.
         if(BackUp.isScheduledBackup){
            File folder = new File(backupFolder);
            FilenameFilter ezipFilefilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String lowercaseName = name.toLowerCase();
                    if (lowercaseName.endsWith(".ezip")) {
                        return true;
                    }
                    return false;
                }
            };
            String[] fileList = folder.list(ezipFilefilter);
            backupFileName=fileList[0];  //taking the first .ezip file in the backup directory

            // schedule_backdir loses its "_part_1.ezip" suffix and gets the chosen archive name
            // appended as a child path.
            BackUp.schedule_backdir=BackUp.schedule_backdir.replace("_part_1.ezip", "")+ File.separator+ backupFileName;
            
         }
        try{
            // Uses the two-argument form, so FileList.txt lists the database archive too when one
            // is present.
            backupstatus = BackupUtil.getInstance().doFileBackup(backupFolder, backupFileName);
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "Exception while performing file backup in PostBackUpRestoreProcessor");
            ex.printStackTrace();
            backupstatus= false;
        }
        this.cleanUpTempFiles();
        return backupstatus;
    }

    public boolean checkRestore(RestoreResult restoreResult)
    {
        // Setup type and report-function status are updated before any files are restored; a
        // failure reading the DB server is printed and the restore still goes ahead.
        new Restore().updateSetupType(Restore.isProduction);
        boolean restoreStatus = false;
        String dbserver = null;
        try {
            dbserver = ConnectionUtil.getActiveDBServer();
            Restore.getInstance().updateReportFunctionsStatus(dbserver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String backupZipFileName=restoreResult.getBackupFile();
        // Defaults to the file named by the restore result; when Restore.backupFiles holds two or
        // more names, the second one is restored instead.
        if(Restore.backupFiles.length >1){
            backupZipFileName=Restore.backupFiles[1];
        }
        try{
            // Any exception from the file restore counts as failure.
            restoreStatus = RestoreUtil.getInstance().doRestore(backupZipFileName);
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "Exception while performing file restore in PostBackUpRestoreProcessor");
            ex.printStackTrace();
            restoreStatus = false;
        }

        this.cleanUpTempFiles();
        return restoreStatus;
    }
    /**
     * Removes serverPath + "ext.sh" through the framework's file handler, only when that file
     * exists.
     */
    public void cleanUpTempFiles(){
        final FileHandler fileHandler = new DefaultFileHandler();
        File extFileSh = new File(serverPath + "ext.sh");
        if (extFileSh.exists()) {
            fileHandler.delete(new File[]{extFileSh});
        }
    }
     
}
