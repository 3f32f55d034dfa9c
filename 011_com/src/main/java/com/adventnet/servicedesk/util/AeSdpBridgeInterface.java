/*
 * Defines one interface whose abstract methods callers reach through a single reference, while all
 * behavior lives in whichever class implements it; besides two string constants it holds no state
 * and has no default or static methods. Data crosses the boundary as persistence types
 * (DataObject, Row, Criteria, SelectQuery), org.json objects, servlet requests and responses, API
 * request and bean types, and raw or generic collections. Most methods declare throws Exception,
 * so callers must catch or rethrow it; three narrow this to MailException or IOException, and the
 * rest declare no checked exception. Several names are overloaded, and Java picks among them at
 * compile time from argument count and static types.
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
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain interface with no type parameters, no superinterfaces and no default bodies, so every
 * non-abstract implementing class must define every method below. Adding a method here breaks each
 * existing implementer until it is updated.
 */
public interface AeSdpBridgeInterface {
	/**
	 * Interface fields are implicitly public static final even though only static is written. Each
	 * constant here is set from a literal, so it is a compile-time constant that the compiler
	 * copies into every class reading it; changing its text means recompiling those callers too,
	 * not just this interface.
	 */
	static String JSON_SERVICE_CATEGORIES = "service_categories";
	static String JSON_REQUEST_TEMPLATES = "request_templates";

	/**
	 * First of nine addUserDetails overloads. A bare null first argument does not compile here,
	 * because both this (String, String, String) form and the (UDFForm, String, String) form
	 * accept it and neither is more specific. Callers must cast null to the type they mean.
	 */
	DataObject addUserDetails(String fname, String lname, String emailId) throws Exception;

	/**
	 * The same clash applies with four arguments: addUserDetails(null, "a", "b", "c") matches both
	 * this form and the (UDFForm, String, String, String) form, so cast the first argument when it
	 * may be null.
	 */
	DataObject addUserDetails(String fname, String lname, String emailId, String mobile) throws Exception;

	/**
	 * Takes no input yet declares throws Exception, so even this plain call needs a try block or a
	 * caller that also throws.
	 */
	String getSite24x7Url() throws Exception;

	/**
	 * Differs from the four-argument form only by a trailing boxed Long. Callers may pass null for
	 * siteId, and a primitive long argument autoboxes to match this overload.
	 */
	DataObject addUserDetails(String fname, String lname, String emailId, String mobile, Long siteId) throws Exception;

	/**
	 * Seven String parameters in a row, so the compiler cannot catch swapped arguments; callers
	 * must keep the declared order of names, email, mobile, address, city and country.
	 */
	DataObject addUserDetails(String fname, String lname, String emailId, String mobile, String address, String city, String country) throws Exception;

	/**
	 * The only overload with eight arguments, so it is never ambiguous, even when siteId is passed
	 * as null.
	 */
	DataObject addUserDetails(String fname, String lname, String emailId, String mobile, String address, String city, String country, Long siteId) throws Exception;

	DataObject addUserDetails(UDFForm udf, String firstName, String lastName) throws Exception;

	DataObject addUserDetails(UDFForm udf, String firstName, String lastName, String userPhone) throws Exception;

	/**
	 * The primitive boolean sits before the phone string, so a call with four Strings never
	 * reaches this form. Passing a Boolean variable that holds null throws NullPointerException
	 * during unboxing at the call site.
	 */
	DataObject addUserDetails(UDFForm udf, String firstName, String lastName, boolean isNotify, String userPhone) throws Exception;

	/**
	 * saveUserDetails comes in three forms, each adding one parameter to the previous one. All of
	 * them take the user ID as a String rather than a Long.
	 */
	DataObject saveUserDetails(UDFForm udf, String userID) throws Exception;

	DataObject saveUserDetails(UDFForm udf, String userID, String requesterMobile) throws Exception;

	DataObject saveUserDetails(UDFForm udf, String userID, String requesterMobile, boolean notify) throws Exception;

	/**
	 * Returns primitive boolean, so the result can never be null; this differs from the many
	 * Boolean-returning methods further down.
	 */
	boolean isCustomWidgetEnabled() throws Exception;

	boolean userHasWidgetAccess(Long widgetID) throws Exception;

	Long getUserDefaultProjectRole(Long userID) throws Exception;

	void updateProjectMembers(String[] userids) throws Exception;

	/**
	 * Returns boxed Boolean. A null result used directly in an if or with ! throws
	 * NullPointerException, so callers that unbox it should guard against null or compare with
	 * Boolean.TRUE.equals.
	 */
	Boolean setUserDefaultProjectRole(ActionForm form,DataObject orgObj) throws Exception;

	String getUserDefaultProjectRoleString(Long orgID) throws Exception;

	Boolean updateProjectRoleForUsers(String[] userArr,String selectedVal) throws Exception;

	/**
	 * Raw Hashtable, so keys and values come back typed as Object. Callers must cast each entry,
	 * and a wrong cast fails only at run time with ClassCastException.
	 */
	Hashtable serviceDefinition() throws Exception;

	/**
	 * Raw ArrayList return, unlike the JSONObject returned by getUserGroupNameList at the end of
	 * the interface.
	 */
	ArrayList getUserGroupList() throws Exception;

	/**
	 * userId is a primitive long here, unlike the boxed Long used elsewhere, so passing a null
	 * Long throws NullPointerException during unboxing before the call begins.
	 */
	ArrayList getUserGroupsForUser(long userId) throws Exception;

	/**
	 * Returns Object[], so the signature fixes no element type and callers cast each element.
	 */
	Object[] getUserQueueIDs(long userId) throws Exception;

	JSONObject getOrgRolesForUserId(long userId, boolean isHideDefault) throws Exception;

	/**
	 * level is a boxed Double. An int literal such as 1 does not compile here, because Java will
	 * not widen int to double and then box it; write 1.0 or 1d instead.
	 */
	void addApproverDetails(Long requestID,Double level,Long userID,boolean isSystemStage,String comments)throws Exception;

