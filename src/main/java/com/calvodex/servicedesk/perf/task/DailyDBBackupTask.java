/*
 * Runs a scheduled PostgreSQL backup, but only when the active database is PostgreSQL, the backup
 * schedule's TIME_PERIOD is not 24, and the full backup and daily PostgreSQL backup times are at
 * least two whole hours apart. It builds a database-only backup configuration in a MandatoryBackup
 * folder, reindexes, runs the backup, sets ServerStatus and logs the outcome. On failure it sends
 * either a localized warning for two known PostgreSQL error texts or a fixed HTML error mail.
 * Afterwards it deletes all but the two newest backup_postgres_ files and resets the BackUp state.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.tools.BackUp;
import com.zoho.framework.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DailyDBBackupTask implements Task {

	Logger logger = Logger.getLogger(DailyDBBackupTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO, "Executing ADSyncronizationTask in Thread : {0}",Thread.currentThread().getName());

		// Declared outside the try so the finally block can read BACKUPDIR; it stays null if the
		// run ends before the configuration is built, and then nothing is pruned.
		HashMap hash = null;
		// Set only after scheduledBackup returns without throwing; it decides between the
		// completion and failure log entries.
		boolean isBackUpCompleted = false;
		try {
			String dbName = ConnectionUtil.getActiveDBServer();
			// For any other active database server, only the finally block's work takes place.
			if("postgres".equalsIgnoreCase(dbName))
			{
				// Stays 0 if no Periodic row is joined to the BackupSchedule schedule; only the
				// first matching row is read.
				long timePeriod=0L;
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Periodic"));
				sqi.addSelectColumn(Column.getColumn("Periodic", "*"));
				String b[]={"SCHEDULE_ID"};
				Join j0 = new Join("Periodic","Schedule", b,b,Join.INNER_JOIN);
				sqi.addJoin(j0);
				Criteria c= new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"BackupSchedule",QueryConstants.EQUAL);
				sqi.setCriteria(c);
				DataObject dObject = DataAccessUtil.getInstance().get(sqi);
				Iterator it = dObject.getRows("Periodic");
				if(it.hasNext()) {
					Row row = (Row)it.next();
					timePeriod = (Long) row.get("TIME_PERIOD");
				}
				Date fullBackupDate = PerformanceUtil.getScheduleTime("BackupSchedule"); //NO I18N
				Date pgBackupDate = PerformanceUtil.getScheduleTime("DailyPGBackupSchedule"); //NO I18N

				long timediff = Math.abs(fullBackupDate.getTime() - pgBackupDate.getTime());

				// toHours truncates, so the gap must be at least 2 whole hours to pass the check
				// below; for example, 1 h 59 min gives 1 and is skipped, 2 h 30 min gives 2 and
				// runs.
				long diffInHours = TimeUnit.MILLISECONDS.toHours(timediff);

				if(timePeriod!=24 && diffInHours>1) {

					String productName = ServiceDeskUtil.getInstance().getProductName();
					// Default support address; the switch replaces it for three exact product
					// names, and any other name keeps this one.
					String mailId ="support-a@vendor.example";
					try
					{
						switch(productName) {
						case "AdventNet CalvoDex AssetExplorer":
							mailId = "support-b@vendor.example";
							break;
						case "AdventNet CalvoDex FacilitiesDesk Plus":
							mailId = "support-c@vendor.example";
							break;
						case "AdventNet CalvoDex SupportCenter Plus":
							mailId = "support-d@vendor.example";
							break;
						}
						// Keeps the text after the prefix for the mail; a name without that prefix
						// yields a single element, and indexing [1] then throws into the catch
						// below before any configuration is built.
						productName = productName.split("AdventNet CalvoDex ")[1]; // No I18N	
						// Stored in hash as well as in BackUp, so the error handler can read
						// NOTIFYTO and the finally block can read BACKUPDIR.
						hash = getBackupConfiguration();
						BackUp.getInstance().setBackupConfiguration(hash);
						ServiceDeskUtil.getInstance().populateSystemLog("Performance", "BackupSchedule", "Schedule backup started","INFO", 2, 4); // No I18N
						PerformanceUtil.reindexDataBase();
						BackUp.getInstance().scheduledBackup(taskContext);		
						isBackUpCompleted = true;
						try{
							// A failure here is only logged; the backup still counts as completed.
							DataObject serverStatusDO = DataAccessUtil.getInstance().get("ServerStatus", (Criteria) null);
							if (!serverStatusDO.isEmpty()) {

								Row serverStatusRow = serverStatusDO.getRow("ServerStatus");
								serverStatusRow.set("STATUS",Integer.valueOf(2));
								serverStatusDO.updateRow(serverStatusRow);
								ResourcesUtil.getInstance().update(serverStatusDO);

							}
						} catch(Exception e) {
							logger.log(Level.INFO, "Exception occurred while updating the ServerStatus rows from DB");
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// Captures the stack trace as text so it can be searched for known
						// PostgreSQL messages and embedded in the mail.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						PrintStream print = new PrintStream(bytes);
						e.printStackTrace(print);
						String err = String.valueOf(bytes);
						NotificationFactory nf = NotificationFactory.getInstance();
						// These two PostgreSQL error texts select the localized warning that
						// points to the MandatoryBackup folder; any other error gets the generic
						// HTML mail.
						if(err.contains("ERROR: missing chunk number")||err.contains("ERROR: invalid page in block")){

							SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

							String title = bnd.getString("sdp.notification.postgres.backup.warning");
							StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.postgres.backup.content1"));
							content.append(bnd.getString("sdp.notification.postgres.backup.content2"));
							content.append(bnd.getString("sdp.notification.postgres.backup.content3"));
							content.append(bnd.getString("sdp.notification.postgres.backup.content4", new Object[]{System.getProperty("server.home")+File.separator+"backup"+File.separator+"MandatoryBackup"}));
							content.append(bnd.getString("sdp.notification.postgres.backup.content5"));
							content.append(bnd.getString("sdp.notification.postgres.backup.content6",new Object[]{mailId}));

							// Mails the NOTIFYTO address when one is configured; otherwise,
							// including when hash is still null, a system error notification is
							// raised.
							if(hash != null && hash.get("NOTIFYTO") != null)
							{
								String mail_id = (String) hash.get("NOTIFYTO");

								nf.sendMailNotification(mail_id,title,content.toString(),null,"text/html");
							}	 
							else{
								DBMonitoring.getInstance().notifySystemError(title,content.toString());
							}
						}
						else {
							// Embeds the product name, the support address and the raw stack
							// trace, plus SQL that sets ADMIN_STATUS to 4 for the BackupSchedule
							// task input.
							String message="<html><title>Error while invoking backup</title>" //NO I18N
									+ "<style type=\"text/css\"> table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;" //No I18N
									+ "border-collapse=collapse;background-color:#FAF0E6; padding:2px; } </style>" //No I18N
									+ "<body> <table width=\"100%\" border=\"1px\">" //No I18N
									+ "<tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear Admin,<br><ol>Unable to take the backup of " + //No I18N
									productName + // No I18N
									", So please contact your database Administrator [OR] " + // No I18N
									"<br>product support for further assistance to fix the below error and forward this E-Mail, support file(s) and SDPbackup.log file from bin folder to "+ //No I18N
									"<font color=\"#0000FF\">"+ mailId + "</font></ol></td></tr> " + // No I18N
									"<tr width=\"100%\"><td>Error Message</td><td><ol>"+bytes+"</ol></td></tr> " //No I18N
									+ "<tr width=\"100%\"><td>Trouble shooting tips</td><td><ul><br>Please contact your DBA to update the following sql query <br><br> "+ //NO I18N
									"<b><font color=\"#0000FF\">update Task_Input SET ADMIN_STATUS = 4 where "+ //NO I18N
									"SCHEDULE_ID = (select SCHEDULE_ID from schedule where SCHEDULE_NAME = 'BackupSchedule')</font></b><br><br>"+ //NO I18N
									"This sql query will stop your backup scheduling </ul></td></tr> " + //No I18N
									"</table></body></html>"; //No I18N

							ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Backup Schedule", "Error while Backup Scheduling.",e.toString(),1,4); // No I18N
							// No separator is added after the root directory, so the path to bin
							// relies on getRootDir ending with one.
							StringBuilder rootDirectory = new StringBuilder();
							rootDirectory.append(SDDataManager.getInstance().getRootDir());
							rootDirectory.append("bin");
							rootDirectory.append(File.separator);
							rootDirectory.append("SDPbackup.log");
							if(hash != null && hash.get("NOTIFYTO") != null)
							{
								String mail_id = (String) hash.get("NOTIFYTO");

								nf.sendMailNotification(mail_id,"Critical : Error while invoking backup",message,null,"text/html",new String[]{new File(rootDirectory.toString()).getAbsolutePath()});
							}	 
							else{
								DBMonitoring.getInstance().notifySystemError("Critical : Error while invoking backup",message);

							}
						}
					}	
					// Reached after a success or a handled failure; the outer catch path skips
					// these log entries.
					if(isBackUpCompleted){
						ServiceDeskUtil.getInstance().populateSystemLog("Performance","BackupSchedule", "Schedule backup Completed successfully","INFO", 2, 2); //No I18N
					}else{
						ServiceDeskUtil.getInstance().populateSystemLog("Performance", "BackupSchedule", "Schedule backup Failed or Stuck Partially","INFO", 1, 1); //No I18N

					}}
			}
		}

		catch (Exception e)
		{
			// Catches failures outside the inner try, such as the schedule query or the schedule
			// time lookups; a failure to write the system log is only printed.
			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Performance", "BackupSchedule", "Error while updating backupconfiguration"+e,"ERROR", 1, 1); //No I18N
			}
			catch (Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		finally {

			// Runs on every path; a pruning error is caught so that setDefault below still runs.
			try {
				if (hash != null) {
					removeBackupFile((String) hash.get("BACKUPDIR"));
				}
			}catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO, "Exception occurred while removingBackupfile");
			}
			BackUp.getInstance().setDefault();
		}
	}

	/**
	 * Empty body, so a stop request does nothing here.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
	}

	private HashMap getBackupConfiguration()
	{
		// Always returned non-null; because the puts come after both lookups, an exception leaves
		// it empty, and BACKUPDIR is then null.
		HashMap hash = new HashMap();
		try {
			String backupdir = GlobalConfigUtil.getInstance().getGlobalConfigValue("BACKUPDIR", "BACKUPSCHEDULE"); //No I18N
			if(backupdir == null) {
				// Falls back to server.home/backup when no backup directory is configured.
				backupdir = System.getProperty("server.home") + File.separator + "backup"; // No I18N
			}
			// Appended to both the configured and the default directory, so automatic backups go
			// to their own subfolder.
			backupdir = backupdir + File.separator + "MandatoryBackup";

			String notfiyTo = GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYTO", "BACKUPSCHEDULE"); //No I18N

			// Backs up the database only; attachments are excluded.
			hash.put("DATABASE", "true"); //No I18N
			hash.put("ATTACHMENT", "false"); //No I18N
			hash.put("BACKUPDIR", backupdir); //No I18N
			hash.put("NOTIFYTO", notfiyTo); //No I18N
		}
		catch (Exception e)
		{
			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Perfromance", "BackupSchedule", "Error while getting backup configuration"+e, "ERROR", 1, 4); //No I18N
			}
			catch (Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return hash;
	}
	
	// Keeps the two most recent postgres backup files and deletes the older ones
	private void removeBackupFile(String backupFilePath) {
		// A null path makes the File constructor throw, which the caller's catch in the finally
		// block absorbs.
		File directory = new File(backupFilePath);
		// The prefix match ignores case.
		File[] files = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().startsWith("backup_postgres_"); // NO I18N
			}
		});

		// listFiles returns null when the path is not a readable directory; with two or fewer
		// matches nothing is deleted.
		if (files != null && files.length > 2) {
			// Sorted oldest first by modification time, so the loop removes everything except the
			// last two; for example, 5 files means indices 0 to 2 are deleted.
			Arrays.sort(files, Comparator.comparingLong(File::lastModified));
			for (int count = 0; count < files.length - 2; count++) {
				FileUtils.deleteDir(new File(files[count].toString()));
				logger.log(Level.INFO, "Pg Backup file deleted : {0}", files[count]);
			}
		}
	}

}
