// Stand-in for the framework's scheduled database backup (com.adventnet.taskengine.backup.DbBackupTask): takes a
// full backup through the database adapter's backup handler, with the settings the backup tool set and the
// archive password of the password hook (password.provider in conf/backup_restore.conf).
package com.adventnet.taskengine.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.mickey.crypto.PasswordProvider;

import java.io.File;
import java.util.Properties;

public class DbBackupTask implements Task {
    private static Properties backupConfigurations = new Properties();

    public static void setBackupConfigurations(Properties configurations) {
        backupConfigurations = configurations;
    }

    public static Properties getBackupConfigurations() {
        return backupConfigurations;
    }

    /** Backs up into backup.directory, as an archive named after that folder. */
    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            BackupDBParams params = new BackupDBParams();
            params.backupFolder = new File(backupConfigurations.getProperty("backup.directory"));
            params.backupFolder.mkdirs();
            params.zipFileName = params.backupFolder.getName() + "_part_1.ezip";
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE
                    .valueOf(backupConfigurations.getProperty("backup.content.type", "dump").toUpperCase());
            params.backupStartTime = System.currentTimeMillis();
            String provider = PostgresBackupHandler.hooks().getProperty("password.provider");
            if (provider != null) {
                params.archivePassword = ((PasswordProvider) Class.forName(provider.trim()).getDeclaredConstructor()
                        .newInstance()).getPassword(params);
            }
            BackupHandler handler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
            BackupResult result = handler.doBackup(params);
            handler.doCleanup(result.getFilesToBeCleaned());
            if (result.getBackupStatus() != BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) {
                throw new TaskExecutionException("Backup into " + params.backupFolder + " failed");
            }
        } catch (TaskExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new TaskExecutionException("Backup failed", e);
        }
    }

    public void stopTask() {
    }
}
