// Stand-in for the framework's backup and restore failure (com.adventnet.db.adapter.BackupRestoreException).
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {
    public BackupRestoreException(BackupErrors error) {
        super(error.name());
    }

    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error.name(), cause);
    }
}
