package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WOAssessmentUtil
{        

	/**
	 * Returns whether the work order's status is pending. If several WO_Status_Info rows match,
	 * only the last one iterated decides.
	 */
	private boolean getStatusInfoDataObject(Long woId) throws Exception {
		Long statusId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.INNER_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
		DataObject woStatusInfoObj = DataAccess.get(sql);
		Iterator itr = woStatusInfoObj.getRows("WO_Status_Info");
		while(itr.hasNext()) {
			Row woStatusInfoRow = (Row) itr.next();
			statusId = (Long) woStatusInfoRow.get("STATUSID");
		}
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if(!isPending) {
			return false;
		}
		return true;
	}
	
	public void updateGroupInfoAssessment(Long woId) throws Exception {
		boolean isStatusUpdated = false;
		DataObject assessDO = getDataObjectToUpdate(woId);
		if(assessDO != null && assessDO.containsTable("WO_Assessment")) {
			// Continues only when the status check above reports pending.
			boolean isClosedOrResolved = getStatusInfoDataObject(woId);
			if(isClosedOrResolved) {
				Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
				if(woGroupInfoRow != null) {
					Long prevValue = (Long) woGroupInfoRow.get("GROUPID");
					Long endTime = System.currentTimeMillis();
					HashMap<String, Object> assessmentMap = new HashMap<String, Object>();
					assessmentMap.put("WOId", woId);
					assessmentMap.put("GroupId", null);
					assessmentMap.put("WOId", woId);
					String prevGroupIdStr = null;
					if(prevValue != null) {
						prevGroupIdStr = prevValue.toString();
					}
					// The new group id is null, so this compares the current group against no
					// group.
					boolean isNewNOldIdSame = StringUtil.equals(null, prevGroupIdStr);
					if(!isNewNOldIdSame) {
						// Sums every hold period for this group, in minutes. With no
						// Hold_Period_Group rows (left join) the loop never runs and the total
						// stays 0.
						long totalHoldPeriod = 0;
						Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
						while(itr.hasNext()) {
							Row grpHoldRow = (Row) itr.next();
							Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
							Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
							// A null HOLD_OFF_TIME marks a hold that is still open. It is closed
							// at endTime so that its length counts toward the total.
							if(holdOffTime == null) {
								Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
								holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
								grpHoldRow.set("HOLD_OFF_TIME", endTime);
								grpHoldRow.set("HOLD_PERIOD", holdPeriod);
								assessDO.updateRow(grpHoldRow);
							}
							totalHoldPeriod += holdPeriod;
						}
						Row wo_AssessRow = assessDO.getRow("WO_Assessment");
						Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
						// Elapsed minutes minus holds. For example, executed 120 minutes ago with
						// holds of 30 and 15 gives 120 - 45 = 75.
						Long timeSpent = getTimeSpentInMinutes(woId, actualStartTime, endTime) - totalHoldPeriod;
						woGroupInfoRow.set("NEXTGROUPID", null);
						woGroupInfoRow.set("ENDTIME", endTime);
						woGroupInfoRow.set("TIMESPENT", timeSpent);
						assessDO.updateRow(woGroupInfoRow);
						// The closed group row and updated holds are written before addGroupInfo
						// runs and before a new hold row is started.
						ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
						
						
						Long assessId = addGroupInfo(assessmentMap);
						
						Row woStatesRow = assessDO.getRow("WorkOrderStates");
						Long statusId = (Long) woStatesRow.get("STATUSID");
						boolean isTimerNotStoped = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
						boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
						// Opens a new hold for the new assessment, starting at endTime. Its
						// HOLD_OFF_TIME is left unset, so later passes treat it as open.
						if(isTimerNotStoped && isPending) {
							Row holdGroupRow = new Row("Hold_Period_Group");
							DataObject holdPeriodDO = DataAccess.constructDataObject();
							holdGroupRow.set("ASSESSMENTID", assessId);
							holdGroupRow.set("HOLD_TIME", endTime);
							holdPeriodDO.addRow(holdGroupRow);
							DataAccess.add(holdPeriodDO);
						}
					}
					else {
						if(isStatusUpdated) {
							assessDO = checkNUpdateStoppedGroupPeriod(assessDO, assessmentMap);
							ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Closes the first hold row whose HOLD_OFF_TIME is null, using the current time. It returns
	 * the same DataObject; the caller persists it.
	 */
	private DataObject checkNUpdateStoppedGroupPeriod(DataObject assessDO, Map<String, Object> assessmentMap) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, QueryConstants.EQUAL);
		Row holdGroupRow = assessDO.getRow("Hold_Period_Group", crit);
		if(holdGroupRow != null) {
			Long woId = (Long) assessmentMap.get("WOId");
			Long endTime = System.currentTimeMillis();
			Long timerStopStartTime = (Long) holdGroupRow.get("HOLD_TIME");
			Long holdPeriod = getTimeSpentInMinutes(woId, timerStopStartTime, endTime);
			holdGroupRow.set("HOLD_OFF_TIME", endTime);
			holdGroupRow.set("HOLD_PERIOD", holdPeriod);
			assessDO.updateRow(holdGroupRow);
		}
		
		return assessDO;
	}
	
	/**
	 * Inner join keeps only assessments that have group info. Holds and states are left-joined, so
	 * they may be absent. Rows are sorted by ASSESSMENTID, highest first.
	 */
	private DataObject getDataObjectToUpdate(Long woId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.INNER_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Assessment", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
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
    	sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"),false));
		return DataAccess.get(sql);
	}
	
	/**
	 * Only status rows with a non-null ENDTIME count. Returns null when fewer than two such rows
	 * exist.
	 */
	private Long getLastClosedTime(Long woId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("WO_Status_Info", "ENDTIME"), null, QueryConstants.NOT_EQUAL));
		
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		DataObject assessDO = DataAccess.get(sql);
		int i = 0;
		Iterator<?> it = assessDO.getRows("WO_Status_Info");
		Long closedTime = null;
		// Rows are sorted newest first; the second row holds the previous end time
		while(it.hasNext()) {
			Row statusRow = (Row) it.next();
			if(i==1) {
				return (Long) statusRow.get("ENDTIME");
			}
			i++;
		}
		return closedTime;
	}


	/**
	 * The result is in minutes: 1 day, 2 hours, 30 minutes gives 1440 + 120 + 30 = 1590. All three
	 * arguments must be non-null, because unboxing a null throws NullPointerException.
	 */
	private Long getSLATimeForAssessment(Long slaDays, Long slaHours, Long slaMin) {

		return slaDays*24*60+slaHours*60+slaMin;
	}
	
	/**
	 * A pending status returns its stop-clock flag. Any other status returns true unless it
	 * matches the status whose INTERNALNAME is "Closed".
	 */
	private boolean isCompletedStatus(Long statusId) throws Exception {
		DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		boolean isClosedStatus = false;
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if(isPending){
			return HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		}		
		else{
			Row row = statusDO.getRow("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.EQUAL));
			// If no "Closed" definition exists, every non-pending status returns true.
			if(row != null){
				Long closedId = (Long) row.get("STATUSID");
				if(closedId.equals(statusId)){
					isClosedStatus = true;
					}
			}
			if(!isClosedStatus) {
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	
	
}
