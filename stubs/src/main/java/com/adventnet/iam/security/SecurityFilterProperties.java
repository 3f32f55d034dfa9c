// Stand-in for the security filter's settings (com.adventnet.iam.security.SecurityFilterProperties): the URL rules of one
// web context, read from its security XML files, and the providers that the filter's settings name.
package com.adventnet.iam.security;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

    private static final Map<String, SecurityFilterProperties> CONTEXTS = new ConcurrentHashMap<>();
    private static final List<String> RULE_ATTRIBUTES = Arrays.asList("path", "method", "authentication", "roles", "csrf",
            "api", "operation-param", "operation-value");

    private final List<URLRule> urlRules = new CopyOnWriteArrayList<>();
    private final Properties contentTypes = new Properties();
    private DefaultSecurityProvider securityProvider = new DefaultSecurityProvider();
    private ZSecAuthenticationProviderImpl authenticationProvider = new ZSecAuthenticationProviderImpl();
    private String csrfParamName;
    private String csrfCookieName;
    private String errorPage;
    private String loginPage;

    public static SecurityFilterProperties getInstance(String contextName) {
        return CONTEXTS.computeIfAbsent(contextName, name -> new SecurityFilterProperties());
    }

    public static SecurityFilterProperties getInstance(HttpServletRequest request) {
        return getInstance(getContextName(request.getContextPath()));
    }

    /** "ROOT" for the root web context, else the context path without its slash. */
    static String getContextName(String contextPath) {
        return contextPath == null || contextPath.isEmpty() || "/".equals(contextPath) ? "ROOT" : contextPath.substring(1);
    }

    /**
     * Adds the rules of one security XML file: each url element gives one action rule per method it names
     * (GET and POST when it names none); elements with the same path share one URL rule. Attributes that
     * are no rule setting become the rule's custom attributes.
     */
    void load(File file) throws Exception {
        NodeList urls = SecurityUtil.getDocumentBuilder().parse(file).getElementsByTagName("url");
        for (int i = 0; i < urls.getLength(); i++) {
            Element url = (Element) urls.item(i);
            String path = url.getAttribute("path");
            URLRule urlRule = null;
            for (URLRule rule : urlRules) {
                if (rule.getUrl().equals(path)) {
                    urlRule = rule;
                }
            }
            if (urlRule == null) {
                urlRule = new URLRule(path, attribute(url, "operation-param"));
                urlRules.add(urlRule);
            }
            Map<String, String> customAttributes = new HashMap<>();
            NamedNodeMap attributes = url.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                if (!RULE_ATTRIBUTES.contains(attributes.item(a).getNodeName())) {
                    customAttributes.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                }
            }
            String roles = attribute(url, "roles");
            String methods = url.hasAttribute("method") ? url.getAttribute("method") : "GET,POST";
            for (String method : methods.split(",")) {
                urlRule.addActionRule(new ActionRule(path, method.trim().toUpperCase(), attribute(url, "operation-value"),
                        url.hasAttribute("authentication") ? url.getAttribute("authentication") : "required",
                        roles == null ? null : roles.split(","), Boolean.parseBoolean(url.getAttribute("csrf")),
                        Boolean.parseBoolean(url.getAttribute("api")), customAttributes));
            }
        }
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The first URL rule whose path pattern matches the whole request path, or null. */
    public URLRule getURLRule(String path) {
        for (URLRule rule : urlRules) {
            if (rule.matches(path)) {
                return rule;
            }
        }
        return null;
    }

    /** The response headers set on every response; the stand-in's security XML configures none. */
    public Collection<ResponseHeaderRule> getDefaultResponseHeaderRules() {
        return Collections.emptyList();
    }

    /** Named content type patterns that upload file rules refer to by name. */
    public void addContentTypes(Properties types) {
        contentTypes.putAll(types);
    }

    String getContentTypePattern(String name) {
        return name == null ? null : contentTypes.getProperty(name);
    }

    DefaultSecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    ZSecAuthenticationProviderImpl getAuthenticationProvider() {
        return authenticationProvider;
    }

    String getCSRFParamName() {
        return csrfParamName;
    }

    String getCSRFCookieName() {
        return csrfCookieName;
    }

    String getErrorPage() {
        return errorPage;
    }

    String getLoginPage() {
        return loginPage;
    }

    void configure(DefaultSecurityProvider securityProvider, ZSecAuthenticationProviderImpl authenticationProvider,
            String csrfParamName, String csrfCookieName, String errorPage, String loginPage) {
        this.securityProvider = securityProvider;
        this.authenticationProvider = authenticationProvider;
        this.csrfParamName = csrfParamName;
        this.csrfCookieName = csrfCookieName;
        this.errorPage = errorPage;
        this.loginPage = loginPage;
    }

    void clearRules() {
        urlRules.clear();
    }
}
