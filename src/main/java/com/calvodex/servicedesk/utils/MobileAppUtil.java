package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility for resolving the ME mobile app URL scheme based on the active build.
 *
 * <p>The resolved scheme is computed once and cached statically.</p>
 */
public class MobileAppUtil {

    private static final Logger LOGGER = Logger.getLogger(MobileAppUtil.class.getName());

    private static final String APP_SAML_ENDPOINT = "saml_endpoint";
    private static final String APP_PRE_AUTH_ENDPOINT = "pre_auth_endpoint";

    /**
     * Initialization-on-demand holder: the JVM initializes {@code VALUE} exactly once, on first
     * access, so the scheme is resolved only a single time.
     */
    private static class AppSchemeHolder {
        static final String VALUE = computeAppScheme();
    }

    /**
     * Asset builds take precedence over the MSP license check.
     */
    private static String computeAppScheme() {
        try {
           if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                return "meae://";
            }
            else if (!ServiceDeskUtil.isMSPLicense()) {
                return "mesdp://";
            }
            return "memsp://";
        } catch (Exception e) {
            // Any lookup failure falls back to the standard scheme instead of failing class
            // initialization.
            LOGGER.log(Level.SEVERE, "Error while fetching build type, defaulting app scheme to mesdp://", e);
            return "mesdp://";
        }
    }

    public static String getAppSamlEndpoint() {
        return AppSchemeHolder.VALUE + APP_SAML_ENDPOINT;
    }

    public static String getAppPreAuthEndpoint() {
        return AppSchemeHolder.VALUE + APP_PRE_AUTH_ENDPOINT;
    }
}
