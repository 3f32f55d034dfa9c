package com.calvodex.servicedesk.ssl.util.mail;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

/**
 * The custom truststores of the mail servers (their modules named by
 * MailUtilities.getCustomTrustStoreModuleName): kept for the directory of all help desks when the
 * mail is an ESM operation, else for the current help desk.
 */
public class MailPKIXPathUtil extends PKIXPathUtil {

    private static MailPKIXPathUtil mailPKIXPathUtil = null;

    private MailPKIXPathUtil() {
    }

    public static synchronized MailPKIXPathUtil getInstance() {
        if (mailPKIXPathUtil == null) {
            mailPKIXPathUtil = new MailPKIXPathUtil();
        }
        return mailPKIXPathUtil;
    }

    @Override
    protected boolean isESMOperation() {
        return MailUtilities.isESMOperation();
    }
}
