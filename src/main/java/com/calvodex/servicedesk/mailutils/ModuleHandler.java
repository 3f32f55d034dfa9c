/*
 * Routes each incoming mail to a module handler. It loads the notification ids matched by the
 * mail's reply, message and reference headers and stores them on the mail. It works out the module
 * from the subject, the approval-reply check and the headers, then uploads attachments and inline
 * images unless the mail belongs to a purchase approval. It extracts email commands, dispatches
 * the mail to a handler, and finally sends the notification about stripped content. The singleton
 * and all handler instances are obtained when the class loads.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleHandler
{
    private static Logger logger=Logger.getLogger(ModuleHandler.class.getName());
    private ModuleHandler(){}

    private static ModuleHandler mHandler = new ModuleHandler();
    private static final RequestMailHandler REQUEST_MAIL_HANDLER = RequestMailHandler.getInstance();
    private static final ChangeMailHandler CHANGE_MAIL_HANDLER = ChangeMailHandler.getInstance();
    private static final ReleaseMailHandler RELEASE_MAIL_HANDLER = ReleaseMailHandler.getInstance();
    private static final DefaultMailHandler DEFAULT_MAIL_HANDLER = DefaultMailHandler.getInstance();
    private static final ApprovalMailHandler APPROVAL_MAIL_HANDLER = ApprovalMailHandler.getInstance();
    private static final MailAPI MAIL_API = MailAPI.getInstance();

    public static ModuleHandler getInstance()
    {
        return mHandler;
    }

    public void handleMailObject(IncomingMail incomingMail) throws FetcherException
    {
        String module = null;
        String subject = incomingMail.subject;
        String inReplyTo = incomingMail.getInReplyTo();
        String referencesHeader = incomingMail.getReferencesHeader();
        HashMap notificationIdMap = MAIL_API.getNotificationId(incomingMail);
        Long replyId_notifId = (Long)notificationIdMap.get("replyid_notifId");
        Long messageid_notifId = (Long)notificationIdMap.get("messageid_notifId");
        Long referenceid_notifId = (Long)notificationIdMap.get("referenceid_notifId");
        // Stored on the mail because CustomModuleMailHandler later uses the reply and reference
        // ids to find the target record.
        incomingMail.notificationIdForReplyId = replyId_notifId;
        incomingMail.notificationIdForMessageId = messageid_notifId;
        incomingMail.notificationIdForReferenceId = referenceid_notifId;
        incomingMail.notificationType = (String)notificationIdMap.get("notificationtype");
        try
        {
            module=MAIL_API.getModuleFromTitle(subject);
            // An approval reply always becomes "Approval", overriding any module found in the
            // subject.
            if(MAIL_API.isApprovalEmailReply(incomingMail)) {
                module = "Approval";
            }
            logger.log(Level.INFO,"module from title::{0}",module);
            // Header fallbacks run only when no module is known yet and the mail carries an
            // In-Reply-To or References header.
            if(module == null && (inReplyTo != null || referencesHeader != null))
            {
                if(replyId_notifId!=null)
                {
                    module=(String)notificationIdMap.get("module");
                }
                logger.log(Level.INFO,"module from replyid::{0}",module);
                // Checks the References header against parent entities only when the mail allows
                // it and the reply-id lookup gave nothing.
                if(module==null && referencesHeader != null && incomingMail.canCheckReferencesAgainstParentEntity)
                {
                    module=MAIL_API.getModuleFromReferenceHeader(referencesHeader);
                }
                if(module==null && referenceid_notifId!=null)
                {
                    // Reads the same "module" entry as the reply-id branch; it covers mails
                    // matched only through their reference id.
                    module=(String)notificationIdMap.get("module");
                }
                logger.log(Level.INFO,"module from Reference header ::{0}",module);
            }
            incomingMail.module = module;
        }
        catch(Exception ex)
        {
            throw new FetcherException("Exception while getting module of the mail",ex);
        }
        logger.log(Level.INFO,"module identified : {0}",module);

        // Uploads are skipped when the approval parent is PurchaseRequest, PurchaseOrder,
        // purchase_order or purchase_request. A null parent always uploads, and uploads finish
        // before any handler runs.
        if(incomingMail.parentModuleForApproval == null || (!("PurchaseRequest".equals(incomingMail.parentModuleForApproval) || "PurchaseOrder".equals(incomingMail.parentModuleForApproval) || incomingMail.parentModuleForApproval.equals("purchase_order") || incomingMail.parentModuleForApproval.equals("purchase_request"))))
        {
            if (incomingMail.hasAttachments)
            {
                MAIL_API.uploadAttachment(incomingMail);
            }
            if (incomingMail.hasInline)
            {
                MAIL_API.uploadInlineImage(incomingMail);
            }
        }

        // Runs for every mail, after uploads and before dispatch.
        MAIL_API.extractEmailCommands(incomingMail);

        // Built-in modules match case-sensitively. Any other module is lowercased for both the
        // table check and the handler cache, so "Contracts" uses the key "contracts".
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
        else if("Approval".equals(module))
        {
            APPROVAL_MAIL_HANDLER.handleMailObject(incomingMail);
        }
        else if (module != null && MailAPI.getInstance().getNotificationTablesList().containsKey(module.toLowerCase()))
        {
            CustomModuleMailHandler.getInstance(module.toLowerCase()).handleMailObject(incomingMail);
        }
        else
        {
            // Handles a null module and any module not found in the notification tables.
            DEFAULT_MAIL_HANDLER.handleMailObject(incomingMail);
        }
        // Runs only after the chosen handler returns normally; a FetcherException from a handler
        // skips it.
        MAIL_API.sendAttachmentInlineImagesStrippedNotificationMail(incomingMail);
    }
}
