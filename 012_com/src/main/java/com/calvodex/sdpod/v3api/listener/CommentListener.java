/*
 * Hooks comment add and update events to process mentions before the database write and to send
 * notifications after it. Events whose parent entity is dynamic are skipped in both phases. After
 * the write, the comment bean is filled from transient request values and parent navigation data.
 * Custom triggers then run. Notifications are either queued as a one-time job or sent inline,
 * depending on whether the job scheduler is running.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListener implements EntityListener{

	@Override
	public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
		EventType eventType = entityEvent.getType();
		if(eventType==EventType.ADD || eventType == EventType.UPDATE) {
			if(!entityEvent.getNavigationInfo().getParentEntity().isDynamicEntity()) {
				// Mention handling runs before the row is stored. Only add and update on
				// non-dynamic parents reach this call.
				CommentUtil.getInstance().handleMentions(entityEvent);
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent entityEvent) throws Exception {
		APIRequest apiRequest = entityEvent.request;
		EventType eventType = entityEvent.getType();
		if(eventType==EventType.ADD || eventType == EventType.UPDATE) {
			if(!entityEvent.getNavigationInfo().getParentEntity().isDynamicEntity()) {
				// The bean must be filled before the triggers and notifications below run, because
				// they read its mentions, parent comment and parent entity data.
				CommentBean bean = (CommentBean) entityEvent.new_beanobj;
				// The mentions and parent comment bean come from transient values on the same
				// request and are not loaded from the database here.
				bean.setMentions((List<String>) apiRequest.getTransientValue("mentions"));
				bean.setParentBean((CommentBean) apiRequest.getTransientValue("parentCommentBean"));
				String parentEntity = entityEvent.getNavigationInfo().getParentEntity().getName();
				bean.setParentEntity(parentEntity);
				bean.setParentEntityId(entityEvent.getNavigationInfo().getParentId());
				CommentUtil.getInstance().handleCustomtriggers(entityEvent);
				ArrayList<String> notTypes = new ArrayList<>();
				// Every notified comment gets the mention type.
				notTypes.add("comment-mention");
				
				/**
				 * For a reply whose parent comment owner is not among the mentions,
				 * also add the notification type 'comment-reply'.
				 */
				if(bean.getParentBean() != null 
							&& !bean.getMentions().contains(bean.getParentBean().getCommentOwner())) {
					// For example, a reply to a comment owned by a user who is not mentioned is
					// sent with both "comment-mention" and "comment-reply". That owner therefore
					// receives a reply notification rather than a mention.
					notTypes.add("comment-reply");
				}
				try {
					// When the scheduler runs, notification work leaves the request thread. The
					// bean and type list travel in the object store, while the ids, path and
					// mentions go in the JSON input.
					if(JobScheduler.isJobSchedulerRunning()) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ENTITY_NAME","Comment");
						jsonObject.put("NOTIFY_FROM","CommentAPI");
						jsonObject.put("ENTITY_ID",bean.getId());
						jsonObject.put("path",APIFrameworkUtil.getPath(entityEvent.getNavigationInfo(),entityEvent.getEntity(),bean.getId()));
						jsonObject.put("mentions", new org.json.JSONArray(bean.getMentions()));
						JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
						jobInputObjectStore.addObject("commentBean", bean);
						jobInputObjectStore.addObject("notTypes", notTypes);
						JobInput jobInput = new JobInput(jsonObject);
						JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore,JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
					}
					else {
						// Without the scheduler, notifications are sent inline on the request
						// thread.
						CommentUtil.getInstance().sendNotifications(bean, entityEvent.getNavigationInfo(), notTypes);
					}
				}catch(Exception e) {
					// Failures while queuing or sending are only printed, so they do not propagate
					// out of the after-event.
					e.printStackTrace();
				}
			}
		}
	}
}
