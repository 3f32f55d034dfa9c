/*
 * Builds the reply for each dynamic step of a Zia chat bot conversation in the service desk. The
 * `variable` a step asks for picks one branch, which either builds a JSON reply (a text prompt,
 * radio choices, a record list or a summary) or runs an action such as creating a request or
 * assigning a technician or task. Earlier answers are read from the bot memory map under the
 * variable names that produced them, so steps that act must come after the steps that collect
 * their inputs. Lookups and updates go through SDPAPIUtil and ZiaBotUtil, and a `status_code` of
 * 2000 in `response_status` counts as success. Forward values of the form `mainbot:::N`, and a
 * state reset in two branches, set which step runs next.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies bot content through the `DynamicBotOptions` hooks: `getDynamicSections` does all the
 * work, while title and multiselect return fixed values.
 */
public class DynaBotOps implements DynamicBotOptions{

    /**
     * Dispatches on `variable` through an ordered if/else chain, where the first match wins, so
     * branches that test with `contains`, `startsWith` or `endsWith` must stay below the
     * exact-match names they could also catch. If no branch matches, the empty `json` object is
     * returned and the hit count is still recorded.
     */
    @Override
    public JSONObject getDynamicSections(String userBotId, BotMemory memory, BotState state, String variable) throws BotException{
        // Used only by the branches that call an API; each branch sets it from its own response
        // before comparing it with 2000.
        Long status_code = null;
        // The reply returned to the bot. Most branches fill it as
        // `{"type":"list","list":[messageObject]}`, while empty-result and site-prompt branches
        // replace it with an object from a ZiaBotUtil helper.
        JSONObject json = new JSONObject();
        // Starts empty, so a list branch whose API call does not return 2000 still sends an empty
        // `data` array, and the client shows the `empty_message` instead.
        JSONArray dataArray = new JSONArray();
        JSONObject responseObject = new JSONObject();
        JSONObject messageObject = new JSONObject();
        try {
            // Every API call and label lookup below runs as this user, except one fallback in the
            // approval summary.
            Long userid = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userid);
            // Holds the answers collected so far, keyed by the variable that asked for them.
            // Values are read as strings, except `site_map`, which is read as a
            // `Map<Long,String>`.
            Map memMap = memory.load(userBotId);
            // `equalsIgnoreCase` is called on `variable`, so a null variable throws here and
            // reaches the catch block as a BotException.
            if (variable.equalsIgnoreCase("solutionsuggest_createrequest")) {
            	// The same requester-plus-config test appears again in the create branch. When it
            	// holds, the user is sent to step `mainbot:::78` to pick from the issue catalog,
            	// and the template chosen there is later read from `select_incidenttemplate`.
            	if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userid)) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE","SSP"))) {
            		json.put("forward", "mainbot:::78").put("type", "text").put("text",bnd.getString("sdp.searchitem.select",new String[]{bnd.getString("common.tech.issuecatalog")}));
            	}
            	else {
	                // Asks for a subject with `param_prompt`. The text the user types is stored
	                // under this variable's name, and the create branch reads it from
	                // `solutionsuggest_createrequest`.
	                messageObject.put("message_details",new JSONObject().put("text", bnd.getString("zia.bot.enter.subject"))
	                        .put("action_status", "param_prompt")).put("message_type", "text");
	                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            	}
            } else if (variable.equalsIgnoreCase("create_request_in_solution_suggest")) {
                Long requestId = null;
                // Requires that the subject step has already stored an answer; `toString` on a
                // missing entry throws, and the catch block turns that into a BotException.
                String userinput = memMap.get("solutionsuggest_createrequest").toString();
                Long template_id;
                // Must use the same test as the prompt branch. Otherwise a requester who was never
                // asked for a template would hit a null memory value, and `Long.valueOf` would
                // throw.
                if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userid)) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE","SSP"))) {
                	template_id = Long.valueOf((String) memMap.get("select_incidenttemplate"));
                }else {
                	template_id = WOTemplateUtil.getInstance().getDefaultTemplateID();
                }
                JSONObject messObj = new JSONObject();
                // Fills `messObj` with the keys read next: `mandate_link`, which is appended to
                // the success text, and `defaultTemplateSite`, whose presence skips the site
                // question.
                ZiaBotUtil.validateMandatoryFieldAndSetSite(messObj,template_id,bnd);
                String mandate_link = messObj.optString("mandate_link");
                // Only the subject, requester and template are set on the bean; every other field
                // is left to the template and to the API's own defaults.
                WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                woBean.setSubject(userinput);
                woBean.setRequesterID(ServiceDeskUtil.getInstance().getUserId());
                woBean.setTemplateID(template_id);
                // If a site still has to be chosen, nothing is created in this pass. The reply
                // asks for a site instead, and the request is created on a later pass once the
                // memory holds one.
                if (!messObj.has("defaultTemplateSite") && ZiaBotUtil.isSiteOptionRequired(woBean, userid, memMap, messObj.optString("mandate_link"))) {
                	json = ZiaBotUtil.getSiteForwardResponse(bnd.getString("common.select.a.value",new String[] {bnd.getString("common.site")}));
                }else {
                	WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                	// Skipping the template's mandatory-field check lets a request be created from
                	// a subject alone; `mandate_link` then points the user to the fields still
                	// missing.
                	woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                    HashMap transientMap = new HashMap();
                    transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
                	APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD,woBean,null,null,null,false,false,false,userid,false,transientMap,false);
                    status_code = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getLong("status_code");
                    // `requestId` is set only when the status is 2000 and the result holds a
                    // request object. In every other case it stays null and the failure branch
                    // below runs.
                    if(status_code.longValue() == 2000l){
                        JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("request");
                        if(reqObj != null){
                            requestId = reqObj.getLong("id");
                        }
                    }
                    if (requestId == null) {
                        // Reports the first message of the API's `response_status` as the reply
                        // text; it expects at least one message to be present.
                        JSONObject failureMsg = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
                        responseObject.put("text", failureMsg.getString("message")).put("action_status", "action_completion");
                    } else {
                    // The link to fill mandatory fields is offered only to users who can edit the
                    // new request; everyone else sees just the created message.
                    if (!mandate_link.isEmpty() && !HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId)) {
                    	mandate_link = "";
					}
                    // `link_details` carries the new id and the module, so the reply can link to
                    // the created request.
                    responseObject.put("text", bnd.getString("common.request.created")+mandate_link).put("link_required", true).put("link_details", new JSONObject()
                            .put("id", requestId).put("module", "request"))
                            .put("action_status", "action_completion");
                    }
                    messageObject.put("message_details", responseObject).put("message_type", "text");
                    // Both success and failure forward to `mainbot:::100`, so the next step is the
                    // same either way.
                    json.put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward", "mainbot:::100");
                }
            } else if (variable.equalsIgnoreCase("view_all_solutions")) {
                // The topic id chosen in the `select_solutiontopic` step is the only search
                // filter.
                String topic_id = (String) memMap.get("select_solutiontopic");
                JSONArray fieldsReq = new JSONArray();
                fieldsReq.put("id").put("title");
                JSONObject listInfo = new JSONObject();
                // With `start_index` 1 and `row_count` 3, only the first three solutions are
                // fetched. `get_total_count` asks the API to report the full total as well.
                listInfo.put("row_count", 3);
                listInfo.put("get_total_count", true);
                listInfo.put("start_index", 1);
                JSONObject searchFields = new JSONObject();
                searchFields.put("topic.id", topic_id);
                listInfo.put("search_fields", searchFields);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
                // `response_status` may come back as either an array or a single object, so both
                // shapes are handled; for an array, the first element holds the code.
                Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
                if (statusObj instanceof JSONArray) {
                    status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
                } else {
                    status_code = ((JSONObject) statusObj).getLong("status_code");
                }
                if (status_code.longValue() == 2000l) {
                    // The records are found under the entity's plural name; `optJSONArray` gives
                    // null if that key is missing.
                    dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                }
                // The whole `list_info` is echoed back to the client; `display_columns` limits the
                // shown fields to id and title.
                responseObject.put("response_format", "json").put("module", "solution").put("show_entityid", false).put("data", dataArray)
                        .put("empty_message", bnd.getString("sdp.solutions.home.popularsolutions.nosolutions")).put("display_columns", fieldsReq).put("list_info", listInfo)
                        .put("action_status", "action_completion");
                messageObject.put("message_details", responseObject).put("message_type", "list");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("view_all_announcements")) {
                String announcement_type = (String) memMap.get("select_announcementtype");
                JSONArray fieldsReq = new JSONArray();
                fieldsReq.put("id").put("title");
                JSONObject listInfo = new JSONObject();
                listInfo.put("row_count", 3);
                listInfo.put("get_total_count", true);
                listInfo.put("start_index", 1);
                // The memory holds the literal string "null" when no announcement type was picked,
                // and that is sent as a JSON null filter instead of as text.
                JSONObject search_fieilds = new JSONObject().put("announcement_type.id", announcement_type.equals("null") ? JSONObject.NULL : announcement_type);
                listInfo.put("search_fields", search_fieilds);
                listInfo.put("fields_required", fieldsReq);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
                // This branch reads `response_status` only as an array and takes the code from its
                // first element.
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
                status_code = statusObj.getLong("status_code");
                if (status_code.longValue() == 2000l) {
                    dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                }
                responseObject.put("response_format", "json").put("module", "announcement").put("show_entityid", false).put("data", dataArray)
                        .put("empty_message", bnd.getString("zia.bot.announcements.empty")).put("display_columns", fieldsReq).put("list_info", listInfo)
                        .put("action_status", "action_completion");
                messageObject.put("message_details", responseObject).put("message_type", "list");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.contains("pendingapproval_list")) {
                // A stored value of "a" means request approvals; any other value is treated as
                // change approvals.
                String moduleOpt = (String) memMap.get("my_approval");
                // For example, "a" gives `request_pendingapproval` as the empty-result action and
                // "request" as the module, while "b" gives `change_pendingapproval` and "change".
                String variable_empty = moduleOpt.equals("a") ? "request_pendingapproval" : "change_pendingapproval";
                String module = moduleOpt.equals("a") ? "request" : "change";
                // The memory map alone is passed in; the approval search reads the module choice
                // and anything else it needs from it.
                dataArray = ZiaBotUtil.searchPendingApproval(new JSONObject().put("memory_map", memMap));
				if(dataArray.isEmpty()){
					JSONObject inputObj = new JSONObject();
					// With no pending approvals, the helper builds the empty reply and the flow
					// returns to the start step `mainbot:::1`.
					inputObj.put("action",variable_empty).put("forward", "mainbot:::1").put("bnd",bnd);
                    json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else{
					responseObject.put("data", dataArray).put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));					
				}
                // Replaces `variable` only after the reply is built, so the hit count below is
                // recorded under a per-module name rather than the step name.
                variable = module.equals("request") ? "my_pending_approvals_request" : "my_pending_approvals_change";
                } else if (variable.equalsIgnoreCase("listusers_assign")) {
                String requestId = (String) memMap.get("requestid_for_techupdate");
                // Sends an empty `data` array together with the module `technician` and the id of
                // the request in `entity_id`, instead of a list built here.
                responseObject.put("response_format", "json").put("module", "technician").put("entity_name", "request").put("entity_id", requestId).put("data", new JSONArray()).put("empty_message", bnd.getString("zia.bot.users.empty")).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("assigntech_request")) {
                // Both ids come from earlier steps: the request from `requestid_for_techupdate`,
                // and the technician from the radio answer to `listusers_assign`.
                String request_id = (String) memMap.get("requestid_for_techupdate");
                String tech = (String) memMap.get("listusers_assign");
                WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                // As in request creation, the mandatory-field check of the template is skipped so
                // that changing only the technician is not rejected.
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                HashMap transientMap = new HashMap();
                transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
                JSONObject ownerJSON = new JSONObject();
                ownerJSON.put("technician", new JSONObject().put("id", tech));
                // `new Long(request_id)` throws NumberFormatException on a missing or non-numeric
                // id, which ends in the catch block.
                APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request", new Long(request_id), EntityOperation.UPDATE, ownerJSON, null, null, null, false, false, false, userid, false, transientMap, false);
                JSONObject message_details = new JSONObject().put("action_status", "action_completion");
                JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
                // On success the reply is a fixed localized text; on failure it is the first
                // message from the API's `response_status`.
                if (responseStatus.getLong("status_code") == 2000l) {
                    message_details.put("text", bnd.getString("sdp.admin.technician.update.success"));
                } else {
                    JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
                    message_details.put("text", failureMsg.getString("message"));
                }
                messageObject.put("message_details", message_details).put("message_type", "text");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("addcomments_task")) {
                // The second argument names the memory key that holds the request whose tasks are
                // listed. Each task branch passes its own key, for example
                // `requestid_add_taskcomments` here.
                dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map",memMap).put("user_id",userid), "requestid_add_taskcomments");
                if (dataArray.isEmpty()) {
					JSONObject inputObj = new JSONObject();
					// `variable` itself is the empty-result action, and each branch names its own
					// return step, here `mainbot:::39`.
					inputObj.put("action",variable).put("forward", "mainbot:::39").put("bnd",bnd);
                    json = ZiaBotUtil.getEmptyResponse(inputObj);
                } else {
                    responseObject.put("data", dataArray).put("action_status", "param_prompt");
                    messageObject.put("message_details", responseObject).put("message_type", "radio");
                    json.put("type", "list").put("list", new JSONArray().put(messageObject));
                }
            } else if (variable.equalsIgnoreCase("updatecomments_task")) {
                // Same task listing as the add-comment branch, but the request id is read from
                // `requestid_update_taskcomments`.
                dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map",memMap).put("user_id",userid), "requestid_update_taskcomments");
                if (dataArray.isEmpty()) {
					JSONObject inputObj = new JSONObject();
					// The empty case returns to step `mainbot:::42`.
					inputObj.put("action",variable).put("forward", "mainbot:::42").put("bnd",bnd);
                    json = ZiaBotUtil.getEmptyResponse(inputObj);
                } else {
                    responseObject.put("data", dataArray).put("action_status", "param_prompt");
                    messageObject.put("message_details", responseObject).put("message_type", "radio");
                    json.put("type", "list").put("list", new JSONArray().put(messageObject));
                }
            } else if (variable.equalsIgnoreCase("updatecomments_comment")) {
                // Lists the comments of the task chosen earlier; the search reads which task from
                // the memory map it is given.
                dataArray = ZiaBotUtil.searchTaskComment(new JSONObject().put("memory_map",memMap).put("user_id",userid));
                if (dataArray.isEmpty()) {
					JSONObject inputObj = new JSONObject();
					// The empty case returns to step `mainbot:::43`.
					inputObj.put("action",variable).put("forward", "mainbot:::43").put("bnd",bnd);
                    json = ZiaBotUtil.getEmptyResponse(inputObj);
                } else {
                    responseObject.put("data", dataArray).put("action_status", "param_prompt");
                    messageObject.put("message_details", responseObject).put("message_type", "radio");
                    json.put("type", "list").put("list", new JSONArray().put(messageObject));
                }
            } else if (variable.equalsIgnoreCase("pickuptask_taskid")) {
                // Lists the tasks of the request stored under `pickuptask_requestid`, so the user
                // can choose one to take.
                dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "pickuptask_requestid");
                if (dataArray.isEmpty()) {
					JSONObject inputObj = new JSONObject();
					// The empty case returns to step `mainbot:::46`.
					inputObj.put("action",variable).put("forward", "mainbot:::46").put("bnd",bnd);
                    json = ZiaBotUtil.getEmptyResponse(inputObj);
                } else {
                    responseObject.put("data", dataArray).put("action_status", "param_prompt");
                    messageObject.put("message_details", responseObject).put("message_type", "radio");
                    json.put("type", "list").put("list", new JSONArray().put(messageObject));
                }
            } else if (variable.equalsIgnoreCase("pickup_request_task")) {
                String request_id = (String) memMap.get("pickuptask_requestid");
                String task_id = (String) memMap.get("pickuptask_taskid");
                // Tasks are addressed under their parent request, so a request id of 42 gives the
                // path `/requests/42/tasks`, which is used to build the navigation info for the
                // task update.
                String urlPath = "/requests/" + request_id + "/tasks";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                JSONObject inputJSON = new JSONObject();
                JSONObject ownerJSON = new JSONObject();
                // Picking up means setting the task owner to the current user's own id.
                ownerJSON.put("id", userid);
                inputJSON.put("owner", ownerJSON);
                // `new Long(task_id)` throws on a missing or non-numeric task id, and the catch
                // block reports it as a BotException.
                APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_task", new Long(task_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false, false, true, userid, false, null, false);
                JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				JSONObject message_details = new JSONObject().put("action_status", "action_completion");
                // As with the other updates, success gives a fixed text and failure gives the
                // first API message.
                if (responseStatus.getLong("status_code") == 2000l) {
                    message_details.put("text",bnd.getString("zia.bot.task.pickup.success"));
                } else {
                    JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
                    message_details.put("text",failureMsg.getString("message"));
                }
                messageObject.put("message_details", message_details).put("message_type", "text");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("assigntask_listtask")) {
                // Lists the tasks of the request stored under `assigntask_requestid` for the
                // assign-task flow.
                dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "assigntask_requestid");
                if (dataArray.isEmpty()) {
					JSONObject inputObj = new JSONObject();
					// The empty case returns to step `mainbot:::49`.
					inputObj.put("action",variable).put("forward", "mainbot:::49").put("bnd",bnd);
                    json = ZiaBotUtil.getEmptyResponse(inputObj);
                } else {
                    responseObject.put("data", dataArray).put("action_status", "param_prompt");
                    messageObject.put("message_details", responseObject).put("message_type", "radio");
                    json.put("type", "list").put("list", new JSONArray().put(messageObject));
                }
            } else if (variable.equalsIgnoreCase("assigntask_listusers")) {
                String requestId = (String) memMap.get("assigntask_requestid");
                // Same technician prompt as `listusers_assign`, but tied to the request chosen in
                // the assign-task flow.
                responseObject.put("response_format", "json").put("module", "technician").put("entity_name", "request").put("entity_id", requestId).put("data", new JSONArray()).put("empty_message", bnd.getString("zia.bot.users.empty")).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("assigntech_request_task")) {
                // All three inputs come from earlier steps: the request, the task chosen in
                // `assigntask_listtask`, and the technician chosen in `assigntask_listusers`.
                String request_id = (String) memMap.get("assigntask_requestid");
                String task_id = (String) memMap.get("assigntask_listtask");
                String tech_id = (String) memMap.get("assigntask_listusers");
                // The same parent-request path as in task pickup; only the owner id differs,
                // because it is the chosen technician instead of the current user.
                String urlPath = "/requests/" + request_id + "/tasks";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                JSONObject inputJSON = new JSONObject();
                JSONObject ownerJSON = new JSONObject();
                ownerJSON.put("id", tech_id);
                inputJSON.put("owner", ownerJSON);
                APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_task", new Long(task_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false, false, true, userid, false, null, false);
                JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
                JSONObject message_details = new JSONObject().put("action_status", "action_completion");
                // A fixed assign-success text on 2000; otherwise the API's first failure message.
                if (responseStatus.getLong("status_code") == 2000l) {
                    message_details.put("text",bnd.getString("zia.bot.task.assign.success"));
                } else {
                    JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
                    message_details.put("text",failureMsg.getString("message"));
                }
				messageObject.put("message_details", message_details);
				messageObject.put("message_type","text");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("updatenotes_noteslist")) {
                // Lists the notes of the request chosen earlier; the helper reads its inputs from
                // the memory map.
                dataArray = ZiaBotUtil.searchRequestNotes(new JSONObject().put("memory_map", memMap).put("user_id", userid));
                if (dataArray.isEmpty()) {
					JSONObject inputObj = new JSONObject();
					// The empty case returns to step `mainbot:::56`.
					inputObj.put("action",variable).put("forward", "mainbot:::56").put("bnd",bnd);
                    json = ZiaBotUtil.getEmptyResponse(inputObj);
                } else {
                    responseObject.put("data", dataArray).put("action_status", "param_prompt");
                    messageObject.put("message_details", responseObject).put("message_type", "radio");
                    json.put("type", "list").put("list", new JSONArray().put(messageObject));
                }
            } else if (variable.equalsIgnoreCase("select_servicecatalog")) {
                // The boolean is true in the service catalog branch and false in the incident
                // catalog branch; otherwise the calls are the same. These choice lists send no
                // empty reply even when nothing is found.
                dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id", userid), true);
                responseObject.put("data", dataArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("select_servicetemplate")) {
                // Template search uses the memory map, so the catalog chosen in the step before
                // can narrow the list; the flag is true here and false in the incident branch.
                dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id", userid), true);
                responseObject.put("data", dataArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("select_incidentcatalog")) {
                // Same call as the service catalog branch, with the flag false.
                dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id", userid), false);
                responseObject.put("data", dataArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("select_incidenttemplate")) {
                // Same call as the service template branch, with the flag false. The chosen id
                // ends up under `select_incidenttemplate`, which request creation later reads.
                dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id", userid), false);
                responseObject.put("data", dataArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("select_announcementtype")) {
                // The chosen type is stored under `select_announcementtype` and later used as the
                // announcement filter.
                dataArray = ZiaBotUtil.searchAnnouncementType(new JSONObject().put("user_id", userid));
                responseObject.put("data", dataArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("select_solutiontopic")) {
                // The chosen topic is stored under `select_solutiontopic` and later used as the
                // solution filter.
                dataArray = ZiaBotUtil.searchSolutionTopic(new JSONObject().put("user_id", userid));
                responseObject.put("data", dataArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("pendingapproval_summary")) {
                // The id stored by the radio choice in the `pendingapproval_list` step is the
                // record to summarize.
                String id = (String) memMap.get("pendingapproval_list");
                String moduleOpt = (String) memMap.get("my_approval");
                String module = moduleOpt.equals("a") ? "request" : "change";
                JSONArray data = new JSONArray();
                JSONArray display_columns = new JSONArray();
                if ("request".equalsIgnoreCase(module)) {
                    // The columns are named for the client, while the rows below carry localized
                    // labels.
                    display_columns.put("id").put("subject").put("priority").put("technician").put("duebytime");
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(id), EntityOperation.GET, null, null, null, null, false, false, false, userid, false, null, false);
                    status_code = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getLong("status_code");
                    // The approval record is looked up before the access check because its id is
                    // needed both for the check and for the approval link.
                    JSONObject approvalObj = ZiaBotUtil.getApproval(userid, module, Long.valueOf(id));
                    Long approvalID = approvalObj.getLong("id");
                    // An approver without view permission still gets the request details, fetched as the system user
                    if (status_code.longValue() != 2000l && ApprovalUtil.getInstance().validateRequestApproval(approvalID, Long.valueOf(id), userid, null).size() == 0) {
                        apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(id), EntityOperation.GET, null, null, null, null, false, false, false, ServiceDeskUtil.getInstance().getSystemUser(), false, null, false);
                        status_code = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getLong("status_code");
                    }
                    // If both fetches fail, `data` stays empty and an empty summary is still sent.
                    if (status_code.longValue() == 2000l) {
                        JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
                        String technician = bnd.getString("sdp.request.common.notassigned");
                        String duebytime = "-";
                        String priority = "-";
                        // A missing field and a JSON null are treated alike, and the placeholder
                        // set above is kept.
                        if (reqObj.has("technician") && reqObj.get("technician") != JSONObject.NULL) {
                            technician = reqObj.getJSONObject("technician").getString("name");
                        }
                        if (reqObj.has("due_by_time") && reqObj.get("due_by_time") != JSONObject.NULL) {
                            duebytime = reqObj.getJSONObject("due_by_time").getString("display_value");
                        }
                        if (reqObj.has("priority") && reqObj.get("priority") != JSONObject.NULL) {
                            priority = reqObj.getJSONObject("priority").getString("name");
                        }
                        // Each row is a single-key object whose key is a localized label, so the
                        // rows keep this display order.
                        data.put(new JSONObject().put(bnd.getString("common.title"), reqObj.getString("subject")));
                        data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
                        data.put(new JSONObject().put(bnd.getString("common.technician"), technician));
                        data.put(new JSONObject().put(bnd.getString("sdp.requests.common.duebytime"), duebytime));
                        // A Markdown-style link to the approval page that carries the approval id
                        // and the request id, for example `approval_id=7&woID=42`.
                        data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/approval/Approve.jsp?MODULE=Request&approval_id=" + approvalID + "&woID=" + id + "&FROM=zia_bot)"));
                    }
                } else {
                    // Change summaries have no system-user fallback; if the current user's fetch
                    // fails, the summary data is empty.
                    display_columns.put("id").put("title").put("priority").put("category").put("changeowner");
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change", new Long(id), EntityOperation.GET, null, null, null, null, false, false, false, userid, false, null, false);
                    status_code = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getLong("status_code");
                    if (status_code.longValue() == 2000l) {
                        JSONObject chObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
                        String changeowner = bnd.getString("sdp.request.common.notassigned");
                        String category = "-";
                        String priority = "-";
                        // Same rule as for requests: a missing or null owner keeps the
                        // not-assigned label.
                        if (chObj.has("change_owner") && chObj.get("change_owner") != JSONObject.NULL) {
                            changeowner = chObj.getJSONObject("change_owner").getString("name");
                        }
                        if (chObj.has("category") && chObj.get("category") != JSONObject.NULL) {
                            category = chObj.getJSONObject("category").getString("name");
                        }
                        if (chObj.has("priority") && chObj.get("priority") != JSONObject.NULL) {
                            priority = chObj.getJSONObject("priority").getString("name");
                        }
                        data.put(new JSONObject().put(bnd.getString("common.title"), chObj.getString("title")));
                        data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
                        data.put(new JSONObject().put(bnd.getString("sdp.common.category"), category));
                        data.put(new JSONObject().put(bnd.getString("sdp.change.rfc.changeowner"), changeowner));
                        // The change details link uses the id returned by the API rather than the
                        // stored id.
                        data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/ChangeDetails.do?CHANGEID=" + chObj.get("id") + ")"));
                    }
                }
                // `summary_type` `approval` with `param_prompt` leaves the conversation waiting
                // for the user's response to the summary.
                messageObject.put("message_details", new JSONObject().put("data", data).put("entity", module).put("entity_id", id).put("summary_type", "approval").put("action_status", "param_prompt")).put("message_type", "summary");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.equalsIgnoreCase("feedback_followup")) {
                // After feedback, the state is reset to the start step, so the next message begins
                // a new flow.
                messageObject.put("message_details", new JSONObject().put("text", bnd.getString("zia.bot.feedback.reply")).put("action_status", "action_completion")).put("message_type", "feedback_followup");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
                state.setState(userBotId, "mainbot:::1");
            } else if (variable.equalsIgnoreCase("exit_bot_action")) {
                // Exiting also resets the state to `mainbot:::1`, the same start step used after
                // feedback.
                messageObject.put("message_details", new JSONObject().put("text", bnd.getString("zia.bot.exits")).put("action_status", "action_completion")).put("message_type", "exit_bot");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
                state.setState(userBotId, "mainbot:::1");
            } else if (variable.startsWith("request") && variable.endsWith("list")) {
                // strip the "request_" prefix and "_list" suffix to get the field name
                String entity_name = variable.substring(8, variable.length() - 5);
                // For `request_priority_list`, the field name is `priority`, and the helper
                // returns that field's options as radio choices; the answer is stored under the
                // full variable name.
                JSONArray optionJsonArray = ZiaBotUtil.searchRequestFields(new JSONObject().put("user_id", userid), entity_name);
                responseObject.put("data", optionJsonArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
            } else if (variable.contains("_based_request_")) {
                // For `priority_based_request_list`, `searchField` is `priority`, and the value is
                // read from the `request_priority_list` answer given in the step before.
                String searchField = variable.substring(0, variable.indexOf("_based_request_"));
                String searchFieldValue = (String) memMap.get("request_" + searchField + "_list");
                JSONArray fieldsReq = new JSONArray();
                fieldsReq.put("id").put("subject").put("is_service_request");
                JSONObject listInfo = new JSONObject();
                listInfo.put("row_count", 3);
                listInfo.put("get_total_count", true);
                listInfo.put("start_index", 1);
                // Returns at most three requests, sorted by subject in ascending order, with a
                // total count requested as well.
                listInfo.put("sort_field", "subject");
                listInfo.put("sort_order", "asc");
                JSONObject searchFields = new JSONObject();
                searchFields.put(searchField + ".id", searchFieldValue);
                listInfo.put("search_fields", searchFields);
                JSONObject filterBy = new JSONObject();
                // Technicians search with the `All_User` filter and every other user with
                // `All_Requester`.
                String filterName = ServiceDeskUtil.getInstance().isTechnician() ? "All_User" : "All_Requester";
                filterBy.put("name", filterName);
                listInfo.put("filter_by", filterBy);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", new JSONObject().put("list_info", listInfo), null, null, null, userid, false, false, null, null, null, false);
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
                status_code = statusObj.getLong("status_code");
                if (status_code.longValue() == 2000l) {
                    dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                }
            	// A variable ending in "count" gets only the total in a `show_count` message; any
            	// other variable gets the list of records.
            	if (variable.endsWith("count")) {
            			// The total is read back from `listInfo` after the list call. If
            			// `total_count` is absent, `get` throws and the catch block turns that
            			// into a BotException.
            			responseObject.put("text", bnd.getString("zia.bot.total.request.count")+": "+listInfo.get("total_count")).put("action_status", "action_completion").put("list_info", listInfo);
            			messageObject.put("message_details", responseObject).put("message_type", "show_count");
						json.put("type", "list").put("list", new JSONArray().put(messageObject));
            			// Both outcomes rename `variable`, so the hit count groups all field-based
            			// request searches under two names.
            			variable = "my_request_count";
            	}else {
						responseObject.put("response_format", "json").put("module", "request").put("show_entityid",true).put("data", dataArray)
            		.put("empty_message", bnd.getString("zia.bot.requests.empty")).put("display_columns", fieldsReq).put("list_info", listInfo)
            		.put("action_status", "action_completion");
            	messageObject.put("message_details", responseObject).put("message_type", "list");
            	json.put("type", "list").put("list", new JSONArray().put(messageObject));
            	variable = "my_request_details";
            	}
            } else if(variable.equalsIgnoreCase("site_list")){
        		// The memory holds sites as a map from site id to label; each entry becomes a
        		// radio choice with the id turned into a string.
        		Map<Long,String> sites = (Map<Long,String>)memMap.get("site_map");
        		for(Long key : sites.keySet()){
        			dataArray.put(new JSONObject().put("id",String.valueOf(key)).put("label",sites.get(key)));
        		}
                responseObject.put("data", dataArray).put("action_status", "param_prompt");
                messageObject.put("message_details", responseObject).put("message_type", "radio");
                json.put("type", "list").put("list", new JSONArray().put(messageObject));
             }
            // Runs after every branch with the final `variable`, including the names replaced in
            // the approval and request-search branches.
            ZiaBotUtil.loadActionHitCount(variable);
        } catch (Exception e) {
            // Any failure, whether a JSON key lookup, a number parse or an API call, is printed
            // and then replaced by one generic BotException, so the cause is not passed on to the
            // caller.
            e.printStackTrace();
            throw new BotException("Exception occured in Zia bot operations");
        }
        return json;

    }

    /**
     * Returns an empty title for every variable.
     */
    @Override
    public String getTitle(String userId, BotMemory memory, BotState state, String variable) {
        return "";
    }

    /**
     * Every choice list built above allows a single selection only.
     */
    @Override
    public boolean isMultiselect(String userId, BotMemory memory, BotState state, String variable) {
        return false;
    }
}
