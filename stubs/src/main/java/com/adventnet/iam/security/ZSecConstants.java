// Stand-in for the security filter's constants (com.adventnet.iam.security.ZSecConstants).
package com.adventnet.iam.security;

public class ZSecConstants {

    /** The features a security provider may trust an origin for. */
    public enum TRUSTED_FEATURES {
        CORS(1);

        public final int value;

        TRUSTED_FEATURES(int value) {
            this.value = value;
        }
    }
}
