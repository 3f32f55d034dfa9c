// Stand-in for JBoss's SecureIdentityLoginModule encoder (org.jboss.resource.security.SecureIdentityLoginModule):
// encode and decode with the JDK's Blowfish and the stand-in's own key, so that what the program encodes comes back.
package org.jboss.resource.security;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureIdentityLoginModule {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("servicedesk stand-in key".getBytes(StandardCharsets.UTF_8), "Blowfish");

    public static String encode(String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return HexFormat.of().formatHex(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)));
    }

    public static char[] decode(String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(HexFormat.of().parseHex(secret)), StandardCharsets.UTF_8).toCharArray();
    }
}
