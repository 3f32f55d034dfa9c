// Stand-in for the framework's backup and restore error kinds (com.adventnet.db.adapter.BackupErrors).
package com.adventnet.db.adapter;

public enum BackupErrors {
    PROBLEM_WHILE_ZIPPING, PROBLEM_WHILE_UNZIPPING, PROBLEM_WHILE_BACKUP, PROBLEM_WHILE_RESTORE
}
