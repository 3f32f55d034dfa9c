/*
 * Handles admin access to project templates and the entities nested in them, such as milestone
 * templates, task templates, members and media. Authorization adds an SDAdmin-only gate for media
 * directly under a template before the admin checks run. History entries take their primary value
 * from the changed title, name or member user. During bulk web-client adds of task templates or
 * members, the resolved template id is cached on the request, so later items reuse it.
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

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Media with no grandparent in the navigation sits directly under a template and is
		// refused to users without the SDAdmin role.
		if (apiRequest.entity.getName().equals("media") && apiRequest.navigationInfo.getGrandParentInfo() == null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return false;
		}
		boolean isAuthorized = super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
		return isAuthorized;
	}

    @Override
    protected String getPrimaryFieldValue(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        if (navigationInfo != null) {
            Entity refEntity = navigationInfo.getRefField().getRefEntity();
            String refEntityName = refEntity.getName();
            // The first diff matching the referenced entity wins. Milestone templates use title
            // and task_template descendants use name; members use a non-null user id resolved to a
            // user name. With no match, or no navigation info, the parent's value is used.
            for(FieldDiff diff : historyDiffValues) {
                if(refEntityName.equals("milestone_template") && diff.getFieldOrColName().equals("title")) {
                    return String.valueOf((Object) diff.getNewValue());
                } else if(refEntity.isDescendantOf(Entity.getByName("task_template")) && diff.getFieldOrColName().equals("name")) {
                    return String.valueOf((Object) diff.getNewValue());
                } else if(refEntityName.equals("project_template_member") && diff.getFieldOrColName().equals("user") && diff.getNewValue() != null) {
                    return String.valueOf(ServiceDeskUtil.getInstance().getUserName((Long) diff.getNewValue()));
                }
			}
        }
        return super.getPrimaryFieldValue(entity, dataObject, historyDiffValues);
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        APIRequest req = APIContext.getAPIRequest();
        // Once an id is stored on the request, it is returned without calling the parent lookup.
        if (req != null && req.getTransientValue("projectTemplateId")!=null) {
            return Long.valueOf(req.getTransientValue("projectTemplateId").toString());
        }
        Long projectTemplateId =  super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        // The id is cached only for project_task_template or project_template_member references in
        // bulk ADD requests from the web client.
        if (("project_task_template".equals(referringEntity.getName()) || "project_template_member".equals(referringEntity.getName())) && req != null && req.isBulkOperation() && SDPAPIUtil.fromWebClient(req) && req.operation == EntityOperation.ADD) {
            req.setTransientValue("projectTemplateId", projectTemplateId);
        }
        return projectTemplateId;
    }

    protected boolean isNewUDFFlow() {
        return true;
    }

    /**
     * UDF loading for templates also covers the "project" entity.
     */
    protected String getAdditionalEntitiesForUDFLoading() {
        return "project";
    }
}
