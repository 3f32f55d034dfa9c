package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {
    private static String getLinkComment = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    /**
     * Returns display labels for the fields marked mandatory on the close-request form, in the
     * order the rows come back. Unmapped names are returned as stored, and a null name is added as
     * null.
     */
    public ArrayList getMandatoryCloseFields(HttpServletRequest request) throws Exception{
    	ArrayList mcFields = new ArrayList();
    	SDResourceBundle bnd = new SDResourceBundle(request);
		Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL);
		closeReqCrit = closeReqCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, QueryConstants.EQUAL));
		DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer",closeReqCrit);
		Iterator fcIter = crDO.getRows("Form_Customizer");
		String fldName = "";
		while(fcIter.hasNext()){
			fldName = (String)((Row)fcIter.next()).get("FIELD_NAME");
			if (fldName != null){
				if (fldName.equals("mode")){					fldName = bnd.getString("sdp.requests.common.mode");				}
				else if (fldName.equals("level")){					fldName = bnd.getString("sdp.requests.common.level");				}
				else if (fldName.equals("technician")){					fldName = bnd.getString("sdp.requests.common.technician");				}
				else if (fldName.equals("group")){					fldName = bnd.getString("sdp.requests.common.queue");				}
				else if (fldName.equals("category")){					fldName = bnd.getString("sdp.requests.common.category");				}
				else if (fldName.equals("subcategory")){					fldName = bnd.getString("sdp.common.subcategory");				}
				else if (fldName.equals("item")){					fldName = bnd.getString("sdp.common.item");				}
				else if (fldName.equals("priority")){					fldName = bnd.getString("sdp.requests.common.priority");				}
				else if (fldName.equals("description")){					fldName = bnd.getString("sdp.requests.common.desc");				}
				else if (fldName.equals("resolution")){					fldName = bnd.getString("sdp.requests.viewrequest.resolution");				}
				else if (fldName.equals("timespent")){					fldName = bnd.getString("sdp.requests.common.worklog");				}
				else if (fldName.equals("urgency")){					fldName = bnd.getString("sdp.itil.common.urgency");				}
				else if (fldName.equals("impact")){					fldName = bnd.getString("sdp.problem.impact");				}
				else if (fldName.equals("requestType")){					fldName = bnd.getString("sdp.requests.common.requesttype");				}
				else if (fldName.equals("CloseComment")){					fldName = bnd.getString("sdp.problem.impact");				}
				else if (fldName.equals("tasks")){					fldName = bnd.getString("sdp.admin.request.close.rule.completetasks");				}
				else if (fldName.equals("service")){					fldName = bnd.getString("sdp.request.serviceaffected");				}
			}
			mcFields.add(fldName);
		}
		return mcFields;
    }        
    public void mergeConversationToRequest(Long parentId,Long[] woIDList,Long userID)throws Exception{
        ConversationUtil.getInstance().mergeConversationToRequest(parentId, woIDList, userID);
    }
    /**
     * Links each request in woIDList to parentId. Links are kept one level deep: if parentId is
     * itself linked, its own parent is used. Requests already linked to the children are moved to
     * the same parent.
     */
    public void linkRequests(Long parentId, Long[] woIDList,Long userId,String linkComment) throws Exception
    {
    	Criteria checkParent = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentId, QueryConstants.EQUAL);
    	DataObject tempObj = DataAccessUtil.getInstance().get("WorkOrderStates", checkParent);
    	if (tempObj.isEmpty())
    	{
    		logger.log(Level.INFO, "The parent request : {0} to which the requests are linked does not exist in the system.  Hence returning.", parentId);
    		return;
    		
    	}
    	Row parentRow = tempObj.getFirstRow("WorkOrderStates");
    	// A non-null LINKEDWORKORDERID means this request is a child, so the link is made to its
    	// parent instead.
    	Long tempParentId = (Long) parentRow.get("LINKEDWORKORDERID");
    	if (tempParentId != null)
    	{
    		logger.log(Level.INFO, "The request : {0} seem to be linked to request {1}.  Hence making {1} as the parent for this operation.", new Object[] {parentId, tempParentId});
    		parentId = tempParentId;
    	}
        Criteria c=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIDList,QueryConstants.IN);
        // NOT_EQUAL alone never matches a NULL column in SQL. The IS NULL branch keeps unlinked
        // requests, so only requests already under this parent are left out.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentId, QueryConstants.NOT_EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, QueryConstants.EQUAL);
        c1 = c1.or(c2);
        c= c.and(c1);
        logger.log(Level.FINE, "Criteria to fetch link requests : {0}", c);
        DataObject dObj=DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if(!dObj.isEmpty()){
           ArrayList newList=getAsArrayList(dObj);
           updateRequestLink(parentId,newList,userId,1,linkComment);
           // The children were just linked, so any requests still pointing at them are re-pointed
           // to parentId. This keeps the hierarchy one level deep.
           c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIDList, QueryConstants.IN);
           dObj=DataAccessUtil.getInstance().get("WorkOrderStates", c);
           if(!dObj.isEmpty()){
               newList = getAsArrayList(dObj);
               updateRequestLink(parentId, newList, userId, 1, linkComment);
           }
           // Runs only when at least one request was linked, so a request with no children is
           // never flagged as a parent.
           updateParentLink(parentId, Boolean.TRUE);
        }else
        {
        	logger.log(Level.INFO, "No request is getting updated with request link in the array : {0} with request id : {1}", new Object[] {woIDList, parentId});
        }
       
    }
    public void removeRequestLink(Long parentId,ArrayList al,Long userId) throws Exception
    {
        // Action 2 clears the link. The parent flag is reset only when no child that is flagged
        // ISPARENT still points at parentId.
        updateRequestLink(parentId,al,userId,2,null);
        int count = getLinkedRequestCount(parentId);
        if(count == 0){
            updateParentLink(parentId, Boolean.FALSE); 
        }
    }
    public void updateParentLink(Long woId, Boolean bool) throws Exception{
        logger.log(Level.FINE, "Going to update the HASLINKEDREQUEST column of request id : {0} with {1} value.", new Object[] {woId, bool});
        ArrayList al = new ArrayList();
        al.add(woId);
        updateParentLink(al, bool);
    }
    public void updateParentLink(ArrayList al, Boolean bool) throws Exception{
        Long[] woIdArr = getAsLongArray(al);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c =new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIdArr,QueryConstants.IN);
        uq.setCriteria(c);
        uq.setUpdateColumn("HASLINKEDREQUEST", bool);
        // A request flagged as a parent has its own link cleared, so it can never be both parent
        // and child. Setting FALSE leaves LINKEDWORKORDERID as it was.
        if(Boolean.TRUE.equals(bool)){
            uq.setUpdateColumn("LINKEDWORKORDERID", null);
        }
        DataAccessUtil.getInstance().update(uq);
    }
    public ArrayList getAsArrayList(DataObject dObj) throws Exception{
        ArrayList newList = new ArrayList();
        Iterator iter = dObj.getRows("WorkOrderStates");
        while(iter.hasNext()){
            Row row=(Row)iter.next();
            Long woId = (Long)row.get("WORKORDERID");
            newList.add(woId);
        }
        return newList;
    }
    public Long[] getAsLongArray(ArrayList newList) throws Exception
    {
        int size=newList.size();
        Long[] array=new Long[size];
        for(int i=0;i<size;i++){
            array[i]=(Long)newList.get(i);
        }
        return array;
    }
     public Long[] getAsLongArray(String[] childIds)  
    {
        // Returns null, not an empty array, for null or empty input. A non-numeric id throws
        // NumberFormatException.
        if(childIds==null||childIds.length==0)
            return null;
        Long[] childIdLong = new Long[childIds.length];
        for(int i=0;i<childIds.length;i++)
        {
            childIdLong[i] = new Long(childIds[i]);
        }
        return childIdLong;
    }
    public LinkedHashMap getViewList(){
        // Insertion order is kept, so views are listed in this order. Values are resource bundle
        // keys, not display text.
        LinkedHashMap viewList=new LinkedHashMap();
        viewList.put("All_Pending_User","sdp.requests.viewrequest.allmypendingrequests");
        viewList.put("All_Completed_User","sdp.requests.viewrequest.allmycompletedrequests");
        viewList.put("All_Pending","sdp.requests.viewrequest.allpendingrequests");
        viewList.put("Unassigned_System","sdp.requests.viewrequest.unassignedrequests");
        viewList.put("All_Completed","sdp.requests.viewrequest.allcompletedrequests");
        viewList.put("Service_Requests","sdp.requests.viewrequest.servicerequests");
        viewList.put("Incident_Requests","sdp.requests.viewrequest.incidentrequests");
        viewList.put("All_Requests","sdp.requests.viewrequest.allrequests");       
        return viewList;
    }
    public ArrayList getListOption(){
        ArrayList list=new ArrayList();
        // Page-size choices: 10, 25, 50 and 100 rows.
        list.add(new Integer(10));        list.add(new Integer(25));        list.add(new Integer(50));        list.add(new Integer(100));
        return list;
    }
    public SelectQuery getSelectQuery(String viewName,Long userId,HashMap hash,String parentId)throws Exception{
        if(viewName==null)
            return null;
        logger.log(Level.FINE, "To form the select query for getting the request list.");
        HashMap values=new HashMap();
        logger.log(Level.FINE, "UserId : {0}", userId);
        values.put("USER_ID",userId);
        if(viewName.equals("SearchNWorkOrder")){
           // For a search view the caller's map replaces values entirely, so USER_ID is present
           // only if hash carries it.
           values=hash;
        }
        // parentId must be a numeric string, or a NumberFormatException is thrown.
        Long woId  = new Long(parentId);
        SelectQuery sq=HdSelectQueryUtil.getInstance().getSelectQuery(viewName,values);
        Criteria c1 = sq.getCriteria();
        // The aliases "wo" and "wos" must match the aliases used by the view's query. The result
        // leaves out the parent itself and requests already linked to it.
        Criteria c2 = new Criteria(Column.getColumn("wo", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria c3 = new Criteria(Column.getColumn("wos", "LINKEDWORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria c4 = new Criteria(Column.getColumn("wos", "LINKEDWORKORDERID"), null, QueryConstants.EQUAL);
        c3 = c3.or(c4);
        if(c1 != null){
            c2 = c1.and(c2);
        }
        c2  = c2.and(c3);
        sq.setCriteria(c2);
        logger.log(Level.FINE, "Select query is : {0}", sq);
        return sq;
    }
    public void updateRequestLink(Long parentId,ArrayList newList,Long userId,int action,String linkComment) throws Exception{
        
        Long[] array=getAsLongArray(newList);
        Criteria c=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),array,QueryConstants.IN);
        DataObject linkDataObject=DataAccessUtil.getInstance().get("WorkOrderStates", c);
        
        if(!linkDataObject.isEmpty())
        {  
            Iterator linkRows=linkDataObject.getRows("WorkOrderStates");
            Row row = null;
            while(linkRows.hasNext())
            {
                row=(Row)linkRows.next();
                if(row != null){
                    // Action 1 links. Any other value unlinks.
                    if(action==1){
                        row.set("LINKEDWORKORDERID",parentId);
                        row.set("LINKCOMMENTS",linkComment);
                        // A linked child cannot be a parent, so its parent flag is cleared.
                        row.set("HASLINKEDREQUEST", Boolean.FALSE);
                        linkDataObject.updateRow(row);
                    }else{
                        row.set("LINKEDWORKORDERID",null);
                        row.set("LINKCOMMENTS",null);
                        linkDataObject.updateRow(row);
                    }
                }
            }
        }
            logger.log(Level.FINE, "LINK SUCCESS");
            DataAccessUtil.getInstance().update(linkDataObject); 
        // A failure while writing history is logged and not rethrown, so the link change already
        // saved above stays in place.
        try{
                addHistoryForRequestLink(parentId,newList,userId,action,linkComment);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while adding history for link request action.", e);
        }
      }        
	public void addHistoryForRequestLink(Long parentId, ArrayList newList, Long userId, int action,String comment) throws Exception {
        // The locale comes from the session user, not from the userId argument. userId is only
        // recorded as the operation owner.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int size = newList.size();
        Long time = new Long(System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        String parentOperation = "LINKREQUESTFROM";
        String childOperation = "LINKREQUESTTO";
        String desc = null;
        getLinkComment = comment;
        // The comment is added only when it is non-blank. A delink replaces the description below
        // and drops the comment.
        if(comment != null && comment.trim().length()>0){
        desc = " linked to request id : "+parentId+" COMMENTS : "+comment;
        }else{
        desc = " linked to request id : "+parentId;
        }
        String list = "";  
        if(action == 2){
                desc = " delinked from request id : "+parentId;
                parentOperation = "DELINKREQUESTFROM";
                childOperation = "DELINKREQUESTTO";
        }
     for(int i = 0; i < size; i++)
     {
         Long woId = (Long)newList.get(i);
         // parentId gets no child history row. For children 5 and 7 linked to 3, each child gets
         // "Request Id : 5 linked to request id : 3". The parent gets "Requests : 5, 7 linked to
         // request id : 3".
         if(!parentId.equals(woId)){
            if(!list.isEmpty()){
                list = list+", "+woId;
            }else{
                list = list + woId;
            }
            Row row = new Row("WorkOrderHistory");
            row.set("WORKORDERID", woId);
            row.set("OPERATIONOWNERID", userId);
            row.set("OPERATIONTIME", time);
            row.set("OPERATION", childOperation);
            row.set("DESCRIPTION", "Request Id : "+woId+desc);
            Row row1 = new Row("WorkOrderHistoryDiff");
            // The diff row points at the history row through HISTORYID. Both rows are saved
            // together by the single add at the end.
            row1.set("HISTORYID", row.get("HISTORYID"));
            row1.set("COLUMNNAME", "LINKEDWORKORDERID");
            if(action == 2){
                if(parentId!=null)
                  row1.set("PREV_VALUE", parentId.toString());
                row1.set("CURRENT_VALUE", null);
                
            }else{
                if(parentId!=null)
                  row1.set("CURRENT_VALUE", parentId.toString());
            }
            dobj.addRow(row);
            dobj.addRow(row1);
         }
     } 
     // The parent history row and the queue notification are written only when at least one child
     // other than parentId was handled.
     if(list != null && !"".equals(list)){
        Row parentRow = new Row("WorkOrderHistory");
        parentRow.set("WORKORDERID", parentId);
        parentRow.set("OPERATIONOWNERID", userId);
        parentRow.set("OPERATIONTIME", time);
        parentRow.set("OPERATION", parentOperation);
        parentRow.set("DESCRIPTION", "Requests : "+list+desc);
        dobj.addRow(parentRow);     
        logger.log(Level.FINE, "History object : {0}", dobj);
        logger.log(Level.FINE, "Going to add history object for parent record : {0}", parentId);
        String operationDetail = "";
        if("DELINKREQUESTFROM".equalsIgnoreCase(parentOperation)){
        	operationDetail = bnd.getString("sdp.notification.request.delink", new Object[]{list,parentId});
        }
        else{
        	operationDetail = bnd.getString("sdp.notification.request.link", new Object[]{list,parentId});
        }
        QueueUtil.getInstance().checkAndSendQEditNotification(parentId, operationDetail);
        
        Row parentDiffRow = new Row("WorkOrderHistoryDiff");
        parentDiffRow.set("HISTORYID", parentRow.get("HISTORYID"));
        parentDiffRow.set("COLUMNNAME", "LINKEDWORKORDERID");
        if(action == 2){
            // For the parent, the diff values hold the comma-separated child list, not a single
            // id.
            parentDiffRow.set("PREV_VALUE", list);
            parentDiffRow.set("CURRENT_VALUE", null);
        }else{
            parentDiffRow.set("PREV_VALUE", null);
            parentDiffRow.set("CURRENT_VALUE", list);
        }
        dobj.addRow(parentDiffRow);
        logger.log(Level.FINE, "History object : {0}", dobj);
     }
        DataAccessUtil.getInstance().add(dobj);
    }    
    public int getLinkedRequestCount(Long woId) 
    throws Exception
    {
        int count = 0;
    	SelectQuery sqlImpl = getBaseSelectQueryForRequest();
    	Criteria c = sqlImpl.getCriteria();
    	Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if(c != null)
        	c1 = c1.and(c);
    	sqlImpl.setCriteria(c1);
    	// COUNT over the linked column, read back as an Integer from row 0, column 0. Only
    	// children flagged ISPARENT are counted, because of the base query's criteria.
    	Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").count();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
    	
        if(model != null){
            Object obj = (Object)model.getValueAt(0,0);
            count = ((Integer)obj).intValue();
        }
    	return count;
    }   
    public CVTableModelImpl getLinkedRequestsList(Long woId) 
    throws Exception
    {
    	SelectQuery sqlImpl = getBaseSelectQueryForRequest();
    	Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if(c != null)
        	c1 = c1.and(c);
        sqlImpl.setCriteria(c1);
    	sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    	sqlImpl.setRange(new Range(1, 0));
        logger.log(Level.FINE, "Select query to fetch : {0}", sqlImpl);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE, "DataObject fetched : {0}", model);
    	return model;
    }
    public ArrayList getLinkedRequests(Long woId) 
    throws Exception
    {
        ArrayList al = new ArrayList();
        CVTableModelImpl model = getLinkedRequestsList(woId);
        if(model != null){
        	int count = model.getRowCount();
            for(int i = 0; i < count; i++){
               Long id = (Long) model.getValueAt(i, 0);
        	   al.add(id);
            }
        }
    	return al;
    }    
    public Boolean hasLinkedRequest(Long woId) 
        throws Exception{
            Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
            Boolean linkedRequest = (Boolean) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "HASLINKEDREQUEST");
            return linkedRequest;
    }
    public SelectQuery getBaseSelectQueryForRequest() 
        throws Exception{
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The inner join drops any WorkOrder without a WorkOrderStates row. Callers AND their own
        // criteria onto the ISPARENT condition set here.
        Join j1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        sqlImpl.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        return sqlImpl;
    }
    
    public void updateLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception{
        // Children of the deleted requests are unlinked first. Then the parents of the deleted
        // requests lose their flag if no other child is left.
        updateChildLinkInfoOnDelete(woIdList, userId);
        updateParentLinkInfoOnDelete(woIdList, userId);     
    }
    
    public void updateChildLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception{
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIdList, QueryConstants.IN); 
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        uq.setCriteria(c);
        uq.setUpdateColumn("LINKEDWORKORDERID", null);
        DataAccessUtil.getInstance().update(uq);    
    }
    
    public void updateParentLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception{
        Long[] parentIdArr = getParentRequests(woIdList);
        if(parentIdArr != null && parentIdArr.length > 0){
            HashMap hm = getChildRequestCount(parentIdArr, woIdList);
            ArrayList al = new ArrayList();
            for(int i=0; i<parentIdArr.length; i++){
                Integer count = (Integer)hm.get(parentIdArr[i]);
                // A missing entry means no remaining child, because getChildRequestCount stores
                // only positive counts.
                if(count == null || count.intValue() == 0){
                    al.add(parentIdArr[i]);
                }
            }
            if(al.size() > 0){
                updateParentLink(al, Boolean.FALSE);
            }
        }
        
    }
    
    /**
     * Returns parent id mapped to child count, grouped by LINKEDWORKORDERID. Requests in woIDList
     * are not counted, and parents with no counted child have no entry.
     */
    public HashMap getChildRequestCount(Long[] parentIdArr, Long[] woIdList) throws Exception{
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        HashMap hm = new HashMap();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentIdArr, QueryConstants.IN);
        if(woIdList != null && woIdList.length > 0){
        	Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, QueryConstants.NOT_IN);
        	c1 = c1.and(c2);
        }
        if(c != null)
            c1 = c1.and(c);
        sqlImpl.setCriteria(c1);
        Column col1 = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col1);
        Column col2 = Column.getColumn("WorkOrderStates", "WORKORDERID").count();
        col2.setColumnName("Count");
        sqlImpl.addSelectColumn(col2);
        List list = new ArrayList(1);
        list.add(col1);
        GroupByClause gbc = new GroupByClause(list);
        sqlImpl.setGroupByClause(gbc);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE, "CV Table for getting the child request count for parent : {0}", model);
        if(model != null){
            int count = model.getRowCount();
            if(count > 0){
                Long tempId;
                Integer total;
                for(int i=0; i<count; i++){
                    tempId = (Long)model.getValueAt(i, 0);
                    total = (Integer)model.getValueAt(i, 1);
                    if(total != null && total.intValue() > 0){
                        hm.put(tempId, total);
                    }
                }
            }
        }
        return hm;
    }    

}
