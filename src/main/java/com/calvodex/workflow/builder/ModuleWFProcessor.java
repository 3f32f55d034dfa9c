/*
 * Defines the calls a workflow engine makes on a module's records, and a static factory that picks
 * the implementation by entity name. Defaults supply a two-argument failure-history call, plain
 * XPath evaluation and no notification attachments.
 */
package com.calvodex.workflow.builder;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ModuleWFProcessor 
{
	/**
	 * "change" and "release" map to their shared instances, and any other name returns null; a
	 * null name throws NullPointerException at equals.
	 */
	static ModuleWFProcessor getModuleProcessorInstance(String entityName)
	{
		if(entityName.equals("change"))
		{
			return ChangeWFProcessor.getInstance();
		}
		else if(entityName.equals("release"))
		{
			return ReleaseWFProcessor.getInstance();
		}	
		return null;
	}
	public void afterStatusUpdate(EntityBeanObject moduleBean, Long statusOfNextStage) throws Exception;
	public void handleHistoryOnFailure(Long entityId, String message, String errorCode, String cause, String field) throws Exception;
	public default void handleHistoryOnFailure(Long entityId, String message) throws Exception
	{
		// The message already tells the failure's error code, cause and field.
		handleHistoryOnFailure(entityId, message, null, null, null);
	}
	/**
	 * The implementations return "stmt" and "approval" keys, or null on the first call for an
	 * entity.
	 */
	public HashMap<String, Long> getCurrentStatementAndApprovalIdFromDB(Long entityId, Long statementId, Long approvalId) throws Exception;
	public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception;
	public Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception;
	public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception;
	public JSONArray getCABMembers(Long entityId) throws Exception;
	public void sendMail(EntityBeanObject moduleBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception;
	/**
	 * Plain XPath evaluation over the bean; the change implementation calls this and then adds its
	 * fallback.
	 */
	public default JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception
	{
		return XPathEvaluator.evaluate(moduleBean, xpath);
	}
	public boolean sendAutomaticRecoMailOrNot() throws Exception;
	/**
	 * Null means no attachments are added to the notification.
	 */
	public default JSONArray getAttachmentsForNotification(EntityBeanObject moduleBean, String notificationType) throws Exception
	{
		return null;
	}
	public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception;
}
