// Stand-in for the sign-in framework's two-factor handler (com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler):
// the stand-in sign-in service enrols no user in a second factor, so a deleted user leaves no enrollment behind.
package com.calvodex.ads.fw.authentication.twofactor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ADSTwoFactorHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSTwoFactorHandler.class.getName());

    /** Drops the second-factor enrollments of the users; the stand-in holds none. */
    public static void deleteUserEnrollment(JSONArray userIds) {
        LOGGER.log(Level.FINE, "No two-factor enrollment to delete for {0}", userIds);
    }
}
