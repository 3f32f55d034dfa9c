/*
 * Reads urgency definitions from the UrgencyDefinition table and shapes them for callers as a raw
 * DataObject for one ID, result maps for one or all urgencies, an ID lookup by name and a small
 * JSON object. The two detail methods build a LinkedHashMap that holds OPERATIONSTATUS and MESSAGE
 * string keys next to entries keyed by the urgency ID. The name lookup and the JSON form go
 * through SDUtil.urgencyDefinition instead of querying the table here.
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
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Urgency Related Utilities
 *
 */
public class UrgencyUtil {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static UrgencyUtil urgencyUtil = null;

    private static final Logger LOGGER = Logger.getLogger(UrgencyUtil.class.getName());

    /**
     * Private Constructor for this singleton class
     */
    private UrgencyUtil() {
    }

    /**
     * Get instance of UrgencyUtil
     *
     * @return UrgencyUtil
     */
    public static synchronized UrgencyUtil getInstance() {
        // Synchronized so concurrent first calls still create one instance.
        if (urgencyUtil == null) {
            urgencyUtil = new UrgencyUtil();
        }
        return urgencyUtil;
    }

    /**
     * Prevent Cloning of this singleton class
     *
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so no second instance can exist.
        throw new CloneNotSupportedException();
    }

    /**
     * Get the Urgency data object for the Given Urgency ID
     *
     * @param urgencyID
     * @return urgencyDO
     * @throws Exception
     */
    public DataObject getUrgencyDO(Long urgencyID) throws Exception {
        // Logger.entering and exiting log at FINER, so these traces show only when that level is
        // enabled.
        LOGGER.entering(getClass().getName(), "getUrgencyDO", urgencyID);
        // The filter is equality on URGENCYID, and a null ID is not checked here, while
        // getUrgencyDetails guards against it.
        Criteria criteria = new Criteria(Column.getColumn("UrgencyDefinition", "URGENCYID"), urgencyID, QueryConstants.EQUAL);
        DataObject urgencyDO = DataAccessUtil.getInstance().get("UrgencyDefinition", criteria);
        LOGGER.exiting(getClass().getName(), "getUrgencyDO", urgencyDO);
        return urgencyDO;
    }

