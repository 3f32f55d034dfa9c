/*
 * Maintains dependency groups of service-desk requests across three tables. WODependency assigns
 * each request a group id, and WODependencyMarking holds edges from a depends-on request
 * (DEPENDSONID) to the request waiting on it (DEPENDENTID). LastDependentWO records, for each
 * group, the request that waits on the rest. The add, merge and remove paths stage row changes,
 * HASDEPENDENCY flags and WorkOrderHistory rows in one DataObject and commit it at the end, while
 * some helpers commit their own rows straight away. Reads go through three shared caches: a
 * request-to-group LRUMap, the whole LastDependentWO table, and per-group WODependency
 * DataObjects, which are cloned before any edit. getReqDependencyMapJSON turns a group into a JSON
 * tree of "T"-prefixed request nodes under a root "0"; other methods count group members, check
 * closure, report pending state for lists and read the group size limit.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.CacheStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONObject;

/**
 * The only instance field is the static logger; all shared state lives in the CacheUtil and
 * CacheManager entries WODEPENDENCYGROUPID, LAST_DEPENDENTWO and WODEPENDENCY_DO, so the single
 * instance from getInstance serves every caller.
 */
public class RequestDependencyUtil {

    private static Logger logger = Logger.getLogger(RequestDependencyUtil.class.getName());

    /**
     * Holder idiom: the JVM initializes INSTANCE the first time getInstance touches
     * InstanceHolder, which gives lazy creation that class-loading makes thread-safe without
     * explicit locking.
     */
    private static class InstanceHolder {
        public static final RequestDependencyUtil INSTANCE = new RequestDependencyUtil();
    }

