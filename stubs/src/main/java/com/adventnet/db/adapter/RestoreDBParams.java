// Stand-in for the framework's restore request (com.adventnet.db.adapter.RestoreDBParams).
package com.adventnet.db.adapter;

public class RestoreDBParams {
    private final String backupFile;
    private final String archivePassword;

    public RestoreDBParams(String backupFile, String archivePassword) {
        this.backupFile = backupFile;
        this.archivePassword = archivePassword;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public String getArchivePassword() {
        return archivePassword;
    }
}
