/*
 * Runs one configured AI agent as a task. The prompt is built from the agent bean and the optional
 * entity details in the task's user object. An MCP session is opened for the agent and user, the
 * response is requested with the agent's tool list, and the outcome is recorded as agent history
 * on the parent entity or the entity itself. The thread's helpdesk id is switched to the entity's
 * helpdesk for the call, and the finally block restores it and closes the session if one was
 * opened. formatHistoryDesc gives success and session failure the same history JSON, and
 * exceptions are logged, not rethrown.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIAAgentUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaAgentExecutionTask implements Task {
    private static final Logger LOGGER = Logger.getLogger(ZiaAgentExecutionTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Declared outside the try so that the catch can log the agent name and the finally block
        // can close the session.
        String agent_name = null;
        Long user_id = null;
        Long sessionID = null;
        Long entityId = null;
        String entityName = null;

        JSONObject parentInfo = new JSONObject();
        ArrayList<String> toolList =new ArrayList<>();
        // Agents named here get extra prompt text and tools through handleSpecialAgentsPrompts.
        ArrayList<String> agentsWithSpecialHandlings=new ArrayList<>();
        agentsWithSpecialHandlings.add("L1SupportAgent");

        // Captured before the helpdesk id is changed so that the finally block can restore it.
        Long currentHelpdeskId=MDHThreadLocal.getHelpdesk();

        try {
            LOGGER.log(Level.INFO, "ZiaAgentExecutionTask ---> executeTask() called ... ");

            JSONObject inputJSON = (JSONObject) taskContext.getUserObject();
            JSONObject agentBean = inputJSON.optJSONObject("agent_bean");
            JSONObject entityJSON = inputJSON.optJSONObject("entityDetails");
            // These four keys are required: a missing one, or a missing agent_bean, throws into
            // the catch block before any session is opened.
            agent_name = agentBean.getString("name");
            user_id = agentBean.getJSONObject("user_id").getLong("id");
            String userPrompt = agentBean.getString("user_prompt");
            String systemPrompt = agentBean.getString("system_prompt");

            if(entityJSON != null){
                entityName = entityJSON.optString("entityName");
                // optLong yields 0 for a missing entityId, so entityId is never null once entity
                // details are present.
                entityId = (entityJSON.optLong("entityId"));
                // parentInfo can become null here, which is why the history calls check for null
                // before reading its id.
                parentInfo = entityJSON.optJSONObject("parentInfo");
                boolean hasParentInfo = parentInfo != null && !parentInfo.isEmpty();
                if(agentsWithSpecialHandlings.contains(agent_name)) {
                    userPrompt = userPrompt+ "Replace <app-url> with "+ ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol()+ " .Apply these substitutions automatically when processing any queries below.";
                    userPrompt = handleSpecialAgentsPrompts(agent_name, userPrompt, toolList,hasParentInfo);
                }

                //Prompt handling with parent and portal id
                userPrompt = hasParentInfo ?
                        "For the given "+parentInfo.optString("name")+" with Id "+parentInfo.optLong("id")+
                                " there is a "+entityName+" with id "+entityId+" and portal id "+MDHSettings.getInstance().getHelpdeskId(entityId)+"."+userPrompt :
                        "For the given "+entityName+" with id "+entityId+". and portal id "+MDHSettings.getInstance().getHelpdeskId(entityId)+"."+userPrompt ;

                // The output-format instructions are appended last so they come after every task
                // instruction in the prompt.
                userPrompt =  userPrompt +
                        "\n Once all the above operations are completed, Format a desired output as follows without affecting any of the above operations : Agent action summary : (keep it compact and clear. It should mention only the processes and its status as success or failures. No more formatting is needed. If there is any failure, explain the reason shortly).\n Reference sample: Agent action summary: Retrieved complete request details (success) \u2192 Retrieved previous notifications (success) \u2192 Searched and selected best solution from KB (success) \u2192 Attempted to send email notification (failure; outgoing mail is not configured, so the email could not be sent).\n THE FINAL OUTPUT SHOULD NOT CONTAIN ANY MORE DETAILS OTHER THAN MENTIONED FORMAT";
            }
            // The whole prompt goes in as a single user message; the system prompt is passed on
            // its own.
            JSONArray chatArray = new JSONArray().put(new JSONObject().put("role", "user").put("content", userPrompt));
            JSONArray tools = agentBean.optJSONArray("tools");
            // An absent or empty tools array makes the list null rather than empty when it is
            // passed to getAgentResponse.
            if (tools != null && !tools.isEmpty()) {
                for (Object obj : tools) {
                    toolList.add(((JSONObject)obj).getString("name"));
                }
            }else{
                toolList =null;
            }

            //Helpdesk id set
            MDHThreadLocal.setHelpdeskId(entityId != null ? MDHSettings.getInstance().getHelpdeskId(entityId) : currentHelpdeskId);

            //Get MCP Session Id
            JSONObject sessionDetails = MCPServiceUtil.initializeSessionBasedAgentConnection(agent_name, user_id, -1L);

            // The status check ignores case; any other status, including a missing one, goes to
            // the failure branch.
            if("success".equalsIgnoreCase(sessionDetails.optString("status"))){
                sessionID =sessionDetails.optLong("sessionId");
                JSONObject aiAgentResponseJson = MCPServiceUtil.getAgentResponse(agent_name,chatArray,systemPrompt,user_id,sessionID,toolList,false,null);

                // A null or empty response writes no history entry.
                if (aiAgentResponseJson != null && !aiAgentResponseJson.isEmpty()) {
                    //Add History Task
                    ZIAAgentUtil.addAgentHistory(user_id,parentInfo != null && parentInfo.has("id") ? Long.valueOf(parentInfo.optLong("id")) : entityId, entityName, "WORKFLOW_AIAGENT_ACTION", formatHistoryDesc(aiAgentResponseJson));
                }

            } else{//handle failed sessions
                // Records the session details themselves, so the failed status and its message
                // show up in the entity's history.
                ZIAAgentUtil.addAgentHistory(
                        user_id,
                        parentInfo != null && parentInfo.has("id") ? Long.valueOf(parentInfo.optLong("id")) : entityId,
                        entityName,
                        "WORKFLOW_AIAGENT_ACTION",
                        formatHistoryDesc(sessionDetails)
                );
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during Zia agent :::"+agent_name+" execution", e);
        } finally {
            // The session is closed only when one was opened and the agent and user are known,
            // even if a later step threw.
            if(sessionID !=null && user_id !=null && agent_name !=null) {
                MCPServiceUtil.closeSessionBasedAgentConnection(agent_name, user_id, sessionID);
            }
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        LOGGER.log(Level.INFO, "ZiaAgentExecutionTask ---> stopTask() called ... ");
    }

    /**
     * Wraps the response status and outputString as result and message details; optString gives ""
     * for either key when it is missing.
     */
    private String formatHistoryDesc(JSONObject aiResponse) {
        JSONObject historyJSON = new JSONObject().put("workflow", "INDEPENDENT_ACTION").put("action", "AIAGENT");
        JSONArray historyDetails = new JSONArray();
        historyDetails.put(new JSONObject().put("field", "common.result").put("value_key", aiResponse.optString("status")));
        historyDetails.put(new JSONObject().put("field", "common.message").put("value_key", aiResponse.optString("outputString")));
        historyJSON.put("details", historyDetails);
        return historyJSON.toString();
    }
    /**
     * Returns "" for names with no case, but executeTask calls it only for names in its
     * special-handling list. For L1SupportAgent the notification tool is added in every case,
     * while the escalation and resolution checks are put in front of the prompt only when there is
     * parent info.
     */
    private String handleSpecialAgentsPrompts(String agent_name, String user_prompt,ArrayList<String> toolList,boolean hasParentInfo) throws Exception {
        String special_prompts="";
        switch (agent_name){
            case "L1SupportAgent":
                toolList.add("get_request_notification");
                special_prompts = hasParentInfo ?
                        "Get the notification details and analyze the content. "+
                                "1. Determine if human intervention is explicitly required. If and ONLY if the content clearly requests escalation or states automation cannot resolve the issue, add a private note stating human intervention is required, update the request's technician field to null ('sample i/p: technician:null'), and abort the process strictly here itself. "+
                                "2. Determine if the issue is explicitly confirmed as resolved. If and ONLY if the content clearly states the issue is fixed or no further help is needed, add a private note stating the issue is resolved, update the request's technician field to null ('sample i/p: technician:null'), and abort the process strictly here itself. "+
                                "3. If neither condition is met, do NOT infer escalation or resolution and proceed with identifying other suitable solutions. "+
                                user_prompt :
                        user_prompt;
                break;
        }
    return special_prompts;
    }


}
