package com.calvodex.servicedesk.survey.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds survey response queries, turns their results into report and listing JSON, and records
 * skipped responses.
 */
public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
	private HdServiceDeskUtil sdUtil;
	private SDResourceBundle bnd;
	private Map<Long, Map<Long, Integer>> countMap = new HashMap<>();

	/**
	 * Returns false only when the response does not exist or already has a RESPONSETIME; otherwise
	 * it stamps the response as skipped and returns true.
	 */
	public boolean skipUserResponse(Long respId, Long userId){
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
			query.addSelectColumn(new Column("Survey_Response_Main", "*"));
			query.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
			Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
			query.addJoin(joinMap);
			
			Criteria c1 = new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), respId, 0);
			query.setCriteria(c1);
			DataObject respDO = DataAccessUtil.getInstance().get(query);
			logger.log(Level.INFO,"skipDO: "+respDO);
			Row respRow = respDO.getRow("Survey_Response_Main");
			// An answered or already skipped response is left untouched, so a second skip cannot
			// overwrite its time or result.
			if(respRow==null || respRow.get("RESPONSETIME")!=null){
				return false;
			}
			Row mapRow = respDO.getRow("SurveyResponseRequestMapping");
			
			// When no user is given, the skip is attributed to the user from getWorkOrderOBOID for
			// the mapped request; without a mapping, USERID is stored as null.
			userId = userId==null && mapRow!=null ? WorkOrderUtil.getInstance().getWorkOrderOBOID((Long)mapRow.get("WORKORDERID")) : userId;
			respRow.set("USERID", userId);
			respRow.set("RESPONSETIME", Long.valueOf(System.currentTimeMillis()));
			// RESULT 0 keeps a skip out of every band and out of the average in
			// getSatisfactionLevel, and type 3 is counted only as skipped in getSummaryDetails.
			respRow.set("RESULT", Integer.valueOf(0));
			respRow.set("RESPONSETYPE", Integer.valueOf(3));
			respDO.updateRow(respRow);
			ResourcesUtil.getInstance().update(respDO);
			
			// The work order status is updated only after the response row has been saved, and
			// only when the response is linked to a request.
			if(mapRow!=null){
				Long woID = (Long)mapRow.get("WORKORDERID");
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 3, woID.longValue());	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Averages score/max over answers with a numeric value, as a whole percent. Answers 4 of 5 and
	 * 1 of 2 give 0.8 + 0.5 = 1.3, then 130 / 2 = 65.
	 */
	private int calculateResponseResult(Long surveyID, JSONArray ansArr) throws Exception{
		logger.log(Level.INFO, "inside calculateResponseResult");
		DataObject surveyDO = getSurveyDO(surveyID, "default");
		double satisfaction = 0;
		int i=0;
		int j=0;
		for(i=0;i<ansArr.length();i++){
			double score=0;
			double max_score=0;
			String type = ansArr.optJSONObject(i).optString("type");
			Long quesID = ansArr.optJSONObject(i).optLong("question_id");
			logger.log(Level.INFO, "quesID is"+quesID);
			score = ansArr.optJSONObject(i).optDouble("value");
			// Answers whose value is missing or not numeric are left out of both the sum and the
			// divisor.
			if(Double.isNaN(score)){
				j++;
				continue;
			}
			max_score = getMaxValue(surveyDO, quesID, type);
			logger.log(Level.INFO, "max_score is"+max_score);
			logger.log(Level.INFO, "score is"+score);
			satisfaction += (score/max_score);
			logger.log(Level.INFO, "satisfaction is"+satisfaction);
		}
		int multiplier = i-j;
		if(multiplier==0){
			// No scorable answers gives 0.
			return 0;
		}else{
		// The cast truncates before the integer division, so fractions are dropped twice.
		return (int)(satisfaction*100)/multiplier;
		}
	}
	
	/**
	 * Radio and binaryValue questions take the largest option MULTIPLIER, and Rating and
	 * starRating take MAX_VAL. Any other type, or a radio question with no options, gives 0.
	 */
	private int getMaxValue(DataObject surveyDO, Long quesID, String type) throws Exception{
		
		int val = 0;
		if(type.equals("Radio") || type.equals("binaryValue")){
			
			Iterator itr = surveyDO.getRows("Survey_Radio_Option",new Criteria(new Column("Survey_Radio_Option", "QUESID"), quesID, 0));
			int maxval = 0;
			int tempVal=0;
			
			while(itr.hasNext()){
				Row radioRow = (Row) itr.next();
			    tempVal = (Integer) radioRow.get("MULTIPLIER");
			    // The first option is always taken, even when its multiplier is negative.
			    if(maxval == 0 || maxval<tempVal){
			    	
			    	maxval = tempVal;
			    }
		     
		   }
			val = maxval;
		}
		else if(type.equals("Rating") || type.equals("starRating")){
			Row ratingRow = surveyDO.getRow("Survey_Rating_Option",new Criteria(new Column("Survey_Rating_Option", "QUESID"), quesID, 0));
			val = (Integer) ratingRow.get("MAX_VAL"); 
		} 
		return val;
		
	}
	
    /**
     * type, fromDate and toDate are unboxed, so they must not be null. Pass 0 to leave a date or
     * satisfaction bound open. A type outside 1 to 4 applies no type filter.
     */
    public SelectQuery selectResponses(Long type, Long[] surveyIDS, Long fromDate, Long toDate, Long[] queueIDS, Long[] technicianIDS, int low_satisfaction, int high_satisfaction) throws Exception {
    	SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
		sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
		sq.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "*"));
		Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
		sq.addJoin(joinMap);
		sq.addSelectColumn(Column.getColumn("Survey_Response_Comment", "*"));
		Join join0 = new Join("Survey_Response_Main", "Survey_Response_Comment", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, 1); 
		sq.addJoin(join0);
        Criteria c1 = new Criteria(new Column("Survey_Response_Main", "RESULT"), null, 1);
        if(type < 5 && type > 0){
        	// Type 3 matches TYPEID 1 or 2 rather than TYPEID 3.
        	if(type == 3){
        		c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), new Long[]{Long.valueOf(1L), Long.valueOf(2L)}, 8));
        	}
        	else{
        		c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), type, 0));
        	}
        }
        if(surveyIDS != null){
        	c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "SURVEYID"), surveyIDS, 8));
		}
		if(fromDate>0){
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), fromDate, 4));
		}
		if(toDate>0){
			// extend to the end of the given day
			toDate = toDate+86399000l;
			// 86,399,000 ms is one second short of a day, so a toDate at midnight reaches 23:59:59
			// of that day.
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), toDate, 6));
		}
		// The queue and technician filters each need their own join from the request mapping
		// before their criteria can refer to those tables.
		if(queueIDS != null){
			sq.addSelectColumn(new Column("WorkOrder_Queue","WORKORDERID"));
			sq.addSelectColumn(new Column("WorkOrder_Queue","QUEUEID"));
			 Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },1);
		     sq.addJoin(join1);
			c1 = c1.and(new Criteria(new Column("WorkOrder_Queue", "QUEUEID"), queueIDS, 8));
		}if(technicianIDS != null){
			sq.addSelectColumn(new Column("WorkOrderStates","OWNERID"));
			sq.addSelectColumn(new Column("WorkOrderStates","WORKORDERID"));
			Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },1);
			sq.addJoin(join1);
			c1 = c1.and(new Criteria(new Column("WorkOrderStates", "OWNERID"), technicianIDS, 8));
		}if(low_satisfaction>0){
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), Integer.valueOf(low_satisfaction), 4));
		}if(high_satisfaction>0){
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), Integer.valueOf(high_satisfaction), 6));
		}
		sq.setCriteria(c1);
		// Sorting by RESPONSEID gives the pages in getSurveyResponses a consistent order.
		SortColumn asc = new SortColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"), true);
		sq.addSortColumn(asc);
		return sq;
    }

    public JSONObject getReportChart(SelectQuery sq) throws Exception {

        JSONObject responseObj = new JSONObject();

        // Both the summary and the satisfaction levels are built from this single fetch.
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "responseDO is "+responseDO.toString());

        responseObj.put("summary", getSummaryDetails(responseDO));
        responseObj.put("satisfaction_level", getSatisfactionLevel(responseDO));
        
        return responseObj;
    }

	public JSONObject getSurveyResponses(SelectQuery sq, int limit, int offset) throws Exception {

		JSONObject responseObj = new JSONObject();
		String reportType = "userBased";
		
		// The criteria and range are set on the caller's query, so a reused sq keeps this filter
		// and paging.
		Criteria crit = sq.getCriteria();
		// leave out skipped responses
		crit=crit.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETYPE"), Integer.valueOf(3), 1));
		sq.setCriteria(crit);
		
		// offset counts from 0 here, so offset 20 with limit 10 asks for rows 21 to 30.
		Range range = new Range(offset + 1, limit);
		sq.setRange(range);
		DataObject responseDO = DataAccessUtil.getInstance().get(sq);
		if(reportType.equals("userBased")){
			JSONArray responseArr = getResponseList(responseDO);
			responseObj.put("responses", responseArr);
		}
		return responseObj;
	}
	
	
	public JSONArray getQuestionsReport(DataObject responseDO) throws Exception{
		
		JSONArray ques_list = new JSONArray();
		Iterator itr = responseDO.getRows("Survey_Question");
		while(itr.hasNext()){
			Row quesRow = (Row) itr.next();
			Long quesID = (Long) quesRow.get("QUESID");
			String ques_text = (String)quesRow.get("QUESTEXT");
			String ques_type = (String)quesRow.get("QUESTYPE");
			
			JSONObject response_aggregate = new JSONObject();
			response_aggregate.put("question_id",quesID );
			response_aggregate.put("question_text",ques_text);
			response_aggregate.put("question_type", ques_type);
			Criteria c1 = new Criteria(new Column("Survey_Response_Answer", "QUESID"), quesID, 0);
			Iterator itr2 = responseDO.getRows("Survey_Response_Answer", c1);
			if(ques_type.equals("Rating")){
				int count = 0;
				int total_rating = 0;
				Row ratingRow = responseDO.getRow("Survey_Rating_Option",new Criteria(new Column("Survey_Rating_Option", "QUESID"), quesID, 0));
				int max_val = (Integer) ratingRow.get("MAX_VAL");
			    while(itr2.hasNext()){
			    	Row ansRow = (Row) itr2.next();
			    	int rating = (Integer)ansRow.get("VALUE");
			        total_rating += rating ; 
			        count++;
			    }
			    // Ratings 4 and 5 on a scale of 5 give 900 / 10 = 90.
			    response_aggregate.put("aggregate", (total_rating*100)/(count*max_val));
				}
			if(ques_type.equals("Radio")){
				int max_val = 0;
				int total_val = 0;
				int total_count = 0;
				// Answer VALUE holds the chosen OPTIONID. The counts are keyed by its string form
				// so they can be looked up per option below.
				Map countMap = new HashMap();
				JSONArray optArray = new JSONArray();
				while(itr2.hasNext()){
					Row ansRow = (Row) itr2.next();
			    	Long optionNo = (Long)ansRow.get("VALUE");
			    	int count = 0;
			    	if(countMap.containsKey(optionNo.toString())){
			    		count = (Integer)countMap.get(optionNo.toString());
			    		count++;
			    	}else{
			    		count=1;
			    	}
			    	total_count++;
			    	countMap.put(optionNo.toString(), count);
				}
				Iterator itr3 = responseDO.getRows("Survey_Radio_Option",new Criteria(new Column("Survey_Radio_Option", "QUESID"), quesID, 0));
				while(itr3.hasNext()){
					Row optRow = (Row) itr3.next();
					JSONObject optObj = new JSONObject();
					Long optID = (Long) optRow.get("OPTIONID");
					optObj.put("option_id",optID);
					optObj.put("option_text", (String) optRow.get("OPTIONTEXT"));
					Integer clickCount = (Integer) countMap.get(optID.toString());
					// Options that nobody chose are still listed, with 0 clicks.
					int clicks = clickCount == null ? 0 : clickCount;
					optObj.put("clicks", clicks);
					
					int multiplier = (Integer) optRow.get("MULTIPLIER");
					total_val += multiplier*clicks;
					if(multiplier>max_val){
						max_val=multiplier;
					}
					optArray.put(optObj);
				}
				// Options with multipliers 1 and 3, chosen 2 and 1 times, give 500 / (3 * 3) = 55.
				int aggregate = ((total_val*100)/(max_val*total_count));
				response_aggregate.put("aggregate",aggregate);
				response_aggregate.put("option_list",optArray);
			}
			ques_list.put(response_aggregate);
		}
		return ques_list;
	}
	
	
	public JSONArray getResponseList(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
		JSONArray responseArr = new JSONArray();
		Long userID = sdUtil.getUserId();
		while (itr.hasNext()) {
			Row responseRow = (Row) itr.next();
			Long requesterid = (Long) responseRow.get("USERID");
			DataObject userDO = sdUtil.getUserFromLRUCache(requesterid);
			String reqName = userDO.getRow("AaaUser").get("FIRST_NAME").toString();
			JSONObject responseObj = new JSONObject();
			Long responseID = (Long)responseRow.get("RESPONSEID");
			responseObj.put("id", responseID);
			responseObj.put("requester_id", requesterid);
			// requester_name holds only the first name, because middle and last names are appended
			// after it is stored. fullname carries all three.
			responseObj.put("requester_name", reqName);
			JSONObject requesterObject = new JSONObject();
			String middleName = (String) userDO.getRow("AaaUser").get("MIDDLE_NAME");
			String lastName = (String) userDO.getRow("AaaUser").get("LAST_NAME");
			if(middleName != null && !middleName.trim().contentEquals("")){
				reqName = reqName + " " + middleName;
			}
			if(lastName != null && !lastName.trim().contentEquals("")){
				reqName = reqName + " " + lastName;
			}
			requesterObject.put("fullname", reqName);
			if(userDO.containsTable("AaaContactInfo")){
				requesterObject.put("email", (String) userDO.getRow("AaaContactInfo").get("EMAILID"));
				String phone = (String) userDO.getRow("AaaContactInfo").get("LANDLINE");
				String mobileNo = (String) userDO.getRow("AaaContactInfo").get("MOBILE");
				// Landline and mobile are joined with ", ". Either one alone is used as is, and
				// neither gives an empty string.
				if(phone == null || phone.trim().contentEquals("")){
					if(mobileNo != null && !mobileNo.trim().contentEquals("")){
						phone = mobileNo;
					}else{
						phone = "";
					}
				}else{
					if(mobileNo != null && !mobileNo.trim().contentEquals("")){
						phone = phone + ", " + mobileNo;
					}
				}
				requesterObject.put("phone", phone);
			}
			if(userDO.containsTable("SDUser")){
				requesterObject.put("is_vip_user", (Boolean) userDO.getRow("SDUser").get("ISVIPUSER"));
			}
			responseObj.put("requester", requesterObject);
			responseObj.put("result", responseRow.get("RESULT"));
			// The time is formatted for the current user, with "N/A" passed as the fallback.
			responseObj.put("time", HdServiceDeskUtil.getDateAsString(userID, (Long)responseRow.get("RESPONSETIME"),"N/A"));
			
			Row commentRow = responseDO.getRow("Survey_Response_Comment", new Criteria(new Column("Survey_Response_Comment", "RESPONSEID"), responseID, 0));
			if(commentRow!=null){
				String commentText = commentRow.get("COMMENTTEXT").toString();
				// 147 characters plus "..." keeps a shortened comment at exactly 150.
				if(commentText.length() > 150){
					commentText = commentText.substring(0,147)+"...";
				}
				responseObj.put("comment", commentText);
			}
			responseArr.put(responseObj);
		}
		return responseArr;
	}
	
	public Row getSurveyResponseRow(Long responseID) throws Exception{
		
		SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
		sq.addSelectColumn(new Column("Survey_Response_Main","*"));
		sq.setCriteria(new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), responseID, 0));
		DataObject responseDO = DataAccessUtil.getInstance().get(sq);
		Row responseRow = responseDO.getRow("Survey_Response_Main");
		return responseRow;
	}

	public JSONObject getSummaryDetails(DataObject responseDO) throws Exception{
		
		Iterator itr = responseDO.getRows("Survey_Response_Main");
		// total counts only completed and partial responses. Skipped ones are reported separately,
		// and other types are ignored.
		int total = 0, partial = 0, completed = 0, skipped=0;
		while(itr.hasNext()) {
			Row responseRow = (Row) itr.next();
			int type = (Integer) responseRow.get("RESPONSETYPE");
			switch(type){
			case 1:
				completed++;
				total++;
				break;
			case 2:
				partial++;
				total++;
				break;
			case 3:
				skipped++;
			}
	    }
		JSONArray summaryArr = new JSONArray();
		JSONObject completedObj = new JSONObject();
		completedObj.put("label", bnd.getString("sdp.admin.survey.response.type.completed") + " " + completed);
		completedObj.put("value", completed);
		completedObj.put("color", "#78c09f");
		summaryArr.put(completedObj);
		JSONObject partialObj = new JSONObject();
		partialObj.put("label", bnd.getString("sdp.admin.survey.response.type.partial") + " " + partial);
		partialObj.put("value", partial);
		partialObj.put("color", "#f4af89");
		summaryArr.put(partialObj);
		JSONObject skippedObj = new JSONObject();
		skippedObj.put("label", bnd.getString("sdp.admin.survey.response.type.skipped") + " " + skipped);
		skippedObj.put("value", skipped);
		skippedObj.put("color", "#e87f7f");
		summaryArr.put(skippedObj);
		
		// A survey with only skipped responses still counts as having responses.
		boolean hasResponse = (skipped > 0 ||  total>0);
		
		JSONObject summaryObj = new JSONObject();
		summaryObj.put("totalResponses", total);
		summaryObj.put("hasResponse", hasResponse);
		summaryObj.put("summary", summaryArr);
		
		return summaryObj;
	}
	
	public JSONObject getSatisfactionLevel(DataObject responseDO) throws Exception{
		Iterator itr = responseDO.getRows("Survey_Response_Main");
		int sum = 0, count = 0;
		int above75 = 0, above50 = 0, above25 = 0, below25 = 0;
		while(itr.hasNext()) {
			Row responseRow = (Row) itr.next();
			logger.log(Level.FINE, "Current Row is "+ responseRow.toString());
			int result = (Integer) responseRow.get("RESULT");
			// Bands are above 75, 51 to 75, 26 to 50 and 1 to 25. A result of 0 falls in none of
			// them.
			if(result > 75){
				above75++;
			}
			else if(result <= 75 && result>50){
				above50++;
			}
			else if(result <= 50 && result>25){
				above25++;
			}
			else if(result > 0){
				below25++;
			}
			sum += result;
			// Results of 0 add nothing to the sum and are left out of the divisor. Results 80, 55
			// and 0 give 135 / 2 = "67%".
			if(result>0){
				count++;
			}
		}
		JSONArray levelArr = new JSONArray();
		JSONObject above75Obj = new JSONObject();
		above75Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.75") + " " + above75);
		above75Obj.put("value", above75);
		above75Obj.put("color", "#78c09f");
		levelArr.put(above75Obj);
		JSONObject above50Obj = new JSONObject();
		above50Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.50") + " " + above50);
		above50Obj.put("value", above50);
		above50Obj.put("color", "#81a4f1");
		levelArr.put(above50Obj);
		JSONObject above25Obj = new JSONObject();
		above25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.25") + " " + above25);
		above25Obj.put("value", above25);
		above25Obj.put("color", "#f4af89");
		levelArr.put(above25Obj);
		JSONObject below25Obj = new JSONObject();
		below25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.0") + " " + below25);
		below25Obj.put("value", below25);
		below25Obj.put("color", "#e87f7f");
		levelArr.put(below25Obj);
		JSONObject levelObj = new JSONObject();
		if(count == 0){
			// The aggregate is the number 0 when there is nothing to average, and otherwise a
			// string ending in "%".
			levelObj.put("aggregate", 0);
		}
		else{
			levelObj.put("aggregate", ""+(sum/count)+"%");
		}
		levelObj.put("levels", levelArr);
		
		return levelObj;
	}
	
}
