/*
 * Incoming OAuth EWS client whose custom trust store lookup always uses the fixed module
 * INCOMING_EWS_OAUTH_MAIL_SERVER; building it with an address turns on impersonation in the base
 * class.
 */
package com.calvodex.servicedesk.mailutils.ews;

import java.util.logging.Logger;

public class IncomingOAuthExchangeService extends CommonExchangeService{
	
	private static final Logger LOGGER = Logger.getLogger(IncomingOAuthExchangeService.class.getName());
	
	
	protected IncomingOAuthExchangeService() {
        super();
    }
	
	protected IncomingOAuthExchangeService(String emailAddress) {
        super(emailAddress);
    }
	
	@Override
	protected String getCustomTrustStoreModule() {
		return "INCOMING_EWS_OAUTH_MAIL_SERVER";
	}

}
