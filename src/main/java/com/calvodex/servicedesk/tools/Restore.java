/*
 * Restores a password-protected backup archive from the command line. main checks the file
 * extension, collects and verifies the archive password, and refuses to run while the server or
 * its status reports it is up. It then extracts backup_info.xml to compare build numbers and
 * database type with the current install, and reads FileList.txt to choose between a file-only
 * restore and a full database restore. State is kept in static fields (password, restore type,
 * error code and text, restore flag) that main and the instance methods share, so the password
 * must be fetched before any extraction. Most failures end the JVM through System.exit instead of
 * returning.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerInterface;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.logging.LoggerUtil;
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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Restore {

    /**
     * Becomes true only after a file-only restore or server.restoreDB completes; restoreDB's
     * finally block exits with status 1 while it is still false.
     */
    private static boolean dataRestoreState = false;

    private static final Logger LOGGER = Logger.getLogger(Restore.class.getName());

    /**
     * Stays -1 until setErrorCode(0, ...) records a successful restore.
     */
    private static int errorCode = -1;

    private static String errString = "";

    /**
     * Empty until fetchPasswordForBackup stores the entered text; every later extraction and the
     * database restore use this value.
     */
    public static String password = "";
    /**
     * Used for console input when System.console() is null and by getConfirmationFromConsole;
     * fetchPasswordForBackup closes it after the production confirmation has read from it.
     */
    private BufferedReader feedIn = new BufferedReader(new InputStreamReader(System.in));

    public static String pathOfFile = null;

    /**
     * Second command-line argument, or null with one argument; "C" selects console prompts and "D"
     * selects Swing dialogs.
     */
    private static String restoretype = null;
    /**
     * Uses server.home when set, otherwise app.home; backup_info.xml is extracted into this
     * directory and deleted once read.
     */
    private static String serverPath = Configuration.getString("server.home") != null ? Configuration.getString("server.home") : Configuration.getString("app.home");
    /**
     * Answer from the production confirmation; true means the restore targets a production setup.
     */
    public static boolean isProduction;
    /**
     * Active database server name, compared with "postgres" and "mssql" after the build checks.
     */
    private static String dbserver = null;

    private static com.calvodex.servicedesk.tools.Restore restore = null;

    /**
     * Creates the instance on first call and reuses it, so every instance method shares one feedIn
     * reader.
     */
    public static com.calvodex.servicedesk.tools.Restore getInstance() {

        if (restore == null) {
            restore = new com.calvodex.servicedesk.tools.Restore();
        }

        return restore;
    }

    /**
     * Trimmed lines of FileList.txt from the archive, one entry per line.
     */
    static String[] backupFiles;
    /**
     * Expects args[0] as the archive path and args[1] as the restore type; with any other argument
     * count, or a path that is not a file, it only logs that the file was not found.
     */
    public static void main(String args[]) {

        try {
            LoggerUtil.initLog("Restore_", 10000000L, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Logger not initialized");
            ex.printStackTrace();
            System.exit(1);
        }


        // When the system property sdp.is.dbmigration is "yes" (any case), the archive must end in
        // .data; otherwise it must end in .ezip, and a mismatch exits with status 1.
        if ("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) {
            if (!args[0].endsWith(".data")) {
                LOGGER.log(Level.SEVERE, "SEVERE : Wrong file chosen for the process please choose a file ending with .data extension");
                ConsoleOut.println("********************************************************************************************");
                ConsoleOut.println("SEVERE : Wrong file chosen for the process please choose a file ending with .data extension ");
                ConsoleOut.println("********************************************************************************************");
                System.exit(1);
            }
        } else {

            if (!args[0].endsWith(".ezip")) {
                LOGGER.log(Level.SEVERE, "SEVERE : Wrong file chosen for the process please choose a file ending with .ezip extension");
                ConsoleOut.println("********************************************************************************************");
                ConsoleOut.println("SEVERE : Wrong file chosen for the process please choose a file ending with .ezip extension ");
                ConsoleOut.println("********************************************************************************************");
                System.exit(1);
            }
        }

        // Assigned before fetchPasswordForBackup runs, because getProductionConfirmation is called
        // there with this static field.
        restoretype = (args.length > 1) ? args[1] : null;

        // The whole restore runs only for exactly two arguments and an existing regular file.
        if (args.length == 2 && new File(args[0]).isFile()) 
        {
            try
            {
                // Runs before the server and build checks so the password is set before
                // backup_info.xml and FileList.txt are extracted. A failure ends the run.
                getInstance().fetchPasswordForBackup(args[1], args[0]);
            }catch(Exception ex)
            {
                LOGGER.log(Level.INFO, "Failed to fetch password for restore.");
                ex.printStackTrace();
                System.exit(1);
            }

            pathOfFile = args[0];

            try {


                // A running server stops the restore before any database or archive work starts.
                if(new SDClientUtil().isServerAlreadyRunning())
                {
                    LOGGER.log(Level.SEVERE, "SEVERE : Server is running...please stop the server ");
                    ConsoleOut.println("****************************************************");
                    ConsoleOut.println("SEVERE : Server is running...please stop the server ");
                    ConsoleOut.println("****************************************************");
                    System.exit(1);
                }

                // Read before the database is stopped, for the database-type comparison that
                // follows the build checks.
                dbserver = ConnectionUtil.getActiveDBServer();

                // checkTableCount runs before checkServerStatus; a false status exits, and
                // serverstatus picks the message: 6 and 2 or 7 each get their own text, and any
                // other value gets the stop-the-server text.
                BackUp.getInstance().checkTableCount();
                boolean isdbrunning = BackUp.getInstance().checkServerStatus();
                if(!isdbrunning){

                    if(BackUp.getInstance().serverstatus == 6) {

                        LOGGER.log(Level.SEVERE,"SEVERE : ServerStatus indicates server is migration failed setup...please contact support.");
                        ConsoleOut.println("*****************************************************************************************");
                        ConsoleOut.println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support");
                        ConsoleOut.println("*****************************************************************************************");
                    }
                    else if(BackUp.getInstance().serverstatus == 2 || BackUp.getInstance().serverstatus == 7)
                    {
                        LOGGER.log(Level.SEVERE,"SEVERE : Please start and stop the application service once before proceeding backup.");
                        ConsoleOut.println("*************************************************************************************");
                        ConsoleOut.println("SEVERE : Please start and stop the application service once before proceeding backup.");
                        ConsoleOut.println("*************************************************************************************");
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE,"SEVERE : ServerStatus indicates server is not down...please stop the server.");
                        ConsoleOut.println("***************************************************************************");
                        ConsoleOut.println("SEVERE : ServerStatus indicates server is running....please stop the server");
                        ConsoleOut.println("***************************************************************************");
                    }
                    System.exit(1);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Failed to fetch DB Server for restore.");
                ex.printStackTrace();
                System.exit(1);
            }
            

            // Stays null if extraction or parsing fails, because the exception is only printed;
            // the build_info.get call below then throws inside its try block and the run exits
            // with status 1.
            LinkedHashMap build_info = null;
            try {
                List<String> backupfile = new ArrayList<String>();
                backupfile.add("backup_info.xml");
                // Extracts only backup_info.xml into serverPath with the verified password; a
                // non-zero exit value from SevenZipUtils counts as a failure.
                int out = SevenZipUtils.unZip(new File(args[0]), new File(serverPath), backupfile, null, password);
                if (out != 0) {
                    throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
                }
                build_info = getInstance().getBuildInfo(serverPath + File.separator + "backup_info.xml");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Build numbers of the current install, the backup archive and the database; a
            // database value of 0 skips the database comparison.
            int buildInfoBuildNumber = 0;
            int backupFileBuildNumber = 0;
            int dbBuildNumber = 0;

            try {

                buildInfoBuildNumber = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
                backupFileBuildNumber = Integer.parseInt(build_info.get("build_number").toString());
                dbBuildNumber = BackUp.getInstance().getDbBuildNumber();
                // The database is stopped after its build number is read and before the
                // comparison, so it is stopped whichever branch follows.
                BackUp.getInstance().stopDB();
                // The backup build must equal the install build, and a non-zero database build
                // must equal the backup build too. Example: install 14300, backup 14300, database
                // 0 passes; database 14200 exits; backup 14200 against install 14300 exits.
                if (buildInfoBuildNumber == backupFileBuildNumber) {
                    if (dbBuildNumber != 0 && backupFileBuildNumber != dbBuildNumber) {

                        LOGGER.log(Level.INFO, "Incompatible File Build number : {0} : when compared with Database Build Number : {1} : ", new Object[]{backupFileBuildNumber, dbBuildNumber});
                        ConsoleOut.println("*****************************************************************************************************************");
                        ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and database buildnumber...please contact support");
                        ConsoleOut.println("*****************************************************************************************************************");
                        System.exit(1);
                    }
                } else {
                    LOGGER.log(Level.INFO, "Incompatible File Build number : {0} : when compared with buildinfo Build Number : {1} : ", new Object[]{backupFileBuildNumber, buildInfoBuildNumber});
                    ConsoleOut.println("******************************************************************************************************************");
                    ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and buildinfo buildnumber...please contact support");
                    ConsoleOut.println("******************************************************************************************************************");
                    System.exit(1);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Severe error caused while fetching buildnumber from globalconfig");
                ex.printStackTrace();
                System.exit(1);
            }

            // A "postgres" backup is refused only on an "mssql" target; any other backup server
            // value is refused only on a "postgres" target. Example: backup "mssql" onto
            // "postgres" exits with status 1, while "postgres" onto "postgres" continues.
            String fileDataBase = build_info.get("databaseServer").toString();
            if ("postgres".equalsIgnoreCase(fileDataBase)) {
                if ("mssql".equals(dbserver)) {
                    LOGGER.log(Level.INFO, "Incompatible Database source : {0} : when compared with target Database : {1} ", new Object[]{fileDataBase, dbserver});

                    ConsoleOut.println("\"Incompatible Database source : postgres : when compared with target Database : mssql\"");
                    System.exit(1);
                }
            } else {
                if ("postgres".equals(dbserver)) {
                    LOGGER.log(Level.INFO, "Incompatible Database source : {0} : when compared with target Database : {1} : ", new Object[]{fileDataBase, dbserver});
                    ConsoleOut.println("\"Incompatible Database source : mssql : when compared with target Database : postgres\"");
                    System.exit(1);
                }
            }


            // backup_info.xml is removed from serverPath once its values are in build_info.
            new File(serverPath + File.separator + "backup_info.xml").delete();

            try {
                // Reads FileList.txt to decide which kind of restore follows; a failure exits with
                // status 1.
                backupFiles = getInstance().getFilesList(args[0]);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Severe error caused while fetching buildnumber from globalconfig");
                ex.printStackTrace();
                System.exit(1);
            }

            RestoreResult restoreresult = new RestoreResult();

            // A list holding a single entry that contains "_attachment_" means a file-only restore
            // through RestoreUtil; anything else goes to the database restore.
            if (backupFiles.length == 1 && backupFiles[0].contains("_attachment_")) {

                try {
                    RestoreUtil.getInstance().doRestore(backupFiles[0]);

                } catch (Exception e) {
                    // A failed file restore logs, clears the flag and exits with status 1 before
                    // any success text is printed.
                    LOGGER.log(Level.INFO, " Exception occurs while restoring filebackup {0} ", e.getMessage());
                    dataRestoreState = false;
                    LOGGER.log(Level.INFO, "*******************Restore Failure*******************");
                    System.exit(1);
                }

                errString = "Data restored successfully";
                setErrorCode(0, errString);

                dataRestoreState = true;
                ConsoleOut.println("Files Restored Successfully");
                ConsoleOut.println("====Complete Restoration Process Successful====");
                LOGGER.log(Level.INFO, "*******************Entire Backup restored successfully*******************");
            } else {
                restoreresult.setBackupFile(backupFiles[0]);
                // Points a second-part archive at its first part. Example: "full_part_2.ezip"
                // becomes "full_part_1.ezip", while names without that suffix pass unchanged.
                args[0] = args[0].replace("_part_2.ezip", "_part_1.ezip");
                getInstance().restoreDB(args[0], password);
                dataRestoreState = true;
            }

        } else {
            // Logs args[0] only when exactly one argument was given, otherwise an empty name.
            LOGGER.log(Level.INFO, "File not found : {0}", args.length == 1 ? args[0] : "");
        }
    }

    /**
     * Extracts FileList.txt into a temporary directory named after the archive without its
     * extension, then returns each line trimmed, in file order. Example: "/b/full.ezip" uses
     * "/b/full"; an empty list file gives an empty array.
     */
    public String[] getFilesList(String backupZipName) throws Exception {

        File tempBackupDir = new File(backupZipName.substring(0, backupZipName.lastIndexOf('.')));
        // Removes any directory left by an earlier run before creating it again, so the list read
        // below comes from this archive.
        LOGGER.log(Level.INFO, "Deleted directory [{0}] :: {1}", new Object[]{tempBackupDir, FileUtils.deleteFiles(new File[]{tempBackupDir})});
        LOGGER.log(Level.INFO, "Created temp directory [{0}] :: {1}", new Object[]{tempBackupDir, tempBackupDir.mkdirs()});
        // Goes through the wrapper unZip, so a non-zero exit value or an extraction error throws
        // BackupRestoreException.
        unZip(new File(backupZipName), tempBackupDir, Arrays.asList("FileList.txt"), null, password);
        BufferedReader reader;
        InputStream in = null;
        ArrayList filelist = new ArrayList();
        try {
            in = new FileInputStream(tempBackupDir + File.separator + "FileList.txt");
            reader = new BufferedReader(new InputStreamReader(in));

            String line = null;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                filelist.add(line.trim());
            }

        } catch (IOException x) {
            // A read failure is logged and rethrown to the caller.
            LOGGER.log(Level.INFO, " Exception occurs while reading split backup details  {0}", x.getMessage());
            throw x;
        } finally {
            if (in != null) {
                in.close();
            }

            // The temporary directory is removed in finally, after both a successful read and a
            // failed one.
            if (tempBackupDir.exists()) {
                FileUtils.deleteDir(tempBackupDir);
            }
        }

        String files[] = (String[]) filelist.toArray(new String[filelist.size()]);
        return files;
    }

    /**
     * Converts SevenZipUtils results into BackupRestoreException with PROBLEM_WHILE_ZIPPING: a
     * non-zero exit value throws without a cause, and an IOException or InterruptedException is
     * passed along as the cause.
     */
    protected void unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword) throws BackupRestoreException {
        try {
            int exitValue = SevenZipUtils.unZip(zipFile, destinationFolder, includeFileList, excludeFileList, archivePassword);
            if (exitValue != 0) {
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
            }
        } catch (IOException | InterruptedException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
        }
    }

    /**
     * Restores the database from srcFile with the given password and prints a result that depends
     * on whether files were also restored; a null or empty name exits with status 1 before
     * anything starts.
     */
    public void restoreDB(String srcFile, String password) {

        if (srcFile == null || srcFile.equals("")) {
            ConsoleOut.println("File to be restored is not specified");
            System.exit(1);
        }

        String src = srcFile;
        boolean exitStatus = true;

        try {
            // A missing file is printed and thrown, so the catch block clears the flag and finally
            // exits with status 1.
            if (!new File(src).exists()) {
                ConsoleOut.println("Please enter a valid File Name [" + src + "].");
                throw new FileNotFoundException("Please enter a valid File Name [" + src + "].");
            }

            // System properties are loaded before the server class is instantiated, and the
            // disk-space monitor is started before the restore runs.
            Starter.loadSystemProperties();
            LOGGER.log(Level.INFO, "Restore DB Started");
            ServerInterface server = Starter.getNewServerClassInstance();
            Starter.initializeDiskSpaceMonitor();
            server.restoreDB(src, password);

            // The error code and text are recorded as success only after server.restoreDB returns
            // without throwing.
            errString = "Data restored successfully";
            setErrorCode(0, errString);
            dataRestoreState = true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Problem while Restoring DB. ", ex);
            dataRestoreState = false;
            ex.printStackTrace();
            exitStatus = false;
        } finally {
            // Exits before the disk-space monitor is shut down whenever the restore did not
            // succeed.
            if (!dataRestoreState) {
                LOGGER.log(Level.INFO, "*******************Restore Failure*******************");
                System.exit(1);
            }
            // The static fileRestoreStatus flag tells a full restore from one where only the
            // database was restored; both branches count as a database success.
            if (PostBackUpRestoreProcessor.fileRestoreStatus) {

                ConsoleOut.println("Files Restored Successfully");
                ConsoleOut.println("====Complete Restoration Process Successful====");
                LOGGER.log(Level.INFO, "*******************Entire Backup restored successfully*******************");

            } else {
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
     * Sets the static code and text together; main and restoreDB pass 0 with "Data restored
     * successfully".
     */
    public static void setErrorCode(int ec, String es) {
        errorCode = ec;
        errString = es;
    }

    /**
     * Collects the archive password for the given restore type, checks that the archive opens with
     * it, and on success asks the follow-up confirmations before closing feedIn. For a type other
     * than "C" or "D" no prompt is shown and the current password is checked.
     */
    public void fetchPasswordForBackup(String restoreType, String backupFileName) throws Exception
    {
        if("C".equalsIgnoreCase(restoreType))
        {
            ConsoleOut.println("Enter password to extract the backup file: ");

            // Reads without echo from the system console when one exists, otherwise reads a line
            // from feedIn; both are trimmed.
            String manPasword = System.console() != null ? new String(System.console().readPassword()).trim() : feedIn.readLine().trim();

            if("".equals(manPasword))
            {
                // Empty input prompts again through a recursive call; the return ensures the check
                // and confirmations run once, in the innermost call.
                fetchPasswordForBackup(restoreType, backupFileName);
                return;
            }
            else
            {
                password = manPasword;
            }
        }
        else if("D".equalsIgnoreCase(restoreType))
        {

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            JLabel label = new JLabel("Enter password to extract the backup file:");
            label.setHorizontalAlignment(JLabel.LEFT);
            JPasswordField passwordField = new JPasswordField();
            passwordField.setMinimumSize(new Dimension(44, 19));
            panel.add(label, BorderLayout.NORTH);
            panel.add(passwordField, BorderLayout.SOUTH);
            
            String[] options = new String[] {"Confirm"};
            // A single "Confirm" button means option 0 is the only choice; closing the window
            // returns CLOSED_OPTION and ends the run with status 0.
            int option = JOptionPane.showOptionDialog(null, panel, "Enter password",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                    null, options, options[0]);
            if(option == JOptionPane.CLOSED_OPTION)
            {
                ConsoleOut.println("Cannot proceed with the backup process without password.");
                System.exit(0);
            }
            if(option == 0)
            {
                String tempPassword = new String(passwordField.getPassword()).trim();
                if("".equals(tempPassword))
                {
                    fetchPasswordForBackup(restoreType, backupFileName);
                    return;
                }
                else
                {
                    password = tempPassword;
                }
            }
        }
        // A wrong password exits with status 1 after a console or dialog message for "C" or "D";
        // for any other type it neither exits nor asks the confirmations.
        if(!SevenZipUtils.canOpen(backupFileName, password))
        {
            LOGGER.log(Level.SEVERE, "\n Wrong Password Inserted, Kindly insert the correct password and initiate restore again.\n");
            if("C".equalsIgnoreCase(restoreType))
            {
                ConsoleOut.println("Please enter the correct password to restore the backup file.");
                System.exit(1);
            }
            else if("D".equalsIgnoreCase(restoreType))
            {
                JOptionPane.showMessageDialog(null, "Please enter the correct password to restore the backup file.", "Incorrect password", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        }
        else
        {
            // The confirmations run only after the password opens the archive, and their answer is
            // stored in the static isProduction.
            getDCConfirmation();
            isProduction = getProductionConfirmation(restoretype);
        }
        if(feedIn != null)
        {
            feedIn.close();
        }

    }

    /**
     * Asks whether the restore targets a production setup, through the console for "C" or a dialog
     * for "D"; any other type returns false without asking.
     */
    protected boolean getProductionConfirmation(String restoreType)
    {
        boolean isProduction = Boolean.FALSE;
        String productName = SDDataManager.getInstance().getProductName();
        // When the product name contains the checked substring, the message names only the
        // outgoing mail servers and leaves out the line about incoming settings.
        boolean isAssetExplorer = (productName != null && productName.toLowerCase().contains("assetexplorer"));
        String mailServers = isAssetExplorer ? "the outgoing" : "the incoming and outgoing";
        String incomingDetails = isAssetExplorer ? "" : "Deleting incoming settings is to prevent mails from your production mailbox being fetched in this instance.\n";
        if("C".equalsIgnoreCase(restoreType))
        {
            String message = "Are you restoring this data in 'Production build' ?:  Type 'Y' (or) 'N'.\n\n"
                    + "Selecting 'N' means this instance will be marked as a test instance and "+mailServers+" mail server settings will be deleted.\n"+incomingDetails+"Deleting outgoing settings is to prevent notifications being sent to users from this instance.\n\n"
                    + "To cancel the restore type 'Q' and Enter";
            isProduction = getConfirmationFromConsole(message);
        }
        else if("D".equalsIgnoreCase(restoreType))
        {
            String message = "Are you restoring this data in 'Production build' ?: click 'Yes' or 'No'.\n\n"
                    + "Selecting 'No' means this instance will be marked as a test instance and "+mailServers+" mail server settings will be deleted.\n"+incomingDetails+"Deleting outgoing settings is to prevent notifications being sent to users from this instance.\n\n"
                    + "To cancel the restore operation click 'Cancel'";
            String title = "Production Setup Confirmation";
            isProduction = getConfirmationFromDialog(message, title);
        }
        return isProduction;
    }

    /**
     * Yes returns true and No returns false; Cancel or closing the window prints a note and exits
     * with status 0. An exception is printed and false is returned.
     */
    private boolean getConfirmationFromDialog(String message, String title)
    {
        Boolean isConfirm = Boolean.FALSE;
        try 
        {
                int n = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
                if (n == JOptionPane.NO_OPTION) 
                {

                    isConfirm = Boolean.FALSE;
                }
                else if(n == JOptionPane.YES_OPTION)
                {
                    isConfirm = Boolean.TRUE;
                }
                else if (n == JOptionPane.CANCEL_OPTION) {
                    ConsoleOut.println("You have chosen \"cancel\" option, so the restore process will exit here.");
                    System.exit(0);
                }
                else if(n == JOptionPane.CLOSED_OPTION)
                {
                    ConsoleOut.println("You have closed the window, so the restore process will exit here.");
                    System.exit(0);
                }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return isConfirm;
    }
    /**
     * Repeats the message until the trimmed answer, in any case, is y/yes (true), n/no (false) or
     * q/quit (exit 0). If readLine returns null at end of input, the trim throws, the exception is
     * printed and false is returned.
     */
    private boolean getConfirmationFromConsole(String message)
    {
        Boolean bolYN = true;
        String strYN = "";
        Boolean isConfirm = Boolean.FALSE;
        try 
        {
                while (bolYN) {
                    ConsoleOut.println(message);
                    strYN = feedIn.readLine();
                    if (strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes")) 
                    {
                        bolYN = false;
                        isConfirm = Boolean.TRUE;

                    } else if (strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no")) 
                    {
                        bolYN = false;
                        isConfirm = Boolean.FALSE;
                    } else if (strYN.trim().equalsIgnoreCase("quit") || strYN.trim().equalsIgnoreCase("q")) 
                    {
                        LOGGER.log(Level.INFO, "\n User has chosen to quit the restore from console.\n");
                        System.exit(0);
                    }
                }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return isConfirm;
    }

    /**
     * Writes the production flag to the GlobalConfig row with CATEGORY BUILDTYPE and PARAMETER
     * ISPRODUCTION; for a non-production setup it also removes mail server settings, their OAuth
     * credentials and the mail-fetching schedules.
     */
    public void updateSetupType(boolean isProduction) {
        LOGGER.log(Level.INFO, "Going to update globalonfig.");
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
            Criteria typeCriteria = new Criteria(new Column("GlobalConfig", "CATEGORY"), "BUILDTYPE", QueryConstants.EQUAL);
            Criteria paramCriteria = new Criteria(new Column("GlobalConfig", "PARAMETER"), "ISPRODUCTION", QueryConstants.EQUAL);
            updateQuery.setCriteria(typeCriteria.and(paramCriteria));
            updateQuery.setUpdateColumn("PARAMVALUE", isProduction);
            Persistence per = (Persistence)BeanUtil.lookup("Persistence");
            per.update(updateQuery);
            if (!isProduction) {
                LOGGER.log(Level.INFO, "Going to delete incoming and outgoing related settings");
                // delete incoming and outgoing mail servers, their oauth credentials and the mail fetching schedules
                try(Connection con = RelationalAPI.getInstance().getConnection()) {
                    try(Statement stmt = con.createStatement()) {
                        List<Long> oauthCredentialList = new ArrayList<>();
                        // The credential ids are collected from all four server tables before
                        // those rows are deleted, because the deletes remove the only references
                        // to them.
                        try(ResultSet rs = stmt.executeQuery("SELECT incjava.oauthcredentialid from incomingmailserver incjava where incjava.oauthcredentialid is not null union select incews.oauthcredentialid from incomingewsserver incews where incews.oauthcredentialid is not null union select outjava.oauthcredentialid from outgoingmailserver outjava where outjava.oauthcredentialid is not null UNION select outews.oauthcredentialid from outgoingewsserver outews where outews.oauthcredentialid is not null")) {
                            while (rs.next()) {
                                oauthCredentialList.add(rs.getLong("oauthcredentialid"));
                            }
                        }

                        LOGGER.log(Level.INFO, "Going to delete outgoingmailserver");
                        stmt.executeUpdate("delete from outgoingmailserver");

                        LOGGER.log(Level.INFO, "Going to delete OutgoingEWSServer");
                        stmt.executeUpdate("delete from OutgoingEWSServer");

                        LOGGER.log(Level.INFO, "Going to delete IncomingMailServer");
                        stmt.executeUpdate("delete from IncomingMailServer");

                        LOGGER.log(Level.INFO, "Going to delete IncomingEWSServer");
                        stmt.executeUpdate("delete from IncomingEWSServer");

                        // Skipped when no ids were found, since an empty IN list would not be a
                        // valid statement.
                        if (!oauthCredentialList.isEmpty()) {
                            stmt.executeUpdate("delete from oauthcredential where credentialid in ("+oauthCredentialList.stream().map(String::valueOf).collect(Collectors.joining(","))+");");
                        }

                        LOGGER.log(Level.INFO, "Going to delete Mail fetching schedules");
                        // Removes every schedule whose name contains mailfetchingschedule.
                        stmt.executeUpdate("delete from schedule where schedule_name like '%mailfetchingschedule%'");

                        LOGGER.log(Level.INFO, "Successfully deleted incoming and outgoing settings");
                    }
                }catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Parses backup_info.xml with the document builder from SecurityUtil and prints and stores the
     * first text value of each known tag. Keys are backup_date, database, no_of_tables,
     * databaseServer, build_number and backupid; a path that is not a file throws.
     */
    protected LinkedHashMap getBuildInfo(String backup_info) throws Exception {

        LinkedHashMap hash = new LinkedHashMap();

        if (new File(backup_info).isFile()) {

            Document doc = SecurityUtil.getDocumentBuilder().parse(backup_info);

            NodeList nodelist = doc.getElementsByTagName("backup-date");
            ConsoleOut.println("");
            ConsoleOut.println("*************************************************************" + backup_info);
            ConsoleOut.println("\t Backpup data    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("backup_date", nodelist.item(0).getFirstChild().getNodeValue());

            // A missing required tag makes item(0) return null, and the resulting
            // NullPointerException reaches the caller.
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

            // backupid is optional: when the tag or its text is missing, the caught
            // NullPointerException stores an empty string instead.
            try {

                nodelist = doc.getElementsByTagName("backupid");
                ConsoleOut.println("\t Backupid        : " + nodelist.item(0).getFirstChild().getNodeValue());
                hash.put("backupid", nodelist.item(0).getFirstChild().getNodeValue());
            } catch (NullPointerException ne) {
                ConsoleOut.println("Backupid value not found in backup file. Backupfile generated before partial restore changes");
                hash.put("backupid", "");
            }
            ConsoleOut.println("*************************************************************");
            ConsoleOut.println("");
            return hash;
        } else {
            throw new Exception("backup_info.xml not found : " + backup_info);
        }
    }

    /**
     * When BackUp.isDCConfiguredAtDB() reports true, shows a yes/no dialog with product-specific
     * text and exits with status 0 on No. Closing the dialog returns CLOSED_OPTION, which is not
     * NO_OPTION, so the restore continues.
     */
    public void getDCConfirmation() throws Exception {
        // Called for the side effect of creating the BackUp instance before the static check runs.
        BackUp.getInstance();
        try {
            if (BackUp.isDCConfiguredAtDB()) {
                String productName = SDDataManager.getInstance().getProductName();
                String message = null;
                if(productName != null && productName.toLowerCase().contains("assetexplorer")){
                    message = "Restoring AssetExplorer application data alone will be performed here. Data backup or restore for DesktopCentral has to be performed separately. \n\n"
                        + "Please refer product help documentation for more details.\n\n" + " Click \"Yes\" to continue or \"No\" to terminate.";
                }else{
                    message = "Restoring Servicedeskplus application data alone will be performed here. Data backup or restore for DesktopCentral has to be performed separately. \n\n"
                        + "Please refer product help documentation for more details.\n\n" + " Click \"Yes\" to continue or \"No\" to terminate.";
                }
                if (JOptionPane.showConfirmDialog(null, message, "Restoring DesktopCentral Data", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    LOGGER.log(Level.INFO, "Restore process stopped sinced DC backup confirmation failes.");
                    System.exit(0);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting DC confirmation");
            e.printStackTrace();
        }
    }
    
    /**
     * Sets PARAMVALUE to 'false' for the FUNCTIONS parameter under the category of the given
     * server: POSTGRESQLDB for "postgres", MSSQLDB for any other name. Update errors are printed
     * and the connection is closed in finally.
     */
    public  void updateReportFunctionsStatus(String dbserver) throws Exception {
    	Connection con = null;
        con =RelationalAPI.getInstance().getConnection();
        String dbType = "POSTGRESQLDB";
        if (!dbserver.equals("postgres")) {
            dbType = "MSSQLDB";
        }
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE='false' WHERE CATEGORY='" + dbType + "' AND PARAMETER='FUNCTIONS';");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            con.close();
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Sets PARAMVALUE to 'Disabled' on every HAConfig row with CATEGORY HAMODE; an update error is
     * logged and printed rather than thrown.
     */
    public void disableFOS() throws Exception {
        LOGGER.log(Level.INFO, "inside disableFOS()");
        Connection con = null;
        con = RelationalAPI.getInstance().getConnection();

        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.executeUpdate("UPDATE HAConfig SET PARAMVALUE='Disabled' WHERE CATEGORY='HAMODE';");
            LOGGER.log(Level.INFO, "fos disabled successfully");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
            ex.printStackTrace();
        } finally {
        	con.close();
            if (stmt != null) stmt.close();
        }
    }
}
