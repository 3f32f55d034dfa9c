/*
 * Turns one work order or task into a map from placeholder names (the "$ variables" of webhooks)
 * to display strings. getData first checks an LRU cache keyed by entity ID, with a separate cache
 * for each module. On a miss it either runs a joined select built by getWorkorderSQL or
 * getTaskSQL, through getEntitySQL and getEntityDO, or uses a DataObject the caller supplies.
 * getMap then walks the placeholder table from getWorkHash or getTaskHash, reads the first value
 * of each mapped column, and formats date-like columns. Only non-empty results are cached, and
 * callers get the shared instance from getInstance, which may be a configured subclass.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.webhook.WebHookUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The query builders are protected and the constructor is protected, so a subclass returned by the
 * DATAGENERATOR_CLASS lookup can change which tables are joined without changing how callers use
 * the class.
 */
public class DataGenerator {

    private static Logger logger = Logger.getLogger(DataGenerator.class.getName());

    /**
     * Set on the first getInstance call and returned to every caller after that, so the class
     * lookup runs only while this is still null.
     */
    private static DataGenerator dataGenerator = null;
    /**
     * Protected so that callers go through getInstance, while a subclass can still be created.
     */
    protected DataGenerator() {

    }

    /**
     * The first call asks ServiceDeskUtil for an instance of the class configured under
     * DATAGENERATOR_CLASS and falls back to this class when that lookup yields null, so the method
     * never returns null. getMap also calls this method, which means a subclass's getWorkHash or
     * getTaskHash is used even when getMap is invoked on some other instance.
     */
    public static DataGenerator getInstance() throws Exception {
        if (dataGenerator == null) {

            ServiceDeskUtil.getInstance();
            dataGenerator = (DataGenerator) ServiceDeskUtil.getUtilClassInstance("DATAGENERATOR_CLASS",null);
            if(dataGenerator == null)
            {
                dataGenerator = new DataGenerator();
            }

        }
        return dataGenerator;
    }

