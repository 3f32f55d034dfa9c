// Stand-in for the framework's backup request (com.adventnet.db.adapter.BackupDBParams).
package com.adventnet.db.adapter;

import java.io.File;

public class BackupDBParams {
    public boolean incrementalBackupEnabled;
    public long backupStartTime;
    public BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType;
    public BackupRestoreConfigurations.BACKUP_TYPE backupType;
    public File backupFolder;
    public int backupLabelWaitDuration;
    public BackupRestoreConfigurations.BACKUP_MODE backupMode;
    public String zipFileName;
    public String archivePassword;

    @Override
    public String toString() {
        return "BackupDBParams[folder=" + backupFolder + ", file=" + zipFileName + ", content=" + backupContentType
                + ", type=" + backupType + ", mode=" + backupMode + "]";
    }
}
