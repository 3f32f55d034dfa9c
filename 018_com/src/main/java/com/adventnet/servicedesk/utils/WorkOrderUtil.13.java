package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil  {

    private static DBUtilities dbUtils = null;
    private HdServiceDeskUtil sdUtil = null;
    private static int buf_len=1024;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    


    /**
     * Creates a WO object from Scheduled Request
     * Used to create a request from Maintenance Task
     *
     * @param sReqID the scheduled request ID
     * @return woID
     */
    public Long createReqFromSReq(Long sReqID, HttpServletRequest request) throws Exception {
        Long woID = null;
        SelectQuery sq = getSReqSelectQuery(sReqID);
        DataObject sReqDO = DataAccessUtil.getInstance().get(sq);
        
        // Only when both the scheduled request and its states row are found is anything created;
        // otherwise null is returned.
        if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {

            DataObject woDO = DataAccessUtil.getInstance().constructDataObject();

            Row sWORow = sReqDO.getFirstRow("SWorkOrder");
            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");

            Long statusID = (Long) sWOSRow.get("STATUSID");
            Long queueID = (Long) sWOSRow.get("QUEUEID");
            Long ownerID = (Long) sWOSRow.get("OWNERID");
            Long reqTemplateID = (Long) sWORow.get("TEMPLATEID");
            Long siteID = (Long) sWORow.get("SITEID");
            Long serviceID  = (Long) sWORow.get("SERVICEID");
            
            // A missing or 0 template falls back to the default template.
            if (reqTemplateID == null || reqTemplateID.equals(0L)) {
                reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            Row woRow = new Row("WorkOrder");
            Row wosRow = new Row("WorkOrderStates");
            Row woDesc = new Row("WorkOrderToDescription");
            boolean isPending = true;
            long completedTime = 0;
            long timeSpentOnReq = 0;
            long respondedTime = 0;
            long createdTime = System.currentTimeMillis();
            String woDescription = (String) sWORow.get("DESCRIPTION");
            
            if (woDescription != null) {
                // WorkOrder.DESCRIPTION holds the un-HTML'd text trimmed to 500 characters. The
                // untrimmed text goes to WorkOrderToDescription.
                woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 500);
            }
            woRow.set("DESCRIPTION", woDescription);
            Long reqID = (Long) sWORow.get("REQUESTERID");
            woRow.set("REQUESTERID", reqID);
            woRow.set("TITLE", sWORow.get("TITLE"));
            woDesc.set("FULLDESCRIPTION", sWORow.get("DESCRIPTION"));
            woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
            woRow.set("MODEID", sWORow.get("MODEID"));
            Long [] newCIs = WorkOrderToCIUtil.getInstance().getAllCIsFromSReq(sReqDO);
            if (newCIs != null && newCIs.length > 0) {
                woRow.set("CIID", (Object) newCIs[0]);
                WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
            }
            woRow.set("CREATEDTIME", new Long(createdTime));
            woRow.set("CREATEDBYID", sdUtil.getSystemUser());
            woRow.set("TEMPLATEID", (Object) reqTemplateID);
            woRow.set("SITEID", (Object) siteID);
            woRow.set("SERVICEID", (Object) serviceID);

            woDO.addRow(woDesc);
            
            if (statusID != null) {
                try {
                    // If ISPENDING cannot be read, isPending stays true and the completed and
                    // resolved times stay 0.
                    isPending = (Boolean) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, 0), "ISPENDING");

                    if (!isPending) {
                        completedTime = createdTime;
                        timeSpentOnReq = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            woRow.set("COMPLETEDTIME", new Long(completedTime));
            woRow.set("RESOLVEDTIME", new Long(completedTime));
            woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
            woRow.set("RESPONDEDTIME", new Long(respondedTime));
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID.longValue()));
            
            if(deptID != null){
                woRow.set("DEPTID", deptID);
            }
            wosRow.set("CATEGORYID", sWOSRow.get("CATEGORYID"));
            wosRow.set("SUBCATEGORYID", sWOSRow.get("SUBCATEGORYID"));
            wosRow.set("ITEMID", sWOSRow.get("ITEMID"));
            wosRow.set("PRIORITYID", sWOSRow.get("PRIORITYID"));
            wosRow.set("URGENCYID", sWOSRow.get("URGENCYID"));
            wosRow.set("IMPACTID", sWOSRow.get("IMPACTID"));
            wosRow.set("REQUESTTYPEID", sWOSRow.get("REQUESTTYPEID"));
            wosRow.set("IMPACTDETAILS", sWOSRow.get("IMPACTDETAILS"));
            wosRow.set("STATUSID", statusID);
            wosRow.set("LEVELID", sWOSRow.get("LEVELID"));
            wosRow.set("OWNERID", ownerID);
            wosRow.set("ASSIGNEDTIME", new Long(createdTime));

            if (sReqDO.containsTable("SWorkOrderAttachment")) {
                wosRow.set("HASATTACHMENT", Boolean.TRUE);
            }
            if (queueID != null) {
                Row qRow = new Row("WorkOrder_Queue");
                qRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                qRow.set("QUEUEID", (Object) queueID);
                qRow.set("CREATEDTIME", (Object) Long.valueOf(System.currentTimeMillis()));
                woDO.addRow(qRow);
            }
            
            woDO.addRow((Row) woRow);
            wosRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow((Row) wosRow);
            Row wotRow = new Row("WorkOrder_Threaded");
            wotRow.set("THD_WOID", woRow.get("WORKORDERID"));
            wotRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow(wotRow);

            if (sReqDO.containsTable("SWorkOrder_Fields")) {
                Row sWOFRow = sReqDO.getFirstRow("SWorkOrder_Fields");
                Row tempWoRow = woDO.getFirstRow("WorkOrder");
                Row wofRow = new Row("WorkOrder_Fields");
                List columns = sWOFRow.getColumns();
                wofRow.set("WORKORDERID", tempWoRow.get("WORKORDERID"));
                for (int i = 0; i < columns.size(); i++) {
                    String column = (String) columns.get(i);
                    // WORKORDERID is skipped so the scheduled request's id does not overwrite the
                    // new request's id.
                    if (!column.equals("WORKORDERID")) {
                        wofRow.set(column, sWOFRow.get(column));
                    }
                }
                woDO.addRow((Row) wofRow);
            } 
            // Business rules, the priority matrix and the SLA are applied to the unsaved
            // DataObject, so the status is re-read from it afterwards. A status set there wins
            // over the scheduled one.
            Hashtable ruleNotificationList = applyBusinessRule(woDO);
            applyPriorityMatrix(woDO);
            getSLAID(woDO);
            
            Row tempWosRow = woDO.getRow("WorkOrderStates");
            Long tempStatus = (Long) tempWosRow.get("STATUSID");
            if (tempStatus != null) {
                statusID = tempStatus;
            }

            boolean isResolvedStatus = false;
            if((statusID != null) && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))){
                isResolvedStatus = true;
                // A "Resolved" status from the scheduled request is saved as "Open". The request
                // is resolved through resolveRequest after it is stored and the acknowledgement is
                // sent. isResolvedStatus also keeps the stop-clock hold below from running for it.
                tempWosRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open")); //Open the request so that it will be resolved later
            }
            if (statusID != null && sdUtil.getStatusStopClock(statusID) && !isResolvedStatus) {
                requestHoldOperation(woDO, "hold", request,statusID.toString());
            }
            
            Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
            Long ownerIDNew = (Long) wosRowNew.get("OWNERID");
            // The category's default owner is used only when no group was set and no owner came
            // from the scheduled request or the rules.
            if (!woDO.containsTable("WorkOrder_Queue") && ownerIDNew == null && wosRowNew.get("CATEGORYID") != null) {
                ownerIDNew = DBUtilities.getInstance().getOwnerForCategory((Long) wosRowNew.get("CATEGORYID"));

                wosRowNew.set("OWNERID", (Object) ownerIDNew);
                wosRowNew.set("ASSIGNEDTIME",new Long(createdTime));
                ownerID = ownerIDNew;
            }


            Row woRowNew = woDO.getFirstRow("WorkOrder");
            Long duebytime = (Long)woRowNew.get("DUEBYTIME");
            // The backup-technician check runs only when an owner and a due time exist; a due time
            // of -1 is skipped like null. When no backup is returned, techSiteAssoc stays false
            // and the owner is cleared.
            if (ownerIDNew != null && duebytime != null && duebytime != -1) {
                Long newOwnerID = WorkOrderUtil.getInstance().getBackupTechnician(duebytime, ownerIDNew);
                Boolean techSiteAssoc = false;
                Hashtable queueHash = null;
                Long newsiteID = (Long)woRow.get("SITEID");
                Row qRow = woDO.getRow("WorkOrder_Queue");
                if (newOwnerID != null) {
                    if (qRow != null) {
                        queueHash = QueueUtil.getInstance().getQueuesOfTech(newOwnerID);
                    }
                    techSiteAssoc = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(newOwnerID, newsiteID);
                }
                // A missing site is passed as 0 to testGroupInSite.
                if (newsiteID == null) {
                    newsiteID = 0l;
                }
                if (techSiteAssoc) {
                    wosRowNew.set("OWNERID", (Object) newOwnerID);
                    wosRowNew.set("ASSIGNEDTIME",new Long(createdTime));
                    ownerID = newOwnerID;
                    logger.log(Level.FINE, "The BackupTechnician is assigned as "+newOwnerID.toString());
                    if (qRow != null) {
                        Long groupID = (Long)qRow.get("QUEUEID");
                        // queueHash is filled whenever qRow exists and a backup was found, and
                        // this branch needs both. The group is dropped when the backup is not one
                        // of its members or the group is not in the request's site.
                        if (!queueHash.containsKey(groupID) || !HdServiceDeskUtil.getInstance().testGroupInSite(groupID, newsiteID)) {
                            woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
                            logger.log(Level.FINE,"The group setting for WO is dropped for GroupID: "+groupID.toString());
                        }
                    }
                } else {
                    // With no backup associated to the site, the request is left unassigned with
                    // an assigned time of 0.
                    wosRowNew.set("OWNERID", (Object) null);
                    wosRowNew.set("ASSIGNEDTIME",(Object) Long.valueOf(0));
                    ownerID = null;
                    logger.log(Level.FINE, "The BackupTechnician is assigned as : null");
                    
                    if (qRow != null) {
                        Long groupID = (Long)qRow.get("QUEUEID");
                        if (!HdServiceDeskUtil.getInstance().testGroupInSite(groupID, newsiteID)) {
                            woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
                        }
                    }
                }
            }
            ArrayList escapeList=new ArrayList();
            escapeList.add("WorkOrder.DESCRIPTION");
            escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
            boolean isTechAssignedByTAA = false;
            logger.log(Level.FINE, "The ownerID before TAA:: {0}", ownerID);
            // Tech auto-assign may change OWNERID in woDO. ownerID follows it only when the call
            // reports an assignment, and that is also what adds the TECHAUTOASSIGN history diff.
            isTechAssignedByTAA = applyTechAutoAssign(woDO, "ADD");
            Long newOwnerID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
            logger.log(Level.FINE, "The ownerID after TAA:: {0}", newOwnerID);
            if(isTechAssignedByTAA){
                ownerID = newOwnerID;
            }

            // Child rows copied woRow's WORKORDERID before this add (description, queue, states,
            // threaded, fields), so they are all tied to the same new request. The id is read back
            // from woRow only after the add.
            woDO = ResourcesUtil.getInstance().add(woDO,escapeList);
            woID = (Long) woRow.get("WORKORDERID");
            updateCMDB("CreateRequest", woDO);

            TemplateTaskUtils.getInstance().createScheduleRequestTasks(woID.toString(), sReqID, reqTemplateID);

            // The US locale keeps the folder name, a month abbreviation followed by a four-digit
            // year, the same whatever the server locale.
            SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
            String date = sd.format(Long.valueOf(createdTime));
            if (sReqDO.containsTable("SWorkOrderAttachment")) {
                DataObject attDO = DataAccessUtil.getInstance().constructDataObject();
                Iterator itSWOAtt = sReqDO.getRows("SDeskAttachment");
                Iterator itSDAAtt = sReqDO.getRows("SDeskAttachment");
                while (itSDAAtt.hasNext()){
                    Row sWOARow = (Row) itSWOAtt.next();
                    Row sdaRow = (Row) itSDAAtt.next();
                    Row sdaRowNew = new Row("SDeskAttachment");
                    String attachName = (String) sdaRow.get("ATTACHMENTNAME");
                    String sFile = (String) sdaRow.get("ATTACHMENTPATH");
                    String fileSep = File.separator;
                    // The path is relative to the working directory:
                    // ../fileAttachments/Request/<MonthYear>/<woID>.
                    String attachPath = ".." + fileSep + "fileAttachments" + fileSep + "Request" + fileSep + date + fileSep + woID.toString();
                    sdaRowNew.set("ATTACHMENTNAME", attachName);
                    sdaRowNew.set("ATTACHMENTPATH", (attachPath + File.separator + attachName));
                    sdaRowNew.set("ATTACHMENTSIZE", sdaRow.get("ATTACHMENTSIZE"));
                    attDO.addRow(sdaRowNew);

                    Row woaRow = new Row("WorkOrderAttachment");
                    woaRow.set("ATTACHMENTID", sdaRowNew.get("ATTACHMENTID"));
                    woaRow.set("WORKORDERID", woID);
                    attDO.addRow(woaRow);

                    InputStream stream = null;
                    FileOutputStream fos = null;
                    BufferedInputStream bis = null;
                    try {
                        stream = new FileInputStream(new File(sFile));
                        File outputPath = new File(attachPath);
                        // The name is checked before mkdirs, so a rejected attachment name throws
                        // into the catch and opens no output file.
                        File outputFile = resolveInside(outputPath, attachName);
                        outputPath.mkdirs();
                        fos = new FileOutputStream(outputFile);
                        bis = new BufferedInputStream(stream, buf_len);
                        byte bufr[] = new byte[buf_len];
                        int c = 0;
                        int br = 0;
                        // The file is copied in chunks of buf_len (1024) bytes.
                        while ((c = bis.read(bufr, 0, buf_len)) != -1) {
                            fos.write(bufr, 0, c);
                            br += c;
                        }
                        ReplicationUtil.logFileCreation("attachment", attachPath + fileSep + attachName);
                  
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception creating attachment for request", e);
                } finally {
                    if (fos != null) { fos.close(); }
                    if (bis != null) { bis.close(); }
                    if (stream != null) { stream.close(); }
                }
                }
                ResourcesUtil.getInstance().add(attDO);
            }
            
            // The technician and assignment notices go out only when the request ended up with an
            // owner.
            if(ownerID != null){
            notifyOnRequest(woID, ownerID, "Technician", woDO);
            notifyOnRequest(woID, (Long) woRow.get("REQUESTERID"), "RequestAssignReqrNotify", woDO);                
            }
    
            // A failure notifying group members is logged and written to the error log. It does
            // not stop request creation.
            if(woDO != null && woDO.containsTable("WorkOrder_Queue")) {
                try{
                    QueueUtil.getInstance().checkAndSendQNotification(woID);
                }catch(Exception ex){
                    String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
                    logger.log(Level.SEVERE, msg,ex);
                    try{
                        sdUtil.populateErrorLog("Helpdesk",msg,"");
                    }catch(Exception se){
                        logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group." ,se);
                    }
                }       
            }     
            notifyOnRequest(woID, (Long) woRow.get("REQUESTERID"), "RequesterAck", woDO);
            // The request is resolved only after the requester acknowledgement has been sent.
            if(isResolvedStatus){
                resolveRequest(woID.toString(), sdUtil.getSystemUser(), ServiceDeskUtil.getInstance().getScheme());
            } 
            notifyOnRequest(woID,null,"TechIntimation",woDO);
            checkAndSendBRNotification(ruleNotificationList, woID);
            
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woDO.getFirstRow("WorkOrder").get("WORKORDERID"));
            // The history entry is credited to the AaaUser whose FIRST_NAME is "System".
            Long userID = (Long) dbUtils.getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0), "USER_ID");
            historyRow.set("OPERATIONOWNERID", userID);
            historyRow.set("OPERATION", "CREATE");
            if (request != null) {
                historyRow.set("DESCRIPTION", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.success"), woID.toString(), sReqID.toString()));
            } else {
                historyRow.set("DESCRIPTION", "New request with ID " + woID.toString() + ", created from Preventive Maintenance Task " + sReqID.toString());
            }
            historyRow.set("OPERATIONTIME", new Long(createdTime));
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            historyDO.addRow(historyRow);
            if(isTechAssignedByTAA){
                Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                woHistoryDiffRow.set("CURRENT_VALUE", "YES");  
                historyDO.addRow(woHistoryDiffRow);
                // The history row and its diff row share one HISTORYID.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
            }
            ResourcesUtil.getInstance().add(historyDO);
        }
        logger.log(Level.FINE," woID {0}", woID);
        return woID;
    }

    /**
     * Gets the SQ to the get Scheduled Request for creating Request
     *
     * @param sReqID the scheduled request ID
     * @return SelectQueryImpl
     */
    private SelectQueryImpl getSReqSelectQuery(Long sReqID) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderToCI", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderAttachment", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), (Object) sReqID, 0));

        String c1[] = {"WORKORDERID"};
        String c2[] = {"WORKORDERID"};
        Join j1 = new Join("SWorkOrder", "SWorkOrderStates", c1, c2, 2);
        sq.addJoin(j1);

        String c21[] = {"WORKORDERID"};
        String c22[] = {"WORKORDERID"};
        Join j2 = new Join("SWorkOrder", "SWorkOrder_Fields", c21, c22, 1);
        sq.addJoin(j2);


        String c31[] = {"WORKORDERID"};
        String c32[] = {"WORKORDERID"};
        Join j3 = new Join("SWorkOrder", "SWorkOrderAttachment", c31, c32, 1);
        sq.addJoin(j3);

        String c41[] = {"ATTACHMENTID"};
        String c42[] = {"ATTACHMENTID"};
        Join j4 = new Join("SWorkOrderAttachment", "SDeskAttachment", c41, c42, 1);
        sq.addJoin(j4);

        String c51[] = {"WORKORDERID"};
        String c52[] = {"WORKORDERID"};
        Join j5 = new Join("SWorkOrder", "SWorkOrderToCI", c51, c52, 1);
        sq.addJoin(j5);

        logger.log(Level.FINE," Scheduled Request SelectQueryImpl :: {0}", sq);
        return sq;
    }

    
    /**
     * Element 0 of inlineVector is a Vector of file names. Element 1 is a Hashtable from each name
     * to its bytes. Each file is written under ../inlineimages/WorkOrder/<woID>. A failed write is
     * printed and the next name is tried.
     */
    public void storeInlineImages(Vector inlineVector, Long woID) throws Exception {

        String appHome = ".." + File.separator + "inlineimages"+File.separator+"WorkOrder" + File.separator + woID.toString();
        File f1 = new File(appHome);
        // The directory is created before any name is checked, so it exists even when every name
        // is rejected.
        f1.mkdirs();

        Vector name_Vector = (Vector) inlineVector.get(0);
        Hashtable fileHash = (Hashtable) inlineVector.get(1);

        for (int j = 0; j < name_Vector.size(); j++) {
            FileOutputStream fos = null;

            String fileName = (String) name_Vector.get(j);
            try {
                // Names that resolve outside the directory throw into the catch below and are not
                // written.
                fos = new FileOutputStream(resolveInside(f1, fileName));
                int c = 0;
                int br = 0;
                byte bufr[] = (byte[]) (byte[]) fileHash.get(fileName);
                fos.write(bufr);
                ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(appHome)+ File.separator+fileName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
        boolean complete = true;
    }

    /**
     * Stores the files for the "Request" module; see the three-argument overload.
     */
    public Hashtable storeInlineImages(LinkedHashMap fileHash, Long woID) throws Exception {
        return storeInlineImages(fileHash, woID, "Request");
    }

    /**
     * Builds base/name and accepts it only if its canonical path lies strictly below the canonical
     * base directory. Names like "../x" or absolute paths fail with an IOException. A name
     * resolving to the base directory itself also fails, because the check requires a separator
     * after the base path.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

}
