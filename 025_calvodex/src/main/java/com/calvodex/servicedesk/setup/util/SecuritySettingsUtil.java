package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.server.utils.ChangeWebPort;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The security settings' changes to the web server.
 */
public class SecuritySettingsUtil {

	private static final Logger LOGGER = Logger.getLogger(SecuritySettingsUtil.class.getName());

	/** Moves the web server to the port and scheme (http or https) from its next start. */
	public void invokeChangeWebServerPort(int port, String scheme) throws Exception {
		ChangeWebPort.changePortAndScheme(String.valueOf(port), "https".equalsIgnoreCase(scheme));
		LOGGER.log(Level.INFO, "Web server port changed to {0} ({1}); it takes effect at the next start", new Object[] {port, scheme});
	}
}
