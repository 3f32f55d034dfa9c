package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * An entity's data before and after a change, for evaluating rules: a variable stands for the
 * new data's value at its path.
 */
public class EntityDOHolder implements VariableHolder {

	private final Entity entity;
	private final EntityBeanObject oldEntityObject;
	private final EntityBeanObject newEntityObject;

	public EntityDOHolder(Entity entity, EntityBeanObject oldEntityObject, EntityBeanObject newEntityObject) {
		this.entity = entity;
		this.oldEntityObject = oldEntityObject;
		this.newEntityObject = newEntityObject;
	}

	/**
	 * The holder of a module's entity data given as JSON (a module's holder class is made with
	 * this, by its settings' "entity_holder"): each is the module's bean.
	 */
	public EntityDOHolder(Entity entity, org.json.JSONObject oldEntityObject, org.json.JSONObject newEntityObject) {
		this(entity, (EntityBeanObject) oldEntityObject, (EntityBeanObject) newEntityObject);
	}

	public Entity getEntity() {
		return entity;
	}

	public EntityBeanObject getOldEntityObject() {
		return oldEntityObject;
	}

	public EntityBeanObject getNewEntityObject() {
		return newEntityObject;
	}

	@Override
	public BaseType getValue(Variable variable) throws Exception {
		if (newEntityObject == null) {
			return null;
		}
		Object value = APIFrameworkUtil.getValueForXPath(newEntityObject, variable.getName());
		return value == null ? null : BaseType.getBaseType(value);
	}
}
