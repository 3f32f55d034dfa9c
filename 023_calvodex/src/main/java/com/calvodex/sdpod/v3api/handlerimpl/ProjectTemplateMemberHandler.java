/*
 * Serves the members of a project template, where each row ties one user to the template. List
 * queries gain the member-table joins and member select columns supplied by MemberUtil. Metadata
 * and child fields are shaped around the user field, and the user picker leaves out users already
 * on the template. The audit name of a member is the user's name, looked up from its USERID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MemberUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProjectTemplateMemberHandler extends CachedEntityHandler {
	public ProjectTemplateMemberHandler(Entity entity) {
		super(entity);
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB,
			APIRequest apiRequest) throws Exception {
		if (referringField.getName().equals("user")) {
			// A grandparent in the navigation means the template sits one level further up, so its
			// id is taken from there; otherwise the direct parent's id is the template id.
			Long projectTemplateID = apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
			return baseCrit.and(MemberUtil.getInstance().criteriaToExcludeExistingMembers(entity, projectTemplateID, "project_template", "user"));
		}
		return baseCrit;
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		MemberUtil.getInstance().addJoinsForMemberTable(query, "ProjectTemplateMembers");
		return query;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		super.addSelectColumnsToSelectQuery(query, input);
		MemberUtil.getInstance().addSelectColumnsForMembers(query);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		MemberUtil.getInstance().addSiteMetaInfo(fields, "/project_templates");
		return metaInfo;
	}

	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		// For the user field, only the child fields that MemberUtil accepts for users are
		// included; every other field keeps the parent class's rule.
		if (f.getName().equals("user")) {
			return MemberUtil.getInstance().isChildFieldForUser(childfield.getName());
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// project_template is dropped from the metadata even when the parent class would include
		// it.
		return super.includeFieldInMetainfo(field, inputData, parentInfo) && !field.getName().equals("project_template");
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// The name comes from the stored USERID; the history diffs passed in are not used here.
		Long userId = (Long) dataObject.getFirstValue("ProjectTemplateMembers", "USERID");
		return ServiceDeskUtil.getInstance().getUserName(userId);
	}
}
