package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * This returns ownerID unchanged when there is no unavailability data, no leave on the due
     * date, or no leave for this owner. Otherwise it returns the backup of the first matching row.
     * duebytime must not be null.
     */
    public Long getBackupTechnician (Long duebytime, Long ownerID) throws Exception {
        Long backupTechId = ownerID;
        DataObject backupDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!backupDO.isEmpty()) {
            // The day boundary uses the JVM's default time zone. A LEAVEDATE only matches if it
            // was stored as midnight in that same zone.
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(duebytime);
            int date = gcal.get(Calendar.DATE);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            gcal.set(year, month, date, 0, 0, 0);
            long formatedduebytime = gcal.getTimeInMillis();
            // gcal.set leaves the millisecond field of the original due time in place, so this
            // drops it. For example, midnight plus 437 ms becomes exact midnight, which matches a
            // LEAVEDATE stored as midnight.
            formatedduebytime = formatedduebytime / 1000 * 1000;

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedduebytime, 0);
            Iterator it1 = backupDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while(it1.hasNext()) {
                Row tempRow= (Row) it1.next();
                leaveidList.add((Long)(tempRow.getOriginalValue("LEAVEID")));
            }
            // With no leave on that date, the owner lookup is skipped and the owner stays its own
            // backup.
            if(leaveidList.size()>0) {

                long arr[] = new long[leaveidList.size()];
                for (int i=0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[(int) i] = temp;
                }

                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), ownerID, 0);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, 8);
                Iterator itr2 =backupDO.getRows("TechUnavailability", cr1.and(cr3));
                if(itr2.hasNext()) {
                    Row tempRow= (Row) itr2.next();
                    backupTechId = (Long)tempRow.getOriginalValue("BACKUPTECHNICIANID");
                }
            }
        }
        return backupTechId;
    }    //end of getBackupTechnician

    /**
     * The due time comes from WorkOrder and the owner from WorkOrderStates. Both rows must exist
     * for woID.
     */
    public boolean isTechOnLeaveForWO (Long woID) throws Exception {
        Criteria criWo = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
        DataObject wo = DataAccessUtil.getInstance().get("WorkOrder", criWo);
        Row woRow = wo.getRow("WorkOrder", criWo);
        Long dueByTime = (Long) woRow.get("DUEBYTIME");
        Criteria criWos = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        DataObject wos = DataAccessUtil.getInstance().get("WorkOrderStates", criWos);
        Row wosRow = wos.getRow("WorkOrderStates", criWos);
        Long techId = (Long) wosRow.get("OWNERID");
        return isTechOnLeave(techId, dueByTime);
    }

    /**
     * This returns true only when a TechUnavailability row for ownerID refers to leave on the due
     * time's date. duebytime must not be null.
     */
    public boolean isTechOnLeave(Long ownerID, Long duebytime) throws Exception {
        Boolean result = false;
        DataObject leaveDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!leaveDO.isEmpty()) {
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(duebytime);
            int date = gcal.get(Calendar.DATE);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            // This must stay in step with getBackupTechnician. Both methods cut the due time to
            // midnight with whole seconds, so the same leave rows match.
            gcal.set(year, month, date, 0, 0, 0);
            long formatedduebytime = gcal.getTimeInMillis();
            formatedduebytime = formatedduebytime / 1000 * 1000;

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedduebytime, 0);
            Iterator it1 = leaveDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while(it1.hasNext()) {
                Row tempRow= (Row) it1.next();
                leaveidList.add((Long)(tempRow.getOriginalValue("LEAVEID")));
            }
            if(leaveidList.size() > 0) {
                long arr[] = new long[leaveidList.size()];
                for (int i=0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[(int) i] = temp;
                }
                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), ownerID, 0);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, 8);
                Iterator itr2 = leaveDO.getRows("TechUnavailability", cr1.and(cr3));
                if(itr2.hasNext()) {
                    result = true;
                }//end of if (itr2.hasNext())
            }//end of if(leaveidList.size()>0)
        }//end of if(!leaveDO.isEmpty())
        return result;
    }//end of isTechOnLeave

    public HashMap getConversationDescription(String conversationID)throws Exception{


        HashMap conversationHash = new HashMap();
        SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("Conversation"));
        String[] conversation_ID = {"CONVERSATIONID"};
        String[] conversationDescription_ID = {"CONVERSATIONID"};
        Join join_conversation_desc = new Join("Conversation", "ConversationDescription", conversation_ID, conversationDescription_ID, 2);
        conversationDetailsSQL.addJoin(join_conversation_desc);

        String[] conversationHistory_ID = {"CONVERSATIONID"};
        Join join_conversation_History = new Join("Conversation", "ConversationHistory", conversation_ID, conversationHistory_ID, 1);
        conversationDetailsSQL.addJoin(join_conversation_History);

        conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationHistory", "*"));

        Join convRecipiJoin = new Join("Conversation","ConversationRecipients",new String[]{"CONVERSATIONID"},new String[]{"CONVERSATIONID"},1);
        conversationDetailsSQL.addJoin(convRecipiJoin);
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));


        Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, 0);
        conversationDetailsSQL.setCriteria(criteria);
        DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
        // containsTable guards the next() call below. Only the first description row is looked at.
        if (conversationDO.containsTable("ConversationDescription")) {
            Iterator rowItr = conversationDO.getRows("ConversationDescription");
            Row tmpRow = (Row) rowItr.next();
            Long attachID = (Long)tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // An empty attachment read keeps the stored DESCRIPTION in place.
                if (content.length() > 0) {
                    tmpRow.set("DESCRIPTION", content);
                    // The row is changed only in this DataObject, so getFirstValue below returns
                    // the attachment text. Nothing in this method saves it.
                    conversationDO.updateRow(tmpRow);
                }
            }

        }

        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationDescription")) {
            // The same description is stored under both DESCRIPTION and DESC.
            conversationHash.put("DESCRIPTION", (String) conversationDO.getFirstValue("ConversationDescription", "DESCRIPTION"));
            conversationHash.put("DESC", (String) conversationDO.getFirstValue("ConversationDescription", "DESCRIPTION"));
        }

        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationHistory")) {
            conversationHash.put("HISTORY_OWNER", HdServiceDeskUtil.getInstance().getUserName((Long) conversationDO.getFirstValue("ConversationHistory", "OPERATIONOWNERID")));
            conversationHash.put("HISTORY_TIME", (Long) conversationDO.getFirstValue("ConversationHistory", "OPERATIONTIME"));
            conversationHash.put("HISTORY_PARENT_WOID", (String) conversationDO.getFirstValue("ConversationHistory", "DESCRIPTION"));

            conversationHash.put("IS_HISTORY_AVAILABLE", true);
        }

        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationRecipients")) {
            Iterator it = conversationDO.getRows("ConversationRecipients");
            String toAddress = null;
            String ccAddress = null;
            while(it.hasNext()){
                Row row = (Row)it.next();
                String type = (String)row.get("TO_CC_BCC");
                String mailID = (String)row.get("RECIPIENT_EMAIL");
                // Only TO and CC recipients are collected, each list joined with commas, for
                // example "a@x,b@x". Other types are skipped, and a key is left out when no
                // recipient of that type exists.
                if(type != null && type.equals("TO")){
                    if(toAddress != null){
                        toAddress = toAddress+","+mailID;
                    }else{
                        toAddress = mailID;
                    }
                }else if(type != null && type.equals("CC")){
                    if(ccAddress != null){
                        ccAddress = ccAddress+","+mailID;
                    }else{
                        ccAddress = mailID;
                    }
                }
            }

            if(toAddress != null){
                conversationHash.put("TOADDRESS",toAddress);
            }
            if(ccAddress != null){
                conversationHash.put("CCADDRESS",ccAddress);
            }

        }



        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("Conversation")) {
            conversationHash.put("TITLE", (String) conversationDO.getFirstValue("Conversation", "TITLE"));
            // conversationID must be a decimal number string, or this throws
            // NumberFormatException.
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", new Long(conversationID));
            // CONATTDETAILS is present only when at least one attachment exists.
            if (attDetails.size() > 0) {
                conversationHash.put("CONATTDETAILS", attDetails);
            }

        }
        return conversationHash;
    }
    
    public DataObject addConversationEntries (HashMap conversationDetails) throws Exception {
        return ConversationUtil.getInstance().addConversationEntries(conversationDetails);
    }

    public void deleteConversationAttachments(Long conversationID) throws Exception{
    	ConversationUtil.getInstance().deleteConversationAttachments(conversationID);
    }
    
    public WorkOrderForm setConversationDetailsToWorkOrderForm(Long conversationID) throws Exception{
        WorkOrderForm wof = new WorkOrderForm();
        HashMap conversationDetailsMap = getConversationDetailsForID(conversationID);
        wof.setTitle((String)conversationDetailsMap.get("TITLE"));
        wof.setDescription((String)conversationDetailsMap.get("DESCRIPTION"));
        wof.setReqID((String)conversationDetailsMap.get("REQUESTERID"));
        wof.setReqName((String)conversationDetailsMap.get("REQUESTERNAME"));
        wof.setAttachmentid((Long)conversationDetailsMap.get("ATTACHMENTID"));
        return wof;
    }

    private HashMap getConversationDetailsForID(Long conversationID)throws Exception{


        HashMap conversationHash = new HashMap();
        SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("Conversation"));
        String[] conversation_ID = {"CONVERSATIONID"};
        String[] conversationDescription_ID = {"CONVERSATIONID"};
        Join join_conversation_desc = new Join("Conversation", "ConversationDescription", conversation_ID, conversationDescription_ID, 2);
        conversationDetailsSQL.addJoin(join_conversation_desc);
        conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, 0);
        conversationDetailsSQL.setCriteria(criteria);
        DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationDescription")) {
            conversationHash.put("DESCRIPTION", (String) conversationDO.getFirstValue("ConversationDescription", "DESCRIPTION"));
            // ATTACHMENTID may be null. It is put into the map as is.
            conversationHash.put("ATTACHMENTID", (Long) conversationDO.getFirstValue("ConversationDescription", "ATTACHMENTID"));

        }
        // The conversation must exist, because the row is read without a check.
        Row conversationRow =conversationDO.getFirstRow("Conversation");


        Long createdTime = (Long)conversationRow.get("CREATEDTIME");
        Long userID = (Long)conversationRow.get("REQUESTERID");
        String userName = sdUtil.getUserName(userID);
        // REQUESTERID is stored as a String, because setConversationDetailsToWorkOrderForm passes
        // it to setReqID that way.
        conversationHash.put("REQUESTERID",userID.toString() );
        conversationHash.put("REQUESTERNAME", userName);
        conversationHash.put("CREATEDTIME", createdTime);
        conversationHash.put("CONVERSATIONID", conversationID);
        conversationHash.put("TITLE", conversationRow.get("TITLE"));
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", conversationID);
        // HASATTACHMENTS is set only when there are attachments, so its absence means none.
        if (attDetails.size() > 0) {
            conversationHash.put("CONATTDETAILS", attDetails);
            conversationHash.put("HASATTACHMENTS", true);
        }


        return conversationHash;
    }

    public void deleteConversationDetails(Long conversationID)throws Exception{
        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, 0));
    }
    
    public void deleteConversationaAsDesc(Long conversationID)throws Exception{
        // Delete the attachment if stored as a attachment
        SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("ConversationDescription"));
        Criteria criteria = new Criteria(Column.getColumn("ConversationDescription", "CONVERSATIONID"), conversationID, 0);
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
        conversationDetailsSQL.setCriteria(criteria);
        DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
        // Only the attachment of the first description row is deleted. The description rows
        // themselves stay.
        Iterator tmpItr = conversationDO.getRows("ConversationDescription");
        if (tmpItr.hasNext()) {
            Row tmpRow1 = (Row) tmpItr.next();
            Long attachID = (Long)tmpRow1.get("ATTACHMENTID");
            if (attachID != null) {
                //Call deleteAttachment
                AttachmentUtil.getInstance().deleteAttachments(attachID);
            }
        }
    }

    public boolean moveConversationAttachmentsToWorkorder(Long conversationID, Long workorderID)throws Exception{
        return ConversationUtil.getInstance().moveConversationAttachmentsToWorkorder(conversationID, workorderID);
    }

    /**
     * A null or empty list gives a new empty list. Permitted IDs keep their input order, and each
     * ID costs one personality fetch.
     */
    public ArrayList checkUserPermissionForList(ArrayList al) throws Exception{
        ArrayList returnList = new ArrayList();
        if(al==null || al.size() ==0){
            return returnList;
        }else{
            for(int i = 0;i<al.size();i++){
                Long woId = (Long)al.get(i);
                DataObject woDO = getWorkOrderPersonality(woId);
                boolean permission = checkUserAccessPersmission(woId, woDO);
                if(permission){
                    returnList.add(woId);
                }
            }
            return returnList;
        }
    }

    public DataObject getWorkOrderPersonality(Long woID) throws Exception{
    	 return ConversationUtil.getInstance().getWorkOrderPersonality(woID, null);
    }
    public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList) throws Exception{
   	 	return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList, null);
    }

    public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList, Criteria crit) throws Exception{
    	return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList, crit);
    }

    public void executeConversationMigration() throws Exception {
    	// The no-argument form passes a null work order ID.
    	executeConversationMigration(null);
    }

    public void executeConversationMigration(Long woID) throws Exception {
    	ConversationUtil.getInstance().executeConversationMigration(woID);
    }

    public void performConversationMigration(DataObject threadedReqDO, boolean is_WorkEngine_Thread) throws Exception {
    	ConversationUtil.getInstance().performConversationMigration(threadedReqDO, is_WorkEngine_Thread);
    }
    
    public String getClosureCode(Long ccodeid) throws Exception{
        DataObject closureCodeDO= DataAccessUtil.getInstance().get("RequestClosureCode", new Criteria(Column.getColumn("RequestClosureCode", "CLOSURECODEID"), ccodeid, 0));
        String ccode = closureCodeDO.getFirstValue("RequestClosureCode","NAME").toString();
        return ccode;
    }
    
    public Hashtable requestClosureCodes () throws Exception {
        return requestClosureCodes(null);
    }
    
    public Hashtable requestClosureCodes (Long ccID) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("RequestClosureCode");
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("REQUESTCLOSURE_CODES",tableNames,true);
        Hashtable returnHash = null;   
        if(hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestClosureCode"));
            sql.addSelectColumn(Column.getColumn("RequestClosureCode", "*"));
            // Deleted closure codes are left out of the cache.
            sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode", "ISDELETED"), Boolean.FALSE, 0));        
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("RequestClosureCode");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("CLOSURECODEID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("REQUESTCLOSURE_CODES",hash,tableNames);
        }
        // The cached table is cloned, so adding ccID below changes only the returned copy, not the
        // cached table.
        returnHash=(Hashtable)hash.clone();
        // A ccID that is not in the cached set, such as a deleted code, is added by reading it
        // directly, so the caller's current value still appears.
        if(ccID!=null && returnHash.get(ccID)==null){
            returnHash.put(ccID,getClosureCode(ccID));
        }
        logger.log(Level.FINE, " LevelDefinition : "+returnHash);
        return returnHash; 
    }
    
    /**
     * The method is synchronized, so concurrent calls on this instance run one after another. It
     * returns true only when a model assigned a technician.
     */
    public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation){
        logger.log(Level.INFO, "Inside the applyTechAutoAssign method");
        Long techAssignedByTAA = null;
        try {
            //First check if Tech Auto Assign Can be Applied
            if(!canApplyTechAutoAssign(wodo, reqOperation)){
                logger.log(Level.INFO, "TAA cannot be applied based on the configurations");
                return false;
            }
            String model = TechAutoAssignUtil.getInstance().getTAAModel();
            techAssignedByTAA = null;
            // The model names are compared exactly. A null or any other model assigns nobody and
            // the method returns false.
            if(model != null && model.equals("Round Robin")){
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyRoundRobin(wodo);
            }else if(model != null && model.equals("Load Balancing")){
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyLoadBalancing(wodo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " Exception in applyTechAutoAssign {0}", ex);
            return false;
        }
        return techAssignedByTAA != null;
    }

    public boolean canApplyTechAutoAssign(DataObject wodo, String reqOperation) throws Exception{
        // These checks run in order and stop at the first false. Later checks are never asked when
        // an earlier one fails.
        if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled() && 
                TechAutoAssignUtil.getInstance().isTAAEnabledForThisOp(wodo, reqOperation) &&
                TechAutoAssignUtil.getInstance().canDoTAAAfterApplyToCheck(wodo, reqOperation)){
            if(!TechAutoAssignUtil.getInstance().isTAAExceptionsAllowed()){
                logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            // A request that matches none of the exceptions returns true. When it does match, the
            // method falls through and returns false, but it may still update the last-assigned
            // time below.
            if(!reqMatchesException(wodo)){
                logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            Long ownerID = (Long)wodo.getRow("WorkOrderStates").get("OWNERID");
            // The owner as loaded and the owner as now set in wodo are both passed on. On EDIT,
            // the last-assigned time is updated only when isTechAssignedByTAA accepts that pair.
            Long oldOwnerID = (Long)wodo.getRow("WorkOrderStates").getOriginalValue("OWNERID");
            if(ownerID != null){  //Checks if tech assigned to the request
                if(reqOperation != null && reqOperation.equals("ADD")){
                    TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                }
                else if(reqOperation != null && reqOperation.equals("EDIT")){
                    if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(ownerID, oldOwnerID)){
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                    }
                }
            }
        }
        logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "false");
        return false;
    }
    
    public boolean reqMatchesException(DataObject wodo){
        Long queryID = null;
        boolean matches = false;
        try{
            Criteria queryCriteria = TechAutoAssignUtil.getInstance().getTAAExceptionCriteria();
            logger.log(Level.FINE, "The Total Criteria is ::{0}", queryCriteria);
            // With no exception criteria set, no request is treated as an exception.
            if(queryCriteria == null){
                return false;
            }
            matches = this.matches(wodo,queryCriteria);
        } catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception in reqMatchesException::{0}",ex);
        }
        logger.log(Level.FINE, "returning reqMatchesException {0}", matches);
        return matches;
    }

}
