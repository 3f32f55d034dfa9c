// Stand-in for the licence reader (com.adventnet.tools.prevalent.Wield): there is no valid licence here.
// Validation always fails, and every query answers as for no licence: no type, no edition, no expiry
// date, no days, no modules, no licensee.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {
    private static final Wield INSTANCE = new Wield();
    private String language;
    private String country;
    private String bundleName;
    private String searchPath;

    public static Wield getInstance() {
        return INSTANCE;
    }

    public void setLocale(String language, String country) {
        this.language = language;
        this.country = country;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setSearchPath(String searchPath) {
        this.searchPath = searchPath;
    }

    /** Validates the licence under searchPath: there is none that passes. */
    public void validateInvoke(String title, String home, boolean isWindows, String libDir, boolean silent)
            throws Exception {
        throw new Exception("No valid licence in " + searchPath);
    }

    public String getUserType() {
        return null;
    }

    public String getLicenseTypeString() {
        return null;
    }

    public String getProductName() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getCompanyName() {
        return null;
    }

    public String getEvaluationExpiryDate() {
        return null;
    }

    public long getEvaluationDays() {
        return 0;
    }

    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    public boolean isModulePresent(String moduleName) {
        return false;
    }

    public Integer getRemainingDaysForModule(String moduleName) {
        return 0;
    }
}
