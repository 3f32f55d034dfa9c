/*
 * Helpers for comments on tasks, projects and milestones: posting a task comment through the v3
 * API, routing placeholder parsing and mention checks to the task, project or milestone utility by
 * entity name, sending mail and technician-space notifications, reading the newest comment, and
 * building the variable map for notification templates. Entity names that merely contain "task"
 * are routed to task handling, while "project" and "milestone" must match exactly; other names
 * fall through to a neutral default. Several methods build an API path with TaskUtil.getFullPath
 * and resolve it to a NavigationInfo before calling SDPAPIUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CommentUtil {

	private static CommentUtil commentUtil = null;

	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static CommentUtil getInstance() {
		if (commentUtil == null) {
			commentUtil = new CommentUtil();
		}
		return commentUtil;
	}

	/**
	 * Builds the API path from the form's module: "milestone" gives
	 * /projects/{projectid}/milestones/{assocentity}/tasks/{taskId}, "general" gives
	 * tasks/{taskId}, and any other module gets an "s" appended, so "project" gives
	 * /projects/{assocentity}/tasks/{taskId}.
	 */
	public void addTaskComment(TaskDetailsForm taskDetailsForm,
			Long taskId) throws Exception {
		String comment = taskDetailsForm.getComments();
		String module = taskDetailsForm.getModule();
		String taskLink = "";
		if (module != null) {
			if (module.equals("milestone")) {
				taskLink = "/projects/"+ taskDetailsForm.getProjectid() +"/milestones/"+taskDetailsForm.getAssocentity()+"/tasks/"+taskId;
			} else if(module.equals("general")) {
				taskLink = "tasks/"+taskId;
			}else{
				taskLink = "/"+module+"s/"+taskDetailsForm.getAssocentity()+"/tasks/"+taskId;
			}
		}

		// The suffix is appended even when module is null, and the path is then just "/comments".
		taskLink += "/comments";
		// Escapes HTML so the text shows literally, then turns line breaks into <br /> tags; a
		// null comment skips all of this.
		if(comment != null) {
			// "&" must be escaped first. Otherwise the "&" inside "&lt;" and "&gt;" would be
			// escaped again, turning "a<b" into "a&amp;lt;b".
			comment = comment.replaceAll("&", "&amp;");
			comment = comment.replaceAll("<", "&lt;");
			comment = comment.replaceAll(">", "&gt;");
			// "\r\n" comes first in the alternation so a Windows break becomes one tag: "a\r\nb"
			// turns into "a<br />b" with no stray carriage return.
			comment = comment.replaceAll("(\r\n|\n)", "<br />");
		}
		// With org.json, putting a null content removes the key, so a null comment is sent as an
		// empty object.
		SDPAPIUtil.invokeAPICall("comment", null, EntityOperation.ADD, new JSONObject().put("content", comment) ,
				APIFrameworkUtil.getNavigationInfo(taskLink), true, null);

	}

	/**
	 * Any name containing "task" goes to TaskUtil; an unknown entity gets the comment back
	 * unchanged.
	 */
	public String parsePlaceholders(String entity, Long entityId, String comment,List<Long> mentions,List placeholder) throws Exception {
		if (entity.contains("task")) {
			return TaskUtil.getInstance().parsePlaceholders(comment, entityId, mentions,placeholder);
		} else if (entity.equals("project")) {
			return ProjectUtil.getInstance().parsePlaceholders(comment, entityId, mentions,placeholder);
		} else if (entity.equals("milestone")) {
			return MileStoneUtil.getInstance().parsePlaceholders(comment, entityId, mentions,placeholder);
		}
		return comment;
	}

	public List<String> getRejectedUsersList(String entity, Long entityId, Long grandParentId, List<Long> mentions) throws Exception {
		if (entity.contains("task")) {
			// The task's parent entity name comes from the navigation of its full path; when that
			// path resolves to no navigation the task is treated as "general".
			NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(TaskUtil.getInstance().getFullPath(entity, entityId));
			String parentEntity = null;
			if(navigationInfo == null ){
				parentEntity = "general";
			} else {
				parentEntity = navigationInfo.getParentEntity().getName();
			}
			return TaskUtil.getInstance().getRejectedUsersList(parentEntity, entityId, grandParentId,null, mentions);
		} else if (entity.equals("project")) {
			return ProjectUtil.getInstance().getRejectedUsersList(entityId, mentions);
		} else if (entity.equals("milestone")) {
			// Milestone mentions are checked against the milestone's project and owner, both read
			// from the stored milestone details.
			MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(entityId);
			Long ownerId = milestoneForm.getOwnerid();
			return MileStoneUtil.getInstance().getRejectedUsers(milestoneForm.getProjectid(), ownerId, mentions);
		}
		// Unknown entities reject nobody.
		return new ArrayList<>();
	}

	/**
	 * Collects mention and reply notification rows in one DataObject and writes it only if at
	 * least one per-user row was added.
	 */
	public void sendTechSpaceNotification(NavigationInfo navigationInfo, CommentBean bean) throws Exception {
		String entity = navigationInfo.getParentEntity().getName();

		// Names ending in "_task" collapse to "task", so the event type becomes
		// "task-comment-mention" or "task-comment-reply" and the label "Task".
		if (entity.endsWith("_task")) {
			entity = "task";
		}
		Long projectId = navigationInfo.getParentId();

		List<Long> mentions = bean.getMentions();
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		Row dnr;
		DataObject dynamicNotificationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();

		// A mention header row is added whenever the list is non-null, even if empty, but only
		// mentioned users passing isTechnicianCheck get a user row linked by
		// DYNAMICNOTIFICATIONID.
		if (mentions != null) {
			dnr = TechnicianSpaceUtil.getDynamicNotificationRow(projectId, StringUtils.capitalize(entity),
					System.currentTimeMillis(), entity+"-comment-mention", userId);
			dynamicNotificationDO.addRow(dnr);
			for(Long user : mentions) {
				if (ServiceDeskUtil.getInstance().isTechnicianCheck(user)) {
					dynamicNotificationDO.addRow(TechnicianSpaceUtil.getUserNotificationRow(dnr.get("DYNAMICNOTIFICATIONID"), user, false));
				}
			}
		}

		// A reply notice goes only to the parent comment's owner, and only when that owner is a
		// technician.
		if (bean.getParentBean() != null && ServiceDeskUtil.getInstance().isTechnicianCheck(bean.getParentBean().getCommentOwner())) {
			dnr = TechnicianSpaceUtil.getDynamicNotificationRow(projectId, StringUtils.capitalize(entity), System.currentTimeMillis(), entity+"-comment-reply", userId);
			dynamicNotificationDO.addRow(dnr);
			dynamicNotificationDO.addRow(TechnicianSpaceUtil.getUserNotificationRow(dnr.get("DYNAMICNOTIFICATIONID"), bean.getParentBean().getCommentOwner(), false));
		}
		// Without any UserNotifications row nothing is stored, so a mention header with no
		// technician recipients is dropped.
		if (dynamicNotificationDO.containsTable("UserNotifications")) {
			DataObject notifDos = ResourcesUtil.getInstance().add(dynamicNotificationDO);
			// The cache is refreshed only when the stored result holds DynamicNotifications rows.
			if (notifDos.containsTable("DynamicNotifications")) {
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
			}
		}
	}

	/**
	 * Regular notifications go first; an exception there stops the technician-space step.
	 */
	public void sendNotifications(CommentBean bean,NavigationInfo navigationInfo, ArrayList<String> notTypes) throws Exception {
		NotificationUtil.getInstance().sendNotification(bean,null, notTypes);
		sendTechSpaceNotification(navigationInfo, bean);
	}

	/**
	 * Returns only the text of the newest comment, or null when there is none or moduleId is null.
	 */
	public String getRecentComment(String module, Long moduleId) throws Exception {
		JSONObject recentCommentJSON = getRecentCommentAsJson(module,moduleId);
		return recentCommentJSON != null ? recentCommentJSON.optString("comment") : null;
	}

	/**
	 * Lists the module's comments newest first with a row count of 1 and reduces the first entry
	 * to id, comment (taken from content) and owner (the created_by object).
	 */
	public JSONObject getRecentCommentAsJson(String module,Long moduleId)throws Exception{
		JSONObject recentCommentJSON = null;
		if(moduleId == null) return null;
		String path = TaskUtil.getInstance().getFullPath(module, moduleId)+"/comments";
		APIFrameworkUtil.getNavigationInfo(path);
		JSONObject list_info = new JSONObject();
		list_info.put("row_count", "1");     
		list_info.put("sort_field", "created_time");             
		list_info.put("sort_order", "desc");     
		JSONObject response = SDPAPIUtil.invokeListAPICall("comment", list_info, path, ServiceDeskUtil.getInstance().getUserId(), true, true).er.getResultJSON(EntityOperation.GET);
		// An empty comments array leaves the result null.
		JSONObject recentComment = response.optJSONArray("comments").length() > 0 ? response.optJSONArray("comments").getJSONObject(0) : null;
		if(recentComment != null){
			recentCommentJSON = new JSONObject();
			recentCommentJSON.put("id", recentComment.optString("id"));
			recentCommentJSON.put("comment", recentComment.optString("content"));
			recentCommentJSON.put("owner", recentComment.optJSONObject("created_by"));
		}
		return recentCommentJSON; 
	}

	/**
	 * Fills template variables from the comment bean, its parent comment and the parent entity
	 * fetched by API; missing values become "-" through getStringValue.
	 */
	public HashMap<String, Object> getCommentValuesMapForNotification(CommentBean bean) {
		HashMap<String, Object> variables = new HashMap<>();
		try {
			variables.put("EntityId", getStringValue("parentEntityID",bean));
			variables.put("Comment", getStringValue("content",bean));
			variables.put("CommentId", getStringValue("id",bean));
			variables.put("CommentOwner", getStringValue("created_by",bean));
			variables.put("CreatedTime", getStringValue("created_time",bean));
			String url = CommonUtil.getInstance().getBaseServerURL();
			// EntityLink is set only for task, project and milestone parents; task and milestone
			// links carry the current helpdesk as PORTALID.
			if(bean.getParentEntity().contains("task")){
				variables.put("EntityLink", url+"/TaskDetails.cc?TASKID="+bean.getParentEntityId()+"&PORTALID="+MDHThreadLocal.getHelpdesk());
			} else if(bean.getParentEntity().equals("project")) {
				variables.put("EntityLink", com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().getProjectLink(bean.getParentEntityId()));
			} else if(bean.getParentEntity().equals("milestone")) {
				variables.put("EntityLink", url+"/MileStoneAction.do?&submitaction=ViewMileStone&milestoneid="+bean.getParentEntityId()+"&PORTALID="+MDHThreadLocal.getHelpdesk());
			}
			String path = null;
			NavigationInfo navigationInfo = null;
			// Task parents are reported as "task" and their path is built from "task", other
			// entities under their own name.
			if(bean.getParentEntity().contains("task")){
				variables.put("Entity", "task");
				path = TaskUtil.getInstance().getFullPath("task",bean.getParentEntityId());
				navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
			} else {
				variables.put("Entity", bean.getParentEntity());
				path = TaskUtil.getInstance().getFullPath(bean.getParentEntity(),bean.getParentEntityId());
				navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
			}
			EntityBeanObject response = (EntityBeanObject) SDPAPIUtil
			.invokeGetAPI(bean.getParentEntity(),bean.getParentEntityId(), path, null, true, true, false,null).er.getData();
			variables.put("EntityOwner", getStringValue("owner",response));
			variables.put("EntityTitle", getStringValue("title",response));
			variables.put("ParentComment", getStringValue("content",bean.getParentBean()));
			variables.put("ParentCommentId", getStringValue("id",bean.getParentBean()));
			variables.put("ParentCommentOwner", getStringValue("created_by",bean.getParentBean()));
			variables.put("ParentEntity", navigationInfo != null ? navigationInfo.getParentEntity().getName() : "-");
			// The parent title is read from the nested object named after the navigation's parent
			// entity inside the fetched entity.
			variables.put("ParentEntityTitle", navigationInfo != null ? getStringValue("title",response.optJSONObject(navigationInfo.getParentEntity().getName())) : "-");

		} catch(Exception e){
			// A failure is only printed, so callers can receive a map holding just the entries put
			// before it.
			e.printStackTrace();
		}
		return variables;
	}

	/**
	 * Maps a field to display text: owner and created_by give the nested name, names ending in
	 * "_time" give the nested display_value, others their string form. A null object, a missing
	 * key or JSON null (JSONObject.NULL.equals treats null as equal) gives "-", as does any
	 * exception.
	 */
	public String getStringValue(String variable,JSONObject commentBean){
		try{
			if (commentBean == null || JSONObject.NULL.equals(commentBean.opt(variable))) {
				return "-";
			}
			if (variable.equals("owner")||variable.equals("created_by")){
				return commentBean.getJSONObject(variable).get("name").toString();
			} else if (variable.endsWith("_time")){
				return commentBean.getJSONObject(variable).get("display_value").toString();
			} else {
				return commentBean.optString(variable);
			}
		} catch(Exception e){
			e.printStackTrace();
			return "-";
		}
	}
	/**
	 * Counts TaskToComment rows for the task id; a query failure is printed and reported as false.
	 */
	public boolean hasTaskComment(Long taskID){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToComment"));
			selectQuery.addSelectColumn(Column.getColumn("TaskToComment", "COMMENTID").count());
			selectQuery.setCriteria(new Criteria(Column.getColumn("TaskToComment", "TASKID"), taskID, QueryConstants.EQUAL));
			return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

}
