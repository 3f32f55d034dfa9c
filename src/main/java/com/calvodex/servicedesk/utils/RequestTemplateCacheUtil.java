/*
 * Serves request-template and service-catalog data through CacheUtil; each entry is loaded on a
 * miss and stored with the tables it depends on. templatesTable names the four template tables
 * behind the template, JSON and sort-order entries. userTemplateTables adds user, group and
 * technician tables for the per-user JSON, which is kept in an LRU cache. Several getters check
 * the cache again inside synchronized(this) so that concurrent misses on one instance load once,
 * and several keys pass through getModifiedKey, which a subclass chosen in getInstance can
 * override.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestTemplateCacheUtil {
    
    private static Logger logger = Logger.getLogger(RequestTemplateCacheUtil.class.getName());
    
    private static RequestTemplateCacheUtil requestTemplateCacheUtil = null;
    /**
     * Capacity 2 is only an initial size; the static block adds four names.
     */
    protected static ArrayList<String> templatesTable = new ArrayList(2);
    
    /**
     * Dependency tables for per-user template JSON: the four template tables plus seven user,
     * group and technician tables.
     */
    protected static ArrayList userTemplateTables = new ArrayList();

    static{
        templatesTable.add("RequestTemplate_List");
        templatesTable.add("ServiceDefinition");
        templatesTable.add("TemplateUGMapping");
        templatesTable.add("ServiceDefinitionSort");
        
        userTemplateTables.addAll(templatesTable);
        userTemplateTables.add("TemplateToGroupMapping");
        userTemplateTables.add("ServiceUserGroupMapping");
        userTemplateTables.add("Queue_Technician");
        userTemplateTables.add("UserGroups");
        userTemplateTables.add("UserDepartment");
        userTemplateTables.add("AaaUser");
        userTemplateTables.add("SDUser");
        
    }  
    
    /**
     * Synchronized so that only one instance is chosen: the class that getUtilClassInstance
     * returns for REQUESTTEMPLATECACHE_UTIL, or else this base class.
     */
    public static synchronized RequestTemplateCacheUtil getInstance() throws Exception
    {
        if(requestTemplateCacheUtil == null){
            requestTemplateCacheUtil = (RequestTemplateCacheUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUtilClassInstance("REQUESTTEMPLATECACHE_UTIL",null);
            if(requestTemplateCacheUtil == null){
                requestTemplateCacheUtil = new RequestTemplateCacheUtil();
            }
        }
        return requestTemplateCacheUtil;
    }
    /**
     * The additional fields of every table (their ColumnAliases rows), kept in the cache until
     * ColumnAliases is written.
     */
    public DataObject getAllUDFDOFromCache() throws Exception
    {
        List udfTables = Arrays.asList("ColumnAliases");
        DataObject udfDO = (DataObject) CacheUtil.getFromCache("ALL_UDF_DO", udfTables, false);
        if(udfDO == null){
            udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            CacheUtil.addToCache("ALL_UDF_DO", udfDO, udfTables);
        }
        return udfDO;
    }

    /**
     * Defaults to selecting all templates rather than only active ones.
     */
    public DataObject getAllTemplatesDOFromCache()
    {
        return getAllTemplatesDOFromCache(true);
    }
    /**
     * Returns null when loading fails: every exception, including a null selectAll during
     * unboxing, is caught and printed.
     */
    public DataObject getAllTemplatesDOFromCache(Boolean selectAll)
    {
        DataObject templatesDO = null;
        try{
        // selectAll picks between the ALL and ACTIVE keys, so the two result sets are cached
        // apart.
        String key = selectAll ? "ALL_TEMPLATES_DO":"ACTIVE_TEMPLATES_DO";
        if(ServiceDeskUtil.isMSPLicense())
        {
            key = getModifiedKey("ALL_TEMPLATES_DO");
        }
        templatesDO = (DataObject) CacheUtil.getFromCache( key, templatesTable, false);
        if(templatesDO == null){
            synchronized(this)
            {
                // Second lookup under the lock: a thread that waited finds the entry another
                // thread just stored and skips the query.
                templatesDO = (DataObject) CacheUtil.getFromCache( key, templatesTable, false);
                if(templatesDO == null){
                    SelectQuery sql = com.calvodex.servicedesk.utils.RequestTemplateQueryUtil.getInstance().getAllTemplatesDOSQL(selectAll);
                    templatesDO = DataAccessUtil.getInstance().get(sql);
                    CacheUtil.addToCache(key, templatesDO, templatesTable);
                }
            }
        }
        }catch(Exception ex){
          ex.printStackTrace();
        }
        return  templatesDO;
    }
    
    /**
     * 
     * Caching allTemplates JSON
     */
    public JSONObject getAllTemplatesJSON()
    {
        // The empty default is returned only if an exception comes before the cache lookup; after
        // a miss, a build that throws leaves null to return.
        JSONObject allTempJSON = new JSONObject();
        try
        {
            String key = getModifiedKey("ALL_TEMPLATES_JSON");
            allTempJSON = (JSONObject)CacheUtil.getFromCache( key, templatesTable, false);
            if(allTempJSON == null){
                synchronized(this)
                {
                    allTempJSON = (JSONObject)CacheUtil.getFromCache( key, templatesTable, false);
                    if(allTempJSON == null)
                    {
                        allTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON();
                        CacheUtil.addToCache(key, allTempJSON, templatesTable);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return allTempJSON;
    }
    /**
     * 
     * Function to get userTemplates
     * @param userId
     * @return templates JSON for the user
     */
    public JSONObject getUserTemplatesJSON(Long userId)
    {
        // Users without the CreateRequests role get an empty JSON object; for others, a build that
        // throws after a miss returns null.
        JSONObject userTempJSON = new JSONObject();
        try
        {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userId))
            {
                String key = getModifiedKey("TEMPLATES_FOR_USER");
                // Per-user entries are looked up by both the key and userId, and are stored tied
                // to userTemplateTables; unlike the shared entries, a miss here is built without
                // taking a lock.
                userTempJSON = (JSONObject)com.adventnet.servicedesk.util.SDCacheUtil.getFromLRUCache(key, userId);
                if(userTempJSON == null)
                {
                    userTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON(userId);
                    com.adventnet.servicedesk.util.SDCacheUtil.addToLRUCache(key, userId, userTempJSON, userTemplateTables);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return userTempJSON;
    }
    /**
     * The service templates' SLA associations (SC_TemplateSLAAssociation) with the user groups each
     * applies to (SC_TemplateSLAAssn_UG).
     */
    public SelectQuery getServiceTemplateSLAAssociationsSQL() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
        // The left join keeps associations that have no user-group rows.
        query.addJoin(new Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssn_UG", new String[] {"ID"}, new String[] {"ASSOCIATIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssn_UG", "*"));
        return query;
    }

    /**
     * The service templates' SLA associations of getServiceTemplateSLAAssociationsSQL, kept in the
     * cache until one of the tables it reads is written.
     */
    public DataObject getServiceTemplateSLAAssociationsDO() throws Exception
    {
        String key = getModifiedKey("SERVICE_TEMPLATE_SLA_ASSOCIATIONS");
        SelectQuery sql = getServiceTemplateSLAAssociationsSQL();
        List<String> tables = new ArrayList<String>();
        // The dependency list comes from the query's own tables, so it follows any change to the
        // joins.
        for (Table table : sql.getTableList()) {
            tables.add(table.getTableName());
        }
        DataObject associations = (DataObject) CacheUtil.getFromCache(key, tables, false);
        if (associations == null) {
            associations = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache(key, associations, tables);
        }
        return associations;
    }

    /**
     * The service templates' user groups (ServiceUserGroupMapping), kept in the cache until the
     * table is written.
     */
    public DataObject getServiceUserGroupsCache() throws Exception
    {
        String key = getModifiedKey("SERVICE_USERGROUP_MAPPING");
        List<String> tables = new ArrayList<String>();
        tables.add("ServiceUserGroupMapping");
        DataObject mappings = (DataObject) CacheUtil.getFromCache(key, tables, false);
        if (mappings == null) {
            mappings = DataAccessUtil.getInstance().get("ServiceUserGroupMapping", (com.adventnet.ds.query.Criteria) null);
            CacheUtil.addToCache(key, mappings, tables);
        }
        return mappings;
    }

    /**
     * Returns key unchanged here; an override changes the keys of each caller that passes through
     * it.
     */
    public String getModifiedKey(String key){
        return key;
    }
    
     /**
     * 
     * Function to get Template Ordering DO
     * @return DataObject
     */
    public DataObject getServiceCategoriesReorderDO()
    {
        DataObject sortRowsDO = null;
        try
        {
            String key = "SORTED_SERVICE_CATEGORY_DO";
            sortRowsDO = (DataObject) CacheUtil.getFromCache( key, templatesTable, false);
            // Every call takes the lock and reads the cache again, so calls to this getter run one
            // at a time per instance.
            synchronized(this)
            {
                sortRowsDO = (DataObject) CacheUtil.getFromCache( key, templatesTable, false);
                if(sortRowsDO == null)
                {   
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinitionSort"));
                    sql.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
                    // Rows come back in ascending SORTINDEX order.
                    sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), Boolean.TRUE));
                    sortRowsDO = ResourcesUtil.getInstance().get(sql);
                    CacheUtil.addToCache(key, sortRowsDO, templatesTable);
                }
            } 
        }
         catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return sortRowsDO;
    }

    /**
     * The additional field's table and column (table_name, column_name), from its ColumnAliases row.
     */
    public JSONObject getUDFDetails(Long udfId) throws Exception
    {
        // With no ColumnAliases row for udfId, row is null and the next lines throw
        // NullPointerException.
        com.adventnet.persistence.Row row = getAllUDFDOFromCache().getRow("ColumnAliases", new com.adventnet.ds.query.Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfId, QueryConstants.EQUAL));
        JSONObject details = new JSONObject();
        details.put("table_name", row.get("TABLENAME"));
        details.put("column_name", row.get("COLUMNNAME"));
        return details;
    }
}
