package com.calvodex.servicedesk.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * The program's web application (server/webapps/ROOT with its web.xml and struts-config.xml) in an
 * embedded Tomcat 9 as the start serves it, over the opened database (Starter.addWebapp), on a free port of its own so that it meets no other
 * server of the machine; started once a JVM. A request with the header SIGNED_IN comes from a session in which
 * an administrator signed in, as the sign-in service (PAM) leaves it, before the web.xml's security chain. The tests
 * begin behind the v3 API's licence step.
 */
public final class Webapp {
    public static final String SIGNED_IN = "Test-Signed-In";
    private static String base;

    private Webapp() {
    }

    public static synchronized String url(String path) throws Exception {
        if (base == null) {
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(new File("target/webapp-test").getAbsolutePath());
            tomcat.setPort(0);
            tomcat.getConnector();
            // As the start: the database first, then the web server (its parts read their settings as they are made).
            TestDatabase.open();
            Context context = Starter.addWebapp(tomcat, new File("server"));
            // The tests begin behind the licence, which the licence stand-in never holds: the v3 API's servlet of
            // web.xml serves a call from the step after its licence step.
            context.addLifecycleListener(event -> {
                if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                    ((Wrapper) context.findChild("APIV3Servlet")).setServlet(new APIServlet() {
                        @Override
                        protected void checkLicense(APIRequest apiRequest, APIHandler handler) {
                        }
                    });
                }
            });
            FilterDef signIn = new FilterDef();
            signIn.setFilterName("testSignIn");
            signIn.setFilter((Filter) (request, response, chain) -> {
                if (((HttpServletRequest) request).getHeader(SIGNED_IN) != null) {
                    WritableCredential credential = new WritableCredential();
                    credential.setUserId(1L);
                    credential.setAccountId(1L);
                    credential.setLoginName("administrator");
                    credential.addRole("SDAdmin");
                    HttpSession session = ((HttpServletRequest) request).getSession();
                    Credential signedIn = AuthUtil.transform(credential);
                    session.setAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE, signedIn);
                    session.setAttribute("JSESSIONIDSSO", session.getId());
                    AuthUtil.setUserCredential(signedIn);
                }
                chain.doFilter(request, response);
            });
            context.addFilterDef(signIn);
            FilterMap everything = new FilterMap();
            everything.setFilterName("testSignIn");
            everything.addURLPattern("/*");
            context.addFilterMapBefore(everything);
            tomcat.start();
            base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
        }
        return base + path;
    }

    /** The body of a signed-in user's GET, or of the error page; the status goes first, as "200 body". */
    public static String get(String path) throws Exception {
        return call("GET", path, SIGNED_IN, "1");
    }

    /**
     * The answer to a request without redirects followed, as "status body" (a redirect gives its Location as
     * body); headers go as name, value pairs.
     */
    public static String call(String method, String path, String... headers) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url(path)).openConnection();
        http.setRequestMethod(method);
        http.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2) {
            http.setRequestProperty(headers[i], headers[i + 1]);
        }
        return answer(http);
    }

    private static String answer(HttpURLConnection http) throws Exception {
        int status = http.getResponseCode();
        if (status / 100 == 3) {
            return status + " " + http.getHeaderField("Location");
        }
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(out);
            }
            return status + " " + out.toString(StandardCharsets.UTF_8);
        }
    }

    /** A browser's session: its session cookie kept from answer to answer, sent with the cookies given. */
    public static final class Session {
        private final String cookies;
        private String sessionCookie;

        public Session(String cookies) {
            this.cookies = cookies;
        }

        /** The answer as "status body" (a redirect's Location as body); a form is posted url-encoded. */
        public String send(String method, String path, String form) throws Exception {
            return send(method, path, form, "application/x-www-form-urlencoded");
        }

        /** A form of its fields (name, value, ...) and one file, posted as multipart/form-data. */
        public String upload(String path, String fileName, String content, String... fields) throws Exception {
            return uploadAs(path, "file", fileName, content, fields);
        }

        /** The same, with the file under the field named. */
        public String uploadAs(String path, String field, String fileName, String content, String... fields) throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < fields.length; i += 2) {
                form.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
            }
            form.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(field).append("\"; filename=\"").append(fileName)
                    .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--XyZ--\r\n");
            return send("POST", path, form.toString(), "multipart/form-data; boundary=XyZ");
        }

        private String send(String method, String path, String form, String contentType) throws Exception {
            HttpURLConnection http = (HttpURLConnection) new URL(url(path)).openConnection();
            http.setRequestMethod(method);
            http.setInstanceFollowRedirects(false);
            String cookie = sessionCookie == null ? cookies : cookies == null ? sessionCookie : sessionCookie + "; " + cookies;
            if (cookie != null) {
                http.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            http.getResponseCode();
            for (String setCookie : http.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
                if (setCookie.startsWith("JSESSIONID=")) {
                    sessionCookie = setCookie.substring(0, setCookie.indexOf(';'));
                }
            }
            return answer(http);
        }
    }
}
