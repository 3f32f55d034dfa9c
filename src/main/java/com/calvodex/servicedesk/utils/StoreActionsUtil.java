package com.calvodex.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records the actions that users take from the list and detail pages (the action, where it was
 * taken, and whether a requester (1) or a technician (2) took it) in the server's log.
 */
public class StoreActionsUtil
{
	private static Logger logger = Logger.getLogger(StoreActionsUtil.class.getName());
	private static StoreActionsUtil instance = null;

	public static synchronized StoreActionsUtil getInstance()
	{
		if (instance == null)
		{
			instance = new StoreActionsUtil();
		}
		return instance;
	}

	public void storeAction(String action, String description, int userType)
	{
		logger.log(Level.INFO, "Action {0} ({1}) by {2}", new Object[]{action, description, userType == 2 ? "technician" : "requester"});
	}
}
