/*
 * Builds search vectors for solutions as a scheduled task, either for one solution or for all of
 * them, chosen by the schedule name found in the task input. executeTask reads that name through
 * getScheduleName. A name with an underscore goes to vectorizeEach with the solution id taken from
 * after the first underscore, and any other non-empty name goes to vectorizeAll. vectorizeEach
 * fetches the solution through the API, joins its keywords, title and HTML-stripped description,
 * and passes that text with the solution's helpdesk id to VectorSolutionSearch. Each vectorize
 * method catches and logs every Throwable itself.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.nlp.signatureremoval.HTMLParser;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaSolVecSearchTask implements Task{

    private final Logger logger = Logger.getLogger(ZiaSolVecSearchTask.class.getName());

    public ZiaSolVecSearchTask() {
        logger.log(Level.INFO, "ZiaSolVecSearchTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    /**
     * Executes the task
     * @param context TaskContext
     */
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "ZiaSolVecSearchTask ---> executeTask() called ... ");
        String scheduleName = getScheduleName(context);
        // An empty name also comes back when the schedule row could not be read, so a failed
        // lookup ends the run here.
        if(scheduleName.isEmpty()) {
            logger.log(Level.WARNING, "ZIA:: Schedule name is empty, cannot proceed with vectorization");
            return;
        }
        else if(scheduleName.contains("_")) {
            // The second part of the split must be a numeric id, or parseLong throws outside any
            // try block; for example "SOLVEC_1001" splits into "SOLVEC" and "1001" and vectorizes
            // solution 1001.
            Long solutionId = Long.parseLong(scheduleName.split("_")[1]);
            vectorizeEach(solutionId);
        }

        else {
            //all solutions
            vectorizeAll();
        }

    }

    /**
     * Returns "" instead of propagating a lookup exception, so executeTask's isEmpty check also
     * covers a failed read of the task input.
     */
    private String getScheduleName(TaskContext context) {
        String scheduleName = "";
        try {
            DataObject taskDO = context.getTaskInputDO();
            Row scheduleRow = taskDO.getRow("Schedule");
            scheduleName = scheduleRow.getString("SCHEDULE_NAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ZIA:: Exception occurred while fetching schedule name", e);
        }
        return scheduleName;
    }

    private void vectorizeAll() {
        try {
            logger.log(Level.INFO, "ZIA:: Constructing vectors for Solution module ...");
            VectorSolutionSearch.getInstance().constructSolutionVectors();
            logger.log(Level.INFO, "ZIA:: Vector construction completed");
        }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "ZIA:: Exception occurred while trying to vectorize all solutions", t);
        }
    }

    private void vectorizeEach(Long solutionId) {
        try {
            logger.log(Level.INFO, "ZIA:: Going to construct vector for solution id: "+solutionId);
            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("solution", solutionId, null, null, true, false, false, null);
            long status_code;
            // The response_status may come back as an array or as a single object; for an array
            // only the first entry's status_code is used.
            Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
            if (statusObj instanceof JSONArray) {
                status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
            } else {
                status_code = ((JSONObject) statusObj).getLong("status_code");
            }
            JSONObject apiResponse = apiRequest.er.getResultJSON(EntityOperation.GET);
            // Only a status code of 2000 leads to vectorization; any other code logs a warning and
            // skips the solution.
            if(status_code == 2000) {
                JSONObject solutionObj = apiResponse.getJSONObject("solution");
                String title="";
                String description="";
                String keywords="";
                if(solutionObj.has("title")){
                    title = solutionObj.getString("title");
                }
                if(solutionObj.has("description")){
                    description = solutionObj.getString("description");
                    // If HTML parsing fails, the raw description with its markup is still
                    // vectorized.
                    try {
                        description = HTMLParser.parseHTML(description);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "ZIA:: Could not parse HTML so moving with un-parsed description", e);
                    }
                }
                if(solutionObj.has("keywords")){
                    // An explicit JSON null is mapped to "" because getString would throw on a
                    // non-string value.
                    keywords = solutionObj.get("keywords").equals(JSONObject.NULL) ? "" : solutionObj.getString("keywords");
                }
                // With empty keywords, title "VPN" and description "Reset", this gives " VPN
                // Reset", which trim turns into "VPN Reset" before it is sent.
                String toBeVectorized = keywords + " " + title + " " + description;
                Long helpdeskId=MDHSettings.getInstance().getHelpdeskId(solutionId);
                // The solution id goes in as a string with operation "ADD", and the helpdesk id is
                // looked up from the solution id.
                VectorSolutionSearch.getInstance().modifySolutionVectorUsingChunks(String.valueOf(solutionId), "ADD", toBeVectorized.trim(),helpdeskId);
                logger.log(Level.INFO, "ZIA:: Vector construction completed");
            }
            else {
                logger.log(Level.WARNING, "ZIA:: Could not fetch solution details for id: "+solutionId+". Hence skipping vectorization.");
            }
        }
        catch(Throwable t) {
            logger.log(Level.SEVERE, "ZIA:: Exception occurred while trying to vectorize the solution id: " + solutionId, t);
        }
    }

    /**
     * Stops the task
     */
    public void stopTask() {
        logger.log(Level.INFO, "ZiaSolVecSearchTask ---> stopTask() called ... ");
    }

}
