package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Helpers for requests (work orders): permanent deletion, the HASLINKEDREQUEST flag on linked
 * parents, ISPARENT checks and on-hold schedules. Most methods print exceptions and carry on
 * instead of throwing.
 */
public class WorkOrderUtil {

    private static Logger  logger  = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Permanently deletes each listed request. Each step has its own try block, so a failure in
     * one step never stops the steps after it or the remaining IDs.
     */
    public void deleteWorkOrders(Long[] woIDList) {
        String userName = null;
        try {
            Long userid = HdServiceDeskUtil.getInstance().getUserId();
            if (userid == null) {
                // With no user ID the actor is recorded as "SYSTEM". Otherwise the value is
                // "id(loginName)", e.g. 12 and "jsmith" give "12(jsmith)".
                userName = "SYSTEM";
            }
            else {
                userName = String.valueOf(userid) + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Delete logging and link updates run once for the whole list, before any per-request rows
        // are removed. userName is still null here if the user lookup above failed.
        try {
            getInstance().logDelete(woIDList, userName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getInstance().updateLinkInfoOnDelete(woIDList, HdServiceDeskUtil.getInstance().getUserId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < woIDList.length; i++) {

            long startTime = System.currentTimeMillis();

            Long woID = (Long) woIDList[i];
            logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[] { "Delete Request", "Delete Request From ListView", woID });

            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            Long statusID = null;
            Long ciID = null;
            Long serviceID = null;
            Long descpID = null;

            Boolean isCMDBEnabled = false;
            try {
                isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            DataObject dobj = null;
            // The status, CI, service and description attachment IDs are read now because the
            // WorkOrder rows are gone after the delete below. The CMDB counter step at the end of
            // the loop needs them, and it also needs dobj for the CI associations.
            if (isCMDBEnabled) {
                try {
                    dobj = getInstance().getWorkOrderPersonality((Long) woID);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                Row woDescp = null;
                try {
                    woDescp = dobj.getRow("WorkOrderToDescription");
                }
                catch (DataAccessException e) {
                    e.printStackTrace();
                }
                Row woRow = null;
                try {
                    woRow = dobj.getRow("WorkOrder");
                }
                catch (DataAccessException e) {
                    e.printStackTrace();
                }

                Row wosRow = null;
                try {
                    wosRow = dobj.getRow("WorkOrderStates");
                }
                catch (DataAccessException e) {
                    e.printStackTrace();
                }

                statusID = (Long) wosRow.get("STATUSID");
                ciID = (Long) woRow.get("CIID");
                serviceID = (Long) woRow.get("SERVICEID");
                descpID = (Long) woDescp.get("ATTACHMENTID");
            }

            try {
                Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), woID, 0);
                DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
                if (delDataObject != null) {
                    Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                    if (deleteRow != null) {
                        delDataObject.deleteRow(deleteRow);
                        ResourcesUtil.getInstance().update(delDataObject);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Dependent data is cleared before the WorkOrder row is deleted: attachments,
                // purchase request history, the on-hold schedule and the dependency group. A
                // failure here skips the rest of this block, but the delete below still runs.
                getInstance().deleteWOAttachments((Long) woID);
                deleteAttachments((Long) woID, "woresolution");
                Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
                for (Long purchaseRequestId : purchaseRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", (Long) woID);
                }
                AttachmentUtil.getInstance().deleteAttachments(descpID);
                removeOnHoldSchedule((Long) woID);
                // The request is read again whatever the CMDB setting is, only to get
                // HASDEPENDENCY.
                DataObject datobj = getWorkOrderPersonality((Long) woID);
                Row depRow = datobj.getRow("WorkOrder");
                Boolean hasDependency = false;
                if (depRow != null) {
                    hasDependency = (Boolean) depRow.get("HASDEPENDENCY");
                }
                if (hasDependency) {
                    RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup((Long) woID);
                }
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // The WorkOrder row itself is deleted last, after everything that refers to it.
                DataAccessUtil.getInstance().delete(criteria);
            }
            catch (RemoteException e1) {
                e1.printStackTrace();
            }
            catch (DataAccessException e1) {
                e1.printStackTrace();
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }

            logger.log(Level.FINE, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[] { "Delete Request", "Delete Request From ListView", woID,
                System.currentTimeMillis() - startTime });

            try {

                // Service and CI counts are only decremented when the status captured before the
                // delete was pending, and only when CMDB is enabled.
                if (isCMDBEnabled && statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {

                    if (serviceID != null) {
                        logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                        try {
                            HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (ciID != null) {
                        logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                        try {
                            HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(dobj), "Request");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Runs once for the whole list after the loop, even if single deletions failed.
            DataRecorder.getInstance().recordingDeletedEntity(woIDList, "Request");
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in recording deleted entity for zoho reports integration");
        }
    }

    /**
     * Clears HASLINKEDREQUEST on the request's parent, or on the request itself when it has no
     * parent. This is done when the parent has no children left, or when the parent is the request
     * itself.
     */
    public void changeLinkInfo(Long woID) {
        try {
            Long parentID = (long) 0;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }
                // A missing or zero LINKEDWORKORDERID means the request is not linked, so it is
                // treated as its own parent.
                if (parentID == 0 || parentID == null) {
                    parentID = woID;
                }

                childMap = getInstance().getChildRequestCount(new Long[] { parentID }, new Long[] {});

                if (childMap.size() == 0 || parentID == woID) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.FALSE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reverse of changeLinkInfo. It sets HASLINKEDREQUEST back to true on the parent, but only
     * when the parent still has children and its ISPARENT value is "true" (case ignored).
     */
    public void revertLinkInfo(Long woID) {
        try {
            Long parentID = (long) 0;
            String parentTrash = null;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }
                if (parentID == null || (long) parentID == 0) {
                    parentID = woID;
                }

                childMap = getInstance().getChildRequestCount(new Long[] { parentID }, new Long[] {});
                DataObject revertParentCheck = getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", parentID.toString());
                if (revertParentCheck != null) {
                	// When ISPARENT is null, parentTrash stays null and the flag is left
                	// unchanged.
                	Object revRow=revertParentCheck.getRow("WorkOrder").get("ISPARENT");
                	if(revRow!=null) {
                		parentTrash = revRow.toString();
                	}
                }

                if (childMap.size() != 0 && (parentTrash != null) && parentTrash.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.TRUE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns TRUE only when HASLINKEDREQUEST reads "true" (case ignored). It returns FALSE when
     * no data is found or on any exception.
     */
    public Boolean checkLinkInfo(Long woID) {
        try {
            DataObject hasLinkObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (hasLinkObject != null) {
                String hasLink = hasLinkObject.getRow("WorkOrderStates").get("HASLINKEDREQUEST").toString();
                if (hasLink != null && hasLink.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return Boolean.TRUE;
                }
                else {
                    return Boolean.FALSE;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the request's ISPARENT value. A null value or any exception yields FALSE. Only the
     * ID and ISPARENT columns are selected.
     */
    public Boolean checkTrash(Long woID) {
        Boolean isParent = Boolean.FALSE;
        try {
            Criteria isParentCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
            sql.setCriteria(isParentCriteria);

            DataObject woDo = DataAccessUtil.getInstance().get(sql);
            isParent = (Boolean) woDo.getFirstValue("WorkOrder", "ISPARENT");

        }
        catch (Exception ex) {
            Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return (isParent != null) ? isParent : Boolean.FALSE;
    }
    
    /**
     * TRUE only when the request exists and ISPARENT is false. A missing or empty result, a null
     * ISPARENT (its unboxing throws, and that is caught) or any other exception yields false.
     */
    public Boolean isTrashRequest(Long requestId) {
    	Boolean isTrashRequest = false;
    	try {
    		DataObject personalityDO = getInstance().getWorkOrderPersonality(requestId);
    		isTrashRequest = (personalityDO != null && !personalityDO.isEmpty() && !(Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT"));
    	} catch (Exception e) {
    		isTrashRequest = false;
    	}
    	return isTrashRequest;
    }

    /**
     * From statusTable, keeps only the pending statuses whose stop-clock setting equals stopClock.
     * For example, stopClock true keeps pending statuses that stop the clock. If a lookup throws
     * partway through, the statuses already collected are still returned. Returns null only if
     * sorting fails.
     */
    public HashMap getInProgress(Hashtable statusTable, Boolean stopClock) {
        logger.log(Level.FINE, "Inside in progress - statustable" + statusTable + " stopclock " + stopClock);
        HashMap statusMap = new HashMap();
        try {
            Enumeration statusIds = statusTable.keys();
            while (statusIds.hasMoreElements()) {
                Object statusId = statusIds.nextElement();
                if (stopClock) {
                    if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId) && HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId)) {
                        statusMap.put(statusId, statusTable.get(statusId));
                    }
                }
                else {
                    if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId) && !HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId)) {
                        statusMap.put(statusId, statusTable.get(statusId));
                    }
                }
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "STOPCLOCK  " + stopClock + " INPROGRESS LIST" + statusMap);
        if (statusMap != null) {
            try {
                HashMap sortedStatusMap = HdServiceDeskUtil.getInstance().getSortedHash(statusMap);
                return sortedStatusMap;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Replaces any existing on-hold schedule for the request with a new row, then adds a history
     * entry. Returns FALSE on any exception, even though rows may already have been written by
     * then.
     */
    public Boolean storeOnHoldSchedule(Long woId, Long statusId, Long date, Long userId, String onHoldComments) {
        try {
            DataObject onHoldCheckObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0));

            if (onHoldCheckObject != null) {
                Row onHoldrow = onHoldCheckObject.getRow("ONHOLDSCHEDULER");
                if (onHoldrow != null) {
                    // With a non-zero date, the old row is dropped without history. With a null or
                    // zero date, removeOnHoldSchedule is used, which also records a cancellation
                    // if the old row had a scheduled time.
                    if (date != null && (long) date != 0) {
                        onHoldCheckObject.deleteRow(onHoldrow);
                        ResourcesUtil.getInstance().update(onHoldCheckObject);
                        logger.log(Level.FINE, "ONHOLD OLD SCHEDULE EXISTED HAS BEEN REMOVED FOR " + woId);
                    }
                    else {
                        removeOnHoldSchedule(woId);
                    }
                }
            }

            // A new row is always added, even when date, status and comments are all null.
            DataObject onHoldDataObject = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ONHOLDSCHEDULER");
            row.set("WORKORDERID", woId);
            row.set("CHANGESTATUSID", statusId);
            row.set("USERID", userId);
            row.set("SCHEDULEDTIME", date);
            row.set("ONHOLDCOMMENTS", onHoldComments);
            onHoldDataObject.addRow(row);
            ResourcesUtil.getInstance().add(onHoldDataObject);
            logger.log(Level.FINE, "NEW SCHEDULE ENTERED FOR WORKORDERID : " + woId.toString());

            // History is written only when at least one of status, date or comments is given.
            if (statusId != null || date != null || onHoldComments != null) {
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", woId);
                historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                historyRow.set("OPERATIONOWNERID", userId);
                historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                String description = null;
                JSONObject descriptionJson = new JSONObject();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                // Scheduled time, user and status go into the description only when both status
                // and date are present. Otherwise a "no schedule" message in the user's locale is
                // stored.
                if (statusId != null && date != null) {
                    String statusName = SDUtil.getStatusInternalName(statusId, null);
                    String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
                    descriptionJson.put("SCHEDULEDTIME", date);
                    descriptionJson.put("USER", userName);
                    descriptionJson.put("STATUS", statusName);
                }
                else {
                    descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));
                }
                if (onHoldComments != null) {
                    descriptionJson.put("REASON", onHoldComments);
                }
                if (descriptionJson != null) {
                    description = descriptionJson.toString();
                }
                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                addWOHistoryDiff((Long) historyRow.get("HISTORYID"), "DESCRIPTION", description);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Deletes the request's on-hold schedule row. A cancellation history entry is added only when
     * that row had a SCHEDULEDTIME.
     */
    public void removeOnHoldSchedule(Long woId) {
        try {
            DataObject removeOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0));
            if (removeOnHoldObject != null) {
                Row row = removeOnHoldObject.getRow("ONHOLDSCHEDULER");
                Boolean scheduleExists = Boolean.FALSE;
                if (row != null) {
                    if (row.get("SCHEDULEDTIME") != null) {
                        scheduleExists = Boolean.TRUE;
                    }
                    removeOnHoldObject.deleteRow(row);
                    ResourcesUtil.getInstance().update(removeOnHoldObject);
                    logger.log(Level.FINE, "REMOVED EXISTING ONHOLD SCHEDULE ENTRY for WORKORDER  " + woId.toString());
                    if (scheduleExists) {
                        Long userId = HdServiceDeskUtil.getInstance().getUserId();
                        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                        SDResourceBundle bnd = new SDResourceBundle(locale);
                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                        String description = null;
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woId);
                        historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                        historyRow.set("OPERATIONOWNERID", userId);
                        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                        JSONObject descriptionJson = new JSONObject();
                        // The JSON description stores the resource key. The diff below gets the
                        // text translated for the current user's locale.
                        descriptionJson.put("SCHEDULECANCEL", "sdp.workorder.onholdschedule.schedulecancel");
                        description = descriptionJson.toString();
                        historyRow.set("DESCRIPTION", description);
                        historyDO.addRow(historyRow);
                        ResourcesUtil.getInstance().add(historyDO);
                        addWOHistoryDiff((Long) historyRow.get("HISTORYID"), "DESCRIPTION", bnd.getString("sdp.workorder.onholdschedule.schedulecancel"));
                    }
                }
                else {
                    logger.log(Level.FINE, "NO ONHOLD SCHEDULE ENTRY for WORKORDER  " + woId.toString());
                }
            }
            else {
                logger.log(Level.INFO, "No ONHOLD SCHEDULE ENTRY EXISTS FOR WORKORDER   " + woId.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-ID form of the list overload. Returns null when the request has no entry in the
     * returned map.
     */
    public JSONObject getOnHoldSchedule(Long woId) {
        ArrayList<Long> woIds = new ArrayList<Long>();
        woIds.add(woId);
        HashMap<Long, JSONObject> onHoldHash = getOnHoldSchedule(woIds);
        return onHoldHash.get(woId);
    }

}
