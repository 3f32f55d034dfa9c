// Stand-in for the security filter's authenticator constants (com.adventnet.iam.security.Authenticator).
package com.adventnet.iam.security;

public class Authenticator {

    /** How a request was authenticated; the filter keeps it in the ZSEC_AUTH_TYPE request attribute. */
    public enum AUTH_TYPE {
        PASSWORD("password");

        private final String value;

        AUTH_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
