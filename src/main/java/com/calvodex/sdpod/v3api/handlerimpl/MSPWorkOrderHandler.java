package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The managed service providers' edition's handler of requests (the registry's edition entry of
 * the request): the help desk's, whose account rules the edition's request bean and validator add.
 */
public class MSPWorkOrderHandler extends WorkOrderHandler
{
	public MSPWorkOrderHandler(Entity entity)
	{
		super(entity);
	}
}
