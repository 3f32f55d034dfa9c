package com.calvodex.mspdesk.integ;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the MSP edition's integrations, one logger a product; a level of 1 or more is information,
 * below it an error.
 */
public class IntegLogger {

	public static void log(IntegrationUtil.IntegrationSoftware software, int level, String message) {
		Logger.getLogger(IntegLogger.class.getName() + "." + software.name()).log(level >= 1 ? Level.INFO : Level.SEVERE, message);
	}
}
