// Stand-in for the framework's start (com.adventnet.mfw.Starter): does the host's part and no more.
// It opens the database named in conf/database_params.conf (creating what conf/schema.sql adds, then the rows of
// the modules' data files), starts the task scheduler on conf/scheduler.conf and the services named in
// conf/services.conf, starts embedded Tomcat 9 on the port of the first Connector in conf/server.xml, serving webapps/ROOT and the contexts that
// conf/server.xml names with the sign-in service's form sign-in (j_security_check), tells the startupNotification
// topic, and returns.
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.mfw.service.Service;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Starter {
    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());
    private static Tomcat tomcat;

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("server.home", "."));
        openDatabase(home);
        useJavaxMailHandlers();
        Scheduler.getInstance().start(home);
        startServices(home);
        startWebServer(home);
        Properties startup = new Properties();
        startup.setProperty("TopicName", "startupNotification");
        Messenger.publish("startupNotification", startup);
        LOGGER.log(Level.INFO, "Server started on port {0}", String.valueOf(getWebServerPort(home)));
    }

    /**
     * javax.mail and jakarta.mail are both on this build's class path and each lists its content handlers
     * in META-INF/mailcap; javax's activation would take jakarta's first. The javax handlers are named in
     * the default command map so that the code's javax messages get bodies.
     */
    static void useJavaxMailHandlers() {
        javax.activation.MailcapCommandMap mailcap = new javax.activation.MailcapCommandMap();
        for (String entry : new String[] {"text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain",
                "text/html;; x-java-content-handler=com.sun.mail.handlers.text_html",
                "text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml",
                "multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed; x-java-fallback-entry=true",
                "message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822"}) {
            mailcap.addMailcap(entry);
        }
        javax.activation.CommandMap.setDefaultCommandMap(mailcap);
    }

    static void openDatabase(File home) throws Exception {
        // The framework's launcher names the server's home as server.dir too.
        System.setProperty("server.dir", System.getProperty("server.dir", home.getAbsolutePath()));
        Properties dbProps = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "database_params.conf"))) {
            dbProps.load(in);
        }
        Class.forName(dbProps.getProperty("drivername"));
        RelationalAPI.getInstance().initialize(dbProps.getProperty("url"), dbProps.getProperty("username"),
                CryptoUtil.decrypt(dbProps.getProperty("password")));
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            LOGGER.log(Level.INFO, "Database opened: {0}", conn.getMetaData().getURL());
            createSchema(home, conn);
        }
    }

    /**
     * Creates and starts each Service named in conf/services.conf, one class a line, in order; a module
     * start hook named there runs its pre-start, initialize and post-start steps, a Runnable (the job
     * scheduler) runs on a thread of its own.
     */
    static void startServices(File home) throws Exception {
        for (String line : Files.readAllLines(new File(home, "conf" + File.separator + "services.conf").toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Object service = Class.forName(line).getDeclaredConstructor().newInstance();
            if (service instanceof Service) {
                ((Service) service).create(null);
                ((Service) service).start();
            } else if (service instanceof Runnable) {
                Thread thread = new Thread((Runnable) service, line);
                thread.setDaemon(true);
                thread.start();
            } else {
                ((ModuleStartStopProcessor) service).preStartProcess();
                ((ModuleStartStopProcessor) service).initialize();
                ((ModuleStartStopProcessor) service).postStartProcess();
            }
            LOGGER.log(Level.INFO, "Started {0}", line);
        }
    }

    /** The jars are on the class path already. */
    public static void LoadJars() throws Exception {
    }

    /**
     * Runs conf/schema.sql, which creates the tables that the database does not have yet, then loads the modules'
     * data files (ConfFilePopulator).
     */
    static void createSchema(File home, Connection conn) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(new String(Files.readAllBytes(new File(home, "conf" + File.separator + "schema.sql").toPath()),
                    StandardCharsets.UTF_8));
        }
        MetaDataUtil.schemaChanged();
        ConfFilePopulator.populate(home, conn);
    }

    static void startWebServer(File home) throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home, "work").getAbsolutePath());
        tomcat.setPort(getWebServerPort(home));
        tomcat.getConnector();
        addWebapp(tomcat, home);
        tomcat.start();
    }

    /**
     * Adds webapps/ROOT of the server home as the root context: each request first gets the credential that the
     * sign-in kept in its session, then passes the valves that conf/server.xml names, in order, then the form sign-in.
     */
    public static Context addWebapp(Tomcat tomcat, File home) throws Exception {
        org.w3c.dom.Document serverXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(home, "conf" + File.separator + "server.xml"));
        Context root = addContext(tomcat, "", new File(home, "webapps" + File.separator + "ROOT"), null, serverXml, null);
        NodeList contexts = serverXml.getElementsByTagName("Context");
        for (int i = 0; i < contexts.getLength(); i++) {
            Element context = (Element) contexts.item(i);
            String altDD = context.getAttribute("altDDName");
            addContext(tomcat, context.getAttribute("path"), new File(home, context.getAttribute("docBase")),
                    altDD.isEmpty() ? null : new File(home, altDD), serverXml, root);
        }
        return root;
    }

    /**
     * A web context with the valves and the cookie processor of conf/server.xml; a context other than the root one (the Context elements of
     * conf/server.xml: path, docBase and altDDName, its web.xml, under the home) shares the root context's sign-in.
     */
    static Context addContext(Tomcat tomcat, String path, File docBase, File webXml, org.w3c.dom.Document serverXml, Context root) throws Exception {
        Context context = tomcat.addWebapp(path, docBase.getAbsolutePath());
        if (webXml != null) {
            context.setAltDDName(webXml.getAbsolutePath());
        }
        StandardJarScanner scanner = (StandardJarScanner) context.getJarScanner();
        scanner.setScanClassPath(false);
        scanner.setScanManifest(false);
        context.getPipeline().addValve(new SessionCredentialValve(root));
        NodeList valves = serverXml.getElementsByTagName("Valve");
        for (int i = 0; i < valves.getLength(); i++) {
            String className = ((Element) valves.item(i)).getAttribute("className");
            context.getPipeline().addValve((Valve) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        context.getPipeline().addValve(new FormSignInValve());
        NodeList cookieProcessors = serverXml.getElementsByTagName("CookieProcessor");
        for (int i = 0; i < cookieProcessors.getLength(); i++) {
            String className = ((Element) cookieProcessors.item(i)).getAttribute("className");
            context.setCookieProcessor((org.apache.tomcat.util.http.CookieProcessor) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        return context;
    }

    /**
     * The sign-in service's form sign-in: a POST to /j_security_check signs j_username in with j_password through
     * the product's sign-in hook (conf/ids-authn.properties auth.impl) and PAM (the login modules of conf/jaas.conf read the domain and other fields from the request itself). Signed in,
     * the user goes on to the page asked for before the login page (redirectURL and redirectURLQueryString of the
     * session), else to the home page; refused, he gets the login page again with its error.
     */
    static class FormSignInValve extends ValveBase {
        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            if (!"POST".equals(request.getMethod()) || !(request.getContextPath() + "/j_security_check").equals(request.getRequestURI())) {
                getNext().invoke(request, response);
                return;
            }
            try {
                // the sign-in framework asks the product whether it knows the user and what second factor it asks of him
                // (the framework's second factors are not rebuilt: a user of whom one is asked is refused)
                String name = request.getParameter("j_username");
                String domain = request.getParameter("DOMAIN_NAME");
                ADSAuthInterface product = ADSAuthenticatorUtil.getImplementation("auth.impl", ADSAuthInterface.class);
                if (product != null && (!product.isValidUser(name, domain) || !product.getAuthenticatorsList(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH,
                        ADSTwoFactorHandler.getAuthenticators(), name, domain).isEmpty())) {
                    throw new LoginException("The product refuses the sign-in of " + name);
                }
                PAM.login(name, request.getParameter("j_password"), "AdventNetServiceDesk", request);
            }
            catch (LoginException e) {
                LOGGER.log(Level.INFO, "Sign-in of {0} refused: {1}", new Object[] { request.getParameter("j_username"), e.getMessage() });
                request.getServletContext().getRequestDispatcher("/Login.jsp?error=true").forward(request.getRequest(), response);
                return;
            }
            HttpSession session = request.getSession();
            Object page = session.getAttribute("redirectURL");
            Object query = session.getAttribute("redirectURLQueryString");
            session.removeAttribute("redirectURL");
            session.removeAttribute("redirectURLQueryString");
            response.sendRedirect(request.getContextPath() + "/" + (page == null ? "HomePage.do" : page + (query == null ? "" : "?" + query)));
        }
    }

    /**
     * The sign-in service's part of a request: the session's credential is the thread's until the request ends, and
     * the request's principal.
     */
    static class SessionCredentialValve extends ValveBase {
        private final Context root;

        /** root: the context whose sessions hold the sign-in (the session cookie of the root path), or null for it. */
        SessionCredentialValve(Context root) {
            this.root = root;
        }

        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            HttpSession session = request.getSession(false);
            Credential credential = session == null ? null : (Credential) session.getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
            if (credential == null && root != null && request.getRequestedSessionId() != null) {
                org.apache.catalina.Session signedIn = root.getManager().findSession(request.getRequestedSessionId());
                credential = signedIn == null ? null : (Credential) signedIn.getSession().getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
            }
            if (credential != null) {
                AuthUtil.setUserCredential(credential);
                // the container's principal of the signed-in user, with his roles (request.isUserInRole)
                request.setUserPrincipal(new org.apache.catalina.realm.GenericPrincipal(credential.getLoginName(), null, credential.getRoles()));
            }
            try {
                getNext().invoke(request, response);
            }
            finally {
                AuthUtil.flushCredentials();
            }
        }
    }

    static int getWebServerPort(File home) throws Exception {
        NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(home, "conf" + File.separator + "server.xml")).getElementsByTagName("Connector");
        return Integer.parseInt(((Element) connectors.item(0)).getAttribute("port"));
    }

    /**
     * Loads conf/system_properties.conf, when there is one, into the system properties.
     */
    public static void loadSystemProperties() {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "system_properties.conf");
        if (!file.isFile()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
        }
        for (String name : props.stringPropertyNames()) {
            System.setProperty(name, props.getProperty(name));
        }
    }

    /**
     * The framework's server, as the tools drive it without starting it.
     */
    public static ServerInterface getNewServerClassInstance() {
        return new DBRestoreServer();
    }

    /**
     * The disk-space watch of a long task: logs the free space of the home's disk.
     */
    public static void initializeDiskSpaceMonitor() {
        File home = new File(System.getProperty("server.home", "."));
        LOGGER.log(Level.INFO, "Free disk space: {0} MB", String.valueOf(home.getUsableSpace() / (1024 * 1024)));
    }

    public static void shutDownDiskSpaceMonitor() {
        LOGGER.log(Level.INFO, "Disk space monitor stopped");
    }
}
