/*
 * Declares one Java interface that pairs two String constants with a long list of abstract method
 * signatures; it holds no state and no logic, so all behaviour comes from whatever class
 * implements it. Callers pass in persistence DataObjects, query Criteria, servlet requests, Struts
 * forms and org.json objects, and get back objects of the same kinds, flags, ids and untyped
 * collections. The declarations impose no call order among the methods. Nearly every method
 * declares throws Exception, so most callers must catch or propagate a checked exception.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method here is implicitly public and abstract, and an implementing class must declare its
 * versions public. Adding a declaration without a default body stops every implementing class from
 * compiling until it supplies the method.
 */
public interface AeSdpBridgeInterface {

    /**
     * Interface fields are implicitly public static final. Because this is a compile-time String
     * constant, its value is copied into the class files of callers, so a change here only reaches
     * callers once they are recompiled.
     */
    public static final String JSON_SERVICE_CATEGORIES = "service_categories";
    /**
     * This is also a compile-time constant, so it can serve as a case label in a switch over
     * Strings alongside the constant above, since the two values differ.
     */
    public static final String JSON_REQUEST_TEMPLATES = "request_templates";
    /**
     * A call such as addUserDetails(null, "a", "b") does not compile. A null first argument fits
     * both this overload and the UDFForm overload at 43, and neither is more specific, so callers
     * must cast the null to pick one.
     */
    public DataObject addUserDetails(String userName, String emailId, String phone) throws Exception;
    /**
     * The same null ambiguity exists with the four-argument UDFForm overload at 41. Passing an
     * untyped null as the first of four arguments needs a cast to String or UDFForm.
     */
    public DataObject addUserDetails(String userName, String emailId, String mobile, String phone) throws Exception;
    public DataObject addUserDetails(UDFForm userForm, String userName, String emailId, String domain) throws Exception;
    /**
     * All seven parameters are String, so the compiler cannot catch arguments passed in the wrong
     * order, for example phone and mobile swapped.
     */
    public DataObject addUserDetails(String loginName, String userName, String emailId, String mobile, String phone, String siteName, String title) throws Exception;
    public DataObject addUserDetails(UDFForm userForm, String userName, String emailId) throws Exception;
    /**
     * managerFlag is a primitive boolean. A Boolean argument that is null is unboxed at the call
     * site and throws NullPointerException before the implementation runs.
     */
    public DataObject addUserDetails(UDFForm userForm, String userName, String emailId, boolean managerFlag, String phone) throws Exception;
    
