package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    private static int buf_len = 1024;

    /**
     * Both paths are made canonical before comparing, so a name such as "../x" or a symlink that
     * leads out of baseDir fails the check. Path.startsWith matches whole name elements, so
     * "/a/bc" is not inside "/a/b". A name that resolves to baseDir itself is rejected too.
     */
    private static File resolveInside(String baseDir, String fileName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid inline image file name: " + fileName);
        }
        return target;
    }
   
    /**
     * Copies only the first row of sourceUDFTable, and does nothing if sReqDO lacks that table.
     * woDO must already hold a WorkOrder row, because its id becomes the key of the new row.
     */
    private void copyAdditionalFieldToWorkorder(DataObject sReqDO,DataObject woDO,String sourceUDFTable,String destUDFTable) throws Exception{
        
        //Source work order table
        if (sReqDO.containsTable(sourceUDFTable))
        {
            Row swoUDFRow = sReqDO.getFirstRow(sourceUDFTable);
        
            //Destination work order row
            Row woRow = woDO.getFirstRow("WorkOrder");
        
            //Destination work order UDF row
            Row woUDFRow = new Row(destUDFTable);
            
            List columns = swoUDFRow.getColumns();
            woUDFRow.set("WORKORDERID",woRow.get("WORKORDERID"));
            for(int i=0; i<columns.size() ;i++){
                String column = (String)columns.get(i);
                //WORKORDERID alone is taken from the destination work order.
                if (!column.equals("WORKORDERID"))
                    woUDFRow.set(column,swoUDFRow.get(column));
                
            }
            woDO.addRow(woUDFRow);
        }
        
    }

    /**
     * Returns null, not an empty list, when the request has no approval rows. A user approver is
     * its USERID as text. A role approver is its ORGROLEID plus a suffix, e.g. role 5 gives
     * "5_orgRoleId".
     */
    public List getApproversForScheduleRequest(Long sReqID) throws Exception
    {
        List<String> approversForRequest = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
        sql.setCriteria(new Criteria(Column.getColumn("SApprovalDetails", "WOID"), sReqID, 0));
        sql.addSelectColumn(Column.getColumn("SApprovalDetails", "*"));
        DataObject apprDO = DataAccessUtil.getInstance().get(sql);
        if(apprDO.containsTable("SApprovalDetails"))
        {
            approversForRequest = new ArrayList();
            Iterator iter = apprDO.getRows("SApprovalDetails");
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                if(row.get("USERID") !=null)
                {
                    approversForRequest.add(row.get("USERID").toString());
                }
                else
                {
                    approversForRequest.add((row.get("ORGROLEID").toString())+"_orgRoleId");
                }
            }
        }
        return approversForRequest;
    }
    /**
     * Runs a small query first to read IS_CATALOG_TEMPLATE. That flag decides whether the service
     * catalog tables are joined in the full query built below.
     */
    protected SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"));
        Criteria woCR = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0);
        sql.setCriteria(woCR);
        DataObject woDO = ResourcesUtil.getInstance().get(sql);
        Boolean isSCatalogTemplate = (Boolean)woDO.getFirstValue("SWorkOrder", "IS_CATALOG_TEMPLATE");
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder_Multi_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderToCI", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderAttachment", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0));
        
        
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
        String c6[] = {"WORKORDERID"};
        // c51 and c6 both name WORKORDERID, so this joins on the work order id like the joins
        // above.
        Join j6 = new Join("SWorkOrder", "SWorkOrder_Multi_Fields", c51, c6, 1);
        sq.addJoin(j6);
               
        // Catalog templates also pull the per-service field table. Its name is looked up from the
        // request's SERVICEID and joined on WORKORDERID.
        if(isSCatalogTemplate){
            sq.addSelectColumn(Column.getColumn("SServiceCatalog_Fields", "*"));
            Join j7 = new Join("SWorkOrder", "SServiceCatalog_Fields", c51, c6, 1);
            sq.addJoin(j7);
            String serviceFieldTblName = ServiceCatalogUtil.getInstance().getServicePMTaskTable((Long)woDO.getFirstValue("SWorkOrder", "SERVICEID"));
            sq.addSelectColumn(Column.getColumn(serviceFieldTblName, "*"));
            Join j8 = new Join("SWorkOrder",serviceFieldTblName , c1, c1, 1);
            sq.addJoin(j8);
        }
        logger.log(Level.FINE, " Scheduled Request SelectQueryImpl :: {0}", sq);
        return sq;
    }
    
    /**
     * Returns woDO unchanged and ignores sReqDO. Subclasses can override it, since it is
     * protected.
     */
    protected DataObject getModifiedDO(DataObject woDO,DataObject sReqDO) throws Exception
    {
        return woDO;
    }
    /**
     * inlineVector holds the file names at index 0 and a Hashtable from name to bytes at index 1.
     * Files go under ../inlineimages/WorkOrder/<woID>, relative to the working directory.
     */
    public void storeInlineImages(Vector inlineVector,Long woID) throws Exception {

        String appHome = ".." + File.separator + "inlineimages"
                + File.separator + "WorkOrder"
                + File.separator + woID.toString();
        File dir = new File(appHome);
        dir.mkdirs();
        Vector name_Vector = (Vector)inlineVector.get(0);
        Hashtable fileHash = (Hashtable)inlineVector.get(1);

        for(int j=0;j<name_Vector.size();j++)
        {
            FileOutputStream fos = null;
            String fileName = (String)name_Vector.get(j);

            try
            {

                fos = new FileOutputStream(resolveInside(appHome, fileName));
                int c = 0;
                int br = 0;
                byte [] bufr = (byte[])fileHash.get(fileName);
                fos.write(bufr);

                ReplMasterModule.logCreateEvent(2,
                    ReplicationUtil.pathFromInlineImagesDir(appHome) + File.separator + fileName);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(fos != null){
                    fos.close();
                }
            }

        }
        boolean stored=true;

    }
    public Hashtable storeInlineImages (LinkedHashMap fileHash, Long woID) throws Exception {
        return this.storeInlineImages(fileHash, woID, "Request");
    }

    /**
     * An empty or null module counts as "Request". Only "Conversation" gets its own tree with an
     * extra folder level. Every other module shares the WorkOrder directory.
     */
    public Hashtable storeInlineImages (LinkedHashMap fileHash, Long modID, String module) throws Exception {
        if(module == null || module.equals("")) {
            module = "Request";
        }

        String appHome = null;
        if(module.equals("Conversation")) {
            appHome = ".." + File.separator + "inlineimages"
                + File.separator + module
                + File.separator + AttachmentUtil.getInstance().getFolderNameForID(modID)
                + File.separator + modID.toString();
        }
        else {
            appHome = ".." + File.separator + "inlineimages"
                + File.separator + "WorkOrder"
                + File.separator + modID.toString();
        }
        File dir = new File(appHome);
        dir.mkdirs();

        Iterator iter = fileHash.keySet().iterator();
        String attachments = null;
        String attSize = null;
        while(iter.hasNext()) {
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            String fileName = (String)iter.next();

            try
            {
                // This method closes each stream from fileHash in the finally block below, even
                // when the name is rejected or the write fails.
                bis = (BufferedInputStream)fileHash.get(fileName);

                fos = new FileOutputStream(resolveInside(appHome, fileName));
                int c = 0;
                int br = 0;
                byte [] bufr = new byte[buf_len];
                // Copies in chunks of buf_len bytes; br ends as the file's total byte count.
                while((c = bis.read(bufr,0,buf_len)) != -1){
                    fos.write(bufr,0,c);
                    br += c;
                }

                try
                {
                    ReplMasterModule.logCreateEvent(2,
                            ReplicationUtil.pathFromInlineImagesDir(appHome) + File.separator + fileName);
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################");
                    e.printStackTrace();
                }

                // Names and sizes are comma lists aligned by position, in the map's insertion
                // order. For example, a.png of 2048 bytes then b.png of 512 gives "a.png,b.png"
                // and "2048,512". A file that fails is left out of both lists.
                if(attachments != null) {
                    attachments = attachments + "," +fileName;
                }
                else {
                    attachments = fileName;
                }
                if(attSize != null) {
                    attSize = attSize + "," + new Integer(br).toString();
                }
                else {
                    attSize = new Integer(br).toString();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(fos != null){
                    fos.close();
                }
                if(bis != null){
                    bis.close();
                }
            }
        }
        logger.log(Level.FINE, "storeInlineImages() attachmentName {0}, attachmentPath {1}, attachmentSize {2}",
                new Object[]{attachments, appHome, attSize});
        // SRC_PATH is always present. The other two keys appear only if at least one file was
        // stored.
        Hashtable ht = new Hashtable();
        ht.put("SRC_PATH" , appHome );
        if(attachments != null){
            ht.put("ATTACHMENT_NAMES",attachments);
        }
        if(attSize != null){
            ht.put("ATTACHMENT_SIZES",attSize);
        }
        return ht;
    }

    public void notifySystemError(String _title,String _content) {
        logger.log(Level.FINE, "notifySystemError called");
        String toAddress = null;
        String messageID = null;

        String title = "SDP Notification: "+ _title;
        String header = "Product Name : " + SDDataManager.getInstance().getProductName();
        header = header + "<br>Build No. : " + SDDataManager.getInstance().getBuildNumber();
        header = header + "<br><p>"+
                "            " + "System Error Notification" +
                "\t\t\t\t\t</p><hr><br>" ;

        String footer ="<br><br><hr><br>";
        footer = footer + "Mail your Queries at product-support@mail.example<br>";

        String content = header+_content+footer;
        DataObject globalconfDO  = null;
        try
        {
            // Fetches every SystemErrorNotification row once. The two narrower criteria then pick
            // the email switch and the escalation id from that result in memory.
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SystemErrorNotification",0);
            Criteria crEscID=cr.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",0);
            Criteria crEmail=cr.and(Column.getColumn("GlobalConfig","PARAMETER"),"EmailSystemError",0);

            globalconfDO  = DataAccessUtil.getInstance().get("GlobalConfig",cr);
            // No configuration rows means no mail and no error.
            if(globalconfDO.isEmpty())
            {

                logger.log(Level.FINE, "System is not configured to notify anyone on system errors.");
                return;
            }
            Row emailRow = globalconfDO.getRow("GlobalConfig",crEmail);
            String toNotify = (String)emailRow.get("PARAMVALUE");
            // Mail is sent only when EmailSystemError is "on", in any letter case.
            if (toNotify!=null && toNotify.equalsIgnoreCase("on")) {
                Row gcrow = globalconfDO.getRow("GlobalConfig",crEscID);
                Long escToID = new Long((String) gcrow.get("PARAMVALUE"));
                logger.log(Level.FINE, "calling escalation ID {0}", escToID);
                Hashtable hash =  NotificationFactory.getInstance().getUsersToNofity(escToID,"E-Mail");
                // Hashtable key order is unspecified, so the order of addresses in the comma list
                // can vary between calls.
                Enumeration en = hash.keys();
                logger.log(Level.FINE, " hash " + hash);
                while(en.hasMoreElements())
                {
                    Long temp = (Long)en.nextElement();
                    if(toAddress != null)
                    {
                        toAddress = toAddress+","+(String)hash.get(temp);
                    }
                    else
                    {
                        toAddress = (String)hash.get(temp);
                    }

                }
                messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml( toAddress, title, content,null);
                NotificationFactory.getInstance().populateNotificationTable(new Long("1"), null, title, content, "", messageID, toAddress, null, null, null,"Request");
            } else {
                logger.log(Level.FINE, "toNotify is off. No Notification send");
            }
        }
        catch(Exception nsee){
            logger.log(Level.FINE, "Exception while notifuing system error {0}", nsee );
            /* exception should not prevent any thing abnormal*/
        }

    }

    /**
     * Both overloads pass null for the global view name and for the two arguments they do not
     * take.
     */
    public SelectQuery getSelectQuery(String viewName, Long userID, HashMap hash) throws Exception {
        return getSelectQuery(null,viewName,userID,hash);
    }

    public SelectQuery getSelectQuery(String globalViewName,String viewName, Long userID, HashMap hash) throws Exception {
        return getSelectQuery(globalViewName,viewName,null,userID,hash,null);
    }

    


}
