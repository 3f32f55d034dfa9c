/*
 * Deployment-stage release listener whose before and after hooks do nothing, reached through a
 * shared instance that is created on first use.
 */
package com.calvodex.servicedesk.release.listener;

import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Logger;

public class ReleaseDeploymentListener extends ReleaseBaseListener {

	private static final Logger LOGGER = Logger.getLogger(ReleaseDeploymentListener.class.getName());
	public static ReleaseDeploymentListener releaseDepListener = null;

	/**
	 * Returns the shared instance and creates it on the first call.
	 */
	public static ReleaseDeploymentListener getInstance() {
		if (releaseDepListener == null) {
			releaseDepListener = new ReleaseDeploymentListener();
		}
		return releaseDepListener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
	}

}
