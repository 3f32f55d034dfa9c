// Stand-in for the security filter's URL rule (com.adventnet.iam.security.URLRule): a path pattern and its action rules.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class URLRule {

    private final String url;
    private final String actionParamName;
    private final List<ActionRule> actionRules = new ArrayList<>();

    URLRule(String url, String actionParamName) {
        this.url = url;
        this.actionParamName = actionParamName;
    }

    public String getUrl() {
        return url;
    }

    boolean matches(String path) {
        return path.matches(url);
    }

    /** The request parameter whose value picks the action rule, or null when the method alone picks it. */
    public String getActionParamName() {
        return actionParamName;
    }

    void addActionRule(ActionRule rule) {
        actionRules.add(rule);
    }

    /**
     * The rule for the method and, where the URL has an action parameter, its value; null when none is
     * configured.
     */
    public ActionRule getActionRule(String method, String operationValue) {
        for (ActionRule rule : actionRules) {
            boolean methodMatches = rule.getMethod().equalsIgnoreCase(method);
            boolean operationMatches = actionParamName == null || rule.getOperationValue() == null
                    || rule.getOperationValue().equals(operationValue);
            if (methodMatches && operationMatches) {
                return rule;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "URLRule[" + url + "]";
    }
}
