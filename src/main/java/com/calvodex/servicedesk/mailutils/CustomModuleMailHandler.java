/*
 * Turns an incoming mail into a conversation (a notification) on a record of a configurable
 * module. getInstance caches one handler per module name; it builds the handler by reflection from
 * the class named in the module's mailfetching configuration and stores that configuration on it.
 * handleMailObject finds the target record from the subject, or from the notification the mail
 * replies to or references. If no such record exists, it hands the mail to the default handler; it
 * also puts the system user in place of an unknown sender. It then posts the mail through the
 * internal add-notification API. Subclasses change behaviour only through getNotificationType and
 * postMailHandling.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mail.bean.CustomMail;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleMailHandler
{
    private static Logger logger = Logger.getLogger(CustomModuleMailHandler.class.getName());

    /**
     * Cache shared by all callers and keyed by the module name exactly as passed to getInstance.
     * Entries are never removed, so each module's handler class and configuration are resolved
     * once per process.
     */
    private static final HashMap<String, CustomModuleMailHandler> HANDLER_MAPS = new HashMap<>();

    /**
     * The module's mailfetching configuration, set by getInstance after construction. It is read
     * for addNewUser and skipAuthorisation, so an instance built with new instead of through
     * getInstance has a null config.
     */
    private JSONObject config = null;

    public static CustomModuleMailHandler getInstance(final String module)
    {
        CustomModuleMailHandler handler = new CustomModuleMailHandler();

        if (HANDLER_MAPS.get(module) == null)
        {
            // This chain requires the module to exist and to have a mailfetching feature. Its
            // handlerClass value must name a subclass with a public no-argument constructor.
            JSONObject moduleConfig = SDModuleUtil.getModuleDetails(module).getFeatureMap().get("mailfetching").getConfigurations();
            try
            {
                handler = (CustomModuleMailHandler) Class.forName(moduleConfig.getString("handlerClass")).getConstructor().newInstance();
            }
            catch (Exception e)
            {
                // A reflection failure is only logged; the plain instance created above is then
                // configured and cached, so the module keeps the base behaviour.
                logger.log(Level.SEVERE, "Error while getting the constructor for Mail handler class", e);
            }
            handler.config = moduleConfig;
            HANDLER_MAPS.put(module, handler);
            return handler;
        }
        // Later calls return the cached handler, and the instance created on the method's first
        // line is not used.
        return HANDLER_MAPS.get(module);
    }

    public void handleMailObject(IncomingMail incomingMail) throws FetcherException
    {
        // Captured before anything changes it, so the new-sender branch below can tell whether the
        // mail arrived without a known user.
        Long userId = incomingMail.userId;
        try
        {
            logger.log(Level.INFO,"Module::{0}",incomingMail.module);
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(incomingMail.module.toLowerCase());
            CustomMail customMail = new CustomMail(moduleDetail);
            incomingMail.moduleBean = customMail;
            customMail.isThreaded = Boolean.TRUE;
            // Subject matching comes first; when it yields an id, the notification headers are not
            // consulted.
            Long entityId = MailAPI.getInstance().getParentIdFromTitle(incomingMail.subject, incomingMail.module);
            if (entityId != null)
            {
                customMail.threadedReason = MailThreadedReason.SUBJECT;
                incomingMail.entityId = entityId;
            }
            else
            {
                // Tries the module name as given and then lowercased, since the entity lookup may
                // know only one of the two forms.
                Entity entity = Entity.getByName(incomingMail.module);
                if (entity == null)
                {
                    entity = Entity.getByName(incomingMail.module.toLowerCase());
                }
                Field notificationField = EntityFields.getFieldByName(entity,"notifications");
                String notificationMappingTable = notificationField.getTableName();

                Field identifierField = moduleDetail.getIdentifierField();
                String moduleTableName = identifierField.getTableName();

                // The reply-id match wins over the reference-id match. For example, with reply id
                // 11 and reference id 22, the record id is read from the row whose notification
                // column equals 11, and the reason becomes IRT_NOTIFY. The notification data must
                // also contain the module's own table.
                if (incomingMail.notificationDO != null && incomingMail.notificationDO.containsTable(moduleTableName) && (incomingMail.notificationIdForReplyId != null || incomingMail.notificationIdForReferenceId != null))
                {
                    incomingMail.entityId=(Long) incomingMail.notificationDO.getValue(moduleTableName, identifierField.getColumnName(), new Criteria(Column.getColumn(notificationMappingTable,notificationField.getColumnName()), incomingMail.notificationIdForReplyId !=null ? incomingMail.notificationIdForReplyId : incomingMail.notificationIdForReferenceId, QueryConstants.EQUAL));
                    customMail.threadedReason = incomingMail.notificationIdForReplyId !=null ? MailThreadedReason.IRT_NOTIFY : MailThreadedReason.REF_NOTIFY;
                }
            }

            // Runs even when no id was resolved above. A lookup exception arrives here as
            // IllegalStateException and is wrapped by the generic catch below.
            boolean isEntityAvailable = isEntityAvailable(incomingMail);
            if(!isEntityAvailable)
            {
                logger.log(Level.INFO,"The entity id {0} is not found in {1} module. So, proceeding with request creation",new Object[]{incomingMail.entityId,incomingMail.module});
                // With no matching row, the default handler processes the mail (the log line says
                // a request is created), and none of the steps below run.
                DefaultMailHandler.getInstance().handleMailObject(incomingMail);
                return;
            }
            // Applies only when no user was known on arrival and the mail allows processing from
            // new users.
            if ((userId == null && incomingMail.processMailFromNewUser))
            {
                String appendKey = "mdh.mail.system.conversation";
                String mailToSender = MessageFormat.format("<a href=\"mailto:{0}\">{0}</a>",incomingMail.getFromAddress());
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                String systemString = bnd.getString(appendKey, new Object[]{mailToSender, "<b>", "</b>", "<br><br>"});
                Long createdUserId = null;
                // With addNewUser on, a user is created if possible and the notice keeps the
                // mdh.mail.system.conversation text. Otherwise no user is created and the
                // mail.cm.system.sender text is used.
                if (config.getBoolean("addNewUser"))
                {
                    createdUserId = this.handleUserAddition(incomingMail);
                }
                else
                {
                    appendKey = "mail.cm.system.sender";
                    systemString = bnd.getString(appendKey, new Object[]{mailToSender, incomingMail.getFromAddress()});
                }
                // Reached when user creation was off or returned no id. The mail is then posted as
                // the system user, with the prepared notice naming the real sender placed before
                // the body.
                if (createdUserId == null)
                {
                    logger.log(Level.INFO,"New User cannot be added through CustomModuleMailHandler. So, setting the sender as the System user.");
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                    incomingMail.htmlContent = systemString + "<br><br>" + incomingMail.htmlContent;
                    incomingMail.userId = userId;
                }
            }
            // Runs in order: the conversation is added first, then the AV-scan entry, then the
            // subclass hook. A failed API call throws before the later two run.
            addConversationViaAPI(incomingMail);
            handleAVScanResponseContent(incomingMail, entityId);
            postMailHandling(incomingMail);
        }
        catch(SDPAPIException sae)
        {
            throw new FetcherException("Adding conversation through internal API failed for the module-"+incomingMail.module+"-id-"+incomingMail.entityId, sae);
        }
        catch (FetcherException me)
        {
            // Rethrown unchanged so that the generic catch below does not wrap it a second time.
            throw me;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new FetcherException("Adding conversation through internal API failed for the module-"+incomingMail.module+"-id-"+incomingMail.entityId, ex);
        }
    }

    private void addConversationViaAPI(IncomingMail incomingMail) throws Exception
    {
        // Relies on handleMailObject having set moduleBean to a CustomMail before this call.
        CustomMail customMail = (CustomMail)incomingMail.moduleBean;
        String entity = customMail.getModuleDetails().getPluralName();
        // For example, a module with plural name "contracts" and record 42 gives
        // /contracts/42/notifications. This path is both the API URL and the navigation info used
        // for attachment and inline-image modules.
        String urlPath = "/"+entity+"/"+incomingMail.entityId+"/notifications";
        HashMap<String,Object> transientMap = new HashMap<>();

        // The bean type comes from the entity referenced by the module's notifications field.
        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(customMail.getModuleDetails().getFieldByName("notifications").getRefEntity());
        notifyBean.setSubject(incomingMail.subject);
        String mailDescription = incomingMail.htmlContent;
        // A null or empty body leaves the description unset.
        if((mailDescription != null) && !"".equals(mailDescription))
        {
            mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
            notifyBean.setDescription(mailDescription);
        }
        String toAddress = incomingMail.getToAddress();
        String ccAddress = incomingMail.getCcAddress();
        String bccAddress = incomingMail.getBccAddress();
        // A null value or the text "Not Provided" (in any case) counts as absent, so that header
        // is left off the bean.
        if(toAddress != null && !"Not Provided".equalsIgnoreCase(toAddress))
        {
            notifyBean.setEmailTO(NotificationV3APIUtil.getInstance().emailIdsFormatter(toAddress));
        }
        if(ccAddress != null && !"Not Provided".equalsIgnoreCase(ccAddress))
        {
            notifyBean.setEmailCC(NotificationV3APIUtil.getInstance().emailIdsFormatter(ccAddress));
        }
        if(bccAddress != null && !"Not Provided".equalsIgnoreCase(bccAddress))
        {
            notifyBean.setEmailBCC(NotificationV3APIUtil.getInstance().emailIdsFormatter(bccAddress));
        }
        notifyBean.setMode("E-Mail");
        notifyBean.setMessageID(incomingMail.getMessageId());
        // The subclass hook supplies the type, but an approver reply always overrides it.
        notifyBean.setNotificationType(this.getNotificationType());
        if(incomingMail.isApproverReply){
            notifyBean.setNotificationType("approver_reply");
        }
        // The transient flags mark the mail as inbound and tell the API not to send notification
        // mails for this add. threadedReason must already be set by handleMailObject, since
        // toString is called on it.
        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsInBoundedMail(Boolean.TRUE);
        notifyTrans.setSkipSendNotification(Boolean.TRUE);
        notifyTrans.setThreaded_reason(customMail.threadedReason.toString());
        notifyTrans.setFromUserId(incomingMail.userId);

        HashMap<String,Object> mailProperties = new HashMap<>();

        // Attachment rows are first moved to the notification's attachment module and then
        // referenced by id only; for example, ids 5 and 9 become [{"id":5},{"id":9}].
        if(incomingMail.attachmentIdList != null && incomingMail.attachmentIdList.size()>0)
        {
            JSONArray attachList = new JSONArray();
            String attModule = AttachmentAPIUtil.getModuleName(((CustomMail)incomingMail.moduleBean).getModuleDetails().getFieldByName("notifications").getRefEntity(), SDPAPIUtil.getNavigationInfo(urlPath));
            AttachmentAPIUtil.getInstance().updateAttachmentModule(incomingMail.attachmentIdList, attModule, incomingMail.userId);//No I18N
            for(Long attachID:incomingMail.attachmentIdList)
            {
                attachList.put(new JSONObject().put("id",attachID));
            }
            notifyBean.setAttachments(attachList);
        }
        // For mails with inline images, the description is rebuilt from the raw HTML after its
        // media are tied to this record's path. This replaces the cleaned description set above.
        if(incomingMail.hasInline)
        {
            String notifDescription = incomingMail.htmlContent;
            notifDescription = InlineImageUtil.getInstance().updateInlineMediaModule(notifDescription, urlPath, incomingMail.userId);
            notifDescription = StringUtil.getInstance().getCleanHTML(notifDescription);
            notifyBean.setDescription(notifDescription);
        }

        mailProperties.put("incomingMail", incomingMail);
        notifyTrans.setIncomingMailProperties(mailProperties);
        notifyTrans.setCanSkipNotifyBaseValidation(true);
        transientMap.put("notification_transient_object",notifyTrans);//No I18N
        // The call runs as the mail's user, with the transient object and the configured
        // skipAuthorisation flag.
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(customMail.getModuleDetails().getFieldByName("notifications").getRefEntity(), notifyBean).setAPIURL(urlPath).setUserId(incomingMail.userId).setSkipAuthorization(false).setTransientObj(transientMap).setSkipAuthorization(config.getBoolean("skipAuthorisation")).buildAndInvoke();
        JSONObject resultJson = internalAPICallResult.getResultJSON();
        if(! internalAPICallResult.isAPICallSuccessfull())
        {
            // The response_status object supplies both the numeric status_code and the body of the
            // thrown SDPAPIException.
            JSONObject errorMsg= resultJson.optJSONObject("response_status");
            logger.log(Level.INFO,"Add conversation through internal API failed. Reason : {0}",new Object[]{errorMsg});
            throw new SDPAPIException(Integer.parseInt(errorMsg.optString("status_code")),errorMsg);
        }
    }

    /**
     * Returns false when the row is missing. A failed lookup is rethrown as an unchecked exception.
     */
    private boolean isEntityAvailable(IncomingMail incomingMail)
    {
        boolean isAvailable = false;
        try
        {
            CustomMail customMail = (CustomMail)incomingMail.moduleBean;
            String instanceTable = customMail.getModuleDetails().getIdentifierField().getTableName();
            // Matches the module's identifier column against entityId. Availability depends only
            // on whether the fetched data contains the module's table.
            Criteria criteria=new Criteria(Column.getColumn(instanceTable,customMail.getModuleDetails().getIdentifierField().getColumnName()),incomingMail.entityId,QueryConstants.EQUAL);
            DataObject custom = DataAccessUtil.getInstance().get(instanceTable, criteria);
            isAvailable = custom.containsTable(instanceTable);
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw new IllegalStateException("Lookup of entity " + incomingMail.entityId + " failed", ex);
        }
        return isAvailable;
    }

    /**
     * Returns the mail's existing user id without calling MailAPI when one is set. Otherwise it
     * asks MailAPI to add a user from the sender, recipient and name, and stores a non-null result
     * on the mail. A null return means no user was added.
     */
    private Long handleUserAddition(IncomingMail incomingMail) throws FetcherException
    {
        String from = incomingMail.getFromAddress();
        String to = incomingMail.getToAddress();
        String senderName = incomingMail.getSenderName();
        Long userId = incomingMail.userId;
        try
        {
            if (userId == null)
            {
                userId = MailAPI.getInstance().getAddedUserID(from,to,senderName);
                if(userId == null)
                {
                    logger.log(Level.INFO,"New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
                }
                else
                {
                    logger.log(Level.INFO,"New User Added, user ID: {0}",new Object[]{userId});
                    incomingMail.userId = userId;
                }
            }
        }
        catch (Exception ex)
        {
            throw new FetcherException("Exception occurred while getting userid", ex);
        }
        return userId;
    }
    /**
     * Returns "incoming" by default; subclasses override it to tag their own notifications.
     */
    public String getNotificationType()
    {
        return "incoming";
    }

    /**
     * On first use, creates the addedEntityData list in the mail's avScanDetails map along with
     * its descriptive keys. Each call then appends one map holding the mail's entityId, so two
     * mails sharing one details map give a list of two entries. avScanDetails must already be
     * non-null.
     */
    private void handleAVScanResponseContent(IncomingMail incomingMail, Long entityId) {
        ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>) incomingMail.avScanDetails.get("addedEntityData");
        if (data == null) {
            data = new ArrayList<>(0);
            incomingMail.avScanDetails.put("addedEntityData", data);
            incomingMail.avScanDetails.put("moduleId", "entityId");
            incomingMail.avScanDetails.put("module", incomingMail.module);
            incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.moduleid");
            incomingMail.avScanDetails.put("notifType", "system_notification");
            incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.reply.content");
        }
        HashMap<String, Long> addedData = new HashMap<>(1);
        addedData.put("entityId", incomingMail.entityId);
        data.add(addedData);
    }

    /**
     * Called last in handleMailObject, after the conversation is added, and does nothing by
     * default. A FetcherException thrown by an override passes through handleMailObject unchanged.
     */
    public void postMailHandling(IncomingMail mail) throws FetcherException {
        // Hook for module specific handlers
    }
}
