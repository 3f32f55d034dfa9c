/*
 * Turns a bot engine response into a chat reply. botJSONObject walks the "messages" array once and
 * builds two outputs: a card array for summaries, radio choices and a lone text prompt, and a
 * message list for text, feedback and button messages. Flags set by earlier items change how later
 * items are rendered. It then adds a status that defaults to "param_prompt", wraps the reply with
 * the user chat id, and stores it in bot memory through ZiaBotUtil unless the input is marked as
 * an error. storageMessage, userMessage and wrap are separate padding and line-breaking helpers
 * for strings.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFormatter {
	/**
	 * A JSONException raised inside is printed and null is returned; other exceptions propagate.
	 * When isInitialTranscript is set, the bare reply is returned instead of the wrapper that
	 * carries id and reply.
	 */
	public static JSONObject botJSONObject(JSONObject json) throws Exception{
		try{
			boolean isSummary = false;
			boolean isFeedback = false;
			boolean isInvalidInput = false;
			boolean isEmptyData = false;

            // Bundle built for the current user id; it supplies every label and is passed to
            // ZiaBotUtil.translate.
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			JSONArray msgarray = json.getJSONArray("messages");
			Long user_chat_id=json.getLong("user_chat_id");
			Long zia_chat_id=json.getLong("zia_chat_id");
			boolean isInitialTranscript = json.optBoolean("isInitialTranscript"); /* flag to indicate if this is an initial transcript fill; the reply data is returned without the wrapper */

			JSONArray card = new JSONArray();
			JSONArray cardData = new JSONArray();
			JSONArray messageList = new JSONArray();
			Long time=System.currentTimeMillis();
			String actionStatus = "";
			JSONObject data =new JSONObject();
			data.put("id",zia_chat_id);
			data.put("sender","zia");
			data.put("mode","chat");
			data.put("time",time.toString());

			for(int i = 0; i < msgarray.length(); i++){
				JSONObject obj = msgarray.getJSONObject(i);
				JSONObject messages = new JSONObject();

				// Each break inside the list branch leaves the switch, not the loop, so the next
				// message item is still processed.
				switch(obj.getString("type")){
					case "text":
						if(obj.has("list")) {
							JSONArray list = obj.getJSONArray("list");
							JSONObject listObj = list.getJSONObject(0);
							String msg_type = listObj.getString("message_type");
							String module = null;
							// The status is moved out of message_details so it is not sent inside
							// the message. Once it is non-empty, the outer text item's own status
							// no longer replaces it.
							if(listObj.getJSONObject("message_details").has("action_status")){
								actionStatus = listObj.getJSONObject("message_details").optString("action_status");
								listObj.getJSONObject("message_details").remove("action_status");
							}
							if(listObj.getJSONObject("message_details").has("module")){
								module = listObj.getJSONObject("message_details").getString("module");
							}
							
							if(msg_type.equalsIgnoreCase("summary")){
								JSONObject message_details = listObj.getJSONObject("message_details");
								cardData = message_details.getJSONArray("data");
								String entity = message_details.optString("entity");
								String entity_id = message_details.optString("entity_id");
								String summary_type = message_details.optString("summary_type");
								// Any entity other than "change", including a missing one, is
								// titled as a request.
								String summaryTitleKey = "change".equals(entity) ? "common.change" : "common.request";
								card.put(new JSONObject().put("type","note")
									.put("content",bnd.getString("zia.bot.module.details",new String[]{bnd.getString(summaryTitleKey)}))
									.put("entity",entity)
									.put("entity_id",entity_id)
									.put("summary_type",summary_type));
								card.put(new JSONObject().put("type","vcard").put("info",new JSONObject().put("fields",cardData)));
								// A missing summary_type reads as "" and takes the else branch. An
								// approval gets one take-action button with id 32. Any other type
								// gets a confirmation note plus Yes (33) and No (34) buttons that
								// share one onclick object.
								if(summary_type.equals("approval")){
									JSONObject onclickObj=new JSONObject();
									onclickObj.put("function","test")
									.put("execute","function")
									.put("data", new JSONObject());
									card.put(new JSONObject().put("onclick",onclickObj)
										.put("theme","positive")
										.put("label", bnd.getString("sdp.approve.approval.takeAction"))
										.put("id","32")
										.put("type","button"));
								}else{
									JSONObject onclickObj=new JSONObject();
									onclickObj.put("function","test")
									.put("execute","function")
									.put("data", new JSONObject());
									card.put(new JSONObject().put("type","note").put("content",bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5")));
									card.put(new JSONObject().put("onclick",onclickObj)
										.put("theme","positive")
										.put("label",bnd.getString("common.yes"))
										.put("id","33")
										.put("type","button"));
									card.put(new JSONObject().put("onclick",onclickObj)
										.put("theme","negative")
										.put("label",bnd.getString("common.no"))
										.put("id","34")
										.put("type","button"));
								}
								isSummary = true;
								// With isSummary set, no message list is sent even if later items
								// add to it.
								messageList = new JSONArray();
								break;
							}else if(msg_type.equalsIgnoreCase("radio") && !"technician".equalsIgnoreCase(module)){
								String title = "Choose anyone";
								// The title stays "Choose anyone" unless the first queued message
								// is plain text; that message is then dropped with the rest of the
								// queue.
								if(!messageList.isEmpty()){
									JSONObject msgObj = messageList.getJSONObject(0);
									if(msgObj.get("message_type").equals("text")){
										title = ZiaBotUtil.translate(msgObj.getJSONObject("message_details").getString("text"),bnd);
									}
								}
								cardData= listObj.getJSONObject("message_details").getJSONArray("data");
								JSONObject paramProps = new JSONObject();
								paramProps.put("name","tasks").put("data_type","ARRAY_RADIO")
								.put("input_mode","VISUAL").put("skippable",false)
								.put("permit_custom_values",false).put("enable_autocomplete",true);
								// param and action go on the reply object itself, not on the card.
								data.put("param",paramProps);
								data.put("action",new JSONObject().put("namespace","choosetask"));
								card.put(new JSONObject().put("type","note").put("content",title));
								JSONObject radioObj = new JSONObject();
								radioObj.put("type","ARRAY_RADIO").put("options",cardData).put("title",title);
								card.put(radioObj);
								messageList = new JSONArray();
								break;
							}else if(msg_type.equalsIgnoreCase("user_feedback")){
								// Only the flag is set; later plain text items are typed
								// feedback_followup.
								isFeedback = true;
								break;
							} else if (msg_type.equalsIgnoreCase("no-data")){
								// no-data replaces everything queued so far with this item retyped
								// as text, while invalid-input appends it. Both flags hide a later
								// text-input prompt when the response has more than one item.
								messageList = new JSONArray();
								JSONObject msgObj = list.getJSONObject(0);
								msgObj.put("message_type","text");
								messageList.put(msgObj);
								isEmptyData = true;
								break;
							} else if (msg_type.equalsIgnoreCase("invalid-input")){
								JSONObject msgObj = list.getJSONObject(0);
								msgObj.put("message_type","text");
								messageList.put(msgObj);
								isInvalidInput = true;
								break;
							}
							// Any other message type is appended as its first list entry,
							// unchanged.
							messageList.put(list.get(0));
							break;
						}
						// Precedence: a status from a list item wins, then the item's own
						// action_status, else "action_completion". already_transferred (any case)
						// and bot_disabled (exact case) force action_completion even over a list
						// status.
						if(actionStatus.isEmpty())
				            actionStatus = obj.optString("action_status").isEmpty() ? "action_completion" : obj.getString("action_status");
						String requestStatus=obj.optString("action_status");
						if(isFeedback){
							messages.put("message_type","feedback_followup");
						}else if(requestStatus.equalsIgnoreCase("already_transferred")){
							messages.put("message_type","transferred_to_tech");
							actionStatus = "action_completion";
						}else if(requestStatus.equals("bot_disabled")){
							messages.put("message_type","exit_bot");
							actionStatus = "action_completion";
						} else {
							messages.put("message_type","text");
						}
						
						messages.put("message_details",new JSONObject().put("text",ZiaBotUtil.translate(obj.getString("text"),bnd)));
						messageList.put(messages);
						break;

					case "input":
						if(obj.getString("inputType").equals("text")){
							String msgText = ZiaBotUtil.translate(obj.getString("text"),bnd);
							// A lone text input becomes a STRING card field titled with the
							// prompt. Among other items it becomes a plain text message instead.
							if(msgarray.length() == 1){
								messages.put("type","STRING");
								messages.put("title",msgText);
								card.put(messages);
							}else{
								if (!isInvalidInput && !isEmptyData) {
									messages.put("message_type","text");
									messages.put("message_details",new JSONObject().put("text",msgText));
									messageList.put(messages);
								}
							}
						}else{
							String messageType = "button";
							JSONObject msgDetails = new JSONObject();
							if(obj.has("title")) {
								msgDetails.put("title",ZiaBotUtil.translate(obj.getString("title"),bnd));
							}
							JSONArray optionArr = new JSONArray();
							JSONArray options = obj.getJSONArray("options");
							for(int j = 0; j < options.length(); j++) {
							  JSONObject option = options.getJSONObject(j);
							  try{
									// An option is dropped when ZiaBotUtil.isOptionAllowed rejects
									// its other object; an option without other is always kept.
									if (!option.has("other") || ZiaBotUtil.isOptionAllowed(option.getJSONObject("other"))) {
										optionArr.put(new JSONObject().put("id",option.getString("id"))
														 .put("text",ZiaBotUtil.translate(option.getString("text"),bnd)));
									}

							    // A start-node option sets the status to action_completion, and a
							    // feedback-node option retypes the whole message as user_feedback.
							    // An exception for one option is printed, and the loop goes on
							    // with the next option.
							    if(option.optJSONObject("other").optString("startnode").equals("true")){
							    	actionStatus = "action_completion";
							    }
							    if(option.optJSONObject("other").optString("feedbacknode").equals("true")){
							    	messageType = "user_feedback";
							    }
							  }catch(Exception e){
							    e.printStackTrace();
							  }
							}
							messages.put("message_type",messageType);
							msgDetails.put("options",optionArr);
							messages.put("message_details",msgDetails);
							messageList.put(messages);
						}
						break;
					default:
						break;
				}
			}
			if(card.length()>0){
				data.put("card",card);
				// For a summary the confirmation text also becomes the reply message.
				if(isSummary)
					data.put("message",bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5"));
			}
			
			if(messageList.length() > 0 && !isSummary){
				JSONObject dataObj = new JSONObject();
				dataObj.put("data",new JSONObject().put("messages",messageList));
				data.put("data", dataObj);
			}
			
			// Reached, for example, when every item is an input and none has a start-node option.
			if(actionStatus.isEmpty())
			  actionStatus = "param_prompt";
			data.put("status",actionStatus);
			JSONObject returnObj = new JSONObject();
			returnObj.put("id",user_chat_id);
			returnObj.put("reply",data);
			if(!json.has("is_error_response"))
				ZiaBotUtil.loadLastReplyIntoBotMemory(data.toString(),"last_zia_msg"); // error responses are not stored
			// Memory is written before this choice, so initial transcripts are stored too.
			if(!isInitialTranscript)
				return returnObj;
			return data;
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	public static String storageMessage(String input) {
		// Formatting an empty string to width 20 yields only padding, so the input gets 20 leading
		// spaces.
		return String.format("%20s", "") + input;
	}

	public static String userMessage(String input) {
		// Right-aligns to width 100 by padding on the left: "hi" becomes 98 spaces then "hi".
		// Input of 100 characters or more is returned unchanged.
		return String.format("%100s", input);
	}

	/**
	 * Turns the last space at or before position i+100 into a newline and continues from that
	 * position. It stops once no more than 100 characters follow i or no space is found, so a word
	 * longer than 100 characters stays unbroken.
	 */
	private static String wrap(String input) {
		StringBuilder sb = new StringBuilder(input);
		int i = 0;

		while (i + 100 < sb.length() && (i = sb.lastIndexOf(" ", i + 100)) != -1) {
			sb.replace(i, i + 1, "\n");
		}

		return sb.toString();
	}
}
