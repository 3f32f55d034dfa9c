/*
 * Handles API requests for project templates and their sub-entities. It blocks non-administrators
 * from media requests that have no grandparent entity. It picks the display name for history
 * records from the changed fields of milestone, task or member sub-entities. It also resolves the
 * referenced project template id, which bulk add requests can cache on the request as the
 * transient value "projectTemplateId".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTemplateHandler extends AdminEntityHandler {

	public ProjectTemplateHandler(Entity entity) {
		super(entity);
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// media requests without a grandparent entity are allowed only for administrators
		if(apiRequest.entity.getName().equals("media") && (apiRequest.navigationInfo.getGrandParentInfo()==null) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			return false;
		}
		// Requests that pass the media check go to the base handler's role check unchanged.
		boolean isAuthorized=super.isAuthorized(info,definedRoles, eob,apiRequest);
		return isAuthorized;
	}

	/**
	 * The diffs are scanned in order, and the new value of the first one that matches the
	 * referenced entity is returned. That is title for milestone_template, name for any
	 * task_template descendant, or a non-null user for project_template_member. With no navigation
	 * context or no match, the base name lookup is used.
	 */
	protected String getNameFieldValueForEntity(Entity entity,DataObject dataObject,List<FieldDiff> historyDiffValues)throws Exception{
		NavigationInfo navigationInfo=APIContext.getNavigationInfo();
		if(navigationInfo!=null){
			Entity refEntity=navigationInfo.getRefField().getRefEntity();
			String refEntityName=refEntity.getName();
			for(FieldDiff diff:historyDiffValues){
				if(refEntityName.equals("milestone_template") && diff.getFieldOrColName().equals("title")){
					return  String.valueOf(diff.getNewValue());
				}
				if(refEntity.isDescendantOf(Entity.getByName("task_template")) && diff.getFieldOrColName().equals("name")){
					return  String.valueOf(diff.getNewValue());
				}
				if(refEntityName.equals("project_template_member") && diff.getFieldOrColName().equals("user") && diff.getNewValue()!=null){
					// The new value of a user diff is cast to Long and treated as a user id whose
					// name is returned.
					return String.valueOf(ServiceDeskUtil.getInstance().getUserName((Long) diff.getNewValue()));
				}
			}
		}
		return super.getNameFieldValueForEntity(entity,dataObject,historyDiffValues);
	}
		
	public Long checkAllowedValueAndGetID(Entity referringEntity,Field referringField,Long referringEntityId,JSONObject thisEntityJSON,Long currentValueInDB)throws Exception{
		APIRequest req=APIContext.getAPIRequest();
		// Once the id is cached, it is returned before the base allowed-value check runs, so later
		// items in the same request skip that lookup.
		if(req!=null && req.getTransientValue("projectTemplateId")!=null){
			return Long.valueOf(req.getTransientValue("projectTemplateId").toString());
		}
		Long projectTemplateId=super.checkAllowedValueAndGetID(referringEntity,referringField,referringEntityId,thisEntityJSON,currentValueInDB);
		// Caching happens only for project_task_template references in bulk ADD requests that come
		// from the product's own client.
		if("project_task_template".equals(referringEntity.getName()) && req!=null && req.isBulkOperation() && SDPAPIUtil.isRequestFromOurOwnClient(req) && req.operation==EntityOperation.ADD){ // cache the resolved id for the rest of the bulk add
			req.setTransientValue("projectTemplateId",projectTemplateId);
		}
		return projectTemplateId;
	}

	protected boolean isNewUDFFlow() {
		return true;
	}
}
