/*
 * Restores an encrypted backup archive into the application's database and file store from the
 * command line, given the archive path and a prompt mode ("C" for console, "D" for Swing dialogs).
 * main checks the file extension, then collects and verifies the archive password. It refuses to
 * run while the server is running or the server status check fails. It then extracts
 * backup_info.xml to compare build numbers and database types, reads FileList.txt from the
 * archive, and either hands an attachment-only archive to RestoreUtil or starts a full database
 * restore through the framework server's restoreDB. Static fields carry the state shared by these
 * steps: the password, the active database server, the result code and message, and whether data
 * was restored. Most failures end the process with exit status 1, while user cancellations exit
 * with status 0.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerInterface;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Holds its state in static fields, so the object from getInstance and the static main see the
 * same password, result and database type.
 */
public class Restore {
    /**
     * Set true only after the attachment restore or server.restoreDB completes; restoreDB's
     * finally block reads it to decide whether to exit with status 1.
     */
    private static boolean dataRestoreState = false;
    private static final Logger LOGGER = Logger.getLogger(com.calvodex.servicedesk.tools.Restore.class.getName());
    /**
     * Stays -1 until setErrorCode records a result; both success paths set it to 0 together with
     * the message in errString.
     */
    private static int errorCode = -1;
    private static String errString = "";
    /**
     * Archive password shared by every extraction in this class; fetchPasswordForBackup fills it
     * before main opens the archive, and restoreDB passes it on to the server restore.
     */
    public static String password = "";
    /**
     * Console reader used for password entry when no System.console exists and for the production
     * question; fetchPasswordForBackup closes it after both prompts are done.
     */
    private BufferedReader feedIn = new BufferedReader(new InputStreamReader(System.in));
    public static String pathOfFile = null;
    private static String restoretype = null;
    /**
     * Extraction target for backup_info.xml: server.home when configured, otherwise app.home.
     */
    private static String serverPath = (Configuration.getString("server.home") != null) ? Configuration.getString("server.home") : Configuration.getString("app.home");
    public static boolean isProduction;
    private static String dbserver = null;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Restore restore = null;
    /**
     * Trimmed lines of the archive's FileList.txt, in file order; a single entry containing
     * _attachment_ marks an attachment-only backup.
     */
    static String[] backupFiles;

    public static Restore getInstance() {
        if (restore == null) {
            restore = new Restore();
        }

        return restore;
    }

