/*
 * Serves project template members through a cached entity handler. When users are offered for the
 * "user" field, existing members of the template are excluded, and under an MSP license the
 * choices are also restricted. List queries gain member columns and joins, metadata gains site
 * info and drops the project_template field, and user child fields are filtered. History shows the
 * member's user name and gives the members field a localized label when it has none.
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

    public ProjectTemplateMemberHandler(Entity entity) {
        super(entity);
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        if(referringField.getName().equals("user")) {
            // The template id comes from the grandparent when the request is nested one level
            // deeper, and otherwise from the parent.
            Long projectTemplateID = apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
            baseCrit = baseCrit.and(MemberUtil.getInstance().criteriaToExcludeExistingMembers(this.entity, projectTemplateID, "project_template", "user"));
            // Under an MSP license, the choices are also limited to users the MSP utility allows
            // for this template.
            if(ServiceDeskUtil.isMSPLicense()) {
                baseCrit = baseCrit.and(MSPFactory.getMSPDeskUtil().getAllowedProjectTemplateMembersCriteria(projectTemplateID));
            }
            return baseCrit;
        }
        // Fields other than "user" keep the base criteria unchanged.
        return baseCrit;
    }

    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        // Member columns and joins on ProjectTemplateMembers are added to every list query.
        MemberUtil.getInstance().addSelectColumnsForMembers(query);
        MemberUtil.getInstance().addJoinsForMemberTable(query, "ProjectTemplateMembers");
        return query;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject fields = metaInfo.getJSONObject("fields");
        // Site metadata is added to the field definitions using the "/project_templates" path.
        MemberUtil.getInstance().addSiteMetaInfo(fields, "/project_templates");
        return metaInfo;
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // For the user field, only child fields accepted by MemberUtil are included.
        if(f.getName().equals("user")) {
            return MemberUtil.getInstance().isChildFieldForUser(childfield.getName());
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // The project_template field is always left out of the metadata, on top of the parent's
        // rules.
        return super.includeFieldInMetainfo(field, inputData, parentInfo) && !field.getName().equals("project_template");
    }

    @Override
    protected String getPrimaryFieldValue(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        // The primary value is the user name for the first row's USERID, whatever the diffs
        // contain.
        Long userId = (Long) dataObject.getFirstValue("ProjectTemplateMembers", "USERID");
        return ServiceDeskUtil.getInstance().getUserName(userId);
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject fieldJSON = super.transformHistoryDiffJson(histDiff).getJSONObject("field");
        // A "members" field without a display name gets the localized project-members label.
        if("members".equals(fieldJSON.getString("name")) && !fieldJSON.has("display_name")) {
            fieldJSON.put("display_name", SDPAPIUtil.getI18NString("sdp.project.projectmembers"));
        }
        return histDiff;
    }
}
