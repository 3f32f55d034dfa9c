package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the technician, hold and SLA timers of a work order's assessments in step when the
 * technician, status or SLA changes.
 */
public class WOAssessmentUtil {
	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

	/*
	 * Updates the running technician timer of the work order's assessments when the technician,
	 * the status or the SLA changes. Returns true if a technician info row was found.
	 */
	private boolean updateTechTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {

		Long woId = (Long) assessProp.get("WOId");
		Long oldSLAId = (Long) assessProp.get("oldSLAId");
		Long slaId = (Long) assessProp.get("slaId");
		Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
		Long statusId = (Long) assessProp.get("StatusId");
		Long siteId = (Long) assessProp.get("siteId");
		Long groupId = (Long) assessProp.get("CurrentGroupId");

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
		sql.addJoin(join);

		join = new Join("WO_Assessment", "Hold_Period_Tech", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(join);

		Join slaTechJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(slaTechJoin);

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

		sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));

		// Newest assessment first. Every getFirstRow and getFirstValue below treats the first
		// WO_Assessment or WO_Tech_Info row as the latest run.
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));

		DataObject assessDO = DataAccessUtil.getInstance().get(sql);

		// With no WO_Tech_Info row, nothing is updated and false is returned.
		if (assessDO != null) {
			Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
			Row assessRow = assessDO.getFirstRow("WO_Assessment");

			if (woTechInfoRow != null) {
				// IsTechChanged, and IsReopened and IsReopenFromResolved below, must be in
				// assessProp: unboxing a missing value throws NullPointerException.
				boolean isTechChanged = (Boolean) assessProp.get("IsTechChanged");
				Long techInfoTechId = (Long) woTechInfoRow.get("TECHNICIANID");
				Long techId = (Long) assessProp.get("TechId");

				// Even when the caller does not flag a change, a technician on the tech info row
				// that differs from TechId is handled as a handover.
				if (!isTechChanged) {
					String techIdStr = null;
					if (techId != null) {
						techIdStr = techId.toString();
					}

					String techInfoTechIdStr = null;
					if (techInfoTechId != null) {
						techInfoTechIdStr = techInfoTechId.toString();
					}

					boolean isEqual = StringUtil.equals(techIdStr, techInfoTechIdStr);

					if (isEqual) {
						isTechChanged = false;
					} else {
						isTechChanged = true;
					}
				}

				// This one timestamp closes every open interval and starts every new one, so the
				// closed and new periods meet with no gap or overlap.
				Long endTime = System.currentTimeMillis();

				boolean isReopened = (Boolean) assessProp.get("IsReopened");
				boolean isReopenFromResolved = (Boolean) assessProp.get("IsReopenFromResolved");

				if (isTechChanged) {
					long totalHoldPeriod = 0;

					Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
					while (itrHold.hasNext()) {
						Row techHoldRow = (Row) itrHold.next();

						Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
						Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");

						if (holdOffTime == null) {
							Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
							Long holdPeriodId = (Long) techHoldRow.get("HOLD_PERIOD_ID");

							// An open hold is closed at the handover. It is measured with the old
							// SLA id because the time passed under that SLA, and -1 is passed for
							// any missing id.
							holdPeriod = getTimeSpent(woId, holdTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

							techHoldRow.set("HOLD_OFF_TIME", endTime);
							techHoldRow.set("HOLD_PERIOD", holdPeriod);
							assessDO.updateRow(techHoldRow);
						}

						totalHoldPeriod += holdPeriod;
					}

					Row wo_AssessRow = assessDO.getRow("WO_Assessment");
					Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
					Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");

					Long timeSpent = 0L;

					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), currentAssessId, 0);

					Iterator<Row> slaTechRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);

					// If SLA segments exist for the run, its time is their sum, and any still-open
					// segment is closed first.
					if (slaTechRows.hasNext()) {
						while (slaTechRows.hasNext()) {
							Row slaTechRow = slaTechRows.next();
							Long slaTimeSpent = (Long) slaTechRow.get("TIMESPENT");

							if (slaTimeSpent == null) {
								Long slaStartTime = (Long) slaTechRow.get("STARTTIME");

								slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

								slaTechRow.set("TIMESPENT", slaTimeSpent);
								slaTechRow.set("ENDTIME", endTime);

								assessDO.updateRow(slaTechRow);
							}

							timeSpent = timeSpent + slaTimeSpent;
						}
					} else {
						Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), currentAssessId, 0);

						Long holdTimeSpent = 0L;

						Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Tech", holdCrit);

						while (holdPeriodItr.hasNext()) {

							Row holdPeriodTechRow = (Row) holdPeriodItr.next();

							Long localHoldTimeSpent = (Long) holdPeriodTechRow.get("HOLD_PERIOD");

							holdTimeSpent = holdTimeSpent + localHoldTimeSpent.longValue();
						}

						// Without SLA segments, the time is elapsed time minus holds. If
						// getTimeSpent gives 4000 and the holds total 1200, TIMESPENT is 2800.
						timeSpent = getTimeSpent(woId, actualStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId) - holdTimeSpent;
					}

					Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");

					woTechInfoRow.set("NEXTTECHNICIANID", techId);

					Long userId = ServiceDeskUtil.getInstance().getUserId();

					// With no user in the current context, the system user is recorded as the
					// operation owner.
					if (userId == null) {
						userId = ServiceDeskUtil.getInstance().getSystemUser();
					}

					woTechInfoRow.set("OPERATIONOWNERID", userId);

					// ENDTIME and TIMESPENT are set only once. A run already closed keeps its
					// figures, but its next technician and operation owner are still overwritten.
					if (oldEndTime == null) {
						woTechInfoRow.set("ENDTIME", endTime);
						woTechInfoRow.set("TIMESPENT", timeSpent);
					}

					assessDO.updateRow(woTechInfoRow);

					// On a reopen, the time between the last close and now is booked as a hold on
					// the last run, so it is not counted as work.
					if (isReopened || isReopenFromResolved) {
						Long cacheStartTime = null;
						Long lastAssessmentId = null;

						Row wo_Tech_InfoRow = assessDO.getFirstRow("WO_Tech_Info");

						if (wo_Tech_InfoRow != null) {
							cacheStartTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
						}

						// check last run wo tech assess is on hold or not.
						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");

						Row timerStopRow = null;
						Long lastOnHoldAssessmentId = null;

						// This leaves the last hold row in iteration order, which decides whether
						// the last run already has a hold row.
						while (itr.hasNext()) {
							timerStopRow = (Row) itr.next();
							lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
						}

						timeSpent = getTimeSpent(woId, cacheStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

						String lastOnHoldAssessmentIdStr = null;

						if (!(lastOnHoldAssessmentId == null)) {
							lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
						}

						boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());

						// The last run owns the last hold row, so only its open holds are closed.
						if (isEqual) {
							Iterator<?> holdItr = assessDO.getRows("Hold_Period_Tech");

							while (holdItr.hasNext()) {
								Row techHoldRow = (Row) holdItr.next();

								Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");

								if (holdOffTime == null) {
									Long holdTime = (Long) techHoldRow.get("HOLD_TIME");

									Long holdPeriod = getTimeSpent(woId, holdTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

									techHoldRow.set("HOLD_OFF_TIME", endTime);
									techHoldRow.set("HOLD_PERIOD", holdPeriod);
									assessDO.updateRow(techHoldRow);
								}
							}
						} else {
							// No hold row belongs to the last run, so one covering the whole gap
							// is written at once, apart from assessDO.
							DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
							Row timerStopNewRow = new Row("Hold_Period_Tech");
							timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
							timerStopNewRow.set("HOLD_TIME", cacheStartTime);
							timerStopNewRow.set("HOLD_OFF_TIME", endTime);
							timerStopNewRow.set("HOLD_PERIOD", timeSpent);
							holdPeriodDO.addRow(timerStopNewRow);

							logger.log(Level.FINE, "updateTechTimerRunningAssessment : holdPeriodDO - {0}", new Object[]{holdPeriodDO});
							DataAccessUtil.getInstance().add(holdPeriodDO);
						}
					}

					logger.log(Level.FINE, "updateTechTimerRunningAssessment : assessDO - {0}", new Object[]{assessDO});
					ResourcesUtil.getInstance().update(assessDO);

					// The next technician's record is passed the same endTime that closed this
					// run.
					addTechInfo(assessProp, endTime);
				} else if (isStatusUpdated) {
					// On a plain status change, any open hold is closed at endTime.
					if (!isReopened && !isReopenFromResolved) {
						Long holdTimePeriod = 0L;
						// close the hold periods that are still open.
						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");

						while (itr.hasNext()) {
							Row holdPeriodTechRow = (Row) itr.next();

							Long holdOffTime = (Long) holdPeriodTechRow.get("HOLD_OFF_TIME");

							if (holdOffTime == null) {
								Long holdTime = (Long) holdPeriodTechRow.get("HOLD_TIME");
								Long holdPeriodId = (Long) holdPeriodTechRow.get("HOLD_PERIOD_ID");

								holdTimePeriod = getTimeSpent(woId, holdTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

								holdPeriodTechRow.set("HOLD_OFF_TIME", endTime);
								holdPeriodTechRow.set("HOLD_PERIOD", holdTimePeriod);
								assessDO.updateRow(holdPeriodTechRow);
							}
						}
					} else {
						Long lastAssessmentId = null;

						Row wo_Tech_InfoRow = assessDO.getFirstRow("WO_Tech_Info");

						Long closedTime = null;

						if (wo_Tech_InfoRow != null) {
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
							closedTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
						}

						Long closeStartTime = (Long) woTechInfoRow.get("ENDTIME");

						// On a reopen, ENDTIME is cleared so the run's timer counts again. The
						// time from the close until now is added as a hold row instead.
						woTechInfoRow.set("ENDTIME", null);
						assessDO.updateRow(woTechInfoRow);

						Row timerStopNewRow = new Row("Hold_Period_Tech");

						Long timeSpent = getTimeSpent(woId, closedTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

						timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
						timerStopNewRow.set("HOLD_TIME", closedTime);
						timerStopNewRow.set("HOLD_OFF_TIME", endTime);
						timerStopNewRow.set("HOLD_PERIOD", timeSpent);

						assessDO.addRow(timerStopNewRow);
					}

					Long oldStatusId = (Long) assessProp.get("OldstatusId");

					Long assessId = (Long) assessDO.getFirstValue("WO_Tech_Info", "ASSESSMENTID");

					Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0));

					// With no SLA segment yet, one is back-filled from EXECUTEDTIME to now, less
					// holds, so the run's earlier time is still counted when segments are summed.
					if (slaTechRow == null) {
						Long startTime = (Long) assessRow.get("EXECUTEDTIME");

						Long totalHoldPeriod = 0L;

						Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, 0);

						Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);

						while (holdRows.hasNext()) {
							Row holdRow = holdRows.next();
							Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
							totalHoldPeriod = totalHoldPeriod + holdPeriod;
						}

						Long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId) - totalHoldPeriod;

						Row oldSLATechRow = new Row("WO_SLA_Tech_Info");
						oldSLATechRow.set("ASSESSMENTID", assessId);
						oldSLATechRow.set("STARTTIME", startTime);
						oldSLATechRow.set("ENDTIME", endTime);
						oldSLATechRow.set("TIMESPENT", timeSpent);

						assessDO.addRow(oldSLATechRow);

					}

					/*
					 * If the old status is known and is not a pending status, or is a stopClock status, enter a new row in WO_SLA_Tech_Info with STARTTIME
					 */

					if (oldStatusId != null && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) || HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId))) {
						// The segment is left open with no ENDTIME or TIMESPENT. A later handover
						// or SLA change closes it against its own STARTTIME.
						Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");

						woSLATechInfoRow.set("ASSESSMENTID", assessId);
						woSLATechInfoRow.set("STARTTIME", endTime);

						assessDO.addRow(woSLATechInfoRow);
					}

					logger.log(Level.FINE, "updateTechTimerRunningAssessment : assessDO - {0}", new Object[]{assessDO});
					ResourcesUtil.getInstance().update(assessDO);
				} else if(isSLAChanged && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
					
					Row woTechRow = assessDO.getFirstRow("WO_Tech_Info");
					Row woAssessRow = assessDO.getFirstRow("WO_Assessment");
					
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
					Long lastAssessmentId = (Long) woTechRow.get("ASSESSMENTID");

					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), lastAssessmentId, 0);
					Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaCriteria);

					if (slaTechRow == null) {
						
						Long totalHoldPeriod = 0L;

						Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), lastAssessmentId, 0);

						Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);

						while (holdRows.hasNext()) {
							Row holdRow = holdRows.next();
							Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
							totalHoldPeriod = totalHoldPeriod + holdPeriod;
						}

						Long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId) - totalHoldPeriod;

						Row oldSLATechRow = new Row("WO_SLA_Tech_Info");		
						oldSLATechRow.set("ASSESSMENTID", lastAssessmentId);
						oldSLATechRow.set("STARTTIME", startTime);
						oldSLATechRow.set("ENDTIME", endTime);
						oldSLATechRow.set("TIMESPENT", timeSpent);

						assessDO.addRow(oldSLATechRow);
					
					} else {
						
						// This narrows the search to the run's segment that is still open.
						slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ENDTIME"), null, 0));
						slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaCriteria);
						if (slaTechRow != null) {

							startTime = (Long) slaTechRow.get("STARTTIME");
											
							slaTechRow.set("ENDTIME", endTime);
							
							Long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
							slaTechRow.set("TIMESPENT", timeSpent);
							assessDO.updateRow(slaTechRow);					
							
						}
						
					}

					Row newSLATechRow = new Row("WO_SLA_Tech_Info");
					newSLATechRow.set("ASSESSMENTID", lastAssessmentId);
					newSLATechRow.set("STARTTIME", endTime);

					assessDO.addRow(newSLATechRow);
					
					logger.log(Level.FINE, "updateTechTimerRunningAssessment : assessDO - {0}", new Object[]{assessDO});
					DataAccessUtil.getInstance().update(assessDO);
					
				}

				return true;
			}
		}
		return false;

	}

}
