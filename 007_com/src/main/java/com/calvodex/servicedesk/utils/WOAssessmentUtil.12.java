package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Computes per-assessment times for work orders and writes the derived time columns back to
 * WorkOrder.
 */
public class WOAssessmentUtil
{
	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

		  private DataObject getDataObjectToUpdate(Long woId)throws Exception
		  {
			  
				  SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
				  
				  Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.INNER_JOIN);
				  sql.addJoin(join);
				  
				  join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.LEFT_JOIN);
				  sql.addJoin(join);
				  
				  join = new Join("WO_Assessment", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
		          sql.addJoin(join);
				  
				  Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
				  sql.addJoin(slaJoin);
				  
				  Join woJoin = new Join("WO_Assessment", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
				  sql.addJoin(woJoin);

				  Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId,QueryConstants.EQUAL);
				  sql.setCriteria(crit);
				  
				  sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
				  sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
				  sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				  sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
				  // Rows come back ordered by EXECUTEDTIME, newest first. The inner join keeps
				  // only assessments that have WO_Group_Info rows; the other tables are
				  // left-joined and may be missing.
				  sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));
				  return DataAccessUtil.getInstance().get(sql);
			  
			
		  }
		  
	  private boolean isCompletedStatus(Long statusId)throws Exception
	  {
		  DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		  boolean isClosedStatus = false;
		  boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		  // For a pending status the answer is its stop-clock flag, and the closed check below is
		  // skipped.
		  if (isPending) {
			  return HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		  }
			
		  // A non-pending status counts as completed unless it is the status whose INTERNALNAME is
		  // "Closed". If no such definition exists, every non-pending status returns true.
		  Row row = statusDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.EQUAL));
		  if(row != null){
			  Long closedId = ((Long)row.get("STATUSID"));
		        if(closedId.equals(statusId)){
		                   isClosedStatus = true;
		            }
		  }
	        return !isClosedStatus;
	  }
	  
	 private void addOLAInformation(DataObject woDO, JSONObject groupJson,DataObject woGroupOLADO,Long timeSpent)throws Exception
	  {
		  // Groups are annotated only when OLA data is present; otherwise groupJson is left
		  // untouched.
		  if (woDO != null && woGroupOLADO != null && !woDO.isEmpty() && groupJson != null && woGroupOLADO.containsTable("WO_Group_OLA_Info"))
		  {
			  Long userId = ServiceDeskUtil.getInstance().getUserId();
			  SDResourceBundle bnd = new SDResourceBundle(userId);
			
			  // optLong gives 0 when "id" is absent or not a number.
			  Long queueId = groupJson.optLong("id");
			  QueueUtil.getInstance().getQueueName(queueId);
			  Long currentGroupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
			  Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
			  HdServiceDeskUtil.getInstance().getSiteForGroup(queueId);
			  Boolean isPendingState = HdServiceDeskUtil.getInstance().getIsPending(statusId);
			 
			  Row groupOLAInfoRow = woGroupOLADO.getRow("WO_Group_OLA_Info",new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, QueryConstants.EQUAL));
			  if(groupOLAInfoRow != null)
			  {
				  Long olaDeltaTime = (Long) groupOLAInfoRow.get("ALLOWED_TIME");
				  String olaTime = this.getFormattedTimeSpent(olaDeltaTime);
				  
				  Boolean isViolated = (Boolean) groupOLAInfoRow.get("IS_VIOLATED");
			  
				  Long timeDiff = olaDeltaTime - timeSpent;
			  
				  String groupStatus = "";
				  // Example: ALLOWED_TIME 3600000 and timeSpent 4500000 give timeDiff -900000, so
				  // the label shows the formatted 900000.
				  if (timeDiff < 0) 
				  {
					  String formattedDiff = this.getFormattedTimeSpent(-timeDiff);
					  // The present-tense label is used only while the work order still sits in
					  // this group and its status is pending. Every other group gets the
					  // past-tense label.
					  if (currentGroupId != null && currentGroupId.equals(queueId) && isPendingState) 
					  { // status of this group
						  groupStatus = bnd.getString("sdp.requests.view.delayby") + " " + formattedDiff;
					  } 
					  else
					  { // status of other groups
						  groupStatus = bnd.getString("sdp.requests.view.delayedby") + " " + formattedDiff;
					  }
				  } 
				  else 
				  {
					  // Time left is shown only for the current group in a pending status. Other
					  // groups within their allowed time keep an empty status.
					  if (currentGroupId != null && currentGroupId.equals(queueId)  && isPendingState)
					  {
						  String formattedDiff = this.getFormattedTimeSpent(timeDiff);
						  groupStatus = bnd.getString("sdp.requests.view.duein") + " " + formattedDiff;
					  } 
				  }
				  groupJson.put("ola_time", olaTime);
				  groupJson.put("time_elapsed",timeSpent);
				  groupJson.put("is_violated",isViolated);
				  groupJson.put("diff_status", groupStatus);
			  } 
		  }
	  }
	  
	  
	  public long getTotalTechUnassignedTime(Long woId, Long slaID, Long siteID, Long groupId) throws Exception
	  {
		  DataObject techDObj = this.getTechAssessmentDataObject(woId);
		  
		  long totalTechUnassignedTime = 0;
		  
		  Iterator it = techDObj.getRows("WO_Tech_Info");
		  while (it.hasNext())
		  {
			  Row woTechInfosRow = (Row) it.next();
			  
			  Long assessId = (Long) woTechInfosRow.get("ASSESSMENTID");
			  
			  Long techId = (Long) woTechInfosRow.get("TECHNICIANID");
		
			  Long endTime = (Long) woTechInfosRow.get("ENDTIME");
			  Long timeSpent = (Long) woTechInfosRow.get("TIMESPENT");
			  Long timeSpentInMinutes = 0l;
			  
			  Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
			  // The matching WO_Assessment row must be in the same DataObject for its EXECUTEDTIME
			  // to be read.
			  Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
			  Long executionTime =  (Long) woAssessRow.get("EXECUTEDTIME");
			  
			  long longTimeSpent = 0;
			  if(timeSpent != null){
				  timeSpentInMinutes = timeSpent;
				  longTimeSpent = timeSpent;
			  }
			  
			  if(endTime == null)	// assessment still open, measured up to now
			  {
				  endTime = System.currentTimeMillis();
				  
				  Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
				  Iterator <Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info", slaCriteria);
				  
				  // When SLA slices exist for an open assessment, their times are added on top of
				  // the stored TIMESPENT. Otherwise the stored value is replaced by the span from
				  // EXECUTEDTIME to now, recomputed below.
				  if (slaRows.hasNext())
				  {
					  while (slaRows.hasNext())
					  {
						  Row slaRow = slaRows.next();
						  Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
						  if (slaTimeSpent == null)
						  {
							  Long slaStartTime = (Long) slaRow.get("STARTTIME");
							  // An open SLA slice has no stored TIMESPENT, so it is measured from
							  // its STARTTIME up to now. Null SLA, site or group ids are passed as
							  // -1.
							  slaTimeSpent = this.getTimeSpent(woId, slaStartTime, endTime, slaID == null ? -1 : slaID, siteID == null ? -1 : siteID, groupId == null ? -1 : groupId);
						  }
						  longTimeSpent  += slaTimeSpent;	
						  timeSpentInMinutes += slaTimeSpent;
					  }
				  }
				  else
				  {
					  timeSpentInMinutes = this.getTimeSpent(woId, executionTime, endTime, slaID == null ? -1 : slaID, siteID == null ? -1 : siteID, groupId == null ? -1 : groupId);
					  
					  // subtracting the on-hold periods of this assessment
					  long totalHoldPeriod = 0;
					  crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
					  Iterator itr = techDObj.getRows("Hold_Period_Tech", crit);
					  while (itr.hasNext())
					  {
						  Row holdPeriodRow = (Row) itr.next();
						  
						  Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
						  Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
						  
						  if (holdOffTime == null)
						  {
							  holdOffTime = endTime;
						  }
						  
						  totalHoldPeriod += this.getTimeSpent(woId, holdTime, holdOffTime, slaID == null ? -1 : slaID, siteID == null ? -1 : siteID, groupId == null ? -1 : groupId);
					  }
					  
					  // Example: if the span from execution to now counts 120 and two hold periods
					  // count 20 and 10, the assessment contributes 90. A hold with no
					  // HOLD_OFF_TIME is still running and is cut at now.
					  timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
					  longTimeSpent = timeSpentInMinutes;
				  }
			  }
			  
			  // Only assessments with no technician count towards the total; the times of assigned
			  // assessments are computed but not added.
			  if(techId == null){
				  totalTechUnassignedTime += longTimeSpent;
			  }
		  }
		  
		  
		  return totalTechUnassignedTime;
	  }
	  
	  public void updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(DataObject woDObj) {
		  
		  try {
			  
			  // nothing to update when the status is missing
			  if(woDObj.getRow("WorkOrderStates") == null ||
					  woDObj.getRow("WorkOrderStates").getLong("STATUSID")  == null)
				  return;
			  
			  DataObject workorderDo = null; Row workorderRow = null; 
			  
			  Map assessmentMap = this.getRequiredDataAsHashMap(woDObj);
			  Long oldStatusId = (Long) assessmentMap.get("OldstatusId");
			  Long nextStatus = (Long) assessmentMap.get("StatusId");
			  Long woId = (Long) assessmentMap.get("WOId");
			  Long currentGroupId = (Long) assessmentMap.get("CurrentGroupId");
			 
		      long timeSpent = 0L;
		      boolean workorderDoCreated = false;
		      
		      // Nothing is recalculated unless the status actually changed, and both the old and
		      // the new id must be known.
		      if ( (oldStatusId != null && nextStatus != null) 
						&& (!oldStatusId.equals(nextStatus)) ){
		    	  
		    	 
		    	  //Update OnHoldTime
		    	  if ( HdServiceDeskUtil.getInstance().getStatusStopClock( oldStatusId )
		    			  && HdServiceDeskUtil.getInstance().getIsPending( oldStatusId ) ) {
		    		  
		    		  //Get Total OnHold Time
		    		  SelectQueryImpl assessmentQuery = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		    		  // ONHOLDTIME is rebuilt as the sum of TIMESPENT over every status period of
		    		  // this work order whose status stops the clock and is pending. This runs
		    		  // only when leaving such a status.
		    		  assessmentQuery.addJoin(new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, Join.INNER_JOIN));
		    		  assessmentQuery.addJoin(new Join("WO_Status_Info", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment","WORKORDERID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
		            assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
		            assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
		            
		            Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,QueryConstants.EQUAL);
		            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, QueryConstants.EQUAL));
		            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL));
		            
		            assessmentQuery.setCriteria(crit);
		            
		            DataObject assessDo = DataAccessUtil.getInstance().get(assessmentQuery);
					
					if ( assessDo != null && assessDo.containsTable( "WO_Status_Info" ) ) {
						
						Iterator itr = assessDo.getRows( "WO_Status_Info" );
						Long tsR = null;
						
						while ( itr.hasNext() ) {
							Row assessRow = (Row) itr.next();
							tsR = (Long) assessRow.getLong( "TIMESPENT" );
							// A period with no TIMESPENT adds zero, so an empty result writes 0 to
							// ONHOLDTIME.
							timeSpent += ( tsR != null ? tsR.longValue() : 0 );
						}
					}
					
					//Update to WorkOrder Table
					SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
					
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "ONHOLDTIME"));
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
					workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
					
					workorderDo = DataAccessUtil.getInstance().get(workorderSq);
					// The work order row must exist. It is written back later by the single update
					// at the end.
					workorderRow = workorderDo.getRow("WorkOrder");
					
					workorderRow.set("ONHOLDTIME", timeSpent);
					
					workorderDo.updateRow(workorderRow);
					
					// The flag tells the unassigned-time branch to reuse this row and tells the
					// final step to persist it.
					workorderDoCreated = true;
		    	  }
				
		    	  //Update TotalUnassignedTime
                  if(HdServiceDeskUtil.getInstance().getIsPending( oldStatusId )
                		  && !HdServiceDeskUtil.getInstance().getIsPending( nextStatus ))
                  {	  
                	  //Update to WorkOrder Table
                	  if(!workorderDoCreated)
                	  {
	  					// The row is loaded here only when the on-hold branch above did not
	  					// already fetch it.
	  					SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
	  					
	  					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	  					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
	  					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
	  					
	  					workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
	  					
	  					workorderDo = DataAccessUtil.getInstance().get(workorderSq);
	  					workorderRow = workorderDo.getRow("WorkOrder");
	  					
	  					workorderDoCreated = true;
                	  }
  					
                	  // Status flags, SLA and times are read from the DataObject passed in. Only
                	  // the fetched workorderDo is changed and saved.
                	  Row woRow = woDObj.getRow("WorkOrder");
                	  Row wosRow = woDObj.getRow("WorkOrderStates");
                	  
                	  // getting the sla id, site id
    				  Long siteId = (Long) woRow.get("SITEID");
    				  Long slaId = (Long) woRow.get("SLAID");
					  
    				  // TOTALUNASSIGNEDTIME is recomputed when the status moves from pending to
    				  // non-pending. Null SLA, site or group ids are passed as -1.
    				  Long unassignedtime = new Long(getInstance().getTotalTechUnassignedTime(woId, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, currentGroupId == null ? -1 : currentGroupId));
    				  workorderRow.set("TOTALUNASSIGNEDTIME", unassignedtime);
    				  
    				  Boolean isSLAViolated = (Boolean) wosRow.get("ISOVERDUE");
  					  Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
    				  TimeZone timeZone =  ServiceDeskUtil.getInstance().getTimeZone(siteId);
    				  boolean overRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false;
    				  Long groupId = null;
    				  
    				  if (woDObj.containsTable("WorkOrder_Queue"))
    				  {
    					  groupId = (Long) woDObj.getFirstValue("WorkOrder_Queue", "QUEUEID");
    				  }
    				  
    				  // Without an SLA, or when its details are not found for the site, the
    				  // 24-hour, holiday and weekend overrides stay false.
    				  if (slaId != null) 
                      {
	  						HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, "SLA",null, isCatalogTemplate);
	  						if(slaDetails != null)
	  						{
	  							overRideOH = (boolean)slaDetails.get("IS24HourSLA");
	  							isOverRideHolidays = (boolean)slaDetails.get("ISHolidayEnableSLA");
	  							isOverRideWeekends = (boolean)slaDetails.get("ISWeekendEnableSLA");
	  						}
	  						else
	  						{
	  							logger.log(Level.INFO, "SLAID :{0} do not exists under the given siteID {1} called from getTimeSpentOnReq()", new Object[]{slaId,siteId});
	  						}
                      }
	                  
	                  if (isSLAViolated)
	                  {
	                	  Long createdTime = (Long) woRow.get("CREATEDTIME");
	                	  Long resolvedTime = (Long) woRow.get("RESOLVEDTIME");
	                	  Long dueByTime = (Long) woRow.get("DUEBYTIME");
	                	  
	                	  // the completed time, when set, is used as the end of the overdue period
	                	  Long closedTime = System.currentTimeMillis();
		                  Long completedTime = (Long) woRow.get("COMPLETEDTIME");
		                  if(completedTime != null && completedTime > 0)
		                  {
		                	  closedTime = completedTime;
		                  }
		                  
		            	  Long overDueTime1 = null;
		            	
		                  // The overdue period runs from DUEBYTIME to the resolved time if set,
		                  // else the completed time, else now.
		                  Long endTime = (resolvedTime != null && resolvedTime > 0) ? resolvedTime : closedTime;
		                  
		                  overDueTime1 = getInstance().getTimeSpent(woId, dueByTime, endTime, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, groupId == null ? -1 : groupId);
		                  
		                  if (overDueTime1 != null)
		                  {
		                	  // On-hold time within the same window is subtracted, so time paused
		                	  // after the deadline does not count as age after violation.
		                	  overDueTime1 = overDueTime1 - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId, timeZone, siteId , groupId, overRideOH, isOverRideHolidays, isOverRideWeekends, dueByTime, endTime, null);
		                	  workorderRow.set("AGEAFTERVIOLATION", overDueTime1);
		                	  workorderDo.updateRow(workorderRow);
		                  }  
	                  }
		                  
	                  Boolean isFRViolated = (Boolean) wosRow.get("IS_FR_OVERDUE");
	                  if (isFRViolated)
	                  {
	                	  Long overDueTime = null;
	                	  Long createdTime = (Long) woRow.get("CREATEDTIME");
	                	  
	                	  // the completed time, when set, is used as the end of the overdue period
	                	  Long closedTime = System.currentTimeMillis();
	  	                  Long completedTime = (Long) woRow.get("COMPLETEDTIME");
	  	                  if(completedTime != null && completedTime > 0)
	  	                  {
	  	                	  closedTime = completedTime;
	  	                  }
	  	                  
	  	                  Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
	                	  Long frDueByTime = (Long) woRow.get("FR_DUETIME");
	                	  
	                	  Long delayedTime = null;
	                	  // First-response overdue time runs from FR_DUETIME to RESPONDEDTIME when
	                	  // set, otherwise to the completed time or now. On-hold time in that
	                	  // window is subtracted below.
	                	  if (respondedTime != null && respondedTime > 0)
	                	  {
	                		  delayedTime = respondedTime;
	                	  }
	                	  else
	                	  {
	                		  delayedTime = closedTime;
	                	  }
	                	  
	                	  overDueTime = this.getTimeSpent(woId, frDueByTime, delayedTime, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, groupId == null ? -1 : groupId);
	                	  
	                	  if (overDueTime != null)
	                	  {
	                		  overDueTime = overDueTime - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId ,timeZone, siteId , groupId, overRideOH, isOverRideHolidays, isOverRideWeekends, frDueByTime, delayedTime,null);
	                		  workorderRow.set("AGEAFTERSLARESPONSEVIOLATION", overDueTime);
	                		  workorderDo.updateRow(workorderRow);
	                	  }
	                  }
                  }
			             
		      }  
			  
				// Changes are saved in one update, and only if a WorkOrder row was loaded. When
				// the status did not change, nothing is written.
				if(workorderDoCreated)
				{
				  logger.log(Level.FINE, "updateTotalUnassignedOnholdAgeAfterViolationTimeColumns : workorderDo - {0}", new Object[]{workorderDo});
				  ResourcesUtil.getInstance().update(workorderDo);
				}	  
		  }
		  
		  catch(Exception e)
		  {
			  // Any failure is printed and swallowed, so the caller is never told. If it happens
			  // before the update above, nothing is saved.
			  e.printStackTrace();
		  }
		  
	  }
	  
}
