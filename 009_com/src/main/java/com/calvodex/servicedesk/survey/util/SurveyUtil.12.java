package com.calvodex.servicedesk.survey.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;
import org.json.JSONObject;

public class SurveyUtil{

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

	private HdServiceDeskUtil sdUtil;
	private SDResourceBundle bnd;
	private Long defaultSurveyID;

	/* Gets the ticket details for the encrypted survey data */

	public JSONObject getTicketDetails(String surveyData){
		// Returns null when the data is null or cannot be decrypted, when no response is found, or
		// when the query fails.
		try{
			if(surveyData == null){
				return null;
			}

			Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);

			Long responseID = null;
			// A "responseID" parameter wins over "surveyID". An old "surveyID" may create a new
			// response as a side effect.
			if(mapData != null && mapData.containsKey("responseID")){

				responseID = Long.parseLong((String)mapData.get("responseID"));
			}else if(mapData != null && mapData.containsKey("surveyID")){
				responseID = getInstance().getResponseIDforOldSurvey(Long.parseLong((String)mapData.get("surveyID")));
			}
			if(responseID == null){
				return null;
			}

			SelectQuery sq = new SelectQueryImpl(new Table("SurveyResponseRequestMapping"));
			Column c0= new Column("WorkOrder" , "WORKORDERID");
			Column c1= new Column("SurveyResponseRequestMapping" , "WORKORDERID");
			Criteria joinCriteria = new Criteria(c1 , c0 , 0);
			joinCriteria = joinCriteria.and(new Criteria(new Column("SurveyResponseRequestMapping", "RESPONSEID"), responseID, 0));
			Join join = new Join("SurveyResponseRequestMapping", "WorkOrder", joinCriteria, 2);
			Join join1 = new Join("WorkOrder" , "AaaUser" , new String[]{"REQUESTERID"} , new String[]{"USER_ID"},2);
			sq.addJoin(join);
			sq.addJoin(join1);
			sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
			sq.addSelectColumn(new Column("WorkOrder","*"));
			sq.addSelectColumn(new Column("AaaUser","*"));

			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			Row r = dataObject.getRow("WorkOrder");
			Row r1 = dataObject.getRow("AaaUser");
			// Both the work order and its requester must exist, or null is returned.
			if(r== null || r1 == null){
				return null;
			}

			JSONObject ticketDetails = new JSONObject();
			ticketDetails.put("userID",r1.get("USER_ID"));
			ticketDetails.put("username",r1.get("FIRST_NAME"));
			ticketDetails.put("reqSub",r.get("TITLE"));
			ticketDetails.put("reqID",r.get("WORKORDERID"));
			ticketDetails.put("createdOn",r.get("CREATEDTIME"));
			ticketDetails.put("closedOn",r.get("COMPLETEDTIME"));
			return ticketDetails;			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}


