/*
 * Checks and carries out a topic delete before the database write. The request may name a topic to
 * receive the deleted topic's solutions (solution_to_topic) and one to receive its subtopics
 * (subtopic_to_topic). The target ids are checked against the topic and its tree, and any failure
 * is recorded on the response and rejected with 4001. Once the checks pass, solutions and
 * subtopics are moved and user preferences are updated, and the delete goes ahead even if those
 * moves fail.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TopicListener implements EntityListener {
	private static Logger logger = Logger.getLogger(TopicListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.getType().equals(EventType.DELETE)) {
			logger.log(Level.INFO, "Inside ChecklistListener beforeDBEvent");
			APIRequest apiRequest = APIContext.getAPIRequest();
			// A move to trash keeps the topic's contents, so no checks or moves are needed.
			if("move_to_trash".equals(apiRequest.convenienceOperationName)) {
				return;
			}
			EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
			// A live topic that still has solutions cannot be deleted when the request gives a
			// target solution topic that is zero or below; this is rejected with 4017.
			if(oldBean.optLong("solution_count") != 0 && !oldBean.optBoolean("isdeleted")){
			InputData inputData = apiRequest.inputData;
			if (inputData != null) {
				JSONObject inputJson = inputData.getInputJSON();
				if (inputJson != null && inputJson.optJSONObject("topic") != null && inputJson.optJSONObject("topic").optLong("solution_to_topic") <= 0) {
				throw new SDPAPIException(4017);
			}
			}
			}
		Long topicID = apiRequest.inputData.getCurrentEntityID();
		EntityMessages messages = new EntityMessages(topicID);
		InputData inputData = apiRequest.inputData;
		String msg = "";
		// A value of -1 means the key was absent, and 0 means it was sent as null. With
		// {"solution_to_topic": null, "subtopic_to_topic": null}, both become 0 and the delete goes
		// ahead with nothing moved.
		Long parentId = (long) -1;
		Long parentSubTopic = (long) -1;
		boolean isallowedToDelete = true;
		if (inputData.getInputJSON() != null && inputData.getInputJSON().length() > 0) {
			JSONObject parentJson = (JSONObject) inputData.getInputJSON().opt("topic");
			if (parentJson != null && parentJson.has("solution_to_topic")) {
				parentId = !parentJson.isNull("solution_to_topic") ? Long.valueOf(String.valueOf(parentJson.get("solution_to_topic"))) : 0;
			}
			if (parentJson != null && parentJson.has("subtopic_to_topic")) {
				parentSubTopic = !parentJson.isNull("subtopic_to_topic") ? Long.valueOf(String.valueOf(parentJson.get("subtopic_to_topic")))
						: 0;
			}
		}
		// Both keys sent as null means the caller chose to move nothing, so all checks are
		// skipped.
		if (parentId == 0 && parentSubTopic == 0) {
			return;
		}
		try {
		DataObject entityDO = TopicUtil.getInstance().getTopicDetailsDob(topicID);
		// With no solution target given, a topic that holds solutions or subtopics needs a "topic"
		// object naming at least one target key; otherwise the delete is refused.
		if (parentId == -1 && !entityDO.isEmpty() && entityDO.containsTable("KB_Topics")) {
			Long solCount = entityDO.getRow("KB_Topics").getLong("SOLUTION_COUNT");
			Long subTopicsCount = TopicUtil.getInstance().getSubTopicsCount(topicID);
			entityDO.getRow("KB_Topics").getString("TOPICNAME");
				if (solCount > 0 || subTopicsCount > 0) {
				if (inputData.getInputJSON() == null || inputData.getInputJSON().optJSONObject("topic") == null) {
					throw new SDPAPIException(4001);
				} else {
					JSONObject parentJson = (JSONObject) inputData.getInputJSON().get("topic");
					if (!parentJson.has("solution_to_topic") && !parentJson.has("subtopic_to_topic")) {
							throw new SDPAPIException(4001);
						}
						}
					}
					}
			// A topic cannot receive its own solutions or subtopics, and any nonzero target must
			// be an existing topic.
			if (topicID.equals(parentId)) {
					throw new SDPAPIException(4001,
							SDPAPIUtil.getI18NString("sdp.api.topic.solution.move.error"));
				}
				if (parentId != null && parentId != 0 && !isTopicExist(parentId)) {
					throw new SDPAPIException(4001,
							SDPAPIUtil.getI18NString("sdp.api.topic.solution.move.notexist"));
				}
				if (topicID.equals(parentSubTopic)) {
					throw new SDPAPIException(4001,
							SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.error"));
				}
				if (parentSubTopic != null && parentSubTopic != 0 && !isTopicExist(parentSubTopic)) {
					throw new SDPAPIException(4001,
							SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.notexist"));
				}
				// Subtopics cannot be moved under one of the deleted topic's own subtopics.
				if (TopicUtil.getInstance().getSubTopicIds(topicID).contains(parentSubTopic)) {
					throw new SDPAPIException(4001,
							SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.notexist"));
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
				isallowedToDelete = false;
				messages.addFailure(ex);
			} finally {
				if (!isallowedToDelete) {
					apiRequest.er.addMessages(messages);
				}
			}
			if (!isallowedToDelete) {
				throw new SDPAPIException(4001);
			}
			try {
				// Only positive ids cause a move, so absent (-1) and null (0) targets are skipped.
				// The move errors below are only logged.
				if (parentId != null && parentId > 0) {
				TopicUtil.getInstance().updateTopicCount(topicID, parentId);
					TopicUtil.getInstance().changeTopicForSolutions(topicID, parentId);
			}
				if (parentSubTopic != null && parentSubTopic > 0) {
				TopicUtil.getInstance().changeParentForSubTopics(topicID, parentSubTopic);
			}
				TopicUtil.getInstance().updateUserPreference(topicID);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}
	/**
	 * Builds a summary message of what a topic holds. With counts 3 and 0 it adds only the
	 * solution part and no "and"; with both counts zero it returns an empty string.
	 */
	public String message(Long solutioncount, Long subTopicsize, String topicname) throws Exception {
		String msg = "";
		if (solutioncount > 0 || subTopicsize > 0) {
			msg = SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.topiccontains", new String[] { topicname });
			if (solutioncount > 0) {
				msg = msg + " " + solutioncount + " " + SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.solutions");
			}
			if (solutioncount > 0 && subTopicsize > 0) {
				msg = msg + " " + SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.and");
			}
			if (subTopicsize > 0) {
				msg = msg + " " + subTopicsize + " " + SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.subtopics");
			}
		}
		return msg;
	}

	public boolean isTopicExist(Long parentTopic) throws Exception {
		return TopicUtil.getInstance().isTopicExists(parentTopic);
	}
}
