package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

public class WorkOrderUtil {

    private static String currentView = null;

    private static DBUtilities dbUtils = null;

    private static XSSEncoder xssEncoder = XSSEncoder.getInstance();

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    private String encodeShareRequestHistory(JSONArray jsonArray) throws Exception {
        String value = "";
        // A null array yields an empty string rather than an error.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Every element must be a String or the cast throws. Each element is followed by
                // ", ", so ["a","b"] gives "a, b, " with a trailing separator.
                value = value + xssEncoder.encodeHTML((String) jsonArray.get(i)) + ", ";
            }
        }
        return value;
    }

    // ####################DEFAULT VIEWS - SORTED###################
    public TreeMap getDefaultViews(HttpServletRequest request) throws Exception {
        // Same as the two-argument form with fromAPI false, so a non-null request decides the
        // locale.
        return getDefaultViews(request, false);
    }

    public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception {
        SDResourceBundle bnd = null;
        // Keys are ordered by CompareImpl, not by insertion, so the order in which entries are put
        // here does not set the display order.
        TreeMap viewList = new TreeMap(new CompareImpl());
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        // UI calls take the locale from the request. API calls, or calls without a request, use
        // the user's stored locale instead.
        if (request != null && !fromAPI) {
            bnd = new SDResourceBundle(request);
        } else {
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (userType != null && userType.equals("Technician")) {
            DataObject queueTechDO = TechAutoAssignUtil.getInstance().getQueueTechMappingDO();
            Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, 0);
            Iterator techQueueRows = queueTechDO.getRows("Queue_Technician", userCrit);
            Hashtable allQueues = QueueUtil.getInstance().getAllQueues();
            // The "My Queues" header and the "All My Queues" entry appear only when the technician
            // is mapped to at least one queue.
            if (techQueueRows.hasNext()) {
                viewList.put("GROUPOPT_MYGROUPS", bnd.getString("sdp.requests.listview.myqueues"));
                // Individual queues are listed only when group display is allowed. The header and
                // the all-queues entry do not depend on it.
                if (ServiceDeskUtil.getInstance().canShowGroupInView()) {
                    while (techQueueRows.hasNext()) {
                        Row techRow = (Row) techQueueRows.next();
                        Long groupId = (Long) techRow.get("QUEUEID");
                        String queueName = (String) allQueues.get(groupId);
                        // A queue is listed once even if the technician is mapped to it more than
                        // once or two queue ids share a name, because the check is on the
                        // displayed name. Unknown queue ids are skipped.
                        if (queueName != null && viewList.containsValue(queueName) == false) {
                            // The key is the queue name plus "_QUEUE", so a queue named "Desk" is
                            // stored as "Desk_QUEUE" -> "Desk".
                            viewList.put(queueName + "_QUEUE", queueName); //NO I18N
                        }
                    }
                }
                viewList.put("ALL_QUEUE", bnd.getString("sdp.requests.listview.allmyqueues"));
                logger.log(Level.FINE, "viewList after getAsTreeMap " + viewList);
            }
            // The generic request views are added for every technician, whether or not any queue
            // mapping exists.
            viewList.put("GROUPOPT1", bnd.getString("sdp.header.requests"));
            viewList.put("MyOpen_Or_Unassigned", bnd.getString("sdp.requests.viewrequest.myopenorunassigned"));
            viewList.put("Unassigned_System", bnd.getString("sdp.requests.viewrequest.unassignedrequests"));
            // This unassigned-overdue view is added only for MSP licenses or the IT360 product.
            if (HdServiceDeskUtil.getInstance().isMSPLicense()) {
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
            }
            viewList.put("Open_User", bnd.getString("sdp.requests.viewrequest.myopenrequests"));
            viewList.put("Onhold_User", bnd.getString("sdp.requests.viewrequest.myrequestsonhold"));
            viewList.put("Overdue_User", bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
            viewList.put("All_Pending_User", bnd.getString("sdp.requests.viewrequest.allmypendingrequests"));
            viewList.put("All_Pending_Requests_Tasks_User", bnd.getString("sdp.requests.viewrequest.mypendingrequestsandtasks"));
            viewList.put("Due_Today_User", bnd.getString("sdp.requests.viewrequest.myrequestsduetoday")); // NO I18N
            viewList.put("All_Completed_User", bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"));
            viewList.put("My_Pending_Approval", bnd.getString("sdp.requests.viewrequest.mypendingapproval"));
            viewList.put("All_User", bnd.getString("sdp.requests.viewrequest.allmyrequests"));
            viewList.put("Open_System", bnd.getString("sdp.requests.viewrequest.openrequests"));
            viewList.put("Onhold_System", bnd.getString("sdp.requests.viewrequest.requestsonhold"));
            viewList.put("Overdue_System", bnd.getString("sdp.requests.viewrequest.overduerequests"));
            viewList.put("Overdue_System_Today", bnd.getString("sdp.requests.viewrequest.requestsduetoday"));
            viewList.put("Pending_Approval", bnd.getString("sdp.requests.viewrequest.pendingapproval"));
            viewList.put("All_Pending", bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
            viewList.put("All_Completed", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
            viewList.put("TRASH", bnd.getString("sdp.requests.viewrequest.trash"));
            if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                viewList.put("Waiting_Update", bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me", bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            String fromProduct = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
            if (fromProduct != null && fromProduct.equalsIgnoreCase("IT360")) //No I18N
            {
                // If the MSP branch already added this key, the same key is simply overwritten
                // with the same label.
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
                viewList.put("Assigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.assignedoverduerequests"));
                viewList.put("Assigned_System", bnd.getString("sdp.requests.viewrequest.assignedrequests"));  // NO I18N
            }

            // The all-requests view can be switched off globally. When it is off, the technician
            // list has no organisation-wide view.
            if (HdServiceDeskUtil.getInstance().disableAllRequestsView() == false) {  //NO I18N
                viewList.put("All_Requests", bnd.getString("sdp.requests.viewrequest.allrequests"));
            }
            //Share workorders
            viewList.put("Share_Pending", bnd.getString("sdp.requests.viewrequest.share.pending"));
            viewList.put("Share_All_Requests", bnd.getString("sdp.requests.viewrequest.share.all"));
            //Chat requests
            viewList.put("missed_chat_requests", bnd.getString("sdp.requests.viewrequest.missed.chat"));
            viewList.put("closed_chat_requests", bnd.getString("sdp.requests.viewrequest.closed.chat"));

            logger.log(Level.FINE, "viewList before getFiltersAsTree " + viewList);
            // Custom filters are merged into the same map, so a filter key can never collide with
            // the fixed view keys. Filter keys always end in "_MyView".
            viewList = getFiltersAsTree(bnd, viewList);

            logger.log(Level.FINE, "return from getFiltersAsTree " + viewList);
        }
        // The requester branch runs separately from the technician branch. A user type matching
        // neither gets back an empty map.
        if (userType != null && userType.equals("Requester")) {
            viewList.put("GROUPOPT2", "My Requests");
            viewList.put("Open_Requester", bnd.getString("sdp.requests.viewrequest.requester.myopenrequests"));
            viewList.put("Onhold_Requester", bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold"));
            viewList.put("Overdue_Requester", bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
            viewList.put("All_Pending_Requester", bnd.getString("sdp.requests.viewrequest.mypendingrequests"));
            viewList.put("All_Completed_Requester", bnd.getString("sdp.requests.viewrequest.mycompletedrequests"));
            viewList.put("Closed_Requester", bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests"));
            viewList.put("All_Requester", bnd.getString("sdp.requests.viewrequest.requester.myallrequests"));
            viewList.put("My_Pending_Request_Awaiting_approval", bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval"));
            viewList.put("TRASH", "TRASH");
            if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                viewList.put("Waiting_Update", bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me", bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            // views by manager role
            Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
            // Only the first UserManager row's MANAGERROLE is used. A role other than 1, 2 or 4
            // adds no manager views.
            DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
            if (!deptDO.isEmpty()) {
                // MANAGERROLE must be non-null here, since it is unboxed for the comparisons
                // below.
                Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
                if (managerRole.intValue() == 1) { // Department
                    viewList.put("Open_Department", bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests"));
                    viewList.put("Onhold_Department", bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold"));
                    viewList.put("Closed_Department", bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests"));
                    viewList.put("Pending_Department", bnd.getString("sdp.requests.viewrequest.deptpendingrequests"));
                    viewList.put("Completed_Department", bnd.getString("sdp.requests.viewrequest.deptcompletedrequests"));
                    viewList.put("Overdue_Department", bnd.getString("sdp.requests.viewrequest.requester.deptoverduerequests"));
                    viewList.put("All_Department", bnd.getString("sdp.requests.viewrequest.requester.deptallrequests"));
                } else if (managerRole.intValue() == 2) { // Site
                    viewList.put("Open_Site", bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests"));
                    viewList.put("Onhold_Site", bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold"));
                    viewList.put("Closed_Site", bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests"));
                    viewList.put("Pending_Site", bnd.getString("sdp.requests.viewrequest.sitependingrequests"));
                    viewList.put("Completed_Site", bnd.getString("sdp.requests.viewrequest.sitecompletedrequests"));
                    viewList.put("Overdue_Site", bnd.getString("sdp.requests.viewrequest.requester.siteoverduerequests"));
                    viewList.put("All_Site", bnd.getString("sdp.requests.viewrequest.requester.siteallrequests"));
                } else if (managerRole.intValue() == 4) { // All
                    viewList.put("Open_All", bnd.getString("sdp.requests.viewrequest.requester.allopenrequests"));
                    viewList.put("Onhold_All", bnd.getString("sdp.requests.viewrequest.requester.allonholdrequests"));
                    viewList.put("Closed_All", bnd.getString("sdp.requests.viewrequest.requester.allclosedrequests"));
                    viewList.put("Pending_All", bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
                    viewList.put("Completed_All", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
                    viewList.put("Overdue_All", bnd.getString("sdp.requests.viewrequest.requester.alloverduerequests"));
                    // The organisation-wide "all requests" view obeys the same global switch as
                    // the technician "All_Requests" view.
                    if (HdServiceDeskUtil.getInstance().disableAllRequestsView() == false) {  //NO I18N
                        viewList.put("Requests_All", bnd.getString("sdp.requests.viewrequest.requester.allrequests"));
                    }
                }
            }
            //Share workorders
            viewList.put("Share_Pending", bnd.getString("sdp.requests.viewrequest.share.pending"));
            viewList.put("Share_All_Requests", bnd.getString("sdp.requests.viewrequest.share.all"));

            //Chat requests
            viewList.put("missed_chat_requests", bnd.getString("sdp.requests.viewrequest.missed.chat"));
            viewList.put("closed_chat_requests", bnd.getString("sdp.requests.viewrequest.closed.chat"));
        }

        if (HdServiceDeskUtil.getInstance().isITILEnabled()) {
            logger.log(Level.FINE, "Checking ITIL ");
        }
        return viewList;
    }

    protected TreeMap getFiltersAsTree(SDResourceBundle bnd, TreeMap viewList) throws Exception {
        return getFiltersAsTree(bnd, viewList, true);
    }

    protected TreeMap getFiltersAsTree(SDResourceBundle bnd, TreeMap viewList, boolean isOldUI) throws Exception {

        // The cached filter data is used when present. Otherwise it is rebuilt from the database,
        // and the result must not be null.
        DataObject dObj = (DataObject) SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");
        if (dObj == null) {
            dObj = HdSelectQueryUtil.getInstance().getCustomFilterDO();
        }
        if (!dObj.isEmpty()) {
            Iterator<Row> it;
            Row r;
            String str;
            Long id;
            // Public filters are added only for the old UI. The current user's own private filters
            // are added either way.
            if (isOldUI) {
                Criteria cri1 = new Criteria(Column.getColumn("CustomFilter_Details", "IS_PUBLIC"), Boolean.TRUE, 0);
                // Advanced-search filters are left out of both the public and the private lists.
                cri1 = cri1.and(new Criteria(Column.getColumn("CustomFilter_Details", "IS_ADVANCEDSEARCH"), false, 0));
                it = dObj.getRows("CustomFilter_Details", cri1);
                while (it.hasNext()) {
                    r = it.next();
                    id = (Long) r.get("FILTERID");
                    if (id != null) {
                        str = (String) r.get("FILTER_NAME");
                        // For example, filter id 42 becomes key "42_MyView". Rows without an id
                        // are skipped.
                        viewList.put(id + "_MyView", str);
                    }
                }
            }
            // The "My Views" header is added whenever any filter data exists, even if the current
            // user owns no private filter.
            viewList.put("GROUPOPT_MYVIEWS", bnd.getString("sdp.home.dashboard"));
            Criteria cri2 = new Criteria(Column.getColumn("CustomFilter_Details", "IS_PUBLIC"), Boolean.FALSE, 0);
            cri2 = cri2.and(new Criteria(Column.getColumn("CustomFilter_Details", "OWNERID"), HdServiceDeskUtil.getInstance().getUserId(), 0));
            cri2 = cri2.and(new Criteria(Column.getColumn("CustomFilter_Details", "IS_ADVANCEDSEARCH"), false, 0));
            it = dObj.getRows("CustomFilter_Details", cri2);
            while (it.hasNext()) {
                r = it.next();
                id = (Long) r.get("FILTERID");
                if (id != null) {
                    str = (String) r.get("FILTER_NAME");
                    viewList.put(id + "_MyView", str);
                }
            }
        }
        logger.log(Level.FINE, "return from getFiltersAsTree " + viewList);
        return viewList;
    }

    public Boolean isWorkOrderClosed(Long requestID) throws Exception {
        // The closed status is looked up by its name, so renaming the "Closed" status changes what
        // this method finds.
        Long statClosed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestID, 0);//NO I18N
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statClosed, 0));//NO I18N
        sqImpl.setCriteria(criteria);
        DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
        // The request counts as closed only when a state row pairs this work order with the closed
        // status id.
        if (woDO.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public Long getSurveyIDFromWO(Long woID) {
        try {
            //Select * from SurveyPerRequest where WORKORDERID=woID
            //return SURVEYID
            Long surID = (Long) dbUtils.getResultObject("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woID, 0), "SURVEYID");//No I18N
            // A missing survey mapping and a failed lookup both return null, so the caller cannot
            // tell them apart.
            if (surID == null) {
                return null;
            }
            return surID;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception while trying to get surveyID for given workorderID.");
        }
        return null;
    }

    public HashMap<Long, String> getLinkCommentsForListView(ArrayList requestIds) throws RemoteException, DataAccessException, Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
        // All ids are sent in one query instead of one query per request.
        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestIds.toArray(), 8);
        sql.setCriteria(woCriteria);
        HashMap<Long, String> linkCommentsHash = new HashMap<>();
        logger.log(Level.FINE, "Query for link comments is {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        // Ids with no state row are absent from the map. A present key may still map to null if
        // LINKCOMMENTS is empty.
        if (woDO != null) {
            Iterator itr = woDO.getRows("WorkOrderStates");
            while (itr.hasNext()) {
                Row wosRow = (Row) itr.next();
                // Keys are WORKORDERID values, so a duplicate row for the same id keeps only the
                // last comment read.
                linkCommentsHash.put((Long) wosRow.get("WORKORDERID"), (String) wosRow.get("LINKCOMMENTS"));

            }
        }
        return linkCommentsHash;
    }

    public static String getCurrent() {
        return currentView;
    }

    public void deleteToTrash(Long woID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID.toString(), 2);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            // Only a row that exists and is marked as a parent is trashed. Any other work order is
            // left untouched and nothing is logged or written.
            if (row != null && row.get("ISPARENT") == Boolean.TRUE) {
                // Clearing ISPARENT and saving it comes before every history write, so the work
                // order is already out of the parent listing even if a later step throws.
                row.set("ISPARENT", Boolean.FALSE);
                datobj.updateRow(row);
                DataAccessUtil.getInstance().update(datobj);
                logger.log(Level.FINE, "OPERATION : Moving TO TRASH  -- REQUEST: " + woID);
                getInstance().logDelete(new Long[]{woID},
                        HdServiceDeskUtil.getInstance().getUserId() + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")", "toTrash");
                // A DELETE history entry for the work order is written before the trash record
                // itself.
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = getInstance().createHistoryRow(woID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE"); //No I18N
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                getInstance().changeLinkInfo(woID);
                logger.log(Level.FINE, "OPERATION : ADDING DELETED DETAILS TO WORKORDERDELETEHISTORY");
                DataObject deleteDO = DataAccessUtil.getInstance().constructDataObject();

                // This row records who moved the work order to trash and when. removeTrashHistory
                // deletes it again.
                Row delRow = new Row("WORKORDERDELETEHISTORY");
                delRow.set("WORKORDERID", woID);
                // DELETEDDATE holds epoch milliseconds, while DELETEDBY holds the user id as a
                // string, not as a number.
                delRow.set("DELETEDDATE", System.currentTimeMillis());
                delRow.set("DELETEDBY", HdServiceDeskUtil.getInstance().getUserId().toString());
                deleteDO.addRow(delRow);
                ResourcesUtil.getInstance().add(deleteDO);

                //-------Lucene Indexing starts here------
                ResourcesUtil.getInstance();
                // The index entry is removed using the WorkOrder row read at the start, which at
                // this point already has ISPARENT set to false.
                LuceneIndexUtil.getInstance().deleteFromIndexRecord(row);
                //-------Lucene Indexing ends here--------

                //Setting history info to W/o Histories
                new POUtil().addWOEventToPOHistory(new Long[]{woID}, "DELETE_WO");

                //Setting history info to all the associated Purchase Request with Workorder
                Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);

                // One history event is added per associated purchase request, so an empty array
                // adds none.
                for (Long purchaseRequestId : purchaseRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "R", "SERVICEREQUESTID", woID);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while moving to Trash" + woID);
        }
    }

    public void removeTrashHistory(Long woID) {
        try {
            Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woID), 0);
            DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
            if (delDataObject != null) {
                // Only the row returned by getRow is deleted. If more than one history row matched
                // this work order, the others stay.
                Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                if (deleteRow != null) {
                    delDataObject.deleteRow(deleteRow);
                    ResourcesUtil.getInstance().update(delDataObject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "An exception occured while deleting history entry of trash for workorder" + woID);
        }
    }
}
