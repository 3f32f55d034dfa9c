/*
 * Handles the many-to-many link between changes and problems. Authorization for links under a
 * change needs a problem license. Requests reached through links are then judged by the change's
 * Planning-stage permission. Other edit requests are judged by the problem handler's own check on
 * the linked problem. When association rows are listed, they are usually replaced by full problem
 * records fetched through the problem list API. Allowed-value lookups are narrowed by the user's
 * site restriction for problems.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeProblemAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ChangeProblemAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	/**
	 * Delegates history to the change planning handler, passing isAssociation through with a fixed
	 * false third argument; entityDO is not used.
	 */
	public void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO)
			throws Exception {
		CMPlanningHandler.getInstance().addHistoryForAssociations(apiRequest, isAssociation,false);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// A request flagged to skip authorization bypasses the license check and the superclass
		// check as well.
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		// The parent comes from the link's parent info when reached through links, otherwise from
		// the request's navigation info.
		String parentEntityName = info.isFromLinks() ? info.parentInfo.getParentEntity().getName()
				: apiRequest.navigationInfo.getParentEntity().getName();
		Boolean isAuthorized = Boolean.TRUE;
		EntityOperation operation = info.originalEntityOperation;
		// Every operation other than GET, such as ADD, UPDATE or DELETE, counts as an edit.
		boolean isEdit = !EntityOperation.GET.equals(operation);
		String entityName=apiRequest.entity.getName();		
		// The extra checks run only under a change parent for this association entity; in any
		// other case isAuthorized stays true and the superclass alone decides.
		if (parentEntityName.equals("change") && (entityName.equals("change_problem_association") || info.originalEntity.getName().equals("change_problem_association"))) {
			if (!SDPAPIUtil.validateLicenseForEntity("problem")) {
				return false;
			}
			if(info.isFromLinks()) {
				 // Permissions are looked up for the change whose id is apiRequest.entityId, at
				 // the Planning stage, and the "edit" or "view" flag of the ACTION table is chosen
				 // by isEdit.
				 Long stageId = ChangeAdminUtil.getInstance().getStageId("Planning");
				 HashMap<String,Hashtable> perm=AccessTheChange.getInstance().getUIPermissionsWithoutStage(null, null, String.valueOf(apiRequest.entityId),stageId, apiRequest.userId);
				 if ((Boolean)perm.get("ACTION").get(isEdit?"edit":"view")) {
					 // The flag is set on the shared info object, so it stays false for anything
					 // that later reads this AuthInfo.
					 info.checkParent=Boolean.FALSE;
					 return super.isAuthorized(info, definedRoles, eob, apiRequest);
				 }
				 return false;
			}else{
			// A non-link GET skips this block, so only the superclass check applies to it.
			if (isEdit) {
				EntityOperation problemOperation = EntityOperation.UPDATE;
				// The request body must carry a problem object with an id; org.json throws
				// JSONException when either is absent.
				Long problemID = apiRequest.inputData.getCurrentBeanObject().getJSONObject("problem").getLong("id");
				InputData inputData = new InputData(Entity.getByName("problem"));
				inputData.setEntityId(problemID);
				// The problem handler is asked whether the user could UPDATE the linked problem,
				// using a separate request built for that problem id.
				APIRequest problemApirequest = APIRequest.getInstance(inputData, apiRequest.navigationInfo, false,problemOperation);
				AuthInfo problemInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName("problem"),problemOperation, apiRequest.navigationInfo, null, Boolean.FALSE);
				EntityHandler handler = (EntityHandler)Entity.getByName("problem").getHandlerInstance();
				isAuthorized = ((ProblemHandler)handler).isAuthorized(problemInfo, definedRoles, null, problemApirequest);
			} 

			}
		}
		return isAuthorized && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Field referringField,Object referEntData,ArrayList<Join>joins,APIRequest apiRequest)throws Exception{
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);
		// Site restrictions for the Problem module are ANDed onto the superclass criteria, or used
		// alone when the superclass returns null.
		Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(apiRequest.userId,"Problem");
		if (crit != null) {
			crit = crit.and(siteCriteria);
			} else {
			crit = siteCriteria;
			}
		return crit;
	}
	
	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship,
			ListInfo listInfo) throws Exception {
		JSONArray associationArray  = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		if(apiRequest.entity.getName().equals("change_problem_association") && apiRequest.getTransientValue("skipProblemDetails")==null) {
			// Ids are collected in association order; for example, three associations yield three
			// ids, and row_count is 3, so one page can hold every match.
			Long[] ids = new Long[associationArray.length()];
			for (int i=0;i<associationArray.length();i++) {
				JSONObject association = associationArray.getJSONObject(i);
				ids[i]=association.getJSONObject("problem").getLong("id");
			}
			JSONObject searchRule = new JSONObject();
			searchRule.put("field", "id");
			searchRule.put("value", ids);
			searchRule.put("condition", "in");
			JSONObject reqListInfo = new JSONObject();
			reqListInfo.put("row_count", associationArray.length());
			reqListInfo.put("search_criteria", searchRule);
			// The caller receives problem records rather than association objects, in whatever
			// order and membership the list call returns.
			APIRequest listRequest = SDPAPIUtil.invokeListAPICall("problem", reqListInfo, null, apiRequest.userId, Boolean.valueOf(true),Boolean.valueOf(false));
			JSONArray problemList = listRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("problems");
			return problemList;
		} else {
			// When the skipProblemDetails transient value is set, or the entity differs, the
			// association rows are returned unchanged.
			return associationArray;
		}
	}
}
