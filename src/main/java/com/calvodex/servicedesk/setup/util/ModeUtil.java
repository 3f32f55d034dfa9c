/*
 * Reads mode records from the ModeDefinition table and shapes them into status-tagged maps, IDs or
 * JSON. One shared instance is created lazily. Private helpers fetch either the row matching one
 * MODEID or every row sorted on MODENAME. The public detail methods wrap those rows in a
 * LinkedHashMap whose OPERATIONSTATUS and MESSAGE entries come before one nested map per mode
 * keyed by its ID. The ID and JSON lookups use the mode table that WorkOrderUtil's modeDefinition
 * returns instead of querying directly.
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

public class ModeUtil{
    /**
     * Lazily set by getInstance and never cleared.
     */
    private static ModeUtil modeUtil=null;
    
    private static final Logger LOGGER = Logger.getLogger(ModeUtil.class.getName());
    private ModeUtil(){
        
    }
    /**
     * Synchronized so that racing first callers cannot create two instances.
     */
    public static synchronized ModeUtil getInstance(){
        if(modeUtil==null){
            modeUtil=new ModeUtil();
        }
        return modeUtil;
    }
    /**
     * Always refuses, so no copy of the shared instance can be made.
     */
    @Override
    public Object clone() throws CloneNotSupportedException{
        throw new CloneNotSupportedException();
    }
    /**
     * Matches MODEID by equality without a column list; getModeDetails(Long) reads MODEDESCRIPTION
     * from this result.
     */
    private DataObject getModeDO(Long modeID) throws Exception{
        LOGGER.entering(this.getClass().getName(), "getModeDO",modeID);
        Criteria criteria= new Criteria(Column.getColumn("ModeDefinition", "MODEID"),modeID,QueryConstants.EQUAL);
        DataObject modeDO=DataAccessUtil.getInstance().get("ModeDefinition", criteria);
        LOGGER.exiting(this.getClass().getName(), "getModeDetails",modeDO);
        return modeDO;
    }
    /**
     * Selects only the ID, name and deleted flag, sorted on MODENAME; there is no filter, so
     * deleted modes are included.
     */
    private DataObject getAllModeDO() throws Exception{
       LOGGER.entering(this.getClass().getName(), "getAllModeDO");
        SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("ModeDefinition"));
        sql.addSelectColumn(Column.getColumn("ModeDefinition","MODEID"));
        sql.addSelectColumn(Column.getColumn("ModeDefinition","MODENAME"));
        sql.addSelectColumn(Column.getColumn("ModeDefinition","ISDELETED"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ModeDefinition","MODENAME"),true));
        DataObject modeDO=DataAccessUtil.getInstance().get(sql);
        LOGGER.exiting(this.getClass().getName(), "getAllModeDO",modeDO);
        return modeDO;
    }
    /**
     * Returns null when modeID is null, without querying. When no row matches, the map holds only
     * Failure and a message. Otherwise, for ID 2, it holds Success, a message, then 2={ID=2,
     * NAME=..., ISDELETED=..., DESCRIPTION=...}.
     */
    public LinkedHashMap getModeDetails(Long modeID) throws SDPAPIException, Exception{
        LinkedHashMap hashOutput=null;
        if(modeID!=null){
            hashOutput=new LinkedHashMap();
            DataObject modeDO=this.getModeDO(modeID);
            
            if(modeDO.isEmpty()){
                LOGGER.log(Level.INFO, "No entry is available for the ModeID: {0}", modeID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for ModeID: "+modeID);
            }else{
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for ModeID: "+modeID);
                
                if(modeDO.containsTable("ModeDefinition")){
                    
                    Row modeRow=modeDO.getRow("ModeDefinition");
                    LinkedHashMap hashRow=new LinkedHashMap();
                    hashRow.put("ID", modeRow.get("MODEID"));
                    hashRow.put("NAME", modeRow.get("MODENAME"));
                    hashRow.put("ISDELETED", modeRow.get("ISDELETED"));
                    hashRow.put("DESCRIPTION", modeRow.get("MODEDESCRIPTION"));
                    // Keyed by the MODEID object itself, so callers must look it up with that
                    // type, not with a String.
                    hashOutput.put(modeRow.get("MODEID"), hashRow);
                }
                
            }
            
        }
        LOGGER.log(Level.FINE, "Status detail of the ModeID:{0} is as follows {1}", new Object[]{modeID, hashOutput});
        return hashOutput;
    }
    /**
     * Always returns a map, never null. An empty table gives only Failure and a message; otherwise
     * each mode's ID, name and deleted flag is listed in the query's name order.
     */
    public LinkedHashMap getModeDetails() throws SDPAPIException, Exception{
        LinkedHashMap hashOutput=new LinkedHashMap();
        LinkedHashMap hashRow;
        Row row;
        Iterator itr;
        DataObject modeDO=this.getAllModeDO();
        
        if(modeDO.isEmpty()){
            LOGGER.log(Level.INFO, "No entry is available for the Mode.");
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No entry is available for the Mode.");
        }else{
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Mode details fetched successfully.");
            itr=modeDO.getRows("ModeDefinition");
            while(itr.hasNext()){
                hashRow=new LinkedHashMap();
                row=(Row) itr.next();
                hashRow.put("ID", row.get("MODEID"));
                hashRow.put("NAME", row.get("MODENAME"));
                hashRow.put("ISDELETED",row.get("ISDELETED"));
                hashOutput.put(row.get("MODEID"), hashRow);
            }
        }
        LOGGER.log(Level.FINE, "Mode details of all Mode is as follows: {0}", hashOutput);
        return hashOutput;
    }
    /**
     * get mode id by mode name
     * @param name
     * @param currentModeId
     * @throws java.lang.Exception
     */
    public Long getModeId(String name, Long currentModeId) throws Exception{
        // Looks up the key whose value equals name in the table from modeDefinition(currentModeId,
        // false), then casts it to Long.
        return (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(currentModeId, false),name);
    }
    
    public Long getModeId(String modeName) throws Exception{
        // The same lookup, over the table from the no-argument modeDefinition call.
        return (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(),modeName);
    }
      /**
       * Returns null for a null modeid or one missing from the modeDefinition(null, selectAll)
       * table. Otherwise the id is a String, so 5 gives {"id":"5","name":...}.
       */
      public JSONObject getModeAsJSON(Long modeid, Boolean selectAll) throws Exception{
        JSONObject modeObj = null;
        if(modeid != null){
            Hashtable modeHash = WorkOrderUtil.getInstance().modeDefinition(null, selectAll);
            if(modeHash.containsKey(modeid)){
                modeObj = new JSONObject().put("id", modeid.toString()).put("name", modeHash.get(modeid));
            }
        }
        return modeObj;
    }
}
