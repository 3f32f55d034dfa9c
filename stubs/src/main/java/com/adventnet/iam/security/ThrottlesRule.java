// Stand-in for the security filter's throttles rule (com.adventnet.iam.security.ThrottlesRule): the throttles of one window, keyed by duration.
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;

public class ThrottlesRule {

    public enum Windows { FIXED, ROLLING, LIVE }

    public enum Scopes { APPSERVER, SERVICE }

    private final Windows window;
    private final Scopes scope;
    private final String key;
    private final String name;
    private final boolean dynamic;
    private final Map<String, ThrottleRule> throttleRuleMap = new LinkedHashMap<>();

    public ThrottlesRule(Windows window, Scopes scope, String key, String name, boolean dynamic) {
        this.window = window;
        this.scope = scope;
        this.key = key;
        this.name = name;
        this.dynamic = dynamic;
    }

    public void addThrottle(ThrottleRule throttle) {
        throttleRuleMap.put(throttle.getDuration(), throttle);
    }

    public Map<String, ThrottleRule> getThrottleRuleMap() {
        return throttleRuleMap;
    }

    public Windows getWindow() {
        return window;
    }

    public String getName() {
        return name;
    }
}
