package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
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

/**
 * Helpers for requests (WorkOrder): list-view options per user type, bulk lookups keyed by request
 * ID, and moving requests into trash and back out of its history.
 */
public class WorkOrderUtil
{

    private static String        currentView    = null;
    private static DBUtilities   dbUtils        = null;
    private static Logger        logger         = Logger
                                                        .getLogger(WorkOrderUtil.class.getName());

    /** This method returns the Request description of the requests passed
     * @param requestIds, requestID ArrayList
     * @return returns HashMap with requestID and Request Description as key value pairs.
     */
    public HashMap<Long, String> getDescriptionForRequests(ArrayList requestIds) throws Exception
    {
        // SELECT W.WORKORDERID,W.DESCRIPTION FROM WorkOrder W where WORKORDERID in (9233,9230)
        SelectQueryImpl sql            = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));

        // 8 is the IN comparator
        Criteria          woCriteria          = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestIds
                                                             .toArray(), 8);
        sql.setCriteria(woCriteria);
        HashMap<Long, String> requestDescHash = new HashMap<Long, String>();
        // Request IDs with no WorkOrder row get no entry, so callers must handle missing keys.
        // Duplicate IDs in the input yield one entry.
        DataObject        woDO                = DataAccessUtil.getInstance().get(sql);
        if (woDO != null)
        {
            Iterator itr = woDO.getRows("WorkOrder");
            while (itr.hasNext())
            {
                Row woRow = (Row) itr.next();
                requestDescHash.put((Long) woRow.get("WORKORDERID"), (String) woRow
                        .get("DESCRIPTION"));
            }
        }
        return requestDescHash;
    }

    /**
     * Treats the call as a non-API call, so the locale comes from the request when one is given.
     */
    public TreeMap getDefaultViews(HttpServletRequest request) throws Exception
    {
        return getDefaultViews(request, false);
    }

    public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception
    {
        SDResourceBundle bnd           = null;
        // Entries come out in CompareImpl order, not in the order of the put calls below. Keys
        // starting with "GROUPOPT" mark the start of a group of options.
        TreeMap          viewList      = new TreeMap(new CompareImpl());
        String           userType      = HdServiceDeskUtil.getInstance().getUserType();
        Long             userID        = HdServiceDeskUtil.getInstance().getUserId();

        // The request's locale is used only for non-API calls that have a request. Otherwise the
        // user's stored locale is looked up.
        if (request!=null && fromAPI==false)
        {
            bnd = new SDResourceBundle(request);
        }
        else{
            try{
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        if (userType != null && userType.equals("Technician"))
        {
            DataObject             queueTechDO = TechAutoAssignUtil.getInstance()
                                                                   .getQueueTechMappingDO();

            Criteria               userCrit = new Criteria(Column.getColumn("Queue_Technician",
                                                                            "TECHNICIANID"), userID,
                                                           0);
            Iterator               techQueueRows = queueTechDO.getRows("Queue_Technician", userCrit);

            Hashtable                allQueues      = getInstance().groupDefinition();
            // The "my queues" header and "ALL_QUEUE" are added only when the technician is mapped
            // to at least one queue.
            if (techQueueRows.hasNext())
            {
                viewList.put("GROUPOPT_MYGROUPS", bnd
                             .getString("sdp.requests.listview.myqueues"));
                String queueName = null;
                while (techQueueRows.hasNext())
                {
                    Row techRow = (Row) techQueueRows.next();
                    Long groupId = (Long) techRow.get("QUEUEID");
                    queueName = (String) allQueues.get(groupId);
                    // A queue name is listed once, even if several mapping rows lead to the same
                    // name.
                    if (!viewList.containsValue(queueName))
                    {
                        viewList.put(queueName + "_QUEUE", queueName);
                    }
                }
                viewList.put("ALL_QUEUE", bnd.getString("sdp.requests.listview.allmyqueues"));
                logger.log(Level.FINE, "viewList after getAsTreeMap " + viewList);
            }

            viewList.put("GROUPOPT1", bnd.getString("sdp.header.requests")); // NO I18N
            viewList.put("MyOpen_Or_Unassigned", bnd.getString("sdp.requests.viewrequest.myopenorunassigned")); // NO I18N
            viewList.put("Unassigned_System", bnd.getString("sdp.requests.viewrequest.unassignedrequests")); // NO I18N
            if (HdServiceDeskUtil.getInstance().isMSPLicense()){
             // The IT360 block below puts the same key, so either condition alone yields this
             // entry.
             viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests")); // NO I18N
            }
            viewList.put("Open_User", bnd.getString("sdp.requests.viewrequest.myopenrequests")); // NO I18N
            viewList.put("Onhold_User", bnd.getString("sdp.requests.viewrequest.myrequestsonhold")); // NO I18N
            viewList.put("Overdue_User", bnd.getString("sdp.requests.viewrequest.myoverduerequests")); // NO I18N
            viewList.put("All_Pending_User", bnd.getString("sdp.requests.viewrequest.allmypendingrequests")); // NO I18N
            viewList.put("All_Pending_Requests_Tasks_User", bnd.getString("sdp.requests.viewrequest.mypendingrequestsandtasks")); // NO I18N
            viewList.put("Due_Today_User", bnd.getString("sdp.requests.viewrequest.myrequestsduetoday")); // NO I18N
            viewList.put("All_Completed_User", bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"));
            viewList.put("My_Pending_Approval", bnd.getString("sdp.requests.viewrequest.mypendingapproval"));
            viewList.put("All_User", bnd.getString("sdp.requests.viewrequest.allmyrequests")); // NO I18N
            viewList.put("Open_System", bnd.getString("sdp.requests.viewrequest.openrequests")); // NO I18N
            viewList.put("Onhold_System", bnd.getString("sdp.requests.viewrequest.requestsonhold")); // NO I18N
            viewList.put("Overdue_System", bnd.getString("sdp.requests.viewrequest.overduerequests")); // NO I18N
            viewList.put("Overdue_System_Today", bnd.getString("sdp.requests.viewrequest.requestsduetoday")); // NO I18N
            viewList.put("Pending_Approval", bnd.getString("sdp.requests.viewrequest.pendingapproval"));//NO I18N
            viewList.put("All_Pending", bnd.getString("sdp.requests.viewrequest.allpendingrequests")); //NO I18N
            viewList.put("All_Completed", bnd.getString("sdp.requests.viewrequest.allcompletedrequests")); //NO I18N
            viewList.put("TRASH", bnd.getString("sdp.requests.viewrequest.trash")); //NO I18N
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                viewList.put("Waiting_Update",bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me",bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            String fromProduct=ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
            if(fromProduct!=null && fromProduct.equalsIgnoreCase("IT360"))
            {
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
                viewList.put("Assigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.assignedoverduerequests"));
                viewList.put("Assigned_System", bnd.getString("sdp.requests.viewrequest.assignedrequests")); // NO I18N
            }
            if(!HdServiceDeskUtil.getInstance().disableAllRequestsView()){
                viewList.put("All_Requests", bnd.getString("sdp.requests.viewrequest.allrequests"));
            }

            logger.log(Level.FINE, "viewList before getFiltersAsTree " + viewList);
            // Custom filters are merged after the built-in views. Their keys end in "_MyView",
            // which no built-in key above uses.
            viewList = getFiltersAsTree(bnd, viewList);
            logger.log(Level.FINE, "return from getFiltersAsTree " + viewList);
        }

        // The Technician and Requester blocks are exclusive. Any other user type gets an empty
        // map.
        if (userType != null && userType.equals("Requester"))
        {

            viewList.put("GROUPOPT2", "My Requests"); // NO I18N
            viewList.put("Open_Requester", bnd.getString("sdp.requests.viewrequest.requester.myopenrequests")); // NO I18N
            viewList.put("Onhold_Requester", bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold")); // NO I18N
            viewList.put("Overdue_Requester", bnd.getString("sdp.requests.viewrequest.myoverduerequests")); // NO I18N
            viewList.put("All_Pending_Requester", bnd.getString("sdp.requests.viewrequest.mypendingrequests")); // NO I18N
            viewList.put("All_Completed_Requester", bnd.getString("sdp.requests.viewrequest.mycompletedrequests")); //NO I18N
            viewList.put("Closed_Requester", bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests")); // NO I18N
            viewList.put("All_Requester", bnd.getString("sdp.requests.viewrequest.requester.myallrequests")); // NO I18N
            viewList.put("My_Pending_Request_Awaiting_approval", bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval"));//NO I18N
            viewList.put("TRASH", "TRASH"); //NO I18N
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                viewList.put("Waiting_Update",bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me",bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }

            Criteria               crDept = new Criteria(Column.getColumn("UserManager", "USERID"),
                                                         userID, 0);
            DataObject             deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
            // A requester with no UserManager row gets only the personal views. MANAGERROLE 1 adds
            // the department views, 2 adds the site views, and any other value adds neither.
            if (!deptDO.isEmpty())
            {
                Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE"); // NO I18N
                if (managerRole.intValue() == 1)
                {
                    viewList.put("Open_Department", bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests")); // NO I18N
                    viewList.put("Onhold_Department", bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold")); // NO I18N
                    viewList.put("Closed_Department", bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests")); // NO I18N
                    viewList.put("Pending_Department", bnd.getString("sdp.requests.viewrequest.deptpendingrequests")); // NO I18N
                    viewList.put("Completed_Department", bnd.getString("sdp.requests.viewrequest.deptcompletedrequests")); // NO I18N
                    viewList.put("All_Department", bnd.getString("sdp.requests.viewrequest.requester.deptallrequests")); // NO I18N
                }
                else if (managerRole.intValue() == 2)
                {
                    viewList.put("Open_Site", bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests")); // NO I18N
                    viewList.put("Onhold_Site", bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold")); // NO I18N
                    viewList.put("Closed_Site", bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests")); // NO I18N
                    viewList.put("Pending_Site", bnd.getString("sdp.requests.viewrequest.sitependingrequests")); // NO I18N
                    viewList.put("Completed_Site", bnd.getString("sdp.requests.viewrequest.sitecompletedrequests")); // NO I18N
                    viewList.put("All_Site", bnd.getString("sdp.requests.viewrequest.requester.siteallrequests")); // NO I18N
                }
            }
        }
        // This branch only logs and leaves viewList as built.
        if (HdServiceDeskUtil.getInstance().isITILEnabled() )
        {
            logger.log(Level.FINE, "Checking ITIL "); // No I18N
        }
        return viewList;
    }

    private TreeMap getFiltersAsTree(SDResourceBundle bnd, TreeMap viewList) throws Exception
    {

        // The cached DataObject is shared by every user. The query below loads all module 1,
        // non-advanced-search filters regardless of owner, and the per-user selection happens in
        // memory further down.
        DataObject             dObj = (DataObject) SDCacheUtil
                                                                 .getFromCache("CUSTOM_FILTERS_DO");
        if (dObj == null)
        {
            SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table
                                                    .getTable("CustomFilter_Details"));
            // 1 is the left join type
            Join            join          = new Join("CustomFilter_Details",
                                                     "CustomFilter_SQL", new String[] { "FILTERID" },
                                                     new String[] { "FILTERID" }, 1);
            selectQueryImpl.addJoin(join);
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details", "FILTERID"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details",
                                                             "FILTER_NAME"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details", "IS_PUBLIC"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details", "OWNERID"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_SQL", "FILTERID"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_SQL", "QUERYID"));
            // This sort only orders the rows in the DataObject. viewList is a TreeMap using
            // CompareImpl, so the final order of the filters comes from that comparator.
            SortColumn      sc = new SortColumn(Column.getColumn(
                                                                 "CustomFilter_Details", "FILTER_NAME"),
                                                true);
            selectQueryImpl.addSortColumn(sc);

            Criteria        c1 = new Criteria(Column.getColumn(
                                                               "CustomFilter_Details", "MODULE_ID"),
                                              new Long(1L), 0);

            c1 = c1.and(new Criteria(Column.getColumn(
                                                      "CustomFilter_Details", "IS_ADVANCEDSEARCH"),
                                     false, 0));
            selectQueryImpl.setCriteria(c1);

            dObj = DataAccessUtil.getInstance().get(selectQueryImpl);

            ArrayList tableNames = new ArrayList();
            tableNames.add("CustomFilter_Details");
            tableNames.add("CustomFilter_SQL");

            // The entry is registered against both tables it was read from.
            SDCacheUtil.addToCache("CUSTOM_FILTERS_DO", dObj, tableNames);
        }

        // With no filters at all, even the "GROUPOPT_MYVIEWS" header is left out. With filters
        // present, the header is added even if none of them belong to this user or are public.
        if (!dObj.isEmpty())
        {
            Criteria                publicFilter = new Criteria(Column.getColumn(
                                                               "CustomFilter_Details", "IS_PUBLIC"),
                                              true, 0);
            Iterator                it = dObj.getRows("CustomFilter_Details",
                                                      publicFilter);
            Row r = null;
            while (it.hasNext())
            {
                r = (Row) it.next();
                Long id = (Long) r.get("FILTERID");

                if (id != null)
                {
                    Row queryRow = dObj.getRow("CustomFilter_SQL",
                                               (new Criteria(Column.getColumn(
                                                                              "CustomFilter_SQL",
                                                                              "FILTERID"), id, 0)));
                    if (queryRow != null)
                    {
                        Long queryID = (Long) queryRow.get("QUERYID");
                        String str = (String) r.get("FILTER_NAME");
                        // The key is built from QUERYID, not FILTERID, e.g. QUERYID 42 gives
                        // "42_MyView". Two filters sharing a query ID keep only the last name put.
                        viewList.put(queryID + "_MyView", str);
                    }
                }

            }

            viewList.put("GROUPOPT_MYVIEWS", 
                    bnd.getString("sdp.home.dashboard"));
            
            Criteria filterCriteria = new Criteria(Column.getColumn(
                    "CustomFilter_Details", "IS_PUBLIC"),
                    false, 0);
            
            // Public filters are shown to everyone. Private ones are shown only to their owner,
            // matched against the current user ID.
            Criteria ownerCriteria = new Criteria(Column.getColumn(
                    "CustomFilter_Details", "OWNERID"),
                    HdServiceDeskUtil.getInstance().getUserId(), 0);
            
            filterCriteria = filterCriteria.and(ownerCriteria);
            
            Iterator                it1 = dObj.getRows("CustomFilter_Details",
                                                      filterCriteria);
            while (it1.hasNext())
            {
                r = (Row) it1.next();
                Long id = (Long) r.get("FILTERID");

                if (id != null)
                {
                    Row queryRow = dObj.getRow("CustomFilter_SQL",
                                               (new Criteria(Column.getColumn(
                                                                              "CustomFilter_SQL",
                                                                              "FILTERID"), id, 0)));
                    if (queryRow != null)
                    {
                        Long queryID = (Long) queryRow.get("QUERYID");
                        String str = (String) r.get("FILTER_NAME");
                        viewList.put(queryID + "_MyView", str);
                    }
                }
            }
        }

        logger.log(Level.FINE, "return from getFiltersAsTree " + viewList);
        return viewList;
    }
    
    
    
    /**
     * Function to obtain the SurveyID used for the requestID
     * 
     * @param woID
     * @return Long SurveyID
     */
    public Long getSurveyIDFromWO(Long woID)
    {
        // Returns null both when the request has no survey row and when the lookup throws, so
        // callers cannot tell the two apart.
        try
        {
            Long surID = (Long) dbUtils
                               .getResultObject(
                                                "SurveyPerRequest",
                                                new Criteria(
                                                             Column
                                                                   .getColumn(
                                                                              "SurveyPerRequest",
                                                                              "WORKORDERID"),
                                                             woID, 0),
                                                "SURVEYID");
            if (surID == null)
            {
                return null;
            }
            return surID;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception while trying to get surveyID for given workorderID.");// No I18N
            return null;
        }
    }

    /** This method returns the Request LinkComments of the requests passed
     * @param requestIds, requestID ArrayList
     * @return returns HashMap with requestID and LinkComments as key value pairs.
     */
    public HashMap<Long, String> getLinkCommentsForListView(ArrayList requestIds)
            throws RemoteException, DataAccessException, Exception
    {
        // SELECT WorkOrderStates.WORKORDERID,WorkOrderStates.LINKCOMMENTS FROM WorkOrderStates where
        // WORKORDERID in (9733)
        SelectQueryImpl sql                = new SelectQueryImpl(
                                                                 Table.getTable("WorkOrderStates"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",
                                             "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",
                                             "LINKCOMMENTS"));

        Criteria          woCriteria          = new Criteria(Column.getColumn(
                                                                              "WorkOrderStates", "WORKORDERID"),
                                                             requestIds.toArray(), 8);
        sql.setCriteria(woCriteria);
        HashMap<Long, String> linkCommentsHash = new HashMap<Long, String>();
        logger.log(Level.FINE, "Query for link comments is {0}", RelationalAPI.getInstance()
                                                                              .getSelectSQL(sql));
        // Same contract as getDescriptionForRequests. IDs without a WorkOrderStates row are absent
        // from the result.
        DataObject        woDO                = DataAccessUtil.getInstance().get(sql);
        if (woDO != null)
        {
            Iterator itr = woDO.getRows("WorkOrderStates");
            while (itr.hasNext())
            {
                Row wosRow = (Row) itr.next();
                linkCommentsHash.put((Long) wosRow.get("WORKORDERID"), (String) wosRow
                        .get("LINKCOMMENTS"));
            }
        }
        return linkCommentsHash;
    }

    

    public static String getCurrent()
    {
        return currentView;
    }

    /**
     * This function moves a single request to Trash (ISPARENT marked as false)
     * @param woID
     */
    public void deleteToTrash(Long woID)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder",
                                                          "WORKORDERID"), woID.toString(),
                                         2);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            if (row != null)
            {
                // Only a request still marked ISPARENT = TRUE is moved. A repeat call on a request
                // already in trash does nothing, so no second history, delete or PO row is written
                // for it.
                if (row.get("ISPARENT") == Boolean.TRUE )
                {
                    // The ISPARENT update is written before any of the history, link, index and PO
                    // steps below. If a later step throws, the request stays in trash without the
                    // entries that follow that step.
                    row.set("ISPARENT", Boolean.FALSE);
                    datobj.updateRow(row);
                    DataAccess.update(datobj);
                    logger.log(Level.FINE, "OPERATION : Moving TO TRASH  -- REQUEST: " + woID);
                    // The audit text is "<userId>(<loginName>)", e.g. "5(jdoe)", tagged with the
                    // action "toTrash".
                    getInstance().logDelete(new Long[] { woID },
                            HdServiceDeskUtil.getInstance().getUserId() + "(" // No I18N
                                    + HdServiceDeskUtil.getInstance().getLoginName() + ")", "toTrash"); //NO I18N

                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    // The "DELETE" history row is added in its own DataObject, separate from the
                    // WorkOrder update above.
                    Row historyRow = getInstance().createHistoryRow(woID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE");
                    historyDO.addRow(historyRow);
                    ResourcesUtil.getInstance().add(historyDO);

                    getInstance().changeLinkInfo(woID);
                    logger.log(Level.FINE,
                            "OPERATION : ADDING DELETED DETAILS TO WORKORDERDELETEHISTORY");
                    DataObject deleteDO = DataAccessUtil.getInstance().constructDataObject();
                    // This row is the trash entry that removeTrashHistory later deletes by
                    // WORKORDERID.
                    Row delRow = new Row("WORKORDERDELETEHISTORY");
                    delRow.set("WORKORDERID", woID);
                    // Stored as epoch milliseconds at the time of the move.
                    delRow.set("DELETEDDATE", System.currentTimeMillis());
                    // The deleting user's ID is stored as its string form, e.g. 5 becomes "5".
                    delRow.set("DELETEDBY", HdServiceDeskUtil.getInstance().getUserId()
                        .toString());
                    deleteDO.addRow(delRow);
                    DataAccessUtil.getInstance().add(deleteDO);

                    PersistenceRemote proxy = ResourcesUtil.getInstance().getPersistenceRemote();
                    // Removes the request from the search index, using the row already updated in
                    // memory.
                    LuceneIndexUtil.getInstance().deleteFromIndexRecord(row, proxy);
                    POUtil poUtil = new POUtil();
                    // The PO history step runs last, so it is skipped if any earlier step throws.
                    poUtil.addWOEventToPOHistory(new Long[]{woID}, "DELETE_WO");
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged at INFO and not rethrown, so callers get no signal that the move
            // stopped partway.
            logger.log(Level.INFO, "Exception while moving to Trash" + woID);
        }
    }
    /**
     * Removes the trash entry of the request from the WORKORDERDELETEHISTORY table
     * @param woID
     */
    public void removeTrashHistory(Long woID)
    {
        try
        {
            // Matches on the string form of the ID, e.g. 1001 becomes "1001". A null woID becomes
            // "null".
            Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY",
                    "WORKORDERID"), String.valueOf(woID), 0);
            DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
            if (delDataObject != null)
            {
                // Only the first matching row is removed. Any further trash rows for the same
                // request remain.
                Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                if (deleteRow != null)
                {
                    delDataObject.deleteRow(deleteRow);
                    DataAccessUtil.getInstance().update(delDataObject);
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged at INFO and not rethrown.
            logger.log(Level.INFO, "An exception occured while deleting history entry of trash for workorder"+woID);
        }
    }
}