	/**
	 * Returns the concrete SelectQueryImpl class, not the SelectQuery type that getSelectQuery
	 * returns further down. filterVisibleGroup is boxed, so null is accepted.
	 */
	SelectQueryImpl getGroupsListToRequestQuery(Criteria criteria, Boolean filterVisibleGroup) throws Exception;

	SDPBaseForm getAttachmentEntityForm(Long attachId, String entityType) throws Exception;

	void workOrderAssessment(DataObject assessmentDO) throws Exception;

	void unmarkFCRStatus(DataObject fcrStatusDO) throws Exception;

	void updateGroupInfoAssessment(Long groupID) throws Exception;

	Boolean isValidCategory(Long categoryID) throws Exception;

	/**
	 * This check and the three after it each take two Long IDs of the same type, so passing the
	 * pair in swapped order compiles silently. Argument order must follow the declared parameters.
	 */
	Boolean isGTRelated(Long groupId, Long techId) throws Exception;

	Boolean isSGRelated(Long siteId, Long siteGroupId) throws Exception;

	Boolean isSIAssociated(Long siteId, Long siteItemId) throws Exception;
	
	Boolean isCSAssociated(Long catId,Long subCatId) throws Exception;

	Criteria getSiteAndGroupRestrictionCriteriaForChange(String sites, String groups) throws Exception;

	DataObject getChgTpltConfiguration() throws Exception;

	void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception;

	/**
	 * The three-argument view check. The overload below adds isModuleAdmin, and Java chooses
	 * between the two purely by argument count.
	 */
	boolean isUserAllowedToViewEntity(String moduleName, Long entityID, boolean hasAdminPermission) throws Exception;
	
	/**
	 * The name has a capital S (isUSer...), so it is a separate method from the isUser... checks
	 * around it, and a call spelled with a lowercase s does not compile.
	 */
	boolean isUSerAllowedToViewAttachment(Long attachmentID, Long requester) throws Exception;
	
	boolean isUserAllowedToViewEntity(String moduleName, Long entityID, boolean hasAdminPermission, boolean isModuleAdmin) throws Exception;

	boolean isUserAllowedToEditEntity(String moduleName, Long entityID, boolean hasAdminPermission) throws Exception;

	/**
	 * removedFields is a raw ArrayList, so the compiler checks nothing about its elements.
	 */
	void updateRulesForRemovedFields(String module, Long ruleID, ArrayList removedFields) throws Exception;

	/**
	 * templId is a primitive long, and the two Set<String> parameters share one type, so passing
	 * the sets in swapped order compiles.
	 */
	void deleteRulesForRemovedFieldsInFWTemplates(String module, long templId, Set<String> targetModuleEntities, Set<String> templateModuleEntities) throws Exception;
	
	String getSuggestionsForNotification(DataObject notifyDetailsDO) throws Exception;

	void stopTechMarkTimer(Long statusId, Long techId) throws Exception;
	
	void deleteTimerEntriesForTechnicians(String[] technicianIDArray) throws Exception;
	
	void moveScheduledReportsOwnership(Long[] reportIdArray, Long technicianId) throws Exception;

	boolean matchesRule(DataObject dobj,Criteria c) throws Exception;

	/**
	 * A three-argument overload adds a message ID. Both forms declare throws Exception, so
	 * reporting an error can itself raise a checked exception that the caller must handle.
	 */
	void notifySystemError(String methodName, String errorMessage) throws Exception;

	void updateWOTablesOnAssetDeletion(ArrayList assetIdsToBeDeleted) throws Exception;

	JSONObject getSiteTechModel() throws Exception;

	JSONObject getGroupTechModel() throws Exception;

	/**
	 * actionId, transId and serviceId are all Long, so swapping any two of them compiles without
	 * error.
	 */
	JSONObject executeAction(Long actionId,JSONObject fieldsJSON, String accessToken, Long transId, Long serviceId) throws Exception;

	Long getServiceID(Long actionID) throws Exception;

	JSONObject getServiceDetails(Long serviceID) throws Exception;

	ArrayList getAllActionIDsInAService(Long serviceID) throws Exception;

	/**
	 * Raw HashMap return: keys and values come back as Object.
	 */
	HashMap checkSmsConfigDetails() throws Exception;

	Boolean isSMSGatewayConfigured() throws Exception;

	JSONObject getServiceActionReqConfigDetails(Long actionID) throws Exception;

	Criteria getRestrictionRoleCriteria(String sites, String groups, String roles) throws Exception;

	void deleteFromTemplateGroupMapping(String groupName) throws Exception;

	void handleGroupDeletion(Long grpId) throws Exception;

	Boolean setTechAvailabilityStatus(Long statusId, Long techID, String comment) throws Exception;

	Boolean deleteTechAvailabilityStatus(Long techID) throws Exception;

	/**
	 * Overloaded with a form that adds a timeZone String. Both return JSONObject, so callers
	 * choose only by whether they pass the extra string.
	 */
	JSONObject getTechAvailabilityInfo(Long techID) throws Exception;

	JSONObject getTechAvailabilityInfo(Long techID, String timeZone) throws Exception;

	Boolean isUserAllowedToViewProjectsTab() throws Exception;

	Boolean isUserPermittedTo(String permission) throws Exception;

	boolean hasNotificationAuthorization(String notifyType, Long entityId, String entityType, String emailId, Long requesterId) throws Exception;

	boolean isValidEntity(String notifyType, Long entityId, String emailId) throws Exception;

	String getLogoURL(HttpServletRequest request) throws Exception;

	Boolean isUserAssociatedToChange(Long changeID, Long usersId) throws Exception;