    /**
     * Expects args[0] as the archive path and args[1] as the prompt mode; with any other count, or
     * when args[0] is not an existing file, it only logs that the file was not found. The
     * database_params.conf rename and the restore itself happen only after the password, server
     * state, build numbers and database types have all passed.
     */
    public static void main(String[] args) {
        try {
            // A logger that cannot be set up stops the run at once with status 1.
            LoggerUtil.initLog("Restore_", 10000000L, true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Logger not initialized");
            e.printStackTrace();
            System.exit(1);
        }
        // When the sdp.is.dbmigration system property is yes the input must be a .data file;
        // otherwise it must be a .ezip archive, and a wrong extension exits with status 1.
        if ("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) {
            if (!args[0].endsWith(".data")) {
                LOGGER.log(Level.SEVERE, "SEVERE : Wrong file chosen for the process please choose a file ending with .data extension");
                ConsoleOut.println("********************************************************************************************");
                ConsoleOut.println("SEVERE : Wrong file chosen for the process please choose a file ending with .data extension ");
                ConsoleOut.println("********************************************************************************************");
                System.exit(1);
            }
        }
        else if (!args[0].endsWith(".ezip")) {
            LOGGER.log(Level.SEVERE, "SEVERE : Wrong file chosen for the process please choose a file ending with .ezip extension");
            ConsoleOut.println("********************************************************************************************");
            ConsoleOut.println("SEVERE : Wrong file chosen for the process please choose a file ending with .ezip extension ");
            ConsoleOut.println("********************************************************************************************");
            System.exit(1);
        }
        // restoretype is read by fetchPasswordForBackup for the production question, so it is set
        // before the password prompt runs.
        restoretype = (args.length > 1) ? args[1] : null;
        if (args.length == 2 && (new File(args[0])).isFile()) {
            try {
                // A failure here is only logged and the run goes on with the password value stored
                // so far.
                getInstance().fetchPasswordForBackup(args[1], args[0]);
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "Failed to fetch password for restore.");
                e.printStackTrace();
            }
            pathOfFile = args[0];
            try {
                // An exception anywhere in this block is logged and ends the run with status 1.
                if ((new SDClientUtil()).isServerAlreadyRunning()) {
                    LOGGER.log(Level.SEVERE, "SEVERE : Server is running...please stop the server ");
                    ConsoleOut.println("****************************************************");
                    ConsoleOut.println("SEVERE : Server is running...please stop the server ");
                    ConsoleOut.println("****************************************************");
                    System.exit(1);
                }
                // Records the active database type, which later drives the compatibility check and
                // the database_params.conf handling.
                dbserver = ConnectionUtil.getActiveDBServer();
                BackUp.getInstance().checkTableCount();
                // A failed status check exits with status 1; the message depends on BackUp's
                // serverstatus: 6 gives the migration message, 2 or 7 asks for one service start
                // and stop, and any other value asks to stop the server.
                if (!BackUp.getInstance().checkServerStatus()) {
                    if (BackUp.getInstance().serverstatus == 6) {
                        LOGGER.log(Level.SEVERE, "SEVERE : ServerStatus indicates server is migration failed setup...please contact support.");
                        ConsoleOut.println("*****************************************************************************************");
                        ConsoleOut.println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support");
                        ConsoleOut.println("*****************************************************************************************");
                    }
                    else if (BackUp.getInstance().serverstatus == 2 || BackUp.getInstance().serverstatus == 7) {
                        LOGGER.log(Level.SEVERE, "SEVERE : Please start and stop the application service once before proceeding backup.");
                        ConsoleOut.println("*************************************************************************************");
                        ConsoleOut.println("SEVERE : Please start and stop the application service once before proceeding backup.");
                        ConsoleOut.println("*************************************************************************************");
                    }
                    else {
                        LOGGER.log(Level.SEVERE, "SEVERE : ServerStatus indicates server is not down...please stop the server.");
                        ConsoleOut.println("***************************************************************************");
                        ConsoleOut.println("SEVERE : ServerStatus indicates server is running....please stop the server");
                        ConsoleOut.println("***************************************************************************");
                    }
                    System.exit(1);
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "Failed to fetch DB Server for restore.");
                e.printStackTrace();
                System.exit(1);
            }
            LinkedHashMap build_info = null;
            try {
                List<String> list = new ArrayList<>();
                list.add("backup_info.xml");
                // Only backup_info.xml is extracted, into serverPath, using the password collected
                // above; a non-zero exit value becomes a BackupRestoreException. Any failure here
                // is only printed and leaves build_info null, so the build-number lookup below
                // throws and that catch exits with status 1.
                int exitValue = SevenZipUtils.unZip(new File(args[0]), new File(serverPath), list, null, password);
                if (exitValue != 0) {
                    throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
                }
                build_info = getInstance().getBuildInfo(serverPath + File.separator + "backup_info.xml");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            int buildInfoBuildNumber = 0;
            int backupFileBuildNumber = 0;
            int dbBuildNumber = 0;
            try {
                // The backup's build number must equal the installed product's, and must also
                // equal the database's unless the database reports 0. Example: product 14300,
                // backup 14300, database 0 passes; product 14300, backup 14300, database 14200
                // exits; product 14300, backup 14200 exits without looking at the database.
                buildInfoBuildNumber = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
                backupFileBuildNumber = Integer.parseInt(build_info.get("build_number").toString());
                dbBuildNumber = BackUp.getInstance().getDbBuildNumber();
                // The database build number is read first, then stopDB runs before any comparison,
                // so the database is stopped whether or not the numbers match.
                BackUp.getInstance().stopDB();
                if (buildInfoBuildNumber == backupFileBuildNumber) {
                    if (dbBuildNumber != 0 && backupFileBuildNumber != dbBuildNumber) {
                        LOGGER.log(Level.INFO, "Incompatible File Build number : {0} : when compared with Database Build Number : {1} : ", new Object[] { Integer.valueOf(backupFileBuildNumber), Integer.valueOf(dbBuildNumber) });
                        ConsoleOut.println("*****************************************************************************************************************");
                        ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and database buildnumber...please contact support");
                        ConsoleOut.println("*****************************************************************************************************************");
                        System.exit(1);
                    }
                }
                else {
                    LOGGER.log(Level.INFO, "Incompatible File Build number : {0} : when compared with buildinfo Build Number : {1} : ", new Object[] { Integer.valueOf(backupFileBuildNumber), Integer.valueOf(buildInfoBuildNumber) });
                    ConsoleOut.println("******************************************************************************************************************");
                    ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and buildinfo buildnumber...please contact support");
                    ConsoleOut.println("******************************************************************************************************************");
                    System.exit(1);
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "Severe error caused while fetching buildnumber from globalconfig");
                e.printStackTrace();
                System.exit(1);
            }
            // A postgres backup is refused only on an mssql target, and a backup from any other
            // server type is refused only on a postgres target; for example mssql into postgres
            // exits with status 1, while postgres into postgres continues.
            String fileDataBase = build_info.get("databaseServer").toString();
            if ("postgres".equalsIgnoreCase(fileDataBase)) {
                if ("mssql".equals(dbserver)) {
                    LOGGER.log(Level.INFO, "Incompatible Database source : {0} : when compared with target Database : {1} ", new Object[] { fileDataBase, dbserver });
                    ConsoleOut.println("\"Incompatible Database source : postgres : when compared with target Database : mssql\"");
                    System.exit(1);
                }
            }
            else if ("postgres".equals(dbserver)) {
                LOGGER.log(Level.INFO, "Incompatible Database source : {0} : when compared with target Database : {1} : ", new Object[] { fileDataBase, dbserver });
                ConsoleOut.println("\"Incompatible Database source : mssql : when compared with target Database : postgres\"");
                System.exit(1);
            }
            (new File(serverPath + File.separator + "backup_info.xml")).delete();
            // On mssql the DatabaseName key in database_params.conf is renamed to databaseName for
            // the restore; the failure paths in main and in restoreDB's catch rename it back,
            // while a successful restore leaves the new name in place.
            if ("mssql".equals(dbserver)) {
                String path = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "database_params.conf";
                BackUp.getInstance().modifyFile(path, "DatabaseName", "databaseName");
            }
            try {
                // Reads the archive's file list; on failure the database_params.conf rename is
                // reversed before exiting with status 1.
                backupFiles = getInstance().getFilesList(args[0]);
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "Severe error caused while fetching buildnumber from globalconfig");
                e.printStackTrace();
                if ("mssql".equals(dbserver)) {
                    String path = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "database_params.conf";
                    BackUp.getInstance().modifyFile(path, "databaseName", "DatabaseName");
                }
                System.exit(1);
            }
            RestoreResult restoreresult = new RestoreResult();
            // An archive listing exactly one entry that contains _attachment_ is restored as files
            // only through RestoreUtil; any other list goes through the full database restore.
            if (backupFiles.length == 1 && backupFiles[0].contains("_attachment_")) {
                try {
                    RestoreUtil.getInstance().doRestore(backupFiles[0]);
                }
                catch (Exception ex) {
                    // On failure the rename is reversed and the run exits with status 1 without
                    // setting a result code.
                    LOGGER.log(Level.INFO, " Exception occurs while restoring filebackup {0} ", ex.getMessage());
                    if (dbserver.equals("mssql")) {
                        String path = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "database_params.conf";
                        BackUp.getInstance().modifyFile(path, "databaseName", "DatabaseName");
                    }
                    dataRestoreState = false;
                    LOGGER.log(Level.INFO, "*******************Restore Failure*******************");
                    System.exit(1);
                }
                // Records result code 0 with its message, the same result restoreDB records after
                // a database restore.
                errString = "Data restored successfully";
                setErrorCode(0, errString);
                dataRestoreState = true;
                ConsoleOut.println("Files Restored Successfully");
                ConsoleOut.println("====Complete Restoration Process Successful====");
                LOGGER.log(Level.INFO, "*******************Entire Backup restored successfully*******************");
            }
            else {
                restoreresult.setBackupFile(backupFiles[0]);
                // A split backup is always restored starting from its first part
                args[0] = args[0].replace("_part_2.ezip", "_part_1.ezip");
                // restoreDB exits the process itself on failure, so control comes back here only
                // after the database restore succeeded.
                getInstance().restoreDB(args[0], password);
                dataRestoreState = true;
            }
        }
        else {
            // With exactly one argument its name is logged; otherwise no name is logged.
            LOGGER.log(Level.INFO, "File not found : {0}", (args.length == 1) ? args[0] : "");
        }
    }

