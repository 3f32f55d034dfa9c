/*
 * Declares nothing beyond ReleaseBaseHandler except a shared instance, which getInstance builds on
 * its first call and reuses after that.
 */
package com.calvodex.servicedesk.release.handler;

import java.util.logging.Logger;

public class ReleasePlanningHandler extends ReleaseBaseHandler {

	private static final Logger LOGGER = Logger.getLogger(ReleasePlanningHandler.class.getName());

	private static ReleasePlanningHandler planningHandler = null;

	public static ReleasePlanningHandler getInstance() throws Exception {

		if (planningHandler == null) {
			planningHandler = new ReleasePlanningHandler();
		}

		return planningHandler;
	}
}
