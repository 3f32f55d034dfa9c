package com.calvodex.servicedesk.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The program's web application (server/webapps/ROOT with its web.xml and struts-config.xml) in an
 * embedded Tomcat 9 as the start serves it, on a free port of its own so that it meets no other
 * server of the machine; started once a JVM.
 */
public final class Webapp {
    private static String base;

    private Webapp() {
    }

    public static synchronized String url(String path) throws Exception {
        if (base == null) {
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(new File("target/webapp-test").getAbsolutePath());
            tomcat.setPort(0);
            tomcat.getConnector();
            Context context = tomcat.addWebapp("", new File("server/webapps/ROOT").getAbsolutePath());
            StandardJarScanner scanner = (StandardJarScanner) context.getJarScanner();
            scanner.setScanClassPath(false);
            scanner.setScanManifest(false);
            tomcat.start();
            base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
        }
        return base + path;
    }

    /** The body of a GET, or of the error page; the status goes first, as "200 body". */
    public static String get(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url(path)).openConnection();
        int status = http.getResponseCode();
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(out);
            }
            return status + " " + out.toString(StandardCharsets.UTF_8);
        }
    }
}
