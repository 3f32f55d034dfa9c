/*
 * Command-line utility that prints a stored database password for a user name typed at the
 * console. main sets up logging and runs the license lookup in initWield to choose the product
 * wording. It then checks permission and loads the database parameters file into DB_PROPS. It goes
 * on only when isBundledPG finds the bundled server enabled. handleOperation then sends the name
 * either to decrypting a property from DB_PROPS or to querying the credentials table while the
 * database is briefly started.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.tools.prevalent.Wield;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DecryptPostgresPassword {
    private static final Scanner SCANNER = new Scanner(System.in);
    private static final PrintStream OUT = System.out;

    private static final Properties DB_PROPS = new Properties();

    /**
     * Set by initWield and read by main when wording the unsupported-setup message, so initWield
     * must run before that message; it stays false if the license lookup throws.
     */
    private static boolean isSCP = false;

    /**
     * Resolved once, when the instance is constructed; initWield uses it both as the license root
     * and as the parent of the conf search path.
     */
    private final String serverPath = SDDataManager.getInstance().getRootDir();

    private static final StandAlonePersistence PERSISTENCE = new StandAlonePersistence();

    public void initWield(){
        try {
            Wield wield = Wield.getInstance();
            wield.setLocale("en", "US");
            wield.setBundleName("license");
            wield.setSearchPath(serverPath + File.separator + "conf");
            wield.validateInvoke("License Agreement", serverPath, false, "lib", true);
            // Any other product name leaves isSCP false, so the messages name sdpadmin as the
            // default user.
            isSCP = "AdventNet CalvoDex SupportCenter Plus".equals(wield.getProductName());
        }
        catch (Exception e){
            e.printStackTrace();
            OUT.println(e.getMessage());
        }
    }

    public static void main(String[] args) {
        try {
            LoggerUtil.initLog("decryptPostgresPassword_", 10000000L, true);
        } catch (Exception e) {
            OUT.println("Exception while initializing the logger : " + e.getMessage());
            System.exit(1);
        }
        new DecryptPostgresPassword().initWield();
        try{
            OUT.println("\n************************************************************");
            OUT.println(" Decrypt the database password for db user");
            OUT.println("************************************************************");

            if (!ToolHelper.checkPermission()) {
                OUT.println("Permission denied to view the decrypted password. Kindly check logs/decryptPostgresPassword_log_0.txt for more details.");
                return;
            }

            String filePath = PersistenceInitializer.getDBParamsFilePath();
            // DB_PROPS must be filled before handleOperation runs, because displayDbUserPassword
            // reads the encrypted values from it.
            try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
                DB_PROPS.load(in);
            }

            if(isBundledPG()) {
                handleOperation();
            } else {
                OUT.println("This operation is only supported in bundled postgres for default user (" + (isSCP ? "scpadmin" : "sdpadmin") + "), rouser and postgres user." );
            }
        } catch (Exception e) {
            e.printStackTrace();
            OUT.println(e.getMessage());
        } finally {
            // Runs on every path through this try, including the early return after a denied
            // permission check and after a caught exception, so those runs all end with exit
            // status 0.
            System.exit(0);
        }
    }

    static void displayDbUserPassword(String username) {
        try {
            OUT.println("\nFetching password for " + username + "...");
            String passwordProperty = getPasswordProperty(username);
            String encryptedPassword = DB_PROPS.getProperty(passwordProperty);
            // A failure in the property lookup or in decryption is caught below and printed with
            // its stack trace, so control returns to main instead of propagating.
            String password = new EnDecryptAES256Impl().decrypt(encryptedPassword);
            OUT.println("\n************************************************************");
            OUT.println("Postgres user password for " + username + ": " + password);
            OUT.println("************************************************************\n");

        } catch (Exception e) {
            OUT.println("Error while fetching password for " + username);
            e.printStackTrace(OUT);
        }
    }

    /**
     * Maps rouser to rodatasource.password; every other name, including sdpadmin and scpadmin,
     * maps to the shared password property.
     */
    private static String getPasswordProperty(String username) {
        switch (username) {
            case "rouser":
                return "rodatasource.password";
            default:
                return "password";
        }
    }

    /**
     * Parses conf/customer-config.xml under the server.home system property and returns true only
     * when the first configuration element named StartDBServer has a value of exactly "true". A
     * missing element, a value such as "TRUE" or "false", or a parse error all give false.
     */
    public static boolean isBundledPG() {
        boolean isBundled = false;
        try{
            String dbConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml" ;
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            Document doc = docBuilder.parse(dbConfigFile);
            NodeList connector = doc.getElementsByTagName("configuration");
            for(int i=0;i<connector.getLength();i++){
                Element element=(Element) connector.item(i);
                if(element.getAttribute("name").equals("StartDBServer")){
                    if("true".equals(element.getAttribute("value"))){
                        isBundled = true;
                    }
                    // Stops at the first StartDBServer entry, so any later entry with the same
                    // name is ignored.
                    return isBundled;
                }
            }
        }catch(Exception e){
            OUT.println("Exception in isBundledPG"+e);
            e.printStackTrace();
        }
        return isBundled;
    }


    /**
     * An unrecognized name prints a hint and calls this method again, so it keeps prompting until
     * a supported name is entered. Each retry adds a stack frame.
     */
    static void handleOperation() {
        OUT.print("\nEnter username: ");
        String username = SCANNER.nextLine().trim();

        switch (username) {
            case "postgres":
                displayPostgresPassword();
                break;
            case "sdpadmin":
            case "scpadmin":
            case "rouser":
                displayDbUserPassword(username);
                break;
            default:
                OUT.println("This operation is only supported for default user (sdpadmin), rouser and postgres user. Please try again.");
                handleOperation();
                break;
        }
    }

    /**
     * Starts the database and reads the PASSWORD column of the first DBCredentialsAudit row whose
     * USERNAME is postgres. It prints that value as read, without the AES decryption applied to
     * the other users.
     */
    private static void displayPostgresPassword() {
        try {
            OUT.println("Fetching postgres password...");
            PERSISTENCE.startDB();
            String password;
            try {
                Criteria criteria = new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL);
                SelectQuery selectQuery = QueryConstructor.get("DBCredentialsAudit", criteria, new String[]{"USERNAME", "PASSWORD"});
                password = (String) DataAccessUtil.getInstance().get(selectQuery).getFirstValue("DBCredentialsAudit", "PASSWORD");
            } finally {
                PERSISTENCE.stopDB();
            }

            OUT.println("\n************************************************************");
            OUT.println("Postgres user password: " + password);
            OUT.println("************************************************************\n");
        } catch (Exception e) {
            OUT.println("Error while fetching postgres password.");
            e.printStackTrace(OUT);
        }
    }
}
