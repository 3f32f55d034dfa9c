// Stand-in for the security library's helpers (com.adventnet.iam.security.SecurityUtil): request paths, XML parsers
// safe from external entities, CSP nonces, CSRF tokens and file checks, done with the JDK.
package com.adventnet.iam.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

public class SecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
    private static final String REQUEST_PATH = "ZSEC_REQUEST_PATH";
    private static final String CSP_NONCE = "ZSEC_CSP_NONCE";
    private static final SecureRandom RANDOM = new SecureRandom();
    static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    /** The request that the security filter is passing on this thread, or null outside a request. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** The request's URI within its web context (the whole URI in the root context). */
    public static String getRequestURI(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    /** The URI without path parameters (";jsessionid=..."). */
    public static String getNormalizedURI(String uri) {
        return uri == null ? null : uri.replaceAll(";[^/]*", "");
    }

    public static String getContextPath(HttpServletRequest request) {
        return request.getContextPath();
    }

    /** The request's path within its web context, kept in a request attribute until a filter removes it. */
    public static String getRequestPath(HttpServletRequest request) {
        String path = (String) request.getAttribute(REQUEST_PATH);
        if (path == null) {
            path = getNormalizedURI(request.getRequestURI()).substring(request.getContextPath().length());
            path = path.isEmpty() ? "/" : path;
            request.setAttribute(REQUEST_PATH, path);
        }
        return path;
    }

    public static boolean isValidPattern(String value, String regex) {
        return value != null && Pattern.matches(regex, value);
    }

    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (name != null && cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** The name of the request parameter that carries the CSRF token. */
    public static String getCSRFParamName(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request).getCSRFParamName();
    }

    /** The CSRF token: the value of the CSRF cookie that the filter hands out. */
    public static String getCSRFCookie(HttpServletRequest request) {
        return getCookie(request, SecurityFilterProperties.getInstance(request).getCSRFCookieName());
    }

    /** A random nonce for the request's Content-Security-Policy, the same for the whole request. */
    public static String getCSPNonce(HttpServletRequest request) {
        String nonce = (String) request.getAttribute(CSP_NONCE);
        if (nonce == null) {
            nonce = randomToken();
            request.setAttribute(CSP_NONCE, nonce);
        }
        return nonce;
    }

    static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static DocumentBuilder getDocumentBuilder() {
        try {
            return createDocumentBuilder(false, false, null);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("The JDK's parser refuses the secure settings", e);
        }
    }

    /** A document builder that reads no external entity or DTD. */
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, Schema schema)
            throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setSchema(schema);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static void logRemoteCommand(String module, String command) {
        LOGGER.log(Level.INFO, "Remote command from {0}: {1}", new Object[] { module, command });
    }

    /** The content type read from the file's first bytes, else from its name. */
    public static String getMimeTypeUsingTika(File file, String fileName) throws IOException {
        String type;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            type = URLConnection.guessContentTypeFromStream(in);
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Checks a file that did not come through the filter against an upload rule, with the content types
     * of the web context whose folder is given.
     */
    public static void validateFileViaApi(UploadFileRule rule, File file, String fileName, String contextPath) throws IOException {
        rule.validate(fileName, file.length());
        String pattern = SecurityFilterProperties.getInstance(new File(contextPath).getName())
                .getContentTypePattern(rule.getContentTypeName());
        if (pattern != null && !getMimeTypeUsingTika(file, fileName).matches(pattern)) {
            throw new IAMSecurityException("UNMATCHED_FILE_CONTENT_TYPE", rule.getFieldName(), null);
        }
    }
}