	private DataObject getLangDOFromCache() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("SurveyLanguages");
		// The cache entry is tied to the SurveyLanguages table. On a miss it is reloaded, sorted
		// by LANGUAGE, and stored again.
		DataObject langDO = (DataObject)com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("SURVEY_LANGUAGE", tableNames, true);
		if(langDO==null){
			SelectQuery query = new SelectQueryImpl(new Table("SurveyLanguages"));
			query.addSelectColumn(new Column("SurveyLanguages", "*"));
			SortColumn asc = new SortColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"), true);
			query.addSortColumn(asc );
			langDO = DataAccessUtil.getInstance().get(query);
			CacheManager.getCacheRepository().addToCache("SURVEY_LANGUAGE", (Object)langDO,tableNames);
		}
		return langDO;
	}
	
	private DataObject getTransDOFromCache() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("Survey_Translation");
		// The cache entry is tied to the Survey_Translation table and is refilled from it on a
		// miss.
		DataObject transDO = (DataObject)com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("SURVEY_TRANSLATION", tableNames, true);
		if(transDO==null){
			SelectQuery query = new SelectQueryImpl(new Table("Survey_Translation"));
			query.addSelectColumn(new Column("Survey_Translation", "*"));
			transDO = DataAccessUtil.getInstance().get(query);
			CacheManager.getCacheRepository().addToCache("SURVEY_TRANSLATION", (Object)transDO, tableNames);
		}
		return transDO;
	}



	/**
	 * Migration script to migrate data from the old table to the new one.
	 * @return
	 * @throws Exception
	 */
	public boolean postInvokeMigrationScript() throws Exception{
		// Rebuilds every old SurveyPerRequest record as a response to the survey from
		// getMigratedSurveyID, in batches of 1000 ordered by SURVEYID. Each batch and its new
		// offset are stored in one transaction. Returns false after the first batch whose write
		// fails.
		Map<Long,Long> oldVsNewQIDs = new HashMap<Long,Long>();
		Long surveyID;

		try{
			surveyID = getMigratedSurveyID();
		}catch(Exception e){
			throw new Exception("SurveyMigrationException: Default survey not found!");
		}

		SelectQueryImpl sql1 = new SelectQueryImpl(new Table("SurveyQuestions"));
		sql1.addSelectColumn(new Column("SurveyQuestions", "*"));
		sql1.addSortColumn(new SortColumn(new Column("SurveyQuestions", "SURQUESID"), true));
		DataObject oldQuestions = DataAccessUtil.getInstance().get(sql1);

		SelectQueryImpl sql2 = new SelectQueryImpl(new Table("Survey_Question"));
		sql2.addJoin(new Join("Survey_Question", "SurveyToQuestionMapping", new String[]{"QUESID"}, new String[]{"QUESID"}, 2));
		sql2.addSelectColumn(new Column("Survey_Question", "*"));
		sql2.addSelectColumn(new Column("SurveyToQuestionMapping", "*"));
		sql2.addSortColumn(new SortColumn(new Column("Survey_Question", "QUESID"), true));
		sql2.setCriteria(new Criteria(new Column("SurveyToQuestionMapping", "SURVEYID"), surveyID,0));
		DataObject newQuestions = DataAccessUtil.getInstance().get(sql2);

		// Old and new questions are paired by position, both sorted by ascending id. The first old
		// question maps to the lowest new QUESID, and so on. Pairing stops at the shorter list, so
		// old questions left over get no mapping and their answers are stored with a null QUESID.
		Iterator oldqs = oldQuestions.getRows("SurveyQuestions");
		Iterator newqs = newQuestions.getRows("SurveyToQuestionMapping");
		while(oldqs.hasNext() && newqs.hasNext()){
			Row oldQRow = (Row) oldqs.next();
			Row newQRow = (Row) newqs.next();
			oldVsNewQIDs.put((Long)oldQRow.get("SURQUESID"),(Long)newQRow.get("QUESID"));
		}

		int batchSize = 1000;

		// The offset is the last SURVEYID already written. It is kept in global config so a rerun
		// picks up from the stored value; with no stored value it starts at -1.
		Long offset = (long) -1;
		int batch=0;
		String soffset = "";
		soffset = GlobalConfigUtil.getInstance().getGlobalConfigValue("SurveyMigrationOffset", "Survey");
		offset = soffset != null && !"".equals(soffset) ? Long.parseLong(soffset) : -1;

		SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyPerRequest"));

		String[] c11 = {"SURVEYID"};
		String[] c12 = {"SURVEYID"};
		Join j1 = new Join("SurveyPerRequest", "SurveyPerRequestExt", c11, c12, 2);
		sql.addJoin(j1);

		String[] c31 = {"WORKORDERID"};
		String[] c32 = {"WORKORDERID"};
		Join j3 = new Join("SurveyPerRequest", "WorkOrder", c31, c32, 2);
		sql.addJoin(j3);
		sql.addSelectColumn(new Column("SurveyPerRequest", "*"));
		sql.addSelectColumn(new Column("SurveyPerRequestExt", "*"));
		sql.addSelectColumn(new Column("WorkOrder", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("SurveyPerRequest", "SURVEYID"), true));

		TransactionManager txnMgr = DataAccess.getTransactionManager();
		// The timeout is in seconds and applies to transactions begun after this call, so each
		// batch gets 60 seconds.
		txnMgr.setTransactionTimeout(60);

		// Throws if SurveyScoreNormalizer is missing or not a number.
		Long sNorm = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("SurveyScoreNormalizer", "survey"));

		// All old answers are loaded once. numAnswers counts every SurveyAnswers row and is used
		// as the per-question maximum in the RESULT formula below.
		DataObject answerDO = DataAccess.get("SurveyAnswers", (Criteria)null);
		int numAnswers = answerDO.size("SurveyAnswers");
		// Cache of old answer id to {ANSORDER, ANSVALUES}. It is shared across batches so each
		// answer row is looked up once.
		Map<Long, Object[]> oldVsNewAns = new HashMap<Long, Object[]>();

		do{
			boolean errorOccoured = false;

			DataObject newSurveyDO = DataAccess.constructDataObject();
			Map<Long,Object> sIdVsRId = new HashMap<Long,Object>(); 
			try{
				Criteria offsetCriteria = new Criteria(new Column("SurveyPerRequest", "SURVEYID"), offset,5);

				sql.setCriteria(offsetCriteria);
				sql.setRange(new Range(0, batchSize));
				DataObject surveyDO = DataAccessUtil.getInstance().get(sql);

				batch = surveyDO.size("SurveyPerRequest");
				Long[] oldSurveyIdsInthisBatch = new Long[batch];

				Iterator it = surveyDO.getRows("SurveyPerRequest");

				int surveyIdCounter = 0;
				Map <Long, Object[]>sidVsCountMap = new HashMap<Long, Object[]>();

				while(it.hasNext()){
					Row surveyRow = (Row)it.next();

					Long oldSurveyId = (Long)surveyRow.get("SURVEYID");
					oldSurveyIdsInthisBatch[surveyIdCounter++] = oldSurveyId;

					Long woID = (Long) surveyRow.get("WORKORDERID");
					Row woRow = surveyDO.getRow("WorkOrder", new Criteria(new Column("WorkOrder","WORKORDERID"),woID,0));

					Row mainRespRow = new Row("Survey_Response_Main");
					mainRespRow.set("USERID", woRow.get("REQUESTERID"));
					mainRespRow.set("SENDTIME", woRow.get("COMPLETEDTIME"));
					if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")){
						mainRespRow.set("TYPEID", 2);
					}
					else{
						mainRespRow.set("TYPEID", 1);
					}

					Row mappingRow = new Row("SurveyResponseRequestMapping");

					// The RESPONSEID carried by the new main row is copied into the mapping,
					// comment and answer rows, so they all hold the same value as their main row.
					sIdVsRId.put(oldSurveyId,mainRespRow.get("RESPONSEID"));
					mappingRow.set("RESPONSEID", mainRespRow.get("RESPONSEID"));
					mappingRow.set("WORKORDERID", woID);
					mainRespRow.set("SURVEYID",surveyID);

					newSurveyDO.addRow(mappingRow);
					newSurveyDO.addRow(mainRespRow);

					// Rows arrive in ascending SURVEYID order, so after the loop this holds the
					// highest id in the batch.
					offset = oldSurveyId;

					Row surveyExtRow = surveyDO.getRow("SurveyPerRequestExt",  surveyRow);  
					String comments = (String) surveyExtRow.get("COMMENTS");
					Double rating = (Double) surveyExtRow.get("OVERALLRATING"); 
					Long respTime = (Long) surveyExtRow.get("CREATEDTIME");
					Row commentRow = new Row("Survey_Response_Comment");
					commentRow.set("RESPONSEID", mainRespRow.get("RESPONSEID"));
					commentRow.set("COMMENTTEXT", comments);
					newSurveyDO.addRow(commentRow);
					mainRespRow.set("RESPONSETIME", respTime);
					
					if(sNorm == 0){
						mainRespRow.set("RESULT", 0);
					}
					else{
						mainRespRow.set("RESULT", rating);
					}
					// A positive rating with a positive normalizer gives type 1. Otherwise a
					// non-empty comment gives type 2, and anything else gives type 3.
					if(rating > 0 && sNorm > 0){
						mainRespRow.set("RESPONSETYPE", 1);
					}
					else if(comments != null && !comments.isEmpty()){
						mainRespRow.set("RESPONSETYPE", 2);
					}
					else{
						mainRespRow.set("RESPONSETYPE", 3);
					}
					// Holds {main row, count of answered questions, overall rating} until all
					// SurveyDetails rows of the batch are read.
					sidVsCountMap.put(oldSurveyId, new Object[]{mainRespRow, new AtomicInteger(0), rating});
				}

				// An empty batch jumps to the loop test. batch is 0 there, so the migration ends.
				if(oldSurveyIdsInthisBatch.length == 0){
					continue;
				}

				SelectQueryImpl surveyDetailsQuery = new SelectQueryImpl(new Table("SurveyDetails"));
				surveyDetailsQuery.addSelectColumn(new Column("SurveyDetails", "*"));
				// Only details of this batch's surveys are read, so every row's SURVEYID has an
				// entry in sidVsCountMap and sIdVsRId.
				surveyDetailsQuery.setCriteria(new Criteria(Column.getColumn("SurveyDetails", "SURVEYID"), oldSurveyIdsInthisBatch, 8));
				DataObject surveyOldResponseDO = DataAccessUtil.getInstance().get(surveyDetailsQuery);
				it = surveyOldResponseDO.getRows("SurveyDetails");

				while (it.hasNext()) {
					Row surveyDetailsRow = (Row)it.next();

					Long oldSurveyId = (Long)surveyDetailsRow.get("SURVEYID");
					Long oldQuesId = (Long)surveyDetailsRow.get("SURQUESID");
					Long oldAns = (Long)surveyDetailsRow.get("SURANSID");
					Long newAns = (long) 0;
					String  newAnsVal = "-";
					// A question without an answer is stored with VALUE 0 and ANSWER "-", and it
					// does not add to the answered count.
					if(oldAns != null){
						Object[] newAnsArr = oldVsNewAns.get(oldAns);  
						if(newAnsArr == null){
							Criteria crit = new Criteria(Column.getColumn("SurveyAnswers", "SURANSID"), oldAns, 0);
							Row ansRow = answerDO.getRow("SurveyAnswers", crit);
							newAns = (Long)ansRow.get("ANSORDER");
							newAnsVal = (String)ansRow.get("ANSVALUES");
							newAnsArr = new Object[2];
							newAnsArr[0] = newAns;
							newAnsArr[1] = newAnsVal;
							oldVsNewAns.put(oldAns, newAnsArr); 
						}
						else{
							newAns = (Long) newAnsArr[0];
							newAnsVal = (String) newAnsArr[1];
						}
						AtomicInteger ansCount = (AtomicInteger) sidVsCountMap.get(oldSurveyId)[1];
						ansCount.getAndIncrement();
					}
					Row respAnsRow = new Row("Survey_Response_Answer");
					respAnsRow.set("RESPONSEID", sIdVsRId.get(oldSurveyId));
					respAnsRow.set("QUESID", oldVsNewQIDs.get(oldQuesId));
					respAnsRow.set("TYPE", "Radio");
					respAnsRow.set("VALUE", newAns);
					respAnsRow.set("ANSWER", newAnsVal);
					newSurveyDO.addRow(respAnsRow);
				}
				for (Long sid : sidVsCountMap.keySet()) {
					Row r = (Row) sidVsCountMap.get(sid)[0];
					AtomicInteger c = (AtomicInteger) sidVsCountMap.get(sid)[1];
					Double rating = (Double) sidVsCountMap.get(sid)[2];
					// RESULT = rating * 100 / (answered questions * numAnswers), truncated to int.
					// For example, rating 12.0 with 3 answered and numAnswers 5 gives 1200 / 15 =
					// 80. A zero denominator gives 0. This overwrites the RESULT set earlier for
					// the row.
					int denominator = c.get() * numAnswers;
					r.set("RESULT", denominator == 0 ? 0 : (int)(rating*100/denominator));
				}
				try{
					// The offset and the batch rows are written in the same transaction. A
					// rolled-back batch therefore leaves the stored offset at the previous batch.
					txnMgr.begin();
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SurveyMigrationOffset", "Survey", String.valueOf(offset));
					DataAccess.add(newSurveyDO);
				}catch(Exception e){
					errorOccoured =  true;
					logger.severe("Exception while migrating old survey data! Please fix the error and retry again.");
					e.printStackTrace();
				}
				finally{
					if(errorOccoured){
						txnMgr.rollback();
						return false;
					}
					txnMgr.commit();
				}
			}catch(Exception e){
				errorOccoured = true;
				e.printStackTrace();
			}
		}while(batch>=batchSize);
		return true;
	}


	/**
	 * Get responseID for the survey. if it is not created then create new and return it.
	 * @param oldRespId
	 * @return
	 * @throws Exception
	 */
	public Long getResponseIDforOldSurvey(Long oldRespId) throws Exception{
		// When no mapping exists, or no Survey_Response_Main row has the mapped id, a new response
		// is created under the default survey.
		Long respID = getOldVsNewResponseIDs(oldRespId); // may return null when no mapping exists
		Boolean hasResponse = DataAccessUtil.getInstance().get
		("Survey_Response_Main",new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), respID, 0)).containsTable("Survey_Response_Main");
		if(!hasResponse){
			//no new response exists yet: create one for the old survey
			SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyPerRequest"));
			sql.addSelectColumn(new Column("SurveyPerRequest", "*"));
			sql.setCriteria(new Criteria(new Column("SurveyPerRequest", "SURVEYID"), oldRespId, 0));
			DataObject respDO = DataAccessUtil.getInstance().get(sql);
			Long woID = null;
			if(respDO.containsTable("SurveyPerRequest")){
				Row rr = respDO.getRow("SurveyPerRequest");
				woID = (Long) rr.get("WORKORDERID");				
			}
			DataObject newDO = DataAccess.constructDataObject();
			Row respMainRow = new Row("Survey_Response_Main");
			respMainRow.set("SURVEYID", getDefaultSurveyID());
			// Responses created here always get TYPEID 3 and the current time as SENDTIME.
			respMainRow.set("TYPEID", 3l);
			respMainRow.set("SENDTIME", System.currentTimeMillis());
			newDO.addRow(respMainRow);
			Row mappingRow = new Row("SurveyResponseRequestMapping");
			mappingRow.set("RESPONSEID", respMainRow.get("RESPONSEID"));
			// woID stays null when no SurveyPerRequest row has this SURVEYID.
			mappingRow.set("WORKORDERID", woID);
			newDO.addRow(mappingRow);

			// The DataObject returned by add is used, and the new RESPONSEID is read from it.
			newDO = ResourcesUtil.getInstance().add(newDO);
			Row r = newDO.getRow("Survey_Response_Main");
			respID = (Long) r.get("RESPONSEID");
			logger.info("respID : "+respID);
		}
		return respID;
	}


	/**
	 * The lowest SURVEYID in Survey_Main, read once and then kept for the life of this instance.
	 */
	private long getDefaultSurveyID() throws Exception{
		if(defaultSurveyID == null){
			SelectQueryImpl sql = new SelectQueryImpl( new Table("Survey_Main"));
			sql.addSelectColumn(new Column("Survey_Main", "*"));
			sql.addSortColumn(new SortColumn(new Column("Survey_Main", "SURVEYID"), true));
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			Row r = dobj.getRow("Survey_Main");
			defaultSurveyID  = (Long) r.get("SURVEYID");
		}
		return defaultSurveyID;
	}


	/**
	 * Follows the old survey's WORKORDERID to its SurveyResponseRequestMapping row. If several
	 * rows match, the first one is returned.
	 */
	private  Long getOldVsNewResponseIDs(Long oldRespId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyPerRequest"));
		sql.addSelectColumn(new Column("SurveyPerRequest", "*"));
		sql.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
		Join j = new Join("SurveyPerRequest", "SurveyResponseRequestMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
		sql.addJoin(j);
		Criteria crit = new Criteria(new Column("SurveyPerRequest", "SURVEYID"), oldRespId, 0);
		sql.setCriteria(crit );

		DataObject respDO = DataAccessUtil.getInstance().get(sql);
		if(respDO.containsTable("SurveyResponseRequestMapping")){
			Row r1 = respDO.getRow("SurveyResponseRequestMapping");
			return (Long)r1.get("RESPONSEID");
		}
		else
			return null;
	}

	public String getSurveySkippedMessage(){
		return bnd.getString("sdp.admin.survey.fillsurvey.skipped");
	}

	public String getUserCapLimit() throws Exception {
		String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey");
		return limit;
	}

	public boolean updateSurveyUserCap(String limit) throws Exception{
		Integer.parseInt(limit); // throws if the limit is not a number
		// Stored only after the parse succeeds.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("PeriodicSurveyUserCap", "Survey", limit);
		return true;
	}

	public Long getWOIdFromResponseId(Long respId){
		Long woid = null;
		try{
			DataObject woDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0));
			Row worow = woDO.getRow("SurveyResponseRequestMapping");
			if(worow != null){
				woid = (Long) worow.get("WORKORDERID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return woid;
	}

	/**
	 * Static, so the config value is read once per JVM. Later changes to RequiresLogin are not
	 * seen until restart.
	 */
	private static Boolean isLoginRequiredForSurvey = null;

	public boolean isLoginRequiredForSurvey() throws Exception{
		if(isLoginRequiredForSurvey == null){
			isLoginRequiredForSurvey = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Survey", "RequiresLogin");
		}
		return isLoginRequiredForSurvey;
	}

	private String getSurveyURI() throws Exception{
		String surveyURI = "/sd/SurveyDetails.sd";
		// The two survey pages differ by whether login is required.
		if(isLoginRequiredForSurvey()){
			surveyURI = "/SurveyDetails.do";
		}
		return surveyURI;
	}

	public String getSurveyWebUrl(Long woID,Long requesterID) throws Exception {
		return sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl();
	}

}
