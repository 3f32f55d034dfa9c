/*
 * Guards the links between a task template and a project template or milestone template. A request
 * with navigation info cannot update such a link. A top-level add may name at most one of
 * project_template and milestone_template, and must not repeat an existing ProjectTaskTemplate row
 * for that pair. The parent TaskTemplateValidator validation runs last, for every request that
 * passed these checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;
import java.util.Map;

public class ProjectTaskTemplateValidator extends TaskTemplateValidator{

	public ProjectTaskTemplateValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if(apiRequest.navigationInfo!=null){
			if(apiRequest.operation ==EntityOperation.UPDATE){
				// Updates made through a nested path are refused outright, and the bean's tracked
				// keys are passed to the error.
				throw new SDPAPIException(4014,currentBean.getTrackedJSONKeys());
			}	
		}
		else{
			if(apiRequest.operation ==EntityOperation.ADD){
				// The task template id is the key that both uniqueness queries share.
				Long taskTemplateId = currentBean.getEntityBeanObject("task_template").getId();
				// Naming both templates fails with 4001. Naming neither passes this check, and
				// checkUnique then runs no query.
				if (currentBean.has("project_template") && currentBean.has("milestone_template")) {
					throw new SDPAPIException(4001);
				}
				checkUnique(currentBean,taskTemplateId);
			}
		}
		// Nested adds reach this line without either check.
		return super.validate(diff, currentBean, apiRequest);
	}
	
	/**
	 * Looks for an existing ProjectTaskTemplate row with the same template pair and throws 4008,
	 * naming both fields, when one is found.
	 */
	protected void checkUnique(EntityBeanObject currentBean,Long taskTemplateId) throws Exception{
		if (currentBean.has("project_template")) {
			Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"),currentBean.getEntityBeanObject("project_template").getId(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, QueryConstants.EQUAL));
			// Only rows with a null MILESTONETEMPLATEID count, so a row that also carries a
			// milestone template does not block a direct project link.
			criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"),null, QueryConstants.EQUAL));
			if (!DataAccessUtil.getInstance().get("ProjectTaskTemplate", criteria).isEmpty()) {
				throw new SDPAPIException(4008, Arrays.asList("task_template","project_template"));
			}
		}
		if (currentBean.has("milestone_template")) {
			// The milestone check matches on the milestone and task template only;
			// PROJECTTEMPLATEID plays no part.
			Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"),currentBean.getEntityBeanObject("milestone_template").getId(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, QueryConstants.EQUAL));
			if (!DataAccessUtil.getInstance().get("ProjectTaskTemplate", criteria).isEmpty()) {
				throw new SDPAPIException(4008, Arrays.asList("task_template","milestone_template"));
			}

		}
		
	}

}
