/*
 * Release listener whose before- and after-database hooks take no action; afterDBEvent only reads
 * the request's operation. getInstance creates one shared instance on first call and keeps it in a
 * public static field, which other code can also read or reassign.
 */
package com.calvodex.servicedesk.release.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Logger;

public class ReleaseCloseListener extends ReleaseBaseListener
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseCloseListener.class.getName());
	
	public static ReleaseCloseListener releaseClsListener = null;
    
    public static ReleaseCloseListener getInstance()
    {
		if(releaseClsListener == null)
		{
			releaseClsListener = new ReleaseCloseListener();
		}
		return releaseClsListener;
    }
    
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
		EntityOperation operation = event.request.operation;
			
		
	}

}
