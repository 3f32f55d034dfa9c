/*
 * Serves milestones under a project: each operation is gated on a project permission keyed by the
 * milestone owner, list and allowed-values queries are scoped to the project, and history output
 * is reshaped. convertToDO first copies subentities from a template when the input names one.
 * Several methods share per-request state through APIRequest transient values: isAuthorized resets
 * milestoneList, converToJSONArray filters by milestonePermittedList, and transformHistoryDiffRow
 * fills historyIdVsTaskIdMap, which transformHistoryJson consults with a cache of task partial
 * data. That map helps only when the diff rows of an entry were transformed before its JSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilestoneHandler extends MilestoneEntityHandler {

    public MilestoneHandler(Entity e) {
        super(e);
        loadUnimportableImportFields();
    }

    /**
     * Field names hidden from metadata when the input asks for import fields; filled by
     * loadUnimportableImportFields and read by includeFieldInMetainfo.
     */
    private static ArrayList<String> unImportablemilestoneFields = new ArrayList();

    private static void loadUnimportableImportFields() {

        unImportablemilestoneFields.add("scheduled_task_hours");
        unImportablemilestoneFields.add("duration");
        unImportablemilestoneFields.add("index");  
        unImportablemilestoneFields.add("comments");  
        unImportablemilestoneFields.add("tasks");   
        unImportablemilestoneFields.add("taskdependency");  
    }

    /**
     * Used to add the subEntities Content using the Template id.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        JSONObject inputJson = apiRequest.inputData.getCurrentBeanObject();
        // optJSONObject returns null when the key is missing or its value is not an object. So
        // only an object value under "template" triggers copying subentities into the request, and
        // that copy runs before the normal conversion.
        JSONObject milestone_template = inputJson.optJSONObject("template");
        if (milestone_template != null && milestone_template != JSONObject.NULL) {
            ProjectUtil.getInstance().addSubEntityFromTemplate(apiRequest);
        }
        return super.convertToDO(apiRequest);
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery sq, ListInfo listInfo) throws Exception {
		// When the caller limited the fields and left out owner, the owner id column is still
		// selected under the alias owner. A transient flag marks that this method added it.
		if (listInfo.getRequiredFields()!= null && !listInfo.getRequiredFields().contains("owner")) {
            Column ownerCol = new Column("MileStoneDetails", "OWNERID", "owner");
            sq.addSelectColumn(ownerCol);
			apiRequest.setTransientValue("manuallyAddedOwnerFieldInTheQuery", true);
		}
        JSONArray jsonArray = super.converToJSONArray(apiRequest, sq, listInfo);
		JSONArray permittedArray = new JSONArray();
		// For the allowed_values convenience operation, only rows whose id appears in
		// milestonePermittedList are kept, and owner is stripped from them. A missing or empty
		// list yields an empty array, not the unfiltered one. Example: rows with ids 5, 7 and 9
		// and a permitted list of [7] return just row 7.
		if ("allowed_values".equals(apiRequest.convenienceOperationName)) {
			ArrayList<Long> permittedList = (ArrayList<Long>) APIContext.getAPIRequest().getTransientValue("milestonePermittedList");
				if(permittedList != null && !permittedList.isEmpty()){
					for(int i=0; i<jsonArray.length(); i++){
						if(permittedList.contains(jsonArray.getJSONObject(i).getLong("id"))) {
							jsonArray.getJSONObject(i).remove("owner");
							permittedArray.put(jsonArray.getJSONObject(i));
						}
					}
				}
			return permittedArray;
		}
        return jsonArray;
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject inputJSON, APIRequest apiRequest) throws Exception {
        // This check runs before every other one, so even imports and requests that skip
        // authorization are refused with error 4007 when the path starts with milestones.
        if (apiRequest.firstTokenInPath!=null && apiRequest.firstTokenInPath.equals("milestones")) {
                throw new SDPAPIException(4007);
        }

        try {
            // Non-client requests, imports and requests flagged to skip authorization pass without
            // any permission lookup.
            if (!(apiRequest.requestPolicy.fromClient) || (apiRequest.requestPolicy.isImport) || (apiRequest.requestPolicy.skipAuthorization)) {
                return true;
            }

            // A missing parentInfo throws here, and the catch below turns that into a denial.
            Long projectId = authInfo.parentInfo.getParentId();
            EntityOperation operation = authInfo.originalEntityOperation;
            Long ownerId = null;

            /* Using for update and delte scenarios */
            if ((authInfo.oldBean != null && authInfo.oldBean.opt("owner") != null && JSONObject.NULL != authInfo.oldBean.opt("owner"))) {
                // ownerId stays null when there is no old bean or its owner is absent or JSON
                // null. A non-numeric owner id makes parseLong throw, which also ends in denial.
                EntityBeanObject ownerJson = authInfo.oldBean.getEntityBeanObject("owner");
                String ownerIdStr = ownerJson.optString("id");
                ownerId = Long.parseLong(ownerIdStr);
            }

            switch (operation) {
                case GET:
                    {
                        // Every GET stores a fresh empty milestoneList before any return path.
                        apiRequest.setTransientValue("milestoneList", new ArrayList());
                        // A list GET is allowed only when the user may view the projects tab and
                        // the scope criteria value is null or anything other than the string "-1".
                        if (authInfo.isGetList) {
                            Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails",apiRequest.navigationInfo.getParentId(),null);
                            return (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()&&(scopingCrit.getValue()==null || (scopingCrit.getValue()!=null && !scopingCrit.getValue().equals("-1"))));
                        }
						// A decision already stored under isUserPermittedToViewmilestone takes
						// precedence over the ViewMileStone lookup.
						Boolean permission = (Boolean) apiRequest.getTransientValue("isUserPermittedToViewmilestone");						
						if(permission != null){
							return permission;
						}
                        return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", projectId, ownerId, null);
                    }
                case UPDATE:
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditMileStone", projectId, ownerId, null);

                case ADD:
                    // Add passes a null owner explicitly, ignoring any old bean.
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone", projectId, null, null);

                case DELETE:
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteMileStone", projectId, ownerId, null);

                // Operations other than GET, UPDATE, ADD and DELETE are denied.
                default:
                    return false;
            }
        } catch (Exception e) {
            // Any exception is logged at INFO and turned into a denial instead of propagating.
            LOGGER.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    /**
     * An unauthorized GET may still return partial fields when the user is an active project
     * member and getCountOfAssignedTasks for the request's entity id and user id is above zero.
     */
    protected boolean canReturnPartialFieldsForUnauthorizedGet() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(ProjectUtil.getInstance().isActiveMemberInProject() && ProjectUtil.getInstance().getCountOfAssignedTasks(apiRequest.entityId, apiRequest.userId)>0){
            return true;
        }
        return false;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Row-level diffs between the old and new data objects are combined with one diff per
        // changed HTML field from the beans.
        List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
        getDiffForHtmlField(oldBean, newBean, historyDiffValues);
		return historyDiffValues;
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        // Only the milestone entity has its operation name transformed, and the transform receives
        // this handler's entity name, not entityObj's.
        if ("milestone".equals(entityName)) {
            return ProjectUtil.getInstance().transformOperationNameForHistory(operation, entity.getName());
        }
        return operation;
    }

    /**
     * Converts a column name to a history label. COMMENT and DEPARTMENTID have fixed labels, and
     * these checks run first even for task entities. Columns of entities whose name contains
     * "task" go through the task key lookup. Anything else is capitalized with the rest
     * lower-cased; for example, OWNERID becomes Ownerid.
     */
    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        if (columnName.equals("COMMENT")) {
            columnName = "Comments";
        } else if (columnName.equals("DEPARTMENTID")) {
            columnName = "DepartmentId";
        } else if (entityName.contains("task")) {
            columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
        } else {
            columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        }
        return columnName;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query,apiRequest);

        // After the inherited scoping, the project scope criteria for the parent are ANDed onto
        // the existing criteria, or used alone when there are none.
        Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails",apiRequest.navigationInfo.getParentId(),null);

        Criteria originalCrit = query.getCriteria();
        if (originalCrit == null) {
            query.setCriteria(scopingCrit);
        } else {
            query.setCriteria(originalCrit.and(scopingCrit));
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The referring entity, joins and stored value are ignored; the allowed-values criteria
        // come entirely from the project utility.
        return ProjectUtil.getInstance().getCriteriaForAllowedValues(cri, referringEntityId, referringField, referEntData, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
         String convenienceOperationName = apiRequest.convenienceOperationName;
        // An UPDATE with the convenience operation assign skips the generic dispatch and calls
        // edit directly. The result is the response that edit leaves in apiRequest.er.
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && "assign".equals(convenienceOperationName)) {
            super.edit(apiRequest);
            return new APIResult(apiRequest.er);
        } else {
            return super.handleOperation(apiRequest);
        }
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

        NavigationInfo nv = apiRequest.navigationInfo;
        Long projectId = null;
        // With a convenience operation, the project id is taken from the highest level of
        // navigation available: the grandparent's grandparent, then the grandparent, then the
        // parent if it is a project. For example, a path whose parent is project 3 gives 3. If
        // none matches, PROJECTID is compared with null. The listed fields are then limited to id,
        // title and owner.
        if(apiRequest.convenienceOperationName != null){
            if (nv.getGrandParentInfo()!= null && nv.getGrandParentInfo().getGrandParentInfo()!= null) {
                projectId = nv.getGrandParentInfo().getGrandParentInfo().getParentId();
            }else if (nv.getGrandParentInfo()!= null) {
                projectId = nv.getGrandParentInfo().getParentId();
            }else if (nv.getParentEntity() != null && nv.getParentEntity().getName().equals("project")) {
                projectId = nv.getParentId();
            }
            if (crit != null) {
                crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
            } else {
                crit = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, QueryConstants.EQUAL);
            }
                List<String> fields = Arrays.asList("id", "title", "owner");
                apiRequest.inputData.listInfoObj.setFieldsRequired(fields);
        }else {
            // two levels as it can be child task of type.
                if (nv.getGrandParentInfo() != null) {
                    // Without a convenience operation, the project id is the grandparent's parent
                    // id or else the parent id.
                    projectId = nv.getGrandParentInfo().getParentId();
                } else {
                    projectId = nv.getParentId();
                }
                // The id in thisEntityJSON is treated as a milestone id. That milestone is fetched
                // through an internal GET on /projects/{project}/milestones/{id} to read its
                // owner. If the user may not view it, error 4001 is thrown; otherwise the project
                // filter is added. Without an id, crit is returned unchanged.
                Object milestoneID = thisEntityJSON.opt("id");
                if (milestoneID != null) {
                    Long milestoneOwner = null;
                    NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo("/projects/" + projectId + ("/milestones/" + Long.parseLong(milestoneID.toString())));
                    APIRequest milestoneResponse = SDPAPIUtil.invokeAPICall("milestone", Long.valueOf(Long.parseLong(milestoneID.toString())), EntityOperation.GET, null, navigationInfo, true, null);
                    EntityBeanObject entityJson = (EntityBeanObject) milestoneResponse.er.getData();
                     if (entityJson != null && entityJson.optJSONObject("owner") != null && entityJson.optJSONObject("owner") != JSONObject.NULL) {
                        milestoneOwner = entityJson.optJSONObject("owner").getLong("id");
                    }   
                    if ( !ProjectUtil.getInstance().isPermittedToView(projectId, "milestone", milestoneOwner, navigationInfo, "milestone_allowed_values")) {
                            throw new SDPAPIException(4001, "milestone");
                    }
                    Criteria projectCrit = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, QueryConstants.EQUAL);
                    crit = (crit != null) ? crit.and(projectCrit) : projectCrit;
                }
        }
            return crit;
     }
    
    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria historyCriteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        // History is limited to the parent project. A list request without an entity id also
        // requires MILESTONEID not equal to null.
        Criteria milestoneCriteria = new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), navigationInfo.getParentId(), QueryConstants.EQUAL);
        if(entityId == null){
            milestoneCriteria = milestoneCriteria.and(new Criteria(Column.getColumn("ProjectHistory", "MILESTONEID"), null, QueryConstants.NOT_EQUAL));
        }
        if (historyCriteria == null) {
               return milestoneCriteria;
        } else {
               return historyCriteria.and(milestoneCriteria);
        }
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
         // For a TaskID diff, the row's history id is mapped to the new value as a task id in a
         // transient map that is created on first use. Example: history 40 with TaskID 12 stores
         // 40 to 12. currentValue must parse as a long.
         if (fieldOrColumnName.equals("TaskID")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            Map<Long, Long> historyIdVsTaskIdMap;            
            if (apiRequest.getTransientValue("historyIdVsTaskIdMap") == null) {
                historyIdVsTaskIdMap = new HashMap<>();
            } else { 
                historyIdVsTaskIdMap = (Map<Long, Long>) apiRequest.getTransientValue("historyIdVsTaskIdMap");
            }
            historyIdVsTaskIdMap.put(new Long(rowData.get("HISTORYID").toString()), Long.parseLong(String.valueOf(currentValue))); 
            apiRequest.setTransientValue("historyIdVsTaskIdMap", historyIdVsTaskIdMap);
        }
       return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
     protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        super.transformHistoryJson(historyJson,rowData);
        Long historyId = historyJson.getLong("id");
        APIRequest apiRequest = APIContext.getAPIRequest();
        Map<Long, Long> historyIdVsTaskIdMap = (Map<Long, Long>) apiRequest.getTransientValue("historyIdVsTaskIdMap");
        Map<String,JSONObject> partialDataMap;            
        if (apiRequest.getTransientValue("milestonePartialDataHolder") == null) {
            partialDataMap = new HashMap<>();
        } else { 
            partialDataMap = (Map<String,JSONObject>) apiRequest.getTransientValue("milestonePartialDataHolder");
        }
        // The task id comes from the row's TASKID column, or else from historyIdVsTaskIdMap. Its
        // partial data is fetched once per id and cached under task_<id> in
        // milestonePartialDataHolder, so two entries for task 12 trigger only one fetch.
        if(rowData.get("TASKID") != null || (historyIdVsTaskIdMap != null && historyIdVsTaskIdMap.get(historyId) !=null)){
             Long taskId = (rowData.get("TASKID") != null) ? rowData.getLong("TASKID")  : historyIdVsTaskIdMap.get(historyId);
             JSONObject taskPartialData;
			if(partialDataMap.get("task_"+taskId)==null)
                {
                   Entity entityObject = Entity.getByName("task");
				   taskPartialData = APIFrameworkUtil.getRefEntityPartialData(entityObject, taskId);
                   partialDataMap.put("task_"+taskId,taskPartialData);
                   apiRequest.setTransientValue("milestonePartialDataHolder", partialDataMap);
                }
				else
				{
                    taskPartialData= partialDataMap.get("task_"+taskId);
                }
				historyJson.put("task",taskPartialData);
        }
        return historyJson;
     }

    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // Field names in a diff are renamed through the project history utilities for this entity;
        // a null diff is returned as is.
        if(histDiff != null){
            return ProjectHistoryUtils.getInstance().convertHistoryDiffFieldNames(histDiff, entity.getName());
        }
        return histDiff;
    }

    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        return ProjectUtil.getInstance().fillHistoryMappingIds(operation, childEntityName, entityIDMap);
    }

    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
       super.addSelectColumnsToSelectQuery(query, input);
   }

    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Nothing is recorded for a null id. Attachment history is handed to the project handler,
        // except inside a sub request whose parent is an ADD, where it is skipped. Other child
        // entities use the inherited handling.
        if (id != null) {
          if ("attachment".equals(childEntity.getName())) {
               APIRequest apiRequest = APIContext.getAPIRequest();
               if(apiRequest.isSubRequest())
               {
			    APIRequest.SubApiRequest subRequest= (APIRequest.SubApiRequest)apiRequest;
                EntityOperation parentOperation = subRequest.getParentRequest().operation;
                   if(parentOperation.equals(EntityOperation.ADD)){
                      return;
                   }
               }
                ProjectHandler handler = (ProjectHandler) Entity.getByName("project").getHandlerInstance();
                handler.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
            } else {
                super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
            }
        }
    }

    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // The history scope covers all projects visible to the logged-in user; the navigation info
        // passed in is not used.
        return ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(APIContext.getLoggedInUserId(), "ProjectHistory", true, true);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        // A second-level sort is added only when a sort field or a sort field list was supplied.
        if(input.getSortField()!=null || input.getSortFields()!=null)
        ProjectUtil.getInstance().addSecondLevelSort(entity, query);
     }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        JSONObject inputJson = inputData.getInputJSON();
        if (inputJson != null) {
            // optString gives an empty string when "for" is absent. Only "import" drops the
            // unimportable fields. Every remaining field must pass the inherited check and must
            // not be task_completed, projected_on or project.
            String forStr = inputJson.optString("for");
            if ("import".equals(forStr) && unImportablemilestoneFields.contains(field.getName())) {
                return false;
            }
        }
        boolean includeField = super.includeFieldInMetainfo(field, inputData, parentInfo);
        List excludeFields = Arrays.asList("task_completed", "projected_on", "project");
        return includeField && !excludeFields.contains(field.getName());
    }

	@Override
		protected void getDiffForHtmlField(EntityBeanObject oldBean, EntityBeanObject newBean, List<FieldDiff> diffForHistory) throws Exception {
		// Each HTML field's string value is compared between the beans. When they differ, a diff
		// is added with empty strings stored as null. Example: old "" and new "<p>x</p>" become
		// (label, null, "<p>x</p>").
		if(oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)){
			List<Field> fields = EntityFields.getHtmlFields(entity);
			for(Field field : fields){
				String oldVal = oldBean.optString(field);
				String newVal = newBean.optString(field);
				if (!oldVal.equals(newVal)) {
					oldVal = oldVal.equals("") ? null : oldVal;
					newVal = newVal.equals("") ? null : newVal;
					diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
				}
			}
		}
	}
}
