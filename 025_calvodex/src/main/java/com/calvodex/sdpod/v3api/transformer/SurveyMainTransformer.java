/*
 * Expands survey records for API responses after the inherited transformation. For get and update
 * requests it replaces each survey question reference with the full question, fetched through a
 * nested get call, plus static properties for its type. It then adds criteria fields derived from
 * the stored query and formats the last survey time for the current user. For any operation it
 * tags the module status with its internal name and, for closed or resolved statuses, a localized
 * label.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyMainTransformer extends EntityTransformer {
	private static Logger logger = Logger.getLogger(SurveyMainTransformer.class.getName());

    public SurveyMainTransformer(Entity entity) {
        super(entity);
    }

	@Override
    public void transformEntityJSON(EntityBeanObject entityJSON, final ListInfo listInfo, final Map additionalInfo, final NavigationInfo navInfo) throws Exception {
		logger.log(Level.FINE,"transformEntityJSON - entityJSON::{0}",entityJSON);
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();

        // Other operations skip the question, criteria and time steps and go straight to the
        // module status step.
        if(req.operation == EntityOperation.GET || req.operation == EntityOperation.UPDATE){
			if(entityJSON.has("survey_question")){
				JSONArray surveyQuestion = entityJSON.getJSONArray("survey_question");
				// A fresh array is filled and swapped in at the end, so the reference list is
				// replaced rather than edited; each reference supplies only its ques_id, and one
				// nested get call is made per question.
				JSONArray surveyQuestionFinal = new JSONArray();
				for(int iter=0 ; iter < surveyQuestion.length(); iter++){
					
					APIRequest getSurveyQuestion = SDPAPIUtil.invokeGetAPI("survey_question", surveyQuestion.getJSONObject(iter).getLong("ques_id"), null, null, false, false, false, null);
					JSONObject surveyQuestionJSON = (JSONObject)getSurveyQuestion.er.getData();
					JSONObject properties = SurveyUtil.getInstance().getStaticProps(surveyQuestionJSON.getString("ques_type"), 1);
					surveyQuestionJSON.put("properties", properties);
					surveyQuestionFinal.put(surveyQuestionJSON);
				}
				entityJSON.put("survey_question", surveyQuestionFinal);

			}
			
			// Both query_id and type_id must be present and non-null. type_id 4 takes the periodic
			// branch, which also reads submission_type and so needs it present. Any other type
			// builds ticket criteria and a list-view rendering from the stored select query.
			if(entityJSON.has("query_id") && !entityJSON.isNull("query_id") && entityJSON.has("type_id") && !entityJSON. isNull("type_id")){
				if(entityJSON.getLong("type_id") == 4l){
					entityJSON.put("criteria_general", SurveyUtil.getInstance().getPeriodicCriteria(entityJSON.getLong("query_id")));
					entityJSON.put("criteria_list_view", SurveyUtil.getInstance().getUserGroupsList(entityJSON.getLong("query_id")));
					entityJSON.put("submission_type_str", SurveyUtil.getInstance().getSubmissiontype(entityJSON.getLong("submission_type")));
				
				}
				else{
					entityJSON.put("criteria", SurveyUtil.getInstance().createTicketCriteria(entityJSON.getLong("query_id")));
					Criteria crit = QueryUtil.getSelectQuery(entityJSON.getLong("query_id")).getCriteria();
					entityJSON.put("criteria_list_view", SurveyUtil.getInstance().decomposeCriteria(crit).toString());
				}
			}
			
			// last_survey_time is read as an object whose value field holds epoch milliseconds,
			// which SimpleDateFormat formats in the current user's time format.
			if(entityJSON.has("last_survey_time") && !entityJSON.isNull("last_survey_time")){
				ServiceDeskUtil serviceDeskUtil=ServiceDeskUtil.getInstance(); 
				SimpleDateFormat dateFomat = new SimpleDateFormat(serviceDeskUtil.getTimeFormatForUser(serviceDeskUtil.getUserId()));
				
				entityJSON.put("last_survey_time_formatted", dateFomat.format(entityJSON.getJSONObject("last_survey_time").getLong("value")));
			}
			
			
		}
		// Closed and Resolved are matched ignoring case; any other internal name leaves
		// status_i18n unset. The status object is modified in place and put back under the same
		// key.
		if(entityJSON.has("module_status") && !entityJSON.isNull("module_status")){
			JSONObject status = entityJSON.getJSONObject("module_status");
			String statusName = SDUtil.getStatusInternalName(status.getLong("id"), "");
			status.put("internal_name", statusName);
			entityJSON.put("module_status", status);
			if("Closed".equalsIgnoreCase(statusName)){
				entityJSON.put("status_i18n", SDPAPIUtil.getI18NString("survey.request.closed"));
			}
			else if("Resolved".equalsIgnoreCase(statusName)){
				entityJSON.put("status_i18n", SDPAPIUtil.getI18NString("survey.request.resolved"));

			}
		}
    }
}
