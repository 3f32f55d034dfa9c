// Stand-in for the sign-in framework's factor helper (com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil): the factor levels
// of a multi-factor sign-in, kept in the session by level.
package com.calvodex.ads.fw.authentication;

import java.util.TreeMap;

import org.json.JSONObject;

public class ADSAuthenticatorUtil {
    public static final Long SECOND_FACTOR_AUTH = 2L;

    /** The level the sign-in has reached: the highest level kept (1 when none). */
    public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> multiFactorAuth) {
        return multiFactorAuth == null || multiFactorAuth.isEmpty() ? 1L : multiFactorAuth.lastKey();
    }
}
