/*
 * Applies per-user view permission and summary counts to project-style entities in API responses.
 * For a list, initListRendering runs first: it checks permission for each row and stores the
 * permitted ids and their summary report as request transient values keyed by entity name.
 * transformEntityJSON then uses those values to merge each row's summary, or to strip rows the
 * user may not view down to partial fields. For a single record it checks permission directly,
 * merges the summary and, for a project, may add its initiating change. transformEntityJSON skips
 * this work during auto-close or top-bottom propagation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectTransformer extends DefaultEntityTransformer {

    public ProjectTransformer(Entity entity) {
        super(entity);
    }

    /**
     * The first map entry is treated as the header row of column names; the remaining entries are
     * data rows keyed by entity id.
     */
    public void initListRendering(APIRequest apiRequest,Map<Long,Object[]> resultObj) {
        try {
            String entityName = this.entity.getName();
            ArrayList<Long> projectArrayList = new ArrayList<>();
            List<Map.Entry<Long, Object[]>> resultList = new ArrayList<>(resultObj.entrySet());
            Object[] headerObject = resultList.get(0).getValue();
            // Only milestones look up an owner column. For other entities the index stays 0, so
            // every row is checked with a null owner id.
            int index = 0;
            if(entityName.equals("milestone")) {
                for (int j = 0; j < headerObject.length; j++) {
                    if(headerObject[j].equals("owner")) {
                        index = j;
                        break;
                    }
                }
            }
            // The loop starts at 1 to skip the header row.
            for (int i = 1; i < resultList.size(); i++) {
                Long ownerId = (index != 0)?(Long) resultList.get(i).getValue()[index]: null;
                Long entityId = resultList.get(i).getKey();
                if (ProjectUtil.getInstance().isPermittedToView(entityId,entityName,ownerId,apiRequest.navigationInfo,apiRequest.convenienceOperationName)) {
                    projectArrayList.add(entityId);
                }
            }
            HashMap<Long, JSONObject> countMap = null;
            // The summary report is fetched only when at least one row is permitted; otherwise a
            // null summary map is stored.
            if(projectArrayList.size()>0){
                countMap = ProjectUtil.getInstance().getSummaryReport(entityName, projectArrayList, apiRequest.inputData.getListInfo().getRequiredFields());
            }
            // For a milestone list, for example, the keys are "milestonePermittedListWithSummary"
            // and "milestonePermittedList".
            APIContext.getAPIRequest().setTransientValue(entityName+"PermittedListWithSummary", countMap);
            APIContext.getAPIRequest().setTransientValue(entityName+"PermittedList", projectArrayList);
        }catch (Exception e)
        {
            // After an exception neither transient value is set. transformEntityJSON then finds
            // both null and leaves every row as the parent transformer produced it.
            e.printStackTrace();
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // During auto-close or top-bottom propagation, permission and summary handling is skipped
        // entirely.
        if(!AutoCalculationUtil.isAutoClose()&&!AutoCalculationUtil.isTopBottomPropagation()) {
            boolean isGetList= false;
            if(apiRequest.authInfo!=null)
                isGetList = apiRequest.authInfo.isGetList;
            Long entityId = (Long) entityJSON.getId();
            String entityName = this.entity.getName();
            // A non-null listInfo marks list rendering. The lookup uses getEntityOrRelationName(),
            // which must equal the name initListRendering used in its keys.
            if (listInfo != null) {
                HashMap<Long, JSONObject> summaryList = (HashMap<Long, JSONObject>) APIContext.getAPIRequest().getTransientValue(entityJSON.getEntityOrRelationName() + "PermittedListWithSummary");
                ArrayList<Long> permittedList = (ArrayList<Long>) APIContext.getAPIRequest().getTransientValue(entityJSON.getEntityOrRelationName() + "PermittedList");
                if (summaryList != null && summaryList.containsKey(entityId)) {
                    entityJSON.merge(summaryList.get(entityId));
                } else {
                    // With permitted ids [1, 2], row 3 is stripped to partial fields. Row 2 with
                    // no summary entry is left as is.
                    if (permittedList != null && !permittedList.contains(entityId)) {
                        List<Field> partialFields = EntityFields.getPartialFields(this.entity);
                        // The keys are copied to an array first, so removing entries does not
                        // change the set being iterated.
                        Object[] jsonKeys = entityJSON.keySet().toArray();
                        for (Object jsonKey : jsonKeys) {
                            String key = (String) jsonKey;
                            if (!partialFields.contains(EntityFields.getFieldByName(this.entity, key))) {
                                entityJSON.remove(key);
                            }
                        }

                    }
                }
            } else {
                Long ownerId = null;
                if(entityName.equals("milestone") && entityJSON.has("owner") && !entityJSON.isNull("owner")) {
                    ownerId = entityJSON.optJSONObject("owner").getLong("id");
                }

                if (ProjectUtil.getInstance().isPermittedToView(entityId,entityName,ownerId,navInfo, null)) {
                    // This flag tells later code in the same request that the single-record view
                    // was permitted.
                    apiRequest.setTransientValue("isUserPermittedToView"+entityName, true);
                    ArrayList<Long> projectList = new ArrayList();
                    projectList.add(entityId);
                    HashMap<Long, JSONObject> countMap = ProjectUtil.getInstance().getSummaryReport(entityName, projectList, null);
                    JSONObject countValues = countMap.get(entityId);
                    entityJSON.merge(countValues);
                    if(entityName.equals("project") && apiRequest.inputData.isKeyInInclude("initiated_change")) {
                        ArrayList<Long> changeIDList = ProjectUtil.getInstance().getParentChildChanges(apiRequest, "change");
                        // Only the first id returned is used as the initiating change.
                        Long changeID = (changeIDList.size() > 0) ? changeIDList.get(0) : null;
                        if (changeID != null) {
                            Long userID = apiRequest.userId;

                            AccessTheChange cmAcc = AccessTheChange.getInstance();
                            Long projectOwnerID = null;
                            if (entityJSON.has("owner") && !entityJSON.isNull("owner")) {
                                projectOwnerID = entityJSON.optJSONObject("owner").getLong("id");
                            }
                            // The change is attached if the user owns the project, or is
                            // associated with the change and holds view permission on its
                            // Implementation stage. A project with no owner leaves projectOwnerID
                            // null, so the first test fails.
                            if (userID.equals(projectOwnerID)
                                    ||
                                    (cmAcc.isUserAssociatedToChange(changeID, userID)
                                            && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), ChangeAdminUtil.getInstance().getStageId("Implementation").toString(), userID.toString(), "view"))
                            ) {
                                entityJSON.append("initiated_by", ProjectUtil.getInstance().getTrimmedChangeDetails(changeID));
                            }

                        }
                    }
                }
            }
        }

        // This runs outside the auto-calculation check, so the owner is removed whenever that
        // transient value is set, in every mode.
        if(apiRequest.getTransientValue("manuallyAddedOwnerFieldInTheQuery")!=null){
            entityJSON.remove("owner");
        }
    }

}
