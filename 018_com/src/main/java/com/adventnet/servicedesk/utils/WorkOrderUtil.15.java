package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
		
	/**
	 * Returns true unless a mandatory field of the CloseRequest form is unfilled. The name or
	 * message for each unfilled field is appended to the caller's fields list, so that list must
	 * be mutable. Exceptions are logged, and the value reached so far is returned.
	 */
	public Boolean checkClosability(String requestID, ArrayList fields, DataObject woDO)
	{
		logger.log(Level.FINE, "Entering WorkOrderUtil.checkClosability");
		Boolean closability = true;
		boolean reqChargePresent = false;
		// Maps a form field name to {column, table} in the work-order DataObject. For group and
		// resolution the mapped column is a key column, so what is checked is whether the row
		// exists.
		HashMap field_table = new HashMap();
		field_table.put("mode",new String[]{"MODEID", "WorkOrder"}); 
		field_table.put("site",new String[]{"SITEID", "WorkOrder"}); 
		field_table.put("level",new String[]{"LEVELID", "WorkOrderStates"}); 
		field_table.put("technician",new String[]{"OWNERID", "WorkOrderStates"}); 
		field_table.put("group",new String[]{"WORKORDERID","WorkOrder_Queue"}); 
		field_table.put("category",new String[]{"CATEGORYID", "WorkOrderStates"}); 
		field_table.put("subcategory",new String[]{"SUBCATEGORYID", "WorkOrderStates"}); 
		field_table.put("item",new String[]{"ITEMID", "WorkOrderStates"}); 
		field_table.put("priority",new String[]{"PRIORITYID", "WorkOrderStates"}); 
		field_table.put("description",new String[]{"FULLDESCRIPTION", "WorkOrderToDescription"});  //No I18N
		field_table.put("resolution",new String[]{"REQUESTID", "RequestResolution"}); 
		field_table.put("urgency",new String[]{"URGENCYID", "WorkOrderStates"});  //No I18N
		field_table.put("impact",new String[]{"IMPACTID", "WorkOrderStates"}); 
		field_table.put("requestType",new String[]{"REQUESTTYPEID", "WorkOrderStates"}); 
		field_table.put("service",new String[]{"SERVICEID", "WorkOrder"}); 
		HashMap udfs = getUDFAliasesMap(true); 
		logger.log(Level.FINE,"udf hashmap {0}", udfs);

		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId(); 
			Locale locale = ResourcesUtil.getInstance().getLocale(userId);
			SDResourceBundle bnd = new SDResourceBundle(locale);

			// The caller may pass a null or empty DataObject, and it is then loaded by requestID.
			// A requestID that does not parse as a long throws inside the try, so the method
			// returns true.
			if(woDO==null || woDO.isEmpty()){
				woDO = getWorkOrderPersonality(new Long(requestID));
				logger.log(Level.FINE, "data object forPersonality WorkOrder {0}", woDO);
			}

			if(woDO==null){
				return false;
			}
			// Charge rows are merged into woDO, and the flag is set here because the timespent
			// rule below relies only on it.
			DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), requestID, 0)); //No I18N
			if(reqChargeDO!=null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")){
				reqChargePresent = true;
				woDO.append(reqChargeDO);
			}

			Row woRow = woDO.getRow("WorkOrder"); 
			Long reqTemplateID = (Long)woRow.get("TEMPLATEID");
			String reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
			Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
			// Resolution is added to the template field set, so a mandatory resolution is checked
			// whatever the template lists.
			templateFieldSet.add("resolution");
			logger.log(Level.FINE, "templateFieldSet "+templateFieldSet);
			Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", 0); //No I18N
			Criteria mandCrit = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.valueOf(true), 0); //No I18N
			closeReqCrit = closeReqCrit.and(mandCrit);
			DataObject crDO= DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit); //No I18N
			Iterator fcIter = crDO.getRows("Form_Customizer"); //No I18N
			
			while(fcIter.hasNext()){
				String fieldName=null;
				String tableName = null;
				Row testRow = null;
				Object value=null;
				Row frow=(Row) fcIter.next();
				String fName = (String) frow.get("FIELD_NAME"); //No I18N
				String[] tempStr = (String[]) field_table.get(fName);
				logger.log(Level.FINE, "tempStr : "+tempStr);
				logger.log(Level.FINE, "fname for check is  : "+fName); //No I18N
				if( tempStr != null)
				{	
					fieldName = tempStr[0];
					tableName = tempStr[1];
					logger.log(Level.FINE, "checking default field "+fieldName); //No I18N
					// Template field names may be stored exactly or in lower case, so both forms
					// count as present.
					if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()) ) {
							
						if(woDO.containsTable(tableName)) {
							testRow = woDO.getRow(tableName); 
							logger.log(Level.FINE,"FIELDNAME : "+fieldName+" TABLENAME : "+ tableName+" FIELDVALUE : {0}", testRow.get(fieldName)); //No I18N
							value = testRow.get(fieldName);
							// For description an empty string counts as unfilled. Other default
							// fields are unfilled only when null.
							if("description".equals(fName)){
								logger.log(Level.FINE,"description value is "+value); //No I18N
								if(!"".equals(value) && value!=null)
									continue;
								fields.add(fName);
								closability = false;
							}
							else if(value == null) {
								fields.add(fName);
								closability = false;
							}
						}
						else {
							logger.log(Level.FINE, "Table {0} not present", tableName);
							fields.add(fName);
							closability = false;
						}
					}
					else
						logger.log(Level.FINE, "Skipping field. "+fieldName+" does not exists in template "+reqTemplateName);
				}
				else{
					
					// Any task matched by the pending-task criteria blocks closing. A localized
					// message is added instead of the field name.
					if(fName.equals("tasks")) { //No I18N
						String taskTableName = "WorkOrderToTaskDetails";//No I18N
						SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails")); //No I18N
						tsql.addSelectColumn(Column.getColumn("TaskDetails","*")); //No I18N
						tsql.addSelectColumn(Column.getColumn(taskTableName,"*")); //No I18N
						Join jn = new Join("TaskDetails",taskTableName,new String[]{"TASKID"},new String[]{"TASKID"},2);//No I18N
						tsql.addJoin(jn);
						Criteria crit1 = new Criteria(Column.getColumn(taskTableName,"WORKORDERID"),requestID, 0);//No I18N
						sdUtil.getStatusID("Closed"); //No I18N
						Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true);
						tsql.setCriteria(crit1.and(crit2));
						DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
						if(tasksDO.containsTable("TaskDetails")){ //No I18N
							fields.add(bnd.getString("sdp.admin.request.close.rule.completetasks"));
							closability = false;
						}
					}
					else if(fName.equals("timespent")){
						logger.log(Level.FINE, "Inside time spent");
						logger.log(Level.FINE, "requestID is "+requestID);
						// Any WorkOrderToCharge row for the request satisfies a mandatory
						// timespent, whatever its amount.
						if(!reqChargePresent){
							logger.log(Level.FINE, "No DO found");
							fields.add(bnd.getString("sdp.requests.common.worklog")); //No I18N
							closability = false;
						}
					}
					else {
						String temp = (String)udfs.get(fName); //No I18N
						logger.log(Level.FINE, "Checking UDF field "+temp+" "+fName); //No I18N
						if( temp != null)
						{	
							fieldName = temp;
							tableName = "WorkOrder_Fields"; //No I18N
							if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()) ) {
								if(woDO.containsTable(tableName)) {
									testRow = woDO.getRow(tableName); 
									logger.log(Level.FINE,"FIELDNAME : "+fieldName+" TABLENAME : "+ tableName+" FIELDVALUE : {0}", testRow.get(fieldName)); //No I18N
									value = testRow.get(fieldName);
									// A UDF value that is null, blank after trimming, or exactly
									// "-" counts as unfilled.
									if(value == null || value.toString().trim().equals("") || value.toString().equals("-")) {

										fields.add(fName);
										closability = false;
									}
								}
								else {
									logger.log(Level.FINE, "Table {0} not present", tableName);
									fields.add(fName);
									closability = false;	
								}
							}
							else
								logger.log(Level.FINE, "Skipping field. "+fName+" does not exists in template "+reqTemplateName);
						}
						else
							logger.log(Level.FINE,fName.toString()+"  Not a UDF field or obsolete one. Unknown aliasName"); //No I18N							
					}
								
				}
			}

		}
		catch (Exception cce) {
			logger.log(Level.SEVERE, "exception while checking closability ", cce); //No I18N			
		}
		logger.log(Level.FINE, "notFilled : "+fields);
		logger.log(Level.FINE, "WorkOrder closability = "+closability);
		return closability;
	}

	/**
	 * True only when an AgingDays value exists and is neither "0" nor empty. For example "5" gives
	 * true, while "0", "" or no row gives false.
	 */
	public Boolean isAgingEnabled() throws Exception {
		logger.log(Level.FINE,"in isAgingEnabled "); //No I18N
		Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2); //No I18N
		cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2)); //No I18N
		Object val= DBUtilities.getInstance().getResultObject("GlobalConfig", cr, "PARAMVALUE"); //No I18N

		if (val!=null && !val.toString().equals("0") && !val.toString().equals("")) {
			return true;
		}
		else
			return false;
	}

	/**
	 * Aging is disabled by deleting the config row, not by storing 0. isAgingEnabled then sees no
	 * value and returns false.
	 */
	public void disableAging() throws Exception {
		logger.log(Level.FINE,"in disableAging");
		Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2); //No I18N
		cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2)); //No I18N
		DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", cr); //No I18N
		if(dob.containsTable("GlobalConfig")) {
				Row ragRow = dob.getRow("GlobalConfig"); 
				ResourcesUtil.getInstance().getPersistenceRemote().delete(ragRow);
				logger.log(Level.FINE,"Request Aging Disabled"); //No I18N
		}
	}

	/**
	 * Auto-closes requests in Resolved status whose AUTOCLOSETIME passes the time check against
	 * now, limited to rows with ISPARENT true.
	 */
	public void checkAgedRequests() throws Exception {
		logger.log(Level.FINE,"in checkAgedRequests ..."); //No I18N
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder")); //No I18N
		Join woStates = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},2); //No I18N
		Long resolvedID = sdUtil.getStatusID("Resolved"); //No I18N
		Criteria aged = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),resolvedID,0); //No I18N
		aged = aged.and(new Criteria(Column.getColumn("WorkOrder","AUTOCLOSETIME"), Long.valueOf(System.currentTimeMillis()), 7)); //No I18N
		Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);  //No I18N
        aged = aged.and(trashCriteria);
		sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID")); //No I18N
		sql.addSelectColumn(Column.getColumn("WorkOrder","AUTOCLOSETIME")); //No I18N
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID")); //No I18N
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID")); //No I18N
		sql.addJoin(woStates);
		sql.setCriteria(aged);
		logger.log(Level.FINE,"select query is :\n"+sql); //No I18N
		DataObject agedRequests = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"aged requests are:"+agedRequests); //No I18N
		Iterator iter = agedRequests.getRows("WorkOrder"); //No I18N
		// Each request is closed on its own. A failure is logged and the loop goes on with the
		// next request.
		while(iter.hasNext()) {
			Row cRow=(Row)iter.next();
			Long woID = (Long)cRow.get("WORKORDERID"); //No I18N
			try {
				// Fixed texts are recorded as the close description and comment. CLOSEACCEPTED is
				// set to NO because the system user closes the request, not the requester.
				Hashtable closeParams = new Hashtable();
				closeParams.put("CLOSEDESCRIPTION","Closed aged Request."); //NO I18N
				closeParams.put("CLOSEACCEPTED","NO"); //NO I18N
				closeParams.put("CLOSECOMMENT","Aged Request was Closed."); //NO I18N

				closeRequest(woID.toString(),sdUtil.getSystemUser(),sdUtil.getScheme(),closeParams);
			}
			catch(Exception clExp) {
				logger.log(Level.SEVERE,"Exception while closing requestID:" + woID, clExp); //NO I18N
			}
		}
		logger.log(Level.FINE,"Exiting checkAgedRequests..."); //No I18N
	}

	public Boolean setRequestToCompletedStatus(String requestID, Long loggedUserID, Long completedState) throws Exception {
		return setRequestToCompletedStatus(requestID, loggedUserID, completedState, null);
	}

	/**
	 * Moves the request to completedState, persists it with a history entry, then sends
	 * notifications. If the query finds no row, nothing changes, a warning is logged, and true is
	 * still returned.
	 */
	public Boolean setRequestToCompletedStatus(String requestID, Long loggedUserID, Long completedState, String completedComment) throws Exception {
		logger.log(Level.FINE,"in setRequestToCompletedStatus WOID:"+requestID+" state:"+completedState); //No I18N
		try	{
			Long compStateID=completedState; 

			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*")); //No I18N
			sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //No I18N
			Criteria criteria = null;
			criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(requestID)),0); //No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),compStateID,1)); //No I18N
			sqImpl.setCriteria(criteria);
			String[] baseColumns = new String[]{"WORKORDERID"};
			String[] refColumns = new String[]{"WORKORDERID"};
			Join j = new Join("WorkOrder","WorkOrderStates",baseColumns,refColumns,2); //No I18N
			sqImpl.addJoin(j);
			logger.log(Level.FINE,"in resolveRequest -->> SQL is : \n"+RelationalAPI.getInstance().getSelectSQL(sqImpl)); //No I18N

			DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
			if(woDO.containsTable("WorkOrder")){
				Row woRow = woDO.getRow("WorkOrder");
				Row wosRow = woDO.getRow("WorkOrderStates");
				String statusID = ((Long)wosRow.get("STATUSID")).toString();
				Long siteId = (Long)woRow.get("SITEID");
				Long status=(Long)wosRow.get("STATUSID"); //No I18N
				// A request whose current status stops the clock is taken off hold before its
				// status changes.
				if(sdUtil.getStatusStopClock(new Long(statusID))){
					this.requestHoldOperation(woDO, "unhold", null,compStateID.toString());
				}
				if(sdUtil.getIsPending(new Long(statusID)) || statusID.equals(sdUtil.getStatusID("Resolved").toString())){ //If Request is in a pending state or a Resolved State
					// -1 marks a missing timestamp. Both -1 and 0 are replaced by the current
					// time, so a null COMPLETEDTIME becomes now.
					long createdTime = (woRow.get("CREATEDTIME")==null)?-1:((Long)woRow.get("CREATEDTIME")).longValue(); //No I18N
					long compTime = (woRow.get("COMPLETEDTIME")==null)?-1:((Long)woRow.get("COMPLETEDTIME")).longValue(); //No I18N
					if(compTime==0 || compTime==-1){
						compTime = System.currentTimeMillis();
					}
					woRow.set("COMPLETEDTIME", new Long(compTime)); //No I18N
					Long resolvedID = sdUtil.getStatusID("Resolved"); //No I18N
					// A request already in Resolved status keeps its RESOLVEDTIME. Otherwise a
					// missing RESOLVEDTIME takes the completion time.
					if(!status.equals(resolvedID)) { //Don't reset resolved time if the request is Resolved state
						long resolveTime = (woRow.get("RESOLVEDTIME")==null)?-1:((Long)woRow.get("RESOLVEDTIME")).longValue(); //No I18N
						if(resolveTime==0 || resolveTime==-1){
							resolveTime=compTime;
						}
						woRow.set("RESOLVEDTIME", new Long(resolveTime)); //No I18N
					}
					// TIMESPENTONREQ must not be null here. It is computed only when it is 0, so a
					// nonzero value is left as it is. createdTime may be -1 when CREATEDTIME was
					// null.
					Long timeSpent = ((Long)woRow.get("TIMESPENTONREQ")).longValue(); //No I18N
					if(timeSpent.longValue()==0) {
						Long slaID = (Long)woRow.get("SLAID"); //No I18N
						long timeSpentOnReq = WorkOrderUtil.getInstance().getTimeSpentOnReq(createdTime,compTime,new Long(requestID),siteId,slaID);
						logger.log(Level.FINE,"timeSpentOnReq "+timeSpentOnReq); //No I18N
	                    woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq)); //No I18N
					}
					woDO.updateRow(woRow);
				}
				wosRow.set("STATUSID",compStateID);
				DataObject histDO = createHistory(woDO,loggedUserID,"COMPLETED",new Long(compStateID.toString()),completedComment);

				woDO.updateRow(wosRow);
				// Only a non-blank comment is attached to the current operation.
				if(completedComment != null && !completedComment.trim().equals("")){ //No I18N
					// Passes the status comment on as a message property of the current operation
					this.addStatusCommentInfo(completedComment);
				}
				// The work order is saved before its history row is added. Notifications go out
				// only after both are stored.
				ResourcesUtil.getInstance().update(woDO);
				if(histDO != null){
					ResourcesUtil.getInstance().add(histDO);
				}
				else{
					logger.log(Level.FINE,"History data object is null.  No history addded");
				}
				// Receives the request's previous status ID and the new state.
				updateStatus4ThdReqs(new Long(requestID),new Long(statusID),loggedUserID,compStateID.toString());

				// The requester is always notified. The on-behalf-of user is notified only when
				// OBOID is set, and CC users and technicians are notified after that.
				notifyOnRequest((Long)woRow.get("WORKORDERID"),(Long)woRow.get("REQUESTERID"),"RequesterInfo",null);  //No I18N
				Long oboID = (Long)woRow.get("OBOID");

				if(oboID!=null)
					notifyOnRequest((Long)woRow.get("WORKORDERID"),oboID,"RequesterInfo",null);
				notifyOnRequest((Long)woRow.get("WORKORDERID"),null,"EmailCCUsers_ReqClosed",null);
				notifyOnRequest((Long)woRow.get("WORKORDERID"),null,"RequestCloseTechNotify", null); //No I18N
				return true;
			}
			else{
				logger.log(Level.WARNING,"DO does not contain WORKORDER");
			}
		}
		catch (Exception cre) {
			// Logged and rethrown, so the caller sees the failure.
			logger.logp(Level.SEVERE, "WorkOrderUtil","resolveRequest","Exception occured while Setting request to completed state ", cre); //No I18N
			throw cre;
		}
		return true;	
	}
	
	public void addStatusCommentInfo(String comment) throws Exception {
		Operation.addMessageProperty("COMMENT_INFO",comment);
	}

	/**
	 * Takes the user ID from the current session utility and uses the request scheme as the
	 * protocol.
	 */
	public Boolean resolveRequest(String requestID, HttpServletRequest request) throws Exception {
		Long userID = HdServiceDeskUtil.getInstance().getUserId(); 
		String protocol = request.getScheme(); //No I18N
		return resolveRequest(requestID, userID, protocol);
	}

	public Boolean resolveRequest(String requestID, Long loggedUserID, String protocol) throws Exception {
		return resolveRequest(requestID, loggedUserID, protocol, null);
	}

}
