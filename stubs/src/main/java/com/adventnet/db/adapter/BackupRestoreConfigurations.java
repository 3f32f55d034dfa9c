// Stand-in for the framework's backup settings (com.adventnet.db.adapter.BackupRestoreConfigurations): the kinds of backup and their states.
package com.adventnet.db.adapter;

public class BackupRestoreConfigurations {
    /** Declaration order matters: the backup tool picks values()[type - 1]. */
    public enum BACKUP_CONTENT_TYPE {
        BINARY, DUMP
    }

    public enum BACKUP_TYPE {
        FULL_BACKUP, INCREMENTAL_BACKUP
    }

    public enum BACKUP_MODE {
        ONLINE_BACKUP, OFFLINE_BACKUP
    }

    public enum BACKUP_STATUS {
        BACKUP_SUCCESSFULLY_COMPLETED(1), BACKUP_PROCESS_FAILED(2), BACKUP_PROCESS_IN_PROGRESS(3);

        private final int value;

        BACKUP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
