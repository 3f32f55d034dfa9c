// Stand-in for the failover service agent's mail (com.zoho.servicedesk.fosagent.MailUtil): the failover service (a host
// program that runs a standby server) is not rebuilt and has no mail settings of its own here, so its alerts to the
// administrator are written to the log.
package com.zoho.servicedesk.fosagent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtil {

    private static final Logger LOGGER = Logger.getLogger(MailUtil.class.getName());
    private static final MailUtil INSTANCE = new MailUtil();

    public static MailUtil getInst() {
        return INSTANCE;
    }

    /** The failover agent's alert to the administrator. */
    public void sendMail(String subject, String message) {
        LOGGER.log(Level.SEVERE, "Failover alert: {0}: {1}", new Object[] { subject, message });
    }
}
