// Stand-in for the framework's backup and restore hook (com.adventnet.db.adapter.BackupRestoreSanityChecker): runs after the database part of a backup or restore.
package com.adventnet.db.adapter;

public interface BackupRestoreSanityChecker {
    boolean checkBackup(BackupResult backupResult);

    boolean checkRestore(RestoreResult restoreResult);
}
