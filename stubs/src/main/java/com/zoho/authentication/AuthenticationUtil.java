// Stand-in for the sign-in framework's current account (com.zoho.authentication.AuthenticationUtil): the account of
// the user signed in on this thread, from the credential the sign-in stand-in holds.
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class AuthenticationUtil {

    /** The signed-in user's account id; null when no one is signed in on this thread. */
    public static Long getAccountID() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getAccountId();
    }
}
