/*
 * Sends each before and after database event to the DowntimeModuleInterface implementation
 * registered under the event entity's name in getDowntimesImpl.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;

public class DowntimeListener implements EntityListener
{
	
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		((DowntimeModuleInterface)DowntimeModuleInterface.getDowntimesImpl().get(event.getEntity().getName())).afterDBEvent(event);
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		((DowntimeModuleInterface)DowntimeModuleInterface.getDowntimesImpl().get(event.getEntity().getName())).beforeDBEvent(event);	
	}
	

}
