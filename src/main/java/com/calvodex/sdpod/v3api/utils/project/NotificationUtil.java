/*
 * Sends project, milestone and task notifications for an entity change. sendNotification builds
 * one map of template variables from the new and old beans, then for each notification type loads
 * its form, picks recipients, substitutes the variables into subject and content, and sends one
 * e-mail or SMS per recipient. Recipient lists are chosen by the module named on the form, while
 * the variable map is chosen by the bean's entity name, so the two lookups use different keys.
 * getInstance yields one shared instance, which may be a registered subclass.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationUtil {

    /**
     * Shared instance, filled on the first getInstance call and returned by every later call.
     */
    static private NotificationUtil instance = null;
    public static NotificationUtil getInstance() {
        if (instance == null) {
            try {
                ServiceDeskUtil.getInstance();
                // Looks up an implementation registered under NOTIFICATION_UTIL; if none is found
                // or the lookup throws, a plain NotificationUtil is used instead, so this method
                // does not return null.
                instance = (NotificationUtil) ServiceDeskUtil.getUtilClassInstance("NOTIFICATION_UTIL",null);
                if (instance == null) {
                    instance = new NotificationUtil();
                }
            } catch (Exception e) {
                instance = new NotificationUtil();
            }
        }
        return instance;
    }

    private HashMap<String, Object> getModuleVaribaleToFormMap(String module, EntityBeanObject new_beanobj,
                                                               EntityBeanObject old_beanobj) throws Exception {
        HashMap<String, Object> variableToForm = null;
        // Entity names ending in "task" take the task map, while "project" and "milestone" must
        // match exactly; any other name leaves the map null, and replaceModuleVaribales then
        // returns the templates unchanged.
        if(module.endsWith("task")) {
            variableToForm = TaskUtil.getInstance().getTaskVariableMap(new_beanobj);
        }else if("project".equals(module)) {
            variableToForm = ProjectUtil.getInstance().getProjectValuesMapForNotification(new_beanobj, old_beanobj);
        }else if("milestone".equals(module)) {
            variableToForm = ProjectUtil.getInstance().getMilestoneValuesMapForNotification(new_beanobj);
        }
        return variableToForm;
    }
    /**
     * Replaces each $name in content whose name is a key of the map. With isContent true (the
     * body), values of keys containing "Title" are HTML-encoded and their line breaks turned into
     * <br>, and the result goes through getCleanHTML; subjects pass false and get neither. For
     * example, body "Due: $TaskTitle" with TaskTitle = "a\nb" becomes "Due: a<br>b" before
     * cleaning.
     */
    private String replaceModuleVaribales(String content,HashMap<String, Object> variableToKeyMap,Boolean isContent) throws Exception {
        if (variableToKeyMap == null) {
            return content;
        }

        String variable;
        Object value;
        ArrayList<String> keys = new ArrayList<>(variableToKeyMap.keySet());
        int i=0;
        for (;i < keys.size();i++) {
            variable = keys.get(i);
            // Only keys that occur after a $ in the text are replaced, and keys are tried in the
            // map's iteration order.
            if (content.indexOf("$" + variable) >= 0) {
                // Map values are cast to String, so each value the module map holds for a
                // referenced key must be a String or null.
                value = (String) variableToKeyMap.get(variable);
                if(value !=null && isContent && variable.contains("Title")){
                    String temp = value.toString();
                    temp = XSSEncoder.getInstance().encodeHTML(temp.toString());
                    value = temp.replaceAll("\r\n|\n","<br>");
                }
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
            }
        }
        // Strips every empty anchor of the exact form <a href=''></a>, from subject and body
        // alike.
        content = content.replaceAll("\\<a href=''></a>","");
        if(isContent){
			content = StringUtil.getInstance().getCleanHTML(content);
		}
        return content;
    }
    /**
     * Chooses the recipient lookup by the form's module name, matched case-sensitively against
     * "Task", "Project" and "MileStone"; only the milestone lookup also gets the variable map. An
     * unknown module, or any exception (printed), yields null, which callers treat as nobody to
     * notify.
     */
    private List<Long> getUsersForNotification(EntityBeanObject newBean, EntityBeanObject oldBean
                                , NotificationContentForm notifyForm, HashMap variableToKeyMap) {
        try {
            String moduleName = notifyForm.getModule();
            String formEmailProperty = notifyForm.getFormEmailProperty();
            if ("Task".equals(moduleName)) {
                return TaskUtil.getInstance().getUsersForTaskNotification(newBean, oldBean, formEmailProperty);
            }else if ("Project".equals(moduleName)) {
                return ProjectUtil.getInstance().getUsersForProjectNotification(newBean, oldBean, formEmailProperty);
            }else if("MileStone".equals(moduleName)) {
                return ProjectUtil.getInstance().getUsersForMilestoneNotification(newBean, oldBean,
                                                                                formEmailProperty,variableToKeyMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<Long> getUsersToNotify(EntityBeanObject newBean, EntityBeanObject oldBean
                                    , NotificationContentForm notifyForm, HashMap variableToKeyMap) throws Exception {
        List<Long> userids = getUsersForNotification(newBean, oldBean, notifyForm, variableToKeyMap);
        if (userids == null) {
            return null;
        }

        // When intelligent notification is on, the acting user is removed. userID is a Long, so
        // List.remove(Object) drops that value rather than an index, and the change is made to the
        // list the module lookup returned.
        if (ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()) {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            userids.remove(userID);
        }
        // An empty list after that removal is also reported as null, so sendNotification only sees
        // null or a non-empty list.
        if (userids.isEmpty()) {
            return null;
        }
        // With exactly one recipient the form records that user's id; with several it is left as
        // it was.
        if (userids.size() == 1) {
            notifyForm.setRecipientUserID(userids.get(0));
        }

        return userids;
    }
    public void sendNotification(EntityBeanObject newBean, EntityBeanObject oldBean
                                ,ArrayList<String> notTypes) throws Exception {
        // The entity name comes from the new bean, or from the old bean when newBean is null, and
        // it selects the variable map.
        String entityName = ((newBean!=null)?newBean.getEntityOrRelationName():oldBean.getEntityOrRelationName());
        try {

            // The variable map is built once and shared by every notification type in the loop. An
            // exception for one type is printed and the remaining types are still processed.
            HashMap<String, Object> variableToKeyMap = getModuleVaribaleToFormMap(entityName, newBean, oldBean);
            for(int i=0;i<notTypes.size();i++){
                try {
                NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());
                // Disabled notification types are skipped without looking up recipients.
                if (notifyForm.getIsenabled()) {
                    List<Long> users = getUsersToNotify(newBean, oldBean, notifyForm, variableToKeyMap);
                    if (users == null) {
                        continue;
                    }
                    boolean isMSPOrSCP = ServiceDeskUtil.isMSPOrSCP();
                    if (isMSPOrSCP) {
                        // For MSP or SCP setups the form passes through modifyNotifyFormForMSP
                        // before its subject and content are read.
                        notifyForm = modifyNotifyFormForMSP(notifyForm, newBean);
                    }

                    String title = replaceModuleVaribales(notifyForm.getSubject(),
                            variableToKeyMap, false);
                    String desc = replaceModuleVaribales(notifyForm.getContent(),
                            variableToKeyMap, true);
                    String messageID = null;
                    Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();

                    ArrayList<String> toAddresses = new ArrayList<>();
                    String notifyMode = notifyForm.getNotifyMode();
                    for (Long user : users) {
                        String address = ServiceDeskUtil.getInstance().getUserEMailID(user);
                        // When duplicate addresses are not allowed, a user whose address is
                        // already in toAddresses is skipped before any message is sent;
                        // toAddresses is read only by this check.
                        if (!notifyForm.getIsDuplicateAddressAllowed()) {
                            if (address != null && toAddresses.contains(address)) {
                                continue;
                            }
                        }
                        // Null, empty and the literal text "null" are kept out of toAddresses;
                        // this test does not decide whether a message is sent.
                        if (address != null && !"".equals(address) && !address.equals("null")) {
                            toAddresses.add(address);
                        }
                        if (notifyMode.equals("E-Mail")) {
                            if (isHTML) {
                                // In HTML mode $Username is filled per recipient with the
                                // HTML-encoded user name, so each recipient gets a separate copy
                                // of the body; plain-text mail sends desc as substituted once.
                                String userName = ServiceDeskUtil.getInstance().getUserName(user);
                                String replacedDesc = StringUtil.getInstance()
                                        .replaceNotificationVariable(desc,
                                                userName != null ? XSSEncoder.getInstance().encodeHTML(userName) : null, "Username");
                                messageID = NotificationFactory.getInstance()
                                        .sendMailNotificationAsHtml(address, title, replacedDesc,
                                                null, null);
                                toAddresses.add(address);
                            } else {
                                messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc,
                                        null);
                            }
                        } else if (notifyMode.equals("SMS")) {
                            // for sms
                            String module = null;
                            Long moduleId = null;
                            // SMS passes no module or module id, only the address, the texts and
                            // the acting user's id.
                            Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                            NotificationFactory.getInstance().sendSMSNotification(module, moduleId, address,
                                    title, desc, loggedInUserID);
                        }
                    }
                    // messageID holds the id of the last e-mail sent in the loop, or null when
                    // only SMS or nothing was sent.
                    notifyForm.setNotificationMessageID(messageID);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Failures outside the per-type handler, such as building the variable map, are
            // printed and end the call without sending.
            e.printStackTrace();
        }
    }

    /**
     * Returns the form unchanged; a subclass obtained through getInstance can replace this to
     * adjust the form for the entity.
     */
    public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm notifyForm,EntityBeanObject eob) throws Exception {
        return notifyForm;
    }






}
