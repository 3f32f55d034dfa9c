package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil
{
    private HdServiceDeskUtil sdUtil = null; 
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Hands the notification to the job queue when the scheduler is running, so the caller does
     * not wait for delivery. Otherwise it loads the request and sends inline on this thread.
     */
    private void sendBRNotificationForWO(Long woId, Long ruleID, String notifType, String mode, String contentType) throws Exception
    {
	        if(JobScheduler.isJobSchedulerRunning())
	        {
	        	JSONObject jobInputJson = new JSONObject();
	    		jobInputJson.put("ENTITY_NAME", "WORKORDER");
	    		jobInputJson.put("ENTITY_ID", woId);
	    		jobInputJson.put("BR_ID", ruleID);
	    		jobInputJson.put("NOTIFY_TYPE", notifType);
	    		jobInputJson.put("NOTIFY_MODE", mode);
	    		jobInputJson.put("NOTIFY_CONTENT_TYPE", contentType);
	    		jobInputJson.put("NOTIFY_FROM", "WORKORDERUTIL-BR");
	    		JobInput jobInput = new JobInput(jobInputJson);
	    		JobQueue.addOneTimeJobToQueue(jobInput, new JobInputObjectStore(), JobExecutorEnum.MAIL_NOTIFICATION_JOB);		
	        }
	        else
	        {
	        	DataObject woObject = getRequestNotificationDO(woId, null, null);
	    		sendBRNotificationForWO(woObject, ruleID, notifType, mode, contentType);
	        }
    }
    
    /**
     * Sends one mail or SMS for a business rule to the users behind the notification's escalate-to
     * ID. Every exception is caught and logged, so callers never see a failure. notified only
     * feeds the final log line.
     */
    public void sendBRNotificationForWO(DataObject woObject, Long ruleID, String notifType, String mode, String contentType)
    {
    	boolean notified = false;
	
    	try 
    	{
    		DataObject notifContentDO = NotificationUtil.getInstance().getNotificationDetails(notifType);
    		if(notifContentDO != null)
    		{
    			Long woID =(Long) woObject.getFirstValue("WorkOrder", "WORKORDERID");
    			logger.log(Level.FINE, "Notification " + notifType + " enabled for BR " + ruleID + ". About to send notification for WO");
    			Long escToID = (Long)notifContentDO.getFirstValue("NotificationContent", "ESCALATETOID");
    			
    			if(escToID != null)
    			{
    				String title = (String)notifContentDO.getFirstValue("NotificationContent", "SUBJECT");
    	    		String desc = (String)notifContentDO.getFirstValue("NotificationContent", "CONTENT");
    	    		
    	    		// The rule row goes into the caller's woObject so the placeholder replacement
    	    		// below can read rule columns. The caller's DataObject keeps that row
    	    		// afterwards.
    	    		Row ruleRow = this.getRuleRow(ruleID);
    	    		if(ruleRow != null)
    	    		{
        	    		woObject.addRow(ruleRow);
    	    		}
    	    		
    	    		title = NotificationUtil.getInstance().replaceNotificationString(title, woObject);
    				desc = NotificationUtil.getInstance().replaceNotificationString(desc, woObject);

    				Hashtable userInfoHash = NotificationFactory.getInstance().getUsersToNofity(escToID, mode);
    				logger.log(Level.FINE," getNotifyUsers " + userInfoHash);
    				// Joins the users' addresses with commas, in hashtable enumeration order. With
    				// no users, toAddress stays null and is still passed to the send call.
    				Enumeration en = userInfoHash.keys();
    				String toAddress = null;
    	    	
    				// Here, we dont need the user ID. so using the mail address as to address
    				while(en.hasMoreElements())
    				{
    					Long temp = (Long)en.nextElement();
    					if(toAddress != null)
    						toAddress = toAddress + "," + (String)userInfoHash.get(temp);
    					else
    						toAddress = (String)userInfoHash.get(temp);
    				}
    	    	
    				String messageID;
    				// Only the exact, case-sensitive "SMS" sends a text; every other mode sends
    				// mail. A null mode throws and lands in the catch.
    				if(!mode.equals("SMS"))
    				{
    					messageID =NotificationFactory.getInstance().sendMailNotification(toAddress, title, desc,null,contentType); //mail notification
    				}
    				else
    				{
    					Long userID = HdServiceDeskUtil.getInstance().getUserId();
    					messageID = NotificationFactory.getInstance().sendSMSNotification("BR", ruleID, toAddress, title, desc, userID);
    				}
    				// Set as soon as the send call returns, even if it returned a null message ID.
    				notified = true;
    	    	
    				logger.log(Level.FINE, "Notification sent for BR " + notifType + " Message ID " + messageID);

    				// Updating the notification table with details about the notification sent
    				if(messageID != null)
    				{
    					// Only the last user ID from the enumeration is recorded, together with
    					// the full comma-joined address list. Nothing is recorded when messageID
    					// is null or no users were found.
    					Long tempUserID = null;
    					Enumeration enu = userInfoHash.keys();
    					while(enu.hasMoreElements())
    					{
    						tempUserID = (Long)enu.nextElement();
    					}
    					if(tempUserID != null)
    					{
    						Long notificationID = NotificationFactory.getInstance().populateNotificationTable(tempUserID, 
    																															null, 
    																															title, 
    																															desc, 
    																															notifType, 
    																															messageID, 
    																															toAddress, 
    																															null, 
    																															null, 
    																															null, 
    																															"Request");

    						sdUtil.populateNotifyWO(notificationID, woID, notifType, false);
    						logger.log(Level.FINE, "Notification tables updated for BR " + notifType + " notification");
    					}
    				}
    			}
    			else
    			{
    				logger.log(Level.SEVERE, "Unable to get Escalation IDs for " + notifType + ". Unable to send notification for WO");
    			}
    		}
    		else
    		{
    			logger.log(Level.SEVERE, "Unable to get NotificationDO for " + notifType + ". Unable to send notification for WO");
    		}
    	}
    	catch(Exception e) 
    	{
    		logger.log(Level.SEVERE, "Exception when trying to send BR notification for notification - " + notifType, e);
			e.printStackTrace();
			notified = false;
		}
		
		logger.log(Level.FINE, mode + " Notification result for BR " + ruleID + " is " + notified);
    }

    /**
     * Applies a business rule's work-order-state values to the request. A rule value only reaches
     * fields that appear in the request template's field set. With overrideWOValues true, non-null
     * rule values replace current ones; otherwise they only fill fields that are still null. Any
     * exception is logged and ends the method, and fields already set stay set.
     */
    public void updateActionValues(DataObject woDO, Row ruleWOS, Row wosRow, Row woRow, Boolean overrideWOValues)
    {
        try {
            Long statusID = (Long)ruleWOS.get("STATUSID");
            Long categoryID = (Long)ruleWOS.get("CATEGORYID");
            Long subcategoryID = (Long)ruleWOS.get("SUBCATEGORYID");
            Long itemcategoryID = (Long)ruleWOS.get("ITEMID");
            Long priorityID = (Long)ruleWOS.get("PRIORITYID");
            Long urgencyID = (Long)ruleWOS.get("URGENCYID");
            Long impactID = (Long)ruleWOS.get("IMPACTID");
            Long requestTypeID = (Long)ruleWOS.get("REQUESTTYPEID");
            Long levelID = (Long)ruleWOS.get("LEVELID");
            Long queueID = (Long)ruleWOS.get("QUEUEID");
            Long techID = (Long)ruleWOS.get("TECHNICIANID");
            Long serviceID = (Long)ruleWOS.get("SERVICEID");
            Long templateID  = (Long)ruleWOS.get("TEMPLATEID");
            // A rule that points at a deleted template behaves as if it named none.
            if(templateID != null && WOTemplateUtil.getInstance().isTemplateDeleted(templateID)){
            	templateID = null; 
            }
            Long reqTemplateID = (Long)woRow.get("TEMPLATEID");
            Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
            
            // The rule's template is adopted only when the request is not from a catalog template
            // and still uses the default template. A null IS_CATALOG_TEMPLATE or TEMPLATEID throws
            // here.
            if(!isCatalogTemplate && templateID !=null){
            	boolean isDefaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID().toString().equals(reqTemplateID.toString());
            	if(isDefaultTemplateId){
            		reqTemplateID = templateID;
            		if(!overrideWOValues){             			
            			applyRequestDefaultValues(woDO, templateID.toString());
            		}else{
            			WorkOrderOperationUtil.getInstance().setNewTemplateDefValuesInDO(woDO,reqTemplateID.toString());
            		}
            		
            		// Re-read both rows from woDO after the template defaults are applied, so the
            		// sets below go to the rows woDO now holds, not the ones passed in.
            		woRow = woDO.getRow("WorkOrder");
            		wosRow = woDO.getRow("WorkOrderStates");
            		woRow.set("TEMPLATEID",templateID);
            	}
            }
            // reqTemplateID may now be the rule's template, so the field set comes from the newly
            // adopted template.
            String ReqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
            Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(ReqTemplateName);
            logger.log(Level.FINE, "templateFieldSet : "+templateFieldSet);           
            if(overrideWOValues)
            {
                logger.log(Level.FINE, "Override workorder values is SET. Overriding with business rule values");
                if(templateFieldSet.contains("status")){
	                if(statusID!=null){
		                //special logic for status completed and closed
		                //for calculating resolved time and timespentonreq
		
		                long createdTime = ((Long)woRow.get("CREATEDTIME")).longValue();
		                long compTime = System.currentTimeMillis();
		                long timeSpentOnReq = 0;
		                Long siteId = (Long)woRow.get("SITEID");
		                //for checking pending
		                Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");
		                Long completedTime = (Long)woRow.get("COMPLETEDTIME");
		              
		                // A non-pending status marks the request resolved now, but only the first
		                // time, while RESOLVEDTIME is still 0. COMPLETEDTIME is also set, only if
		                // the status does not stop the clock and it is still 0.
		                if(!sdUtil.getIsPending(new Long(statusID.longValue())) && resolvedTime.longValue()==0){
		                    woRow.set("RESOLVEDTIME",new Long(compTime));
		                    if (!sdUtil.getStatusStopClock(new Long(statusID.longValue())) && completedTime.longValue()==0) {
                    			woRow.set("COMPLETEDTIME",new Long(compTime));
                    		}
		                    Long timeSpent=(Long)woRow.get("TIMESPENTONREQ");
		                    // Time spent is computed once, from creation to now. If that
		                    // calculation throws, 0 is stored.
		                    if(timeSpent.longValue()==0){
		                        Long slaID = (Long)woRow.get("SLAID");
		                        try {
		                            Long requestID       = (Long)woRow.get("WORKORDERID");
		                            timeSpentOnReq =  getInstance().getTimeSpentOnReq(createdTime,compTime, requestID, siteId, slaID);
		                        } catch (Exception ex) {
		                            timeSpentOnReq=0;
		                        }
		                        logger.log(Level.FINE, "timeSpentOnReq "+timeSpentOnReq);
		                        woRow.set("TIMESPENTONREQ",new Long(timeSpentOnReq));
		                    }
		                }
		                // The status is applied whether or not the timestamps above changed.
		                wosRow.set("STATUSID",statusID);
	                }
                }
                if(templateFieldSet.contains("category")){
	                if(categoryID != null) {
		                wosRow.set("CATEGORYID",categoryID);
	                }
                }
                if(templateFieldSet.contains("subcategory")){
                    if(subcategoryID != null) {
                        // Reads category back from the row so a category the rule just set counts.
                        // This is why category is handled before subcategory, and subcategory
                        // before item.
                        categoryID = (Long)wosRow.get("CATEGORYID");
                        // The subcategory is kept only if it belongs to the category; otherwise
                        // the old value stays.
                        if(categoryID != null && checkParent(categoryID, subcategoryID))
                            wosRow.set("SUBCATEGORYID",subcategoryID);
                    }
                }
                if(templateFieldSet.contains("item")){
	                if(itemcategoryID != null) {
	                    categoryID = (Long)wosRow.get("CATEGORYID");
	                    subcategoryID = (Long)wosRow.get("SUBCATEGORYID");
	                    if(categoryID != null && subcategoryID != null && checkParent(categoryID,subcategoryID,itemcategoryID))
	                        wosRow.set("ITEMID",itemcategoryID);
	                }
                }
                if(templateFieldSet.contains("priority")){
	                if(priorityID != null) {
	                    wosRow.set("PRIORITYID",priorityID);
	                }
                }
                if(templateFieldSet.contains("level")){
	                if(levelID != null) {
	                    wosRow.set("LEVELID",levelID);
	                }
                }
                if(templateFieldSet.contains("urgency")){
                    if(urgencyID != null) {
                        wosRow.set("URGENCYID",urgencyID);
                    }
                }
                if(templateFieldSet.contains("impact")){
                    if(impactID != null) {
                        wosRow.set("IMPACTID",impactID);
                    }
                }
                if(templateFieldSet.contains("requestType") || templateFieldSet.contains("requesttype")){
	                if(requestTypeID != null) {
	                    wosRow.set("REQUESTTYPEID",requestTypeID);
	                }
                }
                //so that while copying it is taken into account
                if(templateFieldSet.contains("service")){
                    if(serviceID != null){
                        woRow.set("SERVICEID",serviceID);
                    }
                }
                // Decides queue and technician. A rule technician is always applied. A rule queue
                // given together with a technician is applied only if that technician is in the
                // queue. A rule queue given alone is checked against the current owner, or applied
                // unchecked when there is no owner. If both are null, nothing changes.
                Long oldTechId = (Long)wosRow.get("OWNERID");
                boolean setQueue=false;
                boolean setTech=false;
                //checking for previous technician
                if(oldTechId!=null){
                    //check new technician and queue matching
                    if(queueID != null && techID!=null){
                        setQueue=checkQueueTech(queueID, techID);
                        setTech=true;
                    }else if(queueID!=null && techID==null){
                        //check the old ones
                        if(checkQueueTech(queueID, oldTechId)){
                            setQueue=true;
                        }else{
                            //In MSP.. if queue doesnt have the group-tech.. change both
                           if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                               setQueue=true;
                               setTech=true;
                           }
                        }
                    }else if(queueID==null && techID!=null){
                        //set only the technician as queue is not specified. so no check
                        setTech=true;
                    }
                }//no previous technician
                else if(queueID!=null && techID==null){
                    //set only queue and old technician is null; no check here
                    setQueue=true;
                }else if(queueID==null && techID!=null ){
                    //old parameters are null, so set only the technician
                       setTech=true;
                }else if(queueID!=null && techID!=null){
                    setQueue=checkQueueTech(queueID, techID);
                    setTech=true;
                }
                
                //Setting the queue
                if(templateFieldSet.contains("group")){
	                if(setQueue){
	                    // Updates the request's existing WorkOrder_Queue row if woDO has one.
	                    // Otherwise it adds a new, non-escalated row stamped with the current
	                    // time.
	                    Criteria woQCrit = new Criteria(new Column("WorkOrder_Queue","WORKORDERID"),wosRow.get("WORKORDERID"),QueryConstants.EQUAL);
	                    Row woQRow = woDO.getRow("WorkOrder_Queue",woQCrit);
	                    if(woQRow!=null){
	                        woQRow.set("QUEUEID",queueID);
	                        woDO.updateRow(woQRow);
	                    }else{
	                        Row tempwoqRow = new Row("WorkOrder_Queue");
	                        tempwoqRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
	                        tempwoqRow.set("QUEUEID",queueID);
	                        tempwoqRow.set("CREATEDTIME",new Long(System.currentTimeMillis()));
	                        tempwoqRow.set("ISESCALATED",new Boolean(false));
	                        woDO.addRow(tempwoqRow);
	                    }
	                }
                }
                //setting the owner id as we are getting the technician id
                if(templateFieldSet.contains("technician")){
                	if(setTech){
	                    // ASSIGNEDTIME is reset to now whenever the owner is set, even to the same
	                    // technician.
	                    wosRow.set("OWNERID",techID);
	                    wosRow.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
	                }
                }
            }
            else
            {
            	logger.log(Level.FINE, "Override workorder values is NOT SET. Not overriding with business rule values");            		
                if(templateFieldSet.contains("status")){
	                // Fill-only mode: each rule value is written only while the field is null,
	                // keeping the same category, subcategory, item order.
	                if(statusID!=null && wosRow.get("STATUSID")==null) {
	                    wosRow.set("STATUSID",statusID);
	                }
                }
                if(templateFieldSet.contains("category")){
	                if(categoryID != null && wosRow.get("CATEGORYID")==null) {
	                    wosRow.set("CATEGORYID",categoryID);
	                }
                }
                if(templateFieldSet.contains("subcategory")){
	                if(subcategoryID != null && wosRow.get("SUBCATEGORYID")==null) {
	                    categoryID = (Long)wosRow.get("CATEGORYID");
	                    if(categoryID != null && checkParent(categoryID, subcategoryID))
	                        wosRow.set("SUBCATEGORYID",subcategoryID);
	                }
                }
                if(templateFieldSet.contains("item")){
	                if(itemcategoryID != null && wosRow.get("ITEMID")==null) {
	                    categoryID = (Long)wosRow.get("CATEGORYID");
	                    subcategoryID = (Long)wosRow.get("SUBCATEGORYID");
	                    if(categoryID != null && subcategoryID != null && checkParent(categoryID,subcategoryID,itemcategoryID))
	                        wosRow.set("ITEMID",itemcategoryID);
	                }
                }
                if(templateFieldSet.contains("priority")){
	                if(priorityID != null && wosRow.get("PRIORITYID")==null) {
	                    wosRow.set("PRIORITYID",priorityID);
	                }
                }
                if(templateFieldSet.contains("level")){
	                if(levelID != null && wosRow.get("LEVELID")==null) {
	                    wosRow.set("LEVELID",levelID);
	                }
                }
                if(templateFieldSet.contains("urgency")){
	                if(urgencyID != null && wosRow.get("URGENCYID")==null) {
	                    wosRow.set("URGENCYID",urgencyID);
	                }
                }
                if(templateFieldSet.contains("impact")){
	                if(impactID != null && wosRow.get("IMPACTID")==null) {
	                    wosRow.set("IMPACTID",impactID);
	                }
                }
                if(templateFieldSet.contains("requestType") || templateFieldSet.contains("requesttype")){
	                if(requestTypeID != null && wosRow.get("REQUESTTYPEID")==null) {
	                    wosRow.set("REQUESTTYPEID",requestTypeID);
	                }
                }
                //so that while copying it is taken into account
                if(templateFieldSet.contains("service")){
	                if(serviceID != null && woRow.get("SERVICEID")==null){
	                    woRow.set("SERVICEID",serviceID);
	                }
                }
                boolean setQueue=false;
                boolean setTech=false;
                // In fill-only mode, nothing is reassigned when both a queue and an owner exist.
                // With only a queue, the rule technician is set if that technician is a member of
                // the queue. With only an owner, the rule queue is set if the owner is a member of
                // it. checkQueueTech returns false for a null argument, so a missing rule value
                // blocks these cases.
                Long oldTechId = (Long)wosRow.get("OWNERID");
                Long oldQueueId = null;
                try{
                    // A failure reading the queue is logged and treated as no queue.
                    if(woDO.containsTable("WorkOrder_Queue")){
                        oldQueueId = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
                    }
                }catch(Exception e){
                    logger.log(Level.SEVERE," Exception while trying to get workorder_queue from the given workorder");
                }        
                //checking for the previous assign
                if(oldQueueId!=null && oldTechId!= null){
                    setTech=false;
                    setQueue=false;
                }else if(oldQueueId!=null && oldTechId==null){
                    //checking queue tech
                    setTech=checkQueueTech(oldQueueId,techID);
                }else if(oldQueueId==null && oldTechId!=null){
                    //checking assign to technician
                    setQueue=checkQueueTech(queueID,oldTechId);
                }else if(queueID!=null && techID==null){
                    setQueue=true;
                }else if(queueID==null && techID!=null){
                    setTech=true;
                }else if(queueID != null && techID != null) {
                    setQueue=checkQueueTech(queueID, techID);
                    setTech=true;
                }
                
                //setting queue and technician if we get the details
                if(templateFieldSet.contains("group")){
	                // setQueue can only be true here when no queue value was read, so a new row is
	                // added instead of updating one.
	                if(setQueue) {
	                    Row woqRow = new Row("WorkOrder_Queue");
	                    woqRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
	                    woqRow.set("QUEUEID",queueID);
	                    woqRow.set("CREATEDTIME",new Long(System.currentTimeMillis()));
	                    woqRow.set("ISESCALATED",new Boolean(false));
	                    woDO.addRow(woqRow);
	                }
                }
                //setting the owner id as we are getting the technician id
                if(templateFieldSet.contains("technician")){
	                if(setTech){
	                    wosRow.set("OWNERID",techID);
	                    wosRow.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
	                }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " UpdateActionValues - Exception while trying to apply business rule on the request. ", e);
        }
    }
    
    /**
     * True only if the item belongs to the subcategory and the subcategory to the category, since
     * the inner joins drop any unlinked row. Query errors return false.
     */
    private boolean checkParent(Long cat_id, Long subcat_id, Long item_id)
    {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            String[] joinCol11={"CATEGORYID"};
            String[] joinCol12={"CATEGORYID"};
            Join join1 = new Join("CategoryDefinition", "SubCategoryDefinition",joinCol11, joinCol12,Join.INNER_JOIN);
            sqi.addJoin(join1);
    
            String[] joinCol21={"SUBCATEGORYID"};
            String[] joinCol22={"SUBCATEGORYID"};
            Join join2 = new Join("SubCategoryDefinition", "ItemDefinition", joinCol21, joinCol22,Join.INNER_JOIN);
            sqi.addJoin(join2);
            
            Criteria criteria=new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"),cat_id,QueryConstants.EQUAL);
            criteria=criteria.and(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),subcat_id,QueryConstants.EQUAL);
            criteria=criteria.and(Column.getColumn("ItemDefinition","ITEMID"),item_id,QueryConstants.EQUAL);
            sqi.setCriteria(criteria);
            sqi.addSelectColumn(Column.getColumn("CategoryDefinition","*"));
            sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","*"));
            sqi.addSelectColumn(Column.getColumn("ItemDefinition","*"));
            
            logger.log(Level.FINE, "ITEMCATEGORYQUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi));
            DataObject dObj=DataAccessUtil.getInstance().get(sqi);
            if(!dObj.containsTable("CategoryDefinition")){
                return false;
            }
            Iterator rows = dObj.getRows("CategoryDefinition");
            if(!rows.hasNext()){
                return false;
            }
            Row row = (Row)rows.next();
            // cat_id is reused only for the null check. Reassigning the parameter does not reach
            // the caller.
            cat_id = (Long)row.get("CATEGORYID");
            if(cat_id==null){
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to check the parent category. ", e);
            return false;
        }
        return true;
    }
    
    
    /**
     * True only if the subcategory belongs to the category. Query errors return false.
     */
    private boolean checkParent(Long cat_id, Long subcat_id)
    {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            String[] joinCol11={"CATEGORYID"};
            String[] joinCol12={"CATEGORYID"};
            Join join1 = new Join("CategoryDefinition", "SubCategoryDefinition",joinCol11, joinCol12,Join.INNER_JOIN);
            sqi.addJoin(join1);
    
            Criteria criteria=new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"),cat_id,QueryConstants.EQUAL);
            criteria=criteria.and(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),subcat_id,QueryConstants.EQUAL);
            sqi.setCriteria(criteria);
            sqi.addSelectColumn(Column.getColumn("CategoryDefinition","*"));
            sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","*"));
            
            logger.log(Level.FINE, "SUBCATEGORYQUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi));
            DataObject dObj=DataAccessUtil.getInstance().get(sqi);
            if(!dObj.containsTable("CategoryDefinition")){
                return false;
            }
    
            Iterator rows = dObj.getRows("CategoryDefinition");
            if(!rows.hasNext()){
                return false;
            }
            Row row = (Row)rows.next();
            cat_id = (Long)row.get("CATEGORYID");
            if(cat_id==null){
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to check the parent category. ", e);
            return false;
        }
        return true;
    }
    
    /**
     * True only when a Queue_Technician row links the two IDs. A null ID or a query error gives
     * false, and the exception is logged without its stack trace.
     */
    public boolean checkQueueTech(Long queueID, Long techID){
        boolean check=false;
        try {
            
            if(techID!=null && queueID!=null){
                Criteria criteria=new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID,QueryConstants.EQUAL);
                criteria=criteria.and(new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),techID,QueryConstants.EQUAL));
                DataObject dObj=DataAccessUtil.getInstance().get("Queue_Technician",criteria);
                if(dObj.containsTable("Queue_Technician")){
                    check=true;
                }
            }
        
        } catch (Exception e) {
            logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
        }
        return check;
    
    }
    
}
