/*
 * Base type for release entity listeners: subclasses must supply beforeDBEvent and afterDBEvent
 * for entity events, while handleWFPostActivities and the DataObject form of beforeDBEvent do
 * nothing unless overridden.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Logger;

public abstract class ReleaseBaseListener 
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseBaseListener.class.getName());
	public abstract void beforeDBEvent(EntityEvent event) throws Exception;
	
	public void handleWFPostActivities(EntityEvent event) throws Exception{}
	
	public abstract void afterDBEvent(EntityEvent event) throws Exception;
	
	public void beforeDBEvent(DataObject dobj, APIRequest apiRequest) throws Exception{}
}
