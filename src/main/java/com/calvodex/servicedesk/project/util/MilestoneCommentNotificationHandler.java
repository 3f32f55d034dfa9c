/*
 * Processes mentions in a milestone comment and builds the notifications they cause. getMentions
 * expands shorthand mentions and parses user ids and placeholders. It drops users who fail the
 * ViewMileStone check, and then the author. It turns each accepted placeholder into a mention of
 * an owner, then sends email through the job queue or directly. sendTechSpaceNotification is a
 * separate entry point that reads the mentions list stored on the form, so it produces mention
 * rows only once that list has been set, as getMentions does.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles mentions in milestone comments. It drops users who cannot view the milestone, resolves
 * placeholders to the owner they name, and sends email and in-app notifications.
 */
public class MilestoneCommentNotificationHandler implements CommentNotificationHandler{

	@Override
	public CommentsForm getMentions(CommentsForm commentsForm) throws Exception {
		// Shorthand mentions are expanded first so parseMentions sees them in full form; the
		// parsed map is then read under the keys "user" and "placeholder".
		String comment  = commentsForm.getComment();
		comment = MentionsUtil.getInstance().parseShortHandMentions(comment);
		Map<String,List<String>> map = MentionsUtil.getInstance().parseMentions(comment);
		List<String> mentions = map.get("user");
		// A comment with no user mentions has no "user" entry, so an empty list is used and
		// placeholder expansion and email still run.
		if(mentions == null) {
			mentions = new ArrayList();
		}
		
		// The milestone is loaded once and shared by the permission check and the placeholder
		// step.
		MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(commentsForm.getAssociatedEntityId());
		
		// Rejected ids are removed from both the id list and the comment text, so the saved text
		// keeps only mentions that will be notified.
		List rejectedUsersList = getRejectedUsers(milestoneForm,commentsForm.getAssociatedEntityId(), mentions);
		mentions.removeAll(rejectedUsersList);
		comment = MentionsUtil.getInstance().removeUserMentions(comment, rejectedUsersList);
	    commentsForm.setComment(comment);
		Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
		// The author is dropped after the permission filter; List.remove(Object) takes out only
		// the first equal entry, while removeAll above takes out every copy.
		mentions.remove(loggedInUser.toString());
		// Placeholders run after the author is dropped, so if the author owns the project or the
		// entity, a placeholder for that owner adds them back to mentions.
		commentsForm = parsePlaceholders(milestoneForm,commentsForm,mentions,map.get("placeholder"));
		sendEmailNotification(commentsForm);
		return commentsForm;
	}
	
