/*
 * Exposes comments and their replies through the v2 API. getSubmitAction translates the API
 * operation into a comment action. The first entity input is then wrapped as a request and passed
 * to CommentUtil.commonExecute. The results come back as request attributes: StatusMessage, and
 * then either a CommentsForm for a single comment or a CommentsList for many. The field maps
 * describe both top-level comment fields and reply fields, and only the client name "id" is
 * renamed (to commentid) on the way to the server.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.comment;

import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.comment.util.CommentUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDPAPICommentsExecutor extends SDPAPIV2ModuleExecutor {

	private static MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPICommentsExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	/**
	 * A comment body is required only when creating, editing or replying. For example, "add" with
	 * the sophisticated operation "reply" resolves to addReply and so requires "comment". View,
	 * delete and list actions require nothing.
	 */
	public List<String> getMandatoryInputFields() throws Exception {
		List<String> mandatoryFields = new ArrayList<String>();
		String submitAction = getSubmitAction();
		if("addComment".equals(submitAction) || "updateComment".equals(submitAction) || "addReply".equals(submitAction)){
			mandatoryFields.add("comment");
		}
		return mandatoryFields;
	}
	
	/**
	 * Keys prefixed with "replies." type the fields inside the "replies" sub-section, which mirror
	 * the top-level comment fields and add mentions.
	 */
	@Override
	public Map<String, Object> getFieldTypeMap() throws Exception {
		Map<String, Object> attributeToType = new HashMap<String, Object>();
		attributeToType.put("comment", "String");
		attributeToType.put("created_time", "DateTime");
		attributeToType.put("created_by", "ReferEntity_User");
		attributeToType.put("projects", "Entity_Project");
		attributeToType.put("milestones", "Entity_Milestone");
		attributeToType.put("tasks", "Entity_Task");
		attributeToType.put("id", "Integer");
		attributeToType.put("replies", "Sub_Section");
		attributeToType.put("replies.mentions", "ReferEntity_User");
		attributeToType.put("replies.created_by", "ReferEntity_User");
		attributeToType.put("replies.created_time", "DateTime");
		attributeToType.put("replies.comment", "String");
		attributeToType.put("replies.id", "Integer");
		return attributeToType;
	}

	/**
	 * Translates client field names into the parameter names the server logic reads. Only "id"
	 * changes, to "commentid"; every other name passes through unchanged.
	 */
	@Override
	public Map<String, String> getClientToServerParamMappings() {
		HashMap<String, String> clientToServerParamMap = new HashMap<String, String>();
		clientToServerParamMap.put("comment", "comment");
		clientToServerParamMap.put("id", "commentid");
		clientToServerParamMap.put("mentions", "mentions");
		clientToServerParamMap.put("replies", "replies");
		clientToServerParamMap.put("projects", "projects");
		clientToServerParamMap.put("milestones", "milestones");
		clientToServerParamMap.put("tasks", "tasks");
		return clientToServerParamMap;
	}
	
	public String[] getDefaultFields() {
		String[] defaultFields = { "id", "comment", "created_by", "created_time", "projects", "milestones", "tasks","replies" };
		return defaultFields;
	}
	
	@Override
	public String getSingularModuleName() throws Exception {
		return "comment";
	}
	
	/**
	 * Lists the actions that act on one existing comment and so need an ID; adding a comment or
	 * reply, and listing comments, do not.
	 */
	public String[] getIDRequiredSubmitAction() throws Exception{
		String[] idRequiredSubmitActions = { "viewComment", "updateComment", "deleteComment" };
		return idRequiredSubmitActions;
	}

	@Override
	public String getSubmitAction() throws Exception {
		Map<Object, String> apiOperationToTaskAction = new HashMap<Object,String>();
		apiOperationToTaskAction.put("add", "addComment");
		apiOperationToTaskAction.put("GET", "viewComment");
		apiOperationToTaskAction.put("update", "updateComment");
		apiOperationToTaskAction.put("delete", "deleteComment");
		apiOperationToTaskAction.put("GET_ALL", "viewComments");
		if ("add".equals(apiForm.getOperationName()) && "reply".equals(apiForm.getSophisticatedOperation())){
			return "addReply";
		}
		return apiOperationToTaskAction.get(apiForm.getOperationName());
	}

	public Object performOperation() throws SDPAPIException, Exception {
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		invokeServerLogic(sdRequest);
		return null;
	}

	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
		// commonExecute does the work and reports back only through attributes on the wrapper.
		// That is why the status and output are read from the wrapper afterwards.
		CommentUtil.getInstance().commonExecute(sdRequest);
		apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
		CommentsForm commentsForm = (CommentsForm) sdRequest.getAttribute("CommentsForm");
		// A single CommentsForm takes precedence and is serialized using only the fields the
		// client asked for, under the entity name. Otherwise a CommentsList JSON object is added
		// as it is. If neither attribute is set, only the status is returned.
		if (commentsForm != null) {
			apiForm.addOutput(apiForm.getEntity(), commentsForm.getFormAsJson(apiForm.getFieldsRequired()));
		} else if (sdRequest.getAttribute("CommentsList") != null) {
			apiForm.addOutput((org.json.JSONObject) sdRequest.getAttribute("CommentsList"));
		}
	}

}
