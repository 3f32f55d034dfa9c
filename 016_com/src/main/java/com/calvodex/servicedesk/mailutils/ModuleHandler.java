/*
 * Works out which module an incoming mail belongs to, passes the mail to that module's handler,
 * then sends the attachment-stripped notification. It first looks up the notifications matched by
 * the reply and message-id headers and stores their ids and type on the mail, which the module
 * handlers read later. The module comes from the subject, is forced to Approval for approval
 * replies, and is otherwise taken from the replied-to notification or, when configured, from the
 * References header. Any other result goes to the default handler.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ModuleHandler.java
 * <br><br>
 * Decides which module the mail corresponds to and delegates the task of processing mails to the corresponding modules MailHandler.
 * <br><br>
 *
 */
public class ModuleHandler
{
    private static Logger logger = Logger.getLogger(ModuleHandler.class.getName());
    private static ModuleHandler mHandler = new ModuleHandler();
    private RequestMailHandler reqMailHandler = RequestMailHandler.getInstance();
    private ChangeMailHandler chMailHandler = ChangeMailHandler.getInstance();
    private ReleaseMailHandler relMailHandler = ReleaseMailHandler.getInstance();
    private DefaultMailHandler defMailHandler = DefaultMailHandler.getInstance();
    private ApprovalMailHandler apprMailHandler = ApprovalMailHandler.getInstance();
    private MailAPI mailAPI = MailAPI.getInstance();
    
    private ModuleHandler()
    {
        
    }
    
    public static ModuleHandler getInstance()
    {
        return mHandler;
    }
    
    public void handleMailObject(IncomingMail incomingMail) throws FetcherException{
        
        String subject = incomingMail.subject;
        String inReplyTo = incomingMail.getInReplyTo();
        String referencesHeader = incomingMail.getReferencesHeader();
        String messageID = incomingMail.getMessageId();
        // In-Reply-To is preferred; the References header is used for the lookup only when
        // In-Reply-To is absent.
        String replyID = inReplyTo;
        if(replyID == null)
        {
            replyID = referencesHeader;
        }        
        HashMap notificationIdMap = mailAPI.getNotificationId(replyID, messageID);
        // A key missing from the returned map leaves the matching field on the mail null.
        Long replyId_notifId = (Long)notificationIdMap.get("replyid_notifId");
        Long messageid_notifId = (Long)notificationIdMap.get("messageid_notifId");
        incomingMail.notificationIdForReplyId = replyId_notifId;
        incomingMail.notificationIdForMessageId = messageid_notifId;
        incomingMail.notificationType = (String)notificationIdMap.get("notificationtype");
        String module;
        try{
            module = mailAPI.getModuleFromTitle(subject);
			// Because this check comes after the title lookup, an approval reply overrides
			// whatever module the subject named.
			boolean isApprovalEmailReply = mailAPI.isApprovalEmailReply(inReplyTo);
			if(isApprovalEmailReply){
				module = "Approval";
			}
			logger.log(Level.INFO,"module from title::{0}",module);
        
        
            // Header-based lookups run only when neither the subject nor the approval check gave a
            // module.
            if(module == null)
            {                
                if((inReplyTo != null || referencesHeader != null))
                {
                    if(replyId_notifId != null)
					{
                        module = mailAPI.getModuleFromHeader(replyId_notifId);
					}
                    logger.log(Level.INFO,"module from replyid::{0}",module);
                    // The References header is tried only when the reply notification gave no
                    // module and the EMAIL_PROCESSING setting AppendOnRequestReferences is "true",
                    // compared ignoring case.
                    if(module== null && referencesHeader != null)
                    {
                        String isAppendOnHeader = GlobalConfigUtil.getInstance().getGlobalConfigValue("AppendOnRequestReferences","EMAIL_PROCESSING");
                        if("true".equalsIgnoreCase(isAppendOnHeader))
                        {
                            module = mailAPI.getModuleFromReferenceHeader(referencesHeader);
                        }
                    }
                    logger.log(Level.INFO,"module from Reference header ::{0}",module);   
                }                
            }
            // Stored even when null, in which case the mail goes to the default handler below.
            incomingMail.module = module;
        }
        catch(Exception ex){
            throw new FetcherException("Exception while getting module of the mail",ex);
        }
        
        logger.log(Level.INFO,"module identified : "+module);        
        // Module names are matched case-sensitively, so a value such as "change" goes to the
        // default handler.
        if("Request".equals(module))
        {
            reqMailHandler.handleMailObject(incomingMail);
        }
        else if("Change".equals(module))
        {
            chMailHandler.handleMailObject(incomingMail);
        }
        else if("Release".equals(module))
        {
            relMailHandler.handleMailObject(incomingMail);
        }
		else if("Approval".equals(module))
		{
            apprMailHandler.handleMailObject(incomingMail);
		}
        else 
        {
            defMailHandler.handleMailObject(incomingMail);
        }
        // Runs only when the chosen handler returns without throwing, after it has had the chance
        // to fill avScanDetails.
        mailAPI.sendAttachmentStrippedNotificationMail(incomingMail);
    }
}