    /**
     * Returns the entries of FileList.txt from inside the archive, extracted with the shared
     * password. The temp folder is the archive path without its last extension, for example
     * /bk/full_part_1.ezip gives /bk/full_part_1; any existing folder of that name is deleted and
     * recreated first, and the finally block removes it again so it is not left beside the
     * archive.
     */
    public String[] getFilesList(String backupZipName) throws Exception {
        File tempBackupDir = new File(backupZipName.substring(0, backupZipName.lastIndexOf('.')));
        LOGGER.log(Level.INFO, "Deleted directory [{0}] :: {1}", new Object[] { tempBackupDir, Boolean.valueOf(FileUtils.deleteFiles(new File[] { tempBackupDir })) });
        LOGGER.log(Level.INFO, "Created temp directory [{0}] :: {1}", new Object[] { tempBackupDir, Boolean.valueOf(tempBackupDir.mkdirs()) });
        // Extraction errors arrive as BackupRestoreException and pass straight to the caller
        // before any file is opened.
        unZip(new File(backupZipName), tempBackupDir, Arrays.asList(new String[] { "FileList.txt" }), null, password);
        InputStream in = null;
        ArrayList<String> filelist = new ArrayList<>();
        try {
            in = new FileInputStream(tempBackupDir + File.separator + "FileList.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            int i = 0;
            // Each line is trimmed and kept, blank ones included, in file order.
            while ((line = reader.readLine()) != null) {
                filelist.add(line.trim());
            }
        }
        catch (IOException x) {
            // A read error is logged and passed on to the caller.
            LOGGER.log(Level.INFO, " Exception occurs while reading split backup details  {0}", x.getMessage());
            throw x;
        }
        finally {
            if (in != null) {
                in.close();
            }
            // The temp folder is removed whether reading succeeded or not.
            if (tempBackupDir.exists()) {
                FileUtils.deleteDir(tempBackupDir);
            }
        }
        String[] files = filelist.toArray(new String[filelist.size()]);
        return files;
    }

    /**
     * Wraps SevenZipUtils.unZip so that a non-zero exit value, an IOException or an interruption
     * all surface as one BackupRestoreException with PROBLEM_WHILE_ZIPPING, the latter two
     * carrying their cause. The include and exclude lists are passed through unchanged.
     */
    protected void unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword) throws BackupRestoreException {
        try {
            int exitValue = SevenZipUtils.unZip(zipFile, destinationFolder, includeFileList, excludeFileList, archivePassword);
            if (exitValue != 0) {
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
            }
        }
        catch (IOException|InterruptedException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
        }
    }

