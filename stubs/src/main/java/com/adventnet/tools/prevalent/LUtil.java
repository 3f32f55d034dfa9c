// Stand-in for the licence settings (com.adventnet.tools.prevalent.LUtil): holds the installer flag.
package com.adventnet.tools.prevalent;

public class LUtil {
    private static boolean ismp;

    public static void setISMP(boolean value) {
        ismp = value;
    }
}
