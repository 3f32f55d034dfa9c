package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class WorkOrderUtil {
    private static DBUtilities dbUtils = null; // No I18N
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName()); //No I18N
    
    public HashMap<Long,JSONObject> getOnHoldSchedule(ArrayList woIds) {
        HashMap<Long,JSONObject> onHoldMap=new HashMap<Long, JSONObject>();
        // This is typed as Object so that put resolves to put(String, Object). With org.json a
        // null value removes the key, so missing fields simply do not appear in the row JSON.
        Object nullObject = null;
        try {
            DataObject getOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woIds.toArray(), 8));
            Iterator onHoldItr = getOnHoldObject.getRows("ONHOLDSCHEDULER");
            while (onHoldItr.hasNext()) {
                JSONObject rowJson = new JSONObject();
                Row onHoldSchedulerRow = (Row) onHoldItr.next();
                if(onHoldSchedulerRow!=null){
                Long workOrderId=(Long) onHoldSchedulerRow.get("WORKORDERID");
                rowJson.put("WORKORDERID",workOrderId);
                if(onHoldSchedulerRow .get("CHANGESTATUSID") != null) {
                    // CHANGESTATUSID carries the status internal name, while CHANGESTATUSVAL keeps
                    // the raw status id.
                    rowJson.put("CHANGESTATUSID",SDUtil.getStatusInternalName( (Long) onHoldSchedulerRow.get("CHANGESTATUSID"),null));
                    rowJson.put("CHANGESTATUSVAL",(Long) onHoldSchedulerRow.get("CHANGESTATUSID"));
                }
                else{
                    rowJson.put("CHANGESTATUSID",nullObject);
                    rowJson.put("CHANGESTATUSVAL",nullObject);
                }
                if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                    rowJson.put("SCHEDULEDTIME",(Object) onHoldSchedulerRow.get("SCHEDULEDTIME"));
                }
                else{
                    rowJson.put("SCHEDULEDTIME",nullObject);
                }
                if (onHoldSchedulerRow.get("ONHOLDCOMMENTS") != null) {
                    rowJson.put("ONHOLDCOMMENTS",(Object) onHoldSchedulerRow.get("ONHOLDCOMMENTS"));
                }
                else
                {
                    rowJson.put("ONHOLDCOMMENTS",nullObject);
                }
                // USERID must be non-null. A null here throws, and the outer catch returns only
                // the work orders collected before this row.
                rowJson.put("USERID",HdServiceDeskUtil.getInstance().getUserName( Long.valueOf( Long.parseLong( onHoldSchedulerRow.get("USERID").toString() ) ) ) );
                if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                    rowJson.put("SCHEDULEDTIMEINFORMAT",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long)  onHoldSchedulerRow.get("SCHEDULEDTIME"), "N/A"));
                }
                else
                 {
                    rowJson.put("SCHEDULEDTIMEINFORMAT",nullObject);
                }
                // There is one entry per work order id. If several scheduler rows share an id, the
                // last one read wins.
                onHoldMap.put(workOrderId, rowJson);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The map is never null. It is empty when no ids match or the lookup fails.
        return onHoldMap;
    }

    // Moves the work order to trash, or removes it permanently when it is already in trash.
    public int workorderDelete(Long woID) {
        int trashValue = 0;
        Boolean hasDependency = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID.toString(), 2);// NO I18N
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            // A request with ISPARENT set is live and goes to trash, returning 1. Otherwise it is
            // already in trash and the block below deletes it permanently, returning 0.
            // restoreWorkorder sets ISPARENT back to TRUE.
            if(row.get("ISPARENT") == Boolean.TRUE) {
                getInstance().deleteToTrash(woID);
                trashValue = 1;
            }
            if (trashValue == 0) {
                hasDependency = (Boolean) row.get("HASDEPENDENCY");
                Long[] woIDList = {woID};
                getInstance().logDelete(woIDList, HdServiceDeskUtil.getInstance().getLoginName());            //No I18N
                getInstance().updateLinkInfoOnDelete(woIDList, HdServiceDeskUtil.getInstance().getUserId()); //No I18N

                Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);// NO I18N
                ((Long) DBUtilities.getInstance().getResultObject("WorkOrder", criteria, "CREATEDTIME")).longValue();
                Long statusID = null;
                Long ciID = null;
                Long serviceID = null;

                Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
                DataObject dobj = null;

                // The CMDB status, CI and service are read here because the WorkOrder row is
                // deleted further down, and the counter decrement below still needs them.
                if (isCMDBEnabled){
                    dobj = getInstance().getWorkOrderPersonality(woID);
                    Row woRow = dobj.getRow("WorkOrder");
                    Row wosRow = dobj.getRow("WorkOrderStates");
                    statusID = (Long) wosRow.get("STATUSID");
                    ciID = (Long) woRow.get("CIID");
                    serviceID = (Long) woRow.get("SERVICEID");
                }
                getInstance().removeTrashHistory(woID);
                Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
                for(Long purchaseRequestId : purchaseRequestIds){
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
                }
                deleteWOAttachments(woID);
                deleteAttachments(woID, "woresolution");
                ResourcesUtil.getInstance().delete(criteria);

                // Counters are decremented only when the request was in a pending status at
                // deletion time. Requests in other states leave them untouched.
                if (isCMDBEnabled && statusID != null){
                    if (HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                        if (serviceID != null){
                            logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                            HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
                        }
                        if (ciID != null){
                            logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                            HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(dobj), "Request");
                        }
                    }}

                removeOnHoldSchedule(woID);

                if(hasDependency) {
                    RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
                }
            }
            // Timer entries and the history attachment folder are removed on both paths, so moving
            // a request to trash also drops them.
            TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
            File path = new File(SDDataManager.getInstance().getRootDir()+File.separator+"fileAttachments"+File.separator+"History"+File.separator+"Request"+File.separator+woID);
            if((path.exists()) && path.isDirectory())
            {
                FileUtils.deleteDirectory(path);
            }
        } catch (Exception e) {
               // Any failure skips the remaining steps, and the return value is whatever
               // trashValue held at that point. So 1 can come back even when a later step failed.
               logger.log(Level.INFO,"Error in deletion procedure for workorder"+woID);
               e.printStackTrace();
        }
        return trashValue;
    }
    
    public void restoreWorkorder(Long workID) {
    	try {
    	    Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID.toString(), 2);// NO I18N
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            // Setting ISPARENT back to TRUE is what takes the request out of trash. The search
            // index entry is re-added right after.
            row.set("ISPARENT", Boolean.TRUE);
            datobj.updateRow(row);
            DataAccessUtil.getInstance().update(datobj);
            LuceneIndexUtil.getInstance().addToIndexRecord(datobj);
            logger.log(Level.FINE,"Restored Request from Trash : " + workID);
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = getInstance().createHistoryRow(workID,HdServiceDeskUtil.getInstance().getUserId(),"RESTORE");
            historyDO.addRow(historyRow);
            ResourcesUtil.getInstance().add(historyDO);
            
            getInstance().revertLinkInfo(workID);
            logger.log(Level.FINE,"OPERATION : REMOVING DELETED DETAILS TO WORKORDERDELETEHISTORY");
            Criteria delCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), workID, 0);// NO I18N
            DataObject restoreDO = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", delCriteria);// NO I18N
            // Only the first WORKORDERDELETEHISTORY row for the request is removed.
            if (restoreDO != null){
                Row resRow = restoreDO.getRow("WORKORDERDELETEHISTORY");// NO I18N
                if (resRow != null) {
                    restoreDO.deleteRow(resRow); 
                    ResourcesUtil.getInstance().update(restoreDO);
                }
            }
            else{
                logger.log(Level.FINE, "NO DETAILS AVAILABLE TO DELETE FOR WORKORDER" + workID);
            }
            new POUtil().addWOEventToPOHistory(new Long[]{workID}, "RESTORE_WO");
            Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(workID);
            for(Long purchaseRequestId : purchaseRequestIds){
                WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "RESTORE_FROM_TRASH", "SERVICEREQUESTID", workID);
            }
    	} catch (Exception e) {
    	    // Errors are only logged, so the caller cannot tell a partial restore from a full one.
    	    logger.log(Level.INFO, "Exception while restoring"+workID);
    	    e.printStackTrace();
    	}
    }
    
    /**
     * Returns null when the request has no deletion record or when formatting fails.
     */
    public JSONObject getRequestDeletionDetails(Long woId){
        try{
            JSONObject reqDeleteJson = getInstance().getRequestDeletionDetailsJson(woId);
            if(reqDeleteJson == null)
            {
                return null;
            }
            JSONObject deletionDetails = new JSONObject();
            // optLong gives 0 when a key is missing from the deletion JSON.
            deletionDetails.put("DELETEDON",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), Long.valueOf(reqDeleteJson.optLong("deleted_on")), "N/A"));
            deletionDetails.put("DELETEDBY",ServiceDeskUtil.getInstance().getUserName(Long.valueOf(reqDeleteJson.optLong("deleted_by"))));
            return deletionDetails;
        }
        catch(Exception e){
            e.printStackTrace(); 
            return null;
        }    
           
    }
    
    /**
     * Reads only the first deletion-history row. Returns null when none exists or on any error.
     */
    public JSONObject getRequestDeletionDetailsJson(Long woId){
        try{
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woId), 0));
            if(delObject == null)
            {
                return null;
            }
            Row row = delObject.getRow("WORKORDERDELETEHISTORY");
            if(row == null)
            {
                return null;
            }
            JSONObject deletionDetails = new JSONObject();
            deletionDetails.put("deleted_on",(Long)row.get("DELETEDDATE"));
            deletionDetails.put("deleted_by",(String)row.get("DELETEDBY"));
            return deletionDetails;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }            
    }
    
    public HashMap getTrimmedWODetails(Long requestid) throws Exception
	{
		// Only the title is fetched, so the map holds the single key woTitle.
		String wotitleStr = (String)dbUtils.getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),requestid, 0), "TITLE");
		
    	HashMap hmapWODet = new HashMap();
    	hmapWODet.put("woTitle",wotitleStr);
        return hmapWODet;     
	}

    public boolean invokeAutoActionExecutor(DataObject clonedwoDO, DataObject oldwoDo, Long woID ,String trigger , Long userId) throws Exception {
        DataObject old_dup_woDO = null;
        if (oldwoDo != null) {
            // The old data object is cloned so the rows added below do not end up in the caller's
            // copy. clonedwoDO, by contrast, is modified in place.
            old_dup_woDO = (DataObject) oldwoDo.clone();
        }
        boolean isIntegrated = false;
        DataObject autoInvokeObject = RequestActionExecutionUtil.getInstance().getActionTriggerDO("Request"); //No I18N
        // Without request rule definitions nothing is executed and false is returned.
        if (!autoInvokeObject.isEmpty() && autoInvokeObject.containsTable("RuleDefinition")) {
            Long requesterID = null;
            Long siteId = null;
            // On Add the requester comes from the new data, and on Edit from the old data. This
            // means rules see the requester the request had before the edit.
            if ("Add".equals(trigger)) {
                Row woRow = clonedwoDO.getRow("WorkOrder");
                requesterID = (Long) woRow.get("REQUESTERID");
                siteId = (Long) woRow.get("SITEID");

                // On Add the placeholder queue row goes into the new data. On Edit it goes only
                // into the old copy.
                if (clonedwoDO != null && !clonedwoDO.containsTable("WorkOrder_Queue")) {
                    Row woGroupRow = new Row("WorkOrder_Queue"); // Dummy Row to execute script
                    woGroupRow.set("WORKORDERID", (Long) woRow.get("WORKORDERID"));
                    clonedwoDO.addRow(woGroupRow);
                }
            } else if ("Edit".equals(trigger)) {
                Row woOldRow = oldwoDo.getRow("WorkOrder");
                requesterID = (Long) woOldRow.get("REQUESTERID");
                siteId = (Long) woOldRow.get("SITEID");

                if (old_dup_woDO != null && !old_dup_woDO.containsTable("WorkOrder_Queue")) {
                    Row woGroupRow = new Row("WorkOrder_Queue"); // Dummy Row to execute script
                    woGroupRow.set("WORKORDERID", (Long) woOldRow.get("WORKORDERID"));
                    old_dup_woDO.addRow(woGroupRow);
                }
            }
            DataObject userDO = null;
            if (requesterID != null) {
                userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
            }
            if (userDO != null && userDO.containsTable("AaaContactInfo")) {
                Row row = userDO.getFirstRow("AaaContactInfo");
                clonedwoDO.addRow(row);
                if(old_dup_woDO != null){
                    old_dup_woDO.addRow(row);
                }
            }

            if (userDO != null && userDO.containsTable("DepartmentDefinition")) {
                Row row = userDO.getFirstRow("DepartmentDefinition");
                clonedwoDO.addRow(row);
                if(old_dup_woDO != null){
                    old_dup_woDO.addRow(row);
                }
            } else {
                Row deptDefRow = new Row("DepartmentDefinition");
                clonedwoDO.addRow(deptDefRow);
                if(old_dup_woDO != null){
                    old_dup_woDO.addRow(deptDefRow);
                }
            }
            try {
	            String result = ActionExecutionUtil.getInstance().invokeAutoActionExecutor(clonedwoDO,old_dup_woDO,woID,trigger,"request",null);

                // Only a "success" result, in any case, counts as integrated. An exception is
                // reported through notifySystemError and also yields false.
                if ("success".equalsIgnoreCase(result)) {
                    isIntegrated = true;
                }

            } catch (Exception e) {
                notifySystemError("Warning :While Invoking Script", e.getMessage());
            }
        }
        logger.log(Level.FINE,"isAutoIntegrated..." + isIntegrated);
        return isIntegrated;
    }

    public HashSet getActiveSubCategoryForCategory(Long categoryId) {
		HashSet values = new HashSet();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition")); //No I18N
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));//NO I18N
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),false,0));//NO I18N
		// A null or -1 category means no category filter, so all non-deleted subcategories are
		// returned.
		if(categoryId !=null && categoryId !=-1){
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId , 0)));//NO I18N
		}
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("SubCategoryDefinition")) { //NO I18N
				Iterator subIterator = dataObject.getRows("SubCategoryDefinition"); //NO I18N
				while (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();
					Long subID = (Long) subrow.get("SUBCATEGORYID"); //NO I18N
					values.add(subID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Errors are printed and whatever was gathered so far is returned. The set is never null.
		return values;
	}
	
	public HashSet getActiveItemForSubCategory(Long subcategoryId) {
		HashSet values = new HashSet();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition")); //No I18N
		sql.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));//NO I18N
		sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),false,0));//NO I18N
		// A null or -1 subcategory means no subcategory filter, so all non-deleted items are
		// returned.
		if(subcategoryId !=null && subcategoryId !=-1){
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId , 0)));//NO I18N
		}
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("ItemDefinition")) { //NO I18N
				Iterator subIterator = dataObject.getRows("ItemDefinition"); //NO I18N
				while (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();
					Long subID = (Long) subrow.get("ITEMID"); //NO I18N
					values.add(subID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Errors are printed and whatever was gathered so far is returned. The set is never null.
		return values;
	}

    /**
     * Only technicians get the real VIP flag. Every other user type gets false regardless of the
     * requester.
     */
    private void checkAndAddIsVip(Hashtable woHash, String key, Long requesterid) throws Exception {
        if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            ArrayList vipUserList = UserAdminUtil.getInstance().getVipUserList();
            if(vipUserList.contains(requesterid)) 
            {
                woHash.put(key, Boolean.TRUE);
            }
            else
            {
                woHash.put(key, Boolean.FALSE);
            }
        }
        else {
            woHash.put(key, false);
        }
    }

    /**
     * Throws when a request this one depends on is still open. The error code and the
     * CANNOT_CLOSE_REQUEST attribute let callers tell this refusal apart from other failures.
     */
    public void checkDependencyRequestsCompleted(Long requestID) throws Exception{
        boolean isDepReqClosed = RequestDependencyUtil.getInstance().isDependencyReqClosed(requestID);
        if(!isDepReqClosed){
            ResultObject resultObj  = new ResultObject();
            resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);

            ServiceDeskException cannotCompleteRequestExp = new ServiceDeskException("Request cannot be put to a Completed State as its dependsOn request in pending state");

            cannotCompleteRequestExp.setErrorCode(21010);
            cannotCompleteRequestExp.setResultObj(resultObj);
            throw cannotCompleteRequestExp;
        }
    }

    public void removeResolution(Long requestID){
        try{
            DataObject woDO = getInstance().getWorkOrderPersonality(requestID);
            removeResolutionFromDo(woDO,requestID);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Does nothing unless the passed data object already holds a RequestResolution row. The
     * resolver row is deleted only when the data object also holds one.
     */
    public void removeResolutionFromDo(DataObject woDO,Long requestID) throws Exception {

        String resolutionFromDO = null;
        if (woDO.containsTable("RequestResolution")) {
            // The old text is read before the delete so the history diff can record it as the
            // previous value, with an empty string as the new one.
            resolutionFromDO = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");

            Criteria resCrit = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), requestID, 0);
            ResourcesUtil.getInstance().delete(resCrit);

            if (woDO.containsTable("RequestResolver")) {
                Criteria resolverCrit = new Criteria(Column.getColumn("RequestResolver", "REQUESTID"), requestID, 0);
                ResourcesUtil.getInstance().delete(resolverCrit);
            }

            Long userID = HdServiceDeskUtil.getInstance().getUserId();
            DataObject history = getInstance().addWOHistory(userID, requestID, "RESOLUTION UPDATE");

            DataObject historyDiff = DataAccessUtil.getInstance().constructDataObject();
            // The diff row points at the HISTORYID of the entry just added, so addWOHistory has to
            // run first.
            Row historyDiffRow = getInstance().createHistoryDiffRow(history.getFirstValue("WorkOrderHistory", "HISTORYID"), "RESOLUTION", resolutionFromDO, "");
            historyDiff.addRow(historyDiffRow);

            ResourcesUtil.getInstance().add(historyDiff);

        }
    }


    public void resetYetToReplyCount(Long woId) throws Exception {
        UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
        Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woId,0);
        woUpdQuery.setCriteria(wosCriteria);
        // The count is cleared to null rather than 0. updateYetToReplyCount treats null as zero,
        // so the next increment gives 1.
        woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT",null);
        ResourcesUtil.getInstance().update(woUpdQuery);
    }

    /**
     * Only sets the column on the given query; the caller executes it. For example, 3 becomes 4
     * and null becomes 1.
     */
    public void updateYetToReplyCount(UpdateQuery woUpdQuery, Integer unRepliedCount) throws Exception{
        if(unRepliedCount!=null)
        {
            unRepliedCount=unRepliedCount+1;
        }
        else
        {
            unRepliedCount=1;
        }
        woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount);
    }
}
