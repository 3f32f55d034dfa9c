// Stand-in for the sign-in framework's factor helper (com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil): the factor levels
// of a multi-factor sign-in, kept in the session by level; and the product's implementations of the framework's hooks,
// named in conf/ids-authn.properties (auth.impl, tfa.audit.impl, ...) and made once.
package com.calvodex.ads.fw.authentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSAuthenticatorUtil {
    private static final Logger LOGGER = Logger.getLogger(ADSAuthenticatorUtil.class.getName());
    public static final Long SECOND_FACTOR_AUTH = 2L;
    private static final Map<String, Object> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    /** The level the sign-in has reached: the highest level kept (1 when none). */
    public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> multiFactorAuth) {
        return multiFactorAuth == null || multiFactorAuth.isEmpty() ? 1L : multiFactorAuth.lastKey();
    }

    /** The product's implementation of the hook that the key of conf/ids-authn.properties names; null when none is named. */
    public static <T> T getImplementation(String key, Class<T> type) {
        Object implementation = IMPLEMENTATIONS.computeIfAbsent(key, k -> {
            File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "ids-authn.properties");
            Properties props = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Cannot read " + file, e);
                }
            }
            String className = props.getProperty(k);
            if (className == null) {
                return Boolean.FALSE;
            }
            try {
                return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("The sign-in framework's " + k + " (" + className + ") cannot be made", e);
            }
        });
        return type.isInstance(implementation) ? type.cast(implementation) : null;
    }
}
