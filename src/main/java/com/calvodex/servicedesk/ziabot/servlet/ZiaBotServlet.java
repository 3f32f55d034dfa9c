/*
 * Serves a per-user bot conversation over fixed paths under /api/v3/zia_skills. GET returns sample
 * sentences, option search results for the user's current bot node, or the opening transcript.
 * POST to the sessions path returns the session descriptor. POST to the transcript path takes a
 * message, option or button, moves the Bot's state and memory, stores both the user's reply and
 * the bot's reply through ZiaBotUtil, and returns the formatted answer. Bot state is a string
 * "botId:::nodeId" and memory is a map, both keyed by the user id. GET transcript puts the chat id
 * into the HTTP session under "chat_id_"+portalId, and POST transcript reads it back from there.
 */
package com.calvodex.servicedesk.ziabot.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.servicedesk.mcp.enums.MCPAgentsEnum;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.DynaBotOps;
import com.calvodex.servicedesk.ziabot.util.MessageFormatter;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ZiaBotServlet extends HttpServlet{
	private static Logger logger = Logger.getLogger(ZiaBotServlet.class.getName());

	/**
	 * Dispatches on an exact match of the request path. A path that matches no branch gets no body
	 * written, and any exception ends with status 400 and no body.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Bot bot = ZiaBotUtil.getBot();

		try{
			Long currentUser = ServiceDeskUtil.getInstance().getUserId();
            // A request counts as external (embedded) chat when its referer header contains the
            // marker "is_from_external_chat".
            boolean is_external_chat = request.getHeader("referer") != null && request.getHeader("referer").contains("is_from_external_chat");
			// Passes only when the request is internal and the bot is enabled, or external and
			// embedding is allowed. For example, an external request with embedding disallowed
			// makes both negated terms true, so it gets a 400 whose message names the embed label.
			if (!(!is_external_chat && ZiaBotUtil.isZiaBotEnabled()) && !(is_external_chat && ZiaBotUtil.isEmbedZiaAllowed())) {
				SDResourceBundle bnd = new SDResourceBundle(currentUser);
				SDPAPIUtil.writeResponse(response, new JSONObject().put("message", bnd.getString("zia.bot.disabled.error", new String[]{bnd.getString(is_external_chat ? "zia.bot.embed" : "zia.bot.label")})).put("status", "failure").toString(),"application/json",HttpServletResponse.SC_BAD_REQUEST);
        		return;
			}
			Long portalId = MDHThreadLocal.getHelpdesk();

			// The user id as a string is the key for this user's bot memory and bot state.
			String userBotId = currentUser.toString();
			String requestURI = SecurityUtil.getRequestPath(request);

			// The user id is part of the path, so a session path carrying another user's id
			// matches no branch.
			if(requestURI.equals("/api/v3/zia_skills/sessions/"+currentUser+"/sample_sentences")){
				JSONArray messageArray = ZiaBotUtil.getBotSampleSentences();

				JSONObject responseObj = new JSONObject();
				responseObj.put("sample_sentences", messageArray);
    			SDPAPIUtil.writeResponse(response, responseObj.toString(), "application/json",HttpServletResponse.SC_OK);
			}else if(requestURI.equals("/api/v3/zia_skills/sessions/"+currentUser+"/transcript/options")){
				
				// The user's stored memory is passed into the option search together with the
				// current node and the search text.
				Map memMap = bot.getMemory().load(userBotId);

				// searchText is required here; without it trim throws and the request ends in 400.
				String searchStr = request.getParameter("searchText").trim();
				searchStr = ZiaBotUtil.escapeBackslash(searchStr);

				JSONObject searchObj = new JSONObject();

				// The state has the form "botId:::nodeId", so element 1 is the node id. For
				// example, "mainbot:::1205" gives "1205".
				searchObj.put("node_id", bot.getState().getState(userBotId).split(":::")[1]).put("search_str", searchStr).put("memory_map", memMap).put("user_id", currentUser);
				JSONArray dataArray = ZiaBotUtil.getOptionSearch(searchObj);

				JSONObject responseObj = new JSONObject().put("options",dataArray);

				SDPAPIUtil.writeResponse(response, responseObj.toString(), "application/json",HttpServletResponse.SC_OK);
			}else if(requestURI.equals("/api/v3/zia_skills/transcript")){

				JSONObject chatObj = ZiaBotUtil.getChatId(currentUser);
				long chat_id = chatObj.getLong("chat_id");
				long chat_infoid = chatObj.getLong("chat_infoid");
				// Stored per portal so that the later POST transcript request can attach its user
				// and bot replies to this chat.
				request.getSession().setAttribute("chat_id_"+portalId, chat_id);

				JSONObject oldTranscript = new JSONObject();
				JSONArray transcriptArr = new JSONArray();

				
				bot.getMemory().save(userBotId, "ziabot_session_initiated", "true");

				// Only offset "0" fills the transcript. Any other offset returns an empty array,
				// and a missing offset throws and gives 400.
				if(request.getParameter("offset").equals("0")){

					// A returning user gets the active chat replayed. On a first conversation the
					// bot is started and its opening message becomes the only entry.
					if(!chatObj.optBoolean("first_conversation")){

						transcriptArr = ZiaBotUtil.getUserActiveChat(chat_id);
						
					}else{

						JSONObject start = bot.start(userBotId);
						start.put("isInitialTranscript",true);
						// No user reply was stored for the opening message, so the current time
						// serves as its user-side id.
						start.put("user_chat_id", System.currentTimeMillis());
						start.put("zia_chat_id",chat_infoid);
						JSONObject responseObj = MessageFormatter.botJSONObject(start);

						transcriptArr.put(responseObj);
						
					}
				}
				oldTranscript.put("transcript", transcriptArr);

				SDPAPIUtil.writeResponse(response, oldTranscript.toString(), "application/json",HttpServletResponse.SC_OK);
			}
		}catch(Exception e){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			e.printStackTrace();
		}
	}


		/**
		 * Handles POST for two paths, the conversation transcript and session creation. The
		 * response is written before the follow-up steps, which are bot-message notification,
		 * clearing memory, and agent initialisation.
		 */
		@Override
		public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			try {
				Bot bot = ZiaBotUtil.getBot();
				Long portalId = MDHThreadLocal.getHelpdesk();
				Long userIdL = ServiceDeskUtil.getInstance().getUserId();
				SDResourceBundle bnd = new SDResourceBundle(userIdL);
                boolean is_external_chat = request.getHeader("referer") != null && request.getHeader("referer").contains("is_from_external_chat");
				boolean isAskZia = ZiaBotUtil.isAskZia();
				// Uses the same enablement rule as GET. Here, though, a rejection comes back with
				// status 200 and a transcript-shaped error message from getBotErrorMsg.
				if (!(!is_external_chat && ZiaBotUtil.isZiaBotEnabled()) && !(is_external_chat && ZiaBotUtil.isEmbedZiaAllowed())) {
					SDPAPIUtil.writeResponse(response,getBotErrorMsg(bnd.getString("zia.bot.disabled.error", new String[]{bnd.getString(is_external_chat ? "zia.bot.embed" : "zia.bot.label")})).toString(), "application/json", HttpServletResponse.SC_OK);
					return;
                }
				String userBotId = userIdL.toString();
				String usertype =ServiceDeskUtil.getInstance().getUserType();
				// The memory map is loaded before the answer is computed. The unauthorized and
				// bypass checks further down read this map.
				Map memMap = bot.getMemory().load(userBotId);
				JSONObject responseObj = new JSONObject();

    		
	    		String requestURI = SecurityUtil.getRequestPath(request);
	    		
	    		if(requestURI.equals("/api/v3/zia_skills/sessions/"+userIdL+"/transcript")){

					String nodeid = null;
					boolean isNodeAvailable =false;
					// A null state or "0" means the user has no current node.
					if(bot.getState().getState(userBotId) != null && !"0".equals(bot.getState().getState(userBotId)) ){
						nodeid = bot.getState().getState(userBotId).split(":::")[1];
						// The node counts as valid only if the flow's node map holds the key
						// "botId:::nodeId".
						if(bot.getFlow().getBotNodes().containsKey(bot.getFlow().getBotId()+":::"+nodeid)){
							isNodeAvailable =true;
						}
					}
					/* Set root node if nodeid is not available or invalid*/
					if(isNodeAvailable == false){
						// A missing or unknown node falls back to the start node, and the state is
						// rewritten to match before the message is handled.
						nodeid=bot.getFlow().getStartNode();
						bot.getState().setState(userBotId, bot.getFlow().getBotId()+":::"+nodeid);
					}
					ZiaBotUtil.clearFlagsInMemory(nodeid, memMap, portalId);

					// Set by GET transcript. If that request was never made in this session, the
					// value is null.
					Long chat_id = (Long)request.getSession().getAttribute("chat_id_"+portalId);
					
					  
					// The body is parsed with json-simple and then re-parsed as org.json. It must
					// contain a "transcript" object, or the request ends in 400.
					String body = request.getReader().lines().collect(Collectors.joining());
					JSONParser jsonParser = new JSONParser();
					Object messObj = jsonParser.parse(body);
					JSONObject transcriptObj = new JSONObject(messObj.toString());
					JSONObject skillsObj = transcriptObj.getJSONObject("transcript");
					String messageStr = null;
					String queryString = null;
					if(skillsObj.has("message")){	
						messageStr = skillsObj.getString("message").trim();
						// Long input is cut to its first 2000 characters, so a 2500-character
						// message keeps only characters 0 to 1999.
						messageStr = (messageStr.length()>2000)?messageStr.substring(0, 2000):messageStr;
						queryString = messageStr;
						// When option_id is present, it replaces the message as the query sent to
						// the bot, and the message stays as the recorded text.
						if(skillsObj.has("option_id")){
							queryString = skillsObj.getString("option_id");
							JSONObject optionObj = null;
							// Only values starting with "{" are tried as JSON. A parse failure is
							// logged and the value is then treated as a plain option id.
							if (queryString.startsWith("{")) {
								try {
									optionObj = new JSONObject(queryString);
								} catch (Exception e) {
									logger.log(Level.WARNING, "Invalid JSON in option_id: ", e);
								}
							}
							//Sent when user approves or rejects
							if (optionObj != null && optionObj.has("approval_action")) {
								String approvalAction = optionObj.getString("approval_action").trim();
								String approvalComment = optionObj.optString("approval_comment", "").trim();
								// Only "approve" or "reject" (ignoring case) are saved to memory.
								// Any other action is dropped.
								if ("approve".equalsIgnoreCase(approvalAction) || "reject".equalsIgnoreCase(approvalAction)) {
									bot.getMemory().save(userBotId, "approve_action", approvalAction);
									bot.getMemory().save(userBotId, "approve_comment", approvalComment);
								}
							}
							//Submit or cancel, with the message kept as feedback comment
							else if("submit".equalsIgnoreCase(queryString) || "cancel".equalsIgnoreCase(queryString)){
								bot.getMemory().save(userBotId, "sad_feedback_action", queryString);
								// The localized "no comments" label is recorded as "-" instead of
								// the label text.
								if (messageStr.equalsIgnoreCase(bnd.getString("sdp.changedetails.comments.nocomments"))) {
									messageStr = "-";
								}
								bot.getMemory().save(userBotId, "sad_feedback_comment", messageStr);
							}
						}else if(skillsObj.has("button")){
							queryString = skillsObj.getString("button");
							//Restart from the start node
							if(queryString.equals("33")){
								bot.getState().setState(userBotId, bot.getFlow().getBotId() + ":::" + bot.getFlow().getStartNode());
							}
							//Move to the user feedback node
							else if(queryString.equals("34")){
								bot.getState().setState(userBotId, bot.getFlow().getBotId() + ":::" + ZiaBotUtil.getNodeIdByInternalName("user_feedback"));
							}
						}
					}else if(skillsObj.has("options")){
						Object optionsArr = skillsObj.get("options");
						JSONObject optionsObj = new JSONObject();
						if(optionsArr instanceof JSONArray){
							optionsObj = skillsObj.getJSONArray("options").getJSONObject(0);
						}else{
							JSONArray jarray = new JSONArray(optionsArr.toString());
							optionsObj = jarray.getJSONObject(0);
						}
						messageStr = optionsObj.getString("label");
						messageStr = (messageStr.length()>2000)?messageStr.substring(0, 2000):messageStr;
						queryString = optionsObj.getString("id");
					}

					// If the transcript has neither a message nor options, queryString stays null,
					// this comparison throws, and the request ends in 400.
					if(queryString.equalsIgnoreCase("Stop") || queryString.equalsIgnoreCase("reload_chat")) {

				
						bot.getMemory().save(userBotId, "chat_history", "[]");
						boolean isInterrupted = true;
						boolean isRequesterInterruptNode = false;
						// isInterrupted starts true. A Stop outside ask mode on the start node or
						// the further_assistance node is not treated as an interruption. A
						// reload_chat, or a Stop in ask mode, keeps it true without saving the
						// flag to memory.
						if (!isAskZia && queryString.equalsIgnoreCase("Stop")) {
							String startNode = bot.getFlow().getStartNode();
							String furtherAssistanceNodeId = ZiaBotUtil.getNodeIdByInternalName("further_assistance");
							ArrayList<String> nodeIdsToBeExcluded = new ArrayList<>();
							nodeIdsToBeExcluded.add(startNode);
							nodeIdsToBeExcluded.add(furtherAssistanceNodeId);
							for (String nodeIdToBeExcluded : nodeIdsToBeExcluded) {
								if (nodeIdToBeExcluded.equals(nodeid)) {
									isInterrupted = false;
									break;
								}
							}
							if (isInterrupted) {
								// For a requester with chat enabled, only the first active chat is
								// checked. If it is not completed, the requester interruption node
								// is used instead of the flag. If it is completed, its last chat
								// time is saved to memory.
								if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userIdL)) && ChatUtil.getInstance().isChatEnabled(userIdL, "Requester")) {
									JSONArray activeZiaChats = ChatUtil.getInstance().getUserActiveZiaChats(userIdL);
									if (!activeZiaChats.isEmpty()) {
										JSONObject chatObj = activeZiaChats.getJSONObject(0);
										if (!ZiaBotUtil.isCompletedChat(chatObj.getLong("chat_infoid"))) {
											isRequesterInterruptNode = true;
										} else {
											Long last_chat_time = chatObj.getLong("last_chat_time");
											bot.getMemory().save(userBotId, "last_chat_time", last_chat_time.toString());
										}
									}
								}
								if (!isRequesterInterruptNode) {
									bot.getMemory().save(userBotId, "isInterrupted", Boolean.toString(isInterrupted));
								}
							}
						}


						JSONObject userReply = new JSONObject();
						// A Stop is recorded as the localized stop label, while reload_chat
						// records the user's own text.
						String message = queryString.equalsIgnoreCase("Stop")?bnd.getString("sdp.common.stop"):messageStr;
						userReply.put("messageStr", message);
						userReply.put("chatid", chat_id).put("nodeid", nodeid).put("status", isInterrupted ? "action_cancellation" : "action_active");
						Long chat_infoid_userreply = ZiaBotUtil.addUserReply(userReply);

						JSONObject answer;

						// The interruption node is answered with empty input. Otherwise the bot
						// restarts from its start node.
						if(isRequesterInterruptNode){
							bot.getState().setState(userBotId,bot.getFlow().getBotId()+":::"+ZiaBotUtil.getNodeIdByInternalName("requester_interruption_node"));
							answer = bot.answer(userBotId,"");
						}else{
							answer = bot.start(userBotId);
						}
			
					JSONObject defMsg = new JSONObject();
					defMsg.put("text", bnd.getString("zia.bot.stop"));
					defMsg.put("action_status", "action_cancellation");
					defMsg.put("type", "text");
		
					JSONArray msgArray = new JSONArray();
					// The localized stop notice is put before the bot's own messages.
					msgArray.put(defMsg).putAll(answer.getJSONArray("messages"));
		
					answer.put("messages", msgArray);

					answer.put("chat_id", chat_id).put("nodeid", nodeid);
                    Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
					
					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id",chat_infoid_ziareply);
					responseObj = MessageFormatter.botJSONObject(answer);

				}
				else if(queryString.equalsIgnoreCase("Need technician assistance") && usertype.equalsIgnoreCase("requester") && ChatUtil.getInstance().isChatEnabled(userIdL,usertype) && ChatUtil.getInstance().isChatEnabledInOperationalHours(ServiceDeskUtil.getInstance().getRequesterSite(userIdL))){
					JSONObject userReply = new JSONObject();
					userReply.put("messageStr", bnd.getString("zia.bot.tech.transfer"));
					userReply.put("chatid", chat_id).put("nodeid", nodeid).put("status", "action_transferred");
					Long chat_infoid_userreply = ZiaBotUtil.addUserReply(userReply);

					JSONObject answer = new JSONObject();

					JSONObject defMsg = new JSONObject();
					defMsg.put("text", bnd.getString("zia.bot.tech.transfer.success"));
					defMsg.put("action_status", "already_transferred");
					defMsg.put("type", "text");
		
					JSONArray msgArray = new JSONArray();
					msgArray.put(defMsg);
		
					answer.put("messages", msgArray);

					answer.put("chat_id", chat_id).put("nodeid", nodeid);
					Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);

					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id",chat_infoid_ziareply);
					responseObj = MessageFormatter.botJSONObject(answer);
					// After the handoff, the state moves to the ask_agent node in ask mode, and to
					// the further_assistance node otherwise.
					String nodeInternalName = isAskZia?"ask_agent":"further_assistance";
					bot.getState().setState(userBotId, bot.getFlow().getBotId()+":::"+ZiaBotUtil.getNodeIdByInternalName(nodeInternalName));

				}else{

					
					//Save user message for record
					JSONObject fieldsObj = new JSONObject();
					fieldsObj.put("messageStr", messageStr);
					fieldsObj.put("chatid", chat_id).put("nodeid", nodeid).put("status", "action_active");
					Long chat_infoid_userreply = ZiaBotUtil.addUserReply(fieldsObj);
					
					// A fresh dynamic options provider is attached to the bot before each answer.
					DynamicBotOptions dynaOptions = new DynaBotOps();
					bot.setDynaOptions(dynaOptions);
					JSONObject answer = bot.answer(userBotId,queryString);
					

					// nodeid is the node from before the answer, so this fires when the user was
					// replying at the feedback node. The feedback is read from memory after the
					// answer.
					if(nodeid.equals(ZiaBotUtil.getNodeIdByInternalName("user_feedback"))){
						String feedback = (String)bot.getMemory().load(userBotId).get("user_feedback");
						answer.put("user_feedback",feedback);
					}

					// These overrides change the state after the answer, using the bot id
					// "mainbot". Because the bypass is applied second, it wins when both keys are
					// present.
					if(memMap.containsKey("is_unauthorized_node")){
						bot.getState().setState(userBotId,"mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("unauthorized_action"));
						memMap.remove("is_unauthorized_node");
					}
					if(memMap.containsKey("bypass_node_id")){
						String expectedNodeId = memMap.get("bypass_node_id").toString();
						bot.getState().setState(userBotId,"mainbot:::"+expectedNodeId);
						memMap.remove("bypass_node_id");
					}
					
					// The node id must parse as a number. Otherwise the Long constructor throws
					// and the request ends in 400.
					answer.put("chat_id", chat_id).put("nodeid",new Long(nodeid));
					Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id",chat_infoid_ziareply);
					responseObj = MessageFormatter.botJSONObject(answer);
					
				}
				

				JSONObject output = new JSONObject();
				output.put("transcript",responseObj);
				SDPAPIUtil.writeResponse(response,output.toString(),"application/json",HttpServletResponse.SC_OK);

		        // Runs only after the response has been written. If memory then holds clearmemory
		        // "true", the user's whole bot session is cleared.
		        ZiaBotUtil.notifyZiaBotMsg(userIdL);
				if(bot.getMemory().load(userBotId) != null){
					String clearmem = bot.getMemory().load(userBotId, "clearmemory");
					if("true".equalsIgnoreCase(clearmem)){
						bot.clear(userBotId);
					}
				}

	    		}else if(requestURI.equals("/api/v3/zia_skills/sessions")){

	    			// Returns the user's id and name as the data of an entity GET result named
	    			// "sessions".
	    			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("sessions");

					JSONObject envObj = new JSONObject();
	    			envObj.put("zuid", userIdL.toString()).put("username",ServiceDeskUtil.getInstance().getUserName(userIdL));
	    			responseObj.put("current_user", envObj);
	    			responseObj.put("id",userIdL.toString());
	    			er.setData(responseObj);

	    			SDPAPIUtil.writeResponse(response, er.getResultJSON(EntityOperation.GET).toString(), "application/json",HttpServletResponse.SC_OK);

					// Ask mode only, after the response has been written. A failed agent
					// connection saves the error text and asks for the start node to be shown. A
					// success removes an earlier error from the loaded map. Exceptions here are
					// logged and do not change the response.
					if(isAskZia) {
						try {
							JSONObject statusObject = MCPServiceUtil.initializeUserBasedAgentConnection(MCPAgentsEnum.ZIABOT.getAgentName(), userIdL);
							if(!"success".equalsIgnoreCase(statusObject.getString("status"))) {
								bot.getMemory().save(userBotId,"is_agent_initialization_error", statusObject.getString("outputString"));
								bot.getMemory().save(userBotId, "is_start_node_to_be_shown", "true");
							} else if(memMap != null && memMap.containsKey("is_agent_initialization_error")) {
								memMap.remove("is_agent_initialization_error");
								memMap.put("is_start_node_to_be_shown", "true");
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Error initializing ZiaBot agent connection: ", e);
						}
					}
	    		}
	    	}
			catch (Exception e) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				e.printStackTrace();
		    } 
		}

		/**
		 * Builds a transcript holding one text message with action_status "bot_disabled" and
		 * is_error_response true. Nothing is stored, so the ids are the current time and that time
		 * plus one, which keeps the two ids distinct.
		 */
		private JSONObject getBotErrorMsg(String msg) throws Exception {
			JSONObject answer = new JSONObject();
			JSONObject defMsg = new JSONObject();
			defMsg.put("text", msg);
			defMsg.put("action_status", "bot_disabled");
			defMsg.put("type", "text");

			JSONArray msgArray = new JSONArray();
			msgArray.put(defMsg);

			answer.put("messages", msgArray);
			Long uniqueID = System.currentTimeMillis();
			answer.put("user_chat_id", uniqueID);
			answer.put("zia_chat_id",uniqueID+1);
			answer.put("is_error_response",true);
			JSONObject responseObj = MessageFormatter.botJSONObject(answer);
			JSONObject output = new JSONObject();
			output.put("transcript",responseObj);
			
			return output;
		}
	}
