/*
 * Validates topic deletes and moves a deleted topic's solutions and subtopics to the target topics
 * named in the request. beforeDBEvent reads the shared APIRequest from APIContext, its old bean
 * and its input JSON. It first checks the move targets (solution_to_topic and subtopic_to_topic),
 * turning any failure into an error message and a 4001 error. Only after these checks pass does it
 * ask TopicUtil to move solutions, re-parent subtopics and update user preferences, in that order.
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

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TopicListener implements EntityListener {	
	
	private static Logger logger = Logger.getLogger(TopicListener.class.getName());
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(event.getType().equals(EventType.DELETE)) {
			logger.log(Level.INFO, "Inside ChecklistListener beforeDBEvent");
			APIRequest apiRequest = APIContext.getAPIRequest();
			// Moving to trash is a soft delete, so none of the move checks apply.
			if("move_to_trash".equals(apiRequest.convenienceOperationName)) {
	    		return;
	    	}
			EntityBeanObject oldBean  = apiRequest.authInfo.oldBean;
			// A topic that still holds solutions and is not yet marked deleted needs a positive
			// solution_to_topic; optLong gives 0 when the key is missing, so a missing key is
			// rejected with 4017.
			if(oldBean.optLong("solution_count") != 0 && !(oldBean.optBoolean("isdeleted"))) {
				InputData inputData = apiRequest.inputData;
        		if(inputData != null) {
        			JSONObject inputJson = inputData.getInputJSON();
        			if(inputJson != null && inputJson.optJSONObject("topic") != null && (inputJson.optJSONObject("topic").optLong("solution_to_topic") <= 0)) {
        				throw new SDPAPIException(4017);
        			}
        		}
			}
			Long topicID = apiRequest.inputData.getCurrentEntityID();
			EntityMessages messages = new EntityMessages(topicID);
			InputData inputData = apiRequest.inputData;
			String msg = "";
			// Each target is -1 when its key is absent and 0 when the key is given as JSON null;
			// any other value is parsed from its string form, so "12" and 12 both give 12.
			Long parentId = -1L, parentSubTopic = -1L;
			boolean isallowedToDelete = true;
			
			if(inputData.getInputJSON() != null && inputData.getInputJSON().length()> 0 ){
				JSONObject parentJson = (JSONObject) inputData.getInputJSON().opt("topic");
				if( parentJson != null && parentJson.has("solution_to_topic")){
				parentId = (!parentJson.isNull("solution_to_topic"))? Long.valueOf(String.valueOf(parentJson.get("solution_to_topic"))) : 0;
				}
				if(parentJson != null && parentJson.has("subtopic_to_topic")){
					parentSubTopic = (!parentJson.isNull("subtopic_to_topic"))? Long.valueOf(String.valueOf(parentJson.get("subtopic_to_topic"))) : 0;
				}
			}
			// This is reached only for a topic that passed the 4017 check, for example one with no
			// solutions, since a null solution_to_topic on a topic with solutions is rejected at
			// the top.
			if( parentId == 0 && parentSubTopic == 0){
				// both move targets given as null: nothing to move
				return;
			}
			try{
				DataObject entityDO =  TopicUtil.getInstance().getTopicDetailsDob(topicID);
				
				// When solution_to_topic is absent, a topic with solutions or subtopics needs at
				// least one target key in "topic", or the delete is refused.
				if(parentId == -1 && !entityDO.isEmpty() && entityDO.containsTable("KB_Topics")) {
					Long solCount = entityDO.getRow("KB_Topics").getLong("SOLUTION_COUNT");
					Long subTopicsCount = TopicUtil.getInstance().getSubTopicsCount(topicID);
	                String topicname = entityDO.getRow("KB_Topics").getString("TOPICNAME");
	                if(solCount > 0 || subTopicsCount > 0) {
	                	if(inputData.getInputJSON() == null) {
							throw new SDPAPIException(4001);
						}
						JSONObject parentJson = (JSONObject) inputData.getInputJSON().get("topic");
						if(!parentJson.has("solution_to_topic") && !parentJson.has("subtopic_to_topic")) {
							throw new SDPAPIException(4001);
	                	}
	                }
	            }
	            if (topicID.equals(parentId)) {
	                throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.solution.move.error"));//No I18N
	            }
	
	            if (parentId != null && parentId != 0 && !isTopicExist(parentId)) {
	                throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.solution.move.notexist"));//No I18N
	            }
	            if (topicID.equals(parentSubTopic)) {
	                throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.error"));//No I18N
	            }

	            if (parentSubTopic != null && parentSubTopic != 0 && !isTopicExist(parentSubTopic)) {
	                throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.notexist"));//No I18N
	            }
				
				// Rejects moving the subtopics under one of this topic's own subtopics, which
				// would place a subtopic beneath itself.
				if ((TopicUtil.getInstance().getSubTopicIds(topicID)).contains(parentSubTopic)) {
					throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.notexist"));//No I18N
				}
			} catch( Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
                isallowedToDelete = false;
                messages.addFailure(ex);
            }finally{
                if(!isallowedToDelete)
                   apiRequest.er.addMessages(messages);

            }
            if(!isallowedToDelete)
                throw new SDPAPIException(4001);
            
            try{
            	 // Only positive IDs trigger a move, so -1 (absent) and 0 (null) skip it; topic
            	 // counts and solution fields are refreshed before the solutions are reassigned to
            	 // the new topic.
            	 if (parentId != null && parentId > 0){
				
					TopicUtil.getInstance().updateTopicCount(topicID, parentId);
					
					
					Map<Long, JSONObject> solnIds = TopicUtil.getInstance().getSolutionObject(new Long[]{topicID});
					TopicUtil.getInstance().updateSolutionfields(solnIds);
					
					TopicUtil.getInstance().changeTopicForSolutions(topicID, parentId);
					
					
				}
                if (parentSubTopic != null && parentSubTopic > 0) {
				
					// The sized array lets toArray fill it in place; solution fields of all
					// subtopics are refreshed before the subtopics get their new parent.
					ArrayList<Long> subTopicIds = TopicUtil.getInstance().getSubTopicIds(topicID);
					Long[] idsArr = new Long[subTopicIds.size()];
					Map<Long, JSONObject> solnIds = TopicUtil.getInstance().getSolutionObject(subTopicIds.toArray(idsArr));
					
					TopicUtil.getInstance().updateSolutionfields(solnIds);
                    TopicUtil.getInstance().changeParentForSubTopics(topicID, parentSubTopic);
                }
                	
                TopicUtil.getInstance().updateUserPreference(topicID);
            	 	
                 
            	}catch (Exception ex){
            		logger.log(Level.SEVERE, ex.getMessage(), ex);
				}
			
		}
	}
	
	 /**
	  * Builds a text of what a topic holds: with 3 solutions and 2 subtopics it gives the "topic
	  * contains" text, then " 3 <solutions> <and> 2 <subtopics>"; with both counts at zero it
	  * returns an empty string.
	  */
	 public String message(Long solutioncount, Long subTopicsize, String topicname) throws Exception
    {
        String msg = "";
        if(solutioncount > 0 || subTopicsize > 0) {
            msg = SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.topiccontains",new String[]{topicname});
           
        
        if(solutioncount > 0) {
            msg = msg + " " + solutioncount + " "+ SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.solutions")+"";
        }
        if(solutioncount > 0 && subTopicsize > 0) {
            msg = msg + " "+ SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.and")+"";
        }
        if(subTopicsize > 0) {
            msg = msg + " " + subTopicsize + " "+ SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.subtopics")+"";
        }
        }
        return msg;
    }
	 
	 /**
	  * Delegates to TopicUtil; used to reject move targets that do not exist.
	  */
	 public boolean isTopicExist(Long parentTopic) throws Exception {
		return TopicUtil.getInstance().isTopicExists(parentTopic);
	}
}
