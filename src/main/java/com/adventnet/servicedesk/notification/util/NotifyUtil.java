/*
 * Sends the configured notifications for a form, either directly or through a one-time background
 * job. For each notification type name, getNotificationDetailsForm loads its NotificationContent
 * settings into a NotificationContentForm, which then supplies the recipients, the mode and the
 * composed title and body. sendNotification delivers one message to the joined address list, while
 * sendSeperateEmailNotification sends one personalised e-mail per user. Sent messages can be
 * recorded through populateNotificationTable, and the combined send also links the entry to the
 * module record. triggerNotification queues a job when the job scheduler runs and otherwise sends
 * inline.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class NotifyUtil {

    private static Logger logger = Logger.getLogger(NotifyUtil.class.getName());
    /**
     * Created lazily under the synchronized getInstance.
     */
    private static NotifyUtil notifyUtil = null;

    public static synchronized NotifyUtil getInstance() {
        if (notifyUtil == null) {
            notifyUtil = new NotifyUtil();
        }
        return notifyUtil;
    }

    /**
     * Skips disabled types and types that resolve to no recipients (null from
     * getAddressesToNotify). Addresses are joined with ", " including a trailing separator:
     * ["a@x", "b@x"] becomes "a@x, b@x, ". Any exception stops the remaining types and adds a
     * warning status message to the form instead of propagating.
     */
    public void sendNotification(SDPBaseForm form, ArrayList notTypes) throws Exception {
        try {
            for (int i = 0; i < notTypes.size(); i++) {
                NotificationContentForm notifyForm = getNotificationDetailsForm(notTypes.get(i).toString());
                if (notifyForm.getIsenabled()) {
                    ArrayList toAddress = getAddressesToNotify(form, notifyForm);
                    if (toAddress != null) {
                        String title = notifyForm.getComposedTitle(form);
                        String desc = notifyForm.getComposedDescription(form);
                        // messageID stays null in SMS mode because the SMS call's result is not
                        // kept, so an SMS entry is recorded without a message id. Modes other than
                        // E-Mail and SMS send nothing.
                        String messageID = null;
                        Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                        String notifyMode = notifyForm.getNotifyMode();

                        StringBuilder commaSepToAddress = new StringBuilder();
                        for (int j = 0, toAddressSize = toAddress.size(); j < toAddressSize; j++) {
                            commaSepToAddress.append(toAddress.get(j)).append(", ");
                        }
                        String toAddressString = commaSepToAddress.toString();
                        if (notifyMode.equals("E-Mail")) {
                            if (isHTML) {
                                messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddressString, title, desc, null, null);
                            } else {
                                messageID = NotificationFactory.getInstance().sendMailNotification(toAddressString, title, desc, null);
                            }
                        } else if (notifyMode.equals("SMS")) {
                            String module = null;
                            Long moduleId = null;
                            Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                            NotificationFactory.getInstance().sendSMSNotification(module, moduleId, toAddressString, title, desc, loggedInUserID);
                        }
                        notifyForm.setNotificationMessageID(messageID);
                        // Recording needs at least one address. populateNotificationTable must run
                        // first because it stores the notification id that
                        // populateModule_NotificationTable writes into the module link row.
                        if (notifyForm.isNotificationEntryEnabled() && toAddress.size() > 0) {
                            populateNotificationTable(notifyForm, form);
                            populateModule_NotificationTable(notifyForm, form);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while triggering notification");
            e.printStackTrace();
            form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.common.mail.failNote"));
        }
    }

    /**
     * Copies the NotificationContent columns onto the form using the mapping from
     * getNotifyContentDBToJForm. Duplicate addresses are allowed unless the type is in the
     * restricted list, and the DataObject is kept on the form.
     */
    public NotificationContentForm getNotificationDetailsForm(String notifType) throws Exception {
        DataObject dob = NotificationFactory.getInstance().getNotificationDetails(notifType);
        NotificationContentForm notifyForm = new NotificationContentForm();
        SDFormUtil.getInstance().updateDOTOForm(dob, notifyForm, getNotifyContentDBToJForm());
        notifyForm.setIsDuplicateAddressAllowed(!getDuplicateRestrictedNotifications().contains(notifType));
        notifyForm.setNotificationDataObject(dob);
        return notifyForm;
    }

    /**
     * For the types listed here, getAddressesToNotify drops repeated addresses. The list holds
     * only TaskComment_Notification.
     */
    private List getDuplicateRestrictedNotifications() {
        List notifyList = new ArrayList();
        notifyList.add("TaskComment_Notification");
        return notifyList;
    }

    /**
     * The recipient user id is set by getAddressesToNotify only when exactly one user was
     * resolved; otherwise the form's existing value is passed. The address list is stored as its
     * toString form, e.g. "[a@x, b@x]".
     */
    private void populateNotificationTable(NotificationContentForm notifyForm, SDPBaseForm formObj) throws Exception {
        String messageID = notifyForm.getNotificationMessageID();
        String subject = notifyForm.getSubject();
        String content = notifyForm.getContent();
        String toAddress = notifyForm.getRecipientAddress().toString();
        Long notificationID = NotificationFactory.getInstance().populateNotificationTable(notifyForm.getRecipientUserID(), null, subject, content, notifyForm.getNotificationtype(), messageID, toAddress);
        notifyForm.setNotificationID(notificationID);
    }

    /**
     * moduleNotifTableDetails is read as [table name, module id column, notification id column].
     * One row is written linking the form's module record to the notification id set by
     * populateNotificationTable.
     */
    private void populateModule_NotificationTable(NotificationContentForm notifyForm, SDPBaseForm formObj) throws Exception {
        Long moduleID = notifyForm.getModuleID(formObj);
        String[] moduleNotifTableDetails = notifyForm.getModule_NotificationTableDetails();
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row(moduleNotifTableDetails[0]);
        row.set(moduleNotifTableDetails[1], moduleID);
        row.set(moduleNotifTableDetails[2], notifyForm.getNotificationID());
        dob.addRow(row);
        ResourcesUtil.getInstance().add(dob);
    }

    /**
     * When the content names a form property, that form method's return value is used: a Long
     * becomes a one-element list, an ArrayList is used as is, and anything else gives null.
     * Otherwise the users come from the database. The result is null when no users are left. Null
     * or blank addresses are skipped. If every address is blank the result is an empty list, and
     * the caller then sends to an empty string but records nothing.
     */
    private ArrayList getAddressesToNotify(ActionForm form, NotificationContentForm notifyForm) throws Exception {
        List userids = null;
        String formMethod = notifyForm.getFormEmailProperty();
        if (formMethod != null) {
            Object value = SDFormUtil.getInstance().getFormMethodReturnValue(formMethod, form);
            if (value != null) {
                if (value instanceof Long) {
                    userids = new ArrayList();
                    userids.add(value);
                } else if (value instanceof ArrayList) {
                    userids = (ArrayList) value;
                }
            }
        } else {
            userids = notifyForm.getEmailUsersFromDB();
        }

        if (userids == null) {
            return null;
        }
        if (ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()) {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            // userID is a Long, so List.remove(Object) is chosen rather than remove(int); it
            // removes the first equal id and does nothing if the id is absent. When the form
            // returned an ArrayList, that same list is changed, because the cast does not copy it.
            userids.remove(userID);
        }
        if (userids.isEmpty()) {
            return null;
        }
        if (userids.size() == 1) {
            notifyForm.setRecipientUserID((Long) userids.get(0));
        }
        ArrayList toAddresses = new ArrayList();
        for (int i = 0; i < userids.size(); i++) {
            String tempAddr = NotificationFactory.getInstance().getNotifyToAddress((Long) userids.get(i), notifyForm.getNotifyMode());
            // Duplicates are filtered only for restricted types; other types keep repeated
            // addresses, so the same person can appear twice in the joined list.
            if (notifyForm.getIsDuplicateAddressAllowed()) {
                if (tempAddr != null && !"".equals(tempAddr)) {
                    toAddresses.add(tempAddr);
                }
            } else if (tempAddr != null && !toAddresses.contains(tempAddr)) {
                if (tempAddr != null && !"".equals(tempAddr)) {
                    toAddresses.add(tempAddr);
                }
            }
        }
        notifyForm.setRecipientAddress(toAddresses);
        return toAddresses;
    }

    /**
     * Only E-Mail mode sends anything. For each user the title and body are composed again, and
     * the Username variable is replaced with that user's name. Users without an address are
     * skipped. A failing send is swallowed, leaving messageID null and the list empty, so nothing
     * is recorded and the loop continues. Unlike sendNotification, recording also needs a non-null
     * message id, and no module link row is written.
     */
    public void sendSeperateEmailNotification(SDPBaseForm form, ArrayList notTypes) throws Exception {
        try {
            for (int i = 0; i < notTypes.size(); i++) {
                NotificationContentForm notifyForm = getNotificationDetailsForm(notTypes.get(i).toString());
                if (notifyForm.getIsenabled()) {
                    ArrayList userIds = null;
                    userIds = getUsersToNotify(form, notifyForm);
                    if (userIds != null) {
                        String messageID = null;
                        Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                        String notifyMode = notifyForm.getNotifyMode();
                        ArrayList toAddresses = new ArrayList();
                        for (int j = 0; j < userIds.size(); j++) {
                            if (notifyMode.equals("E-Mail")) {
                                String title = notifyForm.getComposedTitle(form);
                                String desc = notifyForm.getComposedDescription(form);
                                desc = StringUtil.getInstance().replaceNotificationVariable(desc, ServiceDeskUtil.getInstance().getUserName((Long) userIds.get(j)), "Username");
                                String address = NotificationFactory.getInstance().getNotifyToAddress((Long) userIds.get(j), "E-Mail");
                                if (address != null && !address.equals("")) {
                                    // A fresh list for each user makes each recorded entry hold
                                    // only that user's address.
                                    toAddresses = new ArrayList();
                                    messageID = null;
                                    try {
                                        if (isHTML) {
                                            messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, desc, null, null);
                                        } else {
                                            messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc, null);
                                        }
                                        toAddresses.add(address);
                                    } catch (Exception e) {
                                    }
                                    notifyForm.setRecipientUserID((Long) userIds.get(j));
                                    notifyForm.setRecipientAddress(toAddresses);
                                    notifyForm.setNotificationMessageID(messageID);
                                    if (notifyForm.isNotificationEntryEnabled() && toAddresses.size() > 0 && messageID != null) {
                                        populateNotificationTable(notifyForm, form);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while triggering notification");
            e.printStackTrace();
            form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.common.mail.failNote"));
        }
    }

    /**
     * Resolves users the same way as getAddressesToNotify but without removing the logged-in user
     * and without the empty check, so it can return null or an empty list.
     */
    private ArrayList getUsersToNotify(ActionForm form, NotificationContentForm notifyForm) throws Exception {
        ArrayList userids = null;
        String formMethod = notifyForm.getFormEmailProperty();
        if (formMethod != null) {
            Object value = SDFormUtil.getInstance().getFormMethodReturnValue(formMethod, form);
            if (value != null) {
                if (value instanceof Long) {
                    userids = new ArrayList();
                    if (!userids.contains(value)) {
                        userids.add(value);
                    }
                } else if (value instanceof ArrayList) {
                    userids = (ArrayList) value;
                }
            }
        } else {
            userids = notifyForm.getEmailUsersFromDB();
        }

        return userids;
    }

    /**
     * Maps "Table:COLUMN" keys to the form property names that updateDOTOForm fills.
     */
    private Hashtable getNotifyContentDBToJForm() throws Exception {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("NotificationContent:NOTIFICATIONTYPE", "Notificationtype");
        dbToJForm.put("NotificationContent:SUBJECT", "Subject");
        dbToJForm.put("NotificationContent:CONTENT", "Content");
        dbToJForm.put("NotificationContent:ISENABLED", "Isenabled");
        dbToJForm.put("NotificationContent:ESCALATETOID", "Escalatetoid");
        dbToJForm.put("NotificationContent:MODULE", "Module");
        dbToJForm.put("NotificationContent:DISPLAYNAME", "Displayname");
        return dbToJForm;
    }
    
    /**
     * The queued job carries JSON with ENTITY_NAME, ENTITY_ID and NOTIFY_FROM (the module name
     * plus "Util"). Its object store keeps the form under the upper-cased module name plus "FORM",
     * along with FORM_NAME naming that key and NOTIFY_TYPES. For example, module "Task" gives
     * "TaskUtil" and "TASKFORM". Without the scheduler, sendNotification runs synchronously on the
     * caller's thread. Exceptions are printed, not thrown.
     */
    public void triggerNotification(SDPBaseForm form, String module, ArrayList notificationType, JobExecutorEnum notifyJob, Long entityId) {
        try {
            if (JobScheduler.isJobSchedulerRunning()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", module);
                jsonObject.put("ENTITY_ID", entityId);
                jsonObject.put("NOTIFY_FROM", new StringBuilder().append(module).append("Util").toString());
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                String formName = new StringBuilder(module.toUpperCase()).append("FORM").toString();
                jobInputObjectStore.addObject("FORM_NAME", formName);
                jobInputObjectStore.addObject(formName, form);
                jobInputObjectStore.addObject("NOTIFY_TYPES", notificationType);
                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, notifyJob);
            } else {
                sendNotification(form, notificationType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
