/*
 * Limits and enriches project-area entities by view permission. For lists, initListRendering
 * checks each row once, storing the permitted ids and their summary counts on the current request.
 * transformEntityJSON later reads these per item. Single items are checked directly and may gain
 * summary counts and, for projects, the linked change.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectTransformer extends EntityTransformer {

	public ProjectTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Expects resultObj's first entry to be a header of column names and each later entry to map
	 * an entity id to its row values. Results are stored as request transient values, so this must
	 * run before list items are transformed.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
		try {
			String entityName = entity.getName();
			ArrayList<Long> projectArrayList = new ArrayList<>();
			List<Map.Entry<Long, Object[]>> resultList = new ArrayList<Map.Entry<Long, Object[]>>(resultObj.entrySet());
			Object[] headerObject = resultList.get(0).getValue();
			int index =0;
			// Only milestones look up the owner column. Otherwise index stays 0, which the loop
			// reads as no owner id.
			if(entityName.equals("milestone")){
				for(int j=0; j<headerObject.length; j++) {
						if(headerObject[j].equals("owner")) {
							index = j;
							break;
						}
				}
			}
			for (int i = 1; i < resultList.size(); i++) {
				Long ownerId = index != 0 ? (Long) resultList.get(i).getValue()[index] : null;
				Long entityId = resultList.get(i).getKey();
				if (ProjectUtil.getInstance().isPermittedToView(entityId, entityName, ownerId, apiRequest.navigationInfo,
						apiRequest.convenienceOperationName)) {
					projectArrayList.add(entityId);
				}
			}
			// countMap stays null when no row is permitted, so no summary report is requested for
			// an empty list.
			HashMap<Long, JSONObject> countMap=null;
			if(projectArrayList.size() > 0)
				countMap = ProjectUtil.getInstance().getSummaryReport(entityName, projectArrayList, apiRequest.inputData.getListInfo().getRequiredFields());
			APIContext.getAPIRequest().setTransientValue(entityName + "PermittedListWithSummary", countMap);
			APIContext.getAPIRequest().setTransientValue(entityName + "PermittedList", projectArrayList);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalAttributes, NavigationInfo navInfo) throws Exception {
		APIRequest apiRequest=APIContext.getAPIRequest();
		boolean isGetList = apiRequest.authInfo!=null && apiRequest.authInfo.isGetList;
		Long entityId = entityJSON.getId();
		String entityName = entity.getName();
		// In a list, an item found in the summary map gets its counts merged. An item absent from
		// a non-null permitted list keeps only partial fields: id 42 missing from [7, 9] is cut
		// down to its partial-field keys.
		if(listInfo!=null) {
			HashMap<Long,JSONObject> summaryList =  (HashMap) APIContext.getAPIRequest().getTransientValue(entityJSON.getEntityOrRelationName() + "PermittedListWithSummary");
			ArrayList<Long> permittedList =  (ArrayList) APIContext.getAPIRequest().getTransientValue(entityJSON.getEntityOrRelationName() + "PermittedList");
			if(summaryList!=null && summaryList.containsKey(entityId)) {
				entityJSON.merge(summaryList.get(entityId));
			}else if(permittedList != null && !permittedList.contains(entityId)) {
				List<Field> partialFields = EntityFields.getPartialFields(entity);
				// Keys are copied to an array first because entries are removed during the loop.
				Object[] jsonKeys = entityJSON.keySet().toArray();
				for(Object jsonKey : jsonKeys) {
					String key = (String)jsonKey;
					if(!partialFields.contains(EntityFields.getFieldByName(entity,key))) {
						entityJSON.remove(key);
					}
				}
			}
			
		}else {
			Long ownerId = null;
			 if (entityName.equals("milestone") && entityJSON.has("owner") && !entityJSON.isNull("owner")) {
				 ownerId =  entityJSON.optJSONObject("owner").getLong("id");
			}
			
			// A single item is checked on its own. When permitted, a request flag is set and that
			// item's summary counts are merged in.
			if (ProjectUtil.getInstance().isPermittedToView(entityId, entityName, ownerId, navInfo, null)) {
				apiRequest.setTransientValue("isUserPermittedToView" + entityName, true);
				ArrayList<Long> projectList = new ArrayList<Long>();
				projectList.add(entityId);
				HashMap<Long, JSONObject> countMap = ProjectUtil.getInstance().getSummaryReport(entityName, projectList, null);
				JSONObject countValues = countMap.get(entityId);
				entityJSON.merge(countValues);

				// For a project outside an add, the first linked change is appended under
				// initiated_by. This happens when the user owns the project, or is associated with
				// that change and has view permission for its Implementation stage.
				if (entityName.equals("project") && !apiRequest.operation.equals(EntityOperation.ADD)) {
					ArrayList<Long> changeIDList = ProjectUtil.getInstance().getParentChildChanges(apiRequest, "change");
					Long changeID = changeIDList.size() > 0 ? changeIDList.get(0) : null;
					if (changeID != null) {
						Long userID = apiRequest.userId;
						AccessTheChange cmAcc = AccessTheChange.getInstance();
						Long projectOwnerID = null;
	
						if (entityJSON.has("owner") && !entityJSON.isNull("owner")) {
							projectOwnerID = entityJSON.optJSONObject("owner").getLong("id");
						}
						if (userID.equals(projectOwnerID) || (cmAcc.isUserAssociatedToChange(changeID, userID) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), ChangeAdminUtil.getInstance().getStageId("Implementation").toString(), userID.toString(), "view"))) {
							entityJSON.append("initiated_by", ProjectUtil.getInstance().getTrimmedChangeDetails(changeID));
						}
					}
	
				}
			}
		}

		// owner is dropped when the request flags that it was added to the query manually.
		if(apiRequest.getTransientValue("manuallyAddedOwnerFieldInTheQuery")!=null)
			entityJSON.remove("owner");
	}

}
