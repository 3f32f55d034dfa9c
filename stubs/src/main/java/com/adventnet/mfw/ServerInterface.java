// Stand-in for the framework's server handle (com.adventnet.mfw.ServerInterface), as the restore tool uses it.
package com.adventnet.mfw;

public interface ServerInterface {
    void restoreDB(String backupFile, String password) throws Exception;
}
