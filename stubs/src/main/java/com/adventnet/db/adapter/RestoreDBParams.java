// Stand-in for the framework's restore request (com.adventnet.db.adapter.RestoreDBParams).
package com.adventnet.db.adapter;

public class RestoreDBParams {
    private final String archivePassword;

    /**
     * The archive to restore and the password given for it.
     */
    public RestoreDBParams(String backupFile, String archivePassword) {
        this.archivePassword = archivePassword;
    }

    public String getArchivePassword() {
        return archivePassword;
    }
}
