// Stand-in for the sign-in service's older credential lookup (com.adventnet.authentication.util.AuthenticationUtil).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthenticationUtil {

    public static Credential getUserCredential() {
        return AuthUtil.getUserCredential();
    }
}
