// Stand-in for the messaging client's socket settings (com.adventnet.wms.nioclient.NioConfManager), which the Zoho
// telephony's push channel (the DMSSetup stand-in) would use: that channel opens no socket here.
package com.adventnet.wms.nioclient;

public class NioConfManager {
    public static void disableTcpNoDelay() {
    }
}
