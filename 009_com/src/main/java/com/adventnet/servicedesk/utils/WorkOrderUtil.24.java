package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil 
{
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public void notifyNotes(Long workorderID, Long userID){
        try{
            String title = null;
            String content = null;
            SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request",workorderID);
            String joinCol1[] = {"WORKORDERID"};
            String joinCol2[] = {"WORKORDERID"};
            String joinCol3[] = {"USERID"};
            String joinCol4[] = {"USER_ID"};

            Join join1 = new Join("WorkOrder","Notes",joinCol1,joinCol2,1);
            Join join2 = new Join("Notes","AaaUser",joinCol3,joinCol4,1);
            sql.addJoin(join1);
            sql.setCriteria(new Criteria(com.adventnet.ds.query.Column.getColumn("Notes","WORKORDERID"),workorderID,0));
            sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Notes","*"));
            // Newest note first, because the note text, time and author below are read from the
            // first Notes row.
            SortColumn sc = new SortColumn(com.adventnet.ds.query.Column.getColumn("Notes","NOTESDATE"),false);
            sql.addSortColumn(sc);
            DataObject notesDO = DataAccessUtil.getInstance().get(sql);

            // Only the first description row is used. Its FULLDESCRIPTION is replaced in the
            // in-memory DataObject, and only when the attachment text is non-empty, so the
            // template parser below sees the full description.
            if(notesDO.containsTable("WorkOrderToDescription")){
                Iterator tmpItr = notesDO.getRows("WorkOrderToDescription");
                Row tmpRow = (Row)tmpItr.next();
                Long attachID = (Long)tmpRow.get("ATTACHMENTID");
                if(attachID!=null)
                {
                    String desccontent=AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if(desccontent.length()>0){
                        tmpRow.set("FULLDESCRIPTION",desccontent);
                        notesDO.updateRow(tmpRow);
                    }
                }
            }

            String noteMadeBy="";
            String noteTime="";
            String noteDesc="";
            if(!notesDO.isEmpty())
            {
                if(notesDO.containsTable("Notes")){
                    noteDesc=(String)notesDO.getFirstValue("Notes","NOTESTEXT");
                    // Formats the note time as month abbreviation, day, year and a 12-hour clock
                    // with an AM/PM marker.
                    noteTime = ServiceDeskUtil.getInstance().getTimeAsString(new Long(1), (Long)notesDO.getFirstValue("Notes","NOTESDATE"),"MMM d, yyyy hh:mm a");
                    noteMadeBy = HdServiceDeskUtil.getInstance().getUserName((Long)notesDO.getFirstValue("Notes","USERID"));
                }
            }
            title = (String)NotificationStringParser.getInstance().getSubjectConfiguration("AddedNotes_E-Mail");
            title = (String)NotificationStringParser.getInstance().getNotificationString(notesDO ,title);

            content = (String)NotificationStringParser.getInstance().getContentConfiguration("AddedNotes_E-Mail");
            content = (String)NotificationStringParser.getInstance().getNotificationString(notesDO ,content);

            // The pattern escapes '$' so the placeholder matches literally rather than as an
            // end-of-input anchor.
            content = content.replaceAll("\\$NoteMadeBy",noteMadeBy);
            content = content.replaceAll("\\$NoteTime",noteTime);
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                // Under an MSP license the note text has backslashes and dollar signs escaped. The
                // same escaped text is then put into both the content and the title.
                noteDesc = Matcher.quoteReplacement(noteDesc);
            }
            // String.replace treats both arguments literally, so no regex escaping applies here.
            content = content.replace("$NoteDesc",noteDesc);

            title = title.replace("$NoteMadeBy",noteMadeBy);
            title = title.replace("$NoteTime",noteTime);
            title = title.replace("$NoteDesc",noteDesc);

            String toAddress = NotificationFactory.getInstance().getNotifyToAddress(userID,"E-Mail");
            logger.log(Level.FINE," toAddress :: " + toAddress + "\n content :: " + content + "\n title :: " + title); //No I18N
            String messageID = null;
            if(sdUtil.isHtmlEnabledForNotification())
            {
                // CRLF must be converted before lone LF. Otherwise each CRLF would become "\r<br>"
                // instead of a single "<br>".
                content = content.replaceAll("\r\n","<br>"); //No I18N
                content = content.replaceAll("\n","<br>"); //No I18N

                messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,null);
            }
          else 
            {
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content);
            }
            logger.log(Level.FINE," messageID :: {0}",messageID);
            // Notification and history rows are written only when the mail call returned a message
            // ID.
            if(messageID!=null){
                Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID,null,title,content,"REQTECH",messageID,toAddress,null,null,null,"Request");//No I18N
                sdUtil.populateNotifyWO(notificationID,workorderID,"REQTECH",false);//No I18N
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while trying to notify for request addition. {0}",e);//No I18N
            e.printStackTrace();
        }
    }
    /**
     * Appends to any existing resolution with an HTML line break. For example, existing "A" plus
     * new "B" is stored as "A <br/> B". With no existing row the new text is stored as is.
     */
    public DataObject appendResolution(Long requestID, String resolution, Long userID) throws Exception {
        if(resolution != null){
            resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
        }
        Criteria cr = new Criteria(Column.getColumn("RequestResolution","REQUESTID"),requestID,0);
        String resol = null;
        DataObject resDO = DataAccessUtil.getInstance().get("RequestResolution",cr); //No I18N
        logger.log(Level.FINE,"appendResolution pre DO "+resDO);

        if(resDO.containsTable("RequestResolution")){
            resol = (String)resDO.getFirstValue("RequestResolution","RESOLUTION");
            String appendedResol = resol + " <br/> "+ resolution;
            return enterResolution(requestID, appendedResol, userID);
        }
     else
        return enterResolution(requestID,resolution, userID);
    }
    public DataObject enterResolution(Long requestID, String resolution, HttpServletRequest request) throws Exception 
  {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        return enterResolution(requestID, resolution, userID);
    }
    /**
     * "<p />" is stripped after removing MS HTML comments. A resolution that is empty after this
     * cleanup is rejected below.
     */
    public DataObject enterResolution(Long requestID, String resolution, Long userID) throws Exception {
        if(resolution != null){
            resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
            resolution = resolution.replaceAll("<p />",""); //No I18N
        }
      logger.log(Level.FINE,"enterResolution >>> requestID : {0} \tresolution : {1}",new Object[]{requestID,resolution});
        // Null or empty input stores nothing and returns null rather than throwing.
        if (resolution == null || resolution.equals(""))
   {
    logger.log(Level.WARNING,"Empty Resolution Cannot be added");
            Exception sce = new ServiceDeskException("Cannot add Empty or NULL Resolution");
            return null;
        }

  DataObject resolutionDO = getWorkOrderPersonality(requestID);

  // The system user skips the closed-request edit check. Every other user gets an exception if the
  // closed request is not editable.
  if(!userID.equals(ServiceDeskUtil.getInstance().getSystemUser())){
            if (!isEditableIfClosed(resolutionDO)){
                logger.log(Level.WARNING, "User does not have permission to edit closed request.");
                throw new Exception("User does not have permission to edit closed request.");
            }
        }

        Long time = new Long(System.currentTimeMillis());
  Boolean sameResolution = false;
        String resolutionFromDO = null;
        if(resolutionDO.containsTable("RequestResolution")){
         resolutionFromDO = (String)resolutionDO.getFirstValue("RequestResolution","RESOLUTION");
        }
  // An identical resolution leads to no write and no history entry.
  if(resolutionFromDO != null && resolutionFromDO.equals(resolution)){
            sameResolution = true;
        }

  // An empty personality DataObject means the request does not exist, and the else branch throws
  // ER_NO_DATA_EXISTS.
  if (!resolutionDO.isEmpty()) {
            if(resolutionDO.containsTable("RequestResolution")){
             DataObject updatedResolution = null;
       if(!sameResolution){
                    logger.log(Level.FINE,"Going to update the Resolution.");
                    resolutionDO.set("RequestResolution", "RESOLUTION", resolution);
                    resolutionDO.set("RequestResolution", "LASTUPDATEDTIME", time);
           resolutionDO.set("RequestResolver","TECHNICIANID",userID);
          // The history entry is built from the already modified resolutionDO before update()
          // persists it. Keep this order.
          DataObject historyDO = getInstance().addWOHistoryWithDiff(userID, resolutionDO, requestID,"RESOLUTION UPDATE");//No I18N
          ResourcesUtil.getInstance().add(historyDO);
          update(resolutionDO);
         }
                // The update path always returns null, whether or not it wrote. Only the add path
                // returns a DataObject.
                return updatedResolution;
            }
      else{
             logger.log(Level.FINE,"Going to add the Resolution.");
       DataObject resolDO = DataAccessUtil.getInstance().constructDataObject();
             Row resolRow = new Row("RequestResolution");
       resolRow.set("REQUESTID", requestID);
       resolRow.set("RESOLUTION", resolution);
       resolRow.set("LASTUPDATEDTIME", time);
       resolDO.addRow(resolRow);
       Row resolverRow = new Row("RequestResolver");
       resolverRow.set("REQUESTID", requestID);
       resolverRow.set("TECHNICIANID",userID);
       resolDO.addRow(resolverRow);
       // The resolution and resolver rows are added together. History is recorded afterwards as
       // "RESOLUTION ADD", with the full text as its diff.
       DataObject addResolution = ResourcesUtil.getInstance().add(resolDO);
             DataObject history = getInstance().addWOHistory(userID, requestID,"RESOLUTION ADD");//No I18N
             getInstance().addWOHistoryDiff((Long)history.getFirstValue("WorkOrderHistory","HISTORYID"),"RESOLUTION",resolution);//No I18N
             return addResolution;
            }
      } 
  else{
         ServiceDeskException sde = new ServiceDeskException("Request does not exist.");
         sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));//No I18N
         throw sde;
     }
    }

    /**
     * Each selected ID is assigned on its own. Results are sorted into three lists that are
     * exposed as comma-separated request attributes. Statuses "assign_OnTime" and "group_Assigned"
     * are not recorded in any list.
     */
    public void assignOwnerForBulkRequests(Long ownerID,String[] checkbox,HttpServletRequest request,String operationName)throws Exception
 { 
      ArrayList<String> onLeaveAssignedWoids = new ArrayList<String>();
        ArrayList<String> notAssignedWOids = new ArrayList<String>();
  ArrayList<String> assignOperationNegatedWOids = new ArrayList<String> ();
  if(checkbox!= null && checkbox.length >0 )
  {
   for(int i=0;i<checkbox.length;i++)
           {
    WorkOrderForm wof = new WorkOrderForm();
    wof.setWorkOrderID(checkbox[i].toString());
    wof.setTechnician(ownerID.toString());
    wof.setSpotEdit(true);
    String status = "assign_Failure";
    try
    {
     // assignOwnerForRequest turns most failures into a status. Only ServiceDeskException code
     // 80000 reaches the catch below, and other exceptions propagate out of this loop.
     status= assignOwnerForRequest(wof, request,operationName);
     if(status.equalsIgnoreCase("assign_OnCreatedTime") || status.equalsIgnoreCase("assign_OnDueByTime")  )
     {
      onLeaveAssignedWoids.add(checkbox[i].toString());
     }  
     else if(status.equalsIgnoreCase("assign_Failure") || status.equalsIgnoreCase("tech_NotInSite"))
     {
      notAssignedWOids.add(checkbox[i].toString());
     }
    }
    catch(ServiceDeskException sde)
    {
     // Code 80000 means the system denied the operation. It is logged to the system log, and the
     // ID is collected as negated. Other ServiceDeskExceptions are dropped silently.
     if(  sde.getErrorCode() == 80000)
     {
      String negateReason  = (String) sde.getResultObj().getAttribute("REASON"); //No i18N
      String actionDetails = (String) sde.getResultObj().getAttribute("ACTION_INFO"); //No i18N
      String loggedInUserName =  ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
      String sysMessage = "Negate action : PickUp Operation by "+loggedInUserName+" for WorkOrderID : "+(checkbox[i].toString())+" is Denied by System. Reason : "+negateReason;
      logger.log(Level.INFO, sysMessage); 
      ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, actionDetails, 1, 2); //No I18N
      assignOperationNegatedWOids.add (checkbox[i].toString());
     }
    }
   }           
  }

        if(!onLeaveAssignedWoids.isEmpty())
        {
         // Joins with spaces, trims, then turns the spaces into commas. For example, "12 15 20 "
         // becomes "12,15,20". This relies on the IDs containing no spaces.
         StringBuilder sb = new StringBuilder();
         for (String str : onLeaveAssignedWoids) 
         {
          sb.append(str).append(" "); //No I18N
         }  
  
   String Woids = sb.toString();
   Woids = Woids.trim();
   Woids = Woids.replaceAll(" ",","); //No I18N
   request.setAttribute("onLeaveAssignedWoids",Woids);
     }

        if(!notAssignedWOids.isEmpty())
        {
         StringBuilder sb = new StringBuilder();
         for (String str : notAssignedWOids) 
         {
          sb.append(str).append(" "); //No I18N
         }

   String Woids = sb.toString();
   Woids = Woids.trim();
   Woids = Woids.replaceAll(" ",","); //No I18N
   request.setAttribute("notAssignedWOids",Woids);
            // ownerID is exposed only alongside the not-assigned and negated lists.
            request.setAttribute("ownerID",ownerID);
        }

        if(!assignOperationNegatedWOids.isEmpty())
        {
         StringBuilder sb = new StringBuilder();
         for (String str : assignOperationNegatedWOids) 
         {
          sb.append(str).append(" ");//No i18N
         }

   String Woids = sb.toString();
   Woids = Woids.trim();
   Woids = Woids.replaceAll(" ",",");//No i18N
   request.setAttribute("assignOperationNegatedWOids",Woids);
            request.setAttribute("ownerID",ownerID);
        }
    }


  public String assignOwnerForRequest(WorkOrderForm wof, HttpServletRequest request,String operationName)throws Exception 
 {
  Long userID = ServiceDeskUtil.getInstance().getUserId();
  Locale locale = ResourcesUtil.getInstance().getLocale(userID);
  SDResourceBundle bnd = new SDResourceBundle(locale);
  String status="assign_Failure";
  // A value of 0 means "not given". A non-numeric ID throws NumberFormatException here, outside
  // the try block.
  Long woID = 0L,ownerID=0L,groupID=0L;
  if(wof!=null)
        {
   String workOrderID = wof.getWorkOrderID();
   String tech = wof.getTechnician();
   String group = wof.getGroup();
   if(workOrderID != null ){
          woID = new Long(workOrderID);
         }
   if(tech != null ){
          ownerID = new Long(tech);
         }
   if(group != null ){
          groupID = new Long(group);
         }
  }     
  // Without a request ID nothing is changed, and the method returns "assign_Failure".
  if(!woID.equals(new Long(0))) 
  {
   try
   {
    boolean techInSite=false;
            boolean viewAll =  true;
    DataObject woDO = getWorkOrderPersonality(woID);
    Long siteId = (Long)woDO.getFirstValue("WorkOrder","SITEID");
    // A null site becomes 0. Null site mappings below also become 0, so an unsited request matches
    // an owner who has a null-site mapping.
    siteId = (siteId==null) ? new Long(0) : siteId;
    if(!ownerID.equals(new Long(0))){
                    DataObject dob =  DataAccessUtil.getInstance().get("UserSiteMapping", new com.adventnet.ds.query.Criteria( com.adventnet.ds.query.Column.getColumn("UserSiteMapping", "USERID"), ownerID , 0 )); //No I18N
      Iterator itr = dob.get("UserSiteMapping","SITEID"); //No I18N
      ArrayList assocSites = new ArrayList(50);
      while(itr.hasNext()){
                        Object siteIdObj = itr.next();
           siteIdObj = (siteIdObj == null) ? new java.lang.Long(0) : siteIdObj;
           assocSites.add(siteIdObj);
                    }
      techInSite = assocSites.contains(siteId);
                    // viewAll starts true and only changes under an MSP license.
                    if( ServiceDeskUtil.getInstance().isMSPLicense() ){
                        // Owner sees all requests only without any scoped view role, or as SDAdmin
                        String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};
                        for(int j=0;j<viewScope.length;j++){
                        viewAll &= !(ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j],ownerID));
                        }
                        viewAll |= ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",ownerID); //No I18N
                    }
     }
    else{
                    // With no owner given (group assignment) the site check does not apply.
                    techInSite=true;
                }
          // Either the request exists and the owner covers its site, or, under MSP, the request
          // has no site and the owner can view all requests.
          if((woDO.containsTable("WorkOrder") && techInSite)||(ServiceDeskUtil.getInstance().isMSPLicense()&& siteId.longValue()==0 && viewAll)){
          Boolean isUpdatedRequest = updateRequest(woID.toString(),wof,(HttpServletRequest)null,false,false);
           if(isUpdatedRequest){
            if(!ownerID.equals(new Long(0)))
            {
             Row woRow=woDO.getFirstRow("WorkOrder");
             Long duebytime=(Long)woRow.get("DUEBYTIME");
             Long createdtime=(Long)woRow.get("CREATEDTIME");
             String backupTechBehav = getInstance().backupTechValue();
             // The leave check uses the created time or the due-by time, depending on the backup
             // technician setting. A technician on leave is still assigned, but the status reports
             // it.
             if("CreatedTime".equalsIgnoreCase(backupTechBehav)){
              if(getInstance().isTechOnLeave(new Long(ownerID.longValue()),createdtime)){
                status="assign_OnCreatedTime";
              }
              else{status="assign_OnTime"; }
             }
             else{
              if(getInstance().isTechOnLeave(new Long(ownerID.longValue()),duebytime)){
               status="assign_OnDueByTime";
              }
              else {status="assign_OnTime";}
             }
             String TechnicianName = ServiceDeskUtil.getInstance().getUserName( ownerID );
             String operationDetail = ""; //No I18N
             if("assignTech".equalsIgnoreCase(operationName)) // No i18N
             {
              operationDetail=bnd.getString("sdp.notification.request.assigntech", new Object[] {woID,TechnicianName});
             }
             else if ("pickUp".equalsIgnoreCase(operationName))
             {
              operationDetail=bnd.getString("sdp.notification.request.pickup", new Object[] {woID,TechnicianName});
             }
             QueueUtil.getInstance().checkAndSendQEditNotification(woID, operationDetail);
            }
            else {
                        // Updated without an owner, so only the group changed.
                        status="group_Assigned"; //No I18N
                    }
           }
           else {
            status= "assign_Failure"; //No I18N
           }
          }
    else{
     logger.log(Level.INFO,"Workorder ["+woID+"] of site ["+siteId+":] could not be assigned to owner "+ownerID+". Since the technician has no scope over this site"); //No I18N
     status="tech_NotInSite";
          }
   }
   catch(Exception e)
            {
       // Code 80000 is rethrown so the bulk caller can record the denial. Every other exception
       // becomes "assign_Failure".
       if(e instanceof ServiceDeskException && ((ServiceDeskException)e).getErrorCode() == 80000 )
       {
        throw e;
       }
    logger.log(Level.INFO,"=======Exception occurred while assigning technician/group to the request."+e); 
    status="assign_Failure"; //No I18N
   }
  }
  // operationState is set to "success" whatever status is returned.
  if(request!=null){
     request.setAttribute("operationState","success"); //No I18N
 }
  return status;
 }

}
