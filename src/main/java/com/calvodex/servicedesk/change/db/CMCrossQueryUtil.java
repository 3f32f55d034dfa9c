/*
 * Keeps one shared helper that links problems and incidents to a change, reads and writes change
 * status notification templates, and fills change-template default values into form fields. It
 * also builds attachment, CAB member and approval views, sends approval requests and counts linked
 * incidents. Finally, it rewrites custom report filters from the old status column to the new
 * stage and status columns. getInstance builds the single instance once, and its constructor fills
 * the static helper references (such as nUtil, ctUtil and serviceDeskUtil) that later methods
 * read. Writes gather rows into one DataObject and store them with a single add or update call.
 * Several lookups cache their results keyed by table names.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Apart from the static isLoginUser and getAllRoles, the methods rely on fields that the private
 * constructor sets, so callers reach them through getInstance.
 */
public class CMCrossQueryUtil {

    private static Logger logger = Logger.getLogger(CMCrossQueryUtil.class.getName());
    /**
     * The shared instance; it stays null until getInstance first runs and is then handed back on
     * every later call.
     */
    private static CMCrossQueryUtil cmCQUtil = null;
    private ResourcesUtil rUtil = null;
    /**
     * Used by the dissociate methods to build DETACH history rows and their diff rows with the
     * "Change" module.
     */
    private ProblemAndChangeUtil pcUtil = null;
    /**
     * These public static references are assigned only in the constructor, so they hold null until
     * getInstance has built the instance once; submitChangeForApproval reads nUtil,
     * setTemplateDefaultValues reads ctUtil and getSDCMRoleID reads serviceDeskUtil.
     */
    public static DataAccessUtil dataAccess = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static final String STRING_ZERO = "0";
    public static RelationalAPI relApi = null;
    public static NotificationFactory notifFac = null;
    public static NotificationUtil nUtil = null;
    public static NotificationStringParser nParser = null;
    public static HdServiceDeskUtil hdUtil = null;
    public static ChangeTemplateUtil ctUtil = null;

    /**
     * Each line asks a singleton for its instance; if any of them throws, the exception leaves
     * getInstance, cmCQUtil stays null, and the next getInstance call tries the construction
     * again.
     */
    private CMCrossQueryUtil() throws Exception {
        this.rUtil = ResourcesUtil.getInstance();
        this.pcUtil = ProblemAndChangeUtil.getInstance();
        dataAccess = DataAccessUtil.getInstance();
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        relApi = RelationalAPI.getInstance();
        notifFac = NotificationFactory.getInstance();
        nUtil = NotificationUtil.getInstance();
        nParser = NotificationStringParser.getInstance();
        hdUtil = HdServiceDeskUtil.getInstance();
        ctUtil = ChangeTemplateUtil.getInstance();
    }


    /** Method to access the instance of the CMCrossQueryUtil class*/

    public static CMCrossQueryUtil getInstance()
            throws Exception
    {
        logger.entering("CMQueryUtil", "getInstance()");

        // Only the first successful call constructs the object; every later call skips this block
        // and returns the same reference.
        if(cmCQUtil == null)
        {
            cmCQUtil = new CMCrossQueryUtil();
        }
        logger.exiting("CMQueryUtil", "getInstance()");
        return cmCQUtil;
    }

    /**
    * Creates request mapping to change one or more pblems.
    */

    public String associateProblemsToChange(String changeId, String[] problems, Object userId)
                                            throws Exception {
        logger.log(Level.FINER,"associateproblemstochange() changeid::"+changeId+" problems::"+problems+" userid::"+userId);
        // Builds one ChangeHistory ATTACH row and then, for each problem id, a
        // ProblemToChangeMapping row and a ChangeHistoryDiff row, and stores them all with the
        // single add call below. A non-numeric changeId or problem id throws NumberFormatException
        // before anything is stored, and userId must really be a Long or the cast on the next line
        // fails.
        Long changeIdL = new Long(changeId);
        DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID",changeIdL);
        historyRow.set("OPERATIONOWNERID",(Long) userId);
        historyRow.set("OPERATIONTIME",System.currentTimeMillis());
        historyRow.set("OPERATION","ATTACH");
        mappingDO.addRow(historyRow);
        String idString = "";
        // With an empty problems array only the history row is stored and the method returns an
        // empty string.
        for (int count = 0; count < problems.length; count++) {
            Long probL= new Long(problems[count]);
            Row mappingRow = new Row ("ProblemToChangeMapping");
            mappingRow.set("CHANGEID", changeIdL);
            mappingRow.set("PROBLEMID", probL);
            mappingDO.addRow(mappingRow);
            // The returned text ends with a comma: problems {"5","7"} give "5,7,".
            idString = idString + problems[count] + ",";

            Row historyDiffRow = new Row("ChangeHistoryDiff");
            // Each diff row takes its HISTORYID from the history row while both are still unsaved
            // in mappingDO, and the one add call below stores them together, so the diff rows stay
            // tied to this ATTACH entry.
            historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
            historyDiffRow.set("COLUMNNAME","Problem");
            historyDiffRow.set("PREV_VALUE","");
            historyDiffRow.set("CURRENT_VALUE",problems[count]);
            mappingDO.addRow(historyDiffRow);
        }
        logger.log(Level.FINER,"associateproblemstochange() mappingdo::"+mappingDO);
        // All history, mapping and diff rows go to storage in this one call.
        ResourcesUtil.getInstance().add(mappingDO);
        return idString;
    }

    /**
    * Unassociates a problem from a change.
    */

