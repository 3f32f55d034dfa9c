/*
 * Implements the bridge interface mostly by forwarding each call to a singleton helper, fetched
 * with getInstance() on every call; the class keeps no state of its own. Form parameters typed as
 * UDFForm or ActionForm are cast to the concrete form type the helper expects, so passing any
 * other form fails with ClassCastException. A few methods add logic of their own. The
 * solution-attachment update loads a solution, stamps the user and time on it, puts display values
 * on the request and saves it. The membership checks fetch a map, set or vector and test whether
 * the given ID is in it. CI deletion converts the incoming IDs to Long before handing them on.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {
	
	public DataObject addUserDetails(String name, String type) throws Exception {
		// Email defaults to null and the call chains into the three-argument overload.
		return addUserDetails(name, type, null);
	}
	
	public DataObject addUserDetails(String name, String type, String email) throws Exception {
		// The argument order changes here: email moves to the front, and login name, password and
		// domain default to null.
		return addUserDetails(email, name, type, null, null, null);
	}
	
	 public DataObject addUserDetails(String email, String name, String type, String givenLoginName, String givenPassword, String domainName)
			 throws Exception {
		 	// A fresh form is filled from the loose arguments and then passed to the add call.
		 	// domainName reaches both steps.
		 	RequesterDefForm reqForm = new RequesterDefForm();
		 	HdUserAdminUtil.getInstance().setRequesterDefForm(reqForm, name, email, givenLoginName, givenPassword, domainName);
			return HdUserAdminUtil.getInstance().addUserDetails(reqForm, type,domainName);
	 }
	 
	 public DataObject addUserDetails(UDFForm form, String userType) throws Exception {
		 	// The UDFForm must really be a RequesterDefForm.
		 	RequesterDefForm reqform = (RequesterDefForm) form;
			return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType);
	 }
	 
	 public DataObject addUserDetails(UDFForm form, String userType, String strDomainName) throws Exception {
		 	RequesterDefForm reqform = (RequesterDefForm) form;
			return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType, strDomainName);
	}
	 
	public DataObject addUserDetails(UDFForm form, String userType, String strDomainName, boolean isFromExporImort) throws Exception {
		 	RequesterDefForm reqform = (RequesterDefForm) form;
			// The import/export flag is forwarded unchanged to the helper.
			return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType, strDomainName, isFromExporImort);
	}
	
	 public DataObject saveUserDetails(UDFForm form, String userType) throws Exception {
		 	RequesterDefForm reqform = (RequesterDefForm) form;
			return HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType);
	 }
	 
	 public DataObject saveUserDetails(UDFForm form, String userType, String strDomainName) throws Exception {
		 	RequesterDefForm reqform = (RequesterDefForm) form;
			return HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType, strDomainName);
	}
	 
	 public DataObject saveUserDetails(UDFForm form, String userType, String strDomainName, boolean isFromExporImort) throws Exception {
		 	RequesterDefForm reqform = (RequesterDefForm) form;
			return HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType, strDomainName, isFromExporImort);
	}
	
	public boolean isServiceApprover(Long templateId) throws Exception {
		return ServiceTemplateUtil.getInstance().isServiceApprover(templateId);
	}
	
	public String getServiceTable(Long templateId) throws Exception {
		return ServiceCatalogUtil.getInstance().getServiceTable(templateId);
	}
	
	public Hashtable serviceDefinition() throws Exception {
		return SDUtil.serviceDefinition(null);
	}
	
	public Criteria getCriteria(String tableName, String condColumnName, Criteria criteria, String lookupTable, String serviceTable) throws Exception {
		return UserGroupUtil.getInstance().getCriteria( tableName, condColumnName, criteria, lookupTable, serviceTable);
	}
	
	public void addApproverDetails(Long tplsAppId,Double costLimit,Long costId,boolean reject,String extraInfo) throws Exception {
		ServiceTemplateUtil.getInstance().addApproverDetails( tplsAppId, costLimit, costId, reject, extraInfo);
	}
	
	public Long getUserDefaultProjectRole(Long userId) throws Exception {
		return HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
	}
	
	public Boolean setUserDefaultProjectRole( ActionForm form, DataObject userDO) throws Exception {
		// The ActionForm must be a RequesterDefForm.
		return HdUserAdminUtil.getInstance().setUserDefaultProjectRole((RequesterDefForm)form, userDO);
	}
	
	public String getUserDefaultProjectRoleString(Long userId) throws Exception {
		return HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId);
	}
	
	public Boolean updateProjectRoleForUsers(String ciIds[], String projRoleID) throws Exception {
		return HdUserAdminUtil.getInstance().updateProjectRoleForUsers(ciIds, projRoleID);
	}
	
	public void createEntityHistory(SDPBaseForm prevForm, SDPBaseForm presentForm, String entityFrmName, String operationName, Long userId)
			throws Exception {
		HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, entityFrmName, operationName, userId);
	}

	public SDPBaseForm getAttachmentEntityForm(Long solutionId, String entityName) throws Exception {
		return CommonUtil.getInstance().getAttachmentEntityForm(solutionId, entityName);
	}

	public void updateSolutionComments(AttachmentForm form, String operation) throws Exception {
		// The solution is loaded by the attachment's entity ID only to read its approval status
		// for the comment update.
		SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(form.getEntityID());
		SolutionCommentsUtil.getInstance().updateSolutionComments(form.getEntityID(), solForm.getApprovalStatusID(), form.getFileName(), operation);
	}

	public void updateSolutionAttachmentStatus(AttachmentForm form, String operation, SDRequestWrapper request) throws Exception {

		// The solution is loaded fresh, its modifier, update time, operation and comment are set,
		// and it is saved at the end, so the saved record reflects this attachment change.
		SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(form.getEntityID());
		// The current user ID and the clock are read again for the request attributes, so the
		// displayed time can differ by a few milliseconds from the stored update time.
		solForm.setLastModifiedBy(HdServiceDeskUtil.getInstance().getUserId());
		solForm.setUpdatedTime(System.currentTimeMillis());

		// These request attributes carry the display name and formatted time for whatever renders
		// the response.
		request.setAttribute("solUpdatedBy", CommonUtil.getInstance().getDispUserName(HdServiceDeskUtil.getInstance().getUserId()));
		request.setAttribute("solUpdatedOn", CommonUtil.getInstance().getDispTimeFromLong(System.currentTimeMillis()));
		solForm.setIsUpdateAttachmentStatus();
		solForm.setOperation(operation);
		solForm.setComment(form.getFileName());

		// The operation text is compared ignoring case. Any operation other than these two leaves
		// the has-attachments flag untouched.
		if (operation.equalsIgnoreCase("Added Attachment")) {
			solForm.setHasAttahments(Boolean.TRUE);
		}
		else if (operation.equalsIgnoreCase("Deleted Attachment") && solForm.getSolutionAttachments().size() == 0) {
			solForm.setHasAttahments(Boolean.FALSE);
		}

		// Saved only after every field above is set, so a single save carries the whole update.
		SolutionUtil.getInstance().saveSolutionDetails(solForm);
	}

	public void renameTemplateToGroupMapping(ActionForm form, DataObject queueDO_before) throws Exception {
		// The ActionForm must be a QueueDefForm.
		TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping((QueueDefForm) form, queueDO_before);
	}

	public Boolean isValidCategory(Long categoryID) throws Exception {
		Hashtable categoryMap = WorkOrderUtil.getInstance().categoryDefinition();
		// The category map is fetched before the null check, and a null ID yields false. The ID
		// must be a key of the map.
		if (categoryID != null && !categoryMap.isEmpty() && categoryMap.containsKey(categoryID)) {
			return true;
		}
		return false;

	}

	public Boolean isCSAssociated(Long categoryID, Long subcategoryID) throws Exception {
		HashSet subcategorySet = WorkOrderUtil.getInstance().getActiveSubCategoryForCategory(categoryID);
		// The subcategory counts only if it is among the active subcategories of the given
		// category.
		if (subcategorySet.contains(subcategoryID)) {
			return true;
		}
		return false;

	}

	public Boolean isSIAssociated(Long subcategoryID, Long itemcategoryID) throws Exception {
		HashSet itemSet = WorkOrderUtil.getInstance().getActiveItemForSubCategory(subcategoryID);
		// The item counts only if it is among the active items of the given subcategory.
		if (itemSet.contains(itemcategoryID)) {
			return true;
		}
		return false;
	}

	public Boolean isValidSite(Long SID) throws Exception {
		// The site is checked against the sites returned for the current user, not against all
		// sites.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Vector siteList = ServiceDeskUtil.getInstance().getSites(userId);
		if (!siteList.isEmpty() && siteList.contains(SID)) {
			return true;
		}
		return false;
	}

	public Boolean isSGRelated(Long SID, Long groupID) throws Exception {
		Hashtable gMap = QueueUtil.getInstance().getAllQueues(SID);
		// The group must be a key in the queue map returned for that site.
		if (!gMap.isEmpty() && gMap.keySet().contains(groupID)) {
			return true;
		}
		return false;
	}

	public Boolean isGTRelated(Long groupID, Long techID) throws Exception {
		// The group ID is passed as text, so a null groupID becomes the string "null".
		Hashtable techNamesTable = HdServiceDeskUtil.getInstance().getQueueTechnicians(String.valueOf(groupID));
		if (!techNamesTable.isEmpty() && techNamesTable.containsKey(techID)) {
			return true;
		}
		return false;
	}

	 public Criteria getSiteAndGroupRestrictionCriteriaForChange(String table, String technicanIdAlias) throws Exception {
		return ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(table, technicanIdAlias);
	 }

	public DataObject getChgTpltConfiguration() throws Exception {
		return ChangeTemplateUtil.getInstance().getChgTpltConfiguration();
	}
	
	public void updateUDFFieldsInChgClosureRules(DataObject addFields) throws Exception {
		AccessTheChange.getInstance().updateUDFFieldsInChgClosureRules(addFields);
	}
	
	public Long getReferEntityID(String type, String name) throws Exception {
		return CommonUtil.getInstance().getReferEntityID(type, name);
	}

	public String getReferEntityDisplayName(Long idEntity, String type) throws Exception {
		return CommonUtil.getInstance().getReferEntityDisplayName(idEntity, type);
	}
	
	public JSONArray getReferEntityAllowedValues(String type, SDPBaseForm apiForm) throws Exception{
		return CommonUtil.getInstance().getReferEntityAllowedValues(type, apiForm);
	}
	
	public void workOrderAssessment(DataObject actionDO) throws Exception {
		WOAssessmentUtil.getInstance().workOrderAssessment(actionDO);
	}

	public void updateGroupInfoAssessment(Long actionID) throws Exception {
		WOAssessmentUtil.getInstance().updateGroupInfoAssessment(actionID);
	}

	public boolean isUserAllowedToViewEntity(String entityString,Long entityId, boolean isPrivilegeChecked) throws Exception {
		return TaskScopeUtils.getInstance().userAllowedToViewEntity(entityString,entityId, isPrivilegeChecked);
	}
	
	public boolean isUserAllowedToEditEntity(String entity, Long id, boolean isAttachment) throws Exception {
		// The third argument to the helper is always false here; only isAttachment varies.
		return TaskScopeUtils.getInstance().userAllowedToEditEntity(entity, id, false, isAttachment);
	}
	
	public boolean isParentEntityExists(String entityType, Long entityID) throws Exception {
		return TaskScopeUtils.getInstance().isParentEntityExists(entityType, entityID);
	}
	
	public void updateWorkorderStatesAttachment(Long worequestId) throws Exception {
		HdAttachmentUtil.getInstance().updateWOAttachments(worequestId);
	}
	
	 public void addWorkorderAttachmentHistory(Long loginId, Long woId,String operation,String attName) throws Exception {
		 WorkOrderUtil.getInstance().addWOHistoryAndDiffForAttachment(loginId,  woId,operation,attName);
	 }
	 
	 public void updateRulesForRemovedFields(String schemaName, Long serviceTemplateId , ArrayList rulesRemoveIds) throws Exception {
		 WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(schemaName, serviceTemplateId, rulesRemoveIds);
	 }

	 /**
	  * The only method in this class that declares no checked exception.
	  */
	 public String getSuggestionsForNotification(DataObject postQueueDO) {
		 return SuggestUtil.getInstance().getSuggestionsForAckMail(postQueueDO);	 
	 }
	 
	 public DataObject getActionTriggerDO(String editedWithAction) throws Exception {
		return RequestActionExecutionUtil.getInstance().getActionTriggerDO(editedWithAction);	 
	 }
	 
	public boolean matchesRule(DataObject worequestDO, Criteria cri) throws Exception {
		return WorkOrderUtil.getInstance().matchesRule(worequestDO,cri);	 
	}
	
	public boolean checkOperationalTime(long createdTime, Long siteID, boolean checkForHoliday) throws Exception {
		return WorkOrderUtil.getInstance().checkOperationalTime(createdTime,siteID,checkForHoliday);
	}

	public String getSDPModuleBaseTable(String moduleName) throws Exception {
		return HdServiceDeskUtil.getInstance().getSDPModuleBaseTable(moduleName);
	}

	public void notifySystemError(String msg, String gkStackTrace) throws Exception {
		WorkOrderUtil.getInstance().notifySystemError(msg, gkStackTrace);
	}
	
	public void updateWOTablesOnCIDeletion(ArrayList ciIds) throws Exception {
		// For a null or empty list nothing happens, and handleDeleteCI is not called.
		if(ciIds != null && ciIds.size() > 0) {
			ArrayList<Long> ciidList = new ArrayList<Long>();
			for(Object obj : ciIds) {
				try {
					// Each element is converted through its toString. Elements that fail,
					// including null elements and non-numeric text, are skipped silently. For
					// example, ["12", 7L, "x"] becomes [12, 7].
					Long ciid = Long.parseLong(obj.toString());				
					ciidList.add(ciid);
				}
				catch(Exception ex) {}
			}
			// Can receive an empty list when every element failed to parse.
			WorkOrderToCIUtil.getInstance().handleDeleteCI(ciidList);
		}
	}
}
