package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import org.json.JSONObject;

/**
 * Where a sub-entity stands in a path: under which parent entity and id, through which field of
 * the parent, and under which grand-parent. "/requests/4/notes" gives the parent request 4 and
 * the request's field "notes".
 */
public class NavigationInfo implements Cloneable {

	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	private final NavigationInfo grandParentInfo;
	private EntityBeanObject parentBean;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	/**
	 * The parent's field through which the sub-entity is reached.
	 */
	public Field getRefField() {
		return refField;
	}

	public NavigationInfo getGrandParentInfo() {
		return grandParentInfo;
	}

	/**
	 * The parent's data, read through the parent's handler on first use unless it was set: a read
	 * of the parent made within the server, which its handler serves as a call of its own.
	 */
	public EntityBeanObject getParentBean() {
		if (parentBean == null && parentEntity != null && parentId != null) {
			APIContext.setAPIrequest(APIRequest.getInstance(new InputData(new JSONObject(), parentEntity, parentId), null, true, EntityOperation.GET));
			try {
				parentBean = ((PreDefaultEntityHandler) parentEntity.getHandlerInstance()).get(parentId);
			} catch (Exception e) {
				throw new IllegalStateException("Parent " + parentEntity.getName() + " " + parentId + " could not be read", e);
			} finally {
				APIContext.removeAPIRequest();
			}
		}
		return parentBean;
	}

	/**
	 * The parent's data when it has been read or set already; null otherwise (nothing is read).
	 */
	public EntityBeanObject getParentBeanIfRead() {
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
	}

	/**
	 * The id the path gives for the entity of that name, among the parents; null when the path
	 * does not go through it.
	 */
	public Long getEntityIdInPath(String entityName) {
		for (NavigationInfo info = this; info != null; info = info.grandParentInfo) {
			if (info.parentEntity != null && info.parentEntity.getName().equals(entityName)) {
				return info.parentId;
			}
		}
		return null;
	}

	public boolean isEntityInPath(String entityName) {
		for (NavigationInfo info = this; info != null; info = info.grandParentInfo) {
			if (info.parentEntity != null && info.parentEntity.getName().equals(entityName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The path up to the sub-entity: "/requests/4/notes".
	 */
	public String getPath() {
		String prefix = grandParentInfo == null ? parentEntity.getPath() : grandParentInfo.getPath();
		return prefix + "/" + parentId + "/" + refField.getName();
	}

	/**
	 * A copy of the same place (the parents are shared), kept as it is while the request's own
	 * navigation info is changed.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getPath();
	}
}