	/**
	 * The value type is a raw Hashtable inside a generic HashMap, so get returns a Hashtable whose
	 * entries are untyped Objects.
	 */
	HashMap<String, Hashtable> getUIPermissionsForChange(DataObject changeRoleDO, String moduleName, String stageName, Long changeId, Long userId) throws Exception;

	Long getChangeStageID(String stageName) throws Exception;

	ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception;

	/**
	 * Both parameters are generic HashMaps keyed by String. The return is void, so any effect
	 * reaches the caller only through the maps it passes or through state outside the call.
	 */
	void populateChangeUDFMappedValues(HashMap<String, JSONArray> templateUDFMappedValueMap, HashMap<String, Long> templateMap) throws Exception;

	boolean isSuperUserInChange(String superAdminStr, String reqFields) throws Exception;

	void updateResolutionAttachmentDeleteHistory(Long attachmentId, String name) throws Exception;

	Criteria getShareRequestCriteria(Long requestId, String ownerName) throws Exception;

	Boolean checkTrash(Long requestId) throws Exception;

	boolean isChatEnabledForTheUser(Long userId, String referredUserType) throws Exception;

	Criteria getChatGroupCriteriaForUser(Long userId) throws Exception;

	/**
	 * Returns a primitive int, so the result cannot be null; chattime is a boxed Long.
	 */
	int removeExpiredChatMemoryMessages(Long chattime) throws Exception;

	void updateChatNotifCount(Long notifyId, Long userId, Long chatAttachId) throws Exception;

	boolean isAutoReqCreateEnabled() throws Exception;

	Boolean showChangePW(HttpServletRequest request) throws Exception;

	/**
	 * Returns a boxed Long. isPublic is a boxed Boolean, so the compiler accepts null for it.
	 */
	Long addWorkOrderNotes(Long workOrderID, String notes, Long addedBy, String lname, String mode, Boolean isPublic) throws Exception;

	Boolean checkUserAccessPersmission(Long userId) throws Exception;

	Boolean checkArcPersmission(Long requestId) throws Exception;

	/**
	 * Declares no checked exception, unlike the methods around it, so it can be called inside
	 * lambdas such as java.util.function.Function without wrapping. The returned Long[] can hold
	 * null elements.
	 */
	Long[] getAssociatedASSETIDs(Long depReqId);

	Long getParentWOId(Long workOrderId) throws Exception;

	HashMap getUDFFieldsForRequest() throws Exception;

	/**
	 * fieldDO is typed as the API Field class, not as a DataObject, so a persistence object cannot
	 * be passed here directly.
	 */
	Boolean validateRequestUserField(DataObject mobilevalidateDO, Field fieldDO, Long siteId) throws Exception;

	void resetReorderData() throws Exception;

	boolean checkChangeDefaultFieldNames(String label) throws Exception;

	ActionInterface getActionInterface(String actionName) throws Exception;

	Boolean hasChangeNonloginAuthorization(String personalData, Long requestId, Long groupId) throws Exception;

	Long getParentArchivedRequest(Long requestID) throws Exception;

	Long getMergedArchivedRequest(Long requestID) throws Exception;	

	boolean isSDPChatEnabled() throws Exception;

	boolean isNewReqChatEnabled() throws Exception;

	/**
	 * This two-argument isTechnicianOnline declares no checked exception, while the one-argument
	 * overload further down throws Exception. Switching a call between the two changes whether the
	 * caller must handle Exception.
	 */
	Boolean isTechnicianOnline(Long orgUserId, String organizationFilter);

	void handleSpecialCasesForUserMerge(Long userIDToDelete, Long userIdToMoveto, ArrayList<Long> childIDsNotAssigned) throws Exception;

	HashMap getExcludeColumns(String s) throws Exception;

	HashMap getAppendColumns(String s) throws Exception;

	void deleteOrphanEntriesForRequester(Long orgID) throws Exception; 

	/**
	 * Despite its upper-case, constant-like name, this is an ordinary abstract method; it returns
	 * a boxed Integer and declares throws Exception.
	 */
	Integer getMANAGERROLE_OWN_REQUEST() throws Exception;

	void registerExtension(String jobGroupName) throws Exception;

	Boolean isDCSeverAndPluginEnabled() throws Exception;

	JSONObject getDCLoginDetails(Long orgId) throws Exception;

	JSONObject setMDMPIntegrationDetails(Long orgId) throws Exception;

	void removeRegisteredDevices(String[] disabledCompIds) throws Exception;

	/**
	 * The ninth addUserDetails overload, returning String instead of DataObject. The return type
	 * plays no part in overload selection; this form is chosen only by its (DataObject,
	 * JSONObject) parameters.
	 */
	String addUserDetails(DataObject userDO, JSONObject json) throws Exception;

	/**
	 * strID comes first as a String, before the DataObject, and the result is a String, like the
	 * addUserDetails form above.
	 */
	String updateUserDetails(String strID, DataObject userDO,JSONObject json) throws Exception;

	/**
	 * Takes a generic List<Row>, so the compiler rejects lists of any other element type.
	 */
	void deleteUserDetails(List<Row> removedUserDetailsList) throws Exception;

	void moveTechniciansAsRequesters(String[] technicianIDRow,Long groupToMoveTechniciansAsRequester) throws Exception;

	/**
	 * The technician IDs arrive as a String array while the target is a Long.
	 * moveAllRequestsToCasualTech is a boxed Boolean, so null compiles.
	 */
	void deleteTechnicians(String[] technicianIDRow,Long technicianIDToMove, Boolean moveAllRequestsToCasualTech) throws Exception;

	Criteria getQueueCriteria(Long userId, String sites, String groups) throws Exception;

	/**
	 * This method and the next have the same (Long, boolean) shape and differ only in name, so
	 * calling the wrong one compiles. The primitive flag cannot be null.
	 */
	void updateHasPRForWorkOrder(Long workOrderID, boolean mark) throws Exception;

	void updateHasPOForWorkOrder(Long workOrderID, boolean mark) throws Exception;

