/*
 * Reads level records from the LevelDefinition table and turns them into maps or JSON for callers.
 * One lazily created instance serves every call. Two private query helpers fetch either the row
 * for one ID or all rows sorted on name. The detail methods put OPERATIONSTATUS and MESSAGE
 * entries first, then one nested map per level keyed by its ID. The name-to-ID and JSON lookups do
 * not query the table themselves; they search the table that WorkOrderUtil's levelDefinition
 * returns.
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
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LevelUtil{
    /**
     * The shared instance, created on the first getInstance call and then reused for the life of
     * the class.
     */
    private static LevelUtil levelUtil=null;
    
    private static final Logger LOGGER = Logger.getLogger(LevelUtil.class.getName());
    private LevelUtil(){
        
    }
    /**
     * Synchronized so that two concurrent first calls cannot both see null and each build an
     * instance.
     */
    public static synchronized LevelUtil getInstance(){
        if(levelUtil ==null){
            levelUtil = new LevelUtil();
        }
        return levelUtil;
    }
    /**
     * Always throws, so clone cannot produce a second instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException{
        throw new CloneNotSupportedException();
    }
    /**
     * Unlike getAllLevelDO, this sets no column list; getLevelDetails(Long) reads LEVELDESCRIPTION
     * from the result.
     */
    private DataObject getLevelDO(Long levelID) throws Exception {
        LOGGER.entering(this.getClass().getName(), "getLevelDO", levelID);
        Criteria criteria = new Criteria(Column.getColumn("LevelDefinition", "LEVELID"), levelID, QueryConstants.EQUAL);
        DataObject levelDO = DataAccessUtil.getInstance().get("LevelDefinition", criteria);
        LOGGER.exiting(this.getClass().getName(), "getLevelDO", levelDO);
        return levelDO;
    }

    /**
     * Selects only LEVELID, LEVELNAME and ISDELETED and sorts on LEVELNAME, so rows taken from
     * this result have no description.
     */
    private DataObject getAllLevelDO() throws Exception {
        LOGGER.entering(this.getClass().getName(), "getAllLevelDO");
        SelectQueryImpl sql = null;
        sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
        sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
        sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
        sql.addSelectColumn(Column.getColumn("LevelDefinition", "ISDELETED"));
        sql.addSortColumn(new SortColumn(Column.getColumn("LevelDefinition", "LEVELNAME"), true));
        DataObject levelDO = DataAccessUtil.getInstance().get(sql);
        LOGGER.exiting(this.getClass().getName(), "getAllLevelDO", levelDO);
        return levelDO;
    }

    /**
     * Returns null without querying when levelID is null. Otherwise the map keeps insertion order:
     * status and message come first, then the level's own map if a row is found. For ID 7 that
     * gives {OPERATIONSTATUS=Success, MESSAGE=Details fetched successfully for LevelID: 7,
     * 7={ID=7, NAME=..., ISDELETED=..., DESCRIPTION=...}}.
     */
    public LinkedHashMap getLevelDetails(Long levelID) throws SDPAPIException, Exception {
        LinkedHashMap hashOutput = null;
        if (levelID != null) {
            hashOutput = new LinkedHashMap();
            DataObject levelDO = this.getLevelDO(levelID);

            if (levelDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the LevelID: {0}", levelID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", ("No detail is available for LevelID: " + levelID));
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", ("Details fetched successfully for LevelID: " + levelID));

                if (levelDO.containsTable("LevelDefinition")) {
                    LinkedHashMap hashRow = new LinkedHashMap();
                    Row levelRow = levelDO.getRow("LevelDefinition");
                    hashRow.put("ID", levelRow.get("LEVELID"));
                    hashRow.put("NAME", levelRow.get("LEVELNAME"));
                    hashRow.put("ISDELETED", levelRow.get("ISDELETED"));
                    hashRow.put("DESCRIPTION", levelRow.get("LEVELDESCRIPTION"));
                    // The key is the row's LEVELID object, not a String, so lookups must use that
                    // type; the status keys stay Strings.
                    hashOutput.put(levelRow.get("LEVELID"), hashRow);
                }

            }

        }
        LOGGER.log(Level.FINE, "Details of the LevelID:{0} is as follows {1}", new Object[]{levelID, hashOutput});
        return hashOutput;
    }
    
    /**
     * No criteria is set, so deleted levels are listed too and are flagged only through ISDELETED.
     * Entries follow the query's name order because LinkedHashMap keeps insertion order.
     */
    public LinkedHashMap getLevelDetails() throws Exception {
        LOGGER.entering(this.getClass().getName(), "getLevelDetails");
        LinkedHashMap hashOutput = new LinkedHashMap();
        LinkedHashMap hashRow;
        Row row;
        Iterator itr;
        DataObject levelDO = this.getAllLevelDO();

        if (levelDO.isEmpty()) {
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No detail is available for Level.");
        } else {
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Level details fetched successfully");
            itr = levelDO.getRows("LevelDefinition");
            while (itr.hasNext()) {
                hashRow = new LinkedHashMap();
                row = (Row) itr.next();
                hashRow.put("ID", row.get("LEVELID"));
                hashRow.put("NAME", row.get("LEVELNAME"));
                hashRow.put("ISDELETED", row.get("ISDELETED"));
                hashOutput.put(row.get("LEVELID"), hashRow);
            }
        }
        LOGGER.exiting(this.getClass().getName(), "getLevelDetails", hashOutput);
        LOGGER.log(Level.INFO, "Level detail is as follows: {0}", hashOutput);
        return hashOutput;
    }
    /**
     * get level id from the level name
     * @param name
     * @param currentLevelId
     * @throws java.lang.Exception 
     */
    public Long getLevelId(String name, Long currentLevelId) throws Exception{
        // Returns the key whose value matches name in the table from
        // levelDefinition(currentLevelId, false), cast to Long.
        return (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().levelDefinition(currentLevelId, false),name);
    }
    
    /**
     * Returns null when levelId is null or absent from the levelDefinition(null, selectAll) table.
     * Otherwise the id is written as a String, so 4 becomes {"id":"4","name":...}.
     */
    public JSONObject getLevelAsJSON(Long levelId, Boolean selectAll) throws Exception{
        JSONObject levelObj=null;
        if(levelId!=null){
            Hashtable levelHash = WorkOrderUtil.getInstance().levelDefinition(null, selectAll);
            if(levelHash.containsKey(levelId)){
                levelObj=new JSONObject().put("id",levelId.toString()).put("name",levelHash.get(levelId));
            }
        }
        return levelObj;
    }
/**
 * get level id from the level name
 * @param levelName
 * @throws Exception 
 */
    public Long getLevelId(String levelName) throws Exception{
        // The same key-for-value lookup as the two-argument form, but against the table from the
        // no-argument levelDefinition call.
        return (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().levelDefinition(),levelName);
    }
}
