/*
 * Adds service-desk entries to the lookup maps that the parent APIDeclarationsUtil builds:
 * reference-entity name-to-ID resolvers, reference-entity display-JSON builders, entity validation
 * tables and criteria, unique-value checks and list-view-to-module names. Each public getter first
 * takes the map returned by the matching super method, puts its own entries into it and returns
 * that same map, so parent entries survive unless a key here matches one of them. Within one
 * getter, a later put with a key already used replaces the earlier value. The class is a lazily
 * created singleton reached through getInstance, and it keeps no state besides that instance.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.change.api.ChangeAPI;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project_template.util.MilestoneTemplateUtil;
import com.calvodex.servicedesk.project_template.util.ProjectTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.setup.util.LevelUtil;
import com.calvodex.servicedesk.setup.util.ModeUtil;
import com.calvodex.servicedesk.setup.util.PriorityUtil;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.setup.util.UrgencyUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.Map;

import org.json.JSONObject;

public class SDPAPIDeclarationsUtil extends APIDeclarationsUtil implements APIDeclarationsInterface {

	/**
	 * Holds the single shared instance; it stays null until the first getInstance call creates it.
	 */
	private static SDPAPIDeclarationsUtil declUtil = null;

	/**
	 * Protected rather than private, so subclasses can still be constructed; callers outside the
	 * package hierarchy go through getInstance.
	 */
	protected SDPAPIDeclarationsUtil() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot both see null and create two instances;
	 * after the first call every caller gets the same object.
	 */
	public static synchronized SDPAPIDeclarationsUtil getInstance() {
		if (declUtil == null) {
			declUtil = new SDPAPIDeclarationsUtil();
		}
		return declUtil;
	}

	/**
	 * Each value is an Object array of four parts: the helper singleton, the name of one of its
	 * methods, a string that is "name" or empty, and a Class array of parameter types. Entries
	 * whose third part is "name" list String first in their parameter types. The entries with an
	 * empty third part start their parameter list with JSONObject instead.
	 */
	public Map getReferEntityNameToIDMap() throws Exception {
		// Entries are added to the parent's map, not to a new one, so parent keys stay available
		// unless a put below uses the same key.
		Map nameToIDMap = super.getReferEntityNameToIDMap();
		// Status, Priority, Urgency, Mode, Level, request type and closure code pair String with a
		// Long in their parameter types. TaskType, SupportGroup and most of the project and
		// solution entries take a String alone.
		nameToIDMap.put("ReferEntity_Status", new Object[] {StatusUtil.getInstance(), "getStatusID", "name",
				new Class[] {String.class, Long.class}});
		nameToIDMap.put("ReferEntity_Priority", new Object[] {PriorityUtil.getInstance(), "getPriorityId", "name",
				new Class[] {String.class, Long.class}});
		nameToIDMap.put("ReferEntity_TaskType",
				new Object[] {ProjectConfigUtil.getInstance(), "getTaskTypeID", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_Urgency", new Object[] {UrgencyUtil.getInstance(), "getUrgencyId", "name",
				new Class[] {String.class, Long.class}});
		// Category, subcategory and item form a chain whose parameter lists grow by one Long at
		// each level. Category takes JSONObject plus one Long, subcategory takes JSONObject plus
		// two, and item takes JSONObject plus three.
		nameToIDMap.put(
				"ReferEntity_Category",
				new Object[] {CSIUtil.getInstance(), "validateAndGetCategoryIdForAPI", "",
						new Class[] {JSONObject.class, Long.class}});
		nameToIDMap.put(
				"ReferEntity_Subcategory",
				new Object[] {CSIUtil.getInstance(), "validateAndGetSubCategoryIdForAPI", "", new Class[] {
						JSONObject.class, Long.class, Long.class}});
		nameToIDMap.put(
				"ReferEntity_Item",
				new Object[] {CSIUtil.getInstance(), "validateAndGetItemIdForAPI", "", new Class[] {JSONObject.class,
						Long.class, Long.class, Long.class}});
		// The same growth holds for site group (JSONObject plus two Longs) and site group
		// technician (JSONObject plus three Longs).
		nameToIDMap.put(
				"ReferEntity_Site_Group",
				new Object[] {QueueUtil.getInstance(), "validateAndGetGroupIdForAPI", "",
						new Class[] {JSONObject.class, Long.class, Long.class}});
		nameToIDMap.put(
				"ReferEntity_Site_Group_Technician",
				new Object[] {HdUserAdminUtil.getInstance(), "validateAndGetTechIdForAPI", "", new Class[] {
						JSONObject.class, Long.class, Long.class, Long.class}});
		nameToIDMap.put("ReferEntity_techAvailabilityStatus", new Object[] {TechnicianAvailabilityUtil.getInstance(),
				"getTechAvailabilityStatusID", "name", new Class[] {String.class}});

		nameToIDMap.put("ReferEntity_SupportGroup",
				new Object[] {GroupUtil.getInstance(), "getSupportGroupID", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_UserGroup",
				new Object[] {UserGroupUtil.getInstance(), "getUserGroupID", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_SolutionTopic", new Object[] {TopicUtil.getInstance(), "getTopicIDFromName",
				"name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_SolutionStatus", new Object[] {SolutionDetailsUtil.getInstance(),
				"getSolutionStatusID", "name", new Class[] {String.class}});
		nameToIDMap
				.put("ReferEntity_SolutionOwner", new Object[] {SolutionDetailsUtil.getInstance(),
						"getSolutionOwnerIdByName", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_ProjectType",
				new Object[] {ProjectConfigUtil.getInstance(), "getProjectTypeID", "name", new Class[] {String.class}});
		// The key is spelled ReferEntity_ProjecRole, and the display map uses that same spelling.
		// Both keys must stay identical for the name lookup and the display lookup to refer to one
		// entity.
		nameToIDMap.put("ReferEntity_ProjecRole",
				new Object[] {ProjectConfigUtil.getInstance(), "getProjectRoleID", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_ProjectStatus",
				new Object[] {ProjectConfigUtil.getInstance(), "getProjectStatusID", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_Project_Template", new Object[] {ProjectTemplateUtil.getInstance(),
				"getProjectTemplateId", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_Department",
				new Object[] {CommonUtil.getInstance(), "getDepartmentID", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_Request_Template",
				new Object[] {WOTemplateUtil.getInstance(), "getRequestTemplateId", "name", new Class[] {
						String.class, Long.class}});

		nameToIDMap.put("ReferEntity_ServicesAffected",
				new Object[] {ServiceDefUtil.getInstance(), "getServicesId", "name",
						new Class[] {String.class, Long.class}});
		nameToIDMap.put("ReferEntity_Assets",
				new Object[] {CMDBUtil.getInstance(), "getCIIDForAsset", "name", new Class[] {String.class}});
		nameToIDMap.put("ReferEntity_Mode",
				new Object[] {ModeUtil.getInstance(), "getModeId", "name", new Class[] {String.class, Long.class}});
		nameToIDMap.put("ReferEntity_Level",
				new Object[] {LevelUtil.getInstance(), "getLevelId", "name", new Class[] {String.class, Long.class}});

		nameToIDMap.put("ReferEntity_requesttype", new Object[] {WorkOrderOperationUtil.getInstance(),
				"getRequestTypeId", "name", new Class[] {String.class, Long.class}});
		nameToIDMap.put("ReferEntity_RequestClosureCode", new Object[] {WorkOrderOperationUtil.getInstance(),
				"getRequestClosureCodeID", "name", new Class[] {String.class, Long.class}});
		// The requester resolver, like the other validateAndGet entries, has an empty third
		// element and a JSONObject first parameter.
		nameToIDMap.put(
				"ReferEntity_RequestUser",
				new Object[] {HdUserAdminUtil.getInstance(), "validateAndGetRequesterIdForAPI", "",
						new Class[] {JSONObject.class, Long.class}});
		nameToIDMap.put("ReferEntity_OrgRoles",
				new Object[] {RoleUtils.getInstance(), "getOrgRoleId", "name", new Class[] {String.class}});

		// This key comes from SDPAPIFieldTypeConstants rather than a literal. Its resolver takes
		// only a JSONObject, with no extra Long.
		nameToIDMap
				.put(SDPAPIFieldTypeConstants.REQUEST_APPROVERS, new Object[] { ServiceTemplateUtil.getInstance(),
						"validateAndGetApproverIdForAPI", "", new Class[] { JSONObject.class } });

		return nameToIDMap;
	}

	/**
	 * Each value is an Object array of three parts: the helper singleton, a method name and a
	 * Class array whose first type is Long. Entries that list Boolean as a second type sit beside
	 * entries that take only Long.
	 */
	public Map getReferEntityDisplayJsonMap() throws Exception {
		Map displayJsonMap = super.getReferEntityDisplayJsonMap();
		// The technician display goes through UserAdminUtil, while its name-to-ID entry above uses
		// HdUserAdminUtil.
		displayJsonMap.put("ReferEntity_Site_Group_Technician", new Object[] {UserAdminUtil.getInstance(),
				"getTrimmedUserForAPI", new Class[] {Long.class, Boolean.class}});
		// Site group and SupportGroup both map to getTrimmedSupportGroupForAPI on QueueUtil with
		// the same parameter types.
		displayJsonMap.put("ReferEntity_Site_Group", new Object[] {QueueUtil.getInstance(), "getTrimmedSupportGroupForAPI",
				new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Status", new Object[] {StatusUtil.getInstance(), "getTrimmedStatusForAPI",
				new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Priority", new Object[] {PriorityUtil.getInstance(), "getTrimmedPriorityForAPI",
				new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_TaskType", new Object[] {ProjectConfigUtil.getInstance(), "getTaskTypeAsJson",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_SupportGroup", new Object[] {QueueUtil.getInstance(), "getTrimmedSupportGroupForAPI",
				new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_UserGroup", new Object[] {UserGroupUtil.getInstance(), "getUserGroupAsJson",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_SolutionTopic", new Object[] {TopicUtil.getInstance(), "getTopicAsJson",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_SolutionStatus", new Object[] {SolutionDetailsUtil.getInstance(),
				"getSolutionStatusAsJson", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_SolutionOwner", new Object[] {SolutionDetailsUtil.getInstance(),
				"getSolutionOwnerAsJson", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ProjectStatus", new Object[] {ProjectConfigUtil.getInstance(),
				"getProjectStatusJson", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ProjectType", new Object[] {ProjectConfigUtil.getInstance(), "getProjectTypeAsJson",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ProjecRole", new Object[] {ProjectConfigUtil.getInstance(), "getProjectRoleAsJson",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_techAvailabilityStatus", new Object[] {TechnicianAvailabilityUtil.getInstance(),
				"getTechAvailabilityStatusAsJson", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_Project_Template", new Object[] {ProjectTemplateUtil.getInstance(),
				"getProjectTemplateNameAsJson", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_Milestone_Template", new Object[] {MilestoneTemplateUtil.getInstance(),
				"getMilestoneTemplateTitleAsJson", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_Urgency", new Object[] {UrgencyUtil.getInstance(), "getTrimmedUrgencyForAPI",
				new Class[] {Long.class, Boolean.class}});

		displayJsonMap.put("ReferEntity_Category", new Object[] {CSIUtil.getInstance(), "getTrimmedCategoryForAPI",
				new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Subcategory", new Object[] {CSIUtil.getInstance(), "getTrimmedSubcategoryForAPI",
				new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Item", new Object[] {CSIUtil.getInstance(), "getTrimmedItemForAPI",
				new Class[] {Long.class, Boolean.class}});
		// This Department entry is replaced further down by the HdUserAdminUtil one, because that
		// later put uses the same key. The map therefore returns getDepartmentAsJSON with Long and
		// Boolean parameters.
		displayJsonMap.put("ReferEntity_Department", new Object[] {CommonUtil.getInstance(), "getDepartmentJson",
				new Class[] {Long.class}});

		displayJsonMap.put("ReferEntity_AppDetails", new Object[] {SDPAPIAssociatedApplicationsUtil.getInstance(),
				"getAssociatedAppDetailsAsJSON", new Class[] {Long.class}});

		// ChangeStage, ChangeStatus, ReasonForChange and ChangeType are each put again later with
		// ChangeAPI methods. The later puts replace these CommonUtil values, so for example
		// ReferEntity_ChangeType ends up mapped to getChangeTypeDetailsForID.
		displayJsonMap.put("ReferEntity_ChangeStage", new Object[] {CommonUtil.getInstance(), "getChangeStageJson",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeStatus", new Object[] {CommonUtil.getInstance(), "getChangeStatusJson",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ReasonForChange", new Object[] {CommonUtil.getInstance(),
				"getReasonForChangeJson", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeType", new Object[] {CommonUtil.getInstance(), "getChangeTypeJson",
				new Class[] {Long.class}});

		displayJsonMap.put("ReferEntity_Request_Template", new Object[] {WOTemplateUtil.getInstance(),
				"getTemplateNameAsJSON", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ServicesAffected", new Object[] {ServiceDefUtil.getInstance(),
				"getServicesAsJSON", new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Assets", new Object[] {CMDBUtil.getInstance(),
				"getCIJSONForAsset", new Class[] {Long.class, Boolean.class}});
		// The request SLA key has a display entry but no name-to-ID entry in this class. The same
		// is true of the milestone template, app details, approval status, the change keys and
		// worklog type.
		displayJsonMap
				.put("ReferEntity_Request_SLA", new Object[] {SLAUtil.getInstance(), "getRequestSLA",
						new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Mode", new Object[] {ModeUtil.getInstance(), "getModeAsJSON",
				new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Level", new Object[] {LevelUtil.getInstance(), "getLevelAsJSON",
				new Class[] {Long.class, Boolean.class}});

		displayJsonMap.put("ReferEntity_requesttype", new Object[] {WorkOrderOperationUtil.getInstance(),
				"getRequestTypeAsJSON", new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_RequestClosureCode", new Object[] {WorkOrderOperationUtil.getInstance(),
				"getRequestClosureCodeAsJSON", new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_ApprovalStatus", new Object[] {ApprovalUtil.getInstance(),
				"getApprovalStatusAsJSON", new Class[] {Long.class, Boolean.class}});
		// This put replaces the earlier CommonUtil Department entry for the same key.
		displayJsonMap.put("ReferEntity_Department", new Object[] {HdUserAdminUtil.getInstance(),
				"getDepartmentAsJSON", new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_RequestUser", new Object[] {HdUserAdminUtil.getInstance(),
				"getTrimmedRequesterForAPI", new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_OrgRoles", new Object[] {RoleUtils.getInstance(),
				"getTrimmedOrgRoleForAPI", new Class[] {Long.class, Boolean.class}});

		// The REQUEST_APPROVERS display entry takes Long and Boolean, while its name-to-ID
		// resolver above takes a JSONObject.
		displayJsonMap
				.put(SDPAPIFieldTypeConstants.REQUEST_APPROVERS, new Object[] { ServiceTemplateUtil.getInstance(),
						"getApproverIdForAPI", new Class[] { Long.class, Boolean.class } });

		// The ChangeAPI entries all take a single Long. Those with keys already put earlier in
		// this method overwrite the CommonUtil values.
		displayJsonMap.put("ReferEntity_ChangeRisk", new Object[] {ChangeAPI.getInstance(), "getChangeRisk",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ReasonForChange", new Object[] {ChangeAPI.getInstance(),
				"getReasonForChange", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeTemplate", new Object[] {ChangeAPI.getInstance(),
				"getChangeTemplate", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeSLA", new Object[] {ChangeAPI.getInstance(), "getChangeSLA",
				new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeWorkflow", new Object[] {ChangeAPI.getInstance(),
				"getChangeWorkflow", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeType", new Object[] {ChangeAPI.getInstance(),
				"getChangeTypeDetailsForID", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeStage", new Object[] {ChangeAPI.getInstance(),
				"getChangeStage", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_ChangeStatus", new Object[] {ChangeAPI.getInstance(),
				"getChangeStatus", new Class[] {Long.class}});

		// The worklog type display is the last entry, so nothing later in this method replaces it.
		displayJsonMap.put("ReferEntity_WorklogType", new Object[] {WorkLogUtil.getInstance(),
				"getWorklogTypeDetails", new Class[] {Long.class}});
		return displayJsonMap;
	}

	/**
	 * Each value is a String array of table name, ID column, title column and the JSON field name,
	 * which is "title" for every entry here. For example Entity_Task names TaskDetails, TASKID,
	 * TITLE and title.
	 */
	public Map getEntityValidationTableDetailsMap() throws Exception {
		Map entityToTableDetailsMap = super.getEntityValidationTableDetailsMap();
		// Entity_ALL_Request and Entity_Request share the same table details. The only difference
		// this class gives them is the extra criteria that getEntityValidationCustomCriteria
		// attaches to Entity_Request alone.
		entityToTableDetailsMap.put("Entity_ALL_Request", new String[] {"WorkOrder", "WORKORDERID", "TITLE", "title"});
		entityToTableDetailsMap.put("Entity_Request", new String[] {"WorkOrder", "WORKORDERID", "TITLE", "title"});
		entityToTableDetailsMap.put("Entity_Change", new String[] {"ChangeDetails", "CHANGEID", "TITLE", "title"});
		entityToTableDetailsMap.put("Entity_Task", new String[] {"TaskDetails", "TASKID", "TITLE", "title"});
		entityToTableDetailsMap.put("Entity_Milestone", new String[] {"MileStoneDetails", "MILESTONEID", "TITLE", "title"});
		entityToTableDetailsMap.put("Entity_Project", new String[] {"ProjectDetails", "PROJECTID", "TITLE", "title"});
		entityToTableDetailsMap.put("Entity_Problem", new String[] {"Problem", "PROBLEMID", "TITLE", "title"});
		entityToTableDetailsMap.put("Entity_Solution", new String[] {"Solution", "SOLUTIONID", "TITLE", "title"});
		// Chat uses ID as its key column, unlike the other tables, which use a table-specific ID
		// column name.
		entityToTableDetailsMap.put("Entity_Chat", new String[] {"Chat", "ID", "TITLE", "title"});

		return entityToTableDetailsMap;
	}

	/**
	 * Adds a Criteria per entity key on top of the parent's criteria map. Only Entity_Request gets
	 * one here.
	 */
	public Map getEntityValidationCustomCriteria() throws Exception {
		Map entityToCriteriaMap = super.getEntityValidationCustomCriteria();
		// The criteria compares WorkOrder.ISPARENT with Boolean true using EQUAL, so only rows
		// with ISPARENT true match. Entity_ALL_Request has no such criteria added here.
		entityToCriteriaMap.put("Entity_Request", new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),
				Boolean.valueOf(true), QueryConstants.EQUAL));
		return entityToCriteriaMap;
	}

	/**
	 * Values are String arrays of table, the column to check for duplicates, and an ID column. For
	 * example ProjectStatus checks STATUSNAME in the ProjectStatus table and pairs it with
	 * STATUSID.
	 */
	public Map getUniqueValidationTableDetailsMap() throws Exception {
		Map tableMap = super.getUniqueValidationTableDetailsMap();
		tableMap.put("ProjectRoleName", new String[] {"ProjectRoles", "ROLENAME", "ROLEID"});
		tableMap.put("TaskType", new String[] {"TaskTypeDefinition", "TASKTYPENAME", "TASKTYPEID"});
		tableMap.put("ProjectType", new String[] {"ProjectTypeDefinition", "PROJECTTYPENAME", "PROJECTTYPEID"});
		// ProjectCode and project_code are two keys with identical values, so either spelling
		// resolves to the PROJECTCODE column of ProjectDetails.
		tableMap.put("ProjectCode", new String[] {"ProjectDetails", "PROJECTCODE", "PROJECTID"});
		tableMap.put("project_code", new String[] {"ProjectDetails", "PROJECTCODE", "PROJECTID"});
		tableMap.put("ProjectStatus", new String[] {"ProjectStatus", "STATUSNAME", "STATUSID"});
		tableMap.put("SolutionTopicName", new String[] {"KB_Topics", "TOPICNAME", "TOPICID"});
		// Change and Request check TITLE in their tables and return CHANGEID and WORKORDERID
		// respectively.
		tableMap.put("Change", new String[] {"ChangeDetails", "TITLE", "CHANGEID"});
		tableMap.put("Request", new String[] {"WorkOrder", "TITLE", "WORKORDERID"});
		// This entry has only two elements, a table and a column, with no ID column, unlike every
		// other entry in this map.
		tableMap.put("ProjectFilterName", new String[] {"ProjectFilterDetails", "FILTERNAME"});
		tableMap.put("TaskTemplate", new String[] {"TaskTemplateDetails", "TEMPLATENAME", "TEMPLATEID"});
		tableMap.put("ProjectTemplate", new String[] {"ProjectTemplate", "TEMPLATENAME", "TEMPLATEID"});
		return tableMap;
	}

	/**
	 * Adds nothing. It returns the parent's map as received, so overriding it here changes no
	 * behaviour.
	 */
	public Map getEntityDisplayJsonGetterMap() throws Exception {
		Map entityDisplayJsonMap = super.getEntityDisplayJsonGetterMap();

		return entityDisplayJsonMap;
	}

	/**
	 * Maps list-view names to API module names. Three entries are added here: ShowTaskDetails to
	 * tasks, WorkLogListView to worklog and SolutionsListView to solutions.
	 */
	public Map getCCNameToModuleNameMap() throws Exception {
		Map ccToModuleMap = super.getCCNameToModuleNameMap();
		ccToModuleMap.put("ShowTaskDetails", "tasks");
		ccToModuleMap.put("WorkLogListView", "worklog");
		ccToModuleMap.put("SolutionsListView", "solutions");
		return ccToModuleMap;
	}
}
