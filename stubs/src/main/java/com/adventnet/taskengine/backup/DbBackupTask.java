// Stand-in for the framework's scheduled database backup (com.adventnet.taskengine.backup.DbBackupTask): backs the database up with
// the database adapter's backup host, into backup.directory, under the archive password that the product's password hook gives.
package com.adventnet.taskengine.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.mickey.crypto.PasswordProvider;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbBackupTask implements Task {
    private static final Logger LOGGER = Logger.getLogger(DbBackupTask.class.getName());
    private static Properties configurations = new Properties();

    public static Properties getBackupConfigurations() {
        return configurations;
    }

    /**
     * backup.directory must be given.
     */
    public static void setBackupConfigurations(Properties props) throws BackupRestoreException {
        if (props.get("backup.directory") == null) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_BACKUP);
        }
        configurations = props;
    }

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            BackupDBParams params = new BackupDBParams();
            params.backupStartTime = System.currentTimeMillis();
            params.backupFolder = new File(configurations.get("backup.directory").toString());
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.valueOf(
                    String.valueOf(configurations.getOrDefault("backup.content.type", "dump")).toUpperCase());
            params.zipFileName = "backup_" + configurations.getOrDefault("backupname.suffix", params.backupStartTime) + ".ezip";
            String providerName = PostgresBackupHandler.hooks().getProperty("password.provider");
            if (providerName != null) {
                params.archivePassword = ((PasswordProvider) Class.forName(providerName.trim()).getDeclaredConstructor()
                        .newInstance()).getPassword(params);
            }
            BackupHandler handler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
            BackupResult result = handler.doBackup(params);
            handler.doCleanup(result.getFilesToBeCleaned());
            LOGGER.log(Level.INFO, "Scheduled backup {0}: {1}", new Object[] {params.zipFileName, result.getBackupStatus()});
            if (result.getBackupStatus() != BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) {
                throw new TaskExecutionException("Scheduled backup failed: " + result.getBackupStatus());
            }
        } catch (TaskExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new TaskExecutionException("Scheduled backup failed: " + e.getMessage());
        }
    }

    @Override
    public void stopTask() {
    }
}
