/*
 * Takes an offline backup of the application database and a configured set of files into a
 * password-protected archive named "..._part_1.ezip". main first refuses to run if the server is
 * listening or ServerStatus is not 3, checks that build numbers match, and on Postgres checks
 * foreign keys for orphan rows. It then picks the archive password and runs trimmedBackUp or
 * fullBackUp. Both write backup_files.conf from backUp_files.xml, create a folder named after the
 * archive holding backup_info.xml, and hand the database to the adapter's BackupHandler;
 * scheduledBackup instead configures DbBackupTask through static properties. Static fields such as
 * dbserver, backupFile and isScheduledBackup are shared state and must be set before
 * getBackupFileName and configureCommonFilePathForConf run, and any failure moves the half-built
 * folder to a sibling partialBackup directory.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.exception.PasswordException;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackUp {

    private static Logger logger = Logger.getLogger(BackUp.class.getName());
    /**
     * Read from the server.home system property when the single instance is created, and ends with
     * a separator so callers can append names directly; it is the fallback folder for manual,
     * upgrade and unconfigured scheduled runs.
     */
    private final String defaultBackupDirectory = System.getProperty("server.home")+File.separator+"backup"+
            File.separator;
    /**
     * Base directory for conf files, the cleanup properties and the directories scanned by regex
     * entries: server.home from Configuration, or app.home when that is null.
     */
    private static String serverPath = (Configuration.getString("server.home") != null)
            ? Configuration.getString("server.home") : Configuration.getString("app.home");
    /**
     * Archive name for the current run. getBackupFileName only picks a kind-specific name while
     * this is null, so setDefault and setBackupConfiguration reset it before a new scheduled run.
     */
    private static String backupFile = null;
    /**
     * Set by setBackupConfiguration and scheduledBackup and cleared by main, setDefault and
     * backupDuringUpgrade. It decides which tag pair configureCommonFilePathForConf reads and
     * whether failureHandler strips the archive suffix from its path.
     */
    public static boolean isScheduledBackup = false;
    private boolean isFullBackup = false;
    /**
     * Read only by configureCommonFilePathForConf, and only when isScheduledBackup is false, to
     * choose the trimmed file tags over the full ones.
     */
    private boolean isTrimmedBackup = false;
    /**
     * Base folder from the scheduled configuration. scheduledBackup later overwrites it with that
     * folder plus the archive name, which failureHandler and setScheduledBackupProperties then cut
     * back to the backup folder.
     */
    public static String schedule_backdir = null;
    /**
     * Holds "true", "false" or null, like attachment. Both null means no scheduled configuration
     * was given, and scheduledBackup then uses the default folder.
     */
    private String database = null;
    private String attachment = null;
    public static String backupFilePassword = null;
    /**
     * Set to false only when main's backup call throws, just before the process exits with status
     * 1.
     */
    public static boolean dbhealthstatus = true;
    /**
     * Active database server name, compared with the MSSQL and POSTGRES constants. Several methods
     * refresh it from ConnectionUtil, because main, scheduledBackup and backupDuringUpgrade each
     * enter with their own setup.
     */
    private static String dbserver = null;
    /**
     * Set only by backupDuringUpgrade. It selects the "fullbackup_upgrade" file name and stops
     * backupDatabase from turning on BackupDB.SHOW_STATUS.
     */
    private boolean update = false;
    /**
     * Relative file entries collected by fetchTagValues. configureCommonFilePathForConf clears the
     * list first, so entries from an earlier run on the shared instance are not written again.
     */
    private List<String> fileList = new ArrayList<>();
    private static BackUp backup = null;
    /**
     * Last STATUS read by checkServerStatus, starting at 3. main reads it only to pick which
     * message to print before exiting.
     */
    public int serverstatus = 3;
    /**
     * Becomes true when the sdp.backup.type property is set at all. Only then can main show the
     * confirmation dialog about the associated application.
     */
    private static boolean isFromPrompt = false;
    private static final String MSSQL = "mssql";
    private static final String POSTGRES = "postgres";
    
    /**
     * Lazily creates the one shared instance under the class lock. main, the scheduler path and
     * the upgrade path all work through this object, so instance fields such as update, fileList
     * and isTrimmedBackup carry over between calls in one JVM.
     */
    public static synchronized BackUp getInstance() {
        if(backup == null) {
            backup = new BackUp();
        }
        return backup;
    }
    /**
     * The backup password kept in the database, or null when none is set.
     */
    public String getPassword() throws PasswordException {
        String password = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
        // An empty stored password is turned into null, so callers only need a null check; main
        // and the other entry points read the provider directly and do their own empty check.
        return "".equals(password) ? null : password;
    }

    /**
     * this main method used to BackUp the tables involved in all modules.
     * @param args
     */
    public static void main(String[] args) {
        // System properties and the jar set are loaded before logging and database access. A
        // jar-loading error is only printed and startup continues, while a logger error ends the
        // process with status 1.
        Starter.loadSystemProperties();
        try {
            Starter.LoadJars();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LoggerUtil.initLog("BackUp_", 10000000, true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Logger not initialized");
            e.printStackTrace();
            System.exit(1);
        }
        String backupDir = null;
        // Used in backupDatabase as a one-based index into BACKUP_CONTENT_TYPE.values(). The dump
        // default 2 selects values()[1], and the MSSQL value 1 selects values()[0].
        int backupContentType = 2;// 1 - binary 2 - dump
        try {
            dbserver = ConnectionUtil.getActiveDBServer();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to fetch dbserver.");
            e.printStackTrace();
            System.exit(1);
        }
        // Read once here and again in getBackupFileName. Any value, even one without "--trim",
        // marks the run as started from the prompt.
        String backupType = System.getProperty("sdp.backup.type");
        if(System.getProperty("sdp.backup.type") != null){
            isFromPrompt = true;
        }
        // The backup runs in offline mode, so a server that still answers its handshake port stops
        // the run before any file or database work begins.
        if (HandShakeUtil.isServerListening()) {
            logger.log(Level.SEVERE, "Server seems to be running. Please shutdown server and try invoking the script.");
            ConsoleOut
                    .println("Server seems to be running. Please shutdown server and try invoking the script.");
            System.exit(1);
        }
        String confFileDir = serverPath + "/conf/";
        // For MSSQL the content type becomes 1, and every "DatabaseName" in database_params.conf
        // becomes "databaseName" before the database is initialised from conf. failureHandler
        // makes the reverse replacement when a backup fails.
        if(dbserver.equals(MSSQL)) {
        	backupContentType = 1;
        	String path = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "database_params.conf";
        	getInstance().modifyFile(path, "DatabaseName", "databaseName");
        }
        try {
            // The database and the password layer must both be up before any later query runs. Any
            // failure here ends the process with status 1.
            PersistenceInitializer.initializeDB(confFileDir);
            PersistenceInitializer.initializeMickey(true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot initialize DB, may be the DB is corrupted.");
            ConsoleOut.println("SEVERE : Cannot initialize DB, may be the DB is corrupted.");
            e.printStackTrace();
            System.exit(1);
        }
        try {
           // The build number from the product data must equal NEW_BUILD_NO/BuildNumber in
           // GlobalConfig, or the process exits with status 1. A lookup or parse exception is only
           // printed, and the backup goes on.
           int buildInfoBuildNumber = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
           int dbBuildNumber = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("NEW_BUILD_NO", "BuildNumber"));
            if (buildInfoBuildNumber != dbBuildNumber) {
                logger.log(Level.INFO, "Incompatible backupinfo Build number : {0} : when compared with Database Build Number : {1} : ", new Object[]{buildInfoBuildNumber, dbBuildNumber});
                ConsoleOut.println("**************************************************************************************");
                ConsoleOut.println("SEVERE : Build Number mismatch found in DB and backupinfo.xml...please contact support");
                ConsoleOut.println("**************************************************************************************");
                System.exit(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // checkServerStatus returns true for status 3 or an empty ServerStatus table. Its
            // query errors are thrown and land in the catch below.
            if (!getInstance().checkServerStatus()) {
                // All three branches exit with status 1 and differ only in the message: 6 gets one
                // message, 2 or 7 another, and any other non-3 value the running-server message.
                if(getInstance().serverstatus == 6) {
                    logger.log(Level.SEVERE, "SEVERE : ServerStatus indicates server is migration failed setup...please contact support.");
                    ConsoleOut.println("*****************************************************************************************");
                    ConsoleOut.println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support");
                    ConsoleOut.println("*****************************************************************************************");
                }
                else if(getInstance().serverstatus == 2 ||
                        getInstance().serverstatus == 7) {
                    logger.log(Level.SEVERE, "SEVERE : Please start and stop the application service once before proceeding backup.");
                    ConsoleOut.println("*************************************************************************************");
                    ConsoleOut.println("SEVERE : Please start and stop the application service once before proceeding backup.");
                    ConsoleOut.println("*************************************************************************************");
                }
                else {
                    logger.log(Level.SEVERE, "SEVERE : ServerStatus indicates server is not down...please stop the server.");
                    ConsoleOut.println("***************************************************************************");
                    ConsoleOut.println("SEVERE : ServerStatus indicates server is running....please stop the server");
                    ConsoleOut.println("***************************************************************************");
                }
                System.exit(1);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot obtain serverstatus from DB.");
            ConsoleOut.println("SEVERE : Cannot obtain serverstatus from DB.");
            e.printStackTrace();
            System.exit(1);
        }
        // Calculating Data Consistency only for Postgres Server not for mssql
        if (dbserver.equals(POSTGRES)) {
            try {
                // calculateDataConsistency can end the process itself with status 1 when it finds
                // orphan rows; an exception from it ends up here instead.
                getInstance().calculateDataConsistency();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while Calculating DB Consistency.");
                ConsoleOut.println("SEVERE : Error while Calculating DB Consistency.");
                e.printStackTrace();
                System.exit(1);
            }
        }
        // The dialog appears only for a prompt-started manual run, and only when
        // isDCConfiguredAtDB finds a non-blank SERVER for the associated application. Its wording
        // depends on whether the product name contains the text tested below.
        if(!isScheduledBackup && isFromPrompt && isDCConfiguredAtDB()) {
            String productName = SDDataManager.getInstance().getProductName();
            String message = null;
            if(productName != null && productName.toLowerCase().contains("assetexplorer")) {
            message = "Data backup of AssetExplorer application alone will be taken here.Data backup or restore for "
                    + "DesktopCentral has to be performed separately.\n\nPlease refer product help documentation for more details. \n\n"
                    + "Click \"Yes\" to continue or \"No\" to terminate.";
            } else {
                message = "Data backup of Servicedeskplus application alone will be taken here.Data backup or restore for "
                        + "DesktopCentral has to be performed separately.\n\nPlease refer product help documentation for more details. \n\n"
                        + "Click \"Yes\" to continue or \"No\" to terminate.";
            }
               try {
                   // Only an explicit No stops the run. Closing the dialog returns CLOSED_OPTION,
                   // so the backup continues. Without a display Swing throws, for example
                   // HeadlessException, and the catch prints the notice instead of asking.
                   if (JOptionPane.showConfirmDialog( null, message , "DesktopCentral Backup ", JOptionPane.YES_NO_OPTION) ==  JOptionPane.NO_OPTION) {
                    logger.log(Level.INFO, "\n\nBackup process stopped sinced DC backup confirmation failed.");
                    ConsoleOut.println("\nBackup process stopped sinced DC backup confirmation failed.");
                    System.exit(1);	                   
                   }
               } catch (Exception ex) {
                    	if(productName != null && productName.toLowerCase().contains("assetexplorer")) {
                            ConsoleOut.println("Data backup of AssetExplorer application alone will be taken here."
                                    + "Data backup or restore for DesktopCentral has to be performed separately.\n\n"
                                    + "Please refer product help documentation for more details.");
                        } else {
                            ConsoleOut.println("Data backup of Servicedeskplus application alone will be taken here."
                                    + "Data backup or restore for DesktopCentral has to be performed separately.\n\n"
                                    + "Please refer product help documentation for more details.");
                        }
                }           
   	   
        }else {
           logger.log(Level.INFO, "\n\nDC is not configured");
        } 
        // Cleared before the file list is built, so a manual run never reads the scheduled tags
        // even if the shared flag was left set earlier.
        isScheduledBackup = false;
        try {
            backupFilePassword = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
        } catch (PasswordException e) {
            logger.log(Level.SEVERE, "Error while fetching password from DB.");
            ConsoleOut.println("SEVERE : Error while fetching password from DB.");
            e.printStackTrace();
            System.exit(1);
        }
        // An empty or missing stored password falls back to a fixed default, so the archive
        // password passed to backupDatabase on this path is never null or empty.
        if("".equals(backupFilePassword) || backupFilePassword == null) {
        backupFilePassword = "SDP123!";
        }
        Properties argprop = new Properties();
        // Arguments are read in key/value pairs, with the key upper-cased under the English
        // locale. For example "-d /data/bkp" stores -D=/data/bkp, and the whole property set is
        // logged after each pair.
        for (int i = 0; i < args.length; i = i + 2) {
            argprop.setProperty(args[i].toUpperCase(Locale.ENGLISH), args[i + 1]);
            logger.log(Level.INFO, "Properties are {0}", argprop);
        }
        // A non-empty -D value becomes the base directory and is created now. An empty value
        // leaves backupDir null, and backupDB then falls back to defaultBackupDirectory.
        if (!argprop.getProperty("-D").equals("")) {
            backupDir = argprop.getProperty("-D");
            getInstance().checkAndCreateBackupDir(backupDir);
        }
        // backupFile is still null at this point, so the name reflects the trim flag and the
        // update, attachment and database fields.
        backupFile = getInstance().getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        try {
            ConsoleOut.println("ServerHome ::: "+System.getProperty("server.home"));
            // "--trim" anywhere in sdp.backup.type selects the trimmed backup. Either kind exits
            // with status 0 on success, and any exception exits with status 1.
            if(backupType != null && backupType.indexOf("--trim") >= 0){
                getInstance().trimmedBackUp(backupDir,backupFile,backupContentType,backupFilePassword);
                System.exit(0);
            }else{
                getInstance().fullBackUp(backupDir,backupFile,backupContentType,backupFilePassword);
                System.exit(0);
            }
        } catch (Exception e) {
            dbhealthstatus = false;
            logger.log(Level.SEVERE, "Problem while BackingUp DB.");
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Take a trimmed backup without file attachments
     * @param backupDir backup directory path
     * @param backupFile backup file name
     * @param backupContentType backup content type(binary or dump)
     * @param password backup password
     * @throws Exception
     */
    private void trimmedBackUp(String backupDir,String backupFile,int backupContentType,String password) throws Exception {
        // Must be set before configureCommonFilePathForConf, which reads it to choose the
        // includeintrimmed and trimmedfiles tags instead of the full-backup tags.
        isTrimmedBackup = true;
        ConsoleOut.println("\n---------------------------------------------------------------");
        ConsoleOut.println("     Going to take Trimmed backup without file attachments     ");
        ConsoleOut.println("---------------------------------------------------------------\n");
        configureCommonFilePathForConf();
        backupDB(backupDir,backupFile,backupContentType,password);
        ConsoleOut.println("Trimmed Backup Completed Successfully") ;
    }

    /**
     * Take a full backup with file attachments
     * @param backupDir backup directory path
     * @param backupFile backup file name
     * @param backupContentType backup content type(binary or dump)
     * @param password backup password
     * @throws Exception
     */
    private void fullBackUp(String backupDir,String backupFile,int backupContentType,String password) throws Exception {
        // isTrimmedBackup stays false on this path, and callers clear isScheduledBackup first, so
        // configureCommonFilePathForConf reads the includeinfull and fullfiles tags.
        isFullBackup = true;
        ConsoleOut.println("\n-------------------------------------------------------------");
        ConsoleOut.println("       Going to take full backup with file attachments       ");
        ConsoleOut.println("-------------------------------------------------------------\n");
        configureCommonFilePathForConf();
        backupDB(backupDir,backupFile,backupContentType,password);
        ConsoleOut.println("Full Backup Completed Successfully") ;
    }

    /**
     * checkAndCreateBackupDir
     * This method checks for the directory and creates one
     * if it doesnt exists
     * @param backupDir
     */
    public void checkAndCreateBackupDir(String backupDir) {
        // mkdirs also creates any missing parent directories, and an existing directory is left as
        // it is. A null argument creates nothing.
        if (backupDir != null) {
            File file = new File(backupDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            backupDir = defaultBackupDirectory;
        }
    }

    /**
     * Derives the backup folder from the directory and the archive name, then writes
     * backup_info.xml into it before the archive is made. A missing trailing separator is added
     * because the name is appended directly, e.g. "/x/backup/" + "backup_..._part_1.ezip" gives
     * the folder "/x/backup/backup_...".
     */
    private void backupDB(String backupDir,String backupFile,int backupContentType,String password) throws Exception {
        if (backupDir == null) {
            backupDir = defaultBackupDirectory;
        }
        if (!backupDir.endsWith(File.separator)) {
            backupDir = backupDir + File.separator;
        }
        // The archive name without its "_part_1.ezip" suffix names the backup folder, so each run
        // gets its own folder under the base directory.
        backupDir = backupDir + backupFile;
        backupDir = backupDir.replace("_part_1.ezip", "");
        checkAndCreateBackupDir(backupDir);
        logger.log(Level.INFO, "BackingUp DB Started");

        // backup_info.xml is written into the new folder before the backup handler runs, so it is
        // already there if the backup fails and failureHandler moves the folder.
        createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(), backupDir);
        backupDatabase(backupDir,backupFile,backupContentType,password);
        logger.log(Level.INFO, "BackingUp DB Completed");
    }

    /**
     * Reads the whole file into memory, joining lines with the platform line separator, before the
     * FileWriter truncates it. An IOException is only printed.
     */
    public void modifyFile(String filePath, String oldString, String newString) {
        File fileToBeModified = new File(filePath);
        String oldContent = "";
        BufferedReader reader = null;
        FileWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(fileToBeModified));
            String line = reader.readLine();
            while (line != null) {
                oldContent = oldContent + line + System.lineSeparator();
                line = reader.readLine();
            }
            //Replacing oldString with newString in the oldContent
            String newContent = oldContent.replaceAll(oldString, newString);
            //Rewriting the input text file with newContent
            writer = new FileWriter(fileToBeModified);
            writer.write(newContent);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
    }
    
    private BackupResult backupDatabase(String backupDir,String backupFile,int backupContentType,String archivePassword) throws Exception {
        BackupResult backupResult = null ;
        try {
            // backupDir here is already the per-run folder from backupDB, so a run that produces
            // the same name in the same minute is rejected before anything is written.
            if(new File(backupDir+File.separator+backupFile).exists()){
                throw new IllegalArgumentException("Backup File ["+backupFile+"] already exists at ["+backupDir+"]");
            }
            // These static BackupDB switches are set only for this call and reset in finally, so a
            // later backup in the same JVM starts with them off even after a failure.
            BackupDB.BACKUP_DB_USING_SCRIPTS = true;
            if(!update) {
                BackupDB.SHOW_STATUS = true;
            }
            backupDir = backupDir.replace("_part_1.ezip", "");
            ConsoleOut.println("");
            ConsoleOut.println("Backup Directory : "+backupDir);
            ConsoleOut.println("Backup File Name : "+backupFile);
            BackupDBParams params = new BackupDBParams();
            params.incrementalBackupEnabled = false;
            params.backupStartTime = System.currentTimeMillis();
            // Content type 1 maps to values()[0] and 2 to values()[1]. Any other value would index
            // outside the enum.
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.values()[backupContentType-1];
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
            params.backupFolder = new File(backupDir);
            params.backupLabelWaitDuration = 20;
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP;
            params.zipFileName = backupFile;
            params.archivePassword = archivePassword;
            BackupHandler backupHandler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
            logger.log(Level.INFO,"backupParams :: {0}",params);
            Properties backupProps = new Properties();
            // The handler is asked whether it can take this content type, given as the lower-cased
            // enum name. A false answer is treated as a failed backup and goes through the catch
            // below.
            backupProps.setProperty("backup.content.type", params.backupContentType.name().toLowerCase());
            if(!backupHandler.isValid(backupProps)){
                throw new Exception("Backup failed");
            }
            logger.log(Level.INFO, "Inside backup #######");
            backupResult = backupHandler.doBackup(params);
            // The handler's cleanup runs on the files the result lists before the status is
            // checked, so temporary files are cleaned even when the status shows a failure.
            backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
            if(backupResult.getBackupStatus() != BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) {
                throw new Exception("Backup failed");
            }
            ConsoleOut.println("Backup Start Time : "+new Timestamp(backupResult.getStartTime()));
            ConsoleOut.println("Backup End Time   : "+new Timestamp(backupResult.getEndTime()));
            ConsoleOut.println("Backup Duration   : "+backupResult.getDuration()+" ms");
            ConsoleOut.println("");
            logger.log(Level.INFO, "BackedUp Successfully");
        }catch(Exception e){
            // The failure is reported, and failureHandler moves the half-written folder. Errors
            // from the move are only logged, so the rethrown exception is still the original
            // backup error.
            printBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue());
            logger.log(Level.INFO, "Exception on backup taken {0}", e.getMessage());
            e.printStackTrace();
            try {
                boolean moveStatus = failureHandler(backupDir);
                if (moveStatus) {
                    logger.log(Level.INFO, "Failed backup moved to PartialBackup folder.");
                }
                else {
                    logger.log(Level.INFO, "Failed to move failed backup to PartialBackup folder.");
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception occured while moving partial backups {0}", ex.getMessage());
            }
            throw e;
        }finally {
            BackupDB.SHOW_STATUS = false;
            BackupDB.BACKUP_DB_USING_SCRIPTS = false;
        }
        return backupResult;
    }
    /**
     * Returns null, not an empty Properties, when conf/backup_files.conf does not exist, so
     * callers must check for null.
     */
    public Properties loadBackupConfFile() throws Exception {
        String fileName = "backup_files.conf";
        File identifierFile = new File(serverPath + File.separator + "conf" + File.separator + fileName);
        Properties props = null;
        if (identifierFile.exists()) {
            props = FileUtils.readPropertyFile(identifierFile);
        } else {
            logger.log(Level.WARNING, "Identifier [{0}] file not exist for this database", fileName);
        }
        return props;
    }

    /**
     * Prints a message only for the three statuses compared here; any other value prints nothing.
     */
    private void printBackupStatus(int backUpStatus) {
        if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue() ) {
            ConsoleOut.println("\nBackedUp Files Successfully.");
        } else if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue()) {
            ConsoleOut.println("\nProblem while taking backUp");
        } else if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS.getValue()) {
            ConsoleOut.println("\nAlready a backup / restore process is started, so please try again after some time.");
        }
    }

    /**
     * getBackupFileName
     * it returns filename of the zipfile appended with the time of backup
     * @return  backup file name
     */
    private String getBackupFileName(String build_number) {
        // The name pattern is "backup_<dbserver>_<build>_<kind>_<MM_dd_yyyy_HH_mm>_part_1.ezip".
        // For example postgres at build 14000 with the trim flag gives
        // "backup_postgres_14000_database_<time>_part_1.ezip". The time has minute resolution, so
        // two runs in the same minute get the same name.
        String backupType = System.getProperty("sdp.backup.type");
        String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date().getTime());
        if (backupFile == null) {
            // The kind is chosen in this order: the trim flag gives "database", update gives
            // "fullbackup_upgrade", attachment and database both "true" give "fullbackup",
            // attachment alone gives "attachment", database alone gives "database", and anything
            // else gives "fullbackup". Once backupFile is set, the name is always "fullbackup".
            if(backupType != null && backupType.indexOf("--trim") >= 0){
                return "backup_" + dbserver + "_" + build_number + "_database_" + date + "_part_1.ezip";
            }else if(update) {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_upgrade_" + date + "_part_1.ezip";
            } else if ("true".equalsIgnoreCase(attachment) && "true".equalsIgnoreCase(database)) {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date + "_part_1.ezip";
            } else if ("true".equalsIgnoreCase(attachment)) {
                return "backup_" + dbserver + "_" + build_number + "_attachment_" + date + "_part_1.ezip";
            } else if ("true".equalsIgnoreCase(database)) {
                return "backup_" + dbserver + "_" + build_number + "_database_" + date + "_part_1.ezip";
            } else {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date + "_part_1.ezip";
            }
        }
        return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date + "_part_1.ezip";
    }

    /**
     * Back to an ordinary backup after a scheduled one: no schedule, its folder and kinds cleared.
     */
    public void setDefault() {
        // update, isTrimmedBackup and fileList are left as they are; only the scheduled fields are
        // reset.
        isScheduledBackup = false;
        schedule_backdir = null;
        backupFile = null;
        attachment = null;
        database = null;
    }

    /**
     * @param hash to setBackupConfigation
     */
    public void setBackupConfiguration(HashMap hash) {
        // The run is marked as scheduled even when the map has two or fewer entries. In that case
        // the folder and kinds keep their earlier values. With more entries, the map must hold
        // BACKUPDIR, ATTACHMENT and DATABASE, and a kind is enabled only by exactly "true" after
        // trimming.
        isScheduledBackup = true;
        if (hash.size() > 2) {
            schedule_backdir = (hash.get("BACKUPDIR")).toString();
            attachment = "false";
            database = "false";
            backupFile = null;
            if ("true".equals((hash.get("ATTACHMENT")).toString().trim())) {
                attachment = "true";
            }
            if ("true".equals((hash.get("DATABASE")).toString().trim())) {
                database = "true";
            }
        }
    }
    /**
     * Writes the files listed in backUp_files.xml for the current backup type into backup_files.conf,
     * which is used to process the file backup
     */
    private void configureCommonFilePathForConf() throws IOException {
        String confFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backup_files.conf";
        // Opened without append, so the file is emptied before parsing; a parsing failure leaves
        // it empty and is thrown.
        fileList.clear();
        FileWriter confwrite = new FileWriter(new File(confFilePath), false);
        try {
            String ConfigFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backUp_files.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External entities are not resolved while reading the config file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(ConfigFile);
            // Scheduled runs with attachment "true" read the includeinscheduled and scheduledfiles
            // tags, and other scheduled runs read the trimmed tags. Manual runs read the trimmed
            // tags when isTrimmedBackup is set and the full tags otherwise.
            if (isScheduledBackup) {
                if ("true".equals(attachment)) {
                    NodeList connector = doc.getElementsByTagName("includeinscheduled");
                    fetchTagValues(connector);
                    connector = doc.getElementsByTagName("scheduledfiles");
                    fetchTagValues(connector);
                } else {
                    NodeList connector = doc.getElementsByTagName("includeintrimmed");
                    fetchTagValues(connector);
                    connector = doc.getElementsByTagName("trimmedfiles");
                    fetchTagValues(connector);
                }

            } else if(isTrimmedBackup){
                NodeList connector = doc.getElementsByTagName("includeintrimmed");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("trimmedfiles");
                fetchTagValues(connector);
            } else {
                NodeList connector = doc.getElementsByTagName("includeinfull");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("fullfiles");
                fetchTagValues(connector);
            }
            // One entry per line, exactly as fetchTagValues collected it, for example
            // "sub/name=ON_EXCEPTION_FAIL" for a regex match.
            for (String filepath : fileList) {
                confwrite.write(filepath + "\n");
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            throw new IOException(ioe);
        } finally {
            confwrite.close();
        }
    }

    /**
     * Method to take backup of files and database during scheduled backup
     * @throws Exception
     */
    public void scheduledBackup(TaskContext context) throws Exception {
        logger.log(Level.INFO, "scheduled directory is : {0}", schedule_backdir+"\n");
        isScheduledBackup = true;
        // The server type, password and archive name are refreshed on every scheduled run.
        // backupFile was reset by setBackupConfiguration or setDefault, so the name reflects the
        // configured kinds.
        dbserver = ConnectionUtil.getActiveDBServer();
        backupFilePassword = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
        if("".equals(backupFilePassword) || null == backupFilePassword){
            backupFilePassword = "SDP123!";
        }
        backupFile = getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        // As in main, MSSQL needs the database name in the adapter properties and the
        // "databaseName" spelling in database_params.conf. failureHandler turns the spelling back
        // on failure.
        if(dbserver.equals(MSSQL)) {
            RelationalAPI.getInstance().getDBAdapter().getDBProps().setProperty("DBName", ConnectionUtil.getDBName());
      	 	String path = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "database_params.conf";
      	 	modifyFile(path, "DatabaseName", "databaseName");
        }
        try {
            // With no scheduled configuration, the default folder is used, and the database backup
            // and file list follow the includeinscheduled or trimmed tags chosen by
            // configureCommonFilePathForConf.
            if(database==null && attachment==null) {
                schedule_backdir = defaultBackupDirectory;
                checkAndCreateBackupDir(schedule_backdir);
                schedule_backdir = schedule_backdir+File.separator+backupFile;
                checkAndCreateBackupDir(schedule_backdir.replace("_part_1.ezip", "") );

                createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(), schedule_backdir.replace("_part_1.ezip", "") );
                configureCommonFilePathForConf();
                setScheduledBackupProperties();
                RelationalAPI.getInstance().getDBAdapter().getBackupHandler().isValid(DbBackupTask.getBackupConfigurations());
                DbBackupTask dbbackuptask = new DbBackupTask();
                dbbackuptask.executeTask(context);
            }
            else {
                // A trailing separator is added before the archive name is appended.
                // schedule_backdir then holds the folder plus the archive name, and later calls
                // strip "_part_1.ezip" to reach the backup folder.
                if(!schedule_backdir.endsWith(File.separator)){
                    schedule_backdir = schedule_backdir+File.separator;
                }
                checkAndCreateBackupDir(schedule_backdir);
                schedule_backdir = schedule_backdir +File.separator+ backupFile;
                checkAndCreateBackupDir(schedule_backdir.replace("_part_1.ezip", "") );
                createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(),schedule_backdir.replace("_part_1.ezip", ""));
                setScheduledBackupProperties();
                RelationalAPI.getInstance().getDBAdapter().getBackupHandler().isValid(DbBackupTask.getBackupConfigurations());
                // With attachment and database both "true", DbBackupTask runs. With attachment
                // alone, only BackupUtil's file backup runs on the folder. With database alone,
                // DbBackupTask runs. With neither, only backup_info.xml and backup_files.conf are
                // written.
                if("true".equals(attachment)) {
                    configureCommonFilePathForConf();
                    DbBackupTask dbbackuptask = new DbBackupTask();
                    if("true".equalsIgnoreCase(database)) {
                    dbbackuptask.executeTask(context);
                    }
                    else {
                    BackupUtil.getInstance().doFileBackup(schedule_backdir.replace("_part_1.ezip", ""),backupFile,true);
                    }
                }
                else {
                    configureCommonFilePathForConf();
                    DbBackupTask dbbackuptask = new DbBackupTask();
                    if("true".equalsIgnoreCase(database)) {
                    dbbackuptask.executeTask(context);
                    }
                }
            }
        }catch(Exception e){
            // schedule_backdir still carries the archive name here; failureHandler strips the
            // suffix because isScheduledBackup is true. The exception is rethrown after the move
            // attempt.
            boolean moveStatus = failureHandler(schedule_backdir);
            if (moveStatus) {
                logger.log(Level.INFO, "Failed backup moved to PartialBackup folder.");
            }
            else {
                logger.log(Level.INFO, "Failed to move failed backup to PartialBackup folder.");
            }
            e.printStackTrace();
            throw e;
        }
    }
    private void setScheduledBackupProperties() {
        DataObject backupDO = null;
        Row r = null;
        try {
            backupDO = getTaskInputDO();
            // Turns the framework.online.backup task input on when that row exists; a missing row
            // just skips the row update, and the object is still saved.
            r = backupDO.getRow("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "framework.online.backup", QueryConstants.EQUAL));
            if (r != null) {
                r.set("VARIABLE_VALUE", "true");
                backupDO.updateRow(r);
            }
            DataAccess.update(backupDO);
            Properties prop = new Properties();
            // For example postgres at build 14000 gives the suffix
            // "postgres_14000_ScheduledBackup_part_1". The backup directory is the per-run folder
            // without the archive suffix.
            String suffix = dbserver+"_" + SDDataManager.getInstance().getBuildNumber() + "_"+"ScheduledBackup_part_1";
            prop.put("backup.directory", schedule_backdir.replace("_part_1.ezip", ""));
            prop.put("fullbackup.retaincount", "-1");
            prop.put("fullbackup.interval", "-1");
            prop.put("backupname.suffix", suffix);
            // MSSQL always uses binary content. Other servers turn on online backup and use dump,
            // or binary when the adapter reports a bundled database.
            if(dbserver.equals(MSSQL)) {
                prop.put("backup.content.type", "binary");
            }
            else {
                prop.put("framework.online.backup", true);
                if(!RelationalAPI.getInstance().getDBAdapter().isBundledDB()){
                    prop.put("backup.content.type", "dump");
                } else {
                    prop.put("backup.content.type", "binary");
                }
            }
            DbBackupTask.setBackupConfigurations(prop);
            DbBackupTask.getBackupConfigurations();
        }catch(DataAccessException | BackupRestoreException e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the task engine, scheduled task and task input rows whose Task_Input INSTANCE_ID
     * equals the INSTANCE_ID returned by the sub-query for the framework.online.backup default
     * input.
     */
    private DataObject getTaskInputDO() throws DataAccessException {
        DataObject taskInputDO;
        List<String> list = new ArrayList<>();
        list.add("TaskEngine_Task");
        list.add("Scheduled_Task");
        list.add("Task_Input");
        list.add("Default_Task_Input");
	SelectQuery sqWhere = new SelectQueryImpl(Table.getTable("Default_Task_Input"));
	sqWhere.addSelectColumn(Column.getColumn("Default_Task_Input", "INSTANCE_ID"));
	sqWhere.setCriteria(new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "framework.online.backup", QueryConstants.EQUAL));
        Criteria c = new Criteria(new Column("Task_Input", "INSTANCE_ID"), new DerivedColumn("INSTANCE_ID", sqWhere), QueryConstants.EQUAL);
        taskInputDO = DataAccess.get(list, c);
        logger.log(Level.FINE, "taskInputDO :: {0}", taskInputDO);
        return taskInputDO;
    }
    /**
     * Upgrade path: the database is initialised here, and the backup goes to
     * defaultBackupDirectory with a "fullbackup_upgrade" name. The server-status, build-number and
     * consistency checks that main runs are not run on this path.
     */
    public void backupDuringUpgrade() throws Exception{
        int backupContentType = 2;
        isScheduledBackup = false;
        update = true;
        dbserver = ConnectionUtil.getActiveDBServer();
        logger.log(Level.INFO, " dbserver value {0} ", dbserver);
        // The name is compared without regard to case here, while other methods compare exactly
        // with MSSQL. Content type 1 is used, matching main.
        if("mssql".equalsIgnoreCase(dbserver)){
        backupContentType = 1;	
       }
        backupFilePassword = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
        if("".equals(backupFilePassword) || backupFilePassword == null) {
        backupFilePassword = "SDP123!";
        }
        backupFile = getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        String backupDir = defaultBackupDirectory;
        checkAndCreateBackupDir(backupDir);
        String confFileDir = serverPath + "/conf/";
        PersistenceInitializer.initializeDB(confFileDir);
        PersistenceInitializer.initializeMickey(true);
        fullBackUp(backupDir,backupFile,backupContentType,backupFilePassword);
    }

    /**
     * createBuildInfoXml
     * This method used to create backup_info.xml which contain details about the backup
     * @param build_number
     * @param backupDir
     */
    private void createBuildInfoXml(String build_number, String backupDir) throws Exception {
        // The connection is held for the whole method and closed in finally, even when building or
        // writing the XML fails.
        Connection conn = ConnectionUtil.getConnection(dbserver);
        FileOutputStream fout = null;
        try {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document document = SecurityUtil.getDocumentBuilder().newDocument();
        //Element for holding backup-info elements
        Element root = document.createElement("backup-info");
        document.appendChild(root);

        //Element for backup Date.
        Date dateObj = new Date();
        Element backup_date = document.createElement("backup-date");
        // backup-date and backupid come from the same Date, so both record the same instant: one
        // as Date.toString(), the other as epoch milliseconds.
        backup_date.appendChild(document.createTextNode(dateObj.toString()));
        root.appendChild(backup_date);

        //Element for database name
        String dbname = ConnectionUtil.getDataBase();
        Element db = document.createElement("database");
        db.appendChild(document.createTextNode(dbname));
        root.appendChild(db);

        //Element for database type
        dbserver = ConnectionUtil.getActiveDBServer();
        Element dbtype = document.createElement("db-server");
        dbtype.appendChild(document.createTextNode(dbserver));
        root.appendChild(dbtype);

        //Element for holding build number
        Element build_num = document.createElement("build-number");
        build_num.appendChild(document.createTextNode(build_number));
        root.appendChild(build_num);

        //number-of-table
        Element number_of_table = document.createElement("number-of-table");
        // Table count from getAllTables. When ConnectionUtil returns null, the count is written as
        // "0".
        number_of_table.appendChild(document.createTextNode(getAllTables().size() + ""));
        root.appendChild(number_of_table);

        //Element for uniquely identifying a backup
        Element backupid = document.createElement("backupid");
        backupid.appendChild(document.createTextNode(Long.toString(dateObj.getTime())));
        root.appendChild(backupid);

        //Document Creation over


        //Converting Document to XML and writing into a FileOutputStream

        String build_info = backupDir + File.separator + "backup_info.xml";
        // The result of createNewFile is only logged; the FileOutputStream below creates or
        // overwrites the file either way.
        logger.log(Level.INFO, "backup_info.xml : {0}", (new File(build_info)).createNewFile());
        Source xmlSource = new DOMSource(document);
        fout = new FileOutputStream(build_info);
        Result result = new StreamResult(fout);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(xmlSource, result);

            logger.log(Level.INFO, "backup_info.xml creation is completed");
        } finally {
            if (fout != null) {
                fout.close();
            }
            conn.close();
        }
    }

    /**
     * returns all table names as arraylist.
     * @return
     * @throws Exception
     */
    private ArrayList getAllTables() throws Exception {
        // Copies the table list into a new ArrayList; a null list from ConnectionUtil gives an
        // empty list.
        ArrayList list = new ArrayList();
        List tmp = ConnectionUtil.getTbLstFrTDetails();
        if(tmp != null) {
            int len = tmp.size();
            for(int i=0; i<len; i++) {
                list.add(tmp.get(i));
            }
        }
        return list;
    }
    
    /**
     * Framework modules and application modules are checked separately, so the log tells which
     * group failed: 1006 both, 1007 framework only, 1008 application only. Each case exits with
     * status 1. Orphan rows in the known tables are deleted only after both checks pass.
     */
    private void calculateDataConsistency() throws Exception {
        ConsoleOut.println("************************************************************************************");
        ConsoleOut.println("** CHECKING FOR INCONSISTENCY IN DATABASE, THIS MAY CONSUME SOME TIME PLEASE WAIT **");
        ConsoleOut.println("************************************************************************************");
        String[] frameworkModuleNames = {"MetaPersistence", "Persistence", "I18n", "Audit", "Authentication", "Authorization",
                                         "CustomView", "ClientFramework", "TaskEngine", "ClientComponents"};
        String[] app_ModuleNames = {"Asset", "CMDB", "Helpdesk", "HelpDeskDynamic", "ServiceDesk_Client"};
        Boolean framework = checkDataConsistency(frameworkModuleNames);
        Boolean application = checkDataConsistency(app_ModuleNames);
        if(!framework){
            if(!application) {
                logger.log(Level.SEVERE, "\n\nERRORCODE:1006: Data inconsistency in Framework and Application tables");
            } else {
                logger.log(Level.SEVERE, "\n\nERRORCODE:1007: Data inconsistency in Framework tables");
            }
            System.exit(1);
        } else if(!application) {
            logger.log(Level.SEVERE, "\n\nERRORCODE:1008: Data inconsistency in Application tables");
            System.exit(1);
        }
        removeKnownOrphanEntries();
        ConsoleOut.println("**************************************************************************************");
        ConsoleOut.println("** COMPLETED CHECKING FOR INCONSISTENCY IN DATABASE AND NONE FOUND SO TAKING BACKUP **");
        ConsoleOut.println("**************************************************************************************");
    }

    /**
     * Finds orphan rows for every foreign key whose referenced table belongs to the given modules.
     * It returns false after printing each offending key, and true when no key has orphans or the
     * query returns no rows.
     */
    private boolean checkDataConsistency(String[] moduleNames) throws Exception {
        List<Integer> moduleIDs = getModuleApplIDs(moduleNames);
        //get all fk constraints truly belong to these modules
        StringBuilder sb = new StringBuilder();
        sb.append("select t1.TABLE_NAME as LOCALTABLE, c1.COLUMN_NAME as LOCALCOLUMN, t2.TABLE_NAME AS REFTABLE, c2.COLUMN_NAME AS REFCOLUMN, ");
        sb.append("FKColumnDefinition.FK_CONSTRAINT_ID from FKColumnDefinition inner join ColumnDetails c1 on FKColumnDefinition.FK_LOCAL_COL_ID=c1.COLUMN_ID ");
        sb.append("inner join ColumnDetails c2 on FKColumnDefinition.FK_REF_COL_ID=c2.COLUMN_ID inner join TableDetails as t1 on c1.TABLE_ID=t1.TABLE_ID ");
        sb.append("inner join TableDetails t2 on c2.TABLE_ID=t2.TABLE_ID inner join FKDefinition on FKColumnDefinition.FK_CONSTRAINT_ID=FKDefinition.FK_CONSTRAINT_ID ");
        // Rows are ordered by constraint id, so the columns of a multi-column key arrive one after
        // another and can be grouped while reading.
        sb.append(" where FKDefinition.FK_REF_TABLE_ID in (SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
        for (int index = 0; index < moduleIDs.size(); index++) {
            if (index != 0) {
                sb.append(", ");
            }
            sb.append(moduleIDs.get(index));
        }
        sb.append(")) order by FKColumnDefinition.FK_CONSTRAINT_ID");
        boolean isInConsistentData = false;
        String sql = sb.toString();
        logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
        // tables excluded from the orphan entry checks
        ArrayList skipTables =  skipTablesForValidation();
        // Comma-separated table names from this property are added lower-cased and trimmed,
        // matching the lower-cased comparison below.
        if( System.getProperty("sdp.skiptable.val.previous.version") != null) {
            String[] ignoreTables = System.getProperty("sdp.skiptable.val.previous.version").split(",");
            for (String element : ignoreTables) {
                logger.log(Level.INFO, "Ignored Table is  :: [{0}]\n", element);
                skipTables.add(element.toLowerCase().trim());
            }
        } 
        
        Map<String, String> knownTables = getSafeToDeleteTableHashMap();
        // Expected format is "Parent:ChildA,ChildB;Parent2:ChildC", and each entry must contain a
        // colon. A parent already in the map gets its child list extended: "X" plus
        // "ChildA,ChildB" becomes "X,ChildA,ChildB".
        String additionalTables = System.getProperty("sdp.skiptable.val.11100");
        logger.log(Level.INFO, "Additional Ignored Table is  :: [{0}]\n", additionalTables);
        if(additionalTables != null) {
            String[] strArray = additionalTables.split(";");
            for(int i = 0; i < strArray.length; i++) {
                String parentTable = strArray[i].split(":")[0].trim();
                String childTables = strArray[i].split(":")[1];
                if(!knownTables.containsKey(parentTable)) {
                    knownTables.put(parentTable.trim(), childTables);
                } else {
                    String defaultChildTables = knownTables.get(parentTable);
                    defaultChildTables = defaultChildTables + "," + childTables;
                    knownTables.put(parentTable.trim(), defaultChildTables);
                }
            }
        }
        logger.log(Level.INFO, " tables skipped for data inconsistency checks are {0}", skipTables);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            //Execute the above sql and get resultset which can iterate all foreign key constraints in each interval
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            List<String> localColumName = new ArrayList();
            List<String> refColumnName = new ArrayList();
            // Each constraint group is checked when the first row of the next constraint arrives,
            // and the last group after the loop. For example rows
            // (A,x,B,y,10),(A,z,B,w,10),(C,p,B,y,11) check A[x,z] against B[y,w] when row 11 is
            // read, then C[p] against B[y] at the end.
            if(rs.next()){
                String localTableName = rs.getString(1);
                localColumName.add(rs.getString(2));
                String refTableName = rs.getString(3);
                refColumnName.add(rs.getString(4));
                long constraintid = rs.getLong(5);
                while(rs.next()) {
                    //fetch all columns of this constraint from (a,s) and (b,d)
                    if(constraintid == rs.getLong(5)){
                        //this belongs to same constraint
                        localColumName.add(rs.getString(2));
                        refColumnName.add(rs.getString(4));
                    }else{
                        //current element not belongs to same constraint, so structure these columns and check orphan entries
                        if(!localTableName.equals(refTableName) && !skipTables.contains(localTableName.toLowerCase()) 
                                && !skipTables.contains(refTableName.toLowerCase()) && 
                                (knownTables.get(refTableName) == null || !isListedChild(knownTables.get(refTableName), localTableName))) {
                            Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
                            // Anything but 0 counts as inconsistent, including -1, which
                            // isDataConsistent returns when its query fails.
                            if(numberOfOrphanEntries != 0){
                                logger.log(Level.INFO,  localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0)+ ", COUNT: "+numberOfOrphanEntries);
                                ConsoleOut.println("Data Inconsistency Found : "+ localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0)+ ", COUNT: "+numberOfOrphanEntries);
                                isInConsistentData = true;
                            }
                        }
                        localColumName = new ArrayList();
                        refColumnName = new ArrayList();
                        //process next interval
                        localTableName = rs.getString(1);
                        localColumName.add(rs.getString(2));
                        refTableName = rs.getString(3);
                        refColumnName.add(rs.getString(4));
                        constraintid = rs.getLong(5);
                    }
                }
                if(!localTableName.equals(refTableName) && !skipTables.contains(localTableName.toLowerCase()) && !skipTables.contains(refTableName.toLowerCase())&& 
                        (knownTables.get(refTableName) == null || !isListedChild(knownTables.get(refTableName), localTableName))) {
                    Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
                    if(numberOfOrphanEntries != 0){
                        logger.log(Level.INFO,  localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0)+ ", COUNT: "+numberOfOrphanEntries);
                        ConsoleOut.println("Data Inconsistency Found : "+ localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0)+ ", COUNT: "+numberOfOrphanEntries);
                        isInConsistentData = true;
                    }
                }
            } else {
                return true;
            }
            if(isInConsistentData){
                ConsoleOut.println("Backup is aborted as this may create some issues during data restoration");
                logger.log(Level.INFO, "Backup aborted due to data inconsistency.  This may create issues during restoration, so aborting now");
                return false;
            }
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
        return true;
    }

    /**
     * Each comma-separated entry is trimmed, then compared with equals, so "A, B" matches "B" but
     * not "b".
     */
    private boolean isListedChild(String childTables, String tableName) {
        for (String child : childTables.split(",")) {
            if (child.trim().equals(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names with no row in SB_Applications add no id, so the result can be shorter than the input.
     */
    private List<Integer> getModuleApplIDs(String[] moduleNames) throws Exception {
        List<Integer> appModuleIDs = new ArrayList();
        final String sql = "SELECT APPL_ID FROM SB_Applications WHERE APPL_NAME IN (" + getModuleNamesStr(moduleNames) + ")";
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                appModuleIDs.add(rs.getInt(1));
            }
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
        return appModuleIDs;
    }

    /**
     * Quotes each name and joins them with ", ". For example {"Asset", "CMDB"} gives "'Asset',
     * 'CMDB'" for the IN list.
     */
    private String getModuleNamesStr(String[] s) {
        StringBuilder sb = new StringBuilder();
        for (String str : s) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(str);
            sb.append("'");
        }
        return sb.toString();
    }
    
    /**
     * Names are stored lower-cased because checkDataConsistency lower-cases table names before
     * looking them up. The list is returned mutable so extra names from a system property can be
     * appended.
     */
    private ArrayList skipTablesForValidation() {
        ArrayList tableList = new ArrayList();
        tableList.add("MsSQLErrorCode".toLowerCase());
        tableList.add("Expression".toLowerCase());
        tableList.add("MySQLErrorCode".toLowerCase());
        tableList.add("OracleErrorCode".toLowerCase());
        tableList.add("PgSQLErrorCode".toLowerCase());
        tableList.add("AdventNetErrorCode".toLowerCase());
        tableList.add("ServiceMetaTable".toLowerCase());
        tableList.add("UserDeptHistoryDetails".toLowerCase());
        tableList.add("PortalTechnicians".toLowerCase());
        return tableList;
    }
    
    /**
     * Each of the three key lists names parent tables. Each parent's own property holds its
     * comma-separated children. All three list properties must exist in the file, while a parent
     * without its own property is stored with a null child list and is then treated as unlisted. A
     * missing file gives an empty map.
     */
    private Map<String,String> getSafeToDeleteTableHashMap() throws Exception {
        Map<String,String> knownTables = new HashMap<>();
        File f = new File(serverPath + File.separator +"conf"+File.separator + "sdp_backup_cleanup.properties");
        if(f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            try {
                Properties prop = new Properties();
                prop.load(fis);
                String[] assetModuleTableKeyList = (prop.getProperty("asset.module.parent.table.keys")).split(",");
                String[] requestModuleTableKeyList = (prop.getProperty("request.module.parent.table.keys")).split(",");
                String[] otherModuleTableKeyList = (prop.getProperty("other.module.parent.table.keys")).split(",");
                for(int i = 0; i < assetModuleTableKeyList.length; i++) {
                    String parentTable = assetModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
                for(int i = 0; i < requestModuleTableKeyList.length; i++) {
                    String parentTable = requestModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
                for(int i = 0; i < otherModuleTableKeyList.length; i++) {
                    String parentTable = otherModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
            } finally {
                fis.close();
            }
        } else {
            logger.log(Level.SEVERE, "File not found: sdp_backup_cleanup.properties, Proceeding without orphan entry cleaning up process");
        }
        return knownTables;
    }
    
    /**
     * Counts local rows whose first key column has a value but no matching referenced row after a
     * left join on all key columns. Any exception is printed and gives -1.
     */
    private Integer isDataConsistent(String localTableName, String[] localColumnName, String refTableName, String[] refColumnName) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            SelectQuery query = new SelectQueryImpl(Table.getTable(localTableName));
            query.addSelectColumn(Column.getColumn(localTableName, localColumnName[0] ).count());
            Join join = new Join(localTableName, refTableName, localColumnName, refColumnName, Join.LEFT_JOIN);
            Criteria cr = new Criteria(Column.getColumn(refTableName,refColumnName[0]),null,QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn(localTableName,localColumnName[0]),null,QueryConstants.NOT_EQUAL));
            query.addJoin(join);
            query.setCriteria(cr);
            String sql = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
            rs = stmt.executeQuery(sql);
            if(rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
        return -1;
    }

    /**
     * Each safeClose overload ignores null and only prints close errors, so one failing close does
     * not stop the others in a finally block.
     */
    private void safeClose(ResultSet r) {
        try {
            if (r != null) {
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void safeClose(Statement s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void safeClose(Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for status 3 or when ServerStatus has no row; the first row decides. Query errors
     * are logged and thrown, as are errors during closing.
     */
    public boolean checkServerStatus() throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        int status;
        boolean result = false;
            try {
                logger.log(Level.INFO, "Is CorrectInstance is calling");
                dbserver = ConnectionUtil.getActiveDBServer();
                conn = ConnectionUtil.getConnection(dbserver);
                stmt = conn.createStatement();

                rs = stmt.executeQuery("Select STATUS FROM ServerStatus");
                if(rs.next()) {
                    status = rs.getInt("STATUS");
                    logger.log(Level.INFO, "Serverstatus is calling {0}", status);
                    // Stored before returning, so main can pick its message from the value that
                    // made the check fail.
                    serverstatus = status;
                    if (status == 3) {
                        return true;
                    } else {
                        logger.log(Level.INFO, "ServerStatus shows server is not down, Make sure its down then try again.");
                        return false;
                    }
                }
                else {
                    result = true;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exceptions is getting while fetching ServerStatus table {0}", ex);
                ex.printStackTrace();
                throw ex;
            }finally {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            }
        return result;
    }
    private void removeKnownOrphanEntries() throws Exception {
        List knownTables = new ArrayList();
        knownTables.add("RecentItems");
        knownTables.add("AssetRI");
        knownTables.add("CIRI");
        knownTables.add("ContractRI");
        knownTables.add("PurchaseOrderRI");
        knownTables.add("PurchaseRequestRI");
        knownTables.add("ReportRI");
        knownTables.add("WorkStationRI");
        knownTables.add("AuditHistory");
        knownTables.add("AuditFailureInfo");
        knownTables.add("HwAuditHistory");
        knownTables.add("LastAuditInfo");
        knownTables.add("SwAuditHistory");
        knownTables.add("AuditOperation");
        knownTables.add("PendingUploadRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("CIHistoryDetails");
        knownTables.add("AaaAccSession");
        knownTables.add("AaaAccSessionAudit");
        knownTables.add("AaaAccHttpSession");
        knownTables.add("AaaAccSessionProp");
        knownTables.add("AuditRecord");
        knownTables.add("OperationAuditRecord");
        knownTables.add("AuditResultProperty");
        knownTables.add("AuditResourceProp");  
        knownTables.add("AuditOperProperty");
        // The four extra tables are added unless the product name equals the name tested here,
        // ignoring case. Names from sdp.skiptable.val, separated by commas, are added after that.
        String productName = SDDataManager.getInstance().getProductName();
        if(!productName.equalsIgnoreCase("CalvoDex AssetExplorer")) {
            knownTables.add("ChangeRI");
            knownTables.add("ProblemRI");
            knownTables.add("RequestRI");
            knownTables.add("SolutionRI");
        }
        String additionalTables = System.getProperty("sdp.skiptable.val");
        if(additionalTables != null) {
            String[] strArray = additionalTables.split(",");
            for(int i = 0; i < strArray.length; i++) {
                knownTables.add(strArray[i].trim());
            }
        }
        // server.dir, server.home and standalone mode are set before the metadata lookups below.
        // server.home is changed after defaultBackupDirectory was already read.
        System.setProperty("server.dir", serverPath + File.separator);
        SDDataManager.setStandAlone(true);
        System.setProperty("server.home", serverPath + File.separator);
        for(int i = 0; i < knownTables.size(); i++) {
            String tableName = (String)(knownTables.get(i));
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if ( td == null )
            {
                // A name without a table definition, for example a mistyped entry in
                // sdp.skiptable.val, throws here. calculateDataConsistency then fails, and main
                // exits with status 1.
                throw new Exception("Given table name in sdp.skiptable.val is invalid: "+tableName);
            }
            List fks = td.getForeignKeyList();
            if( fks != null ) {
                Iterator fkIterator = fks.iterator();
                while( fkIterator.hasNext() ) {
                    ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkIterator.next();
                    String childTableName = fkd.getSlaveTableName();
                    String parentTableName = fkd.getMasterTableName();
                    // For each foreign key of a listed table that does not point at that same
                    // table, removeOrphanRows deletes the rows whose key has no parent. Non-zero
                    // counts are logged.
                    if( !parentTableName.equals(childTableName) ) {
                        int noOfRowGotdeleted = PersistenceUtil.removeOrphanRows(fkd);
                        if( noOfRowGotdeleted != 0 ) {
                            logger.log(Level.SEVERE, "{0} has some Data that are not present in {1}. Number of Entries found and deleted={2}", new Object[]{childTableName, parentTableName, noOfRowGotdeleted});
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Parses backUp_files.xml again to resolve tag references. Each element named "tag" pulls the
     * "file" and "regex" entries from the element it names, and each element named "file" is added
     * itself.
     */
    private void fetchTagValues(NodeList connector) throws Exception {
        String ConfigFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backUp_files.xml";
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // External entities are not resolved while reading the config file
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(ConfigFile);
        for (int i = 0; i < connector.getLength(); i++) {
            Element element = (Element) connector.item(i);
            if (element.getAttribute("name").equals("tag")) {
                // "OSfilesList" is resolved by the JVM's os.name: any name containing "Windows"
                // reads windowsfiles, and every other name reads linuxfiles.
                if (element.getAttribute("value").equalsIgnoreCase("OSfilesList")) {
                    if (System.getProperty("os.name").contains("Windows")) {
                        NodeList connectors = doc.getElementsByTagName("windowsfiles");
                        for (int k = 0; k < connectors.getLength(); k++) {
                            Element elements = (Element) connectors.item(k);
                            if (elements.getAttribute("name").equals("file")) {
                                logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("value") + "\n");
                                fileList.add(elements.getAttribute("value"));
                            }
                        }
                    }else {
                        NodeList connectors = doc.getElementsByTagName("linuxfiles");
                        for (int k = 0; k < connectors.getLength(); k++) {
                            Element elements = (Element) connectors.item(k);
                            if (elements.getAttribute("name").equals("file")) {
                                logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("value") + "\n");
                                fileList.add(elements.getAttribute("value"));
                            }
                        }
                    }
                } else {
                    NodeList connectors = doc.getElementsByTagName(element.getAttribute("value"));
                    for (int k = 0; k < connectors.getLength(); k++) {
                        Element elements = (Element) connectors.item(k);
                        if (elements.getAttribute("name").equals("file")) {
                            logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("value") + "\n");
                            fileList.add(elements.getAttribute("value"));
                        }
                        if (elements.getAttribute("name").equals("regex")) {
                            logger.log(Level.INFO, "Regex is {0}", elements.getAttribute("value") + "\n");
                            logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("dir") + "\n");
                            final String regex = elements.getAttribute("value");
                            // The dir attribute must contain '=', and the part before the last '='
                            // is the subdirectory under serverPath. For example dir "logs=X" with
                            // a regex matching "out0.txt" adds "logs/out0.txt=ON_EXCEPTION_FAIL".
                            // The regex must match the whole file name, and the directory must
                            // exist.
                            String subDirectory = elements.getAttribute("dir").substring(0, elements.getAttribute("dir").lastIndexOf('='));
                            String directory = serverPath + File.separator + subDirectory;
                            final Pattern pattern = Pattern.compile(regex);
                            File[] listOfFilesMatchingPattern = new File(directory).listFiles(f -> pattern.matcher(f.getName()).matches() );                                
                            for (File files : listOfFilesMatchingPattern) {
                                fileList.add(subDirectory + File.separator + files.getName() + "=ON_EXCEPTION_FAIL");
                            }
                        }
                    }
                }
            }
            if (element.getAttribute("name").equals("file")) {
                logger.log(Level.INFO, "Properties are {0}", element.getAttribute("value") + "\n");
                fileList.add(element.getAttribute("value"));
            }
        }
    }
    
    /**
     * Exits with status 1 only when the table list is null or empty, after the connection is
     * closed in finally. Other exceptions are only printed and the method returns.
     */
    public void checkTableCount() throws Exception{
        Connection conn = null;
        boolean flag = false;
        try{
           dbserver = ConnectionUtil.getActiveDBServer();
           conn = ConnectionUtil.getConnection(dbserver);
           List tables = ConnectionUtil.getTbLstFrTDetails();
           if ( tables == null || tables.isEmpty()){
               logger.log(Level.INFO, "0 tables found...Please start and stop the server once and then try to restore the backup data...");
               ConsoleOut.println("*********************************************************************************");
               ConsoleOut.println("0 tables found...Please start and stop the server once and then try to restore the backup data...");
               ConsoleOut.println("*********************************************************************************");
               flag = true;
           }
        }catch ( Exception e ) {
           e.printStackTrace();
        }finally{
           if(conn != null){
               conn.close();
           }
           if(flag) System.exit(1);
        }
    }

    public void stopDB(){
        try {
            dbserver = ConnectionUtil.getActiveDBServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For MSSQL the database server is not stopped. For other servers the stop flags are set
        // and shutDownDB is called, and any error is only printed.
        if(dbserver.equals(MSSQL)) {
            return;
        }
        System.setProperty("stopscript", "true");
        try {
            ConnectionUtil.getDBAdapter(dbserver);
            ConnectionUtil.stopDBServer = true;
            ConnectionUtil.shutDownDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when no NEW_BUILD_NO row exists or the query fails. A non-numeric stored value
     * makes parseInt throw NumberFormatException.
     */
    public int getDbBuildNumber() throws Exception{
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String dbBuildNumber = null;
        try{
            dbserver = ConnectionUtil.getActiveDBServer();
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where PARAMETER='NEW_BUILD_NO'");
            if(rs.next()){
                dbBuildNumber = rs.getString("PARAMVALUE").trim();
            }
        }catch ( Exception ex ) {
           ex.printStackTrace();
        }finally{
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            if(conn != null){ conn.close(); }
        }
        if(dbBuildNumber != null){
            return Integer.parseInt(dbBuildNumber);
        }else{
            return 0;
        }
    }

    private boolean failureHandler(String path) throws IOException {
        File destFile;
        File sourceFile;
        if(dbserver.equals(MSSQL)) {
            String dataParamPath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "database_params.conf";
                modifyFile(dataParamPath,"databaseName","DatabaseName");
        }
        // In a scheduled run the path still ends with the archive name, so the suffix is stripped
        // first. For example "/b/backup_x_part_1.ezip" gives the source "/b/backup_x" and the
        // destination "/b/partialBackup". In a manual run the path is already the folder.
        if(isScheduledBackup){
        destFile = new File(path.replace("_part_1.ezip", "")+File.separator+".."+File.separator+
                "partialBackup");
        checkAndCreateBackupDir(destFile.getCanonicalPath());
        sourceFile = new File(path.replace("_part_1.ezip", ""));
        }
        else{
        destFile = new File(path+File.separator+".."+File.separator+
                "partialBackup");
        checkAndCreateBackupDir(destFile.getCanonicalPath());
        sourceFile = new File(path);
        }

        try {
        Path source = Paths.get(sourceFile.getCanonicalPath());
        Path destination = Paths.get(destFile.getCanonicalPath());
        logger.log(Level.INFO, "source to move is  ::::{0}\ndestinationFolder ::::{1}\n", new Object[]{source, destination});

            // The folder is renamed to partialBackup itself, not moved inside it. REPLACE_EXISTING
            // replaces the directory just created only while it is empty; otherwise the move
            // throws and false is returned.
            Files.move(source, destination,
                    StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * True only when the first row for the application named in the query has a non-blank SERVER.
     * No row, a blank value or any exception gives false.
     */
    public static boolean isDCConfiguredAtDB() {
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            if (dbserver == null) {
                dbserver = ConnectionUtil.getActiveDBServer();
            }
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select SERVER from Associated_Applications where APPNAME='DesktopCentral'");
           
            String host = null;
            if (rs.next()) {
                host = rs.getString("SERVER").trim();
                if (host != null && !(host.trim()).equals("")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO," Exception occurs while closing connection object {0}", ex);
            }
            
        }
        return false;
    }
}