    public static RequestDependencyUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Adds one edge in which dependReq waits on parentReq, inside the group of entityid.
     * Validation failures surface as a ServiceDeskException carrying a localized message form. Any
     * other failure returns false. True means the edge row was committed.
     */
    public Boolean addRequestDependencies(Long parentReq, Long dependReq, Long entityid) throws Exception {
        try {
            // The group comes from entityid, not from either request, so the new edge is filed
            // under entityid's group; it is null when entityid has none.
            Long depGrpId = getDependentGrpId(entityid);
            String dependentStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(dependReq.toString());
            String parentStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(parentReq.toString());
            // A null status from getWorkOrderStatus for either request is reported as the
            // archived-request case, before any other check runs.
            if (parentStatus == null || dependentStatus == null) {
                throw new ServiceDeskException("Cannot mark/modify dependency for archived request");
            }
            // Both requests must pass checkTrash; if either returns false, the trashed-request
            // exception is thrown.
            if (!(WorkOrderUtil.getInstance().checkTrash(parentReq) && WorkOrderUtil.getInstance().checkTrash(dependReq))) {
                throw new ServiceDeskException("Cannot modify dependency for trashed request");
            }
            boolean isPendingDepReq = HdServiceDeskUtil.getInstance().getIsPending(new Long(dependentStatus));
            boolean isPendingParentReq = HdServiceDeskUtil.getInstance().getIsPending(new Long(parentStatus));
            // Only one pairing is rejected: a pending parent with a non-pending dependent. For
            // example, a closed request cannot be made to wait on an open one, while two pending
            // requests or two completed ones are accepted.
            if (!isPendingDepReq && isPendingParentReq) {
                throw new ServiceDeskException("Cannot mark dependency between pending parent and completed request");
            }
            DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            // parentReq becomes DEPENDSONID and dependReq becomes DEPENDENTID; the row is staged
            // in dob and written by the update on the next line.
            requestDependencyMarking(parentReq, dependReq, depGrpId, dob);
            ResourcesUtil.getInstance().update(dob);
            // Keeps the group's last-dependent pointer at the bottom of the chain: if parentReq
            // was the last dependent, dependReq now waits on it and takes that role.
            // alterLastDependentReq commits in its own update, after the edge is already stored.
            if (isLastDependentRequest(parentReq)) {
                alterLastDependentReq(dependReq, depGrpId);
            }
        } catch (ServiceDeskException sde) {
            // The branch is chosen by matching the exception text, so the three messages thrown
            // above and these contains checks must stay word for word in step. The exception is
            // rethrown after its message form is set.
            if (sde.getMessage().contains("Cannot mark dependency between pending parent and completed request")) {
                sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.requests.pendingandcompleted.cannotmark.infomsg"));
            } else if (sde.getMessage().contains("Cannot modify dependency for trashed request")) {
                sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.requests.trashed.cannotmark.infomsg"));
            } else if (sde.getMessage().contains("Cannot mark/modify dependency for archived request")) {
                sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.requests.archived.cannotmark.infomsg"));
            }
            throw sde;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the marking rows between dependentID and parentId in both directions, leaving both
     * requests in their group and the LastDependentWO row unchanged.
     */
    public void deleteRequestDependencies(Long dependentID, Long parentId) throws Exception {
        try {
            // Loads dependentID's WODependency row left-joined to every marking row of its group,
            // so the deletes below run on the group's whole edge set.
            SelectQueryImpl subSQL = getDependencySQL(dependentID);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            if (dob != null && !dob.isEmpty()) {
                if (dob.containsTable("WODependencyMarking")) {
                    Criteria depdntCrit1 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), dependentID, QueryConstants.EQUAL);
                    Criteria depsOnCrit1 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), parentId, QueryConstants.EQUAL);
                    Criteria depCrit1 = depdntCrit1.and(depsOnCrit1);
                    Criteria depdntCrit2 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), parentId, QueryConstants.EQUAL);
                    Criteria depsOnCrit2 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), dependentID, QueryConstants.EQUAL);
                    Criteria depCrit2 = depdntCrit2.and(depsOnCrit2);
                    // Both directions match: for ids 10 and 20, rows 10→20 and 20→10 are both
                    // deleted, whichever way the edge was stored.
                    Criteria depCrit = depCrit1.or(depCrit2);
                    dob.deleteRows("WODependencyMarking", depCrit);
                    ResourcesUtil.getInstance().update(dob);
                }
            }
        } catch (Exception e) {
            // Failures are logged and printed but not rethrown, so callers cannot tell whether the
            // rows were removed.
            logger.log(Level.INFO, "Error while deleting request dependencies in WODependencyMarking table. WorkorderID : " + dependentID);
            e.printStackTrace();
        }
    }

    /**
     * Returns one detail list per member of entityId's group, active requests first and then
     * archived ones. The inner query selects the group's WORKORDERIDs and is used as an IN
     * subselect.
     */
    private ArrayList getReqDependencyDetails(Long entityId) throws Exception {
        Long reqGroupId = getDependentGrpId(entityId);
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependency"));
        subSQL.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));
        Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqGroupId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        return getReqDetailsFromBaseTbl(subSQL);
    }

    /**
     * Builds one 12-slot list per request. Slot 0 holds fromId "0", slot 1 "T"+id, then title,
     * requester, due time, description, status id, priority, catalog-template flag,
     * "ActiveRequest"/"ArchivedRequest", trash flag and owner id. getRequestDetailsToMapJSON reads
     * these slots by position, so the order must not change.
     */
    private ArrayList getReqDetailsFromBaseTbl(SelectQueryImpl subSQL) throws Exception {
        ArrayList<ArrayList> requestDetails = new ArrayList<>();
        SelectQueryImpl sql = null;
        try {
            // Wrapping the subquery in a DerivedColumn turns the criteria below into WORKORDERID
            // IN (subselect), so group membership is resolved in one database query.
            DerivedColumn column = new DerivedColumn("WORKORDERID", subSQL);				//Sub Select Query sub columns.
            sql = new SelectQueryImpl(new Table("WorkOrder"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, QueryConstants.IN));
            // A left join keeps requests that have no WorkOrderStates row; their status, priority
            // and owner slots then come back null.
            Join wsjoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
            sql.addJoin(wsjoin);
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));

            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));

            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dob.getRows("WorkOrder");
            Row row;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                ArrayList<Object> reqDtls = new ArrayList<>();
                // Every node starts under the root "0"; getDependencyMapJson later emits copies
                // with the real parent id for nodes that have parents.
                reqDtls.add("0");									//Initially all the edge from node "ROOT".
                reqDtls.add("T" + row.get("WORKORDERID"));
                reqDtls.add(row.get("TITLE"));
                reqDtls.add(row.get("REQUESTERID"));
                reqDtls.add(row.get("DUEBYTIME"));
                reqDtls.add(row.get("DESCRIPTION"));
                // The joined WorkOrderStates values come back as a separate table in the
                // DataObject, so they are fetched per row by matching WORKORDERID rather than read
                // from the WorkOrder row.
                Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), row.get("WORKORDERID"), QueryConstants.EQUAL);
                reqDtls.add(dob.getValue("WorkOrderStates", "STATUSID", crit));
                reqDtls.add(dob.getValue("WorkOrderStates", "PRIORITYID", crit));
                reqDtls.add(row.get("IS_CATALOG_TEMPLATE"));
                reqDtls.add("ActiveRequest");
                // Slot 10 holds the negation of ISPARENT, and it is false when ISPARENT is null;
                // getRequestDetailsToMapJSON turns a true value into "istrashed".
                Boolean isTrash = (Boolean) row.get("ISPARENT");
                if (isTrash != null) {
                    isTrash = !isTrash;
                    reqDtls.add(isTrash);
                } else {
                    reqDtls.add(Boolean.FALSE);
                }
                reqDtls.add(dob.getValue("WorkOrderStates", "OWNERID", crit));
                requestDetails.add(reqDtls);
            }
            // Archived members are appended to the same list with the same slot layout, after all
            // active ones.
            getReqDetailsFromArcBaseTbl(subSQL, requestDetails);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting details from base table and arc table. ");
            ex.printStackTrace();
        }
        return requestDetails;
    }

    /**
     * Adds archived group members to requestDetails in the same 12-slot layout that
     * getReqDetailsFromBaseTbl uses; errors are logged and the list keeps what was already added.
     */
    private void getReqDetailsFromArcBaseTbl(SelectQueryImpl subSQL, ArrayList requestDetails) throws Exception {
        SelectQueryImpl sql = null;
        try {
            DerivedColumn column = new DerivedColumn("WORKORDERID", subSQL);				//Sub Select Query sub columns.
            sql = new SelectQueryImpl(new Table("Arc_WorkOrder"));
            sql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), column, QueryConstants.IN));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "STATUSNAME"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTERID"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DUEBYTIME"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "OWNERID"));

            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr;
            Row row;
            if (dob != null && !dob.isEmpty()) {
                itr = dob.getRows("Arc_WorkOrder");
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    ArrayList<Object> reqDtls = new ArrayList<>();
                    reqDtls.add("0");									//Initially all the edge from node "ROOT".
                    reqDtls.add("T" + row.get("WORKORDERID"));
                    reqDtls.add(row.get("TITLE"));
                    reqDtls.add(row.get("REQUESTERID"));
                    reqDtls.add(row.get("DUEBYTIME"));
                    reqDtls.add(row.get("DESCRIPTION"));
                    // The archive stores the status name, so it is turned back into a status id to
                    // match slot 6 of active rows, while slot 7 keeps the priority name rather
                    // than an id.
                    reqDtls.add(HdServiceDeskUtil.getInstance().getStatusID((String) row.get("STATUSNAME")));
                    reqDtls.add(row.get("PRIORITYNAME"));
                    reqDtls.add(row.get("IS_CATALOG_TEMPLATE"));
                    reqDtls.add("ArchivedRequest");
                    // Archived rows always carry false in the trash slot, so they never get
                    // "istrashed".
                    reqDtls.add(Boolean.FALSE);
                    reqDtls.add(row.get("OWNERID"));
                    requestDetails.add(reqDtls);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting archived request details.");
            ex.printStackTrace();
        }
    }

    /**
     * Loads every WODependencyMarking row of the group, which is the full edge set for
     * loadReqDependentMap.
     */
    private DataObject getReqDependencyDO(Long reqGrpId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WODependencyMarking"));
        sql.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "REQDEPENDENCYID"), reqGrpId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Builds one JSON node per group member, keyed by its "T"-prefixed id, and seeds nodeIndexMap
     * with level 1 for each. It returns the next unused relId: for three members relIds
     * "0","1","2" are given out and 3 is returned, so getDependencyMapJson numbers parent copies
     * from 3 onwards.
     */
    private int getRequestDetailsToMapJSON(Long entityId, HashMap req_mapJSON, TreeMap nodeIndexMap) throws Exception {
        int relId = 0;
        try {
            Long userID = HdServiceDeskUtil.getInstance().getUserId();
            ArrayList allWODetails = getReqDependencyDetails(entityId);

            for (int i = 0; i < allWODetails.size(); i++) {
                ArrayList reqDetail = (ArrayList) allWODetails.get(i);

                JSONObject json = new JSONObject();
                json.put("id", reqDetail.get(1) + "");
                json.put("name", (reqDetail.get(2) + ""));
                json.put("fromId", reqDetail.get(0) + "");

                JSONObject data_json = new JSONObject();
                data_json.put("canview", "true");

                // Slot 8 is IS_CATALOG_TEMPLATE; a true value marks the node as "SRequest", and
                // false or null marks it as "Request".
                if (reqDetail.get(8) != null && (Boolean) reqDetail.get(8)) {
                    data_json.put("ciType", "SRequest");
                } else {
                    data_json.put("ciType", "Request");
                }
                data_json.put("relation", "");
                data_json.put("relId", (relId++) + "");
                data_json.put("relTypeId", "1");
                data_json.put("status", reqDetail.get(6) + "");
                data_json.put("priority", reqDetail.get(7) + "");
                String dispOwner = CommonUtil.getInstance().getDispUserName((Long) (reqDetail.get(11)));
                // A display name of "-" counts as no owner, and the owner key is left out.
                if (dispOwner != null && !"-".equals(dispOwner)) {
                    data_json.put("owner", dispOwner);
                }
                data_json.put("t_desc", CommonUtil.getInstance().trimStrLength(reqDetail.get(5) + "", 100));

                Long dueDate = (Long) reqDetail.get(4);
                String dueDateStr = null;
                // A missing or -1 due time leaves dueDateStr null, and putting null into an
                // org.json object leaves no scheduleend key at all.
                if (dueDate == null || "-1".equals(dueDate.toString()) || "null".equals(dueDate.toString()) || "".equals(dueDate.toString())) {
                } else {
                    dueDateStr = DateTime.longdateToString(dueDate, ResourcesUtil.getInstance().getUserTimeZoneOrDateFormat(ServiceDeskUtil.getInstance().getUserId(), "TimeFormat"));
                }
                data_json.put("scheduleend", dueDateStr);
                // Strips the leading "T" added in slot 1 to get the numeric id back, for example
                // "T42" becomes "42".
                String reqId = reqDetail.get(1).toString().substring(1);
                // Runs one LastDependentWO lookup per node through the cached table, marking the
                // group's bottom request.
                if (isLastDependentRequest(Long.valueOf(reqId))) {
                    data_json.put("lastdependentwo", "true");
                }
                if (reqDetail.get(9) != null && "ArchivedRequest".equals(reqDetail.get(9))) {
                    data_json.put("isarchived", "true");
                }
                if (reqDetail.get(10) != null && (Boolean) reqDetail.get(10)) {
                    data_json.put("istrashed", "true");
                }
                // Flags the node for the request the map was opened from.
                if (reqId.equals(entityId.toString())) {
                    data_json.put("isrecentwo", "true");
                }
                Long techID = (Long) reqDetail.get(11);
                // A null or zero owner never matches, so unassigned requests are not flagged as
                // the current user's.
                if (techID != null && techID != 0 && userID.equals(techID)) {
                    data_json.put("ismyrequest", "true");
                }
                json.put("data", data_json);
                // Keys must be the same "T"-prefixed strings that loadReqDependentMap puts into
                // depMap and parentMap, because getDependencyMapJson looks nodes up across all
                // three maps.
                req_mapJSON.put(reqDetail.get(1), json);     //Adding JSON object to the Hashmap.
                // The cast autoboxes to Long; setDep_RequestIndex and getDependencyMapJson cast
                // the values back to Long, so an Integer here would fail there.
                nodeIndexMap.put(reqDetail.get(1), (long) 1);  //Intially all the nodes are in index 1.
            }

        } catch (Exception ex) {
            // On error the nodes built so far stay in both maps, and the relId reached so far is
            // returned.
            logger.log(Level.INFO, "Error while constructing request details for JSON map.");
            ex.printStackTrace();
        }
        return relId;
    }

    /**
     * Fills both adjacency maps from all marking rows of entityid's group.
     */
    private void loadReqDependentMap(HashMap depMap, HashMap parentMap, Long entityid) throws Exception {
        Long reqDepGroupId = getDependentGrpId(entityid);
        DataObject dob = getReqDependencyDO(reqDepGroupId);
        String dependencyTable = "WODependencyMarking";
        loadReqDependentMap(dob, depMap, parentMap, dependencyTable);
    }

    /**
     * Builds adjacency in both directions. For rows (DEPENDSONID 5, DEPENDENTID 7) and (5, 8),
     * depMap becomes {T5:[T7,T8]} and depsOnMap becomes {T7:[T5], T8:[T5]}. Duplicate rows add
     * duplicate list entries.
     */
    private void loadReqDependentMap(DataObject dob, HashMap depMap, HashMap depsOnMap, String dependencyTable) throws Exception {
        Iterator itr = dob.getRows(dependencyTable);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String depsOnid = "T" + row.get("DEPENDSONID");
            String depid = "T" + row.get("DEPENDENTID");
            if (depMap.get(depsOnid) != null) {
                ArrayList arrayList = (ArrayList) depMap.get(depsOnid);
                arrayList.add(depid);
            } else {
                ArrayList arrayList = new ArrayList();
                arrayList.add(depid);
                depMap.put(depsOnid, arrayList);
            }
            if (depsOnMap.get(depid) != null) {
                ArrayList arrayList = (ArrayList) depsOnMap.get(depid);
                arrayList.add(depsOnid);
            } else {
                ArrayList arrayList = new ArrayList();
                arrayList.add(depsOnid);
                depsOnMap.put(depid, arrayList);
            }
        }
    }

    /**
     * Emits nodes level by level into one flat array. Level-1 nodes appear once, attached to root
     * "0". Each deeper node appears once per parent, as a copy whose fromId is that parent. The
     * result bundles the array with parentNodes, both adjacency maps and the node list.
     */
    private JSONObject getDependencyMapJson(TreeMap nodeIndexMap, HashMap depMap, HashMap parentMap, int relId, HashMap req_mapJSON) throws Exception {
        ArrayList parentNodes = new ArrayList();						//Node which have child nodes.
        ArrayList finalJsonArray = new ArrayList();
        // MAX must be present: it is seeded in getReqDependencyMapJSON and raised by
        // setDep_RequestIndex. It is removed next so that the key loop and taskNodeList see only
        // node ids.
        int max = ((Long) nodeIndexMap.get("MAX")).intValue();
        ArrayList<String> nodeOrder = new ArrayList<>();				//Node which has been processed (in JSON).

        nodeIndexMap.remove("MAX");                                   //Removing MAX key.

        // Walking levels in ascending order puts every parent in nodeOrder before its children.
        // Within a level the TreeMap gives string order, so "T10" comes before "T9".
        for (int i = 1; i <= max; i++) {
            Iterator itr2 = nodeIndexMap.keySet().iterator();
            while (itr2.hasNext()) {
                Object obj = itr2.next();
                if (i == (((Long) nodeIndexMap.get(obj)).intValue())) {
                    nodeOrder.add(obj + "");                         //adding nodeID to node order.
                    // Only level-1 nodes are emitted as their original JSON, with fromId "0";
                    // deeper nodes appear only through the parent copies below.
                    if (i == 1) {
                        JSONObject json = (JSONObject) req_mapJSON.get(obj);
                        // The toString round-trip makes a deep copy, so later edits to fromId or
                        // relId never touch the original in req_mapJSON, which is reused for each
                        // parent.
                        JSONObject newJson = new JSONObject(json.toString());
                        finalJsonArray.add(newJson);
                    }
                    if (depMap.get(obj) != null) {              //For the node which have child nodes.
                        // Quoted so that the ArrayList's toString below yields a string such as
                        // "['T5', 'T6']".
                        parentNodes.add("'" + obj + "'");
                    }
                    // One copy is made per parent, with fromId set to that parent and a new relId
                    // continuing the count. After three nodes, T8 with parents T5 and T6 gets
                    // relIds "3" and "4".
                    if (parentMap.get(obj) != null) {         //Parent(from) nodes for this particular child.
                        ArrayList parentArray = (ArrayList) parentMap.get(obj);
                        HashMap tempHash = new HashMap();
                        for (int j = 0; j < parentArray.size(); j++) {
                            Object parent = parentArray.get(j);
                            JSONObject json1 = (JSONObject) req_mapJSON.get(obj);
                            JSONObject newJson1 = new JSONObject(json1.toString());
                            newJson1.put("fromId", parent + "");
                            JSONObject dataJson = newJson1.optJSONObject("data");
                            dataJson.put("relId", (relId++) + "");
                            tempHash.put(parent + "", newJson1);
                        }
                        // Copies are added in reverse of the order nodes were processed, so the
                        // most recently processed parent comes first; a copy whose parent is not
                        // yet in nodeOrder is not emitted.
                        for (int j = nodeOrder.size() - 1; j >= 0; j--) {
                            Object nodeid = nodeOrder.get(j);
                            if (tempHash.get(nodeid) != null) {
                                finalJsonArray.add(tempHash.get(nodeid));
                            }
                        }
                    }
                }
            }
        }
        JSONObject responseObj = new JSONObject();
        responseObj.put("0", finalJsonArray);
        responseObj.put("STATUS", "success");
        JSONObject retJSON = new JSONObject();
        retJSON.put("responseObj", responseObj);
        retJSON.put("parentNodes", parentNodes + "");
        // Wrapping the HashMaps in JSONObjects turns their list values into JSON arrays, which
        // carry the same adjacency that was used to lay out the tree.
        retJSON.put("parentMap", new JSONObject(parentMap));
        retJSON.put("dependentsMap", new JSONObject(depMap));
        // At this point only node ids remain as keys, because MAX was removed earlier.
        retJSON.put("taskNodeList", convertArrayListToString(new ArrayList(nodeIndexMap.keySet())));
        return retJSON;
    }

    /**
     * Formats ids as a quoted list, for example [T5, T7] becomes "['T5','T7']": the trailing comma
     * is cut by the substring. The early return for an empty list is needed because that cut would
     * otherwise remove the opening bracket and give "]".
     */
    private String convertArrayListToString(ArrayList array) throws Exception {
        String returnStr = "[";
        if (array.size() <= 0) {
            return "[]";
        }
        for (int i = 0; i < array.size(); i++) {
            returnStr += ("'" + array.get(i) + "',");
        }
        return (returnStr.substring(0, returnStr.length() - 1) + "]");
    }

    //Final returning json.
    public JSONObject getReqDependencyMapJSON(Long entityid) throws Exception {
        // Builds the group map in four passes: load the edges, build the nodes, assign levels,
        // then lay out the JSON. Status and priority lookups and the root node are added
        // afterwards, and the result carries responseObj, parentNodes, parentMap, dependentsMap,
        // taskNodeList and rootNode.
        HashMap dependntMap = new HashMap();    //Key- nodeID , Value - its child nodes.
        // Key: dependent node id; value: the nodes it depends on. It is sent out as "parentMap".
        HashMap depsOnMap = new HashMap();
        loadReqDependentMap(dependntMap, depsOnMap, entityid);
        TreeMap nodeIndexMap = new TreeMap();
        // MAX starts at 1, so a group without marking rows still has one level, and
        // getDependencyMapJson emits its members under the root.
        nodeIndexMap.put("MAX", new Long("1"));
        HashMap req_mapJSON = new HashMap();
        int maxRelId = getRequestDetailsToMapJSON(entityid, req_mapJSON, nodeIndexMap);
        // Levels are assigned starting from every node that has children; a node with no parent
        // keeps level 1 unless another start raises it.
        Iterator itr1 = dependntMap.keySet().iterator();
        while (itr1.hasNext()) {
            Object obj = itr1.next();
            setDep_RequestIndex(obj, nodeIndexMap, dependntMap);    //Set the node postions(Index) in the hashMap.
        }
        // maxRelId makes parent copies continue the relId sequence after the base nodes, so no two
        // entries share a relId.
        JSONObject returnJson = getDependencyMapJson(nodeIndexMap, dependntMap, depsOnMap, maxRelId, req_mapJSON);
        loadStatusPriorityJSON(returnJson);
        returnJson.put("rootNode", constructRootNode(entityid));
        logger.log(Level.FINE, "getReqDependencyMapJSON : returning the json  "+returnJson);
        return returnJson;
    }

    /**
     * Adds the priority and status definitions with their colour maps and the Closed status id.
     * The same objects are stored twice, under reqStatus/entityStatus and
     * reqClosedStatus/entityCloasedStatus.
     */
    private void loadStatusPriorityJSON(JSONObject returnJson) throws Exception {
        JSONObject priorityMap = new JSONObject(WorkOrderUtil.getInstance().priorityDefinition(null, true));
        JSONObject priorityColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("priority"));
        JSONObject reqStatus = new JSONObject(WorkOrderUtil.getInstance().statusDefinition(null, true));
        JSONObject reqStatusColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("status"));
        Long reqClosedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        returnJson.put("priorityMap", priorityMap);
        returnJson.put("priorityColor", priorityColor);
        returnJson.put("reqStatus", reqStatus);
        returnJson.put("reqStatusColor", reqStatusColor);
        returnJson.put("entityStatus", reqStatus);
        returnJson.put("reqClosedStatus", reqClosedStatus);
        returnJson.put("entityCloasedStatus", reqClosedStatus);
    }

    /**
     * Assigns depths so that every child sits at least one level below each parent and the deepest
     * path wins. For T1→T2→T3 plus T1→T3, T3 ends at level 3 whatever order the children are
     * visited in. MAX keeps the largest level seen.
     */
    private void setDep_RequestIndex(Object obj, TreeMap nodeIndexMap, HashMap depMap) throws Exception {
        Long index = (Long) nodeIndexMap.get(obj);
        // A node that appears only in depMap and was not seeded by getRequestDetailsToMapJSON
        // starts at level 1 here.
        if (index == null) {
            index = new Long("1");
            nodeIndexMap.put(obj, index);
        }
        if (depMap.get(obj) != null) {  //For the node which have child nodes.
            ArrayList array = (ArrayList) depMap.get(obj);
            for (int i = 0; i < array.size(); i++) {
                Long tempIndex = (Long) nodeIndexMap.get(array.get(i));
                // Levels are only ever raised, never lowered: if T3 was first set to 2 through T1
                // and is later reached through T2 at level 2, it moves to 3.
                if (tempIndex == null || (tempIndex < (index + 1))) {
                    nodeIndexMap.put(array.get(i), new Long(index + 1));
                    // MAX is what getDependencyMapJson loops up to, so it must track the highest
                    // level handed out.
                    long max = (Long) nodeIndexMap.get("MAX");
                    if (max < (index + 1)) {
                        nodeIndexMap.put("MAX", new Long(index + 1));
                    }
                }
                // The recursion runs whether or not this child's level just changed, so the
                // child's whole subtree is re-levelled from its current index.
                if (depMap.get(array.get(i)) != null) {
                    setDep_RequestIndex(array.get(i), nodeIndexMap, depMap);
                }
            }
        }
    }

    /**
     * Returns {"root":[node]}, where the node has id "0", matching the fromId "0" of every level-1
     * request node. Its name is the localized dependencies-map label when entityid has a group,
     * and "NoDependent" otherwise.
     */
    private JSONObject constructRootNode(Long entityid) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = null;
        // A locale failure is only logged, and bnd then stays null.
        try {
            Locale loc = ResourcesUtil.getInstance().getLocale(userID);
            bnd = new SDResourceBundle(loc);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting locale for userID : " + userID);
            ex.printStackTrace();
        }
        Long reqDepGroupId = getDependentGrpId(entityid);
        JSONObject json = new JSONObject();
        json.put("id", "0");
        String rootName = (reqDepGroupId == null) ? "NoDependent" : bnd.getString("sdp.requests.viewrequest.dependenciesmap");
        json.put("name", rootName);
        json.put("fromId", "root");

        JSONObject data_json = new JSONObject();
        data_json.put("canview", "true");
        data_json.put("ciType", "DepGroup");										//Static value.
        data_json.put("imageIcon", "../images/dependency-icon1-big.png");			//Dependency icon URL.
        data_json.put("relation", "parent");
        data_json.put("relId", "root");
        data_json.put("relTypeId", "_0");
        json.put("data", data_json);

        JSONObject rootJson = new JSONObject();
        ArrayList array = new ArrayList();
        array.add(json);
        rootJson.put("root", array);
        logger.log(Level.FINE, "constructroorNode(): returning the rootjson  "+rootJson);
        return rootJson;
    }

    /**
     * Returns two lists: index 0 holds the completed ones, index 1 those the user may access.
     * Completed ids are always a subset of permitted ones. A permitted request without a
     * WorkOrderStates table is never counted as completed. Null or empty input gives two empty
     * lists.
     */
    private ArrayList getCompletedAndPermittedReqFromList(ArrayList al) throws Exception {
        ArrayList returnList = new ArrayList();
        ArrayList permittedList = new ArrayList();
        ArrayList CompletedList = new ArrayList();
        if (al != null) {
            if (al.size() != 0) {
                for (int i = 0; i < al.size(); i++) {
                    Long woId = (Long) al.get(i);
                    DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
                    boolean permission = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO);
                    if (permission) {
                        permittedList.add(woId);
                        if (woDO.containsTable("WorkOrderStates")) {
                            Row wosRow = (Row) woDO.getRow("WorkOrderStates");
                            Long statusID = (Long) wosRow.get("STATUSID");
                            // A request counts as completed when its status is not pending, or
                            // when checkTrash returns false for it.
                            if (!HdServiceDeskUtil.getInstance().getIsPending(statusID) || !WorkOrderUtil.getInstance().checkTrash(woId)) {
                                CompletedList.add(woId);
                            }
                        }
                    }
                }
                returnList.add(0, CompletedList);
                returnList.add(1, permittedList);
                return returnList;
            } else {
                returnList.add(0, CompletedList);
                returnList.add(1, permittedList);
                return returnList;
            }
        } else {
            returnList.add(0, CompletedList);
            returnList.add(1, permittedList);
            return returnList;
        }
    }

    /**
     * woId is made to wait on each id in depReqIdArray inside one group. The group is depGrpId if
     * given, else woId's own, else a new one. Ids the user may not access are dropped. If woId is
     * not pending and CloseDependentRequests is on, ids that are not completed are dropped too.
     * Dropping throws only after the rest is committed.
     */
    public void assoDependentRequests(Long woId, Long[] depReqIdArray, Long depGrpId) throws Exception {
        boolean isPartiallyAssociated = false;
        boolean isPartiallyPermitted = false;
        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        try {
            // The array is copied into a mutable list because the list is replaced when filtering
            // drops ids.
            ArrayList<Long> list = new ArrayList<>(Arrays.asList(depReqIdArray));
            int listLength = list.size(), aftrListLength = 0;
            ArrayList<ArrayList> completedAndPermittedReqlist = getCompletedAndPermittedReqFromList(list);
            aftrListLength = completedAndPermittedReqlist.get(1).size();
            // If no id is permitted, the method throws before anything is staged or written.
            if (aftrListLength == 0) {
                throw new ServiceDeskException("Partial permission for dependency marking");
            }
            if (listLength != aftrListLength) {
                isPartiallyPermitted = true;
                list = completedAndPermittedReqlist.get(1);
                logger.log(Level.INFO, "User dont have permission for some of the request IDs to mark dependency");
            }
            String statusID = WorkOrderUtil.getInstance().getWorkOrderStatus(woId.toString());
            // This runs only when woId itself is not pending and CloseDependentRequests is "true".
            // For example, four ids, all permitted and two of them completed: only those two are
            // linked, and isPartiallyAssociated is set.
            if (!HdServiceDeskUtil.getInstance().getIsPending(new Long(statusID))) {
                String closeDependentRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseDependentRequests", "RequestFeatures");
                if("true".equalsIgnoreCase(closeDependentRequests)) {
                    int listAfterFilteringComplete = completedAndPermittedReqlist.get(0).size();
                    if (listAfterFilteringComplete == 0) {
                        throw new ServiceDeskException("Partial dependency marking");
                    }
                    // The original length is compared here, not the permitted length, and the
                    // surviving list is the completed subset of the permitted ids.
                    if (listLength != listAfterFilteringComplete) {
                        isPartiallyAssociated = true;
                        list = completedAndPermittedReqlist.get(0);
                        logger.log(Level.INFO, "User trying to mark dependency for Completed request with Pending requests");
                    }
                }
            }
            depReqIdArray = WorkOrderUtil.getInstance().getAsLongArray(list);
            DataObject woDob = null;
            // A given group is joined directly: woId's WODependency row is staged, HASDEPENDENCY
            // on woId is committed at once, and ids already in the group are removed so they are
            // not associated a second time.
            if (depGrpId == null) {
                depGrpId = getDependentGrpId(woId);
            } else {
                assoDepGrpIdForRequest(woId, depGrpId, dob);
                setHasDependencyValueForRequest(woId);
                depReqIdArray = removeGrpReqIDsInArray(depReqIdArray, depGrpId);
            }

            // With no group found, a new one is made: addLastDependentRequest commits a
            // LastDependentWO row naming woId as last dependent and reads the group id back.
            if (depGrpId == null) {
                depGrpId = addLastDependentRequest(woId);
                assoDepGrpIdForRequest(woId, depGrpId, dob);
                setHasDependencyValueForRequest(woId);
                addDependencyHistory(woId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.lastdepaddhistory", new String[]{depGrpId.toString()}, dob);
            }
            for (int reqCount = 0; reqCount < depReqIdArray.length; reqCount++) {
                assoDepGrpIdForRequest(depReqIdArray[reqCount], depGrpId, dob);
                // Each id becomes DEPENDSONID and woId becomes DEPENDENTID, so woId waits on every
                // id in the array.
                requestDependencyMarking(depReqIdArray[reqCount], woId, depGrpId, dob);
                addDependencyHistory(depReqIdArray[reqCount], "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependenthistory", new String[]{woId.toString(), depGrpId.toString()}, dob);
            }
            // A non-empty array sets HASDEPENDENCY on all linked ids through the merged
            // DataObject; an empty one, for example when all ids were already in the given group,
            // logs only group-membership history on woId.
            if (depReqIdArray != null && depReqIdArray.length > 0) {
                woDob = setHasDependencyValueForRequests(depReqIdArray);
                if (woDob != null && !woDob.isEmpty()) {
                    dob.merge(woDob);
                }
                addDependencyHistory(woId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependsonhistory", new String[]{Arrays.toString(depReqIdArray), depGrpId.toString()}, dob, true);
            } else if (depReqIdArray != null && depReqIdArray.length == 0) {
                addDependencyHistory(woId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependentgrouphistory", new String[]{depGrpId.toString()}, dob, true);
            }
        } catch(Exception ex) {
            logger.log(Level.INFO, "Error while trying to add/associate dependent request to workorderID : " + woId);
            throw ex;
        }
        // All staged rows, flag changes and history are committed in this one update; the
        // partial-result exceptions come after it, so the partial work stays stored.
        ResourcesUtil.getInstance().update(dob);
        if(isPartiallyPermitted) {
            throw new ServiceDeskException("Partial permission for dependency marking");
        }
        if(isPartiallyAssociated) {
            throw new ServiceDeskException("Partial dependency marking");
        }
    }

    /**
     * Removes ids already in the group: for array [1,2,3] and group {2,4} the result is {1,3}.
     * Going through a HashSet collapses duplicates and loses the input order.
     */
    private Long[] removeGrpReqIDsInArray(Long[] depReqIdArray, Long depGrpId) throws Exception {
        Long[] depReqIdsInGrp = getDepReqIds(depGrpId);
        Set<Long> depReqIdsInGrpSet = new HashSet<>(Arrays.asList(depReqIdsInGrp));
        Set<Long> depReqIdArraySet = new HashSet<>(Arrays.asList(depReqIdArray));
        depReqIdsInGrpSet.retainAll(depReqIdArraySet);
        depReqIdArraySet.removeAll(depReqIdsInGrpSet);
        depReqIdArray = depReqIdArraySet.toArray(new Long[depReqIdArraySet.size()]);
        return depReqIdArray;
    }

    /**
     * Unlike the other staging helpers, this writes through WorkOrderUtil.update at once, outside
     * the caller's DataObject; failures are only logged.
     */
    private void setHasDependencyValueForRequest(Long woId) {
        try {
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
            if (woDO.containsTable("WorkOrder")) {
                woDO.set("WorkOrder", "HASDEPENDENCY", Boolean.TRUE);
                WorkOrderUtil.getInstance().update(woDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while setting HASDEPENDENCY value in workorder table. workorderID : " + woId);
            e.printStackTrace();
        }
    }

    /**
     * Sets HASDEPENDENCY on all given requests in one fetched DataObject and returns it
     * uncommitted for the caller to merge; on failure the result may be null or partly updated.
     */
    private DataObject setHasDependencyValueForRequests(Long[] woIds) {
        DataObject datobj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds, QueryConstants.IN);
            datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Iterator itr = datobj.getRows("WorkOrder");
            Row row = null;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                row.set("HASDEPENDENCY", Boolean.TRUE);
                datobj.updateRow(row);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while setting HASDEPEDENCY value for requests in workorder table. workorderIds : " + woIds);
            e.printStackTrace();
        }
        return datobj;
    }

    /**
     * DEPENDENTGROUPID is not set on the new row, so its value is filled in by persistence on add
     * and then read back by request id through getLastDependentGrpId. The result is null if the
     * add failed and no row names woId.
     */
    private Long addLastDependentRequest(Long woId) {
        try {
            DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row row = new Row("LastDependentWO");
            row.set("LASTDEPENDENTREQUESTID", woId);
            dob.addRow(row);
            ResourcesUtil.getInstance().add(dob);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while adding last dependent request ID in LASTDEPENDENTWO table. workorderID : " + woId);
            e.printStackTrace();
        }
        return getLastDependentGrpId(woId);
    }

    /**
     * Only stages the WODependency row in the caller's dob; nothing is written until the caller
     * updates it.
     */
    private void assoDepGrpIdForRequest(Long woId, Long depGrpId,DataObject dob) {
        try {
            Row row = new Row("WODependency");
            row.set("WORKORDERID", woId);
            row.set("REQDEPENDENCYID", depGrpId);
            dob.addRow(row);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while associating dependency group ID in WODependency table. workorderID : " + woId);
            e.printStackTrace();
        }
    }

    /**
     * Looks woId up as LASTDEPENDENTREQUESTID in the cached LastDependentWO table; the result is
     * null when woId is not the last request of any group.
     */
    private Long getLastDependentGrpId(Long woId) {
        Long lastDepGrpId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "LASTDEPENDENTREQUESTID"), woId, QueryConstants.EQUAL);
            DataObject dob = getLastDependentDO();
            if (dob != null && !dob.isEmpty()) {
                if (dob.getValue("LastDependentWO", "DEPENDENTGROUPID", crit) != null) {
                    lastDepGrpId = (Long) dob.getValue("LastDependentWO", "DEPENDENTGROUPID", crit);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while obtaining last dependent request ID from LASTDEPENDENTWO table. workorderID : " + woId);
            e.printStackTrace();
        }
        return lastDepGrpId;
    }

    /**
     * The cache is checked under the map's own lock, because LRUMap is shared across threads. On a
     * miss the lock is released before the database read. A request with no group is never cached,
     * so it hits the database on every call.
     */
    public Long getDependentGrpId(Long woId) throws Exception {
        LRUMap dependencyMap = getWODependencyCache();
        synchronized (dependencyMap) {
            if (dependencyMap.containsKey(woId)) {
                return (Long) dependencyMap.get(woId);
            }
        }
        return fetchAndAddDepGrpIdToCache(woId);
    }

    /**
     * If several WODependency rows exist for woId, the first one's group id is cached and
     * returned; with no row, null is returned and nothing is cached.
     */
    private Long fetchAndAddDepGrpIdToCache(Long woId) throws Exception {
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WODependency"));
        sqlImpl.addSelectColumn(Column.getColumn("WODependency", "*"));
        sqlImpl.setCriteria(new Criteria(Column.getColumn("WODependency", "WORKORDERID"),woId ,QueryConstants.EQUAL,false));
        DataObject dependencyDO = DataAccessUtil.getInstance().get(sqlImpl);
        if (dependencyDO.containsTable("WODependency")) {
            Long depGrpId = (Long)dependencyDO.getFirstValue("WODependency","REQDEPENDENCYID");
            LRUMap dependencyMap = getWODependencyCache();
            synchronized (dependencyMap) {
                dependencyMap.put(woId, depGrpId);
            }
            return depGrpId;
        }
        return null;
    }

    /**
     * The request-to-group map is built on first use: an LRUMap of 10000 entries, preloaded with
     * up to 10000 WODependency rows through the Range, then registered in CacheUtil together with
     * the WODependency table name.
     */
    private LRUMap getWODependencyCache() throws Exception {
        LRUMap woDependencyMap = (LRUMap) CacheUtil.getFromCache("WODEPENDENCYGROUPID");
        if (woDependencyMap == null) {
            int cacheCount = 10000;
            woDependencyMap = new LRUMap(cacheCount);
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("WODependency"));
            sqlImpl.addSelectColumn(Column.getColumn("WODependency", "*"));
            sqlImpl.setRange(new Range(0, cacheCount));
            DataObject woDependencyDO = DataAccessUtil.getInstance().get(sqlImpl);
            Iterator iter = woDependencyDO.getRows("WODependency");
            while (iter.hasNext()) {
                Row depRow = (Row) iter.next();
                Long woID = (Long) depRow.get("WORKORDERID");
                Criteria crit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woID, QueryConstants.EQUAL);
                Row depGrpRow = woDependencyDO.getRow("WODependency", crit);
                Long depGrpID = (Long) depGrpRow.get("REQDEPENDENCYID");
                woDependencyMap.put(woID, depGrpID);
            }
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("WODependency");
            CacheUtil.addToCache("WODEPENDENCYGROUPID", woDependencyMap, tableNames);
        }
        return woDependencyMap;
    }

    /**
     * The first argument is DEPENDSONID and the second DEPENDENTID. The row is only staged in dob,
     * and failures are logged.
     */
    private void requestDependencyMarking(Long depOnID, Long dependentId, Long depGrpId, DataObject dob) {
        try {
            Row row = new Row("WODependencyMarking");
            row.set("REQDEPENDENCYID", depGrpId);
            row.set("DEPENDSONID", depOnID);
            row.set("DEPENDENTID", dependentId);
            dob.addRow(row);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while marking dependent IDs in WODEPENDENCYMARKING table. dependency group ID : " + depGrpId);
            e.printStackTrace();
        }
    }

    /**
     * Drops the ids the user may not access, with a log line only, then removes the rest from
     * woId's group as live requests, so flags are reset and history is written.
     */
    public void dissoDependentRequests(Long woId, Long[] depReqIdArray) throws Exception {
        ArrayList<Long> list = new ArrayList<>(Arrays.asList(depReqIdArray));
        int b4ListLength = list.size(), aftrListLength = 0;
        list= WorkOrderUtil.getInstance().checkUserPermissionForList(list);
        aftrListLength = list.size();
        if (b4ListLength != aftrListLength) {
            logger.log(Level.INFO, "User dont have permission for some of the request IDs to dissociate");
        }
        depReqIdArray = WorkOrderUtil.getInstance().getAsLongArray(list);
        Long depGrpId = getDependentGrpId(woId);
        deleteRequestsInDependencyGroup(depReqIdArray, depGrpId, true);
    }

    /**
     * Removes one request from its own group with isRequestAlive false, so HASDEPENDENCY is left
     * as it is and no history is written.
     */
    public void deleteRequestInDependencyGroup(Long woId) throws Exception {
        Long depGrpId = getDependentGrpId(woId);
        deleteRequestsInDependencyGroup(new Long[]{woId}, depGrpId, false);
    }

    /**
     * Removes each id from the group, reconnects its parents to its children, and moves the
     * last-dependent pointer when needed, all in one DataObject with one commit. If the pointer
     * would have no request left, the whole group is deleted instead. Errors are logged, not
     * rethrown.
     */
    public void deleteRequestsInDependencyGroup(Long[] woIds, Long depGrpId, boolean isRequestAlive) throws Exception {
        try {
            // With no group given, the first id's group is used for all ids.
            if (depGrpId == null && woIds != null && woIds.length != 0) {
                depGrpId = getDependentGrpId(woIds[0]);
            }
            SelectQueryImpl subSQL = getDependencySQLUsingGrpID(depGrpId);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            Long dependsOnId = null;
            Long tempDependsOnId = null;
            for (int reqCount = 0; reqCount < woIds.length; reqCount++) {
                // A new last-dependent candidate is computed when this id is the group's last
                // request, or when it is the candidate picked while removing an earlier id in this
                // same call.
                if (isLastDependentRequest(woIds[reqCount]) || (dependsOnId != null && dependsOnId.equals(woIds[reqCount]))) {
                    Criteria dependentCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), woIds[reqCount], QueryConstants.EQUAL);
                    // If the id has a parent, the search starts from that parent and walks down
                    // first-dependent links, skipping rows whose DEPENDENTID is the removed id.
                    if (dob.getValue("WODependencyMarking", "DEPENDSONID", dependentCrit) != null) {
                        dependsOnId = (Long) dob.getValue("WODependencyMarking", "DEPENDSONID", dependentCrit);
                        Criteria noDependentCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), woIds[reqCount], QueryConstants.NOT_EQUAL);
                        // The walk keeps the deepest node that is not the removed id. For 3→5→8
                        // with 8 being removed, the start is 5, 5 has no other dependent, and 5
                        // becomes the new last request.
                        for (tempDependsOnId = dependsOnId;
                                tempDependsOnId != null;
                                tempDependsOnId = getFirstDependentId(tempDependsOnId, dob, noDependentCrit)) {
                            dependsOnId = (!(tempDependsOnId.toString()).equals(woIds[reqCount].toString())) ? tempDependsOnId : dependsOnId;
                        }
                    } else if (dependsOnId == null || (dependsOnId != null && dependsOnId.equals(woIds[reqCount]))) {
                        Criteria woCrit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woIds[reqCount], QueryConstants.NOT_EQUAL);
                        dependsOnId = (Long) dob.getValue("WODependency", "WORKORDERID", woCrit);
                        if (dependsOnId == null) {
                            deleteLastDependentGrp(woIds[reqCount], depGrpId);
                            return;
                        }
                        for(tempDependsOnId = dependsOnId;
                                tempDependsOnId != null;
                                tempDependsOnId = getFirstDependentId(tempDependsOnId, dob)) {
                            dependsOnId = (!(tempDependsOnId.toString()).equals(woIds[reqCount].toString())) ? tempDependsOnId : dependsOnId;
                        }
                    }
                }
                // The WODependency row is removed first, then the marking rows are rewired so the
                // parents of the removed id point straight at its children.
                Criteria crit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woIds[reqCount], QueryConstants.EQUAL);
                dissoDepGrpIdForRequest(dob, crit);
                dissoRequestDependencyMarking(woIds[reqCount], depGrpId, dob);
                if (isRequestAlive) {
                    DataObject woDO = resetHasDependencyValueForRequest(woIds[reqCount]);
                    if (woDO != null && !woDO.isEmpty()) {
                        dob.merge(woDO);
                    }
                    addDependencyHistory(woIds[reqCount], "DELETEREQUESTDEPENDENCY", "sdp.requests.viewrequest.deletehistory", new String[]{depGrpId.toString()}, dob, true);
                }
            }
            // The group's LastDependentWO row on a clone of the cached table is pointed at the new
            // last request. History is written on the previous last request only for live
            // removals.
            if (dependsOnId != null) {
                DataObject lastDepDO = (DataObject) getLastDependentDO().clone();
                if (lastDepDO != null && !lastDepDO.isEmpty()) {
                    if (lastDepDO.containsTable("LastDependentWO")) {
                        Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "DEPENDENTGROUPID"), depGrpId, QueryConstants.EQUAL);
                        Row lastDepRow = lastDepDO.getRow("LastDependentWO", crit);
                        Long preLastDepRequest = (Long) lastDepRow.get("LASTDEPENDENTREQUESTID");
                        lastDepRow.set("LASTDEPENDENTREQUESTID", dependsOnId);
                        lastDepDO.updateRow(lastDepRow);
                        if (isRequestAlive) {
                            addDependencyHistory(preLastDepRequest, "DELETEREQUESTDEPENDENCY", "sdp.requests.viewrequest.lastdepdeletehistory", new String[]{depGrpId.toString()}, dob);
                        }
                    }
                }
                if (lastDepDO != null && !lastDepDO.isEmpty()) {
                    dob.merge(lastDepDO);
                }
            }
            // One commit covers the WODependency deletes, the rewired markings, the flag resets,
            // the history rows and the new last-dependent pointer.
            WorkOrderUtil.getInstance().update(dob);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while deleting/dissociating request IDs from WODependency and WODEPENDENCYMARKING table. Workorder IDs : " + woIds);
            ex.printStackTrace();
        }
    }

    /**
     * Loads woId's own WODependency row left-joined to every marking row of its group.
     */
    private SelectQueryImpl getDependencySQL(Long woId) throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(Table.getTable("WODependency"));
        Join join = new Join("WODependency", "WODependencyMarking", new String[]{"REQDEPENDENCYID"}, new String[]{"REQDEPENDENCYID"}, Join.LEFT_JOIN);
        subSQL.addJoin(join);
        subSQL.addSelectColumn(Column.getColumn("WODependency", "*"));
        subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        return subSQL;
    }

    /**
     * Same join as getDependencySQL but selected by group id, so every member's WODependency row
     * and every marking row of the group are loaded.
     */
    private SelectQueryImpl getDependencySQLUsingGrpID(Long depGrpId) throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(Table.getTable("WODependency"));
        Join join = new Join("WODependency", "WODependencyMarking", new String[]{"REQDEPENDENCYID"}, new String[]{"REQDEPENDENCYID"}, Join.LEFT_JOIN);
        subSQL.addJoin(join);
        subSQL.addSelectColumn(Column.getColumn("WODependency", "*"));
        subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        return subSQL;
    }

    /**
     * True only when some LastDependentWO row names woId and has a non-null group; lookup errors
     * count as false.
     */
    private boolean isLastDependentRequest(Long woId) {
        boolean isLastDepReq = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "LASTDEPENDENTREQUESTID"), woId, QueryConstants.EQUAL);
            DataObject dob = getLastDependentDO();
            if (dob != null && !dob.isEmpty() && dob.getValue("LastDependentWO", "DEPENDENTGROUPID", crit) != null) {
                isLastDepReq = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while checking request ID is last dependent request in LASTDEPENDENTWO table. workorderID : " + woId);
            e.printStackTrace();
        }
        return isLastDepReq;
    }

    /**
     * The whole LastDependentWO table is cached under LAST_DEPENDENTWO and registered with that
     * table name. Callers that modify it work on a clone, so edits never reach the cached copy
     * before commit.
     */
    private DataObject getLastDependentDO() throws Exception {
        DataObject lastDepDO = (DataObject) CacheUtil.getFromCache("LAST_DEPENDENTWO");
        if (lastDepDO == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("LastDependentWO"));
            sqlImpl.addSelectColumn(Column.getColumn("LastDependentWO", "*"));
            lastDepDO = DataAccessUtil.getInstance().get(sqlImpl);
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("LastDependentWO");
            CacheUtil.addToCache("LAST_DEPENDENTWO", lastDepDO, tableNames);
        }
        return lastDepDO;
    }

    /**
     * Picks a new last request for the group. The first choice is a parent of the departing
     * request. Failing that, the end of the chain below another group member is used. If neither
     * exists, the group is deleted.
     */
    private void deleteLastDependentReq(Long dependentReqId, Long depGrpId) throws Exception {
        Long dependsOnID = getFirstDepsOnId(dependentReqId);
        Long[] depReqIDs = null;
        if (dependsOnID == null) {
            depReqIDs = getDepReqIds(depGrpId);
        }
        if (dependsOnID != null) {
            alterLastDependentReq(dependsOnID, depGrpId);
        } else if (depReqIDs != null && depReqIDs.length > 1) {
            // The loop takes the first member that is not the departing request and stops, so only
            // one chain is followed.
            for (int depCnt = 0; depCnt < depReqIDs.length; depCnt++) {
                if (!dependentReqId.toString().equals(depReqIDs[depCnt].toString())) {
                    dependsOnID = getLastDependentID(depReqIDs[depCnt]);
                    break;
                }
            }
            alterLastDependentReq(dependsOnID, depGrpId);
        } else {
            deleteLastDependentGrp(dependentReqId, depGrpId);
        }
    }

    /**
     * Follows first-dependent links from woId to the end of the chain, for example 4→6→9 returns
     * 9. The empty DataObject makes getFirstDependentId load the whole marking table on each step.
     */
    private Long getLastDependentID(Long woId) throws Exception {
        Long tempDependsOnId;
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        for(tempDependsOnId = woId;
                tempDependsOnId != null;
                tempDependsOnId = getFirstDependentId(tempDependsOnId, dob)) {
            woId = (!(tempDependsOnId.toString()).equals(woId.toString())) ? tempDependsOnId : woId;
        }
        return woId;
    }

    /**
     * With no criteria, only the first WODependency row in dob is deleted, which in callers is the
     * single loaded request's row.
     */
    private void dissoDepGrpIdForRequest(DataObject dob) throws Exception {
        dissoDepGrpIdForRequest(dob, null);
    }

    private void dissoDepGrpIdForRequest(DataObject dob, Criteria crit) throws Exception {
        if (dob != null && !dob.isEmpty()) {
            if (dob.containsTable("WODependency")) {
                if (crit != null) {
                    dob.deleteRows("WODependency", crit);
                } else {
                    Row depRow = (Row) dob.getRow("WODependency");
                    dob.deleteRow(depRow);
                }
            }
        }
    }

    /**
     * Rewires around the removed request by connecting every parent to every child. With A→X and
     * X→C, removing X deletes both rows and adds A→C, so C still waits on A. With two parents and
     * three children, six rows are added.
     */
    private void dissoRequestDependencyMarking(Long dependentReqId, Long depGrpId, DataObject dob) throws Exception {
        try {
            if (dob != null && !dob.isEmpty()) {
                if (dob.containsTable("WODependencyMarking")) {
                    // Parents and children must be read before the deleteRows call below, since it
                    // removes exactly the rows they come from.
                    Long[] depsOnIds = getDepsOnIds(dependentReqId, dob);
                    Long[] dependentIds = getDependentIds(dependentReqId, dob);
                    Criteria depdntCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), dependentReqId, QueryConstants.EQUAL);
                    Criteria depsOnCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), dependentReqId, QueryConstants.EQUAL);
                    Criteria depCrit = depdntCrit.or(depsOnCrit);
                    dob.deleteRows("WODependencyMarking", depCrit);
                    for (int depOnCount = 0; depOnCount < depsOnIds.length; depOnCount++) {
                        for (int depCount = 0; depCount < dependentIds.length; depCount++) {
                            Row row = new Row("WODependencyMarking");
                            row.set("REQDEPENDENCYID", depGrpId);
                            row.set("DEPENDSONID", depsOnIds[depOnCount]);
                            row.set("DEPENDENTID", dependentIds[depCount]);
                            dob.addRow(row);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while deleting dependent IDs in WODEPENDENCYMARKING table. dependency group ID : " + depGrpId);
            ex.printStackTrace();
        }
    }

    /**
     * Collects every DEPENDENTID whose DEPENDSONID is depsOnReqId from the given dob only; with a
     * null or empty dob the result is empty.
     */
    private Long[] getDependentIds(Long depsOnReqId, DataObject dob) throws Exception {
        ArrayList depIdsArr = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), depsOnReqId, QueryConstants.EQUAL);
            if (dob != null && !dob.isEmpty()) {
                Iterator depItr = dob.getRows("WODependencyMarking", crit);
                Row row = null;
                while (depItr.hasNext()) {
                    row = (Row) depItr.next();
                    depIdsArr.add(Long.valueOf(row.get("DEPENDENTID").toString()));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get dependent IDs in WODEPENDENCYMARKING table of workorder ID : " + depsOnReqId);
            ex.printStackTrace();
        }
        return WorkOrderUtil.getInstance().getAsLongArray(depIdsArr);
    }

    private Long[] getDepsOnIds(Long dependentReqId) throws Exception {
        return getDepsOnIds(dependentReqId, null);
    }

    /**
     * Collects every DEPENDSONID for the given dependent. With no dob, the rows are queried;
     * otherwise the in-memory rows are filtered by the same criteria.
     */
    private Long[] getDepsOnIds(Long dependentReqId, DataObject dob) throws Exception {
        ArrayList depOnIdsArr = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), dependentReqId, QueryConstants.EQUAL);
            if (dob == null) {
                SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
                subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
                subSQL.setCriteria(crit);
                dob = DataAccessUtil.getInstance().get(subSQL);
            }
            if (dob != null && !dob.isEmpty()) {
                Iterator depOnItr = dob.getRows("WODependencyMarking", crit);
                Row row = null;
                while (depOnItr.hasNext()) {
                    row = (Row) depOnItr.next();
                    depOnIdsArr.add(Long.valueOf(row.get("DEPENDSONID").toString()));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get depends on IDs in WODEPENDENCYMARKING table of workorder ID : " + dependentReqId);
            ex.printStackTrace();
        }
        return WorkOrderUtil.getInstance().getAsLongArray(depOnIdsArr);
    }

    /**
     * Returns the DEPENDSONID of the first marking row for the dependent, read by a fresh query,
     * or null when it has no parent or the query fails.
     */
    private Long getFirstDepsOnId(Long dependentReqId) throws Exception {
        Long dependsOnID = null;
        try {
            SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
            subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), dependentReqId, QueryConstants.EQUAL);
            subSQL.setCriteria(crit);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            if (dob != null && !dob.isEmpty()) {
                dependsOnID = (Long) dob.getFirstValue("WODependencyMarking", "DEPENDSONID");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get first depends on IDs in WODEPENDENCYMARKING table of workorder ID : " + dependentReqId);
            ex.printStackTrace();
        }
        return dependsOnID;
    }

    private Long getFirstDependentId(Long dependsOnReqId, DataObject dob) throws Exception {
        return getFirstDependentId(dependsOnReqId, dob, null);
    }

    /**
     * Returns one DEPENDENTID whose DEPENDSONID matches, narrowed further by crit when given, or
     * null. Loop callers stop their walk on that null.
     */
    private Long getFirstDependentId(Long dependsOnReqId, DataObject dob, Criteria crit) throws Exception {
        Long dependentID = null;
        try {
            Criteria depsOnCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), dependsOnReqId, QueryConstants.EQUAL);
            if (crit != null) {
                depsOnCrit = depsOnCrit.and(crit);
            }
            // A null or empty dob makes this method load the whole WODependencyMarking table
            // without criteria; the matching then happens in memory.
            if (dob == null || dob.isEmpty()) {
                SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
                subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
                dob = DataAccessUtil.getInstance().get(subSQL);
            }
            if (dob != null && !dob.isEmpty()) {
                dependentID = (Long) dob.getValue("WODependencyMarking", "DEPENDENTID", depsOnCrit);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get first dependent ID in WODEPENDENCYMARKING table of workorder ID : " + dependsOnReqId);
            ex.printStackTrace();
        }
        return dependentID;
    }

    /**
     * Points the group's LastDependentWO row at dependentID on a clone of the cached table, adds
     * history, and commits straight away. A group without such a row fails inside the try and is
     * only logged.
     */
    private void alterLastDependentReq(Long dependentID, Long depGrpId) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "DEPENDENTGROUPID"), depGrpId, QueryConstants.EQUAL);
            DataObject dob = (DataObject) getLastDependentDO().clone();
            if (dob != null && !dob.isEmpty()) {
                if (dob.containsTable("LastDependentWO")) {
                    Row lastDepRow = dob.getRow("LastDependentWO", crit);
                    lastDepRow.set("LASTDEPENDENTREQUESTID", dependentID);
                    dob.updateRow(lastDepRow);
                    addDependencyHistory(dependentID, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.lastdepaddhistory", new String[]{depGrpId.toString()}, dob);
                    ResourcesUtil.getInstance().update(dob);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to last dependent request ID in WODEPENDENCYMARKING table of workorder ID : " + dependentID);
            ex.printStackTrace();
        }
    }

    /**
     * Sets HASDEPENDENCY to false on the loaded DataObject but does not commit it; callers merge
     * the returned object into their own update.
     */
    private DataObject resetHasDependencyValueForRequest(Long woId) {
        DataObject woDO = null;
        try {
            woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
            if (woDO != null && woDO.containsTable("WorkOrder")) {
                woDO.set("WorkOrder", "HASDEPENDENCY", false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while resetting HASDEPENDENCY value in workorder table. workorderID : " + woId);
            e.printStackTrace();
        }
        return woDO;
    }

    public Long[] getDepReqIds(Long depReqGrpId) throws Exception {
        return getDepReqIds(depReqGrpId, null);
    }

    /**
     * Returns the WORKORDERIDs of the group's members, narrowed by an optional extra criteria.
     * getDependsOnRequestIds passes WORKORDERID not equal to the caller's request so that the
     * request itself is left out.
     */
    public Long[] getDepReqIds(Long depReqGrpId, Criteria xsistingCric) throws Exception {
        ArrayList depReqIdsArr = new ArrayList();
        // The cached per-group DataObject is cloned, so filtering rows here never touches the
        // cached copy.
        DataObject dob = (DataObject) getWODependencyDOForGrpId(depReqGrpId).clone();
        if (dob != null && !dob.isEmpty()) {

            Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depReqGrpId, QueryConstants.EQUAL);
            if (xsistingCric != null) {
                crit = crit.and(xsistingCric);
            }
            Iterator depOnItr = dob.getRows("WODependency", crit);
            Row row = null;
            while (depOnItr.hasNext()) {
                row = (Row) depOnItr.next();
                depReqIdsArr.add(Long.valueOf(row.get("WORKORDERID").toString()));
            }
        }
        return WorkOrderUtil.getInstance().getAsLongArray(depReqIdsArr);
    }

    /**
     * Per-group WODependency rows are cached inside an LRUMap stored under WODEPENDENCY_DO; on a
     * miss the group is queried and added through addDependencyToLRUCache.
     */
    private DataObject getWODependencyDOForGrpId(Long depGrpId) throws Exception {
        DataObject woDependencyDOForGrpID = (DataObject) CacheUtil.getFromLRUCache("WODEPENDENCY_DO", depGrpId);
        if (woDependencyDOForGrpID == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("WODependency"));
            sqlImpl.addSelectColumn(Column.getColumn("WODependency", "*"));
            Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            sqlImpl.setCriteria(crit);
            woDependencyDOForGrpID = DataAccessUtil.getInstance().get(sqlImpl);
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("WODependency");
            addDependencyToLRUCache("WODEPENDENCY_DO", depGrpId, woDependencyDOForGrpID, tableNames);
        }
        return woDependencyDOForGrpID;
    }

    /**
     * The requests this one waits on before it may close: for the last dependent request of a
     * group, the group's other requests; for any other, its direct parents.
     */
    public ArrayList<Long> getDependsOnRequestIds(Long woId) throws Exception {
        Long[] depsOnIds;
        if (isLastDependentRequest(woId)) {
            Criteria lastReqIdCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
            depsOnIds = getDepReqIds(getDependentGrpId(woId), lastReqIdCri);
        } else {
            depsOnIds = getDepsOnIds(woId);
        }
        return new ArrayList<>(Arrays.asList(depsOnIds));
    }

    /**
     * Returns false only when CloseDependentRequests is "true" and at least one request this one
     * waits on is not in the completed list; requests the user cannot access count as not
     * completed. Errors leave the result true.
     */
    public boolean isDependencyReqClosed(Long woId) throws Exception {
        boolean isDepReqClosed = true;
        String key = "CloseDependentRequests";
        String category = "RequestFeatures";
        String closeDependentRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, category);
        if(!"true".equalsIgnoreCase(closeDependentRequests)) {
            return isDepReqClosed;
        }
        try {
            Long[] depsOnIds = null;
            if (isLastDependentRequest(woId)) {
                Long depGrpId = getDependentGrpId(woId);
                Criteria lastReqIdCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
                depsOnIds = getDepReqIds(depGrpId, lastReqIdCri);
            } else {
                depsOnIds = getDepsOnIds(woId);
            }
            ArrayList<Long> list = new ArrayList<>(Arrays.asList(depsOnIds));
            int listLength = list.size(), listAfterFilteringComplete=0;
            ArrayList<ArrayList> completedAndPermittedReqlist = getCompletedAndPermittedReqFromList(list);
            listAfterFilteringComplete = completedAndPermittedReqlist.get(0).size();
            if(listLength!=listAfterFilteringComplete) {
                isDepReqClosed = false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while checking dependent request is completed or not. workorderID : " + woId);
            e.printStackTrace();
        }
        return isDepReqClosed;
    }

    /**
     * Merges requests into parentDepReq's dependency position. A child in the same group is
     * removed from it. A child in another group is skipped with a log line. A child in a group
     * while the parent has none hands its group slot, its edges and possibly its last-dependent
     * role to the parent.
     */
    public void mergeDependentReqs(Long parentDepReq, Long[] woIDList) {
        try {
            Long depGrpId = getDependentGrpId(parentDepReq);
            for (int woCnt = 0; woCnt < woIDList.length; woCnt++) {
                Long childWODepGrpId = getDependentGrpId(woIDList[woCnt]);
                if (childWODepGrpId != null && depGrpId != null && childWODepGrpId.equals(depGrpId)) {
                    deleteRequestsInDependencyGroup(new Long[]{woIDList[woCnt]}, depGrpId, true);
                } else if (childWODepGrpId != null && depGrpId != null) {
                    logger.log(Level.INFO, "Merging of requests in different dependency group is not possible.");
                } else if (childWODepGrpId != null) {
                    alterDependentGrpReqID(parentDepReq, woIDList[woCnt], childWODepGrpId);
                    alterDepsOnDependentReqID(parentDepReq, woIDList[woCnt], childWODepGrpId);
                    depGrpId = childWODepGrpId;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while merging requests for dependency marking. workorderID : " + parentDepReq);
            ex.printStackTrace();
        }
    }

    /**
     * Replaces toBChangdDepReqId's WODependency row with one for depReqId in the same group and
     * commits. HASDEPENDENCY on depReqId and the last-dependent change are written by their own
     * helpers before this update.
     */
    private void alterDependentGrpReqID(Long depReqId, Long toBChangdDepReqId, Long depGrpId) throws Exception {
        try {
            SelectQueryImpl subSQL = getDependencySQL(toBChangdDepReqId);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            dissoDepGrpIdForRequest(dob);
            setHasDependencyValueForRequest(depReqId);
            assoDepGrpIdForRequest(depReqId, depGrpId, dob);
            addDependencyHistory(depReqId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependentgrouphistory", new String[]{depGrpId.toString()}, dob, true);

            // The check runs before this method's update is committed, while the child is still
            // recorded as last, so the role moves to depReqId.
            if (isLastDependentRequest(toBChangdDepReqId)) {
                alterLastDependentReq(depReqId, depGrpId);
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while altering dependent group ID. workorderID : " + depReqId);
            ex.printStackTrace();
        }
    }

    /**
     * Marks every WODependency row of the group for deletion on a clone of the cached group
     * DataObject; it returns null when the group has no rows.
     */
    private DataObject delWODependencyRow(Long depGrpId) throws Exception {
        DataObject dob = (DataObject) getWODependencyDOForGrpId(depGrpId).clone();
        if (dob != null && !dob.isEmpty()) {
            if (dob.containsTable("WODependency")) {
                Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
                dob.deleteRows("WODependency", crit);
                return dob;
            }
        }
        return null;
    }

    /**
     * Marks every marking row of the group for deletion on freshly queried rows; it returns null
     * when there are none.
     */
    private DataObject delWODependencyMarkingRow(Long depGrpId) throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
        subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(subSQL);
        if (dob != null && !dob.isEmpty()) {
            if (dob.containsTable("WODependencyMarking")) {
                dob.deleteRows("WODependencyMarking", crit);
                return dob;
            }
        }
        return null;
    }

    /**
     * Deletes a whole group: all WODependency rows, all markings and its LastDependentWO row. It
     * also resets HASDEPENDENCY on woId only and logs history, all in one commit. The permission
     * check runs on woId alone.
     */
    public void deleteLastDependentGrp(Long woId, Long depGrpId) throws Exception {
        try {
            if (depGrpId == null) {
                depGrpId = getDependentGrpId(woId);
            }
            DataObject woDOToChkPermission = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
			boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDOToChkPermission);
            if(!permissionGranted) {
                logger.log(Level.SEVERE, "User dont have permission for request ID : "+woId+" to dissociate from dependency group ID "+depGrpId);
                // This exception is caught by the method's own catch below, so a caller without
                // permission gets no exception, only the log lines, and nothing is deleted.
                throw new Exception("User dont have permission for request ID : "+woId+" to dissociate from dependency group ID "+depGrpId);
            }
            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "DEPENDENTGROUPID"), depGrpId, QueryConstants.EQUAL);
            DataObject dob = (DataObject) getLastDependentDO().clone();
            DataObject woDepDO = delWODependencyRow(depGrpId);
            DataObject woDepMarkingDO = delWODependencyMarkingRow(depGrpId);
            DataObject woDO = resetHasDependencyValueForRequest(woId);
            if (woDepDO != null) {
                dob.merge(woDepDO);
            }
            if (woDepMarkingDO != null) {
                dob.merge(woDepMarkingDO);
            }
            if (woDO != null) {
                dob.merge(woDO);
            }
            // The commit happens only if the cloned LastDependentWO table is present, so the
            // merged group deletes are written only together with the group's LastDependentWO row.
            if (dob != null && !dob.isEmpty()) {
                if (dob.containsTable("LastDependentWO")) {
                    dob.deleteRows("LastDependentWO", crit);
                    addDependencyHistory(woId, "DELETEREQUESTDEPENDENCY", "sdp.requests.viewrequest.singledependent.deletehistory", new String[]{depGrpId.toString()}, dob, true);
                    WorkOrderUtil.getInstance().update(dob);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while deleting last dependent group ID. " + depGrpId);
            ex.printStackTrace();
        }
    }

    /**
     * Replaces childReqId with parentReqId in every marking row of the group, in both columns: 7→9
     * becomes 3→9 and 5→7 becomes 5→3 when the child is 7 and the parent is 3. The change is
     * committed at once.
     */
    private void alterDepsOnDependentReqID(Long parentReqId, Long childReqId, Long depGrpId) throws Exception {
        try {
            SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
            subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            subSQL.setCriteria(crit);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            if (dob != null && !dob.isEmpty()) {
                if (dob.containsTable("WODependencyMarking")) {
                    Criteria depdntCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), childReqId, QueryConstants.EQUAL);
                    Criteria depsOnCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), childReqId, QueryConstants.EQUAL);

                    Iterator dependentItr = dob.getRows("WODependencyMarking", depdntCrit);
                    Row dependentRow = null;
                    while (dependentItr.hasNext()) {
                        dependentRow = (Row) dependentItr.next();
                        dependentRow.set("DEPENDENTID", parentReqId);
                        dob.updateRow(dependentRow);
                    }

                    Iterator dependsOnItr = dob.getRows("WODependencyMarking", depsOnCrit);
                    Row dependsOnRow = null;
                    while (dependsOnItr.hasNext()) {
                        dependsOnRow = (Row) dependsOnItr.next();
                        dependsOnRow.set("DEPENDSONID", parentReqId);
                        dob.updateRow(dependsOnRow);
                    }
                    ResourcesUtil.getInstance().update(dob);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while altering depends-on and dependent request Ids in dependent group " + depGrpId);
            ex.printStackTrace();
        }
    }

    //returns the request IDs whose dependency groups conflict with the other given requests.
    public ArrayList nonDependentReqIDs(Long parentDepReq, Long[] woIDList) {
        // Examples: with the parent in group g1 and children A(g1), B(g2), the result is [B,
        // parent]. With the parent ungrouped and children A(g1), B(g1), C(g2), it is [A, C]; with
        // children A(g1), B(g1) it is reset to empty, because one group is no conflict.
        boolean hasNonDependentIDs = false;
        ArrayList nonDependentReqs = new ArrayList();
        try {
            Long depGrpId = getDependentGrpId(parentDepReq);
            if (depGrpId != null) {
                for (int woCnt = 0; woCnt < woIDList.length; woCnt++) {
                    Long childWODepGrpId = getDependentGrpId(woIDList[woCnt]);
                    if (childWODepGrpId != null && depGrpId != null && !childWODepGrpId.equals(depGrpId)) {
                        nonDependentReqs.add(woIDList[woCnt]);
                        hasNonDependentIDs = true;
                    }
                }
                if (hasNonDependentIDs) {
                    nonDependentReqs.add(parentDepReq);
                }
            } else if (woIDList.length > 1) {
                HashMap childDepGrp = new HashMap();
                for (int woCnt = 0; woCnt < woIDList.length; woCnt++) {
                    Long childWODepGrpId = getDependentGrpId(woIDList[woCnt]);
                    if (childWODepGrpId != null && !childDepGrp.containsValue(childWODepGrpId)) {
                        childDepGrp.put(woIDList[woCnt], childWODepGrpId);
                        nonDependentReqs.add(woIDList[woCnt]);
                    }
                }
                if (nonDependentReqs.size() == 1) {
                    nonDependentReqs = new ArrayList();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting non-dependent requests for marking dependency. workorderID : " + parentDepReq);
            ex.printStackTrace();
        }
        return nonDependentReqs;
    }

    /**
     * The "All_Requests" view query, inner-joined to WODependency, so only requests that belong to
     * some group are counted by getActiveRequestCnt.
     */
    public SelectQuery getActiveRequestSQ() throws Exception {
        SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", new HashMap());
        mappingSql.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));
        mappingSql.addJoin(new Join("WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "WODependency", Join.INNER_JOIN));
        return mappingSql;
    }

    /**
     * The archive counterpart: the associated-incidents query, inner-joined to WODependency on
     * Arc_WorkOrder.
     */
    public SelectQuery getArchiveRequestSQ() throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        mappingSql.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));
        mappingSql.addSelectColumn(Column.getColumn("WODependency", "REQDEPENDENCYID"));
        mappingSql.addJoin(new Join("Arc_WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        return mappingSql;
    }

    /**
     * Counts the other members of woId's group that show in the All_Requests view, with woId
     * itself excluded; the view's own criteria are kept and ANDed with the group filter.
     */
    public Long getActiveRequestCnt(String woId) throws Exception {
        SelectQuery mappingSql = getActiveRequestSQ();
        Long reqDependencyID = getDependentGrpId(new Long(woId));
        Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria depGrpCri = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqDependencyID, QueryConstants.EQUAL);
        woCri = woCri.and(depGrpCri);
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(woCri);
        } else {
            mappingSql.setCriteria(existing.and(woCri));
        }
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(mappingSql);
        return impl.getTotalRecordsCount();
    }

    /**
     * Same count as getActiveRequestCnt, over the archive query.
     */
    public Long getArchiveRequestCnt(String woId) throws Exception {
        SelectQuery mappingSql = getArchiveRequestSQ();
        Long reqDependencyID = getDependentGrpId(new Long(woId));
        Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria depGrpCri = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqDependencyID, QueryConstants.EQUAL);
        woCri = woCri.and(depGrpCri);
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(woCri);
        } else {
            mappingSql.setCriteria(existing.and(woCri));
        }
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(mappingSql);
        return impl.getTotalRecordsCount();
    }

    /**
     * The number of the other requests of the request's dependency group; 0 without a group.
     */
    public int getReqDependencyCnt(Long woId) throws Exception {
        // Without a group this returns 0 before any group lookup; with one, woId is excluded from
        // the count.
        Long depGrpId = getDependentGrpId(woId);
        if (depGrpId == null) {
            return 0;
        }
        Criteria reqIdCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        return getDepReqIds(depGrpId, reqIdCri).length;
    }

    /**
     * Formats the number of other group members as "(n)"; zero members or any error give "(0)".
     */
    public String getReqDepCount(Long woId) throws Exception {
        String reqDepCnt = "(0)";
        int totalDepCnt = 0;
        try {
            Long depGrpId = getDependentGrpId(woId);
            Criteria reqIdCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
            Long[] depReqIdsInGrp = getDepReqIds(depGrpId, reqIdCri);
            totalDepCnt = (depReqIdsInGrp != null) ? (depReqIdsInGrp.length) : totalDepCnt;
            if (totalDepCnt > 0) {
                reqDepCnt = "(" + totalDepCnt + ")";
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get request dependent count. " + woId);
            ex.printStackTrace();
        }
        return reqDepCnt;
    }

    /**
     * For the given requests, returns the single group any of them already belong to, or null if
     * none is grouped. If two distinct groups appear, it returns "MultiDependencyGroup". For
     * example, A(g5), B(no group), C(g5) gives "5", while A(g5), C(g7) stops at C with
     * "MultiDependencyGroup".
     */
    public String checkCyclicDependency(Long[] depReqIdArray) throws Exception {
        String depGrpIdToRtn = null;
        int depGrpCnt = 0;
        for (int reqCount = 0; reqCount < depReqIdArray.length; reqCount++) {
            Long depGrpId = getDependentGrpId(depReqIdArray[reqCount]);
            if (depGrpId != null) {
                if (!depGrpId.toString().equals(depGrpIdToRtn)) {
                    if (++depGrpCnt > 1) {
                        return "MultiDependencyGroup";
                    }
                    depGrpIdToRtn = depGrpId.toString();
                }
            }
        }
        return depGrpIdToRtn;
    }

    /**
     * Reads the WorkOrder HASDEPENDENCY flag; a null flag or a failed lookup gives false.
     */
    public boolean hasDependencyForRequest(Long woId) throws Exception {
        boolean hasDependency = false;
        try {
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
            if (woDO.containsTable("WorkOrder")) {
                Row woRow = woDO.getRow("WorkOrder");
                if (woRow.get("HASDEPENDENCY") != null) {
                    hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while obtaining HASDEPENDENCY value from workorder table. workorderID : " + woId);
            e.printStackTrace();
        }
        return hasDependency;
    }

    /**
     * Puts each given request whose HASDEPENDENCY is true into depRequests with value FALSE;
     * getDependencyReqDetails later flips the value to TRUE for the pending ones.
     */
    private void getDependencyRequests(ArrayList woIds, HashMap depRequests) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "HASDEPENDENCY"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
        Iterator itr = datobj.getRows("WorkOrder", crit);
        Row row = null;
        while (itr.hasNext()) {
            row = (Row) itr.next();
            depRequests.put((Long) row.get("WORKORDERID"), Boolean.FALSE);
        }
    }

    /**
     * Joins each marking row to the state and WorkOrder row of the request it depends on, and
     * selects distinct DEPENDENTIDs, so one result row appears per waiting request.
     */
    private SelectQueryImpl getDepMarkingWithWOStatesSQL() throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
        Join join = new Join("WODependencyMarking", "WorkOrderStates", new String[]{"DEPENDSONID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        subSQL.addJoin(join);
        Join woJoin = new Join("WorkOrderStates", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        subSQL.addJoin(woJoin);
        Column col = Column.getColumn("WODependencyMarking", "DEPENDENTID").distinct();
        col.setColumnName("DEPENDENTIDCOUNT");
        subSQL.addSelectColumn(col);

        return subSQL;
    }

    /**
     * Returns those ids in woIds that wait on at least one request whose status is pending and
     * whose ISPARENT is not false. The result is empty when none match, and null when no pending
     * status is defined.
     */
    private ArrayList getPendingDependencyRequests(Set woIds) throws Exception {
        ArrayList pendingDepReq = new ArrayList();
        ArrayList pendingStatusList = getPendingStatusIDs();
        if (pendingStatusList != null && !pendingStatusList.isEmpty()) {
            SelectQueryImpl sqImpl = getDepMarkingWithWOStatesSQL();
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), woIds.toArray(), QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), pendingStatusList.toArray(), QueryConstants.IN));
            Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, QueryConstants.NOT_EQUAL);
            crit = crit.and(trashCriteria);
            sqImpl.setCriteria(crit);
            sqImpl.setRange(new Range(1, 0));
            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqImpl);
            logger.log(Level.FINE, "CV Table for getting the pending dependency request list : {0}", model);
            if (model != null) {
                int count = model.getRowCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        pendingDepReq.add(i, (Long) model.getValueAt(i, 0));
                    }
                }
            }
        }else{
            return null;
        }
        return pendingDepReq;
    }

    /**
     * Same as the six-argument form, without a system log entry.
     */
    private void addDependencyHistory(Long reqId, String operationName, String message, String[] msgParams, DataObject dob) throws Exception {
        addDependencyHistory(reqId, operationName, message, msgParams, dob, false);
    }

    /**
     * Adds one WorkOrderHistory row for reqId into the caller's dob, so the history is committed
     * together with the change it describes. When addSystemLog is true, it also writes a system
     * log entry at once.
     */
    private void addDependencyHistory(Long reqId, String operationName, String message, String[] msgParams, DataObject dob, boolean addSystemLog) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        SDResourceBundle bnd = null;
        try {
            Locale loc = ResourcesUtil.getInstance().getLocale(userID);
            bnd = new SDResourceBundle(loc);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting locale for userID : " + userID);
            ex.printStackTrace();
        }
        // The message is localized only when parameters are given; otherwise the raw key string is
        // stored as the description.
        if (msgParams != null && msgParams.length != 0) {
            message = bnd.getString(message, msgParams);
        }
        Row historyRow = workorderHistoryRow(userID, reqId, operationName, message);
        historyDO.addRow(historyRow);
        if(historyDO != null && !historyDO.isEmpty()) {
            dob.merge(historyDO);
        }
        if (addSystemLog) {
            String logMessage = "Request ID : " + reqId + " Operation Performed : " + message;
            // The system log operation code is 1 for ADDREQUESTDEPENDENCY and 3 for every other
            // operation; the starting value 4 is always overwritten.
            int logOperationName = 4;
            if ("ADDREQUESTDEPENDENCY".equals(operationName)) {
                logOperationName = 1;
            } else {
                logOperationName = 3;
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Request", "", logMessage, "", 2, logOperationName);
        }
    }

    /**
     * Builds an unsaved history row stamped with the current time; DESCRIPTION is left unset when
     * the message is null.
     */
    private Row workorderHistoryRow(Long userID, Long reqId, String operationName, String message) throws Exception {
        Long createdTime = new Long(System.currentTimeMillis());
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", reqId);
        historyRow.set("OPERATIONOWNERID", userID);
        historyRow.set("OPERATION", operationName);
        historyRow.set("OPERATIONTIME", createdTime);
        if (message != null) {
            historyRow.set("DESCRIPTION", message);
        }
        return historyRow;
    }

    /**
     * Returns a map for the given request ids. Requests with HASDEPENDENCY map to TRUE when they
     * wait on a pending request, and to FALSE otherwise. Requests without the flag are absent.
     * Errors return what was filled so far.
     */
    public HashMap getDependencyReqDetails(ArrayList requestIds) throws Exception {
        HashMap<Long, Boolean> requestIdHash = new HashMap();
        try {
            if (requestIds != null && !requestIds.isEmpty()) {
                getDependencyRequests(requestIds, requestIdHash);
            }
            if (requestIdHash != null && !requestIdHash.isEmpty()) {
                Set<Long> requestIdsSet = requestIdHash.keySet();
                ArrayList requestIdsArray = getPendingDependencyRequests(requestIdsSet);
                if (requestIdsArray != null && !requestIdsArray.isEmpty()) {
                    for (int reqItr = 0; reqItr < requestIdsArray.size(); reqItr++) {
                        requestIdHash.put((Long) requestIdsArray.get(reqItr), Boolean.TRUE);
                    }
                }
            }
            logger.log(Level.FINE, "Obtained request dependency details : " + requestIdHash);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting dependency request details for workorderIds : " + requestIds);
            ex.printStackTrace();
        }
        return requestIdHash;
    }

    /**
     * Reads the RequestDependency/RequestCountLimit value from the cached global config with
     * case-insensitive LIKE matching; a missing row or an unparsable value gives 0.
     */
    public int reqDependencyGroupLimit() throws Exception {
        int reqDependencyCountLimit = 0;
        try {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestDependency", QueryConstants.LIKE, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequestCountLimit", QueryConstants.LIKE, false);
            c1 = c1.and(c2);
            Row r1 = dobj.getRow("GlobalConfig", c1);
            logger.log(Level.FINE, "Row is : {0}", r1);
            if (r1 != null) {
                reqDependencyCountLimit = Integer.parseInt((String) r1.get("PARAMVALUE"));
            }
            logger.log(Level.FINE, "Request Dependency Group Count Limit is : {0}", reqDependencyCountLimit);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting request dependency group limit : " + reqDependencyCountLimit);
            ex.printStackTrace();
        }
        return reqDependencyCountLimit;
    }

    /**
     * Collects every StatusDefinition id marked ISPENDING; on error it returns the ids read so
     * far.
     */
    private ArrayList getPendingStatusIDs() throws Exception {
        ArrayList pendStatusIDs = new ArrayList();
        try {
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
            Iterator itr = stDO.getRows("StatusDefinition", statusCr);
            Row row = null;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                pendStatusIDs.add(row.get("STATUSID"));
            }
            logger.log(Level.FINE, "Pending Status IDs are : {0}", pendStatusIDs.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting pending status IDs : " + pendStatusIDs);
            ex.printStackTrace();
        }
        return pendStatusIDs;
    }

    /**
     * Single-request form of getPendingDependencyRequests; it is true only when the returned first
     * id is woId itself.
     */
    public boolean hasPendingDependencyRequests(Long woId) throws Exception {
        boolean hasPendingDepRequests = false;
        try {
            if (woId != null) {
                Set<Long> requestIdsSet = new HashSet<>();
                requestIdsSet.add(woId);
                ArrayList requestIdsArray = getPendingDependencyRequests(requestIdsSet);
                if (requestIdsArray != null && !requestIdsArray.isEmpty()) {
                    if (requestIdsArray.get(0).equals(woId)) {
                        hasPendingDepRequests = true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while checking pending dependency for request IDs : " + woId);
            ex.printStackTrace();
        }
        return hasPendingDepRequests;
    }

    /**
     * Compares the group's total size with the members the user can see, archived and active
     * counted separately. Any difference means partial permission. A failed count query returns 0,
     * which also makes the result true for a non-empty group. Other errors give false.
     */
    public boolean isUserPartiallyPermittedForDependencyGroup(Long woId) throws Exception {
        boolean isPartiallyPermitted = false;
        try {
            Long depGrpId = getDependentGrpId(woId);
            Long arcReqsCnt = getPermittedArchiveReqsCntInGrp(depGrpId);
            Long actReqsCnt = getPermittedActiveReqsCntInGrp(depGrpId);
            Long totalPermittedReqsInDepGrp = arcReqsCnt + actReqsCnt;
            Long[] depReqIdsArray = getDepReqIds(depGrpId, null);
            // The Long total is unboxed, so this is a numeric comparison with the array length.
            if (depReqIdsArray.length == totalPermittedReqsInDepGrp) {
                return isPartiallyPermitted;
            } else {
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while checking permission for requestIds in dependency group: " + woId);
            ex.printStackTrace();
        }
        return isPartiallyPermitted;
    }

    /**
     * Adds one entry under internalKey inside the LRUMap cached as cacheKey. The map holds 5000
     * entries and is created and registered with tableNames when absent. A non-LRUMap stored under
     * the key throws. Both branches record a cache miss, since this runs only after a lookup
     * missed.
     */
    private void addDependencyToLRUCache(String cacheKey, Object internalKey, Object cacheObject, List tableNames) throws Exception {
        Object cachedObject = null;
        try {
            cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cachedObject == null) {
            int cacheCount = 5000;
            LRUMap newCacheObject = new LRUMap(cacheCount);
            newCacheObject.put(internalKey, cacheObject);
            try {
                CacheManager.getCacheRepository().addToCache(cacheKey, newCacheObject, tableNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CacheStatistics.getInstance().setMiss(cacheKey);
        } else {
            if (cachedObject instanceof LRUMap) {
                ((LRUMap) cachedObject).put(internalKey, cacheObject);
                CacheStatistics.getInstance().setMiss(cacheKey);
            } else {
                throw new Exception("Invalid key " + cacheKey + " passed");
            }
        }

    }

    /**
     * Counts group members in the archive table that fall within the current user's technician
     * scope; if there is no scope criteria, all archived members of the group are counted.
     */
    private Long getPermittedArchiveReqsCntInGrp(Long depGrpId) throws Exception {
        try {
            Long userID = HdServiceDeskUtil.getInstance().getUserId();
            SelectQueryImpl arcSQL = new SelectQueryImpl(new Table("Arc_WorkOrder"));
            Criteria arcTechCrit = SDArchiveQueryUtil.getInstance().getTechnicianScopeCriteria(userID);
            arcSQL.addJoin(new Join("Arc_WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
            arcSQL.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));
            Criteria grpCrit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            if (arcTechCrit != null && grpCrit != null) {
                arcTechCrit = arcTechCrit.and(grpCrit);
            } else if (grpCrit != null) {
                arcTechCrit = grpCrit;
            }
            arcSQL.setCriteria(arcTechCrit);
            CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(arcSQL);
            return impl.getTotalRecordsCount();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting archive requestIds count in dependency group: " + depGrpId);
            e.printStackTrace();
        }
        return new Long("0");
    }

    /**
     * Counts active group members that pass the current user's role restriction criteria, with
     * states and queue left-joined so that the restriction can use them.
     */
    private Long getPermittedActiveReqsCntInGrp(Long depGrpId) throws Exception {
        try {
            SelectQueryImpl activeSql = new SelectQueryImpl(new Table("WorkOrder"));
            activeSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
            activeSql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
            activeSql.addJoin(new Join("WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
            activeSql.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));
            Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue");
            Criteria actGrpCrit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            if (roleCriteria != null && actGrpCrit != null) {
                roleCriteria = roleCriteria.and(actGrpCrit);
            } else if (actGrpCrit != null) {
                roleCriteria = actGrpCrit;
            }
            activeSql.setCriteria(roleCriteria);
            CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(activeSql);
            return impl.getTotalRecordsCount();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting active requestIds count in dependency group: " + depGrpId);
            e.printStackTrace();
        }
        return new Long("0");
    }
}
