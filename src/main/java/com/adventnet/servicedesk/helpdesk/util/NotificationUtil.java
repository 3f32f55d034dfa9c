/*
 * Stores, edits and fills notification templates for a service desk. Each template is a
 * NotificationContent row whose ESCALATETOID links an EscalateToMediator row, which in turn keys
 * the EscalateToN rows that hold one recipient user each. Templates can be added for a business
 * rule, updated one type at a time, updated for a whole module from request parameters, and read
 * back into page attributes for a settings screen. Replace lists of {column, table, placeholder}
 * triples drive getReplacedString, which swaps "$placeholder" tokens for values from a DataObject
 * and turns IDs into display names. Other methods fill link placeholders, make relative hrefs
 * absolute, and send mail notifications for requests, recording each sent message in the
 * Notification tables. Callers reach the one shared instance through getInstance, which also
 * caches the ServiceDeskUtil that the EMAILSIGNATURE placeholder reads.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.json.JSONObject;

/**
 * Callers share one instance from getInstance, which may be an edition class returned by
 * getUtilClassInstance, so code must not assume the instance is exactly this class.
 */
public class NotificationUtil {
    
    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
    
    /**
     * Created on the first getInstance call and then reused for the life of the class.
     */
    private static NotificationUtil notifyUtil;
    private HashMap notificationDetails=null;
    private HashMap notificationStatus=null;
    
    /**
     * Set only by getInstance and read by getReplacedString for the EMAILSIGNATURE placeholder, so
     * it stays null until getInstance has run once.
     */
    private static ServiceDeskUtil servicedeskUtil =null;
    
    /**
     * Synchronized, so two threads making the first call at the same time still create a single
     * instance. The fallback to a plain NotificationUtil applies only when the edition lookup
     * returns null. servicedeskUtil is filled inside the same block, so it is set exactly once,
     * together with the instance.
     */
    public static synchronized NotificationUtil getInstance()throws Exception{
        if(notifyUtil == null){
            // The edition's own class where it names one (HELPDESK_NOTIFICATION_UTIL), else this one.
            notifyUtil = (NotificationUtil) ServiceDeskUtil.getUtilClassInstance("HELPDESK_NOTIFICATION_UTIL", null);
            if(notifyUtil == null){
                notifyUtil =new NotificationUtil();
            }
            servicedeskUtil = ServiceDeskUtil.getInstance();
        }
        return notifyUtil;
    }
    
    public boolean isNotificationEnabled(String notificationName) throws Exception {
        // Passes the check straight to NotificationFactory, which holds the enabled state for each
        // notification name.
        return NotificationFactory.getInstance().isNotificationEnabled(notificationName);
    }
    
    /**
     * Joins the two parts with an underscore: "Change" and "Approval" give "Change_Approval". A
     * null suffix is concatenated as the text "null".
     */
    public String getNotificationTypeName(String rootTypeName, String toAppend) {
        return rootTypeName + "_" + toAppend;
    }

    /**
     * Same join for a numeric suffix: "Rule" and 12L give "Rule_12".
     */
    public String getNotificationTypeName(String rootTypeName, Long longToAppend) {
        return rootTypeName + "_" + longToAppend;
    }
    
    /**
     * Method to be called when adding a BusinessRule and its notification is enabled.
     * Adds the NotificationContent, related data and a row in the intermediate table. 
     *         RuleID, NOTIFICATIONTYPE, SUBJECT, CONTENT, USERIDS - comma separated, ISENABLED
     */
    
    public void addBRNotificationDetails(Long ruleID, String notifType, String subject, String content, String userIds, Boolean isEnabled) throws Exception{
    
        // The content, mediator and recipients are written first. The NOTIFICATIONCONTENTID read
        // back from that DataObject is then used in a second, separate write that maps the content
        // to the rule.
        DataObject notifDO = addNotificationDetails(notifType, subject, content, userIds, isEnabled);
        Row notificationRow = notifDO.getFirstRow("NotificationContent");
        Long notificationID = (Long) notificationRow.get("NOTIFICATIONCONTENTID");       
        DataObject mapDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row ruleNotifMapRow = new Row("RuleNotificationMapping");
        ruleNotifMapRow.set("RULEID",ruleID);
        ruleNotifMapRow.set("NOTIFICATIONCONTENTID", notificationID);
        mapDO.addRow(ruleNotifMapRow);
        
        ResourcesUtil.getInstance().update(mapDO);                        
    }
    
    /**
     * Builds one DataObject holding a mediator row, the content row and, when enabled, one
     * EscalateToN row per user, then writes them all with a single add. The mediator row is added
     * whether or not the notification is enabled, so every content row has an ESCALATETOID.
     * isEnabled is unboxed in the if, so a null value throws NullPointerException. The DataObject
     * built here, not the result of add, is returned, and addBRNotificationDetails reads the
     * content id from it.
     */
    public DataObject addNotificationDetails(String notifType, String subject, String content, String userIds, Boolean isEnabled) throws Exception{
        DataObject notifContDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row notifContRow = new Row("NotificationContent");
        notifContRow.set("NOTIFICATIONTYPE",notifType);
        notifContRow.set("SUBJECT",subject);
        notifContRow.set("CONTENT",content);
        notifContRow.set("ISENABLED",isEnabled);
        Row escRow =  new Row("EscalateToMediator");
        notifContDO.addRow(escRow);
        
        // The id is read from the mediator row already placed in this DataObject, so the content
        // row and each recipient row below carry the same ESCALATETOID value.
        notifContRow.set("ESCALATETOID", notifContDO.getFirstValue("EscalateToMediator", "ESCALATETOID"));
        if(isEnabled){
            logger.log(Level.INFO,"About to add NotificationContent for BR " + notifType);
            // The list is split on commas and each part is parsed as a Long with no trimming.
            // "12,15" gives two recipient rows, for users 12 and 15. "12, 15" or a trailing comma
            // throws NumberFormatException, and a null userIds throws NullPointerException.
            String[] userList = userIds.split(",");
            for (int cnt=0; cnt<userList.length; cnt++) {
                Row usrRow = new Row("EscalateToN");
                usrRow.set("ESCALATETOID", notifContDO.getFirstValue("EscalateToMediator", "ESCALATETOID"));
                usrRow.set("USERID", new Long(userList[cnt]));
                notifContDO.addRow(usrRow);
            }            
        }
        //Content row and recipients are added together
        notifContDO.addRow(notifContRow);
        ResourcesUtil.getInstance().add(notifContDO);
        logger.log(Level.INFO,"NotificationContent data for BR " + notifType + " added in the database");
        // Records the whole DataObject text in the system log under the type name plus
        // "_NOTIFICATION", for example "Request_NOTIFICATION".
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", notifType+"_NOTIFICATION", "DataObject for Notification: \n"+notifContDO.toString(),"",2,1);
        //Trying to add BR -> Need to return the notifContDO and proceed
        return notifContDO;
    }
    
    /**
     * Note: If no subject is given for update, subject and content are not updated
     * @param notifType, Subject, Content, UserIds, isEnabled
     */
    
