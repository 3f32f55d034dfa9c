/*
 * Runs a queued external action for one entity. execute reads the job input JSON and takes the
 * entity and diff data either from a JSON file named in the input or from the input itself. It
 * packs them with context properties into an ExecutorData and passes that to the module executor's
 * pre-invoke hook, then to the action class, then to the module's return handler. The fields
 * returnJSON, executorData, moduleActionExectuor and entityId are set by execute and read again by
 * the failure callback, so failures are reported through the same module handler with the same
 * data. Any input file is deleted once execute ends, whether or not it threw.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalActionJobExecutor extends SDPJobExecutorImpl {
	
	Logger logger = Logger.getLogger(ExternalActionJobExecutor.class.getName());
	
	public ExternalActionJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
		logger.log(Level.INFO, "Constructor called for job Id: "+this.jobInfoObject.getJobId());
	}

	/**
	 * State shared between execute and the timeout and failure callbacks of this job; returnJSON
	 * starts empty so the callbacks can add keys even when the action never ran.
	 */
	JSONObject returnJSON = new JSONObject();
	ExecutorData executorData = null;
	ActionExecutor moduleActionExectuor = null;
	Long entityId = null;
	
	@Override
	public void execute() throws Exception {
		try
		{
		logger.log(Level.INFO, "Started processing job: "+jobInfoObject.getJobId());
		JobInput jobInput = jobInfoObject.getJobInput();
		
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		 logger.log(Level.FINE, "execute:::jobInput: "+jobInput+"; jobInputObjectStore: "+jobInputObjectStore);
		
		 // optLong gives 0 when ENTITY_ID is missing or not numeric, so entityId is then 0 rather
		 // than null.
		 entityId = jobInputJSONObject.optLong("ENTITY_ID");
			
		String executorModule = jobInputJSONObject.optString("EXECUTOR_MODULE");
		
		String executorClass = jobInputJSONObject.optString("executorClass");
		
		HashMap additionalProps = new HashMap();
		JSONObject entityJSONObject;
		JSONObject diffJSONObject;

		// The file holds either an INPUT_DATA wrapper with entity_data and entity_diff_data, or
		// request and diff at its top level; optJSONObject returns null for a missing or
		// non-object key, so either object can reach ExecutorData as null.
		if(jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")) {
            
            JSONObject completeJSONObject = loadFileAsJSONObject(jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH"));
            if(completeJSONObject.has("INPUT_DATA")) {
            	JSONObject inputJSON =completeJSONObject.optJSONObject("INPUT_DATA");
            	entityJSONObject = inputJSON.optJSONObject("entity_data");
            	diffJSONObject = inputJSON.optJSONObject("entity_diff_data");
            	
            }else {
            	 entityJSONObject = completeJSONObject.optJSONObject("request"); 
            	 diffJSONObject =completeJSONObject.optJSONObject("diff");
            }
            additionalProps.put("COMPLETE_JSON_FILE_PATH", jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH"));
		}
		
		else {
			 entityJSONObject = jobInputJSONObject.optJSONObject("data");
			 diffJSONObject =jobInputJSONObject.optJSONObject("diff");
		}
		
		additionalProps.put("isFromAutoIntegration", "true");
		
		// scriptName is set only when EXECUTORTYPE matches script in any letter case, and then
		// holds the executorClass value.
		if("script".equalsIgnoreCase(jobInputJSONObject.optString("EXECUTORTYPE"))){
		 additionalProps.put("scriptName", executorClass);	
		}
		
		additionalProps.put("actionName", jobInputJSONObject.optString("actionName"));
		additionalProps.put("LOGIN_NAME", jobInputJSONObject.optString("LOGIN_NAME"));
		additionalProps.put("LOGGEDIN_USER_NAME", jobInputJSONObject.optString("LOGGEDIN_USER_NAME"));
		additionalProps.put("EXECUTOR_MODULE", jobInputJSONObject.optString("EXECUTOR_MODULE"));
		// is_empty_crit is copied only when present, so an absent flag stays distinct from an
		// explicit false.
		if(jobInputJSONObject.has("is_empty_crit"))
		{
		additionalProps.put("is_empty_crit", jobInputJSONObject.optBoolean("is_empty_crit"));
		}
		
		// The module executor is resolved first because its pre-invoke hook must see the
		// ExecutorData before the action runs and its return handler receives the action's result
		// after.
		moduleActionExectuor = ActionExecutionUtil.getInstance().getModuleActionExecutor(executorModule);
		
		executorData=new ExecutorData(additionalProps, entityJSONObject, diffJSONObject, null);
	
		moduleActionExectuor.handlePreInvokeAction(entityId, executorData);
		
		ActionInterface actionInfClass  = ActionExecutionUtil.getInstance().getActionInterface(jobInputJSONObject.optString("invokeClass"));
		returnJSON = actionInfClass.execute(executorData);

		logger.log(Level.INFO, ":::returnJSON: "+returnJSON);
		
		// The action may return null, and then the return handler is skipped.
		if(returnJSON!=null)
		{
		moduleActionExectuor.handleReturnOperation(entityId, returnJSON, executorData);
		}
		
		logger.log(Level.INFO, "Execution successfully completed for JobId: "+jobInfoObject.getJobId());
		
		}catch(Exception e) {
			// Rethrown after printing so the caller still receives the failure.
			e.printStackTrace();
			throw e;
		}finally{
			//deleting file
			try {
				// The job input is read again because the try block's locals are out of scope
				// here; deletion errors are only printed, so they never replace an exception from
				// execute.
				JobInput jobInput = jobInfoObject.getJobInput();
				JSONObject jobInputJSONObject = jobInput.toJSONObject();
				if(jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")) 
		        {
		               String jsonFilePathToDelete = jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH");
		               logger.log(Level.FINE, "COMPLETE_JSON_FILE_PATH jsonFilePathToDelete: "+jsonFilePathToDelete);
		               File file = new File(jsonFilePathToDelete);
		               file.delete();
		        }
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: "+jobInfoObject.getJobId());
		// If onJobExecutionFailure runs later for this job, it finds this message already set and
		// keeps it instead of the exception's text.
		returnJSON.put("message", "JobExecution Failed in ExternalActionJobExecutor due to time out:"+toe);
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: "+jobInfoObject.getJobId()+"; returnJSON: "+returnJSON);
		super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		 logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: "+jobInfoObject.getJobId()+"; returnJSON.optString(message):"+returnJSON.optString("message"));
		try {
			
			// result is always set to failure, but message is filled from the exception only when
			// none is present, since optString gives empty text for a missing key.
			returnJSON.put("result", "failure");
			if("".equals(returnJSON.optString("message")))
			{ 
			String sdp_home = SDDataManager.getInstance().getRootDir();
			String message = e.getMessage();
			// For example, with a root directory of /opt/app, a message naming /opt/app/logs gets
			// SDP_HOME and a separator in place of /opt/app.
			if (message != null && sdp_home != null) {
				// hide the installation directory from the reported message
				message = message.replace(sdp_home, "SDP_HOME"+File.separator);
			}
			
			returnJSON.put("message", message);
			}
		
		logger.log(Level.SEVERE, "returnJSON on onJobExecutionFailure for JobId:: "+jobInfoObject.getJobId()+" is "+returnJSON);
		// moduleActionExectuor is still null when execute failed before the module lookup, and
		// then no return handling happens.
		if (moduleActionExectuor != null) {
			moduleActionExectuor.handleReturnOperation(entityId, returnJSON, executorData);
		}
		}catch (JSONException e1) {
			logger.log(Level.SEVERE, "onJobExecutionFailure-Error in adding error info. Check the stacktrace in log file for JobId:::: "+jobInfoObject.getJobId());
			e1.printStackTrace();
		}
		super.onJobExecutionFailure(e);
	}
	
	/**
	 * Reads the whole file into one string with the platform default charset and parses it as a
	 * JSON object; a missing file, read error or malformed JSON is printed and rethrown, and the
	 * stream is closed in every case.
	 */
	private JSONObject loadFileAsJSONObject(String filePathToLoadAsJSONObject) throws JSONException, IOException {

        File f = new File(filePathToLoadAsJSONObject);

        FileInputStream fis = null;
        JSONObject jsonObject = null;

        try {

            fis = new FileInputStream(f);

            jsonObject = new JSONObject(IOUtils.toString(fis));
            logger.log(Level.INFO, "loadFileAsJSONObject: filePathToLoadAsJSONObject:"+filePathToLoadAsJSONObject);
          

        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            throw fnf;
        } catch (JSONException je) {
            je.printStackTrace();
            throw je;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {

            if( null != fis ) {                
                fis.close();
            }

        }

        return jsonObject;
    }
}
