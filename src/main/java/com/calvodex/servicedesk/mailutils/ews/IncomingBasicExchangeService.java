package com.calvodex.servicedesk.mailutils.ews;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Exchange service of the incoming EWS server that signs in with a user name and password.
 */
public class IncomingBasicExchangeService extends CommonExchangeService{

	private static final Logger LOGGER = Logger.getLogger(IncomingBasicExchangeService.class.getName());

	protected IncomingBasicExchangeService() {
        super();
    }

	@Override
	protected String getCustomTrustStoreModule() {
		try {
			return MailUtilities.getInstance().getCustomTrustStoreModuleName("incoming", "ews", MailAuthType.BASIC);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting the custom truststore module", e);
		}
		return null;
	}

}
