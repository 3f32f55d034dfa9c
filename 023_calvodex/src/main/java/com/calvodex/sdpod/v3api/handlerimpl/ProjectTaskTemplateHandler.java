/*
 * Extends the task-template handler for tasks that belong to a project template, either directly
 * or through one of its milestone templates. When a task under a milestone is saved, the handler
 * looks up the milestone's project template id and stores it on the task row. When task templates
 * are offered as allowed values, it limits them to the general and project modules. For
 * association requests, it also hides templates already linked to the same parent. A task placed
 * directly under a project template always gets index 1.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.project_template.util.MilestoneTemplateUtil;

import java.util.ArrayList;

public class ProjectTaskTemplateHandler extends TaskTemplateHandler {

	public ProjectTaskTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void handleTemplateAssociation(DataObject dob, NavigationInfo info, EntityBeanObject currentBean) throws Exception {
		super.handleTemplateAssociation(dob, info, currentBean);

		// getParentTemplateFieldName returns milestone_template only when the bean has that field
		// set, so the lookup below always has a milestone id to resolve.
		if (getParentTemplateFieldName(currentBean).equals("milestone_template")) {
			// To fill ProjectTemplateId column in ProjectTaskTemplate
			Long projectId = MilestoneTemplateUtil.getInstance().getAssociatedProjectTemplateId(currentBean.getEntityBeanObject("milestone_template").getId());
			dob.set("ProjectTaskTemplate", "PROJECTTEMPLATEID", projectId);
		}
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB,
			ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		String field = referringField.getName();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// Only the task_template field is narrowed here; any other referring field goes to the
		// parent class unchanged.
		if ("task_template".equals(field)) {
			Criteria criteria = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), getAllowedTemplateModules(apiRequest, referEnt), QueryConstants.IN);

			// In an allowed_values association call, the grandparent is the template that task
			// templates are being attached to. Its already linked task templates are removed
			// through a NOT IN subquery.
			if (this.isAssociationOperation && "allowed_values".equals(apiRequest.convenienceOperationName)
					&& navigationInfo.getGrandParentInfo() != null) {
				navigationInfo = navigationInfo.getGrandParentInfo();

				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(this.entity.getIdentifierField().getTableName()));
				subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()));

				Criteria parentCrit = new Criteria(Column.getColumn("ProjectTaskTemplate", navigationInfo.getParentEntity().getIdentifierField().getColumnName()), navigationInfo.getParentId(),
						QueryConstants.EQUAL);

				// Under a project template, only rows with a null milestone id are matched, so
				// task templates linked under one of its milestones are not excluded here.
				if (navigationInfo.getParentEntity().getName().equals("project_template")) {
					parentCrit = parentCrit.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), null, QueryConstants.EQUAL));
				}

				subQuery.setCriteria(parentCrit);
				MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);

				DerivedColumn derivedColumn = new DerivedColumn(referringField.getColumnName(), subQuery);
				criteria = criteria.and(new Criteria(Column.getColumn("TaskTemplateDetails", referringField.getColumnName()), derivedColumn, QueryConstants.NOT_IN));
			}

			// A null incoming criteria is replaced by the new one; otherwise the two are ANDed.
			return cri == null ? criteria : cri.and(criteria);
		}
		return super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}

	@Override
	public String getParentTemplateFieldName(EntityBeanObject bean) {
		// A null bean, or one whose milestone_template is null, falls back to project_template.
		if (bean == null) {
			return "project_template";
		}
		return bean.isNull("milestone_template") == false ? "milestone_template" : "project_template";
	}

	@Override
	protected Long getNextTaskIndex(Entity parentEntity, Long templateId) throws Exception {
		if (parentEntity.getName().equals("project_template")) {
			// Directly under a project template, the next index is always 1 rather than the value
			// the parent class would compute.
			return 1l;
		}
		return super.getNextTaskIndex(parentEntity, templateId);
	}

	@Override
	protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) {
		return (new String[] { "general", "project"});
	}
}
