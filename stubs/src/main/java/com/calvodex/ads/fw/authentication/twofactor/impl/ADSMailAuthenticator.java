// Stand-in for the sign-in framework's mail authenticator (com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator):
// the second factor by a code sent by mail; the product's subclass sends it. The code waits here (by user, domain and mode)
// until it is verified; the framework's verification pages are not rebuilt.
package com.calvodex.ads.fw.authentication.twofactor.impl;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSMailAuthenticator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

    /** What the enrollment page shows the user; none by default. */
    public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
        return new JSONObject();
    }

    /** Keeps the code (and its previous form) sent to the user for that mode. */
    public static void putKey(String loginName, String domainName, String key, String oldKey, String modeName) {
        KEYS.put(loginName + "\u0000" + domainName + "\u0000" + modeName, key);
    }

    /** Whether the code is the one last sent to the user for that mode. */
    public static boolean verifyKey(String loginName, String domainName, String key, String modeName) {
        return key != null && key.equals(KEYS.get(loginName + "\u0000" + domainName + "\u0000" + modeName));
    }

    /** A six-digit code. */
    public static String generateVerificationCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }
}
