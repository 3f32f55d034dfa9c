// Stand-in for the security alert library's contact upload (com.zoho.me.security.alert.common.SecurityAlertContact),
// which sends the contact to the maker's security alert service: that service is not reachable from this
// machine, so the upload answers an error.
package com.zoho.me.security.alert.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecurityAlertContact {
    private static final Logger LOGGER = Logger.getLogger(SecurityAlertContact.class.getName());

    public JSONObject uploadContactInfo(AlertCommonData contact) {
        LOGGER.log(Level.INFO, "No security alert service to upload {0} to", contact);
        return new JSONObject().put("msg", "error");
    }
}
