/*
 * Inherits all behaviour from ReleaseBaseHandler without overrides; getInstance creates one shared
 * instance on its first call and returns it thereafter.
 */
package com.calvodex.servicedesk.release.handler;

import java.util.logging.Logger;

public class ReleaseUATHandler extends ReleaseBaseHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseUATHandler.class.getName());

	private static ReleaseUATHandler relUATHandler = null;
	
	public static ReleaseUATHandler getInstance()  throws Exception
	{
		if(relUATHandler == null)
		{
			relUATHandler = new ReleaseUATHandler();
		}
		return relUATHandler;
	}
}
