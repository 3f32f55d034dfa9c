// Stand-in for the framework's backup outcome (com.adventnet.db.adapter.BackupResult).
package com.adventnet.db.adapter;

import java.util.ArrayList;
import java.util.List;

public class BackupResult {
    private String backupFolder;
    private String backupFile;
    private long startTime;
    private long endTime;
    private BackupRestoreConfigurations.BACKUP_STATUS backupStatus = BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS;
    private final List<String> filesToBeCleaned = new ArrayList<>();

    public String getBackupFolder() {
        return backupFolder;
    }

    public void setBackupFolder(String backupFolder) {
        this.backupFolder = backupFolder;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(String backupFile) {
        this.backupFile = backupFile;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS backupStatus) {
        this.backupStatus = backupStatus;
    }

    public List<String> getFilesToBeCleaned() {
        return filesToBeCleaned;
    }
}
