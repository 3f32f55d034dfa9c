// Stand-in for the sign-in framework's OAuth helper (com.zoho.authentication.oauth.OAuthUtil): the stand-in
// keeps no OAuth tokens, so there is nothing to clear.
package com.zoho.authentication.oauth;

public class OAuthUtil {
    public static void clearCache() {
    }
}
