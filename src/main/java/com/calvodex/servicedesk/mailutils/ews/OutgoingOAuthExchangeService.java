/*
 * Outgoing OAuth EWS client whose trust store module name is read from the mail settings for
 * outgoing, ews and OAuth, instead of being fixed.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.logging.Logger;

public class OutgoingOAuthExchangeService extends CommonExchangeService{
	
	private static final Logger LOGGER = Logger.getLogger(OutgoingOAuthExchangeService.class.getName());
	
	protected OutgoingOAuthExchangeService() {
        super();
    }
	
	protected OutgoingOAuthExchangeService(String emailAddress) {
        super(emailAddress);
    }
	
	@Override
	protected String getCustomTrustStoreModule() {
		String modulename = null;
		// If the lookup throws, the stack trace is printed and null is returned, so the connection
		// falls back to the default socket registry rather than failing.
		try {
			modulename = MailUtilities.getInstance().getCustomTrustStoreModuleName("outgoing", "ews", MailAuthType.OAUTH);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return modulename;
	}

}