    /**
     * Looks up the WebHookDefinition row whose WEBHOOK_NAME equals the argument and returns its
     * MODULE_NAME. If no row matches, the result is null. If several rows match, only the first
     * value is taken.
     */
    public String getModuleForWebHook(String webHookName) throws Exception
    {
        String moduleName = null;
        SelectQueryImpl webHookSelectQuery = new SelectQueryImpl(Table.getTable("WebHookDefinition"));
        webHookSelectQuery.addSelectColumn(Column.getColumn("WebHookDefinition", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOK_NAME"), webHookName, QueryConstants.EQUAL, false);
        webHookSelectQuery.setCriteria(criteria);
        DataObject webHookDO = DataAccessUtil.getInstance().get(webHookSelectQuery);
        // An empty result holds no WebHookDefinition table, so this check leaves moduleName null
        // instead of reading from a missing table.
        if (webHookDO != null && webHookDO.containsTable("WebHookDefinition")) {
            moduleName = (String) webHookDO.getFirstValue("WebHookDefinition", "MODULE_NAME");
        }
        return moduleName;
    }

    /*
     * This function is to hold all the $ varibales of Work Order .
     * Binds Column Name against each $ variable for dynamic loading.
     */
    public HashMap getWorkHash() throws Exception {
        // Each value is a two-element list with the column at index 0 and the table at index 1.
        // getMap reads the list by these positions, so the order must not be swapped.
        HashMap<String,List> workHash = new HashMap<String,List>();
        workHash.put("RequestId",Arrays.asList("WORKORDERID","WorkOrder"));//No I18N
        workHash.put("CreatedDate",Arrays.asList("CREATEDTIME", "WorkOrder"));//No I18N
        workHash.put("Title",Arrays.asList("TITLE","WorkOrder"));//No I18N
        workHash.put("Description",Arrays.asList("DESCRIPTION","WorkOrder"));//No I18N
        workHash.put("Status",Arrays.asList("STATUSNAME","StatusDefinition"));//No I18N
        workHash.put("Priority",Arrays.asList("PRIORITYNAME","PriorityDefinition"));//No I18N
        workHash.put("Mode",Arrays.asList("MODENAME","ModeDefinition"));//No I18N
        workHash.put("Level",Arrays.asList("LEVELNAME","LevelDefinition"));//No I18N
        workHash.put("Category",Arrays.asList("CATEGORYNAME","CategoryDefinition"));//No I18N
        workHash.put("SubCategory",Arrays.asList("NAME","SubCategoryDefinition"));//No I18N
        workHash.put("Item",Arrays.asList("NAME","ItemDefinition"));//No I18N
        workHash.put("Urgency",Arrays.asList("NAME","UrgencyDefinition"));//No I18N
        workHash.put("Impact",Arrays.asList("NAME","ImpactDefinition"));//No I18N
        workHash.put("ImpactDetails",Arrays.asList("IMPACTDETAILS","WorkOrderStates"));//No I18N
        workHash.put("RequestType",Arrays.asList("NAME","RequestTypeDefinition"));//No I18N
        workHash.put("Site",Arrays.asList("NAME", "SDOrganization"));//No I18N
        workHash.put("isVIPuser",Arrays.asList("ISVIPUSER","SDUser"));//No I18N
        workHash.put("Group",Arrays.asList("QUEUENAME","QueueDefinition"));//No I18N
        // The requester comes from AaaUser, which getWorkorderSQL reaches through SDUser by
        // REQUESTERID. The technician, further down, uses the TECHUSER alias of the same table.
        workHash.put("RequesterName",Arrays.asList("FIRST_NAME","AaaUser"));//No I18N
        workHash.put("RequestTemplate",Arrays.asList("TEMPLATENAME","RequestTemplate_List"));//No I18N
        workHash.put("ApprovalStatus",Arrays.asList("STATUSNAME","ApprovalStatusDefinition"));//No I18N
        // AaaContactInfo holds the requester's contact row, while TECHCONTACT is the aliased copy
        // reached from the technician's OWNERID. The two aliases keep the two phone and mail sets
        // apart.
        workHash.put("RequesterMobile",Arrays.asList("MOBILE","AaaContactInfo"));//No I18N
        workHash.put("RequesterPhone",Arrays.asList("LANDLINE","AaaContactInfo"));//No I18N
        workHash.put("RequesterMail",Arrays.asList("EMAILID","AaaContactInfo"));//No I18N
        workHash.put("TechnicianMobile",Arrays.asList("MOBILE","TECHCONTACT"));//No I18N
        workHash.put("TechnicianPhone",Arrays.asList("LANDLINE","TECHCONTACT"));//No I18N
        workHash.put("TechnicianMail",Arrays.asList("EMAILID","TECHCONTACT"));//No I18N
        workHash.put("TechnicianName",Arrays.asList("FIRST_NAME","TECHUSER"));//No I18N


        // Each ColumnAliases row adds a placeholder whose key is the column name itself. For
        // example, a row with a COLUMNNAME of X in table T maps "X" to [X, T]. Rows with a null
        // COLUMNNAME are skipped. A key that matches one of the fixed entries above replaces that
        // entry.
        DataObject dObj = WebHookUtil.getInstance().getRequestAdditionalFields();
        if (!dObj.isEmpty()) {
            Iterator it = dObj.getRows("ColumnAliases");
            while(it.hasNext()){
                Row row = (Row)it.next();
                String tablename = (String) row.get("TABLENAME");
                String column = (String) row.get("COLUMNNAME");
                if(column != null) {
                    workHash.put(column, Arrays.asList(column, tablename));
                }
            }
        }
        return workHash;
    }

    /*
     * This function is to hold all the $ varibales of Task(Maintenance) module.
     * Binds Column Name against each $ variable for dynamic loading.
     */
    public HashMap getTaskHash() throws Exception {
        // Unlike getWorkHash, this table is fixed and gets no extra fields. The tables named here
        // match the joins in getTaskSQL; for example, TaskOwner reads AaaUser, reached from
        // TaskDetails.OWNERID.
        HashMap<String,List> taskHash = new HashMap<String,List>();
        taskHash.put("TaskId",Arrays.asList("TASKID", "TaskDetails"));//No I18N
        taskHash.put("TaskTitle",Arrays.asList("TITLE", "TaskDetails"));//No I18N
        taskHash.put("Site",Arrays.asList("NAME", "SDOrganization"));//No I18N
        taskHash.put("TaskOwner",Arrays.asList("FIRST_NAME", "AaaUser"));//No I18N
        taskHash.put("TaskCreatedDate",Arrays.asList("CREATEDDATE", "TaskDetails"));//No I18N
        taskHash.put("TaskScheduledStart",Arrays.asList("SCHEDULEDSTARTTIME", "TaskDetails"));//No I18N
        taskHash.put("TaskScheduledEnd",Arrays.asList("SCHEDULEDENDTIME", "TaskDetails"));//No I18N
        taskHash.put("TaskActualStart",Arrays.asList("ACTUALSTARTTIME", "TaskDetails"));//No I18N
        taskHash.put("TaskActualEnd",Arrays.asList("ACTUALENDTIME", "TaskDetails"));//No I18N
        taskHash.put("Module",Arrays.asList("MODULE", "TaskDetails"));//No I18N
        taskHash.put("Status",Arrays.asList("STATUSNAME", "StatusDefinition"));//No I18N
        taskHash.put("Priority",Arrays.asList("PRIORITYNAME", "PriorityDefinition"));//No I18N

        return taskHash;
    }

    /**
     * Defaults to no webhook name and the module "Request". Only the exact lower-case "task"
     * selects the task path, so this call always builds work order data.
     */
    public HashMap getData(Long entityID) throws Exception {
        return getData(entityID, null, "Request");
    }

    public HashMap getData(Long entityID, String webHookName) throws Exception {
        return getData(entityID, webHookName, "Request"); //No I18N
    }

    /**
     * Given entity 42 and the module "task", this looks in TASK_ENTITYMAP_CACHE under key 42. On a
     * miss, getEntityDO runs getTaskSQL(42) and throws if no row exists, and getMap then uses
     * getTaskHash. Any other module, including "Task" in a different case, uses
     * WORKORDER_ENTITYMAP_CACHE and the work order query.
     */
    public HashMap getData(Long entityID, String webHookName, String webHookModule) throws Exception {

        String cacheName = "WORKORDER_ENTITYMAP_CACHE";
        ArrayList<String> tableNames = new ArrayList<String>();
        HashMap entityMap = null;

        if(webHookModule!= null && "task".equals(webHookModule))
        {
            cacheName = "TASK_ENTITYMAP_CACHE";
        }

        // A hit returns the cached map directly, with no query made.
        entityMap = (HashMap) CacheUtil.getFromLRUCache(cacheName, entityID);
        if(entityMap == null)
        {
            DataObject dObject = getEntityDO(entityID, webHookModule);
            entityMap = getMap(dObject, webHookModule);

            // An empty map is left out of the cache, so the next call for this ID queries the
            // database again.
            if(entityMap != null && (!entityMap.isEmpty()))
            {
                 //not to put empty values in cache
                CacheUtil.addToLRUCache(cacheName, entityID, entityMap, tableNames);
            }
        }

        return entityMap;
    }

    /**
     * The cache key is the WORKORDERID read from the supplied DataObject, even when the module is
     * "task". In that case the task cache is keyed by a work order ID. No query runs, and unlike
     * getEntityDO there is no existence check: an empty DataObject yields an empty map that is not
     * cached.
     */
    public HashMap getData(DataObject workorderDO, String webHookName, String webHookModule) throws Exception {

        String cacheName = "WORKORDER_ENTITYMAP_CACHE";
        ArrayList<String> tableNames = new ArrayList<String>();
        Long woID =  (Long)workorderDO.getFirstValue("WorkOrder", "WORKORDERID");
        HashMap entityMap = null;

        if(webHookModule!= null && "task".equals(webHookModule))
        {
            cacheName = "TASK_ENTITYMAP_CACHE";
        }

        entityMap = (HashMap) CacheUtil.getFromLRUCache(cacheName, woID);
        if(entityMap == null)
        {
            entityMap = getMap(workorderDO, webHookModule);
            if(entityMap != null && (!entityMap.isEmpty())) //not to put empty values in cache
            {
                CacheUtil.addToLRUCache(cacheName, woID, entityMap, tableNames);
            }
        }

        return entityMap;
    }

    /**
     * A null or any non-"task" module uses the work order placeholder table. Fetching the tables
     * through getInstance lets a configured subclass supply them.
     */
    public HashMap getMap(DataObject dObject, String webHookModule) throws Exception {
        if("task".equals(webHookModule)) {
            return getMap(dObject, DataGenerator.getInstance().getTaskHash());
        }

        else
            return getMap(dObject,DataGenerator.getInstance().getWorkHash());
    }

    /**
     * An empty DataObject gives an empty map. Otherwise each placeholder is filled from the first
     * value of its column. Placeholders whose table is absent, whose column cannot be read or
     * whose value is null are left out of the map instead of being set to a default. For example,
     * "CreatedDate" maps to CREATEDTIME in WorkOrder, which isDateColumn accepts from its list.
     * Because the name does not contain "DATE", the value is formatted with getTimeAsString for
     * the current user.
     */
    public HashMap getMap(DataObject dObject,Map entityHash) throws Exception {

        HashMap valueMap = new HashMap(1);

        if(!dObject.isEmpty()){

            Iterator iter = entityHash.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                String dollarVariable = (String)entry.getKey();
                List metaDetails = (List) entry.getValue();
                String column = (String) metaDetails.get(0);
                String table = (String) metaDetails.get(1);

                // Logs every mapping at INFO, including the ones whose table turns out to be
                // absent.
                logger.log(Level.INFO,"Dollar String : {0}, Column {1}, Table {2}", new Object[]{dollarVariable,column, table});
                try {
                    // Most joins are left joins, so a table whose optional rows were missing does
                    // not appear in the DataObject, and its placeholders are skipped.
                    if(dObject.containsTable(table)){

                        Object obj = null;
                        // This inner catch keeps one unreadable column from ending the loop: it
                        // logs a warning and leaves obj null. The outer catch handles
                        // DataAccessException from the rest of the block.
                        try {
                            obj = dObject.getFirstValue(table, column);
                        } catch (Exception e) {
                            logger.log(Level.WARNING,"column {0} not available in {1}", new Object[] { column, table });
                        }

                        if (obj != null) {
                            // The value is cast to Long here, so any column that isDateColumn
                            // accepts must hold a Long timestamp. A name containing "DATE", such
                            // as CREATEDDATE for TaskCreatedDate, is formatted as a date. A name
                            // such as SCHEDULEDSTARTTIME is formatted as a time. Both calls use
                            // "N/A" as their third argument.
                            if (isDateColumn(column)) {
                                if (column.indexOf("DATE") >= 0) { //No I18N
                                    String temp = com.adventnet.servicedesk.utils.ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) obj, "N/A");//No I18N
                                    obj = temp;
                                } else {
                                    String temp = com.adventnet.servicedesk.utils.ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) obj, "N/A");//No I18N
                                    obj = temp;
                                }
                            }
                            // Every value is stored as its toString form, so the map holds only
                            // strings.
                            valueMap.put(dollarVariable,obj.toString());
                        }
                    }
                } catch (DataAccessException e) {
                    // Logs and moves on to the next placeholder, so a data access failure costs
                    // only that one entry.
                    logger.log(Level.SEVERE,"Exception while fetching value."+e);
                }
            }
        }

        return valueMap;
    }

    /*
         * This function is to get the condensed Data Sets fetched for particular object.
         * Depending on the modulename, it fetches either Work Order or Task (Maintenance)
         */
    private SelectQuery getEntitySQL(Long entityID, String module) throws Exception
    {
        // The comparison is exact and case-sensitive, so "Task" or null builds the work order
        // query.
        if ("task".equals(module)) {
            return getTaskSQL(entityID);
        } else {
            return getWorkorderSQL(entityID);
        }
    }

    /*
         * This function is to get the condensed Data Sets fetched against Work Order Module.
         * It contains Join statements which are required to create a set of condensed data.
         */
    protected SelectQuery getWorkorderSQL(Long workorderID) throws Exception{
        // WorkOrderStates below is the only inner join. A work order without a states row
        // therefore returns no rows, and getEntityDO then throws. Every other table is
        // left-joined, so a missing lookup row only drops its placeholders.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // This one-column key is reused for every join that matches on WORKORDERID.
        String[] joinColumnName = { "WORKORDERID" };

        //1. Workorder table
        sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));

        //2. WorkOrderStates table
        Join j1 = new Join("WorkOrder", "WorkOrderStates", joinColumnName, joinColumnName, Join.INNER_JOIN);
        sql.addJoin(j1);
        // The status, category, priority, level, subcategory, item, urgency, impact, request type,
        // approval and technician joins below start from WorkOrderStates rather than from
        // WorkOrder.
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

        //3. Description Table
        Join j2 = new Join("WorkOrder", "WorkOrderToDescription", joinColumnName, joinColumnName, Join.LEFT_JOIN);
        sql.addJoin(j2);
        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));

        //4. QueueDefinition table
        Join j3 = new Join("WorkOrder", "WorkOrder_Queue", joinColumnName, joinColumnName, Join.LEFT_JOIN);
        sql.addJoin(j3);
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        // QueueDefinition is reached through the WorkOrder_Queue link table, and its QUEUENAME
        // feeds the "Group" placeholder.
        Join j31 = new Join("WorkOrder_Queue", "QueueDefinition", new String[] { "QUEUEID" }, new String[] { "QUEUEID" },
                Join.LEFT_JOIN);
        sql.addJoin(j31);
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));


        //5. SDUser table
        Join j4 = new Join("WorkOrder", "SDUser", new String[] { "REQUESTERID" }, new String[] { "USERID" },
                Join.LEFT_JOIN);
        sql.addJoin(j4);
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));

        //6. AaaUser table
        Join j5 = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
        sql.addJoin(j5);
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));

        //7. Mode Definition table
        Join j6 = new Join("WorkOrder", "ModeDefinition", new String[] { "MODEID" }, new String[] { "MODEID" },
                Join.LEFT_JOIN);
        sql.addJoin(j6);
        sql.addSelectColumn(Column.getColumn("ModeDefinition", "*"));

        //8. SiteDefinition
        Join j7 = new Join("WorkOrder", "SiteDefinition", new String[] { "SITEID" }, new String[] { "SITEID" },
                Join.LEFT_JOIN);
        sql.addJoin(j7);
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        // SDOrganization is matched on SiteDefinition.SITEID equal to ORG_ID. The "Site"
        // placeholder reads its NAME from here, not from SiteDefinition.
        Join j8 = new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" },
                Join.LEFT_JOIN);
        sql.addJoin(j8);
        sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));

        //9. Definition Table
        Join j9 = new Join("WorkOrderStates", "StatusDefinition", new String[] { "STATUSID" },
                new String[] { "STATUSID" }, Join.LEFT_JOIN);
        sql.addJoin(j9);
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "*"));

        Join j10 = new Join("WorkOrderStates", "CategoryDefinition", new String[] { "CATEGORYID" },
                new String[] { "CATEGORYID" }, Join.LEFT_JOIN);
        sql.addJoin(j10);
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));

        Join j11 = new Join("WorkOrderStates", "PriorityDefinition", new String[] { "PRIORITYID" },
                new String[] { "PRIORITYID" }, Join.LEFT_JOIN);
        sql.addJoin(j11);
        sql.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));

        Join j12 = new Join("WorkOrderStates", "LevelDefinition", new String[] { "LEVELID" },
                new String[] { "LEVELID" }, Join.LEFT_JOIN);
        sql.addJoin(j12);
        sql.addSelectColumn(Column.getColumn("LevelDefinition", "*"));

        Join j13 = new Join("WorkOrderStates", "SubCategoryDefinition", new String[] { "SUBCATEGORYID" },
                new String[] { "SUBCATEGORYID" }, Join.LEFT_JOIN);
        sql.addJoin(j13);
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));

        Join j14 = new Join("WorkOrderStates", "ItemDefinition", new String[] { "ITEMID" }, new String[] { "ITEMID" },
                Join.LEFT_JOIN);
        sql.addJoin(j14);
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "*"));

        Join j15 = new Join("WorkOrderStates", "UrgencyDefinition", new String[] { "URGENCYID" },
                new String[] { "URGENCYID" }, Join.LEFT_JOIN);
        sql.addJoin(j15);
        sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));

        Join j16 = new Join("WorkOrderStates", "ImpactDefinition", new String[] { "IMPACTID" },
                new String[] { "IMPACTID" }, Join.LEFT_JOIN);
        sql.addJoin(j16);
        sql.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));

        Join j17 = new Join("WorkOrderStates", "RequestTypeDefinition", new String[] { "REQUESTTYPEID" },
                new String[] { "REQUESTTYPEID" }, Join.LEFT_JOIN);
        sql.addJoin(j17);
        sql.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));

        //10.Task table
        Join j20 = new Join("WorkOrder", "WorkOrderToTaskDetails", new String[] { "WORKORDERID" },
                new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
        sql.addJoin(j20);
        sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        Join j21 = new Join("WorkOrderToTaskDetails", "TaskDetails", new String[] { "TASKID" },
                new String[] { "TASKID" }, Join.LEFT_JOIN);
        sql.addJoin(j21);
        sql.addSelectColumn(Column.getColumn("TaskDetails", "*"));


        //11.Approval table
        Join j22 = new Join("WorkOrderStates", "ApprovalStatusDefinition", new String[] { "APPR_STATUSID" },
                new String[] { "STATUSID" }, Join.LEFT_JOIN);
        sql.addJoin(j22);
        sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));

        //12.Request Template table
        Join j23 = new Join("WorkOrder", "RequestTemplate_List", new String[] { "TEMPLATEID" },
                new String[] { "TEMPLATEID" }, Join.LEFT_JOIN);
        sql.addJoin(j23);
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));

        //13.AdditionalFields
        Join j24 = new Join("WorkOrder", "WorkOrder_Fields", new String[] { "WORKORDERID" },
                new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
        sql.addJoin(j24);
        sql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));

        //14.Service Catalog Fields
        Join j25 = new Join("WorkOrder", "ServiceCatalog_Fields", new String[] { "WORKORDERID" },
                new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
        sql.addJoin(j25);
        sql.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", "*"));

        //15. AaaUserContactInfo
        Join j26 = new Join("WorkOrder", "AaaUserContactInfo", new String[] { "REQUESTERID" }, new String[] { "USER_ID" },
                Join.LEFT_JOIN);
        // AaaUserContactInfo is joined only as a link from REQUESTERID to AaaContactInfo. Its own
        // columns are not selected.
        sql.addJoin(j26);

        Join j27 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
                new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN);
        sql.addJoin(j27);
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

        //16. Technician table
        Join j28 = new Join("WorkOrderStates", "AaaUser", new String[] { "OWNERID" }, new String[] { "USER_ID" },
                "WorkOrderStates", "TECHUSER", Join.LEFT_JOIN);
        // AaaUser is joined a second time under the alias TECHUSER, matched on OWNERID. The alias
        // keeps the technician's row separate from the requester's AaaUser row, and getWorkHash
        // refers to it by this alias.
        sql.addJoin(j28);

        Join j29 = new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" },
                "TECHUSER", "TECHCONTACTINFO", Join.LEFT_JOIN);
        // This join starts from the TECHUSER alias and names its result TECHCONTACTINFO, which the
        // next join follows to TECHCONTACT.
        sql.addJoin(j29);
        sql.addSelectColumn(Column.getColumn("TECHUSER", "*"));

        Join j30 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
                new String[] { "CONTACTINFO_ID" }, "TECHCONTACTINFO", "TECHCONTACT", Join.LEFT_JOIN);
        sql.addJoin(j30);
        sql.addSelectColumn(Column.getColumn("TECHCONTACT", "*"));

        // With a null ID no criteria are set and the query spans all work orders. getMap would
        // then read only the first value of each column.
        if (workorderID != null) {
            Criteria woCR = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, QueryConstants.EQUAL);
            sql.setCriteria(woCR);
        }
        return sql;
    }


    /*
         * This function is to get the condensed Data Sets fetched against Task (Maintenance) Module.
         * It contains Join statements which are required to create a set of condensed data.
         */
    protected SelectQuery getTaskSQL(Long taskID) throws Exception {
        // TaskDetails is the base table and every join here is a left join, so a task row alone is
        // enough for getEntityDO to succeed.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        String[] joinColumnName = { "TASKID" };

        sql.addSelectColumn(Column.getColumn("TaskDetails", "*"));

        //2. SDUser table
        Join j1 = new Join("TaskDetails", "SDUser", new String[] { "OWNERID" }, new String[] { "USERID" }, Join.LEFT_JOIN);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));


        //3. AaaUser table
        Join j2 = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
        sql.addJoin(j2);
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));

        //4. SiteDefinition
        Join j3 = new Join("TaskDetails", "SiteDefinition", new String[] { "SITEID" }, new String[] { "SITEID" },
                Join.LEFT_JOIN);
        sql.addJoin(j3);
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));

        Join j4 = new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" },
                Join.LEFT_JOIN);
        sql.addJoin(j4);
        sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));

        //5 TaskStatus
        Join j5 = new Join("TaskDetails", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" },
                Join.LEFT_JOIN);
        sql.addJoin(j5);
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "*"));

        //6 TaskPriority
        Join j6 = new Join("TaskDetails", "PriorityDefinition", new String[] { "PRIORITYID" },
                new String[] { "PRIORITYID" }, Join.LEFT_JOIN);
        sql.addJoin(j6);
        sql.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));

        // As with work orders, a null ID leaves the query unfiltered.
        if (taskID != null) {
            Criteria taskCR = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, QueryConstants.EQUAL);
            sql.setCriteria(taskCR);
        }

        return sql;
    }


    /*
         * This function is to get the Data Object in which the SQL condensed is fetched against particular Object.
         */
    private DataObject getEntityDO(Long entityID, String module) throws Exception
    {
        DataObject personalityDO = null;
        // A null module becomes "request", which like any value other than "task" selects the work
        // order query.
        if(module == null){
                module = "request";
        }
        SelectQuery sql = getEntitySQL(entityID, module);
        //fire the query and get the corresponding dataobject
        personalityDO = DataAccessUtil.getInstance().get(sql);
        // No rows for the ID raises an exception. getData lets it propagate, so nothing is cached
        // for that ID.
        if (personalityDO.isEmpty()) {
            throw new Exception("NO ENTITY WITH ID " + entityID + " EXISTS");
        }
        // The whole DataObject is logged at FINE only, so it appears only when that level is
        // enabled.
        logger.log(Level.FINE,"Personality DO is " + personalityDO);

        return personalityDO;
    }

    /*
         * This function is to verify whether the constant fetched could be a Date.
         */
    public boolean isDateColumn(String columnName) {

        // The check is a case-sensitive substring match. Any name containing "DATE", such as
        // FROMDATE or TASKDATE, returns true here before the list is consulted.
        if (columnName.indexOf("DATE") >= 0)
            return true;
        String[] dateColumns = { "CREATEDTIME", "DUEBYTIME", "FROMDATE", "TODATE", "FR_DUETIME", "LEAVEDATE",
                "CREATEDDATE", "SENT_DATE", "ACTION_DATE", "REPORTEDTIME", "SCHEDULEDSTARTTIME",
                "SCHEDULEDENDTIME", "ACTUALSTARTTIME", "ACTUALENDTIME", "DATE_FROM", "DATE_TO", "TASKDATE",
                "COMPLETEDTIME", "RESOLVEDTIME"};
        // The list is scanned with exact equality. For example, "CREATEDTIME" matches and returns
        // true, while "TITLE" falls through and returns false.
        for (int i = 0; i < dateColumns.length; i++) {
            if (dateColumns[i].equals(columnName))
                return true;
        }
        return false;
    }
}
