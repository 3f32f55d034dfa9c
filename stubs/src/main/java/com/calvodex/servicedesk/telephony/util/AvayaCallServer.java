// Stand-in for the connection to an Avaya AE Services server (its JTAPI provider, in no part and served by no
// registry): no such server can be had here, so signing in to it fails, it offers no T-Link services and places no call.
package com.calvodex.servicedesk.telephony.util;

import com.calvodex.servicedesk.telephony.TelephonyListener;

public class AvayaCallServer {
    private static AvayaCallServer instance = null;

    public static synchronized AvayaCallServer getInstance() {
        if (instance == null) {
            instance = new AvayaCallServer();
        }
        return instance;
    }

    public void login(String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws Exception {
        throw new Exception("No Avaya AE Services server is reachable at " + hostName + ":" + port);
    }

    public String[] getServices(String server) {
        return new String[0];
    }

    public boolean makeCall(String number, String extension, String callName) {
        return false;
    }

    public void addTerminalListener(String extension) {
    }

    public void removeTerminalListener(String extension) {
    }

    public void shutdown() {
    }
}
