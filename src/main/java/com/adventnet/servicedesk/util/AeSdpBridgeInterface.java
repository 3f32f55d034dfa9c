package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operations the ServiceDesk side exposes through one interface. Every method declares throws
 * Exception, so callers must handle a checked failure on each call.
 */
public interface AeSdpBridgeInterface {

	/**
	 * These overloads differ only in how many user fields they take. Implementations should give
	 * matching results for the fields they share.
	 */
	public DataObject addUserDetails(String name, String mail) throws Exception;

	public DataObject addUserDetails(String name, String job, String mail) throws Exception;

	public DataObject addUserDetails(String name, String type, String mail, Long siteID) throws Exception;

	public DataObject addUserDetails(String name, String job, String mail, String mobile, String site, String mobileisd)
			throws Exception;
	
	/**
	 * The UDFForm variants take the field that holds the user id. The longer overloads add
	 * objectListName and then idpEmailConfigured.
	 */
	public DataObject addUserDetails(UDFForm dynaform, String useridField) throws Exception;

	public DataObject addUserDetails(UDFForm dynaform, String useridField, String objectListName) throws Exception;

	public DataObject addUserDetails(UDFForm dynaform, String useridField, String objectListName, boolean idpEmailConfigured) throws Exception;
	
	/**
	 * The save overloads mirror the UDFForm add overloads with the same parameter lists.
	 */
	public DataObject saveUserDetails(UDFForm dynaform, String useridField) throws Exception;

	public DataObject saveUserDetails(UDFForm dynaform, String useridField, String objectListName) throws Exception;

	public DataObject saveUserDetails(UDFForm dynaform, String useridField, String objectListName, boolean idpEmailConfigured) throws Exception;
	
	public boolean isServiceApprover(Long userId) throws Exception;

	public String getServiceTable(Long serviceId) throws Exception;

	public Long getUserDefaultProjectRole(Long userId) throws Exception;

	public Boolean setUserDefaultProjectRole(ActionForm form, DataObject projectRoleDO) throws Exception;

	public String getUserDefaultProjectRoleString(Long userId) throws Exception;

	public Boolean updateProjectRoleForUsers(String[] userIds, String roleId) throws Exception;

	public Hashtable serviceDefinition() throws Exception;

	public Criteria getCriteria(String userlistviewName, String columnName, Criteria criteria, String operator,
			String value) throws Exception;

	public void addApproverDetails(Long approverID,Double approvalLevel, Long entityId, boolean isGroup, String entityTable) throws Exception;
	
	public void createEntityHistory(SDPBaseForm oldForm,SDPBaseForm newForm, String module, String event, Long primaryid) throws Exception;
	
	public void updateSolutionAttachmentStatus(AttachmentForm attachmentForm,String solutionStatus, SDRequestWrapper sdrequest) throws Exception;
	
	public void renameTemplateToGroupMapping(ActionForm frm, DataObject templetToGroupTypeDO) throws Exception;
	
	public SDPBaseForm getAttachmentEntityForm(Long moduleId, String moduleName) throws Exception;
	
	public void workOrderAssessment(DataObject workOrderDO) throws Exception;
	
	public void updateGroupInfoAssessment(Long groupId) throws Exception;
	
	

    
    /**
     * Several checks return Boolean rather than boolean. Unboxing a null result throws
     * NullPointerException.
     */
    public Boolean isValidCategory(Long categoryID) throws Exception;

    public Boolean isGTRelated(Long groupId, Long technicianId)throws Exception;

    public Boolean isSGRelated(Long siteId, Long groupId)throws Exception;

    public Boolean isValidSite(Long siteId)throws Exception;

    /** Whether the record of the module (changes, requests) with the id exists. */
    public boolean isValidEntity(String typeofEntity, Long moduleId) throws Exception;

    public Boolean isSIAssociated(Long itemId, Long siteId)throws Exception;