    public void updateNotificationDetails(String notifType, String subject, String content, String userIds, Boolean isEnabled) throws Exception{
        // Loads the template through getNotificationDetails and changes it in place. A content row
        // for notifType must already exist, or the first set call below fails on a null row.
        // Recipients change only when isEnabled is true. A disabled update leaves the existing
        // EscalateToN rows as they are.
        DataObject notifContEditDO = getNotificationDetails(notifType);
        Row notifContRow = notifContEditDO.getRow("NotificationContent");
        // Subject and content are replaced together or not at all. A null, empty or "null" (any
        // case) subject keeps both old values, even if content is given.
        if (subject != null && !"".equals(subject) && !"null".equalsIgnoreCase(subject)) {
            notifContRow.set("SUBJECT",subject);
            notifContRow.set("CONTENT",content);
        }else {
            logger.log(Level.INFO, "Notification content not updated during edit - not updating it");
        }
        // ISENABLED is written on every call, unlike subject and content.
        notifContRow.set("ISENABLED",isEnabled);
        if(isEnabled){
            Long escToID = (Long)notifContRow.get("ESCALATETOID");
            // The old recipients must be deleted before the new ones are inserted. Both sets share
            // the same ESCALATETOID, so deleting afterwards would also remove the rows just added.
            if (escToID!=null) {
                //Delete the old value rows
                Criteria crit = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),escToID,QueryConstants.EQUAL);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);                
            }
            
            logger.log(Level.INFO,"Update - About to update NotificationContent for BR " + notifType);
            //Create new DO for batching insert rows
            DataObject dataObject = new WritableDataObject();
            String[] userList = userIds.split(",");     
            for (int cnt=0; cnt<userList.length; cnt++) {
                Row usrRow = new Row("EscalateToN");
                // The mediator is reused rather than replaced, so the content row's ESCALATETOID
                // does not change in this path.
                usrRow.set("ESCALATETOID", escToID);   //Already existing ID
                usrRow.set("USERID",new Long(userList[cnt]));
                dataObject.addRow(usrRow);
            }
            ResourcesUtil.getInstance().update(dataObject);
            
        }
        // The changed content row is marked as updated and then written with the CONTENT column
        // named in the escape list given to update.
        notifContEditDO.updateRow(notifContRow);
        ArrayList escapeList = new ArrayList();
        escapeList.add("NotificationContent.CONTENT");
        ResourcesUtil.getInstance().update(notifContEditDO, escapeList);
        
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", notifType+"_NOTIFICATION", "DataObject for Notification: \n"+notifContEditDO.toString(),"",2,2);
    }
    
    /**
     * Walks every template of the module found by getDOForModule and sets ISENABLED from whether
     * the request has a parameter named exactly like the template's type. For example, a parameter
     * "Request_Closed" enables type Request_Closed, and its absence disables it. Recipients change
     * only for enabled rows that also receive a TYPE_USERS parameter. All content rows are written
     * together at the end.
     */
    public void updateNotificationDetails(HttpServletRequest request, String module) throws Exception{
        DataObject notificationDO = getDOForModule(module);
        Iterator iter = notificationDO.getRows("NotificationContent");
        while(iter.hasNext()){
            Row curRow = (Row)iter.next();
            String type = (String)curRow.get("NOTIFICATIONTYPE");
            logger.log(Level.INFO, "TYPE .... " +type);
            // "Change_SLA" (any case) is enabled on every save, whether or not its checkbox
            // parameter is sent. A row with a null NOTIFICATIONTYPE throws NullPointerException
            // here.
            if(!(type.equalsIgnoreCase("Change_SLA")) && request.getParameter(type) == null){
                curRow.set("ISENABLED", Boolean.FALSE);
                logger.log(Level.INFO, "SETTING .... " +"false");

            }else{
                curRow.set("ISENABLED", Boolean.TRUE);
                logger.log(Level.INFO, "SETTING .... " +"true");
                
                // Without a TYPE_USERS parameter, the row keeps its current mediator and
                // recipients. With one, the recipients are replaced by building a new mediator
                // rather than editing the old one.
                if (request.getParameter(type+"_USERS") != null) {
                    DataObject dataObject = new WritableDataObject();
                    Row escRow = new Row("EscalateToMediator");
                    dataObject.addRow(escRow);
                    // The mediator is added on its own first, and the DataObject returned by add
                    // is used from here on. Its ESCALATETOID is read from that stored result
                    // before any recipient row refers to it.
                    dataObject = ResourcesUtil.getInstance().add(dataObject);

                    String userIds = request.getParameter(type+"_USERS");
                    // Same parsing as in addNotificationDetails: "3,4" gives recipients 3 and 4,
                    // while spaces or empty parts throw NumberFormatException.
                    String[] userList = userIds.split(",");     
                    for (int cnt=0; cnt<userList.length; cnt++) {
                        Row usrRow = new Row("EscalateToN");
                        usrRow.set("ESCALATETOID", dataObject.getFirstValue("EscalateToMediator", "ESCALATETOID"));
                        usrRow.set("USERID",new Long(userList[cnt]));
                        dataObject.addRow(usrRow);
                    }
                    ResourcesUtil.getInstance().update(dataObject);
                    // The old id is captured before the row is pointed at the new mediator, so the
                    // old mediator can still be found and deleted afterwards.
                    Long prevValue = (Long)curRow.get("ESCALATETOID");
                    curRow.set("ESCALATETOID", dataObject.getFirstValue("EscalateToMediator", "ESCALATETOID"));
                    
                    if (prevValue!=null) {
                        // Deletes the EscalateToMediator rows with the previous id. The content
                        // row already refers to the new id by this point.
                        Criteria crit = new Criteria(Column.getColumn("EscalateToMediator","ESCALATETOID"),prevValue,QueryConstants.EQUAL);
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                    }
            }
            
            }
            notificationDO.updateRow(curRow);
        }
        ArrayList escapeList = new ArrayList();
        escapeList.add("NotificationContent.CONTENT");
        ResourcesUtil.getInstance().update(notificationDO, escapeList);
        // The log category is the module upper-cased plus "_NOTIFICATION", for example
        // "CHANGE_NOTIFICATION" for "Change".
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", module.toUpperCase()+"_NOTIFICATION", "DataObject for Notification: \n"+notificationDO.toString(),"",2,2);
    }
    
    public DataObject getNotificationDetails(String notificationName) throws Exception{
        // Looks up the template by type alone through NotificationFactory, with no module
        // condition.
        return NotificationFactory.getInstance().getNotificationDetails(notificationName);
    }

    /** The notification of that type kept for the module (NotificationContent.MODULE). */
    public DataObject getNotificationDetails(String notificationName, String module) throws Exception {
        // Both conditions must match, so a template of the same type kept under another module is
        // not returned.
        Criteria ofModule = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("NotificationContent", "MODULE"), module, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("NotificationContent", ofModule);
    }
        
    /**
     * Each entry is {column, table, placeholder}. getReplacedString reads the column from the
     * first row of the table and replaces "$placeholder" with it. SITEID appears under several
     * placeholders, and getReplacedString tells them apart by placeholder to give the site name,
     * description, address, city, postal code or account. EMAILSIGNATURE has no table because its
     * value comes from the current user.
     */
    public ArrayList getReplaceListForProblem(){
        ArrayList list =  new ArrayList();
        
        list.add(new String[]{"PROBLEMID", "Problem", "ProblemID"});
        list.add(new String[]{"REPORTEDTIME", "Problem", "CreatedDate"});
        list.add(new String[]{"DUEBYTIME", "Problem", "DueByDate"});    
        list.add(new String[]{"TITLE", "Problem", "Title"});
        list.add(new String[]{"FULL_DESCRIPTION", "ProblemToDescription", "Description"});
        list.add(new String[]{"STATUSID", "Problem", "Status"});
        list.add(new String[]{"PRIORITYID", "Problem", "Priority"});
        list.add(new String[]{"URGENCYID", "Problem", "Urgency"});
        list.add(new String[]{"CATEGORYID", "Problem", "Category"});
        list.add(new String[]{"SUBCATEGORYID", "Problem", "SubCategory"});
        list.add(new String[]{"ITEMID", "Problem", "Item"});                
        list.add(new String[]{"ORIGINATORID", "Problem",  "ReportedBy"});
        list.add(new String[]{"OWNERID", "Problem", "Technician"});
        list.add(new String[]{"SITEID", "Problem", "Site"});  
        list.add(new String[]{"SITEID", "Problem", "siteDescription"});  
        list.add(new String[]{"SITEID", "Problem", "siteAddress"});  
        list.add(new String[]{"SITEID", "Problem", "siteCity"});  
        list.add(new String[]{"SITEID", "Problem", "sitePostalcode"});  

    
        //Solution
        list.add(new String[]{"DESCRIPTION", "Solution",  "Solution"});
        //For Problem-Investigated
        list.add(new String[]{"ROOTCAUSE", "ProblemResolution",  "RootCause"});
        //For Problem-Workaround
        list.add(new String[]{"DESCRIPTION", "WorkAround",  "WorkAround"});
        list.add(new String[]{"KNOWNERROR", "ProblemResolution",  "KnownError"});
        list.add(new String[]{"SYMPTOMS", "ProblemResolution",  "Symptoms"});
        list.add(new String[]{"IMPACTDESC", "ProblemResolution",  "ImpactDesc"});
        list.add(new String[]{"IMPACTID", "ProblemResolution",  "Impact"});
                        
        // UDF_CHAR10 to UDF_CHAR12 come before UDF_CHAR1 because replacement is by plain
        // substring. If "$UDF_CHAR1" were replaced first, "$UDF_CHAR10" would turn into that value
        // followed by "0".
        list.add(new String[]{"UDF_CHAR10","Problem_Fields","UDF_CHAR10"});
        list.add(new String[]{"UDF_CHAR11","Problem_Fields","UDF_CHAR11"});
        list.add(new String[]{"UDF_CHAR12","Problem_Fields","UDF_CHAR12"});    
        list.add(new String[]{"UDF_CHAR1","Problem_Fields","UDF_CHAR1"});
        list.add(new String[]{"UDF_CHAR2","Problem_Fields","UDF_CHAR2"});
        list.add(new String[]{"UDF_CHAR3","Problem_Fields","UDF_CHAR3"});    
        list.add(new String[]{"UDF_CHAR4","Problem_Fields","UDF_CHAR4"});    
        list.add(new String[]{"UDF_CHAR5","Problem_Fields","UDF_CHAR5"});    
        list.add(new String[]{"UDF_CHAR6","Problem_Fields","UDF_CHAR6"});    
        list.add(new String[]{"UDF_CHAR7","Problem_Fields","UDF_CHAR7"});    
        list.add(new String[]{"UDF_CHAR8","Problem_Fields","UDF_CHAR8"});    
        list.add(new String[]{"UDF_CHAR9","Problem_Fields","UDF_CHAR9"});                    
        list.add(new String[]{"UDF_LONG1","Problem_Fields","UDF_LONG1"});    
        list.add(new String[]{"UDF_LONG2","Problem_Fields","UDF_LONG2"});    
        list.add(new String[]{"UDF_LONG3","Problem_Fields","UDF_LONG3"});    
        list.add(new String[]{"UDF_LONG4","Problem_Fields","UDF_LONG4"});                    
        list.add(new String[]{"UDF_DATE1","Problem_Fields","UDF_DATE1"});    
        list.add(new String[]{"UDF_DATE2","Problem_Fields","UDF_DATE2"});    
        list.add(new String[]{"UDF_DATE3","Problem_Fields","UDF_DATE3"});    
        list.add(new String[]{"UDF_DATE4","Problem_Fields","UDF_DATE4"});    
        
        list.add(new String[]{"SITEID", "Problem", "AccountName"});  
        list.add(new String[]{"EMAILSIGNATURE",null,"EmailSignature"});

        return list;
    }
        
    /**
     * Same triple format as the problem list. The TITLE column feeds two placeholders, Title and
     * ChangeTitle, and IMPACTID is read from ChangeDetails while ImpactDesc comes from
     * ChangeResolution.
     */
    public ArrayList getReplaceListForChange(){
        ArrayList list =  new ArrayList();
        
        list.add(new String[]{"CHANGEID", "ChangeDetails", "ChangeID"});
        list.add(new String[]{"CREATEDTIME", "ChangeDetails", "CreatedTime"});
        list.add(new String[]{"COMPLETEDTIME", "ChangeDetails", "CompletedTime"});
        list.add(new String[]{"SCHEDULEDENDTIME", "ChangeDetails", "ScheduledEndTime"});
        list.add(new String[]{"SCHEDULEDSTARTTIME", "ChangeDetails", "ScheduledStartTime"});
	
        list.add(new String[]{"TITLE", "ChangeDetails", "Title"});
        list.add(new String[]{"TITLE", "ChangeDetails", "ChangeTitle"});
        list.add(new String[]{"FULL_DESCRIPTION", "ChangeToDescription", "Description"});
        // Workflow status and stage ids are turned into names through the change status and stage
        // definitions loaded in getReplacedString.
        list.add(new String[]{"WFSTATUSID", "ChangeDetails", "StatusName"});
        list.add(new String[]{"WFSTAGEID", "ChangeDetails",  "StageName"});
        list.add(new String[]{"PRIORITYID", "ChangeDetails", "Priority"});
        list.add(new String[]{"URGENCYID", "ChangeDetails", "Urgency"});
        list.add(new String[]{"CHANGETYPEID", "ChangeDetails", "ChangeType"});
        list.add(new String[]{"CATEGORYID", "ChangeDetails", "Category"});
        list.add(new String[]{"SUBCATEGORYID", "ChangeDetails", "SubCategory"});
        list.add(new String[]{"ITEMID", "ChangeDetails", "Item"});
        list.add(new String[]{"INITIATORID", "ChangeDetails", "InitiatedBy"});
        list.add(new String[]{"TECHNICIANID", "ChangeDetails", "Technician"});
        list.add(new String[]{"GROUPID", "ChangeDetails","Group"});
        list.add(new String[]{"SITEID", "ChangeDetails", "Site"});  
        list.add(new String[]{"SITEID", "ChangeDetails", "siteDescription"});  
        list.add(new String[]{"SITEID", "ChangeDetails", "siteAddress"});  
        list.add(new String[]{"SITEID", "ChangeDetails", "siteCity"});  
        list.add(new String[]{"SITEID", "ChangeDetails", "sitePostalcode"});  

        list.add(new String[]{"RESOLUTION", "ChangeResolution", "Resolution"});
        list.add(new String[]{"BACKOUTPLAN", "ChangeResolution", "BackOut"});
        list.add(new String[]{"ROLLOUTPLAN", "ChangeResolution", "RollOut"});
        list.add(new String[]{"CHECKLIST", "ChangeResolution", "CheckList"});
        list.add(new String[]{"IMPACTDESC", "ChangeResolution", "ImpactDesc"});
        list.add(new String[]{"IMPACTID", "ChangeDetails", "Impact"});
        list.add(new String[]{"REVIEW", "ChangeResolution", "Review"});

        // As in the problem list, the two-digit UDF_CHAR entries come first, so their placeholders
        // are not partly consumed by "$UDF_CHAR1".
        list.add(new String[]{"UDF_CHAR10","Change_Fields","UDF_CHAR10"});
        list.add(new String[]{"UDF_CHAR11","Change_Fields","UDF_CHAR11"});
        list.add(new String[]{"UDF_CHAR12","Change_Fields","UDF_CHAR12"});    
        list.add(new String[]{"UDF_CHAR1","Change_Fields","UDF_CHAR1"});
        list.add(new String[]{"UDF_CHAR2","Change_Fields","UDF_CHAR2"});
        list.add(new String[]{"UDF_CHAR3","Change_Fields","UDF_CHAR3"});    
        list.add(new String[]{"UDF_CHAR4","Change_Fields","UDF_CHAR4"});    
        list.add(new String[]{"UDF_CHAR5","Change_Fields","UDF_CHAR5"});    
        list.add(new String[]{"UDF_CHAR6","Change_Fields","UDF_CHAR6"});    
        list.add(new String[]{"UDF_CHAR7","Change_Fields","UDF_CHAR7"});    
        list.add(new String[]{"UDF_CHAR8","Change_Fields","UDF_CHAR8"});    
        list.add(new String[]{"UDF_CHAR9","Change_Fields","UDF_CHAR9"});                    
        list.add(new String[]{"UDF_LONG1","Change_Fields","UDF_LONG1"});    
        list.add(new String[]{"UDF_LONG2","Change_Fields","UDF_LONG2"});    
        list.add(new String[]{"UDF_LONG3","Change_Fields","UDF_LONG3"});    
        list.add(new String[]{"UDF_LONG4","Change_Fields","UDF_LONG4"});                    
        list.add(new String[]{"UDF_DATE1","Change_Fields","UDF_DATE1"});    
        list.add(new String[]{"UDF_DATE2","Change_Fields","UDF_DATE2"});    
        list.add(new String[]{"UDF_DATE3","Change_Fields","UDF_DATE3"});    
        list.add(new String[]{"UDF_DATE4","Change_Fields","UDF_DATE4"});   
        
        list.add(new String[]{"SITEID", "ChangeDetails", "AccountName"});  
        list.add(new String[]{"EMAILSIGNATURE",null,"EmailSignature"});
        // SLAID has its own branch in getReplacedString, which turns the id into the change SLA's
        // name.
        list.add(new String[]{"SLAID","ChangeDetails","SLAName"});

        return list;
    }
    
    /**
     * A notification template as a workflow's notification statement sends it: subject, content
     * and whom it notifies (notify_to), as the statement keeps it (user_notification_template).
     */
    public static JSONObject getNotificationTemplateDetails(Long templateId) throws Exception {
        return SDPAPIUtil.getEntityBeanObject("user_notification_template", templateId);
    }

    /**
     * USERID falls into the user branch of getReplacedString, so $CreatedBy becomes the user's
     * name, or "N/A" when no user id is present.
     */
    public static ArrayList getReplaceListForAnnouncement() throws Exception {
        ArrayList list =  new ArrayList();
        list.add(new String[]{"DATE_FROM", "Announcement", "StartDate"});
        list.add(new String[]{"DATE_TO", "Announcement", "EndDate"});
        list.add(new String[]{"TITLE", "Announcement", "AnnouncementTitle"});
        list.add(new String[]{"MESSAGE", "Announcement",  "AnnouncementDescription"});
        list.add(new String[]{"USERID", "Announcement",  "CreatedBy"});
        return list;
    }
    
    /**
     * CREATEDBY and OWNERID are both rendered as user names. Columns with no branch in
     * getReplacedString, such as COMMENTS, are inserted as stored.
     */
    public static ArrayList getReplaceListForTask() throws Exception {
        ArrayList list =  new ArrayList();
        list.add(new String[]{"TASKID", "TaskDetails", "TaskId"});
        list.add(new String[]{"CREATEDDATE", "TaskDetails", "CreatedDate"});
        list.add(new String[]{"SCHEDULEDSTARTTIME", "TaskDetails", "StartDate"});
        list.add(new String[]{"SCHEDULEDENDTIME", "TaskDetails", "DueByDate"});
        list.add(new String[]{"TITLE", "TaskDetails", "TaskTitle"});
        list.add(new String[]{"DESCRIPTION", "TaskDetails", "TaskDescription"});
        list.add(new String[]{"COMMENTS", "TaskDetails", "TaskComments"});
        list.add(new String[]{"CREATEDBY", "TaskDetails",  "CreatedBy"});
        list.add(new String[]{"OWNERID", "TaskDetails", "Technician"});
        return list;
    }
    
    /**
     * MODULE has no branch in getReplacedString, so $EntityLink receives the column's stored value
     * unchanged.
     */
    public static ArrayList getReplaceListForEventReminder() throws Exception {
        ArrayList list =  new ArrayList();
        list.add(new String[]{"TASKDATE", "TaskTable", "ReminderDate"});
        list.add(new String[]{"TASKTEXT", "TaskTable", "ReminderDescription"});
        list.add(new String[]{"MODULE", "TaskTable", "EntityLink"});
        return list;
    }
    
    
            
    /**
     * For each triple whose placeholder text occurs in title, reads the value, converts it by
     * column name and placeholder, and replaces every "$placeholder". The lookup tables are loaded
     * once before the loop, not per placeholder. ID lookups follow one rule: a known id becomes
     * its name, an unknown id stays as the number, and a missing value becomes "". Example:
     * "Priority: $Priority" with PRIORITYID 2, defined as "High", gives "Priority: High". An
     * undefined id of 99 gives "Priority: 99".
     */
    public String getReplacedString(String title,DataObject dataObject,ArrayList colNames) throws Exception{
        int size = colNames.size();
        
        //Problem related tables       
        Hashtable priorities = WorkOrderUtil.getInstance().priorityDefinition();
        Hashtable stages = SDUtil.stageDefinition();
        ReadOnlyMap wfstatus = ChangeAdminUtil.getInstance().getAllStatusDefinition();
        ReadOnlyMap wfstage = ChangeAdminUtil.getInstance().getAllStageDefinition();
        WorkOrderUtil.getInstance().statusDefinition();
        Hashtable urgencies = SDUtil.urgencyDefinition();
        HdServiceDeskUtil.getInstance().getAllTechnician();
        Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition();
        Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition();
        Hashtable items = WorkOrderUtil.getInstance().itemDefinition();
      
        
        //Change related tables
        ReadOnlyMap  changeTypes = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition();      
        Hashtable impacts = SDUtil.impactDefinition();
        
        SDUtil.serviceDefinition(null, Boolean.TRUE.booleanValue());
       
        Hashtable queue = QueueUtil.getInstance().getAllQueues();
        HashMap sites = (HashMap) ServiceDeskUtil.getInstance().getAllSite();
        
        for(int i =0 ; i<size;i++){
            String[] curCol = (String[])colNames.get(i);
            
            String colName = curCol[0];
            String tableName = curCol[1];
            String toBeReplaced = curCol[2];
            // The test looks for the placeholder without its "$", so any text containing the word
            // starts the lookup. Only "$"-prefixed occurrences are changed below.
            if(title.indexOf(toBeReplaced)>=0){
                Object value = null;
                // dataObject must not be null, as it is used here for every placeholder found.
                // When the table is absent, value stays null and the placeholder is removed at the
                // end, unless a branch below supplies its own value.
                if(dataObject.containsTable(tableName)){
                    value = dataObject.getFirstValue(tableName,colName);
                }
                // Dates in a DataObject that contains ChangeDetails are formatted with the current
                // user's time settings. All others use the fixed pattern "dd-MMM-yyyy HH:mm". The
                // value is cast to Long in both paths.
                if(HdNotificationUtil.getInstance().isDateColumn(colName)){
                    if (dataObject != null && dataObject.containsTable("ChangeDetails")) {
                        ServiceDeskUtil sdObject = ServiceDeskUtil.getInstance();
                        value =sdObject.getTimeAsString(sdObject.getUserId(),(Long)value,null);
                    }
                    else {
                        value = NotificationFactory.formateDate((Long) value, "dd-MMM-yyyy HH:mm");
                    }
                }else if("STATUSID".equals(colName)){
                    //checking whether it is approvalstatus (or) statusid - 
                    //we can use the condition which we used, but when we give any rename in codes, we 
                    //need to recheck it
                    if(tableName.equals("ApprovalDetails")){
                    	// The same column is shared by approval and request status. Only the table
                    	// named in the triple decides whether the approval status name or the
                    	// general status name is used.
                    	value = HdServiceDeskUtil.getInstance().getApprStatusName((Long)value, "");
                    }
                    else {
                        value = SDUtil.getStatusName((Long)value, "");
                    }
                }
                else if("WFSTATUSID".equals(colName)){
                    // Unlike the user branch below, a missing workflow status gives "" rather than
                    // "N/A".
                    if(value != null){
                        if(wfstatus.get((Long)value) != null){
                            value = (String)wfstatus.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }
                }
                else if("WFSTAGEID".equals(colName)){
                    if(value != null){
                        if(wfstage.get((Long)value) != null){
                            value = (String)wfstage.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }
                }
                
                else if("PRIORITYID".equals(colName)){
                    if(value != null){
                        if(priorities.get((Long)value) != null){
                            value = (String)priorities.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }
                else if("CATEGORYID".equals(colName)){
                    if(value != null){
                        if(categories.get((Long)value) != null){
                            value = (String)categories.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }
                else if("SUBCATEGORYID".equals(colName)){
                    if(value != null){
                        if(subcategories.get((Long)value) != null){
                            value = (String)subcategories.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }
                else if("ITEMID".equals(colName)){
                    if(value != null){
                        if(items.get((Long)value) != null){
                            value = (String)items.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }

                
                else if("IMPACTID".equals(colName)){
                    if(value != null){
                        if(impacts.get((Long)value) != null){
                            value = (String)impacts.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }              

                else if("CHANGETYPEID".equals(colName)){
                    if(value != null){
                        if(changeTypes.get((Long)value) != null){
                            value = (String)changeTypes.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }
                
                
                
                
                else if("URGENCYID".equals(colName)){
                    if(value != null){
                        if(urgencies.get((Long)value) != null){
                            value = (String)urgencies.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }else if("STAGEID".equals(colName)){
                    if(value != null){
                        if(stages.get((Long)value) != null){
                            value = (String)stages.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                }else if ("OWNERID".equals(colName) || "ORIGINATORID".equals(colName) || "CREATEDBY".equals(colName) || "USERID".equals(colName) || "INITIATORID".equals(colName) || "TECHNICIANID".equals(colName)) {
                    if(value != null){
                        value = HdServiceDeskUtil.getInstance().getUserName((Long)value);
                    }else{
                        value = "N/A";
                    }
                    
                }else if ("GROUPID".equals(colName) && "Group".equals(toBeReplaced)) {
                     if(value != null){
                        if(queue.get((Long)value) != null){
                            value = (String)queue.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }                    
                    
                }else if ("SITEID".equals(colName) && "Site".equals(toBeReplaced)) {
                     if(value != null){
                        if(sites.get((Long)value) != null){
                            value = (String)sites.get((Long)value);
                        }
                    }
                    else{
                        value = "";
                    }  
                }else if ("SITEID".equals(colName) && "siteAddress".equals(toBeReplaced)) {
                     if(value != null){
                         Long siteID = (Long)value;
                         DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                         Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
                         if(siteAdd != null){
                             // Missing address parts become "", and the three parts are always
                             // joined by single spaces. Door "12", no street and landmark "Park"
                             // give "12  Park".
                             String siteAdd1 = siteAdd.get("DOOR_NO") != null ? (String)siteAdd.get("DOOR_NO") : "";
                             String siteAdd2 = siteAdd.get("STREET") != null ? (String)siteAdd.get("STREET") : "";
                             String siteAdd3 = siteAdd.get("LANDMARK") != null ? (String)siteAdd.get("LANDMARK") : "";
                             value = siteAdd1 +" "+ siteAdd2 +" "+ siteAdd3;
                             
                         }
                         else{
                             value = "";
                         }
                    } else{
                        value = "";
                    }  
                }else if ("SITEID".equals(colName) && "siteCity".equals(toBeReplaced)) {
                     if(value != null){
                         Long siteID = (Long)value;
                         DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                         Row city = siteDetailsDO.getRow("AaaPostalAddress");
                         if(city != null){
                             // A null CITY leaves value null, so the final step removes
                             // "$siteCity" from the text.
                             value = (String)city.get("CITY");
                         }
                         else{
                             value = "";
                         }
                    
                    }
                    else{
                        value = "";
                    }  
                }else if ("SITEID".equals(colName) && "sitePostalcode".equals(toBeReplaced)) {
                     if(value != null){
                         Long siteID = (Long)value;
                         DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                         Row sitePostalcode = siteDetailsDO.getRow("AaaPostalAddress");
                         if(sitePostalcode != null){
                             value = (String)sitePostalcode.get("POSTALCODE");
                         }
                         else{
                             value = "";
                         }
                    
                    }
                    else{
                        value = "";
                    }  
                }else if ("SITEID".equals(colName) && "siteDescription".equals(toBeReplaced)) {
                     if(value != null){
                         Long siteID = (Long)value;
                         DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                         // Reads the description from the SDOrganization row of the site details.
                         // Unlike the address branches, there is no fallback when that row is
                         // absent.
                         Row siteDescription = siteDetailsDO.getRow("SDOrganization");
                        
                         value = (String)siteDescription.get("DESCRIPTION");
                    
                    }
                    else{
                        value = "";
                    }  
                }
                else if ("EMAILSIGNATURE".equals(colName)) {
                    // Uses the cached servicedeskUtil, so getInstance must have run before this
                    // branch is reached. With no current user id, the signature placeholder is
                    // emptied.
                    Long userId = servicedeskUtil.getUserId();
                    if(userId != null) {
                        String emailsignature = ServiceDeskUtil.getUserSignature(userId.toString());
                        emailsignature = ServiceDeskUtil.getInstance().
                                getModifiedDescForHTMLArea(emailsignature);
                        value = emailsignature;
                    } else {
                        value = "";
                    }
                }
                
                else if (ServiceDeskUtil.getInstance().isMSPLicense() && "SITEID".equals(colName) && "AccountName".equals(toBeReplaced)) {
                     if(value != null){
                         value = MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite((Long) value));
                    }
                    else{
                        value = "";
                    }  
                }
                else if("SLAID".equals(colName) && "SLAName".equals(toBeReplaced)){
                    if(value != null){
                        value = ChangeSLAUtil.getInstance().getName((Long)value);
                    }
                    else{
                        value = "";
                    }                    
                }
              
                
                // Both non-null paths replace every literal "$placeholder" with the value's text,
                // so "$" or "\" in the value are kept as written. A null value removes the
                // placeholder instead.
                if(value != null){
                    if(value instanceof String){
                        String repValue = value.toString();
                        
                        
                        title = title.replace("$" + toBeReplaced, repValue);
                    }else{
                        title = title.replace("$" + toBeReplaced, value.toString());
                    }
                }else{
                    // The pattern is the escaped "$" followed by the placeholder. Every
                    // placeholder in these lists is made of letters, digits and underscores, so
                    // this matches only the literal token.
                    title = title.replaceAll("\\$" + toBeReplaced, "");
                }
            }
        }
        return title;
    }
    
    /**
     * Used where the status is an id in ApprovalDetails, which getReplacedString turns into an
     * approval status name. ApprovalSentTo is filled with the approver's email address.
     */
    public ArrayList getReplaceListForApproval(){
        ArrayList list =  new ArrayList();
        
        list.add(new String[]{"SENT_DATE", "ApprovalStage", "SentOn"});
        list.add(new String[]{"EMAIL", "ApprovalDetails", "ApprovalSentTo"});
        list.add(new String[]{"ACTION_DATE", "ApprovalDetails", "ActedOn"});
        list.add(new String[]{"STATUSID", "ApprovalDetails", "ApproveStatus"});
        list.add(new String[]{"COMMENTS", "ApprovalDetails", "ApproveComments"});    

        return list;
    }

    /**
     * The approver and status come already as names, FIRST_NAME from AaaUser and STATUSNAME, so
     * getReplacedString inserts them without any lookup.
     */
    public ArrayList getReplaceListForChangeApproval(){
        ArrayList list =  new ArrayList();
        
        list.add(new String[]{"SENT_DATE", "ApprovalStage", "SentOn"});
        list.add(new String[]{"FIRST_NAME", "AaaUser", "ApprovalSentTo"});
        list.add(new String[]{"ACTION_DATE", "ApprovalDetails", "ActedOn"});
        list.add(new String[]{"STATUSNAME", "ApprovalStatusDefinition", "ApproveStatus"});
        list.add(new String[]{"COMMENTS", "ApprovalDetails", "ApproveComments"});    

        return list;
    }
    
    /**
     * Manager approval reads its date and comments from ChangeApprovalDetails instead of
     * ApprovalDetails. It has no SentOn placeholder.
     */
    public ArrayList getReplaceListForManagerApproval(){
        ArrayList list =  new ArrayList();
        
        list.add(new String[]{"FIRST_NAME", "AaaUser", "ApprovedBy"});
        list.add(new String[]{"ACTION_DATE", "ChangeApprovalDetails", "ActedOn"});
        list.add(new String[]{"STATUSNAME", "ApprovalStatusDefinition", "ApproveStatus"});
        list.add(new String[]{"COMMENTS", "ChangeApprovalDetails", "ApproveComments"});    

        return list;
    }
    
    /**
     * Same triples as getReplaceListForApproval: the approver email and the approval status id
     * resolved to a name.
     */
    public ArrayList getReplaceListForRequestApproval() {
        
        ArrayList list =  new ArrayList();
        
        list.add(new String[]{"SENT_DATE", "ApprovalStage", "SentOn"});
        list.add(new String[]{"EMAIL", "ApprovalDetails", "ApprovalSentTo"});
        list.add(new String[]{"ACTION_DATE", "ApprovalDetails", "ActedOn"});
        list.add(new String[]{"STATUSID", "ApprovalDetails", "ApproveStatus"});
        list.add(new String[]{"COMMENTS", "ApprovalDetails", "ApproveComments"});    

        return list;
    }
    
    /**
     * Gets all NotificationContent rows whose MODULE matches the given module
     * @param module
     * @return
     * @throws Exception
     */
    
    public DataObject getDOForModule(String module) throws Exception{
        // Request id and notification type are passed as null, so only the module-based conditions
        // of getModuleQuery apply.
        return DataAccessUtil.getInstance().get(getModuleQuery(module, null, null));
    }

    /**
     * The query of getDOForModule; the request and notification type that the content is for, where
     * one is (an edition narrows the content to the request's account).
     */
    protected SelectQueryImpl getModuleQuery(String module, Long requestID, String notificationType) throws Exception{        
        // Selects every NotificationContent column. The filter starts from MODULE equal to module
        // and is then widened or narrowed for particular modules.
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sqlImpl.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        
        Criteria crit = new Criteria(Column.getColumn("NotificationContent","MODULE"),module,QueryConstants.EQUAL);
       
        //Project also includes the notifications of module MileStone
        if("Project".equals(module)) {
            // For "Project", the result is MODULE equal to Project or MileStone. No other module
            // adds a second module this way.
            crit = crit.or(new Criteria(Column.getColumn("NotificationContent","MODULE"),"MileStone",QueryConstants.EQUAL));
        }
        if("Task".equals(module)) {
        		List templateNotifications=new ArrayList();
        		templateNotifications.add("TaskReminder_Notify");
        		templateNotifications.add("TaskComment_Notification");
        	// For "Task", the two reminder and comment templates are left out of the module list.
        	crit=crit.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),templateNotifications.toArray(),QueryConstants.NOT_IN));
        }
        if (module != null) {
            if (module.equals("Change")) {
                // For "Change", types matching the pattern "Change_Status*" are left out.
                crit = crit.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Change_Status*", QueryConstants.NOT_LIKE));
            }
        }

        sqlImpl.setCriteria(crit);
        
        return sqlImpl;
    }
    
    /**
     * For each template of the module, sets two page attributes named after its type: TYPE_NAMES
     * holds the quoted first names of the recipients, joined by the localized "and" word, and
     * TYPE_IDS holds their comma-joined user ids. It returns a script fragment that calls
     * parent.changeNotificationSelection once for each enabled type.
     */
    public String getDetailsForModule(String module, PageContext pageContext) throws Exception{
        DataObject notDO = getDOForModule(module);
        Iterator iter = notDO.getRows("NotificationContent");
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        StringBuffer buffer = new StringBuffer();
        
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            // Recipients are read only for templates that have a mediator. Others get "" for both
            // attributes, so the page always finds them defined.
            if(row.get("ESCALATETOID")!=null){
                // Reloads the template by type alone and reads recipients from the AaaUser rows of
                // that DataObject. Example: users Ann (5) and Bob (7) give NAMES "Ann" and "Bob"
                // with the localized "and" between, and IDS "5,7".
                DataObject daob = NotificationUtil.getInstance().getNotificationDetails((String)row.get("NOTIFICATIONTYPE"));
                
                Iterator it =  daob.getRows("AaaUser");
                String displayName = "";
                String userIds = "";
                boolean isFirst = true;
                while(it.hasNext()){
                    Row curr = (Row)it.next();
                    if(!isFirst){
                        displayName += " "+bnd.getString("sdp.admin.common.and")+" \""+(String)curr.get("FIRST_NAME")+"\"";
                        userIds += ","+curr.get("USER_ID").toString();
                    }else{
                        isFirst = false;
                        displayName = "\""+(String)curr.get("FIRST_NAME")+"\"";
                        userIds += curr.get("USER_ID").toString();
                    }
                }
                pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_NAMES", displayName);
                pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_IDS", userIds);
                
            }else{
                pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_NAMES", "");
                pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_IDS", "");
            }
            
            // A null ISENABLED counts as disabled. Each enabled type adds a call such as
            // parent.changeNotificationSelection('Request_Closed'); to the returned script.
            if(row.get("ISENABLED")!=null && (Boolean)row.get("ISENABLED")){
                    boolean enabled = (Boolean)row.get("ISENABLED");
                    if(enabled){
                        buffer.append("parent.changeNotificationSelection('");
                        buffer.append(row.get("NOTIFICATIONTYPE"));
                        buffer.append("');");
                    }
                }
                
            
        }
        
        return buffer.toString();
    }    
    
    public String replaceLink(String text, Long itemId, String module) throws Exception{
        String url = (HdServiceDeskUtil.getInstance().getScheme()) + "://" +HdServiceDeskUtil.getInstance().getSDWebUrl() +"/ProblemDetails.cc?PROBLEMID=";
        String toReplace = "ProblemLink";
        if("Change".equals(module)){
            url = (HdServiceDeskUtil.getInstance().getScheme()) + "://" +HdServiceDeskUtil.getInstance().getSDWebUrl() +"/ChangeDetails.do?CHANGEID=";
            toReplace = "ChangeLink";
        }
        else if("Request".equalsIgnoreCase(module)){
            url = (HdServiceDeskUtil.getInstance().getScheme()) + "://" +HdServiceDeskUtil.getInstance().getSDWebUrl() +"/WorkOrder.do?woMode=viewWO&woID=";
            toReplace = "RequestLink";
          }
        // The id is appended as text, so a null itemId ends the link with "null".
        url += itemId ; 
        text =  text.replaceAll("\\$"+toReplace, url);
        return text;
    }
    
    public String replaceNotificationString(String strToReplace, DataObject dupWoDO){
        try{
            // Fill in BR name first
            if (strToReplace.indexOf("$BusinessRuleName")!=-1) {
                String ruleName = (String) dupWoDO.getFirstValue("RuleDefinition", "RULENAME");
                if (ruleName != null || "".equals(ruleName) || "null".equalsIgnoreCase(ruleName)) {
                    // quoteReplacement keeps any "$" or "\" in the rule name literal instead of
                    // letting replaceAll read them as group references.
                    strToReplace = strToReplace.replaceAll("\\$BusinessRuleName", Matcher.quoteReplacement(ruleName));
                }
            }
            
            // Now fill in the rest of the default values
            strToReplace = NotificationStringParser.getInstance().getNotificationString(dupWoDO, strToReplace);
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception when trying to replace BR notification string with values " + e, e);
            // On any exception, the string is returned as far as it had been replaced. The rule
            // name may already be filled in while other placeholders remain.
            return strToReplace;
        }
        logger.log(Level.INFO, "The replaced BR Notification string " + strToReplace);
        return strToReplace;
    }
    
    public String relativeToAbsoluteURL(String str) throws Exception {
        int fromIndex = 0;
        while  (fromIndex < str.length()){
            String tokenString = "a href";
            int index = str.indexOf(tokenString, fromIndex);
            if (index > -1) {
                // The extra 1 skips the character right after "a href", normally "=", so the
                // extracted text starts at the URL's opening quote.
                int startIndex = index + tokenString.length() + 1;
                int endIndex = str.indexOf(">", index);
                String urlStr = str.substring(startIndex, endIndex);
                urlStr = urlStr.replaceAll("\"","");
                urlStr =  urlStr.trim();
                
                URL baseUrl = new URL(ServiceDeskUtil.getInstance().getScheme() + "://"+HdServiceDeskUtil.getInstance().getSDWebUrl());
                // java.net.URL resolves the href relative to the base: a path starting with "/"
                // replaces the base path, and an absolute URL is kept as given.
                URL contextUrl = new URL(baseUrl, urlStr);
                if(!urlStr.equals(contextUrl.toString())) {
                    String newStr = str.substring(0, startIndex);
                    newStr = newStr + "\"" + contextUrl + "\"";
                    newStr = newStr + str.substring(endIndex, str.length());
                    str = newStr;
                }
                // The search restarts one character after the token found. The rewritten prefix is
                // unchanged in length, so the next "a href" is still found after this one.
                fromIndex = index + 1;
            }
            else {
                fromIndex = str.length();
            }
        }
        return str;
    }
       
    /**
     * Method to send IM notification
     * @param workorderDo
     * @param notificationType
     * @return
     * @throws Exception
     */
    public Long sendIMNotification(DataObject workorderDo, String notificationType) throws Exception{
        // Missing data or a blank type gives null without sending anything. The editor id is then
        // taken from WorkOrderStates.EDITORID when that table is present, and the work is passed
        // to the three-argument overload.
        if(workorderDo==null){
            logger.log(Level.WARNING, "Given Workorder data is null");
            return null;
        }
        else if(notificationType==null || notificationType.trim().equals("")){
            logger.log(Level.WARNING, "Invalid notification type {0} has been given", notificationType);
            return null;
        }
        
        Long editorId = null;
        if(workorderDo.containsTable("WorkOrderStates")){
            Row workorderStatesRow = workorderDo.getFirstRow("WorkOrderStates");
            Object editorObj = workorderStatesRow.get("EDITORID");
            if(editorObj!=null){
                // Goes through toString so that any numeric type stored in EDITORID becomes a
                // Long.
                editorId = new Long(editorObj.toString());
            }
        }
        
        return sendIMNotification(workorderDo, editorId, notificationType);
    }
    
    /**
     * Sends one mail for a request-related notification type and records it. It returns the new
     * NOTIFICATIONID, or null when the input is invalid, the template is missing or disabled, the
     * type is not one of the seven handled, or no message id comes back. The enabled check comes
     * before the type check, so an unhandled type is logged only when an enabled template of that
     * name exists.
     */
    public Long sendIMNotification(DataObject workorderDo, Long editorId, String notificationType) throws Exception{
        if(workorderDo==null){
            logger.log(Level.WARNING, "Given Workorder data is null");
            return null;
        }
        else if(notificationType==null || notificationType.trim().equals("")){
            logger.log(Level.WARNING, "Invalid notification type {0} has been given", notificationType);
            return null;
        }
        
        Long requesterId = null;
        String editorName = null;
        String requesterEmail = null;
        String editorEmail = null;
        Long workorderId = null;
        if(workorderDo.containsTable("WorkOrder")){
            Row workorderRow = workorderDo.getFirstRow("WorkOrder");
            requesterId = (Long) workorderRow.get("REQUESTERID");
            workorderId = (Long) workorderRow.get("WORKORDERID");
        }
        
        editorEmail = HdServiceDeskUtil.getInstance().getUserEMailID(editorId);
        requesterEmail = HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);
        
        // Loads the Request module templates through getModuleQuery, passing the work order and
        // type along with the module.
        DataObject notificationDo = DataAccessUtil.getInstance().get(getModuleQuery("Request", workorderId, notificationType));
        
        Boolean notificationEnabled = false;
        Criteria notificationTypeCr = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL );
        Row notificationTypeRow = notificationDo.getRow("NotificationContent", notificationTypeCr);
        if(notificationTypeRow == null){
            return null;
        }
        notificationEnabled = (Boolean)notificationTypeRow.get("ISENABLED");
        
        if(notificationEnabled == null || !notificationEnabled){
            return null;
        }
        
        String messageId = null;
        
        String subject = (String) notificationTypeRow.get("SUBJECT");
        String description = (String) notificationTypeRow.get("CONTENT"); 
        
        editorName = HdServiceDeskUtil.getInstance().getUserName(editorId);
        if(editorName != null){
            // $EditorName is filled here before the general parser runs. With an unknown editor,
            // the token is left for the parser.
            subject = subject.replace("$EditorName", editorName);
            description = description.replace("$EditorName", editorName);
        }
        
        subject = NotificationStringParser.getInstance().getNotificationString(workorderDo, subject, false);
        description = NotificationStringParser.getInstance().getNotificationString(workorderDo, description, false);
        
        String toAddress = null;
        
        // Editor types go to the editor's address and requester types to the requester's.
        // Auto_IM_RequestUpdated_Technician goes to the owner from WorkOrderStates, and is skipped
        // when no owner email is found, which leaves messageId null.
        if (notificationType.equals("Auto_IM_RequestWaiting_EditorModified")) {
            toAddress = editorEmail;
            messageId = checkFormatAndSendMail(editorEmail, subject, description);
        }            
        else if (notificationType.equals("Auto_IM_RequestWaiting_EditorCancelled")) {
            toAddress = editorEmail;
            messageId = checkFormatAndSendMail(editorEmail, subject, description);
        }             
        else if (notificationType.equals("Auto_IM_RequestWaiting_Requester_EditorModified")) {
            toAddress = requesterEmail;
            messageId = checkFormatAndSendMail(requesterEmail, subject, description);
        }             
        else if (notificationType.equals("Auto_IM_RequestUpdated_Requester")) {
            toAddress = requesterEmail;
            messageId = checkFormatAndSendMail(requesterEmail, subject, description);
        }   
        else if (notificationType.equals("Auto_IM_RequestUpdated_Technician")) {
            Long ownerId = null;
            String technicianEmail = null;
            if(workorderDo.containsTable("WorkOrderStates")){
                ownerId = (Long) workorderDo.getFirstValue("WorkOrderStates", "OWNERID");
            }
            if(ownerId!=null){
                technicianEmail = HdServiceDeskUtil.getInstance().getUserEMailID(ownerId);
            }
            
            logger.log(Level.FINE, "ownerId : "+ownerId+"  >>> technicianEmail : "+technicianEmail);
            if(technicianEmail != null){
                toAddress = technicianEmail;                
                messageId = checkFormatAndSendMail(technicianEmail, subject, description);
            }
        }                
        else if (notificationType.equals("Auto_IM_RequestWaiting_Requester")) {
            toAddress = requesterEmail;
            messageId = checkFormatAndSendMail(requesterEmail, subject, description);
        }    
        else if (notificationType.equals("Auto_IM_RequestWaiting_Editor")) {
            toAddress = editorEmail;
            messageId = checkFormatAndSendMail(editorEmail, subject, description);
        }            
        else{
            logger.log(Level.WARNING, "Invalid notification type {0} has been given", notificationType);
            return null;
        }
        

        // Add into Notification table 
        Long systemId = HdServiceDeskUtil.getInstance().getSystemUser();
        
        // Nothing is recorded unless the send returned a message id.
        if(messageId != null){
            DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
            Row notifyRow = new Row("Notification");
            notifyRow.set("NOTIFICATIONDESCRIPTION", "");
            notifyRow.set("NOTIFICATIONTITLE", subject);
            notifyRow.set("NOTIFICATIONDATE", new Long(System.currentTimeMillis()));
            notifyRow.set("SENDERID", systemId);
            notifyRow.set("NOTIFICATIONTYPE", notificationType); 
            notifyRow.set("MESSAGEID", messageId);
            notifyDO.addRow(notifyRow);

            Row descRow = new Row("NotificationToDesc");
            // The description, work order mapping and recipient rows take NOTIFICATIONID from the
            // Notification row in the same DataObject, so all of them are written together by the
            // single add below.
            descRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
            int descsize = (int) ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
            boolean addDescAttachment = false;
            // A description shorter than the configured size is stored whole. At or above the
            // size, a trimmed text is stored and the full text is moved to an attachment after the
            // add. With size 4000, 3999 characters are stored whole, while 4000 or more go to an
            // attachment.
            if (description.length() < descsize) {
                descRow.set("DESCRIPTION", description);
                descRow.set("ATTACHMENTID", null);
            } else {
                descRow.set("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(description, descsize));
                addDescAttachment = true;
            }
            notifyDO.addRow(descRow);
            
            String tableName = "Notify_WorkOrder";
            String colName = "WORKORDERID";
            Row mappingRow = new Row(tableName);
            mappingRow.set(colName, workorderId);
            mappingRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
            notifyDO.addRow(mappingRow);
                       
            // A recipient row is written only when an address was chosen.
            if (toAddress != null) {
                Row toRow = new Row("Notification_Recipients");
                toRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
                toRow.set("RECIPIENT_EMAIL", toAddress);
                toRow.set("TO_CC_BCC", "TO");
                notifyDO.addRow(toRow);
            }
            
            ArrayList escapeList = new ArrayList();
            escapeList.add("Notification.NOTIFICATIONDESCRIPTION");
            notifyDO = ResourcesUtil.getInstance().add(notifyDO,escapeList);
            if (addDescAttachment==true) {
                // The attachment is created only after the add, from the DataObject returned by
                // add.
                NotificationFactory.getInstance().moveNotificationDescriptionAsAttachment(description, notifyDO);
            }
            
            // The id is read from the DataObject returned by add, which holds the stored
            // Notification row.
            return (Long)notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
        }
        else{
            return null;
        }
    }
    
    /**
     * Chooses HTML or plain text from the helpdesk setting and returns the message id that
     * NotificationFactory gives back for the send.
     */
    public String checkFormatAndSendMail(String emailId,String subject, String description) throws Exception{
    		String messageId = null;
                //Check if HTML or normal text is enabled
                if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
                    logger.log(Level.FINE, "checkFormatAndSendMail - Html Notification");
                    // CRLF is converted before bare LF, so each "\r\n" gives one <br> and not a
                    // stray "\r" before it: "a\r\nb\nc" becomes "a<br>b<br>c". Plain text mode
                    // sends the description unchanged.
                    description = description.replaceAll("\r\n", "<br>");
                    description = description.replaceAll("\n", "<br>");
                    messageId = NotificationFactory.getInstance().sendMailNotificationAsHtml(emailId, subject, description, null);
                }
                else{
                    logger.log(Level.FINE, "checkFormatAndSendMail - plain text notification");
                    messageId = NotificationFactory.getInstance().sendMailNotification(emailId, subject, description);
                }
                return messageId;
    }

    /**
     * The module name that notification templates (NotificationContent) go under for an entity:
     * "request" gives "Request", "release_task" gives "ReleaseTask".
     */
    public static String getNotificationModuleNameForEntityName(String entityName) {
        StringBuilder module = new StringBuilder();
        // Empty parts are skipped and only the first letter of each part is upper-cased:
        // "_release__task" gives "ReleaseTask", and "release_TASK" gives "ReleaseTASK".
        for (String part : entityName.split("_")) {
            if (!part.isEmpty()) {
                module.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return module.toString();
    }

    /**
     * Deletes a notification template through the API (user_notification_template) as the
     * system does; the call's result.
     */
    public static com.calvodex.sdpod.v3api.APIResult deleteNotificationTemplate(Long notificationContentId) throws Exception {
        // Runs the delete as the system user from getSystemUser and returns only the result field
        // of the API response.
        return SDPAPIUtil.invokeDeleteAPI("user_notification_template", notificationContentId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, null).result;
    }
}
