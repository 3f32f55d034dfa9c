/*
 * Supports a console- or dialog-driven restore of a backup archive. It prompts the operator,
 * checks whether the server already answers over HTTP(S), reads the backup's info XML, unlocks
 * encrypted zip archives and converts escaped text in the backup data. Restore progress is kept in
 * conf/restoreStatus.xml: createNewStatusFileContents writes it, updateStatusFile advances it as
 * tables finish, and getRestoreStatusDetails reads it back so checkPartialRestore can offer to
 * resume and the skip and table-list methods can drop finished work. A restoreType of "C" selects
 * console prompts and "D" selects Swing dialogs. Duplicate software and manufacturer names met
 * during insert are renamed by handleSWDuplicates, recorded in two static lists and later merged
 * by removeDuplicates.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RestoreSDBackupUtil {

    /**
     * Restore log, opened in the constructor. Text written here stays buffered until closeStream
     * closes it, and writeToLog adds no line breaks of its own.
     */
    protected BufferedWriter logout = null;
    /**
     * Line reader over System.in, used for Y/N/Q answers and, when no console is attached, for the
     * backup password.
     */
    private BufferedReader feedIn = null;
    private DataInputStream systemIn = null;
    /**
     * Markers that stand for a carriage return and a line feed inside backup data;
     * replaceUnwantedChar turns them back into crgchar and newchar.
     */
    private static String newlinechar = "__#CRLF10#__";
    private static String crglinechar = "__#CRLF13#__";
    private static String newchar = "\n";
    private static String crgchar = "\r";
    /**
     * Global counter appended as "_N" to each renamed duplicate name. Because it is static, the
     * suffix keeps growing across every table and every instance.
     */
    private static int dupliCount = 0;
    /**
     * Entries of the form "id,name" for software rows renamed during insert, read later by
     * removeDuplicatesInSw; being static, the list is shared by all instances.
     */
    public static ArrayList softwareDuplicates = new ArrayList();
    public static ArrayList swManufacturerDuplicates = new ArrayList();
    /**
     * Shared by removeDuplicatesInSw, removeDuplicatesInSwManufacturer and
     * executeRemoveDuplicatesQuery, each of which reassigns it; con is opened and closed only by
     * removeDuplicates.
     */
    private PreparedStatement ps = null;
    private Connection con = null;
    /**
     * Number of failed IOException attempts in isServerAlreadyRunning. It is static and reset to 0
     * only when a non-empty response body is read.
     */
    static int currentCount = 0;
    private static final int MAX_COUNT = 3;
    
    /**
     * Set by getRestoreStatusDetails when the status file lists an entry "DynamicTables" among its
     * restored tables.
     */
    private boolean isDynamicTablesRestored;
    /**
     * Set only when partialRestoreConfirmation ends without a yes; continuePartialRestore reports
     * its negation.
     */
    private boolean isPartialRestoreRejected;

    /**
     * Both paths are built in the constructor from the root directory. statusFile holds the XML
     * progress data, and strRestoreFileName is a plain-text summary written by createStatusFile.
     */
    String statusFile = null;
    String strRestoreFileName = null;

    private String backupFilePassword = null;

    public RestoreSDBackupUtil() {
        try {
            // Opens SDPRestore.log in the working directory with UTF-8 encoding, truncating any
            // earlier log. If this or the root-directory lookup fails, the stack trace is printed
            // and the remaining fields stay null.
            logout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("SDPRestore.log"), "UTF8"));

            feedIn = new BufferedReader(new InputStreamReader(System.in));
            systemIn = new DataInputStream(System.in);
            isDynamicTablesRestored = false;
            isPartialRestoreRejected = false;

            statusFile = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "restoreStatus.xml";

            strRestoreFileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "restorestatus.txt";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBackupFilePassword(String password) {
        backupFilePassword = password;
    }

    public String getBackupFilePassword() {
        return backupFilePassword;
    }

    /**
     * Returns {scheme, port} for reaching the local server. The first Connector in server.xml
     * whose scheme is "https" wins; otherwise "http" is paired with the first Connector's port. If
     * parsing fails, the defaults {"https","443"} come back. With no Connector at all, item(0) is
     * null: element 0 has already been set to "http" when getAttribute throws, so {"http","443"}
     * is returned.
     */
    public String[] fetchConnectionDetails() {
        String serverHome = System.getProperty("server.dir");
        String filePath = serverHome + File.separator + "conf" + File.separator + "server.xml";

        String[] connectionDetails = new String[2];
        connectionDetails[0] = "https";
        connectionDetails[1] = "443";

        try {
            File f = new File(filePath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // The parser is built through applyXXEFix on the factory instead of
            // newDocumentBuilder.
            DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);

            Document document = docBuilder.parse(f);

            Element rootElement = document.getDocumentElement();

            NodeList conlist = rootElement.getElementsByTagName("Connector");
            Element conElem = null;

            for (int i = 0; i < conlist.getLength(); i++) {
                conElem = (Element) conlist.item(i);

                if ("https".equals(conElem.getAttribute("scheme"))) {
                    connectionDetails[0] = "https";
                    connectionDetails[1] = conElem.getAttribute("port");

                    return connectionDetails;
                }
            }

            conElem = (Element) conlist.item(0);

            connectionDetails[0] = "http";
            connectionDetails[1] = conElem.getAttribute("port");

            return connectionDetails;

        } catch (ParserConfigurationException p) {
            ConsoleOut.println("A serious exception while configuring the parser to read the server.xml file in the method fetchConnectionDetails: {0}" + p.getMessage());
        } catch (SAXException s) {
            ConsoleOut.println("A SAXException while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + s.getMessage());
        } catch (Exception e) {
            ConsoleOut.println("Exception while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + e.getMessage());
        }


        return connectionDetails;
    }

    //Asks whether the restore targets a production build, on the console ("C") or in a dialog ("D")
    protected boolean getProductionConfirmation(String restoreType) throws Exception {
        // Any restoreType other than "C" or "D" asks nothing and returns false.
        boolean isProduction = Boolean.FALSE;

        if ("C".equalsIgnoreCase(restoreType)) {
            String message = "Are you restoring this data in 'Production build' ?:  Type 'Y' (or) 'N'. To cancel the restore type 'Q' and Enter ::";
            isProduction = getConfirmationFromConsole(message);
        } else if ("D".equalsIgnoreCase(restoreType)) {
            String message = "Are you restoring this data in 'Production build' ?: click 'Yes' or 'No'. To cancel the restore operation click 'Cancel' ::";
            String title = "Production Setup Confirmation";
            String options = "YES_NO_CANCEL";
            isProduction = getConfirmationFromDialog(message, title, options);
        }
        return isProduction;
    }

    /**
     * Uses YES_NO_CANCEL, so Cancel or closing the dialog ends the process through exitRestore.
     */
    private boolean getConfirmationFromDialog(String message, String title) throws Exception {
        return getConfirmationFromDialog(message, title, "YES_NO_CANCEL");
    }

    /**
     * Maps the answer to yes giving true and no giving false; Cancel or closing the window exits
     * the JVM and does not return. An options value other than the two known strings shows no
     * dialog, leaves n at 0 (YES_OPTION) and so returns true.
     */
    private boolean getConfirmationFromDialog(String message, String title, String options) throws Exception {
        Boolean isConfirm = Boolean.FALSE;
        try {
            int n = 0;

            if (options.equals("YES_NO_CANCEL")) {
                n = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
            } else if (options.equals("YES_NO_OPTION")) {
                n = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
            }

            if ((n == JOptionPane.CANCEL_OPTION) || (n == JOptionPane.CLOSED_OPTION)) {
                exitRestore();
            } else if (n == JOptionPane.NO_OPTION) {
                isConfirm = Boolean.FALSE;
            } else if (n == JOptionPane.YES_OPTION) {
                isConfirm = Boolean.TRUE;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfirm;
    }

    /**
     * Repeats the prompt until the trimmed answer, in any case, is y/yes, n/no or q/quit; q or
     * quit exits the JVM. At end of input readLine returns null, the resulting exception is caught
     * and printed, and false is returned.
     */
    private boolean getConfirmationFromConsole(String message) throws Exception {
        Boolean bolYN = true;
        Boolean isConfirm = Boolean.FALSE;
        try {
            while (bolYN) {
                ConsoleOut.print(message);
                String strYN = feedIn.readLine();
                if (strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes")) {
                    bolYN = false;
                    isConfirm = Boolean.TRUE;
                } else if (strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no")) {
                    bolYN = false;
                    isConfirm = Boolean.FALSE;
                } else if (strYN.trim().equalsIgnoreCase("quit") || strYN.trim().equalsIgnoreCase("q")) {
                    exitRestore();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfirm;
    }

    /**
     * Unlike the other prompts, every restoreType except "C" uses the dialog. Its YES_NO_OPTION
     * has no Cancel button, but closing the window still exits.
     */
    protected boolean proceedWithSkippedFiles(String restoreType) throws Exception {
        boolean canContinue = Boolean.FALSE;
        if ("C".equalsIgnoreCase(restoreType)) {
            canContinue = getConfirmationFromConsole("Some files were skipped during backup. Please refer skipped files list from the backup to know the files list that were missed. Should the restore proceed?: Type 'Y' (or) 'N'.");
        } else {
            String message = "Some files were skipped during backup. Please refer skipped files list from the backup to know the files list that were missed. Should the restore proceed?";
            String title = "Ignore Skipped Files Confirmation";
            String options = "YES_NO_OPTION";
            canContinue = getConfirmationFromDialog(message, title, options);
        }
        return canContinue;
    }

    protected String getActiveDBServer() throws Exception {
        
        return ConnectionUtil.getActiveDBServer();
    }

    /**
     * Turns literal escape text into control characters. The regex \\r\\n matches the four
     * characters backslash, r, backslash, n, so a text "a\r\nb" written out as escapes becomes a,
     * CR, LF, b. A lone escaped \n or \r is left as it is, and each escaped \t becomes a tab.
     */
    protected String replaceCRTF(String data) {
        try {
            data = data.replaceAll("\\\\r\\\\n", "\r\n");
            data = data.replaceAll("\\\\t", "\t");
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    //This method will delete the backup related files in the given directory
    protected void deleteDir(File file) throws Exception {
        // The argument must be an existing directory; otherwise listFiles returns null and the
        // loop throws.
        File files[] = file.listFiles();

        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            // indexOf greater than 0 matches the extension anywhere after the first character, so
            // "a.sql.bak" is deleted too, while a name starting with ".sql" is not.
            if ((fileName.indexOf(".sql") > 0) || (fileName.indexOf(".list") > 0) || (fileName.indexOf(".zip") > 0) || (fileName.indexOf(".properties") > 0) || (fileName.indexOf(".data.txt") > 0)) {
                files[i].delete();
            }

            if (fileName.equals("filelist.txt") || fileName.equals("backup_info.xml") || fileName.equals("skippedFiles.txt")) {
                files[i].delete();
            }
        }
    }

    /**
     * Restores the CR and LF markers, drops every NUL character, and always appends one "\n". For
     * example, "a__#CRLF13#____#CRLF10#__b" becomes "a\r\nb\n". If an exception occurs, whatever
     * was buffered so far is still returned with the trailing newline.
     */
    protected String replaceUnwantedChar(String data) {
        StringBuffer buffer = new StringBuffer();
        try {
            data = data.replaceAll(crglinechar, crgchar);
            data = data.replaceAll(newlinechar, newchar);

            StringCharacterIterator iterator = new StringCharacterIterator(data);
            for (char character = iterator.current(); character != CharacterIterator.DONE; character = iterator.next()) {
                if (character == 0) {

                } else {
                    buffer.append(character);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        buffer.append("\n");
        return buffer.toString();
    }

    /**
     * Adjusts backslashes for the target server dbserver, given the server the data came from. The
     * regex \\ matches one backslash, and the replacement \\\\ writes two. So "mysql" data from
     * "mssql" or "postgres" has each backslash doubled ("C:\t" becomes "C:\\t"), "mssql" from
     * "mysql" has each pair halved, and every other pairing is returned unchanged.
     */
    protected String replaceBSChar(String data, String dbserver, String dataDB) {
        try {
            if (dbserver.equals("mysql") && dataDB.equals("mssql")) {
                data = data.replaceAll("\\\\", "\\\\\\\\");
            }
            if (dbserver.equals("mssql") && dataDB.equals("mysql")) {

                data = data.replaceAll("\\\\\\\\", "\\\\");
            }
            if (dbserver.equals("mysql") && dataDB.equals("postgres")) {

                data = data.replaceAll("\\\\", "\\\\\\\\");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Whether the server answers on that port of this machine, by the scheme of conf/server.xml.
     */
    protected boolean isServerAlreadyRunning(int port) {
        return isServerAlreadyRunning(fetchConnectionDetails()[0] + "://localhost:" + port);
    }

    /**
     * When the database names an associated Desktop Central server, whose data is restored on its own:
     * asks whether to go on (on the console for "C", else in a dialog); no ends the restore.
     */
    public void getDCConfirmation(String restoreType) throws Exception {
        if (!com.calvodex.servicedesk.tools.BackUp.isDCConfiguredAtDB()) {
            return;
        }
        String message = "Only this application's data is restored here; the data of Desktop Central is restored on its own. Should the restore proceed?";
        // The console path reuses getConfirmationFromConsole, so "Q" still ends the restore there.
        boolean proceed = "C".equalsIgnoreCase(restoreType) ? getConfirmationFromConsole(message + " Type 'Y' (or) 'N' ::")
                : getConfirmationFromDialog(message, "Restoring Desktop Central Data", "YES_NO_OPTION");
        if (!proceed) {
            exitRestore();
        }
    }

    //This method will verify whether the server is already running. If so return true
    protected boolean isServerAlreadyRunning(String url) {
        // GETs the status servlet and returns true only for the exact body. A ConnectException
        // (refused connection) returns false without retrying, because it is caught before the
        // IOException handler.
        String servlet = "/servlets/SDServerStatusServlet";
        BufferedInputStream is = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream bos = null;
        boolean toReturn = false;
        try {
            connection = openConnection(url + servlet);
            if (connection == null) {
                return false;
            }
            connection.setRequestMethod("GET");

            is = new BufferedInputStream(connection.getInputStream());
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int length = -1;
            // The body is read until the end of the stream. Only the exact body
            // "ServiceDeskServerRunning" counts as running.
            if (is != null) {
                while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, length);
                }
                byte[] result = bos.toByteArray();
                if (result.length > 0) {
                    String resultString = new String(result);
                    // Any non-empty body resets the shared retry counter, whatever its text.
                    currentCount = 0;
                    if (resultString.equals("ServiceDeskServerRunning")) {
                        toReturn = true;
                    }
                }
            }
        } catch (ConnectException c) {
            //This exception is thrown when server is not running. So, we don't have to do anything...
        } catch (IOException ie) {
            //Retrying a limited number of times after 0.5 sec
            currentCount = currentCount + 1;
            // Retries recursively. Starting from a count of 0, a run of IOExceptions gives counts
            // 1 and 2 (retry) and then 3 (stop), so there are three attempts in all and the result
            // is false. Because the counter is static, failures left over from an earlier call
            // reduce the retries left.
            if (canCheckAgain()) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                toReturn = isServerAlreadyRunning(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                closeConnection(connection);
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception se) {
            }
        }
        return toReturn;
    }

    /**
     * True while fewer than MAX_COUNT failures have been counted.
     */
    private boolean canCheckAgain() {
        if (currentCount < MAX_COUNT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The scheme is chosen by whether the text "https" appears anywhere in the URL. HTTPS
     * connections get an SSL context built on trustAllCerts and the TrustAllHostNameVerifier
     * below. Both kinds are only configured here; the request is sent when the caller reads the
     * input stream.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception {

        URL urlObj = new URL(urlStr);

        if (urlStr.contains("https")) {

            SSLContext sc = SSLContext.getInstance("SSL");

            sc.init(null, trustAllCerts, new SecureRandom());

            HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();

            connection.setSSLSocketFactory(sc.getSocketFactory());

            connection.setHostnameVerifier(new TrustAllHostNameVerifier());

            connection.setDoInput(true);

            connection.setDoOutput(true);

            return connection;

        } else {

            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();

            connection.setDoInput(true);

            connection.setDoOutput(true);

            return connection;

        }

    }

    /**
     * Looks up the platform's default trust store (null KeyStore) on every call and returns the
     * first X509TrustManager the factory offers. Lookup failures are rethrown as
     * CertificateException.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    // Create a trust manager that validates certificate chains with the platform's default trust store
    private TrustManager[] trustAllCerts = new TrustManager[]{
        new X509TrustManager() {
            // When the default trust manager cannot be obtained, an empty issuer list is returned
            // rather than an exception.
            public X509Certificate[] getAcceptedIssuers() {
                try {
                    return getDefaultTrustManager().getAcceptedIssuers();
                } catch (CertificateException e) {
                    return new X509Certificate[0];
                }
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                // Both checks forward to a freshly obtained default trust manager, so a chain it
                // rejects fails the handshake with its CertificateException.
                getDefaultTrustManager().checkClientTrusted(certs, authType);
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                getDefaultTrustManager().checkServerTrusted(certs, authType);
            }
        }
    };

    /**
     * Inner (non-static) verifier that forwards every check to the default HttpsURLConnection
     * verifier as it is set at the moment of the call.
     */
    public class TrustAllHostNameVerifier implements HostnameVerifier {

public boolean verify(String hostname, SSLSession session) {

                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

            }

        }

    /**
     * disconnect releases the connection; setting the parameter to null affects only this local
     * copy.
     */
    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

    }
    // This method will read the backup file info and returns it as hash table

    protected LinkedHashMap getBuildInfo(String backup_info) throws Exception {
        // Requires backup-date, database, number-of-table, db-server and build-number; if any is
        // missing, item(0) is null and a NullPointerException escapes to the caller. backup-type
        // defaults to "" when absent, and backupid defaults to "" through the catch below. Keys
        // are kept in insertion order.
        LinkedHashMap hash = new LinkedHashMap();
        if (new File(backup_info).isFile()) {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
            Document doc = docBuilder.parse(backup_info);

            NodeList nodelist = doc.getElementsByTagName("backup-date");
            ConsoleOut.println("");
            ConsoleOut.println("*************************************************************" + backup_info);
            ConsoleOut.println("	 Backpup data    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("backup_date", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("database");
            ConsoleOut.println("	 Database name   : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("database", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("number-of-table");
            ConsoleOut.println("	 Total Tables    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("no_of_tables", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("db-server");
            ConsoleOut.println("	 Database Server : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("databaseServer", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("build-number");
            ConsoleOut.println("	 Build Number    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("build_number", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("backup-type");
            hash.put("backup_type", nodelist.getLength() == 0 ? "" : nodelist.item(0).getTextContent());

            try {
                nodelist = doc.getElementsByTagName("backupid");
                ConsoleOut.println("	 Backupid        : " + nodelist.item(0).getFirstChild().getNodeValue());
                hash.put("backupid", nodelist.item(0).getFirstChild().getNodeValue());
            } catch (NullPointerException ne) {
                ConsoleOut.println("Backupid value not found in backup file. Backupfile generated before partial restore changes");
                hash.put("backupid", "");
            }

            ConsoleOut.println("*************************************************************");
            ConsoleOut.println("");
            return hash;
        } else {
            throw new Exception("backup-info.xml not found : " + backup_info);
        }
    }

    /**
     * Parses the status file into a map whose keys mirror the tags written by
     * createNewStatusFileContents, with restoredtables held as an ArrayList of table names. It
     * returns null, after logging, when the file is missing or any expected tag is absent, and
     * checkPartialRestoreEligibility treats that null as "not eligible".
     */
    protected LinkedHashMap getRestoreStatusDetails() throws Exception {
        LinkedHashMap hash = new LinkedHashMap();
        if (new File(statusFile).isFile()) {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(statusFile);

                NodeList nodelist = doc.getElementsByTagName("restore-date");
                hash.put("restore_date", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("backupfilename");
                hash.put("backupfilename", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("backupid");
                hash.put("backupid", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("db-server");
                hash.put("db-server", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("database");
                hash.put("database", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("restoredtables");
                NodeList childlist = nodelist.item(0).getChildNodes();
                ArrayList restoredTableList = new ArrayList();
                for (int i = 0; i < childlist.getLength(); i++) {
                    Node newChild = childlist.item(i);
                    if (newChild.getNodeType() == Node.ELEMENT_NODE) {
                        // Each element child of restoredtables contributes the text of its first
                        // child, so a <table> element with no text throws and makes the whole
                        // result null.
                        String tempVal = newChild.getFirstChild().getTextContent();
                        restoredTableList.add(tempVal);

                        if (tempVal.equals("DynamicTables")) {
                            isDynamicTablesRestored = true;
                        }
                    }
                }
                hash.put("restoredtables", restoredTableList);

                nodelist = doc.getElementsByTagName("failuretable");
                // A freshly created status file has an empty failuretable, which is read here as
                // "".
                if (nodelist.item(0).hasChildNodes()) {
                    hash.put("failuretable", nodelist.item(0).getFirstChild().getNodeValue());
                } else {
                    hash.put("failuretable", "");
                }

                nodelist = doc.getElementsByTagName("defaulttablecompleted");
                hash.put("defaulttablecompleted", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("dynamictablecompleted");
                hash.put("dynamictablecompleted", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("dynamiccolumncompleted");
                hash.put("dynamiccolumncompleted", nodelist.item(0).getFirstChild().getNodeValue());

                return hash;
            } catch (Exception e) {
                logout.write("\nException while trying to read contents of restoreStatus.xml file : " + e.getMessage());
                e.printStackTrace(new PrintWriter(logout));
                return null;
            }
        } else {
            logout.write("\nrestoreStatus.xml file not found.\n");
            return null;
        }
    }

    /**
     * Records the answer in the log. Anything but yes, including a restoreType that is neither "C"
     * nor "D", marks the partial restore as rejected.
     */
    private boolean partialRestoreConfirmation(String restoreType) throws Exception {
        boolean isPartialRestore = Boolean.FALSE;
        if ("C".equalsIgnoreCase(restoreType)) {
            String message = "A previous restore is still incomplete. Type 'Y' if you wish to restore from where you left (or) 'N' to restore from the scratch. Type 'Q' to cancel the restore operation. Enter: ";
            isPartialRestore = getConfirmationFromConsole(message);
        } else if ("D".equalsIgnoreCase(restoreType)) {
            String message = "A previous restore is still incomplete. Do you wish to continue from last restore?";
            String title = "Restore Type Selection";
            isPartialRestore = getConfirmationFromDialog(message, title);
        }

        if (!isPartialRestore) {
            isPartialRestoreRejected = true;
        }

        logout.write("\nIs Partial Restore : " + Boolean.toString(isPartialRestore));

        return isPartialRestore;
    }

    /**
     * In order to perform Partial Restore, these conditions need to be
     * satisfied. 1. Check whether the values match in status file and
     * the current restore. [backupid (non-empty), db-server and database]
     * 2. If they match, then check if any of the table is completed.
     * If no table is completed, then treat the restore as new.
     *
     * @param currentRestoreInfo - Info pertaining to this instance of restore
     * as LinkedHashMap.
     * @param restoreStatus- Info from the restore, if it was tried previously
     * and is incomplete.
     * @return boolean indicating whether partial restore is needed for this
     * instance of restore
     */
    private boolean checkPartialRestoreEligibility(LinkedHashMap currentRestoreInfo, LinkedHashMap restoreStatus) throws Exception {
        // Worked case: the current and stored backupid are both "B1", the active server matches
        // the stored db-server, the database name matches, and restoredtables holds ["A"]. The
        // result is true. With an empty current backupid, or an empty restoredtables list, the
        // result is false.
        if (restoreStatus == null) {
            return false;
        }

        if ((!"".equals(currentRestoreInfo.get("backupid").toString())) && (currentRestoreInfo.get("backupid").toString().equals(restoreStatus.get("backupid").toString()))) {
            String dbserver = getActiveDBServer();

            if (!"".equals(dbserver) && (dbserver.equals(restoreStatus.get("db-server").toString()))) {
                String dbname = ConnectionUtil.getDataBase();

                if (("".equals(dbname) || !(dbname.equals(restoreStatus.get("database").toString())))) {
                    return false;
                }

                ArrayList restoredTables = (ArrayList) restoreStatus.get("restoredtables");
                if (restoredTables.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Asks the operator only when the stored status is eligible. Any exception is logged and
     * treated as "restore from scratch".
     */
    protected boolean checkPartialRestore(LinkedHashMap currentRestoreInfo, LinkedHashMap restoreStatus, String restoreType) throws Exception {
        boolean isPartialRestoreEligibile = false;

        try {
            isPartialRestoreEligibile = checkPartialRestoreEligibility(currentRestoreInfo, restoreStatus);

            logout.write("\nIs Partial Restore Eligible : " + Boolean.toString(isPartialRestoreEligibile));

            if (!isPartialRestoreEligibile) {
                return false;
            }

            return partialRestoreConfirmation(restoreType);
        } catch (Exception e) {
            logout.write("\nException while trying to check eligibility for Partial Restore : " + e.getMessage());
            e.printStackTrace(new PrintWriter(logout));
        }

        return false;
    }

    /**
     * Removes both the XML progress file and the plain-text summary. A failed delete is not
     * reported.
     */
    protected void deleteStatusFile() throws Exception {
        if (new File(statusFile).exists()) {
            new File(statusFile).delete();
        }
        if(new File(strRestoreFileName).exists()) {
            new File(strRestoreFileName).delete();
        }
    }

    /**
     * Replaces the plain-text summary with the backup path, the time formatted as
     * day.monthabbrev.year with a 12-hour clock and AM/PM marker, and the server and database
     * names.
     */
    protected void createStatusFile(String backup_file, String dbserver, String dataBaseName) throws Exception {
        File restoreFile = null;
        restoreFile = new File(strRestoreFileName);
        if (restoreFile.exists()) {
            restoreFile.delete();
        }
        FileWriter out = new FileWriter(restoreFile);
        out.write("Restore Started\n");
        out.write(System.getProperty("line.separator") + "Backup File:" + backup_file + "\n");
        Date dt = new Date();
        DateFormat df = new SimpleDateFormat("dd.MMM.yyyy hh:mm:ss a");
        out.write(System.getProperty("line.separator") + "Date and Time of Restoring: " + df.format(dt));
        out.write(System.getProperty("line.separator") + "Database Server: " + dbserver);
        out.write(System.getProperty("line.separator") + "Database Name : " + dataBaseName);
        out.flush();
        out.close();
    }

    /**
     * Based on the latest instance of Restore, a new status file has to be
     * created. This method will create a new status file and store the info
     * regarding this restore instance. This status file will be used during
     * Partial Restore {OR} Rerun of the same instance of Restore.
     *
     * @param currentRestoreInfo - Contains Restore info such as backupfilename,
     * backupid, build-number @return Nothing. However, writes the info to a
     * xml-File (restoreStatus.xml) in conf dir.
     */
    protected void createNewStatusFileContents(LinkedHashMap currentRestoreInfo) throws Exception {

        // Starting from a fresh document discards any earlier progress, so this must not run on a
        // restore that is being resumed.
        deleteStatusFile();

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document statusDocument = docBuilder.newDocument();

        Element rootElement = statusDocument.createElement("partial_restore_info");
        statusDocument.appendChild(rootElement);

        Date currentDate = new Date();

        Element nodeElement = statusDocument.createElement("restore-date");
        nodeElement.appendChild(statusDocument.createTextNode(currentDate.toString()));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("backupfilename");
        nodeElement.appendChild(statusDocument.createTextNode(currentRestoreInfo.get("backupfilename").toString()));
        rootElement.appendChild(nodeElement);

        String dbserver = getActiveDBServer();

        nodeElement = statusDocument.createElement("db-server");
        nodeElement.appendChild(statusDocument.createTextNode(dbserver));
        rootElement.appendChild(nodeElement);

        String dbname = null;
        
        dbname = ConnectionUtil.getDataBase();

        nodeElement = statusDocument.createElement("database");
        nodeElement.appendChild(statusDocument.createTextNode(dbname));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("build-number");
        nodeElement.appendChild(statusDocument.createTextNode(currentRestoreInfo.get("build_number").toString()));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("backupid");
        nodeElement.appendChild(statusDocument.createTextNode(currentRestoreInfo.get("backupid").toString()));
        rootElement.appendChild(nodeElement);

        // Written empty: updateStatusFile later appends <table> entries to restoredtables and
        // keeps the in-progress table name in failuretable.
        nodeElement = statusDocument.createElement("restoredtables");
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("failuretable");
        rootElement.appendChild(nodeElement);

        // The three completion flags start as "false"; skipTables and skipDataRestore compare
        // against the exact string "true".
        nodeElement = statusDocument.createElement("defaulttablecompleted");
        nodeElement.appendChild(statusDocument.createTextNode("false"));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("dynamictablecompleted");
        nodeElement.appendChild(statusDocument.createTextNode("false"));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("dynamiccolumncompleted");
        nodeElement.appendChild(statusDocument.createTextNode("false"));
        rootElement.appendChild(nodeElement);

        Source xmlSource = new DOMSource(statusDocument);

        // The output stream is opened before the transform, so a transform failure is only logged
        // and leaves whatever was written in the file.
        FileOutputStream outStream = new FileOutputStream(statusFile);
        Result result = new StreamResult(outStream);

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute("indent-number", 5);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlSource, result);
        } catch (Exception e) {
            logout.write("\nException while trying to write to status file : " + e.getMessage());
            e.printStackTrace(new PrintWriter(logout));
        } finally {
            outStream.flush();
            outStream.close();
        }
    }

    protected void updateStatusFile(String action) throws Exception {
        updateStatusFile(action, null);
    }

    /**
     * This is a common method to perform actions on status file during various
     * stages.
     *
     * @param action - A string to distinguish the action
     * @param value - A string containing the currently restored table
     * info. For rest of the cases,(It would be) null or any default value
     * @return Nothing. Either updates the restoredtables list, failuretable and
     * completion flags, or the failuretable and restore-date
     */
    protected void updateStatusFile(String action, String value) throws Exception {
        // The status file must already exist; otherwise parse throws to the caller.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document statusDocument = docBuilder.parse(statusFile);

        String restoredTable = null;

        //Inserting First, Adding restoreTable tag with value and successively updating failuretable tag
        if ("updatecurrenttable".equals(action) || "defaulttablecompleted".equals(action) || "dynamictablecompleted".equals(action) || "dynamiccolumncompleted".equals(action)) {
            Node node = statusDocument.getElementsByTagName("failuretable").item(0);
            Node restoreNode = statusDocument.getElementsByTagName("restoredtables").item(0);

            if (node.hasChildNodes()) {
                restoredTable = node.getFirstChild().getTextContent();
            }

            if ((restoredTable != null) && !("".equals(restoredTable))) {
                Element childNode = statusDocument.createElement("table");
                childNode.appendChild(statusDocument.createTextNode(restoredTable));
                restoreNode.appendChild(childNode);
            }

            if (value != null) {
                if (node.hasChildNodes()) {
                    node.getFirstChild().setTextContent(value);
                } else {
                    node.appendChild(statusDocument.createTextNode(value));
                }
            } else {
                if (node.hasChildNodes()) {
                    node.removeChild(node.getFirstChild());
                }
            }

            if (!"updatecurrenttable".equals(action)) {
                // The action name doubles as the flag's tag name; this relies on the tag having a
                // text child, which createNewStatusFileContents always gives it.
                Node updateNode = statusDocument.getElementsByTagName(action).item(0);
                updateNode.getFirstChild().setTextContent("true");
            }

        } else if ("removefailuretable".equals(action)) {
            /* Overwrites an existing failuretable entry and refreshes the restore-date */

            Node node = statusDocument.getElementsByTagName("failuretable").item(0);
            // Only an existing failuretable text is overwritten, with value or "" when value is
            // null; an empty element stays empty. restore-date is refreshed in either case.
            if (node.hasChildNodes()) {
                if (value == null) {
                    value = "";
                }
                node.getFirstChild().setTextContent(value);
            }

            Date currentDate = new Date();

            Node updateNode = statusDocument.getElementsByTagName("restore-date").item(0);
            updateNode.getFirstChild().setTextContent(currentDate.toString());

        }

        // Any other action leaves the document unchanged, but the file is still rewritten.
        FileOutputStream statusOutputStream = new FileOutputStream(new File(statusFile));

        Source xmlSource = new DOMSource(statusDocument);
        Result result = new StreamResult(statusOutputStream);

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute("indent-number", 5);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlSource, result);
        } catch (Exception e) {
            logout.write("\nException while trying to update the status file : " + e);
        } finally {
            statusOutputStream.flush();
            statusOutputStream.close();
        }
    }

    /**
     * This method will remove from the list the tables which are already
     * restored in case of Partial Restore, by comparing with entries in
     * status file.
     *
     * @param tableList - List containing the tables that are to be restored
     * @param restoreStatus - Map containing details about the status of
     * currently restored tables
     * @return Nothing - but changes the content of tableList
     */
    protected void updateTableListForPartialRestore(List tableList, LinkedHashMap restoreStatus) {
        // Uses List.remove(Object), so one occurrence of each restored name is dropped. A null
        // tableList is skipped, but restoreStatus must be non-null.
        ArrayList restoredTables = (ArrayList) restoreStatus.get("restoredtables");
        for (int i = 0; i < restoredTables.size(); i++) {
            String str = restoredTables.get(i).toString();
            if (tableList != null && tableList.contains(str)) {
                tableList.remove(str);
            }
        }
    }

    /**
     * Returns a new map in the original order without the keys named in restoredtables, and
     * returns null for a null input. Keys and values must be Strings, or the casts fail.
     */
    protected LinkedHashMap updateTableListForPartialRestore(LinkedHashMap tableListMap, LinkedHashMap restoreStatus) {
        ArrayList restoredTables = (ArrayList) restoreStatus.get("restoredtables");
        LinkedHashMap newTableListMap = new LinkedHashMap();

        if (tableListMap != null) {
            Set entrySet = tableListMap.entrySet();
            Iterator itr = entrySet.iterator();
            while (itr.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) itr.next();
                String key = (String) mapEntry.getKey();
                String value = (String) mapEntry.getValue();

                if (restoredTables.contains(key)) {
                    continue;
                }

                newTableListMap.put(key, value);
            }
        } else {
            return null;
        }

        return newTableListMap;
    }

    /**
     * True only for a resumed restore in which all three completion flags read "true".
     */
    protected boolean skipDataRestore(boolean isPartialRestore, LinkedHashMap restoreStatus) {
        if (isPartialRestore && "true".equals((String) restoreStatus.get("defaulttablecompleted")) && "true".equals((String) restoreStatus.get("dynamictablecompleted")) && "true".equals((String) restoreStatus.get("dynamiccolumncompleted"))) {
            return true;
        }

        return false;
    }

    /**
     * tableType must be "default", "dynamic" or "dynamiccolumn"; any other value, or a restore
     * that is not partial, returns false.
     */
    protected boolean skipTables(boolean isPartialRestore, LinkedHashMap restoreStatus, String tableType) {
        if ("default".equals(tableType)) {
            return (isPartialRestore && "true".equals((String) restoreStatus.get("defaulttablecompleted")));
        } else if ("dynamic".equals(tableType)) {
            return (isPartialRestore && "true".equals((String) restoreStatus.get("dynamictablecompleted")));
        } else if ("dynamiccolumn".equals(tableType)) {
            return (isPartialRestore && "true".equals((String) restoreStatus.get("dynamiccolumncompleted")));
        }
        return false;
    }

    /**
     * True until the operator declines a resume, including when no resume was ever offered.
     */
    public boolean continuePartialRestore() {
        return !isPartialRestoreRejected;
    }

    public boolean isDynamicTablesRestored() {
        return isDynamicTablesRestored;
    }

    /**
     * Writes the text as given, without a trailing newline; IO failures go to java.util.logging
     * instead of failing the caller.
     */
    public void writeToLog(String msg) {
        try {
            logout.write(msg);
        } catch (IOException ex) {
            Logger.getLogger(RestoreSDBackupUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closing feedIn and systemIn also closes System.in, so no console input can be read
     * afterwards.
     */
    public void closeStream() throws IOException {
        if (logout != null) {
            logout.close();
        }
        if (feedIn != null) {
            feedIn.close();
        }
        if (systemIn != null) {
            systemIn.close();
        }
    }

    /**
     * Exits with status 0 even when the restore is cancelled, after flushing the log through
     * closeStream.
     */
    protected void exitRestore() throws IOException {
        closeStream();
        System.exit(0);
    }

    /**
     * dir is joined directly to "zreports", so it must end with a separator. Every file in
     * newmodules that has the same name as a file in processed is deleted.
     */
    public void removeZRDuplicateFiles(String dir) {
        try {
            String processed = dir + "zreports" + File.separator + "newmodules" + File.separator + "processed";
            String newMod = dir + "zreports" + File.separator + "newmodules";

            File f = new File(processed);
            if (f.exists()) {
                String[] processedFiles = f.list();

                for (String processedFileName : processedFiles) {
                    File file = new File(newMod + File.separator + processedFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception exception) {
            writeToLog("Exception while removing ZR duplicate files:" + exception);
        }
    }

    /**
     * Prompts only when the archive is encrypted, and repeats the prompt on an empty answer by
     * calling itself. On the console, System.console().readPassword is used when a console exists,
     * otherwise a plain readLine. The stored password is then checked by verifyBackupFilePassword,
     * which exits the process when it is wrong.
     */
    public void fetchPasswordForBackup(String restoreType, String backupFileName) throws Exception {
        ZipFile zipFile = new ZipFile(new File(backupFileName));

        if (zipFile.isEncrypted()) {
            if ("C".equalsIgnoreCase(restoreType)) {
                ConsoleOut.print("Enter password to extract the backup file: ");
                String manPasword = null;

                manPasword = System.console() != null?new String(System.console().readPassword()).trim():feedIn.readLine().trim();                
                if ("".equals(manPasword)) {
                    fetchPasswordForBackup(restoreType, backupFileName);
                } else {
                    setBackupFilePassword(manPasword);
                    verifyBackupFilePassword(backupFileName, restoreType);
                }

            } else if ("D".equalsIgnoreCase(restoreType)) {
                JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout());

                JLabel label = new JLabel("Enter password to extract the backup file:");
                label.setHorizontalAlignment(JLabel.LEFT);
                JPasswordField passwordField = new JPasswordField();
                passwordField.setMinimumSize(new Dimension(44, 19));

                panel.add(label, BorderLayout.NORTH);
                panel.add(passwordField, BorderLayout.SOUTH);

                // The single custom button "Confirm" has index 0; closing the window returns
                // CLOSED_OPTION and ends the restore.
                String[] options = new String[]{"Confirm"};

                int option = JOptionPane.showOptionDialog(null, panel, "Enter password", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                        null, options, options[0]);

                if (option == JOptionPane.CLOSED_OPTION) {
                    writeToLog("Cannot proceed with the backup process without password.");
                    exitRestore();
                }

                if (option == 0) {
                    String tempPassword = new String(passwordField.getPassword()).trim();
                    if ("".equals(tempPassword)) {
                        fetchPasswordForBackup(restoreType, backupFileName);
                    } else {
                        setBackupFilePassword(tempPassword);
                        verifyBackupFilePassword(backupFileName, restoreType);
                    }
                }
            }
        }
    }

    /**
     * Tests the password by reading up to 10000 bytes of one entry, which makes zip4j decrypt it.
     * The first entry whose name ends in neither "zip" nor ".data.txt" is chosen; when none
     * qualifies, the loop leaves the last entry selected.
     */
    private void verifyBackupFilePassword(String backupFileName, String restoreType) throws Exception {
        try {
            ZipFile verifyFile = new ZipFile(new File(backupFileName));

            if (verifyFile.isEncrypted()) {
                verifyFile.setPassword(getBackupFilePassword());
            }

            List fileHeaders = verifyFile.getFileHeaders();
            FileHeader toCheckHeader = null;

            for (int i = 0; i < fileHeaders.size(); i++) {
                toCheckHeader = (FileHeader) fileHeaders.get(i);

                if (!toCheckHeader.getFileName().endsWith("zip") && !toCheckHeader.getFileName().endsWith(".data.txt")) {
                    break;
                }
            }

            ZipInputStream ipStrm = verifyFile.getInputStream(toCheckHeader);
            byte[] buffer = new byte[10000];
            ipStrm.read(buffer);
            // The true argument closes the stream without zip4j's CRC check, since only part of
            // the entry was read.
            ipStrm.close(true);

        } catch (ZipException ze) {
            // 5 is the zip4j code for a wrong password
            if (ze.getCode() == 5) {
                // A ZipException with any other code is neither reported nor fatal, and the method
                // returns normally.
                if ("C".equalsIgnoreCase(restoreType)) {
                    ConsoleOut.print("Please enter the correct password to restore the backup file.");
                } else if ("D".equalsIgnoreCase(restoreType)) {
                    JOptionPane.showMessageDialog(null, "Please enter the correct password to restore the backup file.", "Incorrect password", JOptionPane.ERROR_MESSAGE);
                }
                exitRestore();
            }
        } catch (Exception e) {
            writeToLog("Some error occurred during backup password verification. Hence, exiting the restore process");
            e.printStackTrace();
            exitRestore();
        }
    }

    /**
     * Splits on commas and lower-cases each part without trimming, so "A, b" yields "a" and " b".
     * A null input is caught and gives a null list.
     */
    public ArrayList getSkipCRCList(String str) {
        ArrayList skipList = new ArrayList();
        try {
            String[] tempList = str.split(",");
            for (String curVal : tempList) {
                skipList.add(curVal.toLowerCase());
            }
        } catch (Exception e) {
            writeToLog("Exception while trying to populate skipCRCList.");
            e.printStackTrace();
            skipList = null;
        }

        writeToLog("Final skip CRC check list : " + skipList);

        return skipList;
    }
    /**
     * Renames a row that hit a duplicate-key error and records it. The marker text is 28
     * characters long, so the value starts at start + 28. For example, with a softwaremanufacturer
     * message ending "The duplicate key value is (Acme)." and line "(42,'Acme',...)", the id is 42
     * (the first field minus its first character), "42,Acme" is recorded and the line becomes
     * "(42,'Acme_0',...)". For softwarelist the value ends at the last comma instead.
     * String.replace renames every occurrence of the value in the line.
     */
    public String handleSWDuplicates(String line, String msg, String active_table) {
        int start = msg.lastIndexOf("The duplicate key value is (");
        int end = msg.lastIndexOf(",");
        if (active_table.equalsIgnoreCase("softwaremanufacturer")) {
            end = msg.lastIndexOf(")");
        }

        String[] separated = line.split(",");
        // Parsed before the message checks, so a first field that is not a number after its first
        // character throws even when the message does not match.
        int id = Integer.parseInt(separated[0].substring(1, separated[0].length()));

        if (start != -1 && end != -1) {
            String value = msg.substring(start + 28, end);
            // This escaped text is what is searched for in line below; the recorded name has its
            // doubled quotes undone for the later lookup.
            value = value.replace("\n", "\\n");
            value = value.replace("\r", "\\r");
            value = value.replace("\t", "\\t");
            value = value.replace("'", "''");
            if (active_table.equalsIgnoreCase("softwarelist")) {
                softwareDuplicates.add(id + "," + value.replace("''", "'"));
            } else if (active_table.equalsIgnoreCase("softwaremanufacturer")) {
                swManufacturerDuplicates.add(id + "," + value.replace("''", "'"));
            }

            line = line.replace(value, value + "_" + dupliCount);
            dupliCount++;
        }
        return line;
    }

    /**
     * Opens the connection used by both passes and closes it afterwards, whether or not they
     * succeed. Failures are logged and rethrown.
     */
    public void removeDuplicates() throws Exception {
        try {
            String dbserver = getActiveDBServer();
            con = ConnectionUtil.getConnection(dbserver);

            removeDuplicatesInSw();
            removeDuplicatesInSwManufacturer();
        } catch (Exception e) {
            writeToLog("Exception while removing duplicated entries " + e.getMessage());
            throw e;
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Each update statement redirects one column that refers to a software id, and the final
     * delete removes the row whose references were moved away from it.
     */
    private void removeDuplicatesInSw() throws Exception {
        ResultSet rs = null;
        try {
            ArrayList softwareQuery = new ArrayList();
            softwareQuery.add("update agreementproducts set softwareid=? where softwareid=?");
            softwareQuery.add("update calusageinfo set softwareid=? where softwareid=?");
            softwareQuery.add("update calusageinfo set clientsoftwareid=? where clientsoftwareid=?");
            softwareQuery.add("update componentdefinitionsoftware set softwareid=? where softwareid=?");
            softwareQuery.add("update downgradelicenses set downgradedfrom=? where downgradedfrom=?");
            softwareQuery.add("update downgradelicenses set downgradedto=? where downgradedto=?");
            softwareQuery.add("update softwareattachment set softwareid=? where softwareid=?");
            softwareQuery.add("update softwareinfo set softwareid=? where softwareid=?");
            softwareQuery.add("update suitesoftwares set suitesoftwareid=? where suitesoftwareid=?");
            softwareQuery.add("update suitesoftwares set softwareid=? where softwareid=?");
            softwareQuery.add("update swaudithistory set softwareid=? where softwareid=?");
            softwareQuery.add("update swmeter set softwareid=? where softwareid=?");
            softwareQuery.add("update swmeterhistory set softwareid=? where softwareid=?");
            softwareQuery.add("update upgradelicenses set upgradedfrom=? where upgradedfrom=?");
            softwareQuery.add("update upgradelicenses set upgradedto=? where upgradedto=?");
            softwareQuery.add("delete from SoftwareList where softwareid=?");

            ps = con.prepareStatement("select softwaretypeid from softwaretype where softwaretype=?");
            ps.setString(1, "Managed");
            // This fallback is kept when no software type named "Managed" exists.
            Long defaultManagedSoftwareType = 2L;
            rs = ps.executeQuery();
            if (rs.next()) {
                defaultManagedSoftwareType = Long.parseLong(rs.getString(1));
            }

            for (int i = 0; i < softwareDuplicates.size(); i++) {
                String entry = softwareDuplicates.get(i).toString();
                Long duplicateId = Long.parseLong(entry.split(",")[0]);
                Long originalId = duplicateId;
                String value = entry.substring(entry.indexOf(",") + 1);

                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                // The lookup uses the name without the "_N" suffix, so it finds the row that
                // already held the name, not the renamed one.
                ps = con.prepareStatement("select softwareid,softwarename,softwaretypeid from softwarelist where softwarename=?");
                ps.setString(1, value);
                rs = ps.executeQuery();
                if (rs.next()) {
                    originalId = Long.parseLong(rs.getString(1));
                    Long swType = Long.parseLong(rs.getString(3));
                    // If the existing row is of the Managed type, it is kept: references move from
                    // the duplicate to it and the duplicate is deleted. Otherwise the roles swap:
                    // references move to the duplicate, the existing row is deleted, and the
                    // duplicate is renamed to the plain name. The rename must follow the delete,
                    // or the name would collide again.
                    if (swType.equals(defaultManagedSoftwareType)) {
                        executeRemoveDuplicatesQuery(softwareQuery, originalId, duplicateId);
                    } else {
                        executeRemoveDuplicatesQuery(softwareQuery, duplicateId, originalId);
                        ps = con.prepareStatement("update softwarelist set softwarename=? where softwareid=?");
                        ps.setString(1, value);
                        ps.setLong(2, duplicateId);
                        ps.executeUpdate();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Always keeps the existing manufacturer with the plain name, moves licence-type, agreement
     * and software references onto it, and then deletes the renamed duplicate.
     */
    private void removeDuplicatesInSwManufacturer() throws Exception {
        ResultSet rs = null;
        try {
            ArrayList swManufacturerQuery = new ArrayList();
            swManufacturerQuery.add("update softwarelicensetypes set swmanufacturerid=? where swmanufacturerid=?");
            swManufacturerQuery.add("update licenseagreement set swmanufacturerid=? where swmanufacturerid=?");
            swManufacturerQuery.add("update softwarelist set swmanufacturerid=? where swmanufacturerid=?");
            swManufacturerQuery.add("delete from softwaremanufacturer where swmanufacturerid=?");

            for (int i = 0; i < swManufacturerDuplicates.size(); i++) {
                String entry = swManufacturerDuplicates.get(i).toString();
                Long duplicateId = Long.parseLong(entry.split(",")[0]);
                Long originalId = duplicateId;
                String value = entry.substring(entry.indexOf(",") + 1);

                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                ps = con.prepareStatement("select swmanufacturerid,name from softwaremanufacturer where name=?");
                ps.setString(1, value);
                rs = ps.executeQuery();
                if (rs.next()) {
                    originalId = Long.parseLong(rs.getString(1));
                    executeRemoveDuplicatesQuery(swManufacturerQuery, originalId, duplicateId);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Binds parameters by statement prefix: update statements get (originalId, duplicateId), so
     * references move from the second id to the first, and delete statements get duplicateId.
     * Statements run in list order, so each list's final delete runs after all of its updates.
     */
    private void executeRemoveDuplicatesQuery(ArrayList queryList, Long originalId, Long duplicateId) throws Exception {
        for (int i = 0; i < queryList.size(); i++) {
            String query = queryList.get(i).toString();
            ps = con.prepareStatement(query);
            if (query.startsWith("update")) {
                ps.setLong(1, originalId);
                ps.setLong(2, duplicateId);
            } else if (query.startsWith("delete")) {
                ps.setLong(1, duplicateId);
            }
            ps.executeUpdate();
            ps.close();
        }
    }
}
