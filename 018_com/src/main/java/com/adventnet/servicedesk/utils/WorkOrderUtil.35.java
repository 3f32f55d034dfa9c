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
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.zreports.ZRDataRecorder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public void deleteWorkOrders(Long[] woIDList) {
        String userName = null;
        try {
            // With no current user the deleter is recorded as SYSTEM. If the lookup throws,
            // userName stays null.
            Long userid = HdServiceDeskUtil.getInstance().getUserId();
            if (userid == null) {
                userName = "SYSTEM";
            } else {
                userName = String.valueOf(userid) + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Delete logging and link updates run once for the whole list, before any row is
            // deleted.
            WorkOrderUtil.getInstance().logDelete(woIDList, userName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WorkOrderUtil.getInstance().updateLinkInfoOnDelete(woIDList, HdServiceDeskUtil.getInstance().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each step has its own try, so a failure in one step or on one id does not stop the rest
        // of the list.
        for (int i = 0; i < woIDList.length; i++) {
            long startTime = System.currentTimeMillis();
            Long woID = woIDList[i];
            logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[]{"Delete Request", "Delete Request From ListView", woID});
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            Long statusID = null;
            Long ciID = null;
            Long serviceID = null;
            Long descpID = null;
            Boolean isCMDBEnabled = false;
            // A failed lookup leaves CMDB treated as disabled.
            try {
                isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DataObject dobj = null;
            // Status, CI, service and description attachment are read before the delete, because
            // the counter decrement and the attachment removal below need them after the rows are
            // gone. With CMDB off they stay null.
            if (isCMDBEnabled) {
                try {
                    dobj = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Row woDescp = null;
                try {
                    woDescp = dobj.getRow("WorkOrderToDescription");
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                Row woRow = null;
                try {
                    woRow = dobj.getRow("WorkOrder");
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                Row wosRow = null;
                try {
                    wosRow = dobj.getRow("WorkOrderStates");
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                //Read all the components
                statusID = (Long) wosRow.get("STATUSID");
                ciID = (Long) woRow.get("CIID");
                serviceID = (Long) woRow.get("SERVICEID");
                descpID = (Long) woDescp.get("ATTACHMENTID");
            }

            try {
                // Any delete-history row for this id is removed before the work order itself is
                // deleted.
                Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), woID, 0);
                DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
                if (delDataObject != null) {
                    Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                    if (deleteRow != null) {
                        delDataObject.deleteRow(deleteRow);
                        DataAccessUtil.getInstance().update(delDataObject);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                WorkOrderUtil.getInstance().deleteWOAttachments(woID);
                AttachmentUtil.getInstance().deleteAttachments(descpID);
                removeOnHoldSchedule(woID);
                DataObject datobj = getWorkOrderPersonality(woID);
                Row depRow = datobj.getRow("WorkOrder");
                Boolean hasDependency = false;
                if (depRow != null) {
                    hasDependency = (Boolean) depRow.get("HASDEPENDENCY");
                }
                if (hasDependency) {
                    RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                // The work order is deleted last, after the attachment, schedule and dependency
                // entries that are looked up by its id.
                ResourcesUtil.getInstance().getPurePersistenceRemote().delete(criteria);

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DataAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            logger.log(Level.FINE, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"Delete Request", "Delete Request From ListView", woID, System.currentTimeMillis() - startTime});
            //Decrement the counter
            try {
                // Counters are decremented only when the status was pending, using the values
                // captured before the delete.
                if (isCMDBEnabled && statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                    if (serviceID != null) {
                        logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                        try {
                            HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (ciID != null) {
                        logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                        try {
                            // dobj was loaded before the delete, so the associated CIs can still
                            // be read here after the work order rows are gone.
                            HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(dobj), "Request");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Deletions are recorded once for the whole list, including ids whose delete step
            // failed.
            ZRDataRecorder.getInstance().recordingDeletedEntity(woIDList, "WorkOrder", "WORKORDERID");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in recording deleted entity for zoho reports integration");
        }
    }

    /**
     * Clears HASLINKEDREQUEST on the parent when it has no linked children left, or when the
     * request is its own parent.
     */
    public void changeLinkInfo(Long woID) {
        try {
            Long parentID = 0l;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }
                // A missing or zero LINKEDWORKORDERID means the request is its own parent.
                if (parentID == 0l || parentID == null) {
                    parentID = woID;
                }

                childMap = WorkOrderUtil.getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                if (childMap.size() == 0 || parentID == woID) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.FALSE.toString());
                        trashedObject.updateRow(row);
                        DataAccessUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets HASLINKEDREQUEST on the parent back to true, but only when it still has children and is
     * marked ISPARENT.
     */
    public void revertLinkInfo(Long woID) {
        try {
            Long parentID = 0l;
            String parentTrash = null;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }
                if (parentID == null || parentID == 0) {
                    parentID = woID;
                }
                childMap = WorkOrderUtil.getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                //Check whether the parent request is flagged as a parent request
                DataObject revertParentCheck = WorkOrderUtil.getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", parentID.toString());
                if (revertParentCheck != null) {
                    Object revRow = revertParentCheck.getRow("WorkOrder").get("ISPARENT");
                    if (revRow != null) {
                        parentTrash = revRow.toString();
                    }
                }
                // The comparison goes through the string form, so ISPARENT matches whether it is
                // stored as a Boolean or as a string.
                if (childMap.size() != 0 && parentTrash != null && parentTrash.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.TRUE.toString());
                        trashedObject.updateRow(row);
                        DataAccessUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no WorkOrderStates row or the lookup fails. A null
     * HASLINKEDREQUEST throws inside the try and also yields false.
     */
    public Boolean checkLinkInfo(Long woID) {
        try {
            DataObject hasLinkObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (hasLinkObject != null) {
                String hasLink = (String) hasLinkObject.getRow("WorkOrderStates").get("HASLINKEDREQUEST").toString();
                if (hasLink != null && hasLink.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the ISPARENT flag. A null value or a failed query gives FALSE.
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

        } catch (Exception ex) {
            Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isParent != null ? isParent : Boolean.FALSE;
    }

    /**
     * Keeps the pending statuses whose stop-clock flag equals stopClock, then sorts them. A null
     * stopClock throws inside the try and leaves the map empty. Null is returned only when sorting
     * fails.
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
                } else if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId) && !HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId)) {
                    statusMap.put(statusId, statusTable.get(statusId));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "STOPCLOCK  " + stopClock + " INPROGRESS LIST" + statusMap);
        HashMap sortedStatusMap = null;
        if (statusMap != null) {
            try {
                sortedStatusMap = HdServiceDeskUtil.getInstance().getSortedHash(statusMap);
                return sortedStatusMap;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        } else {
            return null;
        }
    }

    public Boolean storeOnHoldSchedule(Long woId, Long statusId, Long date, Long userId, String onHoldComments) {
        try {
            DataObject onHoldCheckObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0));
            if (onHoldCheckObject != null) {
                //remove the old schedule if exists
                Row onHoldrow = onHoldCheckObject.getRow("ONHOLDSCHEDULER");
                if (onHoldrow != null) {
                    // A non-zero date deletes the old row without history, since a new schedule
                    // follows. A null or zero date goes through removeOnHoldSchedule, which also
                    // logs a cancel entry when the old row had a time.
                    if (date != null && date != 0) {
                        onHoldCheckObject.deleteRow(onHoldrow);
                        DataAccessUtil.getInstance().update(onHoldCheckObject);
                        logger.log(Level.FINE, "ONHOLD OLD SCHEDULE EXISTED HAS BEEN REMOVED FOR " + woId);
                    } else {
                        removeOnHoldSchedule(woId);
                    }
                }
            }
            // A new row is inserted even when status, date and comments are all null.
            DataObject onHoldDataObject = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ONHOLDSCHEDULER");
            row.set("WORKORDERID", woId);
            row.set("CHANGESTATUSID", statusId);
            row.set("USERID", userId);
            row.set("SCHEDULEDTIME", date);
            row.set("ONHOLDCOMMENTS", onHoldComments);
            onHoldDataObject.addRow(row);
            DataAccessUtil.getInstance().add(onHoldDataObject);
            //Add schedule in history if there is a new schedule

            logger.log(Level.FINE, "NEW SCHEDULE ENTERED FOR WORKORDERID : " + woId.toString());
            // History is written only when at least one value was given. Status and date together
            // record time, user and status. Any other mix records the no-schedule message, and
            // comments add a REASON entry.
            if ((statusId != null) || (date != null) || (onHoldComments != null)) {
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
                if ((statusId != null) && (date != null)) {
                    String statusName = SDUtil.getStatusInternalName(statusId, null);
                    String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
                    descriptionJson.put("SCHEDULEDTIME", date);
                    descriptionJson.put("USER", userName);
                    descriptionJson.put("STATUS", statusName);
                } else {
                    descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));
                }
                if (onHoldComments != null) {
                    descriptionJson.put("REASON", " " + bnd.getString("sdp.viewrequest.onhold.statuscomments") + " : " + onHoldComments);
                }
                if (descriptionJson != null) {
                    description = descriptionJson.toString();
                }
                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                addWOHistoryDiff((Long) historyRow.get("HISTORYID"), "DESCRIPTION", description);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When the work order has no on-hold row, this only logs and writes nothing.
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
                    DataAccessUtil.getInstance().update(removeOnHoldObject);
                    logger.log(Level.FINE, "REMOVED EXISTING ONHOLD SCHEDULE ENTRY for WORKORDER  " + woId.toString());
                    // Cancel history is written only when the removed row held a scheduled time,
                    // and the system user owns that entry.
                    if (scheduleExists) {
                        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                        String description = null;
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woId);
                        historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                        historyRow.set("OPERATIONOWNERID", userId);
                        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                        JSONObject descriptionJson = new JSONObject();
                        // The resource key is stored here rather than localized text.
                        // storeOnHoldSchedule resolves its strings in the owner's locale at write
                        // time instead.
                        descriptionJson.put("SCHEDULECANCEL", "sdp.workorder.onholdschedule.schedulecancel");
                        description = descriptionJson.toString();
                        historyRow.set("DESCRIPTION", description);
                        historyDO.addRow(historyRow);
                        ResourcesUtil.getInstance().add(historyDO);
                    }
                } else {
                    logger.log(Level.FINE, "NO ONHOLD SCHEDULE ENTRY for WORKORDER  " + woId.toString());
                }
            } else {
                logger.log(Level.INFO, "No ONHOLD SCHEDULE ENTRY EXISTS FOR WORKORDER   " + woId.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the work order has no on-hold row.
     */
    public JSONObject getOnHoldSchedule(Long woId) {
        ArrayList<Long> woIds = new ArrayList<>();
        woIds.add(woId);
        HashMap<Long, JSONObject> onHoldHash = getOnHoldSchedule(woIds);
        return onHoldHash.get(woId);
    }

    /**
     * Any exception stops the loop, and the map returned holds only the rows built before it.
     */
    public HashMap<Long, JSONObject> getOnHoldSchedule(ArrayList woIds) {
        HashMap<Long, JSONObject> onHoldMap = new HashMap<>();
        Object nullObject = null;
        try {
            DataObject getOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woIds.toArray(), 8));
            Iterator onHoldItr = getOnHoldObject.getRows("ONHOLDSCHEDULER");
            while (onHoldItr.hasNext()) {
                JSONObject rowJson = new JSONObject();
                Row onHoldSchedulerRow = (Row) onHoldItr.next();
                if (onHoldSchedulerRow != null) {
                    Long workOrderId = (Long) onHoldSchedulerRow.get("WORKORDERID");
                    rowJson.put("WORKORDERID", workOrderId);
                    if (onHoldSchedulerRow.get("CHANGESTATUSID") != null) {
                        // CHANGESTATUSID carries the status internal name and CHANGESTATUSVAL the
                        // raw id.
                        rowJson.put("CHANGESTATUSID", SDUtil.getStatusInternalName((Long) onHoldSchedulerRow.get("CHANGESTATUSID"), null));
                        rowJson.put("CHANGESTATUSVAL", (Long) onHoldSchedulerRow.get("CHANGESTATUSID"));
                    } else {
                        // JSONObject.put with a null value removes the key, so a null column
                        // leaves the key absent rather than present with null. Readers must test
                        // with has or opt.
                        rowJson.put("CHANGESTATUSID", nullObject);
                        rowJson.put("CHANGESTATUSVAL", nullObject);
                    }
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        rowJson.put("SCHEDULEDTIME", onHoldSchedulerRow.get("SCHEDULEDTIME"));
                    } else {
                        rowJson.put("SCHEDULEDTIME", nullObject);
                    }
                    if (onHoldSchedulerRow.get("ONHOLDCOMMENTS") != null) {
                        rowJson.put("ONHOLDCOMMENTS", onHoldSchedulerRow.get("ONHOLDCOMMENTS"));
                    } else {
                        rowJson.put("ONHOLDCOMMENTS", nullObject);
                    }
                    // USERID is returned as the user name, not the id. A null USERID throws, and
                    // the loop ends there.
                    rowJson.put("USERID", HdServiceDeskUtil.getInstance().getUserName(Long.parseLong(onHoldSchedulerRow.get("USERID").toString())));
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        // Formatted for the user making this call, not for the user who set the
                        // schedule.
                        rowJson.put("SCHEDULEDTIMEINFORMAT", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) onHoldSchedulerRow.get("SCHEDULEDTIME"), "N/A"));
                    } else {
                        rowJson.put("SCHEDULEDTIMEINFORMAT", nullObject);
                    }
                    // Keyed by work order id, so a later row for the same id replaces an earlier
                    // one.
                    onHoldMap.put(workOrderId, rowJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onHoldMap;
    }
}
