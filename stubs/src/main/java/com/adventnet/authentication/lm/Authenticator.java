// Stand-in for the sign-in service's base login module.
package com.adventnet.authentication.lm;

public abstract class Authenticator implements javax.security.auth.spi.LoginModule {
}
