// Stand-in for the sign-in framework's two-factor handler (com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler):
// the framework's second factors and their settings pages are not rebuilt, so two-factor sign-in is off, no mode is
// enabled and no user is enrolled; the removal of enrollments (none here) is audited through the product's hook.
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSTwoFactorHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSTwoFactorHandler.class.getName());

    public static boolean isTwoFactorAuthEnabled() {
        return false;
    }

    /** The PAM module ids of the enabled modes. */
    public static List<Long> getEnabledTFAModes() {
        return new ArrayList<>();
    }

    /** The second factor's authenticators the framework offers. */
    public static List<ADSAuthDO> getAuthenticators() {
        return new ArrayList<>();
    }

    /** The user's enrollment (PAMMODULE_ID, PAMMODULE_NAME, IS_ENROLLED, ATTRIBUTE_VALUE): not enrolled. */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) {
        return new JSONObject().put("IS_ENROLLED", false);
    }

    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, String modeName) {
        return getTwoFactorAuthUserDetails(loginName, domainName);
    }

    /** A mode's settings (the mail mode's SUBJECT and MESSAGE): no mode is set up. */
    public static JSONObject getTwoFactorAuthProperties(String modeName) {
        return new JSONObject();
    }

    /** Drops the second-factor enrollments of the users (the stand-in holds none) and has the product audit it. */
    public static void deleteUserEnrollment(JSONArray userIds) {
        LOGGER.log(Level.FINE, "No two-factor enrollment to delete for {0}", userIds);
        ADSTwoFactorAuditInterface audit = ADSAuthenticatorUtil.getImplementation("tfa.audit.impl", ADSTwoFactorAuditInterface.class);
        if (audit != null) {
            audit.updateConfigAuditDetails(null, null, null, new JSONObject().put("AUDIT_NAME", "DeleteEnrolledUsers")
                    .put("STATUS", "ads.tfa.user_details_deleted_successfully").put("DELETE_USER_IDS", userIds));
        }
    }
}
