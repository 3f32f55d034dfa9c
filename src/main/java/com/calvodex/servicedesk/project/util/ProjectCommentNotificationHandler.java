/*
 * Handles mentions in project comments with the same steps as the milestone handler. It expands
 * and parses mentions, drops users without ViewProject and then the author, resolves placeholders,
 * and sends email. Every accepted placeholder here resolves to the form's entity owner.
 * sendTechSpaceNotification builds project-comment-mention and project-comment-reply rows from the
 * stored mentions and the parent comment. Both email and in-app delivery queue a
 * COMMENT_NOTIFICATION_JOB when the scheduler runs, and otherwise do the work directly.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectCommentNotificationHandler implements CommentNotificationHandler{
	
	@Override
	public CommentsForm getMentions(CommentsForm commentsForm) throws Exception {
		String comment  = commentsForm.getComment();
		comment = MentionsUtil.getInstance().parseShortHandMentions(comment);
		Map<String,List<String>> map = MentionsUtil.getInstance().parseMentions(comment);
		List<String> mentions = map.get("user");
		// With no "user" entry an empty list is used, so placeholders and email are still
		// processed.
		if(mentions == null) {
			mentions = new ArrayList();
		}
		// Rejected ids are removed from both the list and the comment text, so the text keeps only
		// mentions that will be notified.
		List rejectedUsersList = getRejectedUsers(commentsForm.getAssociatedEntityId(), mentions);
		mentions.removeAll(rejectedUsersList);
		comment = MentionsUtil.getInstance().removeUserMentions(comment, rejectedUsersList);
	    commentsForm.setComment(comment);
		Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
		// The author is dropped by string id; List.remove(Object) removes only the first equal
		// entry.
		mentions.remove(loggedInUser.toString());
		// Placeholder expansion runs after the author is dropped, so a placeholder can add the
		// author back when they are the entity owner.
		commentsForm = parsePlaceholders(commentsForm,mentions,map.get("placeholder"));
		sendEmailNotification(commentsForm);
		return commentsForm;
	}
	
	private void sendEmailNotification(CommentsForm commentsForm) throws Exception{
		JobInputObjectStore objectStore = new JobInputObjectStore();
		objectStore.addObject("type", "email");
		objectStore.addObject("commentsForm", commentsForm);
		ArrayList notTypes = new ArrayList();
		notTypes.add("comment-mention");
		// The reply email is skipped when the parent comment owner is already mentioned. Example:
		// mentions ["7"] with parent owner 7 gives only "comment-mention"; with parent owner 9 it
		// gives both types.
		if(!commentsForm.getMentions().contains(String.valueOf(commentsForm.getParentCommentOwner()))){
			notTypes.add("comment-reply");
		}
		objectStore.addObject("notTypes", notTypes);
		if(JobScheduler.isJobSchedulerRunning()){
        	JobQueue.addOneTimeJobToQueue(new JobInput(), objectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
        }
        else{
    	   NotifyUtil.getInstance().sendSeperateEmailNotification(commentsForm, notTypes);
        } 	
	}

	@Override
	public void sendTechSpaceNotification(CommentsForm commentsForm) throws Exception {
		Long projectId = commentsForm.getAssociatedEntityId();
		Row notifyRow ;
		Row users_notifyRow;
		String notType = null;
		notType = "project-comment-mention";
		DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
		// Null mentions skip this block; an empty list still adds a DynamicNotifications row with
		// no user rows.
		if(commentsForm.getMentions() != null) {
			notifyRow = new Row("DynamicNotifications"); 
			notifyRow.set("MODULEID",projectId);
			notifyRow.set("MODULE", "Project");  
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE",notType);
			notifyRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
			List mentions = commentsForm.getMentions();
			notifDO.addRow(notifyRow);
			
			for(int i=0; i<mentions.size();i++){
					Long userId = Long.valueOf(mentions.get(i).toString());
					// Only technicians get UserNotifications rows.
					if(ServiceDeskUtil.getInstance().isTechnicianCheck(userId)){
						users_notifyRow = new Row("UserNotifications");
						users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
						users_notifyRow.set("USERID", userId);
					    users_notifyRow.set("ISREAD", false);
					    notifDO.addRow(users_notifyRow);
					}
				}
		}

		// A technician who owns the parent comment gets a separate reply row even when they were
		// also mentioned.
		if(commentsForm.getParentComment() != null && ServiceDeskUtil.getInstance().isTechnicianCheck(commentsForm.getParentCommentOwner())){
			notifyRow = new Row("DynamicNotifications"); 
			notifyRow.set("MODULEID",projectId);
			notifyRow.set("MODULE", "Project");  
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE","project-comment-reply");
			notifyRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
		    notifDO.addRow(notifyRow);
		   
		    users_notifyRow = new Row("UserNotifications");
		    users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
		    users_notifyRow.set("USERID", commentsForm.getParentCommentOwner());
		    users_notifyRow.set("ISREAD", false);
		    notifDO.addRow(users_notifyRow);
		}
		
		JobInputObjectStore objectStore = new JobInputObjectStore();
		objectStore.addObject("type", "techspace");
		objectStore.addObject("notificationDO", notifDO);
		// Rows are stored only when at least one recipient row exists; without the scheduler the
		// add happens inline and the result refreshes the notification cache under this handler's
		// lock.
		if(notifDO.containsTable("UserNotifications")){
			if(JobScheduler.isJobSchedulerRunning()){
	        	JobQueue.addOneTimeJobToQueue(new JobInput(), objectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
	        }
	        else{
		        DataObject notifDos = ResourcesUtil.getInstance().add(notifDO);
		        synchronized(this){
			        if(notifDos.containsTable("DynamicNotifications")){
			        	NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
		        	}
		        }
	        }
		}
		
	}

	/**
	 * Returns, as strings, the ids that fail ViewProject on the given project, with the owner and
	 * last arguments passed as null; a non-numeric mention makes parseLong throw.
	 */
	private List<String> getRejectedUsers(Long projectId,List<String> mentions) throws Exception{
		List<String> rejectedUsersList  = new ArrayList();
		if(mentions.isEmpty()) {
			return rejectedUsersList;
		}
        for(String m:mentions){
            Long id = Long.parseLong(m);
            if(!(ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProject", projectId, null, null))){
                rejectedUsersList.add(id.toString());
            }
        }       
        return rejectedUsersList;
	}
	
	private CommentsForm parsePlaceholders(CommentsForm commentsForm,List<String> mentions,List<String> placeholders) throws Exception{
		
		String comment  = commentsForm.getComment();
		// Every accepted placeholder maps to this one owner id, so the owner is added to mentions
		// at most once however many placeholders appear.
		Long owner = commentsForm.getEntityOwnerId();
		Map<String,List<String>> rejectedMap = new HashMap();
		if(placeholders != null) {
			// The allowed list is fetched from ProjectUtil using the entity owner id, and only
			// when the comment has placeholders.
			List<String> projectplaceholders = ProjectUtil.getInstance().getPlaceholders(owner);
			for(int i=0;i<placeholders.size();i++) {
				if(projectplaceholders.contains(placeholders.get(i))) {
					comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholders.get(i), owner);
					if(!mentions.contains(commentsForm.getEntityOwnerId().toString())) {
						mentions.add(commentsForm.getEntityOwnerId().toString());
					}
				}
				else {
					if(!rejectedMap.containsKey("placeholder")) {
						rejectedMap.put("placeholder", new ArrayList<String>());
					}
					rejectedMap.get("placeholder").add(placeholders.get(i));
				}
			}
			// Unknown placeholders collected in the loop are stripped from the text in one call.
			comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
		}
		commentsForm.setMentions(mentions);
		commentsForm.setComment(comment);
		return commentsForm;
	}
	
}
