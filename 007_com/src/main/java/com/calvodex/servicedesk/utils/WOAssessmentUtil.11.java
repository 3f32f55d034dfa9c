package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Computes per-group and per-technician time on a work order from assessment rows, and shapes the
 * totals into JSON for display.
 */
public class WOAssessmentUtil {

    ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    /**
     * Returns one entry per group, in the order its rows are first met, each holding that group's
     * assignment spells. Keys are group ids as strings, and -1 stands for no group. Any exception
     * is logged and whatever was built so far is returned, so callers may get a partial map.
     */
    public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getGroupIndividualMap(DataObject groupDoj, Long woID, Long slaID, Long siteID) {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        Long currentTime = System.currentTimeMillis();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            new SDResourceBundle(userId);
            Iterator<?> it = groupDoj.getRows("WO_Group_Info");
            while (it.hasNext()) {
                Row wo_Group_InfoRow = (Row) it.next();
                Long groupId = (Long) wo_Group_InfoRow.get("GROUPID");
                Long timeSpent = (Long) wo_Group_InfoRow.get("TIMESPENT");
                Long endTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                Long assessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");
                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
                Long startTime = (Long) groupDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
                Long woId = (Long) groupDoj.getValue("WO_Assessment", "WORKORDERID", crit);
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> keyMap = new HashMap<String, String>();
                keyMap.put("sTime", startTime.toString());
                // A spell with no ENDTIME is still running, so it is measured up to now and the
                // stored TIMESPENT is replaced by a live figure.
                if (endTime == null) {
                    endTime = currentTime;
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, 0);
                    Iterator<Row> slaRows = groupDoj.getRows("WO_SLA_Group_Info", slaCriteria);
                    // When SLA split rows exist for this assessment, the spell's time is their
                    // sum. Closed splits use their stored TIMESPENT and an open split is measured
                    // up to now. Hold periods are not subtracted in this branch.
                    if (slaRows.hasNext()) {
                        timeSpent = (long) 0;
                        while (slaRows.hasNext()) {
                            Row slaRow = slaRows.next();
                            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, groupId == null ? -1 : groupId);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    } else {
                        // Without SLA splits, time is the whole span minus every hold period, with
                        // open holds counted up to now. For example, a span of 10000 with holds of
                        // 2000 and 1500 gives 6500.
                        long totalTimeSpent = getTimeSpent(woId, startTime, currentTime, slaID, siteID, groupId == null ? -1 : groupId);
                        long totalHoldPeriod = 0;
                        crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, 0);
                        Iterator<?> itr = groupDoj.getRows("Hold_Period_Group", crit);
                        while (itr.hasNext()) {
                            Row holdPeriodRow = (Row) itr.next();
                            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null) {
                                holdOffTime = currentTime;
                            }
                            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, groupId == null ? -1 : groupId);
                        }
                        timeSpent = totalTimeSpent - totalHoldPeriod;
                    }
                }
                keyMap.put("eTime", endTime.toString());
                // A closed spell with no stored TIMESPENT is shown as zero.
                if (timeSpent == null) {
                    timeSpent = (long) 0;
                }
                keyMap.put("timespent", timeSpent.toString());
                // summationTime starts equal to timespent. getSummationArray adds up summationTime
                // for the total and formats timespent for each row.
                keyMap.put("summationTime", timeSpent.toString());
                list.add(keyMap);
                if (groupId == null) {
                    groupId = (long) -1;
                }
                // Several spells for the same group are appended to one list, in row order.
                if (map.containsKey(groupId.toString())) {
                    ArrayList<HashMap<String, String>> processList = map.get(groupId.toString());
                    processList.add(keyMap);
                    map.put(groupId.toString(), processList);
                } else {
                    map.put(groupId.toString(), list);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while geting group map  {0}", e);

        }

        return map;
    }

    /**
     * Same computation as getGroupIndividualMap, but keyed by the technician's FIRST_NAME.
     * Technicians who share a first name end up merged under one key. The single groupId argument
     * is used for the time calculation of every row.
     */
    private LinkedHashMap<String, ArrayList<HashMap<String, String>>> getTechIndividualMap(DataObject techDoj, HttpServletRequest request, Long woID, Long slaID, Long siteID, Long groupId) {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        Long currentTime = System.currentTimeMillis();
        try {
            Iterator<?> it = techDoj.getRows("WO_Tech_Info");
            while (it.hasNext()) {
                Row wo_Tech_InfoRow = (Row) it.next();
                Long techId = (Long) wo_Tech_InfoRow.get("TECHNICIANID");
                Long timeSpent = (Long) wo_Tech_InfoRow.get("TIMESPENT");
                Long endTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
                Long assessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
                Long startTime = (Long) techDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
                Long woId = (Long) techDoj.getValue("WO_Assessment", "WORKORDERID", crit);
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> keyMap = new HashMap<String, String>();
                keyMap.put("sTime", startTime.toString());
                if (endTime == null) {
                    endTime = currentTime;
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessmentId, 0);
                    Iterator<Row> slaRows = techDoj.getRows("WO_SLA_Tech_Info", slaCriteria);
                    if (slaRows.hasNext()) {
                        timeSpent = (long) 0;
                        while (slaRows.hasNext()) {
                            Row slaRow = slaRows.next();
                            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, groupId == null ? -1 : groupId);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    } else {
                        long totalTimeSpent = getTimeSpent(woId, startTime, currentTime, slaID, siteID, groupId == null ? -1 : groupId);
                        long totalHoldPeriod = 0;
                        crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessmentId, 0);
                        Iterator<?> itr = techDoj.getRows("Hold_Period_Tech", crit);
                        while (itr.hasNext()) {
                            Row holdPeriodRow = (Row) itr.next();
                            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null) {
                                holdOffTime = currentTime;
                            }
                            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, groupId == null ? -1 : groupId);
                        }
                        timeSpent = totalTimeSpent - totalHoldPeriod;
                    }
                }
                keyMap.put("eTime", endTime.toString());
                if (timeSpent == null) {
                    timeSpent = (long) 0;
                }
                keyMap.put("timespent", timeSpent.toString());
                keyMap.put("summationTime", timeSpent.toString());
                list.add(keyMap);
                crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
                String techName = (String) techDoj.getValue("AaaUser", "FIRST_NAME", crit);
                String unAssigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
                // A technician with no AaaUser name is listed under the localized unassigned
                // label.
                if (techName == null) {
                    techName = unAssigned;
                }
                if (map.containsKey(techName)) {
                    ArrayList<HashMap<String, String>> processList = map.get(techName);
                    processList.add(keyMap);
                    map.put(techName, processList);
                } else {
                    map.put(techName, list);
                }

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while geting tech map  {0}", e);

        }
        return map;
    }

    /**
     * Builds one JSON object per map entry with name, per-spell details, formatted total "time"
     * and, for groups, OLA data. forField must be "group" for keys to be read as group ids; any
     * other value uses the key itself as the name.
     */
    private JSONArray getSummationArray(Long woId, HashMap<String, ArrayList<HashMap<String, String>>> map, String forField) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONArray jsonArr = new JSONArray();
        Iterator<?> it = map.entrySet().iterator();
        try {
            DataObject woGroupOLADO = null;
            DataObject woDO = null;
            HashMap allQueues = null;
            // OLA rows are fetched only for groups and a non-empty map. The work order's states
            // and queue are read only if OLA rows exist, otherwise woDO stays null.
            if ("group".equals(forField) && map.size() > 0) {
                allQueues = QueueUtil.getInstance().getAllQueuesWithSite();
                SelectQueryImpl woGroupOlaQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
                woGroupOlaQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
                Criteria woCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
                woGroupOlaQry.setCriteria(woCriteria);
                woGroupOLADO = DataAccessUtil.getInstance().get(woGroupOlaQry);
                if (woGroupOLADO.containsTable("WO_Group_OLA_Info")) {
                    SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                    Join woGroupJoin = new Join("WorkOrderStates", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                    woQuery.addJoin(woGroupJoin);
                    woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
                    woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
                    woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                    woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                    woQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
                    woDO = DataAccessUtil.getInstance().get(woQuery);
                }
            }
            SDResourceBundle bnd = new SDResourceBundle(userId);
            while (it.hasNext()) {
                Map.Entry mapRow = (Map.Entry) it.next();
                String key = (String) mapRow.getKey();
                String name = null;
                ArrayList<HashMap<String, String>> list = (ArrayList) mapRow.getValue();
                JSONArray localJsonArr = new JSONArray();
                JSONObject jsonObj = new JSONObject();
                if ("group".equals(forField)) {
                    Long id = new Long(key);
                    jsonObj.put("id", id);
                    // -1 is the key used for a missing group.
                    if (id.equals(-1L)) {
                        name = bnd.getString("sdp.common.unAssign");
                    } else if (allQueues != null && allQueues.containsKey(id)) {
                        StringBuffer queueName = (StringBuffer) allQueues.get(id);
                        name = queueName.toString();
                    } else {
                        String queueName = QueueUtil.getInstance().getQueueName(id);
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(id);
                        name = queueName;
                        if (siteId != null) {
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                            name = queueName + ", " + siteName;
                        }
                    }
                } else {
                    name = key;
                }
                Boolean unassigned = Boolean.FALSE;
                // Any name containing the unassigned label is reduced to that label and flagged.
                // Flagged entries get no OLA information.
                if ((name != null) && (name.indexOf(bnd.getString("sdp.common.unAssign")) > -1)) {
                    name = bnd.getString("sdp.common.unAssign");
                    unassigned = Boolean.TRUE;
                }
                jsonObj.put("name", name);
                long totalTime = 0;
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> localMap = list.get(i);
                    String timSpent = localMap.get("timespent");
                    String startTime = localMap.get("sTime");
                    String endTime = localMap.get("eTime");
                    String summationTime = localMap.get("summationTime");
                    // The total is the sum of every spell's summationTime. For example, spells of
                    // 60000 and 120000 give 180000, which is then formatted.
                    totalTime += new Long(summationTime).longValue();
                    String groupStartTime = ServiceDeskUtil.getTimeAsString(userId, new Long(startTime), "");
                    String groupEndTime = ServiceDeskUtil.getTimeAsString(userId, new Long(endTime), "");
                    JSONObject detailsJsonObj = new JSONObject();
                    detailsJsonObj.put("sTime", groupStartTime);
                    detailsJsonObj.put("eTime", groupEndTime);
                    String timePeriod = getFormattedTimeSpent(new Long(timSpent));
                    detailsJsonObj.put("period", timePeriod);
                    localJsonArr.put(detailsJsonObj);
                }
                jsonObj.put("detailsinfo", localJsonArr);
                String totalTimePeriod = getFormattedTimeSpent(new Long(totalTime));
                jsonObj.put("time", totalTimePeriod);
                if ("group".equals(forField) && !unassigned) {
                    addOLAInformation(woDO, jsonObj, woGroupOLADO, new Long(totalTime));
                }
                jsonArr.put(jsonObj);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while sheping to map {0} ", e);
        }
        return jsonArr;
    }

    /**
     * Reports whether the work order's status is pending. If several status rows come back, the
     * last one read wins. If none come back, getIsPending receives a null status id.
     */
    private boolean getStatusInfoDataObject(Long woId) throws Exception {
        Long statusId = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
        DataObject woStatusInfoObj = DataAccessUtil.getInstance().get(sql);
        Iterator itr = woStatusInfoObj.getRows("WO_Status_Info");
        while (itr.hasNext()) {
            Row woStatusInfoRow = (Row) itr.next();
            statusId = (Long) woStatusInfoRow.get("STATUSID");
        }
        boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
        if (!isPending) {
            return false;
        } else {
            return true;
        }
    }

     /**
      * When the work order is in a pending status, closes its current group spell at the present
      * time and opens a new spell with no group. Nothing happens when the status is not pending or
      * there is no group row.
      */
     public void updateGroupInfoAssessment(Long woId) throws Exception {
     
        DataObject assessDO = getDataObjectToUpdate(woId);
        if (assessDO != null && assessDO.containsTable("WO_Assessment")) {
            Row woStatesRow = assessDO.getRow("WorkOrderStates");
            Long statusId = (Long) woStatesRow.get("STATUSID");
            Long siteId = null;
            Long slaId = null;
            Row wo_row = assessDO.getRow("WorkOrder");
            if (wo_row != null) {
                siteId = wo_row.getLong("SITEID");
                slaId = wo_row.getLong("SLAID");
                // A missing SLA or site is passed on as -1. If there is no WorkOrder row, both
                // stay null.
                slaId = slaId == null ? -1 : slaId;
                siteId = siteId == null ? -1 : siteId;
            }
            
            
            boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
            if (isPending) {
                Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
                if(woGroupInfoRow != null) {
	                Long prevValue = (Long) woGroupInfoRow.get("GROUPID");
	                // One timestamp is used to close the old spell, its holds and its SLA splits,
	                // and to start the new spell and hold. This leaves no gap or overlap between
	                // the spells.
	                Long endTime = System.currentTimeMillis();
	                HashMap<String, Object> assessmentMap = new HashMap<String, Object>();
	                assessmentMap.put("WOId", woId);
	                assessmentMap.put("GroupId", null);
	                assessmentMap.put("WOId", woId);
	                assessmentMap.put("StatusId", statusId);
	                String prevGroupIdStr = null;
	                if (prevValue != null) {
	                    prevGroupIdStr = prevValue.toString();
	                }
	                // The new group is always null, so the spell is closed only when a previous
	                // group is set. A spell that already has no group is left as it is.
	                boolean isNewNOldIdSame = StringUtil.equals(null, prevGroupIdStr);
	                if (!isNewNOldIdSame) {
	                    long totalHoldPeriod = 0;
	                    Long timeSpent = 0L;
	                    // Open holds are closed at endTime and their period is stored. Closed
	                    // holds add their stored HOLD_PERIOD, so every row is expected to carry
	                    // one.
	                    Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
	                    while (itr.hasNext()) {
	                        Row grpHoldRow = (Row) itr.next();
	                        Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
	                        Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
	                        if (holdOffTime == null) {
	                            Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
	                            holdPeriod = getTimeSpent(woId, holdTime, endTime, slaId, siteId, prevValue == null ? -1 : prevValue);
	                            grpHoldRow.set("HOLD_OFF_TIME", endTime);
	                            grpHoldRow.set("HOLD_PERIOD", holdPeriod);
	                            assessDO.updateRow(grpHoldRow);
	                        }
	                        totalHoldPeriod += holdPeriod;
	                    }
	                    Row wo_AssessRow = assessDO.getRow("WO_Assessment");
	                    Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
	                    Long lastAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
	                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessId, 0);
	                    Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
	                    // Without SLA splits, time spent is the whole span minus all holds. With
	                    // splits, open splits are closed at endTime, and the stored and new values
	                    // are summed without subtracting holds.
	                    if (slaRow == null) {
	                        timeSpent = getTimeSpent(woId, actualStartTime, endTime, slaId, siteId, prevValue == null ? -1 : prevValue) - totalHoldPeriod;
	                    } else {
	                        Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
	                        while (slaRows.hasNext()) {
	                            Row slaGroupRow = slaRows.next();
	                            Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
	                            if (slaTimeSpent == null) {
	                                Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
	                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaId, siteId, prevValue == null ? -1 : prevValue);
	                                slaGroupRow.set("ENDTIME", endTime);
	                                slaGroupRow.set("TIMESPENT", slaTimeSpent);
	                                assessDO.updateRow(slaGroupRow);
	                            }
	                            timeSpent += slaTimeSpent;
	                        }
	                    }
	                    woGroupInfoRow.set("NEXTGROUPID", null);
	                    woGroupInfoRow.set("ENDTIME", endTime);
	                    woGroupInfoRow.set("TIMESPENT", timeSpent);
	                    Long userId = ServiceDeskUtil.getInstance().getUserId();
	                    // The operation owner falls back to the system user when there is no
	                    // current user, for example when no user is in context.
	                    if(userId == null) {
	                    	userId = ServiceDeskUtil.getInstance().getSystemUser();
	                    }
	                    woGroupInfoRow.set("OPERATIONOWNERID",userId);
	                    assessDO.updateRow(woGroupInfoRow);
	                    logger.log(Level.FINE, "updateGroupInfoAssessment : assessDO - {0}", assessDO);
	                    // The closed spell must be persisted before the new spell is added, so
	                    // that the work order never has two open group spells at once.
	                    ResourcesUtil.getInstance().update(assessDO);
	                    boolean isTimerNotStoped = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
	                    if (isPending == true) {
	                        Long assessId = addGroupInfo(assessmentMap, endTime);
	                        // A status that stops the clock opens a hold on the new spell from
	                        // endTime. Later time calculations then subtract it until the hold is
	                        // closed.
	                        if (isTimerNotStoped == true) {
	                            Row holdGroupRow = new Row("Hold_Period_Group");
	                            DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
	                            holdGroupRow.set("ASSESSMENTID", assessId);
	                            holdGroupRow.set("HOLD_TIME", endTime);
	                            holdPeriodDO.addRow(holdGroupRow);
	                            logger.log(Level.FINE, "updateGroupInfoAssessment : holdPeriodDO - {0}", holdPeriodDO);
	                            DataAccessUtil.getInstance().add(holdPeriodDO);
	                        }
	                    }
	                }
	            }
            }
        }
    }//updateGroupInfoAssessment end


}
