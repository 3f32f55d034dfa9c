/*
 * Rejects any change to stop_timer on a status that StatusUtil reports as a default status, with
 * error 4001 naming stop_timer. Every other request, including one with a null diff, goes straight
 * to the superclass validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.Map;

public class StatusValidator extends DefaultEntityValidator 
{

	public StatusValidator(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		if(diff!=null && diff.containsKey("stop_timer")) {
			StatusBean statusBean = (StatusBean) currentBean;
			if(StatusUtil.getInstance().isDefaultStatus(statusBean.getStatusID())) {
				throw new SDPAPIException(4001, "stop_timer");
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}

}
