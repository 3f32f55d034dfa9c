/*
 * Delivers a queued comment notification either as email or as an in-app notification, chosen by
 * the type object in the job's object store. Email uses the stored CommentsForm and notification
 * type list; techspace adds the stored notification DataObject and refreshes the user notification
 * cache from the added rows.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.ArrayList;

public class CommentNotificationJobExecutor extends SDPJobExecutorImpl {
	
	public CommentNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}
	
	@Override
	public void execute() throws Exception {
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		if(jobInputObjectStore.getObject("type").equals("email"))
		{
		CommentsForm commentsForm=(CommentsForm)jobInputObjectStore.getObject("commentsForm");
		ArrayList<String> notTypes=(ArrayList)jobInputObjectStore.getObject("notTypes");
		// Only the first notification type is looked up here, so notTypes must hold at least one
		// element.
		NotifyUtil.getInstance().getNotificationDetailsForm((notTypes).get(0).toString());
		commentsForm.getMentions();
		
		commentsForm.getComment();
		
		NotifyUtil.getInstance().sendSeperateEmailNotification(commentsForm, notTypes);
		}
		else if (jobInputObjectStore.getObject("type").equals("techspace")){	
			DataObject notifDo = (DataObject)jobInputObjectStore.getObject("notificationDO");
			DataObject notifDos = ResourcesUtil.getInstance().add(notifDo);
					// The lock is on this executor instance, so it serialises cache updates only
					// among calls made through the same executor.
					synchronized (this) {
						if (notifDos.containsTable("DynamicNotifications")) {
							NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
						}
					}
				}
}
}