	boolean checkUserPermission(Long resUserId) throws Exception;

	Long allowedToModifyRequest(Long requestId) throws Exception;

	boolean isEditor(Long userId) throws Exception;

	void deleteCustomNotificationActions(Long[] actionIdArray) throws Exception;

	/**
	 * Declares no checked exception and returns a JSONObject. Java has no default parameter
	 * values, so callers must always pass skipCompleteCheck.
	 */
	JSONObject deleteServiceCategories(String[] idArray, boolean skipCompleteCheck);

	Boolean toAccessReleaseModule() throws Exception;

	Boolean renderReleaseTabCIAssoc(long userID) throws Exception;

	JSONArray getReleaseVariables(Long moduleId, String moduleName, boolean merge) throws Exception;

	Boolean canEditRelease(Long releaseId, Long userId, boolean showError) throws Exception;

	EntityBeanObject getReleaseRoleBeanFromCache(String roleName, String restrictionString) throws Exception;

	Boolean toAccessChangeModule() throws Exception;

	JSONArray getAllReleaseStageDataFromCache() throws Exception;

	String getLicenseTypeInEnglish() throws Exception;

	/**
	 * Takes and returns StringBuffer, which is mutable. The signature allows the returned buffer
	 * to be the same object as redirectURL, so callers should not assume the argument comes back
	 * unchanged.
	 */
	StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer redirectURL) throws Exception;

	/**
	 * This and the next method return primitive int, so neither can yield null.
	 */
	int fetchNumberofDaysToExpiry() throws Exception;

	int getSSLRenewalThresholdInDays() throws Exception;

	String getDCPluginOption() throws Exception;

	/**
	 * Returns boxed Boolean even for a yes-or-no check, and it still declares throws Exception.
	 */
	Boolean isWindows() throws Exception;

	Boolean isServiceCatalogModuleEnabled()  throws Exception;

	Boolean isIncidentTemplatesAvailable()  throws Exception;

	Boolean isServiceTemplatesAvailable() throws Exception;

	Boolean isRedirectedToNewRequest() throws Exception;

	Boolean isDefaultTemplateAssocToSCategory() throws Exception;

	JSONObject getUserServiceTemplates(Long categoryId, Long serviceId, String serviceDeskURL) throws Exception;

	Boolean isTechnicianOnline(Long userId) throws Exception;

	Boolean isTechAvailabilityMarkingEnabled() throws Exception;

	Boolean showStandardFreeLicenseUrl() throws Exception;

	Boolean isIncidentAndServiceMerged() throws Exception;

	Boolean isDefaultRequestTemplateDisabled() throws Exception;

	String showTask() throws Exception;

	Boolean isRecentItemsDisabled() throws Exception;

	Boolean isQuickCreateEnabled() throws Exception;

	/**
	 * Raw Vector return with untyped elements. Vector locks each single call, but iterating it
	 * while another thread changes it still needs outside locking.
	 */
	Vector getAllRecentItems(Long userId, HttpServletRequest request) throws Exception;

	JSONObject getMDMPMenuJson(HttpServletRequest request) throws Exception;

	/**
	 * Returns void, so any output reaches the caller through the request, the response or the
	 * buffer it passes, or through state outside the call.
	 */
	void setMDMPURLParams(HttpServletRequest request,HttpServletResponse response,StringBuffer redirectURL) throws Exception;

	Boolean isDCMDMPSame() throws Exception;

	Boolean isChatEnabled(Long userId, String refId) throws Exception;

	/**
	 * Declares no checked exception, unlike the request-based methods next to it, which all throw
	 * Exception.
	 */
	JSONObject getAllowedAdmpMenus(HttpServletRequest request);

	boolean checkNotifyEnabled(String notifyType, String isRequest) throws Exception;

	void sendNotificationUsingAPI(Long userId, Long requestId, String phoneNumbers, String message) throws Exception;

	/**
	 * The caller supplies the SDResourceBundle, so the same status string can be passed with
	 * different bundles.
	 */
	String getApprovalStatusDisplayName(String approverStatus, SDResourceBundle resourceBundle) throws Exception;

	/**
	 * This method and the clarification variant share the shape (Long, Long, Long) returning Long,
	 * so the three arguments compile in any order; keep the declared order of createdTime, orgID,
	 * then the third value.
	 */
	Long getApprovalReminderTime(Long createdTime,Long orgID, Long dueDateOverdueTime ) throws Exception;

	boolean isApprovalReminderEnabled() throws Exception;

	boolean isApprovalClarificationReminderEnabled() throws Exception;
	
	Long getApprovalClarificationReminderTime(Long createdTime,Long orgID, Long moreInfoTime ) throws Exception;

	boolean isSDPExtChatEnabled() throws Exception;

	Long getDefaultTemplateID() throws Exception;	
	
	Long getApprovalIdForUser(Long approvalId) throws Exception;

	String getDCAPIKey();

	/**
	 * The four methods from here on form getter and setter pairs using boxed Boolean in both
	 * directions, so a setter accepts null as well as true or false.
	 */
	Boolean canRequesterAccessSolution() throws Exception;

	void setSolutionToRequester(Boolean canAccess) throws Exception;

	Boolean canRequesterAccessForward() throws Exception;

	void setForwardSolutionToRequester(Boolean canAccess) throws Exception;

	Boolean isSite24x7Integrated();

	Boolean isPMTaskAssociated(Long taskID) throws Exception;

	JSONObject siteReferringEntities(Long siteToDelete) throws Exception;

	Boolean isRequestTemplateAssociated(Long siteToDelete) throws Exception;

	JSONObject inActiveEntityUsedInPortalCriteria() throws Exception;

	Boolean siteUsedInPortalCriteria(Long siteToDelete) throws Exception;

	void updatePortalUserCriteria(JSONObject auditInfo) throws Exception;

	void validatePortalUserCriteria(JSONObject inactiveEntDetails, HashMap<String, Object> validationMap) throws Exception;

	void fetchSiteReferringConfigsSiteForValidation(JSONObject siteDetails, HashMap<String, Object> validationMap, String siteName) throws Exception;

	void moveEntityToAnotherSite(String moduleName, Long siteIdToDelete, Long selectedSite) throws Exception;

	JSONObject getValidSiteForConfigEntity(DataObject solConfigDO) throws Exception;

	/**
	 * In this run of methods, only the three add... methods declare a checked exception. Failures
	 * in the others can reach callers only as unchecked exceptions.
	 */
	boolean isAIConfigurationsInitialized();

	void disableAllPredictionsAndNotifyUsers();

	void addDefaultAITraining() throws Exception;

	boolean isMLAPInitialized();

	void addApprovalPredictionTraining() throws Exception;

	void addVectorSolutionSearchSchedule() throws Exception;

	void disableApprovalPredictionsAndNotifyUsers();

	void disablePlatformAIUsecase(String usecaseName);

	void updateOnnxJarEnabledProperty(boolean isEnabled);

	JSONObject getZiaClientInfo(Long accountId, HttpServletRequest request) throws Exception;

	JSONObject getPlatformAIClientInfo() throws Exception;

	JSONObject getChatCustomizations(String chatAttrType) throws Exception;
	
	String getApprovalPrediction() throws Exception;

   void updateApprovalPrediction(String prediction) throws Exception;

	Boolean isZiaApprovalEnabled() throws Exception;

	JSONObject getNotificationsCount(String notifyType, Long userId, String isRequestStr) throws Exception;

	void updatePendingApprovalsCountCache(DataObject dataObj) throws Exception;

	void deleteZiaNotification(DataObject dataObj) throws Exception;

	void loadZiaBotInStartup() throws Exception;

	void loadZiaBot(Long ziaBotId) throws Exception;

	void defaultTrainingForApprovalPrediction() throws Exception;

	void initializeMCPServers() throws Exception;

	void doPlatformAIFolderCorrection();
	
	/**
	 * customDashboardId is a primitive long, so a caller holding a Long must make sure it is
	 * non-null first, or unboxing throws NullPointerException.
	 */
	JSONObject getCustomFunctionUsedInBot(long customDashboardId);

	void deleteZiaBotAction(long actionId);
	
	void updateZiaBotAction(JSONObject actionJSON) throws Exception;
   
	Boolean isZiaBotActionButtonEntity(Entity entity) throws Exception;

	Criteria getAdditionalEntityCriteria(Entity entity, boolean includeInactive) throws Exception;

	/**
	 * Returns a DataObject without declaring any checked exception.
	 */
	DataObject validateAndGetUserDO(String userName);

	Boolean isConfigurationReferenced(Long categoryId) throws Exception;

	HashMap getAllCompletedStatus(boolean isIncludeAll) throws Exception;

	Hashtable getAllActiveRequestClosureCodes() throws Exception;

	Long getStatusId(String status) throws Exception;

	void renameOLAName(String oldName, String newName, Long entityId) throws Exception;

	void deleteFromOLA(String moduleName, Long entityId) throws Exception;

	Boolean canUserAddOrEditProject(Long userId) throws Exception;

	Boolean canShowUnverifiedNotification() throws Exception;

	/**
	 * Takes five inputs, including a raw HashMap filter and the servlet request. It returns the
	 * SelectQuery interface type, not the SelectQueryImpl class returned by
	 * getGroupsListToRequestQuery.
	 */
	SelectQuery getSelectQuery(String searchTerm, String searchRange, String moduleName, HashMap requestFilter, HttpServletRequest request) throws Exception;

	/**
	 * Returns void and receives the SelectQuery to work on, so any change reaches the caller
	 * through that query object.
	 */
	void applyRequesterCriteria(SelectQuery sq, Long sev) throws Exception;

	SelectQuery getSolutionsSelectQuery() throws Exception;

	Boolean checkRoleTOPermisson(Long roleID, String permisson) throws Exception;

	JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> idsList, boolean b);

	ArrayList<Long> getAnnouncementIds(String p, int i, Long userID);
	
	/**
	 * Both Hashtable parameters are raw, so the compiler does not check what they contain.
	 */
	void updateUsersForGroupChat(Long chatId, Long id, Hashtable htMEMDelta, Hashtable htMEMOC) throws Exception;

	void deleteSupportGroupChat(Long chatId, Long groupID) throws Exception;

	void endCollaboratorsChat(Long chatId) throws Exception;

	Hashtable getQueueTechnicians(String queueName) throws Exception;

	boolean isSupportGroupMandate() throws Exception;

	boolean isTechnicianChatEnabled() throws Exception;

	boolean isClosedChatEnabled() throws Exception;

	boolean isChatDuringOpHoursEnabled() throws Exception;

	boolean isRequeterChatEnabledForTech(Long techID) throws Exception;

	boolean isCollaboratorsChatEnabled() throws Exception;

	/**
	 * operation is a free-form String, so the compiler cannot limit it to particular values.
	 */
	void addOrRemoveUserFromChats(JSONObject jobData,APIRequest apiReq, String operation) throws Exception;

	/**
	 * Receives both an old and a new EntityBeanObject; nothing in the signature rules out null for
	 * either one.
	 */
	void handleUserChannels(String method, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;
	
	void checkUserParticipatedChannelsOnGroupEdit(Hashtable oldUserGroups, Hashtable newUserGroups) throws Exception;
	
	void reloadChatCacheOnUsermerge(Long userId) throws Exception;

	DataObject getRequestersWO(Long[] users) throws Exception;

	void addEmailToRejectedEmail(ArrayList toRemoveemailIdToReject) throws Exception;

	void deleteWOOnUnknownUserRejection(Long[] workOrderIds) throws Exception;

	/**
	 * Overloaded by arity: four arguments starting with a Long[] here, and five starting with a
	 * DataObject in the next form. In both forms the trailing Long IDs share one type, so they
	 * compile in any order.
	 */
	void activateUnknownUsersWO(Long[] ids, Long adminID, Long workflowId, Long fwId) throws Exception;

	void activateUnknownUsersWO(DataObject activeWODO, Long adminID, Long workflowId, Long requestId, Long woId) throws Exception;

	/**
	 * Returns the API's ListResponse; isSort is a boxed Boolean.
	 */
	ListResponse getActivityList(JSONObject j, Boolean isSort) throws Exception;

	boolean validateAssociatedAssetsForRequester(Long requesterId) throws Exception;

	Criteria getGroupRestrictionCriteria(String permittedGroups) throws Exception;

	String getQueueName(Long queueId) throws Exception;

	Long getSiteIDForQueueID(Long queueID) throws Exception;

	void deleteUnresolvedOrgRoleApprovals(Long techIdFrom) throws Exception;

	void handleEntityDelete(String entityName, Long[] idArray) throws Exception;

	/**
	 * Unlike handleEntityDelete above, this declares no checked exception, so it fits contexts
	 * that cannot throw one.
	 */
	void handleEntityForIntegration(String operation, Long id, EntityBeanObject oldEbo, EntityBeanObject ebo);

	ReadOnlyMap<Long, String> getAllTemplates() throws Exception;

	String getOauthCredentialIDForOpOdMigration() throws Exception;

	JSONObject getLocationObject(String locationName) throws Exception;

	/**
	 * oper is typed Object, so the compiler accepts any reference here, and a type mismatch can
	 * surface only at run time.
	 */
	void addHistoryForSpaceAssetAsso(Long assetId, Long spaceId, Object oper);

	void addHistoryForChildEntity(String moduleName, String operation, DataObject dobj) throws Exception;
	
        String getNameForSpace(Long spaceId) throws Exception;
	
	JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId);
	
	JSONArray getAssociatedASSETsAsJSON(Long spaceId);

	Long getSpaceIDForImport(JSONObject spaceJSON, String updateExisting) throws Exception;

	void attachSReqAndTaskInput(Long taskId, DataObject reqDO) throws Exception;

	/**
	 * Nine parameters: five Long values first, then three boxed Boolean flags. The Longs can be
	 * passed in the wrong order without a compile error, and each flag accepts null.
	 */
	Long findTime(Long dobId, Long fromDate, Long toDate, Long siteId, Long groupId, Long userId, Boolean total, Boolean billable, Boolean nonBillable) throws Exception;

	/**
	 * Follows the same pattern as findTime but has no toDate or userId argument.
	 */
	Long getTimeDuration(Long dobId, Long fromDate, Long siteId, Long groupId, Boolean total, Boolean billable, Boolean nonBillable) throws Exception;

	/**
	 * This method and the next two return void and declare no checked exception, so failures
	 * surface only as unchecked exceptions.
	 */
	void checkAndHandleInactiveFieldForWF(String moduleName, DataObject fieldDO, String targetFieldId, String targetFieldLabel, String fieldId);

	void checkAndHandleDeletedFieldForWF(String moduleName, Row fwRow);

	void checkAndHandleUDFDeletedFieldForWF(String moduleName, Long formId, String fieldName);

	JSONObject getIntegrationService(String integrationUrl);

	boolean isTelephonyEnabled(Long userId) throws Exception;

	/**
	 * Returns primitive boolean and declares no checked exception, so it can be used directly in a
	 * condition.
	 */
	boolean isCallActive(Long workOrderId);

	void handleUserDeleteForTelephony(Long userId) throws Exception;

	void deregisterExtension(String jobGroupName) throws Exception;

	/**
	 * connProps is a raw HashMap, so the compiler checks neither its keys nor its values.
	 */
	void initApnsClient(HashMap connProps) throws Exception;

	String getMSTeamsDynamicThrottleKey() throws Exception;

	String getWhatsAppDynamicThrottleKey() throws Exception;

	JSONObject importProject(JSONObject projectJSON) throws Exception;
	
        String getFullPath(String folderFullPath,Long orgId) throws Exception;

	boolean isTimesheetEnabled() throws Exception;
	
	void transformDateFields(JSONObject customJsonObject, Entity entity) throws Exception;

	boolean isApproverOfRequest(Long requestID, String userId) throws Exception;
	
	String getMSOutlookDynamicThrottleKey(HttpServletRequest request) throws Exception;
	
	String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception;

	/**
	 * Both parameters are Strings, so swapping them compiles.
	 */
	boolean isMDMPKeyValid(String remoteKey, String orgHash);

	/**
	 * Takes seven mixed parameters, including a raw List and a boxed Boolean that may be null. The
	 * void, no-throw signature leaves no checked way to report failure.
	 */
	void testConnectionAndSyncMenus(Boolean isTest, JSONObject testMenuJson, JSONObject infraMenu, List deviceList, SDPAPIForm sdform, MessageUtil util, Long orgId);

	/**
	 * Takes an untyped Object and returns nothing. The upper-case name does not change the fact
	 * that it is an ordinary abstract instance method.
	 */
	void SDPMenuAPIGetResponse(Object actualResponse);

	void loadSite24x7Configuration();

	void updateDCMDMPSameParam();

	void initBotCommands(Long requestId);

	String getMEAppURL(String appName) throws Exception;

	boolean isMEAppIntegrated(String appName) throws Exception;

	boolean isMEAppEnabled(String appName, String userId) throws Exception;

	Boolean msSubscriptionAction(String subscriptionId) throws Exception;

	Criteria getCriteriaForModuleReports(String moduleName, String accountId) throws Exception;

	/**
	 * The field differences arrive as Map<String, FieldDiff>, keyed by String. userId and
	 * earlyTimeUpdateJson follow the two beans.
	 */
	void invokeProjectCustomTrigger(String entityName, String operation, EntityBeanObject oldBean ,EntityBeanObject bean, Map<String, FieldDiff> diffMap, String userId, JSONObject earlyTimeUpdateJson) throws Exception;
	
	EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fieldList, boolean includeClosed, Long siteId) throws Exception;

	/**
	 * Six arguments, four of them Long, so the compiler does not check their order.
	 */
	boolean validateProfilePicURLForReactedBy(String profile_url, Long conversationId, Long siteId, Long id, Long groupId, String authToken) throws Exception;

	JSONArray getSupportGroupsMapping(String queueName) throws Exception;

	void deleteSupportGroupMapping(Long id) throws Exception;

	Hashtable getAllUserAssets() throws Exception;

	Object getDefaultConfigValue(String entityAttr) throws Exception;

	void mapSupportGroups(String name,JSONObject details) throws Exception;

	String getIntegProdName();

	/**
	 * Declares only MailException rather than Exception, so catching MailException covers
	 * everything this signature declares; the same holds for the next method.
	 */
	HashMap<String, Integer> moveMailsToInbox() throws MailException; 

	HashMap<String, String> getSampleMail(String actionName, String methodName) throws MailException;

	ArrayList<String> getImageSupportedNotifyTypeFromRules();

	void clearMailProcessingErrorFlag();

	void handleBackwardCompatibilityForReqCF(ExternalActionExecutorData eaed, JSONObject properties, JSONObject customData) throws Exception;

	void assoDependentRequests(Long changeId, Long[] assignedIds, Long technicianId) throws Exception;

	JSONObject getTemplateFieldsJSON(Long requestId, String templateType, String moduleName) throws Exception;
	
	Long getTemplateID(String name) throws Exception;

	/**
	 * This and the next four methods share one shape: a raw ArrayList of IDs plus an int limit,
	 * returning JSONArray. The raw list lets any element type through at compile time.
	 */
	JSONArray getWOSearchObject(ArrayList woIds, int limit) throws Exception;

	JSONArray getArcWOSearchObject(ArrayList woIds, int limit) throws Exception;

	JSONArray getSolutionSearchObject(ArrayList sIds, int limit) throws Exception;

	JSONArray getUserSearchObject(ArrayList uIds, int limit) throws Exception;

	JSONArray getAssetSearchObject(ArrayList aIds, int limit) throws Exception;

	ArrayList getSearchedIdsList(String searchPhrase, String searchRange) throws Exception;

	JSONArray getWODataToIndex(ArrayList woIds) throws Exception;

	JSONArray getAssetDataToIndex(ArrayList aIds) throws Exception;

	JSONArray getConversationDataToIndex(ArrayList aIds) throws Exception;

	JSONArray getArcConversationDataToIndex(ArrayList aIds) throws Exception;

	/**
	 * Returns a typed ArrayList<String> built from a raw ArrayList input.
	 */
	ArrayList<String> getConversationIndexKeyId(ArrayList ids) throws Exception;

	JSONArray getAdditionalFieldsColumns(List entityList, String searchTerm, String searchRange) throws Exception;

	/**
	 * Returns Object, so callers must cast the result, and a wrong cast fails only at run time.
	 */
	Object getApprovalStatusId(String statusname) throws Exception;

	/**
	 * Returns a raw HashMap and declares no checked exception.
	 */
	HashMap ChannelDetailsOpsFromCache(Long similarResolvedMessageParentID, String methodName);

	JSONObject sendPluginNotification(JSONObject json, Long orgID) throws Exception;

	Integer getADMPBuildNumber() throws Exception;

	String testPamConnection(String strTestAPI, String strHostName, String strUserName, Long timeoutinms, String userAPIKey) throws Exception;

	Map<String, String> getActiveChangeRolesVariables() throws Exception;

	Boolean checkIfINCLUDEEXCLUDESGConfigured() throws Exception;

	DataObject getCredProtocolsDO() throws Exception;

	ArrayList getUsersWithRole(String roleName) throws Exception;

	/**
	 * Also returns Object; the query is a String while the site restriction is a Criteria.
	 */
	Object getResultObject(String query, Criteria siteCriteria, String columnName) throws Exception;

	Boolean isAvayaJarPresent() throws Exception;

	void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) throws Exception;

	DataObject getPurchaseRequestDetails(Long wfIds) throws Exception;

	/**
	 * Returns the concrete DefaultAccessControlManager class rather than an interface, and
	 * declares no checked exception.
	 */
	DefaultAccessControlManager getSDAccessControlManager();

	void resetChangeThreadLocal() throws Exception;

	boolean solutionAuthorizationForNonLogin(Long solId) throws Exception;

	void modifySolutionResultForNonLoginUser(Long targetId, URIParseResult operation, APIRequest apiRequest) throws Exception;

	/**
	 * Takes five String and three Long parameters, so two Strings or two Longs passed in swapped
	 * positions still compile.
	 */
	String getModifiedMailContent(String notifyContent, String fromAddress, String mimeMsgId, Long requestId, Long loginId, Long siteID, String owner, String subject) throws Exception;

	void updateHasSupportGrp(String siteNamePoc, ArrayList ids) throws Exception;

	ArrayList getIDsforQueue(String status, Long requestId) throws Exception;
	
	HashMap getEntityMapForZiaApprovalAction(HttpServletRequest request) throws Exception ;

	boolean getIsIntegrationServiceEnabled(String server) throws Exception;

	String addServiceCategoryEntries(String sTransId, String conversationId, String sStatus) throws Exception;

	void addAPMIntegrationConf(HttpServletRequest request)   throws Exception ;

	void addOPMIntegrationConf(HttpServletRequest request)   throws Exception ;

	void updateCommentCount(Boolean countId, Long requestId) throws Exception;

	/**
	 * port is a String, while id, sslID, fkID and tenantId are primitives that cannot be null. A
	 * null Long passed for fkID or tenantId throws NullPointerException on unboxing. No checked
	 * exception is declared.
	 */
	JSONObject notifyToOtherAppServer(String host, String port, String urlPath, int id, JSONObject json, String accountId, boolean sslID, long fkID, long tenantId);

	void notifyCacheSyncToOtherAppServer(String cacheName, JSONObject nameJSON);

	void changeToStandaloneIfAttachPathDown();

	/**
	 * The only method here that declares IOException, which callers must catch or rethrow.
	 */
	void registerAll(Path path) throws IOException;

	void addFileSyncEntryForAllSecondary(String storageType, String tenantkey, boolean b, boolean c);

	String appendZiaParserContent(String content, String messageId) ;

	String getZiaParserSubject();

	/**
	 * isSilver is a primitive boolean, and the result is a generic HashMap<String, String>.
	 */
	HashMap<String, String> getZiaParserSupportedFields(boolean isSilver);

	/**
	 * A nested generic map: each String key maps to an inner Map from String to Object, so inner
	 * values need casts.
	 */
	Map<String, Map<String, Object>> getZiaParserSupportedActionsMap();

	void clearZiaParserNotificationCache();

	String getZiaParserInfoContentForDollarVariable(boolean isSilver);

	boolean checkTemplateAvailability4User(Long acctId, Long templateId) throws Exception;

	/**
	 * Raw ArrayList return with untyped elements.
	 */
	ArrayList getRolesWithPermission(String requeststatusInOnHold_Permission) throws Exception;

	Hashtable getQueuesOfTech(Long techID) throws Exception;

	DataObject getRequestTemplateDO(Long id) throws Exception ;

	String getDefaultTelephonyServiceName();

	Boolean isZohoTelephonyIntegrated();

	Boolean isDMSAlive() throws Exception;

	JSONObject getZTTokens(String userId,Long orgId) throws Exception;

	/**
	 * Returns void, so any result reaches callers only through jobData, apiRequest or state
	 * outside the call.
	 */
	void addOrRemoveUsersForZohoTelephony(JSONObject jobData, APIRequest apiRequest,String method,EntityEvent event) throws Exception;

	void removeUserFromZohoTelephony(Long userId, String encryptedOAuth) throws Exception;

	Boolean isUserTechinDefaultIT(Long orgId) throws Exception;

	boolean isZiaAgentEnabled();

	void checkAndHandleZiaAgents(Long rowId, String operation);

	void sendUserNotifications(JSONObject hideAgentNotification, Long id) throws Exception;

	void disableZiaParser(Long siteId);

	void copyPlatformAIConfForPortal(Long portalID);

	void deletePlatformAIConfForPortal(Long portalID);

	void checkAndSetOnnxJarEnabled(Long portalID);

	/**
	 * The three-String overload of notifySystemError. Both forms take only Strings, so a call with
	 * two Strings always binds to the earlier form.
	 */
	void notifySystemError(String methodName, String errorMessage, String messageID) throws Exception;

	void checkAndUpdateOPMUrl(HttpServletRequest request) throws Exception;

	String getPerformedByForHistory(String userName, SDResourceBundle sdResourceBundle);

	/**
	 * getVendorForHistory has two forms: this one takes a resource bundle and declares no checked
	 * exception, while the one-argument form below declares throws Exception.
	 */
	String getVendorForHistory(String vendorName, SDResourceBundle sdResourceBundle);

	boolean isMessageSendable(String msgType, boolean isFromMailActionProcessing) throws Exception;

	boolean isFeatureActiveInParent(String featureName) throws Exception;

	boolean isUseCaseEnabled(String usecaseName, boolean performPSAICheck) throws Exception;

	JSONObject getPlatformAIProperties() throws Exception;

	JSONObject handleGenAISummaryOperation(APIRequest apiReq, String string) throws Exception;

	String getFirstMailContentFromPlainText(String entityBody) throws Exception;

	void sendTechSpaceNotification(String msg, String subject, Long senderId, ArrayList<Long> userIdList) throws Exception;

	/**
	 * Adds a JSONObject to the four-argument sendTechSpaceNotification, so a call with four
	 * arguments always binds to the earlier form.
	 */
	void sendTechSpaceNotification(String subjectKey, String msg, Long userId, ArrayList<Long> userIdList, JSONObject principal) throws Exception;

	String getModeNameForHistory(String modeID, boolean excludeDefault) throws Exception;
	
	String getVendorForHistory(String vendorName)throws Exception;

	String getSentimentDisplayNameforGivenID(Long sentimentId) throws Exception;

	void addCustomModuleToZiaMapperCache(Long moduleId, String label);

	void removeCustomModuleFromZiaMapperCache(Long moduleId);

	/**
	 * Returns boxed Boolean but declares no checked exception.
	 */
	Boolean isWorkFlowApproval(String approverTypeString,Long userId);

	String getHideLLMIntegrationsList() throws Exception;

	JSONArray getHideLLMIntegrationVendorOptions() throws Exception;

	/**
	 * Returns a generic Map<String, String> and declares throws Exception.
	 */
	Map<String, String> getHideLLMIntegrationPrefixVendorMap() throws Exception;

	Long getPredictionidforName(String preffix) throws Exception;

	String getPredictionDisplayName(String predictionName) throws Exception;

	/**
	 * Takes an EntityEvent and an EntityOperation from the API packages, plus a Long ID.
	 */
	void publishUserGroupMessageObj(EntityEvent entityEvent, Long id, EntityOperation operation) throws Exception; 

	/**
	 * Returns a typed ArrayList<Long>.
	 */
	ArrayList<Long> getGroupIdsForField(String fieldName) throws Exception ;
	
	/**
	 * Takes no parameters and returns JSONObject, which sets it apart from getUserGroupList near
	 * the top, whose result is a raw ArrayList.
	 */
	JSONObject getUserGroupNameList() throws Exception;
}
