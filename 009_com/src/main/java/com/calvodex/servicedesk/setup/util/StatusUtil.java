/*
 * Reads status definitions from the StatusDefinition table and reshapes them for callers as raw
 * DataObjects, API result maps, ID lists, name lookups and small JSON objects. Most reads go
 * through getStatusDO, which builds one select over every column with an optional filter and sort.
 * getStatusDefinition keeps two cached maps of ID to [name, color]: one holds all statuses and the
 * other holds only statuses that are not deleted. getActiveStatusDefinition, getStatusID and
 * getTrimmedStatusForAPI build on those maps. The detail methods return a LinkedHashMap that holds
 * OPERATIONSTATUS and MESSAGE string keys next to entries keyed by the status ID itself.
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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StatusUtil {

    /**
     * Shared instance, created lazily by getInstance and null until the first call.
     */
    private static StatusUtil statusUtil = null;

    private static final Logger LOGGER = Logger.getLogger(StatusUtil.class.getName());

    /**
     * Get instance of StatusUtil
     *
     * @return StatusUtil
     */
    public static synchronized StatusUtil getInstance() {
        // The method is synchronized, so two threads racing on the first call still see a single
        // instance.
        if (statusUtil == null) {
            statusUtil = new StatusUtil();
        }
        return statusUtil;
    }

    /**
     * Prevent Cloning of this singleton class
     *
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning would yield a second instance, so it is always refused.
        throw new CloneNotSupportedException();
    }

    /**
     * Builds and runs a select of every StatusDefinition column. A null filter returns every row,
     * deleted ones included, and a null sort leaves row order to the data layer.
     */
    public DataObject getStatusDO(Criteria filterCr, SortColumn sortCln) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
        if (filterCr != null) {
            sql.setCriteria(filterCr);
        }
        if (sortCln != null) {
            sql.addSortColumn(sortCln);
        }
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);
        return statusDO;
    }

    /**
     * Get the Status details for the given Status ID
     *
     * @param statusID
     * @return LinkedHashMap -> statusDetails[OPERATIONSTATUS,
     * MESSAGE,StatusID{ID,NAME,DESCRIPTION,ISPENDING,STOPCLOCK,ISDELETED}]
     * @throws SDPAPIException
     * @throws Exception
     */
    public LinkedHashMap getStatusDetails(Long statusID) throws SDPAPIException, Exception {
        // Stays null when statusID is null, so callers get null rather than a Failure map in that
        // case.
        LinkedHashMap hashOutput = null;
        if (statusID != null) {
            hashOutput = new LinkedHashMap();
            // The filter is equality on STATUSID, and getRow below reads the first
            // StatusDefinition row returned.
            Criteria cr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL);
            DataObject statusDO = getStatusDO(cr, null);

            // A missing ID is reported in the map, not by an exception, and the result then holds
            // only OPERATIONSTATUS and MESSAGE.
            if (statusDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the StatusID: {0}", statusID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for StatusID: " + statusID);
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for StatusID: " + statusID);
                if (statusDO.containsTable("StatusDefinition")) {
                    Row statusRow = statusDO.getRow("StatusDefinition");
                    LinkedHashMap hashRow = new LinkedHashMap();
                    hashRow.put("ID", statusRow.get("STATUSID"));
                    hashRow.put("NAME", statusRow.get("STATUSNAME"));
                    hashRow.put("DESCRIPTION", statusRow.get("STATUSDESCRIPTION"));
                    hashRow.put("ISPENDING", statusRow.get("ISPENDING"));
                    hashRow.put("STOPCLOCK", statusRow.get("STATUSSTOPCLOCK"));
                    hashRow.put("ISDELETED", statusRow.get("ISDELETED"));
                    // The detail map is keyed by the ID value itself, so for status 5 the result
                    // is {OPERATIONSTATUS=Success, MESSAGE=..., 5={ID=5, NAME=..., ...}}.
                    hashOutput.put(statusRow.get("STATUSID"), hashRow);
                }
            }
        }
        LOGGER.log(Level.FINE, "Status detail of the StatusID:{0} is as follows {1}", new Object[]{statusID, hashOutput});
        return hashOutput;
    }

    /**
     * Get all Status IDs which are in Completed category
     *
     * @return
     * @throws Exception
     */
    public ArrayList getCompletedStatusIDs() throws Exception {
        ArrayList completedStatusIDs = new ArrayList();
        try {
            // Reads the status DataObject from HdServiceDeskUtil rather than querying here, then
            // filters it in memory.
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            // ISPENDING false marks a status as completed, and the collected IDs keep the row
            // order of that DataObject.
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, QueryConstants.EQUAL);
            Iterator itr = stDO.getRows("StatusDefinition", statusCr);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                completedStatusIDs.add(row.get("STATUSID"));
            }
            LOGGER.log(Level.FINE, "Completed Status IDs are : {0}", completedStatusIDs.toString());
        } catch (Exception ex) {
            // The log shows the IDs gathered before the failure, and the exception is rethrown
            // unchanged so callers still see it.
            LOGGER.log(Level.INFO, "Error while getting completed status IDs : " + completedStatusIDs);
            ex.printStackTrace();
            throw ex;
        }
        return completedStatusIDs;
    }

    /**
     * Get the Status details of all Statuses
     *
     * @return LinkedHashMap -> statusDetails[OPERATIONSTATUS,
     * MESSAGE,StatusID{ID,NAME,ISDELETED}]
     * @throws SDPAPIException
     * @throws Exception
     */
    public LinkedHashMap getStatusDetails() throws SDPAPIException, Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        // Sorted by STATUSNAME, and the LinkedHashMap keeps that order for the per-status entries.
        SortColumn sortCln = new SortColumn(Column.getColumn("StatusDefinition", "STATUSNAME"), true);
        // There is no filter, so deleted statuses are listed too and ISDELETED lets callers tell
        // them apart.
        DataObject statusDO = getStatusDO(null, sortCln);
        if (statusDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No entry is available for the Status");
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No detail is available for Status");
        } else {
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Status details fetched successfully.");
            Iterator itr = statusDO.getRows("StatusDefinition");
            while (itr.hasNext()) {
                LinkedHashMap hashRow = new LinkedHashMap();
                Row row = (Row) itr.next();
                hashRow.put("ID", row.get("STATUSID"));
                hashRow.put("NAME", row.get("STATUSNAME"));
                hashRow.put("ISDELETED", row.get("ISDELETED"));
                hashOutput.put(row.get("STATUSID"), hashRow);
            }
        }
        LOGGER.log(Level.FINE, "Status detail of all Status is as follows {0}", hashOutput);
        return hashOutput;
    }

    public HashMap<Long, ArrayList<Object>> getActiveStatusDefinition(Long statusId) throws Exception {
        // The active map is a copy made by getStatusDefinition, so adding to it below leaves the
        // cache untouched.
        HashMap<Long, ArrayList<Object>> activeStatuses = getStatusDefinition(false);
        // A current status that has since been deleted is missing from the active map, so it is
        // added back from the full map and a record still shows its own status. An ID unknown to
        // both maps is ignored.
        if (statusId != null && !activeStatuses.containsKey(statusId)) {
            HashMap<Long, ArrayList<Object>> allStatuses = getStatusDefinition(true);
            if (allStatuses.containsKey(statusId)) {
                activeStatuses.put(statusId, allStatuses.get(statusId));
            }
        }
        return activeStatuses;
    }

    public HashMap<Long, ArrayList<Object>> getStatusDefinition(boolean selectAll) throws Exception {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("StatusDefinition");
        // Each flag value has its own cache entry, tied to the StatusDefinition table.
        String cacheName = selectAll ? "ALL_STATUSES" : "ACTIVE_STATUSES";
        HashMap<Long, ArrayList<Object>> statuses = (HashMap<Long, ArrayList<Object>>) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, true);
        if (statuses == null) {
            Criteria cr = null;
            if (!selectAll) {
                // Active means ISDELETED is false, while the all-statuses map has no filter.
                cr = new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
            }
            DataObject statusDO = getStatusDO(cr, null);
            Iterator itr = statusDO.getRows("StatusDefinition");
            statuses = new HashMap<Long, ArrayList<Object>>();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long statusId = (Long) row.get("STATUSID");
                ArrayList<Object> statusDetails = new ArrayList<Object>();
                // The value list order is fixed: index 0 is the name and index 1 the color, and
                // getStatusID and getTrimmedStatusForAPI read them by position.
                statusDetails.add(row.get("STATUSNAME"));
                statusDetails.add(row.get("STATUSCOLOR"));
                statuses.put(statusId, statusDetails);
            }
            // Stored under the same name and table list used for the lookup above, so the next
            // call with this flag is served from the cache.
            CacheManager.getCacheRepository().addToCache(cacheName, statuses, tableNames);
        }
        // HashMap.clone is shallow, so callers may add or remove keys freely, but the value lists
        // are shared with the cached map and must not be changed.
        return (HashMap<Long, ArrayList<Object>>) statuses.clone();
    }

    /**
     * Returns the ID of the status whose name matches statusName ignoring case, searching the
     * active statuses plus currentStatusId when that one is deleted. With no match or a null name
     * it returns null. If two names differ only by case, HashMap iteration order decides which ID
     * is returned.
     */
    public Long getStatusID(String statusName, Long currentStatusId) throws Exception {
        HashMap<Long, ArrayList<Object>> statuses = getActiveStatusDefinition(currentStatusId);
        for (Map.Entry<Long, ArrayList<Object>> entry : statuses.entrySet()) {
            ArrayList<Object> statusDetail = entry.getValue();
            String name = (String) statusDetail.get(0);
            if (name.equalsIgnoreCase(statusName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns {id, name, color} for a known status, or null when statusId is null or absent from
     * the chosen map. A true selectAll reads the cache that includes deleted statuses.
     */
    public JSONObject getTrimmedStatusForAPI(Long statusId, Boolean selectAll) throws Exception {
        JSONObject statusJSON = null;
        if (statusId != null) {
            HashMap<Long, ArrayList<Object>> statuses = getStatusDefinition(selectAll);
            if (statuses.containsKey(statusId)) {
                ArrayList<Object> list = statuses.get(statusId);
                // A null or empty color becomes JSONObject.NULL, so a status stored with an empty
                // color yields a JSON null rather than an empty string.
                Object color = list.get(1);
                statusJSON = new JSONObject().put("id", statusId)
                        .put("name", list.get(0)).put("color", color != null && !"".equals(color) ? color : JSONObject.NULL);
            }
        }
        return statusJSON;
    }
}
