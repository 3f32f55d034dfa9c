/*
 * Handles the members of a project template, each tied to a user. Allowed-value lookups for the
 * user field leave out users who are already members and, under an MSP license, add that license's
 * member criteria. List queries get the member columns and joins on ProjectTemplateMembers. Meta
 * info adds site details and hides the project_template field, and history records are named by
 * the member's user name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MemberUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProjectTemplateMemberHandler extends CachedEntityHandler {	
	public ProjectTemplateMemberHandler(Entity entity){
		super(entity);
	}
	
	/**
	 * The project template id is the grandparent's parent id when a grandparent exists, otherwise
	 * the direct parent id. baseCrit must be non-null for the user field because and() is called
	 * on it. Other fields get baseCrit back unchanged.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id,Field referringField,JSONObject referEntJSON,ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception{
		if(referringField.getName().equals("user")){
			Long projectTemplateID=apiRequest.navigationInfo.getGrandParentInfo()!=null?apiRequest.navigationInfo.getGrandParentInfo().getParentId():apiRequest.navigationInfo.getParentId();
			baseCrit=baseCrit.and(MemberUtil.getInstance().criteriaToExcludeExistingMembers(entity,projectTemplateID,"project_template","user"));
			if(ServiceDeskUtil.isMSPLicense()){
				baseCrit=baseCrit.and(MSPFactory.getMSPDeskUtil().getAllowedProjectTemplateMembersCriteria(projectTemplateID));
			}
			return baseCrit;
		}
		return baseCrit;
	}

	/**
	 * The incoming query is changed in place and returned, with member columns and joins keyed on
	 * ProjectTemplateMembers.
	 */
	protected SelectQuery modifyListQuery(ListInfo input,SelectQuery query,APIRequest apiRequest)throws Exception{
		MemberUtil.getInstance().addSelectColumnsForMembers(query);
		MemberUtil.getInstance().addJoinsForMemberTable(query,"ProjectTemplateMembers");
		return query;
	}

	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
		JSONObject metaInfo=super.getMetaInfoFor(apiRequest);
		JSONObject fields=metaInfo.getJSONObject("fields");
		MemberUtil.getInstance().addSiteMetaInfo(fields,"/project_templates");
		return metaInfo;	
	}
	protected boolean includeChildFields(Field f,Field childfield, InputData inputData){
		// For the user field, MemberUtil alone decides which child fields are included.
		if(f.getName().equals("user")) return MemberUtil.getInstance().isChildFieldForUser(childfield.getName());
		return super.includeChildFields(f,childfield,inputData);
	}
	protected boolean includeFieldInMetainfo(Field field,InputData inputData,NavigationInfo parentInfo){
		// project_template is always dropped from meta info, even when the base handler would
		// include it.
		return super.includeFieldInMetainfo(field,inputData,parentInfo) && !field.getName().equals("project_template");
	}

	protected String getNameFieldValueForEntity(Entity entity,DataObject dataObject,List<FieldDiff> historyDiffValues)throws Exception{
		// The name always comes from USERID in the row, whatever the history diffs contain.
		Long userId=(Long) dataObject.getFirstValue("ProjectTemplateMembers","USERID");
		return ServiceDeskUtil.getInstance().getUserName(userId);
	}

	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		JSONObject fieldJSON = super.transformHistoryDiffJson(histDiff).getJSONObject("field");
		// A localized display name is added only when the members field has none.
		if("members".equals(fieldJSON.getString("name")) && !fieldJSON.has("display_name")){ 
			fieldJSON.put("display_name",SDPAPIUtil.getI18NString("sdp.project.projectmembers"));
		}
		return histDiff;
	}
}
