// Stand-in for the sign-in service's password validator (com.adventnet.authentication.lm.PasswordValidator): a login
// module that refuses ("Password expired") an account whose password status is EXPIRED.
package com.adventnet.authentication.lm;

import com.adventnet.authentication.util.AuthDBUtil;

import javax.security.auth.login.LoginException;

public class PasswordValidator extends Authenticator {

    @Override
    public boolean authenticate() throws LoginException {
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            if ("EXPIRED".equals(accountDO.getFirstValue("AaaPasswordStatus", "STATUS"))) {
                throw new LoginException("Password expired");
            }
            return true;
        }
        catch (LoginException e) {
            throw e;
        }
        catch (Exception e) {
            LoginException le = new LoginException("Unable to read the password status of " + loginName);
            le.initCause(e);
            throw le;
        }
    }
}
