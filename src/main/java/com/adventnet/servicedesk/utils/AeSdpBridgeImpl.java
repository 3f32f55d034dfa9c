/*
 * Serves the bridge interface for users, requests, changes, solutions, chat, integrations and user
 * merges. Most methods pass their arguments unchanged to a helper fetched through its
 * getInstance() on every call. The class keeps no fields, so calls share no state here and need no
 * order. A few methods decide for themselves: the is... checks load a lookup table or row and test
 * membership, the notification and attachment view checks read the row in question, and the
 * refer-entity methods rename type names before calling the v2 API helper. Both methods for users
 * who are not logged in filter solutions through getNonLoginSolutions, and the app-server sync
 * methods only log.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.compliance.pii.PIIServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.setup.util.UserMergeServicedeskUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.IntegrationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtilExt;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {
    
	/**
	 * Passes a null email, so the user is created from name and type alone through the
	 * three-argument overload.
	 */
	@Override
    public DataObject addUserDetails(String strName, String strType) throws Exception{
        return addUserDetails(strName, strType, null);
    }
    
    public DataObject addUserDetails(String strName, String strType,String strEmail) throws Exception
    {
        
        // The six-argument overload takes the email first, then name and type, so the order flips
        // here; login name, password and domain stay null.
        return addUserDetails(strEmail,strName, strType, null,null,null);
    }
    
    @Override
    public DataObject addUserDetails(String strName, String strType,String strEmail, Long siteID) throws Exception
    {
        
        // The same flip to email-first order, with the site carried on to the seven-argument
        // overload.
        return addUserDetails(strEmail,strName, strType, null,null,null,siteID);
    }
    public DataObject addUserDetails(String strEmail,String strName, String strType, String strLoginName, String strPassword, String strDomainName) throws Exception
    {
        // A null site leaves the requester form without a site in the seven-argument overload.
        return addUserDetails(strEmail, strName, strType, strLoginName, strPassword, strDomainName, null);
    }
    
    /**
     * Every addUserDetails overload built from plain values ends here: HdUserAdminUtil fills a new
     * requester form, a site is set when one is known, and the same helper then adds the user with
     * the type and domain.
     */
    public DataObject addUserDetails(String strEmail,String strName, String strType, String strLoginName, String strPassword, String strDomainName, Long siteID) throws Exception
    {
        RequesterDefForm reqForm = new RequesterDefForm();
        HdUserAdminUtil.getInstance().setRequesterDefForm(reqForm,strName,strEmail,strLoginName,strPassword,strDomainName);
        // Both null and -1 mean no site; any other id is stored as its decimal text, so site 5
        // becomes "5".
        if(siteID != null && siteID!=-1L){
            reqForm.setSite(siteID.toString());
        }
        // The domain goes in twice, once inside the form filled above and once as its own
        // argument.
        return HdUserAdminUtil.getInstance().addUserDetails(reqForm,strType,strDomainName);
    }
    
    public DataObject addUserDetails(UDFForm udfForm, String restrict_user) throws Exception
    {
    	// The form must in fact be a RequesterDefForm; any other UDFForm subclass fails this cast
    	// with a ClassCastException before HdUserAdminUtil is called.
    	RequesterDefForm reqform = (RequesterDefForm)udfForm;
    	return HdUserAdminUtil.getInstance().addUserDetails(reqform, restrict_user);
    }
    public DataObject addUserDetails(UDFForm udfForm, String restrict_user, String strDomainName) throws Exception
    {
    	RequesterDefForm reqform = (RequesterDefForm)udfForm;
    	return HdUserAdminUtil.getInstance().addUserDetails(reqform, restrict_user, strDomainName);
    }
    /**
     * isFromExporImort is passed through unchanged; like the two overloads above, this needs a
     * RequesterDefForm.
     */
    public DataObject addUserDetails(UDFForm udfForm, String restrict_user, String strDomainName,boolean isFromExporImort) throws Exception
    {
    	RequesterDefForm reqform = (RequesterDefForm)udfForm;
    	return HdUserAdminUtil.getInstance().addUserDetails(reqform, restrict_user, strDomainName,isFromExporImort);
    }
    /**
     * The saveUserDetails overloads follow the same pattern as addUserDetails: the UDFForm is cast
     * to RequesterDefForm and handed to HdUserAdminUtil's saveUserDetails with the same extra
     * arguments.
     */
    public DataObject saveUserDetails(UDFForm udfForm, String restrict_user) throws Exception
    {
    	RequesterDefForm reqform = (RequesterDefForm)udfForm;
    	return HdUserAdminUtil.getInstance().saveUserDetails(reqform, restrict_user);
    }
    public DataObject saveUserDetails(UDFForm udfForm, String restrict_user, String strDomainName) throws Exception
    {
    	RequesterDefForm reqform = (RequesterDefForm)udfForm;
    	return HdUserAdminUtil.getInstance().saveUserDetails(reqform, restrict_user, strDomainName);
    }
    public DataObject saveUserDetails(UDFForm udfForm, String restrict_user, String strDomainName,boolean isFromExporImort) throws Exception
    {
    	RequesterDefForm reqform = (RequesterDefForm)udfForm;
    	return HdUserAdminUtil.getInstance().saveUserDetails(reqform, restrict_user, strDomainName,isFromExporImort);
    }
    public boolean isServiceApprover(Long userID) throws Exception{
        return com.calvodex.servicedesk.utils.ServiceTemplateUtil.getInstance().isServiceApprover(userID);
    }
    
    public String getServiceTable(Long serviceID)throws Exception{
        return com.calvodex.servicedesk.utils.ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
    }
    /**
     * SDUtil is asked with a null argument, and its table is returned as it is.
     */
    public Hashtable  serviceDefinition()throws Exception{
        return SDUtil.serviceDefinition(null);
    }
    public Criteria getCriteria(String relationName,String relationAttributeName ,Criteria joincriteria,String userAttributeName,String attributeValue )throws Exception{
        return com.calvodex.servicedesk.utils.UserGroupUtil.getInstance().getCriteria(relationName,relationAttributeName,joincriteria,userAttributeName,attributeValue);
    }
    
    public void addApproverDetails(Long userID, Double approvelLimit, Long deptID, boolean ischecked, String empEmail) throws Exception{
        com.calvodex.servicedesk.utils.ServiceTemplateUtil.getInstance().addApproverDetails(userID,approvelLimit,deptID,ischecked,empEmail);
    }

	public Long getUserDefaultProjectRole(Long userId) throws Exception {
		return HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
	
	}
	/**
	 * The ActionForm must be a RequesterDefForm, or the cast fails before the user's data object
	 * is used.
	 */
	public Boolean setUserDefaultProjectRole(ActionForm requesterForm,DataObject userDO) throws Exception 
	{
		return HdUserAdminUtil.getInstance().setUserDefaultProjectRole((RequesterDefForm)requesterForm,userDO);
	
	}
	public String getUserDefaultProjectRoleString(Long userID) throws Exception{
		return HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userID);
	}
	
	public Boolean updateProjectRoleForUsers(String[] userIDs,String projectRoleId) throws Exception
	{
		 return HdUserAdminUtil.getInstance().updateProjectRoleForUsers(userIDs,projectRoleId);
	}
	/**
	 * Both forms go to HistoryUtil together with the table, operation and id, which builds the
	 * history entry from them.
	 */
	public void createEntityHistory(SDPBaseForm actionForm, SDPBaseForm presentForm, String tablename,String operation, Long id) throws Exception
	{
		HistoryUtil historyUtil = HistoryUtil.getInstance();
		historyUtil.createEntityHistory(actionForm,presentForm,tablename,operation,id);
	}

	public SDPBaseForm getAttachmentEntityForm(Long entityId,String entityType) throws Exception
	{
		return CommonUtil.getInstance().getAttachmentEntityForm(entityId,entityType);
		
	}

	public void updateSolutionComments(AttachmentForm attachmentForm, String operation) throws Exception
	{
		// The solution is loaded only for its approval status, which the comment entry records
		// together with the attachment's file name and the operation.
		SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(attachmentForm.getEntityID());
		SolutionCommentsUtil.getInstance().updateSolutionComments(attachmentForm.getEntityID(),solutionForm.getApprovalStatusID(), attachmentForm.getFileName(), operation); 
	}
	
	/**
	 * Records an attachment change on a solution: it reloads the solution, stamps the current user
	 * and time on it, puts that user's display name and a display time on the request, and saves
	 * it through SolutionUtil.
	 */
	public void updateSolutionAttachmentStatus(AttachmentForm attachmentForm,String operation, SDRequestWrapper request) throws Exception
	{
		SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(attachmentForm.getEntityID());		
		if(ServiceDeskUtil.getInstance().isMSPLicense())
		{
			solutionForm.setApprovalStatusID(1L);
		}
		solutionForm.setLastModifiedBy(HdServiceDeskUtil.getInstance().getUserId());
		solutionForm.setUpdatedTime(System.currentTimeMillis());
		// The request attributes solUpdatedBy and solUpdatedOn are taken from the logged-in user
		// id again, not from the form.
		request.setAttribute("solUpdatedBy", CommonUtil.getInstance().getDispUserName(HdServiceDeskUtil.getInstance().getUserId()));
		request.setAttribute("solUpdatedOn", CommonUtil.getInstance().getDispTimeFromLong(System.currentTimeMillis()));
		// The form carries the operation, and the file name as its comment, into
		// saveSolutionDetails.
		solutionForm.setIsUpdateAttachmentStatus();
		solutionForm.setOperation(operation);
		solutionForm.setComment(attachmentForm.getFileName());
		// Whatever status was set above, the solution is saved with the id SolutionDetailsUtil
		// gives for "UnApproved", so any attachment added or deleted leaves it unapproved.
		solutionForm.setApprovalStatusID(SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
		// The operation text is compared ignoring case; any other operation leaves the attachment
		// flag as loaded.
		if(operation.equalsIgnoreCase("Added Attachment")){
			solutionForm.setHasAttahments(Boolean.TRUE);
		}else if(operation.equalsIgnoreCase("Deleted Attachment") && solutionForm.getSolutionAttachments().size() == 0){
				solutionForm.setHasAttahments(Boolean.FALSE);
		}
		
		SolutionUtil.getInstance().saveSolutionDetails(solutionForm);
		
	}
	
	public void renameTemplateToGroupMapping(ActionForm actionform,DataObject queueDO_before) throws Exception
	{
		// The form must be a QueueDefForm, or the cast fails.
		com.calvodex.servicedesk.utils.TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping((QueueDefForm) actionform, queueDO_before);
	}
	
	public Boolean isValidCategory(Long category) throws Exception{
	 Hashtable categoryfromDB=WorkOrderUtil.getInstance().categoryDefinition();
	 // The null test must come first, since Hashtable.containsKey(null) throws
	 // NullPointerException; with category 3 in the definitions, 3 gives true and 4 false.
	 if(category != null && !categoryfromDB.isEmpty() && categoryfromDB.containsKey(category)){
		         return true;
		       }
		 return false;
	}
	public Boolean isCSAssociated(Long category,Long subCategoryID) throws Exception{ // It will Check whether the passed category and subcategory are associated or not.
	        // HashSet.contains uses equals, so the subcategory must be a Long of the same value
	        // among the active subcategories; an inactive one gives false.
	        HashSet subcategorySet=WorkOrderUtil.getInstance().getActiveSubCategoryForCategory(category);
	        if(subcategorySet.contains(subCategoryID)){
	            return true;
	        }
	        return false;
	    }
	public Boolean isSIAssociated(Long subcategory,Long item) throws Exception{
	        // The same test one level down: the item must be among the active items of the
	        // subcategory.
	        HashSet itemSet =WorkOrderUtil.getInstance().getActiveItemForSubCategory(subcategory);
	        if(itemSet.contains(item)){
	            return true;
	        }
	        return false;
	    }
	public Boolean isValidSite(Long site) throws Exception{
	    // Valid means one of the logged-in user's sites, not any site; Vector.contains uses
	    // equals, so the site must be a Long of the same value.
	    Long loginUserId =ServiceDeskUtil.getInstance().getUserId();
        Vector userSitesVec=ServiceDeskUtil.getInstance().getSites(loginUserId);
        if(!userSitesVec.isEmpty() && userSitesVec.contains(site)){
            return true;
        }
        return false;
    }
	
	/**
	 * A change (changes) or a request (requests) is valid when its row exists; any other module gives false.
	 */
	public boolean isValidEntity(String typeofEntity, Long moduleId) throws Exception{
		// The module name is compared ignoring case, so "Changes" matches too; a non-empty data
		// object for the id means the change exists.
		if("changes".equalsIgnoreCase(typeofEntity)){
			return !DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), moduleId, QueryConstants.EQUAL)).isEmpty();
		}
		if("requests".equalsIgnoreCase(typeofEntity)){
			return !DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), moduleId, QueryConstants.EQUAL)).isEmpty();
		}
		return false;
	}
	public Boolean isSGRelated(Long siteId,Long groupID) throws Exception{
	  // The group must be a key of the queue table QueueUtil returns for that site, so a group of
	  // another site gives false.
	  Hashtable groups=QueueUtil.getInstance().getAllQueues(siteId);
	  if(!groups.isEmpty() && groups.keySet().contains(groupID)){
	      return true;
	      }
      return false;
	}
	
	public Boolean isGTRelated(Long groupID,Long technician) throws Exception{
	    // The group id is passed as text, so a null group becomes the string "null"; the
	    // technician must be a key of the returned table.
	    Hashtable techTable=HdServiceDeskUtil.getInstance().getQueueTechnicians(String.valueOf(groupID));
	    if(!techTable.isEmpty() && techTable.containsKey(technician))
	      	{
	                return true;
	      	}
	    return false;
	   }

	public Criteria  getSiteAndGroupRestrictionCriteriaForChange(String fieldName,String alias) throws Exception
	{
		return ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(fieldName, alias);
	}

	public DataObject getChgTpltConfiguration() throws Exception {
		return ChangeTemplateUtil.getInstance().getChgTpltConfiguration();
	}

	public void updateUDFFieldsInChgClosureRules(DataObject dataObject) throws Exception {
		AccessTheChange.getInstance().updateUDFFieldsInChgClosureRules(dataObject);
	}
	
	public void updateGroupInfoAssessment(Long woId) throws Exception {
		WOAssessmentUtil.getInstance().updateGroupInfoAssessment(woId);
	}
	public void workOrderAssessment(DataObject dobj) throws Exception {
		WOAssessmentUtil.getInstance().workOrderAssessment(dobj);
	}

	public void unmarkFCRStatus(DataObject woDO) throws Exception {
		WorkOrderUtil.getInstance().unmarkFCRStatus(woDO);
		
	}
	public void stopTechMarkTimer(Long woId,Long statusId) throws Exception {
		TechnicianTimerUtil.getInstance().stopTechMarkTimer(woId, statusId);
	}

	public void deleteTimerEntriesForTechnicians(String[] deletedTech) throws Exception {
		TechnicianTimerUtil.getInstance().deleteTimerEntriesForTechnicians(deletedTech);
	}
	
	/**
	 * TaskScopeUtils decides this, as it does the edit and parent checks below, with the archived
	 * flag passed through.
	 */
	public boolean isUserAllowedToViewEntity(String resourceId,Long loginId,boolean isArchived) throws Exception
	{
		TaskScopeUtils taskScopeUtils = TaskScopeUtils.getInstance();
		return taskScopeUtils.userAllowedToViewEntity(resourceId, loginId,isArchived);
	}
	
	public boolean isUserAllowedToEditEntity(String resourceId,Long loginId,boolean isAttachment) throws Exception{
		TaskScopeUtils taskScopeUtils = TaskScopeUtils.getInstance();
		// Edits checked here are never time entries, so isTimeEntry is fixed false and only
		// isAttachment comes from the caller.
		Boolean isTimeEntry=false;
		return taskScopeUtils.userAllowedToEditEntity(resourceId, loginId,isTimeEntry,isAttachment);
	}
	
	public boolean isParentEntityExists(String resourceId, Long loginId) throws Exception {
		TaskScopeUtils taskUtils = TaskScopeUtils.getInstance();
		return taskUtils.isParentEntityExists(resourceId, loginId);
	}

	public void updateWorkorderStatesAttachment(Long woId) throws Exception {
		
		HdAttachmentUtil.getInstance().updateWOAttachments(woId);
	}
	
	public void addWorkorderAttachmentHistory(Long currAssignedUserId,Long workOrderId,String operation,String attachmentName) throws Exception
	{
		WorkOrderUtil.getInstance().addWOHistoryAndDiffForAttachment(currAssignedUserId, workOrderId, operation, attachmentName);
	}
	
	public void updateRulesForRemovedFields(String module, Long serviceCategoryId,ArrayList removedDeletedFields) throws Exception
	{
		WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(module,serviceCategoryId,removedDeletedFields);
	}
	
	 public String getSuggestionsForNotification( DataObject entityTbl)
	 {
		 return SuggestUtil.getInstance().getSuggestionsForAckMail(entityTbl);
	 }
	 public DataObject getActionTriggerDO(String event, Long siteId) throws Exception
	 {
		return com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil.getInstance().getActionTriggerDO(event,siteId);
	 }

	 public boolean matchesRule(DataObject woDO, Criteria sdpBaseCriteria) throws Exception {
		 return WorkOrderUtil.getInstance().matchesRule(woDO, sdpBaseCriteria);
	 }

	public boolean checkOperationalTime(long givenTimeInLong, Long siteID, boolean checkForHoliday) throws Exception {
		return WorkOrderUtil.getInstance().checkOperationalTime(givenTimeInLong, siteID, checkForHoliday);
	}
	
	public void updateWOTablesOnCIDeletion(ArrayList idList) throws Exception {
		// Null or empty input does nothing; otherwise each entry is read through its toString, so
		// both "12" and 12L become 12.
		if(idList != null && idList.size() > 0) {
			ArrayList<Long> ciidList = new ArrayList();
			for(Object obj : idList) {
				try {
					Long ciid = Long.parseLong(obj.toString());
					ciidList.add(ciid);
				} catch(Exception ex) {
					continue;
				}
			}
			
			WorkOrderToCIUtil.getInstance().handleDeleteCI(ciidList);
		}
	}
	
	public JSONObject getSiteTechModel() throws Exception {
		// WorkOrderUtil's site-to-technician model is turned into a map by CommonUtil and wrapped
		// in a new JSONObject; the group model below is built the same way.
		return new JSONObject(CommonUtil.getJsonAsHashMap(WorkOrderUtil.getInstance().getSiteTechModel()));
	}
	
	public JSONObject getGroupTechModel() throws Exception {
		return new JSONObject(CommonUtil.getJsonAsHashMap(WorkOrderUtil.getInstance().getGroupTechModel()));
	}
	
	public void addNewModule(String moduleName, String zrTableName,JSONArray allModuleColumnDetails) throws Exception{
		WorkOrderUtil.getInstance().addNewModule(moduleName,zrTableName,allModuleColumnDetails);
	}
	
	public void populateModuleAdditionalFields(String moduleName) throws Exception{
		WorkOrderUtil.getInstance().populateModuleAdditionalFields(moduleName);
	}
	
	public void updatingSRCustomFields() throws Exception{
		WorkOrderUtil.getInstance().updatingSRCustomFields();
	}
	
    public void updatingZRRenamedServiceCatagory(String oldName,String newName, boolean sdadvanced) throws Exception {
       WorkOrderUtil.getInstance().updatingZRRenamedServiceCatagory(oldName,newName,sdadvanced);
    }
    
    public void createTableForService(Long serviceId) throws Exception {
    	ServiceDefUtil.getInstance().createTableForService(serviceId);
    }

	public Boolean isUserAllowedToViewProjectsTab() throws Exception
	{
		return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
	}
	
	public Boolean isUserPermittedTo(String operation) throws Exception {
		// Only the operation is given; the other three arguments of isUserPermittedTo are null.
		return ProjectPermissionUtil.getInstance().isUserPermittedTo(operation, null, null, null);
	}
	
	public void notifySystemError(String subject, String message) throws Exception{
		WorkOrderUtil.getInstance().notifySystemError(subject,message);
    }
	
	public void deleteFromTemplateGroupMapping(String groupIds) throws Exception {
		WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(groupIds);
	}
		
	public Criteria getRestrictionRoleCriteria(String AS_REQUESTS,String AS_REQUESTOR,String SITE_RULES) throws Exception{
		// The three role names are passed in the same order, and the site criteria is returned
		// unchanged.
		Criteria siteCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(AS_REQUESTS,AS_REQUESTOR,SITE_RULES);
		return siteCriteria;
	}
	   
	 public void resetRuleWoStates(DataObject modDO,String ModuleType,String alias) throws Exception{

	     	CommonUtil.getInstance().resetRuleWoStates(modDO,ModuleType,alias);
	 }
	
	 public Long getApprovalReminderTime(Long workorderCreatedTime ,Long siteId ) throws Exception{
		 return ApprovalReminderUtil.getInstance().getApprovalRemindTime(workorderCreatedTime,siteId);
	 }
		
		public Boolean setTechAvailabilityStatus(Long userId, Long techAvaiStatus,String techngroups) throws Exception {
			return TechnicianAvailabilityUtil.getInstance().setTechAvailabilityStatus(userId, techAvaiStatus,techngroups);
		}
		
		public Boolean deleteTechAvailabilityStatus(Long userId) throws Exception{
			return TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(userId);
		}
		
		public JSONObject getTechAvailabilityInfo(Long userId) throws Exception{
			return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(userId);
		}

		public JSONObject getTechAvailabilityInfo(Long userId, String userType) throws Exception{
			return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(userId, userType);
		}
		
		public JSONObject executeAction(Long actionId, JSONObject inputData, String date, Long addedByGroupId, Long addedByUserId) throws Exception{
			return IntegrationUtil.getInstance().executeAction(actionId, inputData, date, addedByGroupId, addedByUserId);
		}
		public Long getServiceID(Long actionID)throws Exception{
			return IntegrationUtil.getInstance().getServiceID(actionID);
	
		}
		public JSONObject getServiceDetails(Long serviceID)throws Exception{
	
			return IntegrationUtil.getInstance().getServiceDetails(serviceID);
		}
		public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception
		{
			 return IntegrationUtil.getInstance().getAllActionIDsInAService(serviceID);
		}
		/*
		 * For checking sms config details
		 */
		public HashMap checkSmsConfigDetails() throws Exception
		{
			return SmsConfigUtil.getInstance().checkSmsConfigDetails();
		}
		
		public Boolean isSMSGatewayConfigured() throws Exception{
			return SmsConfigUtil.getInstance().isSMSGatewayConfigured();
		}
		public JSONObject getServiceActionReqConfigDetails(Long actionId) throws Exception
		{
			return IntegrationUtil.getInstance().getServiceActionReqConfigDetails(actionId);
		}
		
		public String getLogoURL(HttpServletRequest request) throws Exception
		{
			return HeaderUtil.getInstance().getLogoURL(request);
		}

		public void updateResolutionAttachmentDeleteHistory(Long woId, String fileName) throws Exception
		{
			WorkOrderUtil.getInstance().updateResolnAttachDeleteHistory( woId, fileName);
		}
		public DataObject getWOResolutionAttachments(Long resolutionId,Boolean isDummy , String attachKey) throws Exception
		{
                        return WorkOrderUtil.getInstance().getWOResolutionAttachments(resolutionId,isDummy,attachKey);
		}
		public boolean isChatEnabledForTheUser(Long userId, String userName) throws Exception{
			 return ChatUtil.getInstance().isChatEnabled(userId,userName);
		}
		
		public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject changeDO,String hdStateID, String hdStageID,Long loggedUserID, Long userID) throws Exception {
			return AccessTheChange.getInstance().getUIPermissionsForChange(changeDO,hdStateID, hdStageID,loggedUserID, userID);
		}

		public Long getChangeStageID(String stageID) throws Exception {
			return AccessTheChange.getInstance().getStageId(stageID);
		}

		public boolean isSuperUserInChange(String loginUserID, String changeID) throws Exception {
			return AccessTheChange.getInstance().isSuperUser(loginUserID, changeID);
		}
		public Criteria getShareRequestCriteria(Long userID, String joinTableAlias)throws Exception
		{
			return WorkOrderUtil.getInstance().getShareRequestCriteria(userID, joinTableAlias);
		}
		
		public void handleGroupDeletion(Long deletedGroupID) throws Exception
		{
			QueueUtil.getInstance().handleGroupDeletion(deletedGroupID);
		}
		public Boolean isTrashRequest(Long workOrderID) throws Exception
		{
			return WorkOrderUtil.getInstance().isTrashRequest(workOrderID);
		}

	public Boolean checkTrash(Long workOrderID) throws Exception
	{
		return WorkOrderUtil.getInstance().checkTrash(workOrderID);
	}
	
	public Boolean isDetailAvailable(String tableAlias, Long loginUserID) throws Exception {
		return ProblemAndChangeUtil.getInstance().isDetailAvailable(tableAlias, loginUserID);
	}
	
	public int removeExpiredChatMemoryMessages(Long time) throws Exception
	{
		return ChatUtil.getInstance().removeExpiredChatMemoryMessages(time);
	}
	public boolean isAutoReqCreateEnabled() throws Exception
	{
		return ChatUtil.getInstance().getIsAutoReqCreateEnabled();
	
	}
	public Boolean showChangePW( HttpServletRequest request) throws Exception {
		return HeaderUtil.getInstance().showChangePW( request);
	}
	public void updateZRAdditionalFields(String columnName, String columnAlias, String moduleName, boolean isSDAdvanced, String dataType, String zrColumn) throws Exception {
        WorkOrderUtil.getInstance().updateZRAdditionalFields(columnName, columnAlias, moduleName, isSDAdvanced, dataType, zrColumn); 
	}

	public Long addWorkOrderNotes(Long woID, String notesDescription, Long addedBy, String menuId,String notifyTechnician, DataObject woDo, Boolean isLoginAgentReqOwner)throws Exception
	{
		return WorkOrderUtil.getInstance().addNotes(woID, notesDescription, addedBy, menuId,notifyTechnician, woDo, isLoginAgentReqOwner);
	}

	public Boolean checkUserAccessPersmission(Long woID) throws Exception{
		return WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
	}
	public Long[] getAssociatedCIIDs(Long woId) throws Exception
	{
		return WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woId);
		
	}
	
	 public Long getParentWOId(Long chatId) throws Exception {
			return ConversationUtil.getInstance().getParentWoId(chatId);
	 }
	 public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {
	 	ChatUtil.getInstance().updateChatNotifCount(fromUserId, toUserId, chatId);
	 }
	public boolean isSDPChatEnabled() throws Exception{
		return ChatUtil.getInstance().getIsSDPChatEnabled();
	}
	public String createJSONFile(String moduleName, JSONObject entityObj, JSONObject diffObj, HashMap additionalDetails)throws Exception {
		return ActionExecutionUtil.getInstance().createJSONFile(moduleName, entityObj, diffObj, additionalDetails);
	}
	public ActionInterface getActionInterface(String callbackFunction) throws Exception{
		return ActionExecutionUtil.getInstance().getActionInterface(callbackFunction);
	}
	public Boolean validateRequestUserField(DataObject requestUserDO, Field referringField, Long parentID) throws Exception
	{
		return WorkOrderValidationUtil.getInstance().validateRequestUserField(requestUserDO, referringField, parentID);
	}
	
    public void resetReorderData() throws Exception
	{
	    ServiceCatalogUtil.getInstance().resetReorderData();
	}
	public boolean isNewReqChatEnabled() throws Exception{
		return ChatUtil.getInstance().getIsNewReqChatEnabled();
	}
	public HashMap getUDFFieldsForRequest() throws Exception{
		// The map is WorkOrderUtil's getUDFAliasesMap called with false.
		return WorkOrderUtil.getInstance().getUDFAliasesMap(false);
	}
	
	public SDPAPIUtil getAPIUtilInstance() {
		// Each call builds a new SDPAPIUtilExt, so callers share no instance through this method.
		return new SDPAPIUtilExt();
	}
	
	public boolean checkChangeDefaultFieldNames(String udfName) throws Exception{
		return ChangeTemplateUtil.getInstance().checkChangeDefaultFieldNames(udfName);
	}
	
	public  ArrayList getDependantTablesForPIIFields(ArrayList piiEnabledColumnIds){
		return PIIServiceDeskUtil.getInstance().getDependantTablesForPIIFields(piiEnabledColumnIds);
	}
	
	  public JSONArray getPIIFieldsJSONArray(String module,DataObject dObj,SDResourceBundle rb,String usage) throws Exception{
		 return PIIServiceDeskUtil.getInstance().getPIIFieldsJSONArray(module,dObj, rb, usage);
	 }
	public  HashMap getPIIFieldsInfo() throws Exception{
		return PIIServiceDeskUtil.getInstance().getPIIFieldsInfo();
	} 
		
	public  DataObject getPIIFieldsDataObject(String tableName,ArrayList piiFieldIds) throws Exception{
		return PIIServiceDeskUtil.getInstance().getPIIFieldsDataObject(tableName,piiFieldIds);
	}
	
	public  boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap tableIDs) {
		return PIIServiceDeskUtil.getInstance().updateAndPersistPIIToDeleteStatus(tableName,tableIDs);
	}
	
	 public  JSONObject getJSONObjectForModule(JSONArray fieldAndProperties,String module) throws Exception {
		return PIIServiceDeskUtil.getInstance().getJSONObjectForModule(fieldAndProperties,module);
	}

	public Long getParentArchivedRequest(Long requestId) throws Exception {
		return SDArchiveWOUtil.getInstance().getParentArchivedRequest(requestId);
	}

	public Long getMergedArchivedRequest(Long requestId) throws Exception {
		return SDArchiveWOUtil.getInstance().getMergedArchivedRequest(requestId);
	}

	public Boolean isTechnicianOnline(Long sdUserID, String isAdmin) {
		return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(sdUserID, isAdmin);
	}

	public JSONObject deleteServiceCategories(String[] serviceCategories, boolean isDraft) {
		return ServiceDefUtil.getInstance().deleteServiceCategories(serviceCategories, isDraft);
	}

	public void handleSpecialCasesForUserMerge(Long parentUserId, Long childUserId) throws Exception {
		UserMergeServicedeskUtil.getInstance().handleSpecialCasesForUserMerge(parentUserId, childUserId);
	}

	public SelectQuery getUpdatedQueryForAttributeMerge(SelectQuery sq2) throws Exception {
		return UserMergeServicedeskUtil.getInstance().getUpdatedQueryForAttributeMerge(sq2);
	}

	public DataObject handleSDPRelatedAttributeMerge(DataObject DO1, 	DataObject DO2, Long parentId,DataObject historyDO) throws Exception {
		return UserMergeServicedeskUtil.getInstance().handleSDPRelatedAttributeMerge(DO1, DO2, parentId,historyDO);
	}

	public HashMap getExcludeColumns(String tableName) throws Exception {
		return UserMergeServicedeskUtil.getInstance().getExcludeColumns(tableName);
	}

	public HashMap getAppendColumns(String tableName) throws Exception {
		return UserMergeServicedeskUtil.getInstance().getAppendColumns(tableName);
	}
	
	public void deleteOrphanEntriesForRequester(Long childUserId) throws Exception {
		UserMergeServicedeskUtil.getInstance().deleteOrphanEntriesForRequester(childUserId);
	}

	/**
	 * The queues (support groups) the technician belongs to, as a criteria on the given table and
	 * column.
	 */
	public Criteria getQueueCriteria(Long userId, String tableName, String columnName) throws Exception {
		return HdSelectQueryUtil.getInstance().getQueueCriteria(userId, tableName, columnName);
	}

	public Boolean addTaskDepandencies(Long taskID, Long requestID, String taskDependecyType, Long projectID) throws Exception {
		// The dependency type is passed as text, with the task, request and project ids, to
		// TaskDependencyUtils.
		return com.adventnet.servicedesk.tasks.TaskDependencyUtils.getInstance().addTaskDepandencies(taskID, requestID, taskDependecyType, projectID);
	}

	/**
	 * An approval status name is its own resource key; the text in the user's language when the
	 * bundle holds one.
	 */
	public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception {
		// A null status gives null without touching the bundle; otherwise the bundle decides the
		// text for that key.
		return statusName == null ? null : bundle.getString(statusName);
	}

	/**
	 * For a technician who sees only his groups' records (ViewQueueReq), the problems of those
	 * groups (ProblemToQueue.QUEUEID); null when no such restriction applies.
	 */
	public Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception {
		com.adventnet.authentication.Credential cred = com.adventnet.authentication.util.AuthUtil.getUserCredential();
		// No credential means no restriction, and SDAdmin lifts it even when ViewQueueReq is also
		// held.
		if (cred == null || !cred.getRoles().contains("ViewQueueReq") || cred.getRoles().contains("SDAdmin")) {
			return null;
		}
		// The queues are looked up for the credential's own user id, not for any user passed in.
		Vector queues = com.calvodex.servicedesk.utils.TechAutoAssignUtil.getInstance().getQueueForTech(cred.getUserId());
		if (queues == null || queues.isEmpty()) {
			// A technician in no group still gets a criteria, on a null QUEUEID, rather than null,
			// which would mean no restriction at all.
			return new Criteria(com.adventnet.ds.query.Column.getColumn("ProblemToQueue", "QUEUEID"), null, QueryConstants.EQUAL);
		}
		// Otherwise the criteria takes all his queue ids, so queues 4 and 9 give QUEUEID IN (4,
		// 9).
		return new Criteria(com.adventnet.ds.query.Column.getColumn("ProblemToQueue", "QUEUEID"), queues.toArray(), QueryConstants.IN);
	}

	public ArrayList<String> getAllServiceCategoryTables() throws Exception {
		return ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
	}

	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception {
		return ServiceCatalogUtil.getInstance().getModfiedUDFDisplayNameIfHasDuplicate(tableName, columnName, displayName);
	}

	public String getResourcesSummaryForNotification(DataObject resourcesDO, Boolean showCostDetails) throws Exception {
		return com.adventnet.servicedesk.helpdesk.util.ApprovalUtil.getInstance().getResourcesSummaryForNotification(resourcesDO, showCostDetails);
	}

	/**
	 * The push client (javapns) reads its proxy from its own system properties: set from the proxy
	 * given, or cleared for none.
	 */
	@Override
	public void initApnsClient(HashMap apnsConfig) throws Exception {
		// A config with no HOST clears both proxy properties, so a proxy set by an earlier call
		// does not stay in the JVM-wide system properties.
		if (apnsConfig == null || apnsConfig.get("HOST") == null) {
			System.clearProperty("javapns.communication.proxyHost");
			System.clearProperty("javapns.communication.proxyPort");
		} else {
			// Host and port go through String.valueOf, so an Integer port 8080 is passed as
			// "8080".
			javapns.communication.ProxyManager.setProxy(String.valueOf(apnsConfig.get("HOST")), String.valueOf(apnsConfig.get("PORT")));
		}
	}

	/**
	 * The messages between the app servers of a load-balanced installation are not sent: this
	 * installation runs as one server, so no other app server answers (null).
	 */
	public JSONObject notifyToOtherAppServer(String action, String scheme, String name, int port, JSONObject parameters, String token, boolean isResponseNeeded, Long fromServerID, Long toServerID) throws Exception {
		// Only scheme, name, port and action are logged; the parameters, token and server ids are
		// not.
		java.util.logging.Logger.getLogger(AeSdpBridgeImpl.class.getName()).log(java.util.logging.Level.INFO, "Not sent to app server {0}://{1}:{2}: {3}", new Object[] {scheme, name, port, action});
		return null;
	}

	/**
	 * A server whose shared attachment folder can not be reached asks the primary to let it run
	 * on its own.
	 */
	public void changeToStandaloneIfAttachPathDown() {
		com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil lbUtil = com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil.getInstance();
		// Nothing happens while the attachment path is reachable; otherwise the primary is told,
		// with ATTACHMENT_PATH_DOWN as the reason.
		if (lbUtil.isAttachmentPathDown()) {
			lbUtil.notifyToPrimaryForStandaloneMode(com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants.ATTACHMENT_PATH_DOWN);
		}
	}

	/** See notifyToOtherAppServer: there is no other app server whose cache would follow. */
	public void notifyCacheSyncToOtherAppServer(String action, JSONObject params) {
		// Logged at FINE, so the message shows only when this logger is set to FINE or lower; the
		// same holds for the two methods below.
		java.util.logging.Logger.getLogger(AeSdpBridgeImpl.class.getName()).log(java.util.logging.Level.FINE, "No other app server to sync the cache with: {0}", action);
	}

	/** See notifyToOtherAppServer: there is no other app server whose files would follow a folder's. */
	public void registerAll(java.nio.file.Path path) {
		java.util.logging.Logger.getLogger(AeSdpBridgeImpl.class.getName()).log(java.util.logging.Level.FINE, "No other app server to sync the folder with: {0}", path);
	}

	public void addFileSyncEntryForAllSecondary(String path, String operation, boolean b, boolean c) {
		// Only the path and the operation appear in the log message.
		java.util.logging.Logger.getLogger(AeSdpBridgeImpl.class.getName()).log(java.util.logging.Level.FINE, "No secondary app server to sync {0} with: {1}", new Object[] {path, operation});
	}

	@Override
	public boolean isCollaboratorsChatEnabled() throws Exception {
		return ChatUtil.getInstance().isCollaboratorsChatEnabled();
	}

	@Override
	public void endCollaboratorsChat(Long workOrderId) throws Exception {
		ChatUtil.getInstance().endCollaboratorsChat(workOrderId);
	}

	/**
	 * The requester of a request sees its attachments whatever his roles.
	 */
	@Override
	public boolean isUSerAllowedToViewAttachment(Long userId, Long workOrderId) throws Exception {
		// Either id null gives false without a query.
		if (userId == null || workOrderId == null) {
			return false;
		}
		// Both columns must match in one WorkOrder row, so request 101 with requester 7 passes for
		// user 7 and fails for user 8.
		Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
				.and(new Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL));
		return !ResourcesUtil.getInstance().get("WorkOrder", criteria).isEmpty();
	}

	@Override
	public boolean isUserAllowedToViewEntity(String entity, Long entityId, boolean approverCheck, boolean isPublic) throws Exception {
		// Entities other than Notifications go to the three-argument overload; isPublic plays no
		// part for them.
		if (!"Notifications".equalsIgnoreCase(entity)) {
			return isUserAllowedToViewEntity(entity, entityId, approverCheck);
		}
		// A public notification is visible to anyone, without reading its row.
		if (isPublic) {
			return true;
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		DataObject notificationDO = DataAccessUtil.getInstance().get("Notification", new Criteria(com.adventnet.ds.query.Column.getColumn("Notification", "NOTIFICATIONID"), entityId, QueryConstants.EQUAL));
		// No logged-in user, or no Notification row for the id, gives false.
		if (userId == null || !notificationDO.containsTable("Notification")) {
			return false;
		}
		com.adventnet.persistence.Row notification = notificationDO.getFirstRow("Notification");
		// Long.equals is true only for a Long of the same value, so the user must be the row's
		// recipient or its sender.
		return userId.equals(notification.get("RECIPIENTID")) || userId.equals(notification.get("SENDERID"));
	}

	/**
	 * The older v2 refer entity types under the names the v2 declarations give them.
	 */
	private static String toReferEntity(String referEntityType) {
		// Only these five names are renamed, so "Helpdesk_Status" becomes "ReferEntity_Status";
		// any other name, such as "Category", passes unchanged.
		if ("Helpdesk_Status".equals(referEntityType)) {
			return "ReferEntity_Status";
		} else if ("Helpdesk_Priority".equals(referEntityType)) {
			return "ReferEntity_Priority";
		} else if ("Helpdesk_User".equals(referEntityType)) {
			return "ReferEntity_User";
		} else if ("Helpdesk_TaskType".equals(referEntityType)) {
			return "ReferEntity_TaskType";
		} else if ("Support_Group".equals(referEntityType)) {
			return "ReferEntity_SupportGroup";
		}
		return referEntityType;
	}

	public Object getReferEntityID(String name, String referEntityType) throws Exception {
		// Users are resolved by ServiceDeskUtil rather than the v2 helper; other types are renamed
		// by toReferEntity and looked up with the name as the only argument.
		if ("Helpdesk_User".equals(referEntityType)) {
			return ServiceDeskUtil.getInstance().getUserID(name);
		}
		return com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil.getInstance().getReferEntityID(toReferEntity(referEntityType), new Object[] {name});
	}

	public String getReferEntityDisplayName(Long id, String referEntityType) throws Exception {
		if ("Helpdesk_User".equals(referEntityType)) {
			return ServiceDeskUtil.getInstance().getUserName(id);
		}
		// The id is passed with Boolean.FALSE as the second lookup argument; a null display, or
		// one without "name", gives null, since optString returns the given default.
		JSONObject display = com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil.getInstance().getReferEntityDisplayJson(toReferEntity(referEntityType), new Object[] {id, Boolean.FALSE});
		return display == null ? null : display.optString("name", null);
	}

	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
		// Unlike the two methods above, Helpdesk_User is not handled on its own here;
		// toReferEntity renames it to ReferEntity_User like the other mapped types.
		return com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil.getInstance().getReferEntityAllowedValues(toReferEntity(referEntityType), apiForm);
	}

	public JSONObject fetchChangeEntityAsJson(Long changeId) throws Exception {
		// The change is fetched through the v3 API as a GET by its id.
		APIRequest changeReq = SDPAPIUtil.invokeAPICall("change", changeId, EntityOperation.GET, null, null, true, null);
		// Null when the call fails, and also when the result holds no "change" object, since
		// optJSONObject gives null for a missing key.
		return SDPAPIUtil.isAPICallSuccessfull(changeReq) ? changeReq.er.getResultJSON(EntityOperation.GET).optJSONObject("change") : null;
	}

	public String getFullPath(String entity, Long entityId) throws Exception {
		return TaskUtil.getInstance().getFullPath(entity, entityId);
	}

	public Long getApprovalIdForUser(Long requestId) throws Exception {
		return com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil.getInstance().getApprovalIdForUser(requestId);
	}

	public String getOauthCredentialIDForOpOdMigration() throws Exception {
		return com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler.getCoreConfig().getCredentialID();
	}

	/**
	 * The activities as the v3 API's ActivitiesUtil lists them.
	 */
	public ListResponse getActivityList(JSONObject params, Boolean isRequestFromClient) throws Exception {
		return com.calvodex.sdpod.v3api.utils.ActivitiesUtil.getInstance().getActivityList(params, isRequestFromClient);
	}

	/**
	 * The solution's description holds the video, as the solution's editor put it there (its data-video-id).
	 */
	public boolean validateVideoUrl(Long solutionId, Long videoId) throws Exception {
		// getRow gives null when no Solution row has the id, and the answer is then false.
		Row solution = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL)).getRow("Solution");
		String description = solution == null ? null : (String) solution.get("DESCRIPTION");
		// The match includes the closing quote, so for solution 10 and video 3 the text must hold
		// /api/v3/solutions/10/videos/3" and a link to video 31 does not count.
		return description != null && description.contains("/api/v3/solutions/" + solutionId + "/videos/" + videoId + "\"");
	}

	public Long getDefaultTemplateID() throws Exception
	{
		return WOTemplateUtil.getInstance().getDefaultTemplateID();
	}

	public ArrayList<Long> getUserGroupsForUser(Long userId) throws Exception {
		return UserGroupUtil.getInstance().getUserGroupsForUser(userId);
	}

	public Object[] getUserQueueIDs(Long userId) throws Exception {
		return HdUserAdminUtil.getInstance().getUserQueueIDs(userId);
	}

	/**
	 * The user's organization roles under "orgroles", by site (RoleUtils); the roles are the
	 * user's own, so there are no default ones to hide.
	 */
	public JSONObject getOrgRolesForUserId(Long userId, boolean isHideDefault) throws Exception {
		// A new JSONObject is filled by RoleUtils for the user and returned; isHideDefault is not
		// passed on.
		return com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getOrgRolesForUserId(new JSONObject(), userId);
	}

	public boolean isMDMPKeyValid(String appUrl, String apiKey) throws Exception {
		return com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil.getInstance().isMDMPKeyValid(appUrl, apiKey);
	}

	public String testPamConnection(String appName, String appProtocol, String appServerName, Long appServerPort, String apiKey) throws Exception {
		return com.calvodex.servicedesk.integrations.PAMUtil.getInstance().testPamConnection(appName, appProtocol, appServerName, appServerPort, apiKey);
	}

	public String appendZiaParserContent(String content, String contentType) {
		// The parser text is asked for in HTML form when the content type is text/html, ignoring
		// case, and as plain text otherwise.
		String parserInfo = com.calvodex.servicedesk.mail.core.EmailCommandConfig.getEmailCommandConfig().getZiaParserInfoContentForDollarVariable("text/html".equalsIgnoreCase(contentType));
		// An empty parser text returns the content as given, even when it is null.
		if (parserInfo.isEmpty()) {
			return content;
		}
		// The parts are joined by a break that fits the type: "Hi" as text/html gives "Hi<br/>"
		// and then the parser text, and null plain content gives a newline and then the parser
		// text.
		return (content == null ? "" : content) + ("text/html".equalsIgnoreCase(contentType) ? "<br/>" : "\n") + parserInfo;
	}

	/**
	 * Whether the knowledge base is open without a login and, for a solution asked by its id (or the parent of its
	 * attachments), whether that solution is one a user who is not logged in may see.
	 */
	public Boolean solutionAuthorizationForNonLogin(Long id) throws Exception {
		// Boolean.valueOf(String) is true only for "true" in any case, so any other value, or
		// none, keeps the knowledge base closed.
		boolean open = Boolean.valueOf(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN"));
		// With no id only the global switch counts; with an id the solution must also pass
		// getNonLoginSolutions, so with the switch on, a private solution 5 gives false.
		return open && (id == null || !getNonLoginSolutions(java.util.Collections.singletonList(id)).isEmpty());
	}

	/**
	 * A user who is not logged in gets the solutions that a requester of no user group sees (public,
	 * approved, for no user group: SolutionsListViewController.applyRequesterCriteria), without the
	 * fields of SolutionConstants.NON_LOGIN_UN_ALLOWED_FIELDS; another solution asked by its id is refused.
	 */
	public void modifySolutionResultForNonLoginUser(Long id, com.calvodex.sdpod.v3api.URIParseResult uriParseResult, APIRequest apiRequest) throws Exception {
		// The result data is either one solution or an array of them; anything else, including no
		// result at all, is treated as no solutions.
		Object data = apiRequest.result == null ? null : apiRequest.result.er.getData();
		JSONObject[] solutions = data instanceof JSONObject ? new JSONObject[]{(JSONObject) data} : data instanceof JSONObject[] ? (JSONObject[]) data : new JSONObject[0];
		ArrayList<Long> ids = new ArrayList<Long>();
		for (JSONObject solution : solutions) {
			// getLong throws JSONException when a solution has no numeric id, which stops the
			// whole method.
			ids.add(solution.getLong("id"));
		}
		// With no ids the loop below does not run, so the null data object is never read.
		DataObject open = ids.isEmpty() ? null : getNonLoginSolutions(ids);
		// The loop runs backward, so removing entry i from the list response leaves the indexes of
		// entries not yet visited unchanged; with ids [4, 7, 9] and 7 refused, 9 is kept, list
		// index 1 is removed, then 4 is kept.
		for (int i = solutions.length - 1; i >= 0; i--) {
			if (open.getRow("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), ids.get(i), QueryConstants.EQUAL)) == null) {
				// A single solution that is not open is refused with SDPAPIException 4002; only a
				// list result can drop the entry and go on.
				if (!(apiRequest.result.er instanceof com.calvodex.sdpod.v3api.ListResponse)) {
					throw new com.calvodex.sdpod.v3api.SDPAPIException(4002);
				}
				((com.calvodex.sdpod.v3api.ListResponse) apiRequest.result.er).getList().remove(i);
			}
			// The listed fields are removed from every solution visited, including one just
			// dropped from the list.
			for (String field : com.calvodex.servicedesk.kbase.util.SolutionConstants.NON_LOGIN_UN_ALLOWED_FIELDS) {
				solutions[i].remove(field);
			}
		}
	}
	/** The solutions of the ids that a requester of no user group sees: public, approved, for no user group. */
	private DataObject getNonLoginSolutions(java.util.List<Long> ids) throws Exception {
		// Solution is joined in only for its STATUSID; the other conditions are on SolutionInfo.
		SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("SolutionInfo"));
		query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
		query.addJoin(new com.adventnet.ds.query.Join("SolutionInfo", "Solution", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		// All four conditions must hold; the approved status id is looked up by name on each call.
		query.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), ids.toArray(new Long[0]), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Solution", "STATUSID"), SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"), QueryConstants.EQUAL)));
		// The result holds the SolutionInfo rows of the matching ids; callers test it for
		// emptiness or look up one SOLUTIONID in it.
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
	}
}
