// Stand-in for the telephony library's user sync (com.zoho.onpremise.impl.SDPUserSync), which sends users over
// the push channel: the channel is never open here (see DMSSetup), so nothing is sent.
package com.zoho.onpremise.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPUserSync {
    private static final Logger LOGGER = Logger.getLogger(SDPUserSync.class.getName());

    public void addUsers(JSONObject message) {
        LOGGER.log(Level.INFO, "No messaging channel to send {0}", message);
    }

    public void userSync(JSONObject message) {
        LOGGER.log(Level.INFO, "No messaging channel to send {0}", message);
    }
}
