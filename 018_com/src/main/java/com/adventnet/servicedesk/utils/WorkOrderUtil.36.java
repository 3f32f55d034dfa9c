package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil {
    private static DBUtilities dbUtils = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
   
   public int workorderDelete(Long woID){
		int trashValue=0;		
		Boolean hasDependency = false;
		try{
			Criteria crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID.toString(),2);
			DataObject datobj=DataAccessUtil.getInstance().get("WorkOrder",crit);
			
			Row r	= datobj.getRow("WorkOrder");
			// A request whose ISPARENT is TRUE is only moved to trash, and the method returns 1.
			// Any other value deletes it for good and returns 0. The result is also 0 when any
			// step fails, because every exception is logged and swallowed here.
			if(r.get("ISPARENT") == Boolean.TRUE){
				getInstance().deleteToTrash(woID);
				trashValue=1;
			}			
			if(trashValue==0){
				hasDependency = (Boolean) r.get("HASDEPENDENCY");
				Long[] woIDList = new Long[1];
				woIDList[0] = woID;			
				// The delete log and link updates are written while the request still exists.
				getInstance().logDelete(woIDList,HdServiceDeskUtil.getInstance().getLoginName());
				getInstance().updateLinkInfoOnDelete(woIDList,HdServiceDeskUtil.getInstance().getUserId());
				Criteria criteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,0);
				// aborts the deletion when the request has no creation time
				((Long)DBUtilities.getInstance().getResultObject("WorkOrder",criteria,"CREATEDTIME")).longValue();
				Long statusID =null;
				Long ciID = null;
				Long serviceID =null;
				Boolean isCMDBEnabled= HdServiceDeskUtil.getInstance().isCMDBEnabled();
				DataObject dobj = null;
				if(isCMDBEnabled){
					// The CMDB status, CI and service are read before the rows are deleted below,
					// since they cannot be fetched afterwards.
					dobj = getInstance().getWorkOrderPersonality(woID);
	                Row woRow = dobj.getRow("WorkOrder");			
	                Row wosRow = dobj.getRow("WorkOrderStates");
	                statusID = (Long) wosRow.get("STATUSID");
	                ciID = (Long) woRow.get("CIID");
	                serviceID = (Long) woRow.get("SERVICEID");
	    		}
				getInstance().removeTrashHistory(woID);
                deleteWOAttachments(woID);
			
			ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
			if(isCMDBEnabled){
				// Counters are decremented only for a request in a pending status. A closed
				// request is assumed to no longer be counted.
				if ((statusID!=null) &&(HdServiceDeskUtil.getInstance().getIsPending(statusID))){
					if(serviceID!=null){
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						HdCMDBUtil.getInstance().decrementCount(serviceID,"Request","service");
					}
					if(ciID!=null) {
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(dobj),"Request");
						
					}
				}
			}
			removeOnHoldSchedule(woID);
			// The dependency flag was read before deletion, so the group cleanup still runs after
			// the row is gone.
			if(hasDependency){
				RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
			}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Error in deletion procedure for workorder"+woID);
			e.printStackTrace();
		}
		return trashValue;
	}
   
   public void restoreWorkorder(Long workID)
   {
	   try
	   {
	   Criteria crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workID.toString(),2);
		DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder",crit);
		
		Row row=datobj.getRow("WorkOrder");
		// Setting ISPARENT back to TRUE means a later delete moves the request to trash again
		// instead of removing it for good.
		row.set("ISPARENT",Boolean.TRUE);
		datobj.updateRow(row);
		DataAccess.update(datobj);

		PersistenceRemote proxy = ResourcesUtil.getInstance().getPersistenceRemote();
		// The request is indexed again only after the row update is stored, so the index sees the
		// restored state.
		LuceneIndexUtil.getInstance().addToIndexRecord(datobj, proxy);
		logger.log(Level.FINE, "Restored Request from Trash : "+workID);
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = getInstance().createHistoryRow(workID, HdServiceDeskUtil.getInstance().getUserId(), "RESTORE");
		historyDO.addRow(historyRow);
		ResourcesUtil.getInstance().add(historyDO);
		
		getInstance().revertLinkInfo(workID);
		
		logger.log(Level.FINE, "OPERATION : REMOVING DELETED DETAILS TO WORKORDERDELETEHISTORY");
		Criteria delCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"), workID, 0);
		DataObject restoreDO = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", delCriteria);
		// A missing delete-history row is not an error. Restore still goes on to the purchase
		// order history.
		if(restoreDO!=null){
			Row resRow = restoreDO.getRow("WORKORDERDELETEHISTORY");
			if(resRow!=null){
				restoreDO.deleteRow(resRow);
				DataAccessUtil.getInstance().update(restoreDO);
			}
		}
		else {
			logger.log(Level.FINE, "NO DETAILS AVAILABLE TO DELETE FOR WORKORDER"+workID);
		}

		POUtil poUtil = new POUtil();
		poUtil.addWOEventToPOHistory(new Long[]{workID}, "RESTORE_WO");
		
       }
       catch(Exception e)
       {
         logger.log(Level.INFO,"Exception while restoring"+workID);
         e.printStackTrace();
       }
   }
   
   public JSONObject getRequestDeletionDetails(Long woId){
	   JSONObject deletionDetails = null;
	   Row r = null;
	   DataObject delObject = null;
	   try {
		   delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY",new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"),String.valueOf(woId),0));
			if(delObject == null ) {
				return null;
			}

			r = delObject.getRow("WORKORDERDELETEHISTORY");
				if (r==null){
					return null;
			}
			deletionDetails = new JSONObject();
			// Missing history rows or any failure give null, and DELETEDBY must hold a numeric
			// user id.
			deletionDetails.put("DELETEDON",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)r.get("DELETEDDATE"),"N/A"));
			deletionDetails.put("DELETEDBY",ServiceDeskUtil.getInstance().getUserName(Long.parseLong(r.get("DELETEDBY").toString())));
			
			return deletionDetails;
			
	   }catch (RemoteException e) {
		e.printStackTrace();
	} catch (DataAccessException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
	}
   
    
   public HashMap getTrimmedWODetails(Long requestid) throws Exception{
       
        String wotitleStr= (String) dbUtils.getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), requestid, 0),"TITLE");
        HashMap hmapWODet = new HashMap();
        // The map holds only the "woTitle" key.
        hmapWODet.put("woTitle", wotitleStr);
        return hmapWODet;
    }
   
   /**
    * Works on copies where it can: old rows are cloned so the rows added below stay out of the
    * caller's oldwoDo. New rows are still added to clonedwoDO itself. Returns true only when the
    * executor answers "success" in any case. Other answers and thrown errors give false.
    */
   public boolean invokeAutoActionExecutor(DataObject clonedwoDO,DataObject oldwoDo,Long woID,String trigger,Long userId) throws Exception{
      
       DataObject old_dup_woDO = null;
       if(oldwoDo != null) {
           old_dup_woDO = (DataObject) oldwoDo.clone();
       }
       
       boolean isIntegrated =false;
       DataObject autoInvokeObject = RequestActionExecutionUtil.getInstance().getActionTriggerDO("Request");
       if(!autoInvokeObject.isEmpty() && autoInvokeObject.containsTable("AutoActions")){
           Long requesterID = null;
           Long siteId = null;
           
           if("Add".equals(trigger)){//for add
               Row woRow = clonedwoDO.getRow("WorkOrder");
               requesterID = (Long)woRow.get("REQUESTERID");
               siteId = (Long)woRow.get("SITEID");
               // The queue row carries only the request id. It lets actions that test the queue
               // table run on a request without a group.
               if(clonedwoDO != null && !clonedwoDO.containsTable("WorkOrder_Queue")) {
                   Row woGroupRow = new Row("WorkOrder_Queue");
                   woGroupRow.set("WORKORDERID",(Long)woRow.get("WORKORDERID"));
                   clonedwoDO.addRow(woGroupRow);
               }
           }else if("Edit".equals(trigger)){
               // On Edit, the requester and site come from the old rows, not from the edited ones.
               Row woOldRow = oldwoDo.getRow("WorkOrder");
               requesterID = (Long)woOldRow.get("REQUESTERID");
               siteId = (Long)woOldRow.get("SITEID");
               
               if(old_dup_woDO != null && !old_dup_woDO.containsTable("WorkOrder_Queue")) {
                   Row woGroupRow = new Row("WorkOrder_Queue");
                   woGroupRow.set("WORKORDERID",(Long)woOldRow.get("WORKORDERID"));
                   old_dup_woDO.addRow(woGroupRow);
               }
           }
           
            DataObject userDO = null;
            if(requesterID != null) {
                userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
            }

            if(userDO != null && userDO.containsTable("AaaContactInfo")) {
                Row row = userDO.getFirstRow("AaaContactInfo");
                clonedwoDO.addRow(row);
                if(old_dup_woDO != null) {
                    old_dup_woDO.addRow(row);
                }
            }

            if(userDO != null && userDO.containsTable("DepartmentDefinition")) {
                Row row = userDO.getFirstRow("DepartmentDefinition");
                clonedwoDO.addRow(row);
                if(old_dup_woDO != null) {
                    old_dup_woDO.addRow(row);
                }
            }else{
                Row deptDefRow = new Row("DepartmentDefinition");
                clonedwoDO.addRow(deptDefRow);
                if(old_dup_woDO != null) {
                    old_dup_woDO.addRow(deptDefRow);
                }
            }
            
            try{
                String result = ActionExecutionUtil.getInstance().invokeAutoActionExecutor(clonedwoDO, old_dup_woDO, woID, trigger,"request",null);
                if(result.equalsIgnoreCase("success")){
                    isIntegrated = true;
                }
            } catch(Exception e) {
                // A script failure is reported as a system error and does not reach the caller.
                notifySystemError("Warning :While Invoking Script",e.getMessage());
            }
       }
        logger.log(Level.FINE, "isAutoIntegrated..."+isIntegrated);
       return isIntegrated;
   }
   
   public HashSet getActiveSubCategoryForCategory(Long categoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));         
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), false, 0));
        // Null or -1 means no category filter, so every non-deleted subcategory is returned.
        // Errors give an empty set.
        if(categoryId != null && categoryId != -1){
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0)));
        }
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);  
            if(dataObject.containsTable("SubCategoryDefinition"))
            {
                Iterator  subIterator = dataObject.getRows("SubCategoryDefinition");
                while (subIterator.hasNext())
                {
                    Row subrow = (Row) subIterator.next();
                    Long subID = (Long)subrow.get("SUBCATEGORYID");
                    values.add(subID);
                }
                
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return values;
   }
   
   public HashSet getActiveItemForSubCategory(Long subcategoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));         
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), false, 0));
        // Null or -1 means no subcategory filter, so every non-deleted item is returned. Errors
        // give an empty set.
        if(subcategoryId != null && subcategoryId != -1){
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0)));
        }
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);  
            if(dataObject.containsTable("ItemDefinition"))
            {
                Iterator  subIterator = dataObject.getRows("ItemDefinition");
                while (subIterator.hasNext())
                {
                    Row subrow = (Row) subIterator.next();
                    Long subID = (Long)subrow.get("ITEMID");
                    values.add(subID);
                }
                
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return values;
   }
   
   private void checkAndAddIsVip(Hashtable woHash, String key, Long requesterid) throws Exception{
       // Only technicians get the VIP flag. When the column is null the key is left out instead of
       // being set to false.
       if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
           Object isVipObj = dbUtils.getResultObject("SDUser",new Criteria(Column.getColumn("SDUser","USERID"), requesterid,0),"ISVIPUSER");
           if(isVipObj != null){
               woHash.put(key,(Boolean)isVipObj);
           }
           
       }
   }
   
   private void checkDependencyRequestsCompleted(Long requestID) throws Exception{
       
       boolean isDepReqClosed = RequestDependencyUtil.getInstance().isDependencyReqClosed(requestID);
       if(!isDepReqClosed){
           ResultObject resultObj = new ResultObject();
           // Callers can tell this refusal apart by error code 21010 or by the
           // CANNOT_CLOSE_REQUEST attribute.
           resultObj.setAttribute("CANNOT_CLOSE_REQUEST", true);
           ServiceDeskException cannotCompleteRequestExp = new ServiceDeskException("Request cannot be put to a Completed State as its dependsOn request in pending state");
           cannotCompleteRequestExp.setErrorCode(21010);
           cannotCompleteRequestExp.setResultObj(resultObj);
           throw cannotCompleteRequestExp;
       }
   }
   
   
   public void removeResolution(Long requestID){
       try{
           DataObject woDO = getInstance().getWorkOrderPersonality(requestID);
           String resolutionFromDO = null;
            if(woDO.containsTable("RequestResolution")){
                // The old text is read before deletion so the history diff can record it, changed
                // to an empty string. With no resolution row nothing is deleted and no history is
                // written.
                resolutionFromDO = (String)woDO.getFirstValue("RequestResolution", "RESOLUTION");
                Criteria resCrit = new Criteria(Column.getColumn("RequestResolution","REQUESTID"),requestID,0);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(resCrit);
                if(woDO.containsTable("RequestResolver")) {
                    Criteria resolverCrit = new Criteria(Column.getColumn("RequestResolver","REQUESTID"),requestID,0);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(resolverCrit);
                }
                
                Long userID = HdServiceDeskUtil.getInstance().getUserId();
                DataObject history = getInstance().addWOHistory(userID, requestID, "RESOLUTION UPDATE");
                DataObject historyDiff = DataAccessUtil.getInstance().constructDataObject();
                Row historyDiffRow = getInstance().createHistoryDiffRow(history.getFirstValue("WorkOrderHistory","HISTORYID"), "RESOLUTION", resolutionFromDO, "");
                historyDiff.addRow(historyDiffRow);
                ResourcesUtil.getInstance().add(historyDiff);
                
            }
       }
       catch(Exception ex){
           ex.printStackTrace();
       }
       
       
   }
   
    public void resetYetToReplyCount(Long woId)throws Exception{
        UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
        Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
        woUpdQuery.setCriteria(wosCriteria);
        // This clears to null rather than 0. updateYetToReplyCount treats null as 0, so the next
        // reply sets the count to 1.
        woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
        DataAccessUtil.getInstance().update(woUpdQuery);
    }
    
    /**
     * This only sets the column on the caller's query. The caller runs it. For example, 3 becomes
     * 4, and null becomes 1.
     */
    public void updateYetToReplyCount(UpdateQuery woUpdQuery, Integer unRepliedCount) throws Exception{
        if(unRepliedCount!=null){
            unRepliedCount = unRepliedCount+1;
        }
        else{
            unRepliedCount = 1;
        }
        woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount);
    }
    
    public DataObject update(DataObject woDO) throws Exception{
        // A null column list is passed straight on to ResourcesUtil.update.
        return update(woDO,null);
    }
    
    public DataObject update(DataObject woDO ,ArrayList columnsMap) throws Exception{
        // The clone keeps the caller's object untrimmed, and only the stored copy is shortened.
        DataObject woDO1= (DataObject) woDO.clone();
           if(woDO1.containsTable("WorkOrderToDescription"))
           {
            try{
                Row descRow = woDO1.getRow("WorkOrderToDescription");
                String desc = (String)descRow.get("FULLDESCRIPTION");
                int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
                // The text is trimmed only when it is longer than the configured size. If the
                // description is null or trimming fails, the error is logged and the untrimmed row
                // is still saved.
                if(desc.length() > descsize)
                {
                descRow.set("FULLDESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(desc,descsize));
                }
                woDO1.updateRow(descRow);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Exception while trimming the description column of workorder table.",e);
            }
           }
        return ResourcesUtil.getInstance().update(woDO1,columnsMap);
    }
}
