// Stand-in for the framework's database backup host (com.adventnet.db.adapter.BackupHandler), as the database adapter hands it out.
package com.adventnet.db.adapter;

import java.util.List;
import java.util.Properties;

public interface BackupHandler {
    /**
     * Whether a backup with these settings can be taken.
     */
    boolean isValid(Properties backupProps) throws Exception;

    BackupResult doBackup(BackupDBParams params) throws Exception;

    void doCleanup(List<String> filesToBeCleaned);
}
