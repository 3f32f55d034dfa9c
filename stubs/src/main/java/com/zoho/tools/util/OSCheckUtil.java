// Stand-in for the framework's platform check (com.zoho.tools.util.OSCheckUtil).
package com.zoho.tools.util;

import java.util.Locale;

public class OSCheckUtil {
    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    }

    public static boolean isWindowsPlatform() {
        return osName().contains("windows");
    }

    public static boolean isMacPlatform() {
        return osName().contains("mac");
    }
}