    /**
     * Get all urgency DataObject
     *
     * @return DataObject
     * @throws Exception
     */
    private DataObject getAllUrgencyDO() throws Exception {
        LOGGER.entering(getClass().getName(), "getAllUrgencyDO");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UrgencyDefinition"));
        // Only the ID, NAME and ISDELETED columns are selected, which is why the all-urgencies
        // result carries no DESCRIPTION.
        sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
        sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "ISDELETED"));
        // Rows come sorted by NAME with no ISDELETED filter, and the LinkedHashMap in
        // getUrgencyDetails keeps that order.
        sql.addSortColumn(new SortColumn(Column.getColumn("UrgencyDefinition", "NAME"), true));
        DataObject urgencyDO = DataAccessUtil.getInstance().get(sql);
        LOGGER.exiting(getClass().getName(), "getAllUrgencyDO", urgencyDO);
        return urgencyDO;
    }

    /**
     * Get the Urgency details for the given Urgency ID
     *
     * @param urgencyID
     * @return LinkedHashMap -> UrgencyDetails[OPERATIONSTATUS,MESSAGE,UrgencyID{ID,NAME,ISDELETED,DESCRIPTION}]
     * @throws SDPAPIException
     * @throws Exception
     */
    public LinkedHashMap getUrgencyDetails(Long urgencyID) throws SDPAPIException, Exception {
        // Stays null for a null ID, so callers get null rather than a Failure map.
        LinkedHashMap hashOutput = null;
        if (urgencyID != null) {
            hashOutput = new LinkedHashMap();
            DataObject urgencyDO = getUrgencyDO(urgencyID);
            // An unknown ID yields a map with only OPERATIONSTATUS Failure and MESSAGE, not an
            // exception.
            if (urgencyDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the UrgencyID: {0}", urgencyID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for UrgencyID: " + urgencyID);
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for LevelID: " + urgencyID);
                if (urgencyDO.containsTable("UrgencyDefinition")) {
                    // getRow reads the first UrgencyDefinition row of the result.
                    Row urgencyRow = urgencyDO.getRow("UrgencyDefinition");
                    LinkedHashMap hashRow = new LinkedHashMap();
                    hashRow.put("ID", urgencyRow.get("URGENCYID"));
                    hashRow.put("NAME", urgencyRow.get("NAME"));
                    hashRow.put("ISDELETED", urgencyRow.get("ISDELETED"));
                    hashRow.put("DESCRIPTION", urgencyRow.get("DESCRIPTION"));
                    // Keyed by the ID value, so urgency 3 gives {OPERATIONSTATUS=Success,
                    // MESSAGE=..., 3={ID=3, NAME=..., ISDELETED=..., DESCRIPTION=...}}.
                    hashOutput.put(urgencyRow.get("URGENCYID"), hashRow);
                }
            }
        }
        LOGGER.log(Level.FINE, "Status detail of the UrgencyID:{0} is as follows {1}", new Object[]{urgencyID, hashOutput});
        return hashOutput;
    }

    /**
     * Get all urgency details
     *
     * @return LinkedHashMap -> UrgencyDetails[OPERATIONSTATUS,MESSAGE,UrgencyID{ID,NAME,ISDELETED}]
     * @throws Exception
     */
    public LinkedHashMap getUrgencyDetails() throws Exception {
        LOGGER.entering(getClass().getName(), "getUrgencyDetails");
        LinkedHashMap hashOutput = new LinkedHashMap();
        DataObject urgencyDO = getAllUrgencyDO();
        // An empty table gives Failure. Deleted urgencies are not filtered out, so ISDELETED is
        // carried in each entry.
        if (urgencyDO.isEmpty()) {
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No detail is available for Urgency.");
        } else {
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Urgency details fetched successfully");
            Iterator itr = urgencyDO.getRows("UrgencyDefinition");
            while (itr.hasNext()) {
                LinkedHashMap hashRow = new LinkedHashMap();
                Row row = (Row) itr.next();
                hashRow.put("ID", row.get("URGENCYID"));
                hashRow.put("NAME", row.get("NAME"));
                hashRow.put("ISDELETED", row.get("ISDELETED"));
                hashOutput.put(row.get("URGENCYID"), hashRow);
            }
        }
        LOGGER.exiting(getClass().getName(), "getUrgencyDetails", hashOutput);
        // Logs the whole result at INFO on every call, so a large table produces a large log entry
        // each time.
        LOGGER.log(Level.INFO, "Urgency detail is as follows: {0}", hashOutput);
        return hashOutput;
    }

    /**
     * Returns the ID whose name equals urgencyName ignoring case, or null if none matches; a null
     * name never matches. The current ID and false are passed straight to
     * SDUtil.urgencyDefinition. If two names differ only by case, Hashtable iteration order
     * decides which ID is returned.
     */
    public Long getUrgencyId(String urgencyName, Long currentUrgencyId) throws Exception {
        Hashtable<Long, String> urgencies = SDUtil.urgencyDefinition(currentUrgencyId, false);
        for(Map.Entry<Long, String> entry : urgencies.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(urgencyName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public JSONObject getTrimmedUrgencyForAPI(Long urgencyId, Boolean selectAll) throws Exception {
        JSONObject urgencyJSON = null;
        if(urgencyId != null) {
            // Null is passed as the current ID, and selectAll is forwarded as given.
            Hashtable urgencies = SDUtil.urgencyDefinition(null, selectAll);
            if(urgencies.containsKey(urgencyId)) {
                // The ID is written as a string, unlike the numeric id in StatusUtil's JSON, and
                // the name is whatever value the table holds for that key.
                urgencyJSON = new JSONObject().put("id", urgencyId.toString()).put("name", urgencies.get(urgencyId));
            }
        }
        return urgencyJSON;
    }
}
