// Stand-in for the framework's backup and restore failure (com.adventnet.db.adapter.BackupRestoreException).
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {
    private final BackupErrors error;

    public BackupRestoreException(BackupErrors error) {
        super(error.name());
        this.error = error;
    }

    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error.name(), cause);
        this.error = error;
    }

    public BackupErrors getError() {
        return error;
    }
}
