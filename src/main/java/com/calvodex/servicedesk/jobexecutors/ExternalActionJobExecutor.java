/*
 * Runs an external action job described by a JSON job input. It first lets a module workflow
 * dispatcher take the job, with the job's helpdesk set on the thread. It then sends
 * integration-service jobs (calendar, telephony, attachment forwarding, team messaging, webhooks,
 * plugins, PDF, DMS startup) to their handlers, or builds ExecutorData from entity, diff and old
 * data plus action properties, runs the action interface named by invokeClass, and gives its
 * result to the module action executor. The fields returnJSON, executorData, moduleActionExectuor
 * and entityId carry state from execute into onJobExecutionFailure, which marks the result as
 * failed and reports it through the same module executor.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.telephony.util.ZohoTelephonyUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.PDFExport;
import com.calvodex.servicedesk.utils.PluginHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExternalActionJobExecutor - executor class for the ExternalActionJob
 * execution
 */
public class ExternalActionJobExecutor extends SDPJobExecutorImpl {
    Logger logger = Logger.getLogger(ExternalActionJobExecutor.class.getName());
    public ExternalActionJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
        logger.log(Level.FINE, "Constructor called for job Id: " + this.jobInfoObject.getJobId()); // No I18N
    }
    /**
     * Starts empty so onJobExecutionFailure can tell whether a message was already set, for
     * example by the timeout callback, before it derives one from the exception.
     */
    JSONObject returnJSON = new JSONObject();
    /**
     * Stays null until execute reaches the generic action path; service and dispatcher jobs return
     * before it is set.
     */
    ExecutorData executorData = null;
    ActionExecutor moduleActionExectuor = null;
    /**
     * Set from ENTITY_ID first, then overwritten from the inline data's id when no complete JSON
     * file path is given.
     */
    Long entityId = null;

    /**
     * executes the job provided in constructor
     * 
     * @throws Exception
     */
    public void execute() throws Exception {
        try {
            logger.log(Level.INFO, "Started processing job: {0} ", jobInfoObject.getJobId()); // No I18N
            JobInput jobInput = jobInfoObject.getJobInput();
            jobInfoObject.getJobInputObjectStore();
            JSONObject jobInputJSONObject = jobInput.toJSONObject();
            // Saved so the inner finally can restore it whether the dispatcher path returns,
            // throws or is skipped.
            Long oldHelpdeskID=MDHThreadLocal.getHelpdesk();
            // The helpdesk from the job input is only in effect for the action dispatcher check
            try {
                // isNull is true for an absent key and for JSON null, so in either case the
                // thread's helpdesk is left unchanged and only a warning is logged.
                if (!jobInputJSONObject.isNull("HELPDESKID")) {
                    MDHThreadLocal.setHelpdeskId(jobInputJSONObject.getLong("HELPDESKID"));
                } else {
                    logger.log(Level.WARNING,"Helpdesk ID is not available in the job input JSON object"); //No I18N
                }
                // optBoolean gives false when the key is missing or not a boolean, so such jobs
                // continue to the handling below.
                Boolean executeUsingActionDispatcher = jobInputJSONObject.optBoolean("EXECUTE_USING_ACTION_DISPATCHER");
                if(executeUsingActionDispatcher){
                    String module = jobInputJSONObject.optString("EXECUTOR_MODULE");
                    // getInstance returns an Optional; when the module has no util, nothing runs,
                    // but the return still skips all the other handling.
                    WorkFlowRuleUtil.getInstance(module).ifPresent(util -> util.executeExternalActionJob(jobInputJSONObject,jobInfoObject.getJobId()));
                    return;
                }
            }
            finally {
                MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
            }
            // optLong gives 0 when ENTITY_ID is absent.
            entityId = jobInputJSONObject.optLong("ENTITY_ID");
            String executorModule = jobInputJSONObject.optString("EXECUTOR_MODULE");
            String executorClass = jobInputJSONObject.optString("executorClass");
            String executorType = jobInputJSONObject.optString("EXECUTORTYPE");
            // Only the external_integration type goes through the service branches; a service that
            // matches none of them falls through to the generic action path below.
            if ("external_integration".equals(executorType)) { // No I18N
                if ("mscalendar".equals(jobInputJSONObject.optString("service"))) { // No I18N
                    Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
                    try {
                        // The calendar handlers run under the default helpdesk, and the finally
                        // restores the previous value for the rest of execute.
                        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId()); 
                        if ("events".equals(jobInputJSONObject.optString("module"))) { // No I18N
                            CalendarIntegrationUtil.getInstance().readEvents(jobInputJSONObject.optJSONObject("moduleId")); // No I18N
                            return;
                        }
                        else if ("calendar".equals(jobInputJSONObject.optString("module"))) { // No I18N
                            CalendarIntegrationUtil.getInstance().calendarInegration(jobInputJSONObject.optString("action"),
                                jobInputJSONObject.optLong("moduleId")); // No I18N
                            return;
                        }
                        else if ("user".equals(jobInputJSONObject.optString("module"))) { // No I18N
                            CalendarIntegrationUtil.getInstance().userHandle(jobInputJSONObject.optString("action"), // No I18N
                                jobInputJSONObject.optLong("moduleId"), jobInputJSONObject.optString("email_id")); // No I18N
                            return;
                        }
                        else if ("reminder".equals(jobInputJSONObject.optString("module"))
                            && "addReminder".equals(jobInputJSONObject.optString("action"))) { // No I18N
                            CalendarIntegrationUtil.getInstance().addOutlookReminder(jobInputJSONObject.optJSONObject("reminderObj"), // No I18N
                                jobInputJSONObject.optString("eventType")); // No I18N
                            return;
                        }
                        else if ("change".equals(jobInputJSONObject.optString("module"))
                            && "addChangeEvent".equals(jobInputJSONObject.optString("action"))) { // No I18N
                            CalendarIntegrationUtil.getInstance().addChangeEvent(jobInputJSONObject.optJSONObject("changeObj"), // No I18N
                                jobInputJSONObject.optString("eventType")); //No I18N
                            return;
                        }
                        else if ("release".equals(jobInputJSONObject.optString("module"))
                            && "addReleaseEvent".equals(jobInputJSONObject.optString("action"))) { // No I18N
                            CalendarIntegrationUtil.getInstance().addReleaseEvent(jobInputJSONObject.optJSONObject("releaseObj"), // No I18N
                                jobInputJSONObject.optString("eventType")); //No I18N
                            return;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        return;
                    } finally {
                        MDHThreadLocal.setHelpdeskId(oldHelpDesk);
                    }
                }
                else if ("telephony".equals(jobInputJSONObject.optString("service"))) { // No I18N
                    TelephonyServer.getInstance().handleOutgoingCall(jobInputJSONObject,true);
                    return;
                }
                else if("jira_attachments".equals(jobInputJSONObject.optString("service"))){
                    // getString and getLong throw JSONException for missing keys, so this service
                    // fails the job instead of using defaults.
                    String auth =  jobInputJSONObject.getString("auth");
                    String attachmentUrl =  jobInputJSONObject.getString("attachments_url");
                    Long requestId =  jobInputJSONObject.getLong("request_id");
                    String filesSentMessage = WorkOrderUtil.getInstance().SendAttachmentsToThirdParty(auth,attachmentUrl,requestId);
                    JSONObject action_json = new JSONObject();
                    action_json.put("NAME",jobInputJSONObject.getString("menu_name") );
                    action_json.put("OPERATION_INVOKE","Menu Name");
                    action_json.put("MESSAGE",filesSentMessage);
                    // Records the message returned by the attachment send as an ACTION RESULT
                    // history entry on the request, under the current user's id.
                    WorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserId(), requestId, "ACTION RESULT", action_json.toString());
                    return;
                }
                else if ("msTeams".equals(jobInputJSONObject.optString("service"))) {
                    MicrosoftTeamsHandler.getInstance().executeTeamsAction("sendActivity", jobInputJSONObject.optLong("serviceID"), //No I18N
                        jobInputJSONObject.optLong("userID"), jobInputJSONObject.optJSONObject("postObj")); //No I18N
                    return;
                }
                // Both webhooks and subscription go to one handler, which receives only the nested
                // data object.
                if ("webhooks".equals(jobInputJSONObject.optString("service")) || "subscription".equals(jobInputJSONObject.optString("service"))) {
                    IntegrationUtil.getInstance().executeServiceAction(jobInputJSONObject.optJSONObject("data"));
                    return;
                }
                // The plugin service always returns here; only the initPlugin action does any
                // work.
                if ("plugin".equals(jobInputJSONObject.optString("service"))) {
                    if ("initPlugin".equals(jobInputJSONObject.optString("action"))) {
                        PluginHandler.getInstance().initPlugin();
                    }
                    return;
                }
                if ("pdf".equals(jobInputJSONObject.optString("service"))) {
                    new PDFExport().intializePdfExport();
                    return;
                }
                    // Needs both service and action to match; zohotelephony with any other action
                    // falls through to the generic action path.
                    if("zohotelephony".equals(jobInputJSONObject.optString("service")) && "startDMS".equals(jobInputJSONObject.optString("action"))){ //No I18N
                        logger.log(Level.INFO,"Starting DMS connection for Zoho Telephony"); //No I18N
                        ZohoTelephonyUtil.getInstance().startDMSConnection();
                        return;
                    }
            }
            JSONObject entityJSONObject;
            JSONObject diffJSONObject;
            JSONObject oldJSONObject;
            HashMap additionalProps = new HashMap();
            // With a file path, the data comes from the file: first the INPUT_DATA object, then
            // input_data, else the top-level request, diff and old_data keys. entityId keeps its
            // ENTITY_ID value on this path.
            if (jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")) {
                // loadFileAsJSONObject returns null when reading or parsing fails, and the has
                // call that follows then throws NullPointerException.
                JSONObject completeJSONObject = loadFileAsJSONObject(jobInputJSONObject
                    .optString("COMPLETE_JSON_FILE_PATH"));
                if (completeJSONObject.has("INPUT_DATA")) {
                    JSONObject inputJSON = completeJSONObject.optJSONObject("INPUT_DATA");
                    entityJSONObject = inputJSON.optJSONObject("entity_data");
                    diffJSONObject = inputJSON.optJSONObject("entity_diff_data");
                    oldJSONObject = inputJSON.optJSONObject("old_data");
                }else if(completeJSONObject.has("input_data")){
                    JSONObject inputJSON = completeJSONObject.optJSONObject("input_data");
                    entityJSONObject = inputJSON.optJSONObject("entity_data");
                    diffJSONObject = inputJSON.optJSONObject("entity_diff_data");
                    oldJSONObject = inputJSON.optJSONObject("old_data");
                } else {
                    entityJSONObject = completeJSONObject.optJSONObject("request");
                    diffJSONObject = completeJSONObject.optJSONObject("diff");
                    oldJSONObject = completeJSONObject.optJSONObject("old_data");
                }
                // The path also travels in the props; the outer finally deletes the file once
                // execute ends.
                additionalProps.put("COMPLETE_JSON_FILE_PATH", jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH"));
            }
            else {
                entityJSONObject = jobInputJSONObject.optJSONObject("data");
                diffJSONObject = jobInputJSONObject.optJSONObject("diff");
                oldJSONObject = jobInputJSONObject.optJSONObject("old_data");
                // Throws when the data object is absent or has no id, because getLong is called on
                // it directly.
                entityId = entityJSONObject.getLong("id");
            }
            additionalProps.put("isFromAutoIntegration", "true");
            //push the props based on action type
            if("script".equalsIgnoreCase(executorType)) {
                additionalProps.put("scriptName", executorClass);
            }
            else if("custom_function".equalsIgnoreCase(executorType)) {
                additionalProps.put("custom_function_id", jobInputJSONObject.optLong("custom_function_id"));
            }
            else if("webhook".equalsIgnoreCase(executorType)) {
                additionalProps.put("webhook_id", jobInputJSONObject.optLong("webhook_id"));
            }
            additionalProps.put("actionName", jobInputJSONObject.optString("actionName"));
            additionalProps.put("LOGIN_NAME", jobInputJSONObject.optString("LOGIN_NAME"));
            additionalProps.put("LOGGEDIN_USER_NAME", jobInputJSONObject.optString("LOGGEDIN_USER_NAME"));
            additionalProps.put("EXECUTOR_MODULE", jobInputJSONObject.optString("EXECUTOR_MODULE"));
            additionalProps.put("READ_OUTPUT_FROM_INPUTFILE", jobInputJSONObject.optBoolean("READ_OUTPUT_FROM_INPUTFILE"));
            additionalProps.put("EXECUTORTYPE", executorType);
            additionalProps.put("ACTION_INFO_JSON", jobInputJSONObject.optJSONObject("ACTION_INFO_JSON"));
            // is_empty_crit and operation are added only when present in the input, so executors
            // can tell whether they were supplied.
            if(jobInputJSONObject.has("is_empty_crit")){
                additionalProps.put("is_empty_crit", jobInputJSONObject.optBoolean("is_empty_crit"));
            }
            if(jobInputJSONObject.has("operation")){
                additionalProps.put("operation", jobInputJSONObject.getString("operation"));
            }
            moduleActionExectuor = ActionExecutionUtil.getInstance().getModuleActionExecutor(executorModule);
            // Only webhook and custom_function actions receive the old data; every other type uses
            // the constructor without it.
            if("webhook".equalsIgnoreCase(executorType) || "custom_function".equalsIgnoreCase(executorType)){
                executorData = new ExecutorData(additionalProps, entityJSONObject, diffJSONObject, oldJSONObject, null);
            }
            else{
                executorData = new ExecutorData(additionalProps, entityJSONObject, diffJSONObject, null);
            }
            // The module executor's pre-invoke hook runs before the action, with the same entityId
            // and ExecutorData later passed to the return handler.
            moduleActionExectuor.handlePreInvokeAction(entityId,executorData);

            ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(jobInputJSONObject.optString("invokeClass"));
            returnJSON = actionInfClass.execute(executorData);
            logger.log(Level.FINE, ":::returnJSON: {0} ", returnJSON);
            // A null result skips return handling, so on success the module executor only sees
            // non-null results.
            if(returnJSON!=null) {
                moduleActionExectuor.handleReturnOperation(entityId,returnJSON,executorData);
            }
            logger.log(Level.FINE, "Execution successfully completed for JobId: {0} ", jobInfoObject.getJobId());
        }
        catch (Exception e) {
            // Printed and then rethrown, so the failure still leaves execute.
            e.printStackTrace();
            throw e;
        }
        finally {
            // delete the complete JSON file
            try {
                // The job input is read again because the try block's local is out of scope.
                // Deletion runs after success, early returns and exceptions alike, and a failed
                // File.delete only returns false.
                JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
                if (jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")) {
                    String jsonFilePathToDelete = jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH");
                    logger.log(Level.FINE, "COMPLETE_JSON_FILE_PATH jsonFilePathToDelete: {0} ",jsonFilePathToDelete); // No I18N

                    File file = new File(jsonFilePathToDelete);
                    file.delete();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method will be called when timeOutException happens while executing the
     * given job
     * 
     * @param toe
     * @throws Exception
     */
    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0} ", jobInfoObject.getJobId()); // No I18N
        // Storing the timeout text in returnJSON means a later failure callback on this instance
        // keeps it instead of the exception message.
        returnJSON.put("message","JobExecution Failed in ExternalActionJobExecutor due to time out:" + toe);
        logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0} ; returnJSON: {1} ", new Object[]{jobInfoObject.getJobId(),returnJSON}); // No I18N
        super.onJobExecutionTimeOut(toe);
    }

    /**
     * This method will be called if the executor throws any other type of exception
     * 
     * @param e
     * @throws Exception
     */
    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: {0}; returnJSON.optString(message): {1}", new Object[]{jobInfoObject.getJobId(),returnJSON.optString("message")}); // No I18N
        try {
            returnJSON.put("result", "failure");
            // A message is derived from the exception only when none was stored earlier.
            if ("".equals(returnJSON.optString("message"))) {
                String sdp_home = SDDataManager.getInstance().getRootDir();
                String message = e.getMessage();
                if (message != null) {
                    // Masks the root directory in the message; with a root of /opt/sdp/ and a
                    // separator of /, the text /opt/sdp/conf/a.xml becomes SDP_HOME/conf/a.xml.
                    message = message.replace(sdp_home, "SDP_HOME"+ File.separator);
                }
                returnJSON.put("message", message);
            }
            logger.log(Level.SEVERE, "returnJSON on onJobExecutionFailure for JobId:: {0} is  {1}", new Object[]{jobInfoObject.getJobId(),returnJSON}); // No I18N
            // The failure may happen before the module executor was resolved
            if (moduleActionExectuor != null) {
                // Reports the failure result through the same return handler used for successful
                // results, with the entityId and ExecutorData built so far.
                moduleActionExectuor.handleReturnOperation(entityId,returnJSON,executorData);
            }
        }
        catch (JSONException e1) {
            logger.log(Level.SEVERE, "onJobExecutionFailure-Error in adding error info. Check the stacktrace in log file for JobId:::: {0} ", jobInfoObject.getJobId()); // No I18N
            e1.printStackTrace();
        }
        super.onJobExecutionFailure(e);
    }

    /*
     * Method to Read the file and return the file content as JSONObject
     */
    private JSONObject loadFileAsJSONObject(String filePathToLoadAsJSONObject) throws JSONException, IOException {
        // Read and parse errors are logged and swallowed, so callers get null instead of an
        // exception.
        JSONObject jsonObject = null;
        try {
            String fis = CommonUtil.getInstance().readFile(filePathToLoadAsJSONObject);
            jsonObject = new JSONObject(fis);
            logger.log(Level.FINE, "loadFileAsJSONObject: filePathToLoadAsJSONObject: {0}", filePathToLoadAsJSONObject); // No I18N
        }
        catch (JSONException json) {
            logger.log(Level.SEVERE, "JSONException while converting output String to JSON provided by output file : ", filePathToLoadAsJSONObject); // No I18N
            logger.log(Level.SEVERE, "JSONException while converting output String to JSON provided by output file : ", json); // No I18N
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while reading output file : ", filePathToLoadAsJSONObject); // No I18N
            logger.log(Level.SEVERE, "Exception occured while reading output file : ", e); // No I18N
        }
        return jsonObject;
    }
}
