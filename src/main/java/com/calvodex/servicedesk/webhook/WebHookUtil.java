/*
 * Stores, loads and sends outbound HTTP callbacks tied to requests and tasks. A callback's
 * definition, headers, parameters and optional link to a saved select query live in database
 * tables; saveWebHookJSON and the add and delete helpers write them, and getWebHookJSON reads them
 * back as JSON with details, criteria, headers and parameters. applyRules checks a stored query's
 * criteria against a loaded work order or task record. executeWebHookAction fills dollar-prefixed
 * placeholders in the URL, body and parameters from an entity value map, then sends GET, PUT, POST
 * or DELETE through an HttpClient. getTokenLength, getAutoCompleteMap and
 * getRequestAdditionalFields share the placeholder names, the last through a cached lookup.
 */
package com.calvodex.servicedesk.webhook;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.service.DataGenerator;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.webhooks.form.WebHookConfigurationForm;

import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers reach it through getInstance, and the cast there accepts any subclass that
 * ServiceDeskUtil supplies. getAppendedString is protected, so such a subclass can change how
 * placeholders are substituted.
 */
public class WebHookUtil {

    /**
     * Constructor
     */
    protected WebHookUtil() {
    }

    /**
     * Initialize the instance of the class
     */
    private static WebHookUtil webhookutil = null;

    /**
     * Initialize the logger
     */
    private static Logger logger = Logger.getLogger(WebHookUtil.class.getName());
    /**
     * Placeholder marker. getContentStringFromAPIFormat splits on this character and keeps it as
     * its own token, so the text right after it is read as a placeholder name.
     */
    private static String tokenizerString = "$";
    /**
     * Single-column key arrays for the Join constructors below. Each join pairs its source array
     * with its target array by position; for example WORKORDER_REQUESTERID with SDUSER_USERID
     * joins WorkOrder.REQUESTERID to SDUser.USERID.
     */
    private static final String[] WORKORDER_WORKORDERID = {"WORKORDERID"};
    private static final String[] WORKORDERSTATES_WORKORDERID = {"WORKORDERID"};
    private static final String[] WORKORDER_SITEID = {"SITEID"};
    private static final String[] WORKORDER_REQUESTERID = {"REQUESTERID"};
    private static final String[] SDUSER_USERID = {"USERID"};
    private static final String[] AAAUSER_USER_ID = {"USER_ID"};
    private static final String[] WORKORDER_DEPTID = {"DEPTID"};
    private static final String[] DEPARTMENTDEFINITION_DEPTID = {"DEPTID"};
    private static final String[] SITEDEFINITION_SITEID = {"SITEID"};
    private static final String[] SDORGANIZATION_ORG_ID = {"ORG_ID"};
    private static final String[] SUBCATEGORYDEFINITION_SUBCATEGORYID = {"SUBCATEGORYID"};
    private static final String[] WORKORDERSTATES_SUBCATEGORYID = {"SUBCATEGORYID"};
    private static final String[] ITEMDEFINITION_ITEMID = {"ITEMID"};
    private static final String[] WORKORDERSTATES_ITEMID = {"ITEMID"};
    private static final String[] WORKORDER_QUEUE_WORKORDERID = {"WORKORDERID"};
    private static final String[] WORKORDER_QUEUE_QUEUEID = {"QUEUEID"};
    private static final String[] QUEUEDEFINITION_QUEUEID = {"QUEUEID"};
    private static final String[] WORKORDERSTATES_OWNERID = {"OWNERID"};
    private static final String[] TASKDETAILS_TASKID = {"TASKID"};
    private static final String[] TASKDETAILS_CREATEDBY = {"CREATEDBY"};
    private static final String[] TASKDETAILS_GROUPID = {"GROUPID"};
    private static final String[] TASKDETAILS_SITEID = {"SITEID"};
    private static final String[] TASKDETAILS_MARKEDGROUP = {"MARKEDGROUP"};

    /**
     * Get Instance of the class
     *
     * @return the singleton instance of the class
     * @throws Exception
     */
    public static WebHookUtil getInstance() throws Exception {
        // Created lazily. The first call asks ServiceDeskUtil for an instance registered under the
        // name WebHookUtil and builds a plain WebHookUtil only when none comes back; later calls
        // reuse the static field.
        if (webhookutil == null) {
            // Called ahead of the static lookup; its return value is discarded.
            ServiceDeskUtil.getInstance();
            webhookutil = (WebHookUtil) ServiceDeskUtil.getUtilClassInstance("WebHookUtil", null);
            if (webhookutil == null) {
                webhookutil = new WebHookUtil();
            }
        }
        return webhookutil;
    }

