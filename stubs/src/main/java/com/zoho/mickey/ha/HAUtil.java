// Stand-in for the framework's failover settings (com.zoho.mickey.ha.HAUtil): the failover service is not
// part of the stand-in, so it is never enabled.
package com.zoho.mickey.ha;

public class HAUtil {
    public static boolean isHAEnabled() {
        return false;
    }
}
