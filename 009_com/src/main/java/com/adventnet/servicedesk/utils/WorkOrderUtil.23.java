package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
      public enum WOAction {
        TECH_EDIT("TECH_EDIT"), TECH_MERGE("TECH_MERGE"), TECH_REPLY("TECH_REPLY"), TECH_NOTES("TECH_NOTES"), TECH_WORKLOG("TECH_WORKLOG");
        
        private String gcActionStr;
        private WOAction(String actionStrArg){
            this.gcActionStr = actionStrArg;
        }
        @Override
        public String toString(){
            return this.gcActionStr;
        }
    }
    
    public HashMap getRequestConversationDetails(String notificationID) throws Exception {
                Criteria c = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), (Object) notificationID, 0);
                SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
                Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
                sqlImpl.addJoin(join1);
                Join join3 = new Join("Notification", "Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
                sqlImpl.addJoin(join3);
                Join descJoin = new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
                sqlImpl.addJoin(descJoin);
                sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
                sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
                sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
                sqlImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
                sqlImpl.setCriteria(c);
                DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
                HashMap hash = new HashMap();
                Long woID = null;
                if (!dobj.isEmpty() && dobj.containsTable("Notify_WorkOrder")) {
                    woID = (Long) dobj.getFirstValue("Notify_WorkOrder", "WORKORDERID");
                }
                if (dobj.containsTable("Notification")) {
                    hash.put("TITLE", this.replaceCloseKeyForTech((String) dobj.getFirstValue("Notification", "NOTIFICATIONTITLE"), woID));
                    String notificationDesc = (String) dobj.getFirstValue("NotificationToDesc", "DESCRIPTION");
                    Long attachmentid = (Long )dobj.getFirstValue("NotificationToDesc", "ATTACHMENTID");
                    if(attachmentid!=null){
                                String content = com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().readDescriptionAsAttachment(attachmentid);
                                content= StringUtil.getInstance().getCleanHTML(content);
                                if(content.length()>0){
                                         notificationDesc = content;
                                }
                                else{
                                         notificationDesc = this.replaceCloseKeyForTech(notificationDesc, woID);
                                }
                    }
                    else
                    {
                        notificationDesc = this.replaceCloseKeyForTech(notificationDesc, woID);
                    }
                    hash.put("NOTIFYTYPE", (String) (dobj.getFirstValue("Notification", "NOTIFICATIONTYPE")));
                    hash.put("DESC",(notificationDesc));
                    hash.put("MESSAGEID", (String) (dobj.getFirstValue("Notification", "MESSAGEID")));
                }
                if (dobj.containsTable("Notification_Recipients")) {
                    Iterator it = dobj.getRows("Notification_Recipients");
                    String toAddress = null;
                    String ccAddress = null;
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        String type = (String) row.get("TO_CC_BCC");
                        String mailID = (String) row.get("RECIPIENT_EMAIL");
                        if (type != null && type.equals("TO")) {
                            if (toAddress != null) {
                                toAddress = toAddress + "," + mailID;
                                continue;
                            }
                            toAddress = mailID;
                            continue;
                        }
                        if (type != null && type.equals("CC")) {
                            if (ccAddress != null) {
                                ccAddress = ccAddress + "," + mailID;
                                continue;
                            }
                            ccAddress = mailID;
                            continue;
                        }
                    }
                    if (toAddress != null) {
                        hash.put("TOADDRESS", toAddress);
                    }
                    if (ccAddress != null) {
                        hash.put("CCADDRESS", ccAddress);
                    }
                }
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Notifications", new Long(notificationID));
                if (attDetails.size() > 0) {
                    hash.put("CONATTDETAILS", attDetails);
                }
                return hash;
    }
    
    public String replaceCloseKeyForTech(String urlString, Long woID){
                 try{
                               Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                               if(HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)){
                                            Row woRow = getRequestRow("WorkOrder", woID);
                                            if(woRow != null){
                                                        Long requesterId = (Long) woRow.get("REQUESTERID");
                                                        if(!loggedInUserId.equals(requesterId)){
                                                                      Long authKey = (Long) woRow.get("CLOSEAUTHKEY");
                                                                      urlString = urlString.replaceAll("KEY="+authKey,"KEY=123456789");
                                                         }
                                             }
                                }
                }
                catch(Exception e){
                          e.printStackTrace();
                 }
                return urlString;
    
    }
    public HashMap getRequestDetails(String woID) throws Exception {
                HashMap hash = new HashMap();
                DataObject thdReqDO = this.getWorkOrderPersonality(new Long(woID));
                if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrderToDescription")) {
                    hash.put("DESCRIPTION", (String) thdReqDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION"));
                }
                if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrder")) {
                    hash.put("TITLE", (String) thdReqDO.getFirstValue("WorkOrder", "TITLE"));
                    Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", new Long(woID));
                    if (attDetails.size() > 0) {
                        hash.put("CONATTDETAILS", attDetails);
                    }
                }
                return hash;
    }
    
    public Long addNotes(Long workorderID, HttpServletRequest request) throws Exception {
       return addNotes(workorderID, request, null);
    }
    public Long addNotes(Long workorderID, Properties noteProps, Long userID, DataObject woDO) throws Exception {
        
        String notesText = noteProps.getProperty("notestext");
        String isPublic = noteProps.getProperty("ispublic");
        String notifyTechnician = noteProps.getProperty("notifytech");
        String addToLinkedRequestStr = noteProps.getProperty("addtolinkedrequest");
        
        Boolean addToLinkedRequest = Boolean.FALSE;
        
        if( (addToLinkedRequestStr != null) && ("true".equalsIgnoreCase(addToLinkedRequestStr) || "on".equalsIgnoreCase(addToLinkedRequestStr)) ) {
            addToLinkedRequest = Boolean.TRUE;
        }
        
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO);
    }
    public Long addNotes(Long workorderID, HttpServletRequest request, DataObject woDO) throws Exception {
        String notesText = request.getParameter("notesText");
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            notesText = ServiceDeskUtil.getInstance().updateImageURLInData(notesText, workorderID, request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), null, request.getRealPath("/"));
        }
        String isPublic = request.getParameter("isPublic");
        String notifyTechnician = request.getParameter("notifyTech");
        String addToLinkedRequestStr = request.getParameter("addToLinkedRequest");
        Boolean addToLinkedRequest = Boolean.FALSE;
        if( (addToLinkedRequestStr != null) && ("true".equalsIgnoreCase(addToLinkedRequestStr) || "on".equalsIgnoreCase(addToLinkedRequestStr)) ) {
            addToLinkedRequest = Boolean.TRUE;
        }
        Boolean markFirstResponse = Boolean.FALSE;
        String markResponse = request.getParameter("markFirstResponse");
        if ((markResponse != null) && ("true".equalsIgnoreCase(markResponse) || "on".equalsIgnoreCase(markResponse))) {
            markFirstResponse = Boolean.TRUE;
        }
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO, markFirstResponse);
    }
    
    public Long addNotes(Long workorderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean addToLinkedRequest, DataObject woDO) {
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO, Boolean.FALSE);
    }
    
    public Long addNotes(Long workorderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean addToLinkedRequest, DataObject woDO, Boolean markFirstResponse) {
        Long notesId = addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, woDO, markFirstResponse);
        if(addToLinkedRequest) {
            ArrayList al = null;
            try {
                al=getLinkedRequests(workorderID);
                logger.log(Level.FINE, "Child list is : {0}", al);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while getting linked requests to request id : "+workorderID + ".  Hence not adding notes to linked requests.", e);
            }
            if(al!=null && al.size()>0) {
                ArrayList failedList = new ArrayList();
                int size = al.size();
                for(int i=0; i<size; i++) {
                    Long woId = (Long)al.get(i);
                    try {
                        woDO = getWorkOrderDOforID(woId);
                        boolean permissionGranted = checkUserAccessPersmission(woId, woDO);
                        if(!permissionGranted) {
                            failedList.add(woId);
                        }
                        else {
                            addNotes(woId, notesText, userID, isPublic, notifyTechnician, woDO, Boolean.FALSE);
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception while adding notes to linked request id : "+woId + ".  Hence not adding notes to the linked request.", e);
                    }
                }
                if(failedList.size()>0) {
                    logger.log(Level.SEVERE, "The technician does not have permission to access some of child requests.  Hence not adding notes to them : {0}", failedList);
                }
            }
        }
        return notesId;
    }
    
    public DataObject getWorkOrderDOforID(Long woID) throws Exception {
        return getWorkOrderPersonality(woID);
    }
    
    public Long addNotes(Long workorderID, String notesText, Long userID, String isPublic, String notifyTechnician) {
       return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, null, Boolean.FALSE);
    }
    
    public Long addNotes(Long workorderID, String notesText, Long userID, String isPublic, String notifyTechnician, DataObject woDO, Boolean markFirstResponse) {
        Long noteID = null;
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            if(woDO==null){
                woDO = getWorkOrderDOforID(workorderID);
            }
            TreeMap notes = getWONotes(workorderID, true);
            if(woDO.containsTable("WorkOrderStates") && notes.isEmpty()){
                woDO.set("WorkOrderStates", "SHOWNOTESTOTECH", new Boolean(true));
                update(woDO);
            }
            
            Long notesDate = new Long(System.currentTimeMillis());
            WritableDataObject dataObject = new WritableDataObject();
            Row notesRow = new Row("Notes");
            notesRow.set("WORKORDERID", workorderID);
            notesRow.set("NOTESTEXT", notesText);
            notesRow.set("NOTESDATE", new Long(System.currentTimeMillis()));
            notesRow.set("USERID", userID);
            if (isPublic!=null && (isPublic.equals("true") || isPublic.equals("on"))) {
                notesRow.set("ISPUBLIC", new Boolean(true));
            }
            else {
                notesRow.set("ISPUBLIC", new Boolean(false));
            }
            dataObject.addRow(notesRow);
            //creating entry to indicate notes update
            boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
            if (isTechnician) {
                setLastUpdateTimeInDB(workorderID, WOAction.TECH_NOTES);
            }
            if(isTechnician && markFirstResponse && this.canSupportRespondedDateThroNotes(workorderID))
            {
                setRespondedTime(workorderID, System.currentTimeMillis());
            }
            else
            {
                markFirstResponse = false;
            }
            Row historyRow = createHistoryRow(workorderID, userID, "CREATE");
            dataObject.addRow(historyRow);
            dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE", "", notesText));
            
            if(markFirstResponse){//Adding Responded Time entry in History table
                dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "RESPONDEDTIME", "-", System.currentTimeMillis()+""));
            }
            ResourcesUtil.getInstance().add(dataObject);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            Long techID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
            String notifyTech = notifyTechnician;
            logger.log(Level.FINE," notifyTech : {0} ",notifyTech);
            if (notifyTech!=null && notifyTech.equals("on") && techID != null) {
               notifyNotes(workorderID, techID);
            }
            noteID = (Long)dataObject.getFirstValue("Notes", "NOTESID");
        }
        catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, inserting notes.");
            logger.log(Level.SEVERE, "Exception while inserting notes. {0}", e);
        }
        return noteID;
    }

    public void updateNote(Long notesId, HttpServletRequest request, Long woID) throws Exception {
        String notesText = request.getParameter("notesText");
        Boolean isPublic=false;
        Boolean notifyTech=false;
        if (request.getParameter("isPublic") != null) {
            isPublic=true;
        }
        else {
            isPublic=false;
        }
        if (request.getParameter("notifyTech") != null && request.getParameter("notifyTech").equals("on")) {
            notifyTech = true;
        }
        updateNote(notesId, notesText, isPublic, HdServiceDeskUtil.getInstance().getUserId(), woID, notifyTech);
    }
    
    public void updateNote(Long notesId, Properties updateProps, Long woID) throws Exception {
        String notesText = updateProps.getProperty("notestext");
        Boolean isPublic = false;
        Boolean notifyTech = false;
        if(updateProps.getProperty("ispublic") != null) { 
            isPublic = Boolean.valueOf(updateProps.getProperty("ispublic"));
        }
        if(updateProps.getProperty("notifytech") != null) { 
            notifyTech = Boolean.valueOf(updateProps.getProperty("notifytech"));
        }
        updateNote(notesId, notesText, isPublic, HdServiceDeskUtil.getInstance().getUserId(), woID, notifyTech);
        
    }
    public void updateNote(Long noteID, String notesText,  Boolean isPublic, Long userID, Long woID, Boolean notifyTech) throws Exception {
        DataObject dataObject = getNote(noteID);
        Row notesRow = dataObject.getRow("Notes");
        String prevValue = (String)notesRow.get("NOTESTEXT");
        notesRow.set("NOTESTEXT", notesText);
        notesRow.set("NOTESDATE", new Long(System.currentTimeMillis()));
        notesRow.set("USERID", userID);
        notesRow.set("ISPUBLIC", isPublic);
        Row historyRow = createHistoryRow(woID, userID, "UPDATE");
        dataObject.addRow(historyRow);
        dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE", prevValue, notesText));
        dataObject.updateRow(notesRow);
        ResourcesUtil.getInstance().update(dataObject);
        DataObject woDO = getWorkOrderDOforID(woID);
        Long techID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
        logger.log(Level.FINE," notifyTech : {0} ",notifyTech);
        if (notifyTech && techID != null) {
            notifyNotes(woID, techID);
        }
        //creating entry to indicate notes update
        boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
        if(isTechnician){
            setLastUpdateTimeInDB(woID, WOAction.TECH_NOTES);
        }
    }
    public DataObject getNote(Long notesId) throws  Exception {
        Criteria crit = new Criteria(Column.getColumn("Notes", "NOTESID"), notesId, 0);
        return DataAccessUtil.getInstance().get("Notes", crit);
    }
    public DataObject getNote(Long notesId,Long requestID) throws  Exception {
        Criteria crit = new Criteria(Column.getColumn("Notes", "NOTESID"), notesId, 0);
        crit = crit.and(new Criteria(Column.getColumn("Notes", "WORKORDERID"), requestID, 0));
        return DataAccessUtil.getInstance().get("Notes", crit);
    }
    
    @Deprecated
    public void deleteNote(final Long notesId, final Long workOrderID, HttpServletRequest request) {
        //Nothing going on here
    }
    
    public void deleteNote(final Long notesId, final Long workOrderID) {
        try {
           DataObject noteDO = getNote(notesId);
           String currValue = (String) noteDO.getFirstValue("Notes", "NOTESTEXT");
           Long notesUserID = (Long)noteDO.getFirstValue("Notes", "USERID");
           Long loggedInuserId = ServiceDeskUtil.getInstance().getUserId();
           DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
           boolean isAccessible = checkUserAccessPersmission(workOrderID, personalityDO);
           if(isAccessible &&( (loggedInuserId.equals(notesUserID) && ServiceDeskUtil.getInstance().isUserContainsRole("EditDeleteOwnNotes"))
                   || (!loggedInuserId.equals(notesUserID) && ServiceDeskUtil.getInstance().isUserContainsRole("DeletingOthersNotes")) ) ){
            ResourcesUtil.getInstance().getUserTransaction().begin();
            WritableDataObject dataObject = new WritableDataObject();
            Row row = new Row("Notes");
            row.set("NOTESID", notesId);
            ResourcesUtil.getInstance().delete(row);
            Row historyRow = createHistoryRow(workOrderID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE");
            dataObject.addRow(historyRow);
            dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE", "", currValue));
            ResourcesUtil.getInstance().add(dataObject);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            TreeMap notes = getWONotes(workOrderID, true);
            if (notes.size() == 0) {
             doNotShowNotesIcon(workOrderID);
            }
        }
        }
        catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, deleting notes.");
            logger.log(Level.SEVERE, "Exception while deleting notes with notesId : "+notesId, e);
        }
    }

    private void doNotShowNotesIcon(Long woID) throws Exception {
        DataObject woDO = getWorkOrderPersonality(woID);
        if(woDO.containsTable("WorkOrderStates")){
            woDO.set("WorkOrderStates", "SHOWNOTESTOTECH", new Boolean(false));
        }
        update(woDO);
    }
    
    
    
}
