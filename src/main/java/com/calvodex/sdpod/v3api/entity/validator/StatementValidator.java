/*
 * Validates statement beans. The superclass first validates and preprocesses the new bean; then
 * the WorkflowUtil instance chosen by the bean's module name runs its statement-specific
 * validation and preprocessing. The internal field check always passes for the module and
 * validated fields.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

public class StatementValidator extends DefaultEntityValidator
{

	public StatementValidator(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		super.validateAndPreProcess(oldBean, newBean);
		// The new bean must carry a module object with a name, since that name selects the
		// WorkflowUtil instance.
		WorkflowUtil.getInstance(((StatementBean) newBean).getModule().getString("name")).validateAndPreprocessStatement((StatementBean)newBean);
	}

	@Override
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) 
			throws SDPAPIException 
	{
		// These two fields skip the superclass's internal field check for every operation.
		if(field.getName().equals("module") || field.getName().equals("validated"))
		{
			return true;
		}
		return super.doInternalFieldCheck(field, oper, currentBean);
	}
}
