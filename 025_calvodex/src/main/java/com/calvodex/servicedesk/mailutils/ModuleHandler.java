/*
 * Routes an incoming mail to the handler for its module. It first takes the notification ids that
 * MailAPI matches from the mail and stores them on the mail. It then works out the module name:
 * from the subject, replaced by "Approval" for approval replies, and otherwise from the reply-id
 * notification, the References header or the reference-id notification. Attachments and inline
 * images are uploaded and email commands are extracted. The mail then goes to the matching
 * handler, with the default handler as fallback, and a stripped-attachment notification call
 * follows.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleHandler
{

	private static Logger logger = Logger.getLogger(ModuleHandler.class.getName());
	private static ModuleHandler mHandler = new ModuleHandler();
	private static final RequestMailHandler REQUEST_MAIL_HANDLER       = RequestMailHandler.getInstance();
	private static final ChangeMailHandler CHANGE_MAIL_HANDLER         = ChangeMailHandler.getInstance();
	private static final ReleaseMailHandler RELEASE_MAIL_HANDLER       = ReleaseMailHandler.getInstance();
	private static final DefaultMailHandler DEFAULT_MAIL_HANDLER       = DefaultMailHandler.getInstance();
	private static final ApprovalMailHandler APPROVAL_MAIL_HANDLER     = ApprovalMailHandler.getInstance();
	private static final MailAPI MAIL_API = MailAPI.getInstance();

	private ModuleHandler()
	{

	}

	public static ModuleHandler getInstance()
	{
		return mHandler;
	}

	public void handleMailObject(IncomingMail incomingMail) throws FetcherException
	{
		String subject				= incomingMail.subject;
		String inReplyTo			= incomingMail.getInReplyTo();
		String referencesHeader		= incomingMail.getReferencesHeader();

		//Step1: Getting the notification Id using the InReply To field
		HashMap notificationIdMap = MAIL_API.getNotificationId(incomingMail);

		// Each map value is cast to Long, so a value of another type throws ClassCastException
		// here, outside the try that wraps module errors.
		Long replyId_notifId = (Long) notificationIdMap.get("replyid_notifId");
		//message-Id field of incoming mail
		Long messageid_notifId = (Long)(notificationIdMap.get("messageid_notifId"));
		//Getting the notification Id using the References field
		Long referenceid_notifId = (Long) notificationIdMap.get("referenceid_notifId");

		// These ids are set before routing because later handlers read them from the mail;
		// ReleaseMailHandler, for example, matches them against its notification rows.
		incomingMail.notificationIdForReplyId     = replyId_notifId;
		incomingMail.notificationIdForMessageId   = messageid_notifId;

		incomingMail.notificationIdForReferenceId = referenceid_notifId;

		incomingMail.notificationType = (String) notificationIdMap.get("notificationtype");

		String module = null;
		try {
			//Step1: Trying to get the module from the mail subject
			module = MAIL_API.getModuleFromTitle(subject);

			// The approval check runs after the title lookup, so an approval reply wins over any
			// module found in the subject.
			if(MAIL_API.isApprovalEmailReply(incomingMail)) {
				module = "Approval";
			}

			logger.log(Level.INFO, "module from title::{0}", module);

			//Step2: Getting Module from the inReplyTO notification
			if ((module == null) && (inReplyTo != null || referencesHeader != null)) {
				if (replyId_notifId != null) {
					module = (String) notificationIdMap.get("module");
				}

				logger.log(Level.INFO, "module from replyid::{0}", module);

				//Step3: Getting Module from the References header notification id
				if ((module == null) && (referencesHeader != null) && incomingMail.canCheckReferencesAgainstParentEntity) {
					module = MAIL_API.getModuleFromReferenceHeader(referencesHeader);
				}

				if ((module == null) && (referenceid_notifId != null)) {
					module = (String) notificationIdMap.get("module");
				}

				logger.log(Level.INFO, "module from Reference header ::{0}", module);
			}

			incomingMail.module = module;
		}catch(Exception ex){
			// On failure no attachment is uploaded and no handler is called.
			throw new FetcherException("Exception while getting module of the mail", ex);
		}

		logger.log(Level.INFO, "module identified : {0}", module);

		// Uploads are skipped when the approval parent is any of four purchase names, two
		// spellings each; a null parent still uploads.
		if(incomingMail.parentModuleForApproval == null ||
				(!"PurchaseRequest".equals(incomingMail.parentModuleForApproval)
						&& !"PurchaseOrder".equals(incomingMail.parentModuleForApproval)
						&& !incomingMail.parentModuleForApproval.equals("purchase_order")
						&& !incomingMail.parentModuleForApproval.equals("purchase_request"))){
			//Now adding the attachments and inline images to the ticket
			if(incomingMail.hasAttachments) {
				MAIL_API.uploadAttachment(incomingMail);
			}
			if(incomingMail.hasInline){
				MAIL_API.uploadInlineImage(incomingMail);
			}
		}

		// Extract email commands from the incoming mail
		MAIL_API.extractEmailCommands(incomingMail);

		//Now we are separating the mail based on it's module
		if("Request".equals(module))
		{
			REQUEST_MAIL_HANDLER.handleMailObject(incomingMail);
		}
		else if("Change".equals(module))
		{
			CHANGE_MAIL_HANDLER.handleMailObject(incomingMail);
		}
		else if("Release".equals(module))
		{
			RELEASE_MAIL_HANDLER.handleMailObject(incomingMail);
		}
		else if("Approval".equals(module)){
			APPROVAL_MAIL_HANDLER.handleMailObject(incomingMail);
		}
		else if(module != null && module.startsWith("cm_")){
			CustomModuleMailHandler.getInstance().handleMailObject(incomingMail);
		}
		else{
			// A null or unrecognised module also lands here.
			DEFAULT_MAIL_HANDLER.handleMailObject(incomingMail);
		}

		// This runs after the chosen handler returns, so it is skipped if that handler throws.
		MAIL_API.sendAttachmentInlineImagesStrippedNotificationMail(incomingMail);
	}

}