	/**
	 * A placeholder the milestone offers becomes a mention of the owner it names (project owner or
	 * milestone owner), who is added to mentions. An unknown placeholder is removed from the text.
	 * With no placeholders the text is unchanged, but mentions are still stored on the form.
	 */
	private CommentsForm parsePlaceholders(MileStoneForm milestoneForm,CommentsForm commentsForm,List<String> mentions,List<String> placeholders) throws Exception{
		
		String comment  = commentsForm.getComment();
		Map<String,List<String>> rejectedMap = new HashMap();
		if(placeholders != null) {
			List<String> projectplaceholders = MileStoneUtil.getInstance().getPlaceholders(milestoneForm);
			// The project-owner label is read from the current user's resource bundle, so the
			// comparison below matches the label in that user's language.
			String projectOwnerPlaceholder = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("mentions.projectowner");
			for(int i=0;i<placeholders.size();i++) {
				if(projectplaceholders.contains(placeholders.get(i))) {
					// Any accepted placeholder other than the project-owner label resolves to the
					// comment form's entity owner, not to a field of the milestone.
					Long owner = placeholders.get(i).equals(projectOwnerPlaceholder) ? milestoneForm.getProjectOwnerID() : commentsForm.getEntityOwnerId();
					comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholders.get(i), owner);
					// Each owner is added once even when several valid placeholders appear.
					if(!mentions.contains(owner.toString())) {
						mentions.add(owner.toString());
					}
				}
				else {
					// Unknown placeholders are gathered under the "placeholder" key so that a
					// single removeMentions call after the loop strips them all from the text.
					if(!rejectedMap.containsKey("placeholder")) {
						rejectedMap.put("placeholder", new ArrayList<String>());
					}
					rejectedMap.get("placeholder").add(placeholders.get(i));
				}
			}
			comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
		}
		commentsForm.setComment(comment);
		commentsForm.setMentions(mentions);
		return commentsForm;
	}
	
	/**
	 * Each mention is parsed with Long.parseLong, so a non-numeric id throws out of getMentions;
	 * rejected ids are returned as strings so that removeAll in getMentions can match them.
	 */
	private List<String> getRejectedUsers(MileStoneForm milestoneForm,Long associatedEntityId,List<String> mentions) throws Exception {
		List rejectedUsersList  = new ArrayList();
		if(mentions.isEmpty()) {
			return rejectedUsersList;
		}
        for(int i=0;i<mentions.size();i++){
            Long id = Long.parseLong(mentions.get(i));
            // Permission is checked against the milestone's project id and owner id for the
            // ViewMileStone action.
            if(!(ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewMileStone", milestoneForm.getProjectid(), milestoneForm.getOwnerid(), null))){
                rejectedUsersList.add(id.toString());
            }
        }
        return rejectedUsersList;
	}
	
	/**
	 * Mention emails are always requested. The reply email is added only when the parent comment
	 * owner is not already mentioned, so that person is not mailed twice. Example: mentions ["12",
	 * "40"] with parent owner 40 gives only "comment-mention"; with parent owner 55 it gives both
	 * types.
	 */
	private void sendEmailNotification(CommentsForm commentsForm) throws Exception{
		JobInputObjectStore objectStore = new JobInputObjectStore();
		objectStore.addObject("type", "email");
		objectStore.addObject("commentsForm", commentsForm);
		ArrayList notTypes = new ArrayList();
		notTypes.add("comment-mention");
		if(!commentsForm.getMentions().contains(String.valueOf(commentsForm.getParentCommentOwner()))){
			notTypes.add("comment-reply");
		}
		objectStore.addObject("notTypes", notTypes);
		// With the scheduler running, the store tagged "email" is queued as a one-time
		// COMMENT_NOTIFICATION_JOB; otherwise the emails are sent on the caller's thread.
		if(JobScheduler.isJobSchedulerRunning()){
        	JobQueue.addOneTimeJobToQueue(new JobInput(), objectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
        }
        else{
    	   NotifyUtil.getInstance().sendSeperateEmailNotification(commentsForm, notTypes);
        } 	
	}

	/**
	 * Builds one DataObject with up to two DynamicNotifications rows, one for mentions and one for
	 * a reply, each followed by the UserNotifications rows that link to it by
	 * DYNAMICNOTIFICATIONID.
	 */
	@Override
	public void sendTechSpaceNotification(CommentsForm commentsForm) throws Exception {
		Long milestoneId = commentsForm.getAssociatedEntityId();
		Row notifyRow ;
		Row users_notifyRow;
		DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
		// Null mentions skip this block; an empty list still adds a DynamicNotifications row but
		// no user rows.
		if(commentsForm.getMentions() != null) {
			List mentions = commentsForm.getMentions();
			notifyRow = new Row("DynamicNotifications"); 
			notifyRow.set("MODULEID",milestoneId);
			notifyRow.set("MODULE", "Milestone");  
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE","milestone-comment-mention");
			notifyRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
			notifDO.addRow(notifyRow);
			for(int i=0; i<mentions.size();i++){
					Long userId = Long.valueOf(mentions.get(i).toString());
					// Only technicians get in-app rows; other mentioned users get email only.
					if(ServiceDeskUtil.getInstance().isTechnicianCheck(userId)){
						users_notifyRow = new Row("UserNotifications");
						users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
						users_notifyRow.set("USERID", userId);
					    users_notifyRow.set("ISREAD", false);
					    notifDO.addRow(users_notifyRow);
					}
				}
		}
		// A technician who owns the parent comment gets a reply row even if they were also
		// mentioned, so they receive two in-app entries.
		if(commentsForm.getParentComment() != null && ServiceDeskUtil.getInstance().isTechnicianCheck(commentsForm.getParentCommentOwner())){
			notifyRow = new Row("DynamicNotifications"); 
			notifyRow.set("MODULEID",milestoneId);
			notifyRow.set("MODULE", "Milestone");  
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE","milestone-comment-reply");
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
		// Nothing is stored unless at least one UserNotifications row exists, so a notification
		// with no recipients is dropped.
		if(notifDO.containsTable("UserNotifications")){
			if(JobScheduler.isJobSchedulerRunning()){
	        	JobQueue.addOneTimeJobToQueue(new JobInput(), objectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
	        }
	        else{
		        // Without the scheduler the rows are written at once, and the DataObject returned
		        // from the add is used to refresh the user notification cache while holding this
		        // handler's lock.
		        DataObject notifDos = ResourcesUtil.getInstance().add(notifDO);
		        synchronized(this){
			        if(notifDos.containsTable("DynamicNotifications")){
			        	NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
		        	}
		        }
	        }
		}
		
	}

}
