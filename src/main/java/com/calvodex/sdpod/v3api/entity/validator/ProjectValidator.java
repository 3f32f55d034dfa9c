/*
 * Prepares a project bean before save. preProcess copies scheduled_end_time into
 * projected_end_time when the caller gave no projected end, passes a changed site on to the
 * project's tasks, and then hands the old and current beans to the close handling.
 * validateAndPreProcess, when adding a project from a template, merges the template into the new
 * bean before the parent processing runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.Map;

import org.json.JSONObject;

public class ProjectValidator extends DefaultEntityValidator {

	public ProjectValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = apiRequest.operation;

		EntityBeanObject oldBean = null;
		// oldBean stays null when the request has no auth info, and handleClose then receives
		// null.
		if (apiRequest.authInfo != null) {
			oldBean = apiRequest.authInfo.oldBean;
		}		if (!currentBean.isUserGivenField("projected_end_time") && currentBean.optJSONObject("projected_end_time") == null && currentBean.optJSONObject("scheduled_end_time") != null) {
			Object end_time = currentBean.optJSONObject("scheduled_end_time");
			currentBean.put("projected_end_time", end_time);
			// On update the copied value is also recorded in the diff as a change from null; on
			// add no diff entry is written.
			if(operation.equals(EntityOperation.UPDATE)){
				diff.put("projected_end_time", new FieldDiff("projected_end_time", null, end_time));
			}
		}
		// The site cascade applies only to the "project" entity, and it casts the new site value
		// to Long.
		if (entity.getName().equals("project") && operation.equals(EntityOperation.UPDATE) && diff.containsKey("site")) {
			ProjectUtil.getInstance().updateProjectTasksSite(currentBean.getId(), (Long)diff.get("site").getNewValue());
		}
		//Closing handling is done here
		com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().handleClose(oldBean, currentBean);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		EntityOperation operationName = APIContext.getAPIRequest().operation;
		JSONObject projectTemplate = newBean.optJSONObject("template");
		// The template is merged first, so the parent processing sees the bean with the template's
		// fields included.
		if (entity.getName().equals("project") && operationName.equals(EntityOperation.ADD)&& projectTemplate!=null&&projectTemplate!=JSONObject.NULL) {
			com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().addFromTemplate(newBean,((EntityBeanObject) projectTemplate).getId(),"project_template");
		}
		super.validateAndPreProcess(oldBean, newBean);
		
	}
	
}
