package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.ChangeWebPort;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The security settings' changes to the web server, and the locks that bad logins put on accounts.
 */
public class SecuritySettingsUtil {

	private static final Logger LOGGER = Logger.getLogger(SecuritySettingsUtil.class.getName());

	/** Moves the web server to the port and scheme (http or https) from its next start. */
	public void invokeChangeWebServerPort(int port, String scheme) throws Exception {
		ChangeWebPort.changePortAndScheme(String.valueOf(port), "https".equalsIgnoreCase(scheme));
		LOGGER.log(Level.INFO, "Web server port changed to {0} ({1}); it takes effect at the next start", new Object[] {port, scheme});
	}

	/** Lifts the accounts' locks: their locked account rows and their counts of bad logins are deleted. */
	public void removeAccountLockDetails(List<Long> accountIds) throws Exception {
		if (accountIds == null || accountIds.isEmpty()) {
			return;
		}
		Object[] ids = accountIds.toArray();
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), ids, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), ids, QueryConstants.IN));
		LOGGER.log(Level.FINE, "The locks of the accounts {0} removed", accountIds);
	}
}
