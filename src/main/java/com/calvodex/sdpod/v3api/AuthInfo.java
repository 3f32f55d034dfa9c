package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a permission check is about: the entity, the operation asked for, the entity's current
 * data, where it stands (parentInfo and the parent's referring field), and whether the parent
 * must be checked too.
 */
public class AuthInfo {

	public Entity originalEntity;
	public EntityOperation originalEntityOperation;
	/**
	 * The convenience operation checked, or null.
	 */
	public String operationName;
	public EntityBeanObject oldBean;
	public NavigationInfo parentInfo;
	public Field referringField;
	public boolean isGetList;
	public boolean checkParent = true;
	public EntityOperation parentOpertionToCheck;
	/**
	 * Whether the parent is checked for an operation on one of its sub-entities.
	 */
	public boolean childOperation;
	private final boolean fromLinks;

	public AuthInfo(Entity entity, EntityOperation operation) {
		this(entity, operation, false);
	}

	/**
	 * fromLinks: the check is made from the other side of a relationship.
	 */
	public AuthInfo(Entity entity, EntityOperation operation, boolean fromLinks) {
		this.originalEntity = entity;
		this.originalEntityOperation = operation;
		this.fromLinks = fromLinks;
	}

	public boolean isFromLinks() {
		return fromLinks;
	}
}
