// Stand-in for the CTI telephony's registry (com.adventnet.telephony.util.TelephonyUtil): no telephony server is reached here; the extensions registered are kept.
package com.adventnet.telephony.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelephonyUtil {
    private static final Logger LOGGER = Logger.getLogger(TelephonyUtil.class.getName());
    private static final TelephonyUtil INSTANCE = new TelephonyUtil();

    /** The SIP users whose calls the help desk follows. */
    private final Set<String> extensions = ConcurrentHashMap.newKeySet();

    public static TelephonyUtil getInstance() {
        return INSTANCE;
    }

    /** Registers the telephony service configured at the start; no telephony server is configured or reached here. */
    public void registerService() {
        LOGGER.log(Level.INFO, "No telephony server to register with");
    }

    /** The technician's SIP user is followed from now on. */
    public void registerExtension(String sipUser) {
        if (sipUser != null && extensions.add(sipUser)) {
            LOGGER.log(Level.INFO, "Extension {0} registered", sipUser);
        }
    }
}
