/*
 * Enriches survey JSON after the base transform. For GET and UPDATE it swaps each question
 * reference for the full question, fetched through an internal GET and given static properties. It
 * also expands the stored query into display criteria, with type 4 taking a separate path, and
 * formats last_survey_time in the user's time format. For any operation it adds the status
 * internal name and an i18n label for Closed or Resolved. When result notification is enabled it
 * also builds a comma-separated list of recipients.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

		logger.log(Level.FINE, "transformEntityJSON - entityJSON::{0}", entityJSON);
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		if (req.operation == EntityOperation.GET || req.operation == EntityOperation.UPDATE) {
			if (entityJSON.has("survey_question")) {
				JSONArray surveyQuestion = entityJSON.getJSONArray("survey_question");
				JSONArray surveyQuestionFinal = new JSONArray();
				// Makes one internal GET per question, so the rebuilt array keeps the input order;
				// each fetched ques_type selects its static properties.
				for (int iter = 0; iter < surveyQuestion.length(); iter++) {
					APIRequest getSurveyQuestion = SDPAPIUtil.invokeGetAPI("survey_question", surveyQuestion.getJSONObject(iter).getLong("ques_id"), null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
					JSONObject surveyQuestionJSON = (JSONObject) getSurveyQuestion.er.getData();
					JSONObject properties = SurveyUtil.getInstance().getStaticProps(surveyQuestionJSON.getString("ques_type"), 1);
					surveyQuestionJSON.put("properties", properties);
					surveyQuestionFinal.put(surveyQuestionJSON);

				}
				entityJSON.put("survey_question", surveyQuestionFinal);
			}
			// Both query_id and type_id must be present and non-null before criteria are expanded.
			if(entityJSON.has("query_id") && !entityJSON.isNull("query_id") && (entityJSON.has("type_id") && ! entityJSON.isNull("type_id"))){
				// Type 4 takes periodic criteria, a user-group list view and a submission type
				// string; it reads submission_type as well.
				if(entityJSON.getLong("type_id") == 4)
				{
					entityJSON.put("criteria_general",SurveyUtil.getInstance().getPeriodicCriteria(entityJSON.getLong("query_id")));
					entityJSON.put("criteria_list_view",SurveyUtil.getInstance().getUserGroupsList(entityJSON.getLong("query_id")));
					entityJSON.put("submission_type_str",SurveyUtil.getInstance().getSubmissiontype(entityJSON.getLong("submission_type")));
				}
				else
				{
					// Other types take ticket criteria, and the list view is decomposed from the
					// criteria of the stored select query for query_id.
					entityJSON.put("criteria",SurveyUtil.getInstance().createTicketCriteria(entityJSON.getLong("query_id")));
					Criteria crit = QueryUtil.getSelectQuery(entityJSON.getLong("query_id")).getCriteria();
					entityJSON.put("criteria_list_view",SurveyUtil.getInstance().decomposeCriteria(crit).toString());
				}

			}
			if(entityJSON.has("last_survey_time") && !entityJSON.isNull("last_survey_time") ) {
				// The value member of last_survey_time is formatted as a millisecond timestamp
				// using the current user's time format.
				SimpleDateFormat dateFomat = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
				entityJSON.put("last_survey_time_formatted", dateFomat.format(entityJSON.getJSONObject("last_survey_time").getLong("value")));
			}
		}
		if (entityJSON.has("module_status") && !entityJSON.isNull("module_status") ) {
			JSONObject status = entityJSON.getJSONObject("module_status");
			// Matching is case-insensitive, so "closed" and "CLOSED" both get the closed label;
			// other statuses get no status_i18n.
			String statusName = SDUtil.getStatusInternalName(status.getLong("id"), "");
			status.put("internal_name", statusName);
			entityJSON.put("module_status", status);
			if ("Closed".equalsIgnoreCase(statusName)) {
				entityJSON.put("status_i18n", SDPAPIUtil.getI18NString("survey.request.closed"));
			}
			else if ("Resolved".equalsIgnoreCase(statusName)) {
				entityJSON.put("status_i18n", SDPAPIUtil.getI18NString("survey.request.resolved"));
			}
		}
		if(entityJSON.has("result_notification_enabled") && entityJSON.getBoolean("result_notification_enabled")) {
			StringBuilder sb = new StringBuilder();
			JSONObject resultNotifyJSON = entityJSON.getJSONObject("result_notification_option");

			if(resultNotifyJSON.has("ticketowner") && resultNotifyJSON.getBoolean("ticketowner"))
			{
				sb.append(SDPAPIUtil.getI18NString("admin.survey.result.notification.ticketowner"));
			}
			if(resultNotifyJSON.has("reportingto") && resultNotifyJSON.getBoolean("reportingto"))
			{
				// A comma is added only when text already exists, so ticketowner plus technician
				// gives "label,name" with no leading comma.
				if(! sb.toString().equals(""))
				{
					sb.append(",");
				}
				sb.append(SDPAPIUtil.getI18NString("admin.survey.result.notification.reportingTo"));

			}
			if(resultNotifyJSON.has("technician") && resultNotifyJSON.getBoolean("technician"))
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SurveyToTechMapping"));
				selectQuery.addSelectColumn(Column.getColumn("SurveyToTechMapping","ID"));
				selectQuery.addSelectColumn(Column.getColumn("SurveyToTechMapping","TECH_ID"));
				Criteria surveyCrit = new Criteria( Column.getColumn("SurveyToTechMapping","SURVEY_ID"),entityJSON.getLong("survey_id"),QueryConstants.EQUAL);
				// Reads mappings for this survey id; one technician name is appended, from the row
				// getRow returns, even if several rows match.
				DataObject surveyTechMapDO = DataAccessUtil.getInstance().get("SurveyToTechMapping",surveyCrit);

				if(surveyTechMapDO != null && !surveyTechMapDO.isEmpty())
				{
					Row surveyTechMapRow = surveyTechMapDO.getRow("SurveyToTechMapping");

					if(!sb.toString().equals(""))
					{
						sb.append(",");
					}
					sb.append(ServiceDeskUtil.getInstance().getUserName(surveyTechMapRow.getLong("TECH_ID")));
				}
			}

			// Ends up empty when notification is enabled but no recipient flag is true.
			entityJSON.put("result_notify_value",sb.toString());
		}
	}
}
