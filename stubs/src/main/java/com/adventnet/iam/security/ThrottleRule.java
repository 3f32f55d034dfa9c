// Stand-in for the security filter's throttle rule (com.adventnet.iam.security.ThrottleRule): a threshold within a duration.
package com.adventnet.iam.security;

public class ThrottleRule {

    protected final String duration;
    protected final int threshold;
    protected final String lockPeriod;

    public ThrottleRule(String duration, int threshold, String lockPeriod) {
        this.duration = duration;
        this.threshold = threshold;
        this.lockPeriod = lockPeriod;
    }

    public String getDuration() {
        return duration;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getLockPeriod() {
        return lockPeriod;
    }
}
