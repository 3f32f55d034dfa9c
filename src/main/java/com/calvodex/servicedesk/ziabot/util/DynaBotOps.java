/*
 * Builds the bot's dynamic replies. The bot engine calls getDynamicSections with the variable of
 * the current node, and the method loads that bot user's memory map of earlier answers and takes
 * the branch that matches the variable. Each branch gathers data from service desk API helpers,
 * custom function scripts, platform AI or ZiaBotUtil searches, and puts one message object into a
 * {"type":"list","list":[...]} envelope. Some branches also change the flow: they write or remove
 * memory keys, add a "forward" target, reset the bot state, or rewire a node's next node. Every
 * call that gets past the branch chain records a hit for the variable, which some branches rename
 * first, and any failure is logged and rethrown as BotException.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the bot builder's DynamicBotOptions contract. The class keeps no instance state, so
 * the only state shared between calls is the bot memory and bot state objects the engine passes
 * in.
 */
public class DynaBotOps implements DynamicBotOptions {
	
	private static Logger logger = Logger.getLogger(DynaBotOps.class.getName());

	@Override
	public String getTitle(String userId, BotMemory memory, BotState state, String variable) {
		return "";
	}

	@Override
	public JSONObject getDynamicSections(String userBotId, BotMemory memory, BotState state, String variable) throws BotException {
		// Stays null until a branch reads a response_status. Branches that call list, get or
		// custom function APIs overwrite it, and the custom function branch compares it against
		// both 2000 and 200.
		Long status_code = null;
		JSONObject json = new JSONObject();
		JSONArray dataArray = new JSONArray();
		JSONObject responseObject = new JSONObject();
		JSONObject messageObject = new JSONObject();
		// Fetched outside the try block because the pending approval, exit and welcome branches
		// need the flow to read or change node links.
		Bot bot = ZiaBotUtil.getBot();
		try {
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			// The bundle resolves every user-facing string and every placeholder message, using
			// resource keys and String[] arguments, for the current user.
			SDResourceBundle bnd = new SDResourceBundle(userid);
			// Answers from earlier nodes are stored under the variable names of those nodes, for
			// example "my_approval" or "select_solutiontopic". Several branches below add or
			// remove keys in this map to pass flags between steps.
			Map memMap = memory.load(userBotId);
			// The variable has the form "customfunction_<id>", so "customfunction_42" runs
			// function 42. An id that is not numeric throws inside the inner try and becomes a
			// failure text instead of a BotException.
			if (variable.startsWith("customfunction")) {
				String messageType = "";
				JSONObject outputMessageObj = null;
				// The failure prefix, followed by a space, is the start of every error text in
				// this branch. API messages or error details are appended to it.
				String output_message = bnd.getString("dre.failure")+" ";
				try {
					Long customFunctionId = Long.valueOf(variable.split("_")[1]);
					JSONObject customFunction = CustomFunctionUtil.getCustomFunctionByID(customFunctionId);
					// The keys of param_details are the parameter names of the function, and each
					// value is read from memory under the same name. Because JSONObject.put with a
					// null value removes the key, a parameter with no answer in memory is left out
					// of userInput.
					JSONObject paramDetails = new JSONObject(customFunction.getString("param_details"));
					paramDetails.keySet();
						
					JSONObject userInput = new JSONObject();
					for (String param : paramDetails.keySet()) {
						String input = (String) memMap.get(param);
						userInput.put(param, input);
					}
					// A "result" other than "success" skips all rendering and goes to the else
					// branch, which appends the script's errorMessage to the failure prefix.
					JSONObject result = CustomFunctionUtil.executeScript(customFunctionId, userInput);
					if(result.getString("result").equals("success")) {
						JSONObject output = result.getJSONObject("output");
						Row actionRow = ZiaBotUtil.getActionRowByCF(customFunctionId);
						// The action row's VIEWDETAILS JSON decides how the output is shown:
						// "text" prints it, while "list", "count" and "summary" build structured
						// messages. Any other type with a success status sets neither text nor
						// messageType, so messageType stays an empty string.
						JSONObject viewDetails =new JSONObject(actionRow.getString("VIEWDETAILS"));
						String module = viewDetails.getString("module");
						String type = viewDetails.getString("type");
						if(!type.equals("text")) {
							// response_status can be an array or an object. For an array, the
							// status is read from its first element. For an object, the first
							// message text is added to output_message, and the status comes from
							// the object's status_code or else is parsed from that message's
							// status_code string.
							Object response_status = output.get("response_status");
							
							if (response_status instanceof JSONArray) {
								status_code = output.getJSONArray("response_status").getJSONObject(0).getLong("status_code");
							}
							else {
								JSONObject responseStatusObj = (JSONObject) response_status;
								if(responseStatusObj.has("messages")) {
									outputMessageObj = responseStatusObj.getJSONArray("messages").getJSONObject(0);
									output_message+=outputMessageObj.getString("message");
								}
								if(responseStatusObj.has("status_code")) {
									status_code = responseStatusObj.getLong("status_code");
								}
								else if(outputMessageObj != null) {
									status_code = Long.valueOf(outputMessageObj.getString("status_code"));
								}
							}
							
							// Both 2000 and 200 count as success. Any other code turns the reply
							// into a text message made of the failure prefix plus the first API
							// message, if there was one.
							if(status_code.longValue() != 2000 && status_code.longValue() != 200)
			                {
			                    messageType = "text";
			                    responseObject.put("text", output_message);
			                }
			                else {
			                	// Entity properties are keyed by module name. Each entry gives the
			                	// plural name, list fields, display name, icon and optional
			                	// details page used below.
			                	JSONObject entityPropertiesJSON = ZiaBotUtil.getEntityPropertiesJSON();
			                	if(type.equals("list") || type.equals("count")) {
			                		JSONObject listview_properties =new JSONObject();
			                		String entity = module;
			                		String subEntity = "";
			                		// A module written as "parent-child" is split into the parent
			                		// entity and a sub-entity key. For example "a-b" gives entity
			                		// "a" and subEntity "b". Only the first two parts of the split
			                		// are used.
			                		if(module.contains("-")) {
			                			String[] entitySplit = module.split("-");
			                			entity= entitySplit[0];
			                			subEntity=entitySplit[1];
			                		}
			                		JSONObject listInfo = output.getJSONObject("list_info");
			                		JSONObject entityObj = entityPropertiesJSON.getJSONObject(entity);
			                		String entityPluralName;
			                		String callbackURL;
			                		// For a top-level entity, the rows are read from the output
			                		// under the entity's plural name, and that plural name is also
			                		// the callback URL.
			                		if(subEntity.isEmpty()) {
			                			entityPluralName = entityObj.getString("entity_plural_name");
			                			callbackURL = entityPluralName;
			                			dataArray = output.getJSONArray(entityPluralName);
			                		}
			                		else {
			                			// For a sub-entity, entityObj is switched to the child
			                			// module's properties so that columns, icon and display
			                			// name describe the child. The parent id is taken from the
			                			// custom function input under the parent's
			                			// entity_id_param. Because of this, that parameter must be
			                			// one of the function's inputs, or getString throws.
			                			entityPluralName = subEntity;
			                			String entityParameter = entityObj.getString("entity_id_param");
			                			String parentEntityPluralName =entityObj.getString("entity_plural_name");
			                			JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(subEntity);
			                			String subEntityModule = subEntityObj.getString("module");
			                			entityObj = entityPropertiesJSON.getJSONObject(subEntityModule);
			                			dataArray = output.getJSONArray(subEntity);
			                			String entityID = userInput.getString(entityParameter);
			                			// Each of these sub-entity flags is tested only with
			                			// has(), so a key that is present turns on the list-view
			                			// option even if its value is false. meta_info_entity is
			                			// copied only when is_meta_info_entity is also present.
			                			if(subEntityObj.has("is_associated_entity")) {
			                				listview_properties.put("row_data_field", subEntityModule);
			                			}
			                			if(subEntityObj.has("search_disabled")) {
			                				listview_properties.put("search_disabled", true);
			                			}
			                			if(subEntityObj.has("column_chooser_disabled")) {
			                				listview_properties.put("column_chooser_disabled", true);
			                			}
			                			if(subEntityObj.has("sorting_disabled")) {
			                				listview_properties.put("sorting_disabled", true);
			                			}
			                			if(subEntityObj.has("metainfo_disabled")) {
			                				listview_properties.put("metainfo_disabled", true);
			                			}
			                			if(subEntityObj.has("is_meta_info_entity")) {
			                				listview_properties.put("is_meta_info_entity", true);
			                				if(subEntityObj.has("meta_info_entity")) {
			                					listview_properties.put("meta_info_entity", subEntityObj.getString("meta_info_entity"));
			                				}
			                			}
			                			
			                			// Builds the callback from parent plural name, parent id
			                			// and child key. For example "ps", "5" and "b" give
			                			// "ps/5/b".
			                			callbackURL = parentEntityPluralName + "/"+entityID+"/"+entityPluralName;
			                			
			                		}
			                		// These short column lists are used only by the "list"
			                		// message. The count message relies on list_view_columns in
			                		// listview_properties instead.
			                		JSONArray displayColumns = entityObj.getJSONArray("mini_list_view_fields");
			                		JSONArray discardedFields = new JSONArray();
			                		if(entityObj.has("discarded_fields")) {
			                			discardedFields = entityObj.getJSONArray("discarded_fields");
			                		}
			                		listview_properties.put("discarded_fields", discardedFields);
			                		JSONArray listViewColumns;
			                		// When the function asked for specific fields, "id" is put
			                		// first if it is missing. For example ["subject","status"]
			                		// becomes ["id","subject","status"], and this list is written
			                		// back into list_info. Without fields_required, the entity's
			                		// default list_view_fields are used and recorded in the same
			                		// way.
			                		if(listInfo.has("fields_required")) {
			                			listViewColumns = listInfo.getJSONArray("fields_required");
			                			boolean isIdFieldAvailable = false;
			                			for(Object field : listViewColumns) {
			                				if("id".equals(field.toString())) {
			                					isIdFieldAvailable = true;
			                					break;
			                				}
			                			}
			                			if(!isIdFieldAvailable) {
			                				JSONArray tempListViewColumns = listViewColumns;
			                				listViewColumns = new JSONArray();
			                				listViewColumns.put("id");
			                				for(Object listViewColumn : tempListViewColumns) {
			                					listViewColumns.put(listViewColumn);
			                				}
			                				listInfo.put("fields_required", listViewColumns);
			                			}
			                		}
			                		else {
			                			listViewColumns = entityObj.getJSONArray("list_view_fields");
			                			listInfo.put("fields_required", listViewColumns);
			                		}
			                        // The details page link needs its key field among the listed
			                        // columns. When it is not there, the field falls back to "id",
			                        // which the step above has just made sure is listed whenever
			                        // fields_required was given. The change is made in place on
			                        // the details_page object taken from entityObj.
			                        if(entityObj.has("details_page")){
										JSONObject detailsPage = entityObj.getJSONObject("details_page");
										String detailsPageURLField = detailsPage.getString("field");
										boolean isDetailsPageURLFieldAvailable = false;
										for(Object field : listViewColumns){
											if(detailsPageURLField.equals(field.toString())){
												isDetailsPageURLFieldAvailable = true;
												break;
											}
										}
										if(!isDetailsPageURLFieldAvailable){
											detailsPage.put("field", "id");
										}
										listview_properties.put("details_page",detailsPage);
									}	
			                		// display_name in the entity properties is a resource key, not
			                		// literal text, so it is resolved through the bundle.
			                		String displayName = bnd.getString(entityObj.getString("display_name"));
			                		if(entityObj.has("list_view_fields_display_name")) {
			                			listview_properties.put("list_view_fields_display_name", entityObj.getJSONObject("list_view_fields_display_name"));
			                		}
                    				listview_properties.put("custom_function_id", customFunctionId);
			                		listview_properties.put("list_view_columns", listViewColumns);
			                		listview_properties.put("display_name", displayName);
			                		listview_properties.put("entity_name", entityPluralName);
			                		listview_properties.put("callback_url", callbackURL);
			                		// Only the first three rows are sent. For example five rows
			                		// become rows 0, 1 and 2. list_info and callback_url are still
			                		// sent, so the full set can be fetched later.
			                		if(!dataArray.isEmpty() && dataArray.length() > 3) {
			                			JSONArray trimmedDataArray = new JSONArray();
			                			for(int i=0; i<3 ;i++) {
			                				trimmedDataArray.put(dataArray.get(i));
			                			}
			                			dataArray = trimmedDataArray;
			                		}
			                		
			                		if(type.equals("list"))
			                		{
			                			messageType = "list";
			                			responseObject.put("response_format", "json")
			                			.put("module", module)
			                			.put("show_entityid", true)
			                			.put("data", dataArray)
			                			.put("empty_message", bnd.getString("sdp.listview.nodataavailble"))
			                			.put("display_columns", displayColumns)
			                			.put("icon-class", entityObj.getString("icon-class"));


			                		}
			                		else
			                		{
			                			// The count reply reads total_count from list_info. If
			                			// that is missing or not a number, the reply becomes the
			                			// failure prefix plus a count error, and total_count is
			                			// set to 0 so list_info still carries a number.
			                			messageType = "show_count";
				                		int total_count = 0;
				                		String message;
										try
										{
											total_count = listInfo.getInt("total_count");
											message = bnd.getString("zia.bot.cf.count.label", new String[] { String.valueOf(total_count) });
										}
										catch(Exception e)
										{
											logger.log(Level.SEVERE,"Exception while getting the 'total_count' attribute from the list info object");
											message = output_message +  bnd.getString("zia.bot.cf.countview.error.msg");
											listInfo.put("total_count", total_count);
										}
				                		
				                		responseObject.put("text", message);
			                		}
			                		// Both list and count replies carry the list-view properties
			                		// and list_info, and is_custom_function marks them as coming
			                		// from a function.
			                		responseObject.put("is_custom_function",true)
			                		.put("listview_properties",listview_properties)
			                		.put("list_info", listInfo);
			                	}
			                	else if (type.equals("summary")) {
			                		// A summary needs the output to hold the record under the
			                		// module key, with a string "id". The module's metainfo is
			                		// fetched in a second GET call to get each field's display
			                		// name and type.
			                		JSONObject entityObj = entityPropertiesJSON.getJSONObject(module);
			                		JSONArray summaryFields = entityObj.getJSONArray("list_view_fields");
			                		JSONArray data = new JSONArray();
			                		JSONObject entityData = output.getJSONObject(module);
			                		String entityID = entityData.getString("id");
			                		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(module, Long.valueOf(entityID), null, EntityOperation.GET, null,null, "metainfo", null, false, true, false, false, null, false);
									JSONObject metaInfo = (JSONObject) apiRequest.result.er.getData();
									JSONObject metaData = metaInfo.getJSONObject("fields");
			                		// Each list_view_field except "id" becomes one {displayName:
			                		// value} row. The value stays "-" when the field is missing or
			                		// null, or when its type is not string, lookup or datetime.
			                		// Lookups show their name and datetimes show their
			                		// display_value.
			                		for(Object summaryFieldObj : summaryFields) {
			                			String summaryField = summaryFieldObj.toString();
			                			if(!summaryField.equals("id")) {
			                				String displayName = metaData.getJSONObject(summaryField).getString("display_name");
			                				String fieldValue = "-";
			                				if(entityData.has(summaryField) && entityData.get(summaryField) != JSONObject.NULL) {
			                					String fieldType = metaData.getJSONObject(summaryField).getString("type");
			                					if(fieldType.equals("string")) {
			                						fieldValue = entityData.getString(summaryField);
			                					}
			                					else if(fieldType.equals("lookup")) {
			                						fieldValue = entityData.getJSONObject(summaryField).getString("name");
			                					}
			                					else if(fieldType.equals("datetime")) {
			                						fieldValue = entityData.getJSONObject(summaryField).getString("display_value");
			                					}
			                				}
			                				data.put(new JSONObject().put(displayName, fieldValue));
			                			}
			                		}
			                		if(entityObj.has("details_page")) {
			                			String detailsPageURL = entityObj.getJSONObject("details_page").getString("url");
			                	        // The details URL template holds an "{id}" token. For
			                	        // example "/x/{id}" with id "7" becomes "/x/7", and it is
			                	        // sent as a markdown link under the summary link label.
			                	        detailsPageURL = StringUtils.replace(detailsPageURL, "{id}", entityID);
			                	        data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](" + detailsPageURL + ")"));
			                		}
			                		responseObject.put("data", data);
			                		messageType = "summary";
			                	}
			                }
						}
						else
						{
							String message;
							if (output.has("display_message"))
							{
								message = output.get("display_message").toString();
							}
							else
							{
								message = output.toString();
							}
							
							// Text output uses display_message when present and the whole output
							// JSON otherwise. It is cut to its first 1500 characters.
							message = message.length() > 1500?message.substring(0, 1500):message;
							
							responseObject.put("text", message)
										  .put("is_styling_required",true)
                                          .put("is_further_assistance_node_required",true);
                            messageType = "text";
						}
					}
					else {
						messageType = "text";
						responseObject.put("text", output_message + result.getString("errorMessage"));
					}
				}
				catch(Exception e) {
					// Any exception while processing a function's output, such as a missing key, a
					// bad cast or a failed API call, is logged and turned into the generic
					// invalid-output text. It does not reach the outer catch.
					messageType = "text";
					responseObject.put("text", output_message + bnd.getString("sdp.api.errormessage.invalid.output.data"));
					logger.log(Level.SEVERE, "Exception while processing the Custom Function output", e);
				}
				// Every result of the custom function branch, whether success, failure or
				// exception, is marked action_completion.
				responseObject.put("action_status", "action_completion");
				messageObject.put("message_details",responseObject)
							 .put("message_type", messageType);
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("order_resource") || variable.equalsIgnoreCase("create_incident_template_request"))
			{
				// Both variables open the request form. The template id comes from the answer
				// stored under select_servicetemplate for ordering a resource, and under
				// select_incidenttemplate otherwise. That answer must be a numeric string for
				// Long.valueOf to parse.
				boolean isOrderAResource = variable.equalsIgnoreCase("order_resource");
				
				if(memMap.containsKey("subject_of_ticket"))
				{
					responseObject.put("subject", memMap.get("subject_of_ticket").toString());
				}
				
				Long template_id = isOrderAResource?Long.valueOf((String) memMap.get("select_servicetemplate")):Long.valueOf((String) memMap.get("select_incidenttemplate"));
				
				responseObject.put("text", bnd.getString("zia.bot.request.form.label"));
				responseObject.put("action_status", "param_prompt");
				responseObject.put("template_id", template_id);
				messageObject.put("message_details", responseObject)
						 .put("message_type", "open_request_slider");
				
				// Clears any earlier request-creation result, so a later
				// create_request_in_solution_suggest step does not treat this new form as already
				// submitted.
				memMap.remove("create_request_in_solution_suggest");
				
				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));
				
			}
			else if (variable.equalsIgnoreCase("create_request_in_solution_suggest"))
			{
				
				boolean isRequestCreated = false;
				JSONObject reqCreationObj = new JSONObject();
				// The memory value is a JSON string written after the form is submitted. When it
				// has is_request_created, the confirmation branch below runs instead of a new
				// template prediction.
				if(memMap.containsKey("create_request_in_solution_suggest")) {
					reqCreationObj =  new JSONObject(memMap.get("create_request_in_solution_suggest").toString());
					if(reqCreationObj.has("is_request_created")) {
						isRequestCreated = true;
					}
				}
				if(!isRequestCreated) {
					boolean isOpenSliderForm = true;
					// is_incident_ticket_flow must already be in memory as a Boolean, because the
					// cast unboxes it. The stateyourproblem_for_convbot branch stores it.
					boolean isRaiseATicketFlow = (boolean)memMap.get("is_incident_ticket_flow");
				
					String subject = memMap.get("subject_of_ticket").toString();
					
					// The second argument is true for the service flow and false for the incident
					// (raise a ticket) flow. The reply gives the template id and the source of the
					// prediction, and a template of -1 means nothing was predicted.
					JSONObject templatePredictionResponseObj = ZiaBotUtil.ziaBotTemplatePrediction(subject,!isRaiseATicketFlow);
					Long templateID = templatePredictionResponseObj.getLong("template");
					String predictedBy = templatePredictionResponseObj.getString("predictedBy");

					if (templateID.longValue() == -1L) //No template prediction
					{
						if (isRaiseATicketFlow)
						{
							// With no prediction in the incident flow, the default template is
							// used. If the incident catalog has not been shown yet, the user is a
							// requester and the self-service setting disables the default
							// template, the user is sent to the incident category node instead of
							// the form.
							templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
							if (!memMap.containsKey("is_incident_catalog_shown"))
							{
								if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userid)) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP")))
								{
									json
									.put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("select_incident_category"))
									.put("type", "text")
									.put("text", bnd.getString("sdp.searchitem.select", new String[] { bnd.getString("common.tech.issuecatalog") }));



									// bypass_node_id records the category node the flow was
									// forwarded to. isOpenSliderForm is set to false so that no
									// form message is added next to the forward.
									memMap.put("bypass_node_id", ZiaBotUtil.getNodeIdByInternalName("select_incident_category"));
									isOpenSliderForm = false;
								}
							}
						}
						else
						{
							// With no prediction in the service flow, the user is always forwarded
							// to service category selection. templateID stays -1 and is stored
							// that way below.
							json
							.put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("select_service_category"))
							.put("type", "text")
                            .put("text", bnd.getString("sdp.searchitem.select", new String[] { bnd.getString("sdp.itil.common.service.catalog") }));
                            memMap.put("bypass_node_id", ZiaBotUtil.getNodeIdByInternalName("select_service_category"));
							isOpenSliderForm = false;
						}
					}
					
					if(isOpenSliderForm) {
						String userType = ServiceDeskUtil.getInstance().getUserType();
						// Looks up the id of the request mode whose internal name is "Chat Bot".
						// It is sent only when that mode exists and the chosen template's ADD form
						// has a "mode" field.
						Long modeId = (Long) SDUtil.getInstance().getKeyForValue(
								WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"),
								"Chat Bot");
						
						if(modeId!=null 
								&& WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, "ADD", userType).has("mode"))
						{
							responseObject.put("mode_id", modeId);
						}

						responseObject.put("text", bnd.getString("zia.bot.request.form.label"));
						responseObject.put("subject", subject);
						responseObject.put("template_id", templateID);
						responseObject.put("predicted_by", predictedBy);
						responseObject.put("action_status", "param_prompt");

						messageObject.put("message_details", responseObject)
								 .put("message_type", "open_request_slider");

						json.put("type", "list")
							.put("list", new JSONArray().put(messageObject));
					}
					
					// These values are stored even when the flow was forwarded instead of opening
					// the form. The confirmation branch reads them later to decide whether to
					// record a suggestion history entry.
					memMap.put("template_id", templateID);
					memMap.put("predictedBy", predictedBy);
				}
				else {
					// The request already exists, so the bot confirms it with a link to the
					// request id, and the forward sends the user to the further_assistance node.
					String message = bnd.getString("zia.bot.request.created.foryou", new String[] {ServiceDeskUtil.getInstance().getUserName(userid)});
					responseObject.put("text", message);
					responseObject.put("link_required", true);
					responseObject.put("link_details", new JSONObject().put("id", reqCreationObj.getLong("id")).put("module", "request"));
					responseObject.put("action_status", "action_completion");
					messageObject.put("message_details", responseObject)
							 .put("message_type", "text");
					json.put("type", "list")
						.put("list", new JSONArray().put(messageObject))
						.put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("further_assistance"));
					
					Long templateID = (Long) memMap.get("template_id");
					String predictedBy = memMap.get("predictedBy").toString();
					
					// A history entry is written only when a real template was predicted (not -1)
					// and the submitted form reports that the suggested template was used.
					// predictedBy "gpt" and "zia" write different history types, and any other
					// value writes none.
					if(templateID!=-1 && reqCreationObj.getBoolean("is_zia_suggested_template_used")){
						if(predictedBy.equalsIgnoreCase("gpt")) {
							AIUtil.createZiaHistory(reqCreationObj.getLong("id"), HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED_BOT_GPT");
						}
						else if(predictedBy.equalsIgnoreCase("zia")) {
							AIUtil.createZiaHistory(reqCreationObj.getLong("id"), HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED_BOT");
						}
					}
					
					// Removing all three keys resets the creation flow, so the next ticket starts
					// with a new prediction.
					memMap.remove("create_request_in_solution_suggest");
					memMap.remove("template_id");
					memMap.remove("predictedBy");
				}
				
			} 
			else if (variable.equalsIgnoreCase("view_all_solutions"))//Default solution articles
			{
				// Lists the first three solutions under the topic chosen earlier and asks the API
				// for a total count. dataArray stays empty when the status is not 2000, and the
				// client then shows the no-solutions message.
				String topic_id = (String) memMap.get("select_solutiontopic");
				JSONArray fieldsReq = new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("title");
				
				JSONObject listInfo = new JSONObject();
            	listInfo.put("row_count", 3);
            	listInfo.put("get_total_count", true);
            	listInfo.put("start_index", 1);

            	JSONObject searchCriteria = new JSONObject();
            	searchCriteria.put("field", "topic.id")
					.put("condition", "eq")
					.put("value", topic_id);
            	listInfo.put("search_criteria", searchCriteria);
            	
            	APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
            	
            	// The list response can report response_status as an array or as a single object,
            	// so both forms are handled before the code is compared.
            	Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
            	if (statusObj instanceof JSONArray) {
    	    		status_code = ((JSONArray)statusObj).getJSONObject(0).getLong("status_code");
    	        }
    	        else{
    	    		status_code = ((JSONObject) statusObj).getLong("status_code");
    	    	}
            	
            	if(status_code == 2000) {
            		dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
            	}
            	// Removes any page key from list_info before list_info is sent back to the client.
            	listInfo.remove("page");
            	
	            responseObject.put("response_format", "json")
	            				.put("module", "solution")
	            				.put("show_entityid", false)
	            				.put("data", dataArray)
	            				.put("empty_message", bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"))
	            				.put("display_columns", fieldsReq)
	            				.put("list_info", listInfo)
	            				.put("action_status", "action_completion");
	            ZiaBotUtil.setListViewPropertiesForModule("solution", bnd, responseObject);
	            	
	            messageObject.put("message_details", responseObject)
						 .put("message_type", "list");
				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));
	            
			} 
			else if (variable.equalsIgnoreCase("view_all_announcements"))
			{
				// The stored answer "null" stands for announcements with no type and is sent as a
				// JSON null value. Any other value is matched with "=" as it is. The answer must
				// be present, because equals is called on it.
				String announcement_type = (String) memMap.get("select_announcementtype");
				JSONArray fieldsReq = new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("title");

				JSONObject listInfo = new JSONObject();
            	listInfo.put("row_count", 3);
            	listInfo.put("get_total_count", true);
            	listInfo.put("start_index", 1);

            	JSONObject search_criteria = new JSONObject()
											.put("field","announcement_type")
            								.put("condition", "=")
            								.put("value", announcement_type.equals("null")?JSONObject.NULL:announcement_type);
            	listInfo.put("search_criteria", search_criteria)
            			.put("fields_required", fieldsReq);

            	APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
				// This branch expects response_status as an array and reads its first element. An
				// object form throws, and the outer catch turns that into a BotException.
				JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
				status_code = statusObj.getLong("status_code");

				if(status_code == 2000) {
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
				}

				responseObject.put("response_format", "json")
								.put("module", "announcement")
								.put("show_entityid", false)
								.put("data", dataArray)
								.put("empty_message", bnd.getString("zia.bot.announcements.empty"))
								.put("display_columns", fieldsReq)
								.put("list_info", listInfo)
								.put("action_status", "action_completion");
				ZiaBotUtil.setListViewPropertiesForModule("announcement", bnd, responseObject);

				messageObject.put("message_details", responseObject) 
							.put("message_type", "list");
				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));

			}
			else if(variable.contains("pendingapproval_list"))
			{
				// The answer "a" selects request approvals. Any other value selects change
				// approvals, and the module name and empty-list action key are chosen to match.
				String moduleOpt = (String) memMap.get("my_approval");
				String variable_empty= moduleOpt.equals("a") ? "request_pendingapproval" : "change_pendingapproval";
				String module = moduleOpt.equals("a") ? "request" : "change";
				dataArray = ZiaBotUtil.searchPendingApproval(new JSONObject().put("memory_map", memMap).put("bot_id", userBotId));
				// Finds the node that follows the current node in the flow. When there is nothing
				// to approve, that node is pointed back at the flow's start node and the empty
				// response is sent. Otherwise its next link is set to null while the radio list of
				// approvals is shown. These changes are made on the node object taken from the bot
				// flow.
				String currentNodeId = bot.getFlow().getBotNode(state.getState(userBotId)).getNextNode();
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable_empty).put("bnd", bnd);
					bot.getFlow().getBotNode(currentNodeId).setNextNode("mainbot:::" + bot.getFlow().getStartNode());
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else
				{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject)
									.put("message_type", "radio");
					json.put("type", "list")
		    				.put("list", new JSONArray().put(messageObject));
					bot.getFlow().getBotNode(currentNodeId).setNextNode(null);
				}
				// The variable is renamed only so that the hit count below is recorded under a
				// per-module name.
				variable= module.equals("request") ? "my_pending_approvals_request" : "my_pending_approvals_change";
			}

			else if (variable.equalsIgnoreCase("listusers_assign"))
			{
				String requestId = (String) memMap.get("requestid_for_techupdate");
				
				// No technician lookup is done here. The radio message carries an empty data array
				// together with module "technician", entity name "request" and the request id
				// taken from memory.
				responseObject.put("response_format", "json")
			            	  .put("module", "technician")
			            	  .put("entity_name", "request")
			            	  .put("entity_id", requestId)
			            	  .put("data", new JSONArray())
			            	  .put("empty_message", bnd.getString("zia.bot.users.empty"))
			            	  .put("action_status", "param_prompt");
			            	  
				messageObject.put("message_details", responseObject)
							.put("message_type", "radio");
				json.put("type", "list")
				    .put("list", new JSONArray().put(messageObject));
				
			}
			else if (variable.equalsIgnoreCase("assigntech_request"))
			{
				String request_id = (String) memMap.get("requestid_for_techupdate");
				String tech = (String) memMap.get("listusers_assign");
					
				// The update goes through a transient map that holds a WorkOrderTransientObject
				// with the template mandatory-fields check turned off. Only the technician field
				// is sent.
				WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
				woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
				
				HashMap transientMap = new HashMap();
				transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);

				JSONObject ownerJSON = new JSONObject();
				ownerJSON.put("technician", new JSONObject().put("id", tech));
				APIRequest apiResponse = SDPAPIUtil.invokeUpdateAPI("request", new Long(request_id), null
									    , ownerJSON, userid, false, false, false, false, transientMap, false, false);
					
				JSONObject message_details = new JSONObject()
						.put("action_status","action_completion");
				
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
			
		        // Status 2000 gives the localized success text. Any other status shows the first
		        // message of the update response as it is.
		        if(responseStatus.getLong("status_code") == 2000){
		        	message_details.put("text", bnd.getString("sdp.admin.technician.update.success"));
		        		        	
		        }
		        else{
		            JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
		            message_details.put("text", failureMsg.getString("message"));
		        }
				
				messageObject.put("message_details",message_details)
							.put("message_type","text");
			    json.put("type", "list")
				        .put("list", new JSONArray().put(messageObject));	
			}
			else if(variable.equalsIgnoreCase("addcomments_task"))
			{
				// Lists the tasks of the request whose id is stored under
				// requestid_add_taskcomments. If there are none, the empty response forwards to
				// the node with internal name addcomment_task_1.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId),"requestid_add_taskcomments");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("addcomment_task_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else
				{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject)
									.put("message_type", "radio");
					json.put("type", "list")
		    				.put("list", new JSONArray().put(messageObject));

				}
			}
			else if(variable.equalsIgnoreCase("updatecomments_task"))
			{
				// Same pattern as the add-comment task list, but the request id key is
				// requestid_update_taskcomments and an empty result forwards to
				// updatecomment_task_1.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId),"requestid_update_taskcomments");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("updatecomment_task_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else
				{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject)
									.put("message_type", "radio");
					json.put("type", "list")
		    				.put("list", new JSONArray().put(messageObject));

				}
			}
			
			else if(variable.equalsIgnoreCase("updatecomments_comment"))
			{
				// Lists the comments of the chosen task for editing. searchTaskComment finds its
				// ids in the memory map. An empty result forwards to updatecomment_task_2.
				dataArray = ZiaBotUtil.searchTaskComment(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId));
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("updatecomment_task_2")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else
				{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject)
									.put("message_type", "radio");
					json.put("type", "list")
		    				.put("list", new JSONArray().put(messageObject));

				}
			}
			
			else if(variable.equalsIgnoreCase("pickuptask_taskid"))
			{
				// Lists the tasks of the request stored under pickuptask_requestid. An empty
				// result forwards to pickup_task_1.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId),"pickuptask_requestid");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("pickup_task_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else
				{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject)
									.put("message_type", "radio");
					json.put("type", "list")
		    				.put("list", new JSONArray().put(messageObject));

				}
			}
			
			else if(variable.equalsIgnoreCase("pickup_request_task"))
			{
				String request_id = (String) memMap.get("pickuptask_requestid");
				String task_id = (String) memMap.get("pickuptask_taskid");
				// Tasks are updated under the path of their request. For example request 10 and
				// task 3 update task 3 at "/requests/10/tasks".
				String urlPath = "/requests/"+request_id+"/tasks";
				
				JSONObject inputJSON = new JSONObject();
				JSONObject ownerJSON = new JSONObject();
				// Picking up makes the current user the task owner, unlike
				// assigntech_request_task, which uses the technician chosen in memory.
				ownerJSON.put("id", userid);
				inputJSON.put("owner", ownerJSON);

				APIRequest apiResponse = SDPAPIUtil.invokeUpdateAPI("request_task", new Long(task_id), urlPath
									    				, inputJSON, userid, false, false, false, true, null, false, false);
					
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
								
				JSONObject message_details = new JSONObject()
											.put("action_status", "action_completion");
				
		        if(responseStatus.getLong("status_code") == 2000)
		        {
		        	message_details.put("text", bnd.getString("zia.bot.task.pickup.success"));		        
		        }
		        else
		        {
		            JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
		            message_details.put("text", failureMsg.getString("message"));
		        }
				
				messageObject.put("message_details",message_details)
							.put("message_type","text");
			    json.put("type", "list")
				        .put("list", new JSONArray().put(messageObject));	
			}
			else if(variable.equalsIgnoreCase("assigntask_listtask"))
			{
				// Lists the tasks of the request stored under assigntask_requestid. An empty
				// result forwards to assigntech_task_1.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId),"assigntask_requestid");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("assigntech_task_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else
				{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject)
									.put("message_type", "radio");
					json.put("type", "list")
		    				.put("list", new JSONArray().put(messageObject));

				}
			}
			
			else if (variable.equalsIgnoreCase("assigntask_listusers"))
			{
				// Works like listusers_assign but reads the request id chosen in the
				// task-assignment flow, and again sends an empty data array.
				String requestId = (String) memMap.get("assigntask_requestid");
				
				responseObject.put("response_format", "json")
				            	  .put("module", "technician")
				            	  .put("entity_name", "request")
				            	  .put("entity_id", requestId)
				            	  .put("data", new JSONArray())
				            	  .put("empty_message", bnd.getString("zia.bot.users.empty"))
				            	  .put("action_status", "param_prompt");
				            	  
					messageObject.put("message_details", responseObject)
								 .put("message_type", "radio");
					json.put("type", "list")
				            .put("list", new JSONArray().put(messageObject));
				
			}
			
			else if(variable.equalsIgnoreCase("assigntech_request_task"))
			{
				String request_id = (String) memMap.get("assigntask_requestid");
				String task_id = (String) memMap.get("assigntask_listtask");
				String tech_id = (String) memMap.get("assigntask_listusers");
				// The owner set here is the technician chosen at assigntask_listusers, and the
				// task is the one chosen at assigntask_listtask.
				String urlPath = "/requests/"+request_id+"/tasks";
				
				JSONObject inputJSON = new JSONObject();
				JSONObject ownerJSON = new JSONObject();
				ownerJSON.put("id", tech_id);
				inputJSON.put("owner", ownerJSON);

				APIRequest apiResponse = SDPAPIUtil.invokeUpdateAPI("request_task", new Long(task_id), urlPath
									    				, inputJSON, userid, false, false, false, true, null, false, false);
					
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				
				JSONObject message_details = new JSONObject()
											.put("action_status","action_completion");
				
		        if(responseStatus.getLong("status_code") == 2000)
		        {
		        	message_details.put("text", bnd.getString("zia.bot.task.assign.success"));		        
		        }
		        else
		        {
		            JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
		            message_details.put("text", failureMsg.getString("message"));
		        }
				messageObject.put("message_details",message_details);
				messageObject.put("message_type","text");
			    json.put("type", "list")
				        .put("list", new JSONArray().put(messageObject));	

			}
			
			else if(variable.equalsIgnoreCase("updatenotes_noteslist"))
			{
				// Lists the notes of the request that searchRequestNotes finds from memory. An
				// empty result forwards to update_notes_1.
				dataArray = ZiaBotUtil.searchRequestNotes(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId));
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("update_notes_1")).put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else
				{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject)
									.put("message_type", "radio");
					json.put("type", "list")
		    				.put("list", new JSONArray().put(messageObject));

				}
			}
			else if(variable.equalsIgnoreCase("select_servicecatalog"))
			{
				// The second searchCatalog argument is true for service catalogs, and
				// select_incidentcatalog passes false.
				dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id",userid).put("bot_id", userBotId), true);
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								.put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
				
			}
			else if (variable.equalsIgnoreCase("select_servicetemplate"))
			{
				// The templates offered depend on the catalog answer already in memory. The second
				// argument is true here for service templates and false in the incident branch.
				dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId), true);
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								.put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("select_incidentcatalog"))
			{
				// This flag tells create_request_in_solution_suggest that the incident catalog was
				// already offered, so a requester is not forwarded to the category node a second
				// time.
				memMap.put("is_incident_catalog_shown", true);
				dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id",userid).put("bot_id", userBotId), false);								
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								.put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
				
			}
			else if (variable.equalsIgnoreCase("select_incidenttemplate"))
			{
				dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id",userid).put("bot_id", userBotId), false);
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								.put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
			}
			
			else if(variable.equalsIgnoreCase("select_announcementtype"))
			{
				dataArray = ZiaBotUtil.searchAnnouncementType(new JSONObject().put("user_id",userid).put("bot_id", userBotId));
				
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								.put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("select_solutiontopic"))
			{
				dataArray = ZiaBotUtil.searchSolutionTopic(new JSONObject().put("user_id",userid).put("bot_id", userBotId));
									
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								.put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
			}
			else if (variable.equalsIgnoreCase("pendingapproval_summary"))
			{
				// Shows a summary of one pending approval. The id is the option chosen in
				// pendingapproval_list, and "a" under my_approval again selects request over
				// change.
				String id = (String) memMap.get("pendingapproval_list");
				String moduleOpt = (String) memMap.get("my_approval");
				String module = moduleOpt.equals("a") ? "request" : "change";
				JSONArray data = new JSONArray();
				JSONArray display_columns = new JSONArray();
				
				if("request".equalsIgnoreCase(module))
				{
					display_columns.put("id")
								   .put("subject")
								   .put("priority")
								   .put("technician")
								   .put("duebytime");
					// The request is read first as the current user. If that fails and
					// validateRequestApproval returns no errors for this approval, it is read
					// again as the system user, so an approver without view access can still see
					// the summary.
					APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", new Long(id), null, userid, false, false, false, null);
					status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");
					JSONObject approvalObj = ZiaBotUtil.getApproval(userid, module, Long.valueOf(id));
					Long approvalID = approvalObj.getLong("id");
					if(status_code != 2000){
						if(ApprovalUtil.getInstance().validateRequestApproval(approvalID, Long.valueOf(id), userid, null).size() == 0){
							apiRequest = SDPAPIUtil.invokeGetAPI("request", new Long(id),null, ServiceDeskUtil.getInstance().getSystemUser(),false, false, false, null);
							status_code = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getLong("status_code");
						}
					}
					if(status_code == 2000){
						JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
						String technician = bnd.getString("sdp.request.common.notassigned");
						String duebytime = "-";
						String priority = "-";
						Long approvalLevelId = null;
						if(reqObj.has("technician") && reqObj.get("technician") != JSONObject.NULL){
							technician = reqObj.getJSONObject("technician").getString("name");
						}
						if(reqObj.has("due_by_time") && reqObj.get("due_by_time") != JSONObject.NULL){
							duebytime = reqObj.getJSONObject("due_by_time").getString("display_value");
						}
						if(reqObj.has("priority") && reqObj.get("priority") != JSONObject.NULL){
							priority = reqObj.getJSONObject("priority").getString("name");
						}
						if(approvalObj.has("approval_level")){
							approvalLevelId = approvalObj.getJSONObject("approval_level").getLong("id");
						}
						data.put(new JSONObject().put(bnd.getString("common.title"), reqObj.getString("subject")));
						data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
						data.put(new JSONObject().put(bnd.getString("common.technician"), technician));
						data.put(new JSONObject().put(bnd.getString("sdp.requests.common.duebytime"), duebytime));
						// The view-details link opens the approval page with the approval id,
						// request id and approval level id. When the approval has no level, the
						// text "null" ends up in the URL.
						data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), 
							"[" + bnd.getString("common.viewdetails") + "](/approval/Approve.jsp?MODULE=Request&approval_id=" + approvalID + "&woID=" + id + "&approval_level_id="
									+ approvalLevelId + "&FROM=zia_bot)"));
					}
				}
				else
				{
					display_columns.put("id")
								   .put("title")
								   .put("priority")
								   .put("category")
								   .put("changeowner");
					
					// Change approvals are read only as the current user, with no system-user
					// retry. A non-2000 status leaves data empty, but the summary message is still
					// sent.
					APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change", new Long(id), null, userid, false, false, false, null);
					status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");

					if(status_code == 2000){
						JSONObject chObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
						String changeowner = bnd.getString("sdp.request.common.notassigned");
						String category = "-";
						String priority = "-";
						if(chObj.has("change_owner") && chObj.get("change_owner") != JSONObject.NULL){
							changeowner = chObj.getJSONObject("change_owner").getString("name");
						}
						if(chObj.has("category") && chObj.get("category") != JSONObject.NULL){
							category = chObj.getJSONObject("category").getString("name");
						}
						if(chObj.has("priority") && chObj.get("priority") != JSONObject.NULL){
							priority = chObj.getJSONObject("priority").getString("name");
						}
						
						data.put(new JSONObject().put(bnd.getString("common.title"), chObj.getString("title")));
						data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
						data.put(new JSONObject().put(bnd.getString("sdp.common.category"), category));
						data.put(new JSONObject().put(bnd.getString("sdp.change.rfc.changeowner"), changeowner));

						data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), 
								"[" + bnd.getString("common.viewdetails") + "](/ui/changes?entity_id=" + chObj.get("id").toString() + "&mode=detail)"));
					}
				}
				// The summary message is sent even when data is empty, and it always carries the
				// entity and id so the client can act on the approval.
				messageObject.put("message_details", new JSONObject().put("data", data)
																.put("entity",module)
																.put("entity_id", id)
																.put("summary_type", "approval")
																.put("action_status", "param_prompt"))
								.put("message_type", "summary");		
				json.put("type","list")
	    				.put("list",new JSONArray().put(messageObject));
			}

			else if(variable.equalsIgnoreCase("exit_bot_action"))
			{
				// Sends the exit message and moves the bot state back to the flow's start node, so
				// the next user input begins a new conversation.
				messageObject.put("message_details", new JSONObject()
					     													.put("text", bnd.getString("zia.bot.exits"))
					     													.put("action_status","action_completion"))
							 .put("message_type", "exit_bot");
				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));
				state.setState(userBotId, "mainbot:::"+ bot.getFlow().getStartNode());
			}
			else if(variable.startsWith("request") && variable.endsWith("list"))
			{
				// Removes the "request_" prefix (8 characters) and the "_list" suffix (5
				// characters). For example "request_status_list" gives the field name "status".
				String entity_name=variable.substring(8,variable.length()-5);
				JSONArray optionJsonArray = ZiaBotUtil.searchRequestFields(new JSONObject().put("user_id",userid).put("bot_id", userBotId),entity_name);
				
				responseObject.put("data", optionJsonArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								 .put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
			}
			else if(variable.contains("_based_request_"))
			{
				// The text before "_based_request_" names the field to filter on, and the value is
				// the answer stored under "request_<field>_list". For example
				// "status_based_request_count" filters on status using the answer stored under
				// "request_status_list".
				String searchField = variable.substring(0,variable.indexOf("_based_request_"));
				String searchFieldValue = (String) memMap.get("request_"+searchField+"_list");;
				
				JSONArray fieldsReq = new JSONArray();
                fieldsReq.put("id");
	            fieldsReq.put("subject");
	            fieldsReq.put("is_service_request");
				
				JSONObject listInfo = new JSONObject();
            	listInfo.put("row_count", 3);
            	listInfo.put("get_total_count", true);
            	listInfo.put("start_index", 1);
                listInfo.put("sort_field", "subject").put("sort_order", "asc");

                JSONObject search_criteria = new JSONObject();
	            search_criteria.put("field",searchField)
							.put("condition", "=")
	                        .put("value", searchFieldValue);
	                
	                
	            listInfo.put("search_criteria", search_criteria);
	                
                JSONObject filterBy = new JSONObject();
                // Technicians search with the All_User filter and everyone else with
                // All_Requester. At most three rows are returned, sorted by subject.
                String filterName = ServiceDeskUtil.getInstance().isTechnician() ? "All_User":"All_Requester";
                filterBy.put("name",filterName);
                listInfo.put("filter_by", filterBy);
               
                             
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
                status_code = statusObj.getLong("status_code");

                if(status_code == 2000) {
                	dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                }
                ZiaBotUtil.setListViewPropertiesForModule("request", bnd, responseObject);
						
				// A variable ending in "count" shows total_count from list_info as text. Any other
				// ending shows the list. In both cases the variable is renamed for hit counting.
				if(variable.endsWith("count")){
					
					responseObject.put("text", bnd.getString("zia.bot.total.request.count") + ": " +listInfo.get("total_count"))
									.put("action_status", "action_completion")
									.put("list_info", listInfo);
					messageObject.put("message_details", responseObject)
					     						 .put("message_type", "show_count");
					json.put("type","list")
	    				.put("list",new JSONArray().put(messageObject));
					variable = "my_request_count";
				}
				else {
					
					responseObject.put("response_format", "json").put("module", "request")
					            .put("show_entityid", true)
					            .put("data", dataArray)
					            .put("empty_message", bnd.getString("zia.bot.requests.empty"))
					            .put("display_columns", fieldsReq)
					            .put("list_info", listInfo)
					            .put("action_status", "action_completion");

		                    
					messageObject.put("message_details", responseObject)
							 .put("message_type", "list");
					json.put("type", "list")
						.put("list", new JSONArray().put(messageObject));
					variable = "my_request_details";
				}
			}
			else if(variable.equalsIgnoreCase("site_list"))
			{
				// site_map must be a Map<Long,String> in memory. Each entry becomes a radio option
				// whose id is the key as a string and whose label is the map value.
				Map<Long, String> sites = (Map<Long, String>) memMap.get("site_map");
				for(Long key: sites.keySet())
				{
					dataArray.put(new JSONObject().put("id",String.valueOf(key))
												 .put("label", sites.get(key)));
				}
				
				responseObject.put("data", dataArray)
								.put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject)
								.put("message_type", "radio");
				json.put("type", "list")
	    				.put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("ask_gpt_for_solutions") || variable.equalsIgnoreCase("ask_gpt_for_solution_suggestion"))
			{
				// ask_gpt_for_solutions uses the user's search query, and the solution-suggestion
				// variant uses the ticket subject. A blank query skips the AI call and replies
				// with the text "invalid-input".
				String solutionSearchQuery;
				if(variable.equalsIgnoreCase("ask_gpt_for_solutions"))
				{
					solutionSearchQuery = memMap.get("solution_search_query").toString();
				}
				else
				{
					solutionSearchQuery = memMap.get("subject_of_ticket").toString();
				}
				String queryResponse = "invalid-input";
				if(!solutionSearchQuery.trim().isEmpty()){
					JSONObject inputData = new JSONObject();
					JSONObject platformAIObject = new JSONObject().put("query", solutionSearchQuery);
					JSONArray chatArray = new JSONArray();
					
					// Stored history is reused only when it is not an empty array. The array is
					// then the same object that is kept in memory, so the entries appended below
					// extend it.
					if(memMap.containsKey("chat_history") && !memMap.get("chat_history").toString().equalsIgnoreCase("[]"))
					{
						chatArray = (JSONArray)memMap.get("chat_history");
						platformAIObject.put("chat_history", chatArray);
					}
					String useCaseName = variable.equalsIgnoreCase("ask_gpt_for_solutions") ? "search_solution":"solution_suggestion";
					inputData.put("platform_ai", platformAIObject);
					APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData,
							userid, useCaseName, null, false, false, false, false,
							null, false);
					

					// If the platform AI call fails, its first message is shown, the flow is
					// forwarded to the unauthorized_action node, and is_unauthorized_node is set.
					// That flag stops ask_gpt from prompting for more AI input later.
					if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
						queryResponse = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
						json.put("forward", "mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("unauthorized_action"));
						memMap.put("is_unauthorized_node", "true");
					}
					else {
						queryResponse = ((JSONObject)apiRequest.result.er.getData()).getString("query_response");
						responseObject.put("action_status", "param_prompt").put("is_styling_required", true).put("is_platformai_input", true);
					}
					// Each exchange adds one user entry and one system entry. A failure message is
					// recorded as the system reply too.
					chatArray.put(new JSONObject().put("role", "user").put("content", solutionSearchQuery));
					chatArray.put(new JSONObject().put("role", "system").put("content", queryResponse));

					JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
					long maxHistoryCount = platformAIProperties.getLong("max_conversation_count_for_history");

					// When the history grows past the configured maximum, the oldest pair is
					// dropped. For example a maximum of 10 and a length of 12 leave 10 entries.
					// Only one pair is dropped per call.
					if (chatArray.length() > maxHistoryCount) {
						chatArray.remove(0);
						chatArray.remove(0);
					}
					memMap.put("chat_history", chatArray);
				}
				
				responseObject.put("text", queryResponse);

				messageObject.put("message_details", responseObject)
						 .put("message_type", "text");

				json.put("type", "list")
		    		.put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("ask_gpt"))
			{
				// The bot state string has the form "<prefix>:::<nodeId>". The input prompt text
				// is added only when the current node is default_action_21.
				String currentNodeId = state.getState(userBotId).split(":::")[1];
				if(ZiaBotUtil.getNodeIdByInternalName("default_action_21").equals(currentNodeId))
				{
					responseObject.put("text", bnd.getString("zia.bot.gpt.input"));
				}
				if(!(memMap.containsKey("is_unauthorized_node")))
				{
				responseObject.put("action_status", "param_prompt").put("is_platformai_input", true);
				}
				messageObject.put("message_details", responseObject)
						 .put("message_type", "text");

				json.put("type", "list")
		    		.put("list", new JSONArray().put(messageObject));
			}
			else if("provide_sad_feedback".equalsIgnoreCase(variable))
			{
				messageObject.put("message_details", responseObject)
							 .put("message_type", "feedback_comment");
				json.put("type","list")
					.put("list", new JSONArray().put(messageObject));
				
			}
			else if("stateyourproblem_for_convbot".equalsIgnoreCase(variable)) {
				// On the first visit the flow type is decided from the current node:
				// default_action_1 marks the raise-a-ticket (incident) flow, and any other node
				// marks the service flow. The result is stored for the later steps that cast it to
				// boolean.
				boolean isIncidentTicketFlow = false;
				if (!memMap.containsKey("is_incident_ticket_flow"))
				{
					String currNodeId = bot.getState().getState(userBotId).split(":::")[1];
					isIncidentTicketFlow = currNodeId.equalsIgnoreCase(ZiaBotUtil.getNodeIdByInternalName("default_action_1"));//Check if it is Raise a ticket
					memMap.put("is_incident_ticket_flow", isIncidentTicketFlow);//Check if the flow is raise a ticket or catalog
				}
				else
				{
					isIncidentTicketFlow = Boolean.TRUE.equals(memMap.get("is_incident_ticket_flow"));
				}
				
				// The first message differs from the retry message. A missing
				// suggested_solution_ids key means no solutions have been suggested yet in this
				// conversation.
				boolean isFirstTime = !(memMap.containsKey("suggested_solution_ids"));
				String messageToDisplay;
				if(isIncidentTicketFlow) { //For Incident template
					if(isFirstTime) {
						messageToDisplay = bnd.getString("zia.bot.incident.solutionsuggest.stateyourquery.1");
					}else {
						messageToDisplay = bnd.getString("zia.bot.incident.solutionsuggest.stateyourquery.2");
					}
				}else {
					if(isFirstTime) {
						messageToDisplay = bnd.getString("zia.bot.service.solutionsuggest.stateyourquery.1");
					}else {
						messageToDisplay = bnd.getString("zia.bot.service.solutionsuggest.stateyourquery.2");
					}
				}
				
				
				responseObject.put("text", messageToDisplay)
					.put("char_limit_placeholder", true)
					.put("inputType", "text");
					
                messageObject.put("message_details", responseObject)
                    .put("message_type", "text");

				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));

			}
			
			else if("stateyourproblem_for_convbot_2".equalsIgnoreCase(variable)) {
				// Reads the flow type stored by stateyourproblem_for_convbot, so that step must
				// have run first. The flag chooses whether the retry text mentions solutions or
				// knowledge base articles.
				boolean isIncidentTicketFlow = (boolean)memMap.get("is_incident_ticket_flow");
				String placeHolder;
				if(isIncidentTicketFlow)
				{
					placeHolder=bnd.getString("common.solutions");
				}
				else 
				{
					placeHolder=bnd.getString("zia.bot.kbarticles");
				}
				String messageToDisplay = bnd.getString("zia.bot.incident.service.solutionsuggest.retryquery", new String[] { placeHolder });
					
				responseObject.put("text", messageToDisplay)
					.put("char_limit_placeholder", true)
					.put("inputType", "text");
					
                messageObject.put("message_details", responseObject)
                    .put("message_type", "text");

				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));

			}
			else if("search_solutions".equalsIgnoreCase(variable)) {
				
				// First-time detection works the same way as in stateyourproblem_for_convbot, but
				// there is no incident or service split.
				boolean isFirstTime = !(memMap.containsKey("suggested_solution_ids"));
				String messageToDisplay;
				if(isFirstTime) {
					messageToDisplay = bnd.getString("zia.bot.solutionsearch.stateyourquery.1");
				}
				else {
					messageToDisplay = bnd.getString("zia.bot.solutionsearch.stateyourquery.2");
				}
					
				responseObject.put("text", messageToDisplay)
					.put("inputType", "text");
					
                messageObject.put("message_details", responseObject)
                    .put("message_type", "text");

				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));

			}
			
			else if("gpt_solutions_message".equalsIgnoreCase(variable)) {
				
				// Uses the same flow flag and placeholder choice as the retry message, but with
				// the no-solution text.
				boolean isIncidentTicketFlow = (boolean)memMap.get("is_incident_ticket_flow");
				String placeHolder;
				if(isIncidentTicketFlow)
				{
					placeHolder=bnd.getString("common.solutions");
				}
				else
				{
					placeHolder=bnd.getString("zia.bot.kbarticles");
				}
				String messageToDisplay = bnd.getString("zia.bot.incident.service.solutionsuggest.nosolution", new String[] { placeHolder });
				
				responseObject.put("text", messageToDisplay);
					
				messageObject.put("message_details", responseObject)
					.put("message_type", "text");
				
				json.put("type", "list")
					.put("list", new JSONArray().put(messageObject));
			}
			
			else if("start_node_welcome".equalsIgnoreCase(variable)) {
				// Clears the solution-suggestion state, so a return to the start node begins new
				// suggestions.
				memMap.remove("suggested_solution_ids");
				memMap.remove("is_gpt_solution_suggestion");
				String message = "";
				String startNode = bot.getFlow().getStartNode();
				if(startNode.equalsIgnoreCase(ZiaBotUtil.getNodeIdByInternalName("default_options_menu_1")))
				{
					Long last_chat_time=null;
					boolean isInterrupted=false;
					if(memMap.containsKey("last_chat_time"))
					{
						// A last_chat_time stored in memory must be a numeric string, because it
						// is parsed with Long.parseLong. Otherwise the time is taken from the
						// user's first active bot chat.
						last_chat_time=Long.parseLong((String)memMap.get("last_chat_time"));
					}
					else
					{
						JSONArray activeZiaChats = ChatUtil.getInstance().getUserActiveZiaChats(userid);
						if(!activeZiaChats.isEmpty())
						{
							JSONObject chatObj = activeZiaChats.getJSONObject(0);
							last_chat_time=chatObj.getLong("last_chat_time");
							if(memMap.containsKey("isInterrupted"))
							{
								memMap.remove("isInterrupted");
								// A chat is treated as interrupted only when memory held the
								// isInterrupted flag and that chat is not completed. The flag is
								// removed so the notice is shown once.
								isInterrupted=!ZiaBotUtil.isCompletedChat(chatObj.getLong("chat_infoid"));
							}
						}
					}
					Random random = new Random();
					// A random number from 0 to 9 selects one of ten greeting keys, numbered 1 to
					// 10. For example a last chat 150 minutes ago with random 3 gives
					// "zia.bot.welcome.msg.idle.4", and with no last chat diffInMins stays -1, so
					// a regular greeting is used.
					int randomNumber = random.nextInt(10);
					long current_time = System.currentTimeMillis();
					long diffInMins = -1;
					if(last_chat_time != null)
					{
						diffInMins = (current_time - last_chat_time)/60000;
					}
					if(isInterrupted)
					{
						
						message= bnd.getString("zia.bot.interrupt.msg.technician");
					}
					else if(diffInMins>120)
					{
						String i18nKey="zia.bot.welcome.msg.idle."+(randomNumber+1);
						message=bnd.getString(i18nKey, new String[] { ServiceDeskUtil.getInstance().getUserName()});
					}
					else
					{
						String i18nKey="zia.bot.welcome.msg."+(randomNumber+1);
						message=bnd.getString(i18nKey, new String[] { ServiceDeskUtil.getInstance().getUserName()});
					}
				}
				else
				{
					// When the start node is not the default options menu, the welcome text is the
					// TITLE stored for the start_node_welcome variable in the ZiaBot_NodeSection
					// table.
					Criteria variableCri = new Criteria(Column.getColumn("ZiaBot_NodeSection", "VARIABLE") , "start_node_welcome", QueryConstants.EQUAL);
					message = (String) ZiaBotUtil.SDPBotDO().getValue("ZiaBot_NodeSection", "TITLE", variableCri);
				}
				responseObject.put("text", message)
					.put("action_status", "param_prompt");
					
                messageObject.put("message_details", responseObject)
                    .put("message_type", "text");

				json.put("type","list")
					.put("list",new JSONArray().put(messageObject));
				
			}
			else if(variable.equalsIgnoreCase("ask_agent")) {
				// A greeting is shown only at node default_action_24. An agent initialization
				// error stored in memory replaces the greeting. Otherwise the same random idle or
				// regular greeting is chosen, using only the user's first active chat.
				String currentNodeId = state.getState(userBotId).split(":::")[1];
				if(ZiaBotUtil.getNodeIdByInternalName("default_action_24").equals(currentNodeId))
				{
					String message;
					if (memMap.containsKey("is_agent_initialization_error")) {
						message = (String) memMap.get("is_agent_initialization_error");
					}
					else {
						Random random = new Random();
						int randomNumber = random.nextInt(10);
						JSONArray activeZiaChats = ChatUtil.getInstance().getUserActiveZiaChats(userid);
						long diffInMins = -1;
						if(!activeZiaChats.isEmpty())
						{
							JSONObject chatObj = activeZiaChats.getJSONObject(0);
							Long last_chat_time=chatObj.getLong("last_chat_time");
							long current_time = System.currentTimeMillis();
							diffInMins = (current_time - last_chat_time)/60000;
						}
						if(diffInMins>120)
						{	
							String i18nKey="zia.bot.welcome.msg.idle."+(randomNumber+1);
							message=bnd.getString(i18nKey, new String[] { ServiceDeskUtil.getInstance().getUserName()});
						}
						else
						{
							String i18nKey="zia.bot.welcome.msg."+(randomNumber+1);
							message=bnd.getString(i18nKey, new String[] { ServiceDeskUtil.getInstance().getUserName()});
						}
					}
					responseObject.put("text", message);
				}
				responseObject.put("is_platformai_input", true);
				messageObject.put("message_details", responseObject)
					.put("message_type", "text");

				json.put("type","list")
					.put("list", new JSONArray().put(messageObject));	
			}            
			// Hit counts are recorded under the variable after any renaming, for example
			// "my_request_count" instead of the "_based_request_" variable.
			ZiaBotUtil.loadActionHitCount(variable);
		} catch (Exception e) {
			// The original exception is only logged. The BotException passed to the engine carries
			// a generic message and no cause.
			logger.log(Level.SEVERE, "Exception occured in Zia bot operations", e);
			throw new BotException("Exception occured in Zia bot operations");
		}
		
		return json;
	}

	@Override
	public boolean isMultiselect(String userId, BotMemory memory, BotState state, String variable) {
		return false;
	}

}
