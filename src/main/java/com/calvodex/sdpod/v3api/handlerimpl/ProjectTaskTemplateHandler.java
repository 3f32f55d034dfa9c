/*
 * Manages task templates that belong to a project template, either directly or through a milestone
 * template. On association it stamps PROJECTTEMPLATEID on the ProjectTaskTemplate row. Allowed
 * values for the task_template field are limited to general and project module templates, and
 * association listings leave out templates already linked to the same parent. Inline image sources
 * in the description are rewritten to start at their task_templates segment, and the updated
 * description is saved back.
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
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.project_template.util.MilestoneTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProjectTaskTemplateHandler extends TaskTemplateHandler
{
	public ProjectTaskTemplateHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The base association runs first. When the parent is a milestone template, the project
	 * template id comes from the transient value "associatedProjectTemplateId" or is looked up
	 * from the milestone, so the ProjectTaskTemplate row also carries the project template id.
	 */
	protected void handleTemplateAssociation(DataObject dob,NavigationInfo info, EntityBeanObject currentBean)throws Exception{
		super.handleTemplateAssociation(dob,info, currentBean);
		if(getParentTemplateFieldName(currentBean).equals("milestone_template")){
			APIRequest req=APIContext.getAPIRequest();
			Long projectId=(Long) req.getTransientValue("associatedProjectTemplateId");
			if(projectId==null){
				projectId=MilestoneTemplateUtil.getInstance().getAssociatedProjectTemplateId(currentBean.getEntityBeanObject("milestone_template").getId());
				// Only bulk requests from the product's own client cache the looked-up id. Other
				// requests repeat the lookup on every call.
				if(req.isBulkOperation() && SDPAPIUtil.isRequestFromOurOwnClient(req)){
					req.setTransientValue("associatedProjectTemplateId",projectId);
				}
			}
			dob.set("ProjectTaskTemplate","PROJECTTEMPLATEID",projectId);
		}
	}

	/**
	 * Only the task_template field is customised here; every other field uses the base criteria.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception{
		String field=referringField.getName();
		NavigationInfo navigationInfo=apiRequest.navigationInfo;
		if("task_template".equals(field)){
			Criteria criteria = new Criteria(Column.getColumn("TaskTemplateDetails","ENTITY"),getAllowedTemplateModules(apiRequest,referEnt),QueryConstants.IN);
			// For an allowed_values association listing with a grandparent, a NOT IN subquery
			// selects the referring column from rows whose parent column equals that parent's id.
			// For example, listing for project template 5 leaves out task templates already on
			// ProjectTaskTemplate rows with parent id 5 and a null MILESTONETEMPLATEID.
			if(isAssociationOperation && "allowed_values".equals(apiRequest.convenienceOperationName) && navigationInfo.getGrandParentInfo()!=null){
				navigationInfo=navigationInfo.getGrandParentInfo();
				SelectQuery subQuery=new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
				subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(),referringField.getColumnName()));
				Criteria parentCrit=new Criteria(Column.getColumn("ProjectTaskTemplate",navigationInfo.getParentEntity().getIdentifierField().getColumnName()),navigationInfo.getParentId(), QueryConstants.EQUAL);
				if(navigationInfo.getParentEntity().getName().equals("project_template"))parentCrit=parentCrit.and(new Criteria(Column.getColumn("ProjectTaskTemplate","MILESTONETEMPLATEID"),null,QueryConstants.EQUAL));//this condition is added to avoid listing the tasks of milestones that are created under the project templates
				subQuery.setCriteria(parentCrit);
				// Helpdesk criteria are applied to the subquery as well, so the exclusion list is
				// built under the same helpdesk restriction.
				MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
				DerivedColumn derivedColumn = new DerivedColumn(referringField.getColumnName(),subQuery);
				criteria = criteria.and(new Criteria(Column.getColumn("TaskTemplateDetails",referringField.getColumnName()),derivedColumn,QueryConstants.NOT_IN));
			}
			// The incoming criteria may be null, in which case only the module and exclusion
			// criteria are returned.
			return cri==null?criteria:cri.and(criteria);
		}
		return super.modifyCriteriaForReferEntityAllowedValues(cri,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest);
	}

	/**
	 * A null bean, or one with a null milestone_template, is treated as belonging directly to a
	 * project template.
	 */
	public String getParentTemplateFieldName(EntityBeanObject bean){
		if(bean!=null && !bean.isNull("milestone_template")) {
			return "milestone_template";
		}
		else {
			return "project_template";
		}
	}

	/**
	 * Tasks directly under a project template always get index 1 without a lookup. Other parents
	 * use the base index calculation.
	 */
	protected Long getNextTaskIndex(Entity parentEntity, Long templateId) throws Exception {
		if(parentEntity.getName().equals("project_template")){
			return 1L;
		}
		return super.getNextTaskIndex(parentEntity,templateId);
	}

	protected String[] getAllowedTemplateModules(APIRequest apiRequest,Entity referringEntity){
		return new String[]{"general","project"};
	}
	/**
	 * Detail images of a ProjectTaskTemplate are linked through TEMPLATEID rather than the base
	 * column.
	 */
	public String getParentColumnName(Field identifierField,String parentTable,String childTable){
		if(parentTable.equals("ProjectTaskTemplate") && childTable.equals("TaskTemplateDetailImages")){
			return "TEMPLATEID";
		}
		return super.getParentColumnName(identifierField,parentTable,childTable);
	}

	protected void markAssociatedFilesAsDeleted(Long id,Entity entity)throws Exception{
		// Do Nothing
		return ;
	}

	/**
	 * The passed entityId is replaced by TEMPLATEID from the DataObject before the base media
	 * processing, so the base call works with the template id.
	 */
	protected void processInlineMediaFiles(EntityBeanObject entityJSON,Long entityId,DataObject dobj,APIRequest apiRequest,Map<String, FieldDiff> fieldDiff)throws Exception{
		if(!entityJSON.has("description")) return ;
		entityId = new Long(String.valueOf(dobj.getFirstValue("ProjectTaskTemplate","TEMPLATEID")));
		super.processInlineMediaFiles(entityJSON,entityId,dobj,apiRequest,fieldDiff);
		String desc = entityJSON.optString("description");
		// A description that is empty after base processing is left as is and nothing is saved.
		if (desc == null || desc.equals("")) return;
		Document htmlDoc = Jsoup.parse(desc);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		if(imageElements.isEmpty()) return ;
		String correctedSrc=null;
		for(Element image:imageElements){
			String imageSrc = image.attr("src");
			// Only sources under /api/v3 that contain a /task_templates segment are rewritten so that
			// they start at that segment. For example, "/api/v3/project_templates/1/task_templates/2/x.png" becomes
			// "/api/v3/task_templates/2/x.png".
			if(!imageSrc.startsWith("/api/v3") || imageSrc.indexOf("/task_templates")<0) continue;
			correctedSrc = "/api/v3"+imageSrc.substring(imageSrc.indexOf("/task_templates"));
			// String.replace swaps every occurrence of the source text anywhere in the
			// description, not only inside this src attribute.
			desc = desc.replace(imageSrc,correctedSrc);
		}
		// The rewritten description is written to both the input bean and the TaskTemplateDetails
		// row, then persisted. This happens whenever at least one img tag exists, even if no
		// source was rewritten.
		entityJSON.put("description",desc);
		Row row = dobj.getRow("TaskTemplateDetails");
		row.set("DESCRIPTION", desc);
		dobj.updateRow(row);
		ResourcesUtil.getInstance().update(dobj);
		return ;
	}
}
