package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookup helpers that build Hashtable-based name definitions for statuses,
 * templates, levels, categories, items and related entities, with caching and
 * deleted-record handling, plus a helper that reports why a request could not
 * be closed.
 */
public class WorkOrderUtil {
     private static  DBUtilities dbUtils = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    @Deprecated
    public Hashtable statusDefinition(Long statusID,boolean selectAll) throws Exception
    {        
        // The status table is rebuilt on every call from the cached DataObject. Renaming its
        // values below therefore never touches the shared cache entry.
        Hashtable hash=getStatusID_NameHash(selectAll);
        if(hash != null && hash.size() > 0){
            Enumeration statusEnum = hash.keys();
            while (statusEnum.hasMoreElements()) {
                Object key = statusEnum.nextElement();
                String val = (String) hash.get(key);
                // This converts the stored name "Onhold" to the display form "On Hold". The
                // rewritten value no longer equals "Onhold", so an entry is never rewritten twice.
                if (val != null && val.equals("Onhold")) {
                    hash.remove(key);
                    hash.put(key, "On Hold");
                }
            }
        }
        if(statusID != null && hash.get(statusID) == null)
        {
            hash = getDeletedDefinition(hash,"StatusDefinition","STATUSID","STATUSNAME", statusID);
        }
        logger.log(Level.FINE," StatusDefinition : "+hash);
        return hash;
    }

