/*
 * Loads archived service desk requests and their related records from the archive tables and turns
 * them into maps, lists and table models for display. The shared instance comes from getInstance,
 * which prefers a registered subclass and otherwise creates this class. Most methods build one
 * select query, run it through ResourcesUtil or DataAccessUtil, and copy row values into a
 * Hashtable, HashMap, TreeMap, Properties or ArrayList keyed by fixed names. setDetailsInRequest
 * is the widest path: it calls getArchiveWorkOrder, merges recipient details from
 * getArcRecipientDetails, and stores the result as a request attribute. Several methods also pull
 * attachment details through AttachmentUtil and format times for the signed-in user.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * A singleton-style helper whose public methods are not static, so callers go through getInstance;
 * the protected constructor lets a subclass be registered and returned in its place.
 */
public class SDArchiveWOUtil {

    /**
     * Holds the one shared instance; it stays null until the first getInstance call and is never
     * reset afterwards.
     */
    public static SDArchiveWOUtil utilObj = null;
    /**
     * A per-instance logger named after this class, so a registered subclass logs under this
     * class's name too.
     */
    public Logger logger = Logger.getLogger(SDArchiveWOUtil.class.getName());

    /**
     * Protected so plain callers must use getInstance, while subclasses can still be built by the
     * utility-class lookup.
     */
    protected SDArchiveWOUtil() throws Exception
    {
    }
    
    /**
     * Synchronized so two first-time callers cannot both build an instance; once utilObj is set,
     * every later call returns the same object.
     */
    public static synchronized SDArchiveWOUtil getInstance() throws Exception {
        if( utilObj == null ) {
            // ServiceDeskUtil is initialised before its utility-class registry is queried for an
            // override of this class.
            ServiceDeskUtil.getInstance();
            // An implementation registered under the SD_ARCHIVE_WO_UTIL key wins; the plain class
            // is only built when the lookup returns null.
            utilObj = (SDArchiveWOUtil) ServiceDeskUtil.getUtilClassInstance("SD_ARCHIVE_WO_UTIL", null);
            if(utilObj == null) {
                utilObj = new SDArchiveWOUtil();
            }
        }
        return utilObj;
    }

    /**
     * Reads one archived request and publishes its display values as the ArchiveWOProp request
     * attribute, which is set even when nothing was found. It returns true only when the archive
     * query produced an Arc_WorkOrder row.
     */
    public boolean setDetailsInRequest(Long arcWoId, HttpServletRequest request) throws Exception {
        boolean result = false;
        String emptyValue = "";
        // Text keys are seeded with empty strings so the page always finds them; putValueInHash
        // later replaces a default only with a non-null value, so a missing TITLE stays "" rather
        // than disappearing.
        Hashtable woHash = new Hashtable();
        woHash.put("TITLE", emptyValue);
        woHash.put("OWNERNAME", emptyValue);
        woHash.put("REQUESTERNAME", emptyValue);
        woHash.put("PRIORITY", emptyValue);
        woHash.put("DUEBYTIME", emptyValue);
        woHash.put("RESOLVEDTIME", emptyValue);
        woHash.put("COMPLETEDTIME", emptyValue);
        woHash.put("RESPONDEDTIME", emptyValue);
        woHash.put("WORKSTATION", emptyValue);
        woHash.put("STATUS", emptyValue);
        woHash.put("SITE", emptyValue);
        woHash.put("SERVICE", emptyValue);
        woHash.put("OBOUSERNAME", emptyValue);
        Long reqID = null;
        Long oboID = null;
        String ownerName = null;
        String requesterName = null;
        String oboName = null;            
        String title = null;
        String status = null;
        String priority = null;
        String closeAccepted = null;
        String closeComment = null;
        Long createdTime = null;
        Long dueByTime = null;
        Boolean HASCHANGE = false;
        Boolean HASPROBLEM = false;
        Boolean HASCAUSEDBYCHANGE = false;
        Boolean HASDEPENDENCY = false;
        Boolean HASPROJECT = false;
        Boolean isOverDue = null;
        Boolean is_FR_OverDue = null;
        String approvalStatus = null;
        String serviceName = null;
        Boolean isVipUser = false;
        Boolean isOnBehalfOfVipUser = false;
        Boolean isFCR = false;
        // The returned data object holds the work order row plus the joined requester, owner,
        // on-behalf-of user and user tables under the aliases checked below.
        DataObject arcDO = getArchiveWorkOrder(arcWoId);
        // Every field below comes from this single row; when it is absent all locals stay null or
        // false and only the seeded defaults and recipient details reach the request.
        if( !arcDO.isEmpty() && arcDO.containsTable("Arc_WorkOrder") ) {
            Row workOrderRow = arcDO.getRow("Arc_WorkOrder");
            title = (String) workOrderRow.get("TITLE");
            reqID = (Long) workOrderRow.get("REQUESTERID");
            createdTime = (Long) workOrderRow.get("CREATEDTIME");
            oboID = (Long) workOrderRow.get("OBOID");
            status = (String) workOrderRow.get("STATUSNAME");
            priority = (String) workOrderRow.get("PRIORITYNAME");
            dueByTime = (Long) workOrderRow.get("DUEBYTIME");
            closeComment = (String) workOrderRow.get("CLOSE_COMMENTS");
            closeAccepted = (String) workOrderRow.get("CLOSEACCEPTED");
            isOverDue = (Boolean) workOrderRow.get("ISOVERDUE");
            is_FR_OverDue = (Boolean) workOrderRow.get("IS_FR_OVERDUE");
            approvalStatus = (String) workOrderRow.get("APPR_STATUSNAME");
            serviceName = (String) workOrderRow.get("SERVICENAME");
            HASPROBLEM = (Boolean) workOrderRow.get("HASPROBLEM");
            HASCHANGE = (Boolean) workOrderRow.get("HASCHANGE");
            HASCAUSEDBYCHANGE = (Boolean) workOrderRow.get("HASCAUSEDBYCHANGE");
            HASPROJECT = (Boolean) workOrderRow.get("HASPROJECT");
            HASDEPENDENCY = (Boolean) workOrderRow.get("HASDEPENDENCY");
            isFCR = (Boolean) workOrderRow.get("ISFCR");
            if (arcDO.containsTable("RequesterTable")) {
                Row requesterTableRow = arcDO.getRow("RequesterTable");
                requesterName = (String) requesterTableRow.get("FIRST_NAME");
            }
            if (arcDO.containsTable("ownerTable")) {
                Row ownerTableRow = arcDO.getRow("ownerTable");
                ownerName = (String) ownerTableRow.get("FIRST_NAME");
            }
            if (arcDO.containsTable("OBOUserTable")) {
                Row oboUserTableRow = arcDO.getRow("OBOUserTable");
                oboName = (String) oboUserTableRow.get("FIRST_NAME");
            }
            // The VIP flags are added only through checkAndAddIsVip, so they appear for technician
            // users alone and only when the column held a value.
            if (arcDO.containsTable("SDUser")) {
                isVipUser = (Boolean) arcDO.getFirstValue("SDUser", "ISVIPUSER");
                checkAndAddIsVip(woHash, "ISVIPUSER", isVipUser);
            }
            if (arcDO.containsTable("SDUSER_ONBEHALFOF")) {
                isOnBehalfOfVipUser = (Boolean) arcDO.getFirstValue("SDUSER_ONBEHALFOF", "ISVIPUSER");
                checkAndAddIsVip(woHash, "OBUSERISVIP", isOnBehalfOfVipUser);
            }
            // Marks that a work order row was found; the remaining steps still run either way.
            result = true;
        }
        // Null values are skipped here, so keys such as REQUESTERID and CREATEDTIME_LONG appear
        // only when the archived row carried them.
        putValueInHash(woHash, "REQUESTERID", reqID);
        putValueInHash(woHash, "TITLE", title);
        putValueInHash(woHash, "OWNERNAME", ownerName);
        putValueInHash(woHash, "REQUESTERNAME", requesterName);
        putValueInHash(woHash, "STATUS", status);
        putValueInHash(woHash, "PRIORITY", priority);
        putValueInHash(woHash, "CREATEDTIME_LONG", createdTime);
        putValueInHash(woHash, "DUEBYTIME_LONG", dueByTime);
        // The on-behalf-of id and name are published together, and only when the request had an
        // on-behalf-of user; otherwise OBOUSERNAME keeps its "" default.
        if (oboID != null) {
            putValueInHash(woHash, "OBOID", oboID);
            putValueInHash(woHash, "OBOUSERNAME", oboName);
        }
        putValueInHash(woHash, "ISOVERDUE", isOverDue);
        putValueInHash(woHash, "IS_FR_OVERDUE", is_FR_OverDue);
        putValueInHash(woHash, "APPR_STATUS", approvalStatus);
        putValueInHash(woHash, "SERVICE", serviceName);
        putValueInHash(woHash, "HASPROBLEM", HASPROBLEM);
        putValueInHash(woHash, "HASCHANGE", HASCHANGE);
        putValueInHash(woHash, "HASCAUSEDBYCHANGE", HASCAUSEDBYCHANGE);
        // The change-module permission lookup runs only when the request is linked to a change in
        // either direction; the trailing true is passed along with the archive request id.
        if(HASCHANGE || HASCAUSEDBYCHANGE) {
            WorkOrderUtil.getInstance().getChangeModulePerm(woHash, arcWoId, HASCHANGE, HASCAUSEDBYCHANGE, true);
        }
        putValueInHash(woHash, "HASPROJECT", HASPROJECT);
        putValueInHash(woHash, "HASDEPENDENCY", HASDEPENDENCY);
        putValueInHash(woHash, "ISFCR", isFCR);
        // Closure confirmation fields are filled only for requests whose status name is closed in
        // any letter case.
        if ("closed".equalsIgnoreCase(status)) {
            // Null, the literal text "null" and an empty string all count as unanswered; replacing
            // them with "No" also keeps the substring calls below from failing on an empty string.
            if (closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals("")) {
                closeAccepted = "No";
            }
            if (closeComment == null || closeComment.equals("null") || closeComment.equals("")) {
                closeComment = "N/A";
            }
            putValueInHash(woHash, "CLOSE_COMMENTS_ENABLED", WorkOrderUtil.getInstance().isCloseConfirmationEnabled());
            // Normalises the answer to an initial capital, e.g. "yES" becomes "Y" + "es" = "Yes"
            // and "NO" becomes "No".
            putValueInHash(woHash, "CLOSEACCEPTED",closeAccepted.substring(0,1).toUpperCase().concat(closeAccepted.substring(1).toLowerCase()));
            putValueInHash(woHash, "CLOSE_COMMENTS", closeComment);
        }
        // Adds TOADDRESS and CCADDRESS from the archived request's recipient rows to the same
        // table before it is published.
        woHash = getArcRecipientDetails(woHash, arcWoId);
        ServiceDeskUtil.getInstance();
        // Sign-off details are merged only under an MSP license; the helper returns the table that
        // is then stored.
        if (ServiceDeskUtil.isMSPLicense()) {
            woHash = WorkOrderUtil.getInstance().getSignoffDetails(woHash, arcWoId, true);
        }
        // JSPs read every value above from this one attribute, so new keys must be added to woHash
        // before this line.
        request.setAttribute("ArchiveWOProp", woHash);
        return result;
    }

