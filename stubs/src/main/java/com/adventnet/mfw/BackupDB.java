// Stand-in for the framework's backup tool flags (com.adventnet.mfw.BackupDB), set by the backup tool.
package com.adventnet.mfw;

public class BackupDB {
    public static boolean BACKUP_DB_USING_SCRIPTS = false;
    public static boolean SHOW_STATUS = false;
}