    @Deprecated
    public Hashtable getStatusID_NameHash(boolean selectAll) throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("StatusDefinition");
        // The key suffix "_true" or "_false" keeps the with-deleted and without-deleted row sets
        // apart. The table list lets the cache drop both when StatusDefinition changes.
        DataObject dataObject = (DataObject)SDCacheUtil.getFromCache("STATUS_DEFINITION", "_" + selectAll, tableNames, true);
        if(dataObject == null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
            sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
            sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            if(!selectAll)
            {
                sql.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            SDCacheUtil.addToCache("STATUS_DEFINITION", "_" + selectAll, dataObject, tableNames);
        }
        Iterator iter = dataObject.getRows("StatusDefinition");        
        return getStatusHash(iter);
    }
    protected Hashtable getStatusHash(Iterator iter) throws Exception{
        Hashtable hash = new Hashtable();
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                // Hashtable rejects null keys and values, so a row with a null STATUSID or
                // STATUSNAME throws here. With duplicate ids, the last row wins.
                hash.put(row.get("STATUSID"),row.get("STATUSNAME"));
            }
        return hash;
    }
    /**
     * Returns a copy of delHash, so the cached table passed in is never changed. The copy gains
     * one entry only when a row with this id exists and is marked ISDELETED. An id that is simply
     * missing, or only excluded by another filter such as INACTIVE, comes back unchanged.
     */
    public Hashtable getDeletedDefinition(Hashtable delHash,String tableName,String columnID,String columnName,Long idValue) throws Exception
    {
        Hashtable ht=(Hashtable)(delHash.clone());
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnID));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        Criteria c1 = new Criteria(Column.getColumn(tableName, "ISDELETED"),Boolean.TRUE,0);
        c1=c1.and(new Criteria(Column.getColumn(tableName, columnID),idValue,0));
        sql.setCriteria(c1);
        DataObject dataObject=DataAccessUtil.getInstance().get(sql);
        if(!dataObject.isEmpty() && dataObject.containsTable(tableName))
        {
            Row row=dataObject.getFirstRow(tableName);
            ht.put(row.get(columnID),row.get(columnName));
        }
        return ht;
    }
    
    public void requestNotCompleted(String requestID, HttpServletRequest request, ServiceDeskException updateExp) throws Exception {
        SDResourceBundle bnd = null;
        boolean statusUpdationFailed = true;
        bnd = new SDResourceBundle(request);
        logger.log(Level.SEVERE, "update of workorder {0}failed. {1}", new Object[]{requestID, updateExp.getMessage()});
        int errCode = updateExp.getErrorCode();
        // Only error code 20210 produces a user-facing message. Every other failure is just
        // logged.
        if (20210 == errCode) {
            ResultObject resultObj = updateExp.getResultObj();
            // For code 20210 the result object must carry MANDATORY_CLOSE_FIELDS; a missing list
            // throws at toArray.
            ArrayList manCloseFields = (ArrayList) resultObj.getAttribute("MANDATORY_CLOSE_FIELDS");
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");//workorder close fields failure message
            // Each field name is swapped for its localized label and joined with ", " after the
            // failure prefix. For example, ["mode", "priority"] becomes prefix + "<mode label>,
            // <priority label>". A name not listed here is appended as it stands, and an empty
            // list leaves only the prefix.
            Object[] t = manCloseFields.toArray();
            for (int j = 0; j < t.length; j++) {
                // The elements are compared as strings, so each one must be a String for the later
                // equals checks to match.
                if (t[j].toString().equals("mode")) {
                    t[j] = bnd.getString("sdp.requests.common.mode");
                } else if (t[j].equals("level")) {
                    t[j] = bnd.getString("sdp.requests.common.level");
                } else if (t[j].equals("technician")) {
                    t[j] = bnd.getString("sdp.requests.common.technician");
                } else if (t[j].equals("group")) {
                    t[j] = bnd.getString("sdp.requests.common.queue");
                } else if (t[j].equals("category")) {
                    t[j] = bnd.getString("sdp.requests.common.category");
                } else if (t[j].equals("subcategory")) {
                    t[j] = bnd.getString("sdp.common.subcategory");
                } else if (t[j].equals("item")) {
                    t[j] = bnd.getString("sdp.common.item");
                } else if (t[j].equals("priority")) {
                    t[j] = bnd.getString("sdp.requests.common.priority");
                } else if (t[j].equals("description")) {
                    t[j] = bnd.getString("sdp.requests.common.desc");
                } else if (t[j].equals("resolution")) {
                    t[j] = bnd.getString("sdp.requests.viewrequest.resolution");
                } else if (t[j].equals("timespent")) {
                    t[j] = bnd.getString("sdp.requests.viewrequest.timespent");
                } else if (t[j].equals("urgency")) {
                    t[j] = bnd.getString("sdp.itil.common.urgency");
                } else if (t[j].equals("impact")) {
                    t[j] = bnd.getString("sdp.problem.impact");
                } else if (t[j].equals("requestType")) {
                    t[j] = bnd.getString("sdp.requests.common.requesttype");
                } else if (t[j].equals("CloseComment")) {
                    t[j] = bnd.getString("sdp.problem.impact");
                } else if (t[j].equals("tasks")) {
                    t[j] = bnd.getString("sdp.admin.task.title");
                }
                message += t[j].toString(); 
                if (j < t.length - 1) {
                    message += ", ";
                }
            }
            HdServiceDeskUtil.addWarningMessageToSession(request, message);
        }
    }
       /**
     * Template Name/Template ID
     *
     * @return Hashtable
     * @throws Exception If Any
     */
  public Hashtable replyTemplateDefinition() throws Exception
    {
    		String tablename = "ReplyTemplate";
		Table.getTable(tablename);
		// This is cached under a fixed key, so every caller shares one table. It is rebuilt on a
		// miss and dropped with ReplyTemplate changes.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("REPLYTEMPLATE_");
		if(hash == null)
		{
			// INACTIVE is compared with the string "false" here, while the other lookups pass a
			// boolean.
			Criteria c =new  Criteria(Column.getColumn(tablename, "INACTIVE"), "false", 0);
			hash = dbUtils.getKeyValueListAsHashtable(tablename, c, "TEMPLATEID", "TEMPLATENAME");
			List tableNames = new ArrayList();
    		tableNames.add(tablename);
    		CacheManager.getCacheRepository().addToCache("REPLYTEMPLATE_",hash,tableNames);
			logger.log(Level.FINE," replyTemplateDefinition : "+hash);
		}
        return hash;
    }
    public Hashtable templateDefinition() throws Exception
    {
        return templateDefinition(null);
    }   
    public Hashtable templateDefinition(Long tmplId) throws Exception
    {
        // Catalog templates get an empty table, and none of the other lookups below run for them.
        if(tmplId != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(tmplId)) {
            return new Hashtable();
        }
        Hashtable hash = new Hashtable();
        // This table is built fresh on every call and is not cached, unlike the other template
        // lookups.
        JSONObject userTemplates = ServiceCatalogUtil.getInstance().getUserServiceTemplates("incident");
        if(userTemplates.length() > 0) {
            // Once the response is non-empty, it must hold "service_categories" and each entry
            // must hold "request_templates"; otherwise getJSONArray throws.
            JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
            for(int i = 0;i < servicesArray.length();i++) {
                JSONObject serviceJSON = servicesArray.getJSONObject(i);
                JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                for(int j = 0;j < templatesArray.length();j++){
                    JSONObject templateJSON = templatesArray.getJSONObject(j);
                    // "Default Request" is left out of the name table. A template id listed under
                    // several service categories keeps the last name seen.
                    if(!"Default Request".equals(templateJSON.get("name"))){
                        hash.put(templateJSON.get("id"), templateJSON.get("name"));
                    }
                    
                }
            }
        }
          HdServiceDeskUtil.getInstance().getSortedHash(hash);
        if(tmplId != null && hash.get(tmplId) == null)
        {
            // The fallback for a deleted id reads RequestTemplate_List, not the service catalog
            // response that built the table.
            hash = getDeletedDefinition(hash,"RequestTemplate_List","TEMPLATEID","TEMPLATENAME", tmplId);
        }
        logger.log(Level.FINE," templatedefinition : "+hash);        
        return hash;
    }
    public Hashtable resolutionTemplateDefinition() throws Exception {
        // The cached table is returned as is, so callers share one instance and must not modify
        // it.
        Hashtable hash= (Hashtable) CacheManager.getCacheRepository().getFromCache("ResolutionTemplate");
        if(hash == null){
            Criteria cr=new Criteria(Column.getColumn("ResolutionTemplate", "INACTIVE"),false,0);
            hash=dbUtils.getKeyValueListAsHashtable("ResolutionTemplate", cr, "TEMPLATEID", "TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(hash);
            List tableNames = new ArrayList();
            tableNames.add("ResolutionTemplate");
            CacheManager.getCacheRepository().addToCache("ResolutionTemplate", hash,tableNames);
            logger.log(Level.FINE," Resolutiontemplate Definition : "+hash);
        }
        return hash;
    }   
    public Hashtable levelDefinition() throws Exception
    {
     return levelDefinition(null);
    }    
    public Hashtable levelDefinition(Long levelID) throws Exception
    {
     return levelDefinition(levelID,false);
    }
    public Hashtable levelDefinition(Long levelID,Boolean inActive) throws Exception
    {        
        List tableNames = new ArrayList();
        tableNames.add("LevelDefinition");
        // The inActive flag is part of the cache key, so the filtered (false) and unfiltered
        // (true) name sets are cached separately. A null inActive throws when unboxed on a cache
        // miss.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES_"+inActive, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
            if (!inActive) {
                sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition", "ISDELETED"), Boolean.FALSE, 0));
                sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("LevelDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("LEVELID"), row.get("LEVELNAME"));
            }
            CacheManager.getCacheRepository().addToCache("LEVEL_NAMES_" + inActive, hash, tableNames);
        }
        // The cached table itself is returned when the id is present or null. Only the deleted-id
        // path hands back a private copy, so callers must not modify the result.
        if (levelID != null && hash.get(levelID) == null) {
            hash = getDeletedDefinition(hash, "LevelDefinition", "LEVELID", "LEVELNAME",levelID);
            }
            logger.log(Level.FINE, " LevelDefinition : " + hash);
            return hash;
    }
    public Hashtable categoryDefinition() throws Exception
    {
      return categoryDefinition(null);    
    }    
    public Hashtable categoryDefinition(Long catID) throws Exception
    {
      return categoryDefinition(catID, false);
    }
    public Hashtable categoryDefinition(Long catID, boolean selectAll) throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        // The selectAll flag is in the key: true caches deleted categories as well, and false
        // caches only non-deleted ones.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("CATEGORY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
                }
            CacheManager.getCacheRepository().addToCache("CATEGORY_NAMES_" + selectAll, hash, tableNames);
            }
        // This adds a deleted category only to the copy returned for this call. The cached table
        // keeps listing only what the query selected.
        if (catID != null && hash.get(catID) == null) {
            hash = getDeletedDefinition(hash, "CategoryDefinition", "CATEGORYID"
                , "CATEGORYNAME", catID);
            }
            logger.log(Level.FINE, " CategoryDefinition : " + hash);
            return hash;
    }
     public Hashtable taskTemplateDefinition() throws Exception {
        Hashtable hash=(Hashtable)CacheManager.getCacheRepository().getFromCache("TaskTemplateDetails");
        if(hash == null){
        // Only active templates whose ENTITY is "general" are listed.
        Criteria cr=new Criteria(Column.getColumn("TaskTemplateDetails", "INACTIVE"),false,0);
        cr=cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"),
        "general", 0));
        hash=dbUtils.getKeyValueListAsHashtable("TaskTemplateDetails", cr, "TEMPLATEID", "TEMPLATENAME");
        HdServiceDeskUtil.getInstance().getSortedHash(hash);
        List tableNames = new ArrayList();
        tableNames.add("TaskTemplateDetails");
        CacheManager.getCacheRepository().addToCache("TaskTemplateDetails", hash,tableNames);
        logger.log(Level.FINE," Tasktemplate Definition : "+hash);
        }
        return hash;
    }        
    public Hashtable subCategoryDefinition() throws Exception
    {
      return subCategoryDefinition(null);
    }    

    public Hashtable subCategoryDefinition(Long subCatID) throws Exception
    {
      return subCategoryDefinition(subCatID, false);
    }
    public Hashtable subCategoryDefinition(Long subCatID, boolean selectAll) throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("SubCategoryDefinition");
        // Sub-categories are stored under their NAME column, not a *NAME-suffixed one like the
        // other definitions.
        Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
        // A deleted sub-category is added only to the returned copy when it is missing from the
        // selected set.
        if (subCatID != null && hash.get(subCatID) == null) {
            hash = getDeletedDefinition(hash, "SubCategoryDefinition", "SUBCATEGORYID","NAME", subCatID);
        }
        logger.log(Level.FINE, " SubCategoryDefinition : " + hash);
        return hash;
    }
    public Hashtable itemDefinition() throws Exception
    {
      return itemDefinition(null);
    }
    public Hashtable itemDefinition(Long itemID) throws Exception
    {
      return itemDefinition(itemID, false);
    }
    public Hashtable itemDefinition(Long itemID, boolean selectAll) throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("ItemDefinition");
        // The key "ITEM_CATEGORY_NAMES_" + flag is distinct from the unsuffixed key used by
        // popupItemDefinition. The two item tables therefore never overwrite each other.
        Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("ITEMID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
        // A deleted item is added only to the returned copy when it is missing from the selected
        // set.
        if (itemID != null && hash.get(itemID) == null) {
            hash = getDeletedDefinition(hash, "ItemDefinition", "ITEMID","NAME", itemID);
        }                
        logger.log(Level.FINE, " ItemCategoryDefinition : " + hash);
        return hash;
    }
   
    public Hashtable popupItemDefinition() throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("ItemDefinition");
        // This is cached without a flag suffix; it always holds non-deleted items only and has no
        // deleted-id fallback.
        Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES" , tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));            
            sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));
            Join join=new Join("ItemDefinition","SubCategoryDefinition",new String[]{"SUBCATEGORYID"},new String[]{"SUBCATEGORYID"},2);
            Join join1=new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},2);
            sql.addJoin(join);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));            
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));            
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));            
                        
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");            
            dataObject.getRows("SubCategoryDefinition");            
            dataObject.getRows("CategoryDefinition");                        
            hash=new Hashtable();            
            while (iter.hasNext()) 
            {
                Row row = (Row) iter.next();
                // Each value reads "item>>subcategory>>category", for example
                // "Laptop>>Hardware>>Assets". The subcategory and category names are resolved from
                // the joined rows in the same DataObject.
                Object subCategoryid=row.get("SUBCATEGORYID");
                Criteria criteria1=new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"),subCategoryid,0);
                // getRow returning no row for this subcategory would throw here. The joined result
                // must hold the subcategory of every item row.
                String subCategory =(String) dataObject.getRow("SubCategoryDefinition",criteria1).get("NAME");
                Object Categoryid = dataObject.getRow("SubCategoryDefinition",criteria1).get("CATEGORYID");
                Criteria criteria2=new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"),Categoryid,0);
                // The category is looked up through the subcategory's CATEGORYID, not from the
                // item row.
                Object Category = dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");
                hash.put(row.get("ITEMID"), row.get("NAME")+">>"+subCategory+">>"+Category);                
            }            
            // This is invalidated only by ItemDefinition changes. Renaming a subcategory or
            // category leaves the combined strings as they were until the entry is dropped.
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES", hash, tableNames);
        }        
        logger.log(Level.FINE, " ItemCategoryDefinition : " + hash);
        return hash;
    }
}
