package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * This class provides a set of utility methods regarding Workorders.
 * <p>
 * <b>Can be retrieved by :</b> <br>
 *
 * <code>
 * WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
 * </code>
 */
public class WorkOrderUtil {

    private static String currentView = null;

    private static String getLinkComment = null;

    private static WorkOrderUtil workOrderUtil = null;
    private static DBUtilities dbUtils = null;
    private HdServiceDeskUtil sdUtil = null; //for HelpDeskUtil Instance
    private StringUtil strUtil = new StringUtil();

    private ResourcesUtil rUtil = null;

    private static int buf_len = 1024;

    private static XSSEncoder xssEncoder = XSSEncoder.getInstance();

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());


    // Used in Business Hours format
    private static Long startTimeHrs = new Long(0); // Default to Midnight
    private static Long startTimeMins = new Long(0); // Default to Midnight
    private static Long endTimeHrs = new Long(0); // Default to Midnight
    private static Long endTimeMins = new Long(0);
    private static boolean is24X7 = false;

    private static List dcvTabNames = new ArrayList();
    private static List defItiltableList = new ArrayList();

    public static final String STRING_ZERO = "0";
    public static final String DATE_TIME_FORMAT = "dd MMM yyyy, HH:mm:ss";
    public static final String STRING_EMPTY = "";
    public static final String STRING_NULL = "NULL";
    public static final Long ZERO = new Long(0);

    private static final String FCR = "FCR";
    private static final String CLOSURECODE = "CLOSURECODE";
    private static final String CLOSURECOMMENT = "CLOSURECOMMENT";

    public static String woCreated = "1";
    public static String woEdited = "2";
    public static String woCreatedAndEdited = "3";
    public static String brAnyTime = "1";
    public static String brWithinOH = "2";
    public static String brOutsideOH = "3";

    public String email = "E-Mail";

    public String sms = "SMS";

    private static SDAuthorizationUtil sdAuthUtil = null;


    private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();

    private static List ignoreList = null;

    private static com.calvodex.zrmeinteg.common.IntegCommonUtil commonUtil = null;

    private static DataModeler tableModeler = null;

    private static String analyticsTable = null;

    public static final String ASSIGN_FAILURE = "assign_Failure";

    public static final String ASSIGN_ONCREATEDTIME = "assign_OnCreatedTime";

    public static final String ASSIGN_ONDUEBYTIME = "assign_OnDueByTime";

    public static final String ASSIGN_ONTIME = "assign_OnTime";

    public static final String GROUP_ASSIGNED = "group_Assigned";

    public static final String TECH_NOTINSITE = "tech_NotInSite";

    public static final String WO_SHARE_ALIAS = "WO_Share_List";
    public static final String USER_SHARE_ALIAS = "User_Share_List";
    public static final String GROUP_SHARE_ALIAS = "Group_Share_List";
    public static final String DEPT_SHARE_ALIAS = "Department_Share_List";
    public static final String SITE_SHARE_ALIAS = "Site_Share_List";
    public static final String ALL_SHARE_ALIAS = "All_Share_List";
    public static final String TECHNICIAN_SHARE_ALIAS = "Technician_Share_List";
    public static final String SHARE_COMMENTS_ALIAS = "WO_Share_Comments";

    public static final String SITE = "sites";
    public static final String GROUP = "groups";
    public static final String DEPARTMENT = "departments";
    public static final String USER = "users";
    public static final String REQUEST_USER = "requester";
    public static final String TECHNICIAN = "technicians";
    public static final String USER_SCOPE = "user_scope";
    public static final String TECH_COMMENTS = "technician_comments";
    public static final String USER_COMMENTS = "user_comments";
    public static final String SINGULAR_SITE = "site";
    public static final String CANCEL_EDITITNG = "cancelEditing";
    public static final String TO_CLOSE_REQUEST = "toCloseRequest";
    public static final String REQUEST_COMPLETED = "requestCompleted";
    public static final String TO_RESOLVE_REQUEST = "toResoleRequest";
    public static final String IS_STATUS_CHANGED = "isStatusChanged";
    public static final String IS_SITE_CHANGED = "isSiteChanged";
    public static final String IS_GROUP_CHANGED = "isGroupChanged";
    public static final String IS_TECHNICIAN_CHANGED = "isTechnicianChanged";
    public static final String DISSOCIATE_PR_FROM_SR = "dissociatePRsFromSR";
    public static final String REQUEST_SITE = "requestSite";
    public static final String RESOURCE_MODIFIED = "resourceModified";
    public static final String NEW_CIS = "newCIs";
    public static final String NEW_STATUS = "newStatus";
    public static final String IS_COMPLETED_STATUS = "isCompletedStatus";
    public static final String TECH_ID = "techID";
    public static final String STATUS_CHANGE_INFO = "statusChangeInfo";
    public static final String IS_FOR_API = "isForAPI";
    public static final String IS_BULK_EDIT = "isBulkEdit";
    public static final String IS_FOR_BRSCRIPT = "forBusinessRules";

    public static final Boolean IS_DESC_CHANGED = false;
    public static final String OLD_DESC = "oldDescription";

    private static HashMap shareTableMap = new HashMap();

    private static Boolean includeCC = null;

    private static Integer syncInt = new Integer(1);

    public static final int LINKREQUEST = 1;
    public static final int DELINKREQUEST = 2;

    private static HashMap displayNameMap = null;

    static {
        shareTableMap.put(USER, new String[]{USER_SHARE_ALIAS, "USERID"});
        shareTableMap.put(TECHNICIAN, new String[]{TECHNICIAN_SHARE_ALIAS, "TECHID"});
        shareTableMap.put(DEPARTMENT, new String[]{DEPT_SHARE_ALIAS, "DEPTID"});
        shareTableMap.put(GROUP, new String[]{GROUP_SHARE_ALIAS, "QUEUEID"});
        shareTableMap.put(SITE, new String[]{SITE_SHARE_ALIAS, "SITEID"});
        shareTableMap.put(USER_SCOPE, new String[]{ALL_SHARE_ALIAS, "FOR_ALL"});
    }

    private static long systemUserId = -1l;

    public static final String CLOSE = "CLOSE";
    public static final String RESOLVE = "RESOLVED";
    private static final String FROMAUTOCLOSE = "FROMAUTOCLOSE";
    private static final String FROMCLOSEONDENIAL = "FROMCLOSEONDENIAL";

    //Constructor
    protected WorkOrderUtil() throws Exception {
        initialiseWorkOrderUtil();
    }

    /**
     * This runs from the constructor, so an overriding subclass version executes before the
     * subclass's own field initialisers. It also reassigns the static helpers every time an
     * instance is constructed.
     */
    protected void initialiseWorkOrderUtil() throws Exception {
        dbUtils = DBUtilities.getInstance();
        sdUtil = HdServiceDeskUtil.getInstance();
        ignoreList = readIgnoredSRList();
        rUtil = ResourcesUtil.getInstance();
        sdAuthUtil = com.adventnet.servicedesk.utils.ServiceDeskUtil.getSDAuthorizationUtil();
        commonUtil = IntegCommonUtil.getInstance();
        tableModeler = DataModeler.getInstance();
    }

    /**
     * Method to initialise this this class. By default, the instance of this class is created by invoking the getUtilClassInstance of ServiceDeskUtil class; if that gives none, a new WorkOrderUtil is created. You can modify this method to return a subclass of
     * this class. If you implement a subclass of WorkOrderUtil and want to use it, then implement the getInstance method in your class and modify {@link com.adventnet.servicedesk.utils.ServiceDeskUtil
     * ServiceDeskUtil} class to return instance of your class.
     *
     * @return WorkOrderUtil - Instance of this class
     *
     */
    public synchronized static WorkOrderUtil getInstance() throws Exception {
        // The instance is created once, under the class lock. The table lists and both
        // default-value caches are filled only on this first call, so later calls add no
        // duplicates to dcvTabNames or defItiltableList.
        if (workOrderUtil == null) {
            //Call getUtilClassInstance of ServiceDeskUtil to initialise this class's instance
            workOrderUtil = (WorkOrderUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("WORKORDER_UTIL", null);
            if (workOrderUtil == null) {
                workOrderUtil = new WorkOrderUtil();
            }
            // These lists are passed to addToCache as the tables each cached entry belongs to.
            // They must be filled before the two init calls below use them.
            dcvTabNames.add("DefaultConfigValue");
            defItiltableList.add("GlobalConfig");
            initReqDefaultValues();
            initITILReqDefaultValues();
        }
        return workOrderUtil;
    }

    /**
     * A missing GlobalConfig row for impact, urgency or request type falls back to the string "0".
     * Any exception, including a null PARAMVALUE rejected by Hashtable.put, is only logged, and
     * then no ITILRequestDefaultValues entry is cached at all.
     */
    private static void initITILReqDefaultValues() {
        try {
            Criteria defaultITILcr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DefaultITILRequestValues", QueryConstants.EQUAL);
            DataObject defItilDO = DataAccessUtil.getInstance().get("GlobalConfig", defaultITILcr);
            Criteria defImpCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultImpactValue", QueryConstants.EQUAL);
            Criteria defUrgenCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultUrgencyValue", QueryConstants.EQUAL);
            Criteria defReqTypCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultRequestTypeValue", QueryConstants.EQUAL);
            Row impRow = defItilDO.getRow("GlobalConfig", defImpCr);
            Row urgRow = defItilDO.getRow("GlobalConfig", defUrgenCr);
            Row reqTypRow = defItilDO.getRow("GlobalConfig", defReqTypCr);
            Hashtable defItilMap = new Hashtable();
            if (impRow != null) {
                defItilMap.put("DefaultImpactValue", impRow.get("PARAMVALUE"));
            } else {
                defItilMap.put("DefaultImpactValue", "0");
            }
            if (urgRow != null) {
                defItilMap.put("DefaultUrgencyValue", urgRow.get("PARAMVALUE"));
            } else {
                defItilMap.put("DefaultUrgencyValue", "0");
            }
            if (reqTypRow != null) {
                defItilMap.put("DefaultRequestTypeValue", reqTypRow.get("PARAMVALUE"));
            } else {
                defItilMap.put("DefaultRequestTypeValue", "0");
            }
            CacheManager.getCacheRepository().addToCache("ITILRequestDefaultValues", defItilMap, defItiltableList);
        } catch (Exception iirdf) {
            logger.log(Level.SEVERE, "Exception while initializing ITILRequestDefaultValues", iirdf);
        }

    }

    /**
     * Only the first DefaultConfigValue row is cached. When the table is empty, or the read fails,
     * nothing is cached and the failure is only logged.
     */
    private static void initReqDefaultValues() {

        try {
            DataObject defConfigDO = DataAccessUtil.getInstance().get("DefaultConfigValue", (Criteria) null);
            if (!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue")) {
                Row defConfigRow = defConfigDO.getFirstRow("DefaultConfigValue");
                CacheManager.getCacheRepository().addToCache("RequestDefaultValues", defConfigRow, dcvTabNames);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to initialize request default values. ", e);
        }
    }

    /**
     * <p>
     * This method is used to check whether the template is available for the requester to create a new request or not.
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * String availableTemplate = WorkOrderUtil.getInstance().checkTemplateAvailablity(requestTemplateID,serviceId);
     * </code>
     * </pre>
     *
     * @param Long requestTemplateID
     *
     *
     * @return The possible values for the returning String are
     *         <ul>
     *         <li><b>"ServiceAlert"</b> if ShowtoRequester is unchecked and it is a catalog request, show popup stating that the selected service is no longer available.</li>
     *         <li><b>"IncidentAlert"</b> if ShowtoRequester is unchecked and it is a incident request, show popup stating that Incident feature is disabled.</li>
     *         <li><b>"Recreate"</b> if ShowtoRequester is checked with or without User Group, create the request using the selected template.</li>
     *         <li><b>"DefaultAlert"</b> if it is the default template, and when the "Set Default Template" check box is purposely unchecked.</li>
     *         </ul>
     *
     */
    public String checkTemplateAvailablity(Long requestTemplateID, Long serviceId) {
        String availableTemplate = null;
        try {
            // A null or zero template ID is replaced by the default template before the lookup.
            if (requestTemplateID == null || requestTemplateID.equals(ZERO)) {
                requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            Criteria showCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplateID, QueryConstants.EQUAL);
            DataObject rtDO = DataAccessUtil.getInstance().get("RequestTemplate_List", showCriteria);
            Row rtRow1 = rtDO.getRow("RequestTemplate_List");
            Boolean isShow = false;
            Boolean isDeleted = false;

            String templateStatus = null;
            Boolean hasUser_Group = false;
            Boolean has_Group = false;
            // An unknown template ID returns DefaultAlert. A null SHOWTOREQUESTER, ISDELETED,
            // HAS_USER_GROUP, HAS_GROUP or STATUS value throws on unboxing or on the
            // equalsIgnoreCase call. That exception is caught below and the method returns null.
            if (rtRow1 != null) {
                isShow = (Boolean) rtRow1.get("SHOWTOREQUESTER");
                isDeleted = (Boolean) rtRow1.get("ISDELETED");
                hasUser_Group = (Boolean) rtRow1.get("HAS_USER_GROUP");
                templateStatus = (String) rtRow1.get("STATUS");//If the template is inactive and a service template, then show service deleted popup
                has_Group = (Boolean) rtRow1.get("HAS_GROUP");
                // An inactive template requested with any service ID, including 0, always yields
                // ServiceAlert, whatever the user type.
                if ((serviceId != null) && templateStatus.equalsIgnoreCase("INACTIVE")) {
                    availableTemplate = "ServiceAlert";
                } else {//Show catalog delete and deactivate scenario
                    String userType = HdServiceDeskUtil.getInstance().getUserType();
                    if (userType.equals("Technician")) {
                        if (!isDeleted) {
                            // Template groups are matched against the technician's queue names,
                            // the values of the queue table, not its keys. A deleted template, or
                            // a technician in none of its groups, falls through to the alert
                            // selection at the end.
                            if (has_Group) { //need to check if the logged-in technician belongs to one of the template's groups
                                Hashtable queue = QueueUtil.getInstance().getQueuesOfTech(HdServiceDeskUtil.getInstance().getUserId());
                                ArrayList userQueues = new ArrayList(queue.values());
                                Criteria grpCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID"), requestTemplateID, QueryConstants.EQUAL);
                                DataObject tempGroupDO = DataAccessUtil.getInstance().get("TemplateToGroupMapping", grpCriteria);
                                for (Iterator tempGrpIter = tempGroupDO.getRows("TemplateToGroupMapping"); tempGrpIter.hasNext();) {
                                    Row tempGrpRow = (Row) tempGrpIter.next();
                                    String queueName = (String) tempGrpRow.get("QUEUENAME");
                                    if (userQueues.contains(queueName)) {//If even one element is present then return recreate
                                        availableTemplate = "Recreate";
                                        return availableTemplate;
                                    }
                                }

                            } else {
                                availableTemplate = "Recreate";
                                return availableTemplate;
                            }

                        }
                    } else if (userType.equals("Requester")) {
                        if (isShow && !isDeleted) {
                            if (hasUser_Group) {
                                ArrayList user = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
                                Criteria ugCriteria = null;
                                DataObject ugDo = null;
                                Iterator it = null;
                                // A service ID of exactly 0 means a plain template, so requester
                                // groups come from TemplateUGMapping. A null or any other ID uses
                                // ServiceUserGroupMapping.
                                if (serviceId != null && serviceId == 0) {
                                    ugCriteria = new Criteria(Column.getColumn("TemplateUGMapping", "TEMPLATEID"), requestTemplateID, QueryConstants.EQUAL);
                                    ugDo = DataAccessUtil.getInstance().get("TemplateUGMapping", ugCriteria);
                                    it = ugDo.getRows("TemplateUGMapping");
                                } else {
                                    ugCriteria = new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), requestTemplateID, QueryConstants.EQUAL);
                                    ugDo = DataAccessUtil.getInstance().get("ServiceUserGroupMapping", ugCriteria);
                                    it = ugDo.getRows("ServiceUserGroupMapping");
                                }
                                // A requester in none of the template's user groups gets no
                                // Recreate. Control then falls through to the alert selection
                                // below, as it also does for a hidden or deleted template or any
                                // user type other than Technician and Requester.
                                for (; it.hasNext();) {
                                    Row r1 = (Row) it.next();
                                    Long ugId = (Long) r1.get("USERGROUPID");
                                    if (user.contains(ugId)) {//If even one element is present then return recreate
                                        availableTemplate = "Recreate";
                                        return availableTemplate;
                                    }
                                }
                            } else {
                                //Check the default template or "Set Default Template" check box is purposely unchecked
                                if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled() && (requestTemplateID.equals((WOTemplateUtil.getInstance()).getDefaultTemplateID()))) {
                                    availableTemplate = "IncidentAlert";
                                } else {
                                    availableTemplate = "Recreate";
                                }
                                return availableTemplate;
                            }
                        }
                    }
                    // ServiceAlert is chosen only when a service ID was given and the template is
                    // a catalog template. Otherwise the alert depends on whether the default
                    // request template is disabled.
                    if (serviceId != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID)) { // If it is a catalog request, availableTemplate = "serviceAlert"; else request type based alert
                        availableTemplate = "ServiceAlert";
                    } else {
                        if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {//if the template is not deleted but not available to requesters
                            availableTemplate = "IncidentAlert";
                        } else {
                            availableTemplate = "DefaultAlert";
                        }
                    }
                }
            } else {
                availableTemplate = "DefaultAlert";
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while checking the template availabilty for requester to create a new request. ");
        }
        return availableTemplate;
    }

    /**
     * <p>
     * This method is used to check whether the Reply action link should be displayed in request details.
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * boolean show = WorkOrderUtil.getInstance().checkReplyAction(workId);
     * </code>
     * </pre>
     *
     * @param Long workorderID
     *
     *
     * @return The possible values for the returning boolean are
     *         <ul>
     *         <li><b>true</b>, display Reply link for the workorder</li>
     *         <li><b>false</b>, don't display the link as the reopen aging is configured</li>
     *         </ul>
     *
     */
    public boolean checkReplyAction(Long workId) throws Exception {
        // The status comes back as a string and is parsed as a Long, so a non-numeric status
        // throws NumberFormatException to the caller.
        Long statusID = Long.valueOf(WorkOrderUtil.getInstance().getWorkOrderStatus(workId.toString()));
        String status = SDUtil.getInstance().getStatusInternalName(statusID, null);
        String globalReopen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        boolean replyaction = true;

        if (("Closed".equalsIgnoreCase(status)) && ("New".equalsIgnoreCase(globalReopen))) {
            replyaction = false;
        } else if (("Closed".equalsIgnoreCase(status)) && ("TimePeriod".equalsIgnoreCase(globalReopen))) {

            DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workId);
            // If the work order has no personality rows, Reply stays enabled even for a closed
            // request.
            if (!parentWODO.isEmpty()) {
                Row woRow = parentWODO.getFirstRow("WorkOrder");

                String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                long coTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();
                long varsysTime = new Long(System.currentTimeMillis());
                // This is the number of whole days since completion, truncated by integer
                // division. For example, a request completed 36 hours ago gives 1, so with a
                // reopen aging of 2 days Reply is still shown.
                long diffTime = (((varsysTime / 1000) - ((coTime) / 1000)) / 60 / 60 / 24);
                // varReOpenDays is parsed with new Long(String). A value that is not numeric
                // throws NumberFormatException to the caller instead of defaulting.
                if (diffTime >= new Long(varReOpenDays)) {
                    replyaction = false;
                }
            }
        }
        return replyaction;
    }

    /**
     * Method to get the group definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable gpDef = WorkOrderUtil.getInstance().groupDefinition();
     * </code>
     * </pre>
     *
     * @return Hashtable - Contains QUEUEID and QUEUENAME for each element as key-value pair
     */
    public Hashtable groupDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("QueueDefinition");
        // On a cache miss the QUEUEID to QUEUENAME map is read from QueueDefinition and cached
        // against that table.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("GROUP_NAMES", tableNames, true);
        if (hash == null) {
            hash = DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", null, "QUEUEID", "QUEUENAME");
            CacheManager.getCacheRepository().addToCache("GROUP_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " GroupDefinition : " + hash);
        return hash;
    }

    /**
     * Method to get the priority definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable priorityDef=woUtil.priorityDefinition();
     * priority=(String)priorityDef.get(priorityid);
     * </code>
     * </pre>
     *
     * @return Hashtable - Contains PRIORITYID and PRIORITYNAME for each element as key-value pair
     */
    @Deprecated
    public Hashtable priorityDefinition() throws Exception {
        return priorityDefinition(null);
    }

    /**
     * Method to get the priority definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable priorityDef=woUtil.priorityDefinition();
     * priority=(String)priorityDef.get(priorityid);
     * </code>
     * </pre>
     *
     * @param priorityID
     * @return Hashtable - Contains PRIORITYID and PRIORITYNAME for each element as key-value pair
     */
    @Deprecated
    public Hashtable priorityDefinition(Long priorityID) throws Exception {
        return priorityDefinition(priorityID, false);
    }

    /**
     * Method to get the priority definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable priorityDef=woUtil.priorityDefinition();
     * priority=(String)priorityDef.get(priorityid);
     * </code>
     * </pre>
     *
     * @param priorityID
     * @param selectAll a boolean value which indicates whether all priorities should be fetched or only not deleted priorities.
     * @return Hashtable - Contains PRIORITYID and PRIORITYNAME for each element as key-value pair
     */
    @Deprecated
    public Hashtable priorityDefinition(Long priorityID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("PriorityDefinition");
        // The cache key includes selectAll, so the full list and the list without deleted
        // priorities are cached separately, as PRIORITY_NAMES_true and PRIORITY_NAMES_false.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("PRIORITY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PriorityDefinition"));
            sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
            sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("PriorityDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("PriorityDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("PRIORITYID"), row.get("PRIORITYNAME"));
            }
            CacheManager.getCacheRepository().addToCache("PRIORITY_NAMES_" + selectAll, hash, tableNames);
        }
        // When the requested priority is not in the map, for instance because it was deleted and
        // selectAll is false, the map is passed through getDeletedDefinition and that result is
        // returned.
        if (priorityID != null) {
            if (hash.get(priorityID) == null) {
                hash = this.getDeletedDefinition(hash, "PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityID);
            }
        }
        logger.log(Level.FINE, " PriorityDefinition : " + hash);
        return hash;
    }

    /**
     * Method to get the status definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable status = WorkOrderUtil.getInstance().statusDefinitionFGA(request);
     * </code>
     * </pre>
     *
     * @return Hashtable - Contains STATUSID and STATUSNAME for each element as key-value pair
     */
    public Hashtable statusDefinitionFGA(HttpServletRequest request) throws Exception {
        return statusDefinitionFGA(request, null);
    }

    /**
     * Method to get the status definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable status=WorkOrderUtil.getInstance().statusDefinitionFGA(request,statusID);
     * </code>
     * </pre>
     *
     * @param statusID - STATUSID
     * @return Hashtable - Contains STATUSID and STATUSNAME for each element as key-value pair
     */
    public Hashtable statusDefinitionFGA(HttpServletRequest request, Long statusID) throws Exception {
        return statusDefinitionFGA(request, statusID, false);
    }

    /**
     * Method to get the status definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable status=WorkOrderUtil.getInstance().statusDefinitionFGA(request,statusID);
     * </code>
     * </pre>
     *
     * @param statusID - STATUSID
     * @return Hashtable - Contains STATUSID and STATUSNAME for each element as key-value pair
     */
    public Hashtable statusDefinitionFGA(HttpServletRequest request, Long statusID, boolean selectAll) throws Exception {
        // This is the unfiltered list for the given status. Entries are removed below according to
        // the user's permissions.
        Hashtable statusDef = statusDefinition(statusID, selectAll);

        // With no incoming status this stays empty, so the Resolved and Closed permission checks
        // below apply to every status in the list.
        String incomingStat = "";
        if (statusID != null) {
            incomingStat = SDUtil.getStatusInternalName(statusID, null);
        } else {
            SDUtil.getStatusInternalName(new Long("-1"), "null");
        }
        Hashtable internalStatusDef = (Hashtable) CacheUtil.getFromCache("STATUS_INTERNALNAMES_ALL");

        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();

        // With no logged-in user, the full status list is returned without any permission
        // filtering.
        if (loggedUserID != null) {

            Long key = null;
            String val = null;
            // Keys are removed while this enumeration is still running. Hashtable's keys()
            // enumeration does not throw on concurrent modification, so the loop finishes. Every
            // key must also have an entry in STATUS_INTERNALNAMES_ALL, or val.equals throws
            // NullPointerException.
            for (Enumeration en1 = statusDef.keys(); en1.hasMoreElements();) {
                key = (Long) en1.nextElement();
                val = (String) internalStatusDef.get(key);
                if (!incomingStat.equals("Resolved") && (val.equals("Resolved"))) {
                    if (!sdAuthUtil.isUserPermitted(request, "ResolvingRequest")) {
                        statusDef.remove(key);
                    }
                }

                if (!incomingStat.equals("Closed") && (val.equals("Closed"))) {
                    if (!sdAuthUtil.isUserPermitted(request, "ClosingRequest")) {
                        statusDef.remove(key);
                    }
                }

                // A status that stops the SLA clock is hidden unless the user holds
                // DisablingStopTimer. The request's current status, Closed and Resolved are never
                // removed here, because the two checks above already handle Closed and Resolved.
                if (!incomingStat.equals(val) && ((sdUtil.getStatusStopClock(sdUtil.getStatusID(val))) && (!sdAuthUtil.isUserPermitted(request, "DisablingStopTimer")))
                        && ((!val.equals("Closed")) && (!val.equals("Resolved")))) {
                    statusDef.remove(key);
                }

                // Pending statuses are hidden from users without ReOpeningRequest, but only when
                // the request has no status yet or its current status is not pending. A request
                // already in a pending status keeps them.
                if (((statusID == null) || (!sdUtil.getIsPending(statusID))) && ((sdUtil.getIsPending(key) && !sdAuthUtil.isUserPermitted(request, "ReOpeningRequest")))) {
                    statusDef.remove(key);
                }
            }
        }
        return statusDef;
    }

    /**
     * Method to get the status definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     *
     * Hashtable status=WorkOrderUtil.getInstance().statusDefinition();
     * </code>
     * </pre>
     *
     * @return Hashtable - Contains STATUSID and STATUSNAME for each element as key-value pair
     */
    @Deprecated
    public Hashtable statusDefinition() throws Exception {
        return statusDefinition(null);
    }

    /**
     * Method to get the status definitions from the database.
     *
     * <p>
     * <b>Sample Call</b>: <br>
     *
     * <pre>
     * <code>
     * Hashtable status=WorkOrderUtil.getInstance().statusDefinition(statusID);
     * </code>
     * </pre>
     *
     * @param statusID - STATUSID
     * @return Hashtable - Contains STATUSID and STATUSNAME for each element as key-value pair
     */
    @Deprecated
    public Hashtable statusDefinition(Long statusID) throws Exception {
        // Passing false here means the selectAll variant is called with selectAll unset.
        return statusDefinition(statusID, false);
    }
}
