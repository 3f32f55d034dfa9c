/*
 * Reads priority records from PriorityDefinition for detail maps, name-to-ID lookup and API JSON.
 * One query builder serves every read: it takes an optional filter and an optional sort. Two
 * deprecated methods wrap the rows in maps that carry an OPERATIONSTATUS. The main path is
 * getPriorityDefinition, which caches a map of ID to [name, color] under one name for all
 * priorities and another for active ones. It hands callers a shallow copy.
 * getActivePriorityDefinition, getPriorityId and getTrimmedPriorityForAPI all read from that copy,
 * so they depend on its list order of name then color.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityUtil {

    /**
     * The shared instance, created by the first getInstance call.
     */
    private static PriorityUtil priorityUtil = null;
    private static final Logger LOGGER = Logger.getLogger(PriorityUtil.class.getName());
    
    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized PriorityUtil getInstance() {
        if (priorityUtil == null) {
            priorityUtil = new PriorityUtil();
        }
        return priorityUtil;
    }
    
    /**
     * Always throws, so clone yields no copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /**
     * Selects every column of PriorityDefinition and applies the criteria and sort only when they
     * are non-null. Passing both as null returns all rows with no ordering set.
     */
    private DataObject getPriorityDO(Criteria filterCr, SortColumn sortCln) throws Exception {
        SelectQueryImpl sql = null;
        sql = new SelectQueryImpl(Table.getTable("PriorityDefinition"));
        sql.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));

        if (filterCr != null) {
            sql.setCriteria(filterCr);
        }

        if (sortCln != null) {
            sql.addSortColumn(sortCln);
        }
        
        return DataAccessUtil.getInstance().get(sql);
    }
    
    /**
     * Returns null when priorityID is null. Otherwise status and message come first, then, if a
     * row matches, its ID, name, deleted flag and description under its PRIORITYID value.
     */
    @Deprecated
    public LinkedHashMap getPriorityDetails(Long priorityID) throws Exception {
        LinkedHashMap hashOutput = null;

        if (priorityID != null) {
            hashOutput = new LinkedHashMap();
            Criteria cr = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"), priorityID, QueryConstants.EQUAL);
            DataObject priorityDO = getPriorityDO(cr, null);

            if (priorityDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the PriorityID: {0}", priorityID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", ("No detail is available for PriorityID: " + priorityID));
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", ("Details fetched successfully for PriorityID: " + priorityID));

                if (priorityDO.containsTable("PriorityDefinition")) {

                    LinkedHashMap hashRow;
                    Row row;
                    hashRow = new LinkedHashMap();
                    row = priorityDO.getRow("PriorityDefinition");
                    hashRow.put("ID", row.get("PRIORITYID"));
                    hashRow.put("NAME", row.get("PRIORITYNAME"));
                    hashRow.put("ISDELETED", row.get("ISDELETED"));
                    hashRow.put("DESCRIPTION", row.get("PRIORITYDESCRIPTION"));

                    hashOutput.put(row.get("PRIORITYID"), hashRow);
                }
            }
        }
        LOGGER.log(Level.FINE, "Status detail of the PriorityID: {0} is as follows {1}", new Object[]{priorityID, hashOutput});
        return hashOutput;
    }
    
    /**
     * Lists every priority, deleted ones included, sorted on PRIORITYNAME. Unlike the single-ID
     * form, each entry carries COLOR instead of DESCRIPTION.
     */
    @Deprecated
    public LinkedHashMap getPriorityDetails() throws Exception {
        LOGGER.entering(this.getClass().getName(), "getPriorityDetails");
        LinkedHashMap hashOutput = new LinkedHashMap();
        LinkedHashMap hashRow;
        Row row;
        Iterator itr;

        SortColumn sortCln = new SortColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), true);
        DataObject priorityDO = getPriorityDO(null, sortCln);

        if (priorityDO.isEmpty()) {
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No detail is available for Priority.");
        } else {
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Priority details fetched successfully");
            itr = priorityDO.getRows("PriorityDefinition");

            while (itr.hasNext()) {
                hashRow = new LinkedHashMap();
                row = (Row) itr.next();
                hashRow.put("ID", row.get("PRIORITYID"));
                hashRow.put("NAME", row.get("PRIORITYNAME"));
                hashRow.put("ISDELETED", row.get("ISDELETED"));
                hashRow.put("COLOR", row.get("PRIORITYCOLOR"));

                hashOutput.put(row.get("PRIORITYID"), hashRow);
            }
        }
        LOGGER.exiting(this.getClass().getName(), "getPriorityDetails", hashOutput);
        LOGGER.log(Level.INFO, "Priority detail is as follows: {0}", hashOutput);
        return hashOutput;
    }
    
    /**
     * Starts from the active map and, when priorityId is given but missing from it, copies that
     * entry from the full map. Example: active {1,2} with deleted priority 5 gives {1,2,5}, while
     * an unknown 9 leaves {1,2}. Adding to the map does not touch the cache because
     * getPriorityDefinition returns a copy.
     */
    public HashMap<Long, ArrayList<Object>> getActivePriorityDefinition(Long priorityId) throws Exception {
        HashMap<Long, ArrayList<Object>> activePriorities = getPriorityDefinition(false);
        if (priorityId != null && !activePriorities.containsKey(priorityId)) {
            HashMap<Long, ArrayList<Object>> allPriorities = getPriorityDefinition(true);
            if (allPriorities.containsKey(priorityId)) {
                activePriorities.put(priorityId, allPriorities.get(priorityId));
            }
        }
        return activePriorities;
    }
    
    public HashMap<Long, ArrayList<Object>> getPriorityDefinition(boolean selectAll) throws Exception {
        List<String> tableNames = new ArrayList<>();
        tableNames.add("PriorityDefinition");
        // The full and active sets use separate cache names, so the two flags never share a map.
        String cacheName = selectAll ? "ALL_PRIORITIES" : "ACTIVE_PRIORITIES";
        HashMap<Long, ArrayList<Object>> priorities = (HashMap)CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, true);
        // On a cache miss, builds the map from the table and stores it under cacheName with the
        // table list.
        if (priorities == null) {
            Criteria cr = null;
            if (selectAll == false) {
                // Active means ISDELETED equals false; selectAll leaves the criteria null, so
                // every row is read.
                cr = new Criteria(Column.getColumn("PriorityDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            }
            DataObject priorityDO = getPriorityDO(cr, null);
            Iterator itr = priorityDO.getRows("PriorityDefinition");
            priorities = new HashMap<>();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long priorityId = (Long)row.get("PRIORITYID");
                // Index 0 holds the name and index 1 the color. getPriorityId and
                // getTrimmedPriorityForAPI read these positions.
                ArrayList<Object> priorityDetails = new ArrayList<>();
                priorityDetails.add(row.get("PRIORITYNAME"));
                priorityDetails.add(row.get("PRIORITYCOLOR"));
                priorities.put(priorityId, priorityDetails);
            }
            CacheManager.getCacheRepository().addToCache(cacheName, priorities, tableNames);
        }
        // A shallow clone: callers may add or remove keys without changing the cached map, but the
        // inner lists are still shared with the cache.
        return (HashMap<Long, ArrayList<Object>>) priorities.clone();
    }
    
    /**
     * Compares names case-insensitively over the active priorities plus currentPriorityId's entry.
     * It returns the first match in HashMap iteration order, or null when nothing matches, which
     * includes a null priorityName.
     */
    public Long getPriorityId(String priorityName, Long currentPriorityId) throws Exception {
        HashMap<Long, ArrayList<Object>> priorities = getActivePriorityDefinition(currentPriorityId);
        for (Map.Entry<Long, ArrayList<Object>> entry : priorities.entrySet()) {
            ArrayList<Object> priorityDetail = entry.getValue();
            String name = (String) priorityDetail.get(0);
            if (name.equalsIgnoreCase(priorityName)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Returns null when priorityId is null or not in the chosen set. Unlike the level and mode
     * JSON, id stays a Long. A null or empty color becomes JSONObject.NULL, so color "" gives
     * {"id":3,"name":...,"color":null}.
     */
    public JSONObject getTrimmedPriorityForAPI(Long priorityId, Boolean selectAll) throws Exception {
        JSONObject priorityJSON = null;
        if (priorityId != null) {
            HashMap<Long, ArrayList<Object>> priorities = getPriorityDefinition(selectAll);
            if (priorities.containsKey(priorityId)) {
                ArrayList<Object> list = priorities.get(priorityId);
                Object color = list.get(1);
                priorityJSON = new JSONObject().put("id", priorityId).put("name", list.get(0)).put("color", (color != null && !"".equals(color)) ? color : JSONObject.NULL);
            }
        }
        return priorityJSON;
    }
}
