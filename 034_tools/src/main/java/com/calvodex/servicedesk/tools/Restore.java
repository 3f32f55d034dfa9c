/*
 * Restores a product backup archive (.ezip) from the command line, with the console or Swing
 * dialogs for input. main checks the file name, gets and verifies the archive password, and
 * refuses to continue while the server or its status record shows it running. It then extracts and
 * parses backup_info.xml and requires the build numbers and database types to match the local
 * setup. Finally it reads FileList.txt and runs either an attachment-only restore or a full
 * database restore through the server interface. Shared state lives in static fields (password,
 * restoretype, isProduction, dataRestoreState, errorCode/errString), and the password must be set
 * before any extraction step runs.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerInterface;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipExtract;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Entry point and helpers for restore; results are kept in static fields, so getErrorCode,
 * isDataRestored and getErrorString report the last run in this JVM whichever instance they are
 * called on.
 */
public class Restore {

	/**
	 * Set true only after a full DB restore or an attachment restore succeeds; restoreDB's finally
	 * block exits with status 1 while it is still false.
	 */
	private static boolean dataRestoreState = false;
	private static final Logger LOGGER = Logger.getLogger(Restore.class.getName());
	/**
	 * Stays -1 until setErrorCode runs; this class stores 0 for a successful restore and 1 for a
	 * failed attachment restore.
	 */
	private static int errorCode = -1;
	private static String errString = "";
	/**
	 * Filled by fetchPasswordForBackup and then reused for every archive extraction and for
	 * restoreDB, so it must be set before getFilesList or unZip run.
	 */
	public static String password = "";
	/**
	 * Reads standard input when no system console exists, and also serves the yes/no prompt;
	 * fetchPasswordForBackup closes it once the confirmations are done.
	 */
	private BufferedReader feedIn = new BufferedReader(new InputStreamReader(System.in));
	public static String pathOfFile = null;
	/**
	 * Second command-line argument: "C" selects console prompts, "D" selects Swing dialogs, and
	 * any other value skips both the prompts and the production question.
	 */
	private static String restoretype = null;
	/**
	 * Read once when the class loads; the constructor retries in standalone mode if it came back
	 * null, and backup_info.xml is extracted into this directory.
	 */
	private static String serverPath = SDDataManager.getInstance().getRootDir();
	/**
	 * Holds the answer to the production question; it stays false when the restore type is neither
	 * "C" nor "D".
	 */
	public static boolean isProduction = false;
	private static String dbserver = null;
	private static Restore restore = null;

	private static final String UEM_PRODUCT = "UEM Product";
	/**
	 * Copied from the backup_os entry of backup_info.xml during main.
	 */
	public static String backupOS = null;
	/**
	 * One trimmed entry per line of the archive's FileList.txt; a single entry containing
	 * "_attachment_" selects the attachment-only restore path.
	 */
	static String [] backupFiles;


	/**
	 * Ten incoming and outgoing mail-server module keys, kept in a HashSet for constant-time
	 * membership checks.
	 */
	public static final Set<String> TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET =
			new HashSet<>(Arrays.asList("INCOMING_JAVAMAIL_BASIC_MAIL_SERVER",
					"INCOMING_JAVAMAIL_OAUTH_MAIL_SERVER",
					"INCOMING_EWS_BASIC_MAIL_SERVER",
					"INCOMING_EWS_OAUTH_MAIL_SERVER",
					"INCOMING_GRAPH_OAUTH_MAIL_SERVER",
					"OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER",
					"OUTGOING_JAVAMAIL_OAUTH_MAIL_SERVER",
					"OUTGOING_EWS_BASIC_MAIL_SERVER",
					"OUTGOING_EWS_OAUTH_MAIL_SERVER",
					"OUTGOING_GRAPH_OAUTH_MAIL_SERVER"));

	/**
	 * Lazily creates the shared instance on first call; main reaches every instance method through
	 * it.
	 */
	public static Restore getInstance()
	{
		if(restore == null){
			restore = new Restore();
		}
		return restore;
	}
	/**
	 * If the root directory could not be resolved when the class loaded, switches the data manager
	 * to standalone mode and asks for it again.
	 */
	public Restore()
	{
		if(serverPath == null)
		{
			SDDataManager.setStandAlone(true);
			serverPath = SDDataManager.getInstance().getRootDir();
		}
	}

