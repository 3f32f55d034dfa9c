/*
 * Resolves rule variable paths by removing a leading "cm_fields." prefix before the parent field
 * lookup, so "cm_fields.price" is looked up as "price".
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class DynamicEntityRuleValidator extends EntityRuleValidator
{
	public DynamicEntityRuleValidator(Entity entity,EntityBeanObject beanObject, String ruleContext)
	{
		super(entity, beanObject,ruleContext);
	}
	@Override
	protected Field getFieldForXPath(String varName)
	{
		if(varName.startsWith("cm_fields."))
		{
			// Only the first occurrence is removed; the escaped dot matches a literal dot.
			varName = varName.replaceFirst("cm_fields\\.", "");
		}
		return super.getFieldForXPath(varName);
	}
}
