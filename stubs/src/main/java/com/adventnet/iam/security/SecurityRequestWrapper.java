// Stand-in for the security filter's request wrapper (com.adventnet.iam.security.SecurityRequestWrapper): the request
// as the filter passes it on, with its action rule, the form fields and files of a multipart body, and the body text.
package com.adventnet.iam.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    /** The request attributes the filter sets. */
    public enum ZsecAttributes { urlrule }

    private final SecurityFilterProperties properties;
    private ActionRule actionRule;
    private Map<String, String[]> multipartParameters;
    private List<UploadedFileItem> multipartFiles;
    private String streamContent;

    public SecurityRequestWrapper(HttpServletRequest request, SecurityFilterProperties properties) {
        super(request);
        this.properties = properties;
    }

    /** The security filter's wrapper of the request, found through any wrappers around it, or null. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        ServletRequest current = request;
        while (current instanceof ServletRequestWrapper) {
            if (current instanceof SecurityRequestWrapper) {
                return (SecurityRequestWrapper) current;
            }
            current = ((ServletRequestWrapper) current).getRequest();
        }
        return null;
    }

    public ActionRule getURLActionRule() {
        return actionRule;
    }

    void setURLActionRule(ActionRule rule) {
        this.actionRule = rule;
        setAttribute(ZsecAttributes.urlrule.name(), rule);
    }

    public String getValidatedRequestPath() {
        return SecurityUtil.getRequestPath(this);
    }

    public String getRemoteUserIPAddr() {
        return properties.getAuthenticationProvider().getRemoteAddr(this, getRemoteAddr());
    }

    public boolean isMultipartRequest() {
        return multipartFiles != null;
    }

    public List<UploadedFileItem> getMultipartFiles() {
        return multipartFiles;
    }

    void setMultipart(Map<String, String[]> parameters, List<UploadedFileItem> files) {
        this.multipartParameters = parameters;
        this.multipartFiles = files;
    }

    /** The request body as text, read once. */
    public String getParamOrStreamContent() throws IOException {
        if (streamContent == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = getInputStream()) {
                in.transferTo(out);
            }
            streamContent = out.toString(StandardCharsets.UTF_8);
        }
        return streamContent;
    }

    /** A parameter's value, or the request body when no such parameter was sent. */
    public Object getURLObject(String name) throws IOException {
        String value = getParameter(name);
        return value != null ? value : getParamOrStreamContent();
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return getParameterMap().get(name);
    }

    @Override
    public java.util.Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        if (multipartParameters == null) {
            return super.getParameterMap();
        }
        Map<String, String[]> all = new LinkedHashMap<>(super.getParameterMap());
        for (Map.Entry<String, String[]> field : multipartParameters.entrySet()) {
            List<String> values = new ArrayList<>();
            if (all.containsKey(field.getKey())) {
                Collections.addAll(values, all.get(field.getKey()));
            }
            Collections.addAll(values, field.getValue());
            all.put(field.getKey(), values.toArray(new String[0]));
        }
        return all;
    }
}
