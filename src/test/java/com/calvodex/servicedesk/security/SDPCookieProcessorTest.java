package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * The cookie processor of conf/server.xml, as the start makes the web server: the cookies take the SameSite
 * attribute of the security settings, except None, which a browser refuses without Secure, over plain HTTP.
 */
class SDPCookieProcessorTest {

    private static String cookies(String sameSite) throws Exception {
        String seeded = GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMESITECOOKIE", "SECURITY_SETTINGS");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMESITECOOKIE", "SECURITY_SETTINGS", sameSite);
        Tomcat tomcat = new Tomcat();
        try {
            tomcat.setBaseDir(new File("target/cookie-test").getAbsolutePath());
            tomcat.setPort(0);
            tomcat.getConnector();
            Starter.addWebapp(tomcat, new File("server"));
            tomcat.start();
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/Login.jsp").openConnection();
            http.getResponseCode();
            return String.join("\n", http.getHeaderFields().get("Set-Cookie"));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMESITECOOKIE", "SECURITY_SETTINGS", seeded);
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    void theCookiesTakeTheSameSiteOfTheSettingsButNoneOverHttp() throws Exception {
        TestDatabase.open();
        String strict = cookies("Strict");
        assertTrue(strict.contains("sdpcsrfcookie=") && strict.lines().allMatch(cookie -> cookie.endsWith("; SameSite=Strict")), strict);
        String none = cookies("None");
        assertTrue(none.contains("sdpcsrfcookie=") && !none.contains("SameSite"), none);
    }
}
