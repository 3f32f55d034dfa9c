// Stand-in for the licence file validator (com.adventnet.tools.prevalent.Validation): no licence file
// validates, and none is copied in.
package com.adventnet.tools.prevalent;

public class Validation {
    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    public boolean doValidation(String home, String user, String licenseFile, boolean silent) {
        return false;
    }

    public void copyLicenseFile(String home, String licenseFile) {
        throw new IllegalStateException("The licence file " + licenseFile + " did not validate");
    }
}
