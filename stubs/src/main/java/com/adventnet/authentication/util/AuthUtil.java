// Stand-in for the sign-in service's helpers (com.adventnet.authentication.util.AuthUtil): the signed-in user's credential
// for the current thread, password hashing and the account tables the code names.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mindrot.jbcrypt.BCrypt;

public class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());
    /** The session attribute under which the sign-in keeps the user's credential. */
    public static final String CREDENTIAL_ATTRIBUTE = "com.adventnet.authentication.Credential";
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /**
     * The credential set for this thread, else the one kept in the session of the request being served,
     * else null.
     */
    public static Credential getUserCredential() {
        Credential credential = CREDENTIAL.get();
        if (credential == null) {
            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            HttpSession session = request == null ? null : request.getSession(false);
            credential = session == null ? null : (Credential) session.getAttribute(CREDENTIAL_ATTRIBUTE);
        }
        return credential;
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    public static void flushCredentials() {
        CREDENTIAL.remove();
    }

    /** A read-only copy of a credential that login modules filled in. */
    public static Credential transform(WritableCredential wcr) {
        WritableCredential copy = new WritableCredential();
        copy.setUserId(wcr.getUserId());
        copy.setLoginId(wcr.getLoginId());
        copy.setAccountId(wcr.getAccountId());
        copy.setSessionId(wcr.getSessionId());
        copy.setLoginName(wcr.getLoginName());
        copy.setServiceName(wcr.getServiceName());
        copy.setDomainName(wcr.getDomainName());
        copy.setHostName(wcr.getHostName());
        if (wcr.getUserTimeZone() != null) {
            copy.setTimeZone(wcr.getUserTimeZone().getID());
        }
        if (wcr.getUserLocale() != null) {
            copy.setLangCode(wcr.getUserLocale().getLanguage());
            copy.setCountryCode(wcr.getUserLocale().getCountry());
        }
        copy.addRoles(wcr.getRoles());
        return copy;
    }

    public static byte[] convertToByteArray(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** The password hashed with a bcrypt salt by bcrypt, else with SHA-512 over password and salt. */
    public static String getEncryptedPassword(String password, String salt) {
        return getEncryptedPassword(password, salt, salt != null && salt.startsWith("$2") ? "bcrypt" : "SHA-512");
    }

    /** The password hashed by the named algorithm: bcrypt with the salt, or a digest (MD5, SHA-...) of password and salt in hex. */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        if ("bcrypt".equalsIgnoreCase(algorithm)) {
            return BCrypt.hashpw(password, salt);
        }
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest((password + (salt == null ? "" : salt)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown password algorithm " + algorithm, e);
        }
    }

    public static String encryptString(String text) {
        return CryptoUtil.encrypt(text);
    }

    public static String decryptString(String text) {
        return CryptoUtil.decrypt(text);
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            LOGGER.log(Level.FINE, "Local host name unknown", e);
            return "localhost";
        }
    }

    /** The id of the role with that name, or null. */
    public static Long getRoleId(String roleName) throws Exception {
        DataObject roles = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
        return roles.containsTable("AaaRole") ? (Long) roles.getFirstValue("AaaRole", "ROLE_ID") : null;
    }

    /** The user id of the login name (ignoring case) in the domain ("-" or null for the local one), or null. */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        if (domainName != null && !"-".equals(domainName)) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        }
        DataObject logins = DataAccess.get("AaaLogin", criteria);
        return logins.containsTable("AaaLogin") ? (Long) logins.getFirstValue("AaaLogin", "USER_ID") : null;
    }

    /**
     * Sets a new password (bcrypt) on the account, after checking the old one when it is given; refuses
     * (PasswordException) an unknown account or a wrong old password.
     */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword,
            String domainName) throws Exception {
        DataObject account = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        if (!account.containsTable("AaaPassword")) {
            throw new PasswordException("No account for " + loginName + " in " + serviceName);
        }
        Row passwordRow = account.getFirstRow("AaaPassword");
        if (oldPassword != null) {
            String stored = (String) passwordRow.get("PASSWORD");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            boolean matches = "bcrypt".equalsIgnoreCase(algorithm) ? BCrypt.checkpw(oldPassword, stored)
                    : getEncryptedPassword(oldPassword, (String) passwordRow.get("SALT"), algorithm).equals(stored);
            if (!matches) {
                throw new PasswordException("Old password specified does not match");
            }
        }
        String salt = BCrypt.gensalt();
        passwordRow.set("PASSWORD", getEncryptedPassword(newPassword, salt, "bcrypt"));
        passwordRow.set("SALT", salt);
        passwordRow.set("ALGORITHM", "bcrypt");
        account.updateRow(passwordRow);
        DataAccess.update(account);
    }

    /** An audit record of a sign-in operation and its outcome. */
    public static DataObject constructAuditRecordDO(String loginName, String serviceName, String hostName, String status,
            String operation, Properties properties) throws Exception {
        Row record = new Row("AaaAccSessionAudit");
        record.set("LOGIN_NAME", loginName);
        record.set("SERVICE_NAME", serviceName);
        record.set("USER_HOST", hostName);
        record.set("STATUS", status);
        record.set("OPERATION", operation);
        record.set("AUDIT_TIME", System.currentTimeMillis());
        DataObject audit = new WritableDataObject();
        audit.addRow(record);
        return audit;
    }

    /** Writes the audit record to the sign-in service's log. */
    public static void createAuditRecord(DataObject auditRecord, Properties properties) throws Exception {
        Row record = auditRecord.getFirstRow("AaaAccSessionAudit");
        LOGGER.log(Level.INFO, "Sign-in audit: {0} of {1} in {2} from {3}: {4}", new Object[] { record.get("OPERATION"),
                record.get("LOGIN_NAME"), record.get("SERVICE_NAME"), record.get("USER_HOST"), record.get("STATUS") });
    }
}
