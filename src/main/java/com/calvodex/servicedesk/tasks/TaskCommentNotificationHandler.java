/*
 * Processes the mentions in a task comment and sends the notifications that follow from them.
 * getMentions expands shorthand mentions and parses user and placeholder mentions. It drops users
 * who fail the permission rule for the comment's parent entity, removes the commenter, and
 * resolves placeholders to users through the task details. It then hands the form to
 * sendEmailNotification, which queues a job when the job scheduler is running and otherwise sends
 * the mail directly. sendTechSpaceNotification builds in-app notification rows for mentioned
 * technicians and for the parent comment's owner, and either queues them or persists them and
 * updates the notification cache. The CommentsForm is changed in place and also returned.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.comment.notification.CommentNotificationHandler;
import com.calvodex.servicedesk.mentions.Util.MentionsUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TaskCommentNotificationHandler implements CommentNotificationHandler {

    public CommentsForm getMentions(CommentsForm commentsForm) throws Exception {
        String comment = commentsForm.getComment();
        comment = MentionsUtil.getInstance().parseShortHandMentions(comment);
        Map<String, List<String>> map = MentionsUtil.getInstance().parseMentions(comment);
        // Mentions are grouped by kind; when there is no "user" group an empty list is used, so
        // the later removals and additions still work.
        List<String> mentions = map.get("user");
        if (mentions == null) {
            mentions = new ArrayList<>();
        }
        // Rejected users are removed from both the mention list and the comment text before
        // placeholders are resolved, so users added through placeholders do not go through this
        // check.
        List<String> rejectedUsersList = getRejectedUsersList(commentsForm, mentions);
        mentions.removeAll(rejectedUsersList);
        comment = MentionsUtil.getInstance().removeUserMentions(comment, rejectedUsersList);
        commentsForm.setComment(comment);
        Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
        // The commenter is removed by the string form of their id. Because this happens before
        // placeholder resolution, a placeholder that resolves to the commenter adds them back.
        mentions.remove(loggedInUser.toString());
        commentsForm = parsePlaceholders(commentsForm, mentions, map.get("placeholder"));
        sendEmailNotification(commentsForm);
        return commentsForm;
    }

    private void sendEmailNotification(CommentsForm commentsForm) throws Exception {
        JobInputObjectStore objectStore = new JobInputObjectStore();
        objectStore.addObject("type", "email");
        objectStore.addObject("commentsForm", commentsForm);
        ArrayList notTypes = new ArrayList();
        notTypes.add("comment-mention");
        // The reply type is added only when the parent comment owner is not already mentioned, so
        // that owner gets the mention mail alone. For example, if owner 42 is in the mentions,
        // notTypes is just ["comment-mention"]. getMentions must be non-null here, which
        // parsePlaceholders ensures by always setting it.
        if (!commentsForm.getMentions().contains(String.valueOf(commentsForm.getParentCommentOwner()))) {
            notTypes.add("comment-reply");
        }
        objectStore.addObject("notTypes", notTypes);
        // With the scheduler running, the work is queued as an "email" job carrying the form and
        // the types; otherwise it is sent in the calling thread.
        if (JobScheduler.isJobSchedulerRunning()) {
            JobQueue.addOneTimeJobToQueue(new JobInput(), objectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
        } else {
            NotifyUtil.getInstance().sendSeperateEmailNotification(commentsForm, notTypes);
        }
    }

    /**
     * Each placeholder is resolved against the details of the associated task. With exactly one
     * user, the placeholder text is replaced by that user's mention. With no users, it is
     * collected under the "placeholder" key and later stripped from the text. With several users,
     * the text is left as it is. In every case the resolved users are added to the mentions,
     * skipping ids already present.
     */
    private CommentsForm parsePlaceholders(CommentsForm commentsForm, List<String> mentions, List<String> placeholders) throws Exception {
        Map<String, List<String>> rejectedMap = new HashMap<>();
        String comment = commentsForm.getComment();
        if (placeholders != null) {
            for (int i = 0; i < placeholders.size(); i++) {
                TaskDetailsForm taskDetails = TaskUtils.getInstance().getTaskDetails(commentsForm.getAssociatedEntityId());
                List<Long> users = TaskUtils.getInstance().getUserListforPlaceholders(taskDetails, placeholders.get(i));
                if (users.size() == 1) {
                    comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholders.get(i), users.get(0));
                } else if (users.isEmpty()) {
                    if (!rejectedMap.containsKey("placeholder")) {
                        rejectedMap.put("placeholder", new ArrayList<String>());
                    }
                    rejectedMap.get("placeholder").add(placeholders.get(i));
                }
                for (int j = 0; j < users.size(); j++) {
                    if (!mentions.contains(users.get(j).toString())) {
                        mentions.add(users.get(j).toString());
                    }
                }
            }
            // Unresolved placeholders are removed in one call after the loop. This runs only when
            // placeholders were parsed; otherwise the comment is stored unchanged.
            comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
        }
        commentsForm.setMentions(mentions);
        commentsForm.setComment(comment);
        return commentsForm;
    }

    /**
     * Returns, as strings, the mentioned user ids that fail the rule for the display parent
     * entity. For a "project" parent, the rule is ViewProjectTask permission on the parent entity
     * id. For a "milestone" parent, it is the same permission against the milestone's project and
     * owner. For any other parent, the user must pass the technician check. Each mention must be a
     * numeric string, or parseLong throws NumberFormatException.
     */
    private List<String> getRejectedUsersList(CommentsForm commentsForm, List<String> mentions) throws Exception {
        String entity = commentsForm.getDispParentEntity();
        List<String> rejectedUsersList = new ArrayList<>();
        if (entity.equals("project")) {
            for (int i = 0; i < mentions.size(); i++) {
                Long id = Long.parseLong(mentions.get(i));
                if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", commentsForm.getParentEntityId(), null, commentsForm.getEntityOwnerId())) {
                    rejectedUsersList.add(id.toString());
                }
            }
        } else if (entity.equals("milestone")) {
            // The milestone details are loaded once before the loop, because every mention is
            // checked against the same project and owner.
            MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(commentsForm.getParentEntityId());
            for (int i = 0; i < mentions.size(); i++) {
                Long id = Long.parseLong(mentions.get(i));
                if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", milestoneForm.getProjectid(), milestoneForm.getOwnerid(), commentsForm.getEntityOwnerId())) {
                    rejectedUsersList.add(id.toString());
                }
            }
        }else{
            for (int i = 0; i < mentions.size(); i++) {
                Long id = Long.parseLong(mentions.get(i));
                if (!ServiceDeskUtil.getInstance().isTechnicianCheck(id)) {
                    rejectedUsersList.add(id.toString());
                }
            }
        }
        return rejectedUsersList;
    }

    /**
     * Up to two notification groups go into one DataObject: one header row per group in
     * DynamicNotifications, each with UserNotifications rows that point at it.
     */
    public void sendTechSpaceNotification(CommentsForm commentsForm) throws Exception {
        Long taskId=commentsForm.getAssociatedEntityId();
        DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
        if (commentsForm.getMentions() != null) {
            List mentions = commentsForm.getMentions();
            // Duplicate ids are removed through a HashSet so that no user gets two rows for the
            // same mention; the original order is not kept.
            mentions = new ArrayList(new HashSet(mentions));
            Row notifyRow = new Row("DynamicNotifications");
            notifyRow.set("MODULEID", taskId);
            notifyRow.set("MODULE", "Task");
            notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
            notifyRow.set("NOTIFY_TYPE", "task-comment-mention");
            notifyRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
            notifDO.addRow(notifyRow);
            for (int i = 0; i < mentions.size(); i++) {
                Long userId = Long.valueOf(mentions.get(i).toString());
                // Only technicians get a UserNotifications row. Each row takes its
                // DYNAMICNOTIFICATIONID from the header row before the DataObject is persisted.
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                    Row users_notifyRow = new Row("UserNotifications");
                    users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
                    users_notifyRow.set("USERID", userId);
                    users_notifyRow.set("ISREAD", false);
                    notifDO.addRow(users_notifyRow);
                }
            }
        }
        // A reply notification is added only when a parent comment exists and its owner passes the
        // technician check. It gets its own header row of type task-comment-reply.
        if ((commentsForm.getParentComment() != null) && (ServiceDeskUtil.getInstance().isTechnicianCheck(commentsForm.getParentCommentOwner()))) {
            Row notifyRow = new Row("DynamicNotifications");
            notifyRow.set("MODULEID", taskId);
            notifyRow.set("MODULE", "Task");
            notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
            notifyRow.set("NOTIFY_TYPE", "task-comment-reply");
            notifyRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
            notifDO.addRow(notifyRow);
            Row users_notifyRow = new Row("UserNotifications");
            users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
            users_notifyRow.set("USERID", commentsForm.getParentCommentOwner());
            users_notifyRow.set("ISREAD", false);
            notifDO.addRow(users_notifyRow);
        }
        JobInputObjectStore objectStore = new JobInputObjectStore();
        objectStore.addObject("type", "techspace");
        objectStore.addObject("notificationDO", notifDO);
        // Nothing is dispatched unless at least one UserNotifications row was added, so a header
        // row with no recipients is never sent.
        if (notifDO.containsTable("UserNotifications")) {
            if (JobScheduler.isJobSchedulerRunning()) {
                JobQueue.addOneTimeJobToQueue(new JobInput(), objectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
            } else {
                // When persisting directly, the cache is updated from the returned DataObject,
                // under a lock on this handler instance.
                DataObject notifDos = ResourcesUtil.getInstance().add(notifDO);
                synchronized (this) {
                    if (notifDos.containsTable("DynamicNotifications")) {
                        NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
                    }
                }
            }
        }
    }
}