    public Boolean isCSAssociated(Long subCategoryId, Long categoryId)throws Exception;

    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteIDTableColumn, String groupIDTableColumn)throws Exception;

    public DataObject getChgTpltConfiguration() throws Exception;

    public void updateUDFFieldsInChgClosureRules(DataObject closureRulesDO) throws Exception;
    
    public boolean isUserAllowedToViewEntity(String entity, Long entityId, boolean approverCheck) throws Exception;

    public boolean isUserAllowedToEditEntity(String entity, Long entityId, boolean approverCheck) throws Exception;
  
    public boolean isParentEntityExists(String parentEntity, Long attachedEntity) throws Exception;
  
    public void updateWorkorderStatesAttachment(Long attachmentID) throws Exception ;
    
    public void addWorkorderAttachmentHistory(Long workorderID, Long attachmentID, String flag, String attachmentName) throws Exception;
    
    /**
     * The list is a raw ArrayList, so callers and implementations must agree on its element type.
     */
    public void updateRulesForRemovedFields(String tableName, Long templateID,ArrayList removedFieldsList) throws Exception;

    public String getSuggestionsForNotification(DataObject notificationDO)throws Exception;
    
    public DataObject getActionTriggerDO(String event, Long siteId) throws Exception;

    public boolean matchesRule(DataObject dO, Criteria rule) throws Exception;
    
    public boolean checkOperationalTime(long timeInMillis, Long workHourID, boolean fromHistory) throws Exception;
    public void notifySystemError(String errorMessage, String aeErrorMessage)throws Exception;
    /**
     * Also a raw ArrayList; the element type is not declared.
     */
    public void updateWOTablesOnCIDeletion(ArrayList baseConfigIDs)throws Exception;

	public Boolean isUserAllowedToViewProjectsTab() throws Exception;
	public boolean isSDPChatEnabled() throws Exception;
	public Criteria getRestrictionRoleCriteria(String AS_REQUESTS,String AS_REQUESTOR,String SITE_RULES) throws Exception;
	public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception;
	public Long getApprovalReminderTime(Long workorderCreatedTime ,Long siteId) throws Exception;
	public Boolean isSMSGatewayConfigured() throws Exception;
	public HashMap checkSmsConfigDetails() throws Exception;
	public Long getServiceID(Long actionID) throws Exception;
	public JSONObject getServiceDetails(Long serviceID) throws Exception;
	public JSONObject executeAction(Long actionId, JSONObject inputData, String date, Long addedByGroupId, Long addedByUserId) throws Exception;
	public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception;
	public JSONObject getServiceActionReqConfigDetails(Long actionId) throws Exception;
	public Boolean isTechnicianOnline(Long sdUserID, String isAdmin);

	/** The throttle key of a request to the Teams integration (SdpSecurityProvider): the address it came from. */
	public default String getMSTeamsDynamicThrottleKey(HttpServletRequest request) throws Exception {
		return request.getRemoteAddr();
	}
	public Criteria getShareRequestCriteria(Long userID, String joinTableAlias) throws Exception;
	public Boolean isUserPermittedTo(String operation) throws Exception;
	public JSONObject getTechAvailabilityInfo(Long userId) throws Exception;
	public JSONObject getTechAvailabilityInfo(Long userId, String userType) throws Exception;
	public Boolean setTechAvailabilityStatus(Long userId, Long techAvaiStatus,String techngroups) throws Exception;
	public Boolean showChangePW(HttpServletRequest request) throws Exception;
	public Boolean checkTrash(Long workOrderID) throws Exception;
	public Boolean isTrashRequest(Long workOrderID) throws Exception;
	public Long getParentWOId(Long chatId) throws Exception;
	public Long getParentArchivedRequest(Long requestId) throws Exception;
	public Long getMergedArchivedRequest(Long requestId) throws Exception;
	public void populateModuleAdditionalFields(String moduleName) throws Exception;
	public Criteria getQueueCriteria(Long userId, String tableName, String columnName) throws Exception;
	public Boolean addTaskDepandencies(Long taskID, Long requestID, String taskDependecyType, Long projectID) throws Exception;
	public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception;
	public Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception;
	public ArrayList<String> getAllServiceCategoryTables() throws Exception;
	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception;
	public String getResourcesSummaryForNotification(DataObject resourcesDO, Boolean showCostDetails) throws Exception;

	/**
	 * Points the push client of the mobile apps at the proxy given (HOST, PORT), or at none for
	 * null or an empty map.
	 */
	public void initApnsClient(HashMap apnsConfig) throws Exception;
	public JSONObject notifyToOtherAppServer(String action, String scheme, String name, int port, JSONObject parameters, String token, boolean isResponseNeeded, Long fromServerID, Long toServerID) throws Exception;
	public void changeToStandaloneIfAttachPathDown();
	public void notifyCacheSyncToOtherAppServer(String action, JSONObject params);
	public void registerAll(java.nio.file.Path path) throws java.io.IOException;
	public void addFileSyncEntryForAllSecondary(String path, String operation, boolean b, boolean c);

	/**
	 * Whether technicians may chat together on a request.
	 */
	public boolean isCollaboratorsChatEnabled() throws Exception;

	/**
	 * Ends the technicians' chat on the request.
	 */
	public void endCollaboratorsChat(Long workOrderId) throws Exception;

	/**
	 * Whether the user may see the attachments of the request as its requester.
	 */
	public boolean isUSerAllowedToViewAttachment(Long userId, Long workOrderId) throws Exception;

	/**
	 * As the three-argument form; a notification's attachments are seen by all when it is public,
	 * else by its sender and recipient.
	 */
	public boolean isUserAllowedToViewEntity(String entity, Long entityId, boolean approverCheck, boolean isPublic) throws Exception;

	/**
	 * The v2 API's refer entities of the older form (Helpdesk_Status, Helpdesk_Priority,
	 * Helpdesk_User, Helpdesk_TaskType, Support_Group): an entity's id by its name, its name by
	 * its id, and the values a form's field may take.
	 */
	public Object getReferEntityID(String name, String referEntityType) throws Exception;
	public String getReferEntityDisplayName(Long id, String referEntityType) throws Exception;
	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception;

	/**
	 * A change as the v3 API answers it (null when it cannot be read), and the API path of an
	 * entity under its parents (a task under its request, project or change).
	 */
	public JSONObject fetchChangeEntityAsJson(Long changeId) throws Exception;
	public String getFullPath(String entity, Long entityId) throws Exception;
	/**
	 * The signed-in user's pending approval of the purchase request's level in process.
	 */
	public Long getApprovalIdForUser(Long requestId) throws Exception;
	/**
	 * The OAuth credential (OauthCredential.CREDENTIALID) that the migration to the cloud edition signs in with.
	 */
	public String getOauthCredentialIDForOpOdMigration() throws Exception;
	/**
	 * The signed-in user's pending requests and tasks (the v2 API's activities).
	 */
	public ListResponse getActivityList(JSONObject params, Boolean isRequestFromClient) throws Exception;
	/**
	 * Whether the video (a solution's inline media, /api/v3/solutions/{id}/videos/{videoId}) is the solution's.
	 */
	public boolean validateVideoUrl(Long solutionId, Long videoId) throws Exception;

	/**
	 * The help desk's default request template.
	 */
	public Long getDefaultTemplateID() throws Exception;

	/**
	 * The user groups the user belongs to, the support groups (queues) he is in, and his
	 * organization roles under "orgroles".
	 */
	public ArrayList<Long> getUserGroupsForUser(Long userId) throws Exception;

	public Object[] getUserQueueIDs(Long userId) throws Exception;

	public JSONObject getOrgRolesForUserId(Long userId, boolean isHideDefault) throws Exception;

	/**
	 * Whether the MDM server at the address takes the API key (MDMHandler's connection test).
	 */
	public boolean isMDMPKeyValid(String appUrl, String apiKey) throws Exception;

	/**
	 * "success" when the PAM server answers with the API key (PAMHandler's connection test).
	 */
	public String testPamConnection(String appName, String appProtocol, String appServerName, Long appServerPort, String apiKey) throws Exception;

	/**
	 * The content of a notification with the Zia parser's information after it (what a reply may
	 * tell the parser), as the parser's settings have it appended; the content alone when none is.
	 */
	public String appendZiaParserContent(String content, String contentType);

	/**
	 * Whether a user who is not logged in may read the solutions (and their topics): as the knowledge
	 * base's settings open them (SOLUTION_VIEW_NONLOGIN).
	 */
	public Boolean solutionAuthorizationForNonLogin(Long id) throws Exception;

	/**
	 * The answer of a solution read without a login with the fields such a user may not see removed.
	 */
	public void modifySolutionResultForNonLoginUser(Long id, com.calvodex.sdpod.v3api.URIParseResult uriParseResult, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception;
}
