/*
 * Release handler that adds nothing to ReleaseBaseHandler's behaviour; getInstance creates one
 * shared instance on its first call and returns that instance afterwards.
 */
package com.calvodex.servicedesk.release.handler;

import java.util.logging.Logger;

public class ReleaseTestingHandler extends ReleaseBaseHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseTestingHandler.class.getName());

	private static ReleaseTestingHandler releaseTestingHandler=null;
	
	public static ReleaseTestingHandler getInstance()  throws Exception
	{
		if(releaseTestingHandler == null)
		{
			releaseTestingHandler = new ReleaseTestingHandler();
		}
		return releaseTestingHandler;
	}
}
