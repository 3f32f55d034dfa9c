// Stand-in for the sign-in service's helpers (com.adventnet.authentication.util.AuthUtil): the signed-in user's credential
// for the current thread, password hashing and the account tables the code names.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
}
