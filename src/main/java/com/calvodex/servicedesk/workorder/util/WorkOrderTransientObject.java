/*
 * Holds working state that the rest of the program reads and writes through getters and setters
 * while a request (a WorkOrder) is added or edited. That state includes flags for which fields
 * changed, values captured before business rules ran, lists gathered along the way, history and
 * approval data objects, and switches describing where the request came from.
 * populateChangesFromBean fills eight of the change flags by comparing an old and a new bean, and
 * the other flags are set directly by callers. toMap reads every declared field by reflection, and
 * toString prints that map minus two entries.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.setup.workflow.handler.WorkFlowChain;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are mutable and have no synchronization. Every setter overwrites its field, and
 * nothing here resets a field to its default except a setter call, so a reused instance keeps
 * earlier values.
 */
public class WorkOrderTransientObject {

    /**
     * As a declared static field, the logger is also picked up by toMap under the key "logger",
     * which is why toString removes that key.
     */
    private static Logger logger = Logger.getLogger(WorkOrderTransientObject.class.getName());

    @Override
    public String toString() {
        // toString relies on toMap for the content. It drops the logger and the old data object
        // only, so the other DataObjects here (historyDO, approvalDO, operationSpecificHistoryDO)
        // still print through their own toString.
        HashMap transMap = toMap();
        transMap.remove("logger");
        transMap.remove("oldDataObject");
        return transMap.toString();
    }

