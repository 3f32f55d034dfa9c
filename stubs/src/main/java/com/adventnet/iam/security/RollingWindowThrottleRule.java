// Stand-in for the security filter's rolling window throttle rule (com.adventnet.iam.security.RollingWindowThrottleRule).
package com.adventnet.iam.security;

public class RollingWindowThrottleRule extends ThrottleRule {

    public RollingWindowThrottleRule(String duration, int threshold, String lockPeriod) {
        super(duration, threshold, lockPeriod);
    }
}
