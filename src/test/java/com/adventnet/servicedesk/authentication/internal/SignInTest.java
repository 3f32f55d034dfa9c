package com.adventnet.servicedesk.authentication.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The web form's sign-in (Login.jsp posting to j_security_check) through the start's web application: the login
 * modules of conf/jaas.conf check the seeded administrator's password.
 */
class SignInTest {

    private static final String PAGE = "/BroadCastMessage.do?operation=getMsg&msgId=4713";

    /** The session cookie, kept from answer to answer as a browser would. */
    private String cookie;

    @Test
    void theRightPasswordOpensThePageAskedForAndAWrongOneGetsTheLoginPageAgain() throws Exception {
        TestDatabase.open();
        assertTrue(send("GET", PAGE, null).endsWith("/Login.jsp"));
        assertTrue(send("GET", "/Login.jsp", null).contains("j_security_check"));
        String signedIn = send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        assertEquals("302 " + PAGE, signedIn);
        String page = send("GET", PAGE, null);
        assertTrue(page.startsWith("200 ") && page.contains(">4713<"), page);

        cookie = null;
        send("GET", "/Login.jsp", null);
        String refused = send("POST", "/j_security_check", "j_username=administrator&j_password=" + URLEncoder.encode("wrong!", StandardCharsets.UTF_8));
        assertTrue(refused.startsWith("200 ") && refused.contains("Invalid Login Name or Password"), refused);
        assertTrue(send("GET", PAGE, null).endsWith("/Login.jsp"));
    }

    @Test
    void aTechniciansKeyOpensTheApi() throws Exception {
        TestDatabase.open();
        Long loginId = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "LOGIN_ID");
        String key = TechnicianKeyUtil.getInstance().generateTechAPIKey("administrator", "-");
        TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(key, null, loginId);
        try {
            String answer = Webapp.call("GET", "/api/v3/worklog_types", "TECHNICIAN_KEY", key);
            assertTrue(answer.startsWith("200 ") && answer.contains("\"worklog_types\""), answer);
        }
        finally {
            DataAccess.delete(new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        }
    }

    /** The answer as "status body" (a redirect's Location as body), with the session cookie sent and kept. */
    private String send(String method, String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Webapp.url(path)).openConnection();
        http.setRequestMethod(method);
        http.setInstanceFollowRedirects(false);
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        for (String setCookie : http.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
            if (setCookie.startsWith("JSESSIONID=")) {
                cookie = setCookie.substring(0, setCookie.indexOf(';'));
            }
        }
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
}
