package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What a notification's add hands from its caller to the notification listeners: where it
 * comes from (a mail, a merge, a move), who sent it, and which of the usual steps to skip.
 */
public class NotificationTransientObject {

	private Boolean canSkipNotifyBaseValidation = Boolean.FALSE;

	public Boolean getCanSkipNotifyBaseValidation() {
		return canSkipNotifyBaseValidation;
	}

	public void setCanSkipNotifyBaseValidation(Boolean canSkipNotifyBaseValidation) {
		this.canSkipNotifyBaseValidation = canSkipNotifyBaseValidation;
	}

	private Boolean forMoveRequest = Boolean.FALSE;

	public Boolean getForMoveRequest() {
		return forMoveRequest;
	}

	public void setForMoveRequest(Boolean forMoveRequest) {
		this.forMoveRequest = forMoveRequest;
	}

	private Long fromUserId;

	public Long getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(Long fromUserId) {
		this.fromUserId = fromUserId;
	}

	private String inReplyTo;

	public String getInReplyTo() {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}

	private HashMap incomingMailProperties;

	public HashMap getIncomingMailProperties() {
		return incomingMailProperties;
	}

	public void setIncomingMailProperties(Map incomingMailProperties) {
		this.incomingMailProperties = (HashMap) incomingMailProperties;
	}

	private Boolean isFromConversationMail = Boolean.FALSE;

	public Boolean getIsFromConversationMail() {
		return isFromConversationMail;
	}

	private Boolean isFromMergeRequest = Boolean.FALSE;

	public Boolean getIsFromMergeRequest() {
		return isFromMergeRequest;
	}

	private Boolean isInBoundedMail = Boolean.FALSE;

	public Boolean getIsInBoundedMail() {
		return isInBoundedMail;
	}

	public void setIsInBoundedMail(Boolean isInBoundedMail) {
		this.isInBoundedMail = isInBoundedMail;
	}

	private Boolean isModuleHistoryNeeded = Boolean.FALSE;

	public Boolean getIsModuleHistoryNeeded() {
		return isModuleHistoryNeeded;
	}

	public void setIsModuleHistoryNeeded(Boolean isModuleHistoryNeeded) {
		this.isModuleHistoryNeeded = isModuleHistoryNeeded;
	}

	private Boolean isSystemNotification = Boolean.FALSE;

	public Boolean getIsSystemNotification() {
		return isSystemNotification;
	}

	public void setIsSystemNotification(Boolean isSystemNotification) {
		this.isSystemNotification = isSystemNotification;
	}

	private Boolean isSystemUserForSender = Boolean.FALSE;

	public Boolean getIsSystemUserForSender() {
		return isSystemUserForSender;
	}

	private Boolean isTriggerCanBeInvoked = Boolean.FALSE;

	public Boolean getIsTriggerCanBeInvoked() {
		return isTriggerCanBeInvoked;
	}

	public void setIsTriggerCanBeInvoked(Boolean isTriggerCanBeInvoked) {
		this.isTriggerCanBeInvoked = isTriggerCanBeInvoked;
	}

	private String module;

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	private Long moduleId;

	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

	private Long oldDraftId;

	public Long getOldDraftId() {
		return oldDraftId;
	}

	public void setOldDraftId(Long oldDraftId) {
		this.oldDraftId = oldDraftId;
	}

	private EntityBeanObject parentBean;

	public EntityBeanObject getParentBean() {
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
	}

	private Long queueId;

	public Long getQueueId() {
		return queueId;
	}

	public void setQueueId(Long queueId) {
		this.queueId = queueId;
	}

	private Boolean reOpenFlag = Boolean.FALSE;

	public Boolean getReOpenFlag() {
		return reOpenFlag;
	}

	public void setReOpenFlag(Boolean reOpenFlag) {
		this.reOpenFlag = reOpenFlag;
	}

	private HashMap requestMailProperties;

	public HashMap getRequestMailProperties() {
		return requestMailProperties;
	}

	private Boolean skipReplaceNotificationTypes = Boolean.FALSE;

	public Boolean getSkipReplaceNotificationTypes() {
		return skipReplaceNotificationTypes;
	}

	public void setSkipReplaceNotificationTypes(Boolean skipReplaceNotificationTypes) {
		this.skipReplaceNotificationTypes = skipReplaceNotificationTypes;
	}

	/** The kind of notification this one is sent as (a survey's "survey"). */
	private String originalNotificationType;

	public void setOriginalNotificationType(String originalNotificationType) {
		this.originalNotificationType = originalNotificationType;
	}

	/** A notification stored without its recipients' details (ReleaseNotificationHandler.addRecipientDetails). */
	private Boolean skipAddRecipientDetails = Boolean.FALSE;

	public Boolean getSkipAddRecipientDetails() {
		return skipAddRecipientDetails;
	}

	public void setSkipAddRecipientDetails(Boolean skipAddRecipientDetails) {
		this.skipAddRecipientDetails = skipAddRecipientDetails;
	}

	private Boolean skipSendNotification = Boolean.FALSE;

	public Boolean getSkipSendNotification() {
		return skipSendNotification;
	}

	public void setSkipSendNotification(Boolean skipSendNotification) {
		this.skipSendNotification = skipSendNotification;
	}

	private Boolean skipSetVisibilityMode = Boolean.FALSE;

	public Boolean getSkipSetVisibilityMode() {
		return skipSetVisibilityMode;
	}

	public void setSkipSetVisibilityMode(Boolean skipSetVisibilityMode) {
		this.skipSetVisibilityMode = skipSetVisibilityMode;
	}


	/** Why a mail's conversation went to its record (the MailThreadedReason: subject, reply, reference). */
	private String threadedReason;

	public void setThreaded_reason(String threadedReason) {
		this.threadedReason = threadedReason;
	}
}