	/**
	 * Every failed check ends the JVM through System.exit(1), so the steps below run strictly in
	 * order and each one relies on the ones before it.
	 */
	public static void main(String[] args) {
		try {
			// Logging is set up first so that every later failure is logged; if setup fails, the
			// process exits at once.
			LoggerUtil.initLog("Restore_", 10000000L, true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Logger not initialized", e);
			System.exit(1);
		}
		// Only the extension is checked here; whether the file exists is tested in the next
		// branch.
		if (!args[0].endsWith(".ezip"))
		{
			LOGGER.log(Level.SEVERE, "SEVERE : Wrong file chosen for the process please choose a file ending with .ezip extension");
			ConsoleOut.println("********************************************************************************************");
			ConsoleOut.println("SEVERE : Wrong file chosen for the process please choose a file ending with .ezip extension ");
			ConsoleOut.println("********************************************************************************************");
			System.exit(1);

		}
		// Stored before the password prompt, because getProductionConfirmation reads this field
		// rather than its own argument's caller.
		restoretype = args.length > 1 ? args[1] : null;

		// Runs only with exactly two arguments and an existing file; any other call just logs
		// "File not found" and returns without exiting non-zero.
		if(args.length==2 && new File(args[0]).isFile())
		{
			try {

				// Prompts for and verifies the password and asks the confirmation questions, all
				// before the server checks below.
				getInstance().fetchPasswordForBackup(args[1],args[0]);

			}
			catch (Exception e) {

				LOGGER.log(Level.SEVERE, "Failed to fetch password for restore.",e);
				System.exit(1);
			}

			pathOfFile = args[0];
			try{
				SDClientUtil util = new SDClientUtil();
				// A running server makes the restore exit here, before anything touches the
				// database.
				if (util.isServerAlreadyRunning()) {
					LOGGER.log(Level.SEVERE, "SEVERE : Server is running...please stop the server ");
					ConsoleOut.println("****************************************************");
					ConsoleOut.println("SEVERE : Server is running...please stop the server ");
					ConsoleOut.println("****************************************************");
					System.exit(1);
				}

				// dbserver is kept for the source/target database comparison further down.
				dbserver = ConnectionUtil.getActiveDBServer();
				BackUp.getInstance().checkTableCount();

				// Whatever the status, a failed status check always exits with 1; only the message
				// differs. Status 6 reports a failed migration, 2 or 7 asks for a start/stop cycle
				// (with an extra load-balancer message for 2), and any other value reports that
				// the server is still running.
				if(!BackUp.getInstance().checkServerStatus()) {
					int status = (int)BackUp.getInstance().serverstatus;
					if(status == 6) {
						LOGGER.log(Level.SEVERE, "SEVERE : ServerStatus indicates server is migration failed setup...please contact support.");
						ConsoleOut.println("*****************************************************************************************");
						ConsoleOut.println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support");
						ConsoleOut.println("*****************************************************************************************");
					}
					else if(status == 2 || status == 7) {
						if(AELoadbalancerUtil.getInstance().isEnabledFromFile() && status == 2 )
						{
							String primary = AELoadbalancerUtil.getInstance().getPrimaryServerName();
							LOGGER.log(Level.SEVERE, "SEVERE : Primary app server({0}) seems to be running. Please shutdown server and try invoking the script..", new Object[]{primary});
							ConsoleOut.println("********************************************************************************************************************");
							ConsoleOut.println("SEVERE : Primary app server("+primary+")seems to be running. Please shutdown server and try invoking the script..");
							ConsoleOut.println("*******************************************************************************************************************");
						}
						LOGGER.log(Level.SEVERE, "SEVERE : Please start and stop the application service once before proceeding restore.");
						ConsoleOut.println("*************************************************************************************");
						ConsoleOut.println("SEVERE : Please start and stop the application service once before proceeding restore.");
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
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to fetch DB Server for restore.",e);
				System.exit(1);
			}
			LinkedHashMap build_info = null;
			try{
				
				// Extracts only backup_info.xml, using the verified password, into serverPath so
				// that getBuildInfo can read it.
				List<String> list = new ArrayList<String>();
				list.add("backup_info.xml");
				SevenZipArchiver archiver = SevenZip.archiverBaseDir(new File(BackupUtil.getArchivePath()).toPath());
				SevenZipExtract.Builder extract = SevenZip.extractBuilder().archiveFile(new File(args[0]).toPath()).destination(Paths.get(serverPath)).password(password).entriesToInclude(list);
				archiver.extract(extract.build());
				build_info = getInstance().getBuildInfo(serverPath + File.separator + "backup_info.xml" );

			}catch(Exception e){
				LOGGER.log(Level.SEVERE, "Problem while getting build_info from backup_info.xml file",e);
				System.exit(1);
			}
		
			// The installed build must equal the backup's build, and the database build must also
			// match unless it reads 0. Example: installed 14300, backup 14300, DB 0 passes;
			// installed 14300, backup 14300, DB 14200 exits; installed 14300, backup 14200 exits.
			int buildInfoBuildNumber=0;
			int backupFileBuildNumber=0;
			int dbBuildNumber=0;
			try{
                // A key missing from build_info throws here and lands in the catch below, which
                // exits with 1.
                backupOS = build_info.get("backup_os").toString();
				buildInfoBuildNumber=Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
				backupFileBuildNumber=Integer.parseInt(build_info.get("build_number").toString());
				dbBuildNumber=BackUp.getInstance().getDbBuildNumber();
				// The database is stopped right after its build number is read, and before the
				// compatibility decision is made.
				BackUp.getInstance().stopDB();
				if(buildInfoBuildNumber == backupFileBuildNumber)
				{
					if(dbBuildNumber == 0 || backupFileBuildNumber == dbBuildNumber){
						// Empty statement: this branch means the builds are compatible and
						// execution continues.
						;
					}
					else{
						LOGGER.log(Level.SEVERE,"Incompatible File Build number : {0} : when compared with Database Build Number : {1} : ",new Object[]{backupFileBuildNumber,dbBuildNumber});
						ConsoleOut.println("*****************************************************************************************************************");
						ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and database buildnumber...please contact support");
						ConsoleOut.println("*****************************************************************************************************************");
						System.exit(1);

					}
				}
				else
				{
					LOGGER.log(Level.SEVERE,"Incompatible File Build number : {0} : when compared with buildinfo Build Number : {1} : ",new Object[]{backupFileBuildNumber,buildInfoBuildNumber});
					ConsoleOut.println("******************************************************************************************************************");
					ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and buildinfo buildnumber...please contact support");
					ConsoleOut.println("******************************************************************************************************************");
					System.exit(1);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Severe error caused while fetching buildnumber from globalconfig", e);
				System.exit(1);
			}
		
			//compare backup database and active database
			
			String fileDataBase = build_info.get("databaseServer").toString();
			// A postgres backup is rejected only for an mssql target, and any other backup server
			// is rejected only for a postgres target. Example: backup "mssql" on target "postgres"
			// exits; backup "postgres" on target "postgres" continues.
			if("postgres".equalsIgnoreCase(fileDataBase)){
				if("mssql".equals(dbserver)) {
					LOGGER.log(Level.SEVERE,"Incompatible Database source : {0} : when compared with target Database : {1} ",new Object[]{fileDataBase, dbserver});
					ConsoleOut.println("\"Incompatible Database source : postgres : when compared"
							+ " with target Database : mssql\"");
					System.exit(1);
				}
			}else{
				if("postgres".equals(dbserver)){
					LOGGER.log(Level.SEVERE,"Incompatible Database source : {0} : when compared with target Database : {1} : ",new Object[]{fileDataBase, dbserver});
					ConsoleOut.println("\"Incompatible Database source : mssql : when"
							+ " compared with target Database : postgres\"");
					System.exit(1);
				}
			
			}
			// Removes the extracted metadata and any skippedFiles.txt from the root directory
			// before the real restore starts.
			new File(serverPath + File.separator + "backup_info.xml" ).delete();
			new File(serverPath + File.separator + "skippedFiles.txt").delete();
			try{
				// Re-opens the archive to read its FileList.txt; this also needs the password set
				// earlier.
				backupFiles = getInstance().getFilesList (args[0]);
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Severe error caused while fetching buildnumber from globalconfig", e);
				System.exit(1);
			}
			// Created only to record the first backup file name on the full-restore path.
			RestoreResult restoreresult = new RestoreResult();

			try {
				// Compares the FIPS setting recorded in backup_info.xml with the local setup; a
				// mismatch exits with 1.
				RestoreUtil.getInstance().preValidationForFips(build_info);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Severe error caused while pre-validating Backup for FIPS");
				e.printStackTrace();
				ConsoleOut.println("Restoration failed due to FIPS and non-FIPS configuration mismatch between the backup and restoration setups.");
				System.exit(1);
			}
			/*
			If any one file is chosen from attachments then the backup file count is 1.
			*/
			if(backupFiles.length == 1 && backupFiles[0].contains("_attachment_")) {

				// Attachment-only path: persistence configuration must be loaded before
				// RestoreUtil can restore the file; a failure records error code 1 but does not
				// exit non-zero.
				try{
					PersistenceInitializer.loadPersistenceConfigurations();
					RestoreUtil.getInstance().doRestore(backupFiles[0]);
					errString = "Files restored successfully";
					setErrorCode(0, errString);
					dataRestoreState = true;
					ConsoleOut.println("Files Restored Successfully");
					ConsoleOut.println("====Complete Restoration Process Successful====");
					LOGGER.log(Level.INFO, "*******************Entire Backup restored successfully*******************");

				}
				catch(Exception ex) {
					LOGGER.log(Level.INFO, " Exception occurs while restoring filebackup", ex);
					dataRestoreState = false;
					errString = "Files restore failed";
					setErrorCode(1, errString);
					ConsoleOut.println("Files Restore Failed");
					LOGGER.log(Level.INFO, "*******************Files Restore Failed*******************");

				}

			}

			else {
			    /*A split backup is always restored starting from its first part file.
             	*/
				restoreresult.setBackupFile(backupFiles[0]);
				// Redirects a second-part archive name to its first part, for example
				// "b_part_2.ezip" becomes "b_part_1.ezip"; other names are left unchanged.
				args[0] = args[0].replace("_part_2.ezip", "_part_1.ezip");
				// Full restore; restoreDB exits the JVM itself on failure.
				getInstance().restoreDB(args[0],password);
				dataRestoreState = true;

			}

		}
		else
		{
			LOGGER.log(Level.INFO, "File not found");
		}
	}

	/**
	 * Derives a temporary directory from the archive path without its extension, for example
	 * "/bk/x.ezip" becomes "/bk/x". It clears and recreates that directory, extracts only
	 * FileList.txt into it, reads the file line by line, and deletes the directory in the finally
	 * block.
	 */
	public String[] getFilesList(String backupZipName) throws Exception {
		File tempBackupDir = new File(backupZipName.substring(0, backupZipName.lastIndexOf('.'))); 
		// Any leftover directory from an earlier run is removed first, so stale files cannot be
		// read.
		LOGGER.log(Level.INFO, "Deleted Temp directory :: {0}", new Object[]{FileUtils.deleteFiles(new File[]{tempBackupDir})});
		LOGGER.log(Level.INFO, "Created temp directory :: {0}", new Object[]{tempBackupDir.mkdirs()});
		// Uses the static password, so fetchPasswordForBackup must have run before this call.
		unZip(new File(backupZipName), tempBackupDir, Arrays.asList(new String[]{"FileList.txt"}),null,password);
		InputStream in = null;
		ArrayList filelist = new ArrayList();
		try {
			in = new FileInputStream(tempBackupDir + File.separator + "FileList.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			int i = 0;
			while ((line = reader.readLine()) != null) {
				// Each line is trimmed, and blank lines are kept as empty entries. If FileList.txt
				// cannot be read, the IOException is logged and rethrown to the caller.
				filelist.add(line.trim());
			}
		} catch (IOException x) {
			LOGGER.log(Level.INFO, " Exception occurs while reading split backup details", x);
			throw x;
		}
		finally {
			// The stream is closed and the temporary directory is removed whether reading
			// succeeded or failed.
			if (in != null) {
				in.close();
			}
			if (tempBackupDir.exists()) {
				FileUtils.deleteDir(tempBackupDir);
			}
		}
		// Converts the raw list to String[]; an empty FileList.txt yields an empty array.
		String[] files = (String[]) filelist.toArray(new String[filelist.size()]);
		return files;

	}

	/**
	 * Wraps one extraction with the archive tool found under BackupUtil's archive path. A null
	 * include or exclude list becomes an empty list, and any failure is rethrown as
	 * BackupRestoreException with PROBLEM_WHILE_ZIPPING.
	 */
	protected void unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword) throws BackupRestoreException {
		try{
			SevenZipArchiver archiverSevenZip = SevenZip.archiverBaseDir(new File(BackupUtil.getArchivePath()).toPath());
			SevenZipExtract.Builder extract = SevenZip.extractBuilder().archiveFile(zipFile.toPath()).destination(destinationFolder.toPath()).password(archivePassword);
			extract.entriesToInclude(includeFileList != null ? includeFileList : new ArrayList<String>());
			extract.entriesToExclude(excludeFileList != null ? excludeFileList : new ArrayList<String>());
			archiverSevenZip.extract(extract.build());
		}
		catch(Exception e){
			throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
		}
	}

	/**
	 * Runs the database restore through a fresh server-class instance, records success in the
	 * static fields, and reports the result on the console. Any failure ends the JVM with status
	 * 1.
	 */
	public void restoreDB(String srcFile,String password )
	{
		// A null or empty name exits at once, before the disk-space monitor is started.
		if (( srcFile == null ) || ( srcFile.equals("") ))
		{
			ConsoleOut.println("File to be restored is not specified");
			System.exit(1);
		}

		boolean exitStatus = true;
		try
		{
			String src = srcFile;
			// A missing file is turned into an exception so that it follows the same failure path
			// as a failed restore.
			if (!(new File(src)).exists())
			{
				ConsoleOut.println("Please enter a valid File Name ["+src+"].");
				throw new FileNotFoundException("Please enter a valid File Name ["+src+"].");
			}
			// System properties are loaded before the server class is created and the disk-space
			// monitor is started, and that must happen before the restore itself.
			Starter.loadSystemProperties();
			LOGGER.log(Level.INFO, "Restore DB Started");
			ServerInterface server = Starter.getNewServerClassInstance();
			Starter.initializeDiskSpaceMonitor();
			server.restoreDB(src,password);
			errString = "Data restored successfully";
			setErrorCode(0, errString);
			dataRestoreState = true;

		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Problem while Restoring DB. ", e);
			// Prints the exception message, and its cause's message when one exists, only when the
			// top-level message is not empty.
			String errorMsg = e.getMessage();
			if (errorMsg != null && !errorMsg.isEmpty()) {
				ConsoleOut.println("\n"+errorMsg);
				String cause = e.getCause() != null ? e.getCause().getMessage():null;
				if (cause!=null) {
					ConsoleOut.println("Cause:"+cause);
				}
			}
			dataRestoreState = false;
			exitStatus = false;

		}
		finally
		{
			// Exits before the success messages and before the disk-space monitor is shut down.
			if(dataRestoreState == false)
			{
				LOGGER.log(Level.INFO, "*******************Restore Failure*******************");
				System.exit(1);
			}
			// The DB restore already succeeded at this point, so the flag set by the post-restore
			// processor only decides whether the file part is reported as restored or failed.
			if(PostBackUpRestoreProcessor.fileRestoreStatus)
			{
				ConsoleOut.println("Files Restored Successfully");
				ConsoleOut.println("====Complete Restoration Process Successful====");
				LOGGER.log(Level.INFO, "*******************Entire Backup restored successfully*******************");
			}
			else   
			{ 
				ConsoleOut.println("====DB Restoration Process Successful====");
				ConsoleOut.println("====File Restore Failed====");
				LOGGER.log(Level.INFO, "*******************DB restored successfully*******************");
				LOGGER.log(Level.INFO, "*******************File Restore Failed*******************");

			}
			Starter.shutDownDiskSpaceMonitor();
			if (!exitStatus)
			{
				System.exit(1);
			}
		}
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public boolean isDataRestored()
	{
		return dataRestoreState;
	}
	public String getErrorString()
	{
		return errString;
	}

	/**
	 * Updates both static fields together, so the code and its message always come from the same
	 * outcome.
	 */
	public static void setErrorCode(int ec, String es)
	{
		errorCode = ec;
		errString = es;
	}

	/**
	 * Gets the archive password the way restoreType asks for it ("C" console, "D" dialog),
	 * verifies it against the archive, and then asks the confirmation questions. Any other type
	 * prompts for nothing and checks the current password as it is.
	 */
	public void fetchPasswordForBackup(String restoreType, String backupFileName) throws Exception
	{
		if("C".equalsIgnoreCase(restoreType))
		{
			ConsoleOut.println("Enter password to extract the backup file: ");

			// readPassword hides the typed text; without a system console, the line is read from
			// standard input in plain text.
			String manPasword = System.console()!=null ? new String(System.console().readPassword()).trim(): feedIn.readLine().trim();

			// An empty entry prompts again by recursion; the return stops this outer call from
			// verifying a second time, because the inner call already did it.
			if("".equals(manPasword))
			{
				fetchPasswordForBackup(restoreType, backupFileName);
				return;
			}
			else
			{
				password = manPasword;
			}
		}
		else if ("D".equalsIgnoreCase(restoreType))
		{
			JPanel panel = new JPanel();
		    panel.setLayout(new BorderLayout());

		    JLabel label = new JLabel("Enter password to extract the backup file:" );
		    label.setHorizontalAlignment(SwingConstants.LEFT);

		    JPasswordField passwordField = new JPasswordField();
		    // Minimum size 44 by 19 pixels.
		    passwordField.setMinimumSize(new Dimension(22 * 2, 19));

		    panel.add(label, BorderLayout.NORTH);
		    panel.add(passwordField, BorderLayout.SOUTH);

		    String[] options = new String[]{"Confirm"};
		    // The only option is "Confirm", so index 0 means confirmed and CLOSED_OPTION means the
		    // window was dismissed.
		    int option = JOptionPane.showOptionDialog(null, panel, "Enter password",
		                             JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
		                             null, options, options[0]);

		    if(option == JOptionPane.CLOSED_OPTION)
		    {
		    	ConsoleOut.println("Cannot proceed with the backup process without password.");
				// Closing the password dialog ends the process with status 0, not as an error.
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

		// Verification runs for every restore type, including the types that skipped the prompt.
		SevenZipArchiver sevenZipArchiver = SevenZip.archiverBaseDir(new File(BackupUtil.getArchivePath()).toPath());

		if(sevenZipArchiver.isPasswordCorrect(new File(backupFileName).toPath(), password.toCharArray()) == false)
		{
			LOGGER.log(Level.SEVERE,"\n Wrong Password Inserted, Kindly insert the correct password and initiate restore again.\n");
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
			// Reached only with a correct password: first the separate-product notice, then the
			// production question, whose answer goes to isProduction.
			getDCConfirmation();
			isProduction = getProductionConfirmation(restoretype);
		}

		// Closed last, because getConfirmationFromConsole still reads from feedIn during the
		// production question.
		if(feedIn != null){feedIn.close();}
	}

	/**
	 * Asks whether the target is a production build, wording the message for the product. When the
	 * product name matches the checked substring, only outgoing mail settings are mentioned.
	 * Returns false for restore types other than "C" and "D".
	 */
	protected boolean getProductionConfirmation(String restoreType)
	{
		boolean isProduction = Boolean.FALSE;
		String productName=SDDataManager.getInstance().getProductName();
		boolean isAssetExplorer=productName!=null && productName.toLowerCase().contains("assetexplorer");
		String mailServers = isAssetExplorer?"the outgoing":"the incoming and outgoing";
		String incomingDetails = isAssetExplorer?"":"Deleting incoming settings is to prevent mails from your production mailbox being fetched in this instance.\n";
		if("C".equalsIgnoreCase(restoreType))
		{
			String message = "Are you restoring this data in \'Production build\' ?: "+
					" Type \'Y\' (or) \'N\'.\n\n"
					+"Selecting \'N\' means this instance will be marked as a test instance and "+mailServers+" mail server settings will be deleted.\n"
					+ incomingDetails
					+"Deleting outgoing settings is to prevent notifications being sent to users from this instance.\n\n"
					+"To cancel the restore type \'Q\' and Enter";
			isProduction = getConfirmationFromConsole(message);
		}
		else if("D".equalsIgnoreCase(restoreType))
		{
			String message = "Are you restoring this data in \'Production build\' ?:"
					+ " click 'Yes' or 'No'.\n\n"
					+"Selecting \'No\' means this instance will be marked as a test instance and "
					+ mailServers+" mail server settings will be deleted.\n"
					+ incomingDetails
					+ "Deleting outgoing settings is to prevent notifications being sent to users from this instance.\n\n"
					+"To cancel the restore operation click \'Cancel\'";
			String title = "Production Setup Confirmation";
			isProduction = getConfirmationFromDialog(message, title);
		}

		return isProduction;
	}

	/**
	 * Yes returns true and No returns false; Cancel or closing the window ends the process with
	 * status 0. An exception is only logged and gives false.
	 */
	private boolean getConfirmationFromDialog(String message , String title)
	{
		 Boolean isConfirm = Boolean.FALSE;
		try {

	             int n = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION);

	             if (n == JOptionPane.NO_OPTION)
	             {
	                 isConfirm = Boolean.FALSE;
	             }
	             else if (n == JOptionPane.YES_OPTION)
	             {
	                 isConfirm = Boolean.TRUE;
	             }
	             else if (n == JOptionPane.CANCEL_OPTION)
	             {
	               ConsoleOut.println("You have chosen \"cancel\" option, so the restore process will exit here.");
	               System.exit(0);
	             }
	             else if (n == JOptionPane.CLOSED_OPTION)
	             {
	                ConsoleOut.println("You have closed the window, so the restore process will exit here.");
	                System.exit(0);
	             }
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while Confirmation From Dialog box", e);
		}
		return isConfirm;
	}

	/**
	 * Prints the message again after any answer other than y/yes, n/no or q/quit (trimmed,
	 * case-insensitive); quit ends the process with status 0, and an exception is logged and
	 * returns false.
	 */
	private boolean getConfirmationFromConsole(String message)
	{
		Boolean bolYN = true;
		Boolean isConfirm = Boolean.FALSE;
		try
		{
			while(bolYN)
			{
				ConsoleOut.println(message);
				String strYN = feedIn.readLine();

				if(strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes"))
				{
					bolYN = false;
					isConfirm = Boolean.TRUE;
				}
				else if(strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no"))
				{
					bolYN = false;
					isConfirm = Boolean.FALSE;
				}
				else if((strYN.trim().equalsIgnoreCase("quit") || strYN.trim().equalsIgnoreCase("q")))
				{
					LOGGER.log(Level.INFO, "\n User has chosen to quit the restore from console.\n");
					System.exit(0);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting Confirmation from Console", e);
		}
		return isConfirm;
	}

	/**
	 * Writes the production flag into the GlobalConfig row with category BUILDTYPE and parameter
	 * ISPRODUCTION. For a test setup it also removes the mail-server, custom truststore and SAML
	 * SP settings and clears the web URL, each step with its own connection. Errors are only
	 * logged.
	 */
	public void updateSetupType(boolean isProduction)
	{
		LOGGER.log(Level.INFO, "Going to update globalonfig.");
		try
		{
			UpdateQuery s = new UpdateQueryImpl("GlobalConfig");
			Criteria c1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"BUILDTYPE", 0);
			Criteria c2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"ISPRODUCTION", 0);
			s.setCriteria(c1.and(c2));
			s.setUpdateColumn("PARAMVALUE", isProduction);
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			persistence.update(s);
			if(isProduction == false)
			{
				MigrationRestoreUtil.removeMailServerSettings(RelationalAPI.getInstance().getConnection());
				LOGGER.log(Level.INFO, "Going to delete CustomTrustStore data with respect mail tables");
				MigrationRestoreUtil.removeCustomTrustStoreDBEntriesForTestSetup(RelationalAPI.getInstance().getConnection());
				LOGGER.log(Level.INFO, "Going to delete SAMLSP data for test setup");
				MigrationRestoreUtil.removeSAMLSPSettings(RelationalAPI.getInstance().getConnection());
				LOGGER.log(Level.INFO, "Going to clear WEB_URL for test setup");
				MigrationRestoreUtil.clearWebUrl(RelationalAPI.getInstance().getConnection());	
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while Updating the Setup type", e);
		}
	}

	/**
	 * Parses backup_info.xml and copies the text of the first element of each tag into an
	 * insertion-ordered map, printing each value. main reads backup_os, build_number and
	 * databaseServer, and the whole map goes to the FIPS check.
	 */
	protected LinkedHashMap getBuildInfo(String backup_info) throws Exception {
		LinkedHashMap hash=new LinkedHashMap();	
		if(new File(backup_info).isFile()){
			Document doc = SecurityUtil.getDocumentBuilder().parse(backup_info);
			NodeList nodelist = doc.getElementsByTagName("backup-date");
			ConsoleOut.println("");
			ConsoleOut.println("*************************************************************"+backup_info);
			ConsoleOut.println("\t Backpup data    : " + nodelist.item(0).getFirstChild().getNodeValue());
			hash.put("backup_date",nodelist.item(0).getFirstChild().getNodeValue() );
			nodelist = doc.getElementsByTagName("database");
			ConsoleOut.println("\t Database name   : " + nodelist.item(0).getFirstChild().getNodeValue());
			hash.put("database",nodelist.item(0).getFirstChild().getNodeValue() );
			nodelist = doc.getElementsByTagName("number-of-table");
			ConsoleOut.println("\t Total Tables    : " + nodelist.item(0).getFirstChild().getNodeValue());
			hash.put("no_of_tables",nodelist.item(0).getFirstChild().getNodeValue() );
			nodelist = doc.getElementsByTagName("db-server");
			ConsoleOut.println("\t Database Server : " + nodelist.item(0).getFirstChild().getNodeValue());
			hash.put("databaseServer",nodelist.item(0).getFirstChild().getNodeValue() );
			nodelist = doc.getElementsByTagName("build-number");
			ConsoleOut.println("\t Build Number    : " + nodelist.item(0).getFirstChild().getNodeValue());
			hash.put("build_number",nodelist.item(0).getFirstChild().getNodeValue() );

			nodelist = doc.getElementsByTagName("backup-os");
			ConsoleOut.println("\t Backup OS       : " + nodelist.item(0).getFirstChild().getNodeValue());
			hash.put("backup_os",nodelist.item(0).getFirstChild().getNodeValue() );
			// Only a missing backupid is tolerated, stored as an empty string; any other missing
			// tag throws NullPointerException to the caller, which exits.
			try {
				nodelist = doc.getElementsByTagName("backupid");
				ConsoleOut.println("\t Backupid        : " + nodelist.item(0).getFirstChild().getNodeValue());
				hash.put("backupid",nodelist.item(0).getFirstChild().getNodeValue() );
			}catch(NullPointerException ne) {
				ConsoleOut.println("Backupid value not found in backup file. Backupfile generated before partial restore changes" );
				hash.put("backupid","");
			}
			nodelist = doc.getElementsByTagName("fips");
			ConsoleOut.println("\t Fips      : " + nodelist.item(0).getFirstChild().getNodeValue());
			hash.put("fips",nodelist.item(0).getFirstChild().getNodeValue() );
			ConsoleOut.println("*************************************************************");
			ConsoleOut.println("");
		}
		else
		{
			throw new Exception("backup_info.xml not found : " + backup_info);
		}
		return hash;
	}
	/**
	 * Only when BackUp reports the separate product configured in the database, shows a Yes/No
	 * dialog. No (value 1) ends the process with status 0, while closing the dialog lets the
	 * restore continue; exceptions are logged and ignored.
	 */
	public void getDCConfirmation() throws Exception
	{
		BackUp.getInstance();
		try
		{
			if(BackUp.isUEMProductConfiguredAtDB()) {
				String productName=SDDataManager.getInstance().getProductName();
				String message = null;
				if (productName!=null && productName.toLowerCase().contains("assetexplorer")) {
				 message = "Restoring AssetExplorer application data alone will be performed here. Data backup or restore for UEM Product has to be performed separately. \n\nPlease refer product help documentation for more details.\n\n Click \"Yes\" to continue or \"No\" to terminate.";
				}else {
					message="Restoring Servicedeskplus application data alone will be performed here. Data backup or restore for UEM Product has to be performed separately. \n\nPlease refer product help documentation for more details.\n\n Click \"Yes\" to continue or \"No\" to terminate.";
				}			
				if (JOptionPane.showConfirmDialog(null, message, "Restoring UEM Product Data", JOptionPane.YES_NO_OPTION) ==  1 )
				{
					LOGGER.log(Level.INFO, "Restore process stopped sinced DC backup confirmation failes.");
					System.exit(0);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while getting DC confirmation", e);
		}
	}

	/**
	 * Finds the GlobalConfig row with category DEFAULT_CREDENTIALS and parameter BACKUP_PASSWORD.
	 * If it exists, replaces its PARAMVALUE with one of two fixed values chosen by BackupUtil's
	 * isSCP flag, decrypted with a named key and re-encrypted with CryptoUtil's default
	 * encryption. Without the row nothing changes, and errors are only logged.
	 */
	public void encryptBackupPassword() {
		String backupPassword = null;
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));

			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DEFAULT_CREDENTIALS", 0);
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BACKUP_PASSWORD", 0);
			c = c.and(c1);
			sqi.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sqi);
			Row row = dob.getRow("GlobalConfig");
			if (row != null) {
				backupPassword = BackupUtil.getInstance().isSCP ? "9570b44793ded7a2930f2d0e56eba0511c47f47ebabae0d83060be0c4a26246f8e42756e":"1d463a1d879748422ad1435615b9c3392d48feb4078a93c8b837a5b0754525acbc950b60";
				backupPassword = CryptoUtil.decrypt(backupPassword, "MLITE_ENCRYPT_DECRYPT");
				backupPassword = CryptoUtil.encrypt(backupPassword);
				row.set("PARAMVALUE", backupPassword);
				dob.updateRow(row);
				DataAccessUtil.getInstance().update(dob);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in Backup Password Encryption", e);
		}
	}
}
