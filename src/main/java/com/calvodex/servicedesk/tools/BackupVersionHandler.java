package com.calvodex.servicedesk.tools;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.servicedesk.server.utils.SDDataManager;

public class BackupVersionHandler implements VersionHandler {

/**
 * Returns the current build number of the Application as string
 * @return version
 */

    public String getCurrentVersion() {
        // Stand-alone mode is set before reading the build number, because this runs outside the
        // running server.
        SDDataManager.setStandAlone(true);
        String buildNumber = SDDataManager.getInstance().getBuildNumber();
        return buildNumber;
        
    }
/**
 * Checks whether the version is compatible with the current application; every version is accepted.
 * @param version version string
 * @return always true
 */
    public boolean isCompatible(String version) {
        return true;
    }
/**
 * Returns the build number of the current running application
 * @return long value of the version, or -1 if it cannot be parsed
 */
    public long getCurrentBuildNumber() {
        // A non-numeric build number yields -1 instead of an exception.
        try{
            return Long.parseLong(getCurrentVersion());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return -1;
    }
}
