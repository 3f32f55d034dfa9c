package com.calvodex.servicedesk.survey.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.HtmlParser;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
	private HdServiceDeskUtil sdUtil;
	private SDResourceBundle bnd;
	/**
	 * Maps survey ID to a map of "userID_startTime" keys and their running ticket counts.
	 */
	private Map<Long, Map<Long, Integer>> countMap = new HashMap();
	private Map<String, Criteria> criteriaMap = new HashMap();

	private Map<Long, Map<String, AtomicLong>> surveyVsCountMap = new HashMap();
	private static java.util.regex.Pattern wildCardPattern;

	private enum SurveyStatusEnum {
        RUNNING(1L), STOPPED(2L), DELETED(3L), SAVED(4L);
        private Long idVal;
        SurveyStatusEnum(Long id) { this.idVal = id;}
        public Long getStatusId(){ return this.idVal;}
    } 

    private enum SurveyTypeEnum {
        INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);
        private Long idVal;
        SurveyTypeEnum(Long id) { this.idVal = id;}
        public Long getTypeId(){ return this.idVal;}
    }


	/**
	 * Sends the closing survey for a ticket to the requester and, when the OBO user has an email,
	 * to that user too. Returns true only when the requester's mail went out without an exception;
	 * the OBO mail does not affect the result.
	 */
	public boolean sendTicketSurvey(Long ticketID, Long requesterID) throws Exception{
		boolean isSurveySent = false;
		String locale = "";
		if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
			// An empty SURVEY_ORDER means no survey can match, so the ticket is not queried at
			// all.
			if(getSurveyOrder().length() == 0){
				logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
				return false;
			}
			DataObject woDO = null;
			SelectQuery woQuery = getSurveyWOSelectQuery(ticketID);
			// When technicians are not excluded, every requester passes. Otherwise the requester
			// must not be a technician.
			boolean allowUser = !excludeTechnician() || !HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID);
			if(allowUser){
					woDO = DataAccessUtil.getInstance().get(woQuery);	
					logger.log(Level.SEVERE,"WODO: "+woDO);
					Row woRow = woDO.getRow("WorkOrder");
					Long woID = (Long)woRow.get("WORKORDERID");
					Long oboID = (Long)woRow.get("OBOID");
					if("".equals(sdUtil.getUserEMailID(requesterID)) && oboID != null && "".equals(sdUtil.getUserEMailID(oboID))){
						logger.log(Level.SEVERE, "Not sending survey as no email configured");
					}
						if(checkGlobalRuleForTicket(woDO)){
							Row surveyRow = getMatchingSurveyNew(woDO); 						
							if(surveyRow != null){  //matching survey found
								Long queryID = (Long) surveyRow.get("QUERYID");
								Long surveyID = (Long) surveyRow.get("SURVEYID");
								// The response group is 2 for tickets created from a catalog
								// template and 1 otherwise.
								Long groupID = ((Boolean)woRow.get("IS_CATALOG_TEMPLATE")) == true ? 2L : 1L;
								Row emailRow = null;
								if(ResourcesUtil.getInstance().isLocalizationSupported()) {
									locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
									Long langID = getLangIdFromLocale(locale);
									emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, langID);
								}
								else {
									emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, null);
								}
								String description = (String)emailRow.get("DESCRIPTION");
								String message = (String)emailRow.get("MESSAGE");
	
								String reqName = sdUtil.getUserName(requesterID);
								String toAddress = sdUtil.getUserEMailID(requesterID);
								String woTitle = (String) woRow.get("TITLE");
								String woDesc = (String) woRow.get("DESCRIPTION");
								DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
								String createdTime = formatter.format(new Date((Long)woRow.get("CREATEDTIME")));
								String completedTime = formatter.format(new Date((Long)woRow.get("COMPLETEDTIME")));
								String ticketLink = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+ticketID;
								ticketLink = "<a href=\""+ticketLink+"\"> Link To Request </a>";
								Row wosRow = (Row)woDO.getRow("WorkOrderStates");
								String closureStatus = "-";
								Map<String, String> lookupTable = new HashMap<String, String>();
								// User-entered text is HTML-encoded because the mail is sent as
								// text/html. The link and the dates are built here and are
								// inserted unencoded.
								lookupTable.put("RequesterName", XSSEncoder.getInstance().encodeHTML(reqName));
								lookupTable.put("TicketTitle", XSSEncoder.getInstance().encodeHTML(woTitle));
								lookupTable.put("TicketID", Long.toString(ticketID));
								lookupTable.put("TicketDesc", XSSEncoder.getInstance().encodeHTML(woDesc));
								lookupTable.put("TicketLink", ticketLink);
								lookupTable.put("CreatedDate", createdTime);
								lookupTable.put("CompletedDate", completedTime);
								lookupTable.put("ClosureCode", closureStatus);
				
								String title =  findAndReplace(message, wildCardPattern, lookupTable);
									// The title becomes the mail subject, so line breaks are
									// removed from it.
									title = title.replaceAll("\n", "");
									title = title.replaceAll("\r", "");
									if(!"".equals(sdUtil.getUserEMailID(requesterID))){
										Long respID = addResponseEntry(surveyID,null, woID, groupID,false);
										if(respID != null && respID > 0){
											if(wosRow != null) {
												// The closure code is resolved only here, after the
												// title has been built. It therefore reaches the
												// description, while any ClosureCode placeholder in
												// the title keeps "-".
												Long closureId = (Long) wosRow.get("CLOSURECODEID");
												if(closureId != null) {
													closureStatus = WorkOrderUtil.getInstance().getClosureCode(closureId);
													lookupTable.put("ClosureCode", closureStatus);
												}
											}
											Map surveyData =new HashMap();
											surveyData.put("responseID", respID.toString());
											surveyData.put("userID", requesterID.toString());
											surveyData.put("sID", String.valueOf(surveyID));
											String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
	
											// The locale stays an empty string when localization
											// is not supported.
											String url = getSurveyWebUrl(woID, requesterID) + "" +  getSurveyURI() + "?action=loadSurvey&surveyData="+encryptedSurveyKey+"&locale="+locale; //No I18N
											String cancel =  getSurveyWebUrl(woID, requesterID) + "" +  getSurveyURI() + "?action=skipSurvey&surveyData="+encryptedSurveyKey; //No I18N
											lookupTable.put("SurveyLink", "<a href=\"" + url + "\">"+bnd.getString("sdp.admin.survey.attend")+"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + cancel + "\">"+bnd.getString("sdp.admin.survey.skip")+"</a>");
											logger.log(Level.INFO," url : {0} ",url);
											String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
											logger.log(Level.INFO," surveyDescription : {0} ",surveyDescription);
											try{
												String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,surveyDescription,null,"text/html");
												isSurveySent = true; 
												this.addNotificationAndUpdateWOMappedField(messageID,woID,requesterID,title,surveyDescription,toAddress,url,cancel);
											}catch(Exception e) {
												logger.log(Level.SEVERE,"SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ",e);
											}
										} 
										if(oboID != null && !"".equals(sdUtil.getUserEMailID(oboID))){
										Long oboRespID = addResponseEntry(surveyID,null, woID, groupID,true);
										if(oboRespID > 0){
											Map obosurveyData =new HashMap();
											obosurveyData.put("responseID", oboRespID.toString());
											obosurveyData.put("userID", oboID.toString());
											obosurveyData.put("sID", String.valueOf(surveyID));
											String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);
											String oboUrl = getSurveyWebUrl(woID, oboID) + "" +  getSurveyURI() + "?action=loadSurvey&surveyData="+oboencryptedSurveyKey+"&locale="+locale; //No I18N
											String oboCancelUrl =  getSurveyWebUrl(woID, oboID) + "" +  getSurveyURI() + "?action=skipSurvey&surveyData="+oboencryptedSurveyKey; //No I18N
											// The OBO user gets its own response entry and its own
											// encrypted key. SurveyLink and RequesterName are
											// overwritten for that user, and all other
											// placeholders and the title are reused from the
											// requester's mail.
											lookupTable.put("SurveyLink", "<a href=\"" + oboUrl + "\">"+bnd.getString("sdp.admin.survey.attend")+"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + oboCancelUrl + "\">"+bnd.getString("sdp.admin.survey.skip")+"</a>");
											String oboName = sdUtil.getUserName(oboID);
											String oboAddress = sdUtil.getUserEMailID(oboID);
											lookupTable.put("RequesterName", XSSEncoder.getInstance().encodeHTML(oboName));
											String oboSurveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
											try{
												String oboMessageID = NotificationFactory.getInstance().sendMailNotification(oboAddress,title,oboSurveyDescription,null,"text/html");
												this.addNotificationAndUpdateWOMappedField(oboMessageID,woID,oboID,title,oboSurveyDescription,oboAddress,oboUrl,oboCancelUrl);										
											}catch(Exception e) {
												logger.log(Level.SEVERE,"SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ",e);
											}
										}
										}
									}
								}
							}
			}
		}
			else{
			logger.log(Level.SEVERE, "Outgoing mail server is not configured and so not processed the Ticket survey");
			}
		return isSurveySent;
	}

	/**
	 * Loads one work order by ID together with its state, queue, requester user and requester
	 * email rows.
	 */
	public SelectQuery getSurveyWOSelectQuery(Long ticketID) throws Exception {
	SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));
		Join join1 = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		Join join2 = new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		Join join3  = new Join("WorkOrder","SDUser",new String[]{"REQUESTERID"},new String[]{"USERID"},1);
		Join join4  = new Join("WorkOrder","RequesterEMailIDs",new String[]{"REQUESTERID"},new String[]{"USERID"},1);
		woQuery.addJoin(join1);
		woQuery.addJoin(join2);
		woQuery.addJoin(join3);
		woQuery.addJoin(join4);
		woQuery.addSelectColumn(new Column("WorkOrder", "*"));
		woQuery.addSelectColumn(new Column("WorkOrderStates", "*"));
		woQuery.addSelectColumn(new Column("WorkOrder_Queue", "*"));
		woQuery.addSelectColumn(new Column("SDUser", "*"));
		woQuery.addSelectColumn(new Column("RequesterEMailIDs", "*"));
		woQuery.setCriteria(new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0));
		return woQuery;
	}

	private void addNotificationAndUpdateWOMappedField(String messageID,Long woID,Long userID,String title,String surveydesc,String toAddress,String replaceurl1,String replaceurl2) throws Exception{
		if(messageID != null){
			// Only the stored notification copy has the two survey anchors passed through the
			// parser. The mail that was sent keeps them as they were.
			surveydesc = HtmlParser.getInstance().disableClickableActionForAnchorTag(surveydesc,replaceurl1);
			surveydesc = HtmlParser.getInstance().disableClickableActionForAnchorTag(surveydesc,replaceurl2);
			// SURVEYSTATUS is set to 1 only when sending returned a message ID.
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woID.longValue());
		Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID,null,title, surveydesc, "REQREPLY",messageID,toAddress,null,null,null,"Request");
		sdUtil.populateNotifyWO(notificationID, woID,"REQREPLY",false);	
	}
	}

	/**
	 * Walks SURVEY_ORDER and returns the first running survey whose type fits the ticket (incident
	 * or service, each also matching the combined type) and whose saved query criteria match the
	 * ticket. For frequency modes the ticket count must also reach a multiple of the interval.
	 * Returns null when nothing qualifies.
	 */
	private Row getMatchingSurveyNew(DataObject woDO) throws Exception {
		Row wRow = woDO.getRow("WorkOrder");
		boolean isServiceSurvey = (Boolean) wRow.get("IS_CATALOG_TEMPLATE");
		Long woID = (Long) wRow.get("WORKORDERID");
		Long requesterID = (Long) wRow.get("REQUESTERID");
		Long ownerID = null;
		if(woDO.containsTable("WorkOrderStates")) {
			Row wsRow = woDO.getRow("WorkOrderStates");
			ownerID = (Long) wsRow.get("OWNERID");
		}
        // Criteria are cached in criteriaMap under fixed names or "surveyCrit_" plus the survey
        // ID, so they are built once per instance.
        Criteria c1 = criteriaMap.get("isSurveyRunning"); 
        if(c1 == null) {
            c1 = new Criteria(Column.getColumn("Survey_Main","STATUSID"),SurveyStatusEnum.RUNNING.getStatusId(), 0);
            criteriaMap.put("isSurveyRunning", c1);
        }
        if(!isServiceSurvey) { //Ticket is of incident type so choosing only those survey that are for incident type   
            logger.log(Level.FINE, "Finding matching incident survey");
            Criteria c2 = criteriaMap.get("isIncidentSurvey");
            if(c2 == null){
                c2 = new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.INCIDENT.getTypeId(), 0);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
                criteriaMap.put("isIncidentSurvey", c2);
            }
            c1 = c1.and(c2);
        }else{
            logger.log(Level.FINE, "Finding matching service survey");
            Criteria c2 = criteriaMap.get("isServiceSurvey");
            if(c2 == null){
                c2 = new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.SERVICE.getTypeId(), 0);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
                criteriaMap.put("isServiceSurvey", c2);
            }
            c1 = c1.and(c2);
        }
        DataObject listDO = getMatchingSurveyDOForNew(woID);
        logger.log(Level.FINE, "listDO is " + listDO.toString());
        JSONArray orderArr = getSurveyOrder();
        boolean foundRowToReturn = false;
        Row rowToReturn = null;
        for(int i=0; i<orderArr.length();i++){
            Long surID = orderArr.optLong(i);
            Criteria surveyCrit = criteriaMap.get("surveyCrit_"+surID);
            if(surveyCrit == null){
                surveyCrit = new Criteria(Column.getColumn("Survey_Main","SURVEYID"),surID, 0);
                criteriaMap.put("surveyCrit_"+surID, surveyCrit);
            }
            Criteria combinedCrit = c1.and(surveyCrit);
            Row sRow = listDO.getRow("Survey_Main",combinedCrit);
            if(sRow != null){
				int mode = (int)sRow.get("SURVEYMODE");
				// Mode 4 counts per ticket owner, so a survey in this mode is skipped when the
				// ticket has no owner.
				if(mode == 4 && ownerID == null) {
					continue;
				}
                Long queryID = (Long)sRow.get("QUERYID");
				SelectQuery sq = QueryUtil.getSelectQuery(queryID);
				Criteria crit = sq.getCriteria();
				if(matches(woDO,crit)){
					int freq = (int)sRow.get("LOOPINTERVAL");
                	// Mode 1, or an interval of 1 or less, selects the first matching survey
                	// outright without counting.
                	if(mode != 1 && freq > 1){  // Frequency-based mode: check the ticket count against the loop interval
                    	Long userID = 0l;
                        if(mode == 3) {
							userID = requesterID;
                        }
                        else if(mode == 4) {
							userID = ownerID;
                        }
                        Long startTime = (Long) sRow.get("STARTTIME");
						Long surveyID = (Long) sRow.get("SURVEYID");  
						// Counts are cached per survey under the key "userID_startTime", for
						// example "42_5000". In modes other than 3 and 4 the userID is 0, so all
						// tickets share one counter.
						Map countMap = surveyVsCountMap.get(surveyID);
						AtomicLong count = null;
						if(countMap != null){
							count = (AtomicLong)countMap.get(userID+"_"+startTime);
						}
						if(count == null){
							logger.log(Level.SEVERE,"zx: getting count for survey "+surveyID+" through count Query");
							Criteria woCrit = getCountCritForSurvey(crit,sRow,woDO);
							sq.setCriteria(woCrit);
							Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
							col.setColumnAlias("WORKORDERID");
							col.setColumnName("WORKORDERID");
							col.setTableAlias("WorkOrder");
							sq.addSelectColumn(col);
							DataObject countDO = DataAccessUtil.getInstance().get(sq);
							Row countRow = countDO.getRow("WorkOrder");
							if(countRow != null){
								count = new AtomicLong((int)countRow.get("WORKORDERID"));
								updateSurveyCountMap(surveyID, userID, startTime, count, mode);
							}
						}else{
							logger.log(Level.SEVERE,"zx: getting count for survey "+surveyID+" through count map" );
							// The cached count moves up by one on every matching ticket, even
							// after an earlier survey has already been chosen. The loop has no
							// break, so every matching frequency survey keeps its count current.
							count.incrementAndGet();
						}
						logger.log(Level.SEVERE,"zx: count is : "+count+" freq is : "+freq);
						
                    	// Fires only on exact multiples of the loop interval. With freq 3, counts
                    	// 3, 6 and 9 select this survey, while 1, 2, 4 and 5 do not. A zero count
                    	// never fires, and only the first survey in SURVEY_ORDER to hit its
                    	// multiple is kept.
                    	if(freq > 0 && count.longValue() != 0 && count.longValue() % freq == 0 && !foundRowToReturn){ //Choose first survey in SURVEY_ORDER list whose count hits the loop interval.
							foundRowToReturn = true;
							rowToReturn = sRow;
                    	}
                	}else if(!foundRowToReturn){
						foundRowToReturn = true;
						rowToReturn = sRow;
                	}
				}
				else {
					logger.log(Level.INFO,"Didn't find a match for the ticket");
				}
            }
        }
		return rowToReturn;
	}

	public DataObject getMatchingSurveyDOForNew(Long woID) throws Exception {
		// The woID is not used, so every ticket is checked against the same survey list.
		return getInstance().getSurveyListDO();
	}

}