    public String dissociateProblemsFromChange (String changeId, String[] problems, Object userId)
                        throws Exception {
        logger.log(Level.FINER,"dissociateproblemsfromchange() changeid::"+changeId+" problems::"+problems+" userid::"+userId);
        Long changeIdL = new Long(changeId);
        // Loads every problem mapping of the change so that the rows to remove can be found in
        // memory and deleted through one update.
        SelectQueryImpl sql = new SelectQueryImpl (Table.getTable("ProblemToChangeMapping"));
        sql.addSelectColumn(Column.getColumn("ProblemToChangeMapping", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"));
        sql.setCriteria(new Criteria(Column.getColumn("ProblemToChangeMapping", "CHANGEID"), changeIdL, QueryConstants.EQUAL));
        DataObject dataObject = (DataObject) LookUpUtil.getPersistence().get(sql);
        // The DETACH history row and its diff rows join the loaded DataObject, so the deletions
        // and the history land in the same update call below.
        Row historyRow = pcUtil.createHistoryRow(changeIdL,(Long)userId,"DETACH","Change");
        dataObject.addRow(historyRow);
        String idString = "";
        for (int count = 0; count < problems.length; count++) {
            Long probL= new Long(problems[count]);
            Row mappingRow = new Row("ProblemToChangeMapping");
            mappingRow.set("CHANGEID", new Long(changeId));
            mappingRow.set("PROBLEMID", probL);
            // Finds the loaded mapping row whose CHANGEID and PROBLEMID equal the probe row built
            // just above.
            Row reqRow = dataObject.getRow ("ProblemToChangeMapping", mappingRow);
            dataObject.deleteRow (reqRow);
            dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Problem","",problems[count],"Change"));
            // Here ids are separated by " , ": problems {"5","7"} give "5 , 7 , ", unlike the
            // plain commas of the attach method.
            idString = idString + problems[count] + " , " ;
        }
        logger.log(Level.FINER,"dissociateproblemsfromchange() do::"+dataObject);
        // Applies the row deletions and the added history rows together.
        ResourcesUtil.getInstance().update (dataObject);
        logger.log(Level.FINER,"dissociateproblemsfromchange() idstring::"+idString);
        return idString;
    }

    /**
    * returns the No.Of Problems attached to the change.
    * @param changeId Long
    */

    public Integer getProblemsCount(Long changeId) throws Exception {
        logger.log(Level.FINER,"getproblemscount() changeid::"+changeId);
        // Reads every mapping row of the change; the result is their count, 0 when there are none.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToChangeMapping"));
        sql.addSelectColumn(Column.getColumn("ProblemToChangeMapping", "*"));
        sql.setCriteria (new Criteria (Column.getColumn("ProblemToChangeMapping", "CHANGEID"),
                changeId, QueryConstants.EQUAL));
        DataObject probDO = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINER,"getproblemscount() probdo::"+probDO);
        // Example: two ProblemToChangeMapping rows for the change give 2, which is autoboxed to
        // the Integer result.
        if(probDO.size("ProblemToChangeMapping") > 0) {
            return probDO.size("ProblemToChangeMapping");
        }
        return 0;
    }

    /**
    * Creates request mapping to change one or more incidents.
    */

    public String associateIncidentsToChange (String changeId, String [] incidents, Object userId, String module) throws Exception {

        logger.log(Level.FINER,"associateincidentstochange() changeid::"+changeId+" incidents::"+incidents+" userid::"+userId+" module::"+module);
        // Same shape as associateProblemsToChange, but the mapping table depends on module:
        // "causedbychange", in any letter case, writes IncidentCausedByChange rows, and any other
        // value writes IncidentToChangeMapping rows. After the add, each work order also gets its
        // matching flag set to true.
        Long changeIdL = new Long(changeId);
        DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID",changeIdL);
        historyRow.set("OPERATIONOWNERID",(Long) userId);
        historyRow.set("OPERATIONTIME",System.currentTimeMillis());
        historyRow.set("OPERATION","ATTACH");
        mappingDO.addRow(historyRow);
        String idString = "";
         // The message language comes from the user that ServiceDeskUtil reports as current, not
         // from the userId parameter, which only goes into the history row.
         Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale =ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd=new SDResourceBundle(locale);
        for (int count = 0; count < incidents.length; count++) {
            Row mappingRow = null;
            if("causedbychange".equalsIgnoreCase(module)) {
                mappingRow = new Row("IncidentCausedByChange");
            }
            else {
                mappingRow = new Row("IncidentToChangeMapping");
            }
            Long incidentL= new Long(incidents[count]);
            mappingRow.set("CHANGEID", changeIdL);
            mappingRow.set("WORKORDERID", incidentL);
            mappingDO.addRow(mappingRow);
            idString = idString + incidents[count] + ",";

            Row historyDiffRow = new Row("ChangeHistoryDiff");
            historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
            historyDiffRow.set("COLUMNNAME","Incident");
            historyDiffRow.set("PREV_VALUE","");
            historyDiffRow.set("CURRENT_VALUE",incidents[count]);
            mappingDO.addRow(historyDiffRow);
            //Q Edit notification
          
             String operationDetail=bnd.getString("sdp.notification.request.associateChange",new Object[]{incidentL,changeId});
            // The queue notification for each incident goes out inside this loop, before the
            // mappings are stored by the add call below.
            QueueUtil.getInstance().checkAndSendQEditNotification(incidentL,operationDetail);
            
        }
        logger.log(Level.FINER,"associateincidentstochange() mappingdo::"+mappingDO);
        ResourcesUtil.getInstance().add (mappingDO);
        // This second pass runs only after the add succeeded: causedbychange sets
        // HASCAUSEDBYCHANGE to true on each work order, and any other module sets HASCHANGE.
        for (int count = 0; count < incidents.length; count++) {
            if("causedbychange".equalsIgnoreCase(module)) {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCAUSEDBYCHANGE",true,new Long(incidents[count]).longValue());
            }
            else {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCHANGE",true,new Long(incidents[count]).longValue());
            }
        }
        logger.log(Level.FINER,"associateincidentstochange() module::"+module);
        logger.log(Level.FINER,"associateincidentstochange() idstring::"+idString);
        return idString;
    }

    /**
    * Unassociates a incident from a change.
    */

    public String dissociateIncidentsFromChange (String changeId, String [] incidents, Object userId, String module) throws Exception {
        logger.log(Level.FINER,"dissociateincidentsfromchange() changeid::"+changeId+" incidents::"+incidents+" userid::"+userId+" module::"+module);
        Long changeIdL = new Long(changeId);
        SelectQueryImpl sql = null;
        // The same module test picks the mapping table to load; the lookup and the delete below
        // must use the table that was loaded here.
        if("causedbychange".equalsIgnoreCase(module)) {
            sql = new SelectQueryImpl (Table.getTable("IncidentCausedByChange"));
            sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "WORKORDERID"));
            sql.setCriteria(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), changeIdL, QueryConstants.EQUAL));
        }
        else {
            sql = new SelectQueryImpl (Table.getTable("IncidentToChangeMapping"));
            sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "WORKORDERID"));
            sql.setCriteria(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), changeIdL, QueryConstants.EQUAL));
        }
        logger.log(Level.FINER,"dissociateincidentsfromchange() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject dataObject = (DataObject) LookUpUtil.getPersistence().get(sql);
        // The DETACH history row, with one diff row per incident, is added to the loaded
        // DataObject and stored together with the deletions.
        Row historyRow = pcUtil.createHistoryRow(changeIdL,(Long)userId,"DETACH","Change");
        dataObject.addRow(historyRow);
        String idString = "";
       
        // As in the associate method, the locale is that of the user ServiceDeskUtil reports, not
        // the userId parameter.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale =ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd=new SDResourceBundle(locale);
        for (int count = 0; count < incidents.length; count++) {
            Row mappingRow = null;
            if("causedbychange".equalsIgnoreCase(module)) {
                mappingRow = new Row("IncidentCausedByChange");
            }
            else {
                mappingRow = new Row("IncidentToChangeMapping");
            }
            Long incidentL = new Long(incidents[count]);
            mappingRow.set("CHANGEID", changeIdL);
            mappingRow.set("WORKORDERID", incidentL);
            Row reqRow = null;
            if("causedbychange".equalsIgnoreCase(module)) {
                reqRow = dataObject.getRow ("IncidentCausedByChange", mappingRow);
            }
            else {
                reqRow = dataObject.getRow ("IncidentToChangeMapping", mappingRow);
            }
            logger.log(Level.FINER,"dissociateincidentsfromchange() deleterow::"+reqRow);
            logger.log(Level.FINER,"dissociateincidentsfromchange() module::"+module);
            dataObject.deleteRow (reqRow);
            dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Incident","",incidents[count],"Change"));
            idString = idString + incidents[count] + " , ";
            String operationDetail=null;
           // Under an MSP license the same message key is filled with the change id first and the
           // incident id second; otherwise the order is incident id, then change id.
           if(ServiceDeskUtil.getInstance().isMSPLicense()){
            operationDetail=bnd.getString("sdp.notification.request.dissociateChange",new Object[]{changeId,incidentL});
            }
            else
            {
             operationDetail=bnd.getString("sdp.notification.request.dissociateChange",new Object[]{incidentL,changeId});
            }
           // Sent once per incident, before the update call below stores the removals.
           QueueUtil.getInstance().checkAndSendQEditNotification(incidentL,operationDetail);
            //Q Edit notification
            
        }
        logger.log(Level.FINER,"dissociateincidentsfromchange() do::"+dataObject);
        ResourcesUtil.getInstance().update (dataObject);
        // After the update, each work order's HASCAUSEDBYCHANGE or HASCHANGE flag is set back to
        // false, following the same module test.
        for (int count = 0; count < incidents.length; count++) {
            if("causedbychange".equalsIgnoreCase(module)) {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCAUSEDBYCHANGE",false,new Long(incidents[count]).longValue());
            }
            else {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCHANGE",false,new Long(incidents[count]).longValue());
            }
        }
        logger.log(Level.FINER,"dissociateincidentsfromchange() idstring::"+idString);
        return idString;
    }

    /**
    * returns the notification template information.
    * @param notifyid Long
    */

    public ReadOnlyMap<String, String> getNotifTempInfo (Long notifyid) throws Exception {
    logger.log(Level.FINER,"getnotiftempinfo() notifyid::"+notifyid);
    TreeMap infoMap = new TreeMap();
     ReadOnlyMap<String, String> data = null;
    List tableNames = new ArrayList();
    tableNames.add("NotificationContent");
     // The cache entry is keyed by notifyid and tied to the NotificationContent table; a hit skips
     // the query, and the SelectQueryImpl built on the next line then goes unused.
     data=(ReadOnlyMap)CacheUtil.getFromCache("CHANGE_STATUS_NOTIFICATIONTEMP",notifyid,tableNames,true);

    SelectQueryImpl sql = new SelectQueryImpl (Table.getTable("NotificationContent"));
    if(data==null)
    {
            sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));
        // Loads every Change_Status template and then picks the one whose id is notifyid in
        // memory, not in the query.
        Criteria notifyCri = new Criteria (Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Change_Status", QueryConstants.LIKE);
        sql.setCriteria (notifyCri);
        logger.log(Level.FINER,"getnotiftempinfo() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        // Picks, in memory, the one template among the loaded rows whose id equals notifyid.
        Criteria cri = new Criteria (Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notifyid, QueryConstants.EQUAL);
        Row row = dataObject.getRow ("NotificationContent",cri);
        String subject = "";
        String desc = "";
        // With no matching template, or null columns, subject and desc stay empty strings; that
        // empty result is still cached below.
        if(row != null) {
            if(row.get("SUBJECT") != null) {
                subject = row.get("SUBJECT").toString();
            }
            if(row.get("CONTENT") != null) {
                desc = row.get("CONTENT").toString();
            }
        }
        infoMap.put("subject", subject);
        infoMap.put("desc", desc);
         // The map is wrapped read-only and holds the keys "desc" and "subject"; the
         // default-template method uses "message" instead of "desc".
         data=new ReadOnlyMap(infoMap);
     CacheUtil.addToCache("CHANGE_STATUS_NOTIFICATIONTEMP",notifyid,data,tableNames);
    }
     logger.log(Level.FINER,"getnotiftempinfo() data ::"+data);
        return data;
    }

     /**
    * returns the default notification template content .
    */

    public ReadOnlyMap<String, String> getDefaultTempContent() throws Exception {
        TreeMap map = new TreeMap();
         ReadOnlyMap<String, String> data=null;
        List tableNames = new ArrayList();
        tableNames.add("NotificationContent");
        // One cache entry with no id, tied to NotificationContent, holds the default template for
        // all callers.
        data=(ReadOnlyMap)CacheUtil.getFromCache("DEFAULT_NOTIFICATION_CONTENT",tableNames,true);
         if(data==null)
         {
        // Takes the row whose NOTIFICATIONTYPE equals Change_Status_Default; the map below keys
        // its text as "message", not "desc" as getNotifTempInfo does.
        Criteria cri = new Criteria (Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Change_Status_Default", QueryConstants.EQUAL);
        DataObject dataObject = DataAccessUtil.getInstance().get("NotificationContent", cri);
        Row row = dataObject.getRow("NotificationContent");
        map.put("subject", row.get("SUBJECT").toString());
        map.put("message", row.get("CONTENT").toString());
         data=new ReadOnlyMap(map);
         CacheUtil.addToCache("DEFAULT_NOTIFICATION_CONTENT",data,tableNames);
         }
        logger.log(Level.FINER,"getdefaulttempcontent() data::"+data);
        return data;
    }

    /**
    * update the notification template info.
    * @param stageid String
    * @param statusid String
    * @param subject String
    * @param message String
    */

    public Long updateStatus_TempInfo (String stageid, String statusid, String subject, String message)
                                       throws Exception {

        logger.log(Level.FINER,"updatestatus_tempinfo() stageid::"+stageid+" statusid::"+statusid+" subject::"+subject+" message::"+message);
        // Builds the lookup key from stage and status, for example stage "3" and status "7" give
        // "3_7", which selects that pair's details from getAllStageVsStatusDetails.
        String id = stageid+"_"+statusid;
        // Stays 0 when the pair has no notifyid, so the lookup on that id below finds nothing and
        // a new template is created.
        long notifyId = new Long("0");
        TreeMap detailsMap= ChangeAdminUtil.getInstance().getAllStageVsStatusDetails();
        TreeMap statusdetails = (TreeMap)detailsMap.get(id);
        logger.log(Level.FINER,"updatestatus_tempinfo() statusdetails::"+statusdetails);
        if(statusdetails.get("notifyid") != null && statusdetails.get("notifyid") != "") {
            notifyId = new Long(statusdetails.get("notifyid").toString());
        }
        Long contentid = null;
        // The template is kept or created when the subject is non-empty, or the message is
        // non-empty and not exactly "<br />". For example, subject "" with message "<br />" takes
        // the delete branch.
        if(!(subject == null || subject.equals("")) ||
           !((message == null || message.equals("")) || message.equals( "<br />"))) {
            Criteria tempCri = new Criteria (Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), new Long (notifyId), QueryConstants.EQUAL);
            DataObject tempDO = DataAccessUtil.getInstance().get("NotificationContent", tempCri);
            // No template stored under notifyId: a new enabled Change_Status row for the Change
            // module is added, and its NOTIFICATIONCONTENTID is read back after the add.
            if(tempDO.isEmpty()) {
                tempDO =  ResourcesUtil.getInstance().constructDataObject();
                Row tempRow = new Row ("NotificationContent");
                tempRow.set("NOTIFICATIONTYPE", "Change_Status");
                tempRow.set("SUBJECT",subject);
                tempRow.set("CONTENT",message);
                tempRow.set("ISENABLED", Boolean.valueOf(true));
                tempRow.set("MODULE", "Change");
                tempDO.addRow(tempRow);
                logger.log(Level.FINER,"updatestatus_tempinfo() temprow::"+tempRow);
                ResourcesUtil.getInstance().add(tempDO);
                contentid = (Long) tempRow.get("NOTIFICATIONCONTENTID");
            }
            else {
                // An existing template only has its subject and content replaced; its id is
                // returned unchanged.
                Row tempRow = tempDO.getRow("NotificationContent");
                tempRow.set("SUBJECT",subject);
                tempRow.set("CONTENT",message);
                logger.log(Level.FINER,"updatestatus_tempinfo() else temprow::"+tempRow);
                tempDO.updateRow(tempRow);
                ResourcesUtil.getInstance().update(tempDO);
                contentid = (Long) tempRow.get("NOTIFICATIONCONTENTID");
            }
        }
        else {
            // When both subject and message are blank, the template with notifyId is deleted and
            // contentid stays null.
            Criteria tempCri = new Criteria (Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), new Long (notifyId), QueryConstants.EQUAL);
            logger.log(Level.FINER,"updatestatus_tempinfo() delcri::"+tempCri);
            ResourcesUtil.getInstance().delete(tempCri);
        }
        // The status definition row with this WFSTATUSID gets contentid as its
        // NOTIFICATIONCONTENTID. After the delete branch that value is null, which removes the
        // link.
        Criteria stcri = new Criteria (Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), statusid, QueryConstants.EQUAL);
        DataObject stDO = DataAccessUtil.getInstance().get("Change_StatusDefinition", stcri);
        Row stRow = stDO.getRow("Change_StatusDefinition");
        stRow.set("NOTIFICATIONCONTENTID",contentid);
        stDO.updateRow(stRow);
        logger.log(Level.FINER,"updatestatus_tempinfo() stdo::"+stDO);
        ResourcesUtil.getInstance().update(stDO);
        logger.log(Level.FINER,"updatestatus_tempinfo() contentid::"+contentid);
        return contentid;
    }

    /**
     * Verify whether the user is a login user or not
     * @param userid String
     * @return Boolean
     * @throws Exception
     */
    public static Boolean isLoginUser(String userid) throws Exception {
        logger.log(Level.FINER,"isloginuser() userid::"+userid);
        try{
        // The answer is TRUE when at least one AaaLogin row has this USER_ID and FALSE when none
        // does. On any exception the stack trace is printed and null is returned, so callers that
        // unbox the result must allow for null.
        Criteria cri = new Criteria(Column.getColumn("AaaLogin","USER_ID"),userid,QueryConstants.EQUAL);
        DataObject dobj = DataAccessUtil.getInstance().get("AaaLogin",cri);
        logger.log(Level.FINER,"isloginuser() do::"+dobj);
        if(!dobj.isEmpty()) {
            return true;
        }
        return false;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static Hashtable getAllRoles() throws Exception{
        Hashtable roles = new Hashtable();
        String baseTableColumns1[] = {"ROLE_ID"};
        String referencedTableColumns1[] = {"ROLE_ID"};
        // Left join from roles to their category rows; the criterion on the joined ROLE_ID with a
        // null value, together with the left join, aims at roles that have no AaaRoleToCategory
        // row.
        Join join1 = new Join("AaaRole","AaaRoleToCategory",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
        
        Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
        
        // Restricts the list to roles of the current Aaa service, as reported by ServiceDeskUtil.
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole","SERVICE_ID"),serviceID,QueryConstants.EQUAL);
        
        Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory","ROLE_ID")	,null,QueryConstants.EQUAL);
        criteria = criteria.and(serviceIDCrit);

        // Each optional rule adds one AND condition: SDGuest is left out in an asset build,
        // SDChangeManager is left out when ITIL is off, and SDAdmin is left out for users holding
        // SDSiteAdmin.
        if(ServiceDeskUtil.getInstance().isAssetBuild())
        {
    	    criteria = criteria.and(new Criteria(Column.getColumn("AaaRole","NAME"),"SDGuest",QueryConstants.NOT_EQUAL));
        }

        if(!ServiceDeskUtil.getInstance().isITILEnabled())
    	{
    	    Criteria itilCrit=new Criteria(Column.getColumn("AaaRole","NAME"),"SDChangeManager",QueryConstants.NOT_EQUAL);
       	    criteria=criteria.and(itilCrit);
    	}

        // Site admins do not get the SDAdmin role listed
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
        {
        	criteria=criteria.and(new Criteria(Column.getColumn("AaaRole","NAME"),"SDAdmin",QueryConstants.NOT_EQUAL));
        }
        // SDApprovePO is excluded in every case, through a NOT_LIKE match on the role name.
        Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole","NAME"),"SDApprovePO",QueryConstants.NOT_LIKE);
        criteria = criteria.and(sdAppRoleCrit);
        logger.log(Level.FINER,"getallroles() crit::"+criteria);
        // The result replaces the empty table made at the start and maps values from the ROLE_ID
        // column to the NAME column, as the last two arguments give.
        roles = DBUtilities.getInstance().getKeyValueListAsHashtable("AaaRole",join1,criteria,"ROLE_ID","NAME");
        logger.log(Level.FINER,"getallroles() roles::"+roles);
        return roles;
    }
    /**
     * Sets the template default values to the array list Fields
     * @param fields ArrayList
     * @param changeTemplate String
     * @throws Exception
     */
    public void setTemplateDefaultValues(ArrayList fields, String changeTemplate) throws Exception {
        logger.log(Level.FINER,"settemplatedefaultvalues() fields::"+fields+" changetemp::"+changeTemplate);

        // The template name resolves both to the query that loads its default values and to its
        // id; the id keys the cache entry below.
        SelectQuery sql= ctUtil.getChangeTemplateSQL(changeTemplate);
        Long tempID=ctUtil.getTemplateId(changeTemplate);

        ArrayList tableNames=new ArrayList();
        tableNames.add("ChangeTemplate");
        tableNames.add("ChangeTplt_DefaultValues");
        tableNames.add("ChangeTplt_UDF");
        tableNames.add("ChangeTplt_Desc");
        tableNames.add("ChangeTplt_CI");
        tableNames.add("ChangeTplt_Services");
        tableNames.add("ChangeTplt_ChangeManager");
        // The cached DataObject is tied to all seven template tables, and a miss runs the template
        // query and caches its result under the template id.
        DataObject rtDO =(DataObject) CacheUtil.getFromCache("CHANGETEMPLATE_DEFAULTVALUES",tempID,tableNames,true);
        if (rtDO==null){
            logger.log(Level.FINER,"settemplatedefaultvalues() rtsql::"+RelationalAPI.getInstance().getSelectSQL(sql));
            rtDO = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("CHANGETEMPLATE_DEFAULTVALUES",tempID,rtDO,tableNames);
        }
        // Used only for UDF character fields that still lack a value; the criterion matches
        // ColumnAliases rows of the Change_Fields table in gdDO.
        Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"Change_Fields",QueryConstants.EQUAL);
        Criteria assetcr = new Criteria(Column.getColumn("ChangeTplt_CI","TEMPLATEID"),tempID,QueryConstants.EQUAL);
        Criteria servicecr = new Criteria(Column.getColumn("ChangeTplt_Services","TEMPLATEID"),tempID,QueryConstants.EQUAL);
        DataObject gdDO = ServiceDeskUtil.getInstance().getUDFDO("Change_Fields");

        logger.log(Level.FINE,"rtDO : {0}", rtDO);
        java.util.Iterator fldIter = fields.iterator();
        // Lookup from service id to service name, used to label the template's default services.
        java.util.Hashtable serMap = SDUtil.serviceDefinition(null, true);
        Iterator defAss = null;
        Iterator defSer = null;
        Row row = null;
        HashMap serviceMap = new HashMap();
        HashMap assetMap = new HashMap();
        
        while (fldIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fldIter.next();
            String defValTable = null;
            String columnName = null;
           
            // Picks the table that holds a field's default: ChangeTplt_UDF for user-defined
            // fields, otherwise ChangeTplt_DefaultValues, with separate tables for DESCRIPTION,
            // CHANGEMANAGERID, ASSETID and SERVICEID.
            if (fd.getIsUDF()){
                defValTable = "ChangeTplt_UDF";
                columnName = fd.getName();
                
            }else {
                defValTable = "ChangeTplt_DefaultValues";
                columnName =  fd.getName();
                
                if(columnName.equals("DESCRIPTION")){
                    defValTable = "ChangeTplt_Desc";
                }
                else if(columnName.equals("CHANGEMANAGERID")){
                    defValTable = "ChangeTplt_ChangeManager";
                }
                else if(columnName.equals("ASSETID")){
                    defValTable = "ChangeTplt_CI";
                    // Collects the template's configuration items as CIID to display name,
                    // skipping names that are null or the text "null", then replaces assetMap with
                    // its sorted form.
                    defAss = rtDO.getRows(defValTable,assetcr);
                    if(defAss.hasNext()){
                        while(defAss.hasNext()){
                            row= (Row) defAss.next();
                            Long ciID = (Long) row.get("CIID");
                            String ciName= CMDBUtil.getInstance().getCINameToDisplay((Long) row.get("CIID"));
                            logger.log(Level.FINE,"assetName in field details::::"+ciName); 
                            if(ciName != null && !ciName.equals("null")){
                            	assetMap.put(ciID,ciName);
                            }
                        }
                        assetMap = HdServiceDeskUtil.getInstance().getSortedMap(assetMap);
                        logger.log(Level.FINER,"settemplatedefaultvalues() assetmap::"+assetMap);
                    }
                }
                else if(columnName.equals("SERVICEID")){
                    defValTable = "ChangeTplt_Services";
                    // Collects the template's services as SERVICEID to the name from serMap; the
                    // map is then replaced by its sorted form.
                    defSer = rtDO.getRows(defValTable,servicecr);
                    if(defSer.hasNext()){
                        while(defSer.hasNext()){
                            row= (Row) defSer.next();
                            serviceMap.put(row.get("SERVICEID"),serMap.get(row.get("SERVICEID")));
                        }
                        serviceMap = HdServiceDeskUtil.getInstance().getSortedMap(serviceMap);
                        logger.log(Level.FINER,"settemplatedefaultvalues() servicemap::"+serviceMap);
                    }
                }
            }

            try {
                Object defValue = new Object();
                
                // Asset and service fields get the whole map as their value, an empty map when the
                // template lists none.
                if(columnName.equals("ASSETID")){
                    defValue = assetMap;
                }
                else if(columnName.equals("SERVICEID")){
                    defValue = serviceMap;
                }
                else{
                    // SITEID falls back to 0 when the template has no value, and the four time
                    // fields are set to an empty string instead of a stored value.
                    if (columnName.equals("SITEID")) {
                        defValue = rtDO.getValue(defValTable, columnName, (Criteria) null);
                        if (defValue == null) {
                            defValue = 0;
                        }
                    } else if (!(columnName.equals("SCHEDULEDSTARTTIME") || columnName.equals("SCHEDULEDENDTIME") || columnName.equals("CREATEDTIME") || columnName.equals("COMPLETEDTIME"))) {
                        // With a null criteria, getValue reads the column from the table's row in
                        // rtDO.
                        defValue = rtDO.getValue(defValTable, columnName, (Criteria) null);
                    } else {
                        defValue = "";
                    }
                }
             
                if (defValue != null) {
                    // Date UDF values other than 0 and -1 become decimal text, for example 1500L
                    // becomes "1500"; 0 and -1 stay Long.
                    if (columnName.indexOf("UDF_DATE") >= 0 && !defValue.equals(new Long("0")) && !(defValue.equals(new Long("-1")))) {
                        
                        Long date = (Long) defValue;
                        defValue = date.longValue() + "";
                        
                        }
                }
                if (defValue == null) {
                    if (fd.getIsUDF()) {

                        // Only applies when "CHAR" appears after the first character of the column
                        // name: "UDF_CHAR1" matches at index 4, and the ColumnAliases
                        // DEFAULT_VALUE is used.
                        if (columnName.indexOf("CHAR") > 0) {
                            defValue = gdDO.getValue("ColumnAliases", "DEFAULT_VALUE", gdcr.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL)));
                        }
                    }
                }
                // Value and default value are set to the same object, so the form starts with the
                // template default.
                fd.setValue(defValue);
                fd.setDefaultValue(defValue);
            } catch (Exception er) {
                // A failure affects only the current field: it is logged unless the field is
                // REQUESTERDETAILS, and the loop goes on with the next field, leaving this one
                // unset.
                if (!columnName.equals("REQUESTERDETAILS")) {
                    logger.log(Level.SEVERE, "Exception fetching default value for " + columnName, er);
                }
            }
        }
        logger.log(Level.FINER,"setTemplateDefaultFeilds() : All Fields "+fields);
    }

    /**
    * delete change attachment.
    * @param attId Long
    */

    public void deleteChangeAttachment(Long attId) throws Exception {

        logger.log(Level.FINER,"deletechangeattachment() attid::"+attId);
        try {
            // Removes every row matched by this SDeskAttachment id; failures are printed and
            // swallowed, so callers get no error.
            Criteria crit= new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attId,QueryConstants.EQUAL);
            logger.log(Level.FINER,"deletechangeattachment() crit::"+crit);
            ResourcesUtil.getInstance().delete(crit);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
    * returns the attachments details of a change.
    * @param chgDO DataObject
    * @return ArrayList(attachments)
    */

    public ArrayList getAttachments(DataObject chgDO) throws Exception {
        logger.log(Level.FINER,"getattachments() chdo::"+chgDO);
        ArrayList attachments = new ArrayList();
        // Works on a DataObject that already holds both SDeskAttachment and ChangeFileAttachment
        // rows; nothing is read from storage here.
        java.util.Iterator iter= chgDO.getRows("SDeskAttachment");
        while(iter.hasNext()) {
            Row current= (Row)iter.next();
            Long attId= (Long)current.get("ATTACHMENTID");
            Criteria crit= new Criteria(Column.getColumn("ChangeFileAttachment","ATTACHMENTID"),attId,QueryConstants.EQUAL) ;
            // Finds the change-side row for the same attachment; its MODULE decides whether the
            // file is listed.
            Row attRow1=(Row)chgDO.getRow("ChangeFileAttachment",crit);
            String type=(String)attRow1.get("MODULE");
            // Only GENERAL attachments are returned, each as a map with keys ID, FileName, Path,
            // Length, Key and TITLE.
            if(type.equals("GENERAL")) {
                HashMap dets=new HashMap();
                dets.put("ID",current.get("ATTACHMENTID"));
                dets.put("FileName",(String)current.get("ATTACHMENTNAME"));
                dets.put("Path",(String)current.get("ATTACHMENTPATH"));
                dets.put("Length",(Long)current.get("ATTACHMENTSIZE"));
                dets.put("Key",(String)current.get("ATTACHMENTKEY"));
                dets.put("TITLE",(String)attRow1.get("TITLE"));
                attachments.add(dets);
            }
        }
        logger.log(Level.FINER,"getattachments() attachments::"+attachments);
        return attachments;
    }

    /**
    * returns the mail details of the CABList.
    * @param changeId Long
    * @return HashMap(mail Details)
    */

    public HashMap getMailList(Long changeId) throws Exception {
        logger.log(Level.FINER,"getmaillist() changeid::"+changeId);
        try {
            HashMap map = new HashMap();
            ArrayList mailList = new ArrayList();
            ArrayList userName = new ArrayList();
            SelectQueryImpl sql = new SelectQueryImpl (Table.getTable("ChangeToCAB"));
            sql.addSelectColumn(Column.getColumn("ChangeToCAB", "*"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            // Left join so that each CAB row carries the member's first name; the query also sorts
            // on FIRST_NAME.
            sql.addJoin (new Join ("ChangeToCAB", "AaaUser", new String [] {"USERID"}, new String [] {"USER_ID"}, Join.LEFT_JOIN));
            sql.setCriteria (new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"), changeId, QueryConstants.EQUAL));
            sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
            DataObject currentList = (DataAccessUtil.getInstance().get(sql));
            logger.log(Level.FINER,"getmaillist() currentlist::"+currentList);
            Iterator users = currentList.getRows("ChangeToCAB");
            ArrayList list = new ArrayList();
            boolean userPresent = false;
            while(users.hasNext()) {
                userPresent = true;
                Row row = (Row)users.next();
                // Three parallel lists are filled in one pass, so index i of "list", "maillist"
                // and "username" all describe the same CAB member.
                list.add(row.get("USERID").toString());
                String userEmailID= HdServiceDeskUtil.getInstance().getUserEMailID((Long)new Long(row.get("USERID").toString()));
                // A missing or empty address is shown as "-", so the mail list keeps one entry per
                // member.
                if(userEmailID==null || userEmailID.equals("")){
                    userEmailID="-";
                }
                mailList.add(userEmailID);

                Criteria critUser = new Criteria(Column.getColumn("AaaUser","USER_ID"),row.get("USERID"),QueryConstants.EQUAL);
                Row userRow = currentList.getRow("AaaUser",critUser);
                userName.add((String)(userRow.get("FIRST_NAME")));
            }
            map.put("list",list);
            map.put("maillist",mailList);
            // Set to true once any CAB row was read; a change with no CAB members gives empty
            // lists and false. On an exception the method returns null instead of a map.
            map.put("userpresent",userPresent);
            map.put("username",userName);
            logger.log(Level.FINER,"getmaillist() map::"+map);
            return map;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

   /**
   * returns the change analysis attachment details.
   * @param module String
   * @param changeid Long
   * @param request HttpServletRequest
   * @param userID Long
   */

    public LinkedHashMap getChangeAnalysis_attachmentDetails(String module, Long changeid, HttpServletRequest request, Long userID ) throws Exception {

        // Returns attachments of the given module keyed 1, 2, 3 and so on, in iteration order. A
        // title of null or "&nbsp;" shows as "", and any other title shows as "( title )". On
        // error, the entries built so far are returned.
        LinkedHashMap innerMap = new LinkedHashMap();
        LinkedHashMap outerMap = new LinkedHashMap();
        try {
            logger.log(Level.FINER,"getchangeanalysisattachmentdetails() module::"+module+" changeid::"+changeid+" userID::"+userID);
            // Reads attachment rows from the change resolution DataObject that
            // ChangeManagementUtil keeps for this change in thread-local storage, so no query runs
            // here.
            DataObject attachDO = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeid);
            Criteria cri  = new Criteria(Column.getColumn("ChangeFileAttachment","MODULE"),module,QueryConstants.EQUAL);
            Iterator attachments = attachDO.getRows("ChangeFileAttachment",cri);
            int count = 1;
            while(attachments.hasNext()){
                // count goes up after each put, so this lookup finds no entry and a fresh inner
                // map is made for every attachment.
                innerMap = (LinkedHashMap)outerMap.get(count);
                if(innerMap == null){
                    innerMap = new LinkedHashMap();
                }
                Row attRow = (Row)attachments.next();
                String desc =(String)attRow.get("TITLE");
                // Example: a title "Plan" is shown as "( Plan )".
                if(desc != null && !desc.equals("&nbsp;")){
                    desc = "( "+desc+" )";
                }
                else{
                    desc = "";
                }
                Long attId = (Long)attRow.get("ATTACHMENTID");
                Criteria cr = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attId,QueryConstants.EQUAL);
                Row dets = attachDO.getRow("SDeskAttachment",cr);
                // The byte size is split into a display number and its units, stored as "size" and
                // "units".
                Hashtable map = AttachmentUtil.getInstance().getFormattedAttachmentSize((Long)dets.get("ATTACHMENTSIZE"));
                String size = (String)map.get("size");
                String units = (String)map.get("units");
                String name = (String)dets.get("ATTACHMENTNAME");
                Long attid = (Long)dets.get("ATTACHMENTID");
                String key = (String)dets.get("ATTACHMENTKEY");
                String attachedby = HdServiceDeskUtil.getInstance().getUserName((Long)attRow.get("ATTACHED_BY"));
                // Times are formatted for the userID passed in, which is the viewer, not the
                // person who attached the file.
                String attachedon = ChangeManagementUtil.getInstance().getTimeAsString(userID,((Long)attRow.get("ATTACHED_ON")).longValue());
                innerMap.put("name",name);
                innerMap.put("size",size);
                innerMap.put("units",units);
                innerMap.put("desc",desc);
                innerMap.put("by",attachedby);
                innerMap.put("on",attachedon);
                innerMap.put("id",attid);
                innerMap.put("key",key);

              outerMap.put(count,innerMap);
              count = count + 1;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINER,"getchangeanalysisattachmentdetails() outermap::"+outerMap);
        return outerMap;
    }

     /**
	* returns the approval sent details.
	* @param changeId Long
	* @param list ArrayList
	* @param userID Long
     * @param bnd SDResourceBundle
 	*/

    public HashMap getApprovalSentDetails(Long changeId,ArrayList list, Long userID,SDResourceBundle bnd) throws Exception{
        logger.log(Level.FINER,"getapprovalsentdetails() changeid::"+changeId+" list::"+list+" userid::"+userID);
        try{
            String sentOn = "-";
            String decision = bnd.getString("sdp.requests.common.Pending");
            String decisionDesc="";
            String decisionOn="&nbsp;";
            String comments = "-";
            Long  statusId=0l;
            Long approvalId=0l;
            SelectQueryImpl alreadySentSql = new SelectQueryImpl(Table.getTable("ApprovalStage"));
            alreadySentSql.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
            alreadySentSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            alreadySentSql.addSelectColumn(Column.getColumn("ApprovalStage", "*"));
            // Left joins from each approval stage to its change link and its approval rows; the
            // criteria keep only stages linked to this change.
            alreadySentSql.addJoin(new Join ("ApprovalStage","ApprStageToChange", new String [] {"APPROVAL_STAGEID"}, new String [] {"APPROVAL_STAGEID"},Join.LEFT_JOIN));
            alreadySentSql.addJoin(new Join ("ApprStageToChange","ApprovalDetails", new String [] {"APPROVAL_STAGEID"}, new String [] {"APPROVAL_STAGEID"},Join.LEFT_JOIN));
            alreadySentSql.setCriteria (new Criteria (Column.getColumn("ApprStageToChange","CHANGEID"), changeId, QueryConstants.EQUAL));
            DataObject sentDO = DataAccessUtil.getInstance().get(alreadySentSql);
            logger.log(Level.FINER,"getapprovalsentdetails() sentdo::"+sentDO);
            HashMap outerMap = new HashMap();
            // If the result has no ApprovalDetails table the returned map is empty; on an
            // exception null is returned.
            if(sentDO !=null && sentDO.containsTable("ApprovalDetails")){
                for(int cnt=0;cnt<list.size();cnt++) {
                    // list holds approver ids as strings; each becomes a key of the result, mapped
                    // to null when that approver has no approval row.
                    String id = (String)list.get(cnt);
                    Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),id,QueryConstants.EQUAL);
                    // getRow returns one ApprovalDetails row with this APPROVERID, which supplies
                    // the details below.
                    Row apprRow = sentDO.getRow("ApprovalDetails",criteria);
                    if(apprRow != null ){
                        HashMap innerMap = (HashMap)outerMap.get(id);
                        if(innerMap == null){
                            innerMap = new HashMap();
                        }
                        Criteria criteria1 = new Criteria(Column.getColumn("ApprovalStage","APPROVAL_STAGEID"),apprRow.get("APPROVAL_STAGEID"),QueryConstants.EQUAL);
                        Row apprRow1 = sentDO.getRow("ApprovalStage",criteria1);
                        // The send time is read from the approval's stage row, and the decision
                        // time from the approval row itself.
                        sentOn = ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long)apprRow1.get("SENT_DATE"));
                        decision = ApprovalUtil.getApprStatusName((Long)apprRow.get("STATUSID"),bnd.getString("sdp.common.none"));
                        decisionOn = ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long)apprRow.get("ACTION_DATE"));
                         comments =  (String) apprRow.get("COMMENTS");
                        approvalId=(Long)apprRow.get("APPROVALID");
                        if(comments != null){
                               // Line breaks in comments become "<br>" for HTML display; a null
                               // comment becomes "".
                               comments = comments.replace("\n", "<br>");
                        }
                        else{
                           comments = "";
                        }
                        statusId= (Long) apprRow.get("STATUSID");
                        // Status 2 is labelled with the recommended text and 3 with the rejected
                        // text, each with a description that includes the decision time; any other
                        // status is shown as pending with no description.
                        if(statusId.longValue()==2L) {
                            decision = bnd.getString("sdp.change.approval.recommended");
                            decisionDesc = bnd.getString("sdp.change.approval.recommended.on",new Object[]{decisionOn});
                        } else if(statusId.longValue()==3L) {
                            decision=bnd.getString("sdp.change.approval.rejected");
                            decisionDesc = bnd.getString("sdp.change.approval.rejected.on",new Object[]{decisionOn});
                        } else {
                            decision=bnd.getString("sdp.requests.common.Pending");
                            decisionDesc="";
                        }
                        innerMap.put("senton",sentOn);
                        innerMap.put("decision",decision);
                        innerMap.put("decisionon",decisionOn);
                        innerMap.put("comments", comments);
                        innerMap.put("decisiondesc",decisionDesc);
                        innerMap.put("statusid",statusId);
                        innerMap.put("approvalid",approvalId);
                        outerMap.put(id, innerMap);
                    } else{
                      outerMap.put(id, null);
                    }
                }
            }
            logger.log(Level.FINER,"getapprovalsentdetails() outermap::"+outerMap);
            return outerMap;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }



   /**
   * submit change for approval.
   * @param params HashMap
   * @param changeId Long
   */

    public void submitChangeForApproval (HashMap<String, String> params, Long changeId) throws Exception {
        logger.log(Level.FINER,"submitchangeforapproval() params::"+params+" changeid::"+changeId);
        boolean txStarted = false;
        try{

            // TO and USER_IDS are comma lists read in step: the i-th address goes with the i-th
            // user id, and the loop runs over the addresses. For example, TO holding two addresses
            // and USER_IDS "11,12" pair the first address with user 11.
            String toAddress= params.get("TO");
            String ids=params.get("USER_IDS");
            String subject=params.get("SUBJECT");
            String description=params.get("DESCRIPTION");
            String [] list = toAddress.split(",");
            String [] users =  ids.split(",");


            // Whether subject or description holds an approval-link placeholder; this decides
            // below between one mail per approver and one mail to all of them.
            Boolean hasApprovalLink =ChangeManagementUtil.getInstance().verifyNonLoginLink(subject,description);

            WritableDataObject dataObject = new WritableDataObject ();
            // Every submission opens a new approval stage sent by the current user, with STATUSID
            // 1 and the current time.
            Row stageRow = new Row ("ApprovalStage");
            stageRow.set("USERID", HdServiceDeskUtil.getInstance().getUserId());
            stageRow.set("SENT_DATE", Long.valueOf(System.currentTimeMillis()));
            stageRow.set("STATUSID", new Long(1L));
            dataObject.addRow(stageRow);


            Row mappingRow = new Row ("ApprStageToChange");
            mappingRow.set("CHANGEID",changeId);
            mappingRow.set("APPROVAL_STAGEID",stageRow.get("APPROVAL_STAGEID"));
            dataObject.addRow(mappingRow);

            // Loads the approval rows of every earlier stage of this change, so that approvers who
            // were already asked reuse their row instead of getting a new one.
            SelectQueryImpl alreadySentSql = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
            alreadySentSql.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
            alreadySentSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            alreadySentSql.addJoin(new Join ("ApprStageToChange","ApprovalDetails", new String [] {"APPROVAL_STAGEID"}, new String [] {"APPROVAL_STAGEID"},Join.LEFT_JOIN));
            alreadySentSql.setCriteria (new Criteria (Column.getColumn("ApprStageToChange","CHANGEID"), changeId, QueryConstants.EQUAL));
            DataObject sentDO = DataAccessUtil.getInstance().get(alreadySentSql);


            HashMap<Long, String> userVsKey = new HashMap<Long, String>();
                ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
                Long siteId = cmUtil.getSIteIdForChange(changeId);
            Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeId,HdServiceDeskUtil.getInstance().getUserId(),"UPDATE","Change");
            dataObject.addRow(historyRow);

            DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
            // Placeholders in subject and description are filled from the change's own data before
            // any mail text is built.
            subject = ChangeManagementUtil.getInstance().getReplacedString(subject, chgDO,nUtil.getReplaceListForChange(),null);
            description =ChangeManagementUtil.getInstance().getReplacedString(description , chgDO,nUtil.getReplaceListForChange(),null);
            // Base link to the change page: scheme, "://", the web URL, then
            // "/sd/ChangeDetails.sd?CHANGEID=<id>&MODULE=Change".
            StringBuilder link= new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
            link.append("/sd/ChangeDetails.sd?CHANGEID=").append(changeId).append("&MODULE=Change");

            for(int i =0; i<list.length;i++) {
                // Reuses the user's stored key for this change; only a newly made UUID is recorded
                // in userVsKey, to be saved inside the transaction below.
                String key = AccessTheChange.getInstance().getUserKeyForGivenChange(new Long(users[i]),changeId);
                if(key == null){
                    key = UUID.randomUUID().toString();
                    userVsKey.put(new Long(users[i]), key);
                }


                Criteria crit = new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),new Long (users[i]),QueryConstants.EQUAL);
                Row alreadySentRow1 = sentDO.getRow("ApprovalDetails", crit);
                // A first-time approver gets a new ApprovalDetails row in the new stage with
                // status 1, plus a reminder row when reminders are on.
                if (alreadySentRow1 == null) {
                    Row approval = new Row("ApprovalDetails");
                    approval.set("APPROVAL_STAGEID", stageRow.get("APPROVAL_STAGEID"));
                    approval.set("EMAIL", list[i]);
                    approval.set("STATUSID", new Long(1L));
                    approval.set("APPROVAL_KEY", key);
                    approval.set("APPROVERID", new Long (users[i]));
                    dataObject.addRow(approval);

                    if (ApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
                        Row apprReminder = new Row("ApprovalReminder");
                        apprReminder.set("APPROVALID",approval.get("APPROVALID"));
                        apprReminder.set("APPR_REMIND_TIME",ApprovalReminderUtil.getInstance().getApprovalRemindTime(Long.valueOf(System.currentTimeMillis()),siteId));
                        dataObject.addRow(apprReminder);
                    }
                } else {
                      // An approver asked before keeps the key of the earlier row, which is reset
                      // to status 1 with approver and comments cleared. That update is written
                      // right away, before the transaction below begins.
                      key = (String)alreadySentRow1.get("APPROVAL_KEY");
                      alreadySentRow1.set("APPROVEDBY",null);
                      alreadySentRow1.set("COMMENTS",null);
                      alreadySentRow1.set("STATUSID",new Long(1L));
                      
                      if (ApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
                          ApprovalReminderUtil.getInstance().updateApprovalRemindTime((Long)alreadySentRow1.get("APPROVALID"),siteId);
                      }
                     sentDO.updateRow(alreadySentRow1);
                     ResourcesUtil.getInstance().update(sentDO);
                }

                // One history diff per approver, with CAB_MEMBER as the column and the user id as
                // the new value.
                Row historyDiffRow = ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"),"CAB_MEMBER",null,users[i],"Change");
                dataObject.addRow(historyDiffRow);

                Long notificationId = null;
                String messageId = null;
                // The mailed link carries the real key, while dbVal puts the Java text "\\$" where
                // the key goes; as a replaceAll replacement that becomes a plain "$", so the
                // stored copy reads "&KEY=$&USERID=<id>".
                String val = link.toString()+"&KEY="+key+"&USERID="+users[i];
                String dbVal = link.toString()+"&KEY="+"\\$"+"&USERID="+users[i] ;
                String dbDesc=null;
                String modifiedDesc = null;

                // First rewrites any anchor tag containing $ApprovalLink (either letter case on A
                // and L) to point at the user's link, then replaces any remaining bare placeholder
                // with the link itself.
                modifiedDesc = description.replaceAll("<a((?!</a>).)*?\\$[Aa]pproval[Ll]ink.*?>", "<a href ='"+val.toString()+"'>");
                modifiedDesc = modifiedDesc.replaceAll("\\$[Aa]pproval[Ll]ink", val.toString());
                
                // With a link placeholder each approver gets a separate mail; without one, a
                // single mail to the whole TO list goes out on the last pass, built from the last
                // approver's text.
                if(hasApprovalLink){
                    messageId = NotificationFactory.getInstance().sendMailNotification(null,list[i],subject,modifiedDesc,null,"text/html",null,null,null,null,null,"Change",changeId,true);
                }
                else if( i == list.length-1) {
                    messageId = NotificationFactory.getInstance().sendMailNotification(null,toAddress,subject,modifiedDesc,null,"text/html",null,null,null,null,null,"Change",changeId,true);
                }
                // A notification record is written only for a mail that returned a message id, and
                // it stores the text with the key replaced by "$".
                if (messageId != null) {

                    dbDesc = description.replaceAll("<a((?!</a>).)*?\\$[Aa]pproval[Ll]ink.*?>", "<a href ='"+dbVal.toString()+"'>");
                    dbDesc = dbDesc.replaceAll("\\$[Aa]pproval[Ll]ink", dbVal.toString());
                    Long userID = HdServiceDeskUtil.getInstance().getUserId();
                    if(hasApprovalLink){
                        notificationId = NotificationFactory.getInstance().populateNotificationTable(null,userID,subject,dbDesc,"REQ_APPROVAL",messageId,list[i],null,null,null,"Request",true);
                    }
                    else{
                        notificationId = NotificationFactory.getInstance().populateNotificationTable(null,userID,subject,dbDesc,"REQ_APPROVAL",messageId,toAddress,null,null,null,"Request",true);
                    }
                }
                if (notificationId != null) {
                    // Each notification is linked to the change at once, before the transaction
                    // begins.
                    mapNotificationToChange(changeId, notificationId);
                }
            }
            
            // The stage, links, new approvals, reminders and history rows are stored, and the new
            // keys saved, inside one user transaction.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            txStarted = true;
            logger.log(Level.FINER,"submitchangeforapproval() do::"+dataObject);
            ResourcesUtil.getInstance().add(dataObject);
            Iterator <Long>ir = userVsKey.keySet().iterator();
            while (ir.hasNext()){
                Long userId= ir.next();
                String key = userVsKey.get(userId);
                ChangeManagementUtil.getInstance().updateNonLoginKeyDetails(changeId,userId,key);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            txStarted = false;
        }
        catch(Exception e) {
            e.printStackTrace();
            // The rollback runs only once begin has succeeded; the original exception is thrown
            // again in every case.
            if(txStarted){
                try {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
                catch(Exception re) {
                    re.printStackTrace();
                }
            }
            throw e;
        }
    }
     public void mapNotificationToChange(Long changeId, Long notificationId) throws ServiceDeskException {
        logger.log(Level.FINE, "mapNotificationToChange() :: notificationId -> {0} changeId -> {1}", new Object[]{notificationId, changeId});
        try {
            // Stores one Notify_Change row linking the notification to the change; any failure is
            // wrapped in a ServiceDeskException carrying error code 18016.
            DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
            String tableName = "Notify_Change";
            String colName = "CHANGEID";

            Row mappingRow = new Row(tableName);

            mappingRow.set(colName, changeId);
            mappingRow.set("NOTIFICATIONID", notificationId);
            notifyDO.addRow(mappingRow);
            notifyDO = ResourcesUtil.getInstance().add(notifyDO);
            
            
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to populate table Notification_Change, for the sent notification.", e);
            sde.setErrorCode(18016);
            throw sde;
        }
    }
   /**
   * Remove the approval details for removed CAB member.
   * @param changeId Long
   * @param userId Long
   */

   public void removeApprForRemovedCABMember(Long changeId,Long userId) throws Exception {
        logger.log(Level.FINER,"removeapprforremovedcabmember() changeid::"+changeId+" userid::"+userId);
        // Loads all approval rows of the change's stages and deletes the one getRow returns for
        // this approver; nothing happens when there is none.
        SelectQueryImpl alreadySentSql = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
        alreadySentSql.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
        alreadySentSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        alreadySentSql.addJoin(new Join ("ApprStageToChange","ApprovalDetails", new String [] {"APPROVAL_STAGEID"}, new String [] {"APPROVAL_STAGEID"},Join.LEFT_JOIN));
        alreadySentSql.setCriteria (new Criteria (Column.getColumn("ApprStageToChange","CHANGEID"), changeId, QueryConstants.EQUAL));
        DataObject sentDO = DataAccessUtil.getInstance().get(alreadySentSql);

        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),new Long (userId.longValue()),QueryConstants.EQUAL);
        Row alreadySentRow =  sentDO.getRow("ApprovalDetails", crit);
        logger.log(Level.FINER,"removeapprforremovedcabmember() sentrow::"+alreadySentRow);
        if (alreadySentRow != null) {
            ResourcesUtil.getInstance().delete(alreadySentRow);
        }

   }

    /**
     * returns the changedo for the given workorderid.
     * @param workorderId String
     * @param module String
     * @return DataObject
     * @throws Exception
     */
    public DataObject getChangeDOforWOID(String workorderId,String module) throws Exception {
        logger.log(Level.FINER,"getchangedoforwoid() workorderid::"+workorderId+" module::"+module);
        logger.entering("ChangeManagementUtil","getChangeDOforWO",new Object[]{workorderId, module});
        long start = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl (Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        String pkCol[] = {"CHANGEID"};
        Criteria crit = null;
        // The module picks the mapping table to join and filter on, in any letter case: "change",
        // "causedbychange", "arcchange" or "arccausedbychange". Any other value adds no join and
        // leaves crit null.
        if("change".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "*"));
            sql.addJoin (new Join ("ChangeDetails", "IncidentToChangeMapping", pkCol, new String [] {"CHANGEID"}, Join.LEFT_JOIN));
            crit = new Criteria(Column.getColumn("IncidentToChangeMapping","WORKORDERID"),new Long(workorderId),QueryConstants.EQUAL);
        }
        else if("causedbychange".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "*"));
            sql.addJoin(new Join ("ChangeDetails", "IncidentCausedByChange", pkCol, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
            crit = new Criteria(Column.getColumn("IncidentCausedByChange", "WORKORDERID"), new Long(workorderId), QueryConstants.EQUAL);
        }
        else if("arcchange".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("Arc_InciToChangeMapping", "*"));
            sql.addJoin(new Join ("ChangeDetails", "Arc_InciToChangeMapping", pkCol, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
            crit = new Criteria(Column.getColumn("Arc_InciToChangeMapping", "WORKORDERID"), new Long(workorderId), QueryConstants.EQUAL);
        }
        else if("arccausedbychange".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("Arc_InciCausedByChange", "*"));
            sql.addJoin(new Join ("ChangeDetails", "Arc_InciCausedByChange", pkCol, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
            crit = new Criteria(Column.getColumn("Arc_InciCausedByChange", "WORKORDERID"), new Long(workorderId), QueryConstants.EQUAL);
        }
        sql.setCriteria (crit);
        logger.log(Level.FINER,"getchangedoforwoid() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
        // The result holds the matching ChangeDetails rows together with the selected columns of
        // the joined mapping table.
        DataObject dataObject = (DataObject) LookUpUtil.getPersistence().get(sql);
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST,"Time Taken : getChangeDOforWO : {0} ms",new Object[]{(end-start)});
        logger.exiting("ChangeManagementUtil","getChangeDOforWO",new Object[]{workorderId, module});
        logger.log(Level.FINER,"getchangedoforwoid() do::"+dataObject);
        return dataObject;
    }

    /**
     * returns the count of Archived Incidents.
     * @param changeId Long
     * @param module String
     * @return Long
     * @throws Exception
     */

    public Long getArcIncidentsCount(Long changeId,String module) throws Exception {
        logger.log(Level.FINER,"getarcincidentscount() changeid::"+changeId+" module::"+module);
        Long count = new Long("0");
        // Counts archived mappings: Arc_InciCausedByChange for "causedbychange" in any letter
        // case, otherwise Arc_InciToChangeMapping; the result is 0 when there are no rows.
        String tableName = "Arc_InciToChangeMapping";
        if("causedbychange".equalsIgnoreCase(module)) {
             tableName = "Arc_InciCausedByChange";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName, "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL));
        logger.log(Level.FINER,"getarcincidentscount() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject dataObject = (DataObject) LookUpUtil.getPersistence().get(sql);
        if(dataObject.size(tableName) > 0) {
           count = new Long(dataObject.size(tableName));
        }
        logger.log(Level.FINER,"getarcincidentscount() count::"+count);
        return count;
    }

    /**
     * returns the No.of Incidents attached to the change.
     * @param changeId Long
     * @param module String
     * @return Long
     * @throws Exception
     */

    public Long getIncidentsCount(Long changeId,String module) throws Exception {
        logger.log(Level.FINER,"getincidentscount() changeid::"+changeId+" module::"+module);
        Long count = new Long("0");
        String tableName = "IncidentToChangeMapping";
        if("causedbychange".equalsIgnoreCase(module)) {
             tableName = "IncidentCausedByChange";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        // The inner join with the ISPARENT filter counts only mappings whose work order is a
        // parent. For example, three mappings with one of them on a child work order give 2.
        sql.addJoin(new Join(tableName,"WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn(tableName, "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL);
        crit=crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),(Boolean.valueOf(true)),QueryConstants.EQUAL ));
        sql.setCriteria(crit);
        logger.log(Level.FINER,"getincidentscount() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject dataObject = (DataObject) LookUpUtil.getPersistence().get(sql);
        if(dataObject.size(tableName) > 0) {
           count = new Long(dataObject.size(tableName));
        }
        logger.log(Level.FINER,"getincidentscount() count::"+count);
        return count;
    }
    public ArrayList getCABRecommendationHistory(Long changeId) throws Exception {

    logger.log(Level.FINER,"getcabrecommendationhistory() changeid::"+changeId);

    // Three queries run one after another: the change's stage ids, the approval ids in those
    // stages, then the ApprovalHistory rows of those approvals.
    SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
    sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "APPROVAL_STAGEID"));
    sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));
    Criteria crit1 = new Criteria(Column.getColumn("ApprStageToChange","CHANGEID"),new Long(changeId.longValue()),QueryConstants.EQUAL);
    sql1.setCriteria(crit1);
    logger.log(Level.FINER,"getcabrecommendationhistory() sql1::"+RelationalAPI.getInstance().getSelectSQL(sql1));
    DataObject apprStageToChangeDO = DataAccessUtil.getInstance().get(sql1);
    java.util.Iterator vals1 = apprStageToChangeDO.getRows("ApprStageToChange");
    Row  val = null;
    ArrayList apprStageIds = new ArrayList();
    while (vals1.hasNext()){
        val = (Row)vals1.next();
        apprStageIds.add(val.get("APPROVAL_STAGEID"));
    }

    SelectQueryImpl sql2 = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
    sql2.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
    sql2.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
    sql2.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
    Criteria crit2 = new Criteria(Column.getColumn("ApprovalDetails","APPROVAL_STAGEID"),apprStageIds.toArray(),QueryConstants.IN);
    sql2.setCriteria(crit2);
    logger.log(Level.FINER,"getcabrecommendationhistory() sql2::"+RelationalAPI.getInstance().getSelectSQL(sql2));
    DataObject approvalDetailsDO = DataAccessUtil.getInstance().get(sql2);
    java.util.Iterator vals2 = approvalDetailsDO.getRows("ApprovalDetails");
    ArrayList apprIds = new ArrayList();
    while (vals2.hasNext()){
        val = (Row)vals2.next();
        apprIds.add(val.get("APPROVALID"));
    }

    SelectQueryImpl sql3 = new SelectQueryImpl(Table.getTable("ApprovalHistory"));
    sql3.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
    Criteria crit3 = new Criteria(Column.getColumn("ApprovalHistory","APPROVALID"),apprIds.toArray(),QueryConstants.IN);
    sql3.setCriteria(crit3);
    logger.log(Level.FINER,"getcabrecommendationhistory() sql3::"+RelationalAPI.getInstance().getSelectSQL(sql3));
    DataObject approvalHistoryDO = DataAccessUtil.getInstance().get(sql3);
    java.util.Iterator vals3 = approvalHistoryDO.getRows("ApprovalHistory");
    ArrayList hisData = new ArrayList();
    while (vals3.hasNext()){
        val = (Row)vals3.next();
        // Each history row yields a list in the fixed order approver, action date, status id,
        // comments; callers read it by position.
        ArrayList theCABData = new ArrayList();
        hisData.add(theCABData);
        Long approvedBy = (Long)val.get("APPROVEDBY");
        logger.log(Level.INFO,"getcabrecommendationhistory() approved by from history table: "+approvedBy);
        // When the history row has no APPROVEDBY, or 0, the approver is taken from the
        // ApprovalDetails row of the same approval.
        if(approvedBy == null || approvedBy.equals(0L)){
            Long approvalId = (Long)val.get("APPROVALID");
            Criteria appvrCrit = new Criteria(Column.getColumn("ApprovalDetails","APPROVALID"),approvalId,QueryConstants.EQUAL);
            approvedBy = (Long) approvalDetailsDO.getValue("ApprovalDetails","APPROVERID",appvrCrit);
            logger.log(Level.INFO,"getcabrecommendationhistory() approved by from history table: "+approvalId +" : "+ approvedBy + " : " + approvalDetailsDO);
        }
        theCABData.add(approvedBy);
        theCABData.add(val.get("ACTION_DATE"));
        theCABData.add(val.get("STATUSID"));
        theCABData.add(val.get("COMMENTS"));
        }

        logger.log(Level.FINER,"getcabrecommendationhistory() hisdata::"+hisData);
        return hisData;
    }

    public Long getSDCMRoleID() throws Exception {
        // Uses the static reference set by the constructor, which has already run for any instance
        // this is called on.
        return serviceDeskUtil.getSDCMRoleID();
    }

    /*
     * Methods used for Migrating old custom reports on change
     */

    public Long getOldStageId_Report() throws Exception {
        try{
        List tableNames = new ArrayList();
        tableNames.add("ReportColumnDetails");

        // Cached under one key tied to ReportColumnDetails; on a miss the COLUMN_ID of the row
        // whose DISPLAY_NAME is the old status key is looked up and cached. Any exception prints
        // and gives null.
        Long oldStageId = (Long) CacheUtil.getFromCache("REPORT_OLD_STAGEID", tableNames, true);

        if (oldStageId == null) {

        Criteria colCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.change.old.status",QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", colCri);
        Row colRow = dObj.getRow("ReportColumnDetails");
        logger.log(Level.FINER,"getoldstageidreport()::"+colRow);
        oldStageId = (Long)colRow.get("COLUMN_ID");
        CacheUtil.addToCache("REPORT_OLD_STAGEID", oldStageId,tableNames);
        }
        logger.log(Level.FINER,"getoldstageidreport() oldstageid::"+oldStageId);
        return oldStageId;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public Long getNewStageId_Report() throws Exception {
        try{
        List tableNames = new ArrayList();
        tableNames.add("ReportColumnDetails");

        Long newStageId = (Long) CacheUtil.getFromCache("REPORT_NEW_STAGEID", tableNames, true);

        if (newStageId == null) {

        // The new stage column is the ReportColumnDetails row whose display key is the stage key
        // and whose COLUMN_NAME is DISPLAYNAME; its id is cached like the old one.
        Criteria colCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.admin.change.stage",QueryConstants.EQUAL);
            colCri = colCri.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"DISPLAYNAME",QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", colCri);
        Row colRow = dObj.getRow("ReportColumnDetails");
        logger.log(Level.FINER,"getnewstageidreport() colrow::"+colRow);
        newStageId = (Long)colRow.get("COLUMN_ID");
        CacheUtil.addToCache("REPORT_NEW_STAGEID", newStageId,tableNames);
        }
        logger.log(Level.FINER,"getnewstageidreport() newstageid::"+newStageId);
        return newStageId;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

     public Long getNewStatusId_Report() throws Exception {
        try{
        List tableNames = new ArrayList();
        tableNames.add("ReportColumnDetails");

        Long newStatusId = (Long) CacheUtil.getFromCache("REPORT_NEW_STATUSID", tableNames, true);

        if (newStatusId == null) {

         // The new status column is matched the same way, on the status display key and
         // COLUMN_NAME STATUSDISPLAYNAME.
         Criteria colCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.admin.change.status",QueryConstants.EQUAL);
        colCri = colCri.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"STATUSDISPLAYNAME",QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", colCri);
        Row colRow = dObj.getRow("ReportColumnDetails");
        logger.log(Level.FINER,"getnewstatusidreport() colrow::"+colRow);
        newStatusId = (Long)colRow.get("COLUMN_ID");
        CacheUtil.addToCache("REPORT_NEW_STATUSID", newStatusId,tableNames);
        }
        logger.log(Level.FINER,"getnewstatusidreport() newstid::"+newStatusId);
        return newStatusId;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    public HashMap oldVsNewStatusMap(LinkedHashMap newStatusMap) throws Exception {
        logger.log(Level.FINER,"oldvsnewstatusmap() newstmap::"+newStatusMap);

        // The old status details map each old status id to a map whose "name" entry becomes the
        // key of the result.
        LinkedHashMap oldMap =CMQueryUtil.getInstance().getOldStatusDetails();
        HashMap outerMap = new HashMap();
        HashMap innerMap = new HashMap();
        
        Set stSet = newStatusMap.keySet();
        Iterator stItr = stSet.iterator();
        while(stItr.hasNext()){
            Long oldStatusId = (Long)stItr.next();
            String oldStatusName = ((HashMap)oldMap.get(oldStatusId)).get("name").toString();
            if(outerMap.get(oldStatusId) == null){
                innerMap = new HashMap();
            }
            // Each value is either "-1" or "stageId,statusId". For example, "4,12" looks up the
            // names of stage 4 and status 12, while "-1" leaves the inner map for that old status
            // empty.
            String newStatusVal = newStatusMap.get(oldStatusId).toString();
            if(newStatusVal != null && !newStatusVal.equals("-1")) {
            Long newStageId = Long.parseLong(newStatusVal.split(",")[0]);
            Long newStatusId = Long.parseLong(newStatusVal.split(",")[1]);

            String newStageName = CMQueryUtil.getInstance().getAllStageDefinition().get(newStageId).toString();
            String newStatusName = CMQueryUtil.getInstance().getAllStatusDefinition().get(newStatusId).toString();

            innerMap.put("stage",newStageName);
            innerMap.put("status",newStatusName);
             }
            // The result is keyed by old status name, not id, so migratetoNewStatus can match it
            // against the names stored in report filters.
            outerMap.put(oldStatusName,innerMap);
        }
        logger.log(Level.FINER, "oldVsNewStatusMap : {0}", outerMap);
        return outerMap;

    }

    public void migratetoNewStatus(LinkedHashMap newStatusMap) throws Exception {
        try {
        logger.log(Level.FINER,"migratetonewstatus() newstmap::"+newStatusMap);

        HashMap newMap =oldVsNewStatusMap(newStatusMap);
        // Finds the change module of the reports, then walks every custom report of that module.
        Criteria moduleCri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),"sdp.header.changes",QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("Report_Modules", moduleCri);
        Row moduleRow = dObj.getRow("Report_Modules");
        String moduleId  = moduleRow.get("MODULE_ID").toString();

        Criteria reportCri = new Criteria(Column.getColumn("CustomReport_Details","MODULE_ID"),moduleId,QueryConstants.EQUAL);
        dObj = DataAccessUtil.getInstance().get("CustomReport_Details",reportCri);
        Iterator itr = dObj.getRows("CustomReport_Details");
        while(itr.hasNext()){
            Row reportRow = (Row)itr.next();
            Long reportid = (Long)reportRow.get("REPORTID");
            Long oldStageId = getOldStageId_Report();
            Criteria cri = new Criteria(Column.getColumn("CustomReportFilterColumns","REPORTID"),reportid,QueryConstants.EQUAL);
            // Selects the report's filter rows that use the old stage column; the same criteria is
            // used for the delete below, so every such row of the report is removed in one go.
            cri = cri.and(new Criteria(Column.getColumn("CustomReportFilterColumns","COLUMN_ID"),oldStageId,QueryConstants.EQUAL));
            dObj = DataAccessUtil.getInstance().get("CustomReportFilterColumns",cri);
            if(!dObj.isEmpty()) {
            Iterator itr1 = dObj.getRows("CustomReportFilterColumns");
            while(itr1.hasNext()){
                Row row = (Row)itr1.next();
                String statusVal = row.get("VALUE").toString();
                Long critId = (Long)row.get("CRITERIA_ID");
                String matchType ="and";
                // CRITERIA_ID 2 or 4 give match type "or" on the new stage filter, and any other
                // id gives "and"; the new status filter is always "and".
                if(critId.equals(new Long ("2")) || critId.equals(new Long("4"))){
                    matchType = "or";
                }
               
                DataAccessUtil.getInstance().delete(cri);
                // Filter values carry quotes, so a stored "\"Open\"" becomes Open before it is
                // used as the key into newMap.
                statusVal = statusVal.replace("\"","");
                HashMap newStageStatus = (HashMap)newMap.get(statusVal);
                logger.log(Level.FINE, "newstagestatus map::: {0}", newStageStatus);
                // An empty inner map, which comes from a "-1" mapping, means the old filter is
                // deleted and nothing replaces it.
                if(!newStageStatus.isEmpty()){
                String newStage = newStageStatus.get("stage").toString();
                String newStatus = newStageStatus.get("status").toString();

                // Two filter rows replace the old one, a stage row and a status row, both with the
                // original CRITERIA_ID, and they are added in one call.
                dObj = DataAccessUtil.getInstance().constructDataObject();
                Row newRow = new Row("CustomReportFilterColumns");
                newRow.set("REPORTID", reportid);
                newRow.set("COLUMN_ID", getNewStageId_Report());
                newRow.set("CRITERIA_ID",critId);
                newRow.set("MATCH_TYPE", matchType);
                newRow.set("VALUE", newStage);
                logger.log(Level.FINER,"migratetonewstatus() newrow::"+newRow);
                dObj.addRow(newRow);

                Row newStRow = new Row("CustomReportFilterColumns");
                newStRow.set("REPORTID", reportid);
                newStRow.set("COLUMN_ID", getNewStatusId_Report());
                newStRow.set("CRITERIA_ID",critId);
                newStRow.set("MATCH_TYPE", "and");
                newStRow.set("VALUE", newStatus);
                dObj.addRow(newStRow);
                logger.log(Level.FINER,"migratetonewstatus() row::"+newStRow);
                DataAccessUtil.getInstance().add(dObj);

                }
                }
                }
                }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public ReadOnlyMap getChangeWFAttachmentMap() throws Exception {
        List tableNames = new ArrayList();
    tableNames.add("SDeskAttachment");
    tableNames.add("ChangeWF_Definition");
    ReadOnlyMap attNameMap = null;
    if(attNameMap == null) {
            try {
                HashMap newMap = new HashMap();
                HashMap innerMap = new HashMap();
                // Builds a map from each workflow id to its attachment details, with keys attid,
                // attname and key, or an empty map for a workflow with no attachment.
                ReadOnlyMap wfMap = CMQueryUtil.getInstance().getAllWorkflows();
                logger.log(Level.FINER,"getchangewfattachmentmap() wfmap:::"+wfMap);
                Iterator itr = wfMap.entrySet().iterator();
                while(itr.hasNext())
                {
                    Map.Entry <Long, String>me = (Map.Entry)itr.next();
                    Long wfId = me.getKey();

                    Criteria cri = new Criteria(Column.getColumn("ChangeWF_Definition","ID"),wfId,QueryConstants.EQUAL);
                    DataObject wfDO = DataAccessUtil.getInstance().get("ChangeWF_Definition",cri);
                    Row wfRow= wfDO.getRow("ChangeWF_Definition");
                    Long attId =null;
                    String attName = null;
                    String key =null;
                    if(newMap.get(wfId) == null) {
                        innerMap = new HashMap();
                    }
                    if(wfRow.get("ATTACHMENTID") != null) {
                        attId = (Long) wfRow.get("ATTACHMENTID");
                           Criteria cr = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attId,QueryConstants.EQUAL);
                            // Reads the attachment's name and key from its SDeskAttachment row.
                            wfDO = DataAccessUtil.getInstance().get("SDeskAttachment", cr);
                            Row sdeskRow = wfDO.getRow("SDeskAttachment");
                            attName = (String) sdeskRow.get("ATTACHMENTNAME");
                            key = (String)sdeskRow.get("ATTACHMENTKEY");
                            innerMap.put("attid",attId);
                            innerMap.put("attname",attName);
                            innerMap.put("key",key);
                    }
                    newMap.put(wfId,innerMap);
                     logger.log(Level.FINER,"getchangewfattachmentsmap() map::"+newMap);
                // The read-only map is rebuilt on every pass, and the last one covers all
                // workflows. With no workflows it stays null, and null is what gets cached and
                // returned.
                attNameMap = new ReadOnlyMap(newMap);
                }
            // Stored under ATTNAMEFORCHANGEWF and tied to SDeskAttachment and ChangeWF_Definition;
            // any exception prints and returns null.
            CacheManager.getCacheRepository().addToCache("ATTNAMEFORCHANGEWF",attNameMap,tableNames);
            return attNameMap;
            }
            catch (Exception e){
                e.printStackTrace();
                return null;
            }
    }
    return attNameMap;
    }

}
