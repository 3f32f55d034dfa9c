/*
 * Applies a workflow action that adds or replaces approvers on a request, either in the current
 * approval level or across numbered approval levels (also called stages). fireAction rejects
 * requests under workflow-driven approval, decides whether notifications go out, and routes the
 * operation name to a level-wise handler or a current-level handler. Both handlers resolve input
 * (user ids, emails, org-role ids or names) against existing approvals through
 * getApprovalOperationInput and add what is new. For SET operations they also delete pending
 * approvals the input no longer lists. Invalid approvers collect in the current API request's
 * transient values across calls, and fireAction turns them, with any unresolved org roles, into
 * one action failure message.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.approval.validator.RequestMLAValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fireAction reads inputOperationInfo and operationName, and only the second constructor sets
 * them.
 */
public class RequestApprovalActionDispatcher extends AbstractActionDispatcher {

    private List<ActionDetail> actionDetails;
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestApprovalActionDispatcher.class.getSimpleName());
    /**
     * Empty unless the workflow constructor runs; that constructor also hands the same IO to the
     * superclass.
     */
    protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();
    String module = null;
    String operationName = null;
    JSONObject inputOperationInfo = null;
    /**
     * Filled from INPUT_DATA at the start of each fireAction call. For level operations, each
     * element is one object keyed by level or stage name.
     */
    JSONArray inputData = null;
    public RequestApprovalActionDispatcher(List<ActionDetail> actionDetails) {
        this.actionDetails = actionDetails;
    }

    /**
     * operationName is read once here from OPERATIONNAME. org.json's getString throws if that key
     * is absent, so the input must carry it.
     */
    public RequestApprovalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputOperationInfo, ExternalActionExecutorData executorData) 
    {
        super(workFlowExecutionIO, null);
        this.workFlowExecutionIO = Optional.of(workFlowExecutionIO);
        this.module = module;
        this.inputOperationInfo = inputOperationInfo;
        this.operationName = inputOperationInfo.getString("OPERATIONNAME");
    }

    @Override
    public void fireAction(EntityDOHolder entityDOHolder) {
        WF_LOGGER.log(Level.INFO,"Approval handling for operation : {0}", new Object[]{operationName});
        // This runs before the try block, so a missing INPUT_DATA key raises org.json's exception
        // to the caller instead of being recorded through addActionFailure. An empty array makes
        // fireAction do nothing.
        inputData = inputOperationInfo.getJSONArray("INPUT_DATA");
        if(inputData!=null && inputData.length()>0)
        {
            try
            {
                // The entity must be a WorkOrder. Every exception in this block, including the
                // SDPAPIException below, ends in the catch that records an action failure.
                WorkOrder woBean = (WorkOrder)entityDOHolder.getNewEntityObject();
                RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(woBean.getWorkOrderID());
                // Requests whose approvals are driven by a workflow flow are rejected with an
                // unsupported-operation code, and the catch records its message.
                Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(woBean.getWorkOrderID(), woBean);
                if(isWorkFlowApproval)
                {
                    WF_LOGGER.logSevere("Approval return JSON is not support for workflow approvals");
                    throw new SDPAPIException("approval.return.json.error", APICodes.CodeEnum.UNSUPPORTED_OPERATION.getCode());
                }
                int editingStatus = reqDetailsBean.getEditingStatus();
                woBean.getTemplateID();

                String sendImmediately = "false";

                if (inputOperationInfo.has("send_immediately")) 
                {
                    sendImmediately = inputOperationInfo.getString("send_immediately");
                }

                // Example: a service request with auto-send on and an editing status other than
                // ACTIVE gets true. A non-service request with send_immediately "true" also gets
                // true. Any request whose editing status is ACTIVE stays false.
                Boolean sendNotification = false;
                if(woBean.getIsServiceRequest())
                {
                    sendNotification = reqDetailsBean.isAutoSendNotification() && editingStatus != WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val();
                }

                // send_immediately can only switch notifications on, and never while the editing
                // status is ACTIVE.
                if("true".equalsIgnoreCase(sendImmediately) && editingStatus != WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val()){
                    sendNotification = true;
                }

                WF_LOGGER.log(Level.INFO, "Send Notification: {0}", new Object[]{sendNotification});

                Long requestId = woBean.getId();

                boolean addApprovers = true;
                boolean isSetOperation = false;
                // SET operations replace approvers. If the whole request is already approved or
                // denied, addApprovers becomes false and neither handler below runs, though the
                // invalid-approver check after them still does.
                if("SET_APPROVAL_LEVEL".equalsIgnoreCase(operationName) || "SET_APPROVAL_STAGE".equalsIgnoreCase(operationName) || "SET_APPROVAL".equals(operationName))
                {
                    Long requestApprovalStatus = reqDetailsBean.getRequestApprStatusId();
                    Boolean isRequestApprOrRejected = requestApprovalStatus!=null && (MultiLevelApprovalUtil.approved.equals(requestApprovalStatus) || MultiLevelApprovalUtil.denied.equals(requestApprovalStatus));
                    addApprovers = !isRequestApprOrRejected;
                    isSetOperation = true;
                }

                // Level and stage names are treated alike. ADD_APPROVAL_LEVEL and
                // SET_APPROVAL_LEVEL match in any letter case, while the other names here match
                // only exactly.
                if(("ADD_APPROVAL_LEVEL".equalsIgnoreCase(operationName) || "ADD_APPROVAL_STAGE".equals(operationName) || "SET_APPROVAL_LEVEL".equalsIgnoreCase(operationName) || "SET_APPROVAL_STAGE".equals(operationName)) && addApprovers)
                {
                    
                    handleApprovalLevelOperation(requestId, sendNotification, inputData, isSetOperation, woBean.getIsServiceRequest());
                }
                else if(("ADD_APPROVAL".equals(operationName) || "SET_APPROVAL".equals(operationName)) && addApprovers)
                {
                    // Non-level operations act on the current level only, and create level 1 if
                    // the request has none.
                    handleApprovalOperation(requestId, sendNotification, inputData, isSetOperation);
                }

                // Both lists live on the current APIRequest. getApprovalOperationInput writes
                // invalid_approvers during the calls above, merging in any entries already stored;
                // unresolved_org_roles is only read here.
                ArrayList<String> invalidApprovers = (ArrayList) APIContext.getAPIRequest().getTransientValue("invalid_approvers");
                ArrayList<String> unresolvedOrgRoles = (ArrayList) APIContext.getAPIRequest().getTransientValue("unresolved_org_roles");

                // Example: invalid ["15"] and unresolved ["Manager"] give "Unable to add approvers
                // due to the following issues — Do not exist: 15; Unresolved Approvers: Manager".
                StringBuilder errorMessageBuilder = new StringBuilder();

                if (invalidApprovers != null && !invalidApprovers.isEmpty()) 
                {
                    errorMessageBuilder.append("Unable to add approvers due to the following issues — Do not exist: " + String.join(", ", invalidApprovers));
                }

                if (unresolvedOrgRoles != null && !unresolvedOrgRoles.isEmpty()) 
                {
                    if (errorMessageBuilder.length() > 0) 
                    {
                        errorMessageBuilder.append("; "); // separate with semicolon
                    } 
                    else 
                    {
                        errorMessageBuilder.append("Unable to add approvers due to the following issues — ");
                    }    
                    errorMessageBuilder.append("Unresolved Approvers: " + String.join(", ", unresolvedOrgRoles));
                }     
                
                if (errorMessageBuilder.length() > 0) 
                {
                    // Thrown after the approvals that could be added were already saved. Nothing
                    // here undoes those saves, so the failure only reports the skipped entries.
                    throw new Exception(errorMessageBuilder.toString());
                }
            }
            catch(Exception e)
            {
                WF_LOGGER.log(Level.SEVERE, "Error occurred while handling {0} Operation - \n  {1}", new Object[]{operationName, e});
                // Only the message is kept as the action failure, and the exception is not
                // rethrown.
                addActionFailure(e.getMessage());
            }
        }
    }

    /**
     * For SET, adding runs before deleting, and both work from the same existingApprovals
     * snapshot. Approvers present both on the level and in the input are therefore neither
     * re-added nor deleted.
     */
    private void handleApprovalOperation(Long requestId, boolean sendNotification, JSONArray inputDataArray, boolean isSetApproval) throws Exception
    {
        WF_LOGGER.log(Level.INFO, "Inside handleApprovalOperation Method");
        JSONArray addedApprovals = null;
        Long currentLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);
        if (currentLevelId != null) 
        {
            JSONArray existingApprovals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(requestId, "request", null, currentLevelId);
            addedApprovals = addApprovalsInExistingLevel(requestId, currentLevelId, existingApprovals, inputDataArray);
            if(isSetApproval)
            {
                deleteOldApprovals(requestId, currentLevelId, existingApprovals, inputDataArray);
            }
        } 
        else 
        {
            // If no input entry resolves, addApprovalLevel returns null. No level is created,
            // addedApprovals stays null, and nothing is notified.
            JSONObject addedApprovalLevel = addApprovalLevel(requestId, 1, inputDataArray);
            if(addedApprovalLevel != null)
            {
                currentLevelId = addedApprovalLevel.getLong("id");
                addedApprovals = (JSONArray) addedApprovalLevel.get("approvals");
            }
        }

        if(sendNotification && addedApprovals != null)
        {
            sendApprovalNotification(requestId, currentLevelId, addedApprovals);
        }
        // Runs whether or not approvals were added or notified; an exception thrown above skips
        // it.
        WorkOrderUtil.getInstance().stopTimer(requestId);
    }

    /**
     * Maps each INPUT_DATA object to one approval level and adds approvers there; for SET it also
     * replaces them. A new level is created when the target is one past the last. Only approvals
     * added to the level that is current after the additions are notified, in one call after the
     * loop.
     */
    private void handleApprovalLevelOperation(Long requestId, boolean sendNotification, JSONArray inputDataArray, boolean isSetApprovalLevel, boolean isServiceRequest) throws Exception 
    {
        WF_LOGGER.log(Level.INFO, "Inside handleApprovalLevelOperation Method");
        Long[] requestApprovalLevelIds = null;
        Row currentApprovalLevelRow = null;
        DataObject requestApprovalLevels = RequestMLAUtil.getInstance().getRequestApprovalLevelsDO(requestId.longValue(), null, true);
        if (requestApprovalLevels.containsTable("ApprovalLevel")) 
        {
            requestApprovalLevelIds = new Long[requestApprovalLevels.size("ApprovalLevel")];
            int index = 0;

            Iterator approvalLevelRows = requestApprovalLevels.getRows("ApprovalLevel");
            while (approvalLevelRows.hasNext()) 
            {
                Row approvalLevelRow = (Row)approvalLevelRows.next();
                requestApprovalLevelIds[index] = (Long)approvalLevelRow.get("id");
                Long approvalLevelStatusId = approvalLevelRow.getLong("status_id");
                // The current level is the first row not yet approved, or the last row when every
                // level is approved. Example: statuses approved, pending, pending pick the second
                // row; approved, approved pick the second (last) row. Below, levelVal - 1 indexes
                // the id array, so position n-1 is taken as level n.
                if (currentApprovalLevelRow == null && (!MultiLevelApprovalUtil.approved.equals(approvalLevelStatusId) || !approvalLevelRows.hasNext())) 
                {
                    currentApprovalLevelRow = approvalLevelRow;
                }

                index++;
            }
        }

        Long currentLevelId = null;
        // With no levels, currentLevel stays 1 and lastLevel 0, so only level 1 is accepted, and
        // it gets created.
        int currentLevel = 1;
        if (currentApprovalLevelRow != null) 
        {
            currentLevelId = currentApprovalLevelRow.getLong("id");
            currentLevel = currentApprovalLevelRow.getInt("level");
        }

        Integer lastLevel = 0;
        if (requestApprovalLevelIds != null) 
        {
            lastLevel = requestApprovalLevelIds.length;
        }

        // Maps a level number to the input keys accepted for it, separated by commas. Non-service
        // requests get only level 1, with maxAllowedLevels 1.
        HashMap app = new HashMap();
        int maxAllowedLevels=1;
        app.put(1, "LevelOne,StageOne");
        
        if(isServiceRequest)
        {
            String maxAllowedLevelsStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MaxAllowedApprovalLevels", "ApprovalRestriction");
            // A non-numeric config value throws NumberFormatException, which fireAction records as
            // an action failure. Names for levels 2 to 5 are always put here, but levelVal never
            // passes maxAllowedLevels. With a limit of 3, the level 4 and 5 names are never looked
            // up.
            maxAllowedLevels = Integer.parseInt(maxAllowedLevelsStr);
            app.put(2, "LevelTwo,StageTwo");
            app.put(3, "LevelThree,StageThree");
            app.put(4, "LevelFour,StageFour");
            app.put(5, "LevelFive,StageFive");
            // Levels beyond five accept a single key with no stage alias; for example, level 7
            // accepts only "level7".
            for (int levelNum = 6; maxAllowedLevels > 5 && levelNum <= maxAllowedLevels; levelNum++) 
            {
                app.put(levelNum,"level"+levelNum);
            }
        }

        HashMap approvalRuleMap = new HashMap();
    
        // Each input entry is matched to the next level whose name it contains;
        // stop once levelVal passes the maximum allowed level
        int levelVal = 0;
        Long levelId = null;
        JSONArray currentLevelApprovals = null;
        for(int i = 0; i<inputDataArray.length(); i++)
        {
            // Entries beyond the map's size are ignored, so for a non-service request only the
            // first entry is read.
            if(i < app.size())
            {
                JSONObject approvalObj = (JSONObject) inputDataArray.get(i);
                JSONArray approval = null;
                // levelVal keeps its value across entries, so entries must name levels in rising
                // order and each one consumes at least one level. Example:
                // [{"LevelTwo":[…]},{"StageThree":[…]}] gives levelVal 2 (LevelOne and StageOne
                // are missing), then 3. If one object has both LevelOne and LevelTwo, only
                // LevelOne is taken.
                while(approval == null && levelVal<maxAllowedLevels)
                {
                    levelVal++;
                    String[] levelNames = ((String)app.get(levelVal)).split(",");
                    approval = approvalObj.optJSONArray(levelNames[0]);
                    if(approval == null && levelNames.length > 1)
                    {
                        approval = approvalObj.optJSONArray(levelNames[1]);
                    }
                }

                // If no key is found up to maxAllowedLevels, the loop ends, and this entry and all
                // later ones are skipped without error.
                if(approval == null)
                {
                    break;
                }

                // Example: three existing levels with level 1 approved give currentLevel 2 and
                // lastLevel 3. Levels 2, 3 and 4 are then allowed, and level 1 or 5 throws.
                if(levelVal < currentLevel || levelVal>(lastLevel+1))
                {
                    WF_LOGGER.logSevere("Trying to add approval for an invalid level");
                    throw new Exception("You are trying to add approval for an invalid level");
                }
                else if(levelVal >= currentLevel)
                {
                    try
                    {
                        // The catch covers both a null array (no ApprovalLevel table) and an index
                        // past the last existing level. Either way levelId becomes null, and a new
                        // level is created below.
                        levelId = requestApprovalLevelIds[levelVal - 1];
                    }
                    catch(Exception e)
                    {
                        WF_LOGGER.log(Level.INFO, "Approval level does not existing adding a new level");
                        levelId = null;
                    }

                    JSONArray addedApprovals = null;
                    JSONArray existingApprovals = new JSONArray();
                    if (levelId != null) 
                    {
                        existingApprovals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(requestId, "request", null, levelId);
                        addedApprovals = addApprovalsInExistingLevel(requestId, levelId, existingApprovals, approval);
                        if(isSetApprovalLevel)
                        {
                            deleteOldApprovals(requestId, levelId, existingApprovals, approval);
                        }
                    } 
                    else 
                    {
                        JSONObject addedApprovalLevel = addApprovalLevel(requestId, levelVal, approval);
                        if (addedApprovalLevel != null) 
                        {
                            levelId = addedApprovalLevel.getLong("id");
                            addedApprovals = (JSONArray) addedApprovalLevel.get("approvals");
                            // Raising lastLevel lets the next entry create the level after this
                            // one.
                            lastLevel = levelVal;
                        }
                    }
                    
                    if(sendNotification && addedApprovals!=null)
                    {
                        // Re-read after each addition. The added approvals are kept for notifying
                        // only if they landed on the current level, and a later match overwrites
                        // an earlier one.
                        currentLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);
                        if(currentLevelId.equals(levelId))
                        {
                            currentLevelApprovals = addedApprovals;
                        }
                    }
                }
            }
        }

        if(currentLevelApprovals != null)
        {
            sendApprovalNotification(requestId, currentLevelId, currentLevelApprovals);
        }
    }

    /**
     * Works in two modes. With isAdd true, it returns new entries shaped {"approver":{"id"}} or
     * {"org_role":{"id"}}, skips ones already on the level, and records unknown users, emails and
     * roles as invalid. With isAdd false, it returns the ids of existing undecided approvals that
     * the input does not mention, which are the ones to delete.
     */
    private JSONArray getApprovalOperationInput(Long requestId, JSONArray existingApprovals, JSONArray input, boolean isAdd) throws Exception 
    {
        JSONArray approvalsInput = new JSONArray();
        ArrayList<String> invalidApprovers = new ArrayList<String>();
        HashMap<Long,Long> existingApprovers = new HashMap<Long,Long>();
        HashMap<Long,Long> existingOrgRoles = new HashMap<Long,Long>();
        ArrayList<Long> existingApprovalIds = new ArrayList<Long>();
        if(existingApprovals != null)
        {
            for(int index = 0; index<existingApprovals.length(); index++)
            {
                JSONObject approvalJson = existingApprovals.getJSONObject(index);
                // In delete mode, approved and denied approvals are left out of the maps, so
                // decided approvals are never returned for deletion.
                if(!isAdd)
                {
                    Long approvalStatusId = approvalJson.getJSONObject("status").getLong("id");
                    if(MultiLevelApprovalUtil.approved.equals(approvalStatusId) || MultiLevelApprovalUtil.denied.equals(approvalStatusId))
                    {
                        continue;
                    }
                }

                Long approvalId = approvalJson.getLong("id");

                JSONObject approverJson;
                // An on-behalf-of approver, when present, is the identity matched against the
                // input instead of the approver.
                JSONObject oboApproverJson = approvalJson.optJSONObject("obo_approver");
                if(oboApproverJson != null)
                {
                    approverJson = oboApproverJson;
                }
                else
                {
                    approverJson = approvalJson.optJSONObject("approver");
                }
                
                JSONObject orgRoleJson = approvalJson.optJSONObject("org_role");
                if(orgRoleJson != null)
                {
                    existingOrgRoles.put(orgRoleJson.getLong("id"), approvalId);
                }

                if(approverJson != null)
                {
                    existingApprovers.put(approverJson.getLong("id"), approvalId);
                }
                
                existingApprovalIds.add(approvalId);
            }
        }

        for(int index = 0; index<input.length(); index++)
        {
            JSONObject approverJson = null;
            JSONObject orgRoleJson = null;
            Object approvalInput = input.get(index);

            if(approvalInput instanceof JSONObject){
                JSONObject inputApproverJson = ((JSONObject)approvalInput).optJSONObject("approver");
                JSONObject inputOrgRoleJson = ((JSONObject)approvalInput).optJSONObject("org_role");

                if(inputOrgRoleJson != null)
                {
                    Long orgRoleId = inputOrgRoleJson.optLong("id");
                    // A match removes that approval's id from the delete candidates and adds
                    // nothing. remove receives a Long object, so ArrayList.remove(Object) runs and
                    // removes that id rather than an index.
                    if(existingOrgRoles.containsKey(orgRoleId))
                    {
                        existingApprovalIds.remove(existingOrgRoles.get(orgRoleId));
                        continue;
                    }

                    Map<String, Long> allRoles = RoleUtils.getInstance().getAllRolesMap();
                    // Ids 1 and 2 are accepted alongside configured roles; they are the same ids
                    // the string path assigns to $DEPT_HEAD$ and $REPORTING_TO$.
                    if(orgRoleId != null && (allRoles.containsValue(orgRoleId) || orgRoleId.equals(1l) || orgRoleId.equals(2l))){
                        // The whole input object is kept, so it must already have the
                        // {"org_role":{"id"}} shape.
                        orgRoleJson = ((JSONObject)approvalInput);
                    }
                    else if(isAdd)
                    {
                        invalidApprovers.add(orgRoleId.toString());
                    }
                }
                else if(inputApproverJson != null)
                {
                    Long userId = inputApproverJson.optLong("id");
                    // An unknown user is reported only in add mode. In delete mode it falls
                    // through and is matched like any other id.
                    if(ServiceDeskUtil.getInstance().getUserName(userId) == null && isAdd)
                    {
                        invalidApprovers.add(userId.toString());
                    }
                    else
                    {
                        if(existingApprovers.containsKey(userId))
                        {
                            existingApprovalIds.remove(existingApprovers.get(userId));
                            continue;
                        }
                        approverJson = (JSONObject) approvalInput;
                    }
                    int i = 0;
                }
            }
            else if(approvalInput instanceof String){
                
                String inputStr = (String) approvalInput;
                // Strings that are not emails are taken as org-role names or placeholders.
                // Example: "$DEPT_HEAD$" gives role 1. A name not in the roles map gives no id
                // and, in add mode, is reported as invalid exactly as written.
                if(!ServiceDeskUtil.getInstance().validateEmailID(inputStr))
                {
                    Map<String, Long> allRoles = RoleUtils.getInstance().getAllRolesMap();
                    Long orgRoleId = null;
                    if ("$REPORTING_TO$".equals(inputStr)) 
                    {
                        orgRoleId = 2L;
                    } 
                    else if ("$DEPT_HEAD$".equals(inputStr)) 
                    {
                        orgRoleId = 1L;
                    } 
                    else if (allRoles.containsKey(inputStr)) 
                    {
                        orgRoleId = allRoles.get(inputStr);
                    }
                    
                    if(orgRoleId!=null)
                    {
                        if(existingOrgRoles.containsKey(orgRoleId))
                        {
                            existingApprovalIds.remove(existingOrgRoles.get(orgRoleId));
                            continue;
                        }
                        else
                        {
                            JSONObject orgRole = new JSONObject();
                            orgRole.put("id", orgRoleId);

                            orgRoleJson = new JSONObject();
                            orgRoleJson.put("org_role", orgRole);
                        }                    
                    }
                    else if(isAdd)
                    {
                        invalidApprovers.add(inputStr);
                    }
                }
                else
                {
                    Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(inputStr);
                    // An email with no matching user is reported only in add mode.
                    if(userId == null && isAdd)
                    {
                        invalidApprovers.add(inputStr);
                    }
                    else
                    {
                        if(existingApprovers.containsKey(userId))
                        {
                            existingApprovalIds.remove(existingApprovers.get(userId));
                            continue;
                        }
                        
                        approverJson = new JSONObject();
                        JSONObject approver = new JSONObject();
                        approver.put("id", userId);
                        approverJson.put("approver", approver);
                    }
                }
            }

            if(approverJson != null)
            {
                approvalsInput.put(approverJson);
            }

            if(orgRoleJson != null)
            {
                approvalsInput.put(orgRoleJson);
            }
        }

        if(!isAdd)
        {
            // Delete mode discards the built entries and returns the remaining existing ids.
            // Example: pending approvals for users 5 and 9 and an approved one for user 7, with
            // input [user 5], give only the id of user 9's approval.
            approvalsInput = new JSONArray(existingApprovalIds);
        }
        else
        {
            // The limit counts every existing approval on the level, decided ones included, plus
            // the new entries. Example: a limit of 5 with 3 existing and 3 new throws.
            // addApprovalLevel passes null for existing, so only new entries count there.
            int maxAllowedApprovalsCount = RequestMLAValidator.getInstance().getMaxAllowedApprovals();
            int count = approvalsInput.length();
            if (existingApprovals != null) 
            {
                count += existingApprovals.length();
            }

            if(count > maxAllowedApprovalsCount) 
            {
                WF_LOGGER.logSevere("Maximum of {0} approvals can be added", new Object[]{maxAllowedApprovalsCount});
                throw new SDPAPIException("api.mla.common.max.approval.error", maxAllowedApprovalsCount, 4201 , "approval");
            }
        }

        // The stored value is replaced on each call, so merging with it keeps entries from earlier
        // calls in the same API request.
        ArrayList<String> existingInvalidApprovers = (ArrayList)APIContext.getAPIRequest().getTransientValue("invalid_approvers");
        if(existingInvalidApprovers != null)
        {
            invalidApprovers.addAll(existingInvalidApprovers);
        }

        APIContext.getAPIRequest().setTransientValue("invalid_approvers", invalidApprovers);
        
        return approvalsInput;
    }

    /**
     * Returns the approvals the API created, or null when nothing new resolved, which callers
     * treat as nothing to notify.
     */
    private JSONArray addApprovalsInExistingLevel(Long requestId, Long levelId, JSONArray existingApprovals, JSONArray approval) throws Exception 
    {
        JSONArray approvalsToBeAdded = getApprovalOperationInput(requestId, existingApprovals, approval, true);
        // Called before the emptiness check, so it also runs when every input was invalid or
        // already present.
        RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId, approvalsToBeAdded, false, true);
        if (!approvalsToBeAdded.isEmpty()) {
            HashMap transientValues = new HashMap();
            // Every add, level, notify and delete call in this class passes skipCustomTrigger.
            transientValues.put("skipCustomTrigger", Boolean.TRUE);
            HashMap approvalResult = RequestMLAUtil.getInstance().addApprovals(requestId, levelId, approvalsToBeAdded, true, false, false, transientValues);
            APIRequest apiRequest = (APIRequest)approvalResult.get("APIRequest");
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) 
            {
                WF_LOGGER.logSevere("Approval Send Notification Failed");
                // Uses the failure message from the API response when present, and this text
                // otherwise.
                throw new Exception(WorkFlowRuleUtil.getFailureMessageObjectFromAPIRequest(apiRequest).optString("message", "Approval Send Notification Failed"));
            }

            return (JSONArray)approvalResult.get("approvals");
        }
        return null;
    }

    /**
     * Returns the created level JSON, whose id and approvals callers read. Returns null when no
     * input resolved, so no empty level is made.
     */
    private JSONObject addApprovalLevel(Long requestId, int levelVal, JSONArray ctInput) throws Exception 
    {
        
        JSONArray approvalsToBeAdded = getApprovalOperationInput(requestId, null, ctInput, true);
        RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId, approvalsToBeAdded, false, true);
        if (approvalsToBeAdded.isEmpty()) 
        {
            return null;
        }

        JSONObject approvalLevelToBeAdded = new JSONObject();
        // The name comes from getNextApprovalLevelName, not from levelVal. The rule has type
        // template_configurations and the value getApprovalRuleForReq returns for the request.
        approvalLevelToBeAdded.put("name", RequestMLAUtil.getInstance().getNextApprovalLevelName(requestId));
        approvalLevelToBeAdded.put("approvals", approvalsToBeAdded);
        JSONObject rule = new JSONObject();
        rule.put("type", "template_configurations");
        rule.put("value", RequestMLAUtil.getInstance().getApprovalRuleForReq(requestId));
        approvalLevelToBeAdded.put("rule", rule);
        approvalLevelToBeAdded.put("level", levelVal);
        HashMap transientValues = new HashMap();
        transientValues.put("skipCustomTrigger", Boolean.TRUE);
        HashMap approvalLevelResult = RequestMLAUtil.getInstance().addApprovalLevel(requestId, approvalLevelToBeAdded, true, false, false, transientValues);
        APIRequest apiRequest = (APIRequest)approvalLevelResult.get("APIRequest");
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) 
        {
            WF_LOGGER.logSevere("Approval Level Addition Failed");
            throw new Exception(WorkFlowRuleUtil.getFailureMessageObjectFromAPIRequest(apiRequest).optString("message", "Approval Level Addition Failed"));
        }

        return (JSONObject)approvalLevelResult.get("approval_level");
    }

    /**
     * Sends notifications for the given approval ids as the system user. An API failure becomes an
     * exception, which fireAction records as an action failure.
     */
    private void sendApprovalNotification(Long requestId, Long levelId, JSONArray addedApprovals) throws Exception 
    {
        Long[] approvalIds = new Long[addedApprovals.length()];
        for (int index = 0; index < addedApprovals.length(); index++) 
        {
            JSONObject approvalJson = (JSONObject)addedApprovals.get(index);
            // Each element must carry an id, because getLong throws otherwise.
            approvalIds[index] = approvalJson.getLong("id");
        }

        HashMap transientValues = new HashMap();
        transientValues.put("skipCustomTrigger", Boolean.TRUE);
        APIRequest sendApprovalNotification = RequestMLAUtil.getInstance().sendApprovalNotification(requestId, levelId, approvalIds, false, false, ServiceDeskUtil.getInstance().getSystemUser(), transientValues);
        if (!SDPAPIUtil.isAPICallSuccessfull(sendApprovalNotification)) 
        {
            WF_LOGGER.logSevere("Approval Send Notification Failed");
            throw new Exception(WorkFlowRuleUtil.getFailureMessageObjectFromAPIRequest(sendApprovalNotification).optString("message", "Approval Send Notification Failed"));
        }
    }

    /**
     * Deletes pending approvals on the level that the input no longer lists; an empty result makes
     * no call.
     */
    private void deleteOldApprovals(Long requestId, Long levelId, JSONArray existingApprovals, JSONArray approval) throws Exception 
    {
        JSONArray approvalsToDelete = getApprovalOperationInput(requestId, existingApprovals, approval, false);
        if(approvalsToDelete.length() > 0)
        {
            Long[] approvalsToBeDeleted = new Long[approvalsToDelete.length()];
            for (int index = 0; index < approvalsToDelete.length(); index++) 
            {
                approvalsToBeDeleted[index] = approvalsToDelete.getLong(index);
            }
            HashMap transientValues = new HashMap();
            transientValues.put("skipCustomTrigger", Boolean.TRUE);
            List failedAPIRequests = RequestMLAUtil.getInstance().deleteApprovals(requestId, levelId, approvalsToBeDeleted, transientValues);
            // Any failed delete request fails the whole action, and deletes that already succeeded
            // are not undone here.
            if (failedAPIRequests != null && !failedAPIRequests.isEmpty()) 
            {
                WF_LOGGER.logSevere("Old Approvals Deletion Failed");
                throw new Exception("Old Approvals Deletion Failed");
            }
        }
    }


}
