// Stand-in for the telephony library's push channel (com.zoho.onpremise.setup.DMSSetup), which connects to the
// maker's messaging service: that service is not reachable from this machine, so the channel stays closed.
package com.zoho.onpremise.setup;

import java.io.IOException;

public class DMSSetup {
    public void setUserData(String apiKey, String deviceId, String propertiesFile, Object listener, boolean reconnect) {
    }

    public void startConnect() throws IOException {
        throw new IOException("The messaging service is not reachable from this machine");
    }

    public void closeConnect() {
    }

    public boolean isConnectionClosed() {
        return true;
    }
}
