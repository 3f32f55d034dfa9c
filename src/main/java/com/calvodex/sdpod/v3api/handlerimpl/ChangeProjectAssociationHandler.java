/*
 * Handles the entity that links changes to projects. When associations are listed, each
 * association's project object is swapped for a richer project record. That record comes from one
 * project list call restricted to the linked ids and to a fixed field set. Authorization always
 * needs a project license. Under a change parent it also checks the user type, project-tab access
 * and edit permissions. For non-link requests it delegates edits to the project handler and
 * records whether the link was initiated from the project side. Listing queries and project
 * allowed-value lookups are narrowed by the project list criteria from ProjectPermissionUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeProjectAssociationHandler extends DefaultEntityHandler {

	public ChangeProjectAssociationHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo)
			throws Exception {
		JSONArray associationArray  = super.converToJSONArray(apiRequest, query, listInfo);
		// Ids keep association order, so ids[i] belongs to associationArray[i].
		Long[] ids = new Long[associationArray.length()];
		for (int i=0;i<associationArray.length();i++) {
			JSONObject association = associationArray.getJSONObject(i);
			ids[i]=association.getJSONObject("project").getLong("id");
		}
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "id");
		searchRule.put("value", ids);
		searchRule.put("condition", "in");
		// Only these project fields are requested; they become the embedded project object
		// wherever a match is found.
		String[] fields = {"id","title","status","owner","scheduled_start_time","scheduled_end_time","task_completed","task_count","milestone_count","milestone_completed"};
		JSONArray fieldsReq = new JSONArray(fields);
		JSONObject reqListInfo = new JSONObject();
		// row_count equals the number of associations, so a single page can return every linked
		// project.
		reqListInfo.put("row_count", associationArray.length());
		reqListInfo.put("search_criteria", searchRule);
		reqListInfo.put("fields_required", fieldsReq);
		APIRequest listProject = SDPAPIUtil.invokeListAPICall("project", reqListInfo, null, apiRequest.userId, Boolean.valueOf(true),Boolean.valueOf(false));
		JSONArray projectArray = listProject.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");	
		// Projects are indexed by the string form of their id; for example, projects 5 and 9 give
		// keys "5" and "9" for the lookup below.
		JSONObject projectsMap = new JSONObject();
		for(int i=0; i<projectArray.length(); i++) {
			JSONObject project = projectArray.getJSONObject(i);
			String projectId = project.getString("id");
			projectsMap.put(projectId, project);
		}
		for(int i=0; i<associationArray.length(); i++) {
			JSONObject item = associationArray.getJSONObject(i);
			String projectId = item.getJSONObject("project").getString("id");
			// An association whose project was not returned by the list call keeps its original
			// project object.
			if(projectsMap.has(projectId)) {
				item.put("project", projectsMap.get(projectId));
			}
		}
		return associationArray;
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}

		String parentEntityName = info.isFromLinks() ? info.parentInfo.getParentEntity().getName()
				: apiRequest.navigationInfo.getParentEntity().getName();
		Boolean isAuthorized = Boolean.TRUE;
		EntityOperation operation = info.originalEntityOperation;
		boolean isEdit = !EntityOperation.GET.equals(operation);
		// The license check comes before the parent check, so it applies to every request that
		// does not skip authorization.
		if (!SDPAPIUtil.validateLicenseForEntity("project")) {
			return false;
		} 
		if (parentEntityName.equals("change")) {

			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			String userType = sdUtil.getUserType();
			// Only a Technician, or a Requester when project association is shown to requesters,
			// who can also view the Projects tab, gets past here; anyone else is denied.
			if (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()
					&& (("Technician".equals(userType))
							|| ("Requester".equals(userType) && sdUtil.showProjAssociationtoRequester()))) {
				// Through links, an edit needs the EditProject permission, while a read needs
				// nothing beyond the superclass check.
				if (info.isFromLinks()) {
					if (isEdit) {
						isAuthorized = isAuthorized
								&& ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", null, null,
										null);
					}
				} else {		
					
					if (isEdit) {
						Long projectId = null;
						EntityOperation projectOperation = EntityOperation.UPDATE;
						// A DELETE takes the project id from the existing record in eob; other
						// edits take it from the request body.
						if (operation.equals(EntityOperation.DELETE)) {
							projectId = eob.getJSONObject("project").getLong("id");
						} else {
							projectId = apiRequest.inputData.getCurrentBeanObject().getJSONObject("project").getLong("id");
						}				
						InputData inputData = new InputData(Entity.getByName("project"));
						inputData.setEntityId(projectId);
						// A separate UPDATE request for that project is built so the project
						// handler can judge it with its own rules.
						APIRequest projectApirequest = APIRequest.getInstance(inputData, apiRequest.navigationInfo, false,
								projectOperation);
						AuthInfo projectInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName("project"),
								projectOperation, apiRequest.navigationInfo, null, Boolean.FALSE);
						EntityHandler handler = (EntityHandler)Entity.getByName("project").getHandlerInstance();
						isAuthorized = isAuthorized
								&& ((ProjectHandler)handler).isAuthorized(projectInfo, definedRoles, null, projectApirequest);
					}	
					Boolean isProjectInitiated = Boolean.FALSE;
					// GET is true only when the given search rule's string form equals that of the
					// rule built from initiated_by and "project", and false when no rule is given.
					// ADD and DELETE read initiated_by from eob. Any other operation stays false.
					switch (operation) {
			  	  	    case GET:
			  	  	    {
			  	  	         JSONObject searchRule = RuleParser.getCriteriaObject("initiated_by", "project", 0);
			  	  	         Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchRule)).build();
			  	  	         Rule givenSearchRule = apiRequest.inputData.getListInfo().getSearchRule();
			  	  	         isProjectInitiated = givenSearchRule == null ? Boolean.FALSE.booleanValue() : givenSearchRule.toString().equals(rule.toString());
			  	  	         break;
			  	  	    }
			  	  	    case ADD:
			  	  	    case DELETE:
			  	  	    {
			  	  	    	isProjectInitiated = eob.getString("initiated_by").equals("project");
			  		    	break;
			  	  	    }
			  	  	    default:
			  	  	    	break;
			  	  	}
					// Stores the result on the request as a transient value, so later steps in the
					// same request can read it.
					apiRequest.setTransientValue("IS_PROJECT_INITIATED", isProjectInitiated);
				}
			} else {
				// Denies outright without consulting the superclass.
				return false;
			}
		}
		return isAuthorized && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Scoping criteria are added after the superclass scoping and ANDed with any existing
		// criteria, or set alone when there are none.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectListCriteria("project_ProjectDetails");
		Criteria originalCrit = query.getCriteria();
		if (originalCrit == null) {
			query.setCriteria(scopingCrit);
		} else {
			query.setCriteria(originalCrit.and(scopingCrit));
		}
	}

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id, Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join>joins, APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // Only project lookups are narrowed; other referenced entities keep the superclass
        // criteria.
        if(!referEnt.getName().equals("project")) {
            return crit;
        } 
        // The criteria for allowed values use "ProjectDetails", while query scoping uses
        // "project_ProjectDetails".
        Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails"); 
        if(crit==null) {
            return scopingCrit;
        } 
        crit = crit.and(scopingCrit);
        return crit ;
    }
}
