/*
 * Resolves rule variable paths for relationship instances. When the current URI carries navigation
 * info and the request comes from the destination side, "destination." variables are looked up in
 * the relationship's source module. A failure to resolve the relationship throws
 * IllegalStateException for those variables and is only printed for others. Remaining names lose a
 * leading "udf_fields." prefix before the parent lookup.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;

public class InstanceRelationshipRuleValidator extends DefaultRuleValidator
{
	public InstanceRelationshipRuleValidator(Entity entity,EntityBeanObject beanObject,String ruleType)
	{
		super(entity,beanObject,ruleType);
	}
	
	@Override
	protected Field getFieldForXPath(String varName)
	{
		// when navigated from the destination side, destination fields are resolved from the source module
		URIParseResult uriParseResult = APIContext.getURIContext();
		if(uriParseResult != null && uriParseResult.navigationInfo != null)
		{
			try{
				ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(uriParseResult.navigationInfo);
				Boolean isFromSource = AssociationUtil.getInstance().isSource(bean,uriParseResult.navigationInfo.getRefField());
				if(varName.startsWith("destination.") && !isFromSource)
				{
					return AssociationUtil.getInstance().getFieldFromSourceModule(bean, varName);
				}
			}
			catch(Exception e)
			{
				if(varName.startsWith("destination."))
				{
					throw new IllegalStateException("Unable to resolve relationship for " + varName, e);
				}
				e.printStackTrace();
			}
		}
		if(varName.startsWith("udf_fields."))
		{
			// replaceFirst takes a regex, so the dot matches any character, but the startsWith
			// check above means only the leading prefix is removed, e.g. "udf_fields.txt_a"
			// becomes "txt_a".
			varName = varName.replaceFirst("udf_fields.", "");
		}
		return super.getFieldForXPath(varName);
	}
}
