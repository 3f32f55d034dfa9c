/*
 * Keeps per-topic solution counts and solution notifications in step with solution writes. An add
 * raises the new topic's count, and an update raises the new topic's count and lowers the old
 * one's. A delete lowers the old topic's count, and solutions carrying solution_association also
 * get their inline image URLs rewritten. Finally, notifications are triggered from the stored
 * solution details for adds, updates, and approve or reject operations.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionNotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionListener implements EntityListener {

	private static Logger logger = Logger.getLogger(SolutionListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject oldBean = event.old_ro_beanobj;
		EntityBeanObject newBean = event.new_beanobj;
		EventType operation = event != null ? event.getType() : null;
		JSONObject topicJson = newBean != null ? (JSONObject) newBean.get("topic") : null;

		if (EventType.ADD == operation || EventType.UPDATE == operation) {
			
			if(newBean.has("solution_association")) {
				Long solutionId = newBean.getId();
				SolutionUtil.getInstance().modifyInlineImgUrl(solutionId);
			}
			
			if (topicJson != null && topicJson.has("id")) {
				// The topic id is read as a String and parsed with Long.valueOf.
				String topic_id = (String) topicJson.get("id");
	
				if (EventType.ADD == operation) {
					SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topic_id), true);
				} else if (EventType.UPDATE == operation) {
					SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topic_id), true);
				}
			}
			// Example: moving a solution from topic 3 to topic 5 raises 5 and lowers 3. An update
			// that keeps topic 3 raises it and then lowers it, leaving it unchanged.
			if (EventType.UPDATE == operation) {
				JSONObject oldTopicJson = (JSONObject) oldBean.get("topic"); // No I18N
				if (oldTopicJson != null && oldTopicJson.has("id")) {

					String old_topic_id = (String) oldTopicJson.get("id");
					SolutionUtil.getInstance().updateTopicCount(Long.valueOf(old_topic_id), false);
				}
			}
		} else if (EventType.DELETE == operation) {
			// On delete only the old bean carries the topic, so only that topic's count is
			// lowered.
			JSONObject oldTopicJson = (JSONObject) oldBean.get("topic");		// No I18N
			if (oldTopicJson != null && oldTopicJson.has("id")) {
				String old_topic_id = (String) oldTopicJson.get("id");
				SolutionUtil.getInstance().updateTopicCount(Long.valueOf(old_topic_id), false);
			}
		}
		handleSolutionNotifications(event);
	}

	// handles Notification
	private void handleSolutionNotifications(EntityEvent event) throws Exception {

		EventType operation = event != null ? event.getType() : null;

		if ((operation != null && EventType.ADD == operation) || EventType.UPDATE == operation || ((event.request.convenienceOperationName != null && ("approve".equals(event.request.convenienceOperationName) || "reject".equals(event.request.convenienceOperationName))))) {

			// Reloads the saved solution by id, so notifications are built from the stored state
			// rather than from the request input.
			Long entityID = event.new_beanobj.getId();
			SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(entityID);
			SolutionNotificationUtil.getInstance().triggerSolutionNotifications(solutionForm);
		}
	}
}