    /**
     * This overload and the four-argument one at 47 differ only by the trailing boolean, so the
     * argument count alone selects between them.
     */
    public DataObject saveUserDetails(UDFForm userForm, String userName, String emailId) throws Exception;
    public DataObject saveUserDetails(UDFForm userForm, String userName, String emailId, boolean managerFlag) throws Exception;
    /**
     * This two-argument overload shares its UDFForm first parameter with the others but takes a
     * single String. A call with a form and two Strings resolves to 46, not here.
     */
    public DataObject saveUserDetails(UDFForm userForm, String mobileNumber) throws Exception;
    /**
     * This method returns a primitive boolean, so it can never yield null. The Boolean-returning
     * checks such as 66 to 71 can.
     */
    public boolean isServiceApprover(Long userId)throws Exception;
    public String getServiceTable(Long requestId) throws Exception;
    /**
     * The boxed Long return type admits null. Assigning the result to a long, or comparing it with
     * ==, unboxes it and throws NullPointerException when it is null.
     */
    public Long getUserDefaultProjectRole(Long userId) throws Exception; 
    /**
     * The ids arrive as String[] even though 49 and 51 take a Long, so callers holding Long ids
     * must convert them first.
     */
    public void updateProjectMembers(String[] userIds)  throws Exception;
    public Boolean setUserDefaultProjectRole(ActionForm actionForm, DataObject requestDO) throws Exception;
    public String getUserDefaultProjectRoleString(Long userId) throws Exception;
    public Boolean updateProjectRoleForUsers(String[] userIds, String roleId) throws Exception;
    /**
     * The result is a raw Hashtable, so keys and values are typed as Object and callers must cast
     * them. A Hashtable never holds null keys or values.
     */
    public Hashtable serviceDefinition() throws Exception;
    public Criteria getCriteria(String startCondition,String value, Criteria c, String rowId,String searchField) throws Exception;
    public void addApproverDetails(Long requestId, Double index, Long UserId, boolean hasApproverPriority, String comments) throws Exception;
    public void createEntityHistory(SDPBaseForm oldForm, SDPBaseForm newForm, String entityStr, String actionStr, Long userId) throws Exception;
    public void renameTemplateToGroupMapping(ActionForm actionform, DataObject workorderDO) throws Exception;
    /**
     * This method returns the concrete SelectQueryImpl, whereas 263 and 265 return the SelectQuery
     * interface, so only callers of this method get the implementation type directly.
     */
    public SelectQueryImpl getGroupsListToRequestQuery(Criteria serviceCriteria) throws Exception;
    public SDPBaseForm getAttachmentEntityForm(Long attachmentId,String type) throws Exception;
    public void workOrderAssessment(DataObject dataObject) throws Exception;
    public void unmarkFCRStatus(DataObject dataObject) throws Exception;
    public void  updateGroupInfoAssessment(Long groupId) throws Exception;
    /**
     * The Boolean-returning checks from here to 71 admit null, so an if on the result throws
     * NullPointerException when an implementation returns null.
     */
    public Boolean  isValidCategory(Long subCategoryID) throws Exception;
    public Boolean  isGTRelated(Long groupTypeId,Long groupItemId) throws Exception;
    public Boolean  isSGRelated(Long userId,Long groupId) throws Exception;
    public Boolean  isValidSite(Long siteId) throws Exception;
    public Boolean  isSIAssociated(Long siteId,Long itemId) throws Exception;
    public Boolean  isCSAssociated(Long CategoryId,Long subCategoryID) throws Exception;
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteColumnName,String groupColumnName) throws Exception;
    public DataObject getChgTpltConfiguration() throws Exception;
    public void updateUDFFieldsInChgClosureRules(DataObject dataObject) throws Exception;
    public boolean isUserAllowedToViewEntity(String module, Long entityID, boolean isRequesterTemplate) throws Exception;
    public boolean isUSerAllowedToViewAttachment(Long entityID,Long userId) throws Exception;
	public boolean isUserAllowedToViewEntity(String module, Long entityID, boolean isRequesterTemplate,boolean isRequester) throws Exception;
	public boolean isUserAllowedToEditEntity(String module, Long entityID, boolean isRequesterTemplate) throws Exception;
    public boolean isParentEntityExists(String moduleName,Long solID) throws Exception;
    public void updateWorkorderStatesAttachment(Long attachmentId) throws Exception;
    public void addWorkorderAttachmentHistory(Long attachmentId, Long workOrderID, String fileName, String attachmentName) throws Exception;
    /**
     * removedFields is a raw ArrayList, so the compiler does not check the element type. Whatever
     * the implementation casts its elements to is the only rule enforced.
     */
    public void updateRulesForRemovedFields(String moduleName,Long ruleID,ArrayList removedFields) throws Exception;
    public String getSuggestionsForNotification(DataObject userReqDO) throws Exception;
    public void stopTechMarkTimer(Long requestID, Long techID) throws Exception;
    public void deleteTimerEntriesForTechnicians(String[] techs) throws Exception;
    /**
     * The old owners come as an array and the new owner as a single Long. An empty array is a
     * legal argument at the type level.
     */
    public void moveScheduledReportsOwnership(Long[] removedUsers,Long newUser) throws Exception;
    public boolean matchesRule(DataObject dataObject, Criteria ruleCri) throws Exception;
    /**
     * creatAt is a primitive long while dueDateId is a boxed Long. Only dueDateId can be null, and
     * passing a null Long variable as creatAt throws NullPointerException at the call site.
     */
    public boolean checkOperationalTime(long creatAt,Long dueDateId, boolean isFromEmail) throws Exception;
    public void notifySystemError(String from, String message) throws Exception;
    public void updateWOTablesOnCIDeletion(ArrayList resourceIds) throws Exception;
    public JSONObject getSiteTechModel() throws Exception;
    public JSONObject getGroupTechModel() throws Exception;
    public void createTableForService(Long serviceId) throws Exception;
    /**
     * The JSON request object goes in and a JSONObject comes back. The ids are boxed Longs, so
     * viewId and subList can be passed as null where a caller has none.
     */
    public JSONObject executeAction(Long actionId,JSONObject  req, String actionType, Long viewId, Long subList) throws Exception;
    public Long getServiceID(Long requestID) throws Exception;
    public Long getUDFServiceId(String serviceName) throws Exception;
    public JSONObject getServiceDetails(Long serviceId) throws Exception;
    /**
     * The result is a raw ArrayList, so its element type is unchecked and callers must cast each
     * element.
     */
    public ArrayList getAllActionIDsInAService(Long SContID) throws Exception;
    /**
     * The result is a raw HashMap, so its entries are Objects and callers must cast them.
     */
    public HashMap checkSmsConfigDetails() throws Exception;
    public Boolean isSMSGatewayConfigured() throws Exception;
    public JSONObject getServiceActionReqConfigDetails(Long serviceId) throws Exception;
    public Criteria getRestrictionRoleCriteria(String roleid, String tableName, String columnName) throws Exception;
    public void deleteFromTemplateGroupMapping(String templateName) throws Exception;
    public void handleGroupDeletion(Long UserGroupId) throws Exception;
    /**
     * Both the setter and the delete at 106 report through a boxed Boolean, so callers testing the
     * result must allow for null.
     */
    public Boolean setTechAvailabilityStatus(Long userID, Long statusID, String message) throws Exception;
    public Boolean deleteTechAvailabilityStatus(Long userID) throws Exception;
    public JSONObject getTechAvailabilityInfo(Long userID) throws Exception;
    /**
     * This overload adds a String to the single-Long version at 107. getTechAvailabilityInfo(id,
     * null) still resolves here because the argument count differs.
     */
    public JSONObject getTechAvailabilityInfo(Long modifiedBy, String dbType) throws Exception;
    public Boolean isUserAllowedToViewProjectsTab() throws Exception;
    public Boolean isUserPermittedTo(String action) throws Exception;
    public void addNewModule(String moduleName, String id, JSONArray fields) throws Exception;
	public void populateModuleAdditionalFields(String moduleName) throws Exception;
	public void updatingSRCustomFields() throws Exception;
	public void updatingZRRenamedServiceCatagory(String newCategoryName, String UUID, boolean isSecondPhase) throws Exception;
	public boolean hasNotificationAuthorization(String actionType, Long userID, String module, String type, Long moduleID) throws Exception;
	public boolean isValidEntity(String typeofEntity, Long moduleId) throws Exception;
	public String getLogoURL(HttpServletRequest request) throws Exception;
	public Boolean isUserAssociatedToChange(Long userID, Long changeID) throws Exception;
	/**
	 * Only the outer map is generic. Its values are raw Hashtables, so the contents of each value
	 * still need casts.
	 */
	public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject changeDO, String keyUser, String accessLevel, Long changeOwner,Long userID) throws Exception;
	public Long getChangeStageID(String configKey) throws Exception;
	public boolean isSuperUserInChange(String accessLevel, String requestString) throws Exception;
	public void updateResolutionAttachmentDeleteHistory(Long attachmentId, String workOrderID) throws Exception;
	public DataObject getWOResolutionAttachments(Long attachmentId, Boolean isResolutionPage, String requestString) throws Exception;
	public Criteria getShareRequestCriteria(Long requestID, String moduleName) throws Exception;
	public Boolean isTrashRequest(Long requestID) throws Exception;
	public Boolean checkTrash(Long requestID) throws Exception;
	public Boolean isDetailAvailable(String inString, Long userId) throws Exception;
    public boolean isChatEnabledForTheUser(Long id, String loginType) throws Exception;
    /**
     * A primitive int is returned, so there is no null case. The value comes back directly as a
     * count-like number.
     */
    public int removeExpiredChatMemoryMessages(Long userID) throws Exception;
	public void updateChatNotifCount(Long userID, Long technicianID, Long workOrderID) throws Exception;
	public boolean isAutoReqCreateEnabled() throws Exception;
    public Boolean showChangePW(HttpServletRequest request) throws Exception;
	public void updateZRAdditionalFields(String tableName, String fieldName, String newBranch, boolean isSecondPhase, String modifiedFieldNamesJSON, String serviceName) throws Exception;
	public Long addWorkOrderNotes(Long userID, String subject, Long workOrderID, String description, String notesType, Boolean isPublic) throws Exception;
	public Boolean checkUserAccessPersmission(Long userid) throws Exception;
    public Boolean checkArcPersmission(Long userid) throws Exception;
    /**
     * This method declares no checked exception, so callers need no try or catch, although
     * unchecked exceptions can still escape. An implementation cannot throw a checked exception
     * from it.
     */
    public Long[] getAssociatedCIIDs(Long SDsid);
    public Long getParentWOId(Long userID) throws Exception;
    public Boolean checkSiteRestriction(String siteID, Long requestID) throws Exception;
    public Long getProblemIdForSubEntityId(String type, Long subID) throws Exception;
    public HashMap getUDFFieldsForRequest() throws Exception;
    public Boolean validateRequestUserField(DataObject userDO, Field field, Long userId) throws Exception;
    public void resetReorderData() throws Exception;
    public boolean checkChangeDefaultFieldNames(String fieldName) throws Exception;
    public ActionInterface getActionInterface(String actionName) throws Exception;
    /**
     * This method takes and returns a raw ArrayList and declares no checked exception, unlike its
     * neighbours from 147 to 149.
     */
    public ArrayList getDependantTablesForPIIFields(ArrayList tablePiiFields); 
    public JSONArray getPIIFieldsJSONArray(String key, DataObject dataObj_attrib, SDResourceBundle bundle, String tableName) throws Exception;
	public HashMap getPIIFieldsInfo() throws Exception;
	public DataObject getPIIFieldsDataObject(String moduleName, ArrayList ids) throws Exception;
	/**
	 * There is no throws clause and the result is a primitive boolean. Any failure reported to the
	 * caller has to be a false return or an unchecked exception.
	 */
	public boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap updateValues);
	public JSONObject getJSONObjectForModule(JSONArray modulesArray, String moduleName) throws Exception;
	public Boolean hasChangeNonloginAuthorization(String actionType, Long userID, Long changeId) throws Exception;
	public Long getParentArchivedRequest(Long childWAOId) throws Exception;
	public Long getMergedArchivedRequest(Long mergedWAOId) throws Exception;
	public boolean isSDPChatEnabled() throws Exception;
	public boolean isNewReqChatEnabled() throws Exception;
	/**
	 * This overload declares no checked exception, but the one-argument overload at 204 does.
	 * Switching a call from one to the other changes whether the caller must handle Exception.
	 */
	public Boolean isTechnicianOnline(Long userId, String dbPrefix);
	public void handleSpecialCasesForUserMerge(Long remainingUser,Long removedUser,ArrayList<Long> removedUserTicket) throws Exception;
	public HashMap getExcludeColumns(String name) throws Exception;
	public HashMap getAppendColumns(String tableName) throws Exception;    
	public void deleteOrphanEntriesForRequester(Long userId) throws Exception;
	public JSONObject getAllApplicationDetails(JSONObject pStringObject) throws Exception;
	/**
	 * The boxed Integer return admits null, and unboxing it into an int throws
	 * NullPointerException.
	 */
	public Integer getMANAGERROLE_OWN_REQUEST() throws Exception;
	public void registerExtension(String productName) throws Exception  ;  
	public Boolean isDCSeverAndPluginEnabled() throws Exception ;
	public Boolean isDCCombatable() throws Exception;
    public void updateSDPUserToDC(String userId, Properties sysProps) throws Exception;
    public JSONObject getDCLoginDetails(Long requestID) throws Exception;   
    public JSONObject setMDMPIntegrationDetails(Long getUserID) throws Exception;
    public void removeRegisteredDevices(String[] deviceIDs)throws Exception;
    /**
     * This overload returns String while the others return DataObject. It is legal only because
     * its parameter types (DataObject, JSONObject) differ, since Java overloads cannot differ by
     * return type alone.
     */
    public String addUserDetails(DataObject dataObject, JSONObject params) throws Exception;
    public String updateUserDetails(String resourceId, DataObject report, JSONObject params) throws Exception;
    /**
     * The list is typed as List<Row>, so unlike the raw collections elsewhere its element type is
     * checked at compile time.
     */
    public void deleteUserDetails(List<Row> UserIdList) throws Exception;
    public void moveTechniciansAsRequesters(String[] techNames, Long requesterGroupId) throws Exception;
    public void deleteTechnicians(String[] fromTechs, Long siteId, Boolean isDeleteReportees) throws Exception;    
    public Criteria getQueueCriteria(Long queueId,String tableName,String columnName) throws Exception;
	public void updateWOResolutionAttachments(Long attachmentId, boolean isResolutionPage) throws Exception;
    public void updateHasPRForWorkOrder(Long requestId, boolean hasPR) throws Exception;
    public void updateHasPOForWorkOrder(Long requestId, boolean hasPO) throws Exception;
	public boolean checkUserPermission(Long userID) throws Exception;
	public JSONObject getDetails(Long requestId, Long tabId, SDPAPIForm sdpRequest, String sendingMethod) throws Exception;
    public Long allowedToModifyRequest(Long requestId) throws Exception;
    public boolean isEditor(Long userId) throws Exception;
    public void deleteCustomNotificationActions(Long[] actionID) throws Exception;
	public boolean canViewApproval(Long userID, String string) throws Exception;
	/**
	 * There is no throws clause, so a failure must come back inside the returned JSONObject or as
	 * an unchecked exception. deleteFlag is a primitive and cannot be null.
	 */
	public JSONObject deleteServiceCategories(String[] servCatName, boolean deleteFlag);
	public Boolean toAccessReleaseModule() throws Exception;
	public JSONArray getReleaseVariables(Long relID, String string, boolean keysOnly) throws Exception;
	public Boolean canEditRelease(Long editedBy, Long relID, boolean releaseModule) throws Exception;
	public Boolean toAccessChangeModule() throws Exception;
	public String getUserPersonalization(String key, String userID) throws Exception;
	public String getLicenseTypeInEnglish() throws Exception;
	/**
	 * A StringBuffer is both taken and returned. The signature does not fix whether the result is
	 * the same instance as dcurl, so callers should use the returned reference.
	 */
	public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer dcurl) throws Exception;
	public int fetchNumberofDaysToExpiry() throws Exception;
	/**
	 * This method and fetchNumberofDaysToExpiry at 194 return primitive ints, so a day count comes
	 * back without a null case.
	 */
	public int getSSLRenewalThresholdInDays() throws Exception;
	public String getDCPluginOption() throws Exception;
	public Boolean isWindows() throws Exception;
	public Boolean isServiceCatalogModuleEnabled() throws Exception;
	public Boolean isIncidentTemplatesAvailable() throws Exception;
	public Boolean isServiceTemplatesAvailable() throws Exception;
	public Boolean isRedirectedToNewRequest() throws Exception;
	public Boolean isDefaultTemplateAssocToSCategory() throws Exception;
	public JSONObject getUserServiceTemplates(Long userId, Long mutlisiteOwner, String isService) throws Exception;
    /**
     * Declared without public, but interface methods are public anyway. This overload and 205
     * still declare throws Exception.
     */
    Boolean isTechnicianOnline(Long id) throws Exception;
    Boolean isTechAvailabilityMarkingEnabled() throws Exception;
    public Boolean showStandardFreeLicenseUrl() throws Exception;
    public Boolean isIncidentAndServiceMerged() throws Exception;
    public Boolean isDefaultRequestTemplateDisabled() throws Exception;
	public String showTask() throws Exception;
	public Boolean isRecentItemsDisabled() throws Exception;
	public Boolean isQuickCreateEnabled() throws Exception;	
	/**
	 * The result is a raw Vector, whose methods are synchronized. Its elements are untyped and
	 * need casts.
	 */
	public Vector getAllRecentItems(Long actId,HttpServletRequest request) throws Exception;  
	public JSONObject getMDMPMenuJson(HttpServletRequest request) throws Exception;  
    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer mdmpurl) throws Exception;  
    public Boolean isDCMDMPSame() throws Exception;
    public Boolean isChatEnabled(Long userId, String technicianKey) throws Exception;    
    /**
     * This method declares no checked exception, unlike the neighbouring request-based methods at
     * 213 and 214.
     */
    public JSONObject getAllowedAdmpMenus(HttpServletRequest request);
    public boolean isRLCConfigured() throws Exception;
    public boolean checkNotifyEnabled(String entityName, String actionName, Long userId) throws Exception;
    public void notifyOnRequest(Long requestId, Long userId, String userName) throws Exception;
    public void checkAndSendQEditNotification(Long workOrderID, String exceptRecentNotifiers) throws Exception;
    public String  getApprovalStatusDisplayName(String statusName,SDResourceBundle ad)  throws Exception;
    public Long  getApprovalReminderTime(Long requestId,Long userId) throws Exception;
    public boolean isApprovalReminderEnabled() throws Exception;
    public boolean isSDPExtChatEnabled()  throws Exception;
    public Long getDefaultTemplateID() throws Exception;
    public JSONArray getUserToursToLoad(Long userId) throws Exception;
    public Long getApprovalIdForUser(Long userId) throws Exception;
    /**
     * A String comes back with no throws clause, so callers do not need to wrap this call in a try
     * block.
     */
    public String getDCAPIKey();
    public Boolean canRequesterAccessSolution() throws Exception;
    public void setSolutionToRequester(Boolean canAccess) throws Exception;
    public Boolean canRequesterAccessForward() throws Exception;
    public void setForwardSolutionToRequester(Boolean canAccess) throws Exception;
    /**
     * The boxed Boolean result comes with no throws clause. A null result is possible at the type
     * level.
     */
    public Boolean isSite24x7Integrated();
    public Boolean isPMTaskAssociated(Long siteID) throws Exception;
    public JSONObject siteReferringEntities(Long siteID) throws Exception;
    public Boolean isRequestTemplateAssociated(Long siteId) throws Exception;
    public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception;
    public Boolean siteUsedInPortalCriteria(Long siteId) throws Exception;
    public void updatePortalUserCriteria(JSONObject usersInActiveDepts) throws Exception;
	/**
	 * The method returns void, so anything it reports to the caller must come through resultMap or
	 * params, or as a thrown exception.
	 */
	public void validatePortalUserCriteria(JSONObject params, HashMap<String,Object> resultMap) throws Exception;
	/**
	 * The void return works the same way here: results reach the caller only through resultMap or
	 * params, with type as an extra String selector.
	 */
	public void fetchSiteReferringConfigsSiteForValidation(JSONObject params, HashMap<String,Object> resultMap, String type) throws Exception;
	public void moveEntityToAnotherSite(String moduleName, Long usedInSiteId, Long defaultSite) throws Exception;
	public JSONObject getValidSiteForConfigEntity(DataObject nWorkOrderDO) throws Exception;
	public void addDefaultAITraining() throws Exception;
	public JSONObject getZiaClientInfo(Long userId) throws Exception;
	public String getApprovalPrediction() throws Exception;
	public void updateApprovalPrediction(String approvalPrediction) throws Exception;
	public Boolean isZiaApprovalEnabled() throws Exception;
	public JSONObject getNotificationsCount(String loginUser, Long loginUspId, String entityName) throws Exception;
	public void deleteZiaNotification(DataObject associateDO) throws Exception;
	public void loadZiaBot() throws Exception;
	public String getResourcesSummaryForNotification(DataObject assetDO, Boolean isCIWorkorder) throws Exception;
	public HashMap<String, String> getAllServiceUDFFields(String serviceName) throws Exception;
	public Boolean isConfigurationReferenced(Long configurationId) throws Exception;
	public HashMap getAllCompletedStatus(boolean flag) throws Exception;
	public Hashtable getAllActiveRequestClosureCodes() throws Exception;
	public Long getStatusId(String statusName) throws Exception;
	public void renameOLAName(String newName,String oldName,Long olaId)throws Exception;
	public void deleteFromOLA(String olaName,Long olaId)throws Exception;
	public Boolean canUserAddOrEditProject(Long techId)throws Exception;
    public Boolean canShowUnverifiedNotification() throws Exception;
    /**
     * Builds and returns a SelectQuery from the module, filter and column Strings, a raw HashMap
     * of filter data and the servlet request.
     */
    public SelectQuery getSelectQuery(String module, String filter, String column, HashMap listFilterData, HttpServletRequest request) throws Exception;
    /**
     * The return type is void, so the only effect a caller can see through this signature is on
     * the passed selectQuery or on state outside it.
     */
    public void applyRequesterCriteria(SelectQuery selectQuery, Long userId) throws Exception;
    public SelectQuery getSolutionsSelectQuery() throws Exception;
    public Boolean checkRoleTOPermisson(Long roleID,String unAssignFrom)throws Exception;
    /**
     * There is no throws clause. The ids come as an ArrayList<Long>, and the primitive
     * isForDisplay cannot be null.
     */
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> _keys, boolean isForDisplay);
    /**
     * maxRow is a primitive int, so callers must always supply a number. The method declares no
     * checked exception.
     */
    public ArrayList<Long> getAnnouncementIds(String type, int maxRow, Long userId);
    /**
     * The added and removed technicians come as raw Hashtables, and a Hashtable cannot hold null
     * keys or values.
     */
    public void updateUsersForGroupChat(Long userID, Long woID, Hashtable addedTechs, Hashtable removedTechs) throws Exception;
    public JSONObject fetchChangeEntityAsJson(Long userId) throws Exception;
    public void deleteSupportGroupChat(Long userId, Long woId) throws Exception;
    public void endCollaboratorsChat(Long userId) throws Exception;
    public Hashtable getQueueTechnicians(String queueId) throws Exception;
    public boolean isSupportGroupMandate() throws Exception;
    public boolean isTechnicianChatEnabled() throws Exception;
    public boolean isRequeterChatEnabledForTech(Long technicianId) throws Exception;
    public boolean isCollaboratorsChatEnabled() throws Exception;
    public void addOrRemoveUserFromChats(JSONObject params, APIRequest request, String type) throws Exception;
    /**
     * isTechnician is a boxed Boolean, so null is a legal argument at the type level. The result
     * comes back as a ListResponse.
     */
    public ListResponse getActivityList(JSONObject params, Boolean isTechnician) throws Exception;
    public boolean validateAssociatedAssetsForRequester(Long workorderID) throws Exception;
    public Criteria getGroupRestrictionCriteria(String tableName) throws Exception;  
    public String getQueueName(Long queueId) throws Exception;
    public Long getSiteIDForQueueID(Long queueId) throws Exception;
    public void deleteUnresolvedOrgRoleApprovals(Long roleId) throws Exception;
    public void handleEntityDelete(String notificationType, Long[] deletedIds) throws Exception;
    /**
     * The old and new beans both go in, and nothing is returned or declared thrown. Failures can
     * surface only as unchecked exceptions.
     */
    public void handleEntityForIntegration(String moduleName, Long entityId, EntityBeanObject oldEntity, EntityBeanObject newEntity);
    /**
     * fields is a varargs parameter, so getRequestDetails(id) passes an empty array. The raw
     * LinkedHashMap result keeps its entries in insertion order.
     */
    LinkedHashMap getRequestDetails(String workOrderId, String... fields) throws Exception;
    public String getResourceInfoInJSON(String workOrderId, String key) throws Exception;
    public String getOauthCredentialIDForOpOdMigration() throws Exception;
    public ArrayList<String> getAllServiceCategoryTables() throws Exception;
    public String getModfiedUDFDisplayNameIfHasDuplicate(String random, String tableName, String displayName) throws Exception;
    /**
     * This method declares no checked exception, and isCIDetailsToBeSentForCheckMail is a
     * primitive boolean.
     */
    public JSONArray getAssociatedCIsAsJSON(Long id, boolean isCIDetailsToBeSentForCheckMail);
    public void attachSReqAndTaskInput(Long requestID, DataObject dataObject) throws Exception;
    /**
     * This method and the two after it are void with no throws clause, so callers get no result
     * and need no exception handling.
     */
    public void CheckAndHandleInactiveFieldForWF(String siteIdColmn, DataObject UserDO, String name, String idColumn, String id);
    public void CheckAndHandleDeletedFieldForWF(String idColumn, Row row);
    public void CheckAndHandleUDFDeletedFieldForWF(String moduleName, Long siteId, String serviceName);
    public JSONObject getIntegrationService(String lfsId);
    public void updateSolutionStatus(Long solID) throws Exception;
    public boolean isTelephonyEnabled(Long userID) throws Exception;
    /**
     * A primitive boolean comes back with no checked exception.
     */
    public boolean isCallActive(Long workOrderID);
    /**
     * deregisterExtension(null) does not compile, because a null argument matches both this Long
     * overload and the String overload at 302. A cast is needed to pick one.
     */
    public void deregisterExtension(Long extensionID)throws Exception;
    public void deregisterExtension(String requestString)throws Exception;
    /**
     * The configuration comes as a raw HashMap, so its keys and values are untyped.
     */
    public void initApnsClient(HashMap apnsConfig) throws Exception;
    public String getMSTeamsDynamicThrottleKey(HttpServletRequest request) throws Exception;
    public Boolean addTaskDepandencies(Long taskID, Long requestID, String taskDependecyType, Long projectID) throws Exception;
    public String getFullPath(String path, Long workorderID) throws Exception;
    /**
     * The method returns void, so any transformed result reaches the caller only through the
     * passed workorderObject or workOrderEntity.
     */
    public void transformDateFields(JSONObject workorderObject, Entity workOrderEntity) throws Exception;
}
