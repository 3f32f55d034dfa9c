package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the ports that the server is asked to listen on.
 */
public class PortCheckerUtil {

	private static final Logger LOGGER = Logger.getLogger(PortCheckerUtil.class.getName());

	/** Whether nothing on this machine listens on the port, so that the server can take it. */
	public boolean checkPortAvailability(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Port {0} is in use: {1}", new Object[] {port, e.getMessage()});
			return false;
		}
	}
}
