package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accepts the fields of an entity (dotted paths through its reference fields too) in a rule,
 * and each value of a field that isValid accepts.
 */
public class EntityRuleValidator implements RuleValidator {

	protected final Entity entity;
	protected final EntityBeanObject beanObject;
	private final String ruleContext;

	public EntityRuleValidator(Entity entity, EntityBeanObject beanObject) {
		this(entity, beanObject, null);
	}

	public EntityRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		this.entity = entity;
		this.beanObject = beanObject;
		this.ruleContext = ruleContext;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * What the rule is for ("for" of the request input), or null.
	 */
	public String getRuleContext() {
		return ruleContext;
	}

	protected Field getFieldForXPath(String varName) {
		return APIFrameworkUtil.getFieldForXPath(entity, varName);
	}

	@Override
	public boolean isVariableValid(Variable variable) {
		return getFieldForXPath(variable.getName()) != null;
	}

	/**
	 * Each value of an array, and a single value, must be accepted by isValid; null always is.
	 */
	@Override
	public boolean isValueValid(Variable variable, Object value) {
		if (value instanceof JSONArray) {
			for (Object one : (JSONArray) value) {
				if (!isValueValid(variable, one)) {
					return false;
				}
			}
			return true;
		}
		if (value == null || value == JSONObject.NULL) {
			return true;
		}
		return isValid(variable, value.toString());
	}

	/**
	 * Accepts any value; subclasses check it against the field's type.
	 */
	protected boolean isValid(Variable variable, String value) {
		return true;
	}
}
