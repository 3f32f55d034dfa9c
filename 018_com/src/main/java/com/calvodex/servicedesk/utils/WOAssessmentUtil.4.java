package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks per-technician time on a work order. WO_Tech_Info rows hold each technician's span
 * (ENDTIME, TIMESPENT, NEXTTECHNICIANID). Hold_Period_Tech rows hold intervals when the timer was
 * stopped. A hold row with no HOLD_OFF_TIME is a stop that is still open.
 */
public class WOAssessmentUtil
{
	/**
	 * Applies a technician or status change while the timer runs. Returns true whenever a
	 * WO_Tech_Info row exists for the work order, even if neither branch writes anything.
	 * assessProp must map WOId to a Long and IsTechChanged, IsReopened and IsReopenFromResolved to
	 * Booleans, or the casts below fail.
	 */
	private boolean updateTechTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception 
	{
		boolean hasLogged = false;
		Long woId = (Long) assessProp.get("WOId");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},2);
		sql.addJoin(join);
		join = new Join("WO_Assessment", "Hold_Period_Tech", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
		
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));
		// Sorts by ASSESSMENTID descending, so getRow is expected to give the row with the highest
		// id. Loops that keep the last iterated row can end on a different row.
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		
		DataObject assessDO = DataAccess.get(sql);
		if(assessDO != null)
		{
			Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
			if(woTechInfoRow != null)
			{
				// Tech_id null and prev_tech_id null - not changed tech, changed tech null and prev_tech not null - changed tech
				boolean isTechChanged = (boolean) assessProp.get("IsTechChanged");
				Long techInfoTechId = (Long)woTechInfoRow.get("TECHNICIANID");
				Long techId = (Long)assessProp.get("TechId");
				// An explicit IsTechChanged is trusted. Otherwise the ids are compared as strings,
				// so a null TechId matches a null TECHNICIANID and counts as no change.
				if(!isTechChanged)
				{
					String techIdStr = null;
					if(techId != null)
					{
						techIdStr = techId.toString();
					}
					String techInfoTechIdStr = null;
					if(techInfoTechId != null)
					{
						techInfoTechIdStr = techInfoTechId.toString();
					}
					boolean isEqual = StringUtil.equals(techIdStr, techInfoTechIdStr);
					if(isEqual)
					{
						isTechChanged = false;
					}
					else
					{
						isTechChanged = true;
					}
				}
				// One timestamp closes every hold row and ends the span, so the intervals meet
				// exactly and leave no gap.
				Long endTime = System.currentTimeMillis();
				boolean isReopened = (boolean) assessProp.get("IsReopened");
				boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
				if(isTechChanged)
				{
					long totalHoldPeriod = 0l;
					Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
					while(itrHold.hasNext())
					{
						Row techHoldRow = (Row) itrHold.next();
						Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
						Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
						if(holdOffTime == null)
						{
							Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
							holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
							techHoldRow.set("HOLD_OFF_TIME", endTime);
							techHoldRow.set("HOLD_PERIOD", holdPeriod);
							assessDO.updateRow(techHoldRow);
						}
						totalHoldPeriod += holdPeriod;
					}
					Row wo_AssessRow = assessDO.getRow("WO_Assessment");
					Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
					Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
					
					// Only holds of the current assessment are subtracted from its span. Holds of
					// earlier assessments in the same result are left out.
					Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), currentAssessId, 0);
					Long holdTimeSpent = 0l;
					Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Tech", holdCrit);
					while(holdPeriodItr.hasNext())
					{
						Row holdPeriodTechRow = (Row) holdPeriodItr.next();
						Long localHoldTimeSpent = (Long) holdPeriodTechRow.get("HOLD_PERIOD");
						if(localHoldTimeSpent == null)
						{
							Long holdTime = (Long) holdPeriodTechRow.get("HOLD_TIME");
							Long holdOffTime = (Long) holdPeriodTechRow.get("HOLD_OFF_TIME");
							if(holdOffTime == null)
							{
								holdOffTime = endTime;
							}
							localHoldTimeSpent = getTimeSpentInMinutes(woId, holdTime, holdOffTime);
						}
						holdTimeSpent = holdTimeSpent + localHoldTimeSpent;
					}
					// The span minus its holds, e.g. 120 elapsed minus holds of 20 and 10 gives
					// TIMESPENT 90.
					Long timeSpent = getTimeSpentInMinutes(woId, actualStartTime, endTime) - holdTimeSpent;
					Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
					woTechInfoRow.set("NEXTTECHNICIANID", techId);
					// A row that already has an ENDTIME keeps its original end and TIMESPENT. Only
					// NEXTTECHNICIANID is overwritten.
					if(oldEndTime == null)
					{
						woTechInfoRow.set("ENDTIME", endTime);
						woTechInfoRow.set("TIMESPENT", timeSpent);
					}
					assessDO.updateRow(woTechInfoRow);
					if(isReopened || isReopenFromResolved)
					{
						Iterator<?> it = assessDO.getRows("WO_Tech_Info");
						Long closeStartTime = null;
						Long lastAssessmentId = null;
						Row wo_Tech_InfoRow =null;
						while(it.hasNext()) {
							wo_Tech_InfoRow = (Row) it.next();
							closeStartTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
						}

						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
						Row timerStopRow = null;
						Long lastOnHoldAssessmentId = null;
						while(itr.hasNext()) {
							timerStopRow = (Row) itr.next();
							lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
						}
	
						// On reopen, the time since the last ENDTIME is recorded as a hold, so the
						// closed or resolved interval is not counted as work.
						timeSpent=getTimeSpentInMinutes(woId, closeStartTime, endTime);
						String lastOnHoldAssessmentIdStr = null;
						if(lastOnHoldAssessmentId != null) 
						{
							lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
						}
						// If the latest hold row already belongs to the last assessment, its open
						// holds are closed instead of adding a second row for the same interval.
						boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());
						if(isEqual) 
						{
							Iterator<?> holdItr = assessDO.getRows("Hold_Period_Tech");
							while(holdItr.hasNext()) 
							{
								Row techHoldRow = (Row) holdItr.next();
								Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
								if(holdOffTime == null) 
								{
									Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
									Long holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
									techHoldRow.set("HOLD_OFF_TIME", endTime);
									techHoldRow.set("HOLD_PERIOD", holdPeriod);
									assessDO.updateRow(techHoldRow);
								}
							}
						}
						else
						{
							DataObject holdPeriodDO = DataAccess.constructDataObject();
							Row timerStopNewRow = new Row("Hold_Period_Tech");
							timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
							timerStopNewRow.set("HOLD_TIME", closeStartTime);
							timerStopNewRow.set("HOLD_OFF_TIME", endTime);
							timerStopNewRow.set("HOLD_PERIOD", timeSpent);
							holdPeriodDO.addRow(timerStopNewRow);
							// This insert goes through DataAccess directly and does not wait for
							// the update of assessDO below.
							DataAccess.add(holdPeriodDO);
						}
					}
					
					// The outgoing row's ENDTIME and NEXTTECHNICIANID are persisted before
					// addTechInfo runs.
					ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
					addTechInfo(assessProp);
					
				}
				else if(isStatusUpdated)
				{
					if (isReopened || isReopenFromResolved) {
						Iterator<?> it = assessDO.getRows("WO_Tech_Info");
						Long lastAssessmentId = null;
						Row wo_Tech_InfoRow =null;
						Long closedTime = null;
						while(it.hasNext()) 
						{
							wo_Tech_InfoRow = (Row) it.next();
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
							closedTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
						}
						Long closeStartTime = (Long) woTechInfoRow.get("ENDTIME");
						// Clearing ENDTIME on the current row makes its span open again after the
						// reopen.
						woTechInfoRow.set("ENDTIME", null);
						assessDO.updateRow(woTechInfoRow);
						DataObject holdPeriodDO = DataAccess.constructDataObject();
						Row timerStopNewRow = new Row("Hold_Period_Tech");
						Long timeSpent = getTimeSpentInMinutes(woId, closedTime, endTime);
						timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
						timerStopNewRow.set("HOLD_TIME", closedTime);
						timerStopNewRow.set("HOLD_OFF_TIME",endTime);
						timerStopNewRow.set("HOLD_PERIOD", timeSpent);
						holdPeriodDO.addRow(timerStopNewRow);
						DataAccess.add(holdPeriodDO);
					}
					else
					{
						// A plain status change only closes open holds at endTime, which restarts
						// the timer.
						Long stoppedTimerTimePeriod = null;
						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
						while(itr.hasNext())
						{
							Row holdPeriodTechRow = (Row) itr.next();
							Long holdOffTime = (Long) holdPeriodTechRow.get("HOLD_OFF_TIME");
							if(holdOffTime == null)
							{
								Long holdTime = (Long) holdPeriodTechRow.get("HOLD_TIME");
								Long holdTimePeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
								
								holdPeriodTechRow.set("HOLD_OFF_TIME", endTime);
								holdPeriodTechRow.set("HOLD_PERIOD", holdTimePeriod);
								assessDO.updateRow(holdPeriodTechRow);
							}
						}
					}
					ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				}
				hasLogged = true;
			}
		}
		return hasLogged;
	}
	
	/**
	 * Applies a technician or status change while the timer is stopped. Every path that writes
	 * ends by inserting an open hold row at the current time, so the new or current assessment
	 * starts stopped.
	 */
	private void updateTechTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception  
	{
		Long woId = (Long) assessProp.get("WOId");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},2);
		sql.addJoin(join);
		// Holds are joined through WO_Tech_Info, and only spans with no NEXTTECHNICIANID are
		// fetched. Spans already handed over are not touched.
		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), null, 0));
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
		
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		
		DataObject assessDO = DataAccess.get(sql);
		if(assessDO != null && assessDO.containsTable("WO_Tech_Info"))
		{
			Long currTimeAsEndTime=System.currentTimeMillis();
			boolean isReopened = (boolean) assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
			Row woTechInfoRow = null;
			Long closeOrResolvedTime = null;
            Long assessmentId = null;
			// Outside a reopen, the open span (ENDTIME null) is preferred. Otherwise the last row
			// iterated is used. The reopen path needs that row's ENDTIME as the close time.
			if (!isReopened && !isReopenFromResolved)
			{
				crit = new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"), null, 0);
				woTechInfoRow = assessDO.getRow("WO_Tech_Info", crit);
				if(woTechInfoRow == null)
				{
					Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
					while(itr.hasNext())
					{
						woTechInfoRow = (Row) itr.next();
					}
				}
            } else {
                Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
                while(itr.hasNext()) {
                    woTechInfoRow = (Row) itr.next();
                    closeOrResolvedTime = (Long) woTechInfoRow.get("ENDTIME");
                    assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
                }

            }
			
			boolean isTechChanged = (boolean)assessProp.get("IsTechChanged");
			Long techId = (Long)assessProp.get("TechId");
			// containsTable above ensures at least one WO_Tech_Info row, so woTechInfoRow is not
			// null here.
			Long techInfoTechId = (Long)woTechInfoRow.get("TECHNICIANID");
			if(!isTechChanged) 
			{
				String techIdStr = null;
				if(techId != null) 
				{
					techIdStr = techId.toString();
				}
				String techInfoTechIdStr = null;
				if(techInfoTechId != null) 
				{
					techInfoTechIdStr = techInfoTechId.toString();
				}
				boolean isEqual = StringUtil.equals(techIdStr, techInfoTechIdStr);
				// Without a TechId key, no change is inferred, even though a missing key compares
				// equal to a null TECHNICIANID.
				if(assessProp.containsKey("TechId")) 
				{
					if(isEqual) 
					{
						isTechChanged = false;
					}
					else 
					{
						isTechChanged = true;
					}
				}
			}
			if(isTechChanged) 
			{
				long totalHoldPeriod = 0l;
				Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
				while(itr.hasNext())
				{
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
					if(holdOffTime == null)
					{
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						// Open holds are closed and every hold is summed. Each closed hold row
						// needs a HOLD_PERIOD, or the unboxing fails.
						holdPeriod = getTimeSpentInMinutes(woId, holdTime, currTimeAsEndTime);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(techHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				if(oldEndTime == null) 
				{
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
					// totalHoldPeriod is reused for the result, e.g. 300 elapsed minus 60 held
					// stores TIMESPENT 240.
					totalHoldPeriod = getTimeSpentInMinutes(woId, startTime, currTimeAsEndTime)-totalHoldPeriod;
					woTechInfoRow.set("ENDTIME", currTimeAsEndTime);
					woTechInfoRow.set("TIMESPENT", totalHoldPeriod);
				}
				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				if (isReopenFromResolved || isReopened) {

					Long closedOrResolvedPeriod= getTimeSpentInMinutes(woId, closeOrResolvedTime, currTimeAsEndTime);
					DataObject holdPeriodDO = DataAccess.constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
						timerStopNewRow.set("ASSESSMENTID", assessmentId);
						timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
						timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
						holdPeriodDO.addRow(timerStopNewRow);
						DataAccess.add(holdPeriodDO);
					}

				// The new assessment gets an open hold at the same instant the old span ended, so
				// the incoming technician's timer starts stopped.
				Long assessId = addTechInfo(assessProp);
				DataObject timerStoppedPeriodDO = DataAccess.constructDataObject();
				Row techHoldRow = new Row("Hold_Period_Tech");
				techHoldRow.set("ASSESSMENTID", assessId);
				techHoldRow.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(techHoldRow);
				DataAccess.add(timerStoppedPeriodDO);
			} 
			else if(isStatusUpdated) 
			{
				// A status change while stopped splits the stop. The open hold is closed at now
				// and a fresh open hold starts at now (from line 418), so the stopped time stays
				// continuous across two rows.
				Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
				while(itr.hasNext())
				{
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					if(holdOffTime == null)
					{
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						Long timeSpent = getTimeSpentInMinutes(woId, holdTime, currTimeAsEndTime);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", timeSpent);
						assessDO.updateRow(techHoldRow);
					}
				}
				if (isReopened || isReopenFromResolved) {
					// On reopen the span's ENDTIME is cleared, and the closed or resolved interval
					// is stored as its own hold.
					woTechInfoRow.set("ENDTIME",null);

					Long closedOrResolvedPeriod = getTimeSpentInMinutes(woId,closeOrResolvedTime, currTimeAsEndTime);
					DataObject holdPeriodDO = DataAccess.constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
						timerStopNewRow.set("ASSESSMENTID", assessmentId);
						timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
						timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
						holdPeriodDO.addRow(timerStopNewRow);
						DataAccess.add(holdPeriodDO);
					}

				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				DataObject timerStoppedPeriodDO = DataAccess.constructDataObject();
				Row timerStoppedPeriod_Row = new Row("Hold_Period_Tech");
				timerStoppedPeriod_Row.set("ASSESSMENTID", woTechInfoRow.get("ASSESSMENTID"));
				timerStoppedPeriod_Row.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(timerStoppedPeriod_Row);
				DataAccess.add(timerStoppedPeriodDO);
			}
		}
	}
}
