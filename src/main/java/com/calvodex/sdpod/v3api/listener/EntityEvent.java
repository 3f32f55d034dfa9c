package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Map;

/**
 * What a listener is told: the request, the kind of change, the entity's data before (read-only)
 * and after, and the fields that changed.
 */
public class EntityEvent {

	public final APIRequest request;
	public EntityBeanObject new_beanobj;
	public final EntityBeanObject old_ro_beanobj;
	public Map<String, FieldDiff> differingValues;
	public boolean deleteSuccess;
	private final EventType type;
	private final Entity entity;
	private EntityMessages entityMessages = new EntityMessages();

	public EntityEvent(APIRequest request, EventType type, Entity entity, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues) {
		this.request = request;
		this.type = type;
		this.entity = entity;
		this.old_ro_beanobj = oldBean;
		this.new_beanobj = newBean;
		this.differingValues = differingValues;
	}

	public EventType getType() {
		return type;
	}

	public Entity getEntity() {
		return entity;
	}

	public NavigationInfo getNavigationInfo() {
		return request == null ? null : request.navigationInfo;
	}

	public boolean isMarkedAsDeleted() {
		return type == EventType.MARKED_AS_DELETED;
	}

	public boolean isDeleteSuccess() {
		return deleteSuccess;
	}

	/**
	 * The messages the call answers for this entity.
	 */
	public EntityMessages getEntityMessages() {
		return entityMessages;
	}

	public void setEntityMessages(EntityMessages entityMessages) {
		this.entityMessages = entityMessages;
	}
}
