// Stand-in for the security filter's action rule (com.adventnet.iam.security.ActionRule): what one URL allows for one method and operation.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ActionRule {

    private final String path;
    private final String method;
    private final String operationValue;
    private final String authentication;
    private final String[] roles;
    private final boolean csrf;
    private final boolean api;
    private final Map<String, String> customAttributes;
    private final List<UploadFileRule> uploadFileRules = new ArrayList<>();  // none in the stand-in's XML

    ActionRule(String path, String method, String operationValue, String authentication, String[] roles, boolean csrf,
            boolean api, Map<String, String> customAttributes) {
        this.path = path;
        this.method = method;
        this.operationValue = operationValue;
        this.authentication = authentication;
        this.roles = roles;
        this.csrf = csrf;
        this.api = api;
        this.customAttributes = customAttributes;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    String getOperationValue() {
        return operationValue;
    }

    /** True when the URL is served with or without a signed-in user. */
    public boolean isOptionalURL() {
        return "optional".equals(authentication);
    }

    boolean isAuthenticationRequired() {
        return "required".equals(authentication);
    }

    public String[] getRoles() {
        return roles;
    }

    public boolean isCSRFProtected() {
        return csrf;
    }

    public boolean isAPI() {
        return api;
    }

    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    public List<UploadFileRule> getUploadFileRuleList() {
        return uploadFileRules;
    }

    /** The configured throttles by window; the stand-in's XML configures none. */
    public Map<ThrottlesRule.Windows, List<ThrottlesRule>> getThrottlesRuleMap() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return "ActionRule[path=" + path + ", method=" + method + ", operation=" + operationValue + ", authentication="
                + authentication + ", csrf=" + csrf + ", api=" + api + ", attributes=" + customAttributes + "]";
    }
}
