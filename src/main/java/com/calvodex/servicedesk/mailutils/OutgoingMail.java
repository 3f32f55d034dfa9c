/*
 * Carries one outgoing mail: its addresses, sanitised title and description, file, inline and
 * in-memory attachments, and the data its notification record keeps. The protected constructor
 * copies every value from an OutgoingMailBuilder, passing only the title and description through
 * MailUtilities.sanitizeContent. When an in-memory attachment stream is set, the constructor also
 * builds one-element reportTitles and generatedReports lists that pair that stream with
 * reportTitle. The fields are public and not final, so readers use them directly.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Never use the constructor directly. Use Builder <<<new OutgoingMailBuilder().*build()>>>
 * @see OutgoingMailBuilder 
 */

public class OutgoingMail {
	public String sender = null;
	public String toAddress = null;
	public String ccAddress = null;
	public String title = null;
	public String description = null;
	public String contentType = null;
	public String[] fileAttachments = null;
	public Long userId = null;
	public Long queueId = null;
	public String inReplyTo = null;
	public String reportTitle = null;
	public String module = null;
	public Long moduleId = null;
	public boolean sendPartial = false;
	public boolean systemNotification = false;
	/**
	 * The constructor always overwrites this empty default with the builder's instanceId.
	 */
	public String instanceId ="";	
	public HashMap inlineAttachments = null;
	public ByteArrayOutputStream attachmentDataSource = null;
	public String attachmentDataSourceType = null;
	public boolean hasBase64Inline =false;
	// A mail whose content is not written to the mail debug log
	public boolean isSensitiveEmail = false;
	public String bccAddress = null;
	// Attachments uploaded through the API (SDeskAttachment ids)
	public ArrayList<Long> attachmentIds = null;
	// The generated reports attached, each with its title
	public ArrayList<String> reportTitles = null;
	/**
	 * Filled only when attachmentDataSource is set, as a one-element list parallel to
	 * reportTitles.
	 */
	public ArrayList<ByteArrayOutputStream> generatedReports = null;
	// What the mail's notification record keeps
	public String notificationType = null;
	public String messageId = null;
	public Long createdTime = null;
	public Long senderId = null;

        /**
         * Instance initialisers run before the constructor body, so this is ready when the
         * constructor sanitises the title.
         */
        private MailUtilities mailUtilities = MailUtilities.getInstance();
	
	protected OutgoingMail(OutgoingMailBuilder outgoingMailBuilder) {
		this.sender = outgoingMailBuilder.sender;
		this.toAddress = outgoingMailBuilder.toAddress;
		this.ccAddress = outgoingMailBuilder.ccAddress;
		this.bccAddress = outgoingMailBuilder.bccAddress;
		// References such as this list, the arrays, the map and the stream are shared with the
		// builder, so later changes made through the builder show up in this mail.
		this.attachmentIds = outgoingMailBuilder.attachmentIds;
		this.title = mailUtilities.sanitizeContent(outgoingMailBuilder.title);
		this.description = mailUtilities.sanitizeContent(outgoingMailBuilder.description);
		this.contentType = outgoingMailBuilder.contentType;
		this.fileAttachments = outgoingMailBuilder.fileAttachments;
		this.userId = outgoingMailBuilder.userId;
		this.queueId = outgoingMailBuilder.queueId;
		this.inReplyTo = outgoingMailBuilder.inReplyTo;
		this.reportTitle = outgoingMailBuilder.reportTitle;
		this.module = outgoingMailBuilder.module;
		this.moduleId = outgoingMailBuilder.moduleId;
		this.sendPartial = outgoingMailBuilder.sendPartial;
		this.systemNotification = outgoingMailBuilder.systemNotification;
		this.instanceId = outgoingMailBuilder.instanceId;
		this.inlineAttachments = outgoingMailBuilder.inlineAttachments;
		this.attachmentDataSource = outgoingMailBuilder.attachmentDataSource;
		this.attachmentDataSourceType = outgoingMailBuilder.attachmentDataSourceType;
		this.hasBase64Inline = outgoingMailBuilder.hasBase64Inline; 
		this.notificationType = outgoingMailBuilder.notificationType;
		this.messageId = outgoingMailBuilder.messageId;
		this.createdTime = outgoingMailBuilder.createdTime;
		this.senderId = outgoingMailBuilder.senderId;
		// For example, a reportTitle of Weekly with a stream gives reportTitles [Weekly] and
		// generatedReports [stream]. A null reportTitle still yields a one-element list holding
		// null.
		if (this.attachmentDataSource != null) {
			this.reportTitles = new ArrayList<String>(Collections.singletonList(this.reportTitle));
			this.generatedReports = new ArrayList<ByteArrayOutputStream>(Collections.singletonList(this.attachmentDataSource));
		}
	}

	/** The paths of the files attached from the server. */
	public String[] getFileAttachmentPaths() {
		// Returns the stored array itself, so a caller that edits it edits the mail.
		return this.fileAttachments;
	}
}