    /**
     * Runs the full database restore through a new framework server instance after loading system
     * properties and starting the disk-space monitor. A null or empty path exits at once; a
     * nonexistent file is thrown into the catch so it follows the same failure path as a failed
     * restore.
     */
    public void restoreDB(String srcFile, String password) {
        if (srcFile == null || srcFile.equals("")) {
            ConsoleOut.println("File to be restored is not specified");
            System.exit(1);
        }
        String src = srcFile;
        boolean exitStatus = true;
        try {
            if (!(new File(src)).exists()) {
                ConsoleOut.println("Please enter a valid File Name [" + src + "].");
                throw new FileNotFoundException("Please enter a valid File Name [" + src + "].");
            }
            Starter.loadSystemProperties();
            LOGGER.log(Level.INFO, "Restore DB Started");
            ServerInterface server = Starter.getNewServerClassInstance();
            Starter.initializeDiskSpaceMonitor();
            // Only when this call returns without exception is the result recorded as success.
            server.restoreDB(src, password);
            errString = "Data restored successfully";
            setErrorCode(0, errString);
            dataRestoreState = true;
        }
        catch (Exception e) {
            // On any failure the mssql key rename is reversed and the state is marked as not
            // restored, which makes the finally block exit with status 1.
            LOGGER.log(Level.INFO, "Problem while Restoring DB. ", e);
            if (dbserver.equals("mssql")) {
                String path = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "database_params.conf";
                BackUp.getInstance().modifyFile(path, "databaseName", "DatabaseName");
            }
            dataRestoreState = false;
            e.printStackTrace();
            exitStatus = false;
        }
        finally {
            // This exit runs before the disk-space monitor is shut down.
            if (!dataRestoreState) {
                LOGGER.log(Level.INFO, "*******************Restore Failure*******************");
                System.exit(1);
            }
            // A successful database restore is reported as complete only when
            // PostBackUpRestoreProcessor.fileRestoreStatus is true; otherwise it is reported as a
            // database-only success and the method still returns normally.
            if (PostBackUpRestoreProcessor.fileRestoreStatus) {
                ConsoleOut.println("Files Restored Successfully");
                ConsoleOut.println("====Complete Restoration Process Successful====");
                LOGGER.log(Level.INFO, "*******************Entire Backup restored successfully*******************");
            }
            else {
                ConsoleOut.println("File Restore Failed");
                ConsoleOut.println("====DB Restoration Process Successful====");
                LOGGER.log(Level.INFO, "*******************DB restored successfully*******************");
                LOGGER.log(Level.INFO, "*******************File Restore Failed*******************");
            }
            Starter.shutDownDiskSpaceMonitor();
            if (!exitStatus) {
                System.exit(1);
            }
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isDataRestored() {
        return dataRestoreState;
    }

    public String getErrorString() {
        return errString;
    }

    /**
     * Static so main and restoreDB can record code and message together.
     */
    public static void setErrorCode(int ec, String es) {
        errorCode = ec;
        errString = es;
    }

    /**
     * Gets the archive password in the given mode and checks it with SevenZipUtils.canOpen. An
     * entry that is empty after trimming prompts again by calling itself and returning, so only
     * the innermost call reaches the check. A wrong password exits with status 1 in mode C or D; a
     * correct one runs getDCConfirmation and then the production question, whose answer is stored
     * in isProduction. In any other mode no prompt is shown and the stored password is checked as
     * is.
     */
    public void fetchPasswordForBackup(String restoreType, String backupFileName) throws Exception {
        if ("C".equalsIgnoreCase(restoreType)) {
            ConsoleOut.println("Enter password to extract the backup file: ");
            // System.console reads without echo; when it is null the line comes from feedIn
            // instead.
            String manPasword = (System.console() != null) ? (new String(System.console().readPassword())).trim() : this.feedIn.readLine().trim();
            if ("".equals(manPasword)) {
                fetchPasswordForBackup(restoreType, backupFileName);
                return;
            }
            else {
                password = manPasword;
            }
        }
        else if ("D".equalsIgnoreCase(restoreType)) {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            JLabel label = new JLabel("Enter password to extract the backup file:");
            // Alignment 2 is SwingConstants.LEFT.
            label.setHorizontalAlignment(2);
            JPasswordField passwordField = new JPasswordField();
            passwordField.setMinimumSize(new Dimension(44, 19));
            panel.add(label, "North");
            panel.add(passwordField, "South");
            String[] options = { "Confirm" };
            // With the single Confirm button the dialog returns 0 for Confirm and -1
            // (CLOSED_OPTION) when the window is closed; closing it ends the run with status 0.
            int option = JOptionPane.showOptionDialog(null, panel, "Enter password", 1, -1, null, options, options[0]);
            if (option == -1) {
                ConsoleOut.println("Cannot proceed with the backup process without password.");
                System.exit(0);
            }
            if (option == 0) {
                String tempPassword = (new String(passwordField.getPassword())).trim();
                if ("".equals(tempPassword)) {
                    fetchPasswordForBackup(restoreType, backupFileName);
                    return;
                }
                else {
                    password = tempPassword;
                }
            }
        }
        // In a mode other than C or D a failed check is only logged, and the run goes on without
        // the confirmations.
        if (!SevenZipUtils.canOpen(backupFileName, password)) {
            LOGGER.log(Level.SEVERE, "\n Wrong Password Inserted, Kindly insert the correct password and initiate restore again.\n");
            if ("C".equalsIgnoreCase(restoreType)) {
                ConsoleOut.println("Please enter the correct password to restore the backup file.");
                System.exit(1);
            }
            else if ("D".equalsIgnoreCase(restoreType)) {
                JOptionPane.showMessageDialog(null, "Please enter the correct password to restore the backup file.", "Incorrect password", 0);
                System.exit(1);
            }
        }
        else {
            // Both confirmations can end the run with status 0; the production question uses the
            // static restoretype, which main sets to the same mode it passes as restoreType.
            getDCConfirmation();
            isProduction = getProductionConfirmation(restoretype);
        }
        // feedIn is closed only after the console production question has used it.
        if (this.feedIn != null) {
            this.feedIn.close();
        }
    }

    /**
     * Returns false for any mode other than C or D without asking.
     */
    protected boolean getProductionConfirmation(String restoreType) {
        boolean isProduction = Boolean.FALSE.booleanValue();
        if ("C".equalsIgnoreCase(restoreType)) {
            String message = "Are you restoring this data in 'Production build' ?:  Type 'Y' (or) 'N'. To cancel the restore type 'Q' and Enter ::";
            isProduction = getConfirmationFromConsole(message);
        }
        else if ("D".equalsIgnoreCase(restoreType)) {
            String message = "Are you restoring this data in 'Production build' ?: click 'Yes' or 'No'. To cancel the restore operation click 'Cancel' ::";
            String title = "Production Setup Confirmation";
            isProduction = getConfirmationFromDialog(message, title);
        }
        return isProduction;
    }

    /**
     * showConfirmDialog with option type 1 (YES_NO_CANCEL_OPTION) returns 0 for Yes, 1 for No, 2
     * for Cancel and -1 when the window is closed; Yes gives true, No gives false, and Cancel or
     * close exit with status 0. An exception is printed and yields false.
     */
    private boolean getConfirmationFromDialog(String message, String title) {
        Boolean isConfirm = Boolean.FALSE;
        try {
            int n = JOptionPane.showConfirmDialog(null, message, title, 1);
            if (n == 1) {
                isConfirm = Boolean.FALSE;
            }
            else if (n == 0) {
                isConfirm = Boolean.TRUE;
            }
            else if (n == 2) {
                ConsoleOut.println("You have chosen \"cancel\" option, so the restore process will exit here.");
                System.exit(0);
            }
            else if (n == -1) {
                ConsoleOut.println("You have closed the window, so the restore process will exit here.");
                System.exit(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isConfirm.booleanValue();
    }

    /**
     * Repeats the prompt until the trimmed answer matches y/yes, n/no or q/quit in any letter
     * case; q or quit exits with status 0 and any other text asks again. At end of input readLine
     * returns null, trim throws, and after the catch prints it the method returns false.
     */
    private boolean getConfirmationFromConsole(String message) {
        Boolean bolYN = Boolean.valueOf(true);
        Boolean isConfirm = Boolean.FALSE;
        try {
            while (bolYN.booleanValue()) {
                ConsoleOut.println(message);
                String strYN = this.feedIn.readLine();
                if (strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes")) {
                    bolYN = Boolean.valueOf(false);
                    isConfirm = Boolean.TRUE;
                    continue;
                }
                if (strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no")) {
                    bolYN = Boolean.valueOf(false);
                    isConfirm = Boolean.FALSE;
                    continue;
                }
                if (strYN.trim().equalsIgnoreCase("quit") || strYN.trim().equalsIgnoreCase("q")) {
                    LOGGER.log(Level.INFO, "\n User has chosen to quit the restore from console.\n");
                    System.exit(0);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isConfirm.booleanValue();
    }

    /**
     * Stores isProduction as PARAMVALUE of the GlobalConfig row with CATEGORY BUILDTYPE and
     * PARAMETER ISPRODUCTION.
     */
    public void updateSetupType(boolean isProduction) {
        LOGGER.log(Level.INFO, "Going to update globalonfig.");
        try {
            UpdateQuery s = new UpdateQueryImpl("GlobalConfig");
            Criteria c1 = new Criteria(new Column("GlobalConfig", "CATEGORY"), "BUILDTYPE", 0);
            Criteria c2 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "ISPRODUCTION", 0);
            s.setCriteria(c1.and(c2));
            s.setUpdateColumn("PARAMVALUE", Boolean.valueOf(isProduction));
            ((Persistence)BeanUtil.lookup("Persistence")).update(s);
            if (!isProduction) {
                // Drop the outgoing mail server setup and the OAuth credentials it uses on non-production setups
                SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
                sq1.addSelectColumn(Column.getColumn("OutgoingMailServer", "OAUTHCREDENTIALID"));
                sq1.setCriteria(new Criteria(Column.getColumn("OutgoingMailServer", "OAUTHCREDENTIALID"), null, 1));
                SelectQueryImpl sq2 = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
                sq2.addSelectColumn(Column.getColumn("OutgoingEWSServer", "OAUTHCREDENTIALID"));
                sq2.setCriteria(new Criteria(Column.getColumn("OutgoingEWSServer", "OAUTHCREDENTIALID"), null, 1));
                // The OAUTHCREDENTIALID values of both outgoing server tables, each filtered by
                // its criteria against null, are combined in a union, wrapped as the derived table
                // OUTGOINGTABLE and used as a subquery column for the credential delete.
                UnionQueryImpl innerselect = new UnionQueryImpl(sq1, sq2, false);
                DerivedTable derivedTable = new DerivedTable("OUTGOINGTABLE", innerselect);
                SelectQueryImpl taskSQL = new SelectQueryImpl(derivedTable);
                taskSQL.addSelectColumn(new Column("OUTGOINGTABLE", "*"));
                DerivedColumn column = new DerivedColumn("OUTGOINGCOLUMN", taskSQL);
                // Credentials are deleted before the server rows because the subquery reads their
                // IDs from those rows; in the reverse order it would match nothing.
                DeleteQuery dq = new DeleteQueryImpl("OauthCredential");
                dq.setCriteria(new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), column, 8));
                DeleteUtil.executeDelete(dq);
                DeleteQuery deleteQry = new DeleteQueryImpl("OutgoingMailServer");
                deleteQry.setCriteria((Criteria)null);
                DeleteUtil.executeDelete(deleteQry);
                deleteQry = new DeleteQueryImpl("OutgoingEWSServer");
                deleteQry.setCriteria((Criteria)null);
                DeleteUtil.executeDelete(deleteQry);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses backup_info.xml with SecurityUtil's document builder, prints each value and stores it
     * under its own key: backup-date as backup_date, database, number-of-table as no_of_tables,
     * db-server as databaseServer, build-number as build_number, and backupid. Each value is the
     * text of the first element with that tag; a missing required tag makes item(0) null and the
     * NullPointerException reaches the caller, whereas a missing backupid is caught and stored as
     * an empty value. A path that is not a regular file throws.
     */
    protected LinkedHashMap getBuildInfo(String backup_info) throws Exception {
        LinkedHashMap<Object, Object> hash = new LinkedHashMap<>();
        if ((new File(backup_info)).isFile()) {
            Document doc = SecurityUtil.getDocumentBuilder().parse(backup_info);
            NodeList nodelist = doc.getElementsByTagName("backup-date");
            ConsoleOut.println("");
            ConsoleOut.println("*************************************************************" + backup_info);
            ConsoleOut.println("\t Backpup data    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("backup_date", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("database");
            ConsoleOut.println("\t Database name   : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("database", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("number-of-table");
            ConsoleOut.println("\t Total Tables    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("no_of_tables", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("db-server");
            ConsoleOut.println("\t Database Server : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("databaseServer", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("build-number");
            ConsoleOut.println("\t Build Number    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("build_number", nodelist.item(0).getFirstChild().getNodeValue());
            try {
                nodelist = doc.getElementsByTagName("backupid");
                ConsoleOut.println("\t Backupid        : " + nodelist.item(0).getFirstChild().getNodeValue());
                hash.put("backupid", nodelist.item(0).getFirstChild().getNodeValue());
            }
            catch (NullPointerException ne) {
                ConsoleOut.println("Backupid value not found in backup file. Backupfile generated before partial restore changes");
                hash.put("backupid", "");
            }
            ConsoleOut.println("*************************************************************");
            ConsoleOut.println("");
        }
        else {
            throw new Exception("backup_info.xml not found : " + backup_info);
        }
        return hash;
    }

    /**
     * Asks only when BackUp.isDCConfiguredAtDB reports true, choosing one of two messages from the
     * product name. With option type 0 (YES_NO_OPTION) a No answer, returned as 1, exits with
     * status 0; Yes or closing the window lets the restore go on. Any exception is logged and the
     * restore also continues.
     */
    public void getDCConfirmation() throws Exception {
        BackUp.getInstance();
        try {
            if (BackUp.isDCConfiguredAtDB()) {
                String productName = SDDataManager.getInstance().getProductName();
                String message = null;
                if (productName != null && productName.toLowerCase().contains("assetexplorer")) {
                    message = "Restoring AssetExplorer application data alone will be performed here. Data backup or restore for DesktopCentral has to be performed separately. \n\nPlease refer product help documentation for more details.\n\n Click \"Yes\" to continue or \"No\" to terminate.";
                }
                else {
                    message = "Restoring Servicedeskplus application data alone will be performed here. Data backup or restore for DesktopCentral has to be performed separately. \n\nPlease refer product help documentation for more details.\n\n Click \"Yes\" to continue or \"No\" to terminate.";
                }
                if (JOptionPane.showConfirmDialog(null, message, "Restoring DesktopCentral Data", 0) == 1) {
                    LOGGER.log(Level.INFO, "Restore process stopped sinced DC backup confirmation failes.");
                    System.exit(0);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting DC confirmation");
            e.printStackTrace();
        }
    }
    
    /**
     * Sets PARAMVALUE to 'false' for the FUNCTIONS parameter of ReportModuleConfiguration under
     * the category matching the database: POSTGRESQLDB for postgres and MSSQLDB for any other
     * value. The update runs as plain JDBC on a connection from RelationalAPI; an update failure
     * is only printed, and the finally block closes the connection and statement.
     */
    public void updateReportFunctionsStatus(String dbserver) throws Exception {
    	Connection con = null;
    	con = RelationalAPI.getInstance().getConnection();
    	String dbType = "POSTGRESQLDB";
    	if(!dbserver.equals("postgres")) {
    		dbType = "MSSQLDB";
    	}
    	Statement stmt = null;
        try {
        	stmt = con.createStatement();
        	stmt.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE='false' WHERE CATEGORY='"+dbType+"' AND PARAMETER='FUNCTIONS';");
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	con.close();
        	stmt.close();
        }
    }

}
