package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil
{
    private  HdServiceDeskUtil sdUtil =null; 
    private static  Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	public void updateWorkorderStatus(Long parentWOID,Long userID ,Boolean reOpenValue)throws Exception
    {
        //In this method, the status of the request is checked and changed accordingly. In this case, the request status which can be changed in this place is reOpen.
		
		String globalReOpenOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption(); //No I18N
    	String onHoldOption = ServiceDeskUtil.getInstance().getOnholdOption(); //No I18N
    	String reopenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf(); //No I18N
		
    	// An empty DataObject means no such request, and the method then does nothing. Every row
    	// change below is held in parentWODO and saved only by the update call near the end, apart
    	// from history rows, which are added straight away.
    	DataObject parentWODO = getInstance().getWorkOrderPersonality(parentWOID,null);
		if(!parentWODO.isEmpty()){
			Row woRow = parentWODO.getFirstRow("WorkOrder");
	        Row wosRow = parentWODO.getRow("WorkOrderStates");
	       
	        // This is the status before any change. The CMDB block at the end compares it with the
	        // new status to detect a move from non-pending to pending.
	        Long statusID = (Long)wosRow.get("STATUSID");
			
			Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open"); //No I18N
        	Long resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved"); //No I18N
        	Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed"); //No I18N
        	boolean reopenStatus = false;
        	logger.log(Level.FINE, "Workorder StatusID in CheckRequestStatus is "+statusID);
        	// Every branch inherits this flag. It is saved with the other changes by the update
        	// call.
        	wosRow.set("ISREAD",Boolean.FALSE); //No I18N
        	logger.log(Level.FINE, "statusid is "+statusID);
        	HdServiceDeskUtil.getInstance().getStatusID("OnHold");
        	logger.log(Level.FINE, "varonHoldOption returns :::::::::::" + onHoldOption);
        	//This block is executed when the particular request is still in pending status.
        	/* Code added to notify tech as well, when user responds to a request which is on hold*/
			if(statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID))
        	{
        		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
				// A pending, clock-stopping status is put on hold again when onHoldOption is
				// exactly "false". Any other value skips this branch.
				if(statusID != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) && isPending && onHoldOption.equals("false"))
				{
        			getInstance().requestHoldOperation(parentWODO, "hold", null, statusID.toString());
        		}
        		else if(statusID != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) && isPending && onHoldOption.equals("true") && reOpenValue){
					getInstance().requestHoldOperation(parentWODO, "unhold", null, openID.toString());
					logger.log(Level.FINE, "sending mail to tech");        
					getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long) wosRow.get("OWNERID"), "RequestReOpened");
				}
        		parentWODO.updateRow(wosRow);
        		logger.log(Level.FINE, " parentWODO is "+parentWODO);
            }
        	//resolved requests could be reopened here.
			else if(statusID != null && (!HdServiceDeskUtil.getInstance().getIsPending(statusID)) && statusID.equals(resolvedID))
			{
				if(userID != null){
					DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
					// The REOPEN history row is added here only when a user is given. The other
					// reopen paths follow the same rule.
					Row hisRow = getInstance().createHistoryRow(parentWOID,userID , "REOPEN"); //No I18N
					historyDO.addRow(hisRow);
					ResourcesUtil.getInstance().add(historyDO);
				}
				wosRow.set("STATUSID", openID);
                                wosRow.set("REOPENED", Boolean.valueOf(true)); //No I18N
				reopenStatus = true;
				getInstance().requestHoldOperation(parentWODO, "unhold", null, openID.toString());
				getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long) wosRow.get("OWNERID"), "RequestReOpened");
                                // This is set after the notification call, so it is also saved by
                                // the updateRow that follows.
                                wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY"); //No I18N
				logger.log(Level.FINE,"wosRow "+wosRow);
				parentWODO.updateRow(wosRow);
				// Zeroing these times makes the reopened request count as never completed or
				// resolved.
				woRow.set("COMPLETEDTIME", new Long(0)); //No I18N
				woRow.set("TIMESPENTONREQ", new Long(0L)); //No I18N
				woRow.set("RESOLVEDTIME", new Long(0)); //No I18N
				parentWODO.updateRow(woRow);
			}
			//Closed requests could be reopened as per the global configuration.
			else if(statusID != null && ((!HdServiceDeskUtil.getInstance().getIsPending(statusID)) && statusID.equals(closedID))){
				logger.log(Level.FINE,"getGlobalReqReOpenOption returns :::::::::::" + globalReOpenOption);
				if(globalReOpenOption.equals("Always")){ //No I18N
                    wosRow.set("STATUSID", openID);
                    wosRow.set("REOPENED", Boolean.valueOf(true)); //No I18N
                    reopenStatus = true;
                    
                    // Unboxing makes a null DUEBYTIME throw here. -1 marks a request with no
                    // due-by time, so recalculation is skipped.
                    long oldDueByTime = (Long)woRow.get("DUEBYTIME");
                    Long slaid = (Long)woRow.get("SLAID");
                    if((slaid != null) && (oldDueByTime != -1))
                    {
	                    long completedTime = (Long)woRow.get("COMPLETEDTIME");
	                    Long siteID = (Long)woRow.get("SITEID");
	                    boolean isOD = (Boolean)wosRow.get("ISOVERDUE");
	                    boolean isServiceTemplate = ((Boolean)woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();
	                    logger.log(Level.FINE, "About to get the new due by time");
	                    long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
	                    logger.log(Level.INFO, "The newly calculated due by time is : "+newDueByTime);
	
	                    // Only a positive result replaces the due-by time. Zero or a negative
	                    // value keeps the old one.
	                    if(newDueByTime > 0)
	                    {
	                    	woRow.set("DUEBYTIME", Long.valueOf(newDueByTime));
	                    	parentWODO.updateRow(woRow);
	                    }
                    }
                    else
                    {
                    	logger.log(Level.INFO, "SLA and Due by time not applied to request. Not making new due by time calculations");
                    }
                    if(userID != null){
                    	DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                    	Row hisRow = getInstance().createHistoryRow(parentWOID,userID ,"REOPEN"); //No I18N
                    	historyDO.addRow(hisRow);
                    	ResourcesUtil.getInstance().add(historyDO);
                    }
                    logger.log(Level.FINE, "sending mail to tech");        
                    getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long) wosRow.get("OWNERID"), "RequestReOpened");					
                    woRow.set("COMPLETEDTIME", new Long(0)); //No I18N						
                    parentWODO.updateRow(woRow);
				}
				else if(globalReOpenOption.equals("Never")){ //No I18N
					//Nothing to Reopen here
					logger.log(Level.FINE,"Inside Never returns :::::::::::" + globalReOpenOption);
					// The request stays closed, but the owner is still told that the requester
					// responded.
					getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long) wosRow.get("OWNERID"), "RequesterUpdate");
				}				
				else if (globalReOpenOption.equals("TimePeriod")){ //No I18N
					logger.log(Level.FINE,"Inside TimePeriod returns :::::::::::" + globalReOpenOption);
					wosRow.set("STATUSID", openID);
					long coTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();
					long sysTime = (new Long(System.currentTimeMillis())).longValue();
					// Elapsed whole days, truncated at each division. For example, 36 hours after
					// completion gives 129600 s / 3600 = 36, then 36 / 24 = 1.
					long diffTime = (((sysTime/1000) - (coTime/1000))/60)/60/24 ;
					logger.log(Level.FINE, new StringBuilder().append("Completed Time").append(coTime).append(":::::::::").append("Sys Time").append(sysTime).append("::::::::::").append("Time Diff").append(diffTime).toString());
					logger.log(Level.FINE, "varreopendays"+reopenDays);
					// The comparison is inclusive, so with reopenDays "2" a request closed exactly
					// 2 whole days ago still reopens. reopenDays must parse as a number, or this
					// line throws NumberFormatException.
					if(statusID.equals(closedID) && (diffTime <= new Long(reopenDays).longValue()))
					{
						logger.log(Level.FINE, "Inside setThreadedRequestEntries MailProcessor.java - WorkOrderStates - ReOpen");
						wosRow.set("REOPENED", Boolean.valueOf(true));
						reopenStatus = true;
						
						long oldDueByTime = (Long)woRow.get("DUEBYTIME");
	                    Long slaid = (Long)woRow.get("SLAID");
						if(userID != null){
							DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
							Row hisRow = getInstance().createHistoryRow(parentWOID,userID ,"REOPEN"); //No I18N
							historyDO.addRow(hisRow);
							ResourcesUtil.getInstance().add(historyDO);
						}
						if((slaid != null) && (oldDueByTime != -1))
	                    {
		                    long completedTime = (Long)woRow.get("COMPLETEDTIME");
		                    Long siteID = (Long)woRow.get("SITEID");
		                    boolean isOD = (Boolean)wosRow.get("ISOVERDUE");
		                    boolean isServiceTemplate = ((Boolean)woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();
		                    logger.log(Level.FINE, "About to get the new due by time");
		                    long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
		                    logger.log(Level.FINE, "The newly calculated due by time is : "+newDueByTime);
		
		                    if(newDueByTime > 0)
		                    {
		                    	woRow.set("DUEBYTIME", Long.valueOf(newDueByTime));
		                    	parentWODO.updateRow(woRow);
		                    }
	                    }
	                    else
	                    {
	                    	logger.log(Level.FINE, "SLA and Due by time not applied to request. Not making new due by time calculations");
	                    }
						logger.log(Level.FINE, "sending mail to tech");	        
						getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long) wosRow.get("OWNERID"), "RequestReOpened");						
					}
					// This runs whether or not the time window allowed reopening.
					woRow.set("COMPLETEDTIME", new Long(0)); //No I18N						
					parentWODO.updateRow(woRow);
				}
				parentWODO.updateRow(wosRow);
			}
			else if(statusID != null && (!HdServiceDeskUtil.getInstance().getIsPending(statusID))){
				wosRow.set("STATUSID", openID); //No I18N
                wosRow.set("REOPENED", Boolean.valueOf(true)); //No I18N
				reopenStatus = true;
				
				long oldDueByTime = (Long)woRow.get("DUEBYTIME");
                Long slaid = (Long)woRow.get("SLAID");
                if((slaid != null) && (oldDueByTime != -1))
                {
                    long completedTime = (Long)woRow.get("COMPLETEDTIME");
                    Long siteID = (Long)woRow.get("SITEID");
                    boolean isOD = (Boolean)wosRow.get("ISOVERDUE");
                    boolean isServiceTemplate = ((Boolean)woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();
                    logger.log(Level.FINE, "About to get the new due by time.");
                    long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
                    logger.log(Level.FINE, "The newly calculated due by time is : "+newDueByTime);

                    if(newDueByTime > 0)
                    {
                    	woRow.set("DUEBYTIME", Long.valueOf(newDueByTime));
                    	parentWODO.updateRow(woRow);
                    }
                }
                else
                {
                	logger.log(Level.INFO, "SLA and Due by time not applied to request. Not making new due by time calculations");
                }
                logger.log(Level.FINE, "sending mail to tech");        
				getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long) wosRow.get("OWNERID"), "RequestReOpened");				
				parentWODO.updateRow(wosRow);
			}
			//Once reopened, FCR is set to false.
			((Boolean)wosRow.get("ISFCR")).booleanValue();
			// FCR is cleared only when one of the branches above actually reopened the request.
			// The history entry is recorded under the system user.
			if(reopenStatus)
			{
				wosRow.set("ISFCR",Boolean.valueOf(false));
				addFCRHistoryInfo(false, parentWOID, HdServiceDeskUtil.getInstance().getSystemUser());
			}

        	update(parentWODO);
        	//update the CMDB count for service as well as a CI if the request moved from a non-pending status back to a pending one.
        	if(sdUtil.isCMDBEnabled())
        	{
        		Long newStatusID = (Long)parentWODO.getRow("WorkOrderStates").get("STATUSID");
        		// Counts are incremented only when the status moves from non-pending to pending.
        		// Pending-to-pending changes from the hold branch add nothing.
        		if(!sdUtil.getIsPending(statusID) && sdUtil.getIsPending(newStatusID))
        		{
        			Long serviceID = (Long)parentWODO.getRow("WorkOrder").get("SERVICEID");
        			Long assetID = (Long)parentWODO.getRow("WorkOrder").get("CIID");       	
        			if(serviceID != null)
        			{
        				HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service"); //No I18N
        			}
        			if(assetID != null)
        			{
                                    // CIID only gates this call. Every CI associated with the
                                    // request is counted, not just CIID.
                                    HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(parentWODO), "Request"); //No I18N
        			}
        		} 
        	}
		}
    }
	/**
	 * Create and copy add to the service and CI request counts only when the new status is
	 * pending. Close always subtracts. Any other operation string changes nothing.
	 */
	public void updateCMDB(String operation, DataObject woDO)throws Exception{
		if(sdUtil.isCMDBEnabled()){
			Row woRow = woDO.getRow("WorkOrder");
			Row wosRow = woDO.getRow("WorkOrderStates");
			Long serviceID = (Long)woRow.get("SERVICEID");
			Long ciID = (Long)woRow.get("CIID");
			Long statusID = (Long) wosRow.get("STATUSID");
			Long woID = (Long)woRow.get("WORKORDERID");
                        new ArrayList();
			
			if(operation.equals("CreateRequest") || operation.equals("CopyRequest")){
				
				if((serviceID != null || ciID != null) && sdUtil.getIsPending(statusID)){
					if(serviceID != null)
					{
						HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service"); //No I18N
					}
					if(ciID != null)
					{
                                            HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO),"Request");
					}
				}		
			}
			else if(operation.equals("CloseRequest")){
				if(serviceID != null || ciID != null)
				{
					if(serviceID != null)
					{
						HdCMDBUtil.getInstance().decrementCount(serviceID,"Request","service"); //No I18N
					}
					if(ciID != null)
					{
                                            HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO),"Request");
					}		
				}				
			}
		}
	}
        /**
         * Both null counts as unchanged, exactly one null counts as changed, and two values are
         * compared with equals. Comparing with == would test Long identity, not value.
         */
        public boolean isFieldChanged(Long oldId, Long newId) {
		boolean isFieldChanged = false;
		if (oldId != null && newId != null) {
			if (!oldId.equals(newId)) {
				isFieldChanged = true;
			}
		}
		else if ((oldId == null && newId != null) || (oldId != null && newId == null)) {
			isFieldChanged = true;
		}
		return isFieldChanged;
	}

	/**
	 * On failure the attribute is not set and false is returned, so the caller must check the
	 * result before reading costCVModel.
	 */
	public boolean setReqWorkLog(Long woID, HttpServletRequest request) throws Exception
	{
		CVTableModelImpl cm;
		try {
			cm = (CVTableModelImpl)WorkLogUtil.getInstance().getRequestCostCVModel(woID.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while fetching worklog for "+woID); //No I18N
			e.printStackTrace();
			return false;
		}
		request.setAttribute("costCVModel", cm);
		return true;
	}

	public Vector getDrafts(Long woID) throws Exception
        {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
		sql.addSelectColumn(Column.getColumn(null,"*"));
	    // False requests descending order, so the most recently updated drafts come first.
	    sql.addSortColumn(new SortColumn(Column.getColumn("Drafts","LASTUPDATEDTIME"), false));	
		// Both joins are inner, so a draft without a matching user or Drafts row is left out of
		// the result.
		Join userJoin = new Join("Drafts_Notification","AaaUser",new String[] {"USERID"},new String[] {"USER_ID"},Join.INNER_JOIN);
		Join draftJoin = new Join("Drafts_Notification","Drafts",new String[] {"DRAFTID"},new String[] {"DRAFTID"},Join.INNER_JOIN);
		
		sql.addJoin(userJoin);
		sql.addJoin(draftJoin);
		Criteria crit = new Criteria(Column.getColumn("Drafts_Notification","WORKORDERID"),woID,QueryConstants.EQUAL);
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dataObject.getRows("Drafts_Notification");
        Vector v = new Vector();
		if(iter != null)
		{
            SimpleDateFormat dateFormatter 
                     = new SimpleDateFormat("d MMM yyyy,HH:mm"  , Locale.US); 
			while(iter.hasNext()) {
                Hashtable h	= new Hashtable();
				Row row = (Row)iter.next();
                String draftID = row.get("DRAFTID").toString();
				Long user_id = (Long)row.get("USERID");
				Row draftsRow = new Row("Drafts");
				draftsRow.set("DRAFTID",new Long (draftID));
				// The inner join guarantees a match here. Without one, draftsRow would stay a bare
				// key row with no LASTUPDATEDTIME.
				Iterator draftItr = (dataObject.getRows("Drafts", draftsRow));
				if (draftItr.hasNext()) {
					draftsRow = (Row)draftItr.next();
				}
				long updateTime = Long.parseLong((draftsRow.get("LASTUPDATEDTIME")).toString());
				dateFormatter.format(updateTime);
				Row aaaRow = new Row("AaaUser");
				aaaRow.set("USER_ID", user_id); //No I18N
				Iterator aaaItr = (dataObject.getRows("AaaUser", aaaRow));
				if (aaaItr.hasNext()) {
					aaaRow = (Row)aaaItr.next();
				}                
                String userName = (aaaRow.get("FIRST_NAME")).toString();
                h.put("DRAFTID",draftID);
                h.put("USERNAME",userName);
				h.put("USERID",user_id);
                // The raw epoch milliseconds are stored, not a formatted string.
                h.put("LASTUPDATEDTIME",updateTime);
                v.add(h);
            }
        }
        return v;
    }

	/**
	 * The ids are gathered first so that one IN update sets the column to false on every listed
	 * request.
	 */
	public void detachMappedIncidents(Iterator woIdList,String columnName)throws Exception{
		ArrayList woArrayList=new ArrayList();
		while(woIdList.hasNext()){
			Row r=(Row)woIdList.next();
			// Going through toString accepts any numeric WORKORDERID type whose text parses as a
			// long.
			long workorderid = ((new Long(r.get("WORKORDERID").toString())).longValue());
			woArrayList.add(workorderid);
		}
		updateWorkOrder_MappedFields(columnName,false,woArrayList);
	}

	/**
	 * This sets one boolean column on a single request. columnName is passed straight to the
	 * update, so it must be a real WorkOrder column.
	 */
	public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability,long workorderid)throws Exception{
		UpdateQueryImpl mappedFieldUpdateQuery= new UpdateQueryImpl("WorkOrder");
		Criteria woIdCriteria =new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),workorderid,QueryConstants.EQUAL);
		mappedFieldUpdateQuery.setCriteria(woIdCriteria);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}

	public DataObject getDataObjectForTable(String tableName, String columnName, String search) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),search,QueryConstants.EQUAL);
		DataObject dataObject=DataAccessUtil.getInstance().get(tableName, criteria);
		return dataObject;
	}

	public void updateWorkOrder_MappedFields(String columnName, int intStatus,long workorderid)throws Exception{
		UpdateQueryImpl mappedFieldUpdateQuery= new UpdateQueryImpl("WorkOrder");
		Criteria woIdCriteria =new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),workorderid,QueryConstants.EQUAL);
		mappedFieldUpdateQuery.setCriteria(woIdCriteria);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, intStatus);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}

	/**
	 * This is the batch form of the boolean update and matches every id in the list with a single
	 * IN criterion.
	 */
	public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability,ArrayList workorderid)throws Exception{
		UpdateQueryImpl mappedFieldUpdateQuery= new UpdateQueryImpl("WorkOrder");
		Criteria woIdCriteria =new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),workorderid.toArray(),QueryConstants.IN);
		mappedFieldUpdateQuery.setCriteria(woIdCriteria);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}

    /**
     * Each constant's string must equal a GlobalConfig PARAMETER under TECH_LAST_UPDATE. Renaming
     * the string silently turns the stamp off for that action.
     */
    public static enum WOAction {
        TECH_EDIT("TECH_EDIT"),
        TECH_MERGE("TECH_MERGE"),
        TECH_REPLY("TECH_REPLY"),
        TECH_NOTES("TECH_NOTES"),
        TECH_WORKLOG("TECH_WORKLOG")
        ;
        private String gcActionStr;
        private WOAction(String actionStrArg) {
            gcActionStr = actionStrArg;
        }
        public String toString() {
            return gcActionStr;
        }
    };

    /**
     * Sets LAST_TECH_UPDATE in the WorkOrderStates rows of the passed WorkOrder DataObject,
     * if the GlobalConfig entry for the given action under TECH_LAST_UPDATE is enabled.
     * @param workOrderDO the work order DataObject to modify
     * @param action the technician action being performed
     * @return true if any WorkOrderStates row was modified
     * @throws Exception
     */
    public boolean setLastUpdateTimeInDO(DataObject workOrderDO, WOAction action) throws Exception {
        boolean isModified = false;
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECH_LAST_UPDATE", QueryConstants.EQUAL);
        Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), action.toString(), QueryConstants.EQUAL);
        // The setting counts as enabled only when PARAMVALUE is the exact string "true".
        Criteria pValueCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", QueryConstants.EQUAL);

        Criteria criteria = catCriteria.and(paramCriteria.and(pValueCriteria));

        Row gcRow = globalConfigDO.getRow("GlobalConfig", criteria);

        // Only the passed DataObject is changed here. The caller must still persist it.
        if(gcRow != null){
            Iterator rowItr = workOrderDO.getRows("WorkOrderStates");
            while(rowItr.hasNext()){
                Row woStates = (Row)rowItr.next();
                // Each row gets its own current time, so several rows may differ by a few
                // milliseconds.
                long curTime = System.currentTimeMillis();
                woStates.set("LAST_TECH_UPDATE", curTime); //No I18N
                workOrderDO.updateRow(woStates);
                isModified = true;
            }
        }
        else{
            logger.log(Level.INFO, "LUT Not set due to Global Config Data for Action ::: {0}", action.toString());
        }
        // This returns false both when the setting is off and when the DataObject has no
        // WorkOrderStates rows.
        return isModified;
    }

}
