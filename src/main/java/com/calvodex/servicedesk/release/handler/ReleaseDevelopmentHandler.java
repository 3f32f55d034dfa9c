/*
 * Inherits all behaviour from ReleaseBaseHandler and only keeps one lazily built instance, which
 * getInstance creates when none exists and otherwise returns unchanged.
 */
package com.calvodex.servicedesk.release.handler;

import java.util.logging.Logger;

public class ReleaseDevelopmentHandler extends ReleaseBaseHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseDevelopmentHandler.class.getName());
	
    private static ReleaseDevelopmentHandler releaseDevHandler = null;

    public static ReleaseDevelopmentHandler getInstance() throws Exception
    {

        if(releaseDevHandler == null)
        {
            releaseDevHandler = new ReleaseDevelopmentHandler();
        }

        return releaseDevHandler;
    }

}
