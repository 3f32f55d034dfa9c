/*
 * Sends notifications about a changed project bean. sendNotification builds a map of template
 * variables from the new bean once, then handles each requested notification type in turn. For
 * each enabled type it resolves recipient user ids through ProjectEntityUtil and turns them into
 * email addresses. It then fills the `$` variables in the subject and body and sends one message
 * per address by email (HTML or plain) or by SMS. The recipient list, the single recipient id and
 * the last message id are written back onto the type's form, and failures are printed rather than
 * thrown.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationUtil {
    /**
     * Created lazily by getInstance and then shared by every later caller.
     */
    private static NotificationUtil instance;

    public static NotificationUtil getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new NotificationUtil();
        return instance;
    }

    /**
     * Yields the variable map only when the module equals "project"; any other module gives null,
     * and replaceModuleVaribales then returns the subject and body unchanged.
     */
    private HashMap<String, Object> getModuleVaribaleToFormMap(String module, EntityBeanObject new_beanobj) {
        HashMap<String, Object> variableToForm = null;
        if ("project".equals(module)) {
            variableToForm = ProjectEntityUtil.getInstance().getProjectValuesMapForNotification(new_beanobj);
        }
        return variableToForm;
    }
    private String replaceModuleVaribales(String content, HashMap<String, Object> variableToKeyMap, Boolean isContent) throws Exception
    {
        if(variableToKeyMap == null)
        {
            return content;
        }
        // Each key is looked for in the text as `$` plus the key, and only keys found there are
        // replaced through StringUtil.
        ArrayList<String> keys = new ArrayList<String>(variableToKeyMap.keySet());
        for(int i=0;i<keys.size();i++)
        {
            String variable = keys.get(i);
            if(content.indexOf("$"+variable) >= 0) {
                Object value;
                value = (String) variableToKeyMap.get(variable);
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
            }
        }
        // Runs after all replacements so it can remove the empty anchors left by blank values.
        content = content.replaceAll("\\<a href=''></a>", ""); // variables which has blank value will be in html as <a href=''></a> removing that.


        // The body is passed with true and gets HTML clean-up; the subject is passed with false
        // and is left as substituted text.
        if(isContent){
            content = StringUtil.getInstance().getCleanHTML(content); //cleaning up content body
        }
        return content;
    }
    /**
     * Only the module name "Project" produces ids; any other module, or an exception while
     * resolving them, yields null, which makes the type send nothing.
     */
    private List<Long> getUsersForNotification(EntityBeanObject newBean, EntityBeanObject oldBean, NotificationContentForm notifyForm) {
        try {
            String moduleName = notifyForm.getModule();
            if (!"Project".equals(moduleName)) {
                return null;
            }
            return ProjectEntityUtil.getInstance().getUsersForProjectNotification(newBean, oldBean, notifyForm.getFormEmailProperty());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    private ArrayList<String> getAddressesToNotify(EntityBeanObject newBean,EntityBeanObject oldBean, NotificationContentForm notifyForm) throws  Exception {

        // A null result or an empty list after filtering both return null, so sendNotification
        // skips the type.
        List<Long> userids = getUsersForNotification(newBean,oldBean,notifyForm);
        if(userids == null) {
            return null;
        }
        // With intelligent notification, the logged in user is not notified of their own change
        if(ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()) {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            // userID is a Long, so this calls remove(Object) and drops the matching id by value
            // rather than by index.
            userids.remove(userID);
        }
        if(userids.isEmpty()) {
            return null;
        }
        // The recipient user id is recorded only when exactly one user is left.
        if(userids.size() == 1) {
            notifyForm.setRecipientUserID(userids.get(0));
        }

        ArrayList<String> toAddresses = new ArrayList<String>();

        for(int i=0;i<userids.size(); i++){
            PreDefaultEntityHandler userHandler = (PreDefaultEntityHandler)EntityLocator.getEntityHandler(Entity.getByName("user"));
            Long userID = userids.get(i);
            String tempAddr = null;
            try {
                // A failed lookup leaves tempAddr null, and that user is skipped by the check
                // below.
                tempAddr = userHandler.getPartialData(userID).get("email_id").toString();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            /*
            allowing duplicate mail only in few cases
            note:
            1.duplicate_address is not allowed and mailaddress is already exist in to address list we are not entertaining that mailid
            2.mailaddress shouldn't be empty */
            if((notifyForm.getIsDuplicateAddressAllowed() || tempAddr == null || !toAddresses.contains(tempAddr)) && (tempAddr != null && !"".equals(tempAddr) && !"null".equals(tempAddr))){
                toAddresses.add(tempAddr);
            }
        }
        notifyForm.setRecipientAddress(toAddresses);
        return toAddresses;
    }
    /**
     * Sends every enabled notification type to its recipients. Types with no recipients are
     * skipped. An exception for one type is printed and the remaining types are still processed.
     */
    public void sendNotification( EntityBeanObject newBean,EntityBeanObject oldBean, ArrayList<String> notTypes) throws Exception {
        String entityName = newBean.getEntityOrRelationName();
        String title;
        String desc;
        /**
         * Now we have to form to get variable and corresponding values.
         */
        try
        {
            // Built once and reused for every notification type, since it depends only on the new
            // bean.
            HashMap<String, Object> variableToKeyMap = getModuleVaribaleToFormMap(entityName ,newBean);
            for(int i=0 ; i<notTypes.size(); i++)
            {
                try
                {
                NotificationContentForm notifyForm=NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());
                if(notifyForm.getIsenabled()){
                    ArrayList<?> toAddress = getAddressesToNotify(newBean,oldBean,notifyForm);
                    if(toAddress != null){
                        title = replaceModuleVaribales(notifyForm.getSubject(),variableToKeyMap, false);
                        desc = replaceModuleVaribales(notifyForm.getContent(),variableToKeyMap, true);
                        // Reset for each type, so an SMS-only type stores null as its message id.
                        String messageID = null;
                        Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                        String notifyMode = notifyForm.getNotifyMode();
                        // One message per address; a notify mode other than "E-Mail" or "SMS"
                        // sends nothing.
                        for(int j=0; j<toAddress.size(); j++){
                            if(notifyMode.equals("E-Mail")){
                                if(isHTML){
                                    messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml((String)toAddress.get(j), title, desc, null, null );
                                }else{
                                    messageID = NotificationFactory.getInstance().sendMailNotification((String)toAddress.get(j), title, desc, null);
                                }
                            }else if(notifyMode.equals("SMS")){
                                String module = null;
                                Long moduleId = null;
                                // SMS is sent with a null module and module id, tagged with the
                                // logged-in user's id.
                                Long userID = ServiceDeskUtil.getInstance().getUserId();
                                NotificationFactory.getInstance().sendSMSNotification(module, moduleId, (String)toAddress.get(j), title, desc,userID);
                            }
                        }
                        // Only the id returned by the last email send in the loop is kept.
                        notifyForm.setNotificationMessageID(messageID);
                    }
                }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
