// Stand-in for the framework's restore outcome (com.adventnet.db.adapter.RestoreResult).
package com.adventnet.db.adapter;

public class RestoreResult {
    private String backupFile;

    public String getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(String backupFile) {
        this.backupFile = backupFile;
    }
}