    /**
     * getDeclaredFields covers every field of this class, static or instance, private or public,
     * and no inherited fields. The private ones can be read without setAccessible because the
     * calling code is this same class. Any exception stops the loop, so the map returned holds
     * only the fields read before the failure. The map's order is that of a HashMap, not of the
     * declarations.
     */
    public HashMap toMap() {
        HashMap transMap = new HashMap();
        try {
            for (Field field : WorkOrderTransientObject.class.getDeclaredFields()) {
                transMap.put(field.getName(), field.get(this));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while converting WorkOrderTransientObject to HashMap");
            e.printStackTrace();
        }

        return transMap;
    }

    /**
     * currentConvenienceOperation
     */
    private WOConvenienceOperations currentConvenienceOperation = null;

    public void setCurrentConvenienceOperation(WOConvenienceOperations reqConvenienceOperation) {
        currentConvenienceOperation = reqConvenienceOperation;
    }

    public WOConvenienceOperations getCurrentConvenienceOperation() {
        return currentConvenienceOperation;
    }

    /**
     * Response Status
     */
    private EntityMessages responseMessage = null;

    public EntityMessages getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(EntityMessages responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * oldDataObject
     */
    private DataObject oldDataObject = null;

    public DataObject getOldDataObject() {
        return oldDataObject;
    }

    public void setOldDataObject(DataObject oldDataObject) {
        this.oldDataObject = oldDataObject;
    }

    /**
     * oldWOBean
     */
    private WorkOrder oldWOBean = null;

    public WorkOrder getOldWOBean() {
        return oldWOBean;
    }

    public void setOldWOBean(WorkOrder oldWOBean) {
        this.oldWOBean = oldWOBean;
    }

    /**
     * The template's mandatory fields are not checked (a request made by a rule, from a mail or
     * a schedule fills what it has).
     */
    private boolean skipTemplateMandatoryFieldsCheck = false;

    public boolean getSkipTemplateMandatoryFieldsCheck() {
        return this.skipTemplateMandatoryFieldsCheck;
    }

    public void setSkipTemplateMandatoryFieldsCheck(boolean skipTemplateMandatoryFieldsCheck) {
        this.skipTemplateMandatoryFieldsCheck = skipTemplateMandatoryFieldsCheck;
    }

    private boolean isTemplateChanged = false;

    public boolean getIsTemplateChanged() {
        return this.isTemplateChanged;
    }

    public void setIsTemplateChanged(boolean isTemplateChanged) {
        this.isTemplateChanged = isTemplateChanged;
    }

    private boolean isSiteChanged = false;

    public boolean getIsSiteChanged() {
        return this.isSiteChanged;
    }

    public void setIsSiteChanged(boolean isSiteChanged) {
        this.isSiteChanged = isSiteChanged;
    }

    private boolean isGroupChanged = false;

    public boolean getIsGroupChanged() {
        return isGroupChanged;
    }

    public void setIsGroupChanged(boolean isGroupChanged) {
        this.isGroupChanged = isGroupChanged;
    }

    private boolean isTechnicianChanged = false;

    public boolean getIsTechnicianChanged() {
        return this.isTechnicianChanged;
    }

    public void setIsTechnicianChanged(boolean isTechnicianChanged) {
        this.isTechnicianChanged = isTechnicianChanged;
    }

    private boolean isRequesterChanged = false;

    public boolean getIsRequesterChanged() {
        return this.isRequesterChanged;
    }

    public void setIsRequesterChanged(boolean isRequesterChanged) {
        this.isRequesterChanged = isRequesterChanged;
    }

    private boolean isResourcesChanged = false;

    public boolean getIsResourcesChanged() {
        return this.isResourcesChanged;
    }

    public void setIsResourcesChanged(boolean isResourcesChanged) {
        this.isResourcesChanged = isResourcesChanged;
    }

    private boolean moveDescriptionAsAttachment = false;

    /**
     * The primitive field is boxed on return, so this getter never yields null despite its Boolean
     * type; the same holds for the getters of isTechAssignedByTAA, isTimerStoppedBySystem and
     * isTemplateChangedInBR.
     */
    public Boolean getMoveDescriptionAsAttachment() {
        return moveDescriptionAsAttachment;
    }

    public void setMoveDescriptionAsAttachment(boolean moveDescriptionAsAttachment) {
        this.moveDescriptionAsAttachment = moveDescriptionAsAttachment;
    }

    private String fullDescription = null;

    public String getFullDescription() {
        return this.fullDescription;
    }

    public void setFullDescription(String description) {
        this.fullDescription = description;
    }

    private boolean isTechAssignedByTAA = false;

    public Boolean getIsTechAssignedByTAA() {
        return isTechAssignedByTAA;
    }

    public void setIsTechAssignedByTAA(boolean isTechAssignedByTAA) {
        this.isTechAssignedByTAA = isTechAssignedByTAA;
    }

    private boolean isTimerStoppedBySystem = false;

    public Boolean getIsTimerStoppedBySystem() {
        return isTimerStoppedBySystem;
    }

    public void setIsTimerStoppedBySystem(boolean isTimerStoppedBySystem) {
        this.isTimerStoppedBySystem = isTimerStoppedBySystem;
    }

    private boolean isStatusChangedInBR = false;

    public void setIsStatusChangedInBR(boolean isStatusChangedInBR) {
        this.isStatusChangedInBR = isStatusChangedInBR;
    }

    public boolean getIsStatusChangedInBR() {
        return this.isStatusChangedInBR;
    }

    /**
     * Stays null until a caller records a status, so readers must treat null as "nothing recorded"
     * rather than as a status ID.
     */
    private Long statusBeforeBR = null;

    public void setStatusBeforeBR(Long statusID) {
        this.statusBeforeBR = statusID;
    }

    public Long getStatusBeforeBR() {
        return this.statusBeforeBR;
    }

    private boolean isStatusChanged = false;

    public void setIsStatusChanged(boolean isStatusChanged) {
        this.isStatusChanged = isStatusChanged;
    }

    public boolean getIsStatusChanged() {
        return this.isStatusChanged;
    }

    private boolean isTemplateChangedInBR = false;

    public void setIsTemplateChangedInBR(boolean isTemplateChangedInBR) {
        this.isTemplateChangedInBR = isTemplateChangedInBR;
    }

    public Boolean getIsTemplateChangedInBR() {
        return this.isTemplateChangedInBR;
    }

    /**
     * No access modifier: classes in the same package can read or replace this field directly
     * without going through the setter; the same is true of workFlow below.
     */
    RequestEntityData requestEntityData = null;

    public void setRequestEntityData(RequestEntityData requestEntityData) {
        this.requestEntityData = requestEntityData;
    }

    public RequestEntityData getRequestEntityData() {
        return requestEntityData;
    }

    WorkFlowChain workFlow = null;

    public void setWorkFlow(WorkFlowChain workFlow) {
        this.workFlow = workFlow;
    }

    public WorkFlowChain getWorkFlow() {
        return this.workFlow;
    }

    /**
     * Has no initializer, so it is null until the setter runs.
     */
    private Long techBeforeApplyingBR;

    public Long getTechBeforeApplyingBR() {
        return techBeforeApplyingBR;
    }

    public void setTechBeforeApplyingBR(Long technicianID) {
        this.techBeforeApplyingBR = technicianID;
    }

    private boolean isResolutionChanged = false;

    public void setIsResolutionChanged(boolean isResolutionChanged) {
        this.isResolutionChanged = isResolutionChanged;
    }

    public boolean getIsResolutionChanged() {
        return this.isResolutionChanged;
    }

    private boolean canDissociateAllSolutions = false;

    public void setCanDissociateAllSolutions(boolean canDissociateAllSolutions) {
        this.canDissociateAllSolutions = canDissociateAllSolutions;
    }

    public boolean getCanDissociateAllSolutions() {
        return canDissociateAllSolutions;
    }

    private boolean isAssetChanged = false;

    public void setIsAssetChanged(boolean isAssetChanged) {
        this.isAssetChanged = isAssetChanged;
    }

    public boolean getIsAssetChanged() {
        return this.isAssetChanged;
    }

    private boolean isLoggedInUserAnEditor = false;

    public void setIsLoggedInUserAnEditor(boolean isLoggedInUserAnEditor) {
        this.isLoggedInUserAnEditor = isLoggedInUserAnEditor;
    }

    public boolean getIsLoggedInUserAnEditor() {
        return isLoggedInUserAnEditor;
    }
    
    private boolean skipTransformForInternalGET = false;
    
    public boolean getSkipTransformForInternalGET(){
    	return this.skipTransformForInternalGET;
    }
    
    public void setSkipTransformForInternalGET(boolean flag) {
    	this.skipTransformForInternalGET = flag;
    }
    
    private DataObject operationSpecificHistoryDO = null;
    /**
     * A null argument is ignored. The first non-null one is kept by reference as the held object,
     * and each later one is merged into that same object, so the caller's first DataObject is the
     * one that accumulates the merges. An exception from merge propagates and leaves the held
     * object as merge left it.
     */
    public void mergeToOperationSpecificHistoryDO(DataObject historyDO) throws Exception {
        if(historyDO != null){
    		if(this.operationSpecificHistoryDO != null){
    			this.operationSpecificHistoryDO.merge(historyDO);
    		}
    		else{
    			this.operationSpecificHistoryDO = historyDO;
    		}
    	}
    }
    
    public DataObject getOperationSpecificHistoryDO(){
    	return this.operationSpecificHistoryDO;
    }
    
    /**
     * list of attachments to be deleted
     */
    private ArrayList<Long> attachmentsToDeleteList = null;

    /**
     * The list is created only on the first add, so getAttachmentToDeleteList returns null until
     * then. IDs are appended without any check, so duplicates and null are kept.
     */
    public void addToDeleteAttachmentList(Long attachmentID) {
        if (attachmentsToDeleteList == null) {
            attachmentsToDeleteList = new ArrayList<Long>();
        }
        attachmentsToDeleteList.add(attachmentID);
    }

    public ArrayList<Long> getAttachmentToDeleteList() {
        return this.attachmentsToDeleteList;
    }

    /**
     * Created eagerly, unlike the attachment list, so getOrgRoleList never returns null unless
     * something in the package replaces it. Entries are appended as given, duplicates included.
     */
    private ArrayList orgRoleList = new ArrayList();

    public void addOrgRoleList(Long orgRoleId) {
        orgRoleList.add(orgRoleId);
    }

    public ArrayList getOrgRoleList() {

        return this.orgRoleList;
    }

    private ArrayList<String> approveUserList = new ArrayList<String>();
    

    /**
     * Each ID is stored as its text: 42L becomes "42". A null userId throws NullPointerException
     * from toString before anything is added.
     */
    public void addApproveUserList(Long userId) {
        approveUserList.add(userId.toString());
    }

    /**
     * Returned as a raw ArrayList, but every element is a String, never a Long.
     */
    public ArrayList getApproveUserList() {
    

        return this.approveUserList;
    }


    /**
     * If either bean is null the method returns at once and all flags keep their earlier values.
     * Otherwise it sets exactly eight flags: status, site, group, technician, template, requester,
     * resolution and assets. Each value is compared by its String.valueOf text, so null against
     * null is "null" equals "null" and counts as unchanged, null against 5 is "null" against "5"
     * and counts as changed, and a Long 5 against an Integer 5 both give "5" and count as
     * unchanged. isResourcesChanged and the BR flags are not touched here.
     */
    public void populateChangesFromBean(WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {

        if (woOldBean == null || woNewBean == null) {
            return;
        }

        this.setIsStatusChanged(!String.valueOf(woOldBean.getStatusID()).equals(String.valueOf(woNewBean.getStatusID())));
        this.setIsSiteChanged(!String.valueOf(woOldBean.getSiteID()).equals(String.valueOf(woNewBean.getSiteID())));
        this.setIsGroupChanged(!String.valueOf(woOldBean.getGroupID()).equals(String.valueOf(woNewBean.getGroupID())));
        this.setIsTechnicianChanged(!String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID())));
        this.setIsTemplateChanged(!String.valueOf(woOldBean.getTemplateID()).equals(String.valueOf(woNewBean.getTemplateID())));
        this.setIsRequesterChanged(!String.valueOf(woOldBean.getRequesterID()).equals(String.valueOf(woNewBean.getRequesterID())));
        this.setIsResolutionChanged((!String.valueOf(woOldBean.getResolution()).equals(String.valueOf(woNewBean.getResolution()))));
        // The assets value is compared by its text too, so two asset values count as the same only
        // when their String.valueOf output is identical.
        this.setIsAssetChanged(!String.valueOf(woOldBean.getAssets()).equals(String.valueOf(woNewBean.getAssets())));

    }
    
    private DataObject historyDO = null;
    /**
     * Replaces any earlier history object outright, unlike mergeToOperationSpecificHistoryDO,
     * which merges into the one already held.
     */
    public void setHistoryDO(DataObject historyDO) {
        this.historyDO = historyDO;
    }
    public DataObject getHistoryDO() {
        return this.historyDO;
    }

    /**
     * Timer OnHold Properties
     */
    private boolean removeOnHoldScheduler = false;
    public void setRemoveOnHoldScheduler(boolean removeOnHoldScheduler){
        this.removeOnHoldScheduler=removeOnHoldScheduler;
    }
    
    public boolean getRemoveOnHoldScheduler(){
        return this.removeOnHoldScheduler;
    }
    
    /**
     * A raw list that is null until set. The setter stores the caller's list by reference.
     */
    private ArrayList templateTaskList=null;

    public void setTemplateTaskList(ArrayList templateTaskList) {
        this.templateTaskList = templateTaskList;
    }
    
 public ArrayList getTemplateTaskList() {
        return this.templateTaskList;
    }
 
 
 /**
  * mandatory tasks
  */
 
    private ArrayList<Long> mandatoryTaskIds=null;

    /**
     * Null until set. The getter hands the same list back as a raw ArrayList.
     */
    public void setMandatoryTaskIds(ArrayList<Long> mandatoryTaskIds) {
        this.mandatoryTaskIds = mandatoryTaskIds;
    }
    
 public ArrayList getMandatoryTaskIds() {
        return this.mandatoryTaskIds;
    }
 /**
  * flag for cancel editing
  */
 
    private boolean isCancelEditing = false;

    public void setIsCancelEditing(boolean isCancelEditing) {
        this.isCancelEditing = isCancelEditing;
    }

    public boolean getIsCancelEditing() {
        return this.isCancelEditing;
    }
 
    // How a request added or edited from a mail is to be taken: from a mail, as the system's own
    // call, past the template's checks and the fields a requester may not set
    private Boolean isFromMail = Boolean.FALSE;
    private Boolean ignoreInvalidFieldsForRequester = Boolean.FALSE;
    private Boolean skipValidTemplateCheck = Boolean.FALSE;
    private Boolean isInternalAPICall = Boolean.FALSE;
    private Boolean isCreatedFromBouncedMail = Boolean.FALSE;
    private Boolean canIncludeTechnicianAsRequester = Boolean.FALSE;
    /**
     * Both of these are null until their setters run.
     */
    private HashMap requestMailProperties;
    private RequestMail requestMail;

    public void setIsFromMail(Boolean isFromMail) {
        this.isFromMail = isFromMail;
    }

    public Boolean getIsFromMail() {
        return this.isFromMail;
    }

    public void setIgnoreInvalidFieldsForRequester(Boolean ignoreInvalidFieldsForRequester) {
        this.ignoreInvalidFieldsForRequester = ignoreInvalidFieldsForRequester;
    }

    public void setSkipValidTemplateCheck(Boolean skipValidTemplateCheck) {
        this.skipValidTemplateCheck = skipValidTemplateCheck;
    }

    public void setIsInternalAPICall(Boolean isInternalAPICall) {
        this.isInternalAPICall = isInternalAPICall;
    }

    public Boolean getIsInternalAPICall() {
        // Boolean.TRUE.equals turns both null and FALSE into false, so callers get a non-null
        // answer.
        return Boolean.TRUE.equals(this.isInternalAPICall);
    }

    // A request brought back with the system user as its requester keeps him
    private Boolean isSystemUserAsRequester = Boolean.FALSE;

    public void setIsSystemUserAsRequester(Boolean isSystemUserAsRequester) {
        this.isSystemUserAsRequester = isSystemUserAsRequester;
    }

    public Boolean getIsSystemUserAsRequester() {
        // As with getIsInternalAPICall, a null stored by the setter reads back as false.
        return Boolean.TRUE.equals(this.isSystemUserAsRequester);
    }

    public void setIsCreatedFromBouncedMail(Boolean isCreatedFromBouncedMail) {
        this.isCreatedFromBouncedMail = isCreatedFromBouncedMail;
    }

    public void setCanIncludeTechnicianAsRequester(Boolean canIncludeTechnicianAsRequester) {
        this.canIncludeTechnicianAsRequester = canIncludeTechnicianAsRequester;
    }

    /** The mail's attachments, inline images and content that the add of its request takes. */
    public void setRequestMailProperties(HashMap requestMailProperties) {
        this.requestMailProperties = requestMailProperties;
    }

    public void setRequestMail(RequestMail requestMail) {
        this.requestMail = requestMail;
    }

    // The request life cycle operation the change is checked against ("AddRequest", "EditRequest")
    private String rlcOperation;

    /**
     * The method name spells RLC in capitals while the field uses lower case. The value is a
     * free-form String with no check against the names listed above.
     */
    public void setRLCOperation(String rlcOperation) {
        this.rlcOperation = rlcOperation;
    }

    public String getRLCOperation() {
        return rlcOperation;
    }

    /**
     * What to do when the call's transaction fails (a refused change's history); the request's
     * handler runs it once the call is over.
     */
    public java.util.Optional<java.util.function.Function> transactionFailureFunction = java.util.Optional.empty();

    /**
     * Null until setApprovalDO runs. The getter returns the stored object itself, so changes a
     * caller makes to it are seen by every later reader of this instance.
     */
    private DataObject approvalDO;

    /**
     * The request's approval levels and approvals, read once for the call.
     */
    public DataObject getApprovalDO() {
        return approvalDO;
    }

    public void setApprovalDO(DataObject approvalDO) {
        this.approvalDO = approvalDO;
    }

    /**
     * Null until set. Any text is accepted; the getter's comment shows the one value documented
     * here.
     */
    private String loadUdfFor;

    /**
     * Whose additional fields the call loads ("service": those of service requests).
     */
    public String getLoadUdfFor() {
        return loadUdfFor;
    }

    public void setLoadUdfFor(String loadUdfFor) {
        this.loadUdfFor = loadUdfFor;
    }

    /**
     * A primitive with no initializer, so it is false until set.
     */
    private boolean skipCheckForClosingRules;

    public boolean getSkipCheckForClosingRules() {
        return skipCheckForClosingRules;
    }

    public void setSkipCheckForClosingRules(boolean skipCheckForClosingRules) {
        this.skipCheckForClosingRules = skipCheckForClosingRules;
    }

    /**
     * A request added from a scheduled request (a PM task) with the checks it may skip: the life cycle's
     * mandatory fields, the status change's comments, and a life cycle whose transition the status does not fit.
     */
    private Boolean isFromPMTask = false;
    private Boolean skipRLCMandatoryValidation = false;
    private Boolean skipMandatoryStatusChangeComments = false;
    private Boolean canResetRLCForInvalidTransition = false;

    public void setIsFromPMTask(Boolean isFromPMTask) {
        this.isFromPMTask = isFromPMTask;
    }

    public void setSkipRLCMandatoryValidation(Boolean skipRLCMandatoryValidation) {
        this.skipRLCMandatoryValidation = skipRLCMandatoryValidation;
    }

    public void setSkipMandatoryStatusChangeComments(Boolean skipMandatoryStatusChangeComments) {
        this.skipMandatoryStatusChangeComments = skipMandatoryStatusChangeComments;
    }

    public void setCanResetRLCForInvalidTransition(Boolean canResetRLCForInvalidTransition) {
        this.canResetRLCForInvalidTransition = canResetRLCForInvalidTransition;
    }

    /** The template of the request that this call handles, once read (the archived request's). */
    private Long requestTemplateId = null;

    public Long getRequestTemplateId() {
        return requestTemplateId;
    }

    public void setRequestTemplateId(Long requestTemplateId) {
        this.requestTemplateId = requestTemplateId;
    }
}