    /**
     * Get resp token length based on the token string from webhookapi format
     * string
     *
     * @param token
     * @return token length
     * @throws Exception
     */
    public int getTokenLength(String token) throws Exception {
        // Returns how many leading characters of the text after a $ form a known placeholder name,
        // or 0 when none does. The checks run in order and the first prefix match wins, so text
        // after the name is left for the caller to append. For the token "Title," the result is 5
        // and the trailing comma is kept.
        int length = 0;
        if (token.startsWith("RequestId")) {
            length = 9;
        } else if (token.startsWith("CreatedDate")) {
            length = 11;
        } else if (token.startsWith("Title")) {
            length = 5;
        } else if (token.startsWith("Description")) {
            length = 11;
        } else if (token.startsWith("Site")) {
            length = 4;
        } else if (token.startsWith("Status")) {
            length = 6;
        } else if (token.startsWith("Priority")) {
            length = 8;
        } else if (token.startsWith("Mode")) {
            length = 4;
        } else if (token.startsWith("Level")) {
            length = 5;
        } else if (token.startsWith("Category")) {
            length = 8;
        } else if (token.startsWith("SubCategory")) {
            length = 11;
        } else if (token.startsWith("Item")) {
            length = 4;
        } else if (token.startsWith("Urgency")) {
            length = 7;
        } else if (token.startsWith("Impact")) {
            // ImpactDetails also starts with Impact, so it is tested inside this branch:
            // "ImpactDetails" gives 13, and "Impact}" gives 6.
            if (token.startsWith("ImpactDetails")) {
                length = 13;
            } else {
                length = 6;
            }
        } else if (token.startsWith("RequesterName")) {
            length = 13;
        } else if (token.startsWith("RequestType")) {
            length = 11;
        } else if (token.startsWith("Group")) {
            length = 5;
        } else if (token.startsWith("ApprovalStatus")) {
            length = 14;
        } else if (token.startsWith("RequestTemplate")) { //No I18N
            length = 15;
        } else if (token.startsWith("Diff_JSON")) { //No I18N
            length = 9;
        } else if (token.startsWith("RequesterMobile")) { //No I18N
            length = 15;
        } else if (token.startsWith("RequesterPhone")) { //No I18N
            length = 14;
        } else if (token.startsWith("RequesterMail")) { //No I18N
            length = 13;
        } else if (token.startsWith("TechnicianMail")) { //No I18N
            length = 14;
        } else if (token.startsWith("TechnicianPhone")) { //No I18N
            length = 15;
        } else if (token.startsWith("TechnicianName")) { //No I18N
            length = 14;
        } else if (token.startsWith("TechnicianMobile")) { //No I18N
            length = 16;
        } else if (token.startsWith("isVIPuser")) {
            length = 9;
        } else {
            // No built-in name matched, so column names of additional fields from
            // getRequestAdditionalFields are tried instead. Every row is checked and the loop
            // never stops early. When several column names prefix the token, the last one in
            // iteration order sets the length.
            DataObject dObj = getRequestAdditionalFields();
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ColumnAliases");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String column = (String) row.get("COLUMNNAME");
                    if (token.startsWith(column)) {
                        length = column.length();
                    }
                }
            }
        }
        return length;
    }

    /**
     * Persist web hook details into the database
     *
     * @param webHookId
     * @param webHookForm
     * @return
     * @throws RemoteException
     * @throws DataAccessException
     * @throws QueryConstructionException
     * @throws Exception
     */
    public DataObject persistWebHookSelectQuery(Long webHookId, WebHookConfigurationForm webHookForm) throws RemoteException, DataAccessException, QueryConstructionException, Exception {
        // The criteria arrive on the form as a JSON array string. An empty array stores nothing
        // and returns null, so callers must allow a null result.
        String criteriaStr = webHookForm.getCriteriaObject();
        JSONArray criteriaArray = new JSONArray(criteriaStr);
        if (criteriaArray.length() == 0) {
            return null;
        }
        // Builds a select query on the Request module from the criteria rows. applyRules and
        // getWebHookJSON later read only this query's criteria.
        SelectQuery sqlQuery = RequestActionExecutionUtil.getInstance().getRuleSelectQuery(criteriaArray, "Request");
        DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
        // addSelectQueryIntoDO puts the query into dataobject as rows and returns the row whose
        // QUERYID is read once add has persisted it. That id then keys the link row built by
        // getWebHookSelectQueryDoToAdd.
        Row row = QueryUtil.addSelectQueryIntoDO(sqlQuery, dataobject);
        ResourcesUtil.getInstance().add(dataobject);
        Long queryID = (Long) row.get("QUERYID");
        // Links this webhook to the saved query in WebHook_SelectQuery. No earlier link for the
        // webhook is removed here; deleteWebHookSelectQuery does that.
        DataObject webHook_SelectQueryDO = getWebHookSelectQueryDoToAdd(webHookId, queryID);
        ResourcesUtil.getInstance().add(webHook_SelectQueryDO);
        // A form without a webhook id is logged as a new webhook, and any other form as an update.
        // The webHookId argument plays no part in this choice.
        if (webHookForm.getWebHookId() == null) {
            String logDetails = "New WebHook added:" + "\n" + webHookForm.toString() + "\n" + "sqlQuery:" + "\n" + sqlQuery;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "WebHook", logDetails, "", 2, 1);
        } else {
            String logDetails = "WebHook updated:" + "\n" + webHookForm.toString() + "\n" + "sqlQuery:" + "\n" + sqlQuery;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "WebHook", logDetails, "", 2, 2);
        }
        // Returns the DataObject that holds the saved query rows, not the link row.
        return dataobject;
    }

    /**
     * Add rows to the webHook query DO
     *
     * @param webHookId
     * @param queryID
     * @return
     * @throws DataAccessException
     * @throws RemoteException
     * @throws Exception
     */
    private DataObject getWebHookSelectQueryDoToAdd(Long webHookId, Long queryID) throws DataAccessException, RemoteException, Exception {
        /* Constructing an empty DO */
        DataObject webHook_SelectQueryDO = ResourcesUtil.getInstance().constructDataObject();

        /* Constructing new rows for DO entry */
        Row webHook_SelectQueryRow = new Row("WebHook_SelectQuery"); //No I18N
        // Adds one link row per call. WEBHOOKID and QUERYID tie the webhook to the select query
        // stored by persistWebHookSelectQuery.
        webHook_SelectQueryRow.set("WEBHOOKID", webHookId);
        webHook_SelectQueryRow.set("QUERYID", queryID);
        webHook_SelectQueryDO.addRow(webHook_SelectQueryRow);
        return webHook_SelectQueryDO;
    }

    /**
     * Fill web hook query details
     *
     * @param webHookForm
     * @param request
     * @throws Exception
     */
    public void fillWebHookSelectQueryDetails(WebHookConfigurationForm webHookForm, HttpServletRequest request) throws Exception {
        // Works in the reverse direction to persistWebHookSelectQuery: it loads the linked query's
        // criteria as a JSON array and writes its string form back onto the form. When there is no
        // link, the form's criteria stay as they were.
        Long webHookId = webHookForm.getWebHookId();
        Long queryId = getWebHookSelectQueryId(webHookId);
        if (queryId != null) {
            JSONArray criteriaObj = RequestActionExecutionUtil.getInstance().getCriteriaAsJSONArrayForQueryId(queryId, request);
            webHookForm.setCriteriaObject(criteriaObj.toString());
        }
    }

    /**
     * Loads the full stored select query linked to the webhook, or returns null when the webhook
     * has no link row.
     */
    public static SelectQuery getWebHookSelectQuery(Long webHookId) throws RemoteException, DataAccessException, Exception {
        SelectQuery sql = null;
        Long webHookSelectQueryId = getWebHookSelectQueryId(webHookId);
        if (webHookSelectQueryId != null) {
            sql = QueryUtil.getSelectQuery(webHookSelectQueryId);
        }

        return sql;
    }

    /**
     * Get web hook query details
     *
     * @param webHookId
     * @return sqlId
     * @throws RemoteException
     * @throws DataAccessException
     * @throws Exception
     */
    public static Long getWebHookSelectQueryId(Long webHookId) throws RemoteException, DataAccessException, Exception {
        // Reads QUERYID from the link row for this webhook and returns null when there is no row.
        // getRow returns a single row, so if several links exist only one id is used.
        Long sqlId = null;
        DataObject dataObject = getWebHookSelectQueryTableDO(webHookId);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("WebHook_SelectQuery"); //No I18N
            sqlId = (Long) row.get("QUERYID"); //No I18N
        }
        return sqlId;
    }

    /**
     * Get DO for WebHook Table
     *
     * @param webHookId
     * @return
     * @throws RemoteException
     * @throws DataAccessException
     * @throws Exception
     */
    private static DataObject getWebHookSelectQueryTableDO(Long webHookId) throws RemoteException, DataAccessException, Exception {
        // Runs the WebHook_SelectQuery lookup filtered by webhook id. The caller calls isEmpty on
        // the result directly.
        SelectQuery webHookSelectQueryTblSQL = getWebHookSelectQueryTableSQL(webHookId);
        return DataAccessUtil.getInstance().get(webHookSelectQueryTblSQL);
    }

    /**
     * Get SQL for WebHook Table
     *
     * @param webHookId
     * @return
     */
    private static SelectQuery getWebHookSelectQueryTableSQL(Long webHookId) {
        // Combines the unfiltered all-columns query with the WEBHOOKID equality criteria built by
        // getCriteriaForWebHookSelectQuery.
        SelectQuery sql = getWebHookSelectQueryTableSQL();
        Criteria criteria = getCriteriaForWebHookSelectQuery(webHookId);
        sql.setCriteria(criteria);
        return sql;
    }

    private static SelectQuery getWebHookSelectQueryTableSQL() {
        SelectQueryImpl webHookSelectQuery = new SelectQueryImpl(Table.getTable("WebHook_SelectQuery")); //No I18N
        webHookSelectQuery.addSelectColumn(Column.getColumn("WebHook_SelectQuery", "*")); //No I18N
        return webHookSelectQuery;
    }

    /**
     * Get where criteria for web hook which selects the queries
     *
     * @param webHookId
     * @return Criteria
     */
    private static Criteria getCriteriaForWebHookSelectQuery(Long webHookId) {
        return new Criteria(Column.getColumn("WebHook_SelectQuery", "WEBHOOKID"), webHookId, QueryConstants.EQUAL);
    }

    /**
     * Get the boolean matches for the rules
     *
     * @param entityID
     * @param webHookId
     * @return
     * @throws Exception
     */
    public boolean applyRules(Long entityID, Long webHookId, String webHookModule) throws Exception {
        // Defaults to a match. The webhook counts as matched when the entity id is null, the
        // module is neither request nor task, the record does not load, no query is linked, or the
        // linked query has no criteria. Only a criteria check against a loaded record can return
        // false.
        boolean isMatched = true;
        if (entityID != null) {
            if ("request".equals(webHookModule)) {
                // The work order is loaded together with its joined dependent tables, so criteria
                // on columns of SDUser, QueueDefinition, ItemDefinition and similar tables have
                // rows for matchesRule to test.
                DataObject workorderDO = getWorkOrderPersonality(entityID);
                if (workorderDO != null && !workorderDO.isEmpty() && workorderDO.containsTable("WorkOrder")) {
                    SelectQuery sql = getWebHookSelectQuery(webHookId);
                    if (sql != null) {
                        Criteria criteria = sql.getCriteria();
                        if (criteria != null) {
                            isMatched = WorkOrderUtil.getInstance().matchesRule(workorderDO, criteria);
                        }
                    }
                }
            } else if ("task".equals(webHookModule)) {
                // Task records are matched the same way, against TaskDetails and its joined user,
                // group and site rows.
                DataObject taskDO = getTaskPersonality(entityID);
                if (taskDO != null && !taskDO.isEmpty() && taskDO.containsTable("TaskDetails")) {
                    SelectQuery sql = getWebHookSelectQuery(webHookId);
                    if (sql != null) {
                        Criteria criteria = sql.getCriteria();
                        if (criteria != null) {
                            isMatched = WorkOrderUtil.getInstance().matchesRule(taskDO, criteria);
                        }
                    }
                }
            }

        }
        return isMatched;
    }

    /**
     * Get the workorder personality for the given workorderId
     *
     * @param workorderId
     * @return DataObject workorder Personality
     * @throws DataAccessException
     * @throws Exception
     */
    public DataObject getWorkOrderPersonality(Long workorderId) throws Exception {
        // Fetches one work order and its dependents in a single query. A null id gives a null
        // query, which is passed to DataAccessUtil as it is.
        DataObject woPersonalityDO = null;
        // Get SQL w/ all or null dependants
        SelectQuery woPersonalitySql = getSQLForWorkorderPersonalityDependents(workorderId);
        logger.log(Level.INFO, "getWorkOrderPersonality :::b4GetDO:::woPersonalitySql: " + woPersonalitySql);

        // get all or null Dependants
        woPersonalityDO = DataAccessUtil.getInstance().get(woPersonalitySql);
        return woPersonalityDO;
    }

    /**
     * Get the task personality for the given taskId
     *
     * @param taskId
     * @return taskPersonalityDO
     * @throws DataAccessException
     * @throws Exception
     */
    public DataObject getTaskPersonality(Long taskId) throws Exception {
        // Same pattern as getWorkOrderPersonality, built on the TaskDetails query.
        DataObject taskPersonalityDO = null;
        // Get SQL w/ all or null dependants
        SelectQuery taskPersonalitySql = getSQLForTaskDependents(taskId);
        logger.log(Level.INFO, "getTaskPersonality :::b4GetDO:::taskPersonalitySql: " + taskPersonalitySql);

        // get all or null Dependants
        taskPersonalityDO = DataAccessUtil.getInstance().get(taskPersonalitySql);
        return taskPersonalityDO;
    }

    /**
     * get the SQL workorder personality With Left outer Join to User table to
     * fetch all dependants
     *
     * @param workorderId
     * @return
     */
    private SelectQuery getSQLForWorkorderPersonalityDependents(Long workorderId) {
        // Restricts the shared join query to one WORKORDERID. When the id is null, no query is
        // built and null is returned.
        SelectQuery sqi = null;
        if (workorderId != null) {
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
            sqi = getSQLForWorkorderPersonalityDependents();
            sqi.setCriteria(criteria);
        }
        return sqi;
    }

    /**
     * get the task personality to fetch dependents
     *
     * @param taskId
     * @return SelectQuery
     */
    private SelectQuery getSQLForTaskDependents(Long taskId) {
        // Restricts the task join query to one TASKID, returning null for a null id.
        SelectQuery sqi = null;
        if (taskId != null) {
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, QueryConstants.EQUAL);
            sqi = getSQLForTaskDependents();
            sqi.setCriteria(criteria);
        }
        return sqi;

    }

    /**
     *
     * @return SQL workorder personality With Left outer Join to User table to
     * fetch all dependants
     */
    private SelectQuery getSQLForWorkorderPersonalityDependents() {
        // The inner join to WorkOrderStates means a work order without a states row returns no
        // WorkOrder rows. Every other join is a left join, so missing requester, department,
        // category, item, queue or site data still leaves the work order in the result.
        SelectQuery sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join1 = new Join("WorkOrder", "WorkOrderStates", WORKORDER_WORKORDERID, WORKORDERSTATES_WORKORDERID, Join.INNER_JOIN); //No i18N
        sqi.addJoin(join1);

        Join join3 = new Join("WorkOrder", "SDUser", WORKORDER_REQUESTERID, SDUSER_USERID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join3);

        // Some joins chain off an earlier joined table: AaaUser through SDUser, QueueDefinition
        // through WorkOrder_Queue, and SDOrganization through SiteDefinition.
        Join join31 = new Join("SDUser", "AaaUser", SDUSER_USERID, AAAUSER_USER_ID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join31);

        Join join5 = new Join("WorkOrder", "DepartmentDefinition", WORKORDER_DEPTID, DEPARTMENTDEFINITION_DEPTID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join5);

        Join join6 = new Join("WorkOrderStates", "SubCategoryDefinition", WORKORDERSTATES_SUBCATEGORYID, SUBCATEGORYDEFINITION_SUBCATEGORYID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join6);

        Join join7 = new Join("WorkOrderStates", "ItemDefinition", WORKORDERSTATES_ITEMID, ITEMDEFINITION_ITEMID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join7);

        Join join8 = new Join("WorkOrder", "WorkOrder_Queue", WORKORDER_WORKORDERID, WORKORDER_QUEUE_WORKORDERID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join8);

        Join join81 = new Join("WorkOrder_Queue", "QueueDefinition", WORKORDER_QUEUE_QUEUEID, QUEUEDEFINITION_QUEUEID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join81);

        Join join9 = new Join("WorkOrder", "SiteDefinition", WORKORDER_SITEID, SITEDEFINITION_SITEID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join9);

        Join join91 = new Join("SiteDefinition", "SDOrganization", SITEDEFINITION_SITEID, SDORGANIZATION_ORG_ID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join91);

        // Columns come from eight tables. WorkOrder_Queue, SiteDefinition and SDOrganization take
        // part only in the joins and add no columns to the result.
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("SDUser", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("AaaUser", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("DepartmentDefinition", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("ItemDefinition", "*")); //No I18N
        logger.log(Level.FINE, "getSQLForWorkorderPersonalityDependents: SQL DO: " + sqi);
        printSelectSQL("getSQLForWorkorderPersonalityDependents: SQL-STRING: ", sqi);

        return sqi;
    }

    /**
     * Get task personality with Left outer Join and fetch its dependents
     *
     * @return SelectQuery
     */
    private SelectQuery getSQLForTaskDependents() {
        // TaskDetails is the base table and every join is a left join, so a task row is returned
        // even when its creator, group, site or organization rows are missing.
        SelectQuery sqi = new SelectQueryImpl(Table.getTable("TaskDetails"));
        Join join3 = new Join("TaskDetails", "AaaUser", TASKDETAILS_CREATEDBY, AAAUSER_USER_ID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join3);

        Join join4 = new Join("TaskDetails", "QueueDefinition", TASKDETAILS_GROUPID, QUEUEDEFINITION_QUEUEID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join4);

        Join join5 = new Join("TaskDetails", "SiteDefinition", TASKDETAILS_SITEID, SITEDEFINITION_SITEID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join5);

        Join join51 = new Join("SiteDefinition", "SDOrganization", SITEDEFINITION_SITEID, SDORGANIZATION_ORG_ID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join51);

        Join join6 = new Join("TaskDetails", "QueueDefinition", TASKDETAILS_MARKEDGROUP, QUEUEDEFINITION_QUEUEID, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join6);

        // Unlike the work order query, this one selects the site and organization columns.
        sqi.addSelectColumn(Column.getColumn("TaskDetails", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("AaaUser", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("SiteDefinition", "*")); //No I18N
        sqi.addSelectColumn(Column.getColumn("SDOrganization", "*")); //No I18N
        logger.log(Level.FINE, "getSQLForTaskDependents: SQL DO: " + sqi);
        printSelectSQL("getSQLForTaskDependents: SQL-STRING: ", sqi);

        return sqi;
    }

    /**
     * method to print the sql
     *
     * @param debugString
     * @param sql
     */
    private void printSelectSQL(String debugString, SelectQuery sql) {
        // Turns the query into database SQL text only for FINE logging. A
        // QueryConstructionException is logged and swallowed, so building a query never fails
        // because of this log line.
        try {
            logger.log(Level.FINE, debugString + RelationalAPI.getInstance().getSelectSQL(sql));
        } catch (QueryConstructionException e) {
            logger.log(Level.INFO, "printSelectSQLException: " + " " + debugString + "; Cause : " + e.getCause()); //No i18N
            e.printStackTrace();
        }
    }

    /**
     * Removes the link rows between this webhook and its stored query; the criteria targets
     * WebHook_SelectQuery only.
     */
    public void deleteWebHookSelectQuery(Long webHookId) throws Exception {
        Criteria delCriteria = new Criteria(Column.getColumn("WebHook_SelectQuery", "WEBHOOKID"), webHookId, QueryConstants.EQUAL); //No I18N
        ResourcesUtil.getInstance().delete(delCriteria);
    }

    /**
     * Loads the definition together with its query link, headers and parameters through left
     * joins. A webhook with no headers or parameters still returns its definition row, and an
     * unknown id returns no WebHookDefinition row.
     */
    public DataObject getWebHookDetails(Long webHookId) throws Exception {
        SelectQueryImpl webHookSelectQuery = new SelectQueryImpl(Table.getTable("WebHookDefinition")); //NO I18N
        webHookSelectQuery.addJoin(new Join("WebHookDefinition", "WebHook_SelectQuery", new String[]{"WEBHOOKID"}, new String[]{"WEBHOOKID"}, Join.LEFT_JOIN)); //NO I18N
        webHookSelectQuery.addJoin(new Join("WebHookDefinition", "WebHook_Headers", new String[]{"WEBHOOKID"}, new String[]{"WEBHOOKID"}, Join.LEFT_JOIN)); //NO I18N
        webHookSelectQuery.addJoin(new Join("WebHookDefinition", "WebHook_Parameters", new String[]{"WEBHOOKID"}, new String[]{"WEBHOOKID"}, Join.LEFT_JOIN)); //NO I18N

        webHookSelectQuery.addSelectColumn(Column.getColumn("WebHookDefinition", "*"));
        webHookSelectQuery.addSelectColumn(Column.getColumn("WebHook_SelectQuery", "*")); //NO I18N
        webHookSelectQuery.addSelectColumn(Column.getColumn("WebHook_Headers", "*")); //NO I18N
        webHookSelectQuery.addSelectColumn(Column.getColumn("WebHook_Parameters", "*")); //NO I18N
        Criteria crit = new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOKID"), webHookId, QueryConstants.EQUAL);
        webHookSelectQuery.setCriteria(crit);

        DataObject dataObject = DataAccessUtil.getInstance().get(webHookSelectQuery);
        return dataObject;
    }

    /**
     * Maps PARAM_NAME to PARAM_VALUE for the webhook. It returns null, not an empty map, when the
     * id is null or there are no rows, and a repeated name keeps the last value read.
     */
    public Map getWebHookParameters(Long webHookId) throws Exception {
        Map<String, String> paramMap = null;
        if (webHookId != null) {
            SelectQueryImpl paramSQL = getSelectSQLForTable("WebHook_Parameters"); //NO I18N
            Criteria crit = new Criteria(Column.getColumn("WebHook_Parameters", "WEBHOOKID"), webHookId, QueryConstants.EQUAL);
            paramSQL.setCriteria(crit);
            DataObject paramDO = DataAccessUtil.getInstance().get(paramSQL);
            if (paramDO != null && !paramDO.isEmpty()) {
                Iterator paramIter = paramDO.getRows("WebHook_Parameters"); //NO I18N
                paramMap = new HashMap(1);
                while (paramIter.hasNext()) {
                    Row paramRow = (Row) paramIter.next();
                    paramMap.put((String) paramRow.get("PARAM_NAME"), (String) paramRow.get("PARAM_VALUE"));
                }
            }
        }
        return paramMap;
    }

    /**
     * Same shape as getWebHookParameters, mapping HEADER_NAME to HEADER_VALUE, with null for a
     * null id or no rows.
     */
    public Map getWebHookHeaders(Long webHookId) throws Exception {
        Map<String, String> headerMap = null;
        if (webHookId != null) {
            SelectQueryImpl headerSQL = getSelectSQLForTable("WebHook_Headers"); //NO I18N
            Criteria crit = new Criteria(Column.getColumn("WebHook_Headers", "WEBHOOKID"), webHookId, QueryConstants.EQUAL);
            headerSQL.setCriteria(crit);
            DataObject headerDO = DataAccessUtil.getInstance().get(headerSQL);
            if (headerDO != null && !headerDO.isEmpty()) {
                Iterator headerIter = headerDO.getRows("WebHook_Headers"); //NO I18N
                headerMap = new HashMap(1);
                while (headerIter.hasNext()) {
                    Row headerRow = (Row) headerIter.next();
                    headerMap.put((String) headerRow.get("HEADER_NAME"), (String) headerRow.get("HEADER_VALUE"));
                }
            }
        }
        return headerMap;
    }
    
    /**
     * Selects every column of the named table with no criteria; callers add their own filter.
     */
    public SelectQueryImpl getSelectSQLForTable(String tableName) {
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable(tableName));
        selectQueryImpl.addSelectColumn(Column.getColumn(tableName, "*")); //NO I18N
        return selectQueryImpl;
    }

    /**
     * Builds the placeholder picker entries. Each key is "$" plus a name that getTokenLength
     * recognises, and each value is a localized label. Any module other than request, compared
     * ignoring case, gets an empty map.
     */
    public Map getAutoCompleteMap(HttpServletRequest request, String module) throws Exception {
        Map autoCompleteMap = new HashMap(1);
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        if ("request".equalsIgnoreCase(module)) {
            autoCompleteMap.put("$RequestId", bnd.getString("sdp.requests.common.requestid")); //No I18N
            autoCompleteMap.put("$CreatedDate", bnd.getString("sdp.requests.common.createddate")); //No I18N
            autoCompleteMap.put("$Title", bnd.getString("sdp.requests.common.title")); //No I18N
            autoCompleteMap.put("$Description", bnd.getString("sdp.requests.common.desc")); //No I18N
            autoCompleteMap.put("$Status", bnd.getString("sdp.requests.common.status")); //No I18N
            autoCompleteMap.put("$Priority", bnd.getString("sdp.requests.common.priority")); //No I18N
            autoCompleteMap.put("$Level", bnd.getString("sdp.requests.common.level")); //No I18N
            autoCompleteMap.put("$Category", bnd.getString("sdp.requests.common.category")); //No I18N
            autoCompleteMap.put("$SubCategory", bnd.getString("sdp.common.subcategory")); //No I18N
            autoCompleteMap.put("$Item", bnd.getString("sdp.common.item")); //No I18N
            autoCompleteMap.put("$Group", bnd.getString("sdp.requests.common.queue")); //No I18N    
            autoCompleteMap.put("$RequesterName", bnd.getString("sdp.requests.common.reqname")); //No I18N
            autoCompleteMap.put("$RequestType", bnd.getString("sdp.requests.common.requesttype")); //No I18N
            autoCompleteMap.put("$RequestTemplate", bnd.getString("sdp.msp.admin.billrule.criteria.requestemplates")); //No I18N
            autoCompleteMap.put("$ApprovalStatus", bnd.getString("sdp.approve.apprstatus")); //No I18N
            // Diff_JSON gets a fixed label instead of a bundle lookup. At send time it is replaced
            // by the change JSON when one is supplied.
            autoCompleteMap.put("$Diff_JSON", "Diff_JSON"); //No I18N
            autoCompleteMap.put("$RequesterMobile", bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));
            autoCompleteMap.put("$RequesterPhone", bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));
            autoCompleteMap.put("$RequesterMail", bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"));
            autoCompleteMap.put("$TechnicianMail", bnd.getString("sdp.admin.notificationrules.customize.notify.template.technician.mail"));
            autoCompleteMap.put("$TechnicianPhone", bnd.getString("sdp.admin.notificationrules.customize.notify.template.technician.phone"));
            autoCompleteMap.put("$TechnicianMobile", bnd.getString("sdp.admin.notificationrules.customize.notify.template.technician.mobile"));
            autoCompleteMap.put("$TechnicianName", bnd.getString("sdp.admin.select.techname"));
            // These six placeholders are offered only when isSCPLicense() returns false.
            if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
                autoCompleteMap.put("$Mode", bnd.getString("sdp.requests.common.mode")); //No I18N
                autoCompleteMap.put("$Urgency", bnd.getString("sdp.itil.common.urgency")); //No I18N
                autoCompleteMap.put("$Impact", bnd.getString("sdp.problem.impact")); //No I18N
                autoCompleteMap.put("$ImpactDetails", bnd.getString("sdp.problem.impactdetails")); //No I18N
                autoCompleteMap.put("$Site", bnd.getString("sdp.requests.common.site")); //No I18N
                autoCompleteMap.put("$isVIPuser", bnd.getString("sdp.admin.requesterDef.isvipuser"));//No I18N
            }
            // Additional request fields are offered as "$" plus COLUMNNAME, labelled with
            // ALIASNAME. Rows with a null column name are skipped, and a column name that equals a
            // built-in name replaces that entry's label.
            DataObject dObj = getRequestAdditionalFields();
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ColumnAliases");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String value = (String) row.get("ALIASNAME");
                    String key = (String) row.get("COLUMNNAME");
                    if (key != null) {
                        autoCompleteMap.put("$" + key, value);
                    }
                }
            }

        }
        return autoCompleteMap;
    }

    /**
     * Turns the map into an array of {display_text, dollar_text} objects. Entry order follows
     * HashMap iteration, not the insertion order in getAutoCompleteMap.
     */
    public JSONArray getAutoCompleteOptions(HttpServletRequest request, String module) throws Exception {
        JSONArray autoCompleteArray = new JSONArray();
        Map autoCompleteMap = getAutoCompleteMap(request, module);
        if (autoCompleteMap != null && !autoCompleteMap.isEmpty()) {
            String dollarText = "";
            String displayText = "";
            Iterator iter = autoCompleteMap.keySet().iterator();
            while (iter.hasNext()) {
                JSONObject autoCompleteJson = new JSONObject();
                dollarText = (String) iter.next();
                displayText = (String) autoCompleteMap.get(dollarText);
                autoCompleteJson.put("display_text", displayText);
                autoCompleteJson.put("dollar_text", dollarText);
                autoCompleteArray.put(autoCompleteJson);
            }
        }
        return autoCompleteArray;
    }

    /**
     * Rebuilds a stored webhook as JSON with the keys details (a one-element array of definition
     * fields), criteria, headers and parameters. The id must match a stored definition, because
     * the first WebHookDefinition row is read directly.
     */
    public JSONObject getWebHookJSON(Long webHookId, HttpServletRequest request) throws Exception {
        DataObject webHookDO = getWebHookDetails(webHookId);
        JSONObject mainJson = new JSONObject();
        JSONArray webHookMain = new JSONArray();
        JSONArray criteriaArray = new JSONArray();
        JSONArray headerArray = new JSONArray();
        JSONArray parameterArray = new JSONArray();
        Row webHookRow = webHookDO.getFirstRow("WebHookDefinition");
        String webHookName = (String) webHookRow.get("WEBHOOK_NAME"); //No I18N
        String description = (String) webHookRow.get("DESCRIPTION");
        String callBackURL = (String) webHookRow.get("CALLBACK_URL"); //No I18N
        Long methodType = (Long) webHookRow.get("METHOD_TYPE"); //No I18N
        String apiFormat = (String) webHookRow.get("API_FORMAT"); //No I18N
        Boolean isEnabled = (Boolean) webHookRow.get("ISENABLED"); //No I18N
        Boolean isFromCT = (Boolean) webHookRow.get("ISFROMCT"); //No I18N
        JSONObject detailsJson = new JSONObject();
        detailsJson.put("id", webHookId);// NO I18N
        detailsJson.put("name", webHookName);// NO I18N
        detailsJson.put("desc", description);// NO I18N
        detailsJson.put("callbackurl", callBackURL);// NO I18N
        detailsJson.put("method", methodType);// NO I18N
        detailsJson.put("apiformat", apiFormat);// NO I18N
        detailsJson.put("enabled", isEnabled);// NO I18N
        detailsJson.put("fromct", isFromCT);// NO I18N
        Long queryId = null;
        // When no link exists, the left join leaves the query table out of the DataObject, so
        // queryId stays null and criteria is written as an empty array.
        if (webHookDO.containsTable("WebHook_SelectQuery")) {
            queryId = (Long) webHookDO.getFirstValue("WebHook_SelectQuery", "QUERYID"); //No I18N
        }
        webHookMain.put(detailsJson);
        mainJson.put("details", webHookMain);// NO I18N    
        // Criteria are expanded only when a request is given and the stored query has criteria.
        // saveWebHookJSON and executeWebHookAction pass null, so the JSON they get always has an
        // empty criteria array.
        if (queryId != null) {
            try {
                SelectQuery sqi = QueryUtil.getSelectQuery(queryId);
                Criteria queryCriteria = sqi.getCriteria();
                if (queryCriteria != null) {
                    if (request != null) {
                        criteriaArray = RequestActionExecutionUtil.getInstance().getCriteriaAsJSONArrayForQueryId(queryId, request);
                    }
                }
            } catch (IllegalArgumentException argExe) {
                // An IllegalArgumentException while loading the query is logged, and the criteria
                // stay empty instead of failing the whole JSON.
                logger.log(Level.SEVERE, "Exception while getting criteria details for the webhook id:::", new Object[]{webHookId});
            }
        }
        mainJson.put("criteria", criteriaArray);// NO I18N
        // Each header becomes a two-element array [{headerName}, {headerValue}].
        // executeWebHookAction reads the entries back by these positions and keys.
        if (webHookDO.containsTable("WebHook_Headers")) {
            Iterator headerIter = webHookDO.getRows("WebHook_Headers"); //No I18N
            while (headerIter.hasNext()) {
                Row headerRow = (Row) headerIter.next();
                String headerName = (String) headerRow.get("HEADER_NAME");
                String headerValue = (String) headerRow.get("HEADER_VALUE");
                JSONObject headerNameJSON = new JSONObject();
                headerNameJSON.put("headerName", headerName);//NO I18N
                JSONObject headerValueJSON = new JSONObject();
                headerValueJSON.put("headerValue", headerValue);//NO I18N
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(headerNameJSON);
                jsonArray.put(headerValueJSON);
                headerArray.put(jsonArray);
            }
        }
        mainJson.put("headers", headerArray);// NO I18N
        // Parameters use the same pair shape, [{parameterName}, {parameterValue}], which
        // getQueryString reads back by position.
        if (webHookDO.containsTable("WebHook_Parameters")) {
            Iterator paramIter = webHookDO.getRows("WebHook_Parameters"); //No I18N
            while (paramIter.hasNext()) {
                Row paramRow = (Row) paramIter.next();
                String parameterName = (String) paramRow.get("PARAM_NAME");
                String parameterValue = (String) paramRow.get("PARAM_VALUE");
                JSONObject parameterNameJSON = new JSONObject();
                parameterNameJSON.put("parameterName", parameterName);//NO I18N
                JSONObject parameterValueJSON = new JSONObject();
                parameterValueJSON.put("parameterValue", parameterValue);//NO I18N
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(parameterNameJSON);
                jsonArray.put(parameterValueJSON);
                parameterArray.put(jsonArray);
            }
        }
        mainJson.put("parameters", parameterArray);// NO I18N
        logger.log(Level.INFO, "WebHook JSON for WebHook ID {0} :::: {1}", new Object[]{webHookId, mainJson});
        return mainJson;

    }

    /**
     * Parse the input format(Json object format as details.callbackurl,.
     * criteria,.headers etc) and replace the dollar variable(like $CreatedDate
     * etc) s with values from the hash map.
     *
     * @param apiFormat
     * @param valueMap
     * @return final string after replacing the dollar variables with actual
     * values.
     * @throws exception
     * @Comment for meta data the api format will be String format inserted in
     * appropriate place of json. for post when saving the details it will be
     * converted into JSON format for executing it will be String format.
     */
    public String getContentStringFromAPIFormat(String apiFormat, HashMap valueMap) throws Exception {
        // Same as the three-argument form with no change JSON, so a $Diff_JSON placeholder is
        // looked up in valueMap like any other name.
        return getContentStringFromAPIFormat(apiFormat, valueMap, null);
    }

    public String getContentStringFromAPIFormat(String apiFormat, HashMap valueMap, JSONObject diffJSON) throws Exception {

        // With returnDelims set to true, each "$" comes back as its own token. For example,
        // "id=$RequestId&t=$Title" yields id=, $, RequestId&t=, $, Title. The first text is
        // copied, and each text after a $ goes to getAppendedString, giving id=<RequestId
        // value>&t=<Title value>. apiFormat must not be null, since StringTokenizer throws on
        // null.
        StringTokenizer st = new StringTokenizer(apiFormat, tokenizerString, true);
        logger.log(Level.FINE, "Token count : {0}", new Integer(st.countTokens()));
        StringBuffer sb = new StringBuffer();
        // An empty format has no tokens and returns an empty string.
        if (!(st.hasMoreTokens())) {
            return sb.toString();
        }
        // isPreviousToken stays true while the last token was a "$" not yet used, and it decides
        // whether the next text is treated as a placeholder.
        boolean isPreviousToken = false;
        System.currentTimeMillis();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            logger.log(Level.FINE, "Token : {0} ", token);
            if (!token.equals(tokenizerString)) {
                if (isPreviousToken) {
                    getAppendedString(token, sb, valueMap, diffJSON);
                } else {
                    sb.append(token);
                }
                isPreviousToken = false;
            } else {
                // For two "$" in a row, the first is written out literally and the second still
                // opens a placeholder, so "$$Title" becomes "$" followed by the Title value.
                if (isPreviousToken) {
                    sb.append(tokenizerString);
                }
                // A "$" at the very end has no name after it, so it is copied as it is and the
                // loop ends.
                if (!st.hasMoreTokens()) {
                    sb.append(token);
                    break;
                }
                isPreviousToken = true;
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the placeholder at the start of token and then appends any text after it. For
     * "Title, more" the length is 5, so valueMap.get("Title") is appended, then ", more". A value
     * missing from valueMap is a null String, which StringBuffer appends as the text null.
     */
    protected void getAppendedString(String token, StringBuffer sb, HashMap valueMap, JSONObject diffJSON) throws Exception {
        int tokenLength = getTokenLength(token);
        if (tokenLength != 0) {
            // Diff_JSON is taken from the change object only when one was passed; otherwise it
            // falls through to the map lookup.
            if ((diffJSON != null) && ("Diff_JSON".equals(token.substring(0, tokenLength)))) {
                sb.append(diffJSON.toString());
            } else {
                String temp = (String) valueMap.get(token.substring(0, tokenLength));
                sb.append(temp);
            }
            if (token.length() > tokenLength) {
                token = token.substring(tokenLength);
                sb.append(token);
            }
        } else {
            // Unknown names get their "$" back, so "$Foo bar" stays "$Foo bar" in the output.
            sb.append(tokenizerString);
            logger.log(Level.INFO, "String : {0}", token);
            sb.append(token);
        }
    }

    /**
     * Sets ISENABLED on every definition whose WEBHOOK_NAME equals the given name; the match is by
     * name, not by id.
     */
    public void enableOrdisableWebHook(String webHookName, boolean isEnabled) throws Exception {
        UpdateQueryImpl sql = new UpdateQueryImpl("WebHookDefinition"); //No I18N
        sql.setUpdateColumn("ISENABLED", isEnabled);
        sql.setCriteria(new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOK_NAME"), webHookName, QueryConstants.EQUAL)); //No I18N
        DataAccessUtil.getInstance().update(sql);
    }

    /**
     * Deletes definitions by exact name match through DataAccessUtil.
     */
    public void removeWebHookFromDatabase(String webHookName) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOK_NAME"), webHookName, QueryConstants.EQUAL));
    }

    /**
     * Expects {"details":[{...}], "headers":[...], "parameters":[...]}. Every top-level key must
     * hold an array or getJSONArray throws, other array-valued keys are ignored, and only the
     * first element of details is used.
     */
    public JSONObject saveWebHookJSON(String webHookStr) throws Exception {
        JSONObject webHookObj = new JSONObject(webHookStr);
        JSONObject detailsObj = new JSONObject();
        JSONArray headerArray = new JSONArray();
        JSONArray parameterArray = new JSONArray();
        Iterator iter = webHookObj.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            JSONArray objArray = webHookObj.getJSONArray(key);
            if ("details".equals(key)) {
                detailsObj = (JSONObject) objArray.get(0);
            } else if ("headers".equals(key)) {
                // Header and parameter entries here are flat objects with the keys headerName and
                // headerValue, or parameterName and parameterValue, as the add methods read them.
                // They are not the paired arrays that getWebHookJSON produces.
                headerArray = objArray;
            } else if ("parameters".equals(key)) {
                parameterArray = objArray;
            }
        }
        DataObject webHookDO = null;
        if (detailsObj != null && detailsObj.length() > 0) {
            // A missing webHookId or -1 means a new webhook. Any other value loads that definition
            // with its joined rows to update in place, and if none matches, a new definition is
            // created.
            Long webHookId = detailsObj.optLong("webHookId", -1L);
            if (webHookId != null && webHookId != -1L) {
                webHookDO = WebHookUtil.getInstance().getWebHookDetails(webHookId);
            }
            // The definition, headers and parameters are saved in separate try blocks. A failure
            // in the definition is logged and thrown; one in headers or parameters is logged and
            // the rest still run.
            try {
                // webHookName and webHookURL are required: getString throws when either is
                // missing, and the catch below logs the error and rethrows it. The optional fields
                // default to empty text, 0 for methodType and true for isFromCT.
                String name = detailsObj.getString("webHookName"); //No I18N
                String description = detailsObj.optString("webHookDesc"); //No I18N
                String url = detailsObj.getString("webHookURL"); //No I18N
                Long methodType = detailsObj.optLong("methodType"); //No I18N
                String apiFormat = detailsObj.optString("apiFormat"); //No I18N
                Boolean isFromCT = detailsObj.optBoolean("isFromCT", Boolean.TRUE);
                Row webHookRow = null;
                if (webHookDO == null || webHookDO.isEmpty()) {
                    webHookRow = new Row("WebHookDefinition");
                } else {
                    webHookRow = webHookDO.getFirstRow("WebHookDefinition");
                }
                // A name, description or URL that is blank after trimming leaves its column
                // unchanged, so an update keeps the stored value. apiFormat comes from optString
                // and is always written, even when empty.
                if (name != null && !"".equals(name = name.trim())) {
                    webHookRow.set("WEBHOOK_NAME", name);
                }
                if (description != null && !"".equals(description = description.trim())) {
                    webHookRow.set("DESCRIPTION", description);
                }
                if (url != null && !"".equals(url = url.trim())) {
                    webHookRow.set("CALLBACK_URL", url);
                }
                if(apiFormat != null){
                    webHookRow.set("API_FORMAT", apiFormat.trim());
                }                    
                // optLong always returns a value, so METHOD_TYPE takes methodType as sent, and a
                // missing methodType arrives here as 0.
                if (methodType != null) {
                    webHookRow.set("METHOD_TYPE", methodType);
                } else {
                    webHookRow.set("METHOD_TYPE", 1L);
                }
                webHookRow.set("ISFROMCT", isFromCT);
                // Saving always re-enables the webhook, whatever its ISENABLED value was before.
                webHookRow.set("ISENABLED", Boolean.TRUE);
                // New definitions are inserted, and the generated WEBHOOKID is read from the
                // returned DataObject so that headers and parameters can be keyed by it. Existing
                // definitions are updated in place.
                if (webHookDO == null || webHookDO.isEmpty()) {
                    webHookDO = ResourcesUtil.getInstance().constructDataObject();
                    webHookDO.addRow(webHookRow);
                    webHookDO = ResourcesUtil.getInstance().add(webHookDO);
                    webHookId = (Long) webHookDO.getFirstValue("WebHookDefinition", "WEBHOOKID");
                } else {
                    webHookDO.updateRow(webHookRow);
                    ResourcesUtil.getInstance().update(webHookDO);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving webhook configuration:{0}", new Object[]{e.getMessage()});
                e.printStackTrace();
                throw e;
            }
            try {
                if (webHookId != null) {
                    // The add methods replace headers and parameters wholesale, deleting the old
                    // rows first.
                    addWebHookHeadersFromJSON(webHookId, headerArray);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while saving webhook header details:{0}", new Object[]{ex.getMessage()});
                ex.printStackTrace();
            }
            try {
                if (webHookId != null) {
                    addWebHookParametersFromJSON(webHookId, parameterArray);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while saving webhook parameter details{0}", new Object[]{ex.getMessage()});
                ex.printStackTrace();
            }
            // Returns the freshly read definition without criteria, since no request is passed.
            return getWebHookJSON(webHookId, null);
        }
        // A missing or empty details entry saves nothing and returns null.
        return null;
    }

    /**
    * To get the Query string from JSON array
    *@param jsonArray
    *@param entityMap
    *@param encode
    *@param queryStringParam
    *@return queryString
    */
    public String getQueryString(JSONArray jsonArray, HashMap entityMap,boolean encode,String queryStringParam) throws Exception {
        // Each entry is a pair [{parameterName}, {parameterValue}]. Placeholders in the value are
        // filled from entityMap, and name=value pairs are joined with &. When encode is true, both
        // parts are URL-encoded as UTF-8, so the name q with the value "a b" gives q=a+b.
        StringBuilder query = new StringBuilder();
        String keyString = "parameterName";
        String valueString = "parameterValue";
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray paramObj = jsonArray.getJSONArray(i);
            String name = (String) paramObj.getJSONObject(0).get(keyString);
            String value = (String) paramObj.getJSONObject(1).get(valueString);
            value = getContentStringFromAPIFormat(value, entityMap);
            if(value != null){
                if (query.length() > 0) {
                    query.append("&"); // NO I18N
                }
                if(encode){
                    name = URLEncoder.encode(name, "UTF-8");
                    value = URLEncoder.encode(value, "UTF-8");
                }
                query.append(name)
                        .append("=").append(value);
            }
        }
        return query.toString();
    }

    /**
     * Writes the URI and method at INFO level; headers and parameters appear only at FINE.
     */
    public void logBeforeRequesting(String uri, Long method, JSONArray webHookHeaders, JSONArray webHookParameters) {
        logger.log(Level.INFO, "URI is:::::::::: " + uri); //No I18N
        logger.log(Level.INFO, "Method is : " + method); //No I18N
        logger.log(Level.FINE, "Headers are :" + webHookHeaders); //No I18N
        logger.log(Level.FINE, "Parameters are :" + webHookParameters); //No I18N
    }

    /**
     * Writes the status code at INFO level; the response body appears only at FINE.
     */
    public void logAfterRequesting(int status, String response) {
        logger.log(Level.INFO, "http status code is : " + status); //No I18N
        logger.log(Level.FINE, "Response is : " + response); //No I18N
    }

    /**
     * Returns true only for text that is not null, is not the word null in any letter case, and is
     * not blank after trimming. For example, " " and "NULL" give false and "x" gives true.
     */
    public boolean isNotNullAndIsNotEmpty(String value) {
        if (value != null && !"null".equalsIgnoreCase(value) && !"".equals(value.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Records the call and its response body in the work order's history. Any failure is printed
     * and swallowed, so writing history cannot stop the caller.
     */
    public void addHistory(Long entityID, String webhookname, String response) {
        try {
            WorkOrderUtil.getInstance().addWOHistory(1L, entityID, "UPDATE", "webhook called:" + webhookname + " with response:" + response); //No I18N  
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a map from WEBHOOKID to WEBHOOK_NAME for every stored definition, taken from the
     * cache entry WEBHOOK_MAP when present. On a miss the map is built from the whole table and
     * cached with WebHookDefinition as its table list; an empty table caches an empty map.
     */
    public Map getWebHookMap() throws Exception {
        Map wMap = (Map) CacheUtil.getFromCache("WEBHOOK_MAP"); //No I18N
        if (wMap == null) {
            wMap = new HashMap();
            SelectQueryImpl wSQL = getSelectSQLForTable("WebHookDefinition"); //No I18N
            DataObject dObject = ResourcesUtil.getInstance().get(wSQL);
            if (dObject.containsTable("WebHookDefinition")) {
                Iterator it = dObject.getRows("WebHookDefinition"); //No I18N
                while (it.hasNext()) {
                    Row wRow = (Row) it.next();
                    Long wId = (Long) wRow.get("WEBHOOKID"); //No I18N
                    String wName = (String) wRow.get("WEBHOOK_NAME"); //No I18N
                    wMap.put(wId, wName);
                }
            }
            List tableNames = new ArrayList();
            tableNames.add("WebHookDefinition");                //No I18N
            CacheUtil.addToCache("WEBHOOK_MAP", wMap, tableNames);
        }
        logger.log(Level.FINE, "WebHook Map is::{0}", wMap);
        return wMap;
    }

    /**
     * Turns the cached id-to-name map into {id, text} objects, one per webhook, in map iteration
     * order.
     */
    public JSONArray getWebHookJSONArray() throws Exception {
        JSONArray webHookArray = new JSONArray();
        Map webHookMap = getWebHookMap();
        Iterator iter = webHookMap.keySet().iterator();
        while (iter.hasNext()) {
            JSONObject webHookJSON = new JSONObject();
            Long id = (Long) iter.next();
            webHookJSON.put("id", id); //No I18N
            webHookJSON.put("text", webHookMap.get(id)); //No I18N
            webHookArray.put(webHookJSON);
        }
        return webHookArray;
    }

    /**
     * Entry point from action metadata. actionID names the webhook, fieldValues.id names the work
     * order, and the optional fieldValues.diffJson supplies the change object for $Diff_JSON.
     * getLong and getJSONObject throw if actionID, fieldValues or its id is missing.
     */
    public void executeWebHookAction(JSONObject metainfo) throws Exception {
        String actionName = "Webhook"; //No I18N
        // The webhook is read without a request, so the criteria array passed on is empty.
        JSONObject webhook_details = getWebHookJSON(metainfo.getLong("actionID"), null); //No I18N      
        JSONArray webHookMain = webhook_details.optJSONArray("details"); //No I18N 
        JSONArray webHookCriteria = webhook_details.optJSONArray("criteria"); //No I18N 
        JSONArray webHookHeaders = webhook_details.optJSONArray("headers"); //No I18N 
        JSONArray webHookParameters = webhook_details.optJSONArray("parameters"); //No I18N

        JSONObject fieldvalues = metainfo.getJSONObject("fieldValues");
        DataObject workOrderDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(fieldvalues.getLong("id")));
        executeWebHookAction(actionName, workOrderDO, webHookMain, webHookCriteria, webHookHeaders, webHookParameters, fieldvalues.optJSONObject("diffJson")); //No I18N   
    }

    /**
     * Sends one HTTP call for a work order. Every exception, from reading the JSON to the HTTP
     * exchange, is logged and swallowed, so callers never see a failure.
     */
    public void executeWebHookAction(String actionName, DataObject workOrderDO, JSONArray webHookMain, JSONArray webHookCriteria, JSONArray webHookHeaders, JSONArray webHookParameters, JSONObject diffJSON) throws Exception {
        String finalData = null;
        try {
            JSONObject detailsJSON = webHookMain.getJSONObject(0);
            Long webHookId = detailsJSON.optLong("id"); //No I18N
            // name, callbackurl, enabled and fromct are read with get, so each must be present or
            // the catch below ends the call.
            String name = (String) detailsJSON.get("name"); //No I18N
            String description = (String) detailsJSON.opt("desc"); //No I18N
            String apiFormat = (String) detailsJSON.opt("apiformat"); //No I18N
            String callbackUrl = (String) detailsJSON.get("callbackurl"); //No I18N
            Long methodType = detailsJSON.optLong("method"); //No I18N
            Boolean isEnabled = (Boolean) detailsJSON.get("enabled"); //No I18N
            Boolean isFromCT = (Boolean) detailsJSON.get("fromct"); //No I18N
            Long workorderID = (Long) workOrderDO.getFirstValue("WorkOrder", "WORKORDERID");
            // entityMap holds the placeholder values for this work order and webhook name;
            // getContentStringFromAPIFormat looks names such as Title up in it.
            HashMap entityMap = DataGenerator.getInstance().getData(workorderID, name, "Request");
            // The body is built only when an API format is set, is not the literal text null, and
            // entityMap has values; otherwise finalData stays null.
            if (apiFormat != null && !"null".equals(apiFormat) && (entityMap != null && !entityMap.isEmpty())) {
                finalData = getContentStringFromAPIFormat(apiFormat, entityMap, diffJSON);
            }

            // The callback URL can also hold placeholders, filled from the same map, and it is
            // parsed as a URI before use.
            callbackUrl = (new URI(getContentStringFromAPIFormat(callbackUrl, entityMap))).toString();

            //http request execution
            Object method = null;
            // METHOD_TYPE selects the verb: 1 GET, 2 PUT, 3 POST, 4 DELETE. Any other value,
            // including 0, leaves method null, and no request is sent.
            int methodInt = methodType.intValue();
            String queryString = "";
            switch (methodInt) {
                case 1://Get method
                    // GET and DELETE carry parameters only in the query string; GET URL-encodes
                    // them and DELETE does not.
                    method = new GetMethod(callbackUrl);
                    if (webHookParameters != null && webHookParameters.length() > 0) {
                        ((GetMethod) method).setQueryString(getQueryString(webHookParameters, entityMap,true,"parameters"));
                    }
                    break;
                case 2://Put method
                    method = new PutMethod(callbackUrl);
                    PutMethod putMethod = (PutMethod) method;
                    if (webHookParameters != null && webHookParameters.length() > 0) {
                        queryString = getQueryString(webHookParameters, entityMap, false,"parameters");
                    }
                    // If there is a body, parameters go into the query string. If there is no
                    // body, the body becomes "&" plus the parameter string: parameters a=1 and b=2
                    // with no API format give the body "&a=1&b=2", and with no parameters the body
                    // is just "&". PUT parameters are not encoded.
                    if (isNotNullAndIsNotEmpty(finalData)) {
                        if (isNotNullAndIsNotEmpty(queryString)) {
                            putMethod.setQueryString(queryString);
                        }
                        putMethod.setRequestBody(finalData);
                    } else {
                        finalData = "&" + queryString;//if postdata is empty concatenating parameters data with & to get the data
                        putMethod.setRequestBody(finalData);
                    }
                    break;
                case 3://Post method
                    method = new PostMethod(callbackUrl);
                    PostMethod postMethod = (PostMethod) method;
                    if (webHookParameters != null && webHookParameters.length() > 0) {
                        queryString = getQueryString(webHookParameters, entityMap,true, "parameters");
                    }
                    // Same body rule as PUT, except that POST parameters are URL-encoded.
                    if (isNotNullAndIsNotEmpty(finalData)) {
                        if (isNotNullAndIsNotEmpty(queryString)) {
                            postMethod.setQueryString(queryString);
                        }
                        postMethod.setRequestBody(finalData);
                    } else {
                        finalData = "&" + queryString;//if postdata is empty concatenating parameters data with & to get the data
                        postMethod.setRequestBody(finalData);
                    }
                    break;
                case 4://delete method
                    method = new DeleteMethod(callbackUrl);
                    if (webHookParameters != null && webHookParameters.length() > 0) {
                        ((DeleteMethod) method).setQueryString(getQueryString(webHookParameters, entityMap, false,"parameters"));
                    }
                    break;

            }
            if (method != null) {
                // Each header entry is read by position, as written by getWebHookJSON. A later
                // header with the same name replaces an earlier one through setRequestHeader.
                if (webHookHeaders != null && webHookHeaders.length() > 0) {
                    for (int i = 0; i < webHookHeaders.length(); i++) {
                        JSONArray headerJSON = webHookHeaders.getJSONArray(i);
                        String headerName = (String) headerJSON.getJSONObject(0).get("headerName"); //No I18N
                        String headerValue = (String) headerJSON.getJSONObject(1).get("headerValue"); //No I18N
                        ((HttpMethod) method).setRequestHeader(headerName, headerValue);
                    }
                }
                HttpClientUtil.getInstance();
                // The client is built for each call with proxy settings taken from HttpClientUtil.
                HttpClient httpclient = HttpClientUtil.getHttpClient(HttpClientUtil.fetchProxyDetails());
                logBeforeRequesting(((HttpMethod) method).getURI().toString(), methodType, webHookHeaders, webHookParameters);
                // executeMethod blocks until the response arrives. Any status code, including
                // error codes, is recorded in history and logged, because only an exception ends
                // the call early.
                int statusCode = httpclient.executeMethod((HttpMethod) method);
                String response = ((HttpMethod) method).getResponseBodyAsString();
                Long woID = (Long) workOrderDO.getFirstValue("WorkOrder", "WORKORDERID"); //No I18N
                addHistory(woID, name, response);
                ((HttpMethod) method).getResponseBodyAsStream();
                logAfterRequesting(statusCode, response);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while posting data to callbackUrl for webHook" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * To add header details of the web hook
     *
     * @param webHookId
     * @return
     * @throws Exception
     */
    public void addWebHookHeadersFromJSON(Long webHookId, JSONArray headerArray) throws Exception {
        // Replaces all headers: every stored header for the webhook is deleted first, and then
        // entries whose name and value are both non-blank after trimming are inserted. A missing
        // key throws JSONException after the old rows have already been deleted.
        deletePreviousEntries(webHookId, "WebHook_Headers"); //No I18N
        if (headerArray != null && headerArray.length() != 0) {
            DataObject headerDO = ResourcesUtil.getInstance().constructDataObject();
            for (int i = 0; i < headerArray.length(); i++) {
                JSONObject headerJSON = (JSONObject) headerArray.get(i);
                String headerName = headerJSON.getString("headerName"); //No I18N
                String headerValue = headerJSON.getString("headerValue"); //No I18N
                if (headerName != null && !"".equals((headerName = headerName.trim())) && headerValue != null && !"".equals((headerValue = headerValue.trim()))) {
                    Row headerRow = new Row("WebHook_Headers");
                    headerRow.set("WEBHOOKID", webHookId);
                    headerRow.set("HEADER_NAME", headerName);
                    headerRow.set("HEADER_VALUE", headerValue);
                    headerDO.addRow(headerRow);
                }
            }
            // Inserts only when at least one entry is left; a null or empty array just leaves the
            // webhook with no headers.
            if (!headerDO.isEmpty()) {
                headerDO = ResourcesUtil.getInstance().add(headerDO);
            }
        }
    }

    /**
     * To add parameter details of the web hook
     *
     * @param webHookId
     * @return
     * @throws Exception
     */
    public void addWebHookParametersFromJSON(Long webHookId, JSONArray parameterArray) throws Exception {
        // Same replace rule as for headers: old parameter rows are deleted first, and entries with
        // a blank name or value after trimming are dropped.
        deletePreviousEntries(webHookId, "WebHook_Parameters"); //No I18N
        if (parameterArray != null && parameterArray.length() != 0) {
            DataObject parameterDO = ResourcesUtil.getInstance().constructDataObject();
            for (int i = 0; i < parameterArray.length(); i++) {
                JSONObject parameterJSON = (JSONObject) parameterArray.get(i);
                String parameterName = parameterJSON.getString("parameterName"); //No I18N
                String parameterValue = parameterJSON.getString("parameterValue"); //No I18N
                if (parameterName != null && !"".equals((parameterName = parameterName.trim())) && parameterValue != null && !"".equals((parameterValue = parameterValue.trim()))) {
                    Row parameterRow = new Row("WebHook_Parameters");
                    parameterRow.set("WEBHOOKID", webHookId);
                    parameterRow.set("PARAM_NAME", parameterName);
                    parameterRow.set("PARAM_VALUE", parameterValue);
                    parameterDO.addRow(parameterRow);
                }
            }
            if (!parameterDO.isEmpty()) {
                parameterDO = ResourcesUtil.getInstance().add(parameterDO);
            }
        }
    }

    /**
     * Deletes every row of tableName whose WEBHOOKID matches, so the table must have a WEBHOOKID
     * column.
     */
    public void deletePreviousEntries(Long webHookId, String tableName) throws Exception {
        Criteria delCriteria = new Criteria(Column.getColumn(tableName, "WEBHOOKID"), webHookId, QueryConstants.EQUAL); //No I18N
        ResourcesUtil.getInstance().delete(delCriteria);
    }

    /**
     * Loads the ColumnAliases rows for WorkOrder_Fields and ServiceCatalog_Fields, which supply
     * the additional placeholder names used by getTokenLength and getAutoCompleteMap. The result
     * is cached under REQUESTADDITIONALFIELDS_WEBHOOKS with ColumnAliases as its table list, and
     * an empty result is cached as well.
     */
    public DataObject getRequestAdditionalFields()
            throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        DataObject dObj = (DataObject) CacheUtil.getFromCache("REQUESTADDITIONALFIELDS_WEBHOOKS", tableNames, true);
        if (dObj == null) {
            SelectQuery sqi = new SelectQueryImpl(new Table("ColumnAliases"));
            sqi.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
            sqi.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
            sqi.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
            sqi.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
            List tableList = new ArrayList();
            tableList.add("WorkOrder_Fields");
            tableList.add("ServiceCatalog_Fields");
            sqi.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(), QueryConstants.IN));
            dObj = DataAccessUtil.getInstance().get(sqi);
            CacheUtil.addToCache("REQUESTADDITIONALFIELDS_WEBHOOKS", dObj, tableNames);
        }
        return dObj;
    }
}
