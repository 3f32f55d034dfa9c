/*
 * Rule validator that accepts a variable only when its name is a key of the meta details given at
 * construction, and also accepts "department.site" when those details contain
 * "site_sys_attribute".
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;

import org.json.JSONObject;

public class SDConfigurationValidator extends  EntityRuleValidator
{
	/**
	 * Set only by the three-argument constructor; the two-argument constructor leaves it null.
	 */
	protected  JSONObject metaDetails = null;
	public SDConfigurationValidator(Entity entity, EntityBeanObject beanObject,JSONObject details)
	{
		super(entity, beanObject);
		metaDetails = details;
	}

	public SDConfigurationValidator(Entity entity, EntityBeanObject beanObject)
	{
		super(entity, beanObject);
	}
	
	// department.site is accepted when the site system attribute is present in the meta details
	public boolean isVariableValid(Variable var) 
	{
		// For example, with details holding only "site_sys_attribute", "department.site" passes
		// through the second check and any other name fails.
		if(metaDetails.has(var.getName()))
		{
			return true;
		}
		if(var.getName().equals("department.site")  && metaDetails.has("site_sys_attribute"))
		{
			return true;
		}
		return false;
	}
		
	
}
