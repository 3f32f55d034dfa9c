package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs from a schedule whose name picks the work. An empty name does nothing, a name containing
 * "_" vectorizes one solution, and any other name rebuilds vectors for all solutions.
 */
public class ZiaSolVecSearchTask implements Task{
    
    private final Logger logger=Logger.getLogger(ZiaSolVecSearchTask.class.getName());
    
    public ZiaSolVecSearchTask(){
        logger.log(Level.INFO,"ZiaSolVecSearchTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }
    
    @Override
    public void executeTask(TaskContext tc) {
        logger.log(Level.INFO,"ZiaSolVecSearchTask ---> executeTask() called ... ");
        String scheduleName = getScheduleName(tc);
        
        // getScheduleName returns "" when the lookup throws, so an empty name also covers a failed
        // read of the task input.
        if(scheduleName.isEmpty()) {
            logger.log(Level.WARNING,"ZIA:: Schedule name is empty, cannot proceed with vectorization");
        }
        else if(scheduleName.contains("_")) { //solution id is appended to the targeted schedule
            // The id is the text after the first "_", e.g. "ZiaSolVecSearchTask_42" gives 42. A
            // non-numeric suffix throws NumberFormatException out of executeTask.
            Long solutionId = Long.parseLong(scheduleName.split("_")[1]);
            vectorizeEach(solutionId);
        }
        else {
            vectorizeAll();
        }
    }
    
    private String getScheduleName(TaskContext tc) {
        String scheduleName = "";
        try{
            DataObject taskDO = tc.getTaskInputDO();
            Row r = taskDO.getRow("Schedule");
            scheduleName = r.getString("SCHEDULE_NAME");
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"ZIA:: Exception occurred while fetching schedule name",e);
        }
        return scheduleName;
    }
    
    /**
     * Failures are logged and not rethrown, so the task ends normally either way.
     */
    private void vectorizeAll() {
        try{
            logger.log(Level.INFO,"ZIA:: Constructing vectors for Solution module ...");
            com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch.getInstance().constructSolutionVectors();
            logger.log(Level.INFO,"ZIA:: Vector construction completed");
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"ZIA:: Exception occurred while trying to vectorize all solutions",e);
        }
    }
    
    //builds the vector for a single solution
    private void vectorizeEach(Long solutionId) {
		try {
			logger.log(Level.INFO, "ZIA:: Going to construct vector for solution id: " + solutionId);

			//fetch data
			APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("solution", solutionId, null, null, true, false, false, null);
			JSONObject solutionObj = null;
			/*response_status can be either an array or a single object.
			 */
			Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
			long status_code;
			if (statusObj instanceof JSONArray) {
				status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
			} else {
				status_code = ((JSONObject) statusObj).getLong("status_code");
			}
			JSONObject apiResponse = apiRequest.er.getResultJSON(EntityOperation.GET);

			// Only status 2000 proceeds. Any other code logs and skips this solution without
			// changing its vector.
			if (status_code == 2000L) {
				solutionObj = apiResponse.getJSONObject("solution");
			} else {
				logger.log(Level.WARNING, "ZIA:: Could not fetch solution details for id: " + solutionId + ". Hence skipping vectorization.");
				return;
			}

			//solution detail retrieved. Construct vector text.
            String title = "", description = "", keywords = "";
            if(solutionObj.has("title")) {
                title = solutionObj.getString("title");
            }
            if(solutionObj.has("description")) {
                description = solutionObj.getString("description");
                try{
                    // If HTML parsing fails, the raw description is vectorized instead.
                    description = com.zlabs.ml.nlp.signatureremoval.HTMLParser.parseHTML(description);
                }
                catch(Exception e){
                    logger.log(Level.INFO,"ZIA:: Could not parse HTML so moving with un-parsed description",e);
                }
            }
            if(solutionObj.has("keywords")) {
                // An explicit JSON null counts as no keywords.
                keywords = solutionObj.get("keywords").equals(JSONObject.NULL)?"":solutionObj.getString("keywords");
            }
            // Missing fields stay "", which leaves extra spaces that the trim below removes. For
            // example, title "VPN" alone gives " VPN ", which is sent as "VPN".
            String toBeVectorized = keywords + " " + title + " " + description;
			Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(solutionId);
			com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch.getInstance()
					.modifySolutionVectorUsingChunks(String.valueOf(solutionId), "ADD", toBeVectorized.trim(), helpdeskId);
			logger.log(Level.INFO, "ZIA:: Vector construction completed");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ZIA:: Exception occurred while trying to vectorize the solution id: " + solutionId, e);
		}	
    }
    
    /**
     * Only logs. A vectorization already running is not interrupted.
     */
    @Override
    public void stopTask() {
        logger.log(Level.INFO,"ZiaSolVecSearchTask ---> stopTask() called ... ");
    }
}
