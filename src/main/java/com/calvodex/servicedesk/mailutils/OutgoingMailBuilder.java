/*
 * Collects the values of an outgoing mail through chained setters, each of which stores its
 * argument and returns this builder. It then hands itself to the OutgoingMail constructor, which
 * copies the fields. The fields are package-private so that constructor can read them directly.
 * build, buildWithAttachments and buildForNotification all end in that constructor, so the
 * notification type, Message-ID, created time and sender reach the mail only if they are set
 * before the call. instanceId is taken from MailUtilities when the builder is created and has no
 * setter.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Use <<<new OutgoingMailBuilder().*build()>>> always not the constructor of OutgoingMail
 * @see OutgoingMail 
 */
public class OutgoingMailBuilder {

	String sender = null;
	String toAddress = null;
	String ccAddress = null;
	String bccAddress = null;
	ArrayList<Long> attachmentIds = null;
	String title = null;
	String description = null;
	String contentType = null;
	String[] fileAttachments = null;
	Long userId = null;
	Long queueId = null;
	String inReplyTo = null;
	String reportTitle = null;
	String module = null;
	Long moduleId = null;
	boolean sendPartial = false;
	boolean systemNotification = false;
	/**
	 * Read once per builder; since there is no setter, every mail built from this builder carries
	 * this value.
	 */
	String instanceId =MailUtilities.getInstance().getInstanceIdHeaderValue();
	HashMap inlineAttachments = null;
	ByteArrayOutputStream attachmentDataSource = null;
	String attachmentDataSourceType = null;
	boolean hasBase64Inline =false;
	
	public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments)
	{
		this.inlineAttachments = inlineAttachments;
		return this;
	}
	public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
		this.systemNotification = systemNotification;
		return this;
	}

	public OutgoingMailBuilder setToAddress(String toAddress) {
		this.toAddress = toAddress;
		return this;
	}

	public OutgoingMailBuilder setSender(String sender) {
		this.sender = sender;
		return this;
	}

	public OutgoingMailBuilder setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
		return this;
	}

	public OutgoingMailBuilder setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
		return this;
	}

	public OutgoingMailBuilder setAttachmentIds(ArrayList<Long> attachmentIds) {
		this.attachmentIds = attachmentIds;
		return this;
	}

	public OutgoingMailBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public OutgoingMailBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public OutgoingMailBuilder setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public OutgoingMailBuilder setFileAttachments(String[] fileAttachments) {
		this.fileAttachments = fileAttachments;
		return this;
	}

	public OutgoingMailBuilder setUserId(Long userId) {
		this.userId = userId;
		return this;
	}

	public OutgoingMailBuilder setQueueId(Long queueId) {
		this.queueId = queueId;
		return this;
	}

	public OutgoingMailBuilder setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
		return this;
	}
	public OutgoingMailBuilder setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
		return this;
	}
	public OutgoingMailBuilder setModule(String module) {
		this.module = module;
		return this;
	}
	public OutgoingMailBuilder setModuleId(Long moduleId) {
		this.moduleId = moduleId;
		return this;
	}
	public OutgoingMailBuilder setSendPartial(boolean sendPartial) {
		this.sendPartial = sendPartial;
		return this;
	}
	
	/**
	 * Setting a stream makes the built mail wrap it into its report lists, with whatever
	 * reportTitle holds at build time as its title.
	 */
	public OutgoingMailBuilder setAttachmentDataSource(ByteArrayOutputStream dataSource) {
		this.attachmentDataSource = dataSource;
		return this;
	}
	public OutgoingMailBuilder setAttachmentDataSourceType(String attachmentDataSourceType) {
		this.attachmentDataSourceType = attachmentDataSourceType;
		return this;
	}

	/**
	 * Stores into hasBase64Inline; the setter's name differs from the field's.
	 */
	public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64Inline) {
		this.hasBase64Inline = hasBase64Inline;
		return this;
	}

	/**
	 * Never use the OutgoingMail constructor directly instead use <<<new OutgoingMailBuilder().*build()>>>
	 * @return the built mail
	 */
	/**
	 * The mail with the files of those paths attached.
	 */
	public OutgoingMail buildWithAttachments(String[] fileAttachments) {
		// Replaces any array given earlier to setFileAttachments. The builder keeps the array, so
		// a later build from the same builder carries the same files.
		return setFileAttachments(fileAttachments).build();
	}

	/**
	 * Each call makes a new OutgoingMail, but mails built from one builder share its list, array,
	 * map and stream references.
	 */
	public OutgoingMail build() {
		return new OutgoingMail(this);
	}

	/**
	 * These are declared after the methods, yet like all fields they hold their defaults before
	 * any method runs.
	 */
	String notificationType = null;
	String messageId = null;
	Long createdTime = null;
	Long senderId = null;

	/** The type the sent mail is recorded under in the notifications (as "REQREPLY"). */
	public OutgoingMailBuilder setNotificationType(String notificationType) {
		this.notificationType = notificationType;
		return this;
	}

	/** The Message-ID the mail was sent with. */
	public OutgoingMailBuilder setMessageId(String messageId) {
		this.messageId = messageId;
		return this;
	}

	/**
	 * Takes a primitive that is autoboxed into the Long field; createdTime stays null unless this
	 * is called.
	 */
	public OutgoingMailBuilder setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
		return this;
	}

	/** The user the mail is recorded as sent by. */
	public OutgoingMailBuilder setSenderId(Long senderId) {
		this.senderId = senderId;
		return this;
	}

	/**
	 * The mail with what its notification record needs (its type, and once sent its Message-ID,
	 * time and sender).
	 */
	public OutgoingMail buildForNotification() {
		// Makes the same constructor call as build, so the notification fields reach the mail on
		// either path.
		return new OutgoingMail(this);
	}
}
