// Stand-in for the sign-in service's login exception (com.adventnet.authentication.PAMException).
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException {

    public PAMException(String message) {
        super(message);
    }
}
