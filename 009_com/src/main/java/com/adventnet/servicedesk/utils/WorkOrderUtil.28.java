package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WorkOrderUtil
{
    private static String getLinkComment = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns the display labels of the mandatory CloseRequest fields in row order. Names without
     * a mapping are added raw, and a null FIELD_NAME is added as null.
     */
    public ArrayList getMandatoryCloseFields(HttpServletRequest request) throws Exception {
        ArrayList mcFields = new ArrayList();
        SDResourceBundle bnd = new SDResourceBundle(request);
        Criteria crs = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", 0);
        crs = crs.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, 0));
        DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", crs);
        Iterator fcIter = crDO.getRows("Form_Customizer");
        String fldName = "";
        while (fcIter.hasNext()) {
            fldName = (String) ((Row)fcIter.next()).get("FIELD_NAME");
            if (fldName != null) {
                if (fldName.equals("mode")) {
                    fldName = bnd.getString("sdp.requests.common.mode");
                }
                else if (fldName.equals("level")) {
                    fldName = bnd.getString("sdp.requests.common.level");
                }
                else if (fldName.equals("technician")) {
                    fldName = bnd.getString("sdp.requests.common.technician");
                }
                else if (fldName.equals("group")) {
                    fldName = bnd.getString("sdp.requests.common.queue");
                }
                else if (fldName.equals("category")) {
                    fldName = bnd.getString("sdp.requests.common.category");
                }
                else if (fldName.equals("subcategory")) {
                    fldName = bnd.getString("sdp.common.subcategory");
                }
                else if (fldName.equals("item")) {
                    fldName = bnd.getString("sdp.common.item");
                }
                else if (fldName.equals("priority")) {
                    fldName = bnd.getString("sdp.requests.common.priority");
                }
                else if (fldName.equals("description")) {
                    fldName = bnd.getString("sdp.requests.common.desc");
                }
                else if (fldName.equals("resolution")) {
                    fldName = bnd.getString("sdp.requests.viewrequest.resolution");
                }
                else if (fldName.equals("timespent")) {
                    fldName = bnd.getString("sdp.requests.common.worklog");
                }
                else if (fldName.equals("urgency")) {
                    fldName = bnd.getString("sdp.itil.common.urgency");
                }
                else if (fldName.equals("impact")) {
                    fldName = bnd.getString("sdp.problem.impact");
                }
                else if (fldName.equals("requestType")) {
                    fldName = bnd.getString("sdp.requests.common.requesttype");
                }
                else if (fldName.equals("CloseComment")) {
                    fldName = bnd.getString("sdp.problem.impact");
                }
                else if (fldName.equals("tasks")) {
                    fldName = bnd.getString("sdp.admin.request.close.rule.completetasks");
                }
                else if (fldName.equals("service")) {
                    fldName = bnd.getString("sdp.request.serviceaffected");
                }
            }
            mcFields.add(fldName);
        }
        return mcFields;
    }

    public void mergeConversationToRequest(final Long parentId, final Long[] woIDList, final Long userID) throws Exception {

        ConversationUtil.getInstance().mergeConversationToRequest(parentId, woIDList, userID);
    }

    /**
     * Links every request in woIDList under one parent and keeps links one level deep. A request
     * that already has children is folded in, so its children are moved under the same parent.
     */
    public void linkRequests(Long parentId, final Long[] woIDList, final Long userId,final String linkComment,final org.json.JSONObject linkCommentsJson) throws Exception {
        Criteria checkParent = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object) parentId, 0);
        DataObject tempObj = DataAccessUtil.getInstance().get("WorkOrderStates", checkParent);
        if (tempObj.isEmpty()) {
            WorkOrderUtil.logger.log(Level.INFO, "The parent request : {0} to which the requests are linked does not exist in the system.  Hence returning.", parentId);
            return;
        }
        final Row parentRow = tempObj.getFirstRow("WorkOrderStates");
        // If the given parent is itself linked to another request, that request becomes the
        // parent. This way a child is never made the parent of a chain.
        final Long tempParentId = (Long) parentRow.get("LINKEDWORKORDERID");
        if (tempParentId != null) {
            WorkOrderUtil.logger.log(Level.INFO, "The request : {0} seem to be linked to request {1}.  Hence making {1} as the parent for this operation.", new Object[] { parentId, tempParentId });
            parentId = tempParentId;
        }
        // Selects the listed requests not already linked to this parent. The separate null test is
        // needed because a not-equal comparison never matches a row whose LINKEDWORKORDERID is
        // null.
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object) woIDList, 8);
        final Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), (Object) parentId, 1);
        final Criteria c3 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), (Object) null, 0);
        c =c.and(c2.or(c3));
        WorkOrderUtil.logger.log(Level.FINE, "Criteria to fetch link requests : {0}", c);
        DataObject dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if (!dObj.isEmpty()) {
            ArrayList newList = this.getAsArrayList(dObj);
            this.updateRequestLink(parentId, newList, userId, 1,linkComment,linkCommentsJson);
            // Second pass: requests whose LINKEDWORKORDERID points at any request in woIDList are
            // re-pointed to the same parent. Without it they would stay linked to a request that
            // is now a child.
            c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), (Object) woIDList, 8);
            dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
            if (!dObj.isEmpty()) {
                newList = this.getAsArrayList(dObj);
                this.updateRequestLink(parentId, newList, userId, 1,linkComment,linkCommentsJson);
            }
            // Runs after both child updates. If the parent was in woIDList, updateRequestLink gave
            // it LINKEDWORKORDERID equal to itself, and marking it with TRUE here clears that
            // again.
            this.updateParentLink(parentId, Boolean.TRUE);
        }
        else {
            WorkOrderUtil.logger.log(Level.INFO, "No request is getting updated with request link in the array : {0} with request id : {1}", new Object[] { woIDList, parentId });
        }
    }
    /**
     * Same as the five-argument form, with one comment used for every request.
     */
    public void linkRequests(final Long parentId, final Long[] woIDList, final Long userId,final String linkComment) throws Exception {
    	linkRequests(parentId, woIDList, userId, linkComment, null);
    }
    /**
     * HASLINKEDREQUEST on the parent is cleared only when getLinkedRequestCount reaches zero. That
     * count sees only rows whose WorkOrder has ISPARENT true.
     */
    public void removeRequestLink(final Long parentId, final ArrayList al, final Long userId) throws Exception {
        this.updateRequestLink(parentId, al, userId, 2,null,null);
        final int count = this.getLinkedRequestCount(parentId);
        if (count == 0) {
            this.updateParentLink(parentId, Boolean.FALSE);
        }
    }

    public void updateParentLink(final Long woId, final Boolean bool) throws Exception {
        WorkOrderUtil.logger.log(Level.FINE, "Going to update the HASLINKEDREQUEST column of request id : {0} with {1} value.", new Object[] { woId, bool });
        final ArrayList al = new ArrayList();
        al.add(woId);
        this.updateParentLink(al, bool);
    }

    /**
     * Setting TRUE also clears LINKEDWORKORDERID, so a parent can never be a child at the same
     * time. Setting FALSE leaves LINKEDWORKORDERID as it is.
     */
    public void updateParentLink(final ArrayList al, final Boolean bool) throws Exception {
        final Long[] woIdArr = this.getAsLongArray(al);
        final UpdateQuery uq = (UpdateQuery)new UpdateQueryImpl("WorkOrderStates");
        final Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object) woIdArr, 8);
        uq.setCriteria(c);
        uq.setUpdateColumn("HASLINKEDREQUEST", (Object)bool);
        if (Boolean.TRUE.equals(bool)) {
            uq.setUpdateColumn("LINKEDWORKORDERID", (Object)null);
        }
        ResourcesUtil.getInstance().update(uq);
    }

    public ArrayList getAsArrayList(final DataObject dObj) throws Exception {
        final ArrayList newList = new ArrayList();
        final Iterator iter = dObj.getRows("WorkOrderStates");
        while (iter.hasNext()) {
            final Row row = (Row) iter.next();
            final Long woId = (Long) row.get("WORKORDERID");
            newList.add(woId);
        }
        return newList;
    }

    /**
     * Every element must be a Long, or the cast throws ClassCastException.
     */
    public Long[] getAsLongArray(final ArrayList newList) throws Exception {
        final int size = newList.size();
        final Long[] array = new Long[size];
        for (int i = 0; i < size; ++i) {
            array[i] = (Long) newList.get(i);
        }
        return array;
    }

    /**
     * Returns null, not an empty array, for null or empty input. A non-numeric id throws
     * NumberFormatException.
     */
    public Long[] getAsLongArray(final String[] childIds) {
        if (childIds == null || childIds.length == 0) {
            return null;
        }
        final Long[] childIdLong = new Long[childIds.length];
        for (int i = 0; i < childIds.length; ++i) {
            childIdLong[i] = new Long(childIds[i]);
        }
        return childIdLong;
    }

    /**
     * A LinkedHashMap keeps insertion order, so views are listed in this order. The values are
     * resource-bundle keys, not display text.
     */
    public LinkedHashMap getViewList() {
        final LinkedHashMap viewList = new LinkedHashMap();
        viewList.put("All_Pending_User", "sdp.requests.viewrequest.allmypendingrequests");
        viewList.put("All_Completed_User", "sdp.requests.viewrequest.allmycompletedrequests");
        viewList.put("All_Pending", "sdp.requests.viewrequest.allpendingrequests");
        viewList.put("Unassigned_System", "sdp.requests.viewrequest.unassignedrequests");
        viewList.put("All_Completed", "sdp.requests.viewrequest.allcompletedrequests");
        viewList.put("Service_Requests", "sdp.requests.viewrequest.servicerequests");
        viewList.put("Incident_Requests", "sdp.requests.viewrequest.incidentrequests");
        viewList.put("All_Requests", "sdp.requests.viewrequest.allrequests");
        return viewList;
    }

    public ArrayList getListOption() {
        final ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        list.add(new Integer(50));
        list.add(new Integer(100));
        return list;
    }

    /**
     * Returns null when viewName is null. parentId must be a numeric string, or new Long throws
     * NumberFormatException. The criteria use the aliases "wo" and "wos", so the query built for
     * viewName must contain them.
     */
    public SelectQuery getSelectQuery(final String viewName, final Long userId, final HashMap hash, final String parentId) throws Exception {
        if (viewName == null) {
            return null;
        }
        WorkOrderUtil.logger.log(Level.FINE, "To form the select query for getting the request list.");
        HashMap values = new HashMap();
        WorkOrderUtil.logger.log(Level.FINE, "UserId : {0}", userId);
        values.put("USER_ID", userId);
        // For this view the caller's map replaces values entirely, so USER_ID is only present if
        // hash already holds it.
        if (viewName.equals("SearchNWorkOrder")) {
            values = hash;
        }
        final Long woId = new Long(parentId);
        final SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(viewName, (HashMap)values);
        final Criteria c1 = sq.getCriteria();
        // Leaves out the parent itself and requests already linked to it. Unlinked requests and
        // requests linked elsewhere stay in the list.
        Criteria c2 = new Criteria(Column.getColumn("wo", "WORKORDERID"), (Object) woId, 1);
        final Criteria c3 = new Criteria(Column.getColumn("wos", "LINKEDWORKORDERID"), (Object) woId, 1);
        final Criteria c4 = new Criteria(Column.getColumn("wos", "LINKEDWORKORDERID"), (Object) null, 0);
        if (c1 != null) {
            c2 = c1.and(c2);
        }
        c2 = c2.and(c3.or(c4));
        sq.setCriteria(c2);
        WorkOrderUtil.logger.log(Level.FINE, "Select query is : {0}", sq);
        return sq;
    }

    /**
     * Action 1 links newList to parentId and any other value unlinks. With a non-empty
     * linkCommentsJson the comment is looked up per WORKORDERID, and the linkComment argument is
     * then overwritten on each row.
     */
    public void updateRequestLink(final Long parentId, final ArrayList newList, final Long userId, final int action , String linkComment , JSONObject linkCommentsJson) throws Exception {
        Boolean hasMultipleLinkComments = false;
        if ( linkCommentsJson != null && linkCommentsJson.length() >0)
                        hasMultipleLinkComments = true;
        final Long[] array = this.getAsLongArray(newList);
        final Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object) array, 8);
        final DataObject linkDataObject = DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if (!linkDataObject.isEmpty()) {
            final Iterator linkRows = linkDataObject.getRows("WorkOrderStates");
            while (linkRows.hasNext()) {
                final Row row = (Row) linkRows.next();
                if (row != null) {
                    if (action == 1) {
                        if ( hasMultipleLinkComments){
                                    // optString yields an empty string when the JSON has no entry
                                    // for this request.
                                    linkComment=linkCommentsJson.optString(row.get("WORKORDERID").toString());
                        }
                        
                        row.set("LINKEDWORKORDERID", (Object) parentId);
                        row.set("LINKCOMMENTS", (Object) linkComment);
                        // A request that becomes a child stops being a parent, so its
                        // HASLINKEDREQUEST is turned off here.
                        row.set("HASLINKEDREQUEST", (Object) Boolean.FALSE);
                        linkDataObject.updateRow(row);
                    }
                    else {
                        row.set("LINKEDWORKORDERID", (Object) null);
                        row.set("LINKCOMMENTS", (Object) null);
                        linkDataObject.updateRow(row);
                    }
                }
            }
        }
        WorkOrderUtil.logger.log(Level.FINE, "LINK SUCCESS");
        // The link rows are stored before history is written. A history failure is only logged and
        // does not undo the link.
        ResourcesUtil.getInstance().update(linkDataObject);
        try {
            this.addHistoryForRequestLink(parentId, newList, userId, action,linkComment);
        }
        catch (Exception e) {
            WorkOrderUtil.logger.log(Level.SEVERE, "Exception while adding history for link request action.", e);
        }
    }

    /**
     * Writes one WorkOrderHistory row plus one diff row per child, then one summary pair for the
     * parent. The parent itself is skipped if it appears in newList, and all rows share one
     * OPERATIONTIME.
     */
    public void addHistoryForRequestLink(final Long parentId, final ArrayList newList, final Long userId, final int action,final String comment) throws Exception {
       Long userID = ServiceDeskUtil.getInstance().getUserId();
       Locale locale = ResourcesUtil.getInstance().getLocale(userID);
       SDResourceBundle bnd=new SDResourceBundle(locale);
        final int size = newList.size();
        final Long time = new Long(System.currentTimeMillis());
        final DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        String parentOperation = "LINKREQUESTFROM";
        String childOperation = "LINKREQUESTTO";
        String desc = null;
        getLinkComment=comment;
        if (comment != null && comment.trim().length()>0) {
        	desc = " linked to request id : " + parentId + " COMMENTS : " + comment;
        }
        else {
        	desc = " linked to request id : " + parentId;
        }
        String list = "";    
        // The delink text replaces any link comment, so comments appear only in link history.
        if (action == 2) {
            desc = " delinked from request id : " + parentId;
            parentOperation = "DELINKREQUESTFROM";
            childOperation = "DELINKREQUESTTO";
        }
        for (int i = 0; i < size; ++i) {
            final Long woId = (Long) newList.get(i);
            if (!parentId.equals(woId)) {
                // Builds a comma list such as "12, 15" for the parent's description and diff
                // values.
                if (list.length() > 0) {
                    list = list + ", " + woId;
                }
                else {
                    list += woId;
                }
                final Row row = new Row("WorkOrderHistory");
                row.set("WORKORDERID", (Object) woId);
                row.set("OPERATIONOWNERID", (Object) userId);
                row.set("OPERATIONTIME", (Object) time);
                row.set("OPERATION", (Object) childOperation);
                row.set("DESCRIPTION", (Object) ("Request Id : " + woId + desc));
                final Row row2 = new Row("WorkOrderHistoryDiff");
                row2.set("HISTORYID", row.get("HISTORYID"));
                row2.set("COLUMNNAME", (Object) "LINKEDWORKORDERID");
                if (action == 2) {
                    if (parentId != null) {
                        row2.set("PREV_VALUE", (Object) parentId.toString());
                    }
                    row2.set("CURRENT_VALUE", (Object) null);
                }
                else if (parentId != null) {
                    row2.set("CURRENT_VALUE", (Object) parentId.toString());
                }
                dobj.addRow(row);
                dobj.addRow(row2);
            }
        }
        // The parent history row and notification are written only if at least one child other
        // than the parent was processed. An empty newList still calls add with the empty data
        // object.
        if (list != null && !"".equals(list)) {
            final Row parentRow = new Row("WorkOrderHistory");
            parentRow.set("WORKORDERID", (Object) parentId);
            parentRow.set("OPERATIONOWNERID", (Object) userId);
            parentRow.set("OPERATIONTIME", (Object) time);
            parentRow.set("OPERATION", (Object) parentOperation);
            parentRow.set("DESCRIPTION", (Object) ("Requests : " + list + desc));
            dobj.addRow(parentRow);
            WorkOrderUtil.logger.log(Level.FINE, "History object : {0}", dobj);
            WorkOrderUtil.logger.log(Level.FINE, "Going to add history object for parent record : {0}", parentId);
            String operationDetail="";
            if("DELINKREQUESTFROM".equalsIgnoreCase(parentOperation)){
                operationDetail = bnd.getString("sdp.notification.request.delink", new Object[]{list,parentId});
            }else{
                operationDetail = bnd.getString("sdp.notification.request.link", new Object[]{list,parentId});
            }
            // Sent before the history rows are added at the end. If the add fails, the
            // notification has already gone out.
            QueueUtil.getInstance().checkAndSendQEditNotification(parentId, operationDetail);
            final Row parentDiffRow = new Row("WorkOrderHistoryDiff");
            parentDiffRow.set("HISTORYID", parentRow.get("HISTORYID"));
            parentDiffRow.set("COLUMNNAME", (Object) "LINKEDWORKORDERID");
            if (action == 2) {
                parentDiffRow.set("PREV_VALUE", (Object) list);
                parentDiffRow.set("CURRENT_VALUE", (Object) null);
            }
            else {
                parentDiffRow.set("PREV_VALUE", (Object) null);
                parentDiffRow.set("CURRENT_VALUE", (Object) list);
            }
            dobj.addRow(parentDiffRow);
            WorkOrderUtil.logger.log(Level.FINE, "History object : {0}", dobj);
        }
        ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Counts WorkOrderStates rows pointing at woId through LINKEDWORKORDERID, limited by the
     * ISPARENT criteria of the base query. The count column is renamed so the result has a stable
     * name, and cell (0,0) is read as an Integer.
     */
    public int getLinkedRequestCount(final Long woId) throws Exception {
        int count = 0;
        SelectQuery sqlImpl = this.getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), (Object) woId, 0);
        if (c != null) {
            c2 = c2.and(c);
        }
        sqlImpl.setCriteria(c2);
        final Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").count();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        if (model != null) {
            Object obj = model.getValueAt(0, 0);
            count = (Integer) obj;
        }
        return count;
    }

    public CVTableModelImpl getLinkedRequestsList(final Long woId) throws Exception {
        SelectQuery sqlImpl = this.getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), (Object) woId, 0);
        if (c != null) {
            c2 = c2.and(c);
        }
        sqlImpl.setCriteria(c2);
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqlImpl.setRange(new Range(1, 0));
        WorkOrderUtil.logger.log(Level.FINE, "Select query to fetch : {0}", sqlImpl);
        final CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        WorkOrderUtil.logger.log(Level.FINE, "DataObject fetched : {0}", model);
        return model;
    }

    /**
     * Returns the ids in the first column of getLinkedRequestsList, in table-model order. If the
     * model is null, the list is empty.
     */
    public ArrayList getLinkedRequests(final Long woId) throws Exception {
        final ArrayList al = new ArrayList();
        final CVTableModelImpl model = this.getLinkedRequestsList(woId);
        if (model != null) {
            final int count = model.getRowCount();
            for (int i = 0; i < count; ++i) {
                final Long id = (Long) model.getValueAt(i, 0);
                al.add(id);
            }
        }
        return al;
    }

    public Boolean hasLinkedRequest(final Long woId) throws Exception {
        final Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object) woId, 0);
        final Boolean linkedRequest = (Boolean)DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "HASLINKEDREQUEST");
        return linkedRequest;
    }

    /**
     * Base query for link lookups: WorkOrder joined to WorkOrderStates on WORKORDERID, restricted
     * to rows with ISPARENT true. Callers AND their own criteria onto it.
     */
    public SelectQuery getBaseSelectQueryForRequest() throws Exception {
        final SelectQuery sqlImpl = (SelectQuery)new SelectQueryImpl(Table.getTable("WorkOrder"));
        final Join j1 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2);
        sqlImpl.addJoin(j1);
        final Criteria c = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), (Object) Boolean.TRUE, 0);
        sqlImpl.setCriteria(c);
        return sqlImpl;
    }

    /**
     * Children are detached first, then the parents' HASLINKEDREQUEST flags are recomputed.
     */
    public void updateLinkInfoOnDelete(final Long[] woIdList, final Long userId) throws Exception {
        this.updateChildLinkInfoOnDelete(woIdList, userId);
        this.updateParentLinkInfoOnDelete(woIdList, userId);
    }

    /**
     * Every request whose LINKEDWORKORDERID is in woIdList loses that link. No history is written
     * for this.
     */
    public void updateChildLinkInfoOnDelete(final Long[] woIdList, final Long userId) throws Exception {
        final Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), (Object) woIdList, 8);
        final UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        uq.setCriteria(c);
        uq.setUpdateColumn("LINKEDWORKORDERID", (Object)null);
        ResourcesUtil.getInstance().update(uq);
    }

    public void updateParentLinkInfoOnDelete(final Long[] woIdList, final Long userId) throws Exception {
        final Long[] parentIdArr = this.getParentRequests(woIdList);
        if (parentIdArr != null && parentIdArr.length > 0) {
            final HashMap hm = this.getChildRequestCount(parentIdArr, woIdList);
            final ArrayList al = new ArrayList();
            for (int i = 0; i < parentIdArr.length; ++i) {
                // A parent with no entry in the count map is treated the same as a count of zero.
                final Integer count = (Integer) hm.get(parentIdArr[i]);
                if (count == null || count == 0) {
                    al.add(parentIdArr[i]);
                }
            }
            if (al.size() > 0) {
                this.updateParentLink(al, Boolean.FALSE);
            }
        }
    }

}
