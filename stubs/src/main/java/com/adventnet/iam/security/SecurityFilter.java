// Stand-in for the security filter (com.adventnet.iam.security.SecurityFilter), a host program: a plain filter that lets a
// request through only when its path has a URL rule in the context's security XML, and, as that rule asks, the user is
// signed in, holds one of its roles and sent the CSRF token; a page asked for without sign-in is kept in the session
// (redirectURL, redirectURLQueryString) for after the login page. Multipart bodies are parsed to disk with commons-fileupload
// and their files checked against the security provider's upload rules. A refused request gets the
// IAMSecurityException as a request attribute and goes to the filter's error page.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SecurityFilter implements Filter {

    protected static final Logger logger = Logger.getLogger(SecurityFilter.class.getName());
    private static final String MULTIPART_FORM_REQUEST = "MULTIPART_FORM_REQUEST";

    private SecurityFilterProperties properties;

    /**
     * Reads the security XML files of the context (under WEB-INF/security, then custom/WEB-INF/security of the
     * server home) and the init parameters: security-provider and authentication-provider (class names),
     * csrf-param-name, csrf-cookie-name, error-page and login-page.
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        properties = SecurityFilterProperties.getInstance(SecurityFilterProperties.getContextName(config.getServletContext().getContextPath()));
        properties.clearRules();
        try {
            String webInf = config.getServletContext().getRealPath("/WEB-INF/security");
            for (File dir : new File[] { webInf == null ? null : new File(webInf),
                    new File(System.getProperty("server.home", "."), "custom/WEB-INF/security") }) {
                load(dir);
            }
            properties.configure((DefaultSecurityProvider) newInstance(config.getInitParameter("security-provider"), DefaultSecurityProvider.class),
                    (ZSecAuthenticationProviderImpl) newInstance(config.getInitParameter("authentication-provider"), ZSecAuthenticationProviderImpl.class),
                    config.getInitParameter("csrf-param-name"), config.getInitParameter("csrf-cookie-name"),
                    config.getInitParameter("error-page"), config.getInitParameter("login-page"));
        }
        catch (Exception e) {
            throw new ServletException("Unable to read the security settings", e);
        }
    }

    /** Reads the XML files of a folder and its subfolders, in name order. */
    private void load(File dir) throws Exception {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    load(file);
                }
                else if (file.getName().endsWith(".xml")) {
                    properties.load(file);
                }
            }
        }
    }

    private static Object newInstance(String className, Class<?> defaultClass) throws ReflectiveOperationException {
        return (className == null ? defaultClass : Class.forName(className)).getDeclaredConstructor().newInstance();
    }

    protected SecurityFilterProperties getInitParameters() {
        return properties;
    }

    public static SecurityFilterProperties getInitParameters(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
        if (wrapper == null) {
            wrapper = new SecurityRequestWrapper(request, properties);
        }
        HttpServletRequest previous = SecurityUtil.CURRENT_REQUEST.get();
        SecurityUtil.CURRENT_REQUEST.set(wrapper);
        try {
            try {
                validate(wrapper, response);
            }
            catch (IAMSecurityException ex) {
                refuse(wrapper, response, ex);
                return;
            }
            issueCSRFCookie(wrapper, response);
            chain.doFilter(wrapper, response);
        }
        finally {
            SecurityUtil.CURRENT_REQUEST.set(previous);
            deleteUploads(wrapper);
        }
    }

    private void validate(SecurityRequestWrapper request, HttpServletResponse response) throws IOException, ServletException {
        String path = SecurityUtil.getRequestPath(request);
        URLRule urlRule = properties.getURLRule(path);
        if (urlRule == null) {
            throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
        }
        if (!request.isMultipartRequest() && ServletFileUpload.isMultipartContent(request)) {
            parseMultipart(request);
        }
        String operation = urlRule.getActionParamName() == null ? null : request.getParameter(urlRule.getActionParamName());
        ActionRule rule = urlRule.getActionRule(request.getMethod(), operation);
        if (rule == null) {
            throw new IAMSecurityException(urlRule.getActionParamName() != null && operation == null ? "URL_ACTION_PARAM_MISSING" : "URL_RULE_NOT_CONFIGURED");
        }
        request.setURLActionRule(rule);
        if (rule.isAuthenticationRequired() && !properties.getAuthenticationProvider().isAuthenticated(request, response)) {
            throw new IAMSecurityException("AUTHENTICATION_FAILED");
        }
        if (rule.isCSRFProtected() && !"GET".equals(request.getMethod())) {
            String token = SecurityUtil.getCSRFCookie(request);
            if (token == null || !token.equals(request.getParameter(properties.getCSRFParamName()))) {
                throw new IAMSecurityException("INVALID_CSRF_TOKEN");
            }
        }
        properties.getSecurityProvider().authorize(request, response, rule);
        if (request.isMultipartRequest()) {
            checkFiles(request, rule);
        }
    }

    /** Form fields become parameters; each file is copied to a temporary file of its own. */
    private void parseMultipart(SecurityRequestWrapper request) throws IOException {
        Map<String, String[]> fields = new LinkedHashMap<>();
        List<UploadedFileItem> files = new ArrayList<>();
        try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (item.isFormField()) {
                    String[] values = fields.getOrDefault(item.getFieldName(), new String[0]);
                    values = Arrays.copyOf(values, values.length + 1);
                    values[values.length - 1] = item.getString(StandardCharsets.UTF_8.name());
                    fields.put(item.getFieldName(), values);
                }
                else {
                    File file = File.createTempFile("upload", ".tmp");
                    Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    String name = item.getName() == null ? "" : item.getName();
                    files.add(new UploadedFileItem((DiskFileItem) item, file, SecurityUtil.getMimeTypeUsingTika(file, name)));
                }
            }
        }
        catch (FileUploadException e) {
            throw new IAMSecurityException("INVALID_MULTIPART_REQUEST");
        }
        request.setMultipart(fields, files);
        request.setAttribute(MULTIPART_FORM_REQUEST, new ArrayList<>(files));
    }

    /**
     * Checks each file against the provider's rule for it: a refused file carries its error when the rule
     * continues on error, else the request is refused.
     */
    private void checkFiles(SecurityRequestWrapper request, ActionRule rule) {
        for (UploadedFileItem item : request.getMultipartFiles()) {
            UploadFileRule fileRule = properties.getSecurityProvider().getDynamicFileRule(request, rule, item);
            if (fileRule == null) {
                continue;
            }
            try {
                fileRule.validate(item.getFileName(), item.getFileSize());
                String pattern = properties.getContentTypePattern(fileRule.getContentTypeName());
                if (pattern != null && !item.getDetectedContentType().matches(pattern)) {
                    throw new IAMSecurityException("UNMATCHED_FILE_CONTENT_TYPE", item.getFieldName(), null);
                }
            }
            catch (IAMSecurityException ex) {
                if (!fileRule.isContinueOnError()) {
                    throw ex;
                }
                item.setException(ex);
            }
        }
    }

    private void refuse(SecurityRequestWrapper request, HttpServletResponse response, IAMSecurityException ex) throws IOException, ServletException {
        logger.log(Level.INFO, "Request {0} {1} refused: {2}", new Object[] { request.getMethod(), request.getRequestURI(), ex.getErrorCode() });
        request.setAttribute(IAMSecurityException.class.getName(), ex);
        if (response.isCommitted()) {
            return;
        }
        if ("AUTHENTICATION_FAILED".equals(ex.getErrorCode()) && properties.getLoginPage() != null
                && (request.getURLActionRule() == null || !request.getURLActionRule().isAPI())) {
            if ("GET".equals(request.getMethod())) {
                request.getSession().setAttribute("redirectURL", SecurityUtil.getRequestPath(request).substring(1));
                request.getSession().setAttribute("redirectURLQueryString", request.getQueryString());
            }
            response.sendRedirect(request.getContextPath() + properties.getLoginPage());
            return;
        }
        String code = ex.getErrorCode();
        int status = "AUTHENTICATION_FAILED".equals(code) ? 401 : "URL_RULE_NOT_CONFIGURED".equals(code) ? 404
                : "UNAUTHORISED".equals(code) || "INVALID_CSRF_TOKEN".equals(code) ? 403 : 400;
        response.setStatus(status);
        if (properties.getErrorPage() != null) {
            request.getRequestDispatcher(properties.getErrorPage()).forward(request, response);
        }
        else {
            response.sendError(status);
        }
    }

    private void issueCSRFCookie(SecurityRequestWrapper request, HttpServletResponse response) {
        String name = properties.getCSRFCookieName();
        if (name != null && SecurityUtil.getCookie(request, name) == null && !response.isCommitted()) {
            Cookie cookie = new Cookie(name, SecurityUtil.randomToken());
            cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
            cookie.setHttpOnly(false);
            response.addCookie(cookie);
        }
    }

    private static void deleteUploads(SecurityRequestWrapper request) {
        if (request.isMultipartRequest()) {
            for (UploadedFileItem item : request.getMultipartFiles()) {
                item.getDiskFileItem().delete();
                item.getUploadedFile().delete();
            }
        }
    }

    @Override
    public void destroy() {
    }
}
