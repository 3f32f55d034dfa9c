/*
 * Works out which module an incoming mail belongs to and dispatches it to the request, change or
 * default handler. The subject is tried first. If that fails, the reply headers are used through
 * notification ids looked up in MailAPI. The looked-up ids and the chosen module are written back
 * into the caller's map, so downstream handlers can read them. As a singleton, processingStatus
 * and module are instance fields shared by every caller.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleHandler {

    private static Logger logger = Logger.getLogger(ModuleHandler.class.getName());
    private static ModuleHandler mHandler = null;
    RequestMailHandler reqMailHandler = null;
    ChangeMailHandler chMailHandler = null;
    DefaultMailHandler defMailHandler = null;
    MailAPI mailAPI = null;
    boolean processingStatus = false;
    String module = null;

    /**
     * All four collaborators are obtained once, when the singleton is first built.
     */
    private ModuleHandler() throws Exception {
        reqMailHandler = RequestMailHandler.getInstance();
        chMailHandler = ChangeMailHandler.getInstance();
        defMailHandler = DefaultMailHandler.getInstance();
        mailAPI = MailAPI.getInstance();
    }

    public static ModuleHandler getInstance() throws Exception {
        logger.entering("ModuleHandler", "getInstance()");
        if (mHandler == null) {
            mHandler = new ModuleHandler();
        }
        logger.exiting("ModuleHandler", "getInstance()");
        return mHandler;
    }

    public boolean handleMailObject(HashMap mailMAP) throws Exception {
        // Reset on every call because the single shared instance keeps these values between calls.
        processingStatus = false;
        module = null;

        String inReplyTo = null;
        String referencesHeader = null;

        String subject = (String) mailMAP.get("subject");

        if (mailMAP.containsKey("in_reply_to")) {
            inReplyTo = (String) mailMAP.get("in_reply_to");
        }
        if (mailMAP.containsKey("ref_header")) {
            referencesHeader = (String) mailMAP.get("ref_header");
        }

        String messageID = (String) mailMAP.get("message_id");
        // In-Reply-To is preferred; the References header is used only when In-Reply-To is absent
        // or null.
        String replyID = inReplyTo;
        if (replyID == null) {
            replyID = referencesHeader;
        }
        HashMap notificationIdMap = this.mailAPI.getNotificationId(replyID, messageID);
        Long replyId_notifId = (Long) notificationIdMap.get("replyid_notifId");
        Long messageid_notifId = (Long) notificationIdMap.get("messageid_notifId");
        mailMAP.put("replyid_notifId", replyId_notifId);
        mailMAP.put("messageid_notifId", messageid_notifId);
        logger.log(Level.FINE, "mailmap::"+mailMAP);
        // A module found from the subject takes precedence over any header lookup.
        module = this.mailAPI.getModuleFromTitle(subject);
        
        logger.log(Level.INFO, "module from title::{0}", module);
        
        // Header lookup runs only when the subject gave no module and at least one reply header
        // exists.
        if (module == null && (inReplyTo != null || referencesHeader != null)) {
            if(replyId_notifId != null){
                module = this.mailAPI.getModuleFromHeader(replyId_notifId);
            }
            logger.log(Level.INFO, "module from replyid::{0}", module);
            // The References header is only searched when the AppendOnRequestReferences setting
            // under EMAIL_PROCESSING equals "true", ignoring case.
            if (module == null && referencesHeader != null) {
                String isAppendOnHeader = GlobalConfigUtil.getInstance().getGlobalConfigValue("AppendOnRequestReferences", "EMAIL_PROCESSING");
                if ("true".equalsIgnoreCase(isAppendOnHeader)) {
                    module = this.mailAPI.getModuleFromReferenceHeader(referencesHeader);
                }
            }
            logger.log(Level.INFO, "module from Reference header ::{0}", module);
        }
        mailMAP.put("module", module);
        logger.log(Level.INFO, "module identified:::{0}", module);
        // Calling equals on the constant means a null module simply falls through to the default
        // handler.
        if (MailAPI.request_module.equals(module)) {
            processingStatus = reqMailHandler.handleMailObject(mailMAP);
        } else if (MailAPI.change_module.equals(module)) {
            processingStatus = chMailHandler.handleMailObject(mailMAP);
        } else {
            processingStatus = defMailHandler.handleMailObject(mailMAP);
        }
        return processingStatus;
    }
}
