/*
 * Processes comment mentions and sends mention and reply notifications. Before an add or update,
 * it expands shorthand mentions and keeps only user mentions that are new compared with the old
 * content. It stores their ids as the request's "mentions" transient value, drops users that
 * CommentUtil rejects for the parent entity, resolves placeholders and writes the result back to
 * the bean. After the save, it reattaches that list and the parent details to the bean, fires a
 * custom trigger for client comments on projects, and queues or sends notifications. afterDBEvent
 * relies on beforeDBEvent having run for the same request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CommentUtil;
import com.calvodex.servicedesk.mentions.Util.MentionsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
		APIRequest apiRequest = entityEvent.request;
		EventType eventType = entityEvent.getType();
		if(eventType == EventType.ADD || eventType == EventType.UPDATE){
			NavigationInfo navigationInfo = entityEvent.getNavigationInfo();
			CommentBean oldBean = (CommentBean) entityEvent.old_ro_beanobj;
			CommentBean commentBean = (CommentBean) entityEvent.new_beanobj;
			String comment = commentBean.getContent();
			comment = MentionsUtil.getInstance().parseShortHandMentions(comment);
			Map<String,List<String>>	mentionsMap = MentionsUtil.getInstance().parseMentions(comment);
			if(oldBean != null){
				Map<String,List<String>> oldMentionsMap = MentionsUtil.getInstance().parseMentions(oldBean.getContent());
				// On update, only mentions missing from the old content remain, so editing a
				// comment does not notify users who were already mentioned.
				mentionsMap = MentionsUtil.getInstance().filterNewMentions(oldMentionsMap, mentionsMap);
			}
			List<String> mentions = mentionsMap.get("user");
			if(mentions == null) {
				mentions = new ArrayList<String>();
			}

			List<Long> mentionsList = new ArrayList<Long>();
			for(String mention: mentions){
				// Each user mention must be a numeric id. Long.parseLong throws on anything else
				// and aborts the event.
				mentionsList.add(Long.parseLong(mention));
			}
			// The same list object is stored, so the rejected users removed from it below are also
			// gone when afterDBEvent reads it back.
			apiRequest.setTransientValue("mentions", mentionsList);

			Long grandParentId = null;
			if(navigationInfo.getGrandParentInfo() != null){
				grandParentId = navigationInfo.getGrandParentInfo().getParentId();
			}

			// The grandparent id is passed only for nested navigation and is null otherwise.
			List<String> rejectedUsersList = CommentUtil.getInstance().getRejectedUsersList(navigationInfo.getParentEntity().getName(),navigationInfo.getParentId(), grandParentId, mentionsList);
			// Rejected users are removed from both the string list and the Long list so the two
			// stay consistent.
			mentions.removeAll(rejectedUsersList);
			mentionsList.removeIf(mention -> rejectedUsersList.contains(String.valueOf(mention)));

			comment = MentionsUtil.getInstance().removeUserMentions(comment, rejectedUsersList);
			comment = CommentUtil.getInstance().parsePlaceholders(navigationInfo.getParentEntity().getName(),navigationInfo.getParentId(),comment, mentionsList, mentionsMap.get("placeholder"));

			commentBean.setMentions(mentionsList);
			commentBean.setContent(comment);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent entityEvent) throws Exception {
		APIRequest apiRequest = entityEvent.request;
		EventType eventType = entityEvent.getType();

		if(eventType == EventType.ADD || eventType == EventType.UPDATE){	 
			CommentBean bean = (CommentBean) entityEvent.new_beanobj;
			// Relies on the "mentions" list stored by beforeDBEvent on the same request.
			bean.setMentions((List<Long>) apiRequest.getTransientValue("mentions"));
			bean.setParentBean((CommentBean)apiRequest.getTransientValue("parentCommentBean"));
			String parentEntity = entityEvent.getNavigationInfo().getParentEntity().getName();
			bean.setParentEntity(parentEntity);
			bean.setParentEntityId(entityEvent.getNavigationInfo().getParentId());
			// The custom trigger fires only for comments on projects made by a client request. The
			// current project is fetched first and passed along.
			if("project".equals(bean.getParentEntity()) && apiRequest.requestPolicy.fromClient) {
				// Any event type other than ADD counts as an update here.
				String operation = "ADD".equals(entityEvent.getType().name())? "CommentAdded":"CommentUpdated";
				EntityBeanObject projectJSON = (EntityBeanObject) SDPAPIUtil.invokeGetAPI(bean.getParentEntity(), bean.getParentEntityId(), null, null, true, true, false, null).er.getData();	
				CustomTriggerUtil.getInstance().invokeCustomTrigger(bean.getParentEntity(), operation, null,projectJSON, entityEvent.differingValues,bean.getEntityOrRelationName(),entityEvent.new_beanobj);
			}
			ArrayList<String> notTypes = new ArrayList<String>();
			notTypes.add("comment-mention");
			// The reply notification is added only if the parent comment's owner is not already
			// mentioned, so that owner is not notified twice.
			if (bean.getParentBean() != null && !bean.getMentions().contains(bean.getParentBean().getCommentOwner())) {
				notTypes.add("comment-reply");
			}
			try {
				// When the job scheduler is running, the notification is queued as a one-time job.
				// Otherwise it is sent on the current thread.
				if (JobScheduler.isJobSchedulerRunning()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ENTITY_NAME", "Comment");
					jsonObject.put("NOTIFY_FROM", "CommentAPI");
					jsonObject.put("ENTITY_ID", bean.getId());
					jsonObject.put("path", APIFrameworkUtil.getPath(entityEvent.getNavigationInfo(), entityEvent.getEntity(), bean.getId()));
					jsonObject.put("mentions", new JSONArray(bean.getMentions()));
					JobInputObjectStore jobObj = new JobInputObjectStore();
					jobObj.addObject("commentBean", bean);
					jobObj.addObject("notTypes", notTypes);
					JobInput Jobinput = new JobInput(jsonObject);
					JobQueue.addOneTimeJobToQueue(Jobinput, jobObj, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
				} else {
					CommentUtil.getInstance().sendNotifications(bean, entityEvent.getNavigationInfo(), notTypes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