    /**
     * Looks up WORKORDERID in Arc_WorkOrder by that same column, so a match can only yield the id
     * that was passed in; it serves as an existence check for an archived request with that id.
     */
    public Long getParentArchivedRequest(Long id) throws Exception {
        Long arcRequestId = null;
        Criteria c = new Criteria(Column.getColumn( "Arc_WorkOrder", "WORKORDERID" ), id, QueryConstants.EQUAL);
        arcRequestId = (Long) DBUtilities.getInstance().getResultObject("Arc_WorkOrder", c, "WORKORDERID");
        return arcRequestId;
    }

    /**
     * Leaves any existing value, such as a seeded empty string, in place when value is null, since
     * a Hashtable cannot store null.
     */
    private void putValueInHash(Hashtable woHash, String key, Object value) throws Exception {
        if(value != null)  {
            woHash.put(key, value);
        }
    }
   
    /**
     * Builds and runs the archive detail view query for one request, first working out which
     * archive table holds its catalog service fields.
     */
    public DataObject getArchiveWorkOrder(Long id) throws Exception {
	String arcServiceTable = null;
	SelectQuery arcWO = new SelectQueryImpl(Table.getTable("Arc_WorkOrder")); 
	arcWO.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        arcWO.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TEMPLATEID"));
        arcWO.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"));
	Criteria cr = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
        // Only requests created from a catalog template match, so for other requests the probe
        // returns no work order row and arcServiceTable stays null.
        cr = cr.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL));
		arcWO.setCriteria(cr);

    	DataObject arcWODO = ResourcesUtil.getInstance().get(arcWO);
    	// The template id leads to its parent service, and that service names its own archive
    	// table, which the detail query then includes.
    	if (arcWODO.containsTable("Arc_WorkOrder")) {
        	Row r = arcWODO.getRow("Arc_WorkOrder");
        	if (r != null) {
		    try {
                	Long templateId = (Long) r.get("TEMPLATEID");
	            	Long parentService = ServiceTemplateUtil.getInstance().getParentService(templateId);
	           	arcServiceTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(parentService);
		    } catch (Exception e) {
			logger.log(Level.WARNING, "Unable to determine archive dynamic table due to " + e.getMessage());
		    }
	    	}
	}
        // The detail query itself comes from SDArchiveQueryUtil; this method only supplies the id
        // and the resolved table name.
        SelectQuery sq = SDArchiveQueryUtil.getInstance().getDetailViewQuery(id, arcServiceTable);
        DataObject arcDO = ResourcesUtil.getInstance().get(sq);
        logger.log(Level.FINE,"arcDO @ getArchiveWorkOrder : {0}",arcDO);
        return arcDO;
    }

    /**
     * Returns the archived request's notes keyed by NOTESID; getAll false keeps only public notes.
     * Each value is a Properties with USERNAME, NOTESDATE, NOTESTEXT and ISPUBLIC, all as strings.
     */
    public TreeMap getNotes(Long woID, boolean getAll) throws Exception
    {
        // The final order of entries is set by CompareImpl on the NOTESID keys, not by the query's
        // sort.
        TreeMap treeMap = new TreeMap(new CompareImpl());
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_Notes"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes","NOTESID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes","WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes","USERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes","NOTESTEXT"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes","ISPUBLIC"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"));
        
        // Sorts newest first by note date, which only decides the order in which rows are read
        // below.
        SortColumn sc = new SortColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"), false);
        sq.addSortColumn(sc);
        String[] baseTblCol1 ={"USERID" };
        String[] refTblCol1 = {"USER_ID"};
        // A left join keeps notes whose author has no AaaUser row; such notes get an empty
        // USERNAME.
        Join join1 = new Join("Arc_WorkOrder_Notes",  "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
        sq.addJoin(join1);

        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        
        Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes","WORKORDERID"), woID, QueryConstants.EQUAL);
        // Non-public notes are filtered out in the query itself whenever the caller does not ask
        // for all of them.
        if(!getAll)
        {
            Criteria publicCriteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria.and(publicCriteria);
        }
        sq.setCriteria(criteria);

        DataObject noteDO = ResourcesUtil.getInstance().get(sq);
        logger.log(Level.FINE," noteDO @ getNotes(...) : {0}",noteDO);
        
        if(!noteDO.isEmpty() && noteDO.containsTable("Arc_WorkOrder_Notes"))
        {
            StringUtil strUtil = new StringUtil();
            Iterator it = noteDO.getRows("Arc_WorkOrder_Notes");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                logger.log(Level.FINE," row "+row );

                Long time = (Long) row.get("NOTESDATE");
                String notesText = (String) row.get("NOTESTEXT");
                // ISPUBLIC is stored as its string form, e.g. "true" or "false", since Properties
                // values here are strings.
                String isPublic = row.get("ISPUBLIC").toString();
                String userName ="";

                // Picks the user row joined to this particular note, so each note gets its own
                // author's name.
                Row userRow = noteDO.getFirstRow("AaaUser", row);
                if(userRow != null){
                    userName = (String) userRow.get("FIRST_NAME");
                }

                Properties prop = new Properties();
                prop.put("USERNAME", userName);
                // The date is kept as the raw millisecond count in text form, e.g.
                // "1700000000000", leaving formatting to the page.
                prop.put("NOTESDATE", time.longValue() + "");
                // Line breaks become HTML breaks so multi-line notes keep their layout when
                // rendered.
                prop.put("NOTESTEXT", strUtil.replaceSomeString(notesText, "\n", "<br>"));
                prop.put("ISPUBLIC", isPublic);

                treeMap.put(row.get("NOTESID"), prop);    
            }
            logger.log(Level.FINE," treeMap "+treeMap );
        }
       return treeMap;

    }
    
     /**
      * Builds a table model of every charge booked against the archived request, either directly
      * or through one of its tasks, with columns aliased to the names the cost view reads
      * (TechnicianName, Rcid, TimeSpent and so on).
      */
     public CVTableModel getCostCVModel(Long woID) throws Exception
     {
         CVTableModel model = null;
        try
        {
            logger.log(Level.INFO,"CREATING COST CVTABLE INSTANCE FOR ARCHIVE WORKORDER : {0}",woID);
            Table tbl = Table.getTable("Arc_ChargesTable");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Column col=Column.getColumn("Arc_ChargesTable","CHARGEID");
            // Charges are listed in ascending CHARGEID order.
            SortColumn sc=new SortColumn(col,true);
            sqi.addSortColumn(sc);
            Range range = new Range(1,0);
            sqi.setRange(range);

            String[] baseTblCol1 ={"TECHNICIANID" };
            String[] refTblCol1 = {"USER_ID"};
            // A left join keeps charges whose technician has no AaaUser row; their TechnicianName
            // is then empty.
            Join join1 = new Join("Arc_ChargesTable",  "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sqi.addJoin(join1);

            sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "TechnicianName"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "CHARGEID", "Rcid"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "TECHNICIANID", "TechnicianID"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "TIMESPENT", "TimeSpent"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "TOTAL_CHARGE", "TotalCharge"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "OTHER_CHARGE", "OtherCharge"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "TS_STARTTIME", "StartTime"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "TS_ENDTIME", "EndTime"));
            sqi.addSelectColumn(Column.getColumn(tbl.getTableName(), "DESCRIPTION", "Desc"));
           
            //By Incident
            SelectQueryImpl dcSQL =new SelectQueryImpl(Table.getTable("Arc_WorkOrderToCharge"));
            dcSQL.addSelectColumn(Column.getColumn("Arc_WorkOrderToCharge", "CHARGEID"));
            dcSQL .setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCharge", "WORKORDERID"), woID, QueryConstants.EQUAL));
            // Charges linked straight to the request are selected by a subquery on
            // Arc_WorkOrderToCharge wrapped as a derived column for use in an IN condition.
            DerivedColumn dc = new DerivedColumn ("CHARGEID", dcSQL );
            Criteria crit = new Criteria(Column.getColumn("Arc_ChargesTable", "CHARGEID"),dc, QueryConstants.IN);
            //By Task
            SelectQueryImpl dcSQL1 =new SelectQueryImpl(Table.getTable("Arc_TaskToCharge"));
            dcSQL1.addSelectColumn(Column.getColumn("Arc_TaskToCharge", "CHARGEID"));

            String[] baseTblCol2 ={"TASKID" };
            String[] refTblCol2 = {"TASKID"};
            // Task charges reach the request only through the task-to-request table, so the inner
            // join drops charges whose task is not linked to any request.
            Join join2 = new Join("Arc_TaskToCharge",  "Arc_WO_ToTaskDetails", baseTblCol2, refTblCol2, Join.INNER_JOIN);
            dcSQL1.addJoin(join2);
            ServiceDeskUtil.getInstance();
            // The MSP hook may return a different query object, so it runs before the criteria are
            // set and the criteria land on whatever object it returns.
            if(ServiceDeskUtil.isMSPLicense()){
                sqi = addMSPWLContractJoin(sqi);
            }
            dcSQL1.setCriteria(new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"), woID, QueryConstants.EQUAL));
            DerivedColumn dc1 = new DerivedColumn ("CHARGEID", dcSQL1 );
            Criteria crit1 = new Criteria(Column.getColumn("Arc_ChargesTable", "CHARGEID"),dc1 , QueryConstants.IN);
            // A charge is included when it matches either subquery, so one linked both ways still
            // appears once.
            sqi.setCriteria(crit.or(crit1));
            // The table model helper runs the query and builds the model the cost view consumes.
            model = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sqi);
            return model;
        }
        catch(Exception e)
        {
            // The trace is printed and the same exception rethrown, so callers still see the
            // failure.
            e.printStackTrace();
            throw e;
        }
     }
     
     /**
      * Hook used under an MSP license to extend the cost query; returns the query unchanged here.
      */
     public SelectQueryImpl addMSPWLContractJoin(SelectQueryImpl sqi) throws Exception{
        return sqi;
     }
     
   /**
     * Returns the resolution text, update time and resolver of an archived request, or null if none.
     */
    public Hashtable getResolutionProp(Long woID) throws Exception
    {
        // Stays null when there is no resolution row, which is what the method returns in that
        // case.
        Hashtable resProp = null;
        try
        {
            Table tbl = Table.getTable("Arc_RequestResolution");
            SelectQueryImpl sq = new SelectQueryImpl(tbl);
            Column col = Column.getColumn("Arc_RequestResolution","REQUESTID");
            sq.addSelectColumn(col);
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution","RESOLUTION"));
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution","LASTUPDATEDTIME"));
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution","TECHNICIANID"));
            
            String[] baseTblCol1 ={"TECHNICIANID" };
            String[] refTblCol1 = {"USER_ID"};
            Join join1 = new Join("Arc_RequestResolution",  "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            
            // Matches the resolution on REQUESTID, using the same column object that was added as
            // a select column.
            Criteria criteria = new Criteria(col, woID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            
            DataObject resDO = ResourcesUtil.getInstance().get(sq);
            
            // Only the first resolution row is read; RESOLUTION and LASTUPDATEDTIME are copied as
            // stored, and a null value among them would be rejected by the Hashtable.
            if(!resDO.isEmpty() && resDO.containsTable("Arc_RequestResolution"))
            {
                resProp = new Hashtable();
                Row resRow = resDO.getRow("Arc_RequestResolution");
                resProp.put("RESOLUTION",resRow.get("RESOLUTION"));
                resProp.put("LASTUPDATEDTIME",resRow.get("LASTUPDATEDTIME"));
                
                // The left join leaves no AaaUser row when the technician is missing, in which
                // case RESOLVERID and RESOLVER are simply left out.
                Row techRow = resDO.getRow("AaaUser");
                if(techRow != null){
                    resProp.put("RESOLVERID",techRow.get("USER_ID"));
                    resProp.put("RESOLVER",techRow.get("FIRST_NAME"));
                }
            }
            return resProp;
        }
        catch( Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
   
    /**
     * Returns the raw history rows of the archived request together with their field-level diff
     * rows, leaving interpretation to the caller.
     */
    public DataObject getHistory(Long id) throws Exception
    {
	    SelectQuery sqImpl = new SelectQueryImpl (Table.getTable("Arc_WorkOrderHistory"));
	    sqImpl.addSelectColumn (Column.getColumn ("Arc_WorkOrderHistory", "*"));
	    sqImpl.addSelectColumn (Column.getColumn ("Arc_WorkOrderHistoryDiff", "*"));
	    Criteria c = new Criteria (Column.getColumn("Arc_WorkOrderHistory", "WORKORDERID"), id, QueryConstants.EQUAL);
	    sqImpl.setCriteria (c);
	    String[] baseColumns = { "HISTORYID" };
	    String[] refColumns = { "HISTORYID" };

	    // A left join keeps history entries that have no diff rows, such as operations that
	    // changed no fields.
	    Join j = new Join ("Arc_WorkOrderHistory", "Arc_WorkOrderHistoryDiff", baseColumns, refColumns, Join.LEFT_JOIN);
	    sqImpl.addJoin (j);

            DataObject arcHistoryDO = ResourcesUtil.getInstance().get(sqImpl);
            logger.log(Level.FINE,"arcHistoryDO @ getHistory(...) : {0}",arcHistoryDO);

	    return arcHistoryDO;
    }
    
    /**
     * Merges replies and notifications with archived conversations into one map keyed by their
     * times, so the page can show a single timeline.
     */
    public TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech) throws Exception
    {
        // The notification map is built first and the conversation entries are then added into
        // that same map instance.
        TreeMap treeMap = getRepliesSentToRequester(woID, reqReplies, isTech);
        treeMap = getThreadedReqDetails(treeMap,woID, isTech);
        return treeMap;
    }

    
    /**
     * Returns the request's archived notifications keyed by NOTIFICATIONDATE; with reqReplies only
     * replies and forwards, and for non-technicians only public ones among those.
     */
    private TreeMap getRepliesSentToRequester(Long workOrderID, boolean reqReplies, boolean isTech) throws Exception
	{
        TreeMap notificationMap = new TreeMap(new AlphabeticSortImpl());
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
        // A left join attaches each notification link to its notification record, whose columns
        // supply the date, sender and visibility.
        sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder","Arc_Notification",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
        
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONDATE"),true));
        
        Criteria crit  = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"),workOrderID,QueryConstants.EQUAL);
	
        // Without reqReplies no type or visibility filter is applied, so every notification linked
        // to the request is returned.
        if(reqReplies)
        {

            Criteria c1 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "REQREPLY", QueryConstants.EQUAL, false);
            Criteria c2 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "REQFORWARD", QueryConstants.EQUAL, false);
            c1 = c1.or(c2);
            // The public condition is ANDed onto the already ORed type pair, giving (reply or
            // forward) and public.
            if (!isTech) {
                Criteria c3 = new Criteria(Column.getColumn("Arc_Notification", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
                c1 = c1.and(c3);
            }
            crit = crit.and(c1);
        }

        sqlImpl.setCriteria(crit);
        // Unlike the queries above, this one goes through DataAccessUtil rather than
        // ResourcesUtil.
        DataObject reqNotifyDO = DataAccessUtil.getInstance().get(sqlImpl);
        logger.log(Level.INFO,"reqNotifyDO : {0}",reqNotifyDO );
                
        if(reqNotifyDO.containsTable("Arc_Notification"))
        {
            Iterator it = reqNotifyDO.getRows("Arc_Notification");
            while(it.hasNext())
            {
                Row notifyRow = (Row) it.next();
                Long notifyID = (Long) notifyRow.get("NOTIFICATIONID");
                Long notifyTime = (Long) notifyRow.get("NOTIFICATIONDATE");
                Long senderID  = (Long) notifyRow.get("SENDERID");

                Hashtable hash = new Hashtable();
                // IDs are stored as strings, and NOTIFICATIONID and SENDERID must be present for
                // toString to succeed.
                hash.put("NOTIFYID", notifyID.toString());
                hash.put("USERID", senderID.toString());
                String userName = HdServiceDeskUtil.getInstance().getUserName(senderID);
                hash.put("USERNAME", userName);
                hash.put("NOTIFYPUBLIC", notifyRow.get("ISPUBLIC"));

                // Attachments are looked up under the ArcNotification kind; HASATTACHMENTS and
                // CONATTDETAILS are added only when at least one exists.
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcNotification", notifyID);
                if(attDetails.size() >0)
                {
                    hash.put("CONATTDETAILS",attDetails);
                    hash.put("HASATTACHMENTS", true);
                }
                // The notification time becomes the key, which is how these entries line up with
                // conversation entries in the shared map.
                notificationMap.put(notifyTime, hash);
            }
           logger.log(Level.INFO,"notificationMap : {0}",notificationMap);
        }
        return notificationMap;
    }

    //The threaded details are taken from the Archive Conversation
    private TreeMap getThreadedReqDetails(TreeMap treeMap, Long woID, boolean isTech) throws Exception
    {
        // Reads the request's archived conversations oldest first and adds each to the map passed
        // in, keyed by its CREATEDTIME.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Arc_Conversation"));
        sqi.addSelectColumn(Column.getColumn("Arc_Conversation","*"));
        sqi.addSortColumn(new SortColumn(Column.getColumn("Arc_Conversation","CREATEDTIME"), true));
        Criteria criteria = new Criteria(Column.getColumn("Arc_Conversation","WORKORDERID"),woID,QueryConstants.EQUAL);
        // Requesters see only public conversations; technicians see all of them.
        if(!isTech)
        {
            criteria = criteria.and(new Criteria(Column.getColumn("Arc_Conversation", "ISPUBLIC"),Boolean.TRUE, QueryConstants.EQUAL));
        }
        sqi.setCriteria(criteria);
        DataObject thdReqDO = DataAccessUtil.getInstance().get(sqi);
        logger.log(Level.INFO," thdReqDO >>>>> {0}",thdReqDO);
        if(!thdReqDO.isEmpty() && thdReqDO.containsTable("Arc_Conversation"))
        {
            Iterator it1  = thdReqDO.getRows("Arc_Conversation");
            while(it1.hasNext())
            {
                Row convRow = (Row) it1.next();
                Long convId = (Long) convRow.get("CONVERSATIONID");
                Long createdTime = (Long) convRow.get("CREATEDTIME");
                String createdTimeStr = "-";
                // CREATEDTIME must be non-null here, since the comparison unboxes it.
                if(createdTime > 0L){
                    createdTimeStr = createdTime+"";
                }
                Long userID  = (Long) convRow.get("REQUESTERID");
                String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
                Hashtable hash = new Hashtable();
                // Keys mirror those of notification entries, except that the conversation id goes
                // under THDWOID and visibility under CONPUBLIC, letting the page tell the two
                // kinds apart.
                hash.put("USERID", userID.toString());
                hash.put("USERNAME", userName);
                hash.put("THDWOID", convId.toString());
                hash.put("CONPUBLIC", convRow.get("ISPUBLIC"));

                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcConversation", convId);
                if(attDetails.size() >0)
                {
                    hash.put("CONATTDETAILS",attDetails);
                    hash.put("HASATTACHMENTS", true);
                }
                // Conversation entries go into the same map as notifications, so the map's
                // comparator decides how the two kinds interleave.
                treeMap.put(createdTime, hash);
            }
        }
        return treeMap;
    }
    
    /**
     * Returns the title and attachment details of one archived request; an unknown id yields an
     * empty map.
     */
    public HashMap getRequestDetails(String woID) throws Exception
    {
        HashMap hash = new HashMap();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
        // The id is passed as a string to the criteria while attachments use its Long form, so a
        // non-numeric id fails at the conversion below.
        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);
        DataObject dataObject = ResourcesUtil.getInstance().get(sqImpl);
        if(!dataObject.isEmpty() && dataObject.containsTable("Arc_WorkOrder"))
        {
            hash.put("TITLE",(String)dataObject.getFirstValue("Arc_WorkOrder","TITLE"));
            // Request-level attachments are stored under the ArcRequest kind with the request's
            // id.
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcRequest", new Long(woID));
            if(attDetails.size() >0)
            {
                hash.put("CONATTDETAILS",attDetails);
            }
        }
        return hash;
    }
    
    /**
     * Returns title, attachments and comma-joined recipients of one archived conversation, looked
     * up by conversation id despite the parameter's name.
     */
    public HashMap getConversationDetails(String woID) throws Exception
    {
        HashMap hash = new HashMap();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Arc_Conversation"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_Conversation", "CONVERSATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_Conversation", "TITLE"));
        Criteria c = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), woID, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);
        // A left join keeps a conversation that has no recipient rows, so its title and
        // attachments are still returned.
        Join arcconvRecipiJoin = new Join("Arc_Conversation", "Arc_Conv_Recipients",
                                                    new String[] { "CONVERSATIONID" },
                                                    new String[] { "CONVERSATIONID" }, Join.LEFT_JOIN);

        sqImpl.addJoin(arcconvRecipiJoin);
        sqImpl.addSelectColumn(Column.getColumn("Arc_Conv_Recipients", "*"));
        
        DataObject dataObject = ResourcesUtil.getInstance().get(sqImpl);
        if(!dataObject.isEmpty() && dataObject.containsTable("Arc_Conversation"))
        {
            hash.put("TITLE",(String)dataObject.getFirstValue("Arc_Conversation","TITLE"));
            // Conversation attachments are keyed by the conversation id under the ArcConversation
            // kind.
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcConversation", new Long(woID));
            if(attDetails.size() >0)
            {
                hash.put("CONATTDETAILS",attDetails);
            }
        }
        // Recipients are gathered separately, so TOADDRESS and CCADDRESS can appear even when the
        // conversation table was absent from the result.
        if(!dataObject.isEmpty() && dataObject.containsTable("Arc_Conv_Recipients"))
        {
            Iterator it = dataObject.getRows("Arc_Conv_Recipients");
            String type;
            String mailID;
            
            String toAddress = null;
            String ccAddress = null;
            while (it.hasNext())
            {
              Row row = (Row) it.next();
              type = (String)row.get("TO_CC_BCC");
              mailID = (String)row.get("RECIPIENT_EMAIL");

              // Type matching is exact and case-sensitive: only "TO" and "CC" are collected, and
              // BCC or any other value is ignored. For TO a, TO b, CC c the result is TOADDRESS
              // "a,b" and CCADDRESS "c".
              if(type != null && type.equals("TO"))
              {
                  if(toAddress != null)
                  {
                    toAddress = toAddress + ","+mailID;
                  }
                  else
                  {
                    toAddress = mailID;
                  }
              }
              else if(type != null && type.equals("CC"))
              {
                  if(ccAddress != null)
                  {
                    ccAddress = ccAddress + ","+mailID;
                  }
                  else
                  {
                    ccAddress = mailID;
                  }
              }
            }
            if(toAddress !=null)
            {
              hash.put("TOADDRESS",toAddress);
            }
            if(ccAddress !=null)
            {
              hash.put("CCADDRESS",ccAddress);
            }
        }
        return hash;
    }

    /**
     * Returns the title, message id, recipients and attachments of one archived notification;
     * callers needing a public-only check use the two-argument overload.
     */
    public HashMap getRequestConversationDetails(String notificationID) throws Exception
    {
      		
            SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
            sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
            sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder","Arc_Notification",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN));
            sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
	    // Recipients are left-joined from the link table on the notification id, so notifications
	    // without recipient rows still return their title.
	    sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder","Arc_Notify_Recipients",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN));
	    sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_Recipients", "*"));
	    // The id is matched as a string; the Long conversion used for attachments below needs a
	    // numeric value.
	    Criteria c = new Criteria(Column.getColumn("Arc_Notify_WorkOrder","NOTIFICATIONID"),notificationID,QueryConstants.EQUAL);
	    sqlImpl.setCriteria(c);
	    DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
      		
  	    HashMap hash = new HashMap();
    	    String type;
    	    String mailID;
  	    // Title and message id come from the first notification row found.
  	    if(dobj.containsTable("Arc_Notification"))
    	    {
	      hash.put("TITLE",(String)dobj.getFirstValue("Arc_Notification","NOTIFICATIONTITLE"));
	      hash.put("MESSAGEID",(String)dobj.getFirstValue("Arc_Notification","MESSAGEID"));
    	    }
    	    if(dobj.containsTable("Arc_Notify_Recipients"))
  	    {
        	Iterator it = dobj.getRows("Arc_Notify_Recipients");
              	String toAddress = null;
        	String ccAddress = null;
              	while (it.hasNext())
              	{
            	  Row row = (Row) it.next();
            	  type = (String)row.get("TO_CC_BCC");
            	  mailID = (String)row.get("RECIPIENT_EMAIL");

            	  // Same collection rule as for conversations: exact "TO" and "CC" values are
            	  // joined by commas in row order, other types are skipped.
            	  if(type != null && type.equals("TO"))
            	  {
                	if(toAddress != null)
                	{
                  	  toAddress = toAddress + ","+mailID;
                	}
                	else
                	{
                  	  toAddress = mailID;
                	}
            	  }
            	  else if(type != null && type.equals("CC"))
                  {
                	if(ccAddress != null)
                	{
                  	  ccAddress = ccAddress + ","+mailID;
                	}
           		else
                	{
                  	  ccAddress = mailID;
                	}
            	  }
        	}
	        if(toAddress !=null)
        	{
                  hash.put("TOADDRESS",toAddress);
        	}
        	if(ccAddress !=null)
        	{
                  hash.put("CCADDRESS",ccAddress);
        	}
    	    }
    	    // Attachments are fetched even when no notification matched, so an unknown but numeric
    	    // id still returns a map, possibly empty.
    	    Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcNotification", new Long(notificationID));
            if(attDetails.size() >0)
            {
                hash.put("CONATTDETAILS",attDetails);
            }
            return hash;
    
	}

    /**
     * Counts archived requests returned by the query SDArchiveQueryUtil builds for the given
     * wsIdStr value.
     */
    public Long getAssociatedArcRequestsCount(String wsIdStr) throws Exception {
        SelectQuery qry = SDArchiveQueryUtil.getInstance().getWsArcRequestSQ(wsIdStr);
        RelationalAPI.getInstance().getSelectSQL(qry);           
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        // The count is the table model's total record count rather than the number of rows loaded
        // into the model.
        return impl.getTotalRecordsCount();
    }
    
    /**
     * Same counting path as getAssociatedArcRequestsCount, with the query built for a service name
     * instead.
     */
    public Long getAssociatedServiceArcRequestsCount(String service) throws Exception {
        SelectQuery qry = SDArchiveQueryUtil.getInstance().getServiceArcRequestSQ(service);
        RelationalAPI.getInstance().getSelectSQL(qry);           
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }

    /**
     * Stores every value as text: null becomes "N/A", anything else its toString form, e.g. 50
     * becomes "50".
     */
    private void setDataInTaskDetailsTable(Hashtable taskDetails, String key, Object value) throws Exception
    {
        String valueStr = "N/A";
        if(value!=null)
        {
            valueStr = value.toString();
        }
        taskDetails.put(key,valueStr);
    }
    
    /**
     * Collects one archived task's fields, comments, attachments, history and owner into a single
     * table; an unknown task id gives an empty table.
     */
    public Hashtable getArcTaskDetail(Long taskId, HttpServletRequest request) throws Exception {
        Hashtable taskDetails = new Hashtable();
        // The task view query needs a request id to be built, so -1 is passed and the criteria set
        // next then filter on the task id alone.
        Long dummyWOId = new Long("-1");
        SelectQuery sq = SDArchiveQueryUtil.getInstance().getTaskViewQuery(dummyWOId, true);
        Criteria c = new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "TASKID"), taskId, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject taskDO = DataAccessUtil.getInstance().get(sq);
        if(!taskDO.isEmpty())
        {
            // Times below are formatted for the signed-in user taken from the request, with "N/A"
            // when a value is missing.
            Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            // A null criteria makes each getValue call read the column from the first row of the
            // table.
            Criteria nullCriteria = null;
            if(taskDO.containsTable("Arc_WO_ToTaskDetails"))
            {
                setDataInTaskDetailsTable(taskDetails,"WORKORDERID", taskDO.getValue("Arc_WO_ToTaskDetails", "WORKORDERID", nullCriteria));
            }
            if (taskDO.containsTable("Arc_TaskDetails")) {
                setDataInTaskDetailsTable(taskDetails,"TITLE", taskDO.getValue("Arc_TaskDetails", "TITLE", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "DESCRIPTION", taskDO.getValue("Arc_TaskDetails", "DESCRIPTION", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "QUEUENAME", taskDO.getValue("Arc_TaskDetails", "QUEUENAME", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "STATUSNAME", taskDO.getValue("Arc_TaskDetails", "STATUSNAME", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "PRIORITYNAME", taskDO.getValue("Arc_TaskDetails", "PRIORITYNAME", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "TASKTYPENAME", taskDO.getValue("Arc_TaskDetails", "TASKTYPENAME", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "PER_OF_COMPLETION", taskDO.getValue("Arc_TaskDetails", "PER_OF_COMPLETION", nullCriteria));

                setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTDAYS", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTDAYS", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTHOURS", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTHOURS", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTMINUTES", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTMINUTES", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORT", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORT", nullCriteria));
                setDataInTaskDetailsTable(taskDetails, "ADDTIONAL_COST", taskDO.getValue("Arc_TaskDetails", "ADDTIONAL_COST", nullCriteria));
                // The four schedule and actual times are formatted to strings before being stored,
                // so setDataInTaskDetailsTable receives either formatted text or the "N/A"
                // default.
                Long schStartTime = (Long) taskDO.getValue("Arc_TaskDetails", "SCHEDULEDSTARTTIME", nullCriteria);
                Long schEndTime = (Long) taskDO.getValue("Arc_TaskDetails", "SCHEDULEDENDTIME", nullCriteria);
                Long actStartTime = (Long) taskDO.getValue("Arc_TaskDetails", "ACTUALSTARTTIME", nullCriteria);
                Long actEndTime = (Long) taskDO.getValue("Arc_TaskDetails", "ACTUALENDTIME", nullCriteria);
                setDataInTaskDetailsTable(taskDetails,"SCHEDULEDSTARTTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, schStartTime, "N/A"));
                setDataInTaskDetailsTable(taskDetails,"SCHEDULEDENDTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, schEndTime, "N/A"));
                setDataInTaskDetailsTable(taskDetails,"ACTUALSTARTTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, actStartTime, "N/A"));
                setDataInTaskDetailsTable(taskDetails,"ACTUALENDTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, actEndTime, "N/A"));
                setDataInTaskDetailsTable(taskDetails, "ISOVERDUE", taskDO.getValue("Arc_TaskDetails", "ISOVERDUE", nullCriteria));
            }
            if (taskDO.containsTable("Arc_TaskComments")) {
                ArrayList commentsList = new ArrayList();
                // Top-level comments are those whose PARENTID is null; replies are matched to them
                // below, giving one level of nesting.
                Criteria criteria = new Criteria(Column.getColumn("Arc_TaskComments", "PARENTID"), null, QueryConstants.EQUAL);
                Iterator itr = taskDO.getRows("Arc_TaskComments", criteria);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Each comment is a list of text, author display name, formatted time and then
                    // the list of its replies, in that order.
                    ArrayList comment = new ArrayList();
                    Long commentId = (Long) row.get("COMMENTID");
                    comment.add(row.get("COMMENT"));
                    comment.add(CommonUtil.getInstance().getDispUserName((Long) row.get("COMMENTOWNER")));
                    comment.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) row.get("CREATEDTIME"), "N/A"));
                    // Replies are the comment rows whose PARENTID equals this comment's id; each
                    // is a list of text, author and formatted time.
                    Criteria commentcrit = new Criteria(Column.getColumn("Arc_TaskComments", "PARENTID"), commentId, QueryConstants.EQUAL);
                    Iterator iter = taskDO.getRows("Arc_TaskComments", commentcrit);
                    List replies = new ArrayList();
                    while (iter.hasNext()) {
                        Row replyRow = (Row) iter.next();
                        ArrayList reply = new ArrayList();
                        reply.add(replyRow.get("COMMENT"));
                        reply.add(CommonUtil.getInstance().getDispUserName((Long) replyRow.get("COMMENTOWNER")));
                        reply.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) replyRow.get("CREATEDTIME"), "N/A"));
                        replies.add(reply);
                    }
                    comment.add(replies);
                    commentsList.add(comment);
                }
                taskDetails.put("Comments", commentsList);
            }
            // Attachments are read only when both the task attachment rows and the attachment file
            // rows are present.
            if (taskDO.containsTable("Arc_TaskAttachments") && taskDO.containsTable("SDeskAttachment")) {
                Iterator itr = taskDO.getRows("Arc_TaskAttachments");
                Iterator itr2 = taskDO.getRows("SDeskAttachment");
                ArrayList attachmentList = new ArrayList();
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // The two tables are walked side by side, pairing the n-th task attachment row
                    // with the n-th attachment file row; each entry lists id, name, key,
                    // attached-by name and formatted time.
                    Row row2 = (Row) itr2.next();
                    ArrayList attachment = new ArrayList();
                    attachment.add(row.get("ATTACHMENTID"));
                    attachment.add(row2.get("ATTACHMENTNAME"));
                    attachment.add(row2.get("ATTACHMENTKEY"));
                    attachment.add(CommonUtil.getInstance().getDispUserName((Long) row.get("ATTACHED_BY")));
                    attachment.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) row.get("ATTACHED_ON"), "N/A"));
                    attachmentList.add(attachment);
                }
                taskDetails.put("Attachments", attachmentList);
            }
            // History is read only when both history and diff tables are present; each entry lists
            // history id, operator name, formatted time, operation and its diffs.
            if (taskDO.containsTable("Arc_TaskDetailsHistory") && taskDO.containsTable("Arc_TaskDetailsHistoryDiff")) {
                Iterator itr = taskDO.getRows("Arc_TaskDetailsHistory");
                ArrayList historyList = new ArrayList();
                // The resource bundle for the current user is created once and reused to localise
                // every diff's column label.
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    ArrayList historyDiff = new ArrayList();
                    historyDiff.add(row.get("HISTORYID"));
                    historyDiff.add(CommonUtil.getInstance().getDispUserName((Long) row.get("OPERATIONOWNERID")));
                    historyDiff.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) row.get("OPERATIONTIME"), "N/A"));
                    historyDiff.add(row.get("OPERATION"));
                    // Diff rows are matched to their history entry by HISTORYID; each diff lists
                    // its id, column name, previous value, current value and localised label.
                    Criteria crit = new Criteria(new Column("Arc_TaskDetailsHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL);
                    Iterator itr2 = taskDO.getRows("Arc_TaskDetailsHistoryDiff", crit);
                    ArrayList historyDiffList = new ArrayList();
                    while (itr2.hasNext()) {
                        Row row2 = (Row) itr2.next();
                        ArrayList historyDiffListtemp = new ArrayList();
                        historyDiffListtemp.add(row2.get("HISTORYDIFFID"));
                        historyDiffListtemp.add(row2.get("COLUMNNAME"));
                        historyDiffListtemp.add(row2.get("PREV_VALUE"));
                        historyDiffListtemp.add(row2.get("CURRENT_VALUE"));
                        historyDiffListtemp.add(ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(row.get("OPERATION").toString(), row2.get("COLUMNNAME").toString(), null, bnd));
                        historyDiffList.add(historyDiffListtemp);
                    }
                    historyDiff.add(historyDiffList);
                    historyList.add(historyDiff);
                }
                taskDetails.put("History", historyList);
            }
            // The owner name comes from the OwnerTable alias and becomes "N/A" when the task has
            // no owner row.
            String ownerName = null;
            if (taskDO.containsTable("OwnerTable")) {
                ownerName = (String) taskDO.getValue("OwnerTable", "FIRST_NAME", nullCriteria);
            }
            setDataInTaskDetailsTable(taskDetails,"OWNERNAME", ownerName);
            
        }
        return taskDetails;
    }

    /**
     * Returns one Properties per approval stage of the archived request with stage id, formatted
     * sent date and status, or null rather than an empty list when there are none.
     */
    public ArrayList getApprovalsForArcRequest(Long arcRequestId, HttpServletRequest request) throws Exception{

        ArrayList approvalsList = null;

        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_ApprovalStage"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_ApprovalStage", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_ApprovalStage", "WORKORDERID"), arcRequestId, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        DataObject approvalsDO = DataAccessUtil.getInstance().get(sqlImpl);
        if(!approvalsDO.isEmpty() && approvalsDO.containsTable("Arc_ApprovalStage"))
        {
            Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            approvalsList = new ArrayList();
            Iterator approvalRows = approvalsDO.getRows("Arc_ApprovalStage");
            while(approvalRows.hasNext())
            {
                Row approvalRow = (Row) approvalRows.next();
                Properties approvalProp = new Properties();
                // The stage id is stored as text, since Properties holds string values here.
                String stageIdStr = approvalRow.get("APPROVAL_STAGEID").toString();
                String status = (String) approvalRow.get("STATUS");
                String sentOnDate = ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) approvalRow.get("SENT_DATE"), "N/A");
                approvalProp.setProperty("APPROVAL_STAGEID", stageIdStr);
                approvalProp.setProperty("SENT_DATE", sentOnDate);
                approvalProp.setProperty("STATUS", status);
                approvalsList.add(approvalProp);
            }
        }
        else{
            logger.log(Level.INFO, "Approvals List is empty");
        }
        
        
        return approvalsList;
    }

    /**
     * Returns one Properties per approver of the given stage, or null when the stage has no detail
     * rows.
     */
    public ArrayList getDetailsForApproval(Long approvalStageId, HttpServletRequest request) throws Exception{

        ArrayList detailsList = null;

        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_ApprovalDetails"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_ApprovalDetails", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_ApprovalDetails", "APPROVAL_STAGEID"), approvalStageId, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        DataObject detailsDO = DataAccessUtil.getInstance().get(sqlImpl);
        if(!detailsDO.isEmpty() && detailsDO.containsTable("Arc_ApprovalDetails"))
        {
            Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            detailsList = new ArrayList();
            Iterator detailRows = detailsDO.getRows("Arc_ApprovalDetails");
            while(detailRows.hasNext())
            {
                Row detailRow = (Row) detailRows.next();
                Properties detailProp = new Properties();
                String email = (String) detailRow.get("EMAIL");
                String status = (String) detailRow.get("STATUS");
                String comments = (String) detailRow.get("COMMENTS");
                Long actionDate = (Long) detailRow.get("ACTION_DATE");
                // Each value is set only when present, since Properties, being a Hashtable,
                // rejects null values; a missing email or comment simply leaves that key out.
                if (email != null) {
                    detailProp.setProperty("EMAIL", email);
                }
                if (status != null) {
                    detailProp.setProperty("STATUS", status);
                }
                if (comments != null) {
                    detailProp.setProperty("COMMENTS", comments);
                }
                // The action date is formatted for the signed-in user only when the approver
                // acted, so pending approvers have no ACTION_DATE key.
                if (actionDate != null) {
                    String actionDateStr = ServiceDeskUtil.getTimeAsString(loggedInUser, actionDate, "N/A");
                    detailProp.setProperty("ACTION_DATE", actionDateStr);
                }

                detailsList.add(detailProp);
            }
        }
        else{
            logger.log(Level.INFO, "Approvals List is empty");
        }
        
        
        return detailsList;
    }

    /**
     * Returns the PREV_VALUE of the history diff recorded under the given history id, as read by
     * the DBUtilities lookup.
     */
    public String getArchiveHistoryPreviousValue(Long convHistoryID) throws Exception {
        String convType = (String) DBUtilities.getInstance().getResultObject("Arc_WorkOrderHistoryDiff", new Criteria(Column.getColumn("Arc_WorkOrderHistoryDiff", "HISTORYID"), convHistoryID, QueryConstants.EQUAL), "PREV_VALUE");
        return convType;
    }
    
    /**
     * Finds the archived request that holds a conversation pointing at the given request as its
     * CHILD_WOID, and returns that request's id.
     */
    public Long getMergedArchivedRequest(Long id) throws Exception {
        Long arcRequestId = null;
        Criteria c = new Criteria(Column.getColumn("Arc_Conversation", "CHILD_WOID"), id, QueryConstants.EQUAL);
        arcRequestId = (Long) DBUtilities.getInstance().getResultObject("Arc_Conversation", c, "WORKORDERID");
        return arcRequestId;
    }
    
    /**
     * Adds the comma separated TO and CC recipient addresses of the archived request to the given table.
     */
    public Hashtable getArcRecipientDetails(Hashtable arcwoRecipientHash,Long arcwoID) throws Exception {
        // The recipient rows are left-joined onto the work order row, so a request with no
        // recipients leaves the table unchanged.
        Criteria critArcWO = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"),arcwoID,QueryConstants.EQUAL);
        SelectQueryImpl arcwoSQImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        Join arcwoRecipiJoin = new Join("Arc_WorkOrder","Arc_WorkOrder_Recipients",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        arcwoSQImpl.addJoin(arcwoRecipiJoin);
        arcwoSQImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        arcwoSQImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder_Recipients", "*"));
        arcwoSQImpl.setCriteria(critArcWO);
        DataObject arcwoRecipientDO = DataAccessUtil.getInstance().get(arcwoSQImpl);
        // The same table object passed in is filled and returned, so callers may use either
        // reference.
        if(arcwoRecipientDO.containsTable("Arc_WorkOrder_Recipients"))
        {
            Iterator arcrecipIterator = arcwoRecipientDO.getRows("Arc_WorkOrder_Recipients");
            String arcrecipientType;
            String arcrecipientmailID;
            String toAddress = null;
            String ccAddress = null;
            while (arcrecipIterator.hasNext()) {
                Row arcrecipientRow =(Row) arcrecipIterator.next();
                arcrecipientType = (String)arcrecipientRow.get("TO_CC_BCC");
                arcrecipientmailID = (String)arcrecipientRow.get("RECIPIENT_EMAIL");

                // Exact "TO" and "CC" values are joined by commas in row order; BCC and other
                // types are not published.
                if(arcrecipientType != null && arcrecipientType.equals("TO")) {
                    if(toAddress != null) {
                        toAddress = toAddress + ","+arcrecipientmailID;
                    }
                    else {
                        toAddress = arcrecipientmailID;
                    }
                }
                else if(arcrecipientType != null && arcrecipientType.equals("CC"))
                {
                    if(ccAddress != null) {
                        ccAddress = ccAddress + ","+arcrecipientmailID;
                    }
                    else {
                        ccAddress = arcrecipientmailID;
                    }
                }
            }
            if(toAddress !=null) {
                arcwoRecipientHash.put("TOADDRESS",toAddress);
            }
            if(ccAddress !=null) {
                arcwoRecipientHash.put("CCADDRESS",ccAddress);
            }
        }
        return arcwoRecipientHash;
    }

    /**
     * Adds a VIP flag only when the current user is a technician and the flag has a value; other
     * users never receive it.
     */
    private void checkAndAddIsVip(Hashtable woHash, String key, Boolean value) throws Exception {
       if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
           if (value != null) {
                woHash.put(key, value);
           }
       }
    }

    /**
     * The recipients of an archived conversation (isConversation) or notification, as its
     * recipients' rows hold them: TOADDRESS and CCADDRESS, each the addresses joined by commas
     * (absent when there are none).
     */
    public Hashtable getArcNotificationRecipientDetails(Long id, boolean isConversation) throws Exception
    {
        // The flag selects both the recipient table and its id column, so one loop serves
        // conversations and notifications.
        String table = isConversation ? "Arc_Conv_Recipients" : "Arc_Notify_Recipients";
        String idColumn = isConversation ? "CONVERSATIONID" : "NOTIFICATIONID";
        Hashtable recipients = new Hashtable();
        DataObject recipientDO = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
        Iterator rows = recipientDO.getRows(table);
        while (rows.hasNext())
        {
            Row row = (Row) rows.next();
            String email = (String) row.get("RECIPIENT_EMAIL");
            // Unlike the other recipient loops, matching ignores case and any type other than CC
            // or BCC, including null, counts as TO; BCC rows are skipped through a null key.
            String key = "CC".equalsIgnoreCase((String) row.get("TO_CC_BCC")) ? "CCADDRESS" : "BCC".equalsIgnoreCase((String) row.get("TO_CC_BCC")) ? null : "TOADDRESS";
            if (email != null && key != null)
            {
                // Appends to an existing value, e.g. a, then b with the same key gives "a,b"; rows
                // without an email are dropped.
                recipients.put(key, recipients.containsKey(key) ? recipients.get(key) + "," + email : email);
            }
        }
        return recipients;
    }

    /**
     * The archived notification's details as getRequestConversationDetails(String) gives them;
     * for publicOnly (a requester) only a public notification's, an empty map for another.
     */
    public HashMap getRequestConversationDetails(String notificationID, boolean publicOnly) throws Exception
    {
        // A missing notification or a null ISPUBLIC counts as not public; a non-numeric id fails
        // at Long.valueOf before any lookup.
        if (publicOnly && !Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("Arc_Notification",
                new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONID"), Long.valueOf(notificationID), QueryConstants.EQUAL), "ISPUBLIC"))) {
            return new HashMap();
        }
        // For technicians, or once the public check passes, the single-argument method supplies
        // the full details.
        return getRequestConversationDetails(notificationID);
    }

    /**
     * Whether the signed-in user may see the archived request: an administrator any, another user
     * one he requested (or was requested on behalf of), is its technician or last edited.
     */
    public boolean checkUserAccessPersmission(Long woID) throws Exception
    {
        // The existence check comes first, so even an administrator is refused a request that is
        // not in the archive.
        DataObject arcWoDO = DataAccessUtil.getInstance().get("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
        if (arcWoDO.isEmpty()) {
            return false;
        }
        // Holders of the SDAdmin role are allowed any existing archived request without the
        // per-user checks.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return true;
        }
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        Row arcWoRow = arcWoDO.getFirstRow("Arc_WorkOrder");
        // The user is allowed if their id equals any one of the four person columns; a null user
        // id never matches.
        for (String column : new String[] {"REQUESTERID", "OBOID", "OWNERID", "EDITORID"}) {
            if (userID != null && userID.equals(arcWoRow.get(column))) {
                return true;
            }
        }
        return false;
    }
}
