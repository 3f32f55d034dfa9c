/*
 * Adds no behaviour to ReleaseBaseHandler; it only keeps a shared instance that is created on the
 * first getInstance call and returned on every call after that.
 */
package com.calvodex.servicedesk.release.handler;

import java.util.logging.Logger;

public class ReleaseDeploymentHandler extends ReleaseBaseHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseDeploymentHandler.class.getName());

    private static ReleaseDeploymentHandler deploymentHandler = null;

    public static ReleaseDeploymentHandler getInstance() throws Exception
    {
        if(deploymentHandler == null)
        {
            deploymentHandler = new ReleaseDeploymentHandler();
        }

        return deploymentHandler;
    }
}
