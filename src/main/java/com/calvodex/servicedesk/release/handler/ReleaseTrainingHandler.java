/*
 * Release handler with no overrides, so all of its behaviour comes from ReleaseBaseHandler;
 * getInstance builds one shared instance on first use and reuses it.
 */
package com.calvodex.servicedesk.release.handler;

import java.util.logging.Logger;

public class ReleaseTrainingHandler extends ReleaseBaseHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseTrainingHandler.class.getName());

	private static ReleaseTrainingHandler relTrainingHandler = null;
	
	public static ReleaseTrainingHandler getInstance()  throws Exception
	{
		if(relTrainingHandler == null)
		{
			relTrainingHandler = new ReleaseTrainingHandler();
		}
		return relTrainingHandler;
	}
}
