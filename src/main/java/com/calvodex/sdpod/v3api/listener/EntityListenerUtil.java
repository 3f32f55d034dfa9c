package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Map;

/**
 * The events that the entity listeners and signals are told of, for changes made outside a
 * handler's own write.
 */
public class EntityListenerUtil
{
	/**
	 * The event of the request's entity: an add without an old bean, a delete without a new one,
	 * else an update; its messages, when given, are the ones listeners report to.
	 */
	public static EntityEvent getEntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EntityMessages entityMessages)
	{
		EventType type = oldBean == null ? EventType.ADD : newBean == null ? EventType.DELETE : EventType.UPDATE;
		EntityEvent event = new EntityEvent(request, type, request.entity, oldBean, newBean, differingValues);
		if (entityMessages != null)
		{
			event.setEntityMessages(entityMessages);
		}
		return event;
	}
}
