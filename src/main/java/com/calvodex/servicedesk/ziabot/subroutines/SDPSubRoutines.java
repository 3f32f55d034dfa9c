/*
 * Runs the action callbacks of a service desk chat bot. slashCommand records which approval list
 * the user chose and resets flags before it forwards. reply dispatches on the action name to
 * several kinds of work: searching knowledge-base solutions, mapping menu letters to forward keys,
 * calling the v3 API for requests, tasks, notes, comments and approvals, and relaying chat to a
 * platform AI service or an agent. nodeValidator decides whether a node may be entered. Turns
 * share state through the per-user map from BotMemory: earlier nodes store answers under keys such
 * as "my_approval" or "requestid_addtask", and reply reads them while keeping
 * "suggested_solution_ids" and "chat_history" across turns. Each reply result carries a "key" that
 * picks the next node, or a "forward" node id, plus an optional "list" of messages.
 */
package com.calvodex.servicedesk.ziabot.subroutines;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mcp.enums.MCPAgentsEnum;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.platformai.prompt.PromptManager;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.BotSubRoutine;
import com.zlabs.ziabb.utils.BotException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has no fields, so each call works only from its arguments, the loaded memory map and
 * thread-local context such as the helpdesk and user.
 */
public class SDPSubRoutines implements BotSubRoutine{
	/**
	 * Handles slash commands. The two approval actions, matched case-insensitively, store "a" for
	 * requests or "b" for changes under "my_approval". pendingapproval_summary, take_action and
	 * nodeValidator read that key later. Any other action leaves the key unchanged. Memory flags
	 * for the current portal are then cleared, and the caller's forward target is returned as
	 * given.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject slashCommand(BotMemory memory, BotState botstate, String userBotId, String userinput, String action, String forward) throws BotException{  
            if("request pending approvals".equalsIgnoreCase(action)){
                memory.save(userBotId, "my_approval","a");
            }else if("change pending approvals".equalsIgnoreCase(action)){
                memory.save(userBotId, "my_approval","b");
            }

            // The portal id comes from thread-local state, not from the arguments, and is passed
            // to clearFlagsInMemory together with the freshly loaded map.
            Long portalId = MDHThreadLocal.getHelpdesk();
            Map botMemory = memory.load(userBotId);
            ZiaBotUtil.clearFlagsInMemory(botMemory, portalId);
            // The result holds only "forward", so the bot jumps to the node the caller chose, with
            // no message.
            return new JSONObject().put("forward", forward);
	}

	/**
	 * Chooses a branch from one if-else chain on action. An action that matches no branch, such as
	 * ask_agent with blank input, returns an empty JSON after its hit is counted. Validation
	 * branches and invalid-input exits return early and so skip loadActionHitCount. Any exception
	 * is printed and rethrown as a BotException with a fixed message, so callers never see the
	 * original exception type.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject reply(BotMemory memory, BotState botstate, String userBotId, String userinput, String action) throws BotException{
        // json is the result returned to the bot; messageObject is the single message most
        // branches wrap in "list"; responseObject becomes that message's details in the
        // announcement, approval and AI branches.
        JSONObject json = new JSONObject();
        JSONObject messageObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        Bot bot = ZiaBotUtil.getBot();
        // Filled only by the announcement and request-summary branches, from the v3 API
        // response_status.
        Long status_code = null;
        try{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// Branches below put and remove keys on this map directly, without calling
			// memory.save.
			Map memMap = memory.load(userBotId);

            // Both actions share the problem-statement flow. The plain action differs only in the
            // no-solution case, where it alone can get the "no_solution_firsttime" key.
            if("stateyourproblem_for_convbot".equalsIgnoreCase(action) || "stateyourproblem_for_convbot_2".equalsIgnoreCase(action)){
            	String subject=userinput.trim();
            	    subject=subject.length()>250?subject.substring(0,250):subject; //Truncating the subject before storing it in memory
          		memMap.put("subject_of_ticket",subject);
          		// The incident flag must already be in memory, because it is cast and negated: an
          		// incident flow gives false here, and any other flow counts as a service flow.
          		boolean isServiceTicketFlow=!(Boolean)memMap.get("is_incident_ticket_flow");
          		
          		// If the incident catalog was shown but no template was picked yet, this input is
          		// taken as the catalog choice instead of a problem statement, and control goes
          		// straight to the template selection node.
          		if(memMap.containsKey("is_incident_catalog_shown") && !memMap.containsKey("is_template_id_selected")){
          			memMap.put("select_incidentcatalog", userinput);
          			json.put("forward", "mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("select_incident_template"));
          		}
          		else if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId)) && (!SolutionUtil.getInstance().checkRequesterCanAccessSolution() || !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ShowSuggestionsToRequesters")))) {
                    json.put("forward",  "mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("create_request_in_solution_suggest"));
            	}
                else {
            	  	JSONObject resultObject = null;
            		// An empty subject skips the vector search. resultObject then stays null, the
            		// solution list stays empty, and the no-solutions path below is taken.
            		if (!subject.isEmpty()) {
        	    		JSONObject inputObj = new JSONObject().put("user_id",userId).put("bnd",bnd);
        	    		inputObj.put("search_str", subject);
        	    		resultObject = ZiaBotUtil.getSolutionResponseFromVectorSearch(inputObj);
            		}
            	JSONArray alreadySuggestSolutionIds = new JSONArray();
            	// Ids suggested in earlier turns are rebuilt by parsing toString(), which works
            	// whether memory holds a JSONArray or its string form. The curation call receives
            	// them so it can avoid suggestions already made.
            	if(memMap.containsKey("suggested_solution_ids")){
            		alreadySuggestSolutionIds = new JSONArray(memMap.get("suggested_solution_ids").toString());
            	}
            	JSONArray listOfSolutions = new JSONArray();
            	JSONArray listOfSolutionChunks = new JSONArray();
            	JSONObject messageDetails = new JSONObject();
            	if (resultObject != null) {
            		// Only the first message of the search result is read. Its "data" holds the
            		// solution objects and "solution_chunks" holds the text pieces sent to
            		// curation.
            		messageDetails = resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details");
            		listOfSolutions = messageDetails.getJSONArray("data");		
            		listOfSolutionChunks = messageDetails.getJSONArray("solution_chunks");
            	}
            	boolean noSolutionFromGPT = false;
        		if (!listOfSolutions.isEmpty()) {
        		    JSONArray solutionArrayFirstThree = new JSONArray();
                    // Caps the shown list at three: 5 results give 3, and 2 results give 2.
                    // listOfSolutions keeps the full array, so the id matching below checks every
                    // result, not just the first three.
                    long limit = Math.min(listOfSolutions.length(), 3);

                    for (int i = 0; i < limit; i++) {
                        solutionArrayFirstThree.put(listOfSolutions.getJSONObject(i));
                    }			    
        		// This is the same object as messageDetails, so the trimmed "data" is what any
        		// message built from messageDetails will show.
        		resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").put("data", solutionArrayFirstThree);
        			if(PlatformAIUtil.isUseCaseEnabled("solution_suggestion_curation")){
        				// The reply is parsed as JSON with a "suggestion" text and an "ids" array.
        				// An empty suggestion means curation found no answer in the chunks.
        				String responseString = ZiaBotUtil.narrowDownSolutionsUsingGPT(listOfSolutionChunks, alreadySuggestSolutionIds, subject, isServiceTicketFlow);
        				JSONObject responseObj = new JSONObject(responseString);
        				if (!responseObj.getString("suggestion").isEmpty()) {	
        					JSONArray chatGPTGivenIds = responseObj.getJSONArray("ids");
        					JSONArray chatGPTGivenSolutionIds = new JSONArray();
                            Set<String> chatGPTGivenSolutionIdSet = new HashSet<>();
                            for(int i = 0; i < chatGPTGivenIds.length(); i++) {
                                // Chunk ids carry their solution id before "_chunk_", so
                                // "123_chunk_2" becomes "123". The set merges several chunks of
                                // one solution into a single id.
                                chatGPTGivenSolutionIdSet.add(chatGPTGivenIds.getString(i).split("_chunk_")[0]);
                            }
        					String chatGPTSolutionSuggestion = responseObj.getString("suggestion");	
        					JSONArray confirmedChatGPTGivenSolutionIds = new JSONArray();
        					// The outer loop follows the search order, so confirmed solutions keep
        					// that order. The break adds each solution at most once. Ids that
        					// curation returned but the search did not are dropped. Each confirmed
        					// id is also added to the already-suggested list so later turns can
        					// exclude it.
        					for (int j = 0; j < listOfSolutions.length(); j++) {
                                for (String chatGPTGivenSolutionId : chatGPTGivenSolutionIdSet) {
                                    if(chatGPTGivenSolutionId.equals(listOfSolutions.getJSONObject(j).getString("id"))) {
                                        confirmedChatGPTGivenSolutionIds.put(listOfSolutions.getJSONObject(j));																				
                                        alreadySuggestSolutionIds.put(chatGPTGivenSolutionId);																							
                                        break;
                                    }
                                }
                            }
        					// The curated text replaces the message text and links only the
        					// confirmed solution objects. resultObject is rebuilt to hold just
        					// this message, so the other search results are no longer shown.
        					if(!confirmedChatGPTGivenSolutionIds.isEmpty()){
        						messageDetails.put("text", chatGPTSolutionSuggestion);
        						messageDetails.put("link_required", true);
        						messageDetails.put("link_details", new JSONObject().put("id", confirmedChatGPTGivenSolutionIds).put("module", "solution"));
        						messageObject.put("message_details", messageDetails).put("message_type", "text");	
        						resultObject = new JSONObject().put("list", new JSONArray().put(messageObject));
        					}
        					else{
        						noSolutionFromGPT = true;
        					}
        				}
        				else {
        					noSolutionFromGPT = true;
        				}
        			}
        			else {
        				// With curation disabled, the up-to-three search results are shown as they
        				// are, through the non-failure branch below. The "-1" marks a turn that
        				// produced no curated pick.
        				alreadySuggestSolutionIds.put("-1");
        			}
        			if(noSolutionFromGPT) {
        				alreadySuggestSolutionIds.put("-1");
        				// When curation gives nothing, a service flow goes straight to request
        				// creation. An incident flow still shows the trimmed search results under
        				// the "solutions_exists" key.
        				if(isServiceTicketFlow){
							json.put("forward", "mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("create_request_in_solution_suggest"));
						}
						else{
							messageDetails.put("action_status", "param_prompt");
							resultObject.put("key", "solutions_exists");
							json = resultObject;
						}
        			}
        			else {
        				// The key tells the next node whether the suggestions belong to a service
        				// flow or an incident flow.
        				if(isServiceTicketFlow){
        					resultObject.put("key", "solutions_exists_service");
        				}
        				else{
        					resultObject.put("key", "solutions_exists");				
        				}
        				messageDetails.put("action_status", "param_prompt");
						json = resultObject;
        			}
        		}
        		else {
        			// Here the search found nothing, or the subject was empty.
        			alreadySuggestSolutionIds.put("-1");
        			if(isServiceTicketFlow) {
        				json.put("forward", "mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("create_request_in_solution_suggest"));
        			}
        			else{
        				// First time means this "-1" is the only entry, that is, memory held no
        				// earlier ids. Example: stored ["-1"] becomes ["-1","-1"], whose length is
        				// 2, so this is not the first time.
        				boolean isFirstTime = (alreadySuggestSolutionIds.length() == 1 && alreadySuggestSolutionIds.get(0).equals("-1"));			
        				if("stateyourproblem_for_convbot".equalsIgnoreCase(action) && isFirstTime){
        					json.put("key", "no_solution_firsttime");
        				}
        				else{
        					json.put("key","solutions_empty_gpt");
        				}
						// Only the key and an empty prompt message go back. The next node is
						// expected to supply the text for the chosen key.
						JSONObject messObj = new JSONObject();
        				messObj.put("action_status", "param_prompt");
        				messageObject.put("message_details", messObj).put("message_type", "text");
						json.put("list", new JSONArray().put(messageObject));		
            		}
            	}
        		// Written back on every path of this flow, including the forward paths, so the
        		// next search turn sees every id shown so far.
        		memMap.put("suggested_solution_ids", alreadySuggestSolutionIds);
			}
	}
	else if(action.equalsIgnoreCase("solution_satisfaction") || action.equalsIgnoreCase("solution_satisfaction_service")){
		String input=(String)memMap.get(action);
		String forward="";
		
		switch(input){
			case "a" :forward="satisfied";
					  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("solution_satisfaction_loop_again")));
					  memMap.remove("suggested_solution_ids");
					  break;
			case "b" :forward="retry_prompt";
					  break;
			case "c" :forward="not_satisfied";
					  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("create_request_in_solution_suggest")));
					  memMap.remove("suggested_solution_ids");
					  break;
           	// "d" also sets is_gpt_solution_suggestion. exit_gpt reads that flag to decide whether
           	// to count hits on its feedback nodes, then removes it.
           	case "d" :forward="ask_gpt";
                  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("ask_gpt")));
				  memMap.put("is_gpt_solution_suggestion", true);
                  memMap.remove("suggested_solution_ids");
                  break;
		}	
		json.put("key",forward); 	
	}
	else if(action.equalsIgnoreCase("search_solution_with_gpt")){
		String input=(String)memMap.get("search_solution_with_gpt");
		String forward="";
		
		switch(input){
			case "a" :forward="satisfied";
					  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("default_options_menu_17")));
					  memMap.remove("suggested_solution_ids");
					  break;
			case "b" :forward="retry_prompt";
					  break;
			case "c" :forward="explore_gpt";
					  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("ask_gpt_for_solutions")));
					  memMap.remove("suggested_solution_ids");
					  break;
			case "d" :forward="not_satisfied";
					  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("user_feedback")));
					  memMap.remove("suggested_solution_ids");
					  break;
		}	
		json.put("key",forward); 	
	}
	else if(action.equalsIgnoreCase("gpt_solutions")){
		String input=(String)memMap.get("gpt_solutions");
		String forward="";
		
		switch(input){
			case "a" :forward="retry_prompt";
					  break;
			case "b" :forward="ask_gpt";
					  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("ask_gpt")));
					  memMap.remove("suggested_solution_ids");
					  break;
			case "c" :forward="not_satisfied";
					  ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("create_request_in_solution_suggest")));
					  memMap.remove("suggested_solution_ids");
					  break;
		}	
		json.put("key",forward); 	
	}
	else if(action.equalsIgnoreCase("order_resource") || action.equalsIgnoreCase("create_incident_template_request")){
		JSONObject request_object = new JSONObject(userinput);
		if (request_object.has("is_request_created")) {
			JSONObject responseObj = new JSONObject();
			String message = bnd.getString("zia.bot.request.created.foryou",new String[]{ServiceDeskUtil.getInstance().getUserName()});
			responseObj.put("text", message);
			responseObj.put("link_required", true);
			responseObj.put("link_details", new JSONObject().put("id",request_object.getLong("id")).put("module", "request"));				
			responseObj.put("action_status", "action_completion");
			messageObject.put("message_details", responseObj).put("message_type","text");
			json = new JSONObject().put("key","success").put("list", new JSONArray().put(messageObject));		
		}
	}
	else if(action.equalsIgnoreCase("search_solutions") || "search_solutions_2".equalsIgnoreCase(action)){ 
	    String solutionSearchQuery = userinput.trim();
	    memMap.put("solution_search_query", solutionSearchQuery);
	    JSONObject inputObj = new JSONObject().put("user_id",userId).put("search_str", solutionSearchQuery).put("bnd",bnd);
	    // Unlike the problem-statement flow, this search runs even when the query is empty after
	    // trimming.
	    JSONObject resultObject = ZiaBotUtil.getSolutionResponseFromVectorSearch(inputObj);
	    JSONArray alreadySuggestSolutionIds = new JSONArray();
	    if(memMap.containsKey("suggested_solution_ids")){
	    	alreadySuggestSolutionIds = new JSONArray(memMap.get("suggested_solution_ids").toString());
	    }
	    JSONArray listOfSolutions = new JSONArray();
	    JSONArray listOfSolutionChunks = new JSONArray();
	    JSONObject messageDetails = new JSONObject();
	    if (resultObject != null) {
	    	messageDetails = resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details");
	    	listOfSolutions = messageDetails.getJSONArray("data");
	    	listOfSolutionChunks = messageDetails.getJSONArray("solution_chunks");
	    }		
	    if (!listOfSolutions.isEmpty()) {
	    	JSONArray solutionArrayFirstThree = new JSONArray();
	        long limit = Math.min(listOfSolutions.length(), 3);
	        for (int i = 0; i < limit; i++) {
	        	solutionArrayFirstThree.put(listOfSolutions.getJSONObject(i));
	        }	    
	        resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").put("data",solutionArrayFirstThree);
	        if(PlatformAIUtil.isUseCaseEnabled("solution_suggestion_curation")){
	    		// This search has no service or incident distinction, so curation always runs with
	    		// the service flag false.
	    		String responseString = ZiaBotUtil.narrowDownSolutionsUsingGPT(listOfSolutionChunks, alreadySuggestSolutionIds, solutionSearchQuery, false);
	    		JSONObject responseObj = new JSONObject(responseString);
	    		if (!responseObj.getString("suggestion").isEmpty()) {				
	    			JSONArray chatGPTGivenIds = responseObj.getJSONArray("ids");
	    			JSONArray chatGPTGivenSolutionIds = new JSONArray();
	    			Set<String> chatGPTGivenSolutionIdSet = new HashSet<>();
	    			for(int i = 0; i < chatGPTGivenIds.length(); i++) {
	    				chatGPTGivenSolutionIdSet.add(chatGPTGivenIds.getString(i).split("_chunk_")[0]);
	    			}
	    			String chatGPTSolutionSuggestion = responseObj.getString("suggestion");	
	    			JSONArray confirmedChatGPTGivenSolutionIds = new JSONArray();
	    			for (int j = 0; j < listOfSolutions.length(); j++) {
	    				for (String chatGPTGivenSolutionId : chatGPTGivenSolutionIdSet) {
	    					if(chatGPTGivenSolutionId.equals(listOfSolutions.getJSONObject(j).getString("id"))) {
	    						confirmedChatGPTGivenSolutionIds.put(listOfSolutions.getJSONObject(j));																				
		                    	alreadySuggestSolutionIds.put(chatGPTGivenSolutionId);																							
	    						break;
	    					}
	    				}
	    			}
	    		    if(!confirmedChatGPTGivenSolutionIds.isEmpty()){
	    		    	messageDetails.put("text", chatGPTSolutionSuggestion);
	    		    	messageDetails.put("link_required", true);
	    		    	messageDetails.put("link_details", new JSONObject().put("id", confirmedChatGPTGivenSolutionIds).put("module", "solution"));
	    		        messageObject.put("message_details", messageDetails).put("message_type", "text");
	    		        resultObject = new JSONObject().put("list", new JSONArray().put(messageObject));
					}
	    		    else{
	    		    	//all the solutionIds are already shown previously
	    		    	alreadySuggestSolutionIds.put("-1");

	    		    }
				}
				else {
					//chat gpt is unable to give answer from the solutions
					alreadySuggestSolutionIds.put("-1");
				}
        	}
            else{
            	//narrowing down using gpt is disabled
    			alreadySuggestSolutionIds.put("-1");
    		}					
	        // On every path with results, the shown message is either the curated text with linked
	        // solutions or the untouched list of up to three results.
	        messageDetails.put("action_status", "action_completion");
	        resultObject.put("key", "success");
			json = resultObject;
	    }
	    else {
			//no solutions
	    	alreadySuggestSolutionIds.put("-1");
	    	// As in the problem flow, first time means the just-added "-1" is the only stored
	    	// entry. Only the plain "search_solutions" action can get "no_solution_firsttime";
	    	// "search_solutions_2" always gets "no_solution".
	    	boolean isFirstTime = (alreadySuggestSolutionIds.length() == 1 && alreadySuggestSolutionIds.get(0).equals("-1"));
	    	if("search_solutions".equalsIgnoreCase(action) && isFirstTime){
	    		json.put("key", "no_solution_firsttime");
	    	}
	    	else{
	    		json.put("key", "no_solution");
	    	}
			JSONObject messObj = new JSONObject();
			messObj.put("action_status", "action_completion");
			messageObject.put("message_details", messObj).put("message_type", "text");
			json.put("list", new JSONArray().put(messageObject));		
	    }
	    // The updated list, including any "-1" markers, goes back into memory for the next search
	    // turn.
	    memMap.put("suggested_solution_ids", alreadySuggestSolutionIds);
	}
	else if(action.equalsIgnoreCase("no_solution_in_solutionsearch")){
		String input=(String)memMap.get("no_solution_in_solutionsearch");
		String forward="";
		
		switch(input){
			case "a" :forward="explore_gpt";
					  memMap.remove("suggested_solution_ids");
					  break;
			case "b" :forward="try_other_actions";
					  memMap.remove("suggested_solution_ids");
					  break;
			case "c" :forward="try_later";
					  memMap.remove("suggested_solution_ids");
					  break;
		}	
		json.put("key",forward); 
	}
	else if(action.equalsIgnoreCase("search_announcements")){
		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id").put("title");
		
		JSONObject listInfo = new JSONObject();
		// The request asks for at most three rows starting at index 1, with the total count. The
		// same list_info object is sent back inside the message details along with the data.
		listInfo.put("row_count",3).put("get_total_count",true).put("start_index",1);
		listInfo.put("search_criteria",new JSONObject().put("field", "title").put("condition","contains").put("value", ZiaBotUtil.escapeBackslash(userinput)));
		JSONArray announcementArray = new JSONArray();
		
		listInfo.put("fields_required", fieldsReq);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", new JSONObject().put("list_info",listInfo),
				null, null, null, userId, false, false, null, null, null, false);
		// The status is read from apiRequest.result, while the data below comes from
		// apiRequest.er. Any status other than 2000 throws, which becomes the generic
		// BotException.
		JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        status_code = statusObj.getLong("status_code");
        if(status_code != 2000L)
			throw new BotException("Internal error");
		
        // The array is looked up under the entity's plural name. optJSONArray gives null when that
        // key is absent.
        announcementArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        responseObject.put("response_format", "json").put("empty_message", bnd.getString("zia.bot.announcements.empty")).put("module", "announcement").put("show_entityid",false);
		responseObject.put("data", announcementArray).put("display_columns", fieldsReq).put("list_info", listInfo).put("action_status", "action_completion");
		
		ZiaBotUtil.setListViewPropertiesForModule("announcement", bnd, responseObject);
		messageObject.put("message_details", responseObject).put("message_type","list");
		
		json.put("key","success").put("list",new JSONArray().put(messageObject));
	}
	else if(action.equalsIgnoreCase("view_request_summary")){
		
		String id = (String) memMap.get("view_summary");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried",isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(!isValidInput){
			return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
		}
		JSONArray data = new JSONArray();
		JSONArray display_columns = new JSONArray();
		// display_columns is built but is not part of the summary message below.
		display_columns.put("id").put("subject").put("priority").put("technician").put("duebytime");
		
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(id), EntityOperation.GET, null, null, null, null, false, false, false, userId, 
				false, null, false);
        // Status 2000 builds the summary, 4000 shows the API's first message text as a prompt, and
        // any other status leaves json empty.
        status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");
        if(status_code == 2000L) {
        	JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("request");
        	// Technician, due time and priority fall back to a localized "not assigned" text or
        	// "-" when missing or JSON null, so the summary always has four labelled rows plus the
        	// link row.
        	String technician = bnd.getString("sdp.request.common.notassigned");
        	String duebytime = "-";
        	String priority = "-";
        	if(reqObj.has("technician") && reqObj.get("technician") != JSONObject.NULL) {
        		technician = reqObj.getJSONObject("technician").getString("name");
        	}
        	if(reqObj.has("due_by_time") && reqObj.get("due_by_time") != JSONObject.NULL) {
        		duebytime = reqObj.getJSONObject("due_by_time").getString("display_value");
        	}
        	if(reqObj.has("priority") && reqObj.get("priority") != JSONObject.NULL) {
        		priority = reqObj.getJSONObject("priority").getString("name");
        	}
        	data.put(new JSONObject().put(bnd.getString("common.title"), reqObj.getString("subject")));
        	data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
        	data.put(new JSONObject().put(bnd.getString("common.technician"), technician));
        	data.put(new JSONObject().put(bnd.getString("sdp.requests.common.duebytime"), duebytime));
        	// Each row is a single-key object of localized label to value. The last row holds a
        	// bracket-and-parenthesis link to the request's detail page built from the returned
        	// id.
        	data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"),"["+bnd.getString("common.viewdetails")+"](/WorkOrder.do?woMode=viewWO&woID="+reqObj.get("id")+")"));
        	messageObject.put("message_details", new JSONObject().put("data", data).put("action_status","action_completion")).put("message_type", "summary");
    		json.put("key","success").put("list",new JSONArray().put(messageObject));
        }
        else if(status_code == 4000L){
			JSONObject failureMsg = (JSONObject) apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getJSONArray("messages").get(0);
			messageObject.put("message_details", new JSONObject().put("text",failureMsg.getString("message")).put("action_status", "param_prompt")).put("message_type", "text");
			json.put("key", "error").put("list",new JSONArray().put(messageObject));
        }
	}
	else if(action.equalsIgnoreCase("add_task_request_validation")){
		String id = (String) memMap.get("requestid_addtask");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));			
	}
	else if(action.equalsIgnoreCase("add_task_request")){
		String id = (String) memMap.get("requestid_addtask");
		String urlPath = "/requests/"+id+"/tasks";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		JSONObject taskJSON = new JSONObject();
		taskJSON.put("title",memMap.get("addtask_details"));
		APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_task", null, EntityOperation.ADD, taskJSON, navInfo, null, null, false, false, true, userId, 
				false, null, false);
		JSONObject messObj = new JSONObject();
		messObj.put("entity","task");
		messObj.put("success_message", bnd.getString("api.added.success",new String[]{bnd.getString("common.task")}));
		messObj.put("link_required", true);
        messObj.put("forward_key","success");
        messObj.put("message_type", "text");
        messObj.put("action_status", "action_completion");
		json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
	}
	else if(action.equalsIgnoreCase("add_taskcomments_request")){
		String request_id = (String) memMap.get("requestid_add_taskcomments");
		String task_id =(String) memMap.get("addcomments_task");
		String comment = (String) memMap.get("addtask_comment_details");
        String cleaned_comment = StringUtil.getInstance().getCleanHTML(comment);
        // If getCleanHTML empties a non-empty comment, the action is refused with an error message
        // and no API call is made. An empty original passes and is sent as empty content.
        if(cleaned_comment.isEmpty() && comment.length()>0) {
        	json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
        }
        else{
			String urlPath = "/requests/"+request_id+"/tasks/"+task_id+"/comments";
			JSONObject inputJSON = new JSONObject(); 
			inputJSON.put("content",cleaned_comment);
			APIRequest apiResponse = SDPAPIUtil.invokeAddAPI("comment", urlPath, inputJSON, userId, false, false, false, false, null, false, true);
			JSONObject messObj = new JSONObject();
			messObj.put("entity","task");
			messObj.put("success_message", bnd.getString("sdp.request.history.addcomments"));
	        messObj.put("forward_key","success");
	        messObj.put("message_type", "text");
	        messObj.put("action_status", "action_completion");
			json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
        }
	}
	else if(action.equalsIgnoreCase("update_taskcomments_request")){
		String request_id = (String) memMap.get("requestid_update_taskcomments");
		String task_id =(String) memMap.get("updatecomments_task");
		String comment_id =(String) memMap.get("updatecomments_comment");
		String comment = (String) memMap.get("updatetask_comment_details");
		String cleaned_comment = StringUtil.getInstance().getCleanHTML(comment);
		if(cleaned_comment.isEmpty() && comment.length()>0) {
			json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
		}
		else{
			String urlPath = "/requests/"+request_id+"/tasks/"+task_id+"/comments/"+comment_id;
			JSONObject inputJSON = new JSONObject(); 
			inputJSON.put("content",cleaned_comment);
			APIRequest apiResponse = SDPAPIUtil.invokeUpdateAPI("comment", new Long(comment_id), urlPath, inputJSON, userId, false, false, false, false, null, false, true);
			JSONObject messObj = new JSONObject();
			messObj.put("entity","task");
			messObj.put("success_message", bnd.getString("sdp.request.history.updatecomments"));
	        messObj.put("forward_key","success");
	        messObj.put("message_type", "text");
	        messObj.put("action_status", "action_completion");
			json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
		}
	}
	else if(action.equalsIgnoreCase("add_notes_request")){
		String id = (String) memMap.get("addnote_requestid");
		String urlPath = "/requests/"+id+"/notes";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		JSONObject inputJSON = new JSONObject();
		String noteDescription = (String) memMap.get("addnote_notedetail"); 
        String cleanedNoteDescription = StringUtil.getInstance().getCleanHTML(noteDescription);
        // If getCleanHTML empties a non-empty description, the note is refused with an error
        // message and nothing is sent.
        if(cleanedNoteDescription.isEmpty() && noteDescription.length() > 0 ) {
            json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"),"text","action_completion");
        }
        else{
			inputJSON.put("description", cleanedNoteDescription);
			APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputJSON, navInfo, null, null, false, false, false, userId, 
					false, null, false);

			JSONObject messObj = new JSONObject();
			messObj.put("success_message", bnd.getString("api.added.success",new String[]{bnd.getString("common.notes")}));
			messObj.put("forward_key","success");
			messObj.put("message_type", "text");
			messObj.put("action_status", "action_completion");
			json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
        }

	}
	else if(action.equalsIgnoreCase("update_notes_requset")){
			String request_id = (String) memMap.get("updatenotes_requestid");
			String note_id = (String) memMap.get("updatenotes_noteslist");
			String note_text = (String) memMap.get("updatenotes_details"); 
			String cleaned_note_text = StringUtil.getInstance().getCleanHTML(note_text);
			if(cleaned_note_text.isEmpty() && note_text.length() > 0) {
				json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text","action_completion");
			}
			else{
				String urlPath = "/requests/"+request_id+"/notes/"+note_id;
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
				JSONObject inputJSON = new JSONObject();
				inputJSON.put("description", cleaned_note_text);
				APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_note", new Long(note_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false, false, false, userId, 
						false, null, false);

				JSONObject messObj = new JSONObject();
				messObj.put("success_message", bnd.getString("common.notesupdate"));
				messObj.put("forward_key","success");
				messObj.put("message_type", "text");
				messObj.put("action_status", "action_completion");
				json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
			}
	}
		else if(action.equalsIgnoreCase("pickup_request")){
		String requestId = (String) memMap.get("requestid_for_pickup");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",requestId).put("is_retried",isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(!isValidInput) return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
		WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
        HashMap transientMap = new HashMap();
        transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request", new Long(requestId), EntityOperation.UPDATE, null, null, "pickup", null, false, false, false, userId, 
				false, transientMap, false);
		JSONObject messObj = new JSONObject();
        messObj.put("success_message", bnd.getString("zia.bot.request.pickup.success"));
        messObj.put("forward_key","success");
        messObj.put("message_type", "text");
        messObj.put("action_status", "action_completion");
		json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
	}
	else if(action.equalsIgnoreCase("pendingapproval_summary")){
		String moduleOpt = (String) memMap.get("my_approval");
		String module ="";
		module=(moduleOpt.equals("a"))?"request":"change";
		messageObject.put("message_details", new JSONObject().put("module", module).put("action_status", "param_prompt")).put("message_type", "take_action");
		JSONObject message_details = messageObject.getJSONObject("message_details");
        if("request".equals(module)){
        	// For requests, whether comments are required and which action names need them both
        	// come from global settings.
        	message_details.put("comment_mandatory", ServiceDeskUtil.getInstance().isMandateApprovalComments());
        	message_details.put("mandate_comments_for_approval_action", ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString());
        }else{
          //always need comments for change module
          message_details.put("comment_mandatory", true);
        }
		json.put("key", "success").put("list", new JSONArray().put(messageObject));
	}
	else if(action.equalsIgnoreCase("user_feedback_action")){
		String feedback = (String) memory.load(userBotId).get("user_feedback");
		if(feedback.equalsIgnoreCase("happy")) {
			json.put("key", "happy");
		}
		else if(feedback.equalsIgnoreCase("sad")) {
			json.put("key", "sad");
		}else{
			boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
			JSONObject inputObj = new JSONObject().put("entity","feedback").put("is_retried",isretried);
			return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
		}
		
	}
	else if(action.equalsIgnoreCase("take_action")){
		String entityId = (String) memMap.get("pendingapproval_list");
		String moduleOpt = (String) memMap.get("my_approval");
		String module ="";
		module=(moduleOpt.equals("a"))?"request":"change";
		String approval_action = (String) memMap.get("approve_action");
		boolean isApproved = approval_action.equals("approve");
		String approval_comments = (String) memMap.get("approve_comment");
		JSONObject responseObj = new JSONObject();
		JSONObject appObj = ZiaBotUtil.getApproval(userId, module, new Long(entityId));
		Long approvalid = appObj.getLong("id");
		Long approvalLevel = appObj.getJSONObject("approval_level").getLong("id");
		if("request".equalsIgnoreCase(module)){
			// For requests the approval goes through ApprovalUtil. Only the status "200" yields a
			// success message; any other status leaves json empty.
			responseObj = ApprovalUtil.getInstance().requestApprovalAction(isApproved, approval_comments, new Long(entityId), approvalLevel, approvalid, userId);
			if("200".equals(responseObj.getString("status"))) {
				String message = responseObj.getString("display_message");
				responseObject.put("text", message).put("action_status","action_completion");
				messageObject.put("message_details", responseObject).put("message_type","text");
				json.put("key", "success").put("list",new JSONArray().put(messageObject));
			}
		}
		else{
			// For changes the nested approvals URL names the level, and the approve or reject
			// operation is sent as an update carrying the comments. Success is recognized only
			// from response_status.status equal to "success".
			String url = "/changes/"+entityId+"/approval_levels/"+approvalLevel+"/approvals/";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
			String app_action = "reject";
			if(isApproved) app_action = "approve";
			JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", approval_comments));
			APIRequest approvalActionApiRequest = SDPAPIUtil.invokeAPICall("change_approval", approvalid, EntityOperation.UPDATE,
					inputData, navInfo, app_action, null, false, false, false, userId, false, null, false);
			responseObj = approvalActionApiRequest.result.getResultJSON(EntityOperation.UPDATE);
			if(responseObj.has("response_status") && "success".equals(responseObj.getJSONObject("response_status").getString("status"))){
				String message = isApproved?bnd.getString("common.approved",new String[]{bnd.getString("common.change")}):bnd.getString("common.rejected",new String[]{bnd.getString("common.change")});
				responseObject.put("text", message).put("action_status","action_completion");
				messageObject.put("message_details", responseObject).put("message_type","text");
				json.put("key", "success").put("list",new JSONArray().put(messageObject));
			}
		}
	}
	else if(action.equalsIgnoreCase("tech_update_requestid_validation") ){
		String id = (String) memMap.get("requestid_for_techupdate");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}
	else if(action.equalsIgnoreCase("add_taskcomments_requestid_validation")){
		String id = (String) memMap.get("requestid_add_taskcomments");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}
	else if(action.equalsIgnoreCase("update_taskcomments_requestid_validation")){
		String id = (String) memMap.get("requestid_update_taskcomments");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}
	else if(action.equalsIgnoreCase("pickuptask_requestid_validation")){
		String id = (String) memMap.get("pickuptask_requestid");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}					
	else if(action.equalsIgnoreCase("assigntask_requestid_validation")){
		String id = (String) memMap.get("assigntask_requestid");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}						
	else if(action.equalsIgnoreCase("addnote_requestid_validation")){
		String id = (String) memMap.get("addnote_requestid");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}
	else if(action.equalsIgnoreCase("updatenotes_requestid_validation")){
		String id = (String) memMap.get("updatenotes_requestid");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}				
	else if(action.equalsIgnoreCase("assign_tech_requestid_validation")){
		String id = (String) memMap.get("requestid_for_techupdate");
		boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);
		JSONObject inputObj = new JSONObject().put("entity","request").put("entityid",id).put("is_retried", isretried);
		boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
		if(isValidInput){
			return new JSONObject().put("key", "success");
		}
		return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));		
	}
	else if(action.equalsIgnoreCase("create_request_with_site")){
		Long siteID = Long.valueOf((String) memMap.get("site_list"));
		JSONObject request_properties = (JSONObject) memMap.get("request_properties");
		WorkOrder woBean = (WorkOrder) request_properties.get("workorder_bean");
		woBean.setSiteID(siteID);

		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woBean, null, null, null, false, false, false, userId, 
					true, null, false);

		JSONObject messObj = new JSONObject();
		messObj.put("success_message", bnd.getString("common.request.created"));
		messObj.put("message_type","text");
		messObj.put("link_required", true);
		messObj.put("entity", "request");
		messObj.put("action_status", "action_completion");
        messObj.put("forward_key", "success");
        json =  ZiaBotUtil.getOutputResponse(apiRequest,messObj);

	}

	else if(action.equalsIgnoreCase("ask_gpt") || action.equalsIgnoreCase("ask_gpt_for_solution_suggestion") || action.equalsIgnoreCase("ask_gpt_for_solutions")){
    if(!userinput.trim().isEmpty()){
    	if(userinput.equalsIgnoreCase("exit_gpt")){
        	json.put("forward","mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("exit_gpt_node"));
    	}
    	else{
    		String useCaseName = action.equalsIgnoreCase("ask_gpt") ? "ask_ai" : action.equalsIgnoreCase("ask_gpt_for_solution_suggestion") ? "solution_suggestion" : "search_solution";	
    		JSONObject inputData = new JSONObject();
    		JSONObject platformAIObject = new JSONObject().put("query", userinput);
    		if (useCaseName.equals("solution_suggestion")) {
    			// skipPrompt is set only for the solution_suggestion use case.
    			platformAIObject.put("skipPrompt", true);
    		}
    		JSONArray chatArray = new JSONArray();
        // Earlier turns go along only when stored history exists and is not "[]". The cast needs
        // the stored value to be a JSONArray, and that same array is appended to below.
        if(memMap.containsKey("chat_history") && !memMap.get("chat_history").toString().equalsIgnoreCase("[]")){
          chatArray = (JSONArray) memMap.get("chat_history");
          platformAIObject.put("chat_history",chatArray);
        }
    		inputData.put("platform_ai", platformAIObject);
    		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null,
    						EntityOperation.GET, inputData, userId, useCaseName, null, false, false, false, false, null, false);
    		String platformAIResponse;
    		// On failure the service's first message becomes the reply text, the bot forwards to
    		// the unauthorized node, and the flag is set. The key and list are still filled below,
    		// so json carries both forward and key.
    		if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
    			 platformAIResponse = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
           		 json.put("forward","mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("unauthorized_action"));
           		 memMap.put("is_unauthorized_node", "true");
    		}else{
    			 platformAIResponse = ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
    			 responseObject.put("action_status", "param_prompt").put("is_styling_required",true).put("is_platformai_input",true);

      		}
      		// Each turn appends two entries, the user query and the reply, with the reply stored
      		// under role "system".
      		chatArray.put(new JSONObject().put("role","user").put("content", userinput));
      		chatArray.put(new JSONObject().put("role","system").put("content", platformAIResponse));
      		
          JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
          long maxHistoryCount = platformAIProperties.getLong("max_conversation_count_for_history");

      		// The limit is compared with entries, not turns, and at most one pair is dropped per
      		// turn. Example: with a limit of 6, a fourth turn brings the length to 8, which drops
      		// to 6.
      		if(chatArray.length() > maxHistoryCount) {
      			chatArray.remove(0);
      			chatArray.remove(0);
      		}
      		memMap.put("chat_history", chatArray);

      		responseObject.put("text", platformAIResponse);      		
      		messageObject.put("message_details", responseObject).put("message_type", "text");
      		json.put("key", "success").put("list", new JSONArray().put(messageObject));
    	}
  	}
	}
	else if("provide_sad_feedback".equalsIgnoreCase(action)){
		JSONObject messObj = new JSONObject();
		messObj.put("action_status", "action_completion");
		messageObject.put("message_details", messObj).put("message_type", "text");
		json.put("key","success");
		json.put("list", new JSONArray().put(messageObject));
	}
	else if("exit_gpt".equalsIgnoreCase(action)){
		memMap.remove("chat_history");
        boolean is_gpt_solution_suggestion = memMap.containsKey("is_gpt_solution_suggestion");
		String input=(String)memMap.get("exit_gpt");
		String forward="";
		switch(input){
			case "a" :forward="yes_try_other";
				if(is_gpt_solution_suggestion) {
					ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("gpt_was_helpful")));
				}
				break;
			case "b" :forward="no_try_other";
				if(is_gpt_solution_suggestion) {
					ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("gpt_was_not_helpful")));
				}
				break;
			case "c" :forward="no_end";
				if(is_gpt_solution_suggestion) {
					ZiaBotUtil.loadNodeHitCount(Long.valueOf(ZiaBotUtil.getNodeIdByInternalName("user_feedback")));
				}
				break;
		}
		memMap.remove("is_gpt_solution_suggestion");
		json.put("key",forward);
	}
	else if ("ask_agent".equalsIgnoreCase(action) && !userinput.trim().isEmpty()) {
	    String aiAgentResponseOutputString = bnd.getString("zia.bot.error");

	    JSONArray chatArray = new JSONArray();
	    if (memMap.containsKey("chat_history")
	            && !memMap.get("chat_history").toString().equalsIgnoreCase("[]")) {
	        chatArray = (JSONArray) memMap.get("chat_history");
	    }
	    try{
            String requestObjStr = memMap.get("ask_agent").toString().trim();
            // A stored value shaped like a JSON object is treated as a request just created
            // through the form, and a fixed user message citing its id replaces the typed input.
            // Any other value appends userinput as the user turn.
            if(requestObjStr.startsWith("{") && requestObjStr.endsWith("}")){
                JSONObject requestObj = new JSONObject(requestObjStr);
                String requestId = requestObj.getString("id");
                chatArray.put(new JSONObject().put("role","user").put("content",
                "I have created the request through request form. Here's the request Id: "+requestId + ". You can refer to this request for further communication. State the request id link for my referral."));
            }
            else{
                chatArray.put(new JSONObject().put("role","user").put("content",userinput));
            }
        
            // The map must contain both lists. With no scoped tools, the agent is not called and
            // the reply becomes the no-tools error followed by the contact-admin text.
            Map<String,List<String>> toolsMap = PlatformAIUtil.getScopedMCPTools(userId);
            List<String> scopedTools = toolsMap.get("scoped_tools");
            List<String> nonScopedTools = toolsMap.get("non_scoped_tools");
            if(scopedTools.isEmpty()) {
                aiAgentResponseOutputString = bnd.getString("zia.bot.notools.error") + " " +bnd.getString("sdp.common.mail.contactAdmin");
            }else {
        
                    // Get the prompt from prompt manager
                PromptManager promptManager = PlatformAIUtil.getPromptManager();
                String systemPrompt = promptManager.getPrompt("ask_zia");
                // Format the prompt with the parameters
                systemPrompt = String.format(systemPrompt, nonScopedTools, scopedTools, nonScopedTools, scopedTools);
                String dynamicPrompt = promptManager.dynamicPrompt("ask_zia");
                systemPrompt = systemPrompt + "\n" + dynamicPrompt;
                // Create dynamic prompt function
                Function<List<String>, String> dynamicPromptFunction = (filteredToolNames) -> {
                    if (filteredToolNames.contains("create_request")) {
                        try {
                            return promptManager.templatePredictionPrompt();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    return null;
                };
        
                JSONObject aiAgentResponseJson = MCPServiceUtil.getAgentResponse(MCPAgentsEnum.ZIABOT.getAgentName(), chatArray, systemPrompt, userId, scopedTools, true, dynamicPromptFunction);
                aiAgentResponseOutputString = aiAgentResponseJson.getString("outputString");
                // An output of "Error" in any case is replaced by the localized error text. Only
                // real answers get the styling flags.
                if(aiAgentResponseOutputString.equalsIgnoreCase("Error")){
                    aiAgentResponseOutputString = bnd.getString("zia.bot.error");
                }
                else{
                    responseObject.put("is_styling_required",true).put("is_platformai_input",true);
                }
            }
	    }catch(Exception e) {
	        e.printStackTrace();
	    }
	
	
	    // The agent's reply, or the error text, is stored under role "assistant", unlike the
	    // "system" role used by the ask_gpt branch.
	    chatArray.put(new JSONObject().put("role","assistant").put("content", aiAgentResponseOutputString));
	    
	    JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
	    long maxHistoryCount = platformAIProperties.getLong("max_conversation_count_for_history");
	
	    // Find the start of the second conversation
	    int noOfConversations = 0;
	    int secondConversationIdx = -1;
	
	    // Counts user entries as conversations and remembers the index of the second one, which
	    // marks where the oldest exchange ends.
	    for (int i = 0; i < chatArray.length(); i++) {
	        if (chatArray.getJSONObject(i).getString("role").equalsIgnoreCase("user")) {
	            noOfConversations++;
	            if (noOfConversations == 2) {
	                secondConversationIdx = i;
	            }
	        }
	    }
	
	    // The limit here counts user turns, not entries. Example: with a limit of 3 and roles
	    // u,a,u,a,u,a,u,a, there are 4 users, the second starts at index 2, and removing 2 entries
	    // leaves three exchanges. With a single user entry the index stays -1 and nothing is
	    // removed.
	    if (noOfConversations > maxHistoryCount) {
	        // Remove all conversations before the second conversation
	        for (int i = 0; i < secondConversationIdx; i++) {
	            chatArray.remove(0);
	        }
	    }
	
	    memMap.put("chat_history", chatArray);
	
	    // The "{{request_form}}" marker in the agent output makes the bot open a request form
	    // instead of showing the raw text.
	    boolean openRequestForm = aiAgentResponseOutputString.contains("{{request_form}}");
	
	    if (openRequestForm) {
	        responseObject.put("text", bnd.getString("zia.bot.request.form.label"));
			String subject = "";
			// Defaults are an empty subject and the default template. Any JSON after the marker
			// can override them: for example {"subject":"VPN down","template_id":5} gives that
			// subject and template 5. If the subject parses but the template id does not, the
			// parsed subject stays with the default template.
			Long template_id = WOTemplateUtil.getInstance().getDefaultTemplateID();
			try{
				JSONObject subj_temp = new JSONObject(aiAgentResponseOutputString.split("request_form}}")[1]);
				subject = subj_temp.getString("subject");
				template_id = subj_temp.getLong("template_id");
			}catch(Exception e){
				// keep the default subject and template when no details follow the marker
			}
	        responseObject.put("subject", subject);
			responseObject.put("template_id", template_id);
	        responseObject.put("action_status", "param_prompt");
	        messageObject.put("message_details", responseObject).put("message_type", "open_request_slider");
	        json.put("key", "success").put("list", new JSONArray().put(messageObject));
	    } else {
	        responseObject.put("text", aiAgentResponseOutputString);
	        messageObject.put("message_details", responseObject).put("message_type", "text");
	        json.put("key", "success").put("list", new JSONArray().put(messageObject));
	    }
	}
        // Counted only when a branch reaches the end. Branches that return early are not counted.
        ZiaBotUtil.loadActionHitCount(action);
        return json;
        }
        catch(Exception e){
            e.printStackTrace();
            throw new BotException("Exception occured in Zia bot operations");
        }														
	}

	/**
	 * nodeId arrives as a prefix, ":::" and the id; only the part after ":::" is used. A missing
	 * ":::", a failed lookup, or a null ISENABLED (which fails unboxing) all land in the catch and
	 * count as disabled. A disabled node gets the condition fallback as forward and sets
	 * "is_unauthorized_node" in memory.
	 */
	public JSONObject nodeValidator(BotMemory botMemory, BotState botState, String userid, String nodeName, String nodeId, String nodefallback, String conditionFallback, String nextNode) throws BotException{
		JSONObject resultObj = new JSONObject();
		Boolean is_enabled = true;
		try{
			nodeId = nodeId.split(":::")[1];
                    is_enabled = (Boolean)ZiaBotUtil.getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails",
                                                                                   "ISENABLED", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeId, QueryConstants.EQUAL));
			// The scope check is skipped only for the pendingapproval_list node when "my_approval"
			// is "a". Every other enabled node must pass isOptionAllowed for its scope.
			if(is_enabled && (!nodeId.equals(ZiaBotUtil.getNodeIdByInternalName("pendingapproval_list")) || !("a".equals(botMemory.load(userid, "my_approval"))))){
                is_enabled = (Boolean)ZiaBotUtil.isOptionAllowed(ZiaBotUtil.getNodeScope(nodeId));
            }
		}
        catch(Exception e){
			e.printStackTrace();
			is_enabled = false;
		}
        if(is_enabled) {
        	resultObj.put("allow", true);
        }
        else {
        	resultObj.put("forward",conditionFallback);
        	((Map<String,String>)botMemory.load(userid)).put("is_unauthorized_node", "true");
        }
	  return resultObj;
	}

    /**
     * Always returns null, so this callback produces no reply.
     */
    public JSONObject replyWithJS(BotMemory memory, BotState botstate, String userid, String userinput){
	return null;
	}	
}
