// Stand-in for the framework's restore request (com.adventnet.db.adapter.RestoreDBParams).
package com.adventnet.db.adapter;

public class RestoreDBParams {
    private final String archivePassword;

    /**
     * The password given for the archive to restore.
     */
    public RestoreDBParams(String archivePassword) {
        this.archivePassword = archivePassword;
    }

    public String getArchivePassword() {
        return archivePassword;
    }
}
