/*
 * Serves as the change entity's handler in the v3 API framework: it dispatches convenience
 * operations, checks authorization, hides roles from users who may not view them, writes and
 * reshapes history rows, enriches field metadata, and clears associations when a change is moved
 * to trash or restored. Copying a change is the longest path. The source change is read as JSON
 * and cut down to a whitelist of fields. Its attachments get fresh keys, and a key-to-old-path map
 * is kept. Its downtimes become sub-requests, and an ADD runs through the change handler. Only
 * after a successful ADD are the files moved and the approval stages and tasks copied. Every
 * method works through helper singletons held in static fields, which a static initializer fills
 * once.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCommonHandler extends CMBaseHandler {

    /**
     * Created lazily on the first getInstance call, and reused for every later call.
     */
    private static CMCommonHandler commonHandler;
    /**
     * The four helper fields are set in order in the static block. If one getInstance call throws,
     * that field and the ones after it stay null, and only a log line records it.
     */
    private static AccessTheChange cmAcc;
    private static ChangeODAPIUtil chgODUtil;
    private static DataAccessUtil dataAcc;
    private static ChangeAdminODAPIUtil chgAdminODUtil;
    private static final Logger LOGGER = Logger.getLogger(CMCommonHandler.class.getName());

    static {
        try{
            cmAcc = AccessTheChange.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
            dataAcc = DataAccessUtil.getInstance();
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }
    
    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private CMCommonHandler(){
        
    }

    public static CMCommonHandler getInstance() {
        if (commonHandler == null) {
            commonHandler = new CMCommonHandler();
        }
        return commonHandler;
    }

    /**
     * Handles the CO operations for Change Entity
     * @param apiRequest
     * @param convenienceOperation {@link String} Name of the CO being requested
     * @return
     * @throws Exception 
     */
    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
        // Stays null when the operation name matches none of the three branches, so the caller
        // receives a null result.
        APIResult apiResult = null;
        LOGGER.log(Level.INFO, "Handling Convenience Operation: " + convenienceOperation);
        if(convenienceOperation.equals("get_permissions")){
            apiResult = handleGetPermissionsOperation(apiRequest);
        }
        else if (convenienceOperation.equals("copy")) {
            apiResult = handleCopyChange(apiRequest);
        }
        else if (convenienceOperation.equals("get_associated_assets")) {
            apiResult = getResourceIdsFromChange(apiRequest);
        }
        return apiResult;
    }

    /**
     * Handles the CO - getPermissionsForAllStages. Returns all the UI permissions for every stage for the provided change and current
     * login user
     * @param apiRequest
     * @return 
     */
    private APIResult handleGetPermissionsOperation(APIRequest apiRequest) throws Exception{
        // entityId is the change whose stage permissions are read, and userId is the user they are
        // evaluated for. The JSON from chgODUtil is returned unchanged as the response data.
        Long changeId = apiRequest.entityId;
        Long userId = apiRequest.userId;
        JSONObject permResult = chgODUtil.getUIPermissionsForAllStages(changeId, userId);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_permissions");
        er.setData(permResult);
        return new APIResult(er);
    }
    
    /**
     * Handles the CO - copy change. Returns the new change properties including id from the old change copied
     * @param apiRequest {@link APIRequest}
     * @return 
     */
    private APIResult handleCopyChange(APIRequest apiRequest){
        // entityId here is the change being copied from. The new change's id comes later, from the
        // nested ADD's result.
        Long oldChangeID = apiRequest.entityId;
        Entity changeEntity = Entity.getByName("change");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("change");
        try {
        	// Reads the full stored change through the same GET path the API uses, so nested
        	// plans, roles and attachments arrive as JSON.
        	JSONObject oldChange = SDPAPIUtil.getJSONObjectForEntity("change", oldChangeID, EntityOperation.GET, null, null, true, null);
        	String[] fieldsToAdd = getFieldsForCopyChange();
        	// This org.json constructor copies only the names listed, skipping any the source
        	// lacks. Nested objects and arrays are shared with oldChange, not cloned.
        	JSONObject inputData = new JSONObject(oldChange,fieldsToAdd);
        	// optJSONArray returns null when the source change has no roles key. The loop then
        	// throws, and the catch below reports it as a failure message.
        	JSONArray rolesArray = inputData.optJSONArray("roles");
        	for(int i=0;i<rolesArray.length();i++){
        		JSONObject roleJSON = rolesArray.getJSONObject(i);
        		// Stripping the mapping id and the parent change reference makes each role go into
        		// the ADD as a new mapping, not as a reference to the old change's row.
        		roleJSON.remove("id");
        		roleJSON.remove("change");
        	}
        	// The change itself plus the four descriptive objects that each carry their own
        	// attachments array. The same array drives the file move after the ADD, so both steps
        	// walk identical modules.
        	String[] entitiesForAttach = {"change", "impact_details", "back_out_plan", "roll_out_plan", "checklist"};
        	// Must run before the ADD: it replaces each attachments array with fresh-key entries
        	// and returns new key to old file path, which copyAttachFilesToNewPath needs
        	// afterwards.
        	HashMap<String, String> attachKeyToPathMap = copyAttachJSONToInputData(oldChange, inputData, entitiesForAttach);
        	APIRequest copyRequest = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputData,changeEntity, null), null, false, EntityOperation.ADD);
    		copyRequest.beginNewTxn = false;
    		// Carries the source change id on the nested request as a transient value, which the
    		// ADD's hooks can read back from the request.
    		copyRequest.setTransientValue("COPY_CHANGE", oldChangeID);
    		copyRequest.requestPolicy.skipBasicValidation=true;
    		// Downtimes have to be attached as sub-requests before handleAPICall runs, because
    		// they are saved as part of that single ADD.
    		copyDowntimeAsSubRequests(oldChangeID, changeEntity, copyRequest);
    		EntityHandler handler = (EntityHandler) changeEntity.getHandlerInstance();
			handler.handleAPICall(copyRequest);
			// er is replaced by the nested ADD's response, so its messages, including any failure,
			// become this operation's response.
			er= copyRequest.result.er;
			// Files, approval stages and tasks are copied only when the ADD finished with SUCCESS.
			// Otherwise the nested response goes back as it is.
			if(er.getFinalStatus()==MessageType.SUCCESS){
				// The returned change carries the new id and, for each saved attachment, its id,
				// its key and the path the new attachment should live at.
				JSONObject resultJSON = er.getResultJSON(EntityOperation.GET).getJSONObject("change");
				Long newChangeID = resultJSON.getLong("id");
				copyAttachFilesToNewPath(entitiesForAttach, attachKeyToPathMap, resultJSON);
				ChangeOldUIUtil.getInstance().copyApprovalStage(newChangeID, oldChangeID,copyRequest.userId);
				copyTasks(oldChangeID,newChangeID);
			}
        }
        catch (Exception ex) {
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            er.addMessages(em);
        }
        APIResult apiResult = new APIResult(er);
        // Removes the change entity's internal fields before the response leaves the handler.
        apiResult.removeInternalFields(changeEntity);
        return apiResult;
    }
    
    /**
     * Handles the CO 'get_associated_assets'. Returns the RESOURCEIDs of the associated assets of a change
     * @param apiRequest {@link APIRequest} 
     * @return
     * @throws Exception 
     */
    private APIResult getResourceIdsFromChange(APIRequest apiRequest) throws Exception{
        Long changeID = apiRequest.entityId;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_associated_assets");
        JSONObject changeObj = SDPAPIUtil.getJSONObjectForEntity("change", changeID, EntityOperation.GET, null, null, true, null);
        // Each asset's id here is a CI id; the loop below swaps it for the matching Resources id.
        JSONArray assetObjArr = changeObj.optJSONArray("assets");
        ArrayList ciidArray = new ArrayList();
        for (int i = 0; i < assetObjArr.length(); i++) {
            ciidArray.add(assetObjArr.getJSONObject(i).get("id"));
        }
        // One query loads every Resources row whose CIID is among the change's asset ids. The
        // per-asset lookups below then filter this in-memory DataObject instead of querying again.
        DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciidArray.toArray(), QueryConstants.IN));
        Criteria colCrit = null;
        for (int i = 0; i < assetObjArr.length(); i++) {
            JSONObject assetJSON = assetObjArr.getJSONObject(i);
            colCrit = new Criteria(Column.getColumn("Resources", "CIID"), assetJSON.get("id"), QueryConstants.EQUAL, false);
            Row rowObj = resourceDO.getRow("Resources", colCrit);
            if (rowObj != null) {
                // For example, an asset with id 501 whose Resources row has RESOURCEID 9001 is
                // returned with id "9001". Assets without a matching row keep their CI id.
                assetJSON.put("id", String.valueOf(rowObj.get("RESOURCEID")));
            }
        }
        er.setData(new JSONObject().put("assets", assetObjArr));
        // em holds no messages here; it is attached so the response has a messages block.
        er.addMessages(em);
        return new APIResult(er);
    }


    /**
     * Pages through the source change's downtimes 100 at a time. With 230 downtimes, pages start
     * at 0, 100 and 200, and the third page reports has_more_rows false, which ends the loop. Only
     * each downtime's description is carried over.
     */
    private void copyDowntimeAsSubRequests(Long changeID, Entity changeEntity,APIRequest copyRequest) throws Exception {
        int startIndex = 0;
        boolean hasMore = false;
        String urlPath = "/changes/"+changeID+"/downtimes";
        do{
            JSONObject listInfo = new JSONObject().put("start_index",startIndex).put("row_count",100);
            APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall("downtime", listInfo, urlPath, null, true, false);
            JSONObject resultJSON = oldDtRequest.er.getResultJSON(EntityOperation.GET);
            // The list API reports has_more_rows as a JSON boolean; the cast assumes it is present
            // and boolean.
            hasMore = (Boolean) resultJSON.getJSONObject("list_info").get("has_more_rows");
            JSONArray oldDowntimes = resultJSON.getJSONArray("downtimes");
            for (int i = 0; i < oldDowntimes.length(); i++) {
                JSONObject downtime = oldDowntimes.getJSONObject(i);
                String dtDesc = downtime.getString("description");
                JSONObject downtimeData = new JSONObject().put("description", dtDesc);
                // Each downtime becomes a sub-request on the change's downtimes field of the copy
                // request, so it is saved by the same ADD as the new change.
                APIRequest dtReq = copyRequest.addSubRequest(EntityFields.getFieldByName(changeEntity, "downtimes"),
                        InputData.getInputDataForCustomOperation(downtimeData, Entity.getByName("downtime"), null), true);
                // Authorization is skipped on each downtime sub-request; the surrounding copy
                // request still goes through the change handler.
                dtReq.requestPolicy.skipAuthorization = true;
            }
            startIndex+=100;
        }while(hasMore);
    }

    /**
     * For "change" it works on the top-level objects; for the other modules it uses the same-named
     * nested object. getJSONObject throws if the source change or the input lacks that nested
     * object.
     */
    private HashMap<String, String> copyAttachJSONToInputData(JSONObject oldChangeData, JSONObject inputData, String[] entitiesForAttach) throws Exception
    {
        HashMap<String, String> attachKeyToPathMap = new HashMap<String, String>();
        for(String module : entitiesForAttach)
        {
            JSONObject oldModuleJSON = "change".equals(module) ? oldChangeData : oldChangeData.getJSONObject(module);
            JSONObject newModuleJSON = "change".equals(module) ? inputData : inputData.getJSONObject(module);
            JSONArray newAttachArray = getAttachJSONArrayForCopyChange(oldModuleJSON.optJSONArray("attachments"), module, attachKeyToPathMap);
            // The input's attachments are always replaced, with an empty array when the source
            // module had none, so no old attachment entry reaches the ADD.
            newModuleJSON.put("attachments", newAttachArray);
        }
        return attachKeyToPathMap;
    }

    /**
     * A null or empty source array yields an empty array. Each source entry must have path, name,
     * attachmentsize and content_type, or getString/getLong throws. description falls back to an
     * empty string through optString.
     */
    private JSONArray getAttachJSONArrayForCopyChange(JSONArray oldAttachArray, String module, HashMap<String, String> attachKeyToPathMap) throws Exception
    {
        JSONArray newAttachArray = new JSONArray();
        for(int i=0; oldAttachArray != null && i<oldAttachArray.length(); i++)
        {
            JSONObject oldAttachJSON = oldAttachArray.getJSONObject(i);
            String description = oldAttachJSON.optString("description");
            String filePath = oldAttachJSON.getString("path");
            String fileName = oldAttachJSON.getString("name");
            long fileSize = oldAttachJSON.getLong("attachmentsize");
            String contentType = oldAttachJSON.getString("content_type");
            JSONObject newAttachJSON = new JSONObject();
            // A fresh key per attachment links the new entry to its old file. The map collects
            // pairs from every module, so keys must not repeat across modules.
            String newAttachKey = AttachmentUtil.getInstance().getAttachmentKey();
            attachKeyToPathMap.put(newAttachKey, filePath);
            newAttachJSON.put("name", fileName);
            newAttachJSON.put("attachmentsize", fileSize);
            // The new entry carries its module name, so the saved attachment is tied to the change
            // or to the right descriptive object.
            newAttachJSON.put("is_entity_associated", "true");
            newAttachJSON.put("module", module);
            newAttachJSON.put("content_type", contentType);
            newAttachJSON.put("key", newAttachKey);
            newAttachJSON.put("description", description);
            newAttachArray.put(newAttachJSON);
        }
        return newAttachArray;
    }
    
    /**
     * Runs only after a successful ADD. Each saved attachment's key looks up the old file path
     * recorded before the ADD, and that file is moved to the path assigned to the new attachment
     * id.
     */
    private void copyAttachFilesToNewPath(String[] entitiesForAttach, HashMap<String, String> attachKeyToPathMap, JSONObject resultJSON) throws Exception
    {
        for(String module : entitiesForAttach)
        {
            JSONObject moduleJSON = "change".equals(module) ? resultJSON : resultJSON.getJSONObject(module);
            JSONArray attachArray = moduleJSON.optJSONArray("attachments");
            for(int i=0; attachArray != null && i<attachArray.length(); i++)
            {
                JSONObject attachJSON = attachArray.getJSONObject(i);
                Long attachId = attachJSON.getLong("id");
                String attachKey = attachJSON.getString("key");
                String newFilePath = attachJSON.getString("path");
                // A key missing from the map yields null here, and new File(null) throws
                // NullPointerException, which the copy operation reports as a failure.
                String oldPath = attachKeyToPathMap.get(attachKey);
                File file = new File(oldPath);
                AttachmentUtil.getInstance().moveAttachments(file, newFilePath, attachId, null);
            }
        }
    }
    	
	private void copyTasks(Long oldChangeID, Long newChangeID) throws Exception {
		// A fresh, empty ChangeForm is passed along with both change ids. The task copying itself
		// happens inside copyImplementationDetails.
		ChangeForm changeForm = new ChangeForm();
        ChangeManagementUtil.getInstance().copyImplementationDetails(oldChangeID, changeForm,newChangeID);
	}

	/**
	 * The whitelist of top-level keys copied from the source change. Anything not listed, such as
	 * id, stage or status, is left for the ADD to set.
	 */
	private String[] getFieldsForCopyChange(){
		return new String[]{"title","description","change_type","priority","urgency","impact","risk","category","subcategory",
							"item","site","group","assets","services","workflow","template",
							"reason_for_change","impact_details","roll_out_plan","back_out_plan","checklist",
							"change_requester","change_manager","change_owner","roles","udf_fields"};
	}

    @Override
    public Boolean isAuthorized(JSONObject stageJSON, Map<String, FieldDiff> diffObject ,EntityBeanObject eob ,APIRequest apiRequest) throws Exception 
    {
    	LOGGER.log(Level.INFO,"Common Handler isAuthorized() called.");
        // The bean's id is used as the change id even when the request targets a sub-entity of a
        // change.
        Long changeId = eob.getId();
        //For updates or non-change entities, check the user's view/edit permission
        if(apiRequest.operation.equals(EntityOperation.UPDATE)||!apiRequest.entity.getName().equals("change")){
        	// A super user for this change passes without the stage permission check.
        	Boolean isSuperUser=cmAcc.isSuperUser(APIContext.getLoggedInUserId().toString(), changeId.toString(), eob);
	        if(!isSuperUser){
				// A GET needs view permission; every other operation needs edit. For example, a
				// non-super user updating a change without edit permission on the Submission stage
				// gets false.
				String permissionToCheck = null;
				if(apiRequest.operation.equals(EntityOperation.GET)){
					permissionToCheck="view";
				}
				else{
					permissionToCheck="edit";
				}
				// The permission is always checked against the Submission stage, whatever stage
				// the change is in.
				Boolean editPermission = cmAcc.isUserHasSpecificPermission(null,changeId,cmAcc.getStageId("Submission"),APIContext.getLoggedInUserId(),permissionToCheck);
        		if(!editPermission){
        			return editPermission;
        		}
        	}
        }
        return true;
    }

	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest,Long changeId,
			JSONObject obj) {
		// Only responses for the change entity itself are scoped; sub-entity data passes through
		// untouched.
		if(!apiRequest.entity.getName().equals("change")){
			return;
		}

		// Starts as false, so if the permission check throws, the roles are removed just as they
		// are for a user without view permission.
		Boolean viewPermission = false;
		try {
			viewPermission = cmAcc.isUserHasSpecificPermission(null,changeId,cmAcc.getStageId("Submission"),APIContext.getLoggedInUserId(),"view");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!viewPermission){
			// A user without view permission on the Submission stage gets the change without its
			// roles key.
			obj.remove("roles");
		}
	}
	
	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName , String operationNameForHistory ,DataObject historyDO , DataObject newdo , List<FieldDiff> differingValues) throws Exception
	{
		// Each sub-entity type has its own history writer. Any other entity name writes no history
		// here.
		if(entityName.equals("change_to_change_role"))
		{
			LOGGER.log(Level.INFO, "Adding history for change_to_change_role");
			addhistoryDiffForRoles(differingValues, historyDO,operationName);
		}
		else if (entityName.equals("change_descriptive_field")){
			LOGGER.log(Level.INFO, "Adding history for change_descriptive_field");
			addhistoryDiffForPlans(differingValues, historyDO,operationName,newdo);
		}
		else if(entityName.equals("attachment")){
			LOGGER.log(Level.INFO, "Adding history for Change File Attachments");
			// Passing a null ID map makes addHistoryForAttachments use the given historyDO and the
			// generic "Details" column.
			addHistoryForAttachments(historyDO, newdo, null, operationName);
		}
	}

	/**
	 * Add the history for Attachments
	 * @param historyDO {@link DataObject} history DO
	 * @param newdo {@link DataObject} new DO
	 * @param entityIDMap {@link Map} Entity field name mapped to corresponding entity ID
	 * @param operation {@link String} Operation name; a name ending with "delete" is logged as a deletion
	 * @throws Exception 
	 */
	public void addHistoryForAttachments(DataObject historyDO, DataObject newdo, Map<String, Long> entityIDMap, String operation) throws Exception
	{
		LOGGER.log(Level.INFO, "Adding history for attachments. EntityID Map: " + entityIDMap);
		// Stays empty unless the map names a descriptive field. The empty name falls to the
		// default case, giving the column "ATT_Change_Details".
		String descName = "";
		// When the attachment belongs to a descriptive field, a new history DO is built for the
		// change, and the given historyDO is replaced.
		if(entityIDMap != null && entityIDMap.containsKey("change_descriptive_field"))
		{
			// For example, operation "attachment_delete" is recorded as DELETE; any name not
			// ending in "delete" is recorded as ADD.
			String operationForHistory = operation.endsWith("delete") ? "DELETE" : "ADD";
			Long changeID = entityIDMap.get("change");
			Long userID = APIContext.getLoggedInUserId();
			historyDO = ChangeODAPIUtil.getInstance().initializeHistoryDO(changeID, userID, operationForHistory, null);
			Long descID = entityIDMap.get("change_descriptive_field");
			JSONObject descDetails = SDPAPIUtil.getJSONObjectForEntity("change_descriptive_field", descID, EntityOperation.GET, null, null, true, null);
			// The internal_name picks the column. For example, "back_out_plan" gives
			// "ATT_Change_BACKOUTPLAN".
			descName = descDetails.getString("internal_name");
		}
		String columnName = getDescColumnNameForHistory(descName, true);
		// Only the attachment's name is logged, as the current value with a null old value, for
		// adds and deletes alike.
		Object currVal = newdo.getFirstValue("SDeskAttachment", "ATTACHMENTNAME");
		addHistoryDiffRow(columnName, null, currVal, historyDO);
		DataAccessUtil.getInstance().add(historyDO);
	}
	
	/**
	 * Collapses a role mapping's field diffs into one history row whose column encodes the role
	 * and its member type. For example, ROLEID 7 with a GROUPID diff gives the column
	 * "ROLEID_GRP_7". modifyRolesForHistoryDiff later parses the same column back into a role id.
	 */
	public void addhistoryDiffForRoles(List<FieldDiff> differingValues, DataObject historyDO, String operationName) throws Exception
	{
		String roleName=null;
		String userId = null;
		String oldValue = null;
		String newValue = null;
		String roleId=null;
		for(int index=0;index<differingValues.size();index++){
			FieldDiff diff=differingValues.get(index);
			String fieldName=diff.getFieldOrColName();
			if(fieldName.equals("ROLEID")){
				// The role id is read from the new value of the ROLEID diff.
				roleId=diff.getNewValue().toString();
			}else if(fieldName.equals("USERID") || fieldName.equals("GROUPID")){
				// A JSONObject.NULL new value means this member field was not set, so it does not
				// overwrite a member found in another diff.
				if(diff.getNewValue()!=JSONObject.NULL)
				{
					userId = diff.getNewValue().toString();
					roleName=fieldName.equals("USERID")?"ROLEID_":"ROLEID_GRP_";
				}
			}else if(fieldName.equals("LABELID")){
				if(diff.getNewValue()!=JSONObject.NULL)
				{
					// A label diff is logged as the all-technicians id under the user prefix, not
					// as a label id.
					userId=UserAdminUtil.ALL_TECH_ID.toString();
					roleName="ROLEID_";
				}
			}
		}
        // Any operation name containing "add" records the member as the new value. Every other
        // operation records it as the old value, so a removal reads as value to empty.
        if (operationName.contains("add"))
        {
            newValue = userId;
        }
        else
        {
            oldValue = userId;
        }
		// The member id, or null, is stored as a single string in the history row.
		// setRoleValueArrayInDiff later splits it on commas when the history is shown.
		addHistoryDiffRow(roleName+roleId, oldValue, newValue, historyDO);
		dataAcc.add(historyDO);
	}
	
	public void addhistoryDiffForPlans(List<FieldDiff> differingValues, DataObject historyDO , String operationName, DataObject newdo) throws Exception
	{
		// Only CONTENT diffs produce rows. Each one adds the historyDO, so the DO is written once
		// per CONTENT diff found.
		for(FieldDiff fieldDiff : differingValues)
		{
			//Only changes to the plan content are logged
			if(fieldDiff.getFieldOrColName().equals("CONTENT"))
			{
				// The plan name comes from the NAME column of the new ChangeDescriptiveField row.
				// For example, "roll_out_plan" maps to the column "ROLLOUTPLAN".
				String planName = newdo.getRow("ChangeDescriptiveField").get("NAME").toString();
				LOGGER.log(Level.INFO, "Adding history for Plan: " + planName);
		         // With fromAtt false, a plan name not in the switch maps to a null column name.
		         String colName = getDescColumnNameForHistory(planName, false);
		         addHistoryDiffRow(colName, fieldDiff.getOldValue(), fieldDiff.getNewValue(), historyDO);
		         dataAcc.add(historyDO);
			}
		}
	}
	
	/**
	 * returns the column name used in history for descriptive fields and attachments.
	 * @param descName  - Plan Name
	 * @param fromAtt 	- True for attachments
	 * @return {@link String} colName 
	 */
	private String getDescColumnNameForHistory(String descName, boolean fromAtt)
	{
		String colName = null;
		// close_details is the one name whose column differs between attachments ("CLOSEDESC") and
		// plans ("Close Comments").
		switch(descName)
		{
		case "impact_details":
			colName = "IMPACTDESC";
			break;
		case "roll_out_plan":
			colName = "ROLLOUTPLAN";
			break;
		case "back_out_plan":
			colName = "BACKOUTPLAN";
			break;
		case "checklist":
			colName = "CHECKLIST";
			break;
		case "review_details":
			colName = "REVIEW";
			break;
		case "close_details":
			colName = fromAtt ? "CLOSEDESC" : "Close Comments";
			break;
		default:
			// Unknown names give "Details" for attachments but null for plans.
			colName =  fromAtt ? "Details" : null;
			break;
		}
		// Only attachment columns get the prefix. For example, ("checklist", true) gives
		// "ATT_Change_CHECKLIST", while ("checklist", false) gives "CHECKLIST".
		if(fromAtt)
		{
			colName = "ATT_Change_" + colName;
		}
		return colName;
	}

	@Override
	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
		JSONObject fields = metainfo.getJSONObject("fields");
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		// In the workflow context, approval_status and emergency become editable, and the role
		// relabelling and the roles subfields are skipped.
		if("workflow".equals(apiRequest.inputData.getContextParam())){
			fields.getJSONObject("approval_status").remove("read_only");
			fields.getJSONObject("emergency").remove("read_only");
		}
		else{
			// Fetches the three built-in role definitions so the owner, manager and requester
			// fields show each role's configured name.
			JSONArray cmCoCrJsons = chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeRequester").put("ChangeOwner").put("ChangeManager"));
			for(int index=0;index<cmCoCrJsons.length();index++){
				JSONObject role = cmCoCrJsons.getJSONObject(index);
				String roleInternalName = role.getString("internal_name");
				if(roleInternalName.equals("ChangeManager")){
					fields.getJSONObject("change_manager").put("display_name", role.getString("name"));
				}
				if(roleInternalName.equals("ChangeOwner")){
					fields.getJSONObject("change_owner").put("display_name", role.getString("name"));
				}
				if(roleInternalName.equals("ChangeRequester")){
					fields.getJSONObject("change_requester").put("display_name", role.getString("name"));
				}
			}
			// A null input JSON always adds the role subfields. Otherwise they are added only
			// outside list-view filters and only when the metadata has a roles field.
			if(inputJSON==null || (!"list_view_filter".equals(inputJSON.optString("for")) && metainfo.getJSONObject("fields").has("roles"))){
				addRolesInMetaInfo(metainfo);
			}
		}
		// The nested description field is attached to the six descriptive objects, except for
		// list-view filters, the list_view context, or metadata without back_out_plan. A null
		// input JSON skips all three checks.
		if(inputJSON==null || (!"list_view_filter".equals(inputJSON.optString("for")) && !"list_view".equals(apiRequest.inputData.getContextParam()) && metainfo.getJSONObject("fields").has("back_out_plan"))){
			// All six descriptive objects get the same attributes, taken from the description
			// field of change_descriptive_field.
			Field descField = Entity.getByName("change_descriptive_field").getFieldByName("description");
			JSONObject descFieldAttrs = getFieldAttrs(descField);
			fields.getJSONObject("back_out_plan").put("fields",new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("roll_out_plan").put("fields",new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("impact_details").put("fields",new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("checklist").put("fields",new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("review_details").put("fields",new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("close_details").put("fields",new JSONObject().put(descField.getName(), descFieldAttrs));
		}
		// The assets field is hidden whenever the Assets module is disabled, in every context.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			fields.remove("assets");
		}
	}

	private JSONObject getFieldAttrs(Field field){
		JSONObject fieldInfo = new JSONObject();
		fieldInfo.put("display_name", field.getDisplayValue());
		fieldInfo.put("display_type", field.getDisplayType());
		fieldInfo.put("type",field.getType());
		return fieldInfo;
	}

	/**
	 * Every role except the three built-in ones becomes a MultiSelect lookup subfield, keyed by
	 * role id. For example, role 12 with user type TECH becomes fields["12"], looking up
	 * technicians filtered by site. COTECH filters by site and group, and ALL looks up users.
	 */
	private void addRolesInMetaInfo(JSONObject metainfo) throws Exception{
		JSONArray allChgRoles =  chgAdminODUtil.getAllRoles();
        List<String> coCrCm = Arrays.asList("ChangeOwner", "ChangeRequester", "ChangeManager");
        JSONObject roleFields = new JSONObject();
        for(int i=0;i<allChgRoles.length();i++){
			JSONObject chgRole = allChgRoles.getJSONObject(i);
				JSONObject roleField = new JSONObject();
                long roleId = chgRole.getLong("id");
				String userType = chgRole.getString("user_type");
				String internalName = chgRole.optString("internal_name");
				// The three built-in roles are left out because they already appear as their own
				// change_owner, change_requester and change_manager fields.
				if(!coCrCm.contains(internalName)){
					roleField.put("prominent", chgRole.getBoolean("prominent") );
					roleField.put("display_name",chgRole.getString("name"));
					roleField.put("display_type","MultiSelect");
					roleField.put("type","lookup");
					switch(userType){
						case "TECH":
						roleField.put("placeholder_string","i18n.sdp.release.technician");
						roleField.put("href", "/changes/change_owner");
						roleField.put("lookup_entity", "technician");
                        roleField.put("depends_on", new JSONArray().put("site"));
						break;
						case "COTECH":
                            roleField.put("placeholder_string","i18n.sdp.release.technician");
                            roleField.put("href", "/changes/change_owner");
                            roleField.put("lookup_entity", "technician");
                            roleField.put("depends_on", new JSONArray().put("site").put("group"));

                            break;
						case "ALL":
						roleField.put("placeholder_string","i18n.sdp.release.user");
						roleField.put("href", "/changes/change_requester");
						roleField.put("lookup_entity", "user");
						break;
						// An unknown user type still gets a subfield, but without a placeholder,
						// href, lookup entity or dependencies.
						default:
						break;
					}
					roleFields.put(String.valueOf(roleId), roleField);
				}
				            
        }
		// Replaces any existing subfields of roles; getJSONObject throws if the metadata has no
		// roles field.
		metainfo.getJSONObject("fields").getJSONObject("roles").put("fields",roleFields);
	}

	/**
	 * Handles the following diff transformations for history logs
	 * CH_TO_ROLE for ROLEID_, CO , CR , CM
	 * CH_TO_APPROVAL
	 * Downtimes
	 */
	@Override
	public void transformHistoryDiff(JSONArray diff,Row historyRow) throws Exception
	{
		// Each diff entry goes through all three modifiers in turn. Their field-name sets do not
		// overlap, so at most one of them changes a given entry. historyRow is used only for
		// downtime deletions.
		for(int i=0;i<diff.length();i++)
		{
			JSONObject diffJSON = diff.getJSONObject(i);
			modifyRolesForHistoryDiff(diffJSON);
			modifyApprovalDataForHistoryDiff(diffJSON);
			modifyDowntimeDataForHistoryDiff(diffJSON,historyRow);
		}
	}

	private void modifyDowntimeDataForHistoryDiff(JSONObject diffJSON,Row historyRow) throws Exception {
		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		Entity dtEntity = Entity.getByName("downtime");
		Field dtField = null;
		String displayName=null;
		// Names that are not downtime columns leave the entry unchanged. DT_DESC_DEL takes the
		// deleted description from the history row's DESCRIPTION column and is then shown without
		// transformation.
		switch(fieldName){
			case "DT_DESC":
				dtField = EntityFields.getFieldByName(dtEntity,"description");
				displayName = "sdp.change.downtime";
				break;
			case "DT_STARTTIME":
				dtField = EntityFields.getFieldByName(dtEntity,"start_time");
				displayName = dtField.getDisplayValue();
				break;
			case "DT_ENDTIME":
				dtField = EntityFields.getFieldByName(dtEntity,"end_time");
				displayName = dtField.getDisplayValue();
				break;
			case "DT_DESC_DEL":
				displayName = "sdp.change.downtime";
				String desc = historyRow.getString("DESCRIPTION");
				diffJSON.put("previous_value", desc);
				break;
			default:
				return;
		}
		field.put("display_name", displayName);
		// Only the description, start-time and end-time cases have a field whose values go through
		// the downtime transformer.
		if(dtField==null){
			return;
		}
		EntityTransformer dtTransformer = dtEntity.getTransformer();
		Object value = null;
		// get throws if either key is missing, so an entry must carry both previous_value and
		// current_value to reach the transforms.
		Object prevVal = diffJSON.get("previous_value");
		Object curVal = diffJSON.get("current_value");
		try {
			value = dtTransformer.getTransformedValue(dtField,prevVal,null);
		} catch (Exception e) {
		}
		finally{
			// If the transform throws, value is still null here, so the raw previous value is
			// kept, and a missing value is written as JSONObject.NULL.
			diffJSON.put("previous_value", ( value!=null && value != JSONObject.NULL )? value : (prevVal==null ? JSONObject.NULL : prevVal ) );
		}
		try {
			value = dtTransformer.getTransformedValue(dtField,curVal,null);
		} catch (Exception e) {
			return;
		}
		finally{
			// The finally block runs even after the return in the catch, so current_value is
			// written on every path.
			diffJSON.put("current_value",  ( value!=null && value != JSONObject.NULL )? value : (curVal==null ? JSONObject.NULL : curVal ) );
		}
	}

	private void modifyApprovalDataForHistoryDiff(JSONObject diffJSON) throws Exception {
		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
        // Only approval stage, level and approver diffs have their ids resolved. The switch picks
        // the entity each id refers to, for example level_id resolves against approval_level.
        if(fieldName.equals("StageID") ||fieldName.equals("level_id") || fieldName.equals("approver"))
		{
			String referEntity =null;
            switch(fieldName)
			{
				case "StageID":
					referEntity="change_stage";
					break;
				case "level_id":
					referEntity="approval_level";
					break;
				case "approver":
					referEntity="user";
					break;
			}
			// optString gives an empty string when a value is absent, so both sides are handed to
			// the resolver even when one side is missing.
			chgODUtil.setReferEntityForHistoryDiff(diffJSON,"current_value",diffJSON.optString("current_value"), referEntity);
			chgODUtil.setReferEntityForHistoryDiff(diffJSON,"previous_value",diffJSON.optString("previous_value"),referEntity);
		}
	}

	private void modifyRolesForHistoryDiff(JSONObject diffJSON) throws Exception {
		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		JSONObject roleJSON = null;
		// For the three built-in roles, the display name becomes the configured role name looked
		// up by internal name, taking the first match.
		if("change_owner".equals(fieldName)){
			roleJSON = chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeOwner")).getJSONObject(0);
		}
		else if("change_requester".equals(fieldName)){
			roleJSON = chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeRequester")).getJSONObject(0);
		}
		else if("change_manager".equals(fieldName)){
			roleJSON = chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeManager")).getJSONObject(0);
		}
		else if(fieldName.startsWith("ROLEID_")){
			// The role id is whatever follows the last underscore. For example, "ROLEID_GRP_7"
			// yields 7 and refers to support groups, while "ROLEID_7" refers to users.
			Long roleId = Long.parseLong(fieldName.substring(fieldName.lastIndexOf("_") + 1));
			roleJSON = chgAdminODUtil.getChangeRolesThroAPI(roleId).getJSONObject("change_role");
			Entity referEntity = fieldName.contains("ROLEID_GRP_") ? Entity.getByName("support_group") : Entity.getByName("user");
			// Both stored id strings are expanded into arrays of referenced users or groups for
			// display.
			setRoleValueArrayInDiff(diffJSON, "current_value", referEntity);
			setRoleValueArrayInDiff(diffJSON, "previous_value", referEntity);
		}
		if(roleJSON!=null){
			String displayName = roleJSON.getString("name");
			field.put("display_name", displayName);
		}
	}
	
	private void setRoleValueArrayInDiff(JSONObject diffJSON, String key, Entity referEntity) throws Exception
	{
		String value = diffJSON.optString(key);
		// A missing or empty value leaves the entry unchanged; optString returns "" in both cases.
		if(value.equals(""))
		{
			return;
		}
		// For example, "3,8" becomes [3, 8]. Any part that is not a plain number, including one
		// with spaces, throws NumberFormatException.
		Long[] idArray = Arrays.stream(value.split(",")).map(Long::valueOf).toArray(Long[]::new);
		JSONArray roleUsers = APIFrameworkUtil.getRefEntityPartialData(referEntity, idArray);
		diffJSON.put(key, roleUsers);
	}

	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory ,DataObject olddo , DataObject newdo) throws Exception {
		// NOTESPRESENT diffs are dropped for every operation, so they never appear in history.
		diffForHistory.removeIf(diff-> diff.getFieldOrColName().equals("NOTESPRESENT"));
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Non-null only when the current request is copying a change, and then it holds the source
		// change's id.
		Long copyChangeID = chgODUtil.getCopyChangeID(apiRequest);
		// On ADD, the stage and status diffs are logged with a null old value and the new row's
		// value, so the first history entry shows the starting stage and status.
		if(apiRequest.operation.equals(EntityOperation.ADD)) {
			for(String field : new String[]{"id","stage","status"}){
				Field stageField = EntityFields.getFieldByName(Entity.getByName("change"), field);
				Object oldValue=null;
				Object newValue = newdo.getFirstValue(stageField.getTableName(), stageField.getColumnName());
				if(field.equals("id")) {
					// An id diff is logged only for a copy. Its old value is the source change id,
					// so the new change's history records where it was copied from.
					if (copyChangeID == null) {
						continue;
					}
					else {
						oldValue = copyChangeID;
					}
				}
				FieldDiff fieldDiff = new FieldDiff(stageField.getColumnName(),oldValue,newValue);
				diffForHistory.add(fieldDiff);
			}
		}
		return diffForHistory;
	}
	
	/**
	 *  Handles following actions when a Change is scheduled for trash or removed from trash 
	 * Remove all associations with Change like Associated problems/releases/projects/init by requests/init requests. Only when moving to trash
	 * Also configures the reminders and posts to system log
	 * @param changeId - Change id
	 * @param apiRequest - Current request. Used for accessing transient values
	 * @param input - Input JSONObject for separate execution 
	 * @param moveToTrash - During schedule for trash, this value is set to true. False when removed from trash
	 * @throws Exception 
	 */
	@Override
	public void handleChangeTrashRestore(Long changeId, APIRequest apiRequest, JSONObject input, boolean moveToTrash, String title) throws Exception {
		// Associations are removed only when moving to trash; restoring only re-enables reminders
		// and writes the log line.
		if (moveToTrash) {
            // input.getBoolean throws if a non-null input lacks cancel_associated_projects; a null
            // input means no projects are canceled.
            boolean cancelProjects = (input != null) && input.getBoolean("cancel_associated_projects");
            ArrayList<Long> projectsToCancel = new ArrayList<>();
            // Every read and dissociation runs as the system user, not the logged-in user.
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
            //Removing Associated problems, requests and releases as a part of the trash handling
            JSONArray problems = ChangeODAPIUtil.getInstance().getAssociatedProblemMappingJsons(changeId,systemUser);
            // All four mapping lists are read before any dissociation starts.
            JSONArray initByReqs = ChangeODAPIUtil.getInstance().getInitiatedByRequestMappingJsons(changeId,systemUser);
            JSONArray initReqs = ChangeODAPIUtil.getInstance().getInitiatedRequestMappingJsons(changeId, systemUser);
            JSONArray releases = ChangeODAPIUtil.getInstance().getAssociatedReleasesMappingJsons(changeId, systemUser);
            // Each association type is removed in bulk, through the relationship name that matches
            // its mapping list.
            ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"problems","change_problem_association",problems,systemUser,true);
            ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"initiated_by_requests","request_initiated_change",initByReqs,systemUser,true);
            ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"initiated_requests","request_caused_by_change",initReqs,systemUser,true);
            ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"releases","release_change_association",releases,systemUser,true);
            JSONArray projects = ChangeODAPIUtil.getInstance().getAssociatedProjectMappingJsons(changeId, systemUser);
            Long[] projectMappingIds = new Long[projects.length()];
            JSONArray projectsInitiatedByChange = new JSONArray();
            // Projects marked initiated_by "change" can be canceled. All other associated projects
            // are collected and stored on the request under PROJECTS_THAT_INITIATED_CHANGE.
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                projectMappingIds[i] = project.getLong("id");
                String initiatedBy = project.getString("initiated_by");
                if (initiatedBy.equals("change")) {
                    projectsToCancel.add(project.getJSONObject("project").getLong("id"));
                }
                else {
                    projectsInitiatedByChange.put(project.getJSONObject("project"));
                }
            }
            apiRequest.setTransientValue("PROJECTS_THAT_INITIATED_CHANGE", projectsInitiatedByChange);
            // Projects are canceled only when the caller asked for it and at least one project was
            // initiated by the change.
            if (cancelProjects && projectsToCancel.size() != 0) {
                JSONObject inputData = new JSONObject().put("status", new JSONObject().put("name", "Canceled"));
                SDPAPIUtil.invokeBulkUpdateAPI("project", projectsToCancel.toArray(new Long[0]), null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
            }
            // Every project mapping is removed, whether or not the project was canceled.
            ChangeODAPIUtil.getInstance().disassociateBulkProject(changeId,projectMappingIds,systemUser,true);
            //Removing Associated assets and services as a part of the trash handling
            JSONObject changeBean = new JSONObject();
            // Updating the change with empty assets and services arrays removes all of them from
            // the trashed change.
            changeBean.put("assets", new JSONArray());
            changeBean.put("services", new JSONArray());
            SDPAPIUtil.invokeUpdateAPI("change", changeId, null, changeBean, systemUser, false, false, true, false, null, false, false);
        }
        //Configuring the reminders...
        ChangeOldUIUtil.getInstance().hanleRemindersOfAChangeForTrash(changeId, !moveToTrash);
        // The log line records the acting user, the change id and the title, with different text
        // for moving to trash and for restoring.
        if (moveToTrash) {
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " moved the Change to trash: ChangeID: " + changeId + " Title:" + title, "", 2, 3);
        } 
        else {
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " restored the Change from trash: ChangeID: " + changeId + " Title: " + title, "", 2, 2);
        }
    }
    
}
