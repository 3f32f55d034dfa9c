/*
 * Declares the contract for running an entity's lifecycle over one move between two node entity
 * IDs. The before and during phases and their test counterparts take source, target and entity
 * data and may throw, while the after phase receives only the entity data.
 */
package com.calvodex.servicedesk.lifecycle;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

public interface LifeCycleInstance {

	public Boolean hasLifeCycle();
	
	public void executeBefore(Long sourceNodeEntityID, Long targetNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException;
	
	public void executeDuring(Long sourceNodeEntityID, Long targetNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException;

	public void executeAfter(EntityData entityData);
	
	public Boolean testBeforeConditions(Long sourceNodeEntityID, Long targetNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException;
	
	public Boolean testDuringConditions(Long sourceNodeEntityID, Long targetNodeEntityID, EntityData entityData) throws ServiceDeskException, SDPAPIException;
}
